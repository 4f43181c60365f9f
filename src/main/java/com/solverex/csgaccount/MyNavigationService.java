/*
 * Declares a service with no binding support: onBind throws UnsupportedOperationException, and it
 * defines no other behavior.
 */
package com.solverex.csgaccount;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MyNavigationService extends Service {
    public MyNavigationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
