/*
 * Stand-in for the web page and its browser's Java plug-in, which no browser here can host: it
 * does what the plug-in and the page's script do, and prints each event the applet reports.
 * Run by stubs/start.sh: java -cp "target/classes:target/dependency/*" stubs/BrowserPage.java
 * URL SIZE SESSION USER [join]
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garvovia.control.Controller;

import netscape.javascript.JSObject;

public class BrowserPage extends JSObject {
	/**
	 * The page's callback: prints the event and its arguments on one line.
	 */
	@Override
	public Object call(String methodName, Object... args) {
		System.out.println(methodName + " " + Arrays.toString(args));
		return null;
	}

	/**
	 * eval runs nothing and returns null in this stub, whereas the plug-in's JSObject evaluates
	 * the script in the page and returns its result.
	 */
	public Object eval(String s) { return null; }
	public Object getMember(String name) { return null; }
	public void setMember(String name, Object value) {}
	public void removeMember(String name) {}
	public Object getSlot(int index) { return null; }
	public void setSlot(int index, Object value) {}

	public static void main(String[] args) throws Exception {
		Controller controller = new Controller();
		controller.init();
		controller.start();
		controller.initializeReporter(new BrowserPage(), "onAppletEvent");

		String[] conference = { args[0], "garvovia-meeting", "pack.zip", args[1] };
		String[] stopper = { "stopper.exe", "meeting.exe" };
		List<String> other = new ArrayList<>(Arrays.asList(args[2], args[3], "0", "0"));
		// "join", when asked
		other.addAll(Arrays.asList(args).subList(4, args.length));
		System.out.println(controller.startMeeting(conference, stopper, other.toArray(new String[0])));

		Thread.sleep(3000);
		controller.stopMeeting();
		System.out.println(controller.isMeetingRunning());
		controller.stop();
		controller.destroy();
		// Lets the stopper start before the plug-in's JVM ends.
		Thread.sleep(1000);
		System.exit(0);
	}
}
