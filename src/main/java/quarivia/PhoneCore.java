package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class PhoneCore {
    public int aLookupsPending;
    public int aResultReady;
    public boolean accessDenied;
    public quarivia accountHandler;
    public boolean allowHighPorts;
    public boolean allowPrecheck;
    public quarivia api;
    public Object apiThreadId;
    public boolean assumePlayAudio;
    public boolean assumeRecordAudio;
    public int audioMode;
    public int autoLayout;
    public int autoLocalPort;
    public String bindAddress;
    public Object buildId;
    public static int buildLevel;
    public Object buildName;
    public static int chatMode;
    public boolean closing;
    public int collectLogs;
    public Object contactList;
    public Object currentClip;
    public int debugLevel;
    public int delaySipStart;
    public Object detectedPublicIp;
    public Object detectedPublicPort;
    public BufferedReader directPreviewErr;
    public BufferedReader directPreviewOut;
    public Process directPreviewProcess;
    public int directPreviewState;
    public String directPreviewTitle;
    public String directPreviewTitleCfg;
    public int dnsResolverMode;
    public SipStack endpointManager;
    public String existingContacts;
    public boolean exiting;
    public int extendedMode;
    public static String fcmServerAddress;
    public Object ffmpegCheckLock;
    public String ffmpegCmdCamera;
    public String ffmpegCmdScreen;
    public Object ffmpegStopMode;
    public String ffplayCmdDirect;
    public String ffplayCmdRemote;
    public String ffplayCmdStream;
    public Object ffplayStopMode;
    public Quarivia fieldProvider;
    public Object fileWriteTask;
    public int forcedLocalPort;
    public int gopSize;
    public String h264Level;
    public String h264PixFmt;
    public String h264Profile;
    public int h264ProfileMode;
    public static boolean hardStopRequested;
    public static boolean highPortsEnabled;
    public Object lastAHost;
    public Object lastAResult;
    public int lastActivityTime;
    public int lastChatTime;
    public static int lastCheckpoint;
    public int lastLocalPort;
    public Object lastReceiveTime;
    public int lastRestartTime;
    public int lastServerChangeTime;
    public Object lastSrvHost;
    public Object lastSrvResult;
    public Object lastUpdate;
    public int licenseCheck;
    public Object licenseExtraText;
    public static String licenseKey;
    public static Object licenseKeyTitle;
    public String licenseStateText;
    public int licenseStatus;
    public static int licenseTier;
    public static Object licenseTitle;
    public Object licenseUsedBy;
    public Object localAddrFromGoogle;
    public int localAddrLookups;
    public String localIp;
    public Object localPort;
    public int logLevel;
    public Object mainProcess;
    public int maxQueueTicks;
    public int mediaHandlerMode;
    public Mediaench mediaench;
    public static int mediaenchLevel;
    public int mediaenchWaitTime;
    public String missingContacts;
    public boolean natCheckFailed;
    public int natCheckPort;
    public long natCheckStartTime;
    public int natCheckState;
    public Object natCheckThread;
    public static int natDetectMode;
    public static int natFlag;
    public int natMatch;
    public int noAnswerCount;
    public String pendingDnsHosts;
    public String pendingFiles;
    public ArrayList<String> pendingLogs;
    public String pendingLookups;
    public int playHeight;
    public int playLeft;
    public int playTest;
    public int playTop;
    public int playWidth;
    public static int portKnockA;
    public static int portKnockB;
    public static int portKnockState;
    public SipMessage portKnocker;
    public int preferredLocalPort;
    public int preferredTransport;
    public boolean presenceEnabled;
    public String presenceServer;
    public int previewHeight;
    public int previewLeft;
    public int previewOnTop;
    public int previewTop;
    public int previewWidth;
    public Object productName;
    public Object productVersion;
    public String publicIp;
    public int publicPort;
    public int[] queueProcessTimes;
    public int regState;
    public int registerLogLevel;
    public boolean registering;
    public String remoteVideoTitle;
    public String remoteVideoTitleCfg;
    public Object resolvedDnsHosts;
    public int restartReason;
    public boolean ringMuted;
    public static int runtimeVersion;
    public int sdpMode;
    public static boolean serverAddressChanged;
    public long serverChangeCount;
    public long serverDateCheckTime;
    public Object serverDomain;
    public Object serverMonth;
    public Object serverYear;
    public Object serviceDomain;
    public SipStack sipStack;
    public boolean sipStarted;
    public static boolean skipFfmpegPrecheck;
    public int srvLookupsPending;
    public int srvResultReady;
    public boolean startupDone;
    public static boolean stopPreviousOnCreate;
    public boolean stopping;
    public BufferedReader streamPreviewErr;
    public BufferedReader streamPreviewOut;
    public Process streamPreviewProcess;
    public int streamPreviewState;
    public String streamPreviewTitle;
    public String streamPreviewTitleCfg;
    public static String stunAddress;
    public static String stunAddress2;
    public static int stunPort;
    public static int stunPort2;
    public Object stunPublicIp;
    public Object stunPublicPort;
    public String stunServer;
    public Object tcpAddress;
    public Object tcpSocket;
    public boolean terminating;
    public int testMovie;
    public Object tlsStatusText;
    public boolean useRandomPort;
    public int videoBorder;
    public String videoDeviceName;
    public Object videoDevicesTask;
    public int videoHeight;
    public String videoInputFile;
    public static int videoLevel;
    public int videoLogLevel;
    public int videoMode;
    public int videoOnTop;
    public int videoRate;
    public int videoWidth;
    public boolean wasRegistered;
    public int wasVideoCall;
    public quarivia windowHelper;
    public Object workDir;
    public CallSession activeSession() { return null; }
    public void addPublicAddress(String a0) {}
    public String addressToString(InetAddress a0) { return null; }
    public String afterFirstToken(String a0, String a1, boolean a2) { return null; }
    public String afterMarker(String a0, String a1) { return null; }
    public void apiExit(QuariviaClient a0, boolean a1) {}
    public String apiRequest(String a0) { return null; }
    public void apiStop(QuariviaClient a0, int a1, int a2, int a3) {}
    public Object appTitle() { return null; }
    public void applyLogLevel() {}
    public void attach(quarivia a0) {}
    public String beforeMarker(String a0, String a1) { return null; }
    public static Object boolStr(boolean a0) { return null; }
    public static Object boolToString(boolean a0) { return null; }
    public static String bytesToString(byte[] a0, int a1, int a2) { return null; }
    public boolean canShowDialogs() { return false; }
    public String checkFfmpegBinaries(boolean a0, boolean a1) { return null; }
    public void checkGeo(boolean a0) {}
    public void checkLicense(String a0) {}
    public int codecIdOf(Object a0) { return 0; }
    public Object codecName(int a0) { return null; }
    public void commonInit2() {}
    public static PhoneCore create(quarivia a0) { return null; }
    public String currentServerAddress(String a0) { return null; }
    public static long currentTimeMs() { return 0; }
    public static Object currentTimestamp() { return null; }
    public String decode(String a0) { return null; }
    public String decodeValue(String a0) { return null; }
    public CallListener defaultListener(int a0) { return null; }
    public void deleteFile(String a0) {}
    public void destroyProcess(Process a0, boolean a1) {}
    public int detectPort(String a0) { return 0; }
    public void downloadTlsCert(boolean a0) {}
    public String encodeValue(String a0) { return null; }
    public String extractHost(String a0) { return null; }
    public int extractPort(String a0, int a1) { return 0; }
    public boolean fileExists(String a0) { return false; }
    public String firstToken(String a0, String a1, boolean a2) { return null; }
    public String formatAddress(String a0, int a1) { return null; }
    public int getAudioConfig() { return 0; }
    public static PhoneCore getDefault() { return null; }
    public String getDisplayNameFromUri(String a0, String a1) { return null; }
    public String getDomainPart(String a0) { return null; }
    public String getHostFromUri(String a0, String a1) { return null; }
    public static PhoneCore getInstance() { return null; }
    public int getIntSetting(String a0, int a1) { return 0; }
    public String getLocalIp() { return null; }
    public String getLoginUsername(boolean a0) { return null; }
    public int getMixerInfo() { return 0; }
    public int getOnlineState() { return 0; }
    public String getParameter(String a0) { return null; }
    public int getPortOrDefault(String a0, int a1) { return 0; }
    public int getPushNotificationState(boolean a0) { return 0; }
    public String getSetting(int a0) { return null; }
    public String getSettingHost(int a0) { return null; }
    public String getSettingString(int a0, boolean a1) { return null; }
    public String getSettingText(int a0) { return null; }
    public static long getTickCount() { return 0; }
    public String getUserFromUri(String a0, String a1) { return null; }
    public String getVideoDeviceList(int a0, boolean a1, String a2) { return null; }
    public void handleLicenseKeyInput(String a0) {}
    public boolean hasPort(String a0) { return false; }
    public boolean hasPortSuffix(String a0) { return false; }
    public String hostPort(String a0, int a1) { return null; }
    public String httpRequest(String a0, String a1) { return null; }
    public boolean inCall() { return false; }
    public static String intStr(int a0) { return null; }
    public static String intText(int a0) { return null; }
    public static Object intToStr(int a0) { return null; }
    public static Object intToString(int a0) { return null; }
    public String ipOf(String a0) { return null; }
    public boolean isBusy() { return false; }
    public boolean isIdle() { return false; }
    public boolean isIpAddress(String a0) { return false; }
    public boolean isKnownServer(String a0, boolean a1) { return false; }
    public static boolean isLinux() { return false; }
    public boolean isLocalAddress(String a0) { return false; }
    public boolean isLoopbackAddress(String a0) { return false; }
    public boolean isMac() { return false; }
    public boolean isMediaenchEnabled() { return false; }
    public boolean isProcessAlive(Process a0) { return false; }
    public boolean isProcessRunning(String a0) { return false; }
    public boolean isServerHost(String a0) { return false; }
    public boolean isValidAddress(String a0) { return false; }
    public static boolean isValidHost(String a0) { return false; }
    public boolean isValidIp(String a0) { return false; }
    public static boolean isWindows() { return false; }
    public String joinHostPort(String a0, int a1) { return null; }
    public void killProcess(String a0) {}
    public String localAddressFromGoogle() { return null; }
    public InetAddress localInetAddress(int a0) { return null; }
    public void log(int a0, String a1) {}
    public void logError(int a0, String a1, Throwable a2) {}
    public static Object logFatal(String a0) { return null; }
    public void logLine(String a0) {}
    public static void logStaticError(String a0, Throwable a1) {}
    public static Object longStr(long a0) { return null; }
    public static Object longStr(int a0) { return null; }
    public static String longText(int a0) { return null; }
    public static Object longText(long a0) { return null; }
    public static Object longToString(long a0) { return null; }
    public String normalizeAddress(String a0, int a1, boolean a2) { return null; }
    public String normalizeServer(String a0) { return null; }
    public static int now() { return 0; }
    public static Object numStr(int a0) { return null; }
    public void onServerChanged() {}
    public static boolean parseBoolOr(String a0, boolean a1) { return false; }
    public static int parseInt(String a0, int a1) { return 0; }
    public static int parseIntOr(String a0, int a1) { return 0; }
    public static Object parseParam(String a0) { return null; }
    public int parsePort(String a0) { return 0; }
    public static int parseProtocol(String a0) { return 0; }
    public int payloadOf(Object a0) { return 0; }
    public int portOf(String a0, int a1) { return 0; }
    public void precheckVideoDevices(int a0) {}
    public static String protocolName(int a0) { return null; }
    public int randomInt(int a0, int a1) { return 0; }
    public int randomRange(int a0, int a1) { return 0; }
    public String readFile(String a0, boolean a1) { return null; }
    public String refreshMixers() { return null; }
    public void refreshVideoDevices() {}
    public void registerThread(String a0) {}
    public String replaceBetween(String a0, String a1, String a2, Object a3) { return null; }
    public String replaceBetween(String a0, String a1, String a2, String a3) { return null; }
    public Object replaceSeparators(String a0, String a1, String a2, boolean a3) { return null; }
    public String replaceText(String a0, String a1, String a2, boolean a3) { return null; }
    public String replaceText(String a0, String a1, String a2) { return null; }
    public Object reportAudio(String a0) { return null; }
    public void reportError(int a0, String a1, Throwable a2) {}
    public void reportException(int a0, String a1, Throwable a2) {}
    public Object reportQueueAudio(AudioQueue a0, String a1) { return null; }
    public String resolveA(String a0, boolean a1, int a2) { return null; }
    public String resolveAFallback(String a0, boolean a1, int a2) { return null; }
    public String resolveHost(String a0, int a1) { return null; }
    public String resolveHost(String a0) { return null; }
    public String resolveServer(String a0, int a1, Object a2, boolean a3) { return null; }
    public String resolveSrv(String a0, boolean a1, int a2) { return null; }
    public void runStartupTasks(int a0, boolean a1) {}
    public void sendEvent(String a0, int a1) {}
    public boolean setIdle(boolean a0, int a1, boolean a2) { return false; }
    public void setIntSetting(String a0, int a1) {}
    public Object setThreadName(String a0) { return null; }
    public void showLicenseError() {}
    public void showStatus(String a0) {}
    public void showWarning(String a0) {}
    public static void sleep(int a0) {}
    public static boolean sleepMs(long a0) { return false; }
    public String[] splitCommand(String a0) { return null; }
    public void stopProcess(Process a0, Object a1, String a2) {}
    public void stopStack(QuariviaClient a0, int a1, int a2, int a3) {}
    public static int strToInt(String a0) { return 0; }
    public String stripPort(String a0) { return null; }
    public String substringAfter(String a0, String a1, boolean a2) { return null; }
    public String substringBefore(String a0, String a1, boolean a2) { return null; }
    public void tagBackgroundThread(String a0) {}
    public void tagMediaThread(String a0) {}
    public void tagRealtimeThread(String a0) {}
    public static byte[] toBytes(String a0) { return null; }
    public InetAddress toInetAddress(String a0) { return null; }
    public static int toIntDef(String a0, int a1) { return 0; }
    public void traceTask(String a0) {}
    public String unescapeValue(String a0) { return null; }
    public Object updateRegistrationState(boolean a0, boolean a1) { return null; }
    public void updateServerAddress(String a0, String a1, String a2, int a3, int a4) {}
    public int videoPort() { return 0; }
    public static boolean videoSupported() { return false; }
    public void writeBinaryFile(byte[] a0, int a1, String a2) {}
    public void writeFile(String a0, String a1) {}
    public void writeLog(int a0, String a1) {}
    public void writeTextFile(String a0, String a1, boolean a2) {}
}
