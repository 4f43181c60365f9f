package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsServicesAndShowsAbout() {
        AppRunner.boot();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(main.get(), MainActivity.getCurrentActivity());

        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AppRunner.runStartedServices();
        assertTrue(_My_Background.isRunning());
        assertTrue(_MyService.isRunning());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals(Build.VERSION.RELEASE, ((TextView) about.findViewById(R.id.txtInfo_os_version)).getText().toString());
        assertEquals("1.0 (1)", ((TextView) about.findViewById(R.id.textPackageVersionName)).getText().toString());
        String copyright = ((TextView) about.findViewById(R.id.textCopyrights)).getText().toString();
        assertTrue(copyright, copyright.contains("(" + new AppState().formatDateOffset(0, true).substring(0, 10)));
        assertNotNull(((TextView) about.findViewById(R.id.textFreeMemory)).getText());
    }
}
