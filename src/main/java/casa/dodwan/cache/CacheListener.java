package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;

/**
 * Listener notified of the operations performed on the cache. 
 */

public interface CacheListener {

	/**
	 * Cache calls these synchronously, after the change, on the calling thread.
	 */
	public void addDescriptor(Descriptor descriptor);
	public void addPayload(String key, int fragmentIndex);
	public void messageComplete(Descriptor descriptor);
	public void cancel(String key);
	public void remove(String key);
	public void update(Descriptor descriptor);
}
