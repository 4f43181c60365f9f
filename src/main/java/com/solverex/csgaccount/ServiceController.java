package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceController extends SQLiteOpenHelper {

    /**
     * Shared by every instance because it is static. Methods that walk or rewrite TB_OUT_BOUND set
     * it for their duration, and deleteAllOutbound, countByType, vacuumIfDue, closeIfIdle,
     * purgeAll, cleanupExpired, purgeDescending, syncReadStatus and checkPostStatus skip their
     * work while it is set. If a method throws before clearing it, it stays set until
     * checkAndResetBusy or resetBusy clears it.
     */
    private static boolean busy;
    /**
     * Column names of TB_OUT_BOUND, read from an unfiltered query the first time
     * insertOutboundMessage runs and kept for the rest of the process, since nothing here resets
     * it. Incoming values are filtered against this list before insert.
     */
    private static ArrayList<String> columnNames;
    /**
     * Deadline for purgeDescending, which only deletes while this time is still ahead.
     * insertUploadByGid sets it to now plus 15,000 ms and every purge run extends it by another
     * 15,000 ms.
     */
    private static long descendingPurgeUntil;
    private static long lastSyncTime;
    /**
     * Starts true and is set to false by every constructor call.
     */
    private static boolean ready = true;
    /**
     * Time checkAndResetBusy last forced busy back to false; the next forced reset waits 300,000
     * ms from here.
     */
    private static long lastBusyResetTime;
    /**
     * Time of the last successful write to TB_OUT_BOUND by this class, static so all instances
     * share it. closeIfIdle refuses to close the database until 15,000 ms after it.
     */
    private static long lastChangeTime;
    /**
     * Time of the last duplicate upload that insertUploadByGid let through; a further duplicate of
     * any gid within 10,000 ms of it is answered without inserting.
     */
    static long lastUploadTime;
    /**
     * Set to the current time by checkPostStatus whenever it is asked about a non-empty gid,
     * whether or not the lookup then runs.
     */
    static long lastPollTime;
    /**
     * End of the current throttle window in shouldThrottle; zero until the first call with a
     * positive duration.
     */
    private static long throttleUntil;

    /**
     * Replaced with a new RSA key pair on each SIGN_IN or CHANGE_PW upload of table csgsys_cuacc;
     * its public key encrypts the password fields written into the upload JSON.
     */
    KeyPair keyPair;

    private final String clientReadLogTable = "clientReadLog";
    private Double sampleRatio = 1.6716666666666666;
    private final String logTag = "dbUpMsg";
    /**
     * 1,800,000 ms, that is 30 minutes. checkAConfirmed backs a row off to a three-day recheck
     * once its server confirmation is older than this.
     */
    private int confirmTimeoutMs = 1800000;
    /**
     * Set from the "bomb_server" setting when confirmOutbound cannot update a row; while true it
     * suppresses the not-found log messages in confirmOutbound and markSentConfirmed.
     */
    private boolean bombServerFound = false;
    private boolean wifiStrictEnabled = false;
    /**
     * Name of the column that orders and gates rows in getUnpreparedMessages and syncReadStatus; a
     * row is only offered for preparing after this millisecond time has passed.
     */
    private final String timeToReprepareColumn = "TIME_TO_REPREPARE";
    private final String backToOldUploadColumn = "BACK_TO_OLD_UPLOAD";
    private long lastUploadAttempt = -1L;
    private long lastSendAttempt = -1L;
    private long lastAckTime = 0L;
    private long lastResendTime = 0L;
    private boolean cleanupEnabled = true;
    private String defaultToken = "iwihfdsfsdf";
    /**
     * When true, insertUploadByGid compares the start of each gid with the package's gid prefix,
     * except for tables the package exempts.
     */
    private boolean prefixCheckEnabled = true;
    private boolean resendEnabled = true;
    /**
     * Counts in-process answers from checkPostStatus on this instance, across all gids, and
     * returns to 0 each time it adds the postpone hint.
     */
    private int postponeCount = 0;
    ArrayList<ContentValues> pendingRows = new ArrayList<>();

    /**
     * Opens database "MsgBox" at schema version 212 with the default cursor factory. The version
     * number matters in onUpgrade: 212 is even, so an upgrade to it drops both tables and rebuilds
     * them empty.
     */
    public ServiceController(Context context) {
        super(context, "MsgBox", null, 212);
        ready = false;
    }

    /**
     * Lists the channels on which the row is marked delivered, each followed by a comma: xmpp
     * slots 0 to 3 by number, then G, WsMain, WsCust and WsBuddy. A slot whose column name from
     * AppState.deliXmppKey is empty is skipped. Example: slots 0 and 2 plus the gcm flag set gives
     * "0,2,G,"; nothing set gives "". checkPostStatus returns it as DeliveredChannel.
     */
    private String deliveredChannels(ContentValues values) {
        String status = "";
        for (int slot = 0; slot < 4; slot++) {
            String column = AppState.deliXmppKey(slot);
            if (!column.isEmpty() && "1".equals(values.getAsString(column))) {
                status = status + slot + ",";
            }
        }
        if ("1".equals(values.getAsString("gcm_deli"))) {
            status = status + "G,";
        }
        if ("1".equals(values.getAsString("deli_ws_main"))) {
            status = status + "WsMain,";
        }
        if ("1".equals(values.getAsString("deli_ws_cust"))) {
            status = status + "WsCust,";
        }
        return "1".equals(values.getAsString("deli_ws_buddy")) ? status + "WsBuddy," : status;
    }

    /**
     * Builds a fixed four-part marker line for the gcm, main, custom and buddy channels, writing
     * "/" when the delivery flag is "1" and "x" otherwise. Example: only gcm_deli set gives "/G xM
     * xC xB ". checkSConfirmed puts it into its failure report.
     */
    private String deliveryStatusLine(ContentValues values) {
        String line = ("1".equals(values.getAsString("gcm_deli")) ? "/" : "x") + "G ";
        line = line + ("1".equals(values.getAsString("deli_ws_main")) ? "/" : "x") + "M ";
        line = line + ("1".equals(values.getAsString("deli_ws_cust")) ? "/" : "x") + "C ";
        return line + ("1".equals(values.getAsString("deli_ws_buddy")) ? "/" : "x") + "B ";
    }

    /**
     * Same marker style for the xmpp slots, with the slot number after each marker and slots with
     * an empty column name left out. Example: slot 0 delivered, slot 1 not, slots 2 and 3 without
     * a name gives "/0 x1 ".
     */
    private String deliveryFlagsLine(ContentValues values) {
        String line = "";
        for (int slot = 0; slot < 4; slot++) {
            String column = AppState.deliXmppKey(slot);
            if (!column.isEmpty()) {
                line = line + ("1".equals(values.getAsString(column)) ? "/" : "x") + slot + " ";
            }
        }
        return line;
    }

    static long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Same format as deliveredChannels but read from the server-confirm columns, so "0,G," means
     * slot 0 and gcm confirmed the message. checkPostStatus returns it as SConfChannel.
     */
    private String confirmedChannels(ContentValues values) {
        String status = "";
        for (int slot = 0; slot < 4; slot++) {
            String column = AppState.sConfXmppKey(slot);
            if (!column.isEmpty() && "1".equals(values.getAsString(column))) {
                status = status + slot + ",";
            }
        }
        if ("1".equals(values.getAsString("s_conf_gcm_got"))) {
            status = status + "G,";
        }
        if ("1".equals(values.getAsString("s_conf_ws_main"))) {
            status = status + "WsMain,";
        }
        if ("1".equals(values.getAsString("s_conf_ws_cust"))) {
            status = status + "WsCust,";
        }
        return "1".equals(values.getAsString("s_conf_ws_buddy")) ? status + "WsBuddy," : status;
    }

    /**
     * Column clause for TB_OUT_BOUND: the schema's own column list followed by TIME_TO_REPREPARE,
     * BACK_TO_OLD_UPLOAD and the autoincrement _id, closed with ")". onCreate and onUpgrade pass
     * the same text to recreateTable and alterTable, so a column added here reaches both new and
     * upgraded databases.
     */
    private String outboundColumnsSql() {
        return new TransactionRecordSchema().buildCreateColumns()
                + "TIME_TO_REPREPARE INTEGER DEFAULT 0,BACK_TO_OLD_UPLOAD TEXT DEFAULT '',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    /**
     * Inserts one outbound row built from params and returns true only when insertOrThrow gave a
     * positive row id. It first resolves the user through UserProfileDb.findUser and returns
     * false, with a team log, when no profile is found, or silently when AppLogger.whichUserId
     * gives an empty id or the unspecified marker. The row then takes its identity from the
     * profile, gets fresh transaction and status columns, is cut down to known columns and may be
     * put on hold before insert. A constraint error is logged and yields false.
     */
    private boolean insertOutboundMessage(boolean fromRetention, String msgAction, boolean retry, String tableType,
            String extId, String saveMilisec, String saveTimestamp, int isUpload, ContentValues destValues,
            String packageName, String cuacc, String contactId, String orgCode, String lookupKey, Bundle params) {
        Bundle extras = new Bundle(params);
        // The bundle copy carries the trimmed save timestamp, while the row itself is later given
        // originalTimestamp as read here, not the trimmed copy.
        String originalTimestamp = extras.getString("s_save_timestamp_upd_edit", "");
        extras.putString("s_save_timestamp_upd_edit", originalTimestamp.trim());
        new ContentValues();
        Integer integer = 0;
        // Records from retention always look the user up with mode 0; otherwise the caller's
        // isUpload value is passed, which insertUploadByGid sets to 1.
        int lookupMode = fromRetention ? 0 : isUpload;
        // Creates the shared UserProfileDb on first use and keeps it in AppState.serviceRef for
        // later calls.
        if (AppState.serviceRef == null) {
            AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
        }
        UserProfileDb profileDb = AppState.serviceRef;
        String logAction = "dbUpMsg.insert_update_by_gid_from_client gid:" + extId;
        String holdTxTypes = "";
        ContentValues userProfile = profileDb.findUser(true, logAction, lookupMode, packageName, lookupKey, cuacc,
                orgCode, contactId);
        // An empty profile means no matching user. The log text starts with "Kip" for retention
        // records and "Tam" otherwise, and ends with the call stack.
        if (userProfile.size() == 0) {
            String msgStr = " Tam dbUpMsg .insert_update_by_gid_from_client gid:" + extId + " user not found333 "
                    + packageName + " / " + orgCode + " / " + cuacc + " / " + contactId;
            String userMsg = (fromRetention
                    ? " Kip dbUpMsg not found333 " + packageName + " / " + orgCode + " / " + cuacc + " / " + contactId
                    : msgStr) + "----" + AppLogger.getCallStack();
            AppLogger.logDebug(logTag, "sGID:==" + extId);
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", userMsg, "", true,
                    0L, null, "", -1, -1);
            return false;
        }
        // Missing contact id and cuacc become empty strings and are trimmed, so the id lookup and
        // the stored row never see null for these two.
        String contactIdStr = userProfile.getAsString("s_contact_id");
        String profileContactId = (contactIdStr == null ? "" : contactIdStr).trim();
        String cuaccStr = userProfile.getAsString("s_cuacc");
        String profileCuacc = (cuaccStr == null ? "" : cuaccStr).trim();
        String profileOrgCode = userProfile.getAsString("s_orgcode");
        AppLogger.pickAccountKey("insert_update_by_gid_from_client", profileCuacc, profileContactId);
        String globalId = AppLogger.whichUserId(
                "insert_update_by_gid_from_client GID:" + extId + " MsgAction:" + msgAction, profileCuacc,
                profileContactId);
        // No user id, or the marker for a missing cuacc and contact id, ends the insert with false
        // and no log.
        if (globalId.isEmpty()) {
            return false;
        }
        if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(globalId)) {
            return false;
        }
        ContentValues valuesFromBundle = AppLogger.bundleToValues(extras);
        valuesFromBundle.getAsString("s_save_timestamp_upd_edit");
        String baseTable = extras.getString("s_common_tabname");
        String deep_link = extras.getString("s_table_type");
        String txIdTyped = String.valueOf(System.currentTimeMillis()).trim();
        // The package and the profile's org code, contact id and cuacc overwrite whatever the
        // bundle carried, so the stored row names the user that was found rather than the caller's
        // hints.
        valuesFromBundle.put("package_name", packageName);
        valuesFromBundle.put("s_orgcode", profileOrgCode);
        valuesFromBundle.put("s_contact_id", profileContactId);
        valuesFromBundle.put("s_cuacc", profileCuacc);
        valuesFromBundle.put("s_save_timestamp_upd_edit", originalTimestamp);
        Context context = AppState.getAppContext();
        boolean inserted = false;
        // One generated id serves as both tx_id and origin_tx_id; the confirmation handlers later
        // find the row by tx_id.
        String txId = AppState.generateTxId(context, false, userProfile);
        // s_tx_timestamp holds a GMT time string and s_tx_nanotime the current time in
        // milliseconds as text, despite its name; checkSConfirmed renews both on each resend, and
        // purgeDescending ages rows by s_tx_nanotime.
        valuesFromBundle.put("s_tx_timestamp", AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0));
        valuesFromBundle.put("s_tx_nanotime", String.valueOf(System.currentTimeMillis()));
        valuesFromBundle.put("s_tx_send_count", "1");
        valuesFromBundle.put("origin_tx_id", txId);
        valuesFromBundle.put("tx_type", tableType);
        valuesFromBundle.put("tx_time_created", txIdTyped);
        valuesFromBundle.put("msg_action", msgAction);
        valuesFromBundle.put("upload_queueing", "1");
        // An s_via_ws of "0" presets ws_deli to "1"; any other value, including none, starts it at
        // "0". s_via_gcm sets gcm_deli the same way below.
        if ("0".equals(valuesFromBundle.getAsString("s_via_ws"))) {
            valuesFromBundle.put("ws_deli", "1");
        } else {
            valuesFromBundle.put("ws_deli", "0");
        }
        if ("0".equals(valuesFromBundle.getAsString("s_via_gcm"))) {
            valuesFromBundle.put("gcm_deli", "1");
        } else {
            valuesFromBundle.put("gcm_deli", "0");
        }
        // Delivery times start at 0; buildConfirmValues and confirmOutbound later subtract them
        // from the confirm time to get lap times.
        valuesFromBundle.put("ws_deli_time", integer);
        valuesFromBundle.put("gcm_deli_time", integer);
        // Every progress flag starts at "0": server echo, server confirm (s_conf), client read,
        // any delivery and app confirm (s_a_confirmed). The confirm handlers, checkPostStatus and
        // updateStatusFlags raise them later.
        valuesFromBundle.put("server_echo", "0");
        valuesFromBundle.put("server_last_echo", "0");
        valuesFromBundle.put("s_conf", "0");
        valuesFromBundle.put("client_read", "0");
        valuesFromBundle.put("any_delivered", "0");
        valuesFromBundle.put("s_a_confirmed", "0");
        // Status "40" marks a row not yet server confirmed; buildConfirmValues moves it to "50".
        // queryByTxType and buildStatusReport filter on these two values.
        valuesFromBundle.put("send_status", "40");
        valuesFromBundle.put("save_by", "client");
        valuesFromBundle.put("s_common_tabname", baseTable);
        valuesFromBundle.put("s_table_type", deep_link);
        valuesFromBundle.put("s_create_timestamp", Long.valueOf(System.currentTimeMillis()));
        valuesFromBundle.put("tx_id", txId);
        valuesFromBundle.put("tx_version", "1.0.0");
        // A retry row gets descending_tx_type "1", which lets purgeDescending delete it once its
        // s_tx_nanotime is more than 60,000 ms old.
        valuesFromBundle.put("descending_tx_type", retry ? "1" : "0");
        String priority = extras.getString("s_priority");
        // s_priority is copied only when the bundle has one, so the column default applies
        // otherwise.
        if (priority != null) {
            valuesFromBundle.put("s_priority", priority);
        }
        valuesFromBundle.put("send_status", "40");
        // read_status "U" is the unread state that queryByTxType mode 3 and buildStatusReport mode
        // 3 look for; checkPostStatus changes it to "R".
        valuesFromBundle.put("mark", "C");
        valuesFromBundle.put("read_status", "U");
        // "0" makes the row eligible for preparing; markPrepared sets it to "1" and
        // recheckResendRows resets it to "0".
        valuesFromBundle.put("HAS_PREPARED_MSG", "0");
        // App name and version come from destValues, the client info that insertUploadByGid passes
        // through.
        valuesFromBundle.put("AppName", destValues.getAsString("AppName"));
        valuesFromBundle.put("AppVersion", destValues.getAsString("AppVersion"));
        // First resend check 30,000 ms from now; recheckResendRows picks rows whose TIME_TO_RESEND
        // has passed and whose s_conf is not "1".
        valuesFromBundle.put("TIME_TO_RESEND", Long.valueOf(System.currentTimeMillis() + 30000L));

        SQLiteDatabase db = getWritableDatabase();
        // the column list of the outbound table is read once and cached
        if (columnNames == null) {
            Cursor cursor = db.query("TB_OUT_BOUND", null, null, null, null, null, null);
            columnNames = AppLogger.getColumnNameList(cursor);
            cursor.close();
        }

        // The values pass through AppLogger.filterValues with the cached column list and then
        // AppLogger.removeNullValues; only what remains reaches insertOrThrow.
        ContentValues filteredValues = AppLogger.removeNullValues(AppLogger.filterValues(columnNames, valuesFromBundle));
        try {
            // _id is removed so SQLite assigns the autoincrement key; a value carried over from
            // the bundle could clash with an existing row.
            filteredValues.remove("_id");
            // hold the message until the user passes the strict wifi check
            if (!"1".equals(userProfile.getAsString("USER_CHECK_WIFI_STRICT_PASS"))) {
                String strictTxTypes = userProfile.getAsString("USER_WIFI_STRICT_TX_TYPE");
                if (strictTxTypes != null) {
                    holdTxTypes = strictTxTypes;
                }
                // The type list is comma-delimited and matched as ",type,". With no list stored
                // and isTester set, ",upload,file_upload," is used. Example: tableType
                // "upload" matches, and "upload2" does not.
                if ((AppLogger.isTester && holdTxTypes.isEmpty() ? ",upload,file_upload," : holdTxTypes)
                        .contains("," + tableType + ",")) {
                    // A held row has a non-empty HOLD_REASON, which keeps it out of
                    // getUnpreparedMessages and out of the age-based deletes in cleanupExpired
                    // until the hold is released.
                    filteredValues.put("HOLD_REASON", "USER_CHECK_WIFI_STRICT_PASS");
                }
            }
            filteredValues.remove("_id");
            // insertOrThrow returns the new row id; on success the MsgBox counter is bumped and
            // PREF_MARK_LAST_TIME_UPLOAD records the time. A non-positive id is logged with the
            // free space of the app's files directory.
            if (db.insertOrThrow("TB_OUT_BOUND", null, filteredValues) > 0L) {
                AccountSyncHelper.incrementCounter(AppState.getAppContext(), "MsgBox", "TB_OUT_BOUND");
                PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).edit()
                        .putLong("PREF_MARK_LAST_TIME_UPLOAD", System.currentTimeMillis()).apply();
                inserted = true;
            } else {
                long freeSpace = new File(AppState.getAppContext().getFilesDir().getAbsoluteFile().toString())
                        .getFreeSpace();
                String freeSpaceStr = new AccountSyncHelper().formatByteSize(freeSpace);
                new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                        "kip dbDownMsg insert_update_by_gid_from_client insert db table " + baseTable,
                        "internal free space: " + freeSpaceStr, true, 0L, null, "", -1, -1);
            }
        } catch (SQLiteConstraintException sce) {
            // A constraint failure is logged with the same free-space figure and leaves inserted
            // false, so the method returns false instead of throwing.
            long freeSpace = new File(AppState.getAppContext().getFilesDir().getAbsoluteFile().toString())
                    .getFreeSpace();
            String freeSpaceStr = new AccountSyncHelper().formatByteSize(freeSpace);
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                    " dbUpMsg insert db exception error." + sce.getMessage(), "internal free space: " + freeSpaceStr,
                    true, 0L, null, "", -1, -1);
        }
        boolean refreshing = AppState.needsRefresh;
        // Only a real insert counts as a change, which holds off closeIfIdle for the next 15,000
        // ms.
        if (inserted) {
            lastChangeTime = System.currentTimeMillis();
        }
        return inserted;
    }

    /**
     * Returns true when busy is clear. If more than 300,000 ms have passed since the last forced
     * reset, busy is cleared first, whoever set it. Example: last reset at 1,000,000 and a call at
     * 1,300,001 clears busy and returns true; a call at 1,200,000 only reports the current flag.
     */
    static boolean checkAndResetBusy() {
        long now = System.currentTimeMillis();
        // a busy flag older than five minutes is treated as stale
        if (now - lastBusyResetTime > 300000L) {
            lastBusyResetTime = now;
            busy = false;
        }
        return !busy;
    }

    /**
     * Refreshes the remote configuration without forcing it, then forwards every argument to
     * MessageSender.dispatchMessage with its first two flags false and returns that result;
     * checkAConfirmed stops its loop when this returns false.
     */
    private boolean sendViaDispatcher(String caller, String msgAction, Context context, int serverIndex,
            String channel, boolean forceSend, boolean liteCall, String packageName, String cuacc, String contactId,
            String orgCode, String extraJson, Bundle bundle, String ticketKey, String source) {
        AppState.refreshRemoteConfig(context, false);
        return new MessageSender(context).dispatchMessage(false, false, caller, msgAction, context, serverIndex, channel,
                forceSend, liteCall, packageName, cuacc, contactId, orgCode, extraJson, bundle, ticketKey, source);
    }

    /**
     * With a null txId every cached message is dropped: the gcm preference sets, pubValues,
     * lanValues and all remote values and arrays. With a txId only that id is removed, from each
     * store and from each of the four remote slots 0 to 3.
     */
    private void clearCachedMessage(String txId, String note) {
        if (txId == null) {
            AppState.clearGcmPrefs(AppState.getAppContext());
            AppState.pubValues = new ContentValues();
            AppState.clearGcmPartPrefs(AppState.getAppContext());
            AppState.lanValues = new ContentValues();
            AppState.resetRemoteContentValues();
            AppState.resetRemoteArrays();
        } else {
            AppState.clearGcmPref(AppState.getAppContext(), txId);
            AppState.pubValues.remove(txId);
            AppState.clearGcmPartPref(AppState.getAppContext(), txId);
            AppState.lanValues.remove(txId);
            AppState.removeRemoteString(false, 0, txId);
            AppState.removeRemoteString(false, 1, txId);
            AppState.removeRemoteString(false, 2, txId);
            AppState.removeRemoteString(false, 3, txId);
            AppState.removeRemoteValue(false, 0, txId);
            AppState.removeRemoteValue(false, 1, txId);
            AppState.removeRemoteValue(false, 2, txId);
            AppState.removeRemoteValue(false, 3, txId);
        }
    }

    /**
     * Appends a (tx_id, s_gid) entry to clientReadLog, with null turned into "", then deletes
     * entries older than 1,800,000 ms. The timestamp lands in a TEXT column and is compared as
     * text; 13-digit millisecond strings sort the same way as the numbers. hasClientRead and
     * markClientRead read this log.
     */
    private void insertClientRead(String txId, String serverGid) {
        String txIdStr = txId == null ? "" : txId;
        String gidStr = serverGid == null ? "" : serverGid;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("tx_id", txIdStr);
        cv.put("s_gid", gidStr);
        cv.put("s_create_timestamp", Long.valueOf(System.currentTimeMillis()));
        cv.remove("_id");
        // insertOrThrow means a failed insert propagates to checkPostStatus as an exception rather
        // than a return value.
        db.insertOrThrow(clientReadLogTable, null, cv);
        db.delete(clientReadLogTable, "s_create_timestamp <? ",
                new String[]{String.valueOf(System.currentTimeMillis() - 1800000L)});
        boolean refreshing = AppState.needsRefresh;
        AppLogger.logDebug(logTag, "CLIENT_READ_1");
    }

    /**
     * Builds the server-confirm update for a row. The sendVia channel picks which got flag, time
     * and lap time are set; the lap time is now minus that channel's delivery time, e.g.
     * ws_deli_time 1,000 and now 4,500 give 3,500 ms. A non-empty wsSuffix also sets suffixed
     * columns, so "_main" writes s_conf_ws_main. The row must carry the delivery time for the
     * chosen channel, since a null Long fails on unboxing.
     */
    private ContentValues buildConfirmValues(ContentValues values, int serverIndex, String gotMsgFrom,
            String sendVia, String wsSuffix, long now) {
        ContentValues cv = new ContentValues();
        switch (sendVia) {
            case "openfire":
                cv.put("s_conf_of_got", "1");
                break;
            case "ws": {
                long lapTime = now - values.getAsLong("ws_deli_time");
                cv.put("s_conf_ws_got", "1");
                cv.put("s_conf_time_ws", Long.valueOf(now));
                cv.put("s_conf_laptime_ws", Long.valueOf(lapTime));
                if (!wsSuffix.isEmpty()) {
                    cv.put("s_conf_ws" + wsSuffix, "1");
                    cv.put("s_conf_time_ws" + wsSuffix, Long.valueOf(now));
                    cv.put("s_conf_laptime_ws" + wsSuffix, Long.valueOf(lapTime));
                }
                break;
            }
            case "gcm": {
                long lapTime = now - values.getAsLong("gcm_deli_time");
                cv.put("s_conf_gcm_got", "1");
                cv.put("s_conf_time_gcm", Long.valueOf(now));
                cv.put("s_conf_laptime_gcm", Long.valueOf(lapTime));
                break;
            }
            case "ejab":
                cv.put("s_conf_ej_got", "1");
                break;
            default:
                break;
        }
        // A null gotMsgFrom is only logged; it does not change the update.
        if (gotMsgFrom == null) {
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                    " kip dbUpMsg insGotMsgFrom == null", "", true, 0L, null, "", -9, -9);
        }
        // A server index of 0 to 3 also marks that xmpp slot and removes its digit from
        // AppState.xmppSlotList. Example: ",0,1,2," with index 1 becomes ",0,,2," and the ",,"
        // collapse below turns it into ",0,2,".
        if (serverIndex >= 0 && serverIndex < 4) {
            cv.put(AppState.sConfXmppKey(serverIndex), "1");
            cv.put(AppState.sConfTimeXmppKey(serverIndex), Long.valueOf(now));
            long lapTime = now - values.getAsLong(AppState.deliveryTimeKey(serverIndex));
            cv.put(AppState.sConfLaptimeXmppKey(serverIndex), Long.valueOf(lapTime));
            AppState.xmppSlotList = AppState.xmppSlotList.replace(String.valueOf(serverIndex), "");
        }
        AppState.xmppSlotList = AppState.xmppSlotList.replace(",,", ",");
        // Whatever the channel, the result marks the row server confirmed with send_status "50"
        // and s_confirm_time, which checkAConfirmed later compares against confirmTimeoutMs.
        cv.put("s_conf", "1");
        cv.put("send_status", "50");
        cv.put("s_confirm_time", Long.valueOf(now));
        return cv;
    }

    /**
     * Clears the shared busy flag at once, unlike checkAndResetBusy, which only does so after its
     * 300,000 ms window.
     */
    static void resetBusy() {
        busy = false;
    }

    /**
     * Returns false without touching the database while busy is set, otherwise true.
     * (int)(Math.random() * 100) gives 0 to 99, and 25 of those values are divisible by 4; VACUUM
     * rewrites the whole database file, so it can take a while on a large table.
     */
    private boolean vacuumIfDue() {
        if (busy) {
            return false;
        }
        new AccountSyncHelper();
        SQLiteDatabase db = getWritableDatabase();
        // vacuum on roughly one call in four
        if ((int) (Math.random() * 100.0) % 4 == 0) {
            db.execSQL("VACUUM");
            AppLogger.logDebug(logTag, "VACUUM");
        }
        boolean refreshing = AppState.needsRefresh;
        return true;
    }

    /**
     * Records an app confirmation for txId and returns 1 when handled, 0 when no row matched or no
     * cursor came back. A null or empty txId returns 1 at once. If the row has no server
     * confirmation yet, the server-confirm values are built first, so an app confirmation also
     * completes s_conf, send_status and the channel flags. An update that touches no row still
     * clears the cached message and returns 1. busy is held from the query to the end.
     */
    private int confirmOutbound(int serverIndex, String txId, String gotMsgFrom, String sendVia, String wsSuffix,
            int serverNumber, long now, Bundle extras) {
        if (txId != null && !txId.isEmpty()) {
            extras.getString("a_conf_time_formatted");
            extras.getString("a_conf_nanotime");
            SQLiteDatabase db = getWritableDatabase();
            busy = true;
            String[] whereArgs = {txId};
            Cursor cursor = db.query("TB_OUT_BOUND", null, "tx_id =? ", whereArgs, null, null, null);
            int result;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    ContentValues updateValues = new ContentValues();
                    // An already server-confirmed row keeps its first server-confirm times; only
                    // the app-confirm columns are added.
                    if (!"1".equals(values.getAsString("s_conf"))) {
                        updateValues = buildConfirmValues(values, serverIndex, gotMsgFrom, sendVia, wsSuffix, now);
                    }
                    // These three are set in every case, so after this update the row counts as
                    // delivered, server confirmed and app confirmed even when the channel is
                    // unknown.
                    updateValues.put("any_delivered", "1");
                    updateValues.put("s_conf", "1");
                    updateValues.put("s_a_confirmed", "1");
                    String via;
                    // A null sendVia is logged and treated as "", which falls to the default
                    // branch and sets no channel columns.
                    if (sendVia == null) {
                        new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                                " kip dbUpMsg insSendVia == null 2", "", true, 0L, null, "", -9, -9);
                        via = "";
                    } else {
                        via = sendVia;
                    }
                    switch (via) {
                        case "openfire":
                            updateValues.put("a_conf_of_got", "1");
                            break;
                        // Same lap-time rule as buildConfirmValues, written to the a_conf columns:
                        // now minus ws_deli_time, with the suffixed copies when wsSuffix is not
                        // empty.
                        case "ws": {
                            updateValues.put("a_conf_ws_got", "1");
                            updateValues.put("a_conf_time_ws", Long.valueOf(now));
                            long lapTime = now - values.getAsLong("ws_deli_time");
                            updateValues.put("a_conf_laptime_ws", Long.valueOf(lapTime));
                            if (!wsSuffix.isEmpty()) {
                                updateValues.put("a_conf_ws" + wsSuffix, "1");
                                updateValues.put("a_conf_time_ws" + wsSuffix, Long.valueOf(now));
                                updateValues.put("a_conf_laptime_ws" + wsSuffix, Long.valueOf(lapTime));
                            }
                            break;
                        }
                        case "gcm":
                            updateValues.put("a_conf_gcm_got", "1");
                            updateValues.put("a_conf_time_gcm", Long.valueOf(now));
                            updateValues.put("a_conf_laptime_gcm",
                                    Long.valueOf(now - values.getAsLong("gcm_deli_time").longValue()));
                            break;
                        case "ejab":
                            updateValues.put("a_conf_ej_got", "1");
                            break;
                        default:
                            break;
                    }
                    // A server index of 0 to 3 records the app confirmation and its lap time
                    // against that xmpp slot's delivery time; other indexes, such as -1, skip
                    // this.
                    if (serverIndex >= 0 && serverIndex < 4) {
                        updateValues.put(AppState.aConfXmppKey(serverIndex), "1");
                        updateValues.put(AppState.aConfTimeXmppKey(serverIndex), Long.valueOf(now));
                        long lapTime = now - values.getAsLong(AppState.deliveryTimeKey(serverIndex));
                        updateValues.put(AppState.laptimeAConfXmppKey(serverIndex), Long.valueOf(lapTime));
                    }
                    updateValues.put("a_confirm_time", Long.valueOf(now));
                    result = db.update("TB_OUT_BOUND", updateValues, "tx_id =? ", whereArgs);
                    // No row updated: unless the bomb_server setting is on, a not-found message is
                    // logged; the cache is cleared anyway and 1 is returned so the confirmation
                    // counts as handled.
                    if (result <= 0) {
                        if (!(bombServerFound = new SettingsStore(AppState.getAppContext())
                                .getBoolean("bomb_server", false))) {
                            new AppState().addLogMessage("msgBox ANY_A_CONFIRMED TXID not found in AD.");
                        }
                        clearCachedMessage(txId, " ----aconf any way---- ");
                        result = 1;
                    } else {
                        clearCachedMessage(txId, " ----aconf----");
                    }
                    String contactId = values.getAsString("s_contact_id");
                    String cuacc = values.getAsString("s_cuacc");
                    String companyCode = values.getAsString("s_orgcode");
                    recordDelivery(serverIndex, values.getAsString("package_name"), cuacc, contactId, companyCode,
                            txId);
                } else {
                    result = 0;
                }
                cursor.close();
            } else {
                result = 0;
            }
            boolean refreshing = AppState.needsRefresh;
            busy = false;
            return result;
        }
        return 1;
    }

    /**
     * Records a server confirmation for txId. With a row found it updates the per-table rolling
     * averages, writes the server-confirm values, schedules the app-confirm check 60,005 ms ahead
     * and appends a channel marker to s_conf_seq. Returns 1 when handled, including a null txId, a
     * row that is not found and an update that touched nothing; 0 only when the query returned no
     * cursor.
     */
    private int markSentConfirmed(int serverIndex, String txId, String gotMsgFrom, String sendVia, String wsSuffix,
            int serverNumber, long now) {
        if (txId == null) {
            new AppState().addLogMessage("msgBox mark S_Confirm Fail tx == null");
            return 1;
        }
        SQLiteDatabase db = getWritableDatabase();
        busy = true;
        String[] whereArgs = {txId};
        Cursor cursor = db.query("TB_OUT_BOUND", null, "tx_id =? ", whereArgs, null, null, null);
        int result;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                // The row must carry ws_deli_time; a value above 0 means a ws delivery time was
                // recorded, and only then is a confirm-time sample taken.
                long wsDeliTime = values.getAsLong("ws_deli_time");
                if (wsDeliTime > 0L) {
                    long nowMs = System.currentTimeMillis();
                    String tableName = values.getAsString("s_common_tabname");
                    if (tableName != null) {
                        // keep a rolling average of confirm time and data size per table
                        String uploadField = values.getAsString("_plain_app_upload_field");
                        int dataSize;
                        if (uploadField != null) {
                            // Data size is the character length of _plain_app_upload_field plus
                            // _s_jdata, with a missing field counting as 0.
                            dataSize = uploadField.length();
                        } else {
                            dataSize = 0;
                        }
                        String jsonData = values.getAsString("_s_jdata");
                        if (jsonData != null) {
                            dataSize += jsonData.length();
                        }
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
                        // The sums keep about ten samples: below ten the count grows by one, at
                        // ten the current average is taken off each sum before the new sample is
                        // added. Example: count 10 and SumConfirmTime 20,000 give an average of
                        // 2,000; a 3,000 ms sample makes the sum 21,000 with the count still 10,
                        // so the next average is 2,100.
                        int sendCount = prefs.getInt(tableName + "SendCount", 0);
                        long sumConfirm = prefs.getLong(tableName + "SumConfirmTime", 0L);
                        long sumSize = prefs.getLong(tableName + "SumDataSize", 0L);
                        long avgConfirm = sendCount > 0 ? sumConfirm / sendCount : 0L;
                        long avgSize = sendCount > 0 ? sumSize / sendCount : 0L;
                        int newCount = 10;
                        if (sendCount < 10) {
                            newCount = sendCount + 1;
                        } else {
                            sumConfirm -= avgConfirm;
                            sumSize -= avgSize;
                        }
                        // Registers the table name through addCommonTable before the three
                        // preference keys for it are written.
                        new AccountSyncHelper().addCommonTable(AppState.getAppContext(), tableName);
                        prefs.edit().putInt(tableName + "SendCount", newCount).apply();
                        // The new sample is the time from ws delivery to now in milliseconds.
                        prefs.edit().putLong(tableName + "SumConfirmTime", sumConfirm + (nowMs - wsDeliTime)).apply();
                        prefs.edit().putLong(tableName + "SumDataSize", sumSize + dataSize).apply();
                    }
                }
                String confSeq = values.getAsString("s_conf_seq");
                String via;
                if (sendVia == null) {
                    new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                            " kip dbUpMsg insSendVia == null", "", true, 0L, null, "", -9, -9);
                    via = "";
                } else {
                    via = sendVia;
                }
                values.getAsString("s_conf");
                ContentValues updateValues = buildConfirmValues(values, serverIndex, gotMsgFrom, via, wsSuffix, now);
                updateValues.put("any_delivered", "1");
                // The check time (now + 60005 ms) is also stored in AppState.elapsedTime.
                // checkAConfirmed does nothing until that moment has passed.
                updateValues.put("a_confirm_check_confirm_time",
                        String.valueOf(AppState.elapsedTime = now + 60005L));
                // gotMsgFrom is switched on directly, so it must not be null; handleSentConfirm
                // ensures this because Bundle.getString with a default returns "" for a null
                // value. Unknown sources leave s_conf_seq unchanged.
                switch (gotMsgFrom) {
                    case "openfire":
                        // Each source appends its own marker, so s_conf_seq records the order of
                        // confirming sources; a null starting value becomes "null" followed by the
                        // marker.
                        updateValues.put("s_conf_seq", confSeq + "O");
                        break;
                    case "ws":
                        updateValues.put("s_conf_seq", confSeq + "WCsgServer0");
                        break;
                    case "gcm":
                        updateValues.put("s_conf_seq", confSeq + "GcmServerFlag");
                        break;
                    case "ejab":
                        updateValues.put("s_conf_seq", confSeq + "E");
                        break;
                    default:
                        break;
                }
                // As in confirmOutbound, no updated row still clears the cached message and
                // returns 1.
                result = db.update("TB_OUT_BOUND", updateValues, "tx_id =? ", whereArgs);
                if (result <= 0) {
                    new AppState().addLogMessage("dbUpMsg mark complete error.");
                    clearCachedMessage(txId, " ----sconf any way---- ");
                    result = 1;
                } else {
                    clearCachedMessage(txId, " ---- sconf ---- ");
                }
                String contactId = values.getAsString("s_contact_id");
                String cuacc = values.getAsString("s_cuacc");
                String companyCode = values.getAsString("s_orgcode");
                recordDelivery(serverIndex, values.getAsString("package_name"), cuacc, contactId, companyCode, txId);
            } else {
                // A missing row is logged only while logging is active and bomb_server was not
                // seen, and still counts as handled with 1.
                if (AppState.logActive && !bombServerFound) {
                    new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                            logTag + (AppState.logActive ? " (debugger only)" : "")
                                    + " This _TX_ID not found in client.. (may be already s_confirm ) ",
                            "TXID :" + txId, true, 0L, null, "", 0, 0);
                }
                result = 1;
            }
            cursor.close();
        } else {
            result = 0;
        }
        boolean refreshing = AppState.needsRefresh;
        busy = false;
        return result;
    }

    /**
     * True when clientReadLog holds either the tx_id or the s_gid. Null arguments become "", so a
     * null gid matches any entry stored with an empty gid, such as one logged for a row without
     * s_gid. Each call runs two COUNT queries.
     */
    private boolean hasClientRead(String txId, String serverGid) {
        String txIdStr = txId == null ? "" : txId;
        String gidStr = serverGid == null ? "" : serverGid;
        SQLiteDatabase db = getWritableDatabase();
        long countTx = DatabaseUtils.queryNumEntries(db, clientReadLogTable, "tx_id =? ", new String[]{txIdStr});
        long countGid = DatabaseUtils.queryNumEntries(db, clientReadLogTable, "s_gid =? ", new String[]{gidStr});
        boolean refreshing = AppState.needsRefresh;
        return countTx > 0L || countGid > 0L;
    }

    /**
     * True when any TB_OUT_BOUND row has this table name and function, whatever its send or
     * confirm state.
     */
    boolean hasPendingFunction(String tableName, String function) {
        long count = DatabaseUtils.queryNumEntries(getWritableDatabase(), "TB_OUT_BOUND",
                "s_common_tabname =? AND s_function =? ", new String[]{tableName, function});
        boolean refreshing = AppState.needsRefresh;
        return count > 0L;
    }

    /**
     * Returns the first row with this tx_id as ContentValues, or an empty object for a null txId
     * or no match; null columns are kept as they are.
     */
    ContentValues getRowByTxId(String txId) {
        ContentValues result = new ContentValues();
        if (txId == null) {
            return result;
        }
        Cursor cursor = getWritableDatabase()
                .query("TB_OUT_BOUND", null, "tx_id =? ", new String[]{txId}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, result);
            }
            cursor.close();
        }
        boolean refreshing = AppState.needsRefresh;
        return result;
    }

    /**
     * mode 0 matches the type only, 1 adds send_status "40", 3 adds send_status "50" and
     * read_status "U"; any other mode ignores txType and returns the whole table. Rows come in _id
     * order, reversed when order is "desc". The cursor is returned already on its first row and
     * the caller must close it; an empty result is closed here and gives null.
     */
    Cursor queryByTxType(String txType, int mode, String order) {
        SQLiteDatabase db = getWritableDatabase();
        String where;
        String[] whereArgs;
        if (mode == 0) {
            whereArgs = new String[]{txType};
            where = "tx_type =? ";
        } else if (mode == 1) {
            whereArgs = new String[]{txType, "40"};
            where = "tx_type =? AND send_status =? ";
        } else if (mode == 3) {
            whereArgs = new String[]{txType, "50", "U"};
            where = "tx_type =? AND send_status =? AND read_status =? ";
        } else {
            where = null;
            whereArgs = null;
        }
        Cursor cursor = db.query("TB_OUT_BOUND", null, where, whereArgs, null, null,
                "_id" + ("desc".equals(order) ? " DESC " : ""));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                return cursor;
            }
            cursor.close();
            return null;
        }
        boolean refreshing = AppState.needsRefresh;
        return null;
    }

    /**
     * Picks up to five rows that are not held, not delivered and past their TIME_TO_REPREPARE,
     * earliest first, trying sys_req rows, then req rows only if none, then any type. Each picked
     * row has TIME_TO_REPREPARE pushed forward so an immediate second call skips it. When nothing
     * is due, one held row is examined and its user's held rows are released or rescheduled. The
     * previous busy value is restored at the end rather than cleared.
     */
    public ArrayList<ContentValues> getUnpreparedMessages() {
        boolean previousBusy = busy;
        busy = true;
        ArrayList<ContentValues> unprepared = new ArrayList<>();
        // Bound as text but compared with the INTEGER column TIME_TO_REPREPARE; SQLite applies the
        // column's numeric affinity to the argument, so the comparison is numeric.
        String nowStr = String.valueOf(System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        // system requests first, then data requests, then everything else
        Cursor cursor = db.query("TB_OUT_BOUND", null,
                "tx_type =? AND HOLD_REASON ='' AND TIME_TO_REPREPARE <? AND any_delivered <>? ",
                new String[]{"sys_req", nowStr, "1"}, null, null, timeToReprepareColumn, "5");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    ContentValues cleaned = AppLogger.removeNullValues(values);
                    unprepared.add(cleaned);
                    AppLogger.logDebug(logTag, "splitxxx found UnPrepared " + cleaned.getAsString("tx_id"));
                } while (cursor.moveToNext());
                // A pulse of 60,000 ms is requested whenever this tier finds rows; the other tiers
                // do the same with their own tags.
                _MyService.setPulse("dbUpMsg.getUnPrepareMsg TX_SYS_REQ", true, 60000, 60000);
            }
            cursor.close();
        }
        // The req tier runs only when the sys_req tier returned nothing, so within one call
        // sys_req rows take precedence, and the catch-all tier runs only when both were empty.
        if (unprepared.size() == 0) {
            Cursor reqCursor = db.query("TB_OUT_BOUND", null,
                    "tx_type =? AND HOLD_REASON ='' AND TIME_TO_REPREPARE <? AND any_delivered <>? ",
                    new String[]{"req", nowStr, "1"}, null, null, timeToReprepareColumn, "5");
            if (reqCursor != null) {
                if (reqCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(reqCursor, values);
                        ContentValues cleaned = AppLogger.removeNullValues(values);
                        unprepared.add(cleaned);
                        AppLogger.logDebug(logTag, "splitxxx found UnPrepared " + cleaned.getAsString("tx_id"));
                    } while (reqCursor.moveToNext());
                    _MyService.setPulse("dbUpMsg.getUnPrepareMsg TX_DATA_REQ", true, 60000, 60000);
                }
                reqCursor.close();
            }
        }
        if (unprepared.size() == 0) {
            Cursor anyCursor = db.query("TB_OUT_BOUND", null,
                    "HOLD_REASON ='' AND TIME_TO_REPREPARE <? AND any_delivered <>? ", new String[]{nowStr, "1"},
                    null, null, timeToReprepareColumn, "5");
            if (anyCursor != null) {
                if (anyCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(anyCursor, values);
                        ContentValues cleaned = AppLogger.removeNullValues(values);
                        unprepared.add(cleaned);
                        AppLogger.logDebug(logTag, "splitxxx found UnPrepared " + cleaned.getAsString("tx_id"));
                    } while (anyCursor.moveToNext());
                    _MyService.setPulse("dbUpMsg.getUnPrepareMsg ??", true, 60000, 60000);
                }
                anyCursor.close();
            }
        }
        // Example of the rescheduling at now = 1,000,000: sys_req goes to 1,015,000, req to
        // 1,030,000 and every other type to 1,135,000 (120,000 + 15,000). The update is by tx_id,
        // so a row without one is not moved.
        if (unprepared.size() > 0) {
            for (ContentValues values : unprepared) {
                String txType = values.getAsString("tx_type");
                String tableName = values.getAsString("s_common_tabname");
                if (!"sys_req".equals(txType)) {
                    "req".equals(txType);
                }
                ContentValues rescheduleValues = new ContentValues();
                rescheduleValues.put(timeToReprepareColumn, Long.valueOf(System.currentTimeMillis() + 120000L + 15000L));
                "doc_control_log".equals(tableName);
                // txType is dereferenced here, so a picked row must have tx_type set.
                if (!txType.equals("sys_req")) {
                    if (txType.equals("req")) {
                        rescheduleValues.put(timeToReprepareColumn, Long.valueOf(System.currentTimeMillis() + 30000L));
                    }
                } else {
                    rescheduleValues.put(timeToReprepareColumn, Long.valueOf(System.currentTimeMillis() + 15000L));
                }
                String txId = values.getAsString("tx_id");
                if (txId != null) {
                    db.update("TB_OUT_BOUND", rescheduleValues, "tx_id =? ", new String[]{txId});
                }
            }
        } else {
            // nothing to prepare: see whether held messages can be released
            Cursor holdCursor = db.query("TB_OUT_BOUND", null, "HOLD_REASON =? ",
                    new String[]{"USER_CHECK_WIFI_STRICT_PASS"}, null, null, timeToReprepareColumn, "1");
            // Only the held row with the earliest TIME_TO_REPREPARE is read; its package, org,
            // cuacc and contact select the user profile.
            if (holdCursor != null) {
                if (holdCursor.moveToFirst()) {
                    if (AppState.serviceRef == null) {
                        AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
                    }
                    ContentValues outbound = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(holdCursor, outbound);
                    String packageName = outbound.getAsString("package_name");
                    String contact = outbound.getAsString("s_contact_id");
                    String cuacc = outbound.getAsString("s_cuacc");
                    String company = outbound.getAsString("s_orgcode");
                    outbound.getAsString("tx_id");
                    String gid = outbound.getAsString("s_gid");
                    ContentValues userProfile = AppState.serviceRef.findUser(false,
                            "dbUpMsg.getUnPrepareMsg GID:" + gid, 0, packageName, null, cuacc, company, contact);
                    if (userProfile.size() == 0) {
                        String msgStr = "dbUpMsg.getUnPrepareMsg GID:" + gid + " HOLD_REASON USER not found "
                                + packageName + " / " + company + " / " + cuacc + " / " + contact;
                        new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                                msgStr, "", true, 0L, null, "", -1, -1);
                    } else {
                        ContentValues unholdValues = new ContentValues();
                        // A user who now passes the strict wifi check gets the hold cleared and a
                        // re-prepare time 10,000 ms ahead; otherwise the rows stay held and are
                        // pushed 900,000 ms (15 minutes) ahead, which moves them later in this
                        // hold query's order.
                        if ("1".equals(userProfile.getAsString("USER_CHECK_WIFI_STRICT_PASS"))) {
                            unholdValues.put("HOLD_REASON", "");
                            unholdValues.put(timeToReprepareColumn, Long.valueOf(System.currentTimeMillis() + 10000L));
                        } else {
                            unholdValues.put(timeToReprepareColumn, Long.valueOf(System.currentTimeMillis() + 900000L));
                        }
                        // The update covers every row held for the same org and package whose
                        // cuacc or contact id matches, not just the row read. Example: with org
                        // "X", package "p", cuacc "A" and contact "C", a held row with cuacc "A"
                        // and another contact is released too. Zero updated rows are logged.
                        if (unholdValues.size() > 0 && db.update("TB_OUT_BOUND", unholdValues,
                                "HOLD_REASON =? AND s_orgcode =? AND package_name =? AND ( s_cuacc =? OR s_contact_id =? ) ",
                                new String[]{"USER_CHECK_WIFI_STRICT_PASS", company, packageName, cuacc, contact})
                                <= 0) {
                            String failMsg = "dbUpMsg.getUnPrepareMsg Unhold GID:" + gid + " FAIL " + packageName
                                    + " / " + company + " / " + cuacc + " / " + contact;
                            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                                    failMsg, "", true, 0L, userProfile, "", -1, -1);
                        }
                    }
                }
                holdCursor.close();
            }
        }
        boolean refreshing = AppState.needsRefresh;
        if (unprepared.size() > 0) {
            lastChangeTime = System.currentTimeMillis();
        }
        // Restoring the earlier value lets a caller that already set busy keep it set after this
        // method returns.
        busy = previousBusy;
        return unprepared;
    }

    /**
     * Lists every row with neither server nor app confirmation as a numbered entry: table and gid,
     * cuacc, then contact, org and package. Both follow-up counts run the same query on s_gid and
     * the row itself matches, so a gid stored once reports "duplicated 1" and "found in tracker
     * 1".
     */
    String pendingReport() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("TB_OUT_BOUND", null, "s_conf =? AND s_a_confirmed =? ",
                new String[]{"0", "0"}, null, null, null);
        String report = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = 1;
                do {
                    String tableName = cursor.getString(cursor.getColumnIndex("s_common_tabname"));
                    String gid = cursor.getString(cursor.getColumnIndex("s_gid"));
                    String entry = report + index + ".  " + tableName + "  " + gid + "\n"
                            + cursor.getString(cursor.getColumnIndex("s_cuacc")) + "\n"
                            + cursor.getString(cursor.getColumnIndex("s_contact_id")) + " - "
                            + cursor.getString(cursor.getColumnIndex("s_orgcode")) + " - "
                            + cursor.getString(cursor.getColumnIndex("package_name"));
                    String[] gidArgs = {gid};
                    long duplicates = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_gid =? ", gidArgs);
                    if (duplicates > 0L) {
                        entry = entry + "\n---- duplicated " + duplicates;
                    }
                    long tracked = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_gid =? ", gidArgs);
                    // Each entry ends with a blank line; report is reassigned rather than appended
                    // because entry already begins with the text built so far.
                    report = (tracked > 0L ? entry + "\n---- found in tracker " + tracked
                            : entry + "\n---- not found in tracker") + "\n\n";
                    index++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        boolean refreshing = AppState.needsRefresh;
        return report;
    }

    /**
     * For each row with a tx_id, RESULT_FROM_PREPARING "fail" deletes the row outright and
     * anything else sets HAS_PREPARED_MSG to "1". Rows without a tx_id are skipped. busy is set to
     * false at the end, not restored as in getUnpreparedMessages.
     */
    public void markPrepared(ArrayList<ContentValues> rows) {
        busy = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("HAS_PREPARED_MSG", "1");
        for (ContentValues row : rows) {
            String txId = row.getAsString("tx_id");
            String prepareResult = row.getAsString("RESULT_FROM_PREPARING");
            if (txId != null) {
                String[] whereArgs = {txId};
                if ("fail".equals(prepareResult)) {
                    if (db.delete("TB_OUT_BOUND", "tx_id =? ", whereArgs) > 0) {
                        AppLogger.logDebug(logTag, "splitxxx FAIL to prepare  then delete and ANY_DELIVERED " + txId);
                    }
                    continue;
                }
                if (db.update("TB_OUT_BOUND", updateValues, "tx_id =? ", whereArgs) > 0) {
                    // Only a successful prepare mark counts as a change for closeIfIdle; the
                    // deletions above do not.
                    lastChangeTime = System.currentTimeMillis();
                    AppLogger.logDebug(logTag, "splitxxx prepare SUCCESS " + txId);
                }
            }
        }
        boolean refreshing = AppState.needsRefresh;
        busy = false;
    }

    /**
     * Applies status flags written as a comma-wrapped list. HAS_AC sets app confirm, server
     * confirm and delivery, plus client_read for req and sys_req rows; HAS_SC sets server confirm
     * and delivery; HAS_DELI sets delivery. Returns "" for empty flags, "0" when no known flag
     * matched or no row was updated, and "1" when a row changed. Example: ",HAS_SC,HAS_DELI,"
     * gives "1" for an existing tx_id, while "HAS_SC" without the commas matches nothing and gives
     * "0".
     */
    public String updateStatusFlags(String txId, String statusFlags) {
        if (statusFlags.isEmpty()) {
            return "";
        }
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = getWritableDatabase();
        // isRequest decides only whether HAS_AC also marks client_read.
        boolean isRequest = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND",
                "tx_id =? AND ( tx_type =? OR tx_type =? ) ", new String[]{txId, "req", "sys_req"}) > 0L;
        String success = "1";
        if (statusFlags.contains(",HAS_AC,")) {
            cv.put("s_a_confirmed", "1");
            cv.put("s_conf", "1");
            cv.put("any_delivered", "1");
            if (isRequest) {
                cv.put("client_read", "1");
            }
        }
        if (statusFlags.contains(",HAS_SC,")) {
            cv.put("s_conf", "1");
            cv.put("any_delivered", "1");
        }
        if (statusFlags.contains(",HAS_DELI,")) {
            cv.put("any_delivered", "1");
        }
        String status = "0";
        if (cv.size() > 0) {
            if (db.update("TB_OUT_BOUND", cv, "tx_id =? ", new String[]{txId}) > 0) {
                AppLogger.logDebug(logTag, "splitxxM update MSG Status TXID " + txId + " FLAG " + statusFlags);
            } else {
                AppLogger.logDebug(logTag, "splitxxM update MSG Status TXID " + txId + " FLAG " + statusFlags + " FAIL");
                success = "0";
            }
            status = success;
        }
        boolean refreshing = AppState.needsRefresh;
        return status;
    }

    /**
     * Returns the number of deleted rows, or 1 without deleting anything while busy, so a result
     * of 1 alone does not show whether the table was cleared.
     */
    int deleteAllOutbound() {
        if (busy) {
            return 1;
        }
        int deleted = getWritableDatabase().delete("TB_OUT_BOUND", null, null);
        boolean refreshing = AppState.needsRefresh;
        return deleted;
    }

    /**
     * Answers a poll about one gid for a package with an iResult code and an sResult text. No gid
     * gives -1 and pv_no_gid; busy or a pending refresh gives -3 and pv_busy; no row gives -1 and
     * pv_not_found; a row that is not app confirmed gives 10; an app-confirmed row gives 0 with
     * its details and is then marked read. If that mark fails, the whole bundle is replaced by an
     * error.
     */
    Bundle checkPostStatus(String packageName, Bundle extras) {
        String gid = extras.getString("s_gid");
        Bundle stats = new Bundle();
        stats.putInt("iResult", -1);
        if (gid != null && !gid.isEmpty()) {
            System.currentTimeMillis();
            lastPollTime = System.currentTimeMillis();
            stats.putInt("iResult", -3);
            stats.putString("sResult", "pv_busy");
            if (!busy && !AppState.needsRefresh) {
                busy = true;
                SQLiteDatabase db = getWritableDatabase();
                "1".equals(extras.getString("OnlyHasSConf"));
                // Among several rows with the same package and gid, ordering by s_a_confirmed
                // descending puts a confirmed one first, so that is the one reported.
                Cursor cursor = db.query("TB_OUT_BOUND", null,
                        "package_name =? AND s_gid =? ", new String[]{packageName, gid},
                        null, null, "s_a_confirmed DESC");
                ContentValues cv = new ContentValues();
                if (cursor != null && cursor.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, cv);
                    cv = AppLogger.removeNullValues(cv);
                }
                cursor.getCount();
                if (cv.size() == 0) {
                    stats.putInt("iResult", -1);
                    stats.putString("sResult", "pv_not_found");
                } else {
                    // The postpone counter is compared before its increment, so values 0 to 10
                    // pass and the twelfth in-process answer since the last reset sees 11, resets
                    // the count and adds iResult_postpone_time 900.
                    stats.putInt("iResult", 10);
                    stats.putString("sResult", "pv_maybe_work_in_process");
                    // ask the caller to back off after repeated polling
                    if (postponeCount++ > 10) {
                        postponeCount = 0;
                        stats.putInt("iResult_postpone_time", 900);
                    }
                }
                if (cv.size() > 0 && "1".equals(cv.getAsString("s_a_confirmed"))) {
                    String txId = cv.getAsString("tx_id");
                    String serverGid = cv.getAsString("s_gid");
                    // The reply copies the row's identity and save fields and always reports
                    // send_status "50"; the local change of cv to "50" is not written to the
                    // table.
                    stats.putString("s_quest_num", cv.getAsString("s_quest_num"));
                    stats.putString("s_gid", cv.getAsString("s_gid"));
                    stats.putString("s_save_timestamp_upd_edit", cv.getAsString("s_save_timestamp_upd_edit"));
                    stats.putString("s_save_milisec", cv.getAsString("s_save_milisec"));
                    stats.putString("s_common_tabname", cv.getAsString("s_common_tabname"));
                    stats.putString("s_doctype", cv.getAsString("s_doctype"));
                    stats.putString("s_code_inumber", cv.getAsString("s_code_inumber"));
                    stats.putString("s_ref_number", cv.getAsString("s_ref_number"));
                    stats.putString("send_status", "50");
                    stats.putString("read_status", cv.getAsString("read_status"));
                    stats.putString("HasSConf", "1".equals(cv.getAsString("s_conf")) ? "some one sc" : "no one sc");
                    stats.putString("DeliveredChannel", deliveredChannels(cv));
                    stats.putString("SConfChannel", confirmedChannels(cv));
                    stats.putInt("iResult", 0);
                    stats.putString("sResult", "");
                    ContentValues updateValues = new ContentValues();
                    // Only read_status "R" and client_read "1" are written, by _id. The query
                    // above does not filter on client_read, so a later poll for the same gid finds
                    // the row again and answers 0 again.
                    updateValues.put("read_status", "R");
                    cv.put("send_status", "50");
                    updateValues.put("client_read", "1");
                    if (db.update("TB_OUT_BOUND", updateValues, "_id =? ",
                            new String[]{String.valueOf(cv.getAsInteger("_id"))}) <= 0) {
                        stats = new Bundle();
                        stats.putInt("iResult", -1);
                        stats.putString("sResult", "found data BUT can not mark CLIENT_READ.  please try again");
                        long freeSpace = new File(AppState.getAppContext().getFilesDir().getAbsoluteFile().toString())
                                .getFreeSpace();
                        String freeSpaceStr = new AccountSyncHelper().formatByteSize(freeSpace);
                        new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                                "kip Data lost in dbUpMsg newCheckPostStatus_ALL GID " + gid,
                                "internal free space: " + freeSpaceStr, true, 0L, null, "", -1, -1);
                    } else {
                        lastChangeTime = System.currentTimeMillis();
                        // A successful mark is also logged in clientReadLog, which markClientRead
                        // and hasClientRead consult for rows with the same tx_id or gid.
                        insertClientRead(txId, serverGid);
                    }
                }
                cursor.close();
                boolean refreshing = AppState.needsRefresh;
                busy = false;
            }
            return stats;
        }
        stats.putString("sResult", "pv_no_gid");
        return stats;
    }

    /**
     * Takes up to three rows that are not server confirmed and whose TIME_TO_RESEND has passed,
     * and for each raises RESEND_COUNT by one, resets HAS_PREPARED_MSG to "0" and moves
     * TIME_TO_RESEND 5,000 ms ahead. The update matches on gid and save timestamp, so every row
     * sharing them gets the same values. Example: RESEND_COUNT "2" becomes 3; a missing or empty
     * count becomes 1.
     */
    public void recheckResendRows() {
        ArrayList<ContentValues> resendList = new ArrayList<>();
        ContentValues prepValues = new ContentValues();
        prepValues.put("HAS_PREPARED_MSG", "0");
        // The resend time is computed once before the loop, so all rows in one call get the same
        // new time.
        prepValues.put("TIME_TO_RESEND", Long.valueOf(System.currentTimeMillis() + 5000L));
        String nowStr = String.valueOf(System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("TB_OUT_BOUND", null, "s_conf <> ? AND TIME_TO_RESEND <? ",
                new String[]{"1", nowStr}, null, null, null, "3");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues fromCursor = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, fromCursor);
                    ContentValues row = AppLogger.removeNullValues(fromCursor);
                    resendList.add(row);
                    String gid = row.getAsString("s_gid");
                    String saveTs = row.getAsString("s_save_timestamp_upd_edit");
                    row.getAsString("tx_id");
                    String tableName = row.getAsString("s_common_tabname");
                    String function = row.getAsString("s_function");
                    String[] whereArgs = {gid, saveTs};
                    String resendCountStr = row.getAsString("RESEND_COUNT");
                    if (resendCountStr == null || resendCountStr.isEmpty()) {
                        resendCountStr = "0";
                    }
                    // prepValues is shared across the loop and RESEND_COUNT is overwritten for
                    // each row; a non-numeric count throws NumberFormatException out of the
                    // method.
                    prepValues.put("RESEND_COUNT", Integer.valueOf(Integer.parseInt(resendCountStr) + 1));
                    int rowsUpdated = db.update("TB_OUT_BOUND", prepValues,
                            "s_gid =? AND s_save_timestamp_upd_edit =? ", whereArgs);
                    if (rowsUpdated > 0) {
                        lastChangeTime = System.currentTimeMillis();
                        // Rows without s_function log a filtered dump of the row, others log only
                        // table, function and gid.
                        if (function == null) {
                            AppLogger.logDebug(logTag,
                                    "splitxxx recheckResendRow update Resend count " + rowsUpdated + " Table Name:"
                                            + tableName + " cvMap:"
                                            + AppLogger.removeBlankValues(TransactionRecordSchema.filterKnownColumns(row, true))
                                                    .toString());
                        } else {
                            AppLogger.logDebug(logTag,
                                    "splitxxx recheckResendRow update Resend count " + rowsUpdated + " Table Name:"
                                            + tableName + " Func:" + function + " GID:" + gid);
                        }
                    }
                } while (cursor.moveToNext());
                _MyService.setPulse("dbUpMsg.recheckResendRow", true, 60000, 60000);
            }
            cursor.close();
        }
        resendList.size();
        boolean refreshing = AppState.needsRefresh;
    }

    /**
     * Runs only when busy, a pending refresh and a running sync are all clear, and does not set
     * busy itself. Up to five rows not yet client read, earliest TIME_TO_REPREPARE first, have
     * their gid and save timestamp looked up in UploadPendingStore. HAS_SC raises s_conf, HAS_AC
     * raises s_a_confirmed, and either also sets any_delivered. The flags are matched by plain
     * substring here, unlike the comma-wrapped match in updateStatusFlags.
     */
    public void syncReadStatus() {
        if (!busy && !AppState.needsRefresh && !AppState.syncInProgress) {
            // The store is created once and kept in AppState.networkRef.
            if (AppState.networkRef == null) {
                AppState.networkRef = new UploadPendingStore(AppState.getAppContext());
            }
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query("TB_OUT_BOUND", null, "client_read <>? ", new String[]{"1"}, null, null,
                    timeToReprepareColumn, "5");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues row = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, row);
                        String gid = row.getAsString("s_gid");
                        String saveTimestamp = row.getAsString("s_save_timestamp_upd_edit");
                        if (gid != null && saveTimestamp != null) {
                            String statusFlags = AppState.networkRef.getPendingFlags(gid, saveTimestamp);
                            if (!statusFlags.isEmpty()) {
                                ContentValues updateValues = new ContentValues();
                                if (statusFlags.contains("HAS_SC")) {
                                    updateValues.put("s_conf", "1");
                                }
                                if (statusFlags.contains("HAS_AC")) {
                                    updateValues.put("s_a_confirmed", "1");
                                }
                                if (updateValues.size() > 0) {
                                    updateValues.put("any_delivered", "1");
                                    if (db.update("TB_OUT_BOUND", updateValues, "_id =? ",
                                            new String[]{row.getAsString("_id")}) > 0) {
                                        lastChangeTime = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            boolean refreshing = AppState.needsRefresh;
        }
    }

    /**
     * Returns -1 while busy and 0 for any type other than upload or sys_req. For those two types
     * the filter code picks one column that must equal "1", counted across the whole table
     * whatever each row's own type; unknown codes count every row. Codes 80, 81, 90 and 91 count
     * the same columns as 100 to 103. Code 7 counts rows not app confirmed whose check time lies
     * more than 24 hours ahead, which is where checkAConfirmed puts rows it backs off for three
     * days.
     */
    long countByType(String txType, int statusFilter) {
        if (busy) {
            return -1L;
        }
        SQLiteDatabase db = getWritableDatabase();
        long result = 0L;
        if ("upload".equals(txType) || "sys_req".equals(txType)) {
            switch (statusFilter) {
                case 1:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "upload_queueing =? ", new String[]{"1"});
                    break;
                case 2:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "ws_deli =? ", new String[]{"1"});
                    break;
                case 3:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf =? ", new String[]{"1"});
                    break;
                case 4:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "client_read =? ", new String[]{"1"});
                    break;
                case 5:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_a_confirmed =? ", new String[]{"1"});
                    break;
                case 6:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "gcm_deli =? ", new String[]{"1"});
                    break;
                case 7:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND",
                            "s_a_confirmed =? AND a_confirm_check_confirm_time >? ",
                            new String[]{"0", String.valueOf(System.currentTimeMillis() + 86400000L).trim()});
                    break;
                case 8:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "of_deli =? ", new String[]{"1"});
                    break;
                case 9:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "ej_deli =? ", new String[]{"1"});
                    break;
                case 22:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "any_delivered =? ", new String[]{"1"});
                    break;
                case 23:
                    // Code 23 counts held rows, those with any non-empty HOLD_REASON.
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "HOLD_REASON <>'' ", new String[0]);
                    break;
                case 80:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_xmpp0 =? ", new String[]{"1"});
                    break;
                case 81:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_xmpp1 =? ", new String[]{"1"});
                    break;
                case 90:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_xmpp2 =? ", new String[]{"1"});
                    break;
                case 91:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_xmpp3 =? ", new String[]{"1"});
                    break;
                case 100:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_xmpp0 =? ", new String[]{"1"});
                    break;
                case 101:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_xmpp1 =? ", new String[]{"1"});
                    break;
                case 102:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_xmpp2 =? ", new String[]{"1"});
                    break;
                case 103:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_xmpp3 =? ", new String[]{"1"});
                    break;
                case 110:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_xmpp0 =? ", new String[]{"1"});
                    break;
                case 111:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_xmpp1 =? ", new String[]{"1"});
                    break;
                case 112:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_xmpp2 =? ", new String[]{"1"});
                    break;
                case 113:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_xmpp3 =? ", new String[]{"1"});
                    break;
                case 120:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_xmpp0 =? ", new String[]{"1"});
                    break;
                case 121:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_xmpp1 =? ", new String[]{"1"});
                    break;
                case 122:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_xmpp2 =? ", new String[]{"1"});
                    break;
                case 123:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_xmpp3 =? ", new String[]{"1"});
                    break;
                case 180:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_of_got =? ", new String[]{"1"});
                    break;
                case 181:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_of_got =? ", new String[]{"1"});
                    break;
                case 182:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_ej_got =? ", new String[]{"1"});
                    break;
                case 183:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_ej_got =? ", new String[]{"1"});
                    break;
                case 184:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_gcm_got =? ", new String[]{"1"});
                    break;
                case 185:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_gcm_got =? ", new String[]{"1"});
                    break;
                case 186:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_ws_got =? ", new String[]{"1"});
                    break;
                case 187:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_ws_got =? ", new String[]{"1"});
                    break;
                case 190:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_ws_main =? ", new String[]{"1"});
                    break;
                case 191:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_ws_cust =? ", new String[]{"1"});
                    break;
                case 192:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "deli_ws_buddy =? ", new String[]{"1"});
                    break;
                case 193:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_ws_main =? ", new String[]{"1"});
                    break;
                case 194:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_ws_cust =? ", new String[]{"1"});
                    break;
                case 195:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "s_conf_ws_buddy =? ", new String[]{"1"});
                    break;
                case 196:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_ws_main =? ", new String[]{"1"});
                    break;
                case 197:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_ws_cust =? ", new String[]{"1"});
                    break;
                case 198:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", "a_conf_ws_buddy =? ", new String[]{"1"});
                    break;
                default:
                    result = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND");
                    break;
            }
        }
        boolean refreshing = AppState.needsRefresh;
        return result;
    }

    /**
     * Handles one row per call: the first app-confirmed row not yet client read is marked client
     * read only if clientReadLog holds its tx_id or gid. A row not found in the log stays as it
     * is.
     */
    public void markClientRead() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("client_read", "1");
        Cursor cursor = db.query("TB_OUT_BOUND", null, "s_a_confirmed =? AND client_read <> ? ",
                new String[]{"1", "1"}, null, null, null, null);
        ContentValues rowData = new ContentValues();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, rowData);
            }
            cursor.close();
        }
        boolean refreshing = AppState.needsRefresh;
        if (rowData.size() > 0) {
            String rowId = rowData.getAsString("_id");
            if (hasClientRead(rowData.getAsString("tx_id"), rowData.getAsString("s_gid"))) {
                getWritableDatabase().update("TB_OUT_BOUND", updateValues, "_id =? ", new String[]{rowId});
                lastChangeTime = System.currentTimeMillis();
                boolean refreshingAfter = AppState.needsRefresh;
            }
        }
    }

    /**
     * Adds txId to AppState.pendingList, allowing duplicates, packs the arguments into a Bundle
     * and runs confirmOutbound with the current time. The Bundle reads turn a null gotMsgFrom or
     * sendVia into "". The result of confirmOutbound is not returned.
     */
    void handleConfirmation(int id, int serverIndex, String txId, String gotMsgFrom, String sendVia,
            String wsSuffix, int serverNumber, String confTimeFormatted, String confNanotime) {
        AppState.pendingList.contains(txId);
        AppState.pendingList.add(txId);
        long now = System.currentTimeMillis();
        Bundle extras = new Bundle();
        extras.putString("a_conf_time_formatted", confTimeFormatted);
        extras.putString("a_conf_nanotime", confNanotime);
        extras.putLong("time_now", now);
        extras.putString("tx_id", txId);
        extras.putString("got_msg_from", gotMsgFrom);
        extras.putString("send_via", sendVia);
        extras.putInt("server_number", serverNumber);
        confirmOutbound(serverIndex, extras.getString("tx_id"), extras.getString("got_msg_from", ""),
                extras.getString("send_via", ""), wsSuffix, extras.getInt("server_number", 0),
                extras.getLong("time_now"), extras);
    }

    /**
     * Sent-confirm counterpart of handleConfirmation, recording txId in AppState.sentConfirmList
     * and calling markSentConfirmed. serverNumber comes before wsSuffix here but after it in
     * handleConfirmation. Reading got_msg_from with a default of "" keeps markSentConfirmed's
     * switch from getting null.
     */
    void handleSentConfirm(int id, int serverIndex, String txId, String gotMsgFrom, String sendVia,
            int serverNumber, String wsSuffix) {
        AppState.sentConfirmList.contains(txId);
        AppState.sentConfirmList.add(txId);
        long now = System.currentTimeMillis();
        Bundle extras = new Bundle();
        extras.putLong("time_now", now);
        extras.putString("tx_id", txId);
        extras.putString("got_msg_from", gotMsgFrom);
        extras.putString("send_via", sendVia);
        extras.putInt("server_number", serverNumber);
        markSentConfirmed(serverIndex, extras.getString("tx_id"), extras.getString("got_msg_from", ""),
                extras.getString("send_via", ""), wsSuffix, extras.getInt("server_number", 0),
                extras.getLong("time_now"));
    }

    /**
     * Computes minimum, maximum and average lap times in seconds for one channel, "ws", "gcm" or
     * "xmpp0" to "xmpp3", first over server-confirmed rows (minSc, maxSc, avgSc), then over
     * app-confirmed rows (minAc, maxAc, avgAc). Any other name, including null after logging,
     * gives an empty Bundle. Example: lap times 1,500 and 4,500 ms give min 1.5, max 4.5 and
     * average 6.0 / 2 = 3.0.
     */
    Bundle getConfirmStats(String serverName) {
        Bundle stats = new Bundle();
        String confField = "";
        String via;
        if (serverName == null) {
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                    " kip dbUpMsg stat via==null", "", true, 0L, null, "", -9, -9);
            via = "";
        } else {
            via = serverName;
        }
        boolean matched;
        String lapField;
        if (via.equals("ws")) {
            confField = "s_conf_ws_got";
            lapField = "s_conf_laptime_ws";
            matched = true;
        } else if (via.equals("gcm")) {
            confField = "s_conf_gcm_got";
            lapField = "s_conf_laptime_gcm";
            matched = true;
        } else {
            matched = false;
            lapField = "";
            for (int slot = 0; slot < 4; slot++) {
                String idx = String.valueOf(slot);
                if (via.equals("xmpp" + idx)) {
                    confField = "s_conf_xmpp" + idx;
                    lapField = "s_conf_laptime_xmpp" + idx;
                    matched = true;
                    break;
                }
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        if (matched) {
            String where = confField + " =? ";
            String[] whereArgs = {"1"};
            // Sorting ascending with LIMIT 1 gives the minimum and the DESC query below the
            // maximum; lap values are read with getInt, so each must fit in 32 bits, about 24.8
            // days in milliseconds.
            Cursor minCursor = db.query("TB_OUT_BOUND", null, where, whereArgs, null, null, lapField, "1");
            double minTime;
            if (minCursor != null) {
                minTime = minCursor.moveToFirst() ? minCursor.getInt(minCursor.getColumnIndex(lapField)) / 1000.0 : 0.0;
                minCursor.close();
            } else {
                minTime = 0.0;
            }
            Cursor maxCursor = db.query("TB_OUT_BOUND", null, where, whereArgs, null, null, lapField + " DESC ", "1");
            double maxTime;
            if (maxCursor != null) {
                maxTime = maxCursor.moveToFirst() ? maxCursor.getInt(maxCursor.getColumnIndex(lapField)) / 1000.0 : 0.0;
                maxCursor.close();
            } else {
                maxTime = 0.0;
            }
            Cursor sumCursor = db.query("TB_OUT_BOUND", new String[]{"sum(" + lapField + ") as Total"},
                    confField + " = ? ", new String[]{"1"}, null, null, null);
            // The sum is also read with getInt; the average divides it by the row count, and no
            // matching rows give 0.
            double sumTime = sumCursor != null && sumCursor.moveToFirst() ? sumCursor.getInt(0) / 1000.0 : 0.0;
            if (sumCursor != null) {
                sumCursor.close();
            }
            long count = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", where, whereArgs);
            double avgTime = count > 0L ? sumTime / count : 0.0;
            stats.putDouble("minSc", minTime);
            stats.putDouble("maxSc", maxTime);
            stats.putDouble("avgSc", avgTime);
        }
        // The second pass reuses the same variables with the a_conf columns; matched is
        // recomputed, so a name that matched above matches here too.
        if (via.equals("ws")) {
            confField = "a_conf_ws_got";
            lapField = "a_conf_laptime_ws";
            matched = true;
        } else if (via.equals("gcm")) {
            confField = "a_conf_gcm_got";
            lapField = "a_conf_laptime_gcm";
            matched = true;
        } else {
            matched = false;
            for (int slot = 0; slot < 4; slot++) {
                String idx = String.valueOf(slot);
                if (via.equals("xmpp" + idx)) {
                    confField = "a_conf_xmpp" + idx;
                    lapField = "a_conf_laptime_xmpp" + idx;
                    matched = true;
                    break;
                }
            }
        }
        if (matched) {
            String where = confField + " =? ";
            String[] whereArgs = {"1"};
            Cursor minCursor = db.query("TB_OUT_BOUND", null, where, whereArgs, null, null, lapField, "1");
            double minTime;
            if (minCursor != null) {
                minTime = minCursor.moveToFirst() ? minCursor.getInt(minCursor.getColumnIndex(lapField)) / 1000.0 : 0.0;
                minCursor.close();
            } else {
                minTime = 0.0;
            }
            Cursor maxCursor = db.query("TB_OUT_BOUND", null, where, whereArgs, null, null, lapField + " DESC ", "1");
            double maxTime;
            if (maxCursor != null) {
                maxTime = maxCursor.moveToFirst() ? maxCursor.getInt(maxCursor.getColumnIndex(lapField)) / 1000.0 : 0.0;
                maxCursor.close();
            } else {
                maxTime = 0.0;
            }
            Cursor sumCursor = db.query("TB_OUT_BOUND", new String[]{"sum(" + lapField + ") as Total"},
                    confField + " = ? ", new String[]{"1"}, null, null, null);
            double sumTime;
            if (sumCursor != null) {
                sumTime = sumCursor.moveToFirst() ? sumCursor.getInt(0) / 1000.0 : 0.0;
                sumCursor.close();
            } else {
                sumTime = 0.0;
            }
            long count = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", where, whereArgs);
            double avgTime = count > 0L ? sumTime / count : 0.0;
            stats.putDouble("minAc", minTime);
            stats.putDouble("maxAc", maxTime);
            stats.putDouble("avgAc", avgTime);
        }
        boolean refreshing = AppState.needsRefresh;
        return stats;
    }

    /**
     * Validates and normalizes one upload request, then hands it to insertOutboundMessage and
     * answers with iResult 0 and "Success" or iResult -1 and a reason in sResult. Checks run in
     * order: LAN connection for LAN tables, non-empty bundle, duplicate gate, gid and table
     * presence, gid length, save time, rejected tables, system-table rules, gid prefix and, when
     * requireFile is set, AppLogger.docFileExists for the gid. csgsys_cuacc uploads for SIGN_IN or
     * CHANGE_PW get their password fields encrypted first.
     */
    Bundle insertUploadByGid(boolean fromRetention, boolean descending, String msgAction, String callerTag,
            String txType, String contactHint, String cuaccHint, String orgHint, String packageName,
            String originalPackageName, ContentValues clientInfo, String lookupKey, Bundle params,
            boolean requireFile) {
        // The pulse and the pending-package record happen before any check, so rejected requests
        // trigger them too.
        _MyService.setPulse("dbUpMsg.Insert_Upload_by_GID", true, 60000, 60000);
        new AppListDbHelper(AppState.getAppContext()).addPendingPackage(originalPackageName, true);
        Bundle extras = new Bundle(params);
        // Client info values are joined with "|" after each, in key-set order, e.g. values "x" and
        // "y" give "x|y|"; the org code is also kept as original_orgcode.
        if (clientInfo.size() > 0) {
            Iterator<String> iterator = clientInfo.keySet().iterator();
            String infoLine = "";
            while (iterator.hasNext()) {
                infoLine = infoLine + clientInfo.getAsString(iterator.next()) + "|";
            }
            extras.putString("CLIENT_INFO", infoLine);
            clientInfo.getAsString("s_orgcode");
            extras.putString("original_orgcode", clientInfo.getAsString("s_orgcode"));
        }
        String tableName = extras.getString("s_common_tabname");
        boolean lanTable = AppState.isLanTable(tableName);
        Bundle result = new Bundle();
        result.putInt("iResult", -1);
        // LAN tables are refused unless the use_main_lan_ws setting is "1".
        if (lanTable) {
            if (!new SettingsStore(AppState.getAppContext()).getString("use_main_lan_ws", "0").equals("1")) {
                result.putString("sResult", "no lan ws connection");
                return result;
            }
            if (AppState.logActive) {
                AppLogger.logDebug(logTag, "boolUse_LAN_WS insert data");
            }
        }
        // Every request that passes the LAN check reopens the purgeDescending window for 15,000
        // ms.
        descendingPurgeUntil = System.currentTimeMillis() + 15000L;
        // Non-empty client info has already added CLIENT_INFO, so this check only fails when both
        // the bundle and the client info are empty.
        if (extras.size() == 0) {
            result.putString("sResult", "no bundle data");
            return result;
        }
        packageName.equals(originalPackageName);
        extras.getString("package_name");
        // Contact id, cuacc, org code, gid and save timestamp are written back trimmed, with null
        // turned into "", so later lookups and the stored row see the same strings.
        String contactStr = extras.getString("s_contact_id");
        String contactId = (contactStr == null ? "" : contactStr).trim();
        extras.putString("s_contact_id", contactId);
        String cuaccStr = extras.getString("s_cuacc");
        String cuacc = (cuaccStr == null ? "" : cuaccStr).trim();
        extras.putString("s_cuacc", cuacc);
        String orgStr = extras.getString("s_orgcode");
        String orgCode = (orgStr == null ? "" : orgStr).trim();
        extras.putString("s_orgcode", orgCode);
        String gidStr = extras.getString("s_gid");
        String gid = (gidStr == null ? "" : gidStr).trim();
        extras.putString("s_gid", gid);
        String questNum = extras.getString("s_quest_num");
        extras.putString("s_quest_num", AppLogger.stripNonPrintable(questNum == null ? "" : questNum));
        String saveTsStr = extras.getString("s_save_timestamp_upd_edit", "");
        String saveTimestamp = (saveTsStr == null ? "" : saveTsStr).trim();
        extras.putString("s_save_timestamp_upd_edit", saveTimestamp);
        String saveMilisec = extras.getString("s_save_milisec");
        // A row with the same gid and save timestamp counts as a duplicate; its client_read value
        // only goes into the log text.
        Cursor cursor = getWritableDatabase()
                .query("TB_OUT_BOUND", null, "s_gid =? AND s_save_timestamp_upd_edit =? ",
                        new String[]{gid, saveTimestamp}, null, null, null);
        long existing;
        String clientRead;
        if (cursor != null) {
            existing = cursor.getCount();
            if (cursor.moveToFirst()) {
                clientRead = cursor.getString(cursor.getColumnIndex("client_read"));
            } else {
                clientRead = "0";
            }
            cursor.close();
        } else {
            clientRead = "0";
            existing = 0L;
        }
        boolean refreshing = AppState.needsRefresh;
        if (existing > 0L) {
            // a duplicate is accepted at most once every ten seconds
            String codeInumber = extras.getString("s_code_inumber");
            // Duplicates are let through at most once per 10,000 ms across all gids, since
            // lastUploadTime is static and set only here. Example: a duplicate accepted at t sets
            // the mark; another at t + 5,000 is answered with iResult 0 and not inserted; one at t
            // + 12,000 is accepted again.
            if (lastUploadTime > System.currentTimeMillis() - 10000L) {
                AppLogger.logDebug(logTag,
                        "please upload Duplicated CLIENT READ =" + clientRead + " " + tableName + " " + codeInumber
                                + " " + gid + " " + saveTimestamp);
                result.putInt("iResult", 0);
                result.putString("sResult",
                        "Duplicated message CLIENT READ =" + clientRead + " " + tableName + " " + codeInumber + " "
                                + gid + " " + saveTimestamp);
                return result;
            }
            lastUploadTime = System.currentTimeMillis();
            AppLogger.logDebug(logTag,
                    "please upload Allow Duplicated CLIENT READ =" + clientRead + " " + tableName + " " + codeInumber
                            + " " + gid + " " + saveTimestamp);
        }
        // The package's gid prefix; a gid shorter than it is rejected at once as invalid.
        String gidPrefix = AppState.getGidPrefix(AppState.getAppContext(), originalPackageName);
        if (gid != null && !gid.isEmpty()) {
            if (tableName != null && !tableName.isEmpty()) {
                if (gid.length() < gidPrefix.length()) {
                    AppLogger.logDebug(logTag, "sGID:==" + gid);
                    result.putString("sResult", "invalid GID");
                    return result;
                }
                // With a save timestamp, tables on the rejected list are refused unless the
                // request comes from retention; without one, s_save_milisec must be present
                // instead.
                if (saveTimestamp != null && !saveTimestamp.isEmpty()) {
                    if (!fromRetention && AppState.isRejectedTable(tableName)) {
                        result.putString("sResult", "reject " + tableName);
                        return result;
                    }
                } else if (saveMilisec == null || saveMilisec.isEmpty()) {
                    result.putString("sResult", "pv_no_save_timestamp");
                    return result;
                }
                if (AppState.isSystemTable(tableName, false)) {
                    // The local storage package may not send a SIGN_UP function to a system table.
                    if ("com.solverex.localstorage".equals(packageName)) {
                        String function = extras.getString("s_function");
                        if ("SIGN_UP".equalsIgnoreCase(function)) {
                            result.putString("sResult", "LocalStorage not allowed " + function);
                            return result;
                        }
                    }
                    if (tableName.equalsIgnoreCase("csgsys_cuacc")) {
                        // While the ws cuacc server is not active, ws_cuacc is appended to
                        // PREF_ACTIVATE_SERVER_TYPE once, with a deactivation time 120,000 ms
                        // ahead.
                        if (!AppState.wsCuaccActive) {
                            System.currentTimeMillis();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
                            String serverTypes = prefs.getString("PREF_ACTIVATE_SERVER_TYPE", "");
                            if (!serverTypes.contains("ws_cuacc")) {
                                prefs.edit().putString("PREF_ACTIVATE_SERVER_TYPE", serverTypes + ",ws_cuacc").apply();
                                prefs.edit().putLong("PREF_TIME_TO_DEACTIVATE_SERVER_TYPE",
                                        System.currentTimeMillis() + 120000L).apply();
                            }
                        }
                        String uploadField = extras.getString("_plain_app_upload_field");
                        try {
                            // The upload field must hold a JSON object with a csgsys_cuacc object
                            // inside; a parse error or a missing key is printed and the upload
                            // goes on with the field unchanged.
                            JSONObject upload = new JSONObject(uploadField);
                            JSONObject account = (JSONObject) upload.get("csgsys_cuacc");
                            ContentValues accountValues = AppLogger.jsonToValues(account);
                            String accountContact = accountValues.getAsString("s_contact_id");
                            String accountCuacc = accountValues.getAsString("s_cuacc");
                            String accountOrg = accountValues.getAsString("s_orgcode");
                            String accountPackage = accountValues.getAsString("s_package_name");
                            // The account's identity is copied into debug_ extras alongside the
                            // request's own identity fields.
                            extras.putString("debug_contact_id", accountContact);
                            extras.putString("debug_cuacc", accountCuacc);
                            extras.putString("debug_orgcode", accountOrg);
                            extras.putString("debug_package_name", accountPackage);
                            String accountFunction = accountValues.getAsString("s_function");
                            // For SIGN_IN each identity field and the provider fields default to
                            // "" so the checks below can test isEmpty.
                            if ("SIGN_IN".equalsIgnoreCase(accountFunction)) {
                                String signInContact = accountValues.getAsString("s_contact_id");
                                if (signInContact == null) {
                                    signInContact = "";
                                }
                                String signInCuacc = accountValues.getAsString("s_cuacc");
                                if (signInCuacc == null) {
                                    signInCuacc = "";
                                }
                                String signInOrg = accountValues.getAsString("s_orgcode");
                                if (signInOrg == null) {
                                    signInOrg = "";
                                }
                                String signInPackage = accountValues.getAsString("s_package_name");
                                if (signInPackage == null) {
                                    signInPackage = "";
                                }
                                String providerNameStr = accountValues.getAsString("s_front_provider_name");
                                String providerName = providerNameStr == null ? "" : providerNameStr;
                                String providerId = accountValues.getAsString("s_front_provider_id");
                                if (providerId == null) {
                                    providerId = "";
                                }
                                AppLogger.pickAccountKey("Insert_Upload_by_GID", signInCuacc, signInContact);
                                String userId = AppLogger.whichUserId(
                                        "Insert_Upload_by_GID GID:" + gid + " COMMON TABLE:" + tableName, signInCuacc,
                                        signInContact);
                                userId.isEmpty();
                                "U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(userId);
                                String password = accountValues.getAsString("s_pwd");
                                // AppLogger.hash is called with SHA-256 and UTF-8, a fresh RSA key
                                // pair is made, and both the password and its hash are encrypted
                                // with the public key into s_enc_pwd and s_enc2_pwd. The rewritten
                                // account object replaces the upload field in extras. If key
                                // generation throws, keyPair keeps its earlier value.
                                String passwordHash = AppLogger.hash(password, "SHA-256", "UTF-8");
                                try {
                                    keyPair = new RsaHelper().generateKeyPair();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    String encPassword = RsaHelper.encrypt(password, keyPair.getPublic());
                                    String encPasswordHash = RsaHelper.encrypt(passwordHash, keyPair.getPublic());
                                    account.put("s_enc_pwd", encPassword);
                                    account.put("s_enc2_pwd", encPasswordHash);
                                    upload.put("csgsys_cuacc", account);
                                    extras.putString("_plain_app_upload_field", upload.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // remember the signed-in account once per active session
                                if (!"U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(userId) && !userId.isEmpty()
                                        && !signInOrg.isEmpty() && !signInPackage.isEmpty()) {
                                    // The entry is "#key;org;package#", keyed by cuacc, else
                                    // contact id, else provider id. Example: empty cuacc, contact
                                    // "C1", org "X" and package "p" give "#C1;X;p#". It is
                                    // appended only while PREF_LAST_SIGN_IN_IS_ACTIVE is false,
                                    // which it then sets to true.
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
                                    String lastSignIn = prefs.getString("PREF_LAST_SIGN_IN", "");
                                    boolean signInActive = prefs.getBoolean("PREF_LAST_SIGN_IN_IS_ACTIVE", false);
                                    String signInKey;
                                    if (signInCuacc.isEmpty()) {
                                        if (signInContact.isEmpty()) {
                                            // With no cuacc and no contact id, both a provider id
                                            // and a provider name are required, or the request
                                            // fails before any insert.
                                            if (providerId.isEmpty()) {
                                                result.putInt("iResult", -1);
                                                result.putString("sResult", "No Provider ID");
                                                return result;
                                            }
                                            if (providerName.isEmpty()) {
                                                result.putInt("iResult", -1);
                                                result.putString("sResult", "No Provider Name");
                                                return result;
                                            }
                                            signInKey = "#" + providerId;
                                        } else {
                                            signInKey = "#" + signInContact;
                                        }
                                    } else {
                                        signInKey = "#" + signInCuacc;
                                    }
                                    String entry = signInKey + ";" + signInOrg + ";" + signInPackage + "#";
                                    if (!signInActive) {
                                        prefs.edit().putString("PREF_LAST_SIGN_IN", lastSignIn + entry).apply();
                                        prefs.edit().putBoolean("PREF_LAST_SIGN_IN_IS_ACTIVE", true).apply();
                                    }
                                }
                            } else if ("CHANGE_PW".equalsIgnoreCase(accountFunction)) {
                                // CHANGE_PW encrypts the current and the new password and their
                                // hashes the same way, adding s_enc_new_pwd and s_enc2_new_pwd.
                                String password = accountValues.getAsString("s_pwd");
                                String passwordHash = AppLogger.hash(password, "SHA-256", "UTF-8");
                                String newPassword = accountValues.getAsString("s_new_pwd");
                                String newPasswordHash = AppLogger.hash(newPassword, "SHA-256", "UTF-8");
                                try {
                                    keyPair = new RsaHelper().generateKeyPair();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    String encPassword = RsaHelper.encrypt(password, keyPair.getPublic());
                                    String encPasswordHash = RsaHelper.encrypt(passwordHash, keyPair.getPublic());
                                    account.put("s_enc_pwd", encPassword);
                                    account.put("s_enc2_pwd", encPasswordHash);
                                    String encNewPassword = RsaHelper.encrypt(newPassword, keyPair.getPublic());
                                    String encNewPasswordHash = RsaHelper.encrypt(newPasswordHash, keyPair.getPublic());
                                    account.put("s_enc_new_pwd", encNewPassword);
                                    account.put("s_enc2_new_pwd", encNewPasswordHash);
                                    upload.put("csgsys_cuacc", account);
                                    extras.putString("_plain_app_upload_field", upload.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Tables the package exempts skip the prefix check. A missing prefix or a mismatch
                // only logs and sets sResult; the insert still runs, success overwrites the text
                // with "Success", and on failure the text is kept because the fallback message
                // only fills an empty sResult. Example with prefix "AB": gid "ABC1" matches, gid
                // "AB" yields "" and mismatches. An empty prefix always matches.
                if (prefixCheckEnabled && !AppState.prefixExemptTables(originalPackageName).contains(tableName)) {
                    if (gidPrefix.isEmpty()) {
                        String tamMsg = " Tam dbUpMsg sGidPrefix not set for insOriginalPackageName " + originalPackageName;
                        String prefixMsg = fromRetention
                                ? " Kip dbUpMsg sGidPrefix not set for insOriginalPackageName " + originalPackageName
                                : tamMsg;
                        new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                                prefixMsg, "", true, 0L, null, "", -9, -9);
                        result.putString("sResult", "pv_no_service");
                    }
                    String actualPrefix;
                    if (gid.length() > gidPrefix.length()) {
                        actualPrefix = gid.substring(0, gidPrefix.length());
                    } else {
                        actualPrefix = "";
                    }
                    if (!actualPrefix.equals(gidPrefix)) {
                        String tamMsg = " Tam dbUpMsg sGidPrefix error:  insOriginalPackageName " + originalPackageName;
                        String prefixMsg = fromRetention
                                ? " Kip dbUpMsg sGidPrefix error:  insOriginalPackageName " + originalPackageName
                                : tamMsg;
                        new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                                prefixMsg, "sGidPrefix:" + actualPrefix, true, 0L, null, "", -9, -9);
                        result.putString("sResult", "GID prefix " + actualPrefix + " not matched (" + gid + ")");
                    }
                }
                // requireFile demands a stored document for this gid before anything is inserted.
                if (requireFile && !new AppLogger().docFileExists(AppState.getAppContext(), gid)) {
                    result.putString("sResult", "pv_file_not_found");
                    return result;
                }
                "req".equals(txType);
                // s_book carries the package's gid prefix into the row.
                extras.putString("s_book", AppState.getGidPrefix(AppState.getAppContext(), originalPackageName));
                // busy is held only around the insert; the validation above runs without it.
                // isUpload is 1, descending becomes the retry flag and clientInfo supplies AppName
                // and AppVersion.
                busy = true;
                boolean inserted = insertOutboundMessage(fromRetention, msgAction, descending, txType, gid,
                        saveMilisec, saveTimestamp, 1, clientInfo, packageName, cuacc, contactId, orgCode, lookupKey,
                        extras);
                busy = false;
                if (inserted) {
                    result.putInt("iResult", 0);
                    result.putString("sResult", "Success");
                } else {
                    result.putInt("iResult", -1);
                    if (result.getString("sResult") == null) {
                        result.putString("sResult", "error when insert data");
                    }
                }
                return result;
            }
            // A gid without a table name is refused here, inside the gid check that encloses it.
            result.putString("sResult", "no Table txtAppResponseTo");
            return result;
        }
        result.putString("sResult", "pv_no_gid");
        return result;
    }

    /**
     * Both paths return true. While a window is running nothing else happens; otherwise a positive
     * durationMs opens a new window of that length, and zero or less leaves throttleUntil as it
     * was.
     */
    public boolean shouldThrottle(long durationMs) {
        if (throttleUntil > System.currentTimeMillis()) {
            return true;
        }
        if (durationMs > 0L) {
            throttleUntil = System.currentTimeMillis() + durationMs;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
        prefs.getBoolean("PREF_USE_NEW_UPLOAD", false);
        prefs.getBoolean("PREF_USE_NEW_UPLOAD_ONLY", false);
        return true;
    }

    /**
     * Counts rows with BACK_TO_OLD_UPLOAD not "1", created more than 60,000 ms ago and not app
     * confirmed, and adds the count to PREF_USE_OLD_UPLOAD_COUNT; the same rows are counted again
     * on every call until they change. When the new total is a multiple of 20,
     * AppState.oldUploadMarkTime is set. Example: 18 plus 2 gives 20 and sets the mark; 18 plus 3
     * gives 21 and does not. cleanupExpired resets the total once the table is empty.
     */
    void countOldUploads() {
        String[] whereArgs = {"1", String.valueOf(System.currentTimeMillis() - 60000L), "1"};
        int stale = (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), "TB_OUT_BOUND",
                "BACK_TO_OLD_UPLOAD <>? AND tx_time_created <? AND s_a_confirmed <>? ", whereArgs);
        if (stale > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            int total = prefs.getInt("PREF_USE_OLD_UPLOAD_COUNT", 0) + stale;
            prefs.edit().putInt("PREF_USE_OLD_UPLOAD_COUNT", total).apply();
            if (total % 20 == 0) {
                AppState.oldUploadMarkTime = System.currentTimeMillis();
            }
        }
        boolean refreshing = AppState.needsRefresh;
        if (!AppState.logActive) {
            boolean strictDefault = AppLogger.isTester;
        }
    }

    /**
     * For up to 5 rows that are server-confirmed and whose app-confirm check is due, sends a lite
     * lookup asking for the app confirmation. Each row's next check is then moved to 60 s later,
     * or 3 days (259200000 ms) once the server confirmation is older than confirmTimeoutMs.
     * Returns whether any row was due. Nothing runs before AppState.elapsedTime.
     */
    boolean checkAConfirmed() {
        // AppState.elapsedTime is moved to now + 60,005 ms by every server confirmation, so a
        // steady stream of confirmations keeps postponing this check.
        if (AppState.elapsedTime > System.currentTimeMillis()) {
            return false;
        }
        busy = true;
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        // Rows qualify once server confirmed and not app confirmed, with a scheduled check time
        // above 0 that lies before now.
        Cursor cursor = db.query("TB_OUT_BOUND", null,
                "s_a_confirmed =? AND s_conf =? AND a_confirm_check_confirm_time >0 AND a_confirm_check_confirm_time <? ",
                new String[]{"0", "1", String.valueOf(now).trim()}, null, null, null, "5");
        int count;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // count is the cursor's row count, at most five, even if the loop below stops
                // early.
                count = cursor.getCount();
                boolean useBuddyServer = new SettingsStore(AppState.getAppContext()).getBoolean("use_buddy_ws", false);
                // Only the first row is copied, for the summary log.
                ContentValues lastValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, lastValues);
                String failMsg = "";
                // The loop stops when the service is stopping, when a dispatch fails or after the
                // last row.
                while (!_MyService.isStopping()) {
                    String tableName = cursor.getString(cursor.getColumnIndex("s_common_tabname"));
                    String pkg = cursor.getString(cursor.getColumnIndex("package_name"));
                    String contactId = cursor.getString(cursor.getColumnIndex("s_contact_id"));
                    String cuacc = cursor.getString(cursor.getColumnIndex("s_cuacc"));
                    String orgCode = cursor.getString(cursor.getColumnIndex("s_orgcode"));
                    String txId = cursor.getString(cursor.getColumnIndex("tx_id"));
                    // Every row reached is added to failMsg before sending, so the summary log
                    // below is written whenever at least one row was processed.
                    failMsg = failMsg + " Table:" + tableName + " TXID:" + txId + "\n";
                    String txTimestamp = cursor.getString(cursor.getColumnIndex("s_tx_timestamp"));
                    String txNanotime = cursor.getString(cursor.getColumnIndex("s_tx_nanotime"));
                    String txSendCount = cursor.getString(cursor.getColumnIndex("s_tx_send_count"));
                    Bundle extras = new Bundle();
                    extras.putString("msg_action", "lookup_lite_call");
                    extras.putString("s_function", "req_a_confirm_tx_id");
                    extras.putString("tx_id", txId);
                    extras.putString("s_tx_timestamp", txTimestamp);
                    extras.putString("s_tx_nanotime", txNanotime);
                    extras.putString("s_tx_send_count", txSendCount);
                    extras.putString("s_common_tabname", tableName);
                    extras.putString("s_contact_id", contactId);
                    extras.putString("s_cuacc", cuacc);
                    extras.putString("s_orgcode", orgCode);
                    extras.putString("package_name", pkg);
                    // A failed dispatch stops the loop; that row and those after it keep their
                    // check time and come back on a later call.
                    if (!sendViaDispatcher("dbUpMsg.check_A_Confirmed call ", "lookup_lite_call",
                            AppState.getAppContext(), -1, "", false, true, pkg, cuacc, contactId, orgCode, null,
                            extras, "ReqTicketId", "dbUpMsg")) {
                        new AppState().addLogMessage("MsgBox GCM  FAIL..... ");
                        break;
                    }
                    // The next check is 60,005 ms after now, the same delay markSentConfirmed
                    // sets.
                    long nextCheck = now + 60005L;
                    long confirmTime = cursor.getLong(cursor.getColumnIndex("s_confirm_time"));
                    // confirmed long ago without an answer: back off and note the slow server
                    if (confirmTime > 0L && now - confirmTime > confirmTimeoutMs) {
                        // 259,200,000 ms is three days. Example: confirmed at 0 and checked at
                        // 1,900,000 exceeds 1,800,000, so the next check moves three days ahead
                        // and the server delay is recorded.
                        nextCheck = now + 259200000L;
                        String urlAlias;
                        String urlAddress;
                        // With the buddy ws setting, the main url columns name the server;
                        // otherwise the plain url columns do. A null address skips the record.
                        if (useBuddyServer) {
                            urlAlias = cursor.getString(cursor.getColumnIndex("url_alias_main"));
                            urlAddress = cursor.getString(cursor.getColumnIndex("url_address_main"));
                        } else {
                            urlAlias = cursor.getString(cursor.getColumnIndex("url_alias"));
                            urlAddress = cursor.getString(cursor.getColumnIndex("url_address"));
                        }
                        if (urlAddress != null) {
                            new ServerUrlDatabase(AppState.getAppContext()).recordDelay("A", pkg, urlAlias, urlAddress,
                                    confirmTime);
                        }
                    }
                    ContentValues updateRetry = new ContentValues();
                    updateRetry.put("a_confirm_check_confirm_time", String.valueOf(nextCheck));
                    // Updated by _id, so only this row moves; a failed update is logged and the
                    // loop goes on.
                    if (db.update("TB_OUT_BOUND", updateRetry, "_id =? ",
                            new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("_id")))}) <= 0) {
                        new AppState().addLogMessage("dbUpMsg mark A_CONFIRM_CHECK_CONFIRM_TIME error.");
                    } else {
                        lastChangeTime = System.currentTimeMillis();
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
                if (!failMsg.isEmpty()) {
                    new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                            "A_Confirmed would be FAIL..... ", failMsg, true, 0L, lastValues, "N/A", -9, -9);
                }
            } else {
                count = 0;
            }
            cursor.close();
        } else {
            count = 0;
        }
        boolean refreshing = AppState.needsRefresh;
        busy = false;
        return count > 0;
    }

    /**
     * Gated by AppState.endTime. Takes up to five rows that were delivered but not server
     * confirmed and whose s_confirm_check_confirm_time has passed, and resets each for sending
     * again: s_tx_send_count plus one, new transaction times and any_delivered "0", one of the
     * conditions getUnpreparedMessages checks. Rows past five sends go into a failure report, once
     * per table name. Returns whether any row was found.
     */
    boolean checkSConfirmed() {
        if (AppState.endTime > System.currentTimeMillis()) {
            return false;
        }
        busy = true;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("TB_OUT_BOUND", null,
                "s_conf =? AND any_delivered =? AND s_confirm_check_confirm_time <? ",
                new String[]{"0", "1", String.valueOf(System.currentTimeMillis())}, null, null, null, "5");
        int count;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
                StringBuilder errorReport = new StringBuilder();
                String lastTableName = "";
                boolean multipart = false;
                while (!_MyService.isStopping()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    String tableName = values.getAsString("s_common_tabname");
                    String txId = values.getAsString("tx_id");
                    String pkg = values.getAsString("package_name");
                    String contactId = values.getAsString("s_contact_id");
                    String cuacc = values.getAsString("s_cuacc");
                    String orgCode = values.getAsString("s_orgcode");
                    String countStr = values.getAsString("s_tx_send_count");
                    // A missing count starts at 0 and an unparsable one leaves the new count at 1.
                    // Example: "5" becomes 6, which is above 5 and goes into the report.
                    if (countStr == null || countStr.isEmpty()) {
                        countStr = "0";
                    }
                    int resendCount = 1;
                    try {
                        resendCount = Integer.parseInt(countStr) + 1;
                    } catch (Exception ignored) {
                    }
                    String newSendCount = String.valueOf(resendCount);
                    if (resendCount > 5) {
                        String allChannels = deliveryStatusLine(values) + deliveryFlagsLine(values);
                        // Part counts are unboxed, so rows reaching this branch must carry
                        // ws_total_part and gcm_total_part; once one row is multipart, later
                        // report entries in the same call are tagged MultiPart too.
                        int wsTotalPart = values.getAsInteger("ws_total_part");
                        int gcmTotalPart = values.getAsInteger("gcm_total_part");
                        if (wsTotalPart > 1 || gcmTotalPart > 1) {
                            multipart = true;
                        }
                        // Seen tables are matched by substring against the comma list, so a name
                        // contained in an earlier one, e.g. "doc" after "doc_log", counts as
                        // already reported.
                        if (!lastTableName.contains(tableName)) {
                            lastTableName = lastTableName + "," + tableName;
                            errorReport.append(" ====");
                            errorReport.append(allChannels);
                            errorReport.append("==== ");
                            errorReport.append(multipart ? " MultiPart " : "  ");
                            errorReport.append(pkg);
                            errorReport.append(" / ");
                            errorReport.append(orgCode);
                            errorReport.append(" / ");
                            errorReport.append(cuacc);
                            errorReport.append(" / ");
                            errorReport.append(contactId);
                            errorReport.append(" Table:");
                            errorReport.append(tableName);
                            errorReport.append(" TXID:");
                            errorReport.append(txId);
                            errorReport.append("\n");
                        }
                    }
                    // reset delivery so the message is sent again
                    ContentValues updateTx = new ContentValues();
                    updateTx.put("s_tx_timestamp", AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0));
                    updateTx.put("s_tx_nanotime", String.valueOf(System.currentTimeMillis()));
                    updateTx.put("s_tx_send_count", newSendCount);
                    updateTx.put("any_delivered", "0");
                    AppLogger.logDebug(logTag, "check_S_Confirm reset ANY_DELIVERED");
                    AppState.lastTag = "";
                    // A failed update stops the loop and leaves later rows for the next call.
                    if (db.update("TB_OUT_BOUND", updateTx, "tx_id =? ", new String[]{txId}) <= 0) {
                        new AppState().addLogMessage("MsgBox Mark RESEND fail.... ");
                        break;
                    }
                    lastChangeTime = System.currentTimeMillis();
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
                String report = errorReport.toString();
                if (!report.isEmpty()) {
                    new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                            "S_Confirmed would be FAIL..... ", report, true, 0L, null, "N/A", -9, -9);
                }
            } else {
                count = 0;
            }
            cursor.close();
        } else {
            count = 0;
        }
        // Any found row clears AppState.hostName and AppState.lastTag.
        if (count > 0) {
            AppState.hostName = "";
            AppState.lastTag = "";
        }
        boolean refreshing = AppState.needsRefresh;
        if (count > 10) {
            PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).edit()
                    .putBoolean("PREF_FOUND_GCM_ERROR", true).apply();
        }
        busy = false;
        return count > 0;
    }

    /**
     * Builds both tables through AccountSyncHelper.recreateTable with the column clauses from
     * outboundColumnsSql and clientReadLogSql.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        AccountSyncHelper helper = new AccountSyncHelper();
        helper.recreateTable(database, "TB_OUT_BOUND", outboundColumnsSql());
        helper.recreateTable(database, "clientReadLog", clientReadLogSql());
    }

    /**
     * The parity of newVersion, not oldVersion, picks the path. Version 212 is even, so upgrading
     * to it drops both tables and every queued row before onCreate rebuilds them; after an
     * odd-version alterTable, onCreate still runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // even versions rebuild the tables, odd versions migrate them
        if (newVersion % 2 == 0) {
            database.execSQL("DROP TABLE IF EXISTS TB_OUT_BOUND");
            database.execSQL("DROP TABLE IF EXISTS clientReadLog");
        } else {
            AccountSyncHelper helper = new AccountSyncHelper();
            helper.alterTable(database, "TB_OUT_BOUND", outboundColumnsSql());
            helper.alterTable(database, "clientReadLog", clientReadLogSql());
        }
        onCreate(database);
    }

    /**
     * Runs only when busy and a pending refresh are clear, without setting busy. Unheld rows are
     * deleted in stages: client-read rows created over 2 minutes ago, upload and sys_upload rows
     * over 12 hours (43,200,000 ms), doc_control_log rows over 2 minutes, csgsys_ tables over 2
     * minutes, then rows with an empty tx_id, held or not. Each stage first checks that the
     * database is still open and returns otherwise. Any exception ends the deletes silently, and
     * vacuumIfDue then runs.
     */
    void cleanupExpired() {
        if (!busy && !AppState.needsRefresh) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                String[] readArgs = {String.valueOf(System.currentTimeMillis() - 120000L), "1"};
                if (!db.isOpen()) {
                    return;
                }
                db.delete("TB_OUT_BOUND", "HOLD_REASON ='' AND tx_time_created <? AND client_read =? ", readArgs);
                String[] uploadArgs = {"upload", "sys_upload", String.valueOf(System.currentTimeMillis() - 43200000L)};
                if (!db.isOpen()) {
                    return;
                }
                db.delete("TB_OUT_BOUND", "HOLD_REASON ='' AND ( tx_type =? OR tx_type =? ) AND tx_time_created <? ",
                        uploadArgs);
                String cutoff = String.valueOf(System.currentTimeMillis() - 120000L);
                String[] docArgs = {"doc_control_log", cutoff};
                if (!db.isOpen()) {
                    return;
                }
                db.delete("TB_OUT_BOUND",
                        "HOLD_REASON ='' AND s_common_tabname =? COLLATE NOCASE AND tx_time_created <? ", docArgs);
                // In LIKE the underscore matches any single character and COLLATE NOCASE ignores
                // case, so "csgsys_%" also matches names such as "CSGSYSX1".
                String[] sysArgs = {"csgsys_%", cutoff};
                if (!db.isOpen()) {
                    return;
                }
                db.delete("TB_OUT_BOUND",
                        "HOLD_REASON ='' AND s_common_tabname LIKE ? COLLATE NOCASE AND tx_time_created <? ", sysArgs);
                String[] emptyArgs = {""};
                if (!db.isOpen()) {
                    return;
                }
                db.delete("TB_OUT_BOUND", "tx_id =? ", emptyArgs);
                if (!db.isOpen()) {
                    return;
                }
                // an empty outbox resets the upload counters
                if (DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND", null, null) == 0L) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
                    // Before the reset, a non-zero PREF_USE_OLD_UPLOAD_COUNT is reported to the
                    // team log. The per-channel counters cleared below cover gcm, ws, xmpp slots 0
                    // to 3 and the X entry.
                    int useOldCount = prefs.getInt("PREF_USE_OLD_UPLOAD_COUNT", 0);
                    if (useOldCount > 0) {
                        String msgExtra = " kip dbUpMsg USE_OLD_UPLOAD_COUNT " + useOldCount;
                        new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
                                msgExtra, "", true, 0L, null, "", -9, -9);
                    }
                    prefs.edit().putInt("PREF_USE_OLD_UPLOAD_COUNT", 0).apply();
                    prefs.edit().putInt("UPgcmHAS_DELI", 0).apply();
                    prefs.edit().putInt("UPgcmHAS_SC", 0).apply();
                    prefs.edit().putInt("UPgcmHAS_AC", 0).apply();
                    prefs.edit().putInt("UPwsHAS_DELI", 0).apply();
                    prefs.edit().putInt("UPwsHAS_SC", 0).apply();
                    prefs.edit().putInt("UPwsHAS_AC", 0).apply();
                    for (int slot = 0; slot < 4; slot++) {
                        String idx = String.valueOf(slot);
                        prefs.edit().putInt("UPxmpp" + idx + "HAS_Q", 0).apply();
                        prefs.edit().putInt("UPxmpp" + idx + "HAS_DELI", 0).apply();
                        prefs.edit().putInt("UPxmpp" + idx + "HAS_SC", 0).apply();
                        prefs.edit().putInt("UPxmpp" + idx + "HAS_AC", 0).apply();
                    }
                    prefs.edit().putInt("UPxmpp" + "X" + "HAS_Q", 0).apply();
                    prefs.edit().putInt("UPxmpp" + "X" + "HAS_DELI", 0).apply();
                    prefs.edit().putInt("UPxmpp" + "X" + "HAS_SC", 0).apply();
                    prefs.edit().putInt("UPxmpp" + "X" + "HAS_AC", 0).apply();
                }
                // clientReadLog keeps entries for an hour here, longer than the 30 minutes
                // insertClientRead trims to.
                String[] logArgs = {String.valueOf(System.currentTimeMillis() - 3600000L)};
                if (!db.isOpen()) {
                    return;
                }
                db.delete(clientReadLogTable, "s_create_timestamp <? ", logArgs);
                boolean refreshing = AppState.needsRefresh;
            } catch (Exception e) {
            }
            vacuumIfDue();
        }
    }

    /**
     * Runs only when busy and a pending refresh are clear and the window set by insertUploadByGid
     * is still open. Each run extends the window by 15,000 ms, so calls less than 15 seconds apart
     * keep it open indefinitely. It deletes retry rows whose s_tx_nanotime is more than 60,000 ms
     * old and bumps the MsgBox counter even when nothing was deleted.
     */
    void purgeDescending() {
        if (!busy && !AppState.needsRefresh) {
            if (descendingPurgeUntil < System.currentTimeMillis()) {
                return;
            }
            descendingPurgeUntil = System.currentTimeMillis() + 15000L;
            if (getWritableDatabase().delete("TB_OUT_BOUND", "descending_tx_type =? AND s_tx_nanotime <?  ",
                    new String[]{"1", String.valueOf(System.currentTimeMillis() - 60000L)}) > 0L) {
                lastChangeTime = System.currentTimeMillis();
            }
            AccountSyncHelper.incrementCounter(AppState.getAppContext(), "MsgBox", "TB_OUT_BOUND");
            boolean refreshing = AppState.needsRefresh;
        }
    }

    /**
     * Closes the database only when busy is clear and 15,000 ms have passed since lastChangeTime,
     * then restarts that timer so the next close waits again. The next getWritableDatabase call
     * reopens it.
     */
    void closeIfIdle() {
        if (busy) {
            return;
        }
        if (System.currentTimeMillis() < lastChangeTime + 15000L) {
            return;
        }
        lastChangeTime = System.currentTimeMillis();
        getWritableDatabase().close();
    }

    /**
     * Lists rows for a status view: mode 1 send_status "40", mode 3 send_status "50" and
     * read_status "U", mode 77 not app confirmed, anything else every row. txType does not filter
     * rows; when it is "upload" each entry also shows send count times data length and the ws and
     * gcm part counts. Entries are numbered from 1 and end with the transaction time and a blank
     * line.
     */
    String buildStatusReport(String txType, int mode) {
        SQLiteDatabase db = getWritableDatabase();
        String where;
        String[] whereArgs;
        if (mode == 1) {
            whereArgs = new String[]{"40"};
            where = "send_status =? ";
        } else if (mode == 3) {
            whereArgs = new String[]{"50", "U"};
            where = "send_status =? AND read_status =? ";
        } else if (mode == 77) {
            whereArgs = new String[]{"0"};
            where = "s_a_confirmed =? ";
        } else {
            where = null;
            whereArgs = null;
        }
        Cursor cursor = db.query("TB_OUT_BOUND", null, where, whereArgs, null, null, null);
        String report = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                AppLogger formatter = new AppLogger();
                report = "";
                int index = 0;
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    "1".equals(values.getAsString("client_read"));
                    String aConfFlags;
                    if ("1".equals(values.getAsString("s_a_confirmed"))) {
                        aConfFlags = "ac ";
                    } else {
                        aConfFlags = "a? ";
                    }
                    if ("1".equals(values.getAsString("a_conf_gcm_got"))) {
                        aConfFlags = aConfFlags + "GcmServerFlag";
                    }
                    if ("1".equals(values.getAsString("s_conf_of_got"))) {
                        aConfFlags = aConfFlags + "O";
                    }
                    if ("1".equals(values.getAsString("s_conf_ej_got"))) {
                        aConfFlags = aConfFlags + "E";
                    }
                    if ("1".equals(values.getAsString("s_conf_ws_got"))) {
                        aConfFlags = aConfFlags + "WCsgServer0";
                    }
                    String sConfFlags = "(" + values.getAsString("s_conf_seq") + ")-> "
                            + ("1".equals(values.getAsString("s_conf")) ? "sc " : "s? ");
                    String deliFlags;
                    if ("1".equals(values.getAsString("gcm_deli"))) {
                        deliFlags = "GcmServerFlag";
                    } else {
                        deliFlags = "";
                    }
                    if ("1".equals(values.getAsString("ej_deli"))) {
                        deliFlags = deliFlags + "E";
                    }
                    if ("1".equals(values.getAsString("of_deli"))) {
                        deliFlags = deliFlags + "O";
                    }
                    if ("1".equals(values.getAsString("ws_deli"))) {
                        deliFlags = deliFlags + "WCsgServer0";
                    }
                    if ("1".equals(values.getAsString("s_conf_gcm_got"))) {
                        sConfFlags = sConfFlags + "GcmServerFlag";
                    }
                    if ("1".equals(values.getAsString("s_conf_of_got"))) {
                        sConfFlags = sConfFlags + "O";
                    }
                    if ("1".equals(values.getAsString("s_conf_ej_got"))) {
                        sConfFlags = sConfFlags + "E";
                    }
                    if ("1".equals(values.getAsString("s_conf_ws_got"))) {
                        sConfFlags = sConfFlags + "WCsgServer0";
                    }
                    values.getAsString("tx_type");
                    String pkgStr = values.getAsString("package_name");
                    // The package loses its com.solverex. prefix for display, and the WHO line is
                    // left out only when both cuacc and org code are null.
                    String pkg = pkgStr != null ? pkgStr.replace("com.solverex.", "") : "";
                    String contactId = values.getAsString("s_contact_id");
                    String cuacc = values.getAsString("s_cuacc");
                    String company = values.getAsString("s_orgcode");
                    String who = cuacc == null && company == null ? ""
                            : " WHO:" + contactId + "/" + cuacc + "/" + company + "/" + pkg + "\n";
                    String tabName = values.getAsString("s_common_tabname");
                    String funcName = values.getAsString("s_function");
                    String inumber = values.getAsString("s_code_inumber");
                    String inumberLine = inumber == null ? "" : "    CodeINum : " + inumber + "\n";
                    String debugMsg = values.getAsString("s_debug_msg");
                    String debugLine = debugMsg == null ? "" : "    Debug msg : " + debugMsg + "\n";
                    String gid = values.getAsString("s_gid");
                    String saveTime = values.getAsString("s_save_timestamp_upd_edit");
                    String txId = values.getAsString("tx_id");
                    String txTimestamp = values.getAsString("s_tx_timestamp");
                    String nanoTime = values.getAsString("s_tx_nanotime");
                    // A missing nano time becomes "0" so Long.parseLong does not throw on it; a
                    // non-numeric value still would.
                    if (nanoTime == null || nanoTime.isEmpty()) {
                        nanoTime = "0";
                    }
                    long nanoValue = Long.parseLong(nanoTime);
                    TimeUnit.MILLISECONDS.convert(nanoValue, TimeUnit.NANOSECONDS);
                    if (txTimestamp != null) {
                        // The transaction timestamp is reformatted through
                        // AppLogger.formatTimestamp when present.
                        txTimestamp = formatter.formatTimestamp(txTimestamp, 6, 1);
                    }
                    values.getAsString("got_msg_from");
                    String uploadField = values.getAsString("_plain_app_upload_field");
                    int dataLen;
                    if (uploadField != null) {
                        dataLen = uploadField.length();
                    } else {
                        dataLen = 0;
                    }
                    String jsonData = values.getAsString("_s_jdata");
                    if (jsonData != null) {
                        dataLen += jsonData.length();
                    }
                    // Example: send count "2" with 300 characters of data gives "(2 x 300 bytes)"
                    // in the table line.
                    String sendCount = values.getAsString("s_tx_send_count");
                    String tableLine;
                    if ("upload".equals(txType)) {
                        String uploadInfo = "(" + sendCount + " x " + String.valueOf(dataLen) + " bytes)";
                        tableLine = " TAB:" + tabName + " FUNC:" + funcName + " " + uploadInfo + "\n";
                    } else {
                        tableLine = " TAB:" + tabName + " FUNC:" + funcName + " \n";
                    }
                    String wsParts = values.getAsString("ws_total_part");
                    String gcmParts = values.getAsString("gcm_total_part");
                    String wsLine;
                    String gcmLine;
                    if ("upload".equals(txType)) {
                        // For upload rows the part columns are trimmed directly, so they must not
                        // be null.
                        wsLine = "     (Ws " + wsParts.trim() + " parts)";
                        gcmLine = "(GCM   " + gcmParts.trim() + "   parts)\n";
                    } else {
                        wsLine = "";
                        gcmLine = "";
                    }
                    index++;
                    report = report + String.valueOf(index).trim() + ". " + tableLine + wsLine + gcmLine + inumberLine
                            + " GID:" + gid + " time:" + saveTime + debugLine + who + "     TXID:" + txId
                            + "\n     " + txTimestamp + "\n\n";
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        boolean refreshing = AppState.needsRefresh;
        return report;
    }

    /**
     * Skips while busy. Otherwise deletes rows with an empty tx_id and every row of type upload,
     * req, sys_req or sys_upload, held rows included; rows of any other type remain.
     */
    void purgeAll() {
        if (busy) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.delete("TB_OUT_BOUND", "tx_id =? ", new String[]{""});
        db.delete("TB_OUT_BOUND", "tx_type =? ", new String[]{"upload"});
        db.delete("TB_OUT_BOUND", "tx_type =? ", new String[]{"req"});
        db.delete("TB_OUT_BOUND", "tx_type =? ", new String[]{"sys_req"});
        db.delete("TB_OUT_BOUND", "tx_type =? ", new String[]{"sys_upload"});
        AccountSyncHelper.incrementCounter(AppState.getAppContext(), "MsgBox", "TB_OUT_BOUND");
        boolean refreshing = AppState.needsRefresh;
    }

    /**
     * Column clause for clientReadLog, closed with ")". s_create_timestamp is TEXT, so the
     * millisecond values written to it are stored and compared as text.
     */
    private String clientReadLogSql() {
        return "tx_id TEXT DEFAULT '',s_gid TEXT DEFAULT '',s_create_timestamp TEXT DEFAULT '',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    private void recordDelivery(int serverIndex, String packageName, String cuacc, String contactId,
            String companyCode, String txId) {
    }

    void refreshSettings() {
    }

    void runMaintenance(boolean forceClear, boolean doVacuum, boolean trimDescending, boolean resyncStatus) {
    }

    void purgeUnheldRetention() {
    }

    public void onPeriodic() {
    }
}
