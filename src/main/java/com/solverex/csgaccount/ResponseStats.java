/*
 * Tracks each outgoing request in the SQLite table tb_resp_stat so late or missing answers can be
 * reported. saveRequest upserts a row with its upload time, allowed delay (time_to_tingtong) and
 * cleared reported flags. markResponded stamps RESPONSE_TIME by quest number, and postponeTingTong
 * rewrites the allowed delay. buildResponseReport walks every row, builds a text report of OK,
 * delayed and unanswered requests, and sends one notification per row through
 * AccountSyncHelper.writeTeamLog, setting the reported flags so nothing is resent until
 * saveRequest clears them. purgeOldEntries drops rows older than 12 hours, and every write calls
 * AccountSyncHelper.incrementCounter for this database and table.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ResponseStats extends SQLiteOpenHelper {

    /**
     * Static, so it applies to every instance; when true, vacuumIfNeeded and purgeOldEntries
     * return without touching the database.
     */
    private static boolean disabled;
    private final String reqWithTbColumn;
    private final String uploadTimeColumn;
    private final String responseTimeColumn;
    private final String delayReportedColumn;
    private final String notRespReportedColumn;
    private final String rawJsonColumn;
    private final int defaultDelayMillis;
    private final int notResponseThresholdMillis;
    private Context context;

    ResponseStats(Context context) {
        // Version 16 is even, so upgrading an older install to it takes the DROP branch of
        // onUpgrade and discards stored rows.
        super(context, "response_stat_db", null, 16);
        reqWithTbColumn = "REQ_WITH_TB";
        uploadTimeColumn = "UPLOAD_TIME";
        responseTimeColumn = "RESPONSE_TIME";
        delayReportedColumn = "DELAY_REPORTED_TINGTONG";
        notRespReportedColumn = "NOT_RESP_REPORTED_TINGTONG";
        rawJsonColumn = "RAW_JSON";
        // 60,000 ms (one minute): the fallback allowed delay in saveRequest and the base that
        // postponeTingTong adds to.
        defaultDelayMillis = 60 * 1000;
        // 300,000 ms (five minutes): how long a request may wait before buildResponseReport lists
        // it as not responding.
        notResponseThresholdMillis = 5 * 60 * 1000;
        this.context = context;
    }

    /**
     * Returns false only when disabled; otherwise it runs VACUUM on about one call in four and
     * returns true either way, since (int)(random*100) gives 0..99 and 25 of those values are
     * divisible by 4.
     */
    private boolean vacuumIfNeeded() {
        if (disabled) {
            return false;
        }
        new AccountSyncHelper();
        SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
        if (((int)(Math.random() * 100.0)) % 4 == 0) {
            localSQLiteDatabase.execSQL("VACUUM");
        }
        return true;
    }

    /**
     * Upserts the tracking row for one request; values must be non-null. With a common table name,
     * the row is keyed by table, REQ_WITH_TB and function. Without one, the whole values set is
     * stored as RAW_JSON and the row is keyed by quest number instead. A missing quest number,
     * request table or function is replaced by a bracketed placeholder label, so the key columns
     * are never null.
     */
    void saveRequest(String reqTbName, String commonTabName, String questNum, ContentValues values) {
        ContentValues cv = new ContentValues();
        String tableName = commonTabName;
        int rawJsonUsed = 0;
        if (questNum == null || questNum.isEmpty()) {
            questNum = "[no quest num]";
        }
        if (reqTbName == null) {
            reqTbName = "[ตอน up ไม่ได้ผ่าน db]";
        }
        if (tableName == null || tableName.isEmpty()) {
            cv.put("RAW_JSON", AppLogger.valuesToJson(values).toString());
            tableName = "[ไม่ได้ระบุว่าต้องการข้อมูล db อะไร]";
            rawJsonUsed = 1;
        }
        SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
        cv.put("REQ_WITH_TB", reqTbName);
        cv.put("s_common_tabname", tableName);
        String tingTongTimeStr = values.getAsString("time_to_tingtong");
        // A missing, empty or "0" delay becomes now + 60,000 ms. That is a 13-digit millisecond
        // time Integer.parseInt cannot hold, so the catch below leaves tingTongTime at 60,000.
        if (tingTongTimeStr == null || tingTongTimeStr.isEmpty() || tingTongTimeStr.equals("0")) {
            tingTongTimeStr = String.valueOf(System.currentTimeMillis() + defaultDelayMillis);
        }
        int tingTongTime = defaultDelayMillis;
        try {
            tingTongTime = Integer.parseInt(tingTongTimeStr);
        } catch (Exception localException) {
        }
        // Stores 0, or any value of at least 5000, as given; anything else is raised to 60,000.
        // Example: "90000" is stored as 90000, while "3000" or a negative number is stored as
        // 60,000.
        if (tingTongTime == 0 || tingTongTime >= 5000) {
            cv.put("time_to_tingtong", tingTongTime);
        } else {
            cv.put("time_to_tingtong", defaultDelayMillis);
        }
        String functionName = values.getAsString("s_function");
        if (functionName == null) {
            functionName = "[no function]";
        }
        cv.put("s_function", functionName);
        cv.put("s_quest_num", questNum);
        // A fresh save restarts the row: a new upload time, RESPONSE_TIME back to "0" and both
        // reported flags cleared. buildResponseReport then treats it as waiting again and may
        // notify again.
        cv.put("UPLOAD_TIME", String.valueOf(System.currentTimeMillis()));
        cv.put("DELAY_REPORTED_TINGTONG", "0");
        cv.put("NOT_RESP_REPORTED_TINGTONG", "0");
        cv.put("s_create_timestamp", System.currentTimeMillis());
        cv.put("RESPONSE_TIME", "0");
        String cuAccount = values.getAsString("s_cuacc");
        String orgCode = values.getAsString("s_orgcode");
        String pkgName = values.getAsString("package_name");
        cv.put("s_cuacc", cuAccount);
        cv.put("s_orgcode", orgCode);
        cv.put("package_name", pkgName);
        int rows = rawJsonUsed != 0
                ? localSQLiteDatabase.update("tb_resp_stat", cv, "s_quest_num =? ", new String[]{questNum})
                : localSQLiteDatabase.update("tb_resp_stat", cv, "s_common_tabname =? AND REQ_WITH_TB =? AND s_function =? ", new String[]{tableName, reqTbName, functionName});
        // No row matched the update, so the values go in as a new row; insertOrThrow raises an
        // SQLException if the insert fails.
        if (rows <= 0) {
            cv.remove("_id");
            localSQLiteDatabase.insertOrThrow("tb_resp_stat", null, cv);
        }
        AccountSyncHelper.incrementCounter(context, "response_stat_db", "tb_resp_stat");
    }

    /**
     * Deletes rows created more than 43,200,000 ms (12 hours) ago. s_create_timestamp is a TEXT
     * column and the cutoff is bound as a string, so the comparison is textual. That matches
     * numeric order while both are 13-digit millisecond strings.
     */
    void purgeOldEntries() {
        if (disabled) {
            return;
        }
        SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
        long cutoffMillis = System.currentTimeMillis() - 43200000L;
        localSQLiteDatabase.delete("tb_resp_stat", "s_create_timestamp <? ", new String[]{String.valueOf(cutoffMillis).trim()});
        localSQLiteDatabase.close();
        vacuumIfNeeded();
    }

    /**
     * Builds one text block per row, ordered by common table and then function, and returns ""
     * when the table is empty. Rows newly found late or unanswered trigger a notification and are
     * marked reported. UPLOAD_TIME, RESPONSE_TIME and time_to_tingtong must hold digits or be
     * empty, since Long.parseLong throws on anything else.
     */
    String buildResponseReport() {
        SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
        Cursor cursor = localSQLiteDatabase.query("tb_resp_stat", null, null, null, null, null, "s_common_tabname ASC, s_function ASC");
        String reportText = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    boolean needsNotification = false;
                    // Offset where this row's text starts. The notification body below then
                    // carries only this row's status line, not earlier rows and not the footer
                    // appended after it.
                    int rowReportStart = reportText.length();
                    String uploadTime = cursor.getString(cursor.getColumnIndex("UPLOAD_TIME"));
                    if (uploadTime == null || uploadTime.isEmpty()) {
                        uploadTime = "0";
                    }
                    long uploadTimeMs = Long.parseLong(uploadTime);
                    String responseTime = cursor.getString(cursor.getColumnIndex("RESPONSE_TIME"));
                    if (responseTime == null || responseTime.isEmpty()) {
                        responseTime = "0";
                    }
                    ContentValues notificationValues = new ContentValues();
                    notificationValues.put("s_cuacc", cursor.getString(cursor.getColumnIndex("s_cuacc")));
                    notificationValues.put("s_orgcode", cursor.getString(cursor.getColumnIndex("s_orgcode")));
                    notificationValues.put("package_name", cursor.getString(cursor.getColumnIndex("package_name")));
                    long responseTimeMs = Long.parseLong(responseTime);
                    String ttTimeStr = cursor.getString(cursor.getColumnIndex("time_to_tingtong"));
                    if (ttTimeStr == null || ttTimeStr.isEmpty()) {
                        ttTimeStr = "0";
                    }
                    long ttTimeMs = Long.parseLong(ttTimeStr);
                    String reqWithTb = cursor.getString(cursor.getColumnIndex("REQ_WITH_TB"));
                    String commonTab = cursor.getString(cursor.getColumnIndex("s_common_tabname"));
                    String funcName = cursor.getString(cursor.getColumnIndex("s_function"));
                    String cuAcc = cursor.getString(cursor.getColumnIndex("s_cuacc"));
                    String orgCode = cursor.getString(cursor.getColumnIndex("s_orgcode"));
                    String pkgName = cursor.getString(cursor.getColumnIndex("package_name"));
                    String delayReported = cursor.getString(cursor.getColumnIndex("DELAY_REPORTED_TINGTONG"));
                    String notifReported = cursor.getString(cursor.getColumnIndex("NOT_RESP_REPORTED_TINGTONG"));
                    String rawJson = cursor.getString(cursor.getColumnIndex("RAW_JSON"));
                    if (rawJson == null) {
                        rawJson = "";
                    }
                    ContentValues updateValues = new ContentValues();
                    // RESPONSE_TIME 0 means no answer yet; the row is listed once more than
                    // 300,000 ms have passed since upload. Example: an upload 7 minutes ago gives
                    // "wait for 7 mins".
                    if (responseTimeMs == 0L) {
                        if (System.currentTimeMillis() - uploadTimeMs > notResponseThresholdMillis) {
                            reportText = reportText + " Not response ReqBy: " + reqWithTb + " func:" + funcName + " wait for " + (System.currentTimeMillis() - uploadTimeMs) / 1000L / 60L + " mins.  upload time " + uploadTime + "\n";
                            if ("0".equals(notifReported)) {
                                needsNotification = true;
                                updateValues.put("NOT_RESP_REPORTED_TINGTONG", "1");
                            }
                        }
                    } else {
                        // Example: upload 1,000,000, response 1,045,000 and stored
                        // time_to_tingtong 60,000 give diffMs 45,000. Since 60,000 is not above
                        // the upload time, 45,000 < 60,000 reports OK. A response at 1,070,000
                        // would report a Delay of 70 secs.
                        long diffMs = responseTimeMs - uploadTimeMs;
                        // A response later than the upload is compared with the stored allowed
                        // delay.
                        if (diffMs > 0L) {
                            // Responding within time_to_tingtong of the upload counts as OK; at or
                            // after it counts as a delay. A postponed time_to_tingtong is a time
                            // later than the upload, and the response is compared with it.
                            if (ttTimeMs > uploadTimeMs ? responseTimeMs < ttTimeMs : diffMs < ttTimeMs) {
                                reportText = reportText + " OK ";
                            } else {
                                reportText = reportText + " Delay ReqBy: " + reqWithTb + " func:" + funcName + " wait for " + String.valueOf(diffMs / 1000L) + " secs.  from upload time " + uploadTime + "\n";
                                if ("0".equals(delayReported)) {
                                    needsNotification = true;
                                    updateValues.put("DELAY_REPORTED_TINGTONG", "1");
                                }
                            }
                        } else {
                            // A response stamped at or before the upload is handled like no answer
                            // and is listed once the gap exceeds 300,000 ms.
                            long notRespDiffMs = uploadTimeMs - responseTimeMs;
                            if (notRespDiffMs > notResponseThresholdMillis) {
                                reportText = reportText + " Not response ReqBy: " + reqWithTb + " func:" + funcName + " wait for " + notRespDiffMs / 1000L / 60L + " mins.  upload time " + uploadTime + "\n";
                                if ("0".equals(notifReported)) {
                                    needsNotification = true;
                                    updateValues.put("NOT_RESP_REPORTED_TINGTONG", "1");
                                }
                            }
                        }
                    }
                    // After sending, the two updates below set NOT_RESP_REPORTED_TINGTONG and then
                    // DELAY_REPORTED_TINGTONG to "1", whichever case fired. The row is therefore
                    // not notified again until saveRequest clears both flags.
                    if (needsNotification) {
                        String title = "Dear Alex ... Not Response... WaitFor:" + commonTab + " ReqBy:" + reqWithTb + " func:" + funcName;
                        // RAW_JSON is non-empty only for rows saved through saveRequest's no-table
                        // path, so only those add it to the body.
                        String notifBody = reportText.substring(rowReportStart) + (rawJson.isEmpty() ? "" : " RAW JSON:" + rawJson);
                        new AccountSyncHelper().writeTeamLog(false, context, true, "gcm_team_1", title, notifBody, true, 0L, notificationValues, "N/A", -9, -9);
                        String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                        updateValues.put("NOT_RESP_REPORTED_TINGTONG", "1");
                        localSQLiteDatabase.update("tb_resp_stat", updateValues, "_id =? ", new String[]{rowId});
                        AccountSyncHelper.incrementCounter(context, "response_stat_db", "tb_resp_stat");
                        updateValues.put("DELAY_REPORTED_TINGTONG", "1");
                        localSQLiteDatabase.update("tb_resp_stat", updateValues, "_id =? ", new String[]{rowId});
                        AccountSyncHelper.incrementCounter(context, "response_stat_db", "tb_resp_stat");
                    }
                    reportText = reportText + " WaitFor:" + commonTab + " CUACC:" + cuAcc + " ORG:" + orgCode + " PACKAGE:" + pkgName + "\n\n";
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return reportText;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        new AccountSyncHelper().recreateTable(db, "tb_resp_stat", getCreateTableSql());
        if (DatabaseUtils.queryNumEntries(db, "tb_resp_stat", null, null) == 0L) {
            seedDefaults(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Even target versions drop the table, losing all tracked requests; odd ones pass the
        // column list to alterTable. onCreate runs in both cases.
        if (newVersion % 2 == 0) {
            db.execSQL("DROP TABLE IF EXISTS tb_resp_stat");
        } else {
            new AccountSyncHelper().alterTable(db, "tb_resp_stat", getCreateTableSql());
        }
        onCreate(db);
    }

    private void seedDefaults(SQLiteDatabase db) {
        // no-op
    }

    /** Returns whether a request with this quest number was recorded, i.e. waits for this answer. */
    boolean markResponded(String commonTabName, String questNum, ContentValues contentValues) {
        SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("RESPONSE_TIME", String.valueOf(System.currentTimeMillis()));
        localSQLiteDatabase.update("tb_resp_stat", updateValues, "s_quest_num =? AND s_common_tabname =? ", new String[]{questNum, commonTabName});
        // This update matches by quest number alone, which covers every row the first update
        // touched. Its count alone decides the return value.
        int rows = localSQLiteDatabase.update("tb_resp_stat", updateValues, "s_quest_num =? ", new String[]{questNum});
        AccountSyncHelper.incrementCounter(context, "response_stat_db", "tb_resp_stat");
        return rows > 0;
    }

    void postponeTingTong(String questNum, long extraDelayMillis) {
        SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        // Stores extraDelayMillis + 60,000 as a duration, not an absolute time. Example: 30,000
        // extra stores 90,000, and because that value is not above UPLOAD_TIME,
        // buildResponseReport compares it with the response-minus-upload gap.
        long newTime = extraDelayMillis + defaultDelayMillis;
        updateValues.put("time_to_tingtong", String.valueOf(newTime));
        localSQLiteDatabase.update("tb_resp_stat", updateValues, "s_quest_num =? ", new String[]{questNum});
        AccountSyncHelper.incrementCounter(context, "response_stat_db", "tb_resp_stat");
    }

    /**
     * Returns only the column definitions plus the closing parenthesis, since recreateTable and
     * alterTable take the table name separately. Time columns are INTEGER while s_create_timestamp
     * is TEXT.
     */
    private String getCreateTableSql() {
        String sql = "package_name TEXT DEFAULT '',s_orgcode TEXT DEFAULT '',s_cuacc TEXT DEFAULT '',s_common_tabname TEXT DEFAULT '',";
        sql = sql + "tx_type TEXT DEFAULT '',s_function TEXT DEFAULT '',s_quest_num TEXT DEFAULT '',";
        sql = sql + "time_to_tingtong INTEGER DEFAULT 0,REQ_WITH_TB TEXT DEFAULT '',UPLOAD_TIME INTEGER DEFAULT 0,";
        sql = sql + "RESPONSE_TIME INTEGER DEFAULT 0,DELAY_REPORTED_TINGTONG INTEGER DEFAULT 0,NOT_RESP_REPORTED_TINGTONG INTEGER DEFAULT 0,";
        sql = sql + "RAW_JSON TEXT DEFAULT '',s_create_timestamp TEXT DEFAULT '',_id INTEGER PRIMARY KEY AUTOINCREMENT ";
        return sql + ")";
    }
}
