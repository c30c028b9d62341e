/*
 * Callback interface notified of local publications and of received messages with their processor.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

public interface PubSubListener {
  public void publish(Descriptor pub);

  public void newMessageReceived(Descriptor desc, Processor<Descriptor> processor);
}
