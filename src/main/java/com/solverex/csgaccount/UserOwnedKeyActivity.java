/*
 * Shows the calling app's icon, name and version, and lets the user view and store an AES key and
 * a public key for that app. Both keys live in default shared preferences under the caller's
 * package name plus a fixed suffix. The active encryption type is read from UserProfileDb and
 * shown on two check boxes that onCreate disables. The save handler writes both text fields back
 * and picks an encryption suffix before closing the screen.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UserOwnedKeyActivity extends AppCompatActivity {

    /**
     * Package of the calling app, used as the prefix of every preference key; getCallingPackage
     * gives null when the activity was not started for a result, and the keys then begin with
     * "null".
     */
    String keyPrefix = null;
    /**
     * Taken from the "secure_key" intent extra and handed to UserProfileDb when reading the stored
     * encryption type.
     */
    String secureKey = null;
    /**
     * Holds "_aes", "_pub" or "" for no encryption.
     */
    String encryptionSuffix = "";


    public void onClickSaveAES_Key(View view) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        EditText e_aes = (EditText) findViewById(R.id.editAES_Key);
        String s_aes_key = e_aes.getText().toString().trim();
        // Keys are trimmed before saving; with a caller of "com.example.app" the AES key lands
        // under "com.example.app-user_aes_k".
        sharedPreferences.edit().putString(this.keyPrefix + "-user_aes_k", s_aes_key).apply();


        EditText e_pub = (EditText) findViewById(R.id.editPUB_Key);
        String s_pub_key = e_pub.getText().toString().trim();
        sharedPreferences.edit().putString(this.keyPrefix + "-user_pub_k", s_pub_key).apply();


        CheckBox chk_use_pub = (CheckBox) findViewById(R.id.checkUsePUB);

        CheckBox chk_use_aes = (CheckBox) findViewById(R.id.checkUseAES);

        // AES wins when both boxes are ticked. The chosen suffix is kept only in this field and is
        // not written to preferences or the database before finish().
        if (chk_use_aes.isChecked()) {
            this.encryptionSuffix = "_aes";
        } else {
            if (chk_use_pub.isChecked()) {
                this.encryptionSuffix = "_pub";
            } else {
                this.encryptionSuffix = "";
            }
        }


        finish();
    }

    /**
     * Ticking AES clears the PUB box so at most one type shows as chosen, and onClickUsePUB does
     * the same in reverse. Unticking leaves the other box as it is.
     */
    public void onClickUseAES(View view) {
        boolean b_useAES = ((CheckBox) view).isChecked();
        CheckBox chk_use_pub = (CheckBox) findViewById(R.id.checkUsePUB);

        if (b_useAES) {
            chk_use_pub.setChecked(false);
        }
    }

    public void onClickUsePUB(View view) {
        boolean b_usePUB = ((CheckBox) view).isChecked();
        CheckBox chk_use_aes = (CheckBox) findViewById(R.id.checkUseAES);
        if (b_usePUB) {
            chk_use_aes.setChecked(false);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_user_owned_key);

        setTitle("User defined key");

        keyPrefix = getCallingPackage();

        TextView txtInfoOsVersion = (TextView) findViewById(R.id.txtInfo_os_version);
        txtInfoOsVersion.setText(Build.VERSION.RELEASE);

        TextView textAppName = (TextView) findViewById(R.id.textAppName);
        ImageView imageAppIcon = (ImageView) findViewById(R.id.imageAppIcon);

        // Icon and display name are looked up from the caller's package through fresh AppState
        // instances.
        imageAppIcon.setBackgroundResource((new AppState()).getPackageIcon(this.keyPrefix));
        textAppName.setText((new AppState()).getPackageDisplayName(this.keyPrefix));


        Intent i_from_main_parent = getIntent();
        String v_name = i_from_main_parent.getStringExtra("version_name");
        this.secureKey = i_from_main_parent.getStringExtra("secure_key");

        TextView txtVer = (TextView) findViewById(R.id.textPackageVersionName);
        txtVer.setText(v_name);


        UserProfileDb dbUserProfile = new UserProfileDb(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The saved keys default to "" when none were stored, so the fields start empty for a new
        // caller.
        String s_aes = sharedPreferences.getString(keyPrefix + "-user_aes_k", "");
        String s_pub = sharedPreferences.getString(keyPrefix + "-user_pub_k", "");

        ContentValues dbProfile = dbUserProfile.getEncryptionKeys(this.keyPrefix, this.secureKey);
        this.encryptionSuffix = dbProfile.getAsString("user_enc_type");
        // A missing user_enc_type becomes "", because a switch on a null String would throw.
        if (this.encryptionSuffix==null)
            this.encryptionSuffix="";

        CheckBox chk_use_pub = (CheckBox) findViewById(R.id.checkUsePUB);
        CheckBox chk_use_aes = (CheckBox) findViewById(R.id.checkUseAES);


        // Any value other than "_aes" or "_pub" leaves both boxes unchecked.
        switch (this.encryptionSuffix)
        {
            case "_aes": chk_use_aes.setChecked(true);
            break;

            case "_pub": chk_use_pub.setChecked(true);
            break;
        }


        EditText e_aes = (EditText) findViewById(R.id.editAES_Key);
        e_aes.setText(s_aes);

        EditText e_pub = (EditText) findViewById(R.id.editPUB_Key);
        e_pub.setText(s_pub);

        // The boxes show the stored type but cannot be changed from this screen, so the click
        // handlers run only if the boxes are enabled elsewhere.
        chk_use_aes.setEnabled(false);
        chk_use_pub.setEnabled(false);
    }
}
