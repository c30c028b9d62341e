package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.MessageReceiver;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Processor;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Iterator;

/**
 * Interactive console for controlling a Publish/Subscribe service provider
 *
 */
public class PubSubServiceConsole extends Console {
  /**
   * the underlying subscription service
   */
  public PubSubService pubSubService_;

  /**
   * Creates a new console
   *
   * @param pubSubService the target subscription service
   */
  public PubSubServiceConsole(PubSubService pubSubService) {
    pubSubService_ = pubSubService;
    prompt_ = "pubsub% ";
  }

  /**
   * Creates a new console
   *
   * @param prompt        the interactive prompt text
   * @param pubSubService the target subscription service
   */
  public PubSubServiceConsole(String prompt, PubSubService pubSubService) {
    pubSubService_ = pubSubService;
    prompt_ = prompt;
  }

  /**
   * Publishes a message
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void publish(String[] arg, PrintStream out) {
    // length stays -1 as the marker for "no -s given", so -s 0 still counts as a size and
    // publishes an empty body.
    String desc = null;
    String msg = null;
    int length = -1;
    String fileName = null;
    try {
      // -desc is the only mandatory option here; if it is absent, the method reports it through
      // Command.missingArgument and returns before any publish.
      desc = ArgumentParsing.searchString("-desc", arg);

      // Each payload option is optional on its own, so its not-found exception is swallowed and
      // the field keeps its null or -1 default.
      try {
        msg = ArgumentParsing.searchString("-msg", arg);
      } catch (ArgumentNotFoundException e) {
      }
      try {
        fileName = ArgumentParsing.searchString("-f", arg);
      } catch (ArgumentNotFoundException e) {
      }

      try {
        length = ArgumentParsing.searchInt("-s", arg);
      } catch (ArgumentNotFoundException e) {
      }

    } catch (ArgumentNotFoundException e) {
      Command.missingArgument(e);
      return;
    } catch (ArgumentParsingException e) {
      Command.parsingException(e);
      return;
    } catch (Exception e) {
      out.println(e);
      out.println("Error: syntax error");
    }

    // At least one payload source must be given; the descriptor is not built otherwise.
    if (msg == null && fileName == null && length == -1) {
      out.println("Missing argument -msg or -file or -size");
      return;
    }

    Descriptor descriptor = Descriptor.fromAttributes(desc);

    // A descriptor parsed without a document id gets a generated one, so every published message
    // carries an id.
    if (descriptor.getDocumentId() == null) {
      descriptor.setUniqueDocumentId();
    }

    // When several payload options are given, -msg wins over -s, and -s wins over -f; the others
    // are ignored.
    if (msg != null) {
      try {
        // A newline is appended, so "-msg hi" publishes three bytes, encoded with the platform
        // default charset.
        String body = msg + "\n";
        pubSubService_.publish(descriptor, body.getBytes());
        out.println("Done");
      } catch (Exception e) {
        out.println(e);
        out.println("Error: failed to publich message");
      }
    } else if (length != -1) {
      try {
        // The body is length zero bytes; e.g. -s 5 publishes five 0x00 bytes. A negative size
        // throws NegativeArraySizeException, which the catch below reports.
        byte[] body = new byte[length];
        pubSubService_.publish(descriptor, body);
        out.println("Done");
      } catch (Exception e) {
        out.println(e);
        out.println("Error: failed to publich message");
      }
    } else if (fileName != null) {
      try {
        File file = new File(fileName);
        if (!file.exists()) {
          out.println("File does not exist");
          return;
        }
        // Only the last path element is recorded, so "-f /tmp/a.txt" sets file=a.txt on the
        // descriptor.
        descriptor.setAttribute("file", file.getName());
        pubSubService_.publish(descriptor, file);
        out.println("Done");
      } catch (Exception e) {
        out.println(e);
        out.println("Error: failed to publich message");
      }
    }
  }

  /**
   * Adds a new subscription receiver
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void add(String[] arg, PrintStream out) {
    String key = null;
    InetSocketAddress addr = null;
    String directory = null;
    String command = null;

    String desc = null;

    try {
      // Both -k and -desc are mandatory; -a, -d and -e are each optional.
      key = ArgumentParsing.searchString("-k", arg);
      desc = ArgumentParsing.searchString("-desc", arg);

      try {
        addr = DataFormatting.toInetSocketAddress(
            ArgumentParsing.searchString("-a", arg));
      } catch (ArgumentNotFoundException e) {
      }
      try {
        directory = ArgumentParsing.searchString("-d", arg);
      } catch (ArgumentNotFoundException e) {
      }
      try {
        command = ArgumentParsing.searchString("-e", arg);
      } catch (ArgumentNotFoundException e) {
      }
    } catch (ArgumentNotFoundException e) {
      Command.missingArgument(e);
      return;
    } catch (ArgumentParsingException e) {
      Command.parsingException(e);
      return;
    } catch (Exception e) {
      out.println(e);
      out.println("Error: syntax error");
      return;
    }

    // Keys are unique: an existing subscription under the same key is left untouched and nothing
    // is added.
    MessageReceiver receiver = pubSubService_.getReceiver(key);
    if (receiver != null) {
      out.println("Error: a subscription with key " + key + " already exists");
      return;
    }

    Descriptor descriptor = null;
    // The literal ANY yields an empty Descriptor instead of a parsed one.
    if (desc.equals("ANY")) {
      descriptor = new Descriptor();
    } else {
      descriptor = Descriptor.fromAttributes(desc);
    }
    Processor processor = null;
    // The processor is chosen by precedence -d, then -e, then -a; with none of them, the
    // subscription is added with a null processor.
    if (directory != null) {
      File directoryObject = new File(directory);
      if (!directoryObject.isDirectory()) {
        out.println("Error: invalid directory " + directory);
        return;
      }
      processor = new MessageSaver(directoryObject, pubSubService_);
    } else if (command != null) {
      File file = new File(command);
      // The -e value must name an executable file, checked before any subscription is created.
      if (!file.canExecute()) {
        out.println("Error: invalid command " + command);
        return;
      }
      processor = new MessagePiper(command, pubSubService_);
    } else if (addr != null) {
      processor = new MessageForwarder(addr, pubSubService_);
    }
    pubSubService_.addSubscription(key, descriptor, processor);
    out.println("Done");
  }

  /**
   * Retrieves a published message as a file
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void save(String[] arg, PrintStream out) {
    String key = null;
    String filename = null;
    try {
      key = ArgumentParsing.searchString("-k", arg);

      filename = ArgumentParsing.searchString("-f", arg);
    } catch (ArgumentNotFoundException e) {
      Command.missingArgument(e);
      return;
    } catch (Exception e) {
      out.println(e);
    }
    try {
      pubSubService_.getAsFile(key, new File(filename));
    } catch (Exception e) {
      out.println(e);
    }
  }

  /**
   * Disables a subscription service
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void disable(String[] arg, PrintStream out) {
    // disable, like enable, suspend, resume, status, keys and clear, accepts no tokens beyond the
    // command word.
    if (arg.length != 1) {
      help("  ", out);
      return;
    }
    pubSubService_.disable();
  }

  /**
   * Enables a subscription service
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void enable(String[] arg, PrintStream out) {
    if (arg.length != 1) {
      help("  ", out);
      return;
    }
    pubSubService_.enable();
  }

  /**
   * Prints a summary of accepted commands
   *
   * @param linePrefix text to prepend to each line
   * @param out        an output stream
   */
  @Override
  public void help(String linePrefix, PrintStream out) {
    out.println(linePrefix + "[e]nable / [d]isable\n" + linePrefix +
        "[su]spend / [res]ume\n" + linePrefix + "[st]atus\n" + linePrefix +
        "[v]erbosity <level>\n" + linePrefix +
        "[a]dd [-k key]  [-desc desc_string] <-d path|-e cmd|-a addr:port>\n" +
        linePrefix + "[p]ublish  <-desc desc_string> " +
        "<-f file|-msg string|-s size>\n" + linePrefix +
        "[rem]ove [keys...]>\n" + linePrefix + "[sa]ve [-k key] [-f file]>\n" +
        linePrefix + "[l]ist\n" + linePrefix + "[k]eys\n" + linePrefix +
        "[c]lear\n" + linePrefix + "[sh]ow <key>+");
  }

  /**
   * Processes an interactive command
   *
   * @param arg the sequence of command line tokens
   * @param in  a buffered reader for interactive or file input
   * @param out an output stream
   */
  @Override
  public void processCommand(String[] arg, BufferedReader in, PrintStream out) {
    if (arg.length < 1) {
      help("  ", out);
      return;
    }

    // Dispatch is by prefix, so any word starting with "a" runs add. The multi-letter prefixes
    // ("rem", "res", "sa", "sh", "st", "su") keep commands that share a first letter apart; a bare
    // "s" or "r" is unknown.
    if (arg[0].startsWith("a")) {
      add(arg, out);
    } else if (arg[0].startsWith("c")) {
      clear(arg, out);
    } else if (arg[0].startsWith("p")) {
      publish(arg, out);
    } else if (arg[0].startsWith("rem")) {
      remove(arg, out);
    } else if (arg[0].startsWith("d")) {
      disable(arg, out);
    } else if (arg[0].startsWith("e")) {
      enable(arg, out);
    } else if (arg[0].startsWith("h")) {
      out.println("Pub/Sub Service: Command Set\n");
      help("  ", out);
    } else if (arg[0].startsWith("k")) {
      keys(arg, out);
    } else if (arg[0].startsWith("v")) {
      verbosity(arg, out);
    } else if (arg[0].startsWith("res")) {
      resume(arg, out);
    } else if (arg[0].startsWith("sa")) {
      save(arg, out);
    } else if (arg[0].startsWith("sh")) {
      show(arg, out);
    } else if (arg[0].startsWith("st")) {
      status(arg, out);
    } else if (arg[0].startsWith("su")) {
      suspend(arg, out);
    } else {
      out.println("Unknown command");
      help("  ", out);
    }

  }

  /**
   * Removes a subscription by name
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void remove(String[] arg, PrintStream out) {
    // At least one key is required; every listed key is passed to removeSubscription, whether or
    // not it exists.
    if (arg.length == 1) {
      help("  ", out);
      return;
    }

    for (int i=1; i<arg.length; i++) {
      pubSubService_.removeSubscription(arg[i]);
    }

    out.println("Done");
  }

  /**
   * Resumes a subscription service
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void resume(String[] arg, PrintStream out) {
    if (arg.length != 1) {
      help("  ", out);
      return;
    }

    pubSubService_.resume();
  }

  /**
   * Prints a list of current subscription keys
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void keys(String[] arg, PrintStream out) {
    if (arg.length != 1) {
      help("  ", out);
      return;
    }

    out.println("\nSubscription keys:\n");
    out.println(DataFormatting.toString(pubSubService_.getKeys(), "\n"));
  }

  /**
   * Removes all subscriptions
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void clear(String[] arg, PrintStream out) {
    if (arg.length != 1) {
      help("  ", out);
      return;
    }

    out.println("\nClearing subscriptions\n");
    pubSubService_.clear();
  }

  private void showReceiver(MessageReceiver receiver, PrintStream out) {
    out.println("  Pattern:   " + receiver.getPattern());
    out.println("  Processor: " + receiver.getProcessor());
  }

  /**
   * Prints details about one or more subscriptions
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void show(String[] arg, PrintStream out) {
    if (arg.length < 1) {
      help("  ", out);
      return;
    }

    out.println("show subscription(s)");

    MessageReceiver receiver;

    // With only the command word, every known subscription is shown; otherwise only the listed
    // keys, silently skipping unknown ones.
    if (arg.length == 1) {
      Iterator<String> keys = pubSubService_.getKeys().iterator();
      while (keys.hasNext()) {
        String key = keys.next();
        receiver = pubSubService_.getReceiver(key);
        if (receiver != null) {
          showReceiver(receiver, out);
        }
      }
    } else {
      for (int i=1; i<arg.length; i++) {
        receiver = pubSubService_.getReceiver(arg[i]);
        if (receiver != null) {
          showReceiver(receiver, out);
        }
      }
    }
  }

  /**
   * Parses commands from a file
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  @Override
  public void source(String[] arg, PrintStream out) {
    if (arg.length != 1) {
      help("  ", out);
      return;
    }
    // arg[0] is used as the command file name here.
    parseCommandFile(arg[0], out);
  }

  /**
   * Prints general status information
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void status(String[] arg, PrintStream out) {
    if (arg.length != 1) {
      help("  ", out);
      return;
    }
    out.println(pubSubService_);
  }

  /**
   * Suspends a subscription service
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void suspend(String[] arg, PrintStream out) {
    if (arg.length != 1) {
      help("  ", out);
      return;
    }
    pubSubService_.suspend();
  }

  /**
   * Sets the verbosity level of the subscription service
   *
   * @param arg the sequence of command line tokens
   * @param out an output stream
   */
  public void verbosity(String[] arg, PrintStream out) {
    if (arg.length != 2) {
      help("  ", out);
      return;
    }

    // -1 marks "no valid level": an unparsable or negative value leaves the service verbosity
    // unchanged.
    int level = -1;
    try {
      level = Integer.parseInt(arg[1]);
    } catch (Exception e) {
      out.println("Could not parse verbosity level");
    }

    if (level >= 0) {
      pubSubService_.setVerbosity(level);
    }
  }
}
