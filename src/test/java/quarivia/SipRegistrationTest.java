/*
 * Registers phones on a kamailio server with a TLS listener and checks the outcome through
 * registration state and the notifications each phone emits. It also holds helpers shared by the
 * call and messaging tests: phone() makes a started client with its own work directory and event
 * list, waitFor() polls a condition for about 10 seconds, and has() looks for an event by prefix.
 * Besides plain registration the tests cover TCP and several accounts, restarts on a fixed port, a
 * transaction timeout, SRV lookups through a local dnsmasq, and TLS with a trust store holding
 * only the server's certificate.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.net.ssl.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Registration on kamailio through QuariviaClient. */
class SipRegistrationTest {
    /**
     * One server for the class, started with TLS so registerOverTls can use it.
     */
    static Kamailio kam;
    /**
     * A new directory per test method, so subdirectory names only need to differ within one test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void up() throws Exception { kam = new Kamailio(true); }

    @AfterAll
    static void down() throws Exception { kam.close(); }

    /** A started phone on a free port; its notifications go to events. */
    static QuariviaClient phone(Path dir, String name, List<String> events) throws Exception {
        QuariviaClient c = new QuariviaClient();
        c.initStack();
        // Each phone gets its own subdirectory of dir, so phones in one test keep separate
        // settings.
        c.setParameter("workDir", dir.resolve(name).toString());
        c.setParameter("localSipPort", "0");
        // Set before startStack so notifications from the start already reach the list.
        c.setNotificationListener(n -> events.add(n.text));
        c.startStack();
        // Returns only after startupDone, waiting at most about 5 seconds.
        CoreTest.waitStarted(c);
        return c;
    }

    static void waitFor(BooleanSupplier cond, String what) throws InterruptedException {
        // 200 polls of 50 ms, about 10 seconds; the condition is checked once more so a late
        // success still passes, and a failure reports what.
        for(int i = 0; i < 200 && !cond.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(cond.getAsBoolean(), what);
    }

    static boolean has(List<String> events, String prefix) {
        // Matches by prefix because event texts carry trailing fields, such as a status reason.
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    @Test
    void registerUnregisterAndWrongPassword() throws Exception {
        List<String> ev = new CopyOnWriteArrayList<>();
        QuariviaClient c = phone(dir, "a", ev);
        assertTrue(c.register("alice", kam.address(), "alicepw", false));
        waitFor(c::isRegistered, "registered");
        // getRegFailReason is expected to be empty after a successful registration.
        assertEquals("", c.getRegFailReason(false));
        assertEquals(2, c.getRegisteredEx());
        assertEquals(1, c.getAccountRegState("", "alice", "", ""));
        // Registration events have the form REGISTER,<uri>,<state>,<code>.
        assertTrue(has(ev, "REGISTER,sip:alice@127.0.0.1,Registered,200"));
        assertEquals("sip:alice@127.0.0.1", c.getMySipUri(false));
        assertTrue(c.unregisterDefault());
        waitFor(() -> has(ev, "REGISTER,sip:alice@127.0.0.1,Unregistered,200"), "unregistered");
        assertFalse(c.isRegistered());

        // Registering bob with a wrong password on the same client is expected to fail with 401
        // and leave it unregistered.
        assertTrue(c.register("bob", kam.address(), "wrong", false));
        waitFor(() -> has(ev, "REGISTER,sip:bob@127.0.0.1,Failed,401"), "failure reason");
        assertTrue(c.getRegFailReason(false).startsWith("401"), c.getRegFailReason(false));
        assertFalse(c.isRegistered());
        assertEquals(3, c.getRegisteredEx());
        c.stopAndWait(true, false, 0);
    }

    @Test
    void registerOverTcpWithTwoAccountsOneMain() throws Exception {
        List<String> ev = new CopyOnWriteArrayList<>();
        QuariviaClient c = phone(dir, "b", ev);
        // Account strings take an optional protocol prefix, user, password and server; the first
        // account added becomes the main one.
        assertTrue(c.addAccount("tcp:carol:carolpw@" + kam.address()));
        assertTrue(c.addAccount("dave:davepw@" + kam.address()));
        waitFor(() -> c.getAccountRegState("", "carol", "", "") == 1 && c.getAccountRegState("", "dave", "", "") == 1, "both registered");
        assertEquals(0, c.isEncrypted());   // the first account's TCP, not TLS
        assertTrue(c.getMainAccount().contains(",carol,"), c.getMainAccount());
        // listAccounts gives one CRLF-separated line per account.
        assertEquals(2, c.listAccounts().split("\r\n").length);
        // Accounts are chosen by user@host.
        assertTrue(c.setMainAccount("dave@127.0.0.1"));
        assertTrue(c.getMainAccount().contains(",dave,"));
        // The message prints the actual main account line when neither form matches.
        assertTrue(c.getMainAccount().endsWith(",0,1,false,true") || c.getMainAccount().contains(",***,"), c.getMainAccount());
        assertTrue(c.delAccount("carol@127.0.0.1"));
        // Deleting carol takes it out of the registered state and out of the list.
        waitFor(() -> c.getAccountRegState("", "carol", "", "") != 1, "carol unregistered");
        assertEquals(1, c.listAccounts().split("\r\n").length);
        assertTrue(c.shutdownAsync());
        assertTrue(c.waitStack());
    }

    @Test
    void restartKeepsPortAndShutdownEndsThreads() throws Exception {
        // Threads alive before the phone, including those of other tests, are excluded from the
        // check at the end.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        QuariviaClient c = phone(dir, "d", new CopyOnWriteArrayList<>());
        // A fixed free port, so each restart can be checked to bind the same one.
        int port = Kamailio.freePort();
        c.setParameter("localSipPort", String.valueOf(port));
        assertTrue(c.register("frank", kam.address(), "frankpw", false));
        waitFor(c::isRegistered, "registered");
        for(int i = 0; i < 10; i++) {
            assertTrue(c.restart());
            // The core's SIP stack must be on that port after each of the 10 restarts.
            assertEquals(port, c.getCommonOrNull().sipStack.localPort, "restart " + i);
        }
        assertTrue(c.shutdownSync());
        assertTrue(c.waitStack());
        // No thread whose name starts with sip may outlive the shutdown.
        assertEquals(List.of(), Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("sip") && !before.contains(t)).toList());
    }

    @Test
    void unansweredTransactionTimesOut() throws Exception {
        List<String> ev = new CopyOnWriteArrayList<>();
        // A bound socket that never answers acts as the server; it stays open for the whole test.
        try(DatagramSocket silent = new DatagramSocket()) {
            QuariviaClient c = phone(dir, "c", ev);
            // 1500 ms, so the registration fails with 408 well inside the wait.
            c.setParameter("sipTransactionTimeout", "1500");
            assertTrue(c.register("eve", "127.0.0.1:" + silent.getLocalPort(), "evepw", false));
            waitFor(() -> has(ev, "REGISTER,sip:eve@127.0.0.1,Failed,408"), "timeout");
            assertTrue(c.getRegFailReason(false).startsWith("408"));
            c.stopAndWait(true, false, 0);
        }
    }

    /** dnsmasq on 127.0.0.1:port with _sip._udp.test.example to sip.test.example:sipPort and its A record 127.0.0.1. */
    static Process dnsmasq(int port, int sipPort) throws IOException {
        Process p = new ProcessBuilder("dnsmasq", "--no-daemon", "--no-resolv", "--no-hosts", "--conf-file=/dev/null", "--port=" + port,
                "--listen-address=127.0.0.1", "--bind-interfaces", "--srv-host=_sip._udp.test.example,sip.test.example," + sipPort,
                "--address=/sip.test.example/127.0.0.1").redirectErrorStream(true).start();
        // Reads the first output line, with stderr merged, and requires it to report the start
        // before returning; the caller must destroy the process.
        String l = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertTrue(l != null && l.contains("started"), "dnsmasq: " + l);
        return p;
    }

    /** A bare domain goes through the DNS tasks (SRV, then A) at each registration. */
    @Test
    void registerThroughSrvRecordAndFollowItsChange() throws Exception {
        // freePort() gives a port free for both UDP and TCP, as DNS may use either.
        int dnsPort = Kamailio.freePort();
        Process dns = dnsmasq(dnsPort, kam.port);
        // Points JNDI DNS lookups at dnsmasq; cleared in finally so later tests use the system
        // resolver.
        System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + dnsPort);
        try(DatagramSocket moved = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            List<String> ev = new CopyOnWriteArrayList<>();
            QuariviaClient c = phone(dir, "d", ev);
            c.setParameter("dnsResolverMode", "1");
            assertTrue(c.register("alice", "test.example", "alicepw", false));
            waitFor(() -> has(ev, "REGISTER,sip:alice@test.example,Registered,200"), "registered through SRV");
            // dnsmasq restarts on the same port with the SRV record pointing at moved instead of
            // kamailio.
            dns.destroy();
            dns.waitFor();
            // dns is reassigned, so finally destroys the running instance.
            dns = dnsmasq(dnsPort, moved.getLocalPort());
            // registering again looks the server up again: the stack restarts and registers there
            assertTrue(c.register("alice", "test.example", "alicepw", false));
            moved.setSoTimeout(10000);
            DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
            // Blocks up to 10 seconds; the first datagram must be a REGISTER for test.example,
            // which shows the second registration used the new SRV answer.
            moved.receive(p);
            assertTrue(new String(p.getData(), 0, p.getLength()).startsWith("REGISTER sip:test.example"));
            c.noUnregister();
            c.stopAndWait(true, false, 0);
        } finally {
            dns.destroy();
            System.clearProperty("java.naming.provider.url");
        }
    }

    /** alice over TLS (account protocol 2), bob with no protocol under transport=tls. */
    @Test
    void registerOverTls() throws Exception {
        // An in-memory trust store holding only kamailio's self-signed certificate, read from
        // kam.cert.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null);
        try(InputStream in = Files.newInputStream(kam.cert)) { ks.setCertificateEntry("kam", CertificateFactory.getInstance("X.509").generateCertificate(in)); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The context trusts only that certificate and is given to both phones.
        ctx.init(null, tmf.getTrustManagers(), null);
        List<String> ev = new CopyOnWriteArrayList<>();
        // Both phones share one event list, so each check below uses a text only one side
        // produces, such as Incoming,alice at bob.
        QuariviaClient a = phone(dir, "ta", ev), b = phone(dir, "tb", ev);
        a.setSslContext(ctx);
        b.setSslContext(ctx);
        // The check below expects a to save the server certificate as tls_server_cert.pem in its
        // directory.
        a.setParameter("tlsCertServer", "127.0.0.1:" + kam.tlsPort);
        b.setParameter("transport", "tls");
        // alice's account carries the tls: prefix, bob's none.
        assertTrue(a.addAccount("tls:alice:alicepw@127.0.0.1:" + kam.tlsPort));
        assertTrue(b.addAccount("bob:bobpw@127.0.0.1:" + kam.tlsPort));
        waitFor(() -> a.isRegistered() && b.isRegistered(), "both registered over TLS");
        assertTrue(Files.exists(dir.resolve("ta").resolve("tls_server_cert.pem")));
        assertEquals(1, a.isEncrypted());
        // a call between the TLS phones: the ACK and the BYE reach the callee over its own connection
        assertTrue(a.call(1, "bob"));
        waitFor(() -> has(ev, "STATUS,1,Incoming,alice"), "incoming over TLS");
        assertTrue(b.acceptCall(1));
        waitFor(() -> has(ev, "STATUS,1,Speaking,bob") && has(ev, "STATUS,1,Speaking,alice"), "both speaking");
        // a hangs up, and both sides must reach Finished.
        assertTrue(a.hangup());
        waitFor(() -> has(ev, "STATUS,1,Finished,bob") && has(ev, "STATUS,1,Finished,alice"), "both finished");
        a.stopAndWait(true, false, 0);
        b.stopAndWait(true, false, 0);
    }
}
