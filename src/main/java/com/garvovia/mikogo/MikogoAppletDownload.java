package com.garvovia.mikogo;

import com.garvovia.control.AppletLog;
import com.garvovia.control.Controller;
import com.garvovia.control.Reporter;
import com.garvovia.security.IWCertUtils;
import com.garvovia.shared.utilities.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class MikogoAppletDownload implements TaskCompletedListener {

	private static AppletLog m_log = new AppletLog(Logger.getLogger(Controller.class.getName()));

	private String m_conferenceDownloadUrl;
	private String m_conferenceFileName;
	private String m_conferenceLocalPath;

	private String m_conferenceLocalPathAndName;

	private String m_meetingSignaturePathAndName;
	private String m_stopperSignaturePathAndName;

	private long m_conferenceRequiredFileSize;

	private String m_meetingLocalPathAndName;
	private String m_stopperLocalPathAndName;

	/**
	 * These names are expected inside the unpacked pack, directly in the local path.
	 */
	private final static String m_meetingFileName = "meeting.exe";
	private final static String m_stopperFileName = "stopper.exe";
	private final static String m_meetingSigName = "meetingsig.dat";
	private final static String m_stopperSigName = "stoppersig.dat";

	private String[] m_meeting_command;
	private String[] m_stopper_command;

	private String m_session = "";
	private String m_user = "";
	private String m_createOrJoin = "";

	private Reporter m_reporter;

	/**
	 * Volatile because isMeetingRunning reads the running flag without holding the object's lock.
	 */
	private volatile boolean m_bMeetingIsRunning = false;
	private volatile boolean m_bDownloadingConferencePack = false;

	private RunExecutableTask m_meetingTask;
	private DownloadTask m_downloadTask;

	// stuff for threads
	private ExecutorService m_meetingExecutorService;
	private ExecutorService m_stopperExecutorService;

	// ///////////////////////////////////////////////////////////////////////////
	private void logParameters(String what, String[] str) {
		for (int i = 0; i < str.length; i++) {
			m_log.doLog(String.format("%s params %d: %s", what, i, str[i]));
		}
	}

	/**
	 * Requires exactly 4 conference parameters and 4 or 5 other parameters, otherwise it returns
	 * false. stopperParams are only logged.
	 */
	private boolean initialize(String[] mikogoParams, String[] stopperParams, String[] otherParams) {
		/* Conference parameters:
		 * 0 - downloadUrl
		 * 1 - localPath
		 * 2 - fileName
		 * 3 - file size
		 */
		/*
		 * Meeting parameters:
		 * 0 - meeting.exe
		 * 1 - sessionId (must be encoded)
		 * 2 - userName (must be encoded)
		 * 3 - otherParams[2]
		 * 4 - otherParams[3]
		 * 5 - "" (only when creating a session)
		 */
		/*
		 * Stopper parameters
		 * 0 - stopper.exe
		 * 1 - meeting.exe (process to destroy)
		 */

		boolean bRetVal = false;
		m_log.doLog("Initializing mikogo applet download.");
		if (mikogoParams != null && mikogoParams.length == 4) {
			logParameters("Conference params", mikogoParams);

			m_conferenceDownloadUrl = mikogoParams[0];

			m_conferenceLocalPath = createPath(mikogoParams[1]);
			if (m_conferenceLocalPath == null) {
				m_log.doLog("Cannot continue, because local path could not be created.");
				return false;
			}

			m_conferenceFileName = mikogoParams[2];
			// The file name must resolve inside the local path, so a name like "../pack.zip" is
			// refused.
			if (m_conferenceFileName == null || !isWithin(m_conferenceLocalPath, new File(m_conferenceLocalPath + m_conferenceFileName))) {
				m_log.doLog(String.format("Cannot continue, because file name %s is outside of the local path.", m_conferenceFileName));
				return false;
			}
			// A non-numeric size throws NumberFormatException. startMeeting catches it and returns
			// false.
			m_conferenceRequiredFileSize = Long.parseLong(mikogoParams[3]);

			// creating path and name
			m_conferenceLocalPathAndName = m_conferenceLocalPath + m_conferenceFileName;

			// creating stopper paths and names
			m_meetingSignaturePathAndName = m_conferenceLocalPath + m_meetingSigName;
			m_stopperSignaturePathAndName = m_conferenceLocalPath + m_stopperSigName;
			m_meetingLocalPathAndName = m_conferenceLocalPath + m_meetingFileName;
			m_stopperLocalPathAndName = m_conferenceLocalPath + m_stopperFileName;

			// logging stopper parameters
			logParameters("Stopper", stopperParams);

			// logging other parameters
			if (otherParams != null && (otherParams.length == 4 || otherParams.length == 5)) {
				m_session = encodeEXEParam(otherParams[0]);
				m_user = encodeEXEParam(otherParams[1]);

				// deciding if it is session join or create
				m_createOrJoin = "";
				if (otherParams.length == 5) {
					m_createOrJoin = otherParams[4];
				}

				m_log.doLog(String.format("Deciding session %s", m_createOrJoin));

				// Only a fifth element equal to "join" (case-insensitive) joins. A missing fifth
				// element or any other value creates a session.
				if (m_createOrJoin.equalsIgnoreCase("join")) {
					// session join
					m_log.doLog("Joining session");
					m_meeting_command = new String[5];
				} else {
					// session create
					m_log.doLog("Creating session");
					m_meeting_command = new String[6];
					// Creating passes a literal pair of quotes as a sixth argument.
					m_meeting_command[5] = "\"\"";
				}

				// meeting exe
				m_meeting_command[0] = m_meetingLocalPathAndName;
				// session
				m_meeting_command[1] = m_session;
				// user
				m_meeting_command[2] = m_user;
				m_meeting_command[3] = otherParams[2];
				m_meeting_command[4] = otherParams[3];

				logParameters("meeting command", m_meeting_command);

				m_stopper_command = new String[2];
				// stopper exe
				m_stopper_command[0] = m_stopperLocalPathAndName;
				// process to kill
				m_stopper_command[1] = m_meetingFileName;

				logParameters("stopper command", m_stopper_command);

				bRetVal = true;
			} else {
				m_log.doLog("Invalid meeting parameters - other part");
			}
		} else {
			m_log.doLog("Invalid meeting parameters - meeting part, terminating.");
		}

		return bRetVal;
	}

	// public interface
	public synchronized boolean startMeeting(String[] mikogoParams, String[] stopperParams, String[] otherParams) {
		boolean retVal = false;
		try {
			m_log.doLog("Starting meeting");

			m_log.doLog("Preliminary cleanup - stopMeeting");
			// make sure everything is shut down
			stopMeeting();

			if (!m_bMeetingIsRunning) {
				// creating necessary stuff
				if (!initialize(mikogoParams, stopperParams, otherParams)) {
					m_log.doLog("Parameters given, were invalid, terminating.");
					return retVal;
				} else {
					// True means only that the parameters were valid. A later signature failure is
					// reported through the reporter, not through this result.
					retVal = true;
				}

				m_bMeetingIsRunning = true;

				// creating stuff for threads
				m_log.doLog("Creating executors.");
				// Single-thread executors run tasks in submission order, one at a time.
				m_meetingExecutorService = Executors.newSingleThreadExecutor();
				m_stopperExecutorService = Executors.newSingleThreadExecutor();

				// initiating download task
				if (conferenceDownloadNeeded()) {
					m_log.doLog("Downloading conference pack.");
					downloadConferencePack();
				} else {
					// calling conference task
					m_log.doLog("Running meeting process.");
					runMeetingProcess();
				}
			} else {
				retVal = true;
				// meeting is already running just exit
				m_log.doLog("Meeting is already running, terminating. No action required.");
			}
		} catch (Exception e) {
			m_log.doLog(String.format("Unable to run mikogo %s", e.getMessage()));
			retVal = false;
		}
		return retVal;
	}

	public synchronized void stopMeeting() {
		stopMeeting(true);
	}

	public synchronized void stopMeeting(boolean destroyProcess) {
		if (m_bMeetingIsRunning) {
			// executing stopper task only if meeting process is NOT in the
			// downloading phase
			if (!m_bDownloadingConferencePack) {
				runStopperProcess();
			} else {
				if (destroyProcess) {
					destroyMikogoProcess();
				}
				// the download's completion no longer belongs to a running meeting
				m_bDownloadingConferencePack = false;
			}

			// shutdown() accepts no new tasks but does not interrupt one already running.
			if (m_meetingExecutorService != null) {
				// this will shutdown download task
				// if not present, it wont do anything
				m_meetingExecutorService.shutdown();
			}

			if (m_stopperExecutorService != null) {
				// shutting down stopper executor service
				m_stopperExecutorService.shutdown();
			}

			// The flag is cleared and mikogoStopped is reported whether or not the stopper could
			// run.
			m_bMeetingIsRunning = false;
			if (m_reporter != null) {
				m_reporter.mikogoStopped();
			}
		}
	}

	/**
	 * Null or empty gives "". Each character is split into high and low bytes. The high byte is
	 * emitted, after "-", only when it differs from the previous one, and every low byte follows
	 * it. "AB" (0x0041, 0x0042) gives "-" + hex(0x00) + hex(0x41) + hex(0x42).
	 */
	private String encodeEXEParam(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}

		char[] strChar = str.toCharArray();
		String strEnc = "";
		// Starting at -1, which no byte equals, forces a high-byte marker before the first
		// character.
		int prevHigh = -1;
		for (char ch : strChar) {
			// get the high byte
			int high = (ch >> 8) & 0xFF;
			// get the low byte
			int low = ch & 0xFF;
			if (high != prevHigh) {
				// it changed, send that to the stream
				prevHigh = high;
				strEnc += "-";
				strEnc += StringUtils.byte2hexString(prevHigh);
			}
			// append the low byte
			strEnc += StringUtils.byte2hexString(low);
		}

		return strEnc;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// set all the stuff
	public void initializeReporter(Reporter reporter) {
		this.m_reporter = reporter;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// more flow tasks
	private void downloadConferencePack() {
		// Set before submitting, so taskCompleted recognises this download and stopMeeting skips
		// the stopper meanwhile.
		m_bDownloadingConferencePack = true;
		m_downloadTask = new DownloadTask(m_conferenceDownloadUrl, m_conferenceLocalPathAndName, this);
		m_meetingExecutorService.execute(m_downloadTask);
	}

	// flow control task
	@Override
	public synchronized void taskCompleted(BaseTask task) {
		if (task instanceof DownloadTask) {
			// a download of an earlier, stopped start is ignored
			if (task == m_downloadTask && m_bDownloadingConferencePack) {
				m_bDownloadingConferencePack = false;

				m_log.doLog("Conference pack download task ended");

				try {
					IWCertUtils.unzipFile(m_conferenceLocalPathAndName, m_conferenceLocalPath);
					m_log.doLog(String.format("File: %s unzipped into %s", m_conferenceLocalPathAndName, m_conferenceLocalPath));
				} catch (Exception ex) {
					m_log.doLog(String.format("Cannot unzip filename: %s into %s", m_conferenceLocalPathAndName, m_conferenceLocalPath));
				}

				// continuing to runMeetingProcess
				runMeetingProcess();
			}
		} else if (task == m_meetingTask && !m_bDownloadingConferencePack) {
			// Only the current meeting or stopper task acts here, a task of an earlier start does
			// not. stopMeeting(false) acts only while the running flag is set, so a repeat does
			// nothing.
			m_log.doLog("Meeting RunExecutable task ended");
			// the process ended, clean up without destroying it
			stopMeeting(false);
		}
	}

	public boolean isMeetingRunning() {
		return m_bMeetingIsRunning;
	}

	// ////////////////////////////////////////////////////////////////
	// executing the program
	private RunExecutableTask runProcess(ExecutorService executor, String[] command) {
		RunExecutableTask task = null;
		if (executor != null) {
			m_log.doLog("Starting process");
			// With a null executor no task is started and null is returned.
			task = new RunExecutableTask(command, this);
			executor.execute(task);
		} else {
			m_log.doLog("Cannot call process");
		}
		return task;
	}

	private void runMeetingProcess() {
		// checking signature
		if (isCorrectlySigned(m_meetingLocalPathAndName, m_meetingSignaturePathAndName)) {
			m_log.doLog(String.format("Running: %s, CORRRECTLY SIGNED by: %s", m_meetingLocalPathAndName, m_meetingSignaturePathAndName));
			// starting process
			m_meetingTask = runProcess(m_meetingExecutorService, m_meeting_command);
			// send event that mikogo is started
			if (m_reporter != null) {
				m_reporter.mikogoStarted();
			}
		} else {
			m_log.doLog(String.format("Cannot run: %s, NOT SIGNED by: %s", m_meetingLocalPathAndName, m_meetingSignaturePathAndName));
			// An unsigned meeting executable is never started. The executors are shut down, the
			// running flag is cleared and MIKOGO_NOT_SIGNED is reported.
			m_meetingExecutorService.shutdown();
			m_stopperExecutorService.shutdown();
			m_bMeetingIsRunning = false;
			if (m_reporter != null) {
				m_reporter.mikogoError("MIKOGO_NOT_SIGNED");
			}
		}
	}

	private boolean isCorrectlySigned(String program, String signature) {
		boolean ret = false;
		try {
			// Any exception during verification counts as not signed.
			ret = IWCertUtils.checkSignature(program, signature);
		} catch (Exception ex) {
			m_log.doLog(String.format("Cannot verify signature of the file: %s, signature file: %s", program, signature));
		}
		return ret;
	}

	private void runStopperProcess() {
		// checking signature
		if (isCorrectlySigned(m_stopperLocalPathAndName, m_stopperSignaturePathAndName)) {
			m_log.doLog(String.format("Running: %s, CORRRECTLY SIGNED by: %s", m_stopperLocalPathAndName, m_stopperSignaturePathAndName));
			m_meetingTask = runProcess(m_stopperExecutorService, m_stopper_command);
		} else {
			m_log.doLog(String.format("Cannot run: %s, NOT CORRECTLY SIGNED by: %s", m_stopperLocalPathAndName, m_stopperSignaturePathAndName));
			if (m_reporter != null) {
				m_reporter.mikogoError("STOPPER_NOT_SIGNED");
			}
		}
	}

	// destroys mikogo process if it's running
	private void destroyMikogoProcess() {
		if (m_meetingTask != null) {
			m_log.doLog("Destroying mikogo process");
			m_meetingTask.killProcess();
		}
	}

	/**
	 * Returns the temp directory, ending with a separator.
	 */
	private String getTempDirectory() {
		return endPathWithSeparator(System.getProperty("java.io.tmpdir"));
	}

	private String endPathWithSeparator(String path) {
		// Null or empty paths are returned unchanged.
		if (path != null && path.length() > 0 && !path.endsWith(File.separator))
			path = String.format("%s%s", path, File.separator);
		return path;
	}

	/**
	 * Creates full download path and retrieves it. Returns null on error.
	 */
	private String createPath(String downloadDir) {
		String userTempDir = getTempDirectory();

		File file = new File(userTempDir + downloadDir);

		// The trailing separator lets later code append file names directly to this path.
		String fulldownloadPath = endPathWithSeparator(file.getAbsolutePath());
		file = new File(fulldownloadPath);
		// Rejects a download directory such as "../x" that would resolve outside the temp
		// directory.
		if (!isWithin(userTempDir, file)) {
			m_log.doLog(String.format("ERROR download path: %s is outside of the temp directory", fulldownloadPath));
			return null;
		}
		if (!file.exists()) {
			// If the directories cannot be created this returns null, and initialize then gives
			// up.
			if (file.mkdirs()) {
				m_log.doLog(String.format("Full download path: %s created", fulldownloadPath));
			} else {
				m_log.doLog(String.format("ERROR in creating the full download path: %s", fulldownloadPath));
				fulldownloadPath = null;
			}
		} else {
			m_log.doLog(String.format("Full download path: %s already exists", fulldownloadPath));
		}

		return fulldownloadPath;
	}

	private boolean conferenceDownloadNeeded() {
		boolean bSizeOK = false;
		boolean bAllFilesExist = false;

		m_log.doLog("Checking conference size.");
		File localFile = new File(m_conferenceLocalPathAndName);
		if (localFile.exists()) {
			long actualSize = localFile.length();

			m_log.doLog(String.format("Local file: %s, required size = %s, actual size = %s", m_conferenceLocalPathAndName, m_conferenceRequiredFileSize, actualSize));
			bSizeOK = actualSize == m_conferenceRequiredFileSize;
		}

		bAllFilesExist = fileExists(m_meetingLocalPathAndName) && fileExists(m_stopperLocalPathAndName) && fileExists(m_meetingSignaturePathAndName) && fileExists(m_stopperSignaturePathAndName);

		// A download is needed when the pack's size differs from the required size or any of the
		// four unpacked files is missing. A missing pack counts as a size mismatch.
		return !bSizeOK || !bAllFilesExist;
	}

	private boolean isWithin(String baseDir, File target) {
		try {
			// An empty base means the current directory. Canonical paths resolve ".." and links.
			// Appending the separator stops "/tmp/ab" from counting as inside "/tmp/a".
			String base = new File(baseDir == null || baseDir.length() == 0 ? "." : baseDir).getCanonicalPath();
			String path = target.getCanonicalPath();
			return path.equals(base) || path.startsWith(endPathWithSeparator(base));
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}

	private boolean fileExists(String fileName) {
		boolean ret = new File(fileName).exists();
		m_log.doLog(String.format("Checking file existance: %s, exists = %s", fileName, ret));
		return ret;
	}
}
