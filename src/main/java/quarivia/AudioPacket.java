package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class AudioPacket {
    public int channel;
    public int codec;
    public byte[] data;
    public int length;
    public int sequence;
    public boolean silence;
    public long timestamp;
    public boolean valid;
    public String describe() { return null; }
}
