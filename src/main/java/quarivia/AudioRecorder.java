package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class AudioRecorder {
    public PhoneCore core;
    public CallSession session;
    public void close(boolean a0) {}
    public void encode(byte[] a0, int a1) {}
    public Object log(int a0, String a1) { return null; }
    public void preprocess(byte[] a0, int a1) {}
    public void send(byte[] a0, int a1) {}
}
