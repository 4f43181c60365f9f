package com.solverex.csgaccount;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class MsgSenderService extends Service {
    private static boolean wsForwarded;
    private static long lastGcmSendTime;
    private static String[] tryServerSets = new String[] {
            ",0,1,2,", ",0,,a,", ",0,1,,GcmServerFlag,,a,", ",0,1,2,,a,", ",0,1,2,,GcmServerFlag,,a,"
    };
    private static String allServerFlags = ",GcmServerFlag,,0,1,2,3,a,,b,";
    private static String[] cyclicServerSets = new String[] {
            ",0,1,2,3", ",GcmServerFlag,,0,1,2,", ",GcmServerFlag,,a,,1,2,3,", ",GcmServerFlag,,0,1,2,3,a,,b,"
    };
    private static long lastBusyAlertTime = 0L;
    private static long lastAllFailTime = 0L;
    private static long lastRetryLogTime = 0L;
    private static long allServersDownUntil = 0L;
    private static long lastDownAlertTime = 0L;
    private static int pendingSendCount = 0;
    private static int consecutiveHttpErrors = 0;

    protected String cuAccount;
    protected String orgCode;
    protected String appVersionName;
    protected String packageName;
    protected String versionCode;
    Context context;
    protected String pvMethod;
    String txType;
    protected String methodName;
    protected String urlSuffix;
    protected String dataTag;
    protected ContentValues allFieldData;
    protected JSONObject headerJson;
    private JSONObject dataJson;
    private JSONObject controlsJson;
    private JSONObject paramsJson;
    private JSONObject wsHeaderJson;
    private JSONObject wsParamsJson;
    protected String txId;
    String gid;
    String lastTxIdSent;
    protected String contactId;
    protected boolean fixedServer = true;
    private String pendingLabel = null;
    private Bundle pendingBundle = null;
    protected boolean notifyOnFinish = true;
    String msgAction = "";
    boolean tryAllWays = false;
    protected boolean inProgress = true;
    boolean sendAllowed = true;
    boolean xmppAllowed = true;
    protected boolean sendPhaseOpen = true;
    ContentValues sendResults = null;
    boolean tryMainWs = false;
    boolean tryCustomWs = false;
    protected boolean isReady = true;
    boolean forceGcm = false;
    boolean safetyMode = false;
    boolean custUrlDisabled = false;
    boolean skipXmpp = false;
    protected int curRowId = -1;
    private int httpStatusCode = 0;
    private String httpMessage = "";
    private String responseBody = null;
    private String serviceName = "";
    protected String mainUrl = null;
    String mainHost = null;
    String mainAlias = null;
    String mainAddress = null;
    String custUrl = null;
    String custHost = null;
    String custAlias = null;
    String custAddress = null;
    String buddyUrl = null;
    String buddyHost = null;
    String buddyAlias = null;
    String buddyAddress = null;
    protected String signingKey = "YOUR_SIGNING_KEY";
    private final String logTag = "MsgSender";
    String methodVersion = null;
    protected int retryLimit = 2;
    protected int msgKind = 0;
    protected ContentValues pendingValues = new ContentValues();
    protected String ticketTag = null;
    private String ticketId = "";
    private boolean anySent = false;
    protected ContentValues userValues = new ContentValues();
    private Bundle ticketBundle = null;
    protected Bundle resultBundle = new Bundle();
    private boolean useLocalDb = false;
    private boolean validateUser = true;
    String buddyHostTag = "";
    private String txInfo = "";
    private int partIndex = 0;
    int ticketType = 1;
    private int partCursor = 0;
    private boolean sendBusy = false;
    private boolean sendAborted = false;
    protected String xmppTarget = null;
    protected String methodNameForJson = null;
    private int headerLength = 0;
    private String callerName = "";
    private String tableName = "";
    String lastXmppMsg = "";
    private final int maxParts = 5;
    private ArrayList<String> partList;

    MsgSenderService(String caller, int partIndex, boolean bLocalDb, boolean bInUi, ArrayList<String> alBundleList) {
        this.partIndex = partIndex;
        useLocalDb = bLocalDb;
        validateUser = bInUi;
        resultBundle.clear();
        partList = alBundleList;
        inProgress = true;
        sendPhaseOpen = true;
        sendAllowed = true;
        xmppAllowed = true;
        callerName = caller;
    }

    private Bundle putJsonInto(Bundle out, JSONObject json) {
        new AppLogger();
        Bundle bundle = AppLogger.jsonObjectToBundle(json);
        if (bundle.size() > 0) {
            for (String key : bundle.keySet()) {
                out.putString(key, bundle.getString(key));
            }
        }
        return out;
    }

    private void sendGcm(final ContentValues cvAllFields, final Bundle bdrResult) {
        final String gcmTable = cvAllFields.getAsString("s_common_tabname");
        final String jsonData = dataJson.toString();
        if (!tryAllWays) {
            // Part count is length / 2000 + 1, so 4,500 characters gives 3 parts and an exact
            // multiple still adds one; only the count is estimated here, the real split comes from
            // splitParts below.
            int totalPart = jsonData.length() / 2000 + 1;
            AppLogger.logDebug("MsgSender", "GCM  iTotalPart" + String.valueOf(totalPart));
            // More than 30 parts raises the shared timeout to 500 for every later send in the
            // process, not just this one.
            if (totalPart > 30) {
                AppState.timeoutSeconds = 500;
            }
            // Above 50 parts the GCM send is dropped and reported, and markSent records the gcm
            // channel as not delivered; sendMessage clears enabledFlag once the try count passes
            // 30, which lifts this cap.
            if (AppConstants.enabledFlag && totalPart > 50) {
                String errMsg = "alex Drew  gcm part count exceed.. " + String.valueOf(50) + " " + pvMethod;
                AccountSyncHelper aController = new AccountSyncHelper();
                aController.writeTeamLog(false, context, true, "msg_team_1", errMsg, "", true, 0L,
                        new ContentValues(), "", -9, -9);
                markSent(txId, "gcm", false);
                AppLogger.logDebug("MsgSender", "ignore GCM part count " + String.valueOf(totalPart));
                return;
            }
        }

        final ArrayList<String> alParts = AppLogger.splitParts(context, "gcm", jsonData);
        final int totalPart = alParts.size();
        // A stored gcm_deli of "1" means GCM already delivered; any other value, including null,
        // still needs a send.
        boolean checkGcmIntegrity = !"1".equals(cvAllFields.getAsString("gcm_deli"));
        String isReqNow = AppState.getGcmFlag(context, txId);
        if (isReqNow == null) {
            isReqNow = "";
        }
        final boolean isGcmRequest = "gcm".equals(isReqNow);
        // A pending "gcm" resend request forces a send even when gcm_deli says delivered.
        if (isGcmRequest && !isReqNow.isEmpty()) {
            checkGcmIntegrity = true;
            AppLogger.logDebug("MsgSender", ".....req some part  ....-------" + txId);
        }
        // When remote is not marked available and nothing needs sending, GCM is skipped without
        // touching the result bundle.
        if (!AppState.remoteAvailable && !checkGcmIntegrity) {
            return;
        }
        bdrResult.putInt("gcm_total_part", totalPart);
        String gcmSomePart = AppState.getGcmPartPref(context, txId);
        if (gcmSomePart == null) {
            gcmSomePart = "";
        }
        if (!gcmSomePart.isEmpty()) {
            AppLogger.logDebug("MsgSender", "call GCM to req some part ----------" + gcmSomePart);
        }
        // The part request is either "all" or a comma list of part indexes such as "0,2"; an empty
        // value splits into one empty entry, which matches no index.
        final boolean sendAllGcmPart = "all".equals(gcmSomePart);
        final List<String> partList = new ArrayList<>(Arrays.asList(gcmSomePart.split(",")));
        final String label = isReqNow.isEmpty() ? "Gcm send" : "Req Gcm resend";
        int remoteTriageDelay = 0;
        // If the last GCM send was within timeoutSeconds of now, the retrying sender gets that
        // same value as its delay; the seconds value is converted to milliseconds for the compare.
        if (lastGcmSendTime + AppState.timeoutSeconds * 1000L > System.currentTimeMillis()) {
            remoteTriageDelay = AppState.timeoutSeconds;
        }
        RetryingSender sender = new RetryingSender(3, label, true, remoteTriageDelay) {
            @Override
            int sendPending(boolean isReqNow) {
                // Stamped before the send so overlapping senders see the newest attempt time.
                lastGcmSendTime = System.currentTimeMillis();
                // Index -1 together with the "gcm" name makes sendXmppParts store its success
                // under the "gcm" key and read gcm_total_part.
                return MsgSenderService.this.sendXmppParts(-1, "gcm", -1, isReqNow, alParts, bdrResult, gcmTable, isGcmRequest, sendAllGcmPart, partList);
            }

            @Override
            boolean trySend() {
                // This sender never has a second way to send, so trySend always reports nothing
                // sent.
                return false;
            }
        };
        sender.run();
    }

    /**
     * Sends the data to the main web service for LAN tables. Unlike the public path, this one
     * ignores remoteAvailable and runs only when delivery is still due or a resend was asked for.
     */
    private void sendLanWs() {
        final String k0Tab = allFieldData.getAsString("s_common_tabname");
        final ArrayList<String> alParts = AppLogger.splitParts(context, "lan_ws", dataJson.toString());
        AppLogger.logDebug("MsgSender", "ws part count " + String.valueOf(alParts.size()));
        boolean checkLanIntegrity = !"1".equals(allFieldData.getAsString("ws_deli"));
        if (checkLanIntegrity) {
            AppLogger.logDebug("MsgSender", "callLanWsSend1 true");
        }
        // The resend marker is read from pubValues, the same map the public web service path uses,
        // while the part list below comes from lanValues.
        String lanSomePart = AppState.pubValues.getAsString(txId);
        if (lanSomePart == null) {
            lanSomePart = "";
        }
        final boolean isLanRequest = "lan_ws".equals(lanSomePart);
        if (!lanSomePart.isEmpty()) {
            checkLanIntegrity = true;
        }
        if (checkLanIntegrity) {
            AppLogger.logDebug("MsgSender", "callLanWsSend2 true");
        } else {
            AppLogger.logDebug("MsgSender", "callLanWsSend3 false");
        }
        if (!checkLanIntegrity) {
            return;
        }
        // The part cursor and busy/abort flags are reset before the retry loop; a leftover
        // sendAborted from an earlier send would end sendWsParts at once.
        partCursor = 0;
        sendBusy = false;
        sendAborted = false;
        // notifyOnFinish stays false while parts are going out, so finishSend does not broadcast
        // completion after each part.
        notifyOnFinish = false;
        resultBundle.putInt("ws_total_part", alParts.size());
        String partSome = AppState.lanValues.getAsString(txId);
        if (partSome == null) {
            partSome = "";
        }
        final boolean sendAllLan = "all".equals(partSome);
        final List<String> partList = new ArrayList<>(Arrays.asList(partSome.split(",")));
        final String label = lanSomePart.isEmpty() ? "Ws send" : "Req Ws resend";
        RetryingSender sender = new RetryingSender(3, label, true) {
            @Override
            int sendPending(boolean bRetVal) {
                int nTotalPart = -1;
                if (MsgSenderService.this.tryMainWs) {
                    // Only the main server is tried on the LAN path; when tryMainWs is false the
                    // result stays -1 and the retry wrapper sees a failure.
                    nTotalPart = MsgSenderService.this.sendWsParts("_main", MsgSenderService.this.serviceName, MsgSenderService.this.mainHost, MsgSenderService.this.mainUrl, bRetVal, alParts, k0Tab, isLanRequest, sendAllLan, partList);
                }
                // Any positive part result counts as success; the wrapper only looks at the sign.
                return nTotalPart > 0 ? 1 : -1;
            }

            @Override
            boolean trySend() {
                return false;
            }
        };
        sender.run();
    }

    /**
     * Sends the data to the public web services: main first, then custom, and then a buddy server
     * when the use_buddy_ws cookie is set and the send was not already forwarded from XMPP.
     */
    private void sendPubWs() {
        final String k9Tab = allFieldData.getAsString("s_common_tabname");
        final ArrayList<String> alParts = AppLogger.splitParts(context, "ws", dataJson.toString());
        AppLogger.logDebug("MsgSender", "ws part count " + String.valueOf(alParts.size()));
        boolean checkPubWsIntegrity = !"1".equals(allFieldData.getAsString("ws_deli"));
        if (checkPubWsIntegrity) {
            AppLogger.logDebug("MsgSender", "callPUBWsSend1 true");
        }
        String pubWsSomePart = AppState.pubValues.getAsString(txId);
        if (pubWsSomePart == null) {
            pubWsSomePart = "";
        }
        final boolean isPubRequest = "ws".equals(pubWsSomePart);
        if (!pubWsSomePart.isEmpty()) {
            checkPubWsIntegrity = true;
        }
        if (checkPubWsIntegrity) {
            AppLogger.logDebug("MsgSender", "callPUBWsSend2 true");
        } else {
            AppLogger.logDebug("MsgSender", "callPUBWsSend3 false");
        }
        // Unlike the LAN path, remote availability by itself also lets this send go ahead.
        if (!AppState.remoteAvailable && !checkPubWsIntegrity) {
            return;
        }
        partCursor = 0;
        sendBusy = false;
        sendAborted = false;
        notifyOnFinish = false;
        resultBundle.putInt("ws_total_part", alParts.size());
        // Which parts to resend comes from lanValues on this path too, so a LAN part request and a
        // public one share the same key.
        String partSome = AppState.lanValues.getAsString(txId);
        if (partSome == null) {
            partSome = "";
        }
        final boolean sendAllPubWs = "all".equals(partSome);
        final List<String> partList = new ArrayList<>(Arrays.asList(partSome.split(",")));
        String wsResetFlag = pubWsSomePart.isEmpty() ? "Ws send" : "Req Ws resend";
        RetryingSender sender = new RetryingSender(3, wsResetFlag, true) {
            @Override
            int sendPending(boolean isReqNow) {
                int mainWsResult = -1;
                if (MsgSenderService.this.tryMainWs) {
                    mainWsResult = MsgSenderService.this.sendWsParts("_main", MsgSenderService.this.serviceName, MsgSenderService.this.mainHost, MsgSenderService.this.mainUrl, isReqNow, alParts, k9Tab, isPubRequest, sendAllPubWs, partList);
                }
                int custWsResult = -1;
                // only with a custom server: none is set when the sender turned it off (custUrlDisabled)
                if (MsgSenderService.this.tryCustomWs && MsgSenderService.this.custUrl != null) {
                    AppLogger.logDebug("MsgSender", "send to custom... " + MsgSenderService.this.custUrl);
                    try {
                        // The one-second pause spaces the custom server request after the main
                        // one; an interrupt only logs and the send still goes ahead.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    custWsResult = MsgSenderService.this.sendWsParts("_cust", MsgSenderService.this.serviceName, MsgSenderService.this.custHost, MsgSenderService.this.custUrl, isReqNow, alParts, k9Tab, isPubRequest, sendAllPubWs, partList);
                }

                // This opens a new cookies database helper on every retry pass just to read the
                // buddy flag.
                if (new SettingsStore(AppState.getAppContext()).getBoolean("use_buddy_ws", false) && !wsForwarded) {
                    // The buddy server is used only after main or custom has succeeded, as an
                    // extra copy; with both failed, the pass fails and the buddy is not tried.
                    if (mainWsResult <= 0 && custWsResult <= 0) {
                        return -1;
                    }
                    if (MsgSenderService.this.hasBuddyUrl()) {
                        AppLogger.logDebug("MsgSender", "send to Buddy... " + MsgSenderService.this.buddyUrl);
                        try {
                            // The three-second pause keeps the buddy request apart from the
                            // earlier ones; the buddy result is ignored, so a buddy failure does
                            // not fail the pass.
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MsgSenderService.this.sendWsParts("_buddy", MsgSenderService.this.serviceName, MsgSenderService.this.buddyHost, MsgSenderService.this.buddyUrl, isReqNow, alParts, k9Tab, isPubRequest, sendAllPubWs, partList);
                    }
                } else if (mainWsResult <= 0 && custWsResult <= 0) {
                    return -1;
                }
                return 1;
            }

            @Override
            boolean trySend() {
                return false;
            }
        };
        sender.run();
    }

    /**
     * Sends the prepared parts through one XMPP server; index chooses the server and the delivery
     * key that goes with it.
     */
    private void sendXmpp(final int index, ArrayList<String> partList) {
        final ArrayList<String> alParts = partList;
        final Bundle bdrResult = resultBundle;

        // An empty delivery key means this index has no delivery field, so the send counts as
        // still needed.
        String xmppIndexToDelivered = AppState.deliXmppKey(index);
        boolean xmppDelivered;
        if (!xmppIndexToDelivered.isEmpty()) {
            // This flag is true while delivery is still needed, despite its name: a stored "1"
            // means already delivered.
            xmppDelivered = !"1".equals(allFieldData.getAsString(xmppIndexToDelivered));
        } else {
            xmppDelivered = true;
        }

        final String xmppTag = AppState.getRemoteString(false, index, txId);
        // A pending resend tag for this index forces a send either way.
        if (!xmppTag.isEmpty()) {
            xmppDelivered = true;
        }
        final boolean isXmppRequest = !xmppTag.isEmpty();

        if (!AppState.remoteAvailable && !xmppDelivered) {
            return;
        }

        bdrResult.putInt("xmpp_total_part", alParts.size());
        String xmppSomePart = AppState.getRemoteValue(false, index, txId);
        if (xmppSomePart != null && !xmppSomePart.isEmpty()) {
            AppLogger.logDebug("MsgSender", "callPUBXmppSend to req some part " + xmppSomePart);
        }
        if (xmppSomePart == null) {
            xmppSomePart = "";
        }
        final boolean sendAllXmppPart = "all".equals(xmppSomePart);
        final List<String> xmppList = new ArrayList<>(Arrays.asList(xmppSomePart.split(",")));

        // The index is added to the shared lastTag as ",n,", so sendMessage can see which ways
        // were already used; the text grows with every call and is never cleared here.
        AppState.lastTag = AppState.lastTag + "," + index + ",";
        String xmppFlag = xmppTag + " send";
        final String label = xmppFlag;
        RetryingSender sender = new RetryingSender(3, label, true) {

            @Override
            int sendPending(boolean bRetVal) {
                // The record's table name is passed on; it ends up in the HAS_DELI status row.
                return MsgSenderService.this.sendXmppParts(index, xmppTag, -1, bRetVal, alParts, bdrResult, MsgSenderService.this.allFieldData.getAsString("s_common_tabname"), isXmppRequest, sendAllXmppPart, xmppList);
            }

            @Override
            boolean trySend() {
                return false;
            }
        };
        sender.run();
    }

    /**
     * Posts JSON to one host and keeps the status and body in fields. Every failure either throws
     * IOException or aborts; only a 200 sets responseBody.
     */
    private void postHttp(String hostname, String url, JSONObject jsonPostData) throws IOException {
        WebServiceClient conn = new WebServiceClient();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Both timeouts come from preferences and are clamped to 60,000 to 150,000 ms, so a stored
        // 30,000 is used as 60,000.
        int ws_conn_timeout = pref.getInt("WsConnectTimeout", 60000);
        int ws_read_timeout = pref.getInt("WsReadTimeout", 60000);

        if (ws_conn_timeout < 60000) {
            ws_conn_timeout = 60000;
        }
        if (ws_conn_timeout > 150000) {
            ws_conn_timeout = 150000;
        }
        if (ws_read_timeout < 60000) {
            ws_read_timeout = 60000;
        }
        if (ws_read_timeout > 150000) {
            ws_read_timeout = 150000;
        }

        try {
            conn.postRequest(hostname, context, url, jsonPostData.toString(), ticketType, ws_conn_timeout, ws_read_timeout);
        } catch (IOException e) {
            // The post-increment compares the old value, so a report goes out on the seventh error
            // in a row and the count then restarts at 0. The counter is static and shared by all
            // senders.
            if (consecutiveHttpErrors++ > 5) {
                String errMsg = " Alex try " + consecutiveHttpErrors + " MsgSender:doHttpPost1 " + pvMethod + " " + e.getMessage();
                AccountSyncHelper aController = new AccountSyncHelper();
                aController.writeTeamLog(false, context, true, "msg_team_1", errMsg, "", true, 0L,
                        new ContentValues(), "", -9, -9);

                consecutiveHttpErrors = 0;
            }
            abortSend();
        } catch (Exception exException) {
            if (consecutiveHttpErrors++ > 5) {
                // Once the connect timeout has grown past its 60-second floor, failures are
                // reported as timeouts along with both limits.
                if (ws_conn_timeout > 60000) {
                    String strErrMsg = " Blake Ws timeout." + "try " + consecutiveHttpErrors + " " + "MsgSender:doHttpPost3 " + pvMethod;
                    AccountSyncHelper aController = new AccountSyncHelper();
                    aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, "(Connect > " + String.valueOf(ws_conn_timeout) + " secs)" + " Read > " + String.valueOf(ws_read_timeout) + " secs). TXID:" + txId + "  URL:" + url, true, 0L, userValues, url, -999, httpStatusCode);
                } else {
                    String strErrMsg = " Ser Blake Alex try " + consecutiveHttpErrors + " " + "MsgSender:doHttpPost2 " + pvMethod + " " + url + " fail. " + exException.getMessage();
                    AccountSyncHelper aController = new AccountSyncHelper();
                    aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, "", true, 0L, new ContentValues(), "", -9, -9);
                }
                consecutiveHttpErrors = 0;
            }

            // Each non-IO failure widens both timeouts by 5 seconds for the next call, for example
            // 60,000 to 65,000; the stored value is clamped back to 150,000 on the next read.
            ws_conn_timeout = ws_conn_timeout + 5000;
            ws_read_timeout = ws_read_timeout + 5000;
            defaultSharedPreferencesEdit(pref, ws_conn_timeout, ws_read_timeout);

            abortSend();
        }

        httpStatusCode = conn.getResponseCode();
        // A 200 narrows both timeouts by 5 seconds again, down to the 60-second floor, so the
        // stored values follow recent server speed.
        if (httpStatusCode == 200) {
            if (ws_conn_timeout > 60000) {
                ws_conn_timeout = ws_conn_timeout - 5000;
                ws_read_timeout = ws_read_timeout - 5000;
                defaultSharedPreferencesEdit(pref, ws_conn_timeout, ws_read_timeout);
            }
            responseBody = conn.getResponseBody();
            return;
        }
        httpMessage = conn.getResponseMessage();
        // Non-200 answers share the consecutive-error counter with exceptions; only timeouts
        // already widened past 60 seconds are reported.
        if (consecutiveHttpErrors++ > 5) {
            if (ws_conn_timeout > 60000) {
                String strErrMsg = " Blake Webservice  timeout .. " + "try " + consecutiveHttpErrors
                        + " msgaction " + this.methodName
                        + " " + "MsgSender:doHttpPost2 " + pvMethod
                        + " " + "http message: " + httpMessage;
                String strDetail = "" + "  URL:" + url + " TXID:" + txId + packageName + " ";
                AccountSyncHelper aController = new AccountSyncHelper();
                aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, userValues, url, -999, httpStatusCode);
            }
            consecutiveHttpErrors = 0;
        }
        // Any status other than 200 ends here, carrying the status and body to the caller's
        // IOException handler.
        throw new IOException("Msg sender Invalid request. status: " + conn.getResponseCode() + " response: " + conn.getResponseBody());
    }

    /**
     * The two timeout values are written through two separate apply calls, so for a moment a
     * reader may see one new value and one old.
     */
    private void defaultSharedPreferencesEdit(SharedPreferences pref, int ws_conn_timeout, int ws_read_timeout) {
        pref.edit().putInt("WsConnectTimeout", ws_conn_timeout).apply();
        pref.edit().putInt("WsReadTimeout", ws_read_timeout).apply();
    }

    /**
     * Builds the flat bundle for one web service part. Keys from controls, params and header are
     * copied in that order, so a header key overwrites a params or controls key with the same
     * name.
     */
    private Bundle buildWsBundle(String strSubJson, String strSignature, int Index, int partCount) {
        Bundle allNow = new Bundle();
        allNow.putString("s_msg_ver", "msg_ver1");
        allNow.putString("data_header", headerJson.toString());
        // Each whole-object string is put and then removed at once, so only the flattened keys
        // stay in the bundle.
        allNow.remove("data_header");
        allNow.putString("controls", controlsJson.toString());
        allNow.remove("controls");
        allNow.putString("paras", paramsJson.toString());
        allNow.remove("paras");
        allNow = putJsonInto(allNow, controlsJson);
        allNow = putJsonInto(allNow, paramsJson);
        allNow = putJsonInto(allNow, headerJson);
        Bundle out = allNow;
        out.putString("app_data", strSubJson);
        out.putString("msg_action", msgAction);
        // Part numbers are added only for multi-part messages; a single part carries neither key.
        if (partCount > 1) {
            out.putString("s_part_num", String.valueOf(Index).trim());
            out.putString("s_total_part", String.valueOf(partCount).trim());
        }
        if (strSignature != null) {
            out.putString("s_batch_num", strSignature.trim());
        }
        return out;
    }

    /**
     * Builds the flat bundle for one XMPP or GCM part from the web service header and params plus
     * the data header; later objects overwrite earlier keys with the same name.
     */
    private Bundle buildXmppBundle(String strSubJson, String strSignature, int Index, int partCount) {
        Bundle allNow = new Bundle();
        allNow.putString("s_msg_ver", "msg_ver1");
        allNow = putJsonInto(allNow, wsHeaderJson);
        allNow = putJsonInto(allNow, wsParamsJson);
        allNow = putJsonInto(allNow, headerJson);
        Bundle out = allNow;
        out.putString("data_header", headerJson.toString());
        out.remove("data_header");
        out.putString("app_data", strSubJson);
        if (partCount > 1) {
            out.putString("s_part_num", String.valueOf(Index).trim());
            out.putString("s_total_part", String.valueOf(partCount).trim());
        }
        if (strSignature != null) {
            out.putString("s_batch_num", strSignature.trim());
        }
        return out;
    }

    private int getHttpCode() {
        return httpStatusCode;
    }

    private String getHttpMessage() {
        return httpMessage;
    }

    private String getTxId() {
        return txId;
    }

    /**
     * Gives a placeholder when no transaction info has been built, so report text is never empty
     * or "null".
     */
    private String getTxInfo() {
        String out;
        if (txInfo == null || txInfo.isEmpty()) {
            out = " No tx info ";
        } else {
            out = txInfo;
        }
        return out;
    }

    /**
     * Finds a buddy server whose address differs from the main one. On a clash it rotates the
     * buddy role once and checks again; buddyUrl stays null when neither pick fits.
     */
    private boolean hasBuddyUrl() {
        boolean boolRetVal = false;
        ServerUrlDatabase sdb = new ServerUrlDatabase(context);
        buddyUrl = null;
        ContentValues cvServer = sdb.getServerForRole("_buddy", serviceName, context, packageName, cuAccount, contactId, orgCode);
        buddyAlias = cvServer.getAsString("url_alias");
        buddyAddress = cvServer.getAsString("url_address");
        buddyHost = cvServer.getAsString("target_url_hostname");
        if (buddyAddress != null) {
            // The compare ignores case; a null mainAddress never matches, so any buddy address is
            // then accepted.
            if (!buddyAddress.equalsIgnoreCase(mainAddress)) {
                buddyUrl = buddyAddress + urlSuffix;
                return true;
            }

            rotateServer("_buddy", serviceName, -1, -1, "_main (or _cust) and _buddy url n=has the same address", buddyUrl, buddyHost);
            cvServer = sdb.getServerForRole("_buddy", serviceName, context, packageName, cuAccount, contactId, orgCode);
            buddyAlias = cvServer.getAsString("url_alias");
            buddyAddress = cvServer.getAsString("url_address");
            buddyHost = cvServer.getAsString("target_url_hostname");
            if (buddyAddress != null) {
                if (!buddyAddress.equalsIgnoreCase(mainAddress)) {
                    buddyUrl = buddyAddress + urlSuffix;
                    return true;
                }
            }
        }
        return boolRetVal;
    }

    /**
     * Clears the busy flag and then runs the subclass finish hook; many error paths call it, so
     * the hook may run more than once for a single send.
     */
    private void abortSend() {
        resetState();
        onSendFinished();
    }

    private void sendCompletedBroadcast() {
        Intent in = new Intent();
        in.setAction("com.solverex.csgaccount.NOTIFY_FROM_SERVER");
        in.putExtra("command", "send_completed");
        in.putExtra("package_name", packageName);
        in.putExtra("s_common_tabname", allFieldData.getAsString("s_common_tabname"));
        // The stopped-packages flag lets apps that have not run since install still get the
        // completion broadcast.
        in.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(in);
    }

    /**
     * Reports the failure as result -21 and then aborts. Because finishSend may already abort when
     * notifyOnFinish is set, the finish hook can run twice here.
     */
    private void failSend(String reason, int code) {
        finishSend(-21, reason, code);
        abortSend();
    }

    /**
     * Parses the server's JSON reply and hands it on. Each bad shape is reported once with its own
     * result code: -21 for a null body, -22 for bad JSON or a bad tx header, -5 for a missing
     * ResultCode.
     */
    private void handleResponse(String strFrom, String wsName, String host,
                                String url, String strHttpResponseBody, int httpStatus, String strHttpMessage) {
        if (strHttpResponseBody == null) {
            String strErrMsg = " Ser Alex MsgSender strHttpResponseBody == null. " + pvMethod;
            AccountSyncHelper aController = new AccountSyncHelper();
            aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, "", true, 0L,
                    new ContentValues(), "", -9, -9);
            finishSend(-21, "strHttpResponseBody == null.", -3);
            return;
        }
        JSONObject sJSON = null;
        try {
            sJSON = new JSONObject(strHttpResponseBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppState();
        if (sJSON == null) {
            finishSend(-22, "sJSON is null in WebResult.", -3);
            String strErrMsg = " Casey DownLoad sJSON == null " + " MsgAction:" + pvMethod
                    + " Method" + "" + methodName + " http message: " + strHttpMessage;
            String strDetail = "" + "  URL:" + url
                    + " TXID:" + txId + packageName + " ";
            AccountSyncHelper aController = new AccountSyncHelper();
            aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, userValues, url, -999, httpStatus);
            return;
        }
        ContentValues cvResult = AppLogger.jsonToValues(sJSON);
        String strResultCode3 = cvResult.getAsString("ResultCode");
        if (strResultCode3 == null) {
            finishSend(-5, "No result txtAppName from server.", -3);
            String strErrMsg = " Casey Ws method:" + methodName
                    + " " + "MsgAction:" + pvMethod + " no ResultCode";
            String strDetail = " more data: " + "Ws url :" + url
                    + " http response txtAppName = " + String.valueOf(getHttpCode()) + " package txtAppResponseTo: "
                    + new AppState().getPackageDisplayName(packageName) + "TXID:" + getTxInfo();
            AccountSyncHelper aController = new AccountSyncHelper();
            aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, null, "WS", -9, -9);
            return;
        }
        // An empty ResultCode counts as 0; a value that is not a number throws
        // NumberFormatException out of this method.
        String strResultCode2 = strResultCode3.isEmpty() ? "0" : strResultCode3;
        int iResultCode = Integer.parseInt(strResultCode2);
        String sTxHeaderJson_Result = cvResult.getAsString("Result_tx_header");
        String strMsgVersion = cvResult.getAsString("s_msg_ver");
        if (strMsgVersion == null) {
            strMsgVersion = "msg_ver1";
        }
        String sJSONResultValue = cvResult.getAsString("ResultValue");
        cvResult.remove("ResultValue");
        // The ErrorCode value is read and then thrown away.
        cvResult.getAsString("ErrorCode");
        String strErrorMsg = cvResult.getAsString("ErrorMsg");
        JSONObject jo0Result = null;
        if (sTxHeaderJson_Result != null) {
            try {
                jo0Result = new JSONObject(sTxHeaderJson_Result);
            } catch (JSONException e) {
                finishSend(-22, "JSON TX HEADER Exception error in MsgSender.", -22);
                String strDetail = "MsgSender " + getTxInfo() + new AppState().getPackageDisplayName(packageName) + " " + methodName + "JSON TX HEADER Exception error in MsgSender.";
                String strErrMsg = " Ser Alex MsgSender JSON TX HEADER Exception error in MsgSender." + pvMethod;
                AccountSyncHelper aController = new AccountSyncHelper();
                aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, new ContentValues(), "", -9, -9);
                return;
            }
        }
        // A missing ErrorMsg is reported but does not stop handling; the placeholder text is
        // passed on as the message.
        if (strErrorMsg == null) {
            strErrorMsg = "ErrorMsg == null from server.";
            String strDetail2 = "MsgSender " + getTxInfo() + new AppState().getPackageDisplayName(packageName) + " " + methodName + "ErrorMsg == null from server.";
            AccountSyncHelper aController2 = new AccountSyncHelper();
            aController2.writeTeamLog(false, context, true, "msg_team_1", " Ser Alex MsgSender ErrorMsg == null from server." + pvMethod, strDetail2, true, 0L, new ContentValues(), "", -9, -9);
        }
        // Without a ResultValue, finishSend still gets the server's own result code, not a local
        // error code.
        if (sJSONResultValue == null || sJSONResultValue.isEmpty()) {
            finishSend(iResultCode, "webservice.RESULT_VALUE_INVALID. sJSONResultValue == null or empty ", -9);
            String strDetail3 = "MsgSender " + getTxInfo() + new AppState().getPackageDisplayName(packageName) + " " + methodName + "webservice.RESULT_VALUE_INVALID. sJSONResultValue == null or empty ";
            AccountSyncHelper aController3 = new AccountSyncHelper();
            aController3.writeTeamLog(false, context, true, "msg_team_1", " Ser Alex MsgSender webservice.RESULT_VALUE_INVALID. sJSONResultValue == null or empty " + pvMethod, strDetail3, true, 0L, new ContentValues(), "", -9, -9);
            return;
        }
        // a result code of -1 is still handed on to the result handler
        boolean bHandleResult = true;
        if (iResultCode == -1) {
            AppLogger.logDebug("MsgSender", "RESULT_CODE_FAIL");
        } else if (iResultCode == 1) {
            AppLogger.logDebug("MsgSender", "RESULT_CODE_SUCCESS");
        } else {
            AppLogger.logDebug("MsgSender", "RESULT_CODE = " + strResultCode2);
            // Codes other than 1 and -1 skip the subclass handler; the raw code is passed on as
            // the status code.
            bHandleResult = false;
            String strErrMsg2 = " Casey Ws method:" + methodName + " MsgAction:" + pvMethod + " !!!! why ResultCode = " + strResultCode2;
            String strDetail4 = "more data: " + " Ws url :" + url
                    + " http response txtAppName = " + String.valueOf(getHttpCode()) + " package txtAppResponseTo: "
                    + new AppState().getPackageDisplayName(packageName) + " TXID:" + getTxInfo() + " JA: " + sJSONResultValue;
            AccountSyncHelper aController3 = new AccountSyncHelper();
            aController3.writeTeamLog(false, context, true, "msg_team_1", strErrMsg2, strDetail4, true, 0L, null, "WS", -9, -9);
        }
        int iStatusCode;
        if (bHandleResult) {
            String strPartNum = cvResult.getAsString("s_part_num");
            // A part number in the reply means ResultValue is passed as raw text; with none, it
            // must parse as a JSON array.
            if (strPartNum != null && !strPartNum.isEmpty()) {
                iStatusCode = processResult(strFrom, wsName, host, iResultCode, strErrorMsg, jo0Result, strMsgVersion, null, sJSONResultValue);
            } else {
                try {
                    JSONArray ja0Result = new JSONArray(sJSONResultValue);
                    iStatusCode = processResult(strFrom, wsName, host, iResultCode, strErrorMsg, jo0Result, strMsgVersion, ja0Result, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String strErrMsg3 = " Casey invalid...JA " + " Ws method:" + methodName + " MsgAction:" + pvMethod + " ResultCode = " + strResultCode2;
                    String strDetail5 = "" + " more data: " + "Ws url :" + url + " http response txtAppName = " + String.valueOf(getHttpCode()) + " package txtAppResponseTo: " + new AppState().getPackageDisplayName(packageName) + " TXID:" + getTxInfo() + " JA : " + sJSONResultValue;
                    AccountSyncHelper aController4 = new AccountSyncHelper();
                    aController4.writeTeamLog(false, context, true, "msg_team_1", strErrMsg3, strDetail5, true, 0L, null, "WS", -9, -9);
                    // A bad array aborts the send but still goes on to finishSend with status -9.
                    abortSend();
                    iStatusCode = -9;
                }
            }
        } else {
            iStatusCode = iResultCode;
        }
        finishSend(iResultCode, strErrorMsg, iStatusCode);
    }

    /**
     * Builds the "-table-inumber-timestamp-millis" tag used in reports, leaving out any field that
     * is null; with none present the tag is empty and getTxInfo uses its placeholder.
     */
    private void buildTxInfo(ContentValues cvAllFieldData) {
        txInfo = "";
        String strTableName = cvAllFieldData.getAsString("s_common_tabname");
        if (strTableName != null) {
            txInfo = txInfo + "-" + strTableName;
        }
        String strCodeInumber = cvAllFieldData.getAsString("s_code_inumber");
        if (strCodeInumber != null) {
            txInfo = txInfo + "-" + strCodeInumber;
        }
        String strUpdate_timestamp = cvAllFieldData.getAsString("s_save_timestamp_upd_edit");
        if (strUpdate_timestamp != null) {
            txInfo = txInfo + "-" + strUpdate_timestamp;
        }
        String strUpdateMilliSecond = cvAllFieldData.getAsString("s_save_milisec");
        if (strUpdateMilliSecond != null) {
            txInfo = txInfo + "-" + strUpdateMilliSecond;
        }
    }

    /**
     * Sends parts one at a time through sendAsync, waiting on sendBusy between them. It returns -1
     * only when sendAborted is set; otherwise it returns 1, even when no part matched the request
     * list.
     */
    private int sendWsParts(String strFrom, String wsName, String host, String url,
                            boolean bRetVal, ArrayList<String> alParts, String k0Tab, boolean isRequest,
                            boolean sendAllParts, List<String> requestedParts) {
        notifyOnFinish = false;
        // The host is added to lastMessage as ",host,", using a contains check, so a host that is
        // a substring of an earlier one is not added.
        if (host != null && !AppState.lastMessage.contains(host)) {
            AppState.lastMessage = AppState.lastMessage + "," + host + ",";
        }
        int current = 0;
        int nRetVal;
        while (true) {
            nRetVal = 1;
            if (sendAborted) {
                notifyOnFinish = true;
                nRetVal = -1;
                return nRetVal;
            }

            if (!sendBusy) {
                // With no resend request every part goes; otherwise only "all" or the listed part
                // indexes go.
                if (!isRequest || sendAllParts || requestedParts.contains(String.valueOf(current))) {
                    JSONObject json0Send = AppLogger.bundleToJson(buildWsBundle(alParts.get(current), null, current, alParts.size()));
                    UploadPendingStore.defaultText = json0Send.toString();
                    sendAsync(strFrom, wsName, host, url, json0Send);
                }
                // current moves forward only when not busy; a send still running after the wait
                // below makes the loop try the same index again.
                current++;
            }
            if (current >= alParts.size()) {
                break;
            }
            // wait for the previous part's request to finish
            int l = 0;
            while (l < 20 && sendBusy) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                l++;
            }
        }
        // Storing txId in userName marks this transaction as sent; prepareData later refuses a
        // database row with that id.
        AppState.userName = txId;
        notifyOnFinish = true;
        AppState.pubValues.remove(AppState.userName);
        AppState.lanValues.remove(txId);
        if (alParts.size() > 1) {
            logPart("ws");
        }
        anySent = true;
        return nRetVal;
    }

    /**
     * Reports HTTP failures, and on non-timeout errors rotates the failing server role. It always
     * ends by aborting the send.
     */
    private void logHttpError(boolean bWsTimeout, String strFrom, String wsName,
                              boolean bReportFixed, int errorCode, int httpCode, String errorMessage, String url, String host) {
        String httpResponseCode = String.valueOf(getHttpCode());
        if (getHttpCode() == 404) {
            String strErrMsg2 = " Blake 404 " + host + " " + pvMethod;
            AccountSyncHelper aController = new AccountSyncHelper();
            aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg2, " TXID:" + txId + " getHttpResponseCode() == 404", true, 0L, userValues, "N/A", -9, -9);
        }
        if (getHttpCode() == 400) {
            String strErrMsg2 = " Casey 400 " + host + " " + pvMethod;
            AccountSyncHelper aController2 = new AccountSyncHelper();
            aController2.writeTeamLog(false, context, true, "msg_team_1", strErrMsg2, " TXID:" + txId + " getHttpResponseCode() == 400", true, 0L, userValues, "N/A", -9, -9);
        }
        // Status 0 with no message is treated as a busy server, and that report is sent at most
        // once every 30 minutes (1,800,000 ms).
        if (httpCode == 0 && errorMessage == null) {
            if (lastBusyAlertTime < System.currentTimeMillis()) {
                lastBusyAlertTime = System.currentTimeMillis() + 1800000L;
                String strMsg = " Blake WS maybe busy.. URL:" + "== " + host + " " + pvMethod;
                String strMsg2 = " TXID:" + txId + " getHttpResponseCode() == " + httpResponseCode;
                AccountSyncHelper aController = new AccountSyncHelper();
                aController.writeTeamLog(false, context, true, "msg_team_1", strMsg, strMsg2, true, 0L, userValues, "N/A", -9, -9);
            }
        } else {
            if (bWsTimeout) {
                if (bReportFixed) {
                    if (fixedServer) {
                        String strErrMsg = " Blake Client fixed to this server!!!" + ": " + "URL== " + host + " " + pvMethod;
                        String strDetail = "" + host + " TXID:" + txId + " ErrorMeg:" + errorMessage;
                        AccountSyncHelper aController = new AccountSyncHelper();
                        aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, userValues, url, errorCode, httpStatusCode);
                    }
                }
            } else {
                String strErrMsg = " Blake Rotate WS because error" + "" + "  URL== " + host + " " + pvMethod;
                String strDetail = "" + " TXID:" + txId + " getHttpResponseCode() == " + httpResponseCode;
                AccountSyncHelper aController2 = new AccountSyncHelper();
                aController2.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, userValues, "N/A", -9, -9);
                String sNewServer = rotateServer(strFrom, wsName, errorCode, httpCode, errorMessage, url, host);
                // Only for the main role: if main has no other server to rotate to, the buddy role
                // is rotated as well, and a report is made only when both give nothing new.
                if ("_main".equals(strFrom) && sNewServer.isEmpty() && rotateServer("_buddy", wsName, errorCode, httpCode, errorMessage, url, host).isEmpty()) {
                    String strErrMsg3 = " Blake fail to rotate ws server even from _main server to _buddy server for " + "" + wsName + "  --- " + pvMethod;
                    String strDetail3 = "" + "will still try at " + url + " " + errorMessage;
                    AccountSyncHelper controller = new AccountSyncHelper();
                    controller.writeTeamLog(false, context, true, "msg_team_1", strErrMsg3, strDetail3, true, 0L, userValues, url, errorCode, httpStatusCode);
                }
            }
        }
        abortSend();
    }

    /**
     * Sends each part through the subclass XMPP sender with a 300 ms pause between parts. Index -1
     * means GCM. The first failed part stops the loop and returns -1.
     */
    private int sendXmppParts(int j, String strXmppPackageName, int partCount, boolean bXmppSend,
                              ArrayList<String> alParts, Bundle xmppParam, String strSubJson,
                              boolean strSomePart, boolean sendAllParts, List<String> sDevTxt) {
        String timestamp = "";
        if (strSomePart) {
            timestamp = new AppState().formatDateWithPattern(0, "yyyy-MM-dd:HH:mm:ss", 0);
        }
        if (strXmppPackageName == null) {
            strXmppPackageName = "";
        }
        if ("gcm".equals(strXmppPackageName)) {
            // GCM is expected to use index -1; any other index is reported but the send goes on.
            if (j != -1) {
                String strErrMsg = " alex MsgSender sendvia GCM but index == " + j + " " + pvMethod;
                String strDetail = "MsgAction " + msgAction + " tx " + txId + " package " + packageName;
                AccountSyncHelper aController = new AccountSyncHelper();
                aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, null, "", -9, -9);
            }
        }
        int current = 0;
        boolean allSent = true;
        boolean bSend = true;
        int nRetVal = 1;
        do {
            boolean send0 = false;
            String s1 = "";
            boolean bSend1 = true;
            // With a part request that is not "all", only the listed part indexes are sent; the
            // rest are skipped but still counted.
            if (strSomePart && !sendAllParts) {
                s1 = String.valueOf(current);
                bSend1 = sDevTxt.contains(s1);
                send0 = true;
            }
            if (bSend1) {
                if (strSomePart && send0) {
                    AppLogger.logDebug("MsgSender", "req some part via " + strXmppPackageName + ".....send.... " + s1 + " at " + timestamp);
                }
                // A part equal to the last one sent is only logged; it is still sent again.
                if (alParts.get(current).equals(lastXmppMsg)) {
                    AppLogger.logDebug("MsgSender", " send duplicated msg xmppxxxx");
                }
                lastXmppMsg = alParts.get(current);
                Bundle allNow = buildXmppBundle(alParts.get(current), null, current, alParts.size());
                if (allNow != null && allNow.size() > 0) {
                    allNow.remove("data_header");
                    if (sendXmppPart("MsgSender.runXmppSending call ", msgAction, context, j, "", true, true, packageName, cuAccount, contactId, orgCode, txId, allNow, ticketTag, xmppTarget)) {
                        // A success records "xmpp<n>" or "gcm" as "1" in sendResults; any index
                        // below -1 records nothing.
                        if (j >= 0) {
                            sendResults.put("xmpp" + j, "1");
                        } else if (j == -1) {
                            sendResults.put("gcm", "1");
                        }
                    } else {
                        AppLogger.logDebug("MsgSender", strXmppPackageName + " send fail");
                        nRetVal = -1;
                        bSend = false;
                        allSent = false;
                    }
                }
            }
            current++;
            if (current < alParts.size()) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                bSend = false;
                nRetVal = allSent ? 1 : -1;
            }
        } while (bSend);

        // Only a run with every part sent marks the channel done, updates userName, and writes a
        // HAS_DELI status row.
        if (allSent) {
            AppState.userName = txId;
            xmppParam.putBoolean(strXmppPackageName, true);
            anySent = true;
            int iTotalPart;
            if (j == -1) {
                iTotalPart = xmppParam.getInt("gcm_total_part");
            } else {
                iTotalPart = xmppParam.getInt("xmpp_total_part");
            }
            // A remote index of -1 means no XMPP host is set up yet, and a wait text is logged as
            // the host name.
            int xMPPIndex = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).getInt("PREF_YOUR_REMOTE_XMPP_INDEX", -1);
            String strHostName = xMPPIndex == -1 ? "Not specified please wait" : SmackConnConfig.getInstance().getHost(xMPPIndex);
            if (AppState.logRef == null) {
                AppState.logRef = new MsgStatusDb(AppState.getAppContext());
            }
            // remoteSetupDone is set only for the duration of insertStatus and cleared straight
            // after it.
            AppState.remoteSetupDone = true;
            AppState.logRef.insertStatus("HAS_DELI", false, strSubJson, txId, strHostName, xMPPIndex, "xmpp", 0, iTotalPart, null, null, null);
            AppState.remoteSetupDone = false;
            if (alParts.size() > 1) {
                logPart(strXmppPackageName);
            }
        }
        return nRetVal;
    }

    /**
     * Takes msg_action from the reply header when it has one and passes everything to the
     * subclass. resultArray and resultValue are exclusive: one of them is always null.
     */
    private int processResult(String strFrom, String wsName, String host, int resultCode, String errorMsg,
                              JSONObject txHeader, String msgVersion, JSONArray resultArray, String resultValue) {
        methodNameForJson = null;
        if (txHeader != null) {
            try {
                methodNameForJson = txHeader.getString("msg_action");
            } catch (JSONException e) {
                // header without msg_action
            }
        }
        return sendToServer(strFrom, wsName, host, gid, txId, resultCode, txHeader, msgVersion, resultArray, resultValue);
    }

    /**
     * Loads the record to send and fills in ids, table and the header/data JSON. Returns false
     * when there is nothing to send, while all servers are marked down, or when this txId was
     * already sent.
     */
    private boolean prepareData(String strIf) {
        boolean boolRetVal = false;
        new AppLogger();
        // In local mode the subclass gives the values and fresh gid and txId are made here;
        // database rows keep the ids they were stored with.
        if (useLocalDb) {
            loadFieldData();
            allFieldData = pendingValues;

            if (!strIf.isEmpty()) {
                serviceName = strIf;
            }

            if (allFieldData == null || allFieldData.size() <= 0) {
                boolRetVal = false;
            } else {
                if (allFieldData.getAsString("package_name") == null) {
                    String strErrMsg = " Alex MsgSender:PrepareAllDataToBePost from param Package txtAppResponseTo == null " + pvMethod;
                    AccountSyncHelper aController = new AccountSyncHelper();
                    aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, "", true, 0L, new ContentValues(), "", -9, -9);
                }

                curRowId = -1;
                // gid and txId come from two separate generateTxId calls, so they are expected to
                // differ.
                gid = AppState.generateTxId(context, false, userValues);
                txId = AppState.generateTxId(context, false, userValues);
                tableName = allFieldData.getAsString("s_common_tabname");
                allFieldData.put("s_gid", gid);
                allFieldData.put("tx_id", txId);
                allFieldData.put("tx_type", txType);
                allFieldData.put("s_tx_timestamp", AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0));
                allFieldData.put("s_tx_nanotime", String.valueOf(System.currentTimeMillis()));
                Bundle bundle = TransactionRecordSchema.splitToBundle(allFieldData, true);

                String strMsgHeaderJson = bundle.getString("header");
                String strMsgDataJson = bundle.getString("data");

                try {
                    headerJson = new JSONObject(strMsgHeaderJson);
                    dataJson = new JSONObject(strMsgDataJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A bad header leaves headerJson as it was; a value from an earlier send with
                // length above 0 would still pass this check.
                if (headerJson == null || headerJson.length() == 0) {
                    AppLogger.logDebug("MsgSender", "jsonAppDataField == null");
                    boolRetVal = false;
                } else {
                    boolRetVal = true;
                }
            }
        } else if (allServersDownUntil > System.currentTimeMillis()) {
            if (lastDownAlertTime + 300000L < System.currentTimeMillis()) {
                lastDownAlertTime = System.currentTimeMillis();
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                String strDateTimeGmt = simpleDateFormat.format(date);
                strDateTimeGmt = new AppLogger().formatTimestamp(strDateTimeGmt, 6, 1);
                String strErrMsg = " Blake All server not respond for along time. " + pvMethod;
                String strDetail = "Date time : " + strDateTimeGmt;
                AccountSyncHelper aController = new AccountSyncHelper();
                aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, new ContentValues(), "", -9, -9);
            }
            return false;
        } else if (lastAllFailTime > System.currentTimeMillis()) {
            if (lastRetryLogTime + 30000L < System.currentTimeMillis()) {
                lastRetryLogTime = System.currentTimeMillis();
            }
            return false;
        } else {
            // The result bundle is cleared before the subclass fills it, so cur_row_id and other
            // values from the last send are gone.
            resultBundle.clear();
            allFieldData = loadFromDb(resultBundle);
            if (allFieldData == null || allFieldData.size() <= 0) {
                boolRetVal = false;
            } else {
                String strTableName = allFieldData.getAsString("s_common_tabname");
                boolean boolIsLanDb = AppState.isLanTable(strTableName == null ? "" : strTableName);
                txId = allFieldData.getAsString("tx_id");
                txType = allFieldData.getAsString("tx_type");
                // A row with no tx_type is reported and treated as an upload.
                if (txType == null) {
                    String strErrMsg = " alex MsgSender strTxType == null use TX_DATA_UPLOAD ";
                    AccountSyncHelper aController = new AccountSyncHelper();
                    aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, "", true, 0L, null, "", -9, -9);
                    txType = "upload";
                }
                serviceName = "";
                ticketTag = null;
                // tx_type picks the service, URL suffix, kind, method name and which ticket from
                // the user record is used; an unknown type leaves ticketTag null, which is
                // reported below.
                switch (txType) {
                    case "req":
                        serviceName = "ws_UploadSmallData_";
                        urlSuffix = "/Upload";
                        msgKind = 5;
                        methodName = "REQUEST";
                        ticketTag = "ReqTicketId";
                        ticketType = 1;
                        break;
                    case "upload":
                        serviceName = "ws_UploadSmallData_";
                        urlSuffix = "/Upload";
                        msgKind = 1;
                        methodName = "UPLOAD_SMALL_DATA_METHOD";
                        ticketTag = "InTicketId";
                        ticketType = 1;
                        break;
                    case "sys_req":
                        serviceName = "ws_UploadSmallData_";
                        urlSuffix = "/Upload";
                        msgKind = 5;
                        methodName = "SYS REQUEST";
                        ticketTag = "UserServerTicketId";
                        ticketType = 1;
                        break;
                    case "sys_upload":
                        serviceName = "ws_UploadSmallData_";
                        urlSuffix = "/Upload";
                        msgKind = 1;
                        methodName = "SYS UPLOAD_SMALL_DATA_METHOD";
                        ticketTag = "UserServerTicketId";
                        ticketType = 1;
                        break;
                    case "download":
                        serviceName = "ws_DownloadSmallData_";
                        urlSuffix = "/Download";
                        msgKind = 7;
                        methodName = "DOWNLOAD_DATA";
                        ticketTag = "GetDbTicketId";
                        ticketType = 1;
                        break;
                    case "file_upload":
                        serviceName = "ws_FileData_";
                        urlSuffix = "/UploadFile";
                        msgKind = 5;
                        methodName = "UPLOAD_FILE_METHOD";
                        ticketTag = "FileUpTicketId";
                        ticketType = 2;
                        break;
                    case "file_download":
                        serviceName = "ws_FileData_";
                        urlSuffix = "/DownloadFile";
                        msgKind = 5;
                        methodName = "DOWNLOAD_FILE";
                        ticketTag = "FileDownTicketId";
                        ticketType = 3;
                        break;
                    default:
                        break;
                }
                // LAN tables always use the LAN service; a non-empty service name passed in beats
                // both.
                if (boolIsLanDb) {
                    serviceName = "ws_UploadDownloadLanData_";
                }
                if (!strIf.isEmpty()) {
                    serviceName = strIf;
                }

                if (ticketTag == null) {
                    String strErrMsg = " alex dbUpMsg strTicket_Tag == null";
                    AccountSyncHelper aController = new AccountSyncHelper();
                    aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, "", true, 0L, null, "", -9, -9);
                }
                if (allFieldData.getAsString("package_name") == null) {
                    String strErrMsg = " Alex MsgSender:PrepareAllDataToBePost  Package txtAppResponseTo from db == null " + pvMethod;
                    AccountSyncHelper aController3 = new AccountSyncHelper();
                    aController3.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, "", true, 0L, new ContentValues(), "", -9, -9);
                }
                curRowId = resultBundle.getInt("cur_row_id", -1);
                gid = allFieldData.getAsString("s_gid");
                // A txId equal to the last one marked sent is skipped so the same row is not sent
                // twice.
                if (AppState.userName.equals(txId)) {
                    boolRetVal = false;
                } else {
                    msgAction = allFieldData.getAsString("msg_action");
                    // A missing msg_action falls back to upload_small_data.
                    if (msgAction == null || msgAction.isEmpty()) {
                        msgAction = "upload_small_data";
                        AppLogger.logDebug("MsgSender", "strMsgAction = empty");
                    }
                    String strPvMethod = allFieldData.getAsString("pv_method");
                    if (strPvMethod != null && !strPvMethod.isEmpty()) {
                        pvMethod = strPvMethod;
                    }

                    Bundle bundle = TransactionRecordSchema.splitToBundle(allFieldData, true);

                    String strMsgHeaderJson = bundle.getString("header");
                    String strMsgDataJson = bundle.getString("data");

                    try {
                        headerJson = new JSONObject(strMsgHeaderJson);
                        dataJson = new JSONObject(strMsgDataJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (headerJson == null || headerJson.length() == 0) {
                        boolRetVal = false;
                    } else {
                        boolRetVal = true;
                    }
                }
            }
        }

        // Account fields are copied into userValues for reports and the user lookup; a null
        // account or contact becomes empty, but orgCode and packageName can stay null.
        if (boolRetVal) {
            cuAccount = allFieldData.getAsString("s_cuacc");
            if (cuAccount == null) {
                cuAccount = "";
            }

            contactId = allFieldData.getAsString("s_contact_id");
            if (contactId == null) {
                contactId = "";
            }

            orgCode = allFieldData.getAsString("s_orgcode");
            packageName = allFieldData.getAsString("package_name");
            if (packageName == null) {
                String strErrMsg = " Alex MsgSender:PrepareAllDataToBePost  Package txtAppResponseTo from db == null (2)" + pvMethod;
                AccountSyncHelper aController = new AccountSyncHelper();
                aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, "", true, 0L, new ContentValues(), "", -9, -9);
            }
            versionCode = allFieldData.getAsString("version_code");
            userValues.put("s_cuacc", cuAccount);
            userValues.put("s_contact_id", contactId);
            userValues.put("s_orgcode", orgCode);
            userValues.put("package_name", packageName);
            userValues.put("version_code", versionCode);
            userValues.put("version_name", appVersionName);
            // With ticketTag null this puts the key under a null name.
            userValues.put(ticketTag, signingKey);
            buildTxInfo(allFieldData);
        }
        return boolRetVal;
    }

    /**
     * Builds the controls and params JSON for web service and XMPP. Returns an empty bundle on
     * success, or iResult 6 on failure, which sendMessage reads as an error.
     */
    private Bundle setAllParams() {
        headerLength = 0;
        Bundle b = new Bundle();
        if (methodName == null) {
            methodName = "N/A";
            if (msgAction == null) {
                msgAction = "N/A";
            }
            String strErrMsg = " Casey Ws method: == null" + " MsgAction:" + pvMethod + " result txtAppName ResultCode";
            String strDetail = " more data: " + " http response txtAppName = " + String.valueOf(getHttpCode()) + " package txtAppResponseTo: " + new AppState().getPackageDisplayName(packageName) + "TXID:" + getTxInfo();
            AccountSyncHelper aController = new AccountSyncHelper();
            aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, null, "WS", -9, -9);
        }
        controlsJson = buildHeaderJson();
        if (controlsJson.length() == 0) {
            b.putInt("iResult", 6);
            b.putString("sResult", "Error in setAllParams.");
            return b;
        }
        paramsJson = buildParamsJson();

        // An empty token, or the stored failure marker, is reloaded from the FCM preference; it
        // can still end up empty.
        if (AppState.pendingLabel.isEmpty() || AppState.pendingLabel.equals("?failtogetgcmtoken")) {
            AppState.pendingLabel = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
        }

        try {
            paramsJson.put("TOKEN", AppState.pendingLabel);
            paramsJson.put("ENC_TOKEN", AppState.pendingLabel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        wsHeaderJson = buildHeaderJson();
        wsParamsJson = buildParamsJson();
        String strEncTicket = "";
        String strChecksum;
        if (ticketBundle != null) {
            strEncTicket = ticketBundle.getString("ENC_TICKET");
            strChecksum = ticketBundle.getString("ENC_CHECKSUM");
        } else {
            strChecksum = "";
        }
        try {
            controlsJson.put("OS", "ANDRIOD");
            controlsJson.put("Platform", "ANDRIOD");
            wsHeaderJson.put("Platform", "ANDRIOD");
        } catch (JSONException e) {
            b.putInt("iResult", 6);
            b.putString("sResult", "Error in setAllParams.");
            e.printStackTrace();
            return b;
        }
        // The hashed ticket is built from contact, account, org, package and ticket in that order.
        // Only the web service params keep it: the first params object later overwrites
        // enc_TicketId with the stored encoded ticket.
        String sEncTicketId = AppLogger.sha256Base64(contactId + cuAccount + orgCode + packageName + ticketId);
        try {
            String s = AppState.getHwId(false, context);
            controlsJson.put("Hwid", s);
            paramsJson.put("enc_TicketId", sEncTicketId);
            paramsJson.put("TicketId", ticketId);
            paramsJson.put("tx_id", txId);
            paramsJson.put("msg_action", msgAction);
            paramsJson.put("EMode", DefaultValues.defaultValue);
            paramsJson.put("enc_TicketId", strEncTicket);
            paramsJson.put("Checksum", strChecksum);
            wsParamsJson.put("enc_TicketId", sEncTicketId);
            wsParamsJson.put("TicketId", ticketId);
            wsParamsJson.put("tx_id", txId);
            wsParamsJson.put("msg_action", msgAction);
        } catch (JSONException e) {
            b.putInt("iResult", 6);
            b.putString("sResult", "Error in setAllParams.");
            e.printStackTrace();
            return b;
        }
        // The combined length of the three header objects is saved as MAX_GCM_HEADER_LEN whenever
        // it is higher than the stored value, so the stored value only goes up.
        headerLength = wsHeaderJson.toString().length() + wsParamsJson.toString().length() + headerJson.toString().length();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int iPrefMaxHeader = pref.getInt("MAX_GCM_HEADER_LEN", 0);
        if (iPrefMaxHeader < headerLength) {
            pref.edit().putInt("MAX_GCM_HEADER_LEN", headerLength).apply();
        }
        return b;
    }

    /**
     * Checks that the sender can run and picks the main URL. An empty returned bundle means go on;
     * a non-empty one holds the error.
     */
    private Bundle sendInternal(String strCallOnlyTheseService, String strFullUrlIf, String strCallOnlyTheseHost) {
        Bundle bundle = new Bundle();
        if (useLocalDb && packageName == null) {
            bundle.putInt("iResult", -3);
            bundle.putString("sResult", "pv_busy");
            abortSend();
            return bundle;
        }

        if (!prepareData(strCallOnlyTheseService)) {
            onNoServer();
            bundle.putInt("iResult", 8);
            bundle.putString("sResult", "pv_not_found");
            abortSend();
            return bundle;
        }

        if (!validUser2()) {
            bundle.putInt("iResult", 4);
            bundle.putString("sResult", "pv_unsign");
            abortSend();
            return bundle;
        }

        new AppState();
        // A full URL passed in replaces the database lookup; the host passed in is used as-is,
        // even when null.
        if (strFullUrlIf != null && !strFullUrlIf.isEmpty()) {
            mainAlias = "";
            mainAddress = strFullUrlIf;
            mainHost = strCallOnlyTheseHost;
            mainUrl = strFullUrlIf;
        } else if (!hasMainUrl()) {
            bundle.putInt("iResult", -9);
            bundle.putString("sResult", "Connection fail...");
            String strErrMsg = "Casey Client URL database has not been set any server for _main(or _cust)  " + pvMethod;
            AccountSyncHelper aController = new AccountSyncHelper();
            aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, " for " + serviceName, true, 0L, userValues, mainUrl + " or " + custUrl, -1, httpStatusCode);
            finishSend(-24, "", -1);
            abortSend();
        }

        return bundle;
    }

    /**
     * Takes the ticket bundle from the subclass; the base gives null, and then the three reads
     * below have no effect.
     */
    private void loadTicket() {
        ticketBundle = buildDefaultBundle();
        if (ticketBundle == null) {
            allFieldData.getAsString("s_gid");
            allFieldData.getAsString("tx_type");
            allFieldData.getAsString("s_tx_timestamp");
        }
    }

    /**
     * Result -1 sets sendAborted, which stops any later part loop. Completion is broadcast only
     * when notifyOnFinish is set, which the web service paths clear while parts are going out.
     */
    private void finishSend(int i, String strErrorCode, int iStatusCode) {
        if (i == -1) {
            sendAborted = true;
        }

        onResult(i, httpStatusCode, strErrorCode, iStatusCode);
        if (notifyOnFinish) {
            abortSend();
            sendCompletedBroadcast();
        }
    }

    /**
     * Looks up the user for this package, account and org and loads the ticket named by ticketTag.
     * Returns false when no user or no ticket is found; a ticket already set is kept.
     */
    private boolean validUser2() {
        AppState app = new AppState();
        // In local mode without UI checking, only the ticket is taken from the values already
        // present; no lookup is done and the result is always true.
        if (useLocalDb) {
            if (validateUser) {
                ContentValues cv0 = userValues;
                if (AppState.serviceRef == null) {
                    AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
                }
                userValues = AppState.serviceRef.findUser(true, "MsgSender.validUserDataBeforePost1 with MsgAction:" + msgAction, 0, packageName, null, cuAccount, orgCode, contactId);
                if (userValues.size() <= 0) {
                    String strErrMsg = " alex CallMsg : " + callerName + " " + "validUserDataBeforePost1.1 " + "MsgAction:" + pvMethod + " table " + tableName;
                    String strDetail = " more data: " + " package txtAppResponseTo: " + packageName + " / " + orgCode + " / " + cuAccount;
                    AccountSyncHelper adc = new AccountSyncHelper();
                    adc.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, null, "", -9, -9);
                    return false;
                }

                String sCuacc = userValues.getAsString("s_cuacc");
                String ssCuacc = cv0.getAsString("s_cuacc");
                // A null account or org code in the found record throws here; a mismatch is only
                // flagged, not refused.
                if (!sCuacc.equalsIgnoreCase(ssCuacc)) {
                    app.addLogMessage("CUACC<>");
                }
                String sOrgcode = userValues.getAsString("s_orgcode");
                String ssOrgcode = cv0.getAsString("s_orgcode");
                if (!sOrgcode.equalsIgnoreCase(ssOrgcode)) {
                    app.addLogMessage("ORGCODE<>");
                }
                if (ticketId.isEmpty()) {
                    ticketId = userValues.getAsString(ticketTag);
                    if (ticketId == null) {
                        ticketId = "";
                    }
                }
                if (ticketId.isEmpty()) {
                    String strErrMsg = " alex Error Ticket not found (== null) " + "CallMsg : " + callerName + " " + "validUserDataBeforePost1.3x1 " + "MsgAction:" + pvMethod + " table " + tableName;
                    String strDetail = " more data: " + " package txtAppResponseTo: " + packageName + " / " + orgCode + " / " + cuAccount;
                    AccountSyncHelper adc = new AccountSyncHelper();
                    adc.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, null, "", -9, -9);
                    return false;
                }
                resultBundle.putString("cur_ticket", ticketId);
            } else if (ticketId.isEmpty()) {
                ticketId = userValues.getAsString(ticketTag);
                if (ticketId == null) {
                    ticketId = "";
                }
            }
        } else {
            if (AppState.serviceRef == null) {
                AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
            }
            userValues = AppState.serviceRef.findUser(true, "MsgSender.validUserDataBeforePost2 with MsgAction:" + msgAction, 0, packageName, null, cuAccount, orgCode, contactId);
            if (userValues.size() <= 0) {
                String strErrMsg = " alex CallMsg : " + callerName + " " + "validUserDataBeforePost2.1 " + "MsgAction:" + pvMethod + " table " + tableName;
                String strDetail = " more data: " + " package txtAppResponseTo: " + packageName + " / " + orgCode + " / " + cuAccount;
                AccountSyncHelper adc = new AccountSyncHelper();
                adc.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, null, "", -9, -9);
                return false;
            }
            if (ticketId.isEmpty()) {
                ticketId = userValues.getAsString(ticketTag);
                if (ticketId == null) {
                    ticketId = "";
                }
            }
            if (ticketId.isEmpty()) {
                String strErrMsg = " alex Error Ticket not found (== null) " + "CallMsg : " + callerName + " " + "validUserDataBeforePost1.3x2 " + "MsgAction:" + pvMethod + " table " + tableName;
                String strDetail = " more data: " + " package txtAppResponseTo: " + packageName + " / " + orgCode + " / " + cuAccount;
                AccountSyncHelper adc = new AccountSyncHelper();
                adc.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, null, "", -9, -9);
                return false;
            }
            resultBundle.putString("cur_ticket", ticketId);
        }
        return true;
    }

    /**
     * Sets the main URL and, unless turned off, the custom URL. It returns true when either one
     * was found, so mainUrl can still be null on true.
     */
    protected boolean hasMainUrl() {
        boolean boolRetVal = false;
        ServerUrlDatabase sdb = new ServerUrlDatabase(context);
        mainUrl = null;
        ContentValues cvServer = sdb.getServerForRole("_main", serviceName, context, packageName, cuAccount, contactId, orgCode);
        mainAlias = cvServer.getAsString("url_alias");
        mainAddress = cvServer.getAsString("url_address");
        mainHost = cvServer.getAsString("target_url_hostname");
        if (mainAddress != null) {
            boolRetVal = true;
            mainUrl = mainAddress + urlSuffix;
        }

        custUrl = null;
        if (!custUrlDisabled) {
            cvServer = sdb.getServerForRole("_cust", serviceName, context, packageName, cuAccount, contactId, orgCode);
            custAlias = cvServer.getAsString("url_alias");
            custAddress = cvServer.getAsString("url_address");
            custHost = cvServer.getAsString("target_url_hostname");
            if (custAddress != null) {
                custUrl = custAddress + urlSuffix;
                return true;
            }
        }
        return boolRetVal;
    }

    /**
     * Marks the current server for this role as failed and reloads the role. It returns the new
     * address only when a different row was picked, and an empty string when nothing changed or
     * nothing was marked.
     */
    protected String rotateServer(String role, String curServiceName, int errorCode, int httpCode, String errorMessage, String oldUrl, String oldHost) {
        ServerUrlDatabase sdb = new ServerUrlDatabase(context);
        String strNewUrl = "";

        int iAffected = sdb.markServerFailed(role, curServiceName);
        if (iAffected >= 0) {
            ContentValues cvServer = sdb.getServerForRole(role, curServiceName, context, packageName, cuAccount, contactId, orgCode);
            String alias = cvServer.getAsString("url_alias");
            String address = cvServer.getAsString("url_address");
            // The affected count is compared with the row id, so this treats the markServerFailed
            // result as the failed row's id.
            int id = cvServer.getAsInteger("_id");
            if (iAffected != id) {
                strNewUrl = cvServer.getAsString("url_address");
                String strErrMsg = " Blake Client will rotate server!!! " + "--- " + pvMethod;
                String strDetail = "" + "error :" + errorMessage + "will rotate to " + alias + " " + role + " " + curServiceName + oldUrl;
                AccountSyncHelper controller = new AccountSyncHelper();
                controller.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, strDetail, true, 0L, userValues, address, errorCode, httpStatusCode);
            } else {
                String seMsg = " Blake Client has only this " + role + " " + curServiceName + " server!!! " + "--- " + pvMethod;
                String detail = "" + "will still try at " + alias + " " + errorMessage + "  " + oldUrl;
                AccountSyncHelper controller = new AccountSyncHelper();
                controller.writeTeamLog(false, context, true, "msg_team_1", seMsg, detail, true, 0L, userValues, address, errorCode, httpStatusCode);
            }
        }
        return strNewUrl;
    }

    protected JSONObject buildBaseJson() {
        AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);
        JSONObject json = new JSONObject();
        try {
            json.put("MethodName", methodName);
            json.put("TicketId", ticketId);
            json.put("AccessKey", "YOUR_ACCESS_KEY");
            if (methodVersion == null) {
                json.put("MethodVersion", "MV20160401");
            } else {
                json.put("MethodVersion", methodVersion);
            }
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
     * Runs one send pass. It picks the XMPP, web service and GCM ways from preferences and from
     * the try count, starts the sends, and returns iResult 9 while work goes on, or an error
     * bundle.
     */
    Bundle sendMessage(String strCallOnlyTheseService, String strFullUrlIf, String strCallOnlyTheseHost) {
        Bundle allNow = new Bundle();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        tryAllWays = pref.getBoolean("boolTryToSendAllWays", false);
        tryMainWs = false;
        tryCustomWs = false;
        tryMainWs = pref.getBoolean("boolStep1TryW0", false);
        tryCustomWs = pref.getBoolean("boolStep1TryWCust", false);
        if (isBusy()) {
            allNow.putInt("iResult", -3);
            allNow.putString("sResult", "pv_busy");
            return allNow;
        }
        Bundle bundle = sendInternal(strCallOnlyTheseService, strFullUrlIf, strCallOnlyTheseHost);
        if (bundle.size() > 0) {
            // Errors other than busy also abort; the busy result is returned untouched so the
            // running send is not cut short.
            if (bundle.getInt("iResult") != -3) {
                abortSend();
            }
            return bundle;
        }
        if (allFieldData == null) {
            String strErrMsg1 = " alex MsgSender found cvAllFieldData == null..." + pvMethod;
            AccountSyncHelper aController = new AccountSyncHelper();
            aController.writeTeamLog(false, context, true, "gcm_team_1", strErrMsg1, "", true, 0L, null, "", -9, -9);
            bundle.putInt("iResult", -1);
            bundle.putString("sResult", "cvAllFieldData == null ");
            return bundle;
        }

        String kTabNm = allFieldData.getAsString("s_common_tabname");
        if (kTabNm == null) {
            kTabNm = "";
        }

        boolean isCsgSysDb = AppState.isSystemTable(kTabNm, false);
        String sTxType = allFieldData.getAsString("tx_type");
        if (sTxType == null) {
            sTxType = "";
        }
        // For request types, the sequence number is taken from the record, or failing that from
        // the nested request JSON, so the reply can be matched later.
        if ("req".equals(sTxType) || "sys_req".equals(sTxType)) {
            String sSeqno = allFieldData.getAsString("s_quest_num");
            if (sSeqno == null) {
                sSeqno = "";
            }
            if (sSeqno.isEmpty()) {
                String sJsnBoth = allFieldData.getAsString("_plain_app_upload_field");
                AppLogger.logDebug("MsgSender", sJsnBoth);
                try {
                    String sub1 = new JSONObject(sJsnBoth).getString("request");
                    AppLogger.logDebug("MsgSender", sub1);
                    sSeqno = new JSONObject(sub1).getString("s_quest_num");
                    AppLogger.logDebug("MsgSender", "quest" + sSeqno);
                    if (sSeqno == null) {
                        sSeqno = "";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String sWaitDB = allFieldData.getAsString("wait_for_tabname");
            if (sWaitDB == null) {
                sWaitDB = "";
            }

            if (!sWaitDB.isEmpty() || !sSeqno.isEmpty()) {
                ResponseStats log = new ResponseStats(context);
                log.saveRequest(kTabNm, sWaitDB, sSeqno, allFieldData);
            }
        }

        loadTicket();
        allNow = setAllParams();
        if (allNow.size() > 0) {
            abortSend();
            return allNow;
        }
        onParamsReady();
        pref.getBoolean("boolOpenGcm", true);
        pref.getBoolean("boolOpenXmpp0", true);
        pref.getBoolean("boolOpenXmpp1", true);
        pref.getBoolean("boolOpenXmpp2", true);
        pref.getBoolean("boolOpenXmpp3", true);
        pref.getBoolean("boolOpenW0", true);
        pref.getBoolean("boolOpenWCust", false);

        // Slot 0 of the shared static try table is rebuilt on every pass from the current
        // preferences.
        tryServerSets[0] = ",0,1,2,3";
        // LAN tables use only the LAN web service and skip XMPP and GCM.
        if (AppState.isLanTable(kTabNm)) {
            sendLanWs();
            allNow.putInt("iResult", 9);
            allNow.putString("sResult", "pv_work_in_process");
            return allNow;
        }

        String dummyText0;
        String dummyText1 = "";
        String dummyText2;
        int iTextTry = 0;
        boolean boolStep1Try0 = pref.getBoolean("boolStep1TryXmpp0", false);
        boolean boolStep1Try1 = pref.getBoolean("boolStep1TryXmpp1", false);
        boolean boolStep1Try2 = pref.getBoolean("boolStep1TryXmpp2", false);
        boolean boolStep1Try3 = pref.getBoolean("boolStep1TryXmpp3", false);

        if (boolStep1Try0) {
            dummyText0 = "0,";
            if (allServerFlags.contains("," + dummyText0)) {
                dummyText1 += dummyText0;
            }
        }
        if (boolStep1Try1) {
            dummyText0 = "1,";
            if (allServerFlags.contains("," + dummyText0)) {
                dummyText1 += dummyText0;
            }
        }
        if (boolStep1Try2) {
            dummyText0 = "2,";
            if (allServerFlags.contains("," + dummyText0)) {
                dummyText1 += dummyText0;
            }
        }
        if (boolStep1Try3) {
            dummyText0 = "3,";
            if (allServerFlags.contains("," + dummyText0)) {
                dummyText1 += dummyText0;
            }
        }
        // When no XMPP way is picked, all numeric flags are used. For example
        // ",GcmServerFlag,,0,1,2,3,a,,b," becomes "0,1,2,3,b,".
        if (dummyText1.length() < 2) {
            dummyText1 = allServerFlags.replace(",GcmServerFlag,", "");
            dummyText1 = dummyText1.replace(",a,", "");
            dummyText1 = dummyText1.replace(",,", "");
        }

        // pick one random xmpp server among the allowed ones
        if (dummyText1.length() > 0) {
            int iRandNum;
            do {
                iTextTry++;
                // A random digit 0–9 mod 4 gives 0–3, with 0 and 1 a little more likely. Up to 51
                // tries; if none match, the whole list is kept.
                iRandNum = (int) (Math.random() * 10.0);
                iRandNum = iRandNum % 4;
                dummyText0 = String.valueOf(iRandNum);
                if (dummyText1.contains(dummyText0)) {
                    dummyText1 = dummyText0 + ",";
                    break;
                }
            } while (iTextTry <= 50);
        }

        dummyText1 = dummyText1.replace(",,", ",");
        // An empty pick falls back to server 0.
        if (dummyText1.isEmpty()) {
            dummyText1 = "0,";
        }

        dummyText2 = "";
        if (pref.getBoolean("boolStep1TryW0", false)) {
            dummyText0 = "a,";
            dummyText2 += "," + dummyText0;
        }
        if (pref.getBoolean("boolStep1TryWCust", false)) {
            dummyText0 = "b,";
            dummyText2 += "," + dummyText0;
        }
        if (pref.getBoolean("boolStep1TryGcm", false)) {
            dummyText0 = "GcmServerFlag,";
            dummyText2 += "," + dummyText0;
        }
        // Slot 0 becomes the web service/GCM flags followed by the chosen XMPP index, for example
        // ",,a,,0," which reduces to ",a,,0,"; the single replace pass can still leave double
        // commas behind.
        if (!dummyText2.isEmpty() || !dummyText1.isEmpty()) {
            tryServerSets[0] = "," + dummyText2 + "," + dummyText1;
            tryServerSets[0] = tryServerSets[0].replace(",,", ",");
        }

        int iUploadTryCount;
        String strUploadTryCount = allFieldData.getAsString("upload_try_count");
        if (strUploadTryCount == null) {
            strUploadTryCount = "0";
        }

        if (strUploadTryCount.isEmpty()) {
            strUploadTryCount = "0";
        }
        iUploadTryCount = Integer.parseInt(strUploadTryCount);
        // The first try (count 0) resets the shared limits to their defaults; later tries loosen
        // them step by step.
        if (iUploadTryCount == 0) {
            AppState.remoteAvailable = false;
            AppConstants.limit = 100000;
            AppConstants.enabledFlag = true;
            AppConstants.verboseFlag = true;
            AppState.timeoutSeconds = 300;
        }

        if (iUploadTryCount > 1) {
            AppState.timeoutSeconds = 1000;
        }
        // After 5 failed tries the main web service is always added and remote is set as
        // available.
        if (iUploadTryCount > 5) {
            AppState.remoteAvailable = true;
            safetyMode = true;
            AppLogger.logDebug("MsgSender", "safety to send via WS iUploadTryCount = " + String.valueOf(iUploadTryCount));
        }
        // After 20 tries the XMPP part size shrinks by 10,000 per pass, down to 50,000, and the
        // part count cap is turned off.
        if (iUploadTryCount > 20) {
            AppConstants.limit = AppConstants.limit - 10000;
            if (AppConstants.limit < 50000) {
                AppConstants.limit = 50000;
            }
            AppConstants.verboseFlag = false;
            AppLogger.logDebug("MsgSender", "ignore xmpp part limit ");
        }

        if (iUploadTryCount > 30) {
            AppConstants.enabledFlag = false;
            AppLogger.logDebug("MsgSender", "ignore gcm part limit ");
        }

        String sTryTheseServers;
        // When the remote is not busy and GCM is preferred or every way is set, all ways are
        // tried.
        if (!AppState.remoteBusy && (forceGcm || tryAllWays)) {
            sTryTheseServers = allServerFlags;
        } else if (iUploadTryCount < tryServerSets.length) {
            sTryTheseServers = tryServerSets[iUploadTryCount];
        } else {
            int iCyclic = iUploadTryCount % cyclicServerSets.length;
            sTryTheseServers = cyclicServerSets[iCyclic];
            // When the cycle comes back to set 0 within 15 s of the last cyclic try, every server
            // is marked down for 2 minutes.
            if (iCyclic == 0 && lastAllFailTime > System.currentTimeMillis() - 15000L) {
                allServersDownUntil = System.currentTimeMillis() + 120000L;
            }
            lastAllFailTime = System.currentTimeMillis() + 10000L;
        }
        if (safetyMode) {
            sTryTheseServers = sTryTheseServers + ",a,";
        }

        pref.getBoolean("boolUseGcmLikeServer", false);
        String sCyclicXmpp = allFieldData.getAsString("cyclic_xmpp");
        if (sCyclicXmpp == null) {
            sCyclicXmpp = "";
        }

        // The send results and sent flag are reset here, before any way is tried; the web service
        // and GCM choices below read anySent.
        wsForwarded = false;
        sendResults = new ContentValues();
        anySent = false;
        SettingsStore cookiesDb = new SettingsStore(context);
        cookiesDb.putString("any_upload_count", String.valueOf(iUploadTryCount));

        if (!skipXmpp) {
            boolean boolCallXmpp = true;
            if (!tryAllWays) {
                // A message longer than one XMPP part also adds the main web service.
                int iTextPart = dataJson.toString().length() / AppConstants.limit + 1;
                if (iTextPart > 1) {
                    sTryTheseServers = sTryTheseServers + ",a,";
                }

                if (AppConstants.verboseFlag) {
                    int iMaxPart = AppConstants.unitCount;
                    if (iTextPart > iMaxPart) {
                        String strErrMsg = "alex Drew  xmpp part count exceed.. " + String.valueOf(iMaxPart) + " " + pvMethod;
                        AccountSyncHelper aController = new AccountSyncHelper();
                        aController.writeTeamLog(false, context, true, "msg_team_1", strErrMsg, "", true, 0L, new ContentValues(), "", -9, -9);
                        boolCallXmpp = false;
                    }
                }
            }

            if (boolCallXmpp) {
                ArrayList<String> alParts = AppLogger.splitParts(context, "smack", dataJson.toString());
                AppState.devTestSendAll = pref.getBoolean("boolDevTestSendAllCheckXmpp", false);
                int nXmppWay = 0;
                boolean bFound0 = false;
                for (int iWay = 0; iWay < 4; iWay++) {
                    String sWayFlag = "," + String.valueOf(iWay) + ",";
                    if (sTryTheseServers.contains(sWayFlag) && allServerFlags.contains(sWayFlag)) {
                        // This contains check has no effect; its result is not used.
                        AppState.lastTag.contains(sWayFlag);
                        if (!AppState.devTestSendAll) {
                            if (AppState.remoteAvailable) {
                                // When remote is available, ways already named in cyclic_xmpp are
                                // skipped.
                                if (sCyclicXmpp.contains(String.valueOf(iWay))) {
                                    AppLogger.logDebug("MsgSender", "skip because sCyclicXmpp = " + sCyclicXmpp);
                                    continue;
                                }
                                nXmppWay = iWay;
                                bFound0 = true;
                            } else {
                                String sDeliveryKey = AppState.deliXmppKey(iWay);
                                if (!sDeliveryKey.isEmpty()) {
                                    // Otherwise a way whose delivery field is "1" is skipped; a
                                    // way with no delivery key is never picked.
                                    if ("1".equals(allFieldData.getAsString(sDeliveryKey))) {
                                        AppLogger.logDebug("MsgSender", "skip because sDelivered");
                                        continue;
                                    }
                                    nXmppWay = iWay;
                                    bFound0 = true;
                                }
                            }
                        } else {
                            nXmppWay = iWay;
                            bFound0 = true;
                        }

                        if (bFound0) {
                            String strArrXmpp = sCyclicXmpp + String.valueOf(nXmppWay);
                            if (nXmppWay == 3) {
                                // Strings are immutable and these replace results are thrown away,
                                // so strArrXmpp is not used.
                                strArrXmpp.replace("0", "");
                            } else {
                                strArrXmpp.replace(String.valueOf(nXmppWay + 1), "");
                            }
                            sendXmpp(nXmppWay, alParts);
                            if (!AppState.devTestSendAll && cookiesDb.getBoolean("use_buddy_xmpp", false)) {
                                // also send through the next free xmpp server
                                boolean bBuddyFound = false;
                                // The buddy is the next higher way not yet in lastTag, wrapping
                                // around to lower ones; only one buddy is sent.
                                for (int x = nXmppWay + 1; x < 4; x++) {
                                    String sBuddyFlag = "," + String.valueOf(x) + ",";
                                    if (allServerFlags.contains(sBuddyFlag) && !AppState.lastTag.contains(sBuddyFlag)) {
                                        sendXmpp(x, alParts);
                                        bBuddyFound = true;
                                        break;
                                    }
                                }

                                if (!bBuddyFound) {
                                    for (int x = 0; x < nXmppWay; x++) {
                                        String sBuddyFlag = "," + String.valueOf(x) + ",";
                                        if (allServerFlags.contains(sBuddyFlag) && !AppState.lastTag.contains(sBuddyFlag)) {
                                            sendXmpp(x, alParts);
                                            bBuddyFound = true;
                                            break;
                                        }
                                    }
                                }

                                // With no buddy and firstTimeFlag set, the send goes on to the
                                // main web service.
                                if (!bBuddyFound && AppState.firstTimeFlag) {
                                    sTryTheseServers = sTryTheseServers + ",a,";
                                    wsForwarded = true;
                                    AppLogger.logDebug("MsgSender", "forward to send via WS ");
                                }
                            }
                            // Only the first way that qualifies is used on each pass.
                            break;
                        }
                    }
                }

                // Per-channel counts are bumped only on retries. A retry with count 1 starts the
                // stored count at 1 instead of adding to it.
                if (iUploadTryCount > 0) {
                    int iXmppUploadCount = 0;
                    if (iUploadTryCount > 1) {
                        String strXmppUploadCount = cookiesDb.getString("xmpp_upload_count", "0");
                        if (strXmppUploadCount == null) {
                            strXmppUploadCount = "0";
                        }
                        if (strXmppUploadCount.isEmpty()) {
                            strXmppUploadCount = "0";
                        }
                        iXmppUploadCount = Integer.parseInt(strXmppUploadCount);
                    }
                    cookiesDb.putString("xmpp_upload_count", String.valueOf(iXmppUploadCount + 1));
                }
            }
        }

        boolean boolSendWs = false;
        // Each flag is used only when it is in both the chosen set and allServerFlags, and not
        // already used in lastTag.
        if (sTryTheseServers.contains(",a,") && allServerFlags.contains(",a,") && !AppState.lastTag.contains(",a,")) {
            tryMainWs = true;
            boolSendWs = true;
        }

        if (sTryTheseServers.contains(",b,") && allServerFlags.contains(",b,") && !AppState.lastTag.contains(",b,")) {
            tryCustomWs = true;
            boolSendWs = true;
        }

        // The main web service is forced when nothing was sent yet.
        if (!anySent) {
            tryMainWs = true;
            boolSendWs = true;
        }

        // The main web service is forced for every service except the log service, so the checks
        // above rarely decide it alone.
        if (!"ws_TingTongLog_".equals(serviceName)) {
            tryMainWs = true;
            boolSendWs = true;
        }
        if (boolSendWs) {
            startWsSend();
            sendPubWs();
            AppLogger.logDebug("MsgSender", "callPUBWsSend");
            if (iUploadTryCount > 0) {
                int iWsUploadCount = 0;
                if (iUploadTryCount > 1) {
                    String strWsUploadCount = cookiesDb.getString("ws_upload_count", "0");
                    if (strWsUploadCount == null) {
                        strWsUploadCount = "0";
                    }
                    if (strWsUploadCount.isEmpty()) {
                        strWsUploadCount = "0";
                    }

                    iWsUploadCount = Integer.parseInt(strWsUploadCount);
                }
                cookiesDb.putString("ws_upload_count", String.valueOf(iWsUploadCount + 1));
            }
        } else {
            abortSend();
            sendCompletedBroadcast();
        }

        if (isCsgSysDb || !skipXmpp || !anySent) {
            if (isCsgSysDb) {
                AppLogger.logDebug("MsgSender", "bIsCsgSys_tb");
            }
            if (!anySent) {
                AppLogger.logDebug("MsgSender", "no boolAnyOneSend");
            }
            // System tables always go through GCM as well; other tables only when GCM is in the
            // chosen set and not used yet.
            if (isCsgSysDb || sTryTheseServers.contains(",GcmServerFlag,") && allServerFlags.contains(",GcmServerFlag,")) {
                if (sTryTheseServers.contains(",GcmServerFlag,")) {
                    AppLogger.logDebug("MsgSender", "sTryTheseServers.contains(GcmServerFlag)");
                }
                if (isCsgSysDb || !AppState.lastTag.contains(",GcmServerFlag,")) {
                    if (!AppState.lastTag.contains(",GcmServerFlag,")) {
                        AppLogger.logDebug("MsgSender", "no strCallXmppServersButNotClear.contains(GcmServerFlag)");
                    }
                    if (isCsgSysDb) {
                        AppLogger.logDebug("MsgSender", "Send CSG SYS db " + kTabNm);
                    }

                    AppLogger.logDebug("MsgSender", "callGCMSend");
                    sendGcm(allFieldData, resultBundle);
                    if (iUploadTryCount > 0) {
                        int iGcmUploadCount = 0;
                        if (iUploadTryCount > 1) {
                            String strGcmUploadCount = cookiesDb.getString("gcm_upload_count", "0");
                            if (strGcmUploadCount == null) {
                                strGcmUploadCount = "0";
                            }
                            if (strGcmUploadCount.isEmpty()) {
                                strGcmUploadCount = "0";
                            }
                            iGcmUploadCount = Integer.parseInt(strGcmUploadCount);
                        }
                        cookiesDb.putString("gcm_upload_count", String.valueOf(iGcmUploadCount + 1));
                    }
                }
            }
        }

        // The pass returns "in process" whether or not any way was sent.
        lastTxIdSent = getTxId();
        allNow.putInt("iResult", 9);
        allNow.putString("sResult", "pv_work_in_process");
        return allNow;
    }

    /**
     * Posts one JSON part on the thread pool. sendBusy stays set until onPostExecute, which the
     * part loop waits on.
     */
    void sendAsync(final String strFrom, final String wsName, final String host, final String url, final JSONObject message) {
        sendBusy = true;
        final long startTime = System.currentTimeMillis();
        // Resets a static counter shared by every sender.
        pendingSendCount = 0;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AppState.skipDialogs = true;
                try {
                    if ("ws_TingTongLog_".equals(wsName)) {
                        AppLogger.logDebug("MsgSender", "send TINGTONGLOG...");
                    }

                    postHttp(host, url, message);
                    // The local copy is never used; reading fixedServer has no effect.
                    if (AppState.logLevel == 1) {
                        boolean fixed = fixedServer;
                    }
                } catch (IOException e) {
                    if ("ws_TingTongLog_".equals(wsName)) {
                        AppLogger.logDebug("MsgSender", "send TINGTONGLOG...fail....." + e.getMessage());
                    }

                    getHttpMessage();
                    // IO failures are reported as non-timeout errors, which rotates the server,
                    // aborts, marks the GCM channel as not delivered, and returns the message so
                    // it is logged.
                    logHttpError(false, strFrom, wsName, true, -1, getHttpCode(), getHttpMessage(), url, host);
                    failSend(e.getMessage(), httpStatusCode);
                    markSent(txId, "gcm", false);
                    return e.getMessage();
                }

                handleResponse(strFrom, wsName, host, url, responseBody, httpStatusCode, httpMessage);
                return null;
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                AppState.skipDialogs = false;
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                String strUpdate_timestamp = new AppState().formatTimestamp("GMT", System.currentTimeMillis());
                String strDate = new AppLogger().formatTimestamp(strUpdate_timestamp, 6, 0);
                if (errorMessage == null) {
                    // The host is removed from lastMessage once its upload succeeds.
                    AppState.lastMessage = AppState.lastMessage.replace("," + host + ",", "");

                    String str = "UPLOAD SUCCESS.." + strDate + "  call host:" + host + "  full url:" + url;
                    AppState.settingsValues.put(host, str);
                    pref.edit().putString("PREF_WS_UPLOAD_ACTIVITY", str).apply();
                } else {
                    pref.edit().putString("PREF_WS_UPLOAD_ERR_MSG", "UPLOAD FAIL.." + strDate + " call host:" + host + "  full url:" + url + " ERROR " + errorMessage).apply();
                }

                // The count of sends and their total time in ms are summed in preferences, so an
                // average send time is total / count.
                long d = System.currentTimeMillis() - startTime;
                long longAllSendCount = pref.getLong("longAllSendCount", 0L);
                longAllSendCount++;
                pref.edit().putLong("longAllSendCount", longAllSendCount).apply();
                long longAllSendTimeCount = pref.getLong("longAllSendTimeCount", 0L);
                longAllSendTimeCount += d;
                pref.edit().putLong("longAllSendTimeCount", longAllSendTimeCount).apply();

                // Clearing busy here lets the part loop send its next part.
                resetState();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        onSendStart();
    }

    private void resetState() {
        sendBusy = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers start this service instead.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void logPart(String channel) {
    }

    private void onParamsReady() {
    }

    protected abstract boolean isBusy();

    protected abstract ContentValues loadFromDb(Bundle outBundle);

    protected abstract void onNoServer();

    protected abstract int sendToServer(String strFrom, String wsName, String host, String gid,
                                        String txId, int resultCode, JSONObject txHeader, String msgVersion,
                                        JSONArray resultArray, String resultValue);

    protected abstract void onResult(int resultCode, int httpCode, String message, int statusCode);

    protected abstract void onSendStart();

    protected abstract void startWsSend();

    /**
     * The default gives no ticket bundle, so the encoded ticket and checksum stay empty unless a
     * subclass overrides this.
     */
    protected Bundle buildDefaultBundle() {
        return null;
    }

    protected abstract boolean sendXmppPart(String caller, String msgAction, Context context,
                                            int xmppIndex, String extra, boolean flag1,
                                            boolean flag2, String packageName, String cuAccount,
                                            String contactId, String orgCode, String txId,
                                            Bundle data, String ticketTag, String target);

    protected abstract void onSendFinished();

    protected abstract JSONObject buildHeaderJson();

    protected abstract JSONObject buildParamsJson();

    protected abstract void loadFieldData();

    protected abstract void markSent(String txId, String channel, boolean delivered);
}
