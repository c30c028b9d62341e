package casa.dodwan.sendreceive;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Service;
import casa.dodwan.util.Sink;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
 *      Classe SendReceiveService
 * 
 *  That class is the central point of interaction for clients.
 * 
 *  For sending messages (publishing them), the developper uses the send
 * method: send(message). As for subscribing, the method
 * addSubscription( ... ) allows to start receiving messages corresponding
 * to what we are subscribing for.
 */
public class SendReceiveService extends Service implements Sink<Message> {
	
	/* The association between subscription descriptor and delegate
	 */
	private class MessageReceiver {
		Descriptor pattern;
		Processor<Message> processor;

		public MessageReceiver(Descriptor pattern, Processor<Message> processor) {
			this.pattern = pattern;
			this.processor = processor;
		}
	}
	// Attributes --------
	
	/* The subscription list. Its keys are the subscription keys.
	 */
	private Map<String, MessageReceiver> map_ = new HashMap<String, MessageReceiver>();
	
	private Sink<Message> sink_ = null;
	
	// Methods --------
	/**
	 *    SendReceiveService
	 * @param sink a sink for forwarding messages
	 */
	public SendReceiveService(Sink<Message> sink) throws Exception {
		// The service starts out suspended, so send() and write() drop every message until
		// resume() is called. This calls the base suspend() directly, skipping this class's
		// enabled check.
		super.suspend();
		sink_ = sink;
	}

	/**    addSubscription
	 */
	public void addSubscription(String key, Descriptor pattern, Processor<Message> processor) {
		// A duplicate key keeps the first subscription. The new pattern and processor are ignored,
		// and the caller gets no error.
		if (map_.containsKey(key)) {
			System.out.println("The key " + key + ", is already registered.");
			return;
		}
		if (verbosity.isEnabled())
			System.out.println("SendReceiveService.addSubscriber(" + key + ", " + pattern + ", " + processor + ")");
		MessageReceiver mrcv = new MessageReceiver(pattern, processor); 
		map_.put(key, mrcv);
	}

	/**    removeSubscription
	 */
	public void removeSubscription(String key) {
		if (verbosity.isEnabled())
			System.out.println("SendReceiveService.removeSubscription(" + key + ")");
		map_.remove(key);
	}
	
	public void send(Message msg) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("SendReceiveService.send()");
		if (isSuspended()) {
			if (verbosity.isEnabled())
				System.out.println("  This service is suspended. Aborting...");
			return;
		}

		// Check here if message payload is not too big.
		int max = DodwanEnvironment.getInstance().max_payload_size;
		// A max of zero or below means there is no limit. For example, with max=1000 a 1200-byte
		// payload is discarded, while any size passes when max=0.
		if (max > 0 && msg.getPayload().length > max) {
			System.out.println("SendReceiveService.send(msg): "
					+ "discarding message because its payload is too long " + 
					"(" + msg.getPayload().length + " > max=" + max + ")");
			return;
		}
		// ---------------------------------------
		
		Logger.log("sendreceive", "> id=" + msg.getDescriptor().getDocumentId() + ")");
		// A null sink given to the constructor fails here with a NullPointerException.
		sink_.write(msg);
	}

	/**    getKeys
	 * Get subscription keys.
	 * @return a set of String keys
	 */
	public Set<String> getKeys() {
		// This is the live key view of the map, so removing a key through it also removes that
		// subscription.
		return map_.keySet();
	}

	/**    console
	 * @return a console for editing this object
	 */
	@Override
	public Console console() {
		return null;
	}

	/**    resume
	 */
	@Override
	public void resume() {
		if (verbosity.isEnabled())
			System.out.println("SendReceiveService.resume()");
		if (isEnabled()) 
			super.resume();
		else
			if (verbosity.isEnabled())
				System.out.println("  Failure: this service is disabled");
	}

	/**    set_verbosity
	 * Level 0 disables verbosity, any other level enables it.
	 */
	public void setVerbosity(int level) {
		// Any nonzero level, including a negative one, enables verbosity.
		switch (level) {
		case 0:
			verbosity.disable();
			break;
		default:
			verbosity.enable();
		}
		System.out.println("SendReceiveService.setVerbosity(" + level + ")");
	}

	/**    suspend
	 */
	@Override
	public void suspend() {
		if (verbosity.isEnabled())
			System.out.println("SendReceiveService.suspend()");
		if (isEnabled())
			super.suspend();
		else
			if (verbosity.isEnabled()) 
				System.out.println("  Failure: this service is disabled");
	}
	
	/* write
	 * This method receives incoming messages.
	 */
	@Override
	public void write(Message msg) throws Exception {
		Descriptor desc = msg.getDescriptor();
		if (verbosity.isEnabled())
			System.out.println("SendReceiveService.write('" + desc.getKey() + "')");
		if (isSuspended()) {
			if (verbosity.isEnabled())
				System.out.println("  This service is suspended. Aborting...");
			return;
		}
	
		desc.getServiceType();

		// One message reaches every subscription whose pattern matches, in HashMap order rather
		// than registration order. An exception from a processor stops delivery to the remaining
		// ones. A processor that adds or removes a subscription during delivery makes the iterator
		// throw ConcurrentModificationException.
		Iterator<MessageReceiver> it = map_.values().iterator();
		while (it.hasNext()) {// for each receiver
			MessageReceiver mrcv = it.next();
			if (desc.matches(mrcv.pattern)) 
				mrcv.processor.process(msg);
		}
				
	}

}
