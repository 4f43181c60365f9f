package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web-service side of the download path: saves the rows a web-service reply carried the same
 * way as a pushed message (MessageResultDispatcher), and sends delivery confirmations and
 * no-such-account notices back to the server through WebSendDcRequest.
 */
class WsMessageProcessor {

    /**
     * Saves the rows of a web-service reply. The tx identity comes from the header; textData is the
     * reply's s_msg_ver, rows the single-part result and fileData the raw part of a multi-part
     * one. Returns 1 when handed to the store, a negative code on error.
     */
    static int saveWsDownloadData(String TXID, String groupName, Context context, String caller, String TXType,
                                  JSONObject header, String textData, JSONArray rows, String fileData) {
        if (header == null) {
            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1",
                    " Ser " + caller + " ws download without tx header",
                    "TXID:" + TXID + " TXType:" + TXType + " group:" + groupName, true, 0L, null, "WS", -9, -9);
            return -2;
        }
        String msgVer = textData == null ? "msg_ver1" : textData;
        Bundle extras = new Bundle();
        extras.putString("XMPP_RAW_MSG", header.toString());
        extras.putString("strPushDownByXmppBrand", "ws");
        extras.putString("strSenderAccount", groupName);
        extras.putInt("intPushDownByXmppIndex", -1);
        ContentValues txHeader = AppLogger.removeNullValues(AppLogger.jsonToValues(header));
        return MessageResultDispatcher.dispatch("WS", caller, context, extras, 1, txHeader, msgVer, rows, fileData);
    }

    /**
     * Tells the server that the downloaded tx reached its client app. The row's DC url and host are
     * used when known, otherwise the server of the download service (the LAN one when isLan).
     * Returns true when the send was started.
     */
    static boolean sendDeliveryConfirm(boolean isLan, String dcUrl, String dcHostname, Context context,
                                       String xmppDownloadKey, String serverDownloadKey, String gotMsgFrom,
                                       String packageName, String cuacc, String contactId, String orgCode, String txId) {
        Bundle b = new Bundle();
        b.putString("package_name", packageName);
        b.putString("s_cuacc", cuacc);
        b.putString("s_contact_id", contactId);
        b.putString("s_orgcode", orgCode);
        // the sender gives the request a tx_id of its own, so the confirmed one travels as origin_tx_id
        b.putString("origin_tx_id", txId);
        b.putString("xmpp_download_key", xmppDownloadKey);
        b.putString("server_download_key", serverDownloadKey);
        b.putString("got_msg_from", gotMsgFrom);
        return sendDc(isLan, dcUrl, dcHostname, context, b);
    }

    /**
     * Tells the server that the account it sent to is not on this device. It goes out under the
     * app's own identity, with the missing account in the original_* fields.
     */
    static void sendNoSuchCuaccNotice(boolean isLan, String packageName, String contactId, String cuacc, String orgCode) {
        Bundle b = new Bundle();
        b.putString("original_packagename", packageName);
        b.putString("original_contact_id", contactId);
        b.putString("original_cuacc", cuacc);
        b.putString("original_orgcode", orgCode);
        b.putString("error_message", "NO_SUCH_CUACC");
        b.putString("error_more_detail", packageName + " " + orgCode + " " + cuacc + " " + contactId);
        sendDc(isLan, "", "", AppState.getAppContext(), b);
    }

    private static boolean sendDc(boolean isLan, String dcUrl, String dcHostname, Context context, Bundle b) {
        b.putString("TOKEN", AppState.pendingLabel);
        b.putString("ENC_TOKEN", AppState.pendingLabel);
        b.putString("ENC_ANDROID_ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        String serviceName = "ws_DownloadSmallData_";
        if (isLan) {
            b.putString("use_lan_server", "lan_");
            serviceName = "ws_UploadDownloadLanData_";
        }
        Bundle result = new WebSendDcRequest(context, "d_confirmed", b, "", "").sendMessage(serviceName, dcUrl, dcHostname);
        // 9 (pv_work_in_process): the request is on its way; the reply is only logged
        return result.getInt("iResult", 0) == 9;
    }
}
