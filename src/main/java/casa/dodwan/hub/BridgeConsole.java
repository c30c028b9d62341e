/*
 * Top-level console for a Bridge. processCommand maps the prefix of the first word to a handler
 * that checks the argument count and calls the matching Bridge method, and any other word goes to
 * the base Console, which holds the cache sub-console and one sub-console per domain. quit
 * suspends the bridge and then wakes the thread waiting in doWait.
 */
package casa.dodwan.hub;

import casa.dodwan.util.Console;
import casa.dodwan.util.Domain;

import java.io.BufferedReader;
import java.io.PrintStream;

public class BridgeConsole extends Console {  
  public Bridge bridge_;
    
  public BridgeConsole(Bridge bridge) {
    super();
    bridge_ = bridge;
    prompt_ = "% ";
    // The cache console is attached here, while domain consoles are added by Bridge.addDomain.
    addSubConsole("ca", "[ca]che", bridge_.cacheService.console());
  }    
    
  public void help(String tab, PrintStream out) {
    out.println(tab + "[a]dd <domainId>\n" +
                tab + "[rem]ove <domainId>\n" +
                "[su]spend / [res]ume\n" +
                tab + "[on]line / [off]line\n" +
                tab + "[st]atus\n" +
                tab + "[quit]\n");
    // Followed by subHelp for the attached sub-consoles.
    subHelp(tab, out);
  }
    
  public void processCommand(String[] args, BufferedReader input, PrintStream out) {
    // "a" is checked first, so any word beginning with a adds a domain.
    if(args[0].startsWith("a")) {
      addDomain(args, out);
    } else if(args[0].startsWith("rem")) {
      removeDomain(args, out);
    } else if(args[0].startsWith("on")) {
      online(args, out);
    } else if(args[0].startsWith("off")) {
      offline(args, out);
    } else if(args[0].startsWith("su")) {
      suspend(args, out);
    } else if(args[0].startsWith("res")) {
      resume(args, out);
    } else if(args[0].startsWith("st")) {
      status(args, out);
    } else if(args[0].startsWith("quit"))  {
      quit(args, out);
    } else {
      super.processCommand(args, input, out);
    }
  }
    
  public void addDomain(String[] args, PrintStream out) {
    if(args.length != 2) {
      help("", out);
      return;
    }

    String id = args[1];

    // Checked here so the user sees a message, since Bridge.addDomain only logs a duplicate.
    Domain domain = bridge_.getDomain(id);
    if(domain != null) {
      out.println("Domain " + id + " already exists");
      return;
    }
    bridge_.addDomain(id);
    out.println("Domain " + id + " added");
  }

  public void removeDomain(String[] args, PrintStream out) {
    if(args.length != 2) {
      help("", out);
      return;
    }
    String id = args[1];
    Domain domain = bridge_.getDomain(id);
    if(domain == null) {
      out.println("Domain " + id + " does not exist");
      return;
    }
    // Bridge suspends the domain and removes its sub-console.
    bridge_.removeDomain(id);
    out.println("Domain " + id + " removed");
  }
    
  public void resume(String[] args, PrintStream out) {
    if(args.length != 1)  {
      help("", out);
      return;
    }
    bridge_.resume();
  }
    
  public void suspend(String[] args, PrintStream out) {
    if(args.length != 1)  {
      help("", out);
      return;
    }
    bridge_.suspend();
  }

  public void online(String[] args, PrintStream out) {
    if(args.length != 1)  {
      help("", out);
      return;
    }
    bridge_.online();
  }
    
  public void offline(String[] args, PrintStream out) {
    bridge_.offline();
  }
    
  public void status(String[] args, PrintStream out) {
    out.println("Bridge is " + (bridge_.isOnline() ? "online" : "offline"));
  }

  public void resetLogger(String[] args, PrintStream out) {
    if(args.length != 1) {
      help("", out);
      return;
    }
    Bridge.resetLogger();
  }
    
  public void quit(String[] args, PrintStream out) {
    if(args.length != 1)  {
      help("", out);
      return;
    }
    // Suspend runs first so the cache and domains stop before the waiting thread is released.
    bridge_.suspend();
    bridge_.doNotify();
  }
}
