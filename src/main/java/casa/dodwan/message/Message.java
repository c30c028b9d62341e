package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;

/**
 * A descriptor with a payload: a whole document, one of its fragments, or a protocol message.
 */
public class Message {

	private Descriptor descriptor_ = null;

	private byte[] payload_ = new byte[0];

	public Message() {
	}

	public Message(Descriptor descriptor) {
		descriptor_ = descriptor;
	}

	public Message(Descriptor descriptor, byte[] payload) {
		descriptor_ = descriptor;
		payload_ = payload;
	}

	public Descriptor getDescriptor() {
		return descriptor_;
	}

	public void setDescriptor(Descriptor descriptor) {
		descriptor_ = descriptor;
	}

	public byte[] getPayload() {
		return payload_;
	}

	public void setPayload(byte[] payload) {
		payload_ = payload;
	}

	public String toString() {
		return "Message(" + descriptor_ + ", " + payload_.length + " bytes)";
	}
}
