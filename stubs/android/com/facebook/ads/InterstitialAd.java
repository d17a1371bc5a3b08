package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook Audience Network SDK (not served here): a full-screen ad that never
 * loads, so every ad-gated path in the app goes on without one.
 */
public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public boolean show() {
        return false;
    }

    /**
     * The listener is dropped, so no callback ever comes, unlike the SDK.
     */
    public void setAdListener(InterstitialAdListener listener) {
    }
}
