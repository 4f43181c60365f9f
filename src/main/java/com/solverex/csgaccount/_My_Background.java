/*
 * Runs a sticky background service that, when the Wi-Fi lock or strict LAN preference is on,
 * starts a Wi-Fi scan at most once every five minutes and stores the networks it sees in shared
 * preferences. onStartCommand arranges a restart through ServiceHelper, records whether location
 * and Wi-Fi state permissions are granted, and triggers the scan. The receiver registered for scan
 * results parses each result into an SSID and a BSSID and saves them both as a JSON array and as
 * comma-wrapped lists. A local restart broadcast also restarts the service, and static fields let
 * other code see whether it is running.
 */
package com.solverex.csgaccount;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _My_Background extends Service {


    WifiManager wifiManager;
    /**
     * Latest scan list, replaced each time scan results arrive.
     */
    List<ScanResult> scanResults = null;
    private BroadcastReceiver restartReceiver;
    /**
     * Static, so a single registration is shared, and registerScanReceiver adds a receiver only
     * when this is null.
     */
    static WifiScanReceiver wifiReceiver;
    static boolean running = false;
    /**
     * Wall-clock time in ms before which start commands skip scanning; it starts at 0, so the
     * first start always scans.
     */
    private static long nextScanTime;

    /**
     * Pauses 200 ms and then reports AppState.lanFlag. An interrupt during the pause is printed,
     * and the flag is read anyway.
     */
    static boolean waitForStartup() {

        try {
            Thread.sleep(200);
            return AppState.lanFlag;

        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return AppState.lanFlag;
    }

    /**
     * True from onCreate until onDestroy.
     */
    static boolean isRunning() {
        return running;
    }


    void registerScanReceiver(Context context) {
        if (wifiReceiver == null) {
            wifiReceiver = new WifiScanReceiver();
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    void unregisterScanReceiver(Context context) {

        // Errors from unregistering are ignored, and the field is cleared either way so the next
        // register call creates a fresh receiver.
        if (wifiReceiver != null) {
            try {

                unregisterReceiver(wifiReceiver);

            } catch (Exception ex) {
            } finally {
                wifiReceiver = null;
            }
        }

    }


    /**
     * Binding is not supported, so clients must start the service instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {

        super.onCreate();

        running = true;

        // restarts this service when the restart broadcast arrives
        restartReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                ServiceHelper.restartMyService("MyBackground", AppState.getAppContext(), false, 100);

            }
        };

        // Registered with LocalBroadcastManager, so only broadcasts sent through the same
        // in-process manager reach it; onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(restartReceiver
                , new IntentFilter("com.solverex.csgaccount.RESTART_MY_SERVICE"));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
        unregisterScanReceiver(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(restartReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start command sets up the restart and the screen receiver before any preference
        // check, even when no scan follows.
        ServiceHelper.restartMyService("MyBackground", this, false, 1000);
        AppLogger.registerScreenReceiver(null);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean _use_wifi = sharedPref.getBoolean("PREF_USE_WIFI_LOCK", false);
        boolean _strict_check_all = sharedPref.getBoolean("PREF_SOME_USER_STRICT_LAN_WS", false);

        // With both preferences off, the service stays sticky but never scans.
        if ((!_use_wifi) && (!_strict_check_all))
            return Service.START_STICKY;

        // From API 23 on, each permission's state is saved as an ALLOWED preference, and a missing
        // one is requested through MainActivity.currentActivity, which must hold a MainActivity or
        // null for the cast to succeed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean asker = (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED);
            if (asker) {
                AppLogger.requestPermission((MainActivity) MainActivity.currentActivity, this, false, "android.permission.ACCESS_COARSE_LOCATION", 22);
                sharedPref.edit().putBoolean("PREF_ACCESS_COARSE_LOCATION_ALLOWED", false).apply();
            } else {
                sharedPref.edit().putBoolean("PREF_ACCESS_COARSE_LOCATION_ALLOWED", true).apply();
            }

            asker = (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED);
            if (asker) {
                sharedPref.edit().putBoolean("PREF_ACCESS_WIFI_STATE_ALLOWED", false).apply();
                AppLogger.requestPermission((MainActivity) MainActivity.currentActivity, this, false, "android.permission.ACCESS_WIFI_STATE", 22);
            } else {
                sharedPref.edit().putBoolean("PREF_ACCESS_WIFI_STATE_ALLOWED", true).apply();
            }

        }


        // Throttles scans; e.g. a start at t = 0 sets the next time to 300,000 ms, a start at
        // 120,000 skips, and one at 300,001 scans again.
        if (nextScanTime < System.currentTimeMillis()) {
            nextScanTime = System.currentTimeMillis() + (5 * 60000);   // scan every 5 min for maximum
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {

                // Wi-Fi is switched on when off, and the receiver is registered before startScan
                // so the results broadcast is caught.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);

                }

                registerScanReceiver(this);
                wifiManager.startScan();

            }
        }

        return Service.START_STICKY;
    }


    class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            JSONArray jsonResult = new JSONArray();

            // Uses the service's wifiManager field, which onStartCommand sets before registering
            // this receiver.
            scanResults = wifiManager.getScanResults();

            String s = "";
            String s_ssid_all = "";
            String s_bssid_all = "";

            for (int i = 0; i < scanResults.size(); i++) {
                String strScanResult = scanResults.get(i).toString();
                // Each field is the text after its label up to the next comma; e.g. "SSID: home,
                // BSSID: aa:bb, ..." gives " home" and " aa:bb", trimmed later. With no comma
                // after a label the field stays "", and BSSID is parsed only when its label is
                // found past position 0.
                int i_ssid_pos = strScanResult.indexOf("SSID:");
                int i_bssid_pos = strScanResult.indexOf("BSSID:");

                String s_ssid = "";
                String s_bssid = "";

                int i_ssid_pos_next = strScanResult.indexOf(",", i_ssid_pos + 5);
                if (i_ssid_pos_next > 0)
                    s_ssid = strScanResult.substring(i_ssid_pos + 5, i_ssid_pos_next);


                if (i_bssid_pos > 0) {
                    int i_bssid_pos_next = strScanResult.indexOf(",", i_bssid_pos + 6);
                    if (i_bssid_pos_next > 0)
                        s_bssid = strScanResult.substring(i_bssid_pos + 6, i_bssid_pos_next);
                }


                s = s + s_ssid + " " + s_bssid + "\n";

                JSONObject wifi_item = new JSONObject();
                try {
                    wifi_item.put("SSID", s_ssid.trim());
                    wifi_item.put("BSSID", s_bssid.trim());
                    jsonResult.put(wifi_item);

                    // Each value is prefixed with a comma and a closing comma is added after the
                    // loop, so two networks give ",home,office,".
                    s_ssid_all = s_ssid_all + "," + s_ssid.trim();
                    s_bssid_all = s_bssid_all + "," + s_bssid.trim();


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            if (!s_ssid_all.isEmpty())
                s_ssid_all = s_ssid_all + ",";

            if (!s_bssid_all.isEmpty())
                s_bssid_all = s_bssid_all + ",";

            AppLogger.logDebug("MyBackground", "----- WiFi :\n" + s);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());

            // A scan with no results sets all three preferences to "", replacing the previous
            // lists.
            if (jsonResult.length() > 0) {
                sharedPref.edit().putString("PREF_WIFI_AVAILABLE", jsonResult.toString()).apply();
                sharedPref.edit().putString("PREF_WIFI_SSID_AVAILABLE", s_ssid_all).apply();
                sharedPref.edit().putString("PREF_WIFI_BSSID_AVAILABLE", s_bssid_all).apply();

            } else {
                sharedPref.edit().putString("PREF_WIFI_AVAILABLE", "").apply();
                sharedPref.edit().putString("PREF_WIFI_SSID_AVAILABLE", "").apply();
                sharedPref.edit().putString("PREF_WIFI_BSSID_AVAILABLE", "").apply();

            }


            // Logs the currently connected network as reported by AppLogger's Wi-Fi bundle,
            // separately from the scan list.
            Bundle b_wifi_connected = AppLogger.getWifiInfoBundle(AppState.getAppContext());
            String s_connected = "----- WiFi  connect :" + b_wifi_connected.getString("SSID") + " " + b_wifi_connected.getString("BSSID") + "\n\n";

            AppLogger.logDebug("MyBackground", s_connected);

        }
    }
}
