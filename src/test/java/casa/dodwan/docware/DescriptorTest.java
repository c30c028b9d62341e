/*
 * Checks Descriptor built from its semicolon-separated attribute text: how a descriptor matches a
 * pattern descriptor, that the text and buffer forms read back unchanged, the lifetime and
 * deadline accessors, that the compressing bufferizer refuses short or corrupted input, and that
 * ProfileBufferizer's main prints a profile that reads back equal.
 */
package casa.dodwan.docware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.util.BufferAccessException;

import org.junit.Test;

public class DescriptorTest {

	private static Descriptor d(String attributes) {
		return Descriptor.fromAttributes(attributes);
	}

	@Test
	public void matchingRules() {
		Descriptor doc = d("_stype=logging/request;_dst=n1,n2;topic=news");
		// Pattern values act as regular expressions over the whole attribute value: topic=n.*
		// matches news but topic=new does not; an attribute the document lacks, such as src,
		// fails; an empty descriptor and ANY match anything.
		assertTrue(doc.matches(d("_stype=logging/.*")));
		assertTrue(doc.matches(d("topic=n.*;_stype=logging/request")));
		assertTrue(doc.matches(new Descriptor()));
		assertTrue(doc.matches(d("ANY")));
		assertFalse(doc.matches(d("topic=new")));
		assertFalse(doc.matches(d("src=.*")));
		// topic=[ is not a valid expression, yet a document with exactly that text still matches
		// it.
		assertFalse(doc.matches(d("topic=[")));
		assertTrue(d("topic=[").matches(d("topic=[")));
		// For _dst, n1|ANY matches a document whose _dst is ANY but not one whose _dst is empty.
		assertFalse(d("_dst=").matches(d("_dst=n1|ANY")));
		assertTrue(d("_dst=ANY").matches(d("_dst=n1|ANY")));
		// getMatchingKeys returns the _docid of each matching descriptor, here only m2.
		assertEquals(Arrays.asList("m2"), new java.util.ArrayList<String>(d("topic=n.*").getMatchingKeys(
				Arrays.asList(d("_docid=m1;topic=sport"), d("_docid=m2;topic=news")))));
	}

	@Test
	public void textFormReadsBack() {
		// The url value contains '=' and '?', which parsing must keep inside the value.
		Descriptor doc = d("topic=news;src=n1;url=http://x/?a=b;_dst=n1,n2");
		assertEquals("http://x/?a=b", doc.getAttribute("url"));
		assertEquals(doc.toString(), Descriptor.fromAttributes(doc.toString()).toString());
	}

	@Test
	public void lifetimeAndDeadline() {
		Descriptor doc = new Descriptor();
		// -1 and null mean no lifetime and no deadline set.
		assertEquals(-1, doc.getLifetime());
		assertNull(doc.getDeadline());
		doc.setLifetime(5000);
		assertEquals(5000, doc.getLifetime());
		Date date = new Date(1800000000000L);
		doc.setDeadline(date);
		assertEquals(date, doc.getDeadline());
		doc.setDeadline(null);
		assertNull(doc.getDeadline());
	}

	@Test
	public void descriptorsAndMessagesReadBackFromTheirBuffers() throws Exception {
		Descriptor doc = d("topic=news;_mids=A_1[0110],B_2[1];text=été");
		for (casa.dodwan.util.Bufferizer<Descriptor> bufferizer : Arrays.asList(new DescriptorBufferizer(), new DescriptorZipBufferizer())) {
			// Writing at offset 10 into a larger array checks that toBuffer returns the byte count
			// and that fromBuffer honours offset and length; the non-ASCII text and bracketed
			// _mids must survive both bufferizers.
			byte[] b = new byte[1000];
			int length = bufferizer.toBuffer(doc, b, 10);
			assertEquals(doc.toString(), bufferizer.fromBuffer(b, 10, length).toString());
			assertEquals(doc.toString(), bufferizer.fromBuffer(bufferizer.toBuffer(doc)).toString());
		}
		byte[] payload = new byte[3000];
		// A non-zero last byte shows the payload comes back complete, not just the right size.
		payload[2999] = 7;
		MessageBufferizer bufferizer = new MessageBufferizer();
		Message message = bufferizer.fromBuffer(bufferizer.toBuffer(new Message(doc, payload)));
		assertEquals(doc.toString(), message.getDescriptor().toString());
		assertTrue(Arrays.equals(payload, message.getPayload()));
		// A message built without payload reads back with an empty array.
		assertEquals(0, bufferizer.fromBuffer(bufferizer.toBuffer(new Message(doc))).getPayload().length);
	}

	/**
	 * The timeout fails the test instead of hanging if decoding bad input never ends.
	 */
	@Test(timeout = 10000)
	public void truncatedOrCorruptCompressedDescriptorIsRefused() throws Exception {
		DescriptorZipBufferizer bufferizer = new DescriptorZipBufferizer();
		byte[] zipped = bufferizer.toBuffer(d("topic=news;src=n1"));
		try {
			bufferizer.fromBuffer(zipped, 0, zipped.length - 5);
			fail();
		} catch (BufferAccessException e) {
		}
		// Flipping bits in two middle bytes corrupts the compressed data without changing its
		// length.
		zipped[zipped.length / 2] ^= 0x55;
		zipped[zipped.length / 2 + 1] ^= 0x55;
		try {
			bufferizer.fromBuffer(zipped);
			fail();
		} catch (BufferAccessException e) {
		}
	}

	@Test
	public void profileBufferizerMainReadsTheProfileBack() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// main prints to System.out, which is captured here and restored in finally.
		System.setOut(new PrintStream(output, true));
		try {
			ProfileBufferizer.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String[] lines = output.toString().split("\n");
		// The first line gives the profile and the second the profile read back from a file; with
		// labels removed they must be equal.
		assertEquals(lines[0].replace("prof=", ""), lines[1].replace("prof from file=", ""));
		assertTrue(lines[0].contains("att2=.*rg.*"));
	}
}
