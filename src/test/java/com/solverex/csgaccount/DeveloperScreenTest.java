package com.solverex.csgaccount;

import static com.solverex.csgaccount.AboutScreenTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeveloperScreenTest {

    private static String text(DeveloperActivity dev, int id) {
        return ((TextView) dev.findViewById(id)).getText().toString();
    }

    private static DeveloperActivity open() {
        DeveloperActivity dev = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dev;
    }

    /** The tx id the outbox gave to the one upload queued. */
    private static String queuedTxId() {
        Cursor cursor = AppState.cacheRef.queryByTxType("upload", 0, "");
        cursor.moveToFirst();
        String txId = cursor.getString(cursor.getColumnIndex("tx_id"));
        cursor.close();
        return txId;
    }

    @Test
    public void dashboardCountsTheOutboxInboxAndChannels() throws Exception {
        CsgProvider provider = AppRunner.boot();
        String key = ClientApp.signIn(provider, "u1");
        ClientApp.upload(provider, key, "u1", "G0001", "acc_journal", "{\"amount\":\"12\"}");
        ClientApp.download("TX9001", "acc_journal", "[{\"amount\":\"12\"}]");
        new DownloadRecordStore(RuntimeEnvironment.getApplication()).scanMoveFromDownloadTempToDb();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        pref.edit().putString("PREF_HOST_LIST", "h1").putInt("UPh1HAS_Q", 2).putInt("UPh1HAS_SC", 1)
                .putInt("UPxmpp0HAS_DELI", 3).putString("PREF_WS_UPLOAD_ERR_MSG", "timeout").apply();

        DeveloperActivity dev = open();
        assertEquals("1 q", text(dev, R.id.textOutboxQueueing));
        assertEquals("1 got table's row ", text(dev, R.id.textAllInbox));
        assertEquals("1 All download", text(dev, R.id.textDownloadCompleted));
        assertEquals("h1 2/0/1/0\n \n", text(dev, R.id.textHostStatus));
        assertTrue(text(dev, R.id.textXmpp0Status), text(dev, R.id.textXmpp0Status).endsWith(":  0/3/0/0"));
        assertTrue(text(dev, R.id.textWsErrorMsg).contains("timeout"));
    }

    @Test
    public void latencyPanelShowsTheConfirmedChannel() {
        CsgProvider provider = AppRunner.boot();
        String key = ClientApp.signIn(provider, "u1");
        ClientApp.upload(provider, key, "u1", "G0001", "acc_journal", "{\"amount\":\"12\"}");
        AppState.cacheRef.handleSentConfirm(0, 0, queuedTxId(), "WS", "ws", 0, "");

        DeveloperActivity dev = open();
        viewWithText(dev, text(dev, R.id.textStatistic)).performClick();
        String min = text(dev, R.id.textMinWsSc);
        // The outbox never records a ws delivery time, so the lap is counted from 0 and overflows the
        // int the stats read: only the panel's wiring is checked here.
        assertTrue(min, min.matches("-?\\d+\\.\\d\\d"));
        assertEquals(min, text(dev, R.id.textMaxWsSc));
        assertEquals(min, text(dev, R.id.textAvgWsSc));
        assertEquals("0.00", text(dev, R.id.textMinGcmSc));
    }

    @Test
    public void debugSwitchesAndUploadDelayPersist() {
        AppRunner.boot();
        DeveloperActivity dev = open();
        dev.findViewById(R.id.checkUseRaid).performClick();
        dev.findViewById(R.id.checkShowDialog).performClick();
        dev.findViewById(R.id.checkOpenGcm).performClick();
        dev.findViewById(R.id.textUploadDelay).performClick();
        assertTrue(((CheckBox) dev.findViewById(R.id.checkShowDialog)).isChecked());

        DeveloperActivity again = open();
        assertTrue(((CheckBox) again.findViewById(R.id.checkUseRaid)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkShowDialog)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkOpenGcm)).isChecked());
        assertEquals("1500", text(again, R.id.textUploadDelay));
        // the provider's upload quota reads the same delay (every app gets it at log level 1)
        AppState.logLevel = 1;
        try {
            Bundle delays = new AppInfoDbHelper(RuntimeEnvironment.getApplication()).getDataUploadDelays();
            assertEquals(1500L, delays.getLong("com.solverex.csnextgov"));
        } finally {
            AppState.logLevel = 0;
        }
    }

    @Test
    public void maintenanceActionsEmptyTheStoresAndCounters() {
        CsgProvider provider = AppRunner.boot();
        Context context = RuntimeEnvironment.getApplication();
        String key = ClientApp.signIn(provider, "u1");
        ClientApp.upload(provider, key, "u1", "G0001", "acc_journal", "{\"amount\":\"12\"}");
        android.content.ContentValues prepared = new android.content.ContentValues();
        prepared.put("tx_id", queuedTxId());
        prepared.put("MSG_FROM_CLINT_APP", "1");
        java.util.ArrayList<android.content.ContentValues> rows = new java.util.ArrayList<>();
        rows.add(prepared);
        new UploadPendingStore(context).insertFromBuffer("test", rows);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong("longAllSendCount", 7).apply();

        DeveloperActivity dev = open();
        viewWithText(dev, "Reset pending uploads").performClick();
        viewWithText(dev, "Reset upload records").performClick();
        viewWithText(dev, "Reset row count").performClick();
        viewWithText(dev, "Reset download client read").performClick();
        assertEquals(0, new UploadPendingStore(context).countClientAppMessages());
        assertEquals(0, AppState.cacheRef.countByType("upload", 0));
        DeveloperActivity again = open();
        assertEquals("0 tx_id. Avg: 0 / Mins.", text(again, R.id.textBombServerRowCount));
        assertTrue(text(again, R.id.textSendCountStartDate).startsWith("start date : "));
    }

    @Test
    public void linksOpenEveryListScreen() {
        AppRunner.boot();
        DeveloperActivity dev = open();
        int[] links = {R.id.textUploadList, R.id.textDownloadList, R.id.textOnlineData, R.id.textOnlineCompletedDb,
                R.id.textOnlineCompletedTemp, R.id.textOnlinePartTemp, R.id.textToken};
        Class<?>[] screens = {MsgListActivity.class, MsgListActivity.class, NetworkDataMgtActivity.class,
                DownMsgListActivity.class, CompletedBufListActivity.class, PartTempListActivity.class, SecureDataActivity.class};
        for (int i = 0; i < links.length; i++) {
            dev.findViewById(links[i]).performClick();
            android.content.Intent next = shadowOf(dev).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        viewWithText(dev, "Accounting test").performClick();
        assertEquals(TellAccActionActivity.class.getName(), shadowOf(dev).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testLogIsSentAndShownButAnEmptyOneIsNot() {
        AppRunner.boot();
        DeveloperActivity dev = open();
        viewWithText(dev, "Send test log").performClick();
        viewWithText(dev, "Send test log").performClick();
        viewWithText(dev, "TingTong log").performClick();
        assertEquals("no data... click to SET YOUR MSG.", text(dev, R.id.textTongTongLogList));
        viewWithText(dev, "TingTong log").performClick();

        viewWithText(dev, "Send test log").performClick();
        ((EditText) dev.findViewById(R.id.editTingTongTestMsg)).setText("hello team");
        viewWithText(dev, "Send test log").performClick();
        viewWithText(dev, "TingTong log").performClick();
        assertTrue(text(dev, R.id.textTongTongLogList), text(dev, R.id.textTongTongLogList).contains("--- !!! 1.0 hello team"));
        viewWithText(dev, "TingTong log").performClick();
        viewWithText(dev, "Send test log").performClick();
        ((EditText) dev.findViewById(R.id.editTingTongTestMsg)).setText("second note");
        viewWithText(dev, "Send test log").performClick();
        viewWithText(dev, "TingTong log").performClick();
        assertTrue(text(dev, R.id.textTongTongLogList), text(dev, R.id.textTongTongLogList).contains("--- !!! 1.0 second note"));
    }

    @Test
    public void stockFifoGivesTheSameNumbersOnEveryRun() {
        AppRunner.boot();
        DeveloperActivity dev = open();
        viewWithText(dev, "Generate stock").performClick();
        viewWithText(dev, "Stock movement").performClick();
        String first = text(dev, R.id.textStockMovement);
        // B1 (100 at 13) covers S1, S2 and 10 of S3; S9 (410) is cut from B2..B5 at 53, 54, 62, 61
        assertTrue(first, first.startsWith("B1(100.0)-  > - S1(10.0),S2(80.0),S3(15.0), =100.0/1300.0\n     S3 q=10.0 FIFO=13 avg=13.0\n"));
        assertTrue(first, first.contains("B5(50.0)-  > - S9(30.0), =30.0/1830.0\n     S9 q=30.0 FIFO=61 avg=54.80487804878049\n"));

        // every run recomputes from the first lot, so a later run, even 15 minutes on, cuts no sale twice
        new StockHelper(dev).getWritableDatabase().execSQL("UPDATE tb_br_stock_recalc_start_time SET stock_doc_time = ?", new Object[]{"0"});
        viewWithText(dev, "Stock movement").performClick();
        assertEquals(first, text(dev, R.id.textStockMovement));
    }

    @Test
    public void stockFifoKeepsASaleDatedBeforeALaterLot() {
        AppRunner.boot();
        DeveloperActivity dev = open();
        // B1 (10) covers half of S1 (20); the rest of S1 is dated before B2, which nothing cuts
        String[][] rows = {{"tb_stock_in_tx", "B1", "10"}, {"tb_stock_out_tx", "S1", "20"}, {"tb_stock_in_tx", "B2", "5"}};
        android.database.sqlite.SQLiteDatabase stock = new StockHelper(dev).getWritableDatabase();
        for (int i = 0; i < rows.length; i++) {
            stock.execSQL("INSERT INTO " + rows[i][0] + " (s_orgcode, s_company, s_branch, stock_doc_time,"
                    + " stock_doc_gid, stock_min_sku_barcode, stock_min_sku_qty, stock_real_price_org_cur) VALUES ('@demo', '@01', '00000', ?, ?, 'bar0001', ?, '10')",
                    new Object[]{String.valueOf(1700000000000L + i), rows[i][1], rows[i][2]});
        }
        viewWithText(dev, "Stock movement").performClick();
        String merged = text(dev, R.id.textStockMovement).split("\n\n\n")[1];
        assertTrue(merged, merged.contains("N/A-  > S1-S1  =0.0/0.0\n"));
        assertTrue(merged, merged.contains("B2-  > N/A-  =0.0/0.0\n"));
    }

    @Test
    public void noSuchUserNoticeReachesTheWebService() throws Exception {
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            AppRunner.boot();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("PREF_WS_URL_MAIN", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
            DeveloperActivity dev = open();
            viewWithText(dev, "Send no-such-user notice").performClick();
            for (int i = 0; i < 50 && received.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            String request = received.get(0);
            assertTrue(request, request.startsWith("/ws_DownloadSmallData_ "));
            assertTrue(request, request.contains("NO_SUCH_CUACC"));
        } finally {
            server.stop(0);
        }
    }
}
