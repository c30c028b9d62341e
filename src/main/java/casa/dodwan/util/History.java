package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * History implements a short term memory following the constraints of a circular
 * buffer model. It is a first in first out queue of objects with time stamps,
 * realized with a fixed size array. When an object is put in the history, it
 * replaces the oldest one in the queue if the queue is full. Moreover, the user
 * can purge the memory of the objects elaborated before or after a certain time.
 */
public class History<TYPE> {
  /** array index where the next object is stored. */
  private int head_;
  /** array index of next item to be dequeued. */
  private int tail_;
  /** objects' recording time. List of times corresponding to elements in
   * values_
   */
  private long[] recordingTimes_;
  /** max number of objects. queue's maximum size. */
  private int size_;
  /** queueued objects. */
  private TYPE[] values_;
  public Verbosity verbosity = new Verbosity();

  /**
   * Creates a new queue with a size defined by the given mandatory parameter.
   * 
   * @param size the number of objects stored in the memory queue.
   */
  public History(int size) {
    size_ = size;
    values_ = (TYPE[])new Object[size_];
    recordingTimes_ = new long[size_];
    head_ = 0;
    tail_ = 0;
  }

  public synchronized long lookupFirst(TYPE obj) {
    long recording = -1;
    int currentEntry = tail_;

    while ((currentEntry != head_) && (recording == -1)) {
      if (obj.equals(values_[currentEntry])) {
        recording = recordingTimes_[currentEntry];
      }
      currentEntry = ((currentEntry + 1) % size_);
    }

    if (verbosity.isEnabled()) {
      System.out.println("History.lookupFirst(" + "'" + obj + "'" + "): " +
          recording);
    }
    return recording;
  }

  public synchronized long lookupLast(TYPE obj) {
    if (verbosity.isEnabled()) {
      System.out.println("History.lookupLast(" + "'" + obj + "'" + ")");
    }
    long recording = -1;

    if (head_ != tail_) // The queue is not empty
    {
      int currentEntry = (head_ + size_ - 1) % size_; // start from youngest
      while ((currentEntry != ((tail_ + size_ - 1) % size_)) &&
          (recording == -1)) {
        if (obj.equals(values_[currentEntry])) {
          recording = recordingTimes_[currentEntry];
        }
        currentEntry = (currentEntry + size_ - 1) % size_;
      }
    }

    if (verbosity.isEnabled()) {
      System.out.println("History.lookupLast(" + "'" + obj + "'" + "): " +
          recording);
    }
    return recording;
  }

  public synchronized void purgeAfter(long recordingTime) {
    if (verbosity.isEnabled()) {
      System.out.println("History.purgeAfter(" + "'" + recordingTime + "'" +
          ")");
    }
    // head_ is the next free slot, so the youngest entry is just before it
    while ((tail_ != head_) && (recordingTimes_[(head_ + size_ - 1) % size_] > recordingTime)) {
      head_ = (head_ > 0 ? head_ - 1 : size_ - 1);
    }
  }

  public synchronized void purgeBefore(long recordingTime) {
    if (verbosity.isEnabled()) {
      System.out.println("History.purgeBefore(" + "'" + recordingTime + "'" +
          ")");
    }
    while ((tail_ != head_) && (recordingTimes_[tail_] < recordingTime)) {
      tail_ = ((tail_ + 1) % size_);
    }
  }

  public synchronized void put(TYPE obj) {
    if (verbosity.isEnabled()) {
      System.out.println("History.put(" + "'" + obj + "'" + ")");
    }

    // Create object with a time stamp
    long recordingTime = System.currentTimeMillis();

    // Put new object in the queue at the start line
    recordingTimes_[head_] = recordingTime;
    values_[head_] = obj;
    head_ = ((head_ + 1) % size_);

    // Check head/tail ordering
    if (head_ == tail_) {
      // the buffer is full, the last added entry overwrote a non-obsolete
      // one...
      tail_ = ((tail_ + 1) % size_);

      if (verbosity.isEnabled()) {
        System.out.println(
            "History.put(" + "'" + obj + "'" +
            "): WARNING: a non-obsolete entry has been overwritten");
      }
    }

    if (verbosity.isEnabled()) {
      System.out.println("History.put(" + "'" + obj + "'" + ") done");
      System.out.println(this);
    }
  }

  private synchronized String queueToString() {
    long now = System.currentTimeMillis();
    String outputString = "";

    int currentEntry = tail_;

    while (currentEntry != head_) {
      outputString = outputString + "['" + values_[currentEntry] + "', " +
          ((now - recordingTimes_[currentEntry]) / 1000) + "] ";
      currentEntry = ((currentEntry + 1) % size_);
    }

    return (outputString);
  }

  public String toString() {
    return ("History(size= " + size_ + ", head= " + head_ + ", tail= " + tail_ +
        ", queue= " + queueToString());
  }

  public static void main(String[] args)
    throws Exception {
    String line = "help";
    History<String> me = new History<String>(20);
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

    while (line.equals("quit") == false) {
      System.out.print("\n% ");
      line = input.readLine();
      me.put(line);
      System.out.print(me);
    }

    line = "go";
    while (line.equals("quit") == false) {
      System.out.print("\n? ");
      line = input.readLine();

      long now = System.currentTimeMillis();
      long firstseen = me.lookupFirst(line);
      long lastseen = me.lookupLast(line);

      System.out.print("String '" + line + "' ");
      if (firstseen == -1) {
        System.out.println("is not in history");
      }
      else
      if (firstseen == lastseen) {
        System.out.println("was seen once " +
            ((now - firstseen) / 1000) + " seconds ago");
      }
      else {
        System.out.println(
            "was first seen " + ((now - firstseen) / 1000) +
            " seconds ago, " + "and last seen " +
            ((now - lastseen) / 1000) + " seconds ago");
      }
    }
  }
}
