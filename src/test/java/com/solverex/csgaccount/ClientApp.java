package com.solverex.csgaccount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

/** A client app (accrobot) that the provider admits: its data goes in as the app itself puts it. */
final class ClientApp {
    static final String PKG = "com.solverex.accrobot";

    private ClientApp() {
    }

    /** Drops the stores that an earlier test of the same run left in AppState, as a new process would. */
    static void freshProcess() {
        AppState.serviceRef = null;
        AppState.cacheRef = null;
        AppState.networkRef = null;
        AppState.logRef = null;
        AppState.databaseRef = null;
        AppState.inboxRef = null;
        AppState.prefsRef = null;
        AppState.remoteRef = null;
        AppState.quotaRef = null;
    }

    /** Installs the app from the store, sets the clock to automatic and gets user cuacc's secure key (GET_CUACC). */
    static String signIn(CsgProvider provider, String cuacc) {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionName = "2.0";
        info.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getPackageManager().setInstallerPackageName(PKG, "com.android.vending");
        Settings.Global.putInt(app.getContentResolver(), "auto_time", 1);
        shadowOf(provider).setCallingPackage(PKG);
        return call(provider, "GET_CUACC", "", user(cuacc)).getString("secure_key");
    }

    /** UPLOAD_DATA of one row of table, as the signed-in user. */
    static Bundle upload(CsgProvider provider, String key, String cuacc, String gid, String table, String json) {
        Bundle b = user(cuacc);
        b.putString("s_gid", gid);
        b.putString("s_common_tabname", table);
        b.putString("s_save_timestamp_upd_edit", "2024-01-01T00:00:00.000+0000");
        b.putString("_plain_app_upload_field", "{\"" + table + "\":" + json + "}");
        // the provider takes one upload a second from an app: an app waits and tries again
        Bundle result = call(provider, "UPLOAD_DATA", key, b);
        for (int i = 0; i < 30 && String.valueOf(result.getString("sResult")).contains("bandwidth quota"); i++) {
            result = call(provider, "UPLOAD_DATA", key, b);
        }
        return result;
    }

    /** A one-part download for the app, received over the web service and moved into the inbox. */
    static void download(String txId, String table, String rowsJson) throws JSONException {
        ContentValues header = new ContentValues();
        header.put("tx_id", txId);
        header.put("tx_type", "download");
        header.put("package_name", PKG);
        header.put("s_common_tabname", table);
        header.put("s_cuacc", "u1");
        header.put("s_orgcode", ".accrobot");
        header.put("s_tx_timestamp", "2024-01-01T00:00:00.000+0000");
        header.put("s_tx_nanotime", "1704067200000000000");
        MessageResultDispatcher.dispatch("WS", "test", RuntimeEnvironment.getApplication(), new Bundle(), 1, header, "1",
                new JSONArray(rowsJson), null);
    }

    private static Bundle user(String cuacc) {
        Bundle b = new Bundle();
        b.putString("s_cuacc", cuacc);
        b.putString("s_orgcode", ".accrobot");
        return b;
    }

    // The provider takes one call per 50 ms from all apps together.
    private static Bundle call(CsgProvider provider, String method, String key, Bundle b) {
        try {
            Thread.sleep(60);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return provider.call(method, key, b);
    }
}
