/*
 * Reports the host's network interfaces. browse prints each interface's name, up or down state,
 * multicast support, hardware address as colon-separated hex pairs, and its addresses.
 * getInet4Address returns the first IPv4 address on an up interface that is not wildcard, loopback
 * or link-local. main browses once with no arguments, prints usage for -h, or browses every two
 * seconds forever for -l.
 */
package casa.dodwan.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class browseInterfaces {
	private static char[] digits={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

	public static String hexa(byte data) {
		// Masking before the shift keeps each index within 0 to 15 whatever the byte's sign; for
		// example, byte -1 (0xFF) gives indices 15 and 15, so "FF".
		return (String.valueOf(digits[(data&240)>>4])+String.valueOf(digits[(data&15)]));
	}

	public static String toString(byte[] data) {
		// Starting from null means the first pair gets no leading colon, and an empty array yields
		// null.
		String temp=null;
		for (byte data_cw : data)
			temp=(temp==null?hexa(data_cw):temp+":"+hexa(data_cw));
		return temp;
	}

	/** Perform a single browsing of the network interfaces, printing each one to System.out. **/
	public static void browse() throws Exception {
		Enumeration intfQ = NetworkInterface.getNetworkInterfaces();
		NetworkInterface intf;
		InetAddress inetAddr;
		while (intfQ.hasMoreElements()) {
			intf = (NetworkInterface)intfQ.nextElement();
			byte[] macAddr = intf.getHardwareAddress();
			System.out.println("\nName : "+intf.getDisplayName() + (intf.isUp() ? " (UP)" : " (DOWN)") +
				(intf.supportsMulticast() ? " (MCAST)" : ""));
			// Interfaces without a hardware address return null here, so their MAC line is
			// skipped.
			if (macAddr != null)
				System.out.println("MAC  : "+toString(macAddr));
			Enumeration inetAddrQ = intf.getInetAddresses();
			while (inetAddrQ.hasMoreElements()) {
				inetAddr = (InetAddress)inetAddrQ.nextElement();
				System.out.println((inetAddr instanceof Inet6Address ? "Inet6: " : "Inet4: ")+inetAddr);
            }
        }
	}
	
	/**
	 * Returns null when no interface qualifies or when enumeration throws; the exception is only
	 * printed.
	 */
	public static InetAddress getInet4Address() {
		Enumeration intfQ;
		NetworkInterface intf;
		Enumeration inetAddrQ;
		InetAddress inetAddr;
		try {
			intfQ = NetworkInterface.getNetworkInterfaces();
			while (intfQ.hasMoreElements()) {
				intf = (NetworkInterface)intfQ.nextElement();
				if (!intf.isUp()) continue;
				inetAddrQ = intf.getInetAddresses();
				while (inetAddrQ.hasMoreElements()) {
					inetAddr = (InetAddress)inetAddrQ.nextElement();
					if ((inetAddr instanceof Inet4Address) &&
						!inetAddr.isAnyLocalAddress() &&
						!inetAddr.isLoopbackAddress() &&
						!inetAddr.isLinkLocalAddress())
						return inetAddr;
				}
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
		return null;
	}

	/** Test methods **/
	public static void main(String[] args) throws Exception {
		if (args.length==0) {
			browse();
		}
		else if (args[0].equals("-h"))
			System.out.println("browseInterfaces [-l|...]");
		else if (args[0].equals("-l"))
			while (true) {
				browse();
				System.out.println("---------------------------------------");
				Thread.sleep(2*1000);
			}
	}
}
