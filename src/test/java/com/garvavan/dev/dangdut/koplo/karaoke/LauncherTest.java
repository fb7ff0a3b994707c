/*
 * Starts the app's MainActivity under Robolectric and checks the launcher screen: that the
 * application class and its static context are the running application, that the list shows one
 * row per main_titles entry under the app name, and that the toolbar menu starts the about and
 * settings screens.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    private MainActivity openLauncher()
    {
        // setup() takes the activity through create, start and resume; the idle then runs posted
        // work so the list adapter is filled before counting.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void appStartsAndLauncherListsTheScreens()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        // getContext must return this very application instance.
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getContext());
        final MainActivity activity = openLauncher();
        final ListView list = activity.findViewById(R.id.list);
        final String[] titles = activity.getResources().getStringArray(R.array.main_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.app_name), activity.toolbar.getTitle().toString());
    }

    @Test
    public void menuOpensAboutAndSettings()
    {
        final MainActivity activity = openLauncher();
        activity.toolbar.getMenu().performIdentifierAction(R.id.about, 0);
        // getNextStartedActivity consumes the intent it returns, so the next call after the
        // settings action sees only the settings screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());
        activity.toolbar.getMenu().performIdentifierAction(R.id.settings, 0);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
