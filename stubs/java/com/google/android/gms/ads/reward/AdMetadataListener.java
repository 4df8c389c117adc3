package com.google.android.gms.ads.reward;

/**
 * Stand-in for the ads SDK's ad-metadata listener, which cannot be had here: onAdMetadataChanged()
 * is called when the ad's metadata changes.
 */
public abstract class AdMetadataListener {
    public abstract void onAdMetadataChanged();
}
