/*
 * Finds the app's name for text that needs one: the manifest label's resource id, resolved with a
 * fallback.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Context;

/**
 * The app's own name, which the screens share when no track is named.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The string resource of the app's name.
     */
    public static int getStationNameId(Context context)
    {
        // labelRes is 0 when the manifest label is not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int nameId)
    {
        // An id of 0 or below falls back to R.string.app_name.
        return nameId > 0 ? context.getString(nameId) : context.getString(R.string.app_name);
    }
}
