package com.solverex.csgaccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Helpers that fetch the hardware id and start the background services from a static context.
 */
public class ServiceHelper {
    /**
     * A stored "hwid" is published to AppState; when none is stored, a
     * GET_ACCOUNT_HWID_FROM_SERVER message is dispatched instead and AppState is left unchanged.
     */
    static void loadHwid(Context context) {
        String hwId = new SettingsStore(context).getString("hwid", "");
        if ( hwId.isEmpty() ) {
            AppLogger.logDebug("_gb", "getXmppAccountFromPUBServer NO HWID from server " + hwId);
            Bundle extras = new Bundle();
            boolean doNotEncryptPayload = false;
            boolean doNotTransmit = false;
            (new MessageSender(context)).dispatchMessage(doNotEncryptPayload, doNotTransmit,
                    "u0 getAcc call ", "GET_ACCOUNT_HWID_FROM_SERVER", context, -1, ConfigStrings.blankValue(),
                    false, true, "csgaccount", "csgaccount", "csgaccount", "csgaccount",
                    null, extras, "ReqTicketId", ConfigStrings.blankValue() );
        }
        else {
            AppState.hwIdPublic = hwId;
            AppLogger.logDebug("_gb", "getXmppAccountFromPUBServer " + AppState.hwIdPublic);
        }
    }

    /**
     * Starts _My_Background through the application context, not the passed context; forceStart
     * and retryLimit are not read. Returns false only when startService throws.
     */
    static boolean restartBackground(String msg, Context context, boolean forceStart, int retryLimit) {
        boolean started = false;
        try {
            {
                Intent intent = new Intent( AppState.getAppContext(), _My_Background.class);
                {
                    AppState.getAppContext().startService(intent);
                    AppLogger.logDebug("_u0", msg + " restart.....Background success");
                }
                started = true;
            }
        }
        catch(Exception e) {
            started = false;
        }


        return started;
    }

    /**
     * Unlike restartBackground, this starts the service with the passed context, so a null context
     * ends in the catch and returns false.
     */
    static boolean restartMyService(String msg, Context context, boolean forceStart, int retryLimit) {
        boolean started = false;
        try {
            {
                Intent intent = new Intent( AppState.getAppContext(), _MyService.class);
                context.startService(intent);
                AppLogger.logDebug("_u0", msg + " restart.....MyService success");
                started = true;
            }
        }
        catch (Exception e) {
            AppLogger.logDebug("_u0", msg + " restart.....MyService FAIL");
        }


        return started;
    }
}
