/*
 * Supplies a single shared Mobile Ads initialization callback that ignores the reported status.
 */
package com.beldalio.camtelapimanager.activities;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class EmptyInitListener implements OnInitializationCompleteListener {
    /**
     * Shared instance passed to MobileAds.initialize, so callers need not allocate a new listener
     * each time.
     */
    public static final EmptyInitListener instance = new EmptyInitListener();

    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {

    }
}
