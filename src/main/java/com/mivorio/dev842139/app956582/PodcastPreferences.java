/*
 * Reads the podcast player type from the app's default shared preferences, where it is stored as
 * an enum constant's name under a single key.
 */
package com.mivorio.dev842139.app956582;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    /** The stored player type by its name; STREAM when none is stored. */
    public static PlayerType getPlayerType(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getString returns the STREAM default only when the key is absent; a stored string that
        // names no PlayerType constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
