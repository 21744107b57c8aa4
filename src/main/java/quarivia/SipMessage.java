package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class SipMessage {
    public SipMessage(PhoneCore phone) {}
    public Object mode;
    public Object close() { return null; }
    public int open(int a0) { return 0; }
    public Object send(String a0, int a1, String a2) { return null; }
}
