package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Registration on kamailio through QuariviaClient (issue 5). */
class SipRegistrationTest {
    static Kamailio kam;
    @TempDir
    Path dir;

    @BeforeAll
    static void up() throws Exception { kam = new Kamailio(); }

    @AfterAll
    static void down() throws Exception { kam.close(); }

    /** A started phone on a free port; its notifications go to events. */
    static QuariviaClient phone(Path dir, String name, List<String> events) throws Exception {
        QuariviaClient c = new QuariviaClient();
        c.initStack();
        c.setParameter("workDir", dir.resolve(name).toString());
        c.setParameter("localSipPort", "0");
        c.setNotificationListener(n -> events.add(n.text));
        c.startStack();
        CoreTest.waitStarted(c);
        return c;
    }

    static void waitFor(BooleanSupplier cond, String what) throws InterruptedException {
        for(int i = 0; i < 200 && !cond.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(cond.getAsBoolean(), what);
    }

    static boolean has(List<String> events, String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    @Test
    void registerUnregisterAndWrongPassword() throws Exception {
        List<String> ev = new CopyOnWriteArrayList<>();
        QuariviaClient c = phone(dir, "a", ev);
        assertTrue(c.register("alice", kam.address(), "alicepw", false));
        waitFor(c::isRegistered, "registered");
        assertEquals("", c.getRegFailReason(false));
        assertEquals(2, c.getRegisteredEx());
        assertEquals(1, c.getAccountRegState("", "alice", "", ""));
        assertTrue(has(ev, "REGISTER,sip:alice@127.0.0.1,Registered,200"));
        assertEquals("sip:alice@127.0.0.1", c.getMySipUri(false));
        assertTrue(c.unregisterDefault());
        waitFor(() -> has(ev, "REGISTER,sip:alice@127.0.0.1,Unregistered,200"), "unregistered");
        assertFalse(c.isRegistered());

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
        assertTrue(c.addAccount("tcp:carol:carolpw@" + kam.address()));
        assertTrue(c.addAccount("dave:davepw@" + kam.address()));
        waitFor(() -> c.getAccountRegState("", "carol", "", "") == 1 && c.getAccountRegState("", "dave", "", "") == 1, "both registered");
        assertTrue(c.getMainAccount().contains(",carol,"), c.getMainAccount());
        assertEquals(2, c.listAccounts().split("\r\n").length);
        assertTrue(c.setMainAccount("dave@127.0.0.1"));
        assertTrue(c.getMainAccount().contains(",dave,"));
        assertTrue(c.getMainAccount().endsWith(",0,1,false,true") || c.getMainAccount().contains(",***,"), c.getMainAccount());
        assertTrue(c.delAccount("carol@127.0.0.1"));
        waitFor(() -> c.getAccountRegState("", "carol", "", "") != 1, "carol unregistered");
        assertEquals(1, c.listAccounts().split("\r\n").length);
        c.stopAndWait(true, false, 0);
    }

    @Test
    void restartKeepsPortAndShutdownEndsThreads() throws Exception {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        QuariviaClient c = phone(dir, "d", new CopyOnWriteArrayList<>());
        int port = Kamailio.freePort();
        c.setParameter("localSipPort", String.valueOf(port));
        assertTrue(c.register("frank", kam.address(), "frankpw", false));
        waitFor(c::isRegistered, "registered");
        for(int i = 0; i < 10; i++) {
            assertTrue(c.restart());
            assertEquals(port, c.getCommonOrNull().sipStack.localPort, "restart " + i);
        }
        assertTrue(c.shutdownSync());
        assertTrue(c.waitStack());
        assertEquals(List.of(), Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("sip") && !before.contains(t)).toList());
    }

    @Test
    void unansweredTransactionTimesOut() throws Exception {
        List<String> ev = new CopyOnWriteArrayList<>();
        try(DatagramSocket silent = new DatagramSocket()) {
            QuariviaClient c = phone(dir, "c", ev);
            c.setParameter("sipTransactionTimeout", "1500");
            assertTrue(c.register("eve", "127.0.0.1:" + silent.getLocalPort(), "evepw", false));
            waitFor(() -> has(ev, "REGISTER,sip:eve@127.0.0.1,Failed,408"), "timeout");
            assertTrue(c.getRegFailReason(false).startsWith("408"));
            c.stopAndWait(true, false, 0);
        }
    }
}
