/*
 * Static reader over the app's default shared preferences. It is never instantiated.
 */
package com.lannetra.AWholeNewWorld;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The stored player type; streaming when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // The stored string must match a PlayerType constant name exactly, or valueOf throws
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
