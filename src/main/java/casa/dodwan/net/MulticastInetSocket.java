/*
 * Extends the UDP object socket with IP multicast. Construction binds a MulticastSocket, enlarges
 * its receive buffer and joins a group, optionally on the network interface that owns a given
 * address. The group and interface are remembered so the membership can be renewed later. Before
 * each send, if an echo address is set, the time since the last echo and the time since the last
 * join decide whether to join the group again, which lets a node recover membership when its own
 * traffic stops coming back.
 */
package casa.dodwan.net;

import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

public class MulticastInetSocket<DOCTYPE> extends InetSocket<DOCTYPE> {
	private int IPTOS_RELIABILITY = 0x04;
	private int IPTOS_THROUGHPUT = 0x08;
	private int IPTOS_LOWDELAY = 0x10;

	/**
	 * Group and interface used by joinAgain. Both join methods overwrite them, and setInterface
	 * changes the interface too.
	 */
	InetAddress mcastAddress_ = null;

	InetAddress ifAddress_ = null;

	private long lastJoin_ = 0;

	/**
	 * Minimum gap between rejoin attempts, so a missing echo does not trigger a join on every
	 * send.
	 */
	private long joinThreshold_ = 60; // seconds

	private long echoThreshold_ = 90; // seconds

	public MulticastInetSocket(InetSocketAddress local, InetAddress mcast, InetAddress iface, Bufferizer<DOCTYPE> B) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("MulticastInetSocket(" + local + ", " + mcast + ", " + iface + ", " + B + ")");

		// Starting both clocks now keeps checkLastEcho from rejoining right after the initial
		// join.
		lastEcho = lastJoin_ = System.currentTimeMillis();
		init(local, mcast, iface, B);
	}

	public InetAddress getInterface() throws Exception {
		return ((MulticastSocket) socket_).getInterface();
	}

	public NetworkInterface getNetworkInterface() throws Exception {
		return ((MulticastSocket) socket_).getNetworkInterface();
	}

	public void init(InetSocketAddress local, InetAddress mcast, InetAddress iface, Bufferizer<DOCTYPE> B) throws Exception {
		bufferizer_ = B;
		localSocketAddress_ = local;
		mcastAddress_ = mcast;
		ifAddress_ = iface;

		// A missing interface is only logged here. joinGroup then logs again and skips the join,
		// and later rejoins retry it.
		if (iface != null) {
			if (NetworkInterface.getByInetAddress(iface) == null) {
				// allow for interfaces not to be yet created when this is initialized
				Logger.log("socket", "warning: interface " + iface + " does not exist");
			}
		}

		socket_ = new MulticastSocket(localSocketAddress_);
		socket_.setReceiveBufferSize(5242880);

		Logger.log("socket", "local=" + localSocketAddress_);
		Logger.log("socket", "mcast=" + mcastAddress_);
		if (iface != null) Logger.log("socket", "iface=" + ifAddress_);
		Logger.log("socket", "cookie=" + cookie_ + ",rcvBufferSize=" + socket_.getReceiveBufferSize());
		Logger.log("socket", "loopbackMode=" + ((MulticastSocket) socket_).getLoopbackMode() + ",echoThreshold=" + echoThreshold_ + " s,joinThreshold=" + joinThreshold_ + " s");

		if (iface == null) joinGroup(mcastAddress_);
		else joinGroup(mcastAddress_, ifAddress_);
	}

	protected void sendBytes(InetAddress addr, int port, byte[] b, int offset, int length) throws IOException {
		if (echoAddress != null) {
			checkLastEcho();
		}
		super.sendBytes(addr, port, b, offset, length);
	}

	/**
	 * Example with the defaults: if the last echo was 100 s ago and the last join 70 s ago, the
	 * group is joined again; if the last join was 30 s ago, nothing happens. Join failures are
	 * printed, not thrown, so the send still proceeds.
	 */
	private void checkLastEcho() {
		// rejoins the group when no echo was received for echoThreshold_ seconds
		// and the last join is older than joinThreshold_ seconds

		long now = System.currentTimeMillis();
		if (now - lastEcho < echoThreshold_ * 1000) {
			return;
		}
		if (now - lastJoin_ < joinThreshold_ * 1000) {
			return;
		}
		Logger.log("socket", "Last echo was " + ((now - lastEcho) / 1000) + " seconds ago...");
		Logger.log("socket", "Attempting to join multicast group again");
		try {
			joinAgain();
		} catch (Exception e) {
			System.out.println("mcast_socket: " + e);
		}
	}

	public void joinGroup(InetAddress mcast) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("MulticastInetSocket.joinGroup(" + mcast + ")");

		this.mcastAddress_ = mcast;
		this.ifAddress_ = null;

		Logger.log("socket", "join " + mcast);
		// The join time is recorded before the call, so a join that throws still delays the next
		// attempt by joinThreshold_.
		lastJoin_ = System.currentTimeMillis();
		((MulticastSocket) socket_).joinGroup(mcast);
	}

	public void joinGroup(InetAddress mcast, InetAddress iface) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("MulticastInetSocket.joinGroup(" + mcast + ", " + iface + ")");

		this.mcastAddress_ = mcast;
		this.ifAddress_ = iface;

		Logger.log("socket", "join " + mcast + " on interface " + iface);

		NetworkInterface ni = NetworkInterface.getByInetAddress(iface);
		// Because this returns before lastJoin_ is updated, the next qualifying send tries again
		// without waiting for joinThreshold_.
		if (ni == null) {
			Logger.log("socket", "interface " + iface + " does not exist");
			return;
		}
		lastJoin_ = System.currentTimeMillis();
		((MulticastSocket) socket_).joinGroup(new InetSocketAddress(mcast, 0), ni);
	}

	public void joinAgain() throws Exception {
		if (verbosity.isEnabled())
			System.out.println("MulticastInetSocket.joinAgain()");
		if (ifAddress_ == null) joinGroup(mcastAddress_);
		else joinGroup(mcastAddress_, ifAddress_);
	}

	public void leaveGroup(InetAddress mcast) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("MulticastInetSocket.leaveGroup(" + mcast + ")");
		((MulticastSocket) socket_).leaveGroup(mcast);

	}

	public void leaveGroup(SocketAddress mcast, NetworkInterface ni) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("MulticastInetSocket.leaveGroup(" + mcast + ", " + ni + ")");
		((MulticastSocket) socket_).leaveGroup(mcast, ni);

	}

	public void setNetworkInterface(NetworkInterface ni) throws Exception {
		((MulticastSocket) socket_).setNetworkInterface(ni);
	}

	/**
	 * Storing the address makes later rejoins use this interface, whereas setNetworkInterface
	 * leaves ifAddress_ unchanged.
	 */
	public void setInterface(InetAddress iface) throws Exception {
		ifAddress_ = iface;
		Logger.log("socket", "set interface " + iface);
		((MulticastSocket) socket_).setInterface(iface);
	}

	public void setTTL(int t) {
		try {
			((MulticastSocket) socket_).setTimeToLive(t);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when reading the TTL fails.
	 */
	public int getTTL() {
		int ttl = 0;
		try {
			ttl = ((MulticastSocket) socket_).getTimeToLive();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ttl;
	}

	public String toString() {
		return "MulticastInetSocket(" + localSocketAddress_ + ")";
	}

}
