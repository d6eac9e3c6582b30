/*
 * Forwards every line to the log4j Logger given at construction, always at INFO; the logger is
 * never replaced, so all lines of an instance share its name.
 */
package com.garvovia.control;

import org.apache.log4j.Logger;

/**
 * Writes the applet's log lines to a log4j logger.
 * 
 */
public class AppletLog {
	private Logger m_logger;

	/**
	 * AppletLog.
	 * 
	 * @param logger
	 *            Target logger
	 */
	public AppletLog(Logger logger) {
		m_logger = logger;
	}

	/**
	 * Logs a line at INFO.
	 * 
	 * @param message
	 *            Log line
	 */
	public void doLog(String message) {
		m_logger.info(message);
	}
}
