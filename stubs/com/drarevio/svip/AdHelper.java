package com.drarevio.svip;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the container
 * empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void onActivityRestart() {
    }
}
