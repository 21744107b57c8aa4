/*
 * Exercises the core's file, HTTP, DNS, NAT check, licence and control-server functions against
 * local servers. One client is initialised but never started; most checks call its core object
 * phone directly. The HttpStandIn server, which knows the user alice, serves files, uploads, API
 * and licence requests. Asynchronous results are read from the core's event queue by awaitEvent(),
 * which drops every event it takes that does not match.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import stubs.HttpStandIn;
import stubs.NatReflector;

/** Files and HTTP (job 10), network helpers, licence check and control server (job 12). */
class NetTest {
    @TempDir
    static Path dir;
    static HttpStandIn http;
    static QuariviaClient client;
    /**
     * The client's core, used directly for network functions and their state fields.
     */
    static PhoneCore phone;

    @BeforeAll
    static void start() throws IOException {
        http = new HttpStandIn(0, "alice");
        client = new QuariviaClient();
        assertTrue(client.initStack());
        client.setParameter("workDir", dir.toString());
        client.setParameter("httpUrl", http.url());
        phone = client.core.common;
    }

    @AfterAll
    static void stop() {
        phone.stopNetTasks();
        http.close();
    }

    /** Waits for a notification starting with prefix; its text, or null. */
    static String awaitEvent(String prefix) {
        // Polls the core's event queue in 500 ms steps for up to 10 seconds; events taken that do
        // not match are gone for later calls.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            SIPNotification n = phone.nextEvent(500);
            if (n != null && n.text.startsWith(prefix)) return n.text;
        }
        return null;
    }

    @Test
    void fileSavedAndLoadedLocallyAndRemotely() throws IOException {
        assertTrue(client.saveFile("notes.txt", "hello\nworld"));
        // The newline survives the local round trip.
        assertEquals("hello\nworld", client.loadFile("notes.txt"));
        assertTrue(client.saveFileRaw("raw.txt", "raw"));
        assertEquals("raw", client.loadFile("raw.txt"));

        // The space in the remote name is sent percent-encoded, as the expected REQUEST URL below
        // shows.
        assertTrue(client.saveFileRemote("my notes.txt", "remote text"));
        assertEquals("remote text", client.loadFileRemoteSync("my notes.txt"));
        assertTrue(client.loadFileRemote("my notes.txt"));
        // An asynchronous load answers with an ANSWER event holding the text and the requested
        // URL.
        assertNotNull(awaitEvent("ANSWER,RESULT:remote text, REQUEST:" + http.url() + "/file/my%20notes.txt"));

        // A file rec_1.wav in workDir is expected to reach the HTTP server under upload/rec_1.wav
        // with its bytes unchanged.
        Files.write(dir.resolve("rec_1.wav"), new byte[] {1, 2, 3});
        assertTrue(client.uploadRecFiles());
        assertArrayEquals(new byte[] {1, 2, 3}, http.files.get("upload/rec_1.wav"));
    }

    @Test
    void missingFileGivesEmptyText() {
        assertEquals("", client.loadFile("no-such-file.txt"));
        // A missing file gives empty text both locally and from the server.
        assertEquals("", client.loadFileRemoteSync("no-such-file.txt"));
    }

    @Test
    void asyncHttpAnswerArrivesAsNotification() {
        http.files.put("ping", "pong".getBytes(StandardCharsets.UTF_8));
        assertTrue(client.httpRequestAsync(http.url() + "/file/ping", ""));
        // ANSWER events have the form RESULT:<body>, REQUEST:<url>,EOFANSWER.
        assertNotNull(awaitEvent("ANSWER,RESULT:pong, REQUEST:" + http.url() + "/file/ping,EOFANSWER"));
        // The HTTP server knows only alice, so the API answer lists alice marked 1 and leaves bob
        // out.
        assertEquals("alice:1", phone.apiRequest("alice,bob"));
    }

    @Test
    void httpErrorGivesNoAnswer() {
        // An HTTP error gives no body for GET and false for POST.
        assertEquals("", client.httpGet(http.url() + "/nothing-here"));
        assertFalse(client.httpPost(http.url() + "/nothing-here", "x"));
        // A URL without scheme and host is still accepted for queuing; the failure arrives later
        // as an ERROR answer.
        assertTrue(client.httpRequestAsync("nothing-here", ""));
        assertNotNull(awaitEvent("ANSWER,RESULT:ERROR: no answers, REQUEST:nothing-here"));
    }

    @Test
    void unresolvableHostGivesNoAddress() throws InterruptedException {
        // The reserved .invalid name never resolves, so no address comes back.
        assertEquals("", phone.resolveHost("no-such-host.invalid"));
        assertEquals("127.0.0.1", phone.resolveHost("localhost"));
        // The lookup task is joined for up to 10 seconds; afterwards the test expects "-" as the
        // last A result and no lookups left pending.
        AsyncTask t = new AsyncTask(phone, AsyncTask.TASK_DNS_LOOKUP_A, "no-such-host.invalid", "");
        t.join(10000);
        assertEquals("-", phone.lastAResult);
        assertEquals("", phone.pendingLookups);
    }

    @Test
    void natCheckGetsAnswerFromReflector() throws Exception {
        // A bound UDP socket that never replies plays the STUN server here.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setParameter("stunAddress", "127.0.0.1:" + silent.getLocalPort());
            // Zeroed first so the check below shows that the unanswered probe set nothing.
            phone.lastReceiveTime = 0;
            assertTrue(phone.startNatCheck());
            ((Thread) phone.natCheckThread).join(15000);
            assertTrue(phone.natCheckFailed);
            assertEquals(0, phone.lastReceiveTime);   // no answer is not taken as one
        }
        try (NatReflector reflector = new NatReflector(0)) {
            client.setParameter("stunAddress", "127.0.0.1:" + reflector.port());
            // Each check runs on a new thread, joined for up to 15 seconds.
            assertTrue(phone.startNatCheck());
            ((Thread) phone.natCheckThread).join(15000);
            // The reflector must have been probed, and the check must record a received answer.
            assertTrue(reflector.probes > 0);
            assertEquals(2, phone.natCheckState);
            assertFalse(phone.natCheckFailed);
            assertTrue(phone.lastReceiveTime > 0);
            // the reflector saw this machine's own loopback address: no NAT, no public address
            assertNull(phone.stunPublicIp);
        } finally {
            // Restores the STUN setting and reapplies the network settings even if an assertion
            // failed.
            client.setParameter("stunAddress", "");
            phone.applyNetSettings();
        }
    }

    @Test
    void licenceCheckEndsRefused() throws InterruptedException {
        // A non-empty key makes exactly one licence request to the HTTP server; the core stores
        // status 2 and emits a LICENSE,2 event.
        new AsyncTask(phone, AsyncTask.TASK_CHECK_LICENSE, "ABCD-1234-EFGH").join(10000);
        assertEquals(1, http.licenseRequests);
        assertEquals(2, phone.licenseStatus);
        assertNotNull(awaitEvent("LICENSE,2,"));
        // An empty key ends in status 1.
        new AsyncTask(phone, AsyncTask.TASK_CHECK_LICENSE, "").join(10000);
        assertEquals(1, phone.licenseStatus);
    }

    @Test
    void controlServerRunsApiCall() throws Exception {
        int port;
        // Binding port 0 picks a free port; the socket is closed again so the control server can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        client.setParameter("wpapiPort", Integer.toString(port));
        assertTrue(phone.startWpApi());
        Socket s = null;
        // Retries every 100 ms, up to 50 times, while the server is still starting.
        for (int i = 0; i < 50 && s == null; i++) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }
        try (Socket c = s;
             BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8)) {
            // One command per line; the value after the name may contain spaces, and quit ends the
            // session.
            out.write("SetParameter netProbe hello there\nAPI_GetParameter netProbe\nNoSuchCall 1\nquit\n");
            out.flush();
            // Each command answers one line: true for the set, the value for the get, an error for
            // the unknown call; after quit the server closes the connection, so readLine returns
            // null.
            assertEquals("true", in.readLine());
            assertEquals("hello there", in.readLine());
            assertTrue(in.readLine().startsWith("ERROR: unknown call"));
            assertNull(in.readLine());
        } finally {
            // Clears the port setting and stops the server even if an assertion failed.
            client.setParameter("wpapiPort", "");
            phone.api.wpapi.stop();
        }
        // The value set through the socket is visible through the client.
        assertEquals("hello there", client.getParameter("netProbe"));
    }
}
