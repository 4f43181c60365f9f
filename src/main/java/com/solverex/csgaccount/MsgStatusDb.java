package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * 메시지 전송 결과 기록을 담은 DB
 */
public class MsgStatusDb extends SQLiteOpenHelper {

    private final String logTag = "dbUpMsgStatus";
    private final String markDoneFlag = "MARK_FLAG_DONE";
    private final String notFoundFlag = "NOT_FOUND_IN_UPMSG_DB";
    private final String importanceMoreFlag = "IMPORTANCE_MORE";

    /**
     * busy is a static, non-atomic flag shared by all instances. Most methods return early while
     * it is set, and each writer must clear it on every exit path.
     */
    private static boolean busy;
    private static long lastWriteTime;
    private static int pendingCount;

    public MsgStatusDb(Context context) {
        // Version bumps drop TB_OUT_BOUND_STATUS and lose all status rows.
        super(context, "MsgBoxStatus", null, 18);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        new AccountSyncHelper().recreateTable(db, "TB_OUT_BOUND_STATUS", createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS TB_OUT_BOUND_STATUS");
        onCreate(db);
    }

    private String createTableSql() {
        String sql = "";
        sql = sql + "tx_id";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "send_via";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "MSGING_TECH";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "ROUTE_TO_SERVER";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "target_url_hostname";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "XMPP_SERVER_INDEX";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "s_common_tabname";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "s_part_num";
        sql = sql + " INTEGER DEFAULT " + 0;
        sql = sql + "," + "s_total_part";
        sql = sql + " INTEGER DEFAULT " + 0;
        sql = sql + "," + "ws_channel";
        sql = sql + " TEXT ";
        sql = sql + ", " + "TARGET_UP_ADDRESS_FULL_URL";
        sql = sql + " TEXT ";
        sql = sql + ", " + "url_alias";
        sql = sql + " TEXT ";
        sql = sql + ", " + "HAS_DELI";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "HAS_SC";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "HAS_AC";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "super_sc_ac";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "IMPORTANCE_MORE";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "MARK_FLAG_DONE";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "NOT_FOUND_IN_UPMSG_DB";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "s_create_timestamp";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "_id";
        sql = sql + " INTEGER PRIMARY KEY AUTOINCREMENT ";
        sql = sql + ")";
        return sql;
    }

    private boolean vacuumIfDue() {
        if (busy) {
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        int rnda = (int) (Math.random() * 100);
        if (rnda % 4 == 0) {
            db.execSQL("VACUUM");
            AppLogger.logDebug(logTag, "VACUUM");
        }
        if (AppState.remoteSetupDone) {
        }
        return true;
    }

    void cleanOldRows() {
        if (busy || AppState.remoteSetupDone) {
            return;
        }
        try {
            // 43200000 ms is 12 hours; all rows older than that go.
            long cl = System.currentTimeMillis() - 43200000L;
            String whereClause = "s_create_timestamp <? ";
            String[] whereArgs = {String.valueOf(cl).trim()};
            SQLiteDatabase db = this.getWritableDatabase();
            if (!db.isOpen()) return;
            db.delete("TB_OUT_BOUND_STATUS", whereClause, whereArgs);
            // 3600000 ms is 1 hour. Rows flagged as done, not found, or carrying a server or final
            // acknowledgement are deleted after that age.
            cl = System.currentTimeMillis() - 3600000L;
            String whereClause2 = "( " + "HAS_SC" + " =? " + "OR " + "HAS_AC" + " =? " + "OR " + markDoneFlag + " =? " + "OR " + notFoundFlag + " =? " + ") AND " + "s_create_timestamp" + " <? ";
            String[] whereArgs2 = {"1", "1", "1", "1", String.valueOf(cl).trim()};
            if (!db.isOpen()) return;
            db.delete("TB_OUT_BOUND_STATUS", whereClause2, whereArgs2);
            long iCount = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND_STATUS", null, null);
            AppLogger.logDebug(logTag, "splitxxS cleandb all row in q " + iCount);
            vacuumIfDue();
        } catch (Exception ignored) {
        }
    }

    /**
     * The status text is matched with its commas, as in ",HAS_AC,"; ",0," takes priority. Any
     * other status is ignored. A null _status throws NullPointerException.
     */
    public void markStatus(final String _txId, final String _status) {
        if (busy) return;
        if (_txId == null || _txId.isEmpty()) return;
        if (_status.isEmpty()) return;

        String whereClause;
        String[] whereArgs;
        boolean callFixDb = false;
        boolean updateArray = false;

        // The ",0," status marks every row for the tx as not found.
        if (_status.contains(",0,")) {
            updateArray = true;
            callFixDb = false;
            whereClause = "tx_id" + " =? ";
            String[] wArgs = {_txId};
            whereArgs = wArgs;
        } else
        if (_status.contains("," + "HAS_AC" + ",")) {
            callFixDb = true;
            whereClause = "tx_id" + " =? ";
            String[] wArgs = {_txId};
            whereArgs = wArgs;
        } else
        if (_status.contains("," + "HAS_SC" + ",")) {
            whereClause = "tx_id" + " =? " + "AND ( " + "HAS_SC" + " =? " + "OR " + "HAS_DELI" + " =? )";
            String[] wArgs = {_txId, "1", "1"};
            whereArgs = wArgs;
        } else
        if (_status.contains("," + "HAS_DELI" + ",")) {
            whereClause = "tx_id" + " =? " + "AND " + "HAS_DELI" + " =? ";
            String[] wArgs = {_txId, "1"};
            whereArgs = wArgs;
        } else {
            return;
        }

        // Set only after validation, so the early returns above leave busy untouched.
        busy = true;
        SQLiteDatabase db = this.getWritableDatabase();
        int iCount = 0;

        if (updateArray) {
            ContentValues cv = new ContentValues();
            cv.put(notFoundFlag, "1");
            iCount = db.update("TB_OUT_BOUND_STATUS", cv, whereClause, whereArgs);
            if (iCount > 0) {
                AppLogger.logDebug(logTag, "splitxxS " + notFoundFlag + " Msg Status TXID " + _txId);
            } else {
                AppLogger.logDebug(logTag, "splitxxS " + notFoundFlag + " Msg Status TXID " + _txId + " FAIL ");
            }
        } else
        if (callFixDb) {
            ContentValues cv = new ContentValues();
            cv.put(markDoneFlag, "1");
            iCount = db.update("TB_OUT_BOUND_STATUS", cv, whereClause, whereArgs);
            if (iCount > 0) {
                AppLogger.logDebug(logTag, "splitxxS " + markDoneFlag + " Msg Status TXID " + _txId);
            } else {
                AppLogger.logDebug(logTag, "splitxxS " + markDoneFlag + " Msg Status TXID " + _txId + " FAIL ");
            }
        } else {
            iCount = db.delete("TB_OUT_BOUND_STATUS", whereClause, whereArgs);
            if (iCount > 0) {
                AppLogger.logDebug(logTag, "splitxxS delete Msg Status TXID " + _txId);
            } else {
                AppLogger.logDebug(logTag, "splitxxS delete Msg Status TXID " + _txId + " FAIL ");
            }
        }

        if (AppState.remoteSetupDone) {
        }
        busy = false;
    }

    /**
     * Closes the database at most once per 15 s window. Inside the window it reports true without
     * closing.
     */
    boolean closeIfIdle() {
        if (busy || AppState.remoteSetupDone) {
            return false;
        }
        long delayMMS = 15000L;
        // lastWriteTime is also set by insertStatus, so recent inserts push the close back.
        if (System.currentTimeMillis() < lastWriteTime + delayMMS) {
            return true;
        }
        lastWriteTime = System.currentTimeMillis();
        pendingCount = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        db.close();
        return true;
    }

    public ArrayList<ContentValues> getPendingStatuses() {
        ArrayList<ContentValues> msingArr = new ArrayList<>();
        if (busy || AppState.remoteSetupDone) {
            return msingArr;
        }
        busy = true;

        // Rows with NULL flags are excluded, because NULL <> '1' is not true; columns default to
        // '' to avoid that.
        String whereClause = markDoneFlag + " <>? " + "AND " + notFoundFlag + " <>? ";
        String[] whereArgs = {"1", "1"};
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns up to 5 rows ordered by IMPORTANCE_MORE as text, so HAS_AC ("0") comes before
        // HAS_SC ("1") and HAS_DELI ("2").
        Cursor c = db.query("TB_OUT_BOUND_STATUS", null, whereClause, whereArgs, null, null, importanceMoreFlag, "5");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    ContentValues msgValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, msgValues);
                    msingArr.add(msgValues);
                    if (AppState.logActive) {
                        String hasDENI = msgValues.getAsString("HAS_DELI");
                        String hasSC = msgValues.getAsString("HAS_SC");
                        String hasAC = msgValues.getAsString("HAS_AC");
                        hasDENI = "1".equals(hasDENI) ? " HAS_DELI " : " ";
                        hasSC = "1".equals(hasSC) ? " HAS_SC " : " ";
                        hasAC = "1".equals(hasAC) ? " HAS_AC " : " ";
                        AppLogger.logDebug(logTag, "splitxxS get " + " TXID " + hasDENI + hasSC + hasAC + msgValues.getAsString("tx_id"));
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        if (AppState.remoteSetupDone) {
        }
        busy = false;
        return msingArr;
    }

    /**
     * busy is set before validation, so each early return must clear it. An exception from
     * insertOrThrow clears busy before it propagates.
     */
    void insertStatus(
            String sMSG_STATUS,
            boolean super_sc_ac,
            String sORGCODE_HOSTNAME,
            String sTX_ID,
            String target_url_hostname,
            int _p_xmpp_srv_idx,
            String aPayLoadSendVia,
            int aPartNum, int aTotalPart,
            String aWebsocketChannel,
            String urlAlias,
            String targetUpFullUrl
    ) {
        lastWriteTime = System.currentTimeMillis();
        busy = true;
        ContentValues contentValues = new ContentValues();

        sMSG_STATUS = sMSG_STATUS == null ? "" : sMSG_STATUS;
        if (sMSG_STATUS.isEmpty()) {
            busy = false;
            return;
        }

        aPayLoadSendVia = aPayLoadSendVia == null ? "" : aPayLoadSendVia;
        if (aPayLoadSendVia.isEmpty()) {
            AppLogger.logDebug("insert_Msg_Status", "sVIA.isEmpty() ");
            busy = false;
            return;
        }

        String mSVIA = aPayLoadSendVia;
        if (mSVIA.equals("openfire") || mSVIA.equals("ejab")) {
            mSVIA = "xmpp";
        }
        // An index of -1 overrides any send_via and records the technology as "gcm".
        if (_p_xmpp_srv_idx == -1) {
            AppLogger.logDebug("insert_Msg_Status", "dump _GCM ");
            mSVIA = "gcm";
        }

        if (sMSG_STATUS.equals("HAS_AC")) {
            AppLogger.logDebug("u0", "HAS_AC" + "_save_Msg_Status");
            if ("ws".equals(mSVIA)) AppLogger.logDebug("u0", "_REMOTE_WS " + "HAS_AC");
            contentValues.put("HAS_AC", "1");
            contentValues.put(importanceMoreFlag, "0");
            AppLogger.logDebug("dbUpMsgStatus", "splitxxS Mark " + "HAS_AC" + " " + sTX_ID);
        } else if (sMSG_STATUS.equals("HAS_SC")) {
            AppLogger.logDebug("u0", "HAS_SC" + "_save_Msg_Status");
            if ("ws".equals(mSVIA)) AppLogger.logDebug("u0", "_REMOTE_WS " + "HAS_SC");
            contentValues.put("HAS_SC", "1");
            contentValues.put(importanceMoreFlag, "1");
        } else {
            if ("ws".equals(mSVIA)) AppLogger.logDebug("u0", "_REMOTE_WS " + "HAS_DELI");
            contentValues.put("HAS_DELI", "1");
            contentValues.put(importanceMoreFlag, "2");
        }

        SQLiteDatabase db = this.getWritableDatabase();
        if (super_sc_ac) contentValues.put("super_sc_ac", "1");
        contentValues.put("tx_id", sTX_ID);
        contentValues.put("send_via", aPayLoadSendVia);
        contentValues.put("MSGING_TECH", mSVIA);
        contentValues.put("XMPP_SERVER_INDEX", _p_xmpp_srv_idx);
        contentValues.put("target_url_hostname", target_url_hostname);
        contentValues.put("s_common_tabname", sORGCODE_HOSTNAME);

        contentValues.put("s_part_num", aPartNum);
        contentValues.put("s_total_part", aTotalPart);
        contentValues.put("ws_channel", aWebsocketChannel);
        contentValues.put("url_alias", urlAlias);
        contentValues.put("TARGET_UP_ADDRESS_FULL_URL", targetUpFullUrl);
        contentValues.put("s_create_timestamp", String.valueOf(System.currentTimeMillis()));

        contentValues.remove("_id");
        // insertOrThrow throws on a constraint failure instead of returning -1.
        long jCount;
        try {
            jCount = db.insertOrThrow("TB_OUT_BOUND_STATUS", null, contentValues);
        } catch (RuntimeException e) {
            busy = false;
            throw e;
        }

        if (jCount <= 0) {
            AppLogger.logDebug(logTag, "splitxxS insert " + sMSG_STATUS + "  " + sTX_ID + " FAIL");
        } else {
            _MyService.setPulse(
                    "dbUpMsgStatus.insert_Msg_Status",
                    true,
                    60000,
                    60000
            );

            boolean isVIAxmpp = mSVIA.equals("xmpp");
            if ("ws".equals(mSVIA)) AppLogger.logDebug("u0", "_REMOTE_WS " + sORGCODE_HOSTNAME + " " + sMSG_STATUS);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            String theKey = mSVIA;
            if (isVIAxmpp) {
                String ky_st = "PREF_YOUR_REMOTE_XMPP_INDEX";
                int _xmpp_srv_idx = sharedPref.getInt(ky_st, -1);
                // Counter keys look like "UPxmpp2HAS_AC", or "UPxmppXHAS_AC" when no index is
                // stored.
                theKey = mSVIA + (_xmpp_srv_idx >= 0 ? String.valueOf(_xmpp_srv_idx) : "X");
            }
            theKey = theKey + sMSG_STATUS;
            int theCount = sharedPref.getInt("UP" + theKey, 0);
            theCount++;
            sharedPref.edit().putInt("UP" + theKey, theCount).apply();

            // A null or empty target_url_hostname is counted as "unknown".
            String hostKey = target_url_hostname == null || target_url_hostname.isEmpty() ? "unknown" : target_url_hostname;
            theCount = sharedPref.getInt("UP" + hostKey + sMSG_STATUS, 0);
            theCount++;
            sharedPref.edit().putInt("UP" + hostKey + sMSG_STATUS, theCount).apply();

            String thehost = "PREF_HOST_LIST";
            String hostkys = sharedPref.getString(thehost, "");
            // Whole-entry check against the comma separated list.
            if (!((hostkys + ",").contains("," + hostKey + ","))) {
                hostkys += "," + hostKey;
                sharedPref.edit().putString(thehost, hostkys).apply();
            }
            AppLogger.logDebug(logTag, "splitxxS insert SUCCESS " + theKey + " " + sMSG_STATUS + "  " + sORGCODE_HOSTNAME + " " + hostKey + " ");
        }
        if (AppState.remoteSetupDone) {
        }
        busy = false;
    }

    /**
     * Returns 1, not a row count, when skipped, so a result of 1 is ambiguous.
     */
    int clearAll() {
        if (busy || AppState.remoteSetupDone) {
            return 1;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        int deleteRows = db.delete("TB_OUT_BOUND_STATUS", null, null);
        return deleteRows;
    }
}
