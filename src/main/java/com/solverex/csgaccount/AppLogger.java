/*
 * Holds the app's shared static helpers, with one path that does most of the work.
 * prepareSplitMessages takes pending upload rows, chooses messaging techs and servers for each
 * row's tx type, and calls insertUpdatePreparedMsg for each tech. That method splits each payload
 * with splitSourceData or splitSourceDataRaid and inserts one prepared row per target and part.
 * Around this sit converters between ContentValues, Bundle and JSON, debug logging that drops a
 * message equal to the one before it, a SharedPreferences index of stored tx ids, AES helpers that
 * pick a salt, date formatting with a Buddhist-era option, and device and Play Services checks.
 * Static fields such as lastLogMessage, phoneLockReceiver, lastDeviceAlertTime, toneGenerator and
 * the tester flags are shared by every caller.
 */
package com.solverex.csgaccount;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.gms.common.GoogleApiAvailability;

public class AppLogger {

	/**
	 * Time of the last unsupported-device popup in checkPlayServices. It starts at 0, so the first
	 * failing check always shows the popup.
	 */
	private static long lastDeviceAlertTime;
	/**
	 * Screen on/off receiver, registered at most once. Null means not registered, and
	 * unregisterScreenReceiver always sets it back to null.
	 */
	private static BroadcastReceiver phoneLockReceiver;
	static final private char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	private static String statusText = "";
	private static int timeStampMode = 1;
	static String encryptionMode = "no_enc";
	private static boolean started = false;
	private static ArrayList<Bundle> pendingBundles = new ArrayList<>();
	/**
	 * Set by checkTesterAccount, which clears it at the start of each call before matching.
	 */
	static boolean isTester = false;
	/**
	 * Set by checkTesterAccount when the contact id matches a developer entry. That method never
	 * clears it, so once set it stays true for later calls.
	 */
	static boolean isDeveloper = false;
	/**
	 * Last text written by logDebug or logDebugResult. Both compare against it and skip a message
	 * identical to the one just logged.
	 */
	private static String lastLogMessage = " ";
	/**
	 * Created on first use in playTone and reused afterwards.
	 */
	private static ToneGenerator toneGenerator;
	/**
	 * While true, formatTimestamp calls AppState.initDateFormat before each conversion. This class
	 * only reads it.
	 */
	private boolean refreshDateFormat = true;
	private final int testPartSize;
	/**
	 * Default Buddhist-era mode for formatDate when the caller passes null. A value of 1 adds 543
	 * to the year.
	 */
	private int bool4Date;
	/**
	 * Pattern formatDate uses when no timestamp mode is given. A leading 'y' marks it as
	 * year-first for the Buddhist-era year replacement.
	 */
	private String dateFormat;
	boolean isDebugging;
	private String[] selectedColumns;
	private String[] excludedColumns;

	/**
	 * Instance defaults: a day-first date pattern and Gregorian years (bool4Date 0).
	 */
	public AppLogger() {
		testPartSize = 9000;
		bool4Date = 0;
		dateFormat = "dd-MM-yyyy";
		isDebugging = false;
		selectedColumns = null;
		excludedColumns = new String[0];
	}

	/**
	 * Returns a copy of cv that keeps only the keys listed in allowedColumns, so an insert never
	 * names a column the table lacks. A null or empty list returns the whole copy. Example:
	 * allowed [a, b] and cv {a, b, c} give {a, b}.
	 */
	static ContentValues filterValues(ArrayList<String> allowedColumns, ContentValues cv) {
		ContentValues result = new ContentValues(cv);
		if (allowedColumns == null || allowedColumns.size() == 0) {
			return result;
		}

		// Iterates the source's key set while removing from the copy, so the set being walked is
		// never changed during the loop.
		Set<String> keySet = cv.keySet();
		for (String keyName : keySet) {
			if (keyName != null) {
				if (allowedColumns.contains(keyName) == false) {
					result.remove(keyName);
				}
			}
		}
		return result;

	}

	/**
	 * Builds a " | "-joined list of up to eleven frames, counted from the thread's outermost frame
	 * (depth 0). It runs from depth 10 down to 0, so inner frames come first. Frames that
	 * getCallerMethodName blanks still add an empty entry and a separator.
	 */
	static String getCallStack() {
		String sStack = "";
		for (int depth = 10; depth >= 0; depth--) {
			sStack = sStack + getCallerMethodName(depth, false) + " | ";
		}
		return sStack;
	}

	/**
	 * True only when the tx id is in the string set stored under sGotMsgName in the tx_id_index
	 * preferences. A null name or null id returns false.
	 */
	private boolean hasTxId(Context context, String sGotMsgName, String sTxId) {
		if (sGotMsgName == null) {
			return false;
		}
		if (sTxId == null) {
			return false;
		}
		if (!isMsgListed(context, sGotMsgName)) {
			return false;
		}
		return context.getApplicationContext().getSharedPreferences("tx_id_index", Context.MODE_PRIVATE)
				.getStringSet(sGotMsgName, new HashSet<String>()).contains(sTxId);
	}

	// Builds the prepared outgoing messages of every row and picks the messaging techs for each tx type
	static ArrayList<ContentValues> prepareSplitMessages(SQLiteDatabase database, String tableName, ArrayList<String> columns,
			ArrayList<ContentValues> rows, boolean fromClientApp) {
		// Holds one status entry per handled row, with tx_id and RESULT_FROM_PREPARING set to
		// "succ" or "fail". A row whose techs all fail to insert adds no entry at all.
		ArrayList<ContentValues> result = new ArrayList<>();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		for (ContentValues row : rows) {
			ContentValues cvResult = new ContentValues();
			String sTabName = row.getAsString("s_common_tabname");
			String sFunction = row.getAsString("s_function");
			String sGid = row.getAsString("s_gid");
			String sSaveTimestamp = row.getAsString("s_save_timestamp_upd_edit");
			String sTxId = row.getAsString("tx_id");
			String sTxType = row.getAsString("tx_type");
			String sResendCount = row.getAsString("RESEND_COUNT");
			// A missing or empty RESEND_COUNT counts as 0. A non-numeric value throws
			// NumberFormatException out of the whole method.
			if (sResendCount == null || sResendCount.isEmpty()) {
				sResendCount = "0";
			}
			int resendCount = Integer.parseInt(sResendCount);
			// Prepared rows are matched on s_gid plus s_save_timestamp_upd_edit, so a row without
			// either cannot be matched and is reported as failed.
			if (sGid == null || sSaveTimestamp == null) {
				cvResult.put("tx_id", sTxId);
				cvResult.put("RESULT_FROM_PREPARING", "fail");
				result.add(cvResult);
				continue;
			}
			String[] gidArgs = {sGid, sSaveTimestamp};
			// After more than five resends (for example a count of 6), the rows already prepared
			// for this gid and timestamp are deleted. Control then falls through, so the message
			// is rebuilt from scratch.
			if (resendCount > 5) {
				int deleted = database.delete(tableName, "s_gid =? AND s_save_timestamp_upd_edit =? ", gidArgs);
				if (deleted > 0) {
					logDebug("_u0", "splitxxP DUMP genSplitMsg delete sGID " + sGid + " TXID" + sTxId);
				}
			} else if (DatabaseUtils.queryNumEntries(database, tableName, "s_gid =? AND s_save_timestamp_upd_edit =? ",
					gidArgs) > 0L) {
				ContentValues cvDeli = new ContentValues();
				cvDeli.put("HAS_DELI", "0");
				database.update(tableName, cvDeli, "s_gid =? AND s_save_timestamp_upd_edit =? ", gidArgs);
				cvResult.put("tx_id", sTxId);
				cvResult.put("RESULT_FROM_PREPARING", "succ");
				result.add(cvResult);
				logDebug("_u0", "splitxxP DUMP genSplitMsg IGNORE sGID " + sGid + " TXID" + sTxId);
				continue;
			}
			logDebug("_u0", "splitxxP DUMP genSplitMsg PROCESS sGID " + sGid + " TXID" + sTxId);
			String sHighSecure = row.getAsString("HIGH_SECURE_MSG");
			String sTechList = row.getAsString("MSG_TECH_LIST");
			if (sTechList == null) {
				sTechList = "";
			}
			List<String> techList = new ArrayList<>();
			String sRouteList = "";
			// MSG_TECH_LIST is a comma list. For example, "ws,xmpp" becomes [ws, xmpp]; an empty
			// value leaves the list empty.
			if (!sTechList.isEmpty()) {
				techList = new ArrayList<>(Arrays.asList(sTechList.split(",")));
			}
			boolean isLan = AppState.isLanTable(sTabName);
			cvResult.put("tx_id", sTxId);
			// A row without tx_type is written to the team log and then handled as an ordinary
			// upload.
			if (sTxType == null) {
				new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1",
						" alex genSplitMsg strTxType == null => TX_DATA_UPLOAD ", "", true, 0L, null, "", -9, -9);
				sTxType = "upload";
			}
			// High priority covers rows flagged HIGH_SECURE_MSG "1", system tables, and the two
			// sys_* tx types. Only these may use raid splitting.
			boolean isHighPriority = "1".equals(sHighSecure) || AppState.isSystemTable(sTabName, false)
					|| "sys_upload".equals(sTxType) || "sys_req".equals(sTxType);
			// Picks "0" or "1" with roughly equal chance. insertUpdatePreparedMsg makes a server
			// mandatory when its TARGET_OR_MANDATORY_FOR_THIS_NUMBER equals this value, which
			// spreads mandatory load between two server groups.
			String sTargetNumber = ((int) (Math.random() * 100.0)) % 2 == 0 ? "0" : "1";
			int deliCount = sharedPref.getInt("UPgcmHAS_DELI", 0);
			int acCount = sharedPref.getInt("UPgcmHAS_AC", 0);
			// GCM is dropped only once more than 50 deliveries are counted with no
			// acknowledgements. For example, 51 deliveries and 0 acks gives false, while 51 and 1
			// keeps GCM.
			boolean useGcm = !(deliCount > 50 && acCount == 0);
			String sCuacc = row.getAsString("s_cuacc");
			if (sCuacc == null) {
				sCuacc = "";
			}
			String sContactId = row.getAsString("s_contact_id");
			if (sContactId == null) {
				sContactId = "";
			}
			String sOrgCode = row.getAsString("s_orgcode");
			if (sOrgCode == null) {
				sOrgCode = "";
			}
			String sPackageName = row.getAsString("package_name");
			if (sPackageName == null) {
				sPackageName = "";
			}
			// The bandwidth settings are created lazily and shared through AppState.remoteRef. The
			// same check is repeated before the server lookup further down.
			if (AppState.remoteRef == null) {
				AppState.remoteRef = new BandwidthSettings(AppState.getAppContext());
			}
			long raidLimit = AppState.remoteRef.getRaidLimit(sOrgCode);
			// A zero raid limit becomes 1 and a zero reset interval becomes 300000 ms (5 minutes),
			// so the raid throttle below always has usable values.
			if (raidLimit == 0L) {
				raidLimit = 1L;
			}
			long raidResetInterval = AppState.remoteRef.getRaidResetInterval(sOrgCode);
			if (raidResetInterval == 0L) {
				raidResetInterval = 300000L;
			}
			boolean useRaidPref = sharedPref.getBoolean("PREF_USE_RAID", false);
			long resetTime = sharedPref.getLong("PREF_TIME_TO_RESET_RAID_DELI_COUNT", 0L);
			long raidDeliCount = sharedPref.getLong("PREF_RAID_DELI_COUNT", 0L);
			// A reset time of 0 means no reset is pending. Once a set reset time has passed, the
			// raid delivery counter starts again from 0.
			if (resetTime > 0L && resetTime < System.currentTimeMillis()) {
				sharedPref.edit().putLong("PREF_RAID_DELI_COUNT", 0L).apply();
				raidDeliCount = 0L;
			}
			// Raid splitting needs a high-priority row, the PREF_USE_RAID switch, and fewer raid
			// deliveries than the org's limit, all three together.
			boolean canRaid = isHighPriority && useRaidPref && raidDeliCount < raidLimit;
			String sDataService = isLan ? "ws_UploadDownloadLanData_" : "ws_UploadSmallData_";

			String[] techs;
			Boolean[] mustSend;
			String[] raidTechs = new String[0];
			String sMethodName;
			String sServiceName;
			String sTicketColumn;
			boolean useRaid = false;
			// Each tx type fills techs (the order in which techs are tried) and mustSend (whether
			// that slot runs even after an earlier slot succeeded). In raid mode, techs takes the
			// first two raidTechs, and raidTechs itself is passed on as the sequence of per-part
			// techs.
			switch (sTxType) {
				case "sys_req":
					sServiceName = sDataService;
					if (canRaid) {
						useRaid = true;
						if (useGcm) {
							raidTechs = new String[]{"ws", "gcm", "xmpp", "ws"};
							techs = new String[]{raidTechs[0], raidTechs[1]};
							mustSend = new Boolean[]{Boolean.TRUE, Boolean.TRUE};
						} else {
							raidTechs = new String[]{"ws", "xmpp", "ws"};
							techs = new String[]{raidTechs[0], raidTechs[1]};
							mustSend = new Boolean[]{Boolean.TRUE, Boolean.FALSE};
						}
					} else if (resendCount > 1) {
						// A system request resent more than once keeps ws and gcm as mandatory and
						// adds optional ws and xmpp slots as fallbacks.
						techs = new String[]{"ws", "gcm", "ws", "xmpp"};
						mustSend = new Boolean[]{Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE};
					} else {
						techs = new String[]{"ws", "gcm"};
						mustSend = new Boolean[]{Boolean.TRUE, Boolean.TRUE};
					}
					sMethodName = "SYS_REQUEST";
					sTicketColumn = "UserServerTicketId";
					break;
				case "notify_to_server":
					// Uses only the row's own tech list, with every slot mandatory. An empty list
					// tries nothing, so the row gets no result entry.
					techs = new String[techList.size()];
					mustSend = new Boolean[techList.size()];
					for (int k = 0; k < techList.size(); k++) {
						techs[k] = techList.get(k);
						mustSend[k] = Boolean.TRUE;
					}
					sServiceName = "ws_UploadSmallData_";
					sMethodName = "WS_DC_METHOD";
					sTicketColumn = "InTicketId";
					break;
				case "upload":
					sServiceName = sDataService;
					if (canRaid) {
						useRaid = true;
						if (useGcm) {
							raidTechs = new String[]{"gcm", "ws", "xmpp", "ws"};
						} else {
							raidTechs = new String[]{"xmpp", "ws", "ws"};
						}
						techs = new String[]{raidTechs[0], raidTechs[1]};
						mustSend = new Boolean[]{Boolean.TRUE, Boolean.FALSE};
					} else {
						// Without raid, the row's techs come first and two mandatory ws slots
						// follow. For example, list [xmpp] gives [xmpp, ws, ws], all mandatory.
						int count = techList.size() + 2;
						techs = new String[count];
						mustSend = new Boolean[count];
						for (int k = 0; k < techList.size(); k++) {
							techs[k] = techList.get(k);
							mustSend[k] = Boolean.TRUE;
							logDebug("_u0", "genSpiltMsgRoute TX_DATA_UPLOAD CLIENT spec server " + k + " " + techs[k]);
						}
						techs[techList.size()] = "ws";
						mustSend[techList.size()] = Boolean.TRUE;
						techs[techList.size() + 1] = "ws";
						mustSend[techList.size() + 1] = Boolean.TRUE;
						if (AppState.isDebUG) {
							for (int k = 0; k < count; k++) {
								logDebug("_u0", "genSpiltMsgRoute TX_DATA_UPLOAD ACTUAL spec server " + k + " " + techs[k]);
							}
						}
					}
					sMethodName = "UPLOAD_SMALL_DATA_METHOD";
					sTicketColumn = "InTicketId";
					break;
				case "sys_upload":
					sServiceName = sDataService;
					if (canRaid) {
						useRaid = true;
						if (useGcm) {
							raidTechs = new String[]{"ws", "gcm", "xmpp", "ws"};
							techs = new String[]{raidTechs[0], raidTechs[1]};
							mustSend = new Boolean[]{Boolean.TRUE, Boolean.TRUE};
						} else {
							raidTechs = new String[]{"ws", "xmpp", "ws"};
							techs = new String[]{raidTechs[0], raidTechs[1]};
							mustSend = new Boolean[]{Boolean.TRUE, Boolean.FALSE};
						}
					} else {
						techs = new String[]{"ws", "gcm", "ws", "xmpp"};
						mustSend = new Boolean[]{Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE};
					}
					sMethodName = "SYS_UPLOAD_SMALL_DATA_METHOD";
					sTicketColumn = "UserServerTicketId";
					break;
				case "req":
					sServiceName = sDataService;
					if (canRaid) {
						useRaid = true;
						if (useGcm) {
							raidTechs = new String[]{"gcm", "ws", "xmpp", "ws"};
						} else {
							raidTechs = new String[]{"ws", "xmpp", "ws"};
						}
						techs = new String[]{raidTechs[0], raidTechs[1]};
						mustSend = new Boolean[]{Boolean.TRUE, Boolean.FALSE};
					} else {
						// Like upload, but the two appended slots are ws then xmpp. For example,
						// an empty list gives [ws, xmpp].
						int count = techList.size() + 2;
						techs = new String[count];
						mustSend = new Boolean[count];
						for (int k = 0; k < techList.size(); k++) {
							techs[k] = techList.get(k);
							mustSend[k] = Boolean.TRUE;
							logDebug("_u0", "genSpiltMsgRoute TX_DATA_REQ CLIENT spec server " + k + " " + techs[k]);
						}
						techs[techList.size()] = "ws";
						mustSend[techList.size()] = Boolean.TRUE;
						techs[techList.size() + 1] = "xmpp";
						mustSend[techList.size() + 1] = Boolean.TRUE;
						if (AppState.isDebUG) {
							for (int k = 0; k < count; k++) {
								logDebug("_u0", "genSpiltMsgRoute TX_DATA_REQ ACTUAL spec server " + k + " " + techs[k]);
							}
						}
					}
					sMethodName = "REQUEST";
					sTicketColumn = "ReqTicketId";
					break;
				case "error_log":
					if (canRaid) {
						useRaid = true;
						raidTechs = new String[]{"ws", "ws"};
						techs = new String[]{raidTechs[0], raidTechs[1]};
						mustSend = new Boolean[]{Boolean.TRUE, Boolean.FALSE};
					} else {
						// Error logs go only over ws to the log service, unless raid applies.
						techs = new String[]{"ws"};
						mustSend = new Boolean[]{Boolean.TRUE};
					}
					sServiceName = "ws_TingTongLog_";
					sMethodName = "ERRORLOG";
					sTicketColumn = "InTicketId";
					break;
				case "download":
					// Downloads use only the row's tech list, all mandatory, against the download
					// service.
					techs = new String[techList.size()];
					mustSend = new Boolean[techList.size()];
					for (int k = 0; k < techList.size(); k++) {
						techs[k] = techList.get(k);
						mustSend[k] = Boolean.TRUE;
					}
					sServiceName = "ws_DownloadSmallData_";
					sMethodName = "WS_GET_DOWNLOAD_DATA";
					sTicketColumn = "GetDbTicketId";
					break;
				case "file_upload":
					if (canRaid) {
						useRaid = true;
						if (useGcm) {
							raidTechs = new String[]{"gcm", "ws", "xmpp", "ws"};
						} else {
							raidTechs = new String[]{"ws", "xmpp", "ws"};
						}
						techs = new String[]{raidTechs[0], raidTechs[1]};
						mustSend = new Boolean[]{Boolean.TRUE, Boolean.FALSE};
					} else {
						// Without raid, file uploads append xmpp then ws after the row's techs,
						// all mandatory.
						techs = new String[techList.size() + 2];
						mustSend = new Boolean[techList.size() + 2];
						for (int k = 0; k < techList.size(); k++) {
							techs[k] = techList.get(k);
							mustSend[k] = Boolean.TRUE;
						}
						techs[techList.size()] = "xmpp";
						mustSend[techList.size()] = Boolean.TRUE;
						techs[techList.size() + 1] = "ws";
						mustSend[techList.size() + 1] = Boolean.TRUE;
					}
					sServiceName = "ws_FileData_";
					sMethodName = "UPLOAD_FILE_METHOD";
					sTicketColumn = "FileUpTicketId";
					break;
				default:
					// An unknown tx type sends over ws only, with empty method and service names
					// and no ticket column.
					techs = new String[]{"ws"};
					mustSend = new Boolean[]{Boolean.TRUE};
					sMethodName = "";
					sServiceName = "";
					sTicketColumn = null;
					break;
			}
			// A GCM token registration always uses ws plus gcm, both mandatory, whatever the tx
			// type chose. useRaid and raidTechs keep the values set above.
			if ("REGISTER_GCM_TOKEN".equals(sFunction)) {
				techs = new String[]{"ws", "gcm"};
				mustSend = new Boolean[]{Boolean.TRUE, Boolean.TRUE};
			}
			if (AppState.serviceRef == null) {
				AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
			}
			// The ticket id comes from the user profile row, under the column chosen for this tx
			// type. An empty or missing ticket becomes "N/A".
			String sTicketId = AppState.serviceRef
					.findUser(true, "dbUpMsgPrepared.genSplitMsg " + sTabName, 0, sPackageName, null, sCuacc, sOrgCode,
							sContactId)
					.getAsString(sTicketColumn);
			if (sTicketId == null || sTicketId.isEmpty()) {
				sTicketId = "N/A";
			}
			// The server list is looked up under the original org code, which defaults to
			// "csgaccount".
			String sOriginalOrgCode = row.getAsString("original_orgcode");
			if (sOriginalOrgCode == null || sOriginalOrgCode.isEmpty()) {
				sOriginalOrgCode = "csgaccount";
			}
			if (AppState.remoteRef == null) {
				AppState.remoteRef = new BandwidthSettings(AppState.getAppContext());
			}
			// The same server list is shared by every tech tried for this row.
			// insertUpdatePreparedMsg may change its entries when it marks them mandatory.
			ArrayList<ContentValues> servers = AppState.remoteRef.getServerList(true, sServiceName, true, sOriginalOrgCode);
			if (servers.size() > 0) {
				servers.get(0).getAsString("WS_CHANNEL_LIST").isEmpty();
				sRouteList = servers.get(0).getAsString("ROUTE_LIST");
			}
			// The row is split into a header and a data JSON string. Both must parse into
			// non-empty JSON objects, or the row is reported as failed.
			Bundle bundle = MessagePacker.splitHeaderAndData(row, true);
			String sHeader = bundle.getString("header");
			String sData = bundle.getString("data");
			if (sHeader == null || sHeader.length() == 0) {
				cvResult.put("tx_id", sTxId);
				cvResult.put("RESULT_FROM_PREPARING", "fail");
				result.add(cvResult);
				continue;
			}
			if (sData == null || sData.length() == 0) {
				cvResult.put("RESULT_FROM_PREPARING", "fail");
				result.add(cvResult);
				continue;
			}
			JSONObject jsHeader = null;
			JSONObject jsData = null;
			try {
				jsHeader = new JSONObject(sHeader);
				jsData = new JSONObject(sData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsHeader == null || jsHeader.length() == 0 || jsData == null || jsData.length() == 0) {
				cvResult.put("tx_id", sTxId);
				cvResult.put("RESULT_FROM_PREPARING", "fail");
				result.add(cvResult);
				continue;
			}

			boolean prepared = false;
			// gcm and xmpp slots get the small request built by buildGcmRequestValues, and ws and
			// lan_ws slots get the full request from buildWsRequestValues. A tech name outside
			// these four inserts nothing but still runs the mandate check below.
			for (int idx = 0; idx < techs.length; idx++) {
				String sTech = techs[idx];
				// once one tech is prepared, the optional ones are skipped
				if (prepared && !mustSend[idx]) {
					continue;
				}
				if ("gcm".equals(sTech)) {
					ContentValues cvRequest = buildGcmRequestValues("gcm", jsHeader, row, sMethodName);
					if (insertUpdatePreparedMsg(database, tableName, columns, sTargetNumber, mustSend[idx], useRaid,
							raidTechs, sTicketColumn, sTicketId, "gcm", jsData, "", cvRequest, sRouteList, servers, row,
							fromClientApp)) {
						prepared = true;
					}
				}
				if ("ws".equals(sTech)) {
					ContentValues cvRequest = buildWsRequestValues("ws", jsHeader, row, sMethodName);
					if (insertUpdatePreparedMsg(database, tableName, columns, sTargetNumber, mustSend[idx], useRaid,
							raidTechs, sTicketColumn, sTicketId, "ws", jsData, "", cvRequest, sRouteList, servers, row,
							fromClientApp)) {
						prepared = true;
					}
				}
				if ("xmpp".equals(sTech)) {
					ContentValues cvRequest = buildGcmRequestValues("xmpp", jsHeader, row, sMethodName);
					if (insertUpdatePreparedMsg(database, tableName, columns, sTargetNumber, mustSend[idx], useRaid,
							raidTechs, sTicketColumn, sTicketId, "xmpp", jsData, "", cvRequest, sRouteList, servers, row,
							fromClientApp)) {
						prepared = true;
					}
				}
				if ("lan_ws".equals(sTech)) {
					ContentValues cvRequest = buildWsRequestValues("lan_ws", jsHeader, row, sMethodName);
					if (insertUpdatePreparedMsg(database, tableName, columns, sTargetNumber, mustSend[idx], useRaid,
							raidTechs, sTicketColumn, sTicketId, "lan_ws", jsData, "", cvRequest, sRouteList, servers,
							row, fromClientApp)) {
						prepared = true;
					}
				}
				// make sure enough prepared rows of this tx are mandatory, drop the extra optional ones
				List<Integer> optionalIds = new ArrayList<>();
				// Defaults to a parallel count of 2 and 1 mandatory server. The mandate check runs
				// after every tech slot, so rows added by later slots are counted again.
				int parallel = sharedPref.getInt("PREF_NUM_OF_PARALLEL_SERVER", 2);
				int mandate = sharedPref.getInt("PREF_NUM_OF_MANDATE_SERVER", 1);
				String[] txArgs = {sTxId};
				// Counts every prepared row of this tx and sorts them into mandatory rows and the
				// ids of optional rows.
				Cursor cursor = database.query(tableName, null, "tx_id =? ", txArgs, null, null, null);
				int count = 0;
				int mandCount = 0;
				if (cursor != null) {
					count = cursor.getCount();
					if (cursor.moveToFirst()) {
						do {
							ContentValues cv = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursor, cv);
							if ("1".equals(cv.getAsString("target_mandatory"))) {
								mandCount++;
							} else {
								optionalIds.add(cv.getAsInteger("_id"));
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
				if (mandCount < mandate) {
					ContentValues cvMandatory = new ContentValues();
					cvMandatory.put("target_mandatory", "1");
					// When the required mandatory count covers every row (for example, mandate 1
					// with a single row), all rows of the tx are marked mandatory in one update.
					if (mandate >= count) {
						database.update(tableName, cvMandatory, "tx_id =? ", txArgs);
					} else {
						// Otherwise a random choice of optional rows is promoted. For example,
						// mandate 1 with three optional rows shuffles the ids and marks the first
						// one mandatory.
						Collections.shuffle(optionalIds);
						int need = mandate - mandCount;
						for (int k = 0; k < need; k++) {
							database.update(tableName, cvMandatory, "_id =? ",
									new String[]{String.valueOf(optionalIds.get(k).intValue())});
						}
						// Deletes the shuffled optional ids from position parallel onward. With
						// parallel 2 and four optional ids, the ids at positions 2 and 3 are
						// deleted.
						for (; parallel < optionalIds.size(); parallel++) {
							database.delete(tableName, "_id =? ",
									new String[]{String.valueOf(optionalIds.get(parallel).intValue())});
						}
					}
				}
				// Debug only: lists each prepared row of the tx with its target URL and mandatory
				// mark.
				if (AppState.isDebUG) {
					Cursor cursorDump = database.query(tableName, null, "tx_id =? ", txArgs, null, null, null);
					if (cursorDump != null) {
						if (cursorDump.moveToFirst()) {
							int n = 0;
							do {
								ContentValues cv = new ContentValues();
								DatabaseUtils.cursorRowToContentValues(cursorDump, cv);
								String sTab = cv.getAsString("s_common_tabname");
								String sUrl = cv.getAsString("TARGET_UP_ADDRESS_FULL_URL");
								String sMand = "1".equals(cv.getAsString("target_mandatory")) ? "MAND " : " ";
								logDebug("_u0", "genSpiltMsgRoute  spec server " + n + " " + sServiceName + "  " + sTab + " "
										+ sMand + sUrl);
								n++;
							} while (cursorDump.moveToNext());
						}
						cursorDump.close();
					}
					logDebug("_u0", "genSpiltMsgRoute  spec server _________");
				}
			}
			// Reported as succeeded when at least one tech inserted its rows.
			if (prepared) {
				cvResult.put("tx_id", sTxId);
				cvResult.put("tx_type", sTxType);
				cvResult.put("RESULT_FROM_PREPARING", "succ");
				result.add(cvResult);
				// A raid send adds one to the delivery counter and moves the reset deadline one
				// interval past now. With the default 300000 ms, the counter clears five minutes
				// after the latest raid send.
				if (useRaid) {
					sharedPref.edit().putLong("PREF_RAID_DELI_COUNT", raidDeliCount + 1L).apply();
					sharedPref.edit()
							.putLong("PREF_TIME_TO_RESET_RAID_DELI_COUNT", System.currentTimeMillis() + raidResetInterval)
							.apply();
				}
			}
		}
		return result;
	}

	/**
	 * Starts from every field of the header JSON, each as a string, then adds fixed platform and
	 * version fields and the method name from the caller. Null values and "null" texts are
	 * stripped at the end.
	 */
	static ContentValues buildWsRequestValues(String insSendVia, JSONObject jData, ContentValues insCVS, String sInSvID) {
		ContentValues cvDataToDbUpload = jsonToValues(jData);

		cvDataToDbUpload.put("OS", "ANDRIOD");
		cvDataToDbUpload.put("Platform", "ANDRIOD");
		cvDataToDbUpload.put("CLIENT_INFO", insCVS.getAsString("CLIENT_INFO"));
		cvDataToDbUpload.put("AppName", insCVS.getAsString("AppName"));
		cvDataToDbUpload.put("AppVersion", insCVS.getAsString("AppVersion"));
		cvDataToDbUpload.put("AccessKey", "YOUR_ACCESS_KEY");
		cvDataToDbUpload.put("ServiceVersion", "SV20160401");
		cvDataToDbUpload.put("MethodName", sInSvID);
		cvDataToDbUpload.put("MethodVersion", "MV20160401");

		String sOriginalApp = insCVS.getAsString("original_packagename");
		// One original package is given newer method and service version strings.
		if ("com.solverex.epilepsytalk2".equals(sOriginalApp)) {
			cvDataToDbUpload.put("MethodVersion", "MV20160725");
			cvDataToDbUpload.put("ServiceVersion", "SV20160725");
		}

		String hwId;
		// A LAN send uses AppState's LAN variant of the hardware id.
		if ("lan_ws".equals(insSendVia)) {
			hwId = AppState.getHwId(true, AppState.getAppContext());
		} else {
			hwId = AppState.getHwId(false, AppState.getAppContext());
		}
		cvDataToDbUpload.put("MSGING_TECH", insSendVia);
		cvDataToDbUpload.put("Hwid", hwId);
		String android_id = Settings.Secure.getString(AppState.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		cvDataToDbUpload.put("ANDROID_ID", android_id);
		cvDataToDbUpload.put("ENC_ANDROID_ID", android_id);

		cvDataToDbUpload.put("msg_action", insCVS.getAsString("msg_action"));
		cvDataToDbUpload.put("EMode", DefaultValues.defaultValue);
		cvDataToDbUpload.put("s_msg_ver", "msg_ver1");
		// The push token is reread from preferences when the cached label is empty or holds the
		// token-failure marker.
		if (AppState.pendingLabel.isEmpty() || AppState.pendingLabel.equals("?failtogetgcmtoken")) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
			AppState.pendingLabel = sharedPref.getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
		}
		cvDataToDbUpload.put("TOKEN", AppState.pendingLabel);
		cvDataToDbUpload.put("ENC_TOKEN", AppState.pendingLabel);
		return removeNullValues(cvDataToDbUpload);
	}

	/**
	 * Builds the compact request used for gcm and xmpp: the tech, tx_id and msg_action taken from
	 * the header JSON, and the fourth argument stored as MethodName. If a header key is missing,
	 * JSONException stops the filling, and the values put so far are returned.
	 */
	static ContentValues buildGcmRequestValues(String insSendVia, JSONObject jData, ContentValues cvDataSourceRow, String S_Common_Table_Name_Or_Dummy) {
		ContentValues cvDataToDbUpload;
		cvDataToDbUpload = new ContentValues();
		try {
			cvDataToDbUpload.put("MSGING_TECH", insSendVia);
			cvDataToDbUpload.put("tx_id", jData.getString("tx_id"));
			cvDataToDbUpload.put("msg_action", jData.getString("msg_action"));
			cvDataToDbUpload.put("MethodName", S_Common_Table_Name_Or_Dummy);
			cvDataToDbUpload.put("MethodVersion", "MV20160401");
			String sOriginalApp = cvDataSourceRow.getAsString("original_packagename");
			if ("com.solverex.epilepsytalk2".equals(sOriginalApp)) {
				cvDataToDbUpload.put("MethodVersion", "MV20160725");
				cvDataToDbUpload.put("ServiceVersion", "SV20160725");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cvDataToDbUpload;
	}

	/**
	 * SSID and BSSID default to empty. They are filled only when both permission preferences are
	 * set and Wi-Fi is connected with a non-empty SSID, as WifiInfo reports it.
	 */
	static Bundle getWifiInfoBundle(Context context) {
		Bundle result = new Bundle();
		String ssid = "";
		result.putString("SSID", "");
		result.putString("BSSID", "");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isCoarseLocationAllowed = sharedPref.getBoolean("PREF_ACCESS_COARSE_LOCATION_ALLOWED", false);
		boolean isWifiStateAllowed = sharedPref.getBoolean("PREF_ACCESS_WIFI_STATE_ALLOWED", false);
		if (isCoarseLocationAllowed && isWifiStateAllowed) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo;
			WifiManager wifiManager;
			WifiInfo connectionInfo;
			String bssid;
			if (connManager != null && (networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) != null
					&& networkInfo.isConnected()
					&& (wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)) != null
					&& (connectionInfo = wifiManager.getConnectionInfo()) != null
					&& !TextUtils.isEmpty(connectionInfo.getSSID())) {
				ssid = connectionInfo.getSSID();
				if (ssid == null) {
					ssid = "";
				}
				bssid = connectionInfo.getBSSID();
				if (bssid == null) {
					bssid = "";
				}
			} else {
				bssid = "";
			}
			result.putString("SSID", ssid);
			result.putString("BSSID", bssid);
		}
		return result;
	}

	/**
	 * Collects build details, a readable SDK name, the configured XMPP host, and the installer
	 * package. When the installer is unknown or its lookup throws, "SlideLoad" is stored instead.
	 */
	static Bundle getDeviceInfoBundle(Context c) {
		Bundle result = new Bundle();
		result.putString("Build.BRAND", Build.BRAND);
		result.putString("Build.BOARD", Build.BOARD);
		result.putString("Build.MANUFACTURER", Build.MANUFACTURER);
		result.putString("Build.MODEL", Build.MODEL);
		result.putString("Build.VERSION.RELEASE", Build.VERSION.RELEASE);
		int SdkInt = Build.VERSION.SDK_INT;
		result.putString("Build.VERSION.SDK_INT", "API Level " + String.valueOf(SdkInt));
		result.putString("Build.VERSION_CODES", versionCodeName(SdkInt));
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		int iXMPP = sharedPref.getInt("PREF_YOUR_REMOTE_XMPP_INDEX", -1);
		// An XMPP index of -1 means no host was chosen yet, so a waiting text is stored in place
		// of a host.
		result.putString("XMPP_HOSTNAME", iXMPP == -1 ? "Not specified please wait" : SmackConnConfig.getInstance().getHost(iXMPP));

		String myPackageName = c.getPackageName();
		String installer = null;
		try {
			installer = c.getPackageManager().getInstallerPackageName(myPackageName);
		} catch (Exception e) {
		}

		result.putString("SlideLoad", installer == null ? "SlideLoad" : installer);
		return result;

	}

	/**
	 * Scans the public fields of Build.VERSION_CODES and returns the name of the first whose int
	 * value equals sdkInt. For example, 28 gives "P". It returns "" when nothing matches.
	 */
	static String versionCodeName(int sdkInt) {
		for (java.lang.reflect.Field field : Build.VERSION_CODES.class.getFields()) {
			try {
				if (field.getInt(null) == sdkInt) {
					return field.getName();
				}
			} catch (Exception e) {
			}
		}
		return "";
	}

	/**
	 * Hashes the text's bytes in the platform default charset and returns the digest as Base64. It
	 * returns null for null text or an unknown algorithm.
	 */
	private static String hashString(String textToHash, String sHow) {
		if (textToHash == null)
			return null;

		MessageDigest mdSh;
		try {
			mdSh = MessageDigest.getInstance(sHow);
		} catch (java.security.NoSuchAlgorithmException e) {
			return null;
		}

		mdSh.update(textToHash.getBytes());
		byte[] bBin256 = mdSh.digest();
		BigInteger bigInt = new BigInteger(1, bBin256);
		String sHex64 = bigInt.toString(16);
		String sBase64 = Base64.encodeToString(bBin256, Base64.DEFAULT);
		// Base64.DEFAULT ends its output with a newline, which is removed here. A 32-byte SHA-256
		// digest becomes 44 characters.
		sBase64 = new StringBuilder(sBase64).replace(sBase64.lastIndexOf("\n"), sBase64.lastIndexOf("\n") + 1, "").toString();

		return sBase64;

	}

	static String sha256Base64(String textToHash) {

		return hashString(textToHash, "SHA-256");
	}

	static String getCallerMethodName(int depth, boolean allowTopFrames) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Counts from the bottom of the stack: depth 0 is the thread's outermost frame. For
		// example, with 20 frames, depth 0 reads index 19.
		int index = stackTrace.length - 1 - depth;
		// Unless allowTopFrames is set, the three innermost entries are refused; these include
		// getStackTrace and this method.
		if (!allowTopFrames && index < 3) {
			return "";
		}
		if (index < 0) {
			return "";
		}
		String methodName = stackTrace[index].getMethodName();
		// Frames of putTingTongLogStr are returned as empty text.
		return !methodName.equals("putTingTongLogStr") ? methodName : "";
	}

	/**
	 * Reads the stored data for a tx id, from the LAN store or from the upload part store. When
	 * inEraseData is set, it also removes the id from the tx_id_index set. It returns null when
	 * the id is absent or the store throws.
	 */
	private String takeStoredMessage(boolean isLan, final Context context, final String sGotMsgName, final String sTxIDRaid, final boolean inEraseData) {
		if (isMsgListed(context, sGotMsgName) == false) {
			return null;
		}
		String sResultFromShare = null;
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences("tx_id_index", Context.MODE_PRIVATE);

		// The set returned by SharedPreferences must not be changed in place, so a copy is edited
		// and written back.
		Set<String> set = new HashSet<>(pref.getStringSet(sGotMsgName, new HashSet<String>()));
		if (set.contains(sTxIDRaid)) {
			try {
				if (isLan) {
					sResultFromShare = new DownloadPartReset(context).getPartData(sGotMsgName, sTxIDRaid, "", inEraseData);
				} else {
					sResultFromShare = new PartUploadTempDb(context).getPartData(sGotMsgName, sTxIDRaid, "", inEraseData);
				}

				if (inEraseData) {
					set.remove(sTxIDRaid);
					SharedPreferences.Editor editor = pref.edit();
					editor.remove(sGotMsgName);
					editor.putStringSet(sGotMsgName, set);
					editor.apply();
				}
			} catch (Exception e) {
			}
		}
		return sResultFromShare;

	}

	/**
	 * Cuts sData into fixed-size chunks for the tech. For example, gcm with 4500 characters gives
	 * parts of 2000, 2000 and 500. A null tech is logged and handled like an unknown tech, which
	 * returns an empty list.
	 */
	static ArrayList<String> splitParts(Context context, String insSendVia, String sData) {
		ArrayList<String> result = new ArrayList<>();
		String sTech;
		if (insSendVia == null) {
			new AccountSyncHelper().writeTeamLog(false, context, true, "gcm_team_1", " alex __u0 insSendVia == null 2", "", true, 0L, null, "", -9, -9);
			sTech = "";
		} else {
			sTech = insSendVia;
		}
		int partSize;
		switch (sTech) {
			case "lan_ws":
				partSize = 10000000;
				break;
			case "ws":
				partSize = 2000000;
				break;
			case "gcm":
				partSize = 2000;
				break;
			case "xmpp":
			case "smack":
				partSize = XmppSettings.partSize;
				break;
			default:
				partSize = 0;
				break;
		}
		if (sData != null && partSize > 0) {
			if (sData.length() > partSize) {
				int partCount = sData.length() / partSize;
				for (int k = 0; k < partCount; k++) {
					result.add(sData.substring(k * partSize, (k + 1) * partSize));
				}
				result.add(sData.substring(partCount * partSize));
			} else {
				result.add(sData);
			}
		}
		return result;
	}

	/**
	 * Fills parts, partTechs and partLengths under keys 0, 1, 2 and so on, all using one tech.
	 * Null data, a null tech or an unknown tech adds nothing, which leaves the caller with no rows
	 * to insert.
	 */
	private static void splitSourceData(String sTabName, Context context, String sTech, String sData,
			SparseArray<String> parts, SparseArray<String> partTechs, SparseArray<Integer> partLengths) {
		if (sData == null) {
			return;
		}
		if (sTech == null) {
			new AccountSyncHelper().writeTeamLog(false, context, true, "gcm_team_1", " alex __u0 insSendVia == null 2", "", true, 0L, null, "", -9, -9);
			return;
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		boolean isTestXmppPartSize = sharedPref.getBoolean("PREF_TEST_XMPP_PART_SIZE", false);
		int partSize;
		switch (sTech) {
			case "lan_ws":
				partSize = 10000000;
				break;
			case "ws":
				partSize = 2000000;
				break;
			case "gcm":
				partSize = 3000;
				break;
			case "xmpp":
			case "smack":
				partSize = 179000;
				// The PREF_TEST_XMPP_PART_SIZE preference shrinks xmpp parts from 179000 to 9000
				// characters.
				if (isTestXmppPartSize) {
					partSize = 9000;
				}
				break;
			default:
				partSize = 0;
				break;
		}
		if (partSize == 0) {
			return;
		}
		// Data shorter than one part size is stored whole as part 0. Data exactly one part long
		// takes the loop below and also yields a single part.
		if (partSize > sData.length()) {
			parts.put(0, sData);
			partTechs.put(0, sTech);
			partLengths.put(0, sData.length());
			return;
		}
		// Example: gcm with 7000 characters gives partCount 2, fullLength 6000 and rest 1000, so
		// the parts are 3000, 3000 and 1000.
		int partCount = sData.length() / partSize;
		int fullLength = partCount * partSize;
		int rest = fullLength < sData.length() ? sData.length() - fullLength : 0;
		int offset = 0;
		for (int k = 0; k < partCount; k++) {
			int end = offset + partSize;
			parts.put(k, sData.substring(offset, end));
			partTechs.put(k, sTech);
			partLengths.put(k, partSize);
			offset = end;
		}
		if (rest > 0) {
			parts.put(partCount, sData.substring(offset, offset + rest));
			partTechs.put(partCount, sTech);
			partLengths.put(partCount, rest);
		}
	}

	// Splits the data over several techs with random part sizes
	private static void splitSourceDataRaid(String sTabName, Context context, String[] techs, String sTech, String sData,
			SparseArray<String> parts, SparseArray<String> partTechs, SparseArray<Integer> partLengths) {
		// Assigns each raid slot a random length for its tech, then extends or trims the slot list
		// so the lengths add up to the whole payload. Extra slots reuse the largest tech seen.
		String[] finalTechs = techs;
		if (sData == null) {
			return;
		}
		if (sTech == null) {
			new AccountSyncHelper().writeTeamLog(false, context, true, "gcm_team_1", " alex __u0 insSendVia == null 2", "", true, 0L, null, "", -9, -9);
			return;
		}
		int length = techs.length;
		Integer[] lengths = new Integer[length];
		String sLargestTech = "";
		int largestLength = 0;
		int total = 0;
		for (int k = 0; k < techs.length; k++) {
			int partLength;
			// Random sizes: gcm lies in [-1000, 3000) and anything below 500 becomes 1000. xmpp
			// lies in [-1000, 179000) and anything below 60000 becomes 90000. lan_ws and other
			// techs take their maximum size minus the data length.
			switch (techs[k]) {
				case "gcm":
					partLength = (int) (Math.random() * 4000.0) - 1000;
					if (partLength < 500) {
						partLength = 1000;
					}
					if (largestLength < partLength) {
						largestLength = partLength;
						sLargestTech = "gcm";
					}
					break;
				case "xmpp":
				case "smack":
					partLength = (int) (Math.random() * 180000.0) - 1000;
					if (partLength < 60000) {
						partLength = 90000;
					}
					if (largestLength < partLength) {
						largestLength = partLength;
						sLargestTech = "xmpp";
					}
					break;
				case "lan_ws":
					partLength = 10000000 - sData.length();
					if (largestLength < partLength) {
						sLargestTech = "lan_ws";
						largestLength = partLength;
					}
					break;
				default:
					partLength = 2000000 - sData.length();
					if (largestLength < partLength) {
						largestLength = partLength;
						sLargestTech = "ws";
					}
					break;
			}
			// A slot that would pass the end gets only the remaining characters, and the loop
			// stops once the data is covered. Slots not reached stay null.
			if (total + partLength > sData.length()) {
				int rest = sData.length() - total;
				lengths[k] = rest;
				total += rest;
			} else {
				lengths[k] = partLength;
				total += partLength;
			}
			if (total >= sData.length()) {
				break;
			}
		}
		// If the counted total stayed 0, the first slot's length and tech are used as the total
		// and the largest.
		if (total == 0) {
			total = lengths[0];
			largestLength = lengths[0];
			sLargestTech = techs[0];
		}
		// When the slots claim more than the data, each length is scaled by the ratio, and
		// rounding loss is added to the last slot.
		if (sData.length() < total) {
			double ratio = sData.length() * 1.0 / total;
			int sum = 0;
			for (int k = 0; k < length; k++) {
				lengths[k] = (int) (lengths[k].intValue() * ratio);
				sum += lengths[k].intValue();
			}
			if (sData.length() > sum) {
				if (length == 0) {
					new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", " Alex ????? iArrFinalRaidLen.length==0", "", true, 0L, null, "", -999, 0);
				} else {
					lengths[length - 1] = lengths[length - 1].intValue() + (sData.length() - sum);
				}
			}
		} else if (sData.length() > total) {
			int sum = 0;
			for (int k = 0; k < length; k++) {
				Integer partLength = lengths[k];
				logDebug("_u0", "dump getSplitSourceData2Raid " + sTech + " Len:" + partLength + " length:" + sData.length());
				sum += partLength.intValue();
			}
			int extraParts = 0;
			if (sData.length() > sum) {
				do {
					extraParts++;
					sum += largestLength;
				} while (sum < sData.length());
			}
			int overflow = sData.length() < sum ? sum - sData.length() : 0;
			if (extraParts > 0) {
				int newLength = length + extraParts;
				finalTechs = new String[newLength];
				Integer[] newLengths = new Integer[newLength];
				for (int k = 0; k < newLength; k++) {
					if (k < techs.length) {
						finalTechs[k] = techs[k];
						newLengths[k] = lengths[k];
					} else {
						finalTechs[k] = sLargestTech;
						newLengths[k] = largestLength;
					}
				}
				lengths = newLengths;
			}
			if (overflow > 0) {
				finalTechs[lengths.length - 1] = sLargestTech;
				lengths[lengths.length - 1] = lengths[lengths.length - 1].intValue() - overflow;
			}
		}
		int offset = 0;
		// Cuts the substrings in slot order and stops at the first null slot, which is a slot the
		// coverage loop never reached.
		for (int k = 0; k < lengths.length; k++) {
			Integer partLength = lengths[k];
			if (partLength == null) {
				break;
			}
			parts.put(k, sData.substring(offset, partLength.intValue() + offset));
			partTechs.put(k, finalTechs[k]);
			partLengths.put(k, lengths[k]);
			offset += partLength.intValue();
		}
		if (offset != sData.length()) {
			logDebug("_u0", "dump getSplitSourceData2 " + sTech + " Tab:" + sTabName + " TotalPart:" + parts.size() + " length:" + sData.length());
		}
	}

	/**
	 * Only the "all_Got" message name is checked, and its data is read from the LAN store.
	 */
	private String takeGotMessage(Context context, String sTxId, boolean inEraseData) {
		if (sTxId == null) {
			return null;
		}
		if (hasTxId(context, "all_Got", sTxId)) {
			return takeStoredMessage(true, context, "all_Got", sTxId, inEraseData);
		}
		return null;
	}

	// Inserts one prepared row per target server and part into the upload table
	private static boolean insertUpdatePreparedMsg(SQLiteDatabase database, String tableName, ArrayList<String> columns,
			String sTargetNumber, boolean isMandatory, boolean useRaid, String[] raidTechs, String sTicketColumn,
			String sTicketId, String sTech, JSONObject jsData, String sExtra, ContentValues cvRequest, String sRouteList,
			ArrayList<ContentValues> servers, ContentValues row, boolean fromClientApp) {
		// Produces one row per target and per payload part. It returns false when no target
		// matches the tech, so the caller can try its next tech.
		_MyService.setLastCaller("insertUpdatePreparedMsg");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		// The request values take priority. The source row only fills keys that are missing, or
		// hold "null" or ".Null.", in the request.
		ContentValues cvMsg = mergeValues(new ContentValues(cvRequest), row);
		String sTabName = cvMsg.getAsString("s_common_tabname");
		String sFunction = cvMsg.getAsString("s_function");
		// For system tables, a SIGN_UP or SIGN_IN function sets the pulse flag so the token is
		// sent to the server. When s_function is empty, it is read from the nested JSON in
		// _plain_app_upload_field under the table's name.
		if (AppState.isSystemTable(sTabName, true)) {
			cvMsg.put("SEND_TOKEN_B4_CANCEL", "0");
			if (sFunction != null && !sFunction.isEmpty()) {
				if ("SIGN_UP".equalsIgnoreCase(sFunction)) {
					sharedPref.edit().putBoolean("PREF_PULSE_SEND_TOKEN_TO_SERVER", true).apply();
				} else if ("SIGN_IN".equalsIgnoreCase(sFunction)) {
					sharedPref.edit().putBoolean("PREF_PULSE_SEND_TOKEN_TO_SERVER", true).apply();
				}
			} else {
				String sPlainUpload = cvMsg.getAsString("_plain_app_upload_field");
				if (sPlainUpload != null && !sPlainUpload.isEmpty()) {
					try {
						String sTableJson = new JSONObject(sPlainUpload).getString(sTabName);
						String sInnerFunction = new JSONObject(sTableJson).getString("s_function");
						if ("SIGN_UP".equalsIgnoreCase(sInnerFunction)) {
							sharedPref.edit().putBoolean("PREF_PULSE_SEND_TOKEN_TO_SERVER", true).apply();
						} else if ("SIGN_IN".equalsIgnoreCase(sInnerFunction)) {
							sharedPref.edit().putBoolean("PREF_PULSE_SEND_TOKEN_TO_SERVER", true).apply();
						}
						if (!sInnerFunction.isEmpty()) {
							cvMsg.put("s_function", sInnerFunction);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		String[] raidParts = new String[0];
		String[] raidSource = raidTechs;
		boolean isRaid = raidTechs.length > 0;
		// Raid techs are ignored unless the caller chose raid for this row.
		if (!useRaid) {
			if (isRaid) {
				logDebug("_u0", "splitxxP genSplitMsg use new upload insertUpdatePreparedMsg  WHYYYYYY bUseRaidTx==true");
			}
			raidSource = new String[0];
			isRaid = false;
		}
		String sPayload = jsData.toString();
		if (isRaid) {
			cvMsg.put("s_use_raid", "1");
			if (raidSource.length > 0) {
				int partCount = raidSource.length;
				// Sets the part count: a random value from 0 to 99 divisible by 4 (for example 20)
				// gives 4 parts, else one divisible by 3 (for example 9) gives 3, else the raid
				// tech count is kept, with a minimum of 2.
				int random = (int) (Math.random() * 100.0);
				if (random % 4 == 0) {
					partCount = 4;
				} else if (random % 3 == 0) {
					partCount = 3;
				}
				if (partCount < 2) {
					partCount = 2;
				}
				raidParts = new String[partCount];
				// Slots past the raid tech list repeat its last tech. For example, [xmpp, ws, ws]
				// with 4 parts gives [xmpp, ws, ws, ws].
				for (int k = 0; k < partCount; k++) {
					if (k < raidSource.length) {
						raidParts[k] = raidSource[k];
					} else {
						raidParts[k] = raidSource[raidSource.length - 1];
					}
				}
			}
		}
		// Internal upload fields are removed so they never reach the prepared rows.
		cvMsg.remove("_plain_app_upload_field");
		cvMsg.remove("_s_jdata");
		String sTxId = cvMsg.getAsString("tx_id");
		String sCommonTabName = cvMsg.getAsString("s_common_tabname");
		int repeatLapse;
		// doc_control_log rows repeat every 60000 ms. That lapse also replaces the per-part resend
		// spacing computed below.
		if ("doc_control_log".equals(sCommonTabName)) {
			cvMsg.put("LAPS_TIME_TO_REPEAT", Integer.valueOf(60000));
			repeatLapse = 60000;
		} else {
			repeatLapse = 0;
		}
		String sQuestNum = row.getAsString("s_quest_num");
		if (sQuestNum == null) {
			sQuestNum = "";
		}
		String sWaitForTabName = row.getAsString("wait_for_tabname");
		if (sWaitForTabName == null) {
			sWaitForTabName = "";
		}
		// A row that waits for a reply table or has a question number is recorded through
		// ResponseStats.
		if (!sWaitForTabName.isEmpty() || !sQuestNum.isEmpty()) {
			new ResponseStats(AppState.getAppContext()).saveRequest(sCommonTabName, sWaitForTabName, sQuestNum, row);
		}
		String sOriginalPackage = row.getAsString("original_packagename");
		String sOriginalOrgCode = row.getAsString("original_orgcode");
		String sOriginalCuacc = row.getAsString("original_cuacc");
		String sOriginalContactId = row.getAsString("original_contact_id");
		if (sOriginalPackage != null) {
			cvMsg.put("original_packagename", sOriginalPackage);
		}
		if (sOriginalOrgCode != null) {
			cvMsg.put("original_orgcode", sOriginalOrgCode);
		}
		if (sOriginalCuacc != null) {
			cvMsg.put("original_cuacc", sOriginalCuacc);
		}
		if (sOriginalContactId != null) {
			cvMsg.put("original_contact_id", sOriginalContactId);
		}
		// Each part row records the source row's _id as HEAD_ROW_ID. The _id itself is removed
		// further down so the insert gets a new id.
		String sHeadRowId = row.getAsString("_id");
		ArrayList<ContentValues> targets = new ArrayList<>();
		String sFullUrl = row.getAsString("TARGET_UP_ADDRESS_FULL_URL");
		String sHostname = row.getAsString("target_url_hostname");
		// A full URL in the row makes it the only target: mandatory, channel _main, tech ws or
		// lan_ws. The server list is then skipped.
		if (sFullUrl != null && !sFullUrl.isEmpty()) {
			ContentValues cvTarget = new ContentValues();
			cvTarget.put("TARGET_UP_ADDRESS_FULL_URL", sFullUrl);
			cvTarget.put("target_url_hostname", sHostname);
			cvTarget.put("target_mandatory", "1");
			cvTarget.put("ws_channel", "_main");
			cvTarget.put("msging_brand", "");
			cvTarget.put("ROUTE_TO_SERVER", "");
			if ("lan_ws".equals(sTech)) {
				cvTarget.put("MSGING_TECH", "lan_ws");
				cvTarget.put("MSG_TECH_LIST", "lan_ws");
			} else {
				cvTarget.put("MSGING_TECH", "ws");
				cvTarget.put("MSG_TECH_LIST", "ws");
			}
			targets.add(cvTarget);
		}
		if (targets.size() == 0) {
			for (int k = 0; k < servers.size(); k++) {
				ContentValues cvServer = servers.get(k);
				String sServerTech = cvServer.getAsString("MSGING_TECH");
				// Only servers of the same tech are used. An optional server becomes mandatory
				// when its TARGET_OR_MANDATORY_FOR_THIS_NUMBER equals the random target number.
				// The change is made on the shared list entry, so it stays for later techs of the
				// same row.
				if (sTech.equals(sServerTech)) {
					if (!"1".equals(cvServer.getAsString("target_mandatory"))) {
						if (!sTargetNumber.isEmpty()) {
							String sForNumber = cvServer.getAsString("TARGET_OR_MANDATORY_FOR_THIS_NUMBER");
							if (!sForNumber.isEmpty()) {
								if (sTargetNumber.equals(sForNumber)) {
									cvServer.put("target_mandatory", "1");
									logDebug("_u0", sTxId + " " + sServerTech + " phase 2 TARGET_OR_MANDATORY_FOR_THIS_NUMBER " + sForNumber);
								} else {
									logDebug("_u0", sTxId + " " + sServerTech + " phase 2 TARGET_OR_MANDATORY_FOR_THIS_NUMBER need "
											+ sTargetNumber + " but org has " + sForNumber);
								}
							} else {
								logDebug("_u0", sTxId + " " + sServerTech + " phase 2 CSCONNECT not specify TARGET_OR_MANDATORY_FOR_THIS_NUMBER ");
							}
						}
					} else {
						logDebug("_u0", sTxId + " " + sServerTech + " phase 2 already MANDATED TARGET_OR_MANDATORY_FOR_THIS_NUMBER");
					}
					targets.add(cvServer);
				}
			}
		}
		if (targets.size() == 0) {
			return false;
		}
		int targetIndex = 0;
		int raidIndex = 0;
		boolean isSuccess = true;
		for (ContentValues cvTarget : targets) {
			String sRouteToServer = cvTarget.getAsString("ROUTE_TO_SERVER");
			String sTargetHost = cvTarget.getAsString("target_url_hostname");
			// A target already holding a row for this tx id, tech and host is skipped, so repeated
			// preparation adds no duplicates and does not clear the success result.
			if (DatabaseUtils.queryNumEntries(database, tableName, "tx_id =? AND MSGING_TECH =? AND target_url_hostname =? ",
					new String[]{sTxId, sTech, sTargetHost}) > 0L) {
				continue;
			}
			cvMsg.put("MSG_CANCELED", "0");
			cvMsg.put("MSG_CANCEL_CAUSE", "");
			cvMsg.put("s_msg_ver", "msg_ver1");
			cvMsg.put("ROUTE_TO_SERVER", sRouteToServer.trim());
			// The target's mandatory flag is copied, but gcm rows are always mandatory, and so are
			// ws rows in debug builds.
			cvMsg.put("target_mandatory", cvTarget.getAsString("target_mandatory"));
			if (AppState.isDebUG && "ws".equals(sTech)) {
				cvMsg.put("target_mandatory", "1");
			}
			if ("gcm".equals(sTech)) {
				cvMsg.put("target_mandatory", "1");
			}
			String sTxType = cvMsg.getAsString("tx_type");
			boolean isRequest = "sys_req".equals(sTxType) || "req".equals(sTxType);
			int resendDelay;
			// Without a repeat lapse, requests space their parts by targetIndex × 300 ms and other
			// types by targetIndex × 300 + 2000 ms. For example, the third target (index 2) of an
			// upload gets 2600 ms.
			if (repeatLapse == 0) {
				if (isRequest) {
					resendDelay = targetIndex * 300;
				} else {
					resendDelay = targetIndex * 300 + 2000;
				}
			} else {
				resendDelay = repeatLapse;
			}
			targetIndex++;
			// Each raid target gets its own id, made of the current time and a running index.
			if (isRaid) {
				cvMsg.put("s_raid_txid", System.currentTimeMillis() + "-" + raidIndex);
				raidIndex++;
			} else {
				cvMsg.put("s_raid_txid", "");
			}
			String sChannel = cvTarget.getAsString("target_url_channel");
			cvMsg.put("target_ws_role", cvTarget.getAsString("target_ws_role"));
			cvMsg.put("ws_channel", sChannel);
			cvMsg.put("target_url_hostname", sTargetHost);
			cvMsg.put("msging_brand", cvTarget.getAsString("msging_brand"));
			String sTargetTech = cvTarget.getAsString("MSGING_TECH");
			cvMsg.put("MSGING_TECH", sTargetTech);
			cvMsg.put("TARGET_UP_ADDRESS_FULL_URL", cvTarget.getAsString("TARGET_UP_ADDRESS_FULL_URL"));
			cvMsg.put("target_url_hostname", sTargetHost);
			cvMsg.put("TICKET_COLUMN_NAME", sTicketColumn);
			cvMsg.put("TicketId", sTicketId);
			cvMsg.put("enc_TicketId", cvTarget.getAsString("enc_TicketId"));
			cvMsg.put("Checksum", cvTarget.getAsString("Checksum"));
			if ("lan_ws".equals(sTech)) {
				cvMsg.put("target_is_ws_lan_server", "1");
			} else {
				cvMsg.put("target_is_ws_lan_server", "0");
			}
			cvMsg.put("lan_real_server_ip", cvTarget.getAsString("lan_real_server_ip"));
			cvMsg.put("lan_vpn_server_ip", cvTarget.getAsString("lan_vpn_server_ip"));
			// Requests are cancelled after 60 s and other types after 120 s. The debug window is
			// 120 s for both.
			if (isRequest) {
				cvMsg.put("TIME_TO_END_DEBUG", Long.valueOf(System.currentTimeMillis() + 120000L));
				cvMsg.put("TIME_TO_CANCEL", Long.valueOf(System.currentTimeMillis() + 60000L));
			} else {
				cvMsg.put("TIME_TO_END_DEBUG", Long.valueOf(System.currentTimeMillis() + 120000L));
				cvMsg.put("TIME_TO_CANCEL", Long.valueOf(System.currentTimeMillis() + 120000L));
			}
			cvMsg.put("tx_id", sTxId);
			cvMsg.remove("app_data");
			cvMsg.remove("_id");
			// For ws and xmpp targets with an org public key, the payload is RSA-encrypted before
			// splitting. On failure the plain payload is kept. Each target starts from the plain
			// payload.
			String sTargetPayload = sPayload;
			if ("ws".equals(sTargetTech) || "xmpp".equals(sTargetTech)) {
				String sOrgPubKey = cvTarget.getAsString("org_pub_k");
				if (sOrgPubKey != null && !sOrgPubKey.isEmpty()) {
					try {
						String sEncrypted = RsaHelper.encrypt(sPayload, RsaHelper.getPublicKey(sOrgPubKey));
						if (sEncrypted != null) {
							sTargetPayload = sEncrypted;
						}
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}
				}
			}
			SparseArray<String> parts = new SparseArray<>();
			SparseArray<String> partTechs = new SparseArray<>();
			SparseArray<Integer> partLengths = new SparseArray<>();
			// Raid slots give parts of mixed techs and random sizes; otherwise the payload is cut
			// into fixed sizes for the single tech.
			if (raidParts.length > 0) {
				splitSourceDataRaid(sTabName, AppState.getAppContext(), raidParts, sTech, sTargetPayload, parts, partTechs, partLengths);
			} else {
				splitSourceData(sTabName, AppState.getAppContext(), sTech, sTargetPayload, parts, partTechs, partLengths);
			}
			if (isRaid) {
				for (int k = 0; k < partLengths.size(); k++) {
					String sPart = parts.get(k);
					String sPartTech = partTechs.get(k);
					Integer partLength = partLengths.get(k);
					int previewLength = 100;
					if (100 > sPart.length()) {
						previewLength = sPart.length() - 1;
					}
					logDebug("_u0", "splitxxP3 RAID PREPARED  SUCCESS " + k + " " + partLength + " " + sPartTech + " "
							+ sPart.substring(0, previewLength));
				}
			}
			int totalParts = parts.size();
			if ("ws".equals(sTech) && totalParts > 1) {
				logDebug("_u0", "insertUpdatePreparedMsg iTotalPart " + totalParts + sTabName);
			}
			cvMsg.put("HEAD_ROW_ID", sHeadRowId);
			if (fromClientApp) {
				cvMsg.put("MSG_FROM_CLINT_APP", "1");
			}
			int partNum = 0;
			// Each part becomes its own row, carrying the part's tech, a 0-based s_part_num and
			// the total count. MSG_TOP_LEVEL is rebuilt from the current values for every part.
			while (partNum < totalParts) {
				String sPart = parts.get(partNum);
				cvMsg.put("MSGING_TECH", partTechs.get(partNum));
				cvMsg.put("s_part_num", String.valueOf(partNum));
				cvMsg.put("s_total_part", String.valueOf(parts.size()));
				cvMsg.put("app_data", sPart);
				long currentTimeMillis = System.currentTimeMillis();
				cvMsg.put("s_create_timestamp", Long.valueOf(currentTimeMillis));
				// Example: with 2600 ms spacing, part 3 is due at now + 7800 ms, while part 0 is
				// due at once.
				cvMsg.put("TIME_TO_RESEND", Long.valueOf(currentTimeMillis + partNum * resendDelay));
				JSONObject jsTopLevel = valuesToJson(MessagePacker.buildTopLevel(cvMsg, true));
				cvMsg.put("MSG_TOP_LEVEL", jsTopLevel.toString());
				if ("xmpp".equals(sTargetTech)) {
					logDebug("_u0", "getUnPrepareMsg insertUpdatePreparedMsg PREPARED  SUCCESS XMPP " + sTabName);
				}
				if ("ws".equals(sTargetTech)) {
					logDebug("_u0", "getUnPrepareMsg insertUpdatePreparedMsg MANDATED PREPARED  SUCCESS REMOTE WS " + sTargetHost);
				}
				long insertedId;
				String sOrgCode;
				try {
					// filterValues drops keys that are not table columns. An insert that throws
					// marks the call failed and stops the remaining parts of this target, and the
					// loop moves on to the next target.
					insertedId = database.insertOrThrow(tableName, null, filterValues(columns, cvMsg));
					sOrgCode = cvTarget.getAsString("s_orgcode");
				} catch (Exception e) {
					isSuccess = false;
					break;
				}
				if (insertedId > 0L) {
					try {
						if ("sys_req".equals(sTxType)) {
							logDebug("_u0", "getUnPrepareMsg insertUpdatePreparedMsg PREPARED  SUCCESS " + sTabName + " route "
									+ sOrgCode + " " + sRouteToServer + " behave of " + sOriginalOrgCode + " " + sTxId
									+ " partnum " + partNum);
						}
						Bundle bundle = removeEmptyBundleValues(jsonObjectToBundle(jsTopLevel));
						bundle.putString("app_data", cvMsg.getAsString("app_data"));
						bundle.getString("s_function");
						AppState.isSystemTable(sCommonTabName, true);
						partNum++;
						continue;
					} catch (Exception e) {
					}
				} else {
					try {
						logDebug("_u0", "getUnPrepareMsg insertUpdatePreparedMsg PREPARED FAIL  " + sTabName + " route " + sOrgCode
								+ " " + sRouteToServer + " behave of " + sOriginalOrgCode + " " + sTxId + " partnum " + partNum);
					} catch (Exception e) {
					}
				}
				isSuccess = false;
				break;
			}
		}
		// True unless some insert failed. A call whose targets were all skipped as existing also
		// returns true.
		return isSuccess;
	}

	/**
	 * Sets both the completed flag and the part flag for downloads.
	 */
	static void markDownloadCompleted() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		sharedPref.edit().putBoolean("PREF_HAS_DOWN_COMPLETED", true).apply();
		sharedPref.edit().putBoolean("PREF_HAS_DOWN_PART", true).apply();
	}

	/**
	 * Keeps the base value for every key, except where it is missing or reads "null" or ".Null."
	 * in any case; those keys take the source value when the source has a real one. Example: base
	 * {a:"null"} with source {a:"x", b:"y"} gives {a:"x", b:"y"}.
	 */
	static ContentValues mergeValues(ContentValues contentValues, ContentValues cvSource) {
		ContentValues cvResult = new ContentValues(contentValues);
		Set<String> keySet = cvSource.keySet();
		for (String key : keySet) {
			String sValueOfKeyOfRowBase = cvResult.getAsString(key);
			if (sValueOfKeyOfRowBase == null || sValueOfKeyOfRowBase.equalsIgnoreCase("null") || sValueOfKeyOfRowBase.equalsIgnoreCase(".Null.")) {
				String sValueOfKeyOfRowSource = cvSource.getAsString(key);
				if (sValueOfKeyOfRowSource != null && !sValueOfKeyOfRowSource.equalsIgnoreCase("null") && !sValueOfKeyOfRowSource.equalsIgnoreCase(".Null.")) {
					cvResult.put(key, sValueOfKeyOfRowSource);
				}
			}
		}
		return cvResult;
	}

	/**
	 * Copies the cursor's current row, without moving the cursor, and strips null values. _id is
	 * removed unless isIncludeID is set. A null cursor gives empty values.
	 */
	static ContentValues cursorToValues(Cursor cur, boolean isIncludeID) {
		ContentValues one_entry_cv = new ContentValues();
		if (cur == null) {
			return one_entry_cv;
		}
		DatabaseUtils.cursorRowToContentValues(cur, one_entry_cv);

		one_entry_cv = removeNullValues(one_entry_cv);
		if (isIncludeID == false) {
			one_entry_cv.remove("_id");
		}
		return one_entry_cv;
	}

	private String formatDate(Date dateToFormat, Integer var_iTimeStampModeFor12_CE, Integer format2021BuddhaDate) {
		TimeZone tz_Default = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTimeZone();
		DateFormat formatted_date;
		boolean bYearFirstFor_CE_CV;
		// Pattern choice: null uses the instance pattern, 2 gives yyyy-MM-dd, 6 gives
		// yyyy-MM-dd:HH:mm:ss, and every other mode gives dd-MM-yyyy.
		if (var_iTimeStampModeFor12_CE == null) {
			formatted_date = new SimpleDateFormat(dateFormat, Locale.US);
			bYearFirstFor_CE_CV = dateFormat.substring(0, 1).equalsIgnoreCase("y");
		} else if (var_iTimeStampModeFor12_CE == 2) {
			formatted_date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			bYearFirstFor_CE_CV = true;
		} else if (var_iTimeStampModeFor12_CE != 6) {
			formatted_date = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
			bYearFirstFor_CE_CV = false;
		} else {
			formatted_date = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss", Locale.US);
			bYearFirstFor_CE_CV = true;
		}
		// An explicit era argument overrides the instance default in bool4Date.
		int buddhaDateMode = format2021BuddhaDate == null ? bool4Date : format2021BuddhaDate;
		formatted_date.setTimeZone(tz_Default);
		String s_from_CE_to_2021_Buddhist = formatted_date.format(dateToFormat);

		// convert the year to the Buddhist era
		if (buddhaDateMode == 1) {
			// Year-first output has its first four characters replaced. Day-first output keeps its
			// first six characters followed by the new year. For example, "05-03-2021" becomes
			// "05-03-2564".
			if (bYearFirstFor_CE_CV) {
				s_from_CE_to_2021_Buddhist = String.valueOf(Integer.valueOf(s_from_CE_to_2021_Buddhist.substring(0, 4)) + 543)
						+ s_from_CE_to_2021_Buddhist.substring(4);
			} else {
				String sBuddhistYear = String.valueOf(Integer.valueOf(s_from_CE_to_2021_Buddhist.substring(6, 10)) + 543);
				s_from_CE_to_2021_Buddhist = s_from_CE_to_2021_Buddhist.substring(0, 6) + sBuddhistYear;
			}
		}
		return s_from_CE_to_2021_Buddhist;
	}

	/**
	 * Reports an emulator when the brand is Genymotion or google, the brand or fingerprint
	 * contains "generic", or the manufacturer contains "unknown". Any single match is enough.
	 */
	static boolean isEmulator(Context c) {
		String sString = android.os.Build.BRAND;

		if (sString.toLowerCase().equalsIgnoreCase("Genymotion")) {
			return true;
		}
		if (sString.toLowerCase().equalsIgnoreCase("google")) {
			return true;
		}
		if (sString.toLowerCase().contains("generic")) {
			return true;
		}
		if (Build.FINGERPRINT.toLowerCase().contains("generic")) {
			return true;
		}
		if (Build.MANUFACTURER.toLowerCase().contains("unknown")) {
			return true;
		}

		return false;
	}

	static void refreshGcmToken(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		boolean isGcmTokenError = sharedPref.getBoolean("PREF_FOUND_GCM_ERROR", false);

		final SettingsStore settingsStore = new SettingsStore(AppState.getAppContext());
		// When the token was already sent, only the waiting flag is set, and Play Services are
		// checked again if an earlier GCM error was recorded. Otherwise, with Play Services
		// present, the FCM registration service is started.
		if (settingsStore.getBoolean("sentTokenToServer", false)) {
			AppState.remoteWaiting = true;
			if (isGcmTokenError) {
				checkPlayServices(AppState.getAppContext(), true);
			}

			new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPostExecute(String msg) {
					if (msg != null) {
						settingsStore.putBoolean("sentTokenToServer", false);
						AppLogger.logDebug("_u0", "----- gcmtoken subscribe fail will resend token to server");
					}
				}

				@Override
				protected String doInBackground(Void... params) {
					return null;
				}
			}.execute(null, null, null);
		} else if (checkPlayServices(AppState.getAppContext(), true)) {
			Intent intent = new Intent(context, FCM_RegisterService.class);
			AppState.getAppContext().startService(intent);
		}
	}

	/** Logs like logDebug, with the call stack appended when withStack is set. */
	static void logTrace(String tag, String msg, boolean withStack) {
		logDebug(tag, withStack ? msg + " " + getCallStack() : msg);
	}

	public static void logDebug(String tag, String msg) {
		// Logs only in debug builds or when forceLogOnce is set. That one-shot flag is consumed
		// here even if the filter below then drops the message.
		if (tag != null && msg != null && (AppState.isDebUG || AppState.forceLogOnce)) {
			AppState.forceLogOnce = false;
			String filter = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext())
					.getString("PREF_LOG_DEBUG_FILTER", "");
			// A non-empty PREF_LOG_DEBUG_FILTER keeps only messages whose text or tag contains it,
			// ignoring case.
			if (!filter.isEmpty() && !msg.toLowerCase().contains(filter.toLowerCase())
					&& !tag.toLowerCase().contains(filter.toLowerCase())) {
				return;
			}
			// skip repeating the same message
			if (!msg.equals(lastLogMessage)) {
				lastLogMessage = msg;
				Log.e(tag, msg);
			}
		}
	}

	/**
	 * Sets the static isTester and isDeveloper flags from normalized (trimmed, lowercased) account
	 * fields, and always returns an empty string. Any single matching field is enough. A developer
	 * match also marks the tester flag, and so do certain fetch actions for a developer.
	 */
	static String checkTesterAccount(String msg_action, String insEMail, String insCUACC, String insCONID, String insFBID) {
		String returnMsgAction = "";

		// Only isTester is reset at each call; isDeveloper keeps any value from an earlier call.
		isTester = false;
		if (insEMail == null) {
			insEMail = "";
		}
		insEMail = insEMail.trim().toLowerCase();
		if (insCUACC == null) {
			insCUACC = "";
		}
		insCUACC = insCUACC.trim().toLowerCase();
		if (insCONID == null) {
			insCONID = "";
		}
		insCONID = insCONID.trim().toLowerCase();
		if (insFBID == null) {
			insFBID = "";
		}
		insFBID = insFBID.trim().toLowerCase();
		switch (insEMail) {
			case "tester01@mail.example":
			case "tester02@mail.example":
			case "tester03@mail.example":
			case "tester04@mail.example":
			case "tester05@mail.example":
			case "tester06@mail.example":
			case "tester07@mail.example":
			case "tester08@mail.example":
			case "tester09@mail.example":
			case "tester10@mail.example":
			case "tester11@mail.example":
			case "tester12@mail.example":
				isTester = true;
			default:
				break;
		}

		switch (insCUACC) {
			case "testuser01":
			case "testuser02":
			case "testuser03":
			case "testuser04":
			case "testuser05":
			case "testuser06":
			case "testuser07":
			case "testuser08":
			case "testuser09":
				isTester = true;
			default:
				break;
		}

		switch (insCONID) {
			case "@devgroup01":
			case "@devgroup02":
			case "@demo":
			case "@devgroup03":
			case "@devgroup04":
			case "@devgroup05":
			case "@devgroup06":
			case "@devgroup07":
				isTester = true;
				isDeveloper = true;
			default:
				break;
		}

		if (isDeveloper) {
			switch (msg_action) {
				case "GET_INBOX_LIST":
				case "GET_DOWNLOADING_DATA":
				case "GET_SYS_DOWNLOADING_DATA":
					isTester = true;
				default:
					break;
			}
		}

		if (insFBID.equals("100000000000001")) {
			isTester = true;
		}

		return returnMsgAction;

	}

	/**
	 * Unlike logDebug, the filter is applied first, and a test result is logged even outside
	 * debug. A test result is also stored in preferences, under PREF_PVMETHOD_RESULT for the
	 * notifyFromToClient tag and PREF_TEST_RESULT otherwise.
	 */
	static void logDebugResult(String tag, String msg, boolean isTestResult) {
		if (tag != null && msg != null) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
			String filter = sharedPref.getString("PREF_LOG_DEBUG_FILTER", "");
			if (!filter.isEmpty() && !msg.toLowerCase().contains(filter.toLowerCase())
					&& !tag.toLowerCase().contains(filter.toLowerCase())) {
				return;
			}
			if (AppState.isDebUG || AppState.forceLogOnce || isTestResult) {
				AppState.forceLogOnce = false;
				// A test result identical to the last logged message is neither logged nor stored
				// again.
				if (!msg.equals(lastLogMessage)) {
					lastLogMessage = msg;
					Log.e(tag, msg);
					if (isTestResult) {
						if ("notifyFromToClient".equals(tag)) {
							sharedPref.edit().putString("PREF_PVMETHOD_RESULT", msg).apply();
						} else {
							sharedPref.edit().putString("PREF_TEST_RESULT", msg).apply();
						}
					}
				}
			}
		}
	}

	/**
	 * Decrypts with a key built from the password and salt. The bytes are decoded in the default
	 * charset. It returns null when the data has no cipher text or any listed crypto error occurs.
	 */
	private String decryptWithKey(String encrypted_secretMessage, String plainText, String sUserDefinedSalt) {
		String ticketReturn = null;
		try {
			AesCipher aesCipher = new AesCipher(plainText, sUserDefinedSalt, 1024);
			EncryptedData encryptedData = new EncryptedData(encrypted_secretMessage);
			if (encryptedData.hasCipherText()) {
				try {
					byte[] b = aesCipher.decrypt(encryptedData);
					if (b != null) {
						ticketReturn = new String(b);
					}
				} catch (InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
					e.printStackTrace();
				}
			}
		} catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		}

		return ticketReturn;
	}

	/**
	 * Sends the echo command on the NOTIFY_FROM_SERVER action. With a null context nothing is
	 * sent.
	 */
	static void sendEchoBroadcast(Context context) {
		Intent new_intent = new Intent();
		new_intent.setAction("com.solverex.csgaccount.NOTIFY_FROM_SERVER");
		new_intent.putExtra("command", "csgacc_echo");
		if (context != null) {
			context.sendBroadcast(new_intent);
		}
	}

	/**
	 * Digests the text's bytes in the named charset and returns Base64.DEFAULT output, which keeps
	 * its trailing newline, unlike hashString. It returns null when any argument is null or the
	 * algorithm or encoding is unsupported.
	 */
	static String hash(String textToHash, String algorithm, String sCharEncoding) {
		MessageDigest mub = null;
		byte[] md5bytes = null;
		if (textToHash == null) {
			return null;
		}
		if (algorithm == null) {
			return null;
		}
		if (sCharEncoding == null) {
			return null;
		}
		try {
			mub = MessageDigest.getInstance(algorithm);
			byte[] b = textToHash.getBytes(sCharEncoding);
			mub.update(b, 0, b.length);
			md5bytes = mub.digest();
		} catch (NoSuchAlgorithmException nsae) {
			System.out.println("No Such Algorithm Exists");
			return null;
		} catch (UnsupportedEncodingException e) {
			System.out.println("The Encoding Is Not Supported");
			return null;
		}
		String s = Base64.encodeToString(md5bytes, Base64.DEFAULT);
		return s;
	}

	/**
	 * Adds the tx id to the name's set in tx_id_index, then saves the data to the LAN store or the
	 * upload part store. Null data only records the id. It returns false when saving throws.
	 */
	private boolean saveTxIdAndSend(boolean isLan, final Context context, final String sGotMsgName, final String sTxIDRaid, final JSONObject js_Data) {

		if (isMsgListed(context, sGotMsgName) == false) {
			return false;
		}
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences("tx_id_index", Context.MODE_PRIVATE);

		Set<String> set = new HashSet<>(pref.getStringSet(sGotMsgName, new HashSet<String>()));
		if (!set.contains(sTxIDRaid)) {
			set.add(sTxIDRaid);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(sGotMsgName);
			editor.putStringSet(sGotMsgName, set);
			editor.apply();
		}

		if (js_Data != null) {
			try {
				if (isLan) {
					new DownloadPartReset(context).saveWithRetry(sGotMsgName, sTxIDRaid, "", "", js_Data);
				} else {
					new PartUploadTempDb(context).saveWithRetry(sGotMsgName, sTxIDRaid, "", "", js_Data);
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	static ArrayList<String> getColumnNameList(Cursor c) {
		String[] data = c.getColumnNames();
		return new ArrayList<String>(Arrays.asList(data));

	}

	private boolean savePartTxIdAndSend(boolean isRaidOrReSet, final Context context, final String sInDownTableName, final String sInRealTxID, final String s_G_part_num_if_exist, String sOrg, JSONObject js_Data) {

		// Parts are indexed under the table name plus "_part", with a key of the tx id,
		// "-part_num-" and the trimmed part number. For example, "all_Got_part" with
		// "T1-part_num-3".
		String sGot_all_part = sInDownTableName + "_part";
		if (isMsgListed(context, sGot_all_part) == false) {
			return false;
		}
		String sTxIDRaidWithPart = sInRealTxID + "-part_num-" + s_G_part_num_if_exist.trim();

		SharedPreferences pref = context.getApplicationContext().getSharedPreferences("tx_id_index", Context.MODE_PRIVATE);
		Set<String> set = new HashSet<>(pref.getStringSet(sGot_all_part, new HashSet<String>()));
		if (!set.contains(sTxIDRaidWithPart)) {
			set.add(sTxIDRaidWithPart);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(sGot_all_part);
			editor.putStringSet(sGot_all_part, set);
			editor.apply();
		}
		if (js_Data != null) {
			try {
				// The flag selects the store: the LAN download part store when set, otherwise the
				// upload temp store.
				if (isRaidOrReSet) {
					DownloadPartReset apsUpTie = new DownloadPartReset(context);
					apsUpTie.saveWithRetry(sGot_all_part, sTxIDRaidWithPart, s_G_part_num_if_exist, sOrg, js_Data);
				} else {
					PartUploadTempDb apsUpTie = new PartUploadTempDb(context);
					apsUpTie.saveWithRetry(sGot_all_part, sTxIDRaidWithPart, s_G_part_num_if_exist, sOrg, js_Data);
				}
			} catch (Exception e) {

				return false;
			}

		}

		return true;
	}

	/**
	 * Copies every top-level value as a string; nested objects become their JSON text. Invalid
	 * JSON gives an empty bundle, and an error while copying keeps the keys copied so far.
	 */
	static Bundle jsonToBundle(String s_json) {
		Bundle result = new Bundle();
		JSONObject json;
		try {
			json = new JSONObject(s_json);
		} catch (JSONException e) {
			e.printStackTrace();
			return result;
		}
		try {
			Iterator<String> nameItr = json.keys();
			while (nameItr.hasNext()) {
				String name = nameItr.next();
				String value = json.getString(name);
				result.putString(name, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	static Bundle jsonObjectToBundle(JSONObject json) {
		Bundle result = new Bundle();

		try {
			Iterator<String> nameItr = json.keys();
			while (nameItr.hasNext()) {
				String name = nameItr.next();
				String value = json.getString(name);
				result.putString(name, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Registers once on the application context, whatever context is passed, and later calls do
	 * nothing until unregisterScreenReceiver clears the field.
	 */
	static void registerScreenReceiver(Context context) {
		if (phoneLockReceiver == null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			phoneLockReceiver = new ScreenStateReceiver();

			AppState.getAppContext().registerReceiver(phoneLockReceiver, filter);
		}
	}

	static Bundle valuesToBundle(ContentValues cv) {
		Bundle result = new Bundle();
		for (String key : cv.keySet()) {
			if (key != null) {
				result.putString(key, cv.getAsString(key));
			}
		}
		return result;
	}

	/**
	 * Removes keys whose value is the empty string. It works on a copy, so the source's key set is
	 * not changed during the loop.
	 */
	static ContentValues removeEmptyValues(ContentValues cvSource) {
		ContentValues cvResult = new ContentValues(cvSource);
		Set<String> keySet = cvSource.keySet();
		for (String key : keySet) {
			String sValueOfKeyOfRow = cvSource.getAsString(key);
			if (sValueOfKeyOfRow.isEmpty()) {
				cvResult.remove(key);
			}
		}
		return cvResult;
	}

	static ContentValues bundleToValues(Bundle bundle) {
		ContentValues result = new ContentValues();
		if (bundle == null) {
			return result;
		}
		// Bundle.getString yields null for values that are not strings, so such keys are stored
		// with null values.
		for (String key : bundle.keySet()) {
			result.put(key, bundle.getString(key));
		}
		return result;
	}

	/**
	 * Drops keys whose string value is null or empty, including values that are not strings.
	 */
	static Bundle removeEmptyBundleValues(Bundle bundle) {
		Bundle result = new Bundle(bundle);
		for (String key : bundle.keySet()) {
			String value = bundle.getString(key);
			if (value == null || value.isEmpty()) {
				result.remove(key);
			}
		}
		return result;
	}

	static ContentValues jsonToValues(JSONObject json) {
		ContentValues result = new ContentValues();
		if (json == null) {
			return result;
		}
		try {
			Iterator<String> nameItr = json.keys();
			while (nameItr.hasNext()) {
				String name = nameItr.next();
				String value = json.getString(name);
				result.put(name, value);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes keys whose value is null, "null" or ".Null." in any case. Example: {a:null,
	 * b:"NULL", c:"x"} gives {c:"x"}.
	 */
	static ContentValues removeNullValues(ContentValues cvSource) {
		ContentValues cvResult = new ContentValues(cvSource);
		Set<String> keySet = cvSource.keySet();
		for (String key : keySet) {
			String sValueOfKeyOfRow = cvSource.getAsString(key);
			if (sValueOfKeyOfRow == null || sValueOfKeyOfRow.equalsIgnoreCase("null") || sValueOfKeyOfRow.equalsIgnoreCase(".Null.")) {
				cvResult.remove(key);
			}
		}
		return cvResult;
	}

	/**
	 * Refills cvKeyPairs with one ContentValues per object in the array. An empty array, or any
	 * object with no fields, returns false, keeping the rows added before it. A JSON error stops
	 * the loop and still returns true.
	 */
	static boolean jsonArrayToValues(JSONArray jsArrayPayloadFromServer, ArrayList<ContentValues> cvKeyPairs) {
		if (cvKeyPairs == null) {
			return false;
		}
		cvKeyPairs.clear();
		if (jsArrayPayloadFromServer.length() > 0) {
			try {
				for (int iPos = 0; iPos < jsArrayPayloadFromServer.length(); iPos++) {
					ContentValues cvJSONobjectToSqlColumn = new ContentValues();
					JSONObject jsOneRow = jsArrayPayloadFromServer.getJSONObject(iPos);

					Iterator<String> nameItr = jsOneRow.keys();
					while (nameItr.hasNext()) {
						String name = nameItr.next();
						String value = jsOneRow.getString(name);
						if (value == null) {
							continue;
						}
						cvJSONobjectToSqlColumn.put(name, value);
					}
					if (cvJSONobjectToSqlColumn.size() > 0) {
						cvKeyPairs.add(cvJSONobjectToSqlColumn);
					} else {
						return false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * \p{Print} in Java covers printable ASCII only, so every other character, such as a tab or a
	 * Thai letter, is replaced by the marker text. For example, "a\tb" becomes "a???nullStr???b".
	 */
	static String stripNonPrintable(String s) {
		s = s.replaceAll("[^\\p{Print}]", "???nullStr???");
		return s;

	}

	static JSONObject valuesToJson(ContentValues cv) {
		JSONObject result = new JSONObject();
		if (cv == null) {
			return result;
		}
		for (String key : cv.keySet()) {
			try {
				result.put(key, cv.getAsString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Adds the name to the MSG_LIST set in the msg_list preferences when it is absent, and always
	 * returns true. clearPrefs later clears a preferences file for each name registered here.
	 */
	private boolean isMsgListed(Context context, String sGotMsgName) {
		SharedPreferences listOfEntry = context.getApplicationContext().getSharedPreferences("msg_list", Context.MODE_PRIVATE);
		Set<String> set2 = new HashSet<>(listOfEntry.getStringSet("MSG_LIST", new HashSet<String>()));
		if (!set2.contains(sGotMsgName)) {
			set2.add(sGotMsgName);
			SharedPreferences.Editor editor = listOfEntry.edit();
			editor.remove("MSG_LIST");
			editor.putStringSet("MSG_LIST", set2);
			editor.apply();
		}
		return true;
	}

	/**
	 * Copies each key as a string; values that are not strings become null, which JSONObject.put
	 * treats as a removal.
	 */
	static JSONObject bundleToJson(Bundle bundle) {
		JSONObject result = new JSONObject();
		if (bundle == null) {
			return result;
		}
		for (String key : bundle.keySet()) {
			try {
				result.put(key, bundle.getString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// splits Thai text into words at leading and trailing vowels
	static ArrayList<String> splitThaiWords(String s_text_main) {
		String sPrefixVowel = "\u0e40\u0e41\u0e42\u0e44\u0e43";
		// The suffix set also holds a space, so a space ends a word in the same way as the listed
		// vowels.
		String sSufffixVowel = "\u0e4c \u0e30\u0e33\u0e46";

		// Commas, semicolons, colons and brackets become spaces, one pass of double-space
		// collapsing runs, and a leading space is added so the scan has a boundary at the start.
		String sText = " " + s_text_main.trim().replace(",", " ").replace(";", " ").replace(":", " ").replace("(", " ")
				.replace(")", " ").replace("  ", " ");
		int i = sText.length() - 1;
		int endIndex = sText.length();
		if (" ".contains(sText.substring(i, i + 1))) {
			endIndex--;
		}
		ArrayList<String> allMajorWordList = new ArrayList<>();
		// Scans right to left. A prefix vowel starts a word running to the current end, and a
		// suffix vowel or space closes the word that follows it. Example: "ab cd" yields "cd",
		// then "ab".
		while (--i >= 0) {
			int nextEnd = i + 1;
			String sOneChar = sText.substring(i, nextEnd);
			if (sPrefixVowel.contains(sOneChar)) {
				String sMajorWord = sText.substring(i, endIndex);
				if (!" ".contains(sMajorWord)) {
					allMajorWordList.add(sMajorWord);
				}
				endIndex = i;
			}
			if (sSufffixVowel.contains(sOneChar)) {
				String sMajorWord = sText.substring(nextEnd, endIndex);
				if (!" ".contains(sMajorWord)) {
					allMajorWordList.add(sMajorWord);
				}
			} else {
				nextEnd = endIndex;
			}
			if (" ".contains(sOneChar)) {
				i--;
				nextEnd--;
			}
			endIndex = nextEnd;
			if (i < 0) {
				break;
			}
		}
		// Words are collected backwards, so they are reversed into text order with empty ones
		// dropped. When no boundary was found, the whole padded text is returned as one word.
		ArrayList<String> majorWordList = new ArrayList<>();
		if (allMajorWordList.size() == 0) {
			majorWordList.add(sText);
		} else {
			for (int k = allMajorWordList.size() - 1; k >= 0; k--) {
				if (!allMajorWordList.get(k).isEmpty()) {
					majorWordList.add(allMajorWordList.get(k));
				}
			}
		}

		return majorWordList;
	}

	static boolean sendRequest(boolean isTester, String whoSend, String msg_action, Context context, int iCode, String sExtra,
			boolean saveInPhone, boolean enqueue, String sPackageName, String sCuacc, String sOrgCode, String sContactId,
			String sTabName, Bundle bundle, String sTicketColumn, String sOriginalOrgCode) {
		// dispatchMessage receives the contact id before the org code, the reverse of this
		// method's parameter order. It is always called with false as its second argument.
		return new MessageSender(context).dispatchMessage(isTester, false, whoSend, msg_action, context, iCode, sExtra, saveInPhone,
				enqueue, sPackageName, sCuacc, sContactId, sOrgCode, sTabName, bundle, sTicketColumn, sOriginalOrgCode);
	}

	static void requestPermission(MainActivity actNullIfNoActivity, Context context, boolean isBoolUserForcePermissionForNoneUserGesture, String sPermission, Integer requestPermissionCode) {
		Activity activity = actNullIfNoActivity;
		// Asks only when forced or when the permission is not yet granted. Without an activity
		// from the caller or MainActivity, nothing is requested.
		if (isBoolUserForcePermissionForNoneUserGesture
				|| ContextCompat.checkSelfPermission(context.getApplicationContext(), sPermission) != PackageManager.PERMISSION_GRANTED) {
			if (actNullIfNoActivity == null) {
				activity = MainActivity.getCurrentActivity();
				if (activity == null) {
					return;
				}
			}

			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, sPermission)) {
				ActivityCompat.requestPermissions(activity, new String[]{sPermission}, requestPermissionCode);
			} else {
				ActivityCompat.requestPermissions(activity, new String[]{sPermission}, requestPermissionCode);
			}
		}
	}

	static void unregisterScreenReceiver(Context context) {
		if (phoneLockReceiver == null) {
			return;
		}
		// Errors from unregistering are ignored, and the field is always cleared so
		// registerScreenReceiver can register again.
		try {
			AppState.getAppContext().unregisterReceiver(phoneLockReceiver);
		} catch (Exception e) {
		} finally {
			phoneLockReceiver = null;
		}
	}

	/**
	 * Prefers the account key. For example, an empty account with contact id "c1" gives
	 * "s_contact_id", and both empty give "s_cuacc".
	 */
	static String pickAccountKey(String who, String sCuacc, String sContactId) {
		if (sCuacc != null && !sCuacc.isEmpty()) {
			return "s_cuacc";
		}
		return sContactId != null && !sContactId.isEmpty() ? "s_contact_id" : "s_cuacc";
	}

	static boolean checkPlayServices(Context context, boolean showForcedPopup) {
		// Any result other than 0 (ConnectionResult.SUCCESS) counts as unsupported. With
		// showForcedPopup, the device details are sent to the team log, and a popup appears at
		// most once every 300000 ms.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != 0) {
			logDebug("__u0", "------ checkPlayServices device not support gcmtoken");
			if (showForcedPopup) {
				AppState.getHwId(false, context);
				AppState.pendingLabel = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext())
						.getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
				Bundle bundleDeviceInfo = getDeviceInfoBundle(context);
				JSONObject jsDeviceInfo = bundleToJson(bundleDeviceInfo);
				String slog_MSg = (isEmulator(context) ? "Emu " : "") + "Device not support GooglePlayService." + jsDeviceInfo.toString();
				new AccountSyncHelper().writeTeamLog(false, context, true, "msg_team_1", slog_MSg, "", true, 0L, null, "NA", -9, -9);
				// show the popup at most once every 5 minutes
				if (System.currentTimeMillis() - lastDeviceAlertTime > 300000L) {
					lastDeviceAlertTime = System.currentTimeMillis();
					String sPopup_message = "";
					for (String key : bundleDeviceInfo.keySet()) {
						sPopup_message = sPopup_message + bundleDeviceInfo.getString(key) + " ";
					}
					sPopup_message = "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e23\u0e2d\u0e07\u0e23\u0e31\u0e1a\u0e01\u0e32\u0e23\u0e17\u0e33\u0e07\u0e32\u0e19...\n(This device is not supported)\n"
							+ sPopup_message;
					new AppState().showForceDialog(context, sPopup_message);
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the account, else the contact id. When both are empty, it writes a team log entry
	 * and returns a fixed marker text.
	 */
	static String whichUserId(String who, String sCuacc, String sContactId) {
		if (sCuacc != null && !sCuacc.isEmpty()) {
			return sCuacc;
		}
		if (sContactId != null && !sContactId.isEmpty()) {
			return sContactId;
		}
		String slog_MSg = who + "->u0.whichUserID Sv or client:send insCUACC==null&insConID==null";
		new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", slog_MSg, "", true, 0L, new ContentValues(), "", -9, -9);
		return "U_R_NOT_SPECIFIED_CUACC_OR_CONID";
	}

	/**
	 * Removes keys holding null, "null" or ".Null.", empty text, or "0". Example: {a:"0", b:"",
	 * c:"5"} gives {c:"5"}.
	 */
	static ContentValues removeBlankValues(ContentValues cvSource) {
		ContentValues cvResult = new ContentValues(cvSource);
		Set<String> keySet = cvSource.keySet();
		for (String key : keySet) {
			String sValueOfKeyOfRow = cvSource.getAsString(key);
			if (sValueOfKeyOfRow == null || sValueOfKeyOfRow.equalsIgnoreCase("null") || sValueOfKeyOfRow.equalsIgnoreCase(".Null.")) {
				cvResult.remove(key);
			}
			if (sValueOfKeyOfRow == null || sValueOfKeyOfRow.isEmpty()) {
				cvResult.remove(key);
			} else if (sValueOfKeyOfRow.equals("0")) {
				cvResult.remove(key);
			}
		}
		return cvResult;
	}

	/**
	 * Clears the preferences file of each name in MSG_LIST, then the tx_id_index file. The
	 * MSG_LIST set itself is left in place.
	 */
	void clearPrefs(Context context) {

		String busName = "msg_list";
		SharedPreferences listOfEntry = context.getApplicationContext().getSharedPreferences(busName, Context.MODE_PRIVATE);
		Set<String> set2 = listOfEntry.getStringSet("MSG_LIST", new HashSet<String>());

		for (String seq : set2) {
			context.getApplicationContext().getSharedPreferences(seq, Context.MODE_PRIVATE).edit().clear().apply();
		}

		context.getApplicationContext().getSharedPreferences("tx_id_index", Context.MODE_PRIVATE).edit().clear().apply();
	}

	/**
	 * Counts the ids stored under "<entity>_<id>" in tx_id_index. It returns -1 when either
	 * argument is null.
	 */
	int countTxIds(Context context, String sEntityName, String sEntityId) {
		if (sEntityName == null) {
			return -1;
		}
		if (sEntityId == null) {
			return -1;
		}
		String sGotMsgName = sEntityName + "_" + sEntityId;
		if (isMsgListed(context, sGotMsgName) == false) {
			return 0;
		}
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences("tx_id_index", Context.MODE_PRIVATE);
		Set<String> set = pref.getStringSet(sGotMsgName, new HashSet<String>());
		return set.size();
	}

	/**
	 * Reads one language value from a JSON object of names, falling back to "th" when that value
	 * is empty. For example, {"th":"x","vi":""} with "vi" gives "x". Missing keys or invalid JSON
	 * give "".
	 */
	String getJsonField(String s_json_name_vi_th, String s_TH_or_VI) {
		if (s_json_name_vi_th == null) {
			return "";
		}
		if (s_json_name_vi_th.isEmpty()) {
			return "";
		}
		try {
			JSONObject o = new JSONObject(s_json_name_vi_th);
			String s_result = "";
			s_result = o.getString(s_TH_or_VI);
			if (s_result.isEmpty() && s_TH_or_VI.equals("th") == false) {
				s_result = o.getString("th");
			}
			return s_result;
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	long timeNextMidnight() {
		TimeZone tzDefault = TimeZone.getDefault();
		Locale defLoc = Locale.getDefault();
		Calendar calendar = Calendar.getInstance(tzDefault, defLoc);

		long timeMilliNow = System.currentTimeMillis();
		calendar.setTimeInMillis(timeMilliNow);

		// Moves to 00:00:00 of the current local day and then adds one day. For example, 14:30 on
		// the 5th gives midnight starting the 6th.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		long timeMidNight = calendar.getTimeInMillis();
		return timeMidNight;
	}

	/**
	 * Takes and erases the stored "all_Got" message for the tx id. It returns null when nothing is
	 * stored, and strips the routing keys tx_id, tx_type and msg_action from the bundle.
	 */
	Bundle getAllGotBundle(Context context, String sTxId) {
		Bundle result = new Bundle();
		String sStored = takeGotMessage(context, sTxId, true);
		if (sStored == null) {
			return null;
		}
		try {
			result = jsonObjectToBundle(new JSONObject(sStored));
			result.remove("tx_id");
			result.remove("tx_type");
			result.remove("msg_action");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Expects the year in the first four characters. For example, "2021-03-05" becomes
	 * "2564-03-05".
	 */
	String toBuddhistYear(String stringDate) {
		int iNewYear = Integer.valueOf(stringDate.substring(0, 4)) + 543;
		stringDate = "" + iNewYear + stringDate.substring(4);
		return stringDate;
	}

	/**
	 * Keeps only the listed columns, with their values trimmed. A null source, a null list or an
	 * empty list returns null rather than empty values.
	 */
	ContentValues pickValues(String[] sArrColNames, ContentValues cvValueSource) {
		ContentValues cvResult = new ContentValues();
		if (sArrColNames == null) {
			return null;
		}

		if (cvValueSource == null) {
			return null;
		}
		if (sArrColNames.length == 0) {
			return null;
		}

		List<String> list = Arrays.asList(sArrColNames);

		Set<String> keySet = cvValueSource.keySet();
		for (String keyName : keySet) {
			if (list.contains(keyName)) {
				cvResult.put(keyName, cvValueSource.getAsString(keyName).trim());
			}
		}
		return cvResult;
	}

	/**
	 * Overlays the trimmed non-null values of cvMergeTo on a copy of cvOrg. A null argument
	 * returns null.
	 */
	ContentValues mergeTrimmed(ContentValues cvOrg, ContentValues cvMergeTo) {
		if (cvOrg == null) {
			return null;
		}

		if (cvMergeTo == null) {
			return null;
		}
		ContentValues cvResult = new ContentValues(cvOrg);

		Set<String> keySet = cvMergeTo.keySet();
		for (String keyName : keySet) {
			if (cvMergeTo.getAsString(keyName) != null) {
				cvResult.put(keyName, cvMergeTo.getAsString(keyName).trim());
			}
		}
		return cvResult;
	}

	/**
	 * Looks under CSG_DATA/DOCS in the app's external cache directory. A null or empty name gives
	 * false.
	 */
	boolean docFileExists(Context context, String fileName) {
		if (fileName != null) {
			if (fileName.isEmpty() == false) {
				final File docsFolder = new File(context.getExternalCacheDir(), "CSG_DATA/DOCS/" + fileName);
				return docsFolder.exists();
			}
		}
		return false;
	}

	String decryptUserDefined(Context context, ContentValues cvDataSourceRow, String packageName, String s_message, String s_password) {
		String s_level_of_encryption = cvDataSourceRow.getAsString("user_defined_enc_type");
		String sResult = null;
		if (s_level_of_encryption != null && !s_level_of_encryption.isEmpty()) {
			// Only "_aes" decrypts; "_priv", "_pub" and any other type return null.
			switch (s_level_of_encryption) {
				case "_priv":
				case "_pub":
					break;
				case "_aes":
					String sUseWhichEncLevel = cvDataSourceRow.getAsString("use_which_enc");
					String sUserDefinedSalt = AppState.getDefaultSalt();
					if (sUseWhichEncLevel == null) {
						new AccountSyncHelper().writeTeamLog(false, context, true, "gcm_team_1", " alex __u0 sUseWhichEncLevel == null 2", "", true, 0L, cvDataSourceRow, "", -9, -9);
						sUseWhichEncLevel = "";
					}
					// Salt source: "org" uses the org salt for the package, "sys" uses the stored
					// sys_salt, "user" uses the row's user_salt, and anything else keeps the
					// default salt.
					switch (sUseWhichEncLevel) {
						case "org":
							if (AppState.remoteRef == null) {
								AppState.remoteRef = new BandwidthSettings(AppState.getAppContext());
							}
							sUserDefinedSalt = AppState.remoteRef.getOrgSalt(packageName);
							break;
						case "sys":
							sUserDefinedSalt = new SettingsStore(context).getString("sys_salt", AppState.getDefaultSalt());
							break;
						case "user":
							sUserDefinedSalt = cvDataSourceRow.getAsString("user_salt");
							break;
						default:
							break;
					}
					sResult = decryptWithKey(s_message, s_password, sUserDefinedSalt);
					break;
				default:
					break;
			}
			return sResult;
		}
		new AccountSyncHelper().writeTeamLog(false, context, true, "gcm_team_1", " alex __u0 sUserDefinedEncType == null 2", "", true, 0L, cvDataSourceRow, "", -9, -9);
		return null;
	}

	/**
	 * Returns the text form of the encrypted data, or null when building the key or encrypting
	 * fails.
	 */
	String encryptWithKey(String secretMessage, String plainText, String sUserDefinedSalt, int iKeyNumberPerAES) {
		EncryptedData encryptedWithPublicProfile;
		try {
			AesCipher aesCipher = new AesCipher(plainText, sUserDefinedSalt, iKeyNumberPerAES);
			try {
				encryptedWithPublicProfile = aesCipher.encrypt(secretMessage);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				encryptedWithPublicProfile = null;
			}
		} catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
			encryptedWithPublicProfile = null;
		}
		return encryptedWithPublicProfile != null ? encryptedWithPublicProfile.toString() : null;
	}

	void postDevicePubKey(Context context, String sPubKey) {
		Bundle bb = new Bundle();
		bb.putString("package_name", "csgaccount");
		bb.putString("msg_action", "post_device_pubkey");
		bb.putString("s_cuacc", "csgaccount");
		bb.putString("s_orgcode", "csgaccount");
		// Dispatches a post_device_pubkey request as the app's own csgaccount identity. It is
		// enqueued rather than saved in the phone and uses the ReqTicketId ticket column.
		new MessageSender(context).dispatchMessage(false, false, "u0. postDevicePubKey call ", "post_device_pubkey", context, -1, "", false, true,
				"csgaccount", "csgaccount", "csgaccount", "csgaccount", null, bb, "ReqTicketId", "csgaccount");
	}

	/**
	 * Mirrors decryptUserDefined, with the same 1024 key iterations as decryptWithKey.
	 */
	String encryptUserDefined(Context context, ContentValues cvDataSourceRow, String packageName, String s_plain_text, String s_password) {
		String s_level_of_encryption = cvDataSourceRow.getAsString("user_defined_enc_type");
		String sResult = null;
		if (s_level_of_encryption != null && !s_level_of_encryption.isEmpty()) {
			switch (s_level_of_encryption) {
				case "_priv":
				case "_pub":
					break;
				case "_aes":
					String sUseWhichEncLevel = cvDataSourceRow.getAsString("use_which_enc");
					String sUserDefinedSalt = AppState.getDefaultSalt();
					if (sUseWhichEncLevel == null) {
						new AccountSyncHelper().writeTeamLog(false, context, true, "gcm_team_1", " alex __u0 sUseWhichEncLevel == null", "", true, 0L, cvDataSourceRow, "", -9, -9);
						sUseWhichEncLevel = "";
					}
					switch (sUseWhichEncLevel) {
						case "org":
							if (AppState.remoteRef == null) {
								AppState.remoteRef = new BandwidthSettings(AppState.getAppContext());
							}
							sUserDefinedSalt = AppState.remoteRef.getOrgSalt(packageName);
							break;
						case "sys":
							sUserDefinedSalt = new SettingsStore(context).getString("sys_salt", AppState.getDefaultSalt());
							break;
						case "user":
							sUserDefinedSalt = cvDataSourceRow.getAsString("user_salt");
							break;
						default:
							break;
					}
					sResult = encryptWithKey(s_plain_text, s_password, sUserDefinedSalt, 1024);
					break;
				default:
					break;
			}
			return sResult;
		}
		new AccountSyncHelper().writeTeamLog(false, context, true, "gcm_team_1", " alex __u0 sUserDefinedEncType == null", "", true, 0L, cvDataSourceRow, "", -9, -9);
		return null;
	}

	boolean saveAndSend(Context context, String sRemoteWaitingTxId, String s_G_part_num_if_exist, String sOrg, JSONObject js_Data) {
		if (sRemoteWaitingTxId == null) {
			return false;
		}

		// A part number sends the data to the part index under "all_Got"; otherwise the whole
		// message is indexed. Both paths use the LAN store.
		if (s_G_part_num_if_exist != null && !s_G_part_num_if_exist.isEmpty()) {
			return savePartTxIdAndSend(true, context, "all_Got", sRemoteWaitingTxId, s_G_part_num_if_exist, sOrg, js_Data);
		}
		return saveTxIdAndSend(true, context, "all_Got", sRemoteWaitingTxId, js_Data);
	}

	void refreshGcmTokenAndSend(String who, Context context) {
		logDebug("_u0", who + " call refreshGCMTokenAndSendTokenToServer ");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppState.getAppContext()) == 0) {
			// The sent flag is cleared before refreshGcmToken runs, so that method takes its
			// registration branch rather than the already-sent branch.
			new SettingsStore(AppState.getAppContext()).putBoolean("sentTokenToServer", false);
			sharedPref.edit().putBoolean("gcm_pubsub_ready", false).apply();
			AppState.remoteWaiting = false;
			refreshGcmToken(context);
			Intent intent = new Intent(context, FCM_RegisterService.class);
			AppState.getAppContext().startService(intent);
		} else {
			// Without Play Services, the device details go to the team log. The unsupported text
			// is only written to the debug log here; no dialog is shown.
			AppState.getHwId(false, AppState.getAppContext());
			String sPopup_message = "";
			AppState.pendingLabel = sharedPref.getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
			Bundle bundleDeviceInfo = getDeviceInfoBundle(AppState.getAppContext());
			JSONObject jsDeviceInfo = bundleToJson(bundleDeviceInfo);
			String slog_MSg = (isEmulator(AppState.getAppContext()) ? "Emu " : "") + "Device not support GooglePlayService." + jsDeviceInfo.toString();
			new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", slog_MSg, "", true, 0L, null, "NA", -9, -9);
			for (String key : bundleDeviceInfo.keySet()) {
				sPopup_message = sPopup_message + bundleDeviceInfo.getString(key) + " ";
			}
			logDebug("_u0", "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e23\u0e2d\u0e07\u0e23\u0e31\u0e1a\u0e01\u0e32\u0e23\u0e17\u0e33\u0e07\u0e32\u0e19...\n(This device is not supported)\n"
					+ sPopup_message);
		}
	}

	/**
	 * Writes into the given bundle and returns the same bundle, with empty game data.
	 */
	Bundle addHandshakeGameNumber(int iKey, Bundle result) {
		result.putString("pc_hand_shake_game_number", String.valueOf(iKey));
		result.putString("pc_hand_shake_game_data", "");

		return result;

	}

	void postNewHwid(boolean isTester, Context context, String sOldHwid, String sNewHwid) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String s_cur_hwid_version = sharedPref.getString("CUR_HWID_VERSION", "");
		// The hwid change is posted only once per version marker. The marker is saved before
		// sending, so the post is not repeated even if dispatch fails.
		if (s_cur_hwid_version != null && !s_cur_hwid_version.equals("boolUseHwId8")) {
			sharedPref.edit().putString("CUR_HWID_VERSION", "boolUseHwId8").apply();

			Bundle bb = new Bundle();
			bb.putString("package_name", "csgaccount");
			bb.putString("s_cuacc", "csgaccount");
			bb.putString("s_orgcode", "csgaccount");
			bb.putString("msg_action", "post_new_hwid");
			bb.putString("next_hwid", sNewHwid);
			bb.putString("hwid", sOldHwid);

			new MessageSender(context).dispatchMessage(isTester, false, "u0. postNewHwid call ", "post_new_hwid", context, -1, "", false, true,
					"csgaccount", "csgaccount", "csgaccount", "csgaccount", null, bb, "ReqTicketId", "csgaccount");
		}
	}

	String formatTimestamp(String var_timeBuddhaTimeStamp, Integer var_iTimeStampModeFor12_CE, Integer format2021BuddhaDate) {
		if (refreshDateFormat) {
			new AppState().initDateFormat();
		}
		if (var_timeBuddhaTimeStamp == null) {
			return null;
		}
		boolean parsingOK = true;

		TimeZone tz_Default = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTimeZone();
		// Parses timestamps such as "2021-03-05T10:00:00.000+0700". The result is shown in the
		// default time zone, so in a +0700 zone mode 2 with era 1 gives "2564-03-05". Text that
		// does not parse returns null.
		DateFormat nodeJS_GCM_Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		nodeJS_GCM_Format.setTimeZone(tz_Default);

		Date date;
		try {
			date = nodeJS_GCM_Format.parse(var_timeBuddhaTimeStamp);
		} catch (ParseException e) {
			e.printStackTrace();
			parsingOK = false;
			date = null;
		}

		if (parsingOK) {
			return formatDate(date, var_iTimeStampModeFor12_CE, format2021BuddhaDate);
		}
		return null;
	}

	void playTone(int i_loopString2NumberBeep) {
		// Beeps only at log level 1. Code 1 plays a 200 ms tone, codes 2 and 3 play tones with no
		// set length, and other codes play nothing.
		if (AppState.logLevel == 1) {
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
			}
			ToneGenerator toneGen1 = toneGenerator;
			switch (i_loopString2NumberBeep) {
				case 1:
					toneGen1.startTone(93, 200);
					break;
				case 2:
					toneGen1.startTone(37);
					break;
				case 3:
					toneGen1.startTone(41);
					break;
				default:
					break;
			}
		}
	}

	static void onStart(Context act) {
	}

	void onStop(Context context) {
	}

	/**
	 * Returns the same bundle unchanged.
	 */
	Bundle identityBundle(Bundle bundle) {
		return bundle;
	}

	/**
	 * Always returns -3, whatever the arguments.
	 */
	int defaultResult(String MSG_ACTION, int processedRelativeDelayInSeconds, ContentValues cvSQL, ContentValues cvTingTong, JSONArray jData) {

		return -3;
	}
}
