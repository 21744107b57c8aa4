package quarivia;

import java.net.*;

/**
 * Port knocker: a UDP socket that sends the knock datagrams before the SIP stack starts.
 * Used only when the portKnockA/portKnockB settings are set.
 */
public class SipMessage {
    PhoneCore phone;
    DatagramSocket socket;

    public SipMessage(PhoneCore phone) {
        this.phone = phone;
    }

    public int mode;

    /** Closes the knock socket. */
    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /** Opens the knock socket on sourcePort (0: any); returns the bound port, 0 on failure. */
    public int open(int sourcePort) {
        try {
            close();
            socket = new DatagramSocket(sourcePort);
            return socket.getLocalPort();
        } catch (Throwable t) {
            phone.logError(3, "portknock open " + sourcePort, t);
            return 0;
        }
    }

    /** Sends content as one datagram to host:port; true when sent. */
    public boolean send(String host, int port, String content) {
        try {
            if (socket == null) {
                open(0);
            }
            byte[] b = PhoneCore.toBytes(content);
            socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
            return true;
        } catch (Throwable t) {
            phone.logError(3, "portknock send " + host + ":" + port, t);
            return false;
        }
    }
}
