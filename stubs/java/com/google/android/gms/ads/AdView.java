package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ads SDK's banner view, which cannot be had here: a plain view that shows
 * nothing. Loading an ad only keeps the request, so a test can see that it was asked to load.
 */
public class AdView extends View {
    /** The request last passed to loadAd(request), or null if none was. */
    public AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads an ad: here, keeps the request. */
    public void loadAd(AdRequest request) {
        // No fetch and no size or ad-unit check, unlike the SDK.
        lastRequest = request;
    }
}
