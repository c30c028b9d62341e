/*
 * Daemon entry point. main builds a dodwand from the command line, starts it as a thread, blocks
 * in Dodwan.doWait until doNotify is called by the shutdown console command, the termination
 * thread or the shutdown hook, then deletes the pid and cport files and exits. The constructor
 * reads the options, sets the random seed, creates Dodwan, puts its console under "d" in a root
 * Console, optionally exposes that console over TCP with the port recorded in a file, and runs a
 * command file. run waits for the begin time, schedules the end time, brings the node online and
 * may feed console commands from a file or stdin.
 */
package casa.dodwan.run;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.RandomSeed;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.TCPConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;

public class dodwand extends Thread
{

   /**
    * Accessed by the shutdown hook and the termination thread as well as by main.
    */
   public Dodwan dodwan = null;

   private String ifile = null;

   private String cfile = null;

   private Console console = null;

   private File pid_file = null;

   private File cport_file = null;

   /**
    * Epoch times in milliseconds; -1 means the option was not given.
    */
   private long begin = -1;

   private long end = -1;

   private long seed = -1;

   /**
    * Makes clear() do its work once, since the hook, the termination thread and main can all call
    * it.
    */
   private boolean cleared = false;

   private class ShutdownHook extends Thread
   {

      private dodwand wrapper_;

      public ShutdownHook( dodwand wrapper )
      {
         wrapper_ = wrapper;
      }

      @Override
      public void run()
      {
         try
         {
            System.out.println( "Got a termination signal" );
            // The node goes offline before the files are removed, and doNotify then releases main.
            wrapper_.dodwan.offline();

            wrapper_.clear();
            wrapper_.dodwan.doNotify();

         } catch ( Exception e )
         {
            e.printStackTrace();
         }
      }
   }

   private class TerminationThread extends Thread
   {
      private long wait_;

      private dodwand wrapper_;

      public TerminationThread( long wait, dodwand wrapper )
      {
         wait_ = wait;
         wrapper_ = wrapper;
      }

      @Override
      public void run()
      {
         try
         {
            // An end time that has already passed gives a wait of zero or less, and the thread
            // returns without stopping anything.
            if ( wait_ <= 0 )
            {
               return;
            }
            sleep( wait_ );
            System.out.println( "Terminating as planned" );
            wrapper_.dodwan.offline();
            wrapper_.clear();
            wrapper_.dodwan.doNotify();
         } catch ( Exception e )
         {
         }
      }
   }

   public dodwand( String[] argv ) throws Exception
   {
      // get all arguments
      if ( ArgumentParsing.searchIndex( "-h", argv ) != -1 )
      {
         exit( 0 );
      }

      try
      {
         // Any failure, including an absent option, leaves the value at -1.
         begin = ArgumentParsing.searchLong( "-begin", argv );
      } catch ( Exception e )
      {
         begin = -1;
      }

      try
      {
         end = ArgumentParsing.searchLong( "-end", argv );
      } catch ( Exception e )
      {
         end = -1;
      }

      try
      {
         seed = ArgumentParsing.searchLong( "-seed", argv );
      } catch ( Exception e )
      {
         // Without -seed the current time is used; the seed is set before Dodwan is built, so init
         // logs it.
         seed = System.currentTimeMillis();
      }
      RandomSeed.setSeed( seed );

      try
      {
         cfile = ArgumentParsing.searchString( "-c", argv );
      } catch ( Exception e )
      {
         cfile = null;
      }

      try
      {
         ifile = ArgumentParsing.searchString( "-i", argv );
      } catch ( Exception e )
      {
         ifile = null;
      }

      DodwanEnvironment conf = DodwanEnvironment.getInstance();
      conf.displayProperties();

      // This file is not written here; clear() deletes it if it exists.
      pid_file = new File( conf.directory, "pid" );

      System.out.println( "Instantiation of Dodwan on " + SystemEnvironment.host );
      dodwan = new Dodwan();

      console = new Console();
      console.addSubConsole( "d", "[d]odwan", dodwan.console() );

      int cport = conf.console_port;
      // A port of -1 disables the TCP console. A port of 0 lets the system choose, and the chosen
      // port is read back and written to the cport file.
      if ( cport != -1 )
      {
         TCPConsole tcp = new TCPConsole( console, cport );
         if ( cport == 0 )
         {
            cport = tcp.getLocalPort();
         }
         System.out.println( "A console is now listening to port TCP#" + cport );
         cport_file = new File( conf.directory, "cport" );
         PrintStream out = new PrintStream( cport_file );
         out.println( cport );
         out.close();
      }

      // parse the command file if necessary
      if ( cfile != null )
      {
         System.out.println( "Parsing command file " + cfile );
         // The command file runs in the constructor, that is, before run() brings the node online.
         console.parseCommandFile( cfile, System.out );
      }
   }

   @Override
   public void run()
   {
      Runtime.getRuntime().addShutdownHook( new ShutdownHook( this ) );
      if ( begin != -1 )
      {
         System.out.println( "Deferring start until " + new Date( begin ) );
         long now = System.currentTimeMillis();
         long wait = begin - now;
         // A begin time in the past gives no wait; an interrupted sleep simply starts early.
         if ( wait > 0 )
         {
            try
            {
               Thread.sleep( wait );
            } catch ( Exception e )
            {
            }
         }
      }

      if ( end != -1 )
      {
         long now = System.currentTimeMillis();
         // For example, an end 90000 ms from now gives a wait of 90000 ms and a termination after
         // a minute and a half.
         long wait = end - now;
         System.out.println( "Will stop in " + DataFormatting.to_hh_mm_ss( wait ) );
         TerminationThread t = new TerminationThread( wait, this );
         t.start();
      }

      // The node goes online only after any deferred start.
      dodwan.online();

      if ( ifile != null )
      {
         System.out.println( "Input from " + ifile );
         BufferedReader in;
         PrintStream out = System.out;
         // "-" reads stdin once until end of input. Any other name is reopened after each end of
         // file, so a fifo can receive commands repeatedly; the loop ends only when opening or
         // reading throws.
         boolean keep = !ifile.equals( "-" );
         try
         {
            do
            {
               if ( keep )
               {
                  in = new BufferedReader( new FileReader( ifile ) );
               }
               else
               {
                  in = new BufferedReader( new InputStreamReader( System.in ) );
               }
               console.parseCommandStream( in, out, true );
               if ( keep )
               {
                  in.close();
               }
            } while ( keep );
         } catch ( Exception e )
         {
            System.out.println( "Failed to open " + ifile );
         }
      }
   }

   public void clear()
   {
      if ( cleared )
      {
         return;
      }

      // The pid reference is set to null after deletion; the cleared flag stops a second call from
      // reaching this line.
      if ( pid_file.exists() )
      {
         try
         {
            pid_file.delete();
            System.out.println( "File " + pid_file + " deleted" );
            pid_file = null;
         } catch ( Exception e )
         {
            e.printStackTrace();
         }
      }

      if ( cport_file != null && cport_file.exists() )
      {
         try
         {
            cport_file.delete();
            System.out.println( "File " + cport_file + " deleted" );
            cport_file = null;
         } catch ( Exception e )
         {
            e.printStackTrace();
         }
      }
      cleared = true;
   }

   public static void exit( int status )
   {
      // Every exit through this method prints the syntax first.
      help();
      Command.exit( status );
   }

   public static void help()
   {
      System.out
            .println( "\nSyntax: dodwand [-h] [-c file] [-i (-|fifo file)] [-seed value] [-begin time (ms)] [-end time (ms)] -Dkey=value ..." );
      System.out.println( "  -h: help" );
      System.out
            .println( "  -c: command file (read once at startup)" );
      System.out.println( "  -i: interactive mode, with a console taking either stdin or a fifo file as input (default: no console)" );
      System.out.println( "  -seed:  seed for the random generator" );
      System.out.println( "  -begin: deferred start time (EPOCH in ms)" );
      System.out.println( "  -end:   termination time (EPOCH in ms)" );
   }

   public static void main( String[] argv ) throws Exception
   {
      dodwand d = new dodwand( argv );
      // The constructor ran on the main thread; run executes on the new thread while main blocks
      // until notified.
      d.start();
      d.dodwan.doWait();
      d.clear();
      System.out.println( "DoDWAN terminated" );
      System.out.flush();
      System.exit( 0 );
   }
}
