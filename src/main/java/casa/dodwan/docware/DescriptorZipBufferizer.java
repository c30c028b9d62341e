/*
 * Wraps DescriptorBufferizer with Compressor. Encoding compresses the plain descriptor bytes, and
 * decoding uncompresses the slice and then decodes the whole uncompressed array.
 */
package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Compressor;

/**
 * Compressed form of the encoding produced by DescriptorBufferizer.
 */
public class DescriptorZipBufferizer extends Bufferizer<Descriptor> {
	private DescriptorBufferizer db_ = new DescriptorBufferizer();

	@Override
	public Descriptor fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException {
		try {
			return db_.fromBuffer(Compressor.uncompress(buffer, offset, length));
		} catch (Exception exception) {
			// A failure in decompression and a failure in decoding both surface as the same
			// BufferAccessException.
			throw new BufferAccessException();
		}
	}

	@Override
	public byte[] toBuffer(Descriptor descriptor) throws BufferAccessException {
		try {
			return Compressor.compress(db_.toBuffer(descriptor));
		} catch (Exception exception) {
			throw new BufferAccessException();
		}
	}

	@Override
	public int toBuffer(Descriptor descriptor, byte[] buffer, int offset) throws BufferAccessException {
		// Compresses into a fresh array first, since the compressed size is unknown until then.
		// The copy throws BufferAccessException when the target is too small, and the count
		// returned is the compressed length.
		byte[] compressed = toBuffer(descriptor);
		try {
			System.arraycopy(compressed, 0, buffer, offset, compressed.length);
		} catch (Exception exception) {
			throw new BufferAccessException();
		}
		return compressed.length;
	}
}
