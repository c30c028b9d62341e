/*
 * Keeps a first-in, first-out queue of messages, each stored as a descriptor and a payload in two
 * repositories keyed by document id, held either in memory or in files under a directory. put
 * stores both parts, appends the id to the waiting list and wakes one blocked reader. get(long)
 * takes the oldest id, removes both parts and rebuilds a Message, waiting on the shared lock when
 * the list is empty. For a file-backed queue, each put also appends the id to a history file, and
 * the constructor rebuilds the waiting list from that file.
 */
package casa.dodwan.queue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.Logger;
import casa.dodwan.util.MemoryBasedRepository;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Repository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements a message queue.
 */
public class MessageQueue implements Processor<Descriptor> {
	/**
	 * Allows consumers to be notified once new messages are available
	 */
	private Object lock_ = new Object();
	/**
	 * Null means memory-only; otherwise the directory holding the descriptors and payloads
	 * subdirectories and the history file.
	 */
	private File path_;
	private Repository<String,Descriptor> descriptors_;
	private Repository<String,Payload> payloads_;
	/**
	 * Waiting document ids, oldest first. put and get change it only while holding lock_.
	 */
	private List<String> keys_ = new LinkedList<String>();
	/**
	 * Appending, autoflushing writer on the history file; stays null for memory-based queues or
	 * when opening failed, which put checks before writing.
	 */
	private PrintStream fout_ = null;

	private PubSubService pubSubService_; // required to get payloads

	/**
	 * Creates a message queue.
	 * Without a path there is no persistent storage.
	 */
	public MessageQueue(File path, PubSubService pubSubService) {
		path_ = path;
		pubSubService_ = pubSubService;
		if (path_ == null) {
			descriptors_ = new MemoryBasedRepository<String,Descriptor>();
			payloads_ = new MemoryBasedRepository<String,Payload>();
		} else {
			try {
				if (!path_.exists()) {
					path_.mkdirs();
				} 
				descriptors_ = new FileBasedRepository<Descriptor>(new File(path_,"descriptors"),new DescriptorZipBufferizer());
				payloads_ = new FileBasedRepository<Payload>(new File(path_,"payloads"),new PayloadBufferizer());
				// Initialize keys_
				File history = new File(path_,"history");
				File historyBak = new File(history.getAbsoluteFile()+".bak");
				// Opening the output in append mode first creates the history file when it is
				// absent, so the reader opened next does not fail on a fresh directory; autoflush
				// pushes each println to disk at once.
				fout_ = new PrintStream(new FileOutputStream(history,true),true);
				BufferedReader historyReader = new BufferedReader(new FileReader(history));
				String key;
				key = historyReader.readLine();
				// Each history line is one document id, restored in file order, oldest first.
				while (key != null) {
					keys_.add(key);
					key = historyReader.readLine();
				}
				historyReader.close();
			} catch (Exception e) {
				// Failures are printed and not rethrown, so construction still returns.
				e.printStackTrace();
			}
		}
	}

	public void put(Descriptor descriptor) {
		put(descriptor, null);
	}

	/**
	 * As put(Descriptor), with the payload given; a null payload is fetched.
	 */
	public void put(Descriptor descriptor, byte[] payload) {
		synchronized (lock_) {
			Logger.log("queue","put(): entering locked section");
			// Copy message's payload in the repositories
			String documentId = descriptor.getDocumentId();
			// The duplicate check looks only at ids still waiting, so an id already taken by get
			// can be put again.
			if (keys_.contains(documentId)) {
				System.out.println("MessageQueue.put("+documentId+") failed: this message is already in the queue");
				Logger.log("queue","put() failed: duplicate message");
				return;
			}
			// A null payload is fetched from the pub/sub service by document id; the demo main
			// passes one explicitly because it runs without a service.
			try {
				if (payload == null)
					payload = pubSubService_.getAsBytes(documentId);
				descriptors_.put(documentId,descriptor);
				payloads_.put(documentId,new Payload(payload));
				// The id joins the waiting list only after both repository writes have returned,
				// so get never pops an id before its parts are stored.
				keys_.add(documentId);
				// Memory-based queues have no history file
				if (fout_ != null) {
					fout_.println(documentId);
				}
				Logger.log("queue","put("+documentId+")");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			Logger.log("queue","put: lock.notify()");
			// Reached only when every step above succeeded; notify wakes a single waiting get, one
			// per stored message.
			lock_.notify();
		}
	}

	public void process(Descriptor descriptor) {
		put(descriptor);
	}

	public File getPath() {
		return path_;
	}
	
	public Repository<String,Descriptor> getDescriptor() {
		return descriptors_;
	}

	public Repository<String,Payload> getPayload() {
		return payloads_;
	}

	/**
	 * A timeout of 0 returns null at once on an empty queue, -1 waits without limit through
	 * wait(0), and a positive value waits once for up to that many milliseconds.
	 */
	public Message get(long timeout) {
		try {
			Logger.log("queue","get("+timeout+"): entering locked section");
			synchronized (lock_) {
				if (keys_.isEmpty()) {
					if (timeout==0) {
						Logger.log("queue","get(): returns null");
						return null;
					}
					Logger.log("queue","get: lock.wait()");
					lock_.wait((timeout==-1)?0:timeout);
					Logger.log("queue","get: notified or timeout");
				}
				// The loop re-checks emptiness because wait can return on timeout with nothing
				// added. It also skips any id whose descriptor or payload lookup yields null,
				// deleting both anyway, until it finds a complete message or the list runs out.
				do {
					if (keys_.isEmpty()) {
						Logger.log("queue","get(): returns null");
						return null;
					}
					// Removing index 0 of the LinkedList takes the oldest id.
					String key = keys_.remove(0);
					Descriptor descriptor = descriptors_.get(key);
					descriptors_.delete(key);
					Payload payload = payloads_.get(key);
					payloads_.delete(key);
					if (descriptor != null && payload != null) {
						Logger.log("queue","get(): returns "+key);
						return new Message(descriptor,payload.getBytes());
					}
				} while (true);
			}
		} catch (InterruptedException e) {
			System.out.println("Message.get() interrupted");
			Logger.log("queue","get(): interrupted. Returns null");
			return null;
		}
	}
	
	/**
	 * Unlike get(long), this never waits and leaves the stored parts in place; delete(key) removes
	 * them. The id leaves the waiting list under the lock, while the repository reads happen
	 * outside it.
	 */
	public Message get(String key) throws Exception {
		synchronized (lock_) {
			keys_.remove(key);
		}
		Descriptor descriptor = descriptors_.get(key);
		Payload payload = payloads_.get(key);
		if (descriptor != null && payload != null) {
			Logger.log("queue","get(): returns "+key);
			return new Message(descriptor,payload.getBytes());
		} else {
			throw new Exception("Message does not exist");
		}
	}
	
	/**
	 * Removes both stored parts but does not touch the waiting list.
	 */
	public void delete(String key) {
		descriptors_.delete(key);
		payloads_.delete(key);
	}

	public Message get() {
		return get(-1);
	}

	public int nbMessages() {
		synchronized (lock_) {
			// Counts stored descriptors rather than waiting ids, so a message read by get(String)
			// but not deleted is still counted.
			return descriptors_.size();
		}
	}

	public static void main(String[] args) throws Exception {
		// Demo on a file-backed queue in ./queue1 with no pub/sub service: with no arguments it
		// blocks until one message can be taken and prints its descriptor, otherwise it enqueues
		// one text message per argument.
		MessageQueue messageQueue = new MessageQueue(new File("queue1"), null);
		
		if (args.length == 0) {
			Message message = messageQueue.get();
			if (message != null) {
				System.out.println(message.getDescriptor());
			}
			System.exit(0);
		}
		
		for (String documentId : args) {
			Descriptor descriptor = new Descriptor();
			descriptor.setDocumentId(documentId);
			String text = new String("Text is " + documentId);
			Message message = new Message(descriptor,text.getBytes());
			System.out.println(message);//New message must not be already in the queue
			messageQueue.put(descriptor, message.getPayload());
		}		
	}
}
