package com.solverex.csgaccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * App-wide state: the shared database helpers, the flags, counters and caches the components
 * exchange, and small helpers for dates, ids, table names and the remote (XMPP) settings.
 */
class AppState {

    // Shared helpers, created lazily by their callers.
    static UserProfileDb serviceRef;
    static ServiceController cacheRef;
    static UploadPendingStore networkRef;
    static MsgStatusDb logRef;
    static DownloadRecordStore databaseRef;
    static DownloadRecordStore inboxRef;
    static DownloadManager prefsRef;
    static BandwidthSettings remoteRef;
    static QuotaHandler quotaRef;

    // Results handed back to the provider's callers.
    static Bundle commonResult = new Bundle();
    static Bundle signInResult = new Bundle();
    static Bundle pendingBundle;

    // The FCM token (never null).
    static String pendingLabel = "";
    static String hwIdPublic = "";
    static String unknownLabel = "";
    static String lastTag = "";
    static String lastMessage = "";
    static String hostName = "";
    static String userName = "";
    static String xmppSlotList = "";

    static boolean isDebUG = false;
    static boolean forceLogOnce = false;
    static int logLevel = 0;
    static boolean logActive = false;
    static boolean logBufferEnabled = false;
    static boolean verboseLog = false;
    static boolean notifyOnError = false;
    static boolean needsRefresh = false;
    static boolean syncInProgress = false;
    static boolean remoteSetupDone = false;
    static boolean remoteAvailable = false;
    static boolean remoteBusy = false;
    static boolean remoteWaiting = false;
    static boolean skipDialogs = false;
    static boolean devTestSendAll = false;
    static boolean firstTimeFlag = true;
    static boolean firstRunFlag = true;
    static boolean formatChecked = false;
    static boolean legacyFlag = false;
    static boolean useDefaultFormat = false;
    static boolean loggedIn = false;
    static boolean uploadBusy = false;
    static boolean wsCuaccActive = false;
    static boolean hwIdRequested = false;
    static boolean ready = false;
    static boolean initialized = false;
    static boolean lanFlag = false;
    static boolean S = false;
    static boolean screenOn = true;
    static Boolean TrustedCert;

    static int timeoutSeconds = 300;
    static int selectedIndex = -1;
    static int selectedRemote = 0;
    static int gcmCount = 0;
    static int uploadLimitMode = 0;

    static long lastTimestamp = 0;
    static long elapsedTime = 0;
    static long endTime = 0;
    static long oldUploadMarkTime = 0;
    static long cacheTime = 0;
    static long lastCheckTime = 0;

    static ContentValues pubValues = new ContentValues();
    static ContentValues lanValues = new ContentValues();
    static ContentValues settingsValues = new ContentValues();
    static ContentValues cacheValues = new ContentValues();
    static List<String> pendingList = new ArrayList<>();
    static List<String> sentConfirmList = new ArrayList<>();

    // Per-transaction resend requests for the XMPP slots 0..3: the tag and the part list.
    private static ContentValues[] remoteTags = newSlots();
    private static ContentValues[] remoteParts = newSlots();

    // The client apps this provider serves, in their default order.
    static final List<String> packageNamesByIndex = Arrays.asList(
            "com.solverex.csgaccount", "com.solverex.localstorage", "com.solverex.accrobot",
            "com.solverex.epilepsytalk2", "com.solverex.csnextgov", "com.solverex.technopos2",
            "com.solverex.eaccditor", "com.solverex.cbs_online", "com.solverex.baew");
    static final Bundle packageCodes = new AppState().buildPackageIndexBundle();

    private static DateFormat isoFormat;

    static Context getAppContext() {
        return MyApplication.getAppContext();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    // ---- dates ----

    /** Sets up the ISO format ("yyyy-MM-dd'T'HH:mm:ss.SSSZ") that the timestamps use. */
    void initDateFormat() {
        synchronized (AppState.class) {
            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        }
    }

    private static String formatIso(String timeZone, long millis) {
        synchronized (AppState.class) {
            if (isoFormat == null) {
                new AppState().initDateFormat();
            }
            isoFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
            return isoFormat.format(new Date(millis));
        }
    }

    /** base (now when null) moved by the given years, months, days, hours, minutes and seconds. */
    static String formatDateTime(String timeZone, Date base, int years, int months, int days,
                                 int hours, int minutes, int seconds) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        calendar.setTime(base == null ? new Date() : base);
        calendar.add(Calendar.YEAR, years);
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        calendar.add(Calendar.MINUTE, minutes);
        calendar.add(Calendar.SECOND, seconds);
        return formatIso(timeZone, calendar.getTimeInMillis());
    }

    String formatTimestamp(String timeZone, long millis) {
        return formatIso(timeZone, millis);
    }

    /** Now plus dayOffset days and hourOffset hours, in the given pattern and the local zone. */
    String formatDateWithPattern(int dayOffset, String pattern, int hourOffset) {
        long millis = System.currentTimeMillis() + dayOffset * 86400000L + hourOffset * 3600000L;
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** The local date dayOffset days from now, with the time when withTime is set. */
    String formatDateOffset(int dayOffset, boolean withTime) {
        return formatDateWithPattern(dayOffset, withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", 0);
    }

    // ---- ids ----

    /**
     * A new transaction id: the device id, the time and a random part. withNanos adds the
     * nano clock for ids made in quick succession. The user row is not needed for the id.
     */
    static String generateTxId(Context context, boolean withNanos, ContentValues user) {
        String id = getHwId(false, context) + "-" + System.currentTimeMillis()
                + "-" + UUID.randomUUID().toString().substring(0, 8);
        return withNanos ? id + "-" + System.nanoTime() : id;
    }

    /**
     * The device's hardware id. The id the server handed out (hwIdPublic) is used unless forLan
     * is set; otherwise, and for the LAN server, the device's own id.
     */
    static String getHwId(boolean forLan, Context context) {
        if (!forLan && !hwIdPublic.isEmpty()) {
            return hwIdPublic;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            androidId = sp.getString("PREF_DEVICE_ID", "");
            if (androidId.isEmpty()) {
                androidId = UUID.randomUUID().toString();
                sp.edit().putString("PREF_DEVICE_ID", androidId).apply();
            }
        }
        return androidId;
    }

    static String getDefaultSalt() {
        return "DEFAULT_SALT_PLACEHOLDER";
    }

    // ---- table names ----

    /** csgsys_ tables, and their LAN twins lan_csgsys_ unless publicOnly is set. */
    static boolean isSystemTable(String tableName, boolean publicOnly) {
        if (tableName == null) return false;
        return tableName.startsWith("csgsys_") || (!publicOnly && tableName.startsWith("lan_csgsys_"));
    }

    static boolean isLanTable(String tableName) {
        return tableName != null && tableName.startsWith("lan_");
    }

    static boolean isCsgAccTable(String tableName) {
        return tableName != null && tableName.startsWith("csgacc_");
    }

    /** Tables listed in the setting PREF_REJECTED_TABLE_LIST (comma separated). */
    static boolean isRejectedTable(String tableName) {
        return ("," + prefs().getString("PREF_REJECTED_TABLE_LIST", "") + ",").contains("," + tableName + ",");
    }

    /** The tables of a package whose gids need not carry the package's gid prefix. */
    static String prefixExemptTables(String packageName) {
        return prefs().getString("PREF_GID_PREFIX_EXEMPT_TABLES_" + packageName, "");
    }

    /** The gid prefix (book) allocated to a package; "" when none is. */
    static String getGidPrefix(Context context, String packageName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_GID_PREFIX_" + packageName, "");
    }

    /** The table the package's allocated book belongs to; "" when none is. */
    static String getGidTableName(Context context, String packageName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_GID_TABLE_" + packageName, "");
    }

    // ---- XMPP slot columns of the outbox ----

    static String deliXmppKey(int slot) {
        return "deli_xmpp" + slot;
    }

    static String deliveryTimeKey(int slot) {
        return "deli_time_xmpp" + slot;
    }

    static String sConfXmppKey(int slot) {
        return "s_conf_xmpp" + slot;
    }

    static String sConfTimeXmppKey(int slot) {
        return "s_conf_time_xmpp" + slot;
    }

    static String sConfLaptimeXmppKey(int slot) {
        return "s_conf_laptime_xmpp" + slot;
    }

    static String aConfXmppKey(int slot) {
        return "a_conf_xmpp" + slot;
    }

    static String aConfTimeXmppKey(int slot) {
        return "a_conf_time_xmpp" + slot;
    }

    static String laptimeAConfXmppKey(int slot) {
        return "a_conf_laptime_xmpp" + slot;
    }

    // ---- per-transaction resend requests ----

    private static ContentValues[] newSlots() {
        ContentValues[] slots = new ContentValues[4];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new ContentValues();
        }
        return slots;
    }

    /** "gcm" when the server asked for a GCM resend of txId. */
    static String getGcmFlag(Context context, String txId) {
        return context.getSharedPreferences("gcm_resend", Context.MODE_PRIVATE).getString(txId, "");
    }

    /** The GCM parts asked for again: "all" or indexes such as "0,2". */
    static String getGcmPartPref(Context context, String txId) {
        return context.getSharedPreferences("gcm_resend_part", Context.MODE_PRIVATE).getString(txId, "");
    }

    static void clearGcmPref(Context context, String txId) {
        context.getSharedPreferences("gcm_resend", Context.MODE_PRIVATE).edit().remove(txId).apply();
    }

    static void clearGcmPartPref(Context context, String txId) {
        context.getSharedPreferences("gcm_resend_part", Context.MODE_PRIVATE).edit().remove(txId).apply();
    }

    static void clearGcmPrefs(Context context) {
        context.getSharedPreferences("gcm_resend", Context.MODE_PRIVATE).edit().clear().apply();
    }

    static void clearGcmPartPrefs(Context context) {
        context.getSharedPreferences("gcm_resend_part", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** The resend tag asked for slot; "" when none. */
    static String getRemoteString(boolean lan, int slot, String txId) {
        String tag = remoteTags[slot].getAsString(txId);
        return tag == null ? "" : tag;
    }

    /** The parts asked for again on slot: "all", "0,2", or null. */
    static String getRemoteValue(boolean lan, int slot, String txId) {
        return remoteParts[slot].getAsString(txId);
    }

    static void removeRemoteString(boolean lan, int slot, String txId) {
        remoteTags[slot].remove(txId);
    }

    static void removeRemoteValue(boolean lan, int slot, String txId) {
        remoteParts[slot].remove(txId);
    }

    static void resetRemoteContentValues() {
        remoteTags = newSlots();
    }

    static void resetRemoteArrays() {
        remoteParts = newSlots();
    }

    // ---- remote (XMPP) servers, from the settings ----

    static String getRemoteHost(boolean lan, Context context, boolean alternate, int chan) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_REMOTE_XMPP_HOST_" + chan, "");
    }

    /** The XMPP domain of a channel; the host when no domain is set. */
    static String getRemoteLabel(boolean lan, boolean alternate, int chan) {
        String service = prefs().getString("PREF_REMOTE_XMPP_SERVICE_" + chan, "");
        return service.isEmpty() ? getRemoteHost(lan, getAppContext(), alternate, chan) : service;
    }

    static String getRemoteUsername(int chan) {
        return prefs().getString("PREF_REMOTE_XMPP_USER_" + chan, "");
    }

    static String getNetworkRemote(int chan) {
        return getRemoteHost(false, getAppContext(), false, chan);
    }

    /** Counts the channels that have a host (gcmCount). */
    static void refreshRemoteConfig(Context context, boolean force) {
        int count = 0;
        for (int chan = 0; chan < 4; chan++) {
            if (!getRemoteHost(false, context, false, chan).isEmpty()) count++;
        }
        gcmCount = count;
    }

    /** The host of a channel; selectedRemote tells whether that channel has one. */
    static String getRemoteName(boolean onlyLastConnected, int chan) {
        String host = chan < 0 || chan > 3 ? "" : getRemoteHost(false, getAppContext(), false, chan);
        selectedRemote = host.isEmpty() ? 0 : 1;
        return host;
    }

    static String describeRemotes() {
        StringBuilder sb = new StringBuilder();
        for (int chan = 0; chan < 4; chan++) {
            sb.append(chan).append(": ").append(getRemoteHost(false, getAppContext(), false, chan))
                    .append(" (").append(getRemoteLabel(false, false, chan)).append(")\n");
        }
        return sb.toString();
    }

    // ---- known packages ----

    static boolean isKnownPackage(String packageName) {
        return packageName != null && packageNamesByIndex.contains(packageName);
    }

    List<String> getKnownPackageList() {
        return packageNamesByIndex;
    }

    /** package name -> its index in the known list. */
    Bundle buildPackageIndexBundle() {
        Bundle bundle = new Bundle();
        for (int i = 0; i < packageNamesByIndex.size(); i++) {
            bundle.putInt(packageNamesByIndex.get(i), i);
        }
        return bundle;
    }

    String getPackageDisplayName(String packageName) {
        try {
            PackageManager pm = getAppContext().getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            return packageName == null ? "" : packageName.replace("com.solverex.", "");
        }
    }

    int getPackageIcon(String packageName) {
        return android.R.drawable.sym_def_app_icon;
    }

    // ---- small preference stores ----

    int getPrefInt(Context context, String storeName, String key, int defaultValue) {
        return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    void clearPrefs(Context context, String storeName) {
        context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit().clear().apply();
    }

    // ---- logging and screen state ----

    void addLogMessage(String message) {
        AppLogger.logDebug("AppState", message);
    }

    static void setFormatEnabled(boolean on) {
        screenOn = on;
    }

    /** A blocking alert over the current screen; logged when no screen is shown. */
    void showForceDialog(Context context, String message) {
        Activity activity = MainActivity.getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            addLogMessage(message);
            return;
        }
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
