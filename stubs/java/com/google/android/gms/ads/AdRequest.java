package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad request, which cannot be had here: it carries nothing.
 */
public final class AdRequest {
    private AdRequest() {
    }

    /** Stand-in for the ad request's builder. */
    public static final class Builder {
        /**
         * Keeps no keywords, unlike the SDK.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
