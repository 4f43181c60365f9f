/*
 * Collects helper routines for an Android account service: Levenshtein edit distance, packing app
 * and device identity into Bundles, and a per-package update list stored as JSON in SettingsStore
 * under "forced_to_update_app_list". saveUpdateInfo writes entries to that list, and
 * buildUpdateBundle reads them, prunes them and reschedules them. alterTable copies a table's rows
 * into "<name>_temp" and drops the table; recreateTable then builds the table again and copies
 * those rows back, so a migration calls them in that order. The request builders queue uploads
 * through the lazily created AppState.cacheRef, and testLanConnection and requestWifiAllow share
 * one throttle timestamp in default SharedPreferences. writeTeamLog stores error reports in
 * TingTongLog after several de-duplication checks.
 */
package com.solverex.csgaccount;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.ClipboardManager;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods read and write state through AppState static fields, default SharedPreferences and
 * SettingsStore, so separate instances of this helper share that state.
 */
public class AccountSyncHelper {
    
    /**
     * Static, so every instance sees the same value; writeTeamLog rewrites it to "!!! " plus the
     * app's version name and a space, and prepends it to stored error messages when SHOW_LOGPREFIX
     * is true.
     */
    private static String logPrefix = "!!! ";
    private int maxLength = 20;
    
    int thirteen = 13;
    int ten = 10;
    int twelve = 12;
	int maxRows		= 5;
    
    final String addressMarker = "$a_ddr1:";
	final String taxIdMarker = "$t_axid:";
	final String roadMarker = "$r_oad:";
	final String subdistrictMarker = "$t_umbol:";
	final String districtMarker = "$u_mphur:";
	final String provinceMarker = "$p_rovince:";
	final String phoneMarker = "$p_hone:";
	final String emailMarker = "$e_mail";
	final String zipCodeMarker = "$z_ipcode";

	/**
	 * Each array lists alternative label strings for one field; where Latin labels appear, every
	 * letter-case variant is its own literal (for example "TAX" and "tax"), because entries are
	 * plain strings rather than case-insensitive patterns.
	 */
	final String[] taxNumberKeys = new String[] {"\u0e40\u0e25\u0e02\u0e1b\u0e23\u0e30\u0e08\u0e33\u0e15\u0e31\u0e27\u0e1c\u0e39\u0e49\u0e40\u0e2a\u0e35\u0e22\u0e20\u0e32\u0e29\u0e35", "\u0e40\u0e25\u0e02\u0e1a\u0e31\u0e15\u0e23\u0e1b\u0e23\u0e30\u0e0a\u0e32\u0e0a\u0e19", "tax number", "TAX NUMBER", "Tax ID", "TAXID", "TAX", "tax"  };
	final String[] roadKeys = new String[] {"\u0e16\u0e19\u0e19", "\u0e16." };
	final String[] subdistrictKeys = new String[] {"\u0e15\u0e33\u0e1a\u0e25", "\u0e15.", "\u0e41\u0e02\u0e27\u0e07" };
	final String[] districtKeys = new String[] {"\u0e2d\u0e33\u0e40\u0e20\u0e2d", "\u0e2d.", "\u0e40\u0e02\u0e15" };
	final String[] provinceKeys = new String[] {"\u0e08\u0e31\u0e07\u0e2b\u0e27\u0e31\u0e14", "\u0e08\u0e27." };
	final String[] zipCodeKeys = new String[] {"\u0e23\u0e2b\u0e31\u0e2a\u0e44\u0e1b\u0e23\u0e29\u0e13\u0e35\u0e22\u0e4c" };
	final String[] phoneKeys = new String[] {"\u0e40\u0e1a\u0e2d\u0e23\u0e4c\u0e42\u0e17\u0e23.", "\u0e42\u0e17\u0e23.", "\u0e42\u0e17\u0e23", "phone", "tel.", "TEL.", "MOBILE", "Mobile", "mobile" };
	final String[] emailKeys = new String[] {"email", "e-mail", "E-Mail", "EMAIL" };
	

	/**
	 * Returns the edit distance between the two strings; mode 1 picks the full-table version
	 * and any other value the row version, both giving the same result.
	 */
	static int editDistance(String first, String second, int mode)
    {
      // Both branches give the same number; mode 1 allocates a (first.length+1) by
      // (second.length+1) table, while the other branch keeps one row of second.length+1 ints at a
      // time.
      if (mode == 1) {
        return levenshteinMatrix(first.toCharArray(), second.toCharArray());
      }
      return levenshteinRows(first
        .toCharArray(), second
        .toCharArray());
    }

    /**
     * Levenshtein distance keeping only the previous row, so memory is one row of length
     * second.length + 1 rather than a full matrix; empty first input returns the length
     * of the second.
     */
    private static int levenshteinRows(char[] first, char[] second)
    {
      // Row zero holds the cost of turning an empty prefix of first into each prefix of second,
      // which is j insertions for position j.
      int[] previousRow = new int[second.length + 1];


      for (int i = 0; i < second.length + 1; i++) {
        previousRow[i] = i;
      }
      // Each pass builds the row for the first i characters of first from the row for i-1. For
      // "ab" against "b": row0 is [0,1]; for 'a' the cell is min(2,2,0+1)=1, giving [1,1]; for 'b'
      // the characters match, so the cell is min(2,3,1)=1, and the result is 1.
      for (int i = 1; i < first.length + 1; i++)
      {
        int[] currentRow = new int[second.length + 1];
        // Turning the first i characters into an empty string takes i deletions.
        currentRow[0] = i;
        for (int j = 1; j < second.length + 1; j++)
        {
          int deletion = previousRow[j] + 1;
          int insertion = currentRow[(j - 1)] + 1;
          // A matching character carries the diagonal cost over unchanged; a mismatch adds one
          // substitution.
          int substitution = previousRow[(j - 1)];
          if (first[(i - 1)] != second[(j - 1)]) {
            substitution++;
          }
          currentRow[j] = Math.min(Math.min(deletion, insertion), substitution);
        }
        // Each row is a fresh array, so swapping the reference is enough and no copy is needed.
        previousRow = currentRow;
      }
      // When first is empty the loop never runs, and this returns second.length from the initial
      // row.
      return previousRow[second.length];
    }

    private static int levenshteinMatrix(char[] first, char[] second) {
      // Array.newInstance with Integer.TYPE and two dimensions yields a plain int[][] with
      // first.length+1 rows and second.length+1 columns.
      int[][] distances = (int[][])Array.newInstance(Integer.TYPE, new int[] { first.length + 1, second.length + 1 });
      int i;
      // The first column and the first row are the pure deletion and insertion costs against an
      // empty prefix.
      for (i = 0; i < first.length + 1; i++) {
        distances[i][0] = i;
      }
      for (i = 0; i < second.length + 1; i++) {
        distances[0][i] = i;
      }
      for (i = 1; i < first.length + 1; i++) {
        for (int j = 1; j < second.length + 1; j++) {
          int deletion = distances[(i - 1)][j] + 1;
          int insertion = distances[i][(j - 1)] + 1;
          int substitution = distances[(i - 1)][(j - 1)];
          if (first[(i - 1)] != second[(j - 1)]) {
            substitution++;
          }
          distances[i][j] = Math.min(Math.min(deletion, insertion), substitution);
        }
      }
      // The bottom-right cell is the distance between the whole strings; two empty inputs give 0.
      return distances[first.length][second.length];
    }
    
	/**
	 * Fills bundle with package, version, token, Android ID, hardware id and last XMPP
	 * server; an unknown package gives version 0 and an empty name.
	 */
	static void putAppInfo(Context context, Bundle bundle) {
		String sPackage = "";
		int iVersionCodeCv = 0;
		String sVersionCodeCv = "";
		String sVersionNameCv = "";
		long lLastUpdateCv = 0L;
		String sHwIdCv = "";
		String sLastXmppServer = "";

		sPackage = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo = null;

		try {
			pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
			iVersionCodeCv = pkgInfo.versionCode;
			sVersionNameCv = pkgInfo.versionName;
			lLastUpdateCv = pkgInfo.lastUpdateTime;
		}
		catch (PackageManager.NameNotFoundException localNameNotFoundException) {
			iVersionCodeCv = 0;
			sVersionNameCv = "";
			lLastUpdateCv = 0L;
		}
		
		sVersionCodeCv = String.valueOf(iVersionCodeCv);
		// Both keys are present with null values, so a receiver sees the keys with no account
		// attached.
		bundle.putString("s_cuacc", null);
		bundle.putString("s_orgcode", null);
		bundle.putString("package_name", sPackage);
		bundle.putString("version_code", sVersionCodeCv);
		bundle.putString("version_name", sVersionNameCv);
		bundle.putString("app_last_update", String.valueOf(lLastUpdateCv));
    
    	// The stored token is written into the static AppState.pendingLabel, so other code reading
    	// that field sees the value loaded here.
    	AppState.pendingLabel = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
		if (AppState.pendingLabel.isEmpty()) {
			// The empty case logs only the placeholder text, and the other case appends the token
			// after it.
			AppLogger.logDebug("_u1", "sTokenSaved=N_A");
    	}
		else {
			AppLogger.logDebug("_u1", "sTokenSaved=N_A " + AppState.pendingLabel);
		}
    
   	 	// A stored value containing the "?failtogetgcmtoken" marker triggers a call to
   	 	// _MyService.getFcmToken; the bundle below still receives the value read from preferences.
   	 	if (AppState.pendingLabel.contains("?failtogetgcmtoken")) {
    		_MyService.getFcmToken("u1", AppState.getAppContext()).isEmpty();
    	}
    	
		// TOKEN and ENC_TOKEN receive the same string, and ANDROID_ID and ENC_ANDROID_ID below do
		// the same.
		bundle.putString("TOKEN", AppState.pendingLabel);
		bundle.putString("ENC_TOKEN", AppState.pendingLabel);

		sHwIdCv = AppState.getHwId(false, context);
		String sAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		bundle.putString("ANDROID_ID", sAndroidId);
		bundle.putString("ENC_ANDROID_ID", sAndroidId);

        bundle.putString("Hwid", sHwIdCv);
        // The device's current wall-clock time in milliseconds, as a decimal string.
        bundle.putString("this_is_my_time", String.valueOf(System.currentTimeMillis()));

        // A negative selectedIndex skips the host lookup, so LAST_XMPP_CONNECT_SERVER is sent as
        // an empty string.
        if (AppState.selectedIndex >= 0) {
        	sLastXmppServer = AppState.getRemoteHost(false, AppState.getAppContext(), false, AppState.selectedIndex);
        }
        
        bundle.putString("LAST_XMPP_CONNECT_SERVER", sLastXmppServer);
        
		return;
	}
	

	/**
	 * Picks one package from the stored update list that is installed and older than the requested
	 * version, and returns its name and stored parameters; an empty Bundle means nothing is due.
	 * packageName, if not empty, limits the search to that package, and ignoreReminder returns the
	 * first match without checking or moving its reminder time.
	 */
	static Bundle buildUpdateBundle(Context context, boolean ignoreReminder, String packageName)
	{
		Bundle result = new Bundle();
		SettingsStore settingsStore = new SettingsStore(context);
		// The stored object maps each package name to a JSON string holding
		// package_version_to_update, package_forced_to_update and package_time_to_update, the form
		// that saveUpdateInfo writes.
		String sUpdateMeStr = settingsStore.getString("forced_to_update_app_list", "{}");


		JSONObject jsAllMeUpdate;

		try
		{
			// Stored text that cannot be parsed becomes an empty object, and that empty object is
			// written back at the end, which discards the unreadable list.
			jsAllMeUpdate = new JSONObject(sUpdateMeStr);
		} catch (JSONException localJSONException1) {
			jsAllMeUpdate = new JSONObject();
		}

		ContentValues cvAllMeUpdate;
		// Keys come from the ContentValues form of the list, while removals and reschedules below
		// are applied to jsAllMeUpdate, which is what gets saved.
		cvAllMeUpdate = AppLogger.jsonToValues(jsAllMeUpdate);
		String sUpdateMeStrOne = "";

		String sUpdateMePkg = "";

		PackageManager pm = context.getPackageManager();

		for (String sPkgKey : cvAllMeUpdate.keySet()) {
			// A non-empty packageName filters the list down to that single key.
			if ((!packageName.isEmpty()) && (!packageName.equals(sPkgKey))) {
				continue;
			}
			try
			{
				sUpdateMeStrOne = jsAllMeUpdate.getString(sPkgKey);
			}
			catch (JSONException localJSONException2)
			{
				// An entry whose value cannot be read as a string is removed from the saved list.
				jsAllMeUpdate.remove(sPkgKey);
				continue;
			}
			try
			{
				JSONObject jsUpdateMeOne = new JSONObject(sUpdateMeStrOne);
				ContentValues cvUpdateMeOne = AppLogger.jsonToValues(jsUpdateMeOne);
				String sUpdateMeVer = cvUpdateMeOne.getAsString("package_version_to_update");
				// An entry with no target version is skipped but kept in the list.
				if ((sUpdateMeVer == null) || (sUpdateMeVer.isEmpty())) {
					continue;
				}
				int iUpdateMeVer;
				try
				{
					iUpdateMeVer = Integer.parseInt(sUpdateMeVer);
				}
				catch (Exception localException) {
					continue;
				}
				long lUpdateMeDateTime = 0L;
				String sUpdateMeDatetime = cvUpdateMeOne.getAsString("package_time_to_update");
				if (sUpdateMeDatetime != null) {
					// A missing time leaves 0, which is in the past, so such an entry is due at
					// once.
					lUpdateMeDateTime = Long.parseLong(sUpdateMeDatetime);
				}
				int iCurVer;
				try
				{
					// A package that is not installed is skipped and kept in the list, so it can
					// be picked up once it is installed.
					iCurVer = pm.getPackageInfo(sPkgKey, 0).versionCode;
				}
				catch (PackageManager.NameNotFoundException localNameNotFoundException) {
					continue;
				}
				boolean bForceUpdateMe = cvUpdateMeOne.getAsString("package_forced_to_update").equals("1");
				// The installed version has reached the target, so the entry is removed for good;
				// for example, installed 42 against target 40 removes it.
				if (iCurVer >= iUpdateMeVer) {
					jsAllMeUpdate.remove(sPkgKey);
					continue;
				}
				if (ignoreReminder) {
					sUpdateMePkg = sPkgKey;
					break;
				}
				// The next reminder for this package is not due yet
				if (lUpdateMeDateTime >= System.currentTimeMillis()) {
					continue;
				}

				// 10,800,000 ms is 3 hours and 172,800,000 ms is 2 days; with logLevel 1 these
				// become 30 s and 60 s. A forced update found due at now=1,000,000 gets its next
				// reminder at 11,800,000.
				int iThreeHoAfter = 10800000;
				int iTwoDayAfter = 172800000;
				if (AppState.logLevel == 1) {
					iThreeHoAfter = 30000;
					iTwoDayAfter = 60000;
				}
				try
				{
					// The new reminder time is saved into the list before the package is returned,
					// so a second call right away finds it not yet due.
					jsUpdateMeOne.put("package_time_to_update", 
						System.currentTimeMillis() + (bForceUpdateMe ? iThreeHoAfter : iTwoDayAfter));
					jsAllMeUpdate.put(sPkgKey, jsUpdateMeOne.toString());
				}
				catch (JSONException localJSONException) {
					// If the reschedule cannot be written, the package is still recorded, but the
					// loop goes on and a later due package can replace it.
					sUpdateMePkg = sPkgKey;
					localJSONException.printStackTrace();
					continue;
				}
				// The first due package wins and the loop stops, so at most one package is
				// reported per call.
				sUpdateMePkg = sPkgKey;
				break;
			} 
			catch (JSONException localJSONException3)
			{
				localJSONException3.printStackTrace();
			}
		}
		// The list is saved on every call, so removals and moved reminder times persist even when
		// nothing is returned.
		settingsStore.putString("forced_to_update_app_list", jsAllMeUpdate.toString());
		if (!sUpdateMePkg.isEmpty())
		{
			result.putString("package_name_to_update", sUpdateMePkg);
			// This is the entry's string as read before the reminder time was moved, so it carries
			// the earlier package_time_to_update.
			result.putString("package_to_update_param", sUpdateMeStrOne);
		}
		return result;
	}
	
	/**
	 * Any row in sqlite_master whose tbl_name equals the bound name counts as a match; the name is
	 * passed as a query argument rather than joined into the SQL text.
	 */
	static boolean tableExists(SQLiteDatabase db, String tableName)
	{
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { String.valueOf(tableName) });
		if(cursor!=null) 
		{
			if(cursor.getCount()>0) 
			{
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}	
	
	/**
	 * Keeps a per-pair counter under the key dbName + "-" + tableName, starting from 0; for
	 * example, "main" and "users" use the key "main-users", and the first call stores 1.
	 */
	public static void incrementCounter(Context context, String dbName, String tableName) {
		int iTryConnectLanInSession = 0;
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		iTryConnectLanInSession = sp.getInt(dbName + "-" + tableName, 0);
		sp.edit().putInt(dbName + "-" + tableName, iTryConnectLanInSession + 1).apply();
		
		return;
	}

	/**
	 * Sends a lookup_lite_call with s_function req_url_list through AppLogger.sendRequest under
	 * the "csgaccount" identity, with no per-call data beyond those two keys.
	 */
	void requestUrlList(Context context) {
		ContentValues cvKey = null;
		Bundle bundle;
		bundle = new Bundle();

        bundle.putString("msg_action", "lookup_lite_call");
        bundle.putString("s_function", "req_url_list");
       
        AppLogger.sendRequest(false, "u1.ReqUrlFromServer call ", 
			"lookup_lite_call", context, -1, "", 
			false, true, 
			"csgaccount", "csgaccount", "csgaccount", "csgaccount",	
			null, bundle, "ReqTicketId", "csgaccount");

		return;
	}       

	/**
	 * Always returns iResult 0; sResult is "Postponed" when throttled and "Success" otherwise,
	 * including when a request is already pending.
	 */
	public Bundle testLanConnection(String sCallerIs, boolean bForceSend, ContentValues cvKey) {
		Bundle bResulBack = new Bundle();
		
		bResulBack.putInt("iResult", 0);
		bResulBack.putString("sResult", "Success");

		String sPackageName = "";
		String sOrgcode = "";
		String sContactId = "";
		String sEncKey = "";

		sPackageName = cvKey.getAsString("package_name");
		sOrgcode = cvKey.getAsString("s_orgcode");
		String sCuacc = cvKey.getAsString("s_cuacc");
		sContactId = cvKey.getAsString("s_contact_id");

		AppLogger.logDebug("_u1", "TestLAN_Host_Connection");
		
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		long lLastTestConnect = sp.getLong("PREF_LAST_TEST_LAN_CONNECT", 0);

		// Without bForceSend, calls within 60 s of the last recorded attempt are postponed; for
		// example, a last attempt at 100,000 and now at 130,000 give 30,000 < 60,000.
		if ((!bForceSend)  && (System.currentTimeMillis() - lLastTestConnect < 60_000)) {
			bResulBack.putString("sResult", "Postponed");
			return bResulBack;
		}

		//we need cache to store this upload.
		if (AppState.cacheRef == null) {
			AppState.cacheRef = new ServiceController(AppState.getAppContext());
		}
		boolean bTestLanConectd = false;
		
		// If a TEST_CONNECT_LAN_WS request for lan_csgsys_cuacc is already queued, only the
		// timestamp is renewed and no second upload is added.
		bTestLanConectd = AppState.cacheRef.hasPendingFunction("lan_csgsys_cuacc", "TEST_CONNECT_LAN_WS");
		
		if (bTestLanConectd) {
			lLastTestConnect = System.currentTimeMillis();
			sp.edit().putLong("PREF_LAST_TEST_LAN_CONNECT", lLastTestConnect).apply();

			bResulBack.putString("sResult", "Success");

			return bResulBack;
		}
		
		Bundle bUpField = new Bundle();
		Bundle infoBundle = new Bundle();

		JSONObject jsUpField = new JSONObject();
		// One millisecond value feeds s_save_milisec and both s_gid forms: prefixed with
		// "csgaccount" inside the JSON and with "00" in the outer bundle.
		String sGid = String.valueOf(System.currentTimeMillis());
		String sCode = AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);

		// infoBundle is empty, so the payload holds only the keys put below.
		JSONObject jsUpTxt = AppLogger.bundleToJson(infoBundle);

		try {
			jsUpTxt.put("s_table_type", "request");
			jsUpTxt.put("s_common_tabname", "lan_csgsys_cuacc");
			jsUpTxt.put("s_function", "TEST_CONNECT_LAN_WS");
			jsUpTxt.put("s_box_version", "1.0.0");
			jsUpTxt.put("s_jdata_version", "1.0.0");

			jsUpTxt.put("s_cuacc", sCuacc);
			jsUpTxt.put("s_orgcode", sOrgcode);
			jsUpTxt.put("s_package_name", sPackageName);
			jsUpTxt.put("s_code_inumber", sCode);
			jsUpTxt.put("s_save_timestamp_upd_edit", sCode);
			jsUpTxt.put("s_gid", "csgaccount" + sGid);
			jsUpTxt.put("s_save_milisec", sGid);

			jsUpTxt.put("caller_is", sCallerIs);

			// The request record is nested under the key "csgsys_cuacc" inside the upload field,
			// while the routing keys name lan_csgsys_cuacc.
			jsUpField.put("csgsys_cuacc", jsUpTxt);
		} catch (JSONException e1) {
			// A JSON failure is only printed; the upload still goes ahead with whatever keys were
			// added before it.
			e1.printStackTrace();
		}
		bUpField.putString("_plain_app_upload_field", jsUpField.toString());

		bUpField.putString("s_table_type", "request");
		bUpField.putString("s_common_tabname", "lan_csgsys_cuacc");
		bUpField.putString("s_function", "TEST_CONNECT_LAN_WS");
        bUpField.putString("msg_action", "upload_small_data");
		
		bUpField.putString("s_cuacc", sCuacc);
		bUpField.putString("s_orgcode", sOrgcode);
		bUpField.putString("package_name", sPackageName);
		bUpField.putString("s_code_inumber", sCode);
		bUpField.putString("s_save_timestamp_upd_edit", sCode);
		bUpField.putString("s_gid", "00" + sGid);
		bUpField.putString("s_save_milisec", sGid);

		AppState.hwIdRequested = true;
		// The timestamp is saved before queuing, so the next 60 s of unforced calls are postponed
		// whatever the insert does.
		lLastTestConnect = System.currentTimeMillis();
		sp.edit().putLong("PREF_LAST_TEST_LAN_CONNECT", lLastTestConnect).apply();
		
		AppState.hwIdRequested = true;
        
		AppLogger.logDebug("_u1", "TestLAN_Host_Connection");
		
		sEncKey = cvKey.getAsString("secure_key");
		
		// The returned Bundle is built before this call and is not changed by its outcome.
		AppState.cacheRef.insertUploadByGid(false, true, "upload_small_data", "-csgacc-", "sys_req", 
							sCuacc, sContactId, sOrgcode, sPackageName, sPackageName, 
							new ContentValues(), sEncKey, 
							bUpField, false);

		return bResulBack;
	}
	
	void saveUpdateInfo(SettingsStore settingsStore, ContentValues cvResult) {
		String sUpdatePkg = cvResult.getAsString("package_name_to_update");
		String sUpdateVer = cvResult.getAsString("package_version_to_update");
		String sUpdateForce = cvResult.getAsString("package_forced_to_update");
		
		// Nothing is stored unless both the package name and the target version are non-empty.
		if (sUpdatePkg == null) {
			return;
		}
		if (sUpdatePkg.isEmpty()) {
			return;
		}
		if (sUpdateVer == null) {
			return;
		}
		if (sUpdateVer.isEmpty()) {
			return;
		}
		
		// Only the two csgaccount package names, or names AppState.isKnownPackage accepts, can be
		// added to the update list.
		if ((!"com.solverex.csgaccount".equals(sUpdatePkg)) && (!"com.solverex.csgaccountx1".equals(sUpdatePkg))
				&& (!AppState.isKnownPackage(sUpdatePkg))) {
			return;
		}            	
		
		// The forced flag is normalised to "1" or "0"; any other value, such as "true", becomes
		// "0".
		if ((sUpdateForce == null) || (!sUpdateForce.equals("1")))
		{
			sUpdateForce = "0";
		}
		String sUpdateMeStr = settingsStore.getString("forced_to_update_app_list", "{}");
		JSONObject allMeUpdate;
		try
		{
			allMeUpdate = new JSONObject(sUpdateMeStr);
		}
		catch (JSONException e1)
		{
			allMeUpdate = new JSONObject();
		}
		try
		{
			JSONObject jsUpdateParam = new JSONObject();

			jsUpdateParam.put("package_version_to_update", sUpdateVer);
			jsUpdateParam.put("package_forced_to_update", sUpdateForce);
			String sUpdateMeDatetime = cvResult.getAsString("package_time_to_update");
			// With no time given, the entry's time is now, so the next buildUpdateBundle call
			// finds it already due.
			long lUpdateMeDateTime = System.currentTimeMillis();

			if (sUpdateMeDatetime != null) {
				lUpdateMeDateTime = Long.parseLong(sUpdateMeDatetime);
			}
			jsUpdateParam.put("package_time_to_update", lUpdateMeDateTime);
			// The parameters are stored as a JSON string inside the outer object, matching the
			// getString-then-parse read in buildUpdateBundle; a second save for the same package
			// replaces the first.
			allMeUpdate.put(sUpdatePkg, jsUpdateParam.toString());
		}
		catch (JSONException localJSONException) {
		}

		// The list is rewritten even if building the entry failed, in which case it keeps its
		// earlier content.
		settingsStore.putString("forced_to_update_app_list", allMeUpdate.toString());
		return;
	}
  
	void copyToClipboard(Context context, String text) {

		// Before API 11 only the older android.text.ClipboardManager with setText exists; later
		// versions set a plain-text ClipData labelled "csgaccount".
		if (Build.VERSION.SDK_INT < 11) {
			ClipboardManager clipboard = 
			        (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
			} 
		else {
			android.content.ClipboardManager clipboard = 
			        (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("csgaccount", text);
			clipboard.setPrimaryClip(clip);
		}
		
		return;
	}
	
	public void recreateTable(SQLiteDatabase db, String tableName, String createTableString) {
      
		// The table is dropped and built again first, so the only rows it ends up with are those
		// copied back from "<name>_temp".
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		
		String createTableQuery = "CREATE TABLE " + tableName + "(";
		String tempTableName = tableName + "_temp";
		
		// createTableString must supply the column definitions and the closing parenthesis, since
		// only "CREATE TABLE name(" is prepended.
		db.execSQL(createTableQuery + createTableString);
    
		boolean isTempTableExists = tableExists(db, tempTableName);

		if(isTempTableExists)
		{
			// Rows come from the temp table that alterTable fills; when there is no temp table,
			// the new table stays empty.
			Cursor cursor = db.query(tempTableName, null, null, null, null, null, null); 
			 // Now insert data in once by once from temp to table
			if( cursor != null ) 
			{            
				if (cursor.moveToFirst()) {             
					do {                    
							ContentValues values = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursor, values);
							// Null-valued columns are left out so the new schema's defaults apply,
							// and _id is removed so rows get fresh row ids.
							ContentValues cvNoNull = AppLogger.removeNullValues(values);
                      
							cvNoNull.remove("_id");
                    
							// SQLiteDatabase.insert reports a failed row by returning -1 rather
							// than throwing, so such rows are left out without stopping the copy.
							db.insert(tableName, null, cvNoNull);
						} while (cursor.moveToNext());
					}
				cursor.close();
			}
		}
		// The temp table is dropped after the copy, so a second recreateTable call finds no rows
		// to restore.
		db.execSQL("DROP TABLE IF EXISTS " + tempTableName);
    }
    
    /**
     * Each step divides with integer truncation, then thousands separators are added; for example,
     * 1,572,864 becomes 1536 KB, then "1 MB".
     */
    String formatByteSize(long size) {
		String suffix = null;
	   
		if (size >= 1024L) {
			suffix = " KB";
			size /= 1024L;
			if (size >= 1024L) {
				suffix = " MB";
				size /= 1024L;
				// GB is the largest unit, so values of 1024 GB or more keep counting in GB;
				// 1,099,511,627,776 bytes gives "1,024 GB".
				if (size >= 1024L) {
					suffix = " GB";
					size /= 1024L;
				}
			}
		}
	   
		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
	   
		// Commas go in every three digits from the right; for 1000 bytes (below 1024, so no
		// suffix) the length is 4, a comma goes in at index 1 for "1,000", and the index then
		// drops to -2 and stops.
		int iPosAfterComma = resultBuffer.length() - 3;
	   
		while (iPosAfterComma > 0) {
			resultBuffer.insert(iPosAfterComma, ',');
			iPosAfterComma -= 3;
		}
		if (suffix != null) {
			resultBuffer.append(suffix);
		}
		return resultBuffer.toString();
	}
	
    Set<String> getCommonTableList(Context context) {
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The returned set is the instance SharedPreferences hands out, which callers must not
		// modify; addCommonTable copies it before adding.
		Set<String> sSetResult = sp.getStringSet("COMMON_TABLE_LIST", new HashSet<String>());
		
		return sSetResult;
	}

	public void alterTable(SQLiteDatabase db, String tablename, String createquery) {
        
		boolean exists = tableExists(db, tablename);
		if( exists ) {
			// Any leftover temp table is dropped first, so CREATE TABLE cannot fail because one
			// already exists.
			db.execSQL("DROP TABLE IF EXISTS " + tablename + "_temp");
             //Create temp table
    		String createQuery = "CREATE TABLE " + tablename + "_temp" + " (";
			// createquery must end with the closing parenthesis, since only "CREATE TABLE
			// <name>_temp (" is prepended.
			db.execSQL(createQuery + createquery);
            Cursor cursor = db.query(tablename, null, null, null, null, null, null); 
			if( cursor != null ) {
				 if (cursor.moveToFirst()) {                    
					 do {                        
						 ContentValues values = new ContentValues();
						 DatabaseUtils.cursorRowToContentValues(cursor, values);
						 // Nulls and _id are removed as in recreateTable, so the temp rows get
						 // fresh ids and the temp schema's defaults.
						 ContentValues cvNoNull =  AppLogger.removeNullValues(values);
                 
						 cvNoNull.remove("_id");
						 try {                            
							 db.insert(tablename + "_temp", null, cvNoNull);                        
						 } 
						 catch (Exception e) {                            
							 // only this row is skipped; the copy goes on with the rest
						 }                    
					 } while (cursor.moveToNext());                
				 }            
				cursor.close();
			}  
		}
        // The source table is dropped once its rows are copied, or if it did not exist.
        db.execSQL("DROP TABLE IF EXISTS " + tablename);
    }
	
	Bundle requestWifiAllow(String sCallerIs, boolean bForceSend, ContentValues cvKey) {
		Bundle bResulBack = new Bundle();
		String sWifiSsid = "";
		String sWifiBssid = "";
		Bundle wifiBundle = AppLogger.getWifiInfoBundle(AppState.getAppContext());
		
		// iResult starts at -1 and stays there only for the missing-Wi-Fi case; every other path
		// sets 0.
		bResulBack.putInt("iResult", -1);

		sWifiSsid = wifiBundle.getString("SSID");
		sWifiBssid = wifiBundle.getString("BSSID");
		
		sWifiBssid = (sWifiBssid == null)? "" : sWifiBssid;
		if (sWifiBssid.isEmpty()) {
			bResulBack.putString("sResult", "no WIFI Connection");
			return bResulBack;
		}
		
		String sStrictWifiBssid = cvKey.getAsString("USER_STRICT_WIFI_BSSID_LIST");
		
		// A plain substring test: the current BSSID passes if it appears anywhere in the stored
		// list text, so the result is "Success" with no upload.
		if (sStrictWifiBssid.contains(sWifiBssid)) {
			bResulBack.putInt("iResult", 0);
			bResulBack.putString("sResult", "Success");
			return bResulBack;
		}
			
		bResulBack.putInt("iResult", 0);
		bResulBack.putString("sResult", "Success");

		String sPackageName = "";
		String sOrgcode = "";
		String sContactId = "";
		String sEncKey = "";
		String sStrictWifiSsid = "";

		sPackageName = cvKey.getAsString("package_name");
		sOrgcode = cvKey.getAsString("s_orgcode");
		String sCuacc = cvKey.getAsString("s_cuacc");
		sContactId = cvKey.getAsString("s_contact_id");
		sStrictWifiSsid = cvKey.getAsString("USER_STRICT_WIFI_LIST");

		sStrictWifiSsid = (sStrictWifiSsid == null)? "" : sStrictWifiSsid;
		
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		long lLastTestConnect = sp.getLong("PREF_LAST_TEST_LAN_CONNECT", 0);

		// The throttle here is 15 minutes (900,000 ms) and uses the same
		// PREF_LAST_TEST_LAN_CONNECT timestamp as testLanConnection, so a LAN test 5 minutes
		// earlier also postpones this request.
		if ((!bForceSend)  && (System.currentTimeMillis() - lLastTestConnect < 60000 * 15)) {
			bResulBack.putString("sResult", "Postponed");
			return bResulBack;
		}

		//we need cache to store this upload.
		if (AppState.cacheRef == null) {
			AppState.cacheRef = new ServiceController(AppState.getAppContext());
		}
		
		Bundle bDeviceInfo = new Bundle();
		// The JSON payload starts from putAppInfo's keys, so the token, Android ID, hardware id
		// and version fields go out with the Wi-Fi request.
		putAppInfo(AppState.getAppContext(), bDeviceInfo);
		
		Bundle bUpField = new Bundle();

		JSONObject jsUpField = new JSONObject();
		String sGid = String.valueOf(System.currentTimeMillis());
		String sCode = AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);

		JSONObject jsUpTxt = AppLogger.bundleToJson(bDeviceInfo);

		try {
			jsUpTxt.put("s_table_type", "request");
			jsUpTxt.put("s_common_tabname", "csgsys_cuacc");
			jsUpTxt.put("s_function", "PLEASE_ALLOW_THIS_WIFI");
			jsUpTxt.put("PLEASE_ALLOW_WIFI_SSID", sWifiSsid);
			jsUpTxt.put("PLEASE_ALLOW_WIFI_BSSID", sWifiBssid);
			jsUpTxt.put("USER_STRICT_WIFI_LIST", sStrictWifiSsid);
			
			jsUpTxt.put("s_box_version", "1.0.0");
			jsUpTxt.put("s_jdata_version", "1.0.0");
			jsUpTxt.put("s_cuacc", sCuacc);
			jsUpTxt.put("s_orgcode", sOrgcode);
			jsUpTxt.put("s_package_name", sPackageName);
			jsUpTxt.put("s_code_inumber", sCode);
			jsUpTxt.put("s_save_timestamp_upd_edit", sCode);
			jsUpTxt.put("s_gid", "csgaccount" + sGid);
			jsUpTxt.put("s_save_milisec", sGid);
			jsUpTxt.put("caller_is", sCallerIs);

			jsUpField.put("csgsys_cuacc", jsUpTxt);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		bUpField.putString("_plain_app_upload_field", jsUpField.toString());

		bUpField.putString("s_table_type", "request");
		bUpField.putString("s_common_tabname", "csgsys_cuacc");
		bUpField.putString("s_function", "PLEASE_ALLOW_THIS_WIFI");
        bUpField.putString("msg_action", "upload_small_data");
		bUpField.putString("s_cuacc", sCuacc);
		bUpField.putString("s_orgcode", sOrgcode);
		bUpField.putString("package_name", sPackageName);
		bUpField.putString("s_code_inumber", sCode);
		bUpField.putString("s_save_timestamp_upd_edit", sCode);
		bUpField.putString("s_gid", "00" + sGid);
		bUpField.putString("s_save_milisec", sGid);

		AppState.hwIdRequested = true;
		lLastTestConnect = System.currentTimeMillis();
		sp.edit().putLong("PREF_LAST_TEST_LAN_CONNECT", lLastTestConnect).apply();
		AppState.hwIdRequested = true;
        
		AppLogger.logDebug("_u1", "pleaseAllowThisWifi");
		
		sEncKey = cvKey.getAsString("secure_key");
		
		// needsRefresh is true only while the upload is being queued and is set back to false
		// right after.
		AppState.needsRefresh = true;
		AppState.cacheRef.insertUploadByGid(false, true, "upload_small_data", "-csgacc-", "sys_req", 
							sCuacc, sContactId, sOrgcode, sPackageName, sPackageName, 
							new ContentValues(), sEncKey, 
							bUpField, false);
		AppState.needsRefresh = false;
		
		return bResulBack;
	}

	void saveRetrySignOut(String sSavedBy, String sEncKey, String sPackageName, String sCuacc, String sContactId, String sOrgcode) {

		// Only sSavedBy "1" requires a secure key; other values are stored even with a null or
		// empty key.
		if (("1".equals(sSavedBy)) && ((sEncKey == null) || (sEncKey.isEmpty()))) {
			return;
		}
		if ((sPackageName == null) || (sPackageName.isEmpty())) {
			return;
		}
		// The account must resolve to a non-empty id through AppLogger.whichUserId before it can
		// be saved.
		if (AppLogger.whichUserId("prefSaveTrySignOut", sCuacc, sContactId).isEmpty()) {
			return;
		}
		if ((sOrgcode == null) || (sOrgcode.isEmpty())) {
			return;
		}
		JSONObject account = new JSONObject();
		try
		{
			account.put("s_contact_id", sContactId);
			account.put("s_cuacc", sCuacc);
			account.put("s_orgcode", sOrgcode);
			account.put("package_name", sPackageName);
			account.put("client", sSavedBy);
			account.put("secure_key", sEncKey);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		// A single JSON record is kept, so each save replaces any earlier pending sign-out retry.
		sp.edit().putString("PREF_RETRY_SIGN_OUT", account.toString()).apply();

		return;
	}
	
	void addCommonTable(Context context, String tableName) {
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Copy the stored set; the instance returned by getStringSet must not be modified
		Set<String> sSetTables = new HashSet<String>(sp.getStringSet("COMMON_TABLE_LIST", new HashSet<String>()));
		
		// A name already in the set leads to no write at all.
		if (!sSetTables.contains(tableName)) {
			sSetTables.add(tableName);
			android.content.SharedPreferences.Editor editor = sp.edit();
			
			// The same commit also removes any preference whose key equals the table name.
			editor.remove(tableName);
			editor.putStringSet("COMMON_TABLE_LIST", sSetTables);
			editor.apply();
		}
		return;
	}
  
	boolean sendTeamLog(Context appCtx, String sErrMsgTo, String sErrMsg, String sOtherMethodName, boolean showToast) {
		boolean result = true;

		ContentValues cvNameValue = new ContentValues();

		// Passing an empty ContentValues makes writeTeamLog report under the "csgaccount" system
		// identity, with the log prefix on and no previous send time.
		result = writeTeamLog(true, appCtx, true, sErrMsgTo, sErrMsg, sOtherMethodName, showToast, 0, cvNameValue, "", 0, 0);

		return result;
	}

	boolean writeTeamLog(boolean bForce, Context appCtx, boolean SHOW_LOGPREFIX, String sErrMsgTo, 
					String sErrMsg, String sOtherMethodName, 
					boolean showToast, long lLastSendTime, 
					ContentValues cvNameValue, 
					String sSendVia, int iErrorNumUseInApp, int iResultCodeFromServer) {

		// A null message is refused with false before any lookup or write.
		if (sErrMsg == null) {
			return false;
		}
		String sPackageName = "";
		String sContactId = "";
		String sOrgcode = "";
		String sCuacc = "";
		boolean hasUser = false;
		int iMaxErrCt = 0;
		
		String sVersionName = "";

		try {
			PackageManager pm = appCtx.getPackageManager();
			sVersionName = pm.getPackageInfo(appCtx.getPackageName(), 0).versionName;
			// The shared static prefix is updated on each successful version lookup, not just for
			// this call.
			logPrefix = "!!! " + sVersionName + " ";
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			AppLogger.logDebug("putTingtongLog", "FORCED_SHOW fail");
		}
		// With values present, a missing field becomes an empty string; an empty or null
		// cvNameValue switches to the "csgaccount" identity for all four fields.
		if ((cvNameValue != null) && (cvNameValue.size() > 0)) {
			sContactId = cvNameValue.getAsString("s_contact_id");
			if (sContactId == null) {
				sContactId = "";
			}
			sCuacc = cvNameValue.getAsString("s_cuacc");
			if (sCuacc == null) {
				sCuacc = "";
			}
			sOrgcode = cvNameValue.getAsString("s_orgcode");
			if (sOrgcode == null) {
				sOrgcode = "";
			}
			sPackageName = cvNameValue.getAsString("package_name");
			if (sPackageName == null) {
				sPackageName = "";
			}
			// hasUser is set when either id is non-empty and its length is a multiple of 4; for
			// example, an 8-character s_cuacc counts and a 6-character one does not.
			if ((sContactId.length() != 0) && (sContactId.length() % 4 == 0)) {
				hasUser = true;
			}
			if ((sCuacc.length() != 0) && (sCuacc.length() % 4 == 0)) {
				hasUser = true;
			}
		} 
		else {
			hasUser = true;
			sPackageName = sContactId = sCuacc = sOrgcode = "csgaccount";
		}
		if (!sVersionName.isEmpty()) {
			sVersionName.substring(sVersionName.length() - 1).equals(".");
		}
		if (hasUser == false) {
			iMaxErrCt = (AppState.logActive) ? 10 : 3;
		}
		int iLoop = 0;

		String sReportMsg = sErrMsg + " dumpMethod:";

		// Appends eleven caller method names, from depth 10 down to 0, each followed by " | ", so
		// the stored text includes the call chain.
		for (iLoop = 10; iLoop >= 0; iLoop--) {
			sReportMsg = sReportMsg + AppLogger.getCallerMethodName(iLoop, false) + " | ";
		}

		TingTongLog tingTongDb = new TingTongLog(appCtx);
		
		// Errors that TingTongLogDb recognises as known end the call with true and store nothing.
		if (new TingTongLogDb(appCtx).isKnownError(sReportMsg, sOtherMethodName)) {
			return true;
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		String sTingTongLogRecent = sp.getString("PREF_TINGTONGLOG_RECENT_MSG", "");
		
		sTingTongLogRecent = (sTingTongLogRecent == null)? "" : sTingTongLogRecent;
		// The first 38 characters of the report, in brackets, form the recent-message key; a key
		// already in the recent buffer makes the call return false.
		String sRecent = "[" + sReportMsg.substring(0, 38) + "]";
		if (sTingTongLogRecent.contains(sRecent)) {
			return false;
		}
		// New keys go at the front and the buffer is cut to 800 characters, so the oldest keys
		// fall off the end; 790 stored characters plus a 40-character key are cut back to 800.
		sRecent += sTingTongLogRecent;
		if (sRecent.length() > 800) {
			sRecent = sRecent.substring(0, 800);
		}
		sp.edit().putString("PREF_TINGTONGLOG_RECENT_MSG", sRecent).apply();
		
		AppLogger.logDebug("putTingtongLog", sReportMsg);

		AppState.ready = true;
		if (AppState.serviceRef == null) {
			AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
		}
		String keysValue;
		int iUserSize = AppState.serviceRef.findUser(false, 
								"u1.putTingTongLogCv", 0, sPackageName, null, sCuacc, sOrgcode, sContactId).size();
		// With no matching user, the report goes out under the "csgaccount" system values for
		// cuacc, package and orgcode, and the message gains a note naming the ids that were tried;
		// sContactId keeps its value.
		if (iUserSize == 0) {
			keysValue = "try to report Tingtonglog by ";
			keysValue = keysValue + sContactId + "/" + sCuacc + " / " + sOrgcode + " / " + sPackageName;
			keysValue = keysValue + " but no user found then use SYSTEM USER to report.";
			sCuacc = sPackageName = sOrgcode = "csgaccount";
		}
		else {
			keysValue = "";
		}
		String sAllSignInUser = sp.getString("PREF_ALL_SIGN_IN_CUACC_IN_DEVICE", "");
		// The signed-in user list comes from preferences, and from serviceRef only when that
		// preference is empty.
		if (sAllSignInUser.isEmpty()) {
			sAllSignInUser = AppState.serviceRef.getUserListString();
		}
		boolean isSameError = tingTongDb.hasError(sReportMsg, "");
		
		// A message already stored only has its occurrence count raised, and the result of that
		// update is returned.
		if (isSameError) {
			return tingTongDb.incrementOccurCount(sReportMsg);
		}
		ContentValues cvSaveToTingTong = new ContentValues();

		// 7,200,000 ms is 2 hours after the time of saving.
		cvSaveToTingTong.put("when_to_clear", String.valueOf(System.currentTimeMillis() + 7200000L));
		cvSaveToTingTong.put("Hwid", AppState.getHwId(false, AppState.getAppContext()));

		sErrMsgTo = (sErrMsgTo == null) ? "" : sErrMsgTo;
    	cvSaveToTingTong.put("error_message_receiver", sErrMsgTo);

		cvSaveToTingTong.put("s_contact_id", sContactId);
		cvSaveToTingTong.put("s_cuacc", sCuacc);
		cvSaveToTingTong.put("s_orgcode", sOrgcode);
		cvSaveToTingTong.put("package_name", sPackageName);

		cvSaveToTingTong.put("send_via", sSendVia);

		cvSaveToTingTong.put("error_num_use_in_client", Integer.valueOf(iErrorNumUseInApp));
		cvSaveToTingTong.put("result_code_from_server", Integer.valueOf(iResultCodeFromServer));

		cvSaveToTingTong.put("error_message", (SHOW_LOGPREFIX ? logPrefix : "") + sReportMsg + "  -- " + keysValue);

		String lastPerform = sp.getString("LAST_USER_HAS_ACTION", "No one has action on device ");
		cvSaveToTingTong.put("error_more_detail", 
						" Installer: " + sp.getString("PREF_INSTALLER", "N/A") + " " + 
						Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + lastPerform + sAllSignInUser 
					+ "            ...    ------- "
					+ sOtherMethodName);

		cvSaveToTingTong.put("s_save_milisec", String.valueOf(System.currentTimeMillis()));
		cvSaveToTingTong.put("s_save_timestamp_upd_edit", 
			AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0));
		cvSaveToTingTong.put("s_create_timestamp", String.valueOf(System.currentTimeMillis()).trim());

		long lNumberFuture = tingTongDb.insertError(sReportMsg, sOtherMethodName, cvSaveToTingTong);
		
		// Success means TingTongLog returned a row number above zero.
		return (lNumberFuture > 0)? true : false;
	}
	
	Bundle handleLanRequest(ContentValues cvKey) {
		Bundle bResultBack = new Bundle();
		String sOrgcode = "";
		boolean bUserStrictWifi = false;
		boolean bUserStrictLanHost = false;
		Bundle lanInfoBundle = null;
		
		// Every path except the probe start leaves iResult at -1, with sResult explaining why.
		bResultBack.putInt("iResult", -1);

		sOrgcode = cvKey.getAsString("s_orgcode");
		// A missing orgcode is rejected before any lookup.
		if ((sOrgcode == null) || (sOrgcode.isEmpty())) {
			bResultBack.putString("sResult", "Please try again.");
			return bResultBack;
		}
		if (AppState.serviceRef == null) {
			AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
		}
		lanInfoBundle = AppState.serviceRef.getLanStrictConfig(cvKey);
		
		bUserStrictWifi = lanInfoBundle.getBoolean("USER_STRICT_CHECK_WIFI", false);
		bUserStrictLanHost = lanInfoBundle.getBoolean("USER_STRICT_CHECK_HOST", false);

		// Only the host flag decides the outcome here; the Wi-Fi flag read above does not change
		// the path.
		if (bUserStrictLanHost) {
			if (AppState.remoteRef == null) {
				AppState.remoteRef = new BandwidthSettings(AppState.getAppContext());
			}
			Bundle bLanHostList = AppState.remoteRef.getLanWsServerIps(cvKey.getAsString("s_orgcode"), true);

			// Probing starts only when at least one LAN WS server IP is configured for the
			// orgcode; the returned Bundle holds no probe result.
			if (bLanHostList.size() > 0) {
				VpnChecker vpnCheck = new VpnChecker();
			    vpnCheck.probeLanHosts(sOrgcode, bLanHostList);
				
				bResultBack.putInt("iResult", 0);
				bResultBack.putString("sResult", "pv_work_in_process");

				return bResultBack;
			}
			bResultBack.putString("sResult", "No LAN WS ip have been set.");
		}
		else {
			bResultBack.putString("sResult", "This user has no permission to access LAN WS");
		}

		return bResultBack;
	}
	
	void sendDeviceInfo(Context mContext, String sSendTo) {
		// cvKeysValue is created empty, so each lookup below returns null, and tx_id,
		// s_tx_timestamp and s_tx_nanotime are always sent as "N/A".
		ContentValues cvKeysValue = new ContentValues();

		Bundle bDeviceInfo = AppLogger.getDeviceInfoBundle(mContext);

		bDeviceInfo.putString("msg_action", "get_device_info");
		String sKey = null;
		sKey = cvKeysValue.getAsString("tx_id");
		if (sKey == null) {
			bDeviceInfo.putString("tx_id", "N/A");
		}
		else {
			bDeviceInfo.putString("tx_id", sKey);
		}
		sKey = cvKeysValue.getAsString("s_tx_timestamp");
		if (sKey == null) {
			bDeviceInfo.putString("s_tx_timestamp", "N/A");
		}
		else {
			bDeviceInfo.putString("s_tx_timestamp", sKey);
		}
		sKey = cvKeysValue.getAsString("s_tx_nanotime");
		if (sKey == null) {
			bDeviceInfo.putString("s_tx_nanotime", "N/A");
		}
		else {
			bDeviceInfo.putString("s_tx_nanotime", sKey);
		}
		// putAppInfo runs after the device info is gathered, so any key it shares with that Bundle
		// takes putAppInfo's value.
		putAppInfo(mContext, bDeviceInfo);
		
		String sCallerIs = "XMPP_MessageProcessing.sendDeviceInfo call ";
		boolean bStrictChannelChecking = false;
		
		boolean bError = true;
		bError = AppLogger.sendRequest(bStrictChannelChecking, sCallerIs, 
				"get_device_info", mContext, -1, "", 
				false, false, 
				"csgaccount", "csgaccount", "csgaccount", "csgaccount",	
				null, bDeviceInfo, "UserServerTicketId", "csgaccount");

		// A true return from sendRequest is treated as a failure and logged through a new AppState
		// instance.
		if (bError) {
			new AppState().addLogMessage("GCM  send DeviceInfo FAIL..... ");
		}
	}
	
	public void onUserListChanged(String sCallerIs) {
		Bundle bDeviceInfo = new Bundle();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
		// The stored signed-in account text is sent as is under a key named like the action; an
		// empty preference still sends an empty value.
		String sUploadField = sp.getString("PREF_SIGN_IN_CUACC_IN_DEVICE", "");

		bDeviceInfo.putString("msg_action", "UP_SIGN_IN_CUACC_TO_SERVER");
		bDeviceInfo.putString("s_function", "");
		bDeviceInfo.putString("MSG_EVENT_CALLER", sCallerIs);

		// tx_id also becomes the message id argument below; it and s_tx_timestamp come from
		// separate clock reads, so they can differ by a millisecond.
		bDeviceInfo.putString("tx_id", String.valueOf(System.currentTimeMillis()));
		bDeviceInfo.putString("s_tx_timestamp", String.valueOf(System.currentTimeMillis()));
		bDeviceInfo.putString("s_tx_nanotime", String.valueOf(System.nanoTime()));
		bDeviceInfo.putString("s_common_tabname", "");

		bDeviceInfo.putString("s_contact_id", "csgaccount");
		bDeviceInfo.putString("s_cuacc", "csgaccount");
		bDeviceInfo.putString("s_orgcode", "csgaccount");
		bDeviceInfo.putString("package_name", "csgaccount");

		bDeviceInfo.putString("UP_SIGN_IN_CUACC_TO_SERVER", sUploadField);
		
		MessageSender apiSend = new MessageSender(AppState.getAppContext());
		
		String sCallerBack = "dbUserProfile.addPrefSignInUser";
		
		apiSend.dispatchMessage(false, false, 
					sCallerBack, "UP_SIGN_IN_CUACC_TO_SERVER", AppState.getAppContext(), -1, "", 
					false, false, 
					"csgaccount", "csgaccount", "csgaccount", "csgaccount",	
					bDeviceInfo.getString("tx_id"), bDeviceInfo, "InTicketId", "");

    	return;
	}
   
	/**
	 * Has an empty body, so calls have no effect.
	 */
	static void logEvent(String paramString1, String paramString2)
	{
	}

	/**
	 * Sends the push token taskName to the server: queues it as the system user's REGISTER_GCM_TOKEN
	 * record of csgsys_cuacc, which the service pulse sends. Returns whether it was queued.
	 */
	boolean checkPermission(String sMsg, Context myCtx, boolean bTingTongLog, String taskName) {
		if (AppState.cacheRef == null) {
			AppState.cacheRef = new ServiceController(AppState.getAppContext());
		}
		if (AppState.serviceRef == null) {
			AppState.serviceRef = new UserProfileDb(AppState.getAppContext());
		}
		// The system user's record provides the secure_key passed to insertUploadByGid below.
		ContentValues cvKey = AppState.serviceRef.findUser(false, sMsg, 0, "csgaccount", null, "csgaccount", "csgaccount", "csgaccount");
		// The gid is "csgaccount" followed by the current millisecond time, and it is placed both
		// inside the JSON record and in the outer bundle.
		String sGid = "csgaccount" + System.currentTimeMillis();
		String sCode = AppState.formatDateTime("GMT", null, 0, 0, 0, 0, 0, 0);
		JSONObject jsUpField = new JSONObject();
		try {
			JSONObject jsUpTxt = new JSONObject();
			jsUpTxt.put("s_common_tabname", "csgsys_cuacc");
			jsUpTxt.put("s_function", "REGISTER_GCM_TOKEN");
			jsUpTxt.put("TOKEN", taskName);
			jsUpTxt.put("s_gid", sGid);
			jsUpField.put("csgsys_cuacc", jsUpTxt);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Bundle bUpField = new Bundle();
		bUpField.putString("_plain_app_upload_field", jsUpField.toString());
		bUpField.putString("s_common_tabname", "csgsys_cuacc");
		bUpField.putString("s_function", "REGISTER_GCM_TOKEN");
		bUpField.putString("s_save_timestamp_upd_edit", sCode);
		bUpField.putString("s_gid", sGid);
		Bundle bResult = AppState.cacheRef.insertUploadByGid(false, false, "upload_small_data", "-csgacc-", "sys_upload",
				"csgaccount", "csgaccount", "csgaccount", "csgaccount", "csgaccount",
				new ContentValues(), cvKey.getAsString("secure_key"), bUpField, false);
		// Only an iResult of 0 counts as queued; a missing iResult defaults to -1, which gives
		// false.
		return bResult.getInt("iResult", -1) == 0;
	}

}
