package casa.dodwan.message;

import casa.dodwan.cache.Cache;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Segmentation and reassembly: a payload is cut into fragments of at most the fragmentation
 * threshold, stored in the cache under "<documentId>-<index>", and put back together from there.
 */
public class MessageSAR {

	/**
	 * A payload gets at least one fragment, so an empty message still completes. A descriptor
	 * with no document id gets a unique one.
	 */
	private static String addDescriptor(Descriptor descriptor, long length, int threshold, Cache cache) {
		if (descriptor.getDocumentId() == null) {
			descriptor.setUniqueDocumentId();
		}
		descriptor.setNbFragments((int) Math.max(1, (length + threshold - 1) / threshold));
		cache.addDescriptor(descriptor);
		return descriptor.getDocumentId();
	}

	public static void publish(Descriptor descriptor, byte[] payload, int threshold, Cache cache) throws Exception {
		String mid = addDescriptor(descriptor, payload.length, threshold, cache);
		for (int i = 0; i < descriptor.getNbFragments(); i++) {
			cache.addPayload(mid, i, Arrays.copyOfRange(payload, i * threshold, Math.min(payload.length, (i + 1) * threshold)));
		}
	}

	public static void publish(Descriptor descriptor, File file, int threshold, Cache cache) throws Exception {
		String mid = addDescriptor(descriptor, file.length(), threshold, cache);
		InputStream in = new FileInputStream(file);
		try {
			for (int i = 0; i < descriptor.getNbFragments(); i++) {
				cache.addPayload(mid, i, in.readNBytes(threshold));
			}
		} finally {
			in.close();
		}
	}

	private static void write(String mid, Cache cache, OutputStream out) throws Exception {
		Descriptor descriptor = cache.getDescriptor(mid);
		if (descriptor == null) {
			throw new Exception("MessageSAR: unknown message " + mid);
		}
		for (int i = 0; i < descriptor.getNbFragments(); i++) {
			Payload fragment = cache.getPayload(mid + "-" + i);
			if (fragment == null) {
				throw new Exception("MessageSAR: fragment " + i + " of " + mid + " is missing");
			}
			out.write(fragment.getBytes());
		}
	}

	public static byte[] getAsBytes(String mid, Cache cache) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(mid, cache, out);
		return out.toByteArray();
	}

	public static void getAsFile(String mid, File file, Cache cache) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			write(mid, cache, out);
		} finally {
			out.close();
		}
	}
}
