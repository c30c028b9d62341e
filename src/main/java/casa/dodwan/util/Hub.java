/*
 * Hands each written object to every registered virtual socket. Sockets join and leave through
 * addSocket and removeSocket, and all three methods lock the hub, so the set never changes while a
 * write is iterating over it.
 */
package casa.dodwan.util;

import java.util.HashSet;
import java.util.Set;

public class Hub<E> {
  private Set<VirtualSocket<E>> sockets_;
  public Verbosity verbosity;

  public Hub() {
    verbosity = new Verbosity();
    sockets_ = new HashSet<VirtualSocket<E>>();
  }


  public synchronized void addSocket(VirtualSocket<E> socket) {
    if (verbosity.isEnabled()) {
      System.out.println("Provider.addSocket(" + socket + ")");
    }
    sockets_.add(socket);
  }

  public synchronized void removeSocket(VirtualSocket<E> socket) {
    if (verbosity.isEnabled()) {
      System.out.println("Provider.removeSocket(" + socket + ")");
    }
    sockets_.remove(socket);
  }

  public synchronized void write(E e) {
    if (verbosity.isEnabled()) {
      System.out.println("Hub.write(" + e + ")");
    }

    for (VirtualSocket sock : sockets_) {
      // A socket that throws is reported and skipped, so the other sockets still receive the
      // object.
      try {
        sock.receive(e);
      }
      catch(Exception ex) {
        System.out.println("Hub.write(): " + ex);
      }
    }
  }
}
