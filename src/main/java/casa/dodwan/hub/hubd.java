/*
 * Starts a hub from system properties: port (default 4500), latency (60 s), period (10 s) and
 * dir_mode (true only for the exact string "true"). It uses a FullConnectivityEnvironment. The Hub
 * constructor already opens the UDP channel, so forwarding works without starting the thread.
 */
package casa.dodwan.hub;

public class hubd
{
  public static void exit(int code)
  {
    help();
    System.exit(code);
  }

  public static void help()
  {
    System.out.println("Possible options:");
    System.out.println(" -Dport=[port number]");
    System.out.println(" -Dperiod=[value in seconds]");
    System.out.println(" -Dlatency=[value in seconds]");
    System.out.println(" -Ddir_mode=[true|false]");
  }

  public static void main(String argv[]) throws Exception
  {
    int port;
    long latency;
    long period;
    boolean dirMode;

    if ((argv.length > 0) && (argv[0].startsWith("-h")))
    {
      help();
      System.exit(0);
    }

    String value = System.getProperty("port");
    // A non-numeric value makes parseInt throw out of main, stopping startup.
    if (value != null)
      port = Integer.parseInt(value);
    else
      port = 4500;

    value = System.getProperty("latency");
    if (value != null)
      latency = Long.parseLong(value);
    else
      latency = 60;

    value = System.getProperty("period");
    if (value != null)
      period = Long.parseLong(value);
    else
      period = 10;

    value = System.getProperty("dir_mode");
    dirMode = (value != null && value.equals("true"));

    System.out.println("  UDP port      : " + port);
    if (period != 0)
    {
      System.out.println("  Node purge    : " + period + " sec");
      System.out.println("  Node latency  : " + latency + " sec");
    }
    System.out.println("  Directory mode: " + dirMode);
    System.out.println();

    FullConnectivityEnvironment env = new FullConnectivityEnvironment();
    Hub hub = new Hub(port, env, dirMode);
    hub.latency = latency;
    hub.period = period;
    // A period of 0 disables purging, so nodes are never expired.
    if (period != 0)
      hub.start();
  }
}
