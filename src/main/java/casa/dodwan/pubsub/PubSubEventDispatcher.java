package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Listenable;

/**
 * Tells the PubSubListeners of each local publication.
 */
public class PubSubEventDispatcher extends Listenable<PubSubListener> {

	public void publish(Descriptor descriptor) {
		for (PubSubListener listener : getListeners()) {
			listener.publish(descriptor);
		}
	}
}
