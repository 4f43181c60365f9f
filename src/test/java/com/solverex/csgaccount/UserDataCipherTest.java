package com.solverex.csgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDataCipherTest {

    @Test
    public void textEncryptedWithTheUsersKeyDecryptsBackToItself() {
        CsgProvider provider = AppRunner.boot();
        String app = "com.solverex.localstorage";
        String key = AppRunner.signIn(provider, app, "cipher@mail.example", ".localstorage");

        Bundle enc = new Bundle();
        enc.putString("user_defined_enc_key", "my pass phrase");
        enc.putString("user_data_to_enc", "salary 12,500.00");
        Bundle encrypted = AppRunner.callAs(provider, app, "GET_ENC_DATA", key, enc);
        assertEquals(0, encrypted.getInt("iResult"));
        String cipherText = encrypted.getString("user_enc_data");
        assertFalse(cipherText, cipherText.contains("salary"));

        Bundle dec = new Bundle();
        dec.putString("user_defined_dec_key", "my pass phrase");
        dec.putString("user_data_to_dec", cipherText);
        Bundle decrypted = AppRunner.callAs(provider, app, "GET_DEC_DATA", key, dec);
        assertEquals(0, decrypted.getInt("iResult"));
        assertEquals("salary 12,500.00", decrypted.getString("user_dec_data"));

        dec.remove("user_defined_dec_key");
        Bundle noKey = AppRunner.callAs(provider, app, "GET_DEC_DATA", key, dec);
        assertEquals(6, noKey.getInt("iResult"));
        assertEquals("no key to encr", noKey.getString("sResult"));
    }
}
