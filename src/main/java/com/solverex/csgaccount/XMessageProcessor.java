/*
 * Decodes one incoming push message given as JSON text, checks it and hands its result to
 * MessageResultDispatcher. processMessage parses the message into ContentValues and merges in the
 * nested Result_tx_header object. It stops with a team log entry when the JSON, the result code or
 * the result value is missing. Multi-part messages arriving with push index -1 outside system
 * tables are only appended to a record in shared preferences. Otherwise a single-part result is
 * parsed into a JSONArray, a multi-part one is passed on as raw text, and both go out with a
 * Bundle of push context.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class XMessageProcessor {
    private Context context= null;
    private final String logTag= "XMsgProcess";
    private String pushDownBrand;
    private static String talkWithAccount;
    private boolean testerMsg= false;
    private String rawMessage;
    private int pushDownIndex;
    private String senderAccount= null;

    XMessageProcessor( Context context) {
        this.context= AppState.getAppContext();
    }

    /**
     * discriminator is only passed through to the dispatcher. Each call overwrites the instance
     * fields, so a processor holds the values of its latest message.
     */
    void processMessage( String discriminator, String XmppSenderAccount,  int pushDownByXmppIndex, String pushDownByXmppBrand, String message) {

        senderAccount= XmppSenderAccount;

        SharedPreferences prefManager= PreferenceManager.getDefaultSharedPreferences( AppState.getAppContext());
        pushDownIndex= pushDownByXmppIndex;
        rawMessage= message;
        pushDownBrand= pushDownByXmppBrand;

        // Both hardware ids serve only in rowHeader, the prefix of every team log row written
        // below.
        String sHW1= AppState.getHwId( false, context);
        String sHW2= AppState.getHwId( true, context);
        // The saved token is read from preferences only while the shared label is empty, and later
        // calls reuse it.
        if (AppState.pendingLabel.isEmpty()) {
            AppState.pendingLabel= prefManager.getString( "PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
        }
        if (AppState.pendingLabel.isEmpty()) {
            AppLogger.logDebug( logTag, "sTokenSaved=N_A");
        }
        // A stored failure marker in the token triggers another token request from _MyService.
        if (AppState.pendingLabel.contains( "?failtogetgcmtoken")) {
            _MyService.getFcmToken( "u1", AppState.getAppContext()).isEmpty();
        }
        // Built before the null check, so a null message shows as "null" here.
        String rowHeader= " HW:" + sHW1  + "---" + sHW2  + " Token:" + AppState.pendingLabel + " raw message:" + rawMessage;
        if (null == rawMessage) {
            rawMessage= "";
        }
        // Messages containing this marker are stored whole under PREF_TEST_RESULT.
        if (rawMessage.contains("pengtest")) {
            AppLogger.logDebugResult( logTag, rawMessage, true);
            prefManager.edit().putString( "PREF_TEST_RESULT", rawMessage).apply();
        }
        JSONObject msg= null;
        // A parse failure leaves msg null, which is logged with codes -9, -9 before returning.
        try {
            msg = new JSONObject( rawMessage);
        } catch (JSONException  ee) {
            ee.printStackTrace();
        }
        if (msg == null) {
            String sTeam= "msg_team_1";
            new AccountSyncHelper().writeTeamLog( false, context, true, sTeam, "Ser Dear JSON is null in msg." , rowHeader + " message:" + message, true, 0L, null, "GCM", -9, -9);
            return;
        }
        ContentValues ctJSON= AppLogger.jsonToValues( msg);
        String sTestChatServer= ctJSON.getAsString("use_lan_server");
        // When use_lan_server is "lan_" in any letter case, the TEST_CHAT value, or "NULL" if it
        // is absent, is saved as the test result.
        if ((null != sTestChatServer) &&   sTestChatServer.equalsIgnoreCase("lan_")) {
            String sTestResult= ctJSON.getAsString("TEST_CHAT");
            if (sTestResult == null) {
                sTestResult= "NULL";
            }
            AppLogger.logDebugResult( logTag, sTestResult, true);
            prefManager.edit().putString( "PREF_TEST_RESULT", sTestResult).apply();
        }

        ContentValues ctv= AppLogger.removeNullValues( ctJSON);

        String sTableName= ctv.getAsString("s_common_tabname");
        if (sTableName== null) {
            sTableName= "";
        }
        String partNum= ctv.getAsString("s_part_num");
        if (partNum == null) {
            partNum= "";
        }
        // Reset on every call because the field outlives the call; any tester_msg value, even an
        // empty one, turns on the tester logs.
        testerMsg=false;
        if (null != ctv.getAsString("tester_msg")) {
            testerMsg= true;
        }

        String sTxHeader= ctv.getAsString("Result_tx_header");
        if (sTxHeader == null) {
            sTxHeader= "";
        }
        // cvResult starts as a copy of the message fields. When the header text fails to parse,
        // for example the empty default "", the error is logged with code -22 and processing
        // continues with that copy.
        ContentValues cvResult= new ContentValues(ctv);
        try {
            JSONObject jtax= new JSONObject( sTxHeader);
            final ContentValues cvTxheader= AppLogger.jsonToValues( jtax);
            if (testerMsg) {
                new AccountSyncHelper().sendTeamLog( context, "gcm_tester_1", "get jsonHeader... OK", "" , true);
            }
            cvResult= AppLogger.mergeValues( ctv, cvTxheader);
        } catch (JSONException e) {
            String msgTX= "Ser TXHEADER Exception error .";
            String sTeam= "gcm_team_1";
            new AccountSyncHelper().writeTeamLog( false, context, true, sTeam, msgTX , rowHeader + " txHeader:" + sTxHeader + " message:" + message, true, 0L, ctv, "GCM", -22, 0);
        }
        String sMsgVer= ctv.getAsString( "s_msg_ver");
        if (sMsgVer == null) {
            sMsgVer= "msg_ver1";
        }
        ctv.getAsString("s_function");
        String sJAValue= ctv.getAsString(  "ResultValue");
        if (sJAValue == null) {
            sJAValue= "";
        }
        ctv.remove( "ResultValue");

        ctv.getAsString(  "ErrorCode");
        ctv.getAsString(  "ErrorMsg");
        // Without ResultCode the message is logged with its tx_id and dropped. An empty code
        // counts as 0, and any non-numeric text makes Integer.parseInt throw NumberFormatException
        // out of this method.
        String sResultCode= ctv.getAsString( "ResultCode");
        int iResultCode;
        if (null == sResultCode) {
            String sPrevTxId= "not found";
            if (  null !=  cvResult) {
                sPrevTxId= cvResult.getAsString("tx_id");
            }
            String msgTX= "No result txtAppName from server.";
            String sTeam= "msg_team_1";
            new AccountSyncHelper().writeTeamLog( false, context, true, sTeam, msgTX , rowHeader + " TXID:" + sPrevTxId + " message:" + message, true, 0L, cvResult, "GCM", -9, -9);
            return;
        } else {
             if (sResultCode.isEmpty()) {
                 sResultCode= "0";
             }
            iResultCode = Integer.parseInt(sResultCode);
        }
        // An empty ResultValue ends processing after a -9 log entry.
        if (sJAValue.isEmpty()) {
            String sTeam= "gcm_team_1";
            new AccountSyncHelper().writeTeamLog( false, context, true,  sTeam, " NULL or empty JA VALUE" , rowHeader + " message:" + message, true, 0L,  cvResult, "GCM", -9, 0);
            return;
        }
        if (null == cvResult) {
            String sTeam=  "gcm_team_1";
            new AccountSyncHelper().writeTeamLog( false, context, true,  sTeam, " NULL TxHeader"  , rowHeader + " message:" + message, true, 0L,  cvResult, "GCM", -9, 0);
            return;
        }
        // These header fields only build the ignored-message record below.
        ContentValues txHeader= AppLogger.removeNullValues(cvResult);
        txHeader.getAsString( "msg_action");
        String sPackageName= txHeader.getAsString("package_name");
        String sCuacc= txHeader.getAsString("s_cuacc");
        String sOrgCode= txHeader.getAsString("s_orgcode");
        String sQuest= txHeader.getAsString("s_quest_num");
        String sDt= txHeader.getAsString("s_save_timestamp_upd_edit");
        // Multi-part messages without a push index are only recorded as ignored.
        if (pushDownIndex == -1 &&  (!partNum.isEmpty() ) && !AppState.isSystemTable( sTableName, false)) {
          SharedPreferences prefMgr= PreferenceManager.getDefaultSharedPreferences( AppState.getAppContext());
          String oldString= prefMgr.getString( "PREF_IGNORED_GCM_MSG", "");
            if (null == oldString) {
                oldString= "";
            }
             // Example entry: table orders, quest 5, timestamp t, account a, org o and package p
             // give "[T orders;Q 5;S t;WHO a;o;p]". A new entry goes in front of the old text, and
             // an entry already present leaves the text unchanged. The result is cut to its first
             // 10000 characters, so the oldest entries are lost first.
             String fullName ="[T " + sTableName + ";Q " + sQuest + ";S " + sDt + ";WHO " + sCuacc + ";" + sOrgCode  + ";" + sPackageName + "]";
            // Every occurrence of the package prefix is dropped from the entry before the
            // duplicate check.
            fullName= fullName.replace( "com.solverex.", "");
            if (!oldString.contains( fullName)) {
                fullName += oldString;
            } else {
                fullName= oldString;
            }
            if (fullName.length() > 10000) {
                fullName= fullName.substring(0,10000);
            }
            prefMgr.edit().putString( "PREF_IGNORED_GCM_MSG", fullName).apply();
          return;
        }

        // A code of 1 means success. For any code other than 1 and -1, a value other than "[]" is
        // logged as a mismatch, e.g. code 0 with "[{...}]". Processing continues in every case.
        if (iResultCode == 1) {
            if (testerMsg) {
                new AccountSyncHelper().sendTeamLog( context, "gcm_tester_1", "get RESULT_CODE_SUCCESS... OK", "" , true);
            }
        } else if (iResultCode != -1){
            if (! sJAValue.equals("[]")) {
                AppState app= new AppState();
                app.addLogMessage( " Why RESULT_CODE = " + sResultCode + " but has  JA Result ");
                if (testerMsg) {
                    new AccountSyncHelper().sendTeamLog( context, "gcm_tester_1", " get RESULT_CODE == 0 but has JSON...", "", true);
                }
            }
        }
        JSONArray       jaArray= new JSONArray();
        // Only single-part values are parsed here; text such as "abc" sends a tester log and a
        // -999 team log, then returns.
        if (partNum.isEmpty()) {
            boolean fail= false;
            try {
                jaArray= new JSONArray(sJAValue);
            } catch (JSONException e) {
                new AccountSyncHelper().sendTeamLog(  context,  "gcm_tester_1", "XMPP_MassageProcessing .. JA Error...", "JA Value :" + sJAValue , true);
                jaArray= null;
                fail= true;
            }
            if (null == jaArray) {
                String msgTX= "RAW :" + sJAValue;
                String sTeam= "msg_team_1";
                new AccountSyncHelper().writeTeamLog( false, context, true,  sTeam, " Paaw DownLoad sJSON == null " + " XMPP_MessageProcessing  " , msgTX, true, 0L,  txHeader, "XMPP", -999, 0);
                fail= true;
            }
            if (fail) {
                return;
            }
        }

        // Push context for the dispatcher; strTalkWithXmppAccount comes from the static field
        // shared by all processors.
        Bundle bundle= new Bundle();
        bundle.putString( "XMPP_RAW_MSG", rawMessage);
        bundle.putString( "strPushDownByXmppBrand", pushDownBrand);
        bundle.putString( "strTalkWithXmppAccount", talkWithAccount);
        bundle.putString( "strSenderAccount", senderAccount);
        bundle.putInt( "intPushDownByXmppIndex", pushDownIndex);
        bundle.putBoolean( "boolTesterMsg", testerMsg);

        // A saved remote index, when not -1, is looked up through SmackConnConfig.getHost.
        int iDatum= prefManager.getInt("PREF_YOUR_REMOTE_XMPP_INDEX", -1);
        if (-1 != iDatum) {
            SmackConnConfig xmppMgr= SmackConnConfig.getInstance();
            xmppMgr.getHost( iDatum);
        }
        // A single part goes on as the parsed array with a null string. A multi-part piece goes on
        // as the raw ResultValue text with a null array, so parts are not joined here.
        if (partNum.isEmpty()) {
            MessageResultDispatcher.dispatch( discriminator, "XMPP_MessageProcessing.SinglePartResult", AppState.getAppContext(), bundle,  iResultCode, txHeader, sMsgVer, jaArray, null);
        } else {
            MessageResultDispatcher.dispatch( discriminator, "XMPP_MessageProcessing.MultiPartResult", AppState.getAppContext(), bundle,  iResultCode, txHeader, sMsgVer, null, sJAValue);
        }
    }
}
