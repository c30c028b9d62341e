/*
 * Exchanges log files between hosts over the publish-subscribe service. The constructor subscribes
 * to 'logging/' descriptors addressed to this host, and sendRequest publishes a request that
 * carries a file-name regular expression. process routes each incoming descriptor to
 * processRequest or to processReply. A request from a peer makes this host publish, as replies,
 * the files in its log directory whose names match. A reply makes this host fetch the document
 * into its own log directory.
 */
package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.run.Dodwan;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class LogManagement
  implements Processor<Descriptor> {
  private File path_;
  private Dodwan dodwan_;

  /**
   * Longest time in ms that a request's pattern may take to match the file names.
   */
  private static final long MATCHING_TIME = 1000;

  /**
   * A file name whose reading stops a match that runs past the given time.
   */
  private static class TimedName implements CharSequence {
    private String name_;
    private long end_;

    public TimedName(String name, long end) {
      name_ = name;
      end_ = end;
    }

    public char charAt(int index) {
      // The regex engine reads the name through this method, so a pattern whose matching runs past
      // end_ stops with an exception instead of running on.
      if (System.currentTimeMillis() > end_) {
        throw new IllegalStateException("LogManagement: pattern takes too long to match");
      }
      return name_.charAt(index);
    }

    public int length() {
      return name_.length();
    }

    public CharSequence subSequence(int start, int end) {
      return new TimedName(name_.substring(start, end), end_);
    }

    public String toString() {
      return name_;
    }
  }

  public LogManagement(Dodwan dodwan, File path) {
    dodwan_ = dodwan;
    path_ = path;

    if (!path_.exists()) {
      path_.mkdirs();
    }
    
    Descriptor desc = new Descriptor();
    desc.setAttribute("_stype", "logging/.*");
    desc.setDestination(SystemEnvironment.host + "|ANY");
    // The type pattern 'logging/.*' admits both requests and replies; process then tells them
    // apart.
    dodwan_.pubSubService.addSubscription("log_mgt", desc, this);
  }

  public void sendRequest(String   dst,
                          String   pat,
                          long     lifetime) {
    Descriptor desc = new Descriptor();
    desc.setSource(SystemEnvironment.host);
    desc.setDestination(dst);
    desc.setAttribute("_stype", "logging/request");
    desc.setAttribute("_fpattern", pat);
    desc.setLifetime(lifetime);
    try {
      dodwan_.pubSubService.publish(desc, new byte[1]);
    } catch (Exception e) {
      System.out.println(e);
    }
    Logger.log("log_mgt", "> dst=" + dst + ",pattern=" + pat);
  }

  public void process(Descriptor desc) {
    if (desc == null) {
      return;
    }

    String stype = desc.getAttribute("_stype");
    // Descriptors with no type, or with a type outside 'logging/', are ignored, and so are other
    // 'logging/' subtypes.
    if ((stype == null) || !stype.startsWith("logging/")) {
      return;
    } else if (stype.equals("logging/reply")) {
      processReply(desc);
    } else if (stype.equals("logging/request")) {
      processRequest(desc);
    }
  }

  public void processReply(Descriptor desc) {
    String docId = desc.getDocumentId();
    String fname = desc.getAttribute("_fname");
    String src   = desc.getSource();
    File file = new File(path_, fname);

    // The file name comes from the remote host, so it is rejected if its canonical path leaves the
    // log directory; for example, '../x' under '/logs' resolves to '/x'.
    if (!isInside(path_, file)) {
      System.out.println("LogManagement.processReply(): ignoring file name " + fname);
      return;
    }

    try {
      dodwan_.pubSubService.getAsFile(docId, file);
    } catch (Exception e) {
      System.out.println(e);
    }
    Logger.log("log_mgt", "< src=" + src + ",file=" + fname);
  }

  private static boolean isInside(File dir, File file) {
    try {
      String base = dir.getCanonicalPath();
      String target = file.getCanonicalPath();
      // The trailing separator stops '/logs2/a' from passing for base '/logs', and it also
      // excludes the directory itself.
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  public void processRequest(Descriptor desc) {
    String src = desc.getSource();

    if (src == null) {
      return;
    } else if (src.equals(SystemEnvironment.host)) {
      return;
    }

    String pat = desc.getAttribute("_fpattern");
    Date   dl  = desc.getDeadline();
    Logger.log("log_mgt", "< src=" + src + ",pattern=" + pat);
    // A single deadline covers the whole scan, so all the file names together get at most
    // MATCHING_TIME ms of matching.
    long end = System.currentTimeMillis() + MATCHING_TIME;

    for (File file: path_.listFiles()) {
      String fname = file.getName();

      // If the deadline passes, charAt throws IllegalStateException outside the try, which ends
      // the scan and leaves processRequest.
      if (java.util.regex.Pattern.matches(pat, new TimedName(fname, end))) {
        try {
          Logger.log("log_mgt", "> dst=" + src + ",file=" + fname);
          Descriptor reply = new Descriptor();
          reply.setSource(SystemEnvironment.host);
          reply.setDestination(src);
          reply.setAttribute("_stype", "logging/reply");
          reply.setAttribute("_fname", fname);
          reply.setDeadline(dl);

          dodwan_.pubSubService.publish(reply, file);
        } catch (Exception e) {
          System.out.println(e);
        }
      }
    }
  }
}
