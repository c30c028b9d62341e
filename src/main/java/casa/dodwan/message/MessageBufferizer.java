/*
 * Frames a message with a 4-byte descriptor length so the two parts can be told apart when
 * decoding. DescriptorBufferizer encodes the descriptor part, and the payload takes the rest of
 * the buffer, whatever its length.
 */
package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorBufferizer;
import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataBufferizer;

import java.util.Arrays;

/**
 * Encodes a message in one buffer: the descriptor's length on 4 bytes, the descriptor, then the
 * payload.
 */
public class MessageBufferizer extends Bufferizer<Message> {

	private DescriptorBufferizer descriptorBufferizer_ = new DescriptorBufferizer();

	@Override
	public Message fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException {
		if (length < 4) {
			throw new BufferAccessException();
		}
		int descriptorLength = DataBufferizer.readInt(buffer, offset);
		// Rejects a negative length or one that overruns the slice. For example, with length 10
		// the descriptor may take at most 6 bytes, which leaves an empty payload.
		if (descriptorLength < 0 || descriptorLength > length - 4) {
			throw new BufferAccessException();
		}
		Descriptor descriptor = descriptorBufferizer_.fromBuffer(buffer, offset + 4, descriptorLength);
		// Copies the payload, so the message does not share the input buffer.
		byte[] payload = Arrays.copyOfRange(buffer, offset + 4 + descriptorLength, offset + length);
		return new Message(descriptor, payload);
	}

	@Override
	public byte[] toBuffer(Message message) throws BufferAccessException {
		byte[] descriptor = descriptorBufferizer_.toBuffer(message.getDescriptor());
		byte[] payload = message.getPayload();
		byte[] buffer = new byte[4 + descriptor.length + payload.length];
		DataBufferizer.writeInt(descriptor.length, buffer, 0);
		System.arraycopy(descriptor, 0, buffer, 4, descriptor.length);
		System.arraycopy(payload, 0, buffer, 4 + descriptor.length, payload.length);
		return buffer;
	}

	@Override
	public int toBuffer(Message message, byte[] buffer, int offset) throws BufferAccessException {
		// Builds the full encoding first and then copies it in, so the count returned is 4 plus
		// the descriptor and payload sizes.
		byte[] bytes = toBuffer(message);
		try {
			System.arraycopy(bytes, 0, buffer, offset, bytes.length);
		} catch (Exception exception) {
			throw new BufferAccessException();
		}
		return bytes.length;
	}
}
