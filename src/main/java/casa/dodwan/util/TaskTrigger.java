package casa.dodwan.util;

//=============================================================
/**
 * A timer task that runs a Runnable.
 */
public class TaskTrigger extends TimerTask
{

	private Runnable task_;

	public TaskTrigger(Runnable task)
	{
		super();
		task_ = task;
	}

	public void run()
	{
		// Delegates to the wrapped Runnable; its exceptions propagate to the caller.
		task_.run();
	}
}
//-------------------------------------------------------------
