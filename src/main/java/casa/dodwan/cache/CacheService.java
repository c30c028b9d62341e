/*
 * Builds the cache for a node and, when it is given a storage path, refills it at start-up from
 * the descriptor and payload files left there, then logs how full it is. Reloading reads each
 * descriptor file, drops those whose deadline has passed and hands the rest to Cache.load, which
 * counts their payload fragment files. The other methods are console commands and lifecycle
 * switches that act only when the service is in the matching enabled state.
 */
package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Service;

import java.io.File;
import java.util.Date;

public class CacheService extends Service {

	public Cache cache;

	/**
	 * Interactive console, a CacheServiceConsole created on demand.
	 */

	private Console console_ = null;


	/**
	 * A null path gives a memory-only cache, so there is nothing on disk to reload; otherwise
	 * loading keeps the files (flushLoadedData is false).
	 */
	public CacheService(File path) throws Exception {
		cache = new Cache(path);
		if (path != null) {
		
			Logger.log("cache", "loading from filesystem");
			
			load(path, false);
		}
		
		int cache_capacity = DodwanEnvironment.getInstance().cache_capacity;
		long weight = cache.getWeight();
		int nb = cache.getNbElements();
		// The capacity check keeps the percentages from dividing by zero. For example, capacity
		// 1000 and weight 250 log used=250(25%) and free=750(75%); a weight above capacity gives a
		// negative free value.
		if (cache_capacity > 0) {
			long size_used = weight;
			long size_free = cache_capacity - size_used;
			long percent_used = 100L * size_used / cache_capacity;
			long percent_free = 100L * size_free / cache_capacity;
			Logger.log("cache", "status: nb="+nb+",capacity="+cache_capacity+",used="+size_used+"("+percent_used+"%),free="+size_free+"("+percent_free+"%)");
		} else {
			Logger.log("cache", "status: nb="+nb+",used="+weight);
		}
		
	}
	/**
	 * Created lazily on first call, then reused.
	 */
	@Override public Console console() {
		if (console_ == null) {
			console_ = new CacheServiceConsole(this);
		}
		return console_;
	}

	
	// console commands -------------------------------------------------------------------------------
	
	
	public void delete(String [] args) throws Exception {
		// Index 0 is skipped and every later argument is taken as a document key; Cache.remove
		// ignores keys it does not hold.
		for (int i = 1 ; i < args.length ; i++)
			cache.remove(args[i]);
	}

	@Override public void disable() {
		if (verbosity.isEnabled())System.out.println("CacheService.disable()");
		if (isEnabled()) {
			super.disable();
		} else {
			if (verbosity.isEnabled())System.out.println("  Failure: this service is not enabled");		
		}
	}

	@Override public void enable() {
		if (verbosity.isEnabled())System.out.println("CacheService.enable()");
		if (! isEnabled()) {
			super.enable();
		} else {
			if (verbosity.isEnabled())System.out.println("  Failure: this service is already enabled");		
		}
	}

	/**
	 * Loads the descriptors found at a path location into the cache. Obsolete descriptors are
	 * discarded and flushed from the disk; if flushLoadedData is true, loaded documents are
	 * flushed as well.
	 * 
	 * @param path
	 * 		the cache path
	 * @param flushLoadedData
	 * 		if true, the loaded documents are removed once loaded.
	 * @throws Exception
	 */

	public void load(File path, boolean flushLoadedData) throws Exception {
		
		if (verbosity.isEnabled())System.out.println("CacheService.load("+path.getAbsoluteFile()+")");
		
		File[] files;
		File dir = new File(path, "descriptors");
		// When "descriptors" is not a directory, that path is read as a single descriptor file; if
		// it does not exist, reading fails and is caught below.
		if (dir.isDirectory()) {
			files = dir.listFiles();		// descriptors folder
		} else {
			files = new File[1];
			files[0] = dir;					// individual file
		}
		                                    
		Descriptor descriptor;
		Bufferizer<Descriptor> bufferizer = new DescriptorZipBufferizer();
		// Taken once, so every descriptor is judged against the same instant; a deadline equal to
		// now already counts as obsolete.
		long now = new Date().getTime();
		boolean isCancelled, isObsolete;
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			if (verbosity.isEnabled())System.out.println("Loading "+file.getAbsoluteFile());
			try {
				descriptor = bufferizer.fromFile(file);
				String key = descriptor.getDocumentId();
				
				isObsolete = false;
				Date deadline = descriptor.getDeadline();
				if (deadline != null) {
					isObsolete = (deadline.getTime() - now <= 0);
				}
				
				isCancelled = false;
				String attribute = descriptor.getAttribute("_cancelled");
				if (attribute != null) {
					isCancelled = attribute.equals("true");
				}
				
				// Cancelled descriptors are still loaded; the flag only changes the log line.
				if (!isObsolete) {
				
					Logger.log("cache", "load "+key+(isCancelled ? " (cancelled)" : ""));
					
					cache.load(key, descriptor);
				} else {
					
					Logger.log("cache", "discard "+key+" (obsolete)");
					if (verbosity.isEnabled())System.out.println("  Obsolete");
				}
				// A loaded document is flushed through the cache, which also deletes its stored
				// files and notifies listeners. An obsolete one never entered the cache, so its
				// files are deleted directly.
				if (flushLoadedData || isObsolete) {
					if (verbosity.isEnabled())System.out.println("  Flushing "+key);
					flush(path, key, descriptor.getNbFragments());
				}
			} catch (Exception e) {
				// A failure skips only this file, and it is silent unless verbosity is enabled.
				if (verbosity.isEnabled())System.out.println("  Failure");
			}
		}
	}

	private void flush(File path, String key, int nbFragments) {
		if (verbosity.isEnabled())System.out.println("CacheService.flush("+path.getAbsoluteFile()+", "+key+")");
		// Cached documents are removed through the cache and its repositories, and the method
		// returns early so the files are not deleted twice.
		if (cache.contains(key)) {
			try {
				cache.remove(key);
			} catch (Exception e) {}
			return;
		}
		try {
			File dirDescriptors = new File(path, "descriptors");
			File descriptorFile = new File(dirDescriptors, key);
			descriptorFile.delete();
		} catch (Exception e) {}
		try {
			File dirPayloads = new File(path, "payloads");
			// Deletes files for indexes 0 to nbFragments-1, whether or not each one exists.
			for (int i=0; i<nbFragments; i++) {
				File payloadFile = new File(dirPayloads, key+"-"+i);
				payloadFile.delete();
			}
		} catch (Exception e) {}
	}


	/**
	 * Disables verbosity of the service and its cache if the threshold is 0, enables it otherwise.
	 */

	public void setVerbosity(int threshold) {
		switch (threshold) {
			case 0 :
				verbosity.disable();
				cache.verbosity.disable();
				break;
			// Any nonzero threshold enables verbosity, negative values included.
			default :
				verbosity.enable();
				cache.verbosity.enable();
		}
		System.out.println("CacheService.setVerbosity("+threshold+")");
	}

	@Override public void resume() {
		if (verbosity.isEnabled())System.out.println("CacheService.resume()");
		// Resuming, like suspending, is refused while the service is disabled.
		if (isEnabled()) {
			super.resume();
		} else {
			if (verbosity.isEnabled())System.out.println("  Failure: this service is disabled");		
		}
	}

	@Override public void suspend() {
		if (verbosity.isEnabled())System.out.println("CacheService.suspend()");
		if (isEnabled()) {
			super.suspend();
		} else {
			if (verbosity.isEnabled())System.out.println("  Failure: this service is disabled");		
		}
	}
	
	@Override public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("CacheService\n");
		buf.append(" isEnabled:"); buf.append(isEnabled()); buf.append("\n");
		buf.append(" isSuspended: "); buf.append(isSuspended());
		return buf.toString();
	}

}
