/*
 * Binds statistics rows after SimpleAdapter fills the text fields. It highlights the row of one
 * given team and shows each row's league flag.
 */
package com.zenlara.android.scorepredict.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterStatistics extends SimpleAdapter {
    private Context context;
    /**
     * Id of the team to highlight, compared as text with each row's "uid" value.
     */
    private int teamId;

    public AdapterStatistics(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int teamId) {
        super(context, data, resource, from, to);
        this.teamId = teamId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = super.getView(position, convertView, parent);

        try {
            HashMap<String, String> item = (HashMap<String, String>) getItem(position);

            TextView tTeam = (TextView) ret.findViewById(R.id.tTeam);
            // Matching uses the exact string, so teamId 42 matches "42" but not "042". The else
            // branch resets colour and weight because rows are recycled.
            if (item.get("uid").equals(String.valueOf(this.teamId))) {
                tTeam.setTextColor(ContextCompat.getColor(context, R.color.RedDark));
                tTeam.setTypeface(null, Typeface.BOLD);
            } else {
                tTeam.setTextColor(ContextCompat.getColor(context, R.color.c333));
                tTeam.setTypeface(null, Typeface.NORMAL);
            }

            ((ImageView) ret.findViewById(R.id.League)).setImageResource(Tools.getFlagResource(Integer.parseInt(item.get("league"))));

        } catch (Exception ex) {
            // A missing or non-numeric "league" value lands here after the team styling has
            // already been applied.
            Tools.logThrowable(context, "AdapterStatistics.getView", ex);
        }
        return ret;
    }

}
