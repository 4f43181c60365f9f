package com.solverex.csgaccount;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Developer viewer of the tokens the app holds: the push (FCM) token and its send-to-server
 * flags, the LAN pseudo token, and the client users that hold a secure key.
 */
public class SecureDataActivity extends AppCompatActivity {

    private void showData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SettingsStore store = new SettingsStore(this);

        // The FCM listener stores each new token here; AppState.pendingLabel is the copy in use.
        String fcmToken = pref.getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
        String data = "Push token:\n" + (fcmToken.isEmpty() ? "(none)" : fcmToken) + "\n\n";
        data += "Token in use:\n" + (AppState.pendingLabel.isEmpty() ? "(none)" : AppState.pendingLabel) + "\n\n";
        data += "Send token to server: " + pref.getBoolean("PREF_PLEASE_SEND_TOKEN_TO_SERVER", false) + "\n";
        data += "Urgent send: " + pref.getBoolean("PREF_URGENT_SEND_TOKEN", false) + "\n";
        data += "Token sent to server: " + store.getBoolean("sentTokenToServer", false) + "\n";
        data += "Token error: " + pref.getBoolean("PREF_FOUND_GCM_ERROR", false) + "\n\n";

        String lanToken = store.getString("lan_pseudo_gcm_token_key", "");
        data += "LAN pseudo token:\n" + (lanToken.isEmpty() ? "(none)" : lanToken) + "\n\n";

        // One "package|orgcode|contact id|cuacc" entry per user that holds a secure key; the key
        // itself is not shown.
        if (AppState.serviceRef == null) {
            AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
        }
        data += "Users with a secure key:\n";
        for (String user : AppState.serviceRef.listOtherPackages(1).split(",")) {
            if (user.isEmpty()) continue;
            data += "  " + user + "\n";
        }

        TextView textSecureData = (TextView) findViewById(R.id.textSecureData);
        textSecureData.setText(data);
        textSecureData.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final TextView textView = (TextView) view;
                AlertDialog.Builder builder = new AlertDialog.Builder(SecureDataActivity.this);
                builder.setMessage("Copy ?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        copyToClipboard(textView.getText().toString());
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_data);
        setTitle("Token");
        showData();
    }

    private void copyToClipboard(String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("csgaccount", text));
    }
}
