/*
 * SIP stack for the phone. Messages are parsed and serialized by Msg, received on a UDP socket and
 * a TCP listener bound to the same port, and read on per-connection threads for TCP and TLS.
 * Outgoing requests run in client transactions keyed by Via branch and method, with UDP
 * retransmission, a timeout and one or two digest-auth retries. Incoming requests get server
 * transactions that absorb retransmissions and resend final INVITE responses until ACK. Received
 * messages and timer tasks both run while holding the SipStack monitor, on the reading threads and
 * on a single daemon "sipstack" executor. Call-related requests go to CallSession, others to
 * registered handlers.
 */
package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;

/**
 * The SIP stack (RFC 3261): message parsing, UDP/TCP/TLS transports, client and server
 * transactions, the stack timers, and the list of endpoints (account registrations and calls).
 * It serves PhoneCore.sipStack, PhoneCore.endpointManager and quarivia.sipStack.
 */
public class SipStack {
    /**
     * Guarded by synchronized(endpoints) in addEndpoint and snapshot. Other readers iterate a
     * snapshot copy.
     */
    public ArrayList<CallSession> endpoints = new ArrayList<>();
    public boolean tcp;
    public PhoneCore phone;
    public String localHost = "127.0.0.1";
    public int localPort;
    public volatile boolean started;
    /** API_NoUnregister: the accounts stay registered when the stack stops. */
    public boolean noUnregister;
    public String serverAgent = "", peerAgent = "";
    /**
     * Keys are upper-case method names, as addRequestHandler stores them; onRequest looks them up
     * by the parsed, upper-cased method.
     */
    public final Map<String, RequestHandler> handlers = new ConcurrentHashMap<>();
    public final Map<Integer, EventHandler> eventHandlers = new ConcurrentHashMap<>();
    DatagramSocket udp;
    ServerSocket tcpServer;
    /** The threads reading udp and accepting on tcpServer (at stop also the timer's); stop waits for them, so the port is free. */
    final List<Thread> socketThreads = new CopyOnWriteArrayList<>();
    ScheduledExecutorService timer;
    volatile Thread timerThread;
    /**
     * conns is keyed "proto:ip:port"; clientTx and serverTx are keyed "branch:method" (see key),
     * with ACK looked up under INVITE.
     */
    final Map<String, Conn> conns = new ConcurrentHashMap<>();
    final Map<String, ClientTx> clientTx = new ConcurrentHashMap<>();
    final Map<String, ServerTx> serverTx = new ConcurrentHashMap<>();
    /**
     * Retransmission base interval and cap, in milliseconds.
     */
    static final int T1 = 500, T2 = 4000;
    static final Random rnd = new Random();

    public interface Callback { void onResponse(Msg response); }
    public interface RequestHandler { boolean handle(Msg request, CallSession dialogOrNull); }
    public interface EventHandler { void run(Object obj, int line, String a, String b); }

    public SipStack() { this(PhoneCore.getInstance()); }

    public SipStack(PhoneCore phone) {
        this.phone = phone;
        if (phone != null) phone.messaging().attach(this); // msg: MESSAGE/SUBSCRIBE/NOTIFY handlers + event 27
    }

    /**
     * Any parse failure, including a null string, yields def.
     */
    public static long num(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch(Exception e) { return def; }
    }

    // ---- SIP message ----
    public static class Msg {
        public String method, uri, reason = "", body = "", transport = "UDP", srcHost = "", dstHost = "", toTag;
        public int status, srcPort, dstPort;
        public final ArrayList<String[]> hdrs = new ArrayList<>();
        Conn conn;
        /**
         * Single-letter compact header names and their full forms; fullName maps them
         * case-insensitively, so "f" and "F" both become From.
         */
        static final String[][] COMPACT = {{"i", "Call-ID"}, {"m", "Contact"}, {"e", "Content-Encoding"}, {"l", "Content-Length"}, {"c", "Content-Type"}, {"f", "From"}, {"s", "Subject"}, {"k", "Supported"}, {"t", "To"}, {"v", "Via"}, {"o", "Event"}, {"r", "Refer-To"}, {"b", "Referred-By"}, {"u", "Allow-Events"}, {"x", "Session-Expires"}};

        static String fullName(String n) {
            n = n.trim();
            if(n.length() == 1) for(String[] c : COMPACT) if(c[0].equalsIgnoreCase(n)) return c[1];
            return n;
        }

        public boolean isRequest() { return method != null; }

        public String header(String name) {
            name = fullName(name);
            for(String[] h : hdrs) if(h[0].equalsIgnoreCase(name)) {
                // Via and Route may hold several comma-separated values; only the first value of
                // the first matching header is returned. Contact is returned whole here but split
                // in headers.
                if(name.equalsIgnoreCase("Via") || name.endsWith("Route")) return splitList(h[1]).get(0);
                return h[1];
            }
            return "";
        }

        public List<String> headers(String name) {
            name = fullName(name);
            ArrayList<String> r = new ArrayList<>();
            for(String[] h : hdrs) if(h[0].equalsIgnoreCase(name)) {
                if(name.equalsIgnoreCase("Via") || name.endsWith("Route") || name.equalsIgnoreCase("Contact")) r.addAll(splitList(h[1]));
                else r.add(h[1]);
            }
            return r;
        }

        /**
         * All existing instances are removed and the new one is appended at the end of the header
         * list.
         */
        public Msg setHeader(String name, String value) { removeHeader(name); return addHeader(name, value); }

        public Msg addHeader(String name, String value) { hdrs.add(new String[] {fullName(name), value}); return this; }

        public void removeHeader(String name) { String n = fullName(name); hdrs.removeIf(h -> h[0].equalsIgnoreCase(n)); }

        /**
         * "12 INVITE" gives 12; a missing or non-numeric CSeq passes 0 as the fallback.
         */
        public int cseq() { return PhoneCore.parseIntOr(header("CSeq").trim().split("\\s+")[0], 0); }

        public String cseqMethod() { String[] p = header("CSeq").trim().split("\\s+"); return p.length > 1 ? p[1].toUpperCase() : ""; }

        public String branch() { return param(header("Via"), "branch"); }

        public String callId() { return header("Call-ID").trim(); }

        public String firstLine() { return method != null ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + status + " " + reason; }

        public String toString() {
            StringBuilder sb = new StringBuilder(firstLine()).append("\r\n");
            // Any stored Content-Length is skipped and recomputed from the UTF-8 byte length of
            // the body, so it matches after the body changes.
            for(String[] h : hdrs) if(!h[0].equalsIgnoreCase("Content-Length")) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
            return sb.toString();
        }

        public Msg copy() {
            // Copies by serializing and reparsing, so the header arrays are new. Transport and
            // destination are not in the text and are copied by hand; source fields and toTag are
            // not carried over.
            Msg m = parse(toString());
            m.transport = transport; m.dstHost = dstHost; m.dstPort = dstPort; m.conn = conn;
            return m;
        }

        public static Msg parse(String text) {
            int split = text.indexOf("\r\n\r\n");
            int skip = 4;
            // Falls back to a bare LF blank line; skip is the separator's length so the body
            // starts right after it.
            if(split < 0) { split = text.indexOf("\n\n"); skip = 2; }
            String head = split < 0 ? text : text.substring(0, split);
            Msg m = new Msg();
            m.body = split < 0 ? "" : text.substring(split + skip);
            String[] lines = head.split("\r?\n");
            String first = lines[0].trim();
            if(first.startsWith("SIP/2.0")) {
                String[] p = first.split(" ", 3);
                // A non-numeric status code throws; the UDP reader catches it and logs it.
                m.status = Integer.parseInt(p[1].trim());
                m.reason = p.length > 2 ? p[2] : "";
            }
            else {
                String[] p = first.split(" ");
                // A request line needs method, URI and version; fewer tokens throw.
                if(p.length < 3) throw new IllegalArgumentException("bad request line");
                m.method = p[0].toUpperCase();
                m.uri = p[1];
            }
            for(int i = 1; i < lines.length; i++) {
                String l = lines[i];
                if(l.length() == 0) continue;
                // A line starting with space or tab continues the previous header and is joined to
                // it with one space.
                if((l.charAt(0) == ' ' || l.charAt(0) == '\t') && !m.hdrs.isEmpty()) {
                    String[] last = m.hdrs.get(m.hdrs.size() - 1);
                    last[1] = last[1] + " " + l.trim();
                    continue;
                }
                int c = l.indexOf(':');
                // Lines without a colon, or with it at position 0, are dropped. addHeader turns
                // compact names into full ones.
                if(c > 0) m.addHeader(l.substring(0, c), l.substring(c + 1).trim());
            }
            return m;
        }
    }

    // ---- small text helpers ----
    static List<String> splitList(String v) {
        ArrayList<String> r = new ArrayList<>();
        boolean q = false;
        int angle = 0, start = 0;
        for(int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if(ch == '"') q = !q;
            else if(!q && ch == '<') angle++;
            else if(!q && ch == '>') angle--;
            else if(!q && angle == 0 && ch == ',') { r.add(v.substring(start, i).trim()); start = i + 1; }
        }
        r.add(v.substring(start).trim());
        return r;
    }

    /** ;name=value of a header value (outside <>), "" if absent, the name alone gives " ". */
    public static String param(String hv, String name) {
        if(hv == null) return "";
        int gt = hv.lastIndexOf('>');
        // Only the text after the last '>' is searched, so URI parameters inside <...> are not
        // seen.
        String ps = gt >= 0 ? hv.substring(gt + 1) : hv;
        for(String p : ps.split(";")) {
            int e = p.indexOf('=');
            String k = (e < 0 ? p : p.substring(0, e)).trim();
            // Quotes are removed from the value. A bare name yields " " so callers can tell
            // "present without value" from absent (""). In "<sip:a>;tag=9;lr", tag gives "9" and
            // lr gives " ".
            if(k.equalsIgnoreCase(name)) return e < 0 ? " " : p.substring(e + 1).trim().replace("\"", "");
        }
        return "";
    }

    /** The URI of a name-addr ("Bob" <sip:b@h>;tag=1 gives sip:b@h). */
    public static String uriOf(String na) {
        if(na == null) return "";
        int lt = na.indexOf('<');
        // With angle brackets the text between them is the URI; a missing '>' takes the rest of
        // the string.
        if(lt >= 0) { int gt = na.indexOf('>', lt); return na.substring(lt + 1, gt < 0 ? na.length() : gt).trim(); }
        int sc = na.indexOf(';');
        return (sc < 0 ? na : na.substring(0, sc)).trim();
    }

    public static String userOf(String uri) {
        uri = uriOf(uri);
        int c = uri.indexOf(':');
        // A sip, sips or tel scheme is removed; the part before '@' is the user, with any ;params
        // cut, so "sip:bob;x=1@h" gives "bob".
        if(c >= 0 && uri.substring(0, c).matches("(?i)sips?|tel")) uri = uri.substring(c + 1);
        int at = uri.indexOf('@');
        if(at < 0) return uri.toLowerCase().startsWith("tel") ? uri : "";
        String u = uri.substring(0, at);
        int sc = u.indexOf(';');
        return sc < 0 ? u : u.substring(0, sc);
    }

    /** host[:port] of a URI. */
    public static String hostPortOf(String uri) {
        uri = uriOf(uri);
        int c = uri.indexOf(':');
        if(c >= 0 && uri.substring(0, c).matches("(?i)sips?")) uri = uri.substring(c + 1);
        int at = uri.indexOf('@');
        if(at >= 0) uri = uri.substring(at + 1);
        // Cuts at the first ';', '?' or '>' after the host, so "sip:u@h:5070;transport=tcp" gives
        // "h:5070".
        for(char ch : new char[] {';', '?', '>'}) { int i = uri.indexOf(ch); if(i >= 0) uri = uri.substring(0, i); }
        return uri.trim();
    }

    public static String hostOf(String hostPort) {
        // A bracketed IPv6 host keeps its brackets: "[::1]:5060" gives "[::1]".
        if(hostPort.startsWith("[")) return hostPort.substring(0, hostPort.indexOf(']') + 1);
        int c = hostPort.lastIndexOf(':');
        return c < 0 ? hostPort : hostPort.substring(0, c);
    }

    public static int portOf(String hostPort, int def) {
        int c = hostPort.lastIndexOf(':');
        // "[::1]" ends with ']' and so has no port; "h:5070" gives 5070; "h" or an unparsable port
        // gives def.
        if(c < 0 || hostPort.endsWith("]")) return def;
        return PhoneCore.parseIntOr(hostPort.substring(c + 1), def);
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lower-case hex digits, 32 characters in all.
            for(byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        }
        catch(Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Hex of the low 48 bits of a random long; leading zeros are dropped, so a token is at most 12
     * characters.
     */
    public static String token() { return Long.toHexString(rnd.nextLong() & 0xffffffffffffL); }

    public static int transportOf(String name) {
        if(name == null) return 0;
        name = name.trim().toLowerCase();
        // "tcp…" or "1" is TCP, "tls…" or "2" is TLS, anything else (including null) is UDP;
        // protoName maps these numbers back.
        if(name.startsWith("tcp") || name.equals("1")) return 1;
        if(name.startsWith("tls") || name.equals("2")) return 2;
        return 0;
    }

    static String protoName(int t) { return t == 1 ? "TCP" : t == 2 ? "TLS" : "UDP"; }

    void log(int level, String text) { if(phone != null) phone.log(level, text); }

    // ---- lifecycle ----
    public void preInit() {
        if(timer == null) {
            // The timer thread is remembered in timerThread so stop can join it after shutting the
            // executor down.
            timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "sipstack"); t.setDaemon(true); return timerThread = t; });
        }
    }

    public synchronized void start() {
        // Under the stack lock, a second start while started is a no-op.
        if(started) return;
        preInit();
        int port = phone == null ? 0 : PhoneCore.parseIntOr(phone.getParameter("localSipPort"), 0);
        if(phone != null) phone.lookupLocalIp();
        try {
            try { openSockets(port); }
            catch(IOException e) { log(2, "WARNING,sip port " + port + " busy, using a random port"); openSockets(0); }
            started = true;
            if(phone != null) phone.sipStarted = true;
            log(3, "EVENT,sip stack listening on udp/tcp " + localPort);
        }
        catch(Throwable t) {
            if(phone != null) phone.logError(1, "sip stack start", t);
        }
    }

    void openSockets(int port) throws IOException {
        // UDP is bound first and TCP then takes the same port number. If that port is taken for
        // TCP while a random port was asked for, the pair is retried on a new random port; with a
        // fixed port the error goes up.
        DatagramSocket u = new DatagramSocket(null);
        try {
            u.bind(new InetSocketAddress(port));
            ServerSocket ts = new ServerSocket();
            try { ts.bind(new InetSocketAddress(u.getLocalPort())); }
            catch(IOException e) { ts.close(); if(port != 0) throw e; u.close(); openSockets(0); return; }
            udp = u;
            tcpServer = ts;
        }
        catch(IOException e) { u.close(); throw e; }
        localPort = udp.getLocalPort();
        // Each reader captures its own socket, so after a restart an old reader watches only the
        // closed old socket and ends.
        DatagramSocket myUdp = udp;
        socketThreads.add(thread("sip-udp", () -> {
            // 65535 bytes covers the largest UDP payload.
            byte[] buf = new byte[65535];
            while(!myUdp.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    myUdp.receive(p);
                    String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    // Whitespace-only datagrams are skipped without parsing.
                    if(text.trim().isEmpty()) continue;
                    Msg m = Msg.parse(text);
                    m.transport = "UDP";
                    m.srcHost = p.getAddress().getHostAddress();
                    m.srcPort = p.getPort();
                    receive(m);
                }
                catch(Throwable t) { if(!myUdp.isClosed()) log(4, "WARNING,sip udp receive: " + t); }
            }
        }));
        ServerSocket myTcp = tcpServer;
        socketThreads.add(thread("sip-tcp", () -> {
            while(!myTcp.isClosed()) {
                // Every accepted socket gets its own Conn and reader thread.
                try { Socket s = myTcp.accept(); new Conn(s, "TCP").begin(); }
                catch(Throwable t) { if(!myTcp.isClosed()) log(4, "WARNING,sip tcp accept: " + t); }
            }
        }));
    }

    static Thread thread(String name, Runnable r) { Thread t = new Thread(r, name); t.setDaemon(true); t.start(); return t; }

    /** Closes the transports; with reRegister the registered accounts register again. */
    public void restart(boolean reRegister, int reason) {
        log(2, "EVENT,sip stack restart (" + reason + ")");
        List<CallSession> regs = new ArrayList<>();
        synchronized(this) {
            // Matching endpoints are collected before stop so they can register again once the new
            // transports are up.
            for(CallSession e : new ArrayList<>(endpoints)) if(e.state == 4 && e.direction == 1 && e.regState == 1) regs.add(e);
        }
        // stop(true) keeps the timer, so tasks already scheduled survive the restart.
        stop(true);
        start();
        if(reRegister) for(CallSession e : regs) e.register("restart");
    }

    /** Ends the calls and, with unregister, unregisters the accounts (waits up to 2 s for answers). */
    public void shutdown(boolean unregister) {
        if(noUnregister) unregister = false;
        List<CallSession> regs = new ArrayList<>();
        for(CallSession e : snapshot()) {
            // Calls with state below 15 are hung up under the stack lock. Accounts are collected
            // for unregistering only when asked and when regState is 1.
            if(e.isCall()) { synchronized(this) { if(e.state < 15) e.hangup("Shutdown"); } }
            else if(unregister && e.regState == 1) regs.add(e);
        }
        for(CallSession e : regs) synchronized(this) { e.unregister(); }
        long t0 = System.currentTimeMillis();
        // Polls every 50 ms for at most 2000 ms until every account has left regState 1 and no
        // client transaction is open. An interrupt ends the wait early.
        while(System.currentTimeMillis() - t0 < 2000 && (!regs.isEmpty() || hasPendingTx())) {
            regs.removeIf(e -> e.regState != 1);
            try { Thread.sleep(50); } catch(InterruptedException e) { break; }
        }
    }

    boolean hasPendingTx() { return !clientTx.isEmpty(); }

    /** Closes the transports and waits for their threads, so the port is free again; the "sipstack" timer thread ends too. */
    public void stop() { stop(false); }

    /** keepTimer (restart) keeps the timer; the waits are outside the lock, which the threads may be waiting for. */
    void stop(boolean keepTimer) {
        // The sockets are closed under the lock, then the timer is shut down and the threads are
        // joined without the lock.
        ScheduledExecutorService tm = closeTransports(keepTimer);
        if(tm != null) tm.shutdownNow();
        try {
            // Each thread gets up to 2 s; the calling thread is skipped, since stop may run on the
            // timer thread itself. Threads still alive stay in the list.
            for(Thread th : socketThreads) if(th != Thread.currentThread()) th.join(2000);
            socketThreads.removeIf(th -> !th.isAlive());
        }
        catch(InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Closes the sockets and transactions; returns the timer to end, null with keepTimer. */
    synchronized ScheduledExecutorService closeTransports(boolean keepTimer) {
        // started is cleared first, so a later send starts the stack again.
        started = false;
        if(udp != null) udp.close();
        try { if(tcpServer != null) tcpServer.close(); } catch(IOException e) { }
        for(Conn c : conns.values()) c.close();
        conns.clear();
        for(ClientTx t : clientTx.values()) t.cancel();
        clientTx.clear();
        for(ServerTx t : serverTx.values()) if(t.retr != null) t.retr.cancel(false);
        serverTx.clear();
        if(phone != null) phone.sipStarted = false;
        if(keepTimer) return null;
        ScheduledExecutorService tm = timer;
        // The timer thread is added so stop joins it too; timer is cleared so the next schedule
        // builds a new executor.
        if(timerThread != null) socketThreads.add(timerThread);
        timer = null;
        return tm;
    }

    public void postEvent(int event, Object obj, int line, String a, String b) {
        EventHandler h = eventHandlers.get(event);
        // An event number with no handler is only logged.
        if(h == null) { log(6, "EVENT,sip event " + event + " has no handler"); return; }
        // The handler runs later on the timer thread, under the stack lock, not on the caller's
        // thread.
        schedule(() -> h.run(obj, line, a, b), 0);
    }

    public ScheduledFuture<?> schedule(Runnable r, long ms) {
        preInit();
        return timer.schedule(() -> {
            // Each task holds the stack lock, like receive, so tasks and received messages never
            // overlap. A Throwable is logged instead of staying hidden in the returned future.
            try { synchronized(SipStack.this) { r.run(); } }
            catch(Throwable t) { if(phone != null) phone.logError(2, "sip timer", t); }
        }, ms, TimeUnit.MILLISECONDS);
    }

    // ---- endpoints ----
    public CallSession addEndpoint(CallSession ep) {
        // Adding the same session twice leaves one entry, but connection is set every time.
        synchronized(endpoints) { if(!endpoints.contains(ep)) endpoints.add(ep); }
        ep.connection = this;
        return ep;
    }

    public List<CallSession> snapshot() { synchronized(endpoints) { return new ArrayList<>(endpoints); } }

    public int getConnectedCallCount() {
        int n = 0;
        // Counts calls whose state is from 11 up to 14; hasCallInProgress uses 7 to 14 and
        // hasCallInSpeaking 12 to 14.
        for(CallSession e : snapshot()) if(e.isCall() && e.state >= 11 && e.state < 15) n++;
        return n;
    }

    public boolean hasCallInProgress() {
        for(CallSession e : snapshot()) if(e.isCall() && e.state >= 7 && e.state < 15) return true;
        return false;
    }

    public boolean hasCallInSpeaking() {
        for(CallSession e : snapshot()) if(e.isCall() && e.state >= 12 && e.state < 15) return true;
        return false;
    }

    public CallSession sessionForLine(int line) {
        CallSession best = null;
        // Returns the last session on the line with state below 15; if all are at 15 or above, the
        // first one found on the line.
        for(CallSession e : snapshot()) if(e.isCall() && e.line == line && (best == null || e.state < 15)) best = e;
        return best;
    }

    /** The best registered account endpoint (main first), else any account endpoint, else null. */
    public CallSession mainAccount() {
        CallSession any = null, reg = null;
        for(CallSession e : snapshot()) {
            if(e.isCall() || e.pushType > 0) continue;
            // Calls and sessions with pushType above 0 are skipped. A non-secondary account
            // replaces a secondary one; otherwise the first found is kept.
            if(e.regState == 1 && (reg == null || (reg.secondary && !e.secondary))) reg = e;
            if(any == null || (any.secondary && !e.secondary)) any = e;
        }
        return reg != null ? reg : any;
    }

    // ---- building and sending ----
    /** 127.0.0.1 toward a loopback host, else the local address found at start (PhoneCore.getLocalIp). */
    public String localHostFor(String dstHost) {
        try {
            // A name that fails to resolve is ignored and the local address is used.
            if(InetAddress.getByName(dstHost).isLoopbackAddress()) return "127.0.0.1";
        }
        catch(Exception e) { }
        return phone == null ? localHost : phone.getLocalIp();
    }

    public String userAgent() {
        String ua = phone == null ? "" : phone.getParameter("userAgent");
        return ua == null || ua.isEmpty() ? "Quarivia" : ua;
    }

    /** Builds a request; a session with a dialog gives an in-dialog request, else the account's. */
    public Msg newRequest(CallSession s, String method, String target) {
        if(s == null) s = mainAccount();
        Msg m = new Msg();
        m.method = method.toUpperCase();
        // A request is in-dialog only for a call session with a remote tag, and never for
        // REGISTER; a null session after mainAccount always takes the out-of-dialog path.
        boolean dialog = s != null && s.remoteTag != null && s.isCall() && !m.method.equals("REGISTER");
        String dest;
        int tp;
        if(dialog) {
            m.uri = s.remoteTarget;
            tp = s.transport;
            // The Request-URI is the remote target, but the message goes to the first route when a
            // route set exists, and every route is copied as a Route header.
            dest = s.routeSet.isEmpty() ? m.uri : uriOf(s.routeSet.get(0));
            for(String r : s.routeSet) m.addHeader("Route", r);
        }
        else {
            if(target == null || target.isEmpty()) target = s == null ? "" : "sip:" + s.getHost();
            m.uri = target;
            CallSession acc = s == null ? null : s.account();
            tp = transportFor(acc);
            String tparam = param(target, "transport");
            if(!tparam.isEmpty()) tp = transportOf(tparam);
            dest = acc != null ? acc.outboundProxy() : target;
            // The transport comes from the account or setting, overridden by a ;transport= in the
            // target. The request goes to the outbound proxy, except that a target whose host is
            // neither the account's domain nor the proxy host goes straight to the target.
            if(acc != null && !dest.equals(target) && isDirectUri(target, acc)) dest = target;
        }
        String hp = hostPortOf(dest);
        m.dstHost = hostOf(hp);
        // Without an explicit port, TLS uses 5061 and the others 5060; "sip:h" over TLS goes to
        // h:5061.
        m.dstPort = portOf(hp, tp == 2 ? 5061 : 5060);
        m.transport = protoName(tp);
        if(phone != null && !phone.isValidIp(m.dstHost)) {
            // a host name: the address the DNS tasks recorded for it (PhoneCore.lookupServer)
            String a = phone.currentServerAddress(serverKey(tp, hp));
            // For a host name, the address recorded under serverKey is used; over TCP "h:5060" is
            // looked up as "tcp:h:5060". If nothing is recorded, the name stays.
            if(!a.isEmpty()) { m.dstHost = hostOf(a); m.dstPort = portOf(a, m.dstPort); }
        }
        String lh = localHostFor(m.dstHost);
        localHost = lh;
        // Every request gets a fresh branch with the z9hG4bK prefix; the branch is also its client
        // transaction key.
        m.addHeader("Via", "SIP/2.0/" + m.transport + " " + lh + ":" + localPort + ";branch=z9hG4bK" + token() + ";rport");
        m.addHeader("Max-Forwards", "70");
        if(dialog) {
            m.addHeader("From", s.localUri + ";tag=" + s.localTag);
            m.addHeader("To", s.remoteUri + ";tag=" + s.remoteTag);
            m.addHeader("Call-ID", s.callIdString());
            // The session's CSeq is incremented here, so each in-dialog request uses the next
            // number.
            m.addHeader("CSeq", (++s.localCSeq) + " " + m.method);
        }
        else {
            CallSession acc = s == null ? null : s.account();
            String aor = acc != null ? acc.aor() : "sip:anonymous@" + lh;
            String dn = acc != null && acc.displayName != null && !acc.displayName.isEmpty() ? "\"" + acc.displayName + "\" " : "";
            m.addHeader("From", dn + "<" + aor + ">;tag=" + token());
            m.addHeader("To", "<" + (m.method.equals("REGISTER") ? aor : target) + ">");
            m.addHeader("Call-ID", token() + token() + "@" + lh);
            m.addHeader("CSeq", "1 " + m.method);
        }
        // The Contact user is the account's fromUser, or none without an account.
        m.addHeader("Contact", "<" + contactUri(s == null ? "" : s.account() == null ? "" : s.account().fromUser, m.transport, lh) + ">");
        m.addHeader("User-Agent", userAgent());
        return m;
    }

    /** The transport of an account: its forcedTransport; -1 (or no account) the "transport" setting. */
    int transportFor(CallSession acc) {
        return acc != null && acc.forcedTransport >= 0 ? acc.forcedTransport : phone == null ? 0 : transportOf(phone.getParameter("transport"));
    }

    /** host[:port] as the DNS tasks know it: "tcp:" or "tls:" before it for those transports. */
    static String serverKey(int tp, String hostPort) { return (tp == 0 ? "" : protoName(tp).toLowerCase() + ":") + hostPort; }

    boolean isDirectUri(String target, CallSession acc) {
        // a direct sip:user@host:port (not the account's domain) is sent straight to that host
        String h = hostOf(hostPortOf(target));
        // The proxy's leading "sip:" is stripped before comparing its host with the target's.
        return !h.equalsIgnoreCase(acc.getHost()) && !h.equalsIgnoreCase(hostOf(acc.outboundProxy().replaceFirst("^sip:", "")));
    }

    public String contactUri(String user, String transport, String host) {
        String u = user == null || user.isEmpty() ? "" : user + "@";
        return "sip:" + u + host + ":" + localPort + (transport.equals("UDP") ? "" : ";transport=" + transport.toLowerCase());
    }

    public void sendRequest(CallSession s, String method, String target, String extraHeaders, String contentType, String body, Callback cb) {
        Msg m = newRequest(s, method, target);
        addHeaders(m, extraHeaders);
        if(body != null && !body.isEmpty()) {
            // A body without a content type is sent as text/plain.
            m.setHeader("Content-Type", contentType == null || contentType.isEmpty() ? "text/plain" : contentType);
            m.body = body;
        }
        if(s != null && s.isCall()) s.lastSent = m;
        send(m, s, cb);
    }

    static void addHeaders(Msg m, String extra) {
        if(extra == null) return;
        for(String l : extra.split("\r?\n")) {
            int c = l.indexOf(':');
            // setHeader means an extra header replaces the one newRequest built, such as Contact.
            // Lines without a colon are ignored.
            if(c > 0) m.setHeader(l.substring(0, c).trim(), l.substring(c + 1).trim());
        }
    }

    class ClientTx {
        Msg req;
        CallSession owner;
        Callback cb;
        ScheduledFuture<?> retr, timeout;
        /**
         * The first UDP retransmission comes after T1. authTries counts the digest retries already
         * made for this request.
         */
        int interval = T1, authTries;
        boolean gotProvisional;

        void cancel() {
            if(retr != null) retr.cancel(false);
            if(timeout != null) timeout.cancel(false);
        }
    }

    String key(String branch, String method) { return branch + ":" + method; }

    /** Sends a request in a new client transaction; cb gets 1xx and the final response. */
    public synchronized void send(Msg req, CallSession owner, Callback cb) {
        if(!started) start();
        // ACK has no transaction: it is written once, with no retransmission, timeout or callback.
        if(req.method.equals("ACK")) { write(req); return; }
        ClientTx tx = new ClientTx();
        tx.req = req;
        tx.owner = owner;
        tx.cb = cb;
        startTx(tx);
    }

    void startTx(ClientTx tx) {
        Msg req = tx.req;
        String k = key(req.branch(), req.method);
        // The transaction is registered before writing, so a response arriving at once finds it.
        clientTx.put(k, tx);
        if(!write(req)) {
            clientTx.remove(k);
            // When writing fails, the callback still gets a final answer: a local 503 delivered on
            // the timer thread.
            schedule(() -> finish(tx, local(req, 503, "Service Unavailable")), 0);
            return;
        }
        // Only UDP retransmits; TCP and TLS leave delivery to the connection.
        if(req.transport.equals("UDP")) tx.retr = schedule(() -> retransmit(tx, k), tx.interval);
        // The default 32000 ms is 64 times T1.
        long to = phone == null ? 32000 : PhoneCore.parseIntOr(phone.getParameter("sipTransactionTimeout"), 32000);
        tx.timeout = schedule(() -> {
            // remove(k) == tx means the transaction is still open; a final response has already
            // removed it, so the 408 is skipped then.
            if(clientTx.remove(k) == tx) {
                tx.cancel();
                log(3, "EVENT,sip " + req.method + " to " + req.uri + " timed out");
                finish(tx, local(req, 408, "Request Timeout"));
            }
        }, to);
    }

    void retransmit(ClientTx tx, String k) {
        // Stops once the transaction is gone, or once an INVITE has seen a provisional response.
        if(clientTx.get(k) != tx || (tx.gotProvisional && tx.req.method.equals("INVITE"))) return;
        write(tx.req);
        // Non-INVITE gaps go 500, 1000, 2000, 4000, 4000… capped at T2; INVITE keeps doubling with
        // no cap until the timeout.
        tx.interval = tx.req.method.equals("INVITE") ? tx.interval * 2 : Math.min(tx.interval * 2, T2);
        tx.retr = schedule(() -> retransmit(tx, k), tx.interval);
    }

    static Msg local(Msg req, int code, String reason) {
        Msg r = new Msg();
        r.status = code;
        r.reason = reason;
        // The local response copies the request's dialog headers, so callbacks can read Call-ID,
        // CSeq and tags as in a real response.
        for(String n : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) r.addHeader(n, req.header(n));
        return r;
    }

    void finish(ClientTx tx, Msg resp) {
        if(tx.cb != null) {
            // Callback errors are logged and kept from the receive or timer thread that called
            // finish.
            try { tx.cb.onResponse(resp); }
            catch(Throwable t) { if(phone != null) phone.logError(2, "sip response handler", t); }
        }
    }

    /** Writes a message to its destination (dstHost/dstPort/transport, or the connection it belongs to). */
    public boolean write(Msg m) {
        byte[] data = m.toString().getBytes(StandardCharsets.UTF_8);
        if(phone != null && phone.logLevel >= 6) log(6, "SIP >> " + m.transport + " " + m.dstHost + ":" + m.dstPort + "\r\n" + m);
        try {
            if(m.transport.equals("UDP")) {
                // Before start, or after the UDP socket is gone, sending over UDP fails with
                // false.
                if(udp == null) return false;
                udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(m.dstHost), m.dstPort));
                return true;
            }
            // A message tied to an open connection uses it; otherwise a connection to its
            // destination is found or opened.
            Conn c = m.conn != null && !m.conn.s.isClosed() ? m.conn : conn(m.transport, m.dstHost, m.dstPort);
            c.write(data);
            return true;
        }
        catch(Throwable t) {
            log(3, "WARNING,sip send to " + m.dstHost + ":" + m.dstPort + " failed: " + t);
            return false;
        }
    }

    Conn conn(String proto, String host, int port) throws IOException {
        // The key uses the resolved IP, so a host name and its address share one connection.
        String k = proto + ":" + InetAddress.getByName(host).getHostAddress() + ":" + port;
        Conn c = conns.get(k);
        if(c != null && !c.s.isClosed()) return c;
        Socket s;
        // The connect task hands its socket back through the single phone.tcpSocket field. Holding
        // the stack lock keeps two connects from using it at once. The wait is up to 5 s, and a
        // result other than 1 means no connection.
        synchronized(this) {
            AsyncTask t = new AsyncTask(phone, AsyncTask.TASK_TCP_CONNECT, host, phone.bindAddress.isEmpty() ? "" : "bind", port, 0);
            t.waitUpTo(5000);
            s = t.result == 1 ? phone.tcpSocket : null;
        }
        if(s == null) throw new ConnectException("no " + proto + " connection to " + host + ":" + port);
        if(proto.equals("TLS")) {
            if(phone != null) new AsyncTask(phone, AsyncTask.TASK_TLS_CERT_DOWNLOAD).waitUpTo(10000);
            SSLContext ctx = sslContext();
            // The TLS layer wraps the connected TCP socket and closes it with itself. The context
            // from sslContext is used when there is one, else the default factory.
            SSLSocket ss = (SSLSocket)(ctx != null ? ctx.getSocketFactory() : (SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
            // The handshake is run here, so a TLS failure surfaces as an error from conn rather
            // than on the first write.
            ss.startHandshake();
            s = ss;
        }
        c = new Conn(s, proto);
        c.begin();
        return c;
    }

    SSLContext sslContext() {
        // Read by reflection; a missing field or a value that is not an SSLContext gives null.
        try { Object o = PhoneCore.class.getField("sslContext").get(phone); return o instanceof SSLContext ? (SSLContext)o : null; }
        catch(Throwable t) { return null; }
    }

    /** A TCP or TLS connection with its reading thread. */
    class Conn {
        final Socket s;
        final String proto, key;
        OutputStream out;

        Conn(Socket s, String proto) {
            this.s = s;
            this.proto = proto;
            // Keyed by peer address and port; an accepted connection is keyed by the peer's source
            // port, an outgoing one by the port dialed.
            key = proto + ":" + s.getInetAddress().getHostAddress() + ":" + s.getPort();
        }

        void begin() throws IOException {
            out = s.getOutputStream();
            // The connection is in conns before its reader starts, so writes can find it at once.
            conns.put(key, this);
            thread("sip-" + proto.toLowerCase() + "-conn", this::readLoop);
        }

        /**
         * Synchronized so two writers cannot interleave their bytes on the stream.
         */
        synchronized void write(byte[] d) throws IOException { out.write(d); out.flush(); }

        /**
         * remove(key, this) leaves a newer connection under the same key untouched.
         */
        void close() { try { s.close(); } catch(IOException e) { } conns.remove(key, this); }

        void readLoop() {
            try {
                InputStream in = new BufferedInputStream(s.getInputStream());
                while(true) {
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    int c, n = 0;
                    while((c = in.read()) >= 0) {
                        // CR and LF before a message starts are skipped, so blank lines between
                        // messages are dropped.
                        if(head.size() == 0 && (c == '\r' || c == '\n')) continue;
                        head.write(c);
                        n = (c == '\n' || c == '\r') ? n + 1 : 0;
                        // n counts consecutive CR and LF bytes: four ends a "\r\n\r\n" header. Two
                        // ends one only when the header text ends with "\n\n", the bare-LF form.
                        if(n == 4 || (n == 2 && c == '\n' && head.toString(StandardCharsets.UTF_8).endsWith("\n\n"))) break;
                    }
                    if(c < 0) break;
                    Msg m = Msg.parse(head.toString(StandardCharsets.UTF_8));
                    int len = PhoneCore.parseIntOr(m.header("Content-Length"), 0);
                    // Exactly Content-Length body bytes are read (0 without the header); at end of
                    // stream fewer bytes may come back.
                    byte[] body = in.readNBytes(len);
                    m.body = new String(body, StandardCharsets.UTF_8);
                    m.transport = proto;
                    m.conn = this;
                    m.srcHost = s.getInetAddress().getHostAddress();
                    m.srcPort = s.getPort();
                    receive(m);
                }
            }
            catch(Throwable t) { if(!s.isClosed()) log(5, "EVENT,sip connection " + key + " closed: " + t); }
            // Once reading ends, for any reason, the socket is closed and the entry leaves conns.
            close();
        }
    }

    // ---- receiving ----
    class ServerTx {
        Msg req, lastResp;
        ScheduledFuture<?> retr;
        /**
         * The tag is made when the transaction starts, so every response of this transaction
         * carries the same To tag.
         */
        String toTag = token();
    }

    void receive(Msg m) {
        if(phone != null && phone.logLevel >= 6) log(6, "SIP << " + m.transport + " " + m.srcHost + ":" + m.srcPort + "\r\n" + m);
        // Every received message is handled under the stack lock, so it never overlaps timer tasks
        // or other receivers.
        synchronized(this) {
            try {
                if(m.isRequest()) onRequest(m);
                else onResponse(m);
            }
            catch(Throwable t) { if(phone != null) phone.logError(2, "sip receive", t); }
        }
    }

    void onResponse(Msg r) {
        String agent = r.header("Server");
        if(agent.isEmpty()) agent = r.header("User-Agent");
        // The response is matched to its client transaction by the top Via branch and the CSeq
        // method.
        String k = key(r.branch(), r.cseqMethod());
        ClientTx tx = clientTx.get(k);
        if(tx == null) {
            // a retransmitted 2xx to INVITE: the dialog sends its ACK again
            if(r.cseqMethod().equals("INVITE") && r.status >= 200 && r.status < 300) {
                // With the transaction gone, the dialog is found by Call-ID and the From tag,
                // which is the local tag for requests sent from here.
                CallSession s = findDialog(r.callId(), CallSession.tagOf(r.header("From")));
                if(s != null) s.resendAck(r);
            }
            return;
        }
        if(!agent.isEmpty()) {
            // Responses to REGISTER record the server's agent; all others record the peer's.
            if(tx.req.method.equals("REGISTER")) serverAgent = agent;
            else peerAgent = agent;
        }
        if(r.status < 200) {
            // Provisional responses keep the transaction open; for INVITE they stop the
            // retransmissions (see retransmit).
            tx.gotProvisional = true;
            finish(tx, r);
            return;
        }
        // The transaction is removed and its timers cancelled before the callback, so a
        // retransmitted copy of this response takes the tx == null path.
        clientTx.remove(k);
        tx.cancel();
        // For a non-2xx final INVITE response the stack sends the ACK itself, reusing the INVITE's
        // Via branch, From, Call-ID and Route headers.
        if(tx.req.method.equals("INVITE") && r.status >= 300) {
            Msg ack = new Msg();
            ack.method = "ACK";
            ack.uri = tx.req.uri;
            for(String n : new String[] {"Via", "Max-Forwards", "From", "Call-ID"}) ack.addHeader(n, tx.req.header(n));
            for(String rt : tx.req.headers("Route")) ack.addHeader("Route", rt);
            // To is taken from the response so the ACK carries the remote tag; CSeq keeps the
            // INVITE's number.
            ack.addHeader("To", r.header("To"));
            ack.addHeader("CSeq", tx.req.cseq() + " ACK");
            ack.transport = tx.req.transport; ack.dstHost = tx.req.dstHost; ack.dstPort = tx.req.dstPort; ack.conn = tx.req.conn;
            write(ack);
        }
        // When a retry with credentials goes out, the callback never sees the 401 or 407; the new
        // transaction answers it.
        if((r.status == 401 || r.status == 407) && authRetry(tx, r)) return;
        finish(tx, r);
    }

    /** Answers a 401/407 with digest credentials of the owner's account; false when not possible. */
    boolean authRetry(ClientTx tx, Msg r) {
        CallSession acc = tx.owner == null ? mainAccount() : tx.owner.account();
        // At most two retries, made while authTries is 0 and 1.
        if(acc == null || tx.authTries >= 2) return false;
        String ch = r.header(r.status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
        if(!ch.toLowerCase().startsWith("digest")) return false;
        Map<String, String> p = new HashMap<>();
        // Parses name=value pairs after the 6-character "Digest" scheme; quoted values lose their
        // quotes, and names are lower-cased.
        Matcher mt = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(ch.substring(6));
        while(mt.find()) p.put(mt.group(1).toLowerCase(), mt.group(3) != null ? mt.group(3) : mt.group(2));
        // A repeated challenge is answered only when it says stale=true; otherwise the callback
        // gets the 401 or 407.
        if(tx.authTries > 0 && !"true".equalsIgnoreCase(p.get("stale"))) return false;
        String realm = p.getOrDefault("realm", ""), nonce = p.getOrDefault("nonce", "");
        String user = acc.authUsername != null && !acc.authUsername.isEmpty() ? acc.authUsername : acc.fromUser;
        String pw = acc.password != null && !acc.password.isEmpty() ? acc.password : acc.accountPassword == null ? "" : acc.accountPassword;
        // A stored ha1 is used as it is; otherwise HA1 is MD5(user:realm:password).
        String ha1 = acc.ha1 != null && !acc.ha1.isEmpty() ? acc.ha1 : md5(user + ":" + realm + ":" + pw);
        Msg req = tx.req.copy();
        // HA2 is MD5(method:uri), computed on the copy, whose method and URI match the original.
        String ha2 = md5(req.method + ":" + req.uri);
        String qop = p.getOrDefault("qop", "");
        StringBuilder a = new StringBuilder("Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + req.uri + "\"");
        // When qop lists "auth", the response is MD5(HA1:nonce:00000001:cnonce:auth:HA2) with a
        // fresh cnonce; otherwise MD5(HA1:nonce:HA2).
        if(Arrays.asList(qop.toLowerCase().split("\\s*,\\s*")).contains("auth")) {
            String cnonce = token(), nc = "00000001";
            a.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append("\", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\"");
        }
        else a.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append("\"");
        a.append(", algorithm=MD5");
        if(p.containsKey("opaque")) a.append(", opaque=\"").append(p.get("opaque")).append("\"");
        req.setHeader(r.status == 401 ? "Authorization" : "Proxy-Authorization", a.toString());
        // A new branch makes the retried request a new transaction with its own key.
        req.setHeader("Via", req.header("Via").replaceFirst("branch=[^;]+", "branch=z9hG4bK" + token()));
        // For a call the CSeq stays in step with the session: request CSeq 1 with localCSeq 1
        // sends 2 and sets localCSeq to 2; with localCSeq 5 it sends 6.
        int cseq = req.cseq() + 1;
        if(tx.owner != null && tx.owner.isCall() && tx.owner.localCSeq < cseq) tx.owner.localCSeq = cseq;
        else if(tx.owner != null && tx.owner.isCall()) cseq = ++tx.owner.localCSeq;
        req.setHeader("CSeq", cseq + " " + req.method);
        ClientTx nt = new ClientTx();
        nt.req = req;
        nt.owner = tx.owner;
        nt.cb = tx.cb;
        nt.authTries = tx.authTries + 1;
        // The owner is given the retried request before it is sent.
        if(tx.owner != null) tx.owner.onResent(req);
        startTx(nt);
        return true;
    }

    /** A call session whose dialog (Call-ID and local tag) matches; localTag null matches any. */
    public CallSession findDialog(String callId, String localTag) {
        for(CallSession e : snapshot()) {
            if(!e.isCall() || !callId.equals(e.callIdString())) continue;
            // A null or empty tag, or a session without a local tag, matches any session with that
            // Call-ID.
            if(localTag == null || localTag.isEmpty() || e.localTag == null || localTag.equals(e.localTag)) return e;
        }
        return null;
    }

    void onRequest(Msg m) {
        String ua = m.header("User-Agent");
        if(!ua.isEmpty()) peerAgent = ua;
        // ACK is keyed under INVITE so it finds the INVITE's server transaction.
        String k = key(m.branch(), m.method.equals("ACK") ? "INVITE" : m.method);
        // For incoming in-dialog requests the To tag is the local tag, so this finds the dialog.
        CallSession dlg = findDialog(m.callId(), CallSession.tagOf(m.header("To")));
        if(m.method.equals("ACK")) {
            for(ServerTx st : serverTx.values()) {
                // Matching by Call-ID and CSeq number instead of branch also covers the ACK to a
                // 2xx, which comes with a new branch; clearing retr stops the resending in
                // respond.
                if(st.req.method.equals("INVITE") && st.req.callId().equals(m.callId()) && st.req.cseq() == m.cseq() && st.retr != null) {
                    st.retr.cancel(false);
                    st.retr = null;
                }
            }
            if(dlg != null) dlg.onAck(m);
            return;
        }
        ServerTx st = serverTx.get(k);
        if(st != null) {
            // A retransmitted request gets the last response again, or nothing if none was sent
            // yet.
            if(st.lastResp != null) write(st.lastResp);
            return;
        }
        st = new ServerTx();
        st.req = m;
        // The request carries the transaction's tag so respond adds the same To tag to every
        // response.
        m.toTag = st.toTag;
        serverTx.put(k, st);
        ServerTx fst = st;
        // The transaction is dropped after 40 s, only if the map still holds this same object.
        schedule(() -> serverTx.remove(k, fst), 40000);
        String ev = m.header("Event").toLowerCase();
        if(m.method.equals("CANCEL")) {
            // CANCEL shares the INVITE's branch and finds it under the INVITE key; with no such
            // transaction it is answered 481.
            ServerTx inv = serverTx.get(key(m.branch(), "INVITE"));
            if(inv == null) { respond(m, 481, "Call/Transaction Does Not Exist", null, null, null); return; }
            respond(m, 200, "OK", null, null, null);
            CallSession s = findDialog(m.callId(), null);
            // Without a dialog, the INVITE is answered 487 only if it has no final response yet.
            if(s != null) s.onCancel(inv.req);
            else if(inv.lastResp == null || inv.lastResp.status < 200) respond(inv.req, 487, "Request Terminated", null, null, null);
            return;
        }
        // INVITE, BYE, REFER and UPDATE always go to CallSession; INFO and refer NOTIFY go there
        // only inside a known dialog.
        boolean mine = m.method.equals("INVITE") || m.method.equals("BYE") || m.method.equals("REFER") || m.method.equals("UPDATE")
            || (dlg != null && (m.method.equals("INFO") || (m.method.equals("NOTIFY") && ev.startsWith("refer"))));
        if(mine) {
            CallSession.onRequest(this, m, dlg);
            return;
        }
        RequestHandler h = handlers.get(m.method);
        if(h != null) {
            // A handler returning false falls through to the defaults below; one that throws gets
            // the request answered 500.
            try { if(h.handle(m, dlg)) return; }
            catch(Throwable t) { if(phone != null) phone.logError(2, "sip handler " + m.method, t); respond(m, 500, "Server Internal Error", null, null, null); return; }
        }
        // OPTIONS without a handler is answered 200 with Allow and Accept headers.
        if(m.method.equals("OPTIONS")) respond(m, 200, "OK", "Allow: " + ALLOW + "\r\nAccept: application/sdp", null, null);
        else if(dlg == null && m.method.equals("INFO")) respond(m, 481, "Call/Transaction Does Not Exist", null, null, null);
        else respond(m, 501, "Not Implemented", null, null, null);
    }

    public static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, REFER, NOTIFY, MESSAGE, SUBSCRIBE, PUBLISH, UPDATE";

    public void addRequestHandler(String method, RequestHandler h) { handlers.put(method.toUpperCase(), h); }

    /** Sends a response to a received request (over its connection, or to its source over UDP). */
    public synchronized Msg respond(Msg req, int code, String reason, String extraHeaders, String contentType, String body) {
        Msg r = new Msg();
        r.status = code;
        r.reason = reason;
        // Every Via value is copied in order, so the response follows the request's path back.
        for(String v : req.headers("Via")) r.addHeader("Via", v);
        r.addHeader("From", req.header("From"));
        String to = req.header("To");
        // Only responses above 100 get a To tag, and only when the request had none. Reusing
        // req.toTag gives a 180 and the later 200 the same tag.
        if(code > 100 && CallSession.tagOf(to).isEmpty()) {
            if(req.toTag == null) req.toTag = token();
            to = to + ";tag=" + req.toTag;
        }
        r.addHeader("To", to);
        r.addHeader("Call-ID", req.header("Call-ID"));
        r.addHeader("CSeq", req.header("CSeq"));
        // Record-Route is echoed only on INVITE responses from 101 to 299.
        if(req.method.equals("INVITE") && code > 100 && code < 300) for(String rr : req.headers("Record-Route")) r.addHeader("Record-Route", rr);
        r.addHeader("Server", userAgent());
        addHeaders(r, extraHeaders);
        if(body != null && !body.isEmpty()) {
            r.setHeader("Content-Type", contentType == null || contentType.isEmpty() ? "text/plain" : contentType);
            r.body = body;
        }
        r.transport = req.transport;
        r.conn = req.conn;
        // The response goes back to the request's source address and port, or over its connection
        // when it came on one.
        r.dstHost = req.srcHost;
        r.dstPort = req.srcPort;
        CallSession dlg = findDialog(req.callId(), CallSession.tagOf(to));
        if(dlg != null) dlg.lastSent = r;
        ServerTx st = serverTx.get(key(req.branch(), req.method));
        // Only the transaction's original request records lastResp; a duplicate object sent to
        // respond does not.
        if(st != null && st.req == req) {
            st.lastResp = r;
            // A final INVITE response over UDP is resent until an ACK clears st.retr or 32 s pass.
            if(req.method.equals("INVITE") && code >= 200 && r.transport.equals("UDP")) {
                int[] iv = {T1};
                Runnable[] again = new Runnable[1];
                long t0 = System.currentTimeMillis();
                again[0] = () -> {
                    // Gaps go 500, 1000, 2000, 4000, 4000…; each run reschedules itself through
                    // the again array.
                    if(st.retr == null || System.currentTimeMillis() - t0 > 32000) return;
                    write(r);
                    iv[0] = Math.min(iv[0] * 2, T2);
                    st.retr = schedule(again[0], iv[0]);
                };
                st.retr = schedule(again[0], T1);
            }
        }
        // The first copy goes out at once; the scheduled runs above only resend it.
        write(r);
        return r;
    }
}
