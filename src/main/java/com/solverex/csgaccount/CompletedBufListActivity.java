package com.solverex.csgaccount;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CompletedBufListActivity extends AppCompatActivity {
    CheckBox checkAllBox;
    CheckBox checkOne;
    CheckBox checkTwo;
    private static Boolean allSelected = Boolean.TRUE;
    private static Boolean noneSelected = Boolean.FALSE;
    private static Boolean selectedOne = Boolean.TRUE;
    private static Boolean selectedTwo = selectedOne;
    private static Boolean checkTwoState = selectedTwo;
    private static Boolean checkOneState = selectedTwo;

    private void syncSelection() {
    }

    private void showList(boolean all) {
        DownloadManager mDownloadManager = new DownloadManager(this);
        CharSequence dumpResult = mDownloadManager.dumpRecords(all, false, null, 0);
        final TextView textViewDownloadList = (TextView) findViewById(R.id.textDownloadCompletedList);
        textViewDownloadList.setText(dumpResult);
        // A long press offers Copy or Clear. Clear deletes every download record, not just the
        // ones shown.
        textViewDownloadList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View mView) {
                final TextView textView = (TextView) mView;
                final CharSequence[] items = new CharSequence[]{"Copy", "Clear"};
                AlertDialog.Builder builder = new AlertDialog.Builder(CompletedBufListActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals("Copy")) {
                            CompletedBufListActivity.this.copyToClipboard(textView.getText().toString());
                        } else if (items[item].equals("Clear")) {
                            new DownloadManager(CompletedBufListActivity.this).deleteAll();
                            textView.setText("");
                        }
                    }
                });
                builder.show();
                // Returning false means the long press is not consumed.
                return false;
            }
        });
    }

    void onClickAnyOne(View view) {
        checkOneState = this.checkOne.isChecked();
        checkTwoState = this.checkTwo.isChecked();
        // selectedOne and selectedTwo are always TRUE, so allSelected always ends up true. The
        // "all" box ends up checked only when both boxes are checked.
        allSelected = selectedOne || selectedTwo || checkTwoState || checkOneState;
        if (selectedTwo && checkTwoState && checkOneState && selectedOne) {
            this.checkAllBox.setChecked(true);
        } else {
            this.checkAllBox.setChecked(false);
        }
        syncSelection();
    }

    void onClickCheckAll(View view) {
        if (this.checkAllBox.isChecked()) {
            this.checkOne.setChecked(true);
            this.checkTwo.setChecked(true);
        } else {
            this.checkOne.setChecked(false);
            this.checkTwo.setChecked(false);
        }
        // The shared state is refreshed after the boxes are set programmatically.
        onClickAnyOne(view);
    }

    public void onClickDumpCompleted(View view) {
        showList(true);
    }


    public void onClickResetDownClientRead(View view) {
        DownloadRecordStore downMsgDbHelper = new DownloadRecordStore(CompletedBufListActivity.this);
        downMsgDbHelper.resetConfirmFlags();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completedtemplist);
        // The list opens with all=false; the dump button shows it with true.
        showList(false);
    }

    private void copyToClipboard(String text) {
        // Below API 11 the legacy text clipboard is used.
        if (Build.VERSION.SDK_INT < 11) {
            ((ClipboardManager) getSystemService("clipboard")).setText(text);
        } else {
            ((android.content.ClipboardManager) getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("demoapp", text));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_network_data_mgt, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
