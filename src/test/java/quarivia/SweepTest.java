/*
 * Checks that running the DNS lookup task again for a server host counts a server change when the
 * address the phone has stored for that host differs from the new result. It resolves once, plants
 * a different address with updateServerAddress, then resolves again. It repeats the same steps
 * with a host that is already an IP literal.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class SweepTest {
    @TempDir
    Path dir;

    /** A server host whose lookup answers a new address counts as a server change; other hosts do not. */
    @Test
    void serverAddressChangeIsDetected() throws InterruptedException {
        QuariviaClient client = new QuariviaClient();
        assertTrue(client.initStack());
        client.setParameter("workDir", dir.toString());
        client.setParameter("serverAddress", "localhost:5070");
        PhoneCore phone = client.core.common;
        try {
            new AsyncTask(phone, AsyncTask.TASK_DNS_LOOKUP_G, "localhost:5070", "udp", 5060).join(10000);
            assertEquals("127.0.0.1:5070", phone.currentServerAddress("localhost:5070"));
            assertEquals(0, phone.serverChangeCount);

            phone.updateServerAddress("localhost:5070", "127.0.0.2:5070", "", -1, -1);
            new AsyncTask(phone, AsyncTask.TASK_DNS_LOOKUP_G, "localhost:5070", "udp", 5060).join(10000);
            assertEquals("127.0.0.1:5070", phone.currentServerAddress("localhost:5070"));
            assertEquals(1, phone.serverChangeCount);
            assertTrue(PhoneCore.serverAddressChanged);

            // With an IP-literal host and a planted different address, the count must stay at 1.
            phone.updateServerAddress("127.0.0.1:5090", "127.0.0.2:5090", "", -1, -1);
            new AsyncTask(phone, AsyncTask.TASK_DNS_LOOKUP_G, "127.0.0.1:5090", "", 5060).join(10000);
            assertEquals(1, phone.serverChangeCount);
        } finally {
            // serverAddressChanged is static, so it is cleared even when an assertion fails, which
            // keeps it from leaking into other tests in the JVM.
            PhoneCore.serverAddressChanged = false;
        }
    }
}
