/*
 * Drives one SIP endpoint, either an account registration or a call, through its signalling, audio
 * and video. Registration runs register or unregister, then sendRegister, then SipStack.send, then
 * onRegisterResponse, which schedules the next refresh on the stack. Calls begin in call
 * (outgoing) or in incoming (reached from onRequest), move on through onInviteResponse, accept,
 * onAck and connected, and finish in end, which stops the audio (stopMedia), the video (stopVideo)
 * and the RTP socket. SDP goes both ways: buildSdp appends videoSdp to our audio SDP, and
 * applyRemoteSdp reads the audio fields and then hands the body to onRemoteSdp. The numeric state
 * is shared by all these steps; 15 and above means ended, and many methods check it before acting.
 */
package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;
import java.util.concurrent.ScheduledFuture;
import quarivia.SipStack.Msg;

/**
 * A SIP endpoint: an account registration (type 1 main, 2 secondary or push; state 4, direction 1)
 * or a call (type 0; direction 0 incoming / 1 outgoing; states 7..15, see the SIP contract).
 */
public class CallSession {
    /**
     * When the stack or its phone is missing, phone falls back to PhoneCore.getInstance(), and
     * core starts as the same object. A null user or password becomes an empty string, and the
     * user also seeds fromUser. The server goes through setServerAddress only when it is
     * non-empty, so remoteHost otherwise stays "".
     */
    public CallSession(int direction, int state, Quarivia fieldProvider, SipStack endpointManager, String server, String user, String password, int type) {
        this.direction = direction;
        this.state = state;
        this.fieldProvider = fieldProvider;
        this.connection = endpointManager;
        this.type = type;
        phone = endpointManager != null && endpointManager.phone != null ? endpointManager.phone : PhoneCore.getInstance();
        core = phone;
        accountUser = fromUser = user == null ? "" : user;
        this.password = accountPassword = password == null ? "" : password;
        if(server != null && server.length() > 0) setServerAddress(server);
    }
    public String accountUser = "";
    public String addressText = "";
    public String alias = "";
    public String accountPassword = "";
    /** Registration result: 0 trying, 1 registered, 2 failed, 3 unregistered (SipAccount ranks it). */
    public int regState;
    /** The realm of the account. */
    public String realm = "";
    public String authUsername = "";
    public String callId = "";
    public String callIdValue = "";
    public String callLabel = "";
    public int callState;
    /** True for a secondary or push account. */
    public boolean secondary;
    public String configName = "";
    public SipStack connection;
    public String debugNote = "";
    public String dialedNumber = "";
    public int direction;
    public String displayName = "";
    public long expires;
    /** 0 UDP, 1 TCP, 2 TLS, -1 the "transport" setting. */
    public int forcedTransport = -1;
    public String fromUser = "";
    public String gotoTarget = "";
    public String lastNumber = "";
    public int line;
    public String mediaHost = "";
    public int mediaPort;
    public String password = "";
    /** Push endpoints: 1 main, 2 secondary; 0 otherwise. */
    public int pushType;
    /** Outbound proxy port (proxyAddress), 0 for none. */
    public int proxyPort;
    /** Outbound proxy address, "" for none. */
    public String proxyAddress = "";
    /** The server (domain) as given, host[:port]. */
    public String remoteHost = "";
    public int remotePort;
    public int state;

    /**
     * The outbound proxy takes precedence over the server host. No port is included here; getPort
     * supplies it.
     */
    public String getAddress() { return proxyAddress.length() > 0 ? proxyAddress : getHost(); }

    public String getContactName() { return fromUser + "@" + getHost(); }

    /**
     * remoteHost may be host[:port]; the SipStack helpers reduce it to the host alone.
     */
    public String getHost() { return SipStack.hostOf(SipStack.hostPortOf(remoteHost)); }

    /** User part the peer called (incoming calls). */
    public String getLocalPartyUsername() { return direction == 0 ? SipStack.userOf(localUri) : fromUser; }

    /**
     * An outbound proxy port overrides everything. Otherwise the port comes from remoteHost, with
     * 5061 passed as the default when TLS is forced (forcedTransport 2) and 5060 otherwise.
     * Example: remoteHost "pbx" with forcedTransport 2 gives 5061.
     */
    public int getPort() {
        if(proxyPort > 0) return proxyPort;
        return SipStack.portOf(SipStack.hostPortOf(remoteHost), forcedTransport == 2 ? 5061 : 5060);
    }

    /**
     * Copies the trimmed server into five fields at once: remoteHost, configName, alias,
     * addressText and lastNumber. A null server becomes "".
     */
    public Object setServerAddress(String server) {
        remoteHost = configName = alias = addressText = lastNumber = server == null ? "" : server.trim();
        return this;
    }

    // ---- sip: registration ----
    public PhoneCore phone;
    public Quarivia fieldProvider;
    /** 1 main account, 2 secondary or push account, 0 a call. */
    public int type;
    /** Ready HA1 (setCredentialsMd5); used instead of the password when set. */
    public String ha1 = "";
    public String regFailReason = "";
    public int regCode;
    public String pushToken = "";
    String regCallId, regFromTag;
    int regCSeq;
    long regGranted;
    ScheduledFuture<?> refreshTask;

    public boolean isCall() { return type == 0; }

    /** The account endpoint whose credentials this session uses (itself for an account). */
    public CallSession account() { return isCall() ? acc : this; }

    /**
     * The address of record is built from fromUser and the host without its port. It is the From
     * of REGISTER and the identity in REGISTER events and logs.
     */
    public String aor() { return "sip:" + fromUser + "@" + getHost(); }

    /** Where out-of-dialog requests go: the outbound proxy, else the server. */
    public String outboundProxy() {
        // The proxy port is appended only when it is positive, so "sip:proxy" leaves the port to
        // the default.
        if(proxyAddress.length() > 0) return "sip:" + proxyAddress + (proxyPort > 0 ? ":" + proxyPort : "");
        String hp = SipStack.hostPortOf(remoteHost);
        // With no server configured at all, out-of-dialog requests go to the loopback address.
        return "sip:" + (hp.isEmpty() ? "127.0.0.1" : hp);
    }

    static String tagOf(String nameAddr) { return SipStack.param(nameAddr, "tag").trim(); }

    /**
     * Removes a ";tag=..." parameter, with any whitespace before it, so only the address part is
     * stored in localUri or remoteUri. Example: "<sip:a@b>;tag=x1" becomes "<sip:a@b>".
     */
    static String stripTag(String nameAddr) { return nameAddr.replaceAll(";\\s*tag=[^;]*", ""); }

    public String callIdString() { return callId; }

    /** Sends REGISTER (and keeps refreshing it before it expires). */
    public boolean register(String why) {
        if(connection == null) return false;
        phone.log(4, "EVENT,register " + aor() + " (" + why + ")");
        // Without a stack nothing can be sent. An expires below 10 seconds, including the initial
        // 0, is replaced by 3600.
        return sendRegister(expires >= 10 ? expires : 3600);
    }

    public boolean unregister() {
        // The refresh is cancelled first, so a scheduled refresh cannot register again after the
        // binding is removed.
        if(refreshTask != null) refreshTask.cancel(false);
        refreshTask = null;
        // A regState of 2 (failed) or 3 (unregistered) means there is no binding to remove, so
        // nothing is sent. Otherwise Expires 0 asks the server to drop the binding.
        if(connection == null || regState >= 2) return false;
        return sendRegister(0);
    }

    boolean sendRegister(long exp) {
        SipStack st = connection;
        // Starts the stack lazily with the first REGISTER.
        if(!st.started) st.start();
        // The Call-ID and From tag are created once and reused for every refresh and for the
        // unregister; only the CSeq changes between them.
        if(regCallId == null) {
            regCallId = SipStack.token() + SipStack.token() + "@quarivia";
            regFromTag = SipStack.token();
        }
        String dom = SipStack.hostPortOf(remoteHost);
        // The server lookup is requested only when registering (exp above 0). It is keyed by
        // transport and by the host:port of the outbound proxy.
        if(exp > 0) phone.lookupServer(SipStack.serverKey(st.transportFor(this), SipStack.hostPortOf(outboundProxy())));
        Msg m = st.newRequest(this, "REGISTER", "sip:" + (dom.isEmpty() ? getHost() : dom));
        m.setHeader("From", (displayName.length() > 0 ? "\"" + displayName + "\" " : "") + "<" + aor() + ">;tag=" + regFromTag);
        m.setHeader("Call-ID", regCallId);
        // The CSeq grows with every REGISTER built here; onResent keeps it in step with the
        // REGISTER last handed to onResent.
        m.setHeader("CSeq", (++regCSeq) + " REGISTER");
        if(pushType > 0 && pushToken.length() > 0) {
            String c = m.header("Contact");
            // The push parameters go inside the Contact URI, just before its final character,
            // which is expected to be the closing '>'.
            m.setHeader("Contact", c.substring(0, c.length() - 1) + ";pn-provider=fcm;pn-prid=" + pushToken + ">");
        }
        m.setHeader("Expires", String.valueOf(exp));
        if(exp > 0) {
            // A refresh of an active registration keeps regState at 1; any other state resets it
            // to 0 (trying). The check below therefore sends a Registering event only when the
            // session was not already registered.
            regState = regState == 1 ? 1 : 0;
            // Push endpoints leave the phone-wide registering flag untouched.
            if(!isPush()) phone.registering = true;
            if(regState != 1) phone.sendEvent("REGISTER," + aor() + ",Registering,0,", 0);
        }
        // The handler receives exp so it can tell a registration from an unregister.
        st.send(m, this, r -> onRegisterResponse(r, exp));
        return true;
    }

    boolean isPush() { return pushType > 0; }

    void onResent(Msg req) {
        // For REGISTER it adopts the CSeq of the given request, so the next REGISTER continues
        // from that number. For a call it updates lastSent and, for INVITE, also lastSentInvite.
        if(req.method.equals("REGISTER")) regCSeq = req.cseq();
        else if(isCall()) { lastSent = req; if(req.method.equals("INVITE")) lastSentInvite = req; }
    }

    void onRegisterResponse(Msg r, long exp) {
        // Provisional responses (below 200) are ignored; only final responses change regState.
        if(r.status < 200) return;
        regCode = r.status;
        String ev;
        if(r.status < 300 && exp > 0) {
            // The granted lifetime is the Expires header, falling back to what we asked for. A
            // Contact entry that contains our local port and has an expires parameter overrides
            // that value.
            long granted = SipStack.num(r.header("Expires"), exp);
            for(String c : r.headers("Contact")) {
                if(c.contains(":" + connection.localPort)) granted = SipStack.num(SipStack.param(c, "expires"), granted);
            }
            regGranted = granted;
            regState = 1;
            regFailReason = "";
            // The refresh fires 30 s before expiry for lifetimes over 60 s; otherwise it fires at
            // half the lifetime, with a floor of 1 s. Examples: 3600 gives 3 570 000 ms, 40 gives
            // 20 000 ms, and 1 gives 1000 ms.
            long ms = granted > 60 ? (granted - 30) * 1000 : Math.max(granted, 2) * 500;
            if(refreshTask != null) refreshTask.cancel(false);
            // The scheduled task reads expires again when it runs, so a changed value applies to
            // the next REGISTER.
            refreshTask = connection.schedule(() -> sendRegister(expires >= 10 ? expires : 3600), ms);
            ev = "Registered";
        }
        else if(r.status < 300) {
            // A 2xx to an Expires 0 request means the binding is gone.
            regState = 3;
            ev = "Unregistered";
        }
        else {
            // Any error stops the refreshing. A failed unregister still ends as 3 (Unregistered),
            // not 2 (Failed).
            if(refreshTask != null) refreshTask.cancel(false);
            refreshTask = null;
            regState = exp > 0 ? 2 : 3;
            regFailReason = r.status + " " + r.reason;
            ev = exp > 0 ? "Failed" : "Unregistered";
        }
        phone.log(3, "EVENT,register " + aor() + " " + ev + " " + r.status + " " + r.reason);
        phone.updateRegistrationState(true, false);
        phone.sendEvent("REGISTER," + aor() + "," + ev + "," + r.status + "," + r.reason, 0);
    }

    // ---- sip: calls ----
    /** The account the call uses (null: a direct call without account). */
    public CallSession acc;
    public String localTag, remoteTag, localUri = "", remoteUri = "", remoteTarget = "";
    public final ArrayList<String> routeSet = new ArrayList<>();
    public int localCSeq = 1;
    /** Transport of the dialog: 0 UDP, 1 TCP, 2 TLS. */
    public int transport;
    public Msg lastRecInvite, lastSentInvite, lastReceived, lastSent;
    Msg pendingInvite, lastAck, reInvite;
    public String peerAgent = "", reason = "", peerName = "", peerUser = "";
    public String remoteSdp = "", localSdp = "";
    public boolean remoteHold, ringing;
    /** Headers added to this call's requests (setSipHeader, setUui). */
    public final Map<String, String> extraHeaders = new LinkedHashMap<>();
    /** Extra SDP lines of our SDP (setSdpField). */
    public final ArrayList<String> sdpLines = new ArrayList<>();
    /** RTP header extension and ED-137 PTT values for the media side. */
    public int rtpExtId, rtpExtMode;
    public String rtpExtData = "";
    public int ed137State, ed137Mask = -1;
    public long startTime = System.currentTimeMillis(), connectTime, endTime;
    long sdpSession = System.currentTimeMillis() / 1000, sdpVersion;
    /** The call whose REFER started this call (transferee side). */
    CallSession referFrom;
    /** A transfer in progress (transferor side). */
    String referTarget;

    /**
     * The call (type 0) takes the account's server, user and forced transport but no password;
     * credentials come from acc through account(). Under the lock on the stack's endpoint list,
     * ended calls (state 15 or more) on the same line are removed before the new one is added, so
     * they do not pile up per line.
     */
    static CallSession newCall(SipStack st, CallSession acc, int direction, int state, int line) {
        CallSession c = new CallSession(direction, state, st.phone == null ? null : st.phone.fieldProvider, st, acc == null ? "" : acc.remoteHost, acc == null ? "" : acc.fromUser, "", 0);
        c.acc = acc;
        c.line = line;
        if(acc != null) c.forcedTransport = acc.forcedTransport;
        synchronized(st.endpoints) { st.endpoints.removeIf(e -> e.isCall() && e.state >= 15 && e.line == line); }
        st.addEndpoint(c);
        return c;
    }

    void event(String status, String reasonText) {
        String peer = peerUser.length() > 0 ? peerUser : dialedNumber;
        // Sends STATUS,line,status,peer,callId,reason. The peer is the user part from the SIP
        // address when known, else the number dialed.
        phone.sendEvent("STATUS," + line + "," + status + "," + peer + "," + callId + "," + (reasonText == null ? "" : reasonText), 0);
    }

    /** Places an outgoing call to target (number, user, user@host or SIP URI). */
    static CallSession call(SipStack st, int line, String target, String presetCallId, boolean video) {
        // Uses the main account. The From tag and the generated Call-ID of the new request seed
        // the dialog, and a non-empty presetCallId replaces that Call-ID. The call starts in state
        // 7 (Calling).
        CallSession acc = st.mainAccount();
        String uri = targetUri(target, acc);
        CallSession c = newCall(st, acc, 1, 7, line);
        c.videoWanted = video;
        c.dialedNumber = target;
        c.peerUser = SipStack.userOf(uri);
        Msg inv = st.newRequest(acc, "INVITE", uri);
        c.callId = presetCallId != null && presetCallId.length() > 0 ? presetCallId : inv.callId();
        c.localTag = tagOf(inv.header("From"));
        c.localUri = stripTag(inv.header("From"));
        c.remoteUri = "<" + uri + ">";
        c.remoteTarget = uri;
        c.transport = SipStack.transportOf(inv.transport);
        inv.setHeader("Call-ID", c.callId);
        inv.setHeader("CSeq", c.localCSeq + " INVITE");
        inv.setHeader("Allow", SipStack.ALLOW);
        c.addExtraHeaders(inv);
        inv.setHeader("Content-Type", "application/sdp");
        // buildSdp(false) also opens the RTP socket and offers PCMU, PCMA and telephone-event 101.
        // When video is wanted, it appends the m=video section.
        inv.body = c.buildSdp(false);
        c.lastSentInvite = inv;
        c.lastSent = inv;
        st.phone.lastSentInvite = inv.toString();
        st.phone.log(3, "EVENT,call " + uri + " on line " + line);
        c.event("Calling", "");
        // Every response goes to onInviteResponse, which drives the later states.
        st.send(inv, c, c::onInviteResponse);
        return c;
    }

    static String targetUri(String target, CallSession acc) {
        // A sip: or sips: URI passes unchanged, and user@host gets "sip:" in front. A bare number
        // is placed at the account's server, or at loopback when there is none. Example: "200"
        // with server "pbx:5070" gives "sip:200@pbx:5070".
        String t = target.trim();
        if(t.toLowerCase().startsWith("sip:") || t.toLowerCase().startsWith("sips:")) return t;
        if(t.contains("@")) return "sip:" + t;
        String dom = acc != null ? SipStack.hostPortOf(acc.remoteHost) : "";
        return "sip:" + t + "@" + (dom.isEmpty() ? "127.0.0.1" : dom);
    }

    void addExtraHeaders(Msg m) {
        // The phone-wide extra headers go first and this call's headers second, so a call header
        // with the same name replaces the phone's value.
        Map<String, String> all = new LinkedHashMap<>(phone.sipExtraHeaders);
        all.putAll(extraHeaders);
        for(Map.Entry<String, String> e : all.entrySet()) m.setHeader(e.getKey(), e.getValue());
    }

    void onInviteResponse(Msg r) {
        lastReceived = r;
        // 100 Trying carries nothing to act on.
        if(r.status == 100) return;
        // A response belongs to the pending re-INVITE only when its CSeq matches that request's;
        // otherwise it answers the initial INVITE.
        boolean re = reInvite != null && r.cseq() == reInvite.cseq();
        // The call already ended here, for example after a CANCEL, but the peer may still answer.
        // Its 2xx must be acknowledged and the dialog then closed with BYE. Other responses are
        // dropped.
        if(state >= 15) {
            if(r.status >= 200 && r.status < 300) {
                remoteTag = tagOf(r.header("To"));
                sendAck(r);
                connection.sendRequest(this, "BYE", null, "", null, null, null);
            }
            return;
        }
        if(r.status < 200) {
            // Provisional responses may carry SDP for early media, so it is applied before any
            // answer.
            if(r.body.length() > 0 && r.header("Content-Type").toLowerCase().contains("sdp")) applyRemoteSdp(r.body);
            // A 183, or a 180 with a body, means early media (state 9); a plain 180 means ringing
            // (state 8). States only move forward, so a 180 after a 183 does not drop the call
            // back to 8.
            if(r.status == 183 || (r.status == 180 && r.body.length() > 0)) {
                if(state < 9) { state = 9; event("Early media", r.status + " " + r.reason); }
            }
            else if(state < 8) { state = 8; event("Ringing", r.status + " " + r.reason); }
            return;
        }
        if(r.status >= 300) {
            // A failed re-INVITE leaves the call as it was; only the pending marker is cleared.
            if(re) { reInvite = null; phone.log(3, "WARNING,re-INVITE failed: " + r.status); return; }
            if(r.status >= 300 && r.status < 400 && !r.header("Contact").isEmpty()) {
                // redirect (forwarded call): call the new target on the same line
                end(r.status + " " + r.reason);
                // end runs first and puts this session at state 15. newCall's cleanup then removes
                // it from the stack's list before the new call takes the same line. The video wish
                // carries over.
                call(connection, line, SipStack.uriOf(r.header("Contact")), "", videoWanted);
                return;
            }
            end(r.status + " " + r.reason);
            return;
        }
        // A 2xx fixes the dialog: the peer's tag and URI come from To, and the remote target comes
        // from Contact when one is present.
        remoteTag = tagOf(r.header("To"));
        remoteUri = stripTag(r.header("To"));
        if(!r.header("Contact").isEmpty()) remoteTarget = SipStack.uriOf(r.header("Contact"));
        // The route set is taken only from the answer to the initial INVITE, in reverse
        // Record-Route order as the caller side needs; a re-INVITE keeps the existing set.
        if(!re) {
            routeSet.clear();
            List<String> rr = r.headers("Record-Route");
            for(int i = rr.size() - 1; i >= 0; i--) routeSet.add(rr.get(i));
            peerAgent = r.header("Server");
        }
        if(r.body.length() > 0) applyRemoteSdp(r.body);
        // The ACK goes out before media starts or the hold state changes.
        sendAck(r);
        if(re) {
            reInvite = null;
            // After a successful re-INVITE, the talk state is 13 when either side holds and 12
            // otherwise.
            setTalkState(onHold || remoteHold ? 13 : 12);
            return;
        }
        // State 11 is passed through only briefly; connected sets 12 and starts media.
        state = 11;
        connected();
    }

    void sendAck(Msg r) {
        Msg ack = connection.newRequest(this, "ACK", null);
        // The ACK reuses the CSeq number of the answered INVITE. lastAck keeps it so resendAck can
        // repeat it for a 2xx with the same CSeq.
        ack.setHeader("CSeq", r.cseq() + " ACK");
        lastAck = lastSent = ack;
        connection.write(ack);
    }

    void resendAck(Msg r) { if(lastAck != null && lastAck.cseq() == r.cseq()) connection.write(lastAck); }

    /**
     * Both directions end up here: outgoing calls from a 2xx, incoming calls from the ACK. Media
     * starts on a separate task (TASK_START_MEDIA, which runs startMedia). A call started by a
     * REFER reports 200 OK to the transferor's dialog.
     */
    void connected() {
        state = 12;
        connectTime = System.currentTimeMillis();
        ringing = false;
        phone.stopRingFor(this);
        event("Speaking", "");
        new AsyncTask(phone, AsyncTask.TASK_START_MEDIA, this, 0);
        if(referFrom != null) referFrom.notifyRefer("SIP/2.0 200 OK", true);
    }

    void setTalkState(int s) {
        // The state only moves between the talking states of a connected call. The call is ignored
        // before state 12, after the end, or when the state would not change, so repeated
        // re-INVITEs raise no duplicate events.
        if(state == s || state < 12 || state >= 15) return;
        state = s;
        event(s == 13 ? "Hold" : "Speaking", "");
    }

    /** Ends the call locally (media, ringing, notification). */
    void end(String why) {
        // A second call returns at once. Teardown runs in order: ringing, audio, video, then the
        // RTP socket. Each media step is wrapped, so a failure is logged and the rest still runs,
        // including the Finished event.
        if(state >= 15) return;
        int was = state;
        state = 15;
        reason = why == null ? "" : why;
        endTime = System.currentTimeMillis();
        ringing = false;
        phone.stopRingFor(this);
        try { stopMedia(); } catch(Throwable t) { phone.logError(3, "stopMedia", t); }
        try { if(listener != null || videoSocket != null) stopVideo(); } catch(Throwable t) { phone.logError(3, "stopVideo", t); }
        if(rtpSocket != null) rtpSocket.close();
        phone.lastCallDetails = details();
        phone.log(3, "EVENT,call on line " + line + " ended: " + reason);
        event("Finished", reason);
        // A transferee call that never connected (below 12) sends a final NOTIFY to the
        // transferor's dialog. It carries the end reason when that looks like a SIP status ("486
        // Busy Here"), else 487.
        if(referFrom != null && was < 12) referFrom.notifyRefer("SIP/2.0 " + (why != null && why.matches("\\d{3} .*") ? why : "487 Request Terminated"), true);
    }

    public String details() {
        // Duration runs from connectTime to endTime, or to now while the call is live; it is 0
        // when the call never connected. Example: connected at 10 000 ms and ended at 75 500 ms
        // gives 65 seconds.
        long dur = connectTime > 0 ? ((endTime > 0 ? endTime : System.currentTimeMillis()) - connectTime) / 1000 : 0;
        return line + "," + stateText() + "," + (direction == 0 ? "in" : "out") + "," + (peerUser.length() > 0 ? peerUser : dialedNumber) + "," + peerName + "," + callId + "," + dur + "," + reason;
    }

    public String stateText() {
        // Accounts report their registration state. Calls map the numeric state, and 10, 14 or
        // anything below 7 shows as Idle.
        if(!isCall()) return regState == 1 ? "Registered" : regState == 2 ? "Failed" : regState == 3 ? "Unregistered" : "Registering";
        switch(state) {
            case 7: return "Calling";
            case 8: return direction == 0 ? "Incoming" : "Ringing";
            case 9: return "Early media";
            case 11: return "Connecting";
            case 12: return "Speaking";
            case 13: return "Hold";
            default: return state >= 15 ? "Finished" : "Idle";
        }
    }

    /** Hangs up: CANCEL before an answer, decline an incoming offer, else BYE (with Reason). */
    public boolean hangup(String reasonText) {
        // The message depends on the state. An unanswered incoming call with its INVITE pending
        // gets 486, an unanswered outgoing call gets CANCEL, and anything else gets BYE.
        if(state >= 15) return false;
        // Double quotes are removed from the text so it cannot close the quoted Reason value
        // early.
        String reasonHeader = reasonText == null || reasonText.isEmpty() ? "" : "Reason: SIP;text=\"" + reasonText.replace("\"", "") + "\"";
        if(direction == 0 && state < 11 && pendingInvite != null) return reject(486, "Busy Here", reasonHeader);
        if(state < 11 && direction == 1) {
            Msg inv = lastSentInvite;
            Msg c = new Msg();
            c.method = "CANCEL";
            c.uri = inv.uri;
            // The CANCEL has to match the INVITE's transaction. So it copies Via, Max-Forwards,
            // From, To, Call-ID and the Route entries, keeps the CSeq number with the method
            // CANCEL, and goes to the same destination over the same transport.
            for(String n : new String[] {"Via", "Max-Forwards", "From", "To", "Call-ID"}) c.addHeader(n, inv.header(n));
            for(String r : inv.headers("Route")) c.addHeader("Route", r);
            c.addHeader("CSeq", inv.cseq() + " CANCEL");
            // substring(8) strips the "Reason: " prefix, because addHeader takes the name and the
            // value separately.
            if(reasonHeader.length() > 0) c.addHeader("Reason", reasonHeader.substring(8));
            c.transport = inv.transport; c.dstHost = inv.dstHost; c.dstPort = inv.dstPort;
            connection.send(lastSent = c, null, null);
            end("Cancelled");
            return true;
        }
        connection.sendRequest(this, "BYE", null, reasonHeader, null, null, null);
        end(reasonText == null || reasonText.isEmpty() ? "Hangup" : reasonText);
        return true;
    }

    // -- incoming --
    static void onRequest(SipStack st, Msg m, CallSession dlg) {
        // dlg is the matching dialog or null. An INVITE without a dialog is a new call; with a
        // dialog it is a re-INVITE. BYE and REFER outside a dialog get 481.
        if(dlg != null) dlg.lastReceived = m;
        switch(m.method) {
            case "INVITE":
                if(dlg != null) dlg.onReInvite(m);
                else incoming(st, m);
                return;
            case "BYE":
                if(dlg == null) { st.respond(m, 481, "Call/Transaction Does Not Exist", null, null, null); return; }
                st.respond(m, 200, "OK", null, null, null);
                // The peer's Reason text, when present, becomes the end reason.
                String rs = SipStack.param(m.header("Reason"), "text");
                dlg.end(rs.length() > 0 ? rs : "Remote hangup");
                return;
            case "REFER":
                if(dlg == null) { st.respond(m, 481, "Call/Transaction Does Not Exist", null, null, null); return; }
                dlg.onRefer(m);
                return;
            case "NOTIFY":
                st.respond(m, 200, "OK", null, null, null);
                String frag = m.body.trim();
                // The NOTIFY body is a sipfrag; its status code is read from characters 8 to 10,
                // after "SIP/2.0 ". Example: "SIP/2.0 200 OK" gives 200. Any 2xx means the
                // transfer succeeded, so this call is hung up.
                int code = frag.startsWith("SIP/2.0 ") && frag.length() >= 11 ? PhoneCore.parseIntOr(frag.substring(8, 11), 0) : 0;
                st.phone.sendEvent("TRANSFER," + dlg.line + "," + (dlg.referTarget == null ? "" : dlg.referTarget) + "," + frag.split("\r?\n")[0], 0);
                if(code >= 200 && code < 300 && dlg.state < 15) dlg.hangup("Transferred");
                return;
            case "INFO":
                dlg.onInfo(m);
                return;
            default:
                // Any other method is answered with 200 OK.
                st.respond(m, 200, "OK", null, null, null);
        }
    }

    static void incoming(SipStack st, Msg m) {
        PhoneCore phone = st.phone;
        String from = m.header("From");
        String user = SipStack.userOf(from);
        String who = user + "@" + SipStack.hostOf(SipStack.hostPortOf(from));
        // Both the bare user and user@host are checked against the list.
        if(phone.isBlacklisted(user) || phone.isBlacklisted(who)) {
            phone.log(3, "EVENT,call from " + who + " rejected by the black/white list");
            st.respond(m, 603, "Decline", null, null, null);
            phone.sendEvent("STATUS,-1,Finished," + user + "," + m.callId() + ",Blocked", 0);
            return;
        }
        // Without a free line the call is refused with 486.
        int line = phone.freeLine();
        if(line < 0) { st.respond(m, 486, "Busy Here", null, null, null); return; }
        String called = SipStack.userOf(m.uri);
        CallSession acc = null;
        // The account is the one whose user matches the called user part. A later registered match
        // replaces an earlier choice, while an unregistered match only wins when nothing was
        // chosen yet. With no match, the main account is used.
        for(CallSession e : st.snapshot()) if(!e.isCall() && e.fromUser.equalsIgnoreCase(called) && (acc == null || e.regState == 1)) acc = e;
        if(acc == null) acc = st.mainAccount();
        CallSession c = newCall(st, acc, 0, 8, line);
        c.callId = m.callId();
        // Our To tag is the one already on the request, if any, else a new token. It is stored
        // back on the request as well.
        c.localTag = m.toTag != null ? m.toTag : SipStack.token();
        m.toTag = c.localTag;
        c.remoteTag = tagOf(from);
        c.remoteUri = stripTag(from);
        c.localUri = stripTag(m.header("To"));
        c.remoteTarget = SipStack.uriOf(m.header("Contact"));
        // On the callee side Record-Route is kept in the order received, unlike the reversed order
        // on the caller side.
        c.routeSet.addAll(m.headers("Record-Route"));
        c.transport = SipStack.transportOf(m.transport);
        // pendingInvite stays set until accept, reject or onCancel answers it. hangup checks it to
        // decide between a rejection and BYE.
        c.lastRecInvite = c.pendingInvite = c.lastReceived = m;
        phone.lastRecInvite = m.toString();
        c.peerUser = user;
        // The display name is the text between the first and the last double quote of From. With
        // only one quote, Math.max makes the end equal the start, so the result is "" rather than
        // an exception.
        c.peerName = from.contains("\"") ? from.substring(from.indexOf('"') + 1, Math.max(from.indexOf('"') + 1, from.lastIndexOf('"'))) : "";
        // For incoming calls, fromUser holds the caller's user, not our account user.
        c.fromUser = c.peerUser;
        c.dialedNumber = user;
        c.peerAgent = m.header("User-Agent");
        if(m.body.length() > 0) c.applyRemoteSdp(m.body);
        // The 180 carries a Contact for the called user on the request's transport.
        st.respond(m, 180, "Ringing", "Contact: <" + st.contactUri(called, m.transport, st.localHostFor(m.srcHost)) + ">", null, null);
        c.ringing = true;
        phone.log(3, "EVENT,incoming call from " + who + " on line " + line);
        c.event("Incoming", c.peerName);
        phone.ring(true, line, false);
        // The line parameter autoAccept answers the call right after ringing starts.
        if(PhoneCore.parseBoolOr(phone.getLineParameter(line, "autoAccept"), false)) c.accept();
    }

    /** Answers an incoming call with our SDP. */
    public boolean accept() {
        // Only an incoming call that is still unanswered, with its INVITE pending, can be
        // accepted. pendingInvite is cleared first, so a second accept or a later reject returns
        // false. The 200 carries the SDP answer. State 11 then waits for the ACK, where onAck
        // calls connected and media starts.
        if(direction != 0 || pendingInvite == null || state >= 11) return false;
        Msg inv = pendingInvite;
        pendingInvite = null;
        localSdp = buildSdp(true);
        connection.respond(inv, 200, "OK", "Contact: <" + connection.contactUri(SipStack.userOf(localUri), inv.transport, connection.localHostFor(inv.srcHost)) + ">\r\nAllow: " + SipStack.ALLOW, "application/sdp", localSdp);
        state = 11;
        ringing = false;
        phone.stopRingFor(this);
        event("Connecting", "");
        return true;
    }

    /** Rejects (or forwards, 3xx with extra Contact) an incoming call that is not answered. */
    public boolean reject(int code, String why, String extraHeaders) {
        // Same preconditions as accept. extraHeaders goes into the response as given, so a 3xx
        // code with a Contact header forwards the call.
        if(direction != 0 || pendingInvite == null || state >= 11) return false;
        Msg inv = pendingInvite;
        pendingInvite = null;
        connection.respond(inv, code, why, extraHeaders, null, null);
        end(code + " " + why);
        return true;
    }

    /** Stops ringing but leaves the call unanswered. */
    public void ignore() {
        // The call stays in state 8 with its INVITE pending, so accept or reject still work
        // afterwards.
        ringing = false;
        phone.stopRingFor(this);
    }

    void onAck(Msg m) {
        lastReceived = m;
        // An ACK can carry the SDP answer when the INVITE had none.
        if(m.body.length() > 0) applyRemoteSdp(m.body);
        // Only state 11 (answered, not yet confirmed) moves on to connected; a repeated ACK in a
        // later state changes nothing.
        if(state == 11) connected();
    }

    void onCancel(Msg inv) {
        // Only an unanswered call is ended here; once it has been accepted, this method does
        // nothing.
        if(pendingInvite != null && state < 11) {
            pendingInvite = null;
            connection.respond(inv, 487, "Request Terminated", null, null, null);
            end("Cancelled");
        }
    }

    void onReInvite(Msg m) {
        // Every re-INVITE is accepted: the offer is applied, a new answer is built with the next
        // SDP version, and the talk state follows both sides' hold.
        lastRecInvite = m;
        phone.lastRecInvite = m.toString();
        if(m.body.length() > 0) applyRemoteSdp(m.body);
        localSdp = buildSdp(true);
        connection.respond(m, 200, "OK", "Contact: <" + connection.contactUri(SipStack.userOf(localUri), m.transport, connection.localHostFor(m.srcHost)) + ">", "application/sdp", localSdp);
        setTalkState(onHold || remoteHold ? 13 : 12);
    }

    void onInfo(Msg m) {
        connection.respond(m, 200, "OK", null, null, null);
        // DTMF comes from dtmf-relay bodies (the value after '=' on the Signal line) or from
        // application/dtmf bodies; any other body is passed on as an INFO event. Example:
        // "Signal=5\r\nDuration=160" gives DTMF,line,5.
        String ct = m.header("Content-Type").toLowerCase();
        String digit = "";
        if(ct.contains("dtmf-relay")) {
            for(String l : m.body.split("\r?\n")) if(l.trim().toLowerCase().startsWith("signal")) digit = l.substring(l.indexOf('=') + 1).trim();
        }
        else if(ct.contains("application/dtmf")) digit = m.body.trim();
        if(digit.length() > 0) phone.sendEvent("DTMF," + line + "," + digit, 0);
        else phone.sendEvent("INFO," + line + "," + m.header("Content-Type") + "," + m.body, 0);
    }

    // -- in-call control --
    /** Re-INVITE with the current hold state (sendonly on hold, sendrecv when resumed). */
    public boolean hold(boolean on) {
        // Refused while a re-INVITE is still pending, so two offers never overlap. buildSdp
        // derives the direction attribute from onHold and remoteHold.
        if(state < 12 || state >= 15 || reInvite != null) return false;
        onHold = on;
        sendReInvite();
        return true;
    }

    /** Sends a re-INVITE with our current SDP (also used to add or drop video). */
    public void sendReInvite() {
        Msg m = connection.newRequest(this, "INVITE", null);
        addExtraHeaders(m);
        m.setHeader("Content-Type", "application/sdp");
        localSdp = buildSdp(false);
        m.body = localSdp;
        // reInvite marks the pending transaction; onInviteResponse matches responses to it by CSeq
        // and clears it.
        reInvite = m;
        lastSentInvite = lastSent = m;
        phone.lastSentInvite = m.toString();
        connection.send(m, this, this::onInviteResponse);
    }

    /** Blind transfer: REFER the peer to target; the NOTIFY outcome arrives as TRANSFER events. */
    public boolean transfer(String target) {
        // Only in answered states 12 to 14. The final response to the REFER itself is reported as
        // a TRANSFER event. Later progress arrives as NOTIFY in onRequest, which hangs up this
        // call on a 2xx.
        if(state < 12 || state >= 15) return false;
        referTarget = target;
        String uri = targetUri(target, acc);
        connection.sendRequest(this, "REFER", null, "Refer-To: <" + uri + ">\r\nReferred-By: " + localUri, null, null, r -> {
            if(r.status >= 200) phone.sendEvent("TRANSFER," + line + "," + target + "," + r.status + " " + r.reason, 0);
        });
        return true;
    }

    void onRefer(Msg m) {
        // This is the transferee side: it accepts the REFER, reports 100 Trying by NOTIFY, and
        // then places a new audio-only call to the Refer-To target on a free line. referFrom links
        // the new call back here, so connected or end can send the final NOTIFY. Without a free
        // line, a final 486 NOTIFY ends the subscription at once.
        String to = SipStack.uriOf(m.header("Refer-To"));
        if(to.isEmpty()) { connection.respond(m, 400, "Bad Request", null, null, null); return; }
        connection.respond(m, 202, "Accepted", null, null, null);
        notifyRefer("SIP/2.0 100 Trying", false);
        int l = phone.freeLine();
        phone.sendEvent("TRANSFER," + line + "," + SipStack.userOf(to) + ",Requested", 0);
        if(l < 0) { notifyRefer("SIP/2.0 486 Busy Here", true); return; }
        CallSession c = call(connection, l, to, "", false);
        c.referFrom = this;
    }

    void notifyRefer(String frag, boolean last) {
        // Interim NOTIFYs are skipped once this call has ended, but a final one is still sent. A
        // final NOTIFY ends the subscription (terminated) and clears this session's referFrom.
        if(state >= 15 && !last) return;
        connection.sendRequest(this, "NOTIFY", null, "Event: refer\r\nSubscription-State: " + (last ? "terminated;reason=noresource" : "active;expires=60"), "message/sipfrag;version=2.0", frag, null);
        if(last) referFrom = null;
    }

    /** DTMF: SIP INFO when "dtmfMode" is 1 (or "info"), else RFC 2833 through the media side. */
    public boolean sendDtmf(String digits) {
        // Only in states 11 to 14. In INFO mode each digit is its own request with Duration=160,
        // and the result stays true. In RTP mode the result is false if any digit could not be
        // sent.
        if(state < 11 || state >= 15) return false;
        String mode = phone.getLineParameter(line, "dtmfMode");
        boolean info = mode.equals("1") || mode.equalsIgnoreCase("info");
        boolean ok = true;
        for(char d : digits.toCharArray()) {
            if(info) connection.sendRequest(this, "INFO", null, "", "application/dtmf-relay", "Signal=" + d + "\r\nDuration=160\r\n", null);
            else ok &= sendDtmfRtp(d);
        }
        return ok;
    }

    public boolean sendInfo(String body) {
        if(state < 11 || state >= 15) return false;
        String ct = "text/plain";
        // "type/subtype;body" sends body with that content type
        int semi = body.indexOf(';');
        // Example: "application/json;{...}" sends the text after the first ';' with that content
        // type. Text without such a prefix is sent unchanged as text/plain.
        if(semi > 0 && body.substring(0, semi).matches("[\\w.+-]+/[\\w.+-]+")) { ct = body.substring(0, semi); body = body.substring(semi + 1); }
        connection.sendRequest(this, "INFO", null, "", ct, body, null);
        return true;
    }

    // -- SDP --
    /** Binds the RTP socket if needed and builds our audio SDP (answer: codec chosen from the offer). */
    String buildSdp(boolean answer) {
        // An offer lists PCMU (0), PCMA (8) and telephone-event 101. An answer lists only
        // payloadType and the offer's telephone-event payload, which is left out when the offer
        // had none (-1). Each call raises the o= version by one.
        String ip = connection.localHostFor(mediaHost.length() > 0 ? mediaHost : connection.localHost);
        try {
            // The socket is reused across offers, so the advertised media port stays the same. If
            // binding fails, the error is logged and port 0 is advertised.
            if(rtpSocket == null || rtpSocket.isClosed()) {
                rtpSocket = new DatagramSocket(0);
            }
        }
        catch(SocketException e) { phone.logError(2, "rtp socket", e); }
        int rtpPort = rtpSocket == null ? 0 : rtpSocket.getLocalPort();
        String pts = answer ? String.valueOf(payloadType) : "0 8";
        int dtmf = answer ? dtmfPayload : 101;
        if(dtmf >= 0) pts += " " + dtmf;
        // Both sides holding gives inactive, our hold gives sendonly, the peer's hold gives
        // recvonly, and otherwise sendrecv.
        String dir = onHold ? (remoteHold ? "inactive" : "sendonly") : remoteHold ? "recvonly" : "sendrecv";
        StringBuilder s = new StringBuilder("v=0\r\no=- " + sdpSession + " " + (++sdpVersion) + " IN IP4 " + ip + "\r\ns=quarivia\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n");
        s.append("m=audio ").append(rtpPort).append(" RTP/AVP ").append(pts).append("\r\n");
        if(!answer || payloadType == 0) s.append("a=rtpmap:0 PCMU/8000\r\n");
        if(!answer || payloadType == 8) s.append("a=rtpmap:8 PCMA/8000\r\n");
        if(dtmf >= 0) s.append("a=rtpmap:").append(dtmf).append(" telephone-event/8000\r\na=fmtp:").append(dtmf).append(" 0-15\r\n");
        // The extmap URI is rtpExtData when set, else a urn built from rtpExtMode.
        if(rtpExtId > 0) s.append("a=extmap:").append(rtpExtId).append(" ").append(rtpExtData.length() > 0 ? rtpExtData : "urn:ietf:params:rtp-hdrext:" + rtpExtMode).append("\r\n");
        for(String l : sdpLines) s.append(l).append("\r\n");
        s.append("a=ptime:20\r\na=").append(dir).append("\r\n");
        // A failure in the video part is logged and leaves the audio SDP intact.
        try { s.append(videoSdp()); } catch(Throwable t) { phone.logError(3, "video sdp", t); }
        // After an offer, dtmfPayload is -1 until applyRemoteSdp reads the telephone-event payload
        // from the answer.
        if(!answer) dtmfPayload = -1;
        return s.toString();
    }

    /** Reads the remote SDP into the media fields (audio) and hands it to the video side. */
    void applyRemoteSdp(String sdp) {
        // A c= line inside the audio section wins over a session-level c= seen before any m= line.
        // The first of 0 or 8 in the audio format list becomes payloadType; if neither is there,
        // the previous value stays.
        remoteSdp = sdp;
        String host = "", ahost = "";
        boolean audio = false;
        int aport = -1, pt = -1, te = -1;
        String dir = "sendrecv";
        List<String> offered = new ArrayList<>();
        for(String l : sdp.split("\r?\n")) {
            l = l.trim();
            if(l.startsWith("m=")) {
                audio = l.startsWith("m=audio ");
                if(audio) {
                    String[] f = l.split(" ");
                    aport = PhoneCore.parseIntOr(f[1], 0);
                    for(int i = 3; i < f.length; i++) offered.add(f[i]);
                }
            }
            else if(l.startsWith("c=IN IP4 ") || l.startsWith("c=IN IP6 ")) {
                if(audio) ahost = l.substring(9).trim();
                else if(aport < 0) host = l.substring(9).trim();
            }
            else if(audio && l.startsWith("a=rtpmap:") && l.toLowerCase().contains("telephone-event")) te = PhoneCore.parseIntOr(l.substring(9, l.indexOf(' ')), -1);
            else if(audio && l.matches("a=(sendonly|recvonly|inactive|sendrecv)")) dir = l.substring(2);
        }
        if(aport >= 0) {
            for(String p : offered) if(p.equals("0") || p.equals("8")) { pt = Integer.parseInt(p); break; }
            if(pt >= 0) payloadType = pt;
            dtmfPayload = te;
            mediaHost = ahost.length() > 0 ? ahost : host;
            mediaPort = aport;
            // Remote hold is detected from sendonly or inactive, or from the address 0.0.0.0.
            remoteHold = dir.equals("sendonly") || dir.equals("inactive") || mediaHost.equals("0.0.0.0");
        }
        // Video parsing runs for every body, even one without audio.
        try { onRemoteSdp(sdp); } catch(Throwable t) { phone.logError(3, "video sdp", t); }
    }

    // ---- media contract ----
    public DatagramSocket rtpSocket;
    public int payloadType;
    public int dtmfPayload = -1;
    public boolean muted;
    public boolean onHold;
    public boolean conference;

    // ---- audio ----
    /** The phone of this call; startMedia falls back to PhoneCore.getInstance(). */
    public PhoneCore core;
    public AudioPlayer player;
    public AudioRecorder recorder;
    /** Levels (0..100) of the last packet sent and received, for getVad. */
    public volatile int vadLocal;
    public volatile int vadRemote;
    /** Last received audio (8 kHz 16-bit mono PCM), for getMedia. */
    public volatile byte[] lastMedia;
    public volatile long rtpSent, rtpSentBytes, rtpReceived, rtpReceivedBytes, rtpLost;
    /** PCM mixed into what this call sends: the other conference parties, sounds, streams. */
    final Map<Object, AudioPacket.Fifo> mixSources = new java.util.concurrent.ConcurrentHashMap<>();
    /** Received PCM waiting to be mixed into the recording. */
    final AudioPacket.Fifo recordRemote = new AudioPacket.Fifo(16000);
    RandomAccessFile recFile;
    String recFileName;
    long recBytes;
    private InetSocketAddress remoteMediaAddress;

    /**
     * Run by TASK_START_MEDIA once the call is answered: opens the sound devices and starts the
     * audio queues of both directions. 1 when media runs (also when it already did), 0 on error or
     * when the call has ended.
     */
    public int startMedia(int mode, String reason) {
        try {
            if (core == null) {
                core = PhoneCore.getInstance();
            }
            synchronized (this) { // stopMedia waits: media of an ending call is fully started, then closed
                if (state >= 15) {
                    return 0;
                }
                // A second start returns 1 without creating new devices.
                if (player != null) {
                    return 1;
                }
                core.log(5, "EVENT, start media line " + line + " to " + mediaHost + ":" + mediaPort + " pt " + payloadType + " " + reason);
                player = new AudioPlayer(core, this);
                recorder = new AudioRecorder(core, this);
                // Registering in mediaSessions is what lets the stopMedia of other calls find this
                // call and remove their entries from its mixSources.
                core.mediaSessions().add(this);
                core.startPendingRecording(this);
                player.start();
                recorder.start();
            }
            return 1;
        } catch (Throwable t) {
            if (core != null) {
                core.logError(2, "startMedia", t);
            }
            return 0;
        }
    }

    /** Ends the media of the call: the recording is closed now, the devices by their close tasks. */
    public void stopMedia() {
        AudioPlayer p;
        AudioRecorder r;
        // The devices are taken and the fields cleared under the same lock that startMedia holds,
        // so a start in progress finishes before they are taken. Closing then runs outside the
        // lock on separate tasks, with closed set first.
        synchronized (this) {
            p = player;
            r = recorder;
            player = null;
            recorder = null;
        }
        if (core == null) {
            return;
        }
        core.mediaSessions().remove(this);
        // Other calls stop mixing this call's audio.
        for (CallSession other : core.mediaSessions()) {
            other.mixSources.remove(this);
        }
        stopRecording();
        if (p != null) {
            p.closed = true;
            new AsyncTask(core, AsyncTask.TASK_AUDIO_CLOSE_PLAYER, p);
        }
        if (r != null) {
            r.closed = true;
            new AsyncTask(core, AsyncTask.TASK_AUDIO_CLOSE_RECORDER, r);
        }
    }

    /** Sends a DTMF digit as an RFC 2833 telephone-event; false without media or payload type. */
    public boolean sendDtmfRtp(char digit) {
        AudioRecorder r = recorder;
        return r != null && r.sendDtmf(digit);
    }

    /** Remote RTP address from mediaHost and mediaPort, null while unknown. */
    InetSocketAddress remoteMedia() {
        String host = mediaHost == null ? "" : mediaHost;
        int port = mediaPort;
        if (host.isEmpty() || port <= 0) {
            return null;
        }
        InetSocketAddress a = remoteMediaAddress;
        // The cached address is rebuilt only when the host or port changes, so a new
        // InetSocketAddress (and its name lookup) is made once per change.
        if (a == null || a.getPort() != port || !host.equals(a.getHostString())) {
            a = new InetSocketAddress(host, port);
            remoteMediaAddress = a;
        }
        return a;
    }

    /** Starts recording both directions to a WAV file (8 kHz 16-bit mono). */
    synchronized boolean startRecording(String path) {
        try {
            // The 44-byte placeholder is written first. The received-audio FIFO is then drained so
            // older audio is not mixed into the new file, and a header for an empty file is
            // written, so the WAV is valid from the start.
            stopRecording();
            RandomAccessFile f = new RandomAccessFile(path, "rw");
            f.setLength(0);
            f.write(new byte[44]);
            recordRemote.read(recordRemote.size());
            recFile = f;
            recFileName = path;
            recBytes = 0;
            writeRecHeader();
            core.lastRecFileName = path;
            core.log(5, "EVENT, recording line " + line + " to " + path);
            return true;
        } catch (Throwable t) {
            core.logError(3, "start recording " + path, t);
            return false;
        }
    }

    synchronized void stopRecording() {
        if (recFile == null) {
            return;
        }
        try {
            // The header is rewritten with the real sizes before closing. The file name is added
            // to the phone's list only once.
            writeRecHeader();
            recFile.close();
        } catch (IOException e) {
            core.logError(3, "stop recording", e);
        }
        recFile = null;
        if (!core.recFiles.contains(recFileName)) {
            core.recFiles.add(recFileName);
        }
    }

    /** One 20 ms frame of what is sent, mixed with what was received meanwhile. */
    synchronized void recordFrame(byte[] local, int length) {
        // Each sent frame is copied, received audio of the same length is mixed in, and the result
        // is appended. At 8 kHz, 16-bit mono, 20 ms is 320 bytes. A write error stops the
        // recording.
        if (recFile == null) {
            return;
        }
        try {
            byte[] mix = java.util.Arrays.copyOf(local, length);
            AudioPacket.mix(mix, length, 1, recordRemote.read(length));
            recFile.write(mix);
            recBytes += length;
        } catch (IOException e) {
            core.logError(3, "recording", e);
            stopRecording();
        }
    }

    private void writeRecHeader() throws IOException {
        // This is a PCM WAVE header: one channel, 8000 Hz, 16000 bytes per second, a block of 2
        // and 16 bits. The RIFF size is 36 plus the data size, so one second (16000 data bytes)
        // gives 16036.
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt((int) (36 + recBytes)).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt((int) recBytes);
        recFile.seek(0);
        recFile.write(h.array());
        // The file pointer returns to the end of the data so the next frames keep appending.
        recFile.seek(44 + recBytes);
    }

    // ---- video ----
    /** The call's video: ffmpeg sender, ffplay player and negotiated stream (see CallListener). */
    public CallListener listener;
    /** The session's video media description; the same object as listener. */
    public CallListener media;
    /** Relay socket: ffmpeg sends its RTP here and it goes on to the peer's video port. */
    public DatagramSocket videoSocket;
    /** This side wants video on the call (addVideo, or an accepted video offer). */
    public boolean videoWanted;

    PhoneCore videoPhone() {
        // The phone is tried first, then core, then the stack's phone, and finally
        // PhoneCore.getInstance().
        if (phone != null) return phone;
        if (core != null) return core;
        return connection != null && connection.phone != null ? connection.phone : PhoneCore.getInstance();
    }

    public CallListener getOrCreateSession(int lineNo) {
        // The listener is created once per session, and media always points to the same object.
        if (listener == null) listener = new CallListener(videoPhone(), this);
        media = listener;
        return listener;
    }

    /** Where the peer's video arrives (our SDP video port), ip:port. */
    public String videoSource() {
        PhoneCore p = videoPhone();
        return p.hostPort(p.localIp, getOrCreateSession(line).localPort);
    }

    /** The peer's video address, ip:port. */
    public String videoTarget() {
        CallListener v = getOrCreateSession(line);
        return videoPhone().hostPort(v.remoteHost, v.remotePort);
    }

    /**
     * SIP hook: the m=video section to append to the SDP this side sends (offer or answer),
     * "" when the call has no video. When the peer's video is already known (answering an
     * offer), the video starts.
     */
    public String videoSdp() {
        CallListener v = getOrCreateSession(line);
        // Nothing is added unless we want video or the peer offered it. When an offer is refused,
        // the port is 0, which declines the stream. Our receive port is picked once and then kept.
        if (!videoWanted && !v.offered) return "";
        if (v.localPort < 1) v.localPort = PhoneCore.freeUdpPort();
        int pt = v.localPayload;
        String s = "m=video " + (videoWanted ? v.localPort : 0) + " RTP/AVP " + pt + "\r\n"
                + "a=rtpmap:" + pt + " H264/90000\r\n"
                + "a=fmtp:" + pt + " profile-level-id=" + v.profileLevelId(this, pt, true) + ";packetization-mode=1\r\n"
                + "a=sendrecv\r\n";
        // Video starts here only when we want it and the peer's port is already known, as when
        // answering an offer.
        if (videoWanted && v.remotePort > 0) startVideo();
        return s;
    }

    /**
     * SIP hook: every SDP body received on the call (offer or answer). Reads the m=video
     * section; a new video offer is accepted as API_VideoAccept or the setting videoAccept
     * (default 1) says; an answer with video starts it; video taken away stops it.
     */
    public void onRemoteSdp(String sdp) {
        // pt starts as the first format on m=video and is replaced by the payload of an H264
        // rtpmap line; fmtp, b=AS and a=framerate are kept for the video section.
        CallListener v = getOrCreateSession(line);
        PhoneCore p = v.phone;
        String host = "", vhost = "";
        int port = -1, pt = -1;
        String fmtp = "";
        int bw = 0, fps = 0;
        boolean inVideo = false;
        for (String l : (sdp == null ? "" : sdp).split("\r?\n")) {
            l = l.trim();
            if (l.startsWith("m=")) {
                inVideo = l.startsWith("m=video ");
                if (inVideo) {
                    String[] f = l.split(" ");
                    port = PhoneCore.parseIntOr(f[1], 0);
                    pt = f.length > 3 ? PhoneCore.parseIntOr(f[3], -1) : -1;
                }
            } else if (l.startsWith("c=IN IP4 ") || l.startsWith("c=IN IP6 ")) {
                if (inVideo) vhost = l.substring(9).trim();
                else if (port < 0) host = l.substring(9).trim();
            } else if (inVideo && l.startsWith("a=rtpmap:") && l.toUpperCase().contains(" H264/")) {
                pt = PhoneCore.parseIntOr(l.substring(9, l.indexOf(' ')), pt);
            } else if (inVideo && l.startsWith("a=fmtp:" + pt + " ")) {
                fmtp = l.substring(l.indexOf(' ') + 1).trim();
            } else if (inVideo && l.startsWith("b=AS:")) {
                bw = PhoneCore.parseIntOr(l.substring(5), 0);
            } else if (inVideo && l.startsWith("a=framerate:")) {
                // A fractional frame rate such as 29.97 is cut to 29. A malformed value throws,
                // which applyRemoteSdp catches and logs.
                fps = (int) Double.parseDouble(l.substring(12).trim());
            }
        }
        if (port <= 0) {
            // no video, or refused / taken away
            v.remotePort = 0;
            v.offered = false;
            // Video is stopped only if something is active: the relay socket, or a sender or
            // player in state 2 (running).
            if (videoSocket != null || v.state == 2 || v.playState == 2) stopVideo();
            return;
        }
        v.remoteHost = vhost.length() > 0 ? vhost : host;
        v.remotePort = port;
        v.remotePayload = pt;
        v.remoteFmtp = fmtp;
        v.remoteBandwidth = bw;
        v.remoteFramerate = fps;
        // Not wanting video yet means this SDP offers it to us. The answer follows the API choice
        // (accept 1 or 0) or else the line parameter videoAccept, default 1 and only when video is
        // supported. The local payload follows the peer's, so both sides use the same number.
        if (!videoWanted) {
            // the peer offers video
            v.offered = true;
            v.localPayload = pt;
            videoWanted = v.accept >= 0 ? v.accept > 0 : PhoneCore.parseIntOr(p.getLineParameter(line, "videoAccept"), 1) > 0 && PhoneCore.videoSupported();
            p.sendEvent("VIDEO,OFFER," + line + "," + (videoWanted ? "accepted" : "refused"), 249);
        } else if (v.localPort > 0) {
            startVideo();
        }
    }

    /** Starts the relay, ffmpeg (our test movie or camera to the peer) and ffplay (the peer's stream). */
    void startVideo() {
        final CallListener v = getOrCreateSession(line);
        final PhoneCore p = v.phone;
        // The relay socket and its thread are created only once, and not at all in
        // mediaHandlerMode 3.
        if (p.mediaHandlerMode != 3 && videoSocket == null) {
            try {
                final DatagramSocket s = new DatagramSocket();
                videoSocket = s;
                Thread t = new Thread(() -> relayVideo(s), "MVideoRelay");
                t.setDaemon(true);
                t.start();
            } catch (Throwable t) {
                p.reportError(2, "video relay socket", t);
                return;
            }
        }
        p.lastVideo = v;
        // The binary check can wait up to 25 s, so the checks and the task launches run on their
        // own thread. If the binaries are still missing after the check task, the video is not
        // started.
        new Thread(() -> {
            p.getLocalIp();
            if (p.checkFfmpegBinaries(false, true).isEmpty()) new AsyncTask(p, AsyncTask.TASK_CHECK_FFMPEG_BIN_X, 0).waitUpTo(25000);
            if (p.checkFfmpegBinaries(false, true).isEmpty()) return;
            p.videoSettings();
            v.sendCodec = v.remotePayload + " H264/90000";
            v.recvCodec = v.localPayload + " H264/90000";
            v.codecInfo = "H264/90000";
            String peer = peerName.length() > 0 ? peerName : peerUser.length() > 0 ? peerUser : dialedNumber;
            v.peerName = peer == null ? "" : peer;
            // Writes the receive SDP for our port and codec before the player task is started.
            v.writeSdp(null, 2, "", "remote video");
            v.playType = 2;
            // The sender (type 3, camera) and the player (type 2, remote) start only when they are
            // not already starting or running.
            if (v.state != 1 && v.state != 2) new AsyncTask(p, AsyncTask.TASK_START_FFMPEG, line, 3, this);
            if (v.playState != 1 && v.playState != 2) new AsyncTask(p, AsyncTask.TASK_START_FFPLAY, line, 2, this);
        }, "MVideoStart").start();
    }

    /** Forwards what ffmpeg sends to the relay socket on to the peer (and to a running stream preview). */
    void relayVideo(DatagramSocket s) {
        // Each datagram goes to the peer's current video address, read from the listener for every
        // packet, so a change made by a re-INVITE applies at once. The address object is rebuilt
        // only when it changes. A running stream preview also gets a copy on the local video port.
        byte[] buf = new byte[65536];
        DatagramPacket in = new DatagramPacket(buf, buf.length);
        InetSocketAddress to = null;
        while (!s.isClosed()) {
            try {
                in.setLength(buf.length);
                s.receive(in);
                CallListener v = listener;
                if (to == null || to.getPort() != v.remotePort || !to.getHostString().equals(v.remoteHost))
                    to = new InetSocketAddress(v.remoteHost, v.remotePort);
                s.send(new DatagramPacket(buf, in.getLength(), to));
                if (v.phone.streamPreviewState == 2)
                    s.send(new DatagramPacket(buf, in.getLength(), new InetSocketAddress(v.phone.localIp, v.phone.videoPort())));
            } catch (Throwable t) {
                // Closing the socket ends the loop; an error after the close is not logged.
                if (!s.isClosed()) videoPhone().log(5, "EVENT,video relay: " + t);
            }
        }
    }

    /** Stops the call's video: the relay, ffmpeg and ffplay (SIP calls it when the call ends). */
    public void stopVideo() {
        // The socket is detached before it is closed, so the next startVideo creates a new relay.
        // In mediaHandlerMode 3, no ffmpeg or ffplay stop tasks are queued here.
        DatagramSocket s = videoSocket;
        videoSocket = null;
        if (s != null) s.close();
        CallListener v = listener;
        if (v == null || v.phone.mediaHandlerMode == 3) return;
        if (v.state >= 1 && v.state <= 2) new AsyncTask(v.phone, AsyncTask.TASK_STOP_FFMPEG, line, 3, this);
        if (v.playState >= 1 && v.playState <= 2) new AsyncTask(v.phone, AsyncTask.TASK_STOP_FFPLAY, line, 2, this);
    }
}
