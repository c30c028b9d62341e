package casa.dodwan.util;

import java.nio.charset.StandardCharsets;

/**
 * Reads and writes numbers (big-endian) and strings in byte buffers. A string is written as its
 * UTF-8 byte count on 2 bytes, then those bytes.
 */
public class DataBufferizer {

	public static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	public static void writeInt(int value, byte[] b, int off) {
		b[off] = (byte) (value >>> 24);
		b[off + 1] = (byte) (value >>> 16);
		b[off + 2] = (byte) (value >>> 8);
		b[off + 3] = (byte) value;
	}

	public static short readShort(byte[] b, int off) {
		return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}

	public static void writeShort(short value, byte[] b, int off) {
		b[off] = (byte) (value >>> 8);
		b[off + 1] = (byte) value;
	}

	/**
	 * The length is read as unsigned, so strings of up to 65535 bytes come back whole.
	 */
	public static String readString(byte[] b, int off) {
		int length = readShort(b, off) & 0xFFFF;
		return new String(b, off + 2, length, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the number of bytes written: 2 plus the string's UTF-8 byte count.
	 */
	public static int writeString(String s, byte[] b, int off) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeShort((short) bytes.length, b, off);
		System.arraycopy(bytes, 0, b, off + 2, bytes.length);
		return bytes.length + 2;
	}

	public static void copyBuffer(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
		System.arraycopy(src, srcOff, dst, dstOff, length);
	}
}
