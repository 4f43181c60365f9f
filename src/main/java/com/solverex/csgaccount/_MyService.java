package com.solverex.csgaccount;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

/**
 * The app's main background service. It drives the outbox pipeline on a pulse: each pulse runs
 * runOutboxPulse() on a background HandlerThread and is re-armed by the pulse interval. The
 * schedule is static, so setPulse works before the service exists (it then starts the service).
 */
public class _MyService extends Service {

    static volatile boolean running = false;
    private static volatile boolean stopping = false;

    private static final String logTag = "_MyService";
    private static final String tokenPref = "PREF_NEW_TOKEN_FROM_FCM_ListenerService";
    private static final String tokenFail = "?failtogetgcmtoken";

    // schedule, shared by every caller: the next run time and the normal interval
    private static long nextRunAt = 0L;
    private static int normalIntervalMs = 60000;
    private static String lastCaller = "";

    private static HandlerThread pulseThread;
    private static volatile Handler pulseHandler;
    private static final Object pulseLock = new Object();

    private static final Runnable pulseTask = new Runnable() {
        @Override
        public void run() {
            synchronized (_MyService.class) {
                nextRunAt = 0L;
            }
            try {
                runOutboxPulse();
            } catch (Exception e) {
                AppLogger.logDebug(logTag, "pulse FAIL " + lastCaller + " " + e.getMessage());
            }
            synchronized (_MyService.class) {
                long normalDue = System.currentTimeMillis() + normalIntervalMs;
                if (nextRunAt == 0L || nextRunAt > normalDue) {
                    nextRunAt = normalDue;
                }
            }
            armPulse();
        }
    };

    static boolean isRunning() {
        return running;
    }

    /** True from onDestroy until the service is created again; the confirm loops stop on it. */
    static boolean isStopping() {
        return stopping;
    }

    /**
     * Asks for the next pulse: within fastMs when fast (fastMs >= 0), and in any case within the
     * normal interval, which becomes normalMs when that is positive. Starts the service when it is
     * not running.
     */
    static void setPulse(String caller, boolean fast, int fastMs, int normalMs) {
        synchronized (_MyService.class) {
            lastCaller = caller;
            long now = System.currentTimeMillis();
            if (normalMs > 0) {
                normalIntervalMs = normalMs;
            }
            long due = (fast && fastMs >= 0) ? now + fastMs : now + normalIntervalMs;
            if (nextRunAt == 0L || due < nextRunAt) {
                nextRunAt = due;
            }
        }
        if (running) {
            armPulse();
        } else {
            ServiceHelper.restartMyService(caller, AppState.getAppContext(), false, 1);
        }
    }

    /** The next pulse (breath) starts no later than atMillis (wall-clock time). */
    static void setBreathStart(long atMillis) {
        synchronized (_MyService.class) {
            if (nextRunAt == 0L || atMillis < nextRunAt) {
                nextRunAt = atMillis;
            }
        }
        armPulse();
    }

    static void setLastCaller(String caller) {
        lastCaller = caller;
    }

    static void logTrace(String msg) {
        AppLogger.logDebug(logTag, msg + " (last caller " + lastCaller + ")");
    }

    /**
     * Returns the FCM token known now (never null; may be empty or the failure mark) and starts a
     * refresh whose result is stored in the token preference and AppState.pendingLabel.
     */
    static String getFcmToken(String who, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
        if (AppState.pendingLabel.isEmpty() || AppState.pendingLabel.contains(tokenFail)) {
            AppState.pendingLabel = prefs.getString(tokenPref, "");
        }
        String token = AppState.pendingLabel;
        refreshFcmToken(who);
        return token;
    }

    private static void refreshFcmToken(final String who) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                        String token = task.getResult();
                        PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).edit()
                                .putString(tokenPref, token).apply();
                        AppState.pendingLabel = token;
                    } else {
                        markTokenFailed(who);
                    }
                }
            });
        } catch (Exception e) {
            markTokenFailed(who);
        }
    }

    // the failure mark stays in memory and replaces only an empty token, so callers retry
    private static void markTokenFailed(String who) {
        AppLogger.logDebug(logTag, who + " getFcmToken FAIL");
        if (AppState.pendingLabel.isEmpty()) {
            AppState.pendingLabel = tokenFail;
        }
    }

    /**
     * One pulse of the outbox pipeline, run synchronously on the calling thread: prepare, send,
     * apply delivery statuses, confirm watchdogs, housekeeping, the user-profile upkeep, then what
     * the app leaves for the service: an error report, a new FCM token, the screen's XMPP schedule.
     * ServiceController work is skipped while its busy flag or AppState.needsRefresh is set.
     */
    static void runOutboxPulse() {
        synchronized (pulseLock) {
            Context context = AppState.getAppContext();
            if (AppState.cacheRef == null) {
                AppState.cacheRef = new ServiceController(context);
            }
            if (AppState.networkRef == null) {
                AppState.networkRef = new UploadPendingStore(context);
            }
            if (AppState.logRef == null) {
                AppState.logRef = new MsgStatusDb(context);
            }
            if (AppState.serviceRef == null) {
                AppState.serviceRef = new UserProfileDb(context);
            }
            ServiceController outbox = AppState.cacheRef;
            UploadPendingStore prepared = AppState.networkRef;

            // prepare: TB_OUT_BOUND -> TB_OUT_BOUND_PREPARED_MSG
            if (ServiceController.checkAndResetBusy() && !AppState.needsRefresh) {
                ArrayList<ContentValues> rows = outbox.getUnpreparedMessages();
                if (rows.size() > 0) {
                    outbox.markPrepared(prepared.queryMessages(rows, true));
                }
            }

            // send: one due row of the prepared queue per pulse
            prepared.updateWsJustDelivered();
            prepared.rescheduleRepeats();
            prepared.scanUploadQueue();

            if (ServiceController.checkAndResetBusy() && !AppState.needsRefresh) {
                // delivery statuses -> prepared queue -> outbox
                for (ContentValues status : AppState.logRef.getPendingStatuses()) {
                    String txId = status.getAsString("tx_id");
                    String flags = prepared.markStatusFlags(status);
                    AppState.logRef.markStatus(txId, "," + flags + ",");
                    if (txId != null && !"0".equals(flags)) {
                        outbox.updateStatusFlags(txId, flags);
                    }
                }
                outbox.syncReadStatus();
                outbox.markClientRead();

                // confirm watchdogs
                outbox.recheckResendRows();
                outbox.checkSConfirmed();
                outbox.checkAConfirmed();

                // housekeeping
                outbox.cleanupExpired();
                outbox.purgeDescending();
                outbox.countOldUploads();
                outbox.closeIfIdle();
            }
            prepared.cleanOldMessages();
            prepared.deleteFinishedMessages();
            prepared.closeIfIdle();

            // inbound: join parts, move downloads to the inbox, confirm delivery, housekeeping
            if (AppState.prefsRef == null) {
                AppState.prefsRef = new DownloadManager(context);
            }
            if (AppState.inboxRef == null) {
                AppState.inboxRef = new DownloadRecordStore(context);
            }
            DownloadPartDbHelper parts = new DownloadPartDbHelper(context);
            parts.processCompletedParts();
            AppState.inboxRef.scanMoveFromDownloadTempToDb();
            AppState.inboxRef.sendDownConfirmed();
            AppState.prefsRef.sendConfirmations();
            parts.cleanupExpired();
            AppState.inboxRef.purgeExpiredRows();
            AppState.prefsRef.purgeExpired();

            // user-profile upkeep left in preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            AppState.serviceRef.addPrefSignInUser();
            String signOut = prefs.getString("PREF_RETRY_SIGN_OUT", "");
            if (!signOut.isEmpty()) {
                AppState.serviceRef.retrySignOut(signOut);
            }
            if (!prefs.getString("PREF_RETRY_SAVE_USER_DATA_WHO", "").isEmpty()) {
                AppState.serviceRef.retrySaveUserData();
            }

            // the next due error report (writeTeamLog, SEND_ERROR) goes up as the app's own
            // error_log upload, which is sent to ws_TingTongLog_ as ERRORLOG
            ContentValues report = new TingTongLog(context).sendPendingLog();
            if (report.size() > 0) {
                Bundle upload = new Bundle();
                upload.putString("s_common_tabname", "tb_tingtonglog");
                upload.putString("s_gid", "csgaccount" + System.currentTimeMillis());
                upload.putString("s_save_timestamp_upd_edit", AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0));
                upload.putString("_plain_app_upload_field", "{\"tb_tingtonglog\":" + AppLogger.valuesToJson(report) + "}");
                ContentValues system = AppState.serviceRef.findUser(false, logTag, 0, "csgaccount", null, "csgaccount", "csgaccount", "csgaccount");
                outbox.insertUploadByGid(false, false, "upload_small_data", "-csgacc-", "error_log", "csgaccount", "csgaccount",
                        "csgaccount", "csgaccount", "csgaccount", new ContentValues(), system.getAsString("secure_key"), upload, false);
            }

            // a new FCM token (FCM_ListenerService.onNewToken) is registered with the server
            if (prefs.getBoolean("PREF_URGENT_SEND_TOKEN", false)) {
                prefs.edit().putBoolean("PREF_URGENT_SEND_TOKEN", false).apply();
                context.startService(new Intent(context, FCM_RegisterService.class));
            }

            // ScreenStateReceiver's XMPP schedule: connect the channels again when a reconnect is
            // due, and drop them once the disconnect time has passed
            ConnectionManager xmpp = ConnectionManager.getInstance();
            long now = System.currentTimeMillis();
            long reconnectAt = prefs.getLong("PREF_NEXT_REMOTE_XMPP_RECONNECT", 0L);
            if (reconnectAt > 0L && reconnectAt <= now) {
                prefs.edit().remove("PREF_NEXT_REMOTE_XMPP_RECONNECT").apply();
                for (int chan = 0; chan < 4; chan++) {
                    xmpp.getConnection(chan);
                }
            }
            long disconnectAt = prefs.getLong("PREF_NEXT_REMOTE_XMPP_DISCONNECT", 0L);
            if (disconnectAt > 0L && disconnectAt <= now) {
                prefs.edit().remove("PREF_NEXT_REMOTE_XMPP_DISCONNECT").apply();
                for (int chan = 0; chan < 4; chan++) {
                    xmpp.disconnect(chan);
                }
            }
        }
    }

    // (re)posts the pulse for the scheduled time; a no-op until the service has its thread
    private static void armPulse() {
        Handler handler = pulseHandler;
        if (handler == null) {
            return;
        }
        long delay;
        synchronized (_MyService.class) {
            delay = Math.max(0L, nextRunAt - System.currentTimeMillis());
        }
        handler.removeCallbacks(pulseTask);
        handler.postDelayed(pulseTask, delay);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        stopping = false;
        pulseThread = new HandlerThread("MyServicePulse");
        pulseThread.start();
        pulseHandler = new Handler(pulseThread.getLooper());
        synchronized (_MyService.class) {
            if (nextRunAt == 0L) {
                nextRunAt = System.currentTimeMillis();
            }
        }
        running = true;
        armPulse();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        armPulse();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopping = true;
        running = false;
        if (pulseHandler != null) {
            pulseHandler.removeCallbacks(pulseTask);
            pulseHandler = null;
        }
        if (pulseThread != null) {
            pulseThread.quitSafely();
            pulseThread = null;
        }
        super.onDestroy();
    }
}
