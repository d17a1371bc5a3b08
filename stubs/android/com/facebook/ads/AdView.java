package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Facebook Audience Network SDK (not served here): a banner slot that stays
 * empty, since no ad ever loads.
 */
public class AdView extends View {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }
}
