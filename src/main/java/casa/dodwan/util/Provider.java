package casa.dodwan.util;

//=============================================================
/**
 * The Provider service reads DOCTYPEs objects from a source, and pipe them
 * to a sink.
 * There is no buffering mechanism.
 */
public class Provider<E> extends Suspendable implements Runnable
{

	/**
	 * Defines the object to which we write documents.
	 */
	protected Sink<E> sink_;

	/**
	 * Defines the object from which we read documents.
	 */
	protected Source<E> source_;

	/**
	 * Indicates whether we display information or not.
	 */
	public Verbosity verbosity = new Verbosity();

	/**
	 * Constructs a Provider connected to a source and a sink.
	 */
	public Provider(Source<E> source, Sink<E> sink)
	{
		// The constructor only stores both ends; reading does not start until proceed() or run()
		// is called.
		setSource(source);
		setSink(sink);
	}

	/**
	 * Returns the underlying sink object.
	 */
	public Sink<E> getSink()
	{
		return sink_;
	};

	/**
	 * Returns the underlying source object.
	 */
	public Source<E> getSource()
	{
		return source_;
	};

	/**
	 * Copies an object from the source to the sink.
	 */
	public void proceed() throws Exception
	{
		if (verbosity.isEnabled())
		{
			System.out.println("Provider.proceed()");
		}
		E object;
		try
		{
			// A failed read is logged only when verbose, then rethrown to the caller.
			object = source_.read();
		} catch (Exception exception)
		{
			if (verbosity.isEnabled())
			{
				System.out.println("  Could not read from source "
								+ source_ + exception);
			}
			throw exception;
		}
		if (verbosity.isEnabled())
		{
			System.out.println("  Read: " + object);
		}
		// A suspended provider still reads, so the source keeps draining; the object read is
		// dropped instead of written.
		if (isSuspended())
		{
			if (verbosity.isEnabled())
			{
				System.out.println("  Provider is suspended: discarding object read");
			}
		} else
		{
			// A null read ends this call without writing anything.
			if (object == null)
			{
				if (verbosity.isEnabled())
				{
					System.out.println("  Aborting: the source returned a null object");
				}
				return;
			}
			try
			{
				sink_.write(object);
			} catch (Exception exception)
			{
				if (verbosity.isEnabled())
				{
					System.out.println("  Could not write to sink "
									+ sink_);
				}
				throw exception;
			}
		}
	}

	public void run()
	{
		if (verbosity.isEnabled())
		{
			System.out.println("Provider.run()");
		}
		// Loops forever; exceptions from proceed() are swallowed, so a failed read or write only
		// skips that object.
		for (;;)
		{
			try
			{
				proceed();
			} catch (Exception exception)
			{
			}
		}
	}

	public void setSink(Sink<E> sink)
	{
		sink_ = sink;
	};

	public void setSource(Source<E> source)
	{
		source_ = source;
	};

	public String toString()
	{
		return "Provider(source= " + source_ + ", sink=" + sink_ + ")";
	}
}
//=============================================================
