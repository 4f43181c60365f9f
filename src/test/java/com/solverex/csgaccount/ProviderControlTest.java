package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProviderControlTest {

    private static final String APP = "com.solverex.localstorage";

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void controlCallsAreAnswered() throws Exception {
        WebServiceStandIn server = WebServiceStandIn.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("PREF_WS_URL_MAIN", server.url())
                .putString("PREF_GID_PREFIX_" + APP, "LS07").putString("PREF_GID_TABLE_" + APP, "tb_stock").apply();
        CsgProvider provider = AppRunner.boot();

        Bundle error = new Bundle();
        error.putString("error_message", "stock screen failed to save");
        error.putString("error_more_detail", "disk full");
        error.putString("error_message_receiver", "msg_team_1");
        assertEquals(0, AppRunner.callAs(provider, APP, "SEND_ERROR", null, error).getInt("iResult"));
        error.putString("error_message", "robot lost its schedule");
        assertEquals(0, AppRunner.callAs(provider, "com.solverex.accrobot", "SEND_ERROR", null, error).getInt("iResult"));
        Bundle noMessage = AppRunner.callAs(provider, "com.solverex.csnextgov", "SEND_ERROR", null, new Bundle());
        assertEquals(-1, noMessage.getInt("iResult"));
        // the service pulse sends both reports to the web service's error log (one send per 300 ms)
        for (int i = 0; i < 30 && !server.errorLogs().toString().contains("lost its schedule"); i++) {
            _MyService.runOutboxPulse();
            Thread.sleep(310);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String reports = server.errorLogs().toString();
        assertTrue(reports, reports.contains("stock screen failed to save") && reports.contains("disk full") && reports.contains("lost its schedule"));
        server.stop();

        Bundle version = new Bundle();
        version.putString("provider_version_code", "1");
        Bundle provided = AppRunner.callAs(provider, APP, "GET_PROVIDER_VERSION", null, version);
        assertEquals(1, provided.getInt("pv_Status"));
        assertTrue(provided.getBoolean("provider_activated"));
        assertEquals(1, provided.getInt("provider_version_code"));
        assertEquals("1.0", provided.getString("provider_version_name"));

        Bundle book = AppRunner.callAs(provider, APP, "GET_ALLOCATED_BOOK", null, new Bundle());
        assertEquals(0, book.getInt("iResult"));
        assertEquals("LS07", book.getString("s_book"));
        assertEquals("tb_stock", book.getString("s_common_tabname"));

        String key = AppRunner.signIn(provider, APP, "control@mail.example", ".localstorage");
        Bundle unknown = AppRunner.callAs(provider, APP, "GET_WEATHER", key, new Bundle());
        assertEquals(-6, unknown.getInt("iResult"));
        assertEquals("Try again...", unknown.getString("sResult"));

        field(ServiceController.class, "busy").setBoolean(null, true);
        field(UserProfileDb.class, "busy").setBoolean(null, true);
        AppRunner.callAs(provider, APP, "RESTART_HANDLER", null, new Bundle());
        assertFalse(field(ServiceController.class, "busy").getBoolean(null));
        assertFalse(field(UserProfileDb.class, "busy").getBoolean(null));

        AppRunner.callAs(provider, APP, "FORCED_STOP_PROVIDER", null, new Bundle());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void clientStandbyBringsTheServicesNextPulseWithinHalfAMinute() throws Exception {
        CsgProvider provider = AppRunner.boot();
        org.robolectric.android.controller.ServiceController<_MyService> service = Robolectric.buildService(_MyService.class).create();
        // the service's next pulse: after one has run, the normal interval (a minute) later
        shadowOf(((HandlerThread) field(_MyService.class, "pulseThread").get(null)).getLooper()).idleFor(Duration.ofSeconds(61));
        Field nextRunAt = field(_MyService.class, "nextRunAt");
        long called = System.currentTimeMillis();
        assertTrue(nextRunAt.getLong(null) > called + 30000);

        AppRunner.callAs(provider, APP, "CLIENT_ACTIVE", null, new Bundle());
        assertEquals("_c0.pv_method.CLIENT_ACTIVE", field(_MyService.class, "lastCaller").get(null));
        AppRunner.callAs(provider, APP, "CLIENT_STANDBY", null, new Bundle());
        assertTrue(nextRunAt.getLong(null) <= System.currentTimeMillis() + 30000);
        service.destroy();
    }
}
