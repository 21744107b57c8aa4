package quarivia;

import java.io.*;
import java.net.*;
import javax.sound.sampled.*;

/**
 * Receive side of a call: RTP from the call's socket goes through the audio queues PLAY_DECODE
 * (late packets dropped, G.711 decoded, gain, recording, conference) and PLAY_IO (the output line
 * of Java Sound). RFC 2833 telephone-events become DTMF notifications.
 */
public class AudioPlayer {
    public PhoneCore core;
    public CallSession session;
    SourceDataLine line;
    AudioQueue decodeQueue;
    AudioQueue playQueue;
    Thread receiveThread;
    volatile boolean closed;
    int lastSequence = -1; // newest sequence given to the decoder
    int highestSequence = -1; // newest sequence received, for the loss count
    long lastDtmfTimestamp = -1;

    public AudioPlayer(PhoneCore core, CallSession session) {
        this.core = core;
        this.session = session;
    }

    /** Opens the output line and starts the receive thread and the play queues. */
    void start() {
        line = core.openAudioLine(true);
        decodeQueue = new AudioQueue(this, null, AudioQueue.PLAY_DECODE);
        playQueue = new AudioQueue(this, null, AudioQueue.PLAY_IO);
        decodeQueue.start();
        playQueue.start();
        receiveThread = new Thread(this::receive);
        receiveThread.setDaemon(true);
        receiveThread.start();
    }

    void receive() {
        core.tagRealtimeThread("RtpReceive_" + session.line);
        byte[] buf = new byte[2048];
        while (!closed) {
            DatagramSocket socket = session.rtpSocket;
            try {
                if (socket == null || socket.isClosed()) {
                    PhoneCore.sleep(20);
                    continue;
                }
                socket.setSoTimeout(200);
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                socket.receive(dp);
                AudioPacket p = AudioPacket.parseRtp(buf, dp.getLength(), session.line);
                if (p == null || closed) {
                    continue;
                }
                session.rtpReceived++;
                session.rtpReceivedBytes += dp.getLength();
                if (highestSequence >= 0) {
                    int gap = (short) (p.sequence - highestSequence);
                    if (gap > 1) {
                        session.rtpLost += gap - 1;
                    }
                    if (gap > 0) {
                        highestSequence = p.sequence;
                    }
                } else {
                    highestSequence = p.sequence;
                }
                if (p.codec == session.dtmfPayload) {
                    dtmf(p);
                } else {
                    decodeQueue.addPacket(p);
                }
            } catch (SocketTimeoutException e) {
                // poll closed
            } catch (Throwable t) {
                if (!closed && !socket.isClosed()) {
                    core.logError(3, "AudioPlayer receive", t);
                    PhoneCore.sleep(20);
                }
            }
        }
    }

    /** RFC 2833: one notification per event (its timestamp), repeats and end packets ignored. */
    void dtmf(AudioPacket p) {
        if (p.length < 4 || p.timestamp == lastDtmfTimestamp || (p.data[0] & 0xFF) > 15) {
            return;
        }
        lastDtmfTimestamp = p.timestamp;
        char digit = "0123456789*#ABCD".charAt(p.data[0] & 0xFF);
        log(5, "EVENT, dtmf received " + digit);
        core.sendEvent("DTMF," + session.line + "," + digit, 0);
    }

    /**
     * Jitter handling and decoding: a packet older than the last one decoded (late or repeated)
     * is dropped; G.711 becomes PCM, which is kept for getMedia, the level, the recording and the
     * other conference parties, and goes on to the output unless the call is on hold.
     */
    public boolean decode(byte[] data, int length, int codec, boolean valid, int sequence, int channel, boolean silence, long timestamp) {
        if (closed || !valid) {
            return false;
        }
        if (lastSequence >= 0 && (short) (sequence - lastSequence) <= 0) {
            return false;
        }
        lastSequence = sequence;
        byte[] pcm = AudioPacket.decodeG711(data, length, codec);
        if (pcm == null) {
            return false;
        }
        if (session.onHold) {
            return true;
        }
        AudioPacket.mix(pcm, pcm.length, core.audioGain(session.line, true), null);
        session.lastMedia = pcm;
        session.vadRemote = AudioPacket.level(pcm, pcm.length);
        session.recordRemote.write(pcm, 0, pcm.length);
        if (session.conference) {
            for (CallSession other : core.mediaSessions()) {
                if (other != session && other.conference) {
                    other.mixSources.computeIfAbsent(session, k -> new AudioPacket.Fifo(8000)).write(pcm, 0, pcm.length);
                }
            }
        }
        AudioPacket out = new AudioPacket(pcm, pcm.length, AudioPacket.PCM, channel);
        out.sequence = sequence;
        out.timestamp = timestamp;
        return playQueue.addPacket(out);
    }

    /** Writes PCM to the output line; an empty line (start or underrun) first gets 60 ms of silence against jitter. */
    public void play(byte[] data, int length, int channel) {
        if (line != null && !closed) {
            if (line.available() >= line.getBufferSize()) {
                line.write(new byte[960], 0, 960);
            }
            line.write(data, 0, length);
        }
    }

    public void close(boolean wait) {
        closed = true;
        if (decodeQueue != null) {
            decodeQueue.shutdown();
        }
        if (playQueue != null) {
            playQueue.shutdown();
        }
        if (line != null) {
            line.stop();
            line.close();
        }
        try {
            if (wait && receiveThread != null && receiveThread != Thread.currentThread()) {
                receiveThread.join(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void log(int level, String text) {
        core.log(level, text + " (play line " + session.line + ")");
    }

    /**
     * Reads a WAV file as 8 kHz 16-bit mono PCM. A missing, unreadable or non-WAV file throws
     * WaveFileException.
     */
    static byte[] readWave(PhoneCore core, String path) throws WaveFileException {
        File f = new File(path);
        if (!f.isFile()) {
            throw new WaveFileException(core, "no such file " + path);
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(f);
                AudioInputStream pcm = AudioSystem.getAudioInputStream(PhoneCore.CALL_FORMAT, in)) {
            return pcm.readAllBytes();
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new WaveFileException(core, "not a supported wave file " + path + ": " + e.getMessage());
        } catch (IOException e) {
            throw new WaveFileException(core, e);
        }
    }
}
