/*
 * Robolectric tests of the About and Settings screens. The first checks the About page's title,
 * version text, analytics notice and up arrow. The second turns analytics off with the Settings
 * switch and checks that a fresh About page hides the notice.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutAndSettingsTest
{
    @Test
    public void aboutPageShowsTheAppAndClosesOnUp()
    {
        // Analytics is enabled first, so the notice is expected to be visible whatever an earlier
        // test left set.
        Analytics.enable();
        final AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Dangdut Koplo Karaoke", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsSwitchTurnsAnalyticsOff()
    {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the work posted to the main looper before the preference list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = ((AndromoPreferencesFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).getListView();
        // A RecyclerView creates its row views only in layout, so measuring and laying it out
        // gives getChildAt(0) a row. The test takes that first row to be the analytics switch,
        // which starts on.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        list.getChildAt(0).performClick();
        // Checked through Analytics, then through a newly built About page whose notice must now
        // be gone.
        assertFalse(Analytics.isEnabled());
        final AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
    }
}
