package com.solverex.csgaccount;

import android.content.ContentValues;
import android.os.Bundle;

/**
 * Packs a transaction record into an outgoing message: header and data for the payload, and the
 * top-level fields stored with each prepared part (MSG_TOP_LEVEL) and sent around its app_data.
 */
class MessagePacker {

    /**
     * Bundle {"header", "data"} of JSON strings; the split is the record schema's.
     */
    static Bundle splitHeaderAndData(ContentValues row, boolean dropEmpty) {
        return TransactionRecordSchema.splitToBundle(row, dropEmpty);
    }

    /**
     * The fields sent at the top level of one prepared part: the header columns, the request
     * fields (method, versions, ticket, device, part number, ...) and any other key that is
     * neither content (it travels in app_data) nor local bookkeeping. With dropEmpty, null and
     * empty values are left out.
     */
    static ContentValues buildTopLevel(ContentValues msgRow, boolean dropEmpty) {
        ContentValues topLevel = new ContentValues();
        for (String key : msgRow.keySet()) {
            if (TransactionRecordSchema.isDataColumn(key) || TransactionRecordSchema.isLocalColumn(key)) {
                continue;
            }
            String value = msgRow.getAsString(key);
            if (dropEmpty && (value == null || value.isEmpty())) {
                continue;
            }
            topLevel.put(key, value);
        }
        return topLevel;
    }
}
