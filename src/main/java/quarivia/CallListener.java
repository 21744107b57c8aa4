package quarivia;

import java.io.*;
import java.net.*;
import java.util.*;

/**
 * Video of one call (or the phone-wide default when session is null): the ffmpeg sender
 * (recorder(), process/state), the ffplay player (play*), and the negotiated video stream
 * (the session's media description: codecs, ports, remote fmtp).
 * States: 0 idle, 1 starting, 2 running, 3 stopping, 4 quitting, 5 restarting, 6 stopped, 7 failed.
 */
public class CallListener {
    static final String[] STATES = {"idle", "starting", "running", "stopping", "quitting", "restarting", "stopped", "failed"};
    /** Every listener made, so a kill by name can spare processes another one still holds. */
    static final Map<CallListener, Boolean> ALL = Collections.synchronizedMap(new WeakHashMap<>());
    static int nextStreamId = 1;

    public PhoneCore phone;
    public String codecInfo = "";
    public String ffmpegName = "ffmpeg";
    public String ffplayName = "ffplay";
    public String h264Extra = "";
    public String h264Level = "";
    public String h264PixFmt = "";
    public String h264Profile = "";
    public String peerName = "";
    public BufferedReader playErr;
    public BufferedReader playOut;
    public Process playProcess;
    public int playState;
    public int playType;
    public Process process;
    public String recvCodec;
    public String sendCodec;
    public CallSession session;
    public boolean started;
    public int state;
    public BufferedReader stderr;
    public BufferedReader stdout;
    public int streamId;
    public int transportType = 3;

    // negotiated stream: our receive port and payload, the peer's address, payload and fmtp
    public int localPort;
    public int localPayload;
    public String remoteHost = "";
    public int remotePort;
    public int remotePayload = -1;
    public String remoteFmtp = "";
    public int remoteBandwidth;
    public int remoteFramerate;
    /** The peer offered video (incoming offer or re-INVITE). */
    public boolean offered;
    /** 1 accept, 0 refuse, -1 as the settings say. */
    public int accept = -1;
    String remoteSdpPath = "";

    public CallListener(PhoneCore phone, CallSession session) {
        this.phone = phone;
        this.session = session;
        synchronized (CallListener.class) {
            streamId = nextStreamId++;
        }
        localPayload = phone.getIntSetting("videoPayload", 126);
        ALL.put(this, Boolean.TRUE);
    }

    public CallListener recorder() {
        return this;
    }

    public void log(int level, String text) {
        phone.log(level, text);
    }

    /** Tells the application: VIDEO,STATE,line,streamId,sender state,player state. */
    public void notifyChanged() {
        phone.sendEvent("VIDEO,STATE," + (session == null ? -1 : session.line) + "," + streamId + "," + stateName(state) + "," + stateName(playState), 246);
    }

    public void clearRecorder() {
        started = false;
    }

    public void clearPlayer() {
        playType = 0;
    }

    public void stopPlayback(int line, int type) {
        new AsyncTask(phone, AsyncTask.TASK_STOP_FFPLAY, line, type, session);
    }

    public String typeName(int type) {
        switch (type) {
            case 3: return "camera";
            case 4: return "screen";
            case 5: return "preview direct";
            case 6: return "preview stream";
            default: return "remote";
        }
    }

    public String stateName(int st) {
        return st >= 0 && st < STATES.length ? STATES[st] : "state" + st;
    }

    /** Where ffmpeg sends: the call's relay socket, which forwards to the peer. */
    public int sendPort() {
        DatagramSocket s = session == null ? null : session.videoSocket;
        return s == null ? 0 : s.getLocalPort();
    }

    /** Where ffplay listens: the video port of our SDP. */
    public int recvPort() {
        return localPort;
    }

    String file(String kind) {
        return phone.videoFile("video" + streamId + "_" + kind + ".sdp");
    }

    public String sdpFile() {
        return file("send");
    }

    public String previewSdpFile() {
        return file("preview");
    }

    public String remoteSdpFile() {
        return remoteSdpPath;
    }

    /** Writes the SDP ffplay reads for the stream arriving on recvPort (type 2 = remote playback). */
    public void writeSdp(Object sdp, int type, String host, String reason) {
        try {
            String ip = host == null || host.length() < 1 ? phone.localIp : host;
            if (ip == null || ip.length() < 1) ip = "127.0.0.1";
            int pt = phone.payloadOf(recvCodec);
            String text = sdp instanceof String ? (String) sdp
                    : "v=0\r\no=- 0 0 IN IP4 " + ip + "\r\ns=" + reason + "\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                    + "m=video " + localPort + " RTP/AVP " + pt + "\r\na=rtpmap:" + pt + " " + phone.codecName(phone.codecIdOf(recvCodec)) + "/90000\r\n"
                    + "a=fmtp:" + pt + " " + fmtp(session, pt) + "\r\n";
            String path = file("recv");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
                w.write(text);
            }
            remoteSdpPath = path;
        } catch (Throwable t) {
            phone.reportError(3, "video writeSdp", t);
        }
    }

    public String binaryPath(boolean ffmpeg, boolean unused) {
        return ffmpeg ? phone.ffmpegPath : phone.ffplayPath;
    }

    /** The fmtp line of the codec: the peer's when it sent one, else ours. */
    public String extraFor(int payload) {
        return "a=fmtp:" + payload + " " + fmtp(session, payload);
    }

    public String fmtp(CallSession s, int payload) {
        return remoteFmtp.length() > 0 ? remoteFmtp : "profile-level-id=" + profileLevelId(s, payload, true) + ";packetization-mode=1";
    }

    String fmtpValue(String name) {
        for (String p : remoteFmtp.split(";")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) return p.substring(eq + 1).trim();
        }
        return "";
    }

    public String profileLevelId(CallSession s, int payload, boolean local) {
        String v = local ? "" : fmtpValue("profile-level-id");
        return v.length() > 0 ? v : "42e01f";
    }

    public String packetizationMode(CallSession s, int payload) {
        String v = fmtpValue("packetization-mode");
        return v.length() > 0 ? v : "1";
    }

    public int bandwidth(CallSession s, int payload) {
        return remoteBandwidth;
    }

    public int framerate(CallSession s, int payload) {
        return remoteFramerate;
    }

    public int qualityLevel(CallSession s, int payload) {
        return PhoneCore.videoLevel;
    }

    /** profile-level-id (6 hex digits) into h264Profile/PixFmt/Level; false if it is not one. */
    public boolean parseProfile(String id) {
        try {
            if (id == null || id.length() != 6) return false;
            int profile = Integer.parseInt(id.substring(0, 2), 16);
            int level = Integer.parseInt(id.substring(4, 6), 16);
            if (profile == 66) h264Profile = "baseline";
            else if (profile == 77) h264Profile = "main";
            else if (profile == 100) h264Profile = "high";
            else return false;
            h264Level = (level / 10) + "." + (level % 10);
            h264PixFmt = "yuv420p";
            h264Extra = "";
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
