/*
 * Keeps a SQLite queue of prepared outbound messages in table TB_OUT_BOUND_PREPARED_MSG and drives
 * their sending, acknowledgement marking and cleanup. scanUploadQueue picks the next due row by
 * transaction-type priority and hands it to resendMessage. resendMessage sends gcm and xmpp rows
 * through MessageSender, and sends ws and lan_ws rows through the inner WsUploadTask, which posts
 * them off the main thread. An accepted ws reply is queued in shared preferences by
 * recordWsDelivery, and updateWsJustDelivered later writes it back to the rows. markStatusFlags
 * applies incoming delivered, sent and accepted flags to a matching row and its sibling rows. The
 * static blocked flag and AppState.syncInProgress hold off the delete and cleanup methods while a
 * mark, a sync or an upload is in progress, and per-host counters in preferences are bumped on
 * delivery and reset by clearQueue.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPendingStore extends SQLiteOpenHelper {
   static String defaultText = "";
   /**
    * Only closeIfIdle touches this, resetting it to zero whenever it runs unblocked.
    */
   private static int idleCounter;
   /**
    * Raised by markStatusFlags for the duration of a mark and set directly by setBlocked. While it
    * is true, clearQueue, cleanOldMessages, deleteFinishedMessages, closeIfIdle,
    * deleteRepeatMessages, rescheduleRepeats, getPendingFlags and an unforced dumpQueue all return
    * without touching the table. Because it is static, one instance's mark blocks cleanup in every
    * instance.
    */
   private static boolean blocked;
   private final boolean active;
   /**
    * Tag that every log line of the outer class is written under.
    */
   private final String logTag;
   /**
    * Earliest wall-clock time in milliseconds at which resendMessage will send another row. Each
    * send moves it 300 ms ahead, and it is static, so the limit holds across all instances.
    */
   static long lastResendTime;
   /**
    * Column names of the queue table, read from an unfiltered query on the first queryMessages
    * call and reused by every later call in the process.
    */
   private static ArrayList<String> columnCache;
   private static boolean fresh = true;
   /**
    * Time of the last successful write, send or lookup. closeIfIdle keeps the database open until
    * 15 seconds after this moment.
    */
   private static long lastActivityTime;
   /**
    * Time PREF_RECENT_UPLOAD was last cleared by scanUploadQueue; zero until the first scan sets
    * it.
    */
   private static long lastUploadCheckTime;
   /**
    * Number of ws uploads whose background work has started but whose onPostExecute has not yet
    * run. It is changed only under the class lock, and the last upload to finish restores the sync
    * flag.
    */
   static int activeUploads;
   /**
    * Last value passed to setBlocked. When the last running upload finishes, its onPostExecute
    * copies this back into AppState.syncInProgress, so a sync requested during an upload is not
    * lost. It is volatile so that value is seen across threads.
    */
   private static volatile boolean syncRequested;

   public UploadPendingStore(Context context) {
      // Opens the database "MsgBoxPrepared" at schema version 72. A version change goes through
      // onUpgrade, which drops and rebuilds the queue table.
      super(context, "MsgBoxPrepared", (SQLiteDatabase.CursorFactory)null, 72);
      this.logTag = "dbUpMsgPrepared";
      this.active = true;
      fresh = false;
   }

   /**
    * Called from handleWebResult when a ws server accepts a row. Instead of updating the row
    * directly, it queues a JSON record with the row id, the next resend time and flags in
    * preferences, and updateWsJustDelivered applies that record to the row later. It then counts
    * the delivery for the tech and the host.
    */
   private void recordWsDelivery(ContentValues values) {
      String rowId = String.valueOf(values.getAsInteger("_id"));
      values.getAsString("s_common_tabname");
      String txId = values.getAsString("tx_id");
      String txType = values.getAsString("tx_type");
      boolean isRequest = "sys_req".equals(txType) || "req".equals(txType);
      String gid = values.getAsString("s_gid");
      String msgingTech = values.getAsString("MSGING_TECH");
      String msgAction = values.getAsString("msg_action");
      // Fallback resend delay of 10 seconds, used when no valid push token is known.
      int delay = 10000;
      // With a valid push token, requests (sys_req or req) wait 10 seconds before a resend and
      // every other type waits 15 seconds. For example, an upload row with a token gets 15000 ms,
      // and without a token it gets 10000 ms.
      int tokenDelay = isRequest ? 10000 : 15000;
      boolean isSmallData = "download_small_data".equalsIgnoreCase(msgAction) || "small_data".equalsIgnoreCase(msgAction);
      String roleUpload = values.getAsString("ROLE_UPLOAD");
      // An empty cached token, or one carrying the failure marker, is reloaded from preferences
      // before the delay is chosen, so a token that arrived since the last check is taken into
      // account.
      if (AppState.pendingLabel.isEmpty() || AppState.pendingLabel.contains("?failtogetgcmtoken")) {
         AppState.pendingLabel = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
      }

      // a valid push token allows the longer resend delay
      if (!AppState.pendingLabel.isEmpty() && !AppState.pendingLabel.contains("?failtogetgcmtoken")) {
         delay = tokenDelay;
      }

      String hasDownloadData = "0";
      // A lan_ws row overrides every other choice with 100 ms. Otherwise a small-data download
      // whose ROLE_UPLOAD is "0" gets 1 second and HAS_DOWNLOAD_DATA "1", which rescheduleRepeats
      // reads to repeat it at once. For example, msg_action "small_data", role "0", tech "ws"
      // gives delay 1000 and flag "1".
      if ("lan_ws".equals(msgingTech)) {
         delay = 100;
      } else if (isSmallData && "0".equals(roleUpload)) {
         delay = 1000;
         hasDownloadData = "1";
      }

      // Absolute time as a string. For example, now 1,000,000 plus a 15,000 delay is stored as
      // "1015000".
      String nextResend = String.valueOf(System.currentTimeMillis() + delay);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
      // The class lock keeps two upload threads from interleaving the read-modify-write of the two
      // preference strings below, which would otherwise drop one of the records.
      synchronized (UploadPendingStore.class) {
      String txIdList = prefs.getString("PREF_WS_JUST_DELI_TXID_LIST", "");
      // Ids are stored framed as ",id,", so the check matches whole ids only. Appending gives
      // lists such as ",a,,b,". A tx id already listed is skipped and gets no second JSON record.
      if (!txIdList.contains("," + txId + ",")) {
         String newTxIdList = txIdList + "," + txId + ",";
         prefs.edit().putString("PREF_WS_JUST_DELI_TXID_LIST", newTxIdList).apply();
         // An unset preference starts an empty JSON array, to which the entry is appended.
         String pending = prefs.getString("PREF_WS_JUST_DELI_NEXT_TIME_TO_RESEND", "[]");
         // The tx id list has already been saved at this point. If the stored array is not valid
         // JSON, the exception is printed and no record is added for this tx id.
         if (!pending.isEmpty()) {
            try {
               JSONArray array = new JSONArray(pending);
               JSONObject entry = new JSONObject();
               entry.put("tx_id", txId);
               // The keys prefixed with "tx_id" are the exact names updateWsJustDelivered reads
               // back, so renaming one side means renaming the other.
               entry.put("tx_idTIME_TO_RESEND", nextResend);
               entry.put("tx_id_id", rowId);
               entry.put("tx_idHAS_DOWNLOAD_DATA", hasDownloadData);
               entry.put("tx_idMSGING_TECH", msgingTech);
               entry.put("tx_ids_gid", gid);
               array.put(entry);
               prefs.edit().putString("PREF_WS_JUST_DELI_NEXT_TIME_TO_RESEND", array.toString()).apply();
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }
      }

      // The counters are bumped on every accepted reply, including when the tx id was already
      // listed.
      this.recordDeliveryCount(msgingTech, values);
   }

   /**
    * Dispatches one row through MessageSender for the gcm or xmpp tech and returns whether the
    * dispatch succeeded. The per-tech and per-host delivery counters are bumped only on success,
    * and the row itself is updated by the caller.
    */
   private boolean sendMessage(String caller, String msgingTech, Context context, ContentValues values, Bundle bundle) {
      String msgAction = values.getAsString("msg_action");
      values.getAsString("s_common_tabname");
      String packageName = values.getAsString("package_name");
      String contactId = values.getAsString("s_contact_id");
      String cuacc = values.getAsString("s_cuacc");
      String orgCode = values.getAsString("s_orgcode");
      String txId = values.getAsString("tx_id");
      if (packageName != null && !packageName.isEmpty() && orgCode != null && !orgCode.isEmpty() && cuacc != null) {
         cuacc.isEmpty();
      }

      values.getAsString("TicketId");
      values.getAsString("MethodName");
      values.getAsString("original_packagename");
      "1".equals(values.getAsString("USER_MUST_STAY_SIGN_IN"));
      "0".equals(values.getAsString("NEED_VALIDATE_USER"));
      String ticketColumn = values.getAsString("TICKET_COLUMN_NAME");
      AppState.refreshRemoteConfig(context, false);
      MessageSender sender = new MessageSender(context);
      // an xmpp row goes to its own channel, kept in ws_channel
      int xmppIndex = "gcm".equals(msgingTech) ? -1 : Integer.parseInt(values.getAsString("ws_channel"));
      // The last argument identifies this store to the sender, using the same name as the log tag.
      boolean sent = sender.dispatchMessage(false, false, caller, msgAction, context, xmppIndex, "", false, false, packageName, cuacc, contactId, orgCode, txId, bundle, ticketColumn, "dbUpMsgPrepared");
      if (sent) {
         this.recordDeliveryCount(msgingTech, values);
      }

      return sent;
   }

   /**
    * Tells listening components that a ws upload for a package and tab completed, using the
    * NOTIFY_FROM_SERVER action with command "send_completed". It is sent only from the
    * HTTP-success branch of WsUploadTask.
    */
   private void broadcastSendCompleted(String packageName, String tabName) {
      Intent intent = new Intent();
      intent.setAction("com.solverex.csgaccount.NOTIFY_FROM_SERVER");
      intent.putExtra("command", "send_completed");
      intent.putExtra("package_name", packageName);
      intent.putExtra("s_common_tabname", tabName);
      // 32 is Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so the broadcast also reaches apps in the
      // stopped state.
      intent.addFlags(32);
      AppState.getAppContext().sendBroadcast(intent);
   }

   /**
    * Increments two delivery counters in default preferences, one per tech and one per host, and
    * records the host in PREF_HOST_LIST. For example, tech "ws" and host "h1" bump "UPwsHAS_DELI"
    * and "UPh1HAS_DELI", and the list grows from "" to ",h1".
    */
   private void recordDeliveryCount(String msgingTech, ContentValues values) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
      String counterKey = msgingTech + "HAS_DELI";
      String host = values.getAsString("target_url_hostname");
      // The row must carry target_url_hostname. An empty value is counted under "unknown", which
      // is the same name markStatusFlags uses, so the two sets of counters line up.
      if (host.isEmpty()) {
         host = "unknown";
      }

      // An xmpp counter is split by the remote xmpp index stored in preferences. Index 2 gives
      // "xmpp2HAS_DELI", and an unset index of -1 gives "xmppXHAS_DELI".
      if (msgingTech.equals("xmpp")) {
         int xmppIndex = prefs.getInt("PREF_YOUR_REMOTE_XMPP_INDEX", -1);
         counterKey = msgingTech + (xmppIndex >= 0 ? String.valueOf(xmppIndex) : "X") + "HAS_DELI";
      }

      int count = prefs.getInt("UP" + counterKey, 0) + 1;
      prefs.edit().putInt("UP" + counterKey, count).apply();
      int hostCount = prefs.getInt("UP" + host + "HAS_DELI", 0) + 1;
      prefs.edit().putInt("UP" + host + "HAS_DELI", hostCount).apply();
      String hostList = prefs.getString("PREF_HOST_LIST", "");
      // The list starts with a comma, and adding a trailing comma lets its last entry match too.
      // For example, ",h1,h2" becomes ",h1,h2,", which contains ",h2,", so h2 is not added twice.
      if (!(hostList + ",").contains("," + host + ",")) {
         String newHostList = hostList + "," + host;
         prefs.edit().putString("PREF_HOST_LIST", newHostList).apply();
      }
   }

   /**
    * Applies confirmation flags (HAS_DELI, HAS_SC or HAS_AC equal to "1" in values) to the
    * matching queued row and then to its sibling rows. It returns the names of the flags being
    * marked, such as ",HAS_DELI," or ",HAS_SC,". It returns "0" when there is no tx id, when a
    * multi-part message lacks its part number, or when no usable row is found. Rows are found
    * first with a precise query and then with looser fallbacks.
    */
   String markStatusFlags(ContentValues values) {
      String rawTxId = values.getAsString("tx_id");
      if (rawTxId != null && !rawTxId.isEmpty()) {
         String txId = rawTxId.trim();
         AppLogger.logDebug(this.logTag, "splitxxP mark  TXID---------- " + txId);
         // MSGING_TECH must be present in values, because trim on a missing value throws before
         // any lookup.
         String tech = values.getAsString("MSGING_TECH").trim();
         String txType = values.getAsString("tx_type");
         boolean isRequest = "sys_req".equals(txType) || "req".equals(txType);
         String markDeli = values.getAsString("HAS_DELI");
         String markSc = values.getAsString("HAS_SC");
         String markAc = values.getAsString("HAS_AC");
         boolean superScAc = "1".equals(values.getAsString("super_sc_ac"));
         // A super_sc_ac confirmation resets the raid delivery counter and its reset time. Later
         // it forces all requested flags onto the row and widens the sibling sweep to every row
         // with the same key.
         if (superScAc) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            prefs.edit().putLong("PREF_RAID_DELI_COUNT", 0L).apply();
            prefs.edit().putLong("PREF_TIME_TO_RESET_RAID_DELI_COUNT", 0L).apply();
         }

         String route = values.getAsString("ROUTE_TO_SERVER");
         String routeToServer = (route == null ? "" : route).trim();
         AppLogger.logDebug(this.logTag, "splitxxP scanUploadData found markScAc ");
         String hostName = values.getAsString("target_url_hostname");
         if (hostName == null) {
            hostName = "";
         }

         String partNum = values.getAsString("s_part_num");
         String currentMarks = "";
         if (partNum == null) {
            partNum = "";
         }

         String totalPart = values.getAsString("s_total_part");
         if (totalPart == null) {
            totalPart = "";
         }

         String targetArg;
         String targetClause;
         // Narrows the match to the most specific target available: host name first, then route,
         // then tech, and no target filter when all three are empty. For example, an empty host
         // with route "r1" gives "ROUTE_TO_SERVER =? " with argument "r1".
         if (hostName.isEmpty()) {
            if (routeToServer.isEmpty()) {
               if (tech.isEmpty()) {
                  targetArg = "";
                  targetClause = "";
               } else {
                  targetClause = "MSGING_TECH =? ";
                  targetArg = tech;
               }
            } else {
               targetClause = "ROUTE_TO_SERVER =? ";
               targetArg = routeToServer;
            }
         } else {
            targetClause = "target_url_hostname =? ";
            targetArg = hostName;
         }

         String partClause;
         // A total of "1" needs no part filter. An empty total filters on the part number only
         // when one is given. Any other total requires a part number and returns "0" without it.
         // For example, total "3" with part "2" adds "s_part_num =? ".
         if (!totalPart.equals("1")) {
            if (totalPart.isEmpty()) {
               if (partNum.isEmpty()) {
                  partClause = "";
               } else {
                  partClause = "s_part_num =? ";
               }
            } else {
               if (partNum.isEmpty()) {
                  AppLogger.logDebug(this.logTag, "splitxxP mark FAIL ... Total Part is " + totalPart + " BUT no Part Num");
                  return "0";
               }

               partClause = "s_part_num =? ";
            }
         } else {
            partClause = "";
         }

         // Selection and argument order must match. For example, host "h1", total "3" and part "2"
         // give "tx_id =?  AND target_url_hostname =?  AND s_part_num =? " with arguments {txId,
         // "h1", "2"}.
         String selection = "tx_id =? ";
         if (!targetClause.isEmpty()) {
            selection = "tx_id =?  AND " + targetClause;
         }

         if (!partClause.isEmpty()) {
            selection = selection + " AND " + partClause;
         }

         String[] selectionArgs;
         if (targetClause.isEmpty()) {
            if (partClause.isEmpty()) {
               selectionArgs = new String[]{txId};
            } else {
               selectionArgs = new String[]{txId, partNum};
            }
         } else {
            selectionArgs = partClause.isEmpty() ? new String[]{txId, targetArg} : new String[]{txId, targetArg, partNum};
         }

         String tabName = values.getAsString("s_common_tabname");
         ContentValues found = new ContentValues();
         // Holds off clearQueue and the other cleanup methods while the row is looked up and
         // updated. Every return after this point clears the flag again.
         blocked = true;
         this.getWritableDatabase();
         String rowId = "";
         int attempt = 0;

         // first the exact row, then looser matches on tech and tx id only
         do {
            String query;
            String[] queryArgs;
            // Attempt 0 uses the precise selection. Attempt 1 matches on tech and tx id, and when
            // a flag is being marked it prefers rows where the first marked flag is still not "1".
            // Attempt 2 matches on tech and tx id alone, and attempt 3 breaks out. For example, a
            // HAS_SC mark whose exact row is gone falls to "MSGING_TECH =? AND tx_id =?  AND
            // HAS_SC <>? ".
            if (attempt == 0) {
               query = selection;
               queryArgs = selectionArgs;
            } else {
               if (attempt == 1) {
                  query = "MSGING_TECH =? AND tx_id =? ";
                  if ("1".equals(markDeli)) {
                     query = "MSGING_TECH =? AND tx_id =? " + " AND " + "HAS_DELI" + " <>? ";
                  } else if ("1".equals(markSc)) {
                     query = "MSGING_TECH =? AND tx_id =? " + " AND " + "HAS_SC" + " <>? ";
                  } else if ("1".equals(markAc)) {
                     query = "MSGING_TECH =? AND tx_id =? " + " AND " + "HAS_AC" + " <>? ";
                  }

                  queryArgs = new String[]{tech, txId, "1"};
               } else {
                  if (attempt != 2) {
                     break;
                  }

                  queryArgs = new String[]{tech, txId};
                  query = "MSGING_TECH =? AND tx_id =? ";
               }

               // Once a fallback match is used, the target filter is dropped so the sibling sweep
               // below is not narrowed to a host or route that did not match.
               targetArg = "";
               targetClause = "";
            }

            Arrays.asList(queryArgs);
            // With limit "1" and no ordering, only one row of the matches is read.
            Cursor cursor = this.getWritableDatabase().query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, query, queryArgs, (String)null, (String)null, (String)null, "1");
            if (cursor != null) {
               if (cursor.moveToFirst()) {
                  found = new ContentValues();
                  DatabaseUtils.cursorRowToContentValues(cursor, found);
                  rowId = found.getAsString("_id");
                  AppLogger.logDebug(this.logTag, "splitxxP DUMP markScAc  found " + tech + " " + query + " " + txId);
               }

               cursor.close();
            }

            if (AppState.syncInProgress) {
               ;
            }

            ++attempt;
         } while (found.size() == 0);

         // When no row matched, the confirmation is handed to the shared ServiceController, which
         // is created lazily, with needsRefresh raised around the call. An accepted mark goes to
         // handleConfirmation and a sent mark to handleSentConfirm. A delivery-only mark is
         // dropped.
         if (found.size() == 0) {
            AppLogger.logDebug(this.logTag, "splitxxP DUMP markScAc  cvMapPP.size()==0 " + routeToServer);
            if (AppState.cacheRef == null) {
               AppState.cacheRef = new ServiceController(AppState.getAppContext());
            }

            AppState.needsRefresh = true;
            if ("1".equals(markAc)) {
               AppState.cacheRef.handleConfirmation(-1, 0, txId, tech, tech, "_main", 0, "", "");
            } else if ("1".equals(markSc)) {
               AppState.cacheRef.handleSentConfirm(-1, 0, txId, tech, tech, 0, "_main");
            }

            AppState.needsRefresh = false;
            blocked = false;
            return "0";
         }

         if (rowId.isEmpty()) {
            AppLogger.logDebug(this.logTag, "splitxxP DUMP markScAc  sRowID.isEmpty() " + routeToServer);
            blocked = false;
            return "0";
         }

         String gid = found.getAsString("s_gid");
         String foundDeli = found.getAsString("HAS_DELI");
         String foundSc = found.getAsString("HAS_SC");
         String foundAc = found.getAsString("HAS_AC");
         ContentValues update = new ContentValues();
         String markedFlags;
         // Only flags that are not already "1" on the row go into update, and flags already set
         // are collected into currentMarks for the log. For example, a delivery mark on a row
         // whose HAS_DELI is already "1" leaves update empty, so nothing is written.
         if ("1".equals(markDeli)) {
            if (!"1".equals(foundDeli)) {
               update.put("HAS_DELI", "1");
            } else {
               currentMarks = " HAS_DELI " + foundDeli + " ";
            }

            markedFlags = ",HAS_DELI,";
            if (superScAc) {
               update.put("HAS_DELI", "1");
            }
         } else {
            currentMarks = "";
            markedFlags = "";
         }

         boolean finalMark;
         boolean useGid;
         // A sent mark also sets delivered. useGid turns true when the mark changes a flag, so
         // siblings are then matched by s_gid across the whole group. For example, a row with
         // HAS_DELI "1" and HAS_SC "0" gets update {HAS_SC:"1"}, useGid true, and the method
         // returns ",HAS_SC,".
         if ("1".equals(markSc)) {
            if (!"1".equals(foundDeli)) {
               update.put("HAS_DELI", "1");
               useGid = true;
            } else {
               currentMarks = currentMarks + " HAS_DELI " + foundDeli + " ";
               useGid = false;
            }

            if (!"1".equals(foundSc)) {
               update.put("HAS_SC", "1");
               useGid = true;
            } else {
               currentMarks = currentMarks + " HAS_SC " + foundSc + " ";
            }

            markedFlags = (markedFlags + ",HAS_SC,").replaceAll(",,", "");
            if (superScAc) {
               update.put("HAS_DELI", "1");
               update.put("HAS_SC", "1");
               useGid = true;
            }

            // finalMark only changes the wording of the log lines below.
            finalMark = true;
         } else {
            finalMark = false;
            useGid = false;
         }

         // An accepted mark sets every missing flag among delivered, sent and accepted, and sets
         // SEND_COMPLETED together with HAS_AC.
         if ("1".equals(markAc)) {
            if (!"1".equals(foundDeli)) {
               update.put("HAS_DELI", "1");
               useGid = true;
            } else {
               currentMarks = currentMarks + " HAS_DELI " + foundDeli + " ";
            }

            if (!"1".equals(foundSc)) {
               update.put("HAS_SC", "1");
               useGid = true;
            } else {
               currentMarks = currentMarks + " HAS_SC " + foundSc + " ";
            }

            if (!"1".equals(foundAc)) {
               update.put("HAS_AC", "1");
               update.put("SEND_COMPLETED", "1");
               useGid = true;
            } else {
               currentMarks = currentMarks + " HAS_AC " + foundAc + " ";
            }

            markedFlags = (markedFlags + ",HAS_AC,").replaceAll(",,", "");
            if (superScAc) {
               update.put("HAS_DELI", "1");
               update.put("HAS_SC", "1");
               update.put("HAS_AC", "1");
               update.put("SEND_COMPLETED", "1");
               useGid = true;
            }

            finalMark = true;
         }

         // Without a group id the sweep falls back to matching on tx id.
         if (gid == null || gid.isEmpty()) {
            useGid = false;
         }

         AppLogger.logDebug(this.logTag, "splitxxP CURRENT mark " + currentMarks + " " + txId);
         if (update.size() > 0) {
            String keyColumn;
            String keyValue;
            // When matching by gid, the part and target filters are dropped so the sweep reaches
            // every row of the group.
            if (useGid) {
               keyColumn = "s_gid";
               partClause = "";
               targetClause = "";
               targetArg = "";
               keyValue = gid;
            } else {
               keyValue = txId;
               keyColumn = "tx_id";
            }

            String[] rowArgs = new String[]{rowId};
            // Stamps a cleaning time two minutes ahead. For example, now 1,000,000 gives
            // 1,120,000.
            update.put("TIME_TO_CLEAN_SUCC", Long.valueOf(System.currentTimeMillis() + 120000L));
            // The found row is updated by its _id first, whatever key the sweep uses.
            int updated = this.getWritableDatabase().update("TB_OUT_BOUND_PREPARED_MSG", update, "_id =? ", rowArgs);
            if (AppState.syncInProgress) {
               ;
            }

            if (updated > 0) {
               lastActivityTime = System.currentTimeMillis();
               AppLogger.logDebug(this.logTag, "splitxxP DUMP owner " + routeToServer + " " + tabName + " " + (isRequest && finalMark ? " delete " : " mark ") + " -----" + "_id =? " + " " + rowId + " " + updated + " ---- " + markedFlags + " GID :" + gid + " " + txId);
            } else {
               AppLogger.logDebug(this.logTag, "splitxxP DUMP owner FAIL " + routeToServer + " " + tabName + " " + (isRequest && finalMark ? " delete " : " mark ") + " -----" + "_id =? " + " " + rowId + " " + updated + " ---- " + markedFlags + " GID :" + gid + " " + txId);
            }

            // apply the same marks to the sibling rows of this transaction
            String sweepSelection = "target_mandatory <>? AND " + keyColumn + " =? ";
            String[] sweepArgs;
            // A super confirmation updates every row with the key, mandatory targets included.
            // Otherwise rows with target_mandatory "1" are excluded, and the remaining target and
            // part filters are kept. For example, a gid sweep without super gets arguments {"1",
            // gid}.
            if (superScAc) {
               sweepSelection = keyColumn + " =? ";
               sweepArgs = new String[]{keyValue};
            } else {
               if (!targetClause.isEmpty()) {
                  sweepSelection = sweepSelection + " AND " + targetClause;
               }

               if (!partClause.isEmpty()) {
                  sweepSelection = sweepSelection + " AND " + partClause;
               }

               if (targetClause.isEmpty()) {
                  sweepArgs = partClause.isEmpty() ? new String[]{"1", keyValue} : new String[]{"1", keyValue, partNum};
               } else {
                  sweepArgs = partClause.isEmpty() ? new String[]{"1", keyValue, targetArg} : new String[]{"1", keyValue, targetArg, partNum};
               }
            }

            // The sweep writes the same values, so it can rewrite the row already updated above
            // without changing it.
            int sweepUpdated = this.getWritableDatabase().update("TB_OUT_BOUND_PREPARED_MSG", update, sweepSelection, sweepArgs);
            if (AppState.syncInProgress) {
               ;
            }

            if (sweepUpdated > 0) {
               lastActivityTime = System.currentTimeMillis();
               AppLogger.logDebug(this.logTag, "splitxxP DUMP -- \u0e01\u0e27\u0e32\u0e14 --- " + routeToServer + " " + (isRequest && finalMark ? " delete " : " mark ") + sweepSelection + " " + useGid + " " + 0 + " ---- " + markedFlags + " GID :" + gid + " " + txId);
            } else {
               AppLogger.logDebug(this.logTag, "splitxxP DUMP -- \u0e01\u0e27\u0e32\u0e14 --- FAIL " + routeToServer + " " + (isRequest && finalMark ? " delete " : " mark ") + sweepSelection + " " + useGid + " " + 0 + " ---- " + markedFlags + " GID :" + gid + " " + txId);
            }

            // An empty host is counted under "unknown", the same name recordDeliveryCount uses.
            if (hostName.isEmpty()) {
               hostName = "unknown";
            }

            // Per-host counters grow only for flags present in update, so a flag that was already
            // "1" is not counted twice. For example, update {HAS_SC:"1"} for host "h1" adds one to
            // "UPh1HAS_SC" only.
            String newDeli = update.getAsString("HAS_DELI");
            String newSc = update.getAsString("HAS_SC");
            String newAc = update.getAsString("HAS_AC");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            prefs.getInt("UP" + hostName + "HAS_Q", 0);
            int deliCount = prefs.getInt("UP" + hostName + "HAS_DELI", 0);
            int scCount = prefs.getInt("UP" + hostName + "HAS_SC", 0);
            int acCount = prefs.getInt("UP" + hostName + "HAS_AC", 0);
            if ("1".equals(newDeli)) {
               prefs.edit().putInt("UP" + hostName + "HAS_DELI", deliCount + 1).apply();
            }

            if ("1".equals(newSc)) {
               prefs.edit().putInt("UP" + hostName + "HAS_SC", scCount + 1).apply();
            }

            if ("1".equals(newAc)) {
               prefs.edit().putInt("UP" + hostName + "HAS_AC", acCount + 1).apply();
            }

            String hostList = prefs.getString("PREF_HOST_LIST", "");
            // Whole-entry check against the comma separated list.
            if (!(hostList + ",").contains("," + hostName + ",")) {
               String newHostList = hostList + "," + hostName;
               prefs.edit().putString("PREF_HOST_LIST", newHostList).apply();
            }
         } else {
            AppLogger.logDebug(this.logTag, "splitxxP DUMP markScAc  cv.size()==0 " + routeToServer);
            AppLogger.logDebug(this.logTag, "splitxxP DUMP Already mark " + markedFlags + " GID :" + gid + " " + txId);
         }

         if (AppState.syncInProgress) {
            ;
         }

         blocked = false;
         return markedFlags;
      }

      return "0";
   }

   /**
    * Deletes every queued row and zeroes the four counters of each host listed in PREF_HOST_LIST.
    * It returns the number of rows deleted. While blocked or syncing it deletes nothing and
    * returns 1.
    */
   int clearQueue() {
      if (!blocked && !AppState.syncInProgress) {
         int deleted = this.getWritableDatabase().delete("TB_OUT_BOUND_PREPARED_MSG", (String)null, (String[])null);
         if (AppState.syncInProgress) {
            ;
         }

         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
         String hostList = prefs.getString("PREF_HOST_LIST", "");
         // The list is emptied before the loop, which works on the copy read just above.
         prefs.edit().putString("PREF_HOST_LIST", "").apply();
         if (!hostList.isEmpty()) {
            // Because the list starts with a comma, the split yields an empty first entry, so the
            // keys "UPHAS_Q", "UPHAS_DELI", "UPHAS_SC" and "UPHAS_AC" are zeroed as well. For
            // example, ",h1,h2" gives "", "h1" and "h2".
            List<String> hosts = new ArrayList<>(Arrays.asList(hostList.split(",")));
            if (hosts.size() > 0) {
               for (String host : hosts) {
                  prefs.edit().putInt("UP" + host + "HAS_Q", 0).apply();
                  prefs.edit().putInt("UP" + host + "HAS_DELI", 0).apply();
                  prefs.edit().putInt("UP" + host + "HAS_SC", 0).apply();
                  prefs.edit().putInt("UP" + host + "HAS_AC", 0).apply();
               }
            }
         }

         return deleted;
      }

      return 1;
   }

   /**
    * Starts at most one send per call and returns 1 when resendMessage was called for a due row,
    * otherwise 0. When the table has rows, bulk updates first complete, cancel or reopen rows by
    * their flags and times, and then the next candidate is picked.
    */
   public long scanUploadQueue() {
      AppLogger.logDebug(this.logTag, "SCAN UPLOAD CLIENT MSG begin");
      SQLiteDatabase db = this.getWritableDatabase();
      long now = System.currentTimeMillis();
      if (DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND_PREPARED_MSG", (String)null, (String[])null) > 0L) {
         _MyService.setPulse("dbUpMsgPrepared.scanUploadData", true, 60000, 60000);
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
         String nowText = String.valueOf(now);
         ContentValues completed = new ContentValues();
         completed.put("SEND_COMPLETED", "1");
         // Rows marked MARK_COMPLETE_AFTER_DELI count as finished as soon as they are delivered.
         db.update("TB_OUT_BOUND_PREPARED_MSG", completed, "HAS_DELI =? AND MARK_COMPLETE_AFTER_DELI =? ", new String[]{"1", "1"});
         ContentValues canceled = new ContentValues();
         canceled.put("MSG_CANCELED", "1");
         canceled.put("MSG_CANCEL_CAUSE", "Timeout");
         // Undelivered, unfinished rows whose TIME_TO_CANCEL has passed are canceled with cause
         // "Timeout".
         db.update("TB_OUT_BOUND_PREPARED_MSG", canceled, "HAS_DELI <>? AND SEND_COMPLETED <>? AND TIME_TO_CANCEL <? ", new String[]{"1", "1", nowText});
         ContentValues undelivered = new ContentValues();
         undelivered.put("HAS_DELI", "0");
         // Delivered rows still waiting for a sent or accepted confirmation, whose resend time has
         // passed, are reset to undelivered so the pick below can choose them again.
         db.update("TB_OUT_BOUND_PREPARED_MSG", undelivered, "HAS_DELI =? AND ( HAS_SC <>? OR HAS_AC <>? ) AND SEND_COMPLETED <>? AND MSG_CANCELED <>? AND TIME_TO_RESEND <? ", new String[]{"1", "1", "1", "1", "1", nowText});
         // PREF_RECENT_UPLOAD holds ",<_id><tx_id>," entries for rows picked recently, so the same
         // row is not picked again until the list is cleared. For example, row 12 with tx id "T9"
         // is stored as ",12T9,".
         String recentUploads = prefs.getString("PREF_RECENT_UPLOAD", "");
         ContentValues next = new ContentValues();
         // Candidates are taken in type order: sys_req, upload, req, notify_to_server, then any
         // type. Within a type they are ordered by s_priority and then TIME_TO_RESEND, and the
         // first row not in the recent list wins.
         Cursor cursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "tx_type =? AND HAS_DELI <>? AND SEND_COMPLETED <>? AND MSG_CANCELED <>? ", new String[]{"sys_req", "1", "1", "1"}, (String)null, (String)null, "s_priority ASC, TIME_TO_RESEND ASC ");
         if (cursor != null) {
            if (cursor.moveToFirst()) {
               do {
                  DatabaseUtils.cursorRowToContentValues(cursor, next);
                  if (!recentUploads.contains("," + next.getAsString("_id") + next.getAsString("tx_id") + ",")) {
                     break;
                  }

                  // Resetting next keeps a skipped row from counting as found. If every row of a
                  // type is skipped, next ends empty and the following type is tried.
                  next = new ContentValues();
               } while (cursor.moveToNext());
            }

            cursor.close();
         }

         if (next.size() > 0) {
            AppLogger.logDebug(this.logTag, nowText + " SCAN UPLOAD CLIENT MSG TX_SYS_REQ");
         }

         if (next.size() == 0) {
            Cursor uploadCursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "tx_type =? AND HAS_DELI <>? AND SEND_COMPLETED <>? AND MSG_CANCELED <>? ", new String[]{"upload", "1", "1", "1"}, (String)null, (String)null, "s_priority ASC, TIME_TO_RESEND ASC ");
            if (uploadCursor != null) {
               if (uploadCursor.moveToFirst()) {
                  do {
                     DatabaseUtils.cursorRowToContentValues(uploadCursor, next);
                     if (!recentUploads.contains("," + next.getAsString("_id") + next.getAsString("tx_id") + ",")) {
                        break;
                     }

                     next = new ContentValues();
                  } while (uploadCursor.moveToNext());
               }

               uploadCursor.close();
            }

            if (next.size() > 0) {
               AppLogger.logDebug(this.logTag, nowText + " SCAN UPLOAD CLIENT MSG TX_DATA_UPLOAD");
            }
         }

         if (next.size() == 0) {
            Cursor reqCursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "tx_type =? AND HAS_DELI <>? AND SEND_COMPLETED <>? AND MSG_CANCELED <>? ", new String[]{"req", "1", "1", "1"}, (String)null, (String)null, "s_priority ASC, TIME_TO_RESEND ASC ");
            if (reqCursor != null) {
               if (reqCursor.moveToFirst()) {
                  do {
                     DatabaseUtils.cursorRowToContentValues(reqCursor, next);
                     if (!recentUploads.contains("," + next.getAsString("_id") + next.getAsString("tx_id") + ",")) {
                        break;
                     }

                     next = new ContentValues();
                  } while (reqCursor.moveToNext());
               }

               reqCursor.close();
            }

            if (next.size() > 0) {
               AppLogger.logDebug(this.logTag, nowText + " SCAN UPLOAD CLIENT MSG TX_DATA_REQ");
            }
         }

         if (next.size() == 0) {
            Cursor notifyCursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "tx_type =? AND HAS_DELI <>? AND SEND_COMPLETED <>? AND MSG_CANCELED <>? ", new String[]{"notify_to_server", "1", "1", "1"}, (String)null, (String)null, "s_priority ASC, TIME_TO_RESEND ASC ");
            if (notifyCursor != null) {
               if (notifyCursor.moveToFirst()) {
                  do {
                     DatabaseUtils.cursorRowToContentValues(notifyCursor, next);
                     if (!recentUploads.contains("," + next.getAsString("_id") + next.getAsString("tx_id") + ",")) {
                        break;
                     }

                     next = new ContentValues();
                  } while (notifyCursor.moveToNext());
               }

               notifyCursor.close();
            }

            if (next.size() > 0) {
               AppLogger.logDebug(this.logTag, nowText + " SCAN UPLOAD CLIENT MSG TX_NOTIFY_TO_SERVER");
            }
         }

         if (next.size() == 0) {
            Cursor otherCursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "HAS_DELI <>? AND SEND_COMPLETED <>? AND MSG_CANCELED <>? ", new String[]{"1", "1", "1"}, (String)null, (String)null, "s_priority ASC, TIME_TO_RESEND ASC ");
            if (otherCursor != null) {
               if (otherCursor.moveToFirst()) {
                  do {
                     DatabaseUtils.cursorRowToContentValues(otherCursor, next);
                     if (!recentUploads.contains("," + next.getAsString("_id") + next.getAsString("tx_id") + ",")) {
                        break;
                     }

                     next = new ContentValues();
                  } while (otherCursor.moveToNext());
               }

               otherCursor.close();
            }

            if (next.size() > 0) {
               AppLogger.logDebug(this.logTag, nowText + " SCAN UPLOAD CLIENT MSG OTHER MRG");
            }
         }

         int sent;
         // The pick does not filter on time, so a candidate that is not yet due ends this scan
         // with 0 even when a lower-priority row is due.
         if (next.size() != 0) {
            ContentValues rowUpdate = new ContentValues();
            String tech = next.getAsString("MSGING_TECH");
            if (tech == null) {
               tech = "";
            }

            // TIME_TO_RESEND and TIME_TO_CANCEL must be non-null, because unboxing a missing value
            // throws.
            long timeToResend = next.getAsLong("TIME_TO_RESEND");
            long timeToCancel = next.getAsLong("TIME_TO_CANCEL");
            String rowId = next.getAsString("_id");
            String tabName = next.getAsString("s_common_tabname");
            String txType = next.getAsString("tx_type");
            String txId = next.getAsString("tx_id");
            next.getAsString("ROUTE_TO_SERVER");
            String hostName = next.getAsString("target_url_hostname");
            // Only a due row is added to the recent list, which keeps it from being picked again
            // within the next list clear. A row that is not due is logged as IGNORE and stays
            // eligible.
            if (timeToResend < System.currentTimeMillis()) {
               String newRecentUploads = recentUploads + "," + rowId + txId + ",";
               prefs.edit().putString("PREF_RECENT_UPLOAD", newRecentUploads).apply();
               // Uses the time taken at the start of the scan. The cancel is written after the
               // resend below, so a row cancelled here is still sent once.
               if (timeToCancel < now) {
                  rowUpdate.put("MSG_CANCELED", "1");
                  rowUpdate.put("MSG_CANCEL_CAUSE", "Timeout");
               }

               next.getAsLong("TIME_TO_TINGTONG").longValue();
               String packageName = next.getAsString("package_name");
               String contactId = next.getAsString("s_contact_id");
               String cuacc = next.getAsString("s_cuacc");
               String orgCode = next.getAsString("s_orgcode");
               AppLogger.logDebug(this.logTag, "splitxxP scanUploadData found " + rowId + " " + timeToResend + " " + tech + " " + hostName + " " + txType + " " + tabName + " TX:" + txId);
               String rowIdToUpdate = next.getAsString("_id");
               // A row missing package, org code, or both account and contact is only logged.
               // Sending goes ahead.
               if (packageName == null || packageName.isEmpty() || orgCode == null || orgCode.isEmpty() || (cuacc == null || cuacc.isEmpty()) && (contactId == null || contactId.isEmpty())) {
                  AppLogger.logDebug(this.logTag, "splitxxP validate FAIL scanUploadData " + contactId + "  / " + cuacc + "  / " + orgCode + "  / " + packageName + "  /  " + txId);
               }

               boolean shouldSend;
               // Every due row is resent from the scan. If any gcm row of the same tx id already
               // has an acceptance, a gcm row is marked complete instead.
               if ("gcm".equals(tech)) {
                  if (DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND_PREPARED_MSG", "MSGING_TECH =? AND tx_id =? AND HAS_AC =? ", new String[]{"gcm", txId, "1"}) <= 0L) {
                     shouldSend = true;
                  } else {
                     rowUpdate.put("SEND_COMPLETED", "1");
                     shouldSend = false;
                  }
               } else {
                  shouldSend = true;
               }

               if (shouldSend) {
                  // A delay of 0 lets resendMessage choose its default of 3 or 5 seconds.
                  this.resendMessage(rowId, txId, 0);
                  sent = 1;
               } else {
                  sent = 0;
               }

               // Writes the cancel or completion chosen above to this row only, by its _id.
               if (rowUpdate.size() > 0) {
                  String[] rowArgs = new String[]{rowIdToUpdate};
                  this.getWritableDatabase().update("TB_OUT_BOUND_PREPARED_MSG", rowUpdate, "_id =? ", rowArgs);
               }
            } else {
               AppLogger.logDebug(this.logTag, "splitxxP scanUploadData found IGNORE " + rowId + " " + timeToResend + " " + tech + " " + hostName + " " + txType + " " + tabName + " TX:" + txId);
               sent = 0;
            }
         } else {
            sent = 0;
         }

         if (!AppState.syncInProgress) {
            AppLogger.logDebug(this.logTag, "splitxxP scanUploadData found CLOSE");
         }

         // the recent-upload list is cleared at most every 10 seconds
         if (lastUploadCheckTime == 0L) {
            lastUploadCheckTime = System.currentTimeMillis();
         } else if (System.currentTimeMillis() - lastUploadCheckTime > 10000L) {
            lastUploadCheckTime = System.currentTimeMillis();
            prefs.edit().putString("PREF_RECENT_UPLOAD", "").apply();
         }

         if (sent > 0) {
            lastActivityTime = System.currentTimeMillis();
         }

         return sent;
      }

      return 0L;
   }

   /**
    * Sends one queued row again. It looks up the row by rowId, then the earliest undelivered
    * mandatory row of the tx id, then any row of the tx id. It rebuilds the outgoing bundle from
    * MSG_TOP_LEVEL and sends it through the row's tech. On success it updates the row and its
    * non-mandatory siblings with the new resend time.
    */
   void resendMessage(String rowId, String txId, int delayMs) {
      // Returns only when both keys are empty. An empty rowId with a tx id goes straight to the tx
      // id lookups, and rowId itself must be non-null.
      if (rowId.isEmpty() && (txId == null || txId.isEmpty())) {
         return;
      }

      ContentValues update = new ContentValues();
      ContentValues row = new ContentValues();
      SQLiteDatabase db = this.getWritableDatabase();
      String[] rowArgs = new String[]{rowId};
      Cursor cursor = null;
      if (!rowId.isEmpty()) {
         cursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "_id =? ", rowArgs, (String)null, (String)null, "TIME_TO_RESEND", "1");
      }

      if (cursor != null) {
         if (cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, row);
         }

         cursor.close();
      }

      // Each fallback runs only when the previous lookup found nothing, and each orders by
      // TIME_TO_RESEND so the earliest-scheduled row is taken.
      if (row.size() == 0) {
         Cursor mandatoryCursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "tx_id =? AND target_mandatory =? AND HAS_DELI <>? ", new String[]{txId, "1", "1"}, (String)null, (String)null, "TIME_TO_RESEND", "1");
         if (mandatoryCursor != null) {
            if (mandatoryCursor.moveToFirst()) {
               DatabaseUtils.cursorRowToContentValues(mandatoryCursor, row);
            }

            mandatoryCursor.close();
         }
      }

      if (row.size() == 0) {
         Cursor txCursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "tx_id =? ", new String[]{txId}, (String)null, (String)null, "TIME_TO_RESEND", "1");
         if (txCursor != null) {
            if (txCursor.moveToFirst()) {
               DatabaseUtils.cursorRowToContentValues(txCursor, row);
            }

            txCursor.close();
         }
      }

      if (row.size() == 0) {
         return;
      }

      String foundRowId = row.getAsString("_id");
      // MSG_TOP_LEVEL holds the message as JSON. Once it is converted and its empty values
      // removed, an empty bundle means there is nothing to send.
      Bundle bundle = AppLogger.removeEmptyBundleValues(AppLogger.jsonToBundle(row.getAsString("MSG_TOP_LEVEL")));
      if (bundle.size() == 0) {
         return;
      }

      String appData = row.getAsString("app_data");
      // Rows without app_data are never sent, and they do not reach the throttle or any later
      // update.
      if (appData != null && !appData.isEmpty()) {
         String tech = row.getAsString("MSGING_TECH");
         // throttle: at most one resend every 300 ms
         if (lastResendTime > System.currentTimeMillis()) {
            return;
         }

         // Reserves the next 300 ms before sending, so a second call inside that window returns at
         // the check above.
         lastResendTime = System.currentTimeMillis() + 300L;
         lastActivityTime = System.currentTimeMillis();
         bundle.putString("app_data", appData);
         bundle.getString("s_common_tabname");
         bundle.getString("s_function");
         row.getAsString("s_gid");
         String txType = row.getAsString("tx_type");
         boolean isRequest = "sys_req".equals(txType) || "req".equals(txType);
         String resendCountText = row.getAsString("RESEND_COUNT");
         // An empty or missing RESEND_COUNT counts as 0.
         int resendCount = Integer.parseInt(resendCountText == null || resendCountText.isEmpty() ? "0" : resendCountText);
         // The default gap before the next resend is 3 seconds for requests and 5 seconds for
         // every other type. For example, an upload row called from scanUploadQueue with 0 is
         // rescheduled 5000 ms ahead.
         if (delayMs == 0) {
            if (isRequest) {
               delayMs = 3000;
            } else {
               delayMs = 5000;
            }
         }

         // For gcm and xmpp the row is updated only when the dispatch succeeded. A failed dispatch
         // leaves the row untouched, so a later scan retries it.
         if ("gcm".equals(tech) || "xmpp".equals(tech)) {
            AppLogger.logDebug(this.logTag, "SCAN UPLOAD CLIENT MSG " + tech);
            if (this.sendMessage("dbUpMsgPrepared.sendMessag ", tech, AppState.getAppContext(), row, bundle)) {
               AppLogger.logDebug(this.logTag, "SCAN UPLOAD CLIENT MSG " + tech + "  DELI 00");
               ++resendCount;
               update.put("RESEND_COUNT", Integer.valueOf(resendCount));
               update.put("HAS_DELI", "1");
               update.put("TIME_TO_RESEND", Long.valueOf(System.currentTimeMillis() + delayMs));
               if ("sys_req".equals(txType)) {
                  AppLogger.logDebug(this.logTag, "getUnPrepareMsg TX_SYS_REQ splitxxP scanUploadData found  " + tech + " " + txId);
               }
            }
         }

         // For ws and lan_ws only the resend time is set here. HAS_DELI becomes "1" later, when
         // updateWsJustDelivered applies the record that an accepted reply queued.
         if ("ws".equals(tech) || "lan_ws".equals(tech)) {
            AppLogger.logDebug(this.logTag, "SCAN UPLOAD CLIENT MSG " + tech);
            AppLogger.logDebug(this.logTag, "getUnPrepareMsg splitxxP scanUploadData found  " + tech + " " + txId);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            int deliCount = prefs.getInt("UPwsHAS_DELI", 0);
            prefs.getInt("UPwsHAS_SC", 0);
            // back off when too many ws deliveries are still unacknowledged
            if (deliCount - prefs.getInt("UPwsHAS_AC", 0) > 20) {
               // Reads the "ws" counters even for lan_ws rows. For example, UPwsHAS_DELI 30 and
               // UPwsHAS_AC 5 differ by 25, which is more than 20, so the row waits 15 seconds.
               update.put("TIME_TO_RESEND", Long.valueOf(System.currentTimeMillis() + 15000L));
            } else {
               update.put("TIME_TO_RESEND", Long.valueOf(System.currentTimeMillis() + delayMs));
            }

            // The upload runs asynchronously, so the update below is written before any reply
            // arrives.
            new WsUploadTask(AppState.getAppContext(), row).executeUpload(bundle);
         }

         if (update.size() > 0) {
            AppLogger.logDebug(this.logTag, "SCAN UPLOAD CLIENT MSG " + tech + "   DELI 0");
            // Updates the found row and every non-mandatory row sharing the txId argument.
            if (db.update("TB_OUT_BOUND_PREPARED_MSG", update, "_id =? OR ( tx_id =? AND target_mandatory <>? )", new String[]{foundRowId, txId, "1"}) > 0) {
               AppLogger.logDebug(this.logTag, "SCAN UPLOAD CLIENT MSG " + tech + "   DELI 1");
            }
         }

         if (AppState.syncInProgress) {
            ;
         }
      }
   }

   /**
    * Sets the shared blocked flag, the remembered sync request and AppState.syncInProgress
    * together. The remembered value is what a finishing upload restores, so a sync raised during
    * an upload survives it.
    */
   public void setBlocked(boolean value) {
      blocked = value;
      syncRequested = value;
      AppState.syncInProgress = value;
   }

   /**
    * Applies the ws delivery records queued by recordWsDelivery. Each record whose tx id is still
    * listed sets RESEND_COUNT to 1, HAS_DELI to "1", and the stored resend time and download flag
    * on its row by _id. Its tx id is removed from the list when the update succeeds.
    */
   void updateWsJustDelivered() {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
      // Collapsing ",," turns ",a,,b," into ",a,b,", so every id stays framed by single commas
      // when it is removed later.
      String txIdList = prefs.getString("PREF_WS_JUST_DELI_TXID_LIST", "").replace(",,", ",");
      String pending = prefs.getString("PREF_WS_JUST_DELI_NEXT_TIME_TO_RESEND", "");
      if (!pending.isEmpty()) {
         SQLiteDatabase db = this.getWritableDatabase();

         try {
            ContentValues values = new ContentValues();
            // RESEND_COUNT is reset to 1 rather than incremented.
            values.put("RESEND_COUNT", Integer.valueOf(1));
            values.put("HAS_DELI", "1");
            JSONArray remaining = new JSONArray();
            JSONArray entries = new JSONArray(pending);
            boolean changed = false;

            for (int index = 0; index < entries.length(); ++index) {
               JSONObject entry = entries.getJSONObject(index);
               String txId = entry.getString("tx_id");
               // Records whose tx id is still listed are not carried into remaining, whether or
               // not their row update succeeded. Records for tx ids no longer listed are kept.
               if (txIdList.contains("," + txId + ",")) {
                  String timeToResend = entry.getString("tx_idTIME_TO_RESEND");
                  String rowId = entry.getString("tx_id_id");
                  String hasDownloadData = entry.getString("tx_idHAS_DOWNLOAD_DATA");
                  String tech = entry.getString("tx_idMSGING_TECH");
                  String gid = entry.optString("tx_ids_gid");
                  values.put("TIME_TO_RESEND", timeToResend);
                  values.put("HAS_DOWNLOAD_DATA", hasDownloadData);
                  if (db.update("TB_OUT_BOUND_PREPARED_MSG", values, "_id =? ", new String[]{rowId}) <= 0) {
                     AppLogger.logDebug(this.logTag, "updateWsHasDeliToDb  FAIL  ROWID " + rowId + "   " + tech + " GID:" + gid + "  TXID:" + txId);
                  } else {
                     txIdList = txIdList.replace("," + txId + ",", ",");
                     changed = true;
                  }
               } else {
                  remaining.put(entry);
               }
            }

            // Both preferences are rewritten only when at least one update succeeded. Otherwise
            // the stored records and list stay as they were.
            if (changed) {
               lastActivityTime = System.currentTimeMillis();
               prefs.edit().putString("PREF_WS_JUST_DELI_TXID_LIST", txIdList).apply();
               prefs.edit().putString("PREF_WS_JUST_DELI_NEXT_TIME_TO_RESEND", remaining.toString()).apply();
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }

         if (AppState.syncInProgress) {
            ;
         }
      }
   }

   /**
    * Periodic cleanup that is skipped while blocked or syncing. It raises retry thresholds,
    * deletes old, finished or expired rows, optionally logs the newest rows and vacuums. When the
    * queue ends empty it clears the status log database. Each isOpen check stops the work if the
    * shared database has been closed, for example by closeIfIdle.
    */
   void cleanOldMessages() {
      if (!blocked && !AppState.syncInProgress) {
         long remainingRows = 0L;

         try {
            SQLiteDatabase db = this.getWritableDatabase();
            // For rows whose RESEND_COUNT has passed COUNT_TO_TINGTONG, the threshold is raised by
            // 30. For example, count 31 with threshold 30 becomes threshold 60, and an empty
            // threshold is treated as 0.
            Cursor cursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "RESEND_COUNT > COUNT_TO_TINGTONG", new String[0], (String)null, (String)null, (String)null);
            if (cursor != null) {
               if (cursor.moveToFirst()) {
                  ContentValues values = new ContentValues();

                  do {
                     String countText = cursor.getString(cursor.getColumnIndex("COUNT_TO_TINGTONG"));
                     if (countText == null || countText.isEmpty()) {
                        countText = "0";
                     }

                     values.put("COUNT_TO_TINGTONG", Integer.valueOf(Integer.parseInt(countText) + 30));
                     String[] idArgs = new String[]{cursor.getString(cursor.getColumnIndex("_id"))};
                     if (!db.isOpen()) {
                        return;
                     }

                     db.update("TB_OUT_BOUND_PREPARED_MSG", values, "_id =? ", idArgs);
                  } while (cursor.moveToNext());
               }

               cursor.close();
            }

            if (AppState.syncInProgress) {
               ;
            }

            // Deletes rows created more than 12 hours ago (43,200,000 ms) unless they repeat
            // forever.
            String[] oldArgs = new String[]{String.valueOf(System.currentTimeMillis() - 43200000L).trim(), "1"};
            if (!db.isOpen()) {
               return;
            }

            db.delete("TB_OUT_BOUND_PREPARED_MSG", "s_create_timestamp <? AND REPEAT_FOREVER <>? ", oldArgs);
            // Deletes rows older than one hour that have any progress flag or are completed.
            // Repeat-forever rows are not excluded in this step.
            long hourAgo = System.currentTimeMillis() - 3600000L;
            String[] doneArgs = new String[]{"1", "1", "1", "1", String.valueOf(hourAgo)};
            if (!db.isOpen()) {
               return;
            }

            db.delete("TB_OUT_BOUND_PREPARED_MSG", "( HAS_DELI =? OR HAS_SC =? OR HAS_AC =? OR SEND_COMPLETED =? ) AND  s_create_timestamp <? ", doneArgs);
            // The expiry cut-off is one hour plus three minutes back. For example, now 10,000,000
            // gives 10,000,000 - 3,600,000 - 180,000 = 6,220,000.
            String cancelBefore = String.valueOf(hourAgo - 180000).trim();
            String[] tokenArgs = new String[]{"1", "1", cancelBefore, "1"};
            if (!db.isOpen()) {
               return;
            }

            // When an expired row that asked to send the token before cancelling is deleted, a
            // preference flag asks for the token to be sent to the server again.
            if (db.delete("TB_OUT_BOUND_PREPARED_MSG", "SEND_TOKEN_B4_CANCEL =? AND SEND_COMPLETED <>? AND TIME_TO_CANCEL <? AND REPEAT_FOREVER <>? ", tokenArgs) > 0) {
               PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext()).edit().putBoolean("PREF_PLEASE_SEND_TOKEN_TO_SERVER", true).apply();
            }

            if (AppState.syncInProgress) {
               ;
            }

            String[] expiredArgs = new String[]{"1", cancelBefore, "1"};
            if (!db.isOpen()) {
               return;
            }

            // Then deletes every other unfinished, non-repeat row whose cancel time is older than
            // the cut-off.
            db.delete("TB_OUT_BOUND_PREPARED_MSG", "SEND_COMPLETED <>? AND TIME_TO_CANCEL <? AND REPEAT_FOREVER <>? ", expiredArgs);
            remainingRows = DatabaseUtils.queryNumEntries(db, "TB_OUT_BOUND_PREPARED_MSG", (String)null, (String[])null);
            if (AppState.syncInProgress) {
               ;
            }

            if (!db.isOpen()) {
               return;
            }

            // When logging is active, it writes one line per row for the 20 newest rows, showing
            // the flags as d/s/a, raid, OK and XX.
            if (AppState.logActive) {
               Cursor recent = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, (String)null, (String[])null, (String)null, (String)null, "s_create_timestamp DESC ", "20");
               if (recent.moveToFirst()) {
                  String dump = "\n";

                  do {
                     String line = dump + " DUMP CLEAN " + recent.getString(recent.getColumnIndex("tx_type"));
                     line = line + " ROW " + recent.getString(recent.getColumnIndex("_id"));
                     line = line + " MAND " + recent.getString(recent.getColumnIndex("target_mandatory"));
                     line = line + " " + ("1".equals(recent.getString(recent.getColumnIndex("HAS_DELI"))) ? "d" : " ") + "/";
                     line = line + ("1".equals(recent.getString(recent.getColumnIndex("HAS_SC"))) ? "s" : " ") + "/";
                     line = line + ("1".equals(recent.getString(recent.getColumnIndex("HAS_AC"))) ? "a" : " ");
                     line = line + ("1".equals(recent.getString(recent.getColumnIndex("s_use_raid"))) ? "raid" : " ");
                     line = line + ("1".equals(recent.getString(recent.getColumnIndex("SEND_COMPLETED"))) ? " OK" : " ");
                     line = line + ("1".equals(recent.getString(recent.getColumnIndex("MSG_CANCELED"))) ? " XX" : " ") + recent.getString(recent.getColumnIndex("MSG_CANCEL_CAUSE"));
                     line = line + " " + recent.getString(recent.getColumnIndex("MSGING_TECH"));
                     line = line + " TAB " + recent.getString(recent.getColumnIndex("s_common_tabname"));
                     line = line + " PART " + recent.getString(recent.getColumnIndex("s_part_num"));
                     line = line + " FUNC " + recent.getString(recent.getColumnIndex("s_function"));
                     line = line + " TXID " + recent.getString(recent.getColumnIndex("tx_id"));
                     dump = line + "\n";
                  } while (db.isOpen() && recent.moveToNext());

                  AppLogger.logDebug(this.logTag, "splitxxP  all row in q   ***** DESCENDING" + dump);
               }

               recent.close();

               if (!db.isOpen()) {
                  return;
               }
            }

            // (int)(random * 1000) yields 0 to 999, and 250 of those are divisible by 4, so VACUUM
            // runs on one call in four on average.
            if (!AppState.syncInProgress && (int)(Math.random() * 1000.0) % 4 == 0) {
               db.execSQL("VACUUM");
            }

            if (AppState.syncInProgress) {
               ;
            }
         } catch (Exception e) {
         }

         // remainingRows stays 0 when an exception was thrown before the count. In that case, as
         // with a truly empty queue, the shared MsgStatusDb is created if needed and cleared. An
         // early return on a closed database skips this step.
         if (remainingRows == 0L) {
            if (AppState.logRef == null) {
               AppState.logRef = new MsgStatusDb(AppState.getAppContext());
            }

            AppState.logRef.clearAll();
         }
      }
   }

   /**
    * Deletes finished or canceled non-repeat rows whose tab is doc_control_log, wsdc or wsdown, or
    * whose type is sys_req, req, sys_upload or error_log. It does nothing while blocked or
    * syncing, and exceptions are swallowed.
    */
   void deleteFinishedMessages() {
      if (!blocked && !AppState.syncInProgress) {
         try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TB_OUT_BOUND_PREPARED_MSG", "REPEAT_FOREVER <>? AND  ( s_common_tabname =? OR s_common_tabname =? OR s_common_tabname =? OR tx_type =? OR tx_type =? OR tx_type =? OR tx_type =? ) AND ( SEND_COMPLETED =? OR MSG_CANCELED =? ) ", new String[]{"1", "doc_control_log", "wsdc", "wsdown", "sys_req", "req", "sys_upload", "error_log", "1", "1"});
            db.isOpen();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Returns false only while blocked or syncing. Otherwise it returns true, closing the database
    * only when at least 15 seconds have passed since the last activity, and then restarting that
    * timer. For example, with activity at 100 s, a call at 110 s keeps the database open and a
    * call at 116 s closes it.
    */
   boolean closeIfIdle() {
      if (!blocked && !AppState.syncInProgress) {
         idleCounter = 0;
         if (System.currentTimeMillis() < lastActivityTime + 15000L) {
            return true;
         }

         lastActivityTime = System.currentTimeMillis();
         this.getWritableDatabase().close();
         return true;
      }

      return false;
   }

   @Override
   public void onCreate(SQLiteDatabase database) {
      // The table is built by AccountSyncHelper.recreateTable from the definition supplied by
      // TransactionRecordSchema.
      new AccountSyncHelper().recreateTable(database, "TB_OUT_BOUND_PREPARED_MSG", new TransactionRecordSchema().buildRecordTableDefinition());
   }

   @Override
   public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      // An upgrade drops the queue, so every pending row is lost before the empty table is
      // recreated.
      database.execSQL("DROP TABLE IF EXISTS TB_OUT_BOUND_PREPARED_MSG");
      this.onCreate(database);
   }

   /**
    * Counts rows whose HAS_DELI is "1", including rows that later got sent or accepted flags.
    */
   long countDelivered() {
      return DatabaseUtils.queryNumEntries(this.getWritableDatabase(), "TB_OUT_BOUND_PREPARED_MSG", "HAS_DELI =? ", new String[]{"1"});
   }

   /**
    * Counts rows flagged in MSG_FROM_CLINT_APP, the column name exactly as the table uses it.
    */
   long countClientAppMessages() {
      return DatabaseUtils.queryNumEntries(this.getWritableDatabase(), "TB_OUT_BOUND_PREPARED_MSG", "MSG_FROM_CLINT_APP =? ", new String[]{"1"});
   }

   /**
    * Builds a text dump of the unfinished rows followed by all rows, each section capped at 20
    * rows when limited. The full section is also written to the log. Unless force is set, it
    * returns "" while blocked.
    */
   String dumpQueue(boolean limited, boolean force) {
      if (!force && blocked) {
         return "";
      }

      String limit = null;
      if (limited) {
         limit = "20";
      }

      SQLiteDatabase db = this.getWritableDatabase();
      Cursor cursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "SEND_COMPLETED <>? AND MSG_CANCELED <>? ", new String[]{"1", "1"}, (String)null, (String)null, (String)null, limit);
      String dump;
      if (cursor != null) {
         String unsent;
         if (cursor.moveToFirst()) {
            unsent = "\n";

            do {
               String line = unsent + "DUMP TAB " + cursor.getString(cursor.getColumnIndex("s_common_tabname"));
               String function = cursor.getString(cursor.getColumnIndex("s_function"));
               if (function != null && !function.isEmpty()) {
                  line = line + " " + function;
               }

               line = line + " " + cursor.getString(cursor.getColumnIndex("TARGET_UP_ADDRESS_FULL_URL"));
               line = line + " MAND " + cursor.getString(cursor.getColumnIndex("target_mandatory"));
               line = line + " " + ("1".equals(cursor.getString(cursor.getColumnIndex("HAS_DELI"))) ? "d" : " ") + "/";
               line = line + ("1".equals(cursor.getString(cursor.getColumnIndex("HAS_SC"))) ? "s" : " ") + "/";
               line = line + ("1".equals(cursor.getString(cursor.getColumnIndex("HAS_AC"))) ? "a" : " ") + " " + cursor.getString(cursor.getColumnIndex("tx_type"));
               line = line + " " + cursor.getString(cursor.getColumnIndex("MSGING_TECH"));
               line = line + " TXID " + cursor.getString(cursor.getColumnIndex("tx_id"));
               line = line + " " + cursor.getString(cursor.getColumnIndex("s_part_num")) + "/" + cursor.getString(cursor.getColumnIndex("s_total_part"));
               unsent = line + "\n";
            } while (cursor.moveToNext());
         } else {
            // An empty unfinished section still shows this marker, so the reader can tell it from
            // a failed query, which yields only a newline.
            unsent = " No unsend in QUEUE";
         }

         cursor.close();
         dump = unsent + "\n\n\n";
      } else {
         dump = "\n";
      }

      Cursor allCursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, (String)null, (String[])null, (String)null, (String)null, (String)null, limit);
      if (allCursor.moveToFirst()) {
         do {
            String line = dump + "DUMP TAB " + allCursor.getString(allCursor.getColumnIndex("s_common_tabname"));
            String function = allCursor.getString(allCursor.getColumnIndex("s_function"));
            if (function != null && !function.isEmpty()) {
               line = line + " " + function;
            }

            line = line + " " + allCursor.getString(allCursor.getColumnIndex("TARGET_UP_ADDRESS_FULL_URL"));
            line = line + " MAND " + allCursor.getString(allCursor.getColumnIndex("target_mandatory"));
            line = line + " " + allCursor.getString(allCursor.getColumnIndex("tx_type"));
            line = line + " " + ("1".equals(allCursor.getString(allCursor.getColumnIndex("HAS_DELI"))) ? "d" : " ") + "/";
            line = line + ("1".equals(allCursor.getString(allCursor.getColumnIndex("HAS_SC"))) ? "s" : " ") + "/";
            line = line + ("1".equals(allCursor.getString(allCursor.getColumnIndex("HAS_AC"))) ? "a" : " ");
            // Repeat-forever rows also show the LAST_HAS_* flags that rescheduleRepeats saves
            // before it resets the current ones.
            if ("1".equals(allCursor.getString(allCursor.getColumnIndex("REPEAT_FOREVER")))) {
               line = line + " OO last ";
               line = line + " " + ("1".equals(allCursor.getString(allCursor.getColumnIndex("LAST_HAS_DELI"))) ? "d" : " ") + "/";
               line = line + ("1".equals(allCursor.getString(allCursor.getColumnIndex("LAST_HAS_SC"))) ? "s" : " ") + "/";
               line = line + ("1".equals(allCursor.getString(allCursor.getColumnIndex("LAST_HAS_AC"))) ? "a" : " ");
            }

            line = line + ("1".equals(allCursor.getString(allCursor.getColumnIndex("s_use_raid"))) ? "raid" : " ");
            line = line + ("1".equals(allCursor.getString(allCursor.getColumnIndex("SEND_COMPLETED"))) ? " OK" : " ");
            line = line + ("1".equals(allCursor.getString(allCursor.getColumnIndex("MSG_CANCELED"))) ? " XX" : " ") + allCursor.getString(allCursor.getColumnIndex("MSG_CANCEL_CAUSE"));
            line = line + " " + allCursor.getString(allCursor.getColumnIndex("MSGING_TECH"));
            line = line + " TXID " + allCursor.getString(allCursor.getColumnIndex("tx_id"));
            line = line + " " + allCursor.getString(allCursor.getColumnIndex("s_part_num")) + "/" + allCursor.getString(allCursor.getColumnIndex("s_total_part"));
            dump = line + "\n";
         } while (allCursor.moveToNext());

         AppLogger.logDebug(this.logTag, "splitxxP2 scanUploadData all row in q **** ASCENDING " + dump);
      }

      allCursor.close();

      if (AppState.syncInProgress) {
         ;
      }

      return dump;
   }

   /**
    * Deletes repeat-forever rows for one upload role, limited to one tech when msgingTech is
    * non-null. A null tech deletes them for every tech. It does nothing while blocked.
    */
   void deleteRepeatMessages(String roleUpload, String msgingTech) {
      if (blocked) {
         return;
      }

      String[] args;
      String selection;
      if (msgingTech == null) {
         args = new String[]{"1", roleUpload};
         selection = "REPEAT_FOREVER =? AND ROLE_UPLOAD =? ";
      } else {
         args = new String[]{"1", roleUpload, msgingTech};
         selection = "REPEAT_FOREVER =? AND ROLE_UPLOAD =? AND MSGING_TECH =? ";
      }

      this.getWritableDatabase().delete("TB_OUT_BOUND_PREPARED_MSG", selection, args);
      if (AppState.syncInProgress) {
         ;
      }
   }

   /**
    * Looks up the row for a group id and save timestamp and returns "HAS_SC,", "HAS_AC,",
    * "HAS_SC,HAS_AC," or "". It also returns "" when blocked, when syncing, or when no row
    * matches.
    */
   String getPendingFlags(String gid, String saveTimestamp) {
      boolean isBlocked = blocked;
      String flags = "";
      if (!isBlocked && !AppState.syncInProgress) {
         Cursor cursor = this.getWritableDatabase().query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "s_gid =? AND s_save_timestamp_upd_edit =? ", new String[]{gid, saveTimestamp}, (String)null, (String)null, (String)null, "1");
         if (cursor != null) {
            if (cursor.moveToFirst()) {
               ContentValues values = new ContentValues();
               DatabaseUtils.cursorRowToContentValues(cursor, values);
               if ("1".equals(values.getAsString("HAS_SC"))) {
                  flags = "HAS_SC,";
               }

               if ("1".equals(values.getAsString("HAS_AC"))) {
                  flags = flags + "HAS_AC,";
               }
            }

            cursor.close();
         }

         if (AppState.syncInProgress) {
            ;
         }
      }

      return flags;
   }

   boolean hasTxId(String txId) {
      long count = DatabaseUtils.queryNumEntries(this.getWritableDatabase(), "TB_OUT_BOUND_PREPARED_MSG", "tx_id =? ", new String[]{txId});
      AppLogger.logDebug(this.logTag, "foundThisTXID " + txId);
      if (AppState.syncInProgress) {
         ;
      }

      return count > 0L;
   }

   /**
    * Both arguments are bound as parameters, so each must be non-null for the query.
    */
   boolean hasTabFunction(String tabName, String function) {
      long count = DatabaseUtils.queryNumEntries(this.getWritableDatabase(), "TB_OUT_BOUND_PREPARED_MSG", "s_common_tabname =? AND s_function =? ", new String[]{tabName, function});
      if (AppState.syncInProgress) {
         ;
      }

      return count > 0L;
   }

   /**
    * Re-arms up to 10 delivered repeat-forever rows, earliest resend first. It copies each row's
    * flags into the LAST_HAS_* columns, resets all five state flags to "0", and sets the next
    * resend time so scanUploadQueue sends the row again.
    */
   void rescheduleRepeats() {
      if (blocked) {
         return;
      }

      long now = System.currentTimeMillis();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
      String activeServerTypes = prefs.getString("PREF_ACTIVATE_SERVER_TYPE", "");
      // The activated server types expire together. Once their deactivation time passes, which
      // includes an unset 0, the list is emptied and a new deadline is set 10 days (864,000,000
      // ms) ahead.
      if (prefs.getLong("PREF_TIME_TO_DEACTIVATE_SERVER_TYPE", 0L) < now) {
         prefs.edit().putString("PREF_ACTIVATE_SERVER_TYPE", "").apply();
         prefs.edit().putLong("PREF_TIME_TO_DEACTIVATE_SERVER_TYPE", System.currentTimeMillis() + 864000000L).apply();
         activeServerTypes = "";
      }

      SQLiteDatabase db = this.getWritableDatabase();
      Cursor cursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, "HAS_DELI =? AND REPEAT_FOREVER =? ", new String[]{"1", "1"}, (String)null, (String)null, "TIME_TO_RESEND", "10");
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            if (AppState.pendingLabel.isEmpty()) {
               AppState.pendingLabel = prefs.getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
            }

            ContentValues update = new ContentValues();
            update.put("HAS_DELI", "0");
            update.put("HAS_SC", "0");
            update.put("HAS_AC", "0");
            update.put("SEND_COMPLETED", "0");
            update.put("MSG_CANCELED", "0");

            do {
               ContentValues row = new ContentValues();
               DatabaseUtils.cursorRowToContentValues(cursor, row);
               update.put("LAST_HAS_DELI", row.getAsLong("HAS_DELI"));
               update.put("LAST_HAS_SC", row.getAsLong("HAS_SC"));
               update.put("LAST_HAS_AC", row.getAsLong("HAS_AC"));
               long timeToResend = row.getAsLong("TIME_TO_RESEND");
               // An unset repeat interval of 0 means one minute.
               long repeatInterval = row.getAsLong("LAPS_TIME_TO_REPEAT");
               if (repeatInterval == 0L) {
                  repeatInterval = 60000L;
               }

               // Without a valid push token, repeats run every 10 seconds whatever the row says.
               if (AppState.pendingLabel.isEmpty() || AppState.pendingLabel.contains("?failtogetgcmtoken")) {
                  repeatInterval = 10000L;
               }

               String roleUpload = row.getAsString("ROLE_UPLOAD");
               boolean hasDownloadData = "1".equals(row.getAsString("HAS_DOWNLOAD_DATA"));
               long interval = 1000L;
               // A small-data download (role "0" with download data) repeats from now, one second
               // out.
               if (hasDownloadData && "0".equals(roleUpload)) {
                  timeToResend = now;
                  repeatInterval = 1000L;
               }

               // an activated server type is repeated right away
               if (activeServerTypes.contains(row.getAsString("SERVER_TYPE"))) {
                  // contains is a substring test on the stored list, so a row whose SERVER_TYPE is
                  // empty always takes this branch, because every string contains the empty
                  // string.
                  timeToResend = now;
               } else {
                  interval = repeatInterval;
               }

               // An inactive type counts from the old resend time, not from now. For example,
               // TIME_TO_RESEND 1,000,000 with a 60,000 interval gives 1,060,000, while an active
               // type gives now + 1000.
               update.put("TIME_TO_RESEND", Long.valueOf(timeToResend + interval));
               if (db.update("TB_OUT_BOUND_PREPARED_MSG", update, "_id =? ", new String[]{row.getAsString("_id")}) > 0) {
                  AppLogger.logDebug(this.logTag, "splitxxP REPEAT MSG " + row.getAsString("TARGET_ID_TO_REPEAT"));
               }
            } while (cursor.moveToNext());
         }

         cursor.close();
      }

      if (!AppState.syncInProgress) {
         AppLogger.logDebug(this.logTag, "splitxxP scanUploadData found CLOSE");
      }
   }

   /**
    * Marks activity and reads the column list once per process. It then delegates the splitting
    * and preparing of the given messages to AppLogger.prepareSplitMessages, returning its list
    * unchanged.
    */
   ArrayList<ContentValues> queryMessages(ArrayList<ContentValues> list, boolean splitFlag) {
      lastActivityTime = System.currentTimeMillis();
      SQLiteDatabase db = this.getWritableDatabase();
      if (columnCache == null) {
         Cursor cursor = db.query("TB_OUT_BOUND_PREPARED_MSG", (String[])null, (String)null, (String[])null, (String)null, (String)null, (String)null);
         columnCache = AppLogger.getColumnNameList(cursor);
         cursor.close();
      }

      ArrayList<ContentValues> result = AppLogger.prepareSplitMessages(db, "TB_OUT_BOUND_PREPARED_MSG", columnCache, list, splitFlag);
      if (AppState.syncInProgress) {
         ;
      }

      return result;
   }

   /**
    * Inserts each buffered row and returns one result per input, holding its tx_id and "succ" or
    * "fail". Removing _id from the caller's own ContentValues lets SQLite assign a fresh id.
    * insertOrThrow throws on a database error, so the "fail" branch covers only a non-positive row
    * id.
    */
   public ArrayList<ContentValues> insertFromBuffer(String source, ArrayList<ContentValues> list) {
      ArrayList<ContentValues> results = new ArrayList<>();
      SQLiteDatabase db = this.getWritableDatabase();

      for (ContentValues values : list) {
         ContentValues result = new ContentValues();
         String txId = values.getAsString("tx_id");
         values.remove("_id");
         result.put("tx_id", txId);
         result.remove("_id");
         if (db.insertOrThrow("TB_OUT_BOUND_PREPARED_MSG", (String)null, values) > 0L) {
            result.put("RESULT_FROM_PREPARING", "succ");
            AppLogger.logDebug(this.logTag, "insert from buffer " + source + " SUCCESS " + txId);
            lastActivityTime = System.currentTimeMillis();
         } else {
            result.put("RESULT_FROM_PREPARING", "fail");
            AppLogger.logDebug(this.logTag, "insert from buffer " + source + " FAIL " + txId);
         }

         results.add(result);
      }

      if (AppState.syncInProgress) {
         ;
      }

      return results;
   }

   public boolean isReady() {
      return false;
   }

   /**
    * Posts one row's message bundle as JSON to the row's TARGET_UP_ADDRESS_FULL_URL on a
    * background thread and interprets the reply. An accepted reply records the delivery through
    * recordWsDelivery and, for small-data actions, saves the returned data. The instance holds the
    * HTTP status, error message and body between postJson and the handlers.
    */
   private class WsUploadTask {
      boolean isLan = false;
      final String logTag;
      private int httpResponseCode;
      private String errorResponse;
      private String responseBody;
      int timeoutMs;
      ContentValues values;

      WsUploadTask(Context context, ContentValues values) {
         this.logTag = "dbUpMsgPrepared.WsProcess";
         this.httpResponseCode = 0;
         this.errorResponse = "";
         this.responseBody = null;
         this.timeoutMs = 1;
         this.values = values;
         // A lan_ws row may have its URL rewritten to the VPN address in executeUpload.
         this.isLan = "lan_ws".equals(values.getAsString("MSGING_TECH"));
      }

      /**
       * Called when postJson throws. It writes team log entries when the message reports status 0
       * without a host name, and for HTTP 404 and 400. When no HTTP code and no error text came
       * back, it logs a busy-server entry at most every 30 minutes. Any other failure is reported
       * to the shared BandwidthSettings.
       */
      private void reportFailure(String message, int code, boolean flag, String channel, String role, boolean retry, int attempt, int responseCode, String errorText, String url, String hostName) {
         String msgAction = this.values.getAsString("msg_action");
         this.values.getAsString("MethodName");
         String txId = this.values.getAsString("tx_id");
         this.values.getAsString("original_packagename");
         String responseCodeText = String.valueOf(this.getHttpResponseCode());
         if ("Msg sender Invalid request. status: 0 response: null".equals(message) && (hostName == null || hostName.isEmpty())) {
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", " Kiet need SSL but HostName==" + hostName + "ExceptMessage:" + message + " " + msgAction, " TXID:" + txId, true, 0L, this.values, "N/A", -9, -9);
         }

         if (this.getHttpResponseCode() == 404) {
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", " Nok 404 " + hostName + " " + msgAction, " TXID:" + txId + " getHttpResponseCode() == 404", true, 0L, this.values, "N/A", -9, -9);
         }

         if (this.getHttpResponseCode() == 400) {
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", " Pim 400 " + hostName + " " + msgAction, " TXID:" + txId + " getHttpResponseCode() == 400", true, 0L, this.values, "N/A", -9, -9);
         }

         if (responseCode == 0 && errorText == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            // report a busy server at most every 30 minutes
            if (prefs.getLong("PREF_LAST_TIME_REPORT_TINGTONGLOG", 0L) + 1800000L < System.currentTimeMillis()) {
               // The report time is stored before logging. For example, a report at time T
               // suppresses further busy-server entries until T + 1,800,000 ms.
               prefs.edit().putLong("PREF_LAST_TIME_REPORT_TINGTONGLOG", System.currentTimeMillis()).apply();
               new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", " Nok WS maybe busy.. URL:== " + hostName + " " + msgAction, " TXID:" + txId + " getHttpResponseCode() == " + responseCodeText, true, 0L, this.values, "N/A", -9, -9);
            }
         } else {
            // The shared BandwidthSettings instance is created on first use.
            if (AppState.remoteRef == null) {
               AppState.remoteRef = new BandwidthSettings(AppState.getAppContext());
            }

            AppState.remoteRef.onUploadFailed();
         }
      }

      /**
       * Forwards the result and detail codes to describeResult with showMessage false and
       * errorCode 0.
       */
      private void finish(int resultCode, String message, int detailCode) {
         this.describeResult(false, resultCode, detailCode, 0, 0, "");
      }

      /**
       * Any exception from the client is caught, so the outcome is judged only by the response
       * code it reports afterwards. Any code other than 200 stores the error message and throws
       * IOException carrying the status and body, which doInBackground turns into a failure
       * report. The body is kept only on 200.
       */
      private void postJson(String hostName, String url, JSONObject payload) throws IOException {
         WebServiceClient client = new WebServiceClient();

         try {
            client.postRequest(hostName, AppState.getAppContext(), url, payload.toString(), this.timeoutMs, 0, 0);
         } catch (Exception e) {
         }

         if ((this.httpResponseCode = client.getResponseCode()) != 200) {
            this.errorResponse = client.getResponseMessage();
            throw new IOException("Msg sender Invalid request. status: " + client.getResponseCode() + " response: " + client.getResponseBody());
         }

         this.responseBody = client.getResponseBody();
      }

      private int getHttpResponseCode() {
         return this.httpResponseCode;
      }

      private String getErrorResponse() {
         return this.errorResponse;
      }

      /**
       * Interprets the server's JSON reply. A null body, unparsable JSON, a missing ResultCode, a
       * bad transaction header or an empty ResultValue each end with finish and a team log entry.
       * Otherwise, a ResultCode of 1 or -1 counts as accepted and records the delivery.
       */
      private void handleWebResult(String channel, String role, String hostName, String url, String body, int statusCode, String httpMessage) {
         if (body == null) {
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", " Ser Kiet dbUpMsgPrepared strHttpResponseBody == null. ", "", true, 0L, new ContentValues(), "", -9, -9);
            this.finish(-21, "strHttpResponseBody == null.", -3);
            return;
         }

         JSONObject response;
         try {
            response = new JSONObject(body);
         } catch (JSONException e) {
            e.printStackTrace();
            response = null;
         }

         String msgAction = this.values.getAsString("msg_action");
         String methodName = this.values.getAsString("MethodName");
         String txId = this.values.getAsString("tx_id");
         this.values.getAsString("s_gid");
         String originalPackage = this.values.getAsString("original_packagename");
         if (response == null) {
            this.finish(-22, "sJSON is null in WebResult.", -3);
            String summary = " Pim DownLoad sJSON == null  MsgAction:" + msgAction + " Method" + methodName + " http message: " + httpMessage;
            String detail = "  URL:" + url + " TXID:" + txId + originalPackage + " ";
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", summary, detail, true, 0L, this.values, url, -999, statusCode);
            return;
         }

         // The reply is converted to ContentValues, so its fields are read below as strings by
         // name.
         ContentValues result = AppLogger.jsonToValues(response);
         String resultCode = result.getAsString("ResultCode");
         if (resultCode == null) {
            this.finish(-5, "No result txtAppName from server.", -3);
            String summary = " Pim Ws method:" + methodName + " MsgAction:" + msgAction + " no ResultCode";
            String detail = " more data: Ws url :" + url + " http response txtAppName = " + String.valueOf(this.getHttpResponseCode()) + " package txtAppResponseTo: " + new AppState().getPackageDisplayName(originalPackage) + "TXID:" + txId;
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", summary, detail, true, 0L, null, "WS", -9, -9);
            return;
         }

         // An empty ResultCode counts as 0. Any other value must be an integer string for
         // parseInt.
         if (resultCode.isEmpty()) {
            resultCode = "0";
         }

         int resultCodeValue = Integer.parseInt(resultCode);
         String txHeader = result.getAsString("Result_tx_header");
         String msgVerValue = result.getAsString("s_msg_ver");
         // A missing s_msg_ver defaults to "msg_ver1".
         String msgVer = msgVerValue == null ? "msg_ver1" : msgVerValue;
         String resultValue = result.getAsString("ResultValue");
         result.remove("ResultValue");
         result.getAsString("ErrorCode");
         String errorMsg = result.getAsString("ErrorMsg");
         JSONObject txHeaderJson;
         // When a transaction header is present it must parse as JSON. If it does not, the reply
         // ends with -22 before any delivery is recorded.
         if (txHeader != null) {
            try {
               txHeaderJson = new JSONObject(txHeader);
            } catch (JSONException e) {
               this.finish(-22, "JSON TX HEADER Exception error in dbUpMsgPrepared.", -22);
               String detail = "dbUpMsgPrepared " + txId + new AppState().getPackageDisplayName(originalPackage) + " " + methodName + "JSON TX HEADER Exception error in dbUpMsgPrepared.";
               String summary = " Ser Kiet dbUpMsgPrepared JSON TX HEADER Exception error in dbUpMsgPrepared." + msgAction;
               new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", summary, detail, true, 0L, new ContentValues(), "", -9, -9);
               return;
            }
         } else {
            txHeaderJson = null;
         }

         // A missing ErrorMsg is only logged and replaced with fixed text, and processing
         // continues.
         if (errorMsg == null) {
            errorMsg = "ErrorMsg == null from server.";
            String detail = "dbUpMsgPrepared " + txId + new AppState().getPackageDisplayName(originalPackage) + " " + methodName + "ErrorMsg == null from server.";
            String summary = " Ser Kiet dbUpMsgPrepared ErrorMsg == null from server." + msgAction;
            new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", summary, detail, true, 0L, new ContentValues(), "", -9, -9);
         }

         if (resultValue != null && !resultValue.isEmpty()) {
            boolean accepted;
            // Both 1 and -1 count as accepted; -1 is logged as RESULT_CODE_FAIL but still records
            // the delivery. Any other code is logged and not accepted. For example, ResultCode "2"
            // with a value logs and skips recording.
            if (resultCodeValue != -1) {
               if (resultCodeValue != 1) {
                  AppLogger.logDebug(this.logTag, "RESULT_CODE = " + resultCode);
                  String summary = " Pim Ws method:" + methodName + " MsgAction:" + msgAction + " !!!! why ResultCode = " + resultCode;
                  String detail = "more data:  Ws url :" + url + " http response txtAppName = " + String.valueOf(this.getHttpResponseCode()) + " package txtAppResponseTo: " + new AppState().getPackageDisplayName(originalPackage) + " TXID:" + txId + " JA: " + resultValue;
                  new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", summary, detail, true, 0L, null, "WS", -9, -9);
                  accepted = false;
               } else {
                  accepted = true;
               }
            } else {
               AppLogger.logDebug(this.logTag, "RESULT_CODE_FAIL");
               accepted = true;
            }

            int finalCode;
            if (accepted) {
               // Without s_part_num, ResultValue must parse as a JSON array. If it does not, no
               // delivery is recorded and the detail code becomes -9. When s_part_num is present,
               // the raw string is passed on instead of an array.
               String partNum = result.getAsString("s_part_num");
               if (partNum == null || partNum.isEmpty()) {
                  try {
                     JSONArray array = new JSONArray(resultValue);
                     UploadPendingStore.this.recordWsDelivery(this.values);
                     // The delivery is recorded for every accepted reply. Only the two small-data
                     // actions also save the returned data, with the host, transaction header and
                     // message version.
                     if ("download_small_data".equalsIgnoreCase(msgAction) || "small_data".equalsIgnoreCase(msgAction)) {
                        WsMessageProcessor.saveWsDownloadData(hostName, "", AppState.getAppContext(), "dbUpMsgPP.WsUploadResponse.processResultList", txId, txHeaderJson, msgVer, array, null);
                     }

                     finalCode = resultCodeValue;
                  } catch (JSONException e) {
                     e.printStackTrace();
                     String summary = " Pim invalid...JA  Ws method:" + methodName + " MsgAction:" + msgAction + " ResultCode = " + resultCode;
                     String detail = " more data: Ws url :" + url + " http response txtAppName = " + String.valueOf(this.getHttpResponseCode()) + " package txtAppResponseTo: " + new AppState().getPackageDisplayName(originalPackage) + " TXID:" + txId + " JA : " + resultValue;
                     new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", summary, detail, true, 0L, null, "WS", -9, -9);
                     finalCode = -9;
                  }
               } else {
                  UploadPendingStore.this.recordWsDelivery(this.values);
                  if ("download_small_data".equalsIgnoreCase(msgAction) || "small_data".equalsIgnoreCase(msgAction)) {
                     WsMessageProcessor.saveWsDownloadData(hostName, "", AppState.getAppContext(), "dbUpMsgPP.WsUploadResponse.processResultList", txId, txHeaderJson, msgVer, null, resultValue);
                  }

                  finalCode = resultCodeValue;
               }
            } else {
               finalCode = resultCodeValue;
            }

            this.finish(resultCodeValue, errorMsg, finalCode);
            return;
         }

         // Reached when ResultValue is null or empty, whatever the result code. It finishes with
         // detail -9 and a team log entry.
         this.finish(resultCodeValue, "webservice.RESULT_VALUE_INVALID. sJSONResultValue == null or empty ", -9);
         String detail = "dbUpMsgPrepared " + txId + new AppState().getPackageDisplayName(originalPackage) + " " + methodName + "webservice.RESULT_VALUE_INVALID. sJSONResultValue == null or empty ";
         String summary = " Ser Kiet dbUpMsgPrepared webservice.RESULT_VALUE_INVALID. sJSONResultValue == null or empty " + msgAction;
         new AccountSyncHelper().writeTeamLog(false, AppState.getAppContext(), true, "msg_team_1", summary, detail, true, 0L, new ContentValues(), "", -9, -9);
      }

      /**
       * Maps a result code to a message and returns whether a retry applies. The result is true
       * only for -1, and for -21 when errorCode is -4 or -1. For example, finish(-21, ..., -3)
       * passes errorCode 0, so the answer is false.
       */
      boolean describeResult(boolean showMessage, int resultCode, int detailCode, int errorCode, int subCode, String errorText) {
         boolean retry = true;
         String message = "";
         if (resultCode == -22) {
            message = " JSON error.";
            retry = false;
         } else if (resultCode == -21) {
            message = "-" + String.valueOf(errorCode) + ":" + String.valueOf(subCode) + "-" + errorText;
            if (errorCode != -4 && errorCode != -1) {
               retry = false;
            }
         } else if (resultCode == -2) {
            message = " success but fail to process later.";
            retry = false;
         } else if (resultCode == -1) {
            message = " fail.";
         } else if (resultCode == 1) {
            // Detail -8 gives " no result found. _TX_ID mismatched.", -6 gives " _TX_ID
            // mismatched.", -2 reports a failed save, and 100000001 reports success.
            if (detailCode == -8 || detailCode == -6) {
               if (detailCode == -8) {
                  message = " no result found.";
               }

               message = message + " _TX_ID mismatched.";
            } else if (detailCode == -2) {
               message = " success but fail to save db.";
            } else if (detailCode == 100000001) {
               message = " success.";
            }

            retry = false;
         } else {
            retry = false;
         }

         if (showMessage) {
            message.isEmpty();
         }

         return retry;
      }

      /**
       * Gathers the request data from the row and bundle, rewrites a LAN URL when a VPN is up, and
       * logs the direction. It then posts on the thread pool. onPostExecute records the per-host
       * status, broadcasts completion on HTTP success, and adds to the send count and total send
       * time.
       */
      void executeUpload(Bundle bundle) {
         this.values.getAsString("TicketId");
         this.values.getAsString("MethodName");
         this.values.getAsString("original_packagename");
         "1".equals(this.values.getAsString("USER_MUST_STAY_SIGN_IN"));
         "0".equals(this.values.getAsString("NEED_VALIDATE_USER"));
         String lanRealServerIp = bundle.getString("lan_real_server_ip");
         String lanVpnServerIp = bundle.getString("lan_vpn_server_ip");
         String roleUpload = this.values.getAsString("ROLE_UPLOAD");
         final long startTime = System.currentTimeMillis();
         final JSONObject payload = AppLogger.bundleToJson(bundle);
         final String hostName = this.values.getAsString("target_url_hostname");
         final String channel = this.values.getAsString("ws_channel");
         final String role = this.values.getAsString("ws_role");
         String url = this.values.getAsString("TARGET_UP_ADDRESS_FULL_URL");
         final String packageName = bundle.getString("package_name");
         final String tabName = bundle.getString("s_common_tabname");
         if (this.isLan) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
            // over VPN the LAN server is reached through its VPN address
            if (VpnChecker.isNetworkUp()) {
               // Every occurrence of the real server address in the URL is replaced. The address
               // in use is stored framed with commas in PREF_RECENT_POST_LAN_WS_IP.
               url = url.replace(lanRealServerIp, lanVpnServerIp);
               prefs.edit().putString("PREF_RECENT_POST_LAN_WS_IP", "," + lanVpnServerIp + ",").apply();
            } else {
               prefs.edit().putString("PREF_RECENT_POST_LAN_WS_IP", "," + lanRealServerIp + ",").apply();
            }
         }

         String msgAction = this.values.getAsString("msg_action");
         // ROLE_UPLOAD "1" is logged as UP, and any other value as DOWN.
         if ("1".equals(roleUpload)) {
            AppLogger.logDebug("x", "WSUPDOWNLOAD UP " + msgAction + " " + url);
         } else {
            AppLogger.logDebug("x", "WSUPDOWNLOAD DOWN " + msgAction + " " + url);
         }

         final String fullUrl = url;
         // Running on THREAD_POOL_EXECUTOR lets several uploads proceed in parallel instead of one
         // after another on AsyncTask's default serial executor.
         new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
               // The sync flag is raised for the whole request, so blocked-aware cleanup is held
               // off until the onPostExecute of the last running upload clears it.
               synchronized (UploadPendingStore.class) {
                  ++activeUploads;
                  AppState.skipDialogs = true;
                  AppState.syncInProgress = true;
               }

               try {
                  // An IOException is reported and its message returned, which sends onPostExecute
                  // down the failure branch. A 200 reply returns null and counts as success there
                  // even when handleWebResult did not accept the result code.
                  WsUploadTask.this.postJson(hostName, fullUrl, payload);
               } catch (IOException e) {
                  WsUploadTask.this.reportFailure(e.getMessage(), WsUploadTask.this.httpResponseCode, false, channel, role, true, -1, WsUploadTask.this.getHttpResponseCode(), WsUploadTask.this.getErrorResponse(), fullUrl, hostName);
                  return e.getMessage();
               }

               WsUploadTask task = WsUploadTask.this;
               task.handleWebResult(channel, role, hostName, fullUrl, task.responseBody, WsUploadTask.this.httpResponseCode, WsUploadTask.this.errorResponse);
               return null;
            }

            @Override
            protected void onPostExecute(String error) {
               synchronized (UploadPendingStore.class) {
                  // Only the last upload to finish lowers the dialog flag and restores the sync
                  // flag to the value last set through setBlocked.
                  if (--activeUploads == 0) {
                     AppState.skipDialogs = false;
                     AppState.syncInProgress = syncRequested;
                  }
               }
               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
               String gmtTime = new AppState().formatTimestamp("GMT", System.currentTimeMillis());
               String displayTime = new AppLogger().formatTimestamp(gmtTime, 6, 0);
               String failLog = "";
               if (error == null) {
                  UploadPendingStore.this.broadcastSendCompleted(packageName, tabName);
                  AppState.lastMessage.replaceAll("," + hostName + ",", "");
                  String status = "UPLOAD SUCCESS.." + displayTime + "  call host:" + hostName + "  full url:" + fullUrl;
                  // settingsValues keeps the latest success line per host. The whole map is joined
                  // one line per host into PREF_WS_UPLOAD_ACTIVITY.
                  AppState.settingsValues.put(hostName, status);
                  String activity = "";
                  for (String key : AppState.settingsValues.keySet()) {
                     activity = activity + AppState.settingsValues.getAsString(key) + "\n";
                  }

                  AppState.lastMessage = AppState.lastMessage.replace("," + hostName + ",", "");
                  prefs.edit().putString("PREF_WS_UPLOAD_ACTIVITY", activity).apply();
               } else {
                  AppLogger.logDebug("dbUpMsgPrepared.WsProcess", " ws  UPLOAD FAIL " + error);
                  String status = "UPLOAD FAIL.." + displayTime + "  call host:" + hostName + "  full url:" + fullUrl;
                  // Failures are kept per host in cacheValues and joined the same way into
                  // PREF_WS_UPLOAD_ERR_MSG.
                  AppState.cacheValues.put(hostName, status);
                  for (String key : AppState.cacheValues.keySet()) {
                     failLog = failLog + AppState.cacheValues.getAsString(key) + "\n";
                  }

                  prefs.edit().putString("PREF_WS_UPLOAD_ERR_MSG", failLog).apply();
               }

               // Elapsed time runs from the executeUpload call, so it includes any wait for a pool
               // thread. The two running totals give the average send time; for example, 10 sends
               // totalling 25,000 ms average 2.5 seconds.
               long elapsed = System.currentTimeMillis() - startTime;
               long sendCount = prefs.getLong("longAllSendCount", 0L) + 1L;
               prefs.edit().putLong("longAllSendCount", sendCount).apply();
               long sendTime = prefs.getLong("longAllSendTimeCount", 0L) + elapsed;
               prefs.edit().putLong("longAllSendTimeCount", sendTime).apply();
            }
         }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      }
   }
}
