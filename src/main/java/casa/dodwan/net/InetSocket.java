/*
 * Sends and receives objects of a generic type as UDP datagrams, converting them to and from bytes
 * with a Bufferizer. Each outgoing datagram carries a one-byte signature before the serialized
 * object, and receiving checks and strips that byte before decoding. Datagrams arriving from
 * echoAddress are dropped on receipt but stamp lastEcho, which subclasses can use to judge whether
 * their own traffic still comes back. The socket is bound during construction, and the addresses
 * of the last datagram received and the last one sent are kept for callers.
 */
package casa.dodwan.net;

import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Verbosity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class InetSocket<DOCTYPE> {
	/**
	 * Largest UDP payload over IPv4; it is both the receive size and the size of the scratch
	 * buffer used by write.
	 */
	public static final int MAX_BUFFER_SIZE = 65507;

	protected InetSocketAddress localSocketAddress_;

	/**
	 * Set by receiveBytes from each datagram's source, so after it returns this holds the sender
	 * of the datagram that was accepted.
	 */
	protected InetSocketAddress lastRcvAddress_ = null;

	protected InetAddress lastSndAddress_ = null;

	protected DatagramSocket socket_;
	protected DatagramPacket outPacket_;
	protected Bufferizer<DOCTYPE> bufferizer_;
	protected int bufSize_ = MAX_BUFFER_SIZE;

	/**
	 * Datagrams from exactly this address and port are discarded by receiveBytes. Null disables
	 * the filter, since equals(null) is false.
	 */
	public InetSocketAddress echoAddress = null;
	public long lastEcho = 0;

	/**
	 * Signature byte, prepended to every message
	 */
	protected static byte cookie_ = 31;

	public Verbosity verbosity = new Verbosity();

	protected InetSocket() {
	}

	public InetSocket(InetSocketAddress l, Bufferizer<DOCTYPE> B) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("InetSocket(" + l + ", " + B + ")");

		init(l, B);
		lastEcho = System.currentTimeMillis();
	}

	public InetSocket(Bufferizer<DOCTYPE> B) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("InetSocket(" + B + ")");

		init(B);
	}

	public void close() throws Exception {
		socket_.close();
	}

	private void init(InetSocketAddress l, Bufferizer<DOCTYPE> B) throws Exception {
		localSocketAddress_ = l;
		bufferizer_ = B;
		socket_ = new DatagramSocket(localSocketAddress_);

		Logger.log("socket", "local=" + localSocketAddress_);
		Logger.log("socket", "cookie=" + cookie_);
		Logger.log("socket", "rcvBufferSize=" + socket_.getReceiveBufferSize());
	}

	private void init(Bufferizer<DOCTYPE> B) throws Exception {
		bufferizer_ = B;
		socket_ = new DatagramSocket();
		localSocketAddress_ = (InetSocketAddress) socket_.getLocalSocketAddress();

		Logger.log("socket", "local=" + localSocketAddress_);
		Logger.log("socket", "cookie=" + cookie_ + ",rcvBufferSize=" + socket_.getReceiveBufferSize());
	}

	public InetSocketAddress localSocketAddress() {
		return localSocketAddress_;
	}

	public DOCTYPE read() throws Exception {
		byte[] bBuf = receiveBytes();
		DOCTYPE v_rc = null;
		try {
			v_rc = bufferizer_.fromBuffer(bBuf, 0, bBuf.length);
		} catch (Exception e) {
			System.out.println("InetSocket.read(): extraction from buffer failed");
			throw e;
		}
		if (verbosity.isEnabled())
			System.out.println("InetSocket.read('" + v_rc + "')");
		return v_rc;
	}

	/**
	 * Blocks until a datagram arrives from a source other than echoAddress, then returns its
	 * payload without the signature byte, so a 10-byte datagram yields 9 bytes. A mismatched first
	 * byte raises IOException instead.
	 */
	protected byte[] receiveBytes() throws IOException {
		byte[] bBuf = new byte[bufSize_];
		int offset, length;
		DatagramPacket packet = new DatagramPacket(bBuf, bufSize_);
		for (;;) {
			socket_.receive(packet);
			lastRcvAddress_ = (InetSocketAddress) packet.getSocketAddress();

			final boolean isEcho = lastRcvAddress_.equals(echoAddress);
			if (isEcho) {
				lastEcho = System.currentTimeMillis();
			}

			if (isEcho) {
				//ignore echo msgs
			} else {
				break;
			}
		}

		length = packet.getLength();
		offset = packet.getOffset();
		bBuf = packet.getData();

		if (bBuf[0] != cookie_) {
			System.out.println("InetSocket.receiveBytes(): invalid cookie rcvd from " + packet.getSocketAddress());
			throw new IOException("Invalid cookie");
		}

		byte[] bBuf2 = new byte[length - 1];
		DataBufferizer.copyBuffer(bBuf, offset + 1, bBuf2, 0, length - 1);

		if (verbosity.isEnabled())
			System.out.println("InetSocket.receiveBytes() from " + lastRcvAddress_);
		return bBuf2;
	}

	public InetSocketAddress lastRcvAddress() {
		return lastRcvAddress_;
	}

	public InetAddress lastSndAddress() {
		return lastSndAddress_;
	}

	/**
	 * Builds a fresh packet with the signature at index 0 and the caller's bytes from index 1, so
	 * length may be at most bufSize_ - 1. For example, 100 bytes in gives a 101-byte datagram.
	 */
	protected void sendBytes(InetAddress addr, int port, byte[] b, int offset, int length) throws IOException {
		if (verbosity.isEnabled()) {
			System.out.println("InetSocket.sendBytes(" + addr + ":" + port + ", " + b + ", " + offset + ", " + length + ")");
		}
		try {
			outPacket_ = new DatagramPacket(new byte[bufSize_], bufSize_);
			outPacket_.setAddress(addr);
			outPacket_.setPort(port);

			byte[] oBuf = outPacket_.getData();

			oBuf[0] = cookie_;
			DataBufferizer.copyBuffer(b, offset, oBuf, 1, length);
			outPacket_.setLength(length + 1);
			socket_.send(outPacket_);
			lastSndAddress_ = outPacket_.getAddress();
		} catch (IOException e) {
			if (verbosity.isEnabled()) {
				System.out.println("InetSocket: could not send packet");
			}
			throw (e);
		}
		if (verbosity.isEnabled()) {
			System.out.println("InetSocket... packet= " + outPacket_);
		}
	}

	/**
	 * Plain sockets have no TTL, so this returns 0 and setTTL does nothing; the multicast subclass
	 * overrides both.
	 */
	public int getTTL() {
		return 0;
	}

	public void setTTL(int ttl) {
	}

	@Override
	public String toString() {
		return "InetSocket(" + localSocketAddress_ + ")";
	}

	/**
	 * Serializes object into a MAX_BUFFER_SIZE scratch array and sends it. Send failures are
	 * printed only when verbose and are not rethrown, so callers see exceptions only from
	 * serialization.
	 */
	public void write(InetAddress addr, int port, DOCTYPE object) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("InetSocket.write(" + addr + "," + port + "," + object + ")");

		byte[] b = new byte[MAX_BUFFER_SIZE];
		int length = bufferizer_.toBuffer(object, b, 0);
		try {
			sendBytes(addr, port, b, 0, length);
		} catch (Exception e) {
			if (verbosity.isEnabled()) {
				System.out.println("  Failed\n" + e);
			}
		}
	}

	public void write(InetSocketAddress address, DOCTYPE object) throws Exception {
		write(address.getAddress(), address.getPort(), object);
	}
}
