package casa.dodwan.net;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Suspendable;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.TaskTrigger;
import casa.dodwan.util.Timer;

import java.util.HashMap;
import java.util.Map;

/**
 * Announces the local host through a channel: a "hello" beacon every period once resumed, and a
 * "bye" when suspended. A beacon is a message whose descriptor has "_btype" (hello or bye),
 * "_sdr" (the host name) and the attributes set on this sender.
 */
public class BeaconSender extends Suspendable implements Runnable {

	private Channel channel_;

	private long period_;

	private Map<String, String> attributes_ = new HashMap<String, String>();

	private TaskTrigger trigger_ = null;

	public BeaconSender(Channel channel, long period) {
		channel_ = channel;
		period_ = period;
	}

	public synchronized void setAttribute(String name, String value) {
		attributes_.put(name, value);
	}

	public synchronized void resume() {
		super.resume();
		if (isEnabled() && trigger_ == null) {
			trigger_ = new TaskTrigger(this);
			Timer.getInstance().schedule(trigger_, 0, period_);
		}
	}

	public synchronized void suspend() {
		super.suspend();
		if (trigger_ != null) {
			trigger_.cancel();
			trigger_ = null;
			send("bye", null);
		}
	}

	public void run() {
		send("hello", null);
	}

	/**
	 * Sends one hello addressed to the peer, so that the peer does not answer it.
	 */
	public void sendAnnounce(String peer) {
		send("hello", peer);
	}

	private synchronized void send(String type, String peer) {
		Descriptor descriptor = new Descriptor();
		for (Map.Entry<String, String> attribute : attributes_.entrySet()) {
			descriptor.setAttribute(attribute.getKey(), attribute.getValue());
		}
		descriptor.setAttribute("_btype", type);
		descriptor.setAttribute("_sdr", SystemEnvironment.host);
		descriptor.setAttribute("_rcv", peer);
		try {
			channel_.write(new Message(descriptor));
		} catch (Exception e) {
			Logger.log("beacon", "warning: failed to send " + type + " (" + e + ")");
		}
	}
}
