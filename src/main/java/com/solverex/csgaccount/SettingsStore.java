package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Small key/value store ("cookies" database) for the app's own switches and counters. Every value
 * is kept as text in one row per key, so it survives process restarts; booleans are stored as
 * "1" or "0".
 */
class SettingsStore extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "TB_COOKIES";
    private static final String COLUMNS_SQL = "cookie_name TEXT PRIMARY KEY,cookie_value TEXT DEFAULT '')";

    SettingsStore(Context context) {
        super(context, "cookies_db", null, 1);
    }

    /**
     * The stored text for the key, or defValue when the key was never written.
     */
    String getString(String key, String defValue) {
        String value = defValue;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{"cookie_value"}, "cookie_name =? ", new String[]{key},
                null, null, null, "1");
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        db.close();
        return value;
    }

    /**
     * Writes the value, replacing any earlier value of the key.
     */
    void putString(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("cookie_name", key);
        cv.put("cookie_value", value);
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * "1" and "true" (any case) read as true, any other stored text as false; a missing key gives
     * defValue.
     */
    boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    void putBoolean(String key, boolean value) {
        putString(key, value ? "1" : "0");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        new AccountSyncHelper().recreateTable(db, TABLE_NAME, COLUMNS_SQL);
    }

    /**
     * The stored values are kept: alterTable copies them aside and recreateTable restores them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new AccountSyncHelper().alterTable(db, TABLE_NAME, COLUMNS_SQL);
        onCreate(db);
    }
}
