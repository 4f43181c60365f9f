/*
 * Sends a "d_confirmed" message carrying token and encrypted device id fields through the
 * MsgSenderService pipeline. The constructor fills missing account, org and package values with
 * "csgaccount" and writes them back into pendingValues, so later reads of the bundle values agree
 * with the fields. sendToServer logs and delegates failures and maps replies to internal codes.
 * onResult only writes app log lines, and most send hooks do nothing.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebSendDcRequest extends MsgSenderService {

    WebSendDcRequest(Context context, String strPvMethod, Bundle mBundle, String strPvLanguageCode, String strPvClientNote) {
        super("WebSendWsDc", 0, true, true, null);
        isReady = false;
        sendPhaseOpen = true;
        safetyMode = true;
        custUrlDisabled = true;
        this.context = context;
        this.msgKind = 1;
        this.pvMethod = strPvMethod;
        this.methodName = "";
        this.msgAction = "d_confirmed";

        // Each default is put back into pendingValues, so a bundle without "s_cuacc" ends up
        // holding "csgaccount"; the version fields get no default and may stay null.
        pendingValues = AppLogger.bundleToValues(mBundle);
        cuAccount = pendingValues.getAsString("s_cuacc");
        if (cuAccount == null) cuAccount = "csgaccount";
        pendingValues.put("s_cuacc", cuAccount);

        orgCode = pendingValues.getAsString("s_orgcode");
        if (orgCode == null) orgCode = "csgaccount";
        pendingValues.put("s_orgcode", orgCode);

        packageName = pendingValues.getAsString("package_name");
        if (packageName == null) packageName = "csgaccount";
        pendingValues.put("package_name", packageName);

        versionCode = pendingValues.getAsString("version_code");
        appVersionName = pendingValues.getAsString("version_name");

        dataTag = pendingValues.getAsString("s_quest_num");
        // dataTag is kept non-null, so later string use needs no null check.
        if (dataTag == null) dataTag = "";

        userValues.put("s_cuacc", cuAccount);
        userValues.put("s_orgcode", orgCode); //for table name
        userValues.put("package_name", packageName);
        userValues.put("version_code", versionCode);
        userValues.put("version_name", appVersionName);
        ticketTag = "InTicketId";
        urlSuffix = "";
        inProgress = true;
        sendAllowed = true;
        methodVersion = "1";
        fixedServer = false;
    }

    @Override
    protected int sendToServer(String coupledPw, String fullUrl, String couple2, String couple3, String TXID, final int iResult, final JSONObject jsonObject,
                               String textData, final JSONArray jsonArray, String fileData) {

        // A failed send is logged to the team log with the target from couple2 and the TXID, then
        // handled by defaultResult with the class's simple name as its label.
        if (iResult == -1) {
            String exceptionMsg = "Paaw error fail to send Ws DC to " + couple2 + " TXID: " + TXID + " Result txtAppName:" + iResult;
            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", exceptionMsg, "", true, 0L, new ContentValues(), "", -9, -9);
            AppLogger databaseHelper = new AppLogger();
            return databaseHelper.defaultResult(getClass().getSimpleName(), curRowId, userValues, allFieldData, jsonArray);
        } else {
            // Same mapping as the success path below: 100000002 for an empty reply array and
            // 100000001 otherwise; jsonArray must not be null.
            if (curRowId < 0) return jsonArray.length() == 0 ? 100000002 : 100000001;

            Bundle bundle = new Bundle();
            bundle.putInt("iResult", 0);
            bundle.putString("sResult", "Success");
            return jsonArray.length() == 0 ? 100000002 : 100000001;
        }
    }

    @Override
    protected void onResult(final int resultCode, int resultState, String detail, int transportCode) {
        // These values come from the original bundle, and a missing key is concatenated as the
        // text "null".
        String client_toast = pendingValues.getAsString("client_toast");
        String error_message = pendingValues.getAsString("error_message");
        String error_more_detail = pendingValues.getAsString("error_more_detail");
        switch (resultCode) {
            case 1:
                // A client_toast of "1" selects the multi-line message; result codes other than 1
                // and -1 log nothing.
                if ("1".equals(client_toast)) {
                    new AppState().addLogMessage("WebSendWsDc OK \n" + error_message + " - " + error_more_detail);
                } else {
                    new AppState().addLogMessage("WS:Send DC OK " + error_message + " - " + error_more_detail);
                }
                break;
            case -1:
                new AppState().addLogMessage("WebSendWsDc FAIL \n" + error_message + " - " + error_more_detail);
                break;
        }
    }

    @Override
    protected JSONObject buildHeaderJson() {
        return buildBaseJson();
    }

    @Override
    protected JSONObject buildParamsJson() {
        JSONObject njoParams = new JSONObject();
        try {
            njoParams.put("Email", cuAccount);

            njoParams.put("ConID", contactId);
            // A null token is not sent as a JSON null, because org.json removes the mapping when
            // put is given a null value.
            njoParams.put("TOKEN", pendingValues.getAsString("TOKEN"));
            njoParams.put("ENC_TOKEN", pendingValues.getAsString("ENC_TOKEN"));
            // the plain Android id is never sent, only the encrypted one
            njoParams.put("ANDROID_ID", "");
            njoParams.put("ENC_ANDROID_ID", pendingValues.getAsString("ENC_ANDROID_ID"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return njoParams;
    }

    @Override
    protected void loadFieldData() {
        // Rebuilds userValues with dash strings for the id and suffix keys and stores signingKey
        // under "InTicketId".
        userValues.put("org_skid", "--------");
        userValues.put("cuacc_skid", "--------");
        userValues.put("db_suffix", "----");
        userValues.put("xsact_suffix", "----");
        userValues.put("s_cuacc", cuAccount);
        userValues.put("s_orgcode", orgCode);
        userValues.put("package_name", packageName);
        userValues.put("version_code", versionCode);
        userValues.put("version_name", appVersionName);
        userValues.put(ticketTag, signingKey);
    }

    @Override
    protected boolean isBusy() {
        // Never reports busy, so the send is never held back by shared state.
        return false;
    }

    @Override
    protected ContentValues loadFromDb(Bundle inputBundle) {
        // No stored row is loaded; the request relies on the bundle values taken in the
        // constructor.
        return null;
    }

    @Override
    protected void onNoServer() {

    }

    @Override
    protected void onSendStart() {

    }

    @Override
    protected void startWsSend() {

    }

    @Override
    protected boolean sendXmppPart(String TXID, String fullUrl, Context context, int iMsgPvCode2, String appRole, boolean sendXmpp, boolean sendGcm, String senRoute, String appXmppCommand, String couple1, String couple2, String couple3, Bundle mBundle, String dataField, String TXType_appXmppCommand) {
        return false;
    }

    @Override
    protected void onSendFinished() {

    }

    @Override
    protected void markSent(String TXID, String XMPP_response, boolean sendXmppOrNot) {

    }
}
