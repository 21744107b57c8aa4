/*
 * Gives application code one object through which it creates, drives and tears down a quarivia
 * core and its attached PhoneCore, forwarding each call to that core. Only initStack, initAndStart
 * and getStaticCore create the core, so every other method returns its fallback until one of them
 * has run. Each of the six stop and shutdown methods first runs markStopping, then either builds
 * an AsyncTask for the PhoneCore or calls its stopStack directly. Construction registers the new
 * client in the static current and previous fields, and when PhoneCore.stopPreviousOnCreate is set
 * it first stops and waits for the client registered before it. Errors are handled per method:
 * many catch any Throwable and report it through logError at level 1 or 2, while others let
 * exceptions reach the caller.
 */
package quarivia;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

/**
 * Wrapper that forwards to a single quarivia core. Nearly every method returns a fixed fallback
 * (false, "", -1, 0, null or a fixed text) when core, and for many also core.common, has not been
 * created yet, instead of throwing. The statics current and previous track the most recently
 * constructed client.
 */
public class QuariviaClient {
	/**
	 * The quarivia instance that every wrapper forwards to. It is null until initStack,
	 * initAndStart or getStaticCore builds it. Each wrapper checks it before use, and many also
	 * check its common PhoneCore. Nothing in this class sets it back to null.
	 */
	protected quarivia core = null;
	/**
	 * Set by every constructor and read by getInstance and getStaticCore. markStopping and release
	 * clear it only while it still refers to the same client, so after the current client is
	 * stopped, getInstance builds a fresh one.
	 */
	protected static QuariviaClient current = null;
	/**
	 * Also set by every constructor. The next constructor hands it to stopPrevious, which clears
	 * it before stopping that client. markStopping leaves it alone, so a client that has already
	 * been stopped can still be handed to stopPrevious later; release clears it.
	 */
	protected static QuariviaClient previous = null;
	/**
	 * Scratch buffer for getLogs. It is created on first use and emptied at the start of each
	 * drain, so one allocation serves every getLogs call on this client.
	 */
	private StringBuilder logBuffer = null;
	/**
	 * The order matters: stopPrevious must run while previous still names the older client, and
	 * only afterwards does this client take over both static fields. Resetting the static
	 * hard-stop flag here means a flag left set by an earlier hardStop is false again once the new
	 * client exists.
	 */
	public QuariviaClient() {
		stopPrevious();
		current = this;
		previous = this;		
		PhoneCore.hardStopRequested = false;
	}

	/**
	 * Returns the registered client if there is one. Otherwise the constructor registers the new
	 * client itself and, when PhoneCore.stopPreviousOnCreate is set, stops the last constructed
	 * one first. No core is created here, so callers still need initStack or initAndStart before
	 * the forwarding methods do anything.
	 */
	public static QuariviaClient getInstance() {
		if(current != null) return current;
		current = new QuariviaClient();
		return current;
	}

	/**
	 * Runs only when PhoneCore.stopPreviousOnCreate is set. previous is cleared before stopping,
	 * so a later constructor cannot hand the same client over a second time. A core with
	 * modulestatus below 7 is stopped synchronously with force off and no wait. At 7 or above the
	 * stop is skipped, but the wait still runs. Example: modulestatus 3 leads to
	 * stopAndWait(false, false, 0) and then API_WaitFor(3000); modulestatus 7 goes straight to
	 * API_WaitFor(3000). Any Throwable is dropped so that construction of the new client carries
	 * on.
	 */
	private void stopPrevious() {
		if(!PhoneCore.stopPreviousOnCreate) return;
		if(previous != null) {
			try {
				QuariviaClient prev = previous;
				previous = null;
				if(prev.core != null) {
					if(prev.core.modulestatus < 7)
						prev.stopAndWait(false, false, 0); 
				}
				if(prev.core != null) {
					// Uses the timed overload of API_WaitFor with 3000, the same overload
					// waitStackTimeout passes its timeoutMs to, rather than the untimed one used
					// by stopAndWait.
					prev.core.API_WaitFor(3000);
				}
			} catch(Throwable th) {
			}
		}
	}

	/**
	 * Creates the core and its PhoneCore only when they are missing, so repeated calls reuse them.
	 * attach runs right after the PhoneCore is stored on core.common. The calling thread's id is
	 * recorded as apiThreadId on every call, even when nothing new was created, so the latest
	 * caller's id is the one kept. If construction throws, the failure is logged at level 1 and
	 * the method returns false; a core created before the failure is kept.
	 */
	public boolean initStack() {         
		try {
			if(core == null) {
				core = new quarivia();
			}
			if (core.common == null) {
				core.common = new PhoneCore();
				core.common.attach(core);	        	
			}
			core.common.apiThreadId = Thread.currentThread().getId();
			return true;
		} catch(Throwable e) {                
			logError(1, "SIPStack Init", e);
			return false;
		}
	}

	/**
	 * Performs the same setup as initStack, then calls API_Start on the calling thread after
	 * apiThreadId has been recorded. A failure in the setup or in API_Start is logged at level 1
	 * under its own tag and returns false, and whatever was already created stays in place.
	 */
	public boolean initAndStart() {
		try {
			if(core == null) {
				core = new quarivia();
			}
			if (core.common == null) {
				core.common = new PhoneCore();
				core.common.attach(core);	        	
			}
			core.common.apiThreadId = Thread.currentThread().getId();
			core.API_Start();
			return true;
		} catch(Throwable e) {                
			logError(1, "SIPStack Start", e);
			return false;
		}
	}

	/**
	 * Unlike initStack, this builds nothing: without a core it returns false at once, and it has
	 * no catch.
	 */
	public boolean startStack() {
		if(core == null) return false;
		return core.API_StartStack();
	}

	/**
	 * Needs an existing core and returns false rather than creating one. Otherwise it returns the
	 * result of API_ReStart, with no catch around it.
	 */
	public boolean restart() {
		isDisabled();
		if(core == null) return false;
		return core.API_ReStart();
	}

	/**
	 * Shared first step of every stop and shutdown path. It clears the static current only if it
	 * still points at this client, so stopping an older client never drops a newer one.
	 * quarivia.stopfromapi is raised to at least 1 but never lowered, so a higher value set
	 * elsewhere is kept. The stopping and exiting flags are set before API_MightStop runs. Any
	 * Throwable is swallowed so the caller can still go on to queue its stop task.
	 */
	private void markStopping() {
		try {
			if(current == this)
				current = null;
			PhoneCore c = null;
			if(core != null) {
				// Worked example: a stopfromapi value of 0 becomes 1, while a value of 2 is left
				// at 2.
				if(quarivia.stopfromapi < 1)
					quarivia.stopfromapi = 1;
				c = core.common;
				if(c!= null) { c.stopping = true; c.exiting = true; }
				// Called whenever core exists, even if core.common is null, because only the flag
				// assignment above is guarded.
				core.API_MightStop();
			}
		} catch(Throwable th) {
		}
	}
	/**
	 * Sets the static hard-stop flag before markStopping, then queues an AsyncTask and returns at
	 * once. true means only that the task was created, not that the stack has stopped. When core
	 * or its PhoneCore is missing it returns false, even though markStopping has already run.
	 */
	public boolean hardStop() {
		try {
			PhoneCore.hardStopRequested = true;
			markStopping();
			if(core == null) return false;
			PhoneCore c = core.common;
			if(c == null) return false;
			new AsyncTask(c, AsyncTask.TASK_API_STOP, 1, -1, this);
			return true;
		} catch (Throwable th) {
		}
		return false;
	}

	/**
	 * Same as hardStop except the third AsyncTask argument is 0 instead of 1, and the static
	 * hard-stop flag is left untouched.
	 */
	public boolean softStop() {
		try {
			markStopping();
			if(core == null) return false;
			PhoneCore c = core.common;
			if(c == null) return false;
			new AsyncTask(c, AsyncTask.TASK_API_STOP, 0, -1, this);
			return true;
		} catch (Throwable th) {
		}
		return false;
	}

	/**
	 * force selects the fourth AsyncTask argument: 0 when forced, 1 otherwise. The third argument
	 * is -1 here, unlike hardStop and softStop.
	 */
	public boolean stopAsync(boolean force) {
		try {
			markStopping();
			if(core == null) return false;
			PhoneCore c = core.common;
			if(c == null) return false;
			new AsyncTask(c, AsyncTask.TASK_API_STOP, -1, force ? 0 : 1, this);
			return true;
		} catch (Throwable th) {
		}
		return false;
	}

	/**
	 * Shares markStopping and the null checks with the other stop methods. With async true it
	 * builds the same AsyncTask as stopAsync. With async false it calls PhoneCore.stopStack
	 * directly on the calling thread, passing -1, force mapped to 0 or 1, and 0. Any positive
	 * waitAfter then blocks in the untimed API_WaitFor, and its size is not used. Example:
	 * stopAndWait(true, false, 5) runs stopStack(this, -1, 0, 0) and then API_WaitFor(). If
	 * anything throws, the method returns false without logging.
	 */
	public boolean stopAndWait(boolean force, boolean async, int waitAfter) {
		try {
			markStopping();
			if(core == null) return false;
			PhoneCore c = core.common;
			if(c == null) return false;
			if(async) {
				new AsyncTask(c, AsyncTask.TASK_API_STOP, -1, force ? 0 : 1, this);
			} else {
				c.stopStack(this, -1, force ? 0 : 1, 0);
			}
			if(waitAfter > 0)
				if(core != null)
					core.API_WaitFor();
			return true;
		} catch (Throwable th) {
		}
		return false;
	}

	/**
	 * Queues AsyncTask type 12 with a last argument of 0; shutdownSync differs only in passing 1.
	 */
	public boolean shutdownAsync() {
		try {
			markStopping();
			if(core == null) return false;
			PhoneCore c = core.common;
			if(c == null) return false;
			new AsyncTask(c, AsyncTask.TASK_API_EXIT, this, 0);
			return true;
		} catch (Throwable th) {
		}
		return false;
	}

	public boolean shutdownSync() {
		try {
			markStopping();
			if(core == null) return false;
			PhoneCore c = core.common;
			if(c == null) return false;
			new AsyncTask(c, AsyncTask.TASK_API_EXIT, this, 1);
			return true;
		} catch (Throwable th) {
		}
		return false;
	}

	/**
	 * Blocks in the untimed API_WaitFor. A missing core returns false; a Throwable also returns
	 * false after being logged at level 2.
	 */
	public boolean waitStack() {
		try {
			if(core == null) return false;
			return core.API_WaitFor();
		} catch(Throwable e) {                
			logError(2, "SIPStack WaitFor", e);
			return false;
		}
	}

	/**
	 * Same as waitStack but passes timeoutMs to the timed overload. Both methods log under the
	 * same tag, so a log line does not show which of them failed.
	 */
	public boolean waitStackTimeout(int timeoutMs) {
		try {
			if(core == null) return false;
			return core.API_WaitFor(timeoutMs);
		} catch(Throwable e) {                
			logError(2, "SIPStack WaitFor", e);
			return false;
		}
	}

	/**
	 * Calls API_MightStop without the flag setting and static bookkeeping that markStopping
	 * performs, so this client stays registered as current.
	 */
	public void mightStop() {
		try {
			if(core == null) return;
			core.API_MightStop();
		} catch(Throwable e) {                
			logError(2, "SIPStack API_MightStop", e);
		}
	}

	/**
	 * Does nothing, silently, when there is no core. Failures in SaveAllSettings are logged at
	 * level 2 instead of being thrown.
	 */
	public void saveSettings() {
		try {
			if(core == null) return ;
			core.SaveAllSettings();
		} catch(Throwable e) {                
			logError(2, "SIPStack SaveSettings", e);
		}
	}

	/**
	 * Has no catch, so a Throwable from API_DelSettings reaches the caller. Returns false without
	 * a core.
	 */
	public boolean deleteSettings(int option) {
		if(core == null) return false;
		return core.API_DelSettings(option);
	}

	/**
	 * Calls the no-argument API_DelSettings and returns its result; clearSettings below makes the
	 * same call but discards the result.
	 */
	public boolean deleteAllSettings() {
		if(core == null) return false;
		return core.API_DelSettings();
	}

	public void clearSettings() {
		if(core == null) return;
		core.API_DelSettings();
	}

	/**
	 * Falls back to the fixed text "Unknown" when no core exists, so this branch never yields
	 * null.
	 */
	public String getVersion() {
		if(core == null) return "Unknown";
		return core.API_GetVersion();
	}

	/**
	 * Returns the text "Not Initialized" without a core. getStatusPair shares that fallback but
	 * forwards line and account to the two-argument API_GetStatus.
	 */
	public String getStatus(int line) {
		if(core == null) return "Not Initialized";
		return core.API_GetStatus(line);
	}

	/**
	 * Returns 0 when no core exists, so a 0 result alone does not show whether the core was asked.
	 */
	public int getStatusId(int line) {
		if(core == null) return 0;
		return core.API_GetStatusId(line);
	}

	public String getStatusPair(int line, int account) {
		if(core == null) return "Not Initialized";
		return core.API_GetStatus(line, account);
	}

	/**
	 * The six startRecording methods map onto the API_VoiceRecord overloads by argument list. Each
	 * returns false without a core and has no catch.
	 */
	public boolean startRecording(int line, int type, String file) {
		if(core == null) return false;
		return core.API_VoiceRecord(line, type, file);
	}

	public boolean startRecordingEx(int line, int type, String file, int options) {
		if(core == null) return false;
		return core.API_VoiceRecord(line, type, file, options);
	}

	public boolean startRecordingLine(int line, int type) {
		if(core == null) return false;
		return core.API_VoiceRecord(line, type);
	}

	public boolean startRecordingId(int id) {
		if(core == null) return false;
		return core.API_VoiceRecord(id);
	}

	public boolean startRecordingFile(String file) {
		if(core == null) return false;
		return core.API_VoiceRecord(file);
	}

	public boolean startRecordingDefault() {
		if(core == null) return false;
		return core.API_VoiceRecord();
	}

	/**
	 * Takes an already hashed password, unlike setCredentials, and forwards all four values
	 * unchanged.
	 */
	public boolean setCredentialsMd5(String username, String domain, String passwordMD5, String authUser) {
		if(core == null) return false;
		return core.API_SetCredentialsMD5(username, domain, passwordMD5, authUser);
	}

	public boolean setCredentials(String username, String domain, String password) {
		if(core == null) return false;
		return core.API_SetCredentials(username, domain, password);
	}

	public boolean setCredentialsEx(String username, String domain, String password, String authUser, String unused) {
		if(core == null) return false;
		return core.API_SetCredentials(username, domain, password, authUser, unused);
	}

	/**
	 * Calls the no-argument API_SetCredentials and returns false when there is no core.
	 */
	public boolean resetCredentials() {
		if(core == null) return false;
		return core.API_SetCredentials();
	}

	public boolean registerEx(String account) {
		if(core == null) return false;
		return core.API_RegisterEx(account);
	}

	/**
	 * Passes empty strings for the server and transport that registerFull accepts as parameters,
	 * and forwards the boolean as given.
	 */
	public boolean register(String username, String domain, String password, boolean unused) {
		if(core == null) return false;
		return core.API_Register(username, domain, password, "", "", unused);
	}

	public boolean registerFull(String username, String domain, String password, String server, String transport, boolean unused) {
		if(core == null) return false;
		return core.API_Register(username, domain, password, server, transport, unused);
	}

	/**
	 * Forwards to the no-argument API_Register.
	 */
	public boolean registerDefault() {
		if(core == null) return false;
		return core.API_Register();
	}

	public boolean unregisterDefault() {
		try {
			if(core == null) return false;
			return core.API_Unregister("", "", 0, -1, -1);
		} catch(Throwable e) {                
			logError(2, "SIPStack Unregister", e);
			return false;
		}
	}

	public boolean unregisterLine(int line) {
		try {
			if(core == null) return false;
			return core.API_Unregister("", "", line, -1, -1);
		} catch(Throwable e) {                
			logError(2, "SIPStack Unregister", e);
			return false;
		}
	}

	public boolean unregisterUser(String username) {
		try {
			if(core == null) return false;
			return core.API_Unregister(username, "", -1, -1, -1);
		} catch(Throwable e) {                
			logError(2, "SIPStack Unregister", e);
			return false;
		}
	}

	public boolean unregisterUserLine(String username, int line) {
		try {
			if(core == null) return false;
			return core.API_Unregister(username, "", line, -1, -1);
		} catch(Throwable e) {                
			logError(2, "SIPStack Unregister", e);
			return false;
		}
	}

	public boolean unregisterAccount(String username, String domain, int line) {
		try {
			if(core == null) return false;
			return core.API_Unregister(username, domain, line, -1, -1);
		} catch(Throwable e) {                
			logError(2, "SIPStack Unregister", e);
			return false;
		}
	}

	/**
	 * Only this variant forwards a timeout; the last argument stays -1 in every unregister method.
	 */
	public boolean unregisterAccountEx(String username, String domain, int line, int timeout) {
		try {
			if(core == null) return false;
			return core.API_Unregister(username, domain, line, timeout, -1);
		} catch(Throwable e) {                
			logError(2, "SIPStack Unregister", e);
			return false;
		}
	}

	/**
	 * Returns silently when there is no core; errors are logged at level 2.
	 */
	public void checkConnection() {
		try {
			if(core == null) return ;
			core.API_CheckConnection();
		} catch(Throwable e) {                
			logError(2, "SIPStack API_CheckConnection", e);
		}
	}

	/**
	 * Returns false both for a missing core and for a Throwable, so a false result does not tell
	 * the two apart.
	 */
	public boolean httpKeepAlive() {
		try {
			if(core == null) return false;
			return core.API_HTTPKeepAlive();
		} catch(Throwable e) {                
			logError(2, "SIPStack HTTPKeepAlive", e);
			return false;
		}
	}

	/**
	 * Neither ring method has a catch, so exceptions from the core reach the caller. Both return
	 * false without a core.
	 */
	public boolean stopRing(int line) {
		if(core == null) return false;
		return core.API_StopRing(line);
	}

	public boolean startRing(int line) {
		if(core == null) return false;
		return core.API_StartRing(line);
	}

	/**
	 * Forwards the payload string unchanged to API_NATKeepAlive.
	 */
	public boolean natKeepAlive(String payload) {
		if(core == null) return false;
		return core.API_NATKeepAlive(payload);
	}

	/**
	 * Forwards tag and user; capabilityRequestDefault below uses the no-argument overload.
	 */
	public boolean capabilityRequest(String tag, String user) {
		if(core == null) return false;
		return core.API_CapabilityRequest(tag, user);
	}

	public boolean capabilityRequestDefault() {
		if(core == null) return false;
		return core.API_CapabilityRequest();
	}

	/**
	 * Returns "" both when there is no core and when the lookup throws. callIdToLine below is its
	 * counterpart and uses -1 for the same two cases.
	 */
	public String lineToCallId(int line) {
		try {
			if(core == null) return "";
			return core.LineToCallID(line);
		} catch(Throwable e) {                
			logError(2, "API_LineToCallID", e);
			return "";
		}
	}

	public int callIdToLine(String callId) {
		try {
			if(core == null) return -1;
			return core.CallIDToLine(callId);
		} catch(Throwable e) {                
			logError(2, "API_CallIDToLine", e);
			return -1;
		}
	}

	/**
	 * Forwards callId to API_NextCallID. A missing core or a failure yields "".
	 */
	public String nextCallId(String callId) {
		try {
			if(core == null) return "";
			return core.API_NextCallID(callId);
		} catch(Throwable e) {                
			logError(2, "API_NextCallID", e);
			return "";
		}
	}

	/**
	 * Returns false after logging at level 2 if API_SetLine throws; setLineEx does the same for a
	 * tag string.
	 */
	public boolean setLine(int line) {
		try {
			if(core == null) return false;
			return core.API_SetLine(line);
		} catch(Throwable e) {                
			logError(2, "SIPStack SetLine", e);
			return false;
		}
	}

	public boolean setLineEx(String tag) {
		try {
			if(core == null) return false;
			return core.API_SetLineEx(tag);
		} catch(Throwable e) {                
			logError(2, "SIPStack SetLineEx", e);
			return false;
		}
	}

	/**
	 * Needs core.common as well as core even though it calls core.API_GetLine, and returns -1 when
	 * either is missing.
	 */
	public int getLine() {
		if(core == null || core.common == null) return -1;
		return core.API_GetLine();
	}

	/**
	 * A Throwable is logged at level 2 under the tag "SIPStack Call", which callWithMode and
	 * callEx share.
	 */
	public boolean call(int line, String number) {
		try {
			if(core == null) return false;
			return core.API_Call(line, number);
		} catch(Throwable e) {                
			logError(2, "SIPStack Call", e);
			return false;
		}
	}

	/**
	 * Passes mode as the third argument of API_Call.
	 */
	public boolean callWithMode(int line, String number, int mode) {
		try {
			if(core == null) return false;
			return core.API_Call(line, number, mode);
		} catch(Throwable e) {                
			logError(2, "SIPStack Call", e);
			return false;
		}
	}

	public boolean callEx(int line, String number, boolean secure) {
		try {
			if(core == null) return false;
			return core.API_Call(line, number);
		} catch(Throwable e) {                
			logError(2, "SIPStack Call", e);
			return false;
		}
	}

	/**
	 * Goes to API_CallEx instead of API_Call and has no catch, so unlike the other call methods a
	 * Throwable propagates to the caller.
	 */
	public boolean callWithFlags(int line, String number, int flags) {
		if(core == null) return false;
		return core.API_CallEx(line, number, flags);
	}

	private boolean unusedCall(final String number) {
		return unusedCallStub(number, "");
	}

	private boolean unusedCallStub(final String number, final String extra) {
		return false;
	}

	public boolean isDisabled() {
		return isDisabledInternal();
	}

	private boolean isDisabledInternal() {
		return false;
	}

	/**
	 * Forwards line, expires and pts to API_AddVideo; returns false without a core.
	 */
	public boolean addVideo(int line, int expires, int pts) {
		if(core == null) return false;
		return core.API_AddVideo(line, expires, pts);
	}

	/**
	 * Returns nothing, so a missing core is skipped without any sign to the caller.
	 */
	private void videoAccept(int line, int options, boolean flag) {
		if(core == null) return ;
		core.API_VideoAccept(line, options, flag);
	}

	private boolean videoDisplayAccept() {
		if(core == null) return false;
		return core.API_VideoDisplayAccept();
	}

	private String videoGetCodec() {
		if(core == null) return "";
		return core.API_VideoGetCodec();
	}

	private String videoGetContainer() {
		if(core == null) return "";
		return core.API_VideoGetCointainer();
	}

	/**
	 * Reads the videoRate field straight from PhoneCore rather than through a core API method, and
	 * returns 0 when core or common is missing.
	 */
	private int getVideoRate() {
		if(core == null || core.common == null) return 0;
		return core.common.videoRate;
	}

	/**
	 * Without a core this returns the fixed value 126 rather than 0 or -1.
	 */
	private int getVideoPayload() {
		if(core == null) return 126;
		return core.API_VideoGetPayload();
	}

	private boolean stopVideo(int line, int enabled) {
		if(core == null) return false;
		return core.API_StopVideo(line, enabled);
	}

	private String getVideoRtpAddress() {
		if(core == null) return "";
		return core.API_GetVideoRTPAddrForPlayback();
	}

	private boolean sendVideoRtp(int line, byte[] data, int mediaType) {
		if(core == null) return false;
		return core.API_SendVideoRTP(line, data, mediaType);
	}

	public byte[] getMedia(int line) {
		if(core == null || core.common == null) return null;
		return core.API_GetMedia(line);
	}

	public byte[] getMediaDefault() {
		if(core == null || core.common == null) return null;
		return core.API_GetMedia(0);
	}

	/**
	 * Forwards line to API_HandleCall; returns false without a core.
	 */
	public boolean handleCall(int line) {
		if(core == null) return false;
		return core.API_HandleCall(line);
	}

	/**
	 * Returns false when there is no core or when API_Accept reports false, and true otherwise.
	 * The local result is false, so the API call is made whenever core exists. The four accept and
	 * reject methods share this shape and have no catch.
	 */
	public boolean acceptCall(int line) {
		boolean result = false;
		if(core == null) return false;
		if(result == false) {
			if(core.API_Accept(line) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses API_AcceptStrict and otherwise behaves like acceptCall.
	 */
	public boolean acceptCallStrict(int line) {
		boolean result = false;
		if(core == null) return false;
		if(result == false) {
			if(core.API_AcceptStrict(line) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only when API_Reject reports success.
	 */
	public boolean rejectCall(int line) {
		boolean result = false;
		if(core == null) return false;
		if(result == false) {
			if(core.API_Reject(line) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Forwards the reason string to API_RejectEx.
	 */
	public boolean rejectCallEx(int line, String reason) {
		boolean result = false;
		if(core == null) return false;
		if(result == false) {
			if(core.API_RejectEx(line, reason) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hangs up through the no-argument API_Hangup. hangupLine and hangupWithReason choose the
	 * line, and the latter also a reason. All three log failures at level 2 under "SIPStack
	 * Hangup".
	 */
	public boolean hangup() {
		try {
			if(core == null) return false;
			return core.API_Hangup();
		} catch(Throwable e) {                
			logError(2, "SIPStack Hangup", e);
			return false;
		}
	}

	public boolean hangupLine(int line) {
		try {
			if(core == null) return false;
			return core.API_Hangup(line);
		} catch(Throwable e) {                
			logError(2, "SIPStack Hangup", e);
			return false;
		}
	}

	public boolean hangupWithReason(int line, String reason) {
		try {
			if(core == null) return false;
			return core.API_Hangup(line, reason);
		} catch(Throwable e) {                
			logError(2, "SIPStack Hangup", e);
			return false;
		}
	}

	/**
	 * Forwards line and destination to API_Transfer; no catch.
	 */
	public boolean transfer(int line, String destination) {
		if(core == null) return false;
		return core.API_Transfer(line, destination);
	}

	/**
	 * Takes the lines as a single string and passes it unchanged to API_Conf.
	 */
	public boolean conference(String lines) {
		if(core == null) return false;
		return core.API_Conf(lines);
	}

	/**
	 * conferenceEx and conferenceLine fix the join flag at true and the last argument at -1, and
	 * conferenceLine also passes an empty target. Only conferenceWithFlagEx forwards the caller's
	 * value in that last position.
	 */
	public boolean conferenceEx(int line, String target) {
		if(core == null) return false;
		return core.API_ConfEx(line, target, true, -1);
	}

	public boolean conferenceLine(int line) {
		if(core == null) return false;
		return core.API_ConfEx(line, "", true, -1);
	}

	public boolean conferenceWithFlag(int line, String target, boolean join) {
		if(core == null) return false;
		return core.API_ConfEx(line, target, join, -1);
	}

	public boolean conferenceWithFlagEx(int line, String target, boolean join, int timeout) {
		if(core == null) return false;
		return core.API_ConfEx(line, target, join, timeout);
	}

	/**
	 * muteEx and muteExLine below make the identical API_MuteEx call.
	 */
	public boolean muteEx(int line, boolean enabled, int direction) {
		if(core == null) return false;
		return core.API_MuteEx(line, enabled, direction);
	}

	/**
	 * Forwards the two-argument form to API_Mute; false without a core.
	 */
	public boolean mute(int line, boolean enabled) {
		if(core == null) return false;
		return core.API_Mute(line, enabled);
	}

	public boolean muteExLine(int line, boolean enabled, int direction) {
		if(core == null) return false;
		return core.API_MuteEx(line, enabled, direction);
	}

	/**
	 * Returns -1 when there is no core, a value the int results of the core call are kept apart
	 * from only by convention there; isOnHold uses the same fallback.
	 */
	public int isMuted(int line) {
		if(core == null) return -1;
		return core.API_IsMuted(line);
	}

	public int isOnHold(int line) {
		if(core == null) return -1;
		return core.API_IsOnHold(line);
	}

	/**
	 * Forwards line to API_Ignore; false without a core.
	 */
	public boolean ignoreCall(int line) {
		if(core == null) return false;
		return core.API_Ignore(line);
	}

	/**
	 * Forwards target to API_Forward; false without a core.
	 */
	public boolean forwardCall(int line, String target) {
		if(core == null) return false;
		return core.API_Forward(line, target);
	}

	/**
	 * Forwards the inviteHold flag to API_Hold; holdChange below takes only the line.
	 */
	public boolean holdCall(int line, boolean inviteHold) {
		if(core == null) return false;
		return core.API_Hold(line, inviteHold);
	}

	public boolean holdChange(int line) {
		if(core == null) return false;
		return core.API_HoldChange(line);
	}

	/**
	 * Hands the whole digits string to API_Dtmf in one call.
	 */
	public boolean sendDtmf(int line, String digits) {
		if(core == null) return false;
		return core.API_Dtmf(line, digits);
	}

	public boolean sendInfo(int line, String info) {
		if(core == null) return false;
		return core.API_Info(line, info);
	}

	/**
	 * Forwards line, destination and the USSD text unchanged.
	 */
	public boolean sendUssd(int line, String destination, String ussd) {
		if(core == null) return false;
		return core.API_SendUSSD(line, destination, ussd);
	}

	/**
	 * lastChatTime is zeroed before the chat mode check, so it is reset even when sending is
	 * refused. PhoneCore.chatMode values 0 and 2 refuse the send with false, and any other value
	 * forwards it. Example: chatMode 1 calls API_SendChat and returns its result; chatMode 2
	 * returns false after the reset. The other three sendChat methods repeat this sequence with
	 * more arguments.
	 */
	public boolean sendChat(String destination, String message) {
		if(core == null) return false;
		if(core.common != null) {
			core.common.lastChatTime = 0;
		}
		if(PhoneCore.chatMode == 0 || PhoneCore.chatMode == 2) return false;
		return core.API_SendChat(destination, message);
	}

	public boolean sendChatLine(int line, String destination, String message) {
		if(core == null) return false;
		if(core.common != null) {
			core.common.lastChatTime = 0;
		}
		if(PhoneCore.chatMode == 0 || PhoneCore.chatMode == 2) return false;
		return core.API_SendChat(line, destination, message);
	}

	/**
	 * Passes extra and options through to the five-argument API_SendChat after the same reset and
	 * chatMode gate.
	 */
	public boolean sendChatEx(int line, String destination, String message, String extra, int options) {
		if(core == null) return false;
		if(core.common != null) {
			core.common.lastChatTime = 0;
		}
		if(PhoneCore.chatMode == 0 || PhoneCore.chatMode == 2) return false;
		return core.API_SendChat(line, destination, message, extra, options);
	}

	public boolean sendChatTo(int line, String destination, String message, String extra) {
		if(core == null) return false;
		if(core.common != null) {
			core.common.lastChatTime = 0;
		}
		if(PhoneCore.chatMode == 0 || PhoneCore.chatMode == 2) return false;
		return core.API_SendChat(line, destination, message, extra);
	}

	/**
	 * SMS sending skips the chatMode check and leaves lastChatTime untouched.
	 */
	public boolean sendSms(int line, String number, String message) {
		if(core == null) return false;
		return core.API_SendSMS(line, number, message);
	}

	public boolean sendSmsEx(int line, String number, String message, String extra, int options) {
		if(core == null) return false;
		return core.API_SendSMS(line, number, message, extra, options);
	}

	/**
	 * The composing notice is also not gated by chatMode.
	 */
	public boolean sendChatComposing(int line, String destination) {
		if(core == null) return false;
		return core.API_SendChatIsComposing(line, destination);
	}

	/**
	 * Forwards level to API_SetVolumeIn; setVolumeOut below mirrors it for output.
	 */
	public boolean setVolumeIn(int level) {
		if(core == null) return false;
		return core.API_SetVolumeIn(level);
	}

	public boolean setVolumeOut(int level) {
		if(core == null) return false;
		return core.API_SetVolumeOut(level);
	}

	/**
	 * Sets a per-line volume; setVolumeEx adds a direction argument.
	 */
	public boolean setVolume(int line, int level) {
		if(core == null) return false;
		return core.API_SetVolume(line, level);
	}

	public boolean setVolumeEx(int line, int level, int direction) {
		if(core == null) return false;
		return core.API_SetVolume(line, level, direction);
	}

	/**
	 * Both volume getters return -1 when there is no core.
	 */
	public int getVolume(int line) {
		if(core == null) return -1;
		return core.API_GetVolume(line);
	}

	public int getVolumeEx(int line, int direction) {
		if(core == null) return -1;
		return core.API_GetVolume(line, direction);
	}

	/**
	 * Stores the level on the PhoneCore first and then calls applyLogLevel, so the new value is in
	 * place when that method runs.
	 */
	public boolean setLogLevel(int level) {
		if(core == null) return false;
		core.common.logLevel = level;
		core.common.applyLogLevel();
		return true;
	}

	/**
	 * Checks core.sipStack rather than core.common and asks the SIP stack object directly; returns
	 * false without it or on failure.
	 */
	public boolean hasCallInProgress() {
		try {
			if(core == null || core.sipStack == null) return false;
			return core.sipStack.hasCallInProgress();
		} catch(Throwable e) {                
			logError(2, "SIPStack HasCallInProgress", e);
			return false;
		}
	}

	/**
	 * Same guard as hasCallInProgress, asking the SIP stack about a call in the speaking state.
	 */
	public boolean hasCallInSpeaking() {
		try {
			if(core == null || core.sipStack == null) return false;
			return core.sipStack.hasCallInSpeaking();
		} catch(Throwable e) {                
			logError(2, "SIPStack HasCallInSpeaking", e);
			return false;
		}
	}

	/**
	 * Requires sipStack to exist but then asks core.API_IsInCall. 0 is the fallback both for a
	 * missing stack and for a failure.
	 */
	public int isInCall() {
		try {
			if(core == null || core.sipStack == null) return 0;
			return core.API_IsInCall();
		} catch(Throwable e) {                
			logError(2, "SIPStack IsInCall", e);
			return 0;
		}
	}

	/**
	 * Needs common and has no catch.
	 */
	public boolean isSpeaking() {
		if(core == null || core.common == null) return false;
		return core.API_IsSpeaking();
	}

	/**
	 * Reads the count from sipStack, with 0 as the fallback for a missing stack and for a failure.
	 */
	public int getConnectedCallCount() {
		try {
			if(core == null || core.sipStack == null) return 0;
			return core.sipStack.getConnectedCallCount();
		} catch(Throwable e) {                
			logError(2, "SIPStack GetCurrentConnectedCallCount", e);
			return 0;
		}
	}

	/**
	 * Passes the fixed values 10 and true, along with enable, to PhoneCore.setIdle.
	 */
	public boolean setIdle(boolean enable) {
		try {
			if(core == null || core.common == null) return false;
			return core.common.setIdle(enable, 10, true);
		} catch(Throwable e) {                
			logError(2, "SIPStack SetIdle", e);
			return false;
		}
	}

	/**
	 * Returns false when core or common is missing and when isIdle throws.
	 */
	public boolean isIdle() {
		try {
			if(core == null || core.common == null) return false;
			return core.common.isIdle();
		} catch(Throwable e) {                
			logError(2, "SIPStack IsIdle", e);
			return false;
		}
	}

	/**
	 * The fallbacks differ: false when core or common is missing, but true when API_IsOnline
	 * throws.
	 */
	public boolean isOnline() {
		try {
			if(core == null || core.common == null) return false;
			return core.API_IsOnline();
		} catch(Throwable e) {                
			logError(2, "SIPStack IsOnline", e);
			return true;
		}
	}

	/**
	 * Returns 1 both when core or common is missing and on failure, logging under the same tag as
	 * isOnline.
	 */
	public int getOnlineState() {
		try {
			if(core == null || core.common == null) return 1;
			return core.common.getOnlineState();
		} catch(Throwable e) {                
			logError(2, "SIPStack IsOnline", e);
			return 1;
		}
	}

	/**
	 * Returns true when no core exists and also when API_NeedRatingRequest throws.
	 */
	public boolean needRatingRequest() {
		try {
			if(core == null) return true;
			return core.API_NeedRatingRequest();
		} catch(Throwable e) {                
			logError(2, "SIPStack NeedRatingRequest", e);
			return true;
		}
	}

	/**
	 * Needs common and returns "" without it.
	 */
	public String getRegFailReason(boolean retry) {
		if(core == null || core.common == null) return "" ;
		return core.API_GetRegFailReason(retry);
	}

	/**
	 * Returns -1 without a core. getAccountRegStateEx also forwards showPassword and allowMd5.
	 */
	public int getAccountRegState(String account, String username, String password, String domain) {
		if(core == null) return -1;
		return core.API_GetAccountRegState(account, username, password, domain);
	}

	public int getAccountRegStateEx(String account, String username, String password, String domain, boolean showPassword, boolean allowMd5) {
		if(core == null) return -1;
		return core.API_GetAccountRegState(account, username, password, domain, showPassword, allowMd5);
	}

	/**
	 * Without a core this returns fixed explanatory text instead of an empty string; the Ex form
	 * and getGlobalStatus share it.
	 */
	public String getAccountRegStateString(String account, String username, String password, String domain) {
		if(core == null) return "SIP stack not initialized";
		return core.API_GetAccountRegStateString(account, username, password, domain);
	}

	public String getAccountRegStateStringEx(String account, String username, String password, String domain, boolean showPassword, boolean allowMd5) {
		if(core == null) return "SIP stack not initialized";
		return core.API_GetAccountRegStateString(account, username, password, domain, showPassword, allowMd5);
	}

	public String getGlobalStatus() {
		if(core == null) return "SIP stack not initialized";
		return core.API_GetGlobalStatus();
	}

	/**
	 * Returns false without a core; serverIsMizu below does the same.
	 */
	public boolean peerIsMizu(int line) {
		if(core == null) return false;
		return core.API_PeerIsMizu(line);
	}

	public boolean serverIsMizu() {
		if(core == null) return false;
		return core.API_ServerIsMizu();
	}

	/**
	 * Accepts a line number or a call id as one string and returns "" without core or common.
	 */
	public String getDiscReasonText(String lineOrCallId) {
		if(core == null || core.common == null) return "" ;
		return core.API_GetDiscReasonText(lineOrCallId);
	}

	/**
	 * Returns 0 both without a core and after a Throwable.
	 */
	public int shouldReset() {
		try {
			if(core == null) return 0;
			return core.API_ShouldReset();
		} catch(Throwable e) {                
			logError(2, "SIPStack ShouldReset", e);
			return 0;
		}
	}

	/**
	 * Returns true when no core exists, but false when API_ShouldResetBeforeCall throws.
	 */
	public boolean shouldResetBeforeCall() {
		try {
			if(core == null) return true;
			return core.API_ShouldResetBeforeCall();
		} catch(Throwable e) {                
			logError(2, "SIPStack ShouldResetBeforeCall", e);
			return false;
		}
	}

	/**
	 * An audioMode of 8 or above counts as active, so 8 and 10 report true and 4 reports false.
	 * isBluetoothActiveState below performs the same test.
	 */
	public boolean isBluetoothActive() {
		if(core == null || core.common == null) return false;
		if(core.common.audioMode >= 8) return true;
		return false;
	}

	public boolean isBluetoothActiveState() {
		if(core == null || core.common == null) return false;
		if(core.common.audioMode >= 8) return true;
		return false;
	}

	/**
	 * Fills the remaining API_PlaySound arguments with 0, false, "" and false around the caller's
	 * values.
	 */
	public boolean playSound(int line, String file, boolean voicemail, boolean includeBreak, int startOffsetMs) {
		if(core == null) return false;
		return core.API_PlaySound(line, file, 0, false, voicemail, includeBreak, startOffsetMs, "", false);
	}

	/**
	 * Needs common and hands the InputStream to the core unchanged.
	 */
	public boolean streamSoundStream(int fromLine, int toLine, InputStream source) {
		if(core == null || core.common == null) return false;
		return core.API_StreamSoundStream(fromLine, toLine, source);
	}

	/**
	 * Forwards the delay, loop count, buffer and offset as given; needs common.
	 */
	public boolean streamSoundBuffer(int delayMs, int loops, byte[] buffer, int offset) {
		if(core == null || core.common == null) return false;
		return core.API_StreamSoundBuff(delayMs, loops, buffer, offset);
	}

	public boolean disabledActionInt(int sendRec, int sendPlay, int denyReason) {
		if(core == null) return false;
		return false;
	}

	public boolean disabledActionString(String text) {
		if(core == null) return false;
		return false;
	}

	public boolean disabledActionFlag(String enable, boolean fromNetwork) {
		if(core == null) return false;
		return false;
	}

	/**
	 * Logs the call at level 5 first, then adjusts PhoneCore.audioMode. Enabling sets 8 unless the
	 * mode is already 10, which is kept. Disabling drops any mode of 8 or above to 4 and leaves
	 * lower modes alone. Example: 10 stays 10 on enable and becomes 4 on disable; 3 becomes 8 on
	 * enable and stays 3 on disable; 9 becomes 8 on enable.
	 */
	public void setBluetooth(boolean enable) {
		try {
			if(core == null || core.common == null) return ;
			core.common.log(5, "EVENT,apicall SetBluetooth " + (enable ? "true" : "false"));
			if(enable) {
				if(core.common.audioMode != 10) 
					core.common.audioMode = 8;
			} else {
				if(core.common.audioMode >= 8)
					core.common.audioMode = 4;
			}
		} catch(Throwable e) {                
			logError(2, "SIPStack SetBluetooth", e);
		}
	}

	/**
	 * extendedMode must exceed 1, so 1 gives false and 2 gives true.
	 */
	public boolean isExtendedMode() {
		if(core == null || core.common == null) return false;
		if(core.common.extendedMode > 1) return true;
		return false;
	}

	/**
	 * Needs common. Failures are logged at level 2 and return false.
	 */
	public boolean setSpeakerMode(boolean enabled) {
		try {
			if(core == null || core.common == null) return false;
			return core.API_SetSpeakerMode(enabled);
		} catch(Throwable e) {                
			logError(2, "SIPStack SetSpeakerMode", e);
			return false;
		}
	}

	/**
	 * Returns "" without a core and on failure.
	 */
	public String getIncomingDisplay(int line) {
		try {
			if(core == null) return "";
			return core.API_GetIncomingDisplay(line);
		} catch(Throwable e) {                
			logError(2, "SIPStack GetIncomingDisplay", e);
			return "";
		}
	}

	/**
	 * Forwards the SSLContext to the core. Returns false when there is no core or when
	 * API_SetSSLContext throws.
	 */
	public boolean setSslContext(SSLContext context) {
		try {
			if(core == null) return false;
			return core.API_SetSSLContext(context);
		} catch(Throwable e) {                
			logError(2, "SIPStack API_SetSSLContext", e);
			return false;
		}
	}

	/**
	 * Drains the collected log lines into one string with a newline after each, and empties the
	 * list. Returns "" when collection is off (collectLogs below 1), when no list exists, or when
	 * it is empty. The copy and the clear happen inside one synchronized block on the list, so
	 * lines added by code that locks the same list cannot slip in between and be lost. Example:
	 * entries "a" and "b" give "a\nb\n", and a second call returns "" until new lines arrive.
	 */
	public String getLogs() {
		try {
			if(core == null || core.common == null || core.common.collectLogs < 1 || core.common.pendingLogs == null) return "";
			if (core.common.pendingLogs.size() <= 0) return "";
			if (logBuffer == null) logBuffer = new StringBuilder();
			logBuffer.setLength(0);
			synchronized (core.common.pendingLogs) {
				for (int i = 0; i < core.common.pendingLogs.size(); i++)
					logBuffer.append(core.common.pendingLogs.get(i)).append('\n');
				core.common.pendingLogs.clear();
			}
			return logBuffer.toString();
		} catch(Throwable e) {                
			logError(2, "SIPStack GetLogs", e);
			return "";
		}
	}

	/**
	 * A null message is replaced with fixed text. Without core or common the message goes to the
	 * static PhoneCore.logStaticError, which receives no level. This method's own failures are
	 * swallowed, so logging from a catch block cannot throw again.
	 */
	private void logError(int level, String message, Throwable exception) {
		try {
			if(message == null) message = "unknownnull";
			if(core == null || core.common == null) {
				PhoneCore.logStaticError(message, exception);
			} else {
				core.common.logError(level, message, exception);
			}
		} catch(Throwable t) {
		}
	}

	/**
	 * Needs common and passes the listener straight to the core.
	 */
	public boolean setNotificationListener(SIPNotificationListener listener) {
		if(core == null || core.common == null) return false;
		return core.API_SetNotificationListener(listener);
	}

	/**
	 * Returns null without core or common.
	 */
	public SIPNotification getNotification() {
		if(core == null || core.common == null) return null;
		return core.API_GetNotification();
	}

	/**
	 * pollSync and pollSyncDefault make the identical call API_PollSync(true). poll, pollDefault
	 * and pollNow likewise all call API_Poll(true). All five return "" without core or common.
	 */
	public String pollSync() {
		if(core == null || core.common == null) return "";
		return core.API_PollSync(true);
	}

	public String pollSyncDefault() {
		if(core == null || core.common == null) return "";
		return core.API_PollSync(true);
	}

	public String poll() {
		if(core == null || core.common == null) return "";
		return core.API_Poll(true);
	}

	public String pollDefault() {
		if(core == null || core.common == null) return "";
		return core.API_Poll(true);
	}

	public String pollNow() {
		if(core == null || core.common == null) return "";
		return core.API_Poll(true);
	}

	/**
	 * Hands the raw string to API_ParseNotification and returns null without core or common.
	 */
	public SIPNotification parseNotification(String data) {
		if(core == null || core.common == null) return null;
		return core.API_ParseNotification(data);
	}

	public String getAddress() {
		if(core == null || core.common == null) return "";
		return core.API_GetAddress();
	}

	public String getLastRecFileName() {
		if(core == null || core.common == null) return "";
		return core.API_GetLastRecFileName();
	}

	/**
	 * Returns false without core or common; testEcho below uses the text "Not started" instead.
	 */
	public boolean test() {
		if(core == null || core.common == null) return false;
		return core.API_Test();
	}

	public String testEcho(String data) {
		if(core == null || core.common == null) return "Not started";
		return core.API_TestEcho(data);
	}

	/**
	 * Needs common, whereas the four setParameter overloads below check only core.
	 */
	public boolean setParameters(String data) {
		if(core == null || core.common == null) return false;
		return core.API_SetParameters(data);
	}

	/**
	 * The four setParameter methods differ only in value type, each mapping to the
	 * API_SetParameter overload for that type.
	 */
	public boolean setParameter(String key, String value) {
		if(core == null) return false;
		return core.API_SetParameter(key, value);
	}

	public boolean setParameterInt(String key, int value) {
		if(core == null) return false;
		return core.API_SetParameter(key, value);
	}

	public boolean setParameterLong(String key, long value) {
		if(core == null) return false;
		return core.API_SetParameter(key, value);
	}

	public boolean setParameterBool(String key, boolean value) {
		if(core == null) return false;
		return core.API_SetParameter(key, value);
	}

	/**
	 * The four setLineParameter methods need common and pass source through unchanged.
	 */
	public boolean setLineParameter(int line, String key, String value, int source) {
		if(core == null || core.common == null) return false;
		return core.API_SetLineParameter(line, key, value, source);
	}

	public boolean setLineParameterInt(int line, String key, int value, int source) {
		if(core == null || core.common == null) return false;
		return core.API_SetLineParameter(line, key, value, source);
	}

	public boolean setLineParameterLong(int line, String key, long value, int source) {
		if(core == null || core.common == null) return false;
		return core.API_SetLineParameter(line, key, value, source);
	}

	public boolean setLineParameterBool(int line, String key, boolean value, int source) {
		if(core == null || core.common == null) return false;
		return core.API_SetLineParameter(line, key, value, source);
	}

	/**
	 * Returns "" without core or common; getParameter below follows the same rule.
	 */
	public String getLineParameter(int line, String key) {
		if(core == null || core.common == null) return "";
		return core.API_GetLineParameter(line, key);
	}

	public String getParameter(String key) {
		if(core == null || core.common == null) return "";
		return core.API_GetParameter(key);
	}

	/**
	 * Forwards the SSID string; false without core or common.
	 */
	public boolean setSsid(String ssid) {
		if(core == null || core.common == null) return false;
		return core.API_SetSSID(ssid);
	}

	/**
	 * Returns "" without core or common.
	 */
	public String getConfigHash() {
		if(core == null || core.common == null) return "";
		return core.API_GetConfigHash();
	}

	/**
	 * Returns -1 without core or common.
	 */
	public int isEncrypted() {
		if(core == null || core.common == null) return -1;
		return core.API_IsEncrypted();
	}

	/**
	 * All four directory and path getters return "" without core or common.
	 */
	public String getBinDir() {
		if(core == null || core.common == null) return "";
		return core.API_GetBindir();
	}

	public String getWorkDir() {
		if(core == null || core.common == null) return "";
		return core.API_GetWorkdir();
	}

	public String getAltWorkDir() {
		if(core == null || core.common == null) return "";
		return core.API_GetAltWorkdir();
	}

	public String getLogPath() {
		if(core == null || core.common == null) return "";
		return core.API_GetLogPath();
	}

	/**
	 * The three recording-file methods need common and return false without it.
	 */
	public boolean deleteRecFiles() {
		if(core == null || core.common == null) return false;
		return core.API_RecFiles_Del();
	}

	public boolean clearRecFiles() {
		if(core == null || core.common == null) return false;
		return core.API_RecFiles_Clear();
	}

	public boolean uploadRecFiles() {
		if(core == null || core.common == null) return false;
		return core.API_RecFiles_Upload();
	}

	/**
	 * Calls the no-argument API_VAD; getVadLine passes a line.
	 */
	public String getVad() {
		if(core == null || core.common == null) return "";
		return core.API_VAD();
	}

	public String getVadLine(int line) {
		if(core == null || core.common == null) return "";
		return core.API_VAD(line);
	}

	public String getRtpStat(int line) {
		if(core == null || core.common == null) return "";
		return core.API_RTPStat(line);
	}

	/**
	 * Passes -1 as the line to the same API_RTPStat that getRtpStat uses.
	 */
	public String getRtpStatAll() {
		if(core == null || core.common == null) return "";
		return core.API_RTPStat(-1);
	}

	/**
	 * isRegistered and isRegisteredFlag call different core methods, API_IsRegistered and
	 * API_Registered.
	 */
	public boolean isRegistered() {
		if(core == null || core.common == null) return false;
		return core.API_IsRegistered();
	}

	public boolean isRegisteredFlag() {
		if(core == null || core.common == null) return false;
		return core.API_Registered();
	}

	/**
	 * Integer form of the registration state, with 0 as the fallback.
	 */
	public int getRegisteredEx() {
		if(core == null || core.common == null) return 0;
		return core.API_IsRegisteredEx();
	}

	/**
	 * The three save methods go to distinct core calls for plain, raw and remote saving; each
	 * needs common.
	 */
	public boolean saveFile(String path, String content) {
		if(core == null || core.common == null) return false;
		return core.API_SaveFile(path, content);
	}

	public boolean saveFileRaw(String path, String content) {
		if(core == null || core.common == null) return false;
		return core.API_SaveFileRaw(path, content);
	}

	public boolean saveFileRemote(String path, String content) {
		if(core == null || core.common == null) return false;
		return core.API_SaveFileRemote(path, content);
	}

	/**
	 * Returns "" without core or common.
	 */
	public String loadFile(String path) {
		if(core == null || core.common == null) return "";
		return core.API_LoadFile(path);
	}

	/**
	 * Returns a boolean, while loadFileRemoteSync below returns the loaded text or "".
	 */
	public boolean loadFileRemote(String path) {
		if(core == null || core.common == null) return false;
		return core.API_LoadFileRemote(path);
	}

	public String loadFileRemoteSync(String path) {
		if(core == null || core.common == null) return "";
		return core.API_LoadFileRemoteSync(path);
	}

	/**
	 * The HTTP helpers need common. The text-returning ones give "" and the boolean ones false
	 * when it is missing.
	 */
	public String httpGet(String url) {
		if(core == null || core.common == null) return "";
		return core.API_HTTPGet(url);
	}

	public boolean httpPost(String url, String body) {
		if(core == null || core.common == null) return false;
		return core.API_HTTPPost(url, body);
	}

	public String httpRequest(String url, String body) {
		if(core == null || core.common == null) return "";
		return core.API_HTTPReq(url, body);
	}

	public boolean httpRequestAsync(String url, String body) {
		if(core == null || core.common == null) return false;
		return core.API_HTTPReqAsync(url, body);
	}

	/**
	 * Checks only core, not common.
	 */
	public boolean clearCredentialsAll() {
		if(core == null) return false;
		return core.API_ClearCredentials();
	}

	/**
	 * The four sendSipMessage methods fill any missing contentType, body or callId with "".
	 */
	public boolean sendSipMessage(int line, String destination, String contentType, String body, String callId) {
		if(core == null || core.common == null) return false;
		return core.API_SendSIPMessage(line, destination, contentType, body, callId);
	}

	public boolean sendSipMessageSimple(int line, String destination, String contentType, String body) {
		if(core == null || core.common == null) return false;
		return core.API_SendSIPMessage(line, destination, contentType, body, "");
	}

	public boolean sendSipMessageWithBody(int line, String destination, String body) {
		if(core == null || core.common == null) return false;
		return core.API_SendSIPMessage(line, destination, "", body, "");
	}

	public boolean sendSipMessageOnly(int line, String destination) {
		if(core == null || core.common == null) return false;
		return core.API_SendSIPMessage(line, destination, "", "", "");
	}

	/**
	 * Sends a complete SIP message text through API_SendSIP.
	 */
	public boolean sendSip(String message) {
		if(core == null || core.common == null) return false;
		return core.API_SendSIP(message);
	}

	/**
	 * Returns "" without core or common; the SDP and SIP message getters below do the same.
	 */
	public String getSipHeader(int line, String header) {
		if(core == null || core.common == null) return "";
		return core.API_GetSIPHeader(line, header);
	}

	public String getSdpField(int line, String field) {
		if(core == null || core.common == null) return "";
		return core.API_GetSDPField(line, field);
	}

	public String getSipMessage(int line, int which, int part) {
		if(core == null || core.common == null) return "";
		return core.API_GetSIPMessage(line, which, part);
	}

	/**
	 * Returns false without core or common, like setSdpField.
	 */
	public boolean setSipHeader(int line, String header) {
		if(core == null || core.common == null) return false;
		return core.API_SetSIPHeader(line, header);
	}

	public boolean setSdpField(int line, String field, int extra) {
		if(core == null || core.common == null) return false;
		return core.API_SetSDPField(line, field, extra);
	}

	/**
	 * Has two overloads: one takes an int mode and the other a string of data.
	 */
	public boolean rtpHeaderExtension(int line, int extension, int mode) {
		if(core == null || core.common == null) return false;
		return core.API_RTPHeaderExtension(line, extension, mode);
	}

	public boolean rtpHeaderExtensionStr(int line, int extension, String data) {
		if(core == null || core.common == null) return false;
		return core.API_RTPHeaderExtension(line, extension, data);
	}

	/**
	 * ed137PttDefault below passes -1 as stateMask.
	 */
	public boolean ed137Ptt(int line, int stateTimes, int stateMask) {
		if(core == null || core.common == null) return false;
		return core.API_ED137PTT(line, stateTimes, stateMask);
	}

	public boolean ed137PttDefault(int line, int stateTimes) {
		if(core == null || core.common == null) return false;
		return core.API_ED137PTT(line, stateTimes, -1);
	}

	/**
	 * Forwards line, uui and account unchanged.
	 */
	public boolean setUui(int line, String uui, int account) {
		if(core == null || core.common == null) return false;
		return core.API_SetUUI(line, uui, account);
	}

	/**
	 * Returns -1 without core or common; getLineStatusText returns "" instead.
	 */
	public int getLineStatus(int line) {
		if(core == null || core.common == null) return -1;
		return core.API_GetLineStatus(line);
	}

	public String getLineStatusText(int line) {
		if(core == null || core.common == null) return "";
		return core.API_GetLineStatusText(line);
	}

	/**
	 * The call and message history getters down to getLastRecSipMessage return "" without core or
	 * common.
	 */
	public String getLastCallDetails() {
		if(core == null || core.common == null) return "";
		return core.API_GetLastCallDetails();
	}

	public String getMySipUri(boolean longForm) {
		if(core == null || core.common == null) return "";
		return core.API_GetMySIPURI(longForm);
	}

	public String getProfileStatusText(String profile) {
		if(core == null || core.common == null) return "";
		return core.API_GetProfileStatusText(profile);
	}

	public boolean isIncomingVideo() {
		if(core == null || core.common == null) return false;
		return core.API_IsIncomingVideo();
	}

	public String getLastRecInvite() {
		if(core == null || core.common == null) return "";
		return core.API_GetLastRecInvite();
	}

	public String getLastSentInvite() {
		if(core == null || core.common == null) return "";
		return core.API_GetLastSentInvite();
	}

	public String getLastRecSipMessage(String callId) {
		if(core == null || core.common == null) return "";
		return core.API_GetLastRecSIPMessage(callId);
	}

	/**
	 * addLogLine below adds a level argument.
	 */
	public boolean addLog(String message) {
		if(core == null || core.common == null) return false;
		return core.API_AddLog(message);
	}

	public boolean addLogLine(int level, String message) {
		if(core == null || core.common == null) return false;
		return core.API_AddLog(level, message);
	}

	/**
	 * Forwards the contact list data as one string.
	 */
	public boolean pushContactList(String data) {
		if(core == null || core.common == null) return false;
		return core.API_PushContactlist(data);
	}

	/**
	 * The presence and BLF methods need common, returning "" or false without it.
	 */
	public String getPresenceStatus() {
		if(core == null || core.common == null) return "";
		return core.API_GetPresenceStatus();
	}

	public boolean setPresenceStatus(String status) {
		if(core == null || core.common == null) return false;
		return core.API_SetPresenceStatus(status);
	}

	public boolean checkPresence(String data) {
		if(core == null || core.common == null) return false;
		return core.API_CheckPresence(data);
	}

	public boolean checkBlf(String data) {
		if(core == null || core.common == null) return false;
		return core.API_CheckBLF(data);
	}

	public boolean disableBlf(String data) {
		if(core == null || core.common == null) return false;
		return core.API_DisableBLF(data);
	}

	/**
	 * Takes no arguments and returns false without core or common.
	 */
	public boolean unsubscribe() {
		if(core == null || core.common == null) return false;
		return core.API_Unsubscribe();
	}

	/**
	 * Forwards username to API_NewUser.
	 */
	public boolean newUser(String username) {
		if(core == null || core.common == null) return false;
		return core.API_NewUser(username);
	}

	/**
	 * The blacklist and whitelist setters and adders return false, and the getters "", without
	 * core or common.
	 */
	public boolean setBlacklist(String blacklist) {
		if(core == null || core.common == null) return false;
		return core.API_SetBlacklist(blacklist);
	}

	public boolean addToBlacklist(String pattern) {
		if(core == null || core.common == null) return false;
		return core.API_AddToBlacklist(pattern);
	}

	public String getBlacklist() {
		if(core == null || core.common == null) return "";
		return core.API_GetBlacklist();
	}

	public boolean setWhitelist(String pattern) {
		if(core == null || core.common == null) return false;
		return core.API_SetWhitelist(pattern);
	}

	public boolean addToWhitelist(String number) {
		if(core == null || core.common == null) return false;
		return core.API_AddToWhitelist(number);
	}

	public String getWhitelist() {
		if(core == null || core.common == null) return "";
		return core.API_GetWhitelist();
	}

	/**
	 * Calls the no-argument API_NumExists.
	 */
	public boolean numExists() {
		if(core == null || core.common == null) return false;
		return core.API_NumExists();
	}

	/**
	 * Each contact setter forwards (name, value) to its own per-field core call. The matching
	 * getters return "" without core or common.
	 */
	public boolean setContact(String name, String number) {
		if(core == null || core.common == null) return false;
		return core.API_SetContact(name, number);
	}

	public boolean setContactPhone(String name, String value) {
		if(core == null || core.common == null) return false;
		return core.API_SetContactPhone(name, value);
	}

	public boolean setContactSip(String name, String value) {
		if(core == null || core.common == null) return false;
		return core.API_SetContactSIP(name, value);
	}

	public boolean setContactName(String name, String value) {
		if(core == null || core.common == null) return false;
		return core.API_SetContactName(name, value);
	}

	public boolean setContactSpeedDial(String name, String value) {
		if(core == null || core.common == null) return false;
		return core.API_SetContactSpeedDial(name, value);
	}

	public boolean setContactStatus(String name, String value) {
		if(core == null || core.common == null) return false;
		return core.API_SetContactStatus(name, value);
	}

	public String getContactPhone(String name) {
		if(core == null || core.common == null) return "";
		return core.API_GetContactPhone(name);
	}

	public String getContactSip(String name) {
		if(core == null || core.common == null) return "";
		return core.API_GetContactSIP(name);
	}

	public String getContactName(String name) {
		if(core == null || core.common == null) return "";
		return core.API_GetContactName(name);
	}

	public String getContactSpeedDial(String name) {
		if(core == null || core.common == null) return "";
		return core.API_GetContactSpeedDial(name);
	}

	public boolean addContact(String name) {
		if(core == null || core.common == null) return false;
		return core.API_AddContact(name);
	}

	public boolean delContact(String value) {
		if(core == null || core.common == null) return false;
		return core.API_DelContact(value);
	}

	public String getContact(String name) {
		if(core == null || core.common == null) return "";
		return core.API_GetContact(name);
	}

	public String getContactPresence(String name) {
		if(core == null || core.common == null) return "";
		return core.API_GetContactPresence(name);
	}

	public String getContactPresenceStr(String name) {
		if(core == null || core.common == null) return "";
		return core.API_GetContactPresenceStr(name);
	}

	public boolean setContacts(String data) {
		if(core == null || core.common == null) return false;
		return core.API_SetContacts(data);
	}

	public String getContacts() {
		if(core == null || core.common == null) return "";
		return core.API_GetContacts();
	}

	/**
	 * checkVoicemailDefault below uses the no-argument overload.
	 */
	public boolean checkVoicemail(int line) {
		if(core == null || core.common == null) return false;
		return core.API_CheckVoicemail(line);
	}

	public boolean checkVoicemailDefault() {
		if(core == null || core.common == null) return false;
		return core.API_CheckVoicemail();
	}

	/**
	 * Forwards line to API_Record; false without core or common.
	 */
	public boolean record(int line) {
		if(core == null || core.common == null) return false;
		return core.API_Record(line);
	}

	/**
	 * Returns "" without core or common.
	 */
	public String getMac() {
		if(core == null || core.common == null) return "";
		return core.API_GetMAC();
	}

	/**
	 * setAudioDeviceEx below adds a source argument to the same call.
	 */
	public String getAudioDeviceList(int direction) {
		if(core == null || core.common == null) return "";
		return core.API_GetAudioDeviceList(direction);
	}

	public boolean setAudioDevice(int direction, String device) {
		if(core == null || core.common == null) return false;
		return core.API_SetAudioDevice(direction, device);
	}

	public String getAudioDevice(int direction) {
		if(core == null || core.common == null) return "";
		return core.API_GetAudioDevice(direction);
	}

	public boolean setAudioDeviceEx(int direction, String device, int source) {
		if(core == null || core.common == null) return false;
		return core.API_SetAudioDevice(direction, device, source);
	}

	/**
	 * The three caller id getters map onto the API_GetCallerID overloads with no line, a line, or
	 * a line and part.
	 */
	public String getCallerId() {
		if(core == null || core.common == null) return "";
		return core.API_GetCallerID();
	}

	public String getCallerIdLine(int line) {
		if(core == null || core.common == null) return "";
		return core.API_GetCallerID(line);
	}

	public String getCallerIdEx(int line, int part) {
		if(core == null || core.common == null) return "";
		return core.API_GetCallerID(line, part);
	}

	/**
	 * Returns "" without core or common.
	 */
	public String getLineDetails(int line) {
		if(core == null || core.common == null) return "";
		return core.API_GetLineDetails(line);
	}

	/**
	 * Returns -1 without core or common.
	 */
	public int getHiddenLine() {
		if(core == null || core.common == null) return -1;
		return core.API_HiddenLine();
	}

	/**
	 * Forwards username and domain; false without core or common.
	 */
	public boolean credentialsChanged(String username, String domain) {
		if(core == null || core.common == null) return false;
		return core.API_CredentialsChanged(username, domain);
	}

	/**
	 * Returns silently without core or common.
	 */
	public void noUnregister() {
		if(core == null || core.common == null) return ;
		core.API_NoUnregister();
	}

	/**
	 * Both device id getters return "" without core or common.
	 */
	public String getDeviceId() {
		if(core == null || core.common == null) return "";
		return core.API_GetDeviceID();
	}

	public String getUDeviceId() {
		if(core == null || core.common == null) return "";
		return core.API_GetUDeviceID();
	}

	/**
	 * Returns -1 without core or common.
	 */
	public int canShowLicKeyInput() {
		if(core == null || core.common == null) return -1;
		return core.API_CanShowLicKeyUserInputEx();
	}

	/**
	 * Reports true, meaning terminated, when core or common is missing and when API_IsTerminated
	 * throws; nothing is logged.
	 */
	public boolean isTerminated() {
		try {
			if(core == null || core.common == null) return true;
			return core.API_IsTerminated();
		} catch(Throwable e) {                
			return true;
		}
	}

	/**
	 * The int and boolean isMain versions go to separate API_AddAccount overloads, and
	 * addAccountFull leaves isMain out. All of them check only core.
	 */
	public boolean addAccount(String account) {
		if(core == null) return false;
		return core.API_AddAccount(account);
	}

	public boolean addAccountEx(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry, int isMain) {
		if(core == null) return false;
		return core.API_AddAccount(server, proxy, user, authUser, display, password, protocol, expiry, isMain);
	}

	public boolean addAccountBool(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry, boolean isMain) {
		if(core == null) return false;
		return core.API_AddAccount(server, proxy, user, authUser, display, password, protocol, expiry, isMain);
	}

	public boolean addAccountFull(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry) {
		if(core == null) return false;
		return core.API_AddAccount(server, proxy, user, authUser, display, password, protocol, expiry);
	}

	/**
	 * Mirrors the addAccount overloads one for one, using API_SetAccount.
	 */
	public boolean setAccount(String account) {
		if(core == null) return false;
		return core.API_SetAccount(account);
	}

	public boolean setAccountEx(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry, int isMain) {
		if(core == null) return false;
		return core.API_SetAccount(server, proxy, user, authUser, display, password, protocol, expiry, isMain);
	}

	public boolean setAccountBool(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry, boolean isMain) {
		if(core == null) return false;
		return core.API_SetAccount(server, proxy, user, authUser, display, password, protocol, expiry, isMain);
	}

	public boolean setAccountFull(String server, String proxy, String user, String authUser, String display, String password, int protocol, long expiry) {
		if(core == null) return false;
		return core.API_SetAccount(server, proxy, user, authUser, display, password, protocol, expiry);
	}

	/**
	 * Returns "" without a core; getAccountEx adds showPassword.
	 */
	public String getAccount(String key) {
		if(core == null) return "";
		return core.API_GetAccount(key);
	}

	public String getAccountEx(String key, boolean showPassword) {
		if(core == null) return "";
		return core.API_GetAccount(key, showPassword);
	}

	/**
	 * The four getAccountForLine methods select the showPassword and index combinations of
	 * API_GetAccountForLine.
	 */
	public String getAccountForLine(int line) {
		if(core == null) return "";
		return core.API_GetAccountForLine(line);
	}

	public String getAccountForLineEx(int line, boolean showPassword, int index) {
		if(core == null) return "";
		return core.API_GetAccountForLine(line, showPassword, index);
	}

	public String getAccountForLineFlag(int line, boolean showPassword) {
		if(core == null) return "";
		return core.API_GetAccountForLine(line, showPassword);
	}

	public String getAccountForLineIdx(int line, int index) {
		if(core == null) return "";
		return core.API_GetAccountForLine(line, index);
	}

	/**
	 * delAccountEx below forwards the unregister flag.
	 */
	public boolean delAccount(String key) {
		if(core == null) return false;
		return core.API_DelAccount(key);
	}

	public boolean delAccountEx(String key, boolean unregister) {
		if(core == null) return false;
		return core.API_DelAccount(key, unregister);
	}

	/**
	 * Returns "" without a core; listAccountsEx forwards line, type, showPassword and address.
	 */
	public String listAccounts() {
		if(core == null) return "";
		return core.API_ListAccounts();
	}

	public String listAccountsEx(int line, String type, boolean showPassword, String address) {
		if(core == null) return "";
		return core.API_ListAccounts(line, type, showPassword, address);
	}

	/**
	 * The four main-account getters map onto the API_GetMainAccount overloads.
	 */
	public String getMainAccount() {
		if(core == null) return "";
		return core.API_GetMainAccount();
	}

	public String getMainAccountEx(boolean showPassword, int index) {
		if(core == null) return "";
		return core.API_GetMainAccount(showPassword, index);
	}

	public String getMainAccountFlag(boolean showPassword) {
		if(core == null) return "";
		return core.API_GetMainAccount(showPassword);
	}

	public String getMainAccountLine(int line) {
		if(core == null) return "";
		return core.API_GetMainAccount(line);
	}

	/**
	 * Forwards the account string; false without a core.
	 */
	public boolean setMainAccount(String account) {
		if(core == null) return false;
		return core.API_SetMainAccount(account);
	}

	/**
	 * Maps the raw state from getPushNotificationState(true) to four codes: 0 stays 0, 0x17 (23)
	 * becomes 3, 0xc or 0xd (12 or 13) becomes 2, and any other value becomes 1. Example: raw 13
	 * returns 2, and raw 5 returns 1. 1 is also returned without core or common and after a
	 * Throwable. At log level 5 or higher the raw value is logged first.
	 */
	public int getPushNotifications() {
		try {
			if(core == null || core.common == null) return 1;
			int status = core.common.getPushNotificationState(true);
			if(core.common.logLevel >= 5)
				core.common.logLine("apireq2 " + PhoneCore.intToString(status));
			if(status == 0) return 0;
			if(status == 0x17) return 3;
			if(status == 0xc || status == 0xd) return 2;
			return 1;
		} catch(Throwable e) {                
			logError(2, "SIPStack API_GetPushNotifications", e);
			return 1;
		}
	}

	/**
	 * Returns the raw state unmapped, using the caller's flag. The fallback is -1, a value
	 * getPushNotifications never returns.
	 */
	public int getPushNotificationsEx(boolean flag) {
		try {
			if(core == null || core.common == null) return -1;
			int status = core.common.getPushNotificationState(flag);
			if(core.common.logLevel >= 5)
				core.common.logLine("apireq1 " + PhoneCore.boolToString(flag) + " " + PhoneCore.intToString(status));
			return status;
		} catch(Throwable e) {                
			logError(2, "SIPStack API_GetPushNotificationsEx", e);
			return -1;
		}
	}

	/**
	 * Passes a fixed 6 in the position that setPushNotificationsEx fills from its timeout
	 * parameter.
	 */
	public boolean setPushNotifications(int line, String token, String data, String extra) {
		try {
			if(core == null) return false;
			return core.API_SetPushNotifications(line, token, data, extra, 6);
		} catch(Throwable e) {                
			logError(2, "SIPStack API_SetPushNotifications", e);
			return false;
		}
	}

	public boolean setPushNotificationsEx(int line, String token, String data, String extra, int timeout) {
		try {
			if(core == null) return false;
			return core.API_SetPushNotifications(line, token, data, extra, timeout);
		} catch(Throwable e) {                
			logError(2, "SIPStack API_SetPushNotifications", e);
			return false;
		}
	}

	/**
	 * Unlike initStack, creates a missing PhoneCore through PhoneCore.create(core) rather than new
	 * plus attach, and records the calling thread's id only in that case. Without a core it
	 * returns PhoneCore.getDefault() and creates no core.
	 */
	public PhoneCore getCommonState() {
		if(core != null) {
			if(core.common != null) return core.common;
			core.common = PhoneCore.create(core);
			core.common.apiThreadId = Thread.currentThread().getId();
			return core.common;
		}
		return PhoneCore.getDefault();
	}

	/**
	 * Read-only counterpart to getCommonState: creates nothing and returns null when there is no
	 * core.
	 */
	public PhoneCore getCommonOrNull() {
		if(core != null) {
			return core.common;
		}
		return null;
	}

	/**
	 * Only detaches this client from the static fields; the core is neither stopped nor waited on.
	 * Because previous is cleared as well, a later constructor will not stop this client through
	 * stopPrevious.
	 */
	public void release() {
		try {
			if(this == current) current = null;
			if(this == previous) previous = null;
		} catch(Throwable th) {
		}
	}

	/**
	 * Works on the registered current client rather than on any particular instance. It returns
	 * null when none is registered and never constructs a client. It builds the core and PhoneCore
	 * like initStack but does not record apiThreadId. Any Throwable gives null.
	 */
	public static quarivia getStaticCore() {
		try {
			if(current == null) return null;
			if(current.core != null) return current.core;
			current.core = new quarivia();        
			if (current.core.common == null) {
				current.core.common = new PhoneCore();
				current.core.common.attach(current.core);
			}
			return current.core;
		} catch(Throwable th) {
			return null;
		}
	}

	/**
	 * Returns the raw core reference, which is null before any init call; nothing is created here.
	 */
	public quarivia getCore() {
		return core;
	}
}
