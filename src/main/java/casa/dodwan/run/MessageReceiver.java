/*
 * Standalone program that subscribes to a DoDWAN pub/sub service and saves each delivered message
 * as a file. The constructor parses -d, -p, -a or -f, and -lp, opens a server socket and draws a
 * random subscription key. run registers a shutdown hook and sends a "do ps add" command, carrying
 * the local address, either over TCP to the -a address or into the -f fifo. It then accepts
 * connections without end, giving each one to a ClientHandler thread that decodes a single message
 * and writes its payload into the directory. The subscription is removed by the shutdown hook or
 * when the accept loop fails.
 */
package casa.dodwan.run;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.Stream_IO;
import casa.dodwan.net.browseInterfaces;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.DataFormatting;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Simple class to collect notifications from the PubSubService using a simple
 * socket-based server.
 */
public class MessageReceiver extends Thread
{
   private ServerSocket server_;

   private String key_;

   private File dir_;

   private String pattern_;

   /**
    * One instance is shared by every ClientHandler thread.
    */
   private MessageBufferizer bufferizer_ = new MessageBufferizer();

   /**
    * The address advertised in the subscription: an IPv4 address of a local interface plus the
    * listening port.
    */
   private InetSocketAddress localAddr_;

   /**
    * When both are given, remoteAddr_ takes precedence over fifo_ in sendCommand.
    */
   private InetSocketAddress remoteAddr_ = null;

   private String fifo_ = null;

   /**
    * Runs at JVM exit and sends the removal command for this receiver's key.
    */
   private class ShutdownHook extends Thread
   {

      private MessageReceiver receiver_;

      public ShutdownHook( MessageReceiver receiver )
      {
         receiver_ = receiver;
      }

      @Override
      public void run()
      {
         receiver_.removeSubscription();
      }
   }

   /**
    * Each accepted connection carries exactly one message.
    */
   private class ClientHandler extends Thread
   {
      private Socket socket_;

      private File dir_;

      public ClientHandler( Socket socket, File dir )
      {
         socket_ = socket;
         dir_ = dir;
      }

      @Override
      public void run()
      {
         Descriptor descriptor = null;
         byte[] payload = null;
         try
         {
            byte[] buffer = Stream_IO.receiveBundle( socket_.getInputStream() );
            // The socket is closed as soon as the bundle has been read; nothing is sent back to
            // the sender.
            socket_.close();
            Message m = bufferizer_.fromBuffer( buffer );
            descriptor = m.getDescriptor();
            payload = m.getPayload();
         } catch ( Exception e )
         {
            System.out.println( "Failed to receive message" );
            try
            {
               socket_.close();
            } catch ( Exception e2 )
            {
               // ignore
            }
            return;
         }

         // The "src" attribute is required; the document id or the "file" attribute supplies the
         // rest of the file name.
         String source = descriptor.getAttribute( "src" );
         String local_id = descriptor.getDocumentId();
         String file = descriptor.getAttribute( "file" );
         String fid;

         if ( source == null )
         {
            System.out.println( "Discard: unknown source" );
            return;
         }

         System.out.println( "Received message " + local_id + " from " + source );

         // Source "n1" with id "42" is saved as "n1_42"; the same source with file "a.txt" is
         // saved as "n1_a.txt".
         if ( file == null )
         {
            /*
             * The message doesn't contains a file. We save it in a file using
             * the source and the message id.
             */
            fid = source + "_" + local_id;
            System.out.println( "This message does not contain a file. Saving in "
                  + fid );
         }
         else
         {
            /*
             * The message contain a file. We save the file in a file using the
             * source and the name of the file.
             */
            fid = source + "_" + file;
            System.out.println( "This message contains a file named " + file
                  + ", saving in " + fid );
         }

         try
         {
            File f = new File( dir_, fid );
            // The check uses canonical paths, so a "file" attribute such as "../x" resolves
            // outside dir_ and the message is discarded.
            if ( !isInside( dir_, f ) )
            {
               System.out.println( "Discard: invalid file name " + fid );
               return;
            }
            // PrintStream(File) creates or truncates the file, so a later message with the same
            // source and name replaces the earlier one.
            PrintStream stream = new PrintStream( f );
            stream.write( payload );
            stream.flush();
            stream.close();
         } catch ( Exception e )
         {
            System.out.println( "Failed to write " + fid );
            try
            {
               socket_.close();
            } catch ( Exception e2 )
            {
               // ignore
            }
         }
      }

   }

   @SuppressWarnings("resource")
   public MessageReceiver( String[] argv ) throws Exception
   {
      // No arguments or a leading -h prints the syntax and exits with status 1.
      if ( argv.length == 0 || ( argv[0].equals( "-h" ) ) )
      {
         help();
      }

      String dir = null;

      try
      {
         // -d and -p are both mandatory; if either is missing or malformed the process exits with
         // status 1.
         dir = ArgumentParsing.searchString( "-d", argv );
         pattern_ = ArgumentParsing.searchString( "-p", argv );
      } catch ( ArgumentNotFoundException a )
      {
         System.out.println( a );
         System.exit( 1 );
      } catch ( ArgumentParsingException e )
      {
         System.out.println( e );
         System.exit( 1 );
      }

      try
      {
         try
         {
            // -a and -f are each optional here, but the check below requires at least one of them;
            // a malformed value exits.
            remoteAddr_ = DataFormatting.toInetSocketAddress( ArgumentParsing
                  .searchString( "-a", argv ) );
         } catch ( ArgumentNotFoundException a )
         {
            // remoteAddr_ not set
         }

         try
         {
            fifo_ = ArgumentParsing.searchString( "-f", argv );
         } catch ( ArgumentNotFoundException a )
         {
            // fifo_ not set
         }

      } catch ( ArgumentParsingException e )
      {
         System.out.println( e );
         System.exit( 1 );
      }

      if ( fifo_ == null && remoteAddr_ == null )
      {
         System.out.println( "Missing argument: neead at least -a or -f." );
         System.exit( 1 );
      }

      dir_ = new File( dir );
      // The directory must already exist; it is not created.
      if ( !dir_.isDirectory() )
      {
         System.out.println( "Invalid directory " + dir );
         System.exit( 1 );
      }

      // Without -lp the port is 0 and the system picks a free one, whose number is read back
      // because it goes into the advertised address.
      int lport = 0;
      try
      {
         lport = ArgumentParsing.searchInt( "-lp", argv );
      } catch ( ArgumentNotFoundException a )
      {

      } catch ( ArgumentParsingException e )
      {
         System.out.println( e );
         System.exit( 1 );
      }

      server_ = new ServerSocket( lport );
      if ( lport == 0 )
      {
         lport = server_.getLocalPort();
      }

      localAddr_ = new InetSocketAddress( browseInterfaces.getInet4Address(), lport );
      System.out.println( "Now listening to port #" + lport );
      System.out.println( "Files will be saved in " + dir_ );

      // The key is "mr_" followed by a random integer from 0 to 9999.
      key_ = "mr_" + ( (int) ( Math.random() * 10000 ) );
   }

   private static boolean isInside( File dir, File f ) throws IOException
   {
      String base = dir.getCanonicalPath();
      String path = f.getCanonicalPath();
      // A separator is appended so that a directory /out does not accept /output/x, whose path
      // also starts with "/out".
      String prefix = base.endsWith( File.separator ) ? base : base
            + File.separator;
      return path.startsWith( prefix );
   }

   protected void removeSubscription()
   {
      System.out.println( "Removing subscription " + key_ + " for pattern: " + pattern_ );

      // Removal identifies the subscription by its key alone.
      String cmd = "do ps rem " + key_;
      sendCommand( cmd );
   }

   protected void setSubscription()
   {
      System.out.println( "Setting subscription " + key_ + " for pattern: " + pattern_ );
      // The pattern and the address are inserted as they are into a single command line.
      String cmd = "do ps add -k " + key_ + " -desc " + pattern_ + " -a "
            + DataFormatting.toString( localAddr_ );
      sendCommand( cmd );
   }

   private void sendCommand( String cmd )
   {
      // Each command opens a new connection, writes one line and closes without reading a reply.
      // In fifo mode the fifo is opened, written and closed for each command. Failures are only
      // printed.
      if ( remoteAddr_ != null )
      {
         try
         {
            Socket socket = new Socket( remoteAddr_.getAddress(),
                  remoteAddr_.getPort() );
            PrintWriter pw = new PrintWriter( socket.getOutputStream() );
            pw.println( cmd );
            pw.flush();
            socket.close();
         } catch ( Exception e )
         {
            System.out.println( "Failed to send command to " + remoteAddr_ );
         }
      }
      else if ( fifo_ != null )
      {
         try
         {
            PrintWriter pw = new PrintWriter( fifo_ );
            pw.println( cmd );
            pw.flush();
            pw.close();
         } catch ( Exception e )
         {
            System.out.println( "Failed to write command in " + fifo_ );
         }
      }
   }

   @Override
   public void run()
   {
      // The hook is registered before the subscription is set, so a termination at any later point
      // still sends the removal.
      Runtime.getRuntime().addShutdownHook( new ShutdownHook( this ) );
      try
      {
         setSubscription();
         System.out.println();
         // The loop ends only when accept throws; the server is then closed and the subscription
         // removed.
         while ( true )
         {
            Socket socket = server_.accept();
            ClientHandler h = new ClientHandler( socket, dir_ );
            h.start();
         }
      } catch ( Exception e )
      {
         System.out.println( "Closing socket " + server_ );
         try
         {
            server_.close();
         } catch ( Exception e2 )
         {
            // ignore
         }
         try
         {
            removeSubscription();
         } catch ( Exception e2 )
         {
            // ignore
         }
         e.printStackTrace();
      }
   }

   public void help()
   {
      System.out
            .println( "Syntax: MessageReceiver [-d dir] [-p pattern] [-a  addr|-f fifo] {-lp local port}" );
      System.exit( 1 );
   }

   /**
    * Main method -- creates and runs a message receiver.
    */
   public static void main( String[] argv ) throws Exception
   {
      // run is called directly, so the receiver runs on the main thread rather than as a separate
      // thread.
      new MessageReceiver( argv ).run();
   }

}
