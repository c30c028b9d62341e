/*
 * Sends single files over TCP and receives them into a directory. On the wire, a 2-byte name
 * length comes first, then the name bytes, then the file contents until the sender closes the
 * connection. run accepts connections and hands each to its own FileReceiver thread, which writes
 * the file under the target directory. sendFile is the matching client and needs no instance.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FileTransfer {

    ServerSocket   socket_;
    File           dir_;

    public class FileReceiver extends Thread {
        private Socket socket;
        private File dir;

        public FileReceiver(Socket socket, File dir) {
            this.socket = socket;
            this.dir = dir;
        }

        private void receiveFile(InputStream inputStream, File dir) throws Exception {
            byte[] buffer = new byte[1024];
            inputStream.readNBytes(buffer, 0,2);
            // This length prefix must match the one DataBufferizer.writeString places before the
            // name in sendFile.
            short length = DataBufferizer.readShort(buffer,0);
            
            inputStream.readNBytes(buffer, 0,length);
            // Keep only the last path element so the file stays inside dir
            String filename = new File(new String(buffer,0,length)).getName();
            
            File file = new File(dir,filename);
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // Everything after the name, up to end of stream, becomes the file contents.
                inToOut(inputStream,outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            inputStream.close();
            
            System.out.println("Received file "+file);
        }

        @Override
        public void run() {
            try {
                receiveFile(socket.getInputStream(), dir);
            } catch (Exception e) {
                System.err.println("Transmission failed on socket " + socket);
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    public FileTransfer(int receivingPort, File dir) throws Exception {
        if (!dir.exists()) dir.mkdirs();
        dir_ = dir;
        socket_ = new ServerSocket(receivingPort);
    }

    public void run() {
        Socket socket = null;
        // Loops until the server socket is closed. Each accepted connection is served on a new
        // thread, so one slow transfer does not block the others. An accept failure is logged and
        // the loop continues.
        while (!socket_.isClosed()) {
            try {
                socket = socket_.accept();
                new FileReceiver(socket, dir_).start();
            } catch (Exception e) {
                System.err.println("Transmission failed on socket "+socket);
            }
        }
    }

    private static void inToOut(InputStream i, OutputStream o) throws Exception {
        byte[] buffer = new byte[1024];
        // Copies until read returns -1 at end of stream, at most 1024 bytes per chunk.
        for (int l=i.read(buffer); l>0; l=i.read(buffer))
            if (l>0) o.write(buffer,0,l);
    }
    
    public static void sendFile(File file, InetSocketAddress receiverAddress)
        throws Exception {
        Socket socket = new Socket();
        try {
            // Waits at most 2000 ms for the connection to be established.
            socket.connect(receiverAddress,2000);
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = new FileInputStream(file);
            try {
                int filesize = (int)file.length();
                String filename = file.getName();
                byte[] buffer = new byte[1024];
                DataBufferizer.writeString(filename, buffer, 0);
                // Sends only the header: the 2-byte length prefix plus the name, which is what
                // receiveFile reads before the contents.
                outputStream.write(buffer, 0, filename.length()+2);
                inToOut(inputStream,outputStream);
            } finally {
                inputStream.close();
            }
            outputStream.flush();
        } finally {
            // Closing the socket ends the stream for the receiver, which is how it knows the file
            // is complete.
            socket.close();
        }
        System.out.println("File "+file+" sent to "+receiverAddress);
    }

    /**
     * Runs a receiver. The first argument is the target directory and the second is the listening
     * port.
     */
    public static void main(String[] args) throws Exception {
        if (args.length!=2) {
        	System.err.println("Syntax: FileTransfer [directory] [port]");
            System.exit(1);
        }
        File dir = new File(args[0]);
        int  receivingPort = Integer.parseInt(args[1]);
        new FileTransfer(receivingPort,dir).run();
    }

}
