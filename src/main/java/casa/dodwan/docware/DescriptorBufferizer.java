package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataBufferizer;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Encodes a descriptor as its attributes laid end to end, each as its name then its value, both
 * written as DataBufferizer strings.
 */
public class DescriptorBufferizer extends Bufferizer<Descriptor> {

	@Override
	public Descriptor fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException {
		Descriptor descriptor = new Descriptor();
		int end = offset + length;
		try {
			while (offset < end) {
				String name = DataBufferizer.readString(buffer, offset);
				offset += 2 + (DataBufferizer.readShort(buffer, offset) & 0xFFFF);
				String value = DataBufferizer.readString(buffer, offset);
				offset += 2 + (DataBufferizer.readShort(buffer, offset) & 0xFFFF);
				descriptor.setAttribute(name, value);
			}
		} catch (Exception exception) {
			throw new BufferAccessException();
		}
		if (offset != end) {
			throw new BufferAccessException();
		}
		return descriptor;
	}

	@Override
	public byte[] toBuffer(Descriptor descriptor) throws BufferAccessException {
		int size = 0;
		for (Map.Entry<String, String> entry : descriptor.attributes_.entrySet()) {
			size += 4 + entry.getKey().getBytes(StandardCharsets.UTF_8).length + entry.getValue().getBytes(StandardCharsets.UTF_8).length;
		}
		byte[] buffer = new byte[size];
		toBuffer(descriptor, buffer, 0);
		return buffer;
	}

	/**
	 * Writes from offset on and returns the number of bytes written; throws when the buffer is
	 * too small.
	 */
	@Override
	public int toBuffer(Descriptor descriptor, byte[] buffer, int offset) throws BufferAccessException {
		int start = offset;
		try {
			for (Map.Entry<String, String> entry : descriptor.attributes_.entrySet()) {
				offset += DataBufferizer.writeString(entry.getKey(), buffer, offset);
				offset += DataBufferizer.writeString(entry.getValue(), buffer, offset);
			}
		} catch (Exception exception) {
			throw new BufferAccessException();
		}
		return offset - start;
	}
}
