/*
 * Lists stored upload or download messages for the apps the user ticks, showing for each one a
 * header dump, a transaction summary and a field listing. onCreate builds one unticked checkbox
 * per known package and picks the mode from the "TxType" intent extra. onClickGo then runs
 * loadMessages, which queries the outbox through AppState.cacheRef in upload mode or
 * DownloadRecordStore in download mode. Each cursor row whose package is ticked becomes a
 * ContentValues that feeds formatJsonDump, formatTxDetails and formatValues, and their strings go
 * into one Credentials item in MessageAdapter. A long press on a row header offers to copy that
 * header's text to the clipboard.
 */
package com.solverex.csgaccount;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgListActivity extends AppCompatActivity {
    
    /**
     * Chooses both the query source and the upload-only parts of the summary; onCreate sets it
     * before any load can run.
     */
    private boolean uploadMode = true;
    /**
     * True only for the span of loadMessages.
     */
    boolean loading = false;

    ListView listView;
    MessageAdapter adapter;
    /**
     * Replaced by a fresh list on every load and shared with the adapter, which appends to this
     * same list.
     */
    ArrayList<Credentials> messages;

    /**
     * Builds the multi-line summary for one row: TXID, formatted time, a flags line, table name,
     * part totals, code and debug lines, then CUACC and org. A txType of "upload" adds the byte
     * count and part totals and keeps the S_ and A_ flags; any other txType drops them.
     */
    private String formatTxDetails(String txType, ContentValues aCV) {

        String sTxDetail = "" ;
        String  sTx_Id = "";
        String  sTx_Timestamp = "";
        String  sTx_common_tabname = "";
        String  sTxID = "";
        String  sWsTotalPart = "";
        String  sGCMTotalPart = "";
        String  sCodeNumber = "";
        String  sDebugMsg = "";
        String  sCUACC = "";
        String  sOrgCode = "";

        // Each flag keeps its "?" label unless its column holds exactly the string "1"; null or
        // any other value leaves the "?" form.
        String  sClientFlag = "Client ?   ";
        if ( "1".equals( aCV.getAsString( "client_read" ) ) ) {
            sClientFlag = "Client read ";
        }

        String  sA_ConfirmedClientFlag = "A_?  , ";
        if ( "1".equals( aCV.getAsString( "s_a_confirmed" ) ) ) {
            sA_ConfirmedClientFlag = "A_Confirmed  , ";
        }

        String  sS_ConfirmedClientFlag = "S_?  , ";
        if ( "1".equals( aCV.getAsString( "s_conf" ) ) ) {
            sS_ConfirmedClientFlag = "S_Confirmed  , ";
        }

        sTx_Id = aCV.getAsString( "tx_id" );
        sTx_common_tabname = aCV.getAsString( "s_common_tabname" );
        sTx_Timestamp = aCV.getAsString( "s_tx_timestamp" );
        sTxID = aCV.getAsString( "tx_id" );
        String sGid = aCV.getAsString(  "s_gid");
        String sPackageName = aCV.getAsString( "package_name" ).replace("com.solverex.","");
        String sPlainAppUploadField = aCV.getAsString( "_plain_app_upload_field" );
        String sInboundJdata = aCV.getAsString( "_s_jdata" );
        String sWSNoPart = aCV.getAsString( "s_tx_send_count" );
        // A missing send count prints as "0" in the upload size text.
        if ( sWSNoPart == null ) sWSNoPart = "0";
        String   sMsgFromInputSource = aCV.getAsString( "got_msg_from" );
        if ( sMsgFromInputSource == null ) sMsgFromInputSource = "";
        else                               sMsgFromInputSource = " msg from : " + sMsgFromInputSource ;
        // Sums the lengths of the plain upload field and inbound jdata, counting a null one as
        // zero.
        int iLen = 0;
        if ( sPlainAppUploadField != null ) {
            iLen = iLen + sPlainAppUploadField.length();
        }
        if ( sInboundJdata != null ) {
            iLen = iLen + sInboundJdata.length();
        }
        String  sUpLoadDetails = "";
        // Example: send count "3" with a 120-character upload field and no jdata gives "(3 x 120
        // bytes)" after the table name.
        if ( "upload".equals( txType ) ) {
            sUpLoadDetails = "(" + sWSNoPart + " x " + String.valueOf(iLen) + " bytes)";
            sUpLoadDetails = "     " + sTx_common_tabname + " " + sUpLoadDetails+ "\n" ;
        } else {
            sUpLoadDetails = "     " + sTx_common_tabname + " " + "\n" ;
        }

        String  sPrefixCodeNumber = "";
        sCodeNumber = aCV.getAsString( "s_code_inumber" );
        // The code line and the debug line are each added only when their column is present, so
        // either can appear alone.
        if ( sCodeNumber != null ) {
            sPrefixCodeNumber = "    Code : " + sCodeNumber+ "\n" ;
        }

        sDebugMsg = aCV.getAsString( "s_debug_msg" );
        if ( sDebugMsg != null ) {
            sPrefixCodeNumber = sPrefixCodeNumber + "    Debug msg : " + sDebugMsg+ "\n" ;
        }

        String  sPrefixCUACC = "";
        sCUACC = aCV.getAsString( "s_cuacc" );
        sOrgCode = aCV.getAsString( "s_orgcode" );
        // The block appears if either value is present; the absent one prints as the text "null"
        // through string concatenation.
        if ( sCUACC != null || sOrgCode != null ) {
            sPrefixCUACC = "     CUACC: " + sCUACC + "\n"
                    + "     Org: " + sOrgCode + "\n";
        }
        String sNanoTime = aCV.getAsString( "s_tx_nanotime" );
        long milliseconds = 0 ;
        // A value that fails to parse is swallowed and leaves 0, which formats as the epoch.
        if ( sNanoTime != null && ! sNanoTime.isEmpty() ) {
            try {
                milliseconds = Long.parseLong( sNanoTime );
            } catch (Exception e) {
            }

        } else {
            // An absent or empty nanotime writes a team log entry for this row and leaves the time
            // at 0.
            String sTxUpLowStatusDetail = " error in downCompleted , TXID: " + sTxID ;
            AccountSyncHelper lAccountSyncHelper = new AccountSyncHelper();
            lAccountSyncHelper.writeTeamLog( false, this,
                    true, "msg_team_1",
                    "s_tx_nanotime not found in downstream",
                    sTxUpLowStatusDetail,
                    true, 0, aCV,
                    "", -9, -9 );
        }

        // A download stores nanoseconds, the outbox milliseconds. Example: 1500000000000000000 ns
        // becomes 1500000000000 ms.
        if ( ! "upload".equals( txType ) ) {
            milliseconds = TimeUnit.MILLISECONDS.convert(milliseconds, TimeUnit.NANOSECONDS);
        }
        Date date = new Date(milliseconds);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String  reportDate = sdf.format(date);
        // s_tx_timestamp is only tested for presence: when set it is replaced by the formatted
        // reportDate, and when absent the line shows "null".
        if ( sTx_Timestamp != null ) {
            sTx_Timestamp  = new AppLogger().formatTimestamp( reportDate, 6, 1 );
        }

        sWsTotalPart = aCV.getAsString( "ws_total_part" );
        sGCMTotalPart = aCV.getAsString( "gcm_total_part" );
        String  sWsTotal = "";
        String  sGCMTotal = "";
        // Upload rows are read with ws_total_part and gcm_total_part trimmed directly, so those
        // rows are expected to carry both columns.
        if ( "upload".equals( txType ) ) {
            sWsTotal = "     (Ws " + sWsTotalPart.trim()  + " parts)";
            sGCMTotal = "(GCM " + sGCMTotalPart.trim()  + " parts)"+ "\n" ;
        } else {
            // Download rows blank both confirmation labels, leaving only the client flag and
            // message source on the flags line.
            sS_ConfirmedClientFlag = "";
            sA_ConfirmedClientFlag = "";
        }

        sTxDetail =
                "TXID:" + sTx_Id + "\n"
                        + "     " + sTx_Timestamp + "\n"
                        + sS_ConfirmedClientFlag + sA_ConfirmedClientFlag + sClientFlag + sMsgFromInputSource + "\n"
                        + sUpLoadDetails + sWsTotal + sGCMTotal + sPrefixCodeNumber + sPrefixCUACC;
        return sTxDetail;
    }

    /**
     * Below API 11 sets plain text on the older text clipboard; from API 11 on places a plain-text
     * clip labelled "csgaccount" as the primary clip.
     */
    private void copyToClipboard( String aText ) {
// Gets a handle to the clipboard service.
        if ( Build.VERSION.SDK_INT < 11 ) {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService( Context.CLIPBOARD_SERVICE );

            clipboard.setText(aText);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    getSystemService( Context.CLIPBOARD_SERVICE );

    // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText( "csgaccount", aText );

// Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);
        }

    }

    /**
     * Renders a stored payload as readable lines, expecting a top-level object whose values are
     * each a JSON object or a JSON array of objects. A null input returns a fixed notice. If the
     * top level does not parse, an error line is added and AppLogger.jsonToValues receives null;
     * an empty or null result ends with the invalid-tag line.
     */
    private String formatJsonDump(String aJsonString){
        String aValue = "";

        if ( aJsonString == null ) {
            aValue = " _plain_app_upload_field == null ";
        } else {
            JSONObject aJsonObject = null;

            aValue = "Level 0 ---(Table)";
            try {
                aJsonObject = new JSONObject(aJsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                aValue = aValue + " JSON Error Top level is not JSONObject \n";
            }
            ContentValues cvUpper = AppLogger.jsonToValues(aJsonObject);
            if ( cvUpper != null && cvUpper.size() != 0 ) {
                for ( String sK : cvUpper.keySet() ) {
                    boolean UpArrayError = false;
                    JSONArray aJsonArray = null;

                    // Each top-level value is read back as a string from ContentValues and parsed
                    // again below.
                    String sT = cvUpper.getAsString(sK);
                    // A key with a null value is counted as an error and triggers the full dump
                    // for that key.
                    if ( sT != null ) {

                        aValue = aValue + sK + ":" + "\n";
                        JSONObject aJsonObjectRow = null;
                        ContentValues cv = null ;
                        try {
                            // An object parse is tried first; if it fails, cv stays null and the
                            // value is retried as an array.
                            aJsonObjectRow = new JSONObject(sT);
                            cv = AppLogger.jsonToValues( aJsonObjectRow );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if ( cv != null ) {
                            aValue = aValue + "--- JSON ----" + "\n";
                            for (String s : cv.keySet()) {
                                // File payloads under s_file_data are replaced by a placeholder so
                                // the dump stays short.
                                if ( "s_file_data".equals(s) ) {
                                    aValue = aValue + s + ":" + "<...not show...>" +"\n";
                                } else {
                                    aValue = aValue + s + ":" + cv.getAsString(s) + "\n";
                                }
                            }

                        } else {
                            try {
                                aJsonArray = new JSONArray(sT);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                UpArrayError = true;
                            }
                            if ( aJsonArray != null ) {
                                aValue = aValue + "Level 1 --- JA ----" + "\n";
                                for (int j = 0; j < aJsonArray.length(); j++) {
                                    JSONObject aJSONObjectRec = null;
                                    try {
                                        aJSONObjectRec = (JSONObject) aJsonArray.get(j);

                                        ContentValues cvData = AppLogger.jsonToValues( aJSONObjectRec );
                                        if ( cvData != null && cvData.size() != 0 ) {
                                            aValue = aValue + "Level 2 --- JSON ----" + "\n";
                                            for (String s : cvData.keySet()) {
                                                if ( "s_file_data".equals(s) ) {
                                                    aValue = aValue + s + ":" + "<...not show...>" +"\n";
                                                } else {
                                                    aValue = aValue
                                                            + s + ":" + cvData.getAsString(s) + "\n";
                                                }
                                            }
                                            aValue = aValue + "\n" + "\n" ;
                                        } else {
                                            aValue = aValue + "---(Data) JSON Error";
                                            aValue = aValue
                                                    + " -------------------- DUMP --------------- \n" ;
                                            if ( aJSONObjectRec.toString().length() > 2000 ) {
                                                aValue = aValue
                                                        + aJSONObjectRec.toString().substring( 0, 2000) + "\n" ;
                                            } else {
                                                aValue = aValue
                                                        + aJSONObjectRec.toString() + "\n" ;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        UpArrayError = true;
                                    }

                                }
                            } else {
                                // A value that is neither an object nor an array is dumped raw,
                                // also cut at 2000 characters, and flagged as an error.
                                aValue = aValue + "---(Data) JSON Array Error";
                                aValue = aValue
                                        + " -------------------- DUMP --------------- \n" ;
                                if ( sT.length() > 2000 ) {
                                    aValue = aValue
                                            + sT.substring( 0, 2000) + "\n" ;
                                } else {
                                    aValue = aValue
                                            + sT + "\n" ;
                                }
                                UpArrayError = true;
                            }
                        }
                    } else {
                        UpArrayError = true;
                    }

                    // The whole input, up to 2000 characters, is appended after each failing key,
                    // so with several failing keys the full dump repeats once per key.
                    if ( UpArrayError ) {
                        aValue = aValue + "\n" + "\n" ;
                        aValue = aValue + "if any error --> DUMP full message --- " + "\n" ;
                        if ( aJsonString.length() > 2000 ) {
                            aValue = aValue + aJsonString.substring( 0, 2000) + "\n" ;
                        } else {
                            aValue = aValue + aJsonString + "\n" ;
                        }
                    }

                    aValue = aValue + "\n" + "\n" ;
                }       // Upper Loop
            } else {
                aValue = aValue + " JSON Error Invalid tag in Top level Json \n";
            }

        }

        return aValue;
    }
    /**
     * Lists key:value lines for each non-null column except _plain_app_upload_field, then adds an
     * installer label and, when present, a formatted last-update time. In brief mode only the 16
     * names below are kept; the order follows the ContentValues key set, not this list.
     */
    private String formatValues( ContentValues aCV, boolean briefFlagOnly ) {
        String aValue = "";
        ArrayList<String> arrayListBrief = new ArrayList<String>(  );
        if ( briefFlagOnly ) {
            arrayListBrief.add( "tx_type" );
            arrayListBrief.add( "s_table_type" );
            arrayListBrief.add( "s_tx_timestamp" );
            arrayListBrief.add( "s_tx_nanotime" );
            arrayListBrief.add( "s_gid" );
            arrayListBrief.add( "tx_id" );
            arrayListBrief.add( "s_save_timestamp_upd_edit" );
            arrayListBrief.add( "s_save_milisec" );
            arrayListBrief.add( "s_common_tabname" );
            arrayListBrief.add( "s_quest_num" );
            arrayListBrief.add( "msg_action" );
            arrayListBrief.add( "s_cuacc" );
            arrayListBrief.add( "s_orgcode" );
            arrayListBrief.add( "package_name" );
            arrayListBrief.add( "version_name");
            arrayListBrief.add( "version_code");
        }
        for ( String sK : aCV.keySet() ) {
            if ( aCV.getAsString( sK ) != null
                    && ! "_plain_app_upload_field".equals( sK ) ) {

                // The empty branch skips a column that is not on the brief list.
                if ( briefFlagOnly && !( arrayListBrief.contains(sK) ) ) {
                } else {
                    aValue = aValue + sK + ":" + aCV.getAsString( sK) +"\n";
                }
            }

        }
        // A null installer shows ".apk", the store package checked below shows its label, and any
        // other installer shows "???".
        String sApp_installer =  aCV.getAsString( "app_installer" );
        String sProvider = ".apk";
        if ( sApp_installer != null ) {
            if ( sApp_installer.equals( "com.android.vending" ) ) {
                sProvider = "play store" ;
            } else {
                sProvider = "???" ;
            }
        }
        aValue = aValue + "app_installer:" + sProvider +"\n";

        String sLastUpdateTic =  aCV.getAsString( "app_last_update" );

        // An empty app_last_update keeps 0 and is still formatted; the number becomes a GMT string
        // via AppState and is then reshaped by AppLogger.formatTimestamp.
        long lTic = 0;
        if ( sLastUpdateTic != null ) {
            if ( ! sLastUpdateTic.isEmpty() ) {
                lTic = Long.parseLong( sLastUpdateTic );
            }
            String sLastUpdateString = new AppState().formatTimestamp("GMT", lTic)  ;
            aValue = aValue + "last_update formatted:"
                    + new AppLogger().formatTimestamp(  sLastUpdateString, 6, 0) +"\n";
        }
        return aValue;
    }


    /**
     * Rebuilds the whole list from the checkbox settings: picks sort order and brief mode, gathers
     * ticked app names, queries the store for the current mode, and adds one formatted item per
     * row from a ticked app.
     */
    private void loadMessages() {

        loading = true;
        boolean bDesc = true;
        boolean bBrief = true;
        CheckBox cb_desc = (CheckBox)findViewById( R.id.checkDesc );
        // Ticking "desc" passes "desc" as the sort argument; otherwise an empty string is passed.
        bDesc = cb_desc.isChecked();
        CheckBox cb_brief = (CheckBox)findViewById( R.id.checkBrief );
        bBrief = cb_brief.isChecked();

        ArrayList<String> knownApp = new ArrayList<>( );
        LinearLayout ll = (LinearLayout) findViewById(R.id.llAppList);

        CheckBox chk;
        // Ticked names are collected and unticked boxes set to GONE; nothing here makes them
        // visible again, so later loads can only use apps chosen earlier.
        for (int i = 0; i< ll.getChildCount(); i++)
        {
            chk = (CheckBox) ll.getChildAt( i );
            if ( chk.isChecked() ) {
                knownApp.add( chk.getText().toString() );
            } else {
                chk.setVisibility(View.GONE);
            }
        }

        Cursor cursor;
        listView = (ListView) findViewById(R.id.listViewMsg);
        String sMsgAction = "download";
        String sSortDesc = "";
        messages = new ArrayList<Credentials>();
        // A new adapter is attached each load, so rows from the previous load are dropped.
        adapter = new MessageAdapter(MsgListActivity.this,R.layout.lv_msg_list,
                messages);
        listView.setAdapter(adapter);
        if ( bDesc ) sSortDesc = "desc";
        if ( uploadMode ) {
            sMsgAction = "upload";
            // Creates the shared ServiceController on first use from the application context.
            if ( AppState.cacheRef == null ) {
                AppState.cacheRef = new ServiceController( AppState.getAppContext() );
            }
            cursor = AppState.cacheRef.queryByTxType( sMsgAction
                    , 0, sSortDesc );
        } else {
            sMsgAction = "download";
            DownloadRecordStore DownloadRecordStore = new DownloadRecordStore( this );
            cursor = DownloadRecordStore.queryInbound(sMsgAction, 0, sSortDesc );
        }

        if ( cursor != null ) {
            if (cursor.moveToFirst()) {
                int iNoRecord = cursor.getCount();
                // Steps through getCount rows after moveToFirst, advancing once per row whether or
                // not it is kept.
                for ( int iFor = 0; iFor < iNoRecord; iFor++) {
                    ContentValues    cv_select = new ContentValues();

                    DatabaseUtils.cursorRowToContentValues(cursor, cv_select);
                    String sPackageName =  cv_select.getAsString( "package_name" );
                    // Matches package_name against the checkbox labels exactly; with no box ticked
                    // the list stays empty.
                    if ( knownApp.contains( sPackageName ) ) {

                        String sTx_Id = cv_select.getAsString( "tx_id" );
                        String sPlainAppUploadField = cv_select.getAsString( "_plain_app_upload_field" );
                        String pd = formatJsonDump( sPlainAppUploadField );

                        String pwd = formatTxDetails( sMsgAction, cv_select );
                        String token = formatValues( cv_select, bBrief );

                        // The dump, tx id, summary and values are packed together; getView reads
                        // them back through getLogin, getPassword and getToken.
                        Credentials contacts = new Credentials(pd, sTx_Id, pwd, token);

                        // The overridden add only appends to the list, so the notifyDataSetChanged
                        // call after the loop is what makes new rows appear.
                        adapter.add(contacts);
                    }
                    cursor.moveToNext();
                }
            }
            adapter.notifyDataSetChanged();

            // Closed only after every row has been copied out into ContentValues.
            cursor.close();
        }
        loading = false;
    }
    /**
     * Each press runs a full reload with the current checkbox states.
     */
    public void onClickGo(View view) {
        loadMessages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_msg_list);

        AppState.isKnownPackage( null );

        // create checkboxes
        Context context = this;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins( 6, 0, 0, 0);

        LinearLayout ll = (LinearLayout) findViewById(R.id.llAppList);

        List<String> items = new AppState().getKnownPackageList();
        CheckBox chk;

        // Adds one unticked checkbox per known package with a 6-pixel left margin; its label is
        // the package name that loadMessages matches rows against.
        for (int i = 0; i< items.size(); i++) {
            chk = new CheckBox(context);
            chk.setLayoutParams( param );
            chk.setChecked( false );
            chk.setText( items.get(i) );
            ll.addView( chk );
        }

        String cs = getIntent().getStringExtra( "TxType" );
        // Any other extra, including none, leaves the screen in upload mode.
        if ( "download".equals( cs ) ) {
            uploadMode = false;
            setTitle( "Download List" );
            TextView v = (TextView) findViewById(R.id.textTxType);
            v.setText("Download Msg");
        } else {
            uploadMode = true;
            setTitle( "Upload List" );
            TextView v = (TextView) findViewById(R.id.textTxType);
            v.setText("Upload Msg");
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    /**
     * overrides AppCompatActivity's implementation of onOptionsItemSelected()
     * Defines behavior when action bar items are clicked.
     * @param item the item that is clicked.
     * @return true to denote than an event has been handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The about item is consumed with no further action, while home acts as back.
        if (id == R.id.action_about) {
            return true;
        }else
        if ( id == android.R.id.home )
        {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps its own reference to the list it was built on and fills each row from one Credentials
     * item.
     */
    private class MessageAdapter extends ArrayAdapter<Credentials>{
        
        Context context;
        int resourceId;
        private ArrayList<Credentials> items = null;
        MessageAdapter.ViewHolder holder = null;
        
        MessageAdapter(Context context, int resourceId,
                       ArrayList<Credentials> list){
            // The same list goes to the base adapter, so its count sees items appended through
            // add.
            super(context, resourceId,list);
            this.context = context;
            items = list;
            this.resourceId = resourceId;
        }

        @Override
        public void add(Credentials object) {
            items.add( object );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View layoutView = inflater.inflate(R.layout.lv_msg_list,null);

            Credentials credentials = items.get(position);
            holder = new MessageAdapter.ViewHolder();

            holder.header = (TextView) layoutView
                    .findViewById(R.id.textHeader);
            holder.header.setText(credentials.getLogin());
            // A long press opens a Yes/No dialog, and Yes copies the header's text as it reads
            // when pressed; returning false leaves the long press unconsumed.
            holder.header.setOnLongClickListener( new View.OnLongClickListener(){
                public boolean onLongClick(View v) {
                    final TextView textView = (TextView) v;
                    AlertDialog.Builder alert = new AlertDialog.Builder( MsgListActivity.this  );
                    alert.setMessage( "Copy ?"  ); // Message

                    alert.setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int id )
                        {
                            copyToClipboard( textView.getText().toString() );
                        }
                    });
                    alert.setNegativeButton( "No", new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int which ) {

                            dialog.dismiss();

                        }
                    });

                    alert.show();


                    return false;
                }
            });

            holder.schema = (EditText) layoutView
                    .findViewById(R.id.editSchema);
            holder.schema.setText(credentials.getPassword());
            holder.plainText = (EditText) layoutView
                    .findViewById(R.id.editPlainText);
            holder.plainText.setText(credentials.getToken());
            // The values field can be selected for copying, and the null key listener keeps it
            // from taking typed input.
            holder.plainText.setTextIsSelectable( true );
            holder.plainText.setKeyListener(null);
            return layoutView;
        }
        
        /**
         * Holds the three text views of one row.
         */
        private class ViewHolder {
            TextView header;
            EditText schema;
            EditText plainText;
        }

    }

}
