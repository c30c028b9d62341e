/*
 * Manages named message queues, each subscribed on the pub/sub service under its key and pattern
 * so that matching descriptors are delivered to it. With a base directory, each queue lives in a
 * subdirectory named after its key, holding the queue's files and a pattern file. The constructor
 * recreates every such queue by reading its pattern back. Without a directory, queues exist only
 * in memory.
 */
package casa.dodwan.queue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.message.MessageReceiver;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Service;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueueService extends Service { 

	private Console console_ = null;
	private PubSubService pubSubService_;
	Bufferizer<Descriptor> descriptorBufferizer_ = new DescriptorZipBufferizer();
	File path_;
	private Map<String, MessageQueue> map_ = new HashMap<String, MessageQueue>(); 
 
	public QueueService(PubSubService pss, File path) throws Exception {
		super();
		// The service starts suspended; resume only takes effect while it is enabled.
		super.suspend();
		pubSubService_ = pss;
 		path_ = path;
		if (path_ == null) {
			return;
		}
		if (!path_.exists()) {
			path_.mkdirs();
		} else {
			// Only an existing directory is scanned; a freshly created one has no queues yet.
			load(path_);
		}
	}
	
	/**
	 * Add a new messageQueue.
	 * 
	 * @param key Mandatory unique id.
	 * @param pattern Subscription pattern of the queue.
	 */
	public MessageQueue addQueue(String key, Descriptor pattern) {
	
		// Returns null on a duplicate key, leaving the existing queue and its subscription
		// untouched.
		if (map_.containsKey(key)) {
			System.out.println("The key " + key + ", is already registered.");
			return null;
		}

		if (verbosity.isEnabled()) 
			System.out.println("QueueService.addQueue(" + key + ", " + pattern + ")");
		Logger.log("queue","create "+key);
		MessageQueue messageQueue;
		if (path_ == null) {
			messageQueue = new MessageQueue(null,pubSubService_);
		} else { 
			File path = new File(path_, key);
			// Constructing on an existing subdirectory reloads that queue's stored messages and
			// history, which is how load restores queues.
			messageQueue = new MessageQueue(path,pubSubService_);
			// Record pattern in filesystem
			try {
				// The pattern is written after the queue constructor has created the subdirectory;
				// a failure here is only printed, so the queue still runs but will be skipped by
				// the next load.
				descriptorBufferizer_.toFile(pattern, new File(path, "pattern"));
			} catch (Exception e) {
				System.out.println("QueueService.addQueue(): failed to record pattern in filesystem");
			}
		}
		
		// With the queue as receiver, the pub/sub service hands matching descriptors to
		// MessageQueue.process, which calls put.
		pubSubService_.addSubscription(key, pattern, messageQueue); // Connect to the PubSub Server
		map_.put(key, messageQueue); // Stores the new message queue in the internal map_ (key is the map_ key)
		return messageQueue; // To send back to calling object
	}
	
	/**
	 * Depth-first delete: children go first because File.delete does not remove a non-empty
	 * directory.
	 */
	private void rmdirs(File file) {
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children) {
				rmdirs(child);
			}
		}
		file.delete();
	}
	
	public void removeQueue(String key) {
		if (verbosity.isEnabled()) 
			System.out.println("QueueService.removeQueue(" + key + ")");
		if (!map_.containsKey(key)) {
			System.out.println("QueueService.removeQueue(" + key + ") failed: this queue does not exist");
			return;
		}
		
		pubSubService_.removeSubscription(key); // Disconnect from the PubSub Server
		if (path_ != null) {
			// Deletes the queue's stored messages, history and pattern, so the queue does not come
			// back on the next load.
			rmdirs(new File(path_,key));
		}
		map_.remove(key);
		Logger.log("queue","remove "+key);
	}

	public Console console() { 
		if (console_ == null) 
			console_ = new QueueServiceConsole(this); 
		return console_; 
	}
	
	/**
	 * Get the queue keys
	 * 
	 * @return Queue keys
	 */
	public Set<String> getKeys() {
		// Returns the HashMap's live key view, so later adds and removes show through it.
		return map_.keySet();
	}
	
	public MessageQueue getQueue(String key) {
		return map_.get(key);
	}
	
	public Collection<MessageQueue> getQueues() {
		return map_.values();
	}

	public Descriptor getPattern(String key) {
		// The pattern is read from the pub/sub receiver registered under the key, not from the
		// pattern file.
		MessageReceiver messageReceiver = pubSubService_.getReceiver(key);
		if (messageReceiver != null) {
			return messageReceiver.getPattern();
		} else {
			return null;
		}
	}


	public void load(File path) throws Exception {
		if (verbosity.isEnabled()) 
			System.out.println("QueueService.load(" + path.getAbsoluteFile() + ")");
		File[] children = path.listFiles();
		for (File child : children) {
			if (!child.isDirectory()) {
				System.out.println("QueueService.load() error: " + child.getAbsoluteFile() + " is not a directory");
				continue;
			}
			String key = child.getName();//Key is the messageQueue folder name
			File pattern = new File(child,"pattern");//Descriptor of current messageQueue
			if (!pattern.exists()) {
				System.out.println("QueueService.load() error: " + pattern.getAbsoluteFile() + " is not available");
				continue;				
			} 
			// A pattern file that decodes to null is skipped without a message.
			Descriptor descriptor = descriptorBufferizer_.fromFile(pattern);
			if (descriptor == null) {
				continue;
			}
			
			// Now, I can create a new message queue for this descriptor..., 
			// because this message queue already exists in the filesystem :-)
			addQueue(key, descriptor);

		}
	}
	
	public void resume() {
		if (verbosity.isEnabled()) System.out.println("QueueService.resume()");
		// Passed to the base service only while it is enabled; otherwise only a verbose message is
		// printed.
		if (isEnabled()) {
			super.resume();
		} else {if (verbosity.isEnabled())
			System.out.println("  Failure: this service is disabled");
		}
	}
	
	public void setVerbosity(int level) {
		switch (level) {
		// Level 0 turns verbose output off; any other value, negative ones included, turns it on.
		case 0 : verbosity.disable(); break;
		default : verbosity.enable(); break;
		}; 
		System.out.println("QueueService.setVerbosity(" + level + ")");
	}
    
	public void suspend() {
		if (verbosity.isEnabled()) System.out.println("QueueService.suspend()");
		if (isEnabled()) {
			super.suspend();
		} else {if (verbosity.isEnabled())
			System.out.println("  Failure: this service is disabled");
		}
	}
	
	public String toString() {
		return "QueueService\n nbQueues:" + map_.size() + "\n isEnabled:" + isEnabled() + "\n isSuspended:" + isSuspended();
	}
}
