/*
 * Keeps the phone's contact list in a file, blacklist and whitelist patterns in the settings, and
 * the SIP side of instant messages, presence, busy-lamp (dialog) and voicemail subscriptions.
 * Contacts load from contacts.txt on first use, and every change rewrites the whole file. The
 * first time stack() sees the phone's current SIP stack, it registers onMessage, onSubscribe and
 * onNotify on it. Results reach the application as comma-separated events through phone.sendEvent.
 * Subscriptions this phone makes live in subs, keyed by Call-ID, and a shared daemon timer
 * refreshes them until they are ended or refused. Subscriptions to this phone live in watchers and
 * receive NOTIFY requests with PIDF or dialog-info bodies.
 */
package quarivia;

import java.io.*;
import java.util.*;
import java.util.regex.*;

/**
 * Messaging, presence, contacts, blacklist/whitelist and voicemail: the state and
 * logic behind quarivia's API_SendChat*, presence, contact, list and voicemail calls, and the
 * handler of incoming MESSAGE, SUBSCRIBE and NOTIFY requests.
 */
public class Messaging {
    /**
     * Supplies settings, the work directory, the SIP stack, error reporting and event delivery;
     * every part of this class goes through it.
     */
    final PhoneCore phone;

    // contacts: one TabRecord line each in <workDir>/contacts.txt
    // (name = name, address = SIP address, note = phone number, detail = speed dial, status = status text)
    private List<TabRecord> contacts;
    // presence of watched users: user -> {basic, note}; dialog (BLF) state of watched users
    final Map<String, String[]> presence = new HashMap<>();
    /**
     * The text published as our own presence note; pidf() turns it into open or closed.
     */
    String presenceStatus = "Online";
    // last received MESSAGE text per Call-ID, and the last of all
    final Map<String, String> lastMessages = new LinkedHashMap<>();
    /**
     * Full text of the most recent incoming MESSAGE of any Call-ID; guarded by the lastMessages
     * lock.
     */
    String lastMessage = "";

    /**
     * Does not touch the SIP stack; handlers are attached later, when stack() first finds one.
     */
    Messaging(PhoneCore phone) {
        this.phone = phone;
    }

    // ---------------------------------------------------------------- contacts

    private File contactsFile() {
        // Resolved under the phone's work directory on each call, so a changed workDir takes
        // effect on the next load or save.
        return new File(String.valueOf(phone.workDir), "contacts.txt");
    }

    /**
     * Loads lazily, once. Lines of two characters or fewer and records without a name are skipped.
     * On a read failure the error is reported and the list keeps whatever was parsed before it,
     * and no later reload is tried because the field is no longer null.
     */
    synchronized List<TabRecord> contacts() {
        if (contacts == null) {
            contacts = new ArrayList<>();
            try {
                File f = contactsFile();
                if (f.exists())
                    for (String line : phone.readFile(f.getAbsolutePath(), true).split("\n")) {
                        TabRecord r = new TabRecord(line);
                        if (line.length() > 2 && r.name.length() > 0) contacts.add(r);
                    }
            } catch (Throwable t) {
                phone.reportError(3, "contacts load", t);
            }
        }
        return contacts;
    }

    /**
     * Rewrites the whole file from the in-memory list and creates missing parent directories.
     * Returns false, after reporting the error, when writing fails.
     */
    synchronized boolean saveContacts() {
        try {
            StringBuilder sb = new StringBuilder();
            for (TabRecord r : contacts()) sb.append(r.toLine()).append('\n');
            File f = contactsFile();
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
            return true;
        } catch (Throwable t) {
            phone.reportError(3, "contacts save", t);
            return false;
        }
    }

    /** The contact whose name, SIP address, phone number or speed dial is key (names first). */
    synchronized TabRecord findContact(String key) {
        // Two passes, so a contact whose name equals key wins over another contact whose address
        // or number matches. Matching on the user part ignores the host: key "sip:bob@a" finds a
        // contact with address "bob@b".
        if (key == null || key.trim().isEmpty()) return null;
        key = key.trim();
        for (TabRecord r : contacts()) if (r.name.equalsIgnoreCase(key)) return r;
        String user = userOf(key);
        for (TabRecord r : contacts())
            if (r.address.equalsIgnoreCase(key) || r.note.equals(key) || r.detail.equals(key)
                    || r.address.length() > 0 && userOf(r.address).equalsIgnoreCase(user))
                return r;
        return null;
    }

    /**
     * The new record is only added in memory; callers must call saveContacts() to persist it.
     */
    synchronized TabRecord contactOrNew(String name) {
        TabRecord r = findContact(name);
        if (r == null) {
            r = new TabRecord(phone);
            r.name = clean(name);
            contacts().add(r);
        }
        return r;
    }

    /** field: 'n' name, 's' SIP address, 'p' phone, 'd' speed dial, 't' status text. */
    synchronized boolean setContactField(String name, char field, String value) {
        // A blank name cannot create a record, so nothing is added.
        if (name == null || name.trim().isEmpty()) return false;
        TabRecord r = contactOrNew(name);
        value = clean(value);
        switch (field) {
            // A rename to an empty value is refused and returns false.
            case 'n': if (value.isEmpty()) return false; r.name = value; break;
            case 's': r.address = value; break;
            case 'p': r.note = value; break;
            case 'd': r.detail = value; break;
            // Any field letter other than n, s, p or d writes the status text.
            default: r.status = value; break;
        }
        return saveContacts();
    }

    /**
     * Returns "" both for an unknown contact and for an empty field.
     */
    synchronized String getContactField(String name, char field) {
        TabRecord r = findContact(name);
        if (r == null) return "";
        switch (field) {
            case 'n': return r.name;
            case 's': return r.address;
            case 'p': return r.note;
            case 'd': return r.detail;
            default: return r.status;
        }
    }

    synchronized boolean addContact(String name) {
        // Refuses duplicates, so an existing contact is never touched here; only a new record is
        // created and saved.
        if (name == null || name.trim().isEmpty() || findContact(name) != null) return false;
        contactOrNew(name);
        return saveContacts();
    }

    synchronized boolean delContact(String key) {
        TabRecord r = findContact(key);
        if (r == null) return false;
        contacts().remove(r);
        return saveContacts();
    }

    /** One contact as "name,sip,phone,speeddial,status". */
    synchronized String contactLine(TabRecord r) {
        // Fields are joined without escaping, so a comma inside a value shifts the columns for
        // whoever splits this line.
        return r.name + "," + r.address + "," + r.note + "," + r.detail + "," + r.status;
    }

    synchronized String getContact(String key) {
        TabRecord r = findContact(key);
        return r == null ? "" : contactLine(r);
    }

    synchronized String getContacts() {
        StringBuilder sb = new StringBuilder();
        // Records are separated by CRLF, the same form setContacts accepts back.
        for (TabRecord r : contacts()) sb.append(contactLine(r)).append("\r\n");
        return sb.toString();
    }

    /** Replaces all contacts with the lines of data, each "name,sip,phone,speeddial,status". */
    synchronized boolean setContacts(String data) {
        // The list is reset first, so contactOrNew only finds entries from data. A name repeated
        // in data merges into one record, with later lines overwriting its fields. Null data saves
        // an empty list.
        contacts = new ArrayList<>();
        if (data != null)
            for (String line : data.split("\r?\n")) {
                // A limit of 5 keeps any further commas inside the status field. Lines with a
                // blank first field are skipped.
                String[] f = line.split(",", 5);
                if (f[0].trim().isEmpty()) continue;
                TabRecord r = contactOrNew(f[0]);
                if (f.length > 1) r.address = clean(f[1]);
                if (f.length > 2) r.note = clean(f[2]);
                if (f.length > 3) r.detail = clean(f[3]);
                if (f.length > 4) r.status = clean(f[4]);
            }
        return saveContacts();
    }

    /** Presence basic ("open"/"closed") of a contact or user, "" while unknown. */
    String getContactPresence(String key) {
        // Example: key "Alice", with a presence entry under "alice", gives "open" or "closed" as
        // the NOTIFY reported it.
        String[] p = presenceOf(key);
        return p == null ? "" : p[0];
    }

    /** Presence note (the status text the watched phone set) of a contact or user. */
    String getContactPresenceStr(String key) {
        String[] p = presenceOf(key);
        return p == null ? "" : p[1];
    }

    /**
     * findContact runs before the presence lock is taken, so the two locks are never held together
     * in this order. The lookup is by the key's own user part first, then by the user part of the
     * matching contact's target.
     */
    private String[] presenceOf(String key) {
        if (key == null) return null;
        TabRecord r = findContact(key);
        synchronized (presence) {
            String[] p = presence.get(userOf(key).toLowerCase());
            if (p == null && r != null) p = presence.get(userOf(targetOf(r)).toLowerCase());
            return p;
        }
    }

    /** Where a contact is reached: its SIP address, else its phone number. */
    static String targetOf(TabRecord r) {
        // An empty result means the contact has neither an address nor a number, and callers then
        // skip it.
        return r.address.length() > 0 ? r.address : r.note;
    }

    // ---------------------------------------------------------------- blacklist / whitelist

    /** Comma separated patterns ('*' matches any text), kept in the settings. */
    String getList(String key) {
        // Returns "" when the setting is missing, so matching against it finds nothing.
        String v = phone.getParameter(key);
        return v == null ? "" : v;
    }

    boolean setList(String key, String value) {
        StringBuilder sb = new StringBuilder();
        // Normalises separators. For example "a; b  c" is stored as "a,b,c". Returns true only
        // when both the parameter set and the settings save succeed.
        for (String p : splitList(value)) sb.append(sb.length() > 0 ? "," : "").append(p);
        return phone.setParameter(key, sb.toString()) && phone.saveSettings();
    }

    boolean addToList(String key, String value) {
        if (value == null || value.trim().isEmpty()) return false;
        List<String> l = splitList(getList(key));
        // A pattern already present, compared case-insensitively, counts as success without
        // rewriting the settings.
        for (String p : l) if (p.equalsIgnoreCase(value.trim())) return true;
        return setList(key, getList(key) + "," + value);
    }

    /** A caller is refused when a blacklist pattern matches it and no whitelist pattern does. */
    boolean isBlacklisted(String caller) {
        if (caller == null) return false;
        // The whitelist overrides the blacklist: a caller matched by both is let through.
        return matchesAny(getList("blacklist"), caller) && !matchesAny(getList("whitelist"), caller);
    }

    static boolean matchesAny(String list, String caller) {
        String user = userOf(caller), full = stripUri(caller);
        for (String p : splitList(list)) {
            // Pattern.quote wraps the text in \Q...\E. Each '*' closes the quoting, inserts .* and
            // reopens it. Example: "sip:555*" becomes "\Q555\E.*\Q\E", which matches user
            // "5551234". Both the user part and the full user@host are tried.
            String re = "(?i)" + Pattern.quote(stripUri(p)).replace("*", "\\E.*\\Q");
            if (user.matches(re) || full.matches(re)) return true;
        }
        return false;
    }

    static List<String> splitList(String s) {
        List<String> l = new ArrayList<>();
        // Empty pieces from leading separators are dropped, so null or blank input gives an empty
        // list.
        if (s != null) for (String p : s.split("[,;\\s]+")) if (!p.isEmpty()) l.add(p);
        return l;
    }

    // ---------------------------------------------------------------- bodies

    static String pidf(String entity, String status) {
        // Empty, "offline" and "invisible" (any case) publish basic "closed"; every other status
        // is "open" and is also sent as the note.
        boolean open = !(status == null || status.isEmpty() || status.equalsIgnoreCase("offline")
                || status.equalsIgnoreCase("invisible"));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + xml(entity) + "\">\r\n"
                + "<tuple id=\"t1\"><status><basic>" + (open ? "open" : "closed") + "</basic></status>"
                + "<note>" + xml(status) + "</note></tuple>\r\n</presence>\r\n";
    }

    /**
     * Body for a typing indication; refresh 60 asks the peer to expect an update within that many
     * seconds.
     */
    static String isComposing(boolean active) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>" + (active ? "active" : "idle")
                + "</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>\r\n";
    }

    /** dialog-info (RFC 4235) of this phone's calls; state is "" when it has none. */
    static String dialogInfo(String entity, int version, String callId, String state) {
        // state is inserted without escaping; callState() only yields "", "trying", "early" or
        // "confirmed". version comes from the per-phone counter, which grows by one for each
        // dialog NOTIFY.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"" + version
                + "\" state=\"full\" entity=\"" + xml(entity) + "\">\r\n"
                + (state.isEmpty() ? "" : "<dialog id=\"" + xml(callId) + "\"><state>" + state + "</state></dialog>\r\n")
                + "</dialog-info>\r\n";
    }

    /** Text of the first <tag> element in an XML body, "" if absent. */
    static String xmlValue(String body, String tag) {
        // Allows a namespace prefix and attributes, matches across lines and takes the first
        // shortest element. Example: "<rpid:note x='1'>Away</rpid:note>" gives "Away". tag goes
        // into the regex unquoted, and callers pass plain words.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + tag + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? unxml(m.group(1).trim()) : "";
    }

    static String xml(String s) {
        // '&' is replaced first so the entities produced afterwards are not escaped twice.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unxml(String s) {
        // "&amp;" is decoded last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------- SIP side

    /** A subscription this phone made (key: Call-ID). */
    static class Sub {
        /**
         * direct is a host[:port] to send to instead of the normal route. remote is the peer's
         * target, learned from the first 2xx or NOTIFY. from and callId are fixed by the first
         * SUBSCRIBE and reused by refreshes.
         */
        String user, event, target, from, toTag = "", callId, direct, remote;
        /**
         * Route set in the order the requests must carry it; empty until learnDialog fills it.
         */
        List<String> routes = new ArrayList<>();
        int line, cseq;
        /**
         * Pending refresh; it is cancelled whenever the subscription ends or is rescheduled.
         */
        TimerTask refresh;
    }

    /** A subscription to this phone (presence or dialog), key: Call-ID. */
    static class Watcher {
        /**
         * to holds the To header with our tag and becomes the From of every NOTIFY. contact is
         * where NOTIFYs are sent.
         */
        String event, callId, from, to, contact;
        List<String> routes = new ArrayList<>();
        /**
         * CSeq of the next NOTIFY; it increases by one per NOTIFY on this subscription.
         */
        int cseq = 1;
        /**
         * Last dialog state sent, so the call poller only notifies on a change.
         */
        String lastState = "";
    }

    /**
     * Both maps are keyed by Call-ID and keep insertion order; other threads access them only
     * under their own locks.
     */
    final Map<String, Sub> subs = new LinkedHashMap<>();
    final Map<String, Watcher> watchers = new LinkedHashMap<>();
    private Timer timer;
    /**
     * Once the server answers PUBLISH with 404, 405, 489 or 501, nothing in this class sets this
     * back, so no further PUBLISH is sent.
     */
    private boolean publishRefused;
    private int dialogVersion;
    /**
     * The stack the handlers were registered on, used to detect that the phone's stack has been
     * replaced.
     */
    private SipStack attached;

    SipStack stack() {
        SipStack st = phone.sipStack;
        // Reattaches whenever the phone holds a different stack, so a recreated stack still
        // delivers MESSAGE, SUBSCRIBE and NOTIFY here.
        if (st != null && st != attached) attach(st);
        return st;
    }

    /** Takes MESSAGE, SUBSCRIBE and NOTIFY requests and event 27 (presence refresh) from the stack. */
    synchronized void attach(SipStack st) {
        // Checked again inside the lock, so two racing callers cannot register the handlers twice.
        if (st == null || st == attached) return;
        attached = st;
        st.addRequestHandler("MESSAGE", this::onMessage);
        st.addRequestHandler("SUBSCRIBE", this::onSubscribe);
        st.addRequestHandler("NOTIFY", this::onNotify);
        // ---- msg: event 27 = subscribe to the presence of the contacts the server knows ----
        st.eventHandlers.put(27, (o, line, a, b) -> subscribeExisting());
    }

    synchronized Timer timer() {
        // Daemon thread, created on first use and shared by subscription refreshes and the
        // call-state poller, so it never keeps the process alive.
        if (timer == null) timer = new Timer("Messaging", true);
        return timer;
    }

    String server() {
        String s = phone.getParameter("serverAddress");
        // Returns "" when the setting is missing; myAor and targetUri then build URIs with an
        // empty host.
        return s == null ? "" : s.trim();
    }

    String myAor() {
        return "sip:" + phone.getParameter("username") + "@" + server();
    }

    /** A contact name, user, number, user@host or SIP URI as a request URI at host (the server if empty). */
    String targetUri(String dest, String host) {
        dest = dest.trim();
        TabRecord r = findContact(dest);
        if (r != null && targetOf(r).length() > 0) dest = targetOf(r);
        if (dest.matches("(?i)^(sips?|tel):.*")) return dest;
        if (dest.contains("@")) return "sip:" + dest;
        return "sip:" + dest + "@" + (host == null || host.isEmpty() ? server() : host);
    }

    /** The call (dialog) with this Call-ID, null if none. */
    CallSession callFor(String callId) {
        SipStack st = stack();
        // A missing or empty callId is treated as no dialog rather than passed to the stack.
        return st == null || callId == null || callId.isEmpty() ? null : st.findDialog(callId, null);
    }

    /**
     * Sends a MESSAGE (in the call's dialog when callId names one); kind != null reports the final
     * answer as "CHATREPORT,line,peer,code,reason".
     */
    boolean sendMessage(int line, String dest, String host, String contentType, String body, String extraHeaders,
                        String callId, String kind) {
        SipStack st = stack();
        if (st == null) return false;
        CallSession dialog = callFor(callId);
        // Needs either a destination or an existing dialog. Inside a dialog the target is null and
        // the stack uses the dialog's own routing.
        if ((dest == null || dest.trim().isEmpty()) && dialog == null) return false;
        String target = dialog != null ? null : targetUri(dest, host);
        // The peer is worked out now, before sending, so the report names the user even though it
        // runs later in the response callback.
        String peer = dialog != null ? userOf(dialog.remoteUri) : userOf(target);
        try {
            st.sendRequest(dialog, "MESSAGE", target, extraHeaders, contentType == null || contentType.isEmpty()
                    ? "text/plain;charset=UTF-8" : contentType, body == null ? "" : body, resp -> {
                // Provisional answers are ignored. Only the first final answer produces a report,
                // and only when kind is given.
                if (resp.status >= 200 && kind != null)
                    phone.sendEvent(kind + "," + line + "," + peer + "," + resp.status + "," + resp.reason, 0);
            });
            return true;
        } catch (Throwable t) {
            phone.reportError(3, "MESSAGE send", t);
            return false;
        }
    }

    /** Sends a raw SIP request text as it is (to the proxy, or the host of its URI; Content-Length is written again). */
    boolean sendRaw(String text) {
        SipStack st = stack();
        if (st == null || text == null || text.trim().isEmpty()) return false;
        try {
            SipStack.Msg m = SipStack.Msg.parse(text);
            if (m.method == null) return false;
            // The request is built only to learn where a request with this method and URI would be
            // routed; the parsed text itself is what gets sent.
            SipStack.Msg route = st.newRequest(null, m.method, m.uri);
            m.dstHost = route.dstHost;
            m.dstPort = route.dstPort;
            m.transport = route.transport;
            // The response callback does nothing, so answers to raw requests are not reported.
            st.send(m, null, resp -> {});
            return true;
        } catch (Throwable t) {
            phone.reportError(3, "raw SIP send", t);
            return false;
        }
    }

    // incoming MESSAGE: 200, then CHAT / CHATCOMPOSING / SIPMESSAGE
    boolean onMessage(SipStack.Msg req, CallSession dialog) {
        String from = userOf(req.header("From"));
        // A missing Content-Type becomes "", which is delivered as plain chat.
        String type = req.header("Content-Type").toLowerCase();
        // -1 marks a message outside any call.
        int line = dialog == null ? -1 : dialog.line;
        // Answered 200 before the events, so a slow application does not delay the SIP answer.
        stack().respond(req, 200, "OK", "", "", "");
        synchronized (lastMessages) {
            lastMessage = req.toString();
            // Removing before putting moves a repeated Call-ID to the end, so the eviction below
            // always drops the oldest conversation. The map holds at most 50 entries.
            lastMessages.remove(req.header("Call-ID"));
            lastMessages.put(req.header("Call-ID"), lastMessage);
            if (lastMessages.size() > 50) lastMessages.remove(lastMessages.keySet().iterator().next());
        }
        // text/plain gives CHAT with the raw body. isComposing gives CHATCOMPOSING with its state
        // ("active" or "idle"). Any other type gives SIPMESSAGE, which also carries the type.
        if (type.isEmpty() || type.startsWith("text/plain"))
            phone.sendEvent("CHAT," + line + "," + from + "," + req.body, 0);
        else if (type.startsWith("application/im-iscomposing+xml"))
            phone.sendEvent("CHATCOMPOSING," + line + "," + from + "," + xmlValue(req.body, "state"), 0);
        else
            phone.sendEvent("SIPMESSAGE," + line + "," + from + "," + type + "," + req.body, 0);
        return true;
    }

    String lastReceived(String callId) {
        synchronized (lastMessages) {
            // An empty Call-ID asks for the last message of all; an unknown one yields "".
            if (callId == null || callId.isEmpty()) return lastMessage;
            String m = lastMessages.get(callId);
            return m == null ? "" : m;
        }
    }

    // ---- subscriptions this phone makes

    int expires() {
        // A missing, unparsable or non-positive setting falls back to 3600 seconds.
        int e = PhoneCore.parseIntOr(phone.getParameter("subscribeExpires"), 3600);
        return e > 0 ? e : 3600;
    }

    /** SUBSCRIBE to event at target for user (refreshed until unsubscribed). */
    boolean subscribe(String user, String target, String event, int line) {
        SipStack st = stack();
        if (st == null || user.isEmpty()) return false;
        synchronized (subs) {
            // A subscription with the same event and user (case-insensitive) already exists, so
            // nothing is sent and the result counts as success.
            for (Sub s : subs.values()) if (s.event.equals(event) && s.user.equalsIgnoreCase(user)) return true;
        }
        Sub s = new Sub();
        s.user = user;
        s.event = event;
        s.target = target;
        s.line = line;
        // callId is still null, so sendSubscribe treats this as a new subscription.
        return sendSubscribe(s, expires());
    }

    private boolean sendSubscribe(Sub s, int expires) {
        SipStack st = stack();
        if (st == null) return false;
        try {
            SipStack.Msg req = st.newRequest(null, "SUBSCRIBE", s.target);
            if (s.direct != null) {
                // A direct subscription bypasses the normal route; the port defaults to 5060.
                req.dstHost = SipStack.hostOf(s.direct);
                req.dstPort = SipStack.portOf(s.direct, 5060);
            }
            // The first send adopts the stack's Call-ID, From and CSeq and registers the
            // subscription before sending, so a NOTIFY that arrives ahead of the 2xx is still
            // recognised.
            if (s.callId == null) {
                s.callId = req.header("Call-ID");
                s.from = req.header("From");
                s.cseq = req.cseq();
                synchronized (subs) { subs.put(s.callId, s); }
            } else {
                // Refreshes and unsubscribes reuse the dialog's identifiers, with the learned To
                // tag and the next CSeq.
                req.setHeader("Call-ID", s.callId);
                req.setHeader("From", s.from);
                req.setHeader("To", "<" + s.target + ">" + (s.toTag.isEmpty() ? "" : ";tag=" + s.toTag));
                req.setHeader("CSeq", (++s.cseq) + " SUBSCRIBE");
                // After the dialog is known, requests go to the peer's Contact through the learned
                // route set instead of to the original target.
                if (s.remote != null) {
                    req.uri = s.remote;
                    route(req, s.routes, s.remote);
                }
            }
            req.setHeader("Event", s.event);
            req.setHeader("Accept", s.event.equals("presence") ? "application/pidf+xml"
                    : s.event.equals("dialog") ? "application/dialog-info+xml" : "application/simple-message-summary");
            // An Expires of 0 ends the subscription; unsubscribe and checkVoicemail send it that
            // way.
            req.setHeader("Expires", String.valueOf(expires));
            st.send(req, null, resp -> onSubscribeAnswer(s, expires, resp));
            return true;
        } catch (Throwable t) {
            phone.reportError(3, "SUBSCRIBE send", t);
            return false;
        }
    }

    private void onSubscribeAnswer(Sub s, int expires, SipStack.Msg resp) {
        // Provisional answers leave everything as it is.
        if (resp.status < 200) return;
        // A 2xx to a real subscribe learns the dialog from the To tag and schedules the next
        // refresh.
        if (resp.status < 300 && expires > 0) {
            learnDialog(s, resp, CallSession.tagOf(resp.header("To")));
            // Uses the server's Expires header if present, else the value requested.
            int granted = PhoneCore.parseIntOr(resp.header("Expires"), expires);
            if (s.refresh != null) s.refresh.cancel();
            s.refresh = new TimerTask() {
                public void run() { synchronized (subs) { if (!subs.containsKey(s.callId)) return; } sendSubscribe(s, expires()); }
            };
            // Refreshes at 90% of the granted time, with a floor of 10 seconds. Example: 3600 s
            // gives 3,240,000 ms (54 minutes), and 5 s gives 9,000 ms.
            timer().schedule(s.refresh, Math.max(granted, 10) * 900L);
            return;
        }
        // Reached on a failure or on any final answer to an Expires 0 request, so the subscription
        // is forgotten in both cases.
        synchronized (subs) { subs.remove(s.callId); }
        if (s.refresh != null) s.refresh.cancel();
        // Only failures of real subscriptions are reported to the application; answers to
        // unsubscribes stay silent.
        if (resp.status >= 300 && expires > 0)
            phone.sendEvent("SUBSCRIBE," + s.user + "," + s.event + "," + resp.status + "," + resp.reason, 0);
    }

    /** Remote tag, target and route set (reversed Record-Route) of a subscription, from its 2xx or first NOTIFY. */
    static void learnDialog(Sub s, SipStack.Msg m, String tag) {
        // Learns the dialog only once, and only from a message carrying a remote tag; later 2xx
        // and NOTIFYs do not change it.
        if (s.remote != null || tag == null || tag.isEmpty()) return;
        s.toTag = tag;
        s.routes = m.headers("Record-Route");
        // Record-Route is reversed to get the order in which this side must route its requests.
        Collections.reverse(s.routes);
        String contact = SipStack.uriOf(m.header("Contact"));
        // If there is no Contact, the original target stays the remote target.
        s.remote = contact.isEmpty() ? s.target : contact;
    }

    /** Adds the Route headers and sends to the first route, else to the target. */
    static void route(SipStack.Msg m, List<String> routes, String target) {
        // Route headers are added in list order, and the message goes to the host:port of the
        // first route (loose routing), else to the target. The port defaults to 5060.
        for (String r : routes) m.addHeader("Route", r);
        String hp = SipStack.hostPortOf(routes.isEmpty() ? target : SipStack.uriOf(routes.get(0)));
        m.dstHost = SipStack.hostOf(hp);
        m.dstPort = SipStack.portOf(hp, 5060);
    }

    /** Ends the subscriptions to event (null = all) of the users in list (empty = all). */
    boolean unsubscribe(String event, String list) {
        List<String> users = splitList(list);
        List<Sub> ending = new ArrayList<>();
        synchronized (subs) {
            // Matching entries are removed under the lock; the Expires 0 requests are sent after
            // the lock is released.
            for (Iterator<Sub> it = subs.values().iterator(); it.hasNext(); ) {
                Sub s = it.next();
                // The users in the list are compared by their user part, so "sip:bob@x" ends a
                // subscription for "bob".
                if ((event == null || s.event.equals(event)) && (users.isEmpty() || users.stream().anyMatch(u -> userOf(u).equalsIgnoreCase(s.user)))) {
                    it.remove();
                    ending.add(s);
                }
            }
        }
        for (Sub s : ending) {
            if (s.refresh != null) s.refresh.cancel();
            sendSubscribe(s, 0);
        }
        // Returns true even when nothing matched or a send failed.
        return true;
    }

    /** Presence SUBSCRIBE to each user of list (contact names, users or URIs; empty = all contacts). */
    boolean checkPresence(String list, String host) {
        List<String> users = splitList(list);
        // A copy of the contacts is iterated, and contacts without an address or number are
        // skipped.
        if (users.isEmpty()) for (TabRecord r : new ArrayList<>(contacts())) if (targetOf(r).length() > 0) users.add(targetOf(r));
        // ok stays true only if there was at least one user and every subscribe succeeded or
        // already existed.
        boolean ok = !users.isEmpty();
        for (String u : users) {
            String t = targetUri(u, host);
            ok &= subscribe(userOf(t), t, "presence", -1);
        }
        return ok;
    }

    boolean checkBlf(String list) {
        // Unlike checkPresence, this succeeds when any single subscribe works, and fails for an
        // empty list.
        boolean ok = false;
        for (String u : splitList(list)) {
            String t = targetUri(u, null);
            ok |= subscribe(userOf(t), t, "dialog", -1);
        }
        return ok;
    }

    /**
     * message-summary SUBSCRIBE for our mailbox: straight to the voicemail server when the
     * "voicemailAddress" setting names its host[:port], to that URI when it is one, else to our own address.
     */
    boolean checkVoicemail(int line) {
        SipStack st = stack();
        String vm = phone.getParameter("voicemailAddress");
        vm = vm == null ? "" : vm.trim();
        boolean direct = !vm.isEmpty() && !vm.contains("@") && !vm.matches("(?i)^sips?:.*");
        String t = vm.isEmpty() ? myAor() : direct ? "sip:" + phone.getParameter("username") + "@" + vm : targetUri(vm, null);
        // Ends any earlier mailbox subscription first, so at most one message-summary subscription
        // is active.
        unsubscribe("message-summary", "");
        if (st == null) return false;
        Sub s = new Sub();
        s.user = userOf(t);
        s.event = "message-summary";
        s.target = t;
        s.line = line;
        // Only a direct address overrides the destination; the other forms are routed normally.
        s.direct = direct ? vm : null;
        return sendSubscribe(s, expires());
    }

    /** Event 27: presence SUBSCRIBE to every name of existingContacts at the presence server. */
    void subscribeExisting() {
        // An unset presence server gives "" here, so targetUri falls back to the SIP server.
        String host = phone.presenceServer == null ? "" : phone.presenceServer;
        for (String name : splitList(phone.existingContacts)) {
            TabRecord r = findContact(name);
            // A known contact's address or number is used instead of the bare name.
            String t = targetUri(r != null && targetOf(r).length() > 0 ? targetOf(r) : name, host);
            subscribe(userOf(t), t, "presence", -1);
        }
    }

    // incoming NOTIFY of a subscription of ours
    boolean onNotify(SipStack.Msg req, CallSession dialog) {
        Sub s;
        synchronized (subs) { s = subs.get(req.header("Call-ID")); }
        if (s == null) {
            // Answers 481 to a NOTIFY whose Call-ID matches no subscription this phone made, which
            // tells the sender to stop.
            stack().respond(req, 481, "Subscription Does Not Exist", "", "", "");
            return true;
        }
        stack().respond(req, 200, "OK", "", "", "");
        // In a NOTIFY the notifier's tag is in From, so its tag is the remote tag here.
        learnDialog(s, req, CallSession.tagOf(req.header("From")));
        // A terminated state ends the subscription, but the body of this last NOTIFY is still
        // processed below.
        if (req.header("Subscription-State").toLowerCase().startsWith("terminated")) {
            synchronized (subs) { subs.remove(s.callId); }
            if (s.refresh != null) s.refresh.cancel();
        }
        String body = req.body == null ? "" : req.body;
        if (s.event.equals("presence")) {
            // A presence NOTIFY without a body leaves the stored presence and sends no event.
            if (body.trim().isEmpty()) return true;
            String basic = xmlValue(body, "basic"), note = xmlValue(body, "note");
            // Stored under the lower-cased user, which is the key presenceOf looks up.
            synchronized (presence) { presence.put(s.user.toLowerCase(), new String[]{basic, note}); }
            phone.sendEvent("PRESENCE," + s.user + "," + basic + "," + note, 0);
        } else if (s.event.equals("dialog")) {
            String st = xmlValue(body, "state");
            // An empty state or "terminated" is reported as idle.
            phone.sendEvent("BLF," + s.user + "," + (st.isEmpty() || st.equals("terminated") ? "idle" : st), 0);
        } else {
            // Voice-Message gives new/old counts. Example: "Messages-Waiting: yes" with
            // "Voice-Message: 2/5" sends "VOICEMAIL,line,2,5,yes". Without counts, new is 1 when
            // waiting and 0 otherwise, and old is 0.
            Matcher m = Pattern.compile("(?im)^Voice-Message\\s*:\\s*(\\d+)\\s*/\\s*(\\d+)").matcher(body);
            Matcher w = Pattern.compile("(?im)^Messages-Waiting\\s*:\\s*(\\w+)").matcher(body);
            boolean waiting = w.find() && w.group(1).equalsIgnoreCase("yes");
            boolean counts = m.find();
            phone.sendEvent("VOICEMAIL," + s.line + "," + (counts ? m.group(1) : waiting ? "1" : "0") + ","
                    + (counts ? m.group(2) : "0") + "," + (waiting ? "yes" : "no"), 0);
        }
        return true;
    }

    // ---- subscriptions to this phone: presence (PIDF of presenceStatus) and dialog (our calls)

    boolean onSubscribe(SipStack.Msg req, CallSession dialog) {
        // Parameters after ';' are dropped before the event name is compared.
        String event = req.header("Event").split(";")[0].trim().toLowerCase();
        if (!event.equals("presence") && !event.equals("dialog")) {
            // 489 with Allow-Events lists the two packages this phone serves.
            stack().respond(req, 489, "Bad Event", "Allow-Events: presence, dialog\r\n", "", "");
            return true;
        }
        String callId = req.header("Call-ID");
        // A missing Expires is taken as 3600.
        int expires = PhoneCore.parseIntOr(req.header("Expires"), 3600);
        Watcher w;
        synchronized (watchers) {
            w = watchers.get(callId);
            // A Call-ID seen for the first time starts a watcher; refreshes reuse the stored tag
            // and route set.
            if (w == null) {
                w = new Watcher();
                w.event = event;
                w.callId = callId;
                w.from = req.header("From");
                String to = req.header("To");
                // The tag is generated once from nanoTime in hex, so every later answer and NOTIFY
                // in this subscription carries the same tag.
                w.to = to.contains(";tag=") ? to : to + ";tag=" + Long.toHexString(System.nanoTime());
                w.routes = req.headers("Record-Route");
                watchers.put(callId, w);
            }
            // Keeps only the URI inside the angle brackets and is updated on every SUBSCRIBE. If
            // there is no Contact, the address in From is used.
            w.contact = req.header("Contact").replaceAll("^[^<]*<|>.*$", "");
            if (w.contact.isEmpty()) w.contact = req.header("From").replaceAll("^[^<]*<|>.*$", "");
            // An Expires of 0 or less ends the subscription, but it still gets a 200 and a final
            // terminated NOTIFY below.
            if (expires <= 0) watchers.remove(callId);
        }
        // The 200 must carry the same To tag as the NOTIFYs.
        req.setHeader("To", w.to);
        SipStack st = stack();
        String extra = "Expires: " + Math.max(expires, 0) + "\r\nContact: <"
                + st.contactUri(phone.getParameter("username"), req.transport, st.localHostFor(req.srcHost)) + ">\r\n";
        // The Record-Route is echoed so the subscriber builds the same route set.
        if (!w.routes.isEmpty()) extra += "Record-Route: " + String.join(", ", w.routes) + "\r\n";
        st.respond(req, 200, "OK", extra, "", "");
        // The NOTIFY is sent after the 200, as a new subscription requires an immediate NOTIFY.
        notifyWatcher(w, expires <= 0 ? "terminated;reason=timeout" : "active;expires=" + expires);
        // A dialog subscriber starts the call-state poller; it is started only once.
        if (event.equals("dialog")) watchCalls();
        return true;
    }

    void notifyWatcher(Watcher w, String subscriptionState) {
        SipStack st = stack();
        if (st == null) return;
        try {
            SipStack.Msg n = st.newRequest(null, "NOTIFY", w.contact);
            n.setHeader("Call-ID", w.callId);
            // From and To are swapped relative to the SUBSCRIBE, because this side sends the
            // request in the subscription dialog.
            n.setHeader("From", w.to);
            n.setHeader("To", w.from);
            n.setHeader("CSeq", (w.cseq++) + " NOTIFY");
            // The Record-Route list is used in received order, which is already the order this
            // side must route in.
            route(n, w.routes, w.contact);
            n.setHeader("Event", w.event);
            n.setHeader("Subscription-State", subscriptionState);
            if (w.event.equals("presence")) {
                n.setHeader("Content-Type", "application/pidf+xml");
                n.body = pidf(myAor(), presenceStatus);
            } else {
                String[] call = callState();
                // Recorded before sending, so the poller does not send the same state again.
                w.lastState = call[1];
                n.setHeader("Content-Type", "application/dialog-info+xml");
                n.body = dialogInfo(myAor(), dialogVersion++, call[0], call[1]);
            }
            st.send(n, null, resp -> {
                // A 481 or 408 answer drops the watcher; other failures keep it.
                if (resp.status == 481 || resp.status == 408) synchronized (watchers) { watchers.remove(w.callId); }
            });
        } catch (Throwable t) {
            phone.reportError(3, "NOTIFY send", t);
        }
    }

    /** {Call-ID, dialog state} of the most advanced call of this phone, state "" when idle. */
    String[] callState() {
        String[] best = {"", ""};
        SipStack st = phone.sipStack;
        if (st == null) return best;
        int rank = 0;
        for (CallSession c : st.snapshot()) {
            if (!c.isCall()) continue;
            // Ranks the call's state: 11 to 14 count as confirmed, 8 to 10 as early, and 7 as
            // trying. Other states are ignored.
            int r = c.state >= 11 && c.state <= 14 ? 3 : c.state >= 8 && c.state <= 10 ? 2 : c.state == 7 ? 1 : 0;
            // The comparison is strict, so the first call found at the highest rank wins.
            if (r > rank) {
                rank = r;
                best = new String[]{c.callIdString(), r == 3 ? "confirmed" : r == 2 ? "early" : "trying"};
            }
        }
        return best;
    }

    private boolean watchingCalls;

    /** While dialog watchers exist, NOTIFY them whenever this phone's call state changes. */
    synchronized void watchCalls() {
        // Runs once per instance: after the first dialog subscription, the poller keeps checking
        // every 500 ms for the life of the timer.
        if (watchingCalls) return;
        watchingCalls = true;
        timer().schedule(new TimerTask() {
            public void run() {
                List<Watcher> ws;
                synchronized (watchers) { ws = new ArrayList<>(watchers.values()); }
                String state = callState()[1];
                for (Watcher w : ws)
                    if (w.event.equals("dialog") && !w.lastState.equals(state)) notifyWatcher(w, "active");
            }
        }, 500, 500);
    }

    /** Sets our status: NOTIFY to every presence watcher and PUBLISH where the server takes it. */
    boolean setPresenceStatus(String status) {
        // A null status becomes "", which pidf() publishes as closed.
        presenceStatus = status == null ? "" : status.trim();
        List<Watcher> ws;
        synchronized (watchers) { ws = new ArrayList<>(watchers.values()); }
        // Every presence watcher is notified before the PUBLISH is attempted.
        for (Watcher w : ws) if (w.event.equals("presence")) notifyWatcher(w, "active");
        SipStack st = stack();
        if (st != null && !publishRefused && server().length() > 0) {
            try {
                st.sendRequest(null, "PUBLISH", myAor(), "Event: presence\r\nExpires: " + expires() + "\r\n",
                        "application/pidf+xml", pidf(myAor(), presenceStatus), resp -> {
                            // These answers mean the server does not take presence PUBLISH, so
                            // further attempts are switched off.
                            if (resp.status == 405 || resp.status == 501 || resp.status == 489 || resp.status == 404)
                                publishRefused = true;
                        });
            } catch (Throwable t) {
                phone.reportError(3, "PUBLISH send", t);
            }
        }
        // Always true; send failures are only reported as errors.
        return true;
    }

    // ---------------------------------------------------------------- API helpers

    /** Our own status for an empty profile, else the watched user's presence note or the contact's status. */
    String profileStatusText(String profile) {
        // A note from a watched user's NOTIFY is preferred over the contact's stored status text.
        if (profile == null || profile.trim().isEmpty()) return presenceStatus;
        String note = getContactPresenceStr(profile);
        return note.isEmpty() ? getContactField(profile, 't') : note;
    }

    /**
     * Sends the contact list (comma separated names) to the server API (TASK_API_REQ); the
     * answer files the names into existingContacts / missingContacts and, with presence on,
     * event 27 subscribes to the existing ones.
     */
    boolean pushContactList(String list) {
        if (list == null) return false;
        phone.contactList = list;
        // Presence defaults to on when the setting is missing.
        phone.presenceEnabled = PhoneCore.parseBoolOr(phone.getParameter("presence"), true);
        String ps = phone.getParameter("presenceServer");
        // Falls back to the SIP server when no presence server is set.
        phone.presenceServer = ps == null || ps.trim().isEmpty() ? server() : ps.trim();
        // Attaches the handlers first, so event 27 reaches subscribeExisting when the answer
        // arrives.
        stack();
        try {
            new AsyncTask(phone, AsyncTask.TASK_API_REQ, list);
            return true;
        } catch (Throwable t) {
            phone.reportError(3, "pushContactList", t);
            return false;
        }
    }

    /** Adds a user to the contact list and pushes the list again. */
    boolean newUser(String username) {
        if (username == null || username.trim().isEmpty()) return false;
        String list = phone.contactList == null ? "" : phone.contactList;
        // Commas are added at both ends so only whole names match. Example: list "a,bob" with
        // username "bo" adds "bo", while username "bob" leaves the list unchanged. Either way the
        // list is pushed again.
        if (!("," + list + ",").contains("," + username.trim() + ","))
            list = list.isEmpty() ? username.trim() : list + "," + username.trim();
        return pushContactList(list);
    }

    /** MESSAGE with contentType (empty: text/plain) and body, in the call's dialog when callId names a call. */
    boolean sendSipMessage(int line, String dest, String contentType, String body, String callId) {
        if (contentType == null) contentType = "";
        // Sends without extra headers and reports the final answer as a CHATREPORT event.
        return sendMessage(line, dest, null, contentType.trim(), body, "", callId, "CHATREPORT");
    }

    /** USSD request body (3GPP TS 24.390). */
    static String ussd(String code) {
        // The code is XML-escaped; the language is fixed to en.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data><language>en</language><ussd-string>"
                + xml(code) + "</ussd-string></ussd-data>\r\n";
    }

    // ---------------------------------------------------------------- helpers

    /** "Bob <sip:bob@host;x>" / "sip:bob@host" / "bob" -> "bob@host" / "bob" */
    static String stripUri(String s) {
        if (s == null) return "";
        s = s.trim();
        int lt = s.indexOf('<');
        // Takes the text between '<' and the next '>', or up to the end when there is no closing
        // bracket.
        if (lt >= 0) s = s.substring(lt + 1, s.indexOf('>', lt) > lt ? s.indexOf('>', lt) : s.length());
        // Example: "Bob <sip:bob@host;x>" becomes "bob@host" after the scheme and the parameters
        // are removed.
        s = s.replaceFirst("(?i)^sips?:", "").replaceFirst("(?i)^tel:", "");
        int semi = s.indexOf(';');
        if (semi >= 0) s = s.substring(0, semi);
        return s.trim();
    }

    /** User part of an address ("sip:bob@host" -> "bob"). */
    static String userOf(String s) {
        s = stripUri(s);
        int at = s.indexOf('@');
        // With no '@' the whole stripped text is the user, so a bare number stays as it is.
        return at >= 0 ? s.substring(0, at) : s;
    }

    static String clean(String s) {
        // Tab, CR and LF become spaces, so a value cannot break the one-record-per-line layout
        // that contacts() reads back by splitting on newlines.
        return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }
}
