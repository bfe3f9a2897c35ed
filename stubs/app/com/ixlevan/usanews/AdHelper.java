package com.ixlevan.usanews;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the app has no ad SDK, so no ad is shown and the ad area stays
 * empty.
 */
public class AdHelper {

    /**
     * Would load an ad into the screen's ad area (R.id.contentAdLayout).
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the ads when a screen is shown again.
     */
    public static void refresh() {
    }
}
