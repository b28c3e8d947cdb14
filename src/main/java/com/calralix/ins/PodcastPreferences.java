/*
 * Reads the player type from the default shared preferences, stored as a PlayerType name under
 * "player_type", and uses STREAM when none is stored.
 */
package com.calralix.ins;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's podcast settings, in the default preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
