package com.solverex.csgaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: records itself as the current activity, starts the background services and
 * shows the About screen.
 */
public class MainActivity extends AppCompatActivity {

    static Activity currentActivity;

    static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        ServiceHelper.restartBackground("MainActivity", this, false, 0);
        startActivity(new Intent(this, AboutActivity.class));
    }
}
