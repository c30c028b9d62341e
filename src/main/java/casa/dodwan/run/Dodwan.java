/*
 * Builds one node's protocol stack and drives its lifecycle. The constructor may start an activity
 * monitor, opens a timestamped log file, then calls init. init creates the cache, environment,
 * transmission, gossiping, pub/sub and queue services in dependency order and registers gossiping
 * as a sink of the transmission dispatcher. There are two control layers: suspend/resume stop or
 * restart every service together with logging, while online/offline toggle only the network-facing
 * services and record the result in isOnline_. doWait and doNotify share lock_, so one thread can
 * block until another asks for shutdown.
 */
package casa.dodwan.run;

import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.gossip.GossipingService;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.queue.QueueService;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.ActivityMonitor;
import casa.dodwan.util.Console;
import casa.dodwan.util.Environment;
import casa.dodwan.util.LogManagement;
import casa.dodwan.util.Logger;
import casa.dodwan.util.RandomSeed;
import casa.dodwan.util.Service;
import casa.dodwan.util.StringGenerator;
import casa.dodwan.util.SystemEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The main controller of the protocol, sitting above the other services.
 * 
 */
public class Dodwan extends Service
{

   /**
    * Shared by the transmission and gossiping services; its peers are cleared whenever the node is
    * suspended or goes offline.
    */
   public Environment environment;

   public CacheService cacheService;

   public GossipingService gossipingService;

   private Console console_ = null;

   public PubSubService pubSubService;

   public TransmissionService transmissionService;

   public QueueService queueService;

   public LogManagement logManagement;

   /**
    * Monitor used only by doWait and doNotify.
    */
   private Object lock_ = new Object();

   /**
    * Set true only at the end of online() and set false by offline() and suspend(); it makes
    * repeated online/offline calls no-ops.
    */
   private boolean isOnline_ = false;

   public Dodwan() throws Exception
   {
      DodwanEnvironment conf = DodwanEnvironment.getInstance();
      long period = conf.activity_period;
      // A period of zero disables the monitor; otherwise it writes to
      // <directory>/log/<host>_activity.log.
      if ( period != 0 )
      {
         File dir = new File( conf.directory, "log" );
         File log = new File( dir, SystemEnvironment.host + "_activity.log" );
         ActivityMonitor activity = new ActivityMonitor( period, log );
         activity.start();
      }

      // The log file is opened before init so that the seed line init writes lands in it.
      resetLogger();
      init( SystemEnvironment.host, conf.directory );
   }

   public static void resetLogger()
   {
      resetLogger( null );
   }

   public static void resetLogger( String prefix )
   {
      SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd-HH-mm",
            Locale.ENGLISH );
      long now = System.currentTimeMillis();
      String date = formatter.format( now );
      // With prefix "p" on host "h" the name is p_h_<yyyy-MM-dd-HH-mm>.log; two resets within the
      // same minute produce the same file name.
      String prefixPart = prefix == null ? "" : prefix + "_";
      String filename = prefixPart + SystemEnvironment.host + "_" + date
            + ".log";
      File dir = new File( DodwanEnvironment.getInstance().directory, "log" );
      File file = new File( dir, filename );
      Logger.enable( file, true, SystemEnvironment.host );
      System.out.println( "Now logging in file " + file );
   }

   @Override
   public Console console()
   {
      // Created lazily here, but init also assigns it directly once every service exists.
      if ( console_ == null )
      {
         console_ = new DodwanConsole( this );
      }
      return console_;
   }

   private void init( String host, File state_dir ) throws Exception
   {
      String seed = "seed=" + RandomSeed.getSeed();
      Logger.log( "dodwan", seed );

      // init of the different modules
      StringGenerator.setSeed( host );
      // When state_dir is null, each service is given a null directory instead of a subdirectory.
      cacheService = new CacheService( state_dir == null ? null : new File(
            state_dir, "cache" ) );
      environment = new Environment();

      transmissionService = new TransmissionService( environment );

      gossipingService = new GossipingService( transmissionService,
            cacheService.cache, environment );

      // Gossiping must be registered as a dispatcher sink after both services exist, so that what
      // transmission receives reaches gossiping.
      transmissionService.dispatcher.addSink( gossipingService );

      pubSubService = new PubSubService( cacheService, gossipingService,
            state_dir == null ? null : new File( state_dir, "pubsub" ) );

      // The queue sits on pub/sub, which sits on cache and gossiping, so this creation order
      // cannot be rearranged.
      queueService = new QueueService( pubSubService, state_dir == null ? null
            : new File( state_dir, "queue" ) );

      // The queue service is not enabled here.
      transmissionService.enable();
      cacheService.enable();
      gossipingService.enable();
      pubSubService.enable();
      enable();

      // The console is built last because its constructor asks every service for its own
      // sub-console.
      console_ = new DodwanConsole( this );

      // After this the logger is on and pub/sub runs, but the node stays offline until online() is
      // called.
      resume();

      logManagement = new LogManagement( Dodwan.this, new File( state_dir,
            "log" ) );
   }

   @Override
   public void resume()
   {
      if ( verbosity.isEnabled() )
      {
         System.out.println( "Dodwan.resume()" );
      }
      super.resume();

      // suspend() disables the logger, so a resume after a suspend opens a new timestamped file.
      if ( !Logger.isEnabled() )
      {
         resetLogger();
      }
      Logger.log( "dodwan", "resume" );

      // Only pub/sub is restarted here; transmission, cache and gossiping wait for online().
      pubSubService.resume();
   }

   @Override
   public void suspend()
   {
      if ( verbosity.isEnabled() )
      {
         System.out.println( "Dodwan.suspend()" );
      }
      super.suspend();

      // Services stop top-down, from pub/sub to transmission, and isOnline_ is cleared so that a
      // later online() restarts the lower services.
      pubSubService.suspend();
      gossipingService.suspend();
      cacheService.suspend();
      transmissionService.suspend();
      environment.clearPeers();
      isOnline_ = false;

      // The suspend event is logged before the logger is turned off.
      if ( Logger.isEnabled() )
      {
         Logger.log( "dodwan", "suspend" );
         Logger.disable();
      }
   }

   public boolean isOnline()
   {
      return isOnline_;
   }

   public void online()
   {
      if ( isOnline_ )
      {
         return;
      }
      if ( verbosity.isEnabled() )
      {
         System.out.println( "Dodwan.online()" );
      }
      Logger.log( "dodwan", "online" );
      // Transmission comes up first, then there is a 200 ms pause before the others; an
      // interrupted sleep is ignored.
      transmissionService.resume();
      // short delay before resuming the other services
      try
      {
         Thread.sleep( 200 );
      } catch ( Exception e )
      {
      }

      cacheService.resume();
      gossipingService.resume();
      // don't resume pubSub here since it is already resumed
      isOnline_ = true;
   }

   public void offline()
   {
      if ( !isOnline_ )
      {
         return;
      }
      if ( verbosity.isEnabled() )
      {
         System.out.println( "Dodwan.offline()" );
      }
      // Going offline stops only gossiping and transmission; cache and pub/sub keep running.
      gossipingService.suspend();
      transmissionService.suspend();
      environment.clearPeers();
      Logger.log( "dodwan", "offline" );
      isOnline_ = false;
   }

   /**
    * Blocks until doNotify. An interrupt prints a message and returns, so the caller carries on as
    * if it had been notified. A notify sent before anyone waits is lost.
    */
   public void doWait()
   {
      synchronized ( lock_ )
      {
         try
         {
            lock_.wait();
         } catch ( InterruptedException e )
         {
            System.err.println( "Dodwan.doWait() failed" );
         }
      }
   }

   public void doNotify()
   {
      synchronized ( lock_ )
      {
         // notify wakes at most one waiting thread.
         lock_.notify();
      }
   }
}
