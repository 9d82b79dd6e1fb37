/*
 * Binds match rows for a plain list. SimpleAdapter first copies the map values into the row's
 * views, then getView reshapes the row from the same item map. It hides an empty date or time and
 * chooses competition icons from a numeric "comp" code. It also shows a flag for "origlid", picks
 * a star image for "points", colours names and scores by whether a home score exists, and swaps
 * the predicted scores for a predict-now prompt. Branches set visibility both ways because rows
 * are recycled. A parse or lookup failure is logged, and the row is returned as far as it was
 * decorated.
 */
package com.zenlara.android.scorepredict.adapters;

import android.content.Context;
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

public class AdapterMatch extends SimpleAdapter {

    private Context context;

    public AdapterMatch(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View ret = super.getView(position, convertView, parent);

        try {

            // The date text is already bound by the base class. An empty value hides the whole
            // llDate container, while an empty time hides only its own view.
            final TextView date = (TextView) ret.findViewById(R.id.Date);
            if (date.getText().toString().equals(""))
                ret.findViewById(R.id.llDate).setVisibility(View.GONE);
            else
                ret.findViewById(R.id.llDate).setVisibility(View.VISIBLE);
            final TextView time = (TextView) ret.findViewById(R.id.Time);
            if (time.getText().toString().equals(""))
                time.setVisibility(View.GONE);
            else
                time.setVisibility(View.VISIBLE);

            HashMap<String, String> item = (HashMap<String, String>) getItem(position);

            // The comp code decides which of the league and cup icons show, and which table image
            // the league icon gets. For example, 2 shows both icons with livetabledl, and 3 shows
            // only the league icon with livetablewl. A non-numeric value throws and skips the rest
            // of the row's setup.
            int comp = Integer.parseInt(item.get("comp"));
            ImageView ivCompLeag = (ImageView) ret.findViewById(R.id.ivCompLeag);
            ImageView ivCompCup = (ImageView) ret.findViewById(R.id.ivCompCup);

            switch (comp) {
                case 0:
                    ivCompLeag.setImageResource(R.drawable.livetabledl);
                    ivCompLeag.setVisibility(View.VISIBLE);
                    ivCompCup.setVisibility(View.GONE);
                    break;
                case 1:
                    ivCompCup.setImageResource(R.drawable.cup);
                    ivCompCup.setVisibility(View.VISIBLE);
                    ivCompLeag.setVisibility(View.GONE);

                    break;

                case 2:
                    ivCompCup.setImageResource(R.drawable.cup);
                    ivCompCup.setVisibility(View.VISIBLE);
                    ivCompLeag.setImageResource(R.drawable.livetabledl);
                    ivCompLeag.setVisibility(View.VISIBLE);

                    break;

                case 3:
                    // The cup image is cleared as well as hidden, so a recycled row does not carry
                    // a cup drawable.
                    ivCompCup.setImageDrawable(null);
                    ivCompCup.setVisibility(View.GONE);
                    ivCompLeag.setImageResource(R.drawable.livetablewl);
                    ivCompLeag.setVisibility(View.VISIBLE);

                    break;

                case 4:
                    ivCompCup.setImageResource(R.drawable.cup);
                    ivCompCup.setVisibility(View.VISIBLE);
                    ivCompLeag.setImageResource(R.drawable.livetablewl);
                    ivCompLeag.setVisibility(View.VISIBLE);
                    break;

                case 5:
                    ivCompCup.setImageDrawable(null);
                    ivCompCup.setVisibility(View.GONE);
                    ivCompLeag.setImageResource(R.drawable.livetablewdl);
                    ivCompLeag.setVisibility(View.VISIBLE);
                    break;

                case 6:
                    ivCompCup.setImageResource(R.drawable.cup);
                    ivCompCup.setVisibility(View.VISIBLE);
                    ivCompLeag.setImageResource(R.drawable.livetablewdl);
                    ivCompLeag.setVisibility(View.VISIBLE);
                    break;

            }

            // A value of -1 means no flag. The image is then cleared so the row does not keep
            // another match's flag.
            int lid = Integer.parseInt(item.get("origlid"));
            ImageView lidImg = (ImageView) ret.findViewById(R.id.OrigLID);
            if (lid != -1) {
                lidImg.setImageResource(Tools.getFlagResource(lid));
            } else {
                lidImg.setImageDrawable(null);
            }

            ImageView points = (ImageView) ret.findViewById(R.id.Points);
            // Empty gives the blank star; otherwise the number selects the star image, so "5"
            // gives star5.
            String strPoints = item.get("points");
            if (strPoints.equals("")) {
                points.setImageResource(R.drawable.starblank);
            } else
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


            // An empty home score is taken as no result yet, and all four texts get the c333
            // colour. Once a score exists, they switch to cccc.
            if (item.get("homescore").equals("")) {
                ((TextView) ret.findViewById(R.id.HomeTeam)).setTextColor(context.getResources().getColor(R.color.c333));
                ((TextView) ret.findViewById(R.id.AwayTeam)).setTextColor(context.getResources().getColor(R.color.c333));
                ((TextView) ret.findViewById(R.id.HomeScore)).setTextColor(context.getResources().getColor(R.color.c333));
                ((TextView) ret.findViewById(R.id.AwayScore)).setTextColor(context.getResources().getColor(R.color.c333));
            } else {
                ((TextView) ret.findViewById(R.id.HomeTeam)).setTextColor(context.getResources().getColor(R.color.cccc));
                ((TextView) ret.findViewById(R.id.AwayTeam)).setTextColor(context.getResources().getColor(R.color.cccc));
                ((TextView) ret.findViewById(R.id.HomeScore)).setTextColor(context.getResources().getColor(R.color.cccc));
                ((TextView) ret.findViewById(R.id.AwayScore)).setTextColor(context.getResources().getColor(R.color.cccc));
            }

            // The prompt replaces both predicted scores only when "star" is "0" and there is no
            // home score. For example, star "0" with home score "2" still shows the predictions.
            boolean blPredictNow = item.get("star").equals("0") && item.get("homescore").equals("");
            if (blPredictNow) {
                ret.findViewById(R.id.HomePred).setVisibility(View.GONE);
                ret.findViewById(R.id.AwayPred).setVisibility(View.GONE);
                ret.findViewById(R.id.PredictNow).setVisibility(View.VISIBLE);
            } else {
                ret.findViewById(R.id.HomePred).setVisibility(View.VISIBLE);
                ret.findViewById(R.id.AwayPred).setVisibility(View.VISIBLE);
                ret.findViewById(R.id.PredictNow).setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            Tools.logThrowable(context, "AdapterMatch.getView", ex);
        }
        return ret;
    }

}
