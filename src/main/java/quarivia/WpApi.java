/*
 * Exposes the core's public methods whose names start with API_ as a line-based text protocol over
 * three transports: a loopback TCP or TLS listener, an outgoing TCP connection to a configured
 * host, and a loopback UDP socket. Each transport passes every received command to execute.
 * execute finds the matching overloads by case-insensitive name through reflection, converts the
 * space-separated arguments, and invokes the first overload that fits. The listener and UDP loops
 * run until the phone is exiting or stop nulls the shared volatile socket fields. Closing a socket
 * makes a blocked accept or receive throw, and because the field is already null that exception is
 * not logged.
 */
package quarivia;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

/**
 * Local control server: one API call per line, "Name arg1 arg2 ..." (Name with or without the
 * "API_" prefix, arguments separated by spaces, the last one takes the rest of the line); the
 * answer is one line with the call's result (line breaks as "\n"), "OK" for void calls, or
 * "ERROR: ...". Listens on 127.0.0.1 only, at the port of the "wpapiPort" setting.
 */
public class WpApi {
    /**
     * Target of the reflective calls when set by the constructor; when null, core() takes the
     * instance from the PhoneCore.
     */
    quarivia api;
    /**
     * Volatile so that the accepting thread sees stop() setting it to null, which it checks both
     * in the loop condition and in the catch block.
     */
    volatile ServerSocket serverSocket;
    volatile DatagramSocket udpSocket;
    /**
     * Only incremented on the accepting thread; the incremented value is the id handed to each
     * client task, so the first client gets 1.
     */
    int clients;

    public WpApi() {
    }

    public WpApi(quarivia api) {
        this.api = api;
    }

    PhoneCore phone() {
        // Prefers the PhoneCore attached to the given core and falls back to the process-wide
        // instance when this object has no core or the core has not created its PhoneCore yet.
        return api != null && api.common != null ? api.common : PhoneCore.getInstance();
    }

    quarivia core() {
        // Without a core given at construction, the reflective calls go to the core that the
        // PhoneCore points back to.
        return api != null ? api : phone().api;
    }

    /** mode 2: plain TCP, mode 4: TLS. Each accepted client gets its own TASK_WPAPI_SRV_TCP_CLIENT. */
    public void startServer(int mode) {
        PhoneCore phone = phone();
        // Port 0, the default when the setting is absent, lets the system pick a free port; the
        // log line below reports the port actually bound, read from getLocalPort.
        int port = phone.getIntSetting("wpapiPort", 0);
        try {
            InetAddress lo = InetAddress.getLoopbackAddress();
            // Binds to the loopback address only, with a backlog of 5 pending connections, and
            // uses the TLS factory only in mode 4; any other mode gets a plain socket.
            serverSocket = mode == 4 ? tlsFactory(phone).createServerSocket(port, 5, lo) : new ServerSocket(port, 5, lo);
            phone.log(3, "EVENT,wpapi " + (mode == 4 ? "tls" : "tcp") + " server listening on 127.0.0.1:" + serverSocket.getLocalPort());
            // Re-checked after each accepted connection, so setting exiting takes effect at the
            // next connection, while stop() ends the wait at once by closing the socket.
            while (!phone.exiting && serverSocket != null) {
                Socket s = serverSocket.accept();
                // Each connection runs in its own task, so a slow or idle client never blocks
                // further accepts; the task gets the socket and the next client number.
                new AsyncTask(phone, AsyncTask.TASK_WPAPI_SRV_TCP_CLIENT, s, ++clients);
            }
        } catch (Throwable t) {
            // A null field means stop() closed the socket on purpose, so the exception thrown by
            // accept is expected and not logged.
            if (serverSocket != null) {
                phone.logError(2, "wpapi server", t);
            }
        }
        // stop() closes the UDP socket as well, so a failing TCP listener also ends a running UDP
        // loop.
        stop();
    }

    SSLServerSocketFactory tlsFactory(PhoneCore phone) throws Exception {
        String ks = phone.getParameter("wpapiKeyStore");
        // An empty keystore path falls back to the JVM's default SSL server socket factory and its
        // default key material.
        if (ks.length() < 1) {
            return (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        }
        // The same password opens the PKCS12 file and unlocks its private keys; a wrong password
        // makes load or init throw, and startServer then logs the error and stops.
        char[] pw = phone.getParameter("wpapiKeyStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the JVM defaults; only the key
        // managers from the loaded store are custom.
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getServerSocketFactory();
    }

    /** Connects out to the "wpapiClient" host:port and serves the same line protocol there. */
    public void startTcpClient() {
        PhoneCore phone = phone();
        String target = phone.getParameter("wpapiClient");
        // An unset "wpapiClient" setting means no outgoing connection is made.
        if (target.length() < 1) {
            return;
        }
        try {
            // Runs handleClient on the calling thread with no task and id 0, so only the peer
            // closing, a "quit" line or the phone exiting ends the session.
            handleClient(null, 0, new Socket(phone.extractHost(target), phone.extractPort(target, 0)));
        } catch (Throwable t) {
            phone.logError(2, "wpapi tcp client " + target, t);
        }
    }

    /** The same protocol over UDP on 127.0.0.1 at "wpapiUdpPort": one call per datagram, the answer sent back. */
    public void startTcpUdp() {
        PhoneCore phone = phone();
        try {
            // Binds to loopback at "wpapiUdpPort"; 0 lets the system choose a port.
            udpSocket = new DatagramSocket(phone.getIntSetting("wpapiUdpPort", 0), InetAddress.getLoopbackAddress());
            // Datagrams longer than 8192 bytes are cut to the buffer size by receive, so longer
            // commands arrive truncated.
            byte[] buf = new byte[8192];
            while (!phone.exiting && udpSocket != null) {
                // A fresh packet on every pass resets the length to the full buffer; a reused
                // packet would keep the previous datagram's length as its limit.
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udpSocket.receive(p);
                // Only the received length is decoded and trimmed, then executed; the answer has
                // no line terminator and goes back to the sender's socket address.
                byte[] a = execute(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim()).getBytes(StandardCharsets.UTF_8);
                udpSocket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            }
        } catch (Throwable t) {
            // As in startServer, a null field means stop() closed the socket, so the exception is
            // expected and not logged.
            if (udpSocket != null) {
                phone.logError(2, "wpapi udp", t);
            }
        }
        stop();
    }

    /** Serves one connection until it closes or sends "quit". */
    public void handleClient(AsyncTask task, int id, Socket socket) {
        PhoneCore phone = phone();
        // try-with-resources closes the writer, the reader and then the socket when the loop ends
        // or throws, so the peer sees the connection close.
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            // Checked before each line is handled; task is null for the outgoing client, which
            // therefore cannot be stopped through a task flag.
            while ((line = in.readLine()) != null && !phone.exiting && (task == null || !task.stopRequested)) {
                line = line.trim();
                // "quit" is matched after trimming and ignoring case; blank lines are skipped
                // without an answer.
                if (line.equalsIgnoreCase("quit")) {
                    break;
                }
                if (line.length() > 0) {
                    // Each answer ends with CRLF and is flushed at once, so a client reading line
                    // by line gets exactly one line per command.
                    out.write(execute(line) + "\r\n");
                    out.flush();
                }
            }
        } catch (Throwable t) {
            // Read or write errors, including the peer resetting the connection, are logged at
            // level 4 with the client number.
            phone.logError(4, "wpapi client " + id, t);
        }
    }

    /** Runs one command line through the core's API_* method of that name. */
    String execute(String line) {
        // Splits off the first word as the call name; "SetVolume 1 80" gives name "SetVolume" and
        // rest "1 80", and "Hangup" alone gives an empty rest.
        String name = line.split(" ", 2)[0];
        String rest = line.length() > name.length() ? line.substring(name.length() + 1).trim() : "";
        // The prefix is checked ignoring case, so "api_hangup" stays as it is and "Hangup" becomes
        // "API_Hangup"; the later name comparison also ignores case.
        if (!name.regionMatches(true, 0, "API_", 0, 4)) {
            name = "API_" + name;
        }
        List<Method> found = new ArrayList<>();
        // getMethods returns only public methods, so every public overload of the name is
        // collected, and package-private helpers such as core() or sess() are never reachable.
        for (Method m : quarivia.class.getMethods()) {
            if (m.getName().equalsIgnoreCase(name)) {
                found.add(m);
            }
        }
        if (found.isEmpty()) {
            return "ERROR: unknown call " + name;
        }
        // most parameters first, then the overloads taking strings
        found.sort(Comparator.comparingInt((Method m) -> -m.getParameterCount()).thenComparingLong(m -> -Arrays.stream(m.getParameterTypes()).filter(c -> c == String.class).count()));
        for (Method m : found) {
            Class<?>[] types = m.getParameterTypes();
            // The split limit equals the parameter count, so the last argument keeps the rest of
            // the line with its spaces: "SetParameter displayName John Smith" gives "displayName"
            // and "John Smith".
            String[] parts = types.length == 0 ? new String[0] : rest.split(" +", types.length);
            // An empty rest still splits into one empty part, so a one-parameter overload is tried
            // with "". For "CheckVoicemail" alone, the (int) overload fails to convert "" and is
            // skipped, and the zero-parameter overload, sorted last, is then invoked.
            if (types.length == 0 ? rest.length() > 0 : parts.length != types.length) {
                continue;
            }
            Object[] args = new Object[types.length];
            boolean ok = true;
            // Stops at the first argument that cannot be converted. Parameter types that convert
            // does not handle, such as byte[], InputStream or listeners, always give null, so
            // overloads taking them can never be chosen here.
            for (int i = 0; i < types.length && ok; i++) {
                args[i] = convert(parts[i], types[i]);
                ok = args[i] != null;
            }
            if (!ok) {
                continue;
            }
            try {
                Object r = m.invoke(core(), args);
                // Void methods answer "OK" and null results answer "". Carriage returns are
                // dropped and line feeds become a backslash followed by n, which keeps a
                // multi-line result on one protocol line.
                return m.getReturnType() == void.class ? "OK" : String.valueOf(r == null ? "" : r).replace("\r", "").replace("\n", "\\n");
            } catch (Throwable t) {
                // Reflection wraps the called method's exception in another exception, so the
                // cause is reported when there is one, naming the real error.
                Throwable c = t.getCause() != null ? t.getCause() : t;
                return "ERROR: " + c;
            }
        }
        // Reached when the name exists but no overload matched the argument count and types.
        return "ERROR: bad arguments for " + name;
    }

    /**
     * Returns null for any value that does not parse and for any type not listed, which execute
     * treats as "try the next overload".
     */
    static Object convert(String s, Class<?> type) {
        try {
            if (type == String.class) return s;
            if (type == int.class) return Integer.parseInt(s);
            if (type == long.class) return Long.parseLong(s);
            // Booleans accept "true"/"false" in any case and "1"/"0"; other text such as "yes"
            // gives null, so that overload is skipped.
            if (type == boolean.class) return s.equalsIgnoreCase("true") || s.equals("1") ? Boolean.TRUE : s.equalsIgnoreCase("false") || s.equals("0") ? Boolean.FALSE : null;
        } catch (NumberFormatException e) {
            // not this overload
        }
        return null;
    }

    /** Closes the listening sockets, which ends the server tasks. */
    public void stop() {
        try {
            // Each field is nulled before its socket is closed, so the loops and their catch
            // blocks already see null when close wakes the blocked accept or receive.
            ServerSocket s = serverSocket;
            serverSocket = null;
            if (s != null) s.close();
            DatagramSocket u = udpSocket;
            udpSocket = null;
            if (u != null) u.close();
        } catch (Throwable t) {
        }
    }
}
