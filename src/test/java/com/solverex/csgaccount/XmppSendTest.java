package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.parts.Localpart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uploads whose client asks for XMPP go out over the XMPP channel to the local XMPP server that
 * .ci/run starts (prosody; CSG_TEST_XMPP_PORT, CSG_TEST_XMPP_LOG).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppSendTest {

    private static final String APP = "com.solverex.localstorage";
    private static final String PORT = System.getenv("CSG_TEST_XMPP_PORT");
    private String user;

    @Before
    public void newAccount() throws Exception {
        assertNotNull("no XMPP server: start prosody as .ci/run does (CSG_TEST_XMPP_PORT)", PORT);
        user = "csg" + System.nanoTime();
    }

    private void useChannel0(int port, String password) throws Exception {
        // a new process: no channel settings or connections cached by an earlier run
        for (Class<?> type : new Class<?>[]{SmackConnConfig.class, ConnectionManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_REMOTE_XMPP_HOST_0", "127.0.0.1").putString("PREF_REMOTE_XMPP_SERVICE_0", "localhost")
                .putString("PREF_REMOTE_XMPP_USER_0", user).putString("PREF_REMOTE_XMPP_PASSWORD_0", password)
                .putInt("PREF_REMOTE_XMPP_PORT_0", port).apply();
    }

    /** Queues one XMPP upload as the client app and runs the pulse: the xmpp row of the queue. */
    private static ContentValues uploadOverXmpp(String gid) {
        CsgProvider provider = AppRunner.boot();
        String key = AppRunner.signIn(provider, APP, "xmpp@mail.example", ".localstorage");
        Bundle upload = new Bundle();
        upload.putString("s_common_tabname", "tb_stock");
        upload.putString("s_gid", gid);
        upload.putString("s_save_timestamp_upd_edit", "2024-05-01T10:00:00.000+0000");
        upload.putString("_plain_app_upload_field", "{\"tb_stock\":{\"s_item\":\"rice\"}}");
        upload.putString("MSG_TECH_LIST", "xmpp");
        assertEquals(0, AppRunner.callAs(provider, APP, "UPLOAD_DATA", key, upload).getInt("iResult"));
        _MyService.runOutboxPulse();
        return OutboxPulseTest.preparedRow(gid, "xmpp");
    }

    @Test
    public void xmppUploadReachesTheXmppServer() throws Exception {
        useChannel0(Integer.parseInt(PORT), "pw-" + user);
        ContentValues row = uploadOverXmpp("GX1");
        assertEquals("1", row.getAsString("HAS_DELI"));
        String log = new String(Files.readAllBytes(Paths.get(System.getenv("CSG_TEST_XMPP_LOG"))), StandardCharsets.UTF_8);
        // the server got the message from the channel's account, to its domain, with the upload
        java.util.regex.Matcher sent = java.util.regex.Pattern.compile("RECV: <message([^>]*)><body>([^<]*)").matcher(log);
        boolean found = false;
        while (sent.find()) {
            found |= sent.group(1).contains("to='localhost'") && sent.group(1).contains(":" + row.getAsString("tx_id") + "'")
                    && sent.group(2).contains("tb_stock");
        }
        assertTrue(log, found);
        // the delivery is counted under the channel that logged in
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("UPxmpp0HAS_DELI", 0));
    }

    @Test
    public void screenOffDropsTheXmppChannelOnceItsTimeHasPassed() throws Exception {
        useChannel0(Integer.parseInt(PORT), "pw-" + user);
        uploadOverXmpp("GX4");
        assertTrue(ConnectionManager.getInstance().isReady(0));
        AppLogger.unregisterScreenReceiver(null); // a new process: the screen receiver comes with the background service
        Robolectric.buildService(_My_Background.class).create().startCommand(0, 1);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        _MyService.runOutboxPulse();
        assertTrue("not before its time", ConnectionManager.getInstance().isReady(0));
        Thread.sleep(SmackConnConfig.getInstance().shortTimeoutMs);
        _MyService.runOutboxPulse();
        assertFalse(ConnectionManager.getInstance().isReady(0));
    }

    @Test
    public void xmppUploadStaysQueuedWhenTheServerIsAwayOrRefusesTheLogin() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        useChannel0(closedPort, "pw");
        assertEquals("0", uploadOverXmpp("GX2").getAsString("HAS_DELI"));

        // the account exists with another password: sign-up finds it, the login is refused
        XMPPTCPConnection other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHost("127.0.0.1").setPort(Integer.parseInt(PORT))
                .setSecurityMode(XMPPTCPConnectionConfiguration.SecurityMode.disabled).build());
        other.connect();
        AccountManager accounts = AccountManager.getInstance(other);
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(Localpart.from(user), "first-password");
        other.disconnect();
        useChannel0(Integer.parseInt(PORT), "other-password");
        assertEquals("0", uploadOverXmpp("GX3").getAsString("HAS_DELI"));
    }
}
