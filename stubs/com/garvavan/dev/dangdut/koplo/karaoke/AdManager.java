/*
 * initialize, too, has an empty body.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here. It shows no ads.
 */
final class AdManager
{
    private AdManager()
    {
    }

    static void initialize()
    {
    }

    /**
     * Would show an ad in the layout given; shows none.
     */
    static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    /**
     * Would reload ads when a screen comes back; does nothing.
     */
    static void onActivityRestart()
    {
    }
}
