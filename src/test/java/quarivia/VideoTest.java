/*
 * Tests video at three depths. The first two build CallSession objects directly and check settings
 * and SDP parsing, then the ffplay preview task on a call without media. The last runs a full
 * loopback call: two phones live in a child JVM, and the JUnit test judges the call by that JVM's
 * exit code. Every phone comes from client(). The one test that changes static PhoneCore video
 * state restores it in finally.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Video through ffmpeg and ffplay: the binary check, and a video call between two phones whose
 * ffplay windows run under an Xvfb of the test's own (the call runs in a child JVM on that display).
 */
public class VideoTest {

	static QuariviaClient client(String name) throws Exception {
		QuariviaClient c = new QuariviaClient();
		c.initStack();
		c.setParameter("workDir", Files.createTempDirectory(name).toString());
		c.getCommonOrNull().localIp = "127.0.0.1";
		return c;
	}

	@Test
	void startupFindsNoFfmpegAtWrongPath() throws Exception {
		QuariviaClient c = client("video");
		c.setParameter("ffmpegPath", "/nonexistent/ffmpeg");
		try {
			c.startStack();
			// Allows up to 10 s (100 × 100 ms) after startStack returns for videoSupported to turn
			// false, instead of asserting at once.
			for (int i = 0; i < 100 && PhoneCore.videoSupported(); i++) Thread.sleep(100);
			assertTrue(!PhoneCore.videoSupported());
		} finally {
			c.stopAndWait(true, false, 0);
			// videoBinaries is static, so without this reset the result of the failed lookup would
			// carry into later tests in the same JVM.
			PhoneCore.videoBinaries = -1;
		}
	}

	@Test
	void videoOfferFollowsSettingsAndFmtp() throws Exception {
		QuariviaClient c = client("videooffer");
		PhoneCore p = c.getCommonOrNull();
		// The offer has one audio stream and one H.264 video stream (payload 99) at 512 kbit/s.
		// Under RFC 6184, profile-level-id 4d0028 gives profile_idc 0x4d (77, Main) and level_idc
		// 0x28 (40, level 4.0), which is where the expected "main 4.0" comes from.
		String offer = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\nm=video 5000 RTP/AVP 99\r\nb=AS:512\r\n"
				+ "a=rtpmap:99 H264/90000\r\na=fmtp:99 profile-level-id=4d0028;packetization-mode=0\r\n";
		// The setting is applied before the offer is parsed. A refused video stream is answered
		// with port 0, the offer/answer way of rejecting one stream while audio goes on.
		c.setParameter("videoAccept", "0");
		CallSession refused = new CallSession(0, 8, null, p.sipStack, "", "", "", 0);
		refused.onRemoteSdp(offer);
		assertTrue(refused.videoSdp().startsWith("m=video 0 RTP/AVP 99\r\n"));
		assertEquals(0, refused.listener.state);

		c.setParameter("videoAccept", "1");
		CallSession s = new CallSession(0, 8, null, p.sipStack, "", "", "", 0);
		s.onRemoteSdp(offer);
		CallListener v = s.listener;
		assertTrue(s.videoWanted && v.offered);
		// The target joins the offer's c= address with the m=video port 5000.
		assertEquals("127.0.0.1:5000", s.videoTarget());
		assertTrue(v.parseProfile(v.profileLevelId(s, 99, false)));
		// Packetization mode 0 and bandwidth 512 come straight from the fmtp and b=AS lines of
		// payload 99.
		assertEquals("main 4.0 0 512", v.h264Profile + " " + v.h264Level + " " + v.packetizationMode(s, 99) + " " + v.bandwidth(s, 99));
		// A re-offer that drops the m=video line must clear the offered flag and the remote port.
		s.onRemoteSdp("v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\n");
		assertTrue(!v.offered && v.remotePort == 0);
	}

	@Test
	void directPreviewOfCallWithoutMediaFails() throws Exception {
		QuariviaClient c = client("preview");
		PhoneCore p = c.getCommonOrNull();
		CallSession ringing = new CallSession(1, 4, null, null, "", "", "", 2);
		// The session is built without a SIP stack, so its core and state are set by hand before
		// the preview task runs.
		ringing.core = p;
		ringing.state = 4;
		ringing.getOrCreateSession(1);
		new AsyncTask(p, AsyncTask.TASK_START_FFPLAY, 1, 5, ringing).join(5000);
		// With no media, the direct preview must end in state 7 while the stream preview stays
		// untouched at 0.
		assertEquals(7, p.directPreviewState);
		assertEquals(0, p.streamPreviewState);
	}

	@Test
	void videoCallSendsAndPlaysBothWays() throws Exception {
		assumeTrue(new File("/usr/bin/ffplay").canExecute() && new File("/usr/bin/Xvfb").canExecute(), "ffmpeg or Xvfb not installed");
		// With -displayfd 1, Xvfb picks a free display and prints its number as the first line on
		// stdout, which is read next.
		Process x = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24", "-nolisten", "tcp")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			String display = new BufferedReader(new InputStreamReader(x.getInputStream())).readLine();
			// Under Maven Surefire the test classes may not be on java.class.path, so the Surefire
			// property is preferred when it is set.
			String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, VideoTest.class.getName())
					.redirectErrorStream(true);
			pb.environment().put("DISPLAY", ":" + display);
			Process child = pb.start();
			// readAllBytes returns only when the child closes its output. stderr is merged into
			// it, so the whole log becomes the failure message.
			String out = new String(child.getInputStream().readAllBytes());
			assertTrue(child.waitFor(120, TimeUnit.SECONDS), out);
			assertEquals(0, child.exitValue(), out);
		} finally {
			// Xvfb is stopped whether or not the child passed.
			x.destroy();
		}
	}

	/** True once the phone's log shows its ffplay decoding H.264 frames of the peer. */
	static boolean playing(PhoneCore p) {
		// Phone threads append to pendingLogs, so the scan holds its lock. The remote_e ffplay
		// must log both a stream line naming h264 and an M-V: status line, so a player that opened
		// the stream but shows no progress does not count.
		synchronized (p.pendingLogs) {
			return p.pendingLogs.stream().anyMatch(l -> l.contains("video ffplay (remote_e)") && l.contains("Video: h264"))
					&& p.pendingLogs.stream().anyMatch(l -> l.contains("video ffplay (remote_e)") && l.contains("M-V:"));
		}
	}

	/** Child side: A calls B, adds video; args[0] (ms) holds the video call before A hangs up. */
	public static void main(String[] args) throws Exception {
		QuariviaClient ca = client("videoa"), cb = client("videob");
		PhoneCore a = ca.getCommonOrNull(), b = cb.getCommonOrNull();
		for (QuariviaClient c : new QuariviaClient[] { ca, cb }) {
			c.setParameter("testMovie", "20");
			c.setParameter("autoAccept", "true");
			// These settings keep the ffplay output in pendingLogs, where playing() looks for it.
			c.getCommonOrNull().logLevel = 7;
			c.getCommonOrNull().collectLogs = 1;
			c.getCore().stack();
		}
		// B listens on a port of its own, so the URI uses B's bound port.
		boolean ok = ca.call(1, "sip:bob@127.0.0.1:" + b.sipStack.localPort);
		CallSession sa = null, sb = null;
		// Polls for up to 10 s until both phones have an active session in state 12. The sleep
		// sits in the update clause, so the first check runs at once.
		for (int i = 0; i < 100 && (sa == null || sb == null || sa.state != 12 || sb.state != 12); i++, Thread.sleep(100)) {
			sa = a.activeSession();
			sb = b.activeSession();
		}
		// Because && short-circuits, addVideo is skipped when either session is missing.
		ok &= sa != null && sb != null && ca.addVideo(1, 0, 0);
		// Allows up to 30 s for both players to start showing frames.
		for (int i = 0; i < 300 && ok && !(playing(a) && playing(b)); i++) Thread.sleep(100);
		CallListener va = sa == null ? null : sa.listener, vb = sb == null ? null : sb.listener;
		// Takes two processes per side from each listener. When a listener is missing the array is
		// empty, and the length check below fails.
		Process[] procs = va == null || vb == null ? new Process[0] : new Process[] { va.process, va.playProcess, vb.process, vb.playProcess };
		ok &= playing(a) && playing(b) && procs.length == 4;
		for (Process p : procs) ok &= p != null && p.isAlive();
		if (args.length > 0) Thread.sleep(Long.parseLong(args[0]));
		ca.hangupLine(1);
		boolean ended = true;
		// After hangup, each process must exit within 15 s. A null process counts as ended.
		for (Process p : procs) ended &= p == null || p.waitFor(15, TimeUnit.SECONDS);
		if (!ok || !ended) {
			System.out.println("started and playing: " + ok + " ended: " + ended + " " + java.util.Arrays.toString(procs));
			for (PhoneCore p : new PhoneCore[] { a, b })
				synchronized (p.pendingLogs) {
					// Filters out the repetitive status lines so that the 150-line dump shows
					// setup and errors.
					p.pendingLogs.stream().filter(l -> !l.contains("M-V:") && !l.contains("nan    :")).limit(150).forEach(System.out::println);
				}
		}
		// The parent test checks only this exit code and prints the output above.
		System.exit(ok && ended ? 0 : 1);
	}
}
