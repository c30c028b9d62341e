package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

import java.io.OutputStream;

/**
 * Runs an executable for each message it is given, with the message's payload on the
 * executable's standard input. The payload is written by a thread of its own, so an executable
 * that reads slowly does not hold up the delivery of other messages.
 */
public class MessagePiper implements Processor<Descriptor> {
	private String command_;
	private PubSubService pubsub_;

	public MessagePiper(String command, PubSubService pubsub) {
		command_ = command;
		pubsub_ = pubsub;
	}

	public void process(Descriptor descriptor) throws Exception {
		final byte[] data = pubsub_.getAsBytes(descriptor.getDocumentId());
		Process process = new ProcessBuilder(command_).redirectOutput(ProcessBuilder.Redirect.INHERIT)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final OutputStream in = process.getOutputStream();
		new Thread() {
			public void run() {
				try {
					in.write(data);
					in.close();
				} catch (Exception e) {
					System.out.println("MessagePiper: failed to write to " + command_);
				}
			}
		}.start();
	}

	public String toString() {
		return "MessagePiper(command=" + command_ + ")";
	}
}
