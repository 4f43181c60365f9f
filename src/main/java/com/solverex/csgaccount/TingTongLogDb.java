package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * TingTongLog DB — 저장된 error_message 목록.
 */
class TingTongLogDb extends SQLiteOpenHelper {

    /**
     * ready starts true and any constructor call sets it false, so queued inserts run only after
     * an instance has been built.
     */
    private static boolean ready = true;
    /**
     * Shared across all instances; while true, purgeExpired skips and further insertRows calls
     * return -2.
     */
    private static boolean inserting;

    TingTongLogDb(Context context) {
        // Bumping the version makes onUpgrade drop the table, losing every stored row.
        super(context, "tingtonglog_known", null, 12);
        ready = false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        new AccountSyncHelper().recreateTable(db, "tb_tingtonglog_known", createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no data: the table is dropped and rebuilt from createTableSql.
        db.execSQL("DROP TABLE IF EXISTS tb_tingtonglog_known");
        onCreate(db);
    }

    /**
     * Column list only, closed with ")"; recreateTable is expected to supply the leading part of
     * the statement. _id must stay the last column and stay unquoted.
     */
    private String createTableSql() {
        String sql = "";
        sql = sql + "s_cuacc";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "s_orgcode";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "package_name";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "s_quest_num";
        sql = sql + " TEXT ";
        sql = sql + ", " + "s_serious_msg";
        sql = sql + " TEXT ";
        sql = sql + ", " + "tx_type";
        sql = sql + " TEXT ";
        sql = sql + ", " + "tx_id";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "msg_action";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "ja_list_data";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "s_tx_timestamp";
        sql = sql + " TEXT ";
        sql = sql + ", " + "s_tx_nanotime";
        sql = sql + " TEXT ";
        sql = sql + ", " + "s_create_timestamp";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "s_gid";
        sql = sql + " TEXT ";
        sql = sql + ", " + "tx_time_created";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "s_common_tabname";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "error_message_receiver";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "send_via";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "error_num_use_in_client";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "result_code_from_server";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "s_save_timestamp_upd_edit";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "error_message";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "error_more_detail";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "when_to_clear";
        sql = sql + " TEXT DEFAULT ''";
        sql = sql + "," + "got_msg_from";
        sql = sql + " TEXT ";
        sql = sql + ", " + "_id";
        sql = sql + " INTEGER PRIMARY KEY AUTOINCREMENT ";
        sql = sql + ")";
        return sql;
    }

    /**
     * Does nothing while an insert is in progress, so the two never share the open database.
     */
    void purgeExpired() {
        if (inserting) {
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClauseCurrent = "when_to_clear <? ";
        // Compares against the current time in epoch milliseconds, the form inserts store in
        // when_to_clear.
        String[] whereArgsCurrent = {String.valueOf(System.currentTimeMillis())};
        db.delete("tb_tingtonglog_known", whereClauseCurrent, whereArgsCurrent);
        // 864000000 ms is 10 days; rows created earlier than that are deleted.
        long cl = System.currentTimeMillis() - 864000000L;
        String whereClausecl = "s_create_timestamp <? ";
        // Compared as TEXT, so this works only while both values have the same digit count.
        String[] whereArgscl = {String.valueOf(cl).trim()};
        db.delete("tb_tingtonglog_known", whereClausecl, whereArgscl);
        int rnda = (int) (Math.random() * 100);
        // Values 0 to 99 divisible by 4 give about a one in four chance of a VACUUM per call.
        if (rnda % 4 == 0) {
            db.execSQL("VACUUM");
        }
        // Closes the shared helper connection; later callers reopen it through
        // getWritableDatabase.
        db.close();
    }

    /**
     * Checks for an exact match first, then for a row stored with an empty detail, which matches
     * any detail for that message.
     */
    boolean isKnownError(String errorMessage, String errorMoreDetail) {
        String emd = errorMoreDetail;
        if (emd == null) {
            emd = "";
        }
        boolean foundItem = false;
        SQLiteDatabase db = this.getWritableDatabase();
        long iCount = DatabaseUtils.queryNumEntries(db, "tb_tingtonglog_known",
                "error_message =? AND error_more_detail =? ",
                new String[]{errorMessage, emd});

        if (iCount > 0) {
            foundItem = true;
        }
        if (!foundItem) {
            iCount = DatabaseUtils.queryNumEntries(db, "tb_tingtonglog_known",
                    "error_message =? AND error_more_detail =? ",
                    new String[]{errorMessage, ""});
            if (iCount > 0) {
                foundItem = true;
            }
        }

        String whereClause = "when_to_clear <? ";
        // Also removes expired rows on every lookup, so the answer is computed before this call's
        // cleanup.
        String[] whereArgs = {String.valueOf(System.currentTimeMillis())};
        db.delete("tb_tingtonglog_known", whereClause, whereArgs);
        return foundItem;
    }

    void queueInsert(
            final String asServer,
            final String aFullUrl,
            final String aTxId,
            final ContentValues aContentValues,
            final String aRemoteUrl,
            final JSONArray aPlayLoadArray) {
        // The task is started with 60 and is complete once isComplete returns true; on the retry
        // limit the shared inserting flag is cleared so later inserts are not blocked forever.
        new RetryTask(60, "insert TingTongLogKnown", true) {
            private boolean done;

            @Override
            int performStep() {
                // Returns -1 until a constructor has cleared ready.
                if (ready) return -1;
                int r = insertRows(asServer, aFullUrl, aTxId, aContentValues, aPlayLoadArray);
                done = r != -2;
                return r;
            }

            @Override
            boolean isComplete() { return done; }

            @Override
            void onRetryLimit() { inserting = false; }
        }.run();
    }

    private int insertRows(
            String asServer, String aFullUrl, String aTxId,
            ContentValues aContentValues, JSONArray aPlayLoadArray) {

        // A null or empty payload returns 1 and writes nothing.
        if (aPlayLoadArray == null || aPlayLoadArray.length() == 0) {
            new AppState().addLogMessage("dbTingTongLogKnown insert fail. JA empty.");
            return 1;
        }

        ArrayList<ContentValues> cls = new ArrayList<>();
        if (!AppLogger.jsonArrayToValues(aPlayLoadArray, cls)) {
            new AppState().addLogMessage("dbTingTongLogKnown insert fail. JA fault.");
            return 1;
        }

        // Returns -2 when another insert is running, so the caller can retry.
        if (inserting) {
            return -2;
        }
        inserting = true;
        int l = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < cls.size(); i++) {
            ContentValues cv = cls.get(i);

            String insertError = "dbTingTongLogKnown INSERT fail";
            String error_message = cv.getAsString("error_message");
            String error_more_detail = cv.getAsString("error_more_detail");
            // Rows without an error_message are skipped; a null detail is stored as "" so it
            // matches the lookups in isKnownError.
            if (error_message == null || error_message.isEmpty()) {
                continue;
            }
            if (error_more_detail == null) {
                error_more_detail = "";
            }

            long iCount = DatabaseUtils.queryNumEntries(db, "tb_tingtonglog_known",
                    "error_message =? AND error_more_detail =? ",
                    new String[]{error_message, error_more_detail});

            // Only inserts pairs not already stored, so duplicates in the payload or the table are
            // skipped.
            if (iCount == 0) {
                ContentValues cvi = new ContentValues();
                cvi.put("error_message", error_message);
                cvi.put("error_more_detail", error_more_detail);
                String when_to_clear = cv.getAsString("when_to_clear");
                if (when_to_clear == null || when_to_clear.isEmpty()) {
                    // With no when_to_clear, the default is 259200000 ms, which is 3 days from
                    // now, in epoch milliseconds.
                    when_to_clear = String.valueOf(System.currentTimeMillis() + 259200000L);
                }
                cvi.put("s_create_timestamp", System.currentTimeMillis());
                cvi.put("when_to_clear", when_to_clear);
                cvi.remove("_id");

                l = (int) db.insertOrThrow("tb_tingtonglog_known", null, cvi);
                if (l <= 0) {
                    new AppState().addLogMessage(insertError + " ");
                }
            }
        }
        inserting = false;
        // Returns the row id of the last insert, or -1 when nothing was inserted.
        return l;
    }
}
