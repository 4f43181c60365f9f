package com.solverex.csgaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Takes an org's LAN web service host list from a client app (provider SET_LAN_WS) and keeps it
 * in the settings PREF_LAN_REAL_SERVER_IP_&lt;org&gt; and PREF_LAN_VPN_SERVER_IP_&lt;org&gt;
 * (comma lists of "host" or "host:port", paired by position), where BandwidthSettings reads it
 * for the lan_ws targets and the LAN host scan.
 */
class LanWsClient {

    private final Context context;

    LanWsClient(Context context) {
        this.context = context;
    }

    /**
     * Stores the lists given as lan_real_server_ip / lan_vpn_server_ip in the extras for the org,
     * replacing the org's earlier lists (empty extras clear them). With probeNow the stored hosts
     * are probed at once, as SCAN_LAN_WS does. Returns iResult 0 with the stored lists, or -1
     * when no org is given.
     */
    Bundle importLanWsList(boolean probeNow, Bundle extras, String packageName, String orgCode) {
        Bundle result = new Bundle();
        if (orgCode == null || orgCode.isEmpty()) {
            result.putInt("iResult", -1);
            result.putString("sResult", "No org code.");
            return result;
        }
        String real = cleanList(extras.getString("lan_real_server_ip", ""));
        String vpn = cleanList(extras.getString("lan_vpn_server_ip", ""));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("PREF_LAN_REAL_SERVER_IP_" + orgCode, real)
                .putString("PREF_LAN_VPN_SERVER_IP_" + orgCode, vpn).apply();
        AppLogger.logDebug("LanWsClient", packageName + " set LAN WS of " + orgCode + ": " + real + " / " + vpn);
        if (probeNow) {
            if (AppState.remoteRef == null) {
                AppState.remoteRef = new BandwidthSettings(AppState.getAppContext());
            }
            new VpnChecker().probeLanHosts(orgCode, AppState.remoteRef.getLanWsServerIps(orgCode, true));
        }
        result.putInt("iResult", 0);
        result.putString("sResult", "Success");
        result.putString("lan_real_server_ip", real);
        result.putString("lan_vpn_server_ip", vpn);
        return result;
    }

    /** Trims the entries of a comma list and drops the empty ones. */
    private static String cleanList(String list) {
        StringBuilder sb = new StringBuilder();
        for (String entry : list.split(",")) {
            if (!entry.trim().isEmpty()) {
                sb.append(sb.length() > 0 ? "," : "").append(entry.trim());
            }
        }
        return sb.toString();
    }
}
