/*
 * Keeps a SQLite table of recently active users, with one row per package, org code and
 * account-or-contact id, each stamped with a last access time in milliseconds. recordUserAccess
 * inserts or refreshes a row, but only when strict host checking is on in preferences or for that
 * user. takeStaleActiveUsers hands back up to ten rows untouched for over a minute and pushes
 * their stamps into the future, so the same rows are not returned again at once. Table creation
 * and upgrades both go through AccountSyncHelper with one shared column list.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import java.util.ArrayList;

class UserActiveDbHelper extends SQLiteOpenHelper {
    private final String dbName = "dbUserActive";
    private Context context;

    /**
     * Column list for TB_USER_ACTIVE, shared by onCreate and the alter path of onUpgrade so both
     * build the same columns.
     */
    private String getTableSchema() {

        String sTableSchema = "package_name TEXT DEFAULT '',s_orgcode TEXT DEFAULT '',s_cuacc TEXT DEFAULT '',s_contact_id TEXT DEFAULT '',LAST_ACCESS_TIME INTEGER DEFAULT 0";
        sTableSchema += ",_id INTEGER PRIMARY KEY AUTOINCREMENT )";

        return sTableSchema;
    }

    UserActiveDbHelper(Context context) {
        // The database file is "user_log" at schema version 1, and raising that version number is
        // what triggers onUpgrade.
        super(context, "user_log", null, 1);
        this.context = context;
    }

    ArrayList<ContentValues> takeStaleActiveUsers() {

        long currentTimeMS = System.currentTimeMillis();
        // A row is stale when its last access is more than 60 seconds old; e.g. at now = 1,000,000
        // ms the cutoff is 940,000, so a row stamped 939,999 qualifies.
        long staleTime = currentTimeMS-60000;

        String whereClause = "LAST_ACCESS_TIME <? ";
        String[] whereArgs = { String.valueOf(staleTime)};
        String sortBy = "LAST_ACCESS_TIME";

        ArrayList<ContentValues> staleUsers = new ArrayList<ContentValues>();

        SQLiteDatabase dbInstance = this.getWritableDatabase();

        // All columns are read, oldest access first, with at most 10 rows per call, so a larger
        // backlog drains over several calls.
        Cursor mCursor = dbInstance.query("TB_USER_ACTIVE", null,whereClause, whereArgs, null, null, sortBy, "10");

        if (mCursor!=null) {

            if (mCursor.moveToFirst()) {
                do {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(mCursor, cv);
                    staleUsers.add(cv);
                } while (mCursor.moveToNext());
            }

            mCursor.close();

        }

        // The returned rows are pushed ahead by 30 minutes, or 60 on first run; e.g. at now =
        // 1,000,000 ms a 30-minute push stores 2,800,000, keeping those rows out of the stale set
        // until a minute after that time.
        long extraTime = 30;
        if (AppState.firstRunFlag)
            extraTime = 60;

        extraTime = extraTime * 60000;

        ContentValues newAccessTime = new ContentValues();
        newAccessTime.put("LAST_ACCESS_TIME", currentTimeMS+extraTime);

        for (ContentValues user: staleUsers) {
            // Each row is matched by the _id copied from the query result, so the update touches
            // exactly the rows being returned.
            dbInstance.update("TB_USER_ACTIVE", newAccessTime, BaseColumns._ID+" =? ",  new String[] { user.getAsString(BaseColumns._ID)});
        }

        // The returned list holds ContentValues built from the cursor, so it stays usable after
        // the database is closed.
        dbInstance.close();

        return staleUsers;
    }


    /**
     * src is used only to label the lookup passed to AppLogger and does not affect which row is
     * written.
     */
    void recordUserAccess(String src, ContentValues userData) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        boolean _use_stric_chk = sharedPref.getBoolean("PREF_USE_LOCAL_HOST_LOCK", false);
        // Tracking happens only when the global PREF_USE_LOCAL_HOST_LOCK preference is on or the
        // user data carries USER_STRICT_CHECK_HOST equal to "1"; otherwise nothing is written.
        _use_stric_chk = (_use_stric_chk) || "1".equals(userData.getAsString("USER_STRICT_CHECK_HOST"));

        if (!_use_stric_chk) return;

        // Package name and org code are required, and null or empty values return without writing.
        // A missing contact id or account becomes "" and both are trimmed.
        String userPackageName = userData.getAsString("package_name");
        if (userPackageName==null)
            return;

        if (userPackageName.isEmpty())
            return;

        String userOrgCode = userData.getAsString("s_orgcode");
        if (userOrgCode==null)
            return;

        if (userOrgCode.isEmpty())
            return;

        String userContactID = userData.getAsString("s_contact_id");
        if (userContactID==null)
            userContactID = "";

        userContactID = userContactID.trim();

        String userCUACC = userData.getAsString("s_cuacc");
        if (userCUACC==null)
            userCUACC = "";

        userCUACC = userCUACC.trim();
        // AppLogger picks which column keys the row and which id value fills it; an empty id or
        // the not-specified marker stops the write before the database is opened.
        String keyColumnName = AppLogger.pickAccountKey(src+"->InsertIfNotFound", userCUACC, userContactID);
        String userId = AppLogger.whichUserId("InsertIfNotFound", userCUACC, userContactID);
        if (userId.isEmpty()) return;
        if ("U_R_NOT_SPECIFIED_CUACC_OR_CONID".equals(userId)) return;

        SQLiteDatabase dbInstance = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("package_name", userPackageName);
        values.put("s_orgcode", userOrgCode);
        values.put("s_cuacc", userCUACC);
        values.put("s_contact_id", userContactID);
        values.put("LAST_ACCESS_TIME", System.currentTimeMillis());

        // All three columns compare without case, so "ABC" and "abc" match the same row. The key
        // column name comes from AppLogger, while the values are bound as arguments.
        String whereClause = keyColumnName+" =?  COLLATE NOCASE AND package_name =?  COLLATE NOCASE AND s_orgcode =?  COLLATE NOCASE ";
        String[] whereArgs = {userId, userPackageName, userOrgCode};
        long numActiveUserRow = DatabaseUtils.queryNumEntries(dbInstance,"TB_USER_ACTIVE",whereClause, whereArgs);

        // With no matching row a new one is inserted, and removing _id lets AUTOINCREMENT assign
        // it. An insert failure goes to the team log instead of being thrown, and any existing
        // matching rows are updated in place with the current time.
        if (numActiveUserRow==0){
            try {
                values.remove(BaseColumns._ID);
                dbInstance.insertOrThrow("TB_USER_ACTIVE", null, values);
            }
            catch(Exception ex) {
                AccountSyncHelper helper =    new AccountSyncHelper();
                helper.writeTeamLog(false, this.context, true, "msg_team_1", "dbUserActive.updateUserAccess", " ", true, 0L, null, "", -9, -9);
            }
        }
        else  {

            dbInstance.update("TB_USER_ACTIVE", values, whereClause, whereArgs);

        }

        dbInstance.close();

    }


    private void seedData(SQLiteDatabase dbInstance) {
    }

    /**
     * Builds TB_USER_ACTIVE through recreateTable and calls seedData only when the table ends up
     * with no rows.
     */
    @Override
    public void onCreate(SQLiteDatabase dbInstance) {

        String tableSchema = getTableSchema();

        AccountSyncHelper helper =    new AccountSyncHelper();
        helper.recreateTable(dbInstance, "TB_USER_ACTIVE", tableSchema);

        long rowCount = DatabaseUtils.queryNumEntries(dbInstance,"TB_USER_ACTIVE", null, null);
        if (rowCount==0)
            seedData(dbInstance);


    }

    @Override
    public void onUpgrade(SQLiteDatabase dbInstance, int oldVersion, int newVersion) {

        // An even target version drops the table, while an odd one passes the schema to alterTable
        // first. Both paths then run onCreate; e.g. upgrading to version 2 drops and rebuilds, and
        // upgrading to 3 alters and then rebuilds.
        if ((newVersion%2)==0)
            dbInstance.execSQL("DROP TABLE IF EXISTS TB_USER_ACTIVE");

        else {

            String tableSchema = getTableSchema();
            AccountSyncHelper helper =    new AccountSyncHelper();
            helper.alterTable(dbInstance, "TB_USER_ACTIVE", tableSchema);

        }

        onCreate(dbInstance);

    }

}
