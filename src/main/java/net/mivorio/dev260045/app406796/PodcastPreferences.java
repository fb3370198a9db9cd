/*
 * Reads the player mode from the default shared preferences; the class cannot be instantiated and
 * offers only static access.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default shared preferences.
 */
final class PodcastPreferences
{
    /**
     * Key of the player mode, stored as a PlayerMode name.
     */
    private static final String PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences()
    {
    }

    /**
     * The player mode the user chose; STREAM until one is chosen.
     */
    static PlayerMode getPlayerMode(final Context context)
    {
        // If the stored string matches no PlayerMode constant, valueOf throws
        // IllegalArgumentException rather than falling back to STREAM.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
