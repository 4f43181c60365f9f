package com.solverex.csgaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Per-org upload quotas for the provider's bandwidth check: which orgs may upload fast, how many
 * uploads an org makes before it drops to low speed, and how long and how slow low speed is.
 * Values are preferences named org code + key, beside the provider's own org + "UP_CNT".
 */
class QuotaHandler {

    private static final String NORMAL_LIMIT_KEY = "ORG_DATA_UPLOAD_NORMAL_LIMIT";

    private final Context context;

    QuotaHandler(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** org code -> true for each org listed in PREF_FAST_UPLOAD_ORG_LIST (comma list). */
    Bundle getFastUploadOrgs() {
        Bundle b = new Bundle();
        for (String org : prefs().getString("PREF_FAST_UPLOAD_ORG_LIST", "").split(",")) {
            if (!org.trim().isEmpty()) {
                b.putBoolean(org.trim(), true);
            }
        }
        return b;
    }

    /**
     * org code -> uploads allowed before low speed (long), for every org that has
     * &lt;org&gt;ORG_DATA_UPLOAD_NORMAL_LIMIT set; the org-less ORG_DATA_UPLOAD_NORMAL_LIMIT is the
     * developer override the provider reads itself.
     */
    Bundle getAllNormalUploadLimits() {
        Bundle b = new Bundle();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            String key = entry.getKey();
            if (key.endsWith(NORMAL_LIMIT_KEY) && key.length() > NORMAL_LIMIT_KEY.length()
                    && entry.getValue() instanceof Long) {
                b.putLong(key.substring(0, key.length() - NORMAL_LIMIT_KEY.length()), (Long) entry.getValue());
            }
        }
        return b;
    }

    /** How long (ms) an org stays in low speed mode; one hour when unset. */
    long getLowSpeedDuration(String orgCode) {
        return prefs().getLong(orgCode + "LOW_SPEED_DURATION_MILLI_SEC", 3600000L);
    }

    /** Uploads per hour an org may make in low speed mode; 60 when unset. */
    int getLowSpeedUploadsPerHour(String orgCode) {
        return prefs().getInt(orgCode + "LOW_SPEED_UPLOADS_PER_HOUR", 60);
    }
}
