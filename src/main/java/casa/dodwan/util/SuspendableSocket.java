/*
 * Wraps a two-way socket so that, while suspended, written documents are dropped and incoming
 * documents are read and thrown away; when not suspended, both directions pass straight through.
 */
package casa.dodwan.util;

//=============================================================
/**
 * A socket that discards documents while it is suspended.
 */
public class SuspendableSocket<DOCTYPE> extends Suspendable implements Socket<DOCTYPE>
{

	private Socket<DOCTYPE> socket_;

	public Verbosity verbosity = new Verbosity();

	public SuspendableSocket(Socket<DOCTYPE> socket, boolean isSuspended) throws Exception
	{
		socket_ = socket;
		isSuspended_ = isSuspended;
	}

	//-------------------------------------------------
	// Reads documents, discarding them while suspended
	//-------------------------------------------------

	public DOCTYPE read() throws Exception
	{
		DOCTYPE document = null;
		// Keeps reading from the wrapped socket until a read completes with the flag clear, so
		// read() does not return during suspension and every document read meanwhile is lost.
		do
		{
			document = socket_.read();
			if (verbosity.isEnabled())
			{
				System.out.println("SuspendableSocket.read(): '" + document);
				if (isSuspended_)
				{
					System.out.println("  Discarding this document: socket is suspended...");
				}
			}
		} while (isSuspended_);
		return document;
	}

	public String toString()
	{
		return "SuspendableSocket(isSuspended=" + isSuspended_ + ", socket=" + socket_ + ")";
	}

	//-------------------------------------------------
	// @param	document
	//-------------------------------------------------

	public void write(DOCTYPE document) throws Exception
	{
		if (verbosity.isEnabled())
		{
			System.out.println("SuspendableSocket.write(): " + document);
			if (isSuspended_)
			{
				System.out.println("  Discarding this document: socket is suspended...");
			}
		}
		if (!isSuspended_)
		{
			socket_.write(document);
		}
	}
}
//-------------------------------------------------------------
