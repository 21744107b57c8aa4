package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipRegistrationTest.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Calls and in-call control between phones registered on kamailio. */
class CallTest {
    static Kamailio kam;
    static QuariviaClient a, b, c;
    /**
     * Copy-on-write lists, so a stream over a list in waitFor is not disturbed by events appended
     * while it runs.
     */
    static final List<String> ea = new CopyOnWriteArrayList<>(), eb = new CopyOnWriteArrayList<>(), ec = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void up() throws Exception {
        kam = new Kamailio();
        Path dir = Files.createTempDirectory("calltest");
        a = phone(dir, "a", ea);
        b = phone(dir, "b", eb);
        c = phone(dir, "c", ec);
        assertTrue(a.register("alice", kam.address(), "alicepw", false));
        // bob is set up from an account string with a tcp: prefix instead of register(), so this
        // phone's account takes the other setup route.
        assertTrue(b.addAccount("tcp:bob:bobpw@" + kam.address()));
        assertTrue(c.register("carol", kam.address(), "carolpw", false));
        waitFor(() -> a.isRegistered() && b.isRegistered() && c.isRegistered(), "registered");
    }

    @AfterAll
    static void down() throws Exception {
        for(QuariviaClient q : new QuariviaClient[] {a, b, c}) q.stopAndWait(true, false, 0);
        kam.close();
    }

    @AfterEach
    void hangupAll() throws Exception {
        for(QuariviaClient q : new QuariviaClient[] {a, b, c}) for(int l = 1; l <= 3; l++) q.hangupLine(l);
        // isInCall() returns a count, so the sum is zero only when no phone has any call left.
        waitFor(() -> a.isInCall() + b.isInCall() + c.isInCall() == 0, "idle");
        Thread.sleep(200); // late notifications of this test
        // Clearing comes after the pause; otherwise a late Finished from this test could land in
        // the next test's list and satisfy its event() waits too early.
        ea.clear();
        eb.clear();
        ec.clear();
    }

    static void event(List<String> ev, String prefix, String suffix) throws InterruptedException {
        // Waits up to about 10 seconds (200 polls of 50 ms in waitFor) for any event with both the
        // prefix and the suffix, such as a Finished status ending in ",486 Busy Here"; the failure
        // message prints the whole list.
        waitFor(() -> ev.stream().anyMatch(e -> e.startsWith(prefix) && e.endsWith(suffix)), prefix + "..." + suffix + " in " + ev);
    }

    static String event(List<String> ev, String prefix) throws InterruptedException {
        waitFor(() -> has(ev, prefix), prefix + " in " + ev);
        // waitFor has already asserted a match, and only the test thread clears the list, so get()
        // finds one; the first matching event is returned, not the latest.
        return ev.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
    }

    @Test
    void callAnswerSpeakHangup() throws Exception {
        assertTrue(a.call(1, "bob"));
        event(ea, "STATUS,1,Calling,bob");
        event(eb, "STATUS,1,Incoming,alice");
        event(ea, "STATUS,1,Ringing,bob");
        assertEquals("alice", b.getCallerIdLine(1));
        assertEquals(8, b.getLineStatus(1));
        assertEquals(1, b.isInCall());
        assertTrue(b.acceptCall(1));
        event(ea, "STATUS,1,Speaking,bob");
        event(eb, "STATUS,1,Speaking,alice");
        assertTrue(a.isSpeaking() && b.isSpeaking());
        assertEquals(1, a.getConnectedCallCount());
        assertEquals(a.lineToCallId(1), b.lineToCallId(1));
        assertEquals(1, b.callIdToLine(a.lineToCallId(1)));
        assertTrue(b.getLastRecInvite().startsWith("INVITE sip:bob@"));
        // The message argument prints the actual m=audio line when the expected payload list is
        // not at its end.
        assertTrue(a.getSdpField(1, "m=audio").endsWith("RTP/AVP 0 101"), a.getSdpField(1, "m=audio"));
        assertTrue(a.hangupWithReason(1, "done"));
        event(ea, "STATUS,1,Finished,bob");
        // The reason given to hangupWithReason is expected at the far end as the last field of its
        // Finished status.
        event(eb, "STATUS,1,Finished,alice", ",done");
        assertTrue(a.getLastCallDetails().startsWith("1,Finished,out,bob,"));
    }

    @Test
    void rejectWithBusy() throws Exception {
        assertTrue(a.call(1, "bob"));
        event(eb, "STATUS,1,Incoming,alice");
        assertTrue(b.rejectCall(1));
        event(ea, "STATUS,1,Finished,bob", ",486 Busy Here");
        assertTrue(a.call(1, "nobody"));
        event(ea, "STATUS,1,Finished,nobody", ",404 Not Found");
    }

    @Test
    void cancelBeforeAnswer() throws Exception {
        assertTrue(a.call(1, "bob"));
        // Hanging up after Ringing, before bob answers, must reach bob as a Cancelled ending and
        // leave no call there.
        event(ea, "STATUS,1,Ringing,bob");
        assertTrue(a.hangup());
        event(eb, "STATUS,1,Finished,alice", ",Cancelled");
        assertEquals(0, b.isInCall());
    }

    @Test
    void holdAndResume() throws Exception {
        connect(a, ea, b, eb, "bob", "alice");
        assertTrue(a.holdCall(1, true));
        event(ea, "STATUS,1,Hold");
        event(eb, "STATUS,1,Hold");
        assertEquals(1, a.isOnHold(1));
        // After a holds, bob's SDP is expected to contain the sendonly attribute.
        assertEquals("sendonly", b.getSdpField(1, "sendonly"));
        // Clearing here makes the Speaking events matched next come from resuming, not from
        // anything earlier.
        ea.clear();
        eb.clear();
        // holdChange on a held line is expected to resume it, since isOnHold() then returns 0.
        assertTrue(a.holdChange(1));
        event(ea, "STATUS,1,Speaking");
        event(eb, "STATUS,1,Speaking");
        assertEquals(0, a.isOnHold(1));
        assertTrue(a.mute(1, true));
        assertEquals(1, a.isMuted(1));
    }

    @Test
    void transferToCarol() throws Exception {
        connect(a, ea, b, eb, "bob", "alice");
        // The test expects carol to answer the transferred call without acceptCall; finally resets
        // the parameter even when an assertion fails, so later tests do not meet an auto-answering
        // carol.
        c.setParameter("autoAccept", "true");
        try {
            assertTrue(a.transfer(1, "carol"));
            event(eb, "TRANSFER,1,carol,Requested");
            event(ec, "STATUS,1,Speaking,bob");
            // a expects a TRANSFER report carrying the 200 OK final response line.
            event(ea, "TRANSFER,1,carol,SIP/2.0 200 OK");
            event(ea, "STATUS,1,Finished,bob");
            event(eb, "STATUS,1,Finished,alice");
            // bob keeps one call, the one with carol; hangupAll() ends it after the test.
            assertEquals(1, b.isInCall());
        }
        finally { c.setParameter("autoAccept", ""); }
    }

    @Test
    void dtmfReachesPeer() throws Exception {
        connect(a, ea, b, eb, "bob", "alice");
        // The regex requires received= followed by a digit 1 to 9, so received=0 keeps waiting
        // while received=12 passes; DTMF is sent only once media flows.
        waitFor(() -> b.getRtpStat(1).matches(".*,received=[1-9].*"), "media");
        assertTrue(a.sendDtmf(1, "29")); // RFC 2833: each digit, in order
        event(eb, "DTMF,1,9");
        // Comparing the whole DTMF list, not just waiting for it, also fails on a repeated or
        // reordered digit.
        assertEquals(List.of("DTMF,1,2", "DTMF,1,9"), eb.stream().filter(e -> e.startsWith("DTMF")).toList());
        a.setLineParameter(1, "dtmfMode", "1", 0); // INFO on this line
        assertTrue(a.sendDtmf(1, "5#"));
        event(eb, "DTMF,1,5");
        event(eb, "DTMF,1,#");
        assertTrue(a.getSipMessage(1, 1, 2).contains("Signal=#"), "the INFO is the last sent");
        assertTrue(a.sendInfo(1, "hello"));
        // The first INFO,1 event must be the text one, so the DTMF sent by INFO above is expected
        // to show only as DTMF events.
        assertEquals("INFO,1,text/plain,hello", event(eb, "INFO,1,"));
    }

    @Test
    void noMediaForEndedCall() {
        // A session built directly, without phones or server, for a call whose hang-up reason is
        // passed to startMedia.
        CallSession s = new CallSession(1, 15, null, null, "", "", "", 0);
        // startMedia is expected to return 0 and leave no recorder for such a call.
        assertEquals(0, s.startMedia(0, "hung up"));
        assertNull(s.recorder);
    }

    static void connect(QuariviaClient x, List<String> ex, QuariviaClient y, List<String> ey, String yName, String xName) throws Exception {
        assertTrue(x.call(1, yName));
        event(ey, "STATUS,1,Incoming," + xName);
        assertTrue(y.acceptCall(1));
        event(ex, "STATUS,1,Speaking," + yName);
        event(ey, "STATUS,1,Speaking," + xName);
        // Clearing leaves the caller's lists holding only the events that follow the established
        // call.
        ex.clear();
        ey.clear();
    }
}
