/*
 * Sends an outgoing Bundle either over an XMPP connection (Smack) or as a Firebase Cloud Messaging
 * upstream message. dispatchMessage is the main entry: it checks connectivity, drops two
 * local-only serialX values, makes sure remote config is loaded, picks or keeps a server index in
 * AppState.selectedIndex, then routes indexX == -1 to sendViaGcm and anything else to sendViaXmpp.
 * Both send paths may first call prepareUserBundle, which checks the user against the
 * UserProfileDb held in AppState.serviceRef and writes extra fields into the same Bundle before it
 * is serialised. The static AppState fields selectedIndex, TrustedCert, gcmCount and
 * selectedRemote are read, and some written, across these calls, so their order matters.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The context field is only used for team logging; the send paths use the cont parameter passed to
 * each call.
 */
class MessageSender {

    // Function Send Message to XMPP or GCM server

    private Context context;

    // using in send data to gcm server
    private final String keyCategory = "category";
    /**
     * keyFrom, keyMessageId, keyMessageType and keyData name the top-level fields of the JSON
     * envelope built in sendViaXmpp; keyEncDataMain names the encrypted payload inside the data
     * object when system encryption is on.
     */
    private final String keyMessageType = "message_type";
    private final String keyFrom = "from";
    private final String keyMessageId = "message_id";
    private final String keyData = "data";
    private final String keyEncFpMain = "enc_fp_main"; // Fingerprint of the main data.
    private final String keyEncFpSpec = "enc_fp_spec";
    private final String keyEncDataSpec = "enc_data_spec";
    private final String keyEncDataMain = "enc_data_main";

    //**************** Constructor ************************************//
    MessageSender(Context context){this.context   = context;}
    //**************** End Constructor ********************************//

    private boolean prepareUserBundle(String msgTeam, Context cont, Bundle bun, String tableNameId, boolean setQueue, String appName, String cuAcc, String contactId, String orgCode) {

        // Read before any lookup so the failure logs below can report the action.
        String msgAction  = bun.getString("msg_action");

        // this package is for csgaccount message user must be csgaccount

        if ( "csgaccount".equals(appName) ) {
            // Reassigning these parameters changes only the lookup and the null checks further
            // down, not the caller's variables; with appName "csgaccount" cuAcc is never null, so
            // s_cuacc is not copied from the row.
            cuAcc   = "csgaccount";
            orgCode = "csgaccount";
        }

        // Check validation of outgoing bundle/message
        if(AppState.serviceRef == null)
            AppState.serviceRef = new UserProfileDb(AppState.getAppContext());

        // An empty ContentValues means no matching user, which is handled by the else branch as an
        // invalid user.
        ContentValues contactRow = AppState.serviceRef.findUser(true, "XMPP_Function.FindAndAddUserConfig MsgAction:" + msgAction, 0, appName, null, cuAcc, orgCode, contactId );

        // Check validation of outgoing bundle/message

        if ( contactRow.size() > 0 ) {

            String contact_id   = contactRow.getAsString("s_contact_id");
            String rowCuAcc     = contactRow.getAsString("s_cuacc");
            String rowOrgCode   = contactRow.getAsString("s_orgcode");

            // The signing check applies only to queued sends for rows whose account is not
            // "csgaccount"; a null or empty secure_key logs and rejects the message.
            if ( setQueue && !"csgaccount".equals(rowCuAcc)) {

                boolean canSend = false;
                String userSecureCode = contactRow.getAsString("secure_key");

                if (userSecureCode != null && !userSecureCode.isEmpty())
                    canSend = true;

                if (!canSend) {
                    new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1",
                            msgTeam + " XMPP_func user not signed : " + appName + " - " + contact_id + " - " + rowCuAcc,
                            "More :  MsgAction : " + msgAction, true,
                            0, new ContentValues(), "", -9, -9);

                    return false;
                }

            }

            String tableID_Val = "N/A";

            if (tableNameId != null) {

                // tableNameId names a column of the contact row; its value goes out as TicketId,
                // and "N/A" is used when tableNameId is null or that column is null or missing.
                tableID_Val = contactRow.getAsString(tableNameId);

                tableID_Val = tableID_Val == null ? "N/A" : tableID_Val;

            }

            bun.putString("TicketId", tableID_Val);
            bun.putString("package_name", appName);

            // maybe other method of sending msg has set these.

            if (contactId == null) {

                // The bundle key is written only when the caller passed no contactId, so a
                // caller-given id in the bundle is left as it is.
                if (contact_id != null)
                    bun.putString("s_contact_id", contact_id);

            }

            if (cuAcc == null) {

                if (rowCuAcc != null)
                    bun.putString("s_cuacc", rowCuAcc);
            }

            if (orgCode == null) {

                if (rowOrgCode != null)
                    bun.putString("s_orgcode", rowOrgCode);

            }

        }  else  {

            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1",
                    msgTeam + " XMPP_func invalid user : " + appName + " / " + orgCode + " / " + cuAcc,
                    "More :  MsgAction : " + msgAction, true,
                    0, new ContentValues(), "", -9, -9);

            return false;
        }

        return true;

    }

    /**
     * Returns true only when the stanza was handed to the connection; a rejected user, a missing
     * connection, a send exception or selectedRemote other than 1 all give false.
     */
    private boolean sendViaXmpp(boolean onlyToLastConnectedServer, boolean setLastSelectedIndex, String msgTeam, String serialX, int indexX, String forceServer, int spare,
                                boolean setQueue, boolean getAdditional, String appName, String cuAcc, String contactId, String orgCode,
                                String androidId, Context cont, String msgTypeId, String serialNo, Bundle bun, String tableNameId) {

        // Gets the fcm token, picks the remote index, waits for startup and checks the xmpp login result,
        // then validates the user, builds the fingerprinted (and optionally encrypted) message and
        // sends it; the result tells whether it was sent.

        String androidGCMToken = _MyService.getFcmToken("Smack_Send", cont);

        androidGCMToken.isEmpty();

        int indexLastSelected = -1;

        int remoteIndex;

        if (AppState.selectedIndex >= 0)
            indexLastSelected = AppState.selectedIndex;

        // The last selected index is used only when setLastSelectedIndex is false and one exists;
        // e.g. selectedIndex 2 with setLastSelectedIndex false gives remoteIndex 2, and a spare of
        // 1 would make it 3. Callers in this class always pass spare -1.
        if (setLastSelectedIndex || indexLastSelected < 0)
            remoteIndex = indexX;
        else
            remoteIndex = indexLastSelected;

        if (spare > -1 )
            remoteIndex += spare;

        AppState.getRemoteName(onlyToLastConnectedServer, remoteIndex);

        if (AppState.TrustedCert == null)
            AppState.TrustedCert = false;
        boolean trustedCert = AppState.TrustedCert;

        // Polls waitForStartup for up to 30 seconds and stops as soon as it returns false; while
        // it keeps returning true the loop runs the full 30 seconds with no sleep.
        long timeNow = System.currentTimeMillis();
        // avoid not yet connect (during start of app.)
        while (System.currentTimeMillis() <= timeNow + (30*1000)) {
            if (!_My_Background.waitForStartup())
                break;
        }

        // Only selectedRemote == 1 leads to a send; any other value takes the failure branch that
        // counts the missed send.
        if (AppState.selectedRemote == 1) {

                AppLogger.logDebug("XMPP_Func", "----- send data msgAction:" + serialX + " xmppxxxx");

                if (!trustedCert)
                    PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).getInt("PREF_YOUR_REMOTE_XMPP_INDEX", -1);

                // Check validation of outgoing bundle/message

                if ( (setQueue || getAdditional) && !prepareUserBundle(msgTeam, cont, bun, tableNameId, setQueue, appName, cuAcc, contactId, orgCode) )
                    return false;

                // Without a caller serial, the current time in milliseconds becomes the
                // transaction serial.
                String txSerial = serialNo;
                if (txSerial == null) {
                    txSerial = String.valueOf(System.currentTimeMillis()).trim();
                }

                String _tx_timestamp = bun.getString("s_tx_timestamp");
                String _tx_nanotime = bun.getString("s_tx_nanotime");

                String packettypeid  = "none";
                if ( msgTypeId != null )
                    packettypeid = msgTypeId;

                // Example: msgTypeId null, cuAcc "a1", orgCode "o1", txSerial "12345" gives
                // "none-a1-o1:12345"; a null cuAcc or orgCode appears as the text "null". This id
                // is used both as message_id and as the stanza id.
                String req_Listen = packettypeid + "-" + cuAcc + "-" + orgCode + ":" + txSerial;

                JSONObject msg_Json_data = new JSONObject();
                JSONObject msg_Json_Raw = new JSONObject();

                try {
                    // Bundle.getString returns null for non-String values, and org.json drops a
                    // key put with null, so only String entries reach the JSON; fields added by
                    // prepareUserBundle are included because it ran first.
                    for (String key : bun.keySet()) {
                        msg_Json_data.put(key, bun.getString(key));
                    }
                } catch (JSONException e) {e.printStackTrace();}

                try {
                    msg_Json_Raw.put(keyFrom, androidGCMToken);
                    msg_Json_Raw.put(keyMessageId, req_Listen);
                    msg_Json_Raw.put(keyMessageType, "");
                    msg_Json_Raw.put(keyData, msg_Json_data);
                } catch (JSONException e) { e.printStackTrace();}

                msg_Json_Raw.toString();

                // Apply SHA-256.
                String fingerprinted = AppLogger.hash(msg_Json_data.toString(), "SHA-256", "UTF-8");

                // Encrypt the fingerprint.
                AppLogger appLib = new AppLogger();
                // The SHA-256 fingerprint is always over the plain data JSON, even when the data
                // itself is later replaced by its encrypted form; the encrypted result passes
                // through EncodedData before use.
                EncodedData.store(appLib.encryptWithKey(fingerprinted, ConfigStrings.getSecondaryKey(), ConfigStrings.getPrimaryKey(), 1024));

                String enc_fp_main = EncodedData.retrieve();

                String enc_system = null; // for system encrypted data in json format.

                // Check preferences to know if user enable system encryption
                SettingsStore appSettings = new SettingsStore(cont);
                boolean activeEncryption = appSettings.getBoolean("active_sys_enc", false);

                if ( activeEncryption ) {

                    // Encrypt the message data.
                    appLib = new AppLogger();
                    EncodedData.store(appLib.encryptWithKey(msg_Json_data.toString(), ConfigStrings.getSecondaryKey(), ConfigStrings.getPrimaryKey(), 2048));

                    enc_system = EncodedData.retrieve();
                }

                // With system encryption on, the data object is replaced by a smaller one holding
                // the ids, timestamps and the encrypted full data; any of these that is null is
                // left out by org.json.
                if (activeEncryption) {

                    // Prepare new JSON format for encrypt.
                    JSONObject enc_msg_Json_data = new JSONObject();

                    try {
                        enc_msg_Json_data.put("s_contact_id", contactId);
                        enc_msg_Json_data.put("s_cuacc", cuAcc);
                        enc_msg_Json_data.put("s_orgcode", orgCode);
                        enc_msg_Json_data.put("tx_id", txSerial);
                        enc_msg_Json_data.put("s_tx_timestamp", _tx_timestamp);
                        enc_msg_Json_data.put("s_tx_nanotime", _tx_nanotime);
                        enc_msg_Json_data.put(keyEncDataMain, enc_system);

                        msg_Json_Raw.put(keyData, enc_msg_Json_data);

                    } catch (JSONException e) { e.printStackTrace(); }


                }

                try {
                    // The encrypted fingerprint sits at the top level in both modes, beside data.
                    msg_Json_Raw.put(keyEncFpMain, enc_fp_main);

                } catch (JSONException e) { e.printStackTrace();}

                // Sent over the remote's connection to its XMPP domain; false when it cannot connect.
                XMPPConnection connection = ConnectionManager.getInstance().getConnection(remoteIndex);
                // A missing connection returns false without touching the per-remote queue
                // counter.
                if (connection == null)
                    return false;

                try {
                    // Addressed to the bare domain JID of the chosen server, with the whole JSON
                    // envelope as the chat body.
                    org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
                            JidCreate.domainBareFrom(ConnectionManager.getInstance().getServerName(remoteIndex)), msg_Json_Raw.toString());
                    message.setStanzaId(req_Listen);
                    message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
                    connection.sendStanza(message);
                } catch (Exception e) {
                    // Any failure while building the JID or sending is logged with serialX and
                    // turned into false.
                    AppLogger.logDebug("XMPP_Func", "send FAIL msgAction:" + serialX + " " + e);
                    return false;
                }

            return true;

        } else {

            // remote access fail

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            // Counts failed sends per remote index in default preferences; e.g. remoteIndex 0 uses
            // key "UPxmpp0HAS_Q", going from 3 to 4.
            String databaseName = "xmpp" + remoteIndex + "HAS_Q";
            int currentqueue = prefs.getInt("UP" + databaseName, 0);
            currentqueue++;
            prefs.edit().putInt("UP" + databaseName, currentqueue).apply();

            AppLogger.logDebug("XMPP_Func", "--------- send data FAIL msgAction:" + serialX + "  intXmppLoginResult xmppxxxx");

            return false;
        }

    }//sendViaXmpp

    /**
     * Returns false only when prepareUserBundle rejects the message; otherwise the FCM send is
     * handed off and true is returned without any delivery result.
     */
    boolean sendViaGcm(String msgTeam, String serialX, boolean setQueueData, boolean setQueue, boolean getAdditional, String appName, String cuAcc, String contactId, String orgCode,
                              Handler handler, Context cont, String typeMsg, String msgTypeId, String serialNo, Bundle bun, String tableNameId ){

        // The upstream destination is this sender id followed by "@gcm.googleapis.com".
        String from_GCMServer   = cont.getString( R.string.gcm_defaultSenderId );

        // Check validation of outgoing bundle/message

        if ( setQueue || getAdditional ) {

            if ( !prepareUserBundle(msgTeam, cont, bun, tableNameId, setQueue, appName, cuAcc, contactId, orgCode) )
                return false;

        }
        // Check validation of outgoing bundle/message

        // Send message.

        bun.putString("Hwid", AppState.getHwId(false, cont));

        String last_gcm_remote = "";

        // Empty unless a server index has been selected, in which case the host of that index is
        // sent along.
        if (AppState.selectedIndex >= 0)
            last_gcm_remote = AppState.getRemoteHost(false, AppState.getAppContext(), false, AppState.selectedIndex);

        bun.putString("LAST_XMPP_CONNECT_SERVER", last_gcm_remote);

        long timeNow = System.currentTimeMillis();

        if (serialNo == null)
            String.valueOf(timeNow).trim();

        // Two random numbers 0–999 are concatenated, e.g. 7 and 42 give "742"; with msg_action
        // "sync", msgTypeId null, cuAcc "a1" and orgCode "o1" the final id is
        // "sync-none-a1-o1:742".
        String message_id = String.valueOf((int)(Math.random() * 1000)).trim();
        message_id += String.valueOf((int)(Math.random() * 1000)).trim();

        String idPrefix;
        if (msgTypeId != null )
            idPrefix = msgTypeId + "-";
        else
            idPrefix = "none-";

        String msgAction = bun.getString("msg_action");

        if (msgAction == null)
            msgAction = "MsgAction";

        message_id = msgAction + "-" + idPrefix + cuAcc + "-" + orgCode + ":" + message_id;

        SharedPreferences prefs    = PreferenceManager.getDefaultSharedPreferences(cont);

        RemoteMessage.Builder gcmBuilder = new RemoteMessage.Builder(from_GCMServer+"@gcm.googleapis.com").setMessageId(message_id);

        String table = null;
        int bundlesize = 0;

        // Every bundle key, including Hwid and LAST_XMPP_CONNECT_SERVER added above, becomes FCM
        // data; non-String or null values are sent as empty strings.
        for (String key : bun.keySet()) {

            String value = bun.getString(key);

            if (value == null)
                value = "";

            // checks for potential msgAction
            if ("msg_action".equals(key))
                msgAction  = value;
            // checks for potential tablename. used to help fetching tablename incase msgaction is null.
            if ("s_common_tabname".equals(key))
                table = value;

            // guide:: each message sent always bundled as data to xmpp server
            // rough estimate of the fcm data size limit
            bundlesize += (key.length() + value.length());

            gcmBuilder.addData(key, value);
        }

        // The size is the sum of key and value character counts; e.g. 100 keys averaging 36
        // characters give 3600, which is only logged, and the message is still sent.
        if (bundlesize > 3500) {

            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1",
                    msgTeam + " GCM. msg len exceed 4K(data size " + String.valueOf(3500) + ").",
                    "More :  MsgAction : " + msgAction
                            + " Msg : ", true,
                    0, new ContentValues(), "", -9, -9);
        }

        if (msgAction == null) {

            if (table == null || table.isEmpty())
                table = "No Table";

            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1",
                    msgTeam + "jdoe GCM. msg invalid.",
                    "More : No msg action  Table : " + table + " msg : ", true,
                    0, new ContentValues(), "", -9, -9);

        }

        prefs.getBoolean("PREF_USE_NEW_UPLOAD", false);

        // Upstream send is queued by Firebase; nothing here waits for or checks delivery.
        FirebaseMessaging.getInstance().send(gcmBuilder.build());

        AppLogger.logDebug("XMPP_Func", "newupload FCM send TableName:" + table + " " + System.currentTimeMillis());

        // The handler, when given, receives a Message whose obj is Boolean true right after the
        // send is queued.
        if (handler != null) {
            Message mm = new Message();
            mm.obj = true;

            handler.sendMessage(mm);
        }

        return true;

    }

    /**
     * With a null androidId nothing is sent and false is returned; otherwise it always sends over
     * XMPP with setLastSelectedIndex true and getAdditional true, so the user check runs on every
     * request and typeMsg is used as the message type id.
     */
    boolean sendXmppRequest(boolean useLastConnectedServer, String msgTeam, String serialX, Context cont, int indexX, String forceServerId,
                                    boolean setQueue, boolean getAdditional, String appName, String cuAcc, String contactId,
                                    String orgCode, String androidId, String serialNo, Bundle bun, String tableNameId, String typeMsg){

        boolean sendRC = false;

        if (androidId != null) {
            // Send xmpp msg to remote 1
            sendRC  = sendViaXmpp(useLastConnectedServer, true, msgTeam, serialX, indexX, forceServerId, -1, setQueue,
                    true, appName, cuAcc, contactId, orgCode, androidId, cont, typeMsg, serialNo, bun, tableNameId);

        }

        if ( sendRC ) {

            return true;

        } else {

            return false;

        }

    }

    /**
     * Checks run in order: network, local-only serialX, remote count, certificate or server index,
     * then the route by indexX; the first failing check returns false without sending.
     */
    boolean dispatchMessage(boolean onlyToLastConnectedServer, boolean setLastSelectedIndex, String msgTeam, String serialX, Context cont,
                                    int indexX, String forceServerId, boolean setQueue, boolean getAdditional, String appName, String cuAcc, String contactId,
                                    String orgCode, String serialNo, Bundle bun, String tableNameId, String typeMsg){

        ConnectivityManager cm = (ConnectivityManager) AppState.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;

        if (cm != null)
            netInfo = cm.getActiveNetworkInfo();

        boolean gotInternet = false;

        if (netInfo != null && netInfo.isConnected()) {
            gotInternet  = true;

        }

        if (!gotInternet)
            return false;

        // no need to send these msg to outside server.

        switch (serialX) {

            // These actions are answered locally and never leave the device.
            case "get_server_addr":
                return false;

            case "GET_ACCOUNT_HWID_FROM_SERVER":
                return false;

        }

        // Remote config is refreshed once when no remotes are known; if gcmCount is still 0
        // afterwards there is nowhere to send.
        if ( AppState.gcmCount == 0 ) {
            AppState.refreshRemoteConfig(cont, false);
        }

        if ( AppState.gcmCount == 0 )
            return false;

        // Sending only to the last connected server requires TrustedCert to be set and true; this
        // branch leaves selectedIndex unchanged.
        if ( onlyToLastConnectedServer ) {

            if ( AppState.TrustedCert == null )
                return false;
            else {
                if (!AppState.TrustedCert)
                    return false;
            }

        } else {

            // The stored index is kept unless none is set or indexX is -3, which forces a new
            // random pick.
            if ( AppState.selectedIndex != -1 && indexX != -3 ) {

                AppLogger.logDebug("XMPP_Function", "use last index " + AppState.selectedIndex);

            } else {

                // Example: Math.random() 0.73 gives 7, and with gcmCount 3 the new index is 7 % 3
                // = 1.
                AppState.selectedIndex   = (int)(Math.random() * 10) % AppState.gcmCount;

                AppLogger.logDebug("XMPP_Function", "get new random XMPP server index " + AppState.selectedIndex);

            }

        }

        // indexX -1 selects FCM with no handler; any other value goes to XMPP with a null
        // androidId.
        if (indexX == -1) {

            bun.getString("s_common_tabname");

            // beginning of GCM sent data.
            return sendViaGcm( msgTeam, serialX, false, setQueue, getAdditional, appName, cuAcc, contactId, orgCode,
                    null, cont, null, typeMsg, serialNo, bun, tableNameId);

        }  else {

            // beginning of xmpp sent data.
            return sendViaXmpp(onlyToLastConnectedServer, setLastSelectedIndex, msgTeam, serialX, indexX, forceServerId, -1, setQueue,
                    getAdditional, appName, cuAcc, contactId, orgCode, null, cont, typeMsg, serialNo, bun, tableNameId);

        }

    }

}
