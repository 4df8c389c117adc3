package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for the ads SDK's entry point, which cannot be had here: set-up has nothing to do, and
 * the listener is told on the main thread that it is done.
 */
public final class MobileAds {
    /**
     * Empty, unlike the SDK's status, whose getAdapterStatusMap() reports each adapter.
     */
    private static final InitializationStatus STATUS = new InitializationStatus() {
    };

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(STATUS));
    }
}
