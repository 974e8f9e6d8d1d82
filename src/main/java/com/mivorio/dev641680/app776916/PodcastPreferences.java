package com.mivorio.dev641680.app776916;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's audio player settings.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev641680.app776916.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, a stream player when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant. Renaming a constant breaks values already stored.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
