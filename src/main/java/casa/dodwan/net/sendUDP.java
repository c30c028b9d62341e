/*
 * Sends bursts of UDP datagrams of increasing size to one address and port, printing each
 * datagram's checksum. main requires every flag and opens the static socket. Then, for each size
 * from min to max by step, it sends r datagrams, sleeping w milliseconds after each. sendPacket
 * depends on that socket already being open. Each payload is random capital letters after a
 * leading byte that holds their wrapping byte sum.
 */
package casa.dodwan.net;

import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

public class sendUDP extends Command {

  private static DatagramSocket socket_ = null;
  private static Random random_ = new Random(System.currentTimeMillis());

  /**
   * Sums in byte arithmetic, so the total wraps: 'A' plus 'B' is 131, which is stored as -125.
   */
  private static byte checksum(byte[] buf, int offset, int length) {
    byte c = 0;
    for (int i = offset; i < offset + length; i++) c += buf[i];
    return c;
  }

  private static void randomize(byte[] buf) {
    // Reserve buf[0] for the checksum

    for (int i = 1; i < buf.length; i++) {
      buf[i] = (byte)('A' + random_.nextInt(26));
    }

    // Store the checksum in buf[0]
    buf[0] = checksum(buf, 1, buf.length - 1);
  }

  public static void sendPacket(int buffer_length, InetAddress dest, int port) throws Exception {
    
    // A buffer_length of 0 makes randomize throw when it stores the checksum in buf[0]; a length
    // of 1 sends only a checksum of 0.
    byte[] sendbuf = new byte[buffer_length];

    randomize(sendbuf);

    DatagramPacket p = new DatagramPacket(sendbuf, sendbuf.length, dest, port);

    socket_.send(p);

    // Recomputed from the bytes as sent, so it matches the value stored in sendbuf[0].
    byte checksum = checksum(sendbuf, 1, buffer_length - 1);

    System.out.println("-> Packet sent to " + p.getAddress() + ":" + p.getPort());
    System.out.println("   length= " + buffer_length
		       + ", checksum= " + sendbuf[0] + " (expected= " + checksum + ")");
  }

  public static void help() {
    System.out.println("\nSyntax: sendUDP [-a address] [-p port] [-r repeat] [-w time]"
		       + "\n                [-min value] [-max value] [-step value]");
  }

  public static void main(String[] args) throws Exception {

    if (args.length == 0 || ArgumentParsing.searchIndex("-h", args) != -1) {
      help();
      exit(0);
    }

    String a    = null;
    int p    = 0;
    int r    = 1;
    int w    = 0;
    int min  = 1;
    int max  = 1;
    int step = 1;

    // Every flag is required: the first one that is missing or malformed prints an error and exits
    // with status 1.
    try {
      a = ArgumentParsing.searchString("-a", args);
      p = ArgumentParsing.searchInt   ("-p", args);
      r = ArgumentParsing.searchInt   ("-r", args);
      w = ArgumentParsing.searchInt   ("-w", args);
      min = ArgumentParsing.searchInt ("-min", args);
      max = ArgumentParsing.searchInt ("-max", args);
      step = ArgumentParsing.searchInt("-step", args);
    } catch (ArgumentNotFoundException e) {
      missingArgument(e);
      exit(1);
    } catch (ArgumentParsingException e) {
      parsingException(e);
      exit(1);
    }

    InetAddress dest = InetAddress.getByName(a);

    socket_ = new DatagramSocket();

    // step must be positive, or i never passes max. Example: min=100, max=300, step=100, r=2 sends
    // sizes 100, 100, 200, 200, 300, 300.
    for (int i = min; i <= max; i += step) {
      for (int j = 0; j < r; j++) {
	sendPacket(i, dest, p);
	Thread.sleep(w);
      }
    }
    socket_.close();
  }
}
