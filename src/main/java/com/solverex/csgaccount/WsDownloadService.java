package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Base of the web-service download requests: posts the request JSON (controls and params, flat as
 * MsgSenderService sends them) to serverAddress + inMethod + urlSuffix off the UI thread, parses
 * the {ResultCode, ErrorMsg, ResultValue, Result_tx_header, s_msg_ver} reply into callWebService
 * and reports the outcome through writeResult.
 */
abstract class WsDownloadService {
    Context context;
    boolean notifyOnFinish = true;
    boolean debugMode = false;
    boolean isReady = true;
    boolean isSecurityRequest = false;
    boolean needValidate = true;
    boolean canSend = true;
    boolean cancelled = false;
    int sendRetries = 0;
    int methodVersion = 0;
    String msgActionName;
    String msgAction;
    String methodName;
    String dataTag;
    String cuAccount;
    String orgCode;
    String packageName;
    String versionCode;
    String appVersionName;
    String appXmppCommand;
    String cuServerAddress;
    String serverAddress = "";
    String cuServerName = "";
    String inMethod;
    String urlSuffix = "";
    String appFullUrl = "";
    String ticketTag;
    String groupName;
    String appPrefix;
    ContentValues userValues = new ContentValues();
    ContentValues giUserValues = new ContentValues();
    ContentValues allFieldData = new ContentValues();

    private final String appName;
    private final String txId;
    private final String txType;
    private final String couple2;
    private final String couple3;
    private final String requestData;
    private String ticketValue = "";
    private int httpStatusCode = 0;
    private String httpMessage = "";

    /**
     * appName is the web service (also the service name asked of ServerUrlDatabase), xmppGroupName
     * the server role ("_main"), couple3 the service method path (inMethod). The server address is
     * never taken from these arguments: getServerSetting reads it from the settings.
     */
    WsDownloadService(int partIndex, String appXmppCommand, String cuAddress, String xmppGroupName, String appName,
                      String TXID, String TXType, String couple1, String couple2, String couple3,
                      String msgValue, String rData) {
        this.appXmppCommand = appXmppCommand == null ? "" : appXmppCommand;
        this.cuServerAddress = cuAddress;
        this.groupName = xmppGroupName == null ? "" : xmppGroupName;
        this.appName = appName == null ? "" : appName;
        this.txId = TXID;
        this.txType = TXType;
        this.couple2 = couple2;
        this.couple3 = couple3;
        this.inMethod = couple3;
        this.requestData = rData;
    }

    /**
     * Loads serverAddress and its host name (cuServerName) for the group's role and this web
     * service from ServerUrlDatabase; both stay "" when no server is set.
     */
    void getServerSetting() {
        ServerUrlDatabase sdb = new ServerUrlDatabase(context);
        ContentValues cvServer = sdb.getServerForRole(groupName, appName, context, packageName, cuAccount,
                giUserValues.getAsString("s_contact_id"), orgCode);
        serverAddress = cvServer.getAsString("url_address");
        if (serverAddress == null) serverAddress = "";
        cuServerName = cvServer.getAsString("target_url_hostname");
        if (cuServerName == null) cuServerName = "";
    }

    /** The base request header, as MsgSenderService.buildBaseJson; the subclass adds AccessKey. */
    JSONObject buildRequestHeader() {
        JSONObject json = new JSONObject();
        try {
            json.put("MethodName", methodName);
            json.put("TicketId", ticketValue);
            json.put("MethodVersion", String.valueOf(methodVersion));
            json.put("ServiceVersion", "SV20160401");
            json.put("AppName", packageName);
            json.put("AppVersion", versionCode);
        } catch (JSONException e) {
            json = new JSONObject();
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds and posts the request on a background thread. Without a server address it reports
     * -21; without the ticket named by ticketTag (when needValidate) nothing is sent.
     */
    void sendMessage() {
        prepareRequest();
        if (!canSend) {
            String msg = "no server set for " + groupName + " " + appName;
            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", " Casey WsDownload " + msg, "", true, 0L, userValues, "WS", -9, -9);
            writeResult(-21, 0, msg, -1);
            onFinished();
            return;
        }
        ticketValue = giUserValues.getAsString(ticketTag);
        if (ticketValue == null) ticketValue = "";
        if (needValidate && ticketValue.isEmpty()) {
            String msg = " alex Error Ticket not found WsDownload " + msgAction + " " + ticketTag;
            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", msg, packageName + " / " + orgCode + " / " + cuAccount, true, 0L, null, "", -9, -9);
            onFinished();
            return;
        }
        if (appPrefix == null) {
            appPrefix = giUserValues.getAsString("s_contact_id");
        }
        final String body;
        try {
            body = buildBody().toString();
        } catch (JSONException e) {
            writeResult(-22, 0, "request JSON error", -22);
            onFinished();
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                for (int i = 0; i <= sendRetries && reply == null; i++) {
                    reply = post(body);
                }
                handleReply(reply);
                onFinished();
            }
        });
    }

    // controls and params flattened into one object, as MsgSenderService's web-service parts
    private JSONObject buildBody() throws JSONException {
        if (AppState.pendingLabel.isEmpty() || AppState.pendingLabel.equals("?failtogetgcmtoken")) {
            AppState.pendingLabel = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
        }
        JSONObject controls = buildControls();
        controls.put("OS", "ANDRIOD");
        controls.put("Platform", "ANDRIOD");
        controls.put("Hwid", AppState.getHwId(false, context));
        JSONObject params = buildParams();
        params.put("TOKEN", AppState.pendingLabel);
        params.put("ENC_TOKEN", AppState.pendingLabel);
        params.put("TicketId", ticketValue);
        params.put("tx_id", txId);
        params.put("msg_action", msgAction);

        JSONObject body = new JSONObject();
        body.put("s_msg_ver", "msg_ver1");
        copyInto(body, controls);
        copyInto(body, params);
        if (requestData != null && !requestData.isEmpty()) {
            body.put("app_data", requestData);
        }
        allFieldData = AppLogger.jsonToValues(body);
        return body;
    }

    private static void copyInto(JSONObject to, JSONObject from) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    // one POST; the body of a 200 reply, or null on any failure
    private String post(String body) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        WebServiceClient client = new WebServiceClient();
        try {
            client.postRequest(cuServerName, context, appFullUrl, body, 1,
                    pref.getInt("WsConnectTimeout", 60000), pref.getInt("WsReadTimeout", 60000));
        } catch (Exception e) {
            httpStatusCode = client.getResponseCode();
            httpMessage = e.getMessage();
            return null;
        }
        httpStatusCode = client.getResponseCode();
        if (httpStatusCode != 200) {
            httpMessage = client.getResponseMessage();
            return null;
        }
        return client.getResponseBody();
    }

    /**
     * Parses the reply as MsgSenderService.handleResponse does. The header handed on is the tx
     * header filled up with the reply's other top-level fields (s_common_tabname, s_part_num, ...),
     * as XMessageProcessor builds it for pushed messages. A negative result of callWebService on a
     * success reply is reported as -2.
     */
    private void handleReply(String reply) {
        if (reply == null) {
            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", " Ser WsDownload no response. " + msgAction,
                    "URL:" + appFullUrl + " http:" + httpStatusCode + " " + httpMessage, true, 0L, userValues, appFullUrl, -999, httpStatusCode);
            writeResult(-21, httpStatusCode, "strHttpResponseBody == null. " + httpMessage, -3);
            return;
        }
        if (debugMode) {
            AppLogger.logDebug("WsDownload", appFullUrl + " --> " + reply);
        }
        JSONObject json;
        try {
            json = new JSONObject(reply);
        } catch (JSONException e) {
            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", " Casey DownLoad sJSON == null MsgAction:" + msgAction,
                    "URL:" + appFullUrl, true, 0L, userValues, appFullUrl, -999, httpStatusCode);
            writeResult(-22, httpStatusCode, "sJSON is null in WebResult.", -3);
            return;
        }
        ContentValues cvResult = AppLogger.jsonToValues(json);
        String resultCode = cvResult.getAsString("ResultCode");
        if (resultCode == null) {
            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", " Casey Ws method:" + methodName + " no ResultCode",
                    "URL:" + appFullUrl, true, 0L, null, "WS", -9, -9);
            writeResult(-22, httpStatusCode, "No result code from server.", -5);
            return;
        }
        int iResultCode = Integer.parseInt(resultCode.isEmpty() ? "0" : resultCode);
        String msgVer = cvResult.getAsString("s_msg_ver");
        if (msgVer == null) msgVer = "msg_ver1";
        String resultValue = cvResult.getAsString("ResultValue");
        cvResult.remove("ResultValue");
        String errorMsg = cvResult.getAsString("ErrorMsg");
        if (errorMsg == null) errorMsg = "ErrorMsg == null from server.";
        String txHeaderText = cvResult.getAsString("Result_tx_header");
        JSONObject header = null;
        if (txHeaderText != null) {
            try {
                ContentValues cvTxHeader = AppLogger.jsonToValues(new JSONObject(txHeaderText));
                header = AppLogger.valuesToJson(AppLogger.mergeValues(AppLogger.removeNullValues(cvResult), cvTxHeader));
            } catch (JSONException e) {
                new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", " Ser WsDownload JSON TX HEADER Exception " + msgAction,
                        txHeaderText, true, 0L, null, "WS", -22, 0);
                writeResult(-22, httpStatusCode, "JSON TX HEADER Exception error.", -22);
                return;
            }
        }
        if (resultValue == null || resultValue.isEmpty()) {
            writeResult(iResultCode, httpStatusCode, "webservice.RESULT_VALUE_INVALID. sJSONResultValue == null or empty ", -9);
            return;
        }
        // codes other than 1 and -1 skip the subclass; the code is passed on as the status
        if (iResultCode != 1 && iResultCode != -1) {
            new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", " Casey Ws method:" + methodName + " why ResultCode = " + iResultCode,
                    "URL:" + appFullUrl + " JA: " + resultValue, true, 0L, null, "WS", -9, -9);
            writeResult(iResultCode, httpStatusCode, errorMsg, iResultCode);
            return;
        }
        int status;
        String partNum = cvResult.getAsString("s_part_num");
        if (partNum != null && !partNum.isEmpty()) {
            status = callWebService(appName, appFullUrl, couple2, couple3, txId, msgAction, txType, iResultCode, header, msgVer, null, resultValue);
        } else {
            try {
                JSONArray rows = new JSONArray(resultValue);
                status = callWebService(appName, appFullUrl, couple2, couple3, txId, msgAction, txType, iResultCode, header, msgVer, rows, null);
            } catch (JSONException e) {
                new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", " Casey invalid...JA Ws method:" + methodName,
                        "URL:" + appFullUrl + " JA : " + resultValue, true, 0L, null, "WS", -9, -9);
                status = -9;
            }
        }
        int mainCode = iResultCode;
        if (iResultCode == 1 && status < 0) {
            mainCode = -2;
        }
        writeResult(mainCode, httpStatusCode, errorMsg, status);
    }

    /**
     * The parsed reply: data is the result array of a single-part reply, fileData the raw
     * ResultValue of a multi-part one (the other is null); textData is the reply's s_msg_ver.
     */
    protected abstract int callWebService(String serviceName, String fullUrl, String couple2, String couple3, String TXID,
                                          String msgAction, String TXType, int iResult, JSONObject header, String textData,
                                          JSONArray data, String fileData);

    protected abstract JSONObject buildControls();

    protected abstract JSONObject buildParams();

    protected abstract void prepareRequest();

    protected abstract void onFinished();

    protected abstract void writeResult(int mainResultCode, int subResultCode, String subResultMsg, int transportCode);
}
