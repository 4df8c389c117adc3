package com.google.android.gms.tasks;

/**
 * Stand-in for the task library's OnCompleteListener, which cannot be had here.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
