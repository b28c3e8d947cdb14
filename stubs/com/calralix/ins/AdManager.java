// Stand-in for the ad network's manager: ads are not rebuilt here, so the ad layout stays empty.
package com.calralix.ins;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void initialize(Application application) {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
