package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the task library's Task, which cannot be had here. The stand-ins' work runs
 * directly, so a task is done when it is made (see Tasks): it failed with an exception or
 * succeeded (its result is not read here).
 */
public final class Task<T> {
    private final Exception exception;

    Task(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The listener is told on the main thread. */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        // The activity is ignored; the library drops the listener when it stops.
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
