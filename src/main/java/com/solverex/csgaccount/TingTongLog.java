/*
 * Keeps a SQLite log of error messages in tb_tingtonglog and hands rows out one at a time for
 * upload. insertError adds a row only when the full message text is new. hasError and
 * incrementOccurCount match only on the first 30 characters, stored in ERROR_MESSAGE_LEFT_STR.
 * sendPendingLog returns the next row not yet uploaded, or one whose OCCUR_COUNT reached 6, 11, 16
 * or 21, and marks it uploaded. The static inserting flag makes purge, vacuum and a second insert
 * back off while an insert runs.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Local SQLite log of tingtong error messages with occurrence counts and cloud upload state. */
class TingTongLog extends SQLiteOpenHelper {

	/** true while insertError is executing. */
	private static boolean inserting = false;
	/** Set to false once an instance has been created. */
	private static boolean ready = true;
	private final String uploadedToCloudColumn;
	private final String occurCountColumn;
	private final String errorMessageLeftColumn;
	private final int maxErrorMessageLength;
	private Context context;

	TingTongLog(Context context) {
		// Version 22; any version change runs onUpgrade, which drops the table and every logged
		// message.
		super(context, "tingtonglog", null, 22);
		uploadedToCloudColumn = "UPLOADED_TO_CLOUD";
		occurCountColumn = "OCCUR_COUNT";
		errorMessageLeftColumn = "ERROR_MESSAGE_LEFT_STR";
		// Length of the prefix kept in ERROR_MESSAGE_LEFT_STR. Messages sharing their first 30
		// characters match as one; a 45-character message is stored and searched by its characters
		// 0 to 29.
		maxErrorMessageLength = 30;
		this.context = context;
		ready = false;
	}

	/**
	 * Skips while an insert runs; otherwise it runs VACUUM on roughly one call in four and closes
	 * the database.
	 */
	private boolean vacuumIfNeeded() {
		if (inserting) {
			return false;
		}
		new AccountSyncHelper();
		SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
		if (((int)(Math.random() * 100.0)) % 4 == 0) {
			localSQLiteDatabase.execSQL("VACUUM");
		}
		localSQLiteDatabase.close();
		return true;
	}

	/**
	 * Returns -1 for an empty message or values, and -2 while another insert holds the flag. It
	 * also returns -1 when a row with this exact error_message exists, and otherwise the new row
	 * id as an int. It writes into the caller's errorValues: when_to_clear if missing, the prefix
	 * and s_create_timestamp. It also drops any _id so SQLite assigns one.
	 */
	int insertError(String errorMessage, String threadTag, ContentValues errorValues) {
		if (errorMessage == null || errorMessage.isEmpty()) {
			return -1;
		}
		if (errorValues == null || errorValues.size() == 0) {
			new AppState().addLogMessage("dbTingTongLogKnown insert fail. CV empty.");
			return -1;
		}
		if (inserting) {
			return -2;
		}
		inserting = true;
		SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
		long countMatching = DatabaseUtils.queryNumEntries(localSQLiteDatabase, "tb_tingtonglog", "error_message =? ", new String[]{errorMessage});
		int insertedRowId = -1;
		if (countMatching == 0L) {
			String existingWhenToClear = errorValues.getAsString("when_to_clear");
			if (existingWhenToClear == null || existingWhenToClear.isEmpty()) {
				existingWhenToClear = AppState.formatDateTime("GMT", null, 0, 0, 3, 0, 0, 0);
			}
			errorValues.put("when_to_clear", existingWhenToClear);
			if (errorMessage.length() > maxErrorMessageLength) {
				errorValues.put(errorMessageLeftColumn, errorMessage.substring(0, maxErrorMessageLength));
			} else {
				errorValues.put(errorMessageLeftColumn, errorMessage);
			}
			errorValues.put("s_create_timestamp", String.valueOf(System.currentTimeMillis()).trim());
			errorValues.remove("_id");
			insertedRowId = (int)localSQLiteDatabase.insertOrThrow("tb_tingtonglog", null, errorValues);
			if (insertedRowId <= 0) {
				new AppState().addLogMessage("dbTingTongLogKnown INSERT fail ");
			} else {
				AccountSyncHelper.incrementCounter(context, "tingtonglog", "tb_tingtonglog");
			}
		}
		// The flag is cleared only after the close, so purge and vacuum stay off for the whole
		// insert.
		localSQLiteDatabase.close();
		inserting = false;
		return insertedRowId;
	}

	/**
	 * Reads OCCUR_COUNT from the first row with the same 30-character prefix and writes that count
	 * plus one to every row with that prefix; a stored 3 becomes 4. Returns false for an empty
	 * message or when nothing matches.
	 */
	boolean incrementOccurCount(String errorMessage) {
		boolean updated = false;
		if (errorMessage == null || errorMessage.isEmpty()) {
			return updated;
		}
		SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
		String truncatedMsg = errorMessage;
		if (errorMessage.length() > maxErrorMessageLength) {
			truncatedMsg = errorMessage.substring(0, maxErrorMessageLength);
		}
		String[] whereArgs = new String[]{truncatedMsg};
		Cursor cursor = localSQLiteDatabase.query("tb_tingtonglog", null, "ERROR_MESSAGE_LEFT_STR =? ", whereArgs, null, null, null, "1");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int currentCount = cursor.getInt(cursor.getColumnIndex("OCCUR_COUNT"));
				ContentValues cv = new ContentValues();
				cv.put("OCCUR_COUNT", currentCount + 1);
				int rowsUpdated = localSQLiteDatabase.update("tb_tingtonglog", cv, "ERROR_MESSAGE_LEFT_STR =? ", whereArgs);
				if (rowsUpdated > 0) {
					updated = true;
				}
			}
			cursor.close();
		}
		localSQLiteDatabase.close();
		return updated;
	}

	/**
	 * Trims only when there are more than 20 rows, then deletes uploaded rows older than
	 * 864,000,000 ms (10 days). Timestamps are TEXT and bound as strings, so both steps compare
	 * text, which matches numeric order for equal-length millisecond strings.
	 */
	void purgeOldLogs() {
		if (inserting) {
			return;
		}
		SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
		AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);
		long totalRows = DatabaseUtils.queryNumEntries(localSQLiteDatabase, "tb_tingtonglog", null, null);
		if (totalRows > 20L) {
			// Keeps the rows with the 100 highest s_create_timestamp values.
			localSQLiteDatabase.execSQL("DELETE FROM tb_tingtonglog WHERE s_create_timestamp NOT IN (SELECT s_create_timestamp FROM tb_tingtonglog ORDER BY s_create_timestamp DESC LIMIT 100)");
			long cutoffMillis = System.currentTimeMillis() - 864000000L;
			localSQLiteDatabase.delete("tb_tingtonglog", "s_create_timestamp <? AND UPLOADED_TO_CLOUD =? ", new String[]{String.valueOf(cutoffMillis).trim(), "1"});
		}
		localSQLiteDatabase.close();
		vacuumIfNeeded();
	}

	/**
	 * Pass 0 looks for a row whose UPLOADED_TO_CLOUD is not "1"; passes 1 to 4 look for
	 * OCCUR_COUNT 6, 11, 16 and 21, whatever the upload state. Each pass takes the earliest row by
	 * s_save_timestamp_upd_edit. The first hit is returned with " OCCUR:n" appended to
	 * error_message, and the loop stops. When no pass finds a row, the result is empty.
	 */
	ContentValues sendPendingLog() {
		String orderBy = "s_save_timestamp_upd_edit";
		String limit = "1";
		ContentValues resultValues = new ContentValues();
		String whereClause = "UPLOADED_TO_CLOUD <>? ";
		String[] whereArgs = new String[]{"1"};
		SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
		for (int i = 0; i <= 4; i++) {
			String id;
			int targetOccurCount;
			if (i > 0) {
				targetOccurCount = i * 5 + 1;
				whereClause = "OCCUR_COUNT =? ";
				whereArgs = new String[]{String.valueOf(targetOccurCount)};
			}
			Cursor cursor = localSQLiteDatabase.query("tb_tingtonglog", null, whereClause, whereArgs, null, null, orderBy, limit);
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
				} else {
					int currentOccurCount;
					DatabaseUtils.cursorRowToContentValues(cursor, resultValues);
					currentOccurCount = cursor.getInt(cursor.getColumnIndex("OCCUR_COUNT"));
					cursor.close();
					if (resultValues.size() > 0) {
						String msg = resultValues.getAsString("error_message");
						String occurStr = resultValues.getAsString("OCCUR_COUNT");
						if (occurStr == null) {
							occurStr = "0";
						}
						id = resultValues.getAsString("_id");
						resultValues.put("error_message", msg + " " + "OCCUR:" + occurStr);
						AppLogger.logDebug("dbTingTongLog", "sendTingTongViaPP  msg -  " + id + " " + msg.substring(0, Math.min(80, msg.length())));
						ContentValues updateValues = new ContentValues();
						updateValues.put("UPLOADED_TO_CLOUD", "1");
						// Raising the count moves a re-sent row past the value its pass matched: 6
						// becomes 7 and is not picked again until incrementOccurCount brings it to
						// 11. A row at 21 restarts from 0.
						updateValues.put("OCCUR_COUNT", i == 4 ? 0 : currentOccurCount + 1);
						localSQLiteDatabase.update("tb_tingtonglog", updateValues, "_id =? ", new String[]{id});
						break;
					}
				}
			}
		}
		localSQLiteDatabase.close();
		return resultValues;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createSql = getCreateTableSql();
		new AccountSyncHelper().recreateTable(db, "tb_tingtonglog", createSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS tb_tingtonglog");
		onCreate(db);
	}

	/**
	 * Returns only the latest row by s_save_timestamp_upd_edit, or "" when the table is empty.
	 */
	String getLatestLog() {
		SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
		Cursor cursor = localSQLiteDatabase.query("tb_tingtonglog", null, null, null, null, null, "s_save_timestamp_upd_edit DESC");
		String logText = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, cv);
				String timeStr = cv.getAsString("s_save_timestamp_upd_edit");
				String msgStr = cv.getAsString("error_message");
				logText = timeStr + "--- " + msgStr + "\n";
			}
			cursor.close();
		}
		localSQLiteDatabase.close();
		return logText;
	}

	/**
	 * True when any row shares the first 30 characters of errorMessage, so a longer message
	 * differing only after them still counts as known.
	 */
	boolean hasError(String errorMessage, String threadTag) {
		boolean result = false;
		if (errorMessage == null || errorMessage.isEmpty()) {
			return result;
		}
		SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
		String truncatedMsg = errorMessage;
		if (errorMessage.length() > maxErrorMessageLength) {
			truncatedMsg = errorMessage.substring(0, maxErrorMessageLength);
		}
		long countMatching = DatabaseUtils.queryNumEntries(localSQLiteDatabase, "tb_tingtonglog", "ERROR_MESSAGE_LEFT_STR =? ", new String[]{truncatedMsg});
		if (countMatching > 0L) {
			result = true;
		}
		localSQLiteDatabase.close();
		return result;
	}

	private String getCreateTableSql() {
		// OCCUR_COUNT defaults to 1, so a new row already counts one occurrence. UPLOADED_TO_CLOUD
		// defaults to '', which passes sendPendingLog's not-"1" test.
		return "s_contact_id TEXT DEFAULT '',s_cuacc TEXT DEFAULT '',s_orgcode TEXT DEFAULT '',package_name TEXT DEFAULT '',s_quest_num TEXT , s_serious_msg TEXT , tx_type TEXT , tx_id TEXT DEFAULT '',msg_action TEXT DEFAULT '',ja_list_data TEXT DEFAULT '',s_tx_timestamp TEXT , s_tx_nanotime TEXT , s_create_timestamp TEXT DEFAULT '',s_gid TEXT , tx_time_created TEXT DEFAULT '',s_common_tabname TEXT DEFAULT '',error_message_receiver TEXT DEFAULT '',send_via TEXT DEFAULT '',error_num_use_in_client TEXT DEFAULT '',result_code_from_server TEXT DEFAULT '',s_save_timestamp_upd_edit TEXT DEFAULT '',s_save_milisec TEXT DEFAULT '',error_message TEXT DEFAULT '',ERROR_MESSAGE_LEFT_STR TEXT DEFAULT '',error_more_detail TEXT DEFAULT '',when_to_clear TEXT DEFAULT '',Hwid TEXT DEFAULT '',UPLOADED_TO_CLOUD TEXT DEFAULT '',OCCUR_COUNT INTEGER DEFAULT 1,got_msg_from TEXT , _id INTEGER PRIMARY KEY AUTOINCREMENT )";
	}
}
