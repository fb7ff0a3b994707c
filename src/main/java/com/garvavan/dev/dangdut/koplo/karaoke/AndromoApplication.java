/*
 * The application class installs MultiDex on attach, before other code runs. In onCreate it stores
 * the app Resources and the application Context in static fields, then initializes AdManager.
 * getContext and setAnalyticsEnabled read these statics, so they see null until onCreate has run.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

/**
 * The main application class. Stores the application context for future reference.
 */
public class AndromoApplication extends AirBopApplication
{
    private static Resources resources;
    private static Context context;

    public static Context getContext()
    {
        return context;
    }

    static void setAnalyticsEnabled(boolean analyticsEnabled)
    {
        if (analyticsEnabled)
        {
            Analytics.enable();
        }
        else
        {
            // Disabling uses the stored context, which is null if this is called before onCreate.
            Analytics.disable(AndromoApplication.context);
        }
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize some of our static members.
        resources = getResources();
        context = getApplicationContext();

        // Initialize AdManager
        AdManager.initialize();
    }
}
