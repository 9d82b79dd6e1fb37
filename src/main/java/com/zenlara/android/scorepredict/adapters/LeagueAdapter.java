/*
 * Shows league table rows through SimpleAdapter and then styles each one from string values in its
 * map. The row whose "uid" matches the given team id is highlighted. An empty league name hides
 * the header, a "champ" value adds a shared trophy icon, and a "background" code picks the row
 * drawable.
 */
package com.zenlara.android.scorepredict.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeagueAdapter extends SimpleAdapter {

    private Context context;
    /**
     * Decoded once in the constructor and shared by every row that shows a champion.
     */
    private Drawable championIcon;
    /**
     * The row whose "uid" equals this id is drawn in RedDark bold.
     */
    private int teamId;

    public LeagueAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int teamId) {
        super(context, data, resource, from, to);
        this.teamId = teamId;
        this.context = context;
        championIcon = new BitmapDrawable(this.context.getResources(), BitmapFactory.decodeResource(this.context.getResources(), R.drawable.champ));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        try {
            HashMap<String, String> map = (HashMap<String, String>) getItem(position);
            TextView tTeam = (TextView) view.findViewById(R.id.tTeam);
            TextView LeagueName = (TextView) view.findViewById(R.id.LeagueName);
            TableRow LeagueHeader = (TableRow) view.findViewById(R.id.LeagueHeader);
            // The comparison is on strings: teamId 42 matches a "uid" of "42" but not "042". A
            // missing uid throws, and the exception is logged.
            if (map.get("uid").equals(String.valueOf(teamId))) {
                tTeam.setTextColor(ContextCompat.getColor(context, R.color.RedDark));
                tTeam.setTypeface(null, Typeface.BOLD);
            } else {
                tTeam.setTextColor(ContextCompat.getColor(context, R.color.c333));
                tTeam.setTypeface(null, Typeface.NORMAL);
            }

            // The header is shown or hidden only when the layout has a LeagueName view. An empty
            // "leaguename" hides both that view and LeagueHeader.
            if (LeagueName != null) {
                if (map.get("leaguename").equals("")) {
                    LeagueName.setVisibility(View.GONE);
                    LeagueHeader.setVisibility(View.GONE);
                } else {
                    LeagueName.setVisibility(View.VISIBLE);
                    LeagueHeader.setVisibility(View.VISIBLE);
                }
            }

            // Rows with no "champ" key keep their current drawable. "0" clears it, and any other
            // value shows championIcon at its intrinsic size.
            if (map.containsKey("champ")) {
                if (map.get("champ").equals("0")) {
                    tTeam.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else {
                    tTeam.setCompoundDrawablesWithIntrinsicBounds(championIcon, null, null, null);
                }
            }

            TableRow MainRow = (TableRow) view.findViewById(R.id.MainRow);
            String background = map.get("background");
            if (background != null) {
                // Only the codes pro, nor, rel and cha change the background. Any other value, or
                // none, leaves the row's current background in place.
                if (background.equals("pro")) {
                    MainRow.setBackgroundResource(R.drawable.table_bg_pro);
                } else if (background.equals("nor")) {
                    MainRow.setBackgroundResource(R.drawable.table_bg);
                } else if (background.equals("rel")) {
                    MainRow.setBackgroundResource(R.drawable.table_bg_rel);
                } else if (background.equals("cha")) {
                    MainRow.setBackgroundResource(R.drawable.table_bg_cha);
                }
            }
        }catch (Exception e) {Tools.logThrowable(context, "AdapterLeague.getView", e);}
        return view;
    }
}
