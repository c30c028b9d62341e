/*
 * Joins two TCP sockets with two StreamPipe threads, one per direction. Each pipe reads the peer
 * id from its side's handshake. The two pipes then meet at a two-party barrier and proceed only if
 * the Environment still considers the two ids peers. After that the handshake is forwarded, the
 * connection is reported as established, and message bundles are relayed. Every bundle re-checks
 * peering and may carry a _simtag that sets both ends' status. Any end of either pipe closes the
 * whole relay once.
 */
package casa.dodwan.hub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.StreamSender;
import casa.dodwan.net.Stream_IO;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CyclicBarrier;

public class SocketRelay
{
  private class StreamPipe extends Thread
  {
    private Socket inSocket_;
    private Socket outSocket_;
    private SocketRelay relay_;
    public String peerId = null;
    boolean running = false;

    public StreamPipe(Socket in, Socket out, SocketRelay relay) throws Exception
    {
      inSocket_ = in;
      outSocket_ = out;
      relay_ = relay;
    }

    /**
     * Reads a 2-byte prefix and a bundle whose leading string is the peer id. Both are forwarded
     * unchanged only once the peering check passes. A failed check leaves peerId null, which run()
     * treats as a rejected connection.
     */
    private void parseHandshake(InputStream in, OutputStream out) throws Exception
    {
      byte[] lenBuffer = Stream_IO.receiveBytes(in, 2);
      byte[] buffer = Stream_IO.receiveBundle(in);
      peerId = DataBufferizer.readString(buffer, 0);
      
      // Ensures both pipes have set their peerId before connectivity is checked; a side that never
      // sends its handshake blocks the other pipe here.
      relay_.barrier.await();
      
      if(relay_.checkConnectivity() == false)
      {
        Logger.log("relay", "Discarding connection");
        peerId = null;
        return;
      }
      
      Stream_IO.sendBytes(out, lenBuffer);
      Stream_IO.sendBundle(out, buffer);
    }
    
    private void runBytewise(InputStream in, OutputStream out) throws Exception
    {
      byte[] buffer = new byte[1024];
      int readCount = in.read(buffer);

      while (readCount != -1)
      {
        relay_.checkConnectivity();
        out.write(buffer, 0, readCount);
        readCount = in.read(buffer);
      }
    }

    /**
     * Each bundle is decoded only to inspect its descriptor and is forwarded as the original
     * bytes. A failed peering check closes the sockets, so the next receive or send throws and the
     * loop ends.
     */
    private void runMessagewise(InputStream in, OutputStream out) throws Exception
    {
      MessageBufferizer mbufferizer = new MessageBufferizer();

      byte[] buffer;
      
      synchronized (this)
      {
        while (true)
        {
          buffer = Stream_IO.receiveBundle(in);
          Logger.log("relay", "< [" + buffer.length + "] via " + this);
          
          relay_.checkConnectivity();
          
          Message msg = mbufferizer.fromBuffer(buffer);

          Descriptor d = msg.getDescriptor();
          String simTag = d.getAttribute("_simtag");
          
          // A simulation tag applies to both the sender and the receiver named in the message.
          if(simTag != null)
          {
            String source = d.getAttribute("_sdr");
            String receiver = d.getAttribute("_rcv");
            relay_.processSimTag(source, receiver, simTag);
          }
          
          
          Logger.log("relay", "  > " + msg.getDescriptor());

          StreamSender streamSender = new StreamSender(out, buffer);
          streamSender.run();
        }
      }
    }

    @Override
    public void run()
    {
      InputStream in = null;
      OutputStream out = null;

      try
      {
        in = inSocket_.getInputStream();
        out = outSocket_.getOutputStream();
      } catch (Exception e)
      {
        Logger.log("relay", "error: failed to start " + this);
        return;
      }
      
      running = true;

      try
      {
        // Any exception during handshake or relaying falls through to close(), so a pipe never
        // outlives its relay.
        parseHandshake(in, out);
        
        if(peerId == null)
        {
          close();
          return;
        }
        
        relay_.notifyConnectionStatus(true);
        
        runMessagewise(in, out);
      } 
      catch (Exception e)
      {
      }

      close();
    }

    /**
     * Dropping relay_ makes repeated calls from run() and its error path do nothing.
     */
    public void close()
    {
      running = false;
      
      if(relay_ != null)
      {
        relay_.close();
        inSocket_ = null;
        outSocket_ = null;
        relay_ = null;
      }
    }

    @Override
    public String toString()
    {
      return "Pipe("
          + DataFormatting.toString(((InetSocketAddress) inSocket_
              .getRemoteSocketAddress()))
          + " => "
          + DataFormatting.toString(((InetSocketAddress) outSocket_
              .getRemoteSocketAddress())) + ")";
    }
  }

  private Socket sock1_;
  private StreamPipe pipe1_;
  private Socket sock2_;
  private StreamPipe pipe2_;
  private boolean isClosed_ = false;
  private Environment env_;
  /**
   * Two parties, one per pipe, so the handshake check waits for both directions.
   */
  protected CyclicBarrier barrier;

  public SocketRelay(Socket sock1, Socket sock2, Environment env) throws Exception
  {
    sock1_ = sock1;
    sock2_ = sock2;
    env_ = env;
    // Created before the pipes start, because their handshakes await on it.
    barrier = new CyclicBarrier(2);
    
    Logger.log("relay", "creating " + this);
    pipe1_ = new StreamPipe(sock1_, sock2_, this);
    pipe2_ = new StreamPipe(sock2_, sock1_, this);
    pipe1_.start();
    pipe2_.start();
  }

  /**
   * isClosed_ makes this idempotent when both pipes close it. The disconnection notice is sent
   * before the pipes are dropped because it reads their peer ids.
   */
  public synchronized void close()
  {
    if (isClosed_)
      return;

    isClosed_ = true;
    Logger.log("relay", "closing " + this);
    notifyConnectionStatus(false);

    try
    {
      sock1_.close();
    } catch (Exception e)
    {
    }
    try
    {
      sock2_.close();
    } catch (Exception e)
    {
    }

    sock1_ = null;
    pipe1_ = null;

    sock2_ = null;
    pipe2_ = null;
  }
  
  /**
   * Reports nothing until both handshakes have set a peer id.
   */
  public synchronized void notifyConnectionStatus(boolean connected)
  {
    if(pipe1_.peerId == null || pipe2_.peerId == null)
      return;
    
    env_.setConnectionStatus(pipe1_.peerId, pipe2_.peerId, connected);
  }

  /**
   * Checks whether the two nodes are still attached together (closes the relay if not)
   */
  public synchronized boolean checkConnectivity()
  {
    boolean areConnected = env_.arePeers(pipe1_.peerId, pipe2_.peerId);

    if(areConnected == false)
    {
      close();
    }
    
    return areConnected;
  }
  
  public synchronized void processSimTag(String source, String receiver, String simTag)
  {
    Logger.log("relay", "tagging " + source + " and " + receiver);
    env_.setNodeStatus(source, simTag);
    env_.setNodeStatus(receiver, simTag);
  }

  @Override
  public String toString()
  {
    return "SocketRelay("
        + (pipe1_ == null ? "" : pipe1_.peerId + "/")
        + DataFormatting.toString(((InetSocketAddress) sock1_
            .getRemoteSocketAddress()))
        + " <=> "
        + (pipe2_ == null ? "" : pipe2_.peerId + "/")
        + DataFormatting.toString(((InetSocketAddress) sock2_
            .getRemoteSocketAddress())) + ")";
  }
}
