/*
 * Binds table rows after SimpleAdapter fills the text, and hides the league name view when the
 * row's "leaguename" value is empty.
 */
package com.zenlara.android.scorepredict.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterTable extends SimpleAdapter {

    private Context context;

    public AdapterTable(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = super.getView(position, convertView, parent);

        try {
            HashMap<String, String> item = (HashMap<String, String>) getItem(position);

            TextView tsTeam = (TextView) ret.findViewById(R.id.LeagueName);
            // The null check lets layouts without a LeagueName view use this adapter. Visibility
            // is set in both branches because rows are recycled.
            if (tsTeam != null) {
                if (item.get("leaguename").equals("")) {
                    tsTeam.setVisibility(View.GONE);
                } else
                    tsTeam.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            Tools.logThrowable(context, "AdapterTable.getView", ex);
        }

        return ret;
    }

}
