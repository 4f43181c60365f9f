/*
 * Presents a developer screen whose checkboxes and buttons read and write test switches in the
 * default SharedPreferences and in a SettingsStore. It also opens inspection screens and fires
 * one-off test actions such as an XMPP chat send or a web-service download. onCreate restores
 * every control from its stored value and can disable everything for a view-only launch. It then
 * starts StatusRefresher, which calls refreshStatus every three seconds while the visible flag is
 * set, and schedules finish after ten minutes. Lazily created stores held in static AppState
 * fields are shared across methods, and the context field set in onCreate is read by several
 * handlers.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import androidx.appcompat.app.AppCompatActivity;

public class DeveloperActivity extends AppCompatActivity {
    /**
     * Set true near the end of onCreate and false in onDestroy. StatusRefresher checks it after
     * each refresh to decide whether to schedule the next one, so clearing it ends the
     * three-second loop after at most one more run.
     */
    boolean visible = false;
    /**
     * True while StatusRefresher has a follow-up run scheduled, false once it stops. It is only
     * written, so it reports the loop's state rather than controlling it.
     */
    boolean refreshing = false;
    /**
     * Together with closeRunnable, holds the ten-minute auto-close posted in onCreate, so
     * onDestroy can remove the task if it is still pending.
     */
    private Handler closeHandler;
    private Runnable closeRunnable;

    /**
     * Set to this activity in onCreate. Handlers and listeners that open preferences through it
     * rely on onCreate having run first.
     */
    private Context context;
    /**
     * Starts false and is turned on by the local-host test actions. refreshStatus polls
     * PREF_TEST_RESULT, PREF_PVMETHOD_RESULT and the online light only while it is true, and
     * nothing in this class turns it back off.
     */
    private boolean testMode = false;  // 是 test mode

    private final String TAG = "Developer";
    private final String MESSAGE_TYPE = "message_type";
    private final String FROM = "from";
    private final String MESSAGE_ID = "message_id";
    private final String DATA = "data";

    @Override
    public void onBackPressed() {
        // Before the normal back handling finishes the activity, the static
        // PasswordDialogFragment.resultHandler is replaced with a new Handler on the current
        // thread's looper. The home button in onOptionsItemSelected calls super.onBackPressed
        // directly and skips this step.
        PasswordDialogFragment.resultHandler = new Handler();
        super.onBackPressed();
    }


    /**
     * Most checkbox handlers below follow one shape. They cast the clicked view to CheckBox, so
     * they must only be wired to a CheckBox. They store the new checked state under one key with
     * apply(), which updates the in-memory preferences at once and writes to disk in the
     * background. onCreate reads the same key back to restore the box.
     */
    public void onClickBombMultiPart(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolBombServerWithMultiPart", checked).apply();
    }

    public void onClickBombServer(View view) {
    }


    /**
     * The single-part and multi-part bomb switches are stored independently, and onCreate restores
     * both with a default of true.
     */
    public void onClickBombSinglePart(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolBombServerWithSinglePart", checked).apply();
    }

    /**
     * This box and the Ws one are disabled while send-via-as-client-set is on, but the value
     * already stored under boolBombServerViaGcm stays as it was.
     */
    public void onClickBombViaGcm(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolBombServerViaGcm", checked).apply();
    }

    public void onClickBombViaWs(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolBombServerViaWs", checked).apply();
    }

    /**
     * One handler per XMPP index, 0 to 3, each writing boolBombServerViaXmppN. onCreate treats a
     * missing key as true, so an untouched install shows all four checked.
     */
    public void onClickBombViaXmpp0(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolBombServerViaXmpp0", checked).apply();
    }

    public void onClickBombViaXmpp1(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolBombServerViaXmpp1", checked).apply();
    }

    public void onClickBombViaXmpp2(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolBombServerViaXmpp2", checked).apply();
    }

    public void onClickBombViaXmpp3(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolBombServerViaXmpp3", checked).apply();
    }

    /**
     * Restored in onCreate with a default of false.
     */
    public void onClickBypassServerReqSomePart(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("BypassServerReqSomePart", checked).apply();
    }

    /**
     * Stores an int instead of a boolean: 1 when checked and 0 otherwise. onCreate checks the box
     * only when the stored value equals 1, so any other number reads as unchecked.
     */
    public void onClickCheckSignInBeforeUpload(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int on = 0;
        if (checked) {
            on = 1;
        }
        pref.edit().putInt("PREF_CHECK_SIGN_IN_BEFORE_UPLOAD", on).apply();
    }

    /**
     * Writes "1" or an empty string, not "0". onCreate compares with "1", so both the empty string
     * and its own default "0" show the box unchecked.
     */
    public void onClickCheckUseLANWs(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SettingsStore store = new SettingsStore(this);
        if (checked) {
            store.putString("use_main_lan_ws", "1");
        } else {
            store.putString("use_main_lan_ws", "");
        }
    }

    /**
     * Uses the same "1" or empty-string encoding. AppState.S, which gates the XMPP test actions,
     * is derived from this key only in onCreate, so the toggle reaches those actions the next time
     * the screen is created.
     */
    public void onClickCheckUseLANXmpp(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SettingsStore store = new SettingsStore(this);
        if (checked) {
            store.putString("use_lan_xmpp", "1");
        } else {
            store.putString("use_lan_xmpp", "");
        }
    }

    public void onClickClearAllOrgUsage(View view) {
        Log.e("developer", "clear all org usage list");
    }

    /**
     * Besides persisting csgacc_debugger as "1" or "", this switches AppState logging at once:
     * level 1 when on, 0 when off. onClickStayIn only keeps a checked state while
     * AppState.logActive is true, so this box has to be on first.
     */
    public void onClickDebugger(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SettingsStore store = new SettingsStore(this);
        if (checked) {
            store.putString("csgacc_debugger", "1");
            AppState.logActive = true;
            AppState.logLevel = 1;
        } else {
            store.putString("csgacc_debugger", "");
            AppState.logActive = false;
            AppState.logLevel = 0;
        }
    }

    public void onClickDeleteApp(View view) {
    }

    public void onClickDeleteTestUser(View view) {
    }

    /**
     * Opens MsgListActivity with TxType "download". onClickUploadMsgList opens the same activity
     * with "upload".
     */
    public void onClickDownloadMsgList(View view) {
        Intent viewActIntent = new Intent(this, MsgListActivity.class);
        viewActIntent.putExtra("TxType", "download");
        startActivity(viewActIntent);
    }

    public void onClickGenStock(View view) {
        // 產生庫存種子資料
        StockHelper oSh = new StockHelper(this);
        oSh.seedSampleData();
    }

    public void onClickGPS(View view) {
    }

    /**
     * Only sets testMode. From the next refreshStatus tick on, stored test results and the online
     * light are polled.
     */
    public void onClickGetTestLocalHostResult(View view) {
        testMode = true;  // 是 test mode
    }

    /**
     * Hides the clicked view itself. GONE also removes it from the layout space.
     */
    public void onClickLastGCMValue(View v) {
        v.setVisibility(View.GONE);
    }

    /**
     * Shows the stored LAST_WS_DOWNLOAD_MSG, or "no ws download" when the key is absent. Repeated
     * clicks refresh the text and never hide the view.
     */
    public void onClickLastWsDownload(View view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String msg = pref.getString("LAST_WS_DOWNLOAD_MSG", "no ws download");
        TextView tv = (TextView) findViewById(R.id.textWsDownloadMsg);
        tv.setText(msg);
        tv.setVisibility(View.VISIBLE);
    }

    public void onClickNetworkDataMgt(View view) {
        startActivity(new Intent(this, NetworkDataMgtActivity.class));
    }

    public void onClickOnlineCompletedDb(View view) {
        Intent viewActIntent = new Intent(this, DownMsgListActivity.class);
        startActivity(viewActIntent);
    }

    public void onClickOnlineCompletedTemp(View view) {
        startActivity(new Intent(this, CompletedBufListActivity.class));
    }

    public void onClickOnlinePartTemp(View view) {
        Intent viewActIntent = new Intent(this, PartTempListActivity.class);
        startActivity(viewActIntent);
    }

    public void onClickOpenGcm(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolOpenGcm", checked).apply();
    }

    public void onClickOpenW0(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolOpenW0", checked).apply();
    }

    public void onClickOpenWCust(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolOpenWCust", checked).apply();
    }

    public void onClickOpenXmpp0(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolOpenXmpp0", checked).apply();

        // 從 xmpp_user_created 移除此序號
        SettingsStore store = new SettingsStore(this);
        String created = store.getString("xmpp_user_created", "");
        // Whether the box was checked or unchecked, every "0" character is stripped from
        // xmpp_user_created. For example "0132" becomes "132", and a missing key stays an empty
        // string.
        created = created.replace("0", "");
        store.putString("xmpp_user_created", created);
    }

    public void onClickOpenXmpp1(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolOpenXmpp1", checked).apply();

        // 從 xmpp_user_created 移除此序號
        SettingsStore store = new SettingsStore(this);
        String created = store.getString("xmpp_user_created", "");
        // Same as the index-0 handler but strips every "1": "0132" becomes "032".
        created = created.replace("1", "");
        store.putString("xmpp_user_created", created);
    }

    public void onClickOpenXmpp2(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolOpenXmpp2", checked).apply();

        // 從 xmpp_user_created 移除此序號
        SettingsStore store = new SettingsStore(this);
        String created = store.getString("xmpp_user_created", "");
        // Strips every "2": "0132" becomes "013".
        created = created.replace("2", "");
        store.putString("xmpp_user_created", created);
    }

    public void onClickOpenXmpp3(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolOpenXmpp3", checked).apply();

        // 從 xmpp_user_created 移除此序號
        SettingsStore store = new SettingsStore(this);
        String created = store.getString("xmpp_user_created", "");
        // Strips every "3": "0132" becomes "012".
        created = created.replace("3", "");
        store.putString("xmpp_user_created", created);
    }

    /**
     * onCreate also copies this key into AppState.initialized each time the screen is created.
     */
    public void onClickParallelXmpp(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolDevTestSendAllCheckXmpp", checked).apply();
    }

    /**
     * Resets only the counter shown as "N times. " by onCreate. That label is not redrawn until
     * the screen is created again.
     */
    public void onClickResetBombServerCount(View view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putInt("intBombServerCount", 0).apply();
    }

    public void onClickResetDownClientRead(View view) {
        // 重置 download client_read flag
        if (AppState.databaseRef == null) {
            AppState.databaseRef = new DownloadRecordStore(AppState.getAppContext());
        }
        AppState.databaseRef.resetConfirmFlags();
    }

    public void onClickResetRowCount(View view) {
        // 重置計數器
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Zeroes both the send count and the accumulated send time. refreshStatus only rewrites
        // the rate line while the time count is above zero, so after a reset that line keeps its
        // previous text until sends are counted again.
        pref.edit().putLong("longAllSendCount", 0).apply();
        pref.edit().putLong("longAllSendTimeCount", 0).apply();
        // The reset time is stored twice. The formatted GMT string is shown by onCreate as the
        // start date, and the epoch milliseconds below drive the per-minute average. Each put uses
        // its own edit and apply.
        String startDate = AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);
        pref.edit().putString("SendCountStartTime", startDate).apply();

        long miliTime = System.currentTimeMillis();
        // onCreate parses this with Long.parseLong, so it is written as the plain decimal form of
        // currentTimeMillis.
        pref.edit().putString("SendCountStartTimeMili", String.valueOf(miliTime)).apply();
    }

    public void onClickResetUpMsgPP(View view) {
        // Lazily creates the shared networkRef, then clears its queue.
        if (AppState.networkRef == null) {
            AppState.networkRef = new UploadPendingStore(AppState.getAppContext());
        }
        AppState.networkRef.clearQueue();
    }

    public void onClickResetUploadRecord(View view) {
        // 刪除所有傳送紀錄
        if (AppState.cacheRef == null) {
            AppState.cacheRef = new ServiceController(AppState.getAppContext());
        }
        // Uses the same lazily created cacheRef that refreshStatus and the statistics panel read
        // their counts from.
        AppState.cacheRef.purgeAll();
    }

    public void onClickResponseStatList(View view) {
        TextView tv = (TextView) findViewById(R.id.textResponseList);
        // Toggles the report. A visible view is hidden; otherwise the report is rebuilt from a new
        // ResponseStats, so each opening shows current data.
        if (tv.getVisibility() == View.VISIBLE) {
            tv.setVisibility(View.GONE);
        } else {
            ResponseStats oRS = new ResponseStats(this);
            String s = oRS.buildResponseReport();
            tv.setText(s);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the three local-host fields exactly as typed, empty strings included. onCreate fills
     * the fields back from these keys, and onClickTestChat treats an empty computer name as
     * "localhost".
     */
    public void onClickSaveLocalHostTestConfig(View view) {
        String computerName = ((EditText) findViewById(R.id.editLocalHostTestComputerName)).getText().toString();
        String IP = ((EditText) findViewById(R.id.editLocalHostTestIP)).getText().toString();
        String accountName = ((EditText) findViewById(R.id.editLocalHostTestAccountName)).getText().toString();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("PREF_LOCAL_HOST_TEST_COMPUTER_NAME", computerName).apply();
        pref.edit().putString("PREF_LOCAL_HOST_TEST_IP", IP).apply();
        pref.edit().putString("PREF_LOCAL_HOST_TEST_ACCOUNT", accountName).apply();
    }

    /**
     * Sends a notice built only from fixed literal arguments; nothing typed on the screen feeds
     * into it.
     */
    public void onClickSendNoThisUser(View view) {
        WsMessageProcessor.sendNoSuchCuaccNotice(false, "com.solverex.csnextgov", "@demo", "", "crystalcloud");
    }

    public void onClickSendTestTingTongLog(View view) {
        EditText m = (EditText) findViewById(R.id.editTingTongTestMsg);
        // Works in two steps. The first click only reveals the message field. Later clicks write
        // the typed text to the team log, or, when the field is empty, write nothing and only make
        // the field focusable.
        if (m.getVisibility() == View.VISIBLE) {
            String msg = m.getText().toString();
            if (msg.isEmpty()) {
                m.setFocusable(true);
            } else {
                AccountSyncHelper h = new AccountSyncHelper();
                h.writeTeamLog(false, context, true, "msg_team_1", msg, "", true, 0L, new ContentValues(), "", -9, -9);
            }
        } else {
            m.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Besides storing the choice, it disables the Ws and Gcm bomb boxes while it is checked and
     * re-enables them when cleared. onCreate applies the same rule from the stored value.
     */
    public void onClickSendViaAsClientSet(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolBombServerSendViaAsClientSet", checked).apply();

        CheckBox cbWs = (CheckBox) findViewById(R.id.checkBombViaWs);
        CheckBox cbGcm = (CheckBox) findViewById(R.id.checkBombViaGcm);

        if (checked) {
            cbWs.setEnabled(false);
            cbGcm.setEnabled(false);
        } else {
            cbWs.setEnabled(true);
            cbGcm.setEnabled(true);
        }
    }

    public void onClickSeriousShowDialogOnly(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SettingsStore store = new SettingsStore(this);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolShowSeriousDialogOnly", checked).apply();
        // Turning serious-only on also forces boolShowDialog to true. Turning it off leaves
        // boolShowDialog as it was.
        if (checked) {
            pref.edit().putBoolean("boolShowDialog", true).apply();
        }
        // Both boxes are re-synced from the stored values. apply has already updated the in-memory
        // map, so these reads see the writes above. The show-dialog box stays locked while
        // serious-only is on, so it cannot be cleared without first clearing serious-only.
        boolean showDialog = pref.getBoolean("boolShowDialog", false);
        CheckBox cb = (CheckBox) findViewById(R.id.checkShowDialog);
        cb.setChecked(showDialog);
        if (checked) {
            cb.setEnabled(false);
        } else {
            cb.setEnabled(true);
        }
        cb = (CheckBox) findViewById(R.id.checkShowSeriousDialogOnly);
        showDialog = pref.getBoolean("boolShowSeriousDialogOnly", false);
        cb.setChecked(showDialog);
    }

    public void onClickShowDialog(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The show-dialog box is then re-synced from the stored boolShowDialog value, and
        // serious-only is cleared.
        pref.edit().putBoolean("boolShowDialog", checked).apply();
        // Read back just after apply. That call already updated the in-memory map, so the box
        // mirrors the clicked state.
        boolean showDialog = pref.getBoolean("boolShowDialog", false);
        pref.edit().putBoolean("boolShowSeriousDialogOnly", false).apply();
        CheckBox cb = (CheckBox) findViewById(R.id.checkShowDialog);
        cb.setChecked(showDialog);
        cb = (CheckBox) findViewById(R.id.checkShowSeriousDialogOnly);
        showDialog = pref.getBoolean("boolShowSeriousDialogOnly", false);
        cb.setChecked(showDialog);
    }

    public void onClickStatistic(View view) {
        // 信號 延遲時間 統計資料
        LinearLayout ll = (LinearLayout) findViewById(R.id.llStatistic);
        // The numbers are fetched only when the panel opens, so closing and reopening it shows
        // current values.
        if (ll.getVisibility() == View.VISIBLE) {
            ll.setVisibility(View.GONE);
        } else {
            ll.setVisibility(View.VISIBLE);
            // Lazily creates the shared cacheRef if no other path has yet.
            if (AppState.cacheRef == null) {
                AppState.cacheRef = new ServiceController(AppState.getAppContext());
            }
            // 取 GCM 資料
            Bundle b = AppState.cacheRef.getConfirmStats("gcm");
            // An empty Bundle leaves that channel's six fields with whatever text they had before.
            // Each value is formatted with two decimals in the default locale, so 1.5 shows as
            // "1.50", or "1,50" where the decimal mark is a comma. The same rule holds for the ws
            // and xmpp0 to xmpp3 blocks below.
            if (b.size() > 0) {
                String s = "";
                s = String.format("%.2f", b.getDouble("minSc"));
                ((TextView) findViewById(R.id.textMinGcmSc)).setText(s);
                s = String.format("%.2f", b.getDouble("maxSc"));
                ((TextView) findViewById(R.id.textMaxGcmSc)).setText(s);
                s = String.format("%.2f", b.getDouble("avgSc"));
                ((TextView) findViewById(R.id.textAvgGcmSc)).setText(s);
                s = String.format("%.2f", b.getDouble("minAc"));
                ((TextView) findViewById(R.id.textMinGcmAc)).setText(s);
                s = String.format("%.2f", b.getDouble("maxAc"));
                ((TextView) findViewById(R.id.textMaxGcmAc)).setText(s);
                s = String.format("%.2f", b.getDouble("avgAc"));
                ((TextView) findViewById(R.id.textAvgGcmAc)).setText(s);
            }
            // 取 WS 資料
            b = AppState.cacheRef.getConfirmStats("ws");
            if (b.size() > 0) {
                String s = "";
                s = String.format("%.2f", b.getDouble("minSc"));
                ((TextView) findViewById(R.id.textMinWsSc)).setText(s);
                s = String.format("%.2f", b.getDouble("maxSc"));
                ((TextView) findViewById(R.id.textMaxWsSc)).setText(s);
                s = String.format("%.2f", b.getDouble("avgSc"));
                ((TextView) findViewById(R.id.textAvgWsSc)).setText(s);
                s = String.format("%.2f", b.getDouble("minAc"));
                ((TextView) findViewById(R.id.textMinWsAc)).setText(s);
                s = String.format("%.2f", b.getDouble("maxAc"));
                ((TextView) findViewById(R.id.textMaxWsAc)).setText(s);
                s = String.format("%.2f", b.getDouble("avgAc"));
                ((TextView) findViewById(R.id.textAvgWsAc)).setText(s);
            }
            // 取 XMPP0 資料
            b = AppState.cacheRef.getConfirmStats("xmpp0");
            if (b.size() > 0) {
                String s = "";
                s = String.format("%.2f", b.getDouble("minSc"));
                ((TextView) findViewById(R.id.textMinXmpp0Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("maxSc"));
                ((TextView) findViewById(R.id.textMaxXmpp0Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("avgSc"));
                ((TextView) findViewById(R.id.textAvgXmpp0Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("minAc"));
                ((TextView) findViewById(R.id.textMinXmpp0Ac)).setText(s);
                s = String.format("%.2f", b.getDouble("maxAc"));
                ((TextView) findViewById(R.id.textMaxXmpp0Ac)).setText(s);
                s = String.format("%.2f", b.getDouble("avgAc"));
                ((TextView) findViewById(R.id.textAvgXmpp0Ac)).setText(s);
            }
            // 取 XMPP1 資料
            b = AppState.cacheRef.getConfirmStats("xmpp1");
            if (b.size() > 0) {
                String s = "";
                s = String.format("%.2f", b.getDouble("minSc"));
                ((TextView) findViewById(R.id.textMinXmpp1Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("maxSc"));
                ((TextView) findViewById(R.id.textMaxXmpp1Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("avgSc"));
                ((TextView) findViewById(R.id.textAvgXmpp1Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("minAc"));
                ((TextView) findViewById(R.id.textMinXmpp1Ac)).setText(s);
                s = String.format("%.2f", b.getDouble("maxAc"));
                ((TextView) findViewById(R.id.textMaxXmpp1Ac)).setText(s);
                s = String.format("%.2f", b.getDouble("avgAc"));
                ((TextView) findViewById(R.id.textAvgXmpp1Ac)).setText(s);
            }
            // 取 XMPP2 資料
            b = AppState.cacheRef.getConfirmStats("xmpp2");
            if (b.size() > 0) {
                String s = "";
                s = String.format("%.2f", b.getDouble("minSc"));
                ((TextView) findViewById(R.id.textMinXmpp2Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("maxSc"));
                ((TextView) findViewById(R.id.textMaxXmpp2Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("avgSc"));
                ((TextView) findViewById(R.id.textAvgXmpp2Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("minAc"));
                ((TextView) findViewById(R.id.textMinXmpp2Ac)).setText(s);
                s = String.format("%.2f", b.getDouble("maxAc"));
                ((TextView) findViewById(R.id.textMaxXmpp2Ac)).setText(s);
                s = String.format("%.2f", b.getDouble("avgAc"));
                ((TextView) findViewById(R.id.textAvgXmpp2Ac)).setText(s);
            }
            // 取 XMPP3 資料
            b = AppState.cacheRef.getConfirmStats("xmpp3");
            if (b.size() > 0) {
                String s = "";
                s = String.format("%.2f", b.getDouble("minSc"));
                ((TextView) findViewById(R.id.textMinXmpp3Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("maxSc"));
                ((TextView) findViewById(R.id.textMaxXmpp3Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("avgSc"));
                ((TextView) findViewById(R.id.textAvgXmpp3Sc)).setText(s);
                s = String.format("%.2f", b.getDouble("minAc"));
                ((TextView) findViewById(R.id.textMinXmpp3Ac)).setText(s);
                s = String.format("%.2f", b.getDouble("maxAc"));
                ((TextView) findViewById(R.id.textMaxXmpp3Ac)).setText(s);
                s = String.format("%.2f", b.getDouble("avgAc"));
                ((TextView) findViewById(R.id.textAvgXmpp3Ac)).setText(s);
            }
        }
    }

    public void onClickStayIn(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        SettingsStore store = new SettingsStore(this);
        // The box can stay checked and store "1" only while AppState.logActive is true. Otherwise
        // it is forced off and "0" is stored, whatever the click did. onCreate reads the key with
        // the default "0".
        if (AppState.logActive) {
            cb.setChecked(checked);
            if (checked) {
                store.putString("stay_in_dev_activity", "1");
            } else {
                store.putString("stay_in_dev_activity", "0");
            }
        } else {
            cb.setChecked(false);
            store.putString("stay_in_dev_activity", "0");
        }
    }

    /**
     * The step-1 switches for each channel follow the common pattern, and onCreate restores all of
     * them with a default of false.
     */
    public void onClickStep1TryGcm(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolStep1TryGcm", checked).apply();
    }

    public void onClickStep1TryW0(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolStep1TryW0", checked).apply();
    }

    public void onClickStep1TryWCust(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolStep1TryWCust", checked).apply();
    }

    public void onClickStep1TryXmpp0(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolStep1TryXmpp0", checked).apply();
    }

    public void onClickStep1TryXmpp1(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolStep1TryXmpp1", checked).apply();
    }

    public void onClickStep1TryXmpp2(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolStep1TryXmpp2", checked).apply();
    }

    public void onClickStep1TryXmpp3(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolStep1TryXmpp3", checked).apply();
    }

    public void onClickStockMovement(View view) {
        // 測試 庫存流動資料
        StockHelper oSh = new StockHelper(this);

        // Consumes 20 of item bar0001 twice, first with the leading flag false and then true, and
        // dumps the movements after each call. Both dumps are joined by a blank line and shown
        // together.
        oSh.consumeFifo(false, 20, "bar0001", "", "", "", "");
        String s = oSh.dumpMovements("bar0001", "");

        oSh.consumeFifo(true, 20, "bar0001", "", "", "", "");
        s = s + "\n\n" + oSh.dumpMovements("bar0001", "");

        TextView tv = (TextView) findViewById(R.id.textStockMovement);
        tv.setText(s);
    }

    public void onClickTest(View view) {
        startActivity(new Intent(this, TellAccActionActivity.class));
    }

    public void onClickTestChat(View view) {
        // 測試文字傳輸
        if (!AppState.S) return;
        // Nothing happens unless AppState.S is true, which onCreate sets when use_lan_xmpp equals
        // "1". testMode is set before the input checks, so even an aborted attempt turns on result
        // polling in refreshStatus.
        testMode = true;  // 是 test mode

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String xmppResult = "";
        // Starts with an empty debug result. Each exit below logs its own reason through the same
        // call, and xmppResult accumulates that text.
        AppLogger.logDebugResult("Developer", "", true);
        final EditText editText = (EditText) findViewById(R.id.textTestServerResult);
        editText.setHint("Waiting...");
        editText.setText("");
        String to = ((EditText) findViewById(R.id.editSendTo)).getText().toString();
        // The current time in milliseconds becomes the JSON message_id and is reused below as the
        // XMPP stanza id.
        String messageID = String.valueOf(System.currentTimeMillis());
        String message = ((EditText) findViewById(R.id.editSendMsg)).getText().toString();

        if (to.isEmpty()) {
            AppLogger.logDebugResult("Developer", "no receiver", true);
            return;
        }
        if (message.isEmpty()) {
            AppLogger.logDebugResult("Developer", "no message", true);
            return;
        }

        // computer name or ip address
        String test_computer_name = pref.getString("PREF_LOCAL_HOST_TEST_COMPUTER_NAME", "");
        // Guards against a stored null before isEmpty is called. An absent key already yields the
        // empty default.
        if (test_computer_name == null) test_computer_name = "";

        String host;
        if (test_computer_name.isEmpty()) {
            host = "localhost";
        } else {
            host = test_computer_name;
        }

        String hwId = AppState.getHwId(true, AppState.getAppContext());
        String testAccount = pref.getString("PREF_LOCAL_HOST_TEST_ACCOUNT", "");

        // The receiver becomes a bare JID. With receiver "bob" and computer name "pc1" it is
        // "bob@pc1"; with no saved name it is "bob@localhost".
        to = to + "@" + host;

        // The Bundle is only a staging map. Every key in it is copied as a string into the JSON
        // data object below, which gives use_lan_server "lan_" and TEST_CHAT holding the typed
        // message.
        Bundle b = new Bundle();
        b.putString("use_lan_server", "lan_");
        b.putString("TEST_CHAT", message);
        String pseudo_token = new SettingsStore(this).getString("lan_pseudo_gcm_token_key", "");

        JSONObject d = new JSONObject();
        try {
            Set<String> keys = b.keySet();
            for (String key : keys) {
                d.put(key, b.getString(key));
            }

            // xmpp_upload_key is added only when the connection manager reports a non-null server
            // name for index 0. A JSONException in this block is printed, and the object keeps
            // whatever keys were already put.
            String test_nick_name = ConnectionManager.getInstance().getServerName(0);
            if (test_nick_name != null) {
                d.put("xmpp_upload_key", test_nick_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject msg = new JSONObject();
        try {
            // Shape of the chat body: from holds the stored lan_pseudo_gcm_token_key, or empty if
            // none; message_type is empty; data nests the object built above. The whole object is
            // serialised with toString as the message body.
            msg.put("from", pseudo_token);
            msg.put("message_id", messageID);
            msg.put("message_type", "");
            msg.put("data", d);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String payload = msg.toString();

        EntityBareJid jid = null;
        Chat chat;
        Message message_packet;

        // Only connection index 0 is used. A null connection ends the attempt after logging the
        // reason.
        XMPPConnection conn = ConnectionManager.getInstance().getConnection(0);
        if (conn == null) {
            xmppResult = xmppResult + "smackXMPPConnection==null";
            AppLogger.logDebugResult("Developer", xmppResult, true);
            return;
        }

        try {
            // A malformed address makes entityBareFrom throw. The exception is printed and jid
            // stays null, which the next check turns into a logged "jid==null" exit.
            jid = JidCreate.entityBareFrom(to);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

        if (jid == null) {
            xmppResult = xmppResult + "jid==null";
            AppLogger.logDebugResult("Developer", xmppResult, true);
            return;
        }

        // The chat is obtained for this JID on connection 0, and the stanza carries the JSON as
        // its body with type chat.
        ChatManager manager = ChatManager.getInstanceFor(conn);
        chat = manager.chatWith(jid);
        message_packet = new Message();
        message_packet.setBody(payload);
        message_packet.setStanzaId(messageID);
        message_packet.setType(Message.Type.chat);

        // Either failure is reported three ways: an AppState log line, playTone(2), and the
        // accumulated debug result. Success only logs "sent" once send returns.
        try {
            chat.send(message_packet);
            xmppResult = xmppResult + "sent";
            AppLogger.logDebugResult("Developer", xmppResult, true);
        } catch (SmackException.NotConnectedException e) {
            xmppResult = xmppResult + "SmackException.NotConnectedException e";
            e.printStackTrace();
            new AppState().addLogMessage("send XMPP fail ... not connected");
            AppLogger lg = new AppLogger();
            lg.playTone(2);
            AppLogger.logDebugResult("Developer", xmppResult, true);
        } catch (InterruptedException e) {
            xmppResult = xmppResult + "InterruptedException e";
            e.printStackTrace();
            new AppState().addLogMessage("send XMPP fail ... interrupted");
            AppLogger lg = new AppLogger();
            lg.playTone(2);
            AppLogger.logDebugResult("Developer", xmppResult, true);
        }
    }

    public void onClickTestDirectWsDown(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("PREF_TEST_DIRECT_WSDOWN", checked).apply();
        // The final setChecked(checked) decides what is shown, so the box always ends up matching
        // the value just stored. The same pattern appears in the other test toggles and in
        // onCreate.
        cb.setChecked(AppLogger.isTester || checked);
        cb.setChecked(checked);
    }

    /**
     * Records the click time in epoch milliseconds under PREF_TIME_TO_GEN_REPEAT_MSG.
     */
    public void onClickTestGenRepeatMsg(View view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong("PREF_TIME_TO_GEN_REPEAT_MSG", System.currentTimeMillis()).apply();
    }

    public void onClickTestLogInLocalHost(View view) {
        // 測試 local host service login
        if (AppState.S) {
            // This runs only when AppState.S is set, as in onClickTestChat. The result field is
            // cleared to a "Waiting..." hint. refreshStatus later fills it from PREF_TEST_RESULT,
            // because testMode is now on.
            testMode = true;
            ConnectionManager.getInstance().reconnect(false);
            final EditText editText = (EditText) findViewById(R.id.textTestServerResult);
            editText.setHint("Waiting...");
            editText.setText("");
        }
    }

    public void onClickTestSchedWsDown(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("PREF_TEST_SCHED_WSDOWN", checked).apply();
        cb.setChecked(AppLogger.isTester || checked);
        cb.setChecked(checked);
    }

    public void onClickTestSignUpLocalHost(View view) {
        // 測試 local host service sign up
        if (AppState.S) {
            // Same flow as the login test, but it calls runTestSignUp. The outcome arrives through
            // PREF_TEST_RESULT and is shown by refreshStatus.
            testMode = true;  // 是 test mode
            ConnectionManager.getInstance().runTestSignUp(false);
            final EditText editText = (EditText) findViewById(R.id.textTestServerResult);
            editText.setHint("Waiting...");
            editText.setText("");
        }
    }

    public void onClickTestWsDc(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("PREF_TEST_WSDC", checked).apply();
        cb.setChecked(AppLogger.isTester || checked);
        cb.setChecked(checked);
    }

    public void onClickTestXmppPartSize(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("PREF_TEST_XMPP_PART_SIZE", checked).apply();
        cb.setChecked(checked);
    }

    public void onClickTingTongLog(View view) {
        TingTongLog oTT = new TingTongLog(this);
        String msg = oTT.getLatestLog();
        if (msg.isEmpty()) msg = "no data... click to SET YOUR MSG.";
        TextView tv = (TextView) findViewById(R.id.textTongTongLogList);
        // Toggles on GONE. When showing, it sets the latest log, or a placeholder when that is
        // empty. When hiding, it also hides the message editor that onClickSendTestTingTongLog
        // reveals. The log is read on every click, including hiding ones.
        if (tv.getVisibility() == View.GONE) {
            tv.setText(msg);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
            EditText et = (EditText) findViewById(R.id.editTingTongTestMsg);
            et.setVisibility(View.GONE);
        }
    }

    public void onClickToken(View view) {
        Intent viewActIntent = new Intent(this, SecureDataActivity.class);
        startActivity(viewActIntent);
    }

    public void onClickTraceCsgProvider(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolTraceCsgProvider", checked).apply();
    }

    public void onClickTryAllWays(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolTryToSendAllWays", checked).apply();
    }

    public void onClickUnSendList(View view) {
        TextView tv = (TextView) findViewById(R.id.textUnSendList);
        if (AppState.cacheRef == null) {
            AppState.cacheRef = new ServiceController(AppState.getAppContext());
        }
        // Unlike the other report views, this one is only ever shown. Each click replaces the text
        // with a fresh pendingReport from the shared cacheRef.
        String list = AppState.cacheRef.pendingReport();
        tv.setText(list);
        tv.setVisibility(View.VISIBLE);
    }

    public void onClickUploadMsgList(View view) {
        Intent viewActIntent = new Intent(this, MsgListActivity.class);
        viewActIntent.putExtra("TxType", "upload");  // 上傳型
        startActivity(viewActIntent);
    }

    public void onClickUseGcmLikeServer(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolUseGcmLikeServer", checked).apply();
    }

    /**
     * The ws_*_use_test_server keys and boolUseGcmLikeServer are plain booleans that onCreate does
     * not read back into their boxes.
     */
    public void onClickUseLiteCallTestServer(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("ws_LiteCall_use_test_server", checked).apply();
    }

    public void onClickUseLocalHostLock(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("PREF_USE_LOCAL_HOST_LOCK", checked).apply();
        cb.setChecked(checked);
    }

    public void onClickUseNewTxId(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("boolBombServerWithNewTxId", checked).apply();
    }

    /**
     * Stores true and re-checks the box on every click, whatever state the click produced.
     * onCreate likewise shows this box checked without regard to the stored value.
     */
    public void onClickUseNewUpload(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked;
        checked = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("PREF_USE_NEW_UPLOAD", checked).apply();
        cb.setChecked(checked);
    }

    /**
     * Same forced-true behaviour as onClickUseNewUpload, applied to PREF_USE_NEW_UPLOAD_ONLY.
     */
    public void onClickUseNewUploadOnly(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked;
        checked = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("PREF_USE_NEW_UPLOAD_ONLY", checked).apply();
        cb.setChecked(checked);
    }

    public void onClickUseOnlyCrystalsoftWifi(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("PREF_USE_ONLY_CRYSTALSOFT_WIFI", checked).apply();
    }

    public void onClickUseRAID(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("PREF_USE_RAID", checked).apply();
        cb.setChecked(checked);
    }

    public void onClickUseSignInTestServer(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("ws_User_Security_use_test_server", checked).apply();
    }

    public void onClickUseSmallDataTestServer(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("ws_UploadSmallData_use_test_server", checked).apply();
    }

    public void onClickUseWifiLock(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("PREF_USE_WIFI_LOCK", checked).apply();
        cb.setChecked(checked);
    }

    public void onClickVerifyPhoneNumber(View view) {
    }

    public void onClickWsDownload(View view) {
        // test ws download action

        // load user record
        if (AppState.serviceRef == null)
            AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
        // serviceRef is created lazily like the other AppState stores. The user record found with
        // these fixed arguments is passed into the request as it is.
        ContentValues oUser = AppState.serviceRef.findUser(false, "onClickWsDownload", 0, "csgaccount", null, "csgaccount", "csgaccount", "csgaccount");

        // send ws request
        WsDownloadRequest oDownloadReq = new WsDownloadRequest(this
                , "WS_GET_DOWNLOAD_DATA"
                , "_main"
                , "ws_DownloadSmallData_"
                , oUser
                , new ContentValues()
                , "LAN"
                , "ws.server.example"
                , "https://ws.server.example:8080"
                , ""
                , ""
                , "/Download"
                , ""
                , ""
        );

        // The request goes to the web service of the setting (PREF_WS_URL_MAIN).
        oDownloadReq.sendMessage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);

        context = this;  //為其他 method 共用

        Button btnCrash = new Button(this);
        btnCrash.setText("Crash!");
        btnCrash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // View-only mode is selected by the launching intent's "mode" extra being "viewonly". A
        // missing extra gives null, equals returns false, and the editable screen is shown.
        boolean viewMode = "viewonly".equals(this.getIntent().getStringExtra("mode"));
        if (viewMode) {
            // These text controls are disabled one by one, before the general disabling pass at
            // the end of onCreate.
            TextView tvOnlineData = (TextView) findViewById(R.id.textOnlineData);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textOnlineCompletedTemp);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textOnlineCompletedDb);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textOnlinePartTemp);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textUploadList);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textDownloadList);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textStatistic);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textLastLiteCall);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textTestGCM);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textToken);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textClearUsage);
            tvOnlineData.setEnabled(false);
            tvOnlineData = (TextView) findViewById(R.id.textVerifyPhone);
            tvOnlineData.setEnabled(false);
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 1000 ms when never set. The click listener writes the same number to both
        // the data and system delay keys, but only the data key is read here.
        int delay = pref.getInt("APP_DATA_UPLOAD_DELAY_MILLI_SEC", 1000);
        TextView et = (TextView) findViewById(R.id.textUploadDelay);
        et.setText(String.valueOf(delay));
        et.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView et = (TextView) v;
                // Cycles upward in steps that grow with the value, then wraps. Below 5 s it adds
                // 500 ms (1000 becomes 1500), below 30 s it adds 5 s (25000 becomes 30000), and
                // below 60 s it adds 10 s (50000 becomes 60000). At 60000 or more it resets to
                // 500. The text only ever holds numbers this code wrote, so the parse succeeds.
                int d = Integer.valueOf(et.getText().toString());
                if (d < 5000) {
                    d += 500;
                } else if (d < 30 * 1000) {
                    d += 5000;
                } else if (d < 60 * 1000) {
                    d += 10000;
                } else {
                    // 超過上限時回到最小值
                    d = 500;
                }
                et.setText(String.valueOf(d));
                SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);
                prf.edit().putInt("APP_DATA_UPLOAD_DELAY_MILLI_SEC", d).apply();
                prf.edit().putInt("APP_SYS_UPLOAD_DELAY_MILLI_SEC", d).apply();
            }
        });

        // Read as a long with a default of 1000 but parsed as an int on click. Because 1000 is at
        // least 30, the first click drops it to 1.
        long limit = pref.getLong("ORG_DATA_UPLOAD_NORMAL_LIMIT", 1000L);
        et = (TextView) findViewById(R.id.textUploadLimit);
        et.setText(String.valueOf(limit));
        et.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView et = (TextView) v;
                // The cycle adds 1 below 10 (9 becomes 10) and 5 from 10 to 29 (25 becomes 30); 30
                // or more wraps to 1.
                int d = Integer.valueOf(et.getText().toString());
                if (d < 10) {
                    d += 1;
                } else if (d < 30) {
                    d += 5;
                } else {
                    // 超過上限時回到最小值
                    d = 1;
                }
                et.setText(String.valueOf(d));
                SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);
                prf.edit().putLong("ORG_DATA_UPLOAD_NORMAL_LIMIT", d).apply();
            }
        });

        EditText etFilter = (EditText) findViewById(R.id.editLogFilter);
        etFilter.setText(pref.getString("PREF_LOG_DEBUG_FILTER", ""));
        // The filter is saved only when focus leaves the field, not on each keystroke.
        etFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText et = (EditText) v;
                    String ft = et.getText().toString();
                    pref.edit().putString("PREF_LOG_DEBUG_FILTER", ft).apply();
                }
            }
        });

        SettingsStore store = new SettingsStore(this);

        // USE_LAN_SERVER
        String xmppUseLAN = store.getString("use_lan_xmpp", "0");
        // AppState.S is recomputed from use_lan_xmpp each time the screen is created. The XMPP
        // test actions and the online light in refreshStatus depend on it.
        AppState.S = "1".equals(xmppUseLAN);

        // BOMB_SERVER
        boolean bombServer = store.getBoolean("bomb_server", false);
        int bombCount = pref.getInt("intBombServerCount", 0);
        TextView tv = (TextView) findViewById(R.id.textBombServerCount);
        TextView tva = (TextView) findViewById(R.id.textBombServer);
        // The bomb_server flag only picks the label: "Stop bomb" while it is set, "Bomb server"
        // otherwise.
        tv.setText(String.valueOf(bombCount) + " times. ");
        if (bombServer) {  // 已經開始轟了!
            tva.setText("Stop bomb");
        } else {
            tva.setText("Bomb server");
        }

        // 檢查硬碟的可用空間大小
        File file = new File(getFilesDir().getAbsoluteFile().toString());
        // Free bytes on the partition that holds the app's files directory. The formatted size is
        // set on the free-memory label further down.
        long freeSpace = file.getFreeSpace();
        String size = new AccountSyncHelper().formatByteSize(freeSpace);

        // local host IP address
        String stdIP = AppState.getNetworkRemote(0);
        // The saved local-host values go into the text. The AppState values for remote index 0 are
        // only hints, which show when the saved text is empty.
        String IPAddress = pref.getString("PREF_LOCAL_HOST_TEST_IP", "");
        EditText et_ip = (EditText) findViewById(R.id.editLocalHostTestIP);
        et_ip.setText(IPAddress);
        et_ip.setHint(stdIP);

        // local host computer name
        stdIP = AppState.getRemoteUsername(0);
        // stdIP is reused here to hold the remote user name that serves as the computer-name hint.
        String computerName = pref.getString("PREF_LOCAL_HOST_TEST_COMPUTER_NAME", "");
        et_ip = (EditText) findViewById(R.id.editLocalHostTestComputerName);
        et_ip.setText(computerName);
        et_ip.setHint(stdIP);

        // local host account name
        String accountName = pref.getString("PREF_LOCAL_HOST_TEST_ACCOUNT", "");
        et_ip = (EditText) findViewById(R.id.editLocalHostTestAccountName);
        et_ip.setText(accountName);

        tv = (TextView) findViewById(R.id.textFreeMemory);
        tv.setText("Free memory(storage) : " + size);

        tv = (TextView) findViewById(R.id.textXmppList);
        tv.setText(AppState.describeRemotes());

        CheckBox cb = (CheckBox) findViewById(R.id.checkUseLANWs);
        String lanWs = store.getString("use_main_lan_ws", "0");
        // Only "1" counts as checked. The empty string that onClickCheckUseLANWs writes when
        // unchecked and the default "0" both read as off.
        cb.setChecked("1".equals(lanWs));

        cb = (CheckBox) findViewById(R.id.checkUseLANXmpp);
        cb.setChecked("1".equals(xmppUseLAN));

        // From here each box is restored from its key and, in view-only mode, disabled. The
        // default passed to each getBoolean is what a never-touched key shows.
        boolean bUseRaid = pref.getBoolean("PREF_USE_RAID", false);
        cb = (CheckBox) findViewById(R.id.checkUseRaid);
        cb.setChecked(bUseRaid);
        if (viewMode) cb.setEnabled(false);

        boolean bWsdc = pref.getBoolean("PREF_TEST_WSDC", false);
        cb = (CheckBox) findViewById(R.id.checkTextWsDc);
        // The second setChecked wins, so the box shows the stored value alone.
        cb.setChecked(AppLogger.isTester || bWsdc);
        cb.setChecked(bWsdc);
        if (viewMode) cb.setEnabled(false);

        bWsdc = pref.getBoolean("PREF_TEST_DIRECT_WSDOWN", false);
        cb = (CheckBox) findViewById(R.id.checkDirectWsDown);
        cb.setChecked(AppLogger.isTester || bWsdc);
        cb.setChecked(bWsdc);
        if (viewMode) cb.setEnabled(false);

        bWsdc = pref.getBoolean("PREF_TEST_SCHED_WSDOWN", false);
        cb = (CheckBox) findViewById(R.id.checkSchedWsDown);
        cb.setChecked(AppLogger.isTester || bWsdc);
        cb.setChecked(bWsdc);
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkXmppPartSize);
        cb.setChecked(pref.getBoolean("PREF_TEST_XMPP_PART_SIZE", false));
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkUseWifiLock);
        cb.setChecked(pref.getBoolean("PREF_USE_WIFI_LOCK", false));
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkUseLocalHostLock);
        cb.setChecked(pref.getBoolean("PREF_USE_LOCAL_HOST_LOCK", false));
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkUseOnlyCrystalsoftWifi);
        cb.setChecked(pref.getBoolean("PREF_USE_ONLY_CRYSTALSOFT_WIFI", false));
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkUseNewUpload);
        // Whatever the stored flag holds, the box is shown checked. This matches
        // onClickUseNewUpload, which stores true on every click.
        pref.getBoolean("PREF_USE_NEW_UPLOAD", false);
        // 強制所有裝置都使用新 ws upload flow
        cb.setChecked(true);
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkUseNewUploadOnly);
        pref.getBoolean("PREF_USE_NEW_UPLOAD_ONLY", false);
        // 強制所有裝置都使用新 ws upload flow
        cb.setChecked(true);
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkTraceCsgProvider);
        cb.setChecked(pref.getBoolean("boolTraceCsgProvider", false));
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkUseNewTxId);
        cb.setChecked(pref.getBoolean("boolBombServerWithNewTxId", false));
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkSendViaAsClientSet);
        // Kept in a variable because it decides below whether the Ws and Gcm bomb boxes start
        // enabled.
        boolean useAsClientSend = pref.getBoolean("boolBombServerSendViaAsClientSet", false);
        cb.setChecked(useAsClientSend);
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkTryAllWays);
        cb.setChecked(pref.getBoolean("boolTryToSendAllWays", false));
        if (viewMode) cb.setEnabled(false);

        CheckBox cbWs = (CheckBox) findViewById(R.id.checkBombViaWs);
        // Every channel bomb switch defaults to true, so a fresh install shows them all checked.
        cbWs.setChecked(pref.getBoolean("boolBombServerViaWs", true));
        if (viewMode) cbWs.setEnabled(false);

        CheckBox cb0 = (CheckBox) findViewById(R.id.checkBombViaXmpp0);
        cb0.setChecked(pref.getBoolean("boolBombServerViaXmpp0", true));
        if (viewMode) cb0.setEnabled(false);

        CheckBox cb1 = (CheckBox) findViewById(R.id.checkBombViaXmpp1);
        cb1.setChecked(pref.getBoolean("boolBombServerViaXmpp1", true));
        if (viewMode) cb1.setEnabled(false);

        CheckBox cb2 = (CheckBox) findViewById(R.id.checkBombViaXmpp2);
        cb2.setChecked(pref.getBoolean("boolBombServerViaXmpp2", true));
        if (viewMode) cb2.setEnabled(false);

        CheckBox cb3 = (CheckBox) findViewById(R.id.checkBombViaXmpp3);
        cb3.setChecked(pref.getBoolean("boolBombServerViaXmpp3", true));
        if (viewMode) cb3.setEnabled(false);

        CheckBox cbGcm = (CheckBox) findViewById(R.id.checkBombViaGcm);
        cbGcm.setChecked(pref.getBoolean("boolBombServerViaGcm", true));
        // Mirrors onClickSendViaAsClientSet: both boxes are disabled while send-via-as-client-set
        // is stored as on. The view-only check comes after it, so view-only mode disables them in
        // every case.
        if (useAsClientSend) {
            cbWs.setEnabled(false);
            cbGcm.setEnabled(false);
        } else {
            cbWs.setEnabled(true);
            cbGcm.setEnabled(true);
        }
        if (viewMode) {
            cbWs.setEnabled(false);
            cbGcm.setEnabled(false);
        }

        cb = (CheckBox) findViewById(R.id.checkOpenW0);
        // The open switches default to true, except WCust, which defaults to false.
        cb.setChecked(pref.getBoolean("boolOpenW0", true));
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkOpenWCust);
        cb.setChecked(pref.getBoolean("boolOpenWCust", false));
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkOpenGcm);
        cb.setChecked(pref.getBoolean("boolOpenGcm", true));
        if (viewMode) cb.setEnabled(false);

        cb0 = (CheckBox) findViewById(R.id.checkOpenXmpp0);
        cb0.setChecked(pref.getBoolean("boolOpenXmpp0", true));
        if (viewMode) cb0.setEnabled(false);

        cb1 = (CheckBox) findViewById(R.id.checkOpenXmpp1);
        cb1.setChecked(pref.getBoolean("boolOpenXmpp1", true));
        if (viewMode) cb1.setEnabled(false);

        cb2 = (CheckBox) findViewById(R.id.checkOpenXmpp2);
        cb2.setChecked(pref.getBoolean("boolOpenXmpp2", true));
        if (viewMode) cb2.setEnabled(false);

        cb3 = (CheckBox) findViewById(R.id.checkOpenXmpp3);
        cb3.setChecked(pref.getBoolean("boolOpenXmpp3", true));
        if (viewMode) cb3.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkStep1TryW0);
        // All step-1 switches default to false.
        cb.setChecked(pref.getBoolean("boolStep1TryW0", false));
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkStep1TryWCust);
        cb.setChecked(pref.getBoolean("boolStep1TryWCust", false));
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkStep1TryGcm);
        cb.setChecked(pref.getBoolean("boolStep1TryGcm", false));
        if (viewMode) cb.setEnabled(false);

        cb0 = (CheckBox) findViewById(R.id.checkStep1TryXmpp0);
        cb0.setChecked(pref.getBoolean("boolStep1TryXmpp0", false));
        if (viewMode) cb0.setEnabled(false);

        cb1 = (CheckBox) findViewById(R.id.checkStep1TryXmpp1);
        cb1.setChecked(pref.getBoolean("boolStep1TryXmpp1", false));
        if (viewMode) cb1.setEnabled(false);

        cb2 = (CheckBox) findViewById(R.id.checkStep1TryXmpp2);
        cb2.setChecked(pref.getBoolean("boolStep1TryXmpp2", false));
        if (viewMode) cb2.setEnabled(false);

        cb3 = (CheckBox) findViewById(R.id.checkStep1TryXmpp3);
        cb3.setChecked(pref.getBoolean("boolStep1TryXmpp3", false));
        if (viewMode) cb3.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkParallelXmpp);
        // AppState.initialized is overwritten from boolDevTestSendAllCheckXmpp on every creation,
        // and the box shows that same value.
        AppState.initialized = pref.getBoolean("boolDevTestSendAllCheckXmpp", false);
        cb.setChecked(AppState.initialized);
        if (viewMode) cb.setEnabled(false);

        // Both the single-part and multi-part keys default to true when absent.
        boolean aBoolTrue = pref.getBoolean("boolBombServerWithSinglePart", true);
        boolean aBoolFalse = pref.getBoolean("boolBombServerWithMultiPart", true);

        cb = (CheckBox) findViewById(R.id.checkBombSinglePart);
        cb.setChecked(aBoolTrue);
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkBombMultiPart);
        cb.setChecked(aBoolFalse);
        if (viewMode) cb.setEnabled(false);

        cb = (CheckBox) findViewById(R.id.checkShowDialog);
        cb.setChecked(pref.getBoolean("boolShowDialog", false));
        if (viewMode) cb.setEnabled(false);

        CheckBox cbShowSeriousDialog = (CheckBox) findViewById(R.id.checkShowSeriousDialogOnly);
        boolean showSeriousDialog = pref.getBoolean("boolShowSeriousDialogOnly", false);
        cbShowSeriousDialog.setChecked(showSeriousDialog);
        // While serious-only is stored as on, the show-dialog box is disabled, the same lock that
        // onClickSeriousShowDialogOnly applies. View-only mode then disables both boxes.
        if (showSeriousDialog) {
            cb.setEnabled(false);
        } else {
            cb.setEnabled(true);
        }
        if (viewMode) {
            cb.setEnabled(false);
            cbShowSeriousDialog.setEnabled(false);
        }

        boolean bypassServerReqSomePart = pref.getBoolean("BypassServerReqSomePart", false);
        cb = (CheckBox) findViewById(R.id.checkBypassServerReqSomePart);
        cb.setChecked(bypassServerReqSomePart);
        if (viewMode) cb.setEnabled(false);

        // 帶出遞送統計資料
        long sendRowCount = pref.getLong("longAllSendCount", 0);
        long nowTime =  System.currentTimeMillis();
        // onClickResetRowCount stores this as a decimal string of epoch milliseconds. The default
        // "0" means the counters were never reset.
        long startTime = Long.parseLong(pref.getString("SendCountStartTimeMili", "0"));
        long min = 0;
        String avgMinStr = "0";

        if (startTime == 0) {
            min = 0;
            avgMinStr = "0";
        } else {
            // Elapsed time is cut to whole minutes by integer division, and the count is divided
            // by it, also as integers. For example, 1234 sends with the start 5.9 minutes ago
            // gives min 5 and an average of 246. A start under one minute ago shows 0.
            min = (nowTime - startTime) / (60 * 1000);
            if (min > 0) {
                long avgMin = sendRowCount / min;  //依起始時間計算平均
                avgMinStr = String.valueOf(avgMin);
            } else {
                min = 0;
                avgMinStr = "0";
            }
        }

        // refreshStatus overwrites this label with a per-second rate once longAllSendTimeCount is
        // above zero.
        String info = String.valueOf(sendRowCount) + " tx_id. Avg: " + avgMinStr + " / Mins.";
        tv = (TextView) findViewById(R.id.textBombServerRowCount);
        tv.setText(info);

        // Empty error strings are replaced by readable placeholders. refreshStatus repeats this
        // block only while the send-time count is above zero.
        String errMsg = pref.getString("PREF_WS_UPLOAD_ERR_MSG", "");
        if (errMsg.isEmpty()) errMsg = "No upload error";
        String errDownloadMsg = pref.getString("PREF_WS_DOWNLOAD_ERR_MSG", "");
        if (errDownloadMsg.isEmpty()) errDownloadMsg = "No download error";
        tv = (TextView) findViewById(R.id.textWsErrorMsg);
        tv.setText("\n" + errMsg + "\n\n" + errDownloadMsg);

        String activity = pref.getString("PREF_WS_UPLOAD_ACTIVITY", "");
        String activityDownload = pref.getString("PREF_WS_DOWNLOAD_ACTIVITY", "");
        tv = (TextView) findViewById(R.id.textWsActivity);
        tv.setText(activity + "\n\n" + activityDownload);

        String startDate = pref.getString("SendCountStartTime", "");
        // The start-date label is set only after a reset has stored a start date.
        if (!startDate.isEmpty()) {
            info = new AppLogger().formatTimestamp(startDate, 6, 1);
            tv = (TextView) findViewById(R.id.textSendCountStartDate);
            tv.setText("start date : " + String.valueOf(info));
        }

        // Only "1" reads as checked. onClickStayIn writes "1" or "0".
        boolean stayIn = "1".equals(store.getString("stay_in_dev_activity", "0"));
        cb = (CheckBox) findViewById(R.id.checkStayIn);
        cb.setChecked(stayIn);

        // Compared with "1". onClickDebugger writes "1" or an empty string.
        boolean debugger = store.getString("csgacc_debugger", "0").equals("1");

        // The box is checked only for the int 1 that onClickCheckSignInBeforeUpload writes.
        int anInt = pref.getInt("PREF_CHECK_SIGN_IN_BEFORE_UPLOAD", 0);
        cb = (CheckBox) findViewById(R.id.checkCheckSignInBefore);
        cb.setChecked(anInt == 1);

        cb = (CheckBox) findViewById(R.id.checkDebugger);
        cb.setChecked(debugger);
        if (viewMode) cb.setEnabled(false);

        // 在 view_mode 下, 全部設 disabled
        if (viewMode) {
            android.widget.LinearLayout ll = (android.widget.LinearLayout) findViewById(R.id.ll_all_view);
            // Walks up to four levels below ll_all_view. At the first three levels, groups are
            // descended into and only non-group views are disabled. At the fourth level every
            // child is disabled, group or not, and nothing deeper is visited. Groups at levels one
            // to three keep their own enabled state.
            int cc1 = ll.getChildCount();
            for (int i1= 0; i1 < cc1; i1++) {
                View view1 = ll.getChildAt(i1);
                if (view1 instanceof ViewGroup) {
                    ViewGroup vg2 = (ViewGroup) view1;
                    int cc2 = vg2.getChildCount();
                    for (int i2 = 0; i2 < cc2; i2++) {
                        View view2 = vg2.getChildAt(i2);
                        if (view2 instanceof ViewGroup) {
                            ViewGroup vg3 = (ViewGroup) view2;
                            int cc3 = vg3.getChildCount();
                            for (int i3 = 0; i3 < cc3; i3++) {
                                View view3 = vg3.getChildAt(i3);
                                if (view3 instanceof ViewGroup) {
                                    ViewGroup vg4 = (ViewGroup) view3;
                                    int cc4 = vg4.getChildCount();
                                    for (int i4 = 0; i4 < cc4; i4++) {
                                        View view4 = vg4.getChildAt(i4);
                                        view4.setEnabled(false);
                                    }
                                } else {
                                    view3.setEnabled(false);
                                }
                            }
                        } else {
                            view2.setEnabled(false);
                        }
                    }
                } else {
                    view1.setEnabled(false);
                }
            }
        }

        // Must be true before the first StatusRefresher run below, or the loop would stop after a
        // single refresh.
        visible = true;

        // post queues the first refresh to run on the main thread after onCreate returns. Each
        // later run is scheduled by StatusRefresher itself.
        new Handler().post(new StatusRefresher());

        Handler handler = new Handler();
        Runnable closeTask = new Runnable() {
            @Override
            public void run() {
                DeveloperActivity.this.finish();
            }
        };
        // The developer screen closes itself 10 minutes (600000 ms) after creation, whatever the
        // user is doing. The Handler and task are kept so that onDestroy can cancel the task.
        handler.postDelayed(closeTask, 1000 * 60 * 10);
        closeHandler = handler;
        closeRunnable = closeTask;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing visible stops StatusRefresher from rescheduling. A run already queued still
        // executes once before the loop ends.
        visible = false;
        if (closeHandler != null) {
            // Removes the ten-minute auto-close task if it has not run yet.
            closeHandler.removeCallbacks(closeRunnable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // About is consumed with no further action.
        if (id == R.id.action_about) {
            return true;
        }
        // Home goes straight to the framework back handling, skipping this class's onBackPressed
        // and its resultHandler reset.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws every status label from preferences, the SettingsStore and the shared AppState
     * stores. It runs on the main thread every three seconds through StatusRefresher, so every
     * count query below runs on each tick.
     */
    private void refreshStatus() {
        if (testMode) {  // 是 test mode
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Each result is cleared right after it is read, so it is shown once. Later ticks
            // leave the field alone until a new result is stored.
            String test_result = pref.getString("PREF_TEST_RESULT", "");
            if (!test_result.isEmpty()) {
                pref.edit().putString("PREF_TEST_RESULT", "").apply();
                EditText editText = (EditText) findViewById(R.id.textTestServerResult);
                editText.setText(test_result);
            }
            test_result = pref.getString("PREF_PVMETHOD_RESULT", "");
            if (!test_result.isEmpty()) {
                pref.edit().putString("PREF_PVMETHOD_RESULT", "").apply();
                EditText editText = (EditText) findViewById(R.id.editPvMethodResult);
                editText.setText(test_result);
            }

            // Green when connection 0 reports ready, red otherwise. The check is skipped entirely
            // unless AppState.S is set.
            if (AppState.S) {
                ConnectionManager manager = ConnectionManager.getInstance();
                if (manager.isReady(0)) {
                    ImageView iv = (ImageView) findViewById(R.id.imageOnlineStatus);
                    iv.setImageResource(R.drawable.light_green);
                } else {
                    ImageView iv = (ImageView) findViewById(R.id.imageOnlineStatus);
                    iv.setImageResource(R.drawable.light_red);
                }
            }
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int useOldUploadCount = pref.getInt("PREF_USE_OLD_UPLOAD_COUNT", 0);
        TextView tv10 = (TextView) findViewById(R.id.textUseOldUploadCount);
        tv10.setText(String.valueOf(useOldUploadCount));

        if (AppState.cacheRef == null) {
            AppState.cacheRef = new ServiceController(AppState.getAppContext());
        }

        // upload queueing / client read
        int notOpenRecs = (int) AppState.cacheRef.countByType("upload", 1);
        // countByType takes a direction and a numeric type code. The codes are passed as they
        // stand, and each count is cast to int for display.
        TextView tv = (TextView) findViewById(R.id.textOutboxQueueing);
        // The client-read label is built from the type-4 count and shown as "--> N close".
        int servierOpenRecs = (int) AppState.cacheRef.countByType("upload", 4);
        ((TextView) findViewById(R.id.textOutboxClientRead)).setText("--> " + String.valueOf(servierOpenRecs) + " close");

        tv.setText(String.valueOf(notOpenRecs) + " q");

        // gcm
        tv = (TextView) findViewById(R.id.textGcmSent);
        int gcmScAc = (int) AppState.cacheRef.countByType("upload", 6);
        tv.setText(String.valueOf(gcmScAc) + " GcmServerFlag");

        // openfire
        int totalSendOF = (int) AppState.cacheRef.countByType("upload", 8);
        int sendOfSc = (int) AppState.cacheRef.countByType("upload", 80);
        int sendOfAc = (int) AppState.cacheRef.countByType("upload", 81);
        tv = (TextView) findViewById(R.id.textOpenFireSent);
        tv.setText(String.valueOf(totalSendOF) + " OF(" + String.valueOf(sendOfSc) + "|" + String.valueOf(sendOfAc) + ")");

        // ejabberd
        int totalSendEJ = (int) AppState.cacheRef.countByType("upload", 9);
        int sendEjSc = (int) AppState.cacheRef.countByType("upload", 90);
        int sendEjAc = (int) AppState.cacheRef.countByType("upload", 91);
        tv = (TextView) findViewById(R.id.textEjabSent);
        tv.setText(String.valueOf(totalSendEJ) + " EJ");
        tv.setText(String.valueOf(totalSendEJ) + " EJ(" + String.valueOf(sendEjSc) + "|" + String.valueOf(sendEjAc) + ")");

        // ws
        int wsScAc = (int) AppState.cacheRef.countByType("upload", 2);
        tv = (TextView) findViewById(R.id.textWsSent);
        tv.setText(String.valueOf(wsScAc) + " Ws");

        // upload hold count
        int holdCount = (int) AppState.cacheRef.countByType("upload", 23);
        tv = (TextView) findViewById(R.id.text_Hold);
        tv.setText((String.valueOf(holdCount) + " H"));

        // upload any delivered count
        int delivCount = (int) AppState.cacheRef.countByType("upload", 22);
        tv = (TextView) findViewById(R.id.text_ANY_DELIVERED);
        // Held records are subtracted from the delivered count, and the result is clamped at 0.
        // For example, 12 delivered and 3 held shows "9 d", while 2 delivered and 5 held shows "0
        // d".
        delivCount = delivCount - holdCount;
        if (delivCount < 0) delivCount = 0;
        tv.setText((String.valueOf(delivCount) + " d"));

        // upload confirmed count
        int conFirCount = (int) AppState.cacheRef.countByType("upload", 3);
        tv = (TextView) findViewById(R.id.textS_Confirmed);
        tv.setText(String.valueOf(conFirCount) + " sc");

        // upload confirmed by client count
        int acConFirCount = (int) AppState.cacheRef.countByType("upload", 5);
        int acConFirErrCount = (int) AppState.cacheRef.countByType("upload", 7);
        tv = (TextView) findViewById(R.id.textA_Confirmed);
        // The error count after the bar appears only when it is above zero, as in "40 ac |2".
        // Otherwise the label reads "40 ac".
        if (acConFirErrCount > 0) {
            tv.setText(String.valueOf(acConFirCount) + " ac |" + String.valueOf(acConFirErrCount));
        } else {
            tv.setText(String.valueOf(acConFirCount) + " ac");
        }

        // RAID 0-3
        String raidInfo = "";
        // Each RAID line joins three counts with slashes, such as "5/3/2". The codes step by 10
        // along a line and by 1 from one line to the next.
        raidInfo = String.valueOf((int) AppState.cacheRef.countByType("upload", 100)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 110)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 120));
        tv = (TextView) findViewById(R.id.textDScAc0);
        tv.setText(raidInfo);

        raidInfo = String.valueOf((int) AppState.cacheRef.countByType("upload", 101)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 111)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 121)) ;
        tv = (TextView) findViewById(R.id.textDScAc1);
        tv.setText(raidInfo);

        raidInfo = String.valueOf((int) AppState.cacheRef.countByType("upload", 102)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 112)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 122)) ;
        tv = (TextView) findViewById(R.id.textDScAc2);
        tv.setText(raidInfo);

        raidInfo = String.valueOf((int) AppState.cacheRef.countByType("upload", 103)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 113)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 123)) ;
        tv = (TextView) findViewById(R.id.textDScAc3);
        tv.setText(raidInfo);

        //==== OF seq ====
        raidInfo = "";
        // The OF, EJ, GCM and WS lines reuse totals counted above as their first figure and add
        // two more counts.
        raidInfo = String.valueOf(totalSendOF) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 180)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 181));
        tv = (TextView) findViewById(R.id.textOFDScAc);
        tv.setText(raidInfo);

        //==== EJ seq ====
        raidInfo = "";
        raidInfo = String.valueOf(totalSendEJ) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 182)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 183));
        tv = (TextView) findViewById(R.id.textEJDScAc);
        tv.setText(raidInfo);

        //==== GCM seq ====
        raidInfo = "";
        raidInfo = String.valueOf(gcmScAc) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 184)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 185));
        tv = (TextView) findViewById(R.id.textGCMScAc);
        tv.setText(raidInfo);

        //==== WS seq ====
        raidInfo = "";
        raidInfo = String.valueOf(wsScAc) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 186)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 187));
        tv = (TextView) findViewById(R.id.textWCSGScAc);
        tv.setText(raidInfo);

        //==== WCUST seq ====
        raidInfo = "";
        // The WCUST and WBUDDY lines use three fresh counts each, none shared with earlier totals.
        raidInfo = String.valueOf((int) AppState.cacheRef.countByType("upload", 191)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 194)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 197));
        tv = (TextView) findViewById(R.id.textWCustScAc);
        tv.setText(raidInfo);

        //==== WBUDDY seq ====
        raidInfo = "";
        raidInfo = String.valueOf((int) AppState.cacheRef.countByType("upload", 192)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 195)) + "/";
        raidInfo += String.valueOf((int) AppState.cacheRef.countByType("upload", 198));
        tv = (TextView) findViewById(R.id.textWBuddyScAc);
        tv.setText(raidInfo);

        String out;
        long sendRowCount = pref.getLong("longAllSendTimeCount", 0);
        // The rate line is redrawn only once send time has been accumulated; with a zero total,
        // the line and the error and activity labels keep the text onCreate set. Inside this
        // branch those labels are refreshed too.
        if ( sendRowCount > 0) {
            // For example, 2500 ms becomes 2.5 seconds.
            double secs = sendRowCount / 1000.0;
            sendRowCount = pref.getLong("longAllSendCount", 0);
            // For example, 10 sends over 2.5 seconds gives 4. DecimalFormat "##,###.##" keeps at
            // most two decimals and groups thousands.
            double avgSecs = sendRowCount / secs;
            DecimalFormat formatter = new DecimalFormat("##,###.##");
            String avgSecsStr = formatter.format(avgSecs);
            avgSecsStr = avgSecsStr.trim();
            String info = String.valueOf(sendRowCount) + " tx_id. Avg: " + avgSecsStr + " / Secs.";
            tv = (TextView) findViewById(R.id.textBombServerRowCount);
            tv.setText(info);

            String errMsg = pref.getString("PREF_WS_UPLOAD_ERR_MSG", "");
            if (errMsg.isEmpty()) errMsg = "No upload error";
            String errDownloadMsg = pref.getString("PREF_WS_DOWNLOAD_ERR_MSG", "");
            if (errDownloadMsg.isEmpty()) errDownloadMsg = "No download error";
            tv = (TextView) findViewById(R.id.textWsErrorMsg);
            tv.setText("\n" + errMsg + "\n\n" + errDownloadMsg);

            String activity = pref.getString("PREF_WS_UPLOAD_ACTIVITY", "");
            String activityDownload = pref.getString("PREF_WS_DOWNLOAD_ACTIVITY", "");
            tv = (TextView) findViewById(R.id.textWsActivity);
            tv.setText(activity + "\n\n" + activityDownload);
        }

        int hasDeli;
        int hasSc;
        int hasAc;

        // ---- GCM ----
        hasDeli = pref.getInt("UPgcmHAS_DELI", 0);
        // Each channel line reads three ints, defaulting to 0, and prints them slash-separated
        // after the channel name, for example "gcm: 4/3/2".
        hasSc = pref.getInt("UPgcmHAS_SC", 0);
        hasAc = pref.getInt("UPgcmHAS_AC", 0);
        out = "gcm: " + hasDeli + "/" + hasSc + "/" + hasAc;
        tv = (TextView) findViewById(R.id.textGCMStatus);
        tv.setText(out);

        // ---- WS ----
        hasDeli = pref.getInt("UPwsHAS_DELI", 0);
        hasSc = pref.getInt("UPwsHAS_SC", 0);
        hasAc = pref.getInt("UPwsHAS_AC", 0);
        out = "ws:  " + hasDeli + "/" + hasSc + "/" + hasAc;
        tv = (TextView) findViewById(R.id.textWSStatus);
        tv.setText(out);

        // ---- XMPP ----
        String[] xmppResults = {"", "", "", ""};
        // Four XMPP slots, 0 to 3, are keyed as "UPxmpp" + i + a suffix. Each line starts with the
        // index and the host from SmackConnConfig, followed by four counts with the HAS_Q count
        // first, for example "1 host:  0/4/3/2".
        for (int i = 0; i < 4; i ++) {
            String stdIP = SmackConnConfig.getInstance().getHost(i);
            int hasQ = pref.getInt("UPxmpp" + String.valueOf(i) + "HAS_Q", 0) ;
            hasDeli = pref.getInt("UPxmpp" + String.valueOf(i) + "HAS_DELI", 0) ;
            hasSc = pref.getInt("UPxmpp" + String.valueOf(i) + "HAS_SC", 0) ;
            hasAc = pref.getInt("UPxmpp" + String.valueOf(i) + "HAS_AC", 0) ;
            out = String.valueOf(i) + " " + stdIP + ":  " + hasQ + "/" + hasDeli + "/" + hasSc + "/" + hasAc;
            xmppResults[i] = out;
        }
        tv = (TextView) findViewById(R.id.textXmpp0Status);
        tv.setText(xmppResults[0]);
        tv = (TextView) findViewById(R.id.textXmpp1Status);
        tv.setText(xmppResults[1]);
        tv = (TextView) findViewById(R.id.textXmpp2Status);
        tv.setText(xmppResults[2]);
        tv = (TextView) findViewById(R.id.textXmpp3Status);
        tv.setText(xmppResults[3]);

        // ---- Host ----
        String stdIP = "";
        // PREF_HOST_LIST is comma-separated. Empty entries, like the middle of "a,,b", are
        // skipped, so that list yields two lines. Each host's keys are "UP" + host + suffix. A
        // trailing " \n" is always appended, so an empty list still produces a one-space line.
        String stdIPs = pref.getString("PREF_HOST_LIST", "");
        if (!(stdIPs.isEmpty())) {
            List<String> arr = new ArrayList<String>(Arrays.asList(stdIPs.split(",")));
            if (arr.size() > 0) {
                for (String ip : arr) {
                    if (ip.isEmpty()) continue;
                    int hasQ = pref.getInt("UP" + ip + "HAS_Q", 0) ;
                    hasDeli = pref.getInt("UP" + ip + "HAS_DELI", 0) ;
                    hasSc = pref.getInt("UP" + ip + "HAS_SC", 0) ;
                    hasAc = pref.getInt("UP" + ip + "HAS_AC", 0) ;
                    out =  ip + " " + hasQ + "/" + hasDeli + "/" + hasSc + "/" + hasAc + "\n" ;
                    stdIP += out ;
                }
            }
        }
        stdIP += " " + "\n";
        tv = (TextView) findViewById(R.id.textHostStatus);
        tv.setText(stdIP);

        // ---- Bottom CountDown ----
        long nbt;
        long distance;
        int sendCount = notOpenRecs;
        TextView tv1 = (TextView) findViewById(R.id.textCountDownToBomb);
        // When the queued count equals the ws, gcm and confirmed counts, the label reads 0 and a
        // target one millisecond in the past is stored. Otherwise the label shows whole seconds
        // until the stored target, so 7.8 s shows "7", and it shows 0 once the target has passed.
        if (sendCount == wsScAc && sendCount == gcmScAc && sendCount == conFirCount) {
            tv1.setText("0");
            AppState.cacheTime = System.currentTimeMillis() - 1;
            pref.edit().putLong("longNextBombTime_unused", AppState.cacheTime).apply();
        } else {
            nbt = pref.getLong("longNextBombTime_unused", 0);
            distance = (nbt - System.currentTimeMillis()) / 1000;
            if (distance > 0) {
                tv1.setText(String.valueOf(distance));
            } else {
                tv1.setText("0");
            }
        }

        // ---- download completed count of all recs ----
        if (AppState.prefsRef == null) {
            // prefsRef is created lazily with the application context on first use and then
            // shared.
            AppState.prefsRef = new DownloadManager(AppState.getAppContext());
        }
        // Two row counts from the same store are taken with the codes 0 and 1 and shown as the
        // all-download total and the system-download figure.
        int completedCount = (int) AppState.prefsRef.countRows("", 0);
        tv = (TextView) findViewById(R.id.textDownloadCompleted);
        tv.setText(String.valueOf(completedCount).trim() + " All download");

        // ---- download completed count ----
        completedCount = (int) AppState.prefsRef.countRows("", 1);
        tv = (TextView) findViewById(R.id.textCsgSysDownloadCompleted);
        tv.setText(String.valueOf(completedCount));

        // ---- download parts count ----
        DownloadPartDbHelper oDps = new DownloadPartDbHelper(DeveloperActivity.this);
        // A new part helper is built on each tick instead of being shared through AppState.
        int count = (int) oDps.countParts("", 0);
        tv = (TextView) findViewById(R.id.textDownloadingPart);
        tv.setText("(" + String.valueOf(count) + " Part)");

        DownloadPartReset oDpr = new DownloadPartReset(DeveloperActivity.this);

        // 使用平台下載資料統計
        if (AppState.databaseRef == null) {
            AppState.databaseRef = new DownloadRecordStore(AppState.getAppContext());
        }
        AppState.databaseRef.countEntries("download", 0);
        // Three counts from the shared download store, with codes 1, 4 and 2, fill the row total,
        // client-read and confirmed labels.
        int all_count = (int) AppState.databaseRef.countEntries("download", 1);
        int read_count = (int) AppState.databaseRef.countEntries("download", 4);
        int flag_count = (int) AppState.databaseRef.countEntries("download", 2);

        tv = (TextView) findViewById(R.id.textAllInbox);
        tv.setText(String.valueOf(all_count).trim() + " got table's row ");

        tv = (TextView) findViewById(R.id.textInboxClientRead);
        tv.setText(String.valueOf(read_count) + " cr");

        tv = (TextView) findViewById(R.id.textInboxConfirmed);
        tv.setText(String.valueOf(flag_count) + " cc");

        SettingsStore mainSettings = new SettingsStore(this);
        // The upload counters are read as strings with the default "0" and shown without parsing.
        String iCount = mainSettings.getString("any_upload_count", "0");
        String gCount = mainSettings.getString("gcm_upload_count", "0");
        String xCount = mainSettings.getString("xmpp_upload_count", "0");
        String wCount = mainSettings.getString("ws_upload_count", "0");

        tv = (TextView) findViewById(R.id.textAnyUploadCount);
        tv.setText("Upload error " + iCount);

        tv = (TextView) findViewById(R.id.textGcmUploadCount);
        tv.setText("G " + gCount);

        tv = (TextView) findViewById(R.id.textXmppUploadCount);
        tv.setText("X " + xCount);

        tv = (TextView) findViewById(R.id.textWsUploadCount);
        tv.setText("W " + wCount);
    }

    /**
     * A refresh loop that reschedules itself. Each run redraws through refreshStatus and then,
     * while visible is true, posts itself again 3000 ms later on a new Handler for the current
     * thread's looper. refreshing records whether a next run is pending.
     */
    private class StatusRefresher implements Runnable {
        @Override
        public void run() {
            refreshStatus();
            if (visible) {
                refreshing = true;
                // Reposting this same instance keeps a single chain of runs. Posting another
                // StatusRefresher would start a second loop that refreshes in parallel.
                new Handler().postDelayed(this, 1000 * 3);
            } else {
                refreshing = false;
            }
        }
    }
}
