package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class CallListener {
    public Object codecInfo;
    public String ffmpegName;
    public String ffplayName;
    public String h264Extra;
    public String h264Level;
    public String h264PixFmt;
    public String h264Profile;
    public String peerName;
    public BufferedReader playErr;
    public BufferedReader playOut;
    public Process playProcess;
    public int playState;
    public int playType;
    public Process process;
    public Object recvCodec;
    public Object sendCodec;
    public CallSession session;
    public boolean started;
    public int state;
    public BufferedReader stderr;
    public BufferedReader stdout;
    public Object streamId;
    public int transportType;
    public int bandwidth(CallSession a0, int a1) { return 0; }
    public String binaryPath(boolean a0, boolean a1) { return null; }
    public void clearPlayer() {}
    public void clearRecorder() {}
    public String extraFor(int a0) { return null; }
    public String fmtp(CallSession a0, int a1) { return null; }
    public int framerate(CallSession a0, int a1) { return 0; }
    public void log(int a0, String a1) {}
    public void notifyChanged() {}
    public String packetizationMode(CallSession a0, int a1) { return null; }
    public boolean parseProfile(String a0) { return false; }
    public String previewSdpFile() { return null; }
    public String profileLevelId(CallSession a0, int a1, boolean a2) { return null; }
    public int qualityLevel(CallSession a0, int a1) { return 0; }
    public CallListener recorder() { return null; }
    public int recvPort() { return 0; }
    public String remoteSdpFile() { return null; }
    public String sdpFile() { return null; }
    public int sendPort() { return 0; }
    public Object stateName(int a0) { return null; }
    public void stopPlayback(int a0, int a1) {}
    public Object typeName(int a0) { return null; }
    public void writeSdp(Object a0, int a1, String a2, String a3) {}
}
