/*
 * Shows the live score preferences from R.xml.preferences_livescore and enables the home icon, up
 * arrow and title in the action bar. The cast requires the host to be the Settings activity, or it
 * throws.
 */
package com.zenlara.android.scorepredict.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.Settings;

public class FragmentSettingsLiveScore extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_livescore);

        ActionBar actionBar = ((Settings) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
	}
}
