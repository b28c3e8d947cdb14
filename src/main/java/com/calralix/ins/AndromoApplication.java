package com.calralix.ins;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        return appContext;
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();

	    AdManager.initialize(this);
    }

    static void applyAnalyticsConsent(boolean allow) {
        if (allow) {
            Analytics.optIn();
        } else {
            Analytics.optOut(appContext);
        }
    }

}
