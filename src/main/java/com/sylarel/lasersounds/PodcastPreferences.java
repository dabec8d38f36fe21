/*
 * Reads player settings from the app's private shared preferences.
 */
package com.sylarel.lasersounds;

import android.content.Context;

/**
 * The player's saved settings.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.sylarel.lasersounds.PodcastPreferences";
    private static final String KEY_PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences() {
    }

    /** The saved player mode, STREAM when none is saved. */
    public static PlayerMode getPlayerMode(Context context) {
        // Enum valueOf throws IllegalArgumentException when the saved string is not a PlayerMode
        // name.
        return PlayerMode.valueOf(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
