/*
 * Checks that MessageSAR publishes a payload into a Cache as numbered fragments and reads it back
 * whole, from bytes or from a file, and that the cache drops a document once its lifetime or
 * deadline has passed. The Completions listener is attached to the cache before publishing and
 * counts the completed documents across all three publications of the first test. The second test
 * uses a cache built with no directory and publishes three small documents whose removal depends
 * only on their attributes and on the time waited.
 */
package casa.dodwan.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import casa.dodwan.cache.Cache;
import casa.dodwan.cache.CacheListener;
import casa.dodwan.docware.Descriptor;

import org.junit.Test;

public class MessageSARTest {

	/**
	 * Keeps only the document ids reported by messageComplete, in call order, so the test can
	 * count how many publications the cache saw finish; every other callback is ignored.
	 */
	private static class Completions implements CacheListener {
		List<String> complete = new ArrayList<String>();

		public void addDescriptor(Descriptor descriptor) {
		}

		public void addPayload(String key, int fragmentIndex) {
		}

		public void messageComplete(Descriptor descriptor) {
			complete.add(descriptor.getDocumentId());
		}

		public void cancel(String key) {
		}

		public void remove(String key) {
		}

		public void update(Descriptor descriptor) {
		}
	}

	@Test
	public void payloadIsCutIntoFragmentsAndPutBackTogether() throws Exception {
		File dir = Files.createTempDirectory("cache").toFile();
		Cache cache = new Cache(dir);
		Completions listener = new Completions();
		cache.addListener(listener);
		// 10001 bytes at a fragment size of 1000 make ten full fragments plus one of a single
		// byte, so 11 fragments whose last key ends in "-10".
		byte[] payload = new byte[10001];
		// A fixed seed gives the same random payload on every run.
		new Random(1).nextBytes(payload);
		Descriptor descriptor = Descriptor.fromAttributes("topic=big");
		MessageSAR.publish(descriptor, payload, 1000, cache);

		String mid = descriptor.getDocumentId();
		assertEquals(11, cache.getDescriptor(mid).getNbFragments());
		assertEquals(1, cache.getPayload(mid + "-10").getBytes().length);
		assertArrayEquals(payload, MessageSAR.getAsBytes(mid, cache));
		File copy = new File(dir, "copy");
		MessageSAR.getAsFile(mid, copy, cache);
		assertArrayEquals(payload, Files.readAllBytes(copy.toPath()));
		// Only the first publication has finished so far, so exactly one completion is recorded.
		assertEquals(1, listener.complete.size());

		File source = new File(dir, "source");
		Files.write(source.toPath(), payload);
		Descriptor fromFile = new Descriptor();
		// Publishing from a file with 4096-byte fragments cuts the same 10001 bytes differently,
		// so reassembly must not depend on the fragment size.
		MessageSAR.publish(fromFile, source, 4096, cache);
		assertArrayEquals(payload, MessageSAR.getAsBytes(fromFile.getDocumentId(), cache));

		Descriptor empty = new Descriptor();
		// An empty payload still yields a document that the cache reports as complete.
		MessageSAR.publish(empty, new byte[0], 1000, cache);
		assertTrue(cache.isComplete(empty.getDocumentId()));
		// Three completions: the byte array, the file and the empty payload.
		assertEquals(3, listener.complete.size());
	}

	@Test
	public void documentLeavesTheCacheWhenItsLifetimeRunsOut() throws Exception {
		// This cache is given no directory.
		Cache cache = new Cache(null);
		// "short" expires after its 500 ms lifetime and "dated" at its deadline 1000 ms ahead; the
		// 2500 ms sleep leaves margin past both, while "kept" has neither and must stay.
		Descriptor lifetime = Descriptor.fromAttributes("_docid=short;_ltime=500");
		Descriptor deadline = Descriptor.fromAttributes("_docid=dated");
		deadline.setDeadline(new java.util.Date(System.currentTimeMillis() + 1000));
		MessageSAR.publish(lifetime, new byte[10], 1000, cache);
		MessageSAR.publish(deadline, new byte[10], 1000, cache);
		MessageSAR.publish(Descriptor.fromAttributes("_docid=kept"), new byte[10], 1000, cache);
		// Both documents must be present before the wait, so their later absence comes from expiry
		// and not from a failed publish.
		assertTrue(cache.contains("short") && cache.contains("dated"));
		Thread.sleep(2500);
		assertFalse(cache.contains("short"));
		assertFalse(cache.isComplete("short"));
		assertFalse(cache.contains("dated"));
		assertTrue(cache.contains("kept"));
	}
}
