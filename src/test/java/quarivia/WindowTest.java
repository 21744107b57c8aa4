package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Drives the window under an Xvfb of its own: the window runs in a child JVM on that display,
 * Enter in the number field must send an INVITE to a UDP socket standing in for the callee (and
 * the server) and change the status line; the menu's Conference calls a number; the licence key
 * prompt shows, its cancel brings the demo-mode notice; closing the window stops the stack.
 */
public class WindowTest {

	@Test
	void enterInNumberFieldPlacesCall() throws Exception {
		assumeTrue(new File("/usr/bin/Xvfb").canExecute(), "Xvfb not installed");
		Process x = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "640x480x24", "-nolisten", "tcp")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			String display = new BufferedReader(new InputStreamReader(x.getInputStream())).readLine();
			String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, WindowTest.class.getName())
					.redirectErrorStream(true);
			pb.environment().put("DISPLAY", ":" + display);
			File log = File.createTempFile("window", ".log");
			Process child = pb.redirectOutput(log).start();
			boolean ended = child.waitFor(60, TimeUnit.SECONDS);
			child.destroyForcibly();
			String out = Files.readString(log.toPath());
			assertEquals(0, ended ? child.exitValue() : -1, out);
		} finally {
			x.destroy();
		}
	}

	/** Child side: opens the window, types a direct SIP address and Enter, waits for the INVITE, conferences 100, closes the window. */
	public static void main(String[] args) {
		try {
			drive();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(1);
	}

	static void drive() throws Exception {
		File work = Files.createTempDirectory("window").toFile();
		try (DatagramSocket callee = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			callee.setSoTimeout(10000);
			Quarivia q = new Quarivia(new String[] { "workDir=" + work, "localSipPort=0", "serverAddress=127.0.0.1:" + callee.getLocalPort(), "username=alice" });
			SwingUtilities.invokeAndWait(q::open);
			Thread main = new QuariviaMainThread(q);
			main.start();
			for (int i = 0; i < 100 && "Starting".equals(q.label7.getText()); i++) Thread.sleep(100);
			String status = q.label7.getText();
			// every text the status line shows (a global notice may replace the call state later)
			java.util.List<Object> shown = new java.util.concurrent.CopyOnWriteArrayList<>();
			q.label7.addPropertyChangeListener("text", e -> shown.add(e.getNewValue()));
			SwingUtilities.invokeAndWait(() -> {
				q.jComboBox2.getEditor().setItem("sip:bob@127.0.0.1:" + callee.getLocalPort());
				Component field = q.jComboBox2.getEditor().getEditorComponent();
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			});
			String invite = receive(callee, "INVITE ");
			for (int i = 0; i < 30 && !shown.contains("Line 1: Calling bob"); i++) Thread.sleep(100);
			// the popup menu's Conference calls a number
			SwingUtilities.invokeAndWait(() -> {
				q.jComboBox2.getEditor().setItem("100");
				((javax.swing.JMenuItem) q.popupmenu.getComponent(0)).doClick();
			});
			String conf = receive(callee, "INVITE sip:100@");
			System.out.println("status " + status + " -> " + shown + "\n" + invite + "\n" + conf);
			JOptionPane prompt = pane("Please enter your license key"), demo = null;
			if (prompt != null) {
				SwingUtilities.invokeAndWait(() -> prompt.setValue(JOptionPane.CANCEL_OPTION));
				demo = pane("Switched to demo mode (on user abort)");
			}
			System.out.println("key prompt " + (prompt != null) + ", demo-mode notice after cancel " + (demo != null));
			// closing the window ends ThreadRun and stops the stack
			SwingUtilities.invokeAndWait(q.frame::dispose);
			main.join(10000);
			System.out.println("closed: thread ended " + !main.isAlive() + ", stack stopped " + q.client.isTerminated());
			if (invite.startsWith("INVITE sip:bob@127.0.0.1") && shown.contains("Line 1: Calling bob") && demo != null && !main.isAlive() && q.client.isTerminated()) System.exit(0);
		}
	}

	/** The option pane of a showing dialog with that message, waiting up to 10 s; else null. */
	static JOptionPane pane(String message) throws InterruptedException {
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JOptionPane p && message.equals(p.getMessage())) return p;
		return null;
	}

	static String receive(DatagramSocket s, String start) throws Exception {
		String m = "";
		while (!m.startsWith(start)) {
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			s.receive(p);
			m = new String(p.getData(), 0, p.getLength());
		}
		return m;
	}
}
