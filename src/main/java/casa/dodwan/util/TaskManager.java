/*
 * Schedules timer tasks on a shared Timer and indexes them by caller-chosen keys, so they can be
 * looked up or cancelled later. Each schedule variant refuses a key already present, records the
 * task in the map, then hands it to the timer. Nothing removes an entry when a task runs or
 * finishes, so a key stays taken until cancel or clear is called.
 */
package casa.dodwan.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

//=============================================================
/**
 * Schedules tasks on the shared timer and remembers them by key.
 */
public class TaskManager<E extends TimerTask>
{

	/**
	 * Comes from Timer.getInstance(), so every TaskManager schedules on that same timer.
	 */
	private Timer timer_;

	/**
	 * Allows to remember the tasks scheduled.
	 */
	private HashMap<Object, E> tasks_ = new HashMap<Object, E>();

	public Verbosity verbosity = new Verbosity();

	public TaskManager(String name)
	{
		timer_ = Timer.getInstance();
	}

	//-------------------------------------------------
	// @param	key
	//-------------------------------------------------

	public E cancel(Object key)
	{
		if (verbosity.isEnabled())
		{
			System.out.println("TaskManager.cancel(" + key + ")");
		}
		// For an unknown key this returns null and changes nothing; otherwise the task is
		// cancelled before its entry is dropped.
		E task = tasks_.get(key);
		if (task != null)
		{
			task.cancel();
			tasks_.remove(key);
		}
		return task;
	}

	public void clear()
	{
		if (verbosity.isEnabled())
		{
			System.out.println("TaskManager.clear()");
		}
		for (E task : tasks_.values())
		{
			task.cancel();
		}
		tasks_.clear();
		timer_.purge();
	}

	//-------------------------------------------------
	// @param	key
	//-------------------------------------------------

	public boolean containsKey(Object key)
	{
		boolean value = tasks_.containsKey(key);
		if (verbosity.isEnabled())
		{
			System.out.println("TaskManager.containsKey(" + key + "): " + value);
		}
		return value;
	}

	public Set<Object> getKeys()
	{
		// Returns the map's live key view, so it changes as tasks are scheduled or cancelled.
		return tasks_.keySet();
	}

	//-------------------------------------------------
	// @param	key
	//-------------------------------------------------

	public E getTask(Object key)
	{
		E task = tasks_.get(key);
		if (verbosity.isEnabled())
		{
			System.out.println("TaskManager.getTask(" + key + "): " + task);
		}
		return task;
	}

	//-------------------------------------------------
	// @param	key
	// @param	task
	// @param	time
	//-------------------------------------------------

	public void schedule(Object key, E task, Date time) throws Exception
	{
		if (verbosity.isEnabled())
		{
			System.out.println("TaskManager.schedule(" + key + ", " + task + ", " + time + ")");
		}

		// Unlike the delay variants, this one does not check the date.
		if (tasks_.containsKey(key))
		{
			throw new Exception("TaskManager.schedule() failed: This task has already been scheduled");
		}
		tasks_.put(key, task);
		timer_.schedule(task, time);
	}

	//-------------------------------------------------
	// @param	key
	// @param	task
	// @param	delay
	//-------------------------------------------------

	public void schedule(Object key, E task, long delay) throws Exception
	{
		if (verbosity.isEnabled())
		{
			System.out.println("TaskManager.schedule(" + key + ", " + task + ", " + delay + ")");
		}

		// Zero or negative delays are rejected before the key check, so an invalid call leaves the
		// map unchanged.
		if (delay <= 0)
		{
			throw new Exception("TaskManager.schedule() failed: Invalid delay");
		}
		if (tasks_.containsKey(key))
		{
			throw new Exception("TaskManager.schedule() failed: This task has already been scheduled");
		}
		tasks_.put(key, task);
		timer_.schedule(task, delay);
	}

	//-------------------------------------------------
	// @param	key
	// @param	task
	// @param	delay
	// @param	period
	//-------------------------------------------------

	public void schedule(Object key, E task, long delay, long period) throws Exception
	{
		if (verbosity.isEnabled())
		{
			System.out.println("TaskManager.schedule(" + key + ", " + task + ", " + delay + ", " + period + ")");
		}

		// Only the period is checked; the initial delay is passed on as given.
		if (period <= 0)
		{
			throw new Exception("TaskManager.schedule() failed: Invalid period");
		}
		if (tasks_.containsKey(key))
		{
			throw new Exception("TaskManager.schedule() failed: This task has already been scheduled");
		}
		// The task enters the map before the timer call, so its key is reserved even if the timer
		// then throws.
		tasks_.put(key, task);
		timer_.schedule(task, delay, period);
	}
}
//-------------------------------------------------------------
