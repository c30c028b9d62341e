package casa.dodwan.util;

import casa.dodwan.message.Message;

import java.util.HashMap;

/**
 * An object of this class is a sink which observes messages received by the sink. 
 * It keeps some statistics also. Hence, this object works like a probe.
 *
 */
public class Monitor 
  implements Sink<Message> {

  // All messages exchanged
  private int allMessages_ = 0;
  // The described name associated with this monitor 
  private String name_;
  // The sink towards which messages are forwarded
  private Sink<Message> out_ = null;
  // Message count per service type exchanged through this monitor
  private HashMap<String,Integer> services_ = new HashMap<String,Integer>();

  // Number of messages, exchanged during the current step
  private int stepMessages_ = 0;
  // Message count per service type during the current step
  private HashMap<String,Integer> stepServices_ = new HashMap<String,Integer>();

  /**
   * Creates a new instance of Monitor to sniff incoming messages
   * 
   * @param name
   * the name associated with this monitor
   */
  public Monitor(String name) {
    name_ = name;
  }

  /**
   * Creates a new instance of Monitor to sniff incoming messages.
   * After processing, messages are sent in a given sink.
   * 
   * @param name
   * the name associated with this monitor
   * @param sink_
   * the sink towards which messages are sent
   */
  public Monitor(String name, Sink<Message> sink_) {
    name_ = name;
    out_ = sink_;
  }

  public int getAllMessages() { return allMessages_; }

  public String getName() { return name_; }

  public int getServices(String serviceType) { 
    if (services_.get(serviceType) != null) {
      int serviceType_count =  services_.get(serviceType).intValue();
      System.out.println("Monitor : "+serviceType+" "+serviceType_count);
      return serviceType_count;
    } else {
      return 0;
    }
  }

  public int getStepMessages() { return stepMessages_; }

  public int getStepServices(String serviceType) {
    int masc_count = 0;
    if (stepServices_.get(serviceType) != null) {
      masc_count =  stepServices_.get(serviceType).intValue();
      System.out.println("Monitor : "+serviceType+" "+masc_count);
      stepServices_.put(serviceType, new Integer(0));
      stepMessages_ = 0;
    }

    return masc_count;
  }

  public String toHtml() {
    return name_+"masc.util.Monitor : TODO ecrire la m\u00e9thode";
  }

  public void write(Message e) 
    throws Exception {
    // Keep statistics on the messages going through the sink
    String st = e.getDescriptor().getServiceType();

    if (!services_.containsKey(st)) {
      services_.put(st, new Integer(1));
      stepServices_.put(st, new Integer(1));
    } else {
      // Service already announced, increase counters...
      int i = services_.get(st).intValue();
      i ++;
      services_.put(st, new Integer(i));

      int j = stepServices_.get(st).intValue();
      j ++;
      stepServices_.put(st, new Integer(j));
    }

    allMessages_ ++;
    stepMessages_ ++;

    if (out_ != null)
      out_.write(e);
  }                                                           
}
