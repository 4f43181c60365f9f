/*
 * Reacts to screen-off and screen-on broadcasts by adjusting remote-connection deadlines kept in
 * default preferences and restarting background work. On any broadcast it then tracks how long a
 * remembered sign-in has stayed active. Screen-off sets the disconnect deadline 30 seconds out.
 * Screen-on makes a reconnect due at once, pushes the disconnect deadline to 5 minutes and
 * restarts the service. Static fields carry the sign-in timer and retry count from one broadcast
 * to the next.
 */
package com.solverex.csgaccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * These statics are not tied to a receiver instance, so the sign-in timer and retry state
     * survive between broadcasts within the process.
     */
    static boolean signInRetryInProgress;

    static long nextSignInCheckTime;
    static int signInRetryCount;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            AppState.setFormatEnabled(false);
            sharedPreferences.edit().putLong("PREF_NEXT_REMOTE_XMPP_DISCONNECT", System.currentTimeMillis() + (SmackConnConfig.getInstance().shortTimeoutMs * 1L)).apply();
            ServiceHelper.restartBackground("RecScrOnOff", context, false, 20000);
        } else  if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            AppState.setFormatEnabled(true);

            // The reconnect time is set 10 ms in the past so that it is already due.
            sharedPreferences.edit().putLong("PREF_NEXT_REMOTE_XMPP_RECONNECT", System.currentTimeMillis() - 10).apply();
            sharedPreferences.edit().putLong("PREF_NEXT_REMOTE_XMPP_DISCONNECT", System.currentTimeMillis() + (SmackConnConfig.getInstance().longTimeoutMs * 1L)).apply();

            _MyService.setPulse("RecScrOnOff", true, 60000, 60000);
            ServiceHelper.restartMyService("RecScrOnOff", context, false, 100);

            AppLogger.sendEchoBroadcast(context);
        }

        boolean pleaseSendTokenToServer = sharedPreferences.getBoolean("PREF_PULSE_SEND_TOKEN_TO_SERVER", true);

        if(sharedPreferences.getBoolean("PREF_LAST_SIGN_IN_IS_ACTIVE", false)) {

            // The first broadcast seen with an active sign-in only starts a 60 s timer; each later
            // expiry rearms it for 30 s.
            if(nextSignInCheckTime == 0L) {
                nextSignInCheckTime = System.currentTimeMillis() + 60000L;
            } else {
                // เงื่อนไข การ stays sign in หมดเวลา
                if(nextSignInCheckTime < System.currentTimeMillis()) {
                    nextSignInCheckTime = System.currentTimeMillis() + 30000L;

                    // after repeated expiries the remembered sign-in is dropped; the first expiry retries it
                    if(signInRetryCount++ > 2) {
                        signInRetryCount = 0;
                        sharedPreferences.edit().putString("PREF_LAST_SIGN_IN", "").apply();
                        sharedPreferences.edit().putBoolean("PREF_LAST_SIGN_IN_IS_ACTIVE", false).apply();
                    } else if(signInRetryCount == 1) {
                        signInRetryInProgress = true;
                        String userSignIn = sharedPreferences.getString("PREF_LAST_SIGN_IN","");
                        new AppLogger().refreshGcmTokenAndSend("RecScrOnOff" + userSignIn, context);
                    }


                }
            }
        } else {
            // Without an active sign-in, both the timer and the retry count are reset, so the next
            // sign-in starts from scratch.
            nextSignInCheckTime = 0L;
            signInRetryCount=0;
        }

// เฉพาะการ ส่ง token เตือน
        if(pleaseSendTokenToServer && !signInRetryInProgress) {
            if(AppState.networkRef == null)
                AppState.networkRef = new UploadPendingStore(context);

            if(AppState.networkRef.hasTabFunction (
                    "csgsys_cuacc",
                    "REGISTER_GCM_TOKEN")
            ) {
                sharedPreferences.edit().putBoolean("PREF_PLEASE_SEND_TOKEN_TO_SERVER", false).apply();
            }

        }


    }


}
