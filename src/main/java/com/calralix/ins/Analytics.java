package com.calralix.ins;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's consent to analytics, kept in the default preferences. */
public final class Analytics {
    static final String PREF_ENABLED = "analytics_enabled";

    private Analytics() {
    }

    public static boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean(PREF_ENABLED, false);
    }

    public static void optIn() {
        setEnabled(AndromoApplication.getAppContext(), true);
    }

    public static void optOut(Context context) {
        setEnabled(context, false);
    }

    private static void setEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_ENABLED, enabled).apply();
    }
}
