package com.solverex.csgaccount;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FCM_RegisterService extends IntentService
{
  public FCM_RegisterService()
  {
    super("FCM_RegisterService");
  }

  @Override
  protected void onHandleIntent(Intent workIntent)
  {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    String newToken = "";
    Boolean sendNeeded = sharedPref.getBoolean("PREF_PLEASE_SEND_TOKEN_TO_SERVER", false);
    // The token is sent only when the flag is set and a non-empty token is stored. The flag is not
    // cleared here.
    if(sendNeeded){
      newToken = sharedPref.getString("PREF_NEW_TOKEN_FROM_FCM_ListenerService", "");
      if(!newToken.isEmpty())
      {
        AccountSyncHelper accountSyncHelper = new AccountSyncHelper();
        accountSyncHelper.checkPermission("FCM_RegisterService  GG refresh token", this, true, newToken);

      }

    } // end of send needed

  }
}
