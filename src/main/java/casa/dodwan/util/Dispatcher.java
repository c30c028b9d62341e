/*
 * Fans each written element out to every registered sink, and is itself a Sink, so dispatchers can
 * be chained. Every method synchronizes on the dispatcher, so sinks cannot be added or removed
 * during a write, and getSinks hands out a copy.
 */
package casa.dodwan.util;

import java.util.HashSet;
import java.util.Set;

public class Dispatcher<E> implements Sink<E> {

  protected Set<Sink<E>> sinks_ = new HashSet<Sink<E>>();
  public Verbosity verbosity = new Verbosity();
  
  public synchronized void addSink(Sink<E> sink) {
      if (verbosity.isEnabled())
          System.out.println(this+"Dispatcher.addSink("+sink+")");
      sinks_.add(sink);
  }

  public synchronized Set<Sink<E>> getSinks() {
      if (verbosity.isEnabled())
          System.out.println(this+"Dispatcher.getSinks()");
      return new HashSet<Sink<E>>(sinks_);
  }

  public synchronized void removeSink(Sink<E> sink) {
      if (verbosity.isEnabled())
          System.out.println(this+"Dispatcher.removeSink("+sink+")");
      sinks_.remove(sink);
  }

  @Override
  public synchronized void write(E e) {
      if (verbosity.isEnabled()) {
          System.out.println(this+"Dispatcher.write("+e+")");
          System.out.println(this+"  Dispatcher has "+sinks_.size()+" client sinks");
      }
      // An exception from one sink is swallowed, and printed only when verbose, so the remaining
      // sinks still receive the element. The order among sinks follows the HashSet and is
      // unspecified.
      for (Sink<E> sink : sinks_) {
    	try {
          if (verbosity.isEnabled())
              System.out.println(this+"  Dispatcher writing to sink "+sink);
    	  sink.write(e);
    	} catch (Exception exc) {
              if (verbosity.isEnabled())
                  System.out.println(this+"  Dispatcher failed to write to sink "+sink+", exception: "+exc);
    	}
      }
  }
}
