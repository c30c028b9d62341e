package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;

/**
 * Serves a console on a TCP port: one session per connection, run on the connection's streams.
 */
public class ConsoleServer extends Thread {

	private ServerSocket server_;

	private Console console_;

	/**
	 * Port 0 takes any free port; getLocalPort() tells which.
	 */
	public ConsoleServer(int port, Console console) throws IOException {
		server_ = new ServerSocket(port);
		console_ = console;
	}

	public int getLocalPort() {
		return server_.getLocalPort();
	}

	public void run() {
		while (!server_.isClosed()) {
			try {
				final java.net.Socket socket = server_.accept();
				Thread session = new Thread() {
					public void run() {
						serve(socket);
					}
				};
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// the server socket is closed
			}
		}
	}

	private void serve(java.net.Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintStream out = new PrintStream(socket.getOutputStream(), true);
			console_.parseCommandStream(in, out, true);
			socket.close();
		} catch (IOException e) {
			System.out.println("ConsoleServer: session failed (" + e + ")");
		}
	}

	public void close() {
		try {
			server_.close();
		} catch (IOException e) {
		}
	}
}
