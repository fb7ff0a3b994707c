/*
 * Reads the podcast playback mode from the app's default shared preferences, and falls back to
 * streaming when the key has never been set.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings of the Settings page.
 */
public final class PodcastPreferences
{
    static final String KEY_PLAYBACK_MODE = "podcast_playback_mode";

    private PodcastPreferences()
    {
    }

    /**
     * Whether podcast episodes play streamed or downloaded first; streamed unless set.
     */
    public static PlaybackMode getPlaybackMode(Context context)
    {
        // The stored string must be a PlaybackMode name; any other value makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
