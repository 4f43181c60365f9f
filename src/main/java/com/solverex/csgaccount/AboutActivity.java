package com.solverex.csgaccount;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class AboutActivity extends AppCompatActivity
{

    TextView osVersionText;
    TextView copyrightText;

    @Override
    public void onBackPressed()
    {
        // A fresh Handler replaces any password handler left pending, so a late dialog result does
        // nothing.
        PasswordDialogFragment.resultHandler = new Handler();
        super.onBackPressed();
    }

    public void onClickCSGLogo(View view) {
        //  Stay in Hidden Activity.
        // Either the "stay in" choice stored by DeveloperActivity or log level 1 skips the password dialog.
        Boolean b__ = "1".equals(new SettingsStore(this).getString("stay_in_dev_activity", "0"));
        if ((b__ ) || ( AppState.logLevel == 1)) {
            Intent intent = new Intent(this, DeveloperActivity.class);
            startActivity(intent);
            return;
        }

        String password = "PASSWORD_PLACEHOLDER";
        PasswordDialogFragment.resultHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Bundle bundle = (Bundle) message.obj;
                String s = bundle.getString("pw");
                // equals is called on the constant, so a missing "pw" entry just fails the
                // comparison.
                if (password.equals(s)) {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, DeveloperActivity.class);
                    startActivity(intent);
                }
            }
        };

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Any existing "dialog" fragment is removed in the same transaction, so only one password
        // dialog is shown at a time.
        Fragment prev__ = getFragmentManager().findFragmentByTag("dialog");
        if (prev__ != null) {
            transaction.remove(prev__);
        }
        transaction.addToBackStack(null);

        DialogFragment dialogFragment = PasswordDialogFragment.newInstance(0, android.R.style.Theme_Holo_Light_Dialog, null);
        dialogFragment.show(transaction, "dialog");
    }

    public void onClickCopyright(View view) {
    }


    public void onClickAppName(View view) {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        osVersionText = (TextView)findViewById(R.id.txtInfo_os_version);

        osVersionText.setText(Build.VERSION.RELEASE);

        copyrightText = (TextView)findViewById(R.id.textCopyrights);

        AppState appState = new AppState();
        String dateString = appState.formatDateOffset(0, true);

        CharSequence editableText = copyrightText.getText().toString();
        CharSequence more = "(" + dateString + ")";
        editableText = String.format("%s%s", editableText, more);
        copyrightText.setText(editableText);

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            // If the package lookup fails, the version label keeps its layout text.
            info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            int verCode = info.versionCode;
            String vName = version + " (" + String.valueOf(verCode) + ")";
            TextView textPackageVersionName = (TextView) findViewById(R.id.textPackageVersionName);
            textPackageVersionName.setText(vName);
            } catch (PackageManager.NameNotFoundException e) {
        }

        String path = getFilesDir().getAbsoluteFile().toString();
        // This shows the free space on the files directory's volume, not RAM, despite the label.
        long __free = new File(path).getFreeSpace();
        AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
        String display = accountSyncHelper.formatByteSize(__free);
        TextView t = (TextView)findViewById(R.id.textFreeMemory);
        t.setText("Free memory(storage) : " + display);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_about) {
            return true;
        }


        // android.R.id.home is the Id, not R.id.home or  support.v7.appcompat.R.id.home !!!!!!!

        if (id == android.R.id.home) {
            // The Up button behaves like Back, which also goes through this class's onBackPressed.
            super.onBackPressed();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }
}
