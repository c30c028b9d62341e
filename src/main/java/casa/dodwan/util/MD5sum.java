/*
 * Computes MD5 digests as 32-digit lowercase hexadecimal strings, either from a byte array or by
 * streaming a file in 8 KB chunks. main prints the digest of each file argument followed by its
 * name.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5sum {
  public static String digest(byte[] data)
    throws Exception {
    String result;


    MessageDigest m = MessageDigest.getInstance("MD5");
    m.update(data,0,data.length);
    byte[] digest = m.digest();
    // With signum 1, BigInteger reads the digest as non-negative. Formatting with %032x restores
    // the leading zeros that the number drops, so a digest whose first byte is 0x0f still yields
    // 32 digits.
    result = String.format("%032x", new BigInteger(1,digest));

    return result;
  }

  public static String digest(String pathname)
    throws Exception {

    String result;
    MessageDigest m = MessageDigest.getInstance("MD5");

    File f = new File(pathname);
    InputStream is = new FileInputStream(f);

    byte[] buffer = new byte[8192];
    int read = 0;

    try {
      while( (read = is.read(buffer)) > 0)
        m.update(buffer, 0, read);
    } finally {
      is.close();
    }

    byte[] digest = m.digest();
    result = String.format("%032x", new BigInteger(1,digest));

    return result;
  }

  public static void main(String[] args)
    throws Exception {

    if (args.length == 0) {
      System.out.println("MD5sum {file}+");
      System.exit(0);
    }

    for(int i = 0; i < args.length; i++) {
     System.out.println(digest(args[i]) + "  " + args[i]);
    }
  }
}
