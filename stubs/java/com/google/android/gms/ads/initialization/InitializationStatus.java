package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the ads SDK's initialization status, which cannot be had here. It tells nothing.
 */
public interface InitializationStatus {
}
