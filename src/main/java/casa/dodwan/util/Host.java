package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains the state of an other Dodwan platform.
 *
 */
public class Host {
  public String id;   // unique ID

  public int pid = -1;
  public Catalog canProvide = new Catalog(); // remote matching document meta data
  public Catalog duplicates = new Catalog(); // local meta data replicated in remote
  public Catalog couldUse = new Catalog(); // local data of interest to remote
  public String expected = null;
  public Set<Descriptor> profile = new HashSet<Descriptor>();
  public long lastAnnounce = 0l;
  public int helloCnt = 0;
  public int lastAckedPid = 0;

  // Indicates whether the host is busy synchronizing with us
  public AtomicBoolean busy = new AtomicBoolean(false);

  public Host(String id) {
    this.id = id;
    this.lastAnnounce = System.currentTimeMillis();
  }
}
