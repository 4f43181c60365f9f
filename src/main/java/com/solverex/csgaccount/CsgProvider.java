/*
 * Implements a ContentProvider whose working interface is call(): client apps name a method and
 * pass a Bundle, and every answer is a Bundle carrying iResultMethod, bResult, iResult and
 * sResult. call() applies a global 50 ms throttle and then identifies the caller by calling
 * package, installer and package info. It first answers the methods that need no signed-in user,
 * then checks automatic time, a per-package rate limit and optional sign-in confirmation. After
 * that it resolves the stored user, or the built-in csgaccount user for system requests, compares
 * secure keys and hands the request to messaging, web calls, the upload queue or other helpers.
 * Sign-in and sign-up run asynchronously: the first call stores a progress Bundle in AppState
 * statics and a transaction id in lastQuestionNumber, and follow-up calls such as SIGN_IN_RESULT
 * poll for the outcome. The URI operations do almost nothing: insert throws, query returns null,
 * and delete and update return 0.
 */
package com.solverex.csgaccount;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class CsgProvider extends ContentProvider {

    /**
     * Set by REQ_SIGNUP_TOKEN and REQ_SIGNUP_KEY, and cleared when GET_SIGNUP_KEY hands out a key;
     * while it is false, GET_SIGNUP_KEY answers with noResult.
     */
    private static boolean signUpKeyRequested;
    /**
     * Latched to true once either the auto_time or the auto_time_zone global setting reads 1. It
     * is never reset, so the settings are no longer read after the first success.
     */
    private static boolean autoTimeVerified;
    /**
     * Time of the latest SIGN_IN. SIGN_IN_RESULT turns a still-pending 101 into a 131 timeout once
     * 15 s have passed, then zeroes this field so the timeout fires only once.
     */
    private static long signInStartTime;
    /**
     * Time of the last call that passed the global 50 ms throttle. Being static, it is shared by
     * every instance in the process.
     */
    private static long lastCallTime;
    /**
     * Keyed by calling package name; holds the millisecond time of the last accepted system or
     * data upload, and a missing key reads as 0.
     */
    private static Bundle lastSystemUploadTimes = new Bundle(); // packageName
    private static Bundle lastDataUploadTimes = new Bundle(); // packageName
    /**
     * Per-package minimum upload intervals in milliseconds, loaded from AppInfoDbHelper on first
     * use while the Bundle is still empty; 0 means no per-package value.
     */
    private static Bundle systemUploadQuotas = new Bundle();
    private static Bundle dataUploadQuotas = new Bundle();
    /**
     * Per-organisation upload limits, loaded once on the first data upload and then reused for the
     * life of the process.
     */
    private static Bundle orgUploadLimits = null; // cached from QuotaHandler.getAllNormalUploadLimits
    /**
     * Per-organisation upload interval fixed when that organisation enters low speed mode; once a
     * key is present its value is reused rather than recomputed.
     */
    private static Bundle lowSpeedIntervals = new Bundle();
    /**
     * Per-organisation count of accepted data uploads, kept in memory and written to preferences
     * under orgcode + "UP_CNT" on every tenth upload.
     */
    static Bundle uploadCounts = new Bundle();
    /**
     * Installer seen on the previous call. Starting at "N/A" makes the first call's installer,
     * even null, count as a change, so it gets written to PREF_INSTALLER.
     */
    private static String lastInstaller = "N/A";
    /**
     * Per-organisation flags for fast upload organisations, loaded once on the first data upload;
     * a missing organisation reads as false.
     */
    private static Bundle orgFastFlags = null;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static long lastInboxListCall;

    static {
        // Code 1005 matches the inbox collection and 1006 matches one inbox row with a numeric id;
        // getType uses these codes, while insert matches but ignores the result.
        uriMatcher.addURI("com.solverex.csgaccount.contentprovider", "inboxs", 1005);
        uriMatcher.addURI("com.solverex.csgaccount.contentprovider", "inboxs/#", 1006);
        lastInboxListCall = 0L;
    }

    private final String logTag = "CsgProvider";
    /**
     * Gate for every messaging dispatch in this class; nothing here changes it, so each dispatch
     * call is attempted.
     */
    private boolean xmppEnabled = true;
    private long lastSyncTime = 0;
    private Bundle pendingWsCenter = new Bundle();
    /**
     * Maps each known package name to an index into the three parallel rate arrays below; it is
     * built on the first isRateLimited call.
     */
    private Bundle rateLimitIndexes = new Bundle();
    private Long[] rateWindowStarts = null;
    private Integer[] rateCounts = new Integer[0];
    private Boolean[] rateBlocked = new Boolean[0];
    /**
     * Set by GET_PROVIDER_VERSION according to whether the client's requested provider version is
     * at most this provider's version code.
     */
    private boolean providerActivated = false;
    Bundle requestBundle = new Bundle();
    int pendingCount = 0;
    /**
     * Transaction id of the latest request sent by sign-in, sign-up or password messaging.
     * SIGN_IN_RESULT and SIGN_UP_RESULT read results by it and reset it to "" once a result is
     * consumed.
     */
    String lastQuestionNumber = "";
    /**
     * Equals lastQuestionNumber only when the latest messaging request was a sign-in, which is the
     * condition SIGN_IN_RESULT needs before it reads a result.
     */
    String lastSignInQuestionNumber = "";
    /**
     * Time the messaging sign-in was sent; SIGN_IN_RESULT gives up after 155 s without an answer.
     */
    long signInRequestTime = 0;
    /**
     * Identity stored with a messaging sign-in and later passed to updateUserByBundle together
     * with the server reply; its keys are overwritten by each new sign-in.
     */
    ContentValues signInValues = new ContentValues();
    /**
     * Last error text reported through SEND_ERROR, used to suppress an immediate repeat of the
     * same message.
     */
    private String lastErrorMessage = "";
    private boolean pendingFlag = false;
    /**
     * Together with lastErrorPackage, limits SEND_ERROR to one accepted call per 60 s while the
     * same package calls twice in a row.
     */
    long lastErrorSentTime = 0;
    String lastErrorPackage = "";

    public CsgProvider() {

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        uriMatcher.match(uri);
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1005:
                return "vnd.android.cursor.dir/inboxs";
            case 1006:
                return "vnd.android.cursor.item/inboxs";
            default:
                return null;
        }
    }

    /**
     * Builds and sends a LOST_PW, CHANGE_PW, CHANGE_SIGN_UP_KEY or VALIDATE_USER request and
     * returns at once with a progress answer in AppState.commonResult. The real outcome arrives
     * later through messaging or the web call. Callers reset AppState.commonResult before calling,
     * and the method replaces it anyway.
     */
    private Bundle buildPasswordRequest(String iMethod, Bundle mPara, String mPkgName, String mVC, long lastUp) {
        Bundle mInpara;
        Bundle result;
        String iMsgAction = "";

        String mConID = mPara.getString("s_contact_id");
        String mCUACC = mPara.getString("s_cuacc");
        String mOrgCode = mPara.getString("s_orgcode");

        mPara.getString("version_code");
        String tryVersionName = mPara.getString("version_name");
        // Maps the public method name to the msg_action value sent to the server; any other name
        // leaves iMsgAction empty, so the check below rejects it with -1.
        switch (iMethod) {
            case "LOST_PW":
                iMsgAction = "s_lost_pw";
                break;
            case "CHANGE_PW":
                iMsgAction = "change_pw";
                break;
            case "CHANGE_SIGN_UP_KEY":
                iMsgAction = "change_signup_key";
                break;
            case "VALIDATE_USER":
                iMsgAction = "VALIDATE_USER";
                break;
            default:
                new AppState().addLogMessage("csgprovider... " + iMethod + " not supported.");
                break;
        }

        // Missing account or organisation keys are reported as a -1 error before the empty-string
        // checks below are reached.
        if (mCUACC == null || mOrgCode == null) {
            return createResult(iMethod, -1, "null exception");
        }
        if (iMsgAction.isEmpty()) {
            return createResult(iMethod, -1, "wrong msg action.");
        }
        // Empty account or organisation gives iResult 128. withResult is passed -99, so it keeps
        // the 128 already in commonResult instead of overwriting it.
        if (mCUACC.isEmpty() || mOrgCode.isEmpty()) {
            AppState.commonResult = new Bundle();
            AppState.commonResult.putInt("iResult", 128);
            AppState.commonResult.putString("sResult", "No such account (e-Mail).");
            return withResult(iMethod, AppState.commonResult, -99, "Wrong e-mail");
        }

        // The caller immediately gets 129 "Please wait..."; the server's answer replaces
        // commonResult later and is read by polling.
        AppState.commonResult = new Bundle();
        AppState.commonResult.putInt("iResult", 129);
        AppState.commonResult.putString("sResult", "Please wait...");
        result = withResult(iMethod, AppState.commonResult, -99, "Please wait...");

        // The outgoing request starts as a copy of all caller keys, so extra client fields travel
        // with it; the identity and version keys are then overwritten with the values this method
        // received.
        mInpara = new Bundle(mPara);

        mInpara.putString("s_contact_id", mConID);
        mInpara.putString("s_cuacc", mCUACC);
        mInpara.putString("s_orgcode", mOrgCode);
        mInpara.putString("package_name", mPkgName);
        mInpara.putString("version_code", mVC);
        mInpara.putString("version_name", tryVersionName);
        mInpara.putLong("app_last_update", lastUp);

        // For VALIDATE_USER the server expects different key names: s_cuacc is removed, and the
        // account, contact id and the caller's pw value are sent as Email, ConID and Password.
        if (iMethod.equalsIgnoreCase("VALIDATE_USER"))
        {
            mInpara.remove("s_cuacc");
            mInpara.putString("Email",mCUACC);
            mInpara.putString("ConID",mConID);
            mInpara.putString("Password",mPara.getString("pw"));
        }

        // With an active messaging session the request goes out by message with a fresh
        // transaction id; otherwise it goes to the web service "ws_User_Security_".
        if (AppState.loggedIn == true) {

            mInpara.putString("msg_action", iMsgAction);
            new AppState();
            // Storing the id in lastQuestionNumber also means a pending sign-in is no longer
            // matched by SIGN_IN_RESULT, because lastSignInQuestionNumber now differs.
            mInpara.putString("s_quest_num", lastQuestionNumber = AppState.generateTxId(AppState.getAppContext(), true, null));
            MessageSender smsgHandle = new MessageSender(AppState.getAppContext());
            // When dispatch fails, loggedIn is cleared so the next request takes the web-service
            // branch; this request is not retried, and the caller still receives the "Please
            // wait..." answer.
            if (!xmppEnabled || !smsgHandle.dispatchMessage(false, false, logTag + ".iCallCuaccServer_unused call ", iMsgAction, AppState.getAppContext(), -1, "", false, false, mPkgName, mCUACC, mConID, mOrgCode, null, mInpara, "UserServerTicketId", logTag)) {
                // the messaging connection could not be used, mark as logged out
                AppState.loggedIn = false;
            }
        } else {
            new SecurityWebCall(AppState.getAppContext(), iMethod, mInpara, "", "").sendMessage("ws_User_Security_", "", "");
        }

        return result;
    }

    /**
     * Validates and sends SIGN_UP, REGISTER_TO or UNREGISTER_FROM. Every failed check writes its
     * own iResult into AppState.commonResult and appends to tag, so the last failing check decides
     * the code while sResult lists every reason. Example: SIGN_UP with an empty pw and an empty
     * s_cuacc stores 103, then 118, and the text ", No password., Please check eMail and
     * Organization txtAppName.". Callers must reset AppState.commonResult before calling, since it
     * is written without a null check.
     */
    private Bundle buildSignUpRequest(String iMethod, Bundle iIntent, String mPkgName, String mVC, String lastUp) {
        Bundle mInpara;
        Bundle result;
        String tag;

        String mConID = iIntent.getString("s_contact_id");
        String mCUACC = iIntent.getString("s_cuacc");
        if (mCUACC == null )
        {
            mCUACC = "";
        }
        String mOrgCode = iIntent.getString("s_orgcode");
        if (mOrgCode == null )
        {
            mOrgCode = "";
        }

        String mOrgCodeTarget = iIntent.getString("target_orgcode");
        if (mOrgCodeTarget == null)
        {
            mOrgCodeTarget = "";
        }
        String mPw ;
        String FUNC_NAME;
        tag = "";

        // The local storage package may not sign up (118), and an empty or missing pw fails with
        // 103.
        if (iMethod.equalsIgnoreCase("SIGN_UP")) {
            if ("com.solverex.localstorage".equals(mPkgName)) {
                AppState.commonResult.putInt("iResult", 118);
                tag = tag + ", no sign up for this app.";
            }
            mPw = iIntent.getString("pw");
            if (mPw == null ) {
                mPw = "";
            }
            if (mPw.isEmpty()) {
                AppState.commonResult.putInt("iResult", 103);
                tag = tag + ", No password.";
            }
            // sign up always targets the caller's own organisation
            mOrgCodeTarget = mOrgCode;
        }
        else
        {
            mPw = null;
        }

        // REGISTER_TO and UNREGISTER_FROM need register_type to be either register_cuacc or
        // register_orgcode, otherwise 118.
        if (iMethod.equalsIgnoreCase("REGISTER_TO") || iMethod.equalsIgnoreCase("UNREGISTER_FROM")) {
            FUNC_NAME = iIntent.getString("register_type");
            iIntent.getString("register_id");

            if (!"register_cuacc".equals(FUNC_NAME) && !"register_orgcode".equals(FUNC_NAME)) {
                AppState.commonResult.putInt("iResult", 118);
                tag = tag + ", No register type.";
            }
        }

        // For SIGN_UP the target was set to the caller's own organisation above, so this check
        // then tests the caller's own s_orgcode.
        if (mCUACC.isEmpty() || mOrgCodeTarget.isEmpty()) {
            AppState.commonResult.putInt("iResult", 118);
            tag = tag + ", Please check eMail and Organization txtAppName.";
        }

        iIntent.getString("version_code");
        String tryVersionName = iIntent.getString("version_name");
        String tryConKey = iIntent.getString("s_signup_key");
        if (tryConKey == null) {
            tryConKey = "";
        }

        // While AppState.pendingBundle holds a sign-up key answer, the request must carry a
        // non-empty s_signup_key, otherwise 117.
        if (AppState.pendingBundle != null) {
            AppState.pendingBundle.getString("s_signup_key");
            AppState.pendingBundle.getString("s_orgcode");
            AppState.pendingBundle.getString("target_orgcode");
            if (tryConKey.isEmpty()) {
                AppState.commonResult.putInt("iResult", 117);
                tag = tag + ", Invalid key.";
            }
        }

        // Registering to, or unregistering from, the caller's own organisation is refused, and the
        // comparison ignores case; an empty target is reported separately.
        if (iMethod.equalsIgnoreCase("REGISTER_TO")) {
            if (mOrgCodeTarget.equalsIgnoreCase(mOrgCode)) {
                AppState.commonResult.putInt("iResult", 118);
                tag = tag + ", Cannot register to self OrgCode.";
            }
            if (mOrgCodeTarget.isEmpty()) {
                AppState.commonResult.putInt("iResult", 118);
                tag = tag + ", No Target OrgCode.";
            }
        }
        if (iMethod.equalsIgnoreCase("UNREGISTER_FROM")) {
            if (mOrgCodeTarget.equalsIgnoreCase(mOrgCode)) {
                AppState.commonResult.putInt("iResult", 118);
                tag = tag + ", Invalid target orgcode.";
            }
            if (mOrgCodeTarget.isEmpty()) {
                AppState.commonResult.putInt("iResult", 118);
                tag = tag + ", No Target OrgCode.";
            }
        }

        // Any collected reason ends the method here with the accumulated text and the last iResult
        // written; nothing is sent.
        if (!tag.isEmpty()) {
            AppState.commonResult.putString("sResult", tag);
            return withResult(iMethod, AppState.commonResult, -99, tag);
        }
        // A valid request answers 123 "Please wait..." at once; the real result is fetched later
        // through SIGN_UP_RESULT.
        AppState.commonResult.putInt("iResult", 123);
        AppState.commonResult.putString("sResult", "Please wait...");
        result = withResult(iMethod, AppState.commonResult, -99, "Please wait...");

        mInpara = new Bundle(iIntent);

        mInpara.putString("s_cuacc", mCUACC);
        mInpara.putString("s_orgcode", mOrgCode);
        mInpara.putString("target_orgcode", mOrgCodeTarget);
        // The password is forwarded only for SIGN_UP; for the other methods mPw is null and the
        // copied caller Bundle's own pw, if any, is left in place.
        if (iMethod.equalsIgnoreCase("SIGN_UP")) {
            mInpara.putString("pw", mPw);
        }
        mInpara.putString("package_name", mPkgName);
        mInpara.putString("version_code", mVC);
        mInpara.putString("version_name", tryVersionName);
        mInpara.putString("app_last_update", lastUp);
        mInpara.putString("s_signup_key", tryConKey);

        // In the messaging branch every method uses msg_action lookup_lite_call, and s_function
        // tells the server which action to run.
        if (AppState.loggedIn == true) {

            mInpara.putString("msg_action", "lookup_lite_call");
            if (iMethod.equalsIgnoreCase("SIGN_UP")) {
                mInpara.putString("s_function", "req_su_go");
            } else if (iMethod.equalsIgnoreCase("REGISTER_TO")) {
                mInpara.putString("s_function", "req_reg_go");
            } else if (iMethod.equalsIgnoreCase("UNREGISTER_FROM")) {
                mInpara.putString("s_function", "req_unreg_go");
            }
            mInpara.putString("s_quest_num", lastQuestionNumber = AppState.generateTxId(AppState.getAppContext(), true, null));
            MessageSender smsgHandle = new MessageSender(AppState.getAppContext());
            if (!xmppEnabled || !smsgHandle.dispatchMessage(false, false, logTag + ".iRegisterService_unused call ", "lookup_lite_call", AppState.getAppContext(), -1, "", false, true, mPkgName, mCUACC, mConID, mOrgCode, null, mInpara, "ReqTicketId", logTag)) {
                // the messaging connection could not be used, mark as logged out
                AppState.loggedIn = false;
            }
        } else {
            // Without a messaging session each supported method sends the same web call, with
            // iMethod passed to the constructor; any other method sends nothing.
            if (iMethod.equalsIgnoreCase("SIGN_UP")) {
                new SecurityWebCall(AppState.getAppContext(), iMethod, mInpara, "", "").sendMessage("ws_User_Security_", "", "");
            } else if (iMethod.equalsIgnoreCase("REGISTER_TO")) {
                new SecurityWebCall(AppState.getAppContext(), iMethod, mInpara, "", "").sendMessage("ws_User_Security_", "", "");
            } else if (iMethod.equalsIgnoreCase("UNREGISTER_FROM")) {
                new SecurityWebCall(AppState.getAppContext(), iMethod, mInpara, "", "").sendMessage("ws_User_Security_", "", "");
            }
        }

        return result;
    }

    /**
     * Returns false only when no error_message is present. Returns true both when the message
     * repeats the previous one, which is then not logged, and when the error is written to the
     * team log. Only back-to-back repeats are suppressed: messages A, B, A are all logged.
     */
    private boolean reportClientError(ContentValues iUser, Bundle iIntent) {

        String lastError = iIntent.getString("error_message");
        if (lastError == null || lastError.isEmpty()) {
            return false;
        }
        // the same error is reported only once in a row
        if (lastErrorMessage.equals(lastError)) {
            return true;
        }
        lastErrorMessage = lastError;
        // Only the exact string "1" in serious_error marks the report as serious.
        boolean isSeriousError = "1".equals(iIntent.getString("serious_error"));
        String errMoreDetail = iIntent.getString("error_more_detail");
        String delegateReceipent = iIntent.getString("error_message_receiver");
        if (errMoreDetail == null)
        {
             errMoreDetail = "";
        }

        AccountSyncHelper logger = new AccountSyncHelper();
        logger.writeTeamLog(true,AppState.getAppContext(), isSeriousError, delegateReceipent, lastError, errMoreDetail, true, 0, iUser, "send by client app", 0,0);
        return true;
    }

    /**
     * Starts a sign-in and returns a 101 "Signing in.." Bundle at once. The outcome later lands in
     * AppState.signInResult and is read by SIGN_IN_RESULT. The caller (SIGN_IN) resets
     * signInResult before calling.
     */
    private Bundle signIn(Bundle iParaBundle, String mPkgName, String mVC, String lastUp) {
        Bundle mInpara;
        Bundle result;

        String mConID = iParaBundle.getString("s_contact_id");
        String mCUACC = iParaBundle.getString("s_cuacc");
        String mOrgCode = iParaBundle.getString("s_orgcode");

        // The local storage package always signs in to the fixed organisation ".localstorage",
        // whatever s_orgcode it sent.
        if ("com.solverex.localstorage".equals(mPkgName)) {
            mOrgCode = ".localstorage";
        }
        "com.solverex.accrobot".equals(mPkgName);

        String mPw = iParaBundle.getString("pw");

        // A missing account, password or organisation key gives -1 "null exception" without
        // touching AppState.signInResult.
        if (mCUACC == null || mPw == null || mOrgCode == null) {
            return createResult("SignIn", -1, "null exception");
        }

        // Passwords shorter than 3 characters are refused like a wrong password: "ab" gives
        // iResult 103 in signInResult and returns without sending anything.
        if (mCUACC.isEmpty() || mPw.length() < 3 || mOrgCode.isEmpty()) {
            AppState.signInResult = new Bundle();
            AppState.signInResult.putInt("iResult", 103);
            AppState.signInResult.putString("sResult", "Email and password don\\'t matched.");
            return withResult("SignIn", AppState.signInResult, -99, "Sign in fail");
        }

        // 101 marks sign-in as in progress; SIGN_IN_RESULT treats a 101 older than 15 s as a
        // timeout.
        AppState.signInResult = new Bundle();
        AppState.signInResult.putInt("iResult", 101);
        AppState.signInResult.putString("sResult", "Signing in..");
        result = withResult("SignIn", AppState.signInResult, -99, "Sign in process");

        // Unlike the other builders, this starts from an empty Bundle, so only the listed keys are
        // sent. The password is added only in the messaging branch; the local branch passes it
        // separately to startSignIn.
        mInpara = new Bundle();

        mInpara.putString("s_cuacc", mCUACC);
        mInpara.putString("s_contact_id", mConID);
        mInpara.putString("s_orgcode", mOrgCode);
        mInpara.putString("package_name", mPkgName);
        mInpara.putString("version_code", mVC);
        mInpara.putString("version_name", "");
        mInpara.putString("app_last_update", lastUp);

        if (AppState.loggedIn == true) {

            mInpara.putString("msg_action", "req_si_go");
            mInpara.putString("pw", mPw);
            new AppState();
            // Both question numbers get the same fresh id, which is how SIGN_IN_RESULT recognises
            // that the pending request is a sign-in.
            mInpara.putString("s_quest_num", lastQuestionNumber = lastSignInQuestionNumber = AppState.generateTxId(AppState.getAppContext(), true, null));

            signInValues.put("s_cuacc", mCUACC);
            signInValues.put("s_orgcode", mOrgCode);
            signInValues.put("package_name", mPkgName);
            signInValues.put("version_code", mVC);
            signInValues.put("version_name", "");

            // Starts the 155 s window after which SIGN_IN_RESULT reports "Please try again."
            signInRequestTime = System.currentTimeMillis();

            MessageSender smsgHandle = new MessageSender(AppState.getAppContext());
            if (!xmppEnabled || !smsgHandle.dispatchMessage(false, false, logTag + ".iSignIn_unused call ", "req_si_go", AppState.getAppContext(), -1, "", false, false, mPkgName, mCUACC, mConID, mOrgCode, null, mInpara, "ReqTicketId", logTag)) {
                // the messaging connection could not be used, mark as logged out
                AppState.loggedIn = false;
            }

        } else {
            // UserProfileDb is created lazily on first need and shared through
            // AppState.serviceRef; the same pattern appears throughout call().
            if (AppState.serviceRef == null)
                AppState.serviceRef = new UserProfileDb(AppState.getAppContext());

            AppState.serviceRef.startSignIn(mPw, mInpara);

        }
        return result;
    }

    /**
     * Records a retry entry for the sign-out before asking UserProfileDb to sign the client out.
     * Its Boolean result may be null, which call() treats as no result.
     */
    private Boolean signOut(String iSecureKey, String mPkgName, String iCuacc, String iConId, String iOrgCode) {

        AccountSyncHelper logger = new AccountSyncHelper();
        logger.saveRetrySignOut("1", iSecureKey, mPkgName, iCuacc, iConId, iOrgCode);
        if (AppState.serviceRef == null)
            AppState.serviceRef = new UserProfileDb(AppState.getAppContext());

        return AppState.serviceRef.clientSignOut(iSecureKey, mPkgName, iCuacc, iConId, iOrgCode);
    }

    /**
     * Maps the server status "s" in a sign-up reply to AppState.commonResult. A missing "s" reads
     * as -1 and becomes 124 "Sign up fail.". Any code not listed leaves commonResult empty, so
     * SIGN_UP_RESULT then reports nothing ready.
     */
    private void setSignUpResult(Bundle mPara) {

        AppState.commonResult = new Bundle();

        switch (mPara.getInt("s", -1)) {
            case 1:
                AppState.commonResult.putInt("iResult", 122);
                AppState.commonResult.putString("sResult", "Sign up success.");
                break;
            case -1:
                AppState.commonResult.putInt("iResult", 124);
                AppState.commonResult.putString("sResult", "Sign up fail.");
                break;
            case -2:
                AppState.commonResult.putInt("iResult", -7);
                AppState.commonResult.putString("sResult", "Sign up error when setting.");
                break;
            case -21:
                AppState.commonResult.putInt("iResult", -9);
                AppState.commonResult.putString("sResult", "Sign up connecting fail.");
                break;
            case -22:
                AppState.commonResult.putInt("iResult", -8);
                AppState.commonResult.putString("sResult", "Sign up JSON error.");
                break;
            default:
                break;
        }
    }

    // per package: more than 100 calls within 10 s blocks the package until its window is older than 40 s
    private boolean isRateLimited(String iPackageName, String iMethod) {
        // The package index is built once, and the three arrays are sized to it and zeroed. A
        // package absent from the index gets -1 below and is never rate limited.
        if (rateLimitIndexes.size() == 0) {
            rateLimitIndexes = new AppState().buildPackageIndexBundle();
            rateWindowStarts = new Long [rateLimitIndexes.size()];
            rateCounts = new Integer[rateLimitIndexes.size()];
            rateBlocked = new Boolean[rateLimitIndexes.size()];
            for (int ri = 0; ri < rateLimitIndexes.size(); ri++) {
                rateWindowStarts[ri] = 0L;
                rateCounts[ri] = 0;
                rateBlocked[ri] = false;
            }
        }

        Long nowTick = System.currentTimeMillis();
        int pidx = rateLimitIndexes.getInt(iPackageName,-1);
        if (pidx == -1) return false;
        // A zero window start means the package has not called yet; its first call opens the
        // window.
        if (rateWindowStarts[pidx] == 0) {
            rateWindowStarts[pidx] = nowTick;
        }

        // Example: the 101st call at 8 s into the window sets blocked and returns true. Calls
        // between 10 s and 40 s match no branch, so the package stays blocked and the count keeps
        // rising. The first call after 40 s resets the window and unblocks. An unblocked package
        // that passes 100 calls after 10 s, or reaches 10 s at any count, starts a new window with
        // count 0.
        int nowCount = rateCounts[pidx] + 1;
        long windowAge = nowTick - rateWindowStarts[pidx];
        if (nowCount > 100) {
            if (windowAge < 10000) {
                rateBlocked[pidx] = true;
            } else if (!rateBlocked[pidx]) {
                rateWindowStarts[pidx] = nowTick;
                nowCount = 0;
            } else if (windowAge > 40000) {
                rateWindowStarts[pidx] = nowTick;
                rateBlocked[pidx] = false;
                nowCount = 0;
            }
        } else if (windowAge >= 10000) {
                rateWindowStarts[pidx] = nowTick;
                nowCount = 0;
        }
        rateCounts[pidx] = nowCount;
        return rateBlocked[pidx];
    }

    /**
     * Sends a get_signup_key message for the caller and returns whether dispatch succeeded; it
     * returns false without sending when s_orgcode is missing or empty, or when messaging is off.
     * The reply is later read from AppState.pendingBundle by GET_SIGNUP_KEY.
     */
    private boolean requestSignUpKey(String mPkgName, String mCUACC, String mConID, Bundle iIntet) {

        String mOrgCode = iIntet.getString("s_orgcode");
        if (mOrgCode == null || mOrgCode.isEmpty()) {
            return false;
        }

        AppLogger.logDebug("CsgProvider", "reqTo_GET_SIGNUP_KEY");

        Bundle mInpara;

        mInpara = new Bundle(iIntet);

        mInpara.putString("package_name", mPkgName);
        mInpara.putString("msg_action", "get_signup_key");
        mInpara.putString("s_cuacc", mCUACC);
        mInpara.putString("s_orgcode", mOrgCode);

        MessageSender smsgHandle = new MessageSender(AppState.getAppContext());
        if (xmppEnabled) {
            return smsgHandle.dispatchMessage(false, false, logTag + ".reqTo_GET_SIGNUP_KEY call ", "get_signup_key", AppState.getAppContext(), -1, "", false, false, mPkgName, mCUACC, mConID, mOrgCode, null, mInpara, "ReqTicketId", logTag);
        }
        return false;
    }

    /**
     * Result Bundle with bResult true and the given code and text; used for early answers from the
     * builders and for GET_CUACC and SIGN_OUT.
     */
    private Bundle createResult(String method, int Result, String tag) {
        Bundle Parm = new Bundle();
        Parm.putString("iResultMethod", method);
        Parm.putBoolean("bResult", true);
        Parm.putInt("iResult", Result);
        Parm.putString("sResult", tag);
        return Parm;
    }

    /**
     * Returns an empty Bundle when the caller may proceed; a non-empty Bundle means wait (15) or
     * not allowed (4). The preferences are keyed by package, organisation, account and contact id.
     * If last_check_ for this identity is over 30 s old, a CONFIRM_SIGN_IN_STATUS message is sent
     * at most once per 5 s, tracked by just_check_, and the answer is always a wait. Example: last
     * check at 0 s, just_check at 38 s, now 40 s: waiting is returned with nothing sent.
     */
    private Bundle checkSignInStatus(String iMethod, String targetpkg, String targetorg, String targetcuacc, String targetconid, String secureKey) {
        String mCUACC = targetcuacc;
        String mConID = targetconid;
        String mOrgCode = targetorg;
        String mPkgName = targetpkg;

        if (mCUACC == null ) {mCUACC = "";}
        if (mConID == null ) {mConID = "";}

        // Without either an account or a contact id there is no identity to confirm, so the caller
        // is told to wait.
        if (mCUACC.isEmpty() && mConID.isEmpty()) {
            return waitingResult(iMethod , " but no CUACC no ContactID");
        }

        String KEY_GROUP = "," + mPkgName + "," + mOrgCode + "," + mCUACC + "," + mConID;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());

        long lastCheck = prefs.getLong("last_check_" + KEY_GROUP, 0);
        long justCheck = prefs.getLong("just_check_" + KEY_GROUP, 0);
        long nowX = System.currentTimeMillis();

        if (nowX - lastCheck > 30000) {

            if (nowX - justCheck < 5000) {
                // a confirmation was requested only moments ago
                return waitingResult(iMethod , " wait for server...");
            }

            prefs.edit().putLong("just_check_" + KEY_GROUP, nowX).apply();

            int iPriorityType;
            // The message priority is 0 on even milliseconds and -1 on odd ones, so repeated
            // confirmations spread over both priorities.
            if (nowX % 2 == 0)   // alternate the priority by time parity
            {
                iPriorityType = 0;
            } else {
                iPriorityType = -1;
            }

            Bundle requestDb = new Bundle();

            requestDb.putString("msg_action", "CONFIRM_SIGN_IN_STATUS");
            requestDb.putString("package_name", mPkgName);
            requestDb.putString("s_orgcode", mOrgCode);
            requestDb.putString("s_cuacc", mCUACC);
            requestDb.putString("s_contact_id", mConID);

            MessageSender smsgHandle = new MessageSender(AppState.getAppContext());
            smsgHandle.dispatchMessage(false, false, logTag + ".CONFIRM_SIGN_IN_STATUS ", "CONFIRM_SIGN_IN_STATUS", AppState.getAppContext(), iPriorityType, "", false, false, mPkgName, mCUACC, mConID, mOrgCode, null, requestDb, "ReqTicketId", logTag);

            return waitingResult(iMethod , "...");
        }

        // Within the 30 s window the local user database decides whether this identity counts as
        // signed out.
        if (AppState.serviceRef == null)
            AppState.serviceRef = new UserProfileDb(AppState.getAppContext());

        boolean signInStatus = AppState.serviceRef.isSignedOut("CsgProvider", mPkgName, mCUACC, mOrgCode, mConID,secureKey);

        if (signInStatus) {
            return notAllowedResult(iMethod , " server not confirm ");
        }
        return new Bundle();

    }

    /**
     * Copies iPara, or starts empty when it is null, so the source Bundle is not changed, then
     * stamps the method and bResult true. A vResult of -99 keeps any iResult already in iPara, and
     * a null tag keeps its sResult. Example: iPara with iResult 128 and vResult -99 returns 128.
     */
    Bundle withResult(String iMethod, Bundle iPara, int vResult, String tag) {

        Bundle Parm = null;
        if (iPara == null) {
            Parm = new Bundle();
        } else {
            Parm = new Bundle(iPara);
        }
        Parm.putString("iResultMethod", iMethod);
        Parm.putBoolean("bResult", true);
        if (vResult != -99) {
            Parm.putInt("iResult", vResult);
        }
        if (tag != null) {
            Parm.putString("sResult", tag);
        }

        return Parm;
    }

    @Override
    public Bundle call(String iMethod, String iSec, Bundle iPara) {

        String aPkgName = getCallingPackage();
        long nowTick = System.currentTimeMillis();
        AppState.lastTimestamp = nowTick;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());

        MyApplication.sharedContext = getContext();

        // AUTO_GEN_MSG equal to "1" marks a request made automatically by the client; it decides
        // whether REQ_DATA_FROM_CLOUD is throttled and rate limited.
        String requestPv = iPara.getString("AUTO_GEN_MSG");
        boolean autoGenMsg = "1".equals(requestPv);
        // Default answer, -6 "Try again...", kept by methods that set no other result.
        Bundle result = tryAgainResult(iMethod);
        // global throttle of one call per 50 ms; system uploads and manual cloud requests are exempt
        switch (iMethod) {
            case "UPLOAD_SYSTEM_REQ":
            case "UPLOAD_SYSTEM_MSG":
            case "GET_SYS_DOWNLOADING_DATA":
                break;
            case "REQ_DATA_FROM_CLOUD":
                // REQ_DATA_FROM_CLOUD without AUTO_GEN_MSG is exempt; with it, execution falls
                // through into the throttle. Example: two throttled calls 30 ms apart: the second
                // gets busy (-3), and lastCallTime is left unchanged.
                if (!autoGenMsg) break;
            default:
                if (nowTick < lastCallTime + 50) {
                    Bundle bResult = busyResult(iMethod);
                    AppLogger.logDebug("CsgProvider", "too many call provider " + aPkgName);
                    AppState.lastTimestamp = nowTick;
                    return bResult;
                }
                break;
        }

        // Only calls that pass the throttle move lastCallTime forward.
        lastCallTime = nowTick;
        // Every accepted call asks ServiceHelper to restart the background work and this app's
        // service.
        ServiceHelper.restartBackground("CsgProvider",  getContext(), false, 5000);
        ServiceHelper.restartMyService("CsgProvider",  getContext(), false, 10);
        if (iSec == null) iSec = "";

        // The client's pv_case_number, or the current time when absent, is echoed back on results;
        // it is removed from iPara so it is not forwarded to the server.
        String requestId = iPara.getString("pv_case_number");
        if (requestId == null) {
            requestId = String.valueOf(System.currentTimeMillis());
        }
        iPara.remove("pv_case_number");

        ContentValues cvuser = new ContentValues();

        // package_name in the request is always replaced with the real calling package, so a
        // client cannot claim another package here.
        iPara.putString("package_name", aPkgName);

        // A caller whose package name is "csgaccount" is turned away with a failed result; the
        // same name is used later as the built-in system identity.
        if ("csgaccount".equalsIgnoreCase(aPkgName)) {
            Bundle cQ = failedResult(iMethod, "Please update new version of Crystal Connect at Play Store.");
            AppState.lastTimestamp = nowTick;
            return cQ;
        }
        String FUNC_NAME = iPara.getString("use_lan_server");
        if (FUNC_NAME !=null)
        {
            FUNC_NAME.equalsIgnoreCase("lan_");
        }

        // Identity fields default to "" and are trimmed, so downstream code can rely on non-null
        // strings.
        String mConID =  iPara.getString("s_contact_id");

        if (mConID == null) {
            mConID = "";
        }
        mConID = mConID.trim();

        String mCUACC =  iPara.getString("s_cuacc");
        if (mCUACC == null) {
            mCUACC = "";
        }
        mCUACC = mCUACC.trim();

        String mOrgCode =  iPara.getString("s_orgcode");
        if (mOrgCode == null) {
            mOrgCode = "";
        }
        mOrgCode = mOrgCode.trim();

        iPara.getString("s_front_provider_name");

        String mProviderID = iPara.getString("s_front_provider_id");
        if (mProviderID == null) {
            mProviderID = "";
        }

        iPara.getString("s_fbid");

        // SEND_ERROR from the same package within 60 s of its last accepted report gets a retry
        // (13). Example: package A at 0 s is accepted and A at 30 s is refused. B at 31 s is
        // accepted, and A at 40 s is accepted too, because the last reporter is now B.
        if ("SEND_ERROR".equals(iMethod)) {
            if (lastErrorPackage.equals(aPkgName) && lastErrorSentTime + 60000 > System.currentTimeMillis()) {
                AppState.lastTimestamp = nowTick;
                return retryResult(iMethod, " too many call.");
            }
            lastErrorPackage = aPkgName;
            lastErrorSentTime = System.currentTimeMillis();

        }

        String mAllText = " Call By ConID:" + mConID +
                " CUACC:" + mCUACC + " OrgCode:" + mOrgCode + " PackageName:" + aPkgName + " ";

        AppLogger.logDebug("CsgProvider", "call method " + iMethod);

        // getCallingPackage can return null; such a call is refused before any package lookup.
        if (aPkgName == null) {
            AppState.lastTimestamp = nowTick;
            return notAllowedResult(iMethod, " cannot get Calling package.");
        }

        boolean _installFromOfficial = true;
        PackageManager pm = null;
        String installer= null;
        // Any failure while reading the installer leaves it null, which counts as not official
        // below.
        try{
            pm = AppState.getAppContext().getApplicationContext().getPackageManager();
            installer = pm.getInstallerPackageName(aPkgName);
        }catch(Exception ex){
            installer = null;
        }

        // Only three installer package names count as an official install; every other installer,
        // and null, marks the app as side loaded.
        if (!("com.android.vending".equals(installer)
                || "com.amazon.venezia".equals(installer)
                || "com.sec.android.app.samsungapps".equals(installer)) ){
            _installFromOfficial = false;
        }

        // PREF_INSTALLER is rewritten whenever the installer differs from the previous call's.
        // Alternating callers with different installers therefore write on every call.
        boolean logInstaller = false;
        if (lastInstaller == null) {
            if (installer != null) {
                logInstaller = true;
                lastInstaller = installer;
            }
        } else
        if (!lastInstaller.equals(installer)) {
            logInstaller = true;
            lastInstaller = installer;
        }

        if (logInstaller)
        {
            prefs.edit().putString("PREF_INSTALLER",installer).apply();
        }

        cvuser.put("AppName", aPkgName);

        String SERV_PKG_VERSION = "";
        int pCode;
        long lastUpdate;

        // Version details come from the caller's own package info. A package the system cannot
        // find is refused with notAllowed (4).
        try {
            PackageInfo info = pm.getPackageInfo(aPkgName, 0);
            pCode = info.versionCode;
            SERV_PKG_VERSION = info.versionName;
            lastUpdate = info.lastUpdateTime;
            cvuser.put("AppVersion", info.versionCode);
            cvuser.put("app_version_name", info.versionName);
            cvuser.put("app_last_update", info.lastUpdateTime);
            cvuser.put("app_installer", installer);

        } catch (PackageManager.NameNotFoundException e) {
            Bundle cQ = notAllowedResult(iMethod, "getPackageInfo error.");
            AppState.lastTimestamp = nowTick;
            return cQ;
        }

        String pvVer = String.valueOf(pCode);
        String lastUp = String.valueOf(lastUpdate);
        if (installer != null )
        {
            installer.equals("com.android.vending");
        }

        boolean isInboxListCall = false;
        // GET_INBOX_LIST has its own 300 ms throttle on top of the 50 ms global one. Example:
        // calls at 0 ms and 200 ms: the second is busy (-3).
        if (iMethod.equals("GET_INBOX_LIST")) {
            if (nowTick < lastInboxListCall + 300) {
                Bundle cQ = busyResult(iMethod);
                AppLogger.logDebug("CsgProvider", "too many call GET_INBOX_LIST x1x2x3x4 " + aPkgName);
                AppState.lastTimestamp = nowTick;
                return cQ;
            }
            lastInboxListCall = nowTick;
            isInboxListCall = true;
        }

        // Caller identity used only as context when team logs are written below.
        ContentValues callerValues = new ContentValues();
        callerValues.put("s_contact_id", mConID);
        callerValues.put("s_cuacc", mCUACC);
        callerValues.put("s_orgcode", mOrgCode);
        callerValues.put("package_name", aPkgName);

        cvuser.put("package_name", aPkgName);
        cvuser.put("s_contact_id", mConID);
        cvuser.put("s_cuacc", mCUACC);
        cvuser.put("s_orgcode", mOrgCode);

        if (AppState.serviceRef == null)
            AppState.serviceRef = new UserProfileDb(AppState.getAppContext());

        String testerMsg = AppLogger.checkTesterAccount(iMethod,mCUACC,mConID,mOrgCode,mProviderID);
        if (!testerMsg.isEmpty())
        {
            AppLogger.logDebug("CsgProvider", testerMsg);
        }

        // Set to true by the methods answered in a switch, so the rest of call() is skipped.
        boolean waitPass;

        // Maintenance methods answered before the side-load check; every other method from a
        // side-loaded app is refused unless this device is marked as a tester.
        switch (iMethod) {
            // For a known package this ends the provider's whole process, so that caller gets no
            // answer.
            case "FORCED_STOP_PROVIDER":
                if (AppState.isKnownPackage(aPkgName)) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                waitPass = true;
                break;
            case "GET_PROVIDER_VERSION": {
                int provVersionCode = 0;
                String provVersionName;
                try {
                    PackageManager mProvPack = AppState.getAppContext().getPackageManager();
                    PackageInfo prov = mProvPack.getPackageInfo(AppState.getAppContext().getPackageName(), 0);
                    provVersionCode = prov.versionCode;
                    provVersionName = prov.versionName;
                } catch (Exception ex) {
                    provVersionName = "";
                }
                // provider_version_code must be a numeric string. A value at most this provider's
                // versionCode gives pv_Status 1, otherwise 2.
                int acVer = Integer.valueOf(iPara.getString("provider_version_code"));

                if (acVer <= provVersionCode) {
                    providerActivated = true;
                    result.putInt("pv_Status", 1);
                } else {
                    providerActivated = false;
                    result.putInt("pv_Status", 2);
                }

                result.putBoolean("provider_activated", providerActivated);
                result.putInt("provider_version_code", provVersionCode);
                result.putString("provider_version_name", provVersionName);

                result.putString("s_box_version", "1.0.0");
                result.putString("s_jdata_version", "1.0.0");
                waitPass = true;
                break;
            }
            // Clears the busy flags of ServiceController and UserProfileDb.
            case "RESTART_HANDLER":

                ServiceController.resetBusy();
                UserProfileDb.clearBusy();
                waitPass = true;
                break;
            case "CLIENT_ACTIVE":

                try {

                    // Errors while reaching the service are ignored, so CLIENT_ACTIVE and
                    // CLIENT_STANDBY always answer with the default result.
                    if (_MyService.running) {
                        _MyService.setPulse("_c0.pv_method.CLIENT_ACTIVE",true,60000,60000);

                    }
                }catch(Exception ex){

                }
                waitPass = true;
                break;
            case "CLIENT_STANDBY":

                try {

                    if (_MyService.running) {
                        _MyService.setPulse("_c0.pv_method.CLIENT_STANDBY",false,-1,60000);
                        _MyService.setBreathStart(nowTick + 30000);
                    }
                }catch(Exception ex){

                }
                waitPass = true;
                break;
            case "GET_ALLOCATED_BOOK": {
                // Returns the caller's allocated table name and prefix with iResult 0.
                String targetGid = AppState.getGidTableName(AppState.getAppContext(),aPkgName);
                String prefixOrgCode = AppState.getGidPrefix(AppState.getAppContext(),aPkgName);
                Bundle resultBundle = new Bundle();
                resultBundle.putString("s_book", prefixOrgCode);
                resultBundle.putString("s_common_tabname", targetGid);
                result = withResult(iMethod, resultBundle, 0, "GET_ALLOCATED_BOOK");

                waitPass = true;
                break;
            }
            default:

                // side loaded apps are refused unless this is a tester device
                if (_installFromOfficial == false) {
                    if (AppLogger.isTester == false) {
                        new AppState().getPackageDisplayName(aPkgName);
                        Bundle cQ = notAllowedResult(iMethod, "Side load not allowed");
                        AppState.lastTimestamp = nowTick;
                        return cQ;
                    }
                }
                waitPass = false;
                break;
        }

        // Every method, including those answered above, is refused unless the calling package is
        // in the known list; refusals are team logged with the caller's identity.
        if (AppState.isKnownPackage(aPkgName) == false) {

            String tag = new AppState().getPackageDisplayName(aPkgName);
            result = notAllowedResult(iMethod, "this app not allowed.");
            tag = " Call CSGACC ... app.." + tag + " not allowed. " + mAllText;
            AccountSyncHelper logger = new AccountSyncHelper();
            logger.writeTeamLog(false,AppState.getAppContext(), true, "msg_team_1", tag, "", true, 0, null, "", -9, -9);

            AppState.lastTimestamp = nowTick;
            return result;
        }
        // Version and installer details are added to iPara for the handlers and servers that
        // receive it.
        iPara.putString("package_name", aPkgName);
        iPara.putString("version_code", pvVer);
        iPara.putString("version_name", SERV_PKG_VERSION);
        iPara.putString("app_last_update", lastUp);
        iPara.putString("app_installer", installer);

        // Methods answered in the first switch return here with the case number attached.
        if (waitPass) {
            result.putString("pv_case_number", requestId);
            AppState.lastTimestamp = nowTick;
            return result;
        }

        Boolean resultReady = false;
        Bundle cQ = new Bundle();

        String questNum = iPara.getString("s_quest_num");
        if (questNum == null) {
            questNum = "";
        }

        // Non-printable characters are removed from s_quest_num because it is used as a lookup key
        // for stored results.
        questNum = AppLogger.stripNonPrintable(questNum);

        iPara.putString("s_quest_num", questNum);

        String mRequestCommonTabName = iPara.getString("s_common_tabname");
        if (mRequestCommonTabName == null) {
            mRequestCommonTabName = "";
        }

        // calls answered without a signed-in user
        switch (iMethod) {
            // Reads the server reply for the pending sign-in only when the latest messaging
            // request was a sign-in. A stored reply updates the user through signInValues; a
            // non-positive update count turns into 13 "Please try again.", while a positive one
            // triggers the sign-in notification. Without a stored reply, result becomes busy.
            case "SIGN_IN_RESULT":
                if (!lastQuestionNumber.isEmpty() && lastQuestionNumber.equals(lastSignInQuestionNumber)) {

                    cQ = new AppLogger().getAllGotBundle(AppState.getAppContext(), lastQuestionNumber);

                    if (cQ == null) {
                        result = busyResult(iMethod);
                    } else {
                        String temp1 = cQ.getString("ja_list_data");
                        if (temp1 == null) {
                            temp1 = " error SIGN_IN_RESULT _JA_LIST_DATA = null" + mAllText;
                            AccountSyncHelper logger = new AccountSyncHelper();
                            logger.writeTeamLog(false,AppState.getAppContext(), true, "msg_team_1", temp1, "", true, 0, callerValues, "", -9,-9);
                        } else {
                            temp1.equals("[]");
                        }

                        int rCMsg = AppState.serviceRef.updateUserByBundle(signInValues, cQ);
                        if (rCMsg <= 0) {
                            AppState.loggedIn = false;
                            AppState.signInResult = new Bundle();
                            AppState.signInResult.putInt("iResult", 13);
                            AppState.signInResult.putString("sResult", "Please try again.");
                        } else {
                            AppState.serviceRef.notifySignInResult(null, aPkgName, mCUACC, mConID, mOrgCode, 1, "Sign in GCM", rCMsg);
                        }

                        lastQuestionNumber = "";
                    }

                    // no answer from the server for too long
                    if (nowTick - signInRequestTime > 155000) {
                        AppState.loggedIn = false;
                        AppState.signInResult = new Bundle();
                        AppState.signInResult.putInt("iResult", 13);
                        AppState.signInResult.putString("sResult", "Please try again.");
                        lastQuestionNumber = "";
                    }
                }

                // In legacy mode an empty signInResult is shown as 101 "Signing in..2". In both
                // modes a non-empty signInResult is returned as the answer.
                if (AppState.legacyFlag) {
                    if (AppState.signInResult != null && AppState.signInResult.size() == 0) {
                        AppState.signInResult.putInt("iResult", 101);
                        AppState.signInResult.putString("sResult", "Signing in..2");
                    }
                    if (AppState.signInResult != null) {
                        if ((AppState.signInResult.size()) > 0) {
                            result = withResult(iMethod, AppState.signInResult, -99, null);
                            resultReady = true;
                        }

                    }
                } else {

                    if (AppState.signInResult != null) {
                        if ((AppState.signInResult.size()) > 0) {
                            result = withResult(iMethod, AppState.signInResult, -99, null);
                            resultReady = true;
                        }
                    }

                }

                // Example: SIGN_IN at 0 s and still 101 at 16 s gives 131 "Sign in timeout";
                // signInStartTime is zeroed so the timeout is reported only once.
                if (signInStartTime > 0 && signInStartTime + 15000 < nowTick && AppState.signInResult.getInt("iResult", 101) == 101) {
                    signInStartTime = 0;
                    AppState.signInResult.putInt("iResult", 131);
                    AppState.signInResult.putString("sResult", "Sign in timeout");
                    result = withResult(iMethod, AppState.signInResult, -99, null);
                    resultReady = true;
                }
                waitPass = true;
                break;
            case "SIGN_IN":

                // signInResult is emptied before signIn runs, so SIGN_IN_RESULT cannot show the
                // outcome of an earlier attempt.
                signInStartTime = nowTick;

                AppState.signInResult = new Bundle();
                // withResult keeps signIn's iResult (-99) and replaces sResult with "SIGN_IN".
                result = withResult(iMethod, signIn(iPara, aPkgName, pvVer, lastUp), -99, "SIGN_IN");
                resultReady = true;
                waitPass = true;
                break;
            case "SIGN_UP":
                AppState.commonResult = new Bundle();
                result = withResult(iMethod, buildSignUpRequest(iMethod, iPara, aPkgName, pvVer, lastUp), -99, "SIGN_UP");
                resultReady = true;
                waitPass = true;
                break;
            case "GET_SIGNUP_KEY":
                // GET_SIGNUP_KEY must follow REQ_SIGNUP_KEY. It answers busy until the reply holds
                // s_signup_key, then returns the reply once, clears AppState.pendingBundle and the
                // request flag.
                if (signUpKeyRequested) {
                    if (AppState.pendingBundle == null) {
                        result = busyResult(iMethod);
                    } else {

                        if (AppState.pendingBundle.getString("s_signup_key") == null) {
                            result = busyResult(iMethod);
                        } else {
                            result = withResult(iMethod, AppState.pendingBundle, -99, null);

                            AppState.pendingBundle = null;
                            resultReady = true;
                            signUpKeyRequested = false;
                        }
                    }
                } else {
                    result = noResult(iMethod, "please call req before..");
                }
                waitPass = true;
                break;
            case "GET_SYS_DOWNLOADING_DATA":
            case "GET_DOWNLOADING_DATA": {
                String pvLabel = "Normal ";
                // The system variant reads data stored under the built-in csgaccount package
                // instead of the caller's.
                if (iMethod.equals("GET_SYS_DOWNLOADING_DATA")) {
                    pvLabel = " csgsys_";
                }
                AppLogger.markDownloadCompleted();
                if (questNum != null && !questNum.isEmpty()) {

                    if (iMethod.equals("GET_SYS_DOWNLOADING_DATA")) {
                        aPkgName = "csgaccount";
                    }

                    AppLogger.logDebug("CsgProvider", pvLabel + "getdownlaoding GET_DOWNLOADING_DATA 4-> " + questNum);

                    if (AppState.prefsRef == null)
                        AppState.prefsRef = new DownloadManager(AppState.getAppContext());

                    cQ = AppState.prefsRef.getDownloadingData("GET_SYS_DOWNLOADING_DATA", pvLabel, aPkgName, mOrgCode, mCUACC, mConID, questNum);

                    // A stored iResult of 0 means the download data is ready; anything else is
                    // returned as -1 "Waiting" with the stored keys.
                    if (cQ.getInt("iResult") == 0) {
                        result = withResult(iMethod, cQ, 0, "GET_DOWNLOADING_DATA");
                    } else {
                        result = withResult(iMethod, cQ, -1, "Waiting");
                    }
                } else {
                    AppLogger.logDebug("CsgProvider", pvLabel + "getdownlaoding GET_DOWNLOADING_DATA 2 " + questNum);
                    result = failedResult(iMethod, "Question number not found.");
                }
                resultReady = true;
                waitPass = true;
                break;
            }
            case "GET_CUACC": {
                // clients that must be updated first get no account
                if (AccountSyncHelper.buildUpdateBundle(AppState.getAppContext(),true,aPkgName).size() > 0) {
                    result = createResult(iMethod, 12, "Please update new version.");
                    AppState.lastTimestamp = nowTick;
                    return result;
                }
                // A provider_version_code above 1 is refused with -2. Example: "2" gives -2, while
                // a missing value defaults to "0" and passes.
                if (Integer.valueOf(iPara.getString("provider_version_code", "0")) > 1) {
                    result = createResult(iMethod, -2, "pv_version_invalid");
                    AppState.lastTimestamp = nowTick;
                    return result;
                }
                try {

                    if (_MyService.running) {
                        _MyService.setPulse("_c0.pv_method.GET_CUACC",true,60000,60000);
                    }
                }catch(Exception ex){

                }

                AppLogger.logDebug("CsgProvider", " call getCUACC " );
                // The stored user Bundle is returned with the case number. It gets iResult 0 when
                // it holds a secure_key and -1 when the key is missing, and each outcome is
                // logged.
                cQ = AppState.serviceRef.getUserBundle(aPkgName, mConID,mCUACC,mOrgCode,iSec);
                if (cQ == null) {
                    result = withResult(iMethod, null, -1,"GET_CUACC error when call _mdbUser.getCUACC");
                    AccountSyncHelper.logEvent("Last GET_CUACC ","Last GET_CUACC error when call _mdbUser.getCUACC" + "  " + mConID + " " + mCUACC + " " + mOrgCode + " " + aPkgName);
                } else {
                    Bundle lResult = new Bundle(cQ);

                    lResult.putString("pv_case_number",requestId);
                    String test = lResult.getString("secure_key");
                    if (test == null || test.isEmpty()) {
                        result = withResult(iMethod, lResult, -1,"GET_CUACC");
                        AccountSyncHelper.logEvent("Last GET_CUACC ","Last GET_CUACC but fail.  " + mConID + " " + mCUACC + " " + mOrgCode + " " + aPkgName);
                    }
                    else
                    {
                        result = withResult(iMethod, lResult, 0,"GET_CUACC");
                        AccountSyncHelper.logEvent("Last GET_CUACC ","Last GET_CUACC " + mConID + " " + mCUACC + " " + mOrgCode + " " + aPkgName);
                    }
                }
                resultReady = true;
                waitPass = true;
                break;
            }
            case "SIGN_UP_RESULT":
                // Unlike SIGN_IN_RESULT, any pending question number is read here, whichever
                // request set it.
                if (!lastQuestionNumber.isEmpty()) {

                    cQ = new AppLogger().getAllGotBundle(AppState.getAppContext(), lastQuestionNumber);

                    if (cQ == null) {
                        result = busyResult(iMethod);
                    } else {
                        String temp1 = cQ.getString("ja_list_data");
                        if (temp1 == null) {
                            temp1 = "error SIGN_UP_RESULT _JA_LIST_DATA = null" + mAllText;
                            AccountSyncHelper logger = new AccountSyncHelper();
                            logger.writeTeamLog(false,AppState.getAppContext(), true, "msg_team_1", temp1, "", true, 0, callerValues, "", -9,-9);
                        } else {
                            temp1.equals("[]");
                        }

                        setSignUpResult(cQ);

                        lastQuestionNumber = "";
                    }
                }
                // Any non-empty commonResult is returned, whether it came from the server reply or
                // from the progress answer left by buildSignUpRequest.
                if (AppState.commonResult != null) {

                    if (AppState.commonResult.size() > 0) {
                        result = withResult(iMethod, AppState.commonResult, -99, null);
                        resultReady = true;
                    }
                }
                waitPass = true;
                break;
            default:
                waitPass = false;
                break;
        }

        // Methods handled above stop here. With no ready result, a null cQ, which means the stored
        // reply was missing, gives noResult (8); otherwise the result set so far, such as busy, is
        // returned.
        if (waitPass) {
            AppState.lastTimestamp = nowTick;
            if (resultReady) {
                return result;
            }
            if (cQ == null) {
                return noResult(iMethod, "not matched any method");
            }
            return result;
        }

        // the device clock must be set automatically
        if (!autoTimeVerified && (Settings.Global.getInt(AppState.getAppContext().getContentResolver(), "auto_time", 0) == 1
                || Settings.Global.getInt(AppState.getAppContext().getContentResolver(), "auto_time_zone", 0) == 1)) {
            autoTimeVerified = true;
        }
        if (!autoTimeVerified) {
            Bundle timeResult = new Bundle(timeSettingResult(iMethod));
            timeResult.putString("pv_case_number", requestId);
            AppState.lastTimestamp = nowTick;
            return timeResult;
        }

        // Polling, download and system upload methods skip the per-package rate limit;
        // REQ_DATA_FROM_CLOUD is limited only when AUTO_GEN_MSG is "1".
        switch (iMethod) {
            case "UPLOAD_SYSTEM_MSG":
            case "UPLOAD_SYSTEM_REQ":
            case "CHECK_FILE_DOWNLOAD_STATUS":
            case "GET_SYS_DOWNLOADING_DATA":
            case "GET_DOWNLOADING_DATA":
            case "SPEEDY_CALL":
            case "GET_INBOX_LIST":
            case "REQ_LOOKUP_LITE_RESULT":
                break;
            case "REQ_DATA_FROM_CLOUD":
                if (!autoGenMsg) break;
            default:
                if (isRateLimited(aPkgName, iMethod)) {
                    AppState.lastTimestamp = nowTick;
                    return retryResult(iMethod, " too many call.");
                }
                break;
        }

        switch (iMethod) {
            case "INSERT_UPDATE_OUTBOX":
            case "UPLOAD_DATA":
            case "UPLOAD_SYSTEM_MSG":
            case "UPLOAD_SYSTEM_REQ": {
                // checkSignInStatus always runs for uploads and may send a confirmation message,
                // but its wait or refusal is returned only when PREF_CHECK_SIGN_IN_BEFORE_UPLOAD
                // is 1.
                Bundle lResult = checkSignInStatus(iMethod, aPkgName, mOrgCode, mCUACC, mConID, iSec);
                if (lResult.size() > 0
                        && prefs.getInt("PREF_CHECK_SIGN_IN_BEFORE_UPLOAD", 0) == 1) {
                    AppState.lastTimestamp = nowTick;
                    return lResult;
                }
                break;
            }
            default:
                break;
        }

        boolean isCsgSysRequest = false;
        // The caller's secure key is saved because iSec is replaced for system requests; it is
        // echoed back in the final result.
        String callerSec = iSec;

        // These methods run as the built-in csgaccount user rather than as the caller.
        switch (iMethod) {
            case "REQ_SIGNUP_TOKEN":
            case "REQ_SIGNUP_KEY":
            case "SEND_ERROR":
            case "UPLOAD_SYSTEM_MSG":
            case "UPLOAD_SYSTEM_REQ":
            case "LOST_PW":
            case "CHANGE_PW":
            case "VALIDATE_USER":
                isCsgSysRequest = true;
                break;
            default:
                break;
        }

        ContentValues userValues;
        String actualConID;
        String actualCUACC;
        String actualOrgCode;
        String actualPkgName;

        if (isCsgSysRequest == true) {
            // system requests run as the built-in csgaccount user
            userValues = AppState.serviceRef.findUser(false,"CsgProvider." + iMethod, 0, "csgaccount", iSec,"csgaccount","csgaccount","csgaccount");
            if (userValues.size() <= 0) {
                Bundle sysResult = notAllowedResult(iMethod, "no system user. please reinstall csgaccount.");
                AppState.lastTimestamp = nowTick;
                return sysResult;
            }

            // keep the original caller
            iPara.putString("original_contact_id", mConID);
            iPara.putString("original_cuacc", mCUACC);
            iPara.putString("original_orgcode", mOrgCode);
            iPara.putString("original_packagename", aPkgName);

            // The request is re-addressed to the system identity, and the stored system secure key
            // replaces iSec so the key checks below pass on stored data.
            iPara.putString("s_contact_id", "csgaccount");
            iPara.putString("s_cuacc", "csgaccount");
            iPara.putString("s_orgcode", "csgaccount");
            iPara.putString("package_name", "csgaccount");

            iSec = userValues.getAsString("secure_key");
            new UserActiveDbHelper(AppState.getAppContext()).recordUserAccess("CsgProvider",userValues);

            actualCUACC = "csgaccount";
            actualPkgName = actualCUACC;
            actualConID = actualPkgName;
            actualOrgCode = actualConID;

        } else {
            // For ordinary callers the stored user found by package, key and identity overrides
            // the identity in iPara. With no match, every actual* value is "", and the secure key
            // check below then refuses the call.
            userValues = AppState.serviceRef.findUser(false,"CsgProvider." + iMethod, 1, aPkgName, iSec,
                    mCUACC,mOrgCode,mConID);
            if (userValues.size() > 0) {

                actualConID = userValues.getAsString("s_contact_id");
                actualCUACC = userValues.getAsString("s_cuacc");
                actualOrgCode = userValues.getAsString("s_orgcode");

                iPara.putString("s_contact_id", actualConID);
                iPara.putString("s_cuacc", actualCUACC);
                iPara.putString("s_orgcode", actualOrgCode);
                iPara.putString("package_name", aPkgName);

                String tmpUserKey = AppLogger.whichUserId("CsgProvider",actualCUACC,actualConID);
                // Access is recorded only when AppLogger resolves a user id for the stored
                // identity.
                if (!tmpUserKey.isEmpty()) {
                    new UserActiveDbHelper(AppState.getAppContext()).recordUserAccess("CsgProvider",userValues);
                }
                actualPkgName = aPkgName;
            } else {

                actualCUACC = "";
                actualPkgName = actualCUACC;
                actualConID = actualPkgName;
                actualOrgCode = actualConID;
            }
        }

        // Read before dispatch; stays null when no user was found, which the check below reports
        // as "SecureKey not found in DB".
        String savedKey = userValues.getAsString("secure_key");
        // A debug line comparing the identity the caller claimed with the one resolved is kept in
        // LAST_USER_HAS_ACTION, with an extra note appended when no secure key was supplied.
        String msg = "FYI \u0e40\u0e1c\u0e37\u0e48\u0e2d\u0e21\u0e35\u0e1b\u0e23\u0e30\u0e42\u0e22\u0e0a\u0e19\u0e4c\u0e43\u0e19\u0e01\u0e32\u0e23 debug Last Call ContentResolver method: " + iMethod + " ( Who:"
                + mConID + "/" + mCUACC + "/" + mOrgCode + "/" + aPkgName
                + ") then actual Who is:->" + actualConID + "/" + actualCUACC + " / " + actualOrgCode + " / " + actualPkgName +
                ((iSec != null && !iSec.isEmpty()) ? "" : " \u0e02\u0e13\u0e30\u0e17\u0e35\u0e48\u0e40\u0e23\u0e35\u0e22\u0e01 \u0e44\u0e21\u0e48\u0e44\u0e14\u0e49 sign in ") + "\n";
        prefs.edit().putString("LAST_USER_HAS_ACTION",msg).apply();

        MessageSender smsgHandle = new MessageSender(AppState.getAppContext());
        Boolean returnOK = false;
        new Bundle();

        // Methods handled here need a resolved user but skip the secure key checks below.
        switch (iMethod) {
            case "SEND_ERROR":

                if (reportClientError(userValues, iPara)) {
                    result = withResult(iMethod, null, 0, "SEND_ERROR");
                } else {
                    result = withResult(iMethod, null, -1, "SEND_ERROR");

                }
                returnOK = true;
                waitPass = true;
                break;
            case "REQ_SIGNUP_TOKEN":
            case "REQ_SIGNUP_KEY":
                // The request flag is set and any earlier key reply is dropped before sending, so
                // GET_SIGNUP_KEY answers busy until the new reply arrives.
                signUpKeyRequested = true;
                AppState.pendingBundle = null;

                cQ = new Bundle(iPara);

                cQ.putString("msg_action", "REQ_SIGNUP_TOKEN");
                if (requestSignUpKey(actualPkgName, actualCUACC, actualConID, iPara)) {
                    result = successResult(iMethod);
                } else {
                    result = retryResult(iMethod, " XMPP error.");
                }
                returnOK = true;
                waitPass = true;
                break;
            case "LOST_PW":
            case "VALIDATE_USER":

                AppState.commonResult = new Bundle();
                // Runs as the system identity resolved above; withResult forces iResult 0 over the
                // builder's code.
                result = withResult(iMethod, buildPasswordRequest(iMethod, iPara, actualPkgName, pvVer, lastUpdate), 0, iMethod);
                returnOK = true;
                waitPass = true;
                break;
            default:
                waitPass = false;
                break;
        }

        if (waitPass) {

            AppState.lastTimestamp = nowTick;
            return result;
        }

        // From here on every method needs a caller secure key, which must also match the stored
        // one.
        if (iSec.isEmpty()) {
            result = notAllowedResult(iMethod, "no SecureKey");
            AppState.lastTimestamp = nowTick;
            return result;
        }

        if (savedKey == null || savedKey.isEmpty()) {
            result = notAllowedResult(iMethod, "SecureKey not found in DB");
            if (!isInboxListCall) {
                new AppState().addLogMessage("666 please sign in .." + iMethod);
            }
            AppState.lastTimestamp = nowTick;
            return result;
        }

        // the caller's secure key must match the stored one, the system user is always valid
        boolean cAID;
        // An ordinary caller passes only if its key equals the stored key and the stored account
        // is not csgaccount. Requests re-addressed to the system identity, such as CHANGE_PW or
        // system uploads, always pass.
        if (!"csgaccount".equalsIgnoreCase(actualPkgName)) {
            if (userValues.size() > 0) {
                userValues.getAsString("app_last_update");
                cAID = savedKey.equals(iSec) && !"csgaccount".equalsIgnoreCase(userValues.getAsString("s_cuacc"));
            } else {
                cAID = false;
            }
        } else {
            cAID = true;
        }

        if (cAID == false) {
            result = notAllowedResult(iMethod, "invalid user");
            AppState.lastTimestamp = nowTick;
            return result;
        }

        // org_skid of the stored user is passed along with data uploads.
        String tempOrgSkid = userValues.getAsString("org_skid");
        prefs.edit().putString("test_token","in process").apply();

        // A method that no switch below sets keeps this -6 Bundle. It is then returned with
        // secure_key and pv_case_number added.
        Bundle actionResult = tryAgainResult(iMethod);

        switch (iMethod) {
            case "SCAN_LAN_WS":
            case "GET_SCAN_RESULT_LAN_WS":
                actionResult = new AccountSyncHelper().handleLanRequest(userValues);
                result = withResult(iMethod, actionResult, -99, null);
                break;
            // Key and text are required; decryption uses the stored user and organisation, and a
            // null result gives -1.
            case "GET_DEC_DATA": {
                String keyToDec = iPara.getString("user_defined_dec_key");
                if (keyToDec == null || keyToDec.isEmpty()) {
                    result = failedResult(iMethod,"no key to encr");
                    AppState.lastTimestamp = nowTick;
                    return result;
                }
                String textToDec = iPara.getString("user_data_to_dec");
                if (textToDec == null || textToDec.isEmpty()) {
                    result = failedResult(iMethod,"no text to decr");
                    AppState.lastTimestamp = nowTick;
                    return result;
                }

                AppLogger cdecHandler = new AppLogger();
                String dataTemp = cdecHandler.decryptUserDefined(AppState.getAppContext(),userValues,actualOrgCode,textToDec, keyToDec);
                if (dataTemp == null)
                {
                    result = withResult(iMethod, null, -1, "get dec data invalid string");
                    AppState.lastTimestamp = nowTick;
                    return result;
                }
                result.putString("user_dec_data",dataTemp);
                result = withResult(iMethod, result, 0, "get dec data");
                AppState.lastTimestamp = nowTick;
                return result;
            }
            // Password change is allowed only after the secure key check, unlike LOST_PW and
            // VALIDATE_USER.
            case "CHANGE_PW":

                AppState.commonResult = new Bundle();
                result = withResult(iMethod, buildPasswordRequest(iMethod, iPara, actualPkgName, pvVer, lastUpdate), 0, iMethod);
                AppState.lastTimestamp = nowTick;
                return result;
            case "REGISTER_TO":
            case "UNREGISTER_FROM":
                AppState.commonResult = new Bundle();
                // REGISTER_TO and UNREGISTER_FROM keep the builder's iResult because -99 is
                // passed.
                result = withResult(iMethod, buildSignUpRequest(iMethod, iPara, aPkgName, pvVer, lastUp), -99, iMethod);
                AppState.lastTimestamp = nowTick;
                return result;
            case "GET_ENC_DATA": {
                String keyToEnc = iPara.getString("user_defined_enc_key");
                if (keyToEnc == null || keyToEnc.isEmpty()) {
                    result = failedResult(iMethod,"no key to encr");
                    AppState.lastTimestamp = nowTick;
                    return result;
                }
                String textToEnc = iPara.getString("user_data_to_enc");
                if (textToEnc == null || textToEnc.isEmpty()) {
                    result = failedResult(iMethod,"no text to encr");
                    AppState.lastTimestamp = nowTick;
                    return result;
                }
                AppLogger cencHandler = new AppLogger();
                String dataTemp = cencHandler.encryptUserDefined(AppState.getAppContext(),userValues,actualOrgCode,textToEnc, keyToEnc);
                // A null encryption result answers -6 "Try again..." rather than -1.
                if (dataTemp == null)
                {
                    result = tryAgainResult(iMethod);
                    AppState.lastTimestamp = nowTick;
                    return result;
                }

                result.putString("user_enc_data",dataTemp);
                result = withResult(iMethod, result, 0, "get enc data");
                AppState.lastTimestamp = nowTick;
                return result;
            }
            case "SPEEDY_CALL": {
                AppLogger.markDownloadCompleted();
                iPara.putString("msg_action", "SPEEDY_CALL");

                // When a table name or question number is given, the request is recorded in
                // ResponseStats under the resolved identity so a later reply can be matched; then
                // it is sent by message, answering 0 on dispatch and 13 otherwise.
                if (!mRequestCommonTabName.isEmpty() || !questNum.isEmpty())
                {
                    ContentValues cv = AppLogger.bundleToValues(iPara);
                    cv.put("s_contact_id", actualConID);
                    cv.put("s_cuacc", actualCUACC);
                    cv.put("s_orgcode", actualOrgCode);
                    cv.put("package_name", actualPkgName);

                    String targetPackage = iPara.getString("wait_for_tabname");
                    if (targetPackage == null) {
                        targetPackage = "";
                    }

                    new ResponseStats(getContext()).saveRequest(mRequestCommonTabName, targetPackage, questNum, cv);
                }

                if (xmppEnabled && smsgHandle.dispatchMessage(false, false, logTag + ".call().SPEEDY_CALL call ", "SPEEDY_CALL", AppState.getAppContext(), -1, "", true, true, actualPkgName, actualCUACC, actualConID, actualOrgCode, null, iPara, "ReqTicketId", logTag)) {
                    result = successResult(iMethod);
                } else {
                    result = retryResult(iMethod, " XMPP error");
                }
                AppState.lastTimestamp = nowTick;
                return result;
            }
            case "REQ_LOOKUP_LITE_CALL": {
                AppLogger.markDownloadCompleted();
                iPara.putString("msg_action", "lookup_lite_call");

                if (!mRequestCommonTabName.isEmpty() || !questNum.isEmpty())
                {
                    ContentValues cv = AppLogger.bundleToValues(iPara);
                    cv.put("s_contact_id", actualConID);
                    cv.put("s_cuacc", actualCUACC);
                    cv.put("s_orgcode", actualOrgCode);
                    cv.put("package_name", actualPkgName);

                    String targetPackage = iPara.getString("wait_for_tabname");
                    if (targetPackage == null) {
                        targetPackage = "";
                    }

                    new ResponseStats(getContext()).saveRequest(mRequestCommonTabName, targetPackage, questNum, cv);
                }

                if (xmppEnabled && smsgHandle.dispatchMessage(false, false, logTag + ".call().REQ_LOOKUP_LITE_CALL call ", "lookup_lite_call", AppState.getAppContext(), -1, "", true, true, actualPkgName, actualCUACC, actualConID, actualOrgCode, null, iPara, "ReqTicketId", logTag)) {
                    result = successResult(iMethod);
                } else {
                    result = retryResult(iMethod, "XMPP error");
                }
                AppState.lastTimestamp = nowTick;
                return result;
            }
            // A null from signOut leaves actionResult null, so the call ends with noResult (8).
            // True returns 0 through the returnOK path below. On false, returnOK stays false, so
            // the call ends with the -6 actionResult.
            case "SIGN_OUT":
                returnOK = signOut(iSec, actualPkgName, actualCUACC, actualConID, actualOrgCode);

                if (returnOK == null) {
                    returnOK = false;
                    actionResult = null;
                    break;
                }
                if (returnOK) {
                    result = createResult(iMethod, 0, "SIGN OUT");
                } else {
                    result = createResult(iMethod, -1, "SIGN OUT");
                }
                break;
            case "REQ_LOOKUP_LITE_RESULT": {
                // Looks up the stored reply for the client's own question number; no reply gives
                // busy, and a reply is returned with iResult 0.
                cQ = new AppLogger().getAllGotBundle(AppState.getAppContext(), questNum);
                if (cQ == null) {
                    result = busyResult(iMethod);
                } else {
                    String temp1 = cQ.getString("ja_list_data");
                    if (temp1 == null ) {
                        temp1 = "error REQ_LOOKUP_LITE_RESULT _JA_LIST_DATA = null" + mAllText;
                        AccountSyncHelper logger = new AccountSyncHelper();
                        logger.writeTeamLog(false,AppState.getAppContext(), true, "msg_team_1", temp1, "", true, 0, callerValues, "", -9,-9);
                    } else {
                        temp1.equals("[]");
                    }
                    result = withResult(iMethod, cQ, 0, "LITE_RESULT");
                }
                AppState.lastTimestamp = nowTick;
                return result;
            }
            case "SET_LAN_WS":
                actionResult = (new LanWsClient(AppState.getAppContext())).importLanWsList(false,iPara,actualPkgName,actualOrgCode);
                result = withResult(iMethod, actionResult, -99, null);
                break;
            case "CHANGE_SIGN_UP_KEY":
                AppState.commonResult = new Bundle();
                result = withResult(iMethod, buildPasswordRequest(iMethod, iPara, aPkgName, pvVer, lastUpdate), 0, iMethod);
                AppState.lastTimestamp = nowTick;
                return result;
            default:
                break;
        }

        // ServiceController is created lazily; if construction throws, the caller gets busy and
        // may retry.
        if (AppState.cacheRef == null) {
            try {
                AppState.cacheRef = new ServiceController(AppState.getAppContext());
            } catch (Exception ex) {
                AppState.lastTimestamp = nowTick;
                return busyResult(iMethod);
            }
        }

        switch (iMethod) {
            case "GET_ALL_ACC_EVENT_LIST":
                actionResult = new ContentBridge(getContext()).listEventCodeTexts(iPara, actualOrgCode);
                break;
            case "REQ_DATA_FROM_CLOUD":
            case "INSERT_UPDATE_OUTBOX":
            // Throttles data uploads by package time and organisation count. The interval defaults
            // to 1000 ms, or to the package's delay when one is set. A fast organisation always
            // gets 1000 ms, and low speed mode uses 3600000 / uploadsPerHour when that is at least
            // 1000 ms. Example: 60 per hour gives 60000 ms, so an upload 30 s after the package's
            // last one answers 13 "wait 60000". With 7200 per hour the result is 500, which is
            // below 1000, so the default interval is kept.
            case "UPLOAD_DATA": {
                if (orgFastFlags == null) {
                    if (AppState.quotaRef == null) {
                        AppState.quotaRef = new QuotaHandler(getContext());
                    }
                    orgFastFlags = AppState.quotaRef.getFastUploadOrgs();
                }
                if (orgUploadLimits == null) {
                    if (AppState.quotaRef == null) {
                        AppState.quotaRef = new QuotaHandler(getContext());
                    }
                    orgUploadLimits = AppState.quotaRef.getAllNormalUploadLimits();
                }
                if (dataUploadQuotas.size() == 0) {
                    dataUploadQuotas = new AppInfoDbHelper(getContext()).getDataUploadDelays();
                }
                boolean isFastOrg = orgFastFlags.getBoolean(mOrgCode);
                // A package that has never uploaded reads 0, so its first upload passes the
                // interval check.
                long sinceLastUpload = nowTick - lastDataUploadTimes.getLong(aPkgName);
                long minInterval = 1000L;
                if (dataUploadQuotas.getLong(aPkgName) != 0L) {
                    minInterval = dataUploadQuotas.getLong(aPkgName);
                }
                // The in-memory count falls back to the stored one, which may lag by up to 9
                // because it is written every tenth upload.
                long uploadCount = uploadCounts.getLong(mOrgCode, 0L);
                if (uploadCount == 0L) {
                    uploadCount = prefs.getLong(mOrgCode + "UP_CNT", 0L);
                }
                if (isFastOrg) {
                    minInterval = 1000L;
                } else if (prefs.getBoolean(mOrgCode + "LOW_SPEED_STARTED", false)) {
                    // low speed mode ends after the organisation's low speed duration
                    long lowSpeedStart = prefs.getLong(mOrgCode + "START_LOW_SPEED_TIME", 0L);
                    if (AppState.quotaRef == null) {
                        AppLogger.logDebug("CsgProvider", "new org");
                        AppState.quotaRef = new QuotaHandler(getContext());
                    }
                    // When the organisation's low speed duration has passed, the count restarts at
                    // 1 and the mode flag is cleared. The interval still comes from
                    // lowSpeedIntervals, so this call is checked at the low speed interval.
                    if (lowSpeedStart + AppState.quotaRef.getLowSpeedDuration(mOrgCode) < nowTick) {
                        uploadCount = 1L;
                        prefs.edit().putLong(mOrgCode + "UP_CNT", 1L).apply();
                        prefs.edit().putBoolean(mOrgCode + "LOW_SPEED_STARTED", false).apply();
                    }
                    if (!lowSpeedIntervals.containsKey(mOrgCode)) {
                        int lowSpeedInterval = 3600000 / AppState.quotaRef.getLowSpeedUploadsPerHour(mOrgCode);
                        if (lowSpeedInterval >= 1000) {
                            minInterval = lowSpeedInterval;
                        }
                        lowSpeedIntervals.putLong(mOrgCode, minInterval);
                    }
                    minInterval = lowSpeedIntervals.getLong(mOrgCode);
                } else {
                    long normalLimit = orgUploadLimits.getLong(mOrgCode);
                    // With uploadLimitMode 1 the limit comes from ORG_DATA_UPLOAD_NORMAL_LIMIT,
                    // default 1000000; a limit of 0 is treated as 1000000. Example: limit 500 and
                    // count 501 switch the organisation to low speed mode.
                    if (AppState.uploadLimitMode == 1) {
                        normalLimit = prefs.getLong("ORG_DATA_UPLOAD_NORMAL_LIMIT", 1000000L);
                    }
                    // too many uploads: switch the organisation to low speed mode
                    if (uploadCount > (normalLimit == 0L ? 1000000L : normalLimit)) {
                        prefs.edit().putBoolean(mOrgCode + "LOW_SPEED_STARTED", true).apply();
                        if (AppState.quotaRef == null) {
                            AppLogger.logDebug("CsgProvider", "new org");
                            AppState.quotaRef = new QuotaHandler(getContext());
                        }
                        int lowSpeedInterval = 3600000 / AppState.quotaRef.getLowSpeedUploadsPerHour(mOrgCode);
                        if (lowSpeedInterval >= 1000) {
                            minInterval = lowSpeedInterval;
                        }
                        lowSpeedIntervals.putLong(mOrgCode, minInterval);
                    }
                }
                if (sinceLastUpload < minInterval) {
                    AppState.lastTimestamp = nowTick;
                    return retryResult(iMethod, "exceed data bandwidth quota. wait " + minInterval);
                }
                // Time and count are recorded before the busy check. When checkAndResetBusy
                // returns false, the upload is counted but the caller still gets -6.
                lastDataUploadTimes.putLong(aPkgName, nowTick);
                long newCount = uploadCount + 1L;
                uploadCounts.putLong(mOrgCode, newCount);
                if (newCount % 10L == 0L) {
                    prefs.edit().putLong(mOrgCode + "UP_CNT", newCount).apply();
                }
                if (ServiceController.checkAndResetBusy()) {
                    String uploadType;
                    boolean isRequest;
                    if ("REQ_DATA_FROM_CLOUD".equals(iMethod)) {
                        uploadType = "req";
                        isRequest = true;
                    } else {
                        uploadType = "upload";
                        isRequest = false;
                    }
                    // uploadBusy is raised only for the duration of the insert.
                    AppState.uploadBusy = true;
                    actionResult = AppState.cacheRef.insertUploadByGid(false, isRequest, "upload_small_data", tempOrgSkid, uploadType, actualCUACC, actualConID, actualOrgCode, actualPkgName,
                            aPkgName, cvuser, iSec, iPara, false);
                    AppState.uploadBusy = false;
                    // After a successful insert, the 3000 ms throttle request is made at most once
                    // per 500 ms.
                    if (nowTick - lastSyncTime > 500L && actionResult.getInt("iResult", 0) == 0) {
                        lastSyncTime = nowTick;
                        AppState.cacheRef.shouldThrottle(3000L);
                    }
                }
                break;
            }
            case "CHECK_OUTBOX_STATUS":
            case "CHECK_UPLOAD_DATA_STATUS":
            case "CHECK_REQ_STATUS":
                if (ServiceController.checkAndResetBusy()) {
                    actionResult = AppState.cacheRef.checkPostStatus(actualPkgName, iPara);
                }
                break;
            case "GET_ACC_EVENT_OPTIONS":
                actionResult = new ContentBridge(getContext()).getEventDetails(iPara);
                break;
            case "GET_ACC_EVENT_RECORDS_RESULT":
                actionResult = new ContentBridge(getContext()).getAccountingRecords(iPara);
                break;
            case "UPLOAD_SYSTEM_MSG":
            case "UPLOAD_SYSTEM_REQ":
                // System uploads use per-package delays only; a delay of 0 means no limit, and the
                // last upload time is recorded only when a delay applies.
                if (systemUploadQuotas.size() == 0) {
                    systemUploadQuotas = new AppInfoDbHelper(getContext()).getSystemUploadDelays();
                }
                if (systemUploadQuotas.getLong(aPkgName) != 0) {
                    if (nowTick - lastSystemUploadTimes.getLong(aPkgName) < systemUploadQuotas.getLong(aPkgName)) {
                        AppState.lastTimestamp = nowTick;
                        return retryResult(iMethod, "exceed bandwidth quota");
                    }
                    lastSystemUploadTimes.putLong(aPkgName, nowTick);
                }
                if (ServiceController.checkAndResetBusy()) {
                    String uploadType;
                    boolean isRequest;
                    if (iMethod.equalsIgnoreCase("UPLOAD_SYSTEM_REQ")) {
                        uploadType = "sys_req";
                        isRequest = true;
                    } else {
                        uploadType = "sys_upload";
                        isRequest = false;
                    }
                    actionResult = AppState.cacheRef.insertUploadByGid(false, isRequest, "upload_small_data", "-csgacc-", uploadType, actualCUACC, actualConID, actualOrgCode, actualPkgName,
                            aPkgName, cvuser, iSec, iPara, false);
                    if (nowTick - lastSyncTime > 500L && actionResult.getInt("iResult", 0) == 0) {
                        lastSyncTime = nowTick;
                        AppState.cacheRef.shouldThrottle(3000L);
                    }
                }
                break;
            case "GET_INBOX_LIST":
                if (AppState.inboxRef == null)
                    AppState.inboxRef = new DownloadRecordStore(AppState.getAppContext());
                // The log buffer is enabled only while the inbox is read.
                AppState.logBufferEnabled = true;
                actionResult = AppState.inboxRef.getInboundTx(false, aPkgName, "download", "GET_INBOX_LIST", actualPkgName, actualOrgCode, actualCUACC, actualConID);
                AppState.logBufferEnabled = false;
                break;
            case "CONNECT_LAN_WS":
                actionResult = (new AccountSyncHelper()).testLanConnection("CsgProvider", true, userValues);
                break;
            case "PLEASE_ALLOW_THIS_WIFI":
                actionResult = (new AccountSyncHelper()).requestWifiAllow("CsgProvider", false, userValues);
                break;
            default:
                break;
        }

        // In this flow only a successful SIGN_OUT reaches here with returnOK true, and withResult
        // sets its iResult to 0.
        if (returnOK) {
            result = withResult(iMethod, result, 0, null);
            AppState.lastTimestamp = nowTick;
            return result;
        }

        if (actionResult == null) {
            AppState.lastTimestamp = nowTick;
            return noResult(iMethod, "no result anyway.");
        }
        // An empty action result becomes -6. Otherwise the action's Bundle is returned with the
        // caller's original secure key and case number added.
        if (actionResult.size() == 0) {
            result = tryAgainResult(iMethod);
        }
        else
        {
            result = new Bundle(actionResult);
            result.putString("secure_key", callerSec);
            result.putString("pv_case_number",requestId);
        }

        AppState.lastTimestamp = nowTick;
        return result;
    }

    /**
     * Failure builder: iResult 6 with the given reason. Like every builder below, it sets bResult
     * to false.
     */
    Bundle failedResult (String iMethod,String iReason)
    {
        Bundle Parm = new Bundle();
        Parm.putString("iResultMethod",iMethod);
        Parm.putBoolean("bResult", false);
        Parm.putInt("iResult",6);
        Parm.putString("sResult", iReason);

        return Parm;
    }

    /**
     * Busy builder, iResult -3, used by the throttles and whenever a result is not ready yet.
     */
    Bundle busyResult (String iMethod)
    {
        Bundle Parm = new Bundle();
        Parm.putString("iResultMethod",iMethod);
        Parm.putBoolean("bResult", false);
        Parm.putInt("iResult",-3);
        Parm.putString("sResult", "busy...");

        return Parm;
    }

    /**
     * Returned with iResult -1 while neither automatic time setting is on.
     */
    Bundle timeSettingResult (String iMethod)
    {
        Bundle Parm = new Bundle();
        Parm.putString("iResultMethod",iMethod);
        Parm.putBoolean("bResult", false);
        Parm.putInt("iResult",-1);
        Parm.putString("sResult", "โปรดกำหนด Time และ Time zone เป็นแบบ auto.");

        return Parm;
    }

    /**
     * No-result builder, iResult 8, whose sResult combines the method name and the reason.
     */
    Bundle noResult (String iMethod,String iReason)
    {
        Bundle Parm = new Bundle();
        Parm.putString("iResultMethod",iMethod);
        Parm.putBoolean("bResult", false);
        Parm.putInt("iResult",8);
        Parm.putString("sResult", iMethod+": no result because ..." +iReason);

        return Parm;
    }

    /**
     * Default "Try again..." answer with iResult -6.
     */
    Bundle tryAgainResult (String iMethod)
    {
        Bundle Parm = new Bundle();
        Parm.putString("iResultMethod",iMethod);
        Parm.putBoolean("bResult", false);
        Parm.putInt("iResult",-6);
        Parm.putString("sResult","Try again...");

        return Parm;
    }

    /**
     * Retry builder, iResult 13, used for rate limits, quotas and failed message dispatch.
     */
    Bundle retryResult (String iMethod,String iReason)
    {
        Bundle Parm = new Bundle();
        Parm.putString("iResultMethod",iMethod);
        Parm.putBoolean("bResult", false);
        Parm.putInt("iResult",13);
        Parm.putString("sResult",iMethod+" ..Please try again." + " because "+iReason);

        return Parm;
    }

    /**
     * Success builder, iResult 0; note that bResult is false here too, as set below.
     */
    Bundle successResult (String iMethod)
    {
        Bundle Parm = new Bundle();
        Parm.putString("iResultMethod",iMethod);
        Parm.putBoolean("bResult", false);
        Parm.putInt("iResult",0);
        Parm.putString("sResult",iMethod  + " Success");

        return Parm;
    }

    /**
     * Refusal builder, iResult 4, which also sets pv_Status 2 and iSigned 4.
     */
    Bundle notAllowedResult (String iMethod,String iReason)
    {
        Bundle Parm = new Bundle();
        Parm.putString("iResultMethod",iMethod);
        Parm.putBoolean("bResult", false);
        Parm.putInt("iResult",4);
        Parm.putString("sResult",iMethod +" because "+iReason);
        Parm.putInt("pv_Status",2);
        Parm.putInt("iSigned",4);

        return Parm;
    }

    /**
     * Wait builder, iResult 15, returned by checkSignInStatus while sign-in status is being
     * confirmed.
     */
    Bundle waitingResult (String iMethod,String iReason)
    {
        Bundle Parm = new Bundle();
        Parm.putString("iResultMethod",iMethod);
        Parm.putBoolean("bResult", false);
        Parm.putInt("iResult",15);
        Parm.putString("sResult",iMethod +" wait for sign in status checking " +iReason);

        return Parm;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
