/*
 * Shows four statistics lists as swipeable tabs, with a banner ad. onCreate connects the ViewPager
 * to StatsPagerAdapter, which hands out fragments from a fixed array and upper-cased titles. It
 * then links the TabLayout to the pager and requests the ad. The adapter is also registered as the
 * pager's page-change listener, but its callbacks do nothing.
 */
package com.zenlara.android.scorepredict.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.fragments.MyPredictionsFragment;
import com.zenlara.android.scorepredict.fragments.MostTitlesFragment;
import com.zenlara.android.scorepredict.fragments.TopPredictorsFragment;
import com.zenlara.android.scorepredict.fragments.TopScorersFragment;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.Locale;

/** 
 * Show Statistics
 */

public class FormStats extends AppCompatActivity {

    private ViewPager pager;
    private StatsPagerAdapter pagerAdapter;

    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

		setContentView(R.layout.screenstats);

    	try {

            this.pager = (ViewPager) findViewById(R.id.pager);
            this.pagerAdapter = new StatsPagerAdapter(getSupportFragmentManager(), actionBar, pager);

            // Keeps up to five pages on each side of the current one; with four pages, every page
            // stays alive once created, so swiping does not rebuild any.
            pager.setOffscreenPageLimit(5);
            pager.setAdapter(pagerAdapter);
            // The listener methods in StatsPagerAdapter are empty, so page changes trigger nothing
            // beyond the tab update.
            pager.addOnPageChangeListener(pagerAdapter);

            TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            // Tab labels come from the strings returned by getPageTitle(position) below.
            tabLayout.setupWithViewPager(pager);
            loadBannerAd();
    	} catch (Exception e) {
    		Tools.logThrowable(this, "FormStats.onCreate", e);
    	}
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    }
	    return false;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    public void loadBannerAd() {
        try {

            AdView mAdView = (AdView) findViewById(R.id.adView);
            // Listed devices receive test ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("074E0362A36643CF7B549E08306431F9")
                    .addTestDevice("9FB9E865F099FBFFBA645BA8B044CC50")
                    .build();
            // Any failure, including a missing adView, is caught and logged, leaving the stats
            // screen working without an ad.
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Tools.logThrowable(this, "FormStats.loadAd", e);
        }
    }

    class StatsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * Used only to reach a Context for the title strings in getPageTitle.
         */
        private final ViewPager pager;
        private final ActionBar actionBar;

        public StatsPagerAdapter(android.support.v4.app.FragmentManager fm, ActionBar actionBar, ViewPager pager) {
            super(fm);

            this.pager = pager;
            this.actionBar = actionBar;
        }

        /**
         * Created once with the adapter, and getItem returns the same instance each time. The order here
         * must match the cases in getPageTitle.
         */
        private Fragment [] fragments = {new MostTitlesFragment(),
                new TopScorersFragment(),
                new TopPredictorsFragment(),
                new MyPredictionsFragment()
        };

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public Fragment getItem(int position) {
            // The pager asks only for positions 0 to getCount() - 1, so the index stays within the
            // array.
            return fragments[position];
        }

        @Override
        public int getCount() {
            // The count comes from the array, so a new fragment also needs a matching case in getPageTitle,
            // or its title is null.
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Upper-casing follows the device's default locale, so casing rules match the user's
            // language.
            Locale l = Locale.getDefault();

            switch (position) {
                case 0:
                    return this.pager.getContext().getString(R.string.title_most_titles).toUpperCase(l);
                case 1:
                    return this.pager.getContext().getString(R.string.title_top_scorers).toUpperCase(l);
                case 2:
                    return this.pager.getContext().getString(R.string.title_top_predictors).toUpperCase(l);
                case 3:
                    return this.pager.getContext().getString(R.string.title_my_predictions).toUpperCase(l);
            }
            // Reached only for positions without a case, which give no tab title.
            return null;
        }
    }
}
