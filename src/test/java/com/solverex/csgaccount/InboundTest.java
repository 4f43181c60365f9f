package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Receiving: pushed (FCM) and web-service downloads reach the inbox and the client app they address. */
@RunWith(RobolectricTestRunner.class)
public class InboundTest {

    private static final String APP = "com.solverex.localstorage";
    private static final String ORG = ".localstorage";
    private static final String USER = "ann@mail.example";
    private static long lastCall;

    private CsgProvider provider;

    @Before
    public void freshProcess() {
        // Robolectric keeps static fields from test to test; a new process starts without them
        MyApplication.sharedContext = null;
        AppState.serviceRef = null;
        AppState.prefsRef = null;
        AppState.inboxRef = null;
        AppState.cacheRef = null;
        AppState.networkRef = null;
        AppState.logRef = null;
        UserProfileDb.allUsersCursor = null;
        UserProfileDb.secureKeyCursor = null;
        provider = AppRunner.boot();
    }

    @Test
    public void pushedMessageReachesTheInboxAndItsApp() throws Exception {
        String key = callAs("GET_CUACC", null, account()).getString("secure_key");

        push(message(header("TX-1", "Q-1", "product"), rows("tea", "cake")));
        Intent nudge = lastBroadcast();
        assertEquals("com.solverex.csgaccount.NOTIFY_FROM_SERVER", nudge.getAction());
        assertEquals(APP, nudge.getStringExtra("package_name"));

        _MyService.runOutboxPulse();
        Bundle inbox = callAs("GET_INBOX_LIST", key, account());
        assertEquals(0, inbox.getInt("iResult"));
        assertEquals("TX-1", inbox.getString("tx_id"));
        assertEquals("Q-1", inbox.getString("s_quest_num"));
        assertEquals("product", inbox.getString("s_common_tabname"));
        assertEquals("GCM", inbox.getString("got_msg_from"));
        assertEquals(rows("tea", "cake"), inbox.getString("ja_list_data"));
    }

    /** Builds the header a server puts in Result_tx_header. */
    private static JSONObject header(String txId, String quest, String table) throws Exception {
        JSONObject header = new JSONObject();
        header.put("tx_id", txId);
        header.put("tx_type", "download");
        header.put("package_name", APP);
        header.put("s_orgcode", ORG);
        header.put("s_cuacc", USER);
        header.put("s_quest_num", quest);
        header.put("s_common_tabname", table);
        header.put("s_tx_timestamp", "2026-08-01T00:00:00.000+0000");
        header.put("s_tx_nanotime", "1785542400000000000");
        header.put("xmpp_download_key", "XK-" + txId);
        header.put("server_download_key", "SK-" + txId);
        return header;
    }

    private static String rows(String... names) throws Exception {
        JSONArray rows = new JSONArray();
        for (String name : names) {
            rows.put(new JSONObject().put("s_gid", "gid-" + name).put("item_name", name));
        }
        return rows.toString();
    }

    /** A server result message: its table, the tx header and the result rows (or one part of them). */
    private static JSONObject message(JSONObject header, String resultValue) throws Exception {
        JSONObject message = new JSONObject();
        message.put("s_common_tabname", header.getString("s_common_tabname"));
        message.put("Result_tx_header", header.toString());
        message.put("ResultCode", "1");
        message.put("ErrorCode", "0");
        message.put("ErrorMsg", "");
        message.put("s_msg_ver", "msg_ver1");
        message.put("ResultValue", resultValue);
        return message;
    }

    private static void push(JSONObject message) {
        FCM_ListenerService service = Robolectric.buildService(FCM_ListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.example").addData("message", message.toString()).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue("no broadcast", sent.size() > 0);
        return sent.get(sent.size() - 1);
    }

    private static Bundle account() {
        Bundle extras = new Bundle();
        extras.putString("s_cuacc", USER);
        extras.putString("s_orgcode", ORG);
        return extras;
    }

    /** Calls the provider as the client app would: installed from the Play store, clock set automatically, throttles respected. */
    private Bundle callAs(String method, String secureKey, Bundle extras) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getPackageManager().setInstallerPackageName(APP, "com.android.vending");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf(provider).setCallingPackage(APP);
        while (System.currentTimeMillis() < Math.max(lastCall + 51, CsgProvider.lastInboxListCall + 301)) {
            Thread.sleep(5);
        }
        Bundle result = provider.call(method, secureKey, new Bundle(extras));
        lastCall = System.currentTimeMillis();
        return result;
    }
}
