/*
 * Runs a kamailio SIP server as a child process for the tests and stops it in close(). The
 * constructor picks a port free for both UDP and TCP, optionally makes a self-signed certificate
 * with openssl and adds a TLS listener, and starts the server with its output in a log file in a
 * fresh temporary directory. It then sends OPTIONS requests until one gets any answer; a server
 * that never answers is stopped and reported with the log path.
 */
package quarivia;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs Debian's kamailio with stubs/kamailio.cfg on 127.0.0.1 and a free port (UDP
 * and TCP; with tls also TLS on tlsPort, with a self-signed certificate made by openssl), in the
 * foreground; close() stops it. Users: alice/alicepw, bob/bobpw, carol/carolpw, dave/davepw,
 * eve/evepw, frank/frankpw.
 */
public class Kamailio implements AutoCloseable {
    /**
     * tlsPort is 0 when TLS is off.
     */
    public final int port, tlsPort;
    /** The certificate of the TLS listener (PEM). */
    public final Path cert;
    private final Process process;

    public Kamailio() throws Exception { this(false); }

    public Kamailio(boolean tls) throws Exception {
        port = freePort();
        Path dir = Files.createTempDirectory("kamailio");
        File cfg = new File("stubs/kamailio.cfg");
        cert = dir.resolve("cert.pem");
        List<String> cmd = new ArrayList<>(List.of("/usr/sbin/kamailio", "-DD", "-E", "-f", cfg.getAbsolutePath(), "-Y", dir.toString(),
                "-P", dir.resolve("k.pid").toString(), "-l", "udp:127.0.0.1:" + port, "-l", "tcp:127.0.0.1:" + port));
        tlsPort = tls ? freePort() : 0;
        if(tls) {
            Process o = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
                    "-keyout", dir.resolve("key.pem").toString(), "-out", cert.toString()).redirectErrorStream(true).redirectOutput(dir.resolve("openssl.log").toFile()).start();
            // A failing openssl run aborts the constructor before kamailio is started.
            if(o.waitFor() != 0) throw new IllegalStateException("openssl failed, see " + dir.resolve("openssl.log"));
            // The -A values define WITH_TLS and the key and certificate paths, as quoted strings,
            // for stubs/kamailio.cfg.
            cmd.addAll(List.of("-A", "WITH_TLS", "-A", "TLS_CERT=\"" + cert + "\"", "-A", "TLS_KEY=\"" + dir.resolve("key.pem") + "\"", "-l", "tls:127.0.0.1:" + tlsPort));
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true).redirectOutput(dir.resolve("kamailio.log").toFile());
        process = pb.start();
        // ready when it answers an OPTIONS
        try(DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(200);
            // Up to 50 probes with 200 ms read timeouts, about 10 seconds, stopping early if the
            // process has exited; any received datagram counts as ready.
            for(int i = 0; i < 50 && process.isAlive(); i++) {
                // Each probe has its own branch and Call-ID, so the server sees a new request
                // rather than a retransmission.
                String o = "OPTIONS sip:127.0.0.1:" + port + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bKk" + i
                        + "\r\nFrom: <sip:probe@127.0.0.1>;tag=1\r\nTo: <sip:127.0.0.1>\r\nCall-ID: probe" + i + "\r\nCSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
                s.send(new DatagramPacket(o.getBytes(), o.length(), InetAddress.getLoopbackAddress(), port));
                try { s.receive(new DatagramPacket(new byte[2000], 2000)); return; }
                catch(SocketTimeoutException e) { }
            }
        }
        // Reached on timeout or early exit: the process is stopped before the exception.
        close();
        throw new IllegalStateException("kamailio did not start, see " + dir.resolve("kamailio.log"));
    }

    /** The server address for accounts: 127.0.0.1:port. */
    public String address() { return "127.0.0.1:" + port; }

    static int freePort() throws IOException {
        // Takes an ephemeral UDP port on loopback and keeps it only if a TCP server socket can
        // bind the same number, trying up to 20 times; both sockets are closed before the number
        // is returned, so the caller binds it later.
        for(int i = 0; i < 20; i++) {
            try(DatagramSocket u = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                int p = u.getLocalPort();
                try(ServerSocket t = new ServerSocket(p, 1, InetAddress.getLoopbackAddress())) { return p; }
                catch(IOException e) { }
            }
        }
        throw new IOException("no free port");
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // destroy() asks the process to end; if it has not exited after 5 seconds it is killed
        // forcibly and waited for up to 5 more.
        if(!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
    }
}
