package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class AudioPlayer {
    public PhoneCore core;
    public CallSession session;
    public void close(boolean a0) {}
    public boolean decode(byte[] a0, int a1, int a2, boolean a3, int a4, int a5, boolean a6, long a7) { return false; }
    public Object log(int a0, String a1) { return null; }
    public void play(byte[] a0, int a1, int a2) {}
}
