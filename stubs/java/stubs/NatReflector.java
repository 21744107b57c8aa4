package stubs;

import java.net.*;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the NAT reflector: a UDP responder on 127.0.0.1 that answers each "GG2" probe
 * with "Your address is <source ip>:<source port>;" taken from the datagram it really received.
 * Tests and runs only. Run: NatReflector [port]
 */
public class NatReflector implements AutoCloseable {
    private final DatagramSocket socket;
    public volatile int probes;

    public NatReflector(int port) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::loop, "NatReflector");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return socket.getLocalPort(); }

    private void loop() {
        byte[] buf = new byte[1600];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1).startsWith("GG2")) continue;
                probes++;
                byte[] a = ("Your address is " + p.getAddress().getHostAddress() + ":" + p.getPort() + ";")
                        .getBytes(StandardCharsets.ISO_8859_1);
                socket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a bad datagram: keep serving until closed
            }
        }
    }

    @Override
    public void close() { socket.close(); }

    public static void main(String[] args) throws Exception {
        NatReflector r = new NatReflector(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("NAT reflector on 127.0.0.1:" + r.port());
        Thread.currentThread().join();
    }
}
