/*
 * Passes each written document first to every registered listener, then to the wrapped sink if one
 * is set. A listener that throws ends the call, so later listeners and the sink do not receive
 * that document.
 */
package casa.dodwan.util;

public class ListenableSink<DOCTYPE>
  extends Listenable<SinkListener<DOCTYPE>>
  implements Sink<DOCTYPE> {
  private Sink<DOCTYPE> sink_ = null;

  /**
   * Creates a new instance of ListenableSink
   * 
   * @param sink_
   * @exception Exception 
   */
  public ListenableSink(Sink<DOCTYPE> sink_)
    throws Exception {
    super();
    this.sink_ = sink_;
  }

  public void setSink(Sink<DOCTYPE> sink_) {
    this.sink_= sink_;
  }

  public void write(DOCTYPE doc)
    throws Exception {
    for (SinkListener<DOCTYPE> listener : getListeners()) {
      listener.write(doc);
    }

    if (sink_ != null) {
      sink_.write(doc);
    }
  }
}
