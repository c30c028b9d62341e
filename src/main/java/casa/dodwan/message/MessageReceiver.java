package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Sink;

/**
 * One subscription: the descriptors written to it that match its pattern go to its processor
 * (which may be null).
 */
public class MessageReceiver implements Sink<Descriptor> {

	private Descriptor pattern_;

	private Processor<Descriptor> processor_;

	public MessageReceiver(Descriptor pattern, Processor<Descriptor> processor) {
		pattern_ = pattern;
		processor_ = processor;
	}

	public Descriptor getPattern() {
		return pattern_;
	}

	public Processor<Descriptor> getProcessor() {
		return processor_;
	}

	public void write(Descriptor descriptor) throws Exception {
		if (processor_ != null && descriptor.matches(pattern_)) {
			processor_.process(descriptor);
		}
	}

	public String toString() {
		return "MessageReceiver(pattern=" + pattern_ + ", processor=" + processor_ + ")";
	}
}
