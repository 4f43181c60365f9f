/*
 * Keeps an on-device SQLite database named glookup_db with three lookup tables, keyed by barcode,
 * product category name or keyword, that each pair a key with an account code and its accounting
 * attributes, and fills them with built-in Thai rows. onCreate builds each table through
 * AccountSyncHelper.recreateTable and, when a table is empty, seedTable collects rows from the
 * addBarcodeRow, addCategoryRow and addKeywordRow builders and passes them to runUpsertTask, which
 * runs upsertAccountRows inside a RetryTask. upsertAccountRows fills defaults into each row, tags
 * it as client or server, and then updates, replaces or inserts it, matching on the table's key
 * column together with acc_code_list. Two pieces of shared state link these steps: seedDatabase
 * lets the upsert write through the database handed to onCreate, and the static seedInProgress
 * flag is raised during an upsert pass and read by the retry task and by vacuumIfDue.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The flags below marked static are shared by every instance in the process, so a pass started
 * through one helper is visible to all others.
 */
class AccountCodeDbHelper extends SQLiteOpenHelper {
    private final boolean hasBarcodeTable = true;
    private final boolean hasCategoryTable = true;
    private final boolean hasKeywordTable = true;
    private final boolean legacyMode = false;
    private final String labelText01 = "อุปโภคบริโภค";
    private final String labelText02 = "อาหาร";
    private final String labelText03 = "อาหารสด";
    private final String labelText04 = "อาหารปรุงสำเร็จ";
    private final String labelText05 = "อาหารกึ่งสำเร็จรูป";
    private final String labelText06 = "ของใช้สำนักงาน";
    private final String labelText07 = "บริการทำความสะอาด";
    private final String labelText08 = "บริการส่งของ";
    private final String labelText09 = "รถเช่า";
    private final String labelText10 = "โรงแรม";
    private final String labelText11 = "ที่พัก";
    private final String labelText12 = "ที่เที่ยว";
    private final String labelText13 = "สถานที่ท่องเที่ยว";
    private final String labelText14 = "บริการเสริมสวย";
    private final String labelText15 = "บ้านเช่า";
    private final String labelText16 = "ห้องเช่า";
    private final String labelText17 = "อพาร์ทเมนท์";
    private final String labelText18 = "ทำบัญชี";
    private final String labelText19 = "ที่ปรึกษาธุรกิจ";
    private final String labelText20 = "ที่ปรึกษาการตลาด";
    private final String labelText21 = "ที่ปรึกษากฏหมาย";
    private final String labelText22 = "เครื่องสำอาง";
    private final String labelText23 = "อุปกรณ์ทางการแพทย์";
    private final String labelText24 = "พืชผลทางการเกษตร";
    private final String labelText25 = "ผลิตภัณฑ์พื้นบ้าน";
    private final String labelText26 = "อาหารเสริม";
    private final String labelText27 = "วัสดุก่อสร้าง";
    private final String labelText28 = "อุปกรณ์แต่งสวน";
    private final String labelText29 = "อุปกรณ์แต่งบ้าน";
    private final String labelText30 = "บริการทำความสะอาด";
    private final String labelText31 = "เครื่องใช้ไฟฟ้า";
    private final String labelText32 = "เครื่องใช้ภายในบ้าน";
    private final String[] businessTypeCodes = new String[]{"company", "business", "gprod"};
    private String prodAccCodeResult = "prod_acc_code_result";
    private boolean reservedFlag = false;
    private boolean extraFlag = false;
    private static boolean firstRun = true;
    /**
     * True only while upsertAccountRows is looping over its rows; vacuumIfDue returns early while
     * it is set, and the RetryTask built in runUpsertTask reports it from isComplete.
     */
    private static boolean seedInProgress = false;
    private Context appContext;
    /**
     * Non-null only during seedTable, where it holds the database given to onCreate; at all other
     * times upsertAccountRows opens its own handle with getWritableDatabase.
     */
    private SQLiteDatabase seedDatabase;

    AccountCodeDbHelper(Context context) {
        // Schema version 16 is even, and onUpgrade uses the parity of the target version to choose
        // between dropping and altering the tables.
        super(context, "glookup_db", null, 16);
        appContext = context;
        firstRun = false;
    }

    private int upsertAccountRows(String source, ContentValues contentValues, ArrayList<ContentValues> rows) {
        String keyColumn;
        String tableName;
        // Selects which table the rows go to; if the key is absent this is null, and a switch on a
        // null String throws NullPointerException before any table is touched.
        String commonTableName = contentValues.getAsString("s_common_tabname");
        // Map the common table name to its local table and key column
        switch (commonTableName) {
            case "prod_category_acc":
                tableName = "tb_category2acc";
                keyColumn = "s_single_prod_category_each_lang";
                break;
            case "prod_barcode_acc":
                tableName = "tb_barcode2acc";
                keyColumn = "s_gprod_barcode";
                break;
            case "prod_keyword_acc":
                tableName = "tb_keyword2acc";
                keyColumn = "s_prod_acc_entry_keyword";
                break;
            default:
                // An unknown table name writes nothing and returns the same 1 that a completed
                // pass returns, so callers cannot tell the two cases apart.
                return 1;
        }
        // Opened before the flag is set: a first open seeds through runUpsertTask, which skips
        // while seedInProgress is true.
        SQLiteDatabase writableDatabase = seedDatabase != null ? seedDatabase : getWritableDatabase();
        // The flag is cleared only after the loop finishes, so an exception thrown for any row,
        // such as a non-numeric count, leaves the method with the flag still set.
        seedInProgress = true;
        AppLogger appLogger = new AppLogger();
        int i = 0;
        // Rows are handled one at a time and each is committed as it goes, so a later row with the
        // same key and account code sees the row written just before it.
        while (i < rows.size()) {
            boolean singleMatch = false;
            ContentValues inputRow = rows.get(i);
            // The query uses limit "1" only to read the table's column names; it runs again for
            // every row and returns columns even when the table is empty.
            Cursor cursor = writableDatabase.query(tableName, null, null, null, null, null, null, "1");
            String[] columnNames = cursor.getColumnNames();
            cursor.close();
            // The input row and the table's columns go to pickValues, and only the ContentValues
            // it returns are used from here on; a null or empty result skips the row.
            ContentValues picked = appLogger.pickValues(columnNames, inputRow);
            // A row is skipped without any error unless the key column, acc_code_list,
            // acc_code_in_level and s_acc_doc_type are all present and non-empty.
            if (picked != null) {
                if (picked.size() != 0) {
                    String keyValue = picked.getAsString(keyColumn);
                    if (keyValue != null) {
                        if (!keyValue.isEmpty()) {
                            String accCodeList = picked.getAsString("acc_code_list");
                            if (accCodeList != null) {
                                if (!accCodeList.isEmpty()) {
                                    String accCodeInLevel = picked.getAsString("acc_code_in_level");
                                    if (accCodeInLevel != null) {
                                        if (!accCodeInLevel.isEmpty()) {
                                            String accDocType = picked.getAsString("s_acc_doc_type");
                                            if (accDocType != null) {
                                                if (!accDocType.isEmpty()) {
                                                    // A missing response target is stored as an empty
                                                    // string, not left out, so an update clears any
                                                    // target the existing row had.
                                                    String responseTo = picked.getAsString("s_acc_response_to");
                                                    if (responseTo == null) {
                                                        responseTo = "";
                                                    }
                                                    picked.put("s_acc_response_to", responseTo);
                                                    String language = picked.getAsString("s_language");
                                                    // Language defaults to "th" when missing or empty
                                                    // and is otherwise trimmed, so " en " is stored as
                                                    // "en".
                                                    if (language == null || language.isEmpty()) {
                                                        language = "th";
                                                    }
                                                    picked.put("s_language", language.trim());
                                                    String expertConfirmed = picked.getAsString("s_expert_confirmed_acc_code");
                                                    // Only the exact string "1" survives; any other
                                                    // value, for example "yes", "0" or " 1", is stored
                                                    // as an empty string. The next flag follows the same
                                                    // rule.
                                                    if (expertConfirmed == null || !"1".equals(expertConfirmed)) {
                                                        expertConfirmed = "";
                                                    }
                                                    picked.put("s_expert_confirmed_acc_code", expertConfirmed);
                                                    String expertConfOnlyThis = picked.getAsString("s_expert_conf_acc_only_this");
                                                    if (expertConfOnlyThis == null || !"1".equals(expertConfOnlyThis)) {
                                                        expertConfOnlyThis = "";
                                                    }
                                                    picked.put("s_expert_conf_acc_only_this", expertConfOnlyThis);
                                                    String onlyConfCount = picked.getAsString("this_acc_code_only_conf_count");
                                                    // Counts and prices default to "0" when missing or
                                                    // empty and otherwise go through Integer.parseInt,
                                                    // so "007" is stored as "7" while "7.5" or " 7"
                                                    // throws NumberFormatException, which nothing here
                                                    // catches.
                                                    if (onlyConfCount == null || onlyConfCount.isEmpty()) {
                                                        onlyConfCount = "0";
                                                    } else {
                                                        onlyConfCount = String.valueOf(Integer.parseInt(onlyConfCount));
                                                    }
                                                    picked.put("this_acc_code_only_conf_count", onlyConfCount);
                                                    String confCount = picked.getAsString("this_acc_code_conf_count");
                                                    if (confCount == null || confCount.isEmpty()) {
                                                        confCount = "0";
                                                    } else {
                                                        confCount = String.valueOf(Integer.parseInt(confCount));
                                                    }
                                                    picked.put("this_acc_code_conf_count", confCount);
                                                    String minPrice = picked.getAsString("s_acc_range_min_price");
                                                    if (minPrice == null || minPrice.isEmpty()) {
                                                        minPrice = "0";
                                                    } else {
                                                        minPrice = String.valueOf(Integer.parseInt(minPrice));
                                                    }
                                                    picked.put("s_acc_range_min_price", minPrice);
                                                    String maxPrice = picked.getAsString("s_acc_range_max_price");
                                                    if (maxPrice == null || maxPrice.isEmpty()) {
                                                        maxPrice = "0";
                                                    } else {
                                                        maxPrice = String.valueOf(Integer.parseInt(maxPrice));
                                                    }
                                                    picked.put("s_acc_range_max_price", maxPrice);
                                                    String sumConfCount = picked.getAsString("sum_acc_code_conf_count");
                                                    if (sumConfCount == null || sumConfCount.isEmpty()) {
                                                        sumConfCount = "0";
                                                    } else {
                                                        sumConfCount = String.valueOf(Integer.parseInt(sumConfCount));
                                                    }
                                                    picked.put("sum_acc_code_conf_count", sumConfCount);
                                                    // Only the exact source "client" gives save_by
                                                    // client and send_status "50", which matches the
                                                    // schema default; any other source, including
                                                    // null-free values like "Client", is recorded as
                                                    // server with send_status "70".
                                                    if (source.equals("client")) {
                                                        picked.put("save_by", "client");
                                                        picked.put("send_status", "50");
                                                    } else {
                                                        picked.put("save_by", "server");
                                                        picked.put("send_status", "70");
                                                    }
                                                    // The ContentValues returned by removeNullValues is
                                                    // what gets inserted or updated; picked itself is
                                                    // still used above for the key values.
                                                    ContentValues removedNullValues = AppLogger.removeNullValues(picked);
                                                    // Rows match on the key and account code together,
                                                    // so for the barcode seed "5111111111" with
                                                    // "5O_off_rental_exp" is one key, and a second code
                                                    // for the same barcode becomes a separate row.
                                                    String whereClause = keyColumn + " =? AND acc_code_list =? ";
                                                    String[] whereArgs = {keyValue, accCodeList};
                                                    Long matchCount = Long.valueOf(DatabaseUtils.queryNumEntries(writableDatabase, tableName, whereClause, whereArgs));
                                                    // Exactly one match updates that row in place; no
                                                    // match inserts; two or more matches are all deleted
                                                    // and then a single new row is inserted.
                                                    if (matchCount.longValue() == 1) {
                                                        singleMatch = true;
                                                    } else if (matchCount.longValue() > 1) {
                                                        // Duplicates: drop them all and insert a fresh row
                                                        writableDatabase.delete(tableName, whereClause, whereArgs);
                                                        AccountSyncHelper.incrementCounter(appContext, "glookup_db", tableName);
                                                    }
                                                    // The update reuses the same key-and-code condition,
                                                    // so it only ever changes the one row counted above.
                                                    if (singleMatch) {
                                                        writableDatabase.update(tableName, removedNullValues, keyColumn + " =? AND acc_code_list =? ", new String[]{keyValue, accCodeList});
                                                    } else {
                                                        try {
                                                            // SQLiteDatabase.insert returns -1 when it fails; in
                                                            // that case, and when a constraint exception is
                                                            // thrown, the free space of the app's files
                                                            // directory is read and passed to formatByteSize,
                                                            // the row is not written, and the loop moves on.
                                                            if (((int) writableDatabase.insert(tableName, null, removedNullValues)) <= 0) {
                                                                long freeSpace = new File(appContext.getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
                                                                new AccountSyncHelper().formatByteSize(freeSpace);
                                                            } else {
                                                                // Called only after a successful insert; a plain
                                                                // update does not call it.
                                                                AccountSyncHelper.incrementCounter(appContext, "glookup_db", tableName);
                                                            }
                                                        } catch (SQLiteConstraintException e) {
                                                            long freeSpace = new File(appContext.getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
                                                            new AccountSyncHelper().formatByteSize(freeSpace);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            i++;
        }
        seedInProgress = false;
        // Reached only when every row has been processed without an exception.
        return 1;
    }

    /**
     * Builds the built-in rows for one lookup table and upserts them as "client" rows. An unknown
     * table name seeds nothing. Seeding writes through the database passed in.
     */
    private void seedTable(SQLiteDatabase database, String tableName) {
        // The three name checks are separate ifs, so exactly one block runs for a known table name
        // and none runs for an unknown one, but seedDatabase is still set and cleared.
        ArrayList rows;
        // Must be set before any runUpsertTask call: inside onCreate, calling getWritableDatabase
        // again is rejected by SQLiteOpenHelper as a recursive call, so the upsert has to write
        // through this handle.
        seedDatabase = database;
        ContentValues contentValues = new ContentValues();
        if ("tb_category2acc".equals(tableName)) {
            rows = new ArrayList();
            // Category rows pass the label text as the category name and an empty business-type
            // list. Argument order follows addCategoryRow: list, name, business list, icode,
            // account code, level.
            addCategoryRow(rows, labelText05, "", "FinishedFood", "5O_emp_benefit_exp", "business");
            addCategoryRow(rows, labelText06, "", "OfficeSupply", "5O_off_exp", "business");
            addCategoryRow(rows, labelText07, "", "CleaningService", "5O_off_exp", "business");
            addCategoryRow(rows, labelText08, "", "DeliveryService1", "5O_off_exp", "business");
            addCategoryRow(rows, labelText09, "", "CarRent", "5V_car_rental_exp", "business");
            addCategoryRow(rows, labelText10, "", "Hotel", "5O_off_exp", "business");
            addCategoryRow(rows, labelText15, "", "HouseRent", "5O_emp_benefit_exp", "business");
            addCategoryRow(rows, labelText16, "", "RoomRent", "5O_emp_benefit_exp", "business");
            addCategoryRow(rows, labelText17, "", "Apartment", "5O_emp_benefit_exp", "business");
            addCategoryRow(rows, labelText18, "", "BookKeeping", "5O_off_exp", "business");
            addCategoryRow(rows, labelText19, "", "BusConsult", "5O_off_exp", "business");
            addCategoryRow(rows, labelText20, "", "MktConsult", "5O_off_exp", "business");
            addCategoryRow(rows, labelText21, "", "LawConsult", "5O_off_exp", "business");
            addCategoryRow(rows, labelText22, "", "Cosmetics", "5O_emp_benefit_exp", "business");
            addCategoryRow(rows, labelText23, "", "MedicalDevice", "5O_emp_benefit_exp", "business");
            addCategoryRow(rows, labelText24, "", "Agri", "6F_direct_rm", "business");
            addCategoryRow(rows, labelText26, "", "FoodSup", "6F_direct_rm", "business");
            addCategoryRow(rows, labelText27, "", "ConstructMat", "1O_building_maintain", "business");
            addCategoryRow(rows, labelText28, "", "GardeningTools", "1O_building_maintain", "business");
            addCategoryRow(rows, labelText29, "", "HomeDecor", "1O_building_maintain", "business");
            // This reuses the same category label as an earlier row but with a different account
            // code, so the two rows have different keys and are both kept.
            addCategoryRow(rows, labelText07, "", "CleaningEquib", "5O_off_supply_use_exp", "business");
            addCategoryRow(rows, labelText31, "", "Electronic", "1O_building_maintain", "business");
            addCategoryRow(rows, labelText32, "", "HomeAppliances", "5O_off_supply_use_exp", "business");
            // Tells upsertAccountRows which table and key column to use; without it the switch
            // would not find a table.
            contentValues.put("s_common_tabname", "prod_category_acc");
            // Seeded rows are passed as "client", so they are stored with save_by client and
            // send_status "50".
            runUpsertTask("client", contentValues, rows);
        }
        if ("tb_keyword2acc".equals(tableName)) {
            rows = new ArrayList();
            // Argument order is list, business list, keyword, account code, response target,
            // level; the business-type list is always empty and the level is "business".
            addKeywordRow(rows, "", "ค่าเช่า", "5O_off_rental_exp", "office", "business");
            addKeywordRow(rows, "", "ค่าเช่ารถ", "5V_car_rental_exp", "office", "business");
            // This has the same keyword and account code as the row before, so during seeding it
            // matches that row and updates it, leaving one row whose response target is "fact".
            addKeywordRow(rows, "", "ค่าเช่ารถ", "5V_car_rental_exp", "fact", "business");
            addKeywordRow(rows, "", "น้ำประปา", "5O_water_util_exp", "office", "business");
            addKeywordRow(rows, "", "เครื่องใช้สำนักงาน", "5O_off_stationary_exp", "office", "business");
            addKeywordRow(rows, "", "ประกันภัย", "5O_off_insur_exp", "office", "business");
            addKeywordRow(rows, "", "ประกันภัย", "5O_car_insur_exp", "office", "business");
            // A keyword may be mapped to two account codes; because matching uses the account code
            // too, each pair is kept as its own row.
            addKeywordRow(rows, "", "เบี้ยประกัน", "5O_off_insur_exp", "office", "business");
            addKeywordRow(rows, "", "เบี้ยประกัน", "5O_car_insur_exp", "office", "business");
            addKeywordRow(rows, "", "ค่าขนส่ง", "5V_transport_exp", "office", "business");
            addKeywordRow(rows, "", "ค่ายานพาหนะ", "5V_transport_exp", "office", "business");
            addKeywordRow(rows, "", "ค่าส่งของ", "5V_transport_exp", "office", "business");
            addKeywordRow(rows, "", "ค่าขนของ", "5V_transport_exp", "office", "business");
            addKeywordRow(rows, "", "ค่ามอเตอร์ไซค์", "5V_transport_exp", "office", "business");
            addKeywordRow(rows, "", "รถรับจ้าง", "5V_transport_exp", "office", "business");
            addKeywordRow(rows, "", "ค่า messenger", "5V_transport_exp", "office", "business");
            // These two rows repeat an earlier keyword and code pair exactly, so they update the
            // rows already written instead of adding new ones.
            addKeywordRow(rows, "", "เบี้ยประกัน", "5O_off_insur_exp", "office", "business");
            addKeywordRow(rows, "", "เบี้ยประกัน", "5O_car_insur_exp", "office", "business");
            addKeywordRow(rows, "", "ค่าโฆษณา", "5N_mkt_exp", "office", "business");
            addKeywordRow(rows, "", "ค่าสัมมนา", "5N_mkt_exp", "office", "business");
            addKeywordRow(rows, "", "ทำบุญ", "5N_donation_exp", "office", "business");
            addKeywordRow(rows, "", "บริจาค", "5N_donation_exp", "office", "business");
            addKeywordRow(rows, "", "ค่าอาหาร", "5O_emp_benefit_exp", "office", "business");
            addKeywordRow(rows, "", "ค่าน\u0e49\u0e33มันรถ", "5O_emp_benefit_exp", "office", "business");
            addKeywordRow(rows, "", "ค่ารถ", "5O_emp_benefit_exp", "office", "business");
            addKeywordRow(rows, "", "ค่ารักษาพยาบาล", "5O_emp_benefit_exp", "office", "business");
            addKeywordRow(rows, "", "ค่าแท\u0e4aกซี่", "5O_emp_benefit_exp", "office", "business");
            addKeywordRow(rows, "", "ที่ดิน", "1O_land", "office", "business");
            addKeywordRow(rows, "", "ค่าปรับปรุงที่ดิน", "1O_land_maintain", "office", "business");
            addKeywordRow(rows, "", "ถมดิน", "1O_land_maintain", "office", "business");
            addKeywordRow(rows, "", "อาคาร", "1O_building", "office", "business");
            addKeywordRow(rows, "", "โรงงาน", "1O_building", "office", "business");
            addKeywordRow(rows, "", "คลังสินค้า", "1O_building", "office", "business");
            addKeywordRow(rows, "", "ค่าซ่อมอาคาร", "1O_building_maintain", "office", "business");
            addKeywordRow(rows, "", "ค่าซ่อมโรงงาน", "1O_building_maintain", "office", "business");
            addKeywordRow(rows, "", "ค่าซ่อมอาคารคลังสินค้า", "1O_building_maintain", "office", "business");
            addKeywordRow(rows, "", "เครื่องจักร", "1O_equib", "office", "business");
            addKeywordRow(rows, "", "อุปกรณ์สำนักงาน", "1O_equib", "office", "business");
            addKeywordRow(rows, "", "อุปกรณ์", "1O_equib", "office", "business");
            addKeywordRow(rows, "", "แอร์", "1O_equib", "office", "business");
            addKeywordRow(rows, "", "เครื่องปรับอากาศ", "1O_equib", "office", "business");
            addKeywordRow(rows, "", "รถ", "1O_equib", "office", "business");
            addKeywordRow(rows, "", "ค่าซ่อม", "1O_equib_maintain", "office", "business");
            addKeywordRow(rows, "", "ค่าซ่อมเครื่องจักร", "1O_equib_maintain", "office", "business");
            // The response target here is one comma-joined string, stored exactly as given and not
            // split into separate rows.
            addKeywordRow(rows, "", "รถยนต์", "1V_car_asset", "office,fact", "business");
            addKeywordRow(rows, "", "รถกระบะ", "1V_car_asset", "office,fact", "business");
            addKeywordRow(rows, "", "รถบรรทุก", "1V_car_asset", "office,fact", "business");
            addKeywordRow(rows, "", "เครื่องคอม", "1O_computer", "office", "business");
            addKeywordRow(rows, "", "คอมพิวเตอร์", "1O_computer", "office", "business");
            contentValues.put("s_common_tabname", "prod_keyword_acc");
            runUpsertTask("client", contentValues, rows);
        }
        if ("tb_barcode2acc".equals(tableName)) {
            rows = new ArrayList();
            // Barcode rows use the same argument order as keyword rows, with a barcode string as
            // the key.
            addBarcodeRow(rows, "", "5111111111", "5O_off_rental_exp", "office", "business");
            addBarcodeRow(rows, "", "5211111111", "5V_car_rental_exp", "office", "business");
            addBarcodeRow(rows, "", "5311111111", "5V_car_rental_exp", "fact", "business");
            addBarcodeRow(rows, "", "5411111111", "5O_water_util_exp", "office", "business");
            addBarcodeRow(rows, "", "5511111111", "5O_off_stationary_exp", "office", "business");
            addBarcodeRow(rows, "", "1111111111", "1O_land", "office", "business");
            contentValues.put("s_common_tabname", "prod_barcode_acc");
            runUpsertTask("client", contentValues, rows);
        }
        // Cleared so that later calls from outside onCreate open their own database through
        // getWritableDatabase.
        seedDatabase = null;
    }

    /**
     * Argument order is list, business list, barcode, account code, response target, level.
     * Every seeded row is Thai with document type "p0".
     */
    private void addBarcodeRow(ArrayList<ContentValues> rows, String businessTypeList, String barcode, String accCode, String responseTo, String level) {
        // Seed rows carry no counts, prices or expert flags, so upsertAccountRows fills the counts
        // and prices with "0" and the flags with "".
        ContentValues contentValues = new ContentValues();
        contentValues.put("s_language", "th");
        contentValues.put("s_gprod_barcode", barcode);
        contentValues.put("acc_code_in_level", level);
        contentValues.put("s_acc_doc_type", "p0");
        contentValues.put("s_acc_response_to", responseTo);
        contentValues.put("acc_code_list", accCode);
        contentValues.put("s_acc_for_business_type_lang_list", businessTypeList);
        rows.add(contentValues);
    }

    /**
     * Response target is fixed to "office". Argument order is list, category name, business list,
     * icode, account code, level.
     */
    private void addCategoryRow(ArrayList<ContentValues> rows, String categoryName, String businessTypeList, String icode, String accCode, String level) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("s_language", "th");
        contentValues.put("s_single_prod_category_each_lang", categoryName);
        contentValues.put("prod_category_icode", icode);
        contentValues.put("acc_code_in_level", level);
        contentValues.put("s_acc_doc_type", "p0");
        contentValues.put("s_acc_response_to", "office");
        contentValues.put("acc_code_list", accCode);
        contentValues.put("s_acc_for_business_type_lang_list", businessTypeList);
        rows.add(contentValues);
    }

    /**
     * Argument order is list, business list, keyword, account code, response target, level; unlike
     * addCategoryRow, the response target is passed in.
     */
    private void addKeywordRow(ArrayList<ContentValues> rows, String businessTypeList, String keyword, String accCode, String responseTo, String level) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("s_language", "th");
        contentValues.put("s_prod_acc_entry_keyword", keyword);
        contentValues.put("acc_code_in_level", level);
        contentValues.put("s_acc_doc_type", "p0");
        contentValues.put("s_acc_response_to", responseTo);
        contentValues.put("acc_code_list", accCode);
        contentValues.put("s_acc_for_business_type_lang_list", businessTypeList);
        rows.add(contentValues);
    }

    /**
     * Returns at once while an upsert pass holds seedInProgress; otherwise it opens the database
     * and sometimes runs VACUUM.
     */
    void vacuumIfDue() {
        if (seedInProgress) {
            return;
        }
        new AccountSyncHelper();
        // The database is opened even on the calls that skip VACUUM.
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // Vacuum on roughly one call in four
        if (((int) (Math.random() * 100.0d)) % 4 == 0) {
            writableDatabase.execSQL("VACUUM");
        }
    }

    /**
     * Creates the three lookup tables through recreateTable, each with its own schema. Each table is
     * seeded only when it is empty, so a rerun from onUpgrade does not duplicate rows that
     * survived an in-place alter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
        // Each table is created and, if it is empty, seeded before the next table is created, in
        // the order barcode, category, keyword.
        accountSyncHelper.recreateTable(db, "tb_barcode2acc", barcodeSchema());
        if (DatabaseUtils.queryNumEntries(db, "tb_barcode2acc", null, null) == 0) {
            seedTable(db, "tb_barcode2acc");
        }
        accountSyncHelper.recreateTable(db, "tb_category2acc", categorySchema());
        if (DatabaseUtils.queryNumEntries(db, "tb_category2acc", null, null) == 0) {
            seedTable(db, "tb_category2acc");
        }
        accountSyncHelper.recreateTable(db, "tb_keyword2acc", keywordSchema());
        if (DatabaseUtils.queryNumEntries(db, "tb_keyword2acc", null, null) == 0) {
            seedTable(db, "tb_keyword2acc");
        }
    }

    /**
     * Rows that survive an alter keep their values, and onCreate at the end only seeds tables that
     * are empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Even target versions drop the tables, odd ones alter them in place
        if (newVersion % 2 == 0) {
            db.execSQL("DROP TABLE IF EXISTS tb_barcode2acc");
        } else {
            new AccountSyncHelper().alterTable(db, "tb_barcode2acc", barcodeSchema());
        }
        if (newVersion % 2 == 0) {
            db.execSQL("DROP TABLE IF EXISTS tb_category2acc");
        } else {
            new AccountSyncHelper().alterTable(db, "tb_category2acc", categorySchema());
        }
        if (newVersion % 2 == 0) {
            db.execSQL("DROP TABLE IF EXISTS tb_keyword2acc");
        } else {
            new AccountSyncHelper().alterTable(db, "tb_keyword2acc", keywordSchema());
        }
        // The company category table is altered on every upgrade whatever the parity, and onCreate
        // does not create or seed it.
        new AccountSyncHelper().alterTable(db, "TB_GCOMPANY_CATEGORY", companyCategorySchema());
        // Upgrading to version 16 from any older version takes the even branch, so all three
        // tables are dropped, then recreated and seeded again by this call.
        onCreate(db);
    }

    /**
     * Returns 0 whatever the retry task or the upsert produced; callers get no sign of how many
     * rows were written.
     */
    int runUpsertTask(final String source, final ContentValues contentValues, final ArrayList<ContentValues> rows) {
        // The RetryTask is created with 60 and an empty string and run at once; what those
        // arguments control is up to RetryTask.
        new RetryTask(60, "") {
            @Override
            void onRetryLimit() {
                // Clearing the flag when the retry limit is reached lets vacuumIfDue and later
                // passes run again.
                AccountCodeDbHelper.seedInProgress = false;
            }

            @Override
            boolean isComplete() {
                // Reports the shared static flag, so a pass started by any instance affects what
                // this task sees.
                return AccountCodeDbHelper.seedInProgress;
            }

            @Override
            int performStep() {
                // Each step runs one full pass over all rows against the same table and source.
                return AccountCodeDbHelper.this.upsertAccountRows(source, contentValues, rows);
            }
        }.run();
        return 0;
    }

    /**
     * Every column is TEXT with an empty default except send_status, which defaults to '50', and
     * the autoincrement _id; counts and prices are therefore stored as strings like "0".
     */
    private String barcodeSchema() {
        return "save_by TEXT DEFAULT '',s_gprod_group_code_lower TEXT DEFAULT '',s_gprod_group_code TEXT DEFAULT '',s_gprod_group_hashtag TEXT DEFAULT '',s_prod_name_in_level TEXT DEFAULT '',s_prod_category_list_each_lang TEXT DEFAULT '',s_language TEXT DEFAULT '',s_expert_confirmed_acc_code TEXT DEFAULT '',s_expert_conf_acc_only_this TEXT DEFAULT '',this_acc_code_only_conf_count TEXT DEFAULT '',this_acc_code_conf_count TEXT DEFAULT '',sum_acc_code_conf_count TEXT DEFAULT '',s_gprod_barcode TEXT DEFAULT '',acc_code_in_level TEXT DEFAULT '',acc_code_list TEXT DEFAULT '',s_acc_doc_type TEXT DEFAULT '',s_acc_response_to TEXT DEFAULT '',s_acc_range_min_price TEXT DEFAULT '',s_acc_range_max_price TEXT DEFAULT '',s_acc_for_business_type_lang_list TEXT DEFAULT '',s_save_nanotime TEXT DEFAULT '',send_status TEXT DEFAULT '50',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    /**
     * The upsert key columns here are s_single_prod_category_each_lang and acc_code_list;
     * prod_category_icode is stored but not used for matching.
     */
    private String categorySchema() {
        return "save_by TEXT DEFAULT '',prod_category_icode TEXT DEFAULT '',s_language TEXT DEFAULT '',s_expert_confirmed_acc_code TEXT DEFAULT '',s_expert_conf_acc_only_this TEXT DEFAULT '',this_acc_code_only_conf_count TEXT DEFAULT '',this_acc_code_conf_count TEXT DEFAULT '',sum_acc_code_conf_count TEXT DEFAULT '',s_single_prod_category_each_lang TEXT DEFAULT '',acc_code_in_level TEXT DEFAULT '',acc_code_list TEXT DEFAULT '',s_acc_doc_type TEXT DEFAULT '',s_acc_response_to TEXT DEFAULT '',s_acc_range_min_price TEXT DEFAULT '',s_acc_range_max_price TEXT DEFAULT '',s_acc_for_business_type_lang_list TEXT DEFAULT '',s_save_nanotime TEXT DEFAULT '',send_status TEXT DEFAULT '50',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    /**
     * Used only by onUpgrade when altering the company category table.
     */
    private String companyCategorySchema() {
        return "save_by TEXT DEFAULT '',s_gcomp_cat_code_lower TEXT DEFAULT '',s_gcomp_cat_code TEXT DEFAULT '',s_gcomp_cat_code_hash TEXT DEFAULT '',s_contact_id TEXT DEFAULT '',s_gcomp_tax_id TEXT DEFAULT '',s_save_nanotime TEXT DEFAULT '',send_status TEXT DEFAULT '50',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    /**
     * The upsert key columns here are s_prod_acc_entry_keyword and acc_code_list, with the same
     * TEXT defaults as the other two lookup tables.
     */
    private String keywordSchema() {
        return "save_by TEXT DEFAULT '',s_language TEXT DEFAULT '',s_expert_confirmed_acc_code TEXT DEFAULT '',s_expert_conf_acc_only_this TEXT DEFAULT '',this_acc_code_only_conf_count TEXT DEFAULT '',this_acc_code_conf_count TEXT DEFAULT '',sum_acc_code_conf_count TEXT DEFAULT '',s_prod_acc_entry_keyword TEXT DEFAULT '',acc_code_in_level TEXT DEFAULT '',acc_code_list TEXT DEFAULT '',s_acc_doc_type TEXT DEFAULT '',s_acc_response_to TEXT DEFAULT '',s_acc_range_min_price TEXT DEFAULT '',s_acc_range_max_price TEXT DEFAULT '',s_acc_for_business_type_lang_list TEXT DEFAULT '',s_save_nanotime TEXT DEFAULT '',send_status TEXT DEFAULT '50',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }
}
