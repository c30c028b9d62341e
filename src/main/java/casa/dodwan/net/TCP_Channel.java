/*
 * Carries Messages over one TCP connection to a single peer and runs its receive loop on its own
 * thread. A channel either wraps an accepted socket or connects during construction. run then
 * opens the streams, swaps cookies and host names with the peer, and reports the peer to the
 * ChannelManager before passing each decoded incoming Message to manager.process. A beacon sender
 * with a 15-second period is enabled at construction; close suspends it, closes the socket and
 * tells the manager that the peer and the channel are gone.
 */
package casa.dodwan.net;

import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Logger;
import casa.dodwan.util.SystemEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class TCP_Channel extends Thread implements Channel {
	public static short COOKIE = 13579;

	private Socket socket_ = null;

	private InetSocketAddress localSocketAddr_;

	private InetSocketAddress remoteSocketAddr_;

	private int timeout_;

	private MessageBufferizer out_bufferizer_ = new MessageBufferizer();

	private MessageBufferizer in_bufferizer_ = new MessageBufferizer();

	private OutputStream out_ = null;

	private InputStream in_ = null;

	private long period_ = 0;

	private BeaconSender sender_ = null;

	private ChannelManager manager_;

	private boolean isOpen_ = false;

	private String peerId_ = null;

	private Set<String> peers_ = new HashSet<String>();

	/**
	 * For a socket already accepted by a listener. No connection is made here, so run starts
	 * directly with the handshake.
	 */
	public TCP_Channel(Socket socket, ChannelManager manager) {
		localSocketAddr_ = (InetSocketAddress) socket.getLocalSocketAddress();
		remoteSocketAddr_ = (InetSocketAddress) socket.getRemoteSocketAddress();

		Logger.log("tcp_chan", "accept " + this);

		socket_ = socket;
		manager_ = manager;

		period_ = 15;
		sender_ = new BeaconSender(this, period_ * 1000);
		sender_.enable();
	}

	public static String getSyntax() {
		return "<-ra remoteAddr> <-rp remotePort> [-la localAddr] |-lp localPort] [-to timeout]";
	}

	/**
	 * -ra and -rp are required, and errors from looking them up propagate. -la, -lp and -to are
	 * optional, with a default connect timeout of 2000 ms.
	 */
	public TCP_Channel(String[] args, ChannelManager manager) throws Exception {
		String remoteAddr, localAddr = null;
		int remotePort, localPort = 0;
		int timeout = 2000;

		manager_ = manager;

		remoteAddr = ArgumentParsing.searchString("-ra", args);
		remotePort = ArgumentParsing.searchInt("-rp", args);

		try {
			localAddr = ArgumentParsing.searchString("-la", args);
		} catch (ArgumentNotFoundException e) {
			// if not found, may skip
		}
		try {
			localPort = ArgumentParsing.searchInt("-lp", args);
		} catch (ArgumentNotFoundException e) {
			// if not found, may skip
		}
		try {
			timeout = ArgumentParsing.searchInt("-to", args);
		} catch (ArgumentNotFoundException e) {
			// if not found, may skip
		}

		InetSocketAddress local = null;
		// A local binding is built only when an address or a positive port is given; for example,
		// -la alone binds that address with port 0, which lets the system choose a port.
		if ((localAddr != null) || (localPort > 0))
			local = (localAddr == null) ? new InetSocketAddress(localPort) : new InetSocketAddress(localAddr, localPort);

		init(local, new InetSocketAddress(remoteAddr, remotePort), timeout);
	}

	public TCP_Channel(String remoteAddr, int remotePort, int timeout, ChannelManager manager) throws Exception {
		manager_ = manager;
		init(null, new InetSocketAddress(remoteAddr, remotePort), timeout);
	}

	public TCP_Channel(InetSocketAddress remote, int timeout, ChannelManager manager) throws Exception {
		manager_ = manager;
		init(null, remote, timeout);
	}

	public TCP_Channel(InetSocketAddress local, InetSocketAddress remote, int timeout, ChannelManager manager) throws Exception {
		manager_ = manager;
		init(local, remote, timeout);
	}

	/**
	 * Connects synchronously, so construction throws if the peer cannot be reached within timeout
	 * milliseconds.
	 */
	private void init(InetSocketAddress local, InetSocketAddress remote, int timeout) throws Exception {
		localSocketAddr_ = local;
		remoteSocketAddr_ = remote;
		timeout_ = timeout;
		period_ = 15;

		Logger.log("tcp_chan", "connect " + this);

		openConnection();

		sender_ = new BeaconSender(this, period_ * 1000);
		sender_.enable();
	}

	public InetSocketAddress localAddress() {
		return (InetSocketAddress) socket_.getLocalSocketAddress();
	}

	public InetSocketAddress remoteAddress() {
		return (InetSocketAddress) socket_.getRemoteSocketAddress();
	}

	public Set<String> getPeers() {
		return peers_;
	}

	/**
	 * Reconnects only when open() has cleared socket_. A connect failure ends the thread, with
	 * nothing beyond the log entry from openConnection.
	 */
	public void run() {
		// connects first if there is no socket yet
		if (socket_ == null) {
			try {
				openConnection();
			} catch (Exception e) {
				return;
			}
			if (socket_ == null) return;
		}

		try {
			out_ = socket_.getOutputStream();
			in_ = socket_.getInputStream();
			handshake();
			if (peerId_ != null) {
				peers_.add(peerId_);
				isOpen_ = true;
				if (manager_ != null) manager_.peerDiscovered(peerId_, this);
			} else {
				// With no peer id the channel was never marked open, so close() returns at once
				// and the socket has to be closed directly.
				close();
				socket_.close();
				return;
			}
		} catch (Exception e) {
			// setup failed
			if (isOpen_) Logger.log("tcp_chan", "rcv_failure on " + this);
			if (isOpen_) close();
			try {
				socket_.close();
			} catch (Exception e2) {
			}
			return;
		}

		// Each bundle holds one serialized Message. Any read or decode error ends the loop and
		// closes the channel.
		while (true) {
			try {
				byte[] b = Stream_IO.receiveBundle(in_);
				Logger.log("tcp_chan", "< [" + b.length + "] via " + this);
				Message m = in_bufferizer_.fromBuffer(b);
				if (manager_ != null) manager_.process(m);
			} catch (Exception e) {
				if (isOpen_) Logger.log("tcp_chan", "rcv_failure on " + this);
				if (isOpen_) close();
				return;
			}
		}

	}

	/**
	 * A Thread cannot be started twice, so after the first run this clears the socket and local
	 * binding and runs this channel on a new Thread. Clearing localSocketAddr_ lets the reconnect
	 * take a fresh local port instead of binding the old one again.
	 */
	public void open() {
		Logger.log("tcp_chan", "open " + this);
		// a channel closed before connects again, from a new thread
		if (getState() != State.NEW) {
			socket_ = null;
			localSocketAddr_ = null;
			new Thread(this).start();
			return;
		}
		start();
	}

	private void openConnection() throws Exception {
		try {
			socket_ = new Socket();
			if (localSocketAddr_ != null) socket_.bind(localSocketAddr_);
			socket_.connect(remoteSocketAddr_, timeout_);
			// updates local address
			InetSocketAddress newLocal = (InetSocketAddress) socket_.getLocalSocketAddress();
			localSocketAddr_ = new InetSocketAddress(newLocal.getAddress(), newLocal.getPort());
			Logger.log("tcp_chan", "open " + this);		
		} catch (Exception e) {
			Logger.log("tcp_chan", "open failed (" + e + ")");
			throw e;
		}
	}

	/**
	 * Both sides send their cookie and host name before reading, so neither end waits for the
	 * other to speak first. On a cookie mismatch peerId_ stays null, which run treats as failure.
	 */
	private void handshake() throws Exception {
		boolean ok;
		byte[] b = new byte[2];

		DataBufferizer.writeShort(COOKIE, b, 0);
		Stream_IO.sendBytes(out_, b);

		String v_host = SystemEnvironment.host;
		b = new byte[v_host.length() + 2];
		DataBufferizer.writeString(v_host, b, 0);
		Stream_IO.sendBundle(out_, b);

		b = Stream_IO.receiveBytes(in_, 2);
		short sh = DataBufferizer.readShort(b, 0);
		ok = (sh == COOKIE);

		if (!ok) {
			Logger.log("tcp_chan", "warning: handshake failed");
			return;
		}
		b = Stream_IO.receiveBundle(in_);
		peerId_ = DataBufferizer.readString(b, 0);
		Logger.log("tcp_chan", "handshake ok (peer=" + peerId_ + ")");
		return;
	}

	/**
	 * The isOpen_ guard makes repeated calls harmless: the manager receives peerLost and
	 * channelClosed once per opening.
	 */
	public void close() {
		if (!isOpen_) return;
		
		
		Logger.log("tcp_chan", "close " + this);
	
		isOpen_ = false;

		if (sender_ != null) sender_.suspend();
		try {
			if (!socket_.isClosed()) socket_.close();
		} catch (Exception e) {		
		}

		if (manager_ != null) {
			manager_.peerLost(peerId_);
			manager_.channelClosed(this);
		}

	}

	public boolean isOpen() {
		return isOpen_;
	}

	/**
	 * Serialization runs under the channel's lock because out_bufferizer_ is shared. The bytes are
	 * then sent by a separate StreamSender thread, so this method returns before transmission and
	 * exceptions raised while sending never reach the caller.
	 */
	public void write(Message m) {
		if (!isOpen_) {
			Logger.log("tcp_chan", "warning: channel closed");
			return;
		}
		try {
			synchronized (this) {
				byte[] b = out_bufferizer_.toBuffer(m);
				Logger.log("tcp_chan", "> [" + b.length + "] rcv=" + peerId_ + " via " + this);
				StreamSender ss = new StreamSender(out_, b);
				ss.start();
			}
		} catch (Exception e) {
			Logger.log("tcp_chan", "warning: tx failed (" + this + ")");
			return;
		}
	}

	@Override
	public String toString() {
		return "TCP_Channel(local=" + DataFormatting.toString(localSocketAddr_) + ",remote=" + DataFormatting.toString(remoteSocketAddr_) + ",timeout=" + timeout_ + ")";
	}

}
