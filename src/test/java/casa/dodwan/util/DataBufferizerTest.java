/*
 * Checks that DataBufferizer reads back ints, shorts and length-prefixed strings at the offsets
 * where it wrote them, in big-endian order, and that a string longer than a signed short still
 * keeps its length.
 */
package casa.dodwan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataBufferizerTest {

	@Test
	public void valuesReadBackAsWritten() {
		byte[] b = new byte[64];
		// The int fills bytes 1 to 4, the short bytes 5 and 6, and the string starts at 7.
		DataBufferizer.writeInt(-123456789, b, 1);
		DataBufferizer.writeShort((short) 13579, b, 5);
		int length = DataBufferizer.writeString("héllo", b, 7);
		assertEquals(-123456789, DataBufferizer.readInt(b, 1));
		assertEquals(13579, DataBufferizer.readShort(b, 5));
		assertEquals("héllo", DataBufferizer.readString(b, 7));
		// The returned length counts the 2-byte prefix plus 6 bytes, since "é" takes two bytes and
		// the other four letters one each.
		assertEquals(2 + 6, length);
		// big-endian, as the peers of FileTransfer and of the TCP handshake read it
		assertEquals(0x35, b[5]);
		// The prefix at bytes 7 and 8 holds 6, the string bytes alone, not counting the prefix.
		assertEquals(6, b[8]);
	}

	@Test
	public void longStringsKeepTheirLength() {
		// 40000 characters exceed 32767 but fit an unsigned 16-bit length, and the buffer holds
		// the 2-byte prefix plus 40000 one-byte characters.
		String s = new String(new char[40000]).replace('\0', 'x');
		byte[] b = new byte[40002];
		DataBufferizer.writeString(s, b, 0);
		assertEquals(s, DataBufferizer.readString(b, 0));
	}
}
