/*
 * Drives MikogoAppletDownload end to end. A pack built once by make-pack.sh is served from a file:
 * URL, or from a local HTTP server. The class downloads it into a fresh folder per test, checks
 * signatures and runs meeting.exe and stopper.exe, while the tests watch the events recorded by a
 * Page and the PID and argument files meeting.exe writes. Every wait polls with a limit of about
 * ten seconds, so a hang fails the test instead of blocking it.
 */
package com.garvovia.mikogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.garvovia.control.Reporter;
import com.garvovia.control.ReporterTest.Page;
import com.garvovia.security.IWCertUtils;
import com.sun.net.httpserver.HttpServer;

public class MikogoAppletDownloadTest {
	/**
	 * The pack is built once for the class, while each test gets a new local folder, so files one
	 * test leaves never reach the next.
	 */
	@ClassRule
	public static TemporaryFolder s_packFolder = new TemporaryFolder();
	private static File s_pack;
	private static String s_size;

	/** The local folder, directly under the temp directory as the applet's local path is. */
	@Rule
	public TemporaryFolder m_local = new TemporaryFolder();

	private Page m_page = new Page();
	private MikogoAppletDownload m_mikogo = new MikogoAppletDownload();
	/**
	 * Read when each test instance is made, after makePack has set s_pack; the HTTP test replaces
	 * it before starting.
	 */
	private String m_url = s_pack.toURI().toString();

	@BeforeClass
	public static void makePack() throws Exception {
		// The script writes pack.zip into the folder and prints its size, which becomes the fourth
		// conference parameter.
		Process process = new ProcessBuilder("sh", "stubs/make-pack.sh", s_packFolder.getRoot().getPath()).start();
		// Output is read to its end before waitFor, so the script cannot block on a full pipe.
		s_size = new String(process.getInputStream().readAllBytes()).trim();
		assertEquals(0, process.waitFor());
		s_pack = new File(s_packFolder.getRoot(), "pack.zip");
	}

	@Before
	public void joinReporter() {
		m_mikogo.initializeReporter(new Reporter(m_page, "onAppletEvent"));
	}

	@After
	public void endMeeting() throws Exception {
		m_mikogo.stopMeeting();
		// Any meeting.exe still alive, such as one a refused stopper left running, is killed by
		// its recorded PID.
		File pidFile = file("meeting.exe.pid");
		if (pidFile.exists()) {
			ProcessHandle.of(meetingPid()).ifPresent(ProcessHandle::destroy);
		}
	}

	private File file(String name) {
		return new File(m_local.getRoot(), name);
	}

	private boolean start(String... otherParams) {
		// Only the folder's bare name is passed: for a root of /tmp/junit123 the path parameter is
		// "junit123".
		String[] conference = { m_url, m_local.getRoot().getName(), "pack.zip", s_size };
		return m_mikogo.startMeeting(conference, new String[] { "stopper.exe", "meeting.exe" }, otherParams);
	}

	private boolean reported(String... event) {
		// m_calls is a plain ArrayList filled by callback threads, so it is read under the same
		// lock that call holds.
		synchronized (m_page) {
			List<Object> call = Arrays.asList((Object[]) event);
			// The callback name is dropped before comparing, so ("MikogoError",
			// "STOPPER_NOT_SIGNED") matches ["onAppletEvent", "MikogoError", "STOPPER_NOT_SIGNED"]
			// but not a call with more arguments.
			return m_page.m_calls.stream().anyMatch(c -> c.subList(1, c.size()).equals(call));
		}
	}

	private void awaitEvent(String... event) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (m_page) {
			while (!reported(event) && System.currentTimeMillis() < end) {
				// wait releases the lock so call can record, and its 100 ms cap rechecks the
				// deadline even if no notify comes.
				m_page.wait(100);
			}
		}
		// Asserted after the loop, so a timeout fails with the event and every recorded call in
		// the message.
		assertTrue(Arrays.toString(event) + " in " + m_page.m_calls, reported(event));
	}

	/** Waits for the meeting stand-in to record its PID, after its arguments. */
	private long meetingPid() throws Exception {
		// Up to 100 tries at 100 ms; an empty file is retried, since it may be read before the PID
		// is written.
		for (int i = 0; i < 100; i++) {
			File pidFile = file("meeting.exe.pid");
			String pid = pidFile.exists() ? new String(Files.readAllBytes(pidFile.toPath())).trim() : "";
			if (!pid.isEmpty()) {
				return Long.parseLong(pid);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("meeting.exe did not start");
	}

	private boolean alive(long pid) {
		// A PID with no process, or one that has exited, counts as not alive.
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	private void awaitEnd(long pid) throws InterruptedException {
		for (int i = 0; i < 100 && alive(pid); i++) {
			Thread.sleep(100);
		}
		assertFalse(alive(pid));
	}

	@Test
	public void createStartDownloadsPackAndRunsMeeting() throws Exception {
		assertTrue(start("session 1", "Alice", "p3", "p4"));
		awaitEvent("MikogoStarted");
		meetingPid();
		// A plain start gives five arguments: session and user hex-encoded behind "-00" ("Alice"
		// becomes bytes 41 6C 69 63 65), p3 and p4 unchanged, and an empty quoted one.
		assertEquals(Arrays.asList("-0073657373696F6E2031", "-00416C696365", "p3", "p4", "\"\""), Files.readAllLines(file("meeting.exe.args").toPath()));
		assertTrue(m_mikogo.isMeetingRunning());
	}

	@Test
	public void joinStartPassesFiveArgumentsAndNextStartCreates() throws Exception {
		assertTrue(start("session 1", "Alice", "p3", "p4", "join"));
		awaitEvent("MikogoStarted");
		long pid = meetingPid();
		assertEquals(Arrays.asList("-0073657373696F6E2031", "-00416C696365", "p3", "p4"), Files.readAllLines(file("meeting.exe.args").toPath()));
		m_mikogo.stopMeeting();
		awaitEnd(pid);
		// Deleted so meetingPid waits for the new meeting's PID instead of returning the old one.
		file("meeting.exe.pid").delete();
		start("session 1", "Alice", "p3", "p4");
		meetingPid();
		// Five again: "join" from the earlier start does not carry over.
		assertEquals(5, Files.readAllLines(file("meeting.exe.args").toPath()).size());
	}

	@Test
	public void downloadOfAStoppedStartIsNotTakenForTheNextOne() throws Exception {
		// The first start's download is answered, with no pack, once the next start has asked for
		// its own, which gets the pack a second later.
		CountDownLatch firstAnswer = new CountDownLatch(1);
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			byte[] body = "no pack".getBytes();
			try {
				if (requests.incrementAndGet() == 1) {
					firstAnswer.await();
				} else {
					Thread.sleep(1000);
					body = Files.readAllBytes(s_pack.toPath());
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the answer is still sent so the client is
				// not left hanging.
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			m_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pack.zip";
			start("session 1", "Alice", "p3", "p4");
			// The stop must come while the first download is in flight, so the test waits until it
			// has reached the server.
			while (requests.get() < 1) {
				Thread.sleep(50);
			}
			m_mikogo.stopMeeting();
			start("session 1", "Alice", "p3", "p4");
			// Released only after the second start has begun; had its "no pack" bytes been taken
			// for the second start, the signature check would fail with MIKOGO_NOT_SIGNED.
			firstAnswer.countDown();
			awaitEvent("MikogoStarted");
			assertFalse(reported("MikogoError", "MIKOGO_NOT_SIGNED"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void stopMeetingRunsStopper() throws Exception {
		start("session 1", "Alice", "p3", "p4");
		awaitEvent("MikogoStarted");
		long pid = meetingPid();
		m_mikogo.stopMeeting();
		awaitEvent("MikogoStopped");
		assertFalse(m_mikogo.isMeetingRunning());
		awaitEnd(pid);
		// Shows the stopper's own signature was checked and accepted before it ran.
		assertFalse(reported("MikogoError", "STOPPER_NOT_SIGNED"));
	}

	@Test
	public void meetingEndingByItselfStopsMeeting() throws Exception {
		start("session 1", "Alice", "p3", "p4");
		awaitEvent("MikogoStarted");
		// Ending the process from outside, with no stopMeeting, must still lead to MikogoStopped.
		ProcessHandle.of(meetingPid()).ifPresent(ProcessHandle::destroy);
		awaitEvent("MikogoStopped");
		assertFalse(m_mikogo.isMeetingRunning());
	}

	@Test
	public void unsignedStopperIsRefused() throws Exception {
		start("session 1", "Alice", "p3", "p4");
		awaitEvent("MikogoStarted");
		long pid = meetingPid();
		// The meeting's signature does not match the stopper, so the stop reports
		// STOPPER_NOT_SIGNED and MikogoStopped but never runs the stopper, leaving meeting.exe
		// alive.
		Files.copy(file("meetingsig.dat").toPath(), file("stoppersig.dat").toPath(), StandardCopyOption.REPLACE_EXISTING);
		m_mikogo.stopMeeting();
		assertTrue(reported("MikogoError", "STOPPER_NOT_SIGNED"));
		assertTrue(reported("MikogoStopped"));
		assertFalse(m_mikogo.isMeetingRunning());
		assertTrue(alive(pid));
		// The end of the meeting that the stopper left running does not stop the next one.
		file("meeting.exe.pid").delete();
		start("session 2", "Bob", "p3", "p4");
		long next = meetingPid();
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
		awaitEnd(pid);
		// Gives a late end event of the old meeting time to arrive before checking that the new
		// meeting still runs.
		Thread.sleep(500);
		assertTrue(m_mikogo.isMeetingRunning());
		assertTrue(alive(next));
	}

	@Test
	public void meetingChangedAfterSigningIsRefused() throws Exception {
		Files.copy(s_pack.toPath(), file("pack.zip").toPath());
		IWCertUtils.unzipFile(file("pack.zip").getPath(), m_local.getRoot().getPath() + File.separator);
		// Appending a line changes the unpacked meeting.exe after signing, so its bytes no longer
		// match meetingsig.dat.
		Files.write(file("meeting.exe").toPath(), "echo changed\n".getBytes(), StandardOpenOption.APPEND);
		start("session 1", "Alice", "p3", "p4");
		assertTrue(reported("MikogoError", "MIKOGO_NOT_SIGNED"));
		assertFalse(reported("MikogoStarted"));
		assertFalse(m_mikogo.isMeetingRunning());
	}

	@Test
	public void badParametersAreRefused() {
		String folder = m_local.getRoot().getName();
		String[] stopper = { "stopper.exe", "meeting.exe" };
		String[] other = { "session 1", "Alice", "p3", "p4" };
		// Each call breaks one rule: three conference entries here, then "../x" as path,
		// "../pack.zip" as name and "abc" as size.
		assertFalse(m_mikogo.startMeeting(new String[] { m_url, folder, "pack.zip" }, stopper, other));
		assertFalse(m_mikogo.startMeeting(new String[] { m_url, "../x", "pack.zip", s_size }, stopper, other));
		assertFalse(m_mikogo.startMeeting(new String[] { m_url, folder, "../pack.zip", s_size }, stopper, other));
		assertFalse(m_mikogo.startMeeting(new String[] { m_url, folder, "pack.zip", "abc" }, stopper, other));
		assertFalse(m_mikogo.isMeetingRunning());
	}
}
