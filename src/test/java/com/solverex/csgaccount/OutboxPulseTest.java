package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServiceStandIn;

/**
 * A client app's upload is queued through the provider, prepared and sent by the service pulse to
 * the web service, and its confirmation answers the app's status call.
 */
@RunWith(RobolectricTestRunner.class)
public class OutboxPulseTest {

    private static final String APP = "com.solverex.localstorage";
    private HttpServer server;
    private WebServiceStandIn standIn;
    private final List<String> received = new CopyOnWriteArrayList<>();

    @After
    public void stopServers() {
        if (server != null) {
            server.stop(0);
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    private String standIn() throws Exception {
        standIn = WebServiceStandIn.start();
        return standIn.url();
    }

    private String webService(int status, String reply) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The queue row of the upload gid for the tech; empty when there is none. */
    static ContentValues preparedRow(String gid, String tech) {
        ContentValues row = new ContentValues();
        try (Cursor c = AppState.networkRef.getReadableDatabase().query("TB_OUT_BOUND_PREPARED_MSG", null,
                "s_gid =? AND MSGING_TECH =? ", new String[]{gid, tech}, null, null, null)) {
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, row);
            }
        }
        return row;
    }

    private static Bundle record(String gid) {
        Bundle upload = new Bundle();
        upload.putString("s_common_tabname", "tb_stock");
        upload.putString("s_gid", gid);
        upload.putString("s_save_timestamp_upd_edit", "2024-05-01T10:00:00.000+0000");
        upload.putString("_plain_app_upload_field", "{\"tb_stock\":{\"s_item\":\"rice\",\"n_qty\":\"3\"}}");
        return upload;
    }

    /** Runs pulses (bounded) until the web service got requests and its answers were handled, then one more. */
    private static void pulseUntilAnswered(IntSupplier answered, int requests) throws InterruptedException {
        for (int i = 0; i < 30 && (i < 3 || answered.getAsInt() < requests || AppState.syncInProgress); i++) {
            _MyService.runOutboxPulse();
            Thread.sleep(110);
            shadowOf(Looper.getMainLooper()).idle();
        }
        _MyService.runOutboxPulse();
    }

    @Test
    public void uploadIsSentByThePulseAndItsConfirmationAnswersTheStatusCall() throws Exception {
        String url = standIn();
        // the installer's settings: the web service and the app's book (so no missing-book report is sent too)
        prefs().edit().putString("PREF_WS_URL_MAIN", url).putString("PREF_GID_PREFIX_" + APP, "G").apply();
        CsgProvider provider = AppRunner.boot();
        String key = AppRunner.signIn(provider, APP, "pulse@mail.example", ".localstorage");
        assertEquals(0, AppRunner.callAs(provider, APP, "UPLOAD_DATA", key, record("G1")).getInt("iResult"));

        pulseUntilAnswered(() -> standIn.uploads().size(), 1);
        assertEquals(1, standIn.uploads().size());
        JSONObject upload = standIn.uploads().get(0);
        assertEquals("G1", upload.getString("s_gid"));
        assertTrue(upload.toString(), upload.getString("app_data").contains("rice"));
        ContentValues row = preparedRow("G1", "ws");
        assertEquals("1", row.getAsString("HAS_DELI"));

        Bundle query = new Bundle();
        query.putString("s_gid", "G1");
        assertEquals("pv_maybe_work_in_process", AppRunner.callAs(provider, APP, "CHECK_UPLOAD_DATA_STATUS", key, query).getString("sResult"));
        // the server pushes the app confirmation of the copy it got
        JSONObject header = new JSONObject().put("msg_action", "a_confirmed").put("tx_id", upload.getString("tx_id"))
                .put("s_common_tabname", "tb_stock").put("MSGING_TECH", "ws").put("ws_channel", "_main")
                .put("target_url_hostname", row.getAsString("target_url_hostname"));
        InboundTest.push(new JSONObject().put("ResultCode", "1").put("Result_tx_header", header.toString())
                .put("s_msg_ver", "msg_ver1").put("ResultValue", "[" + header + "]"));
        _MyService.runOutboxPulse();
        Bundle status = AppRunner.callAs(provider, APP, "CHECK_UPLOAD_DATA_STATUS", key, query);
        assertEquals(status.toString(), 0, status.getInt("iResult"));
        assertEquals("tb_stock", status.getString("s_common_tabname"));
        assertEquals("1", preparedRow("G1", "ws").getAsString("SEND_COMPLETED"));
        // the developer screen's per-host panel (Q/DELI/SC/AC) counts it for the host that got the
        // copy, none for the channel "GCM" it came by
        DeveloperActivity dev = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        String hosts = ((TextView) dev.findViewById(R.id.textHostStatus)).getText().toString();
        assertTrue(hosts, hosts.matches("127\\.0\\.0\\.1 0/1/[1-9]/[1-9]\n \n"));
    }

    @Test
    public void aConfirmedUploadIsMarkedReadOnlyWhenItsAppAsks() throws Exception {
        String url = standIn();
        prefs().edit().putString("PREF_WS_URL_MAIN", url).apply();
        CsgProvider provider = AppRunner.boot();
        String key = AppRunner.signIn(provider, APP, "read@mail.example", ".localstorage");
        for (String gid : new String[]{"G4", "G5"}) {
            assertEquals(0, AppRunner.callAs(provider, APP, "UPLOAD_DATA", key, record(gid)).getInt("iResult"));
        }
        pulseUntilAnswered(() -> standIn.uploads().size(), 2);
        for (String gid : new String[]{"G4", "G5"}) {
            AppState.logRef.insertStatus("HAS_AC", false, "tb_stock", preparedRow(gid, "ws").getAsString("tx_id"), "127.0.0.1", 0, "ws", 0, 1, "_main", "main0", url);
        }
        _MyService.runOutboxPulse();
        Bundle query = new Bundle();
        query.putString("s_gid", "G4");
        assertEquals(0, AppRunner.callAs(provider, APP, "CHECK_UPLOAD_DATA_STATUS", key, query).getInt("iResult"));
        _MyService.runOutboxPulse();
        try (Cursor c = AppState.cacheRef.getReadableDatabase().query("TB_OUT_BOUND", new String[]{"s_gid", "client_read"},
                "package_name =? ", new String[]{APP}, null, null, "s_gid")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("1", c.getString(1));
            c.moveToNext();
            assertEquals("G5 was not asked for", "0", c.getString(1));
        }
    }

    @Test
    public void uploadStaysQueuedWhenTheWebServiceIsAwayOrRefusesIt() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs().edit().putString("PREF_WS_URL_MAIN", "http://127.0.0.1:" + closedPort).apply();
        CsgProvider provider = AppRunner.boot();
        String key = AppRunner.signIn(provider, APP, "away@mail.example", ".localstorage");
        assertEquals(0, AppRunner.callAs(provider, APP, "UPLOAD_DATA", key, record("G2")).getInt("iResult"));
        pulseUntilAnswered(received::size, 0);
        assertEquals("0", preparedRow("G2", "ws").getAsString("HAS_DELI"));
        assertTrue(prefs().getString("PREF_WS_UPLOAD_ERR_MSG", ""), prefs().getString("PREF_WS_UPLOAD_ERR_MSG", "").contains("UPLOAD FAIL"));

        // the web service answers with an error status: counted as a failed upload, not delivered
        prefs().edit().putString("PREF_WS_URL_MAIN", webService(500, "busy")).apply();
        assertEquals(0, AppRunner.callAs(provider, APP, "UPLOAD_DATA", key, record("G3")).getInt("iResult"));
        pulseUntilAnswered(received::size, 1);
        assertTrue(received.toString(), received.size() > 0 && received.get(0).contains("\"s_gid\":\"G3\""));
        assertEquals("0", preparedRow("G3", "ws").getAsString("HAS_DELI"));
        assertEquals(1, prefs().getInt("PREF_WS_UPLOAD_FAIL_COUNT", 0));
    }

    @Test
    public void pushTokenIsSentToTheServer() throws Exception {
        prefs().edit().putString("PREF_WS_URL_MAIN", standIn()).apply();
        AppRunner.boot();
        Robolectric.buildService(FCM_ListenerService.class).create().get().onNewToken("token-42");
        _MyService.runOutboxPulse();
        // the pulse started the registering service: run it as Android would
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> FCM_RegisterService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        Robolectric.buildService(FCM_RegisterService.class, register).create().get().onHandleIntent(register);
        pulseUntilAnswered(() -> standIn.uploads().size(), 1);
        JSONObject upload = standIn.uploads().get(0);
        assertEquals("REGISTER_GCM_TOKEN", upload.getString("s_function"));
        assertTrue(upload.toString(), upload.getString("app_data").contains("token-42"));
    }
}
