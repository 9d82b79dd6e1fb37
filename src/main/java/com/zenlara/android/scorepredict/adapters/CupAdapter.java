/*
 * Draws one cup bracket per row. SimpleAdapter first binds the text fields, then getView reads
 * string flags from the row's map to style the teams. It highlights the user's team names through
 * highlightMe, shows or hides the champion icons, and hides the join parts when showJoin is false.
 * It also tags the semi-final and final areas with the row position so one shared click listener
 * can tell rows apart.
 */
package com.zenlara.android.scorepredict.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CupAdapter extends SimpleAdapter {

    private Context context;
    /**
     * When false, every row hides its join control and its llSemiView section.
     */
    private boolean showJoin;
    /**
     * One listener serves the semi-final and final areas of every row; it finds the row position
     * in the clicked view's tag.
     */
    private View.OnClickListener clickListener;

    public CupAdapter(Context context, List<? extends Map<String, ?>> objects, int resource, String[] from, int[] to, boolean showJoin, View.OnClickListener clickListener) {
        super(context, objects, resource, from, to);
        this.showJoin = showJoin;
        this.clickListener = clickListener;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView may hand back a recycled row. That is why each visibility below is set in
        // both branches, so no state from an earlier row remains.
        View view = super.getView(position, convertView, parent);
        try {
            if (!showJoin){
                view.findViewById(R.id.join).setVisibility(View.GONE);
                view.findViewById(R.id.llSemiView).setVisibility(View.GONE);
            }
            // Every value is a String. Champ flags are parsed as integers and count as set when
            // greater than zero. A missing or non-numeric flag throws; the exception is logged,
            // and the row is returned with only part of its styling applied.
            HashMap<String, String> map = (HashMap<String, String>) getItem(position);

            String FHomeMyTeam = map.get("FHomeMyTeam");
            String FAwayMyTeam = map.get("FAwayMyTeam");
            String S1HomeMyTeam = map.get("S1HomeMyTeam");
            String S1AwayMyTeam = map.get("S1AwayMyTeam");
            String S2HomeMyTeam = map.get("S2HomeMyTeam");
            String S2AwayMyTeam = map.get("S2AwayMyTeam");
            boolean FHomeChamp = (Integer.parseInt(map.get("FHomeChamp")) > 0);
            boolean FAwayChamp = (Integer.parseInt(map.get("FAwayChamp")) > 0);
            boolean S1HomeChamp = (Integer.parseInt(map.get("S1HomeChamp")) > 0);
            boolean S1AwayChamp = (Integer.parseInt(map.get("S1AwayChamp")) > 0);
            boolean S2HomeChamp = (Integer.parseInt(map.get("S2HomeChamp")) > 0);
            boolean S2AwayChamp = (Integer.parseInt(map.get("S2AwayChamp")) > 0);
            boolean HomeChampion = (Integer.parseInt(map.get("homeChampion")) > 0);
            boolean AwayChampion = (Integer.parseInt(map.get("awayChampion")) > 0);

            // A null MyTeam value leaves that name's styling untouched; any non-null value, even
            // an empty one, goes through highlightMe.
            TextView ftn1 = (TextView)view.findViewById(R.id.txtFTN1);
            if (FHomeMyTeam != null){
                highlightMe(ftn1, FHomeMyTeam);
            }
            TextView ftn2 = (TextView)view.findViewById(R.id.txtFTN2);
            if (FAwayMyTeam != null){
                highlightMe(ftn2, FAwayMyTeam);
            }
            TextView stn1 = (TextView)view.findViewById(R.id.txtSTN1);
            if (S1HomeMyTeam != null){
                highlightMe(stn1, S1HomeMyTeam);
            }
            TextView stn2 = (TextView)view.findViewById(R.id.txtSTN2);
            if (S1AwayMyTeam != null){
                highlightMe(stn2, S1AwayMyTeam);
            }
            TextView stn3 = (TextView)view.findViewById(R.id.txtSTN3);
            if (S2HomeMyTeam != null){
                highlightMe(stn3, S2HomeMyTeam);
            }
            TextView stn4 = (TextView)view.findViewById(R.id.txtSTN4);
            if (S2AwayMyTeam !=null){
                highlightMe(stn4, S2AwayMyTeam);
            }
            if (FHomeChamp) {
                view.findViewById(R.id.imgFTN1).setVisibility(View.VISIBLE);
            }
            else {
                view.findViewById(R.id.imgFTN1).setVisibility(View.GONE);
            }
            if (FAwayChamp) {
                view.findViewById(R.id.imgFTN2).setVisibility(View.VISIBLE);
            }
            else {
                view.findViewById(R.id.imgFTN2).setVisibility(View.GONE);
            }

            if (S1HomeChamp) {
                view.findViewById(R.id.imgSTN1).setVisibility(View.VISIBLE);
            }
            else {
            view.findViewById(R.id.imgSTN1).setVisibility(View.GONE);
        }
            if (S1AwayChamp) {
                view.findViewById(R.id.imgSTN2).setVisibility(View.VISIBLE);
            }
            else {
                view.findViewById(R.id.imgSTN2).setVisibility(View.GONE);
            }

            if (S2HomeChamp) {
                view.findViewById(R.id.imgSTN3).setVisibility(View.VISIBLE);
            }
            else {
                view.findViewById(R.id.imgSTN3).setVisibility(View.GONE);
            }
            if (S2AwayChamp) {
                view.findViewById(R.id.imgSTN4).setVisibility(View.VISIBLE);
            }
            else {
                view.findViewById(R.id.imgSTN4).setVisibility(View.GONE);
            }

            // The overall-champion flag for a side shows or hides its Winner and Champion views
            // together.
            if (HomeChampion) {
                view.findViewById(R.id.HomeWinner).setVisibility(View.VISIBLE);
                view.findViewById(R.id.HomeChampion).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.HomeWinner).setVisibility(View.GONE);
                view.findViewById(R.id.HomeChampion).setVisibility(View.GONE);
            }

            if (AwayChampion) {
                view.findViewById(R.id.AwayWinner).setVisibility(View.VISIBLE);
                view.findViewById(R.id.AwayChampion).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.AwayWinner).setVisibility(View.GONE);
                view.findViewById(R.id.AwayChampion).setVisibility(View.GONE);
            }

            // Each tag stores this row's position so the shared clickListener can look up which
            // cup was tapped.
            view.findViewById(R.id.llSemi1).setTag(position);
            view.findViewById(R.id.llSemi1).setOnClickListener(clickListener);
            view.findViewById(R.id.llSemi2).setTag(position);
            view.findViewById(R.id.llSemi2).setOnClickListener(clickListener);
            view.findViewById(R.id.llFinal).setTag(position);
            view.findViewById(R.id.llFinal).setOnClickListener(clickListener);
        }
        catch (Exception e) {
            Tools.logThrowable(context, "AdapterCup.getView", e);
        }
        return view;

    }

    /**
     * An empty myTeam gives colour c333 at normal weight; any other string gives RedDark in bold.
     * Errors are logged.
     */
    private void highlightMe(TextView view, String myTeam){
        try{
            if (myTeam.equals("")){
                view.setTextColor(ContextCompat.getColor(context, R.color.c333));
                view.setTypeface(null, Typeface.NORMAL);
            }else {
                view.setTextColor(ContextCompat.getColor(context, R.color.RedDark));
                view.setTypeface(null, Typeface.BOLD);
            }
        }catch (Exception e){Tools.logThrowable(context, "AdapterCup.highlightMe", e);}
    }
}
