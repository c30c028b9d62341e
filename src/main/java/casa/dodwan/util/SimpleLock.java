/*
 * Acts as a machine-wide lock by binding a server socket one below the configured console port;
 * only one process can bind it, and the lock lasts while the static socket stays open.
 */
package casa.dodwan.util;

import casa.dodwan.config.DodwanEnvironment;

import java.io.IOException;
import java.net.ServerSocket;

//=============================================================
// Simple Lock
//-------------------------------------------------------------
public class SimpleLock
{

	private static ServerSocket serverSocket_ = null;

	//-------------------------------------------------
	//@return true if the lock was successful
	//-------------------------------------------------

	public static boolean tryLock()
	{
		// With a console port of 8000, the lock uses port 7999.
		int port = DodwanEnvironment.getInstance().console_port - 1;
		try
		{
			serverSocket_ = new ServerSocket(port);
			return true;
		} catch (IOException exception)
		{
			// A port already bound elsewhere raises IOException, meaning another holder has the
			// lock.
			return false;
		} catch (SecurityException exception)
		{
			System.err.println("Could not open a socket on port #" + port
							+ " for security reasons");
			return false;
		}
	}

	public static void unlock() throws Exception
	{
		serverSocket_.close();
		serverSocket_ = null;
	}
}
//=============================================================
