package casa.dodwan.hub;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.Command;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.TCPConsole;

/**
 * Starts a Bridge from the command line: -h prints the syntax and exits with code 0. Configuration
 * comes from the DodwanEnvironment singleton, whose properties are printed first. The bridge is
 * then put online and the main thread waits on it.
 */
public class bridged
{
  public static void exit(int code)
  {
    help();
    Command.exit(code);
  }

  public static void help()
  {
    System.out.println("\nSyntax: bridged [-h] -Dkey=value ...");
  }

  public static void main(String argv[]) throws Exception
  {
    if (ArgumentParsing.searchIndex("-h", argv) != -1)
      exit(0);

    DodwanEnvironment environment = DodwanEnvironment.getInstance();
    environment.displayProperties();

    System.out.println("Instantiation of Bridge on "
        + SystemEnvironment.host);

    Bridge bridge = new Bridge();
    int cp = environment.console_port;

    // A console_port of 0 means no TCP console is opened.
    if (cp != 0)
      new TCPConsole(bridge.console(), cp);

    bridge.online();
    bridge.doWait();
  }
}
