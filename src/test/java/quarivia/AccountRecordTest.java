/*
 * Tests how SipAccount reads its two text forms, a SIP URI and a comma-separated line, and how
 * serialize writes a line that parses back to the same account. Also covers when an account counts
 * as complete, how it ranks a CallSession, and how it builds an endpoint session and reads one
 * back. TabRecord is tested for tab-separated lines, including the rule that the third field needs
 * a closing tab. Accounts read parameters from the shared PhoneCore.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** SipAccount's two text forms and ranking, and TabRecord lines. */
class AccountRecordTest {
    /**
     * JUnit creates a new test instance per method, so the serverAddress parameter set in one test
     * does not reach the others.
     */
    final PhoneCore phone = new PhoneCore();

    @Test
    void parsesUriForm() {
        SipAccount a = new SipAccount(phone);
        // %2C in the password decodes to a comma; the port stays inside server, and transport=udp
        // yields protocol -1.
        assertTrue(a.parseFromString("\"Alice A\" <sip:alice:se%2Ccret@127.0.0.1:5070;transport=udp>"));
        assertEquals("Alice A", a.displayName);
        assertEquals("alice", a.username);
        assertEquals("se,cret", a.password);
        assertEquals("127.0.0.1:5070", a.server);
        assertEquals(-1, a.protocol);
        SipAccount t = new SipAccount(phone);
        // The [MAIN] prefix sets isMain to 1, and the tls scheme yields protocol 2.
        assertTrue(t.parseFromString("[MAIN]tls:bob@pbx.test"));
        assertEquals(2, t.protocol);
        assertEquals(1, t.isMain);
    }

    @Test
    void parsesCommaForm() {
        SipAccount a = new SipAccount(phone);
        // Fields by position: server, user, password, expiry, two empty fields, quoted auth user,
        // display name, transport (tcp gives 1), an empty field, isFcm, enabled.
        assertTrue(a.parseFromString("[MAIN]127.0.0.1,bob,pw,600,,,\"authbob\",Bob B,tcp,,true,false"));
        assertEquals("127.0.0.1", a.server);
        assertEquals("bob", a.username);
        assertEquals(600, a.expiry);
        assertEquals("authbob", a.authUsername);
        assertEquals("Bob B", a.displayName);
        assertEquals(1, a.protocol);
        assertEquals(1, a.isMain);
        assertTrue(a.isFcm);
        assertFalse(a.enabled);
        // A [DISABLED] prefix makes parsing fail.
        assertFalse(new SipAccount(phone).parseFromString("[DISABLED]127.0.0.1,bob"));
    }

    @Test
    void serializeRoundTripKeepsPassword() {
        SipAccount a = new SipAccount(phone);
        a.server = "127.0.0.1:5080";
        a.username = "carol";
        // Holds the comma separator, a semicolon, a quote, a space and a literal %41, all of which
        // must come back unchanged.
        a.password = "p,a;s%41\" w";
        a.displayName = "Carol C";
        a.protocol = 2;
        a.expiry = 300;
        String line = a.serialize();
        // Twelve fields; the -1 limit keeps trailing empty fields in the count.
        assertEquals(12, line.split(",", -1).length, line);
        SipAccount b = new SipAccount(phone);
        assertTrue(b.parseFromString(line));
        assertEquals("p,a;s%41\" w", b.password);
        assertTrue(b.isSameAccount(a, false));
    }

    @Test
    void completeNeedsUserAndHost() {
        SipAccount a = new SipAccount(phone);
        a.username = "dave";
        // A username alone is not enough; once the serverAddress parameter is set, it serves as
        // the host.
        assertFalse(a.isComplete());
        phone.setParameter("serverAddress", "127.0.0.1");   // setting 8547
        assertTrue(a.isComplete());
        a.username = "";
        assertFalse(a.isComplete());
        // With the username empty and no serverAddress, neither an auth username nor a host
        // containing a space makes the account complete.
        a.server = "bad host";
        a.authUsername = "x";
        phone.setParameter("serverAddress", "");
        assertFalse(a.isComplete());
    }

    @Test
    void ranksUserMatchWithoutDomain() {
        SipAccount a = new SipAccount(phone);
        a.username = "Erin";
        CallSession s = new CallSession(1, 4, null, null, "", "", "", 2);
        s.direction = 1;
        // Matches the account's Erin regardless of case.
        s.fromUser = "erin";
        s.accountUser = "";
        s.authUsername = "";
        s.regState = 0;
        assertEquals(104, a.rankEndpoint(s));   // named match, no domain anywhere: 100 + priority 4
        s.fromUser = "frank";
        assertEquals(0, a.rankEndpoint(s));
    }

    @Test
    void distinctAuthUserReachesEndpointAndBack() {
        SipAccount a = new SipAccount(phone);
        assertTrue(a.parseFromString("[MAIN]127.0.0.1,bob,pw,600,,,\"authbob\",Bob B,,,false,true"));
        // The endpoint carries the account user as fromUser and keeps the distinct auth user in
        // its own field, so loadFromEndpoint can recover both.
        CallSession ep = a.findEndpointFor(new CallSession(1, 4, null, null, "", "", "", 2));
        assertEquals("bob", ep.fromUser);
        assertEquals("authbob", ep.authUsername);
        SipAccount back = new SipAccount(phone);
        assertTrue(back.loadFromEndpoint(ep));
        assertEquals("authbob", back.authUsername);
    }

    @Test
    void tabRecordRoundTripAndThreeFieldRule() {
        TabRecord r = new TabRecord(phone);
        r.name = "Alice";
        r.address = "sip:alice@127.0.0.1";
        r.date = "2024-01-02";
        r.summary = "ok";
        r.code = 486;
        // Parsing the written line and writing it again gives the same text, with the numeric code
        // preserved.
        TabRecord back = new TabRecord(r.toLine());
        assertEquals(r.toLine(), back.toLine());
        assertEquals(486, back.code);
        TabRecord two = new TabRecord(phone);
        assertFalse(two.parseLine("a\tb\tc"));   // third field has no closing tab
        // A failed parse still fills the fields it reached: the second field becomes the address,
        // and the date stays empty.
        assertEquals("b", two.address);
        assertEquals("", two.date);
        assertTrue(two.parseLine("a\tb\tc\t"));
        assertEquals("c", two.date);
        // A line without any tab fails.
        assertFalse(two.parseLine("ab"));
    }
}
