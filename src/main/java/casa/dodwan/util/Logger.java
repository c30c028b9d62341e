package casa.dodwan.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Logger helps create and maintain a system log file.
 */
public class Logger {
  private static PrintStream ps_ = null;
  private static Logger logger_ = null;
  private static String name_ = null;
  private final static SimpleDateFormat dateFormat =
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);


  /**
   * Clear files in a given directory
   * 
   * @param dir
   */
  public static void clear(File dir) {
    if (   (dir != null)
        && dir.isDirectory()) {

      if (ps_ != null) {
        Logger.disable();
      }

      try {
        File[] files = dir.listFiles();
        for (File f : files) {
          f.delete();
        }
      } catch (Exception e) {
        // Do nothing
      }
    }
  }

  /**
   * Send all files in a given directory via the FileTransfer service
   * 
   * @param dir
   * @param address
   */
  public static void upload(File dir, InetSocketAddress address) {
    if (   (dir != null)
        && dir.isDirectory()) {
      try {
        File[] files = dir.listFiles();
        for (File f : files) {
          try {
            FileTransfer.sendFile(f, address);
          } catch (Exception e) {
            System.out.println("Logger.upload(): failed to send " + f + " (" + e + ")");
          }
        }
      } catch (Exception e) {
        // Do nothing.
      }
    }
  }

  /**
   * Enable logging in a given file with an optional deletion of previous file.
   * 
   * @param logFile 
   * @param append
   * @param name
   */
  public static void enable(File    logFile,
                            boolean append,
                            String  name) {
    if (ps_ != null) {
      Logger.disable();
    }

    name_ = name;
    if (logFile == null) {
      ps_ = System.out;
    } else {
      try {
        File parentFile = logFile.getParentFile();
        if (parentFile != null) {
          parentFile.mkdirs();
        }
        OutputStream os = new FileOutputStream(logFile, append);
        ps_ = new PrintStream(os);
      } catch (Exception e) {
        System.out.println("Logger(" + logFile.getAbsolutePath() + ", " + append + "): failed to open file");
        System.out.println("  Will log to stdout instead");
        ps_ = null;
      }
    }
  }

  /**
   * Disable logging.
   */
  public static void disable() {
    if (ps_ != null && ps_ != System.out) {
      try {
        ps_.close();
      } catch (Exception e) {
        // Do nothing
      }
    }
    ps_ = null;
  }

  /**
   * Query whether logging is enabled. 
   *
   * @return True if logging is enabled, false otherwise.
   */
  public static boolean isEnabled() {
    return (ps_ != null);
  }

  /**
   * Logs a message for given category. If not enabled, then the message is
   * ignored.
   * 
   * @param category 
   * @param message
   */
  public static void log(String category, String message) {
    PrintStream ps = ps_;
    if (ps == null) {
      return;
    }

    // dump the line to the log file
    synchronized(ps) {
      long now = System.currentTimeMillis();
      ps.println(dateFormat.format(now) + " " +
                  name_ + " " +
                  category + ": " +
                  message);
      ps.flush();
    }
  }
}
