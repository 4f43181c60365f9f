package com.solverex.csgaccount;

import static com.solverex.csgaccount.AppRunner.awaitBackgroundCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServiceStandIn;

/** Receiving: pushed (FCM) and web-service downloads reach the inbox and the client app they address. */
@RunWith(RobolectricTestRunner.class)
public class InboundTest {

    private static final String APP = "com.solverex.localstorage";
    private static final String ORG = ".localstorage";
    private static final String USER = "ann@mail.example";
    private static final String SERVER_APP = "com.solverex.csnextgov";

    private CsgProvider provider;

    @Before
    public void freshProcess() throws InterruptedException {
        // Robolectric keeps static fields and background threads from test to test (AppRunner.boot
        // forgets the shared helpers); a new process also starts without the user cursors
        awaitBackgroundCalls();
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

        // the app that asked (question Q-1) fetches the answer by its question number
        Bundle quest = new Bundle();
        quest.putString("s_quest_num", "Q-1");
        Bundle answer = callAs("GET_DOWNLOADING_DATA", null, quest);
        assertEquals(0, answer.getInt("iResult"));
        assertEquals(rows("tea", "cake"), answer.getString("ja_list_data"));
    }

    @Test
    public void pushedAccountCodeRowsAreKeptBesideTheBuiltInOnes() throws Exception {
        push(message(header("TX-7", "Q-7", "prod_keyword_acc"), "[{\"s_prod_acc_entry_keyword\":\"\u0e01\u0e32\u0e41\u0e1f\","
                + "\"acc_code_list\":\"5O_off_exp\",\"acc_code_in_level\":\"business\",\"s_acc_doc_type\":\"p0\"}]"));
        _MyService.runOutboxPulse();
        awaitBackgroundCalls();

        SQLiteDatabase lookup = new AccountCodeDbHelper(AppState.getAppContext()).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(lookup, "tb_keyword2acc", "save_by = 'server' AND s_prod_acc_entry_keyword = ?", new String[]{"\u0e01\u0e32\u0e41\u0e1f"}));
        // the built-in rows a first open writes
        assertEquals(1, DatabaseUtils.queryNumEntries(lookup, "tb_keyword2acc", "save_by = 'client' AND s_prod_acc_entry_keyword = ?", new String[]{"\u0e04\u0e2d\u0e21\u0e1e\u0e34\u0e27\u0e40\u0e15\u0e2d\u0e23\u0e4c"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(lookup, "tb_category2acc", "s_single_prod_category_each_lang = ?", new String[]{"\u0e42\u0e23\u0e07\u0e41\u0e23\u0e21"}));
    }

    @Test
    public void downloadInPartsWaitsForEveryPartThenReachesTheInbox() throws Exception {
        String key = callAs("GET_CUACC", null, account()).getString("secure_key");
        String whole = rows("tea", "cake", "bread");

        assertEquals(1, wsPart("TX-2", whole, 1, 2));
        _MyService.runOutboxPulse();
        assertEquals(0, inboxCount());

        assertEquals(1, wsPart("TX-2", whole, 0, 2));
        _MyService.runOutboxPulse();
        Bundle inbox = callAs("GET_INBOX_LIST", key, account());
        assertEquals("TX-2", inbox.getString("tx_id"));
        assertEquals(whole, inbox.getString("ja_list_data"));
        assertEquals("XK-TX-2", inbox.getString("xmpp_download_key"));
        assertEquals("SK-TX-2", inbox.getString("server_download_key"));

        // a later download in parts is still joined once the pulse has done its housekeeping
        wsPart("TX-3", whole, 0, 2);
        wsPart("TX-3", whole, 1, 2);
        _MyService.runOutboxPulse();
        assertEquals("TX-3", callAs("GET_INBOX_LIST", key, account()).getString("tx_id"));
    }

    @Test
    public void webServiceDownloadInPartsReachesTheInboxAndIsConfirmed() throws Exception {
        WebServiceStandIn server = WebServiceStandIn.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).edit()
                    .putString("PREF_WS_URL_MAIN", server.url()).commit();
            String ann = signInAtServer("ann@mail.example");
            String bob = signInAtServer("bob@mail.example");
            // bob's upload to his organisation, large enough for the server to hand it on in parts
            String big = new String(new char[7000]).replace('\0', 'x');
            Bundle upload = member("bob@mail.example", "s_common_tabname", "tb_stock", "s_gid", "G1",
                    "s_save_timestamp_upd_edit", "2024-05-01T10:00:00.000+0000", "_plain_app_upload_field", "{\"s_item\":\"" + big + "\"}");
            assertEquals(0, AppRunner.callAs(provider, SERVER_APP, "UPLOAD_DATA", bob, upload).getInt("iResult"));
            for (int i = 0; i < 30 && server.uploads().isEmpty(); i++) {
                _MyService.runOutboxPulse();
                awaitBackgroundCalls();
            }

            // ann's download request (the developer screen's), once per part the server hands on
            ContentValues annRow = AppState.serviceRef.findUser(false, "test", 0, SERVER_APP, null, "ann@mail.example", "org1", "ann");
            for (int part = 0; part < 5 && inboxCount() == 0; part++) {
                new WsDownloadRequest(AppState.getAppContext(), "WS_GET_DOWNLOAD_DATA", "_main", "ws_DownloadSmallData_",
                        annRow, new ContentValues(), "LAN", "", "", "", "", "/Download", "", "").sendMessage();
                awaitBackgroundCalls();
                _MyService.runOutboxPulse();
            }
            waitForInboxList();
            Bundle inbox = AppRunner.callAs(provider, SERVER_APP, "GET_INBOX_LIST", ann, member("ann@mail.example"));
            assertEquals("tb_stock", inbox.getString("s_common_tabname"));
            assertTrue(inbox.getString("ja_list_data"), inbox.getString("ja_list_data").contains(big));
            assertEquals(inbox.getString("tx_id"), inbox.getString("server_download_key"));

            _MyService.runOutboxPulse();
            awaitBackgroundCalls();
            assertEquals(Collections.singleton(inbox.getString("tx_id")), server.confirmed());
        } finally {
            awaitBackgroundCalls();
            server.stop();
        }
    }

    @Test
    public void pushedPartsAreJoinedForSystemTablesAndSetAsideForAppTables() throws Exception {
        String whole = rows("tea", "cake");
        for (int part = 0; part < 2; part++) {
            push(pushedPart(header("TX-4", "Q-4", "csgsys_cuacc"), whole, part, 2));
            push(pushedPart(header("TX-5", "Q-5", "product"), whole, part, 2));
        }
        _MyService.runOutboxPulse();

        Bundle quest = new Bundle();
        quest.putString("s_quest_num", "Q-4");
        Bundle system = callAs("GET_SYS_DOWNLOADING_DATA", null, quest);
        assertEquals(0, system.getInt("iResult"));
        assertEquals(whole, system.getString("ja_list_data"));

        quest.putString("s_quest_num", "Q-5");
        Bundle app = callAs("GET_DOWNLOADING_DATA", null, quest);
        assertEquals(-1, app.getInt("iResult"));
        assertEquals("Waiting", app.getString("sResult"));
        assertEquals(0, inboxCount());
        String ignored = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).getString("PREF_IGNORED_GCM_MSG", "");
        assertTrue(ignored, ignored.contains("[T product;Q Q-5;"));
    }

    @Test
    public void aDownloadForAnotherUserIsHandedOutWhileAStrictWifiUserIsSignedIn() throws Exception {
        String key = callAs("GET_CUACC", null, account()).getString("secure_key");
        // the server's user settings: this user's Wi-Fi is checked
        ContentValues strict = new ContentValues();
        strict.put("USER_STRICT_CHECK_WIFI", "1");
        AppState.serviceRef.getWritableDatabase().update("tb_user_main1", strict, "secure_key =? ", new String[]{key});
        callAs("GET_CUACC", key, account());

        push(message(header("TX-9", "Q-9", "product").put("s_cuacc", "bob@mail.example"), rows("tea")));
        _MyService.runOutboxPulse();
        Bundle quest = new Bundle();
        quest.putString("s_quest_num", "Q-9");
        assertEquals(0, callAs("GET_DOWNLOADING_DATA", null, quest).getInt("iResult"));
    }

    @Test
    public void pushedMessagesThatCannotBeReadStoreNothing() throws Exception {
        JSONObject noResultCode = message(header("TX-6", "Q-6", "product"), rows("tea"));
        noResultCode.remove("ResultCode");
        JSONObject noTxId = header("TX-7", "Q-7", "product");
        noTxId.remove("tx_id");
        JSONObject noTotal = pushedPart(header("TX-8", "Q-8", "csgsys_cuacc"), rows("tea"), 0, 2);
        noTotal.put("s_total_part", "0");
        for (JSONObject bad : new JSONObject[] {noResultCode, message(header("TX-9", "Q-9", "product"), ""),
                message(header("TX-10", "Q-10", "product"), "{\"item_name\":\"tea\"}"), message(noTxId, rows("tea")), noTotal}) {
            push(bad.toString());
        }
        push("not a JSON object");
        FCM_ListenerService service = Robolectric.buildService(FCM_ListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.example").addData("text", rows("tea")).build());
        _MyService.runOutboxPulse();

        assertEquals(0, new DownloadManager(AppState.getAppContext()).countRows("", 0));
        assertEquals(0, new DownloadPartDbHelper(AppState.getAppContext()).countParts("", 0));
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertTrue(sent.toString(), !"get_download".equals(sent.getStringExtra("command")));
        }
    }

    @Test
    public void partsThatDoNotMakeOneResultAreNotJoined() throws Exception {
        String whole = rows("tea", "cake");
        wsPart("TX-11", whole, 0, 2);
        wsPart("TX-11", whole, 0, 2);
        wsPart("TX-11", whole.replace("]", "}"), 1, 2);
        assertEquals(2, new DownloadPartDbHelper(AppState.getAppContext()).countParts("", 0));
        _MyService.runOutboxPulse();

        assertEquals(0, new DownloadManager(AppState.getAppContext()).countRows("", 0));
        assertEquals(0, inboxCount());
        String parts = new DownloadPartDbHelper(AppState.getAppContext()).dumpAllParts("", 0);
        assertTrue(parts, parts.contains("JA_FAIL"));
    }

    @Test
    public void partsThatCannotBeJoinedDoNotHoldUpLaterDownloads() throws Exception {
        String key = callAs("GET_CUACC", null, account()).getString("secure_key");
        String whole = rows("tea", "cake");
        wsPart("TX-17", whole, 0, 2);
        wsPart("TX-17", whole.replace("]", "}"), 1, 2);
        wsPart("TX-18", whole, 0, 2);
        wsPart("TX-18", whole, 1, 2);
        // one transaction is taken per pulse, the oldest first
        for (int pulse = 0; pulse < 3; pulse++) {
            _MyService.runOutboxPulse();
        }
        assertEquals("TX-18", callAs("GET_INBOX_LIST", key, account()).getString("tx_id"));
    }

    @Test
    public void inboxTakesEachDownloadOnceAndOnlyWhenItCanFileIt() throws Exception {
        String key = callAs("GET_CUACC", null, account()).getString("secure_key");
        push(message(header("TX-12", "Q-12", "product"), rows("tea")));
        push(message(header("TX-12", "Q-12", "product"), rows("tea")));
        JSONObject upload = header("TX-13", "Q-13", "product");
        upload.put("tx_type", "upload");
        push(message(upload, rows("tea")));
        push(message(header("TX-14", "Q-14", "product"), "[]"));
        JSONObject nobody = header("TX-15", "Q-15", "product");
        nobody.remove("s_cuacc");
        push(message(nobody, rows("tea")));
        _MyService.runOutboxPulse();

        assertEquals(1, inboxCount());
        assertEquals("TX-12", callAs("GET_INBOX_LIST", key, account()).getString("tx_id"));
    }

    @Test
    public void downloadsTheAppHasReadAreConfirmedToTheServer() throws Exception {
        WebServiceStandIn server = WebServiceStandIn.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).edit()
                    .putString("PREF_WS_URL_MAIN", server.url()).commit();
            String key = callAs("GET_CUACC", null, account()).getString("secure_key");
            push(message(header("TX-20", "Q-20", "product"), rows("tea")));
            push(message(header("TX-21", "Q-21", "product"), rows("cake")));
            push(message(header("TX-22", "Q-22", "csgsys_cuacc"), rows("bread")));
            _MyService.runOutboxPulse();
            callAs("GET_INBOX_LIST", key, account());
            callAs("GET_INBOX_LIST", key, account());
            Bundle quest = new Bundle();
            quest.putString("s_quest_num", "Q-22");
            assertEquals(0, callAs("GET_SYS_DOWNLOADING_DATA", null, quest).getInt("iResult"));
            DownloadRecordStore inbox = new DownloadRecordStore(AppState.getAppContext());
            assertEquals(2, inbox.countEntries("download", 4));
            assertEquals(0, inbox.countEntries("download", 2));

            // one confirmation per pulse, each once the uploads of the pulse before are done
            awaitBackgroundCalls();
            _MyService.runOutboxPulse();
            awaitBackgroundCalls();
            _MyService.runOutboxPulse();
            assertEquals(2, inbox.countEntries("download", 2));
            String system = new DownloadManager(AppState.getAppContext()).dumpRecords(false, false, "", 0);
            assertTrue(system, system.contains("TAB:csgsys_cuacc OK  DC "));
        } finally {
            awaitBackgroundCalls();
            server.stop();
        }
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

    /** One part of a pushed result: the part numbers travel beside the header, the part is raw text. */
    private static JSONObject pushedPart(JSONObject header, String whole, int part, int total) throws Exception {
        JSONObject message = message(header, slice(whole, part, total));
        message.put("s_part_num", String.valueOf(part));
        message.put("s_total_part", String.valueOf(total));
        return message;
    }

    private static String slice(String whole, int part, int total) {
        return whole.substring(whole.length() * part / total, whole.length() * (part + 1) / total);
    }

    /** Saves one part of a web-service download reply, as the download request hands it on. */
    private static int wsPart(String txId, String whole, int part, int total) throws Exception {
        JSONObject header = header(txId, "Q-" + txId, "product");
        header.put("s_part_num", String.valueOf(part));
        header.put("s_total_part", String.valueOf(total));
        return WsMessageProcessor.saveWsDownloadData(txId, "_main", AppState.getAppContext(), "InboundTest", "download",
                header, "msg_ver1", null, slice(whole, part, total));
    }

    private static long inboxCount() {
        return new DownloadRecordStore(AppState.getAppContext()).countEntries("download", 0);
    }

    static void push(JSONObject message) {
        push(message.toString());
    }

    private static void push(String message) {
        FCM_ListenerService service = Robolectric.buildService(FCM_ListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.example").addData("message", message).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue("no broadcast", sent.size() > 0);
        return sent.get(sent.size() - 1);
    }

    private static Bundle account() {
        Bundle extras = new Bundle();
        extras.putString("s_cuacc", USER);
        extras.putString("s_orgcode", ORG);
        return extras;
    }

    private Bundle callAs(String method, String secureKey, Bundle extras) throws InterruptedException {
        if ("GET_INBOX_LIST".equals(method)) {
            waitForInboxList();
        }
        return AppRunner.callAs(provider, APP, method, secureKey, extras);
    }

    // the provider answers GET_INBOX_LIST at most once per 300 ms
    private static void waitForInboxList() throws InterruptedException {
        while (System.currentTimeMillis() < CsgProvider.lastInboxListCall + 301) {
            Thread.sleep(5);
        }
    }

    /** A member of org1 of the app that signs in at the server, then key/value pairs. */
    private static Bundle member(String cuacc, String... pairs) {
        Bundle extras = new Bundle();
        extras.putString("s_cuacc", cuacc);
        extras.putString("s_contact_id", cuacc.split("@")[0]);
        extras.putString("s_orgcode", "org1");
        for (int i = 0; i < pairs.length; i += 2) {
            extras.putString(pairs[i], pairs[i + 1]);
        }
        return extras;
    }

    /** Signs up and in at the server as the client app does (polling the results): the secure key. */
    private String signInAtServer(String cuacc) throws InterruptedException {
        AppRunner.callAs(provider, SERVER_APP, "SIGN_UP", null, member(cuacc, "pw", "secret"));
        pollResult("SIGN_UP_RESULT");
        AppRunner.callAs(provider, SERVER_APP, "SIGN_IN", null, member(cuacc, "pw", "secret"));
        return pollResult("SIGN_IN_RESULT").getString("secure_key");
    }

    // "please wait" (123) and "signing in" (101): the server's answer is not in yet
    private Bundle pollResult(String method) throws InterruptedException {
        Bundle result;
        int tries = 0;
        do {
            awaitBackgroundCalls();
            result = AppRunner.callAs(provider, SERVER_APP, method, null, new Bundle());
        } while ((Arrays.asList(101, 123).contains(result.getInt("iResult")) || !result.containsKey("sResult")) && ++tries < 200);
        return result;
    }
}
