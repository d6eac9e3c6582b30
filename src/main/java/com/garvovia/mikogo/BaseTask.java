/*
 * Runs a unit of background work on whatever thread calls run: the subclass's doTask runs, any
 * Exception is logged with the class's simple name and the exception, and the listener is told in
 * every case. A listener therefore learns that a task ended, not whether it succeeded.
 */
package com.garvovia.mikogo;

import com.garvovia.control.AppletLog;
import com.garvovia.control.Controller;

import org.apache.log4j.Logger;

/**
 * Runs its work, then tells its listener, also when the work failed.
 * 
 */
public abstract class BaseTask implements Runnable {
	private static AppletLog m_log = new AppletLog(Logger.getLogger(Controller.class.getName()));

	private TaskCompletedListener m_listener;

	/**
	 * BaseTask.
	 * 
	 * @param listener
	 *            Told when the task has ended
	 */
	protected BaseTask(TaskCompletedListener listener) {
		m_listener = listener;
	}

	/**
	 * The task's work.
	 * 
	 * @throws Exception
	 *             when the work fails
	 */
	protected abstract void doTask() throws Exception;

	@Override
	public void run() {
		try {
			doTask();
		} catch (Exception e) {
			m_log.doLog(String.format("%s failed: %s", getClass().getSimpleName(), e));
		} finally {
			// In finally, so the listener is told even when doTask throws, including an Error that
			// then propagates.
			m_listener.taskCompleted(this);
		}
	}
}
