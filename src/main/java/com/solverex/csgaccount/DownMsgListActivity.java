package com.solverex.csgaccount;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class DownMsgListActivity extends AppCompatActivity
{
    CheckBox checkAllBox;
    CheckBox checkOne;
    CheckBox checkTwo;
    private static Boolean allSelected = Boolean.TRUE;
    private static Boolean noneSelected = Boolean.FALSE;
    private static Boolean selectedOne = Boolean.TRUE;
    private static Boolean selectedTwo = selectedOne;
    private static Boolean checkTwoState = selectedTwo;
    private static Boolean checkOneState = selectedTwo;


    private void syncSelection()
    {
    }


    private void showList(boolean back)
    {
        DownloadRecordStore popDatabaseHelper = new DownloadRecordStore(this);
        // The back flag selects what describePending reports. "download" and 0 are passed through
        // unchanged.
        CharSequence dumpResult = popDatabaseHelper.describePending(back, "download", 0);
        final TextView textViewDownloadList = (TextView) findViewById(R.id.textDownloadList);
        textViewDownloadList.setText(dumpResult);

        textViewDownloadList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final TextView textView = (TextView) view;
                final CharSequence[] items = {"Copy", "Clear"};  // 0:Copy, 1: Clear

                AlertDialog.Builder builder = new AlertDialog.Builder(DownMsgListActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals("Copy")) {
                            copyToClipboard(textView.getText().toString());
                        } else if (items[item].equals("Clear")) {
                            // Clear deletes the data through deleteAllAndNotify and then empties
                            // the view.
                            new DownloadRecordStore(DownMsgListActivity.this).deleteAllAndNotify();
                            textView.setText("");
                        }
                    }
                });

                builder.show();
                return false;
            }
        });

    }

    void onClickAnyOne(View view)
    {
        checkOneState = checkOne.isChecked();
        checkTwoState = checkTwo.isChecked();

        // The Boolean fields unbox here, and selectedOne and selectedTwo are always TRUE.
        allSelected = (selectedOne || selectedTwo || checkTwoState || checkOneState);

        if (   (selectedTwo) && (checkTwoState) && (checkOneState) && (selectedOne))
        {
            checkAllBox.setChecked(true);
        } else
        {
            checkAllBox.setChecked(false);
        }

        syncSelection();

    } // end of function onClickAnyOne


    void onClickCheckAll(View view)
    {
        if(this.checkAllBox.isChecked())
        {
            checkOne.setChecked(true);
            checkTwo.setChecked(true);
        } else
        {
            checkOne.setChecked(false);
            checkTwo.setChecked(false);
        } // end of else

        // The dependent state is recomputed from the boxes that were just set.
        onClickAnyOne(view);
    }


    public void onClickDumpDb(View view)
    {
        showList(true);
    }


    public void onClickResetDownClientRead(View view)
    {
        DownloadRecordStore popDatabaseHelper = new DownloadRecordStore(DownMsgListActivity.this);
        popDatabaseHelper.resetConfirmFlags();

    }

    //--------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The initial list uses back=false; the dump button uses true.
        setContentView(R.layout.activity_completeddblist);
        showList(false);
    }


    private void copyToClipboard(String text) {
        if (Build.VERSION.SDK_INT < 11) {

            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("demoapp", text);
            clipboard.setPrimaryClip(clip);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_network_data_mgt, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
