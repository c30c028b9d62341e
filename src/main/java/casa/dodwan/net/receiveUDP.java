/*
 * Receives UDP datagrams on a local address and port and prints the length and sender of each one.
 * The constructor binds the socket. A multicast address gets a MulticastSocket on that port, which
 * joins the group, optionally on the network interface that owns a given address. Any other
 * address gets a DatagramSocket bound directly to it. run then loops forever on one reused packet,
 * and main builds the addresses from optional flags and runs the receiver on the calling thread.
 */
package casa.dodwan.net;

import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class receiveUDP implements Runnable {

  private DatagramSocket socket_ = null;
  private byte[] buffer_;
  private DatagramPacket packet_;

  public receiveUDP(InetSocketAddress addr,
		    InetAddress interfaceAddress) throws Exception {
    InetAddress a1 = addr.getAddress();
    System.out.println("LocalAddress " 
		       + ((a1 instanceof Inet4Address) ? "(IPv4) " : "(IPv6) ")
		       + addr);
    NetworkInterface ni = null;
    if (interfaceAddress != null) {
      // Looks up the interface that owns this address; if none matches, the process ends with
      // status 1.
      ni = NetworkInterface.getByInetAddress(interfaceAddress);
      if (ni == null) {
	System.out.println("Invalid interface address");
	System.exit(1);
      } else {
	System.out.println("InterfaceAddress "
			   + ((interfaceAddress instanceof Inet4Address) ? "(IPv4) " : "(IPv6) ")
			   + interfaceAddress);
      }
    }
    if (addr.getAddress().isMulticastAddress()) {
      // Binds the port on the wildcard address; the group is joined separately below, on the
      // interface in ni when one was given.
      socket_ = new MulticastSocket(addr.getPort());
      if (ni == null) {
	((MulticastSocket)socket_).joinGroup(addr.getAddress());
      } else {
	((MulticastSocket)socket_).joinGroup(addr, ni);
      }
    } else {
      socket_ = new DatagramSocket(addr);
    }
    // The buffer and packet are created once and reused by every receive call.
    buffer_ = new byte[64500];
    packet_ = new DatagramPacket(buffer_, buffer_.length);
  }

  public void run() {
    while (true) {
      try {

	socket_.receive(packet_);

	System.out.println("<- [" + packet_.getLength() + "] " + packet_.getSocketAddress());

      } catch (Exception e) {
	System.err.println(e);
      }
    }
  }

  public static void help() {
    System.out.println("\nSyntax: receiveUDP [-la address] [-lp port] {-if address}"
		       + "\n\nDefault: la   = 0.0.0.0"
		       + "\n         lp   = 8000"
		       + "\n");
  }

  public static void main(String[] args) throws Exception {
 
    if (ArgumentParsing.searchIndex("-h", args) != -1) {
      help();
      System.exit(0);
    }

    String localAddress = "0.0.0.0";
    int    lp = 8000;
    String interfaceAddress = null;

    try {
      // Each flag is optional and a missing one keeps its default, while a malformed value reaches
      // the outer catch and exits with status 1.
      try {localAddress     = ArgumentParsing.searchString ("-la", args);} catch (ArgumentNotFoundException e) {}
      try {lp               = ArgumentParsing.searchInt    ("-lp", args);} catch (ArgumentNotFoundException e) {}
      try {interfaceAddress = ArgumentParsing.searchString ("-if", args);} catch (ArgumentNotFoundException e) {}
    } catch (ArgumentNotFoundException e) {
      Command.missingArgument(e);
      System.exit(1);
    } catch (ArgumentParsingException e) {
      Command.parsingException(e);
      System.exit(1);
    }
    InetSocketAddress addr = new InetSocketAddress(localAddress, lp);
    InetAddress interfaceInetAddress = null;
    if (interfaceAddress != null) {
      interfaceInetAddress = InetAddress.getByName(interfaceAddress);
    }

    new receiveUDP(addr, interfaceInetAddress).run();
  }

}
