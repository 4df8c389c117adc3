package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the ads SDK's initialization-complete listener, which cannot be had here.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
