package casa.dodwan.transmission;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.net.Channel;
import casa.dodwan.net.ChannelManager;
import casa.dodwan.net.UDP_Channel;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Service;
import casa.dodwan.util.Sink;
import casa.dodwan.util.SuspendableSink;
import casa.dodwan.util.SystemEnvironment;

import java.util.Iterator;

/**
 *      TransmissionService
 * 
 *   This service wraps the set of channels used for sending and receiving
 * messages. A message is sent either on all UDP channels or on the
 * channel of a given peer.
 * 
 */
public class TransmissionService extends Service implements Sink<Message>, Processor<Message> {
	
	// Attributes --------

	private Console console_;
	public Dispatcher<Message> dispatcher;
	public Dispatcher<Message> loop;
	public SuspendableSink<Message> outputSink;
	public SuspendableSink<Message> inputSink;
	public ChannelManager channelManager;

	/* The world view.
	 */
	public Environment environment;
	
	/* Host id. This is the "address" or where this service is running.
	 */
	private String hostId_;
	
	// Methods --------

	/**
	 *      TransmissionService
	 */
	public TransmissionService(Environment env) throws Exception {
		// The service starts suspended, like its sinks: channels added before resume() are opened
		// by it, once.
		super.suspend();
		console_ = null;
		environment = env;
		// Incoming path: process() writes to inputSink, which forwards to dispatcher. Outgoing
		// path: outputSink forwards to this.write().
		dispatcher = new Dispatcher<Message>();
		inputSink = new SuspendableSink<Message>(dispatcher, true);
		hostId_ = SystemEnvironment.host;
		channelManager = new ChannelManager(environment, this);
		outputSink = new SuspendableSink<Message>(this, true);
		// A message written to loop goes to both outputSink and dispatcher, so it is sent out and
		// also delivered locally.
		loop = new Dispatcher<Message>(); 
		loop.addSink(outputSink);
		loop.addSink(dispatcher);
	}
	
	@Override
	public Console console() {
		// The console is built lazily and reused on later calls.
		if (console_ == null)
			console_ = new TransmissionServiceConsole(this);
		return console_;
	}

	/**     disable
	 */
	@Override
	public void disable() {
		if (verbosity.isEnabled())
			System.out.println("TransmissionService.disable()");
		// Both sinks are disabled before the service's own state, so nothing passes through them
		// once the service reports itself disabled.
		if (isEnabled()) {
			outputSink.disable();
			inputSink.disable();
			super.disable();
		}
		else
			if (verbosity.isEnabled())
				System.out.println("  Failure: this service is not enabled");
	}

	/**    enable
	 */
	@Override
	public void enable() {
		if (verbosity.isEnabled())
			System.out.println("TransmissionService.enable()");
		if (isEnabled() == false) {
			outputSink.enable();
			inputSink.enable();
			super.enable();
		}
		else
			if (verbosity.isEnabled())
				System.out.println("  Failure: this service is aleady enabled");
	}

	/**    resume
	 */
	@Override
	public void resume() {
		if (verbosity.isEnabled())
			System.out.println("TransmissionService.resume()");
		// Channels are reopened before the sinks resume, so messages the sinks release find open
		// channels. Only channels still registered in channelManager are reopened.
		if (isEnabled()) {
			// Reopen the channels that are not open.
			Iterator<Channel> it = channelManager.getChannels().values().iterator();
			while (it.hasNext()) {
				Channel channel = it.next();
				if (channel.isOpen() == false)
					channel.open();
			}
			// Then resume the sinks
			outputSink.resume();
			inputSink.resume();
			super.resume();
		}
		else
			if (verbosity.isEnabled())
				System.out.println("  Failure: this service is disabled");
	}
	
	/**    set_verbosity
	 */
	public void setVerbosity(int level) {
		switch (level) {
		case 0:
			verbosity.disable();
			// The dispatchers share the service's verbosity, and any nonzero level enables all
			// three.
			dispatcher.verbosity.disable();
			loop.verbosity.disable();
			break;
		default:
			verbosity.enable();
			dispatcher.verbosity.enable();
			loop.verbosity.enable();
		}
	}
	
	/**    suspend
	 */
	@Override
	public void suspend() {
		if (verbosity.isEnabled())
			System.out.println("TransmissionService.suspend()");
		if (isEnabled()) {
			// channelManager.clear() runs before the sinks are suspended.
			channelManager.clear();
			outputSink.suspend();
			inputSink.suspend();
			super.suspend();
		}
		else
			if (verbosity.isEnabled())
				System.out.println("  Failure: this service is disabled");
	}

	/**   toString
	 */
	@Override
	public String toString() {
		return (new StringBuilder("TransmissionService\n" +
				" isEnabled: ")).
					append(isEnabled()).
					append("\n isSuspended:").
					append(isSuspended()).
					append("\n threshold:").
					append(DodwanEnvironment.getInstance().fragmentation_threshold).
						toString();
	}

	/*  write
	 * Stamps the message with the sender and the time, then sends it.
	 */
	@Override
	public void write(Message msg) throws Exception {
		// Executed when the current host has to send msg to its peers.
		
		// Packet time-stamp
		long time_stamp;
		time_stamp = System.currentTimeMillis();

		// Get the document descriptor from the packet.
		Descriptor desc = msg.getDescriptor();
		// The caller's descriptor is modified in place. _st holds milliseconds since the epoch as
		// a decimal string.
		desc.setAttribute("_sdr", hostId_);
		desc.setAttribute("_st", Long.toString(time_stamp));

		// If the receiver id is null, the message is sent on all UDP channels.
		// Otherwise it is sent on the channel of that peer.
		String peerId = desc.getAttribute("_rcv");
		send(msg, peerId);
	}

	private void send(Message msg, String peerId) throws Exception {
		// A null receiver means every UDP channel gets the message, whether or not it is open.
		// Channels of other types are skipped.
		if (peerId == null) {
			Logger.log("trans", "> sending to all UDP channels (rcv==null)");
			Iterator<Channel> it = channelManager.getChannels().values().iterator();
			while (it.hasNext()) {
				Channel channel = it.next();
				if (channel instanceof UDP_Channel) {
					channel.write(msg);
				}
			}
		}
		else {
			try {
				Channel channel = channelManager.getChannelForPeer(peerId);
				// A missing or closed peer channel is only logged. The message is dropped and the
				// caller sees no exception.
				if (channel == null  || channel.isOpen() == false) {
					Logger.log("trans", "> failed (no channel handler for rcv=" + peerId + ")");
				} else {
					channel.write(msg);
				}
			} catch (Exception e) {
				Logger.log("trans", "> failed");
				// Write failures are logged, then rethrown to the caller.
				throw e;
			}
		}
	}

	/**    process
	 */
	@Override
	public void process(Message msg) {
		// Errors are logged and the message is dropped, so nothing propagates back to the caller
		// of process().
		try {
			inputSink.write(msg);
		} catch (Exception e) {
			Logger.log("trans", "warning: could not forward message to input sink");
		}
	}
	
	private void logTransmission(Message msg) {
		Descriptor desc = msg.getDescriptor();
		String sdr = desc.getAttribute("_sdr");
		String rcv = desc.getAttribute("_rcv");
		if (rcv != null)
			Logger.log("debug_trans", sdr 
					+ " > " 
					+ rcv
					+ " [" + desc.getDocumentId() + "]");
	}
}
