/*
 * Wires up a test screen of separate widgets. A hidden org-code field keeps an @ prefix, and a
 * long press on the user list offers to copy it. The split field logs its word split when it loses
 * focus, and typing in the second field runs a live group search shown in the diff view. A
 * TouchImageView shows a zoomable drawable.
 */
package com.solverex.csgaccount;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {
    /**
     * Below API 11 it uses the text-only ClipboardManager; from API 11 on it sets a ClipData
     * labelled csgaccount.
     */
    private void copyToClipboard(String text){
        if(Build.VERSION.SDK_INT < 11) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }else{
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("csgaccount",text);
                clipboard.setPrimaryClip(clip);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Seeds the field with the @ prefix and puts the cursor after it before attaching
        // PrefixedInputWatcher, then hides the field.
        EditText orgEdit = (EditText) findViewById(R.id.editOrgCode);
        orgEdit.setText("@");
        orgEdit.setSelection(orgEdit.getText().toString().length());
        orgEdit.addTextChangedListener(new PrefixedInputWatcher(orgEdit,100,false,"@"));
        orgEdit.setVisibility(View.GONE);
        TextView userListTextView = (TextView) findViewById(R.id.textUserList);
        // A long press asks for confirmation, then copies the list's whole text.
        userListTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v){
                final TextView tv = (TextView)v;
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(TestActivity.this);
                builder.setMessage("Copy ?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        copyToClipboard(tv.getText().toString());
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                // Returning false means the long press is not reported as consumed.
                return false;
            }

        });

        TextView diffTextView = (TextView) findViewById(R.id.textDiff);

        final EditText txtDependency = (EditText) findViewById(R.id.editText1);
        txtDependency.setVisibility(View.GONE);
        final EditText txtDestination = (EditText) findViewById(R.id.editTextGLGroup);
        final EditText txtSplit = (EditText) findViewById(R.id.editTextSplit);
        // When the split field loses focus, AppLogger.splitThaiWords splits its text and the
        // result is logged.
        txtSplit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false){
                    EditText et = (EditText)v;
                    String sParam = et.getText().toString();
                    Log.e("test",AppLogger.splitThaiWords(sParam).toString());
                }
            }
        });
        Context activity = this;
        final EditText txtGroup2 = (EditText) findViewById(R.id.editText2);
        // After each edit, searches groups using the typed text and, as the dependency, the
        // destination field's trimmed text, which defaults to "5" when blank; the result is shown
        // in textDiff. A new ExpenseCategoryDbHelper is created for each edit.
        txtGroup2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = txtGroup2.getText().toString();
                String dependency = txtDestination.getText().toString().trim();
                if(dependency.isEmpty()) dependency = "5";
                ExpenseCategoryDbHelper ec = new ExpenseCategoryDbHelper(activity);
                String outStr = ec.searchGroups(1,"","",dependency,str);
                diffTextView.setText(outStr);
            }
        });
        // Zoom is allowed up to four times the fitted size.
        TouchImageView zImage = (TouchImageView) findViewById(R.id.imageZoomable);
        zImage.setMaxZoom(4f);
        zImage.setImageResource(R.drawable.ic_epilepsy_diary);

    }
}
