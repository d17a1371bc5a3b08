package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Stand-in for the Facebook Audience Network SDK (not served here): a banner slot that stays
 * empty, taking no room, since no ad ever loads.
 */
public class AdView extends RelativeLayout {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /**
     * Requests nothing, unlike the SDK, whose loadAd fetches a banner into the view.
     */
    public void loadAd() {
    }
}
