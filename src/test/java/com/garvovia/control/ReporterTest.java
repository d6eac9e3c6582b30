/*
 * Checks that a Reporter turns each event into one JSObject call, built from the callback name
 * given at construction, then the event name and its arguments. Page records those calls as lists
 * under its own lock and wakes waiters. MikogoAppletDownloadTest reuses it to wait for events from
 * background threads.
 */
package com.garvovia.control;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import netscape.javascript.JSObject;

public class ReporterTest {
	/**
	 * The page's object: records each call as its method name followed by its arguments.
	 */
	public static class Page extends JSObject {
		public final List<List<Object>> m_calls = new ArrayList<>();

		@Override
		public synchronized Object call(String methodName, Object... args) {
			List<Object> call = new ArrayList<>(Arrays.asList(args));
			call.add(0, methodName);
			m_calls.add(call);
			// Wakes a test waiting on the page; call is synchronized, so the recorder and a waiter
			// share the page's lock.
			notifyAll();
			return null;
		}

		public Object eval(String s) { return null; }
		public Object getMember(String name) { return null; }
		public void setMember(String name, Object value) {}
		public void removeMember(String name) {}
		public Object getSlot(int index) { return null; }
		public void setSlot(int index, Object value) {}
	}

	@Test
	public void errorReachesCallbackWithMappedCode() {
		Page page = new Page();
		Reporter reporter = new Reporter(page, "onEvent");
		// The enum constant Auth reaches the page as "ERR_AUTH", after the event name "Error" and
		// the message.
		reporter.error("login failed", Reporter.ErrorCode.Auth);
		reporter.error("no answer", Reporter.ErrorCode.Response);
		assertEquals(Arrays.asList(Arrays.asList("onEvent", "Error", "login failed", "ERR_AUTH"),
				Arrays.asList("onEvent", "Error", "no answer", "ERR_RESPONSE")), page.m_calls);
	}

	@Test
	public void nullObjectDropsEvents() {
		// Passes only if reporting to a null object throws nothing.
		new Reporter(null, "onEvent").mikogoStarted();
	}
}
