package com.solverex.csgaccount;

import static com.solverex.csgaccount.AboutScreenTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserOwnedKeyScreenTest {

    /** Opened by the client app for its signed-in user, as startActivityForResult would. */
    private static UserOwnedKeyActivity open(String secureKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserOwnedKeyActivity.class)
                .putExtra("version_name", "2.0").putExtra("secure_key", secureKey);
        ActivityController<UserOwnedKeyActivity> controller = Robolectric.buildActivity(UserOwnedKeyActivity.class, intent);
        shadowOf(controller.get()).setCallingPackage(ClientApp.PKG);
        return controller.setup().get();
    }

    @Test
    public void savedKeyIsTheKeyShownNextTime() throws Exception {
        // only other apps open it, so the manifest exports it
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), UserOwnedKeyActivity.class), 0).exported);
        String secureKey = ClientApp.signIn(AppRunner.boot(), "u1");
        UserOwnedKeyActivity screen = open(secureKey);
        assertEquals("2.0", ((TextView) screen.findViewById(R.id.textPackageVersionName)).getText().toString());
        ((EditText) screen.findViewById(R.id.editAES_Key)).setText("  0123456789abcdef  ");
        ((EditText) screen.findViewById(R.id.editPUB_Key)).setText("PUBKEY");
        viewWithText(screen, "Save").performClick();
        assertTrue(screen.isFinishing());

        UserOwnedKeyActivity again = open(secureKey);
        assertEquals("0123456789abcdef", ((EditText) again.findViewById(R.id.editAES_Key)).getText().toString());
        assertEquals("PUBKEY", ((EditText) again.findViewById(R.id.editPUB_Key)).getText().toString());
    }
}
