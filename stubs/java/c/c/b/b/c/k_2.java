package c.c.b.b.c;

import android.util.Log;

import c.c.b.b.i.i_2;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Stand-in for the ads SDK's logging helpers (to the Android log, tag "Ads") and the task
 * library's Tasks.call (d), which cannot be had here.
 */
public final class k_2 {
    private static final String TAG = "Ads";

    private k_2() {
    }

    public static void E2(String message) {
        Log.i(TAG, message);
    }

    public static void t2(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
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

    /** Runs the callable on the executor; the task gets its result, or fails with its exception. */
    public static <T> i_2<T> d(Executor executor, Callable<T> callable) {
        return i_2.<Void>forResult(null).h(executor, ignored -> i_2.forResult(callable.call()));
    }
}
