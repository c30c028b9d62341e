package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.HybridRepository;
import casa.dodwan.util.Listenable;
import casa.dodwan.util.Logger;
import casa.dodwan.util.MemoryBasedRepository;
import casa.dodwan.util.Repository;
import casa.dodwan.util.Verbosity;

import java.io.File;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The cache contains disseminated information. It contains both descriptors and payloads.
 * 
 * The cache content is not immutable:
 * 	- update() methods update the descriptor
 * 	- addPayload() method adds a payload fragment
 * 	- remove() method removes a descriptor and its associated payload fragments
 * 
 * A cache element (i.e. descriptor and payload) may be removed after its lifetime or deadline,
 * through the PersistenceManager.
 * 
 * Listeners are notified of the operations performed on the cache.
 */

public class Cache extends Listenable<CacheListener> {

	private File path_ = null;					// cache base path
	
	public Verbosity verbosity = new Verbosity();
	
	protected Repository<String, Descriptor> descriptors_;					// Descriptor collection
	protected Repository<String, Payload> payloads_;						// Payload collection
	protected PersistenceManager persistenceManager_;
	
	/**
	 * Keyed by document id. addDescriptor() and load() create an entry for each descriptor they
	 * store, and addPayload() relies on that entry being present.
	 */
	protected Map<String, Fragments> fragments_ = new HashMap<String, Fragments>(); 
	/**
	 * Total bytes of payload fragments known to the cache: the sum of each Fragments.weight().
	 * load(), addPayload(), purgePayload() and remove() keep it in step.
	 */
	private int weight_ = 0;
	
	
	/**
	 * This class contains the list of fragments available for a descriptor.
	 * 
	 * An object of this class is stored in the fragments_ map for each descriptor entering the cache.
	 * The number of fragments is taken from the descriptor. 
	 * When a payload fragment is added to the cache, this object is updated accordingly.
	 */
	public class Fragments {
		/**
		 * Bit i is set once fragment i is stored. The bit count never exceeds nbFragments_ while
		 * fragments are added through addPayload(), which checks the range.
		 */
		private BitSet has_;
		private int weight_ = 0;
		private int nbFragments_ = 0;

		public Fragments(int nbFragments) {
			nbFragments_ = nbFragments;
			has_ = new BitSet(nbFragments_);	// at creation the BitSet is empty (all bits set to false)
		}

		public int nbFragments() {
			return nbFragments_;
		}

		public int nbAvailableFragments() {
			return has_.cardinality();
		}

		public int nbMissingFragments() {
			return nbFragments_ - has_.cardinality();
		}

		/**
		 * A second call for the same index is ignored, so each fragment's size is counted only
		 * once. A negative index makes BitSet throw IndexOutOfBoundsException.
		 */
		public void setFragment(int index, int weight) {
			if (has_.get(index)) {			// Payload's fragment already in the cache
				return;
			}
			has_.set(index);
			weight_ += weight;
		}

		public boolean hasFragment(int index) {
			return has_.get(index);
		}

		public BitSet getFragments() {
			return has_;
		}

		/**
		 * Setting nbFragments_ to 0 makes later loops over nbFragments() do nothing, and
		 * nbMissingFragments() then returns 0.
		 */
		public void clear() {			// Clear all references to fragments
			has_.clear();				// Clear reference
			weight_ = 0;
			nbFragments_ = 0;
		}

		public int weight() {
			return weight_;
		}
	}

	/***
	 * Creates a cache.
	 * 
	 * Descriptors and payloads are stored in a MemoryBasedRepository if the path is null, otherwise
	 * descriptors are stored in a HybridRepository and payloads in a FileBasedRepository.
	 * 
	 * @param path
	 * 		the cache path
	 * @throws Exception
	 * 		in case of storage failure
	 */

	public Cache(File path) throws Exception {
		path_ = path;
		if (path_ == null) {
			descriptors_ = new MemoryBasedRepository<String, Descriptor>();		// No persistent storage
			payloads_ = new MemoryBasedRepository<String, Payload>();
		} else {
			// Payload fragments are stored under the key "<documentId>-<index>". load() looks for
			// files named this way in the same "payloads" directory.
			descriptors_ = new HybridRepository<Descriptor>(new File(path_, "descriptors"), new DescriptorZipBufferizer());
			payloads_ = new FileBasedRepository<Payload>(new File(path_, "payloads"), new PayloadBufferizer());
		}
		persistenceManager_ = new PersistenceManager(this);
	}


	/**
	 * Loads a descriptor read from the file system, and registers the payload fragments found
	 * in the payloads directory.
	 */

	public void load(String key, Descriptor descriptor) {
		try {
			if (descriptors_ instanceof HybridRepository) {
				((HybridRepository) descriptors_).load(key, descriptor);
			} else {
				descriptors_.put(key, descriptor);
			}
			// The removal is scheduled from the descriptor's own lifetime or deadline, as in
			// addDescriptor().
			scheduleRemoval(descriptor);
			// Update fragments
			int nbFragments = descriptor.getNbFragments();
			Fragments fragments = new Fragments(nbFragments);
			fragments_.put(key, fragments);
			// Update payload fragments if it is in a file
			File dir = new File(path_, "payloads");
			// Example: key "d" with 3 fragments, where files d-0 (1000 bytes) and d-2 (500 bytes)
			// exist. Bits 0 and 2 are set and 1500 is added to both weights. A file length above
			// Integer.MAX_VALUE does not fit the int cast.
			int size;
			for (int i = 0; i < nbFragments; i++) {
				File file = new File(dir, key+"-"+i);
				if (file.exists()) {
					size = (int) file.length();
					fragments.setFragment(i, size);
					weight_ += size;
				}
			}
		} catch (Exception e) {
			// A storage failure is only printed, and listeners below are still told the descriptor
			// was added.
			e.printStackTrace();
		}

		for (CacheListener cl:getListeners()) {
			cl.addDescriptor(descriptor);
		}
	}
	
	
	/**
	 * Lifetime takes precedence over deadline, and -1 means there is no lifetime. A descriptor
	 * with neither gets no removal. An exception is reported and then falls through to the "no
	 * termination" message.
	 */
	private void scheduleRemoval(Descriptor descriptor) {
		String key = descriptor.getDocumentId();
		if (key == null) {
			System.out.println("Cache.scheduleRemoval(desc): abort (this document has no key)");
			return;
		}
		try {
			// If there is a lifetime, then schedule the removal accordingly
			long lifetime = descriptor.getLifetime(); 
			if (lifetime != -1) { 
				persistenceManager_.schedule(key, lifetime);
				if (verbosity.isEnabled()) System.out.println("  This document will be terminated in "+DataFormatting.to_hh_mm_ss(lifetime)+" (hh:mm:ss)");
				return;
			}
			// If there is a deadline, then schedule the removal at that date
			Date date = descriptor.getDeadline();
			if (date != null) { 
				persistenceManager_.schedule(key, date);
				if (verbosity.isEnabled()) System.out.println("  This document will be terminated on "+date);
				return; 
			}
		} catch (Exception e) {
			System.out.println("Cache.scheduleRemoval(desc): failed");
		}
		if (verbosity.isEnabled()) System.out.println("  This document requires no termination");
		return;
	}

	/**
	 * Inserts a new entry in the cache.
	 * 
	 * If the descriptor has a lifetime or a deadline, its removal is scheduled.
	 * 
	 * The cache cannot contain two descriptors with the same key: if the key is already present,
	 * the descriptor is not added.
	 *
	 * @param descriptor
	 * 		The descriptor to add into the cache.
	 */

	public synchronized void addDescriptor(Descriptor descriptor) {
		String key = descriptor.getDocumentId();
		if (verbosity.isEnabled()) System.out.println("Cache.addDescriptor("+key+")");
		// On a duplicate key the stored descriptor is kept, and no listener is notified.
		if (descriptors_.contains(key)) {
			if (verbosity.isEnabled()) System.out.println("  Abort: this document is already in the cache");
			return;
		}
		try {
			
			Logger.log("cache", "addDesc "+key);
				
			descriptors_.put(key, descriptor);
			int nbFragments = descriptor.getNbFragments();
			Fragments fragments = new Fragments(nbFragments);
			fragments_.put(key, fragments);
			scheduleRemoval(descriptor);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (CacheListener cl:getListeners()) {
			cl.addDescriptor(descriptor);
		}
	}

	/**
	 * Adds a fragment to the cache. 
	 *
	 * The fragment is ignored if the cache contains no descriptor for it, if its index is out
	 * of range, or if it is already in the cache.
	 * 
	 * @param key
	 * 		the equivalent to getDocumentId()
	 * @param index
	 * 		the fragment index
	 * @param content
	 * 		the fragment
	 */

	public synchronized void addPayload(String key, int index, byte[] content) {
		if (verbosity.isEnabled()) System.out.println("Cache.addPayload("+key+", "+index+")");
		Descriptor descriptor = descriptors_.get(key);
		if (descriptor == null) {
			if (verbosity.isEnabled()) System.out.println("  Abort: no descriptor in the cache for this payload");
			return;
		}
		int nbFragments = descriptor.getNbFragments();
		// Only the upper bound is checked here. A negative index makes BitSet.get throw inside the
		// try below, where it is printed and the fragment is dropped.
		if (index >= nbFragments) { // Fragment index out of range
			if (verbosity.isEnabled()) System.out.println("  Abort: invalid fragment id");
			return;
		}
		try {
			Fragments fragments = fragments_.get(key);
			if (fragments.hasFragment(index)) {	// If already available
				if (verbosity.isEnabled()) System.out.println("  Abort: this fragment is already in the cache");
				return;
			}
			
			// Progress after this fragment, using integer division. Example: 2 of 5 already stored
			// gives 100*3/5 = 60. nbFragments is at least 1 here, because any index >= 0 returned
			// above when it was 0.
			int percent = (100 * (fragments.nbAvailableFragments() + 1) / nbFragments);
				
			Logger.log("cache", "addPayload "+key+"/"+index+" ("+percent+"%)");
			
			payloads_.put(key+"-"+index, new Payload(content));
			// Size is counted only after the repository put has succeeded.
			fragments.setFragment(index, content.length);
			weight_ += content.length;

			// Fires at most once per document, because duplicate fragments return before this
			// point. Listeners learn of the complete message before the fragment, so the message is
			// delivered before gossiping marks the local host as a reached destination.
			if (fragments.nbMissingFragments() == 0) {	// The message got complete
				for (CacheListener cl:getListeners()) {
					cl.messageComplete(descriptor);
				}
			}
			for (CacheListener cl:getListeners()) {
				cl.addPayload(key, index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Cancels a transaction. 
	 *
	 * @param descriptor
	 * 		the descriptor to cancel
	 */

	public synchronized void cancel(Descriptor descriptor) throws Exception {
		cancel(descriptor.getKey());
	}


	/**
	 * Cancels a transaction based on its key. 
	 *
	 * @param key
	 * 		the key to cancel
	 */

	public synchronized void cancel(String key) throws Exception {
		if (verbosity.isEnabled()) System.out.println("Cache.cancel("+key+")");
		Descriptor descriptor = descriptors_.get(key);
		if (descriptor == null) return;
		String attribute = descriptor.getAttribute("_cancelled");
		// Cancelling twice is a no-op. The descriptor is put back so a persistent repository
		// stores the flag.
		if (attribute != null && attribute.equals("true")) return;
		
		Logger.log("cache", "cancel "+key);
		
		descriptor.setAttribute("_cancelled", "true");
		descriptors_.put(key, descriptor);
	}


	/**
	 * Deletes all payloads from a cancelled transaction.
	 * 
	 * @param key
	 * 		the key of the document to purge
	 */

	public synchronized void purgePayload(String key) throws Exception {
		if (verbosity.isEnabled()) System.out.println("Cache.purgePayload("+key+")");
		Descriptor descriptor = descriptors_.get(key);
		if (descriptor == null) return;
		String attribute = descriptor.getAttribute("_cancelled");
		if (attribute == null || !attribute.equals("true")) return;
		// A descriptor with 0 fragments has already been purged, or never had payloads.
		if (descriptor.getNbFragments() == 0) return; // Prevent multiple purge
		
		Logger.log("cache", "purge "+key);
		
		// The replacement keeps only the id, the cancel flag and the deadline. The removal already
		// scheduled in the persistence manager is left as it was.
		Descriptor newDesc = new Descriptor();
		newDesc.setDocumentId(key);
		newDesc.setAttribute("_cancelled", "true");
		newDesc.setDeadline(descriptor.getDeadline());
		newDesc.setNbFragments(0);						// 0 expresses that components have already been deleted
		descriptors_.put(key, newDesc);
		Fragments fragments = fragments_.get(key);
		// This reads the fragment count before clear() sets it to 0.
		for (int i=0; i<fragments.nbFragments(); i++) {
			if (fragments.hasFragment(i)) {
				payloads_.delete(key+"-"+i);
			}
		}
		weight_ -= fragments.weight();
		fragments.clear();
	}


	/**
	 * Removes a descriptor and its payloads based on its key.
	 * @param key
	 * 		The document to remove.
	 */

	public synchronized void remove(String key) throws Exception {
		if (verbosity.isEnabled()) System.out.println("Cache.remove(("+key+"()");
		if (!descriptors_.contains(key)) {
			if (verbosity.isEnabled()) System.out.println("  Abort: this document is not in the cache");
			return;
		}
		
		Logger.log("cache", "remove "+key);
		
		// The pending scheduled removal is dropped, so none remains for a key that is gone.
		persistenceManager_.cancel(key);
		descriptors_.delete(key);
		Fragments fragments = fragments_.remove(key);
		for (int i=0; i<fragments.nbFragments(); i++) {
			if (fragments.hasFragment(i)) {
				payloads_.delete(key+"-"+i);
			}
		}
		weight_ -= fragments.weight();
		fragments.clear();

		for (CacheListener cl:getListeners()) {
			cl.remove(key);
		}
	}

	public synchronized void clear() throws Exception {
		Logger.log("cache", "clear");
		// Keys are copied first because remove() deletes from the repository that getKeys() reads.
		Set<String> set = new HashSet<String>();
		set.addAll(getKeys());
		for (String key:set) {
			remove(key);
		}
	}

	/**
	 * Updates the descriptor in the cache.
	 * @param descriptor
	 * 		the updated descriptor
	 */

	public synchronized void update(Descriptor descriptor) throws Exception {
		String key = descriptor.getDocumentId();
		if (verbosity.isEnabled()) System.out.println("Cache.update('"+key+"')");
		if (!descriptors_.contains(key)) {	// Abort if the cache does not contain the descriptor
			if (verbosity.isEnabled()) System.out.println("  Abort: this document is not in the cache");
			return;
		}
		
		Logger.log("cache", "update "+key);
		
		descriptors_.put(key, descriptor);
		// The old schedule is replaced by one computed from the new descriptor's lifetime or
		// deadline.
		persistenceManager_.cancel(key);
		scheduleRemoval(descriptor);
		for (CacheListener cl:getListeners())
			cl.update(descriptor);
	}

	public synchronized void update(Message message) throws Exception {
		update(message.getDescriptor());
	}

//------------------------------------------------------------------------------------------------
// Services
//------------------------------------------------------------------------------------------------

	public synchronized boolean contains(String key) {
		return descriptors_.contains(key);
	}

	

	public synchronized boolean contains(String key, int pindex) {
		Fragments fragments = fragments_.get(key);
		if (fragments == null) {
			return false;
		}
		return fragments.hasFragment(pindex);
	}

	public synchronized boolean isCancelled(String key) {
		Descriptor descriptor = getDescriptor(key);
		if (descriptor == null) {
			return false;
		}
		
		String attribute = descriptor.getAttribute("_cancelled");
		if (attribute == null) return false;
		return attribute.equals("true");
	}

	public synchronized Descriptor getDescriptor(String key) {
		return descriptors_.get(key);
	}

	/**
	 * This returns the live BitSet, not a copy, so a caller's changes alter the cache's fragment
	 * state.
	 */
	public synchronized BitSet getFragments(String key) {
		Fragments fragments = fragments_.get(key);
		if (fragments == null) {
			return null;
		}
		return fragments.getFragments();
	}

	public synchronized int getWeight() {
		return weight_;
	}

	public synchronized boolean isComplete(String key) {
		Fragments fragments = fragments_.get(key);
		if (fragments == null) {
			return false;
		}
		return (fragments.nbMissingFragments() == 0);
	}

	public synchronized int getWeight(String key) {
		Fragments fragments = fragments_.get(key);
		if (fragments == null) {
			return 0;
		}
		return fragments.weight();
	}

	/**
	 * Returns a payload fragment from the cache.
	 * @param key
	 * 		The unique payload access key.
	 * @return
	 * 		the payload
	 */
	 
	public synchronized Payload getPayload(String key) {
		return payloads_.get(key);
	}


	/**
	 * Provides the descriptors located in this cache.
	 * @return
	 * 		descriptors in this cache.
	 */

	public Collection<Descriptor> getDescriptors() {
		return descriptors_.getElements();
	}


	public synchronized Collection<String> getKeys() {
		return descriptors_.getKeys();
	}

	// returns the keys matching this descriptor

	public synchronized Collection<String> getKeys(Descriptor descriptor) {
		return descriptor.getMatchingKeys(descriptors_.getElements());
	}

	public synchronized int getNbElements() {
		return descriptors_.size();
	}
}
