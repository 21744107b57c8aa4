package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class SipStack {
    public ArrayList<CallSession> endpoints;
    public boolean tcp;
    public Object addEndpoint(CallSession a0) { return null; }
    public int getConnectedCallCount() { return 0; }
    public boolean hasCallInProgress() { return false; }
    public boolean hasCallInSpeaking() { return false; }
    public void postEvent(int a0, Object a1, int a2, String a3, String a4) {}
    public void preInit() {}
    public void restart(boolean a0, int a1) {}
    public void start() {}
}
