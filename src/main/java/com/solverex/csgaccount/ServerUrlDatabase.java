package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Web service servers per role ("_main", "_cust", "_buddy"), read from the settings
 * PREF_WS_URL_MAIN / _CUST / _BUDDY. A setting may list several base URLs separated by commas, in
 * failover order; the row id of a server is its place in that list. Which server of a role is
 * in use for a service, and the delays seen at a server, are kept in the same preferences.
 */
class ServerUrlDatabase {

    private final Context context;

    ServerUrlDatabase(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String settingKey(String role) {
        if ("_main".equals(role)) {
            return "PREF_WS_URL_MAIN";
        }
        if ("_cust".equals(role)) {
            return "PREF_WS_URL_CUST";
        }
        if ("_buddy".equals(role)) {
            return "PREF_WS_URL_BUDDY";
        }
        return null;
    }

    private static String indexKey(String role, String serviceName) {
        return "PREF_WS_URL_INDEX" + role + (serviceName == null ? "" : serviceName);
    }

    /** The base URLs set for the role, in failover order; empty when the setting is empty. */
    private List<String> baseUrls(String role) {
        List<String> urls = new ArrayList<>();
        String key = settingKey(role);
        if (key == null) {
            return urls;
        }
        for (String url : prefs().getString(key, "").split(",")) {
            url = url.trim();
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            if (!url.isEmpty()) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * The server in use for the role and service: url_address is the base URL plus "/" and the
     * service name (the caller appends its own suffix such as "/Upload"), target_url_hostname the
     * host of that URL. _id is always present: the server's place in the list, or -1 with no
     * other key when the role has no server.
     */
    ContentValues getServerForRole(String role, String serviceName, Context ctx, String packageName,
                                   String cuacc, String contactId, String orgCode) {
        ContentValues cv = new ContentValues();
        List<String> urls = baseUrls(role);
        if (urls.isEmpty()) {
            cv.put("_id", -1);
            return cv;
        }
        int id = prefs().getInt(indexKey(role, serviceName), 0) % urls.size();
        String base = urls.get(id);
        String address = (serviceName == null || serviceName.isEmpty()) ? base : base + "/" + serviceName;
        cv.put("_id", id);
        cv.put("url_alias", role.substring(1) + id);
        cv.put("url_address", address);
        cv.put("target_url_hostname", Uri.parse(base).getHost());
        return cv;
    }

    /**
     * Marks the role's current server for the service as failed by moving on to the next one in
     * the list (back to the first after the last). Returns the id of the failed server, or -1
     * when the role has no server.
     */
    int markServerFailed(String role, String serviceName) {
        List<String> urls = baseUrls(role);
        if (urls.isEmpty()) {
            return -1;
        }
        String key = indexKey(role, serviceName);
        int failed = prefs().getInt(key, 0) % urls.size();
        prefs().edit().putInt(key, (failed + 1) % urls.size()).apply();
        AppLogger.logDebug("ServerUrlDb", "server failed " + role + " " + serviceName + " #" + failed);
        return failed;
    }

    /** Keeps the delay (ms) of the given kind last seen at a server, per package and address. */
    void recordDelay(String kind, String packageName, String urlAlias, String urlAddress, long ms) {
        prefs().edit().putLong("PREF_WS_DELAY_" + kind + "_" + packageName + "_" + urlAddress, ms).apply();
        AppLogger.logDebug("ServerUrlDb", "delay " + kind + " " + packageName + " " + urlAlias + " " + urlAddress + " " + ms);
    }

    ContentValues getUploadSmallDataServer(String role, Context ctx, String packageName, String cuacc,
                                           String contactId, String orgCode) {
        return getServerForRole(role, "ws_UploadSmallData_", ctx, packageName, cuacc, contactId, orgCode);
    }

    ContentValues getUserSecurityServer(String role, Context ctx, String packageName, String cuacc,
                                        String contactId, String orgCode) {
        return getServerForRole(role, "ws_User_Security_", ctx, packageName, cuacc, contactId, orgCode);
    }

    ContentValues getTingTongLogServer(String role, Context ctx, String packageName, String cuacc,
                                       String contactId, String orgCode) {
        return getServerForRole(role, "ws_TingTongLog_", ctx, packageName, cuacc, contactId, orgCode);
    }
}
