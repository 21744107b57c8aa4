/*
 * Gives the phone its API_ control surface. Most methods check their arguments, look up a
 * CallSession by line number or a stored SipAccount, and delegate to PhoneCore, Messaging,
 * SipStack or CallSession. core() creates the PhoneCore on first use, and stack() also attaches
 * and starts the SIP stack, so settings can be made before API_Start while account methods and
 * API_Call bring the stack up themselves. Accounts sit in a lazily loaded list that is mirrored
 * into the "accounts" parameter and guarded by the list's own lock. Dialog-changing calls run
 * while holding the SipStack's monitor, and a line of zero or below usually selects the active
 * call.
 */
package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class quarivia {
    public PhoneCore common;
    public SipStack sipStack;
    /**
     * Set to 1 by API_Start under this object's lock; API_IsTerminated treats any value of 7 or
     * more as terminated.
     */
    public int modulestatus;
    /**
     * Static, so it is shared by every instance in the process; API_Start resets it to 0.
     */
    public static int stopfromapi;
    public WpApi wpapi;
    public boolean API_AddContact(String name) { return msg().addContact(name); }
    public boolean API_AddToBlacklist(String pattern) { return msg().addToList("blacklist", pattern); }
    public boolean API_AddToWhitelist(String number) { return msg().addToList("whitelist", number); }
    public boolean API_CheckBLF(String users) { return msg().checkBlf(users); }
    public boolean API_CheckPresence(String users) { return msg().checkPresence(users, null); }
    public boolean API_CheckVoicemail(int line) { return msg().checkVoicemail(line); }
    /**
     * Without a line, -1 is passed on as the line value.
     */
    public boolean API_CheckVoicemail() { return msg().checkVoicemail(-1); }
    public boolean API_DelContact(String key) { return msg().delContact(key); }
    public boolean API_DisableBLF(String users) { return msg().unsubscribe("dialog", users); }
    public String API_GetAudioDevice(int direction) { return core().audioDevice(direction); }
    /** Lists the devices again (TASK_REFRESH_MIXERS) first. */
    public String API_GetAudioDeviceList(int direction) {
        // Queues a mixer refresh and waits up to 5000 ms for it, so the list read next includes
        // devices found by that refresh unless the refresh runs longer.
        new AsyncTask(core(), AsyncTask.TASK_REFRESH_MIXERS).waitUpTo(5000);
        return core().audioDeviceList(direction);
    }
    public String API_GetBlacklist() { return msg().getList("blacklist"); }
    public String API_GetContact(String key) { return msg().getContact(key); }
    public String API_GetContactName(String key) { return msg().getContactField(key, 'n'); }
    public String API_GetContactPhone(String key) { return msg().getContactField(key, 'p'); }
    public String API_GetContactPresence(String key) { return msg().getContactPresence(key); }
    public String API_GetContactPresenceStr(String key) { return msg().getContactPresenceStr(key); }
    public String API_GetContactSIP(String key) { return msg().getContactField(key, 's'); }
    public String API_GetContactSpeedDial(String key) { return msg().getContactField(key, 'd'); }
    public String API_GetContacts() { return msg().getContacts(); }
    public String API_GetLastRecFileName() { return core().lastRecFileName; }
    public String API_GetLastRecSIPMessage(String callId) { return msg().lastReceived(callId); }
    /**
     * Returns a copy of the session's last media, so callers cannot change the session's buffer;
     * an empty array when there is no session or no media yet.
     */
    public byte[] API_GetMedia(int line) { CallSession s = core().mediaSession(line); return s == null || s.lastMedia == null ? new byte[0] : s.lastMedia.clone(); }
    public String API_GetPresenceStatus() { return msg().presenceStatus; }
    public String API_GetProfileStatusText(String profile) { return msg().profileStatusText(profile); }
    public int API_GetVolume(int line) { return core().getVolume(line, 1); }
    public int API_GetVolume(int line, int direction) { return core().getVolume(line, direction); }
    public String API_GetWhitelist() { return msg().getList("whitelist"); }
    public boolean API_NewUser(String username) { return msg().newUser(username); }
    /**
     * True when the existing-contacts text splits into at least one entry.
     */
    public boolean API_NumExists() { return !Messaging.splitList(core().existingContacts).isEmpty(); }
    /**
     * Only line, file, local, includeBreak and startOffsetMs reach playSound; mode, loop,
     * voicemail and extra have no effect.
     */
    public boolean API_PlaySound(int line, String file, int mode, boolean loop, boolean voicemail, boolean includeBreak, int startOffsetMs, String extra, boolean local) { return core().playSound(line, file, local, includeBreak, startOffsetMs); }
    public boolean API_PushContactlist(String list) { return msg().pushContactList(list); }
    public String API_RTPStat(int line) {
        StringBuilder b = new StringBuilder();
        for (CallSession s : core().mediaSessions()) {
            if (line < 0 || s.line == line || (line == 0 && b.length() == 0)) b.append(b.length() > 0 ? "\n" : "").append("line=" + s.line + ",sent=" + s.rtpSent + ",sentbytes=" + s.rtpSentBytes + ",received=" + s.rtpReceived + ",receivedbytes=" + s.rtpReceivedBytes + ",lost=" + s.rtpLost);
        }
        return b.toString();
    }
    public boolean API_RecFiles_Clear() { return core().deleteRecordings(true); }
    public boolean API_RecFiles_Del() { return core().deleteRecordings(false); }
    public boolean API_Record(int line) { return core().voiceRecord(line, 1, "", 0); }
    public boolean API_SendChat(String destination, String text) { return API_SendChat(-1, destination, text, "", 0); }
    public boolean API_SendChat(int line, String destination, String text) { return API_SendChat(line, destination, text, "", 0); }
    /**
     * Every SendChat overload ends here; options is not used, and the delivery report is tagged
     * "CHATREPORT".
     */
    public boolean API_SendChat(int line, String destination, String text, String extraHeaders, int options) { return msg().sendMessage(line, destination, null, "text/plain;charset=UTF-8", text, extraHeaders, "", "CHATREPORT"); }
    public boolean API_SendChat(int line, String destination, String text, String extraHeaders) { return API_SendChat(line, destination, text, extraHeaders, 0); }
    public boolean API_SendChatIsComposing(int line, String destination) { return msg().sendMessage(line, destination, null, "application/im-iscomposing+xml", Messaging.isComposing(true), "", "", null); }
    public boolean API_SendSIP(String request) { return msg().sendRaw(request); }
    public boolean API_SendSIPMessage(int line, String destination, String contentType, String body, String callId) { return msg().sendSipMessage(line, destination, contentType, body, callId); }
    public boolean API_SendSMS(int line, String number, String text) { return API_SendSMS(line, number, text, "", 0); }
    /**
     * Sends through the "smsGateway" parameter with report tag "SMSREPORT"; options is not used.
     */
    public boolean API_SendSMS(int line, String number, String text, String extraHeaders, int options) { return msg().sendMessage(line, number, core().getParameter("smsGateway"), "text/plain;charset=UTF-8", text, extraHeaders, "", "SMSREPORT"); }
    public boolean API_SendUSSD(int line, String destination, String ussd) { return msg().sendMessage(line, destination, null, "application/vnd.3gpp.ussd+xml", Messaging.ussd(ussd), "", "", "USSDREPORT"); }
    public boolean API_SetAudioDevice(int direction, String device) { return core().setAudioDevice(direction, device); }
    /**
     * source has no effect; this behaves like the two-argument form.
     */
    public boolean API_SetAudioDevice(int direction, String device, int source) { return core().setAudioDevice(direction, device); }
    public boolean API_SetBlacklist(String patterns) { return msg().setList("blacklist", patterns); }
    public boolean API_SetContact(String name, String number) { return msg().setContactField(name, 'p', number); }
    public boolean API_SetContactName(String key, String name) { return msg().setContactField(key, 'n', name); }
    public boolean API_SetContactPhone(String key, String phone) { return msg().setContactField(key, 'p', phone); }
    public boolean API_SetContactSIP(String key, String sip) { return msg().setContactField(key, 's', sip); }
    public boolean API_SetContactSpeedDial(String key, String speedDial) { return msg().setContactField(key, 'd', speedDial); }
    public boolean API_SetContactStatus(String key, String status) { return msg().setContactField(key, 't', status); }
    public boolean API_SetContacts(String lines) { return msg().setContacts(lines); }
    public boolean API_SetPresenceStatus(String status) { return msg().setPresenceStatus(status); }
    public boolean API_SetSpeakerMode(boolean enabled) { return core().setSpeakerMode(enabled); }
    public boolean API_SetVolume(int line, int level) { return core().setVolume(line, level, 1); }
    public boolean API_SetVolume(int line, int level, int direction) { return core().setVolume(line, level, direction); }
    public boolean API_SetVolumeIn(int level) { return core().setVolume(-1, level, 0); }
    public boolean API_SetVolumeOut(int level) { return core().setVolume(-1, level, 1); }
    public boolean API_SetWhitelist(String patterns) { return msg().setList("whitelist", patterns); }
    public boolean API_StreamSoundBuff(int delayMs, int loops, byte[] buffer, int offset) {
        // Rejects a null buffer, an offset outside 0..length and the case of no media session; an
        // offset equal to the length is allowed and feeds an empty stream.
        if (buffer == null || offset < 0 || offset > buffer.length || core().mediaSessions().isEmpty()) return false;
        List<InputStream> parts = new ArrayList<>();
        // loops below 1 count as 1. Each pass adds a fresh stream over the same bytes from offset,
        // and SequenceInputStream plays them one after another: loops 3 with a 1000-byte buffer at
        // offset 200 feeds 2400 bytes.
        for (int i = 0; i < Math.max(1, loops); i++) parts.add(new ByteArrayInputStream(buffer, offset, buffer.length - offset));
        // Passes a copy of the session list, so the feed keeps the sessions present at this
        // moment.
        return core().feedAudio(new ArrayList<>(core().mediaSessions()), new SequenceInputStream(Collections.enumeration(parts)), delayMs);
    }
    public boolean API_StreamSoundStream(int fromLine, int toLine, InputStream source) {
        List<CallSession> calls = new ArrayList<>();
        for (CallSession s : core().mediaSessions()) if (fromLine < 0 || (s.line >= fromLine && s.line <= toLine)) calls.add(s);
        // False without a source or without any selected call; audio is fed with no delay.
        return source != null && !calls.isEmpty() && core().feedAudio(calls, source, 0);
    }
    public boolean API_Unsubscribe() { return msg().unsubscribe(null, ""); }
    public String API_VAD() { return API_VAD(0); }
    public String API_VAD(int line) { CallSession s = core().mediaSession(line); return s == null ? "" : s.vadLocal + "," + s.vadRemote; }
    public boolean API_VoiceRecord(int line, int type, String file) { return core().voiceRecord(line, type, file, 0); }
    public boolean API_VoiceRecord(int line, int type, String file, int options) { return core().voiceRecord(line, type, file, options); }
    public boolean API_VoiceRecord(int line, int type) { return core().voiceRecord(line, type, "", 0); }
    public boolean API_VoiceRecord(int line) { return core().voiceRecord(line, 1, "", 0); }
    public boolean API_VoiceRecord(String file) { return core().voiceRecord(-1, 1, file, 0); }
    public boolean API_VoiceRecord() {
        // The flag is set before the loop so that calls present now and recordAllCalls for later
        // calls are both covered; sessions that already have a recording file are skipped.
        core().recordAllCalls = true;
        for (CallSession s : core().mediaSessions()) if (s.recFile == null) core().voiceRecord(s.line, 1, "", 0);
        // Always true, whatever the single voiceRecord calls returned.
        return true;
    }
    // ---- core: settings and notifications ----
    /** The PhoneCore of this core, created on first use (parameters may be set before the start). */
    PhoneCore core() {
        // Returns whatever common holds after PhoneCore.create(this); every caller dereferences
        // the result, so create has to leave the new instance in common.
        if (common == null) PhoneCore.create(this);
        return common;
    }

    public boolean API_SetParameter(String key, String value) {
        boolean ok = core().setParameter(key, value);
        // An unknown name is only logged as a warning at level 3; the false result is passed back
        // to the caller.
        if (!ok) core().log(3, "WARNING,bad parameter name: " + key);
        return ok;
    }
    /**
     * Every typed overload turns its value into text and goes through the String form, so they
     * share the warning for unknown names.
     */
    public boolean API_SetParameter(String key, int value) { return API_SetParameter(key, PhoneCore.intStr(value)); }
    public boolean API_SetParameter(String key, long value) { return API_SetParameter(key, Long.toString(value)); }
    public boolean API_SetParameter(String key, boolean value) { return API_SetParameter(key, value ? "true" : "false"); }
    public boolean API_SetParameters(String text) { return core().setParameters(text); }
    public String API_GetParameter(String key) { return core().getParameter(key); }

    /** source: who sets it (kept for the log only). */
    public boolean API_SetLineParameter(int line, String key, String value, int source) {
        // Blank keys are refused before anything is logged; source appears only in the level-5 log
        // line.
        if (key == null || key.trim().isEmpty()) return false;
        core().log(5, "EVENT,line parameter " + line + " " + key + " from " + source);
        return core().setLineParameter(line, key, value);
    }
    public boolean API_SetLineParameter(int line, String key, int value, int source) { return API_SetLineParameter(line, key, PhoneCore.intStr(value), source); }
    public boolean API_SetLineParameter(int line, String key, long value, int source) { return API_SetLineParameter(line, key, Long.toString(value), source); }
    public boolean API_SetLineParameter(int line, String key, boolean value, int source) { return API_SetLineParameter(line, key, value ? "true" : "false", source); }
    public String API_GetLineParameter(int line, String key) { return core().getLineParameter(line, key); }

    public boolean API_SetNotificationListener(SIPNotificationListener listener) {
        // Replaces any earlier listener; there is one listener slot.
        core().notificationListener = listener;
        return true;
    }

    /** Queued notifications, one a line, "" when none; clear=false leaves them queued. */
    public String API_Poll(boolean clear) { return core().pollEvents(clear, 0); }

    /** As API_Poll but waits up to the "pollSyncTimeout" setting (ms, default 2000) for one. */
    public String API_PollSync(boolean clear) { return core().pollEvents(clear, core().getIntSetting("pollSyncTimeout", 2000)); }

    /** The oldest queued notification (removed), null when none. */
    public SIPNotification API_GetNotification() { return core().nextEvent(0); }

    /**
     * Blank or null text gives null instead of an empty notification.
     */
    public SIPNotification API_ParseNotification(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        return new SIPNotification(text, 0);
    }
    // ---- net: files and HTTP ----
    /** Queued write through TASK_WRITE_TEXT_FILE; loadFile waits for it. */
    public boolean API_SaveFile(String name, String content) { return core().saveFile(name, content); }
    /** Queued write through TASK_WRITE_BINARY_FILE; loadFile waits for it. */
    public boolean API_SaveFileRaw(String name, String content) { return core().saveFileRaw(name, content); }
    public boolean API_SaveFileRemote(String name, String content) { return core().saveFileRemote(name, content); }
    /** Content of a work directory file, "" if it is missing. */
    public String API_LoadFile(String name) { return core().loadFile(name); }
    /** The content arrives as the "ANSWER,RESULT:..." notification. */
    public boolean API_LoadFileRemote(String name) { return core().loadFileRemote(name); }
    public String API_LoadFileRemoteSync(String name) { return core().loadFileRemoteSync(name); }
    public String API_HTTPGet(String url) { return core().httpRequestSync(url, ""); }
    /**
     * True whenever httpSend returns any response object, so an error status still counts as
     * success here.
     */
    public boolean API_HTTPPost(String url, String body) { return core().httpSend("POST", url, PhoneCore.toBytes(body)) != null; }
    public String API_HTTPReq(String url, String body) { return core().httpRequestSync(url, body); }
    /** The answer arrives as the "ANSWER,RESULT:..." notification. */
    public boolean API_HTTPReqAsync(String url, String body) {
        // Null url or body become empty strings before queuing; the result is always true because
        // the real answer arrives later as a notification.
        new AsyncTask(core(), AsyncTask.TASK_HTTP_REQ, url == null ? "" : url, body == null ? "" : body);
        return true;
    }
    public boolean API_RecFiles_Upload() { return core().uploadRecFiles(); }
    // ---- messaging, presence, contacts, lists, voicemail ----
    Messaging msg() { return core().messaging(); }

    // ---- video ----
    /** The call on line, or the active call when line is below 0 or unknown. */
    CallSession videoCall(int line) {
        // Null until the PhoneCore exists. A line of 0 or more is looked up on the stack, and when
        // that line has no call, or line is negative, the active session is used.
        if (common == null) return null;
        CallSession s = line >= 0 && common.sipStack != null ? common.sipStack.sessionForLine(line) : null;
        return s != null ? s : common.activeSession();
    }

    /** Adds H.264 video to the call on line by a re-INVITE. expires and pts are not used. */
    public boolean API_AddVideo(int line, int expires, int pts) {
        CallSession s = videoCall(line);
        // Only states from 11 up to but not including 15 are accepted; any other state, or no
        // call, returns false without sending anything.
        if (s == null || s.state < 11 || s.state >= 15) return false;
        // The video wish and the video session are set up before the re-INVITE is sent.
        s.videoWanted = true;
        s.getOrCreateSession(line);
        s.sendReInvite();
        return true;
    }

    /** Whether the current (incoming or active) call's peer offers video. */
    public boolean API_IsIncomingVideo() {
        CallSession s = videoCall(-1);
        // False when there is no call or the call has no video listener yet.
        return s != null && s.listener != null && s.listener.offered;
    }

    /** Accepts (flag) or refuses the peer's video on line; options are not used. */
    public void API_VideoAccept(int line, int options, boolean flag) {
        CallSession s = videoCall(line);
        if (s == null) return;
        CallListener v = s.getOrCreateSession(line);
        // accept holds 1 for accepted and 0 for refused; videoWanted is only changed while the
        // peer's offer is still pending, that is, before a local video port exists.
        v.accept = flag ? 1 : 0;
        if (v.offered && v.localPort < 1) s.videoWanted = flag;
    }

    /** Accepts the video of the current call for display; false when it offers none. */
    public boolean API_VideoDisplayAccept() {
        // Sets acceptance first and then reports whether video is offered, so the flag stays set
        // even when the result is false.
        API_VideoAccept(-1, 0, true);
        return API_IsIncomingVideo();
    }

    public String API_VideoGetCodec() {
        CallSession s = videoCall(-1);
        // Falls back to "H264" without a call, a video listener or a send codec; otherwise the
        // codec name goes through PhoneCore's id lookup.
        return s != null && s.listener != null && s.listener.sendCodec != null ? common.codecName(common.codecIdOf(s.listener.sendCodec)) : "H264";
    }

    public String API_VideoGetCointainer() {
        return "rtp";
    }

    public int API_VideoGetPayload() {
        CallSession s = videoCall(-1);
        // The call's local video payload when there is a call; otherwise the "videoPayload"
        // setting with 126 as default, and 126 also when no PhoneCore exists.
        return s != null ? s.getOrCreateSession(s.line).localPayload : common == null ? 126 : common.getIntSetting("videoPayload", 126);
    }

    /** Stops ffmpeg and ffplay of the call on line; enabled 0 also drops video from later offers. */
    public boolean API_StopVideo(int line, int enabled) {
        CallSession s = videoCall(line);
        if (s == null) return false;
        // enabled 0 clears videoWanted for later offers; any other value leaves it as it is, and
        // video is stopped in both cases.
        if (enabled == 0) s.videoWanted = false;
        s.stopVideo();
        return true;
    }

    /** Sends one RTP packet to the peer's video port of the call on line. */
    public boolean API_SendVideoRTP(int line, byte[] data, int mediaType) {
        CallSession s = videoCall(line);
        // Needs data and a known remote video port of at least 1.
        if (s == null || data == null || s.listener == null || s.listener.remotePort < 1) return false;
        try {
            DatagramSocket sock = s.videoSocket;
            // Without the call's own video socket, a temporary socket on an ephemeral port sends
            // the packet and is closed right away, so the packet's source port differs from the
            // call's.
            if (sock == null) {
                try (DatagramSocket tmp = new DatagramSocket()) {
                    tmp.send(new DatagramPacket(data, data.length, new InetSocketAddress(s.listener.remoteHost, s.listener.remotePort)));
                }
            } else {
                sock.send(new DatagramPacket(data, data.length, new InetSocketAddress(s.listener.remoteHost, s.listener.remotePort)));
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** ip:port where the active call's video arrives for playback, "" without one. */
    public String API_GetVideoRTPAddrForPlayback() {
        CallSession s = videoCall(-1);
        // Empty until a local video port has been opened for the call.
        return s == null || s.listener == null || s.listener.localPort < 1 ? "" : s.videoSource();
    }

    /** Closes the window with this title (an ffplay window) with xdotool when it is there. */
    public void closeWindow(String title, int mode) {
        // Does nothing unless a title is given, the system is Linux, DISPLAY is set and a
        // PhoneCore exists; mode is not used.
        if (title == null || title.length() < 1 || !PhoneCore.isLinux() || System.getenv("DISPLAY") == null || common == null) return;
        if (!new File("/usr/bin/xdotool").exists()) return;
        // Regex metacharacters in the title are escaped and the pattern is anchored with ^ and $,
        // so the whole window name must equal the title: "a.b" becomes the pattern matching only
        // "a.b". The tool gets 3000 ms.
        common.runTool(new String[]{"/usr/bin/xdotool", "search", "--name", "^" + title.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0") + "$", "windowclose"}, 3000);
    }

    // ---- core: lifecycle, status, logs ----
    /**
     * Starts the stack: loads the saved settings, then runs TASK_COMMON_INIT2 and
     * TASK_DELAYED_STARTUP_TASKS (which starts the SIP stack unless delaySipStart). modulestatus:
     * 0 new, 1 starting, 2 started, 6 stopping, 7 stopped, 8 exited.
     */
    public void API_Start() {
        PhoneCore p = core();
        // The running check and the status change to 1 happen under this object's lock, so a
        // caller that finds the stack running logs and returns without touching any state.
        synchronized (this) {
            if (p.isRunning()) {
                p.log(3, "EVENT,stack already started");
                return;
            }
            modulestatus = 1;
        }
        stopfromapi = 0;
        // Clears the stop flags of an earlier run so the tasks started below do not see a pending
        // stop.
        p.stopping = p.exiting = p.closing = p.terminating = false;
        p.startupDone = false;
        p.loadSettings();
        // Attaches a SIP stack only when none exists, so an earlier stack() call is kept.
        if (p.sipStack == null) p.attach(this);
        p.log(2, "EVENT,stack start " + API_GetVersion() + " workdir " + p.workDir);
        new AsyncTask(p, AsyncTask.TASK_COMMON_INIT2, 0);
        new AsyncTask(p, AsyncTask.TASK_DELAYED_STARTUP_TASKS);
        // Status 2 is set right after queuing the two tasks, without waiting for them to finish.
        p.setModuleStatus(2);
    }

    /** Starts the stack if it is not running; starts a SIP stack held back by delaySipStart. */
    public boolean API_StartStack() {
        PhoneCore p = core();
        // A stack that is not running gets the full API_Start sequence.
        if (!p.isRunning()) {
            API_Start();
            return true;
        }
        // A running stack whose SIP part was held back by delaySipStart is started here; otherwise
        // nothing changes, and the result is true in every case.
        if (p.sipStack != null && !p.sipStarted) p.sipStack.start();
        return true;
    }

    /** Restarts the SIP transports (registrations renewed); starts the stack when it is not running. */
    public boolean API_ReStart() {
        PhoneCore p = core();
        // Not running: the restart becomes a start.
        if (!p.isRunning()) return API_StartStack();
        // The restart time and the change flags are updated before the transports restart;
        // serverAddressChanged is static and so is cleared for the whole process.
        p.lastRestartTime = PhoneCore.now();
        p.networkChanged = false;
        PhoneCore.serverAddressChanged = false;
        if (p.sipStack == null) return false;
        p.sipStack.restart(true, 0);
        return true;
    }

    /** The application may stop soon: the NAT check ends and the log is flushed. */
    public void API_MightStop() {
        // Nothing to do before a PhoneCore exists.
        if (common == null) return;
        common.log(3, "EVENT,might stop");
        // The stop request only reaches a NAT check thread that is a NatCheckThread.
        if (common.natCheckThread instanceof NatCheckThread) ((NatCheckThread) common.natCheckThread).requestStop();
    }

    /**
     * True without a PhoneCore, since nothing runs that could be waited for.
     */
    public boolean API_WaitFor() { return common == null || common.waitStopped(0); }

    /**
     * Raises the wait to at least 1 ms, so 0 or a negative value never turns into the
     * waitStopped(0) of the form without a limit.
     */
    public boolean API_WaitFor(int ms) { return common == null || common.waitStopped(Math.max(ms, 1)); }

    /**
     * Treats statuses 7 and 8 (stopped, exited) as terminated; 6 (stopping) does not count.
     */
    public boolean API_IsTerminated() { return modulestatus >= 7; }

    public String API_GetVersion() {
        PhoneCore p = core();
        return p.productName + " " + p.productVersion;
    }

    /** Starts the test task (TASK_TEST) on a running stack. */
    public boolean API_Test() {
        // Refused on a stack that is not running; the test runs as a task and this returns at
        // once.
        if (!core().isRunning()) return false;
        new AsyncTask(common, AsyncTask.TASK_TEST);
        return true;
    }

    /** The data back from a running stack, "Not started" otherwise. */
    public String API_TestEcho(String data) {
        if (!core().isRunning()) return "Not started";
        common.log(5, "EVENT,echo " + data);
        // Echoes the data back unchanged, with null becoming an empty string.
        return data == null ? "" : data;
    }

    public void SaveAllSettings() { core().saveSettings(); }

    public boolean API_DelSettings(int option) { return core().deleteSettings(option); }

    public boolean API_DelSettings() { return core().deleteSettings(0); }

    public String API_GetConfigHash() { return core().getConfigHash(); }

    public int API_IsEncrypted() { return core().isEncrypted(); }

    public String API_GetBindir() { return core().getBinDir(); }

    public String API_GetWorkdir() { return core().getWorkDir(); }

    public String API_GetAltWorkdir() { return core().getAltWorkDir(); }

    public String API_GetLogPath() { return core().getLogPath(); }

    public boolean API_SetSSID(String ssid) { return core().setSsid(ssid); }

    public String API_GetDeviceID() { return core().getDeviceId(); }

    public String API_GetUDeviceID() { return core().getUDeviceId(); }

    public String API_GetMAC() { return core().getMac(); }

    /** Kept for the TLS transport (PhoneCore.sslContext). */
    public boolean API_SetSSLContext(SSLContext context) {
        core().sslContext = context;
        return context != null;
    }

    public boolean API_AddLog(String text) {
        // The one-argument form writes the text straight to the log at level 1; the two-argument
        // form below goes through log with the given level.
        core().writeLog(1, text);
        return true;
    }

    public boolean API_AddLog(int level, String text) {
        core().log(level, text);
        return true;
    }

    /** line <= 0: the stack's status; a line: that line's status. */
    public String API_GetStatus(int line) {
        if (line <= 0) return API_GetGlobalStatus();
        return API_GetLineStatusText(line);
    }

    /** Line status and the stack status, comma separated. */
    public String API_GetStatus(int line, int account) {
        String s = line > 0 ? API_GetLineStatusText(line) : "";
        return s + "," + API_GetGlobalStatus();
    }

    public int API_GetStatusId(int line) {
        if (line <= 0) return core().getGlobalStatusId();
        return API_GetLineStatus(line);
    }

    public String API_GetGlobalStatus() { return PhoneCore.globalStatusText(core().getGlobalStatusId()); }

    public String API_GetDiscReasonText(String lineOrCallId) { return core().getDiscReasonText(lineOrCallId); }

    /**
     * Online means an online state of 2 or more.
     */
    public boolean API_IsOnline() { return core().getOnlineState() >= 2; }

    public boolean API_NeedRatingRequest() { return core().needRatingRequest(); }

    public int API_ShouldReset() { return core().shouldReset(); }

    public boolean API_ShouldResetBeforeCall() { return core().shouldResetBeforeCall(); }

    public int API_CanShowLicKeyUserInputEx() { return core().canShowLicKeyInput(); }
    // ---- sip: accounts, registration, calls, lines, in-call control ----
    private final ArrayList<SipAccount> accounts = new ArrayList<>();
    /**
     * Set on the first accounts() call, so the "accounts" parameter is parsed only once per
     * instance; later changes go through saveAccounts.
     */
    private boolean accountsLoaded;
    /**
     * The ring thread that is currently wanted; a ring thread keeps playing only while this field
     * refers to it.
     */
    private volatile Thread ringThread;

    /** The SIP stack, created and started when missing. */
    SipStack stack() {
        PhoneCore p = core();
        // Attaches a stack when none exists and starts it when it is not started, so callers
        // always get a running stack.
        if (p.sipStack == null) p.attach(this);
        if (!p.sipStack.started) p.sipStack.start();
        return p.sipStack;
    }

    /** The call on a line (line <= 0: the active call), null when none. */
    CallSession sess(int line) {
        // Null without a stack; any session in state 15 or above counts as no call, so ended calls
        // are never acted on.
        if (common == null || common.sipStack == null) return null;
        CallSession s = line <= 0 ? common.activeSession() : common.sipStack.sessionForLine(line);
        return s != null && s.state < 15 ? s : null;
    }

    private CallSession anySess(int line) {
        if (common == null || common.sipStack == null) return null;
        // Unlike sess, also returns sessions in state 15 or above, so status and detail getters
        // can still read an ended call.
        return line <= 0 ? common.activeSession() : common.sipStack.sessionForLine(line);
    }

    // -- accounts --
    private List<SipAccount> accounts() {
        // All access to the list, including this lazy load, locks the list itself; callers that
        // iterate also hold that lock.
        synchronized (accounts) {
            if (!accountsLoaded) {
                accountsLoaded = true;
                // core() in the loop header runs before the body, so common is set by the time
                // each SipAccount is built; blank entries and entries that fail to parse are
                // dropped.
                for (String a : core().getParameter("accounts").split(";")) {
                    SipAccount s = new SipAccount(common);
                    if (a.trim().length() > 0 && s.parseFromString(a.trim())) accounts.add(s);
                }
            }
            return accounts;
        }
    }

    private void saveAccounts() {
        StringBuilder sb = new StringBuilder();
        // Entries are serialized and joined with ';' under the lock, and the text is stored
        // outside it; the format matches what accounts() splits on.
        synchronized (accounts) { for (SipAccount a : accounts) sb.append(sb.length() > 0 ? ";" : "").append(a.serialize()); }
        core().setParameter("accounts", sb.toString());
    }

    private SipAccount findAccount(String key) {
        // A blank or null key means the main account.
        if (key == null || key.trim().isEmpty()) return mainAccount();
        SipAccount probe = new SipAccount(core());
        boolean parsed = probe.parseFromString(key.trim());
        synchronized (accounts) {
            // The first account that passes any test wins: same endpoint as the key parsed as an
            // account, the same AOR or a name match, or the same user on the same host, with ports
            // ignored. A key that does not parse is matched only by AOR or name.
            for (SipAccount a : accounts()) {
                if (parsed && a.isSameEndpoint(probe)) return a;
                if (a.getAor().equalsIgnoreCase(key.trim()) || a.isNameMatch(1, key.trim())) return a;
                if (parsed && a.getUser().equalsIgnoreCase(probe.getUser()) && SipStack.hostOf(SipStack.hostPortOf(a.getDomain())).equalsIgnoreCase(SipStack.hostOf(SipStack.hostPortOf(probe.getDomain())))) return a;
            }
        }
        return null;
    }

    private SipAccount mainAccount() {
        synchronized (accounts) {
            // Prefers the first non-push account marked main, then any non-push account; null when
            // there are only push accounts or none.
            for (SipAccount a : accounts()) if (a.isMain > 0 && !a.isFcm) return a;
            for (SipAccount a : accounts()) if (!a.isFcm) return a;
        }
        return null;
    }

    /** Adds (or merges into an equal one) and registers an account; the first becomes main. */
    private boolean putAccount(SipAccount a, boolean makeMain) {
        // Incomplete accounts are refused before the stack is started or anything is stored.
        if (!a.isComplete()) return false;
        stack();
        SipAccount have = null;
        synchronized (accounts) {
            // An account with the same endpoint is updated in place through mergeFrom, so its
            // position and identity in the list stay the same; otherwise the new account is
            // appended.
            for (SipAccount x : accounts()) if (x.isSameEndpoint(a)) have = x;
            if (have != null) have.mergeFrom(a);
            else accounts.add(a);
            SipAccount acc = have != null ? have : a;
            boolean noMain = true;
            // noMain stays true when no other account is marked main, so the first account added
            // always becomes main.
            for (SipAccount x : accounts) if (x != acc && x.isMain > 0) noMain = false;
            if (makeMain || noMain) {
                // Only the chosen account gets 1; others marked main drop to 0, and values of 0 or
                // below, such as -1 for unspecified, are kept. With A at 1 and B at -1, making C
                // main gives A 0, B -1, C 1.
                for (SipAccount x : accounts) x.isMain = x == acc ? 1 : (x.isMain > 0 ? 0 : x.isMain);
            }
            // From here on a refers to the stored account, so the save and the registration use
            // the merged entry.
            a = acc;
        }
        saveAccounts();
        // A disabled account is stored but not registered and still counts as success.
        return !a.enabled || registerAccount(a);
    }

    /** Registers an account, reusing the endpoint it already has. */
    private boolean registerAccount(SipAccount a) {
        int fcm = a.isFcm ? 1 : 0;
        // Push accounts use endpoint kind 1; the register reason text tells push, secondary and
        // main registrations apart in the log.
        CallSession ep = a.toEndpoint(a.findBestEndpoint(fcm), fcm);
        return ep != null && ep.register(fcm > 0 ? "acc fcm" : a.isMain < 1 ? "acc secondary" : "acc");
    }

    private SipAccount accountFromFields(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry, int isMain) {
        SipAccount a = new SipAccount(core());
        a.loadFieldsAll(server, proxy, user, authUser, display, password, protocol, expiry, isMain, false);
        return a;
    }

    private String show(SipAccount a, boolean showPassword) {
        if (a == null) return "";
        // The password is replaced on a copy, so the stored account keeps its real password; an
        // empty password is shown as it is.
        if (showPassword || a.password.isEmpty()) return a.serialize();
        SipAccount c = new SipAccount(common);
        c.copyFrom(a);
        c.password = "***";
        return c.serialize();
    }

    public boolean API_AddAccount(String account) {
        SipAccount a = new SipAccount(core());
        // Parses the text form; adding never makes the account main unless no other account is
        // main yet.
        return a.parseFromString(account) && putAccount(a, false);
    }
    /** Fields as SipAccount.loadFieldsAll: server, proxy, user, auth user, display name, password, protocol, expiry, isMain. */
    public boolean API_AddAccount(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry, int isMain) { return putAccount(accountFromFields(server, proxy, user, authUser, display, password, protocol, expiry, isMain), false); }
    public boolean API_AddAccount(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry, boolean isMain) { return API_AddAccount(server, proxy, user, authUser, display, password, protocol, expiry, isMain ? 1 : 0); }
    /**
     * isMain -1 marks the main flag as unspecified, which putAccount keeps unless this account
     * becomes main.
     */
    public boolean API_AddAccount(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry) { return API_AddAccount(server, proxy, user, authUser, display, password, protocol, expiry, -1); }
    /** As addAccount, and the account becomes the main one. */
    public boolean API_SetAccount(String account) {
        SipAccount a = new SipAccount(core());
        return a.parseFromString(account) && putAccount(a, true);
    }
    /**
     * A nonzero isMain also asks putAccount to make this account main.
     */
    public boolean API_SetAccount(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry, int isMain) { return putAccount(accountFromFields(server, proxy, user, authUser, display, password, protocol, expiry, isMain), isMain != 0); }
    public boolean API_SetAccount(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry, boolean isMain) { return API_SetAccount(server, proxy, user, authUser, display, password, protocol, expiry, isMain ? 1 : 0); }
    /**
     * Without isMain, SetAccount passes 1, so the account becomes main.
     */
    public boolean API_SetAccount(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry) { return API_SetAccount(server, proxy, user, authUser, display, password, protocol, expiry, 1); }
    /** The account's comma form (password shown as *** unless showPassword), "" when not found. */
    public String API_GetAccount(String key) { return show(findAccount(key), false); }
    public String API_GetAccount(String key, boolean showPassword) { return show(findAccount(key), showPassword); }
    public String API_GetAccountForLine(int line) { return API_GetAccountForLine(line, false, 0); }
    public String API_GetAccountForLine(int line, boolean showPassword) { return API_GetAccountForLine(line, showPassword, 0); }
    public String API_GetAccountForLine(int line, int index) { return API_GetAccountForLine(line, false, index); }
    public String API_GetAccountForLine(int line, boolean showPassword, int index) {
        CallSession s = anySess(line);
        // Builds an account from the session's endpoint and then prefers the stored account with
        // the same AOR, which holds the full stored fields; with no such session the main account
        // is shown. index is not used.
        if (s != null && s.acc != null) {
            SipAccount a = new SipAccount(core());
            if (a.loadFromEndpoint(s.acc)) {
                SipAccount known = findAccount(a.getAor());
                return show(known != null ? known : a, showPassword);
            }
        }
        return show(mainAccount(), showPassword);
    }
    public boolean API_DelAccount(String key) { return API_DelAccount(key, true); }
    public boolean API_DelAccount(String key, boolean unregister) {
        // Unknown keys return false before anything changes.
        SipAccount a = findAccount(key);
        if (a == null) return false;
        // The account is removed and saved before its endpoint is handled, so the stored list no
        // longer holds it even if the cleanup below fails.
        synchronized (accounts) { accounts.remove(a); }
        saveAccounts();
        CallSession ep = a.getBestEndpoint();
        // Falls back to the push-kind endpoint when the account has no best endpoint.
        if (ep == null) ep = a.findBestEndpoint(1);
        if (ep != null) {
            // A registered endpoint is unregistered when asked; otherwise only its refresh task is
            // cancelled, so no further REGISTER is sent. The endpoint is then removed from the
            // stack under that list's own lock.
            if (unregister && ep.regState == 1) ep.unregister();
            else if (ep.refreshTask != null) ep.refreshTask.cancel(false);
            synchronized (common.sipStack.endpoints) { common.sipStack.endpoints.remove(ep); }
        }
        return true;
    }
    /** One account a line (comma form, passwords hidden). */
    public String API_ListAccounts() { return API_ListAccounts(-1, "", false, ""); }
    /** type "main", "secondary", "push" or "" for all; address filters by user/AOR/server. */
    public String API_ListAccounts(int line, String type, boolean showPassword, String address) {
        StringBuilder sb = new StringBuilder();
        synchronized (accounts) {
            for (SipAccount a : accounts()) {
                // An empty or null type filters nothing, and so does any type other than the three
                // names.
                String t = type == null ? "" : type.toLowerCase();
                // "main" skips accounts with isMain below 1, "secondary" skips accounts with
                // isMain above 0, and "push" skips non-push accounts; line is not used.
                if (t.equals("main") && a.isMain < 1 || t.equals("secondary") && a.isMain > 0 || t.equals("push") && !a.isFcm) continue;
                // An address keeps the account if any of the address match, the name match or the
                // AOR comparison succeeds.
                if (address != null && address.length() > 0 && !a.matchesAddress(1, "", address, "") && !a.isNameMatch(1, address) && !a.getAor().equalsIgnoreCase(address)) continue;
                // Each account ends with CRLF, so the result is "" when nothing matches.
                sb.append(show(a, showPassword)).append("\r\n");
            }
        }
        return sb.toString();
    }
    public String API_GetMainAccount() { return show(mainAccount(), false); }
    public String API_GetMainAccount(boolean showPassword) { return show(mainAccount(), showPassword); }
    /**
     * index is ignored; every form shows the same main account.
     */
    public String API_GetMainAccount(boolean showPassword, int index) { return show(mainAccount(), showPassword); }
    public String API_GetMainAccount(int line) { return API_GetAccountForLine(line); }
    public boolean API_SetMainAccount(String key) {
        SipAccount a = findAccount(key);
        if (a == null) return false;
        // Every other account gets 0, including those marked -1, so exactly one account is main
        // afterwards.
        synchronized (accounts) { for (SipAccount x : accounts) x.isMain = x == a ? 1 : 0; }
        saveAccounts();
        // Walks a copy of the list outside the lock and updates each endpoint: the main one gets
        // type 1 and secondary false, all others type 2 and secondary true.
        for (SipAccount x : new ArrayList<>(accounts)) {
            CallSession ep = x.getBestEndpoint();
            if (ep != null) { ep.secondary = x.isMain < 1; ep.type = x.isMain > 0 ? 1 : 2; }
        }
        return true;
    }
    /** accountHandler: identity mode for SipAccount.getIdentity(3) ("identityMode", default 2 = AOR). */
    public int getIdentityMode(SipAccount a) { return core().getIntSetting("identityMode", 2); }
    /**
     * Only enabled accounts are allowed.
     */
    public boolean isAccountAllowed(SipAccount a) { return a != null && a.enabled; }

    // -- credentials and registration --
    public boolean API_SetCredentials(String user, String domain, String password) { return API_SetCredentials(user, domain, password, "", ""); }
    /** authUser: the authentication user name when it differs from the user. */
    public boolean API_SetCredentials(String user, String domain, String password, String authUser, String unused) {
        PhoneCore p = core();
        // Null values become empty strings, and passwordMd5 is cleared so that a plain password is
        // used again; the fifth argument is not used.
        p.setParameter("username", user == null ? "" : user);
        p.setParameter("serverAddress", domain == null ? "" : domain);
        p.setParameter("password", password == null ? "" : password);
        p.setParameter("authUsername", authUser == null ? "" : authUser);
        p.setParameter("passwordMd5", "");
        return true;
    }
    /** Resets the credentials of the settings. */
    public boolean API_SetCredentials() { return API_SetCredentials("", "", "", "", ""); }
    /** ha1 = MD5(user:realm:password), used instead of a password. */
    public boolean API_SetCredentialsMD5(String user, String domain, String ha1, String authUser) {
        // API_SetCredentials clears passwordMd5, so the hash must be stored after that call.
        API_SetCredentials(user, domain, "", authUser, "");
        core().setParameter("passwordMd5", ha1 == null ? "" : ha1);
        return true;
    }
    /** Clears the credentials and every account (unregistering them). */
    public boolean API_ClearCredentials() {
        // Unregisters every account endpoint first (empty user and domain match all) without
        // waiting, then clears the settings and the stored accounts.
        API_Unregister("", "", -1, -1, -1);
        API_SetCredentials();
        synchronized (accounts) { accounts().clear(); }
        saveAccounts();
        return true;
    }
    /** True when user@domain is not what the main registration uses. */
    public boolean API_CredentialsChanged(String user, String domain) {
        CallSession ep = common == null || common.sipStack == null ? null : common.sipStack.mainAccount();
        // With no main registration endpoint, any credentials count as changed.
        if (ep == null) return true;
        // The user is compared ignoring case; a domain is compared only when given, by host with
        // any port removed.
        return !ep.fromUser.equalsIgnoreCase(user == null ? "" : user) || (domain != null && domain.length() > 0 && !ep.getHost().equalsIgnoreCase(SipStack.hostOf(SipStack.hostPortOf(domain))));
    }
    /** Registers the account of the settings ("username", "serverAddress", "password", ...). */
    public boolean API_Register() {
        PhoneCore p = core();
        stack();
        boolean ok = false;
        String user = p.getParameter("username");
        // The settings account is registered only when a username or an auth username is set. An
        // empty transport gives -1, an unparsable "registerExpires" gives -1, and the account is
        // marked main.
        if (user.length() > 0 || p.getParameter("authUsername").length() > 0) {
            SipAccount a = accountFromFields(p.getParameter("serverAddress"), p.getParameter("proxyAddress"), user, p.getParameter("authUsername"), p.getParameter("displayName"), p.getParameter("password"), p.getParameter("transport").isEmpty() ? -1 : PhoneCore.parseProtocol(p.getParameter("transport")), PhoneCore.parseIntOr(p.getParameter("registerExpires"), -1), 1);
            CallSession ep = a.toEndpoint(a.findBestEndpoint(0), 0);
            if (ep != null) {
                // The stored hash is set on the endpoint before registering, so it is there when
                // the registrar asks for authentication.
                ep.ha1 = p.getParameter("passwordMd5");
                ok = ep.register("settings");
            }
        }
        synchronized (accounts) {
            // Also registers every enabled stored account from a copy of the list; the result is
            // true when any one registration returned true.
            for (SipAccount a : new ArrayList<>(accounts())) if (a.enabled) ok |= registerAccount(a);
        }
        return ok;
    }
    /** Registers an account given in SipAccount text form (comma list or URI). */
    public boolean API_RegisterEx(String account) { return API_AddAccount(account); }
    /** Sets the credentials (server: outbound proxy, transport udp/tcp/tls) and registers. */
    public boolean API_Register(String user, String domain, String password, String server, String transport, boolean unused) {
        API_SetCredentials(user, domain, password, "", "");
        core().setParameter("proxyAddress", server == null ? "" : server);
        // An empty transport keeps the current setting; the proxy is always overwritten, with null
        // becoming empty.
        if (transport != null && transport.length() > 0) core().setParameter("transport", transport);
        return API_Register();
    }
    /** Unregisters (Expires 0) the accounts of user (all when empty); waits up to timeout ms for the answers. */
    public boolean API_Unregister(String user, String domain, int line, int timeout, int unused) {
        if (common == null || common.sipStack == null) return false;
        List<CallSession> sent = new ArrayList<>();
        // Works on a snapshot; each matching non-call endpoint is unregistered under the stack
        // lock, and those that sent a request are collected for the wait.
        for (CallSession e : common.sipStack.snapshot()) {
            if (isEndpointOf(e, user, domain)) synchronized (common.sipStack) { if (e.unregister()) sent.add(e); }
        }
        // Polls every 20 ms while any collected endpoint still has state 1, until timeout ms have
        // passed; a timeout of 0 or below does not wait. The result only tells whether any
        // unregister was sent.
        long t0 = System.currentTimeMillis();
        while (timeout > 0 && System.currentTimeMillis() - t0 < timeout && sent.stream().anyMatch(e -> e.regState == 1)) PhoneCore.sleepMs(20);
        return !sent.isEmpty();
    }
    public void API_NoUnregister() { stack().noUnregister = true; }
    public boolean API_IsRegistered() {
        if (common == null || common.sipStack == null) return false;
        // Counts only non-call endpoints that are not push endpoints (pushType 0 or below) and are
        // in state 1.
        for (CallSession e : common.sipStack.snapshot()) if (!e.isCall() && e.pushType <= 0 && e.regState == 1) return true;
        return false;
    }
    /** True once a registration has succeeded in this run. */
    public boolean API_Registered() { return common != null && common.wasRegistered; }
    /** 0 none, 1 registering, 2 registered, 3 failed. */
    public int API_IsRegisteredEx() { return common == null ? 0 : common.updateRegistrationState(true, false); }
    /** "code reason" of the last failed registration ("" when none); retry registers again. */
    public String API_GetRegFailReason(boolean retry) {
        if (common == null || common.sipStack == null) return "";
        String r = "";
        for (CallSession e : common.sipStack.snapshot()) {
            if (e.isCall() || e.regFailReason.isEmpty()) continue;
            // A non-secondary endpoint's reason replaces any earlier one, and a secondary
            // endpoint's reason is kept only while nothing is stored yet, so the last main failure
            // is preferred.
            if (r.isEmpty() || !e.secondary) r = e.regFailReason;
            // With retry, only endpoints in state 2 register again.
            if (retry && e.regState == 2) e.register("retry");
        }
        return r;
    }
    private CallSession regEndpoint(String account, String user, String domain) {
        if (common == null || common.sipStack == null) return null;
        // An explicit user wins; otherwise the user part of account is used, with "sip:" prepended
        // to a bare user@host so it parses: "bob@host" becomes "sip:bob@host".
        String u = user != null && user.length() > 0 ? user : account == null ? "" : SipStack.userOf(account.contains("@") && !account.contains(":") ? "sip:" + account : account);
        // When no user part can be found, the whole account text is compared as the user.
        if (u.isEmpty() && account != null) u = account;
        for (CallSession e : common.sipStack.snapshot()) if (isEndpointOf(e, u, domain)) return e;
        return null;
    }
    /** An account endpoint (no call) of user (by user or auth user; any when empty) at domain (any when empty). */
    private static boolean isEndpointOf(CallSession e, String user, String domain) {
        if (e.isCall()) return false;
        // An empty user matches any endpoint; otherwise the user must equal the From user or the
        // auth username, ignoring case.
        if (user != null && user.length() > 0 && !e.fromUser.equalsIgnoreCase(user) && !e.authUsername.equalsIgnoreCase(user)) return false;
        // An empty domain matches any host; otherwise the hosts are compared without ports.
        return domain == null || domain.length() == 0 || e.getHost().equalsIgnoreCase(SipStack.hostOf(SipStack.hostPortOf(domain)));
    }
    /** -1 unknown account, 0 registering, 1 registered, 2 failed, 3 unregistered. */
    public int API_GetAccountRegState(String account, String user, String password, String domain) {
        CallSession e = regEndpoint(account, user, domain);
        return e == null ? -1 : e.regState;
    }
    public int API_GetAccountRegState(String account, String user, String password, String domain, boolean showPassword, boolean allowMd5) { return API_GetAccountRegState(account, user, password, domain); }
    public String API_GetAccountRegStateString(String account, String user, String password, String domain) {
        CallSession e = regEndpoint(account, user, domain);
        if (e == null) return "Unknown account";
        // The failure reason is added only in state 2.
        return e.stateText() + (e.regState == 2 ? ": " + e.regFailReason : "");
    }
    public String API_GetAccountRegStateString(String account, String user, String password, String domain, boolean showPassword, boolean allowMd5) { return API_GetAccountRegStateString(account, user, password, domain); }
    /** Our SIP URI (sip:user@domain); longForm adds the display name and the contact address. */
    public String API_GetMySIPURI(boolean longForm) {
        CallSession e = common == null || common.sipStack == null ? null : common.sipStack.mainAccount();
        if (e == null) return "";
        if (!longForm) return e.aor();
        // Long form: the quoted display name when one is set, the AOR in angle brackets, then
        // ";contact=" with the local ip:port.
        return (e.displayName.length() > 0 ? "\"" + e.displayName + "\" " : "") + "<" + e.aor() + ">;contact=" + API_GetAddress();
    }
    /** Local SIP address ip:port. */
    public String API_GetAddress() {
        if (common == null || common.sipStack == null) return "";
        SipStack st = common.sipStack;
        CallSession e = st.mainAccount();
        // The local host is chosen for the main endpoint's server address when there is one, so a
        // multi-homed host reports the address facing that server.
        return (e == null ? st.localHost : st.localHostFor(e.getAddress())) + ":" + st.localPort;
    }
    /** Registers again every account that is not registered, and sends a keep-alive. */
    public void API_CheckConnection() {
        SipStack st = stack();
        // Registers endpoints in state 2, and endpoints in state 0 with no response code yet, then
        // sends a keep-alive.
        for (CallSession e : st.snapshot()) if (!e.isCall() && (e.regState == 2 || (e.regState == 0 && e.regCode == 0))) e.register("check");
        API_NATKeepAlive("");
    }
    /** A keep-alive datagram (payload, default CRLF CRLF) to the main account's server. */
    public boolean API_NATKeepAlive(String payload) {
        SipStack st = stack();
        CallSession e = st.mainAccount();
        if (e == null) return false;
        // The OPTIONS request is only built to find the transport and destination; it is never
        // sent, only the payload is.
        SipStack.Msg m = st.newRequest(e, "OPTIONS", null);
        try {
            // An empty or null payload sends two CRLFs.
            byte[] d = (payload == null || payload.isEmpty() ? "\r\n\r\n" : payload).getBytes("UTF-8");
            // UDP goes out through the stack's UDP socket; TCP or TLS is written to the stack's
            // connection for that destination.
            if (m.transport.equals("UDP")) {
                st.udp.send(new java.net.DatagramPacket(d, d.length, java.net.InetAddress.getByName(m.dstHost), m.dstPort));
            } else st.conn(m.transport, m.dstHost, m.dstPort).write(d);
            return true;
        } catch (Throwable t) {
            // Any failure is logged and returns false.
            common.logError(3, "nat keep-alive", t);
            return false;
        }
    }
    /** GET of the "keepAliveUrl" setting (answer as an ANSWER notification); false when unset. */
    public boolean API_HTTPKeepAlive() {
        String url = core().getParameter("keepAliveUrl");
        // An unset "keepAliveUrl" sends nothing and returns false.
        if (url.isEmpty()) return false;
        new AsyncTask(common, AsyncTask.TASK_HTTP_REQ, url, "");
        return true;
    }
    /** OPTIONS to user (or the server when empty); the answer arrives as CAPABILITY,<tag or target>,code,reason,allow. */
    public boolean API_CapabilityRequest(String tag, String user) {
        SipStack st = stack();
        CallSession acc = st.mainAccount();
        // Without a user, OPTIONS goes to the main account's server as sip:host:port; with no
        // account either, the target is empty and nothing is sent.
        String target = user == null || user.isEmpty() ? (acc == null ? "" : "sip:" + SipStack.hostPortOf(acc.remoteHost)) : CallSession.targetUri(user, acc);
        if (target.isEmpty()) return false;
        // The event name is the tag, else the user, else "server".
        String name = tag != null && tag.length() > 0 ? tag : user == null || user.isEmpty() ? "server" : user;
        st.sendRequest(null, "OPTIONS", target, "Accept: application/sdp", null, null, r -> {
            // Only final answers (status 200 and above) raise the event; commas in the Allow
            // header become spaces so the event's comma-separated fields stay in place.
            if (r.status >= 200) common.sendEvent("CAPABILITY," + name + "," + r.status + "," + r.reason + "," + r.header("Allow").replace(",", " "), 0);
        });
        return true;
    }
    public boolean API_CapabilityRequest() { return API_CapabilityRequest("", ""); }
    private boolean sameProduct(String agent) {
        String ours = common == null || common.sipStack == null ? "Quarivia" : common.sipStack.userAgent();
        // Takes the first word of the user agent, up to whitespace or '/'; without a stack the
        // fallback name is used.
        String word = ours.split("[\\s/]")[0];
        // The agent must start with that word, ignoring case; an empty word or a null agent gives
        // false.
        return agent != null && word.length() > 0 && agent.toLowerCase().startsWith(word.toLowerCase());
    }
    /** True when the registrar's Server header names this product. */
    public boolean API_ServerIsMizu() { return common != null && common.sipStack != null && sameProduct(common.sipStack.serverAgent); }
    /** True when the peer on line (or the last peer) names this product in User-Agent/Server. */
    public boolean API_PeerIsMizu(int line) {
        CallSession s = anySess(line);
        // The session's peer agent is used when known, else the last peer agent the stack saw.
        return sameProduct(s != null && s.peerAgent.length() > 0 ? s.peerAgent : common == null || common.sipStack == null ? "" : common.sipStack.peerAgent);
    }
    /** Registers the push account of line's account at the "pushServer" with the token. */
    public boolean API_SetPushNotifications(int line, String token, String data, String extra, int timeout) {
        // Without a push server address, nothing is attempted.
        if (PhoneCore.fcmServerAddress == null || PhoneCore.fcmServerAddress.isEmpty()) return false;
        SipAccount main = mainAccount();
        SipAccount a = new SipAccount(core());
        // Copies the main account when there is one, otherwise builds the account from the
        // credential settings; a settings account that fails to load returns false.
        if (main != null) a.copyFrom(main);
        else if (!a.loadFieldsAll(core().getParameter("serverAddress"), "", core().getParameter("username"), core().getParameter("authUsername"), "", core().getParameter("password"), -1, -1, 1, true)) return false;
        // Marking the copy as push makes it use push endpoint kind 1, separate from the main
        // registration.
        a.isFcm = true;
        stack();
        CallSession ep = a.toEndpoint(a.findBestEndpoint(1), 1);
        if (ep == null) return false;
        // the Expires 0 carries the contact that was registered (with its token)
        if (token == null || token.isEmpty()) { boolean r = ep.unregister(); ep.pushToken = ""; return r; }
        // The hash from the settings is needed only when the account came from the settings rather
        // than a stored main account.
        if (main == null) ep.ha1 = core().getParameter("passwordMd5");
        // The token is stored on the endpoint before registering.
        ep.pushToken = token;
        return ep.register("push");
    }

    // -- calls and lines --
    public boolean API_Call(int line, String number) { return API_Call(line, number, 0); }
    /** mode 1 or 2: a video call. */
    public boolean API_Call(int line, String number, int mode) {
        // A blank number is refused before the stack is started.
        if (number == null || number.trim().isEmpty()) return false;
        SipStack st = stack();
        PhoneCore p = common;
        if (line <= 0) line = sess(p.currentLine) == null ? p.currentLine : p.freeLine();
        // A free-line result of -1 or a busy line refuses the call.
        if (line < 0 || sess(line) != null) return false;
        // The Call-ID from API_NextCallID is used once and then cleared, so only the next call
        // gets it.
        String preset = p.nextCallId;
        p.nextCallId = "";
        p.currentLine = line;
        // Modes 1 and 2 request video; any other mode makes an audio call.
        synchronized (st) { CallSession.call(st, line, number, preset, mode == 1 || mode == 2); }
        return true;
    }
    public boolean API_CallEx(int line, String number, int flags) { return API_Call(line, number, flags); }
    /** Answers a ringing incoming call, hangs up a call in progress. */
    public boolean API_HandleCall(int line) {
        CallSession s = sess(line);
        if (s == null) return false;
        // An incoming call (direction 0) below state 11 is answered; every other call on the line
        // is hung up.
        if (s.direction == 0 && s.state < 11) return API_Accept(s.line);
        return API_Hangup(s.line);
    }
    /** Answers the incoming call on line (line <= 0: the first ringing one). */
    public boolean API_Accept(int line) {
        CallSession s = sess(line);
        // When line is 0 or below and the call found is not an incoming one below state 11, the
        // snapshot is scanned for such a call; for a positive line no scan takes place.
        if ((s == null || s.direction != 0 || s.state >= 11) && line <= 0 && common != null && common.sipStack != null)
            for (CallSession e : common.sipStack.snapshot()) if (e.isCall() && e.direction == 0 && e.state < 11) s = e;
        if (s == null) return false;
        synchronized (common.sipStack) { return s.accept(); }
    }
    /** Answers only when line itself holds a ringing incoming call. */
    public boolean API_AcceptStrict(int line) {
        // Only a positive line is used, with no search for other ringing calls.
        CallSession s = line > 0 ? sess(line) : null;
        if (s == null) return false;
        synchronized (common.sipStack) { return s.accept(); }
    }
    /** Rejects with 486 Busy Here. */
    public boolean API_Reject(int line) { return API_RejectEx(line, ""); }
    /** reason: "603", "603 Decline" or a text (sent in a Reason header with 486). */
    public boolean API_RejectEx(int line, String reason) {
        CallSession s = sess(line);
        if (s == null) return false;
        int code = 486;
        String text = "Busy Here", extra = "";
        String r = reason == null ? "" : reason.trim();
        // A reason starting with a 3xx to 6xx code sets that code, with the text after it or a
        // default: "603" gives 603 Decline, "480 Away" gives 480 Away. Other text keeps 486 Busy
        // Here and goes in a Reason header with quotes removed.
        if (r.matches("[3-6]\\d\\d.*")) {
            code = Integer.parseInt(r.substring(0, 3));
            text = r.length() > 4 ? r.substring(4).trim() : code == 603 ? "Decline" : code == 404 ? "Not Found" : code == 480 ? "Temporarily Unavailable" : "Busy Here";
        } else if (r.length() > 0) extra = "Reason: SIP;cause=486;text=\"" + r.replace("\"", "") + "\"";
        synchronized (common.sipStack) { return s.reject(code, text, extra); }
    }
    /** Stops ringing; the call stays unanswered. */
    public boolean API_Ignore(int line) {
        CallSession s = sess(line);
        // Only an incoming call below state 11 can be ignored.
        if (s == null || s.direction != 0 || s.state >= 11) return false;
        s.ignore();
        return true;
    }
    /** Forwards an unanswered incoming call (302 Moved Temporarily with the new target). */
    public boolean API_Forward(int line, String target) {
        CallSession s = sess(line);
        if (s == null || target == null || target.isEmpty()) return false;
        // The Contact target is built from the given target and the call's account, so a bare
        // number gets that account's domain.
        synchronized (common.sipStack) { return s.reject(302, "Moved Temporarily", "Contact: <" + CallSession.targetUri(target, s.acc) + ">"); }
    }
    public boolean API_Hangup() { return API_Hangup(-1, ""); }
    public boolean API_Hangup(int line) { return API_Hangup(line, ""); }
    /** reason goes into a Reason header. */
    public boolean API_Hangup(int line, String reason) {
        CallSession s = sess(line);
        if (s == null) return false;
        synchronized (common.sipStack) { return s.hangup(reason); }
    }
    public boolean API_SetLine(int line) {
        // Any line of 1 or more is accepted, whether or not a call is on it.
        if (line < 1) return false;
        core().currentLine = line;
        return true;
    }
    /** A line number or a Call-ID. */
    public boolean API_SetLineEx(String tag) {
        if (tag == null) return false;
        // Text that parses as a positive number is a line; anything else is looked up as a
        // Call-ID, and an unknown one gives -1, which API_SetLine refuses.
        int l = PhoneCore.parseIntOr(tag, -1);
        if (l < 1) l = CallIDToLine(tag);
        return API_SetLine(l);
    }
    public int API_GetLine() { return core().currentLine; }
    public String LineToCallID(int line) {
        CallSession s = anySess(line);
        return s == null ? "" : s.callId;
    }
    public int CallIDToLine(String callId) {
        if (common == null || common.sipStack == null || callId == null) return -1;
        CallSession s = common.sipStack.findDialog(callId.trim(), null);
        return s == null ? -1 : s.line;
    }
    /** Sets (or, when empty, makes) the Call-ID of the next outgoing call and returns it. */
    public String API_NextCallID(String callId) {
        PhoneCore p = core();
        // An empty value makes a new Call-ID from two random tokens and "@quarivia"; API_Call uses
        // and clears it.
        p.nextCallId = callId != null && callId.trim().length() > 0 ? callId.trim() : SipStack.token() + SipStack.token() + "@quarivia";
        return p.nextCallId;
    }
    /** The line the next incoming call would take (-1 when all are busy). */
    public int API_HiddenLine() { return core().freeLine(); }
    /** Number of calls in progress. */
    public int API_IsInCall() {
        int n = 0;
        // Counts calls in states 7 through 14.
        if (common != null && common.sipStack != null) for (CallSession e : common.sipStack.snapshot()) if (e.isCall() && e.state >= 7 && e.state < 15) n++;
        return n;
    }
    public boolean API_IsSpeaking() { return common != null && common.sipStack != null && common.sipStack.hasCallInSpeaking(); }
    public String API_GetIncomingDisplay(int line) {
        CallSession s = anySess(line);
        // Only incoming calls report a display; the display name is preferred, then the peer's
        // user.
        if (s == null || s.direction != 0) return "";
        return s.peerName.length() > 0 ? s.peerName : s.peerUser;
    }
    public String API_GetCallerID() { return API_GetCallerID(-1); }
    /** The peer's user (number) on line. */
    public String API_GetCallerID(int line) {
        CallSession s = anySess(line);
        // Falls back to the dialed number when the peer's user is empty, for example on outgoing
        // calls.
        return s == null ? "" : s.peerUser.length() > 0 ? s.peerUser : s.dialedNumber;
    }
    /** part 1: the display name, else the user. */
    public String API_GetCallerID(int line, int part) {
        CallSession s = anySess(line);
        if (s == null) return "";
        // part 1 returns the display name when there is one; every other part gives the same
        // result as the two-argument form.
        return part == 1 && s.peerName.length() > 0 ? s.peerName : API_GetCallerID(line);
    }
    /** line,status,in|out,peer,display name,call-id,seconds connected,reason. */
    public String API_GetLineDetails(int line) {
        CallSession s = anySess(line);
        return s == null ? "" : s.details();
    }
    public String API_GetLastCallDetails() { return core().lastCallDetails; }
    /** The call state of the line (0 when idle, see the SIP contract). */
    public int API_GetLineStatus(int line) {
        CallSession s = anySess(line);
        return s == null ? 0 : s.state;
    }
    public String API_GetLineStatusText(int line) {
        CallSession s = anySess(line);
        return s == null ? "Idle" : s.stateText();
    }
    public boolean API_StartRing(int line) { core().ring(true, line, false); return true; }
    public boolean API_StopRing(int line) { core().ring(false, line, false); return true; }

    /** Plays (start) or stops the ring tone: a generated 425 Hz tone, 1 s on 2 s off, on the audio output. */
    public void PlayRingToneInner(boolean start, int line, boolean outgoing) {
        // To stop, the field is cleared first and then the old thread is interrupted; the clear
        // ends its loop and the interrupt wakes its sleep.
        Thread old = ringThread;
        if (!start) {
            ringThread = null;
            if (old != null) old.interrupt();
            return;
        }
        // A live ring thread is kept, so a second start does not play twice; line and outgoing are
        // not used.
        if (old != null && old.isAlive()) return;
        Thread t = new Thread(() -> {
            javax.sound.sampled.SourceDataLine out = null;
            try {
                javax.sound.sampled.AudioFormat f = PhoneCore.CALL_FORMAT;
                out = javax.sound.sampled.AudioSystem.getSourceDataLine(f);
                out.open(f);
                out.start();
                // The tone is computed for 8000 samples per second and stored low byte first: 800
                // samples of amplitude 6000 fill 1600 bytes, one 100 ms chunk at that rate.
                byte[] tone = new byte[1600];
                for (int i = 0; i < 800; i++) {
                    short v = (short) (6000 * Math.sin(2 * Math.PI * 425 * i / 8000.0));
                    tone[2 * i] = (byte) v;
                    tone[2 * i + 1] = (byte) (v >> 8);
                }
                byte[] silence = new byte[1600];
                // n runs 0 to 29 with one chunk per 100 ms: chunks 0 to 9 are tone and 10 to 29
                // silence, giving 1 s on and 2 s off. The loop ends once ringThread no longer
                // refers to this thread.
                for (int n = 0; ringThread == Thread.currentThread(); n = (n + 1) % 30) {
                    out.write(n < 10 ? tone : silence, 0, 1600);
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            } catch (Throwable e) {
                // An interrupt ends the tone silently; any other error is logged, and the finally
                // block always stops and closes the audio line.
                core().logError(3, "ring tone", e);
            } finally {
                if (out != null) { out.stop(); out.close(); }
            }
        }, "ringtone");
        // A daemon thread does not keep the JVM alive while ringing.
        t.setDaemon(true);
        // The field is set before start, so the new thread's first loop check already passes.
        ringThread = t;
        t.start();
    }

    // -- in-call control --
    public boolean API_Hold(int line, boolean hold) {
        CallSession s = sess(line);
        if (s == null) return false;
        synchronized (common.sipStack) { return s.hold(hold); }
    }
    public boolean API_HoldChange(int line) {
        CallSession s = sess(line);
        // Toggles based on the call's current hold flag.
        return s != null && API_Hold(s.line, !s.onHold);
    }
    /** 1 on hold, 0 not, -1 no call. */
    public int API_IsOnHold(int line) {
        CallSession s = sess(line);
        return s == null ? -1 : s.onHold ? 1 : 0;
    }
    public boolean API_Mute(int line, boolean on) { return API_MuteEx(line, on, 0); }
    /** Stops sending audio on line (line <= 0: every call). */
    public boolean API_MuteEx(int line, boolean on, int direction) {
        if (line <= 0) {
            boolean any = false;
            if (common != null && common.sipStack != null) for (CallSession e : common.sipStack.snapshot()) if (e.isCall() && e.state < 15) { e.muted = on; any = true; }
            return any;
        }
        CallSession s = sess(line);
        if (s == null) return false;
        s.muted = on;
        return true;
    }
    /** 1 muted, 0 not, -1 no call. */
    public int API_IsMuted(int line) {
        CallSession s = sess(line);
        return s == null ? -1 : s.muted ? 1 : 0;
    }
    public boolean API_Transfer(int line, String target) {
        CallSession s = sess(line);
        if (s == null || target == null || target.isEmpty()) return false;
        synchronized (common.sipStack) { return s.transfer(target); }
    }
    /** lines: "1,2" joins those lines; otherwise a number to call into the conference. */
    public boolean API_Conf(String lines) {
        // An empty list joins every connected call.
        if (lines == null || lines.trim().isEmpty()) return API_ConfEx(-1, "", true, -1);
        if (lines.trim().matches("[\\d,; ]+")) {
            boolean ok = false;
            for (String l : lines.split("[,; ]+")) if (!l.isEmpty()) ok |= API_ConfEx(Integer.parseInt(l), "", true, -1);
            return ok;
        }
        return API_ConfEx(-1, lines.trim(), true, -1);
    }
    /**
     * Joins the calls into one local conference (the audio side mixes sessions with conference
     * set): line's call, or every call when line <= 0; a target is called and joined too.
     */
    public boolean API_ConfEx(int line, String target, boolean join, int timeout) {
        boolean ok = false;
        if (common == null || common.sipStack == null) return false;
        for (CallSession e : common.sipStack.snapshot()) {
            // Only calls in states 11 to 14 take part; a positive line limits the join to that
            // line only when no target is given, so with a target every connected call is joined.
            if (!e.isCall() || e.state < 11 || e.state >= 15 || (line > 0 && e.line != line && target.isEmpty())) continue;
            e.conference = join;
            // Held calls are resumed when joined, so their audio can be mixed.
            if (join && e.onHold) synchronized (common.sipStack) { e.hold(false); }
            ok = true;
        }
        if (target != null && target.length() > 0) {
            int l = common.freeLine();
            // The target is called on a free line and that new call is marked for the conference
            // as well.
            if (l > 0 && API_Call(l, target)) {
                CallSession c = sess(l);
                if (c != null) c.conference = join;
                ok = true;
            }
        }
        return ok;
    }
    /** DTMF digits: RFC 2833 events, or SIP INFO when the "dtmfMode" setting is 1. */
    public boolean API_Dtmf(int line, String digits) {
        CallSession s = sess(line);
        if (s == null || digits == null) return false;
        synchronized (common.sipStack) { return s.sendDtmf(digits); }
    }
    /** INFO with text/plain body, or "type/subtype;body". */
    public boolean API_Info(int line, String info) {
        CallSession s = sess(line);
        if (s == null || info == null) return false;
        synchronized (common.sipStack) { return s.sendInfo(info); }
    }
    /** User-to-User header for line's call (or the next calls when no call is on the line). */
    public boolean API_SetUUI(int line, String uui, int account) { return API_SetSIPHeader(line, "User-to-User: " + (uui == null ? "" : uui)); }
    /** "Name: value" added to the line's requests (the next calls when the line has no call); "Name:" removes. */
    public boolean API_SetSIPHeader(int line, String header) {
        // A colon is required and must not be the first character; name and value are trimmed.
        if (header == null || header.indexOf(':') < 1) return false;
        String n = header.substring(0, header.indexOf(':')).trim(), v = header.substring(header.indexOf(':') + 1).trim();
        CallSession s = sess(line);
        // Without a call on the line, the header goes into the core's map for later calls: "X-Tag:
        // abc" stores X-Tag, and "X-Tag:" removes it.
        Map<String, String> m = s != null ? s.extraHeaders : core().sipExtraHeaders;
        if (v.isEmpty()) m.remove(n);
        else m.put(n, v);
        return true;
    }
    /** A header of the last SIP message received on line. */
    public String API_GetSIPHeader(int line, String name) {
        CallSession s = anySess(line);
        return s == null || s.lastReceived == null || name == null ? "" : s.lastReceived.header(name);
    }
    /** An SDP line added to our SDP on line ("a=..."; a bare text becomes "a=text"); extra 0 adds, -1 removes. */
    public boolean API_SetSDPField(int line, String field, int extra) {
        CallSession s = anySess(line);
        if (s == null || field == null || field.isEmpty()) return false;
        // "sendonly" becomes "a=sendonly", while text already of the form "x=..." with a lowercase
        // letter is kept.
        String l = field.matches("^[a-z]=.*") ? field : "a=" + field;
        // A negative extra removes the line; any other value adds it once, with no duplicates.
        if (extra < 0) s.sdpLines.remove(l);
        else if (!s.sdpLines.contains(l)) s.sdpLines.add(l);
        return true;
    }
    /** From the peer's SDP: the value of the first line starting with field ("c=", "m=audio", "a=rtpmap"; a bare name means "a=name"); a flag attribute gives its name. */
    public String API_GetSDPField(int line, String field) {
        CallSession s = anySess(line);
        if (s == null || field == null || field.isEmpty()) return "";
        // A bare name is looked up as "a=name" and only the first matching line of the peer's SDP
        // counts.
        String f = field.matches("^[a-z]=.*") ? field : "a=" + field;
        for (String l : s.remoteSdp.split("\r?\n")) {
            if (l.startsWith(f)) {
                String v = l.substring(f.length());
                // A line with nothing after the field is a flag attribute, so its text after "a="
                // is returned: field "sendonly" gives "sendonly".
                if (v.trim().isEmpty()) return l.substring(2).trim();
                // One ':' or space after the field is skipped: field "a=rtpmap" on "a=rtpmap:0
                // PCMU/8000" gives "0 PCMU/8000".
                return v.startsWith(":") || v.startsWith(" ") ? v.substring(1).trim() : v.trim();
            }
        }
        return "";
    }
    /** which 0: last received, 1: last sent; part 0 whole, 1 start line and headers, 2 body. */
    public String API_GetSIPMessage(int line, int which, int part) {
        CallSession s = anySess(line);
        if (s == null) return "";
        // which 1 selects the last sent message; any other value the last received one.
        SipStack.Msg m = which == 1 ? s.lastSent : s.lastReceived;
        if (m == null) return "";
        String t = m.toString();
        if (part == 2) return m.body;
        // The header part is the text minus the body's length taken from the end, so it relies on
        // toString ending with the body.
        if (part == 1) return t.substring(0, t.length() - m.body.length());
        return t;
    }
    public String API_GetLastRecInvite() { return core().lastRecInvite; }
    public String API_GetLastSentInvite() { return core().lastSentInvite; }
    /** The RTP header extension (id, mode) the media side sends on line. */
    public boolean API_RTPHeaderExtension(int line, int id, int mode) {
        CallSession s = anySess(line);
        if (s == null) return false;
        // Only stored on the session; the media side reads these values when building packets.
        s.rtpExtId = id;
        s.rtpExtMode = mode;
        return true;
    }
    public boolean API_RTPHeaderExtension(int line, int id, String data) {
        CallSession s = anySess(line);
        if (s == null) return false;
        s.rtpExtId = id;
        // A null data string is stored as empty.
        s.rtpExtData = data == null ? "" : data;
        return true;
    }
    /** ED-137 PTT state and mask the media side puts into its header extension. */
    public boolean API_ED137PTT(int line, int state, int mask) {
        CallSession s = anySess(line);
        if (s == null) return false;
        // State and mask are stored on the session, even when the line holds no active media.
        s.ed137State = state;
        s.ed137Mask = mask;
        return true;
    }
}
