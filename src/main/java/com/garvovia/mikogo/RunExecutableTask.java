/*
 * Starts a command with the JVM's standard streams inherited and blocks the task's thread until
 * the process exits. killProcess can end it from another thread.
 */
package com.garvovia.mikogo;

/**
 * Starts a command as a process and waits until it ends.
 * 
 */
public class RunExecutableTask extends BaseTask {
	private String[] m_command;
	/**
	 * Volatile so killProcess, called on another thread, sees the process that doTask set.
	 */
	private volatile Process m_process;

	/**
	 * RunExecutableTask.
	 * 
	 * @param command
	 *            Program and its arguments
	 * @param listener
	 *            Told when the process has ended
	 */
	public RunExecutableTask(String[] command, TaskCompletedListener listener) {
		super(listener);
		m_command = command;
	}

	@Override
	protected void doTask() throws Exception {
		m_process = new ProcessBuilder(m_command).inheritIO().start();
		m_process.waitFor();
	}

	/**
	 * Destroys the process, if it was started.
	 */
	public void killProcess() {
		// Read once, so the check and destroy use one value; before start, nothing happens.
		Process process = m_process;
		if (process != null) {
			process.destroy();
		}
	}
}
