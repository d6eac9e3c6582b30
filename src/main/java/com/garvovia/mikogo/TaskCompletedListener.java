package com.garvovia.mikogo;

/**
 * Told when a task has ended.
 * 
 */
public interface TaskCompletedListener {
	/**
	 * Called when the task has ended, also when its work failed.
	 * 
	 * @param task
	 *            The task that ended
	 */
	void taskCompleted(BaseTask task);
}
