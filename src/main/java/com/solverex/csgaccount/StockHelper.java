/*
 * Keeps stock-in and stock-out transactions in SQLite and turns them into FIFO movement rows, one
 * row per stock-in round. These rows go to a branch table when no warehouse is given and to a
 * warehouse table otherwise. consumeFifo drives a run: loadRecalcState picks the resume point and
 * deleteMovements clears movement rows from that time on. fillMovementBundle then fetches
 * stock-ins and stock-outs two rows at a time in doc-time order, while the loop cuts each stock-in
 * against later stock-outs and writes the results through insertMovement. The run ends by storing
 * the next resume point with upsertRecalcStart and filling pending average costs with
 * recalculateAvgCost. Times, quantities and prices are stored as TEXT and compared as text.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Owns six tables in one database: a stock-in and a stock-out transaction table, which share one
 * schema, plus a movement table and a resume-point table for each of the branch and warehouse
 * scopes. Every method opens the database through getWritableDatabase or getReadableDatabase and
 * leaves it open; only cursors are closed.
 */
class StockHelper extends SQLiteOpenHelper {

    // =====================================================================
    // --- CONFIGURABLE PROPERTIES ---
    // =====================================================================

    // Delay (in ms) added relative to STOCK_DOC_TIME
    // BEFORE  an entry is considered eligible to be processed.
    // Default: 15 minutes
    private final int STOCK_DOC_TIME_RECALC_DELAY_MS = 15 * 60 * 1000;       // 15 m

    // Minimum elapsed time (in ms) from the LAST processing run
    // BEFORE an entry is considered eligible to be processed.
    // Default: 24 hours
    private final int STOCK_RECALC_PRIORITY_MINIMUM_ELAPSE_MS = 24 * 60 * 60 * 1000;   // 24 h

    /**
     * Key prefix under which fillMovementBundle stores the doc time, gid and quantity of the
     * second row it reads. consumeFifo uses the next_ doc time to step to the following stock-in
     * or stock-out.
     */
    private final String NEXT_STOCK_DOC_PREFIX = "next_";
    /**
     * Last doc time handed out by buildMovementValues. Being static, it keeps the stamps strictly
     * rising across every instance in the same process.
     */
    private static long lastDocTime = 0;

    /**
     * Opens the database db_stockmovement at schema version 30 with the default cursor factory.
     * SQLiteOpenHelper creates or upgrades it on the first getReadableDatabase or
     * getWritableDatabase call. Because 30 is even, an upgrade to it takes the dropping path in
     * onUpgrade.
     */
    StockHelper(Context context) {
        super(context, "db_stockmovement", null, 30);
    }

    /**
     * Fills stock_avg_cost on movement rows marked for averaging. Each pass takes one marked row
     * whose average is still empty and gathers every row in the same scope that shares its
     * stock_out_igid_to_calc_avg. It then writes the quantity-weighted average of their FIFO
     * prices to all of them. The loop ends when no marked row is left or a query returns no
     * cursor. A null warehouse means the branch table.
     */
    private void recalculateAvgCost(String warehouseStr) {
        SQLiteDatabase db = getWritableDatabase();
        String warehouse = (warehouseStr == null) ? "" : warehouseStr;
        String tableName = warehouse.isEmpty() ? "tb_br_stock_movement" : "tb_wh_stock_movement";
        String warehouseDbColumn = warehouse.isEmpty() ? "s_branch" : "s_warehouse";
        boolean isContinue = true;
        while (isContinue) {
            // Only one row is fetched. Writing a non-empty average to it and its group in the
            // update below is what lets the next pass find a different row.
            Cursor recalcCursor = db.query(tableName, null, "stock_out_igid_to_calc_avg <>'' AND stock_avg_cost =? ", new String[]{""}, null, null, null, "1");
            if (recalcCursor == null || recalcCursor.getCount() == 0) {
                if (recalcCursor != null)
                    recalcCursor.close();
                break;
            }
            if (recalcCursor.moveToFirst()) {
                String sOutIgidToCalcAvg = recalcCursor.getString(recalcCursor.getColumnIndex("stock_out_igid_to_calc_avg"));
                String sOrgCode = recalcCursor.getString(recalcCursor.getColumnIndex("s_orgcode"));
                String sCompany = recalcCursor.getString(recalcCursor.getColumnIndex("s_company"));
                String sBranch = recalcCursor.getString(recalcCursor.getColumnIndex("s_branch"));
                String sWarehouse = recalcCursor.getString(recalcCursor.getColumnIndex("s_warehouse"));
                String sBranchWarehouse = warehouse.isEmpty() ? sBranch : sWarehouse;
                // With the limit of one row, this do-while body runs once per pass; the outer
                // while then queries again.
                do {
                    String where1 = "stock_out_igid_to_calc_avg =? AND s_orgcode =? AND s_company =? AND " + warehouseDbColumn + " =? ";
                    String[] where1Args = new String[]{sOutIgidToCalcAvg, sOrgCode, sCompany, sBranchWarehouse};
                    // The group includes the row just found, because its own column values are the
                    // bind arguments.
                    Cursor tmpOutCursor = db.query(tableName, null, where1, where1Args, null, null, null);
                    if (tmpOutCursor == null) {
                        isContinue = false;
                        break;
                    }
                    if (tmpOutCursor.moveToFirst()) {
                        // Example: rows for one stock-out with qty 70 at price 13 and qty 10 at
                        // price 53 give totalCost 910 + 530 = 1440 and totalQty 80, so the average
                        // is 18.0. An empty quantity or price counts as 0.
                        double totalQty = 0, totalCost = 0;
                        do {
                            String tmpOutIgidToCalcAvg = tmpOutCursor.getString(tmpOutCursor.getColumnIndex("stock_out_igid_to_calc_avg"));
                            String tmpOutQtyToCalcAvg = tmpOutCursor.getString(tmpOutCursor.getColumnIndex("stock_out_qty_to_calc_avg"));
                            if (tmpOutQtyToCalcAvg == null || tmpOutQtyToCalcAvg.isEmpty())
                                tmpOutQtyToCalcAvg = "0.";
                            double outQty = Double.parseDouble(tmpOutQtyToCalcAvg);
                            String tmpRealPriceStr = tmpOutCursor.getString(tmpOutCursor.getColumnIndex("stock_real_price_org_cur"));
                            if (tmpRealPriceStr == null || tmpRealPriceStr.isEmpty())
                                tmpRealPriceStr = "0.";
                            double tmpRealPrice = Double.parseDouble(tmpRealPriceStr);
                            totalCost += (tmpRealPrice * outQty);
                            totalQty += outQty;
                        } while (tmpOutCursor.moveToNext());
                        ContentValues newOut = new ContentValues();
                        // A total of zero or less stores -1.0 instead of dividing. The value is
                        // non-empty either way, so the group is never picked again.
                        if (totalQty > 0)
                            newOut.put("stock_avg_cost", String.valueOf(totalCost / totalQty));
                        else
                            newOut.put("stock_avg_cost", String.valueOf(-1.));
                        // Updates by the same filter as the group query, so every row that fed the
                        // sum gets the same average.
                        db.update(tableName, newOut, where1, where1Args);
                    }
                    tmpOutCursor.close();
                } while (recalcCursor.moveToNext());
            }
            recalcCursor.close();
        }
    }


    /**
     * Clears movement rows of one barcode from a given doc time onwards so a FIFO run can rebuild
     * them. An empty or null warehouse selects the branch table filtered by s_branch; otherwise it
     * selects the warehouse table filtered by s_warehouse.
     */
    private void deleteMovements(String minSkuBarcode, String stockDocTime, String sOrgCode, String sCompany, String sBranch, String warehouseStr) {
        SQLiteDatabase db = getWritableDatabase();
        String warehouse = (warehouseStr == null) ? "" : warehouseStr;
        String[] tmpWhereArgs;
        String tmpWhere;
        if (warehouse.isEmpty()) {
            tmpWhereArgs = new String[]{minSkuBarcode, stockDocTime, sOrgCode, sCompany, sBranch};
            // stock_doc_time is a TEXT column and the argument is a string, so >= compares text.
            // Millisecond stamps of the same length order as numbers, and "0" sorts below them,
            // which clears the whole history of the barcode in scope.
            tmpWhere = "stock_min_sku_barcode =? AND stock_doc_time >=? AND s_orgcode =? AND s_company =? AND s_branch =? ";
        } else {
            tmpWhereArgs = new String[]{minSkuBarcode, stockDocTime, sOrgCode, sCompany, warehouse};
            tmpWhere = "stock_min_sku_barcode =? AND stock_doc_time >=? AND s_orgcode =? AND s_company =? AND s_warehouse =? ";
        }
        String tableName = warehouse.isEmpty() ? "tb_br_stock_movement" : "tb_wh_stock_movement";
        db.delete(tableName, tmpWhere, tmpWhereArgs);
        // Also drops every row with an empty barcode in the whole table, whatever its scope.
        db.delete(tableName, "stock_min_sku_barcode =? ", new String[]{""});
    }

    /**
     * Builds one transaction row with fixed org, company, branch and warehouse codes. Its doc time
     * is the current time in milliseconds, at least one past the previous row's, so rows saved in
     * the same millisecond still follow insertion order.
     */
    private ContentValues buildMovementValues(String stockDocGid, String stockMinSkuBarcode, String strMinSkuQty, String strRealPrice) {
        long postTimestamp = Math.max(System.currentTimeMillis(), lastDocTime + 1);
        lastDocTime = postTimestamp;
        Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        cal.setTimeInMillis(postTimestamp);
        dateFormat.format(cal.getTime());
        ContentValues cv = new ContentValues();
        cv.put("s_orgcode", "@demo");
        cv.put("s_company", "@01");
        cv.put("s_branch", "00000");
        cv.put("s_warehouse", "W1");
        cv.put("stock_doc_time", postTimestamp);
        cv.put("stock_doc_gid", stockDocGid);
        cv.put("stock_min_sku_barcode", stockMinSkuBarcode);
        cv.put("stock_min_sku_qty", strMinSkuQty);
        cv.put("stock_real_price_org_cur", strRealPrice);
        return cv;
    }

    /**
     * Returns the resume point of a FIFO run as a Bundle of strings. It takes one row of the
     * branch or warehouse resume table that is due, meaning its stock_doc_time or its
     * stock_recalc_priority is below now. The row is narrowed by barcode and by org scope when
     * these are given. If none is due, it falls back to the earliest stock-in, starting an in-flow
     * with nothing left. The Bundle is empty when neither exists.
     */
    private Bundle loadRecalcState(String minSkuBarcode, String orgCode, String company, String branch, String warehouseStr) {
        SQLiteDatabase db = getReadableDatabase();
        Bundle rs = new Bundle();
        // Taken once and bound as text, so it compares against the stored stamps as text.
        String now = String.valueOf(System.currentTimeMillis());
        if (minSkuBarcode == null) minSkuBarcode = "";
        if (orgCode == null) orgCode = "";
        // A missing company or branch falls back to fixed default codes, while a missing barcode
        // or org code widens the filter instead.
        if (company == null || company.isEmpty()) company = "@01";
        if (branch == null || branch.isEmpty()) branch = "00000";
        String warehouse = (warehouseStr == null) ? "" : warehouseStr;
        String[] tmpWhereArgs;
        String tmpWhere;

        // Four filters are possible. No barcode and no org matches any due row; org without
        // barcode limits the scope; barcode without org limits only the barcode; both together
        // limit both. The warehouse argument picks s_warehouse over s_branch only when an org code
        // is given.
        if (minSkuBarcode.isEmpty()) {
            if (orgCode.isEmpty()) {
                tmpWhereArgs = new String[]{now, now};
                tmpWhere = "stock_doc_time <? OR stock_recalc_priority <? ";
            } else {
                if (warehouse.isEmpty()) {
                    tmpWhereArgs = new String[]{orgCode, company, branch, now, now};
                    tmpWhere = "s_orgcode =? AND s_company =? AND s_branch =? AND ( stock_doc_time <? OR stock_recalc_priority <? ) ";
                } else {
                    tmpWhereArgs = new String[]{orgCode, company, warehouse, now, now};
                    tmpWhere = "s_orgcode =? AND s_company =? AND s_warehouse =? AND ( stock_doc_time <? OR stock_recalc_priority <? ) ";
                }
            }
        } else {
            if (orgCode.isEmpty()) {
                tmpWhereArgs = new String[]{minSkuBarcode, now, now};
                tmpWhere = "stock_min_sku_barcode =? AND ( stock_doc_time <? OR stock_recalc_priority <? ) ";
            } else {
                if (warehouse.isEmpty()) {
                    tmpWhereArgs = new String[]{minSkuBarcode, orgCode, company, branch, now, now};
                    tmpWhere = "stock_min_sku_barcode =? AND s_orgcode =? AND s_company =? AND s_branch =? AND ( stock_doc_time <? OR stock_recalc_priority <? ) ";
                } else {
                    tmpWhereArgs = new String[]{minSkuBarcode, orgCode, company, warehouse, now, now};
                    tmpWhere = "stock_min_sku_barcode =? AND s_orgcode =? AND s_company =? AND s_warehouse =? AND ( stock_doc_time <? OR stock_recalc_priority <? ) ";
                }
            }
        }
        // Limit one without ORDER BY: when several rows are due, SQLite decides which one comes
        // first.
        Cursor cursor = db.query(warehouse.isEmpty() ? "tb_br_stock_recalc_start_time" : "tb_wh_stock_recalc_start_time", null, tmpWhere, tmpWhereArgs, null, null, null, "1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // From here the row's own barcode and codes replace the caller's, so a call
                // without a barcode resumes whichever barcode the row names.
                minSkuBarcode = cursor.getString(cursor.getColumnIndex("stock_min_sku_barcode"));
                orgCode = cursor.getString(cursor.getColumnIndex("s_orgcode"));
                company = cursor.getString(cursor.getColumnIndex("s_company"));
                branch = cursor.getString(cursor.getColumnIndex("s_branch"));
                String sStockDocTime = cursor.getString(cursor.getColumnIndex("stock_doc_time"));
                String sStockLastDocTime = cursor.getString(cursor.getColumnIndex("stock_last_doc_time"));
                // These three columns must hold whole numbers; Long.parseLong throws
                // NumberFormatException on an empty or null value.
                long sStockRecalcPriority = Long.parseLong(cursor.getString(cursor.getColumnIndex("stock_recalc_priority")));
                long lStockDocTime = Long.parseLong(sStockDocTime);
                long lStockLastDocTime = Long.parseLong(sStockLastDocTime);
                rs.putString("stock_doc_gid", cursor.getString(cursor.getColumnIndex("stock_doc_gid")));
                rs.putString("stock_tx_type", cursor.getString(cursor.getColumnIndex("stock_tx_type")));
                rs.putString("stock_left_sku_qty", cursor.getString(cursor.getColumnIndex("stock_left_sku_qty")));
                rs.putString("stock_real_price_org_cur", cursor.getString(cursor.getColumnIndex("stock_real_price_org_cur")));
                rs.putString("stock_doc_time", sStockDocTime);
                rs.putString("stock_last_doc_time", sStockLastDocTime);
                rs.putString("stock_min_sku_barcode", minSkuBarcode);
                rs.putString("s_orgcode", orgCode);
                rs.putString("s_company", company);
                rs.putString("s_branch", branch);
                // s_warehouse comes from the argument, not from the row.
                rs.putString("s_warehouse", warehouse);
            }
            cursor.close();
        }
        if (rs.size() == 0) {
            long postTimestamp = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            cal.setTimeInMillis(postTimestamp);
            cal.add(Calendar.YEAR, 100);
            postTimestamp = cal.getTimeInMillis();
            // --- set initial position where stock left = 0 ---
            Bundle tmpRs = new Bundle();
            // Starting at doc time "0" yields the earliest matching stock-in. The state marks an
            // in-flow with left quantity "0.", so consumeFifo loads that stock-in anew. It also
            // sets last doc time "0", so every movement row of the barcode in scope is rebuilt.
            // fillMovementBundle writes only into tmpRs, so rs stays empty when no stock-in
            // exists.
            if (fillMovementBundle("tb_stock_in_tx", "0", tmpRs, minSkuBarcode, orgCode, company, branch, warehouse)) {
                rs.putString("stock_doc_gid", tmpRs.getString("stock_doc_gid"));
                rs.putString("stock_tx_type", "in");
                rs.putString("stock_left_sku_qty", "0.");
                rs.putString("stock_doc_time", tmpRs.getString("stock_doc_time"));
                rs.putString("stock_last_doc_time", "0");
                rs.putString("stock_min_sku_barcode", minSkuBarcode);
                rs.putString("s_orgcode", tmpRs.getString("s_orgcode"));
                rs.putString("s_company", tmpRs.getString("s_company"));
                rs.putString("s_branch", tmpRs.getString("s_branch"));
                rs.putString("s_warehouse", tmpRs.getString("s_warehouse"));
            }
        }
        return rs;
    }

    /**
     * Reads the first row of tablename for a barcode at or after stockDocTime, in doc time then
     * gid order, into rs. The second row's time, gid and quantity go under the next_ keys. Returns
     * whether a row was found. When none is, rs gets doc time "0", gid "N/A" and quantity "0", so
     * callers can still parse the quantity. orgCode must not be null.
     */
    private boolean fillMovementBundle(String tablename, String stockDocTime, Bundle rs, String minSkuBarcode, String orgCode, String company, String branch, String warehouseStr) {
        SQLiteDatabase db = getReadableDatabase();
        String warehouse = (warehouseStr == null) ? "" : warehouseStr;
        boolean isFound = false;
        String[] tmpWhereArgs;
        String tmpWhere;
        // Without an org code, only barcode and time filter the rows, across every scope.
        if (orgCode.isEmpty()) {
            tmpWhereArgs = new String[]{minSkuBarcode, stockDocTime};
            tmpWhere = "stock_min_sku_barcode =? AND stock_doc_time >=? ";
        } else {
            if (warehouse.isEmpty()) {
                tmpWhereArgs = new String[]{minSkuBarcode, stockDocTime, orgCode, company, branch};
                tmpWhere = "stock_min_sku_barcode =? AND stock_doc_time >=? AND s_orgcode =? AND s_company =? AND s_branch =? ";
            } else {
                tmpWhereArgs = new String[]{minSkuBarcode, stockDocTime, orgCode, company, warehouse};
                tmpWhere = "stock_min_sku_barcode =? AND stock_doc_time >=? AND s_orgcode =? AND s_company =? AND s_warehouse =? ";
            }
        }
        // The >= includes a row at exactly stockDocTime, so asking again with the current row's
        // time returns that same row; callers step forward with the next_ time instead. Rows
        // stamped by buildMovementValues have distinct times, which lets that step reach the
        // following row.
        Cursor cursor = db.query(tablename, null, tmpWhere, tmpWhereArgs, null, null, "stock_doc_time , stock_doc_gid", "2");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isFound = true;
                rs.putString("s_orgcode", cursor.getString(cursor.getColumnIndex("s_orgcode")));
                rs.putString("s_company", cursor.getString(cursor.getColumnIndex("s_company")));
                rs.putString("s_branch", cursor.getString(cursor.getColumnIndex("s_branch")));
                rs.putString("s_warehouse", cursor.getString(cursor.getColumnIndex("s_warehouse")));
                rs.putString("stock_doc_time", cursor.getString(cursor.getColumnIndex("stock_doc_time")));
                rs.putString("stock_doc_gid", cursor.getString(cursor.getColumnIndex("stock_doc_gid")));
                rs.putString("stock_min_sku_qty", cursor.getString(cursor.getColumnIndex("stock_min_sku_qty")));
                rs.putString("stock_real_price_org_cur", cursor.getString(cursor.getColumnIndex("stock_real_price_org_cur")));
                // Keys of the second row are set only when it exists, so a null
                // next_stock_doc_time tells callers there is no later row.
                if (cursor.moveToNext()) {
                    rs.putString(NEXT_STOCK_DOC_PREFIX + "stock_doc_time", cursor.getString(cursor.getColumnIndex("stock_doc_time")));
                    rs.putString(NEXT_STOCK_DOC_PREFIX + "stock_doc_gid", cursor.getString(cursor.getColumnIndex("stock_doc_gid")));
                    rs.putString(NEXT_STOCK_DOC_PREFIX + "stock_min_sku_qty", cursor.getString(cursor.getColumnIndex("stock_min_sku_qty")));
                }
            }
            cursor.close();
        }
        if (!isFound) {
            rs.putString("stock_doc_time", "0");
            rs.putString("stock_doc_gid", "N/A");
            rs.putString("stock_min_sku_qty", "0");
        }
        return isFound;
    }

    /**
     * Adds one FIFO movement row to the branch or warehouse table. insertOrThrow raises
     * SQLException on failure instead of returning -1.
     */
    private void insertMovement(ContentValues values, String warehouseStr) {
        SQLiteDatabase db = getWritableDatabase();
        String warehouse = (warehouseStr == null) ? "" : warehouseStr;
        String table = warehouse.isEmpty() ? "tb_br_stock_movement" : "tb_wh_stock_movement";
        db.insertOrThrow(table, null, values);
    }

    /**
     * Stores where the next FIFO run resumes: the transaction type, the left quantity, the
     * document gid and its doc time. Nothing is written when the barcode, org code, company or
     * branch is empty; the branch is required even for a warehouse. Rows matching gid, barcode and
     * scope are updated; when none match, a new row is inserted with the same values.
     */
    private void upsertRecalcStart(boolean delayPriority, String stockTxType, String strStockLeftSkuQty, String stockDocGid, String stockMinSkuBarcode, String stockLastDocTime, String sOrgCode, String sCompany, String sBranch, String warehouseStr) {
        SQLiteDatabase db = getWritableDatabase();
        String warehouse = (warehouseStr == null) ? "" : warehouseStr;
        String tablename = warehouse.isEmpty() ? "tb_br_stock_recalc_start_time" : "tb_wh_stock_recalc_start_time";
        String now = String.valueOf(System.currentTimeMillis());
        if (stockMinSkuBarcode.isEmpty())
            return;
        if (sOrgCode.isEmpty() || sCompany.isEmpty() || sBranch.isEmpty())
            return;
        String[] tmpWhereArgs;
        String tmpWhere;
        if (warehouse.isEmpty()) {
            tmpWhereArgs = new String[]{stockDocGid, stockMinSkuBarcode, sOrgCode, sCompany, sBranch};
            tmpWhere = "stock_doc_gid =? AND stock_min_sku_barcode =? AND s_orgcode =? AND s_company =? AND s_branch =? ";
        } else {
            tmpWhereArgs = new String[]{stockDocGid, stockMinSkuBarcode, sOrgCode, sCompany, warehouse};
            tmpWhere = "stock_doc_gid =? AND stock_min_sku_barcode =? AND s_orgcode =? AND s_company =? AND s_warehouse =? ";
        }
        ContentValues recalcStart = new ContentValues();
        // Due 15 minutes from now by doc time, whichever priority is set below.
        recalcStart.put("stock_doc_time", String.valueOf(System.currentTimeMillis() + STOCK_DOC_TIME_RECALC_DELAY_MS));
        // Delaying pushes the priority 24 hours ahead. Otherwise it is one second in the past, so
        // loadRecalcState treats the row as due at once.
        if (delayPriority)
            recalcStart.put("stock_recalc_priority", String.valueOf(System.currentTimeMillis() + STOCK_RECALC_PRIORITY_MINIMUM_ELAPSE_MS));
        else
            recalcStart.put("stock_recalc_priority", String.valueOf(System.currentTimeMillis() - 1000));
        // stock_last_doc_time is the time consumeFifo deletes from and resumes at; an empty one
        // becomes the current time.
        if (stockLastDocTime.isEmpty())
            recalcStart.put("stock_last_doc_time", now);
        else
            recalcStart.put("stock_last_doc_time", stockLastDocTime);
        recalcStart.put("stock_doc_gid", stockDocGid);
        recalcStart.put("stock_tx_type", stockTxType);
        recalcStart.put("stock_left_sku_qty", strStockLeftSkuQty);
        // Counting first decides between insert and update; the update applies to every matching
        // row.
        if (DatabaseUtils.queryNumEntries(db, tablename, tmpWhere, tmpWhereArgs) == 0) {
            db.insertOrThrow(tablename, null, recalcStart);
        } else {
            db.update(tablename, recalcStart, tmpWhere, tmpWhereArgs);
        }
    }

    // =====================================================================
    // --- SEED / DUMP TOOLS ---
    // =====================================================================

    void seedSampleData() {
        // Replaces all stock transactions with sample data for one barcode: eight stock-ins, B1 to
        // B8, with 1000 units in total, and nine stock-outs, S1 to S9, with 805. Each
        // buildMovementValues call stamps a later doc time, so the doc-time order equals the call
        // order below. The movement and resume tables are left alone.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("tb_stock_in_tx", null, null);
        db.delete("tb_stock_out_tx", null, null);
        ContentValues rowValues;

        // Seed sample Stock IN/OUT
        rowValues = buildMovementValues("B1", "bar0001", "100", "13");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_in_tx", null, rowValues);
        rowValues = buildMovementValues("S1", "bar0001", "10", "21");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_out_tx", null, rowValues);
        rowValues = buildMovementValues("S2", "bar0001", "80", "33");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_out_tx", null, rowValues);
        rowValues = buildMovementValues("S3", "bar0001", "15", "26");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_out_tx", null, rowValues);
        // S4 to S7, 270 units in all, are dated before every stock-in from B2 on.
        rowValues = buildMovementValues("S4", "bar0001", "200", "57");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_out_tx", null, rowValues);
        rowValues = buildMovementValues("S5", "bar0001", "20", "72");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_out_tx", null, rowValues);
        rowValues = buildMovementValues("S6", "bar0001", "35", "81");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_out_tx", null, rowValues);
        rowValues = buildMovementValues("S7", "bar0001", "15", "77");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_out_tx", null, rowValues);
        // B2 to B8 add 900 units at prices between 49 and 64, all dated after S7.
        rowValues = buildMovementValues("B2", "bar0001", "300", "53");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_in_tx", null, rowValues);
        rowValues = buildMovementValues("B3", "bar0001", "50", "54");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_in_tx", null, rowValues);
        rowValues = buildMovementValues("B4", "bar0001", "50", "62");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_in_tx", null, rowValues);
        rowValues = buildMovementValues("B5", "bar0001", "50", "61");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_in_tx", null, rowValues);
        rowValues = buildMovementValues("B6", "bar0001", "150", "59");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_in_tx", null, rowValues);
        rowValues = buildMovementValues("B7", "bar0001", "150", "64");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_in_tx", null, rowValues);
        rowValues = buildMovementValues("B8", "bar0001", "150", "49");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_in_tx", null, rowValues);
        // S8 and S9 take 430 units after the last stock-in.
        rowValues = buildMovementValues("S8", "bar0001", "20", "48");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_out_tx", null, rowValues);
        rowValues = buildMovementValues("S9", "bar0001", "410", "47");
        rowValues.put("s_warehouse", "W1");
        db.insertOrThrow("tb_stock_out_tx", null, rowValues);
    }

    /**
     * Creates each table through AccountSyncHelper.recreateTable with its schema. Both transaction
     * tables use stockInSchema, and each movement or resume pair shares one schema. When the
     * stock-in table ends up empty, it calls noOpCreateHook, whose body is empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AccountSyncHelper accountSync = new AccountSyncHelper();
        accountSync.recreateTable(db, "tb_stock_in_tx", stockInSchema());
        accountSync.recreateTable(db, "tb_stock_out_tx", stockInSchema());
        accountSync.recreateTable(db, "tb_br_stock_movement", stockMovementSchema());
        accountSync.recreateTable(db, "tb_wh_stock_movement", stockMovementSchema());
        accountSync.recreateTable(db, "tb_br_stock_recalc_start_time", recalcStartSchema());
        accountSync.recreateTable(db, "tb_wh_stock_recalc_start_time", recalcStartSchema());
        boolean rebuilt = DatabaseUtils.queryNumEntries(db, "tb_stock_in_tx", null, null) == 0;
        if (rebuilt)
            noOpCreateHook(db);
    }

    /**
     * An even newVersion drops all six tables, while an odd one passes each to
     * AccountSyncHelper.alterTable; onCreate then runs in both cases. Since the constructor passes
     * 30, upgrading to this version drops the tables and the stored rows with them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        boolean drop = (newVersion % 2 == 0);
        if (drop) db.execSQL("DROP TABLE IF EXISTS tb_stock_in_tx");
        else
            new AccountSyncHelper().alterTable(db, "tb_stock_in_tx", stockInSchema());
        if (drop) db.execSQL("DROP TABLE IF EXISTS tb_stock_out_tx");
        else
            new AccountSyncHelper().alterTable(db, "tb_stock_out_tx", stockInSchema());
        if (drop) db.execSQL("DROP TABLE IF EXISTS tb_br_stock_movement");
        else new AccountSyncHelper().alterTable(db, "tb_br_stock_movement", stockMovementSchema());
        if (drop) db.execSQL("DROP TABLE IF EXISTS tb_wh_stock_movement");
        else new AccountSyncHelper().alterTable(db, "tb_wh_stock_movement", stockMovementSchema());
        if (drop) db.execSQL("DROP TABLE IF EXISTS tb_br_stock_recalc_start_time");
        else new AccountSyncHelper().alterTable(db, "tb_br_stock_recalc_start_time", recalcStartSchema());
        if (drop) db.execSQL("DROP TABLE IF EXISTS tb_wh_stock_recalc_start_time");
        else new AccountSyncHelper().alterTable(db, "tb_wh_stock_recalc_start_time", recalcStartSchema());
        onCreate(db);
    }

    /**
     * Columns of both transaction tables. Every column but _id is TEXT with an empty default, and
     * send_status defaults to '50'. Doc times, quantities and prices therefore come back as
     * strings, and empty values must be handled before parsing.
     */
    private String stockInSchema() {
        return "save_by TEXT DEFAULT '',s_orgcode TEXT DEFAULT '',s_company TEXT DEFAULT '',s_branch TEXT DEFAULT '',s_warehouse TEXT DEFAULT '',s_cuacc TEXT DEFAULT '',stock_doc_igid TEXT DEFAULT '',stock_doc_reftype TEXT DEFAULT '',stock_doc_gid TEXT DEFAULT '',stock_doc_number TEXT DEFAULT '',stock_doc_time TEXT DEFAULT '',stock_doc_save_timestamp TEXT DEFAULT '',stock_pack_barcode TEXT DEFAULT '',stock_min_sku_barcode TEXT DEFAULT '',stock_prod_code TEXT DEFAULT '',stock_min_sku_qty TEXT DEFAULT '',stock_currency TEXT DEFAULT '',stock_real_price_org_cur TEXT DEFAULT '',stock_real_amt_org_cur TEXT DEFAULT '',stock_real_bill_amt_org_cur TEXT DEFAULT '',s_save_nanotime TEXT DEFAULT '',send_status TEXT DEFAULT '50',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    /**
     * Columns of the movement tables. They hold the in-flow and out-flow gids a row links, its
     * quantities and FIFO amounts, and the trio stock_out_igid_to_calc_avg,
     * stock_out_qty_to_calc_avg and stock_avg_cost that recalculateAvgCost reads and fills.
     */
    private String stockMovementSchema() {
        return "save_by TEXT DEFAULT '',s_orgcode TEXT DEFAULT '',s_company TEXT DEFAULT '',s_branch TEXT DEFAULT '',s_warehouse TEXT DEFAULT '',s_cuacc TEXT DEFAULT '',stock_min_sku_barcode TEXT DEFAULT '',stock_doc_time TEXT DEFAULT '',stock_real_price_org_cur TEXT DEFAULT '',stock_real_amt_org_cur TEXT DEFAULT '',stock_real_bill_amt_org_cur TEXT DEFAULT '',stock_currency TEXT DEFAULT '',stock_in_flow_igid_list TEXT DEFAULT '',stock_in_flow_igid_from TEXT DEFAULT '',stock_in_flow_igid_to TEXT DEFAULT '',stock_in_qty TEXT DEFAULT '',stock_out_flow_igid_list TEXT DEFAULT '',stock_out_flow_igid_from TEXT DEFAULT '',stock_out_flow_igid_to TEXT DEFAULT '',stock_sum_cut_out_qty TEXT DEFAULT '',stock_avg_cost TEXT DEFAULT '',stock_out_igid_to_calc_avg TEXT DEFAULT '',stock_out_qty_to_calc_avg TEXT DEFAULT '',stock_out_amt_fifo_org_cur TEXT DEFAULT '',stock_out_amt_fifo_adj_org_cur TEXT DEFAULT '',stock_out_amt_avg_org_cur TEXT DEFAULT '',stock_out_amt_avg_adj_org_cur TEXT DEFAULT '',stock_out_qty_unused TEXT DEFAULT '',s_save_nanotime TEXT DEFAULT '',send_status TEXT DEFAULT '50',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    /**
     * Columns of the resume tables. loadRecalcState reads the due-time pair stock_doc_time and
     * stock_recalc_priority, and stock_last_doc_time tells consumeFifo where to restart.
     */
    private String recalcStartSchema() {
        return "save_by TEXT DEFAULT '',s_orgcode TEXT DEFAULT '',s_company TEXT DEFAULT '',s_branch TEXT DEFAULT '',s_warehouse TEXT DEFAULT '',s_cuacc TEXT DEFAULT '',stock_min_sku_barcode TEXT DEFAULT '',stock_is_breakpoint_dec TEXT DEFAULT '',stock_doc_gid TEXT DEFAULT '',stock_left_sku_qty TEXT DEFAULT '',stock_avg_cost TEXT DEFAULT '',stock_real_price_org_cur TEXT DEFAULT '',stock_real_amt_org_cur TEXT DEFAULT '',stock_real_bill_amt_org_cur TEXT DEFAULT '',stock_currency TEXT DEFAULT '',stock_tx_type TEXT DEFAULT '',stock_doc_time TEXT DEFAULT '',stock_recalc_priority TEXT DEFAULT '',stock_last_doc_time TEXT DEFAULT '',s_save_nanotime TEXT DEFAULT '',send_status TEXT DEFAULT '50',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
    }

    private void noOpCreateHook(@SuppressWarnings("unused") SQLiteDatabase db) {
    }

    /**
     * Runs one FIFO stage for one barcode and returns the gid of the last stock-out that used up a
     * stock-in, or an empty string. Stock-ins are taken in doc-time order, and each is cut against
     * the stock-outs dated at or after it until it runs out; one movement row records what it
     * supplied. Stock-outs dated before the current stock-in, and stock-ins that supplied nothing,
     * go to separate rows, merged across consecutive ones when doInsert is true. After a stock-in
     * round, the run stops once the inner-loop passes exceed stageLimit.
     */
    String consumeFifo(boolean doInsert, int stageLimit, String minSkuBarcode, String orgCodeStr, String companyStr, String branchStr, String warehouseStr) {
        String warehouse = (warehouseStr == null) ? "" : warehouseStr;
        // With no due resume row and no stock-in in scope, the transaction tables are replaced
        // with the sample data and the state is read again.
        if (loadRecalcState(minSkuBarcode, orgCodeStr, companyStr, branchStr, warehouse).size() <= 0)
            seedSampleData();
        Bundle rs = loadRecalcState(minSkuBarcode, orgCodeStr, companyStr, branchStr, warehouse);
        if (rs.size() <= 0)
            return "";

        // The resume row may name a different barcode than the argument, and it is that barcode
        // the run uses.
        minSkuBarcode = rs.getString("stock_min_sku_barcode");
        if (minSkuBarcode == null || minSkuBarcode.isEmpty())
            return "";
        // Movements from this time on are rebuilt; "0" rebuilds them all.
        String stockDocTime = rs.getString("stock_last_doc_time");
        if (stockDocTime == null)
            stockDocTime = "0";
        // Left quantity of the stopped stock-in, or of the stopped stock-out when the type is out.
        double qty = Double.parseDouble(rs.getString("stock_left_sku_qty"));

        // loadRecalcState puts no stock_avg_cost or stock_currency key, so these start as "0.0"
        // and null.
        String tmpAvgCost = rs.getString("stock_avg_cost");
        String strAvgCost = String.valueOf(Double.parseDouble(tmpAvgCost == null || tmpAvgCost.isEmpty() ? "0." : tmpAvgCost));
        String strRealPriceOrgCur = rs.getString("stock_real_price_org_cur");
        if (strRealPriceOrgCur == null || strRealPriceOrgCur.isEmpty())
            strRealPriceOrgCur = "0.";
        double realPriceOrgCur = Double.parseDouble(strRealPriceOrgCur);
        String strCurrency = rs.getString("stock_currency");

        String sOrgCode = rs.getString("s_orgcode");
        if (sOrgCode == null || sOrgCode.isEmpty())
            return "";

        String sCompany = rs.getString("s_company");
        String sBranch = rs.getString("s_branch");
        String sWarehouse = rs.getString("s_warehouse");
        // Rows before stockDocTime stay. All movement rows of the barcode in scope from that time
        // on are removed before being written again.
        deleteMovements(minSkuBarcode, stockDocTime, sOrgCode, sCompany, sBranch, warehouse);

        String stockDocGid = rs.getString("stock_doc_gid");
        String tmpStockTxType = rs.getString("stock_tx_type");

        // Pending merged row for unmatched stock-outs (hasCutMinusMovement) or for stock-ins that
        // supplied nothing (hasInMinusMovement). It is written when another kind of row comes or
        // when the run ends.
        ContentValues cvOutMinusOutqty = new ContentValues();
        Bundle outMovementBundle = new Bundle();
        Bundle inMovementBundle = new Bundle();
        // Quantity of the current stock-in as read, written to stock_in_qty of its rows.
        String strDbLeftInQty = String.valueOf(qty);
        String outIgid;
        String outDocTime;
        // Quantity the current stock-out still needs. While it is above 0, it is cut from the next
        // stock-in instead of loading a new stock-out.
        double outFlowLeftSkuQty = 0;
        // a stopped out-flow resumes from its own document with the quantity it still lacks; the
        // in-flow goes on with the stock-ins from that document's time, where the kept movements end
        if ("out".equals(tmpStockTxType)) {
            outIgid = stockDocGid;
            outDocTime = stockDocTime;
            stockDocGid = "";
            fillMovementBundle("tb_stock_out_tx", outDocTime, outMovementBundle, minSkuBarcode, sOrgCode, sCompany, sBranch, warehouse);
            outFlowLeftSkuQty = qty;
            qty = 0;
        } else {
            outDocTime = "0";
            outIgid = "";
            // a stopped in-flow reloads its stock-in for the price and the next stock-in
            if (qty > 0 && fillMovementBundle("tb_stock_in_tx", stockDocTime, inMovementBundle, minSkuBarcode, sOrgCode, sCompany, sBranch, warehouse)) {
                strRealPriceOrgCur = inMovementBundle.getString("stock_real_price_org_cur");
                if (strRealPriceOrgCur == null || strRealPriceOrgCur.isEmpty())
                    strRealPriceOrgCur = "0.";
                realPriceOrgCur = Double.parseDouble(strRealPriceOrgCur);
            }
        }
        // prevOutIgidForAvgcost names a stock-out that the previous stock-in ran out inside, so
        // the first cut of this stock-in records its share of it for averaging.
        // currOutIgidForAvgcost collects that name for the next round.
        String prevOutIgidForAvgcost = "";
        String currOutIgidForAvgcost = "";
        String outIgidList = "";
        String lastOutIgid = "";
        // Remaining value of the current stock-in at its price; what is left of it becomes the
        // amount of the final cut.
        double stockRealAmt = qty * realPriceOrgCur;
        // Counts inner-loop passes over the whole run; zero also marks the first stock-in load.
        int rounds = 0;
        // hasInTx and hasOutTx turn false when no stock-in or stock-out is found, ending the run.
        // noMoreOut stops loading stock-outs once the last one has been reached.
        boolean hasInTx = true;
        boolean hasCutMinusMovement = false;
        boolean noMoreOut = false;
        boolean hasOutTx = true;
        boolean hasInMinusMovement = false;
        String inIgidList = "";

        inFlow:
        while (true) {
            // The current stock-in is used up, so the next one at or after stockDocTime is loaded.
            // On the very first round, unless a stopped stock-out resumes, the out scan starts at
            // that stock-in's time, so earlier stock-outs are skipped.
            if (qty <= 0) {
                inMovementBundle = new Bundle();
                // When no stock-in remains, the fallback quantity "0" and time "0" are read, and
                // hasInTx false ends the loop below.
                hasInTx = fillMovementBundle("tb_stock_in_tx", stockDocTime, inMovementBundle, minSkuBarcode, sOrgCode, sCompany, sBranch, warehouse);
                strDbLeftInQty = inMovementBundle.getString("stock_min_sku_qty");
                qty = Double.parseDouble(strDbLeftInQty);
                stockDocGid = inMovementBundle.getString("stock_doc_gid");
                strRealPriceOrgCur = inMovementBundle.getString("stock_real_price_org_cur");
                if (strRealPriceOrgCur == null || strRealPriceOrgCur.isEmpty())
                    strRealPriceOrgCur = "0.";
                realPriceOrgCur = Double.parseDouble(strRealPriceOrgCur);
                stockRealAmt = qty * realPriceOrgCur;
                strCurrency = inMovementBundle.getString("stock_currency");
                stockDocTime = inMovementBundle.getString("stock_doc_time");
                if (stockDocTime == null)
                    stockDocTime = "0";
                if (rounds == 0 && outFlowLeftSkuQty <= 0)
                    outDocTime = stockDocTime;
                // A newly loaded stock-in starts with no average cost.
                strAvgCost = "0.";
            }
            if (!hasInTx)
                break;

            inIgidList = inIgidList + stockDocGid + "(" + qty + "),";
            // One row per stock-in round; it gathers the cut results and is written once the round
            // ends.
            ContentValues cvInRs = new ContentValues();
            cvInRs.put("stock_min_sku_barcode", minSkuBarcode);
            cvInRs.put("stock_in_flow_igid_from", stockDocGid + "(" + qty + ")");
            cvInRs.put("stock_avg_cost", strAvgCost);
            cvInRs.put("stock_real_price_org_cur", strRealPriceOrgCur);
            cvInRs.put("stock_currency", strCurrency);
            // Per-round totals: quantity cut, FIFO amount, and the quantity last taken for
            // averaging.
            double sumCutOutQty = 0, outAmtFifo = 0, totalOutQtyOfCurrentOutFlow = 0, outQtyToCalcAvg = 0;

            // cut the current stock-in against the following stock-outs
            while (true) {
                rounds++;
                // A new stock-out is read only when the previous one is satisfied or dropped and
                // the scan has not yet reached the last one.
                if (!noMoreOut && outFlowLeftSkuQty <= 0) {
                    outMovementBundle = new Bundle();
                    hasOutTx = fillMovementBundle("tb_stock_out_tx", outDocTime, outMovementBundle, minSkuBarcode, sOrgCode, sCompany, sBranch, warehouse);
                    outFlowLeftSkuQty = Double.parseDouble(outMovementBundle.getString("stock_min_sku_qty"));
                    outIgid = outMovementBundle.getString("stock_doc_gid");
                    outDocTime = outMovementBundle.getString("stock_doc_time");
                    totalOutQtyOfCurrentOutFlow = outFlowLeftSkuQty;
                    if (outDocTime == null)
                        outDocTime = "0";
                }
                outStep:
                {
                    // No stock-out was found, so the code after this block ends the whole run.
                    if (!hasOutTx) {
                        currOutIgidForAvgcost = prevOutIgidForAvgcost;
                    } else {
                        // Each visited stock-out is listed as gid(quantity still needed), for
                        // example S1(10.0),.
                        outIgidList = outIgidList + outIgid + "(" + outFlowLeftSkuQty + "),";
                        cvInRs.put("stock_out_flow_igid_list", outIgidList);
                        // Java compareTo on the stamp strings; with equal lengths this matches
                        // numeric order. True means the stock-out is dated at or after the
                        // stock-in and may be supplied by it.
                        if (stockDocTime.compareTo(outDocTime) <= 0) {
                            // A pending unmatched-stock-out row is written before any cut, so rows
                            // keep time order.
                            if (hasCutMinusMovement) {
                                insertMovement(cvOutMinusOutqty, warehouse);
                                cvOutMinusOutqty = new ContentValues();
                                hasCutMinusMovement = false;
                            }
                            // The stock-in covers the stock-out fully. Example with seeded data:
                            // B1 (100 at 13) meets S1 needing 10, so 10 is cut, 130 is added to
                            // the FIFO amount and 90 is left. S2 then takes 80 more for 1040,
                            // leaving 10.
                            if (qty > outFlowLeftSkuQty) {
                                outQtyToCalcAvg = outFlowLeftSkuQty;
                                sumCutOutQty += outFlowLeftSkuQty;
                                double outAmt = outFlowLeftSkuQty * realPriceOrgCur;
                                outAmtFifo += outAmt;
                                stockRealAmt -= outAmt;
                                qty -= outFlowLeftSkuQty;
                                // -- for avg_cost ---
                                if (!prevOutIgidForAvgcost.isEmpty()) {
                                    cvInRs.put("stock_out_igid_to_calc_avg", prevOutIgidForAvgcost);
                                    cvInRs.put("stock_out_qty_to_calc_avg", outQtyToCalcAvg);
                                    cvInRs.put("stock_avg_cost", "");
                                    outFlowLeftSkuQty = 0;
                                } else {
                                    outFlowLeftSkuQty = 0;
                                    // Setting the need to 0 makes the next pass load the following
                                    // stock-out.
                                    currOutIgidForAvgcost = prevOutIgidForAvgcost;
                                }
                            } else {
                                // The stock-out takes all that is left. Continuing the example, S3
                                // needs 15 but B1 has 10 left: sumCutOutQty reaches 100 and the
                                // remaining value of 130 brings the FIFO amount to 1300. S3 still
                                // needs 5, and qty becomes 0.
                                currOutIgidForAvgcost = prevOutIgidForAvgcost;
                                lastOutIgid = outIgid;
                                outQtyToCalcAvg = qty;
                                sumCutOutQty += qty;
                                outAmtFifo += stockRealAmt;
                                outFlowLeftSkuQty -= qty;
                                qty = 0;
                            }
                        } else {
                            // stock-out dated before the current stock-in
                            currOutIgidForAvgcost = prevOutIgidForAvgcost;
                            // With doInsert, consecutive unmatched stock-outs merge into one
                            // pending row whose out range grows. Without it, each is written at
                            // once as a copy of the stock-in row with in_flow_igid_from set to
                            // "N/A", and the original value is restored afterwards.
                            if (doInsert) {
                                if (hasCutMinusMovement) {
                                    cvOutMinusOutqty.put("stock_out_flow_igid_to", outIgid);
                                } else {
                                    cvOutMinusOutqty.put("stock_min_sku_barcode", minSkuBarcode);
                                    cvOutMinusOutqty.put("stock_in_flow_igid_from", "N/A");
                                    cvOutMinusOutqty.put("stock_out_flow_igid_from", outIgid);
                                    cvOutMinusOutqty.put("stock_out_flow_igid_to", outIgid);
                                    cvOutMinusOutqty.put("stock_out_flow_igid_list", "");
                                    cvOutMinusOutqty.put("s_orgcode", sOrgCode);
                                    cvOutMinusOutqty.put("s_company", sCompany);
                                    cvOutMinusOutqty.put("s_branch", sBranch);
                                    cvOutMinusOutqty.put("s_warehouse", sWarehouse);
                                    cvOutMinusOutqty.put("stock_doc_time", stockDocTime);
                                    cvOutMinusOutqty.put("stock_sum_cut_out_qty", String.valueOf(sumCutOutQty));
                                    cvOutMinusOutqty.put("stock_out_amt_fifo_org_cur", outAmtFifo);
                                    cvOutMinusOutqty.put("stock_in_qty", strDbLeftInQty);
                                    hasCutMinusMovement = true;
                                }
                            } else {
                                String savedInFlowIgidFrom = cvInRs.getAsString("stock_in_flow_igid_from");
                                cvInRs.put("stock_in_flow_igid_from", "N/A");
                                cvInRs.put("s_orgcode", sOrgCode);
                                cvInRs.put("s_company", sCompany);
                                cvInRs.put("s_branch", sBranch);
                                cvInRs.put("s_warehouse", sWarehouse);
                                cvInRs.put("stock_doc_time", stockDocTime);
                                cvInRs.put("stock_sum_cut_out_qty", String.valueOf(sumCutOutQty));
                                cvInRs.put("stock_out_amt_fifo_org_cur", outAmtFifo);
                                cvInRs.put("stock_in_qty", strDbLeftInQty);
                                insertMovement(cvInRs, warehouse);
                                cvInRs.put("stock_in_flow_igid_from", savedInFlowIgidFrom);
                            }
                            // The stock-out's remaining need is dropped rather than carried to a
                            // later stock-in, and the out list restarts.
                            outFlowLeftSkuQty = 0;
                            outIgidList = "";
                        }
                        // Steps to the next stock-out by its doc time. With none left, noMoreOut
                        // stops further loading and the block is left.
                        if (outFlowLeftSkuQty <= 0) {
                            String strNextStockDocTime = outMovementBundle.getString(NEXT_STOCK_DOC_PREFIX + "stock_doc_time");
                            if (strNextStockDocTime == null) {
                                noMoreOut = true;
                                break outStep;
                            }
                            outDocTime = strNextStockDocTime;
                        }
                        // qty above 0 is reached only after the stock-out was satisfied or
                        // dropped, so the next pass loads a new one.
                        if (qty > 0) {
                            prevOutIgidForAvgcost = currOutIgidForAvgcost;
                            currOutIgidForAvgcost = "";
                            continue;
                        }
                    }
                }
                // A missing stock-out ends the run; otherwise the stock-in round is written below.
                if (!hasOutTx)
                    break inFlow;

                // Nothing was cut from this stock-in in this round.
                if (sumCutOutQty == 0) {
                    if (doInsert) {
                        // With doInsert, consecutive such stock-ins merge into one pending row
                        // whose in range grows. Before a new one starts, any pending
                        // unmatched-stock-out row is written.
                        if (hasInMinusMovement) {
                            cvOutMinusOutqty.put("stock_in_flow_igid_to", stockDocGid);
                        } else {
                            if (hasCutMinusMovement) {
                                insertMovement(cvOutMinusOutqty, warehouse);
                                cvOutMinusOutqty = new ContentValues();
                                hasCutMinusMovement = false;
                            }
                            cvOutMinusOutqty.put("stock_in_flow_igid_from", stockDocGid);
                            cvOutMinusOutqty.put("stock_min_sku_barcode", minSkuBarcode);
                            cvOutMinusOutqty.put("stock_out_flow_igid_list", "");
                            cvOutMinusOutqty.put("stock_out_flow_igid_from", "N/A");
                            cvOutMinusOutqty.put("s_orgcode", sOrgCode);
                            cvOutMinusOutqty.put("s_company", sCompany);
                            cvOutMinusOutqty.put("s_branch", sBranch);
                            cvOutMinusOutqty.put("s_warehouse", sWarehouse);
                            cvOutMinusOutqty.put("stock_doc_time", stockDocTime);
                            cvOutMinusOutqty.put("stock_sum_cut_out_qty", String.valueOf(sumCutOutQty));
                            cvOutMinusOutqty.put("stock_out_amt_fifo_org_cur", outAmtFifo);
                            cvOutMinusOutqty.put("stock_in_qty", strDbLeftInQty);
                            hasInMinusMovement = true;
                        }
                    } else {
                        // Without doInsert, the stock-in row is written on its own with no out
                        // range.
                        cvInRs.put("stock_out_flow_igid_list", "");
                        cvInRs.put("stock_out_flow_igid_from", "N/A");
                        cvInRs.put("s_orgcode", sOrgCode);
                        cvInRs.put("s_company", sCompany);
                        cvInRs.put("s_branch", sBranch);
                        cvInRs.put("s_warehouse", sWarehouse);
                        cvInRs.put("stock_doc_time", stockDocTime);
                        cvInRs.put("stock_sum_cut_out_qty", String.valueOf(sumCutOutQty));
                        cvInRs.put("stock_out_amt_fifo_org_cur", outAmtFifo);
                        cvInRs.put("stock_in_qty", strDbLeftInQty);
                        insertMovement(cvInRs, warehouse);
                        inIgidList = "";
                        outIgidList = "";
                    }
                } else {
                    // A pending row of idle stock-ins is written before this cut row.
                    if (hasInMinusMovement) {
                        insertMovement(cvOutMinusOutqty, warehouse);
                        cvOutMinusOutqty = new ContentValues();
                        hasInMinusMovement = false;
                    }
                    // The stock-in ran out inside a stock-out, so its row records that stock-out
                    // and the quantity taken. currOutIgidForAvgcost carries the gid so the next
                    // stock-in records the rest; in the example, B1's row gets S3 with 10.
                    if (outFlowLeftSkuQty > 0) {
                        // -- for avg_cost ---
                        cvInRs.put("stock_out_igid_to_calc_avg", outIgid);
                        cvInRs.put("stock_out_qty_to_calc_avg", outQtyToCalcAvg);
                        cvInRs.put("stock_avg_cost", "");
                        currOutIgidForAvgcost = outIgid;
                    }
                    cvInRs.put("s_orgcode", sOrgCode);
                    cvInRs.put("s_company", sCompany);
                    cvInRs.put("s_branch", sBranch);
                    cvInRs.put("s_warehouse", sWarehouse);
                    cvInRs.put("stock_doc_time", stockDocTime);
                    cvInRs.put("stock_sum_cut_out_qty", String.valueOf(sumCutOutQty));
                    cvInRs.put("stock_out_amt_fifo_org_cur", outAmtFifo);
                    cvInRs.put("stock_in_qty", strDbLeftInQty);
                    insertMovement(cvInRs, warehouse);
                    outIgidList = "";
                    inIgidList = "";
                }

                String nextInDocTime;
                // The round stays on the same stock-in only when it still has quantity and
                // supplied something. Otherwise its leftover is dropped and the next stock-in by
                // doc time follows, and the run ends if there is none.
                if (qty > 0 && sumCutOutQty != 0) {
                    nextInDocTime = stockDocTime;
                } else {
                    nextInDocTime = inMovementBundle.getString(NEXT_STOCK_DOC_PREFIX + "stock_doc_time");
                    qty = 0;
                    if (nextInDocTime == null)
                        break inFlow;
                }
                stockDocTime = nextInDocTime;
                // stageLimit is checked after each stock-in round against the total passes. With
                // stageLimit 2, the B1 round alone takes three passes (S1, S2, S3), so the run
                // stops after it.
                if (rounds > stageLimit)
                    break inFlow;
                // Carries the stock-out the stock-in ran out inside, if any, into the next round.
                prevOutIgidForAvgcost = currOutIgidForAvgcost;
                currOutIgidForAvgcost = "";
                continue inFlow;
            }
        }

        // Writes a merged row that was not yet saved.
        if (hasInMinusMovement || hasCutMinusMovement) {
            insertMovement(cvOutMinusOutqty, warehouse);
            cvOutMinusOutqty = new ContentValues();
        }

        // remember where the next recalculation resumes, then refresh avg cost
        if (outFlowLeftSkuQty > 0)
            upsertRecalcStart(true, "out", String.valueOf(outFlowLeftSkuQty), outIgid, minSkuBarcode, outDocTime, sOrgCode, sCompany, sBranch, warehouse);
        else
            upsertRecalcStart(true, "in", String.valueOf(qty), stockDocGid, minSkuBarcode, stockDocTime, sOrgCode, sCompany, sBranch, warehouse);
        // Fills pending averages across the whole movement table of this scope type, not only for
        // this barcode.
        recalculateAvgCost(warehouse);

        // Empty when no stock-in ran out within a stock-out during the run.
        return lastOutIgid;
    }

    /**
     * Renders the movement rows of the branch or warehouse table as text, one line per row in
     * doc-time order, plus an indented average line for rows that record a stock-out share. A null
     * or empty filterBarcode keeps every barcode.
     */
    String dumpMovements(String filterBarcode, String warehouseStr) {
        SQLiteDatabase db = getReadableDatabase();
        String warehouse = (warehouseStr == null) ? "" : warehouseStr;
        String tableName = warehouse.isEmpty() ? "tb_br_stock_movement" : "tb_wh_stock_movement";
        String dumped = "";
        // Reads the whole table and filters in Java; ordering by stock_doc_time is text order.
        Cursor cursor = db.query(tableName, null, null, null, null, null, "stock_doc_time");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String barcode = cursor.getString(cursor.getColumnIndex("stock_min_sku_barcode"));
                    // A continue inside a do-while still runs moveToNext, so skipped rows don't
                    // stop the walk.
                    if (filterBarcode != null && !filterBarcode.isEmpty() && !filterBarcode.equals(barcode))
                        continue;
                    String stockDocTime = cursor.getString(cursor.getColumnIndex("stock_doc_time"));
                    String stockInFlowIgidFrom = cursor.getString(cursor.getColumnIndex("stock_in_flow_igid_from"));
                    String stockInFlowIgidTo = cursor.getString(cursor.getColumnIndex("stock_in_flow_igid_to"));
                    String stockInFlowIgidList = cursor.getString(cursor.getColumnIndex("stock_in_flow_igid_list"));
                    String stockOutFlowIgidFrom = cursor.getString(cursor.getColumnIndex("stock_out_flow_igid_from"));
                    String stockOutFlowIgidTo = cursor.getString(cursor.getColumnIndex("stock_out_flow_igid_to"));
                    String stockOutFlowIgidList = cursor.getString(cursor.getColumnIndex("stock_out_flow_igid_list"));
                    String stockInQty = cursor.getString(cursor.getColumnIndex("stock_in_qty"));
                    String stockCutOutQty = cursor.getString(cursor.getColumnIndex("stock_sum_cut_out_qty"));
                    String stockOutAmt = cursor.getString(cursor.getColumnIndex("stock_out_amt_fifo_org_cur"));
                    String stockRealPrice = cursor.getString(cursor.getColumnIndex("stock_real_price_org_cur"));
                    String avgIgid = cursor.getString(cursor.getColumnIndex("stock_out_igid_to_calc_avg"));
                    String avgQty = cursor.getString(cursor.getColumnIndex("stock_out_qty_to_calc_avg"));
                    String avgCost = cursor.getString(cursor.getColumnIndex("stock_avg_cost"));
                    // The average line shows the stock-out gid, the quantity taken, this row's
                    // FIFO price and the stored average.
                    String avgLine = avgIgid.isEmpty() ? "" :
                            avgIgid + " q=" + avgQty + " FIFO=" + stockRealPrice + " avg=" + avgCost;
                    // Each line shows the in range, then the out range and list, then cut
                    // quantity/FIFO amount. The seeded B1 row reads B1(100.0)-  > -
                    // S1(10.0),S2(80.0),S3(15.0), =100.0/1300.0, its empty in-to, out-from and
                    // out-to columns leaving bare dashes.
                    dumped = dumped
                            + stockInFlowIgidFrom + "-" + stockInFlowIgidTo + "  > "
                            + stockOutFlowIgidFrom + "-" + stockOutFlowIgidTo + " " + stockOutFlowIgidList + " =" + stockCutOutQty + "/" + stockOutAmt + "\n"
                            + (avgLine.isEmpty() ? "" : "     " + avgLine + "\n");
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return dumped;
    }
}
