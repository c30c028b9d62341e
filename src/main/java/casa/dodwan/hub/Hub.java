/*
 * Runs a UDP relay that receives every message through a passthrough channel and forwards it to
 * peers according to the Environment. A unicast message goes out only if sender and receiver are
 * peers. A message with no receiver goes out once per online peer of its sender. Hello beacons
 * register the sender as a Node. A beacon carrying a gossiping address gets a TCP proxy port on
 * the hub, and the beacon is rewritten to point at that port. The thread's own loop purges nodes
 * not heard from within latency seconds. The nodes_ map is only touched while holding the
 * environment's monitor.
 */
package casa.dodwan.hub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.net.ChannelManager;
import casa.dodwan.net.UDP_Channel;
import casa.dodwan.net.browseInterfaces;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Logger;
import casa.dodwan.util.PresenceListener;
import casa.dodwan.util.Processor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Hub extends Thread implements Processor<Message>, PresenceListener
{
  /**
   * Also used as the lock that serialises message processing and purging.
   */
  public Environment environment;
  /**
   * Seconds of silence after which a node is purged.
   */
  public long latency = 60;
  /**
   * Seconds between two purge passes.
   */
  public long period = 10;

  /**
   * Per-sender record: last hello time, plus an optional TCP proxy whose accept loop runs on its
   * own thread.
   */
  private class Node extends Thread
  {
    /**
     * Milliseconds since the epoch of the last hello; 0 until the first one arrives.
     */
    public long lastSeen = 0;
    public ServerSocket server = null;
    private String gaddr_ = null;
    private InetSocketAddress gossipingAddr_ = null;
    /**
     * Relays currently carrying traffic through this proxy; concurrent because the accept thread
     * adds while clear() may iterate.
     */
    private Set<SocketRelay> relays_ = ConcurrentHashMap.newKeySet();

    public Node()
    {
    }
    
    /**
     * A hello repeating the same gossiping address returns early, so the proxy and its relays
     * survive. A changed address first tears down the old server and relays.
     */
    public void createProxy(String addr)
    {
      if (addr.equals(gaddr_))
        return;
      
      clear();
     
      try
      {
        gaddr_ = addr;
        gossipingAddr_ = DataFormatting.toInetSocketAddress(addr);
        // Port 0 lets the OS pick a free port; that port is advertised to other nodes through the
        // rewritten _gaddr.
        server = new ServerSocket(0);
        Logger.log("hub", "creating proxy socket on port " + server.getLocalPort() + " for peer " + addr);
      } catch (Exception e)
      {
        System.out.println(e);
        e.printStackTrace();
      }
      
      // The new thread executes this Node's run(), i.e. the accept loop below.
      Thread thread = new Thread(this);
      setName("node-" + addr);
      thread.start();
    }

    @Override
    public void run()
    {
      if (server == null)
        return;

      // clear() closing the server makes accept() throw and isClosed() true, which ends the loop.
      while (!server.isClosed())
      {
        Socket s1 = null;
        try
        {
          s1 = server.accept();
          String s = DataFormatting.toString((InetSocketAddress) s1.getRemoteSocketAddress());
          Logger.log("hub", "cx accepted from " + s + ", connecting to " + gaddr_);
          // Each accepted client gets its own outbound connection to the node's real gossiping
          // address; the SocketRelay starts piping both directions immediately.
          Socket s2 = new Socket(gossipingAddr_.getAddress(), gossipingAddr_
              .getPort());
          SocketRelay relay = new SocketRelay(s1, s2, environment);
          relays_.add(relay);
        } catch (Exception e)
        {
          // s1 is null when accept() itself failed, so only an accepted-but-unrelayed client
          // socket is closed here.
          if (s1 != null)
          {
            Logger.log("hub", "cx to " + gaddr_ + " failed (" + e + ")");
            try
            {
              s1.close();
            } catch (Exception e2)
            {
            }
          }
        }
      }

      Logger.log("hub", "proxy socket port " + server.getLocalPort()
          + " closed");
    }

    /**
     * Closing the server stops the accept loop; each live relay is closed so no proxied traffic
     * outlives the node.
     */
    public void clear()
    {
      if (server == null)
        return;
      
      Logger.log("hub", "clearing proxy socket listening on " + server.getLocalPort());
      
      try
      {
        server.close();
      } catch (Exception e)
      {
      }

      for (SocketRelay relay : relays_)
      {
        relay.close();
      }
      relays_.clear();
    }
  }

  private boolean dirMode_ = false;
  /**
   * Keyed by the _sdr attribute of received messages.
   */
  private Map<String, Node> nodes_ = new HashMap<String, Node>();
  private UDP_Channel channel_;
  private ChannelManager manager_;
  private InetAddress localAddr_ = null;

  public Hub(int port, Environment env, boolean dirMode) throws Exception
  {
    resetLogger();
    localAddr_ = browseInterfaces.getInet4Address();
    
    Logger.log("hub", "local="  + DataFormatting.toString(localAddr_) + " for TCP-based gossiping (if any)");
    
    manager_ = new ChannelManager(this, this);

    // Listens on the IPv6 wildcard address at the given UDP port; the channel manager hands
    // incoming messages to process().
    channel_ = new UDP_Channel(new InetSocketAddress("::", port), null, null,
        0, false, manager_);

    channel_.passthrough = true;
    manager_.addChannel(channel_);
    
    dirMode_ = dirMode;
    // Assigned before open() so that the first delivered message already finds an environment to
    // lock on.
    environment = env;
    channel_.open();
  }

  public static void resetLogger()
  {
    Logger.enable(null, true, "hub");
  }

  /**
   * elapsed is truncated to whole seconds: with latency 60, a node silent for 61.5 s gives 61 and
   * is purged, one silent for 60.9 s gives 60 and is kept. Sources are collected first because
   * removeNode mutates nodes_ during the scan.
   */
  private void purgeOldNodes()
  {
    long now = System.currentTimeMillis();
    
    synchronized(environment)
    {
      Set<String> purgeSet = new HashSet<String>();
  
      for (String source : nodes_.keySet())
      {
        long lastSeen = nodes_.get(source).lastSeen;
        long elapsed = (now - lastSeen) / 1000;
  
        if (elapsed > latency)
        {
          purgeSet.add(source);
          Logger.log("hub", " purge " + source + " (elapsed=" + elapsed + " sec)");
        }
      }
  
      for (String source : purgeSet)
      {
        removeNode(source);
      }
    }
  }

  /**
   * The environment entry is deleted even when no Node object exists for the source.
   */
  private void removeNode(String source)
  {
    Node node = nodes_.get(source);
    
    if (node != null)
    {
      node.clear();
      nodes_.remove(source);
    }
    
    environment.deleteNode(source);
  }

  /**
   * waits periodically within an infinite loop for the time it must check and
   * remove inactive devices
   */
  @Override
  public void run()
  {
    try
    {
      while (true)
      {
        // Sleeps before the first pass, so no purge happens during the first period.
        Thread.sleep(this.period * 1000);
        purgeOldNodes();
      }
    } catch (Exception e)
    {
      System.out.println("Hub.run(): " + e);
    }
  }

  private void processHelloBeacon(String source, boolean newNode, Descriptor descriptor)
  {
    String baddr = descriptor.getAttribute("_baddr");
    String gaddr = descriptor.getAttribute("_gaddr");
    Logger.log("hub", "< sdr=" + source + " (hello) " + (baddr == null ? "" : baddr) + (gaddr == null ? "" : gaddr));
    
    // Only a sender absent from nodes_ is marked online here; repeated hellos just refresh
    // lastSeen.
    if (newNode)
      environment.setNode(source, true);
    
    Node node = nodes_.get(source);
    
    if (node == null)
    {
      node = new Node();
      nodes_.put(source, node);
    }
    
    if (gaddr != null)
    {
      node.createProxy(gaddr);
    }
    
    node.lastSeen = System.currentTimeMillis();

    // In directory mode a present _baddr is replaced by the address the UDP channel sees for the
    // sender; otherwise _baddr is stripped before forwarding.
    if (dirMode_)
    {
      InetSocketAddress remoteAddr = channel_.remoteAddress(source);
      
      if (baddr != null)
      {
        descriptor.setAttribute("_baddr", DataFormatting.toString(remoteAddr));
      }
    } else
    {
      descriptor.removeAttribute("_baddr");
    }
    
    // Points other nodes at the hub's IPv4 address and proxy port instead of the sender's own
    // gossiping address.
    if (gaddr != null && node.server != null)
      descriptor.setAttribute("_gaddr", DataFormatting.toString(localAddr_) + ":" + node.server.getLocalPort());
  }
  
  /**
   * distributes a message to its receiver, or to all online peers of its sender
   */
  @Override
  public void process(Message msg) throws Exception
  {
    Descriptor descriptor = msg.getDescriptor();
    String key = descriptor.getKey();
    String source = descriptor.getAttribute("_sdr");
    String receiver = descriptor.getAttribute("_rcv");
    String btype = descriptor.getAttribute("_btype");

    if (source == null)
    {
      Logger.log("hub", "warning: sdr=null (msg discarded)");
      return;
    }
    
    synchronized(environment)
    {
      boolean isHelloBeacon = false;
      boolean isDupNode = false;
      boolean isByeBeacon = false;

      if (btype != null)
      {
        isHelloBeacon = btype.equals("hello");
        
        if (isHelloBeacon)
        {
          // Tested before processHelloBeacon inserts the node, so it is true only for a sender
          // already known.
          isDupNode = nodes_.containsKey(source);
        }
        
        isByeBeacon = btype.equals("bye");
      }

      Logger.log("hub", "< sdr=" + source + ",rcv=" + receiver
          + (isHelloBeacon ? " (hello)" : "") + (isDupNode ? " [dup]" : "")
          + (isByeBeacon ? " (bye)" : ""));

      if (isHelloBeacon)
      {
        processHelloBeacon(source, !isDupNode, descriptor);
      }
      
      // An explicit _rcv means unicast; otherwise the message is fanned out to the sender's online
      // peers.
      if (receiver != null)
      {
        // forward only if source and receiver are peers
        if (environment.arePeers(source, receiver))
        {
          Logger.log("hub", "  > sdr=" + source + ",rcv=" + receiver);
          channel_.write(msg);
        }
      }else
      {
        Collection<String> peers = environment.getPeers(source);
        Set<String> filteredPeers = new HashSet<String>();
        
        for(String peer:peers)
        {
          if(environment.isOnline(peer))
          {
            filteredPeers.add(peer);
          }
        }

        if (!filteredPeers.isEmpty())
        {
          // Logs the full peer list, including offline peers that are not sent to.
          Logger.log("hub", "  > sdr=" + source + ",rcv=" + DataFormatting.toString(peers, ","));
          
          // The same descriptor is mutated per copy, so _brcv names a different peer on each write
          // and keeps the last one afterwards.
          for (String attach : filteredPeers)
          {
            descriptor.setAttribute("_brcv", attach);
            channel_.write(msg);
          }
        }
      }
    }
  }

  /**
   * Presence callbacks: a peer appearing is added as online, while a peer vanishing is only marked
   * offline and keeps its entry.
   */
  @Override
  public void addPeer(String addr)
  {
    Logger.log("hub", "Hub.addPeer(" + addr + ")");
    environment.addNode(addr, true);
  }

  @Override
  public void removePeer(String addr)
  {
    Logger.log("hub", "Hub.removePeer(" + addr + ")");
    environment.setNode(addr, false);
  }

  @Override
  public void updatePeer(String addr)
  {
  }

  @Override
  public void clearPeers()
  {
  }
}
