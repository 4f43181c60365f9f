/*
 * Keeps a small SQLite table of package entries, each with three text fields and two upload delays
 * in milliseconds, and reads the delays back as Bundles keyed by package name. The open helper
 * creates the table on first open and seeds it with five default rows. An upgrade to a newer
 * schema version drops the table and rebuilds it from those defaults, losing any stored rows.
 * getDataUploadDelays and getSystemUploadDelays share one pattern: open a readable database, walk
 * every row, and close the database before returning.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;

class AppInfoDbHelper extends SQLiteOpenHelper
{
    private final String dbLabel = "dbAppInfo";

    /**
     * Kept only to look up the default SharedPreferences in the two getters.
     */
    private Context context;

	AppInfoDbHelper(Context context) {
		// Version 12: raising this number makes SQLiteOpenHelper call onUpgrade on existing
		// installs, which wipes and reseeds the table.
		super(context, "appinfo_db", null, 12);
        this.context = context;
	}

    /**
     * Returns one long per package: the row's APP_DATA_UPLOAD_DELAY_MILLI_SEC, or, when
     * AppState.logLevel is 1, the preference value (default 1000) for every package alike. An
     * empty table gives an empty Bundle, and if two rows share a package name the later row read
     * overwrites the earlier one.
     */
    Bundle getDataUploadDelays(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Stored as an int preference and widened to long so it can go into putLong.
        long defaultDelay = preferences.getInt("APP_DATA_UPLOAD_DELAY_MILLI_SEC", 1000);
        Bundle bundle = new Bundle();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("tb_appinfo", null, null, null, null, null,null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String pkn = cursor.getString(cursor.getColumnIndex("package_name"));
                    // Rows with a null or empty package name are skipped; continue in a do-while
                    // jumps to the moveToNext condition, so the cursor still advances.
                    if (pkn == null || pkn.isEmpty())
                        continue;
                    if (AppState.logLevel == 1)
                        bundle.putLong(pkn, defaultDelay);
                    else
                        bundle.putLong(pkn, cursor.getLong(cursor.getColumnIndex("APP_DATA_UPLOAD_DELAY_MILLI_SEC")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Closing here ends the connection, so each call reopens the database through
        // getReadableDatabase.
        database.close();
        return  bundle;
    }

    /**
     * Same walk as getDataUploadDelays, but reads APP_SYS_UPLOAD_DELAY_MILLI_SEC and the
     * preference of the same name.
     */
    Bundle getSystemUploadDelays(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        long defaultDelay = preferences.getInt("APP_SYS_UPLOAD_DELAY_MILLI_SEC", 1000);
        Bundle bundle = new Bundle();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("tb_appinfo", null, null, null, null, null,null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String pkn = cursor.getString(cursor.getColumnIndex("package_name"));
                    if (pkn == null || pkn.isEmpty())
                        continue;
                    if(AppState.logLevel == 1)
                        bundle.putLong(pkn, defaultDelay);
                    else
                        bundle.putLong(pkn, cursor.getLong(cursor.getColumnIndex("APP_SYS_UPLOAD_DELAY_MILLI_SEC")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        database.close();
        return  bundle;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matches the index comments; _id is assigned by AUTOINCREMENT, and
		// s_create_timestamp is never set by the seed rows, so it keeps its empty default.
		String createQuery = "CREATE TABLE tb_appinfo(" +
				"package_name TEXT DEFAULT '',"+							// 0
				"APP_INFO_TEXT0 TEXT DEFAULT ''," +							// 1
                "APP_INFO_TEXT1 TEXT DEFAULT ''," +                      	// 2
                "APP_INFO_TEXT2 TEXT DEFAULT ''," +	                        // 3
                "APP_SYS_UPLOAD_DELAY_MILLI_SEC INTEGER DEFAULT 0," +		// 4
                "APP_DATA_UPLOAD_DELAY_MILLI_SEC INTEGER DEFAULT 0," +		// 5
                "s_create_timestamp TEXT DEFAULT ''," +						// 6
                "_id INTEGER PRIMARY KEY AUTOINCREMENT "+
				")";
		db.execSQL(createQuery);
		// Seeds only when the table has no rows; an insertOrThrow failure propagates out of
		// onCreate as a SQLException.
		if (DatabaseUtils.queryNumEntries(db, "tb_appinfo", null, null) == 0) {
			insertDefaultRows(db);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first lets onCreate run its CREATE TABLE without an existing-table error.
		db.execSQL("DROP TABLE IF EXISTS tb_appinfo");
		onCreate(db);
	}

	/**
	 * Inserts five fixed rows, each with both delays set to 1000 ms, the same value the getters
	 * fall back to when the preference is unset.
	 */
	private void insertDefaultRows(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("package_name", "com.solverex.cbs_online");
        cv.put("APP_INFO_TEXT0", "App ที่ช่วยให้ SMEs ขนาดเล็ก สามารถทำบัญชีได้อย่างถูกต้องและง่ายดาย โดยกรมพัฒนาธุรกิจการค้า กระทรวงพาณิชย์");
        cv.put("APP_INFO_TEXT1", "ดูรายละเอียดได้ที่ www.dbd.go.th/news_view.php?nid=469411429");
		cv.put("APP_INFO_TEXT2", "www.software-house.example/enigma-service/e-accounting/");
		cv.put("APP_SYS_UPLOAD_DELAY_MILLI_SEC", 1000);
		cv.put("APP_DATA_UPLOAD_DELAY_MILLI_SEC", 1000);
		cv.remove("_id");
		db.insertOrThrow("tb_appinfo", null, cv);
		cv = new ContentValues();
		cv.put("package_name", "com.solverex.eaccditor");
        cv.put("APP_INFO_TEXT0", "App บัญชีสำหรับ SMEs สามารถเชื่อมโยง online ไปยังสำนักงานบัญชีได้อย่างง่ายดาย");
		cv.put("APP_INFO_TEXT1", "ติดต่อได้ที่ www.accounting-network.example");
		cv.put("APP_INFO_TEXT2", "");
		cv.put("APP_SYS_UPLOAD_DELAY_MILLI_SEC", 1000);
		cv.put("APP_DATA_UPLOAD_DELAY_MILLI_SEC", 1000);
		cv.remove("_id");
		db.insertOrThrow("tb_appinfo", null, cv);
		cv = new ContentValues();
		cv.put("package_name", "com.solverex.technopos2");
        cv.put("APP_INFO_TEXT0", "App POS สำหรับร้านค้าต่างๆ บริการพร้อม Hardware ใช้งานง่ายสามารถเรียนรู้ได้ภายในวันเดียว พร้อมทำบัญชีอัตโนมัติด้วย ROBOT");
        cv.put("APP_INFO_TEXT1", "ติดต่อได้ที่ www.pos-hardware.example");
		cv.put("APP_INFO_TEXT2", "");
		cv.put("APP_SYS_UPLOAD_DELAY_MILLI_SEC", 1000);
		cv.put("APP_DATA_UPLOAD_DELAY_MILLI_SEC", 1000);
		cv.remove("_id");
		db.insertOrThrow("tb_appinfo", null, cv);
		cv = new ContentValues();
		cv.put("package_name", "com.solverex.baew");
        cv.put("APP_INFO_TEXT0", "BAEW (Business Agriculture E-Marketing World)\nมีวัตถุประสงค์ เพื่อให้เกษตรสามารถซื้อขายสินค้า / เครื่องจักร / ปัจจัยการผลิต ได้อย่างรวดเร็วทันที " +
                "และเป็นศูนย์การแลกเปลี่ยนทั้งสินค้าและความรู้ทางการเกษตร");
        cv.put("APP_INFO_TEXT1", "");
		cv.put("APP_INFO_TEXT2", "");
		cv.put("APP_SYS_UPLOAD_DELAY_MILLI_SEC", 1000);
		cv.put("APP_DATA_UPLOAD_DELAY_MILLI_SEC", 1000);
		cv.remove("_id");
		db.insertOrThrow("tb_appinfo", null, cv);
        cv = new ContentValues();
        cv.put("package_name", "com.solverex.csnextgov");
        cv.put("APP_INFO_TEXT0", "NEXTGOV\nGovernment ERP");
        cv.put("APP_INFO_TEXT1", "");
        cv.put("APP_INFO_TEXT2", "");
        cv.put("APP_SYS_UPLOAD_DELAY_MILLI_SEC", 1000);
        cv.put("APP_DATA_UPLOAD_DELAY_MILLI_SEC", 1000);
        cv.remove("_id");
        db.insertOrThrow("tb_appinfo", null, cv);
    }
}
