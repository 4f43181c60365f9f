package com.solverex.csgaccount;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Holds one Smack connection per XMPP channel (0..3), made on demand to the channel's host
 * (SmackConnConfig) and domain, port, user and password from the settings. Before the first
 * login on a channel the account is signed up there by in-band registration; the channels done
 * are kept as digits in SettingsStore "xmpp_user_created" (DeveloperActivity removes a digit when
 * the channel is reopened). TLS is required when AppState.TrustedCert is true (the servers'
 * certificates are trusted); otherwise it is used when the server offers it, so a server without
 * TLS (a loopback test server) is reached in plain text.
 */
class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    private static ConnectionManager instance;

    private final XMPPTCPConnection[] connections = new XMPPTCPConnection[4];
    private final Object[] locks = {new Object(), new Object(), new Object(), new Object()};
    // outcome of the last sign-up per channel, for the test result
    private final String[] signUpResults = new String[4];

    static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
    }

    /** The XMPP domain of the channel, or null when the channel has none. */
    String getServerName(int chan) {
        if (chan < 0 || chan > 3) {
            return null;
        }
        String domain = AppState.getRemoteLabel(false, false, chan);
        return domain.isEmpty() ? null : domain;
    }

    /** True when the channel's connection is up and logged in. */
    boolean isReady(int chan) {
        if (chan < 0 || chan > 3) {
            return false;
        }
        XMPPTCPConnection conn = connections[chan];
        return conn != null && conn.isConnected() && conn.isAuthenticated();
    }

    /**
     * The channel's logged-in connection, connecting (and signing up first when needed) if it is
     * not up. Blocks while connecting, so call it off the main thread. Null when the channel has
     * no host or user, is closed (pref boolOpenXmpp&lt;chan&gt; false) or cannot connect or log in.
     */
    XMPPConnection getConnection(int chan) {
        if (chan < 0 || chan > 3) {
            return null;
        }
        synchronized (locks[chan]) {
            if (isReady(chan)) {
                return connections[chan];
            }
            disconnect(chan);
            String host = SmackConnConfig.getInstance().getHost(chan);
            if (host == null || host.isEmpty() || AppState.getRemoteUsername(chan).isEmpty()
                    || !prefs().getBoolean("boolOpenXmpp" + chan, true)) {
                return null;
            }
            XMPPTCPConnection conn = null;
            try {
                conn = new XMPPTCPConnection(buildConfig(chan));
                conn.connect();
                String created = new SettingsStore(AppState.getAppContext()).getString("xmpp_user_created", "");
                if (!created.contains(String.valueOf(chan))) {
                    signUpResults[chan] = signUp(conn, chan);
                    AppLogger.logDebug(TAG, "xmpp" + chan + " sign up " + signUpResults[chan]);
                }
                conn.login();
                connections[chan] = conn;
                prefs().edit().putInt("PREF_YOUR_REMOTE_XMPP_INDEX", chan).apply();
                return conn;
            } catch (Exception e) {
                AppLogger.logDebug(TAG, "xmpp" + chan + " " + host + " connect fail: " + e);
                if (conn != null) {
                    conn.disconnect();
                }
                return null;
            }
        }
    }

    private XMPPTCPConnectionConfiguration buildConfig(int chan) throws XmppStringprepException {
        SharedPreferences pref = prefs();
        ConnectionConfiguration.SecurityMode mode = Boolean.TRUE.equals(AppState.TrustedCert)
                ? ConnectionConfiguration.SecurityMode.required : ConnectionConfiguration.SecurityMode.ifpossible;
        return XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(AppState.getRemoteLabel(false, false, chan))
                .setHost(SmackConnConfig.getInstance().getHost(chan))
                .setPort(pref.getInt("PREF_REMOTE_XMPP_PORT_" + chan, 5222))
                .setUsernameAndPassword(AppState.getRemoteUsername(chan), pref.getString("PREF_REMOTE_XMPP_PASSWORD_" + chan, ""))
                .setSecurityMode(mode)
                .build();
    }

    /**
     * Registers the channel's user on its server over the connected (not yet logged in)
     * connection, and notes the channel in "xmpp_user_created" when the account was made or
     * already exists. Returns "created", "exists" or "failed: reason".
     */
    private String signUp(XMPPTCPConnection conn, int chan) {
        String status;
        try {
            AccountManager manager = AccountManager.getInstance(conn);
            // allowed only where the connection may be plain: a server without TLS and an
            // untrusted certificate setting (see the class comment)
            manager.sensitiveOperationOverInsecureConnection(true);
            manager.createAccount(Localpart.from(AppState.getRemoteUsername(chan)),
                    prefs().getString("PREF_REMOTE_XMPP_PASSWORD_" + chan, ""));
            status = "created";
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getStanzaError().getCondition() != StanzaError.Condition.conflict) {
                return "failed: " + e.getMessage();
            }
            status = "exists";
        } catch (Exception e) {
            return "failed: " + e;
        }
        SettingsStore store = new SettingsStore(AppState.getAppContext());
        String created = store.getString("xmpp_user_created", "");
        if (!created.contains(String.valueOf(chan))) {
            store.putString("xmpp_user_created", created + chan);
        }
        return status;
    }

    /** Drops the channel's connection, if it has one. */
    void disconnect(int chan) {
        synchronized (locks[chan]) {
            if (connections[chan] != null) {
                connections[chan].disconnect();
                connections[chan] = null;
            }
        }
    }

    /**
     * Drops every channel's connection and connects the channels with a host again; the result
     * per channel goes to the test result (AppLogger.logDebugResult). Runs on a new thread unless
     * wait is set.
     */
    void reconnect(boolean wait) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                for (int chan = 0; chan < 4; chan++) {
                    String host = SmackConnConfig.getInstance().getHost(chan);
                    if (host == null || host.isEmpty()) {
                        continue;
                    }
                    synchronized (locks[chan]) {
                        disconnect(chan);
                    }
                    boolean ok = getConnection(chan) != null;
                    sb.append("xmpp").append(chan).append(' ').append(host)
                            .append(ok ? " logged in" : " not connected").append('\n');
                }
                AppLogger.logDebugResult(TAG, sb.length() == 0 ? "no xmpp host set" : sb.toString(), true);
            }
        };
        if (wait) {
            task.run();
        } else {
            new Thread(task).start();
        }
    }

    /**
     * Test sign-up on channel 0: forgets that its user was created, reconnects so the user is
     * registered again (or found to exist) and logged in, and gives the outcome as the test
     * result. Runs on a new thread unless wait is set.
     */
    void runTestSignUp(boolean wait) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                SettingsStore store = new SettingsStore(AppState.getAppContext());
                store.putString("xmpp_user_created", store.getString("xmpp_user_created", "").replace("0", ""));
                synchronized (locks[0]) {
                    disconnect(0);
                    signUpResults[0] = "not tried";
                }
                boolean ok = getConnection(0) != null;
                AppLogger.logDebugResult(TAG, "sign up " + AppState.getRemoteUsername(0) + "@" + getServerName(0)
                        + ": " + signUpResults[0] + (ok ? ", logged in" : ", not logged in"), true);
            }
        };
        if (wait) {
            task.run();
        } else {
            new Thread(task).start();
        }
    }
}
