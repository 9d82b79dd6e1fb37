/*
 * Supplies a ViewPager's pages from a fixed fragment array and reacts to page changes. The
 * PageLayout chosen at construction decides how positions map to titles: Full has six titled
 * pages, Right four and Left two, so the fragment array must be ordered to match. When a page is
 * selected, the adapter refreshes the host's options menu and, on the messages page, hides the
 * new-message indicator. It also implements the page-change listener, so it only receives
 * selections if it is registered as the pager's listener too.
 */
package com.zenlara.android.scorepredict.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.Locale;

public class AdapterSPFragment extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final FragmentManager fragmentManager;
    private PageLayout layout;
    private Fragment[] fragments;

    /**
     * Which set of pages this adapter shows. It decides the titles and which position counts as
     * the messages page.
     */
    public enum PageLayout {
        Full, Left, Right
    }

    private Context context;

    public AdapterSPFragment(Context context, FragmentManager fm, Fragment[] fragments, PageLayout pageLayout) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.layout = pageLayout;
        this.fragments = fragments;
    }

    /**
     * The position indexes the array directly, and getCount returns the array length, which keeps
     * pager positions in range.
     */
    @Override
    public Fragment getItem(int position) {

        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * The options menu is invalidated first, so it is rebuilt on every page change. The messages
     * page sits at position 5 in Full and at position 3 in Right. Left has no messages page, so
     * nothing more happens there.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            ((FormMainPage) context).invalidateOptionsMenu();

            switch (layout) {
                case Full:
                    if (position == 5) { // Messages page
                        // need to hide the new message indicator
                        if (context instanceof FormMainPage)
                            ((FormMainPage) context).hideNewMessages();
                    }
                    break;

                case Right:
                    if (position == 3) { // Messages page
                        // need to hide the new message indicator
                        if (context instanceof FormMainPage)
                            ((FormMainPage) context).hideNewMessages();
                    }
                    break;
            }

        } catch (Exception ex) {
            Tools.logThrowable(context, "AdapterSPFragment.onPageSelected", ex);
        }
    }

    /**
     * Titles are upper-cased with the default locale. A position the layout does not list gets
     * null, for example position 2 in Left.
     */
    @Override
    public CharSequence getPageTitle(int position) {

        Locale l = Locale.getDefault();

        switch (layout) {
            case Full:
                switch (position) {
                    case 0:
                        return context.getString(R.string.title_scores).toUpperCase(l);

                    case 1:
                        return context.getString(R.string.title_tables).toUpperCase(l);

                    case 2:
                        return context.getString(R.string.title_league).toUpperCase(l);

                    case 3:
                        return context.getString(R.string.title_cup).toUpperCase(l);

                    case 4:
                        return context.getString(R.string.title_matches).toUpperCase(l);

                    case 5:
                        return context.getString(R.string.title_messages).toUpperCase(l);

                }
                return null;

            case Right:
                switch (position) {
                    case 0:
                        return context.getString(R.string.title_league).toUpperCase(l);

                    case 1:
                        return context.getString(R.string.title_cup).toUpperCase(l);

                    case 2:
                        return context.getString(R.string.title_matches).toUpperCase(l);

                    case 3:
                        return context.getString(R.string.title_messages).toUpperCase(l);
                }
                return null;

            case Left:
                switch (position) {
                    case 0:
                        return context.getString(R.string.title_scores).toUpperCase(l);

                    case 1:
                        return context.getString(R.string.title_tables).toUpperCase(l);
                }
                return null;
        }
        return null;
    }

}
