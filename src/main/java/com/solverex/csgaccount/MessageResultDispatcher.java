package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;

/**
 * Routes one downloaded result (pushed or fetched from the web service) to its store: a
 * single-part result goes to the completed-download buffer (DownloadManager), a part of a
 * multi-part result to DownloadPartDbHelper, whose part scan joins the parts once all are in.
 * The server's confirmation of an upload (msg_action s_confirmed / a_confirmed, the counterpart of
 * the d_confirmed the app sends for its downloads) is recorded as the upload's status instead, and
 * the server's answer to a sign-up key request (msg_action get_signup_key) is kept for GET_SIGNUP_KEY.
 */
class MessageResultDispatcher {

    /**
     * The tx identity (tx_type, tx_id, timestamps, download keys, DC url) is read from the tx
     * header; a header without tx_type is stored as "download". Returns 1 when the result was
     * handed to its store, -2 when there is no tx_id or nothing to store.
     */
    static int dispatch(String discriminator, String caller, Context context, Bundle extras, int resultCode,
                        ContentValues txHeader, String msgVer, JSONArray ja, String jaValue) {
        ContentValues values = new ContentValues(txHeader);
        String txId = values.getAsString("tx_id");
        String txType = values.getAsString("tx_type");
        if (txType == null || txType.isEmpty()) {
            txType = "download";
        }
        // the channel the result came by, shown in the inbox and sent back with the confirmation
        if (values.getAsString("got_msg_from") == null) {
            values.put("got_msg_from", discriminator);
        }
        if (txId == null || txId.isEmpty() || (ja == null && jaValue == null)) {
            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1",
                    " Ser " + caller + " no tx_id or no result to save",
                    "ResultCode:" + resultCode + " RAW:" + extras.getString("XMPP_RAW_MSG"),
                    true, 0L, values, discriminator, -9, -9);
            return -2;
        }
        String action = values.getAsString("msg_action");
        if ("s_confirmed".equals(action) || "a_confirmed".equals(action)) {
            if (AppState.logRef == null) {
                AppState.logRef = new MsgStatusDb(AppState.getAppContext());
            }
            // the copy confirmed: its tech (MSGING_TECH), its host (target_url_hostname, else the
            // channel the confirmation came by) and, for xmpp, its channel (ws_channel, "_main" for ws)
            String via = values.getAsString("MSGING_TECH");
            String host = values.getAsString("target_url_hostname");
            String channel = values.getAsString("ws_channel");
            int slot = "gcm".equals(via) ? -1 : channel == null || !channel.matches("\\d+") ? 0 : Integer.parseInt(channel);
            AppState.logRef.insertStatus("s_confirmed".equals(action) ? "HAS_SC" : "HAS_AC", false,
                    values.getAsString("s_common_tabname"), txId, host == null || host.isEmpty() ? discriminator : host,
                    slot, via, 0, 1, null, null, null);
            return 1;
        }
        if ("get_signup_key".equals(action)) {
            // the server's answer to REQ_SIGNUP_KEY (s_signup_key), read by GET_SIGNUP_KEY
            AppState.pendingBundle = AppLogger.valuesToBundle(values);
            return 1;
        }
        String dcUrl = values.getAsString("target_dc_url_address");
        String xmppDownloadKey = values.getAsString("xmpp_download_key");
        String serverDownloadKey = values.getAsString("server_download_key");
        String txTimestamp = values.getAsString("s_tx_timestamp");
        String txNanotime = values.getAsString("s_tx_nanotime");

        if (ja != null) {
            if (AppState.prefsRef == null) {
                AppState.prefsRef = new DownloadManager(AppState.getAppContext());
            }
            // marks the store in progress, as DownloadPartDbHelper does around the same call
            AppState.notifyOnError = true;
            AppState.prefsRef.storeIncoming(dcUrl, xmppDownloadKey, serverDownloadKey, txType, txId,
                    txTimestamp, txNanotime, values, msgVer, ja);
            AppState.notifyOnError = false;
        } else {
            // part number and total are read from s_part_num / s_total_part of the header
            new DownloadPartDbHelper(context).savePart(discriminator, xmppDownloadKey, serverDownloadKey,
                    txType, txId, txTimestamp, txNanotime, values, msgVer, jaValue);
            _MyService.setPulse(caller, true, 15000, 60000);
        }
        return 1;
    }
}
