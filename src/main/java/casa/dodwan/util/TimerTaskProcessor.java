package casa.dodwan.util;

/**
 * Processes the ProcessableTimerTasks that hold it when they run.
 */
public interface TimerTaskProcessor {
	public void process(ProcessableTimerTask task) throws Exception;
}
