/*
 * Buffers outbound messages in one SQLite table and tracks which ones have been handed on.
 * Incoming batches are written through AppLogger.prepareSplitMessages, and unsent rows are read
 * back oldest first. markPrepared either flags each transaction as sent or deletes it when
 * preparation failed. Sent rows older than five minutes are purged, with an occasional VACUUM. The
 * static keepOpen flag suppresses purging and idle closing, lastActivityTime drives the 15-second
 * idle close, and the cached column list is shared by every instance.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class WsDcMsgDbHelper extends SQLiteOpenHelper {

    private final String userMustStaySignInKey  = "USER_MUST_STAY_SIGN_IN";
    private final String needValidateUserKey  = "NEED_VALIDATE_USER";

    private final String raidPartNumKey = "RAID_PART_NUM";
    private final String raidTotalPartKey = "RAID_TOTAL_PART";
    private final String raidPartDataKey = "RAID_PART_DATA";
    private final String sendCompletedKey = "SEND_COMPLETED";
    private final String lastHasDeliKey = "LAST_HAS_DELI";
    private final String lastHasScKey = "LAST_HAS_SC";
    private final String lastHasAcKey = "LAST_HAS_AC";

    private final String timeToTingtongKey = "TIME_TO_TINGTONG";
    private final String countToTingtongKey = "COUNT_TO_TINGTONG";
    private final String hasDownloadDataKey = "HAS_DOWNLOAD_DATA";

    private final boolean debugFlag = false;

    private final String logTag = "dbBufferWsDc";

    private Context context;

    private static boolean startupPending = true;
    /**
     * keepOpen is static, so each constructor call resets it to false for every instance.
     */
    private static boolean keepOpen = false;

    private static long lastActivityTime =0L;

    private static ArrayList<String> columnNames = null;

    public WsDcMsgDbHelper(Context context) {
        // Any upgrade drops the table, so messages still buffered are lost.
        super(context, "MsgDcBuf", null, 62);
        this.context = context;
        startupPending = false;
        keepOpen = false;

    }

    private boolean maybeVacuum() {
        if(keepOpen )
            return false;

        SQLiteDatabase db = getWritableDatabase();
        // Math.random() * 100 truncates to 0..99, and 25 of those 100 values are multiples of 4,
        // so roughly one call in four runs VACUUM.
        int nVacuum = (int) (Math.random() * 100);
        if(nVacuum % 4 == 0)
            db.execSQL("VACUUM");
        db.close();
        return true;
    }

    void deleteSentMessages() {
        if(keepOpen )
            return;

        SQLiteDatabase db = getWritableDatabase();
        // Only rows flagged sent and created more than 300000 ms (5 minutes) earlier are removed;
        // for example, at now 1,000,000 the cutoff is 700,000.
        db.delete("TB_OUT_BOUND_WSDC_MSG",  "SEND_COMPLETED =? AND s_create_timestamp <? ",
                new String[]{
                        "1",
                        String.valueOf(System.currentTimeMillis() - 300000L)
                }
        );
        db.close();
        maybeVacuum();
    }

    void closeIfIdle() {
        if(keepOpen )
            return;
        // Returns while less than 15 s have passed since the last activity; for example, a last
        // activity of 100,000 and a now of 110,000 is below 115,000. Closing also restamps the
        // time, so the next idle close waits another 15 s.
        if(System.currentTimeMillis() < (lastActivityTime + 15000L))
            return;

        lastActivityTime = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.close();
    }

    ArrayList<ContentValues> bufferMessages(ArrayList<ContentValues> contentValuesOfUploadArr) {
        lastActivityTime = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c ;
        // Column names are read once, from the first query, and reused by every later call in the
        // process.
        if(columnNames == null) {
            c = db.query("TB_OUT_BOUND_WSDC_MSG", null, null, null, null, null, null);
            columnNames = AppLogger.getColumnNameList(c);
            c.close();
        }

        ArrayList<ContentValues> listOk = AppLogger.prepareSplitMessages(db, "TB_OUT_BOUND_WSDC_MSG", columnNames, contentValuesOfUploadArr, false);
        // The database is closed only when no sync is in progress.
        if(AppState.syncInProgress == false) {
            db.close();
        }

        return listOk;

    }

    public ArrayList<ContentValues> getUnsentMessages() {

        ArrayList<ContentValues> list = new ArrayList<>();
        String[] sArgs;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c;

        sArgs = new String[]{"1"};
        // SEND_COMPLETED <> '1' also skips rows whose flag is NULL, because a comparison with NULL
        // is never true in SQL.
        c = db.query("TB_OUT_BOUND_WSDC_MSG", null, "SEND_COMPLETED <>? ", sArgs, null, null, "s_create_timestamp", null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    list.add(cv);
                } while (c.moveToNext());
            }
            c.close();
        }
        db.close();
        if(list.size() > 0)
            lastActivityTime = System.currentTimeMillis();
        return list;

    }


    /**
     * Entries without tx_id are skipped. Status fail deletes the row, and any other status,
     * including none, sets SEND_COMPLETED to 1. Activity is restamped only when a row was actually
     * changed.
     */
    public void markPrepared(ArrayList<ContentValues> contentValuesOfUploadArr) {
        SQLiteDatabase db = getWritableDatabase();
        String txId ;
        String status ;
        String[] sArgs;

        ContentValues cv = new ContentValues();
        cv.put("SEND_COMPLETED", "1");

        for(ContentValues txStatus : contentValuesOfUploadArr) {
            txId = txStatus.getAsString("tx_id");
            status = txStatus.getAsString("RESULT_FROM_PREPARING");
            if(txId != null) {
                sArgs = new String[]{ txId };
                if("fail".equals(status)) {
                    if(db.delete("TB_OUT_BOUND_WSDC_MSG", "tx_id =? ", sArgs) <= 0) {
                        continue;
                    }
                    lastActivityTime = System.currentTimeMillis();
                    AppLogger.logDebug(logTag,  "FAIL to move to prepare  then delete " + txId);
                } else {
                    if((db.update("TB_OUT_BOUND_WSDC_MSG", cv, "tx_id =? ", sArgs)) <= 0)  {
                        continue;
                    }
                    lastActivityTime = System.currentTimeMillis();
                    AppLogger.logDebug(logTag,  "move to prepare SUCCESS " + txId);
                }

            }

        }
        db.close();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        new AccountSyncHelper().recreateTable(db, "TB_OUT_BOUND_WSDC_MSG",
                new TransactionRecordSchema().buildRecordTableDefinition()
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The old version is ignored: the table is always dropped and rebuilt.
            db.execSQL("DROP TABLE IF EXISTS " + "TB_OUT_BOUND_WSDC_MSG");
        onCreate(db);

    }

}
