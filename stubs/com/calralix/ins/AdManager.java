// Stand-in for the ad network's manager: ads are not rebuilt here, so the ad layout stays empty.
package com.calralix.ins;

import android.app.Application;

public final class AdManager {
    private AdManager() {
    }

    public static void initialize(Application application) {
    }
}
