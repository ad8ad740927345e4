/*
 * Stand-in for the Crashlytics crash-reporting SDK (Fabric), which is no longer served: it has
 * only the call the app makes, and it logs the exception locally instead of reporting it.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Exception logged", throwable);
    }
}
