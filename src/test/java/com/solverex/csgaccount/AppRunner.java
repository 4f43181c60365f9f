package com.solverex.csgaccount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

/** Sets the app up under Robolectric as Android would: the providers, then the started services. */
final class AppRunner {

    private AppRunner() {
    }

    /** Creates the manifest's providers, which Robolectric does not create by itself. */
    static CsgProvider boot() {
        // a new process: the shared helpers an earlier test made hold that test's application
        AppState.serviceRef = null; AppState.cacheRef = null; AppState.networkRef = null; AppState.logRef = null;
        AppState.databaseRef = null; AppState.inboxRef = null; AppState.prefsRef = null; AppState.remoteRef = null;
        AppState.quotaRef = null; AppState.gcmCount = 0; MyApplication.sharedContext = null;
        // nor does it count uploads still running from an earlier test (their onPostExecute went with its looper),
        // nor hold back a resend for one that an earlier test made just before
        awaitBackgroundCalls();
        UploadPendingStore.activeUploads = 0; AppState.syncInProgress = false; UploadPendingStore.lastResendTime = 0;
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.solverex.csgaccount.firebaseinitprovider");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.solverex.csgaccount.lifecycle-process");
        return Robolectric.setupContentProvider(CsgProvider.class, "com.solverex.csgaccount.contentprovider");
    }

    private static long lastCall;

    /**
     * Calls the provider as the client app pkg would: installed from the Play store, on a device
     * whose clock is set automatically, at most once per 50 ms (the provider's throttle), and once
     * more a second later when the provider answers that the bandwidth quota is exceeded.
     */
    static Bundle callAs(CsgProvider provider, String pkg, String method, String secureKey, Bundle extras) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf(provider).setCallingPackage(pkg);
        waitUntil(lastCall + 51);
        Bundle result = provider.call(method, secureKey, new Bundle(extras));
        lastCall = System.currentTimeMillis();
        if (result.getInt("iResult") == 13 && result.getString("sResult").contains("quota")) {
            waitUntil(lastCall + 1000);
            result = provider.call(method, secureKey, new Bundle(extras));
            lastCall = System.currentTimeMillis();
        }
        return result;
    }

    /** Signs in a client app that the provider signs in itself (localstorage, accrobot): its secure key. */
    static String signIn(CsgProvider provider, String pkg, String cuacc, String org) {
        Bundle extras = new Bundle();
        extras.putString("s_cuacc", cuacc);
        extras.putString("s_orgcode", org);
        return callAs(provider, pkg, "GET_CUACC", null, extras).getString("secure_key");
    }

    /** Waits (at most 10 s) until the web-service calls the app runs in the background are done. */
    static void awaitBackgroundCalls() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            waitUntil(System.currentTimeMillis() + 10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(long time) {
        while (System.currentTimeMillis() < time) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Creates and starts every service the app asked to start, until none is left. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
