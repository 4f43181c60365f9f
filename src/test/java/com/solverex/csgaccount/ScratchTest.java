package com.solverex.csgaccount;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.*;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static void log(String x) { try { java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/scr/log.txt"), x + "\n", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); } catch (Exception e) { throw new RuntimeException(e); } }
    @Test
    public void prov() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        CsgProvider p = AppRunner.boot();
        android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
        pi.packageName = "com.solverex.accrobot"; pi.versionName = "2.0"; pi.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(pi);
        app.getPackageManager().setInstallerPackageName("com.solverex.accrobot", "com.android.vending");
        android.provider.Settings.Global.putInt(app.getContentResolver(), "auto_time", 1);
        shadowOf(p).setCallingPackage("com.solverex.accrobot");
        android.os.Bundle c = new android.os.Bundle();
        c.putString("s_cuacc", "u1"); c.putString("s_orgcode", ".accrobot");
        android.os.Bundle r = p.call("GET_CUACC", "", c);
        log("cuacc " + r);
        Thread.sleep(60);
        android.os.Bundle b = new android.os.Bundle();
        b.putString("s_gid", "G0001");
        b.putString("s_common_tabname", "acc_journal");
        b.putString("s_save_timestamp_upd_edit", "2024-01-01T00:00:00.000+0000");
        b.putString("_plain_app_upload_field", "{\"acc_journal\":{\"amount\":\"12\"}}");
        b.putString("s_orgcode", ".accrobot"); b.putString("s_cuacc", "u1");
        r = p.call("UPLOAD_DATA", r.getString("secure_key"), b);
        log("up " + r + " q=" + AppState.cacheRef.countByType("upload", 1));
    }
    @Test
    public void up() throws Exception {
        AppRunner.boot();
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        android.os.Bundle b = new android.os.Bundle();
        b.putString("s_gid", "G0001");
        b.putString("s_common_tabname", "acc_journal");
        b.putString("s_save_timestamp_upd_edit", "2024-01-01T00:00:00.000+0000");
        b.putString("_plain_app_upload_field", "{\"acc_journal\":{\"amount\":\"12\"}}");
        b.putString("s_orgcode", "ORG1"); b.putString("s_cuacc", "u1"); b.putString("package_name", "com.solverex.accrobot");
        android.content.ContentValues info = new android.content.ContentValues();
        info.put("package_name", "com.solverex.accrobot"); info.put("s_cuacc", "u1"); info.put("s_orgcode", "ORG1");
        ServiceController sc = new ServiceController(ctx);
        android.os.Bundle r = sc.insertUploadByGid(false, false, "upload_small_data", "", "upload", "u1", "", "ORG1", "com.solverex.accrobot", "com.solverex.accrobot", info, "KEY", b, false);
        log("ins " + r + " q=" + sc.countByType("upload", 1));
        android.content.Intent it = new android.content.Intent(ctx, MsgListActivity.class).putExtra("TxType", "upload");
        MsgListActivity a = Robolectric.buildActivity(MsgListActivity.class, it).setup().visible().get();
        LinearLayout ll = a.findViewById(R.id.llAppList);
        for (int i = 0; i < ll.getChildCount(); i++) { CheckBox c = (CheckBox) ll.getChildAt(i); if (c.getText().toString().equals("com.solverex.accrobot")) c.setChecked(true); }
        a.onClickGo(null);
        ListView lv = a.findViewById(R.id.listViewMsg);
        log("rows " + lv.getAdapter().getCount());
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        log("H " + ((TextView) row.findViewById(R.id.textHeader)).getText());
        log("S " + ((TextView) row.findViewById(R.id.editSchema)).getText());
        log("P " + ((TextView) row.findViewById(R.id.editPlainText)).getText());
    }
    @Test
    public void down() throws Exception {
        AppRunner.boot();
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.ContentValues h = new android.content.ContentValues();
        h.put("tx_id", "TX9001"); h.put("tx_type", "download"); h.put("package_name", "com.solverex.accrobot");
        h.put("s_common_tabname", "acc_journal"); h.put("s_cuacc", "u1"); h.put("s_orgcode", "ORG1");
        h.put("s_tx_timestamp", "2024-01-01T00:00:00.000+0000"); h.put("s_tx_nanotime", "1704067200000000000");
        org.json.JSONArray ja = new org.json.JSONArray("[{\"amount\":\"12\"}]");
        int r = MessageResultDispatcher.dispatch("WS", "test", ctx, new android.os.Bundle(), 1, h, "1", ja, null);
        log("dispatch " + r);
        log("BUF " + new DownloadManager(ctx).dumpRecords(true, false, null, 0));
        new DownloadRecordStore(ctx).scanMoveFromDownloadTempToDb();
        log("INB " + new DownloadRecordStore(ctx).describePending(true, "download", 0));
        log("cnt " + new DownloadRecordStore(ctx).countEntries("download", 1));
        android.content.ContentValues h2 = new android.content.ContentValues(h);
        h2.put("tx_id", "TX9002"); h2.put("s_part_num", "1"); h2.put("s_total_part", "2");
        r = MessageResultDispatcher.dispatch("WS", "test", ctx, new android.os.Bundle(), 1, h2, "1", null, "[{\"a\":");
        log("part " + r + " " + new DownloadPartDbHelper(ctx).dumpAllParts("", 0));
    }
}
