/*
 * Builds four mixers once in the static block and hands them out through getMixer. Each getLine
 * call makes a fresh Input or Output line, and both kinds pace their data against System.nanoTime
 * counted from start.
 */
package stubaudio;

import java.io.*;
import java.util.*;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN for a sound card (tests and runs only): Java Sound mixers "Stub Audio 1" ..
 * "Stub Audio 4". Mixer N's capture line plays the WAV file named by the system property
 * stubaudio.N.in in a loop at real-time pace (silence when unset); its playback line writes what it
 * is given, paced like a device and with silence for underruns, to the WAV file named by
 * stubaudio.N.out (a second line open at once writes to out + ".2.wav" and so on).
 */
public class StubMixerProvider extends MixerProvider {
	static final int COUNT = 4;
	static final StubMixer[] MIXERS = new StubMixer[COUNT];
	static {
		for (int i = 0; i < COUNT; i++) {
			MIXERS[i] = new StubMixer(i + 1);
		}
	}

	@Override
	public Mixer.Info[] getMixerInfo() {
		Mixer.Info[] r = new Mixer.Info[COUNT];
		for (int i = 0; i < COUNT; i++) {
			r[i] = MIXERS[i].info;
		}
		return r;
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		for (StubMixer m : MIXERS) {
			if (info == null || m.info.equals(info)) {
				return m;
			}
		}
		throw new IllegalArgumentException("not a stub mixer: " + info);
	}

	static class StubInfo extends Mixer.Info {
		StubInfo(String name) {
			super(name, "stand-in", "WAV file sound device", "1.0");
		}
	}

	static final AudioFormat[] FORMATS = {
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, false)};

	static class StubMixer implements Mixer {
		final int number;
		final Mixer.Info info;
		final DataLine.Info srcInfo = new DataLine.Info(SourceDataLine.class, FORMATS, 32, 1 << 20);
		final DataLine.Info tgtInfo = new DataLine.Info(TargetDataLine.class, FORMATS, 32, 1 << 20);
		int openOutputs = 0;

		StubMixer(int number) {
			this.number = number;
			this.info = new StubInfo("Stub Audio " + number);
		}

		String property(String kind) {
			return System.getProperty("stubaudio." + number + "." + kind, "");
		}

		public Mixer.Info getMixerInfo() { return info; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] {srcInfo}; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[] {tgtInfo}; }
		public Line.Info[] getSourceLineInfo(Line.Info i) { return srcInfo.matches(i) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info i) { return tgtInfo.matches(i) ? getTargetLineInfo() : new Line.Info[0]; }
		public boolean isLineSupported(Line.Info i) { return srcInfo.matches(i) || tgtInfo.matches(i); }
		public Line getLine(Line.Info i) throws LineUnavailableException {
			if (i.getLineClass().isAssignableFrom(SourceDataLine.class) && srcInfo.matches(i)) {
				return new Output(this);
			}
			if (i.getLineClass().isAssignableFrom(TargetDataLine.class) && tgtInfo.matches(i)) {
				return new Input(this);
			}
			throw new IllegalArgumentException("unsupported line " + i);
		}
		public int getMaxLines(Line.Info i) { return isLineSupported(i) ? AudioSystem.NOT_SPECIFIED : 0; }
		/**
		 * Always empty here, even while lines are open, whereas a Java Sound mixer lists its
		 * currently open lines.
		 */
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] l, boolean b) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] l) {}
		public boolean isSynchronizationSupported(Line[] l, boolean b) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		/**
		 * open and close are ignored and isOpen always answers true, unlike a Java Sound mixer,
		 * which reports closed until it is opened.
		 */
		public void open() {}
		public void close() {}
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type t) { return false; }
		public Control getControl(Control.Type t) { throw new IllegalArgumentException("no controls"); }
		/**
		 * Listeners are dropped here and on the lines, so no OPEN, START, STOP or CLOSE LineEvent
		 * is ever sent, unlike Java Sound lines.
		 */
		public void addLineListener(LineListener l) {}
		public void removeLineListener(LineListener l) {}
	}

	/** Common part of both lines: format, open state and the real-time clock. */
	abstract static class StubLine implements DataLine {
		final StubMixer mixer;
		AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
		int bufferSize;
		volatile boolean open;
		volatile boolean running;
		long startNanos;
		long frames; // frames read or written since open

		StubLine(StubMixer mixer) {
			this.mixer = mixer;
		}

		public void open(AudioFormat f, int size) throws LineUnavailableException {
			if (!AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) || f.getSampleSizeInBits() != 16 || f.isBigEndian()) {
				throw new IllegalArgumentException("stub lines take 16-bit little-endian PCM, not " + f);
			}
			format = f;
			bufferSize = size > 0 ? size : (int) (f.getFrameRate() / 5) * f.getFrameSize();
			frames = 0;
			try {
				openFile();
			} catch (IOException e) {
				throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
			}
			open = true;
		}

		public void open(AudioFormat f) throws LineUnavailableException { open(f, AudioSystem.NOT_SPECIFIED); }
		public void open() throws LineUnavailableException { open(format); }
		abstract void openFile() throws IOException;

		/** Frames the device clock has run through since start. */
		long clockFrames() {
			return running ? (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate()) : frames;
		}

		public synchronized void start() {
			if (!running) {
				startNanos = System.nanoTime() - (long) (frames / format.getFrameRate() * 1e9);
				running = true;
			}
		}
		public synchronized void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		/**
		 * drain returns at once in this stub, whereas Java Sound's drain blocks until the queued
		 * data has been played.
		 */
		public void drain() {}
		public void flush() {}
		public int getFramePosition() { return (int) frames; }
		public long getLongFramePosition() { return frames; }
		public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type t) { return false; }
		public Control getControl(Control.Type t) { throw new IllegalArgumentException("no controls"); }
		public void addLineListener(LineListener l) {}
		public void removeLineListener(LineListener l) {}

		static void pause(long nanos) {
			try {
				Thread.sleep(Math.max(1, nanos / 1000000), 0);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Capture line: the stubaudio.N.in file, looped, at the pace of the clock. */
	static class Input extends StubLine implements TargetDataLine {
		byte[] data = new byte[0];
		int pos;

		Input(StubMixer m) {
			super(m);
		}

		public Line.Info getLineInfo() { return mixer.tgtInfo; }

		void openFile() throws IOException {
			String name = mixer.property("in");
			data = new byte[0];
			pos = 0;
			if (name.isEmpty() || !new File(name).isFile()) {
				return;
			}
			try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(name));
					AudioInputStream conv = AudioSystem.getAudioInputStream(format, in)) {
				data = conv.readAllBytes();
			} catch (UnsupportedAudioFileException e) {
				throw new IOException(e);
			}
		}

		public int read(byte[] b, int off, int len) {
			int fs = format.getFrameSize();
			len -= len % fs;
			int done = 0;
			while (done < len && open) {
				long lost = clockFrames() - frames - bufferSize / fs; // overrun: the device buffer overflowed
				if (running && lost > 0) {
					frames += lost;
				}
				long ready = (clockFrames() - frames) * fs;
				if (!running || ready < fs) {
					pause(running ? 5000000 : 10000000);
					if (!running) {
						break;
					}
					continue;
				}
				int n = (int) Math.min(len - done, ready);
				for (int i = 0; i < n; i++) {
					if (data.length >= fs) {
						b[off + done + i] = data[pos];
						pos = (pos + 1) % data.length;
					} else {
						b[off + done + i] = 0;
					}
				}
				done += n;
				frames += n / fs;
			}
			return done;
		}

		public int available() {
			return (int) Math.min(bufferSize, Math.max(0, (clockFrames() - frames) * format.getFrameSize()));
		}

		public void close() {
			open = false;
			running = false;
		}
	}

	/** Playback line: writes to the stubaudio.N.out WAV file, silence filling underruns. */
	static class Output extends StubLine implements SourceDataLine {
		RandomAccessFile file;
		long dataBytes;

		Output(StubMixer m) {
			super(m);
		}

		public Line.Info getLineInfo() { return mixer.srcInfo; }

		void openFile() throws IOException {
			String name = mixer.property("out");
			if (name.isEmpty()) {
				return;
			}
			synchronized (mixer) {
				if (mixer.openOutputs++ > 0) {
					name = name + "." + mixer.openOutputs + ".wav";
				}
			}
			file = new RandomAccessFile(name, "rw");
			file.setLength(0);
			dataBytes = 0;
			writeHeader();
		}

		void writeHeader() throws IOException {
			java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			h.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) format.getChannels()).putInt((int) format.getSampleRate())
				.putInt((int) format.getSampleRate() * format.getFrameSize()).putShort((short) format.getFrameSize())
				.putShort((short) 16).put("data".getBytes()).putInt((int) dataBytes);
			file.seek(0);
			file.write(h.array());
			file.seek(44 + dataBytes);
		}

		public int write(byte[] b, int off, int len) {
			int fs = format.getFrameSize();
			len -= len % fs;
			try {
				synchronized (this) {
					// In this stub, write starts a stopped line by itself. A Java Sound
					// SourceDataLine does not, and once its buffer is full it blocks until start
					// is called.
					if (!running) {
						start();
					}
					long behind = clockFrames() - frames; // underrun: the device played silence
					if (behind > 0 && frames > 0) {
						put(new byte[(int) behind * fs], (int) behind * fs);
					} else if (frames == 0) {
						startNanos = System.nanoTime();
					}
				}
				// a full device buffer makes the writer wait
				long ahead = (frames + len / fs - clockFrames()) * fs - bufferSize;
				if (ahead > 0) {
					pause((long) (ahead / fs / format.getFrameRate() * 1e9));
				}
				synchronized (this) {
					if (open) {
						put(b, len, off);
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return len;
		}

		private void put(byte[] b, int len) throws IOException {
			put(b, len, 0);
		}

		private void put(byte[] b, int len, int off) throws IOException {
			if (file != null) {
				file.write(b, off, len);
				dataBytes += len;
				writeHeader();
			}
			frames += len / format.getFrameSize();
		}

		public int available() {
			return (int) Math.max(0, bufferSize - (frames - clockFrames()) * format.getFrameSize());
		}

		public synchronized void close() {
			if (!open) {
				return;
			}
			open = false;
			running = false;
			try {
				if (file != null) {
					file.close();
					synchronized (mixer) {
						mixer.openOutputs--;
					}
				}
			} catch (IOException e) {
				// already closed
			}
			file = null;
		}
	}
}
