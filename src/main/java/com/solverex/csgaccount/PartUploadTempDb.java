/*
 * Stores the pieces of split payloads in an SQLite table named partial_data. Each piece gets one
 * row, keyed by transaction type, id, part number and total part count, and the piece's JSON text
 * goes in ja_list_data. A static busy flag, shared by every instance, keeps saves from
 * overlapping. saveWithRetry posts to the main looper and calls savePart only when no save is
 * running, and cleanupOldParts and maybeVacuum step aside while one is. getPartData later reads a
 * stored part back and can delete it, and cleanupOldParts purges rows with an empty id or older
 * than twelve hours.
 */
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

class PartUploadTempDb extends SQLiteOpenHelper {
    /**
     * Static, so the guard covers every instance in the process; savePart sets it at its start and
     * clears it before its final return.
     */
    private static boolean busy= false;
    private Context context;
    private final String tableName= "partial_data";

    PartUploadTempDb( Context context) {
        // Database file name and schema version; raising the version runs onUpgrade, which
        // discards every stored part.
        super( context, "prefuploadtemp", null, 8);
        this.context= context;
    }
    // Returns -2 while another save is running, otherwise the update count or the inserted row id.
    private int savePart( String txType, String txId, String sPartNum, String sTotalPart, JSONObject jdata) {
        if (PartUploadTempDb.busy) {
            return -2;
        }
        PartUploadTempDb.busy= true;
        int iReturn= -1;
        if (jdata != null && jdata.length() > 0) {
            SQLiteDatabase db= this.getWritableDatabase();
            // The same four-key filter finds an existing row and, when one is found, becomes the
            // update's where clause, so one row per type, id, total and part is kept.
            final String sql= "tx_type =? AND tx_id =? AND s_total_part =? AND s_part_num =? ";
            final String andCls[]= new String[]{ txType, txId, sTotalPart, sPartNum };
            Cursor cs= db.query( tableName, null, sql, andCls, null, null, null);
            ContentValues cv= new ContentValues();
            if (null == cs) {
                return -1;
            }
            cv.put("tx_type", txType);
            cv.put("tx_id", txId);
            cv.put("s_part_num", sPartNum);
            cv.put("s_total_part", sTotalPart);
            cv.put("ja_list_data", jdata.toString());
            // Creation time as epoch milliseconds in text form, the value cleanupOldParts compares
            // with its cutoff.
            long tsBasedTs= System.currentTimeMillis();
            cv.put("tx_time_created", String.valueOf(tsBasedTs).trim() );
            cv.put("s_create_timestamp", AppState.formatDateTime( "GMT", null, 0, 0, 0, 0, 0, 0) );
            int rt= 0;
            // An existing row is overwritten with the new data and fresh timestamps; update
            // returns the number of rows changed, so 1 for a single match.
            if (cs.moveToFirst()) {
                iReturn= db.update( tableName, cv, sql, andCls);
                if (iReturn > 0) {
                    rt= 1;
                }
            } else {
                cv.remove("_id");
                // The new row id is narrowed to int for the return; insertOrThrow raises an
                // SQLException instead of returning -1 when the insert fails.
                iReturn= (int) db.insertOrThrow( tableName, null, cv);
                if (iReturn > 0) {
                    AccountSyncHelper.incrementCounter( context,  "prefuploadtemp", "partial_data");
                    rt= 1;
                }
            }
            // rt stays 0 when neither the update nor the insert reported a row, and that case is
            // logged.
            if (rt == 0) {
                AppState app= new AppState();
                app.addLogMessage( "dbTemp insert by _TX_ID error.");
            }
            cs.close();
        }
        // Empty or null jdata skips the database and returns -1, and saveWithRetry does not
        // retry it.
        PartUploadTempDb.busy= false;
        return iReturn;
    }
    /**
     * Returns false without touching the database while a save runs, otherwise true whether or not
     * it vacuumed.
     */
    private boolean maybeVacuum() {
        if (PartUploadTempDb.busy) {
            return false;
        }
        // num is 0 to 99, and num % 4 is 0 for a quarter of those values, e.g. 52 % 4 = 0, so
        // VACUUM runs on about one call in four.
        int num= (int) (Math.random()*100);
        new AccountSyncHelper();
        SQLiteDatabase db= this.getWritableDatabase();
        num= num % 4;
        if (num == 0) {
            db.execSQL("VACUUM");
        }
        return true;
    }
    // Retries on the main looper every second until the part is stored.
    void saveWithRetry( final String txType, final String txId, final String sPartNum, final String sTotalPart, final JSONObject jdata) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The runnable reposts itself with a one-second delay when busy, and also when savePart
        // returns 0 or less for non-empty data; otherwise it stops.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (PartUploadTempDb.busy) {
                    handler.postDelayed( this, 1000);
                    return;
                }
                int rt= savePart( txType, txId, sPartNum, sTotalPart, jdata);
                if (rt <= 0 && jdata != null && jdata.length() > 0) {
                    handler.postDelayed( this, 1000);
                }
            }
        });
    }
    int deleteAllParts() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of deleted rows; the null where clause removes all of them.
        int responseCode= db.delete( tableName, null, null);
        return responseCode;
    }
    void cleanupOldParts() {
        if (PartUploadTempDb.busy) {
            return;
        }
        SQLiteDatabase db= this.getWritableDatabase();
        final String sql= "tx_id =? ";
        // Rows whose tx_id equals the empty string are removed first.
        final String andCls[]= new String[]{ "" };
        db.delete( tableName, sql, andCls);
        final TimeZone tz= TimeZone.getTimeZone("GMT");
        Calendar rightNow= Calendar.getInstance( tz, Locale.getDefault());
        // The cutoff is twelve hours before now: with now at 1,700,000,000,000 ms it is
        // 1,699,956,800,000 ms, and rows with a smaller tx_time_created are deleted.
        rightNow.add( Calendar.HOUR_OF_DAY, -12);
        long lt= rightNow.getTimeInMillis();
        final String sql2= "tx_time_created <? ";
        final String andCls2[] = new String[] { String.valueOf(lt).trim() };
        db.delete( tableName, sql2, andCls2);
        maybeVacuum();
    }
    @Override
    public void onCreate( SQLiteDatabase db) {
        AccountSyncHelper syncHelper= new AccountSyncHelper();
        syncHelper.recreateTable( db, "partial_data", getSqlTableSchema() );
    }
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored parts are not migrated; the table is dropped and rebuilt from getSqlTableSchema.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }
    /**
     * Column list handed to recreateTable. The send and status columns default to '0', except
     * read_status, which defaults to 'U', and send_status, which defaults to '10'. The
     * autoincrement _id key comes last.
     */
    private String getSqlTableSchema() {
        String sColumns= "s_cuacc TEXT , s_orgcode TEXT , package_name TEXT , s_quest_num TEXT , s_serious_msg TEXT , tx_type TEXT , tx_id TEXT , msg_action TEXT , ja_list_data TEXT , s_batch_num TEXT DEFAULT '',s_part_num TEXT DEFAULT '',s_total_part TEXT DEFAULT '',"
                + "s_create_timestamp TEXT , s_gid TEXT , tx_time_created TEXT DEFAULT '',"
                + "version_code TEXT , version_name TEXT , app_installer TEXT , app_last_update TEXT , s_common_tabname TEXT , s_file_type TEXT , s_file_display_name TEXT , serial_no TEXT , s_db_gid TEXT , _plain_file_details_field TEXT , "
                + "_plain_app_upload_field TEXT , _s_jdata TEXT , ";
        String sSendOptions = "upload_queueing TEXT DEFAULT '0',any_delivered TEXT DEFAULT '0',server_echo TEXT DEFAULT '0',s_conf TEXT DEFAULT '0',client_read TEXT DEFAULT '0'"+",";
        String sStatusFields = "gcm_deli TEXT DEFAULT '0',"
                + "read_status TEXT DEFAULT 'U',"
                + "send_status TEXT DEFAULT '10',";
        sColumns += sSendOptions + sStatusFields + "_id INTEGER PRIMARY KEY AUTOINCREMENT "
                ;
        String sql= sColumns
                + ")";
        return sql;
    }
    long countParts( String txType, int iColIndex) {
        SQLiteDatabase db= this.getReadableDatabase();
        // Counts every row in the table.
        long count= DatabaseUtils.queryNumEntries( db, tableName);
        return count;
    }
    String getPartData( String txType, String txId, String sPartNum, boolean deleteIt) {
        String sData= null;
        SQLiteDatabase db= this.getWritableDatabase();
        // Unlike savePart, this lookup leaves out s_total_part, so when several rows match, only
        // the first one returned is read.
        final String sql= "tx_type =? AND tx_id =? AND s_part_num =? ";
        final String andCls[] = new String[]{ txType, txId, sPartNum };
        Cursor cs= db.query( tableName, null, sql, andCls, null, null, null);
        if (null != cs) {
            if (cs.moveToFirst()) {
                sData= cs.getString( cs.getColumnIndex( "ja_list_data"));
                if (deleteIt) {
                    // Only the row that was read is deleted.
                    int iFlag= db.delete( tableName, "_id =? ", new String[]{ String.valueOf( cs.getLong( cs.getColumnIndex( "_id"))) });
                    if (iFlag <= 0) {
                        new AppState().addLogMessage( "PrefUploadTemp delete fail.");
                    } else {
                        AccountSyncHelper.incrementCounter( context,  "prefuploadtemp", "partial_data");
                    }
                }
            }
            cs.close();
        } else {
            new AppState().addLogMessage( "get_Part_data cs == null.");
        }
        // null when no row matched or the query gave no cursor.
        return sData;
    }
}
