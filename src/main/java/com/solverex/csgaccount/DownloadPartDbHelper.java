/*
 * Stages the numbered parts of multi-part incoming transactions in a local SQLite database. Once
 * every part of a transaction has arrived, it joins their ja_list_data strings into one JSON array
 * and hands it to AppState.prefsRef.storeIncoming. savePart writes each part to partial_data and
 * falls back to partial_data_buf when the insert hits a constraint. processCompletedParts and
 * forceSavePart first copy the buffer back into the main table, then use checkCompleteParts to
 * verify the parts and join them in order. Transactions are taken oldest internal_q_time first,
 * and incomplete ones get their queue time refreshed so the next call tries another. The static
 * inProgress flag and AppState.verboseLog act as busy markers shared by every instance, and
 * cleanupExpired deletes handed-on rows after five minutes and any row after twelve hours.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/*
this class will save data part one by one
and launch to process data when complete
 */
public class DownloadPartDbHelper extends SQLiteOpenHelper {
	/**
	 * Tag used for debug logging and inside team-log titles.
	 */
	private final String logTag = "dbDownPartBuf";

	// Database
	private final String tableName = "partial_data";
	/**
	 * Overflow table with the same columns as partial_data. It takes parts whose insert into the
	 * main table fails with a constraint error, and moveBufferToMain empties it back into the main
	 * table.
	 */
	private final String TB_PARTIAL_DATA_BUF = "partial_data_buf";
	/**
	 * The parity of this value picks the onUpgrade path: 48 is even, so an upgrade to it drops
	 * both tables instead of altering them.
	 */
	private static final int DATABASE_VERSION = 48;

	/**
	 * Column names of partial_data, read once from an empty lookup cursor in insertPart and shared
	 * by all instances. They filter incoming part values down to the table's columns.
	 */
	private static ArrayList<String> partCache = null;
	/**
	 * Busy flag shared by all instances. It is set while insertPart or checkCompleteParts runs,
	 * and processCompletedParts, cleanupExpired, closeIfIdle and maintainDatabase check it to skip
	 * work.
	 */
	private static boolean inProgress = false;
	private static boolean initialized = true;
	/**
	 * Time of the last scan that handed data on or retried a transaction. It is set here and
	 * through setLastScanTime.
	 */
	private static long lastScanTime = 0;
	/**
	 * Counts consecutive closeIfIdle calls that were put off because work was running.
	 */
	private static int closeCounter = 0;
	/**
	 * Used for team logs, the free-space check and the insert counter.
	 */
	private Context context = null;

	/**
	 * Opens the database file named downloadtemppart. The same name is passed as the counter key
	 * after each successful insert.
	 */
	public DownloadPartDbHelper(Context context) {
		super(context, "downloadtemppart", null, DATABASE_VERSION);
		this.context = context;
		if (initialized){ initialized = false;}
	} // constructor END

	static void setLastScanTime(long timeInMillis){
		lastScanTime = timeInMillis;
	}

	/**
	 * Handles one transaction per call. After merging the buffer, it takes the oldest row not yet
	 * handed on; if that transaction's row count equals its total, it joins and stores the parts,
	 * otherwise it refreshes the transaction's queue time so the next call moves on. Returns at
	 * once while insertPart, checkCompleteParts or cleanupExpired holds a busy flag.
	 */
	public void processCompletedParts() {
		if(inProgress || AppState.verboseLog){return;} //exit

		SQLiteDatabase db = getWritableDatabase();
		db.enableWriteAheadLogging();//for multi thread safe, need this line or build trigger WAL mode

		// Buffered parts must be in partial_data before the query, because counting and joining
		// read only the main table.
		moveBufferToMain(db);

		// Only one row is fetched. Because rows are ordered by internal_q_time, touchQueueTime
		// works as a round robin: a refreshed transaction sorts after all the others.
		Cursor parts = db.query(tableName, null, // All columns
				"moved_to_db_completed <>? ",
				new String[] {"1"},
				null, null, "internal_q_time ASC, tx_id ASC, s_part_num ASC ", "1");
		if (parts != null) {

			if (parts.moveToFirst()) {

				ContentValues rowToSquash = new ContentValues();
				// The completeness test below compares this row's s_total_part with the number of
				// rows sharing its tx_id in any tx_type. For example, a total of 3 with 2 stored
				// rows goes to the incomplete branch.
				DatabaseUtils.cursorRowToContentValues(parts, rowToSquash);

				//get tx_id to pull
				String txId = rowToSquash.getAsString("tx_id");

				//check total part
				if (parts.getInt(parts.getColumnIndex("s_total_part"))
						== DatabaseUtils.queryNumEntries(db, tableName, "tx_id =? ", new String[] {txId})) {
					//collect from DB
					String csGcmSenderId;
					String sTxTimestamp;
					String sTxNanotime;

					// The tx_type column is read into this variable and passed as the transaction
					// type to checkCompleteParts and storeIncoming.
					csGcmSenderId = rowToSquash.getAsString("tx_type");
					sTxTimestamp = rowToSquash.getAsString("s_tx_timestamp");
					sTxNanotime = rowToSquash.getAsString("s_tx_nanotime");

					int status = 0;
					Bundle jaData = new Bundle();
					// checkCompleteParts re-reads the rows for this tx_type and tx_id and, on
					// 200000, fills jaData with s_msg_ver and the joined ja_list_data.
					status = checkCompleteParts(db, csGcmSenderId, txId, jaData);

					// -1 and 300000 (no rows) are ignored; other part indexes (parts missing or
					// duplicated) only move the transaction to the end of the queue.
					if( status != -1 && (status  != 300000) ){
					switch(status){
						case 200000: //complete fine
							String gotMsgFrom;
							ContentValues lessData = new ContentValues();

							// Only these descriptive columns of the picked row go to storeIncoming
							// as content values. Part numbers and queue times stay out.
							lessData.put("s_contact_id", rowToSquash.getAsString("s_contact_id"));
							lessData.put("s_cuacc", rowToSquash.getAsString("s_cuacc"));
							lessData.put("s_orgcode", rowToSquash.getAsString("s_orgcode"));
							lessData.put("package_name", rowToSquash.getAsString("package_name"));
							lessData.put("s_quest_num",   rowToSquash.getAsString("s_quest_num"));
							lessData.put("msg_action",   rowToSquash.getAsString("msg_action"));
							lessData.put("s_common_tabname",   rowToSquash.getAsString("s_common_tabname"));
							gotMsgFrom = rowToSquash.getAsString("got_msg_from");
							lessData.put("got_msg_from", rowToSquash.getAsString("got_msg_from"));

							// The message version and the list come from the joined result, while
							// the two download keys and the target URL come from the picked row.
							String sMsgVer   = jaData.getString("s_msg_ver");
							String sGcmDownloadKey   = rowToSquash.getAsString("xmpp_download_key");
							String sServerDownKey   = rowToSquash.getAsString("server_download_key");
							String sDcUrl   = rowToSquash.getAsString("target_dc_url_address");
							String ja_list = jaData.getString("ja_list_data");
							// A 200000 status with no list occurs when the row count for this
							// tx_type and tx_id differs from the total. The error text is
							// recorded, but the queue time is not refreshed.
							if(ja_list == null){
								markFailed(txId, "JA_null");
							}else {//not null
								try {
									if(AppState.logActive){ AppLogger.logDebug(logTag, "boolGlobalStartPulse by scanAnyCompleted");}
									_MyService.setPulse("scanMoveDownloadPart", true, 15000, 60000);
									JSONArray sJa = new JSONArray(ja_list);

									// storeIncoming needs the shared DownloadManager, so one is
									// created on first use.
									if(AppState.prefsRef == null){
										AppState.prefsRef = new DownloadManager(AppState.getAppContext());
									}
									// notifyOnError is raised just around the storeIncoming call;
									// a parse failure above never sets it.
									AppState.notifyOnError = true;
									AppState.prefsRef.storeIncoming(
											sDcUrl,
											sGcmDownloadKey,
											sServerDownKey,
											csGcmSenderId ,
											txId,
											sTxTimestamp,
											sTxNanotime,
											lessData,
											sMsgVer,
											sJa);
									AppState.notifyOnError = false;
									lastScanTime = System.currentTimeMillis();

									// Marking every row of the transaction as moved keeps it out
									// of the next query and lets cleanupExpired delete it five
									// minutes after creation.
									markMoved(txId);

								} catch (JSONException e) {
									e.printStackTrace();
									updateErrorMessage(db, txId, "JA_FAIL");
									// Refreshing the queue time after a parse failure sends the
									// transaction behind all others, so it is retried later
									// instead of being picked first again.
									touchQueueTime(db, txId);
								}

							}

							break;
						default:
							// Any other status is the index where joining stopped (a missing part,
							// a duplicate past the end, or a part without data), so the
							// transaction only moves to the back of the queue.
							touchQueueTime(db, txId);
							break;
					}
					}//not -1

				} else { //incomplete
					//check if outdate, remove
					long dateCreate = System.currentTimeMillis();
					// A missing tx_time_created parses as 0, which is always older than the
					// five-minute limit.
					String sTmpStore = rowToSquash.getAsString("tx_time_created");
					long storeCreate = sTmpStore != null ? Long.parseLong(sTmpStore) : 0L;

					//created over 5 minutes ago
					if (storeCreate < (dateCreate - 300000L)) {
						// Rows created more than 300000 ms (five minutes) ago get an IN-COMPLETED
						// error text but are not deleted. Both branches refresh the queue time, so
						// the next call checks another transaction.
						updateErrorMessage(db, txId, "IN-COMPLETED");
						touchQueueTime(db, txId);
					} else {//still wait
						touchQueueTime(db, txId);
					}
					parts.close();
				}

				_MyService.setPulse("dbDownPartBuf.scanMoveDownloadPart", true, 15000, 60000);
				lastScanTime = System.currentTimeMillis();

			} else {
				//turn off download part shows at activity
				PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).edit().putBoolean("PREF_HAS_DOWN_PART", false).apply();
			}

			parts.close();
		}
	}

	/**
	 * Entry point for one received part. The part number and total are read from partData and
	 * passed with the other values to insertPart, whose result is dropped.
	 */
	void savePart(String csGcmSenderId,
						 String sGcmDownloadKey,
						 String sServerDownKey,
						 String sTxType,
						 String txId,
						 String stTxTimestamp,
						 String stTxNanotime,
						 ContentValues partData,
						 String sMsgVer,
						 String sJaList){
		// this part is not to transform ja to json
		insertPart(	csGcmSenderId, //1
					sGcmDownloadKey, //2
					sServerDownKey, //3
					sTxType, //4
				    txId, //5
					stTxTimestamp, //6
					stTxNanotime, //7
					partData, //8
					partData.getAsString("s_part_num"), //9
					partData.getAsString("s_total_part"), //10
					sMsgVer,//11
					sJaList //12
				);
	}

	/**
	 * Insert PartData.
	 */
    private int insertPart(
                           String csGcmSenderId,//not used now
                           String sGcmDownloadKey,
                           String sServerDownKey,
                           String sTxType,
                           String txId,
                           String stTxTimestamp,
                           String stTxNanotime,
                           ContentValues PartData,
                           String sPartNum,
                           String sTotalPart,
						   String sMsgVer,
						   String sJaList
	){//insertPart

		// Rejects a part with no list data, or one whose total is not a positive number. It logs
		// the raw values and returns 1, the same value returned for a part that is already stored.
		if(sJaList == null) {

			String errData = " RAW:" + PartData.toString();
			new AccountSyncHelper().writeTeamLog(
					false, context, true,
					"msg_team_1",
					" Robin " + logTag + " PartData == null",
					errData,
					true, 0L, PartData,
					"XMPP", -999,0);

			return 1;
		}
		// -1 remains when the total is non-numeric or null, so the check below rejects it. For
		// example, "abc" and "0" both return 1.
		int iTotalParts = -1;
		try{
			iTotalParts = Integer.parseInt(sTotalPart);
		}catch(Exception e){}

		if(iTotalParts <= 0) {

			String errData = " RAW:" + PartData.toString();
			new AccountSyncHelper().writeTeamLog(
					false, context, true,
					"msg_team_1",
					" Robin " + logTag + " fail. Total part ==0 ",
					errData,
					true, 0L, PartData,
					"XMPP", -999,0);

			return 1;
		}


		SQLiteDatabase db = getWritableDatabase();
		db.enableWriteAheadLogging();//for multi thread safe, need this line or build trigger WAL mode

		//check not exists
		String where = "tx_type =? AND tx_id =? AND s_total_part =? AND s_part_num =? ";
		// A part counts as stored when tx_type, tx_id, total and part number all match a row in
		// either table. A resent part is therefore ignored rather than stored twice.
		String[] whereArgs = {sTxType, txId, sTotalPart, sPartNum};

		Cursor partExisting = db.query(tableName, null,
				where, whereArgs, null, null, null);

		if (partExisting != null) {
			if (partExisting.moveToFirst()) {
				partExisting.close();
				return 1;//got data
			}
			//cache column name
			if (partCache == null) {
				// The cursor still carries the table's columns when it holds no rows, so the
				// column list is cached from the first lookup that finds no duplicate.
				partCache = AppLogger.getColumnNameList(partExisting);
			}
			partExisting.close();
		}
		// The buffer is checked as well, because a part may be waiting there until
		// moveBufferToMain copies it.
		partExisting = db.query(TB_PARTIAL_DATA_BUF, null,
				where, whereArgs, null, null, null);

		if (partExisting != null) {
			if (partExisting.moveToFirst()) {
				partExisting.close();
				return 1;//got data
			}
			partExisting.close();
		}

		String sS_PART_NUM; //conclusion part got from inbound Data
		ContentValues values = new ContentValues();
		// For totals above 9, the part number is padded to the width of the total. A total of 12
		// gives width 2 and the pattern *0#0, so part 3 formats as 03; a total of 150 gives *0##0,
		// so 3 becomes 003. A non-numeric part number becomes 99999999, which is wider than any
		// pad.
		if (iTotalParts > 9) {
			String subFormat = "############";
			int numberOfSignNeeed = String.valueOf(iTotalParts).trim().length();
			String Removed = "*0" + subFormat.substring(0,  numberOfSignNeeed - 1) + "0";

			DecimalFormat formatter = new DecimalFormat(Removed);
			int partNum = 99999999;
			try{
				partNum = Integer.parseInt(sPartNum);
			}catch (Exception e){}
			sS_PART_NUM = formatter.format(partNum);
		}else{
			sS_PART_NUM = sPartNum;
		}

		// An empty formatted part number is replaced by the text Error.
		values.put("s_part_num", sS_PART_NUM.isEmpty() ? "Error" : sS_PART_NUM);
		values.put("s_total_part", sTotalPart);
		//keep only known columns, then drop null values
		ContentValues insertValues = AppLogger.removeNullValues(AppLogger.filterValues(partCache, PartData));

		// Transaction fields from the arguments overwrite whatever partData held under the same
		// keys.
		insertValues.put("tx_type", sTxType);
		insertValues.put("tx_id", txId);
		insertValues.put("s_tx_timestamp", stTxTimestamp);
		insertValues.put("s_tx_nanotime", stTxNanotime);
		insertValues.put("s_common_tabname", PartData.getAsString("s_common_tabname"));
		insertValues.put("s_msg_ver", sMsgVer);
		insertValues.put("xmpp_download_key", sGcmDownloadKey);
		insertValues.put("server_download_key", sServerDownKey);
		insertValues.put("ja_list_data", sJaList);
		String sCurrentTime = String.valueOf(System.currentTimeMillis()).trim();
		// Creation time and queue time start equal, in epoch milliseconds. touchQueueTime later
		// advances only the queue time, while expiry checks use the creation time.
		insertValues.put("tx_time_created", sCurrentTime);
		insertValues.put("internal_q_time", sCurrentTime);
		insertValues.put("s_create_timestamp",
				AppState.formatDateTime("GMT",null, 0,0,0,0,0,0));
		// 0 marks the part as not yet handed on, which is the condition processCompletedParts
		// selects on.
		insertValues.put("moved_to_db_completed", "0");

		// inProgress covers both inserts and is reset in finally. Other callers skip processing
		// and cleanup until this returns, even if an insert throws an error other than a
		// constraint failure.
		inProgress = true;
		try {
		boolean movingSuccess = false;
		int newRowId = -1;
		try {
			//take out _id or error
			insertValues.remove("_id");
			// _id is dropped so the table assigns a new key. Only a constraint error is caught; it
			// leaves movingSuccess false and sends the row to the buffer table.
			newRowId = (int) db.insertOrThrow(tableName, null, insertValues);
			if (newRowId > 0) {
				movingSuccess = true;
			}
		} catch (SQLiteConstraintException e) {
		}

		if(!movingSuccess) {
			//use buffer
			try {
				// insertOrThrow returns the new row id, so any id above 0 counts as stored. Each
				// buffer insert is reported to the team log.
				db = getWritableDatabase();
				db.enableWriteAheadLogging();//for multi thread safe, need this line or build trigger WAL mode
				newRowId = (int) db.insertOrThrow(TB_PARTIAL_DATA_BUF, null, insertValues);
				if (newRowId > 0) {
					movingSuccess = true;
					String partTitle;
					String partRaw;
					partTitle = "Casey use TB_PARTIAL_DATA_BUF "
							+ " TXID:" + insertValues.getAsString("tx_id");
					partRaw = " RAW : " + insertValues.toString();
					AccountSyncHelper logHelper = new AccountSyncHelper();
					logHelper.writeTeamLog(false, this.context, true,
							"msg_team_1", partTitle, partRaw, true, 0L, insertValues, "", -9, -9);
				}
			} catch (SQLiteConstraintException e) {
				// The buffer insert also broke a constraint, so the part is not stored; this log
				// entry keeps its raw values.
				String partTitle;
				String partRaw;
				partTitle = "Casey TRY to use TB_PARTIAL_DATA_BUF but FAIL "
						+ " TXID:" + insertValues.getAsString("tx_id");
				partRaw = " RAW : " + insertValues.toString();
				AccountSyncHelper logHelper = new AccountSyncHelper();
				logHelper.writeTeamLog(false, this.context, true,
						"msg_team_1", partTitle, partRaw, true, 0L, insertValues, "", -9, -9);
			}
		}

		// On success, the flag that shows pending parts is turned on and the counter for this
		// table is incremented.
		if(movingSuccess) {
			//turn on download part shows
			PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext())
					.edit().putBoolean("PREF_HAS_DOWN_PART", true).apply();
			AccountSyncHelper.incrementCounter(
					context,
					"downloadtemppart",
					tableName);

		}else {
			// When neither table accepted the row, the log records the free space of the app files
			// directory, formatted by formatByteSize.
			final long availableMB;
			String sAvailableMB;
			availableMB = new File(context.getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
			sAvailableMB = new AccountSyncHelper().formatByteSize(availableMB);
			new AccountSyncHelper().writeTeamLog(
					false, this.context, true,
					"msg_team_1",
					"Casey dbDownPartBuf forced_Insert_Part_by_TX_ID fail  ",
					"internal free space: " + sAvailableMB, true, 0L, null, "", -1, -1);
		}

		// Returns the new row id, or -1 when no insert succeeded.
		return newRowId;
		} finally {
			inProgress = false;
		}

	}  //insertPart

	/**
	 * Helper for check part in DB is completed
	 *
	 * @return int  status, 200000 means complete
	 * 			bundle got JA and message version for do load to data process
	 */
    private int checkCompleteParts(SQLiteDatabase db,
								   String sTxType ,
								   String txId ,
								   Bundle jaResult
	) {
		// Returns 300000 when no rows match tx_type and tx_id, 200000 when rows exist, or the loop
		// index or part number where joining stopped. The db argument is replaced by a fresh
		// writable handle, and inProgress is set while the check runs.
		int status;
		Cursor cursor;

		inProgress = true;
		db = getWritableDatabase();
		db.enableWriteAheadLogging();//for multi thread safe, need this line or build trigger WAL mode

		String whereClause = "tx_type =? AND tx_id =? ";
		String[] whereArgs = {sTxType, txId};
		cursor = db.query(tableName, null, // All columns
				whereClause, whereArgs, null, null,
				"s_part_num");
		// This value remains only when the query returns no row.
		status = 300000;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ContentValues rowToSquash = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, rowToSquash);

				//get total part
				int iTotalPart;
				// 200000 is set before the checks, so it is also the result when the row count
				// differs from the total. In that case jaResult gets nothing.
				status = 200000;
				String sTotalPart = rowToSquash.getAsString("s_total_part");
				String sMsgVer = rowToSquash.getAsString("s_msg_ver");

				try{
					iTotalPart = Integer.parseInt(sTotalPart);
				}catch (Exception e){
					// An unreadable total becomes count + 1, so it can never equal the row count.
					iTotalPart = cursor.getCount() + 1;
				}
				if(iTotalPart == cursor.getCount()){

					String sPartNum;
					String sJaList;
					int iCurrentPart;

					StringBuilder sbListPart = new StringBuilder();
					// Parts are expected to be numbered from 0 in s_part_num order, with index i
					// matching the current row's number. Example with total 3 and rows 0, 0, 1:
					// part 0 is appended; the second 0 is below index 1 and skipped; 1 is
					// appended; at index 2 no rows remain, so the status is 2. A first row
					// numbered 1 stops at index 0 with status 0.
					for(int i = 0; i < iTotalPart; i++){

						sPartNum = rowToSquash.getAsString("s_part_num");
						try{
							iCurrentPart = Integer.parseInt(sPartNum);
						}catch (Exception e){
							// A non-numeric part number becomes i + 1, which the next test treats
							// as missing.
							iCurrentPart = i+1;
						}

						if(iCurrentPart > i){//part missing
							status = i;//last part number completed
							break;
						}
						// A number below the index is a duplicate; its row is skipped and the index
						// is held, so the next row is checked against the same part number.
						if(iCurrentPart < i){//skip duplicate part
							// If no row is left after a duplicate, the index reached becomes the
							// status.
							if (!cursor.moveToNext()) {
								status = i;
								break;
							}
							rowToSquash = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursor, rowToSquash);
							i--;
							continue;
						}
						sJaList = rowToSquash.getAsString("ja_list_data");
						// A row without list data sets the status to its part number but does not
						// break. The cursor stays on that row, so the next index sees it as a
						// duplicate and moves on. The status is no longer 200000 unless a later
						// stop overwrites it, so nothing is put in jaResult.
						if(sJaList == null) {
							status = iCurrentPart;
						} else {
							sbListPart.append(sJaList);
							// After the last row is appended, the cursor stays on it. The loop
							// ends cleanly only if this was the final index; otherwise the
							// repeated row is read as a duplicate and the status becomes the next
							// index.
							if (cursor.moveToNext()) {
								rowToSquash = new ContentValues();
								DatabaseUtils.cursorRowToContentValues(cursor, rowToSquash);
							}
						}
					}//end loop
					if(status == 200000){
						// The message version comes from the first row in part order. The list
						// strings are joined with no separator, and callers parse the joined text
						// as one JSON array.
						jaResult.putString("s_msg_ver", sMsgVer);
						jaResult.putString("ja_list_data", sbListPart.toString());
					}

				} //if completed

				else{ //internal Err
					status = 200000;
				}

			} //if got data

			cursor.close();
		}

		inProgress = false;
		return status;
	}

	/**
	 * Writes the error text, with a trailing space, to every row of the transaction in
	 * partial_data and returns the number of rows changed. When no row matches, a message is added
	 * through AppState.
	 */
	private int updateErrorMessage(SQLiteDatabase db, String txId, String errMsg){

		// New value for one column
		ContentValues values = new ContentValues();
		values.put("err_msg", errMsg + " ");

		String where = "tx_id =? ";
		String[] whereArgs = {txId};

		int updated = db.update(
				tableName,
				values,
				where,
				whereArgs);
		if(updated <= 0){
			AppState saFlagg = new AppState();
			saFlagg.addLogMessage("Downloading part DELETE  fail."
			);
		}

		return updated;
	}

	/**
	 * Sets internal_q_time of every row of the transaction to now, which places it behind every
	 * other pending transaction in the processCompletedParts order. The buffer table is not
	 * touched.
	 */
	private void touchQueueTime(SQLiteDatabase db, String txId){

		// New value for one column
		ContentValues values = new ContentValues();
		values.put("internal_q_time", String.valueOf(System.currentTimeMillis()).trim());

		String where = "tx_id =? ";
		String[] whereArgs = {txId};

		db.update(
				tableName,
				values,
				where,
				whereArgs);

	}
	/**
	 * Opens its own writable handle so it can be called without one. The moved flag stays 0 and
	 * the queue time is unchanged, so processCompletedParts picks this transaction again.
	 */
	private void markFailed(String txId, String errMsg) {
		SQLiteDatabase db = getWritableDatabase();
		db.enableWriteAheadLogging();//for multi thread safe, need this line or build trigger WAL mode
		updateErrorMessage(db, txId, errMsg);
	}
	/**
	 * Sets moved_to_db_completed to 1 on every row of the transaction in the main table. Such rows
	 * are skipped by processCompletedParts and deleted by cleanupExpired five minutes after
	 * creation.
	 */
	private void markMoved(String txId) {

			SQLiteDatabase db = getWritableDatabase();
			db.enableWriteAheadLogging();//for multi thread safe, need this line or build trigger WAL mode

			ContentValues values = new ContentValues();
			values.put("moved_to_db_completed", "1");

			String where = "tx_id =? ";
			String[] whereArgs = {txId};

			db.update(
					tableName,
					values,
					where,
					whereArgs);

	}

	//manual clean up expired part
	void cleanupExpired() {

		// Uses AppState.verboseLog as its own busy flag. While it is set, processCompletedParts
		// returns at once and closeIfIdle delays closing; it is cleared at the end or when an
		// exception is caught.
		try {
			if (inProgress || AppState.verboseLog) {return;} //exit
			AppState.verboseLog = true;

			// Create and/or open the database for writing
			SQLiteDatabase db = DownloadPartDbHelper.this.getWritableDatabase();
			db.enableWriteAheadLogging();//for multi thread safe, need this line or build trigger WAL mode
			String where;
			String[] whereArgs;
			where = "tx_id =? ";
			whereArgs =  new String[]{""};
			if(!db.isOpen()) return;
			db.delete(tableName, where, whereArgs);
			db.delete(TB_PARTIAL_DATA_BUF, where, whereArgs);
			//clean data copied over 5 minutes ago
			where = "moved_to_db_completed =? AND tx_time_created <? ";
			// Handed-on rows created more than 300000 ms (five minutes) ago are deleted from both
			// tables.
			whereArgs =  new String[]{"1", String.valueOf(System.currentTimeMillis() - 300000L).trim()};
			if(!db.isOpen()) return;
			db.delete(tableName ,where, whereArgs);
			db.delete(TB_PARTIAL_DATA_BUF ,where, whereArgs);
			//clean data older than 12 hours
			where = "tx_time_created <? ";
			// Any row older than 43200000 ms (12 hours) is deleted, whether handed on or not.
			whereArgs =  new String[]{ String.valueOf(System.currentTimeMillis() - 43200000L).trim()};

			if(!db.isOpen()) return;
			db.delete(tableName ,where, whereArgs);
			db.delete(TB_PARTIAL_DATA_BUF,where, whereArgs);

			// maintainDatabase may run VACUUM; its result is ignored here.
			maintainDatabase();
			AppState.verboseLog = false;

		} catch (Exception e) {
			AppState.verboseLog = false;
		}

	}

		/**
		 * While work runs, closing is put off for up to 10 calls. The counter reads 0 to 9 on
		 * those calls; on the 11th consecutive busy call the test fails and the database is closed
		 * anyway. An idle call closes at once and resets the counter.
		 */
		void closeIfIdle() {
			if (inProgress || AppState.verboseLog) {
				if(closeCounter++ < 10){ return;}
			}
			closeCounter = 0;
			// The helper hands out one shared connection, so this closes the handle the other
			// methods use; their next getWritableDatabase call reopens it.
			SQLiteDatabase db = getReadableDatabase();
			db.close();

		}

		/**
		 * Both arguments are ignored. The result is the main table's row count plus the buffer's.
		 */
		long countParts(String stotpart, int iPartID) {
			long count;

			SQLiteDatabase db = getReadableDatabase();
			db.enableWriteAheadLogging();
			count = DatabaseUtils.queryNumEntries(db, tableName);
			long countBuf = DatabaseUtils.queryNumEntries(db, TB_PARTIAL_DATA_BUF);

			count = (count + countBuf);

			return count;
		}

		/**
		 * Builds a debug summary, and only when logging is active. Rows of the main table are read
		 * in query order, and consecutive rows with the same summary text are grouped. Each
		 * finished group is written with its number, quest, the rows counted over s_total_part,
		 * and the collected part numbers.
		 */
		String describeCompletedParts(String stotpart, int iPartID) {
			if(!AppState.logActive){return "";}
			String sCompleted = "";
			SQLiteDatabase db = getReadableDatabase();
			db.enableWriteAheadLogging();
			Cursor cursor = db.query(tableName, null, null,
					null, null, null, null);
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					String oldDataToLog = "";
					String partLines = "";
					String sQuestNum = "";
					String sTotalPart = "";
					String sTable, sTxId, sErrMessage, gotMsgFrom;

					int resultTotalPart = 0;
					int resultPartNum = 0;

					while (true) {
						cursor.getString(cursor.getColumnIndex("tx_type"));
						cursor.getString(cursor.getColumnIndex("package_name")).replace("com.solverex.", "");
						cursor.getString(cursor.getColumnIndex("s_cuacc"));
						sTable = cursor.getString(cursor.getColumnIndex("s_common_tabname"));

						if (sTable == null || sTable.isEmpty()) {
							sTable = " no table txtAppResponseTo ";
						} else {
							sTable = " TABLE: " + sTable;
						}

						cursor.getString(cursor.getColumnIndex("s_orgcode"));

						sTxId = cursor.getString(cursor.getColumnIndex("tx_id"));
						String xTxTimestamp = cursor.getString(cursor.getColumnIndex("s_tx_timestamp"));
						String xTxNanotime = cursor.getString(cursor.getColumnIndex("s_tx_nanotime"));
						long translatedTime;
						// A missing nanotime is reported to the team log and treated as 0, the
						// epoch.
						if (xTxNanotime == null) {
							ContentValues rowss = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursor, rowss);
							String errData = " error in downCompleted , TXID: " + sTxId;
							AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
							accountSyncHelper.writeTeamLog(
									false, context, true,
									"msg_team_1",
									"s_tx_nanotime not found in downstream",
									errData,
									true, 0L, rowss,
									"", -9, -9);

							translatedTime = 0;
						}else{
							translatedTime = Long.parseLong(xTxNanotime);
						}
						// s_tx_nanotime is read as nanoseconds since the epoch and truncated to
						// milliseconds. For example, 1500000000 ns becomes 1500 ms.
						long usSuntonvertToMil = TimeUnit.MILLISECONDS.convert(translatedTime, TimeUnit.NANOSECONDS);
						//to yyyy-MM-dd'T'HH:mm:ss.SSSZ format
						Date mDate = new Date(usSuntonvertToMil);
						String strTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(mDate);
						gotMsgFrom = cursor.getString(cursor.getColumnIndex("got_msg_from"));
						sErrMessage = cursor.getString(cursor.getColumnIndex("err_msg"));
						if (sErrMessage == null || sErrMessage.isEmpty()) {
							sErrMessage = " no error ";
						}
						// The stored timestamp is only checked for null. When present, it is
						// replaced by the time derived from the nanotime.
						if(xTxTimestamp != null){
						xTxTimestamp = new AppLogger().formatTimestamp(strTime, 6, 1);
						}

						String dataToLog = sErrMessage + gotMsgFrom + "  \n" + sTable +"\n    TXID:" + sTxId + "\n" + "     " + xTxTimestamp + "\n";
						if (oldDataToLog.isEmpty()) {
							oldDataToLog = dataToLog;
						}
						// A row whose summary differs from the previous one closes the running
						// group and starts a new one.
						if (oldDataToLog.equals(dataToLog)) {
							resultTotalPart++;
							sTotalPart = cursor.getString(cursor.getColumnIndex("s_total_part"));
							sQuestNum = cursor.getString(cursor.getColumnIndex("s_quest_num"));
							partLines = partLines + cursor.getString(cursor.getColumnIndex("s_part_num")) + ",";
						} else {
							sCompleted = sCompleted + String.valueOf(++resultPartNum).trim();
							sCompleted = sCompleted + ". Quest:" + (sQuestNum.isEmpty() ? "NO" : sQuestNum) + "("+String.valueOf(resultTotalPart)+"/"+sTotalPart+")" + " part list" + partLines   + "  "+ oldDataToLog;
							sQuestNum = "";
							partLines = "";
							oldDataToLog = dataToLog;
							resultTotalPart = 0;
							sTotalPart = "";
						}
						// After the last row, the open group is written, numbered one past the
						// groups already written.
						if (!cursor.moveToNext()) {
							if(!oldDataToLog.isEmpty() ){
								sCompleted = sCompleted + String.valueOf(resultPartNum+1).trim();
								sCompleted = sCompleted + ". Quest:" + (sQuestNum.isEmpty() ? "NO." : sQuestNum) + "("+String.valueOf(resultTotalPart)+"/"+sTotalPart+")" + " part list" + partLines   + "  "+ oldDataToLog;
							}
							break;
						}


					}//loop while
				}
				cursor.close();
			}

			return sCompleted;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables are created from the same statement, so moveBufferToMain can copy rows
			// between them column for column.
			AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
			String createSql = buildCreateSql();
			accountSyncHelper.recreateTable(db, tableName, createSql);
			accountSyncHelper.recreateTable(db, TB_PARTIAL_DATA_BUF, createSql);
		}

		private String buildCreateSql() {
			// The last column and the closing parenthesis are added here, so the schema text must
			// leave its column list open.
			return new TransactionRecordSchema().buildCreateColumns() + "_id INTEGER PRIMARY KEY AUTOINCREMENT )";
		}

		/**
		 * Copies each buffered row, without its _id, into partial_data. The first failed insert
		 * stops the copy and the buffer is kept; rows copied before the failure stay in both
		 * tables, and the next call copies them again.
		 */
		private void moveBufferToMain(SQLiteDatabase db) {
			if (db == null) {
				// Create and/or open the database for writing
				db = DownloadPartDbHelper.this.getWritableDatabase();
				db.enableWriteAheadLogging();
			}
			boolean bufHasData = DatabaseUtils.queryNumEntries(db, TB_PARTIAL_DATA_BUF) > 0;
			if (bufHasData) {
				Cursor cursor = db.query(TB_PARTIAL_DATA_BUF, null, null, null, null, null, null);
				if (cursor != null) {
					boolean isCopied = false;
					if (cursor.moveToFirst()) {
						while (true) {
							ContentValues rowToCopy = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursor, rowToCopy);
							try {
								db.isOpen();
								rowToCopy.remove("_id");
								db.insertOrThrow(tableName, null, rowToCopy);
							} catch (Exception e) {
								break;
							}
							if (!cursor.moveToNext()) {
								isCopied = true;
								break;
							}
						}
						//delete buffer only when every row was copied
						if (isCopied) {
							db.delete(TB_PARTIAL_DATA_BUF, null, null);
						}
					}
					cursor.close();
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An even newVersion drops both tables and an odd one alters them to the current
			// columns. onCreate then runs in either case.
			if ((newVersion % 2) == 0) {
				db.execSQL("DROP TABLE IF EXISTS " + tableName);
				db.execSQL("DROP TABLE IF EXISTS " + TB_PARTIAL_DATA_BUF);
			} else {
				AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
				String createSql = buildCreateSql();
				accountSyncHelper.alterTable(db, tableName, createSql);
				accountSyncHelper.alterTable(db, TB_PARTIAL_DATA_BUF, createSql);
			}
			onCreate(db);
		}

	private boolean maintainDatabase() {
		// Returns false without maintenance while an insert or check is running.
		if (inProgress){return false;}
		new AccountSyncHelper();
		// Create and/or open the database for writing
		SQLiteDatabase db = DownloadPartDbHelper.this.getWritableDatabase();
		db.enableWriteAheadLogging();//for multi thread safe, need this line or build trigger WAL mode

		//vacuum on roughly one call in four
		int testVacuum = (int)(Math.random() * 100) %4;
		// (int)(Math.random() * 100) yields 0 to 99, and 25 of those values are multiples of 4, so
		// this branch runs with a one-in-four chance.
		if(testVacuum == 0){
			db.execSQL("VACUUM");
		}
		return true;//good maintance continue

		}//maintainDatabase

	/**
	 * Joins and stores one transaction on demand, without the busy check or row-count test of
	 * processCompletedParts. It merges the buffer, runs checkCompleteParts for cp's tx_type and
	 * txId, and does nothing unless the status is 200000. cp itself is passed to storeIncoming,
	 * with err_msg set to txErrMsg.
	 */
	void forceSavePart(String sGcmDownloadKey,
						 String sServerDownKey,
						 Context downContext,
						 String txId ,
						 ContentValues cp ,
						 String txErrMsg){//class forceSavePart

		String xTxType = cp.getAsString("tx_type");
		if(xTxType == null || xTxType.isEmpty()){
			// A missing or empty tx_type falls back to download, which must match the tx_type the
			// parts were stored with.
			xTxType = "download";
		}
		String xTxTimestamp = cp.getAsString("s_tx_timestamp");
		String xTxNanotime = cp.getAsString("s_tx_nanotime");
		//inside message data
		String s_part_num = cp.getAsString("s_part_num");
		String s_total_part = cp.getAsString("s_total_part");
		String sQuestNum = cp.getAsString("s_quest_num");
		String xContactId = cp.getAsString("s_contact_id");
		String xCuacc = cp.getAsString("s_cuacc");
		String xOrgcode = cp.getAsString("s_orgcode");
		String xPackage = cp.getAsString("package_name");
		String sMsgAction = cp.getAsString("msg_action");
		String xDestDcUrl = cp.getAsString("target_dc_url_address");
		String sTableName = cp.getAsString("s_common_tabname");
		String xTxId = cp.getAsString("tx_id");

		Bundle metaData= new Bundle();
			SQLiteDatabase db = getWritableDatabase();
			db.enableWriteAheadLogging();//for multi thread safe, need this line or build trigger WAL mode

		moveBufferToMain(db);
		int status = checkCompleteParts(db, xTxType, txId, metaData);
		if( status == 200000) { //complete fine

			try {
				// The transaction is marked moved before the list is checked, so an empty list or
				// a parse failure still leaves it handed on, and cleanupExpired deletes it after
				// five minutes.
				markMoved(txId);
				String sMsgVer = metaData.getString("s_msg_ver");
			String ja_list = metaData.getString("ja_list_data");
			if (ja_list == null || ja_list.isEmpty()) {
				String logMsgTitle = "Ser / Dear GCM Gathering part Json Array FAIL sJa == " + ja_list;
				AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
				accountSyncHelper.writeTeamLog(
						false, this.context, true,
						"msg_team_1",
						logMsgTitle,
						"Table Name : " + sTableName + " TXID:" + xTxId + "  CUACC:" + xCuacc + " CON ID:" +
								xContactId,
						true, 0L, cp,
						"", -9, -9);
				return;
			}else {

				JSONArray sJa = new JSONArray(ja_list);

				cp.put("err_msg", txErrMsg);
				if(AppState.logActive){ AppLogger.logDebug(logTag, "boolGlobalStartPulse by forcedSave");}
				_MyService.setPulse("gatheringAllPart", true, 15000, 60000);


				AppState.notifyOnError = true; //try monitoring here
				// No DownloadManager is created here, so AppState.prefsRef must already be set
				// before this is called.
				AppState.prefsRef.storeIncoming(
						xDestDcUrl,
						sGcmDownloadKey,
						sServerDownKey,
						xTxType,
						txId,
						xTxTimestamp,
						xTxNanotime,
						cp,
						sMsgVer,
						sJa);
				AppState.notifyOnError =false; //stop monitoring
				_MyService.setPulse("dbDownPartBuf.gatheringAllPart", true, 15000, 60000);
				lastScanTime = System.currentTimeMillis();
			}
			} catch (JSONException e) {
				e.printStackTrace();

				String logMsgTitle = "Ser / Dear GCM Gathering part Json Array FAIL sJa " + " " +  e.getMessage();

				AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
				accountSyncHelper.writeTeamLog(
						false, this.context,true,
						"msg_team_1",
						logMsgTitle,
						"Table Name : " + sTableName + " TXID:" + xTxId + "  CUACC:" + xCuacc + " CON ID:" + xContactId,
						true, 0L, cp,
						"", -9, -9);
				markFailed(txId, "JA_?");

			}

		}
	}

	/**
	 * Empties both tables. The returned count covers only the buffer rows.
	 */
	int clearAll() {
		SQLiteDatabase db = getWritableDatabase();
		db.enableWriteAheadLogging();//for multi thread safe, need this line or build trigger WAL mode

		db.delete(tableName, null, null);
		int rowAfted = db.delete(TB_PARTIAL_DATA_BUF, null, null);
		return rowAfted;
	}

	/**
	 * Both arguments are ignored. Each row of the main table becomes a numbered block with error
	 * text, source, table, tx id, formatted time, quest and part/total. The block is followed by a
	 * JSON dump of the row's non-null, non-empty values.
	 */
	String dumpAllParts(String stotpart, int iPartID){

		SQLiteDatabase db = getReadableDatabase();
		db.enableWriteAheadLogging();
			Cursor cursor = db.query(tableName, null, null,
					null, null, null, null);
			String sInvoice = "";
			if (cursor != null) {

				if (cursor.moveToFirst()) {

					String  sTableName, gotMsgFrom, sTxId, sPartNum, sErrMessage, sQuestNum, sTotalPart;

					int rowCount = 0;
					new AppLogger();
					sInvoice = "";
					while (true) {
						ContentValues rowss = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(cursor, rowss);
						rowss.getAsString("tx_type");
						rowss.getAsString("package_name").replace("com.solverex.", "");
						rowss.getAsString("s_contact_id");
						rowss.getAsString("s_cuacc");
						sTableName = rowss.getAsString("s_common_tabname");
						if (sTableName == null || sTableName.isEmpty()) {
							sTableName = " no table txtAppResponseTo ";
						} else {
							sTableName = " TABLE: " + sTableName;
						}

						rowss.getAsString("s_orgcode");

						sTxId = rowss.getAsString("tx_id");
						String xTxTimestamp = rowss.getAsString("s_tx_timestamp");
						String xTxNanotime = rowss.getAsString("s_tx_nanotime");
						sTotalPart = rowss.getAsString("s_total_part");
						sQuestNum = rowss.getAsString("s_quest_num");
						sPartNum = rowss.getAsString("s_part_num");
						long translatedTime = 0;
						if (xTxNanotime == null) {
							String errData = " error in downCompleted , TXID: " + sTxId;
							AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
							accountSyncHelper.writeTeamLog(
									false, this.context, true,
									"msg_team_1",
									"s_tx_nanotime not found in downstream",
									errData,
									true, 0L, rowss,
									"", -9, -9);

						}else{
							translatedTime = Long.parseLong(xTxNanotime);
						}
						long usSuntonvertToMil = TimeUnit.MILLISECONDS.convert(translatedTime, TimeUnit.NANOSECONDS);
						//to yyyy-MM-dd'T'HH:mm:ss.SSSZ format
						Date mDate = new Date(usSuntonvertToMil);
						String strTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(mDate);
						gotMsgFrom = rowss.getAsString("got_msg_from");
						sErrMessage = rowss.getAsString("err_msg");
						if (sErrMessage == null || sErrMessage.isEmpty()) {
							sErrMessage = " no error ";
						}
						if(xTxTimestamp != null){
						xTxTimestamp = new AppLogger().formatTimestamp(strTime, 6, 1);
						}
						rowCount++;
						String sQuestLine = "Part : " + String.valueOf(rowCount).trim() + ". " + sErrMessage + gotMsgFrom + "  \n" + sTableName +"\n    TXID:" + sTxId + "\n" + "     " + xTxTimestamp + "\n";
						// An empty quest number is printed as NO.
						if (sQuestNum.isEmpty()) {
							sQuestNum = "NO.";
						}
						sQuestLine = sQuestLine + " Quest:" + sQuestNum + "("+sPartNum+"/"+sTotalPart+")";

						ContentValues even1MoreRows = AppLogger.removeEmptyValues(AppLogger.removeNullValues(rowss));
						String sContetLines = "Dump:" + AppLogger.valuesToJson(new TransactionRecordSchema().doAppContentJsonFriendly(even1MoreRows)).toString();

						sInvoice = sInvoice + sQuestLine + sContetLines + "\n\n\n";

						if (!cursor.moveToNext()) {
							break;
						}

					}//loop while
				}
				cursor.close();


			}

			return sInvoice;
		}//dumpAllParts

}
