/*
 * Text console for a gossiping service. processCommand picks a handler by the prefix of the first
 * word, and each handler checks the argument count, printing help on a mismatch, before calling
 * enable, disable, suspend, resume or sendTime on the service. The status handler prints one table
 * row for the local host and one for each peer, taken from the service's environment. args[0] is
 * the command word itself, so a length of 1 means no further arguments.
 */
package casa.dodwan.gossip;

import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.Collection;

public class GossipingServiceConsole extends Console {
  /**
   * Set by the constructor; every handler calls the service through it.
   */
  public GossipingService gossipingService_;

  public GossipingServiceConsole(GossipingService gossipingService) {
    super();
    gossipingService_ = gossipingService;
    prompt_ = "gossiping% ";    
  }

  public GossipingServiceConsole(String prompt, GossipingService gossipingService) {
    super();
    gossipingService_ = gossipingService;
    prompt_ = prompt;    
  }

  public void gossipingDisable(String[] args, PrintStream out) {
    if(args.length < 1) {
      help("  ", out);
    } else if(args.length == 1) {
      // Only the bare command disables; extra words leave the service unchanged.
      gossipingService_.disable();
    } else {
      for(int i=1; i<args.length; i++) {
      }
    }
  }

  public void gossipingEnable(String[] args, PrintStream out) {
    if(args.length < 1) {
      help("  ", out);
    } else if(args.length == 1) {
      gossipingService_.enable();
    } else {
      for(int i=1; i<args.length; i++) {
      }
    }
  }

  private String humanReadable(long l) {
    // Integer division truncates, so 1536 gives "1kB" and 1048576 gives "1MB".
    if(l >= 1048576L)
      return String.valueOf(l/1048576L) + "MB";
    if(l >= 1024L)
      return String.valueOf(l/1024L) + "kB";
    return String.valueOf(l) + "B";
  }

  public void gossipingStatus(String[] args, PrintStream out) {
    Environment environment = gossipingService_.environment;
    Host localHost = environment.getLocalHost();
    Collection<Host> peers = environment.getPeers();
    long currentTime = System.currentTimeMillis();
    out.println(DataFormatting.toString("Id", 10) + "\tpid\toffer\tdup\texp\tavail\telapsed\n");

    // The local host has no offer, duplicate, expected or available counts, so those columns show
    // dashes; elapsed is whole seconds since its last announce.
    out.println(DataFormatting.toString(localHost.id, 10)+
                "\t" + localHost.pid + 
                "\t--\t--\t--\t--\t" +
                (currentTime - localHost.lastAnnounce)/1000L + "\t(local host)");    
    for(Host host : peers) {
      // The expected column shows 1 when the host has an expected entry and 0 when it is null; the
      // other counts are collection sizes.
      out.println(DataFormatting.toString(host.id, 10)+
                  "\t" + host.pid + "\t" + host.couldUse.size() +
                  "\t" + host.duplicates.size() +
                  "\t" + (host.expected == null ? "0" : "1") +
                  "\t" + host.canProvide.size() +
                  "\t" + (currentTime - host.lastAnnounce)/1000L);
    }
  }

  public void gossipingResume(String[] args, PrintStream out) {
    if(args.length != 1) {
      help("  ", out);
    } else {
      gossipingService_.resume();
    }
  }

  public void gossipingSendTime(String[] args, PrintStream out) {
    if(args.length == 1) {
      // With no host named, null is passed; otherwise sendTime is called once per named host.
      gossipingService_.sendTime(null);
    } else {
      for(int i=1; i<args.length; i++)
        gossipingService_.sendTime(args[i]);
    }
  }

  public void gossipingSuspend(String[] args, PrintStream out) {
    if(args.length != 1) {
      help("  ", out);
    } else {
      gossipingService_.suspend();
    }
  }

  public void gossipingVerbosity(String[] args, PrintStream out) {
    if(args.length != 2) {
      help("  ", out);
    } else {
      // Stays -1 when parsing fails, which falls through to the disable branch.
      int verbosity = -1;
      try {
        verbosity = Integer.parseInt(args[1]);
      } catch(Exception exception) {
        out.println("Could not parse verbosity level");
      }
    

      // Verbosity is only on or off here: any level above 0 enables it, and 0 or below disables
      // it.
      if(verbosity > 0)
        gossipingService_.verbosity.enable();
      else
        gossipingService_.verbosity.disable();
    }
  }

  public void help(String tab, PrintStream out) {
    out.println(tab + "[ena]ble / [d]isable\n" +
                tab + "[su]spend / [res]ume\n" +
                tab + "[sen]dTime <host>*\n" + 
                tab + "[st]atus\n" +
                tab + "[v]erbosity <level>");
  }

  public void processCommand(String[] args, BufferedReader input, PrintStream out) {
    // Prefixes are tried in this order; "st" and "su" differ in the second letter, so status and
    // suspend do not clash.
    if(args.length < 1)
      help("  ", out);
    else if(args[0].startsWith("di"))
      gossipingDisable(args, out);
    else if(args[0].startsWith("ena"))
      gossipingEnable(args, out);
    else if(args[0].startsWith("h")) {
      out.println("Gossiping Service: Command Set\n");
      help("  ", out);
    } else if(args[0].startsWith("res"))
      gossipingResume(args, out);
    else if(args[0].startsWith("sen"))
      gossipingSendTime(args, out);
    else if(args[0].startsWith("st"))
      gossipingStatus(args, out);
    else if(args[0].startsWith("su"))
      gossipingSuspend(args, out);
    else if(args[0].startsWith("v"))
      gossipingVerbosity(args, out);
    else {
      out.println("Unknown command");
      help("  ", out);
    } 
  }


  /**
   * Unlike the gossiping handlers, these count no command word: resume and suspend need an empty
   * array, and source needs exactly the file name.
   */
  public void resume(String[] args, PrintStream out) {
    if(args.length != 0) {
      help("  ", out);
    } else {
      gossipingService_.resume();
    }
  }

  public void source(String[] args, PrintStream out) {
    if(args.length != 1) {
      help("  ", out);
    } else {
      parseCommandFile(args[0], out);
    }
  }

  public void suspend(String[] args, PrintStream out) {
    if(args.length != 0) {
      help("  ", out);
    } else {
      gossipingService_.suspend();
    }
  }
};
