package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.parts.Localpart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServiceStandIn;

/** The developer screen's test chat (to a second account on the local XMPP server) and WS download. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperToolsTest {

    private static final String PORT = System.getenv("CSG_TEST_XMPP_PORT");

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String testResult() {
        return prefs().getString("PREF_TEST_RESULT", "");
    }

    private static DeveloperActivity openDeveloperScreen() {
        AppRunner.boot();
        new SettingsStore(RuntimeEnvironment.getApplication()).putString("use_lan_xmpp", "1");
        return Robolectric.buildActivity(DeveloperActivity.class).setup().get();
    }

    @Test
    public void testChatReachesASecondAccount() throws Exception {
        assertNotNull("no XMPP server: start prosody as .ci/run does (CSG_TEST_XMPP_PORT)", PORT);
        String me = "dev" + System.nanoTime();
        String friend = "friend" + System.nanoTime();
        XMPPTCPConnection other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHost("127.0.0.1").setPort(Integer.parseInt(PORT))
                .setSecurityMode(XMPPTCPConnectionConfiguration.SecurityMode.disabled).build());
        other.connect();
        AccountManager accounts = AccountManager.getInstance(other);
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(Localpart.from(friend), "friend-pw");
        other.login(friend, "friend-pw");
        BlockingQueue<String> got = new ArrayBlockingQueue<>(4);
        ChatManager.getInstanceFor(other).addIncomingListener((from, message, chat) -> got.add(from + " " + message.getBody()));

        for (Class<?> type : new Class<?>[]{SmackConnConfig.class, ConnectionManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        prefs().edit().putString("PREF_REMOTE_XMPP_HOST_0", "127.0.0.1").putString("PREF_REMOTE_XMPP_SERVICE_0", "localhost")
                .putString("PREF_REMOTE_XMPP_USER_0", me).putString("PREF_REMOTE_XMPP_PASSWORD_0", "pw-" + me)
                .putInt("PREF_REMOTE_XMPP_PORT_0", Integer.parseInt(PORT)).apply();
        DeveloperActivity screen = openDeveloperScreen();

        ((EditText) screen.findViewById(R.id.editSendMsg)).setText("hello friend");
        screen.onClickTestChat(null);
        assertEquals("no receiver", testResult());

        ((EditText) screen.findViewById(R.id.editSendTo)).setText(friend);
        screen.onClickTestChat(null);
        String message = got.poll(10, TimeUnit.SECONDS);
        other.disconnect();
        assertNotNull("nothing arrived", message);
        assertTrue(message, message.startsWith(me + "@localhost") && message.contains("\"TEST_CHAT\":\"hello friend\""));
        assertTrue(testResult(), testResult().endsWith("sent"));
    }

    private static String downloadResult(String url) throws Exception {
        prefs().edit().putString("PREF_WS_URL_MAIN", url).putString("PREF_TEST_RESULT", "").apply();
        DeveloperActivity screen = openDeveloperScreen();
        screen.onClickWsDownload(null);
        for (int i = 0; i < 500 && !testResult().startsWith("LastNotify"); i++) {
            Thread.sleep(20);
        }
        return testResult();
    }

    @Test
    public void wsDownloadReachesTheWebServiceOfTheSetting() throws Exception {
        WebServiceStandIn server = WebServiceStandIn.start();
        try {
            assertEquals("LastNotify RESULT_CODE_SUCCESS", downloadResult(server.url()));
        } finally {
            server.stop();
        }
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("LastNotify RESPONSE_CONNECTION_FAIL", downloadResult("http://127.0.0.1:" + closedPort));
    }
}
