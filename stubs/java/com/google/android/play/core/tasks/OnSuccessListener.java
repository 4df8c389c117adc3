package com.google.android.play.core.tasks;

/**
 * Stand-in for the in-app-update library's OnSuccessListener, which cannot be had here.
 */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
