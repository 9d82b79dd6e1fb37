/*
 * Binds rows of an expandable live-score list. The base SimpleExpandableListAdapter first fills
 * each row's text from the child maps; getChildView then adds favourite-team markers, a star image
 * for the points value and a one-time highlight for a score flagged as new. The favourites list is
 * held by reference, and setFavourites replaces it and triggers a redraw. Each child map must hold
 * string values under "points" and "newscore". Any failure while decorating a row is logged, and
 * the row is still returned as the base class bound it.
 */
package com.zenlara.android.scorepredict.adapters;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterLiveScore extends SimpleExpandableListAdapter {

    /**
     * Team names to mark. Each is compared with the lower-cased team text, so an entry only
     * matches if it is stored in lower case.
     */
    private ArrayList<String> favourites;

    private Context context;

    public AdapterLiveScore(Context context, List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData, int childLayout,
            String[] childFrom, int[] childTo, ArrayList<String> favourites) {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
        this.favourites = favourites;
        this.context = context;
    }

    /**
     * Replaces the favourites list and asks the list to rebind its visible rows, so the markers
     * match the new list.
     */
    public void setFavourites(ArrayList<String> favourites) {
        this.favourites = favourites;
        this.notifyDataSetChanged();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View ret = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

        try {

            ImageView points = (ImageView) ret.findViewById(R.id.Points);

            ImageView homeFave = (ImageView) ret.findViewById(R.id.imgHomeFavourite);
            ImageView awayFave = (ImageView) ret.findViewById(R.id.imgAwayFavourite);

            TextView homeTeam = (TextView) ret.findViewById(R.id.HomeTeam);
            TextView awayTeam = (TextView) ret.findViewById(R.id.AwayTeam);

            // getChild returns the map held in childData, so the put further down changes the
            // adapter's own data.
            HashMap<String, String> child = (HashMap<String, String>) getChild(groupPosition, childPosition);

            // Both markers are reset first because a recycled row may still show markers from
            // another match. The loop then turns on only the markers whose team text equals an
            // entry.
            homeFave.setVisibility(View.GONE);
            awayFave.setVisibility(View.GONE);

            for (String f : favourites) {
                if (homeTeam.getText().toString().toLowerCase().equals(f))
                    homeFave.setVisibility(View.VISIBLE);
                if (awayTeam.getText().toString().toLowerCase().equals(f))
                    awayFave.setVisibility(View.VISIBLE);

            }

            // An empty string shows the blank star. Otherwise the parsed number picks the star
            // image, so "3" gives star3.
            String strPoints = child.get("points");
            if (strPoints.equals(""))
                points.setImageResource(R.drawable.starblank);
            else
                switch (Integer.parseInt(strPoints)) {
                    case 0:
                        points.setImageResource(R.drawable.star0);
                        break;

                    case 1:
                        points.setImageResource(R.drawable.star1);
                        break;

                    case 3:
                        points.setImageResource(R.drawable.star3);
                        break;

                    case 4:
                        points.setImageResource(R.drawable.star4);
                        break;

                    case 5:
                        points.setImageResource(R.drawable.star5);
                        break;
                }

            // A "true" flag plays a 4000 ms background transition. Writing "false" back into the
            // child map stops later rebinds of the same row from replaying it.
            if (child.get("newscore").equals("true")) {
                View inner_layout = ret.findViewById(R.id.inner_layout);
                inner_layout.setBackgroundResource(R.drawable.newscore);
                ((TransitionDrawable) inner_layout.getBackground()).startTransition(4000);
                child.put("newscore", "false");
            }
        } catch (Exception ex) {
            Tools.logThrowable(context, "AdapterLiveScore.getView", ex);
        }

        return ret;
    }
}
