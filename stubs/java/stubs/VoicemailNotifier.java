/*
 * Answers each message-summary SUBSCRIBE with a 200 and then one NOTIFY carrying the configured
 * counts, both sent back to the datagram's source address. It keeps no subscription state, so
 * unlike an RFC 3842 notifier it never sends a NOTIFY on its own when the counts change or a
 * subscription expires. It also sends each NOTIFY once, without retransmitting it, and ignores the
 * response to it.
 */
package stubs;

import java.net.*;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for a voicemail server's notifier (RFC 3842): a tiny SIP UDP responder on 127.0.0.1
 * that answers every SUBSCRIBE for Event: message-summary with 200 and then sends a NOTIFY with
 * the counts it was given. Anything else it receives is ignored. Tests and runs only.
 * Run: VoicemailNotifier [port [new [old]]]
 */
public class VoicemailNotifier implements AutoCloseable {
    private final DatagramSocket socket;
    public volatile int newMessages, oldMessages;
    public volatile int subscribes;

    public VoicemailNotifier(int port, int newMessages, int oldMessages) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.newMessages = newMessages;
        this.oldMessages = oldMessages;
        Thread t = new Thread(this::loop, "VoicemailNotifier");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return socket.getLocalPort(); }

    private void loop() {
        byte[] buf = new byte[8192];
        int seq = 1;
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!req.startsWith("SUBSCRIBE ") || !header(req, "Event").startsWith("message-summary")) continue;
                subscribes++;
                String to = header(req, "To");
                if (!to.contains(";tag=")) to += ";tag=vm" + port();
                String me = "<sip:voicemail@127.0.0.1:" + port() + ">";
                String expires = header(req, "Expires").isEmpty() ? "3600" : header(req, "Expires");
                StringBuilder via = new StringBuilder();
                for (String line : req.split("\r?\n"))
                    if (line.matches("(?i)(via|v)\\s*:.*")) via.append(line).append("\r\n");
                send("SIP/2.0 200 OK\r\n" + via + "From: " + header(req, "From")
                        + "\r\nTo: " + to + "\r\nCall-ID: " + header(req, "Call-ID") + "\r\nCSeq: " + header(req, "CSeq")
                        + "\r\nContact: " + me + "\r\nExpires: " + expires + "\r\nContent-Length: 0\r\n\r\n", p);
                String contact = header(req, "Contact").replaceAll("^.*<|>.*$", "");
                String account = header(req, "To").replaceAll("^.*<|>.*$", "");
                String body = "Messages-Waiting: " + (newMessages > 0 ? "yes" : "no") + "\r\nMessage-Account: " + account
                        + "\r\nVoice-Message: " + newMessages + "/" + oldMessages + "\r\n";
                String state = "0".equals(expires) ? "terminated;reason=timeout" : "active;expires=" + expires;
                send("NOTIFY " + (contact.isEmpty() ? account : contact) + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port()
                        + ";branch=z9hG4bKvm" + System.nanoTime() + "\r\nMax-Forwards: 70\r\nFrom: " + to + "\r\nTo: " + header(req, "From")
                        + "\r\nCall-ID: " + header(req, "Call-ID") + "\r\nCSeq: " + (seq++) + " NOTIFY\r\nContact: " + me
                        + "\r\nEvent: message-summary\r\nSubscription-State: " + state
                        + "\r\nContent-Type: application/simple-message-summary\r\nContent-Length: "
                        + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body, p);
            } catch (Exception e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void send(String text, DatagramPacket to) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
    }

    /** Value of the first header with this name (or its compact form), "" if absent. */
    static String header(String msg, String name) {
        String compact = name.equals("Via") ? "v" : name.equals("From") ? "f" : name.equals("To") ? "t"
                : name.equals("Call-ID") ? "i" : name.equals("Contact") ? "m" : name.equals("Event") ? "o" : name;
        for (String line : msg.split("\r?\n")) {
            if (line.isEmpty()) break;
            int c = line.indexOf(':');
            if (c < 1) continue;
            String n = line.substring(0, c).trim();
            if (n.equalsIgnoreCase(name) || n.equalsIgnoreCase(compact)) return line.substring(c + 1).trim();
        }
        return "";
    }

    @Override
    public void close() { socket.close(); }

    public static void main(String[] args) throws Exception {
        VoicemailNotifier vm = new VoicemailNotifier(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 2, args.length > 2 ? Integer.parseInt(args[2]) : 1);
        System.out.println("voicemail notifier on 127.0.0.1:" + vm.port());
        Thread.currentThread().join();
    }
}
