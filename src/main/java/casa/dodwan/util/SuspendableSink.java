/*
 * Wraps another sink and forwards each written document only while not suspended; documents
 * written during suspension are dropped, not queued. The suspension flag is inherited, and the
 * constructor sets its starting value directly.
 */
package casa.dodwan.util;

//=============================================================
/**
 * A sink that discards documents while it is suspended.
 */
public class SuspendableSink<DOCTYPE> extends Suspendable implements Sink<DOCTYPE>
{

	private Sink<DOCTYPE> sink_;

	public Verbosity verbosity = new Verbosity();

	public SuspendableSink(Sink<DOCTYPE> sink, boolean isSuspended) throws Exception
	{
		sink_ = sink;
		// Passing true creates the sink already discarding until it is resumed.
		isSuspended_ = isSuspended;
	}

	public void setSink(Sink<DOCTYPE> sink)
	{
		sink_ = sink;
	}

	public String toString()
	{
		return "SuspendableSink(isSuspended=" + isSuspended_ + ", sink=" + sink_ + ")";
	}

	//-------------------------------------------------
	// @param	document
	//-------------------------------------------------

	public void write(DOCTYPE document) throws Exception
	{
		if (verbosity.isEnabled())
		{
			System.out.println("SuspendableSink.write(): " + document);
			if (isSuspended_)
			{
				System.out.println("  Discarding this document: sink is suspended...");
			}
		}
		if (!isSuspended_)
		{
			// Exceptions from the wrapped sink reach the caller unchanged.
			sink_.write(document);
		}
	}
}
//-------------------------------------------------------------
