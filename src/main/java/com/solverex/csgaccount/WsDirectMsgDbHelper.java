/*
 * Holds a second outbound message buffer in its own database, with the same flow as
 * WsDcMsgDbHelper. Batches go in through AppLogger.prepareSplitMessages, unsent rows come back
 * ordered by creation time, and markPrepared flags or deletes each transaction. Unlike there,
 * reading, marking and purging close the database only while keepOpen is false. markPrepared also
 * counts the rows it affects and restamps activity once at the end. Static keepOpen,
 * lastActivityTime and the cached column names are shared across instances.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class WsDirectMsgDbHelper extends SQLiteOpenHelper {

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

    private final String logTag = "dbBufferDirectWsDown";

    private Context context;

    private static boolean startupPending = true;
    /**
     * keepOpen is static, so the reset in the constructor applies to every instance.
     */
    private static boolean keepOpen = false;

    private static long lastActivityTime =0L;

    private static ArrayList<String> columnNames = null;

    public WsDirectMsgDbHelper(Context context) {
        // Version 62 database; onUpgrade drops the table whatever the old version was, discarding
        // unsent rows.
        super(context, "MsgDirectDown", null, 62);
        this.context = context;
        startupPending = false;
        keepOpen = false;

    }

    private boolean maybeVacuum() {
        if(keepOpen )
            return false;

        SQLiteDatabase db = getWritableDatabase();
        // The truncated value lies in 0..99, so VACUUM runs when it is a multiple of 4, about a
        // quarter of calls.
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
        // Purges rows marked sent whose creation stamp is over 300000 ms old; at now 2,000,000,
        // only stamps below 1,700,000 go.
        db.delete("TB_OUT_BOUND_WSDIRECT_MSG",  "SEND_COMPLETED =? AND s_create_timestamp <? ",
                new String[]{
                        "1",
                        String.valueOf(System.currentTimeMillis() - 300000L)
                }
        );
        if(keepOpen == false)
            db.close();
        maybeVacuum();
    }

    void closeIfIdle() {
        if(keepOpen )
            return;
        if(System.currentTimeMillis() < (lastActivityTime + 15000L)) // 15 sec
            return;
        // Restamping here makes the next idle close wait a full 15 s window again.
        lastActivityTime = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.close();
    }

    ArrayList<ContentValues> bufferMessages(ArrayList<ContentValues> contentValuesOfUploadArr) {
        lastActivityTime = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c ;

        // The column list is cached statically, so only the first call in the process queries it.
        if(columnNames == null) {
            c = db.query("TB_OUT_BOUND_WSDIRECT_MSG", null, null, null, null, null, null);
            columnNames = AppLogger.getColumnNameList(c);
            c.close();
        }

        ArrayList<ContentValues> listOk = AppLogger.prepareSplitMessages(db, "TB_OUT_BOUND_WSDIRECT_MSG", columnNames, contentValuesOfUploadArr, false);

        // Left open while AppState.syncInProgress is true.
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
        // Returns the oldest rows first; rows with a NULL SEND_COMPLETED are also left out, since
        // NULL <> '1' is not true in SQL.
        c = db.query("TB_OUT_BOUND_WSDIRECT_MSG", null, "SEND_COMPLETED <>? ", sArgs, null, null, "s_create_timestamp", null);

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
            if(keepOpen == false)
                db.close();
        if(list.size() > 0)
            lastActivityTime = System.currentTimeMillis();

        return list;

    }


    public void markPrepared(ArrayList<ContentValues> contentValuesOfUploadArr) {
        SQLiteDatabase db = getWritableDatabase();
        String txId ;
        String status ;
        String[] sArgs;
        // Counts rows actually deleted or updated. For example, three entries where one lacks
        // tx_id, one names a missing row and one is updated give 1, so activity is restamped once.
        int updated = 0;

        ContentValues cv = new ContentValues();
        cv.put("SEND_COMPLETED", "1");

        for(ContentValues txStatus : contentValuesOfUploadArr) {
            txId = txStatus.getAsString("tx_id");
            status = txStatus.getAsString("RESULT_FROM_PREPARING");
            if(txId != null) {
                sArgs = new String[]{ txId };
                // A failed preparation removes the row; any other status, even null, marks it
                // sent.
                if("fail".equals(status)) {
                    if(db.delete("TB_OUT_BOUND_WSDIRECT_MSG", "tx_id =? ", sArgs) <= 0) {
                        continue;
                    }
                    updated++;
                    AppLogger.logDebug(logTag,  "FAIL to move to prepare  then delete " + txId);
                } else {
                    if((db.update("TB_OUT_BOUND_WSDIRECT_MSG", cv, "tx_id =? ", sArgs)) <= 0)  {
                        continue;
                    }
                    updated++;
                    AppLogger.logDebug(logTag,  "move to prepare SUCCESS " + txId);
                }

            }

        }
        if(updated > 0)
            lastActivityTime = System.currentTimeMillis();
        if(keepOpen == false)
            db.close();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        new AccountSyncHelper().recreateTable(db, "TB_OUT_BOUND_WSDIRECT_MSG",
                new TransactionRecordSchema().buildRecordTableDefinition()
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + "TB_OUT_BOUND_WSDIRECT_MSG");
        onCreate(db);

    }

}
