/*
 * Saves the payload of each message it processes as a file in a fixed directory, fetching it
 * through the PubSubService. The file name is the src attribute, an underscore, then the message's
 * file attribute or, when that is absent, its document id.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

import java.io.File;

public class MessageSaver implements Processor<Descriptor> {
  private File dir_;
  private PubSubService pubsub_;

  public MessageSaver(File dir, PubSubService pubsub) {
    dir_ = dir;
    pubsub_ = pubsub;
  }

  public void process(Descriptor descriptor) throws Exception {
    String mid = descriptor.getDocumentId();
    String src = descriptor.getAttribute("src");
    String file = descriptor.getAttribute("file");

    System.out.println("Saving msg "+mid+" in "+ dir_);
    String f = null;
    
    if (file == null) {
      // A missing src attribute yields the prefix "null" through string concatenation.
      f = src + "_" + mid;
      System.out.println("This message does not contain a file. Saving in " + f);
    } else {
      f = src + "_" + file;
      System.out.println("This message contains a file named "+file+", saving in " + f);
    }
    File msgFile = null;
    try {
      // Keep only the last path element so the file stays inside dir_
      msgFile = new File(dir_, new File(f).getName());
      pubsub_.getAsFile(mid, msgFile); 
    } catch (Exception e) {
      System.out.println("Failed to write " + f);
    }

      
  }

  public String toString() {
    return "MessageSaver(dir="+ dir_ + ")";
  }
}
