package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Stand-in for the in-app-update library's task executors, which cannot be had here.
 */
public final class TaskExecutors {
    /** Posts to the main thread. */
    public static final Executor MAIN_THREAD = runnable -> new Handler(Looper.getMainLooper()).post(runnable);

    private TaskExecutors() {
    }
}
