package com.google.android.play.core.tasks;

import java.util.concurrent.Executor;

/**
 * Stand-in for the in-app-update library's Task, which cannot be had here: it has succeeded with
 * its result.
 */
public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /** The listener gets the result through the executor. */
    public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        // Always already succeeded, so the listener is queued immediately.
        executor.execute(() -> listener.onSuccess(result));
        return this;
    }
}
