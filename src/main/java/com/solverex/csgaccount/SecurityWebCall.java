/*
 * Builds one account security request for the MsgSenderService send pipeline and turns its outcome
 * into shared state. The constructor maps the client method name to an action and a method name,
 * and copies identity fields from the bundle into pendingValues and userValues. sendToServer turns
 * the raw reply into an internal code, and onResult turns the final result code into
 * AppState.commonResult, with a per-method iResult. This request never uses XMPP, and it toggles
 * AppState.useDefaultFormat around the send.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security request (validate, lost password, change password, change sign-up key, sign up,
 * register to / unregister from an org) sent through MsgSenderService; its outcome is published in
 * AppState.commonResult rather than returned.
 */
class SecurityWebCall extends MsgSenderService {
    /**
     * The language code and client note are accepted but not read here; an unrecognised method
     * leaves msgAction and methodName null and writes a team log entry, but the bundle is still
     * read.
     */
    SecurityWebCall(Context context, String strPvMethod, Bundle mBundle, String strPvLanguageCode, String strPvClientNote) {
        super("WebCallCuaccServer_unused", 0, true, false, null);
        isReady = false;
        sendPhaseOpen = true;
        safetyMode = true;
        custUrlDisabled = false;
        skipXmpp = true;
        this.context = context;
        this.msgKind = 2;
        this.pvMethod = strPvMethod;
        // Only some methods are renamed, for example "LOST_PW" sends action "s_lost_pw" with
        // method name "FORGOT_PASSWORD"; the last three reuse the client string for both fields.
        switch (strPvMethod) {
            case "VALIDATE_USER":
                this.msgAction = "VALIDATE_USER";
                this.methodName = "VALIDATE_USER";
                break;
            case "LOST_PW":
                this.msgAction = "s_lost_pw";
                this.methodName = "FORGOT_PASSWORD";
                break;
            case "CHANGE_PW":
                this.msgAction = "change_pw";
                this.methodName = "CHANGE_PASSWORD";
                break;
            case "CHANGE_SIGN_UP_KEY":
                this.msgAction = "change_signup_key";
                this.methodName = "CHANGE_SIGN_UP_KEY_METHOD";
                break;
            case "SIGN_UP":
            case "REGISTER_TO":
            case "UNREGISTER_FROM":
                this.msgAction = strPvMethod;
                this.methodName = strPvMethod;
                break;
            default:
                this.msgAction = null;
                this.methodName = null;
                String detail =" no such strPvMethod_ByClient : "+ this.pvMethod;
                new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", detail, " more data: none", true, 0L, null, "WS", -9, -9);
                break;
        }

        // Fields are read without defaults, so a key missing from the bundle leaves the matching
        // field null, because ContentValues.getAsString returns null for an absent key.
        pendingValues = AppLogger.bundleToValues(mBundle);
        cuAccount = pendingValues.getAsString("s_cuacc");
        orgCode = pendingValues.getAsString("s_orgcode");
        packageName = pendingValues.getAsString("package_name");
        versionCode = pendingValues.getAsString("version_code");
        appVersionName = pendingValues.getAsString("version_name");
        dataTag = pendingValues.getAsString("s_quest_num");

        userValues.put("s_cuacc", cuAccount);
        userValues.put("s_orgcode", orgCode);
        userValues.put("package_name", packageName);
        userValues.put("version_code", versionCode);
        userValues.put("version_name", appVersionName);
        // ticketTag is the key under which loadFieldData stores signingKey in userValues.
        ticketTag = "UserServerTicketId";
        urlSuffix = "";
        inProgress = false;
        sendAllowed = true;
        methodVersion = "1";
    }


    @Override
    protected boolean isBusy() {
        // Busy state comes from the shared AppState.formatChecked flag, not from anything held by
        // this request.
        return AppState.formatChecked;
    }

    @Override
    protected int sendToServer(String coupledPw, String fullUrl, String couple2, String couple3, String TXID, final int iResult, final JSONObject jsonObject,
                               String textData, final JSONArray jsonArray, String fileData){
        // A reply whose transaction id differs from this request's txId is rejected with -6 before
        // the result is looked at.
        if (!TXID.equals(this.txId)) return -6;
        if (iResult == -1) {
            AppLogger databaseHelper = new AppLogger();
            // Every failure is passed to defaultResult under the same label, whichever security
            // method was sent.
            return databaseHelper.defaultResult("WebRequestUserLostPw", curRowId, userValues,allFieldData, jsonArray);
        } else {
            // Both paths give the same code: 100000002 for an empty reply array and 100000001
            // otherwise, so jsonArray must be non-null here.
            if (curRowId < 0) {
                return jsonArray.length() == 0 ? 100000002 : 100000001;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("iResult", 0);
            bundle.putString("sResult", "Success");
            return jsonArray.length() == 0 ? 100000002 : 100000001;
        }
    }
    @Override
    protected void onResult(final int resultCode, int resultState, String detail, int transportCode) {
        // Each call replaces the shared bundle, so a reader sees only the latest outcome; a result
        // code not matched below leaves only msg_action in it.
        AppState.commonResult = new Bundle();
        AppState.commonResult.putString("msg_action", methodNameForJson);
        switch (resultCode) {

            case 1:

                // Success codes per method: 107 validate, 106 lost password, 120 change password,
                // 126 change sign-up key, 122 sign up and (un)register. An unknown method stores no
                // iResult but still stores "Success".
                switch (this.pvMethod) {
                    case "VALIDATE_USER":
                        AppState.commonResult.putInt("iResult", 107);
                        break;
                    case "LOST_PW":
                        AppState.commonResult.putInt("iResult", 106);
                        break;
                    case "CHANGE_PW":
                        AppState.commonResult.putInt("iResult", 120);
                        break;
                    case "CHANGE_SIGN_UP_KEY":
                        AppState.commonResult.putInt("iResult", 126);
                        break;
                    case "SIGN_UP":
                    case "REGISTER_TO":
                    case "UNREGISTER_FROM":
                        AppState.commonResult.putInt("iResult", 122);
                        break;
                }
                AppState.commonResult.putString("sResult", "Success");
                break;
            case -1:
            case 0:
                // Result codes -1 and 0 share the failure codes 109, 108, 125, 127 and 124, with
                // the server detail as the message.
                switch (this.pvMethod) {
                    case "VALIDATE_USER":
                        AppState.commonResult.putInt("iResult", 109);
                        AppState.commonResult.putString("sResult", detail);
                        break;
                    case "LOST_PW":
                        AppState.commonResult.putInt("iResult", 108);
                        AppState.commonResult.putString("sResult", detail);
                        break;
                    case "CHANGE_PW":
                        AppState.commonResult.putInt("iResult", 125);
                        AppState.commonResult.putString("sResult", detail);
                        break;
                    case "CHANGE_SIGN_UP_KEY":
                        AppState.commonResult.putInt("iResult", 127);
                        AppState.commonResult.putString("sResult", detail);
                        break;
                    case "SIGN_UP":
                    case "REGISTER_TO":
                    case "UNREGISTER_FROM":
                        AppState.commonResult.putInt("iResult", 124);
                        AppState.commonResult.putString("sResult", detail);
                        break;
                }
                break;
            // These transport and processing codes map to fixed values regardless of method: -2 to
            // -7, -21 to -9 and -22 to -8.
            case -2:
                AppState.commonResult.putInt("iResult", -7);
                AppState.commonResult.putString("sResult", detail);
                break;
            case -21:
                AppState.commonResult.putInt("iResult", -9);
                AppState.commonResult.putString("sResult", detail);
                break;
            case -22:
                AppState.commonResult.putInt("iResult", -8);
                AppState.commonResult.putString("sResult", detail);
                break;
        }
        // a transport failure overrides the result set above
        if (transportCode == -6) {
            AppState.commonResult.putInt("iResult", -9);
            AppState.commonResult.putString("sResult", detail);
        }
    }
    @Override
    protected void startWsSend() {
        // The flag cleared here is set again in onSendFinished only when notifyOnFinish is true.
        AppState.useDefaultFormat = false;
    }

    @Override
    protected void markSent(String TXID, String fullUrl, boolean xmppSent) {

    }

    @Override protected void onSendFinished(){
        if (notifyOnFinish) AppState.useDefaultFormat = true;
    }
    @Override
    protected void onNoServer() {

    }

    @Override
    protected boolean sendXmppPart(String TXID, String fullUrl, Context context, int iMsgPvCode2, String appRole, boolean sendXmpp, boolean sendGcm, String senRoute, String appXmppCommand, String couple1, String couple2, String couple3, Bundle mBundle, String dataField, String TXType_appXmppCommand) {
        // The XMPP step always reports false; skipXmpp is also set in the constructor.
        return false;
    }

    @Override
    protected void onSendStart() {
    }
    @Override
    protected JSONObject buildHeaderJson() {
        // The header is the base JSON plus an access key; if the put fails, the stack trace is
        // printed and the header is returned without the key.
        JSONObject froyoCore = buildBaseJson();
        try {
            froyoCore.put("AccessKey", "YOUR_ACCESS_KEY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return froyoCore;
    }

    @Override
    protected JSONObject buildParamsJson() {
        JSONObject njoParams = new JSONObject();
        try {
            // contactId is not set in this class, so ConID carries whatever the base sender holds.
            njoParams.put("Email", cuAccount);
            njoParams.put("ConID", contactId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return njoParams;
    }
    @Override
    protected void loadFieldData(){

        // userValues is refilled with fixed dash strings for the id and suffix keys; unlike the
        // constructor, s_orgcode is not written again here.
        userValues.put("org_skid", "--------");
        userValues.put("cuacc_skid", "--------");
        userValues.put("db_suffix", "----");
        userValues.put("xsact_suffix", "----");
        userValues.put("s_cuacc", cuAccount);
        userValues.put("package_name", packageName);
        userValues.put("version_code", versionCode);
        userValues.put("version_name", appVersionName);
        userValues.put(ticketTag, signingKey);
    }
    @Override
    protected ContentValues loadFromDb(Bundle inpBundle) {


        // Returning null means no stored row is read for this request.
        return null;
    }
}
