package com.garvavan.dev.dangdut.koplo.karaoke;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    /**
     * Empty override of a(). This fragment adds nothing beyond its base class.
     */
    @Override
    public final void a()
    {
    }
}
