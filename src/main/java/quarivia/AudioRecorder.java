package quarivia;

import java.net.*;
import javax.sound.sampled.*;

/**
 * Send side of a call: the input line of Java Sound is read in 20 ms frames and runs through the
 * audio queues REC_PREPROCESS (gain, level, mixing in other parties and sounds, recording),
 * REC_ENCODE (G.711) and REC_SEND (RTP to the remote media address).
 */
public class AudioRecorder {
    static final int FRAME = 320; // 20 ms of 8 kHz 16-bit mono

    public PhoneCore core;
    public CallSession session;
    TargetDataLine line;
    AudioQueue preprocessQueue;
    AudioQueue encodeQueue;
    AudioQueue sendQueue;
    Thread captureThread;
    volatile boolean closed;
    volatile boolean dtmfActive;
    final StringBuilder dtmfQueue = new StringBuilder(); // events waiting to be sent
    int sequence = (int) (Math.random() * 65536);
    long timestamp = (long) (Math.random() * 0x7FFFFFFFL);
    final long ssrc = (long) (Math.random() * 0xFFFFFFFFL);
    boolean paused = true; // nothing sent since the last packet: next one carries the marker

    public AudioRecorder(PhoneCore core, CallSession session) {
        this.core = core;
        this.session = session;
    }

    /** Opens the input line and starts the capture thread and the record queues. */
    void start() {
        line = core.openAudioLine(false);
        preprocessQueue = new AudioQueue(null, this, AudioQueue.REC_PREPROCESS);
        encodeQueue = new AudioQueue(null, this, AudioQueue.REC_ENCODE);
        sendQueue = new AudioQueue(null, this, AudioQueue.REC_SEND);
        preprocessQueue.start();
        encodeQueue.start();
        sendQueue.start();
        captureThread = new Thread(this::capture);
        captureThread.setDaemon(true);
        captureThread.start();
    }

    void capture() {
        core.tagRealtimeThread("AudioCapture_" + session.line);
        while (!closed) {
            try {
                byte[] buf = new byte[FRAME];
                int n;
                if (line != null) {
                    n = line.read(buf, 0, FRAME);
                } else { // no input device: silence at the same pace
                    PhoneCore.sleep(20);
                    n = FRAME;
                }
                if (n > 0 && !closed) {
                    preprocessQueue.addPacket(new AudioPacket(buf, n, AudioPacket.PCM, session.line));
                }
            } catch (Throwable t) {
                core.logError(3, "AudioRecorder capture", t);
                PhoneCore.sleep(20);
            }
        }
    }

    /** Input gain, level, mix of the other parties and sounds, recording; then to encode. */
    public void preprocess(byte[] data, int length) {
        AudioPacket.mix(data, length, core.audioGain(session.line, false), null);
        session.vadLocal = AudioPacket.level(data, length);
        if (session.muted || session.onHold) {
            java.util.Arrays.fill(data, 0, length, (byte) 0);
        }
        for (AudioPacket.Fifo f : session.mixSources.values()) {
            if (f.size() > 0) {
                AudioPacket.mix(data, length, 1, f.read(length));
            }
        }
        session.recordFrame(data, length);
        encodeQueue.addPacket(new AudioPacket(data, length, AudioPacket.PCM, session.line));
    }

    /** G.711 with the payload type of the call. */
    public void encode(byte[] data, int length) {
        byte[] g = AudioPacket.encodeG711(data, length, session.payloadType);
        if (g == null) {
            log(3, "WARNING, unsupported payload type " + session.payloadType);
            return;
        }
        sendQueue.addPacket(new AudioPacket(g, g.length, session.payloadType, session.line));
    }

    /** One RTP packet; nothing is sent while muted, on hold or sending a DTMF event. */
    public void send(byte[] data, int length) {
        synchronized (this) {
            timestamp += length;
            if (session.muted || session.onHold || dtmfActive) {
                paused = true;
                return;
            }
            sendRtp(session.payloadType, paused, timestamp, data, length);
            paused = false;
        }
    }

    synchronized void sendRtp(int payloadType, boolean marker, long ts, byte[] payload, int len) {
        try {
            DatagramSocket socket = session.rtpSocket;
            InetSocketAddress to = session.remoteMedia();
            if (socket == null || to == null || closed) {
                return;
            }
            byte[] b = AudioPacket.buildRtp(payloadType, marker, sequence, ts, ssrc, payload, len);
            sequence = (sequence + 1) & 0xFFFF;
            socket.send(new DatagramPacket(b, b.length, to));
            session.rtpSent++;
            session.rtpSentBytes += b.length;
        } catch (Throwable t) {
            if (!closed) {
                core.logError(3, "AudioRecorder send", t);
            }
        }
    }

    /**
     * Sends a DTMF digit as an RFC 2833 telephone-event (100 ms, three end packets); audio pauses
     * meanwhile. A digit given while one is sent waits its turn. False when the call has no
     * telephone-event payload or the digit is unknown.
     */
    boolean sendDtmf(char digit) {
        int event = "0123456789*#ABCD".indexOf(Character.toUpperCase(digit));
        if (event < 0 || session.dtmfPayload < 0 || closed) {
            return false;
        }
        synchronized (this) {
            dtmfQueue.append((char) event);
            if (dtmfActive) {
                return true;
            }
            dtmfActive = true;
        }
        Thread t = new Thread(() -> {
            long next = 0; // an event starts after the previous one's 800 samples
            while (true) {
                int ev;
                long ts;
                synchronized (this) {
                    if (dtmfQueue.length() == 0 || closed) {
                        dtmfActive = false;
                        return;
                    }
                    ev = dtmfQueue.charAt(0);
                    dtmfQueue.deleteCharAt(0);
                    ts = timestamp = Math.max(timestamp, next);
                }
                next = ts + 800;
                for (int i = 1; i <= 8; i++) {
                    boolean end = i > 5;
                    int duration = Math.min(i, 5) * 160;
                    byte[] p = {(byte) ev, (byte) ((end ? 0x80 : 0) | 10), (byte) (duration >> 8), (byte) duration};
                    sendRtp(session.dtmfPayload, i == 1, ts, p, 4);
                    if (i < 6) {
                        PhoneCore.sleep(20);
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return true;
    }

    public void close(boolean wait) {
        closed = true;
        for (AudioQueue q : new AudioQueue[] {preprocessQueue, encodeQueue, sendQueue}) {
            if (q != null) {
                q.shutdown();
            }
        }
        if (line != null) {
            line.stop();
            line.close();
        }
        try {
            if (wait && captureThread != null && captureThread != Thread.currentThread()) {
                captureThread.join(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void log(int level, String text) {
        core.log(level, text + " (rec line " + session.line + ")");
    }
}
