/*
 * Settings screen built from preference headers. It lets only the three listed settings fragments
 * open from those headers, and it hands resultCode back to the caller whenever the user leaves
 * with the back key or the up arrow.
 */
package com.zenlara.android.scorepredict.activities;

import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.fragments.FragmentSettingsLiveScore;
import com.zenlara.android.scorepredict.fragments.FragmentSettingsReminder;
import com.zenlara.android.scorepredict.fragments.FragmentSettingsUser;

import java.util.List;

public class Settings extends AppCompatPreferenceActivity
{
	/**
	 * Passed to setResult on every back press; it starts at 1 and is public, so code holding this
	 * activity can change it before the screen closes.
	 */
	public int resultCode = 1;

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{
		loadHeadersFromResource(R.xml.preferences_header, target);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(getString(R.string.app_settings));
	}

	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		// Any other fragment name returns false, and PreferenceActivity then refuses to load that
		// fragment.
		return (FragmentSettingsReminder.class.getName().equals(fragmentName)
				|| FragmentSettingsUser.class.getName().equals(fragmentName)
					|| FragmentSettingsLiveScore.class.getName().equals(fragmentName));
	}

	@Override
	public void onBackPressed()
	{
		setResult(resultCode);
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow goes through onBackPressed so the result code is set the same way as for
		// the back key; super is still called for its return value.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();

		return super.onOptionsItemSelected(item);
	}
}
