package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @After
    public void logOff() {
        AppState.logActive = false;
        AppState.logLevel = 0;
    }

    static View viewWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no view shows " + text);
    }

    private static Intent tapLogoAndType(AboutActivity about, String password) {
        viewWithText(about, "CSG").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) about.getFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.editPassword)).setText(password);
        dialog.getDialog().findViewById(R.id.textDialogButtonYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void logoAndPasswordOpenTheDeveloperScreen() {
        AppRunner.boot();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Intent next = tapLogoAndType(about, "PASSWORD_PLACEHOLDER");
        assertEquals(DeveloperActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOpensNothing() {
        AppRunner.boot();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNull(tapLogoAndType(about, "guess"));
    }

    @Test
    public void stayInChoiceAndLogLevelOneSkipThePassword() {
        AppRunner.boot();
        DeveloperActivity dev = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        CheckBox debugger = dev.findViewById(R.id.checkDebugger);
        debugger.performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        viewWithText(about, "CSG").performClick();
        assertEquals(DeveloperActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // "Stay in" is kept only while logging is on; it then outlasts the debugger switch.
        dev.findViewById(R.id.checkStayIn).performClick();
        debugger.performClick();
        viewWithText(about, "CSG").performClick();
        assertEquals(DeveloperActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
