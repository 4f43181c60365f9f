package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileDb extends SQLiteOpenHelper {
    /**
     * Set while sign-in, sign-out or cursor loading is in progress; closeDbThrottled and maintain
     * return early while it is true, and loadUserCursors closes the database only if it was false
     * on entry. Callers that hold it save the old value and restore it afterwards, so nested
     * holders keep it set. Static, so every instance of this helper shares it.
     */
    private static boolean busy;
    /**
     * Set after a write that changes tb_user_main1, so the next findUser, validUser or
     * getUserListString call drops the cached cursors and reloads them. loadUserCursors resets it,
     * and clearCursors resets it only when it actually closes the cursors.
     */
    private static boolean cacheStale;
    /**
     * Walk guards: getUserListString, validUser and findUser each set one of these while they
     * iterate over the shared cursors, so a clearCursors reached during the walk leaves the
     * cursors open instead of closing them underneath it.
     */
    private static boolean listing;
    private static boolean validating;
    private static boolean querying;
    /**
     * Cursor over every row of tb_user_main1, used for lookups by user id, package and org. It is
     * static and shared, so a walk by one caller moves the position that others see; each walker
     * starts with moveToFirst. loadUserCursors creates it lazily and clearCursors drops it.
     */
    static Cursor allUsersCursor;
    /**
     * Cursor over only the rows whose secure_key is not empty; findUser searches it when looking a
     * user up by secure key.
     */
    static Cursor secureKeyCursor;
    private static boolean initialized = true;
    /**
     * Delay in milliseconds that getEncryptionKeys and getSecureKey raise by 300 whenever a query
     * returns no cursor, until it reaches 3000 or more (1000, 1300, ... 2800, 3100, then no
     * further). Any query that does return a cursor resets it to 1000.
     */
    private static long retryDelayMs = 1000L;
    /**
     * Cache of distinct org codes filled by getOrgCodes. Inserts replace it with an empty list,
     * which makes the next getOrgCodes call query again; a non-empty cache is returned as is,
     * whatever flag that later call passes.
     */
    private static ArrayList<String> orgCodeCache = new ArrayList<>();
    /**
     * Time in milliseconds of the last close done by closeDbThrottled, which keeps closes at least
     * 15000 ms apart.
     */
    private static long lastCloseMs = 0L;
    /**
     * Values sent as EncEmail, EncPassword, EncOrgCode, EncPara and Checksum in the sign-in
     * parameters that SignInRequest.buildParamsJson builds.
     */
    private String encEmail;
    private String encPassword;
    private String encOrgCode;
    private String encPara;
    private String checksum;
    private final String logTag = "dbUserProfile";
    /**
     * Column names of tb_user_main1 kept as constants; processSignInResponse uses
     * signinKeyTimestampColumn to stamp the time a new secure key was issued.
     */
    private final String signinTicketColumn = "signin_ticket";
    private final String signinRsaKeyColumn = "signin_rsa_key";
    private final String signinKeyTimestampColumn = "signinkeytimestamp";
    private final String signinKeyExpireColumn = "signinkeyexpire";
    private final String signinResultColumn = "signin_result";
    private final String signinKeyResultColumn = "signin_key_result";
    private final String lostPwResultColumn = "lost_pw_result";
    private final String orgIdleReconnectColumn = "org_idle_reconnect_sec";
    private int pollLimit = 100;
    /**
     * Context given to the constructor, used for the files directory, preferences, broadcasts and
     * the helper objects this class creates.
     */
    private Context appContext;

    /**
     * Opens the database "cloudreportuserprofile" at schema version 137. Because 137 is odd, an
     * upgrade from an older version takes the alter branch of onUpgrade and keeps the existing
     * rows. When either shared cursor is missing, the constructor loads both at once, so lookups
     * can start without a separate call.
     */
    public UserProfileDb(Context context) {
        super(context, "cloudreportuserprofile", null, 137);
        this.appContext = context;
        initialized = false;
        if (allUsersCursor == null || secureKeyCursor == null) {
            loadUserCursors();
        }
    }

    /**
     * Builds tb_user_main1 from the column list in buildCreateTableSql through
     * AccountSyncHelper.recreateTable, and seeds the default row only when the table is empty. It
     * works on the database object it is given, and so does ensureDefaultUser, because calling
     * getWritableDatabase from inside onCreate would re-enter the helper while it is still opening
     * and fail.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String cs = buildCreateTableSql();
        AccountSyncHelper asgh2 = new AccountSyncHelper();
        asgh2.recreateTable(db, "tb_user_main1", cs);
        // A table that already holds rows keeps them and gets no default row or reconnect repair
        // here.
        if (DatabaseUtils.queryNumEntries(db, "tb_user_main1", null, null) == 0) {
            ensureDefaultUser(db);
        }
    }

    /**
     * Both branches end in onCreate, which runs recreateTable on the result and seeds the default
     * row if the table is then empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // even versions rebuild the table from scratch, odd versions only alter it
        if (newVersion % 2 == 0) {
            db.execSQL("DROP TABLE IF EXISTS tb_user_main1");
            // Dropping the table removes every user row, so the signed-in list and the pending add
            // entry in preferences are blanked too, leaving no entries that name users the table
            // no longer holds.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            sharedPref.edit().putString("PREF_SIGN_IN_CUACC_IN_DEVICE", "").apply();
            sharedPref.edit().putString("PREF_PLEASE_ADD_CUACC_SIGN_IN", "").apply();
        } else {
            String cs = buildCreateTableSql();
            AccountSyncHelper asgh2 = new AccountSyncHelper();
            asgh2.alterTable(db, "tb_user_main1", cs);
        }
        onCreate(db);
    }

    /**
     * Returns the column definitions of tb_user_main1 rather than a full CREATE statement: there
     * is no table name or opening bracket, but a closing bracket follows the _id primary key.
     * recreateTable and alterTable receive it together with the table name. Defaults matter: a new
     * row gets 'csgaccount' in the identity and ticket columns, '' in secure_key and 1800 in
     * org_idle_reconnect_sec unless the insert supplies values. A new column has to be added here
     * and the version in the constructor changed, so that onUpgrade runs.
     */
    private String buildCreateTableSql() {
        return "s_orgcode TEXT DEFAULT 'csgaccount', s_cuacc TEXT DEFAULT 'csgaccount', package_name TEXT DEFAULT 'csgaccount', s_contact_id TEXT DEFAULT '',USER_NEED_LAN_WS TEXT DEFAULT '',USER_STRICT_LAN_WS TEXT DEFAULT '',USER_STRICT_CHECK_WIFI TEXT DEFAULT '',USER_CHECK_WIFI_STRICT_PASS TEXT DEFAULT '1',USER_WIFI_STRICT_TX_TYPE TEXT DEFAULT '',USER_STRICT_WIFI_LIST TEXT DEFAULT '',USER_STRICT_WIFI_SSID_LIST TEXT DEFAULT '',USER_STRICT_WIFI_BSSID_LIST TEXT DEFAULT '',USER_STRICT_CHECK_HOST TEXT DEFAULT '',USER_CHECK_HOST_STRICT_PASS TEXT DEFAULT '1',USER_HOST_STRICT_TX_TYPE TEXT DEFAULT '',USER_STRICT_LAN_WS_HOST_NAME_LIST TEXT DEFAULT '',role_list TEXT DEFAULT '',wait_confirm TEXT , orgcode_list TEXT DEFAULT 'csgaccount', cuacc_skid TEXT DEFAULT 'csgaccount', s_user_role_role TEXT DEFAULT '',s_org_bill_break_point_day TEXT DEFAULT '',s_is_csg_free_member TEXT DEFAULT '0',enc_ver TEXT DEFAULT '1',enc_cuacc TEXT , org_skid TEXT , s_language TEXT DEFAULT 'EN', version_code TEXT , version_name TEXT , serial_no TEXT , org_logo_file_name TEXT , ochecksum TEXT , echecksum TEXT , permission_level TEXT , s_lati TEXT , s_longi TEXT , s_alti TEXT , s_speed TEXT , default_company TEXT , xsact_suffix TEXT DEFAULT '----', db_suffix TEXT DEFAULT '----', hardware_number TEXT , profile_file_suffix TEXT DEFAULT '----', profile_is_org_admin_acc TEXT , txtAppResponseTo TEXT , pw TEXT , erp_list TEXT , ReqTicketId TEXT DEFAULT 'csgaccount', UserServerTicketId TEXT DEFAULT 'csgaccount', ReTicketId TEXT DEFAULT 'csgaccount', InTicketId TEXT DEFAULT 'csgaccount', GetDbTicketId TEXT DEFAULT 'csgaccount', FileUpTicketId TEXT DEFAULT 'csgaccount', FileDownTicketId TEXT DEFAULT 'csgaccount', ChatUpTicketId TEXT DEFAULT 'csgaccount', ChatDownTicketId TEXT DEFAULT 'csgaccount', CheckTicketId TEXT DEFAULT 'csgaccount', CrossCheckTicketId TEXT DEFAULT 'csgaccount', secure_key TEXT DEFAULT '',user_just_block_local_storage_ui TEXT DEFAULT '0',user_local_storage_orgcode_list TEXT DEFAULT '',user_just_block_acc_robot_ui TEXT DEFAULT '0',user_acc_robot_orgcode_list TEXT DEFAULT '',user_forced_sign_out TEXT DEFAULT '',app_last_update TEXT , app_installer TEXT , clear_client_storage TEXT DEFAULT '0',expired_date TEXT , created_datetime TEXT , access_datetime TEXT , user_id_for_qr TEXT , signin_ticket TEXT , signin_rsa_key TEXT , signinkeytimestamp TEXT DEFAULT '',signinkeyexpire TEXT , signin_result INTEGER DEFAULT 0,signin_key_result INTEGER DEFAULT 0,lost_pw_result INTEGER DEFAULT 0,ec_id TEXT DEFAULT 'DEFAULT',ec_us_sg TEXT , ec_req TEXT , ec_dn TEXT , ec_up TEXT , ec_svlog TEXT , ec_errlog TEXT , ec_csum TEXT , ec_cc TEXT , ec_getk TEXT , ec_upxk TEXT , ec_dnxk TEXT , ec_msxk TEXT , org_idle_reconnect_sec INTEGER DEFAULT 1800,user_defined_enc_type TEXT DEFAULT '_aes',user_defined_key TEXT DEFAULT '',use_which_enc TEXT DEFAULT 'txtAppName',user_enc_type TEXT DEFAULT '',active_user_enc TEXT DEFAULT '',user_enc_split_mode TEXT DEFAULT '',user_aes_k TEXT DEFAULT '',user_pub_k TEXT DEFAULT '',user_priv_k TEXT DEFAULT '',user_p12 TEXT DEFAULT '',user_algor TEXT DEFAULT '',user_salt TEXT DEFAULT '',user_salt0 TEXT DEFAULT '',user_salt1 TEXT DEFAULT '',user_salt2 TEXT DEFAULT '',user_last_sync_nanotime TEXT DEFAULT '',forced_sign_in TEXT DEFAULT '0',need_phone_act TEXT DEFAULT '0',use_test_server TEXT DEFAULT '0',full_crosscheck TEXT DEFAULT '0',crosscheck_prob TEXT DEFAULT '1',show_testing_row TEXT DEFAULT '0',tx_id TEXT , _id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    /**
     * Applies a sign-in result delivered in a Bundle: s_quest_num serves as the transaction id and
     * ja_list_data as the JSON array of reply rows. iResult is passed as 1, so the failure branch
     * of processSignInResponse is not taken. A missing ja_list_data defaults to "", which the
     * JSONArray constructor rejects, so the method returns -22, as it does for any malformed JSON.
     */
    int updateUserByBundle(ContentValues cvUser, Bundle b) {
        try {
            return processSignInResponse("CsgProvider.SIGN_IN_RESULT", b.getString("s_quest_num"), 1, -1, cvUser, null, new JSONArray(b.getString("ja_list_data", "")));
        } catch (JSONException e) {
            return -22;
        }
    }

    /**
     * Resets the shared busy flag, after which closeDbThrottled and maintain no longer skip their
     * close.
     */
    static void clearBusy() {
        busy = false;
    }

    /**
     * Creates or refreshes the row for one package, user id and org and returns that row's secure
     * key. It returns "" when the input lacks a usable user id, org or package, or when the write
     * fails. With no matching row it inserts one with a new key; with exactly one it writes the
     * row back through copyValuesForPackage and returns the key the row already had; with several
     * it deletes them all and inserts a single fresh row. insOrgCode is only the org added to the
     * localstorage org list; the row's own org comes from s_orgcode.
     */
    String autoCreateUser(ContentValues cs1, String insOrgCode) {
        String securekey;
        String dms = cs1.getAsString("s_contact_id");
        String dms2 = cs1.getAsString("s_cuacc");
        String sOrgCode = cs1.getAsString("s_orgcode");
        String sPackage = cs1.getAsString("package_name");
        if (insOrgCode == null) insOrgCode = "";
        // pickAccountKey names the column to match (account or contact id) and whichUserId gives
        // the value to bind to it; an empty value or the U_R_NOT_SPECIFIED_CUACC_OR_CONID marker
        // means neither id is usable, and every method in this class rejects both.
        String useWhichID = AppLogger.pickAccountKey("autoCreateUserIfNotFound", dms2, dms);
        String sWhichID = AppLogger.whichUserId("autoCreateUserIfNotFound", dms2, dms);
        boolean isAcc = true;
        if (sWhichID.isEmpty())
            isAcc = false;
        else if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) isAcc = false;
        if (isAcc && (sOrgCode == null || sOrgCode.isEmpty())) isAcc = false;
        if (isAcc && (sPackage == null || sPackage.isEmpty())) isAcc = false;
        if (isAcc) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv2UpdateToDb = new ContentValues();
            // Creation time in GMT from AppState.formatDateTime; only an inserted row stores it.
            String insCreatedDatetime = AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);
            // The trimmed values go into both the row and the lookup, so " Pkg " and "Pkg" name
            // the same row; the contact id is stored untrimmed.
            sPackage = sPackage.trim();
            dms2 = dms2.trim();
            sOrgCode = sOrgCode.trim();
            cv2UpdateToDb.put("s_contact_id", dms);
            cv2UpdateToDb.put("s_cuacc", dms2);
            cv2UpdateToDb.put("s_orgcode", sOrgCode);
            cv2UpdateToDb.put("package_name", sPackage);
            cv2UpdateToDb.put("created_datetime", insCreatedDatetime);
            ContentValues cv2UpdateToDb2 = copyValuesForPackage(sPackage, cv2UpdateToDb, insOrgCode);
            // The key is the package name, "@" and a random UUID, for example "com.example.app@"
            // followed by 36 characters; only an inserted row receives it.
            securekey = sPackage + "@" + UUID.randomUUID().toString();
            AppLogger.logDebug(logTag, "USER_SECURE_KEY autoCreateUserIfNotFound");
            cv2UpdateToDb2.put("secure_key", securekey);
            // All three columns compare with COLLATE NOCASE, so rows that differ only in letter
            // case count as the same user, and that is how several rows can match below.
            String whereClause = "package_name =?  COLLATE NOCASE AND " + useWhichID + " =?  COLLATE NOCASE AND s_orgcode =?  COLLATE NOCASE ";
            String[] arrayWhereValues = new String[]{sPackage, sWhichID, sOrgCode};
            Cursor c = db.query("tb_user_main1", null, whereClause, arrayWhereValues, null, null, null);
            long l2;
            switch (c.getCount()) {
                case 0:
                    try {
                        // _id is removed so AUTOINCREMENT assigns the key; a constraint failure
                        // raises SQLiteConstraintException, and both that and a non-positive row
                        // id end in a log entry and an empty key.
                        cv2UpdateToDb2.remove("_id");
                        l2 = db.insertOrThrow("tb_user_main1", null, cv2UpdateToDb2);
                        if (l2 > 0) {
                            // A new row may bring a new org code, so the org cache is emptied and
                            // the cursors are marked stale for the next lookup.
                            orgCodeCache = new ArrayList<>();
                            cacheStale = true;
                            AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
                        } else {
                            AccountSyncHelper asgh = new AccountSyncHelper();
                            File path = appContext.getFilesDir();
                            // The log records the free space of the app files directory together
                            // with the failed insert.
                            long freespace = (new File(path.getAbsoluteFile().toString())).getFreeSpace();
                            String freespaceString = (new AccountSyncHelper()).formatByteSize(freespace);
                            asgh.writeTeamLog(false, appContext, true, "msg_team_1", "jordan dbUseProfile InsertIfNotFound fail ", "internal free space: " + freespaceString, true, 0L, null, "", -1, -1);
                            securekey = "";
                        }
                    } catch (SQLiteConstraintException e) {
                        AccountSyncHelper asgh = new AccountSyncHelper();
                        File path = appContext.getFilesDir();
                        long freespace = (new File(path.getAbsoluteFile().toString())).getFreeSpace();
                        String freespaceString = (new AccountSyncHelper()).formatByteSize(freespace);
                        asgh.writeTeamLog(false, appContext, true, "msg_team_1", " dbUserProfile insert db exception error." + e.getMessage(), "internal free space: " + freespaceString, true, 0L, null, "", -1, -1);
                        securekey = "";
                    }
                    break;
                case 1:
                    if (c.moveToFirst()) {
                        ContentValues cv2UpdateToDb3 = new ContentValues();
                        // The whole row, _id and secure_key included, is copied and written back
                        // after copyValuesForPackage, so only the localstorage org list and UI
                        // flag can change; the key returned is the stored one, not the UUID made
                        // above.
                        DatabaseUtils.cursorRowToContentValues(c, cv2UpdateToDb3);
                        cv2UpdateToDb3 = copyValuesForPackage(sPackage, cv2UpdateToDb3, insOrgCode);
                        l2 = db.update("tb_user_main1", cv2UpdateToDb3, whereClause, arrayWhereValues);
                        if (l2 > 0) {
                            securekey = cv2UpdateToDb3.getAsString("secure_key");
                            AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
                            cacheStale = true;
                        } else {
                            securekey = "";
                        }
                    } else securekey = "";
                    break;
                default:
                    // Every duplicate is removed and one new row with a new key takes their place;
                    // tickets, suffixes and keys stored in the removed rows are lost.
                    db.delete("tb_user_main1", whereClause, arrayWhereValues);
                    AppLogger.logDebug(logTag, " autoCreateUserIfNotFound delete user " + sWhichID + " / " + sOrgCode + " / " + sPackage);
                    try {
                        cv2UpdateToDb2.remove("_id");
                        l2 = db.insertOrThrow("tb_user_main1", null, cv2UpdateToDb2);
                        if (l2 > 0) {
                            orgCodeCache = new ArrayList<>();
                            cacheStale = true;
                            AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
                        } else {
                            AccountSyncHelper asgh = new AccountSyncHelper();
                            File path = appContext.getFilesDir();
                            long freespace = (new File(path.getAbsoluteFile().toString())).getFreeSpace();
                            String freespaceString = (new AccountSyncHelper()).formatByteSize(freespace);
                            asgh.writeTeamLog(false, appContext, true, "msg_team_1", "jordan dbUseProfile InsertIfNotFound fail 2 ", "internal free space: " + freespaceString, true, 0L, null, "", -1, -1);
                            securekey = "";
                        }
                    } catch (SQLiteConstraintException e) {
                        AccountSyncHelper asgh = new AccountSyncHelper();
                        File path = appContext.getFilesDir();
                        long freespace = (new File(path.getAbsoluteFile().toString())).getFreeSpace();
                        String freespaceString = (new AccountSyncHelper()).formatByteSize(freespace);
                        asgh.writeTeamLog(false, appContext, true, "msg_team_1", " dbUserProfile insert db exception error." + e.getMessage(), "internal free space: " + freespaceString, true, 0L, null, "", -1, -1);
                        securekey = "";
                    }
                    break;
            }
            // The cursor is closed after every branch of the switch.
            c.close();
        } else securekey = "";
        return securekey;
    }

    /**
     * Adds the default row when no row has package_name exactly "csgaccount"; this comparison is
     * case-sensitive, unlike most lookups in this class.
     */
    void ensureDefaultUserExists() {
        long l = DatabaseUtils.queryNumEntries(getWritableDatabase(), "tb_user_main1", "package_name =? ", new String[]{"csgaccount"});
        if (l == 0) insertDefaultUser(getWritableDatabase());
    }

    /**
     * Used by onCreate with the database being created: adds the default row if it is missing,
     * then lifts any org_idle_reconnect_sec below 5 back to 1800.
     */
    private void ensureDefaultUser(SQLiteDatabase db) {
        DatabaseUtils.queryNumEntries(db, "tb_user_main1", null, null);
        String where = "package_name =? ";
        String[] arrayWhereValues = new String[]{"csgaccount"};
        long l = DatabaseUtils.queryNumEntries(db, "tb_user_main1", where, arrayWhereValues);
        if (l == 0) insertDefaultUser(db);
        ContentValues cs1 = new ContentValues();
        cs1.put("org_idle_reconnect_sec", 1800);
        where = "org_idle_reconnect_sec <5 ";
        arrayWhereValues = new String[]{};
        long l2 = db.update("tb_user_main1", cs1, where, arrayWhereValues);
        if (l2 > 0) {
            AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
            cacheStale = true;
            AccountSyncHelper asgh3 = new AccountSyncHelper();
            asgh3.writeTeamLog(false, appContext, true, "msg_team_1", "dbUserProfile insertDefault() ORG_IDLE_TIME_UNTIL_RECONNECT_SEC ", "", true, 0L, new ContentValues(), "", -9, -9);
        }
    }

    /**
     * Deletes any existing default rows first, so the insert leaves exactly one, then inserts the
     * putDefaultValues set plus reconnect interval, hardware number and language. It returns the
     * values it tried to insert, without _id, whether or not the insert worked.
     */
    private ContentValues insertDefaultUser(SQLiteDatabase db) {
        String whereClause = "package_name =? ";
        String[] arrayWhereValues = new String[]{"csgaccount"};
        db.delete("tb_user_main1", whereClause, arrayWhereValues);
        // The counter is bumped after the delete even when no row was deleted.
        AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
        ContentValues cs = new ContentValues();
        putDefaultValues(cs);
        cs.put("org_idle_reconnect_sec", 1800);
        cs.put("hardware_number", "0");
        cs.put("s_language", "EN");
        try {
            cs.remove("_id");
            long l = db.insertOrThrow("tb_user_main1", null, cs);
            if (l <= 0) {
                AccountSyncHelper asgh = new AccountSyncHelper();
                File path = appContext.getFilesDir();
                long freespace = (new File(path.getAbsoluteFile().toString())).getFreeSpace();
                String freespaceString = (new AccountSyncHelper()).formatByteSize(freespace);
                asgh.writeTeamLog(false, appContext, true, "msg_team_1", "jordan dbUseProfile insertDefault fail ", "internal free space: " + freespaceString, true, 0L, null, "", -1, -1);
            } else {
                orgCodeCache = new ArrayList<>();
                AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
                cacheStale = true;
            }
        } catch (SQLiteConstraintException e) {
            AccountSyncHelper asgh = new AccountSyncHelper();
            File path = appContext.getFilesDir();
            long freespace = (new File(path.getAbsoluteFile().toString())).getFreeSpace();
            String freespaceString = (new AccountSyncHelper()).formatByteSize(freespace);
            asgh.writeTeamLog(false, appContext, true, "msg_team_1", " dbUserProfile insert db exception error." + e.getMessage(), "internal free space: " + freespaceString, true, 0L, null, "", -1, -1);
        }
        return cs;
    }

    /**
     * Fills the identity columns with the default values and every ticket column with the same
     * push token. The token is AppState.pendingLabel, loaded from the saved token preference while
     * still empty. findUser and validUser also call this to build default values that are returned
     * without being stored.
     */
    private void putDefaultValues(ContentValues cs) {
        cs.put("package_name", "csgaccount");
        cs.put("s_contact_id", "csgaccount");
        cs.put("s_cuacc", "csgaccount");
        cs.put("s_orgcode", "csgaccount");
        cs.put("org_skid", "-csgacc-");
        cs.put("cuacc_skid", "csgaccount");
        cs.put("db_suffix", "csgaccount");
        cs.put("xsact_suffix", "csgaccount");
        if (AppState.pendingLabel.isEmpty()) {
            AppState.pendingLabel = (PreferenceManager.getDefaultSharedPreferences(appContext)).getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
        }
        if (AppState.pendingLabel.isEmpty()) {
            AppLogger.logDebug(logTag, "sTokenSaved=N_A");
        }

        // A token carrying the failure marker triggers a new token request; its return value is
        // discarded, and the ticket columns below use AppState.pendingLabel as it stands after
        // that call.
        if (AppState.pendingLabel.contains("?failtogetgcmtoken")) {
            _MyService.getFcmToken("u1", AppState.getAppContext()).isEmpty();
        }
        // With no token at all, the eleven ticket columns all get the literal failure text.
        if (AppState.pendingLabel.isEmpty()) {
            cs.put("UserServerTicketId", "fail_to_get_gcmtkoen");
            cs.put("ReqTicketId", "fail_to_get_gcmtkoen");
            cs.put("ReTicketId", "fail_to_get_gcmtkoen");
            cs.put("InTicketId", "fail_to_get_gcmtkoen");
            cs.put("GetDbTicketId", "fail_to_get_gcmtkoen");
            cs.put("FileUpTicketId", "fail_to_get_gcmtkoen");
            cs.put("FileDownTicketId", "fail_to_get_gcmtkoen");
            cs.put("ChatUpTicketId", "fail_to_get_gcmtkoen");
            cs.put("ChatDownTicketId", "fail_to_get_gcmtkoen");
            cs.put("CheckTicketId", "fail_to_get_gcmtkoen");
            cs.put("CrossCheckTicketId", "fail_to_get_gcmtkoen");
        } else {
            cs.put("UserServerTicketId", AppState.pendingLabel);
            cs.put("ReqTicketId", AppState.pendingLabel);
            cs.put("ReTicketId", AppState.pendingLabel);
            cs.put("InTicketId", AppState.pendingLabel);
            cs.put("GetDbTicketId", AppState.pendingLabel);
            cs.put("FileUpTicketId", AppState.pendingLabel);
            cs.put("FileDownTicketId", AppState.pendingLabel);
            cs.put("ChatUpTicketId", AppState.pendingLabel);
            cs.put("ChatDownTicketId", AppState.pendingLabel);
            cs.put("CheckTicketId", AppState.pendingLabel);
            cs.put("CrossCheckTicketId", AppState.pendingLabel);
        }
        // The default row's secure key is a random number from 0 to 9999999 written in decimal,
        // for example 4821 becomes "4821"; unlike user keys it has no package prefix.
        int x1 = new SecureRandom().nextInt(10000000);
        cs.put("secure_key", String.valueOf(x1).trim());
    }

    /**
     * Builds a short log description from up to five message fields, skipping null or empty ones
     * and ending with " - ". For msg_action "A" and s_quest_num "7" it returns "MSG_ACTION A_QUEST
     * 7 - "; the later fields are appended with no separator, so send_via "x" adds "SEND_VIA x"
     * directly after.
     */
    private String describeValues(ContentValues cs2) {
        String entireMsgDescMsg = "";
        String type1 = cs2.getAsString("msg_action");
        if (type1 != null && !type1.isEmpty())
            entireMsgDescMsg = "MSG_ACTION " + type1;
        String type = cs2.getAsString("s_quest_num");
        if (type != null && !type.isEmpty()) entireMsgDescMsg = entireMsgDescMsg + "_QUEST " + type;
        type = cs2.getAsString("s_err_msg");
        if (type != null && !type.isEmpty())
            entireMsgDescMsg = entireMsgDescMsg + "_ERROR_MSG " + type;
        type = cs2.getAsString("send_via");
        if (type != null && !type.isEmpty())
            entireMsgDescMsg = entireMsgDescMsg + "SEND_VIA " + type;
        type = cs2.getAsString("server_number");
        if (type != null && !type.isEmpty())
            entireMsgDescMsg = entireMsgDescMsg + "SERVER_NUMBER " + type;
        entireMsgDescMsg = entireMsgDescMsg + " - ";
        return entireMsgDescMsg;
    }

    /**
     * Lists the rows of every package except the default one as one string that starts with ","
     * and ends each entry with ",", each entry being package|org|contact|account. iList 0 lists
     * all such rows; any other value lists only rows with a non-empty secure key. With no rows the
     * result is just ",".
     */
    String listOtherPackages(int iList) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause;
        String[] arrayWhereValues;
        if (iList == 0) {
            arrayWhereValues = new String[]{"csgaccount"};
            // The <> comparison with COLLATE NOCASE keeps out the default package in any letter
            // case.
            whereClause = "package_name <>?  COLLATE NOCASE ";
        } else {
            arrayWhereValues = new String[]{"csgaccount"};
            whereClause = "package_name <>?  COLLATE NOCASE AND secure_key <>'' ";
        }
        Cursor c = db.query("tb_user_main1", null, whereClause, arrayWhereValues, null, null, null);
        String list = ",";
        if (c != null) {
            c.getCount();
            if (c.moveToFirst()) {
                do {
                    ContentValues cs = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cs);
                    // The common package prefix is removed so the list stays short. For example,
                    // "com.solverex.accrobot" becomes "accrobot".
                    String txtAppResponseTo = cs.getAsString("package_name").replace("com.solverex.", "");
                    String sConID = cs.getAsString("s_contact_id");
                    String sCUACC = cs.getAsString("s_cuacc");
                    list = list + txtAppResponseTo + "|" + cs.getAsString("s_orgcode") + "|" + sConID + "|" + sCUACC + ",";
                } while (c.moveToNext());
            }
            c.close();
        }
        return list;
    }

    /**
     * Answers an app asking for its signed-in user. The bundle starts with every output key set to
     * "", so each early return still gives the caller a complete, empty answer with the reason in
     * sResultMore. A row must match package, user id and org ignoring case, and the secure key
     * exactly. The wifi policy then decides whether the key is handed back, and fields such as
     * suffixes, skids and version are copied out.
     */
    Bundle getUserBundle(String sCallingPackageName, String inpConID, String inpCUACC, String insOrgCode, String insSecureKey) {
        Bundle b = new Bundle();
        b.putString("secure_key", "");
        b.putString("report_ticket", "");
        b.putString("s_contact_id", "");
        b.putString("s_cuacc", "");
        b.putString("s_orgcode", "");
        b.putString("orgcode_list", "");
        b.putString("wait_confirm", "");
        b.putString("current_company", "");
        b.putString("xsact_suffix", "");
        b.putString("db_suffix", "");
        b.putString("erp_list", "");
        b.putString("org_logo_path", "");
        b.putString("orgskid", "");
        b.putString("cuacc_skid", "");
        b.putString("package_name", "");
        b.putString("version_code", "");
        b.putString("version_name", "");
        b.putString("serial_no", "");
        b.putString("hardware_number", "");
        b.putString("USER_STRICT_CHECK_WIFI", "");
        b.putString("USER_STRICT_CHECK_HOST", "");
        b.putString("USER_STRICT_WIFI_SSID_LIST", "");
        b.putString("USER_STRICT_LAN_WS_HOST_NAME_LIST", "");

        // The checks run in this order: org code, user id, calling package; the first failure
        // returns with its reason.
        if (insOrgCode == null || insOrgCode.isEmpty()) {
            b.putString("sResultMore", "no insOrgCode");
            return b;
        } else {
            inpCUACC = (inpCUACC == null ? "" : inpCUACC).trim();
            inpConID = (inpConID == null ? "" : inpConID).trim();
            String useWhichID = AppLogger.pickAccountKey("getCUACC", inpCUACC, inpConID);
            String sWhichID = AppLogger.whichUserId("getCUACC", inpCUACC, inpConID);
            if (sWhichID.isEmpty()) {
                b.putString("sResultMore", "Use which column? CUACC or ContactID");
                return b;
            } else if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
                b.putString("sResultMore", "Use which column? CUACC or ContactID");
                return b;
            } else if (sCallingPackageName == null || sCallingPackageName.isEmpty()) {
                b.putString("sResultMore", "no sCallingPackageName");
                return b;
            } else {
                sCallingPackageName = sCallingPackageName.trim();
                insOrgCode = insOrgCode.trim();
                SQLiteDatabase db = getWritableDatabase();
                String insSK = insSecureKey == null ? "" : insSecureKey;
                ContentValues cv2UpdateToDb = new ContentValues();
                // For the localstorage and accrobot packages, a caller without a key but with an
                // account gets one from autoCreateUserFor, which uses the package's own fixed org
                // code for the row it creates or refreshes.
                if ("com.solverex.localstorage".equals(sCallingPackageName) && insSK.isEmpty() && !inpCUACC.isEmpty()) {
                    insSK = autoCreateUserFor(sCallingPackageName, inpCUACC, inpConID);
                }
                if ("com.solverex.accrobot".equals(sCallingPackageName) && insSK.isEmpty() && !inpCUACC.isEmpty()) {
                    insSK = autoCreateUserFor(sCallingPackageName, inpCUACC, inpConID);
                }
                insSK = insSK.trim();
                // glType gathers a readable description of the request, key included, and is
                // returned under "params" at the end.
                String glType = "input data is cuacc:" + inpCUACC + "-orgcode:" + insOrgCode + "-package:" + sCallingPackageName + "-conid:" + inpConID + "-securekey:" + insSK;
                String whereClause = "package_name =?  COLLATE NOCASE AND " + useWhichID + " =?  COLLATE NOCASE AND s_orgcode =?  COLLATE NOCASE AND secure_key =? ";
                String[] arrayWhereValues = new String[]{sCallingPackageName, sWhichID, insOrgCode, insSK};
                glType = glType + " search by " + useWhichID + " = " + sWhichID;
                Cursor c = db.query("tb_user_main1", null, whereClause, arrayWhereValues, null, null, null);
                if (c != null) {
                    int li = c.getCount();
                    if (c.moveToFirst()) {
                        // Exactly one row is copied out. Two or more rows for the same user and
                        // key are all deleted, and the bundle returns with iResult 4, pv_Status 2,
                        // iSigned 4 and no key.
                        if (li == 1) {
                            DatabaseUtils.cursorRowToContentValues(c, cv2UpdateToDb);
                        } else if (li > 1) {
                            c.close();
                            long l1 = db.delete("tb_user_main1", whereClause, arrayWhereValues);
                            if (l1 > 0) {
                                AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
                                cacheStale = true;
                            }
                            b.putString("sResultMore", "double user records");
                            b.putInt("iResult", 4);
                            b.putInt("pv_Status", 2);
                            b.putInt("iSigned", 4);
                            return b;
                        }
                    }
                    c.close();
                }
                // With no matching row the bundle keeps its empty values and phone_activated is
                // not set.
                if (cv2UpdateToDb.size() == 0) {
                    AppLogger.logDebug(logTag, " getCUACC cvMap == 0 ");
                } else {
                    String insPackageName3 = cv2UpdateToDb.getAsString("package_name");
                    cv2UpdateToDb.getAsString("forced_sign_in");
                    if (insPackageName3 != null && insPackageName3.equalsIgnoreCase(sCallingPackageName)) {
                        // The package goes to AppListDbHelper.addPendingPackage with false;
                        // processSignInResponse makes the same call with true after a new sign-in.
                        AppListDbHelper appListDbHelper = new AppListDbHelper(appContext);
                        appListDbHelper.addPendingPackage(insPackageName3, false);
                        b.putString("secure_key", cv2UpdateToDb.getAsString("secure_key"));
                        b.putString("s_contact_id", cv2UpdateToDb.getAsString("s_contact_id"));
                        b.putString("s_cuacc", cv2UpdateToDb.getAsString("s_cuacc"));
                        b.putString("s_orgcode", cv2UpdateToDb.getAsString("s_orgcode"));
                        b.putString("USER_STRICT_CHECK_WIFI", cv2UpdateToDb.getAsString("USER_STRICT_CHECK_WIFI"));
                        b.putString("USER_STRICT_CHECK_HOST", cv2UpdateToDb.getAsString("USER_STRICT_CHECK_HOST"));

                        // A USER_STRICT_CHECK_WIFI of "1" turns on the network check below. It
                        // also sets a device-wide preference flag that lasts 600000 ms after the
                        // last strict user was seen, and a non-strict user clears it only once
                        // that time has passed. For example, a strict check at time 1,000,000
                        // keeps the flag until 1,600,000 even if non-strict users are checked in
                        // between.
                        boolean isStrictCheckWifi = "1".equals(cv2UpdateToDb.getAsString("USER_STRICT_CHECK_WIFI"));
                        "1".equals(cv2UpdateToDb.getAsString("USER_STRICT_CHECK_HOST"));

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
                        long timeDelay = 600000L;

                        if (isStrictCheckWifi) {
                            sharedPref.edit().putBoolean("PREF_SOME_USER_STRICT_LAN_WS", true).apply();
                            sharedPref.edit().putLong("PREF_RELEASE_SOME_USER_STRICT_LAN_WS_TIME", System.currentTimeMillis() + timeDelay).apply();
                        } else if (sharedPref.getLong("PREF_RELEASE_SOME_USER_STRICT_LAN_WS_TIME", 0L) < System.currentTimeMillis()) {
                            sharedPref.edit().putBoolean("PREF_SOME_USER_STRICT_LAN_WS", false).apply();
                        }
                        String myWifiSsid = sharedPref.getString("PREF_WIFI_SSID_AVAILABLE", "");
                        String myWifiBssid = sharedPref.getString("PREF_WIFI_BSSID_AVAILABLE", "");

                        String strictssidlist = cv2UpdateToDb.getAsString("USER_STRICT_WIFI_SSID_LIST");
                        String strictbssidlist = cv2UpdateToDb.getAsString("USER_STRICT_WIFI_BSSID_LIST");

                        // Device settings can override the row: with the wifi lock on, the check
                        // is forced on and the lists become either "?" in the fixed-name mode or
                        // the network the device last reported, read from preferences.
                        boolean isFixCompareWifi = sharedPref.getBoolean("PREF_USE_WIFI_LOCK", false);
                        boolean isOnlyCrystalsoftWifi = sharedPref.getBoolean("PREF_USE_ONLY_CRYSTALSOFT_WIFI", false);

                        if (isFixCompareWifi) {
                            if (isOnlyCrystalsoftWifi) {
                                strictssidlist = "?";
                                strictbssidlist = "?";
                            } else {
                                strictbssidlist = myWifiBssid;
                                strictssidlist = myWifiSsid;
                            }
                            isStrictCheckWifi = true;
                        }

                        // The loop runs over two strings, the strict SSID list and a lone ",":
                        // each non-empty one found inside the device's SSID adds "," plus that
                        // SSID. For list "Office" and device SSID "Office" the result is
                        // ",Office,"; with no match it stays "", and an SSID that itself contains
                        // a comma is added twice.
                        String myssid = "";
                        for (String s : Arrays.asList(new String[]{strictssidlist, ","})) {
                            if (!s.isEmpty() && myWifiSsid.contains(s)) {
                                myssid = myssid + "," + myWifiSsid;
                            }
                        }
                        if (!myssid.isEmpty()) myssid = myssid + ",";

                        b.putString("USER_STRICT_WIFI_SSID_LIST", myssid);
                        b.putString("USER_STRICT_LAN_WS_HOST_NAME_LIST", "");
                        // The stored pass value is read first, so it is rewritten only when it
                        // changes. The answer starts as passed ("1"). With the check on it drops
                        // to "0" and is raised again only when the current BSSID from
                        // AppLogger.getWifiInfoBundle appears in the BSSID list or, in the
                        // fixed-name mode, when the current SSID contains the fixed name.
                        String old = cv2UpdateToDb.getAsString("USER_CHECK_WIFI_STRICT_PASS");
                        b.putString("USER_CHECK_WIFI_STRICT_PASS", "1");
                        String forNew;
                        if (isStrictCheckWifi) {
                            b.putString("USER_CHECK_WIFI_STRICT_PASS", "0");
                            if (!strictbssidlist.isEmpty()) {
                                Bundle b2 = AppLogger.getWifiInfoBundle(AppState.getAppContext());

                                String wifiSSID = b2.getString("SSID");
                                if (wifiSSID == null) wifiSSID = "";

                                String wifiBSSID = b2.getString("BSSID");
                                if (wifiBSSID == null) wifiBSSID = "";

                                // The BSSID test is a substring test on the whole list, so an
                                // empty BSSID never passes. When it fails but the current SSID is
                                // inside myssid, an extra bundle flag is set to "1"; since every
                                // string contains "", an empty SSID always sets it.
                                if (!wifiBSSID.isEmpty() && strictbssidlist.contains(wifiBSSID)) {
                                    b.putString("USER_CHECK_WIFI_STRICT_PASS", "1");
                                    forNew = "1";
                                } else {
                                    if (myssid.contains(wifiSSID)) {
                                        b.putString("USER_MAY_BE_HACKER", "1");
                                    }
                                    forNew = "0";
                                }
                                // The fixed-name mode changes only the answer, not forNew, so the
                                // stored column can stay "0" while this bundle says "1".
                                if (isOnlyCrystalsoftWifi && wifiSSID.toLowerCase().contains("crystalsoft")) {
                                    b.putString("USER_CHECK_WIFI_STRICT_PASS", "1");
                                }
                            } else {
                                // With the check on but an empty BSSID list nothing can pass, so
                                // the stored value and the answer both end as "0".
                                forNew = "0";
                            }
                        } else {
                            forNew = "1";
                        }

                        // The row is updated by _id only when the stored value differs; a NULL in
                        // the row differs from both "0" and "1", so the first check always writes.
                        if (!forNew.equals(old)) {
                            ContentValues cv3 = new ContentValues();
                            cv3.put("USER_CHECK_WIFI_STRICT_PASS", forNew);
                            long l1 = db.update("tb_user_main1", cv3, "_id =? ", new String[]{cv2UpdateToDb.getAsString("_id")});
                            if (l1 > 0) {
                                cacheStale = true;
                            }
                        }
                        // Any answer other than a pass removes the key from the bundle, so the app
                        // still gets the other fields but no secure key.
                        if (!"1".equals(b.getString("USER_CHECK_WIFI_STRICT_PASS"))) {
                            b.putString("secure_key", "");
                        }

                        cv2UpdateToDb.getAsString("s_orgcode");
                        cv2UpdateToDb.getAsString("s_orgcode");
                        cv2UpdateToDb.getAsString("s_contact_id");
                        b.putString("orgcode_list", "");
                        b.putString("wait_confirm", cv2UpdateToDb.getAsString("wait_confirm"));
                        b.putString("current_company", cv2UpdateToDb.getAsString("default_company"));
                        cv2UpdateToDb.getAsString("xsact_suffix");
                        b.putString("xsact_suffix", cv2UpdateToDb.getAsString("xsact_suffix"));
                        b.putString("db_suffix", cv2UpdateToDb.getAsString("db_suffix"));
                        b.putString("erp_list", cv2UpdateToDb.getAsString("erp_list"));
                        String insCuaccSkid = cv2UpdateToDb.getAsString("cuacc_skid");
                        b.putString("orgskid", cv2UpdateToDb.getAsString("org_skid"));
                        b.putString("cuacc_skid", insCuaccSkid);
                        b.putString("package_name", cv2UpdateToDb.getAsString("package_name"));
                        b.putString("version_code", cv2UpdateToDb.getAsString("version_code"));
                        b.putString("version_name", cv2UpdateToDb.getAsString("version_name"));
                        b.putString("serial_no", cv2UpdateToDb.getAsString("serial_no"));
                        String insHardwareNumber = cv2UpdateToDb.getAsString("hardware_number");
                        b.putString("hardware_number", insHardwareNumber == null ? "" : insHardwareNumber);
                        b.putString("user_id_for_qr", cv2UpdateToDb.getAsString("user_id_for_qr"));

                        // just_no_ui is "1" only for the localstorage or accrobot package when
                        // that package's block flag in the row is "1"; applyStorageFlags sets
                        // those flags on sign-out, and copyValuesForPackage clears the
                        // localstorage one.
                        b.putString("just_no_ui", "0");
                        if ("com.solverex.localstorage".equals(insPackageName3) && "1".equals(cv2UpdateToDb.getAsString("user_just_block_local_storage_ui"))) {
                            b.putString("just_no_ui", "1");
                        }
                        if ("com.solverex.accrobot".equals(insPackageName3) && "1".equals(cv2UpdateToDb.getAsString("user_just_block_acc_robot_ui"))) {
                            b.putString("just_no_ui", "1");
                        }
                    } else glType = glType + " BUT ไม่พบข้อมูล SecureKey จะ return ว่าง ";
                    // Set whenever a row was found.
                    b.putString("phone_activated", "1");
                }
                // The request description is returned on every path that reaches the query.
                b.putString("params", glType);
                return b;
            }
        }
    }

    /**
     * Reports whether the user's row asks for strict wifi and strict host checks. Both are false
     * by default, and stay false when the input is empty, lacks a usable user id, or matches no
     * row. The row is matched by package, user id and org ignoring case, and only the first match
     * is read; the default package always gets USER_STRICT_CHECK_HOST true.
     */
    public Bundle getLanStrictConfig(ContentValues cs1) {
        Bundle b = new Bundle();
        b.putBoolean("USER_STRICT_CHECK_WIFI", false);
        b.putBoolean("USER_STRICT_CHECK_HOST", false);
        if (cs1 == null || cs1.size() == 0) {
            return b;
        } else {
            String sCallingPackageName = cs1.getAsString("package_name");
            String insOrgCode = cs1.getAsString("s_orgcode");

            String inscuacc = cs1.getAsString("s_cuacc");

            String inpConID = cs1.getAsString("s_contact_id");
            String useWhichID = AppLogger.pickAccountKey("getLAN_Strict_Config", inscuacc, inpConID);
            String sWhichID = AppLogger.whichUserId("getLAN_Strict_Config", inscuacc, inpConID);
            if (sWhichID.isEmpty()) {
                return b;
            }

            if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
                return b;
            }
            SQLiteDatabase db = getWritableDatabase();
            String whereClause2 = "package_name =? COLLATE NOCASE AND " + useWhichID + " =? COLLATE NOCASE AND s_orgcode =? COLLATE NOCASE ";
            String[] arrayWhereValues2 = new String[]{sCallingPackageName, sWhichID, insOrgCode};
            Cursor c = db.query("tb_user_main1", null, whereClause2, arrayWhereValues2, null, null, null);
            boolean bStrict;
            if (c != null) {
                if (c.moveToFirst()) {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    String sCheckWifi = cv.getAsString("USER_STRICT_CHECK_WIFI");
                    String sCheckHost = cv.getAsString("USER_STRICT_CHECK_HOST");
                    bStrict = "1".equals(sCheckWifi);
                    b.putBoolean("USER_STRICT_CHECK_WIFI", bStrict);

                    bStrict = "1".equals(sCheckHost);
                    b.putBoolean("USER_STRICT_CHECK_HOST", bStrict);

                    if ("csgaccount".equals(cv.getAsString("package_name"))) {
                        b.putBoolean("USER_STRICT_CHECK_HOST", true);
                    }
                }
                c.close();
            }
            return b;
        }
    }

    /**
     * Adds or removes one org code in a comma-separated list and returns the new list, never null.
     * Adding skips a code that is already present by exact match; removing drops the first
     * case-insensitive match. Examples: adding "B" to "A,C" gives "A,C,B"; adding "B" to "" gives
     * ",B" because the empty list is still joined with a comma; removing "b" from "A,B,C" gives
     * "A,C"; removing the only code gives "". A null or empty org returns the list unchanged.
     */
    private String updateOrgCodeList(boolean add, String sOrgCode, String sList) {
        if (sOrgCode == null || sOrgCode.isEmpty()) return sList == null ? "" : sList;
        boolean found = false;
        if (add) {
            if (sList != null && !sList.isEmpty()) {
                List<String> sListAsList = new ArrayList<>(Arrays.asList(sList.split(",")));
                if (sListAsList.contains(sOrgCode)) found = true;
            }
            if (!found) {
                if (sList != null) sList = sList + "," + sOrgCode;
                else sList = sOrgCode;
            }
        } else {
            if (sList != null && !sList.isEmpty()) {
                List<String> sListAsList = new ArrayList<>(Arrays.asList(sList.split(",")));
                for (String s : sListAsList) {
                    if (s.equalsIgnoreCase(sOrgCode)) found = true;
                }
            }
            if (found) {
                List<String> sListAsList = new ArrayList<>(Arrays.asList(sList.split(",")));
                int itemPos = 0;
                for (String s : sListAsList) {
                    if (s.equalsIgnoreCase(sOrgCode)) {
                        sListAsList.remove(itemPos);
                        break;
                    }
                    itemPos++;
                }
                if (sListAsList.size() == 0) {
                    sList = "";
                } else {
                    String sNewValToUpdate = TextUtils.join(",", sListAsList);
                    sList = sNewValToUpdate;
                }
            }
        }
        return sList == null ? "" : sList;
    }

    /**
     * Marks the user's host check as passed when the server named in the reply's
     * server_download_key is one that BandwidthSettings reports as a recent LAN host. The user
     * comes from cv and needs a usable id, org and package; the reply is the first object in
     * sds_inJA. Every path returns true, including an empty array, a parse error or a missing key.
     */
    boolean updateHostStrictPass(ContentValues cv, JSONArray sds_inJA) {
        ContentValues cv2;
        try {
            cv2 = AppLogger.jsonToValues((JSONObject) sds_inJA.get(0));
        } catch (JSONException e) {
            return true;
        }
        String dms = cv.getAsString("s_contact_id");
        if (dms == null) dms = "";
        String dms2 = cv.getAsString("s_cuacc");
        if (dms2 == null) dms2 = "";
        String sOrgCode = cv.getAsString("s_orgcode");
        if (sOrgCode == null) sOrgCode = "";
        String sPackage = cv.getAsString("package_name");
        if (sPackage == null) sPackage = "";
        String serverDownloadKey = cv2.getAsString("server_download_key");
        if (serverDownloadKey == null) serverDownloadKey = "";
        if (serverDownloadKey.isEmpty()) {
            return true;
        }
        String useWhichID = AppLogger.pickAccountKey("SignInResultBySmallDataMsg", dms2, dms);
        String sWhichID = AppLogger.whichUserId("SignInResultBySmallDataMsg", dms2, dms);
        boolean isAcc = true;
        if (sWhichID.isEmpty()) isAcc = false;
        else if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) isAcc = false;
        if (sOrgCode.isEmpty()) isAcc = false;
        if (sPackage.isEmpty()) isAcc = false;
        if (isAcc) {
            // The shared BandwidthSettings is created on first use and kept in AppState.remoteRef.
            if (AppState.remoteRef == null) {
                AppState.remoteRef = new BandwidthSettings(AppState.getAppContext());
            }
            if (AppState.remoteRef.isRecentLanWsHost(serverDownloadKey)) {
                ContentValues cv3_2 = new ContentValues();
                cv3_2.put("USER_CHECK_HOST_STRICT_PASS", "1");
                long l2 = getWritableDatabase().update("tb_user_main1", cv3_2, "package_name =? COLLATE NOCASE AND s_orgcode =? COLLATE NOCASE AND " + useWhichID + " =?  COLLATE NOCASE  ", new String[]{sPackage, sOrgCode, sWhichID});
                if (l2 > 0) {
                    cacheStale = true;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when the user is not signed in for the given package and org. A missing or
     * unusable user id counts as signed out. Otherwise the result is false only if a row matches
     * package, user id and org ignoring case and holds exactly the given secure key.
     */
    boolean isSignedOut(String insCaller, String sCallingPackageName, String inscuacc, String insOrgCode, String inpConID, String inpSecureKey) {
        String useWhichID = AppLogger.pickAccountKey(
                insCaller + "->isSignOut", inscuacc, inpConID);
        String sWhichID = AppLogger.whichUserId(
                "isSignOut", inscuacc, inpConID);
        boolean isAcc = true;
        if (sWhichID.isEmpty()) return true;
        else if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) return true;
        if (isAcc) {
            SQLiteDatabase db = getWritableDatabase();
            String whereClause2 = "package_name =?  COLLATE NOCASE AND " + useWhichID + " =?  COLLATE NOCASE AND s_orgcode =?  COLLATE NOCASE AND secure_key =? ";
            String[] arrayWhereValues2 = new String[]{sCallingPackageName, sWhichID, insOrgCode, inpSecureKey};
            Cursor c = db.query("tb_user_main1", null, whereClause2, arrayWhereValues2, null, null, null);
            if (c != null) {
                isAcc = !c.moveToFirst();
                c.close();
            }
        }
        return isAcc;
    }

    /**
     * Replays a save that saveUserDataFromLiteResult stored in preferences before trying it.
     * saveUserData clears both entries once a save succeeds, and clears the "who" entry when the
     * user id is unusable; an empty entry makes the JSONObject constructor throw, so nothing is
     * saved and only a stack trace is printed.
     */
    void retrySaveUserData() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String insWho = sharedPref.getString("PREF_RETRY_SAVE_USER_DATA_WHO", "");
        String sData = sharedPref.getString("PREF_RETRY_SAVE_USER_DATA_DATA", "");
        try {
            JSONObject jsonObjWho = new JSONObject(insWho);
            JSONObject jsonObjData = new JSONObject(sData);
            saveUserData("retrySaveUserData", AppLogger.jsonToValues(jsonObjWho), AppLogger.jsonToValues(jsonObjData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes a sign-out recorded as JSON with the user's ids, package and a client flag. A client
     * sign-out goes ahead only if findUser still finds a row for the given secure key; a server
     * sign-out is always carried out. When there is nothing to do, or the JSON lacks a field,
     * PREF_RETRY_SIGN_OUT is cleared so the retry is not repeated.
     */
    void retrySignOut(String insJsonKey) {
        String insCaller = "client";
        String sCallingPackageName = null;
        String inscuacc = null;
        String insOrgCode = null;
        String inpConID = null;
        boolean isLoggedIn = false;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(insJsonKey);
            inpConID = jsonObj.getString("s_contact_id");
            inscuacc = jsonObj.getString("s_cuacc");
            insOrgCode = jsonObj.getString("s_orgcode");
            sCallingPackageName = jsonObj.getString("package_name");
            boolean bClient = "1".equals(jsonObj.getString("client"));
            if (!bClient) {
                insCaller = "server";
                isLoggedIn = true;
            } else {
                // Usage 1 makes findUser match on the secure key alone; the package is used only
                // for its checks and the ids only for its log.
                ContentValues cv = findUser(true, "retrySignOut", 1, sCallingPackageName, jsonObj.getString("secure_key"), inscuacc, insOrgCode, inpConID);
                if (cv.size() > 0) isLoggedIn = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            insCaller = "client";
        }

        if (isLoggedIn) {
            // busy is held during the sign-out and put back to its earlier value afterwards, so an
            // outer holder is not released early.
            boolean bBusy = busy;
            busy = true;
            forcedSignOut("retrySignOut", insCaller, sCallingPackageName, inscuacc, insOrgCode, inpConID);
            busy = bBusy;
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            sharedPref.edit().putString("PREF_RETRY_SIGN_OUT", "").apply();
        }
    }

    /**
     * Starts a password sign-in for the user described in the bundle. Nothing happens while
     * AppState.formatChecked is true, or when the password, package, account, contact id or org is
     * missing or blank; unlike most methods here, both ids are required. The trimmed values go
     * into a new bundle for SignInRequest, whose sendMessage is called with the
     * "ws_User_Security_" service name.
     */
    void startSignIn(String passby, Bundle b) {

        if (AppState.formatChecked) return;
        // The empty blocks are early exits: each nested else holds the rest of the method.
        if (passby == null || passby.trim().isEmpty()) {
        } else {
            ContentValues cvUser;
            passby = passby.trim();
            cvUser = AppLogger.bundleToValues(b);
            String sPackageName = cvUser.getAsString("package_name");
            if (sPackageName == null || sPackageName.trim().isEmpty()) {
            } else {
                sPackageName = sPackageName.trim();
                String sCUACC = cvUser.getAsString("s_cuacc");
                if (sCUACC == null || sCUACC.trim().isEmpty()) {
                } else {
                    sCUACC = sCUACC.trim();
                    String sConID = cvUser.getAsString("s_contact_id");
                    if (sConID == null || sConID.trim().isEmpty()) {
                    } else {
                        sConID = sConID.trim();
                        String sOrgCode = cvUser.getAsString("s_orgcode");
                        if (sOrgCode == null || sOrgCode.trim().isEmpty()) {
                        } else {
                            sOrgCode = sOrgCode.trim();

                            cvUser.getAsString("version_code");
                            Bundle b1 = new Bundle();
                            b1.putString("package_name", sPackageName);
                            b1.putString("s_contact_id", sConID);
                            b1.putString("s_cuacc", sCUACC);
                            b1.putString("s_orgcode", sOrgCode);
                            b1.putString("pw", passby);
                            b1.putString("version_code", cvUser.getAsString("version_code"));
                            b1.putString("version_name", cvUser.getAsString("version_name"));
                            cvUser.getAsString("app_last_update");
                            b1.putString("app_last_update", cvUser.getAsString("app_last_update"));

                            (new UserProfileDb.SignInRequest(AppState.getAppContext(), "SignIn", b1, "", "")).sendMessage("ws_User_Security_", "", "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Sign-in message built on MsgSenderService. The constructor copies the user's ids, org,
     * package, version and password out of the bundle and sets the base class options. The
     * overrides supply the header, the parameters with password and transaction id, and the field
     * values. sendToServer checks the transaction id and passes its jsonData to
     * processSignInResponse, and onResult publishes the outcome through notifySignInResult.
     */
    private class SignInRequest extends MsgSenderService {

        String password;

        /**
         * Fills the base class fields from the bundle and mirrors the identity into userValues.
         * ticketTag names UserServerTicketId, the column that loadFieldData fills with signingKey,
         * and retryLimit is 1.
         */
        SignInRequest(Context context, String method, Bundle bundle, String filePath, String aesKey) {
            super("dbUserProfile", 0, true, false, null);
            isReady = false;
            sendPhaseOpen = true;
            safetyMode = true;
            custUrlDisabled = true;
            skipXmpp = true;
            this.context = context;
            pvMethod = method;
            methodName = "SIGN_IN";
            // pendingValues keeps every bundle entry; sendToServer later passes it to
            // processSignInResponse as the user, so the row is looked up by these values.
            contactId = (pendingValues = AppLogger.bundleToValues(bundle)).getAsString("s_contact_id");
            cuAccount = pendingValues.getAsString("s_cuacc");
            orgCode = pendingValues.getAsString("s_orgcode");
            password = pendingValues.getAsString("pw");
            packageName = pendingValues.getAsString("package_name");
            versionCode = pendingValues.getAsString("version_code");
            appVersionName = pendingValues.getAsString("version_name");
            userValues.put("s_contact_id", contactId);
            userValues.put("s_cuacc", cuAccount);
            userValues.put("s_orgcode", orgCode);
            userValues.put("package_name", packageName);
            userValues.put("version_code", versionCode);
            userValues.put("version_name", appVersionName);
            ticketTag = "UserServerTicketId";
            urlSuffix = "";
            inProgress = false;
            this.sendAllowed = false;
            forceGcm = true;
            retryLimit = 1;
        }

        @Override
        protected boolean isBusy() {
            // Reports busy while AppState.formatChecked is true, the same flag that makes
            // startSignIn do nothing.
            return AppState.formatChecked;
        }

        @Override
        protected int sendToServer(String mode, String serviceUrl, String wsServiceNameFull, String userServerTicketId, String sTX_ID, int timeoutMs, JSONObject jsonHeader, String jsonParams, JSONArray jsonData, String check) {
            // A reply for a transaction other than this request's txId is refused with -6.
            // timeoutMs arrives in processSignInResponse as iResult, where -1 selects the failure
            // branch, and the transaction id is compared there with the row's stored tx_id.
            if (!sTX_ID.equals(txId)) {
                return -6;
            }
            AppLogger.logDebug(logTag, "ProcessSignInResponse2");
            return processSignInResponse("SignInRequest", sTX_ID, timeoutMs, -1, pendingValues, null, jsonData);
        }

        @Override
        protected void onResult(int iResult2, int iResult, String sResultMore, int iSigned) {
            // processSignInResponse sets AppState.legacyFlag when the reply lacks ReqTicketId, and
            // then nothing is published here; otherwise the outcome goes to notifySignInResult.
            if (!AppState.legacyFlag) {
                AppLogger.logDebug(logTag, "ProcessSignInNotify2");
                UserProfileDb.this.notifySignInResult(null, packageName, cuAccount, contactId, orgCode, iResult2, sResultMore, iSigned);
            }
        }

        @Override
        protected void startWsSend() {
            // AppState.useDefaultFormat is cleared while the request is sent, and onSendFinished
            // sets it back only when notifyOnFinish is set.
            AppState.useDefaultFormat = false;
        }

        @Override
        protected void onSendFinished() {
            if (notifyOnFinish) {
                AppState.useDefaultFormat = true;
            }
        }

        @Override
        protected JSONObject buildHeaderJson() {
            JSONObject jsonHeader = buildBaseJson();
            try {
                jsonHeader.put("AccessKey", "YOUR_ACCESS_KEY");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonHeader;
        }

        @Override
        protected JSONObject buildParamsJson() {
            // Email carries the account id and SignInTX the transaction id; the Enc fields come
            // from the outer instance.
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("Email", cuAccount);
                jsonParams.put("ConID", contactId);
                jsonParams.put("Password", password);
                jsonParams.put("OrgCode", orgCode);
                jsonParams.put("EMode", DefaultValues.defaultValue);
                jsonParams.put("SignInTX", txId);
                jsonParams.put("EncEmail", UserProfileDb.this.encEmail);
                jsonParams.put("EncPassword", UserProfileDb.this.encPassword);
                jsonParams.put("EncOrgCode", UserProfileDb.this.encOrgCode);
                jsonParams.put("EncPara", UserProfileDb.this.encPara);
                jsonParams.put("Checksum", UserProfileDb.this.checksum);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonParams;
        }

        @Override
        protected void loadFieldData() {
            // Skids get "--------" and suffixes "----", the values the schema also uses as suffix
            // defaults, until processSignInResponse stores the server's values; the ticket column
            // named by ticketTag gets signingKey.
            userValues.put("org_skid", "--------");
            userValues.put("cuacc_skid", "--------");
            userValues.put("db_suffix", "----");
            userValues.put("xsact_suffix", "----");
            userValues.put("s_contact_id", contactId);
            userValues.put("s_cuacc", cuAccount);
            userValues.put("s_orgcode", orgCode);
            userValues.put("package_name", packageName);
            userValues.put("version_code", versionCode);
            userValues.put("version_name", appVersionName);
            userValues.put(ticketTag, signingKey);
        }

        @Override
        protected ContentValues loadFromDb(Bundle b) {
            return null;
        }

        @Override
        protected void onNoServer() {
        }

        @Override
        protected void onSendStart() {
        }

        /**
         * The XMPP path stays off for this request: skipXmpp is set in the constructor, and this
         * override sends nothing itself and returns false.
         */
        @Override
        protected boolean sendXmppPart(String wsServiceName, String dbFolder, Context context, int tokenKeyPair, String dbName, boolean dbAlsoInSdcard, boolean allowGcmFallback, String method, String ali, String na, String ta, String url, Bundle bundle, String aesKey, String accessKey) {
            return false;
        }

        @Override
        protected void markSent(String fileMarkA, String fileMarkB, boolean markCopy) {
        }
    }

    /**
     * Applies a sign-in reply to the user's row and returns a result code. The codes are the
     * AppLogger.defaultResult value when iResult is -1, -2 when the row cannot be found or
     * created, -22 when the first reply element is not a JSON object, and 1 without writing for
     * the default account or a user without usable id, package or org. A missing or already stored
     * transaction id gives -1; otherwise the result is the number of rows updated, or
     * saveUserData's result when the reply carries ReqTicketId.
     */
    private int processSignInResponse(String insCalledForm, String insSoureServerTicketId, int iResult, int iGlobalSendResult, ContentValues incvUser, ContentValues outcvUser, JSONArray inja) {
        AppLogger.logDebug(logTag, "ProcessSignInResponse  ");
        if (iResult == -1) {
            AppLogger.logDebug(logTag, "iniResultCode == _c1.webservice.RESULT_CODE_FAIL ");
            return new AppLogger().defaultResult("tb_user_main1", iGlobalSendResult, incvUser, outcvUser, inja);
        }
        // The row is created first if it is missing, so the update below has a target;
        // insertIfNotFound returns 1 for an existing row and the new row id for an inserted one.
        if (insertIfNotFound(insCalledForm, incvUser) <= 0) {
            AppLogger.logDebug(logTag, "InsertIfNotFound(insCaller,incvUser)<=0 ");
            return -2;
        }
        ContentValues cvMap = null;
        // An empty reply still goes on with an empty map, so the suffix and skid columns below are
        // written as "".
        if (inja.length() == 0) {
            cvMap = new ContentValues();
        } else {
            try {
                cvMap = AppLogger.jsonToValues(inja.getJSONObject(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cvMap == null) {
            AppLogger.logDebug(logTag, "InsertIfNotFound(insCaller,incvUser)<=0 ");
            return -22;
        }
        String insPackageName = incvUser.getAsString("package_name");
        if (insPackageName == null) insPackageName = "";
        String insConID = incvUser.getAsString("s_contact_id");
        if (insConID == null) insConID = "";
        String inscuacc = incvUser.getAsString("s_cuacc");
        if (inscuacc == null) inscuacc = "";
        String insOrgCode = incvUser.getAsString("s_orgcode");
        if (insOrgCode == null) insOrgCode = "";
        // The default account is never changed by a sign-in reply; it returns 1 before busy is
        // set.
        if ("csgaccount".equalsIgnoreCase(inscuacc)) {
            AppLogger.logDebug(logTag, "InsertIfNotFound(insCaller,incvUser)<=0 ");
            return 1;
        }
        String useWhichID = AppLogger.pickAccountKey("ProcessSignInResponse", inscuacc, insConID);
        String sWhichID = AppLogger.whichUserId("ProcessSignInResponse", inscuacc, insConID);
        if (sWhichID.isEmpty()) {
            AppLogger.logDebug(logTag, "sWhichID.isEmpty() ");
            return 1;
        }
        if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
            AppLogger.logDebug(logTag, "U_R_NOT_SPECIFIED_CUACC_OR_CONID.equals(sWhichID) ");
            return 1;
        }
        if (insPackageName.isEmpty() || insOrgCode.isEmpty()) {
            AppLogger.logDebug(logTag, "sPackageName.isEmpty() || sOrgCode.isEmpty() ");
            return 1;
        }
        // busy is held from here until just before the result check, covering the read, the update
        // and the preference writes.
        busy = true;
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "package_name=?  COLLATE NOCASE AND " + useWhichID + " =?  COLLATE NOCASE AND s_orgcode =?  COLLATE NOCASE ";
        String[] arrayWhereValues = new String[]{insPackageName, sWhichID, insOrgCode};
        // The stored row is read for its tx_id and to carry its other columns into the update.
        Cursor c = db.query("tb_user_main1", null, whereClause, arrayWhereValues, null, null, null);
        ContentValues cv3UpdateToDb = new ContentValues();
        if (c != null) {
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, cv3UpdateToDb);
            }
            c.close();
        }
        String sTxId = cv3UpdateToDb.getAsString("tx_id");
        int iUpdatedRow;
        // A reply is applied once per transaction: if the row's tx_id already equals the incoming
        // one, nothing is written and -1 is returned. For example, stored "T1" with incoming "T1"
        // gives -1, while incoming "T2" rewrites the row and stores "T2".
        if (insSoureServerTicketId != null && !insSoureServerTicketId.equals(sTxId)) {
            cv3UpdateToDb.put("s_orgcode", insOrgCode);
            cv3UpdateToDb.put("tx_id", insSoureServerTicketId);
            ContentValues cv4UpdateToDb = copyValuesForPackage(insPackageName, cv3UpdateToDb, insOrgCode);
            // Each accepted reply issues a new secure key of the form package@UUID, so any key
            // handed out before for this user, package and org no longer matches.
            String securekey = insPackageName + "@" + UUID.randomUUID().toString();
            AppLogger.logDebug(logTag, "USER_SECURE_KEY ProcessSignInResponse");
            cv4UpdateToDb.put("secure_key", securekey);
            AppLogger.logDebug(logTag, "ProcessSignInResponse   signinxxxx   USER_SECURE_KEY");
            // Reply fields are read under the server's names, so dbsuffix and xsactsuffix fill
            // db_suffix and xsact_suffix. Missing values are stored as "", overwriting what the
            // row held.
            String sValue = cvMap.getAsString("dbsuffix");
            cv4UpdateToDb.put("db_suffix", sValue == null ? "" : sValue);
            sValue = cvMap.getAsString("xsactsuffix");
            cv4UpdateToDb.put("xsact_suffix", sValue == null ? "" : sValue);
            sValue = cvMap.getAsString("cuacc_skid");
            cv4UpdateToDb.put("cuacc_skid", sValue == null ? "" : sValue);
            sValue = cvMap.getAsString("org_skid");
            cv4UpdateToDb.put("org_skid", sValue == null ? "" : sValue);
            sValue = cvMap.getAsString("hardware_number");
            cv4UpdateToDb.put("hardware_number", sValue == null ? "" : sValue);
            AppLogger.logDebug(logTag, "updateDbUserProfile SUCCESS");
            // _id from the copied row is dropped so the update does not set the primary key.
            cv4UpdateToDb.remove("_id");
            // The current time in milliseconds goes into signinkeytimestamp, a TEXT column, as a
            // number.
            cv4UpdateToDb.put(signinKeyTimestampColumn, Long.valueOf(System.currentTimeMillis()));

            iUpdatedRow = db.update("tb_user_main1", cv4UpdateToDb, whereClause, arrayWhereValues);
            if (iUpdatedRow <= 0) {
                AccountSyncHelper asgh = new AccountSyncHelper();
                asgh.writeTeamLog(false, appContext, true, "msg_team_1", "dbUserProfile ProcessSignInResponse() db.update fail", "", true, 0L, new ContentValues(), "", -9, -9);
                AppLogger.logDebug(logTag, "ProcessSignInResponse() db.update fail");
            } else {
                AppLogger.logDebug(logTag, "ProcessSignInResponse() db.update SUCCESS ");
                String f1txtAppRespondToAsKey = "," + insPackageName + "," + insOrgCode + "," + inscuacc + "," + insConID;
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
                sharedPref.edit().putLong("last_check_" + f1txtAppRespondToAsKey, System.currentTimeMillis()).apply();
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("insCaller", insCalledForm);
                    jsonObj.put("package_name", insPackageName);
                    jsonObj.put("s_orgcode", insOrgCode);
                    jsonObj.put("s_cuacc", inscuacc);
                    jsonObj.put("s_contact_id", insConID);
                } catch (JSONException e) {
                    AppLogger.logDebug(logTag, "ProcessSignInResponse() json error");
                    e.printStackTrace();
                }
                // addPrefSignInUser later picks up this pending entry and adds the user to the
                // signed-in list.
                sharedPref.edit().putString("PREF_PLEASE_ADD_CUACC_SIGN_IN", jsonObj.toString()).apply();
                AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
                cacheStale = true;
                // The package goes to AppListDbHelper.addPendingPackage with true after every
                // successful update.
                new AppListDbHelper(appContext).addPendingPackage(insPackageName, true);
            }
        } else {
            AppLogger.logDebug(logTag, "insTX_ID!=null && !insTX_ID.equals(sTX_ID) ");
            iUpdatedRow = -1;
        }
        busy = false;
        // legacyFlag ends true only after a successful update whose reply has no ReqTicketId;
        // saveUserData is then skipped and SignInRequest.onResult stays silent.
        AppState.legacyFlag = false;
        if (iUpdatedRow > 0) {
            boolean bLegacy = cvMap.getAsString("ReqTicketId") == null;
            AppState.legacyFlag = bLegacy;
            if (!bLegacy) {
                AppLogger.logDebug(logTag, "forcedSaveUserData1");
                cvMap.getAsString("role_list");
                // From here the result is saveUserData's: the rows it updated, or 2 when it cannot
                // resolve the user id.
                iUpdatedRow = saveUserData("ProcessSignInResponse", incvUser, cvMap);
            }
        }
        return iUpdatedRow;
    }

    /**
     * Writes the tickets, suffixes and key material sent by the server into the user row. The row
     * is matched by user id and package, exactly and case-sensitively, and by org ignoring case. When the user id cannot be
     * resolved, it returns 2 and clears the stored retry "who" entry.
     */
    private int saveUserData(String insCaller, ContentValues cvUser, ContentValues cvData) {
        new AppState();
        SQLiteDatabase db = getWritableDatabase();
        // Each of the eleven ticket ids and user_id_for_qr defaults to "", and all of them are
        // written below, so a reply lacking one blanks the stored value.
        String sUserServerTicketId = cvData.getAsString("UserServerTicketId");
        if (sUserServerTicketId == null) sUserServerTicketId = "";
        String sReqTicketId = cvData.getAsString("ReqTicketId");
        if (sReqTicketId == null) sReqTicketId = "";
        String sReTicketId = cvData.getAsString("ReTicketId");
        if (sReTicketId == null) sReTicketId = "";
        String sInTicketId = cvData.getAsString("InTicketId");
        if (sInTicketId == null) sInTicketId = "";
        String sGetDbTicketId = cvData.getAsString("GetDbTicketId");
        if (sGetDbTicketId == null) sGetDbTicketId = "";
        String sFileUpTicketId = cvData.getAsString("FileUpTicketId");
        if (sFileUpTicketId == null) sFileUpTicketId = "";
        String sFileDownTicketId = cvData.getAsString("FileDownTicketId");
        if (sFileDownTicketId == null) sFileDownTicketId = "";
        String sChatUpTicketId = cvData.getAsString("ChatUpTicketId");
        if (sChatUpTicketId == null) sChatUpTicketId = "";
        String sChatDownTicketId = cvData.getAsString("ChatDownTicketId");
        if (sChatDownTicketId == null) sChatDownTicketId = "";
        String sCheckTicketId = cvData.getAsString("CheckTicketId");
        if (sCheckTicketId == null) sCheckTicketId = "";
        String sCrossCheckTicketId = cvData.getAsString("CrossCheckTicketId");
        if (sCrossCheckTicketId == null) sCrossCheckTicketId = "";
        String sUserIdForQr = cvData.getAsString("user_id_for_qr");
        if (sUserIdForQr == null) sUserIdForQr = "";
        // These optional fields are written only when present, except org_skid and cuacc_skid,
        // which are written even when absent and then become NULL.
        String sDbSuffix = cvData.getAsString("dbsuffix");
        String sXsactSuffix = cvData.getAsString("xsactsuffix");
        String sCuaccSkid = cvData.getAsString("cuacc_skid");
        String sOrgSkid = cvData.getAsString("org_skid");
        String sHardwareNumber = cvData.getAsString("hardware_number");
        String sUserAlgor = cvData.getAsString("user_algor");
        String sUserSalt = cvData.getAsString("user_salt");
        String sUserPubK = cvData.getAsString("user_pub_k");
        String sUserEncSplitMode = cvData.getAsString("user_enc_split_mode");
        String sActiveUserEnc = cvData.getAsString("active_user_enc");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Both timestamps are formatted in GMT by AppState.formatDateTime; the expiry call differs
        // only by the 90 it passes in one offset argument.
        String sAccessDatetime = AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);
        String sExpiredDate = AppState.formatDateTime("GMT", null, 0, 0, 90, 0, 0, 0);
        String cuacc = cvUser.getAsString("s_cuacc");
        String inscuacc = (cuacc == null ? "" : cuacc).trim();
        String conId = cvUser.getAsString("s_contact_id");
        String inpConID = (conId == null ? "" : conId).trim();
        String useWhichID = AppLogger.pickAccountKey(insCaller + "->forcedSaveUserData", inscuacc, inpConID);
        String sWhichID = AppLogger.whichUserId(insCaller + "->forcedSaveUserData", inscuacc, inpConID);
        // Without a usable id the retry "who" entry is cleared, so retrySaveUserData cannot replay
        // data for this user, and 2 is returned without writing.
        if (sWhichID.isEmpty()) {
            sharedPref.edit().putString("PREF_RETRY_SAVE_USER_DATA_WHO", "").apply();
            return 2;
        }
        if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
            sharedPref.edit().putString("PREF_RETRY_SAVE_USER_DATA_WHO", "").apply();
            return 2;
        }
        String sRoleList = cvData.getAsString("role_list");
        if (sRoleList != null) {
            sRoleList = sRoleList.trim();
        }
        String orgCode = cvUser.getAsString("s_orgcode");
        // A null org stays null here and is bound as "", which matches only rows with an empty
        // org.
        String insOrgCode = orgCode != null ? orgCode.trim() : orgCode;
        String sWaitConfirm = cvData.getAsString("wait_confirm");
        if (sWaitConfirm != null) {
            sWaitConfirm = sWaitConfirm.trim();
        }
        String insPackageName = cvUser.getAsString("package_name");
        // Elsewhere in this class all three columns ignore case, so a row created with a different
        // letter case in the id or package is not updated here.
        String whereClause = useWhichID + "=?  AND package_name=?  AND s_orgcode=?  COLLATE NOCASE ";
        String[] arrayWhereValues = {sWhichID, insPackageName, insOrgCode == null ? "" : insOrgCode};
        ContentValues cv2UpdateToDb = new ContentValues();
        String sLocalStorageList = cvData.getAsString("user_local_storage_orgcode_list");
        // Both org lists are always replaced, with "" when the reply lacks them.
        cv2UpdateToDb.put("user_local_storage_orgcode_list", sLocalStorageList == null ? "" : sLocalStorageList);
        String sAccRobotList = cvData.getAsString("user_acc_robot_orgcode_list");
        cv2UpdateToDb.put("user_acc_robot_orgcode_list", sAccRobotList == null ? "" : sAccRobotList);
        if (sExpiredDate != null) {
            cv2UpdateToDb.put("expired_date", sExpiredDate);
        }
        if (sAccessDatetime != null) {
            cv2UpdateToDb.put("access_datetime", sAccessDatetime);
        }
        // Ids are overwritten only with non-empty values, so a caller that supplies just one id
        // keeps the other stored id.
        if (!inpConID.isEmpty()) {
            cv2UpdateToDb.put("s_contact_id", inpConID);
        }
        if (!inscuacc.isEmpty()) {
            cv2UpdateToDb.put("s_cuacc", inscuacc);
        }
        cv2UpdateToDb.put("UserServerTicketId", sUserServerTicketId);
        cv2UpdateToDb.put("ReqTicketId", sReqTicketId);
        cv2UpdateToDb.put("ReTicketId", sReTicketId);
        cv2UpdateToDb.put("InTicketId", sInTicketId);
        cv2UpdateToDb.put("GetDbTicketId", sGetDbTicketId);
        cv2UpdateToDb.put("FileUpTicketId", sFileUpTicketId);
        cv2UpdateToDb.put("FileDownTicketId", sFileDownTicketId);
        cv2UpdateToDb.put("ChatUpTicketId", sChatUpTicketId);
        cv2UpdateToDb.put("ChatDownTicketId", sChatDownTicketId);
        cv2UpdateToDb.put("CheckTicketId", sCheckTicketId);
        cv2UpdateToDb.put("CrossCheckTicketId", sCrossCheckTicketId);
        cv2UpdateToDb.put("user_id_for_qr", sUserIdForQr);
        if (sXsactSuffix != null) {
            cv2UpdateToDb.put("xsact_suffix", sXsactSuffix);
        }
        if (sDbSuffix != null) {
            cv2UpdateToDb.put("db_suffix", sDbSuffix);
        }
        cv2UpdateToDb.put("org_skid", sOrgSkid);
        cv2UpdateToDb.put("cuacc_skid", sCuaccSkid);
        cv2UpdateToDb.put("forced_sign_in", "0");
        if (sRoleList != null) {
            cv2UpdateToDb.put("role_list", sRoleList);
        }
        if (sWaitConfirm != null) {
            cv2UpdateToDb.put("wait_confirm", sWaitConfirm);
        }
        if (sHardwareNumber != null) {
            cv2UpdateToDb.put("hardware_number", sHardwareNumber);
        }
        if (sUserAlgor != null) {
            cv2UpdateToDb.put("user_algor", sUserAlgor);
        }
        if (sUserSalt != null) {
            cv2UpdateToDb.put("user_salt", sUserSalt);
        }
        if (sUserPubK != null) {
            cv2UpdateToDb.put("user_pub_k", sUserPubK);
        }
        if (sUserEncSplitMode != null) {
            cv2UpdateToDb.put("user_enc_split_mode", sUserEncSplitMode);
        }
        if (sActiveUserEnc != null) {
            cv2UpdateToDb.put("active_user_enc", sActiveUserEnc);
        }
        int update = db.update("tb_user_main1", cv2UpdateToDb, whereClause, arrayWhereValues);
        // On success the retry entries are cleared and the outcome is published with iResult 1 and
        // iSigned 100000001; with iResult 1, notifySignInResult looks up the user's secure key and
        // adds it to the published bundle. The cursors are then marked stale.
        if (update > 0) {
            sharedPref.edit().putString("PREF_RETRY_SAVE_USER_DATA_WHO", "").apply();
            sharedPref.edit().putString("PREF_RETRY_SAVE_USER_DATA_DATA", "").apply();
            AppLogger.logDebug(logTag, "ProcessSignInNotify1");
            notifySignInResult(null, insPackageName, inscuacc, inpConID, insOrgCode, 1, "", 100000001);
            AppState.legacyFlag = false;
            AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
            cacheStale = true;
        }
        return update;
    }

    /**
     * Saves user data from the first object of a server reply. Empty input, a failed conversion,
     * no objects, or a first object left empty after null values are removed each log and return
     * -22. Before saving, the user and the data are written to preferences as JSON, so
     * retrySaveUserData can repeat a save that updates no row; saveUserData clears them once a row
     * is updated. Returns 1 whenever saveUserData was called, whatever its result.
     */
    int saveUserDataFromLiteResult(ContentValues cvUser, JSONArray inja) {
        if (inja != null && inja.length() != 0) {
            ArrayList<ContentValues> cvs_JA_LIST = new ArrayList<>();
            if (!AppLogger.jsonArrayToValues(inja, cvs_JA_LIST)) {
                new AccountSyncHelper().writeTeamLog(false, appContext, true, "msg_team_1", "Ser USER_TICKET -> dbUserProfile _toContentValuesList(inja, cvs_JA_LIST) fail. ", "", true, 0L, new ContentValues(), "", -9, -9);
                return -22;
            }
            if (cvs_JA_LIST.size() == 0) {
                new AccountSyncHelper().writeTeamLog(false, appContext, true, "msg_team_1", "Ser USER_TICKET -> dbUserProfile cvs_JA_LIST.size()==0", "", true, 0L, new ContentValues(), "", -9, -9);
                return -22;
            }
            ContentValues cvData = AppLogger.removeNullValues(cvs_JA_LIST.get(0));
            if (cvData.size() == 0) {
                new AccountSyncHelper().writeTeamLog(false, appContext, true, "msg_team_1", "Ser USER_TICKET -> dbUserProfile cvs_JA_LIST.get(0)", "", true, 0L, new ContentValues(), "", -9, -9);
                return -22;
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("s_contact_id", cvUser.getAsString("s_contact_id"));
                jsonObj.put("s_cuacc", cvUser.getAsString("s_cuacc"));
                jsonObj.put("s_orgcode", cvUser.getAsString("s_orgcode"));
                jsonObj.put("package_name", cvUser.getAsString("package_name"));
                sharedPref.edit().putString("PREF_RETRY_SAVE_USER_DATA_WHO", jsonObj.toString()).apply();
                JSONObject jsonData = AppLogger.valuesToJson(cvData);
                sharedPref.edit().putString("PREF_RETRY_SAVE_USER_DATA_DATA", jsonData.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveUserData("saveUserDataFromLiteResult", cvUser, cvData);
            return 1;
        }
        new AccountSyncHelper().writeTeamLog(false, appContext, true, "msg_team_1", "Ser USER_TICKET -> dbUserProfile saveUserDataFromLiteResult() inja ==null || inja.length()==0", "", true, 0L, new ContentValues(), "", -9, -9);
        return -22;
    }

    /**
     * Makes sure one row exists for the user, package and org. It returns -1 when an id, org or
     * package is unusable, 1 when exactly one row already exists, and otherwise the result of the
     * insert: the new row id, or 0 or less when the insert fails. Several matching rows are all
     * deleted and replaced with a row holding only the ids, org, package and creation time, so
     * their keys and tickets are lost.
     */
    private long insertIfNotFound(String insCaller, ContentValues cvUser) {
        String conId = cvUser.getAsString("s_contact_id");
        String sPackage = "";
        String sConID = (conId == null ? "" : conId).trim();
        String cuacc = cvUser.getAsString("s_cuacc");
        String sCUACC = (cuacc == null ? "" : cuacc).trim();
        String sOrgCode = cvUser.getAsString("s_orgcode");
        if (sOrgCode == null) sOrgCode = "";
        String packageName = cvUser.getAsString("package_name");
        if (packageName != null) sPackage = packageName;
        String useWhichID = AppLogger.pickAccountKey(insCaller + "->InsertIfNotFound", sCUACC, sConID);
        String sWhichID = AppLogger.whichUserId("InsertIfNotFound", sCUACC, sConID);
        AppLogger.logDebug(logTag, "InsertIfNotFound 1 " + sWhichID + " / " + sOrgCode + " / " + sPackage);
        if (sWhichID.isEmpty()) {
            AppLogger.logDebug(logTag, "InsertIfNotFound 2 " + sWhichID + " / " + sOrgCode + " / " + sPackage);
            return -1L;
        }
        if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
            AppLogger.logDebug(logTag, "InsertIfNotFound 3 " + sWhichID + " / " + sOrgCode + " / " + sPackage);
            return -1L;
        }
        // The org and package are checked before trimming, so a value made only of spaces passes
        // this check and is stored trimmed as "".
        if (sOrgCode.isEmpty()) {
            AppLogger.logDebug(logTag, "InsertIfNotFound 4 " + sWhichID + " / " + sOrgCode + " / " + sPackage);
            return -1L;
        }
        if (sPackage.isEmpty()) {
            AppLogger.logDebug(logTag, "InsertIfNotFound 5 " + sWhichID + " / " + sOrgCode + " / " + sPackage);
            return -1L;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv2UpdateToDb = new ContentValues();
        String insCreatedDatetime = AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);
        String sPackageT = sPackage.trim();
        String sCUACCT = sCUACC.trim();
        String sOrgCodeT = sOrgCode.trim();
        cv2UpdateToDb.put("s_contact_id", sConID);
        cv2UpdateToDb.put("s_cuacc", sCUACCT);
        cv2UpdateToDb.put("s_orgcode", sOrgCodeT);
        cv2UpdateToDb.put("package_name", sPackageT);
        cv2UpdateToDb.put("created_datetime", insCreatedDatetime);
        // Only _id is fetched, since just the number of matches is needed.
        String[] columns = {"_id"};
        String whereClause = "package_name =?  COLLATE NOCASE AND " + useWhichID + " =?  COLLATE NOCASE AND s_orgcode =?  COLLATE NOCASE ";
        String[] arrayWhereValues = {sPackageT, sWhichID, sOrgCodeT};
        Cursor c = db.query("tb_user_main1", columns, whereClause, arrayWhereValues, null, null, null);
        int count = c.getCount();
        long l;
        switch (count) {
            case 0:
                AppLogger.logDebug(logTag, "InsertIfNotFound case 0 " + sWhichID + " / " + sOrgCodeT + " / " + sPackageT);
                // l starts at 0, so a caught constraint failure returns 0, which
                // processSignInResponse turns into -2.
                l = 0L;
                try {
                    cv2UpdateToDb.remove("_id");
                    l = db.insertOrThrow("tb_user_main1", null, cv2UpdateToDb);
                    if (l <= 0L) {
                        AccountSyncHelper asgh = new AccountSyncHelper();
                        File path = appContext.getFilesDir();
                        long freespace = (new File(path.getAbsoluteFile().toString())).getFreeSpace();
                        String freespaceString = (new AccountSyncHelper()).formatByteSize(freespace);
                        asgh.writeTeamLog(false, appContext, true, "msg_team_1", "jordan dbUseProfile InsertIfNotFound fail ", "internal free space: " + freespaceString, true, 0L, null, "", -1, -1);
                        AppLogger.logDebug(logTag, "InsertIfNotFound FAIL " + sWhichID + " / " + sOrgCodeT + " / " + sPackageT);
                    } else {
                        orgCodeCache = new ArrayList<>();
                        AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
                        cacheStale = true;
                        AppLogger.logDebug(logTag, "InsertIfNotFound SUCCESS " + sWhichID + " / " + sOrgCodeT + " / " + sPackageT);
                    }
                } catch (SQLiteConstraintException e) {
                    AccountSyncHelper asgh = new AccountSyncHelper();
                    File path = appContext.getFilesDir();
                    long freespace = (new File(path.getAbsoluteFile().toString())).getFreeSpace();
                    String freespaceString = (new AccountSyncHelper()).formatByteSize(freespace);
                    asgh.writeTeamLog(false, appContext, true, "msg_team_1", " dbUserProfile insert db exception error." + e.getMessage(), "internal free space: " + freespaceString, true, 0L, null, "", -1, -1);
                    AppLogger.logDebug(logTag, "InsertIfNotFound FAIL e " + sWhichID + " / " + sOrgCodeT + " / " + sPackageT);
                }
                break;
            case 1:
                AppLogger.logDebug(logTag, "InsertIfNotFound case 1 " + sWhichID + " / " + sOrgCodeT + " / " + sPackageT);
                l = 1L;
                break;
            default:
                AppLogger.logDebug(logTag, "InsertIfNotFound case default " + sWhichID + " / " + sOrgCodeT + " / " + sPackageT);
                db.delete("tb_user_main1", whereClause, arrayWhereValues);
                AppLogger.logDebug(logTag, "InsertIfNotFound delete user " + sWhichID + " / " + sOrgCodeT + " / " + sPackageT);
                l = 0L;
                try {
                    cv2UpdateToDb.remove("_id");
                    l = db.insertOrThrow("tb_user_main1", null, cv2UpdateToDb);
                    if (l <= 0L) {
                        AccountSyncHelper asgh = new AccountSyncHelper();
                        File path = appContext.getFilesDir();
                        long freespace = (new File(path.getAbsoluteFile().toString())).getFreeSpace();
                        String freespaceString = (new AccountSyncHelper()).formatByteSize(freespace);
                        asgh.writeTeamLog(false, appContext, true, "msg_team_1", "jordan dbUseProfile InsertIfNotFound fail 2 ", "internal free space: " + freespaceString, true, 0L, null, "", -1, -1);
                        AppLogger.logDebug(logTag, "InsertIfNotFound FAIL 2 " + sWhichID + " / " + sOrgCodeT + " / " + sPackageT);
                    } else {
                        orgCodeCache = new ArrayList<>();
                        cacheStale = true;
                        AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
                        AppLogger.logDebug(logTag, "InsertIfNotFound SUCCESS 2 " + sWhichID + " / " + sOrgCodeT + " / " + sPackageT);
                    }
                } catch (SQLiteConstraintException e) {
                    AccountSyncHelper asgh = new AccountSyncHelper();
                    File path = appContext.getFilesDir();
                    long freespace = (new File(path.getAbsoluteFile().toString())).getFreeSpace();
                    String freespaceString = (new AccountSyncHelper()).formatByteSize(freespace);
                    asgh.writeTeamLog(false, appContext, true, "msg_team_1", " dbUserProfile insert db exception error." + e.getMessage(), "internal free space: " + freespaceString, true, 0L, null, "", -1, -1);
                    AppLogger.logDebug(logTag, "InsertIfNotFound FAIL e2 " + sWhichID + " / " + sOrgCodeT + " / " + sPackageT);
                }
                break;
        }
        c.close();
        return l;
    }

    /**
     * Returns a copy of cvReplace with the localstorage org list updated: for the localstorage
     * package, any org other than ".localstorage" is added to user_local_storage_orgcode_list and
     * the UI block flag is reset to "0". For example, list "A" and org "B" give "A,B"; an empty
     * org, as autoCreateUserFor passes, leaves the list as it was but still resets the flag. Other
     * packages get an unchanged copy.
     */
    private ContentValues copyValuesForPackage(String sPackageName, ContentValues cvReplace, String insOrgCode) {
        ContentValues cvUpdateColumns = new ContentValues(cvReplace);
        if ("com.solverex.localstorage".equals(sPackageName) && !".localstorage".equalsIgnoreCase(insOrgCode)) {
            String useListStorageLegacy = cvUpdateColumns.getAsString("user_local_storage_orgcode_list");
            cvUpdateColumns.put("user_local_storage_orgcode_list", updateOrgCodeList(true, insOrgCode, useListStorageLegacy == null ? "" : useListStorageLegacy));
            cvUpdateColumns.put("user_just_block_local_storage_ui", "0");
        }
        if ("com.solverex.accrobot".equals(sPackageName)) {
            ".accrobot".equalsIgnoreCase(insOrgCode);
        }
        return cvUpdateColumns;
    }

    /**
     * Returns the user's four key columns (user_enc_type, user_aes_k, user_pub_k, user_priv_k), or
     * empty values when the secure key matches no row or the row lacks a usable id. The secure key
     * only identifies the user, through the cached secureKeyCursor. The keys then come from a
     * fresh query by package and user id without the org, so a user with rows in several orgs gets
     * them from the first row returned.
     */
    ContentValues getEncryptionKeys(String sCallingPackageName, String insSecureKey) {
        ContentValues keys = new ContentValues();
        ContentValues cvUser = findUser(true, "getEncKey", 1, sCallingPackageName, insSecureKey, null, null, null);
        if (cvUser.size() == 0) return keys;

        String inpConID = cvUser.getAsString("s_contact_id");
        inpConID = (inpConID == null ? "" : inpConID).trim();
        String inscuacc = cvUser.getAsString("s_cuacc");
        inscuacc = (inscuacc != null ? inscuacc : "").trim();
        String useWhichID = AppLogger.pickAccountKey("getEncKey", inscuacc, inpConID);
        String sWhichID = AppLogger.whichUserId("getEncKey", inscuacc, inpConID);

        if (sWhichID.isEmpty()) {
            return keys;
        } else if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
            return keys;
        }

        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "package_name =?  COLLATE NOCASE AND " + useWhichID + " =?  COLLATE NOCASE ";
        String[] arrayWhereValues = new String[]{sCallingPackageName, sWhichID};
        boolean bNeedWait = false;
        Cursor cs = db.query("tb_user_main1", null, whereClause, arrayWhereValues, null, null, null);
        if (cs == null) {
            String msg = " jordan dbUserProfile getEncKey() cs == null - cuacc: " + inscuacc + " - " + whereClause;
            String detail = sCallingPackageName + " - cuacc:" + inscuacc;
            new AccountSyncHelper().writeTeamLog(false, appContext, true, "gcm_team_1", msg, detail, true, 0L, null, "", -9, -9);
            bNeedWait = true;
        } else {
            if (cs.moveToFirst()) {
                keys.put("user_enc_type", cs.getString(cs.getColumnIndex("user_enc_type")));
                keys.put("user_aes_k", cs.getString(cs.getColumnIndex("user_aes_k")));
                keys.put("user_pub_k", cs.getString(cs.getColumnIndex("user_pub_k")));
                keys.put("user_priv_k", cs.getString(cs.getColumnIndex("user_priv_k")));
            }
            cs.close();
        }

        // A query that returned no cursor and no keys raises retryDelayMs by 300 until it reaches
        // 3000 or more; any returned cursor resets it to 1000.
        if (bNeedWait) {
            if (keys.size() == 0) {
                long l2 = retryDelayMs;
                if (l2 < 3000L) {
                    retryDelayMs = l2 + 300L;
                }
            }
        } else retryDelayMs = 1000L;
        return keys;
    }

    /**
     * Returns the distinct org codes in tb_user_main1, ordered by s_orgcode. A non-empty cached
     * list is returned directly, and it is the very list kept in orgCodeCache, so a caller that
     * changes it changes the cache. An empty result is queried again on the next call, since only
     * a non-empty cache is returned.
     */
    ArrayList<String> getOrgCodes(boolean removeItSelfPackage) {
        if (orgCodeCache.size() > 0) {
            return orgCodeCache;
        }
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(
                true,       // distinct
                "tb_user_main1",
                new String[]{"s_orgcode"},
                null, null, null, null,
                "s_orgcode",
                null
        );

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    String orgCode = cv.getAsString("s_orgcode");

                    // true keeps the default "csgaccount" org in the list, false leaves it out.
                    if (!"csgaccount".equalsIgnoreCase(orgCode) || removeItSelfPackage) {
                        AppLogger.removeNullValues(cv);
                        list.add(orgCode);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        orgCodeCache = list;

        return list;
    }

    /**
     * Closes the database at most once per 15000 ms and never while busy is set. For example,
     * after a close at time 100000, calls before 115000 return without closing.
     */
    void closeDbThrottled() {
        if (busy) {
            return;
        }

        if (System.currentTimeMillis() < lastCloseMs + 15000L) {
            return;
        }

        lastCloseMs = System.currentTimeMillis();
        getWritableDatabase().close();
        busy = false;
    }

    /**
     * Runs VACUUM on about one call in four, then closes the database; both are skipped while busy
     * is set. The roll is an integer from 0 to 99, and VACUUM runs when it is a multiple of 4,
     * which 25 of the 100 values are.
     */
    void maintain() {
        if (busy) return;

        new AccountSyncHelper();
        SQLiteDatabase db = getWritableDatabase();

        int roll = (int) (Math.random() * 100.0);
        if (roll % 4 == 0) {
            db.execSQL("VACUUM");
        }
        if (!busy) {
            db.close();
            busy = false;
        }
    }

    /**
     * Returns a log line listing the users that hold a secure key, each as
     * contact/account/org/package followed by a comma, after "user list in device-------"; the
     * default account is skipped. "user list initialize fail.." is returned when the cursor could
     * not be loaded or has no rows. The listing flag keeps clearCursors from closing the cursor
     * during the walk.
     */
    String getUserListString() {
        if (cacheStale) clearCursors();
        boolean wasListing = listing;
        listing = true;
        if (allUsersCursor == null || secureKeyCursor == null) {
            loadUserCursors();
        }
        String glType;
        if (allUsersCursor != null && allUsersCursor.moveToFirst()) {
            glType = "user list in device-------";
            do {
                ContentValues cv2UpdateToDb = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(allUsersCursor, cv2UpdateToDb);
                String inscuacc = cv2UpdateToDb.getAsString("s_cuacc");
                if (!"csgaccount".equalsIgnoreCase(inscuacc)) {
                    if (cv2UpdateToDb.getAsString("hardware_number") == null)
                        cv2UpdateToDb.put("hardware_number", "");
                    String sConID = cv2UpdateToDb.getAsString("s_contact_id");
                    String sSK = cv2UpdateToDb.getAsString("secure_key");
                    if (sSK != null && !sSK.isEmpty()) {
                        glType = glType + sConID + "/" + inscuacc + "/" + cv2UpdateToDb.getAsString("s_orgcode") + "/"
                                + cv2UpdateToDb.getAsString("package_name") + ",";
                    }
                }
            } while (allUsersCursor.moveToNext());
        } else glType = "user list initialize fail..";
        listing = wasListing;
        return glType;
    }

    /**
     * Builds the row values for the localstorage or accrobot package, with org ".localstorage" or
     * ".accrobot", and creates or refreshes that row through autoCreateUser. An empty org is
     * passed for the org list, so the localstorage list is not extended. Any other package has no
     * org set and gets "".
     */
    private String autoCreateUserFor(String sPackageName, String thatCUACC, String oraCon) {
        ContentValues cv2UpdateToDb = new ContentValues();
        cv2UpdateToDb.put("package_name", sPackageName);
        if ("com.solverex.localstorage".equals(sPackageName)) {
            cv2UpdateToDb.put("s_orgcode", ".localstorage");
        }
        if ("com.solverex.accrobot".equals(sPackageName)) {
            cv2UpdateToDb.put("s_orgcode", ".accrobot");
        }
        cv2UpdateToDb.put("s_cuacc", thatCUACC);
        cv2UpdateToDb.put("s_contact_id", oraCon);
        return autoCreateUser(cv2UpdateToDb, "");
    }

    /**
     * Replaces AppState.signInResult on every call: iSigned -6 gives -9 with the message, any other
     * the outcome (iResult, sResult, iSigned, and the user's secure_key on success) that the
     * provider's SIGN_IN_RESULT hands the caller.
     */
    void notifySignInResult(String insCaller, String sCallingPackageName, String realcuacc, String realConID, String trueOrgCode, int iResult2, String sResultMore, int iSigned) {
        // filled before it is published: the provider's SIGN_IN_RESULT may read it meanwhile
        Bundle bundle = new Bundle();
        if (iSigned == -6) {
            bundle.putInt("iResult", -9);
            bundle.putString("sResult", sResultMore);
        } else {
            bundle.putInt("iResult", iResult2);
            bundle.putString("sResult", sResultMore);
            bundle.putInt("iSigned", iSigned);
            if (iResult2 == 1) {
                bundle.putString("secure_key", findUser(false, "notifySignInResult", 0, sCallingPackageName, null, realcuacc, trueOrgCode, realConID).getAsString("secure_key"));
            }
        }
        AppState.signInResult = bundle;
    }

    /**
     * Carries out a sign-out the server asked for. A missing package, user id or org returns -1,
     * -2 or -3; otherwise forcedSignOut runs with busy held, and 1 is returned whatever it
     * reports, even when no row matched.
     */
    int serverRequestSignOut(String insCaller, Bundle bundleSent, String realPackageName, String realcuacc, String realConID, String realOrgCode) {
        if (realPackageName == null || realPackageName.isEmpty()) return -1;
        if (AppLogger.whichUserId("ServerReqSignOut", realcuacc, realConID).isEmpty()) return -2;
        if (realOrgCode == null || realOrgCode.isEmpty()) return -3;
        boolean bBusy = busy;
        busy = true;
        forcedSignOut("ServerReqSignOut", insCaller, realPackageName, realcuacc, realOrgCode, realConID);
        busy = bBusy;
        return 1;
    }

    /**
     * Finds one user's row in the cached cursors and returns its values, or empty values when it
     * finds none. Usage 1 searches secureKeyCursor by secure key alone, ignoring case; usage 0
     * searches allUsersCursor by user id, package and org, ignoring case. Missing inputs return
     * empty values at once, logged through writeTeamLog only when notifyToWS is true. When nothing
     * is found for the default package, default values that are never stored are returned instead.
     */
    ContentValues findUser(boolean notifyToWS, String insCaller, int iUsage, String insSourcePackage, String insSecureKey, String insCUACC, String insOrgCode, String inpConID) {
        if (insSourcePackage == null) insSourcePackage = "";
        insSourcePackage = insSourcePackage.trim();
        if (insCUACC == null) insCUACC = "";
        insCUACC = insCUACC.trim();
        if (inpConID == null) inpConID = "";
        inpConID = inpConID.trim();
        if (insOrgCode == null) insOrgCode = "";
        insOrgCode = insOrgCode.trim();
        if (iUsage == 1 && (insSecureKey == null || insSecureKey.isEmpty())) {
            // Callers whose name contains GET_INBOX_LIST skip this check and search with the
            // missing key, which finds nothing because the cursor holds only rows with a non-empty
            // key.
            if (!insCaller.contains("GET_INBOX_LIST")) {
                if (notifyToWS) {
                    AccountSyncHelper asgh2 = new AccountSyncHelper();
                    asgh2.writeTeamLog(false, this.appContext, true, "msg_team_1", insCaller + " call " + logTag + " getUser() get ONLY_STAY_SIGN_IN_USER but " + "insSecureKey==null || isEmpty" + "  ConID:" + inpConID + " CUACC:" + insCUACC + " orgcode: " + insOrgCode + " package " + "txtAppResponseTo" + ": " + insSourcePackage, "", true, 0L, new ContentValues(), "", -9, -9);
                }
                return new ContentValues();
            }
        }

        if (insSourcePackage.isEmpty()) {
            if (notifyToWS) {
                AccountSyncHelper asgh2 = new AccountSyncHelper();
                asgh2.writeTeamLog(false, this.appContext, true, "msg_team_1", insCaller + " call " + logTag + " getUser() no packageName" + "  ConID:" + inpConID + " CUACC:" + insCUACC + " orgcode: " + insOrgCode, "", true, 0L, new ContentValues(), "", -9, -9);
            }
            return new ContentValues();
        }
        if (iUsage == 0) {
            if (insCUACC.isEmpty() && inpConID.isEmpty()) {
                if (notifyToWS) {
                    AccountSyncHelper asgh2 = new AccountSyncHelper();
                    asgh2.writeTeamLog(false, this.appContext, true, "msg_team_1", insCaller + " call " + logTag + " getUser() no CUACC AND no Contact ID" + "  orgcode:" + insOrgCode + " package " + "txtAppResponseTo" + ": " + insSourcePackage, "", true, 0L, new ContentValues(), "", -9, -9);
                }
                return new ContentValues();
            } else if (insOrgCode.isEmpty()) {
                if (notifyToWS) {
                    AccountSyncHelper asgh2 = new AccountSyncHelper();
                    asgh2.writeTeamLog(false, this.appContext, true, "msg_team_1", insCaller + " call " + logTag + " getUser() no OrgCode" + "  ConID:" + inpConID + " CUACC:" + insCUACC + " package " + "txtAppResponseTo" + ": " + insSourcePackage, "", true, 0L, new ContentValues(), "", -9, -9);
                }
                return new ContentValues();
            }
        }
        // Stale cursors are dropped before the walk; clearCursors does nothing while another walk
        // is marked as running, and the stale mark then stays for a later call.
        if (cacheStale) {
            clearCursors();
        }
        // querying marks this walk so a nested clearCursors keeps the cursors open; the earlier
        // value is put back after the search.
        boolean wasQuerying = querying;
        querying = true;

        if (allUsersCursor == null || secureKeyCursor == null) {
            loadUserCursors();
        }
        ContentValues cv2UpdateToDb = new ContentValues();

        if (iUsage == 0) {
            String useWhichID = AppLogger.pickAccountKey(insCaller + "->getUser", insCUACC, inpConID);
            String sWhichID = AppLogger.whichUserId(insCaller + "->getUser", insCUACC, inpConID);
            if (sWhichID.isEmpty()) {
                return new ContentValues();
            } else if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
                return new ContentValues();
            }
            if (allUsersCursor != null && allUsersCursor.moveToFirst()) {
                do {
                    String p2 = allUsersCursor.getString(allUsersCursor.getColumnIndex("package_name"));
                    String oora = allUsersCursor.getString(allUsersCursor.getColumnIndex("s_orgcode"));
                    // The comparison reads the id column that pickAccountKey named, so the same
                    // cursor serves account and contact id lookups; the first matching row wins.
                    if (allUsersCursor.getString(allUsersCursor.getColumnIndex(useWhichID)).equalsIgnoreCase(sWhichID)
                            && p2.equalsIgnoreCase(insSourcePackage) && oora.equalsIgnoreCase(insOrgCode)) {
                        cv2UpdateToDb = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(allUsersCursor, cv2UpdateToDb);
                        break;
                    }
                } while (allUsersCursor.moveToNext());
            }
        } else {
            if (secureKeyCursor != null && secureKeyCursor.moveToFirst()) {
                do {
                    String key = secureKeyCursor.getString(secureKeyCursor.getColumnIndex("secure_key"));
                    if (key.equalsIgnoreCase(insSecureKey)) {
                        cv2UpdateToDb = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(secureKeyCursor, cv2UpdateToDb);
                        break;
                    }
                } while (secureKeyCursor.moveToNext());
            }
        }
        querying = wasQuerying;
        if (cv2UpdateToDb.size() == 0 && insSourcePackage.equalsIgnoreCase("csgaccount")) {
            cv2UpdateToDb = new ContentValues();
            putDefaultValues(cv2UpdateToDb);
            cv2UpdateToDb.put("org_idle_reconnect_sec", 1800);
            cv2UpdateToDb.put("hardware_number", "0");
            cv2UpdateToDb.put("s_language", "EN");
        }
        // For other packages a contact id of "csgaccount", the schema default, is returned as "",
        // so the default never shows up as a contact id outside the default package.
        if (cv2UpdateToDb.size() > 0 && !insSourcePackage.equalsIgnoreCase("csgaccount")
                && "csgaccount".equalsIgnoreCase(cv2UpdateToDb.getAsString("s_contact_id"))) {
            cv2UpdateToDb.put("s_contact_id", "");
        }
        return cv2UpdateToDb;
    }

    /**
     * Closes and forgets both shared cursors so the next lookup reloads them. While a listing,
     * validating or querying walk is running it does nothing, and cacheStale then stays set so a
     * later call can finish the job.
     */
    private void clearCursors() {
        if (listing) {
            return;
        }
        if (validating) {
            return;
        }
        if (querying) {
            return;
        }
        cacheStale = false;
        if (allUsersCursor != null)
            allUsersCursor.close();
        allUsersCursor = null;
        if (secureKeyCursor != null)
            secureKeyCursor.close();
        secureKeyCursor = null;
    }

    /**
     * Checks that a found row belongs to the given package, org and user id, comparing trimmed
     * inputs while ignoring case; the id column is the one pickAccountKey chooses for these ids.
     */
    private boolean isSameUser(ContentValues cvUser, String sPackage, String sCUACC, String sConID, String sOrgCode) {
        String sC = (sCUACC == null ? "" : sCUACC).trim();
        String sI = (sConID == null ? "" : sConID).trim();
        String useWhichID = AppLogger.pickAccountKey("isSameUser", sC, sI);
        String sWhichID = AppLogger.whichUserId("isSameUser", sC, sI);
        return sWhichID.equalsIgnoreCase(cvUser.getAsString(useWhichID))
                && (sPackage == null ? "" : sPackage).trim().equalsIgnoreCase(cvUser.getAsString("package_name"))
                && (sOrgCode == null ? "" : sOrgCode).trim().equalsIgnoreCase(cvUser.getAsString("s_orgcode"));
    }

    /**
     * Signs the user out when the old secure key leads to a row that also matches the given
     * package, org and id. If it does not, the pending sign-out retry is cleared and true is
     * returned as if the sign-out were done. Otherwise the result follows forcedSignOut: its
     * update count of 0 gives false, while its positive early codes 2 to 5 give true.
     */
    Boolean clientSignOut(String sOldSecureKey, String sCallingPackageName, String sCUACC, String sConID, String sOrgCode) {
        int iResult;
        ContentValues cvUser = findUser(true, "ClientSignOut", 1, sCallingPackageName, sOldSecureKey, sCUACC, sOrgCode, sConID);
        if (cvUser.size() > 0 && isSameUser(cvUser, sCallingPackageName, sCUACC, sConID, sOrgCode)) {
            boolean bBusy = busy;
            busy = true;
            iResult = forcedSignOut("dbUserProfiel.ClientSignOut", "client", sCallingPackageName, sCUACC, sOrgCode, sConID);
            busy = bBusy;
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            sharedPref.edit().putString("PREF_RETRY_SIGN_OUT", "").apply();
            iResult = 1;
        }
        return iResult <= 0 ? false : true;
    }

    /**
     * Signs one user out of one package and org and returns the updated row count, or 2 without
     * account and contact id, 3 without org, 5 when no row is found and 4 when the id cannot be
     * used. After an update it clears the retry entry, removes the user from the all-users
     * preference string and marks the cursors stale. For a sign-out not started by the client, it
     * also broadcasts NOTIFY_FROM_SERVER with command forced_sign_out and the package. Whenever
     * the row was found, the signed-in list is then updated through removePrefSignInUser.
     */
    private int forcedSignOut(String insCaller, String insCaller2, String sCallingPackageName, String inscuacc, String insOrgCode, String inpConID) {
        String sCUACC = (inscuacc == null ? "" : inscuacc).trim();
        String sConID = (inpConID == null ? "" : inpConID).trim();
        if (sCUACC.isEmpty() && sConID.isEmpty()) {
            return 2;
        }
        String sOrgCode = (insOrgCode == null ? "" : insOrgCode).trim();
        if (sOrgCode.isEmpty()) {
            return 3;
        }

        ContentValues cvUser = findUser(true, "forcedSignOut", 0, sCallingPackageName, null, sCUACC, sOrgCode, sConID);
        int iResult;
        if (cvUser.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv2UpdateToDb = new ContentValues();

            // Most packages lose their secure key. The localstorage and accrobot packages keep it;
            // applyStorageFlags instead removes this org from their org list and may block their
            // UI, and the whole found row comes back to be written.
            if (!"com.solverex.localstorage".equals(sCallingPackageName) && !"com.solverex.accrobot".equals(sCallingPackageName)) {
                cv2UpdateToDb.put("secure_key", "");
            } else {
                cv2UpdateToDb = applyStorageFlags(insCaller2, sCallingPackageName, cvUser, insOrgCode);
            }

            // user_forced_sign_out records who started the sign-out: "" for the client, otherwise
            // the insCaller2 label, such as "server" from retrySignOut.
            if ("client".equals(insCaller2)) {
                cv2UpdateToDb.put("user_forced_sign_out", "");
            } else {
                cv2UpdateToDb.put("user_forced_sign_out", insCaller2);
            }

            String useWhichID = AppLogger.pickAccountKey(insCaller + "->forcedSignOut", sCUACC, sConID);
            String sWhichID = AppLogger.whichUserId("forcedSignOut", sCUACC, sConID);

            if (sWhichID.isEmpty()) {
                return 4;
            } else if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
                return 4;
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());

            String whereClause = "package_name =? COLLATE NOCASE AND s_orgcode =? COLLATE NOCASE AND " + useWhichID + " =?  COLLATE NOCASE  ";

            String[] arrayWhereValues = new String[]{sCallingPackageName, sOrgCode, sWhichID};
            iResult = db.update("tb_user_main1", cv2UpdateToDb, whereClause, arrayWhereValues);

            if (iResult > 0) {
                sharedPref.edit().putString("PREF_RETRY_SIGN_OUT", "").apply();

                String key = sConID + "/" + sCUACC + "/" + sOrgCode + "/" + sCallingPackageName + ",";
                String valueSignedInAllUser = sharedPref.getString("PREF_ALL_SIGN_IN_CUACC_IN_DEVICE", "");
                if (valueSignedInAllUser.contains(key)) {
                    sharedPref.edit().putString("PREF_ALL_SIGN_IN_CUACC_IN_DEVICE", valueSignedInAllUser.replace(key, "")).apply();
                }

                cacheStale = true;

                AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");

                if (!"client".equals(insCaller2)) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.solverex.csgaccount.NOTIFY_FROM_SERVER");
                    localIntent.putExtra("command", "forced_sign_out");
                    localIntent.putExtra("package_name", sCallingPackageName);
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped
                    // state receive the broadcast too.
                    localIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    appContext.sendBroadcast(localIntent);
                }
            }
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("insCaller", insCaller);
                jsonObj.put("package_name", sCallingPackageName);
                jsonObj.put("s_orgcode", sOrgCode);
                jsonObj.put("s_cuacc", sCUACC);
                jsonObj.put("s_contact_id", sConID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The removal is queued in preferences and applied at once by removePrefSignInUser,
            // which clears the queue; this happens even when the update changed no row.
            sharedPref.edit().putString("PREF_PLEASE_REMOVE_CUACC_SIGN_IN", jsonObj.toString()).apply();
            removePrefSignInUser(insCaller + "->SignOut");
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            sharedPref.edit().putString("PREF_RETRY_SIGN_OUT", "").apply();
            iResult = 5;
        }
        return iResult;
    }

    /**
     * Changes the found row's values in place for the localstorage or accrobot package and returns
     * the same object. The org is removed from that package's org list; the UI block flag becomes
     * "1" when the list is left empty, and always for a client sign-out. For example, removing "A"
     * from "A,B" leaves "B" and no block for a server sign-out, while removing "B" from "B" leaves
     * "" and blocks.
     */
    private ContentValues applyStorageFlags(String insCaller2, String sCallingPackageName, ContentValues cvUser, String insOrgCode) {
        if ("com.solverex.localstorage".equals(sCallingPackageName)) {
            String useListLegacy = cvUser.getAsString("user_local_storage_orgcode_list");
            String lStorageCodeList = updateOrgCodeList(false, insOrgCode, useListLegacy == null ? "" : useListLegacy);
            cvUser.put("user_local_storage_orgcode_list", lStorageCodeList);
            if (lStorageCodeList.isEmpty()) {
                cvUser.put("user_just_block_local_storage_ui", "1");
            }
            if ("client".equals(insCaller2)) {
                cvUser.put("user_just_block_local_storage_ui", "1");
            }
        }
        if ("com.solverex.accrobot".equals(sCallingPackageName)) {
            String useListLegacy = cvUser.getAsString("user_acc_robot_orgcode_list");
            String lStorageCodeList = updateOrgCodeList(false, insOrgCode, useListLegacy != null ? useListLegacy : "");
            cvUser.put("user_acc_robot_orgcode_list", lStorageCodeList);
            if (lStorageCodeList.isEmpty()) {
                cvUser.put("user_just_block_acc_robot_ui", "1");
            }
            if ("client".equals(insCaller2)) {
                cvUser.put("user_just_block_acc_robot_ui", "1");
            }
        }
        return cvUser;
    }

    /**
     * Removes the pending user from the signed-in list in preferences. A match needs the same
     * package and org, plus the same non-empty account, or the same contact id otherwise. All
     * other entries are kept.
     */
    private void removePrefSignInUser(String insCaller) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
        String sPending = sharedPref.getString("PREF_PLEASE_REMOVE_CUACC_SIGN_IN", "");
        // Nothing is queued, so nothing is removed and the list is not rewritten.
        if (sPending.isEmpty()) {
            return;
        }
        ContentValues cvPending;
        try {
            cvPending = AppLogger.jsonToValues(new JSONObject(sPending));
        } catch (JSONException e) {
            cvPending = new ContentValues();
            e.printStackTrace();
        }
        String sCaller = cvPending.getAsString("insCaller");
        if (sCaller == null) sCaller = "Caller ????";
        String sConID = cvPending.getAsString("s_contact_id");
        if (sConID == null) sConID = "";
        String sCUACC = cvPending.getAsString("s_cuacc");
        if (sCUACC == null) sCUACC = "";
        String sOrgCode = cvPending.getAsString("s_orgcode");
        if (sOrgCode == null) sOrgCode = "";
        String sPackage = cvPending.getAsString("package_name");
        if (sPackage == null) sPackage = "";
        // The signed-in list is a JSON array of objects with package, org, account and contact id;
        // an empty or unreadable value is treated as an empty list.
        String sSignedIn = sharedPref.getString("PREF_SIGN_IN_CUACC_IN_DEVICE", "");
        ArrayList<ContentValues> signedInList = new ArrayList<>();
        JSONArray keptUsers = new JSONArray();
        JSONArray signedInArray;
        if (sSignedIn.isEmpty()) {
            signedInArray = new JSONArray();
        } else {
            try {
                signedInArray = new JSONArray(sSignedIn);
            } catch (JSONException e) {
                signedInArray = new JSONArray();
                e.printStackTrace();
            }
        }
        if (!AppLogger.jsonArrayToValues(signedInArray, signedInList)) {
            AppLogger.logDebug("dbUserProfile.removePrefJustSignInUser", "error when convert current Use JA to cvs");
        }
        String sUserDesc = "ConID:" + sConID + " CUACC:" + sCUACC + " Org:" + sOrgCode + " Package:" + sPackage;
        boolean bFound = false;
        String sAllUsers = "";
        for (int i = 0; i < signedInList.size(); i++) {
            ContentValues cvItem = signedInList.get(i);
            String itemPackage = cvItem.getAsString("package_name");
            String itemOrgCode = cvItem.getAsString("s_orgcode");
            String itemCUACC = cvItem.getAsString("s_cuacc");
            String itemConID = cvItem.getAsString("s_contact_id");
            String sItemDesc = "ConID:" + itemConID + " CUACC:" + itemCUACC + " Org:" + itemOrgCode + " Package:" + itemPackage;
            // Entries for other packages or orgs are always kept; within the same package and org,
            // a matching entry is dropped and a non-matching one kept.
            if (sPackage.equalsIgnoreCase(itemPackage) && sOrgCode.equalsIgnoreCase(itemOrgCode)) {
                if (!sCUACC.isEmpty() && sCUACC.equalsIgnoreCase(itemCUACC)) {
                    if (!sConID.isEmpty()) {
                        cvItem.put("s_contact_id", sConID);
                    }
                    bFound = true;
                } else if (!sConID.equalsIgnoreCase(itemConID)) {
                    AppLogger.logDebug("dbUserProfile.removePrefJustSignInUser",
                            sCaller + "\n" + sItemDesc + "\n found app&org but not match keep current data");
                } else {
                    if (!sCUACC.isEmpty()) {
                        cvItem.put("s_cuacc", itemCUACC);
                    }
                    bFound = true;
                }
                if (bFound) {
                    AppLogger.logDebug("dbUserProfile.removePrefJustSignInUser", sCaller + "\n" + sItemDesc + "\n found and remove data");
                } else {
                    keptUsers.put(AppLogger.valuesToJson(cvItem));
                    sAllUsers = sAllUsers + "\n" + sItemDesc;
                }
            } else {
                keptUsers.put(AppLogger.valuesToJson(cvItem));
                sAllUsers = sAllUsers + "\n" + sItemDesc;
            }
        }
        if (bFound) {
            AppLogger.logDebug("dbUserProfile.removePrefJustSignInUser", sCaller + "\n" + sUserDesc + "\n SIGN OUT this user ");
        } else {
            AppLogger.logDebug("dbUserProfile.removePrefJustSignInUser",
                    sCaller + "\n" + sUserDesc + "\n not found user .  SIGN OUT IGNORED");
        }
        // The queue is cleared and the kept entries saved even when no match was found, and
        // AccountSyncHelper.onUserListChanged is then told the list changed.
        sharedPref.edit().putString("PREF_PLEASE_REMOVE_CUACC_SIGN_IN", "").apply();
        sharedPref.edit().putString("PREF_SIGN_IN_CUACC_IN_DEVICE", keptUsers.toString()).apply();
        AppLogger.logDebug("dbUserProfile.removePrefJustSignInUser", "All User list " + sAllUsers);
        new AccountSyncHelper().onUserListChanged(insCaller + "->removeUserFromList");
    }

    /**
     * Applies the sign-in that processSignInResponse queued to the signed-in list in preferences.
     * An entry with the same package and org and either the same account or the same contact id is
     * kept, with the queued non-empty id written into it; without such an entry a new one is
     * appended. The user's "contact/account/org/package," key is also added to the all-users
     * string if absent, and AccountSyncHelper.onUserListChanged is called.
     */
    public void addPrefSignInUser() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
        String sPending = sharedPref.getString("PREF_PLEASE_ADD_CUACC_SIGN_IN", "");
        if (sPending.isEmpty()) {
            return;
        }
        ContentValues cvPending;
        try {
            cvPending = AppLogger.jsonToValues(new JSONObject(sPending));
        } catch (JSONException e) {
            cvPending = new ContentValues();
            e.printStackTrace();
        }
        String sCaller = cvPending.getAsString("insCaller");
        if (sCaller == null) sCaller = "Caller ????";
        String sConID = cvPending.getAsString("s_contact_id");
        if (sConID == null) sConID = "";
        String sCUACC = cvPending.getAsString("s_cuacc");
        if (sCUACC == null) sCUACC = "";
        String sOrgCode = cvPending.getAsString("s_orgcode");
        if (sOrgCode == null) sOrgCode = "";
        String sPackage = cvPending.getAsString("package_name");
        if (sPackage == null) sPackage = "";
        String sSignedIn = sharedPref.getString("PREF_SIGN_IN_CUACC_IN_DEVICE", "");
        ArrayList<ContentValues> signedInList = new ArrayList<>();
        JSONArray newUsers = new JSONArray();
        JSONArray signedInArray;
        if (sSignedIn.isEmpty()) {
            signedInArray = new JSONArray();
        } else {
            try {
                signedInArray = new JSONArray(sSignedIn);
            } catch (JSONException e) {
                signedInArray = new JSONArray();
                e.printStackTrace();
            }
        }
        if (!AppLogger.jsonArrayToValues(signedInArray, signedInList)) {
            AppLogger.logDebug("dbUserProfile.addPrefJustSignInUser", "error when convert current Use JA to cvs");
        }
        String sUserDesc = "ConID:" + sConID + " CUACC:" + sCUACC + " Org:" + sOrgCode + " Package:" + sPackage;
        boolean bFound = false;
        try {
            String sAllUsers = "";
            for (int i = 0; i < signedInList.size(); i++) {
                ContentValues cvItem = signedInList.get(i);
                String itemPackage = cvItem.getAsString("package_name");
                String itemOrgCode = cvItem.getAsString("s_orgcode");
                String itemCUACC = cvItem.getAsString("s_cuacc");
                String itemConID = cvItem.getAsString("s_contact_id");
                String sItemDesc = "ConID:" + itemConID + " CUACC:" + itemCUACC + " Org:" + itemOrgCode + " Package:" + itemPackage;
                if (sPackage.equalsIgnoreCase(itemPackage) && sOrgCode.equalsIgnoreCase(itemOrgCode)) {
                    // The account match needs a non-empty queued account; failing that the contact
                    // ids must be equal, and an empty queued contact id matches an empty stored
                    // one.
                    if (!sCUACC.isEmpty() && sCUACC.equalsIgnoreCase(itemCUACC)) {
                        if (!sConID.isEmpty()) {
                            cvItem.put("s_contact_id", sConID);
                        }
                        bFound = true;
                    } else if (!sConID.equalsIgnoreCase(itemConID)) {
                        AppLogger.logDebug("dbUserProfile.addPrefJustSignInUser",
                                sCaller + "\n" + sItemDesc + "\n found app&org but not match keep current data");
                    } else {
                        if (!sCUACC.isEmpty()) {
                            cvItem.put("s_cuacc", sCUACC);
                        }
                        bFound = true;
                    }
                    if (bFound) {
                        AppLogger.logDebug("dbUserProfile.addPrefJustSignInUser",
                                sCaller + "\n" + sItemDesc + "\n found and update new data");
                    }
                    // Every existing entry is written back; only when nothing matched is a new
                    // entry added.
                    newUsers.put(AppLogger.valuesToJson(cvItem));
                    sAllUsers = sAllUsers + "\n" + sItemDesc;
                } else {
                    newUsers.put(AppLogger.valuesToJson(cvItem));
                    sAllUsers = sAllUsers + "\n" + sItemDesc;
                }
            }
            if (!bFound) {
                AppLogger.logDebug("dbUserProfile.addPrefJustSignInUser", sCaller + "\n" + sUserDesc + "\n new USER ");
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("package_name", sPackage);
                jsonObj.put("s_orgcode", sOrgCode);
                jsonObj.put("s_cuacc", sCUACC);
                jsonObj.put("s_contact_id", sConID);
                newUsers.put(jsonObj);
                sAllUsers = sAllUsers + "\n" + sUserDesc;
            }
            // A JSONException while building the new entry skips these writes, leaving the queued
            // entry in place for the next call.
            sharedPref.edit().putString("PREF_PLEASE_ADD_CUACC_SIGN_IN", "").apply();
            sharedPref.edit().putString("PREF_SIGN_IN_CUACC_IN_DEVICE", newUsers.toString()).apply();
            String key = sConID + "/" + sCUACC + "/" + sOrgCode + "/" + sPackage + ",";
            String valueSignedInAllUser = sharedPref.getString("PREF_ALL_SIGN_IN_CUACC_IN_DEVICE", "");
            if (!valueSignedInAllUser.contains(key)) {
                sharedPref.edit().putString("PREF_ALL_SIGN_IN_CUACC_IN_DEVICE", valueSignedInAllUser + key).apply();
            }
            AppLogger.logDebug("dbUserProfile.addPrefJustSignInUser", "All User list " + sAllUsers);
            AppLogger.logDebug("dbUserProfile.addPrefJustSignInUser", "All User list " + newUsers.toString());
            new AccountSyncHelper().onUserListChanged("UserNewSignInEvent");
        } catch (JSONException e) {
        }
    }

    /**
     * Entry point for a server request to change one user setting; resets pollLimit to 100 and
     * passes the request on with a fixed caller label.
     */
    void updateColumnsByCuacc(String insPropertyName, String insPropertyValue, String inscuacc, String inpConID, String sCallingPackageName, JSONArray inja) {
        pollLimit = 100;
        updateMoreColumnByCuacc("sv->update_more_column_by_CUACC", insPropertyName, insPropertyValue, inscuacc, inpConID, sCallingPackageName, inja);
    }

    /**
     * Changes a user setting in the row matched by user id and package only, ignoring case and the
     * org. Only org_idle_reconnect_sec can change, either from the value itself or, with
     * set_multi_column, from the first object of the JSON array. The update runs only when exactly
     * one row matches; other counts are logged. Returns -1 for a missing id or package and 1
     * otherwise, even when nothing was written.
     */
    private int updateMoreColumnByCuacc(String insCaller, String insPropertyName, String insPropertyValue, String inscuacc, String inpConID
            , String sCallingPackageName, JSONArray cvs_JA_LIST) {
        String useWhichID = AppLogger.pickAccountKey(insCaller + "->forcedupdate_more_column_by_CUACC", inscuacc, inpConID);
        String sWhichID = AppLogger.whichUserId("forcedupdate_more_column_by_CUACC", inscuacc, inpConID);
        if (sWhichID.isEmpty()) {
            return -1;
        } else if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
            return -1;
        }
        if (sCallingPackageName == null || sCallingPackageName.isEmpty()) {
            return -1;
        }
        // A null value ends the request as handled without change, even for set_multi_column,
        // which does not use the value.
        if (insPropertyValue == null) return 1;
        ContentValues cv2UpdateToDb = new ContentValues();
        ContentValues cv2UpdateToDb1 = new ContentValues();
        switch (insPropertyName) {
            case "set_multi_column":
                if (cvs_JA_LIST == null || cvs_JA_LIST.length() == 0) {
                    AccountSyncHelper asgh2 = new AccountSyncHelper();
                    asgh2.writeTeamLog(false, appContext, true, "msg_team_1", "dbUserProfile SET_MULTI_COLUMN no JA", "", true, 0L, new ContentValues(), "", -9, -9);
                    return 1;
                }
                ArrayList<ContentValues> cvs_JA_LIST_AsCV = new ArrayList<>();
                if (!AppLogger.jsonArrayToValues(cvs_JA_LIST, cvs_JA_LIST_AsCV)) {
                    AccountSyncHelper asgh2 = new AccountSyncHelper();
                    asgh2.writeTeamLog(false, appContext, true, "msg_team_1", "dbUserProfile toContentValuesList(inja, cvs_JA_LIST) fail ", "", true, 0L, new ContentValues(), "", -9, -9);
                    return 1;
                }
                if (cvs_JA_LIST_AsCV.size() == 0) {
                    AccountSyncHelper asgh2 = new AccountSyncHelper();
                    asgh2.writeTeamLog(false, appContext, true, "msg_team_1", "dbUserProfile cvs_JA_LIST.size()==0 ", "", true, 0L, new ContentValues(), "", -9, -9);
                    return 1;
                }

                cv2UpdateToDb = AppLogger.removeNullValues(cvs_JA_LIST_AsCV.get(0));
                if (cv2UpdateToDb.size() == 0) {
                    AccountSyncHelper asgh2 = new AccountSyncHelper();
                    asgh2.writeTeamLog(false, appContext, true, "msg_team_1", "dbUserProfile insertDefault() cvPara.size()==0", "", true, 0L, new ContentValues(), "", -9, -9);
                    return 1;
                }
                break;
            case "org_idle_reconnect_sec":
                // An empty value counts as 0, and values of 0 or below are ignored, so "" and "-5"
                // leave the row unchanged while "900" stores 900. A value that is not a number
                // throws NumberFormatException out of this method.
                int iReconnectTimeSec = Integer.parseInt(insPropertyValue.isEmpty() ? "0" : insPropertyValue);
                if (iReconnectTimeSec > 0)
                    cv2UpdateToDb1.put("org_idle_reconnect_sec", Integer.valueOf(iReconnectTimeSec));
                break;
            // Any other property name is accepted and ignored.
            default:
                return 1;
        }

        SQLiteDatabase db = getWritableDatabase();
        String insPackageName = sCallingPackageName.trim();
        inscuacc.trim();
        String whereClause = useWhichID + " =?  COLLATE NOCASE  AND package_name =?  COLLATE NOCASE ";
        String[] arrayWhereValues = new String[]{sWhichID, insPackageName};

        // A query that matches no rows still reports the table's columns, which confirm the column
        // exists before its value is copied.
        Cursor c = db.rawQuery("SELECT * FROM tb_user_main1 WHERE 0", null);
        String[] columnNames = c.getColumnNames();
        List<String> columnList = new ArrayList<>(Arrays.asList(columnNames));
        // only the reconnect interval may be taken over from the multi-column payload
        for (String sIDVal : cv2UpdateToDb.keySet()) {
            if ("org_idle_reconnect_sec".equals(sIDVal)) {
                if (columnList.contains(sIDVal)) {
                    cv2UpdateToDb1.put(sIDVal, cv2UpdateToDb.getAsString(sIDVal));
                    continue;
                }
                AccountSyncHelper asgh2 = new AccountSyncHelper();
                asgh2.writeTeamLog(false, appContext, true, "msg_team_1", "dbUserProfile ORG_IDLE_TIME_UNTIL_RECONNECT_SEC ", "", true, 0L, new ContentValues(), "", -9, -9);
            }
        }
        c.close();
        // A user with rows in two orgs for the same package gives a count of 2, and nothing is
        // updated.
        int EntriesCount = (int) DatabaseUtils.queryNumEntries(db, "tb_user_main1", whereClause, arrayWhereValues);
        if (EntriesCount == 0) {
            AccountSyncHelper asgh2 = new AccountSyncHelper();
            asgh2.writeTeamLog(false, appContext, true, "msg_team_1", "dbUserProfile set flag '" + insPropertyName + "' fail.(1)", "", true, 0L, new ContentValues(), "", -9, -9);
        } else if (EntriesCount != 1) {
            AccountSyncHelper asgh2 = new AccountSyncHelper();
            asgh2.writeTeamLog(false, appContext, true, "msg_team_1", "dbUserProfile set flag '" + insPropertyName + "' fail.(3)", "", true, 0L, new ContentValues(), "", -9, -9);
        } else if (cv2UpdateToDb1.size() > 0) {
            long wl3 = db.update("tb_user_main1", cv2UpdateToDb1, whereClause, arrayWhereValues);
            if (wl3 <= 0) {
                AccountSyncHelper asgh2 = new AccountSyncHelper();
                asgh2.writeTeamLog(false, appContext, true, "msg_team_1", "dbUserProfile set flag '" + insPropertyName + "' fail.(2)", "", true, 0L, new ContentValues(), "", -9, -9);
            } else {
                cacheStale = true;
                AccountSyncHelper.incrementCounter(appContext, "cloudreportuserprofile", "tb_user_main1");
            }
        }
        return 1;
    }

    /**
     * Handles a sign-in result that arrives as a small data message and returns a JSON array with
     * one reply object, or an empty array. The message must name a usable user id, org and
     * package, and match what the client last asked to sign in, as stored in PREF_LAST_SIGN_IN; a
     * reply is built only while PREF_LAST_SIGN_IN_IS_ACTIVE is true. With status above 0 the
     * result goes through processSignInResponse and the new secure key is looked up; otherwise the
     * reply carries an empty key.
     */
    JSONArray processSmallDataSignIn(String insTxId, JSONArray sds_inJA) {
        JSONObject j;
        try {
            // An empty array makes get(0) throw JSONException and leaves an empty object, which
            // fails the checks below.
            j = (JSONObject) sds_inJA.get(0);
        } catch (JSONException e) {
            j = new JSONObject();
        }
        ContentValues cv4 = AppLogger.jsonToValues(j);
        String insConID = cv4.getAsString("s_contact_id");
        if (insConID == null) insConID = "";
        String inscuacc = cv4.getAsString("s_cuacc");
        if (inscuacc == null) inscuacc = "";
        String insOrgCode = cv4.getAsString("s_orgcode");
        if (insOrgCode == null) insOrgCode = "";
        String insPackageName = cv4.getAsString("package_name");
        if (insPackageName == null) insPackageName = "";
        cv4.getAsString("s_front_provider_name");
        String sFrontProviderID = cv4.getAsString("s_front_provider_id");
        if (sFrontProviderID == null) sFrontProviderID = "";
        cv4.getAsString("s_contact_id_gen_by_server");
        String sStatus = cv4.getAsString("status");
        // A missing, empty or non-numeric status is read as 0.
        String insResult = sStatus == null || sStatus.isEmpty() ? "0" : sStatus;
        int iStatus;
        try {
            iStatus = Integer.valueOf(insResult);
        } catch (NumberFormatException e) {
            iStatus = 0;
        }
        String errMsg = cv4.getAsString("err_msg");
        AppLogger.pickAccountKey("SignInResultBySmallDataMsg", inscuacc, insConID);
        String sWhichID = AppLogger.whichUserId("SignInResultBySmallDataMsg", inscuacc, insConID);
        boolean bValidJson = !sWhichID.isEmpty();
        if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
            bValidJson = false;
        }
        if (bValidJson && (insOrgCode.isEmpty() || insPackageName.isEmpty())) {
            bValidJson = false;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String sLastSignInWithFromClient = sharedPref.getString("PREF_LAST_SIGN_IN", "");
        boolean bSignInActive = sharedPref.getBoolean("PREF_LAST_SIGN_IN_IS_ACTIVE", false);
        // With PREF_LAST_SIGN_IN empty no reply is built, however valid the message is.
        boolean bIgnoreThisMsg = sLastSignInWithFromClient.isEmpty();
        boolean bWaitForThisUser;
        String sMsgUser;
        if (bValidJson) {
            sMsgUser = (inscuacc.isEmpty() ? !insConID.isEmpty() ? "#" + insConID : ""
                    : !insConID.isEmpty() ? "#" + inscuacc + ";" + insConID : "#" + inscuacc) + ";" + insOrgCode + ";"
                    + insPackageName + "#";
            String keyCuacc;
            if (!inscuacc.isEmpty()) {
                keyCuacc = "#" + inscuacc + ";" + insOrgCode + ";" + insPackageName + "#";
            } else {
                keyCuacc = "";
            }
            String keyConID;
            if (!insConID.isEmpty()) {
                keyConID = "#" + insConID + ";" + insOrgCode + ";" + insPackageName + "#";
            } else {
                keyConID = "";
            }
            String keyProvider;
            if (!sFrontProviderID.isEmpty()) {
                keyProvider = "#" + sFrontProviderID + ";" + insOrgCode + ";" + insPackageName + "#";
            } else {
                keyProvider = "";
            }
            boolean contains;
            if (!keyCuacc.isEmpty()) {
                contains = sLastSignInWithFromClient.contains(keyCuacc);
            } else {
                contains = false;
            }
            if (!contains && !keyConID.isEmpty()) {
                contains = sLastSignInWithFromClient.contains(keyConID);
            }
            bWaitForThisUser = !contains && !keyProvider.isEmpty() ? sLastSignInWithFromClient.contains(keyProvider) : contains;
        } else {
            sMsgUser = "";
            bWaitForThisUser = false;
        }
        if (!bWaitForThisUser) {
            String msg = "Ser CUACC sv down invalid user sign in msg  user signin:" + sLastSignInWithFromClient
                    + " but sv down msg is:" + (sMsgUser.isEmpty() ? " BLANK " : sMsgUser);
            new AccountSyncHelper().writeTeamLog(false, appContext, true, "msg_team_1", msg,
                    insConID + "/" + inscuacc + " / " + insOrgCode + "/ " + insPackageName, true, 0L, null, "", -9, -9);
            AppLogger.logDebug(logTag, "SignInResultBySmallDataMsg not bWaitForThisUser ");
        }
        JSONArray tempJA = new JSONArray();
        if (!bValidJson) {
            AppLogger.logDebug(logTag, "SignInResultBySmallDataMsg bValidJson FAIL ");
        }
        if (bIgnoreThisMsg) {
            AppLogger.logDebug(logTag, "SignInResultBySmallDataMsg bIgnoreThisMsg (FAIL) ");
        }
        // A reply is built only for an active, valid request; a user that was not awaited, or a
        // status of 0 or less, still gets a reply object, but with an empty secure key.
        if (bSignInActive && bValidJson && !bIgnoreThisMsg) {
            String sForSaveSecureKey;
            if (bWaitForThisUser && iStatus > 0) {
                AppLogger.logDebug(logTag,
                        "bWaitForThisUser && iStatus > 0 OK  bWaitForThisUser " + bWaitForThisUser + " iStatus " + iStatus);
                ContentValues cv3 = new ContentValues();
                cv3.put("s_contact_id", insConID);
                cv3.put("s_cuacc", inscuacc);
                cv3.put("s_orgcode", insOrgCode);
                cv3.put("package_name", insPackageName);
                AppLogger.logDebug(logTag, "ProcessSignInResponse1");
                // processSignInResponse receives the message array before j is changed below, with
                // the message's transaction id and the message object as the reply.
                if (processSignInResponse("SignInResultBySmallDataMsg", insTxId, 1, -1, cv3, null, sds_inJA) > 0) {
                    sForSaveSecureKey = getSecureKey(insPackageName, inscuacc, insConID, insOrgCode);
                    AppLogger.logDebug(logTag, "SignInResultBySmallDataMsg  sLastSignInWithFromClient   " + sLastSignInWithFromClient);
                } else {
                    sForSaveSecureKey = "";
                }
            } else {
                AppLogger.logDebug(logTag, "Sign in  FAIL bWaitForThisUser " + bWaitForThisUser + " iStatus : " + iStatus);
                sForSaveSecureKey = "";
            }
            // j is the object inside sds_inJA, so the input array changes too; the reply
            // overwrites ids, key, err_msg and status, with status as the original text or "0".
            try {
                j.put("s_contact_id", insConID);
                j.put("s_cuacc", inscuacc);
                j.put("s_orgcode", insOrgCode);
                j.put("package_name", insPackageName);
                j.put("secure_key", sForSaveSecureKey);
                j.put("err_msg", errMsg);
                j.put("status", insResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tempJA.put(j);
        } else {
            AppLogger.logDebug(logTag, "SignInResultBySmallDataMsg IGNORE this msg ");
        }
        // Once the awaited user's message has arrived, the active flag is cleared whether or not
        // the sign-in succeeded, so a later message for the same user builds no reply.
        if (bWaitForThisUser) {
            sharedPref.edit().putBoolean("PREF_LAST_SIGN_IN_IS_ACTIVE", false).apply();
        }
        return tempJA;
    }

    /**
     * Reads the secure key of the single row that matches package, user id and org ignoring case.
     * No usable id, an empty package or org, no row or more than one row all give "". A query that
     * returns no cursor also raises retryDelayMs, as in getEncryptionKeys.
     */
    private String getSecureKey(String sCallingPackageName, String inscuacc, String inpConID, String insOrgCode) {
        sCallingPackageName = (sCallingPackageName == null ? "" : sCallingPackageName).trim();
        inscuacc = (inscuacc == null ? "" : inscuacc).trim();
        inpConID = (inpConID == null ? "" : inpConID).trim();
        String useWhichID = AppLogger.pickAccountKey("getSecureKey", inscuacc, inpConID);
        String sWhichID = AppLogger.whichUserId("getSecureKey", inscuacc, inpConID);
        if (sWhichID.isEmpty()) {
            return "";
        } else if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) {
            return "";
        }
        // insOrgCode must be non-null here; it is trimmed only after this check.
        if (!sCallingPackageName.isEmpty() && !insOrgCode.isEmpty()) {
            insOrgCode = insOrgCode.trim();
            SQLiteDatabase db = getWritableDatabase();
            String whereClause = "package_name =?  COLLATE NOCASE AND " + useWhichID + " =?  COLLATE NOCASE AND s_orgcode =?  COLLATE NOCASE ";
            String[] arrayWhereValues = new String[]{sCallingPackageName, sWhichID, insOrgCode};
            boolean bWait = false;
            String securekey;
            Cursor cs = db.query("tb_user_main1", null, whereClause, arrayWhereValues, null, null, null);
            if (cs == null) {
                String msg = " jordan dbUserProfile getEncKey() cs == null - cuacc: " + inscuacc + " - " + whereClause;
                String detail = sCallingPackageName + " - org:" + insOrgCode + " - cuacc:" + inscuacc;
                new AccountSyncHelper().writeTeamLog(false, appContext, true, "gcm_team_1", msg, detail, true, 0L, null, "", -9, -9);
                securekey = "";
                bWait = true;
            } else {
                if (cs.getCount() == 1 && cs.moveToFirst()) {
                    securekey = cs.getString(cs.getColumnIndex("secure_key"));
                } else {
                    securekey = "";
                }
                cs.close();
            }

            if (bWait) {
                long l2 = retryDelayMs;
                if (l2 < 3000L) {
                    retryDelayMs = l2 + 300L;
                }
            } else {
                retryDelayMs = 1000L;
            }
            return securekey != null ? securekey : "";
        }
        return "";
    }

    /**
     * Checks that a message names a known user and returns that row's values with sResult "" when
     * it is found. A message without usable id, org or package is logged; in strict mode it then
     * returns only sResult "Invalid User..." plus the description, otherwise the search still
     * runs. The default package always counts as found and gets default values. When no row
     * matches, the result holds only sResult with the description of the input.
     */
    ContentValues validUser(String insCaller, Bundle b, boolean strict, ContentValues cvUser) {
        ContentValues cvResult = new ContentValues();
        String conId = cvUser.getAsString("s_contact_id");
        String sConID = (conId == null ? "" : conId).trim();
        String sDesc;
        if (sConID.isEmpty()) {
            sDesc = " check for " + " sConID='' ";
        } else {
            sDesc = " check for _CONTACT_ID:" + sConID;
        }
        String cuacc = cvUser.getAsString("s_cuacc");
        String sCUACC = (cuacc == null ? "" : cuacc).trim();
        String sShortDesc;
        if (sCUACC.isEmpty()) {
            sDesc = sDesc + " CUACC ='' ";
            sShortDesc = " CUACC = '' ";
        } else {
            sShortDesc = "CUACC == " + sCUACC + "  ";
            sDesc = sDesc + "CUACC:" + sCUACC;
        }
        String sOrgCode = cvUser.getAsString("s_orgcode");
        if (sOrgCode == null) sOrgCode = "";
        if (sOrgCode.isEmpty()) {
            sShortDesc = sShortDesc + " no ORGCODE ";
            sDesc = sDesc + " no ORGCODE";
        } else {
            sShortDesc = sShortDesc + "ORGCODE == " + sOrgCode + "  ";
            sDesc = sDesc + " OrgCode:" + sOrgCode;
        }
        String packageName = cvUser.getAsString("package_name");
        String sCallingPackageName = (packageName == null ? "" : packageName).trim();
        String sCommonTabName = cvUser.getAsString("s_common_tabname");
        if (sCallingPackageName.isEmpty()) {
            sDesc = sDesc + " no PACKAGE NAME";
        } else {
            sDesc = sDesc + " PackageName:" + sCallingPackageName;
        }

        String useWhichID = AppLogger.pickAccountKey(insCaller + "->validUser", sCUACC, sConID);
        String sWhichID = AppLogger.whichUserId(insCaller + "->validUser", sCUACC, sConID);

        boolean isValidUser = !sWhichID.isEmpty();
        if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(sWhichID)) isValidUser = false;
        if (isValidUser && (sOrgCode.isEmpty() || sCallingPackageName.isEmpty())) isValidUser = false;
        if (!isValidUser) {
            String rawMsg = b.getString("XMPP_RAW_MSG");
            String glType = describeValues(cvUser) + "  RAW MSG:" + rawMsg;
            String msg = (strict ? " Error " : " Warning ") + " jordan " + insCaller
                    + " dbUserProfile validUser() no Package OrgCode CUACC/_CONTACT_ID. " + sCommonTabName;
            AccountSyncHelper asgh2 = new AccountSyncHelper();
            asgh2.writeTeamLog(false, appContext, true, "msg_team_1", msg, glType, true, 0L, new ContentValues(), "", -9, -9);
            cvResult.put("sResult", "Invalid User..." + sDesc);
            if (strict) return cvResult;
        }

        if (cacheStale) {
            clearCursors();
        }
        // validating marks the walk so a nested clearCursors keeps the shared cursor open; the
        // earlier value is restored afterwards.
        boolean wasValidating = validating;
        validating = true;
        if (allUsersCursor == null || secureKeyCursor == null) {
            loadUserCursors();
        }
        boolean bFoundUser = false;
        if (sCallingPackageName.equalsIgnoreCase("csgaccount")) {
            putDefaultValues(cvResult);
            bFoundUser = true;
        } else if (allUsersCursor != null && allUsersCursor.moveToFirst()) {
            do {
                String relatePackage = allUsersCursor.getString(allUsersCursor.getColumnIndex("package_name"));
                String relateOrgCode = allUsersCursor.getString(allUsersCursor.getColumnIndex("s_orgcode"));
                if (allUsersCursor.getString(allUsersCursor.getColumnIndex(useWhichID)).equalsIgnoreCase(sWhichID)
                        && relatePackage.equalsIgnoreCase(sCallingPackageName) && relateOrgCode.equalsIgnoreCase(sOrgCode)) {
                    cvResult = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(allUsersCursor, cvResult);
                    bFoundUser = true;
                    break;
                }
            } while (allUsersCursor.moveToNext());
        }
        validating = wasValidating;

        if (!bFoundUser) {
            String rawMsg = b.getString("XMPP_RAW_MSG");
            String glType = describeValues(cvUser) + "  RAW MSG:" + rawMsg;
            // A missed user is logged with the message fields and the raw message taken from the
            // bundle.
            new AccountSyncHelper().writeTeamLog(false, appContext, true, "msg_team_1", null, glType, true, 0L, new ContentValues(), "", -9, -9);
        }
        if (bFoundUser) {
            cvResult.put("sResult", "");
            return cvResult;
        }
        cvResult.put("sResult", sDesc);
        return cvResult;
    }

    /**
     * Opens whichever shared cursor is missing, one over all rows and one over rows with a
     * non-empty secure key, moves each to its first row, and clears cacheStale. busy is held
     * meanwhile, and the database is closed at the end only if busy was false on entry, so a
     * caller already holding it keeps the database open.
     */
    void loadUserCursors() {
        cacheStale = false;
        boolean bBusy = busy;
        busy = true;
        SQLiteDatabase db = getWritableDatabase();
        AppLogger.logTrace(logTag, "LoadUserToGlobalCs", true);
        if (allUsersCursor == null) {
            allUsersCursor =
                    db.query("tb_user_main1"
                            , null, null, null
                            , null, null, null);
            if (allUsersCursor != null) allUsersCursor.moveToFirst();
        }
        if (secureKeyCursor == null) {
            String whereClause = "secure_key <>'' ";
            secureKeyCursor =
                    db.query("tb_user_main1"
                            , null, whereClause, null
                            , null, null, null);
            if (secureKeyCursor != null) secureKeyCursor.moveToFirst();
        }
        if (!bBusy) {
            db.close();
            busy = false;
        }
    }

}
