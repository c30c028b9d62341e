/*
 * Adds compression around ProfileBufferizer. Writing serializes the profile to an exact-size array
 * and compresses it, while reading decompresses the given slice and parses the whole result.
 */
package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Compressor;

public class ProfileZipBufferizer  extends Bufferizer<Profile> {
  private ProfileBufferizer cb_ = new ProfileBufferizer();

  @Override public Profile fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException {
    try {
      // Only the length bytes starting at offset are decompressed, so the parser sees a new array
      // that starts at index zero.
      byte[] buffer2 = Compressor.uncompress(buffer, offset, length);
      return cb_.fromBuffer(buffer2);
    } catch(Exception exception) {
      throw new BufferAccessException();
    }
  }

  @Override public int toBuffer(Profile profile, byte[] buffer, int offset) throws BufferAccessException {
    int length = 0;
    try {
      byte[] buffer2 = Compressor.compress(cb_.toBuffer(profile));
      // The caller's buffer needs room for the compressed bytes from offset onward; the count
      // returned is the compressed length.
      System.arraycopy(buffer2, 0, buffer, offset, buffer2.length);
      return buffer2.length;
    } catch(Exception exception) {
      throw new BufferAccessException();
    }
  }

  @Override public byte[] toBuffer(Profile profile) throws BufferAccessException {
    try {
      return Compressor.compress(cb_.toBuffer(profile));
     } catch(Exception exception) {
      throw new BufferAccessException();
    }
  }
}
