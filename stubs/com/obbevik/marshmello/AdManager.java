package com.obbevik.marshmello;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads and shows no ads, so the ad
 * layout stays empty.
 */
public class AdManager {
    private AdManager() {
    }

    /**
     * Would load an ad into the layout, which may be null. Does nothing.
     */
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would reload the ads when a screen restarts. Does nothing.
     */
    static void refresh() {
    }
}
