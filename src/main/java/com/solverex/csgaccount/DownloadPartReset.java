package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Caches one part of a multi-part download per (tx_type, tx_id, s_total_part, s_part_num) in table
 * "partial_data" of database "prefdownloadtemp", so the parts can be reassembled later.
 */
class DownloadPartReset extends SQLiteOpenHelper {
    private Context context;
    /**
     * Static flag shared by every instance, so one save at a time runs across all helpers. It is a
     * plain field, not a lock, so the guarantee holds only for callers on one thread, such as the
     * main looper used by saveWithRetry.
     */
    private static boolean busy = false;
    private final String tableName = "partial_data";

    DownloadPartReset(Context mcon) {
        // Raising the version number makes onUpgrade drop the table, which discards every cached
        // part.
        super(mcon, "prefdownloadtemp", null, 8);
        this.context = mcon;
    }

    /**
     * Returns -2 while another save holds busy, -1 when the query gives no cursor, the row count
     * or new row id on success, and 0 or less on failure. Empty or null jData returns -1 without
     * touching the database.
     */
    private int savePartialData(String transactionType, String txId, String partNum, String totalPart, JSONObject jData) {
        if (busy)
            return -2;

        busy = true;
        int addAttendance = -1;

        // With null or empty jData nothing is written and -1 is returned, and saveWithRetry
        // does not retry it.
        if (jData != null && jData.length() > 0) {

            SQLiteDatabase db = getWritableDatabase();

            String whereClause = "tx_type =? AND tx_id =? AND s_total_part =? AND s_part_num =? ";
            String[] selectionArgs = {transactionType, txId, totalPart, partNum};
            Cursor cs = db.query(tableName, null, whereClause, selectionArgs, null, null, null);
            ContentValues cv = new ContentValues();
            if (cs != null) {
                cv.put("tx_type", transactionType);
                cv.put("tx_id", txId);
                cv.put("s_part_num", partNum);
                cv.put("s_total_part", totalPart);
                cv.put("ja_list_data", jData.toString());
                // Epoch milliseconds stored as text. purgeStaleData compares it with "<" as text,
                // which orders correctly only while all values have the same digit count.
                cv.put("tx_time_created", String.valueOf(System.currentTimeMillis()).trim());
                String gmtTimestamp = AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);
                cv.put("s_create_timestamp", gmtTimestamp);

                boolean actionDone = false;

                // An existing row with the same four keys is overwritten rather than duplicated,
                // so resending a part is idempotent.
                if (cs.moveToFirst()) {
                    // row exists in db table.
                    addAttendance = db.update(tableName, cv, whereClause, selectionArgs);
                    if (addAttendance > 0)
                        actionDone = true;

                } else {
                    // not exists in db table.
                    cv.remove("_id");  // remove this key from contentValue object. Avoid conflict when insert.
                    long _RowID = db.insertOrThrow(tableName, null, cv);
                    // The row id is narrowed to int. Any id above 0 counts as success, and only
                    // true inserts bump the sync counter.
                    addAttendance = (int) _RowID;
                    if (addAttendance > 0) {
                        actionDone = true;
                        // Only count total insert. (Considered as success as true insert. Not count other operations.)
                        AccountSyncHelper.incrementCounter(context, "prefdownloadtemp", tableName);
                    }
                }

                if (!actionDone)
                    new AppState().addLogMessage("dbTemp insert by _TX_ID error.");

                cs.close();
            } else {
                // This path returns without clearing busy, so every later save gets -2.
                return -1;
            }
        }

        // Reached only when the cursor path completes or jData is empty. Any exception thrown
        // above leaves busy set.
        busy = false;

        return addAttendance;
    }

    /**
     * Runs "vacuum" on about one call in four, unless a save is in progress.
     * @return whether the table was free (not whether vacuum was done)
     */
    private boolean maybeVacuum() {
        if (busy)
            return false;

        // The instance is created and discarded; only its constructor runs.
        new AccountSyncHelper();
        SQLiteDatabase db = getWritableDatabase();

        // A value of 0 to 99 modulo 4 is 0 for 25 of the 100 values, so vacuum runs on one call in
        // four.
        int testInt = (int)(Math.random() * 100);
        testInt = testInt % 4;
        if (testInt == 0)
            db.execSQL("VACUUM");

        return true;
    }

    /**
     * Posts to the main looper and retries every 1000 ms until savePartialData returns above 0.
     * There is no retry cap; null or empty jData is not retried.
     */
    void saveWithRetry(final String txType, final String txId,
                       final String partNum, final String totalPart, final JSONObject jData) {

        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {

            @Override
            public void run() {
                // retry later while another save is in progress
                if (busy) {
                    handler.postDelayed(this, 1000);
                    return;
                }

                int result = savePartialData(txType, txId, partNum, totalPart, jData);

                if (result > 0 || jData == null || jData.length() == 0) {

                } else {
                    handler.postDelayed(this, 1000);
                }
            }

        });
    }

    /**
     * Clears all data from database table(s)
     * @return Number of rows deleted
     */
    int clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(tableName, null, null);
    }

    void purgeStaleData() {
        if (busy)
            return;

        SQLiteDatabase db = getWritableDatabase();

        // Rows with an empty tx_id can never be matched by the lookups, so they are removed
        // outright.
        db.delete(tableName, "tx_id =? ", new String[]{""});

        // delete 12 hours before records
        Calendar first = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        // For example, now = 1 700 000 000 000 ms gives a cutoff of 1 699 956 800 000, which is 43
        // 200 000 ms (12 h) earlier.
        first.add(Calendar.HOUR_OF_DAY, - 12);
        String stackvalue = String.valueOf(first.getTimeInMillis()).trim();
        db.delete(tableName, "tx_time_created <? ", new String[]{stackvalue});

        // maybe run vacuum.
        maybeVacuum();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        new AccountSyncHelper().recreateTable(sqLiteDatabase, tableName, getTableSchema());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int il) {
        // Upgrading discards all cached parts instead of migrating them.
        String sqlquery = "DROP TABLE IF EXISTS " + tableName;
        sqLiteDatabase.execSQL(sqlquery);
        onCreate(sqLiteDatabase);
    }

    /**
     * Both arguments are ignored; the count is always of "partial_data".
     */
    long countRows(String tableName, int status) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "partial_data");
    }

    /**
     * The lookup ignores s_total_part, so with several rows matching, moveToFirst returns an
     * unspecified one. Returns null when no row is found. With removeData, only the row that was
     * read is deleted.
     */
    String getPartData(String transactionType, String txId, String partNum, boolean removeData) {

        SQLiteDatabase db = getWritableDatabase();

        String[] selectionArgs = {transactionType, txId, partNum};
        Cursor cursor = db.query(tableName, null, "tx_type =? AND tx_id =? AND s_part_num =? ", selectionArgs, null, null, null);
        String partData = null;

        if (cursor == null) {
            new AppState().addLogMessage("get_Part_data cs == null.");

        } else {

            if (cursor.moveToFirst()) {
                partData = cursor.getString(cursor.getColumnIndex("ja_list_data"));
                if (removeData) {
                    if (db.delete(tableName, "_id =? ", new String[]{cursor.getString(cursor.getColumnIndex("_id"))}) <= 0)
                        new AppState().addLogMessage("PrefDownloadTemp delete fail.");
                    else
                        AccountSyncHelper.incrementCounter(context, "prefdownloadtemp", tableName);
                }
            }

            cursor.close();
        }

        return partData;

    }

    private String getTableSchema() {
        return "s_cuacc TEXT , s_orgcode TEXT , package_name TEXT , s_quest_num TEXT , s_serious_msg TEXT , tx_type TEXT , tx_id TEXT , msg_action TEXT , " +
                "ja_list_data TEXT , s_batch_num TEXT DEFAULT '',s_part_num TEXT DEFAULT '',s_total_part TEXT DEFAULT '',s_create_timestamp TEXT , s_gid TEXT , " +
                "tx_time_created TEXT DEFAULT '',version_code TEXT , version_name TEXT , app_installer TEXT , app_last_update TEXT , s_common_tabname TEXT , " +
                "s_file_type TEXT , s_file_display_name TEXT , serial_no TEXT , s_db_gid TEXT , _plain_file_details_field TEXT , _plain_app_upload_field TEXT , " +
                "_s_jdata TEXT , upload_queueing TEXT DEFAULT '0',any_delivered TEXT DEFAULT '0',server_echo TEXT DEFAULT '0',s_conf TEXT DEFAULT '0',client_read TEXT DEFAULT '0',gcm_deli TEXT DEFAULT '0',read_status TEXT DEFAULT 'U',send_status TEXT DEFAULT '10',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }
}
