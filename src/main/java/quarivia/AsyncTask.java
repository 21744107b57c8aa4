/*
 * Runs one background job per thread: each typed constructor stores its arguments in the instance
 * fields and then launch starts the thread, and run dispatches on taskType to a single branch that
 * works mostly through the shared PhoneCore before calling finish. The jobs cover DNS, HTTP and
 * API requests, delayed startup work, TCP connects, audio cleanup, file writes, and starting and
 * stopping ffmpeg recording and ffplay playback processes. Process handles, readers and small
 * numeric states for those processes live on PhoneCore or on the CallListener that getRecorder
 * resolves, and several tasks read and write them at once. Stop jobs spawn further AsyncTask
 * instances, a second-stage forced stop and reader-closing tasks, so the first stage does not wait
 * on those steps itself. Other threads poll isDone or block in waitUpTo until finish wakes them,
 * and a waiting caller, requestStop or finish ends the task's own sliced sleeps early.
 */
package quarivia;

import java.applet.AudioClip;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JOptionPane;

/**
 * Extends Thread directly, so each instance is single-use: a constructor that takes a task type
 * starts it at once, and Thread.start cannot be called twice on the same object.
 */
public class AsyncTask extends Thread {

    /**
     * Task ids are only switch keys for run and describeTask, so they just have to stay distinct;
     * no constant here takes 11, 13, 47 or 48. TASK_NONE is the default of taskType and has no
     * case in run, so a task left at it runs no branch.
     */
    public static final int TASK_NONE = 1;
    public static final int TASK_CHECK_LICENSE = 2;
    public static final int TASK_CHECK_GEO = 3;
    public static final int TASK_HTTP_REQ = 4;
    public static final int TASK_API_REQ = 5;
    public static final int TASK_USER_LICENSE_KEY_INPUT = 6;
    public static final int TASK_DNS_LOOKUP_SRV = 7;
    public static final int TASK_DNS_LOOKUP_A = 8;
    public static final int TASK_COMMON_INIT2 = 9;
    public static final int TASK_API_STOP = 10;
    public static final int TASK_API_EXIT = 12;
    public static final int TASK_LOCAL_IP_FROM_GOOGLE = 14;
    public static final int TASK_AUDIO_CLOSE_PLAYER = 15;
    public static final int TASK_AUDIO_CLOSE_RECORDER = 16;
    public static final int TASK_START_MEDIA = 17;
    public static final int TASK_PLAY_RINGTONE = 18;

    public static final int TASK_GET_AUDIO_CFG = 19;
    public static final int TASK_REFRESH_MIXERS = 20;
    public static final int TASK_LCC_ERR_DISPLAY = 21;
    public static final int TASK_WPAPI_TCP_SERVER = 22;
    public static final int TASK_WPAPI_TLS_SERVER = 23;
    public static final int TASK_WPAPI_TCP_CLIENT = 24;
    public static final int TASK_WPAPI_TCP_UDP = 25;
    public static final int TASK_WPAPI_SRV_TCP_CLIENT = 26;
    public static final int TASK_TLS_CERT_DOWNLOAD = 27;
    public static final int TASK_ASK_FOR_WHITELIST = 28;
    public static final int TASK_WRITE_TEXT_FILE = 29;
    public static final int TASK_WRITE_BINARY_FILE = 30;
    public static final int TASK_START_FFMPEG = 31;
    public static final int TASK_START_FFPLAY = 32;
    public static final int TASK_STOP_FFMPEG = 33;
    public static final int TASK_STOP_FFMPEG2 = 34;
    public static final int TASK_STOP_FFPLAY = 35;
    public static final int TASK_STOP_FFPLAY2 = 36;
    public static final int TASK_FFMPEG_STDOUT = 37;
    public static final int TASK_FFMPEG_STDERR = 38;
    public static final int TASK_FFPLAY_STDOUT = 39;
    public static final int TASK_FFPLAY_STDERR = 40;
    public static final int TASK_GET_VIDEO_DEVICES = 41;
    public static final int TASK_CHECK_FFMPEG_BIN = 42;
    public static final int TASK_TEST = 43;
    public static final int TASK_MAIN_LOGIC_PREINIT = 44;
    public static final int TASK_DNS_LOOKUP_G = 45;
    public static final int TASK_DELAYED_STARTUP_TASKS = 46;

    public static final int TASK_GET_MIXER_INFO = 49;
    public static final int TASK_STOP_BUFFERED_READER = 50;
    public static final int TASK_PROCESS_DESTROY = 51;
    public static final int TASK_PROCESS_DESTROY2 = 52;
    public static final int TASK_CHECK_FFMPEG_BIN_X = 53;
    public static final int TASK_STOP_AUDIO_CLIP = 54;
    public static final int TASK_HTTPREQ_SCURL = 55;
    public static final int TASK_TCP_CONNECT = 56;


    /**
     * Owning PhoneCore; many branches of run dereference it without a null check, so a typed task
     * is expected to get a non-null phone.
     */
    PhoneCore phone = null;

    /**
     * Set by requestStop and finish, possibly from other threads; volatile so the task thread's
     * sliced sleeps, reader loops and startup waits see the change without taking a lock.
     */
    volatile boolean stopRequested = false;

    /**
     * True while run is executing its branch and set back to false by finish.
     */
    boolean running = false;

    /**
     * Selects both the branch in run and the thread tag applied at its start; describeTask(-1)
     * names it.
     */
    int taskType = TASK_NONE;

    /**
     * Outcome read after completion; it stays 0 unless a branch sets it, e.g. 1 for a connected
     * TCP socket or a completed startup wait, 2 when startup deleted a stderr log, or the value
     * returned by getAudioConfig, getMixerInfo or startMedia.
     */
    int result = 0;
    /**
     * Answer text of request and lookup tasks; API answers are cut to 100 characters before they
     * land here, and the finish log appends it.
     */
    String lastAnswer = "";

    /**
     * Boolean argument for ringtone, audio close and text-file tasks; no constructor assigns it,
     * so it stays false unless set on the object.
     */
    boolean flag = false;
    /**
     * Generic arguments whose meaning depends on taskType: DNS tasks pass intParam1 to the
     * resolver, TCP connects use it as the peer port and intParam2 as the local port, and video
     * tasks use intParam1 as the line and intParam2 as the playback type (5 direct preview, 6
     * stream preview, anything else remote playback).
     */
    int intParam1 = 0;
    int intParam2 = 0;
    String strParam1 = "";
    String strParam2 = "";
    /**
     * Object argument: a CallSession for the video tasks, read by getRecorder and getMediaSession,
     * or a client, player, recorder, socket, process, reader or clip for other tasks. Most
     * branches null it after taking it, so the finished thread object keeps no reference.
     */
    Object objParam = null;

    /**
     * Monitor created by waitUpTo while another thread waits for this task, and notified by
     * finish. While it is non-null, waitMillis returns false and the retry loops in the start
     * helpers stop, so the task stops its own delays once someone waits on it.
     */
    Object waitLock = null;

    /**
     * Bytes for TASK_WRITE_BINARY_FILE, passed to writeBinaryFile together with intParam1 and
     * strParam1; no constructor assigns it.
     */
    byte dataBytes[] = null;

    /**
     * Shared by every ringtone task because it is static: 1 while a start is in progress, 0 after
     * a stop request, -1 once a start has finished. A start task uses it to learn that a stop
     * arrived while it was still inside PlayRingToneInner.
     */
    static int ringState = -1;

    /**
     * Set by launch and set again when run begins; the finish and abort log lines report the
     * milliseconds since then.
     */
    long startTime = 0;

    /**
     * Label for this task's own type, since a negative id tells describeTask to use taskType.
     */
    String taskName() {
        return describeTask(-1);
    }

    /**
     * Falls back to the PhoneCore singleton when the task was created without a phone.
     */
    PhoneCore currentPhone() {
        if (phone != null) {
            return phone;
        } else {
            return PhoneCore.getInstance();
        }
    }

    /**
     * Maps an id to a log label; any negative id means this task's own type, and an id without a
     * case yields MATASK_UNKNOWN_ followed by the id as PhoneCore.intStr renders it, e.g. for
     * describeTask(11).
     */
    String describeTask(int taskId) {
        if (taskId < 0)
            taskId = taskType;
        switch (taskId) {

            case TASK_NONE:
                return "MATASK_NONE";
            case TASK_COMMON_INIT2:
                return "MATASK_COMMONINIT2";

            case TASK_MAIN_LOGIC_PREINIT:
                return "MATASK_MAINLOGICPREINIT";

            case TASK_CHECK_LICENSE:
                return "MATASK_CHECKLICENSE";
            case TASK_HTTP_REQ:
                return "MATASK_HTTPREQ";

            case TASK_HTTPREQ_SCURL:
                return "MATASK_HTTPREQ_SCURL";

            case TASK_CHECK_GEO:
                return "MATASK_CHECKGEO";

            case TASK_API_REQ:
                return "MATASK_APIREQ";
            case TASK_API_STOP:
                return "MATASK_API_Stop";
            case TASK_API_EXIT:
                return "MATASK_API_Exit";

            case TASK_DNS_LOOKUP_SRV:
                return "MATASK_DNSLOOKUP_SRV";
            case TASK_DNS_LOOKUP_A:
                return "MATASK_DNSLOOKUP_A";
            case TASK_DNS_LOOKUP_G:
                return "MATASK_DNSLOOKUP_G";

            case TASK_GET_MIXER_INFO:
                return "MATASK_GETMIXERINFO";

            case TASK_ASK_FOR_WHITELIST:
                return "MATASK_ASKFORWHITELIST";

            case TASK_LOCAL_IP_FROM_GOOGLE:
                return "MATASK_LOCALIPFROMGOO";

            case TASK_AUDIO_CLOSE_PLAYER:
                return "MATASK_AUDICLOSE_PLAYER";
            case TASK_AUDIO_CLOSE_RECORDER:
                return "MATASK_AUDICLOSE_RECORDER";

            case TASK_GET_AUDIO_CFG:
                return "MATASK_GETAUDIOCFG";
            case TASK_REFRESH_MIXERS:
                return "MATASK_REFRESHMIXERS";

            case TASK_WPAPI_TCP_SERVER:
                return "MATASK_WPAPI_TCPSERVER";
            case TASK_WPAPI_TLS_SERVER:
                return "MATASK_WPAPI_TLSSERVER";
            case TASK_WPAPI_TCP_CLIENT:
                return "MATASK_WPAPI_TCPCLIENT";
            case TASK_WPAPI_TCP_UDP:
                return "MATASK_WPAPI_TCPUDP";
            case TASK_WPAPI_SRV_TCP_CLIENT:
                return "MATASK_WPAPI_SRVTCPCLIENT";

            case TASK_TLS_CERT_DOWNLOAD:
                return "MATASK_TLSCERTDOWNLOAD";

            case TASK_LCC_ERR_DISPLAY:
                return "MATASK_LCCERRDSPLAY";

            case TASK_STOP_BUFFERED_READER:
                return "MATASK_STOPBUFFEREDREADER";

            case TASK_PROCESS_DESTROY:
                return "MATASK_PROCESSDESTROY";
            case TASK_PROCESS_DESTROY2:
                return "MATASK_PROCESSDESTROY2";

            case TASK_USER_LICENSE_KEY_INPUT:
                return "MATASK_USERLICENSEKEYINPUT";

            case TASK_DELAYED_STARTUP_TASKS:
                return "MATASK_DELAYEDSTARTUPTASKS";

            case TASK_STOP_AUDIO_CLIP:
                return "MATASK_STOPAUDIOCLIP";

            case TASK_START_MEDIA:
                return "MATASK_STARTMEDIA";
            case TASK_PLAY_RINGTONE:
                return "MATASK_PLAYRINGTONE";

            case TASK_WRITE_TEXT_FILE:
                return "MATASK_WRITETEXTFILE";
            case TASK_WRITE_BINARY_FILE:
                return "MATASK_WRITEBINARYFILE";
            case TASK_TCP_CONNECT:
                return "MATASK_TCP_CONNECT";

            case TASK_START_FFMPEG:
                return "MATASK_START_FFMPEG";
            case TASK_START_FFPLAY:
                return "MATASK_START_FFPLAY";
            case TASK_FFMPEG_STDOUT:
                return "MATASK_FFMPEG_STDOUT";
            case TASK_FFMPEG_STDERR:
                return "MATASK_FFMPEG_STDERR";
            case TASK_FFPLAY_STDOUT:
                return "MATASK_FFPLAY_STDOUT";
            case TASK_FFPLAY_STDERR:
                return "MATASK_FFPLAY_STDERR";
            case TASK_STOP_FFMPEG:
                return "MATASK_STOP_FFMPEG";
            case TASK_STOP_FFMPEG2:
                return "MATASK_STOP_FFMPEG2";
            case TASK_STOP_FFPLAY:
                return "MATASK_STOP_FFPLAY";
            case TASK_STOP_FFPLAY2:
                return "MATASK_STOP_FFPLAY2";
            case TASK_CHECK_FFMPEG_BIN:
                return "MATASK_CHCECKFFMPEGBIN";
                
            case TASK_CHECK_FFMPEG_BIN_X:
                return "MATASK_CHCECKFFMPEGBINX";
                
            case TASK_GET_VIDEO_DEVICES:
                return "MATASK_GETVIDEODEVICES";

            case TASK_TEST:
                return "MATASK_TEST";
        }
        return "MATASK_UNKNOWN_" + PhoneCore.intStr(taskId);
    }

    /**
     * Binds the task to a phone and names the thread without starting it; the one-argument
     * constructor uses it, so that object runs nothing until start is called, and its taskType is
     * still TASK_NONE.
     */
    void attach(PhoneCore mp) {
        setName("MAsyncTask");
        phone = mp;
        waitLock = null;
    }

    /**
     * Called last by every typed constructor: the fields a constructor assigned before this call
     * are visible to run, because Thread.start orders earlier writes before the new thread's
     * actions. Anything assigned after the constructor returns races with run.
     */
    void launch(PhoneCore mp, int taskType) {
        setName("MAsyncTask");
        phone = mp;
        this.taskType = taskType;
        waitLock = null;
        startTime = PhoneCore.now();
        start();
    }

    /**
     * Creates an idle task; see attach.
     */
    public AsyncTask(PhoneCore mp) {
        attach(mp);
    }

    /**
     * Starts a task that needs no arguments beyond its type.
     */
    public AsyncTask(PhoneCore mp, int taskType) {
        launch(mp, taskType);
    }

    /**
     * The remaining constructors differ only in which arguments they assign before launch; the
     * others keep their defaults of 0, an empty string or null, which some branches read as they
     * are.
     */
    public AsyncTask(PhoneCore mp, int taskType, Object objParam) {
        this.objParam = objParam;
        launch(mp, taskType);
    }

    /**
     * Chosen by the audio-clip follow-up call new AsyncTask(phone, TASK_STOP_AUDIO_CLIP, clip, 5),
     * whose third argument is an Object and fourth an int.
     */
    public AsyncTask(PhoneCore mp, int taskType, Object objParam, int intParam1) {
        this.intParam1 = intParam1;
        this.objParam = objParam;
        launch(mp, taskType);
    }

    public AsyncTask(PhoneCore mp, int taskType, Object objParam, String strParam1) {
        this.strParam1 = strParam1;
        this.objParam = objParam;
        launch(mp, taskType);
    }

    public AsyncTask(PhoneCore mp, int taskType, Object objParam, String strParam1, String strParam2) {
        this.strParam1 = strParam1;
        this.strParam2 = strParam2;
        this.objParam = objParam;
        launch(mp, taskType);
    }

    public AsyncTask(PhoneCore mp, int taskType, String strParam1) {
        this.strParam1 = strParam1;
        launch(mp, taskType);
    }

    public AsyncTask(PhoneCore mp, int taskType, String strParam1, String strParam2) {
        this.strParam1 = strParam1;
        this.strParam2 = strParam2;
        launch(mp, taskType);
    }


    public AsyncTask(PhoneCore mp, int taskType, String strParam1, String strParam2, int intParam1) {
        this.strParam1 = strParam1;
        this.strParam2 = strParam2;
        this.intParam1 = intParam1;
        launch(mp, taskType);
    }

    public AsyncTask(PhoneCore mp, int taskType, String strParam1, String strParam2, int intParam1, int intParam2) {
        this.strParam1 = strParam1;
        this.strParam2 = strParam2;
        this.intParam1 = intParam1;
        this.intParam2 = intParam2;
        launch(mp, taskType);
    }

    /**
     * Used for the ffmpeg reader tasks, which therefore carry no CallSession and resolve their
     * listener through the active session.
     */
    public AsyncTask(PhoneCore mp, int taskType, int intParam1) {
        this.intParam1 = intParam1;
        launch(mp, taskType);
    }

    /**
     * Used for the ffplay reader tasks with the line and the playback type.
     */
    public AsyncTask(PhoneCore mp, int taskType, int intParam1, int intParam2) {
        this.intParam1 = intParam1;
        this.intParam2 = intParam2;
        launch(mp, taskType);
    }

    /**
     * Used by stop tasks to carry the line, the playback type and the CallSession on to the next
     * stage.
     */
    public AsyncTask(PhoneCore mp, int taskType, int intParam1, int intParam2, Object objParam) {
        this.intParam1 = intParam1;
        this.intParam2 = intParam2;
        this.objParam = objParam;
        launch(mp, taskType);
    }

    public AsyncTask(PhoneCore mp, int taskType, int intParam1, int intParam2, String strParam1, Object objParam) {
        this.intParam1 = intParam1;
        this.intParam2 = intParam2;
        this.strParam1 = strParam1;
        this.objParam = objParam;
        launch(mp, taskType);
    }

    /**
     * Only raises the flag; the task notices it at its next check, and a branch inside a blocking
     * call such as a lookup or readLine ends only when that call returns.
     */
    public void requestStop() {
        try {
            stopRequested = true;
        } catch (Throwable t) {
        }
    }

    /**
     * True once a stop was requested, the phone is exiting or the thread has ended; any error also
     * counts as done. It can therefore be true while run is still inside its branch.
     */
    public boolean isDone() {
        try {
            if (stopRequested)
                return true;
            if (phone != null && phone.exiting)
                return true;
            if (!this.isAlive())
                return true;
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Marks the task stopped, wakes a waitUpTo caller and, for the video-device refresh, clears
     * the phone's reference to it. run ends with it and abort calls it as well; a second call only
     * repeats these assignments and the notify.
     */
    public void finish() {
        try {
            stopRequested = true;
            if (waitLock != null) {
                try {
                    synchronized (waitLock) {
                        waitLock.notifyAll();
                    }
                } catch (Throwable t) {
                }
            }
            running = false;

            if (taskType == TASK_GET_VIDEO_DEVICES) {
                if (phone != null) {
                    phone.videoDevicesTask = null;
                }
            }

        } catch (Throwable t) {
        }
    }

    /**
     * Sleeps on the task thread and returns true only if the whole span passed with no stop
     * request, no phone exit and no waitUpTo caller. Up to 100 ms it sleeps once; longer spans
     * sleep in 100-ms slices and return early once the clock shows the span has passed. Example:
     * 2500 ms gives 25 slices, so a requestStop is seen within about 100 ms. An error is reported
     * and gives false.
     */
    private boolean waitMillis(long iLenMillis) {
        try {
            if (iLenMillis <= 100) {
                if (stopRequested)
                    return false;
                if (phone != null && phone.exiting)
                    return false;
                if (waitLock != null)
                    return false;
                if (!this.isAlive())
                    return false;
                Thread.sleep((int) iLenMillis);
                if (stopRequested)
                    return false;
                if (phone.exiting)
                    return false;
                if (waitLock != null)
                    return false;
                if (!this.isAlive())
                    return false;
                return true;
            } else {
                // Integer division drops the remainder: 250 ms gives 2 slices, so about 200 ms is
                // slept.
                int sliceCount = ((int) iLenMillis) / 100;
                long startTime = PhoneCore.now();
                for (long i = 0; i < sliceCount; i++) {
                    if (stopRequested) {
                        return false;
                    }
                    if (phone != null && phone.exiting) {
                        return false;
                    }
                    if (waitLock != null) {
                        return false;
                    }
                    if (!this.isAlive()) {
                        return false;
                    }
                    // Ends the wait as complete when the sleeps have already overrun the span.
                    if ((PhoneCore.now() - startTime) > iLenMillis) {
                        return true;
                    }
                    Thread.sleep(100);
                }
                if (stopRequested)
                    return false;
                if (phone != null && phone.exiting)
                    return false;
                if (waitLock != null)
                    return false;
                if (!this.isAlive())
                    return false;
                return true;
            }
        } catch (Throwable t) {
            if (phone != null) {
                phone.reportError(3, "MAsyncTask Wait", t);
            }
        }
        return false;
    }

    /**
     * Waits up to 10 s for this task; see waitUpTo.
     */
    boolean waitDefault() {
        return waitUpTo(10000);
    }

    /**
     * Called from another thread to block until this task ends or maxwait passes. It creates
     * waitLock and waits on it in 100-ms slices; finish notifies the lock, and the loop also
     * leaves on a stop, a phone exit or the thread ending. The result is true once at least one
     * slice was entered. Example: maxwait 10000 gives 100 slices.
     */
    boolean waitUpTo(long maxwait) {
        boolean ret = false;
        boolean clearWaitLock = false;
        try {
            if (stopRequested)
                return ret;
            if (phone != null && phone.exiting)
                return ret;
            if (!this.isAlive())
                return ret;

            int sliceCount = ((int) maxwait) / 100;
            long startTime = PhoneCore.now();
            long i = 0;
            // Creating the lock also makes the task thread's own waitMillis calls return false, so
            // its delays end while it is being waited for.
            if (waitLock == null) {
                waitLock = new Object();
            }
            clearWaitLock = true;
            for (i = 0; i < sliceCount;) {
                if (stopRequested) {
                    return ret;
                }
                if (phone != null && phone.exiting) {
                    return ret;
                }
                if (!this.isAlive()) {
                    return ret;
                }
                // A lock cleared by another waiter ending ends this wait too.
                if (waitLock == null) {
                    break;
                }
                if ((PhoneCore.now() - startTime) > maxwait) {
                    break;
                }
                synchronized (waitLock) {
                    ret = true;
                    waitLock.wait(100);
                    i++;
                }
            }
            // The timeout warning is logged at level 3 only when the slices ran out or the time
            // passed while the task was still alive and not stopping.
            if (phone != null && phone.logLevel >= 3 && (i >= sliceCount || (PhoneCore.now() - startTime) > maxwait)) {
                if (!stopRequested && !phone.exiting && this.isAlive()) {
                    phone.log(3, "EVENT,(warn) thread wait timeout " + PhoneCore.longStr(maxwait) + " " + PhoneCore.longStr(sliceCount) + " for task: " + describeTask(taskType));
                }
            }
        } catch (Throwable t) {
            if (phone != null) {
                phone.reportError(3, "MAsyncTask abrupt termination " + describeTask(taskType), t);
            }
        }
        // Clears the lock on the paths that reach this point, so the task's own waits sleep
        // normally again.
        if (clearWaitLock) {
            waitLock = null;
        }
        return ret;
    }


    /**
     * Tags the thread by task type, logs the arguments at level 5, runs one branch, logs the
     * outcome and calls finish. A Throwable from a branch is reported through reportException and
     * still leads to finish; the outer catch keeps errors in that reporting from leaving the
     * thread.
     */
    @Override
    public void run() {
        try {
            try {
                running = true;
                if (phone != null) {
                    phone.traceTask(describeTask(taskType));
                    // Media tasks, background network and file tasks, and realtime process tasks
                    // get different thread tags; an ffplay start counts as realtime only for
                    // intParam2 of 5 or more, and task types not listed get no tag.
                    if (taskType == TASK_START_MEDIA || taskType == TASK_CHECK_FFMPEG_BIN_X) {
                        phone.tagMediaThread("MAsyncTask_" + describeTask(taskType));
                    } else {
                        if (taskType == TASK_STOP_BUFFERED_READER || taskType == TASK_PROCESS_DESTROY2 || taskType == TASK_CHECK_LICENSE
                                || taskType == TASK_CHECK_GEO || taskType == TASK_HTTP_REQ || taskType == TASK_HTTPREQ_SCURL || taskType == TASK_API_REQ || taskType == TASK_USER_LICENSE_KEY_INPUT
                                || taskType == TASK_TLS_CERT_DOWNLOAD
                                || taskType == TASK_WRITE_TEXT_FILE || taskType == TASK_CHECK_FFMPEG_BIN
                                || taskType == TASK_DNS_LOOKUP_G || taskType == TASK_DELAYED_STARTUP_TASKS) {
                            phone.tagBackgroundThread("MAsyncTask_" + describeTask(taskType));
                        } else {
                            if ((taskType == TASK_START_FFPLAY && intParam2 >= 5) || taskType == TASK_WPAPI_TCP_SERVER
                                    || taskType == TASK_STOP_AUDIO_CLIP
                                    || taskType == TASK_WPAPI_TLS_SERVER || taskType == TASK_WPAPI_TCP_CLIENT
                                    || taskType == TASK_WPAPI_TCP_UDP
                                    || taskType == TASK_STOP_FFMPEG || taskType == TASK_STOP_FFMPEG2
                                    || taskType == TASK_STOP_FFPLAY2 || taskType == TASK_FFMPEG_STDOUT
                                    || taskType == TASK_FFMPEG_STDERR || taskType == TASK_FFPLAY_STDOUT || taskType == TASK_FFPLAY_STDERR) {
                                phone.tagRealtimeThread("MAsyncTask_" + describeTask(taskType));
                            }
                        }
                    }
                    if (phone.logLevel >= 5) {
                        if (taskType == TASK_WRITE_TEXT_FILE) {
                            // do not log text content
                            phone.log(5, "EVENT,async task start " + describeTask(taskType) + " (pb: " + PhoneCore.boolStr(flag) + " pi1: " + PhoneCore.intStr(intParam1) + " pi2: " + PhoneCore.intStr(intParam2) + " p2: " + strParam2 + ")");
                        } else {
                            phone.log(5, "EVENT,async task start " + describeTask(taskType) + " (pb: " + PhoneCore.boolStr(flag) + " pi1: " + PhoneCore.intStr(intParam1) + " pi2: " + PhoneCore.intStr(intParam2) + " p1: " + strParam1 + " p2: " + strParam2 + ")");
                        }
                    }
                }
                // Reset so the finish log measures the branch itself rather than the thread
                // start-up.
                startTime = PhoneCore.now();

                // A stop requested before the thread reached this point skips the branch entirely.
                if (stopRequested) {
                    finish();
                    return;
                }

                switch (taskType) {
                    // Optional delay of intParam1 ms before commonInit2; the result of waitMillis
                    // is ignored, so the init runs even when the delay was cut short.
                    case TASK_COMMON_INIT2:
                        if (intParam1 > 0) {
                            waitMillis(intParam1);
                        }
                        if (phone != null) {
                            phone.commonInit2();
                        }
                        break;
                    case TASK_MAIN_LOGIC_PREINIT:
                        // Pre-initializes the SIP stack when one exists; unlike commonInit2 above,
                        // this branch has no phone null check.
                        if (phone.sipStack != null)
                            phone.sipStack.preInit();
                        break;
                    case TASK_API_REQ:
                        // The empty answer is replaced so the SERVERCONTACTS event and
                        // handleContactListAnswer always get text.
                        String reqret = phone.apiRequest(strParam1);
                        if (reqret.length() < 1) {
                            reqret = "noneexists";
                        }
                        phone.sendEvent("SERVERCONTACTS," + reqret, 241);
                        // The event and handleContactListAnswer get the full answer; lastAnswer and
                        // the log keep only its first 100 characters.
                        handleContactListAnswer(reqret);
                        if (reqret.length() > 100) {
                            reqret = reqret.substring(0, 100);
                        }
                        lastAnswer = reqret;

                        if (phone.logLevel >= 5)
                            phone.log(5, "EVENT,api req answer is " + reqret);

                        break;
                    case TASK_HTTP_REQ:
                        // The full answer goes out together with the original request in one
                        // ANSWER event; an empty answer becomes an error text first, and
                        // lastAnswer keeps it untruncated.
                        reqret = phone.httpRequest(strParam1, strParam2);
                        if (reqret.length() < 1) {
                            reqret = "ERROR: no answers";
                        }
                        lastAnswer = reqret;
                        phone.sendEvent("ANSWER,RESULT:" + reqret + ", REQUEST:" + strParam1 + ",EOFANSWER", 240);
                        if (phone.logLevel >= 5)
                            phone.log(5, "EVENT,http async api req answer is " + reqret);
                        break;

                    case TASK_HTTPREQ_SCURL:
                        // Same request as TASK_HTTP_REQ, but no event is sent; the answer is left
                        // in lastAnswer and the log.
                        reqret = phone.httpRequest(strParam1, strParam2);
                        if (reqret.length() < 1) {
                            reqret = "ERROR: no answers";
                        }
                        lastAnswer = reqret;
                        if (phone.logLevel >= 5)
                            phone.log(5, "EVENT,http scurl api req answer is " + reqret);
                        break;

                    // Geo, license and license-input tasks only run the phone's checks on this
                    // thread instead of the caller's.
                    case TASK_CHECK_GEO:
                        phone.checkGeo(false);
                        break;
                    case TASK_CHECK_LICENSE:
                        phone.checkLicense(strParam1);
                        break;
                    case TASK_USER_LICENSE_KEY_INPUT:
                        phone.handleLicenseKeyInput(strParam1);
                        break;

                    case TASK_DNS_LOOKUP_SRV:

                        // A blank host is logged and skipped before the pending counter is raised,
                        // so the counter stays balanced.
                        if (strParam1 == null || strParam1.length() < 1) {
                            phone.log(5, "EVENT,async task no dns lookup parameter a");
                            break;
                        }

                        // Lookups in flight; it is lowered below only while still positive, so it
                        // does not go negative.
                        phone.srvLookupsPending++;
                        boolean forced = false;
                        // strParam2 must be non-null here; only the exact text forced turns on
                        // forced resolution.
                        if (strParam2.equals("forced")) {
                            forced = true;
                        }

                        // The pending entry tags the host with this thread's id, so two lookups of
                        // one host stay distinct; e.g. thread 42 resolving example.org adds
                        // s+42+example.org; and replaceText removes that entry after the lookup.
                        String pendingEntry = "s+" + PhoneCore.longStr(Thread.currentThread().getId()) + "+" + strParam1 + ";";
                        if (!phone.pendingLookups.contains(";" + pendingEntry)) {
                            phone.pendingLookups = phone.pendingLookups + pendingEntry;
                        }

                        reqret = phone.resolveSrv(strParam1, forced, intParam1);
                        // A null or empty result is stored as a dash, so lastSrvResult is never
                        // empty after a lookup.
                        if (reqret == null || reqret.length() < 1) {
                            reqret = "-";
                        }
                        lastAnswer = reqret;

                        // One fixed host name is logged only at level 7 or higher; every other
                        // host at level 5.
                        if (phone.logLevel >= 5 && (phone.logLevel >= 7 || strParam1.equalsIgnoreCase("mnt.vendor.example") == false)) {
                            phone.log(5, "EVENT,async task dns srv finished for " + strParam1 + ": " + reqret);
                        }
                        if (phone.srvLookupsPending > 0)
                            phone.srvLookupsPending--;
                        // Publishes the host and result, then sets srvResultReady to 1.
                        phone.lastSrvHost = strParam1;
                        phone.lastSrvResult = reqret;
                        phone.srvResultReady = 1;
                        phone.pendingLookups = phone.replaceText(phone.pendingLookups, pendingEntry, "");

                        break;

                    case TASK_DNS_LOOKUP_A:

                        if (strParam1 == null || strParam1.length() < 1) {
                            phone.log(5, "EVENT,async task no dns lookup parameter a");
                            break;
                        }

                        phone.aLookupsPending++;

                        forced = false;
                        if (strParam2.equals("forced")) {
                            forced = true;
                        }

                        pendingEntry = "a+" + PhoneCore.longStr(Thread.currentThread().getId()) + "+" + strParam1 + ";";
                        if (!phone.pendingLookups.contains(";" + pendingEntry)) {
                            phone.pendingLookups = phone.pendingLookups + pendingEntry;
                        }

                        // Same bookkeeping as the SRV case with an a+ entry; dnsResolverMode 0
                        // resolves through resolveAFallback, any other value through resolveA.
                        if (phone.dnsResolverMode != 0) {
                            reqret = phone.resolveA(strParam1, forced, intParam1);
                        } else {
                            reqret = phone.resolveAFallback(strParam1, forced, intParam1);
                        }

                        if (reqret == null || reqret.length() < 1) {
                            reqret = "-";
                        }
                        lastAnswer = reqret;

                        if (phone.logLevel >= 5 && (phone.logLevel >= 7 || strParam1.equalsIgnoreCase("mnt.vendor.example") == false)) {
                            phone.log(5, "EVENT,async task dns a finished for " + strParam1 + ": " + reqret);
                        }
                        if (phone.aLookupsPending > 0)
                            phone.aLookupsPending--;
                        phone.lastAHost = strParam1;
                        phone.lastAResult = reqret;
                        phone.aResultReady = 1;
                        phone.pendingLookups = phone.replaceText(phone.pendingLookups, pendingEntry, "");

                        break;

                    case TASK_DNS_LOOKUP_G:

                        if (strParam1 == null || strParam1.length() < 1) {
                            phone.log(5, "EVENT,async task no dns lookup parameter g");
                            break;
                        }
                        // The address known before the lookup is kept so a change can be detected;
                        // resolveServer gets intParam1, strParam2 parsed by PhoneCore.parseParam,
                        // and true.
                        String oldAddress = phone.currentServerAddress(strParam1);
                        String newAddress = phone.resolveServer(strParam1, intParam1, PhoneCore.parseParam(strParam2), true);
                        if (newAddress != null) {
                            lastAnswer = newAddress;
                        }
                        // Removes ,host, from pendingDnsHosts whatever the outcome, leaving one
                        // comma so the neighbours keep their separator; e.g. ,a,b,c, without b
                        // becomes ,a,c,.
                        phone.pendingDnsHosts = phone.replaceText(phone.pendingDnsHosts, "," + strParam1 + ",", ",");

                        // Only a valid address longer than one character counts as resolved; the
                        // host is then appended to resolvedDnsHosts without checking whether it is
                        // already listed.
                        if (newAddress != null && newAddress.length() > 1 && phone.isValidAddress(newAddress)) {

                            phone.resolvedDnsHosts = phone.resolvedDnsHosts + strParam1 + ",";
                            // A server update is considered only when an earlier address existed
                            // and differs, the host is a server host, and the phone is neither
                            // closing nor exiting and has a SIP stack.
                            if (oldAddress != null && oldAddress.length() > 0 && !oldAddress.equals(newAddress)) {
                                if (phone.isServerHost(strParam1)) {
                                    if (!phone.closing && !phone.exiting && phone.sipStack != null) {
                                        if (phone.logLevel >= 2) {
                                            phone.log(2, "EVENT,server address changed for " + strParam1 + " from " + oldAddress + " to " + newAddress);
                                        }
                                        phone.updateServerAddress(strParam1, newAddress, "", -1, -1);

                                        // The change count and the gap since the previous change
                                        // are read before they are updated, for the back-off check
                                        // further down.
                                        long earlierChanges = phone.serverChangeCount;

                                        // With no earlier change time the gap is taken as 9999999
                                        // ms, which passes the back-off check.
                                        long sinceLastChange = 9999999;
                                        if (phone.lastServerChangeTime != 0) {
                                            sinceLastChange = PhoneCore.now() - phone.lastServerChangeTime;
                                        }

                                        phone.serverChangeCount++;
                                        phone.lastServerChangeTime = PhoneCore.now();
                                        phone.onServerChanged();

                                        PhoneCore.serverAddressChanged = true;
                                        phone.restartReason = 6;

                                        // A stack restart is considered only with regState 2 or
                                        // more, no call in progress, and the last restart at least
                                        // 4 s ago or the clock having gone back.
                                        if (phone.regState >= 2 && phone.inCall() == false) {
                                            if (phone.lastRestartTime == 0 || (PhoneCore.now() - phone.lastRestartTime >= 4000 || (PhoneCore.now() - phone.lastRestartTime < 0))) {
                                                // Nothing is restarted when the phone was never
                                                // registered and is not registering now.
                                                if ((phone.wasRegistered == false && phone.registering == false)) {

                                                } else {
                                                    // Waits up to 10 s, 100 polls of 100 ms, for a
                                                    // registration in progress to finish, leaving early
                                                    // on stop or exit.
                                                    if (phone.registering) {
                                                        for (int i = 0; i < 100; i++) {
                                                            if (phone.registering == false) {
                                                                break;
                                                            }
                                                            if (stopRequested) {
                                                                break;
                                                            }
                                                            if (phone.exiting) {
                                                                break;
                                                            }
                                                            if (this.isAlive() == false) {
                                                                break;
                                                            }
                                                            Thread.sleep(100);
                                                        }
                                                    }
                                                    // The 4-s spacing, the stop and exit flags, a
                                                    // started stack and the absence of a call are
                                                    // checked again after the wait, since they may have
                                                    // changed meanwhile.
                                                    if (!(phone.lastRestartTime == 0 || (PhoneCore.now() - phone.lastRestartTime >= 4000 || (PhoneCore.now() - phone.lastRestartTime < 0)))) {

                                                    } else {
                                                        if (stopRequested) {

                                                        } else if (this.isAlive() == false) {

                                                        } else if (phone.closing || phone.exiting || phone.sipStack == null || !phone.sipStarted || phone.inCall()) {

                                                        } else {


                                                            // Back-off grows with the cube of earlier changes:
                                                            // with 1 earlier change a new one within 60 s skips
                                                            // the restart, with 2 within 480 s, with 3 within
                                                            // 1620 s. The address update above has been applied
                                                            // either way.
                                                            if (earlierChanges >= 1 && sinceLastChange <= (60 * 1000L * earlierChanges * earlierChanges * earlierChanges)) {

                                                            } else {
                                                                if (phone.logLevel >= 2) {
                                                                    phone.log(2, "EVENT,restart sipstack on server address change");
                                                                }
                                                                phone.sipStack.restart(true, 1);
                                                            }
                                                        }


                                                    }
                                                }
                                            }
                                        }

                                    }
                                }

                            }

                        }
                        break;

                    case TASK_TCP_CONNECT:
                        // strParam1 and intParam1 name the peer; strParam2 picks the local bind:
                        // local asks localInetAddress(5), bind uses the configured bindAddress,
                        // other text is parsed as an address, and empty means the wildcard
                        // address. A negative local port becomes 0.
                        String ip = strParam1;
                        int port = intParam1;
                        String local = strParam2;
                        int localport = intParam2;
                        if (localport < 0) {
                            localport = 0;
                        }
                        InetAddress bindaddr = null;
                        boolean bUseLocal = false;

                        // strParam2 must be non-null here.
                        if (local.length() > 0) {
                            try {
                                if (local.equals("local")) {
                                    bindaddr = phone.localInetAddress(5);
                                } else {
                                    if (local.equals("bind")) {
                                        bindaddr = phone.toInetAddress(phone.bindAddress);
                                    } else {
                                        bindaddr = phone.toInetAddress(local);
                                    }
                                }
                                if (bindaddr != null)
                                    bUseLocal = true;
                            } catch (Throwable t) {
                            }
                        } else {
                            // The wildcard address leaves bUseLocal false, so it is used only when
                            // a local port above 0 was asked for.
                            try {
                                bindaddr = (new InetSocketAddress(0)).getAddress();
                            } catch (Throwable t) {
                            }
                        }

                        Socket socket = null;
                        try {
                            // The four-argument Socket constructor binds the given local address
                            // and port before connecting; a local port of 0 lets the system choose
                            // one.
                            if (localport > 0 || bUseLocal) {
                                socket = new Socket(ip, port, bindaddr, localport);
                            } else {
                                socket = new Socket(ip, port);
                            }
                        } catch (Throwable t) {
                        }
                        // fall back to an unbound connection when the bound one failed
                        if (socket == null && (localport > 0 || bUseLocal)) {
                            try {
                                socket = new Socket(ip, port);
                            } catch (Throwable t) {
                            }
                        }
                        // On success the socket is handed to the phone and result becomes 1; on
                        // failure result stays 0 and no socket is stored.
                        if (socket != null) {
                            phone.tcpSocket = socket;
                            phone.tcpAddress = phone.hostPort(ip, port);
                            result = 1;
                            if (phone.logLevel >= 5)
                                phone.log(5, "EVENT,tcp async connected to " + phone.tcpAddress + " from " + PhoneCore.numStr(localport));
                        }
                        break;

                    case TASK_API_STOP:
                        // objParam is cleared before the call so this thread drops its reference
                        // to the client.
                        QuariviaClient client = (QuariviaClient) objParam;
                        if (client != null) {
                            objParam = null;
                            phone.apiStop(client, intParam1, intParam2, 0);
                        }
                        objParam = null;
                        break;
                    case TASK_API_EXIT:
                        client = (QuariviaClient) objParam;
                        objParam = null;
                        // intParam1 above 0 passes true to apiExit.
                        phone.apiExit(client, intParam1 > 0);
                        break;
                    case TASK_DELAYED_STARTUP_TASKS:
                        // Startup delay: 2500 ms normally, 100 ms when either knock setting is on
                        // or buildLevel is below 4. If the wait is cut short by a stop or exit,
                        // none of the startup work below runs and result stays 0.
                        int iDefaultWait = 2500;
                        if (PhoneCore.portKnockA > 0 || PhoneCore.portKnockB > 0)
                            iDefaultWait = 100;
                        if (PhoneCore.buildLevel < 4)
                            iDefaultWait = 100;
                        if (waitMillis(iDefaultWait)) {
                            // result 1 marks completed startup work; a deleted stderr log further
                            // down raises it to 2.
                            result = 1;

                            int iPortKnockSent = 0;

                            if (PhoneCore.buildLevel < 4) {
                                phone.log(5, "EVENT, " + phone.buildName + " " + phone.buildId + " txr");
                            }
                            phone.runStartupTasks(1, false);

                            // Status texts appear only when license checking is on, a status is
                            // set and there is no license key of at least 3 characters. Each
                            // licenseStatus value picks one text; values without a branch show
                            // nothing.
                            if (phone.licenseCheck > 0 && phone.licenseStatus > 0 && (PhoneCore.licenseKey == null || PhoneCore.licenseKey.length() < 3)) {
                                if (phone.licenseStatus == 1) {
                                    if (PhoneCore.licenseTier < 1) {
                                        phone.showStatus("Switched to demo mode on user abort");
                                    } else {
                                        if (PhoneCore.licenseTier == 1) {
                                            phone.showStatus("Only basic features on user abort");
                                        } else {
                                            phone.showStatus(PhoneCore.licenseTitle + " required");
                                        }
                                    }
                                } else {
                                    if (phone.licenseStatus == 2) {
                                        phone.showStatus(PhoneCore.licenseKeyTitle + " is " + phone.licenseStateText.toLowerCase() + " or " + phone.licenseExtraText);
                                    } else {
                                        if (phone.licenseStatus == 3) {
                                            phone.showStatus("The " + PhoneCore.licenseKeyTitle + " have been set");
                                        } else {
                                            if (phone.licenseStatus == 4) {
                                                phone.showStatus(PhoneCore.licenseTitle + " activated successfully");
                                            } else {
                                                if (phone.licenseStatus == 9) {
                                                    phone.showStatus(phone.licenseStateText.toLowerCase() + " " + PhoneCore.licenseKeyTitle);
                                                } else {
                                                    if (phone.licenseStatus == 10) {
                                                        phone.showStatus(PhoneCore.licenseKeyTitle + " " + phone.licenseExtraText);
                                                    } else {
                                                        if (phone.licenseStatus == 11) {
                                                            phone.showStatus("The " + PhoneCore.licenseKeyTitle + " is already used " + phone.licenseUsedBy);
                                                        } else {
                                                            if (phone.licenseStatus == 12) {
                                                                phone.showStatus(PhoneCore.licenseKeyTitle + " usage exceeeded");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // showMessageDialog is modal and blocks this thread until the user
                                // closes it, so startupDone, the knock and the SIP start all wait
                                // for that.
                                if (phone.canShowDialogs()) {
                                    if (phone.licenseStatus == 1) {
                                        JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", phone.licenseStateText.toLowerCase() + " " + PhoneCore.licenseTitle, JOptionPane.ERROR_MESSAGE);
                                    } else {
                                        if (phone.licenseStatus == 2) {
                                            JOptionPane.showMessageDialog(null, PhoneCore.licenseTitle + " error", PhoneCore.licenseTitle + " " + phone.productName + " " + phone.productVersion, JOptionPane.ERROR_MESSAGE);
                                        } else {
                                            if (phone.licenseStatus == 3) {
                                                JOptionPane.showMessageDialog(null, "Thank you. Your " + PhoneCore.licenseKeyTitle + " appears to be valid at first glance and will be verified later.", PhoneCore.licenseTitle + " Set", JOptionPane.INFORMATION_MESSAGE);
                                            } else {
                                                if (phone.licenseStatus == 4) {
                                                    JOptionPane.showMessageDialog(null, "Thank you. Your " + PhoneCore.licenseKeyTitle + " have been applied.", PhoneCore.licenseTitle + " Activated Successfully", JOptionPane.INFORMATION_MESSAGE);
                                                } else {
                                                    if (phone.licenseStatus == 9) {
                                                        JOptionPane.showMessageDialog(null, phone.licenseStateText.toLowerCase() + " " + PhoneCore.licenseKeyTitle, PhoneCore.licenseTitle + " " + phone.productName + " " + phone.productVersion, JOptionPane.ERROR_MESSAGE);
                                                    } else {
                                                        if (phone.licenseStatus == 10) {
                                                            JOptionPane.showMessageDialog(null, PhoneCore.licenseKeyTitle + " " + phone.licenseExtraText, PhoneCore.licenseTitle + " " + phone.productName + " " + phone.productVersion, JOptionPane.ERROR_MESSAGE);
                                                        } else {
                                                            if (phone.licenseStatus == 11) {
                                                                JOptionPane.showMessageDialog(null, PhoneCore.licenseKeyTitle + " already used " + phone.licenseUsedBy, PhoneCore.licenseTitle + " " + phone.productName + " " + phone.productVersion, JOptionPane.ERROR_MESSAGE);
                                                            } else {
                                                                if (phone.licenseStatus == 12) {
                                                                    JOptionPane.showMessageDialog(null, PhoneCore.licenseKeyTitle + " usage exceeeded", PhoneCore.licenseTitle + " " + phone.productName + " " + phone.productVersion, JOptionPane.ERROR_MESSAGE);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }


                            // Set after the license messages and before the knock and the SIP
                            // start.
                            phone.startupDone = true;

                            // Knock A: a SipMessage in mode 14 is opened with 5454 when B is also
                            // set and 0 otherwise, and a content of the current time, a decoded
                            // constant and the time again is sent to each of three hosts that
                            // resolve. A host without a valid address is logged and skipped.
                            if (PhoneCore.portKnockA > 0) {

                                if (phone.logLevel >= 5) {
                                    phone.log(5, "EVENT,(portknock) init portknock A " + PhoneCore.intText(PhoneCore.portKnockState) + "/" + PhoneCore.intText(PhoneCore.portKnockA)
                                            + "/" + PhoneCore.intText(PhoneCore.portKnockB));
                                }

                                phone.portKnocker = new SipMessage(phone);
                                phone.portKnocker.mode = 14;
                                int iSourcePort = 0;
                                if (PhoneCore.portKnockB > 0) {
                                    iSourcePort = 5454;
                                }
                                iPortKnockSent = phone.portKnocker.open(iSourcePort);


                                String cA = phone.decode("encrypted__5__HgM/A0gFTUwFDwcsTVxLYhs=");

                                String cContent = PhoneCore.longText(PhoneCore.now()) + cA + PhoneCore.longText(PhoneCore.now());

                                String cUseDomain = "";
                                String cTmpS = "";

                                for (int i = 0; i < 3; i++) {
                                    switch (i) {
                                        case 0:
                                            cUseDomain = "host." + phone.serviceDomain;
                                            break;
                                        case 1:
                                            cUseDomain = "www." + phone.serviceDomain;
                                            break;
                                        case 2:
                                            cUseDomain = phone.decode("encrypted__5__FFsIF14MVhhDDg==");
                                            break;
                                    }
                                    cTmpS = phone.resolveHost(cUseDomain, 85587);


                                    if (phone.isValidAddress(cTmpS)) {
                                        if (phone.logLevel >= 5) {
                                            phone.log(5, "EVENT,(portknock) send portknock to " + PhoneCore.intText(i) + " / " + cUseDomain + " / " + cTmpS);
                                        }

                                        phone.portKnocker.send(cTmpS, 59998, cContent);
                                    } else {
                                        if (phone.logLevel >= 5) {
                                            phone.log(5, "WARNING,(portknock) send portknock failed to " + PhoneCore.intText(i) + " / " + cUseDomain + " / " + cTmpS);
                                        }
                                    }

                                }


                            }

                            // Knock B opens its own knocker with 5454 unless A's open returned 7
                            // or more; it replaces any knocker A stored on the phone.
                            if (PhoneCore.portKnockB > 0 && iPortKnockSent < 7) {
                                if (phone.logLevel >= 5) {
                                    phone.log(5, "EVENT,(portknock) init portknock B " + PhoneCore.intText(PhoneCore.portKnockState) + "/" + PhoneCore.intText(PhoneCore.portKnockA)
                                            + "/" + PhoneCore.intText(PhoneCore.portKnockB));
                                }
                                phone.portKnocker = new SipMessage(phone);
                                phone.portKnocker.mode = 14;
                                phone.portKnocker.open(5454);
                            }


                            // Either knock setting delays the SIP start by a further 2.4 s.
                            if (PhoneCore.portKnockA > 0 || PhoneCore.portKnockB > 0) {
                                waitMillis(2400);
                            }

                            // A delaySipStart of 0 or less starts the stack here.
                            if (phone.delaySipStart < 1 && phone.sipStack != null) {
                                phone.sipStack.start();
                            }

                            // Deleting any of these six stderr logs sets result to 2.
                            if (phone.fileExists("quarivia_ns_lin64.bin.stderr.log")) {
                                phone.deleteFile("quarivia_ns_lin64.bin.stderr.log");
                                result = 2;
                            }
                            if (phone.fileExists("quarivia_lin64.bin.stderr.log")) {
                                phone.deleteFile("quarivia_lin64.bin.stderr.log");
                                result = 2;
                            }
                            if (phone.fileExists("quarivia_ns_lin32.bin.stderr.log")) {
                                phone.deleteFile("quarivia_ns_lin32.bin.stderr.log");
                                result = 2;
                            }
                            if (phone.fileExists("quarivia_lin32.bin.stderr.log")) {
                                phone.deleteFile("quarivia_lin32.bin.stderr.log");
                                result = 2;
                            }
                            if (phone.fileExists("quarivia_ns_lin.bin.stderr.log")) {
                                phone.deleteFile("quarivia_ns_lin.bin.stderr.log");
                                result = 2;
                            }
                            if (phone.fileExists("quarivia_lin.bin.stderr.log")) {
                                phone.deleteFile("quarivia_lin.bin.stderr.log");
                                result = 2;
                            }


                            // Stays true unless the idle wait below runs out or is interrupted; it
                            // then gates the video-device precheck after this block.
                            boolean bPreCheckDone = true;
                            // The ffmpeg precheck needs mediaHandlerMode 2, a videoMode other than
                            // 0, 1 and 3 that is 2 or 5 or comes with videoLevel above 7, no skip
                            // flag, video support, and an empty result from
                            // checkFfmpegBinaries(false, true).
                            if (phone.mediaHandlerMode == 2) {

                                if (phone.videoMode == 0 || phone.videoMode == 1 || phone.videoMode == 3) {

                                } else {
                                    if (phone.videoMode == 2 || phone.videoMode == 5 || PhoneCore.videoLevel > 7) {
                                        if (PhoneCore.skipFfmpegPrecheck) {

                                        } else {
                                            if (PhoneCore.videoSupported()) {
                                                if (phone.checkFfmpegBinaries(false, true).length() < 1) {


                                                    // Polls every 2 s for up to 600 rounds, about 20
                                                    // minutes, until the phone has had no activity for 5
                                                    // s or has no activity time, is not in a call, and
                                                    // either prechecks are allowed or it is not busy. A
                                                    // stop, exit or thread end leaves the loop with
                                                    // bPreCheckDone false.
                                                    for (int i = 0; i < 60 * 10; i++) {
                                                        if (phone.lastActivityTime == 0 || (PhoneCore.now() - phone.lastActivityTime) > 5000) {
                                                            if (phone.inCall() == false) {
                                                                if (phone.allowPrecheck == false && phone.isBusy()) {

                                                                } else {
                                                                    bPreCheckDone = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        bPreCheckDone = false;
                                                        if (stopRequested) {
                                                            break;
                                                        }
                                                        if (phone.exiting) {
                                                            break;
                                                        }
                                                        if (!this.isAlive()) {
                                                            break;
                                                        }

                                                        if (i == 0 && phone.videoLogLevel >= 7) {
                                                            phone.log(7, "EVENT,will precheck ffmpeg binaries");
                                                        }
                                                        Thread.sleep(2000);
                                                    }

                                                    if (bPreCheckDone == false) {

                                                    } else {
                                                        // Even after the idle wait succeeded, a stop or exit
                                                        // seen now cancels the check.
                                                        if (stopRequested) {
                                                            bPreCheckDone = false;
                                                        } else {
                                                            if (phone.exiting) {
                                                                bPreCheckDone = false;
                                                            } else {
                                                                if (this.isAlive() == false) {
                                                                    bPreCheckDone = false;
                                                                } else {
                                                                    if (phone.videoLogLevel >= 7) {
                                                                        phone.log(7, "EVENT,precheck ffmpeg binaries");
                                                                    }
                                                                    bPreCheckDone = true;


                                                                    // Runs under ffmpegCheckLock when it exists, the
                                                                    // same lock TASK_CHECK_FFMPEG_BIN takes, so the two
                                                                    // checks do not overlap.
                                                                    if (phone.ffmpegCheckLock != null) {
                                                                        synchronized (phone.ffmpegCheckLock) {

                                                                            phone.checkFfmpegBinaries(false, false);
                                                                        }
                                                                    } else {

                                                                        phone.checkFfmpegBinaries(false, false);
                                                                    }


                                                                }
                                                            }
                                                        }
                                                    }

                                                }
                                            }
                                        }

                                    }
                                }

                            }
                            // The video-device precheck runs only when the ffmpeg precheck was not
                            // abandoned, mediaHandlerMode is 2, videoLevel is outside 0 to 2,
                            // video is supported and checkFfmpegBinaries(true, true) returns
                            // non-empty text.
                            if (bPreCheckDone == false) {

                            } else if (phone.mediaHandlerMode != 2) {

                            } else if (PhoneCore.videoLevel >= 0 && PhoneCore.videoLevel <= 2) {

                            } else {
                                if (PhoneCore.videoSupported()) {
                                    if (phone.checkFfmpegBinaries(true, true).length() < 1) {

                                    } else {
                                        if (phone.videoLogLevel >= 7) {
                                            phone.log(7, "EVENT,precheck video devices");
                                        }

                                        phone.precheckVideoDevices(0);

                                    }
                                }
                            }

                            // A knocker is closed after another 4 s only when knock B is off; with
                            // B on it stays open.
                            if (phone.portKnocker != null) {

                                if (PhoneCore.portKnockB < 1) {
                                    waitMillis(4000);
                                    if (phone.portKnocker != null) {
                                        phone.portKnocker.close();
                                        phone.portKnocker = null;
                                    }
                                }
                            }
                        }
                        break;


                    case TASK_AUDIO_CLOSE_PLAYER:
                        // The player or recorder is closed on this thread with flag passed to
                        // close.
                        AudioPlayer audioPlayer = (AudioPlayer) objParam;
                        objParam = null;
                        if (audioPlayer != null) {
                            audioPlayer.close(flag);
                        }
                        break;

                    case TASK_AUDIO_CLOSE_RECORDER:
                        AudioRecorder audioRecorder = (AudioRecorder) objParam;
                        objParam = null;
                        if (audioRecorder != null) {
                            audioRecorder.close(flag);
                        }
                        break;

                    case TASK_START_MEDIA:
                        // Tags the thread again as startmedia before starting the call's media;
                        // result carries what startMedia returns.
                        CallSession callSession = (CallSession) objParam;
                        objParam = null;
                        if (callSession != null) {

                            phone.tagMediaThread("startmedia");

                            result = callSession.startMedia(intParam1, strParam1);

                        }
                        break;

                    case TASK_PLAY_RINGTONE:
                        // A muted ringer turns a start request into a stop.
                        if (flag && phone.ringMuted) {
                            flag = false;
                        }
                        if (flag) {
                            ringState = 1;
                        } else {
                            ringState = 0;
                        }

                        boolean outgoing = false;
                        if (strParam2.length() > 0 && strParam2.equalsIgnoreCase("outgoingcall")) {
                            outgoing = true;
                        }
                        // After a start returns, a ringState of 0 means a stop task ran meanwhile,
                        // so the ring is stopped again and ringState goes back to -1. Without
                        // phone.api nothing plays and ringState keeps the value set above.
                        if (phone.api != null) {
                            phone.api.PlayRingToneInner(flag, intParam1, outgoing);

                            if (flag) {
                                if (ringState == 0) {
                                    if (phone.logLevel >= 5) {
                                        phone.log(5, "EVENT,ring stopped while start finished. Stopping again");
                                    }
                                    phone.api.PlayRingToneInner(false, intParam1, outgoing);

                                }
                                ringState = -1;
                            }
                        }

                        break;


                    case TASK_GET_AUDIO_CFG:
                        result = phone.getAudioConfig();
                        break;

                    case TASK_REFRESH_MIXERS:

                        // result becomes 1 when refreshMixers returns non-empty text.
                        if (phone.refreshMixers().length() > 0) {
                            result = 1;
                        }

                        break;
                    case TASK_LCC_ERR_DISPLAY:
                        phone.showLicenseError();
                        break;

                    case TASK_WPAPI_TCP_SERVER:
                        // startServer gets 2 for the TCP server task and 4 for the TLS server
                        // task.
                        phone.api.wpapi.startServer(2);
                        break;
                    case TASK_WPAPI_TLS_SERVER:
                        phone.api.wpapi.startServer(4);
                        break;
                    case TASK_WPAPI_TCP_CLIENT:
                        phone.api.wpapi.startTcpClient();
                        break;
                    case TASK_WPAPI_TCP_UDP:
                        phone.api.wpapi.startTcpUdp();
                        break;
                    case TASK_WPAPI_SRV_TCP_CLIENT:
                        // The accepted socket, this task and intParam1 go to handleClient;
                        // objParam is cleared only after handleClient returns.
                        phone.api.wpapi.handleClient(this, intParam1, (Socket) objParam);
                        objParam = null;
                        break;
                    case TASK_LOCAL_IP_FROM_GOOGLE:
                        // The counter is raised before and lowered after the lookup; an empty
                        // address is stored as a dash.
                        phone.localAddrLookups++;

                        String localAddress = phone.localAddressFromGoogle();
                        if (localAddress == null || localAddress.length() < 1) {
                            localAddress = "-";
                        }
                        lastAnswer = localAddress;
                        phone.log(6, "EVENT,async task local addr from google: " + localAddress);
                        phone.localAddrFromGoogle = localAddress;
                        phone.localAddrLookups--;
                        break;
                    case TASK_TLS_CERT_DOWNLOAD:
                        phone.downloadTlsCert(false);
                        break;
                    case TASK_WRITE_TEXT_FILE:
                        // fileWriteTask points at this task during the write; afterwards the entry
                        // ,strParam2, is removed from pendingFiles under the phone's monitor, as
                        // one read-modify-write of the shared string, and the reference is
                        // cleared.
                        phone.fileWriteTask = this;
                        phone.writeTextFile(strParam1, strParam2, flag);
                        synchronized (phone) {
                            phone.pendingFiles = phone.replaceText(phone.pendingFiles, "," + strParam2 + ",", "");
                        }
                        phone.fileWriteTask = null;
                        break;
                    case TASK_WRITE_BINARY_FILE:
                        phone.fileWriteTask = this;
                        phone.writeBinaryFile(dataBytes, intParam1, strParam1);
                        synchronized (phone) {
                            phone.pendingFiles = phone.replaceText(phone.pendingFiles, "," + strParam1 + ",", "");
                        }
                        phone.fileWriteTask = null;
                        break;
                    case TASK_START_FFMPEG:
                        // Both start helpers build and launch their process on this thread; see
                        // startFfmpeg and startFfplay.
                        startFfmpeg();
                        break;

                    case TASK_START_FFPLAY:
                        startFfplay();
                        break;

                    case TASK_STOP_FFMPEG:


                        // Resolves the listener with tag 123 before any state is read; every later
                        // access goes through getVideoRecorder.
                        getRecorder(123);
                        // A recorder already at state 6 or more is not stopped again; abort logs
                        // and finishes, and the return skips the usual finish log.
                        if (getVideoRecorder().recorder().state >= 6) {
                            if (phone.logLevel >= 5) {
                                getVideoRecorder().log(5, "EVENT,(warn) video recording already stopped: " + getVideoRecorder().stateName(getVideoRecorder().recorder().state));
                            }
                            abort();
                            return;
                        }

                        // Marks the stop as begun with state 3 unless a later stop phase, 3 or
                        // more, is already under way.
                        if (getVideoRecorder().recorder().state >= 3) {
                        } else {
                            getVideoRecorder().recorder().state = 3;
                        }

                        String stopEvent = "VIDEO,STOP,";
                        // Transport types other than 3 and 4 are reported as 3; the VIDEO,STOP
                        // event carries transport, line and stream id.
                        int transportType = getVideoRecorder().transportType;
                        if (transportType != 3 && transportType != 4) {
                            transportType = 3;
                        }

                        stopEvent = stopEvent + PhoneCore.intStr(transportType) + ",";
                        stopEvent = stopEvent + PhoneCore.intStr(intParam1) + ",";
                        stopEvent = stopEvent + getVideoRecorder().streamId + ",";
                        phone.sendEvent(stopEvent, 244);

                        Process videoProcess = getVideoRecorder().recorder().process;

                        // With mediaHandlerMode 3 no ffmpeg process is owned here: the state goes
                        // straight to 6, listeners are notified and the switch is left.
                        if (phone.mediaHandlerMode == 3) {
                            getVideoRecorder().recorder().state = 6;
                            if (phone.logLevel >= 5) {
                                getVideoRecorder().log(5, "EVENT,video recording stop on line: " + PhoneCore.intText(intParam1));
                            }

                            getVideoRecorder().notifyChanged();

                            break;
                        } else {
                            if (phone.logLevel >= 5) {
                                if (getVideoRecorder().recorder().process != null) {
                                    getVideoRecorder().log(5, "EVENT,ffmpeg video recording stop on line: " + PhoneCore.intText(intParam1));
                                }
                            }

                            // Graceful stop: state 4, a TASK_STOP_FFMPEG2 task for the forced
                            // stop, then q, ESC (27) and Ctrl-C (3) written to ffmpeg's standard
                            // input. If the process is gone right after that, the recorder is
                            // cleared and set to 6.
                            if (phone.isProcessAlive(getVideoRecorder().recorder().process)) {

                                boolean bFinishedGracefully = false;
                                try {
                                    if (getVideoRecorder().recorder().state == 3) {
                                        getVideoRecorder().recorder().state = 4;
                                    }

                                    // Started before the write, so the forced stop still follows
                                    // if writing blocks or throws.
                                    new AsyncTask(phone, TASK_STOP_FFMPEG2, objParam);

                                    BufferedWriter writerc = new BufferedWriter(new OutputStreamWriter(getVideoRecorder().recorder().process.getOutputStream()));
                                    if (writerc != null) {
                                        writerc.write("q");
                                        bFinishedGracefully = true;

                                        if (phone.logLevel >= 9) {
                                            getVideoRecorder().log(9, "EVENT,video recording quite on line: " + PhoneCore.intText(intParam1) + " type: " + PhoneCore.intText(intParam2));
                                        }
                                        writerc.flush();

                                        writerc.write(27);
                                        writerc.flush();

                                        writerc.write(3);
                                        writerc.flush();

                                        writerc.close();
                                        writerc = null;
                                        if (!phone.isProcessAlive(getVideoRecorder().recorder().process)) {
                                            getVideoRecorder().recorder().process = null;
                                            getVideoRecorder().clearRecorder();
                                            getVideoRecorder().recorder().state = 6;
                                            getVideoRecorder().notifyChanged();
                                        }
                                    }
                                } catch (Throwable t) {
                                }

                                // A failed write returns state 4 to 3, so the later waits do not
                                // hold for a quit that was never sent.
                                if (bFinishedGracefully == false) {
                                    if (getVideoRecorder().recorder().state == 4) {
                                        getVideoRecorder().recorder().state = 3;
                                    }
                                }
                            }

                            // Readers are detached from the recorder and closed on their own
                            // TASK_STOP_BUFFERED_READER threads, so this stop does not wait on the
                            // close.
                            BufferedReader mffmp_input = getVideoRecorder().recorder().stdout;
                            getVideoRecorder().recorder().stdout = null;
                            if (mffmp_input != null) {
                                new AsyncTask(phone, TASK_STOP_BUFFERED_READER, mffmp_input);
                            }
                            BufferedReader mffmp_error = getVideoRecorder().recorder().stderr;
                            getVideoRecorder().recorder().stderr = null;
                            if (mffmp_error != null) {
                                new AsyncTask(phone, TASK_STOP_BUFFERED_READER, mffmp_error);
                            }

                            // At state 4 ffmpeg gets 2 s to exit on its own; if the recorder still
                            // holds a process after that, stopProcess ends the handle taken at the
                            // start of this case with ffmpegStopMode.
                            if (videoProcess != null) {
                                try {
                                    if (getVideoRecorder().recorder().state == 4) {
                                        waitMillis(2000);
                                    }
                                    if (getVideoRecorder().recorder().process != null) {
                                        phone.stopProcess(videoProcess, phone.ffmpegStopMode, getVideoRecorder().ffmpegName);
                                        if (phone.logLevel >= 9) {
                                            getVideoRecorder().log(9, "EVENT,ffmpeg video recording stopped");
                                        }
                                    }
                                } catch (Throwable t) {
                                }
                                videoProcess = null;
                            }
                        }
                        break;

                    case TASK_STOP_FFMPEG2:

                        // Second stage started by TASK_STOP_FFMPEG: it waits 700 ms unless the
                        // state is 5, and 1200 ms more while state 4 holds, then takes the process
                        // and both readers off the recorder so no other task uses them.
                        getRecorder(124);

                        if (phone.logLevel >= 5 && getVideoRecorder().recorder().process != null) {
                            getVideoRecorder().log(5, "EVENT,ffmpeg video recording stop2");
                        }

                        if (getVideoRecorder().recorder().state != 5) {
                            waitMillis(700);
                        }
                        if (getVideoRecorder().recorder().state == 4) {
                            waitMillis(1200);
                        }
                        BufferedReader mffmp_input = getVideoRecorder().recorder().stdout;
                        getVideoRecorder().recorder().stdout = null;
                        BufferedReader mffmp_error = getVideoRecorder().recorder().stderr;
                        getVideoRecorder().recorder().stderr = null;
                        videoProcess = getVideoRecorder().recorder().process;
                        getVideoRecorder().recorder().process = null;

                        // A process still alive gets another 1.2 s at state 4 and is then stopped
                        // with ffmpegStopMode.
                        if (videoProcess != null) {
                            if (phone.isProcessAlive(videoProcess)) {
                                try {
                                    if (getVideoRecorder().recorder().state == 4) {
                                        waitMillis(1200);
                                    }
                                    phone.stopProcess(videoProcess, phone.ffmpegStopMode, getVideoRecorder().ffmpegName);
                                    if (phone.logLevel >= 9) {
                                        getVideoRecorder().log(9, "EVENT,ffmpeg video recording stopped2");
                                    }
                                } catch (Throwable t) {
                                }
                            }
                            videoProcess = null;
                        }

                        if (mffmp_input != null) {
                            new AsyncTask(phone, TASK_STOP_BUFFERED_READER, mffmp_input);
                            mffmp_input = null;
                        }
                        if (mffmp_error != null) {
                            new AsyncTask(phone, TASK_STOP_BUFFERED_READER, mffmp_error);
                            mffmp_error = null;
                        }


                        // With no process left on the recorder, and after 1 s more unless state is
                        // 5, any process named ffmpeg or the configured ffmpegName is killed by
                        // name.
                        if (getVideoRecorder().recorder().process == null) {

                            if (getVideoRecorder().recorder().state != 5) {
                                waitMillis(1000);
                            }


                            if (getVideoRecorder().recorder().process == null) {
                                if (phone.isProcessRunning("ffmpeg")) {
                                    phone.killProcess("ffmpeg");
                                }
                                if (phone.isProcessRunning(getVideoRecorder().ffmpegName)) {
                                    phone.killProcess(getVideoRecorder().ffmpegName);
                                }
                            }
                        }

                        // Every path of the second stage ends at state 6 with listeners notified.
                        getVideoRecorder().clearRecorder();
                        getVideoRecorder().recorder().state = 6;
                        getVideoRecorder().notifyChanged();

                        break;


                    case TASK_STOP_FFPLAY:


                        getRecorder(125);
                        // A type of 0 or less falls back to the listener's playType, and anything
                        // other than 2, 5 or 6 is then treated as 2. Example: intParam2 0 with
                        // playType 6 stops the stream preview.
                        if (intParam2 < 1) {
                            intParam2 = getVideoRecorder().playType;
                        }
                        if (intParam2 == 2 || intParam2 == 5 || intParam2 == 6) {

                        } else {
                            intParam2 = 2;
                        }
                        videoProcess = null;
                        String windowTitle = "";
                        // Each type has its own process, state and window title; a type already at
                        // 6 or more with no process is not stopped again.
                        switch (intParam2) {
                            case 5:
                                if (phone.directPreviewState >= 6 && phone.directPreviewProcess == null) {
                                    if (phone.logLevel >= 5) {
                                        getVideoRecorder().log(5, "EVENT,(warn) video preview direct already stopped: " + getVideoRecorder().stateName(phone.directPreviewState));
                                    }
                                    abort();
                                    return;
                                }
                                phone.directPreviewState = 3;
                                videoProcess = phone.directPreviewProcess;
                                windowTitle = phone.directPreviewTitle;
                                break;
                            case 6:
                                if (phone.streamPreviewState >= 6 && phone.streamPreviewProcess == null) {
                                    if (phone.logLevel >= 5) {
                                        getVideoRecorder().log(5, "EVENT,(warn) video preview direct already stopped: " + getVideoRecorder().stateName(phone.streamPreviewState));
                                    }
                                    abort();
                                    return;
                                }
                                phone.streamPreviewState = 3;
                                videoProcess = phone.streamPreviewProcess;
                                windowTitle = phone.streamPreviewTitle;
                                break;
                            default:
                                if (getVideoRecorder().playState >= 6 && getVideoRecorder().playProcess == null) {
                                    if (phone.logLevel >= 5) {
                                        getVideoRecorder().log(5, "EVENT,(warn) video preview direct already stopped: " + getVideoRecorder().stateName(getVideoRecorder().playState));
                                    }
                                    abort();
                                    return;
                                }
                                getVideoRecorder().playState = 3;
                                videoProcess = getVideoRecorder().playProcess;
                                windowTitle = phone.remoteVideoTitle;
                                break;
                        }

                        // The VIDEO,STOP event carries the playback type, line and stream id.
                        String playStopEvent = "VIDEO,STOP," + PhoneCore.intStr(intParam2) + ",";
                        playStopEvent = playStopEvent + PhoneCore.intStr(intParam1) + ",";
                        playStopEvent = playStopEvent + getVideoRecorder().streamId + ",";
                        phone.sendEvent(playStopEvent, 245);

                        // The player window is closed by its title first, when a title is known
                        // and a window helper exists.
                        if (windowTitle.length() > 0 && phone.windowHelper != null) {
                            phone.windowHelper.closeWindow(windowTitle, 0);
                        }

                        // mediaHandlerMode 3 owns no ffplay process, so only the type's state is
                        // set to 6.
                        if (phone.mediaHandlerMode == 3) {

                            if (phone.logLevel >= 5) {
                                getVideoRecorder().log(5, "EVENT,video play stop on line: " + PhoneCore.intText(intParam1) + " type: " + PhoneCore.intText(intParam2));
                            }
                            switch (intParam2) {
                                case 5:
                                    phone.directPreviewState = 6;
                                    break;
                                case 6:
                                    phone.streamPreviewState = 6;
                                    break;
                                default:
                                    getVideoRecorder().playState = 6;
                                    break;
                            }
                            getVideoRecorder().notifyChanged();
                            break;
                        } else {
                            if (phone.logLevel >= 5) {
                                if (videoProcess != null) {
                                    getVideoRecorder().log(5, "EVENT,ffplay video play stop on line: " + PhoneCore.intText(intParam1) + " type: " + PhoneCore.intText(intParam2));
                                }
                            }
                            // Graceful stop as for ffmpeg: state 4, a TASK_STOP_FFPLAY2 task for
                            // the forced stop, then q, ESC and Ctrl-C on standard input; a process
                            // gone right after that is cleared and set to 6.
                            if (phone.isProcessAlive(videoProcess)) {
                                boolean bFinishedGracefully = false;
                                try {
                                    switch (intParam2) {
                                        case 5:
                                            phone.directPreviewState = 4;
                                            break;
                                        case 6:
                                            phone.streamPreviewState = 4;
                                            break;
                                        default:
                                            getVideoRecorder().playState = 4;
                                            break;
                                    }

                                    new AsyncTask(phone, TASK_STOP_FFPLAY2, intParam1, intParam2, objParam);

                                    BufferedWriter writerc = new BufferedWriter(new OutputStreamWriter(videoProcess.getOutputStream()));

                                    if (writerc != null) {
                                        writerc.write("q");
                                        bFinishedGracefully = true;
                                        if (phone.logLevel >= 9) {
                                            getVideoRecorder().log(9, "EVENT,video play quite on line: " + PhoneCore.intText(intParam1) + " type: " + PhoneCore.intText(intParam2));
                                        }
                                        writerc.flush();

                                        writerc.write(27);
                                        writerc.flush();

                                        writerc.write(3);
                                        writerc.flush();

                                        writerc.close();
                                        writerc = null;

                                        if (!phone.isProcessAlive(videoProcess)) {
                                            switch (intParam2) {
                                                case 5:
                                                    phone.directPreviewProcess = null;
                                                    phone.directPreviewState = 6;
                                                    break;
                                                case 6:
                                                    phone.streamPreviewProcess = null;
                                                    phone.streamPreviewState = 6;
                                                    break;
                                                default:
                                                    getVideoRecorder().playProcess = null;
                                                    getVideoRecorder().clearPlayer();
                                                    getVideoRecorder().playState = 6;
                                                    break;
                                            }
                                            getVideoRecorder().notifyChanged();
                                        }


                                    }
                                } catch (Throwable t) {
                                }
                                // A failed write moves state 4 back to 3, so the waits below are
                                // skipped.
                                if (bFinishedGracefully == false) {
                                    switch (intParam2) {
                                        case 5:
                                            if (phone.directPreviewState == 4) {
                                                phone.directPreviewState = 3;
                                            }
                                            break;
                                        case 6:
                                            if (phone.streamPreviewState == 4) {
                                                phone.streamPreviewState = 3;
                                            }
                                            break;
                                        default:
                                            if (getVideoRecorder().playState == 4) {
                                                getVideoRecorder().playState = 3;
                                            }
                                            break;
                                    }
                                }
                            } else {
                                if (phone.logLevel >= 9) {
                                    getVideoRecorder().log(9, "EVENT,video play stop on line: " + PhoneCore.intText(intParam1) + " type: " + PhoneCore.intText(intParam2) + " but process is not alive anymore");
                                }
                            }

                            // The type's two readers are detached and closed on their own threads.
                            mffmp_input = null;
                            BufferedReader mffmp_errorb = null;
                            switch (intParam2) {
                                case 5:
                                    mffmp_input = phone.directPreviewOut;
                                    phone.directPreviewOut = null;
                                    mffmp_errorb = phone.directPreviewErr;
                                    phone.directPreviewErr = null;
                                    break;
                                case 6:
                                    mffmp_input = phone.streamPreviewOut;
                                    phone.streamPreviewOut = null;
                                    mffmp_errorb = phone.streamPreviewErr;
                                    phone.streamPreviewErr = null;
                                    break;
                                default:
                                    mffmp_input = getVideoRecorder().playOut;
                                    getVideoRecorder().playOut = null;
                                    mffmp_errorb = getVideoRecorder().playErr;
                                    getVideoRecorder().playErr = null;
                                    break;
                            }

                            if (mffmp_input != null) {
                                new AsyncTask(phone, TASK_STOP_BUFFERED_READER, mffmp_input);
                                mffmp_input = null;
                            }
                            if (mffmp_errorb != null) {
                                new AsyncTask(phone, TASK_STOP_BUFFERED_READER, mffmp_errorb);
                                mffmp_errorb = null;
                            }
                            // At state 4 ffplay gets 2.5 s to exit; then stopProcess with
                            // ffplayStopMode ends it and the type is cleared and set to 6.
                            if (videoProcess != null) {
                                try {
                                    switch (intParam2) {
                                        case 5:
                                            if (phone.directPreviewState == 4) {
                                                waitMillis(2500);
                                            }
                                            break;
                                        case 6:
                                            if (phone.streamPreviewState == 4) {
                                                waitMillis(2500);
                                            }
                                            break;
                                        default:
                                            if (getVideoRecorder().playState == 4) {
                                                waitMillis(2500);
                                            }
                                            break;
                                    }
                                    if (videoProcess != null) {
                                        phone.stopProcess(videoProcess, phone.ffplayStopMode, getVideoRecorder().ffplayName);
                                        switch (intParam2) {
                                            case 5:
                                                phone.directPreviewProcess = null;
                                                phone.directPreviewState = 6;
                                                break;
                                            case 6:
                                                phone.streamPreviewProcess = null;
                                                phone.streamPreviewState = 6;
                                                break;
                                            default:
                                                getVideoRecorder().playProcess = null;
                                                getVideoRecorder().clearPlayer();
                                                getVideoRecorder().playState = 6;
                                                break;
                                        }
                                        if (phone.logLevel >= 9) {
                                            getVideoRecorder().log(9, "EVENT,video play stopped on line: " + PhoneCore.intText(intParam1) + " type: " + PhoneCore.intText(intParam2));
                                        }
                                        getVideoRecorder().notifyChanged();
                                    }
                                } catch (Throwable t) {
                                }
                                videoProcess = null;
                            }
                        }
                        break;

                    case TASK_STOP_FFPLAY2:

                        // Second stage for one playback type: it waits 1 s unless the state is 5
                        // and 3.2 s more while state 4 holds, then takes the process and both
                        // readers off the type's fields. The type is normalized to 2, 5 or 6 as in
                        // the first stage.
                        getRecorder(125);
                        mffmp_input = null;
                        mffmp_error = null;
                        videoProcess = null;
                        if (intParam2 == 2 || intParam2 == 5 || intParam2 == 6) {

                        } else {
                            intParam2 = 2;
                        }
                        BufferedReader mffmp_errorb = null;
                        switch (intParam2) {
                            case 5:
                                if (phone.directPreviewState != 5) {
                                    waitMillis(1000);
                                }
                                if (phone.directPreviewState == 4) {
                                    waitMillis(3200);
                                }
                                videoProcess = phone.directPreviewProcess;
                                mffmp_input = phone.directPreviewOut;
                                mffmp_errorb = phone.directPreviewErr;
                                phone.directPreviewProcess = null;
                                phone.directPreviewOut = null;
                                phone.directPreviewErr = null;
                                break;
                            case 6:
                                if (phone.streamPreviewState != 5) {
                                    waitMillis(1000);
                                }
                                if (phone.streamPreviewState == 4) {
                                    waitMillis(3200);
                                }
                                videoProcess = phone.streamPreviewProcess;
                                mffmp_input = phone.streamPreviewOut;
                                mffmp_errorb = phone.streamPreviewErr;
                                phone.streamPreviewProcess = null;
                                phone.streamPreviewOut = null;
                                phone.streamPreviewErr = null;
                                break;
                            default:
                                if (getVideoRecorder().playState != 5) {
                                    waitMillis(1000);
                                }
                                if (getVideoRecorder().playState == 4) {
                                    waitMillis(3200);
                                }
                                videoProcess = getVideoRecorder().playProcess;
                                mffmp_input = getVideoRecorder().playOut;
                                mffmp_errorb = getVideoRecorder().playErr;
                                getVideoRecorder().playProcess = null;
                                getVideoRecorder().playOut = null;
                                getVideoRecorder().playErr = null;
                                break;
                        }

                        if (phone.logLevel >= 5) {
                            if (videoProcess != null) {
                                getVideoRecorder().log(5, "EVENT,ffplay video play stop2 line " + PhoneCore.intText(intParam1) + " type " + getVideoRecorder().typeName(intParam2));
                            } else {
                                if (phone.logLevel >= 9) {
                                    getVideoRecorder().log(9, "EVENT,ffplay video play stop2 line " + PhoneCore.intText(intParam1) + " type " + getVideoRecorder().typeName(intParam2) + " but process does not exists anymore");
                                }
                            }
                        }
                        // A live process gets 2 s more at state 4 and is then stopped with
                        // ffplayStopMode.
                        if (videoProcess != null) {
                            if (phone.isProcessAlive(videoProcess)) {

                                try {
                                    switch (intParam2) {
                                        case 5:
                                            if (phone.directPreviewState == 4) {
                                                waitMillis(2000);
                                            }
                                            break;
                                        case 6:
                                            if (phone.streamPreviewState == 4) {
                                                waitMillis(2000);
                                            }
                                            break;
                                        default:
                                            if (getVideoRecorder().playState == 4) {
                                                waitMillis(2000);
                                            }
                                            break;
                                    }
                                    phone.stopProcess(videoProcess, phone.ffplayStopMode, getVideoRecorder().ffplayName);
                                    if (phone.logLevel >= 9) {
                                        getVideoRecorder().log(9, "EVENT,ffplay video play stopped2 line " + PhoneCore.intText(intParam1) + " type " + getVideoRecorder().typeName(intParam2));
                                    }
                                } catch (Throwable t) {
                                }
                            } else {
                                if (phone.logLevel >= 9) {
                                    getVideoRecorder().log(9, "EVENT,ffplay video play stop2 line " + PhoneCore.intText(intParam1) + " type " + getVideoRecorder().typeName(intParam2) + " but process is not alive anymore");
                                }
                            }
                            videoProcess = null;
                        }
                        if (mffmp_input != null) {
                            new AsyncTask(phone, TASK_STOP_BUFFERED_READER, mffmp_input);
                            mffmp_input = null;
                        }
                        if (mffmp_errorb != null) {
                            new AsyncTask(phone, TASK_STOP_BUFFERED_READER, mffmp_errorb);
                            mffmp_errorb = null;
                        }


                        // Only when no ffplay process of any type remains does it wait 1 s, unless
                        // some type is at 5, and kill processes named ffplay or ffplayName, so a
                        // running player of another type is left alone.
                        if (getVideoRecorder().playProcess == null && phone.directPreviewProcess == null && phone.streamPreviewProcess == null) {

                            if (phone.directPreviewState != 5 && phone.streamPreviewState != 5 && getVideoRecorder().playState != 5) {
                                waitMillis(1000);
                            }


                            if (getVideoRecorder().playProcess == null && phone.directPreviewProcess == null && phone.streamPreviewProcess == null) {
                                if (phone.isProcessRunning("ffplay")) {
                                    phone.killProcess("ffplay");
                                }
                                if (phone.isProcessRunning(getVideoRecorder().ffplayName)) {
                                    phone.killProcess(getVideoRecorder().ffplayName);
                                }
                            }
                        }

                        // Type 2 also clears the listener's player; the type's state ends at 6 in
                        // every case.
                        if (intParam2 == 2) {
                            getVideoRecorder().clearPlayer();
                        }
                        switch (intParam2) {
                            case 5:
                                phone.directPreviewState = 6;
                                break;
                            case 6:
                                phone.streamPreviewState = 6;
                                break;
                            default:
                                getVideoRecorder().playState = 6;
                                break;
                        }
                        if (phone.logLevel >= 9) {
                            getVideoRecorder().log(9, "EVENT,ffplay video play stop2 done on line " + PhoneCore.intText(intParam1) + " type " + getVideoRecorder().typeName(intParam2));
                        }
                        getVideoRecorder().notifyChanged();

                        break;

                    case TASK_FFMPEG_STDOUT:

                        // Started from startFfmpeg with only a line number, so getRecorder
                        // resolves the listener through the active session. The reader is stored
                        // on the recorder so stop tasks can detach and close it.
                        getRecorder(126);

                        if (phone.isProcessAlive(getVideoRecorder().recorder().process)) {
                            if (phone.logLevel >= 5) {
                                getVideoRecorder().log(5, "EVENT,ffmpeg video start reading stdout on line: " + PhoneCore.intText(intParam1));
                            }
                            getVideoRecorder().recorder().stdout = new BufferedReader(new InputStreamReader(getVideoRecorder().recorder().process.getInputStream()));

                            try {
                                String line = "";
                                // Lines are read only while the process lives and the recorder
                                // still holds the reader, so a stop task that nulls the field ends
                                // the loop before the next read. Lines are logged at level 7.
                                while (stopRequested == false && phone.closing == false && this.isAlive()) {
                                    if (getVideoRecorder().recorder().stdout == null) {
                                        break;
                                    }
                                    if (phone.isProcessAlive(getVideoRecorder().recorder().process) == false) {
                                        break;
                                    }
                                    line = getVideoRecorder().recorder().stdout.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    if (phone.logLevel >= 7) {
                                        getVideoRecorder().log(7, "EVENT, video ffmpeg: " + line);
                                    }
                                }
                            } catch (Throwable t) {
                                if (phone != null) {
                                    phone.reportError(3, "MAsyncTask ffmpeg stdout", t);
                                }
                            }

                            // A reader nobody detached is closed on its own thread.
                            if (getVideoRecorder().recorder().stdout != null) {
                                new AsyncTask(phone, TASK_STOP_BUFFERED_READER, getVideoRecorder().recorder().stdout);
                                getVideoRecorder().recorder().stdout = null;
                            }


                            // Output ending while the recorder is still at state 2 with a process
                            // launches TASK_STOP_FFMPEG for the same line, type and session.
                            if (getVideoRecorder().recorder().state == 2 && getVideoRecorder().recorder().process != null) {
                                if (phone.logLevel >= 5) {
                                    getVideoRecorder().log(5, "EVENT,stop ffmpeg video on stdout close " + PhoneCore.intText(getVideoRecorder().recorder().state));
                                }
                                new AsyncTask(phone, TASK_STOP_FFMPEG, intParam1, intParam2, objParam);
                            }
                        } else {
                            // A process already dead when this task began is handled the same way.
                            if (getVideoRecorder().recorder().state == 2 && getVideoRecorder().recorder().process != null) {
                                if (phone.logLevel >= 5) {
                                    getVideoRecorder().log(5, "EVENT,stop ffmpeg video on stdout " + PhoneCore.intText(getVideoRecorder().recorder().state));
                                }
                                new AsyncTask(phone, TASK_STOP_FFMPEG, intParam1, intParam2, objParam);
                            }
                        }

                        break;

                    case TASK_FFMPEG_STDERR:

                        // Same loop on standard error; this reader is closed here directly, and no
                        // stop is started from this side.
                        getRecorder(127);

                        if (phone.isProcessAlive(getVideoRecorder().recorder().process)) {
                            if (phone.logLevel >= 5) {
                                getVideoRecorder().log(5, "EVENT,ffmpeg video start reading stde on line: " + PhoneCore.intText(intParam1));
                            }
                            getVideoRecorder().recorder().stderr = new BufferedReader(new InputStreamReader(getVideoRecorder().recorder().process.getErrorStream()));

                            try {
                                String line = "";

                                while (stopRequested == false && phone.closing == false && this.isAlive()) {
                                    if (getVideoRecorder().recorder().stderr == null) {
                                        break;
                                    }
                                    if (phone.isProcessAlive(getVideoRecorder().recorder().process) == false) {
                                        break;
                                    }
                                    line = getVideoRecorder().recorder().stderr.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    if (phone.logLevel >= 7) {
                                        getVideoRecorder().log(7, "EVENT,video ffmpege: " + line);
                                    }
                                }
                            } catch (Throwable t) {
                                if (phone != null) {
                                    phone.reportError(3, "MAsyncTask ffmpeg stde", t);
                                }
                            }

                            if (getVideoRecorder().recorder().stderr != null) {
                                try {
                                    getVideoRecorder().recorder().stderr.close();
                                } catch (Throwable t) {
                                }
                                getVideoRecorder().recorder().stderr = null;
                            }
                        }
                        break;

                    case TASK_FFPLAY_STDOUT:
                        // Reads standard output of the ffplay process for intParam2: 5 the direct
                        // preview, 6 the stream preview, anything else the listener's player.
                        getRecorder(128);
                        Process ffplay_process = null;
                        switch (intParam2) {
                            case 5:
                                ffplay_process = phone.directPreviewProcess;
                                break;
                            case 6:
                                ffplay_process = phone.streamPreviewProcess;
                                break;
                            default:
                                ffplay_process = getVideoRecorder().playProcess;
                                break;
                        }
                        if (phone.isProcessAlive(ffplay_process)) {
                            if (phone.logLevel >= 7) {
                                getVideoRecorder().log(7, "EVENT,ffplay video start reading stdout on line: " + PhoneCore.intText(intParam1) + " type: " + getVideoRecorder().typeName(intParam2));
                            }

                            BufferedReader ffplay_input = new BufferedReader(new InputStreamReader(ffplay_process.getInputStream()));
                            if (ffplay_input != null) {
                                try {
                                    String line = "";
                                    switch (intParam2) {
                                        case 5:
                                            phone.directPreviewOut = ffplay_input;
                                            break;
                                        case 6:
                                            phone.streamPreviewOut = ffplay_input;
                                            break;
                                        default:
                                            getVideoRecorder().playOut = ffplay_input;
                                            break;
                                    }

                                    // Process and reader are read again from the type's fields
                                    // each round, so a stop task that nulls either ends the loop.
                                    while (stopRequested == false && phone.closing == false && this.isAlive()) {
                                        switch (intParam2) {
                                            case 5:
                                                ffplay_process = phone.directPreviewProcess;
                                                ffplay_input = phone.directPreviewOut;
                                                break;
                                            case 6:
                                                ffplay_process = phone.streamPreviewProcess;
                                                ffplay_input = phone.streamPreviewOut;
                                                break;
                                            default:
                                                ffplay_process = getVideoRecorder().playProcess;
                                                ffplay_input = getVideoRecorder().playOut;
                                                break;
                                        }
                                        if (ffplay_input == null) {
                                            break;
                                        }
                                        if (phone.isProcessAlive(ffplay_process) == false) {
                                            break;
                                        }
                                        line = ffplay_input.readLine();
                                        if (line == null) {
                                            break;
                                        }
                                        if (phone.logLevel >= 7) {
                                            getVideoRecorder().log(7, "EVENT,video ffplay (" + getVideoRecorder().typeName(intParam2) + "): " + line);
                                        }
                                    }
                                } catch (Throwable t) {
                                    if (phone != null) {
                                        phone.reportError(3, "MAsyncTask ffplay stdout", t);
                                    }
                                }
                                if (ffplay_input != null) {
                                    try {
                                        ffplay_input.close();
                                    } catch (Throwable t) {
                                    }
                                    ffplay_input = null;
                                }
                                // After the loop the type's reader field is cleared; a type still
                                // at state 2 with a process gets a TASK_STOP_FFPLAY, as for
                                // ffmpeg.
                                int typeState = 0;
                                ffplay_process = null;
                                switch (intParam2) {
                                    case 5:
                                        phone.directPreviewOut = null;
                                        typeState = phone.directPreviewState;
                                        ffplay_process = phone.directPreviewProcess;
                                        break;
                                    case 6:
                                        phone.streamPreviewOut = null;
                                        typeState = phone.streamPreviewState;
                                        ffplay_process = phone.streamPreviewProcess;
                                        break;
                                    default:
                                        getVideoRecorder().playOut = null;
                                        typeState = getVideoRecorder().playState;
                                        ffplay_process = getVideoRecorder().playProcess;
                                        break;
                                }
                                if (typeState == 2 && ffplay_process != null) {
                                    if (phone.logLevel >= 5) {
                                        getVideoRecorder().log(5, "EVENT,stop ffplay video on stdout close " + PhoneCore.intText(typeState));
                                    }
                                    new AsyncTask(phone, TASK_STOP_FFPLAY, intParam1, intParam2, objParam);
                                }
                            }
                        } else {
                            // If the process was already dead, a non-null handle at state 2 also
                            // leads to a stop.
                            if (ffplay_process != null) {
                                int typeState = 0;
                                switch (intParam2) {
                                    case 5:
                                        typeState = phone.directPreviewState;
                                        break;
                                    case 6:
                                        typeState = phone.streamPreviewState;
                                        break;
                                    default:
                                        typeState = getVideoRecorder().playState;
                                        break;
                                }
                                if (typeState == 2) {
                                    if (phone.logLevel >= 5) {
                                        getVideoRecorder().log(5, "EVENT,stop ffplay video on stdout " + PhoneCore.intText(typeState));
                                    }
                                    new AsyncTask(phone, TASK_STOP_FFPLAY, intParam1, intParam2, objParam);
                                }
                            }
                        }
                        break;
                    case TASK_FFPLAY_STDERR:
                        // Same loop on standard error; the reader is closed here and its field
                        // cleared, and no stop is started.
                        getRecorder(129);
                        ffplay_process = null;
                        switch (intParam2) {
                            case 5:
                                ffplay_process = phone.directPreviewProcess;
                                break;
                            case 6:
                                ffplay_process = phone.streamPreviewProcess;
                                break;
                            default:
                                ffplay_process = getVideoRecorder().playProcess;
                                break;
                        }
                        if (phone.isProcessAlive(ffplay_process)) {
                            if (phone.logLevel >= 5) {
                                getVideoRecorder().log(5, "EVENT,ffplay video start reading stde on line: " + PhoneCore.intText(intParam1) + " type: " + getVideoRecorder().typeName(intParam2));
                            }

                            BufferedReader ffplay_input = new BufferedReader(new InputStreamReader(ffplay_process.getErrorStream()));
                            if (ffplay_input != null) {
                                try {
                                    String line = "";
                                    switch (intParam2) {
                                        case 5:
                                            phone.directPreviewErr = ffplay_input;
                                            break;
                                        case 6:
                                            phone.streamPreviewErr = ffplay_input;
                                            break;
                                        default:
                                            getVideoRecorder().playErr = ffplay_input;
                                            break;
                                    }
                                    while (stopRequested == false && phone.closing == false && this.isAlive()) {
                                        switch (intParam2) {
                                            case 5:
                                                ffplay_process = phone.directPreviewProcess;
                                                ffplay_input = phone.directPreviewErr;
                                                break;
                                            case 6:
                                                ffplay_process = phone.streamPreviewProcess;
                                                ffplay_input = phone.streamPreviewErr;
                                                break;
                                            default:
                                                ffplay_process = getVideoRecorder().playProcess;
                                                ffplay_input = getVideoRecorder().playErr;
                                                break;
                                        }
                                        if (ffplay_input == null) {
                                            break;
                                        }
                                        if (phone.isProcessAlive(ffplay_process) == false) {
                                            break;
                                        }
                                        line = ffplay_input.readLine();
                                        if (line == null) {
                                            break;
                                        }
                                        if (phone.logLevel >= 7) {
                                            getVideoRecorder().log(7, "EVENT,video ffplay (" + getVideoRecorder().typeName(intParam2) + "_e): " + line);
                                        }
                                    }
                                } catch (Throwable t) {
                                    if (phone != null) {
                                        phone.reportError(3, "MAsyncTask ffplay stde", t);
                                    }
                                }
                                if (ffplay_input != null) {
                                    try {
                                        ffplay_input.close();
                                    } catch (Throwable t) {
                                    }
                                    ffplay_input = null;
                                    switch (intParam2) {
                                        case 5:
                                            phone.directPreviewErr = null;
                                            break;
                                        case 6:
                                            phone.streamPreviewErr = null;
                                            break;
                                        default:
                                            getVideoRecorder().playErr = null;
                                            break;
                                    }
                                }
                            }
                        }
                        break;
                    case TASK_GET_VIDEO_DEVICES:
                        // Refreshes the video device list; finish then clears
                        // phone.videoDevicesTask.
                        phone.refreshVideoDevices();
                        break;
                    case TASK_CHECK_FFMPEG_BIN:
                    case TASK_CHECK_FFMPEG_BIN_X:
                        // intParam1 above 0 passes false as the first argument, otherwise true;
                        // both variants run under ffmpegCheckLock when it exists.
                        if (phone.ffmpegCheckLock != null) {
                            synchronized (phone.ffmpegCheckLock) {
                                if (intParam1 > 0) {
                                    phone.checkFfmpegBinaries(false, false);
                                } else {
                                    phone.checkFfmpegBinaries(true, false);
                                }
                            }
                        } else {
                            if (intParam1 > 0) {
                                phone.checkFfmpegBinaries(false, false);
                            } else {
                                phone.checkFfmpegBinaries(true, false);
                            }
                        }
                        break;
                    case TASK_GET_MIXER_INFO:
                        result = phone.getMixerInfo();
                        break;
                    case TASK_PROCESS_DESTROY:
                        Process mprocess = (Process) objParam;
                        objParam = null;
                        if (mprocess == null) {
                            break;
                        }
                        // Plain destroy, with false as the second argument.
                        phone.destroyProcess(mprocess, false);
                        break;

                    case TASK_PROCESS_DESTROY2:

                        // A process that is the phone's mainProcess is not waited on or killed.
                        // Any other process still alive gets 5 s, then processes named strParam1
                        // and strParam2 are killed by name and the handle is destroyed with true.
                        mprocess = (Process) objParam;
                        objParam = null;
                        if (mprocess == null) {
                            break;
                        }
                        try {
                            if (mprocess != null) {
                                if (phone.mainProcess != mprocess) {
                                    if (phone.isProcessAlive(mprocess)) {
                                        waitMillis(5000);
                                        if (mprocess != null) {
                                            if (phone.mainProcess != mprocess) {
                                                if (phone.isProcessAlive(mprocess)) {
                                                    if (phone.logLevel >= 9) {
                                                        phone.log(9, "EVENT,force terminate process " + strParam1);
                                                    }
                                                    if (strParam1.length() > 0) {
                                                        phone.killProcess(strParam1);
                                                    }
                                                    if (strParam2.length() > 0) {
                                                        phone.killProcess(strParam2);
                                                    }
                                                    phone.destroyProcess(mprocess, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {
                        }
                        // Clears mainProcess when it was the handle passed in.
                        if (phone.mainProcess == mprocess) {
                            phone.mainProcess = null;
                        }
                        break;

                    case TASK_TEST:
                        // Places ten calls to testivr3 300 ms apart, waits 12 s, then sends three
                        // hang-ups with -2 spaced 100 ms.
                        for (int i = 0; i < 10; i++) {
                            phone.log(3, "EVENT, starting call " + PhoneCore.intStr(i));
                            phone.api.API_Call(-1, "testivr3");
                            Thread.sleep(300);
                        }

                        Thread.sleep(12000);

                        for (int i = 0; i < 3; i++) {
                            phone.api.API_Hangup(-2);
                            Thread.sleep(100);
                        }

                        break;
                    case TASK_STOP_BUFFERED_READER:
                        // Closes the reader on this separate thread, so the task that detached it
                        // does not wait on the close; errors are ignored.
                        if (objParam != null) {
                            try {
                                ((BufferedReader) objParam).close();
                            } catch (Throwable t) {
                            }
                            objParam = null;
                        }
                        break;

                    case TASK_STOP_AUDIO_CLIP:

                        // Two phases: the first call (intParam1 not 5) records the clip in
                        // currentClip, starts a follow-up with intParam1 5, stops the clip and
                        // clears currentClip. The follow-up waits 3 s and acts only if that wait
                        // completed and currentClip is still this clip, that is when the first
                        // stop has not returned; it then clears currentClip and stops the clip
                        // again.
                        if (intParam1 == 5) {
                            if (!waitMillis(3000) || objParam == null || phone.currentClip == null || phone.currentClip != objParam) {
                                break;
                            }
                            phone.currentClip = null;
                        }
                        if (objParam != null) {
                            try {
                                AudioClip clip = (AudioClip) objParam;
                                if (clip != null) {
                                    if (intParam1 != 5) {
                                        phone.currentClip = objParam;
                                        new AsyncTask(phone, TASK_STOP_AUDIO_CLIP, objParam, 5);
                                    }
                                    clip.stop();
                                    phone.currentClip = null;
                                }
                            } catch (Throwable t) {
                                if (objParam == phone.currentClip) {
                                    phone.currentClip = null;
                                }
                            }
                            objParam = null;
                        }
                        break;
                }

                // Duration counts from the reset of startTime at the top of run, not from launch.
                if (phone != null) {
                    if (phone.logLevel >= 5) {
                        if (taskType == TASK_WRITE_TEXT_FILE) {
                            //do not log text content
                            phone.log(5, "EVENT,async task " + describeTask(taskType) + " finished in " + PhoneCore.longStr((PhoneCore.now() - startTime)) + " msec with " + PhoneCore.intStr(result) + " " + lastAnswer + " (pb: " + PhoneCore.boolStr(flag) + " pi2: " + PhoneCore.intStr(intParam1) + " pi1: " + PhoneCore.intStr(intParam1) + " p1: " + strParam2 + ")");
                        } else {
                            phone.log(5, "EVENT,async task " + describeTask(taskType) + " finished in " + PhoneCore.longStr((PhoneCore.now() - startTime)) + " msec with " + PhoneCore.intStr(result) + " " + lastAnswer + " (pb: " + PhoneCore.boolStr(flag) + " pi1: " + PhoneCore.intStr(intParam1) + " pi2: " + PhoneCore.intStr(intParam1) + " p1: " + strParam1 + " p2: " + strParam2 + ")");
                        }
                    }
                }

            } catch (Throwable t) {
                if (phone != null) {
                    phone.reportException(2, "MAsyncTask", t);
                }
            }
            finish();
        } catch (Throwable t) {
        }
    }

    /**
     * Logs the task as abrupted with its duration, result and arguments, then calls finish.
     * Branches call it before returning early; the start helpers return into run afterwards, so
     * the finish log and finish follow too.
     */
    void abort() {
        try {
            try {
                if (phone != null) {
                    if (phone.logLevel >= 5) {
                        if (taskType == TASK_WRITE_TEXT_FILE) {
                            //do not log text content
                            phone.log(5, "EVENT,async task " + describeTask(taskType) + " abrupted in " + PhoneCore.longStr((PhoneCore.now() - startTime)) + " msec with " + PhoneCore.intStr(result) + " " + lastAnswer + " (pb: " + PhoneCore.boolStr(flag) + " pi2: " + PhoneCore.intStr(intParam1) + " pi1: " + PhoneCore.intStr(intParam1) + " p1: " + strParam2 + ")");
                        } else {
                            phone.log(5, "EVENT,async task " + describeTask(taskType) + " abrupted in " + PhoneCore.longStr((PhoneCore.now() - startTime)) + " msec with " + PhoneCore.intStr(result) + " " + lastAnswer + " (pb: " + PhoneCore.boolStr(flag) + " pi1: " + PhoneCore.intStr(intParam1) + " pi2: " + PhoneCore.intStr(intParam1) + " p1: " + strParam1 + " p2: " + strParam2 + ")");
                        }
                    }
                }

            } catch (Throwable t) {
                if (phone != null) {
                    phone.reportException(2, "MAsyncTaskRunRet", t);
                }
            }
            finish();
        } catch (Throwable t) {
        }
    }

    /**
     * Sorts every name in phone.contactList into existingContacts or missingContacts by whether
     * the answer lists it as name:..., then posts event 27 to the SIP stack when presence is on
     * and a presence server is set. Example: answer alice:1,bob:0 with contactList alice,carol
     * appends alice to existingContacts and carol to missingContacts. A name is only appended to a
     * list that does not already hold it.
     */
    void handleContactListAnswer(String answer) {

        try {

            //if not exists in other answer, move to the end to the non exists-box
            //if exists in other answer, move to the end of the exists box

            String wrappedAnswer = "," + answer + ",";
            // Wrapping both strings in commas lets the first and last items match the ,name: and
            // ,name, patterns too.
            String remaining = "," + phone.contactList + ",";
            String contact = "";
            // At most 5000 names are handled; the loop also stops once fewer than 2 characters of
            // the list remain.
            for (int i = 0; i < 5000; i++) {
                contact = phone.firstToken(remaining, ",", false);
                remaining = phone.afterFirstToken(remaining, ",", false);
                if (contact.length() > 0) {
                    // The colon after the name keeps prefixes apart, e.g. ann does not match
                    // anna:1.
                    if (wrappedAnswer.contains("," + contact + ":")) {
                        if (phone.existingContacts.contains("," + contact + ",")) {

                        } else {
                            //create exists box
                            if (phone.existingContacts.length() < 1) {
                                phone.existingContacts = ",";
                            } else {
                                // Over 9000 characters the list keeps its last 5000, drops the
                                // first item the cut may have split, and starts again with a
                                // comma.
                                if (phone.existingContacts.length() > 9000) {
                                    phone.existingContacts = phone.existingContacts.substring(phone.existingContacts.length() - 5000);
                                    phone.existingContacts = "," + phone.afterFirstToken(phone.existingContacts, ",", false);
                                }
                            }
                            //append
                            phone.existingContacts = phone.existingContacts + contact + ",";
                        }
                    } else {
                        //move to non exists box
                        if (phone.missingContacts.contains("," + contact + ",")) {

                        } else {
                            //create non exists box
                            if (phone.missingContacts.length() < 1) {
                                phone.missingContacts = ",";
                            } else {
                                // Same trimming as for existingContacts.
                                if (phone.missingContacts.length() > 9000) {
                                    phone.missingContacts = phone.missingContacts.substring(phone.missingContacts.length() - 5000);
                                    phone.missingContacts = "," + phone.afterFirstToken(phone.missingContacts, ",", false);
                                }
                            }
                            //append
                            phone.missingContacts = phone.missingContacts + contact + ",";
                        }
                    }
                }
                if (remaining.length() < 2) {
                    break;
                }
            }
        } catch (Throwable t) {
            phone.reportError(3, "HandleContactlistExistAnswera", t);
        }

        try {
            // Separate try, so an error in the sorting above does not prevent the presence post.
            if (phone != null && phone.presenceEnabled) {
                if (phone.presenceServer.length() > 1) {
                    if (phone.sipStack != null) {
                        phone.sipStack.postEvent(27, null, -1, "", "");
                    }
                }
            }
        } catch (Throwable t) {
            phone.reportError(3, "HandleContactlistExistAnswerb", t);
        }
    }

    /**
     * Resolves the listener again on every call, with tag 130; the video code calls it many times
     * per task, so a change of the active session between calls changes the target when objParam
     * is null.
     */
    CallListener getVideoRecorder() {
        return getRecorder(130);
    }

    /**
     * Uses the CallSession in objParam, else phone.activeSession(). A session with a listener, or
     * without one but in states 7 to 14, goes through getOrCreateSession; other cases and a
     * missing session use defaultListener. The int is passed on unchanged, and objParam must be a
     * CallSession or null, or the cast throws.
     */
    CallListener getRecorder(int line) {
        CallSession session = null;
        if (objParam != null) {
            session = (CallSession) objParam;
        } else {
            session = phone.activeSession();
        }

        if (session != null) {
            if (session.listener == null) {
                if (session.state < 15 && session.state >= 7) {
                    return session.getOrCreateSession(line);
                } else {
                    return phone.defaultListener(line);
                }
            } else {
                return session.getOrCreateSession(line);
            }
        } else {
            return phone.defaultListener(line);
        }
    }

    /**
     * Same session choice as getRecorder without the listener step; it can return null.
     */
    CallSession getMediaSession() {
        if (objParam != null) {
            return (CallSession) objParam;
        }
        return phone.activeSession();
    }

    /**
     * Drops double quotes, backslashes and control characters so a peer name can sit inside the
     * quoted -window_title argument; e.g. Bob "B" followed by a newline becomes Bob B. Null gives
     * an empty string.
     */
    private static String titleText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\' || Character.isISOControl(c)) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Builds an ffmpeg command from a template, settings and the session's negotiated video
     * parameters, posts it in a VIDEO,START event and starts the process, or only marks the
     * recorder started when mediaHandlerMode is 3. First it stops a running direct preview, marks
     * pending stops with state 5, waits for them and clears old readers and processes. The
     * recorder ends at state 2 when started and at 7 when the start fails or is abandoned.
     */
    private void startFfmpeg() {
        try {

            getRecorder(120);

            if (phone.logLevel >= 5) {
                getVideoRecorder().log(5, "EVENT, (video) start ffmpeg on line: " + PhoneCore.intText(intParam1));
            }

            // Already at state 2: nothing is started.
            if (getVideoRecorder().recorder().state == 2) {
                if (phone.logLevel >= 5) {
                    getVideoRecorder().log(5, "EVENT, (video) video recorder already started");
                }
                abort();
                return;
            }

            //cancel from previous sstop
            if (getVideoRecorder().recorder().state >= 3 && getVideoRecorder().recorder().state < 6) {
                // A previous stop still in progress, states 3 to 5, is marked 5, which makes
                // TASK_STOP_FFMPEG2 skip its first wait and its by-name kill delay.
                getVideoRecorder().recorder().state = 5;
            }

            //stop direct preview first
            if (phone.directPreviewState >= 1 && phone.directPreviewState <= 2) {
                // A direct preview at state 1 or 2 is stopped through the listener with type 5.
                getVideoRecorder().stopPlayback(-1, 5);
            }
            //cancel from previous start
            if (phone.directPreviewState >= 3 && phone.directPreviewState < 6) {
                // A direct-preview stop still in progress is marked 5 the same way.
                phone.directPreviewState = 5;
            }


            // Waits up to 4 s in 20-ms steps for the previous recorder to leave states 3 to 5,
            // forcing it back to 5 whenever another task changes it within that range. The wait
            // also ends on stop, exit or a waitUpTo caller.
            if (getVideoRecorder().recorder().state >= 3 && getVideoRecorder().recorder().state < 6) {
                if (phone.logLevel >= 5) {
                    getVideoRecorder().log(5, "EVENT, (video) (warn) waiting for previous recorder to stop (" + getVideoRecorder().stateName(getVideoRecorder().recorder().state) + ")");
                }
                getVideoRecorder().recorder().state = 5;
                long iStarted = PhoneCore.now();
                long iRetry = 4000;
                for (int i = 0; i < iRetry / 20; i++) {
                    Thread.sleep(20);
                    if (stopRequested)
                        break;
                    if (phone.exiting)
                        break;
                    if (this.waitLock != null)
                        break;
                    if ((PhoneCore.now() - iStarted) > iRetry)
                        break;
                    if (!this.isAlive())
                        break;
                    if (getVideoRecorder().recorder().state < 3 || getVideoRecorder().recorder().state >= 6)
                        break;
                    if (getVideoRecorder().recorder().state != 5) {
                        getVideoRecorder().recorder().state = 5;
                    }
                }
                if (phone.logLevel >= 5) {
                    getVideoRecorder().log(5, "EVENT, (video) (warn) wait finished for previous recorder in " + PhoneCore.longText(PhoneCore.now() - iStarted) + " with state " + getVideoRecorder().stateName(getVideoRecorder().recorder().state));
                }
            }

            // Same wait for a direct preview, up to 3 s.
            if (phone.directPreviewState >= 3 && phone.directPreviewState < 6) {
                if (phone.logLevel >= 5) {
                    getVideoRecorder().log(5, "EVENT, (video) (warn) waiting for previous direct preview to stop (" + getVideoRecorder().stateName(phone.directPreviewState) + ")");
                }
                phone.directPreviewState = 5;
                long iStarted = PhoneCore.now();
                long iRetry = 3000;
                for (int i = 0; i < iRetry / 20; i++) {
                    Thread.sleep(20);
                    if (stopRequested)
                        break;
                    if (phone.exiting)
                        break;
                    if (this.waitLock != null)
                        break;
                    if ((PhoneCore.now() - iStarted) > iRetry)
                        break;
                    if (!this.isAlive())
                        break;
                    if (phone.directPreviewState < 3 || phone.directPreviewState >= 6)
                        break;
                    if (phone.directPreviewState != 5) {
                        phone.directPreviewState = 5;
                    }
                }
                if (phone.logLevel >= 5) {
                    getVideoRecorder().log(5, "EVENT, (video) wait finished for previous direct preview in " + PhoneCore.longText(PhoneCore.now() - iStarted) + " with state " + getVideoRecorder().stateName(phone.directPreviewState));
                }
            }


            // Old readers and processes of the recorder and the direct preview are closed and
            // destroyed, errors ignored, so the new process starts with empty fields.
            if (getVideoRecorder().recorder().stdout != null) {
                try {
                    getVideoRecorder().recorder().stdout.close();
                } catch (Throwable t) {
                }
                getVideoRecorder().recorder().stdout = null;
            }
            if (getVideoRecorder().recorder().stderr != null) {
                try {
                    getVideoRecorder().recorder().stderr.close();
                } catch (Throwable t) {
                }
                getVideoRecorder().recorder().stderr = null;
            }


            if (phone.directPreviewOut != null) {
                try {
                    phone.directPreviewOut.close();
                } catch (Throwable t) {
                }
                phone.directPreviewOut = null;
            }
            if (phone.directPreviewErr != null) {
                try {
                    phone.directPreviewErr.close();
                } catch (Throwable t) {
                }
                phone.directPreviewErr = null;
            }

            if (getVideoRecorder().recorder().process != null) {
                try {
                    if (phone.isProcessAlive(getVideoRecorder().recorder().process)) {
                        phone.destroyProcess(getVideoRecorder().recorder().process, true);
                    }
                    getVideoRecorder().clearRecorder();

                } catch (Throwable t) {
                }
                getVideoRecorder().recorder().process = null;
            }

            if (phone.directPreviewProcess != null) {
                try {
                    if (phone.isProcessAlive(phone.directPreviewProcess)) {
                        phone.destroyProcess(phone.directPreviewProcess, true);
                    }
                } catch (Throwable t) {
                }
                phone.directPreviewProcess = null;
            }

            // A stop or exit seen after the waits leaves the recorder at 7 and aborts.
            if (stopRequested || phone.exiting || !this.isAlive()) {
                getVideoRecorder().recorder().state = 7;
                getVideoRecorder().notifyChanged();
                abort();
                return;
            }

            // State 1 while the command is built; startFfplay refuses a direct preview while the
            // recorder is at 1 or 2.
            getVideoRecorder().recorder().state = 1;

            // The send codec gives the RTP payload number and the internal codec id used below.
            int payload = phone.payloadOf(getVideoRecorder().sendCodec);
            int codecId = phone.codecIdOf(getVideoRecorder().sendCodec);


            if (getMediaSession() == null && phone.logLevel > 3) {
                getVideoRecorder().log(3, "WARNING,video ep is null on recording");
            }

            // Default template of placeholders filled by the replace calls at the end;
            // ffmpegCmdCamera for transport 3 or ffmpegCmdScreen for transport 4 replaces it when
            // configured and is filled the same way.
            String command = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
            if (getVideoRecorder().transportType == 3 && phone.ffmpegCmdCamera.length() > 0) {
                command = phone.ffmpegCmdCamera;
            } else {
                if (getVideoRecorder().transportType == 4 && phone.ffmpegCmdScreen.length() > 0) {
                    command = phone.ffmpegCmdScreen;
                }
            }

            // These option blocks are templates themselves: LOGLEVEL, VDEVICETYPE, VDEVICEINPUT,
            // VFPS, VWIDTH, VHEIGHSTR, VPAYLOAD and VTARGETADDRESS inside them are filled after
            // the blocks are inserted.
            String generalOptions = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
            String deviceOptions = "-f VDEVICETYPE VDEVICEINPUT";
            String processingOptions = "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
            String sdpOptions = "-f rtp";
            String rtpOptions = "-payload_type VPAYLOAD rtp://VTARGETADDRESS";
            String deviceType = "dshow";
            String deviceInput = "-i video=\"VDEVICENAME\"";
            String deviceName = phone.videoDeviceName;
            String videoCodec = "h264";
            String codecParameters = "";
            // Defaults; the quality level below overwrites all of the numeric ones.
            int iFps = 25;
            int iCRF = 23;
            int iQScale = 10;
            int iVBandWidth = 2000;
            int iVBufferSize = 1000;
            int iWidth = 1280;
            int iHeigh = 720;
            String cHeighStr = "-2";
            String cLogLevel = "warning";

            String cH264Profile = "main";
            String cH264PixFmt = "yuv420p";
            String cH264Level = "4.1";
            String cH264Extra = "";

            String sdpExtra = "";

            String cTargetIp = "";
            int iTargetPort = 0;
            // External handling with sdpMode 0 and a session sends to the session's video target;
            // otherwise to the local IP at the listener's send port.
            if (phone.mediaHandlerMode == 3 && phone.sdpMode == 0 && getMediaSession() != null) {
                String cRemoteAddress = getMediaSession().videoTarget();
                cTargetIp = phone.ipOf(cRemoteAddress);
                iTargetPort = phone.portOf(cRemoteAddress, 0);
            } else {
                cTargetIp = phone.localIp;
                iTargetPort = getVideoRecorder().sendPort();
            }

            if (getMediaSession() != null) {
                sdpExtra = getMediaSession().media.extraFor(payload);
            }

            // ffmpeg writes the SDP of the outgoing stream to the listener's sdpFile, which a
            // stream preview reads later.
            sdpOptions = sdpOptions + " -sdp_file \"" + getVideoRecorder().sdpFile() + "\"";
            // A test movie or a configured input file replaces the capture device; videoInputFile
            // set to true means movie.mkv.
            if (phone.testMovie > 0) {
                deviceOptions = "-i movie.mkv";
            }
            if (phone.videoInputFile.length() > 0) {
                if (phone.videoInputFile.equalsIgnoreCase("true")) {
                    deviceOptions = "-i movie.mkv";
                } else {
                    deviceOptions = "-i " + phone.videoInputFile;
                }
            }

            // A gopSize of 0 or more adds -g with that value.
            if (phone.gopSize > -1) {
                if (phone.gopSize < 0) {
                    processingOptions = processingOptions + " -g " + "60";
                } else {
                    processingOptions = processingOptions + " -g " + PhoneCore.intText(phone.gopSize);
                }
            }

            // The codec id from codecIdOf selects an encoder name and its parameter template, and
            // an unlisted id keeps the h264 defaults with no extra parameters.
            if (codecId == -1020) {
                videoCodec = "h264";
                // H264_EXTRA follows H264_LEVEL with no space between them, so a non-empty extra
                // text must carry its own leading space.
                codecParameters = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVEL" + "H264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";

                String packetizationMode = getVideoRecorder().packetizationMode(getMediaSession(), payload);

                // packetization-mode 0 adds the h264_mode0 RTP flag; a value that does not parse
                // counts as 1.
                if (PhoneCore.toIntDef(packetizationMode, 1) == 0) {
                    rtpOptions = "-rtpflags h264_mode0 " + rtpOptions;
                }

            } else {
                if (codecId == -1029) {
                    videoCodec = "libx265";
                    codecParameters = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                } else {
                    if (codecId == -1025) {
                        videoCodec = "vp8";
                        codecParameters = "-crf VCRF -b:v VBANDWIDTHk";
                    } else {
                        if (codecId == -1028) {
                            videoCodec = "vp9";
                            codecParameters = "-crf VCRF -b:v VBANDWIDTHk";
                        } else {
                            if (codecId == -1022) {
                                videoCodec = "h263";
                                codecParameters = "";
                            } else {
                                if (codecId == -1023) {
                                    videoCodec = "h261";
                                    codecParameters = "";
                                } else {
                                    if (codecId == -1024) {
                                        videoCodec = "theora";
                                        codecParameters = "";
                                    } else {
                                        if (codecId == -1021) {
                                            videoCodec = "libxvid";
                                            codecParameters = "-qscale:v VQSCALE";
                                        } else {
                                            if (codecId == -1027) {
                                                videoCodec = "mpeg2video";
                                                codecParameters = "-qscale:v VQSCALE";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // The quality level picks size, frame rate, bandwidth in kbps, CRF, qscale and H.264
            // settings. Levels below 1 and 7 to 9 give 1280x720 at 24 fps and 2000 kbps; 1-2 give
            // 176x144 at 5 fps; 3-4 give 320x240 at 10 fps; 5-6 give 640x480 at 18 fps; 10 gives
            // 1600x1200; 11-12 give 1920x1080; 13-17 give 2560x1440; above 17 give 3840x2160.
            int qualityLevel = getVideoRecorder().qualityLevel(getMediaSession(), payload);
            if (qualityLevel < 1 ||
                    qualityLevel == 7 ||
                    qualityLevel == 8 ||
                    qualityLevel == 9
                    ) {
                iVBandWidth = 2000;
                iFps = 24;
                iCRF = 28;
                iQScale = 14;
                iWidth = 1280;
                iHeigh = 720;
                // h264ProfileMode 7 gives baseline, 8 main and any other value high.
                if (phone.h264ProfileMode == 7) {
                    cH264Profile = "baseline";
                } else {
                    if (phone.h264ProfileMode == 8) {
                        cH264Profile = "main";
                    } else {
                        cH264Profile = "high";
                    }
                }
                cH264PixFmt = "yuv420p";
                cH264Level = "4.1";

            } else {
                if (qualityLevel <= 2) {
                    iVBandWidth = 192;
                    iWidth = 176;
                    iHeigh = 144;
                    iFps = 5;
                    iCRF = 40;
                    iQScale = 20;
                    cH264Profile = "baseline";
                    cH264PixFmt = "yuv420p";
                    cH264Level = "1.1";
                } else {
                    if (qualityLevel <= 4) {
                        iVBandWidth = 192;
                        iWidth = 320;
                        iHeigh = 240;
                        iFps = 10;
                        iCRF = 38;
                        iQScale = 18;
                        cH264Profile = "baseline";
                        cH264PixFmt = "yuv420p";
                        cH264Level = "1.2";
                    } else {
                        if (qualityLevel < 9) {
                            iVBandWidth = 800;
                            iWidth = 640;
                            iHeigh = 480;
                            iFps = 18;
                            iCRF = 35;
                            iQScale = 16;
                            cH264Profile = "baseline";
                            cH264PixFmt = "yuv420p";
                            cH264Level = "2.2";
                        } else {
                            if (qualityLevel <= 10) {
                                iVBandWidth = 3000;
                                iWidth = 1600;
                                iHeigh = 1200;
                                iFps = 25;
                                iCRF = 24;
                                iQScale = 10;
                                cH264Profile = "high";
                                cH264PixFmt = "yuv420p";
                                cH264Level = "4.2";
                            } else {
                                if (qualityLevel <= 12) {
                                    iVBandWidth = 5000;
                                    iWidth = 1920;
                                    iHeigh = 1080;
                                    iFps = 30;
                                    iCRF = 22;
                                    iQScale = 8;
                                    cH264Profile = "high";
                                    cH264PixFmt = "yuv420p";
                                    cH264Level = "4.2";
                                } else {
                                    if (qualityLevel <= 17) {
                                        iVBandWidth = 8000;
                                        iWidth = 2560;
                                        iHeigh = 1440;
                                        iFps = 30;
                                        iCRF = 20;
                                        iQScale = 6;
                                        cH264Profile = "high";
                                        cH264PixFmt = "yuv420p";
                                        cH264Level = "5.1";
                                    } else {
                                        iVBandWidth = 11000;
                                        iWidth = 3840;
                                        iHeigh = 2160;
                                        iFps = 30;
                                        iCRF = 18;
                                        iQScale = 4;
                                        cH264Profile = "high";
                                        cH264PixFmt = "yuv420p";
                                        cH264Level = "6.2";
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // For H.264, a profile-level-id from the session that parseProfile accepts replaces
            // profile, pixel format and level and supplies the extra text; non-empty settings then
            // override each of the three.
            if (codecId == -1020) {
                String profileLevelId = getVideoRecorder().profileLevelId(getMediaSession(), payload, false);
                if (getVideoRecorder().parseProfile(profileLevelId)) {

                    cH264Profile = getVideoRecorder().h264Profile;
                    cH264PixFmt = getVideoRecorder().h264PixFmt;
                    cH264Level = getVideoRecorder().h264Level;

                    cH264Extra = getVideoRecorder().h264Extra;
                }

                if (phone.h264Profile.length() > 0) {
                    cH264Profile = phone.h264Profile;
                }

                if (phone.h264PixFmt.length() > 0) {
                    cH264PixFmt = phone.h264PixFmt;
                }

                if (phone.h264Level.length() > 0) {
                    cH264Level = phone.h264Level;
                }
            }

            // SDP bandwidth and frame rate only ever lower the chosen values, and a frame rate
            // below 3 is ignored. Example: level 10 picks 3000 kbps, an SDP value of 1500 lowers
            // it, and VBUFFSIZE becomes 3000.
            int iTmpBw = getVideoRecorder().bandwidth(getMediaSession(), payload);
            if (iTmpBw > 0 && iTmpBw < iVBandWidth) {
                iVBandWidth = iTmpBw;
            }
            int iTmpFps = getVideoRecorder().framerate(getMediaSession(), payload);
            if (iTmpFps >= 3 && iTmpFps < iFps) {
                iFps = iTmpFps;
            }

            // A configured width or height overrides; a height also swaps the -2 in the scale
            // filter, which keeps the aspect ratio, for a min() cap on the input height.
            if (phone.videoWidth > 0) {
                iWidth = phone.videoWidth;
            }

            if (phone.videoHeight > 0) {
                iHeigh = phone.videoHeight;
                cHeighStr = "'min(VHEIGH,ih)'";
            }

            // Log level to ffmpeg -loglevel: above 10 debug, 9-10 verbose, 6-8 info, 5 info with a
            // test movie, 4-5 warning, 2-3 error, otherwise quiet.
            if (phone.logLevel > 10) {
                cLogLevel = "debug";
            } else {
                if (phone.logLevel > 8) {
                    cLogLevel = "verbose";
                } else {
                    if (phone.logLevel > 5) {
                        cLogLevel = "info";
                    } else if (phone.logLevel >= 5 && phone.testMovie > 0) {
                        cLogLevel = "info";
                    } else {
                        if (phone.logLevel > 3) {
                            cLogLevel = "warning";
                        } else {
                            if (phone.logLevel > 1) {
                                cLogLevel = "error";
                            } else {
                                cLogLevel = "quiet";
                            }
                        }
                    }
                }
            }

            // Capture format is dshow unless the platform is macOS, avfoundation, or Linux, v4l2.
            if (phone.isMac()) {
                deviceType = "avfoundation";
            } else if (PhoneCore.isLinux()) {
                deviceType = "v4l2";
            }


            // Device choice: unchanged for file input; for screen capture, transport 4, a fixed
            // name per platform, with x11grab on neither Windows nor macOS; for a camera with no
            // or default name, the first listed device on Windows or vfwcap input 0 when none is
            // listed, default on macOS, and /dev/video0 elsewhere.
            if (phone.testMovie > 0 || phone.videoInputFile.length() > 0) {

            } else if (getVideoRecorder().transportType == 4) {
                if (PhoneCore.isWindows()) {
                    deviceName = "screen-capture-recorder";
                } else {
                    if (phone.isMac()) {
                        deviceName = "0";
                    } else {
                        deviceType = "x11grab";
                        deviceName = ":0.0+100,200";
                    }
                }
            } else {
                if ((deviceName.length() < 1 || deviceName.equalsIgnoreCase("default")) && phone.testMovie < 1) {

                    if (PhoneCore.isWindows()) {

                        String cList = phone.getVideoDeviceList(1, false, "ffmpeg");
                        String cFirstDevice = phone.firstToken(cList, "\r\n", true).trim();
                        if (phone.logLevel >= 5) {
                            getVideoRecorder().log(5, "EVENT,video device found as " + cFirstDevice + " (" + phone.replaceSeparators(cList, "\r\n", ",", true) + ")");
                        }
                        if (cFirstDevice.length() > 0) {
                            deviceName = cFirstDevice;
                        }
                        if (deviceName.length() < 1 || deviceName.equalsIgnoreCase("default")) {
                            deviceOptions = "-f vfwcap -i 0";
                        }

                    } else {
                        if (phone.isMac()) {
                            deviceName = "default";
                        } else {
                            deviceInput = "-i /dev/video0";
                        }
                    }
                }

            }

            // Order matters: VDEVICEALL goes in before the VDEVICE fields it contains,
            // VCODECPARAMS before VCODEC, which is its prefix, and VHEIGHSTR before VHEIGH, which
            // appears inside it. Example: videoHeight 480 with the default width yields
            // scale='min(1280,iw)':'min(480,ih)'.
            command = command.replace("FFMPEGPATH", getVideoRecorder().binaryPath(true, false));
            command = command.replace("VGENERAL", generalOptions);
            command = command.replace("VDEVICEALL", deviceOptions);
            command = command.replace("VCODECPARAMS", codecParameters);
            command = command.replace("VPROCESSING", processingOptions);
            command = command.replace("VSDP", sdpOptions);
            command = command.replace("VRTP", rtpOptions);
            command = command.replace("VDEVICETYPE", deviceType);
            command = command.replace("VDEVICEINPUT", deviceInput);

            command = command.replace("VDEVICENAME", deviceName);
            command = command.replace("VCODECPARAMS", codecParameters);
            command = command.replace("VTARGETADDRESS", phone.hostPort(cTargetIp, iTargetPort));
            command = command.replace("VTARGETIP", cTargetIp);
            command = command.replace("VTARGETPORT", PhoneCore.intStr(iTargetPort));
            command = command.replace("VCODEC", videoCodec);
            command = command.replace("VPAYLOAD", PhoneCore.intStr(payload));

            command = command.replace("H264_PROFILE", cH264Profile);
            command = command.replace("H264_PIXELFORMAT", cH264PixFmt);
            command = command.replace("H264_LEVEL", cH264Level);
            command = command.replace("H264_EXTRA", cH264Extra);

            command = command.replace("VFPS", PhoneCore.intStr(iFps));
            command = command.replace("VCRF", PhoneCore.intStr(iCRF));
            command = command.replace("VQSCALE", PhoneCore.intStr(iQScale));
            command = command.replace("VBANDWIDTH", PhoneCore.intStr(iVBandWidth));
            // Buffer size is twice the bandwidth, e.g. 800 kbps gives -bufsize 1600k.
            command = command.replace("VBUFFSIZE", PhoneCore.intStr(iVBandWidth * 2));
            command = command.replace("VWIDTH", PhoneCore.intStr(iWidth));
            command = command.replace("VHEIGHSTR", cHeighStr);
            command = command.replace("VHEIGH", PhoneCore.intStr(iHeigh));
            command = command.replace("LOGLEVEL", cLogLevel);

            getVideoRecorder().log(5, "EVENT,ffmpeg video cmd: " + command);

            // The event line falls back to the session's line when intParam1 is below 1.
            int eventLine = intParam1;
            if (getMediaSession() != null) {
                if (intParam1 < 1) {
                    eventLine = getMediaSession().line;
                }
                getVideoRecorder().log(5, "EVENT,video endpoint is line: " + PhoneCore.intStr(eventLine) + " call-id: " + getMediaSession().callId);
            } else {
                getVideoRecorder().log(5, "EVENT,video endpoint is null");
            }


            // VIDEO,START lists transport, line, stream id, target, codec, payload, quality,
            // chosen and SDP bandwidth and frame rate, size, profile data, packetization, fmtp,
            // the session's media host, port and codec info (empty when sdpMode is above 0 or
            // there is no session) and the device, each followed by a comma, and ends with the SDP
            // extra text.
            String startEvent = "VIDEO,START,";
            int transportType = getVideoRecorder().transportType;
            if (transportType != 3 && transportType != 4) {
                transportType = 3;
            }
            startEvent = startEvent + PhoneCore.intStr(transportType) + ",";
            startEvent = startEvent + PhoneCore.intStr(eventLine) + ",";
            startEvent = startEvent + getVideoRecorder().streamId + ",";
            startEvent = startEvent + cTargetIp + ",";
            startEvent = startEvent + PhoneCore.intStr(iTargetPort) + ",";
            startEvent = startEvent + phone.codecName(codecId) + ",";
            startEvent = startEvent + PhoneCore.intStr(payload) + ",";
            startEvent = startEvent + PhoneCore.intStr(qualityLevel) + ",";
            startEvent = startEvent + PhoneCore.intStr(iVBandWidth) + ",";
            startEvent = startEvent + PhoneCore.intStr(getVideoRecorder().bandwidth(getMediaSession(), payload)) + ",";
            startEvent = startEvent + PhoneCore.intStr(iFps) + ",";
            startEvent = startEvent + PhoneCore.intStr(getVideoRecorder().framerate(getMediaSession(), payload)) + ",";
            startEvent = startEvent + PhoneCore.intStr(iWidth) + ",";
            startEvent = startEvent + PhoneCore.intStr(iHeigh) + ",";
            startEvent = startEvent + getVideoRecorder().profileLevelId(getMediaSession(), payload, false) + ",";
            startEvent = startEvent + cH264Profile + ",";
            startEvent = startEvent + cH264PixFmt + ",";
            startEvent = startEvent + cH264Level + ",";
            startEvent = startEvent + getVideoRecorder().packetizationMode(getMediaSession(), payload) + ",";
            String fmtp = getVideoRecorder().fmtp(getMediaSession(), payload);
            // An fmtp of exactly in-band-parameter-sets=1 is sent as empty.
            if (fmtp.equals("in-band-parameter-sets=1")) {
                fmtp = "";
            }
            startEvent = startEvent + fmtp + ",";
            if (getMediaSession() == null || phone.sdpMode > 0) {
                startEvent = startEvent + ",,,";
            } else {
                startEvent = startEvent + getMediaSession().mediaHost + ",";
                startEvent = startEvent + getMediaSession().mediaPort + ",";
                startEvent = startEvent + getMediaSession().media.codecInfo + ",";
            }
            startEvent = startEvent + deviceName + ",";

            startEvent = startEvent + sdpExtra;

            phone.sendEvent(startEvent, 242);

            // The first video call is remembered in the wasvideocall setting, which is read once
            // while the cached value is negative.
            if ((phone.mediaHandlerMode != 3 || phone.sdpMode == 1) && phone.wasVideoCall < 1) {
                if (phone.wasVideoCall < 0) {
                    phone.wasVideoCall = phone.getIntSetting("wasvideocall", -1);
                }

                if (phone.wasVideoCall < 1) {
                    phone.wasVideoCall = 1;
                    phone.setIntSetting("wasvideocall", phone.wasVideoCall);
                }
            }

            // mediaHandlerMode 3 only marks the recorder at 2; no ffmpeg process is started.
            if (phone.mediaHandlerMode == 3) {
                getVideoRecorder().recorder().state = 2;
                getVideoRecorder().log(5, "EVENT,(video) suppressing ffmpeg recording. handled from external module");
            } else {
                // splitCommand turns the string into the argument array for Runtime.exec, which
                // starts the program directly, not through a shell.
                String cmds[] = phone.splitCommand(command);
                getVideoRecorder().recorder().process = Runtime.getRuntime().exec(cmds);

                if (phone.isProcessAlive(getVideoRecorder().recorder().process)) {
                    getVideoRecorder().recorder().state = 2;
                    getVideoRecorder().recorder().started = true;
                    if (phone.logLevel >= 5) {
                        getVideoRecorder().log(5, "EVENT,ffmpeg video recording started");
                        // Both reader tasks are launched inside the logging branch, so they run
                        // only at log level 5 or higher.
                        new AsyncTask(phone, TASK_FFMPEG_STDOUT, intParam1);
                        new AsyncTask(phone, TASK_FFMPEG_STDERR, intParam1);
                    }
                } else {
                    // A process not alive right after exec is destroyed, the recorder cleared and
                    // set to 7.
                    if (getVideoRecorder().recorder().process != null) {
                        try {
                            getVideoRecorder().recorder().process.destroy();
                        } catch (Throwable t) {
                        }
                        getVideoRecorder().clearRecorder();
                        getVideoRecorder().recorder().process = null;
                    }
                    getVideoRecorder().recorder().state = 7;
                    if (phone.logLevel >= 2) {
                        getVideoRecorder().log(2, "WARNING,ffmpeg failed to start video record");
                    }
                    getVideoRecorder().notifyChanged();

                }

            }


        } catch (Throwable t) {
            if (phone != null) {
                phone.reportException(2, "Handle_MATASK_START_FFMPEG", t);
            }
        }
    }

    /**
     * Starts one ffplay process for intParam2: 5 shows the capture device directly, 6 plays the
     * stream described by the recorder's SDP file, and any other value plays the remote video from
     * the remote SDP file. It clears the type's old process and readers, builds the command with
     * window options and posts VIDEO,START for remote playback. The type's state ends at 2 when
     * started and at 7 on failure or abort.
     */
    private void startFfplay() {
        try {
            getRecorder(121);

            if (getMediaSession() == null && phone.logLevel > 3) {
                getVideoRecorder().log(3, "EVENT,video ep is null on playback");
            }

            // With no line given, the session's line is used.
            if (intParam1 < 1 && getMediaSession() != null) {
                intParam1 = getMediaSession().line;
            }

            if (phone.logLevel >= 5) {
                getVideoRecorder().log(5, "EVENT,start video ffplay on line: " + PhoneCore.intText(intParam1) + " type: " + getVideoRecorder().typeName(intParam2));
            }

            String rewrittenSdp = "";
            // Reorder queue length, and a maximum delay in microseconds (1 s), used in the
            // templates below.
            int reorderQueueSize = 40;
            Process ffplay_process = null;
            int iDelayMicro = 1000000;
            switch (intParam2) {
                case 5:
                    // Direct preview: refused while already at 2 or while the recorder is at 1 or
                    // 2. Pending recorder stops are marked 5, then it waits up to 3 s each for a
                    // previous direct preview and for the recorder to leave states 3 to 5, and
                    // clears the old preview before setting state 1.
                    if (phone.directPreviewState == 2) {
                        if (phone.logLevel >= 5) {
                            getVideoRecorder().log(5, "EVENT, (video) (warn) video preview direct already started");
                        }
                        abort();
                        return;
                    }
                    if (getVideoRecorder().recorder().state >= 1 && getVideoRecorder().recorder().state <= 2) {
                        if (phone.logLevel >= 5) {
                            getVideoRecorder().log(5, "EVENT, (video) skip video preview direct because recorder started");
                        }
                        abort();
                        return;
                    }
                    if (getVideoRecorder().recorder().state >= 3 && getVideoRecorder().recorder().state < 6) {
                        getVideoRecorder().recorder().state = 5;
                    }
                    if (phone.directPreviewState >= 3 && phone.directPreviewState < 6) {
                        if (phone.logLevel >= 5) {
                            getVideoRecorder().log(5, "EVENT, (video) (warn) waiting for previous direct preview to stop (" + getVideoRecorder().stateName(phone.directPreviewState) + ")");
                        }
                        phone.directPreviewState = 5;
                        long iStarted = PhoneCore.now();
                        long iRetry = 3000;
                        for (int i = 0; i < iRetry / 20; i++) {
                            Thread.sleep(20);
                            if (stopRequested)
                                break;
                            if (phone.exiting)
                                break;
                            if (this.waitLock != null)
                                break;
                            if ((PhoneCore.now() - iStarted) > iRetry)
                                break;
                            if (!this.isAlive())
                                break;
                            if (phone.directPreviewState < 3 || phone.directPreviewState >= 6)
                                break;
                            if (phone.directPreviewState != 5) {
                                phone.directPreviewState = 5;
                            }
                        }
                        if (phone.logLevel >= 5) {
                            getVideoRecorder().log(5, "EVENT, (video) (warn) wait finished for previous direct preview in " + PhoneCore.longText(PhoneCore.now() - iStarted) + " with state " + getVideoRecorder().stateName(phone.directPreviewState));
                        }
                    }
                    if (getVideoRecorder().recorder().state >= 3 && getVideoRecorder().recorder().state < 6) {
                        if (phone.logLevel >= 5) {
                            getVideoRecorder().log(5, "EVENT, (video) (warn) waiting for recorder to stop (" + getVideoRecorder().stateName(getVideoRecorder().recorder().state) + ")");
                        }
                        getVideoRecorder().recorder().state = 5;
                        long iStarted = PhoneCore.now();
                        long iRetry = 3000;
                        for (int i = 0; i < iRetry / 20; i++) {
                            Thread.sleep(20);
                            if (stopRequested)
                                break;
                            if (phone.exiting)
                                break;
                            if (this.waitLock != null)
                                break;
                            if ((PhoneCore.now() - iStarted) > iRetry)
                                break;
                            if (!this.isAlive())
                                break;
                            if (getVideoRecorder().recorder().state < 3 || getVideoRecorder().recorder().state >= 6)
                                break;
                            if (getVideoRecorder().recorder().state != 5) {
                                getVideoRecorder().recorder().state = 5;
                            }
                        }
                        if (phone.logLevel >= 5) {
                            getVideoRecorder().log(5, "EVENT, (video) (warn) wait finished for recorder in " + PhoneCore.longText(PhoneCore.now() - iStarted) + " with state " + getVideoRecorder().stateName(getVideoRecorder().recorder().state));
                        }
                    }
                    if (phone.directPreviewOut != null) {
                        try {
                            phone.directPreviewOut.close();
                        } catch (Throwable t) {
                        }
                        phone.directPreviewOut = null;
                    }
                    if (phone.directPreviewErr != null) {
                        try {
                            phone.directPreviewErr.close();
                        } catch (Throwable t) {
                        }
                        phone.directPreviewErr = null;
                    }
                    if (phone.directPreviewProcess != null) {
                        try {
                            if (phone.isProcessAlive(phone.directPreviewProcess)) {
                                phone.destroyProcess(phone.directPreviewProcess, true);
                            }
                        } catch (Throwable t) {
                        }
                        phone.directPreviewProcess = null;
                    }
                    phone.directPreviewState = 1;
                    break;
                case 6:
                    // Stream preview refuses a second start at 2, then closes any old process and
                    // readers and sets state 1.
                    if (phone.streamPreviewState == 2) {
                        if (phone.logLevel >= 5) {
                            getVideoRecorder().log(5, "EVENT, (video) (warn) video preview stream already started");
                        }
                        abort();
                        return;
                    }
                    if (phone.streamPreviewOut != null) {
                        try {
                            phone.streamPreviewOut.close();
                        } catch (Throwable t) {
                        }
                        phone.streamPreviewOut = null;
                    }
                    if (phone.streamPreviewErr != null) {
                        try {
                            phone.streamPreviewErr.close();
                        } catch (Throwable t) {
                        }
                        phone.streamPreviewErr = null;
                    }
                    if (phone.streamPreviewProcess != null) {
                        try {
                            if (phone.isProcessAlive(phone.streamPreviewProcess)) {
                                phone.destroyProcess(phone.streamPreviewProcess, true);
                            }
                        } catch (Throwable t) {
                        }
                        phone.streamPreviewProcess = null;
                    }
                    phone.streamPreviewState = 1;
                    break;
                default:
                    // Remote playback closes and clears the listener's old player, then sets
                    // playState 1.
                    if (getVideoRecorder().playOut != null) {
                        try {
                            getVideoRecorder().playOut.close();
                        } catch (Throwable t) {
                        }
                        getVideoRecorder().playOut = null;
                    }
                    if (getVideoRecorder().playErr != null) {
                        try {
                            getVideoRecorder().playErr.close();
                        } catch (Throwable t) {
                        }
                        getVideoRecorder().playErr = null;
                    }
                    if (getVideoRecorder().playProcess != null) {
                        try {
                            if (phone.isProcessAlive(getVideoRecorder().playProcess)) {
                                phone.destroyProcess(getVideoRecorder().playProcess, true);
                            }
                        } catch (Throwable t) {
                        }
                        getVideoRecorder().playProcess = null;
                        getVideoRecorder().clearPlayer();
                    }
                    getVideoRecorder().playState = 1;
                    break;
            }


            String cSdpContent = "";
            String cFpfile = "";

            String command = "";
            String cTargetIp = "";
            int iTargetPort = 0;
            // For remote playback under external handling with sdpMode 0, the reported target is
            // the session's video source, and the session's video and video socket are stopped and
            // closed; otherwise the local IP and the listener's receive port are reported.
            if (phone.mediaHandlerMode == 3 && phone.sdpMode == 0 && getMediaSession() != null && intParam2 < 5) {
                String cRemoteAddress = getMediaSession().videoSource();
                cTargetIp = phone.ipOf(cRemoteAddress);
                iTargetPort = phone.portOf(cRemoteAddress, 0);

                if (getMediaSession().videoSocket != null) {
                    try {
                        getMediaSession().stopVideo();
                        getMediaSession().videoSocket.close();
                        getMediaSession().videoSocket = null;
                    } catch (Throwable t) {
                    }
                }

            } else {
                cTargetIp = phone.localIp;
                iTargetPort = getVideoRecorder().recvPort();
            }
            String deviceName = phone.videoDeviceName;
            // Same log-level mapping as in startFfmpeg.
            String cLogLevel = "warning";
            if (phone.logLevel > 10) {
                cLogLevel = "debug";
            } else {
                if (phone.logLevel > 8) {
                    cLogLevel = "verbose";
                } else {
                    if (phone.logLevel > 5) {
                        cLogLevel = "info";
                    } else if (phone.logLevel >= 5 && phone.testMovie > 0) {
                        cLogLevel = "info";
                    } else {
                        if (phone.logLevel > 3) {
                            cLogLevel = "warning";
                        } else {
                            if (phone.logLevel > 1) {
                                cLogLevel = "error";
                            } else {
                                cLogLevel = "quiet";
                            }
                        }
                    }
                }
            }



            if (intParam2 == 5) {
                //local direct

                if (getVideoRecorder().session != null) {
                    // A direct preview for a session outside states 7 to 11 is abandoned with
                    // state 7.
                    if (getVideoRecorder().session.state < 7 || getVideoRecorder().session.state >= 12) {
                        if (phone.logLevel >= 5) {
                            getVideoRecorder().log(5, "EVENT,(video) preview stream playback aborted");
                        }
                        phone.directPreviewState = 7;
                        getVideoRecorder().notifyChanged();
                        abort();
                        return;
                    }
                }

                // deviceType ends with a space and is empty off Windows, so
                // VDEVICETYPEVDEVICEINPUT becomes -f dshow -i video="name" on Windows and just the
                // input elsewhere.
                String deviceOptions = "VDEVICETYPEVDEVICEINPUT";
                String deviceInput = "-i video=\"VDEVICENAME\"";
                String deviceType = "-f dshow ";
                if (!PhoneCore.isWindows()) {
                    deviceType = "";
                }

                if (phone.testMovie > 0) {
                    deviceOptions = "-i movie.mkv";
                }
                if (phone.videoInputFile.length() > 0) {
                    if (phone.videoInputFile.equalsIgnoreCase("true")) {
                        deviceOptions = "-i movie.mkv";
                    } else {
                        deviceOptions = "-i " + phone.videoInputFile;
                    }
                }
                if (phone.testMovie > 0 || phone.videoInputFile.length() > 0) {

                } else {
                    if (deviceName.length() < 1 || deviceName.equalsIgnoreCase("default")) {
                        if (PhoneCore.isWindows()) {
                            String cList = phone.getVideoDeviceList(1, false, "ffplaylocalplayback");
                            String cFirstDevice = phone.firstToken(cList, "\r\n", true).trim();
                            if (phone.logLevel >= 5) {
                                getVideoRecorder().log(5, "EVENT,video device found as " + cFirstDevice + " (" + phone.replaceSeparators(cList, "\r\n", ",", true) + ")");
                            }
                            if (cFirstDevice.length() > 0) {
                                deviceName = cFirstDevice;
                            }
                            if (deviceName.length() < 1 || deviceName.equalsIgnoreCase("default")) {
                                deviceOptions = "-f vfwcap -i 0";
                            }
                        } else {
                            if (phone.isMac()) {
                                deviceName = "default";
                            } else {
                                deviceInput = "-i /dev/video0";
                            }
                        }
                    }

                }
                // The window title is stored on the phone so TASK_STOP_FFPLAY can close the window
                // by it.
                cFpfile = phone.appTitle() + " -Local video preview direct";
                if (phone.directPreviewTitleCfg.length() > 0) {
                    cFpfile = phone.directPreviewTitleCfg;
                }
                phone.directPreviewTitle = cFpfile;
                // A configured ffplayCmdDirect replaces the whole template and is filled with the
                // same placeholders.
                command = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay " + PhoneCore.intText(iDelayMicro) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \"" + cFpfile + "\" -an -preset ultrafast -tune zerolatency";
                if (phone.ffplayCmdDirect.length() > 0) {
                    command = phone.ffplayCmdDirect;
                }
                if (phone.testMovie > 0) {
                    deviceOptions = "-i movie.mkv";
                }
                if (phone.videoInputFile.length() > 0) {
                    if (phone.videoInputFile.equalsIgnoreCase("true")) {
                        deviceOptions = "-i movie.mkv";
                    } else {
                        deviceOptions = "-i " + phone.videoInputFile;
                    }
                }

                command = command.replace("VDEVICEALL", deviceOptions);
                command = command.replace("VDEVICETYPE", deviceType);
                command = command.replace("VDEVICEINPUT", deviceInput);
                command = command.replace("VDEVICENAME", deviceName);

            } else if (intParam2 == 6) {
                //local stream

                cFpfile = getVideoRecorder().sdpFile();
                // The stream preview needs the recorder at 2 and its SDP file present; while the
                // recorder is at 1 or the session is in states 7 to 11, it polls every 100 ms for
                // up to 10 s, or 3 s without a session.
                if (getVideoRecorder().recorder().state == 2 && phone.fileExists(cFpfile)) {

                } else {
                    if (getVideoRecorder().recorder().state == 1 || (getVideoRecorder().session != null && (getVideoRecorder().session.state >= 7 && getVideoRecorder().session.state < 12))) {
                        if (phone.logLevel >= 9) {
                            if (getVideoRecorder().recorder().state != 2) {
                                getVideoRecorder().log(9, "EVENT,(video) wait for ffmpeg process A");
                            }
                            if (phone.fileExists(cFpfile) == false) {
                                getVideoRecorder().log(9, "EVENT,(video) wait for ffmpeg process B");
                            }
                        }

                        long iGiveUpWait = 10000;
                        if (getVideoRecorder().session == null) {
                            iGiveUpWait = 3000;
                        }

                        for (int i = 0; i < iGiveUpWait / 100; i++) {
                            waitMillis(100);
                            if (getVideoRecorder().recorder().state == 2 && phone.fileExists(cFpfile)) {
                                break;
                            }
                            if (phone.streamPreviewState >= 3) {
                                break;
                            }
                            if (getVideoRecorder().recorder().state == 1 || (getVideoRecorder().session != null && (getVideoRecorder().session.state >= 7 && getVideoRecorder().session.state < 12))) {

                            } else {
                                break;
                            }
                            if (this.stopRequested)
                                break;
                            if (phone.exiting)
                                break;
                            if (waitLock != null)
                                break;
                            if (!this.isAlive())
                                break;
                        }
                        if (phone.logLevel >= 9) {
                            if (phone.streamPreviewState >= 3) {
                                getVideoRecorder().log(9, "EVENT,(video) wait for ffmpeg process finished but aborted " + getVideoRecorder().stateName(phone.streamPreviewState));
                            } else {
                                if (getVideoRecorder().recorder().state == 1 || (getVideoRecorder().session != null && (getVideoRecorder().session.state >= 7 && getVideoRecorder().session.state < 12))) {
                                    if (this.stopRequested || phone.exiting || waitLock != null || !this.isAlive()) {
                                        getVideoRecorder().log(9, "EVENT,(video) wait for ffmpeg process finished but thread terminated");
                                    } else {
                                        if (getVideoRecorder().recorder().state != 2) {
                                            getVideoRecorder().log(9, "EVENT,(video) wait for ffmpeg process finished, but recorder still not started " + getVideoRecorder().stateName(getVideoRecorder().recorder().state));
                                        } else {
                                            if (phone.fileExists(cFpfile) == false) {
                                                getVideoRecorder().log(9, "EVENT,(video) wait for ffmpeg process finished, but no recored have not generated sdp yet");
                                            } else {
                                                getVideoRecorder().log(9, "EVENT,(video) wait for ffmpeg process finished succ");
                                            }
                                        }
                                    }
                                } else {
                                    getVideoRecorder().log(9, "EVENT,(video) wait for ffmpeg process finished but ep state changed " + getVideoRecorder().stateName(getVideoRecorder().recorder().state));
                                }
                            }
                        }
                    }
                }

                // Abandons with state 7 on stop, exit, a stream preview already moved to 3 or
                // more, or a session outside states 7 to 11.
                if (stopRequested || phone.exiting || phone.streamPreviewState >= 3 || (getVideoRecorder().session != null && !(getVideoRecorder().session.state >= 7 && getVideoRecorder().session.state < 12))) {
                    if (phone.logLevel >= 5) {
                        getVideoRecorder().log(5, "EVENT,(video) preview direct playback aborted");
                    }
                    phone.streamPreviewState = 7;
                    getVideoRecorder().notifyChanged();
                    abort();
                    return;
                }

                cSdpContent = "";
                // The SDP comes from the recorder's file, else from mvideo_rec.sdp; fewer than 10
                // characters counts as missing.
                if (phone.fileExists(cFpfile)) {
                    cSdpContent = phone.readFile(cFpfile, false);
                } else {
                    if (phone.fileExists("mvideo_rec.sdp")) {
                        cSdpContent = phone.readFile("mvideo_rec.sdp", false);
                    }
                }
                if (cSdpContent.length() < 10) {
                    if (phone.logLevel >= 5) {
                        getVideoRecorder().log(5, "WARNING,(video) ffplay preview stream failed because no sdp found: " + cFpfile);
                    }
                    phone.streamPreviewState = 7;
                    getVideoRecorder().notifyChanged();
                    abort();
                    return;
                }
                // replaceBetween is given the markers around the port after m=video and the
                // address after c=IN IP4, with videoPort() and the local IP; the result is written
                // to previewSdpFile, which ffplay reads.
                rewrittenSdp = phone.replaceBetween(cSdpContent, "\nm=video ", " RTP", PhoneCore.intText(phone.videoPort()));
                cSdpContent = phone.replaceBetween(rewrittenSdp, "\nc=IN IP4 ", "\r", phone.localIp);

                String cSdpContentFile = getVideoRecorder().previewSdpFile();

                phone.writeFile(cSdpContent, cSdpContentFile);
                if (phone.fileExists(cSdpContentFile) == false) {
                    if (phone.logLevel >= 5) {
                        getVideoRecorder().log(5, "WARNING,(video) ffplay preview stream failed because no sdp2 found: " + cSdpContentFile);
                    }
                    phone.streamPreviewState = 7;
                    getVideoRecorder().notifyChanged();
                    abort();
                    return;
                }
                deviceName = "rtp";
                cFpfile = phone.appTitle() + " -Local video preview stream";
                if (phone.streamPreviewTitleCfg.length() > 0) {
                    cFpfile = phone.streamPreviewTitleCfg;
                }
                phone.streamPreviewTitle = cFpfile;
                command = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay " + PhoneCore.intText(iDelayMicro) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \"" + cFpfile + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size " + PhoneCore.numStr(reorderQueueSize) + " -protocol_whitelist file,rtp,udp -i SDPFILE";
                if (phone.ffplayCmdStream.length() > 0) {
                    command = phone.ffplayCmdStream;
                }
                command = command.replace("SDPFILE", cSdpContentFile);
            } else {
                //remote

                deviceName = "rtp";
                // Remote playback uses the remote SDP file, writing one through writeSdp when it
                // is missing; if there is still none, it logs and returns without changing
                // playState.
                String cSdpContentFile = getVideoRecorder().remoteSdpFile();
                if (cSdpContentFile.length() < 2 || phone.fileExists(cSdpContentFile) == false) {
                    getVideoRecorder().writeSdp(null, 2, "", "play_selfcamera");
                    cSdpContentFile = getVideoRecorder().remoteSdpFile();
                    if (cSdpContentFile.length() < 2 || phone.fileExists(cSdpContentFile) == false) {
                        getVideoRecorder().log(5, "WARNING,(video) ffplay failed because no sdp found");

                        return;
                    }
                }

                cFpfile = phone.appTitle() + " -Remote video";
                if (getVideoRecorder().peerName.length() > 0) {
                    // The peer name is cleaned by titleText before it goes inside the quoted
                    // title.
                    cFpfile = cFpfile + " from: " + titleText(getVideoRecorder().peerName);
                }
                if (phone.remoteVideoTitleCfg.length() > 0) {
                    cFpfile = phone.remoteVideoTitleCfg;
                }
                phone.remoteVideoTitle = cFpfile;
                command = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay " + PhoneCore.intText(iDelayMicro) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \"" + cFpfile + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size " + PhoneCore.numStr(reorderQueueSize) + " -protocol_whitelist file,rtp,udp -i SDPFILE";
                if (phone.ffplayCmdRemote.length() > 0) {
                    command = phone.ffplayCmdRemote;
                }
                command = command.replace("SDPFILE", cSdpContentFile);
            }

            String cExtra = "";
            // videoBorder 0 adds -noborder.
            if (phone.videoBorder == 0) {
                cExtra = cExtra + "-noborder ";
            }
            int onTop = phone.videoOnTop;
            if (intParam2 >= 5) {
                onTop = phone.previewOnTop;
            }
            // Remote playback uses the play geometry, previews the preview geometry, where a width
            // or height of -1 becomes 480 or 360.
            int width = phone.playWidth;
            int height = phone.playHeight;
            int left = phone.playLeft;
            int top = phone.playTop;
            if (intParam2 >= 5) {
                width = phone.previewWidth;
                height = phone.previewHeight;
                if (width == -1)
                    width = 480;
                if (height == -1)
                    height = 360;
                left = phone.previewLeft;
                top = phone.previewTop;
            }

            // With autoLayout and no left set for either window, previews go to x 1 and the remote
            // window to 482, one pixel past a 480-wide preview; top becomes 28 only when no
            // position at all is set.
            if (phone.autoLayout != 0) {
                if (phone.playLeft == -1 && phone.previewLeft == -1) {
                    if (intParam2 >= 5) {
                        left = 1;
                    } else {
                        left = 482;
                    }
                }

                if (phone.playTop == -1 && phone.previewTop == -1 && phone.playLeft == -1 && phone.previewLeft == -1) {
                    top = 28;
                }
            }


            if (onTop > 0) {
                cExtra = cExtra + "-alwaysontop ";
            }
            // Only positive values become options; e.g. a preview with defaults and autoLayout
            // gets -x 480 -y 360 -left 1 -top 28.
            if (width > 0) {
                cExtra = cExtra + "-x " + PhoneCore.intText(width) + " ";
            }
            if (height > 0) {
                cExtra = cExtra + "-y " + PhoneCore.intText(height) + " ";
            }
            if (left > 0) {
                cExtra = cExtra + "-left " + PhoneCore.intText(left) + " ";
            }
            if (top > 0) {
                cExtra = cExtra + "-top " + PhoneCore.intText(top) + " ";
            }


            // EXTRAPARAMS sits right before -hide_banner, so each option above ends with a space.
            command = command.replace("EXTRAPARAMS", cExtra);
            command = command.replace("LOGLEVEL", cLogLevel);
            command = command.replace("FFPLAYPATH", getVideoRecorder().binaryPath(false, false));

            if (phone.logLevel >= 5) {
                getVideoRecorder().log(5, "EVENT,ffplay video cmd: " + command);
            }

            // Payload and codec id come from the receive codec here, where startFfmpeg uses the
            // send codec.
            int payload = phone.payloadOf(getVideoRecorder().recvCodec);
            int codecId = phone.codecIdOf(getVideoRecorder().recvCodec);

            // The quality level is only reported in the event here; the ffplay command is already
            // complete.
            int qualityLevel = getVideoRecorder().qualityLevel(getMediaSession(), payload);

            String cH264Profile = "main";
            String cH264PixFmt = "yuv420p";
            String cH264Level = "4.1";

            // Same H.264 profile resolution as in startFfmpeg, used for the event only.
            if (codecId == -1020) {
                String profileLevelId = getVideoRecorder().profileLevelId(getMediaSession(), payload, false);
                if (getVideoRecorder().parseProfile(profileLevelId)) {

                    cH264Profile = getVideoRecorder().h264Profile;
                    cH264PixFmt = getVideoRecorder().h264PixFmt;
                    cH264Level = getVideoRecorder().h264Level;

                }

                if (phone.h264Profile.length() > 0) {
                    cH264Profile = phone.h264Profile;
                }

                if (phone.h264PixFmt.length() > 0) {
                    cH264PixFmt = phone.h264PixFmt;
                }

                if (phone.h264Level.length() > 0) {
                    cH264Level = phone.h264Level;
                }
            }


            String cSdpExtra = "";
            if (getMediaSession() != null) {
                cSdpExtra = getMediaSession().media.extraFor(payload);
            }
            int iLine = -1;
            if (getMediaSession() != null) {
                iLine = getMediaSession().line;
            }

            String startEvent = "VIDEO,START,";

            // Types below 5 are reported and stored as 2, so the switches below use their default
            // branch for them.
            int eventType = 2; // playback
            if (intParam2 >= 5) {
                eventType = intParam2;
            }
            intParam2 = eventType;
            startEvent = startEvent + PhoneCore.intStr(eventType) + ",";
            startEvent = startEvent + PhoneCore.intStr(iLine) + ",";
            startEvent = startEvent + getVideoRecorder().streamId + ",";
            startEvent = startEvent + cTargetIp + ",";
            startEvent = startEvent + PhoneCore.intStr(iTargetPort) + ",";
            startEvent = startEvent + phone.codecName(codecId) + ",";
            startEvent = startEvent + PhoneCore.intStr(payload) + ",";
            startEvent = startEvent + PhoneCore.intStr(qualityLevel) + ",";
            startEvent = startEvent + PhoneCore.intStr(getVideoRecorder().bandwidth(getMediaSession(), payload)) + ",";
            startEvent = startEvent + "" + ",";
            startEvent = startEvent + PhoneCore.intStr(getVideoRecorder().framerate(getMediaSession(), payload)) + ",";
            startEvent = startEvent + "" + ",";
            // The event gives the window size where startFfmpeg gives the encode size; the chosen
            // bandwidth and frame rate slots are sent empty.
            startEvent = startEvent + PhoneCore.intStr(width) + ",";
            startEvent = startEvent + PhoneCore.intStr(height) + ",";
            startEvent = startEvent + getVideoRecorder().profileLevelId(getMediaSession(), payload, false) + ",";
            startEvent = startEvent + cH264Profile + ",";
            startEvent = startEvent + cH264PixFmt + ",";
            startEvent = startEvent + cH264Level + ",";
            startEvent = startEvent + getVideoRecorder().packetizationMode(getMediaSession(), payload) + ",";
            String fmtp = getVideoRecorder().fmtp(getMediaSession(), payload);
            if (fmtp.equals("in-band-parameter-sets=1")) {
                fmtp = "";
            }
            startEvent = startEvent + fmtp + ",";
            if (getMediaSession() == null || phone.sdpMode > 0) {
                startEvent = startEvent + ",,,";
            } else {
                startEvent = startEvent + getMediaSession().mediaHost + ",";
                startEvent = startEvent + getMediaSession().mediaPort + ",";
                startEvent = startEvent + getMediaSession().media.codecInfo + ",";
            }
            startEvent = startEvent + deviceName + ",";
            startEvent = startEvent + cSdpExtra + ",";



            // Only remote playback posts this VIDEO,START event.
            if (intParam2 < 5) {
                phone.sendEvent(startEvent, 243);
            }

            // External handling or playTest marks the type at 2 without starting ffplay; playTest
            // writes the command to playtest.bat in workDir instead.
            if (phone.mediaHandlerMode == 3 || phone.playTest > 0) {
                //playback
                switch (intParam2) {
                    case 5:
                        phone.directPreviewState = 2;
                        break;
                    case 6:
                        phone.streamPreviewState = 2;
                        break;
                    default:
                        getVideoRecorder().playState = 2;
                        break;
                }

                if (phone.playTest > 0) {
                    phone.writeFile(command, phone.workDir + "playtest.bat");
                    if (phone.logLevel >= 5) {
                        getVideoRecorder().log(5, "EVENT,video test play should be started from " + phone.workDir + "playtest.bat");
                    }
                } else {
                    if (phone.logLevel >= 5) {
                        getVideoRecorder().log(5, "EVENT,suppressing ffplay video playback type " + getVideoRecorder().typeName(intParam2) + ". handled from external module");
                    }
                }
            } else {
                if (phone.logLevel >= 7) {
                    getVideoRecorder().log(7, "EVENT,ffplay video process starting...");
                }

                String cmdsplay[] = phone.splitCommand(command);

                boolean bSuppressed = false;

                if (bSuppressed == false) {
                    // The handle is stored in the type's field only after the process is seen
                    // alive.
                    ffplay_process = Runtime.getRuntime().exec(cmdsplay);
                }

                if (bSuppressed) {
                    getVideoRecorder().log(1, "EVENT,FFPLAY");
                } else {
                    if (phone.isProcessAlive(ffplay_process)) {

                        if (phone.logLevel >= 5) {
                            getVideoRecorder().log(5, "EVENT,ffplay video playback started. type: " + getVideoRecorder().typeName(intParam2));
                        }

                        switch (intParam2) {
                            case 5:
                                phone.directPreviewProcess = ffplay_process;
                                phone.directPreviewState = 2;
                                break;
                            case 6:
                                phone.streamPreviewProcess = ffplay_process;
                                phone.streamPreviewState = 2;
                                break;
                            default:
                                getVideoRecorder().playProcess = ffplay_process;
                                getVideoRecorder().playState = 2;
                                break;
                        }

                        // The reader tasks get the line and the normalized type so they find the
                        // same process fields.
                        if (phone.logLevel > 1 || !cLogLevel.equalsIgnoreCase("quiet")) {
                            new AsyncTask(phone, TASK_FFPLAY_STDOUT, intParam1, intParam2);
                            new AsyncTask(phone, TASK_FFPLAY_STDERR, intParam1, intParam2);
                        }
                    } else {
                        if (phone.logLevel >= 2) {
                            getVideoRecorder().log(2, "WARNING,ffplay failed to start video play. type: " + getVideoRecorder().typeName(intParam2));
                        }
                        // A failed start sets the type to 7 and destroys any handle exec returned.
                        switch (intParam2) {
                            case 5:
                                phone.directPreviewState = 7;
                                break;
                            case 6:
                                phone.streamPreviewState = 7;
                                break;
                            default:
                                getVideoRecorder().playState = 7;
                                break;
                        }
                        if (ffplay_process != null) {
                            try {
                                ffplay_process.destroy();
                            } catch (Throwable t) {
                            }
                            ffplay_process = null;
                        }
                        getVideoRecorder().notifyChanged();
                    }
                }
            }
        } catch (Throwable t) {
            if (phone != null) {
                phone.reportException(2, "Handle_MATASK_START_FFPLAY", t);
            }
        }

    }


}
