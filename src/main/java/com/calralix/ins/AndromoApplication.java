/*
 * Application subclass that installs MultiDex, keeps a static application context, initializes
 * AdManager at startup, and passes analytics consent on to Analytics.
 */
package com.calralix.ins;

import android.content.Context;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    /**
     * Set in onCreate and null before it runs.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        AdManager.initialize(this);
    }

    static void applyAnalyticsConsent(boolean allow) {
        if (allow) {
            Analytics.optIn();
        } else {
            // Opting out uses the static context, so this needs onCreate to have run.
            Analytics.optOut(appContext);
        }
    }

}
