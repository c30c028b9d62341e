/*
 * Schedules a task per cache key that removes that key from the cache, either after a delay or at
 * a date. TaskManager does the scheduling, under the key.
 */
package casa.dodwan.cache;

import casa.dodwan.util.Logger;
import casa.dodwan.util.TaskManager;
import casa.dodwan.util.TaskTrigger;

import java.util.Date;

/**
 * Removes a document from the cache when its lifetime runs out or its deadline comes.
 */
public class PersistenceManager extends TaskManager<TaskTrigger> {

	private Cache cache_;

	public PersistenceManager(Cache cache) {
		super("persistence");
		cache_ = cache;
	}

	private TaskTrigger removal(final String key) {
		return new TaskTrigger(new Runnable() {
			public void run() {
				try {
					cache_.remove(key);
				} catch (Exception e) {
					// A failed removal is only logged, so the exception never leaves the task.
					Logger.log("cache", "removal of " + key + " failed");
				}
			}
		});
	}

	public void schedule(String key, long delay) throws Exception {
		// Both overloads build the same removal task and differ only in when TaskManager runs it.
		schedule(key, removal(key), delay);
	}

	public void schedule(String key, Date date) throws Exception {
		schedule(key, removal(key), date);
	}
}
