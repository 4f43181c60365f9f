/*
 * Stores and looks up image records in the single SQLite table "local_all_image", keyed by a gid
 * string. findFileByGid reads the first matching row and falls back to the thumbnail column when
 * the file-data column is null. Table creation and rebuilding go through AccountSyncHelper using
 * the column list from getTableSchema. onUpgrade always finishes by running onCreate, so every
 * upgrade path ends with the table recreated against the current schema.
 */
package com.solverex.csgaccount;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LocalImageDatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    public LocalImageDatabaseHelper(Context context1) {
        // Version 17 is odd, so an upgrade to it takes the alterTable branch of onUpgrade rather
        // than the drop branch.
        super(context1, "local_all_image", null, 17);
        this.context = context1;
    }


    /**
     * Returns null for a null gid, when no row matches, or when both the file-data and thumbnail
     * columns are null; with several matching rows only the first is read.
     */
    String findFileByGid(String gid) {
        String fileData = null;
        if (gid == null) return null;
        SQLiteDatabase db = getReadableDatabase();

        String selection = "s_gid =? ";
        Cursor cursor = db.query("local_all_image", null, selection, new String[]{gid}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fileData = cursor.getString(cursor.getColumnIndex("s_file_data"));
                // fall back to the thumbnail when no file data is stored
                if (fileData == null)
                    fileData = cursor.getString(cursor.getColumnIndex("s_get_thumbnail1"));
            }
            cursor.close();
        }
        return fileData;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        new AccountSyncHelper().recreateTable(db, "local_all_image", getTableSchema());
        // Seeding runs only when the table has no rows, and populateInitialData currently adds
        // nothing.
        long rowCount = DatabaseUtils.queryNumEntries(db, "local_all_image", null, null);
        if (rowCount == 0) {
            populateInitialData(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The parity of the new version picks the path: an even version drops the table and loses
        // its rows, while an odd one such as 17 alters it in place.
        if (newVersion % 2 == 0) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS local_all_image");
        } else {
            new AccountSyncHelper().alterTable(sqLiteDatabase, "local_all_image", getTableSchema());
        }
        onCreate(sqLiteDatabase);
    }

    private String getTableSchema() {
        // The table gets an autoincrement _id key, and s_gid defaults to an empty string when a
        // row is inserted without it.
        return "s_file_type TEXT , s_file_display_name TEXT , s_file_data TEXT , s_get_thumbnail1 TEXT , s_gid TEXT DEFAULT '',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    private void populateInitialData(SQLiteDatabase sqLiteDatabase) { }
}
