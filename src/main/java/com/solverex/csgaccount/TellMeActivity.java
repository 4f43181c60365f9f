/*
 * Shows the activity_tell_me layout and provides an onClickSubmit handler, with an empty body, for
 * the layout to call.
 */
package com.solverex.csgaccount;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class TellMeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tell_me);
    }
    public void onClickSubmit(View view){
    }
}
