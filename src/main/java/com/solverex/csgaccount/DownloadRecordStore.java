/*
 * Stores downloaded server transactions in the TB_IN_BOUND table of the DownMsg SQLite database
 * and hands them to client packages. scanMoveFromDownloadTempToDb pulls pending rows from the
 * DownloadManager, and moveFromDownloadTempToDb parses each row's JSON list.
 * forcedInsertDownloadMsg then inserts or updates one inbound row per item, after which a
 * get_download broadcast is sent. getInboundTx gives a caller one unread row for a package and
 * tx_type and can mark it read, then calls sendDownConfirmed, which reports delivery for one read
 * but unconfirmed row and flags it d_confirmed. A static writeLocked flag and
 * AppState.logBufferEnabled coordinate writers with readers, purge and idle close, and a static
 * lastAccessTime drives closeIfIdle.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings({ "unused", "deprecation", "ConstantConditions" })
public class DownloadRecordStore extends SQLiteOpenHelper{
    // Log tag, set to dbDownMsg in the constructor and passed to AppLogger.logDebug.
    private final String tag;
    // Static, so one flag is shared by every instance. It is raised around inserts and updates,
    // and readers such as queryInbound, countEntries, describePending and the delete methods
    // return early with null, -1, an empty string or 0 while it is true.
    private static boolean writeLocked=false;

    private static int idleCounter=0;
    // Static time in milliseconds of the last use. Most database methods refresh it, and
    // closeIfIdle acts only once 15000 ms have passed since it.
    private static long lastAccessTime = 0;

    // Handles one pending sign-out notice: the first row whose table name matches csgsys_noti
    // case-insensitively and whose client_read is not 1. When its s_function is SIGN_OUT, a retry
    // sign-out is recorded and the server is asked to sign out. Only a positive server result
    // marks the row client_read 1, so after a failed request the same row is selected again on the
    // next call.
    public void processSignOutNotice() {//로그아웃 처리 완료노티
        lastAccessTime = System.currentTimeMillis();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query("TB_IN_BOUND", null,
                "s_common_tabname =? COLLATE NOCASE AND client_read <>? ",
                new String[]{"csgsys_noti", "1"},
                null, null, null, "1");

        ContentValues contentValues = new ContentValues();
        // cursorRowToContentValues copies every column of the first row; when no row matches,
        // contentValues stays empty and the size check below skips all work.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            }
            cursor.close();
        }

        if (contentValues.size() > 0) {
            // use_lan_server and s_function default to an empty string so the equalsIgnoreCase
            // calls are never made on null.
            String s_use_lan_server = "";
            if (contentValues.getAsString("use_lan_server") != null) {
                s_use_lan_server = contentValues.getAsString("use_lan_server");
            }

            boolean bIsLan_ = s_use_lan_server.equalsIgnoreCase("lan_");

            String s_function = "";
            if (contentValues.getAsString("s_function") != null) {
                s_function = contentValues.getAsString("s_function");
            }

            String packagename = contentValues.getAsString("package_name");
            String s_contact_id = contentValues.getAsString("s_contact_id");
            String s_cuacc = contentValues.getAsString("s_cuacc");
            String s_orgcode = contentValues.getAsString("s_orgcode");

            if (s_function.equalsIgnoreCase("SIGN_OUT")) {

                AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
                // The retry record is saved with status "0" before the server request is
                // attempted.
                accountSyncHelper.saveRetrySignOut("0", null, packagename, s_cuacc, s_contact_id, s_orgcode);

                // serviceRef is created lazily, here and in getInboundTx, when no shared instance
                // exists yet.
                if(AppState.serviceRef==null) {
                    AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
                }

                int iResult = AppState.serviceRef.serverRequestSignOut("server", new Bundle(), packagename, s_cuacc, s_contact_id, s_orgcode);
                if (iResult > 0) {
                    ContentValues values = new ContentValues();
                    values.put("client_read", "1");
                    // The update is keyed on the fetched row's _id, so only this notice is marked
                    // read.
                    int i = db.update("TB_IN_BOUND", values, "_id =? ", new String[]{contentValues.getAsString("_id")});
                    if (i > 0) {
                        AppLogger.logDebug(tag, "process  CSGSYS_NOTI_TB SIGN_OUT success and mark CLIENT_READ");
                    }
                }
            }
        }
    }

    // Drains the download temp store. Each pending row from fetchPendingRow is moved into
    // TB_IN_BOUND and its move status set, then the next row is fetched until an empty set comes
    // back. writeLocked is raised for the whole scan, which makes readers back off, and is cleared
    // at the end.
    void scanMoveFromDownloadTempToDb(){//다운로드된 메시지를 DB에 입력
        writeLocked=true;

        // prefsRef is created lazily so the scan works even when no shared DownloadManager exists
        // yet.
        if(AppState.prefsRef==null){
            AppState.prefsRef = new DownloadManager(AppState.getAppContext());
        }
        ContentValues contentValues = AppState.prefsRef.fetchPendingRow();
        if(contentValues.size()>0){
            while(contentValues.size()!=0){
                String txt_id = contentValues.getAsString("tx_id");
                String moveCount = this.moveFromDownloadTempToDb(contentValues);
                // The status argument is "1" whatever the move produced; moveCount is "1" only
                // when items were written and the broadcast went out, otherwise "0".
                AppState.prefsRef.updateMoveStatus(txt_id,"1", moveCount);
                // the lock is released again only when a row was written to the inbound table
                if(writeLocked){break;}
                AppLogger.logDebug(tag, "scanMoveFromDownloadTempToDb TXID:" + txt_id);
                contentValues = AppState.prefsRef.fetchPendingRow();
            }
            // Requested once after the loop, with 15000 and 60000 as its numeric arguments, and
            // only when at least one pending row was found.
            _MyService.setPulse("dbDownMsg.scanMoveFromDownloadTempToDb", true, 15000, 60000);
        }else{
            // With no pending rows the PREF_HAS_DOWN_COMPLETED preference is reset to false.
            PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).edit().putBoolean("PREF_HAS_DOWN_COMPLETED", false).apply();
            AppLogger.logDebug(tag, "scanMoveFromDownloadTempToDb no download data");
        }
        writeLocked=false;
    }

    // Parses one temp row's ja_list_data JSON array into item values and writes them. Returns "1"
    // only when, on the default branch, every item was written and the broadcast was sent. Returns
    // "0" in every other case: a missing tx_id, bad JSON, a null table name, an empty list or the
    // catalog branch.
    private String moveFromDownloadTempToDb(ContentValues contentValues){
        lastAccessTime = System.currentTimeMillis();

        String s_tx_id ="";
        if(contentValues.getAsString("tx_id")!=null){
            s_tx_id = contentValues.getAsString("tx_id");
        }else{
            return "0";
        }
        String result = "0";

        String package_name = contentValues.getAsString("package_name");

        String timestamp = contentValues.getAsString("s_tx_timestamp");
        String s_common_tabname = contentValues.getAsString("s_common_tabname");

        // A missing timestamp is only logged; processing continues.
        if(timestamp ==null||timestamp.isEmpty()){
            new AppState().addLogMessage("MsgBox No time stamp in downloaded data.");
        }

        String ja_list_data = contentValues.getAsString("ja_list_data");

        ArrayList<ContentValues> arrayList = new ArrayList<>();
        boolean bSuccess;
        try {
            JSONArray jsonArray = new JSONArray(ja_list_data);
            // jsonArrayToValues fills arrayList, and its boolean result, not the list size,
            // decides whether the row is processed further.
            bSuccess = AppLogger.jsonArrayToValues(jsonArray, arrayList);

        } catch (JSONException e) {
            e.printStackTrace();
            String RAW = "RAW :" + ja_list_data;
            // On a parse failure the raw text is sent in a team log together with the whole temp
            // row, before "0" is returned.
            new AccountSyncHelper().writeTeamLog(false,AppState.getAppContext(),true,"msg_team_1"," Paaw DownLoad sJSON == null  forcedMoveFromDownloadTempToDb  ",RAW,true,0,contentValues,"XMPP",-999,0);
            bSuccess = false;
        }

        if (!bSuccess) {
            return "0";
        }

        int iResult;
        // iResult starts as 100000001 when there are items and 100000002 for an empty list. The
        // broadcast below fires only for 100000001, so an empty list writes nothing and yields
        // "0".
        if (arrayList.size() == 0) {
            new AppState().addLogMessage("No data ");
            iResult=100000002;
        } else {
            iResult=100000001;
        }

        // A temp row without s_common_tabname cannot be switched on, so nothing is written.
        if (s_common_tabname == null) {
            return "0";
        }
        switch (s_common_tabname) {
            // The three prod_*_acc tables go to AccountCodeDbHelper.runUpsertTask with the whole
            // list. result stays "0" here, since only the default branch sets it.
            case "prod_category_acc":
            case "prod_barcode_acc":
            case "prod_keyword_acc":
                new AccountCodeDbHelper(AppState.getAppContext()).runUpsertTask("server", contentValues, arrayList);
                break;
            default:
                String aa_table_name = null;

                // Each item becomes one inbound row. The first non-positive result from
                // forcedInsertDownloadMsg sets iResult to 0 and stops the loop, so later items are
                // skipped and no broadcast is sent, while rows already written stay.
                for (int i_count = 0; i_count < arrayList.size(); i_count++) {
                    ContentValues cvItem = arrayList.get(i_count);

                    // aa_table_name is the temp row's table name, not the item's, and is the value
                    // sent in the broadcast.
                    aa_table_name = contentValues.getAsString("s_common_tabname");
                    String msgAction = contentValues.getAsString("tx_type");
                    int iResult_temp =  forcedInsertDownloadMsg(msgAction, s_tx_id, contentValues, cvItem);
                    if (iResult_temp <= 0) {
                        iResult = 0;
                        break;
                    }
                }

                if (iResult == 100000001) {
                    Intent i = new Intent();
                    i.setAction("com.solverex.csgaccount.NOTIFY_FROM_SERVER");
                    i.putExtra("command", "get_download");
                    i.putExtra("package_name", package_name);
                    i.putExtra("s_common_tabname", aa_table_name);
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in
                    // apps that are in the stopped state.
                    i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    AppState.getAppContext().sendBroadcast(i);
                    result = "1";
                }
                break;
        }
        return result;
    }

    // Writes one downloaded item into TB_IN_BOUND. It inserts when no row has the same tx_type,
    // tx_id, user key, org code and package, and updates the match otherwise. Returns 100000002
    // for an empty item, -2 when merging or column filtering leaves nothing, and -9 when no user
    // id resolves. After an insert it returns the new row id, after an update the number of rows
    // changed, and -1 when no write took place.
    private int forcedInsertDownloadMsg(String s_msg_action, String s_tx_id, ContentValues contentValues, ContentValues contentValues_subtable) {
        lastAccessTime = System.currentTimeMillis();
        int iResult= -1;
        if(contentValues_subtable.size()==0){
            return  100000002;
        }

        AppLogger mTingtong = new AppLogger();
        AppState nude = new AppState();
        SQLiteDatabase db = this.getWritableDatabase();
        String s_quest_num="";
        if(contentValues.getAsString("s_quest_num")!=null){
            s_quest_num = contentValues.getAsString("s_quest_num");
        }

        String s_common_tabname = contentValues.getAsString("s_common_tabname");

        String table_type = contentValues.getAsString("s_table_type");

        String s_priority = contentValues.getAsString("s_priority");
        // Rows without s_priority get the default "555".
        if(s_priority==null){
            s_priority = "555";
        }

        String s_contact_id = contentValues.getAsString("s_contact_id");
        String s_cuacc = contentValues.getAsString("s_cuacc");
        String s_orgcode = contentValues.getAsString("s_orgcode");
        String packagename = contentValues.getAsString("package_name");
        String s_msg_action_ = contentValues.getAsString("msg_action");

        // The limit-1 query is made only to read the table's column names; no row is needed.
        Cursor cursor = db.query("TB_IN_BOUND", null, null, null, null, null, null, "1");
        String[] columnNames = cursor.getColumnNames();
        cursor.close();

        ContentValues cv_inbound;
        // The item is copied before merging, so mergeTrimmed gets a new object rather than the
        // caller's item. pickValues then keeps only keys named in TB_IN_BOUND's column list.
        cv_inbound = mTingtong.mergeTrimmed(new ContentValues(contentValues_subtable), contentValues);

        if(cv_inbound==null){
            return -2;
        }
        if(cv_inbound.size()==0){
            return -2;
        }
        cv_inbound = mTingtong.pickValues(columnNames, cv_inbound);
        if(cv_inbound==null){
            return -2;
        }
        if(cv_inbound.size()==0){
            return -2;
        }

        // Timing, send count and download keys always come from the temp row and overwrite any
        // item values of the same name.
        String s_tx_timestamp = contentValues.getAsString("s_tx_timestamp");
        String s_tx_nanotime = contentValues.getAsString("s_tx_nanotime");
        cv_inbound.put("s_tx_timestamp", s_tx_timestamp);
        cv_inbound.put("s_tx_nanotime", s_tx_nanotime);

        // s_tx_send_count defaults to "1"; describePending later prints it as the send multiplier.
        String sSend_count = contentValues.getAsString("s_tx_send_count");
        if(sSend_count==null){
            sSend_count="1";
        }
        cv_inbound.put("s_tx_send_count", sSend_count);
        cv_inbound.put("xmpp_download_key", contentValues.getAsString("xmpp_download_key"));
        cv_inbound.put("server_download_key", contentValues.getAsString("server_download_key"));
        String tx_time_created = contentValues.getAsString("tx_time_created");
        cv_inbound.put("tx_time_created", tx_time_created);

        String vvv_s_common_tabname = cv_inbound.getAsString("s_common_tabname");

        int i_msgBox=0;
        if("product".equals(vvv_s_common_tabname)){
            i_msgBox=1;
        }

        // accountKey names the column to match on and whichUserId gives its value, both derived
        // from s_cuacc and s_contact_id.
        String accountKey = AppLogger.pickAccountKey("forcedInsertDownloadMsg_by_TX_ID", s_cuacc, s_contact_id);
        String whichUserId = AppLogger.whichUserId("forcedInsertDownloadMsg_by_TX_ID COMMON TABLE:" + s_common_tabname + " MsgAction:" + s_msg_action_, s_cuacc, s_contact_id);

        // An empty id or the U_R_NOT_SPECIFIED_CUACC_OR_CONID result rejects the item with -9,
        // which also stops the item loop in moveFromDownloadTempToDb.
        if (whichUserId.isEmpty()) {
            return -9;
        } else if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(whichUserId)) {
            return -9;
        }

        // accountKey is concatenated into the SQL as a column name, while the values are bound as
        // arguments. The limit of 2 is enough to tell no match from at least one.
        String query = "tx_type =? AND tx_id =? AND " + accountKey + " =? AND s_orgcode =? AND package_name =? ";
        String[] args = {s_msg_action, s_tx_id, whichUserId, s_orgcode, packagename};

        Cursor downLoadIncomingCursor = db.query("TB_IN_BOUND", null, query, args, null, null, null, "2");

        if (downLoadIncomingCursor != null) {
            int iCount = downLoadIncomingCursor.getCount();
            // No match: a new row is built from the merged values plus the account, action, table
            // and status fields set below.
            if (iCount == 0) {
                ContentValues cvInserteUpdate = cv_inbound;

                cvInserteUpdate.put("s_contact_id", s_contact_id);
                cvInserteUpdate.put("s_cuacc", s_cuacc);
                cvInserteUpdate.put("s_orgcode", s_orgcode);
                cvInserteUpdate.put("package_name", packagename);

                cvInserteUpdate.put("s_quest_num", s_quest_num);
                cvInserteUpdate.put("msg_action", s_msg_action_);
                nude.addLogMessage("MsgBox Msg_action " + s_msg_action_);
                cvInserteUpdate.put("tx_type", s_msg_action);

                cvInserteUpdate.put("tx_id", s_tx_id);
                cvInserteUpdate.put("s_priority", s_priority);

                // The item's own s_common_tabname, when present, replaces the temp row's value.
                String contentsTable = contentValues_subtable.getAsString("s_common_tabname");

                if (contentsTable != null) {
                    s_common_tabname = contentsTable;
                }
                cvInserteUpdate.put("s_common_tabname", s_common_tabname);

                cvInserteUpdate.put("read_status", "U");
                cvInserteUpdate.put("save_by", "server");
                cvInserteUpdate.put("got_msg", "1");
                cvInserteUpdate.put("got_msg_from", contentValues.getAsString("got_msg_from"));
                cvInserteUpdate.put("echo_to_server", "0");

                // A "1" already present for d_confirmed or client_read is kept; anything else,
                // including null, becomes "0".
                if (!"1".equals(cvInserteUpdate.getAsString("d_confirmed"))) {
                    cvInserteUpdate.put("d_confirmed", "0");
                }
                if (!"1".equals(cvInserteUpdate.getAsString("client_read"))) {
                    cvInserteUpdate.put("client_read", "0");
                }

                // fillInboundTransferFields runs after the fields above and puts several of them
                // again from the temp row. fillInboundJobStatusDefaults then sets the status
                // columns.
                this.fillInboundTransferFields(cvInserteUpdate, s_tx_id, s_quest_num, packagename, contentValues, s_common_tabname, table_type);
                this.fillInboundJobStatusDefaults(cvInserteUpdate, s_priority);
                String mNowTime = cvInserteUpdate.getAsString("s_tx_timestamp");
                try {
                    writeLocked=true;
                    // _id is removed so SQLite assigns a new AUTOINCREMENT key rather than taking
                    // an id carried in the download.
                    cvInserteUpdate.remove("_id");
                    // insertOrThrow returns a long row id, cast to int here.
                    iResult = (int) db.insertOrThrow("TB_IN_BOUND", null, cvInserteUpdate);
                    writeLocked=false;

                    if(iResult>0){
                        AccountSyncHelper.incrementCounter(AppState.getAppContext(),"DownMsg","TB_IN_BOUND");
                    }else{
                        // On a non-positive id, the free space of the app files directory is
                        // logged along with the failure.
                        long freeSpace = new File(String.valueOf(AppState.getAppContext().getFilesDir().getAbsoluteFile())).getFreeSpace();
                        String stringSize = new AccountSyncHelper().formatByteSize(freeSpace);
                        new AccountSyncHelper().writeTeamLog(false,AppState.getAppContext(),true,"msg_team_1","peng dbDownMsg forcedInsertDownloadMsg_by_TX_ID fail  ","internal free space: "+stringSize,true,0,null,"",-1,-1);
                    }

                }catch(SQLiteConstraintException sqlite_integrity_error){
                    // The lock must be cleared in the catch as well, or readers would stay
                    // blocked. Any other exception clears it in the finally block.
                    writeLocked=false;
                    long freeSpace = new File(String.valueOf(AppState.getAppContext().getFilesDir().getAbsoluteFile())).getFreeSpace();
                    String stringSize = new AccountSyncHelper().formatByteSize(freeSpace);
                    new AccountSyncHelper().writeTeamLog(false,AppState.getAppContext(),true,"msg_team_1"," dbDownMsg insert db exception error." + sqlite_integrity_error.getMessage(),"internal free space: "+stringSize,true,0,null,"",-1,-1);
                }finally{
                    writeLocked=false;
                }

            } else if (downLoadIncomingCursor.moveToFirst()) {
                // A match exists: the stored row's columns are copied over the merged values, so
                // stored values replace merged ones for every column of the row. Only the fields
                // put below change it.
                DatabaseUtils.cursorRowToContentValues(downLoadIncomingCursor, cv_inbound);
                cv_inbound = AppLogger.removeNullValues(cv_inbound);

                String contentsTable = contentValues_subtable.getAsString("s_common_tabname");
                // The item's table name is used when it has one, otherwise the temp row's.
                cv_inbound.put("s_common_tabname", contentsTable == null ? s_common_tabname : contentsTable);

                this.fillInboundJobStatusDefaults(cv_inbound, s_priority);

                cv_inbound.put("got_msg", "1");
                cv_inbound.put("got_msg_from", contentValues.getAsString("got_msg_from"));
                cv_inbound.put("echo_to_server", "0");

                if (!"1".equals(cv_inbound.getAsString("d_confirmed"))) {
                    cv_inbound.put("d_confirmed", "0");
                }
                if (!"1".equals(cv_inbound.getAsString("client_read"))) {
                    cv_inbound.put("client_read", "0");
                }

                writeLocked=true;
                // _id comes from the stored row and is removed. The WHERE clause from the lookup
                // picks the target, so every row matching it is updated.
                cv_inbound.remove("_id");
                iResult = db.update("TB_IN_BOUND", cv_inbound, query, args);
                writeLocked=false;
                if(iResult>0){
                    AccountSyncHelper.incrementCounter(AppState.getAppContext(),"DownMsg","TB_IN_BOUND");
                }
            }

            // Closed after both branches; neither the insert nor the update path returns before
            // this.
            downLoadIncomingCursor.close();
        }
        return iResult;
    }

    // Confirms delivery of one row that a client has read but the server has not been told of: the
    // first row with d_confirmed 0 and client_read 1. It passes the row's keys, target address and
    // account to WsMessageProcessor.sendDeliveryConfirm, and only on true sets d_confirmed to 1
    // for that _id. Each call handles at most one row, so several read rows need several calls.
    void sendDownConfirmed() {
        lastAccessTime = System.currentTimeMillis();

        AppLogger.logDebug("dbDownMsg", "WSUPDOWNLOAD  sendDownConfirmed d_confirmed 1 ");

        // Returns without work while a write is in progress or while purgeExpiredRows holds
        // logBufferEnabled.
        if(writeLocked){return;}
        if(AppState.logBufferEnabled) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query("TB_IN_BOUND", null, "d_confirmed =? AND client_read =? ", new String[]{"0", "1"}, null, null, null, "1");
        ContentValues contentValues = new ContentValues();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            }
            cursor.close();
        }

        if (contentValues.size() > 0) {
            String s_use_lan_server = "";
            if (contentValues.getAsString("use_lan_server") != null) {
                s_use_lan_server = contentValues.getAsString("use_lan_server");
            }
            boolean sTestCompanyCode = s_use_lan_server.equalsIgnoreCase("lan_");

            String aa_package_name = contentValues.getAsString("package_name");
            String accId = contentValues.getAsString("s_contact_id");
            String cuacc = contentValues.getAsString("s_cuacc");
            String orgCode = contentValues.getAsString("s_orgcode");

            String i_xmpp_target_dc_url_address = contentValues.getAsString("target_dc_url_address");
            String i_xmpp_hostname_dc_url_address = contentValues.getAsString("target_dc_hostname");

            if (WsMessageProcessor.sendDeliveryConfirm(sTestCompanyCode, i_xmpp_target_dc_url_address, i_xmpp_hostname_dc_url_address, AppState.getAppContext(), contentValues.getAsString("xmpp_download_key"), contentValues.getAsString("server_download_key"), contentValues.getAsString("got_msg_from"), aa_package_name, cuacc, accId, orgCode, contentValues.getAsString("tx_id"))) {
                ContentValues values = new ContentValues();
                values.put("d_confirmed", "1");
                // The update is keyed on _id, so only the confirmed row changes, and updateRows
                // raises writeLocked around it.
                updateRowsFrom("TB_IN_BOUND", values, "_id =? ", new String[]{String.valueOf(contentValues.getAsInteger("_id"))}, "dbDownMsg.sendDownConfirmed()");
            }
        }
    }

    // Sets d_confirmed and client_read to "0" on every row, so all rows count as unread and
    // unconfirmed again. Skipped while a write is in progress.
    void resetConfirmFlags() {
        if(writeLocked){return;}
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("d_confirmed", "0");
        values.put("client_read", "0");
        db.update("TB_IN_BOUND", values, null, null);
    }

    // Closes the database once it has not been used for 15 seconds.
    boolean closeIfIdle() {
        // Example: with lastAccessTime at 1000, any call at 16000 or later takes this branch. The
        // timer restarts even when the close is skipped because logBufferEnabled or writeLocked is
        // set.
        if (System.currentTimeMillis() >= (lastAccessTime + 15000)) {

            lastAccessTime = System.currentTimeMillis();
            idleCounter=0;
            // getWritableDatabase opens the database if it is closed, and returns the handle
            // closed below.
            SQLiteDatabase db = this.getWritableDatabase();
            if (!AppState.logBufferEnabled) {
                if(writeLocked==false) {
                    db.close();
                }
            }
            return true;
        }
        return true;
    }

    // Runs one update with writeLocked raised so readers back off during the write. It bumps the
    // DownMsg counter for TB_IN_BOUND even when no row changed, and returns the number of rows
    // updated.
    private int updateRows(String tableName, ContentValues values, String query, String[] args) {
        lastAccessTime = System.currentTimeMillis();

        String d_confirmed = values.getAsString("client_read");
        d_confirmed = values.getAsString("d_confirmed");

        int i = 0;

        SQLiteDatabase db = this.getWritableDatabase();
        writeLocked=true;
        i = db.update(tableName, values, query, args);
        AccountSyncHelper.incrementCounter(AppState.getAppContext(),"DownMsg","TB_IN_BOUND");
        writeLocked=false;

        return i;
    }

    private void updateRowsFrom(String tableName, ContentValues values, String query, String[] args, String caller) {
        updateRows(tableName, values, query, args);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // recreateTable receives the full CREATE TABLE text built from TransactionRecordSchema.
        new AccountSyncHelper().recreateTable(sqLiteDatabase,"TB_IN_BOUND",this.buildCreateTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The parity of the new version chooses the path: an even version drops the table and its
        // rows, an odd one alters it in place, and onCreate runs in both cases. Example: the
        // constructor passes 154, which is even, so an upgrade to it drops TB_IN_BOUND.
        if(newVersion%2==0){//even number
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TB_IN_BOUND");
        }else{//odd number
            new AccountSyncHelper().alterTable(sqLiteDatabase,"TB_IN_BOUND",this.buildCreateTableSql());
        }
        this.onCreate(sqLiteDatabase);
    }

    public DownloadRecordStore(Context context) {
        // Opens the database named DownMsg at version 154 with the default cursor factory.
        super(context, "DownMsg", null, 154);
        tag = "dbDownMsg";
    }

    // Sets the status columns that queryInbound's filters test: send_status 40, mark C and
    // read_status U, plus s_priority when one is given.
    private void fillInboundJobStatusDefaults(ContentValues targetValues, String s_priority) {
        if (s_priority != null) {
            targetValues.put("s_priority", s_priority);
        }

        targetValues.put("send_status", "40");

        targetValues.put("mark", "C");
        targetValues.put("read_status", "U");
        targetValues.put("send_status", "40");
    }

    // Copies account, source and destination fields from the temp row. It stamps
    // s_create_timestamp with a GMT time from AppState.formatDateTime and sets tx_version to
    // 1.0.0.
    private void fillInboundTransferFields(ContentValues targetValues, String s_tx_id, String s_quest_num, String packagename, ContentValues contentValues, String s_common_tabname, String table_type) {
        targetValues.put("s_quest_num", s_quest_num);

        targetValues.put("s_contact_id", contentValues.getAsString("s_contact_id"));
        targetValues.put("s_cuacc", contentValues.getAsString("s_cuacc"));
        targetValues.put("s_orgcode", contentValues.getAsString("s_orgcode"));
        targetValues.put("package_name", packagename);

        targetValues.put("s_common_tabname", s_common_tabname);
        targetValues.put("s_table_type", table_type);

        String s_timestamp = AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);
        targetValues.put("s_create_timestamp", s_timestamp);
        targetValues.put("tx_id", s_tx_id);
        targetValues.put("tx_version", "1.0.0");

        targetValues.put("s_source_code_inumber", contentValues.getAsString("s_source_code_inumber"));
        targetValues.put("s_source_role", contentValues.getAsString("s_source_role"));
        targetValues.put("s_source_cuacc", contentValues.getAsString("s_source_cuacc"));
        targetValues.put("s_source_orgcode", contentValues.getAsString("s_source_orgcode"));
        targetValues.put("s_source_package_name", contentValues.getAsString("s_source_package_name"));
        targetValues.put("s_source_gid", contentValues.getAsString("s_source_gid"));

        targetValues.put("s_dest_code_inumber", contentValues.getAsString("s_dest_code_inumber"));
        targetValues.put("s_dest_role", contentValues.getAsString("s_dest_role"));
        targetValues.put("s_dest_cuacc", contentValues.getAsString("s_dest_cuacc"));
        targetValues.put("s_dest_orgcode", contentValues.getAsString("s_dest_orgcode"));
        targetValues.put("s_dest_package_name", contentValues.getAsString("s_dest_package_name"));
        targetValues.put("s_dest_gid", contentValues.getAsString("s_dest_gid"));

        // An s_code_inumber already present from the item is kept; the temp row's value is used
        // only when none is there.
        if (targetValues.getAsString("s_code_inumber") == null) {
            targetValues.put("s_code_inumber", contentValues.getAsString("s_code_inumber"));
        }
    }

    // Builds the CREATE TABLE statement used by onCreate and by the alter path of onUpgrade, with
    // _id appended as the AUTOINCREMENT primary key.
    @SuppressWarnings("VisibleForTests")
    private String buildCreateTableSql() {
        TransactionRecordSchema schema = new TransactionRecordSchema();
        // The column list from TransactionRecordSchema must end with a comma so the _id column can be appended
        // here.
        return schema.buildCreateColumns()
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    // Returns a cursor over rows of the given tx_type, already moved to its first row. It returns
    // null while writeLocked is set or when nothing matches, and the caller must close a returned
    // cursor. filter 1 requires send_status 40, and 2 to 4 require send_status 50 with further
    // confirm or read flags. An order of "desc", in any case, sorts by _id descending, anything
    // else ascending.
    @SuppressWarnings("VisibleForTests")
    Cursor queryInbound(final String status, int filter, final String order) {
        if(writeLocked){return null;}
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor;
        String selection;
        String args[];

        switch (filter) {
            case 0:
                selection = "tx_type =? ";
                args = new String[]{status};
                break;
            case 1:
                selection = "tx_type =? AND send_status =? ";
                args = new String[]{status, "40"};
                break;
            case 2:
                selection = "tx_type =? AND send_status =? AND need_confirm_sending =? AND sent1 =? ";
                // sent1 is matched against the empty string, which a NULL column does not equal in
                // SQL.
                args = new String[]{status, "50", "1", ""};
                break;
            case 3:
                selection = "tx_type =? AND send_status =? AND read_status =? ";
                args = new String[]{status, "50", "U"};
                break;
            case 4:
                selection = "tx_type =? AND send_status =? AND need_confirm_sending =? ";
                args = new String[]{status, "50", "0"};
                break;
            // With selection and args both null every row matches, and the status argument is
            // ignored.
            default:
                selection = null;
                args = null;
                break;
        }

        cursor = db.query("TB_IN_BOUND", null, selection, args, null, null, "_id" + ("desc".equalsIgnoreCase(order) ? " DESC " : ""));

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                return cursor;
            } else {
                cursor.close();
                return null;
            }
        }

        return null;
    }

    // Counts rows for a tx_type: filter 1 counts got_msg 1, 2 counts d_confirmed 1 and 4 counts
    // client_read 1. Filter 3 returns 0 without querying, and any other value counts all rows
    // regardless of tx_type. Returns -1 while writeLocked is set.
    long countEntries(String status, int filter) {
        if(writeLocked){return -1;}

        SQLiteDatabase db = this.getWritableDatabase();

        long result = 0;
        String selection;
        String args[];

        switch (filter) {
            case 1:
                selection = "tx_type =? AND got_msg =? ";
                args = new String[]{status, "1"};
                result = DatabaseUtils.queryNumEntries(db, "TB_IN_BOUND", selection, args);
                break;
            case 2:
                selection = "tx_type =? AND d_confirmed =? ";
                args = new String[]{status, "1"};
                result = DatabaseUtils.queryNumEntries(db, "TB_IN_BOUND", selection, args);
                break;
            case 3:
                break;
            case 4:
                selection = "tx_type =? AND client_read =? ";
                args = new String[]{status, "1"};
                result = DatabaseUtils.queryNumEntries(db, "TB_IN_BOUND", selection, args);
                break;
            default:
                result = DatabaseUtils.queryNumEntries(db, "TB_IN_BOUND");
                break;
        }
        return result;
    }

    // Builds a readable report of the rows matched by the same filters as queryInbound: one
    // numbered block per row with flags, sizes, account, TXID and time. With includeDump each
    // block is followed by a JSON dump of the row. Returns an empty string while writeLocked is
    // set or when nothing matches.
    String describePending(boolean includeDump, String status, int filter) {
        String idMsg = "";

        if(writeLocked){return idMsg;}

        SQLiteDatabase db = this.getWritableDatabase();


        Cursor cursor;
        String selection;
        String[] args;

        switch (filter) {
            case 0:
                selection = "tx_type =? ";
                args = new String[]{status};
                break;
            case 1:
                selection = "tx_type =? AND send_status =? ";
                args = new String[]{status, "40"};
                break;
            case 2:
                selection = "tx_type =? AND send_status =? AND need_confirm_sending =? AND sent1 =? ";
                args = new String[]{status, "50", "1", ""};
                break;
            case 3:
                selection = "tx_type =? AND send_status =? AND read_status =? ";
                args = new String[]{status, "50", "U"};
                break;
            case 4:
                selection = "tx_type =? AND send_status =? AND need_confirm_sending =? ";
                args = new String[]{status, "50", "0"};
                break;
            default:
                selection = null;
                args = null;
                break;
        }

        cursor = db.query("TB_IN_BOUND", null, selection, args, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                idMsg = "";

                int i = 0;
                AppLogger mTingtong = new AppLogger();

                do {
                    i++;

                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    String AC = contentValues.getAsString("s_a_confirmed");
                    if ("1".equals(AC)) {
                        AC = " AC  , ";
                    } else {
                        AC = " no AC  , ";
                    }

                    String SC = contentValues.getAsString("s_conf");
                    if ("1".equals(SC)) {
                        SC = " SC  , ";
                    } else {
                        SC = " no SC  , ";
                    }

                    String tx_type = contentValues.getAsString("tx_type");
                    String packagename = contentValues.getAsString("package_name");
                    if (!packagename.isEmpty()) {
                        packagename = packagename.replace("com.solverex.", "");
                    }

                    String s_contact_id = contentValues.getAsString("s_contact_id");
                    String cuacc = contentValues.getAsString("s_cuacc");
                    String s_orgcode = contentValues.getAsString("s_orgcode");
                    // The account block is printed when either s_cuacc or s_orgcode is present;
                    // otherwise it is left out.
                    if ((cuacc != null) || (s_orgcode != null)) {
                        s_contact_id = " CON ID:" + s_contact_id + "\n"
                                + "   CUACC: " + cuacc + "\n"
                                + "     Org: " + s_orgcode + "\n"
                                + " Package: " + packagename + "\n";
                    } else s_contact_id = "";

                    String common_tabname = contentValues.getAsString("s_common_tabname");
                    if (common_tabname == null || common_tabname.isEmpty()) {
                        common_tabname = " no table txtAppResponseTo ";
                    } else {
                        common_tabname = " TABLE : " + common_tabname;
                    }

                    String s_code_inumber = contentValues.getAsString("s_code_inumber");
                    if (s_code_inumber == null) {
                        s_code_inumber = "";
                    } else {
                        s_code_inumber = "    Code : " + s_code_inumber + "\n";
                    }

                    String debug_info = contentValues.getAsString("s_debug_msg");
                    if (debug_info == null) {
                        debug_info = "";
                    } else {
                        debug_info = "    Debug msg : " + debug_info + "\n";
                    }

                    String s_gid = contentValues.getAsString("s_gid");
                    String tx_id = contentValues.getAsString("tx_id");

                    String createTimeStamp = contentValues.getAsString("s_tx_timestamp");
                    String svr_createTimeStamp = contentValues.getAsString("s_tx_nanotime");
                    long duration  =  0 ;

                    if(svr_createTimeStamp==null){
                        String errorInfo = " error in downCompleted , TXID: "+tx_id;
                        new AccountSyncHelper().writeTeamLog(false,AppState.getAppContext(),true,"msg_team_1","s_tx_nanotime not found in downstream",errorInfo,true,0,contentValues,"",-9,-9);
                    }else {
                        // s_tx_nanotime is read as nanoseconds. A missing value is logged and
                        // leaves duration at 0, which formats as the epoch.
                        duration = Long.parseLong(svr_createTimeStamp);
                    }

                    // Example: 1500000000000000000 ns converts to 1500000000000 ms before being
                    // wrapped in a Date.
                    long millis = TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS);

                    Date mDate = new Date(millis);

                    SimpleDateFormat formatter;
                    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

                    svr_createTimeStamp = formatter.format(mDate);

                    // createTimeStamp becomes the reformatted s_tx_nanotime time only when
                    // s_tx_timestamp is present; otherwise it stays null.
                    if (createTimeStamp != null) {
                        createTimeStamp = mTingtong.formatTimestamp(svr_createTimeStamp, 6, 1);
                    }

                    String quest_num = contentValues.getAsString("s_quest_num");
                    if (quest_num == null) {
                        quest_num = "";
                    }
                    if (quest_num.isEmpty()) {
                        quest_num = "";
                    } else {
                        quest_num = " quest:" + quest_num;
                    }

                    String got_msg_from = contentValues.getAsString("got_msg_from");
                    if (got_msg_from == null) {
                        got_msg_from = "";
                    } else {
                        got_msg_from = " msg from : " + got_msg_from;
                    }

                    String ws_download_plain = contentValues.getAsString("_plain_app_upload_field");
                    int rcvLength = 0;

                    // rcvLength sums the character lengths of _plain_app_upload_field and
                    // _s_jdata, with missing fields adding 0. Example: 120 and 80 characters with
                    // send count 2 print as (2 x 200 bytes).
                    if (ws_download_plain != null) {
                        rcvLength = rcvLength + ws_download_plain.length();
                    }

                    String mJson = contentValues.getAsString("_s_jdata");
                    if (mJson != null) {
                        rcvLength = rcvLength + mJson.length();
                    }

                    String send_count = contentValues.getAsString("s_tx_send_count");
                    if (send_count == null) {
                        send_count = "1";
                    }

                    send_count = "(" + send_count + " x " + String.valueOf(rcvLength) + " bytes)";
                    String size_info = "     " + common_tabname + " " + send_count + "\n";

                    String servL = contentValues.getAsString("ws_total_part");
                    String  xmppLen = contentValues.getAsString("gcm_total_part");

                    String WS = "     (Ws " + servL.trim() + " parts)";
                    String XMPP = "(GCM   " + xmppLen.trim() + "   parts)\n";

                    String clientRediD = contentValues.getAsString("client_read");
                    if ("1".equals(clientRediD)) {
                        clientRediD = " client READ ";
                    } else {
                        clientRediD = " client NOT read ";
                    }

                    String d_confirmed = contentValues.getAsString("d_confirmed");
                    if ("1".equals(d_confirmed)) {
                        d_confirmed = " DC ";
                    } else {
                        // An unconfirmed row prints its stored d_confirmed value before DC, for
                        // example 0 DC.
                        d_confirmed = d_confirmed + " DC ";
                    }

                    idMsg = idMsg + String.valueOf(i).trim() + ". " + SC + AC + clientRediD + d_confirmed + got_msg_from + "\n"
                            + size_info + WS + XMPP
                            + quest_num + s_code_inumber + debug_info + s_contact_id
                            + "     TXID:" + tx_id + "\n" + "     " + createTimeStamp + "" + "\n\n";

                    if (includeDump) {
                        contentValues = AppLogger.removeNullValues(contentValues);
                        contentValues = AppLogger.removeEmptyValues(contentValues);

                        // Null, empty and status columns are removed before the remaining columns
                        // are turned into JSON.
                        contentValues = new TransactionRecordSchema().removeStatusColumns(contentValues);
                        idMsg = idMsg + "Dump:" + AppLogger.valuesToJson(contentValues).toString() + "\n\n\n";
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return idMsg;
    }

    // Deletes every TB_IN_BOUND row, bumps the DownMsg counter and returns the number deleted, or
    // 0 without deleting while writeLocked is set.
    int deleteAllAndNotify() {
        if(writeLocked){return 0;}
        SQLiteDatabase db = this.getWritableDatabase();

        int i = db.delete("TB_IN_BOUND", null, null);

        AccountSyncHelper.incrementCounter(AppState.getAppContext(),"DownMsg","TB_IN_BOUND");
        return i;
    }

    // The same delete as deleteAllAndNotify without the counter bump; a 0 result can mean an empty
    // table or a skipped call.
    int clearAll() {
        if(writeLocked){return 0;}
        SQLiteDatabase db = this.getWritableDatabase();

        int i = db.delete("TB_IN_BOUND", null, null);
        return i;
    }

    // Removes rows without a tx id, read rows older than 5 minutes, own rows older than
    // 1 minute and unheld rows older than 12 hours, then occasionally vacuums.
    void purgeExpiredRows() {
        // logBufferEnabled also makes sendDownConfirmed and closeIfIdle skip their work during the
        // purge.
        if (!writeLocked && !AppState.logBufferEnabled) {
            try {
                // Raising the flag first also keeps a second purge from starting, since the guard
                // above checks it.
                AppState.logBufferEnabled = true;
                SQLiteDatabase db = this.getWritableDatabase();
                String[] emptyTxIdArgs = {""};
                // The handle is checked for being open before each delete, and the purge stops at
                // the first check that finds it closed.
                if (!db.isOpen()) {
                    return;
                }
                db.delete("TB_IN_BOUND", "tx_id =? ", emptyTxIdArgs);
                // Cut-offs are the current time minus a fixed offset, bound as strings against
                // tx_time_created. Example: at a current time of 1000000000 ms the read-row
                // cut-off is 999700000.
                String[] readArgs = {"1", String.valueOf(System.currentTimeMillis() - 300000L).trim()};
                if (!db.isOpen()) {
                    return;
                }
                db.delete("TB_IN_BOUND", "client_read =? AND tx_time_created <? ", readArgs);
                // The own-row delete needs csgaccount in all three of s_cuacc, s_orgcode and
                // package_name.
                String[] ownArgs = {"csgaccount", "csgaccount", "csgaccount",
                        String.valueOf(System.currentTimeMillis() - 60000L).trim()};
                if (!db.isOpen()) {
                    return;
                }
                db.delete("TB_IN_BOUND",
                        "s_cuacc =? AND s_orgcode =? AND package_name =? AND tx_time_created <? ", ownArgs);
                String[] staleArgs = {String.valueOf(System.currentTimeMillis() - 43200000L).trim()};
                if (!db.isOpen()) {
                    return;
                }
                // Only rows whose HOLD_REASON equals the empty string qualify. Rows held by
                // getInboundTx, and rows whose HOLD_REASON is NULL, are kept.
                db.delete("TB_IN_BOUND", "HOLD_REASON ='' AND tx_time_created <? ", staleArgs);
                maybeVacuum();
                AppState.logBufferEnabled = false;
            } catch (Exception e) {
                AppState.logBufferEnabled = false;
                e.printStackTrace();
            }
        }
    }

    // Runs VACUUM on about one call in four: Math.random times 100 gives 0 to 99, and the 25
    // values divisible by 4 trigger it. Returns false only while writeLocked is set.
    private boolean maybeVacuum(){
        if(writeLocked){return false;}
        new AccountSyncHelper();
        SQLiteDatabase db = this.getWritableDatabase();
        int randomNumber =  (int)(Math.random()*100);
        if ((randomNumber % 4) == 0) {
            db.execSQL("VACUUM");
        }
        return true;
    }

    // Hands one unread row for the given tx_type and package to a client as a Bundle, taking the
    // first by TIME_TO_PROCESS among rows with client_read 0. iResult 0 and Success are set only
    // when the row is released and marked read; otherwise iResult -3 and pv_busy remain. On the
    // Wi-Fi hold path the Bundle carries no row data.
    Bundle getInboundTx(boolean skipNotify, String pack,String tx_type, String aa_something_nanot, String one_field, String two_field, String three_field, String curr_msg_Action) {
        lastAccessTime = System.currentTimeMillis();
        Bundle s_return_value = new Bundle();

        // These defaults are what the caller gets when no row matches.
        s_return_value.putInt("iResult", -3);
        s_return_value.putString("sResult", "pv_busy");

        boolean bScreenupdate = false;

        String rowId = "init_only";

        ContentValues pendingUpdate = new ContentValues();

        SQLiteDatabase db = this.getWritableDatabase();
        // Ordering by TIME_TO_PROCESS lets a row held below, whose time is pushed 30000 ms ahead,
        // sort after rows with earlier times.
        Cursor cursor = db.query("TB_IN_BOUND", null, "tx_type =? AND package_name =? AND client_read =? ", new String[]{tx_type,pack,"0"}, null, null, "TIME_TO_PROCESS", "1");
        String table_name="";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues aa_ccv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, aa_ccv);

                table_name = aa_ccv.getAsString("s_common_tabname");
                ContentValues inboundTb = AppLogger.removeNullValues(aa_ccv);

                cursor.close();

                String packagename = inboundTb.getAsString("package_name");
                String s_orgcode = inboundTb.getAsString("s_orgcode");
                String s_contact_id = inboundTb.getAsString("s_contact_id");
                String cuacc = inboundTb.getAsString("s_cuacc");
                String table_type = inboundTb.getAsString("tx_type");

                if (table_type == null) { table_type = "";}
                if (packagename == null) { packagename = "";}
                if (s_orgcode == null) { s_orgcode = "";}
                if (s_contact_id == null) { s_contact_id = "";}
                if (cuacc == null) { cuacc = "";}

                boolean strictWifi = false;

                // The strict Wi-Fi check applies only when PREF_SOME_USER_STRICT_LAN_WS is on and
                // the user's USER_CHECK_WIFI_STRICT_PASS is not 1.
                if(PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).getBoolean("PREF_SOME_USER_STRICT_LAN_WS", false)) {
                    String strictUserPass = "USER_CHECK_WIFI_STRICT_PASS";

                    if(AppState.serviceRef ==null){
                        AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
                    }

                    ContentValues userInfo = AppState.serviceRef.findUser(false,"dbDownMsg.getInbound_TX",0, packagename, null, cuacc, s_orgcode, s_contact_id);
                    if (!("1".equals(userInfo.getAsString(strictUserPass)))) {
                        String def = "";
                        String wiFi_tx_type = userInfo.getAsString("USER_WIFI_STRICT_TX_TYPE");
                        if (wiFi_tx_type == null) wiFi_tx_type = "";
                        if (AppLogger.isTester && (wiFi_tx_type.isEmpty())) {
                            def = ",download,file_download,";
                        }

                        if (wiFi_tx_type.isEmpty()) {
                            wiFi_tx_type = def;
                        }

                        // The user's tx_type list is wrapped in commas so only whole names match.
                        // Example: with the tester default ,download,file_download, a row of
                        // tx_type download matches ,download, and is held, while tx_type load does
                        // not.
                        if (wiFi_tx_type.contains("," + table_type + ",")) {
                            strictWifi = true;

                            // hold the row for 30 seconds while the strict Wi-Fi check fails
                            pendingUpdate.put("HOLD_REASON", "USER_CHECK_WIFI_STRICT_PASS");
                            pendingUpdate.put("TIME_TO_PROCESS", System.currentTimeMillis() + 30000L);
                        }
                    }
                }

                if(!strictWifi) {
                    s_return_value = AppLogger.valuesToBundle(inboundTb);
                    s_return_value.putInt("iResult", -3);
                    s_return_value.putString("sResult", "pv_busy");

                    // Without skipNotify, a row whose table AppState.isCsgAccTable accepts is
                    // returned with its columns but stays unread, with iResult -3.
                    if (skipNotify || !AppState.isCsgAccTable(table_name)) {

                        s_return_value.putString("s_gid", inboundTb.getAsString("s_gid"));
                        s_return_value.putString("s_save_timestamp_upd_edit", inboundTb.getAsString("s_save_timestamp_upd_edit"));
                        s_return_value.putString("s_save_milisec", inboundTb.getAsString("s_save_milisec"));

                        s_return_value.putString("s_common_tabname", table_name);
                        s_return_value.putString("s_quest_num", inboundTb.getAsString("s_quest_num"));

                        s_return_value.putString("s_contact_id", inboundTb.getAsString("s_contact_id"));
                        s_return_value.putString("s_cuacc", inboundTb.getAsString("s_cuacc"));
                        s_return_value.putString("s_orgcode", inboundTb.getAsString("s_orgcode"));

                        s_return_value.putString("s_db_name", inboundTb.getAsString("s_db_name"));

                        s_return_value.putString("sResult", "Success");
                        s_return_value.putInt("iResult", 0);

                        pendingUpdate.put("read_status", "R");
                        pendingUpdate.put("client_read", "1");
                        bScreenupdate = true;
                    }
                }

                // rowId is set only when there is something to write, so the update below never
                // runs with the init_only placeholder.
                if (pendingUpdate.size() > 0) {
                    rowId = String.valueOf(inboundTb.getAsInteger("_id"));
                }
            }
            cursor.close();
        }

        if (pendingUpdate.size() > 0) {
            updateRowsFrom("TB_IN_BOUND", pendingUpdate, "_id =? ", new String[]{rowId}, "dbDownMsg.getInbound_TX()");
        }

        // After a row is marked read, sendDownConfirmed is called at once. It confirms the first
        // read but unconfirmed row, which need not be this one.
        if (bScreenupdate) {
            sendDownConfirmed();
        }

        return s_return_value;
    }
}
