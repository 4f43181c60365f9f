package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServiceStandIn;

/**
 * Jobs that go through the web service (the stand-in): the provider's account-security calls,
 * polled as a client app does, and a download with its delivery confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private static final String APP = "com.solverex.csnextgov";
    // "signing in", "please wait" (sign up, password requests) and "try again": the answer is not in yet
    private static final List<Integer> WAITING = Arrays.asList(101, 123, 129, -6);

    private WebServiceStandIn webService;
    private CsgProvider provider;

    @Before
    public void startWebService() throws Exception {
        webService = WebServiceStandIn.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_WS_URL_MAIN", webService.url()).commit();
        provider = AppRunner.boot();
    }

    @After
    public void stopWebService() {
        webService.stop();
    }

    /** The caller's account fields, then key/value pairs. */
    private static Bundle user(String cuacc, String org, String... pairs) {
        Bundle b = new Bundle();
        b.putString("s_cuacc", cuacc);
        b.putString("s_contact_id", cuacc.split("@")[0]);
        b.putString("s_orgcode", org);
        for (int i = 0; i < pairs.length; i += 2) {
            b.putString(pairs[i], pairs[i + 1]);
        }
        return b;
    }

    private Bundle call(String method, String secureKey, Bundle extras) {
        return AppRunner.callAs(provider, APP, method, secureKey, extras);
    }

    /** Polls the result method as the caller does until the answer is in (bounded). */
    private Bundle poll(String method) throws InterruptedException {
        Bundle result;
        int tries = 0;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            result = call(method, null, new Bundle());
            // sResult comes last: a result still being written on the reply's thread has none yet
        } while ((WAITING.contains(result.getInt("iResult")) || !result.containsKey("sResult")) && ++tries < 200);
        return result;
    }

    private void assertResult(int code, String text, Bundle result) {
        assertEquals(result.toString(), code, result.getInt("iResult"));
        assertEquals(result.toString(), text, result.getString("sResult"));
    }

    private void signUp(String cuacc, String org, String... pairs) throws InterruptedException {
        call("SIGN_UP", null, user(cuacc, org, pairs));
        assertResult(122, "Success", poll("SIGN_UP_RESULT"));
    }

    /** Signs up and in: the secure key the sign-in result hands back. */
    private String signIn(String cuacc, String org) throws InterruptedException {
        signUp(cuacc, org, "pw", "secret");
        call("SIGN_IN", null, user(cuacc, org, "pw", "secret"));
        Bundle result = poll("SIGN_IN_RESULT");
        assertEquals(result.toString(), 1, result.getInt("iResult"));
        return result.getString("secure_key");
    }

    @Test
    public void signUpCreatesTheAccountOnce() throws Exception {
        assertEquals(103, call("SIGN_UP", null, user("ann@mail.example", "org1")).getInt("iResult"));
        assertResult(103, ", No password.", poll("SIGN_UP_RESULT"));

        signUp("ann@mail.example", "org1", "pw", "secret");
        call("SIGN_UP", null, user("ann@mail.example", "org1", "pw", "secret"));
        assertResult(124, "Account already exists.", poll("SIGN_UP_RESULT"));
    }

    @Test
    public void signUpGoesToTheCustomServerWhenOnlyThatIsSet() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("PREF_WS_URL_MAIN").putString("PREF_WS_URL_CUST", webService.url()).commit();
        // the developer screen's "try the custom web service" box
        Robolectric.buildActivity(DeveloperActivity.class).setup().get().findViewById(R.id.checkStep1TryWCust).performClick();
        call("SIGN_UP", null, user("ann@mail.example", "org1", "pw", "secret"));
        // the main role, tried first, has no server: its failure may answer before the custom server's
        Bundle result = poll("SIGN_UP_RESULT");
        for (int i = 0; i < 20 && result.getInt("iResult") != 122; i++) {
            result = poll("SIGN_UP_RESULT");
        }
        assertResult(122, "Success", result);
    }

    @Test
    public void signInStoresTheTicketsAndHandsBackTheSecureKey() throws Exception {
        signUp("ann@mail.example", "org1", "pw", "secret");
        assertEquals(103, call("SIGN_IN", null, user("ann@mail.example", "org1", "pw", "se")).getInt("iResult"));
        assertResult(103, "Email and password don\\'t matched.", poll("SIGN_IN_RESULT"));
        call("SIGN_IN", null, user("ann@mail.example", "org1", "pw", "wrong"));
        Bundle refused = poll("SIGN_IN_RESULT");
        assertResult(-1, "Email and password don't match.", refused);
        assertNull(refused.getString("secure_key"));

        call("SIGN_IN", null, user("ann@mail.example", "org1", "pw", "secret"));
        String key = poll("SIGN_IN_RESULT").getString("secure_key");
        assertTrue(key, key.startsWith(APP + "@"));
        ContentValues stored = AppState.serviceRef.findUser(false, "test", 0, APP, null, "ann@mail.example", "org1", "ann");
        assertEquals(key, stored.getAsString("secure_key"));
        for (String ticket : new String[]{"UserServerTicketId", "InTicketId", "GetDbTicketId"}) {
            assertFalse(ticket, stored.getAsString(ticket).isEmpty() || "csgaccount".equals(stored.getAsString(ticket)));
        }
        Bundle profile = call("GET_CUACC", key, user("ann@mail.example", "org1"));
        assertEquals(0, profile.getInt("iResult"));
        assertEquals(stored.getAsString("db_suffix"), profile.getString("db_suffix"));

        // the developer screen averages the three sends (sign-up, two sign-ins) over their summed time
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && pref.getLong("longAllSendCount", 0) < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String avg = new DecimalFormat("##,###.##").format(3 / (pref.getLong("longAllSendTimeCount", 0) / 1000.0));
        DeveloperActivity dev = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        assertEquals("3 tx_id. Avg: " + avg + " / Secs.", ((TextView) dev.findViewById(R.id.textBombServerRowCount)).getText().toString());
    }

    @Test
    public void signInResultPolledLaterStaysSignedIn() throws Exception {
        String key = signIn("ann@mail.example", "org1");
        // the provider times a sign-in out after 15 s: an answer already in must stay
        Thread.sleep(15100);
        Bundle later = call("SIGN_IN_RESULT", null, new Bundle());
        assertEquals(later.toString(), 1, later.getInt("iResult"));
        assertEquals(key, later.getString("secure_key"));
    }

    @Test
    public void signInToASecondOrgKeepsTheFirstOrgsData() throws Exception {
        String key = signIn("ann@mail.example", "org1");
        String suffix = call("GET_CUACC", key, user("ann@mail.example", "org1")).getString("db_suffix");
        signIn("ann@mail.example", "org2");
        assertEquals(suffix, call("GET_CUACC", key, user("ann@mail.example", "org1")).getString("db_suffix"));
    }

    @Test
    public void registerToAndUnregisterFromAnotherOrg() throws Exception {
        signUp("bob@mail.example", "org2", "pw", "secret", "s_signup_key", "k2");
        String key = signIn("ann@mail.example", "org1");
        Bundle register = user("ann@mail.example", "org1", "target_orgcode", "org2", "register_type", "register_cuacc", "s_signup_key", "k2");
        assertEquals(4, call("REGISTER_TO", null, register).getInt("iResult"));

        call("REGISTER_TO", key, register);
        assertResult(122, "Success", poll("SIGN_UP_RESULT"));
        call("UNREGISTER_FROM", key, register);
        assertResult(122, "Success", poll("SIGN_UP_RESULT"));
        call("UNREGISTER_FROM", key, register);
        assertResult(124, "Not registered to org2", poll("SIGN_UP_RESULT"));
    }

    @Test
    public void changedSignUpKeyGuardsTheOrg() throws Exception {
        String key = signIn("ann@mail.example", "org1");
        assertEquals(4, call("CHANGE_SIGN_UP_KEY", null, user("ann@mail.example", "org1", "s_signup_key", "k1")).getInt("iResult"));
        call("CHANGE_SIGN_UP_KEY", key, user("ann@mail.example", "org1", "s_signup_key", "k1"));
        assertResult(126, "Success", poll("SIGN_UP_RESULT"));

        call("SIGN_UP", null, user("carl@mail.example", "org1", "pw", "secret"));
        assertResult(124, "Invalid sign-up key.", poll("SIGN_UP_RESULT"));
        signUp("carl@mail.example", "org1", "pw", "secret", "s_signup_key", "k1");
    }

    @Test
    public void lostPasswordIsAskedForAKnownAccount() throws Exception {
        signUp("ann@mail.example", "org1", "pw", "secret");
        call("LOST_PW", null, user("", "org1"));
        assertResult(108, "No such account (e-Mail).", poll("SIGN_UP_RESULT"));
        call("LOST_PW", null, user("ann@mail.example", "org1"));
        assertResult(106, "Success", poll("SIGN_UP_RESULT"));
    }

    @Test
    public void changedPasswordSignsIn() throws Exception {
        signUp("ann@mail.example", "org1", "pw", "secret");
        call("CHANGE_PW", null, user("ann@mail.example", "org1", "pw", "wrong", "s_new_pwd", "better"));
        assertResult(125, "Wrong password.", poll("SIGN_UP_RESULT"));
        call("CHANGE_PW", null, user("ann@mail.example", "org1", "pw", "secret", "s_new_pwd", "better"));
        assertResult(120, "Success", poll("SIGN_UP_RESULT"));

        call("SIGN_IN", null, user("ann@mail.example", "org1", "pw", "better"));
        assertEquals(1, poll("SIGN_IN_RESULT").getInt("iResult"));
    }

    @Test
    public void validateUserChecksThePassword() throws Exception {
        signUp("ann@mail.example", "org1", "pw", "secret");
        call("VALIDATE_USER", null, user("ann@mail.example", "org1", "pw", "wrong"));
        assertResult(109, "Email and password don't match.", poll("SIGN_UP_RESULT"));
        call("VALIDATE_USER", null, user("ann@mail.example", "org1", "pw", "secret"));
        assertResult(107, "Success", poll("SIGN_UP_RESULT"));
    }

    @Test
    public void signOutDropsTheSecureKey() throws Exception {
        String key = signIn("ann@mail.example", "org1");
        assertEquals(4, call("SIGN_OUT", null, user("ann@mail.example", "org1")).getInt("iResult"));
        assertResult(0, "SIGN OUT", call("SIGN_OUT", key, user("ann@mail.example", "org1")));
        Bundle profile = call("GET_CUACC", key, user("ann@mail.example", "org1"));
        assertEquals(-1, profile.getInt("iResult"));
        assertEquals("", profile.getString("secure_key"));
    }

    @Test
    public void signUpKeyIsAskedOverFcm() throws Exception {
        assertEquals(8, call("GET_SIGNUP_KEY", null, user("ann@mail.example", "org1")).getInt("iResult"));
        // the request goes by FCM, which needs a remote (XMPP) server configured
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_REMOTE_XMPP_HOST_0", "127.0.0.1").commit();
        assertEquals(0, call("REQ_SIGNUP_KEY", null, user("ann@mail.example", "org1")).getInt("iResult"));
        Intent sent = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("get_signup_key".equals(intent.getStringExtra("msg_action"))) sent = intent;
        }
        assertEquals("com.google.android.gcm.intent.SEND", sent.getAction());
        assertEquals("ann@mail.example", sent.getStringExtra("original_cuacc"));
        assertEquals("org1", sent.getStringExtra("original_orgcode"));
        assertEquals(-3, call("GET_SIGNUP_KEY", null, user("ann@mail.example", "org1")).getInt("iResult"));
        // the server pushes its answer by FCM
        JSONObject header = new JSONObject().put("msg_action", "get_signup_key").put("tx_id", "TX-K1").put("s_signup_key", "k-42");
        InboundTest.push(new JSONObject().put("ResultCode", "1").put("Result_tx_header", header.toString())
                .put("s_msg_ver", "msg_ver1").put("ResultValue", "[" + header + "]"));
        assertEquals("k-42", call("GET_SIGNUP_KEY", null, user("ann@mail.example", "org1")).getString("s_signup_key"));
    }

    @Test
    public void uploadClaimingAnotherSignedInUserIsRefused() throws Exception {
        String key = signIn("ann@mail.example", "org1");
        signIn("bob@mail.example", "org1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("PREF_CHECK_SIGN_IN_BEFORE_UPLOAD", 1).commit();
        Bundle upload = user("bob@mail.example", "org1", "s_common_tabname", "tb_stock", "s_gid", "G1",
                "s_save_timestamp_upd_edit", "2024-05-01T10:00:00.000+0000");
        assertResult(4, "UPLOAD_DATA because  server not confirm ", call("UPLOAD_DATA", key, upload));
    }

    private void upload(ContentValues from, String txId, String questNum, String record) throws Exception {
        // as the outbox pulse posts it (OutboxPulseTest)
        JSONObject upload = new JSONObject().put("tx_id", txId).put("msg_action", "upload_small_data")
                .put("MethodName", "UPLOAD_SMALL_DATA_METHOD").put("TicketId", from.getAsString("InTicketId"))
                .put("package_name", APP).put("s_quest_num", questNum)
                .put("app_data", new JSONObject().put("_plain_app_upload_field", record).toString());
        new WebServiceClient().postRequest("127.0.0.1", RuntimeEnvironment.getApplication(),
                webService.url() + "/ws_UploadSmallData_/Upload", upload.toString(), 1, 0, 0);
    }

    /** Downloads kept: whole ones in the download buffer, and parts (by number) waiting to be joined. */
    private static int[] received() {
        Cursor whole = AppState.prefsRef.getReadableDatabase().rawQuery("SELECT _id FROM completeddata1", null);
        Cursor parts = new DownloadPartDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT s_part_num FROM partial_data_buf UNION SELECT s_part_num FROM partial_data", null);
        int[] counts = {whole.getCount(), parts.getCount()};
        whole.close();
        parts.close();
        return counts;
    }

    @Test
    public void uploadsAreDownloadedByTheirAddresseeAndConfirmed() throws Exception {
        String key = signIn("ann@mail.example", "org1");
        signIn("bob@mail.example", "org1");
        ContentValues ann = AppState.serviceRef.findUser(false, "test", 0, APP, null, "ann@mail.example", "org1", "ann");
        ContentValues bob = AppState.serviceRef.findUser(false, "test", 0, APP, null, "bob@mail.example", "org1", "bob");
        upload(bob, "UP1", "Q1", "rice");
        upload(bob, "UP2", "Q2", new String(new char[7000]).replace('\0', 'x'));
        AppState.prefsRef = new DownloadManager(RuntimeEnvironment.getApplication());

        // the developer screen's download request, for ann: the small upload, then the large one in 3 parts
        for (int i = 0; i < 4; i++) {
            new WsDownloadRequest(RuntimeEnvironment.getApplication(), "WS_GET_DOWNLOAD_DATA", "_main", "ws_DownloadSmallData_",
                    ann, new ContentValues(), "LAN", "", "", "", "", "/Download", "", "").sendMessage();
            for (int wait = 0; wait < 200 && received()[0] + received()[1] <= i; wait++) {
                Thread.sleep(20);
            }
        }
        assertEquals(1, received()[0]);
        assertEquals(3, received()[1]);
        Bundle data = call("GET_DOWNLOADING_DATA", key, user("ann@mail.example", "org1", "s_quest_num", "Q1"));
        assertEquals(data.toString(), 0, data.getInt("iResult"));
        assertTrue(data.getString("ja_list_data"), data.getString("ja_list_data").contains("rice"));

        AppState.prefsRef.sendConfirmations();
        for (int wait = 0; wait < 200 && webService.confirmed().isEmpty(); wait++) {
            Thread.sleep(20);
        }
        Cursor row = AppState.prefsRef.getReadableDatabase().rawQuery("SELECT tx_id, d_confirmed FROM completeddata1", null);
        assertTrue(row.moveToFirst());
        assertEquals(Arrays.asList(row.getString(0)), Arrays.asList(webService.confirmed().toArray()));
        assertEquals("1", row.getString(1));
        row.close();
    }
}
