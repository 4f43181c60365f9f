package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LookupCallTest {

    private static final String APP = "com.solverex.localstorage";

    private static Bundle lookup(String questNum) {
        Bundle extras = new Bundle();
        extras.putString("s_quest_num", questNum);
        extras.putString("s_common_tabname", "tb_price");
        extras.putString("wait_for_tabname", "tb_price_list");
        extras.putString("s_function", "get_price");
        return extras;
    }

    /** The FCM upstream message the provider sent last. */
    private static Bundle lastSent() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.google.android.gcm.intent.SEND", last.getAction());
        return last.getExtras();
    }

    /** The request as ResponseStats reports it while the answer is awaited. */
    private static void assertRecorded() {
        String report = new ResponseStats(RuntimeEnvironment.getApplication()).buildResponseReport();
        assertTrue(report, report.contains("WaitFor:tb_price_list CUACC:lookup@mail.example ORG:.localstorage PACKAGE:" + APP));
    }

    @Test
    public void lookupsAreSentAndTheServersAnswerIsHandedBack() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_REMOTE_XMPP_HOST_0", "127.0.0.1").apply();
        CsgProvider provider = AppRunner.boot();
        String key = AppRunner.signIn(provider, APP, "lookup@mail.example", ".localstorage");

        assertEquals(0, AppRunner.callAs(provider, APP, "SPEEDY_CALL", key, lookup("q-speedy")).getInt("iResult"));
        assertEquals("SPEEDY_CALL", lastSent().getString("msg_action"));
        assertEquals("q-speedy", lastSent().getString("s_quest_num"));
        assertRecorded();
        assertEquals(0, AppRunner.callAs(provider, APP, "REQ_LOOKUP_LITE_CALL", key, lookup("q-lite")).getInt("iResult"));
        assertEquals("lookup_lite_call", lastSent().getString("msg_action"));
        assertEquals("lookup@mail.example", lastSent().getString("s_cuacc"));
        assertRecorded();

        Bundle result = new Bundle();
        result.putString("s_quest_num", "q-lite");
        Bundle waiting = AppRunner.callAs(provider, APP, "REQ_LOOKUP_LITE_RESULT", key, result);
        assertEquals(-3, waiting.getInt("iResult"));
        assertEquals("busy...", waiting.getString("sResult"));

        // the server pushes its answer by FCM
        JSONObject header = new JSONObject().put("tx_id", "TX-L1").put("s_quest_num", "q-lite").put("s_common_tabname", "tb_price_list");
        InboundTest.push(new JSONObject().put("ResultCode", "1").put("Result_tx_header", header.toString())
                .put("s_msg_ver", "msg_ver1").put("ResultValue", "[{\"s_item\":\"rice\",\"n_price\":\"42\"}]"));
        Bundle answered = AppRunner.callAs(provider, APP, "REQ_LOOKUP_LITE_RESULT", key, result);
        assertEquals(0, answered.getInt("iResult"));
        assertEquals("[{\"s_item\":\"rice\",\"n_price\":\"42\"}]", answered.getString("ja_list_data"));
    }

    @Test
    public void anAnswerThatCameAtOnceIsReportedInTime() throws Exception {
        CsgProvider provider = AppRunner.boot();
        String key = AppRunner.signIn(provider, APP, "lookup@mail.example", ".localstorage");
        AppRunner.callAs(provider, APP, "REQ_LOOKUP_LITE_CALL", key, lookup("q-soon"));
        JSONObject header = new JSONObject().put("tx_id", "TX-L2").put("s_quest_num", "q-soon").put("s_common_tabname", "tb_price_list");
        InboundTest.push(new JSONObject().put("ResultCode", "1").put("Result_tx_header", header.toString())
                .put("s_msg_ver", "msg_ver1").put("ResultValue", "[{\"s_item\":\"rice\"}]"));

        String report = new ResponseStats(RuntimeEnvironment.getApplication()).buildResponseReport();
        assertTrue(report, report.startsWith(" OK ") && !report.contains("Delay"));
    }
}
