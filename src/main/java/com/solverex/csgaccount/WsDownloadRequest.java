/*
 * Runs a download through WsDownloadService and hands the reply to WsMessageProcessor for storage.
 * The constructor resolves account, org and package from the stored values or from the given user
 * ids, then builds appFullUrl from the server address, a method path and msgValue. callWebService
 * sorts the reply: a failure goes to defaultResult, an empty array marks the request cancelled,
 * and a missing header gives -2. Any other reply is recorded in preferences, updates
 * AppState.lastCheckTime for some commands and is saved. writeResult only logs.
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

class WsDownloadRequest extends WsDownloadService {
    private final String logTag;

    /**
     * cvInDB becomes userValues directly and must be non-null, because values are read from it at
     * once.
     */
    WsDownloadRequest(Context context, String appXmppCommand, String xmppGroupName, String appName, ContentValues cvUserIds, ContentValues cvInDB, String cuAddress, String TXID, String TXType, String couple1, String couple2, String couple3, String msgValue, String rData) {
        super(0, appXmppCommand, cuAddress, xmppGroupName, appName, TXID, TXType, couple1, couple2, couple3, msgValue, rData);
        logTag = "WebDownloadData";
        this.context = context;
        AppLogger.logDebugResult("WebDownloadData", "", true);

        notifyOnFinish=false;
        debugMode = true;
        isReady = true;
        isSecurityRequest = false;
        needValidate = true;
        this.context = context;
        sendRetries = 2;
        this.msgActionName = "WS_GET_DOWNLOAD_DATA";
        // msgActionName is set just above, so this switch always takes its first case.
        switch (msgActionName) {
            case "WS_GET_DOWNLOAD_DATA":
                this.msgAction = "WS_GET_DOWNLOAD_DATA";
                this.methodName = "WS_GET_DOWNLOAD_DATA";
                break;
            default:
                this.msgAction = null;
                this.methodName = null;
                String detail = " no such strPvMethod_ByClient : " + this.msgActionName;
                new AccountSyncHelper().writeTeamLog(false, this.context, true, "msg_team_1", detail, " more data: none", true, 0L, null, "WS", -9, -9);
                break;
        }
        userValues = cvInDB;
        dataTag = userValues.getAsString("s_quest_num");
        if (dataTag == null) dataTag = "";
        cuAccount = userValues.getAsString("s_cuacc");
        orgCode = userValues.getAsString("s_orgcode");
        packageName = userValues.getAsString("package_name");
        versionCode = userValues.getAsString("version_code");
        appVersionName = userValues.getAsString("version_name");
        // The three values are reset together, so if only orgCode is missing, the account and
        // package are replaced with "csgaccount" as well.
        if (cuAccount == null || orgCode == null || packageName == null) {
            cuAccount = "csgaccount";
            orgCode = "csgaccount";
            packageName = "csgaccount";
        }
        // Without user ids, giUserValues is built from the resolved identity, and the
        // "DownloadCuaccSmallData_" command forces the defaults; with ids, the identity is taken
        // from them and may become null.
        if (cvUserIds == null || cvUserIds.size() == 0) {
            this.giUserValues = new ContentValues();
            if (this.appXmppCommand.equalsIgnoreCase("DownloadCuaccSmallData_")) {
                cuAccount = "csgaccount";
                orgCode = "csgaccount";
                packageName = "csgaccount";
            }
            this.giUserValues.put("s_cuacc", cuAccount); //for table name
            this.giUserValues.put("s_orgcode", orgCode); //for table name
            this.giUserValues.put("package_name", packageName); //for table name
        } else {
            this.giUserValues = cvUserIds;
            cuAccount = cvUserIds.getAsString("s_cuacc");
            orgCode = this.giUserValues.getAsString("s_orgcode");
            packageName = this.giUserValues.getAsString("package_name");
        }

        methodVersion = 1;
        cuServerAddress = "";
        // getServerSetting is tried only when no address is known; if the address is still empty
        // afterwards, canSend is cleared.
        if (serverAddress == null) serverAddress = "";
        if (serverAddress.isEmpty())
            getServerSetting();
        if (cuServerName == null) cuServerName = "";
        inMethod = inMethod == null? "": inMethod;
        // This check reads urlSuffix before msgValue is assigned to it, and "/Download" is used
        // only when both are empty.
        if(inMethod.isEmpty() && urlSuffix.isEmpty()) inMethod = "/Download";
        if (serverAddress.isEmpty()) canSend = false;
        this.urlSuffix = msgValue;
        if (msgValue == null) this.urlSuffix = "";
        // For example, with server address S, an empty inMethod and msgValue "X", the URL is S +
        // "/Download" + "X".
        appFullUrl = serverAddress + inMethod + this.urlSuffix;
        ticketTag = "GetDbTicketId";
    }

    @Override
    protected int callWebService(String downloadServiceName2, String fullUrl, String couple2, String couple3, String TXID, String msgAction, String TXType_appXmppCommand, final int iResult, final JSONObject jsonObject, String textData, final JSONArray jsonArray, String fileData) {
        System.currentTimeMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        appXmppCommand.equalsIgnoreCase("DownloadCuaccSmallData_");
        // On failure, defaultResult gets -1 as the row id and the resolved giUserValues.
        if (iResult == -1) {
            AppLogger.logDebugResult("WebDownloadData", "RESULT_CODE_FAIL", true);
            AppLogger databaseHelper = new AppLogger();
            return databaseHelper.defaultResult("WebDownloadData", -1, giUserValues, allFieldData, jsonArray);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("iResult", 0);
            bundle.putString("sResult", "Success");

            // An empty result array marks the request cancelled and returns 100000002 before the
            // header check, so a null header with no data is not an error.
            // a part of a multi-part reply comes as fileData, with no array
            if (jsonArray != null && jsonArray.length() == 0) {

                cancelled = true;
                AppLogger.logDebugResult("WebDownloadData", "njaResult.length()==0", true);
                return 100000002;
            }
            // A non-empty array, or a null array with fileData, still needs a header; without one
            // the result is -2 and nothing is saved.
            if (jsonObject == null) {

                AppLogger.logDebugResult("WebDownloadData", "injsonTxHeader==null", true);
                return -2;

            }

            appXmppCommand.equalsIgnoreCase("DownloadCuaccSmallData_");

            // The last reply is stored with its URL, using the array when there is one and
            // fileData otherwise.
            pref.edit().putString("LAST_WS_DOWNLOAD_MSG", "msg from " + appFullUrl + " \n --->>> " + (jsonArray != null ? jsonArray : fileData)).apply();

            // only the small-data and unknown downloads update the last check time
            switch (appXmppCommand) {
                case "DownloadCuaccSmallData_":
                case "ws_UploadDownloadLanData_":
                    break;
                case "ws_DownloadSmallData_":
                    AppState.lastCheckTime = System.currentTimeMillis();
                    break;
                default:
                    AppState.lastCheckTime = System.currentTimeMillis();
                    break;
            }

            AppLogger.logDebugResult("WebDownloadData", "saveWsDownloadData", true);
            // The storage result code is returned unchanged as this call's result.
            return WsMessageProcessor.saveWsDownloadData(TXID, groupName, context, "WebDownloadData.processResultList", TXType_appXmppCommand, jsonObject, textData, jsonArray, fileData);
        }
    }

    @Override
    protected JSONObject buildControls() {
        // The header is the request header plus an access key; a failed put only prints its stack
        // trace.
        JSONObject njoHeader = buildRequestHeader();
        try {
            njoHeader.put("AccessKey", "YOUR_ACCESS_KEY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return njoHeader;
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject njoParams = new JSONObject();
        try {
            njoParams.put("Email", cuAccount);
            // ConID comes from appPrefix, not from a contact id.
            njoParams.put("ConID", appPrefix);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return njoParams;
    }


    @Override
    protected void prepareRequest() {

    }

    @Override
    protected void onFinished() {

    }
    @Override
    protected void writeResult(int mainResultCode, int subResultCode, String subResultMsg, int transportCode) {
        PreferenceManager.getDefaultSharedPreferences(context);
        // Codes 1, -1 and 0 write debug lines, and -1 or 0 also writes a team log entry naming the
        // URL.
        switch ( mainResultCode) {
            case 1:
                AppLogger.logDebugResult("WebDownloadData", "LastNotify RESULT_CODE_SUCCESS", true);
                break;
            case -1:
            case 0:
                AppLogger.logDebugResult("WebDownloadData", "LastNotify RESULT_CODE_FAIL", true);
                String stringResultMsg = "Ser .. " + appFullUrl + " return ResultCode == 0";

                new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", stringResultMsg, "", true, 0L, new ContentValues(), "", -9, -9);
                break;
        }
        // The second switch logs the transport and processing codes -21, -22 and -2; no result is
        // stored here.
        switch ( mainResultCode ) {
            case -21: AppLogger.logDebugResult("WebDownloadData", "LastNotify RESPONSE_CONNECTION_FAIL", true);
                break;
            case -22:AppLogger.logDebugResult("WebDownloadData", "LastNotify RESPONSE_JSON_ERROR", true);
                break;
            case -2: AppLogger.logDebugResult("WebDownloadData", "LastNotify RESULT_VALUES_ERROR_WHEN_PROCESS_RESULT", true);

                break;
        }
    }

}
