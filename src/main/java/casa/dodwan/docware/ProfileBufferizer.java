/*
 * Serializes a Profile as a run of length-prefixed descriptor records and parses it back, handing
 * each record's bytes to a DescriptorBufferizer. The array-returning toBuffer retries the
 * offset-based writer with ever larger scratch arrays, then trims the result to the bytes written.
 * fromBuffer walks records until the declared length is used up. A small main round-trips a
 * two-descriptor profile through the compressing variant and a file.
 */
package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataBufferizer;

public class ProfileBufferizer extends Bufferizer<Profile> {
  /**
   * Used in both directions, so the record contents are exactly what it writes and later reads.
   */
  private Bufferizer<Descriptor> descriptorBufferizer_ = new DescriptorBufferizer();
  

  // Each descriptor is stored as a 4-byte length followed by its bytes
  @Override public Profile fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException {
    Profile profile = new Profile();
    int counter = 0;
    try {
      // Reads records until the consumed bytes reach length, and a length of 0 yields an empty
      // profile. For example, records of 10 and 6 bytes take counter from 0 to 14 to 24, stopping
      // at a length of 24.
      while(counter < length) {
        int itemSize = DataBufferizer.readInt(buffer, offset);
        Descriptor descriptor = descriptorBufferizer_.fromBuffer(buffer, offset + 4, itemSize);
        offset += 4 + itemSize;
        counter += 4 + itemSize;
        profile.add(descriptor);
      }
      return profile;
    } catch(Exception exception) {
      // Any failure, including reading past the end of the array, is reported as a
      // BufferAccessException without its cause.
      throw new BufferAccessException();
    }    
  }

  // Doubles the buffer size until the profile fits
  @Override public byte[] toBuffer(Profile profile) {
    int bufferSize = 8*1024;
    int size = -1;
    byte[] buffer = null;
    while(size == -1) {
      try {
        // The size doubles before the first attempt, so the tries use 16384 bytes, then 32768, and
        // so on.
        bufferSize *= 2;
        buffer = new byte[bufferSize];
        size = toBuffer(profile, buffer, 0);
      } catch(Exception exception) {
        exception.printStackTrace();
      }
    }
    // Copies only the size bytes that were written, so callers get an array of the exact length.
    byte[] buffer2 = new byte[size];
    System.arraycopy(buffer, 0, buffer2, 0, size);    
    return buffer2;
  }

  @Override public int toBuffer(Profile profile, byte[] buffer, int offset) throws BufferAccessException {
    int size = 0;
    try {
      for(Descriptor descriptor : profile.descriptors()) {
        // The descriptor is written first, 4 bytes past offset, because its size is only known
        // once written; the prefix before it is filled in afterwards.
        int itemSize = descriptorBufferizer_.toBuffer(descriptor, buffer, offset + 4);
        DataBufferizer.writeInt(itemSize, buffer, offset);
        offset += 4 + itemSize;
        size += 4 + itemSize;
      }
      // Returns the number of bytes written from the starting offset, not the end position.
      return size;
    } catch(Exception exception) {
      throw new BufferAccessException();
    }
  }

  public static void main(String[] args) throws Exception {
    Descriptor desc1 = new Descriptor();
    desc1.setAttribute("att1", "fg");
    desc1.setAttribute("att2", "rg jg");      
    desc1.setAttribute("att3", "pg");      
   
    Descriptor desc2 = new Descriptor();
    desc2.setAttribute("att1", "f.*");
    desc2.setAttribute("att2", ".*rg.*");
    
    Profile profile = new Profile();
    profile.add(desc1);
    profile.add(desc2);
    System.out.println("prof=" + profile);
    Bufferizer<Profile> bufferizer = new ProfileZipBufferizer();
    
    bufferizer.toFile(profile, "/tmp/prof");    
    Profile profile2 = bufferizer.fromFile("/tmp/prof");
    System.out.println("prof from file=" + profile2);
  }
}
