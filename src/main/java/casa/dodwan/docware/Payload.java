package casa.dodwan.docware;

/**
 * The bytes of a document, or of one of its fragments.
 */
public class Payload {

	private byte[] bytes_;

	public Payload(byte[] bytes) {
		bytes_ = bytes;
	}

	public byte[] getBytes() {
		return bytes_;
	}
}
