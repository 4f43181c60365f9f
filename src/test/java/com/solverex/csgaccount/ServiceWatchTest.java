package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** _My_Background keeps _MyService running, and the screen receiver it registers handles screen off/on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceWatchTest {

    private static String nextStartedService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? "" : intent.getComponent().getClassName();
    }

    @Test
    public void backgroundServiceRestartsTheMainServiceAndWatchesTheScreen() {
        AppRunner.boot();
        AppLogger.unregisterScreenReceiver(null); // a new process: no receiver of an earlier app
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Robolectric.buildService(_My_Background.class).create().startCommand(0, 1);
        assertEquals(_MyService.class.getName(), nextStartedService(app));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.solverex.csgaccount.RESTART_MY_SERVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(_MyService.class.getName(), nextStartedService(app));

        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getLong("PREF_NEXT_REMOTE_XMPP_DISCONNECT", 0L) >= before + 30000L);
        assertEquals(_My_Background.class.getName(), nextStartedService(app));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getLong("PREF_NEXT_REMOTE_XMPP_RECONNECT", Long.MAX_VALUE) < System.currentTimeMillis());
        assertTrue(prefs.getLong("PREF_NEXT_REMOTE_XMPP_DISCONNECT", 0L) >= before + 300000L);
        assertEquals(_MyService.class.getName(), nextStartedService(app));
    }
}
