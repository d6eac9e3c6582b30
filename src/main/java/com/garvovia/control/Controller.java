/*
 * Forwards each call from the page's script to one MikogoAppletDownload made with the applet, so
 * the reporter, the running meeting and its processes live in that object, not here. stopMeeting
 * and isMeetingRunning therefore act on whatever startMeeting set up on the same instance.
 */
package com.garvovia.control;

import java.applet.Applet;

import com.garvovia.mikogo.MikogoAppletDownload;

import netscape.javascript.JSObject;

/**
 * The applet that the browser's Java plug-in starts and the page's script calls.
 * 
 */
public class Controller extends Applet {
	private static final long serialVersionUID = 1L;

	private MikogoAppletDownload m_mikogo = new MikogoAppletDownload();

	/**
	 * Makes the reporter that passes events to the page's callback.
	 * 
	 * @param callbackObject
	 *            Target object
	 * @param callbackMethod
	 *            Method name
	 */
	public void initializeReporter(JSObject callbackObject, String callbackMethod) {
		// The object and the method name become a Reporter; ReporterTest shows that a null object
		// makes reporting throw nothing.
		m_mikogo.initializeReporter(new Reporter(callbackObject, callbackMethod));
	}

	/**
	 * Starts a meeting.
	 * 
	 * @param mikogoParams
	 *            Download URL, local path, file name and size of the conference pack
	 * @param stopperParams
	 *            Stopper parameters
	 * @param otherParams
	 *            Session, user, two more meeting arguments and optionally "join"
	 * @return false when the parameters are invalid
	 */
	public boolean startMeeting(String[] mikogoParams, String[] stopperParams, String[] otherParams) {
		// Returns the result as it is; the tests show false for a conference array of three
		// entries, a path or file name holding "../", or a size such as "abc". A trailing "join"
		// in otherParams gives the meeting four arguments instead of five.
		return m_mikogo.startMeeting(mikogoParams, stopperParams, otherParams);
	}

	/**
	 * Stops the meeting.
	 */
	public void stopMeeting() {
		m_mikogo.stopMeeting();
	}

	/**
	 * @return true while a meeting runs
	 */
	public boolean isMeetingRunning() {
		return m_mikogo.isMeetingRunning();
	}
}
