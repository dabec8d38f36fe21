package com.sylarel.lasersounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this build: it shows no banner, so the
 * banner layout stays empty, and a refresh does nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void attachBanner(Activity activity, LinearLayout bannerLayout) {
    }

    public static void refresh() {
    }
}
