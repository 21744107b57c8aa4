package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class CallSession {
    public CallSession(int direction, int state, Quarivia fieldProvider, SipStack endpointManager, String server, String user, String password, int type) {}
    public String accountUser;
    public String addressText;
    public String alias;
    public String authPassword2;
    public int authRetryFlag;
    public String authUser;
    public String authUsername;
    public Object callId;
    public String callIdValue;
    public String callLabel;
    public int callState;
    public boolean closed2;
    public String configName;
    public SipStack connection;
    public String debugNote;
    public String dialedNumber;
    public int direction;
    public String displayName2;
    public long expires;
    public int forcedTransport;
    public String fromUser;
    public String gotoTarget;
    public String lastNumber;
    public int line;
    public CallListener listener;
    public CallListener media;
    public Object mediaHost;
    public Object mediaPort;
    public String password;
    public int pendingCount;
    public int port;
    public String remoteAddress;
    public String remoteHost;
    public int remotePort;
    public int state;
    public DatagramSocket videoSocket;
    public String getAddress() { return null; }
    public String getContactName() { return null; }
    public String getHost() { return null; }
    public String getLocalPartyUsername() { return null; }
    public CallListener getOrCreateSession(int a0) { return null; }
    public int getPort() { return 0; }
    public boolean register(String a0) { return false; }
    public Object setServerAddress(String a0) { return null; }
    public int startMedia(int a0, String a1) { return 0; }
    public void stopVideo() {}
    public String videoSource() { return null; }
    public String videoTarget() { return null; }
}
