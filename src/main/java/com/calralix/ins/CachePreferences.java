package com.calralix.ins;

import android.preference.PreferenceManager;

/** The user's cache settings, kept in the default preferences. */
public final class CachePreferences {
    /**
     * Keys in the default shared preferences. Both settings read as true until the user changes
     * them.
     */
    static final String PREF_CACHE_ENABLED = "cache_enabled";
    static final String PREF_AUTO_DOWNLOAD = "auto_download";

    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        // A missing key gives true, so caching is on for a new install.
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean(PREF_CACHE_ENABLED, true);
    }

    /** Tracks queued for download are downloaded. */
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean(PREF_AUTO_DOWNLOAD, true);
    }
}
