/*
 * Reads versionName from this app's own package info, and gives an empty string if the package
 * manager cannot find the package.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version, as the manifest gives it.
 */
final class AppVersion
{
    private AppVersion()
    {
    }

    static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }
}
