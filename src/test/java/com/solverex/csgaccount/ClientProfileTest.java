package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientProfileTest {

    private static Bundle account(String cuacc, String org) {
        Bundle extras = new Bundle();
        extras.putString("s_cuacc", cuacc);
        extras.putString("s_orgcode", org);
        return extras;
    }

    @Test
    public void signedInClientGetsItsProfile() {
        CsgProvider provider = AppRunner.boot();
        String key = AppRunner.signIn(provider, "com.solverex.accrobot", "profile@mail.example", ".accrobot");
        assertTrue(key, key.startsWith("com.solverex.accrobot@"));

        Bundle profile = AppRunner.callAs(provider, "com.solverex.accrobot", "GET_CUACC", key, account("profile@mail.example", ".accrobot"));
        assertEquals(0, profile.getInt("iResult"));
        assertEquals(key, profile.getString("secure_key"));
        assertEquals("profile@mail.example", profile.getString("s_cuacc"));
        assertEquals(".accrobot", profile.getString("s_orgcode"));
        assertEquals("com.solverex.accrobot", profile.getString("package_name"));
        assertEquals("1", profile.getString("USER_CHECK_WIFI_STRICT_PASS"));

        Bundle unsigned = AppRunner.callAs(provider, "com.solverex.csnextgov", "GET_CUACC", null, account("profile@mail.example", "org1"));
        assertEquals(-1, unsigned.getInt("iResult"));
        assertEquals("", unsigned.getString("secure_key"));
    }

    @Test
    public void clientThatNeedsANewerProviderGetsNoProfile() {
        CsgProvider provider = AppRunner.boot();
        Bundle extras = account("version@mail.example", ".accrobot");
        extras.putString("provider_version_code", "2");

        assertEquals(2, AppRunner.callAs(provider, "com.solverex.accrobot", "GET_PROVIDER_VERSION", null, extras).getInt("pv_Status"));
        Bundle refused = AppRunner.callAs(provider, "com.solverex.accrobot", "GET_CUACC", null, extras);
        assertEquals(-2, refused.getInt("iResult"));
        assertEquals("pv_version_invalid", refused.getString("sResult"));
    }
}
