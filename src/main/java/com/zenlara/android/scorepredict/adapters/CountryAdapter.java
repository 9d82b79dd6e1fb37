/*
 * Shows Team objects in a spinner-style widget, each row holding the team name and, where one
 * exists, a flag icon. getView and getDropDownView differ only in the layout they pass to
 * buildItemView. buildItemView fills the row and sizes the flag through scaleDrawable.
 */
package com.zenlara.android.scorepredict.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.ArrayList;

public class CountryAdapter extends ArrayAdapter<Team> {

    /**
     * Layout used for rows of the open drop-down list; layoutResource is used for the closed
     * selection.
     */
    int dropDownLayoutResource;
    int layoutResource;
    public CountryAdapter(Context context, int textViewResourceId, ArrayList<Team> teams, int dropDowntextViewResourceId) {
        super(context, textViewResourceId, teams);
        layoutResource = textViewResourceId;
        dropDownLayoutResource = dropDowntextViewResourceId;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, convertView, parent, dropDownLayoutResource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, convertView, parent, layoutResource);
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, so no drawable from an
     * earlier row carries over. A flag resource of 0 means the team has none, and the left
     * drawable is cleared.
     */
    public View buildItemView(int position, View convertView, ViewGroup parent, int layoutResource){

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row=inflater.inflate(layoutResource, parent, false);

        TextView tv = (TextView) row.findViewById(R.id.spinnerTarget);
        tv.setText(getItem(position).name);
        int icon = Tools.getFlagResource(getItem(position).id);
        if (icon==0){
            tv.setCompoundDrawables(null, null, null, null);
        }
        else{
            Drawable imgDrawable = ContextCompat.getDrawable(getContext(), icon);
            // setCompoundDrawables draws at the drawable's current bounds, so the bounds set by
            // scaleDrawable decide the icon's size on screen.
            tv.setCompoundDrawables(scaleDrawable(getContext(), imgDrawable, 24, 24), null, null, null);
        }
        return row;
    }

    /**
     * Sets the drawable's bounds to fit the given dp size while keeping its aspect ratio, and
     * returns the same drawable. Any exception is logged, and the drawable keeps whatever bounds
     * it had.
     */
    public static Drawable scaleDrawable(Context context, Drawable img, int width, int height)
    {
        try {
            Resources r = context.getResources();
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, r.getDisplayMetrics());
            int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, r.getDisplayMetrics());

            int w = img.getIntrinsicWidth();
            int h = img.getIntrinsicHeight();

            // Scales by the side whose intrinsic size is further from its target. Example at
            // density 2: the target is 48x48 px, and an intrinsic 64x48 image gives aspect
            // 16-0=16>0, ratio 48/64=0.75, bounds 48x36.
            int aspect = Math.abs(w - px) - Math.abs(h - py);
            float ratio = (aspect > 0) ? ((float) px / (float) w) : ((float) py / (float) h);

            int sw = (int) (w * ratio);
            int sh = (int) (h * ratio);
            Rect bounds = new Rect(0, 0, sw, sh);
            img.setBounds(bounds);
        }catch (Exception e){Tools.logThrowable(context, "AdapterCountry.scaleDrawable", e);}
        return img;
    }

}
