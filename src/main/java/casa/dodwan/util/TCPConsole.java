package casa.dodwan.util;

//=============================================================
/**
 * This class defines a standard TCP Console used by several services.
 */
public class TCPConsole
{

	/**
	 * A Console bound to a TCP Server.
	 */
	private Console console_ = null;

	/**
	 * A TCP Server to wrap the console.
	 */
	private ConsoleServer server_ = null;

	/**
	 * Instantiates a TCP Console wrapping a Console with a sub-console on a given port.
	 */
	public TCPConsole(String consolename, String subconsolename, Console subconsole, int consoleport)
	{
		// The sub-console is registered in a fresh top-level Console, which is what gets served.
		Console console = new Console();
		console.addSubConsole(consolename, subconsolename, subconsole);
		init(console, consoleport);
	}

	/**
	 * Instantiates a TCP Console wrapping a Console on a given port.
	 */
	public TCPConsole(Console console, int consoleport)
	{
		init(console, consoleport);
	}

	/**
	 * Returns the local TCP port to which the TCP Console is bound.
	 */
	public int getLocalPort()
	{
		if (server_ == null)
		{
			return -1;
		}
		return server_.getLocalPort();
	}

	/**
	 * Initializes the object according to the Console and the local TCP port to which it is bound.
	 */
	private void init(Console console, int consoleport)
	{
		console_ = console;
		// Set on every console served over TCP, before the server starts.
		console_.quitAllowed(true);
		try
		{
			server_ = new ConsoleServer(consoleport, console_);
			// Daemon thread, so the console server does not keep the JVM alive.
			server_.setDaemon(true);
			server_.start();
		} catch (Exception exception)
		{
			// On failure the error is only printed; server_ stays null and getLocalPort() returns
			// -1.
			System.err.println("TCPConsole: could not initiate a console server on TCP port #" + consoleport);
		}
	}

	/**
	 * Returns the console bound to the TCP server.
	 */
	public Console getConsole()
	{
		return console_;
	}

	/**
	 * Closes the TCP connection.
	 */
	public void close()
	{
		// Does nothing when init() could not create the server.
		if (server_ != null)
			server_.close();
	}
}
//=============================================================
