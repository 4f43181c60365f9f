package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientUploadTest {

    private static final String APP = "com.solverex.localstorage";

    private static Bundle record(String gid) {
        Bundle extras = new Bundle();
        extras.putString("s_common_tabname", "tb_stock");
        extras.putString("s_gid", gid);
        extras.putString("s_save_timestamp_upd_edit", "2024-05-01T10:00:00.000+0000");
        extras.putString("_plain_app_upload_field", "{\"tb_stock\":{\"s_item\":\"rice\",\"n_qty\":\"3\"}}");
        return extras;
    }

    private static ContentValues outboxRow(String gid) {
        ContentValues row = new ContentValues();
        try (Cursor c = AppState.cacheRef.getReadableDatabase().query("TB_OUT_BOUND", null, "s_gid =? ", new String[]{gid}, null, null, null)) {
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, row);
            }
        }
        return row;
    }

    /** Queues the record with method, then answers its status once the server has confirmed it. */
    private static void queueAndConfirm(CsgProvider provider, String key, String method, String statusMethod, String txType) {
        String gid = method + System.nanoTime();
        assertEquals(0, AppRunner.callAs(provider, APP, method, key, record(gid)).getInt("iResult"));
        ContentValues row = outboxRow(gid);
        assertEquals(txType, row.getAsString("tx_type"));
        assertEquals(APP, row.getAsString("package_name"));
        assertEquals(".localstorage", row.getAsString("s_orgcode"));

        Bundle query = new Bundle();
        query.putString("s_gid", gid);
        assertEquals("pv_maybe_work_in_process", AppRunner.callAs(provider, APP, statusMethod, key, query).getString("sResult"));
        AppState.cacheRef.updateStatusFlags(row.getAsString("tx_id"), ",HAS_AC,");
        Bundle status = AppRunner.callAs(provider, APP, statusMethod, key, query);
        assertEquals(0, status.getInt("iResult"));
        assertEquals(gid, status.getString("s_gid"));
        assertEquals("tb_stock", status.getString("s_common_tabname"));
        assertEquals("R", outboxRow(gid).getAsString("read_status"));
    }

    @Test
    public void clientUploadsAreQueuedAndTheirStatusIsAnsweredFromTheOutbox() {
        CsgProvider provider = AppRunner.boot();
        String key = AppRunner.signIn(provider, APP, "upload@mail.example", ".localstorage");
        queueAndConfirm(provider, key, "INSERT_UPDATE_OUTBOX", "CHECK_OUTBOX_STATUS", "upload");
        queueAndConfirm(provider, key, "REQ_DATA_FROM_CLOUD", "CHECK_REQ_STATUS", "req");

        Bundle noGid = record("");
        noGid.remove("s_gid");
        Bundle refused = AppRunner.callAs(provider, APP, "INSERT_UPDATE_OUTBOX", key, noGid);
        assertEquals(-1, refused.getInt("iResult"));
        assertEquals("pv_no_gid", refused.getString("sResult"));
    }

    @Test
    public void systemUploadsAreQueuedForTheSystemUser() {
        CsgProvider provider = AppRunner.boot();
        String key = AppRunner.signIn(provider, APP, "system@mail.example", ".localstorage");
        String[][] cases = {{"UPLOAD_SYSTEM_MSG", "sys_upload"}, {"UPLOAD_SYSTEM_REQ", "sys_req"}};
        String sysUploadGid = null;
        for (String[] c : cases) {
            String gid = c[0] + System.nanoTime();
            sysUploadGid = sysUploadGid == null ? gid : sysUploadGid;
            Bundle queued = AppRunner.callAs(provider, APP, c[0], key, record(gid));
            assertEquals(queued.toString(), 0, queued.getInt("iResult"));
            assertEquals(key, queued.getString("secure_key"));
            ContentValues row = outboxRow(gid);
            assertEquals(c[1], row.getAsString("tx_type"));
            assertEquals("csgaccount", row.getAsString("package_name"));
            assertEquals("40", row.getAsString("send_status"));
        }

        // two minutes on, the pulse clears a system table's upload and keeps the app table's
        String sysGid = "csgsys" + System.nanoTime();
        Bundle sys = record(sysGid);
        sys.putString("s_common_tabname", "csgsys_devlog");
        sys.putString("_plain_app_upload_field", "{\"csgsys_devlog\":{\"s_note\":\"boot\"}}");
        assertEquals(0, AppRunner.callAs(provider, APP, "UPLOAD_SYSTEM_MSG", key, sys).getInt("iResult"));
        ContentValues aged = new ContentValues();
        aged.put("tx_time_created", String.valueOf(System.currentTimeMillis() - 180000L));
        AppState.cacheRef.getWritableDatabase().update("TB_OUT_BOUND", aged, null, null);
        _MyService.runOutboxPulse();
        assertEquals(0, outboxRow(sysGid).size());
        assertEquals("tb_stock", outboxRow(sysUploadGid).getAsString("s_common_tabname"));
    }
}
