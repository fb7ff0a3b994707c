package com.garvavan.dev.dangdut.koplo.karaoke;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    /**
     * Empty override of onCreatePreferences. This fragment adds nothing beyond its base class.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }
}
