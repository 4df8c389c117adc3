package c.c.b.b.c;

import android.util.Log;

/**
 * Stand-in for the ads SDK's logging helpers (to the Android log, tag "Ads"), which cannot be had
 * here.
 */
public final class k_2 {
    private static final String TAG = "Ads";

    private k_2() {
    }

    public static void A2(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }

    public static void w2(String message) {
        Log.d(TAG, message);
    }

    public static void n2(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
