/*
 * Drives QuariviaClient without a SIP server: starting and stopping the stack, saving settings
 * into workDir and reading them back with a second client, the two ways notifications are
 * delivered, and what calls do before or without a start. waitStarted() polls the core's
 * startupDone flag and is shared with the phone helper of the registration tests.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lifecycle, settings and notifications through QuariviaClient. */
class CoreTest {
    @TempDir
    Path dir;

    static void waitStarted(QuariviaClient c) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds; getCommonOrNull() must already return
        // the core here.
        for (int i = 0; i < 100 && !c.getCommonOrNull().startupDone; i++) Thread.sleep(50);
        assertTrue(c.getCommonOrNull().startupDone);
    }

    @Test
    void startSaveReloadStop() throws Exception {
        QuariviaClient c = new QuariviaClient();
        assertTrue(c.initStack());
        assertTrue(c.setParameter("workDir", dir.toString()));
        c.setParameter("localSipPort", "0");
        c.setParameter("serverAddress", "127.0.0.1");
        c.setParameterInt("ratingAfterCalls", 7);
        assertTrue(c.startStack());
        waitStarted(c);
        assertEquals("Started", c.getGlobalStatus());
        assertEquals("ok", c.testEcho("ok"));
        String hash = c.getConfigHash();
        c.saveSettings();
        assertTrue(new File(dir.toFile(), PhoneCore.SETTINGS_FILE).isFile());
        String id = c.getDeviceId();
        assertTrue(c.stopAndWait(false, true, 0));
        assertTrue(c.waitStackTimeout(5000));
        assertTrue(c.isTerminated());
        assertEquals("Stopped", c.getGlobalStatus());

        // A second client on the same workDir, never started: the assertions below expect the
        // saved values to be visible as soon as workDir is set.
        QuariviaClient d = new QuariviaClient();
        d.initStack();
        d.setParameter("workDir", dir.toString());
        // The upper-case name is expected to find the serverAddress value, so names are looked up
        // ignoring case.
        assertEquals("127.0.0.1", d.getParameter("SERVERADDRESS"));
        assertEquals("7", d.getParameter("ratingAfterCalls"));
        // An equal hash and device id show both come back from the file; changing natCheck alone
        // must change the hash.
        assertEquals(hash, d.getConfigHash());
        assertEquals(id, d.getDeviceId());
        d.setParameterBool("natCheck", false);
        assertNotEquals(hash, d.getConfigHash());
        // After deletion the value reads empty again and the settings file is gone.
        assertTrue(d.deleteAllSettings());
        assertEquals("", d.getParameter("serverAddress"));
        assertFalse(new File(dir.toFile(), PhoneCore.SETTINGS_FILE).exists());
    }

    @Test
    void notificationReachesPollAndListener() throws Exception {
        QuariviaClient c = new QuariviaClient();
        c.initStack();
        c.setParameter("workDir", dir.toString());
        List<SIPNotification> got = new ArrayList<>();
        // The listener is set before initAndStart so that no notification from the start is
        // missed.
        assertTrue(c.setNotificationListener(got::add));
        c.initAndStart();
        waitStarted(c);
        // TASK_API_REQ answers with a SERVERCONTACTS event (nothing listens on port 1)
        c.setParameter("apiUrl", "http://127.0.0.1:1/api");
        new AsyncTask(c.getCommonOrNull(), AsyncTask.TASK_API_REQ, "contacts").join(5000);
        c.getCommonOrNull().sendEvent("CHAT,1,sip:bob@127.0.0.1,hello", 7);
        // poll() returns the queued notifications as CRLF-terminated lines, here the CHAT and the
        // SERVERCONTACTS one from the task above.
        String polled = c.poll();
        assertTrue(polled.contains("CHAT,1,sip:bob@127.0.0.1,hello\r\n"), polled);
        assertTrue(polled.contains("SERVERCONTACTS,"), polled);
        // The CHAT is expected as the listener's latest notification; fields are counted after the
        // type, so field 0 is 1 and field 2 is hello, and id is the value passed to sendEvent.
        SIPNotification chat = got.get(got.size() - 1);
        assertEquals("CHAT", chat.type);
        assertEquals("hello", chat.getField(2));
        assertEquals(7, chat.id);
        // A second poll must not repeat the CHAT: polling drains what it returned.
        assertFalse(c.poll().contains("CHAT,"));
        c.hardStop();
        assertTrue(c.waitStack());
    }

    @Test
    void emptyPollStopWithoutStartAndBadParameters() {
        QuariviaClient none = new QuariviaClient();
        // A client never initialised has nothing to stop and polls an empty string.
        assertFalse(none.hardStop());
        assertEquals("", none.poll());

        QuariviaClient c = new QuariviaClient();
        c.initStack();
        c.setParameter("workDir", dir.toString());
        c.setParameterInt("pollSyncTimeout", 100);
        long t0 = System.currentTimeMillis();
        // pollSync waits about pollSyncTimeout, 100 ms; the 2 second bound leaves room for slow
        // machines.
        assertEquals("", c.pollSync());
        assertTrue(System.currentTimeMillis() - t0 < 2000);
        assertNull(c.getNotification());
        // Without a started stack testEcho answers "Not started" instead of echoing.
        assertEquals("Not started", c.testEcho("x"));
        assertNull(c.parseNotification("  "));
        assertEquals("Speaking", c.parseNotification("STATUS,1,Speaking").getField(1));

        // A line without an equals sign or with an empty name makes the result false, yet valid
        // lines are still applied, as a=1 shows.
        assertFalse(c.setParameters("a=1\nno equals sign\n=2"));
        assertEquals("1", c.getParameter("a"));
        // Semicolons also separate entries, only the first equals sign splits name from value
        // (b=x=y gives x=y), and values are trimmed (" 3 " gives 3).
        assertTrue(c.setParameters("b=x=y;c= 3 "));
        assertEquals("x=y", c.getParameter("b"));
        assertEquals("3", c.getParameter("c"));
        assertFalse(c.setParameter(" ", "v"));

        // softStop is expected to succeed and end the stack even though it was never started.
        assertTrue(c.softStop());
        assertTrue(c.waitStackTimeout(3000));
        assertTrue(c.isTerminated());
    }
}
