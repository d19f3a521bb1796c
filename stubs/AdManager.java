// Stand-in for the ad service the app was built with: it shows no ad and leaves the ad container empty.
package com.mivorio.dev614087.app991869;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
        loadAd(activity, container);
    }

    public static void refresh() {
    }
}
