/*
 * Keeps a SQLite list of app packages and ranks them by how often they have been used. Package
 * names are first queued in a static pending list. A later flush either raises the stored use
 * counter for a known package or inserts a new row, and deletes rows for names that should not be
 * listed. Reads return the most-used rows first, then sort by default order, and icon resource ids
 * are refreshed per package from AppState. The pending and already-counted lists are static, so
 * every instance in the process shares them.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class AppListDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "applist_db";

    private final String playStoreLinkColumn = "APP_PLAY_STORE_LINK";

    private static ArrayList<String> pendingPackages = new ArrayList<>();
    /**
     * Holds names already counted since it was last cleared, so a package is raised at most once
     * per cycle however many flushes run.
     */
    private static ArrayList<String> updatedPackages = new ArrayList<>();

    private Context context;

    AppListDbHelper(Context context) {
        super(context, DB_NAME, null, 58);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        new AccountSyncHelper().recreateTable(db, "tb_app_list", tableSchema());

        // Default rows are seeded only into an empty table, so running onCreate again after an
        // in-place alter does not duplicate rows that are still present.
        if (DatabaseUtils.queryNumEntries(db, "tb_app_list", null, null) == 0L) {
            insertDefaultApps(db);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The parity of the target version picks the path. For example, newVersion 58 gives 58 % 2
        // == 0, so the table is dropped and its use counts are lost. An odd version alters the
        // table in place instead, and both paths then run onCreate.
        if (newVersion % 2 == 0) {
            db.execSQL("DROP TABLE IF EXISTS " + "tb_app_list");
        } else
            new AccountSyncHelper().alterTable(db, "tb_app_list", tableSchema());
        onCreate(db);

    }
    private void insertDefaultApps(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();

        // One row per entry in AppState.packageNamesByIndex, with APP_SEQ_DEFAULT taken from
        // packageCodes; the same ContentValues object is reused across iterations, and
        // insertOrThrow fails the whole create on any rejected row.
        for(int i=0; i< AppState.packageNamesByIndex.size(); i++) {
            String pName = AppState.packageNamesByIndex.get(i);
            cv.put("APP_SEQ_DEFAULT", AppState.packageCodes.getInt(pName));

            cv.put("package_name", pName);
            cv.put("s_create_timestamp", System.currentTimeMillis());
            // Keeps _id out of the values so SQLite's AUTOINCREMENT assigns the key.
            cv.remove("_id");
            db.insertOrThrow("tb_app_list", null, cv);
        }

    }

    /**
     * Returns a cursor already moved to its first row, ordered by APP_USED_SEQ descending and then
     * by APP_SEQ_DEFAULT ascending; the caller owns the cursor and must close it.
     */
    Cursor queryAppList() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("tb_app_list", null,
                null,
                null, null, null, "APP_USED_SEQ DESC , APP_SEQ_DEFAULT");
        if (c != null) {
            c.moveToFirst();
        }
        db.close();
        return c;
    }

    /**
     * Walks every row and writes the icon id that AppState reports for its package. The update
     * matches on package_name, so rows sharing a name all get the same id, and rows with a null
     * name are skipped.
     */
    void updateIconResourceIds() {
        SQLiteDatabase db = getWritableDatabase();

        Cursor c = db.query("tb_app_list", null,
                null, null, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    ContentValues cv = new ContentValues();
                    AppState appConfig = new AppState();
                    String pName;
                    String[] sArgs;
                    do {
                        pName = c.getString(c.getColumnIndex("package_name"));
                        if(pName != null) {
                            sArgs = new String[]{pName};
                            cv.put("APP_ICON_RESOURCE_ID", appConfig.getPackageIcon(pName));
                            db.update("tb_app_list", cv, "package_name =? ", sArgs);
                        }
                    } while(c.moveToNext());
                }
                c.close();
            }

        db.close();
    }

    /**
     * Queues a package for the next flush. Null and the app's own package are ignored, and a
     * duplicate is queued only once. A true flag clears the counted set so that queued packages
     * can be counted again.
     */
    void addPendingPackage(String pName,  boolean paramBoolean) {
        if(pendingPackages == null)
            pendingPackages = new ArrayList<>();
        if(pName != null) {
            if ("com.solverex.csgaccount".equals(pName) )
                return;
            else if (!pendingPackages.contains(pName))
                pendingPackages.add(pName);
            if(paramBoolean)
                updatedPackages.clear();
        }

    }

    void flushPendingPackages() {
        if(pendingPackages == null)
            pendingPackages = new ArrayList<>();
        if(pendingPackages.size() == 0) {
            return;
        }
        String[] sArgs;
        int seq;
        SQLiteDatabase db = getWritableDatabase();

        for(String pName : pendingPackages) {

            // Rows for the placeholder N/A and for the app itself are removed rather than counted.
            if ("N/A".equals(pName) || "com.solverex.csgaccount".equals(pName)) {
                sArgs = new String[]{pName};
                db.delete("tb_app_list", "package_name =? ", sArgs);
            } else if (!updatedPackages.contains(pName)) {
                updatedPackages.add(pName);

                sArgs = new String[]{pName};
                Cursor c = db.query("tb_app_list", null,
                        "package_name =? ", sArgs
                        , null, null, null);

                if (c != null) {

                    if (c.moveToFirst()) {
                        seq = c.getInt(c.getColumnIndex("APP_USED_SEQ")) + 1; // ใส่ ลำดับ การใช้งานเลขใหม่ เพิ่ม 1 เสมอ
                        // Worked example: a stored 3 becomes 4, while a stored -1 becomes 0 and is
                        // lifted to 1, so a used package never ends up at zero.
                        if (seq == 0)
                            seq = 1;

                        ContentValues cv = new ContentValues();
                        cv.put("APP_USED_SEQ", String.valueOf(seq));

                        db.update("tb_app_list", cv, "package_name =? ", sArgs);
                    } else {
                        // A package with no row yet is inserted with use count 1 and default order
                        // 9, plus its icon id and creation time.
                        ContentValues cv = new ContentValues();
                        cv.put("APP_USED_SEQ", 1);
                        cv.put("APP_SEQ_DEFAULT", 9);
                        cv.put("package_name", pName);

                        AppState appConfig = new AppState();
                        cv.put("APP_ICON_RESOURCE_ID", appConfig.getPackageIcon(pName));

                        cv.put("s_create_timestamp", System.currentTimeMillis());
                        cv.remove("_id");

                        db.insertOrThrow("tb_app_list", null, cv);
                    }
                    c.close();
                }
            }
        }
        db.close();
        // The queue is emptied only after every entry has been written; if an insert throws, this
        // line is not reached and the queue is kept.
        pendingPackages.clear();
    }
    /**
     * Returns the column definitions followed by a closing parenthesis; the use counter is INTEGER
     * while APP_SEQ_DEFAULT is declared TEXT.
     */
    private String tableSchema() {
        return

            "package_name TEXT DEFAULT ''," +
            "s_orgcode TEXT DEFAULT ''," +
            "APP_SEQ_DEFAULT TEXT DEFAULT ''," +
            "APP_ICON_LINK TEXT DEFAULT ''," +
            "APP_ICON_RESOURCE_ID INTEGER DEFAULT 0," +
            "APP_ICON_IMAGE_GID TEXT DEFAULT ''," +
            "APP_NAME_CAPTION TEXT DEFAULT ''," +
            "APP_RESPONSE_TO TEXT DEFAULT ''," +
            "APP_RESPONSE_DETAILS TEXT DEFAULT ''," +
            "APP_PLAY_STORE_LINK TEXT DEFAULT ''," +
            "APP_CODE TEXT DEFAULT ''," +
            "APP_USED_SEQ INTEGER DEFAULT 0," +
            "s_create_timestamp TEXT DEFAULT ''," +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT " +
        ")";

    }

}
