package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountingEventTest {

    private static final String APP = "com.solverex.accrobot";

    @Test
    public void answersToAnEventBecomeDebitAndCreditRecords() throws Exception {
        CsgProvider provider = AppRunner.boot();
        String key = AppRunner.signIn(provider, APP, "books@mail.example", ".accrobot");

        Bundle outgoing = new Bundle();
        outgoing.putString("acc_cash_in_out", "O");
        Bundle list = AppRunner.callAs(provider, APP, "GET_ALL_ACC_EVENT_LIST", key, outgoing);
        assertEquals(0, list.getInt("iResult"));
        JSONObject first = new JSONArray(list.getString("acc_event_code_text_list")).getJSONObject(0);
        assertEquals("paid_salary_simple", first.getString("acc_event_code"));

        Bundle event = new Bundle();
        event.putString("acc_event_code", "paid_salary_simple");
        event.putString("s_language", "th");
        Bundle options = AppRunner.callAs(provider, APP, "GET_ACC_EVENT_OPTIONS", key, event);
        assertEquals(0, options.getInt("iResult"));
        assertTrue(options.getString("items"), options.getString("items").contains("ยอดเงินเดือน"));
        assertEquals("เงินสด,โอนเข้าบัญชีออมทรัพย์,PromptPay", options.getString("paid_via_text"));

        JSONObject answers = new JSONObject().put("ยอดเงินเดือน", "10,000")
                .put("ภาษีหัก ณ ที่จ่าย ค้างจ่าย (ภงด.1)", "500").put("เงินประกันสังคม รอนำส่ง", "750")
                .put("paid_via_text", "เงินสด");
        event.putString("acc_event_details", answers.toString());
        Bundle records = AppRunner.callAs(provider, APP, "GET_ACC_EVENT_RECORDS_RESULT", key, event);
        assertEquals(0, records.getInt("iResult"));
        assertEquals("[{\"dr_cr\":\"dr\",\"E2SalaryAndOther\":\"10000\"},{\"dr_cr\":\"cr\",\"L3WhTax01\":\"500\"},"
                + "{\"dr_cr\":\"cr\",\"L2SSO_wait\":\"750\"},{\"dr_cr\":\"dr\",\"E2SSO\":\"375.0\"},"
                + "{\"dr_cr\":\"cr\",\"A1Cash\":\"9125.0\"}]", records.getString("acc_event_records"));

        event.putString("acc_event_code", "no_such_event");
        Bundle unknown = AppRunner.callAs(provider, APP, "GET_ACC_EVENT_OPTIONS", key, event);
        assertEquals(-1, unknown.getInt("iResult"));
        assertEquals("ACC_EVENT_CODE not found", unknown.getString("sResult"));
    }
}
