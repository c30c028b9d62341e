package casa.dodwan.util;

/**
 * A filter is a sink that is a decorator for an other sink. Every time an
 * object is received by a filter, it is forwarded to the filtered sink iff this
 * object matches a given selector. Otherwise, it is ignored.
 */
public class Filter<E>
  implements Sink<E>, SinkListener<E> {
  private Selector<E> selector_;
  private Sink<E> sink_;
  public Verbosity verbosity = new Verbosity();

  /**
   * Creates a new instance of Filter
   */
  public Filter(Sink<E> sink_, Selector<E> selector) {
    setSink(sink_);
    setSelector(selector);
  }

  public Selector<E> getSelector() { return selector_; }

  public Sink<E> getSink() { return sink_; }

  public void setSelector(Selector<E> selector_) { this.selector_ = selector_; }

  public void setSink(Sink<E> sink_) { this.sink_ = sink_; }

  /**
   * Receive.
   * 
   * @param e
   *                the object to receive.
   * @exception Exception
   *                    if the object cannot be received.
   */
  public void write(E e)
    throws Exception {
    boolean isMatched = (selector_ == null ? true : selector_.isMatchedBy(e));

    if (verbosity.isEnabled()) {
      System.out.println("Filter.write()" + e + ")");
      System.out.println("  Selector is matched: " + isMatched);
    }

    if (isMatched) {
      sink_.write(e);
    }
  }
}
