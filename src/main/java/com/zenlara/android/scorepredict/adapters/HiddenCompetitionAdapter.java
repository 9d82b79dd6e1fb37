/*
 * Binds competition rows through SimpleAdapter, then sets each row's Hide checkbox from the row's
 * "hide" value.
 */
package com.zenlara.android.scorepredict.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiddenCompetitionAdapter extends SimpleAdapter {

    private Context context;

    public HiddenCompetitionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        try {
            CheckBox hideBox = (CheckBox) view.findViewById(R.id.Hide);
            // The position tag lets a checkbox listener map the tapped box back to its data row.
            hideBox.setTag(position);

            HashMap<String, String> map = (HashMap<String, String>) getItem(position);
            String hide = map.get("hide");
            // "0" unchecks the box and any other integer checks it. A missing or non-numeric value
            // throws and is logged, and the box keeps its bound or recycled state.
            if (Integer.parseInt(hide) == 0) {
                hideBox.setChecked(false);
            } else {
                hideBox.setChecked(true);
            }
        }catch (Exception e) {Tools.logThrowable(context, "AdapterHiddenCompetition.getView", e);}
        return view;
    }
}
