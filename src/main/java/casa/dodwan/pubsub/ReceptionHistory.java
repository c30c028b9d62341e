package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Data structure for keeping track of incoming messages
 */
public class ReceptionHistory {
  /**
   * Table of known message ids
   */
  private Map<String, Long> history_ = new HashMap<String, Long>();

  /**
   * Stream used to persistently store history updates
   */
  private PrintStream fout_ = null;

  /**
   * Creates a new ReceptionHistory object that is persistently backed by the
   * file specified
   *
   * @param file the backing history file
   * @throws Exception when the underlying file cannot be accessed
   */
  public ReceptionHistory(File file) throws Exception {
    // The backup sits next to the history file with ".bak" appended, e.g. history.txt becomes
    // history.txt.bak.
    File backupFile = new File(file.getAbsoluteFile() + ".bak");

    if (!file.exists()) {
      fout_ = new PrintStream(new FileOutputStream(file));
    } else {
      // An old backup is removed first so that the rename below can succeed.
      if (backupFile.exists()) {
        backupFile.delete();
      }

      // If the rename fails, the constructor returns with an empty table, and new entries are
      // appended to the history file.
      if (!file.renameTo(backupFile)) {
        System.out.println("ReceptionHistory(); failed to rename " +
                file.getAbsoluteFile() + " to " + backupFile.getAbsoluteFile());
        fout_ = new PrintStream(new FileOutputStream(file, true));
        return;
      }
      // The history file is rewritten from the backup, so only unexpired entries survive each
      // load.
      fout_ = new PrintStream(new FileOutputStream(file));
      BufferedReader br = new BufferedReader(new FileReader(backupFile));
      long now = System.currentTimeMillis();
      String line = br.readLine();
      while (line != null) {
        // Each line must be "key,deadline" with the deadline in epoch milliseconds; a line without
        // a parsable second field throws out of the constructor.
        String[] tokens = line.split(",");
        String key = tokens[0];
        long deadline = Long.parseLong(tokens[1]);
        // only entries whose deadline has not yet passed are kept
        if (deadline > now) {
          history_.put(key, new Long(deadline));
          fout_.println(line);
        }
        line = br.readLine();
      }
      br.close();
      fout_.flush();
    }
  }

  /**
   * Updates history with a newly received message
   *
   * @param descriptor the descriptor to store
   */
  public void newMessageReceived(Descriptor descriptor) {
    String messageId = descriptor.getDocumentId();
    Date deadline = descriptor.getDeadline();
    // Messages without a deadline are never recorded.
    if (deadline == null) {
      return;
    }
    save(messageId, deadline.getTime());
  }

  /**
   * Checks if the history currently stores data for a specific key
   *
   * @param key the lookup key
   * @return true if the key has been observed
   */
  public boolean contains(String key) {
    return history_.containsKey(key);
  }

  /**
   * Returns the timestamp recorded under a key
   *
   * @param key the lookup key
   * @return the timestamp
   */
  public long getDeadline(String key) {
    // The key must be present; otherwise the null lookup result throws NullPointerException on
    // unboxing.
    return history_.get(key).longValue();
  }

  /**
   * Records new data
   *
   * @param key      the lookup key
   * @param deadline the timestamp
   */
  public void save(String key, long deadline) {
    // The first recorded deadline for a key wins; later duplicates are only reported.
    if (history_.containsKey(key)) {
      System.out.println("ReceptionHistory.save(" + key + ", " + deadline +
              "): key is already in history");
      return;
    }
    history_.put(key, new Long(deadline));
    // Each new entry is appended and flushed at once, so it survives a crash.
    fout_.println(key + "," + deadline);
    fout_.flush();
  }

  /**
   * Purges all records expiring before a specific timestamp
   *
   * @param timestamp the query threshold
   */
  public void purgeBefore(long timestamp) {
    // Removal goes through the key-set iterator, which deletes the mapping without a
    // ConcurrentModificationException. Only the in-memory table changes; the file keeps these
    // entries until a later load drops expired ones.
    Set<String> keySet = history_.keySet();
    Iterator<String> keys = keySet.iterator();
    while (keys.hasNext()) {
      String key = keys.next();
      // The comparison is strict, so an entry expiring exactly at timestamp is kept.
      if (history_.get(key).longValue() < timestamp) {
        keys.remove();
      }
    }
  }

  /**
   * Purges all records expiring after a specific timestamp
   *
   * @param timestamp the query threshold
   */
  public void purgeAfter(long timestamp) {
    Set<String> keySet = history_.keySet();
    Iterator<String> keys = keySet.iterator();
    while (keys.hasNext()) {
      String key = keys.next();
      // The comparison is strict, so an entry expiring exactly at timestamp is kept.
      if (history_.get(key).longValue() > timestamp) {
        keys.remove();
      }
    }
  }
}
