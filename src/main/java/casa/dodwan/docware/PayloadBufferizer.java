/*
 * Converts a payload to and from bytes with no header. Decoding copies the slice into a new array,
 * while toBuffer(Payload) returns the payload's own array.
 */
package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;

import java.util.Arrays;

/**
 * A payload's byte form is its bytes.
 */
public class PayloadBufferizer extends Bufferizer<Payload> {

	@Override
	public Payload fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException {
		return new Payload(Arrays.copyOfRange(buffer, offset, offset + length));
	}

	@Override
	public byte[] toBuffer(Payload payload) throws BufferAccessException {
		return payload.getBytes();
	}

	@Override
	public int toBuffer(Payload payload, byte[] buffer, int offset) throws BufferAccessException {
		byte[] bytes = payload.getBytes();
		try {
			// A target too small from offset on makes arraycopy throw, which is reported as
			// BufferAccessException.
			System.arraycopy(bytes, 0, buffer, offset, bytes.length);
		} catch (Exception exception) {
			throw new BufferAccessException();
		}
		return bytes.length;
	}
}
