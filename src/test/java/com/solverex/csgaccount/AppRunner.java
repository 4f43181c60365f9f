package com.solverex.csgaccount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Sets the app up under Robolectric as Android would: the providers, then the started services. */
final class AppRunner {

    private AppRunner() {
    }

    /** Creates the manifest's providers, which Robolectric does not create by itself. */
    static CsgProvider boot() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.solverex.csgaccount.firebaseinitprovider");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.solverex.csgaccount.lifecycle-process");
        return Robolectric.setupContentProvider(CsgProvider.class, "com.solverex.csgaccount.contentprovider");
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
