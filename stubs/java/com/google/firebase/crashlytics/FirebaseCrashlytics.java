package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the crash-report service, which cannot be had here: reports go to the Android log.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e("crash-report", throwable.getMessage(), throwable);
    }

    public void log(String message) {
        // Goes to logcat; the library attaches it to crash reports.
        Log.i("crash-report", message);
    }
}
