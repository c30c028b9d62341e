package casa.dodwan.net;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Logger;
import casa.dodwan.util.SystemEnvironment;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UDP_Channel extends Thread implements Channel {
	
	/**
	 * Peer entry in the peer database.
	 */
	private class Peer {
		/* Peer socket address. */
		InetSocketAddress address;
		/* Time of last packet received from the peer. */
		long lastRcvd;
		/* Time of last packet sent to the peer. */
		long lastSent;
		
		public Peer(InetSocketAddress saddr) {
			address = saddr;
		}
	}
	
	/** Maximum size of UDP packets. */
	public final static int MAX_BUFFER_SIZE = 65507;
	/** Leading byte of every datagram sent or received on this channel. */
	public static byte COOKIE = 31;
	/** The DatagramSocket used to send/receive UDP packets. */
	private DatagramSocket socket_ = null;
	/** Underlying socket address local endpoint (only for info). */
	private InetSocketAddress localSocketAddr_ = null;
	/** Underlying socket address remote endpoint (for multicast, UDP sockets are connectionless). */
	private InetSocketAddress remoteSocketAddr_ = null;
	/** Address of the outgoing interface (for multicast only, optional). */
	private InetAddress intfAddr_ = null;
	/** Buffer pre-allocation for outgoing messages. */
	private MessageBufferizer   out_bufferizer_ = new MessageBufferizer();
	/** Buffer pre-allocation for incoming messages. */
	private MessageBufferizer   in_bufferizer_ = new MessageBufferizer();
	/** Address of the last received packet. */
	private InetSocketAddress   lastRcvAddr_ = null;
	/** Reference to the upper ChannelManager instance. */
	private ChannelManager        manager_ = null;
	/** Beaconing class for scheduled sending of helo and bye presence announcement. */
	private BeaconSender sender_ = null;
	/** Addition of a TCP communication channel for direct (private) messaging. */
	private boolean use_tcp = false; // default value
	private TCP_Server tcp_server_ = null;
	/** TCP server socket address. */
	private InetSocketAddress tcpSocketAddr_ = null;
	/** Channel state. */
	private boolean isOpen_ = false;
	/** Cache local host id. */
	private String hostId_ = null;
	/** Known peer database. */
	private Map<String, Peer> peers_ = new ConcurrentHashMap<String, Peer>();
	/** Beaconing period. */
	private long period_ = 0;
	/** Peer time to live. */
	private long latency_ = 0;
	/** Overrides the default behaviour of the channel-related protocol layer, i.e. it does not
	 * consume the data messages and passes them over to the upper layer. */
	public boolean passthrough = false;
	/** The thread receiving datagrams: this one, then a new one after each reopening. */
	private Thread receiver_ = this;

	// constructor-related methods
	public static boolean checkArguments(String lointf, int localPort, String remotePeer, int remotePort,
			String intfAddr, PrintStream out)
	{
		out.println("Checking socket parameters: local="+lointf+"/"+localPort+",remote="+remotePeer+"/"+remotePort+
				(intfAddr==null?"":",iface="+intfAddr));
		boolean all_correct = true;
		// check local socket address
		try {
			InetAddress.getByName(lointf);
		} catch (Exception ex) {
			out.println(lointf+" is not a valid address");
			all_correct=false;
		}
		// check local port
		if (localPort<0 || localPort > 65535) {
			out.println(localPort+" is not a valid port number");
			all_correct=false;
		}
		// check remote port
		if (remotePort<0 || remotePort > 65535) {
			out.println(remotePort+" is not a valid port number");
			all_correct=false;
		}
		// check multicast address if appropriate
		try {
			if (InetAddress.getByName(remotePeer).isMulticastAddress() && (localPort!=remotePort)) {
				out.println("Local and remote port numbers should be similar with a multicast address");
				all_correct=false;
			}
		} catch (Exception ex) {
			out.println(remotePeer+" is not a valid address");
			all_correct=false;	
		}
		// check outgoing interface if multicast
		NetworkInterface intf = null;
		if (intfAddr != null) {
			try {
				intf = NetworkInterface.getByInetAddress(InetAddress.getByName(intfAddr));
				if (intf == null) {
					out.println(intfAddr+" is not the address of a local interface");
					all_correct=false;
				}
			} catch (Exception ex) {
				out.println(intfAddr+" is not a valid address");
				all_correct=false;
			}
		}
		if (all_correct) out.println("  OK");
		else out.println("  Invalid parameters");
		return all_correct;
	}
	
	public static String getSyntax() {
		return "[-la localAddr] [-lp localPort] <-ra remoteAddr> <-rp remotePort> [-ia interfAddr] [-p period] [-use_tcp true|false]";
	}
	
	// constructors

	/**
	 * Default constructor allowing to instantiate a UDP_Channel using data contained
	 * in the args member.
	 * -ra (remote address)
	 * -rp (remote port)
	 * -lp (local port)
	 * -la (local address)
	 * -ia (iface address)
	 * -p (beaconing period)
	 * @param args list of socket parameters.
	 * @param manager reference to the upper ChannelManager entity.
	 */
	public UDP_Channel(String[] args, ChannelManager manager) throws Exception {
		manager_ = manager;
		// gather parameters
		String lhost = "::";
		String rhost = null;
		int lport = 0;
		int rport = 0;
		String iface = null;
		long period = 15; // default beaconing period (in seconds)
		boolean use_tcp = false;

		try {
			lhost = ArgumentParsing.searchString("-la", args);
		} catch (ArgumentNotFoundException ex) { // use default value
		}
		rhost = ArgumentParsing.searchString("-ra", args);
		try {
			iface = ArgumentParsing.searchString("-ia", args);
		} catch (ArgumentNotFoundException ex) { // use default value
		}
		try {
			lport = ArgumentParsing.searchInt("-lp", args);
		} catch (ArgumentNotFoundException ex) { // use default value
		}
		rport = ArgumentParsing.searchInt("-rp", args);
		try {
			period = ArgumentParsing.searchLong("-p", args);
		} catch (ArgumentNotFoundException ex) { // use default value
		}
		try {
			use_tcp = ArgumentParsing.searchBoolean("-use_tcp", args);
		} catch (ArgumentNotFoundException ex) { // use default value
		}

		init(new InetSocketAddress(lhost, lport), new InetSocketAddress(rhost, rport), (iface==null ? null :
			InetAddress.getByName(iface)), period, use_tcp);
	}

	/**
	 * General socket parameter constructor.
	 * @param localSocketAddr socket address of local endpoint.
	 * @param remoteSocketAddr socket address of remote endpoint.
	 * @param intfAddr Inet address of the multicast interface (optional, may be null)
	 * @param period beaconing period.
	 * @param use_tcp whether or not to use a TCP channel to send app messages.
	 */
	public UDP_Channel(InetSocketAddress localSocketAddr, InetSocketAddress remoteSocketAddr, InetAddress intfAddr,
			long period, boolean use_tcp, ChannelManager manager) throws Exception
	{
		manager_ = manager;
		init(localSocketAddr, remoteSocketAddr, intfAddr, period, use_tcp);
	}

	private void init(InetSocketAddress localSocketAddr, InetSocketAddress remoteSocketAddr, InetAddress intfAddr,
			long period, boolean use_tcp) throws Exception
	{
		localSocketAddr_ = localSocketAddr;
		remoteSocketAddr_ = remoteSocketAddr;
		intfAddr_ = intfAddr;
		// analyze whether the target address is unicast or multicast
		boolean multicast = ((remoteSocketAddr_ != null) && remoteSocketAddr_.getAddress().isMulticastAddress());
		// gather required info to create the socket and proceed
		try {
			if (multicast) {
				initMulticast(localSocketAddr_, remoteSocketAddr_, intfAddr_, period, use_tcp);
				return;
			}
			initUnicast(localSocketAddr_, remoteSocketAddr_, period, use_tcp);
		} catch (Exception ex)
		{
			Logger.log("udp_chan","getting socket failed");
			System.out.println("   Failed");
			if (socket_ != null)
				socket_.close();
			throw ex;
		}
	}

	private void initUnicast(InetSocketAddress localSocketAddr, InetSocketAddress remoteSocketAddr,
			long period, boolean use_tcp) throws Exception {
		// update the instance info
		hostId_ = SystemEnvironment.host;
		remoteSocketAddr_ = remoteSocketAddr;
		InetAddress linetAddr = localSocketAddr.getAddress();
		socket_ = new DatagramSocket(localSocketAddr);
		localSocketAddr_ = (InetSocketAddress)socket_.getLocalSocketAddress();
		// UDP beaconing methods
		prepareBeaconSender(period);
		Logger.log("udp_chan", "create " + this);
		// if TCP channel open a TCP server
		if (use_tcp)
			startTCP_Server(linetAddr, 0);
	}

	private void initMulticast(InetSocketAddress localSocketAddr, InetSocketAddress remoteSocketAddr,
			InetAddress intfAddr, long period, boolean use_tcp)
	throws Exception
	{
		hostId_ = SystemEnvironment.host;
		InetAddress mcastInetAddr = remoteSocketAddr.getAddress();
		int port = remoteSocketAddr.getPort();
		if (!mcastInetAddr.isMulticastAddress())
			throw new Exception("Invalid multicast address");
		InetAddress linetAddr = localSocketAddr.getAddress();
		localSocketAddr_ = new InetSocketAddress("::", port);
		remoteSocketAddr_ = remoteSocketAddr;
		// check whether the outgoing interface is an existing address, and instantiate it
		if ((intfAddr != null) && (NetworkInterface.getByInetAddress(intfAddr)==null))
			throw new Exception("Invalid interface address");
		// open the multicast socket and join the multicast group
		MulticastSocket msocket = new MulticastSocket(port);
		msocket.setLoopbackMode(true);
		socket_ = msocket;
		Logger.log("udp_chan", "create(local="+DataFormatting.toString(localSocketAddr_)+
				",remote="+DataFormatting.toString(remoteSocketAddr_)+")");
		// join group according to the availability of an outgoing interface
		if (intfAddr == null) {
			Logger.log("udp_chan", "join group "+mcastInetAddr.getHostAddress()+" (iface=dflt)");
			msocket.joinGroup(mcastInetAddr);
		}
		else {
			NetworkInterface intf = NetworkInterface.getByInetAddress(intfAddr);
			if (intf==null)
				throw new Exception("Invalid interface address");
			Logger.log("udp_chan", "join group "+mcastInetAddr.getHostAddress()+
					" (iface="+intfAddr.getHostAddress()+")");
			msocket.joinGroup(new InetSocketAddress(mcastInetAddr,0),intf);
		}
		prepareBeaconSender(period);
		// if TCP channel open a TCP server socket
		if (use_tcp)
			startTCP_Server(linetAddr, 0);
	}

	private void startTCP_Server(InetAddress linetAddr, int port) throws Exception {
		try {
			tcp_server_ = new TCP_Server(port, manager_);
			tcp_server_.start();
			use_tcp = true;
		} catch (Exception ex) {
			Logger.log("tcp_server", "could not start TCP server");
			throw ex;
		}
		// retrieve local address to setup the beacons
		if (linetAddr == null)
			linetAddr = localSocketAddr_.getAddress();
		if (linetAddr.isAnyLocalAddress())
			linetAddr = browseInterfaces.getInet4Address();
		Logger.log("tcp_server", "will use "+DataFormatting.toString(linetAddr)+" as a local address for TCP gossiping");
		InetSocketAddress tcpSocket = new InetSocketAddress(linetAddr, tcp_server_.getPort());
		if (sender_ != null)
			sender_.setAttribute("_gaddr", DataFormatting.toString(tcpSocket));
	}

	private void prepareBeaconSender(long period) {
		period_ = period;
		latency_ = (long)(2.1*(float)period_);
		if (period_ > 0)
		{
			Logger.log("udp_chan","beaconing period: "+period+" s");
			sender_ = new BeaconSender(this,period_*1000);
			sender_.enable();
		}
	}

	// *****************************************************************************************
	// getters and setters

	/**
	 * Set the default remote peer.
	 * @param raddr remote peer socket address.
	 */
	public void setRemoteAddress(InetSocketAddress raddr) throws Exception {
		remoteSocketAddr_ = raddr;
	}

	/**
	 * Return the default address to remote peer.
	 * @return the socket address of the peer.
	 */
	public InetSocketAddress remoteAddress() {
		return remoteSocketAddr_;
	}

	/**
	 * Return the socket address of the specific peer whose identity is provided.
	 * @param peerId peer id.
	 * @return socket address of the peer (null if unknown).
	 */
	public InetSocketAddress remoteAddress(String peerId) {
		Peer peer = peers_.get(peerId);
		if (peer==null)
			return null;
		else return peer.address;
	}

	/**
	 * Add a peer to the known peer database assumed to be idempotent.
	 * @param peerId unique identifier of the peer.
	 * @param address socket address of the peer.
	 */
	public void setPeer(String peerId, InetSocketAddress address) {
		Peer peer = peers_.get(peerId);
		if (peer==null) {
			Logger.log("udp_chan", "register peer="+peerId+",addr="+DataFormatting.toString(address));
			peer = new Peer(address);
			peer.lastRcvd = System.currentTimeMillis();
			peers_.put(peerId, peer);
		}
		else if (!peer.address.equals(address)) {
			Logger.log("udp_chan", "change peer="+peerId+",addr="+DataFormatting.toString(address));
			peer.address = address;
		}
	}

	/**
	 * Return the known peers.
	 * @return a Set containing the know peer host ids.
	 */
	public Set<String> getPeers() {
		return peers_.keySet();
	}

	/**
	 * Returns the socket address of the local channel.
	 * @return the socket address of the local channel.
	 */
	public InetSocketAddress localAddress() {
		return (InetSocketAddress)socket_.getLocalSocketAddress();
	}

	/**
	 * Return the local port of the underlying socket.
	 * @return the local port of the underlying socket.
	 */
	public int localPort() {
		return socket_.getLocalPort();
	}

	// *****************************************************************************************
	// peer management

	/**
	 * Process an hello announce message.
	 * @param sender Host Id of the peer.
	 * @param received received for opt. (peerId or null)
	 * @param baddr beacon address where to reach the peer (if null, use packet data).
	 * @param gaddr gossiping address where to reach the peer (if null, use the beacon address).
	 */
	private void processHelloAnnounce(String sender, String received, String baddr,
			String gaddr, Message msg, InetSocketAddress packetAddr) {
		boolean is_new_ = !peers_.containsKey(sender);
		Logger.log("udp_chan","< (hello)" +
				" sdr="+sender+(received==null?"":",rcv="+received)+
				(baddr==null?"":",baddr="+baddr)+(gaddr==null?"":",gaddr="+gaddr)+
				(is_new_?" (new)":" (update)"));
		InetSocketAddress udp_sockaddr = packetAddr;
		if (baddr != null)
			udp_sockaddr = DataFormatting.toInetSocketAddress(baddr);
		setPeer(sender, udp_sockaddr);
		InetSocketAddress tcp_sockaddr = udp_sockaddr;
		if (gaddr != null)
			tcp_sockaddr = DataFormatting.toInetSocketAddress(gaddr);
		// open a TCP channel to the peer if none is known for it yet
		if (use_tcp && !manager_.hasPeer(sender))
			openChannel(sender, tcp_sockaddr);
		// answer a hello from a new peer that was not addressed to us
		if (sender_ != null && is_new_ && received==null)
			sender_.sendAnnounce(sender);
		// notify the upper protocol layers if not using a TCP channel
		if (manager_ == null || use_tcp)
			return;
		if (is_new_) manager_.peerDiscovered(sender, this);
		else manager_.peerConfirmed(sender);
	}

	/**
	 * Remove a peer whose presence is assumed to be false. Relevant notification messages
	 * will be processed by the upper ChannelManager instance.
	 * @param peerId ID of the peer.
	 */
	private void removePeer(String peerId) {
		// first check whether the peer is still present
		if (!peers_.containsKey(peerId)) return;
		// then check with the TCP server
		if (use_tcp)
			closeChannel(peerId);
		peers_.remove(peerId);
		if (manager_ != null)
			manager_.peerLost(peerId);
	}

	// only the host with the smaller id initiates the TCP channel
	private void openChannel(String peerId, InetSocketAddress peerAddr) {
		int cmp = hostId_.compareTo(peerId);
		Logger.log("udp_chan","localHost ("+hostId_+") < remoteHost ("+peerId+") = "+(cmp<0));
		if (cmp>=0) return;
		Logger.log("udp_chan", "attempting to open a new channel to "+DataFormatting.toString(peerAddr));
		try {
			TCP_Channel tcp_chan = new TCP_Channel(peerAddr, 5000, manager_);
			manager_.addChannel(tcp_chan);
			tcp_chan.open();
		} catch (Exception ex) {
			Logger.log("udp_chan", "warning: failed to open a TCP_Channel to "+DataFormatting.toString(peerAddr));
		}
	}

	// kills the TCP channel connected to the given peer
	private void closeChannel(String peerId) {
		if (manager_==null)	return;
		Channel chan = manager_.getChannelForPeer(peerId);
		if (chan != null) chan.close();
	}

	/**
	 * Process a bye announce message.
	 * @param sender Host Id of the peer (sender).
	 */
	private void processByeAnnounce(String sender) {
		Logger.log("udp_chan","< (bye) sdr="+sender);
		removePeer(sender);
	}

	/**
	 * Check if any peer has been notified as being out of sight.
	 */
	private void checkPeers() {
		if (latency_==0) return;
		long time_now = System.currentTimeMillis();
		synchronized(peers_) {
			Set<String> lost = new HashSet<String>();
			Peer peer;
			for (String peerId : peers_.keySet()) {
				peer = peers_.get(peerId);
				if ((time_now-peer.lastRcvd)/1000 > latency_)
					lost.add(peerId);
			}
			// remove lost entities
			if (!lost.isEmpty())
				Logger.log("udp_chan","discarding peers=["+DataFormatting.toString(lost, ",")+"]");
			for (String peerId : lost)
				removePeer(peerId);
		}
	}

	// *****************************************************************************************
	// packet processing methods

	/**
	 * Process a received packet as a descriptor packet.
	 * @param obj_bytes Byte array containing the object to be unmarshaled.
	 */
	private void processData(byte[] obj_bytes) throws Exception {
		// retrieve sender information
		Message msg = in_bufferizer_.fromBuffer(obj_bytes);
		Descriptor desc = msg.getDescriptor();
		String sender = desc.getAttribute("_sdr");
		if (sender==null) {
			Logger.log("udp_chan", "warning: sdr unspecified");
			return;
		}
		else if (sender.equals(hostId_))
			return;
		if (manager_ == null) {
			Logger.log("udp_chan", "warning: no message processor");
			return;
		}
		String btype = desc.getAttribute("_btype");
		if (btype != null) {
			if (btype.equals("hello"))
				processHelloAnnounce(sender, desc.getAttribute("_rcv"), desc.getAttribute("_baddr"),
						desc.getAttribute("_gaddr"), msg, lastRcvAddr_);
			else if (btype.equals("bye"))
				processByeAnnounce(sender);
		}
		Peer peer = peers_.get(sender);
		if (peer != null) peer.lastRcvd = System.currentTimeMillis();
		// beacon messages are only passed up in passthrough mode
		if (btype != null && !passthrough)
			return;
		manager_.process(msg);
		return;
	}

	// *****************************************************************************************
	// channel service methods

	/**
	 * The receiving method of the UDP_Channel thread.
	 */
	public void run() {
		isOpen_ = true;
		DatagramSocket socket = socket_;
		// resume beaconing activity
		if (sender_ != null) sender_.resume();
		
		while (true) {
			try {
				processData(receiveBytes());
			} catch (Exception ex) {
				// if an exception occurs on an open socket it is a rcv_failure
				if (isOpen_)
					Logger.log("udp_chan", "rcv_failure");
				// a datagram that cannot be read is dropped; the thread ends once its socket is closed
				if (!socket.isClosed())
					continue;
				if (isOpen_)
					close();
				break;
			}
		}
		isOpen_ = false;
		Logger.log("udp_chan","terminate");
	}
	
	private byte[] receiveBytes() throws IOException {
		DatagramPacket packet;
		packet = new DatagramPacket(new byte[MAX_BUFFER_SIZE], MAX_BUFFER_SIZE);
		// blocks until a packet is received
		socket_.receive(packet);
		// check the datagram packet contents
		int ibyte_offset = packet.getOffset(); // offset should be n = 0
		int ibyte_count = packet.getLength(); // can be n > 0
		// get the desc identified by the packet
		lastRcvAddr_ = (InetSocketAddress)packet.getSocketAddress();
		byte[] buffer = packet.getData();
		if (buffer[0] != COOKIE) {
			System.out.println("udp_chan.receiveBytes(): invalid cookie rcvd from "+packet.getSocketAddress());
			throw new IOException("Invalid cookie");
		}
		byte[] ebuffer = new byte[ibyte_count-1]; // -1 for the cookie removal
		DataBufferizer.copyBuffer(buffer, ibyte_offset+1, ebuffer, 0, ibyte_count-1);
		return ebuffer;
	}

	private void sendBytes(InetSocketAddress target_addr_, byte[] obj_bytes) throws IOException {
		try {
			DatagramPacket packet = new DatagramPacket(new byte[obj_bytes.length+1], obj_bytes.length+1);
			packet.setSocketAddress(target_addr_);
			byte[] buffer = packet.getData();
			buffer[0] = COOKIE;
			DataBufferizer.copyBuffer(obj_bytes, 0, buffer, 1, obj_bytes.length);
			packet.setLength(obj_bytes.length+1);
			socket_.send(packet);
		} catch (IOException ex) {
			System.out.println("UDP_Channel: could not send packet");
			throw ex;
		}
	}

	/**
	 * Open a socket connection. Invokes the start method of the channel thread.
	 */
	public void open() {
		if (isOpen_)
			return;
		Logger.log("udp_chan", "open "+this);
		// a channel closed before is reopened with a new socket, run by a new thread, once the
		// thread of the closed socket has ended: until then that socket still holds the port
		if (getState() != State.NEW) {
			try {
				if (socket_.isClosed())
					receiver_.join();
				init(localSocketAddr_, remoteSocketAddr_, intfAddr_, period_, use_tcp);
			} catch (Exception ex) {
				return;
			}
			receiver_ = new Thread(this);
			receiver_.start();
			return;
		}
		start();
	}

	/**
	 * Performs the required actions to close the socket in a proper way.
	 */
	public void close() {
		if (!isOpen_) return;
		Logger.log("udp_chan", "close "+this);
		if (sender_ != null) sender_.suspend();
		isOpen_ = false;
		try {
			interrupt();
			socket_.close();
		} catch (Exception ex) {
		}
		// close the TCP server if using TCP channels
		if (use_tcp)
			tcp_server_.close();
		// notify termination in case of an upper message processor
		if (manager_ != null) {
			for (String peerId : peers_.keySet())
				manager_.peerLost(peerId);
			manager_.channelClosed(this);
		}
		// clean the communication entities database
		peers_.clear();
	}

	/**
	 * Checks the state of the communication channel.
	 * @return the state of the communication channel.
	 */
	public boolean isOpen() {
		return isOpen_;
	}

	/**
	 * Writes a message to a communication endpoint.
	 * The data will be sent as udp outgoing datagram.
	 * @param msg message to be sent.
	 */
	public void write(Message msg) {
		if (!isOpen_) {
			Logger.log("udp_chan", "warning: channel closed");
			return;
		}
		Descriptor desc = msg.getDescriptor();
		String rcv = desc.getAttribute("_brcv");
		if (rcv != null) desc.removeAttribute("_brcv");
		else rcv = desc.getAttribute("_rcv");
		synchronized(this) { // should enforce send atomicity
			try {
				if (rcv==null)
					checkPeers();
				if (rcv == null && remoteSocketAddr_ == null) {
					Logger.log("udp_chan", "warning: rcv=null and no default target address");
					return;
				}
				Peer peer=null;
				InetSocketAddress sock_addr = null;
				if (rcv != null) {
					peer = peers_.get(rcv);
					if (peer == null) {
						Logger.log("udp_chan", "warning: unknown peer="+rcv);
						return;
					}
					sock_addr = peer.address;
				}
				else sock_addr = remoteSocketAddr_;
				sendBytes(sock_addr, out_bufferizer_.toBuffer(msg));
				// save the time of the last send operation
				if (peer != null)
					peer.lastSent = System.currentTimeMillis();
			} catch (Exception ex) {
				Logger.log("udp_chan","warning: tx failed (rcv="+rcv+")");
			}
		}
	}

	/**
	 * Display method.
	 * @return a textual representation of the UDP connection.
	 */
	public String toString() {
		return "UDP_Channel("+
				"local="+DataFormatting.toString(localSocketAddr_)+
				",remote="+DataFormatting.toString(remoteSocketAddr_)+
				(intfAddr_ == null ? "" : ",iface="+DataFormatting.toString(intfAddr_))+
				",period="+period_+(tcp_server_ != null ? ",use_tcp" : "")+")";
	}
}
