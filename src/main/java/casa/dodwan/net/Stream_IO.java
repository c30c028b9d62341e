/*
 * Static helpers for blocking byte transfer over streams, including length-prefixed bundles. A
 * bundle is a four-byte integer written with DataBufferizer followed by that many bytes, so a
 * 5-byte payload occupies 9 bytes on the stream.
 */
package casa.dodwan.net;

import casa.dodwan.util.DataBufferizer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Stream_IO {
	private static final int CHUNK_SIZE = 8192;

	private static byte chksum(byte[] B, int start, int nbytes) {
		byte b = 0;
		for (int i = 0; i < nbytes; i++)
			b = (byte) (b + B[i + start]);
		return b;
	}

	/**
	 * Reads in chunks of at most 8192 bytes until exactly nbytes have arrived. End of stream
	 * before that throws, and an nbytes of 0 returns an empty array.
	 */
	public static byte[] receiveBytes(InputStream is, int nbytes) throws Exception {
		if (nbytes < 0) throw new Exception("Invalid length: " + nbytes);
		int chunkSize = Math.min(nbytes, CHUNK_SIZE);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int length = nbytes, r;

		while (length > 0) {
			r = is.read(chunk, 0, Math.min(length, chunk.length));
			if (r <= 0) throw new Exception();
			bos.write(chunk, 0, r);
			length -= r;
		}
		return bos.toByteArray();
	}

	public static byte[] receiveBundle(InputStream is) throws Exception {
		byte[] B = receiveBytes(is, 4);
		int length = DataBufferizer.readInt(B, 0);
		B = receiveBytes(is, length);
		return B;
	}

	/**
	 * Flushes after each write so the bytes leave any buffering stream at once.
	 */
	public static void sendBytes(OutputStream os, byte[] B, int offset, int nbytes) throws Exception {
		os.write(B, offset, nbytes);
		os.flush();
	}

	public static void sendBytes(OutputStream os, byte[] B) throws Exception {
		sendBytes(os, B, 0, B.length);
	}

	public static void sendBundle(OutputStream os, byte[] B, int offset, int nbytes) throws Exception {
		byte[] buf = new byte[4];
		DataBufferizer.writeInt(nbytes, buf, 0);
		os.write(buf);
		sendBytes(os, B, offset, nbytes);
	}

	public static void sendBundle(OutputStream os, byte[] B) throws Exception {
		sendBundle(os, B, 0, B.length);
	}
}
