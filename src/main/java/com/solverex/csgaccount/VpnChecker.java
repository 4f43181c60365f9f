package com.solverex.csgaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * LAN 및 VPN 호스트 ping 탐색
 */
class VpnChecker {

    /**
     * Only the VPN network type is checked; info may be null, and that case is caught and reported
     * as false.
     */
    static boolean isNetworkUp() {
        ConnectivityManager cm = (ConnectivityManager) AppState.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connectionStatus = false;
        if (cm != null) {
            try {
                android.net.NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                if (info.isConnectedOrConnecting()) {
                    connectionStatus = true;
                }
            } catch (Exception e) { }
        }
        return connectionStatus;
    }

    /**
     * Returns the first non-loopback address of the wanted family, or "" when none is found or
     * enumeration fails.
     */
    private String findLocalIp(boolean wantIPv4) {
        String localip = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Classifies addresses by the colon in the text form: IPv6 text always has
                        // one, IPv4 never does.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (wantIPv4) {
                            if (isIPv4) {
                                localip = sAddr;
                                return localip;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // Example: "fe80::1%wlan0" becomes "FE80::1".
                                sAddr = delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                                localip = sAddr;
                                return localip;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { }
        return localip;
    }

    /**
     * Probes each configured host whose text shares a prefix with the local IPv4 address. VPN
     * hosts are probed only when isNetworkUp is true.
     */
    void probeLanHosts(String found_lan_ip_address, Bundle param) {

        String LAN_REAL_SERVER_IP = param.getString("lan_real_server_ip", "");
        String LAN_VPN_SERVER_IP = param.getString("lan_vpn_server_ip", "");
        // Empty parameters split into a list holding one empty entry, which the loops skip.
        List<String> sl1 = new ArrayList<>(Arrays.asList(LAN_REAL_SERVER_IP.split(",")));
        List<String> sl2 = new ArrayList<>(Arrays.asList(LAN_VPN_SERVER_IP.split(",")));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());

        String localip = findLocalIp(true);
        boolean isNetworkUp = isNetworkUp();
        boolean foundonce = true;

        for (String str : sl1) {
            if (str.isEmpty()) {
                continue;
            }

            // Compares the shorter string against the same-length start of the longer one. With no
            // local IP (""), the empty prefix matches every host.
            if (localip.length() < str.length()) {
                String mystr = str.substring(0, localip.length());
                if (localip.equals(mystr)) {
                } else {
                    continue;
                }
            } else {
                String mystr = localip.substring(0, str.length());
                if (str.equals(mystr)) {
                } else {
                    continue;
                }
            }
            // The stored list is reset once, to the caller's address plus a comma, before the
            // first probe of this run.
            if (foundonce) {
                foundonce = false;
                sharedPref.edit().putString("PREF_FOUND_LAN_IP", found_lan_ip_address + ",").apply();
            }

            HostProbeTask mPingHostnameTask = new HostProbeTask();
            mPingHostnameTask.execute(str);
        }

        if (isNetworkUp) {
            for (String str : sl2) {
                if (str.isEmpty()) {
                    continue;
                }

                if (localip.length() < str.length()) {
                    String mystr = str.substring(0, localip.length());
                    if (localip.equals(mystr)) {
                    } else {
                        continue;
                    }
                } else {
                    String mystr = localip.substring(0, str.length());
                    if (str.equals(mystr)) {
                    } else {
                        continue;
                    }
                }

                if (foundonce) {
                    foundonce = false;
                    sharedPref.edit().putString("PREF_FOUND_LAN_IP", found_lan_ip_address + ",").apply();
                }
                HostProbeTask mPingHostnameTask = new HostProbeTask();
                mPingHostnameTask.execute(str);
            }
        }
    }

    /**
     * 원격 호스트 온라인 여부 확인
     */
    private static class HostProbeTask extends AsyncTask<String, String, Void> {

        /**
         * Runs on a background thread; the read-modify-write on PREF_FOUND_LAN_IP is not atomic
         * across parallel probes.
         */
        protected Void doInBackground(String... hostname) {
            String str = hostname[0];

            try {
                InetAddress ipx = InetAddress.getByName(str);
                // Waits up to 1000 ms per host.
                if (ipx.isReachable(1000)) {
                    publishProgress(ipx.toString());

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
                    String alivelise = sharedPref.getString("PREF_FOUND_LAN_IP", "");
                    if (!(alivelise.contains("," + str + ","))) {
                        alivelise = alivelise + "," + str + ",";
                        sharedPref.edit().putString("PREF_FOUND_LAN_IP", alivelise).apply();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) { }

        protected void onPreExecute() { }

        @Override
        protected void onPostExecute(Void result) { }
    }
}
