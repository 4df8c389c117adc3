package com.google.android.gms.tasks;

/**
 * Stand-in for the task library's Tasks, which cannot be had here: makes finished tasks.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        // Dropped result; the library keeps it.
        return new Task<>(null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(exception);
    }
}
