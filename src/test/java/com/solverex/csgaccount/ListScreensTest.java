package com.solverex.csgaccount;

import static com.solverex.csgaccount.AboutScreenTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MsgListActivity openMsgList(String txType, String... checkedApps) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgListActivity.class).putExtra("TxType", txType);
        MsgListActivity list = Robolectric.buildActivity(MsgListActivity.class, intent).setup().visible().get();
        LinearLayout apps = list.findViewById(R.id.llAppList);
        for (int i = 0; i < apps.getChildCount(); i++) {
            CheckBox box = (CheckBox) apps.getChildAt(i);
            for (String app : checkedApps) {
                if (box.getText().toString().equals(app)) box.performClick();
            }
        }
        viewWithText(list, "Go").performClick();
        return list;
    }

    private static View row(MsgListActivity list, int position) {
        ListView listView = list.findViewById(R.id.listViewMsg);
        return listView.getAdapter().getView(position, null, listView);
    }

    private static void uploadAndDownload() throws Exception {
        CsgProvider provider = AppRunner.boot();
        String key = ClientApp.signIn(provider, "u1");
        ClientApp.upload(provider, key, "u1", "G0001", "acc_journal", "{\"amount\":\"12\"}");
        ClientApp.download("TX9001", "acc_journal", "[{\"amount\":\"34\"}]");
        new DownloadRecordStore(RuntimeEnvironment.getApplication()).scanMoveFromDownloadTempToDb();
    }

    @Test
    public void msgListShowsTheCheckedAppsUploadsAndCopiesARow() throws Exception {
        uploadAndDownload();
        Cursor cursor = AppState.cacheRef.queryByTxType("upload", 0, "");
        cursor.moveToFirst();
        String txId = cursor.getString(cursor.getColumnIndex("tx_id"));
        cursor.close();

        MsgListActivity list = openMsgList("upload", ClientApp.PKG);
        assertEquals("Upload Msg", text(list, R.id.textTxType));
        View row = row(list, 0);
        TextView header = row.findViewById(R.id.textHeader);
        assertEquals(txId, header.getText().toString());
        // the upload's time, in the Buddhist era the screen shows
        String schema = ((TextView) row.findViewById(R.id.editSchema)).getText().toString();
        assertTrue(schema, schema.startsWith("TXID:" + txId + "\n     " + (Calendar.getInstance().get(Calendar.YEAR) + 543) + "-"));
        assertTrue(((TextView) row.findViewById(R.id.editPlainText)).getText().toString().contains("s_gid:G0001\n"));

        header.performLongClick();
        AlertDialog copy = (AlertDialog) ShadowDialog.getLatestDialog();
        copy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(txId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void msgListShowsDownloadsAndNothingForUncheckedApps() throws Exception {
        uploadAndDownload();
        MsgListActivity list = openMsgList("download", ClientApp.PKG);
        assertEquals("Download Msg", text(list, R.id.textTxType));
        assertEquals("TX9001", ((TextView) row(list, 0).findViewById(R.id.textHeader)).getText().toString());

        MsgListActivity none = openMsgList("download");
        assertEquals(0, ((ListView) none.findViewById(R.id.listViewMsg)).getAdapter().getCount());
    }

    @Test
    public void networkScreenCountsAndClearsTheDownloads() throws Exception {
        uploadAndDownload();
        NetworkDataMgtActivity network = Robolectric.buildActivity(NetworkDataMgtActivity.class).setup().get();
        assertEquals("1 q", text(network, R.id.textOutboxQueueing));
        assertEquals("1 got table's row ", text(network, R.id.textAllInbox));

        network.onClickClearDownload(network.findViewById(R.id.textDownloadList));
        NetworkDataMgtActivity again = Robolectric.buildActivity(NetworkDataMgtActivity.class).setup().get();
        assertEquals("0 got table's row ", text(again, R.id.textAllInbox));
        assertEquals("1 q", text(again, R.id.textOutboxQueueing));
    }

    @Test
    public void downloadScreensListTheInboxBufferAndParts() throws Exception {
        uploadAndDownload();
        ContentValues part = new ContentValues();
        part.put("tx_id", "TX9002");
        part.put("tx_type", "download");
        part.put("package_name", ClientApp.PKG);
        part.put("s_common_tabname", "acc_journal");
        part.put("s_part_num", "1");
        part.put("s_total_part", "2");
        MessageResultDispatcher.dispatch("WS", "test", RuntimeEnvironment.getApplication(), new Bundle(), 1, part, "1", null, "[{\"a\":");

        DownMsgListActivity inbox = Robolectric.buildActivity(DownMsgListActivity.class).setup().get();
        assertTrue(text(inbox, R.id.textDownloadList).contains("TXID:TX9001"));
        CompletedBufListActivity buffer = Robolectric.buildActivity(CompletedBufListActivity.class).setup().get();
        viewWithText(buffer, "Dump").performClick();
        assertTrue(text(buffer, R.id.textDownloadCompletedList).contains("TXID:TX9001"));
        PartTempListActivity parts = Robolectric.buildActivity(PartTempListActivity.class).setup().get();
        viewWithText(parts, "Dump").performClick();
        assertTrue(text(parts, R.id.textPartTempList).contains("TXID:TX9002"));
        viewWithText(parts, "Clear").performClick();
        assertEquals("Download parts (0)", parts.getTitle().toString());
    }

    @Test
    public void tokenScreenListsTheSignedInUser() throws Exception {
        uploadAndDownload();
        SecureDataActivity token = Robolectric.buildActivity(SecureDataActivity.class).setup().get();
        String shown = text(token, R.id.textSecureData);
        assertTrue(shown, shown.endsWith("Users with a secure key:\n  accrobot|.accrobot||u1\n"));
    }
}
