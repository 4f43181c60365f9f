package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LanWebServiceTest {

    private static final String APP = "com.solverex.localstorage";

    /** This machine's address as the LAN scan sees it: its first IPv4 address other than loopback. */
    private static String thisMachine() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    private static String foundLanHosts() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("PREF_FOUND_LAN_IP", "");
    }

    @Test
    public void lanHostsAreSetAndScannedAndTheConnectionTestIsQueued() throws Exception {
        CsgProvider provider = AppRunner.boot();
        new SettingsStore(RuntimeEnvironment.getApplication()).putString("use_main_lan_ws", "1");
        String key = AppRunner.signIn(provider, APP, "lan@mail.example", ".localstorage");
        String host = thisMachine();

        Bundle hosts = new Bundle();
        hosts.putString("lan_real_server_ip", host + ":8080");
        assertEquals(0, AppRunner.callAs(provider, APP, "SET_LAN_WS", key, hosts).getInt("iResult"));
        assertEquals(host, new BandwidthSettings(RuntimeEnvironment.getApplication()).getLanWsServerIps(".localstorage", true).getString("lan_real_server_ip"));

        Bundle refused = AppRunner.callAs(provider, APP, "SCAN_LAN_WS", key, new Bundle());
        assertEquals(-1, refused.getInt("iResult"));
        assertEquals("This user has no permission to access LAN WS", refused.getString("sResult"));

        // the server's user settings: this user's Wi-Fi and LAN hosts are checked
        ContentValues strict = new ContentValues();
        strict.put("USER_STRICT_CHECK_WIFI", "1");
        strict.put("USER_STRICT_CHECK_HOST", "1");
        AppState.serviceRef.getWritableDatabase().update("tb_user_main1", strict, "secure_key =? ", new String[]{key});
        Bundle scan = AppRunner.callAs(provider, APP, "SCAN_LAN_WS", key, new Bundle());
        assertEquals("pv_work_in_process", scan.getString("sResult"));
        for (int i = 0; i < 100 && !foundLanHosts().contains("," + host + ","); i++) {
            Thread.sleep(50);
        }
        assertEquals(".localstorage,," + host + ",", foundLanHosts());
        assertEquals(0, AppRunner.callAs(provider, APP, "GET_SCAN_RESULT_LAN_WS", key, new Bundle()).getInt("iResult"));

        // a strict Wi-Fi user's profile makes the background service record the Wi-Fi permissions
        Bundle account = new Bundle();
        account.putString("s_cuacc", "lan@mail.example");
        account.putString("s_orgcode", ".localstorage");
        AppRunner.callAs(provider, APP, "GET_CUACC", key, account);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        Robolectric.buildService(_My_Background.class).create().startCommand(0, 1);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("shop-wifi");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals(0, AppRunner.callAs(provider, APP, "PLEASE_ALLOW_THIS_WIFI", key, new Bundle()).getInt("iResult"));
        assertTrue(AppState.cacheRef.hasPendingFunction("csgsys_cuacc", "PLEASE_ALLOW_THIS_WIFI"));

        assertEquals(0, AppRunner.callAs(provider, APP, "CONNECT_LAN_WS", key, new Bundle()).getInt("iResult"));
        assertTrue(AppState.cacheRef.hasPendingFunction("lan_csgsys_cuacc", "TEST_CONNECT_LAN_WS"));
    }

    @Test
    public void lanTableUploadGoesToTheLanWebServiceWhoseHostIsNoted() throws Exception {
        WebServiceStandIn lanServer = WebServiceStandIn.start();
        try {
            CsgProvider provider = AppRunner.boot();
            new SettingsStore(RuntimeEnvironment.getApplication()).putString("use_main_lan_ws", "1");
            String key = AppRunner.signIn(provider, APP, "lan@mail.example", ".localstorage");
            Bundle hosts = new Bundle();
            hosts.putString("lan_real_server_ip", lanServer.url().substring("http://".length()));
            assertEquals(0, AppRunner.callAs(provider, APP, "SET_LAN_WS", key, hosts).getInt("iResult"));
            Bundle upload = new Bundle();
            upload.putString("s_orgcode", ".localstorage");
            upload.putString("s_common_tabname", "lan_tb_stock");
            upload.putString("s_gid", "LAN1");
            upload.putString("s_save_timestamp_upd_edit", "2024-05-01T10:00:00.000+0000");
            upload.putString("MSG_TECH_LIST", "lan_ws");
            upload.putString("_plain_app_upload_field", "{\"lan_tb_stock\":{\"s_item\":\"rice\"}}");
            assertEquals(0, AppRunner.callAs(provider, APP, "INSERT_UPDATE_OUTBOX", key, upload).getInt("iResult"));
            for (int i = 0; i < 30 && lanServer.uploads().isEmpty(); i++) {
                _MyService.runOutboxPulse();
                Thread.sleep(200);
            }
            assertEquals(1, lanServer.uploads().size());
            // the address posted to is noted, so a download keyed by it counts as from the LAN
            assertTrue(new BandwidthSettings(RuntimeEnvironment.getApplication()).isRecentLanWsHost("127.0.0.1"));
        } finally {
            lanServer.stop();
        }
    }
}
