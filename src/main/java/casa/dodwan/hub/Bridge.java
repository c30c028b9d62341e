/*
 * Hosts a set of named domains that share one cache service and drives their life cycle together.
 * Construction may start an activity monitor, then opens a timestamped log file, seeds the string
 * generator with the host id, and creates the cache and console before resuming. suspend and
 * offline push that state down to the cache and to every domain, online resumes them, and resume
 * restarts logging. doWait and doNotify let one thread block until the console's quit wakes it.
 */
package casa.dodwan.hub;

import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.ActivityMonitor;
import casa.dodwan.util.Console;
import casa.dodwan.util.Domain;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Service;
import casa.dodwan.util.StringGenerator;
import casa.dodwan.util.SystemEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Bridge extends Service {
  public casa.dodwan.util.Environment environment;
  public CacheService cacheService;
  /**
   * Keyed by domain id; each entry also has a sub-console registered under the same id.
   */
  private Map<String, Domain> domains_ = new HashMap<String, Domain>();
  private Console console_ = null;
  private Object lock_ = new Object();
  private boolean isOnline_ = false;
  /**
   * An empty descriptor, added to the local gossiping profile of every domain created here.
   */
  private Descriptor pattern = new Descriptor();

  public Bridge() throws Exception {
    DodwanEnvironment environment = DodwanEnvironment.getInstance();
    
    long activityPeriod = environment.activity_period;
    // A period of 0 turns the activity monitor off.
    if(activityPeriod != 0) {
      File logDirectory = new File(environment.directory, "log");
      String fileName = SystemEnvironment.host + "_activity.log";
      File file = new File(logDirectory, fileName);
      ActivityMonitor monitor = new ActivityMonitor(activityPeriod, file);
      monitor.start();
    }
        
    resetLogger();
    
    String hostId = SystemEnvironment.host;
    File directory = environment.directory;
    init(hostId, directory);
  }

  public static void resetLogger() {    
    DodwanEnvironment environment = DodwanEnvironment.getInstance();
    File logDirectory = new File(environment.directory, "log");
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.ENGLISH);
    long time = System.currentTimeMillis();
    // The name carries the time down to the minute, so a call in a later minute opens a new file.
    String fileName = SystemEnvironment.host + "_" + format.format(time) + ".log";
    File file = new File(logDirectory, fileName);
    Logger.enable(file, true, SystemEnvironment.host);     
    System.out.println("Now logging in file " + file);
  }
  
  public Console console() {
    // Normally already set by init; a console is created here only if the field is still null.
    if(console_ == null)
      console_ = new BridgeConsole(this);
    return console_;
  }

  private void init(String host, File directory) throws Exception {
    StringGenerator.setSeed(host);
    // Without a directory, the cache is given null as its location.
    cacheService = new CacheService(directory == null ? null : new File(directory, "cache"));
    enable();
    console_ = new BridgeConsole(this);
    resume();

  }


  public void addDomain(String id) {
    // A duplicate id is logged and ignored, and the existing domain is kept.
    if(domains_.containsKey(id)) {
      Logger.log("bridge", "warning: domain " + id + " already exists");
      return;
    }
    Domain domain;
    try {
      Logger.log("bridge", "add domain " + id);
      domain = new Domain(cacheService);
      domain.gossipingService.addToLocalProfile(pattern);
    } catch(Exception exception) {
      // If creation fails, nothing is registered, so no sub-console or map entry is left behind.
      System.out.println("Failed to create domain");
      return;
    }
    console_.addSubConsole(id, "[" + id + "]", domain.console());
    domains_.put(id, domain);
    // A domain added while the bridge is suspended stays suspended until a later online.
    if(!isSuspended())
      domain.resume();
  }

  public void removeDomain(String id) {
    if(!domains_.containsKey(id)) {
      Logger.log("bridge", "warning: domain " + id + " does not exist");
      return;
    }
    Logger.log("bridge", "remove domain " + id);
    Domain domain = domains_.get(id);
    // The domain is suspended before it leaves the console and the map.
    domain.suspend();
    console_.removeSubConsole(id);
    domains_.remove(id);
  }

  public Set<String> getDomains() {
    // The map's live key view, so later adds and removes show through it.
    return domains_.keySet();
  }

  public Domain getDomain(String id) {
    return domains_.get(id);
  }

  public void resume() {
    if(verbosity.isEnabled())
      System.out.println("Bridge.resume()");
    super.resume();

    // Restores the log that suspend turns off, in a fresh file.
    if(!Logger.isEnabled())
      resetLogger();
    Logger.log("bridge", "resume");
  }

  public void suspend() {
    if(verbosity.isEnabled())
      System.out.println("Bridge.suspend()");
    // Suspends the cache and every domain; isOnline_ is not changed here.
    super.suspend();
    cacheService.suspend();
    for(Domain domain : domains_.values())
      domain.suspend();
    if(Logger.isEnabled()) {
      Logger.log("bridge", "suspend");
      Logger.disable();
    }
  }

  public boolean isOnline() {
    return isOnline_;
  }
    
  public void online() {
    // Returns at once if already online, so repeated calls do not resume everything twice.
    if(isOnline_)
      return;
    if(verbosity.isEnabled())
      System.out.println("Bridge.online()");
    Logger.log("bridge", "online");
    // Domains resume before the cache; offline stops the cache first, in the reverse order.
    for(Domain domain : domains_.values())
      domain.resume();
    cacheService.resume();
    isOnline_ = true;
  }
    
  public void offline() {
    if(!isOnline_)
      return;
    if(verbosity.isEnabled())
      System.out.println("Bridge.offline()");
    cacheService.suspend();
    for(Domain domain : domains_.values())
      domain.suspend();
    Logger.log("bridge", "offline");
    isOnline_ = false;
  }
    
  public void doWait() {
    synchronized(lock_) {
      try {
        // Blocks until doNotify, which BridgeConsole.quit calls; an interrupt prints a message and
        // returns.
        lock_.wait();
      } catch(InterruptedException exception) {
        System.err.println("Bridge.doWait() failed");
      }
    }
  }
    
  public void doNotify() {
    synchronized(lock_) {
      // Wakes a single waiting thread.
      lock_.notify();
    }
  }
}
