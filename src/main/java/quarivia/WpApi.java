package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class WpApi {
    public void handleClient(AsyncTask a0, int a1, Socket a2) {}
    public void startServer(int a0) {}
    public void startTcpClient() {}
    public void startTcpUdp() {}
}
