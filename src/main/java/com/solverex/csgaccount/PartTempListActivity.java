package com.solverex.csgaccount;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Developer viewer of the download part buffer (DownloadPartDbHelper, tables partial_data and
 * partial_data_buf): the parts of multi-part downloads still waiting to be joined.
 */
public class PartTempListActivity extends AppCompatActivity {

    private void showList(boolean all) {
        DownloadPartDbHelper partDb = new DownloadPartDbHelper(this);
        // The count covers both tables, as the "Part" counter on the developer screen does.
        setTitle("Download parts (" + partDb.countParts("", 0) + ")");
        // The short view groups the parts per transaction (shown only while logging is active);
        // the dump lists every part row with its content.
        CharSequence dumpResult;
        if (all) {
            dumpResult = partDb.dumpAllParts("", 0);
        } else {
            dumpResult = partDb.describeCompletedParts("", 0);
        }
        final TextView textViewPartList = (TextView) findViewById(R.id.textPartTempList);
        textViewPartList.setText(dumpResult);
        textViewPartList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final TextView textView = (TextView) view;
                AlertDialog.Builder builder = new AlertDialog.Builder(PartTempListActivity.this);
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

    public void onClickDumpParts(View view) {
        showList(true);
    }

    public void onClickClearParts(View view) {
        // Deletes every row of both part tables, then shows the (now empty) list again.
        new DownloadPartDbHelper(this).clearAll();
        showList(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part_temp_list);
        // The list opens grouped; the dump button shows every part.
        showList(false);
    }

    private void copyToClipboard(String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("csgaccount", text));
    }
}
