/*
 * Publish/subscribe layer over a message cache. publish checks the size limit, turns a descriptor
 * lifetime into a deadline, stores the payload in the cache through MessageSAR and then passes the
 * descriptor to the dispatcher holding the added PubSubListeners. addSubscription advertises a
 * pattern through the gossiping service, registers a MessageReceiver under a unique key and
 * replays matching complete cached messages to it. As a cache listener, messageComplete writes
 * each completed message, filtered by the optional reception history, to the receivers'
 * dispatcher. The service starts suspended, and publish and messageComplete do nothing while it
 * is, so resume must run first.
 */
package casa.dodwan.pubsub;

import casa.dodwan.cache.CacheListener;
import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.gossip.GossipingService;
import casa.dodwan.message.MessageReceiver;
import casa.dodwan.message.MessageSAR;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Service;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PubSubService extends Service implements CacheListener {

  private Console console_ = null;    //!< The Console to configure this PubSubService
  
  private CacheService cacheService_;
  private GossipingService gossipingService_;

  /**
   * Holds the same MessageReceiver objects as the values of map_; addSubscription and
   * removeSubscription must update both together.
   */
  private Dispatcher<Descriptor> receivers_ = new Dispatcher<Descriptor>();
  /**
   * Maps each subscription key to its receiver; keys are unique.
   */
  private Map<String, MessageReceiver> map_ = new HashMap<String, MessageReceiver>();

  private PubSubEventDispatcher eventDispatcher_ = new PubSubEventDispatcher();

  /**
   * Stays null without a persist directory, and then no message is filtered out as already
   * received.
   */
  private ReceptionHistory history_ = null;


  //! Default constructor.
  /*! Create a new PubSubService and associate it to the specified CacheService.
    The parameter persistDirectory is an optional directory to persist the set of previously received messages.
  */
  public PubSubService(CacheService cacheService, GossipingService gossipingService, File persistDirectory) throws Exception {
    // Calls Service's suspend directly, skipping this class's override and its isEnabled check, so
    // every new service starts suspended.
    super.suspend();
    gossipingService_ = gossipingService;
    cacheService_ = cacheService;
    cacheService_.cache.addListener(this); // Listen to the received messages
    if (persistDirectory != null) {
      if (!persistDirectory.exists()) persistDirectory.mkdirs();
      history_ = new ReceptionHistory(new File(persistDirectory, "history"));
    }
  }

  public void addListener(PubSubListener listener) {
    eventDispatcher_.addListener(listener);
  }
  public void removeListener(PubSubListener listener) {
    eventDispatcher_.removeListener(listener);
  }


  /*! Try to enlist a new local subscription for the given descriptor pattern. The given processor is used to process all descriptors matching the subscription pattern, both received and future messages.
    The specified key is associated to the new subscription. The key needs to be unique, otherwise the request is not taken into consideration.
  */
  public void addSubscription(String key, Descriptor pattern, Processor<Descriptor> processor) {
    // A duplicate key is reported and ignored; the existing subscription keeps its pattern and
    // processor.
    if (map_.containsKey(key)) {
      System.out.println("The key " + key + ", is already registered.");
      return;
    }
    if (verbosity.isEnabled()) 
      System.out.println("PubSubService.addSubscription(" + key + ", " + pattern 
			 + ", " + processor + ")");
    // If advertising throws, nothing is registered and the exception is only printed by the catch
    // below.
    try {
      
      // Advertise the pattern
      gossipingService_.addToLocalProfile(pattern);

      MessageReceiver receiver = new MessageReceiver(pattern, processor);
      map_.put(key, receiver);

      receivers_.addSink(receiver);

      // Parse the cache for messages matching this new subscription
      for(final String msgId : cacheService_.cache.getKeys(pattern)) {
	Descriptor desc = cacheService_.cache.getDescriptor(msgId);
	// The replay delivers only messages whose descriptor is known, that are complete and that are
	// not in the history; unlike messageComplete, it does not add them to the history.
	if ((desc != null) && (history_ == null || !history_.contains(msgId)) && cacheService_.cache.isComplete(msgId)) {
          receiver.write(desc);
        }
      }
    } catch (Exception e) {      
      System.out.println(e);
    }
  }

  public void clear() {
    // Iterates over a copy because removeSubscription removes entries from map_, which would break
    // iteration over its live key set.
    Set<String> keysCopy = new HashSet<String>();
    keysCopy.addAll(map_.keySet());
    for (String key : keysCopy) {
      removeSubscription(key);
    }
  }

  public void removeSubscription(String key) {
    // key is the subscription id
    // pattern is the pattern to be removed from the profile

    if (verbosity.isEnabled()) 
      System.out.println("PubSubService.removeSubscription(" + key + ")");

    MessageReceiver receiver = map_.get(key);
    // Unknown keys are ignored.
    if (receiver == null) return;
    Descriptor pattern = receiver.getPattern();

    // Remove advertisement
    gossipingService_.removeFromLocalProfile(pattern);

    // Clean miscellaneous data structures
    receivers_.removeSink(receiver);
    map_.remove(key);
  }

  
  public void publish(Descriptor descriptor, byte[] payload) throws Exception {
    if (verbosity.isEnabled()) System.out.println("PubSubService.publish()");
    if (isSuspended()) {
      if (verbosity.isEnabled()) 
        System.out.println("  This service is suspended. Aborting...");
      return;
    }
    // Do nothing if the payload is too large
    if (payload == null) payload = new byte[0];
    int max = DodwanEnvironment.getInstance().max_payload_size;
    // A max of zero or less means no limit. Example: with max=1000, a 1500-byte payload is dropped
    // and publish returns normally.
    if (max > 0 && payload.length > max) {
      System.out.println("PubSubService.publish(msg): "
        + "discarding message because its payload is too long (" + payload.length + " > max=" + max + ")");
      return;
    }

    long lifetime = descriptor.getLifetime();
    // A lifetime of -1 means none. Otherwise an unset deadline becomes now plus the lifetime in
    // milliseconds, so 60000 gives one minute from now, and the _ltime attribute is dropped either
    // way.
    if (lifetime != -1) {
      if (descriptor.getDeadline() == null) {
	long now = System.currentTimeMillis();
        descriptor.setDeadline(new Date(now + lifetime));
      }
      descriptor.removeAttribute("_ltime");
    }

    String mid = descriptor.getDocumentId();

    Logger.log("pubsub", "> publish(id=" + mid + ")");

    try {
      // Listeners hear of the publication only after the cache has accepted it; on failure the
      // stack trace is printed and the exception rethrown.
      MessageSAR.publish(descriptor, payload, DodwanEnvironment.getInstance().fragmentation_threshold, cacheService_.cache);
      eventDispatcher_.publish(descriptor);

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Same steps as the byte array variant, except that the file goes to MessageSAR and the size
   * check uses the file length.
   */
  public void publish(Descriptor descriptor, File file) throws Exception {
    if (verbosity.isEnabled()) System.out.println("PubSubService.publish()");
    if (isSuspended()) {
      if (verbosity.isEnabled()) 
        System.out.println("  This service is suspended. Aborting...");
      return;
    }
    // Do nothing if it does not exist
    if (!file.exists()) {
      System.out.println("PubSubService.publish(desc, file): file does not exist");
      return;
    }
    // Do nothing if the payload is too large
    int length = (int)file.length();
    int max = DodwanEnvironment.getInstance().max_payload_size;
    if (max > 0 && length > max) {
      System.out.println("PubSubService.publish(msg): "
        + "discarding message because its payload is too long (" + length + " > max=" + max + ")");
      return;
    }

    long lifetime = descriptor.getLifetime();
    if (lifetime != -1) {
      if (descriptor.getDeadline() == null) {
	long now = System.currentTimeMillis();
        descriptor.setDeadline(new Date(now + lifetime));
      }
      descriptor.removeAttribute("_ltime");
    }


    String mid = descriptor.getDocumentId();

    Logger.log("pubsub", "> publish(id=" + mid + ")");

    try {
      MessageSAR.publish(descriptor, file, DodwanEnvironment.getInstance().fragmentation_threshold, cacheService_.cache);
      eventDispatcher_.publish(descriptor);

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  //! Return the Console for this Service.
  public Console console() {
    // Created on first call and reused afterwards.
    if (console_ == null) console_ = new PubSubServiceConsole(this);
    return console_;
  }

  public Set<String> getKeys() {
    // Returns HashMap's key set view, which reflects later subscription changes.
    return map_.keySet();
  }

  public Set<String> getKeys(Descriptor descriptor) {
    Set<String> keys = new HashSet<String>();
    // Linear scan that collects every key whose pattern matches the descriptor.
    for (String key : map_.keySet()) {
      MessageReceiver receiver = getReceiver(key);
      Descriptor pattern = receiver.getPattern();
      if (pattern.matches(descriptor)) {
        keys.add(key);
      }
    }
    return keys;
  }

  public MessageReceiver getReceiver(String key) {
    return map_.get(key);
  }
  
  public Collection<MessageReceiver> getReceivers() {
    return map_.values();
  }
  public Collection<MessageReceiver> getReceivers(Descriptor descriptor) {
    Set<MessageReceiver> receivers = new HashSet<MessageReceiver>();
    // Same scan as getKeys(Descriptor), returning receivers instead of keys.
    for (MessageReceiver receiver : map_.values()) {
      Descriptor pattern = receiver.getPattern();
      if (pattern.matches(descriptor)) {
        receivers.add(receiver);
      }
    }
    return receivers;
  }

  /*! Check if the payload is actually available in the cache.
  */
  private void checkPayloadAvailability(String mid) {
    // Only logs warnings; the payload fetch that follows runs regardless.
    Descriptor d = cacheService_.cache.getDescriptor(mid);
    if (d == null) {
      Logger.log("pubsub", "warning: unknown mid=" + mid);
      return;
    }
    if (d.getNbFragments() <= 0) {
      Logger.log("pubsub", "warning: fragments unavailable for mid=" + mid);
    }
  }

  /*! Return the payload of the given message as a byte array.
    \return Return a byte array of the entire payload of the given Message.
  */
  public byte[] getAsBytes(String mid) throws Exception {
    checkPayloadAvailability(mid);
    return MessageSAR.getAsBytes(mid, cacheService_.cache);
  }

  /*! Write the payload of the given message to the given file.
  */
  public void getAsFile(String mid, File dest) throws Exception {
    checkPayloadAvailability(mid);
    MessageSAR.getAsFile(mid, dest, cacheService_.cache);
  }

  public void cancelMessage(String mid) {
    Logger.log("pubsub", "cancel(id=" + mid + ")");
    // A failed cancel is logged, not thrown.
    try {
      cacheService_.cache.cancel(mid);
    } catch (Exception e) {
      Logger.log("pubsub", "cancel(" + mid + ") failed");
    }
  }

  /**
   * Of the cache callbacks, only messageComplete acts; descriptor, fragment, update, removal and
   * cancel events are ignored.
   */
  public void addDescriptor(Descriptor descriptor) {
  }
  public void addPayload(String mid, int fragmentIndex) {
  }
  public void update(Descriptor descriptor) {}
  public void remove(String mid) {}
  public void cancel(String mid) {}

  public void messageComplete(Descriptor descriptor) {
    String mid = descriptor.getDocumentId();

    if (verbosity.isEnabled()) System.out.println("PubSubService.messageComplete('" + mid + "')");
    if (isSuspended()) {
      if (verbosity.isEnabled()) 
        System.out.println("  This service is suspended. Aborting...");
      return;
    }
    // Messages already recorded in the history are skipped without reaching any receiver.
    if (history_ != null && history_.contains(mid)) {
      if (verbosity.isEnabled()) 
        System.out.println("PubSubService.messageComplete(): ignoring document " 
          + mid + " that has already been received in the past");
      return;
    }
    Logger.log("pubsub", "< message(id=" + mid + ")");
    // The message is recorded before the receivers get it.
    if (history_ != null) history_.newMessageReceived(descriptor);

    receivers_.write(descriptor);
  }

  public void resume() {
    if (verbosity.isEnabled()) System.out.println("PubSubService.resume()");
    // Resuming a disabled service only logs a failure when verbose, and the service stays
    // suspended.
    if (isEnabled()) {
      super.resume();
    } else {
      if (verbosity.isEnabled()) 
        System.out.println("  Failure: this service is disabled");
    }
  }

  public void setVerbosity(int v) {

    // Zero disables verbose output; any other value, negative included, enables it.
    switch (v) {
      case 0 : 
        verbosity.disable();
	break;
      default:
        verbosity.enable();
	break;
    }
    System.out.println("PubSubService.setVerbosity(" + v + ")");
  }

  public void suspend() {
    if (verbosity.isEnabled()) System.out.println("PubSubService.suspend()");
    // As with resume, a disabled service is left unchanged.
    if (isEnabled()) {
      super.suspend();
    } else {
      if (verbosity.isEnabled()) 
        System.out.println("  Failure: this service is disabled");
    }
  }

  /**
   * nbProcessors counts the subscriptions in map_.
   */
  public String toString() {
    return 
      "PubSubService\n" +
      " nbProcessors: " + map_.size() + "\n" +
      " isEnabled;" + isEnabled() + "\n" +
      " isSuspended: " + isSuspended();
  }
}
