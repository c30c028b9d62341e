package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

import java.io.OutputStream;

/**
 * Runs an executable for each message it is given, with the message's payload on the
 * executable's standard input.
 */
public class MessagePiper implements Processor<Descriptor> {
	private String command_;
	private PubSubService pubsub_;

	public MessagePiper(String command, PubSubService pubsub) {
		command_ = command;
		pubsub_ = pubsub;
	}

	public void process(Descriptor descriptor) throws Exception {
		byte[] data = pubsub_.getAsBytes(descriptor.getDocumentId());
		Process process = new ProcessBuilder(command_).redirectOutput(ProcessBuilder.Redirect.INHERIT)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		OutputStream in = process.getOutputStream();
		try {
			in.write(data);
		} finally {
			in.close();
		}
	}

	public String toString() {
		return "MessagePiper(command=" + command_ + ")";
	}
}
