package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCM_ListenerService extends FirebaseMessagingService {

  @Override
  public void onSendError(String msgID, Exception exception) {

    String prefix = "";

    // This check has no effect.
    if(msgID.length() >5)
    {
      if ("none-".equals(msgID.substring(0, 5))) {
        // nothing

      }
    }

    do {
      if(msgID.isEmpty())
      {
        break;
      }

      // The prefix is the text before the first '-' and is left empty when the ID starts with '-'
      // or has none. It never contains '-', so it cannot equal "none-".
      int k = msgID.indexOf("-");
      if(k > 0)
      {
        prefix = msgID.substring(0, k);
      }


    } while (false);

    StringBuilder sbMsg = new StringBuilder();
      sbMsg.append("Lin Ko GCM. onSendError.").append(msgID);
    // Every send error is logged, whatever its prefix.
    new AccountSyncHelper().writeTeamLog( false, this, true, "msg_team_1", sbMsg.toString(), "More : " + exception.getMessage(), true, 0L, new ContentValues(), "", -9, -9);
    do {
      if ("none-".equals(prefix))
      {
        return;
      }
      if ("demoapp".equals(prefix))
      {
        return;
      }
    }
    while (false);

  }

  @Override
  public void onMessageSent(String msgID)
  {

  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {

    // AppState.unknownLabel is set before the service restart.
    AppState.unknownLabel = "1";

    ServiceHelper.restartMyService("FCM_ListenerService", this, false, 1000);


      // Only a non-empty data map is processed. Its entries are copied into a Bundle and then only
      // "message" is read.
      if (remoteMessage.getData().size() > 0) {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
          b.putString(entry.getKey(), entry.getValue());
        }


        String message = b.getString("message");
        // A message without a "message" key is ignored.
        if (message == null) {

          AppState app = new AppState();
          app.addLogMessage("GCM message == null");
        } else {
          sendGcmMessage(message);
        }
      }

    remoteMessage.getNotification();

  }

  private void sendGcmMessage(String gcmMessage)
  {
    XMessageProcessor xMessageProcessor = new XMessageProcessor(this);
    final String devcode = "GCM";
    final String context = "";
    final int event = -1;
    final String filter = "gcm";

    // The message is processed with the fixed source "GCM" and the filter "gcm".
    xMessageProcessor.processMessage(devcode, context, event, filter, gcmMessage);
  }

  @Override
  public void onDeletedMessages() {
  }

  @Override
  public void onNewToken(String newToken) {

    super.onNewToken(newToken);

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

    // Each flag is applied through a separate edit. FCM_RegisterService reads the
    // PREF_PLEASE_SEND_TOKEN_TO_SERVER flag and the stored token.
    sharedPref.edit().putBoolean("PREF_URGENT_SEND_TOKEN", true).apply();
    sharedPref.edit().putString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", newToken).apply();
    sharedPref.edit().putBoolean("PREF_PLEASE_SEND_TOKEN_TO_SERVER", true).apply();
    sharedPref.edit().putBoolean("PREF_PULSE_SEND_TOKEN_TO_SERVER", true).apply();
    AppState.pendingLabel = newToken;
    AppState.unknownLabel = "1";
    AppState.remoteWaiting = false;

  }

}
