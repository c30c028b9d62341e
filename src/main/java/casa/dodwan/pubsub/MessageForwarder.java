/*
 * Forwards each message it processes to a fixed TCP address, opening one connection per message.
 * process reads the payload back from the PubSubService and wraps it with its descriptor in a
 * Message. It then serializes that Message with the shared bufferizer and sends it as one bundle
 * before the socket closes.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.Stream_IO;
import casa.dodwan.util.Processor;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MessageForwarder implements Processor<Descriptor> {
  private InetSocketAddress addr_;
  private PubSubService pubsub_;

  private MessageBufferizer bufferizer_ = new MessageBufferizer();

  public MessageForwarder(InetSocketAddress addr, PubSubService pubsub) {
    addr_ = addr;
    pubsub_ = pubsub;
  }

  public void process(Descriptor descriptor) throws Exception {
    System.out.println("Forwarding msg to "+ addr_);

    try (Socket s = new Socket(addr_.getAddress(), addr_.getPort())) {
      OutputStream os = s.getOutputStream();

      String mid = descriptor.getDocumentId();
      byte[] data = pubsub_.getAsBytes(mid);

      Message msg = new Message(descriptor, data);     

      Stream_IO.sendBundle(os, bufferizer_.toBuffer(msg));
      os.flush();

    } catch (Exception e) {
      System.out.println("MessageForwarder: failed to send msg to " + addr_);
    }
    
  }


  public String toString() {
    return "MessageForwarder(address=" + addr_ + ")";
  }
}
