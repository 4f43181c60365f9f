/*
 * Builds a diagnostics screen that, in onCreate, reads counters from the "prefDataStatic"
 * preferences, counts from the cache, download, upload and part stores, per-table send statistics
 * and three server addresses, and writes each into its own TextView with a short suffix. The
 * shared store objects sit in static fields on AppState and are created lazily wherever they are
 * first needed. Several list views open a Copy/Clear dialog on long press, where Clear empties the
 * store behind that view and blanks the text. The public click handlers clear or reset stores in
 * bulk but do not redraw any figure, because figures are only read in onCreate. Checkbox states
 * live in static fields, so they outlive a single activity instance within the process.
 */
package com.solverex.csgaccount;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.Set;

/**
 * All reading and display happens once in onCreate; the public methods taking a single View have
 * the signature a layout onClick attribute requires.
 */
public class NetworkDataMgtActivity extends AppCompatActivity {

    /**
     * Static, so the value is shared by every instance of this activity and kept across recreation
     * while the process lives; it holds the OR of the four option flags below.
     */
    private static Boolean anyChecked = true;

    /**
     * This class only reads these two flags, so they enter the any/all tests with their initial
     * value true.
     */
    private static Boolean firstOptionChecked = true;
    private static Boolean secondOptionChecked = true;
    private static Boolean uploadFileChecked = true;

    /**
     * Copied from uploadCheckBox in onClickAnyOne and pushed back into it in onCreate, which is
     * how the tick survives a new instance of the screen.
     */
    private static Boolean uploadChecked = true;

    /**
     * Starts false and is only read, to set the dev-testing checkbox in onCreate.
     */
    private static Boolean devTestingSignIn = false;

    /**
     * Bound in onCreate and null before it; onClickAnyOne and onClickCheckAll dereference them, so
     * they assume onCreate has already run.
     */
    CheckBox uploadCheckBox;
    CheckBox uploadFileCheckBox;
    CheckBox selectAllCheckBox;

    CheckBox devTestingCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or each lookup returns
        // null.
        setContentView(R.layout.activity_network_data_mgt);

        uploadCheckBox = (CheckBox) findViewById(R.id.checkBoxUpload);
        uploadFileCheckBox = (CheckBox) findViewById(R.id.checkBoxUploadFile);
        selectAllCheckBox = (CheckBox) findViewById(R.id.checkBoxSelectAll);

        devTestingCheckBox = (CheckBox) findViewById(R.id.checkSignInDevTesting);


        // Restores the boxes from the static flags, so a reopened screen shows the last choices of
        // this process.
        uploadCheckBox.setChecked(uploadChecked);
        uploadFileCheckBox.setChecked(uploadFileChecked);

        devTestingCheckBox.setChecked(devTestingSignIn);
        if (devTestingSignIn)
        {
            TextView textSigninDevTestingURL = (TextView)findViewById(R.id.textSignInDevTestingURL);

        }

        // With the initial values every flag is true, so anyChecked is true; it turns false only
        // if all four flags are false.
        anyChecked = firstOptionChecked || secondOptionChecked || uploadFileChecked || uploadChecked;
        // Select-all is ticked only when all four flags are true; for example, uploadChecked false
        // with the rest true leaves it cleared.
        selectAllCheckBox.setChecked(secondOptionChecked && uploadFileChecked && uploadChecked && firstOptionChecked);


        // The instance is used only for getPrefInt; each counter falls back to 0 when its key is
        // missing from "prefDataStatic".
        AppState appState = new AppState();

        EditText editTextMobileDataLimit = (EditText)findViewById(R.id.editMobileDataLimit);
        // The watcher is given the same EditText it is attached to, so it can act on that field as
        // the user types.
        editTextMobileDataLimit.addTextChangedListener(new CurrencyTextWatcher(editTextMobileDataLimit,4,0,null));
        editTextMobileDataLimit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean has) {
                // The limit is saved when the field loses focus, not on every keystroke.
                if (!has)
                {
                    saveDataLimit();
                }
            }
        });



        TextView textMyServiceRestartCount = (TextView)findViewById(R.id.textMyServiceRestartCount);
        // Each counter is read once here; a later onClickClearStat empties this preference file
        // but the shown number stays until the screen is recreated.
        textMyServiceRestartCount.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","count_1",0)));
        TextView textMyServiceRunCount = (TextView)findViewById(R.id.textMyServiceRunCount);
        textMyServiceRunCount.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","count_5",0)));

        TextView textUploadDataCallDataBoxCount = (TextView)findViewById(R.id.textUploadDataCallDataBoxCount);
        textUploadDataCallDataBoxCount.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","count_2",0)));
        TextView textMyDummyUploadCallDataBoxCount = (TextView)findViewById(R.id.textMyDummyUploadCallDataBoxCount);
        textMyDummyUploadCallDataBoxCount.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","count_3",0)));
        TextView textDataBoxFailCount = (TextView)findViewById(R.id.textDataBoxFailCount);
        textDataBoxFailCount.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","count_4",0)));

        TextView textRequestUploaded = (TextView)findViewById(R.id.textRequestUploaded);
        textRequestUploaded.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","req_uploaded",0)));

        TextView textUploadOutbox = (TextView)findViewById(R.id.textUploadOutbox);
        textUploadOutbox.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","outbox_uploaded",0)));
        TextView textTryUploadOutbox = (TextView)findViewById(R.id.textTryUploadOutbox);
        textTryUploadOutbox.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","outbox_upload_try",0)));
        TextView textInboxDownload = (TextView)findViewById(R.id.textInboxDownload);
        textInboxDownload.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","inbox_downloaded",0)));
        TextView textFileUploaded = (TextView)findViewById(R.id.textFileUploaded);
        textFileUploaded.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","file_uploaded",0)));
        TextView textNotifyDownloaded = (TextView)findViewById(R.id.textNotifyDownloaded);
        textNotifyDownloaded.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","notify_downloaded",0)));


        AppLogger appLogger = new AppLogger();

        // Lazily creates the shared cache object in the static AppState field; every later use in
        // this class repeats the same null check before calling it.
        if (AppState.cacheRef == null) AppState.cacheRef = new ServiceController(AppState.getAppContext());

        String type_req = "req";
        String type_notify_download = "notify_download";
        String type_upload = "upload";


        AppState.cacheRef.countByType(type_req,0);

        TextView textView_reqQueueing = (TextView)findViewById(R.id.textReqQueueing);
        // The long count is cast to int and shown with a one-letter suffix, so 3 becomes "3 q".
        int reqQueueing = (int) AppState.cacheRef.countByType(type_req,1);
        textView_reqQueueing.setText(String.valueOf(reqQueueing) + " q");

        TextView textView_requestSent = (TextView)findViewById(R.id.textReqSent);
        int req_sent = (int) AppState.cacheRef.countByType(type_req,2);
        textView_requestSent.setText(String.valueOf(req_sent) + " s");


        TextView textView_reqClientRead = (TextView)findViewById(R.id.textReqClientRead);
        int reqClientRead = (int) AppState.cacheRef.countByType(type_req,3);
        textView_reqClientRead.setText(String.valueOf(reqClientRead) + " r");


        AppState.cacheRef.countByType(type_notify_download,0);

        TextView textView_notifyNoNeedToConfirm = (TextView)findViewById(R.id.textNotifyNoNeedToConfirm);
        int notifyNoNeedToConfirm = (int) AppState.cacheRef.countByType(type_notify_download,1);
        textView_notifyNoNeedToConfirm.setText(String.valueOf(notifyNoNeedToConfirm) + " n");

        TextView textView_notifyConfirmed = (TextView)findViewById(R.id.textNotifyConfirmed);
        int notifyConfirmed = (int) AppState.cacheRef.countByType(type_notify_download,2);
        textView_notifyConfirmed.setText(String.valueOf(notifyConfirmed) + " c");

        TextView textView_notifyWithQuest = (TextView)findViewById(R.id.textNotifyWithQuest);
        int notifyWithQuest = (int) AppState.cacheRef.countByType(type_notify_download,3);
        textView_notifyWithQuest.setText(String.valueOf(notifyWithQuest) + " ?");

        // Same lazy creation for the download record store, which is reused by the download
        // counters and by the Clear handlers below.
        if (AppState.databaseRef == null) AppState.databaseRef = new DownloadRecordStore(AppState.getAppContext());

        AppState.databaseRef.countEntries("download",0);

        int inbox_download_count = (int) AppState.databaseRef.countEntries("download",1);
        TextView textView_allInboxDownload = (TextView)findViewById(R.id.textAllInbox);
        // With 12 counted entries the label reads "12 got table's row "; this count is also
        // subtracted further down.
        textView_allInboxDownload.setText(String.valueOf(inbox_download_count).trim() + " got table's row ");


        TextView textView_inboxClientReadCount = (TextView)findViewById(R.id.textInboxClientRead);
        int inboxClientRead_count = (int) AppState.databaseRef.countEntries("download",4);
        textView_inboxClientReadCount.setText(String.valueOf(inboxClientRead_count) + " cr");
        TextView textView_inboxClientConfirmedCount = (TextView)findViewById(R.id.textInboxConfirmed);
        int inboxClientConfirmedCount = (int) AppState.databaseRef.countEntries("download",2);
        textView_inboxClientConfirmedCount.setText(String.valueOf(inboxClientConfirmedCount) + " cc");

        TextView textView_outboxQueueing = (TextView)findViewById(R.id.textOutboxQueueing);
        // Upload counts come from the same cache object as the request counts, selected by the
        // "upload" type string.
        int outboxQueueing = (int) AppState.cacheRef.countByType(type_upload,1);
        textView_outboxQueueing.setText(String.valueOf(outboxQueueing) + " q");

        TextView textView_outboxWsSent = (TextView)findViewById(R.id.textWsSent);
        int wsSent = (int) AppState.cacheRef.countByType(type_upload,2);
        textView_outboxWsSent.setText(String.valueOf(wsSent) + " ws");
        TextView textView_outboxGcmSent = (TextView)findViewById(R.id.textGcmSent);
        // Selector 6 is read between 2 and 3 but shown with its own "gs" suffix; the selectors are
        // used as given.
        int gcmSent = (int) AppState.cacheRef.countByType(type_upload,6);
        textView_outboxGcmSent.setText(String.valueOf(gcmSent) + " gs");



        TextView textView_outboxSConfirmed = (TextView)findViewById(R.id.textS_Confirmed);
        int s_confirmed = (int) AppState.cacheRef.countByType(type_upload,3);
        textView_outboxSConfirmed.setText(String.valueOf(s_confirmed) + " sc");

        TextView textView_outboxClientRead = (TextView)findViewById(R.id.textOutboxClientRead);
        int outboxClientRead = (int) AppState.cacheRef.countByType(type_upload,4);
        textView_outboxClientRead.setText(String.valueOf(outboxClientRead) + " cr");


        TextView textView_outboxAConfirmed = (TextView)findViewById(R.id.textA_Confirmed);
        int a_confirmed_count = (int) AppState.cacheRef.countByType(type_upload,5);
        int a_confirmed_count_excess = (int) AppState.cacheRef.countByType(type_upload,7);
        // The surplus count is shown only when positive: 5 and 2 give "(5 ac +2)", while 5 and 0
        // give "(5 ac)".
        if (a_confirmed_count_excess > 0)
        {
            textView_outboxAConfirmed.setText("(" + String.valueOf(a_confirmed_count) + " ac +" + String.valueOf(a_confirmed_count_excess) + ")");
        }
        else
        {
            textView_outboxAConfirmed.setText("(" + String.valueOf(a_confirmed_count) + " ac)");
        }

        TextView textOutboxQPref = (TextView)findViewById(R.id.textOutboxQPref);
        // These counts come from AppLogger for the upload type and the given tag; the next-but-one
        // label is fixed at "0 c" and reads no store.
        textOutboxQPref.setText(String.valueOf(appLogger.countTxIds(this,type_upload,"40")) + "Q");

        TextView textOutboxSentPref = (TextView)findViewById(R.id.textOutboxSentPref);
        textOutboxSentPref.setText(String.valueOf(appLogger.countTxIds(this,type_upload,"50")) + "S");

        TextView textOutboxWaitForConfirmPref = (TextView)findViewById(R.id.textOutboxWaitForConfirmPref);
        textOutboxWaitForConfirmPref.setText("0 c");

        TextView textOutboxWaitForReadPref = (TextView)findViewById(R.id.textOutboxWaitForReadPref);
        textOutboxWaitForReadPref.setText(String.valueOf(appLogger.countTxIds(this,type_upload,"R")) + "R");

        // The report text is computed once here; the long-press dialog copies whatever text the
        // view shows at that moment.
        String UnAConfirmList = AppState.cacheRef.buildStatusReport(type_upload,77);
        TextView textActivityUnAConfirmList = (TextView)findViewById(R.id.textUnAConfirmList);
        textActivityUnAConfirmList.setText(UnAConfirmList);
        textActivityUnAConfirmList.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                final TextView textView = (TextView)view;//Text Longpressed

                // The builder is tied to this activity rather than the long-pressed view, so the
                // dialog uses the activity's window.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NetworkDataMgtActivity.this);
                alertDialogBuilder.setMessage("Copy ?");
                alertDialogBuilder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Yes copies the view's current text; No just dismisses.
                                copyToClipboard(textView.getText().toString());
                            }
                        });

                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                //show the alertDialog
                alertDialogBuilder.show();
                return false;

            }
        });


        TextView textServerReqSomePartList = (TextView)findViewById(R.id.textServerReqSomePartList);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to "" when the key is absent; the same key is blanked by the Clear option below
        // and by onClickClearDownload.
        String some_part = settings.getString("upload_again_some_part", "");
        textServerReqSomePartList.setText(some_part);
        textServerReqSomePartList.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                final TextView textView = (TextView) view;//Text Longpressed

                // The options are Strings, so the equals tests below compare the chosen entry by
                // text; item is the index into this array.
                final CharSequence[] options = {"Copy", "Clear"};

                AlertDialog.Builder builder = new AlertDialog.Builder(NetworkDataMgtActivity.this);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Copy"))
                        {
                            copyToClipboard(textView.getText().toString());
                        }
                        else
                        if (options[item].equals("Clear"))
                        {
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NetworkDataMgtActivity.this);
                            SharedPreferences.Editor editor = settings.edit();
                            // apply writes asynchronously, so the view is blanked right away
                            // without waiting for the write to finish.
                            editor.putString("upload_again_some_part","");
                            editor.apply();
                            textView.setText("");
                        }
                    }
                });
                builder.show();
                return false;
            }
        });


        // Selector 0 on the upload type gives the full sending list; its Clear option purges the
        // cache, not just this text.
        String uploadList = AppState.cacheRef.buildStatusReport(type_upload,0);
        TextView textActivitySendingList = (TextView)findViewById(R.id.textUploadList);
        textActivitySendingList.setText(uploadList);
        textActivitySendingList.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                final TextView textView = (TextView) view;//Text Longpressed

                final CharSequence[] options = {"Copy", "Clear"};

                AlertDialog.Builder builder = new AlertDialog.Builder(NetworkDataMgtActivity.this);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Copy"))
                        {
                            copyToClipboard(textView.getText().toString());
                        }
                        else
                            if (options[item].equals("Clear"))
                        {
                            // The null check is repeated because the handler runs later, and the
                            // static field may have been reset by then.
                            if (AppState.cacheRef == null) AppState.cacheRef = new ServiceController(AppState.getAppContext());
                            // purgeAll affects the whole shared cache, so every request, notify
                            // and upload count above refers to data removed by this call.
                            AppState.cacheRef.purgeAll();
                            textView.setText("");
                        }
                    }
                });
                builder.show();
                return false;
            }
        });


        TextView textActivityDownloadList = (TextView)findViewById(R.id.textDownloadList);
        // Starts blank and is never filled here, so Copy copies an empty string; Clear still
        // deletes every download record and notifies.
        textActivityDownloadList.setText("");
        textActivityDownloadList.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                final TextView textView = (TextView) view;//Text Longpressed

                final CharSequence[] options = {"Copy", "Clear"};

                AlertDialog.Builder builder = new AlertDialog.Builder(NetworkDataMgtActivity.this);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Copy"))
                        {
                            copyToClipboard(textView.getText().toString());
                        }
                        else
                            if (options[item].equals("Clear"))
                        {
                            if (AppState.databaseRef == null) AppState.databaseRef = new DownloadRecordStore(AppState.getAppContext());
                            AppState.databaseRef.deleteAllAndNotify();
                            textView.setText("");
                        }
                    }
                });
                builder.show();
                return false;
            }
        });

        if (AppState.networkRef == null) AppState.networkRef = new UploadPendingStore(AppState.getAppContext());
        // The flags passed to dumpQueue are used as given; the result is shown once and its Clear
        // option empties the pending upload queue.
        String pendingList = AppState.networkRef.dumpQueue(false,true);
        TextView textActivityMsgUpPPList = (TextView)findViewById(R.id.textUpMsgPPList);
        textActivityMsgUpPPList.setText(pendingList);

        textActivityMsgUpPPList.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                final TextView textView = (TextView) view;//Text Longpressed

                final CharSequence[] options = {"Copy", "Clear"};

                AlertDialog.Builder builder = new AlertDialog.Builder(NetworkDataMgtActivity.this);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Copy"))
                        {
                            copyToClipboard(textView.getText().toString());
                        }
                        else
                            if (options[item].equals("Clear"))
                        {
                            if (AppState.networkRef == null) AppState.networkRef = new UploadPendingStore(AppState.getAppContext());
                            AppState.networkRef.clearQueue();
                            textView.setText("");
                        }
                    }
                });
                builder.show();
                return false;
            }
        });


        TextView textViewChatUploadCount = (TextView)findViewById(R.id.textChatUploadCount);
        textViewChatUploadCount.setText(String.valueOf(appState.getPrefInt(this, "prefDataStatic","chat_uploaded",0)) + " U");

        // Unlike the other stores, this one is created with getApplicationContext() rather than
        // AppState.getAppContext().
        if (AppState.prefsRef == null) AppState.prefsRef = new DownloadManager(getApplicationContext());
        // Only element 0 of this array and of the two arrays below is read.
        int array2[] = {0,0};
        array2[0] = (int) AppState.prefsRef.countRows("",0);
        TextView textActivityDownloadCompleted = (TextView)findViewById(R.id.textDownloadCompleted);
        textActivityDownloadCompleted.setText(String.valueOf(array2[0]).trim() + " All download");


        // A fresh helper is made for each count or clear instead of a shared static instance.
        DownloadPartDbHelper downPart = new DownloadPartDbHelper(this);
        int[] array3 = {0,0};
        array3[0] = (int) downPart.countParts("",0);

        TextView textActivityDownloadingPart = (TextView)findViewById(R.id.textDownloadingPart);
        textActivityDownloadingPart.setText("(" + String.valueOf(array3[0]) + " Part)");


        DownloadPartReset downPartDel = new DownloadPartReset(this);

        TextView textDownByQuestNum = (TextView)findViewById(R.id.textDownByQuestNum);
        // All downloads minus rows in the download table: for example, 10 completed downloads and
        // 7 table rows give "3 by quest num". The value goes negative if the table holds more
        // rows.
        int dbqnCount = (int)(array2[0] - inbox_download_count);
        textDownByQuestNum.setText(String.valueOf(dbqnCount).trim() + " by quest num");


        int[] array4 = {0,0};
        array4[0] = (int) downPartDel.countRows("",0);
        TextView textViewDnPref = (TextView)findViewById(R.id.textPrefDownload);
        textViewDnPref.setText(String.valueOf(array4[0]) + " DnPref");

        // Counts parts in the temporary upload table; onClickClearStat is the only shown code that
        // empties it.
        PartUploadTempDb upPart = new PartUploadTempDb(this);
        int uploadPref = (int) upPart.countParts("",0);
        TextView textViewUpPref = (TextView)findViewById(R.id.textPrefUpload);
        textViewUpPref.setText(String.valueOf(uploadPref) + " UpPref");





        TextView textActivityDownloadCompletedList = (TextView)findViewById(R.id.textDownloadCompletedList);
        textActivityDownloadCompletedList.setText("");
        textActivityDownloadCompletedList.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                final TextView textView = (TextView) view;//Text Longpressed

                final CharSequence[] options = {"Copy", "Clear"};

                AlertDialog.Builder builder = new AlertDialog.Builder(NetworkDataMgtActivity.this);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Copy"))
                        {
                            copyToClipboard(textView.getText().toString());
                        }
                        else
                            if (options[item].equals("Clear"))
                        {
                            if (AppState.prefsRef == null) AppState.prefsRef = new DownloadManager(getApplicationContext());
                            // Clearing here removes every completed-download row, the same data
                            // the "All download" count above was read from.
                            AppState.prefsRef.deleteAll();
                            textView.setText("");
                        }
                    }
                });
                builder.show();
                return false;
            }
        });


        TextView textActivityDownloadPartList = (TextView)findViewById(R.id.textDownloadPartList);
        textActivityDownloadPartList.setText("");
        textActivityDownloadPartList.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                final TextView textView = (TextView) view;//Text Longpressed

                final CharSequence[] options = {"Copy", "Clear"};

                AlertDialog.Builder builder = new AlertDialog.Builder(NetworkDataMgtActivity.this);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Copy"))
                        {
                            copyToClipboard(textView.getText().toString());
                        }
                        else
                            if (options[item].equals("Clear"))
                        {
                            // A new helper is built inside the handler, so it does not depend on
                            // the instance created earlier in onCreate.
                            DownloadPartDbHelper downPart = new DownloadPartDbHelper(NetworkDataMgtActivity.this);
                            downPart.clearAll();
                            textView.setText("");
                        }
                    }
                });
                builder.show();
                return false;
            }
        });

        // Runs after all views are set, and fills textMsgStat only when the table list is not
        // empty.
        showStatistics();

        String packageName = this.getPackageName();
        String serverUpAndDown;
        String serverUrl;

        // The same provider name, package name and null extras are passed to each of the three
        // server lookups below.
        String dispatchProviderName = "_main";


        ServerUrlDatabase serverUrlDb = new ServerUrlDatabase(this);


        ContentValues upSmallServer = serverUrlDb.getUploadSmallDataServer(dispatchProviderName,this,packageName,null,null,null);
        // ContentValues.getAsString returns null for a missing key, so an absent entry shows as
        // "null : null".
        serverUrl = upSmallServer.getAsString("url_address");
        serverUpAndDown = upSmallServer.getAsString("url_alias");
        TextView textViewUpServer = (TextView)findViewById(R.id.textUploadServer);
        textViewUpServer.setText(serverUpAndDown + " : " + serverUrl);



        ContentValues signInServer = serverUrlDb.getUserSecurityServer(dispatchProviderName,this,packageName,null,null,null);
        serverUrl = signInServer.getAsString("url_address");
        serverUpAndDown = signInServer.getAsString("url_alias");
        TextView textViewSignInServer = (TextView)findViewById(R.id.textSignInServer);
        textViewSignInServer.setText(serverUpAndDown + " : " + serverUrl);



        ContentValues errLogServer = serverUrlDb.getTingTongLogServer(dispatchProviderName,this,packageName,null,null,null);
        serverUrl = errLogServer.getAsString("url_address");
        serverUpAndDown = errLogServer.getAsString("url_alias");
        TextView textViewErrLogServer = (TextView)findViewById(R.id.textErrorLogServer);
        textViewErrLogServer.setText(serverUpAndDown + " : " + serverUrl);






    }


    private void saveDataLimit()
    {
    }

    /**
     * Builds one text block with a two-line entry per table name from AccountSyncHelper, using
     * per-table totals kept in the default shared preferences.
     */
    private void showStatistics()
    {
        // Groups digits in threes, so 1234567 formats as "1,234,567" with the locale's separator,
        // and 0 still shows "0".
        DecimalFormat df = new DecimalFormat("###,###,##0");
        long avgSecs;
        AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
        Set<String> tableNameSet = accountSyncHelper.getCommonTableList(this);
        // When the set is null or empty the loop is skipped and textMsgStat keeps its layout text.
        if (tableNameSet!=null  && tableNameSet.size()>0) {
            int sendCount = 0;
            long sumConfirmTime = 0;
            long sumDataSize = 0;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String constSendCount;
            String constConfirmTime;
            String constDataSize;

            String msgLine = "";
            for (String tableNameItem: tableNameSet)
            {
                // Keys are the table name plus a fixed suffix, so a table named "orders" reads
                // "ordersSendCount", "ordersSumConfirmTime" and "ordersSumDataSize".
                constSendCount = tableNameItem + "SendCount";
                constConfirmTime = tableNameItem + "SumConfirmTime";
                constDataSize = tableNameItem + "SumDataSize";
                sendCount = settings.getInt(constSendCount, 0);
                sumConfirmTime = settings.getLong(constConfirmTime, 0);
                sumDataSize = settings.getLong(constDataSize, 0);
                // Reset per table so a table with no sends shows 0 rather than the previous
                // table's average.
                avgSecs = 0;
                if (sendCount > 0) {
                    // The guard avoids division by zero; the sum is divided by the count and then
                    // by 1000, so 9000 over 3 sends gives 3 secs, and integer division truncates,
                    // so 2999 over 1 gives 2.
                    avgSecs = sumConfirmTime / (long) sendCount / 1000;
                }
                // Lines are appended in the set's iteration order; each table adds "watch last N
                // sent" and a second line with the average and byte total.
                msgLine += tableNameItem
                        + "  watch last " + df.format(sendCount) + " sent\n"
                        + "   avg.confirm  " + df.format(avgSecs) + " secs.,  "
                        + "total " + df.format(sumDataSize) + " bytes.\n";
            }

            TextView tvValue = (TextView) findViewById(R.id.textMsgStat);
            tvValue.setText(msgLine);

        }
    }


    public void onClickResetDownClientRead(View view)
    {

        if (AppState.databaseRef == null) AppState.databaseRef = new DownloadRecordStore(AppState.getAppContext());
        // Only resets confirm flags in the download store; no view is updated, so the "cc" and
        // "cr" counts stay stale until reopened.
        AppState.databaseRef.resetConfirmFlags();

    }

    public void onClickClearDownload(View view)
    {
        // Clears every download-related store in turn, then blanks the "upload_again_some_part"
        // preference shown in textServerReqSomePartList.
        if (AppState.databaseRef == null) AppState.databaseRef = new DownloadRecordStore(AppState.getAppContext());
        AppState.databaseRef.deleteAllAndNotify();
        // A new DownloadPartReset is built for the call, so it does not share state with the one
        // made in onCreate.
        new DownloadPartReset(this).clearAll();


        if (AppState.prefsRef == null) AppState.prefsRef = new DownloadManager(getApplicationContext());
        AppState.prefsRef.deleteAll();
        new DownloadPartDbHelper(this).clearAll();

        // Uses the default shared preferences, the same file onCreate and the Clear option read
        // this key from.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("upload_again_some_part", "");
        editor.apply();

    }

    public void onClickClearStat(View view)
    {
        // Wipes the "prefDataStatic" counter file that onCreate reads with getPrefInt, then
        // empties outbound cache data, download records, AppLogger preferences and every part
        // table.
        AppState appState = new AppState();
        appState.clearPrefs(this,"prefDataStatic");



        if (AppState.cacheRef == null) AppState.cacheRef = new ServiceController(AppState.getAppContext());
        // Only outbound entries are deleted here, unlike the upload list's Clear option, which
        // purges the whole cache.
        AppState.cacheRef.deleteAllOutbound();
        if (AppState.databaseRef == null) AppState.databaseRef = new DownloadRecordStore(AppState.getAppContext());
        AppState.databaseRef.clearAll();


        AppLogger appLogger = new AppLogger();
        // Clears the preferences behind the Q, S and R counts shown for the outbox.
        appLogger.clearPrefs(this);

        new DownloadPartReset(this).clearAll();
        new PartUploadTempDb(this).deleteAllParts();

        if (AppState.prefsRef == null) AppState.prefsRef = new DownloadManager(getApplicationContext());
        AppState.prefsRef.deleteAll();
        new DownloadPartDbHelper(this).clearAll();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_network_data_mgt, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; every other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void applyCheckState()
    {
    }

    /**
     * Reads both upload boxes into the static flags, recomputes anyChecked, and sets select-all to
     * match whether every flag is now true.
     */
    public void onClickAnyOne(View view)
    {
        // Only these two flags come from the screen; the first and second option flags keep their
        // stored values.
        uploadChecked = uploadCheckBox.isChecked();
        uploadFileChecked = uploadFileCheckBox.isChecked();
        anyChecked = firstOptionChecked
                || secondOptionChecked
                || uploadFileChecked
                || uploadChecked
                ;
        // With the first and second flags still true, ticking both upload boxes ticks select-all,
        // and clearing either one clears it.
        if (secondOptionChecked && uploadFileChecked && uploadChecked && firstOptionChecked)
        {
            selectAllCheckBox.setChecked(true);
        }
        else
        {
            selectAllCheckBox.setChecked(false);
        }
        applyCheckState();
    }

    /**
     * Select-all drives both upload boxes to its own state before the shared recompute.
     */
    public void onClickCheckAll(View view)
    {
        if (selectAllCheckBox.isChecked())
        {
            uploadCheckBox.setChecked(true);
            uploadFileCheckBox.setChecked(true);
        }
        else
        {
            uploadCheckBox.setChecked(false);
            uploadFileCheckBox.setChecked(false);
        }
        // Delegating recomputes the static flags from the boxes just set, so ticking select-all
        // leaves all four flags true and select-all stays ticked.
        onClickAnyOne(view);
    }

    /**
     * Puts plain text on the system clipboard, replacing whatever it held before.
     */
    private void copyToClipboard(String str)
    {

        // Below Honeycomb only the older android.text.ClipboardManager exists, which takes the
        // text directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(str);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // From Honeycomb on, the text is wrapped in a plain-text ClipData labelled "account"
            // and set as the primary clip.
            android.content.ClipData clip = android.content.ClipData.newPlainText("account", str);
            clipboard.setPrimaryClip(clip);
        }

    }

}
