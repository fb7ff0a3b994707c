/*
 * Shows the app's preferences screen. onCreate sets up the toolbar with an up arrow and installs
 * an AndromoPreferencesFragment at once. It then fills the fragment from the preferences XML and
 * links the analytics switch to AndromoApplication.setAnalyticsEnabled. The up arrow finishes the
 * activity.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.view.MenuItem;

/**
 * The Settings page: shows {@link AndromoPreferencesFragment} with the app's preferences.
 */
public class SettingsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings);

        final AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow runs the transaction before returning, so the fragment has been created when
        // the next line adds preferences to it.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, fragment).commitNow();
        fragment.addPreferencesFromResource(R.xml.preferences);
        fragment.findPreference("analytics_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value)
            {
                // The analytics_enabled preference delivers its new value as a Boolean, which this
                // cast relies on.
                AndromoApplication.setAnalyticsEnabled((Boolean) value);
                // Returning true lets the preference store the new value; false would keep the old
                // one.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the toolbar's up arrow, which onCreate enables.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
