package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class PhoneCore {
    public int aLookupsPending;
    public volatile int aResultReady;
    public boolean accessDenied;
    public quarivia accountHandler;
    public boolean allowHighPorts;
    public boolean allowPrecheck;
    public quarivia api;
    public long apiThreadId;
    public boolean assumePlayAudio;
    public boolean assumeRecordAudio;
    public int audioMode;
    public int autoLayout;
    public int autoLocalPort;
    public String bindAddress = "";
    public String buildId = "";
    public static int buildLevel;
    public String buildName = "";
    public static int chatMode = 1;
    public boolean closing;
    public int collectLogs;
    public String contactList = "";
    public Object currentClip;
    public int debugLevel;
    public int delaySipStart;
    public String detectedPublicIp;
    public int detectedPublicPort;
    public BufferedReader directPreviewErr;
    public BufferedReader directPreviewOut;
    public Process directPreviewProcess;
    public int directPreviewState;
    public String directPreviewTitle = "";
    public String directPreviewTitleCfg = "";
    public int dnsResolverMode;
    public SipStack endpointManager;
    public String existingContacts = "";
    public boolean exiting;
    public int extendedMode;
    public static String fcmServerAddress = "";
    public Object ffmpegCheckLock = new Object();
    public String ffmpegCmdCamera = "";
    public String ffmpegCmdScreen = "";
    public Object ffmpegStopMode;
    public String ffplayCmdDirect = "";
    public String ffplayCmdRemote = "";
    public String ffplayCmdStream = "";
    public Object ffplayStopMode;
    public Quarivia fieldProvider;
    public AsyncTask fileWriteTask;
    public int forcedLocalPort;
    public int gopSize = 25;
    public String h264Level = "";
    public String h264PixFmt = "";
    public String h264Profile = "";
    public int h264ProfileMode;
    public static boolean hardStopRequested;
    public static boolean highPortsEnabled;
    public String lastAHost = "";
    public String lastAResult = "";
    public int lastActivityTime;
    public int lastChatTime;
    public static int lastCheckpoint;
    public int lastLocalPort;
    public long lastReceiveTime;
    public int lastRestartTime;
    public int lastServerChangeTime;
    public String lastSrvHost = "";
    public String lastSrvResult = "";
    public long lastUpdate;
    public int licenseCheck = 1;
    public String licenseExtraText = "";
    public static String licenseKey = "";
    public static String licenseKeyTitle = "license key";
    public String licenseStateText = "";
    public int licenseStatus;
    public static int licenseTier;
    public static String licenseTitle = "License";
    public String licenseUsedBy = "";
    public String localAddrFromGoogle = "";
    public int localAddrLookups;
    public String localIp;
    public Object localPort;
    public int logLevel;
    public Process mainProcess;
    public int maxQueueTicks = 30; // audio queue length in 20 ms packets before trimming
    public int mediaHandlerMode;
    public Mediaench mediaench;
    public static int mediaenchLevel;
    public int mediaenchWaitTime;
    public String missingContacts = "";
    public boolean natCheckFailed;
    public int natCheckPort;
    public long natCheckStartTime;
    public int natCheckState;
    public Object natCheckThread;
    public static int natDetectMode;
    public static int natFlag;
    public int natMatch;
    public int noAnswerCount;
    public String pendingDnsHosts = "";
    public String pendingFiles = "";
    public ArrayList<String> pendingLogs;
    public String pendingLookups = "";
    public int playHeight;
    public int playLeft = -1;
    public int playTest;
    public int playTop = -1;
    public int playWidth;
    public static int portKnockA;
    public static int portKnockB;
    public static int portKnockState;
    public SipMessage portKnocker;
    public int preferredLocalPort;
    public int preferredTransport = -1;
    public boolean presenceEnabled;
    public String presenceServer = "";
    public int previewHeight = -1;
    public int previewLeft = -1;
    public int previewOnTop;
    public int previewTop = -1;
    public int previewWidth = -1;
    public String productName = "Quarivia";
    public String productVersion = "1.0";
    public String publicIp = "";
    public int publicPort;
    public int[] queueProcessTimes;
    public int regState;
    public int registerLogLevel;
    public boolean registering;
    public String remoteVideoTitle = "";
    public String remoteVideoTitleCfg = "";
    public String resolvedDnsHosts = "";
    public int restartReason;
    public boolean ringMuted;
    /** Transport level of this build; from 40 on an account keeps TLS (SipAccount.toEndpoint). */
    public static int runtimeVersion = 40;
    public int sdpMode;
    public static boolean serverAddressChanged;
    public long serverChangeCount;
    public long serverDateCheckTime;
    public String serverDomain = "";
    public int serverMonth;
    public int serverYear;
    public String serviceDomain = "";
    public SipStack sipStack;
    public boolean sipStarted;
    public static boolean skipFfmpegPrecheck;
    public int srvLookupsPending;
    public volatile int srvResultReady;
    public boolean startupDone;
    public static boolean stopPreviousOnCreate;
    public boolean stopping;
    public BufferedReader streamPreviewErr;
    public BufferedReader streamPreviewOut;
    public Process streamPreviewProcess;
    public int streamPreviewState;
    public String streamPreviewTitle = "";
    public String streamPreviewTitleCfg = "";
    public static String stunAddress = "";
    public static String stunAddress2 = "";
    public static int stunPort = 3478;
    public static int stunPort2 = 3478;
    public String stunPublicIp;
    public int stunPublicPort;
    public String stunServer = "";
    public String tcpAddress;
    public Socket tcpSocket;
    public boolean terminating;
    public int testMovie;
    public String tlsStatusText = "";
    public boolean useRandomPort;
    public int videoBorder = 1;
    public String videoDeviceName = "";
    public AsyncTask videoDevicesTask;
    public int videoHeight;
    public String videoInputFile = "";
    public static int videoLevel;
    public int videoLogLevel = 5;
    public int videoMode;
    public int videoOnTop;
    public int videoRate;
    public int videoWidth;
    public boolean wasRegistered;
    public int wasVideoCall = -1;
    public quarivia windowHelper;
    public String workDir;
    public String appTitle() { return String.valueOf(productName); }
    /** True when the phone runs with its window (Quarivia sets itself as fieldProvider when it starts the stack). */
    public boolean canShowDialogs() { return fieldProvider != null; }
    /** The address ("ip:port") in use for a server host: the one recorded, else resolved now and recorded; "" when none. */
    public String currentServerAddress(String host) {
        String a = serverAddresses.get(normalizeServer(host));
        if (a == null) updateServerAddress(host, a = resolveServer(host, -1, "", true), "", -1, -1);
        return a == null ? "" : a;
    }
    /** User of the SIP stack's main account endpoint; with registeredOnly "" unless it is registered. */
    public String getLoginUsername(boolean registeredOnly) {
        CallSession e = sipStack == null ? null : sipStack.mainAccount();
        return e == null || (registeredOnly && e.regState != 1) ? "" : e.fromUser;
    }
    /**
     * True when address names (host equal ignoring case, ports equal when both given) the
     * configured server, domain or proxy; withStack also the servers and proxies of the stack's accounts.
     */
    public boolean isKnownServer(String address, boolean withStack) {
        String a = normalizeServer(address);
        if (a.isEmpty()) return false;
        List<String> known = new ArrayList<>(List.of(getSetting(8422), getSetting(8428), getParameter("proxyAddress")));
        if (withStack && sipStack != null) for (CallSession e : sipStack.snapshot()) if (!e.isCall()) {
            known.add(e.remoteHost);
            known.add(formatAddress(e.proxyAddress, e.proxyPort));
        }
        for (String k : known) {
            String n = normalizeServer(k);
            if (n.isEmpty() || !extractHost(n).equalsIgnoreCase(extractHost(a))) continue;
            int p1 = getPortOrDefault(n, -1), p2 = getPortOrDefault(a, -1);
            if (p1 < 0 || p2 < 0 || p1 == p2) return true;
        }
        return false;
    }
    /** True for a host the phone uses as its SIP server or proxy (settings or stack accounts). */
    public boolean isServerHost(String host) { return isKnownServer(host, true); }
    /** After a server address change (serverChangeCount already raised). */
    public void onServerChanged() {
        log(3, "EVENT,server address change " + serverChangeCount);
    }
    /** The transport a parameter text names ("tcp", "transport=TLS", ";transport=udp" ...), lower case; "" if none. */
    public static String parseParam(String param) {
        if (param == null) return "";
        String p = param.trim().toLowerCase();
        int i = p.indexOf("transport=");
        if (i >= 0) p = p.substring(i + 10).split("[;&,\\s]", 2)[0];
        return p.equals("udp") || p.equals("tcp") || p.equals("tls") ? p : "";
    }
    /** Shows text as the status line: kept in statusText and sent as "STATUS,-1,text". */
    public void showStatus(String text) {
        statusText = text == null ? "" : text;
        log(3, "EVENT,status " + statusText);
        sendEvent("STATUS,-1," + statusText, 0);
    }
    /** Logs a warning and sends it as a notification ("WARNING,..."). */
    public void showWarning(String text) {
        String t = text == null ? "" : text.trim();
        if (!t.toUpperCase().startsWith("WARNING")) t = "WARNING," + t;
        log(2, t);
        sendEvent(t, 0);
    }
    /**
     * Remembers address as the one in use for host; port > 0 replaces its port. transport ("")
     * and protocol (-1) are accepted for the callers' form; the stack takes them from the account.
     */
    public void updateServerAddress(String host, String address, String transport, int port, int protocol) {
        String key = normalizeServer(host);
        if (key.isEmpty()) return;
        if (address == null || address.trim().isEmpty()) serverAddresses.remove(key);
        else serverAddresses.put(key, port > 0 ? joinHostPort(extractHost(address), port) : address.trim());
    }
    // ---- core: foundation ----
    public static volatile PhoneCore instance;
    private static final long TICK_BASE = System.nanoTime();
    /** Settings store; keys compare ignoring case. */
    private final TreeMap<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Keys set in this run; loading a saved file never overrides them. */
    private final Set<String> setKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    public static final String SETTINGS_FILE = "settings.properties";
    /** Number to parameter name, for getSetting(int) and its siblings. */
    public static final Map<Integer, String> SETTING_NAMES = Map.of(
            8422, "serverAddress",  // default SIP server/domain of an account without one
            8428, "domain",         // SIP domain when an account names none (falls back to serverAddress)
            8547, "serverAddress",  // host that makes a server-less account complete
            87157, "pushServer");   // push server address (host[:port])
    private final ArrayDeque<SIPNotification> events = new ArrayDeque<>();
    public static final int MAX_EVENTS = 1000;
    public volatile SIPNotificationListener notificationListener;
    private PrintWriter logWriter;
    private final Object logLock = new Object();
    private String logWriterPath;
    public static final int MAX_PENDING_LOGS = 5000;

    public PhoneCore() {
        workDir = defaultWorkDir();
        pendingLogs = new ArrayList<>();
        productName = "Quarivia SDK";
        productVersion = VERSION;
        instance = this;
    }

    public static String defaultWorkDir() {
        return new File(System.getProperty("user.home"), ".quarivia").getPath() + File.separator;
    }

    public static PhoneCore getInstance() {
        PhoneCore p = instance;
        if (p == null) p = create(null);
        return p;
    }

    public static PhoneCore getDefault() { return getInstance(); }

    /** A new core bound to api (api.common is set too). */
    public static PhoneCore create(quarivia api) {
        PhoneCore p = new PhoneCore();
        if (api != null) p.attach(api);
        return p;
    }

    public void attach(quarivia core) {
        api = core;
        accountHandler = core;
        windowHelper = core;
        if (core != null) core.common = this;
        instance = this;
        if (sipStack == null) sipStack = new SipStack(this);
        endpointManager = sipStack;
        if (core != null) core.sipStack = sipStack;
    }

    public String decode(String text) { return text; }

    // -- logging --
    public void log(int level, String text) {
        if (level <= 1 || level <= logLevel) writeLog(level, text);
    }

    public void logLine(String text) { writeLog(1, text); }

    public void writeLog(int level, String text) {
        try {
            String line = String.format("%tT.%<tL %d [%s] %s", System.currentTimeMillis(), level, Thread.currentThread().getName(), text);
            if (collectLogs > 0) {
                if (pendingLogs == null) pendingLogs = new ArrayList<>();
                synchronized (pendingLogs) {
                    if (pendingLogs.size() >= MAX_PENDING_LOGS) pendingLogs.remove(0);
                    pendingLogs.add(line);
                }
            }
            synchronized (logLock) {
                String path = getLogPath();
                if (logWriter == null || !path.equals(logWriterPath)) {
                    if (logWriter != null) logWriter.close();
                    logWriterPath = path;
                    logWriter = null;
                    File f = new File(path);
                    if (f.getParentFile() != null) f.getParentFile().mkdirs();
                    logWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"), true);
                }
                logWriter.println(line);
            }
            if (level <= 1 && parseBoolOr(getParameter("logToConsole"), false)) System.err.println(line);
        } catch (Throwable t) {
            System.err.println(text);
        }
    }

    public void logError(int level, String text, Throwable t) {
        log(level, "ERROR," + text + (t == null ? "" : ": " + t));
        if (t != null && logLevel >= 5) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            log(5, sw.toString());
        }
    }

    public void reportError(int level, String text, Throwable t) { logError(level, text, t); }

    public void reportException(int level, String text, Throwable t) { logError(level, text, t); }

    public static void logFatal(String text) {
        logStaticError("FATAL," + text, null);
    }

    /** Logs through the current core, or to stderr when there is none. */
    public static void logStaticError(String text, Throwable t) {
        PhoneCore p = instance;
        if (p != null) p.logError(1, text, t);
        else System.err.println("ERROR," + text + (t == null ? "" : ": " + t));
    }

    // -- events --
    /** Queues a notification for API_Poll/API_GetNotification and hands it to the listener. */
    public void sendEvent(String text, int id) {
        if (text == null) return;
        SIPNotification n = new SIPNotification(text, id);
        synchronized (events) {
            if (events.size() >= MAX_EVENTS) events.pollFirst();
            events.addLast(n);
            events.notifyAll();
        }
        noteEvent(n);
        if (logLevel >= 5) log(5, "EVENT,notification " + text);
        SIPNotificationListener l = notificationListener;
        if (l != null) {
            try {
                l.onNotification(n);
            } catch (Throwable t) {
                logError(2, "notification listener", t);
            }
        }
    }

    /** Removes and returns the oldest queued notification, waiting up to waitMs for one. */
    public SIPNotification nextEvent(long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        synchronized (events) {
            while (events.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    events.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return events.pollFirst();
        }
    }

    /** All queued notification texts, one a line ("" when none); clear empties the queue. */
    public String pollEvents(boolean clear, long waitMs) {
        StringBuilder sb = new StringBuilder();
        synchronized (events) {
            if (events.isEmpty() && waitMs > 0) {
                SIPNotification first = nextEvent(waitMs);
                if (first == null) return "";
                events.addFirst(first);
            }
            for (SIPNotification n : events) sb.append(n.text).append("\r\n");
            if (clear) events.clear();
        }
        return sb.toString();
    }

    // -- settings --
    public String getParameter(String key) {
        if (key == null) return "";
        synchronized (settings) {
            String v = settings.get(key.trim());
            return v == null ? "" : v;
        }
    }

    /** Stores a parameter (empty or null value removes it) and applies the ones the core reads. */
    public boolean setParameter(String key, String value) {
        if (key == null || key.trim().isEmpty()) return false;
        key = key.trim();
        if (value == null) value = "";
        synchronized (settings) {
            if (value.isEmpty()) settings.remove(key);
            else settings.put(key, value);
            setKeys.add(key);
        }
        applySetting(key, value);
        return true;
    }

    /** key=value lines (also separated by ';' when no newline is present); false on a bad line. */
    public boolean setParameters(String text) {
        if (text == null) return false;
        String[] items = text.contains("\n") ? text.split("\r?\n") : text.split(";");
        boolean ok = true, any = false;
        for (String item : items) {
            if (item.trim().isEmpty() || item.trim().startsWith("#")) continue;
            int eq = item.indexOf('=');
            if (eq < 1 || item.substring(0, eq).trim().isEmpty()) {
                log(3, "WARNING,bad parameter: " + item);
                ok = false;
                continue;
            }
            any |= setParameter(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
        }
        return ok && any;
    }

    /** Copies settings into the fields the core reads directly. */
    void applySetting(String key, String value) {
        switch (key.toLowerCase()) {
            case "loglevel": logLevel = parseIntOr(value, logLevel); applyLogLevel(); break;
            case "collectlogs": collectLogs = parseIntOr(value, 0); break;
            case "workdir":
                workDir = value.isEmpty() ? defaultWorkDir() : (value.endsWith("/") || value.endsWith(File.separator) ? value : value + File.separator);
                loadSettings();
                break;
            case "delaysipstart": delaySipStart = parseIntOr(value, 0); break;
            case "extendedmode": extendedMode = parseIntOr(value, 0); break;
            case "stoppreviousoncreate": stopPreviousOnCreate = parseBoolOr(value, false); break;
            case "pushserver": fcmServerAddress = value.trim(); break;
            case "dnsresolvermode": dnsResolverMode = parseIntOr(value, 0); break;
            default: break;
        }
    }

    public int getIntSetting(String key, int def) { return parseIntOr(getParameter(key), def); }

    public void setIntSetting(String key, int value) { setParameter(key, intStr(value)); }

    public String getSetting(int id) {
        String name = SETTING_NAMES.get(id);
        if (name == null) return "";
        String v = getParameter(name);
        if (v.isEmpty() && id == 8428) v = getParameter("serverAddress");
        return v;
    }

    public String getSettingText(int id) { return getSetting(id).trim(); }

    /** The setting as host[:port], without scheme or user part. */
    public String getSettingHost(int id) { return normalizeServer(getSetting(id)); }

    public String getSettingString(int id, boolean raw) { return raw ? getSetting(id) : getSetting(id).trim(); }

    public File settingsFile() { return new File(workDir + SETTINGS_FILE); }

    /** Per-line parameters (not saved); line -> key -> value. */
    private final Map<Integer, Map<String, String>> lineSettings = new HashMap<>();

    public boolean setLineParameter(int line, String key, String value) {
        if (key == null || key.trim().isEmpty()) return false;
        synchronized (lineSettings) {
            Map<String, String> m = lineSettings.computeIfAbsent(line, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
            if (value == null || value.isEmpty()) m.remove(key.trim());
            else m.put(key.trim(), value);
        }
        return true;
    }

    /** The line's own value, else the global parameter. */
    public String getLineParameter(int line, String key) {
        synchronized (lineSettings) {
            Map<String, String> m = lineSettings.get(line);
            String v = m == null || key == null ? null : m.get(key.trim());
            if (v != null) return v;
        }
        return getParameter(key);
    }

    /** Loads the saved file of workDir; parameters set in this run keep their values. */
    public boolean loadSettings() {
        File f = settingsFile();
        if (!f.isFile()) return false;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(new InputStreamReader(in, "UTF-8"));
        } catch (Throwable t) {
            logError(2, "load settings", t);
            return false;
        }
        for (String k : p.stringPropertyNames()) {
            boolean keep;
            synchronized (settings) {
                keep = setKeys.contains(k);
                if (!keep) settings.put(k, p.getProperty(k));
            }
            if (!keep && !k.equalsIgnoreCase("workDir")) applySetting(k, p.getProperty(k));
        }
        log(5, "EVENT,settings loaded from " + f);
        return true;
    }

    public boolean saveSettings() {
        Properties p = new Properties();
        synchronized (settings) {
            p.putAll(settings);
        }
        File f = settingsFile();
        try {
            f.getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
                p.store(w, null);
            }
            log(5, "EVENT,settings saved to " + f);
            return true;
        } catch (Throwable t) {
            logError(2, "save settings", t);
            return false;
        }
    }

    public Map<String, String> settingsSnapshot() {
        synchronized (settings) {
            return new TreeMap<>(settings);
        }
    }

    public void clearSettingsMemory() {
        synchronized (settings) {
            settings.clear();
            setKeys.clear();
        }
    }

    // -- text helpers --
    /** Text after the first marker ("" when absent); last=true uses the last marker. */
    public String substringAfter(String text, String marker, boolean last) {
        if (text == null || marker == null) return "";
        int i = last ? text.lastIndexOf(marker) : text.indexOf(marker);
        return i < 0 ? "" : text.substring(i + marker.length());
    }

    /** Text before the first marker (the whole text when absent); last=true uses the last. */
    public String substringBefore(String text, String marker, boolean last) {
        if (text == null) return "";
        if (marker == null) return text;
        int i = last ? text.lastIndexOf(marker) : text.indexOf(marker);
        return i < 0 ? text : text.substring(0, i);
    }

    public String beforeMarker(String text, String marker) { return substringBefore(text, marker, false); }

    public String afterMarker(String text, String marker) { return substringAfter(text, marker, false); }

    /** First token before sep; skipEmpty skips leading separators. */
    public String firstToken(String text, String sep, boolean skipEmpty) {
        if (text == null) return "";
        if (skipEmpty) while (sep.length() > 0 && text.startsWith(sep)) text = text.substring(sep.length());
        return substringBefore(text, sep, false);
    }

    /** The rest after the first token and its separator ("" when there is no separator). */
    public String afterFirstToken(String text, String sep, boolean skipEmpty) {
        if (text == null) return "";
        if (skipEmpty) while (sep.length() > 0 && text.startsWith(sep)) text = text.substring(sep.length());
        return substringAfter(text, sep, false);
    }

    public String replaceText(String text, String from, String to) { return replaceText(text, from, to, true); }

    /** Replaces every occurrence (all=false: only the first). */
    public String replaceText(String text, String from, String to, boolean all) {
        if (text == null) return "";
        if (from == null || from.isEmpty()) return text;
        if (to == null) to = "";
        if (all) return text.replace(from, to);
        int i = text.indexOf(from);
        return i < 0 ? text : text.substring(0, i) + to + text.substring(i + from.length());
    }

    /** Replaces the text between start and end markers (markers kept); unchanged when absent. */
    public String replaceBetween(String text, String start, String end, String value) {
        if (text == null) return "";
        int i = text.indexOf(start);
        if (i < 0) return text;
        i += start.length();
        int j = text.indexOf(end, i);
        if (j < 0) return text;
        return text.substring(0, i) + value + text.substring(j);
    }

    public String replaceBetween(String text, String start, String end, Object value) { return replaceBetween(text, start, end, String.valueOf(value)); }

    /** Joins the non-empty parts split at sep with the new separator. */
    public String replaceSeparators(String text, String sep, String newSep, boolean skipEmpty) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String part : text.split(java.util.regex.Pattern.quote(sep), -1)) {
            if (skipEmpty && part.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(newSep);
            sb.append(part);
        }
        return sb.toString();
    }

    /** Splits a command line at spaces, keeping double-quoted parts together (quotes removed). */
    public String[] splitCommand(String cmd) {
        ArrayList<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, has = false;
        for (char c : (cmd == null ? "" : cmd).toCharArray()) {
            if (c == '"') { quoted = !quoted; has = true; }
            else if (c == ' ' && !quoted) {
                if (has || cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
                has = false;
            } else cur.append(c);
        }
        if (has || cur.length() > 0) out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    private static final String ENCODED_CHARS = "%,;\"";

    private static String percentEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c < 0x21 || c >= 0x7f || ENCODED_CHARS.indexOf(c) >= 0) sb.append(String.format("%%%02X", c));
            else sb.append((char) c);
        }
        return sb.toString();
    }

    private static String percentDecode(String s) {
        if (s == null) return "";
        if (s.indexOf('%') < 0) return s;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] in = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
                out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
                i += 2;
            } else out.write(in[i]);
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Encodes a value so it holds no ',', ';', '"' or blanks. SipAccount's comma form reads every field
     * through decodeValue and then unescapeValue, so the value is %-escaped twice: one decode leaves
     * the once-escaped text, the unescape restores the original.
     */
    public String encodeValue(String value) { return percentEncode(percentEncode(value == null ? "" : value)); }

    /** Undoes one level of %XX escaping (a "user:pass@host" password, a comma-form field). */
    public String decodeValue(String value) { return percentDecode(value); }

    /** Undoes %XX escaping of a URI user part. */
    public String unescapeValue(String value) { return percentDecode(value); }

    // -- numbers --
    public static String intStr(int v) { return Integer.toString(v); }
    public static String intText(int v) { return Integer.toString(v); }
    public static String intToStr(int v) { return Integer.toString(v); }
    public static String intToString(int v) { return Integer.toString(v); }
    public static String numStr(int v) { return Integer.toString(v); }
    public static String longStr(long v) { return Long.toString(v); }
    public static String longStr(int v) { return Integer.toString(v); }
    public static String longText(int v) { return Integer.toString(v); }
    public static String longText(long v) { return Long.toString(v); }
    public static String longToString(long v) { return Long.toString(v); }
    public static String boolStr(boolean v) { return v ? "true" : "false"; }
    public static String boolToString(boolean v) { return v ? "true" : "false"; }

    /** Integer value of text (trimmed, optional sign); def when not a number. */
    public static int parseIntOr(String text, int def) {
        if (text == null) return def;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseInt(String text, int def) { return parseIntOr(text, def); }
    public static int toIntDef(String text, int def) { return parseIntOr(text, def); }
    public static int strToInt(String text) { return parseIntOr(text, 0); }

    /** true/yes/on/1 and false/no/off/0 (any case); def otherwise. */
    public static boolean parseBoolOr(String text, boolean def) {
        if (text == null) return def;
        switch (text.trim().toLowerCase()) {
            case "true": case "yes": case "on": case "1": return true;
            case "false": case "no": case "off": case "0": return false;
            default: return def;
        }
    }

    /** "udp"/0, "tcp"/1, "tls"/2 (any case); -1 (unset) otherwise. */
    public static int parseProtocol(String text) {
        if (text == null) return -1;
        String t = text.trim().toLowerCase();
        if (t.equals("udp") || t.equals("0")) return 0;
        if (t.equals("tcp") || t.equals("1")) return 1;
        if (t.equals("tls") || t.equals("2")) return 2;
        return -1;
    }

    public static String protocolName(int protocol) {
        switch (protocol) {
            case 0: return "UDP";
            case 1: return "TCP";
            case 2: return "TLS";
            default: return "";
        }
    }

    public int randomInt(int min, int max) { return randomRange(min, max); }

    /** Random value in min..max inclusive. */
    public int randomRange(int min, int max) {
        if (max <= min) return min;
        return min + new Random().nextInt(max - min + 1);
    }

    public static byte[] toBytes(String text) { return text == null ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.UTF_8); }

    public static String bytesToString(byte[] data, int offset, int length) {
        if (data == null) return "";
        return new String(data, offset, length, java.nio.charset.StandardCharsets.UTF_8);
    }

    // -- addresses --
    /** Host of "[sip:][user[:pass]@]host[:port][;params]"; def when there is none. */
    public String getHostFromUri(String uri, String def) {
        String h = uriHostPart(uri);
        return h.isEmpty() ? (def == null ? "" : def) : h;
    }

    /** host[:port] part of a URI, without scheme, user, parameters or headers. */
    private String uriHostPart(String uri) {
        if (uri == null) return "";
        String s = stripUriDecor(uri);
        int at = s.lastIndexOf('@');
        if (at >= 0) s = s.substring(at + 1);
        int cut = indexOfAny(s, ";?>");
        if (cut >= 0) s = s.substring(0, cut);
        return s.trim();
    }

    /** Removes display name, angle brackets and a sip:/sips:/tel: scheme. */
    private String stripUriDecor(String uri) {
        String s = uri.trim();
        int lt = s.indexOf('<');
        if (lt >= 0) {
            s = s.substring(lt + 1);
            int gt = s.indexOf('>');
            if (gt >= 0) s = s.substring(0, gt);
        }
        String l = s.toLowerCase();
        if (l.startsWith("sips:")) s = s.substring(5);
        else if (l.startsWith("sip:") || l.startsWith("tel:")) s = s.substring(4);
        return s.trim();
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) if (chars.indexOf(s.charAt(i)) >= 0) return i;
        return -1;
    }

    /** User part (with ":password" if present) of a URI that has '@'; def otherwise. */
    public String getUserFromUri(String uri, String def) {
        if (uri == null) return def == null ? "" : def;
        String s = stripUriDecor(uri);
        int at = s.lastIndexOf('@');
        if (at < 0) return def == null ? "" : def;
        String u = s.substring(0, at).trim();
        return u.isEmpty() ? (def == null ? "" : def) : u;
    }

    /** Display name of "Name <sip:...>" or "\"Name\" <sip:...>"; def when none. */
    public String getDisplayNameFromUri(String uri, String def) {
        if (uri != null) {
            int lt = uri.indexOf('<');
            if (lt > 0) {
                String n = uri.substring(0, lt).trim();
                if (n.length() > 1 && n.startsWith("\"") && n.endsWith("\"")) n = n.substring(1, n.length() - 1).trim();
                if (!n.isEmpty()) return n;
            }
        }
        return def == null ? "" : def;
    }

    /** The host alone (no scheme, user, port or parameters) of an address or URI. */
    public String extractHost(String address) {
        if (address == null) return "";
        String hp = uriHostPart(address);
        if (hp.startsWith("[")) {
            int e = hp.indexOf(']');
            return e > 0 ? hp.substring(1, e) : hp;
        }
        int c = hp.indexOf(':');
        if (c >= 0 && hp.indexOf(':', c + 1) < 0) hp = hp.substring(0, c);
        return hp;
    }

    /** Host part used to compare domains: extractHost, lower case. */
    public String getDomainPart(String address) { return extractHost(address).toLowerCase(); }

    /** The explicit port of host:port (or a URI), def when none. */
    public int getPortOrDefault(String address, int def) {
        if (address == null) return def;
        String hp = uriHostPart(address);
        int c = hp.lastIndexOf(':');
        if (c < 0 || hp.indexOf(':') != c && !hp.startsWith("[")) return def;
        if (hp.startsWith("[") && hp.lastIndexOf(']') > c) return def;
        int p = parseIntOr(hp.substring(c + 1), -1);
        return p > 0 && p < 65536 ? p : def;
    }

    public int extractPort(String address, int def) { return getPortOrDefault(address, def); }
    public int portOf(String address, int def) { return getPortOrDefault(address, def); }

    /** Port of the address, 5060 when it names none. */
    public int parsePort(String address) { return getPortOrDefault(address, 5060); }

    /** Explicit port, else 5061 for sips:/tls: addresses, else 5060. */
    public int detectPort(String address) {
        int p = getPortOrDefault(address, -1);
        if (p > 0) return p;
        String l = address == null ? "" : address.trim().toLowerCase();
        if (l.startsWith("sips:") || l.startsWith("tls:") || l.contains("transport=tls")) return 5061;
        return 5060;
    }

    public boolean hasPortSuffix(String address) { return getPortOrDefault(address, -1) > 0; }
    public boolean hasPort(String address) { return hasPortSuffix(address); }

    public String stripPort(String address) { return extractHost(address); }

    public String ipOf(String address) { return extractHost(address); }

    /** A host name or IP address, optionally with :port; no blanks, '@' or '/'. */
    public static boolean isValidHost(String host) {
        if (host == null) return false;
        String h = host.trim();
        if (h.length() < 1 || h.length() > 255) return false;
        if (h.startsWith("[")) return h.indexOf(']') > 1;
        int c = h.lastIndexOf(':');
        if (c >= 0 && h.indexOf(':') == c) {
            int p = parseIntOr(h.substring(c + 1), -1);
            if (p < 1 || p > 65535) return false;
            h = h.substring(0, c);
        }
        if (h.isEmpty() || h.startsWith(".") || h.startsWith("-")) return false;
        if (h.indexOf(':') >= 0) return isIpv6(h);
        for (char ch : h.toCharArray()) if (!(Character.isLetterOrDigit(ch) || ch == '.' || ch == '-' || ch == '_')) return false;
        return true;
    }

    private static boolean isIpv6(String s) {
        if (!s.matches("[0-9a-fA-F:.]+") || s.indexOf(':') < 0) return false;
        try {
            return InetAddress.getByName(s) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    /** A literal IPv4 (dotted quad) or IPv6 address. */
    public boolean isValidIp(String ip) {
        if (ip == null) return false;
        String s = ip.trim();
        if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
        if (s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            for (String part : s.split("\\.")) if (Integer.parseInt(part) > 255) return false;
            return true;
        }
        return isIpv6(s);
    }

    public boolean isIpAddress(String address) { return isValidIp(address); }

    /** A usable (non-wildcard) IP address, optionally with :port (as resolveServer answers). */
    public boolean isValidAddress(String address) {
        if (getPortOrDefault(address, -1) > 0) address = extractHost(address);
        return isValidIp(address) && !address.trim().equals("0.0.0.0");
    }

    /** Server as host[:port]: scheme, user, parameters and blanks removed, lower case host. */
    public String normalizeServer(String server) {
        if (server == null) return "";
        String s = server.trim();
        String l = s.toLowerCase();
        for (String pre : new String[] {"udp:", "tcp:", "tls:"}) if (l.startsWith(pre)) s = s.substring(4);
        s = uriHostPart(s);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.toLowerCase();
    }

    /** Address trimmed; maxLen > 0 cuts it at that length; stripPort drops a port. */
    public String normalizeAddress(String address, int maxLen, boolean stripPort) {
        if (address == null) return "";
        String s = address.trim();
        if (s.startsWith("/")) s = s.substring(1);
        if (stripPort) s = extractHost(s);
        if (maxLen > 0) {
            // a textual IP is cut at its first non address character
            int i = 0;
            while (i < s.length() && i < maxLen * 4 && (Character.isLetterOrDigit(s.charAt(i)) || ".:[]-".indexOf(s.charAt(i)) >= 0)) i++;
            s = s.substring(0, i);
        }
        return s;
    }

    public String formatAddress(String host, int port) { return joinHostPort(host, port); }
    public String hostPort(String host, int port) { return joinHostPort(host, port); }

    /** host:port ([v6]:port); host alone when port is not positive. */
    public String joinHostPort(String host, int port) {
        if (host == null) host = "";
        if (port <= 0) return host;
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
        return host + ":" + port;
    }

    // -- time --
    /** Milliseconds of a monotonic clock as int (differences stay right across wrap). */
    public static int now() { return (int) getTickCount(); }

    public static long currentTimeMs() { return System.currentTimeMillis(); }

    /** Milliseconds since the class was loaded (monotonic, starts at 1). */
    public static long getTickCount() { return (System.nanoTime() - TICK_BASE) / 1000000L + 1; }

    public static long currentTimestamp() { return System.currentTimeMillis(); }

    public static void sleep(int ms) { sleepMs(ms); }

    /** false when interrupted. */
    public static boolean sleepMs(long ms) {
        try {
            if (ms > 0) Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // -- files (relative names are under workDir) --
    public File resolveFile(String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(workDir + name);
    }

    public boolean fileExists(String name) { return name != null && resolveFile(name).exists(); }

    public void deleteFile(String name) {
        if (name != null && !resolveFile(name).delete() && logLevel >= 5) log(5, "EVENT,not deleted " + name);
    }

    /** Text of the file, "" when it can't be read; logErrors reports a failure. */
    public String readFile(String name, boolean logErrors) {
        try {
            return new String(java.nio.file.Files.readAllBytes(resolveFile(name).toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Throwable t) {
            if (logErrors) logError(3, "read file " + name, t);
            return "";
        }
    }

    public void writeFile(String content, String name) { writeTextFile(content, name, false); }

    public void writeTextFile(String content, String name, boolean append) {
        try {
            File f = resolveFile(name);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f, append), "UTF-8")) {
                w.write(content == null ? "" : content);
            }
        } catch (Throwable t) {
            logError(2, "write file " + name, t);
        }
    }

    public void writeBinaryFile(byte[] data, int length, String name) {
        try {
            File f = resolveFile(name);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            try (OutputStream o = new FileOutputStream(f)) {
                if (data != null) o.write(data, 0, Math.min(length < 0 ? data.length : length, data.length));
            }
        } catch (Throwable t) {
            logError(2, "write file " + name, t);
        }
    }

    // -- threads, platform --
    public static boolean isLinux() { return System.getProperty("os.name", "").toLowerCase().contains("linux"); }
    public static boolean isWindows() { return System.getProperty("os.name", "").toLowerCase().contains("windows"); }
    public boolean isMac() { return System.getProperty("os.name", "").toLowerCase().contains("mac"); }

    public void setThreadName(String name) {
        Thread.currentThread().setName(name);
    }

    /** Names the current thread and logs it at level 5. */
    public void registerThread(String name) {
        setThreadName(name);
        if (logLevel >= 5) log(5, "EVENT,thread started: " + name);
    }

    public void tagMediaThread(String name) { tagThread(name, Thread.MAX_PRIORITY - 1); }
    public void tagRealtimeThread(String name) { tagThread(name, Thread.MAX_PRIORITY); }
    public void tagBackgroundThread(String name) { tagThread(name, Thread.MIN_PRIORITY + 1); }

    private void tagThread(String name, int priority) {
        try {
            setThreadName(name);
            Thread.currentThread().setPriority(priority);
        } catch (Throwable t) {
        }
    }

    public void traceTask(String name) {
        if (logLevel >= 9) log(9, "EVENT,task " + name);
    }

    // -- directories --
    public String getWorkDir() { return workDir; }

    /** Setting "altWorkDir", default a quarivia folder in the temp directory. */
    public String getAltWorkDir() {
        String v = getParameter("altWorkDir");
        if (v.isEmpty()) v = new File(System.getProperty("java.io.tmpdir"), "quarivia").getPath();
        return v.endsWith(File.separator) ? v : v + File.separator;
    }

    /** Setting "binDir", default the folder the classes were loaded from. */
    public String getBinDir() {
        String v = getParameter("binDir");
        if (v.isEmpty()) {
            try {
                File f = new File(PhoneCore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                v = (f.isFile() ? f.getParentFile() : f).getPath();
            } catch (Throwable t) {
                v = System.getProperty("user.dir");
            }
        }
        return v.endsWith(File.separator) ? v : v + File.separator;
    }

    /** Setting "logPath", default quarivia.log in the work directory. */
    public String getLogPath() {
        String v = getParameter("logPath");
        return v.isEmpty() ? workDir + "quarivia.log" : v;
    }

    // -- lifecycle --
    public static final String VERSION = "1.0.0";
    public SSLContext sslContext;
    private final Object stateLock = new Object();
    public volatile boolean idle;
    /** Last disconnect reason by line and call-id (from STATUS ...,Finished events); key "" = last. */
    private final Map<String, String> discReasons = new HashMap<>();
    public int connectedCalls;
    public boolean ratingRequested;
    public String lastSsid = "";
    public boolean networkChanged;

    int moduleStatus() { return api == null ? 0 : api.modulestatus; }

    void setModuleStatus(int status) {
        synchronized (stateLock) {
            if (api != null) api.modulestatus = status;
            stateLock.notifyAll();
        }
    }

    /** Second init step (TASK_COMMON_INIT2): SIP stack pre-init, then the NAT check when it is on. */
    public void commonInit2() {
        try {
            applyLogLevel();
            if (sipStack != null) {
                AsyncTask pre = new AsyncTask(this, AsyncTask.TASK_MAIN_LOGIC_PREINIT);
                pre.join(10000);
            }
            startNatCheck();
            log(3, "EVENT,common init done");
        } catch (Throwable t) {
            logError(1, "commonInit2", t);
        }
    }

    /**
     * Startup work of TASK_DELAYED_STARTUP_TASKS; phase 1 queues the licence check when it is on and,
     * with the window, asks for a key before the task shows the licence notices.
     */
    public void runStartupTasks(int phase, boolean force) {
        log(5, "EVENT,startup tasks " + phase);
        AsyncTask check = phase == 1 && (licenseCheck > 0 || force) && !exiting ? new AsyncTask(this, AsyncTask.TASK_CHECK_LICENSE, getParameter("licenseKey")) : null;
        if (phase == 1 && !exiting) startNetTasks();
        if (phase == 1 && !exiting && checkFfmpegBinaries(false, true).isEmpty()) new AsyncTask(this, AsyncTask.TASK_CHECK_FFMPEG_BIN, 1);
        if (check != null && canShowDialogs()) fieldProvider.askLicenseKey(check);
    }

    /** TASK_API_STOP. */
    public void apiStop(QuariviaClient client, int hard, int graceful, int flags) {
        stopStack(client, hard, graceful, flags);
    }

    /** TASK_API_EXIT: stop (unregistering when graceful), then the core is done for good. */
    public void apiExit(QuariviaClient client, boolean graceful) {
        stopStack(client, -1, graceful ? 1 : 0, 0);
        exiting = true;
        setModuleStatus(8);
        synchronized (logLock) {
            if (logWriter != null) logWriter.close();
            logWriter = null;
        }
        if (client != null) client.release();
    }

    /**
     * Stops the stack: hard == 1, graceful == 0 or a requested hard stop skip the unregister; ends
     * calls, closes the SIP sockets and threads, then lets API_WaitFor return. Safe when not started.
     */
    public void stopStack(QuariviaClient client, int hard, int graceful, int flags) {
        synchronized (stateLock) {
            int st = moduleStatus();
            if (st == 6 || st >= 7) {
                while (moduleStatus() == 6) {
                    try {
                        stateLock.wait(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                return;
            }
        }
        boolean quick = hard == 1 || graceful == 0 || hardStopRequested;
        stopping = true;
        closing = true;
        setModuleStatus(6);
        log(2, "EVENT,stack stopping (" + (quick ? "quick" : "unregister") + ", api " + quarivia.stopfromapi + ")");
        try {
            stopNetTasks();
            natCheckThread = null;
            if (sipStack != null) {
                try {
                    sipStack.shutdown(!quick);
                } catch (Throwable t) {
                    logError(2, "sip shutdown", t);
                }
                sipStack.stop();
            }
        } catch (Throwable t) {
            logError(2, "stop stack", t);
        }
        terminating = true;
        sipStarted = false;
        startupDone = false;
        setModuleStatus(7);
        log(2, "EVENT,stack stopped");
    }

    /** Blocks until the stack is not running (never started and no stop asked, or stopped); ms <= 0 waits without limit. */
    public boolean waitStopped(long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (stateLock) {
            while (true) {
                int st = moduleStatus();
                if (st == 0 && !stopping || st >= 7) return true;
                long left = ms > 0 ? end - System.currentTimeMillis() : 1000;
                if (left <= 0) return false;
                try {
                    stateLock.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
    }

    public boolean isRunning() {
        int st = moduleStatus();
        return st >= 1 && st < 6;
    }

    public void applyLogLevel() {
        debugLevel = logLevel;
        registerLogLevel = logLevel;
        videoLogLevel = logLevel;
        if (collectLogs > 0 && pendingLogs == null) pendingLogs = new ArrayList<>();
        synchronized (settings) {
            settings.put("logLevel", intStr(logLevel));
        }
    }

    // -- settings files and ids --
    /** 1 removes the saved file, 2 clears the settings in memory, any other value does both. */
    public boolean deleteSettings(int option) {
        boolean ok = true;
        if (option != 2) {
            File f = settingsFile();
            ok = !f.exists() || f.delete();
        }
        if (option != 1) clearSettingsMemory();
        log(3, "EVENT,settings deleted (" + option + ")");
        return ok;
    }

    /** Hash of all settings; changes whenever one changes. */
    public String getConfigHash() {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, String> e : settingsSnapshot().entrySet())
                md.update((e.getKey().toLowerCase() + "=" + e.getValue() + "\n").getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.substring(0, 16);
        } catch (Exception e) {
            return "";
        }
    }

    /** 1 when signalling uses TLS (the "transport" setting or a TLS account), else 0. */
    public int isEncrypted() {
        return parseProtocol(getParameter("transport")) == 2 || preferredTransport == 2 ? 1 : 0;
    }

    /** Random id kept in the work directory, so stable per work directory. */
    public synchronized String getDeviceId() {
        File f = new File(workDir + "deviceid");
        String id = readFile(f.getPath(), false).trim();
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            writeFile(id, f.getPath());
        }
        return id;
    }

    /** Per-user device id: hash of the device id and the configured user name. */
    public String getUDeviceId() {
        try {
            byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest((getDeviceId() + ":" + getParameter("username")).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", h[i]));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Hardware address of the first up, non-loopback interface that has one ("" when none). */
    public String getMac() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                byte[] a = ni.getHardwareAddress();
                if (a == null || a.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : a) sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
                return sb.toString();
            }
        } catch (Throwable t) {
            logError(4, "getMac", t);
        }
        return "";
    }

    /** Records the Wi-Fi network name; a change while running marks the network as changed. */
    public boolean setSsid(String ssid) {
        if (ssid == null) ssid = "";
        if (!lastSsid.isEmpty() && !lastSsid.equals(ssid) && isRunning()) {
            networkChanged = true;
            log(3, "EVENT,network changed from " + lastSsid + " to " + ssid);
        }
        lastSsid = ssid;
        setParameter("ssid", ssid);
        return true;
    }

    // -- status --
    /** Network reachable: an up non-loopback interface, or a loopback server address. */
    public boolean networkReachable() {
        try {
            String host = extractHost(getParameter("serverAddress"));
            if (!host.isEmpty() && (host.startsWith("127.") || host.equals("::1") || host.equalsIgnoreCase("localhost"))) return true;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) return true;
        } catch (Throwable t) {
            logError(4, "network check", t);
        }
        return false;
    }

    /** 0 no network, 1 network but the stack is not running, 2 running, 3 running and registered. */
    public int getOnlineState() {
        if (!networkReachable()) return 0;
        if (!isRunning() || !startupDone) return 1;
        return api != null && api.API_IsRegistered() ? 3 : 2;
    }

    /** Status id of the whole stack; the texts are in globalStatusText. */
    public int getGlobalStatusId() {
        int st = moduleStatus();
        if (st >= 8) return 8;
        if (st == 7) return 7;
        if (st == 6 || stopping && st > 0) return 6;
        if (st == 0) return 0;
        if (!startupDone) return 1;
        if (sipStack != null && sipStack.hasCallInProgress()) return 5;
        if (api != null && api.API_IsRegistered()) return 4;
        if (registering) return 3;
        return 2;
    }

    public static String globalStatusText(int id) {
        switch (id) {
            case 0: return "Not started";
            case 1: return "Starting";
            case 2: return "Started";
            case 3: return "Registering";
            case 4: return "Registered";
            case 5: return "In call";
            case 6: return "Stopping";
            case 7: return "Stopped";
            default: return "Exited";
        }
    }

    /** Keeps what status events say: disconnect reasons and connected-call counts. */
    void noteEvent(SIPNotification n) {
        if (!n.type.equalsIgnoreCase("STATUS")) return;
        String state = n.getField(1);
        if (state.equalsIgnoreCase("Speaking")) connectedCalls++;
        if (state.equalsIgnoreCase("Finished")) {
            String reason = n.getField(4);
            synchronized (discReasons) {
                discReasons.put("", reason);
                discReasons.put(n.getField(0), reason);
                if (!n.getField(3).isEmpty()) discReasons.put(n.getField(3), reason);
            }
        }
    }

    /** Disconnect reason kept for a line or call-id ("" or null: the last one). */
    public String getDiscReasonText(String lineOrCallId) {
        synchronized (discReasons) {
            String r = discReasons.get(lineOrCallId == null ? "" : lineOrCallId.trim());
            return r == null ? "" : r;
        }
    }

    /** Once per work directory, after "ratingAfterCalls" (default 5) connected calls. */
    public boolean needRatingRequest() {
        if (ratingRequested || parseBoolOr(getParameter("ratingRequested"), false)) return false;
        if (connectedCalls < getIntSetting("ratingAfterCalls", 5)) return false;
        ratingRequested = true;
        setParameter("ratingRequested", "true");
        saveSettings();
        return true;
    }

    /** 0 no; 1 the network changed; 2 the server address changed; 3 the SIP stack should listen but does not. */
    public int shouldReset() {
        if (!isRunning()) return 0;
        if (networkChanged) return 1;
        if (serverAddressChanged) return 2;
        if (startupDone && delaySipStart < 1 && sipStack != null && !sipStarted) return 3;
        return 0;
    }

    public boolean shouldResetBeforeCall() {
        return shouldReset() > 0 && (sipStack == null || !sipStack.hasCallInProgress());
    }

    /** idle: the application is in the background; returns whether the state changed. */
    public boolean setIdle(boolean enable, int reason, boolean notify) {
        boolean changed = idle != enable;
        idle = enable;
        if (changed && logLevel >= 4) log(4, "EVENT,idle " + enable + " (" + reason + ")");
        return changed || notify;
    }

    public boolean isIdle() { return idle; }

    /** 1 when the user may enter a licence key now (a licence problem and no key stored), else 0. */
    public int canShowLicKeyInput() {
        if (licenseCheck < 1 || licenseStatus < 1) return 0;
        if (licenseStatus == 3 || licenseStatus == 4) return 0;
        return licenseKey == null || licenseKey.length() < 3 ? 1 : 0;
    }

    // ---- video ----
    public String ffmpegPath = "ffmpeg";
    public String ffplayPath = "ffplay";
    /** ffmpeg path found by the last check, "" when none was found; null before any check. */
    String ffmpegFound;
    /** -1 not checked yet, 0 no ffmpeg, 1 found. */
    static int videoBinaries = -1;
    CallListener phoneListener;
    String videoDevices = "";
    int previewPort;

    /** Reads the video settings into the fields the video tasks use; makes the test movie when one is asked for. */
    public void videoSettings() {
        ffmpegPath = orText(getParameter("ffmpegPath"), "ffmpeg");
        ffplayPath = orText(getParameter("ffplayPath"), "ffplay");
        testMovie = getIntSetting("testMovie", 0);
        videoInputFile = getParameter("videoInputFile");
        videoDeviceName = getParameter("videoDeviceName");
        videoLevel = getIntSetting("videoLevel", 0);
        videoMode = getIntSetting("videoMode", 0);
        videoLogLevel = getIntSetting("videoLogLevel", 5);
        videoWidth = getIntSetting("videoWidth", 0);
        videoHeight = getIntSetting("videoHeight", 0);
        videoBorder = getIntSetting("videoBorder", 1);
        videoOnTop = getIntSetting("videoOnTop", 0);
        previewOnTop = getIntSetting("previewOnTop", 0);
        playWidth = getIntSetting("playWidth", 0);
        playHeight = getIntSetting("playHeight", 0);
        playLeft = getIntSetting("playLeft", -1);
        playTop = getIntSetting("playTop", -1);
        previewWidth = getIntSetting("previewWidth", -1);
        previewHeight = getIntSetting("previewHeight", -1);
        previewLeft = getIntSetting("previewLeft", -1);
        previewTop = getIntSetting("previewTop", -1);
        autoLayout = getIntSetting("autoLayout", 0);
        playTest = getIntSetting("playTest", 0);
        gopSize = getIntSetting("gopSize", 25);
        h264ProfileMode = getIntSetting("h264ProfileMode", 0);
        h264Profile = getParameter("h264Profile");
        h264PixFmt = getParameter("h264PixFmt");
        h264Level = getParameter("h264Level");
        ffmpegCmdCamera = getParameter("ffmpegCmdCamera");
        ffmpegCmdScreen = getParameter("ffmpegCmdScreen");
        ffplayCmdDirect = getParameter("ffplayCmdDirect");
        ffplayCmdRemote = getParameter("ffplayCmdRemote");
        ffplayCmdStream = getParameter("ffplayCmdStream");
        remoteVideoTitleCfg = getParameter("remoteVideoTitle");
        directPreviewTitleCfg = getParameter("directPreviewTitle");
        streamPreviewTitleCfg = getParameter("streamPreviewTitle");
        // A test movie (testMovie seconds long, or videoInputFile "true") lives in the work dir.
        if (testMovie > 0 && videoInputFile.length() < 1 || videoInputFile.equalsIgnoreCase("true")) {
            String movie = videoFile("movie.mkv");
            if (!new File(movie).exists()) {
                int secs = testMovie > 1 ? testMovie : 30;
                runTool(new String[]{ffmpegPath, "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                        "-t", "" + secs, "-c:v", "libx264", "-pix_fmt", "yuv420p", movie}, 120000);
            }
            videoInputFile = movie.contains(" ") ? "\"" + movie + "\"" : movie;
        }
    }

    static String orText(String value, String def) {
        return value == null || value.length() < 1 ? def : value;
    }

    /** A file of the video code in the work directory. */
    String videoFile(String name) {
        String dir = workDir == null || workDir.length() < 1 ? "." : workDir;
        return new File(dir, name).getPath();
    }

    /** Runs a command, waits up to timeoutMs and returns its output (stdout and stderr), or null if it could not run. */
    String runTool(String[] cmd, long timeoutMs) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            File out = File.createTempFile("video", ".out");
            pb.redirectOutput(out);
            Process p = pb.start();
            if (!p.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) p.destroyForcibly();
            String text = new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8");
            out.delete();
            return text;
        } catch (Throwable t) {
            log(5, "EVENT,video tool failed: " + cmd[0] + " " + t);
            return null;
        }
    }

    /**
     * Finds ffmpeg and ffplay (settings ffmpegPath/ffplayPath, else the PATH). cachedOnly returns
     * the last result without running anything; report sends VIDEO,BINARIES,ffmpeg,ffplay.
     * Returns the ffmpeg path, "" when it is missing.
     */
    public String checkFfmpegBinaries(boolean report, boolean cachedOnly) {
        if (cachedOnly) return ffmpegFound == null ? "" : ffmpegFound;
        videoSettings();
        String a = runTool(new String[]{ffmpegPath, "-version"}, 10000);
        String b = runTool(new String[]{ffplayPath, "-version"}, 10000);
        ffmpegFound = a != null && a.startsWith("ffmpeg version") ? ffmpegPath : "";
        String play = b != null && b.startsWith("ffplay version") ? ffplayPath : "";
        videoBinaries = ffmpegFound.length() > 0 ? 1 : 0;
        log(5, "EVENT,video binaries ffmpeg: " + ffmpegFound + " ffplay: " + play);
        if (report) sendEvent("VIDEO,BINARIES," + ffmpegFound + "," + play, 247);
        return ffmpegFound;
    }

    /** True unless a binary check ran and found no ffmpeg. */
    public static boolean videoSupported() {
        return videoBinaries != 0;
    }

    public void precheckVideoDevices(int mode) {
        if (videoDevicesTask == null) videoDevicesTask = new AsyncTask(this, AsyncTask.TASK_GET_VIDEO_DEVICES, mode);
    }

    /** Camera names, one a line (\r\n): /dev/video* on Linux, else as ffmpeg lists them. */
    public String getVideoDeviceList(int mode, boolean refresh, String who) {
        if (!refresh && videoDevices.length() > 0) return videoDevices;
        StringBuilder sb = new StringBuilder();
        if (isLinux()) {
            String[] names = new File("/dev").list();
            if (names != null) {
                Arrays.sort(names);
                for (String n : names) if (n.startsWith("video")) sb.append("/dev/").append(n).append("\r\n");
            }
        } else {
            String out = runTool(new String[]{ffmpegPath, "-hide_banner", "-list_devices", "true", "-f", isWindows() ? "dshow" : "avfoundation", "-i", "dummy"}, 10000);
            for (String line : (out == null ? "" : out).split("\n")) {
                int q = line.indexOf('"');
                if (q >= 0 && line.lastIndexOf('"') > q && !line.contains("Alternative name") && !line.contains("(audio)"))
                    sb.append(line, q + 1, line.lastIndexOf('"')).append("\r\n");
            }
        }
        videoDevices = sb.toString();
        return videoDevices;
    }

    public void refreshVideoDevices() {
        String list = getVideoDeviceList(0, true, "refresh");
        sendEvent("VIDEO,DEVICES," + list.trim().replace("\r\n", ";"), 248);
    }

    /** The local port the stream preview listens on (setting videoPort, else a free port). */
    public int videoPort() {
        if (previewPort < 1) {
            previewPort = getIntSetting("videoPort", 0);
            if (previewPort < 1) previewPort = freeUdpPort();
        }
        return previewPort;
    }

    /** A free even UDP port whose next port (RTCP) is free too. */
    static int freeUdpPort() {
        for (int i = 0; i < 50; i++) {
            try (DatagramSocket s = new DatagramSocket(0)) {
                int p = s.getLocalPort();
                if (p % 2 != 0 || p > 65000) continue;
                try (DatagramSocket s2 = new DatagramSocket(p + 1)) {
                    return p;
                }
            } catch (Throwable t) {
            }
        }
        return 0;
    }

    static final String[] VIDEO_CODECS = {"H264", "MP4V-ES", "H263", "H261", "theora", "VP8", "", "MPV", "VP9", "H265"};

    /** Codec ids: -1020 H264 ... -1029 H265, as the ffmpeg start picks its encoder by them. */
    public String codecName(int id) {
        int i = -1020 - id;
        return i >= 0 && i < VIDEO_CODECS.length ? VIDEO_CODECS[i] : "";
    }

    /** A codec is written as "payload name/rate" (an rtpmap value), e.g. "126 H264/90000". */
    public int codecIdOf(Object codec) {
        String s = String.valueOf(codec);
        String name = s.substring(s.indexOf(' ') + 1).split("/")[0];
        for (int i = 0; i < VIDEO_CODECS.length; i++)
            if (VIDEO_CODECS[i].length() > 0 && VIDEO_CODECS[i].equalsIgnoreCase(name)) return -1020 - i;
        return -1020;
    }

    public int payloadOf(Object codec) {
        return parseIntOr(String.valueOf(codec).split(" ")[0], getIntSetting("videoPayload", 126));
    }

    /** Video of the last call that started it; the reader tasks fall back to it without an active session. */
    CallListener lastVideo;

    public CallListener defaultListener(int line) {
        CallListener v = lastVideo;
        if (v != null && v.session != null && v.session.state < 15 && (v.state > 0 && v.state < 6 || v.playState > 0 && v.playState < 6)) return v;
        if (phoneListener == null) phoneListener = new CallListener(this, null);
        return phoneListener;
    }

    public boolean isProcessAlive(Process p) {
        return p != null && p.isAlive();
    }

    public void destroyProcess(Process p, boolean force) {
        if (p == null) return;
        if (force) p.destroyForcibly();
        else p.destroy();
    }

    /**
     * Asks the process to end (TASK_PROCESS_DESTROY, left out when mode is "kill"); if it still
     * runs 5 s later, TASK_PROCESS_DESTROY2 kills the strays named name and forces it.
     */
    public void stopProcess(Process p, Object mode, String name) {
        if (p == null) return;
        if (!"kill".equals(mode)) new AsyncTask(this, AsyncTask.TASK_PROCESS_DESTROY, p);
        new AsyncTask(this, AsyncTask.TASK_PROCESS_DESTROY2, p, name);
    }

    /** Child processes of this program named name that no video listener still holds. */
    List<ProcessHandle> strayProcesses(String name) {
        HashSet<Long> held = new HashSet<>();
        synchronized (CallListener.ALL) {
            for (CallListener l : CallListener.ALL.keySet())
                for (Process p : new Process[]{l.process, l.playProcess, l.phone.directPreviewProcess, l.phone.streamPreviewProcess})
                    if (p != null) held.add(p.pid());
        }
        ArrayList<ProcessHandle> list = new ArrayList<>();
        ProcessHandle.current().children().forEach(h -> {
            String cmd = new File(h.info().command().orElse("")).getName();
            if (!held.contains(h.pid()) && (cmd.equals(name) || cmd.equals(name + ".exe"))) list.add(h);
        });
        return list;
    }

    public boolean isProcessRunning(String name) {
        return !strayProcesses(name).isEmpty();
    }

    public void killProcess(String name) {
        for (ProcessHandle h : strayProcesses(name)) h.destroyForcibly();
    }

    // ---- messaging, presence, contacts, lists, voicemail ----
    private Messaging messaging;

    public synchronized Messaging messaging() {
        if (messaging == null) messaging = new Messaging(this);
        return messaging;
    }

    /** True when an incoming call from user is to be refused (blacklist, unless whitelisted). */
    public boolean isBlacklisted(String user) {
        return messaging().isBlacklisted(user);
    }

    // ---- audio ----
    /** Audio of calls and sounds: 8 kHz 16-bit mono little-endian PCM. */
    public static final javax.sound.sampled.AudioFormat CALL_FORMAT = new javax.sound.sampled.AudioFormat(8000f, 16, 1, true, false);
    /** Settings naming the sound device (Java Sound mixer) by direction: 0 input, 1 output, 2 ringer. */
    public static final String[] AUDIO_DEVICE_KEYS = {"recordDevice", "playbackDevice", "ringerDevice"};
    /** Global gains in percent of 50 (50 = unchanged, 0 = silent, 100 = double). */
    public volatile int volumeIn = 50, volumeOut = 50;
    /** Per line gains {in, out}, same scale, applied on top of the global ones. */
    public final Map<Integer, int[]> lineVolumes = new java.util.concurrent.ConcurrentHashMap<>();
    public boolean speakerMode;
    public volatile String lastRecFileName = "";
    /** Finished recordings of this run (full paths), for deleteRecFiles and uploadRecFiles. */
    public final List<String> recFiles = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Record every call (API_VoiceRecord() or the setting "voiceRecord"). */
    public volatile boolean recordAllCalls;
    /** Recording asked for a line before its media started: line (-1 next call) to file name. */
    final Map<Integer, String> pendingRecordings = new java.util.concurrent.ConcurrentHashMap<>();
    public String mixerInfoText = "";
    public volatile String lastAudioReport = "";
    private final List<CallSession> mediaSessionList = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Calls whose media runs. */
    public List<CallSession> mediaSessions() { return mediaSessionList; }

    /** The call with media on line, or for line < 1 the first one; null if none. */
    public CallSession mediaSession(int line) {
        for (CallSession s : mediaSessionList) {
            if (line < 1 || s.line == line) return s;
        }
        return null;
    }

    /** Play (output) or record gain of a line: global volume times line volume. */
    public double audioGain(int line, boolean output) {
        int[] v = lineVolumes.get(line);
        int lv = v == null ? 50 : v[output ? 1 : 0];
        return (output ? volumeOut : volumeIn) / 50.0 * lv / 50.0;
    }

    public boolean setVolume(int line, int level, int direction) {
        if (level < 0 || level > 100 || direction < 0 || direction > 1) return false;
        if (line < 0) {
            if (direction == 0) volumeIn = level; else volumeOut = level;
        } else {
            lineVolumes.computeIfAbsent(line, k -> new int[] {50, 50})[direction] = level;
        }
        if (logLevel >= 5) log(5, "EVENT, volume line " + line + " dir " + direction + " " + level);
        return true;
    }

    public int getVolume(int line, int direction) {
        int[] v = lineVolumes.get(line);
        if (line >= 0 && v != null) return v[direction == 0 ? 0 : 1];
        return direction == 0 ? volumeIn : volumeOut;
    }

    /** Speaker mode plays calls on the ringer device when one is chosen; audioMode 2 (speaker) or 4. */
    public boolean setSpeakerMode(boolean enabled) {
        speakerMode = enabled;
        if (enabled) audioMode = 2;
        else if (audioMode == 2) audioMode = 4;
        if (logLevel >= 5) log(5, "EVENT, speaker mode " + enabled);
        return true;
    }

    /** Input [0] and output [1] mixers of CALL_FORMAT as TASK_GET_MIXER_INFO last found them. */
    final javax.sound.sampled.Mixer.Info[][] callMixers = new javax.sound.sampled.Mixer.Info[2][];

    /** Mixers that offer an input (output = false) or output line of CALL_FORMAT; the first look runs TASK_GET_MIXER_INFO. */
    javax.sound.sampled.Mixer.Info[] audioMixers(boolean output) {
        if (callMixers[0] == null) new AsyncTask(this, AsyncTask.TASK_GET_MIXER_INFO).waitUpTo(5000);
        javax.sound.sampled.Mixer.Info[] r = callMixers[output ? 1 : 0];
        return r == null ? new javax.sound.sampled.Mixer.Info[0] : r;
    }

    javax.sound.sampled.Mixer.Info[] scanMixers(boolean output) {
        javax.sound.sampled.Line.Info li = new javax.sound.sampled.DataLine.Info(output ? javax.sound.sampled.SourceDataLine.class : javax.sound.sampled.TargetDataLine.class, CALL_FORMAT);
        List<javax.sound.sampled.Mixer.Info> r = new ArrayList<>();
        for (javax.sound.sampled.Mixer.Info mi : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            try {
                if (javax.sound.sampled.AudioSystem.getMixer(mi).isLineSupported(li)) r.add(mi);
            } catch (Throwable t) {
            }
        }
        return r.toArray(new javax.sound.sampled.Mixer.Info[0]);
    }

    /** Names of the sound devices of a direction (0 input, 1 output, 2 ringer), one a line. */
    public String audioDeviceList(int direction) {
        StringBuilder b = new StringBuilder();
        for (javax.sound.sampled.Mixer.Info mi : audioMixers(direction != 0)) {
            b.append(b.length() > 0 ? "\n" : "").append(mi.getName());
        }
        return b.toString();
    }

    /** Chosen device of a direction; "" is the system default. */
    public String audioDevice(int direction) {
        return direction < 0 || direction > 2 ? "" : getParameter(AUDIO_DEVICE_KEYS[direction]);
    }

    /** Chooses the device by its name ("" for the default); false for an unknown device. */
    public boolean setAudioDevice(int direction, String name) {
        if (direction < 0 || direction > 2) return false;
        name = name == null ? "" : name.trim();
        if (!name.isEmpty() && !("\n" + audioDeviceList(direction) + "\n").contains("\n" + name + "\n")) {
            log(3, "WARNING, no such audio device " + name);
            return false;
        }
        setParameter(AUDIO_DEVICE_KEYS[direction], name);
        new AsyncTask(this, AsyncTask.TASK_GET_AUDIO_CFG);
        return true;
    }

    /** Opens and starts a line of the chosen device in CALL_FORMAT; null (logged) when none. */
    @SuppressWarnings("unchecked")
    public <T extends javax.sound.sampled.DataLine> T openAudioLine(boolean output) {
        String name = audioDevice(output ? (speakerMode && !audioDevice(2).isEmpty() ? 2 : 1) : 0);
        try {
            javax.sound.sampled.DataLine.Info li = new javax.sound.sampled.DataLine.Info(output ? javax.sound.sampled.SourceDataLine.class : javax.sound.sampled.TargetDataLine.class, CALL_FORMAT);
            javax.sound.sampled.Line line = null;
            for (javax.sound.sampled.Mixer.Info mi : audioMixers(output)) {
                if (mi.getName().equals(name)) line = javax.sound.sampled.AudioSystem.getMixer(mi).getLine(li);
            }
            if (line == null) line = javax.sound.sampled.AudioSystem.getLine(li);
            if (output) ((javax.sound.sampled.SourceDataLine) line).open(CALL_FORMAT, 3200);
            else ((javax.sound.sampled.TargetDataLine) line).open(CALL_FORMAT, 3200);
            ((javax.sound.sampled.DataLine) line).start();
            return (T) line;
        } catch (Throwable t) {
            logError(3, "no audio " + (output ? "output" : "input") + " device " + name, t);
            return null;
        }
    }

    /** Describes every mixer (name, vendor, description, output/input support) in mixerInfoText, keeps callMixers; the count. */
    public int getMixerInfo() {
        StringBuilder b = new StringBuilder();
        javax.sound.sampled.Mixer.Info[] all = javax.sound.sampled.AudioSystem.getMixerInfo();
        callMixers[1] = scanMixers(true);
        callMixers[0] = scanMixers(false);
        List<javax.sound.sampled.Mixer.Info> out = Arrays.asList(callMixers[1]), in = Arrays.asList(callMixers[0]);
        for (javax.sound.sampled.Mixer.Info mi : all) {
            b.append(mi.getName()).append(';').append(mi.getVendor()).append(';').append(mi.getDescription())
                    .append(out.contains(mi) ? ";output" : "").append(in.contains(mi) ? ";input" : "").append('\n');
        }
        mixerInfoText = b.toString();
        if (logLevel >= 5) log(5, "EVENT, mixers:\n" + mixerInfoText);
        return all.length;
    }

    /** Queries the devices again: the output then the input device list ("" when there is none). */
    public String refreshMixers() {
        getMixerInfo();
        String r = (audioDeviceList(1) + "\n" + audioDeviceList(0)).trim();
        if (logLevel >= 5) log(5, "EVENT, audio devices: " + r.replace('\n', ','));
        return r;
    }

    /** 1 when the output device can play calls, plus 2 when the input device can capture. */
    public int getAudioConfig() {
        int r = 0;
        for (int dir = 0; dir < 2; dir++) {
            String name = audioDevice(dir);
            for (javax.sound.sampled.Mixer.Info mi : audioMixers(dir == 1)) {
                if (name.isEmpty() || mi.getName().equals(name)) {
                    r |= dir == 1 ? 1 : 2;
                }
            }
        }
        if (logLevel >= 5) log(5, "EVENT, audio config " + r + " in '" + audioDevice(0) + "' out '" + audioDevice(1) + "'");
        return r;
    }

    /** A call queue processed its first audible packet. */
    public void reportAudio(String where) {
        lastAudioReport = where;
        if (logLevel >= 5) log(5, "EVENT, audio flows " + where);
    }

    /** A call queue received its first audible packet. */
    public void reportQueueAudio(AudioQueue queue, String where) {
        lastAudioReport = where;
        if (logLevel >= 5) log(5, "EVENT, audio queued " + where + " queue " + (queue == null ? 0 : queue.queueId));
    }

    /** Full path of a recording: file's name with the "rec_" prefix and ".wav", in the work directory. */
    public String recordingPath(String file, int line) {
        String name = file == null || file.isEmpty()
                ? "rec_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + line + ".wav"
                : new File(file).getName();
        if (!name.startsWith("rec_")) name = "rec_" + name;
        if (!name.toLowerCase().endsWith(".wav")) name += ".wav";
        new File(workDir).mkdirs();
        return workDir + name;
    }

    /** Starts the recording a new call asked for before its media ran. */
    void startPendingRecording(CallSession s) {
        String file = pendingRecordings.remove(s.line);
        if (file == null) file = pendingRecordings.remove(-1);
        if (file == null && (recordAllCalls || parseBoolOr(getLineParameter(s.line, "voiceRecord"), false))) file = "";
        if (file != null) s.startRecording(recordingPath(file, s.line));
    }

    /** Starts (type 1) or stops (type 0) recording line; before the call's media runs it waits for it. */
    public boolean voiceRecord(int line, int type, String file, int options) {
        CallSession s = mediaSession(line);
        if (logLevel >= 5) log(5, "EVENT, voice record line " + line + " type " + type + " " + file + " " + options);
        if (type == 0) {
            pendingRecordings.remove(line);
            if (line < 0) recordAllCalls = false;
            if (s != null) s.stopRecording();
            return true;
        }
        if (s == null) {
            pendingRecordings.put(line < 1 ? -1 : line, file == null ? "" : file);
            return true;
        }
        return s.startRecording(recordingPath(file, s.line));
    }

    /** Deletes the recordings of this run (all = every rec_ file of the work directory). */
    public boolean deleteRecordings(boolean all) {
        List<String> names = new ArrayList<>(recFiles);
        File[] files = new File(workDir).listFiles((d, n) -> n.startsWith("rec_"));
        if (all && files != null) {
            for (File f : files) names.add(f.getPath());
        }
        for (CallSession s : mediaSessionList) names.remove(s.recFileName);
        for (String n : names) new File(n).delete();
        recFiles.clear();
        if (all) lastRecFileName = "";
        return true;
    }

    /**
     * Feeds PCM in real time into calls (mixed into what they send) or, with no call given, to the
     * output device; delayMs first. False when there is nowhere to play it.
     */
    public boolean feedAudio(List<CallSession> calls, InputStream pcm, int delayMs) {
        javax.sound.sampled.SourceDataLine out = calls.isEmpty() ? openAudioLine(true) : null;
        if (calls.isEmpty() && out == null) return false;
        Object key = new Object();
        Thread t = new Thread(() -> {
            tagMediaThread("AudioFeed");
            try (InputStream in = pcm) {
                sleepMs(delayMs);
                byte[] buf = new byte[320];
                int n;
                while ((n = in.readNBytes(buf, 0, buf.length) & ~1) > 0) {
                    if (out != null) {
                        out.write(buf, 0, n);
                        continue;
                    }
                    while (calls.stream().anyMatch(s -> mediaSessionList.contains(s) && s.mixSources.containsKey(key) && s.mixSources.get(key).size() >= 1600)) {
                        sleepMs(10);
                    }
                    if (calls.stream().noneMatch(mediaSessionList::contains)) break;
                    for (CallSession s : calls) s.mixSources.computeIfAbsent(key, k -> new AudioPacket.Fifo(8000)).write(buf, 0, n);
                }
                for (int i = 0; i < 50 && calls.stream().anyMatch(s -> s.mixSources.containsKey(key) && s.mixSources.get(key).size() > 0 && mediaSessionList.contains(s)); i++) {
                    sleepMs(20);
                }
            } catch (Throwable e) {
                logError(3, "audio feed", e);
            } finally {
                for (CallSession s : calls) s.mixSources.remove(key);
                if (out != null) {
                    out.drain();
                    out.close();
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** Plays a WAV file into the call of line or, locally or without a call, on the output device. */
    public boolean playSound(int line, String file, boolean local, boolean includeBreak, int startOffsetMs) {
        try {
            byte[] pcm = AudioPlayer.readWave(this, resolveFile(file).getPath());
            int skip = Math.min(pcm.length, Math.max(0, startOffsetMs) * 16);
            CallSession s = local ? null : mediaSession(line);
            List<CallSession> calls = s == null ? new ArrayList<>() : Collections.singletonList(s);
            return feedAudio(calls, new ByteArrayInputStream(pcm, skip, pcm.length - skip), includeBreak ? 500 : 0);
        } catch (WaveFileException e) {
            return false;
        }
    }
    // ---- net: files, HTTP, DNS, NAT, processes, licence, control server ----
    /** Answer of the geo query (setting "geoUrl"), "" until it came. */
    public String geoInfo = "";
    /** Public addresses seen so far, ",a,b,". */
    public String publicAddresses = ",";

    /** Reads the network settings into the fields the network code reads. */
    public void applyNetSettings() {
        stunAddress = getParameter("stunAddress");
        stunPort = getIntSetting("stunPort", 3478);
        stunAddress2 = getParameter("stunAddress2");
        stunPort2 = getIntSetting("stunPort2", 3478);
        stunServer = getParameter("stunServer");
        if (stunServer.isEmpty()) stunServer = extractHost(stunAddress);
        natDetectMode = getIntSetting("natDetectMode", 0);
        if (!getParameter("publicIp").isEmpty()) publicIp = getParameter("publicIp");
        publicPort = getIntSetting("publicPort", publicPort);
        portKnockA = getIntSetting("portKnockA", 0);
        portKnockB = getIntSetting("portKnockB", 0);
        mediaenchLevel = getIntSetting("mediaenchLevel", 0);
        dnsResolverMode = getIntSetting("dnsResolverMode", 0);
        mediaHandlerMode = getIntSetting("mediaHandlerMode", 0);
        bindAddress = getParameter("bindAddress");
        licenseKey = getParameter("licenseKey");
    }

    /** Settings, control server and geo query; for the startup task (the NAT check starts in commonInit2). */
    public void startNetTasks() {
        applyNetSettings();
        startWpApi();
        if (!getParameter("geoUrl").isEmpty()) new AsyncTask(this, AsyncTask.TASK_CHECK_GEO);
    }

    /** Stops the NAT check and the control server. */
    public void stopNetTasks() {
        Object t = natCheckThread;
        if (t instanceof NatCheckThread) ((NatCheckThread) t).requestStop();
        if (api != null && api.wpapi != null) api.wpapi.stop();
    }

    /** Starts NatCheckThread when "natCheck" is on (default: on when "stunAddress" is set). */
    public boolean startNatCheck() {
        applyNetSettings();
        if (!parseBoolOr(getParameter("natCheck"), !stunAddress.isEmpty())) return false;
        if (natCheckThread instanceof NatCheckThread && ((NatCheckThread) natCheckThread).isAlive()) return true;
        natCheckFailed = false;
        NatCheckThread t = new NatCheckThread(this);
        natCheckThread = t;
        t.start();
        return true;
    }

    /** Starts the control server when "wpapiPort" is set (TLS with "wpapiTls"), and its client/UDP forms. */
    public boolean startWpApi() {
        if (api == null) return false;
        if (api.wpapi == null) api.wpapi = new WpApi(api);
        boolean any = false;
        if (!getParameter("wpapiPort").isEmpty()) {
            new AsyncTask(this, parseBoolOr(getParameter("wpapiTls"), false) ? AsyncTask.TASK_WPAPI_TLS_SERVER : AsyncTask.TASK_WPAPI_TCP_SERVER);
            any = true;
        }
        if (!getParameter("wpapiClient").isEmpty()) {
            new AsyncTask(this, AsyncTask.TASK_WPAPI_TCP_CLIENT);
            any = true;
        }
        if (!getParameter("wpapiUdpPort").isEmpty()) {
            new AsyncTask(this, AsyncTask.TASK_WPAPI_TCP_UDP);
            any = true;
        }
        return any;
    }

    // -- files --
    public boolean saveFile(String name, String content) {
        if (name == null || name.isEmpty()) return false;
        synchronized (this) {
            pendingFiles = pendingFiles + "," + name + ",";
        }
        new AsyncTask(this, AsyncTask.TASK_WRITE_TEXT_FILE, content == null ? "" : content, name);
        return true;
    }

    public boolean saveFileRaw(String name, String content) {
        if (name == null || name.isEmpty()) return false;
        synchronized (this) {
            pendingFiles = pendingFiles + "," + name + ",";
        }
        AsyncTask t = new AsyncTask(this);
        t.taskType = AsyncTask.TASK_WRITE_BINARY_FILE;
        t.strParam1 = name;
        t.dataBytes = toBytes(content);
        t.intParam1 = t.dataBytes.length;
        t.start();
        return true;
    }

    /** Waits up to 5 s for a queued write of the same file, then reads it ("" if missing). */
    public String loadFile(String name) {
        if (name == null || name.isEmpty()) return "";
        for (int i = 0; i < 50 && pendingFiles.contains("," + name + ","); i++) sleepMs(100);
        return readFile(name, logLevel >= 5);
    }

    /** URL of a remote file under the "httpUrl" server, null when none is set. */
    String remoteFileUrl(String name) {
        String base = getParameter("httpUrl");
        if (base.isEmpty() || name == null || name.isEmpty()) return null;
        return base.replaceAll("/+$", "") + "/file/" + java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }

    public boolean saveFileRemote(String name, String content) {
        String url = remoteFileUrl(name);
        return url != null && httpSend("POST", url, toBytes(content)) != null;
    }

    public String loadFileRemoteSync(String name) {
        String url = remoteFileUrl(name);
        return url == null ? "" : httpRequestSync(url, "");
    }

    public boolean loadFileRemote(String name) {
        String url = remoteFileUrl(name);
        if (url == null) return false;
        new AsyncTask(this, AsyncTask.TASK_HTTP_REQ, url, "");
        return true;
    }

    /** Uploads the work directory's recording files ("rec_*") to httpUrl/upload/NAME; true if all went. */
    public boolean uploadRecFiles() {
        String base = getParameter("httpUrl");
        if (base.isEmpty()) return false;
        File[] files = new File(workDir).listFiles((d, n) -> n.startsWith("rec_"));
        boolean ok = true;
        for (File f : files == null ? new File[0] : files) {
            try {
                byte[] data = java.nio.file.Files.readAllBytes(f.toPath());
                ok &= httpSend("POST", base.replaceAll("/+$", "") + "/upload/" + java.net.URLEncoder.encode(f.getName(), java.nio.charset.StandardCharsets.UTF_8), data) != null;
            } catch (Throwable t) {
                logError(2, "upload " + f, t);
                ok = false;
            }
        }
        return ok;
    }

    // -- HTTP --
    /** GET when body is empty, else POST; the answer body, "" on any failure. */
    public String httpRequest(String url, String body) {
        String r = httpSend(body == null || body.isEmpty() ? "GET" : "POST", url, body == null || body.isEmpty() ? null : toBytes(body));
        return r == null ? "" : r;
    }

    /** A request whose answer goes to no notification (TASK_HTTPREQ_SCURL): the answer, "" when none came. */
    public String httpRequestSync(String url, String body) {
        AsyncTask t = new AsyncTask(this, AsyncTask.TASK_HTTPREQ_SCURL, url == null ? "" : url, body == null ? "" : body);
        t.waitUpTo(2L * getIntSetting("httpTimeout", 10000) + 1000);
        return t.lastAnswer.equals("ERROR: no answers") ? "" : t.lastAnswer;
    }

    /** One HTTP exchange; a URL without scheme is taken under "httpUrl". The body, or null on error / non-2xx. */
    public String httpSend(String method, String url, byte[] body) {
        try {
            if (url == null || url.isEmpty()) return null;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                String base = getParameter("httpUrl");
                if (base.isEmpty()) return null;
                url = base.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            int timeout = getIntSetting("httpTimeout", 10000);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body);
                }
            }
            int code = c.getResponseCode();
            if (code / 100 != 2) {
                log(3, "WARNING,http " + method + " " + url + " answered " + code);
                c.disconnect();
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            logError(3, "http " + method + " " + url, t);
            return null;
        }
    }

    /** API request (TASK_API_REQ) posted to "apiUrl" (default httpUrl/api); the answer, "" on failure. */
    public String apiRequest(String request) {
        String url = getParameter("apiUrl");
        String r = httpSend("POST", url.isEmpty() ? "api" : url, toBytes(request));
        return r == null ? "" : r.trim();
    }

    /** Queries "geoUrl" and keeps the answer in geoInfo (again only when forced). */
    public void checkGeo(boolean force) {
        String url = getParameter("geoUrl");
        if (url.isEmpty() || (!force && !geoInfo.isEmpty())) return;
        geoInfo = httpRequest(url, "").trim();
        log(5, "EVENT,geo answer: " + geoInfo);
    }

    // -- DNS (the system's DNS server) --
    /** Records of one type through JNDI DNS; empty when none or on failure. */
    List<String> dnsQuery(String name, String type) {
        List<String> out = new ArrayList<>();
        try {
            Hashtable<String, String> env = new Hashtable<>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            env.put("com.sun.jndi.dns.timeout.initial", "2000");
            env.put("com.sun.jndi.dns.timeout.retries", "1");
            javax.naming.directory.DirContext ctx = new javax.naming.directory.InitialDirContext(env);
            try {
                javax.naming.directory.Attribute a = ctx.getAttributes(name, new String[] {type}).get(type);
                for (int i = 0; a != null && i < a.size(); i++) out.add(String.valueOf(a.get(i)));
            } finally {
                ctx.close();
            }
        } catch (Throwable t) {
            if (logLevel >= 5) log(5, "EVENT,dns " + type + " " + name + ": " + t);
        }
        return out;
    }

    /**
     * SRV lookup ("_sip._udp." is put in front of a bare domain); "target:port" of the record with
     * the lowest priority and highest weight, "" if none. The JDK keeps no SRV cache, so forced
     * changes nothing; context only tags the log.
     */
    public String resolveSrv(String name, boolean forced, int context) {
        if (name == null || name.isEmpty()) return "";
        String best = "";
        long bestRank = Long.MAX_VALUE;
        for (String rec : dnsQuery(name.startsWith("_") ? name : "_sip._udp." + name, "SRV")) {
            String[] p = rec.trim().split("\\s+");
            if (p.length < 4) continue;
            long rank = parseIntOr(p[0], 65535) * 100000L - parseIntOr(p[1], 0);
            if (rank < bestRank) {
                bestRank = rank;
                best = joinHostPort(p[3].replaceAll("\\.$", ""), parseIntOr(p[2], 0));
            }
        }
        if (logLevel >= 6) log(6, "EVENT,srv " + name + " (" + context + "): " + best);
        return best;
    }

    /** A record through JNDI DNS, then the system resolver; "" if the name does not resolve. */
    public String resolveA(String host, boolean forced, int context) {
        if (host == null || host.isEmpty()) return "";
        if (isValidIp(host)) return host;
        List<String> r = dnsQuery(host, "A");
        return r.isEmpty() ? resolveAFallback(host, forced, context) : r.get(0).trim();
    }

    /** The system resolver (hosts file, then DNS), IPv4 first; "" if the name does not resolve. */
    public String resolveAFallback(String host, boolean forced, int context) {
        if (host == null || host.isEmpty()) return "";
        try {
            InetAddress[] all = InetAddress.getAllByName(host);
            for (InetAddress a : all) if (a instanceof Inet4Address) return a.getHostAddress();
            return all.length > 0 ? all[0].getHostAddress() : "";
        } catch (Throwable t) {
            if (logLevel >= 5) log(5, "EVENT,dns a " + host + " (" + context + "): " + t);
            return "";
        }
    }

    public String resolveHost(String host) { return resolveHost(host, 0); }

    /** IP of host (an IP stays as it is) by dnsResolverMode; "" if it does not resolve. */
    public String resolveHost(String host, int context) {
        if (host == null) return "";
        host = host.trim();
        if (host.isEmpty() || isValidIp(host)) return host;
        return dnsLookup(AsyncTask.TASK_DNS_LOOKUP_A, host, false);
    }

    private final Object dnsLock = new Object();

    /**
     * Runs TASK_DNS_LOOKUP_SRV or TASK_DNS_LOOKUP_A for name and waits (up to 10 s) on its ready
     * flag; the task's result, "" for none.
     */
    String dnsLookup(int task, String name, boolean forced) {
        boolean srv = task == AsyncTask.TASK_DNS_LOOKUP_SRV;
        synchronized (dnsLock) {
            if (srv) srvResultReady = 0; else aResultReady = 0;
            new AsyncTask(this, task, name, forced ? "forced" : "");
            for (int t0 = now(); (srv ? srvResultReady : aResultReady) == 0 && now() - t0 < 10000; ) sleepMs(10);
            String r = (srv ? srvResultReady : aResultReady) == 0 || !name.equals(srv ? lastSrvHost : lastAHost) ? "" : srv ? lastSrvResult : lastAResult;
            return r.equals("-") ? "" : r;
        }
    }

    /**
     * A server named by host name ("tcp:" or "tls:" before host[:port] for those transports) goes
     * into pendingDnsHosts and TASK_DNS_LOOKUP_G resolves it; the first time it is waited for.
     */
    public void lookupServer(String server) {
        if (isValidIp(extractHost(normalizeServer(server)))) return;
        synchronized (dnsLock) {
            if (!pendingDnsHosts.contains("," + server + ",")) pendingDnsHosts = (pendingDnsHosts.isEmpty() ? "," : pendingDnsHosts) + server + ",";
        }
        AsyncTask t = new AsyncTask(this, AsyncTask.TASK_DNS_LOOKUP_G, server, "", -1);
        if (!("," + resolvedDnsHosts).contains("," + server + ",")) t.waitUpTo(25000);
    }

    /**
     * Server address "ip:port" for TASK_DNS_LOOKUP_G: a host with a port is resolved by A; a bare
     * host first by SRV (transport from param, else a "udp:", "tcp:" or "tls:" before the host),
     * then by A at port (default 5060, 5061 for tls). SRV and A run as TASK_DNS_LOOKUP_SRV and _A.
     */
    public String resolveServer(String host, int port, Object param, boolean forced) {
        if (host == null || host.isEmpty()) return "";
        String tr = param == null ? "" : String.valueOf(param).toLowerCase();
        if (host.matches("(?i)(udp|tcp|tls):.*")) {
            if (tr.isEmpty()) tr = host.substring(0, 3).toLowerCase();
            host = host.substring(4);
        }
        String h = extractHost(host);
        int p = getPortOrDefault(host, -1);
        if (p <= 0 && !isValidIp(h)) {
            String srv = dnsLookup(AsyncTask.TASK_DNS_LOOKUP_SRV, (tr.contains("tls") ? "_sips._tcp." : tr.contains("tcp") ? "_sip._tcp." : "_sip._udp.") + h, forced);
            if (!srv.isEmpty()) {
                String ip = resolveHost(extractHost(srv));
                if (!ip.isEmpty()) return joinHostPort(ip, getPortOrDefault(srv, 5060));
            }
        }
        String ip = resolveHost(h);
        return ip.isEmpty() ? "" : joinHostPort(ip, p > 0 ? p : port > 0 ? port : tr.contains("tls") ? 5061 : 5060);
    }

    // -- addresses --
    public void addPublicAddress(String address) {
        if (address == null || address.isEmpty()) return;
        synchronized (this) {
            if (!publicAddresses.contains("," + address + ",")) publicAddresses = publicAddresses + address + ",";
        }
    }

    public String addressToString(InetAddress a) { return a == null ? "" : a.getHostAddress(); }

    /** True for an IP of this machine (any interface) or the local IP in use; no DNS. */
    public boolean isLocalAddress(String ip) {
        try {
            if (ip == null || !isValidIp(ip)) return false;
            if (ip.equals(localIp)) return true;
            InetAddress a = InetAddress.getByName(ip);
            return a.isAnyLocalAddress() || a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean isLoopbackAddress(String ip) {
        try {
            if (ip == null) return false;
            if (ip.equalsIgnoreCase("localhost")) return true;
            return isValidIp(ip) && InetAddress.getByName(ip).isLoopbackAddress();
        } catch (Throwable t) {
            return false;
        }
    }

    /** localIp, found first from the interfaces (site-local IPv4 preferred), 127.0.0.1 if none. */
    public String getLocalIp() {
        if (localIp != null && !localIp.isEmpty()) return localIp;
        String found = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address)) continue;
                    if (found.isEmpty() || a.isSiteLocalAddress()) found = a.getHostAddress();
                    if (a.isSiteLocalAddress()) break;
                }
            }
        } catch (Throwable t) {
            logError(4, "local ip", t);
        }
        localIp = found.isEmpty() ? "127.0.0.1" : found;
        return localIp;
    }

    public InetAddress localInetAddress(int context) { return toInetAddress(getLocalIp()); }

    /** At stack start: TASK_LOCAL_IP_FROM_GOOGLE, whose answer (when not "-") becomes localIp. */
    public void lookupLocalIp() {
        new AsyncTask(this, AsyncTask.TASK_LOCAL_IP_FROM_GOOGLE).waitUpTo(3000);
        if (localAddrFromGoogle.length() > 1) localIp = localAddrFromGoogle;
    }

    /** InetAddress of "host[:port]", null when empty or unresolvable. */
    public InetAddress toInetAddress(String address) {
        try {
            if (address == null || address.trim().isEmpty()) return null;
            return InetAddress.getByName(extractHost(address.trim()));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The local address that routes to "localIpTarget" (host[:port]): a UDP socket is connected
     * there, which sends nothing. Without the setting the interface address (getLocalIp).
     */
    public String localAddressFromGoogle() {
        String target = getParameter("localIpTarget");
        if (target.isEmpty()) return getLocalIp();
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(InetAddress.getByName(extractHost(target)), getPortOrDefault(target, 53));
            InetAddress a = s.getLocalAddress();
            return a == null || a.isAnyLocalAddress() ? "" : a.getHostAddress();
        } catch (Throwable t) {
            logError(4, "local address to " + target, t);
            return "";
        }
    }

    /** Mediaench (the UPnP helper) only with a "mediaenchLevel" above 0. */
    public boolean isMediaenchEnabled() { return mediaenchLevel > 0; }

    /**
     * Fetches the certificate chain of the TLS server "tlsCertServer" (host[:port], default 5061)
     * into the work directory file tls_server_cert.pem (again only when forced); tlsStatusText
     * says what happened. The chain is read, not trusted.
     */
    public void downloadTlsCert(boolean force) {
        String target = getParameter("tlsCertServer");
        String file = "tls_server_cert.pem";
        if (target.isEmpty() || (!force && fileExists(file))) return;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {}
                public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {}
                public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
            }}, null);
            StringBuilder pem = new StringBuilder();
            String subject = "";
            try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket()) {
                s.connect(new InetSocketAddress(extractHost(target), getPortOrDefault(target, 5061)), getIntSetting("httpTimeout", 10000));
                s.startHandshake();
                for (java.security.cert.Certificate c : s.getSession().getPeerCertificates()) {
                    if (subject.isEmpty()) subject = ((java.security.cert.X509Certificate) c).getSubjectX500Principal().getName();
                    pem.append("-----BEGIN CERTIFICATE-----\n")
                            .append(Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded()))
                            .append("\n-----END CERTIFICATE-----\n");
                }
            }
            writeTextFile(pem.toString(), file, false);
            tlsStatusText = "certificate of " + target + " saved (" + subject + ")";
            log(3, "EVENT,tls " + tlsStatusText);
        } catch (Throwable t) {
            tlsStatusText = "certificate download from " + target + " failed: " + t.getMessage();
            logError(2, "tls cert download " + target, t);
        }
    }

    // -- licence (the check stays in force: nothing here accepts a key) --
    /**
     * Asks the licence server ("licenseUrl", default httpUrl/license) about the key. No key:
     * demo mode (status 1); no answer: not verified (status 9); any answer: refused (status 2),
     * shown through TASK_LCC_ERR_DISPLAY.
     */
    public void checkLicense(String key) {
        licenseCheck = 1;
        licenseTier = 0;
        if (key == null || key.trim().isEmpty()) {
            licenseStatus = 1;
            licenseStateText = "Unlicensed";
            licenseExtraText = "missing";
            log(3, "EVENT,license: no key, demo mode");
            return;
        }
        String url = getParameter("licenseUrl");
        String answer = httpSend("POST", url.isEmpty() ? "license" : url,
                toBytes("key=" + encodeValue(key.trim()) + "&product=" + productName + "&version=" + productVersion));
        if (answer == null) {
            licenseStatus = 9;
            licenseStateText = "Unverified";
            licenseExtraText = "could not be verified";
        } else {
            licenseStatus = 2;
            licenseStateText = "Invalid";
            licenseExtraText = "expired";
        }
        log(2, "EVENT,license check: " + licenseStateText + " (" + (answer == null ? "no answer" : answer.trim()) + ")");
        new AsyncTask(this, AsyncTask.TASK_LCC_ERR_DISPLAY);
    }

    /** A key the user typed: kept, then checked; an empty input is a user abort (demo mode). */
    public void handleLicenseKeyInput(String key) {
        if (key == null || key.trim().isEmpty()) {
            licenseStatus = 1;
            return;
        }
        licenseKey = key.trim();
        setParameter("licenseKey", licenseKey);
        licenseStatus = 3;
        checkLicense(licenseKey);
    }

    /** Shows the licence state as status text, and as a dialog when dialogs may be shown. */
    public void showLicenseError() {
        String text = licenseKeyTitle + " " + licenseStateText.toLowerCase() + ": " + licenseExtraText;
        showStatus(text);
        sendEvent("LICENSE," + licenseStatus + "," + text, 0);
        if (canShowDialogs()) {
            javax.swing.JOptionPane.showMessageDialog(null, text, licenseTitle + " " + productName + " " + productVersion, javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    // ---- sip: registration state, lines, ringing ----
    /** Headers added to every outgoing call (setSipHeader / setUui on no line). */
    public final Map<String, String> sipExtraHeaders = new LinkedHashMap<>();
    public String lastRecInvite = "", lastSentInvite = "", lastCallDetails = "";
    /** The selected line (API_SetLine), 1 based. */
    public int currentLine = 1;
    /** Call-ID preset for the next outgoing call (API_NextCallID). */
    public String nextCallId = "";

    /** The call on the current line, else the first call in progress, else null. */
    public CallSession activeSession() {
        if (sipStack == null) return null;
        CallSession s = sipStack.sessionForLine(currentLine);
        if (s != null && s.state < 15) return s;
        for (CallSession e : sipStack.snapshot()) if (e.isCall() && e.state >= 7 && e.state < 15) return e;
        return s;
    }

    public boolean inCall() { return sipStack != null && sipStack.hasCallInProgress(); }

    /** Busy: a call in progress or a registration under way. */
    public boolean isBusy() { return inCall() || registering; }

    /** Lowest line (1.."maxLines", default 8) without a call in progress, -1 when all are taken. */
    public int freeLine() {
        int max = getIntSetting("maxLines", 8);
        for (int l = 1; l <= max; l++) {
            CallSession s = sipStack == null ? null : sipStack.sessionForLine(l);
            if (s == null || s.state >= 15) return l;
        }
        return -1;
    }

    /**
     * Recomputes regState (0 none, 1 registering, 2 registered, 3 failed), registering and
     * wasRegistered from the main account endpoints; notify sends "REGSTATE,<regState>".
     */
    public int updateRegistrationState(boolean recompute, boolean notify) {
        int st = 0;
        if (endpointManager != null) {
            for (CallSession e : endpointManager.snapshot()) {
                if (e.isCall() || e.pushType > 0) continue;
                int s = e.regState == 1 ? 2 : e.regState == 0 ? 1 : e.regState == 2 ? 3 : 0;
                if (s == 2 || (st != 2 && s > st)) st = s;
            }
        }
        regState = st;
        registering = st == 1;
        if (st == 2) wasRegistered = true;
        if (notify) sendEvent("REGSTATE," + st, 0);
        return st;
    }

    /** Push registration: 0 none, 0x17 registered at the push server, 0xc failed, 1 under way. */
    public int getPushNotificationState(boolean any) {
        int st = 0;
        if (endpointManager != null) {
            for (CallSession e : endpointManager.snapshot()) {
                if (e.isCall() || e.pushType <= 0 || (!any && e.pushType != 1)) continue;
                int s = e.regState == 1 ? 0x17 : e.regState == 2 ? 0xc : e.regState == 0 ? 1 : 0;
                if (s == 0x17 || (st != 0x17 && s > st)) st = s;
            }
        }
        return st;
    }

    /** Starts or stops the ring tone through TASK_PLAY_RINGTONE. */
    public void ring(boolean on, int line, boolean outgoing) {
        if (api == null) return;
        AsyncTask t = new AsyncTask(this);
        t.flag = on;
        t.intParam1 = line;
        t.strParam2 = outgoing ? "outgoingcall" : "";
        t.launch(this, AsyncTask.TASK_PLAY_RINGTONE);
    }

    /** Stops the ring tone unless another call still rings. */
    public void stopRingFor(CallSession s) {
        if (sipStack != null) for (CallSession e : sipStack.snapshot()) if (e != s && e.isCall() && e.ringing && e.state < 15) return;
        ring(false, s == null ? -1 : s.line, false);
    }

    // ---- server address tracking, status line ----
    /** Server host (normalized) to the "ip:port" last resolved for it (updateServerAddress). */
    private final Map<String, String> serverAddresses = new java.util.concurrent.ConcurrentHashMap<>();
    /** Last text given to showStatus. */
    public volatile String statusText = "";
}
