/*
 * Stages downloaded transactions in three identically shaped SQLite tables in the "downloadtemp"
 * database, searched and filled in the order 1, 2, 3. storeIncoming is the entry point for
 * incoming messages. It records response state, sends sign-in, sign-out and LAN-test session
 * messages to handleSessionMessage, checks user provisioning for two packages, then calls
 * insertDownloaded. insertDownloaded skips duplicates, inserts the row, broadcasts a nudge and
 * remembers the ticket key in preferences. fetchPendingRow, getDownloadingData and
 * sendConfirmations read rows back one at a time; updateMoveStatus and purgeExpired change or
 * remove them. A static busy flag and the static lastAccessTime coordinate purging, vacuuming,
 * counting, dumping and idle closing with inserts.
 */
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Buffer for completed downloads. Downloaded data is stored here first
 * before it is processed and moved to the main database.
 */
public class DownloadManager extends SQLiteOpenHelper {

	/**
	 * Prefix for debug lines, the pulse caller name and several team-log messages.
	 */
	private final String logTag = "dbDownCompletedBuff";

	/**
	 * All three tables are built from the same tableSchema() text, so any row fits any of them;
	 * lookups and inserts always try them in this order.
	 */
	private final String table1Name = "completeddata1";
	private final String table2Name = "completeddata2";
	private final String table3Name = "completeddata3";

	/**
	 * Static, so it is shared by every instance. It is set true only inside insertDownloaded's try
	 * and cleared by its finally. maybeVacuum, purgeExpired and tryIdleClose skip their work while
	 * it is set; countRows returns -1 and dumpRecords returns "".
	 */
	private static boolean busy = false;

	/**
	 * Constant false, so the null s_code_inumber warning block in fetchPendingRow does not run.
	 */
	private final boolean warnOnNullCode = false;

	/**
	 * Column list read from the first cursor insertDownloaded obtains. After that it is kept for
	 * the rest of the process and used to drop ContentValues keys that are not table columns.
	 */
	private static ArrayList<String> columnNames;

	/**
	 * Returns false with no work while an insert holds busy. Otherwise it runs VACUUM about one
	 * call in four and returns true whether or not VACUUM ran. Math.random()*100 cast to int gives
	 * 0..99, and %4 equals 0 for 25 of those 100 values.
	 */
	@SuppressWarnings("Convert2Diamond")
	private boolean maybeVacuum() {
		int randomNumber = 0;
		if (busy) {
			return false;
		}
		AccountSyncHelper uHelper = new AccountSyncHelper();
		SQLiteDatabase db = getWritableDatabase();
		randomNumber = (int) ((Math.random() * 100)) % 4;
		if (randomNumber == 0) {
			db.execSQL("VACUUM");
		}
		if (AppState.notifyOnError) {
			boolean nop = false;
		}
		return true;
	}

	private static boolean enabled = true;
	/**
	 * Wall-clock milliseconds of the last buffer access, refreshed by most entry points;
	 * tryIdleClose keeps the connection open for 15 s after it.
	 */
	private static long lastAccessTime = 0;
	private static int idleCount = 0;

	/**
	 * Returns 102 for a non-download method or an already remembered ticket, 1 for a null JSON
	 * array, and -102 if a query gives no cursor. It returns the match count when the transaction
	 * already exists, and the new row id after an insert. It returns -1 when insertOrThrow raises
	 * a constraint error. Only the insert path broadcasts and remembers the key.
	 */
	@SuppressWarnings("Convert2Diamond")
	private int insertDownloaded(String alert, String alertDate,
			String alertTime, String methodName, String ticketId,
			String raisedOnUTCTimeWithMilliSecond, String nanotime,
			ContentValues values, String fromMsgVerInsert,
			JSONArray jsonArray) {

		lastAccessTime = System.currentTimeMillis();

		// Bracketing keeps the preference substring test exact: for ticket "T9" the key "[T9]"
		// does not occur inside a stored "[T99]".
		String downloadedKey = "[" + ticketId + "]";
		Cursor cursor = null;
		String tableName = "";
		// Only "file_download" and "download" are accepted; anything else returns 102 before
		// preferences or the database are touched.
		switch (methodName) {
		case "file_download":
		case "download":
			break;
		default:
			return 102;
		}

		String user_id = values.getAsString("target_dc_url_address");
		user_id = values.getAsString("target_dc_hostname");
		String commonTableName = values.getAsString("s_common_tabname");

		_MyService.logTrace(logTag + " forced_Insert_by_TX_ID ");
		String gotMsgFrom = values.getAsString("got_msg_from");

		String getdownlaoding_queston = values.getAsString("s_quest_num");

		AppLogger.logDebug(logTag,"insert ----2--- getdownlaoding   "
				+ getdownlaoding_queston);

		// Returns before busy is set, so this early exit leaves the flag unchanged.
		if (jsonArray == null) {
			new AppState().addLogMessage(logTag+" insert fail. JA empty.");
			return 1;
		}

		SharedPreferences preferences = PreferenceManager.
				getDefaultSharedPreferences(AppState.getAppContext());
		String downloadedMsg = preferences.getString(
				"PREF_DOWNLOADED_MSG", "");
		// Tickets still listed in PREF_DOWNLOADED_MSG are rejected without a database query, even
		// if their rows have since been purged.
		if (downloadedMsg.contains(downloadedKey)) {
			return 102;
		}
		boolean found = false;
		boolean inserted = false;
		// busy is raised before the try, so the finally clears it on every path, including the
		// -102 return and any exception from a query.
		busy = true;
		try {

		int counted = -1;
		SQLiteDatabase db = getWritableDatabase();
		String selection = "tx_type =? AND tx_id =? ";
		String[] selectionArgs = { methodName, ticketId };

		// Each table is queried only while nothing has matched. The cursor is left on the first
		// table with a match, or on table 3's empty result when none match, and that result still
		// supplies column names below.
		cursor = db.query(table1Name, null, selection, selectionArgs, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				found = true;
			}
		}

		if (!found) {
			db = getWritableDatabase();
			if (cursor != null) cursor.close();
			cursor = db.query(table2Name, null, selection, selectionArgs, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					found = true;
				}
			}
		}

		if (!found) {
			db = getWritableDatabase();
			if (cursor != null) cursor.close();
			cursor = db.query(table3Name, null, selection, selectionArgs, null,
					null, null);
			if (cursor != null) {
				found = cursor.moveToFirst();
			}
		}

		ContentValues toInsert = new ContentValues();

		// A null cursor from the last query returns -102; the finally still resets busy.
		if (cursor == null) {
			busy = false;
			return -102;
		}

		// Column metadata is available even from an empty result, so the first call can fill the
		// cache when no row matches.
		if (columnNames == null) {
			columnNames = AppLogger.getColumnNameList(cursor);
		}
		// Unknown keys and null values are dropped first, then fixed bookkeeping fields are
		// written. Caller values with the same names are therefore overwritten.
		toInsert = AppLogger.filterValues(columnNames, values);
		toInsert = AppLogger.removeNullValues(toInsert);
		toInsert.put("tx_type", methodName);
		toInsert.put("tx_id", ticketId);
		toInsert.put("s_tx_timestamp", raisedOnUTCTimeWithMilliSecond);
		toInsert.put("s_tx_nanotime", nanotime);

		if (commonTableName == null) {
			commonTableName = "";
		}

		// Rows for system tables start as already moved. fetchPendingRow, which selects
		// moved_to_databox <> '1', never returns them, and purgeExpired deletes them once they are
		// five minutes old.
		if (AppState.isSystemTable(commonTableName, false)) {
			toInsert.put("moved_to_databox", "1");
		} else {
			toInsert.put("moved_to_databox", "0");
		}
		toInsert.put("error_on_moving", "0");
		toInsert.put("s_common_tabname", commonTableName);
		toInsert.put("s_msg_ver", fromMsgVerInsert);
		// alertDate and alertTime are kept as the two download keys that sendConfirmations later
		// passes to WsMessageProcessor.sendDeliveryConfirm.
		toInsert.put("xmpp_download_key", alertDate);
		toInsert.put("server_download_key", alertTime);
		toInsert.put("ja_list_data", jsonArray.toString());
		toInsert.put("tx_time_created", String
				.valueOf(System.currentTimeMillis()).trim());
		toInsert.put("s_create_timestamp", AppState.formatDateTime("GMT", null,
				0, 0, 0, 0, 0, 0));

		// A matching row means the transaction is already buffered. counted becomes that table's
		// match count, for example 1, and the completed flag is set again without inserting or
		// broadcasting.
		if (cursor.moveToFirst()) {
			// already stored: no new broadcast
			counted = cursor.getCount();
			preferences.edit()
					.putBoolean("PREF_HAS_DOWN_COMPLETED", true)
					.apply();
		} else {
			try {
				// _id is removed so the AUTOINCREMENT primary key assigns a fresh id instead of
				// reusing one carried in the caller's values.
				toInsert.remove("_id");
				toInsert.remove("_id");
				// insertOrThrow returns the new row id. tableName starts as table 3 so the failure
				// log names the last table if both earlier attempts return a non-positive id.
				counted = (int) db.insertOrThrow(table1Name, null,
						toInsert);
				tableName = table3Name;

				// The chain moves to table 2 and then table 3 only when the previous insert
				// returned an id of zero or below.
				if (counted > 0) {
					tableName = table1Name;
				} else {
					toInsert.remove("_id");
					counted = (int) db.insertOrThrow(table2Name, null,
							toInsert);

					if (counted <= 0) {
						toInsert.remove("_id");
						counted = (int) db.insertOrThrow(table3Name, null,
								toInsert);
					} else {
						tableName = table2Name;
					}
				}

				// A positive row id counts as success; inserted=true is what later enables the
				// broadcast and the key-list update.
				if (counted > 0) {
					AppLogger.logDebug(logTag, "getdownlaoding insert "
							+ "normal tab:" + commonTableName + " Q:"
							+ getdownlaoding_queston);
					inserted = true;
					preferences.edit()
							.putBoolean("PREF_HAS_DOWN_COMPLETED", true)
							.apply();

					// The counter is always bumped under table1Name, whichever table actually took
					// the row.
					AccountSyncHelper.incrementCounter(
							AppState.getAppContext(),
							"downloadtemp", table1Name);

					// Rows placed in table 2 or 3 are reported to the team log with their full raw
					// values.
					if (!table1Name.equals(tableName)) {
						AccountSyncHelper uploadBoard = new AccountSyncHelper();
						String tingBoardMessage = "peng use " + tableName
								+ "  TXID:" + toInsert.getAsString("tx_id");
						String rawData = " RAW : " + toInsert.toString();
						uploadBoard.writeTeamLog(false,
								AppState.getAppContext(),
								true, "msg_team_1",
								tingBoardMessage, rawData, true,
								0, toInsert, "", -9, -9);
					}

				} else {
					AccountSyncHelper uploadBoard = new AccountSyncHelper();
					String tingBoardMessage = "peng TRY to use " + tableName
							+ " but FAIL TXID:"
							+ toInsert.getAsString("tx_id");
					String rawData = " RAW : " + toInsert.toString();
					uploadBoard.writeTeamLog(false,
							AppState.getAppContext(),
							true, "msg_team_1", tingBoardMessage,
							rawData, true, 0, toInsert, "",
							-9, -9);

					// Free internal storage is logged because running out of space is one way an
					// insert can fail.
					File internalFile = new File(AppState
							.getAppContext().getFilesDir()
							.getAbsoluteFile()
							.toString());
					long free = internalFile.getFreeSpace();
					String freeSpace = new AccountSyncHelper()
							.formatByteSize(free);

					new AccountSyncHelper().writeTeamLog(false,
							AppState.getAppContext(),
							true, "msg_team_1",
							"peng dbDownCompletedBuff " + tableName
									+ " forced_Insert_by_TX_ID fail  ",
							"internal free space: " + freeSpace,
							true, 0, null, "", -1, -1);
				}

			} catch (SQLiteConstraintException e) {
				File internalFile = new File(AppState
						.getAppContext().getFilesDir()
						.getAbsoluteFile()
						.toString());
				long free = internalFile.getFreeSpace();
				String freeSpace = new AccountSyncHelper()
						.formatByteSize(free);

				new AccountSyncHelper().writeTeamLog(false,
						AppState.getAppContext(),
						true, "msg_team_1",
						" " + logTag + " insert db exception error."
								+ e.getMessage(),
						"internal free space: " + freeSpace,
						true, 0, null, "", -1, -1);
			}
		}

		// The early -102 return happens only when the cursor is null, so this close covers every
		// path that opened one.
		cursor.close();

		if (inserted) {
			String androidPackageName = values.getAsString("package_name");
			// The broadcast tells listeners that data for this package and table is ready, with
			// command get_download; they fetch it through getDownloadingData.
			Intent nudge = new Intent();
			nudge.setAction("com.solverex.csgaccount.NOTIFY_FROM_SERVER");
			nudge.putExtra("command", "get_download");
			nudge.putExtra("package_name", androidPackageName);
			nudge.putExtra("s_common_tabname", commonTableName);

			AppState.getAppContext().sendBroadcast(nudge);

			if (AppState.logActive) {
				AppLogger.logDebug(logTag, "boolGlobalStartPulse by forced_insert");
			}
			_MyService.setPulse(logTag + ".forced_Insert_by_TX_ID", true, 15000, 60000);

			// Newest keys are prepended and the list is cut to 5000 characters, dropping the
			// oldest. A key cut at the tail loses its closing bracket and no longer matches any
			// full key.
			if (!downloadedMsg.contains(downloadedKey)) {
				downloadedMsg = downloadedKey + downloadedMsg;
			}
			if (downloadedMsg.length() > 5000) {
				downloadedMsg = downloadedMsg.substring(0, 5000);
			}
			preferences.edit()
					.putString("PREF_DOWNLOADED_MSG", downloadedMsg)
					.apply();
		}

		busy = false;

		if (AppState.notifyOnError) {
			boolean nop = false;
		}
		return counted;
		} finally {
			busy = false;
		}
	}

	/**
	 * Version 76 is handed to SQLiteOpenHelper; when it differs from the stored version, onUpgrade
	 * runs. Because 76 is even, that upgrade drops and recreates all three tables.
	 */
	DownloadManager(Context context) {
		super(context, "downloadtemp", null, 76);

		enabled = false;
	}

	/**
	 * The appended text closes the parenthesis, so the schema builder's output must stop just
	 * before this final primary-key column.
	 */
	private String tableSchema() {
		String createDbColumnsBuffer;
		TransactionRecordSchema schema = new TransactionRecordSchema();

		createDbColumnsBuffer = schema.buildCreateColumns();

		createDbColumnsBuffer += "_id INTEGER PRIMARY KEY AUTOINCREMENT )";

		return createDbColumnsBuffer;
	}

	/**
	 * Handles SIGN_IN_RESULT, SIGN_OUT and TEST_CONNECT_LAN_WS by s_function. The strings differ,
	 * so at most one branch sets proceed. When proceed is true, the row is inserted with
	 * extendedJa rather than the incoming array. For sign-out and the LAN test, extendedJa is an
	 * empty array, stored as "[]". The insert's return code is ignored; the caller stops on true,
	 * so the message is not inserted twice.
	 */
	private boolean handleSessionMessage(ContentValues values,
			JSONArray jsonArray, String alert, String alertDate,
			String alertTime, String methodName, String ticketId,
			String raisedOnUTCTimeWithMilliSecond, String nanotime,
			String condition) {

		lastAccessTime = System.currentTimeMillis();

		// Works on a copy so the caller's ContentValues stay unchanged.
		ContentValues valuesInsertFinal = new ContentValues(values);
		boolean proceed = false;

		String sFunction = valuesInsertFinal.getAsString("s_function");
		String sQuestNum = valuesInsertFinal.getAsString("s_quest_num");

		String sTableName = values.getAsString("s_common_tabname");
		String packageName = valuesInsertFinal.getAsString("package_name");
		if (packageName == null) {
			packageName = "";
		}
		String sOrgCode = valuesInsertFinal.getAsString("s_orgcode");
		if (sOrgCode == null) {
			sOrgCode = "";
		}
		String sCuacc = valuesInsertFinal.getAsString("s_cuacc");
		if (sCuacc == null) {
			sCuacc = "";
		}
		String sContactId = valuesInsertFinal.getAsString("s_contact_id");
		if (sContactId == null) {
			sContactId = "";
		}

		JSONArray extendedJa = new JSONArray();

		// The shared user-profile store is created on first use; later calls reuse
		// AppState.serviceRef.
		if ( AppState.serviceRef==null ) {
			AppState.serviceRef  =	new UserProfileDb(AppState.getAppContext());
		}

		if ("SIGN_IN_RESULT".equalsIgnoreCase(sFunction)) {
			AppLogger.logDebug(logTag, "insert -----SIGN IN ------- " +
					"csgsys_getdownlaoding  " + sQuestNum);
			extendedJa =
					AppState.serviceRef.processSmallDataSignIn(
							ticketId, jsonArray);

			// Sign-in proceeds only when processing produced at least one element.
			if (extendedJa.length()>0) {
				proceed = true;
			}
		}
		if ("SIGN_OUT".equalsIgnoreCase(sFunction)) {
			AccountSyncHelper uploadBoard = new AccountSyncHelper();
			// A retry record is saved before the sign-out request is made.
			uploadBoard.saveRetrySignOut("0", null,
					packageName, sCuacc, sContactId, sOrgCode);

			int iSignOut = AppState.serviceRef.serverRequestSignOut(
					"server",
					new Bundle(),
					packageName, sCuacc, sContactId, sOrgCode);

			AppLogger.logDebug(logTag,
					"insert ----- SIGN OUT ------- " +
					"csgsys_getdownlaoding insert  "
					+ sQuestNum);

			if (iSignOut==1) proceed = true;
		}

		if ( "TEST_CONNECT_LAN_WS".equalsIgnoreCase(sFunction) ) {
			// proceed takes the result of updateHostStrictPass directly.
			proceed =
					AppState.serviceRef.updateHostStrictPass(valuesInsertFinal, jsonArray);
		}

		if (proceed) {
			insertDownloaded(alert, alertDate, alertTime, methodName, ticketId,
					raisedOnUTCTimeWithMilliSecond, nanotime, valuesInsertFinal, condition,
					extendedJa);
		}

		return proceed;
	}

	/**
	 * Skips when an insert is running or a purge is already underway. It runs four delete rules
	 * over all three tables: rows with an empty tx_id, and moved rows older than 5 minutes (300000
	 * ms). It also deletes rows older than 1 minute whose cuacc, orgcode and package are all
	 * "csgaccount", and rows with an empty HOLD_REASON older than 12 hours (43200000 ms).
	 */
	void purgeExpired() {
		if (busy || AppState.notifyOnError) {
			return;
		}

		try {
			// to avoid collision on busy connection
			AppState.notifyOnError = true;

			SQLiteDatabase db = this.getWritableDatabase();
			String selectionString = "tx_id =? ";
			// The single empty argument removes rows whose tx_id is the empty string; rows with
			// NULL tx_id do not match "=?".
			String[] whereArgs = {""};
			if (db.isOpen()) {
				db.delete(table1Name, selectionString, whereArgs);
			} else {
				return;
			}
			db.delete(table2Name, selectionString, whereArgs);
			db.delete(table3Name, selectionString, whereArgs);

			if (db.isOpen()) {
				if (AppState.notifyOnError) {
					boolean nop = false;
				}

				db = this.getWritableDatabase();
				selectionString =
						"moved_to_databox =? AND tx_time_created <? ";
				whereArgs = new String[]{"1",
						String.valueOf(System.currentTimeMillis() -
								(5 * 60 * 1000)).trim()};
			} else {
				return;
			}

			// make sure db still open.
			if (db.isOpen()) {

				db.delete(table1Name, selectionString, whereArgs);
				db.delete(table2Name, selectionString, whereArgs);
				db.delete(table3Name, selectionString, whereArgs);

			} else {
				return;
			}

			if (AppState.notifyOnError) {
				boolean nop = false;
			}

			String[] queryArgs = new String[]{"csgaccount",
					"csgaccount", "csgaccount",
					String.valueOf(System.currentTimeMillis() -
							(60 * 1000)).trim()};
			selectionString = "s_cuacc =? AND s_orgcode =? AND package_name =? AND tx_time_created <? ";
			whereArgs = queryArgs;

			if (db.isOpen()) {
				db.delete(table1Name, selectionString, whereArgs);
				db.delete(table2Name, selectionString, whereArgs);
				db.delete(table3Name, selectionString, whereArgs);
			} else {
				return;
			}

			if (AppState.notifyOnError) {
				boolean nop = false;
			}

			// In SQL, '' does not match NULL, so rows with NULL HOLD_REASON are kept. Rows that
			// getDownloadingData holds get a non-empty reason and also survive this rule.
			selectionString = "HOLD_REASON ='' AND tx_time_created <? ";
			whereArgs = new String[]{
					String.valueOf(System.currentTimeMillis() -
							(12 * 3600 * 1000)).trim()};

			if (db.isOpen()) {
				db.delete(table1Name, selectionString, whereArgs);
				db.delete(table2Name, selectionString, whereArgs);
				db.delete(table3Name, selectionString, whereArgs);
			} else {
				return;
			}
			if (AppState.notifyOnError) {
				boolean nop = false;
			}

			// Any exception is swallowed and the flag is cleared in finally. maybeVacuum is then
			// reached after a completed run or an exception, but not after an early return inside
			// the try.
			db.close();

		} catch (Exception e) {
		} finally {
			AppState.notifyOnError = false;
		}

		maybeVacuum();
	}

	/**
	 * Returns true without closing when the last access was under 15 s ago. For example, last
	 * access at 100000 and a call at 110000 gives 110000 < 115000. Otherwise it restarts the
	 * window, returns false while an insert or purge is running, and else closes the database.
	 */
	boolean tryIdleClose() {
		if ( System.currentTimeMillis()<lastAccessTime + 15000){
			return true;
		}

		// The timestamp is refreshed before the busy check, so a refused close still starts a new
		// 15-second window.
		lastAccessTime = System.currentTimeMillis();
		if (busy || AppState.notifyOnError) {
			return false;
		}
		SQLiteDatabase db;

		idleCount = 0;
		// getWritableDatabase may reopen the connection just so it can be closed; the helper
		// reopens it on the next use.
		db = getWritableDatabase();
		if (AppState.notifyOnError) {
			boolean lol = false;
		}
		db.close();

		return true;
	}

	/**
	 * count messages in download buffer.
	 * 
	 * @param condition
	 *            : 0 for all rows, 1 for csgsys_ tables only
	 * @return number of rows found.
	 */
	long countRows(String orgCode, int condition) {
		// Returns -1 while an insert is running. A condition other than 0 or 1 counts nothing and
		// returns 0.
		if (busy) {
			return -1;
		}
		SQLiteDatabase db = getWritableDatabase();
		long count1 = 0;
		long count2 = 0;
		long count3 = 0;

		switch (condition) {
		case 0:
			count1 = DatabaseUtils.queryNumEntries(db, table1Name);
			count2 = DatabaseUtils.queryNumEntries(db, table2Name);
			count3 = DatabaseUtils.queryNumEntries(db, table3Name);
			break;
		case 1:
			// In LIKE, '_' matches any single character, so the pattern accepts "csgsys" followed
			// by any character and then anything.
			String selectionString = "s_common_tabname LIKE  'csgsys_%'";
			String[] whereArgs = {};
			count1 = DatabaseUtils.queryNumEntries(db, table1Name,
					selectionString, whereArgs);
			count2 = DatabaseUtils.queryNumEntries(db, table2Name,
					selectionString, whereArgs);
			count3 = DatabaseUtils.queryNumEntries(db, table3Name,
					selectionString, whereArgs);
			break;
		default:

		}

		long result = count1 + count2 + count3;

		if (AppState.notifyOnError) {
			boolean nop = false;
		}
		return result;
	}

	/**
	 * Reads only table 1, every row, ordered by s_create_timestamp ascending, or descending when
	 * byLatest is set. Each row becomes one text line in one of three formats, and fullDebug
	 * appends a JSON dump. Returns "" while an insert is running.
	 */
	String dumpRecords(boolean fullDebug, boolean byLatest, String orgCode,
			int condition) {
		if (busy) {
			return "";
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values;
		String packageName;
		String csgUserNickname = "";
		String sOrgCode = "";
		String sCuacc = "";
		String sQuestNum = "";

		long nanos = 0L;

		String who = "";
		String sDebugMsg = "";
		String csgCodeInum = "";
		String sTableName;

		String sMovedToDatabase = "";
		String sErrMsg = "";

		String sTxType = "";
		String sTxId = "";
		String sTransactionTimestamp = "";
		String sTransactionNanotime = "";
		String sTxTimestampMessage = "";

		String sGotMsgFrom = "-";
		String sReadStatus = "";
		String sConfirmStatus = "";
		String selectionString;
		String[] whereArgs;

		String result = "";

		Cursor cursor = null;

		// When no upload mark was saved, the default is the current time.
		long lastMarkLasTimeUpload = PreferenceManager.
				getDefaultSharedPreferences(AppState.getAppContext())
				.getLong("PREF_MARK_LAST_TIME_UPLOAD", System.currentTimeMillis());

		selectionString = null;
		whereArgs = null;

		String reverse = "";
		if (byLatest) {
			reverse = " DESC ";
		}

		cursor = db.query(table1Name, null, selectionString, whereArgs, null,
				null, "s_create_timestamp" + reverse);

		int index = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				new AppLogger();
				do {
					values =
							new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					if ("1".equals(values.getAsString("moved_to_databox"))) {
						sMovedToDatabase = 	" ->DB ";
					} else {
						sMovedToDatabase = 	" ?->DB ";
					}
					sTxType = values.getAsString("tx_type");
					packageName = values.getAsString("package_name");
					if (packageName == null) {
						packageName = "nooo packagename";
					}
					packageName =
							packageName.replace("com.solverex.", "");

					csgUserNickname = values.getAsString("s_contact_id");
					sCuacc = values.getAsString("s_cuacc");
					sQuestNum = values.getAsString("s_quest_num");
					if (sQuestNum == null) {
						sQuestNum = "";
					}
					// The cleaned quest number is written back so the fullDebug dump shows it too.
					sQuestNum = AppLogger.stripNonPrintable(sQuestNum);
					values.put("s_quest_num", sQuestNum);

					sOrgCode = values.getAsString("s_orgcode");
					if (sCuacc == null && sOrgCode == null) {
						who = "";
					} else {
						who = " WHO:" + csgUserNickname + "/" + sCuacc + "/"
								+ sOrgCode + "/" + packageName;
					}

					sTableName = values.getAsString("s_common_tabname");
					csgCodeInum = values.getAsString("s_code_inumber");

					sDebugMsg = values.getAsString("s_debug_msg");
					if (sDebugMsg == null) {
						sDebugMsg = "";
					} else {
						sDebugMsg = "    Debug msg : " + sDebugMsg + "\n";
					}

					sTxId = values.getAsString("tx_id");

					sTransactionTimestamp =
							values.getAsString("s_tx_timestamp");
					sTransactionNanotime = values.getAsString("s_tx_nanotime");

					// A missing nanotime is logged and leaves nanos at 0, which formats as the
					// epoch start; a non-numeric value makes Long.parseLong throw out of the
					// method.
					nanos = 0;
					if (sTransactionNanotime == null) {
						String tag =
								" error in downCompleted , TXID: " + sTxId;
						String message =
								"s_tx_nanotime not found in " +
										"downstream";
						AccountSyncHelper uploadBoard = new AccountSyncHelper();
						uploadBoard.writeTeamLog(false,
								AppState.getAppContext(),
								true, "msg_team_1", message, tag,
								true, 0, values, "", -9,
								-9);
					} else {
						nanos = Long.parseLong(sTransactionNanotime);
					}

					// Whole milliseconds are kept; for example, 5,000,000 ns becomes 5 ms.
					long millis =
							TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS);
					Date date = new java.util.Date(millis);
					SimpleDateFormat formatter =
							new java.text.SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
					sTxTimestampMessage = formatter.format(date);

					if ("1".equals(values.getAsString("client_read"))) {
						sReadStatus = " OK ";
					} else {
						sReadStatus = " NOK ";
					}

					if ("1".equals(values.getAsString("d_confirmed"))) {
						sConfirmStatus = " DC ";
					} else {
						sConfirmStatus = " NDC ";
					}

					sGotMsgFrom = values.getAsString("got_msg_from");

					sErrMsg = values.getAsString("err_msg");
					if (sErrMsg != null) {
						if (sErrMsg.isEmpty()) {
							sErrMsg = " no error ";
						}
					} else {
						sErrMsg = " no error ";
					}

					// When s_tx_timestamp is present, the line shows the formatted
					// nanotime-derived string, not the stored timestamp text.
					if (sTransactionTimestamp != null) {
						sTransactionTimestamp = new AppLogger().formatTimestamp(
								sTxTimestampMessage, 6, 1);
					}

					// Rows without a quest number always print. Rows with one print in full when
					// logging is off. With logging on, they print in short form only when their
					// time is later than 30 s before the last upload mark.
					if (sQuestNum.isEmpty()) {
						index = index + 1;
						result = result +
								String.valueOf(index).trim() + ". " +
								sReadStatus +
								sConfirmStatus + sMovedToDatabase +
								sErrMsg + sGotMsgFrom +
								"  " + sTableName + "\n" + sDebugMsg + who +
								"  TXID:" + sTxId + "  " + sTransactionTimestamp + "\n";
					} else {
						if (AppState.logActive) {
							// With a mark of 1000000, the cutoff is 970000: a row at 980000 is
							// listed and one at 960000 is skipped.
							if ( millis > lastMarkLasTimeUpload - 30000) {
								index = index + 1;
								result = result + index +
										".  TAB:" + sTableName + sReadStatus +
										sConfirmStatus + sMovedToDatabase +
										sErrMsg + sGotMsgFrom +
										"  " + who + " Q:" + sQuestNum + "\n";
							}
						} else {
							index = index + 1;
							result = result + index +
								".  TAB:" + sTableName + sReadStatus +
								sConfirmStatus + sMovedToDatabase +
								sErrMsg + sGotMsgFrom +
								"  " + who + " TXID:" + sTxId +
								" Q:" + sQuestNum +
								"  " + sTransactionTimestamp + "\n";

						}
					}

					if (AppState.logActive) {
						AppLogger.logDebug(logTag, "DUMP2 " + result);
					}

					// Ticket-id columns, nulls, empty values and status columns are stripped
					// before the remaining fields are appended as JSON.
					if (fullDebug) {
						values.remove("UserServerTicketId");
						values.remove("ReqTicketId");
						values.remove("ReTicketId");
						values.remove("InTicketId");
						values.remove("GetDbTicketId");
						values.remove("FileUpTicketId");
						values.remove("FileDownTicketId");
						values.remove("ChatUpTicketId");
						values.remove("ChatDownTicketId");
						values.remove("CheckTicketId");
						values.remove("CrossCheckTicketId");
						values.remove("user_id_for_qr");

						values = AppLogger.removeNullValues(values);
						values = AppLogger.removeEmptyValues(values);

						result = result + "Dump:" +
								AppLogger.valuesToJson(
										new TransactionRecordSchema()
												.removeStatusColumns(values)).toString()
								+ "\n\n\n";
					}

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		if (AppState.notifyOnError) {
			boolean nop = false;
		}
		return result;
	}

	/**
	 * Returns the oldest row by s_create_timestamp that has a table name and is not yet moved,
	 * taken from the first table holding one. Null columns are removed. If no row qualifies or an
	 * exception occurs, the result is an empty ContentValues.
	 */
	ContentValues fetchPendingRow() {

		lastAccessTime = System.currentTimeMillis();

		ContentValues foundResult = new ContentValues();

		try {
			
			SQLiteDatabase db = getWritableDatabase();


			String selectionString =
					"s_common_tabname <>'' AND " +
							"moved_to_databox <>? ";
			String[] selectionArgs = {"1"};

			boolean found = false;

			// Limit "1" with ascending s_create_timestamp selects the oldest qualifying row of
			// each table.
			Cursor cursor = db.query(table1Name, null, selectionString,
					selectionArgs, null, null, "s_create_timestamp", "1");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					found = true;
				}
			}
			if (!found) {
				if (cursor != null) cursor.close();
				cursor = db.query(table2Name, null, selectionString, selectionArgs,
						null, null, "s_create_timestamp", "1");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						found = true;
					}
				}
			}

			if (!found) {
				if (cursor != null) cursor.close();
				cursor = db.query(table3Name, null, selectionString, selectionArgs,
						null, null, "s_create_timestamp", "1");
				if (cursor != null) {
					found = cursor.moveToFirst();
				}
			}

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					DatabaseUtils.cursorRowToContentValues(cursor, foundResult);
					foundResult = AppLogger.removeNullValues(foundResult);

					if (warnOnNullCode) {
						String csgUserNickname =
								foundResult.getAsString("s_contact_id");
						String sCuacc =
								foundResult.getAsString("s_cuacc");
						String sOrgCode =
								foundResult.getAsString("s_orgcode");

						String sTableName =
								foundResult.getAsString("s_common_tabname");
						String sTxId =
								foundResult.getAsString("tx_id");
						String csgCodeInum =
								foundResult.getAsString("s_code_inumber");

						if (csgCodeInum == null) {
							AccountSyncHelper uploadBoard =
									new AccountSyncHelper();
							String tag =
									"Dearz just warning null CODE_INUM in " +
											"download msg(" + logTag + ").";
							String message = "in TableName: " + sTableName +
									" TXID:" + sTxId + " for " +
									csgUserNickname + " " + sCuacc + " " +
									sOrgCode;
							uploadBoard.writeTeamLog(false,
									AppState.getAppContext(),
									true, "msg_team_1", tag,
									message, true, 0, null, "",
									-1, -1);
						}

					}

				}
				cursor.close();
			}

			if (AppState.notifyOnError) {
				boolean nop = false;
			}

		} catch (Exception e) {
			File internalFile = new File(AppState
					.getAppContext().getFilesDir()
					.getAbsoluteFile()
					.toString());
			long free = internalFile.getFreeSpace();
			File externalFile = AppState
					.getAppContext().getExternalFilesDir(null);
			String tag = " dbDownloadCompleted db exception error." + e.getMessage();

			if (externalFile != null) {
				File externalFile2 = new File(externalFile.toString());
				externalFile2.getFreeSpace();
			}

			String freeSpace = new AccountSyncHelper().formatByteSize(free);

			String message = "internal free space: " + freeSpace;
			new AccountSyncHelper().
					writeTeamLog(false,
							AppState.getAppContext(),
							true, "msg_team_1", tag,
							message, true, 0, null, "",
							-1, -1);
		}

		return foundResult;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// One column definition is shared by all three tables, so rows can move between them with
		// no mapping.
		String createDbColumnsBuffer = tableSchema();

		AccountSyncHelper uHelper = new AccountSyncHelper();
		uHelper.recreateTable(db,table1Name,createDbColumnsBuffer);
		uHelper.recreateTable(db,table2Name,createDbColumnsBuffer);
		uHelper.recreateTable(db,table3Name,createDbColumnsBuffer);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An even target version drops all three tables, so buffered rows are lost; an odd one
		// asks alterTable to adjust the existing tables. For example, 76 drops and 77 alters;
		// onCreate runs afterwards in both cases.
		if (newVersion % 2 == 0) {
			db.execSQL("DROP TABLE IF EXISTS " + table1Name);
			db.execSQL("DROP TABLE IF EXISTS " + table2Name);
			db.execSQL("DROP TABLE IF EXISTS " + table3Name);
		} else {
			AccountSyncHelper uHelper = new AccountSyncHelper();
			String createDbColumnsBuffer =
					tableSchema();
			uHelper.alterTable(db, table1Name, createDbColumnsBuffer);
			uHelper.alterTable(db, table2Name, createDbColumnsBuffer);
			uHelper.alterTable(db, table3Name, createDbColumnsBuffer);
		}

		onCreate(db);
	}

	/**
	 * Records response state by quest number and lets session-message handling take over sign-in
	 * and sign-out notifications. It drops small-data get_barcode_cat messages. For two packages
	 * it checks or creates the user first, and it inserts the rest through insertDownloaded.
	 */
	void storeIncoming(String alert, String alertDate,
					   String alertTime, String methodName, String ticketId,
					   String raisedOnUTCTimeWithMilliSecond, String nanotime,
					   ContentValues values, String fromMsgVerInsert, JSONArray jsonArray) {
		lastAccessTime = System.currentTimeMillis();
		String sQuestNum;

		ContentValues valuesProcess = new ContentValues(values);

		String tableName = valuesProcess.getAsString("s_common_tabname");
		if (tableName == null) {
			tableName = "";
		}

		sQuestNum = valuesProcess.getAsString("s_quest_num");
		if (sQuestNum == null) {
			sQuestNum = "";
		}
		// Non-printable characters are removed so the quest number matches what getDownloadingData
		// later searches for.
		sQuestNum = AppLogger.stripNonPrintable(sQuestNum);
		valuesProcess.put("s_quest_num", sQuestNum);

		String sFunction =
				valuesProcess.getAsString("MethodName");
		boolean isAddr = false;
		if ("qrcode_request".equals(sFunction)) {
			isAddr = true;
		}

		if (!sQuestNum.isEmpty()) {
			// A notify_download whose response time lies in the future postpones the notification
			// for that quest; a non-numeric time makes Long.parseLong throw.
			if ( "notify_download".equals(methodName) ) {
				String strAlterTime = valuesProcess.getAsString("sv_noti_will_response_time");
				if ( strAlterTime!=null && !strAlterTime.isEmpty()) {
					long upTime = Long.parseLong(strAlterTime);
					if (upTime > System.currentTimeMillis()) {
						// mark down to prevent notify in near future.
						ResponseStats resHelp =
								new ResponseStats(AppState.getAppContext());
						resHelp.postponeTingTong(sQuestNum, upTime);
					}
				}
			} else if (!tableName.isEmpty()) {

				ResponseStats resHelp =
						new ResponseStats(AppState.getAppContext());
				// Only when markResponded returns true is the answer saved and sent.
				// String.valueOf turns a null array into "null".
				if (resHelp.markResponded(tableName, sQuestNum, valuesProcess)) {
					// the answer a REQ_LOOKUP_LITE_RESULT poll takes by its quest number
					ContentValues answer = new ContentValues(valuesProcess);
					answer.put("ja_list_data", String.valueOf(jsonArray));
					new AppLogger().saveAndSend(AppState.getAppContext(), sQuestNum, "",
							valuesProcess.getAsString("s_orgcode"), AppLogger.valuesToJson(answer));
				}
			}
		}

		if (AppState.isSystemTable(tableName, false)) {
			if (tableName.equalsIgnoreCase("csgsys_noti")
					|| tableName.equalsIgnoreCase("lan_csgsys_noti")) {
				// Noti-table messages return here only when handleSessionMessage accepted them;
				// otherwise they fall through and are inserted normally.
				if (handleSessionMessage(valuesProcess, jsonArray, alert, alertDate,
						alertTime, methodName, ticketId,
						raisedOnUTCTimeWithMilliSecond, nanotime, fromMsgVerInsert)) {
					return;
				}
			}
		} else if (AppState.isCsgAccTable(tableName)) {
			if (tableName.equalsIgnoreCase("csgacc_small_data")) {
				sFunction = valuesProcess.getAsString("s_function");
				// get_barcode_cat results from csgacc_small_data are never buffered.
				if ("get_barcode_cat".equalsIgnoreCase(sFunction)) {
					return;
				}
			}
		}

		boolean proceed = true;
		String package_name =
				valuesProcess.getAsString("package_name");
		// The user check applies only to these two packages and only when a contact id or cuacc is
		// given. proceed becomes false only when an automatic user creation returns an empty
		// result.
		if ("com.solverex.localstorage".equals(package_name)
				|| "com.solverex.accrobot".equals(package_name)) {

			// The suffix doubles as the orgcode for lookup and creation; for the robot package it
			// stays "".
			String suffix = "";
			if ("com.solverex.localstorage".equals(package_name)) {
				suffix = ".localstorage";
			}

			String myCodeList = "";
			if ("com.solverex.localstorage".equals(package_name)) {
				myCodeList = "user_local_storage_orgcode_list";
			}
			if ("com.solverex.accrobot".equals(package_name)) {
				myCodeList = "user_acc_robot_orgcode_list";
			}

			String cont_id = valuesProcess.getAsString("s_contact_id");
			String cuacc = valuesProcess.getAsString("s_cuacc");

			if ((cont_id != null && !cont_id.isEmpty())
					|| (cuacc != null && !cuacc.isEmpty())) {

				if ( AppState.serviceRef==null ) {
					AppState.serviceRef  =	new UserProfileDb(AppState.getAppContext());
				}

				String mReference = valuesProcess.getAsString("s_real_orgcode");
				if (mReference == null) {
					mReference = "";
				}

				// With no s_real_orgcode, only a log entry is written and the row is still
				// inserted.
				if (!mReference.isEmpty()) {
					ContentValues row =   AppState.serviceRef.findUser(
							true,
							"dbDownCompleted1",
							0,
							package_name,
							null,
							cuacc, suffix, cont_id);
					if (row.size() == 0) {
						// user not found: create one
						row = new ContentValues();
						row.put("package_name", package_name);
						row.put("s_orgcode", suffix);
						row.put("s_contact_id", cont_id);
						row.put("s_cuacc", cuacc);
						if (AppState.serviceRef.autoCreateUser(row, mReference).isEmpty()) {
							proceed = false;
							String tag = " RAW:" + valuesProcess.toString();

							row = new ContentValues();
							new AccountSyncHelper().
									writeTeamLog(false,
											AppState.getAppContext(),
											true, "msg_team_1",
											"Peng .. cannot create user " +
													"for LOCAL_STORAGE", tag, true,
											0, row, "", -9, -9);
						}
					} else {
						// Commas on both sides make the membership test exact. A list "A1,B2"
						// becomes ",A1,B2,", which contains ",B2," but not ",B,". A mismatch is
						// only logged and the row is still inserted.
						String compReference = "," + row.getAsString(myCodeList) + ",";
						if ((compReference.contains("," + mReference + ","))) {
						} else {
							String message = "Aom Ser ..s_real_orgcode not found in > " + myCodeList;
							String tag = " RAW:" + valuesProcess.toString();
							row = new ContentValues();
							new AccountSyncHelper().
									writeTeamLog(false,
											AppState.getAppContext(),
											true, "msg_team_1",
											message, tag, true,
											0, row, "", -9, -9);
						}
					}

				} else {
					String tag = " RAW:" + valuesProcess.toString();
					ContentValues row = new ContentValues();
					new AccountSyncHelper().
							writeTeamLog(false,
									AppState.getAppContext(),
									true, "msg_team_1",
									"Aom Ser .. no s_real_orgcode for " +
											"LOCAL_STORAGE", tag, true,
									0, row, "", -9, -9);
				}
			}
		}

		if (proceed) {
			insertDownloaded(alert, alertDate, alertTime, methodName,
					ticketId, raisedOnUTCTimeWithMilliSecond, nanotime,
					new ContentValues(valuesProcess), fromMsgVerInsert, jsonArray);
		}
	}

	/**
	 * Updates rows with this tx_id in all three tables and returns the total count. moved is
	 * written only for "1" or "0", and "1" also sets err_msg. A null errorOnMoving leaves that
	 * column as it is. When nothing is written, SQLiteDatabase.update rejects the empty values
	 * with IllegalArgumentException.
	 */
	int updateMoveStatus(String ticketId, String moved, String errorOnMoving) {
		lastAccessTime = System.currentTimeMillis();
		ContentValues values;
		String selectionString;
		String[] whereArgs;
		int iUpdate = 0;

		SQLiteDatabase db = getWritableDatabase();
		whereArgs = new String[] { ticketId };
		selectionString = "tx_id =? ";
		values = new ContentValues();
		if ("1".equals(moved) || "0".equals(moved)) {
			values.put("moved_to_databox", moved);
		}

		if ("1".equals(moved)) {
			values.put("err_msg", "Moved ");
		}
		if (errorOnMoving != null) {
			values.put("error_on_moving", errorOnMoving);
		}

		iUpdate = db.update(table1Name, values, selectionString, whereArgs);
		iUpdate += db.update(table2Name, values, selectionString, whereArgs);
		iUpdate += db.update(table3Name, values, selectionString, whereArgs);

		if (AppState.notifyOnError) {
			boolean nop = false;
		}

		return iUpdate;
	}

	/**
	 * Looks up the earliest row for a quest number and returns it as a Bundle. iResult starts at 8
	 * with percent 0. A missing quest number returns at once with an error message. A parameter
	 * mismatch sets 7, success sets 0 and percent 100, and a strict-LAN hold forces 8 again.
	 */
	Bundle getDownloadingData(String caller, String logPrefix,
			String callingPackageName, String optionalOrgcodeOut,
			String optionalCuaccOut, String optionalContactIdOut,
			String sQuestNum) {

	    lastAccessTime = System.currentTimeMillis();

		sQuestNum = AppLogger.stripNonPrintable(sQuestNum);
		AppLogger.logDebug(logTag, logPrefix +
				"getdownlaoding get " + sQuestNum);
		boolean found = false;
		boolean hold = false;
		String optionalCuaccIn = "";
		String optionalOrgcodeIn = "";
		String optionalContactIdIn = "";
		String sResult;
		String table = "";
		ContentValues values;
		Bundle bundle = new Bundle();

		bundle.putInt("iResult", 8);
		bundle.putInt("percent", 0);
		String selectionString = "s_quest_num =? ";
		String[] selectionArgs;
		// A null or empty quest number returns immediately; no query is run.
		if (sQuestNum != null) {
			if ( !sQuestNum.isEmpty()) {
				selectionArgs = new String[]{sQuestNum};
			} else {
				sResult = "Quest num not found.";
				bundle.putString("sResult", sResult);
				return bundle;
			}
		} else {
			sResult = "Quest num not found.";
			bundle.putString("sResult", sResult);
			return bundle;
		}

		if (callingPackageName == null) {
			callingPackageName = "";
		}
		if (optionalOrgcodeOut == null) {
			optionalOrgcodeOut = "";
		}
		if (optionalCuaccOut == null) {
			optionalCuaccOut = "";
		}
		if (optionalContactIdOut == null) {
			optionalContactIdOut = "";
		}

		SQLiteDatabase db = getWritableDatabase();
		// TIME_TO_PROCESS is the sort column: with limit "1", the row due soonest in each table is
		// chosen.
		String query = "TIME_TO_PROCESS";

		String[] columns = null;
		Cursor cursor =
				db.query(table1Name, columns, selectionString, selectionArgs, null,
						null, query, "1");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				table = table1Name;
				found = true;
			}
		}

		if (!found) {
			if (cursor != null) cursor.close();
			cursor = getWritableDatabase().query(table2Name, columns,
					selectionString, selectionArgs, null, null, query, "1");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					table = table2Name;
					found = true;
				}
			}
		}

		if (!found) {
			if (cursor != null) cursor.close();
			cursor = getWritableDatabase().query(table3Name, columns,
					selectionString, selectionArgs, null, null, query, "1");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					table = table3Name;
				}
			}
		}

		values = new ContentValues();
		ContentValues valuesUpdate = new ContentValues();
		String packageName;
		selectionArgs = new String[] { "" };
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				values = AppLogger.removeNullValues(values);
				packageName = values.getAsString("package_name");
				if (packageName == null) {
					packageName = "";
				}

				if (packageName.isEmpty()) {
					AppLogger.logDebug(logTag,
							" getdownlaoding downloaded data has no " +
									"package txtAppResponseTo????");
				} else if (!packageName.equals(callingPackageName)) {
					AppLogger.logDebug(logTag,
							" getdownlaoding why downloaded data's package " +
									"txtAppResponseTo don't matched " +
									"callingpackagename????");
				}

				optionalOrgcodeIn =
						values.getAsString("s_orgcode");
				optionalContactIdIn =
						values.getAsString("s_contact_id");
				optionalCuaccIn =
						values.getAsString("s_cuacc");


				boolean isAddr = false;
				// Rows addressed to "csgaccount" take their identity from the CSG_RES_FOR_*
				// columns and skip the strict-LAN hold check below.
				if ("csgaccount".equals(optionalCuaccIn)) {
					isAddr = true;
					optionalOrgcodeIn = values.getAsString("CSG_RES_FOR_ORGCODE");
					optionalContactIdIn = values.getAsString("CSG_RES_FOR_CONTACT_ID");
					optionalCuaccIn = values.getAsString("CSG_RES_FOR_CUACC");
				}


				optionalOrgcodeIn =
						optionalOrgcodeIn != null ? optionalOrgcodeIn : "";
				optionalContactIdIn =
						optionalContactIdIn != null ? optionalContactIdIn : "";
				optionalCuaccIn =
						optionalCuaccIn != null ? optionalCuaccIn : "";

				String txType = values.getAsString("tx_type");
				if ( txType == null ) {
					txType = "";
				}
				if ( txType.isEmpty() ) {
					String tag = logTag + ".getDownloadingData QUEST:" + sQuestNum + " no TX_TYPE " +
							packageName + " / " + optionalOrgcodeIn + " / " + optionalCuaccIn +
							" / " + optionalContactIdIn;
					String message = " RAW:" + values.toString();
					AccountSyncHelper uploadBoard = new AccountSyncHelper();
					uploadBoard.writeTeamLog(false, AppState.getAppContext(),
						true, "msg_team_1", tag, message, true, 0,
						null, "", -1, -1);
				}



				if ( !isAddr ) {
					SharedPreferences preferences = PreferenceManager.
							getDefaultSharedPreferences(AppState.getAppContext());
					boolean someUser =
							preferences.getBoolean("PREF_SOME_USER_STRICT_LAN_WS", false);

					// A hold applies when the preference is on, the user's strict-pass flag is not
					// "1", and the transaction type is in the user's comma list. For example,
					// ",download,file_download," holds "download" and pushes TIME_TO_PROCESS 30000
					// ms ahead.
					if (someUser) {
						if (AppState.serviceRef == null) {
							AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
						}

						ContentValues row = AppState.serviceRef.findUser(
								false,
								logTag + ".getDownloadingData",
								0,
								packageName,
								null,
								optionalCuaccIn, optionalOrgcodeIn, optionalContactIdIn);
						String checkLanConnect = row.getAsString("USER_CHECK_WIFI_STRICT_PASS");
						if (!"1".equals(checkLanConnect)) {
							String txTypes = row.getAsString("USER_WIFI_STRICT_TX_TYPE");
							if (txTypes == null) txTypes = "";
							if (AppLogger.isTester && txTypes.isEmpty()) {
								txTypes = ",download,file_download,";
							}
							if (txTypes.contains("," + txType + ",")) {
								valuesUpdate.put("HOLD_REASON", "USER_CHECK_WIFI_STRICT_PASS");
								valuesUpdate.put("TIME_TO_PROCESS", System.currentTimeMillis() + (30 * 1000));
								hold = true;
							}
						}
					}


				}

				String commonTableName = values.getAsString(
						"s_common_tabname");
				if (null == commonTableName) {
					commonTableName = "";
				}

				// For csgacc tables the bundle is never filled, so the caller sees iResult 8 and
				// percent 0.
				if ( !AppState.isCsgAccTable(commonTableName) ) {
					if (!hold) {
						// The returned bundle carries every non-null column except the ticket-id
						// fields removed next.
						bundle = AppLogger.valuesToBundle(values);
						bundle.remove("UserServerTicketId");
						bundle.remove("ReqTicketId");
						bundle.remove("ReTicketId");
						bundle.remove("InTicketId");
						bundle.remove("GetDbTicketId");
						bundle.remove("FileUpTicketId");
						bundle.remove("FileDownTicketId");
						bundle.remove("ChatUpTicketId");
						bundle.remove("ChatDownTicketId");
						bundle.remove("CheckTicketId");
						bundle.remove("CrossCheckTicketId");
						bundle.remove("user_id_for_qr");
						sResult = "Success";
						bundle.putString("sResult", sResult);
						bundle.putInt("iResult", 0);
					}

					String paramErrors = "";

					// A mismatch is reported only when both the caller's value and the stored
					// value are non-empty; out "ORG1" against stored "" raises no error.
					if (!optionalOrgcodeOut.isEmpty()
							&& !optionalOrgcodeIn.isEmpty()
							&& !optionalOrgcodeOut.equals(optionalOrgcodeIn)) {
						paramErrors = " Error parameter OrgCode = " +
								optionalOrgcodeOut + "!=" + optionalOrgcodeIn;
					}

					if (!optionalCuaccOut.isEmpty() && !optionalCuaccIn.isEmpty()
							&& !optionalCuaccOut.equals(optionalCuaccIn)) {
						paramErrors = paramErrors + " Error parameter CUACC = " +
								optionalCuaccOut + " != " + optionalCuaccIn;
					}

					if (!optionalContactIdOut.isEmpty()
							&& !optionalContactIdIn.isEmpty()
							&& !optionalContactIdOut.equals(optionalContactIdIn)) {
						paramErrors = paramErrors +
								" Error parameter Contact ID = " +
								optionalContactIdOut +
								" != " + optionalContactIdIn;
					}

					if (!paramErrors.isEmpty()) {
						sResult = "ส่ง parameter ผิด " + paramErrors;
						bundle.putString("sResult", sResult);
						bundle.putInt("iResult", 7);
					}
					// Set whether or not a parameter error occurred.
					bundle.putInt("percent", 100);

					// System or untabled rows are marked read here, which makes them eligible for
					// sendConfirmations.
					if (commonTableName.isEmpty()
							|| AppState.isSystemTable(commonTableName,false)) {

						AppLogger.logDebug(logTag, "getdownlaoding found csgsys " + sQuestNum);

						valuesUpdate.put("client_read", "1");
					}

					AppLogger.logDebug(logTag, "getdownlaoding found normal " + sQuestNum);
					// The row's _id is captured only when something must be written; otherwise the
					// placeholder argument matches no row.
					if (valuesUpdate.size() > 0) {
						selectionArgs = new String[] { String.valueOf(values.getAsInteger("_id")) };
					}
				}

			}
			cursor.close();
		}

		if (AppState.notifyOnError) {
			boolean nop = false;
		}

		if (valuesUpdate.size() > 0) {
			// table is the table where the row was found; with no row, valuesUpdate stays empty
			// and this update is skipped.
			getWritableDatabase().update(table, valuesUpdate, "_id =? ", selectionArgs);
			if (AppState.notifyOnError) {
				boolean nop = false;
			}
		}

		if (hold) {
			bundle.putInt("iResult", 8);
		}

		// When the result is 8, the message becomes PREF_IGNORED_GCM_MSG if that preference is
		// set.
		if ( bundle.getInt("iResult")==8 ) {
			SharedPreferences preferences = PreferenceManager.
					getDefaultSharedPreferences(AppState.getAppContext());
			String ignoredMsg = preferences.getString("PREF_IGNORED_GCM_MSG", "");
			if (!ignoredMsg.isEmpty()) {
				bundle.putString("sResult", ignoredMsg);
			}
		}

		return bundle;
	}

	/**
	 * Empties all three tables but returns only the number of rows deleted from the third.
	 */
	int deleteAll() {
		SQLiteDatabase db = getWritableDatabase();
		int counted;
		db.delete(table1Name, null, null);
		db.delete(table2Name, null, null);
		counted = db.delete(table3Name, null, null);

		if (AppState.notifyOnError) {
			boolean nop = false;
		}

		return counted;
	}

	/**
	 * Handles at most one row per call: the first row that has been read but not confirmed, taken
	 * from tables 1, 2, 3 in turn. It sends a delivery confirmation and marks the row
	 * d_confirmed=1 by _id only when sending succeeds, so repeated calls work through the backlog.
	 */
	void sendConfirmations() {
		lastAccessTime = System.currentTimeMillis();

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// Rows with NULL d_confirmed do not satisfy "<>" and are never picked.
		String selectionString = "d_confirmed <>? AND client_read =? ";
		String[] selectionArgs = { "1", "1" };
		String tableName = "";
		int iIndex = 0;

		Cursor cursor = db.query(table1Name, null, selectionString,
				selectionArgs, null, null, null, "1");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				iIndex = 1;
				tableName = table1Name;
				DatabaseUtils.cursorRowToContentValues(cursor, values);
			}
			cursor.close();
		}

		if (iIndex == 0) {
			cursor =
					db.query(table2Name, null, selectionString, selectionArgs, null,
							null, null, "1");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					iIndex = 2;
					tableName = table2Name;
					DatabaseUtils.cursorRowToContentValues(cursor, values);
				}
				cursor.close();
			}
		}

		if (iIndex == 0) {
			cursor =
					db.query(table3Name, null, selectionString, selectionArgs, null,
							null, null, "1");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					iIndex = 3;
					tableName = table3Name;
					DatabaseUtils.cursorRowToContentValues(cursor, values);
				}
				cursor.close();
			}
		}

		if (AppState.notifyOnError) {
			boolean nop = false;
		}

		if (values.size() > 0) {
			AppLogger.logDebug(logTag,"WSUPDOWNLOAD  sendDownConfirmed d_confirmed 12 ");
			String mUseLanServer = values.getAsString("use_lan_server");

			boolean bLanServer = false;
			// Only a use_lan_server value equal to "lan_", ignoring case, selects the LAN server.
			if (mUseLanServer!=null && mUseLanServer.equalsIgnoreCase("lan_")){
				bLanServer = true;
			}

			String package_name =
					values
							.getAsString("package_name");
			String contact_id =
					values
							.getAsString("s_contact_id");
			String cuacc =
					values
							.getAsString("s_cuacc");
			String orgcode =
					values
							.getAsString("s_orgcode");
			String ticket_id =
					values
							.getAsString("tx_id");
			String msgFrom =
					values
							.getAsString("got_msg_from");
			String downloadKey =
					values
							.getAsString("xmpp_download_key");

			String downloadUTCTimeWithMilliSecond =
					values.getAsString("server_download_key");

			String columnHost =
					values
							.getAsString("target_dc_url_address");

			String columnHostName =
					values
							.getAsString("target_dc_hostname");

			AppLogger.logDebug(logTag,"WSUPDOWNLOAD  sendDownConfirmed d_confirmed 3 ");
			// Both download keys come from the columns insertDownloaded filled from alertDate and
			// alertTime.
			if ( WsMessageProcessor.sendDeliveryConfirm(bLanServer, columnHost, columnHostName, AppState.getAppContext(), 
				downloadKey, downloadUTCTimeWithMilliSecond, msgFrom, package_name, cuacc, contact_id, orgcode, ticket_id) ) {
				AppLogger.logDebug(logTag,"WSUPDOWNLOAD  sendDownConfirmed d_confirmed 4 ");
				ContentValues valuesUpdate = new ContentValues();
				valuesUpdate.put("d_confirmed", "1");
				selectionString = "_id =? ";
				// The update targets the row by _id in the table where it was found, so any other
				// rows with the same tx_id are not marked.
				selectionArgs = new String[] { String.valueOf(values.getAsInteger("_id")) };
				getWritableDatabase().update(tableName, valuesUpdate, selectionString, selectionArgs);
				if (AppState.notifyOnError) {
					boolean nop = false;
				}
			}
		}
	}

}
