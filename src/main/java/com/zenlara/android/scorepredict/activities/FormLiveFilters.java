/*
 * Lets the user edit the live score filters, covering followed teams and hidden competitions,
 * through two fragments. On a layout that has a pager, they appear as swipeable tabs. Otherwise
 * both are taken from the layout by id. Leaving with Up or Back calls finaliseChanges. This saves
 * both fragments and returns a result code that tells the caller which filter sets changed.
 */
package com.zenlara.android.scorepredict.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.fragments.FragmentFollowedTeams;
import com.zenlara.android.scorepredict.fragments.FragmentHiddenCompetitions;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.Locale;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Live score filters screen - Main contents of this screen are the FragmentFollowedTeams and FragmentHiddenCompetitions fragments
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
public class FormLiveFilters extends AppCompatActivity
{
    /**
     * Index 0 must be FragmentFollowedTeams and index 1 FragmentHiddenCompetitions, because both
     * the pager and finaliseChanges rely on that order.
     */
    private Fragment[] fragments;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        setContentView(R.layout.screenlivefilter);

        try
        {
            //Set the fragments for tabs
            if (findViewById(R.id.pager) != null)
            {
                fragments = new Fragment[]{new FragmentFollowedTeams(), new FragmentHiddenCompetitions()};

                ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
                FiltersPagerAdapter mPagerAdapter = new FiltersPagerAdapter(getSupportFragmentManager());
                assert viewPager != null;
                // A limit equal to the page count keeps both fragments alive, so neither is torn
                // down before finaliseChanges reads it.
                viewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
                viewPager.setAdapter(mPagerAdapter);
                // The adapter is registered as a page listener, but all three of its callbacks are
                // empty.
                viewPager.addOnPageChangeListener(mPagerAdapter);
                TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
                assert tabLayout != null;
                tabLayout.setupWithViewPager(viewPager);
            } else
            {
                // In this layout both fragments are declared in XML and looked up by id, rather
                // than created here.
                fragments = new Fragment[]{getSupportFragmentManager().findFragmentById(R.id.FragFollowed), getSupportFragmentManager().findFragmentById(R.id.FragHidden)};
            }
        } catch (Exception e)
        {
            Tools.logThrowable(this, "FormLiveFilters.onCreate", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The result must be set before finish so the caller receives it.
                finaliseChanges();
                finish();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // finaliseChanges runs before super.onBackPressed because the super call is what finishes
        // the activity.
        finaliseChanges();
        super.onBackPressed();
    }

    /**
     * If fragments is still null because onCreate failed, the resulting exception is caught and
     * logged, and the result stays unset.
     */
    private void finaliseChanges()
    {
        try
        {
            FragmentFollowedTeams followedTeams = (FragmentFollowedTeams) fragments[0];
            FragmentHiddenCompetitions hiddenCompetitions = (FragmentHiddenCompetitions) fragments[1];

            // Save the filters
            followedTeams.saveChanges();
            // Both fragments save before the change flags are read. The flags are checked after
            // saving.
            hiddenCompetitions.saveChanges();

            // Accepted results
            if (hiddenCompetitions.hasChanges && followedTeams.hasChanges)
                setResult(3);
            else if (hiddenCompetitions.hasChanges)
                setResult(1);
            else if (followedTeams.hasChanges)
                setResult(2);
            else
                setResult(0);
        } catch (Exception e)
        {
            Tools.logThrowable(this, "FormLiveFilters.finaliseChanges", e);
        }
    }

    // Adapter to provide support to two fragments accessed through tabs
    class FiltersPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
    {
        public FiltersPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        // Fragment shown at the given tab
        @Override
        public Fragment getItem(int position)
        {
            // position runs from 0 to 1, matching getCount().
            return fragments[position];
        }

        // Title of the given tab
        @Override
        public CharSequence getPageTitle(int position)
        {
            // The titles are upper-cased using the default locale, so the casing follows the
            // device language.
            Locale locale = Locale.getDefault();
            switch (position)
            {
                case 0:
                    return getString(R.string.title_followed).toUpperCase(locale);
                case 1:
                    return getString(R.string.title_hidden).toUpperCase(locale);
            }
            // Null is returned for any position beyond the two tabs.
            return null;
        }

        // Number of tabs
        @Override
        public int getCount()
        {
            // This must equal the length of fragments, or getItem would index past the array.
            return 2;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }
    }
}
