package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-org remote settings: the RAID limits, the org salt and public key, the org's LAN web
 * service hosts, and the list of servers (ws, gcm, xmpp, lan_ws targets) an outgoing message is
 * prepared for. Per-org values are preferences named org code + key; the ws servers come from
 * ServerUrlDatabase, the XMPP channels from SmackConnConfig/AppState.
 */
class BandwidthSettings {

    private final Context context;

    BandwidthSettings(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** RAID deliveries allowed before the count resets; 0 when unset. */
    long getRaidLimit(String orgCode) {
        return prefs().getLong(orgCode + "RAID_LIMIT", 0L);
    }

    /** Time (ms) after which the RAID delivery count resets; 0 when unset. */
    long getRaidResetInterval(String orgCode) {
        return prefs().getLong(orgCode + "RAID_RESET_INTERVAL", 0L);
    }

    /** The org's salt for user-defined encryption; the default salt when the org has none. */
    String getOrgSalt(String orgCode) {
        return prefs().getString(orgCode + "ORG_SALT", AppState.getDefaultSalt());
    }

    /** Counts failed web service uploads (count and time of the last one). */
    void onUploadFailed() {
        SharedPreferences pref = prefs();
        pref.edit().putInt("PREF_WS_UPLOAD_FAIL_COUNT", pref.getInt("PREF_WS_UPLOAD_FAIL_COUNT", 0) + 1)
                .putLong("PREF_LAST_WS_UPLOAD_FAIL_TIME", System.currentTimeMillis()).apply();
    }

    /** True when the key names the LAN host the last LAN web service post went to. */
    boolean isRecentLanWsHost(String serverDownloadKey) {
        return prefs().getString("PREF_RECENT_POST_LAN_WS_IP", "").contains("," + serverDownloadKey + ",");
    }

    /**
     * The org's LAN web service hosts (without port) as comma lists: lan_real_server_ip and,
     * when withVpn, lan_vpn_server_ip. A list that is empty is left out, so an org without LAN
     * hosts gives an empty Bundle.
     */
    Bundle getLanWsServerIps(String orgCode, boolean withVpn) {
        Bundle b = new Bundle();
        String real = joinHosts(lanList("PREF_LAN_REAL_SERVER_IP_", orgCode));
        if (!real.isEmpty()) {
            b.putString("lan_real_server_ip", real);
        }
        if (withVpn) {
            String vpn = joinHosts(lanList("PREF_LAN_VPN_SERVER_IP_", orgCode));
            if (!vpn.isEmpty()) {
                b.putString("lan_vpn_server_ip", vpn);
            }
        }
        return b;
    }

    /** The org's LAN hosts ("host" or "host:port") stored by LanWsClient under the given key. */
    private List<String> lanList(String keyPrefix, String orgCode) {
        List<String> entries = new ArrayList<>();
        for (String entry : prefs().getString(keyPrefix + orgCode, "").split(",")) {
            if (!entry.trim().isEmpty()) {
                entries.add(entry.trim());
            }
        }
        return entries;
    }

    private static String hostOf(String entry) {
        int colon = entry.lastIndexOf(':');
        return colon < 0 ? entry : entry.substring(0, colon);
    }

    private static String joinHosts(List<String> entries) {
        StringBuilder sb = new StringBuilder();
        for (String entry : entries) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(hostOf(entry));
        }
        return sb.toString();
    }

    /** The path the web service adds after the service name, as MsgSenderService uses it. */
    private static String urlSuffix(String serviceName) {
        switch (serviceName) {
            case "ws_UploadSmallData_":
            case "ws_UploadDownloadLanData_":
            case "ws_TingTongLog_":
                return "/Upload";
            case "ws_DownloadSmallData_":
                return "/Download";
            case "ws_FileData_":
                return "/UploadFile";
            default:
                return "";
        }
    }

    private static ContentValues newTarget(String tech, String hostName, String route, String orgCode) {
        ContentValues cv = new ContentValues();
        cv.put("MSGING_TECH", tech);
        cv.put("target_url_hostname", hostName == null ? "" : hostName);
        cv.put("ROUTE_TO_SERVER", route);
        cv.put("target_mandatory", "0");
        cv.put("TARGET_OR_MANDATORY_FOR_THIS_NUMBER", "");
        cv.put("TARGET_UP_ADDRESS_FULL_URL", "");
        cv.put("target_url_channel", "");
        cv.put("target_ws_role", "");
        cv.put("msging_brand", "");
        cv.put("enc_TicketId", "");
        cv.put("Checksum", "");
        cv.put("lan_real_server_ip", "");
        cv.put("lan_vpn_server_ip", "");
        cv.put("s_orgcode", orgCode);
        return cv;
    }

    /**
     * The targets a message of the web service serviceName is prepared for, for the org:
     * one ws row per web service role that has a server (_main mandatory, _cust and _buddy
     * optional, a repeated address only once), and when withPush one gcm row (always
     * available) plus one xmpp row per channel with a host; when withLan one lan_ws row per LAN
     * host of the org. Every row carries WS_CHANNEL_LIST (the ws roles present) and ROUTE_LIST
     * (all ROUTE_TO_SERVER values).
     */
    ArrayList<ContentValues> getServerList(boolean withPush, String serviceName, boolean withLan, String orgCode) {
        ArrayList<ContentValues> list = new ArrayList<>();
        if (serviceName == null) {
            serviceName = "";
        }
        String orgPubKey = prefs().getString(orgCode + "ORG_PUB_K", "");
        String suffix = urlSuffix(serviceName);
        StringBuilder channels = new StringBuilder();
        List<String> addresses = new ArrayList<>();
        ServerUrlDatabase sdb = new ServerUrlDatabase(context);
        for (String role : new String[]{"_main", "_cust", "_buddy"}) {
            ContentValues server = sdb.getServerForRole(role, serviceName, context, null, null, null, orgCode);
            String address = server.getAsString("url_address");
            if (address == null || addresses.contains(address)) {
                continue;
            }
            addresses.add(address);
            ContentValues cv = newTarget("ws", server.getAsString("target_url_hostname"),
                    server.getAsString("url_alias"), orgCode);
            cv.put("TARGET_UP_ADDRESS_FULL_URL", address + suffix);
            cv.put("target_url_channel", role);
            cv.put("target_ws_role", role);
            cv.put("target_mandatory", "_main".equals(role) ? "1" : "0");
            cv.put("org_pub_k", orgPubKey);
            list.add(cv);
            channels.append(channels.length() > 0 ? "," : "").append(role);
        }
        if (withPush) {
            ContentValues gcm = newTarget("gcm", "", "gcm", orgCode);
            gcm.put("target_mandatory", "1");
            list.add(gcm);
            for (int chan = 0; chan < 4; chan++) {
                String host = SmackConnConfig.getInstance().getHost(chan);
                if (host == null || host.isEmpty()) {
                    continue;
                }
                ContentValues cv = newTarget("xmpp", host, AppState.getRemoteLabel(false, false, chan), orgCode);
                cv.put("target_url_channel", String.valueOf(chan));
                cv.put("org_pub_k", orgPubKey);
                list.add(cv);
            }
        }
        if (withLan) {
            List<String> real = lanList("PREF_LAN_REAL_SERVER_IP_", orgCode);
            List<String> vpn = lanList("PREF_LAN_VPN_SERVER_IP_", orgCode);
            for (int k = 0; k < real.size(); k++) {
                String base = "http://" + real.get(k);
                String address = serviceName.isEmpty() ? base : base + "/" + serviceName;
                ContentValues cv = newTarget("lan_ws", Uri.parse(base).getHost(), "lan" + k, orgCode);
                cv.put("TARGET_UP_ADDRESS_FULL_URL", address + suffix);
                cv.put("target_url_channel", "_main");
                cv.put("target_ws_role", "_main");
                cv.put("lan_real_server_ip", hostOf(real.get(k)));
                cv.put("lan_vpn_server_ip", k < vpn.size() ? hostOf(vpn.get(k)) : "");
                list.add(cv);
            }
        }
        StringBuilder routes = new StringBuilder();
        for (ContentValues cv : list) {
            routes.append(routes.length() > 0 ? "," : "").append(cv.getAsString("ROUTE_TO_SERVER"));
        }
        for (ContentValues cv : list) {
            cv.put("WS_CHANNEL_LIST", channels.toString());
            cv.put("ROUTE_LIST", routes.toString());
        }
        return list;
    }
}
