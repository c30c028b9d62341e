/*
 * Text command interface for a Dodwan instance. The constructor attaches the consoles of the
 * transmission, cache, gossiping, pub/sub and queue services under short keys. processCommand
 * routes each line by the prefix of its first word to a handler and passes anything unmatched to
 * the base Console. Most handlers check the argument count, print help on a mismatch, and then
 * call Dodwan, Logger or the node's LogManagement.
 */
package casa.dodwan.run;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.SystemEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;

/**
 * DoDWAN command line interface skeleton.
 * 
 */
public class DodwanConsole extends Console
{
   public Dodwan dodwan_;

   public DodwanConsole( Dodwan dodwan )
   {
      dodwan_ = dodwan;

      prompt_ = "% ";

      // Each service must already exist and expose its console, which is why Dodwan creates this
      // console at the end of init.
      addSubConsole( "t", "[t]ransmission", dodwan_.transmissionService
            .console() );
      addSubConsole( "ca", "[ca]che", dodwan_.cacheService.console() );
      addSubConsole( "g", "[g]ossiping", dodwan_.gossipingService.console() );
      addSubConsole( "ps", "[ps]", dodwan_.pubSubService.console() );
      addSubConsole( "q", "[q]", dodwan_.queueService.console() );

   }

   @Override
   public void help( String tab, PrintStream out )
   {
      out.println( tab + "[su]spend / [resu]me\n" + tab + "[on]line / [off]line\n" + tab
            + "[n]ame\n" + tab + "[c]learLogFiles\n" + tab
            + "[u]ploadLogFiles [hostname] [port]\n" + tab
            + "[req]uestLog <-h host> <-p pattern> <-l hh:mm:ss>\n" + tab
            + "[rese]tLogger <fname>\n" + tab + "[l]og <string>\n" + tab
            + "[st]atus\n" + tab + "[shutdown]\n" );
      subHelp( tab, out );
   }

   @Override
   public void processCommand( String[] argv, BufferedReader in, PrintStream out )
   {

      // Matching is by prefix and in this order, so any word beginning with "n", "l" or "u" is
      // taken as name, log or upload (for example "list x" logs "x "). "re" alone matches no
      // branch. "shutdown" must be typed in full, so "shut" falls through to the base Console. The
      // sub-console keys t, ca, g, ps and q begin with letters that no branch here tests.
      if ( argv[0].startsWith( "on" ) )
      {
         online( argv, out );
      }
      else if ( argv[0].startsWith( "off" ) )
      {
         offline( argv, out );
      }
      else if ( argv[0].startsWith( "cl" ) )
      {
         clearLogFiles( argv, out );
      }
      else if ( argv[0].startsWith( "l" ) )
      {
         log( argv, out );
      }
      else if ( argv[0].startsWith( "n" ) )
      {
         out.println( SystemEnvironment.host );
      }
      else if ( argv[0].startsWith( "su" ) )
      {
         suspend( argv, out );
      }
      else if ( argv[0].startsWith( "req" ) )
      {
         requestLog( argv, out );
      }
      else if ( argv[0].startsWith( "resu" ) )
      {
         resume( argv, out );
      }
      else if ( argv[0].startsWith( "rese" ) )
      {
         resetLogger( argv, out );
      }
      else if ( argv[0].startsWith( "st" ) )
      {
         status( argv, out );
      }
      else if ( argv[0].startsWith( "u" ) )
      {
         uploadLogFiles( argv, out );
      }
      else if ( argv[0].startsWith( "shutdown" ) )
      {
         shutdown( argv, out );
      }
      else
      {
         super.processCommand( argv, in, out );
      }
   }

   public void requestLog( String[] argv, PrintStream stream )
   {

      /*
       * args: -h host -p pattern -l hh:mm:ss; default period: 5 minutes
       */

      String host;
      String pattern;
      // The default lifetime is 300 × 1000 = 300000 ms, five minutes. A missing -l keeps it, while
      // a missing -h or -p aborts through Command.missingArgument.
      long lifetime = 300 * 1000L;

      host = null;
      pattern = null;

      try
      {
         host = ArgumentParsing.searchString( "-h", argv );
         pattern = ArgumentParsing.searchString( "-p", argv );

         try
         {
            lifetime = ArgumentParsing.search_hh_mm_ss( "-l", argv );
         } catch ( ArgumentNotFoundException e )
         {
         }
      } catch ( ArgumentNotFoundException e )
      {
         Command.missingArgument( e );
         return;
      } catch ( ArgumentParsingException e )
      {
         Command.parsingException( e );
         return;
      } catch ( Exception e )
      {
         stream.println( e );
      }
      // The lifetime is passed in milliseconds, as returned by search_hh_mm_ss.
      dodwan_.logManagement.sendRequest( host, pattern, lifetime );

   }

   public void resume( String[] argv, PrintStream stream )
   {
      // resume, suspend, online, clearLogFiles and shutdown accept only the command word itself.
      if ( argv.length != 1 )
      {
         help( "", stream );
         return;
      }
      dodwan_.resume();
   }

   public void suspend( String[] argv, PrintStream stream )
   {
      if ( argv.length != 1 )
      {
         help( "", stream );
         return;
      }
      dodwan_.suspend();
   }

   public void online( String[] argv, PrintStream stream )
   {
      if ( argv.length != 1 )
      {
         help( "", stream );
         return;
      }
      dodwan_.online();
   }

   public void offline( String[] argv, PrintStream stream )
   {
      // Unlike the other handlers, extra words are ignored here.
      dodwan_.offline();
   }

   public void log( String[] argv, PrintStream stream )
   {
      if ( argv.length <= 1 )
      {
         help( "", stream );
         return;
      }
      // The words after the command are joined with a trailing space: "l a b" logs "a b ".
      String s = "";
      for ( int i = 1; i < argv.length; i++ )
      {
         s += argv[i] + " ";
      }
      Logger.log( "dodwan", s );
   }

   public void status( String[] argv, PrintStream stream )
   {
      // Reports only the online flag, so a suspended node shows as offline.
      stream.println( "DoDWAN is " + ( dodwan_.isOnline() ? "online" : "offline" ) );
   }

   public void clearLogFiles( String[] argv, PrintStream stream )
   {
      if ( argv.length != 1 )
      {
         help( "", stream );
         return;
      }
      stream.println( "Clearing log files" );
      // Clears the files under <directory>/log.
      Logger.clear( new File( DodwanEnvironment.getInstance().directory, "log" ) );
   }

   public void uploadLogFiles( String[] argv, PrintStream stream )
   {
      if ( argv.length != 3 )
      {
         help( "", stream );
         return;
      }
      String host = argv[1];
      // A non-numeric port makes Integer.parseInt throw NumberFormatException out of this handler.
      int port = Integer.parseInt( argv[2] );
      InetSocketAddress addr = new InetSocketAddress( host, port );
      stream.println( "Uploading log files to " + addr );
      Logger.upload( new File( DodwanEnvironment.getInstance().directory, "log" ),
            addr );
   }

   public void resetLogger( String[] argv, PrintStream stream )
   {
      // Accepts zero or one extra word; that word becomes the log file name prefix.
      if ( argv.length > 2 )
      {
         help( "", stream );
         return;
      }
      stream.println( "Resetting logger" );
      if ( argv.length == 1 )
         Dodwan.resetLogger();
      else
         Dodwan.resetLogger( argv[1] );
   }

   public void shutdown( String[] argv, PrintStream stream )
   {
      if ( argv.length != 1 )
      {
         help( "", stream );
         return;
      }

      // Wakes the thread blocked in Dodwan.doWait; in dodwand.main that thread then removes its
      // files and exits the process.
      dodwan_.doNotify();

   }
}
