/*
 * Checks messaging between two phones, a registered as alice and b as bob, on one kamailio server
 * for the class: chat and composing messages, delivery reports, presence subscriptions, voicemail
 * counts from a local VoicemailNotifier, black- and whitelists, and contacts, which persist in
 * workDir and are checked against an HttpStandIn server. Tests wait on the event lists ea and eb
 * with the waitFor and has helpers of the registration tests. The lists are never cleared between
 * tests.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipRegistrationTest.*;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import stubs.HttpStandIn;
import stubs.VoicemailNotifier;

/** Messaging, presence, contacts, lists and voicemail between alice (A) and bob (B) on kamailio. */
class MessagingTest {
    /**
     * Static, so one directory holds every client of the class: a and b in subdirectories a and b,
     * the contact clients in c.
     */
    @TempDir
    static Path dir;
    static Kamailio kam;
    static QuariviaClient a, b;
    static final List<String> ea = new CopyOnWriteArrayList<>(), eb = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void up() throws Exception {
        kam = new Kamailio();
        a = phone(dir, "a", ea);
        b = phone(dir, "b", eb);
        assertTrue(a.register("alice", kam.address(), "alicepw", false));
        assertTrue(b.register("bob", kam.address(), "bobpw", false));
        waitFor(() -> a.isRegistered() && b.isRegistered(), "registered");
    }

    @AfterAll
    static void down() throws Exception {
        a.stopAndWait(false, false, 0);
        b.stopAndWait(false, false, 0);
        kam.close();
    }

    @Test
    void chatReachesPeer() throws Exception {
        assertTrue(a.sendChat("bob", "hello, bob"));
        // The chat text keeps its comma inside the last field.
        waitFor(() -> eb.contains("CHAT,-1,alice,hello, bob"), "chat at B: " + eb);
        waitFor(() -> ea.contains("CHATREPORT,-1,bob,200,OK"), "report at A: " + ea);
        // The last received message ends with the blank line closing its headers followed by the
        // text, so the text travels as the body.
        assertTrue(b.getLastRecSipMessage("").endsWith("\r\n\r\nhello, bob"));
        assertTrue(a.sendSipMessageWithBody(-1, "bob", "hi again"));
        waitFor(() -> eb.contains("CHAT,-1,alice,hi again"), "body at B: " + eb);
    }

    @Test
    void composingReachesPeer() throws Exception {
        assertTrue(a.sendChatComposing(-1, "bob"));
        waitFor(() -> eb.contains("CHATCOMPOSING,-1,alice,active"), "composing at B: " + eb);
    }

    @Test
    void messageToUnknownUserFails() throws Exception {
        // sendChat succeeds on sending; the failure arrives later as a CHATREPORT with 404.
        assertTrue(a.sendChat("nobody", "anyone?"));
        waitFor(() -> has(ea, "CHATREPORT,-1,nobody,404"), "failure at A: " + ea);
    }

    @Test
    void presenceChangeReachesWatcher() throws Exception {
        assertTrue(a.checkPresence("bob"));
        // The first NOTIFY is matched by prefix, with any note after open.
        waitFor(() -> has(ea, "PRESENCE,bob,open,"), "first NOTIFY: " + ea);
        assertTrue(b.setPresenceStatus("Away"));
        waitFor(() -> ea.contains("PRESENCE,bob,open,Away"), "Away at A: " + ea);
        // Presence is looked up here by full URI, and below by short name.
        assertEquals("Away", a.getContactPresenceStr("sip:bob@127.0.0.1"));
        assertTrue(b.setPresenceStatus("Offline"));
        waitFor(() -> "closed".equals(a.getContactPresence("bob")), "closed at A: " + ea);
        assertEquals("Offline", b.getPresenceStatus());
    }

    @Test
    void voicemailCountsFromNotifier() throws Exception {
        // The notifier on a free port reports the counts 3 and 5, expected in that order in the
        // VOICEMAIL event.
        try (VoicemailNotifier vm = new VoicemailNotifier(0, 3, 5)) {
            a.setParameter("voicemailAddress", "127.0.0.1:" + vm.port());
            assertTrue(a.checkVoicemailDefault());
            waitFor(() -> ea.contains("VOICEMAIL,-1,3,5,yes"), "counts at A: " + ea);
        }
    }

    @Test
    void blacklistedCallerIsRejected() throws Exception {
        // Entries are comma separated, and ali* is a pattern that matches alice.
        assertTrue(b.setBlacklist("eve, ali*"));
        try {
            assertTrue(a.call(-1, "bob"));
            // Matched by parts, since the line number in the status is not fixed for a call made
            // on line -1.
            waitFor(() -> ea.stream().anyMatch(e -> e.startsWith("STATUS,") && e.contains(",Finished,bob,") && e.endsWith("603 Decline")), "declined: " + ea);
            // b must never show the call as incoming.
            assertFalse(has(eb, "STATUS,1,Incoming"));
        } finally {
            // Cleared in finally so a failure here cannot leave alice blocked for the other tests.
            b.setBlacklist("");
        }
        // whitelist entries win over the blacklist; both are kept with the settings
        assertTrue(b.setBlacklist("*"));
        assertTrue(b.addToWhitelist("alice"));
        // A full From value with display name and tag is still recognised as alice and let through
        // by the whitelist.
        assertFalse(b.core.common.isBlacklisted("\"Al\" <sip:alice@127.0.0.1>;tag=1"));
        assertTrue(b.core.common.isBlacklisted("sip:carol@127.0.0.1"));
        assertEquals("alice", b.getWhitelist());
        b.setBlacklist("");
        b.setWhitelist("");
    }

    @Test
    void contactsPersistAndPushFindsExisting() throws Exception {
        QuariviaClient c = new QuariviaClient();
        c.initStack();
        // A client that is only initialised, never started, is enough for the contact list.
        c.setParameter("workDir", dir.resolve("c").toString());
        assertTrue(c.setContactSip("Bob", "bob"));
        assertTrue(c.setContactPhone("Bob", "555"));
        assertTrue(c.addContact("Zed"));
        // Names are compared ignoring case, so zed duplicates Zed.
        assertFalse(c.addContact("zed"));
        // Lookup by phone number returns the contact as name, SIP user, phone and two empty
        // fields.
        assertEquals("Bob,bob,555,,", c.getContact("555"));
        QuariviaClient again = new QuariviaClient();
        again.initStack();
        again.setParameter("workDir", dir.resolve("c").toString());
        // A second client on the same directory finds the saved contact, here by its full SIP URI.
        assertEquals("Bob", again.getContactName("sip:bob@127.0.0.1"));
        assertTrue(again.delContact("Zed"));
        // Listing gives one CRLF-terminated line per contact, now only Bob.
        assertEquals("Bob,bob,555,,\r\n", again.getContacts());

        try (HttpStandIn http = new HttpStandIn(0, "bob")) {
            String many = "";
            for (int i = 0; i < 20; i++) {
                // The 20 names add 130 characters: ten ",userN" of 6 and ten ",userNN" of 7.
                many += ",user" + i;
                http.users.add("user" + i);
            }
            a.setParameter("httpUrl", http.url());
            // bob and the 20 users are known to the HTTP server, zed is not.
            assertTrue(a.pushContactList("bob,zed" + many));
            waitFor(() -> has(ea, "SERVERCONTACTS,bob:1,user0:1"), "api answer: " + ea);
            waitFor(a::numExists, "exists");
            // the answer is longer than 100 characters: its last names count too
            assertEquals(",bob" + many + ",", a.core.common.existingContacts);
            assertEquals(",zed,", a.core.common.missingContacts);
            // An existing contact is also expected to get a presence subscription.
            waitFor(() -> a.core.common.messaging().subs.values().stream().anyMatch(s -> s.user.equals("bob") && s.event.equals("presence")), "presence subscription");
        }
    }
}
