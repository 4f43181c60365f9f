/*
 * Tracks whether the process is in the foreground through lifecycle events and keeps the
 * application context for static lookup. The constructor, only on devices whose brand contains the
 * tested name, chains an uncaught-exception handler that writes a team log, restarts either
 * background service that is not running, and then hands the crash to the previous handler.
 * onCreate must run before getAppContext can return the stored context and before foreground
 * changes are observed.
 */
package com.solverex.csgaccount;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * MyApplication - tracks whether the app is in the foreground
 * and, on samsung devices, logs uncaught exceptions and restarts the services
 */
public class MyApplication extends Application implements LifecycleObserver {
    private static MyApplication instance;
    private static Context appContext;
    static Context sharedContext;
    /**
     * Flipped by the process-wide ON_START and ON_STOP events, not by any single activity.
     */
    private static boolean inForeground = true;     // initial assumption of "not in background"

    /**
     * Kept so the custom handler can pass each crash on after logging it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    public MyApplication( ) {
        String brand = Build.BRAND;
        String board = Build.BOARD;
        String manufacturer=Build.MANUFACTURER;
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        int sdk = Build.VERSION.SDK_INT;
        // Takes the API constant name whose value matches the SDK number.
        String sCodeName = AppLogger.versionCodeName( sdk );
        // Device details are joined into one string that is appended to the crash log detail.
        String DeviceSoftware = brand + " - "+ board + " - " +
                manufacturer + " - " + model + " - " + release + " - " + sdk + " - " + sCodeName;

        // Lowercasing makes the brand test case-insensitive.
        final String brandLower = brand.toLowerCase();
        if ( brandLower.contains( "samsung" ) ) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(
                    new Thread.UncaughtExceptionHandler() {

                        @Override
                        public void uncaughtException( Thread thread, Throwable e ) {
                            String ErrHeader = "CSG Account forced stop.." +
                                    "Brand: " + brandLower +
                                    " " + e.getMessage();
                            String txErrorDetail = "Brand: " + brandLower +
                                    " Thread txtAppResponseTo : " + thread.getName() +
                                    "   ThreadDump: " + thread.toString() + DeviceSoftware;
                            AccountSyncHelper lAccountSyncHelper = new AccountSyncHelper();
                            lAccountSyncHelper.writeTeamLog( false, AppState.getAppContext(),
                                    true, "msg_team_1",
                                    ErrHeader,
                                    txErrorDetail,
                                    true, 0,new ContentValues(),
                                    "", -9, -9 );
                            // Each service is restarted only when its isRunning reports false; any
                            // failure here is printed so the saved handler still runs.
                            try {
                                boolean bServiceMainRunning = _MyService.isRunning();
                                if ( ! bServiceMainRunning ) {
                                    ServiceHelper.restartMyService( "MyApplication", AppState.getAppContext(), false, 10 );
                                }

                                boolean bBackgroundRunning = _My_Background.isRunning();
                                if ( ! bBackgroundRunning  ) {
                                    ServiceHelper.restartBackground( "MyApplication", AppState.getAppContext(), false, 10 );
                                }
                            } catch (Exception sendE) {
                                sendE.printStackTrace();
                            }
                            // Passing the crash on lets normal crash handling continue after
                            // logging.
                            defaultHandler.uncaughtException(thread, e);
                        }
                    });
        }

    }
    public static Context getAppContext() {
        // sharedContext wins when set; otherwise appContext, which stays null until onCreate.
        return sharedContext == null ? appContext : sharedContext;
    }
    static boolean isInForeground() {
        return inForeground;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        inForeground = false;
    }
     @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        inForeground = true;
    }

     @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();

        // Registering with the process lifecycle is what drives the two annotated foreground
        // methods.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
}
