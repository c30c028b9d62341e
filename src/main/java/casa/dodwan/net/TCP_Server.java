package casa.dodwan.net;

import casa.dodwan.message.Message;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Logger;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

public class TCP_Server extends Thread implements Channel {
  private int port_;
  /** Server socket allowing to accept new connections. */
  private ServerSocket socket_;
  /** Reference to the upper ChannelManager entity. */
  private ChannelManager manager_;
  /** Channel states */
  private boolean isOpen_ = false;
  /** The thread accepting connections: this one, then a new one after each reopening. */
  private Thread acceptor_ = this;

  public static String getSyntax() {
    return "[-lp localPort]";
  }

  /**
   * Constructor allowing to instanciate a TCP_Server using data contained in
   * the args member.
   */
  public TCP_Server(String[] args, ChannelManager manager) throws Exception {
    int lp = 0;

    try {
      lp = ArgumentParsing.searchInt("-lp", args);
    } catch (ArgumentNotFoundException ex) { // use default value
    }
    init(lp, manager);
  }

  public TCP_Server(int lp, ChannelManager manager) throws Exception {
    init(lp, manager);
  }

  public void init(int localPort, ChannelManager manager) throws Exception {
    port_ = localPort;
    manager_ = manager;
    socket_ = new ServerSocket(port_);
    Logger.log("tcp_server", "init " + this);
  }

  public int getPort() {
    return socket_.getLocalPort();
  }

  public void open() {
    if (isOpen_)
      return;
    // a server closed before listens again on its port, from a new thread, once the previous
    // thread has ended: until then the closed socket still holds the port
    if (getState() != State.NEW) {
      try {
        acceptor_.join();
        socket_ = new ServerSocket(socket_.getLocalPort());
      } catch (Exception ex) {
        Logger.log("tcp_server", "open failed (" + ex + ")");
        return;
      }
      acceptor_ = new Thread(this);
      acceptor_.start();
    } else
      start();
    isOpen_ = true;
  }

  public void close() {
    Logger.log("tcp_server", "close " + this);
    try {
      socket_.close();
    } catch (Exception ex) {
    }
    isOpen_ = false;
  }

  public boolean isOpen() {
    return isOpen_;
  }

  public Set<String> getPeers() {
    return null;
  }

  public void write(Message msg) {
  }

  public void run() {
    try {
      while (!socket_.isClosed()) {
        Socket in_socket = socket_.accept();
        Logger.log("tcp_server", "cx_accept (channel=" + in_socket + ")");
        TCP_Channel channel = new TCP_Channel(in_socket, manager_);
        if (manager_ != null)
          manager_.addChannel(channel);
        channel.start();
      }
    } catch (Exception ex) {
      Logger.log("tcp_server", "socket closed");
    }
  }

  public String toString() {
    return ((socket_ == null || socket_.isClosed()) ? "TCP_Server()"
        : ("TCP_Server(" + "local=" + DataFormatting.toString(socket_.getInetAddress()) + ":" + socket_.getLocalPort()
            + ")"));
  }
}
