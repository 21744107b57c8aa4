/*
 * Runs call audio through stub sound devices whose input and output are WAV files named by system
 * properties. The played or recorded files are then scored with a Goertzel detector for the 1 kHz
 * test tone. One test wires two CallSessions' RTP sockets together over loopback and starts media
 * through AsyncTask. Another makes a real SIP call between two clients, with auto-answer and
 * recording on the receiving side. The remaining tests cover AudioQueue drops, G.711 against Java
 * Sound, and device, volume and sound-file checks.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import javax.sound.sampled.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Audio of calls through the stand-in sound devices "Stub Audio 1" (phone A) and "Stub Audio 2" (phone B). */
class AudioTest {
	@TempDir
	static Path dir;

	/** A WAV file of a 1 kHz tone, 8 kHz 16-bit mono. */
	static File tone(String name, double seconds) throws IOException {
		int n = (int) (8000 * seconds);
		byte[] b = new byte[2 * n];
		for (int i = 0; i < n; i++) {
			// Peak 8000 of 32767, about -12 dBFS; at 8000 samples per second a 1000 Hz period is
			// exactly 8 samples.
			int s = (int) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));
			// Low byte first, then the high byte.
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		File f = dir.resolve(name).toFile();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), PhoneCore.CALL_FORMAT, n), AudioFileFormat.Type.WAVE, f);
		return f;
	}

	/** 20 ms blocks of a WAV file that hold the 1 kHz tone (Goertzel share above 90 %, level above -30 dBFS). */
	static int toneBlocks(String file) throws Exception {
		byte[] b;
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(file))) {
			b = in.readAllBytes();
		}
		int count = 0;
		// Goertzel coefficient 2cos(2π·1000/8000) = 2cos(π/4) ≈ 1.414.
		double c = 2 * Math.cos(2 * Math.PI * 1000 / 8000);
		// 320 bytes are 160 samples, i.e. 20 ms at 8 kHz; a trailing partial block is skipped.
		for (int off = 0; off + 320 <= b.length; off += 320) {
			double s1 = 0, s2 = 0, total = 0;
			for (int i = 0; i < 160; i++) {
				// Masking the low byte keeps its sign from spreading; the high byte's sign carries
				// into the short.
				int x = (short) ((b[off + 2 * i] & 0xFF) | (b[off + 2 * i + 1] << 8));
				double s0 = x + c * s1 - s2;
				s2 = s1;
				s1 = s0;
				total += (double) x * x;
			}
			// Squared magnitude of the 1 kHz bin after 160 steps.
			double power = s1 * s1 + s2 * s2 - c * s1 * s2;
			// A mean square above 1e6 means RMS above 1000, about -30 dBFS. For a pure sine of
			// amplitude A, power is (A·160/2)² and total is 160·A²/2, so the share works out to
			// exactly 1.
			if (total / 160 > 1e6 && 2 * power / (160 * total) > 0.9) {
				count++;
			}
		}
		return count;
	}

	static QuariviaClient phone(int n) {
		QuariviaClient p = new QuariviaClient();
		assertTrue(p.initStack());
		// Recordings land in this directory, which is why the recording below is expected under
		// phone2.
		p.setParameter("workDir", dir.resolve("phone" + n).toString());
		// Indices 0 and 1 both name the same stub, so one stub serves as both of the phone's
		// devices.
		assertTrue(p.setAudioDevice(0, "Stub Audio " + n));
		assertTrue(p.setAudioDevice(1, "Stub Audio " + n));
		return p;
	}

	/** A call's media fields as the SIP side fills them, here wired by hand over loopback (µ-law one way, A-law back). */
	static CallSession session(QuariviaClient p, int payloadType) throws IOException {
		CallSession s = new CallSession(1, 12, null, null, "", "", "", 0);
		s.core = p.core.common;
		s.line = 1;
		s.state = 12;
		s.payloadType = payloadType;
		s.dtmfPayload = 101;
		// Port 0 takes any free port on loopback; connect reads the chosen port back.
		s.rtpSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		return s;
	}

	static void connect(CallSession s, CallSession to) {
		s.mediaHost = "127.0.0.1";
		// Called once in each direction so that each session sends to the other's socket.
		s.mediaPort = to.rtpSocket.getLocalPort();
	}

	static String received(QuariviaClient p) {
		// Keeps only "received=N" so that two readings can be compared; (?s) lets .* cross line
		// breaks.
		return p.getRtpStat(-1).replaceAll("(?s).*(received=\\d+).*", "$1");
	}

	static String waitFor(QuariviaClient p, String text, long ms) throws InterruptedException {
		StringBuilder all = new StringBuilder();
		// Stops when the text appears in the collected notifications or the time runs out,
		// sleeping 50 ms after each empty poll.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && all.indexOf(text) < 0;) {
			String n = p.poll();
			if (n == null || n.isEmpty()) Thread.sleep(50); else all.append(n).append('\n');
		}
		return all.toString();
	}

	@Test
	void mediaPathWiredByHand() throws Exception {
		System.setProperty("stubaudio.1.in", tone("a_in.wav", 1).getPath());
		String bOut = dir.resolve("b_out.wav").toString();
		System.setProperty("stubaudio.2.out", bOut);
		String aOut = dir.resolve("a_out.wav").toString();
		System.setProperty("stubaudio.1.out", aOut);
		QuariviaClient a = phone(1), b = phone(2);
		assertTrue(b.startRecordingLine(1, 1)); // before the call: starts with its media
		CallSession sa = session(a, AudioPacket.PCMU), sb = session(b, AudioPacket.PCMA);
		connect(sa, sb);
		connect(sb, sa);
		// The task is not kept; constructing it is all that starts the media.
		new AsyncTask(a.core.common, AsyncTask.TASK_START_MEDIA, sa, 0);
		new AsyncTask(b.core.common, AsyncTask.TASK_START_MEDIA, sb, 0);
		Thread.sleep(1500);

		// More than 40 blocks means over 0.8 s of tone out of the 1 s that A sends.
		assertTrue(toneBlocks(bOut) > 40, "B plays A's tone");
		assertTrue(Integer.parseInt(b.getVadLine(1).split(",")[1]) > 50, b.getVadLine(1));
		// 320 bytes is one 20 ms block of 16-bit audio at 8 kHz.
		assertTrue(b.getMedia(1).length == 320);
		// [1-9]\d+ requires at least 10 packets received and none lost.
		assertTrue(b.getRtpStat(1).matches("line=1,sent=\\d+,sentbytes=\\d+,received=[1-9]\\d+,receivedbytes=\\d+,lost=0"), b.getRtpStat(1));

		byte[] pcm;
		try (AudioInputStream in = AudioSystem.getAudioInputStream(tone("b_in.wav", 0.6))) {
			pcm = in.readAllBytes();
		}
		assertTrue(b.streamSoundBuffer(0, 1, pcm, 0)); // B's device is silent: A hears only this
		Thread.sleep(900);
		// More than 20 blocks means over 0.4 s of the 0.6 s buffer.
		assertTrue(toneBlocks(aOut) > 20, "A hears the sound B streams");

		sa.stopMedia();
		sb.stopMedia();
		String rec = b.getLastRecFileName();
		// Recordings are named with a rec_ prefix inside the phone's workDir.
		assertTrue(new File(rec).getName().startsWith("rec_") && new File(rec).getParent().endsWith("phone2"), rec);
		assertTrue(toneBlocks(rec) > 40, "B's recording holds A's tone");
		assertTrue(b.deleteRecFiles());
		assertFalse(new File(rec).exists());
	}

	@Test
	void scheduledDropTakesOldestPackets() {
		AudioQueue q = new AudioQueue(phone(1).core.common, AudioQueue.PLAY_DECODE);
		for (int i = 0; i < 10; i++) {
			assertTrue(q.addPacket(new AudioPacket(new byte[] { (byte) i }, 1, 0, 0)));
		}
		// Ten packets are queued, holding the bytes 0 to 9.
		q.scheduleDrop(3, 0);
		assertNull(q.takePacket()); // the drop's cycle
		// Three remain, and the next one holds 7, so the seven oldest packets (0 to 6) were
		// dropped.
		assertEquals(3, q.totalPackets());
		assertEquals(7, q.takePacket().data[0]);
	}

	/** The same through SIP: A calls B directly (B answers by itself and records every call). */
	@Test
	void callBetweenTwoPhones() throws Exception {
		System.setProperty("stubaudio.3.in", tone("c_in.wav", 1).getPath());
		String bOut = dir.resolve("d_out.wav").toString();
		System.setProperty("stubaudio.4.out", bOut);
		QuariviaClient a = phone(3), b = phone(4);
		int portB;
		// Binds to port 0 to find a free port, then closes the socket so that B can take that
		// port.
		try (DatagramSocket s = new DatagramSocket(0)) {
			portB = s.getLocalPort();
		}
		a.setParameter("localSipPort", "0");
		b.setParameter("localSipPort", String.valueOf(portB));
		b.setParameter("autoAccept", "true");
		b.setParameter("voiceRecord", "true");
		assertTrue(a.startStack() && b.startStack());
		assertTrue(a.call(-1, "sip:b@127.0.0.1:" + portB));
		assertTrue(waitFor(b, "Speaking", 5000).contains("Speaking"));
		Thread.sleep(1500);
		assertTrue(toneBlocks(bOut) > 40, "B plays A's tone");

		assertTrue(a.mute(-1, true));
		Thread.sleep(300);
		// The 300 ms wait lets packets already in flight arrive before the count is taken; the
		// count must then stay the same for 700 ms.
		String before = received(b);
		Thread.sleep(700);
		assertEquals(before, received(b), "nothing sent while muted");
		assertTrue(a.mute(-1, false));

		assertTrue(a.sendDtmf(-1, "5"));
		// B reports the digit in a notification of the form DTMF,<number>,5.
		assertTrue(waitFor(b, ",5", 2000).matches("(?s).*DTMF,\\d+,5.*"));
		assertTrue(a.hangup());
		assertTrue(waitFor(b, "Finished", 5000).contains("Finished"));
		String rec = b.getLastRecFileName();
		assertTrue(new File(rec).getName().startsWith("rec_") && toneBlocks(rec) > 40, rec);
		a.stopAndWait(false, false, 1);
		b.stopAndWait(false, false, 1);
	}

	/** Decoding matches Java Sound's G.711 for every code, encoding for non-negative samples (its rounding of negatives differs). */
	@Test
	void g711MatchesJavaSound() throws Exception {
		byte[] pcm = new byte[2000], codes = new byte[256];
		// 1000 non-negative samples, 0 to 31968 in steps of 32, written low byte first.
		for (int i = 0; i < 1000; i++) {
			pcm[2 * i] = (byte) (i * 32);
			pcm[2 * i + 1] = (byte) (i * 32 >> 8);
		}
		for (int i = 0; i < 256; i++) {
			codes[i] = (byte) i;
		}
		for (AudioFormat.Encoding e : new AudioFormat.Encoding[] {AudioFormat.Encoding.ULAW, AudioFormat.Encoding.ALAW}) {
			AudioFormat g = new AudioFormat(e, 8000f, 8, 1, 1, 8000f, false);
			int codec = e == AudioFormat.Encoding.ULAW ? AudioPacket.PCMU : AudioPacket.PCMA;
			// Java Sound's own converter produces the reference codes.
			byte[] ref = AudioSystem.getAudioInputStream(g, new AudioInputStream(new ByteArrayInputStream(pcm), PhoneCore.CALL_FORMAT, 1000)).readAllBytes();
			assertArrayEquals(ref, AudioPacket.encodeG711(pcm, pcm.length, codec), e.toString());
			// All 256 codes are decoded, so every code is compared.
			byte[] back = AudioSystem.getAudioInputStream(PhoneCore.CALL_FORMAT, new AudioInputStream(new ByteArrayInputStream(codes), g, 256)).readAllBytes();
			assertArrayEquals(back, AudioPacket.decodeG711(codes, 256, codec), e.toString());
		}
	}

	@Test
	void devicesVolumesAndBadSounds() throws Exception {
		QuariviaClient p = phone(1);
		assertTrue(p.getAudioDeviceList(1).contains("Stub Audio 4"));
		assertEquals("Stub Audio 1", p.getAudioDevice(0));
		assertFalse(p.setAudioDevice(1, "no such device"));
		assertEquals(3, p.core.common.getAudioConfig());
		// 101 is refused.
		assertFalse(p.setVolumeOut(101));
		assertTrue(p.setVolumeEx(2, 25, 0));
		assertEquals(25, p.getVolumeEx(2, 0));
		assertEquals(0.5, p.core.common.audioGain(2, false), 1e-9);
		File notWave = dir.resolve("x.wav").toFile();
		Files.writeString(notWave.toPath(), "not a wave");
		// A file that is not a WAV and a file that does not exist are both refused.
		assertFalse(p.playSound(-1, notWave.getPath(), false, false, 0));
		assertFalse(p.playSound(-1, dir.resolve("missing.wav").toString(), false, false, 0));
		assertTrue(p.playSound(-1, tone("t.wav", 0.1).getPath(), false, false, 0)); // no call: local
		assertFalse(p.streamSoundBuffer(0, 1, new byte[320], 0), "no call to stream into");
	}
}
