/*
 * Reads two boolean switches from the application's default SharedPreferences, each true when
 * never set, and checks whether external storage is mounted; the static methods work without an
 * instance or a caller's Context.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

/**
 * The cache switches of the Settings page, read from the app's default preferences, and whether
 * the cache folder's storage is there.
 */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    /**
     * Whether downloaded tracks are kept.
     */
    public static boolean isCacheEnabled()
    {
        // True until the user turns the switch off.
        return preferences().getBoolean("cache_enabled", true);
    }

    /**
     * Whether queued tracks are downloaded when their list is shown.
     */
    public static boolean isQueueEnabled()
    {
        return preferences().getBoolean("cache_queue_enabled", true);
    }

    /**
     * Whether the external storage holding the cache folder is mounted.
     */
    public static boolean isStorageAvailable()
    {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static SharedPreferences preferences()
    {
        // Uses the application context, so callers need no Context of their own.
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext());
    }
}
