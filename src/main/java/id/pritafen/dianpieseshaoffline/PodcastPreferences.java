/*
 * Reads the user's playback type from the default shared preferences, where it is stored under
 * KEY_PLAYBACK_TYPE as a PlaybackType name.
 */
package id.pritafen.dianpieseshaoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYBACK_TYPE = "playback_type";

    private PodcastPreferences() {
    }

    /**
     * The stored playback type, STREAM when none is stored.
     */
    public static PlaybackType getPlaybackType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYBACK_TYPE, PlaybackType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlaybackType.
        return PlaybackType.valueOf(name);
    }
}
