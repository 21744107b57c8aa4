package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class Mediaench {
    public Mediaench(PhoneCore phone, int mode, boolean start) {}
    public static int loadResult;
    public int state;
}
