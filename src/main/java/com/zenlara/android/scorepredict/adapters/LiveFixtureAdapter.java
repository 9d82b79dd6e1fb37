/*
 * Binds live fixture rows through SimpleAdapter. It then hides the competition block when its
 * bound text is empty and colours both team names by whether a home score is present.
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

public class LiveFixtureAdapter extends SimpleAdapter {
    
    private Context context;
    
    public LiveFixtureAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        try {
            TextView Comp = (TextView)view.findViewById(R.id.Comp);
            HashMap<String, String> map = (HashMap<String, String>) getItem(position);
            // Reads the text that super.getView has just bound, so this check must come after that
            // call.
            if (Comp.getText().toString().equals("")){
                view.findViewById(R.id.llComp).setVisibility(View.GONE);
            }else{
                view.findViewById(R.id.llComp).setVisibility(View.VISIBLE);
            }
            // An empty "homescore" gives both team names colour c333; any score gives cccc. A
            // missing key throws and is logged, and the names keep their bound colours.
            if (map.get("homescore").equals("")){
                ((TextView) view.findViewById(R.id.HomeTeam)).setTextColor(context.getResources().getColor(R.color.c333));
                ((TextView) view.findViewById(R.id.AwayTeam)).setTextColor(context.getResources().getColor(R.color.c333));
            }else {
                ((TextView) view.findViewById(R.id.HomeTeam)).setTextColor(context.getResources().getColor(R.color.cccc));
                ((TextView) view.findViewById(R.id.AwayTeam)).setTextColor(context.getResources().getColor(R.color.cccc));
            }
        }catch (Exception e){
            Tools.logThrowable(context, "AdapterLiveFixture.getView", e);
        }
        return view;

    }	
}
