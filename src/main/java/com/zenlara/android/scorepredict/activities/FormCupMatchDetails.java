/*
 * Shows one cup match between two users: their names, a running score, and a list of the fixtures
 * in that round with each side's predictions and the points they earned. onCreate reads the match
 * identity and initial scores from the intent extras. It then starts a worker thread that fetches
 * the fixtures from WebInterface. On success the thread stores them in the shared matches field
 * and posts a message. The handler then runs showMatches on the UI thread, which builds the list
 * rows and bound adapter, and replaces the scores with summed prediction points.
 */
package com.zenlara.android.scorepredict.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.model.Fixture;
import com.zenlara.android.scorepredict.model.TeamStats;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Show all the details of a cup match
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
public class FormCupMatchDetails extends AppCompatActivity
{
    /**
     * cupOffset, round and position together identify the match for the web request made in
     * onCreate.
     */
    private int cupOffset;
    private int round;
    private int position;
    private String homeTeam;
    private String awayTeam;
    /**
     * The user ids are passed to FormUserDetails when a team button is tapped.
     */
    private int homeTeamId;
    private int awayTeamId;
    /**
     * These start out showing the scores from the intent and are overwritten with the summed
     * points once the data arrives.
     */
    private TextView homeScoreView;
    private TextView awayScoreView;

    /**
     * This is written by the worker thread and read, then cleared, by the handler. The message
     * send orders the two accesses.
     */
    private ArrayList<Fixture> matches = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        setContentView(R.layout.screencupmatchdetails);

        try
        {
            // An absent int extra reads as 0 and an absent string as null. A missing extras bundle
            // throws, which is caught and logged below.
            cupOffset = this.getIntent().getExtras().getInt("cupoffset");
            round = this.getIntent().getExtras().getInt("round");
            position = this.getIntent().getExtras().getInt("position");
            homeTeam = this.getIntent().getExtras().getString("hometeam");
            awayTeam = this.getIntent().getExtras().getString("awayteam");
            homeTeamId = this.getIntent().getExtras().getInt("hometeamid");
            awayTeamId = this.getIntent().getExtras().getInt("awayteamid");
            final int homeTeamScore = this.getIntent().getExtras().getInt("hometeamscore");
            final int awayTeamScore = this.getIntent().getExtras().getInt("awayteamscore");

            Button homeTeamButton = (Button) findViewById(R.id.HomeTeam);
            Button awayTeamButton = (Button) findViewById(R.id.AwayTeam);
            assert homeTeamButton != null;
            homeTeamButton.setText(homeTeam);
            assert awayTeamButton != null;
            awayTeamButton.setText(awayTeam);

            homeScoreView = (TextView) findViewById(R.id.HomeScore);
            awayScoreView = (TextView) findViewById(R.id.AwayScore);
            homeScoreView.setText(String.valueOf(homeTeamScore));
            awayScoreView.setText(String.valueOf(awayTeamScore));

            // Tapping a team opens the details of that user
            homeTeamButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent i = new Intent();
                    i.setClass(FormCupMatchDetails.this, FormUserDetails.class);
                    i.putExtra("UserID", homeTeamId);
                    // The name is passed through TeamStats.removeBracketPrefix before being handed
                    // to the user details screen.
                    i.putExtra("UserName", TeamStats.removeBracketPrefix(homeTeam));
                    startActivity(i);
                }
            });
            awayTeamButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent i = new Intent();
                    i.setClass(FormCupMatchDetails.this, FormUserDetails.class);
                    i.putExtra("UserID", awayTeamId);
                    i.putExtra("UserName", TeamStats.removeBracketPrefix(awayTeam));
                    startActivity(i);
                }
            });

            // Create a thread to get the data
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The network call runs off the UI thread, so views are never touched here.
                    // Display is deferred to the handler.
                    ListResult result = WebInterface.getCupMatchDetails(FormCupMatchDetails.this, cupOffset, round, position);
                    if (result.error == ErrorCode.NoError)
                    {
                        matches = result.data;

                        // The message carries no data. The handler reads the fixtures from the
                        // matches field instead.
                        Message message = handler.obtainMessage();
                        handler.sendMessage(message);
                    } else
                        Tools.showErrorToast(FormCupMatchDetails.this, result.error);
                }
            });
            t.setName("GetCupMatchDetails");

            t.start();
        } catch (Exception e)
        {
            Tools.logThrowable(this, "FormCupMatchDetails.onCreate", e);
        }
    }

    // After the data has loaded, show the data
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                showMatches(matches);
                // The list is made visible only after its adapter has been set.
                findViewById(R.id.lvData).setVisibility(View.VISIBLE);
                // Clearing the field drops the reference, and the adapter keeps its own copy of
                // the rows.
                matches = null;
            } catch (Exception e)
            {
                Tools.logThrowable(FormCupMatchDetails.this, "predictionshandler", e);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Show the details to the user
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void showMatches(ArrayList<Fixture> matches)
    {
        try
        {
            // These are summed only over matches where that side made a prediction. For example,
            // home points of 3, 0 and 5 give 8.
            int homePoints = 0, awayPoints = 0;
            List<Map<String, String>> data = new ArrayList<>();
            // Both formats use the default locale, so day and month names follow the device
            // language.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("EE dd MMM yyyy", Locale.getDefault());

            // Add all the data
            if (matches != null)
            {
                // Iterate through each and every match
                String currentDate = "";
                for (Fixture match : matches)
                {
                    // Populate 1 match as a Map
                    Map<String, String> item = new HashMap<>();
                    item.put("HomeTeam", String.valueOf(match.homeTeam));
                    item.put("AwayTeam", String.valueOf(match.awayTeam));

                    if (!currentDate.equals(dateFormat.format(match.date)))
                    {
                        item.put("Date", dateFormat.format(match.date));
                        currentDate = dateFormat.format(match.date);
                    } else
                        item.put("Date", "");
                    item.put("Time", timeFormat.format(match.date));
                    // Without a result the score cells are blank strings, not zero.
                    if (match.hasScore)
                    {
                        item.put("HomeScore", String.valueOf(match.homeScore));
                        item.put("AwayScore", String.valueOf(match.awayScore));
                    } else
                    {
                        item.put("HomeScore", "");
                        item.put("AwayScore", "");
                    }
                    // HomePts takes match.homePoints and AwayPts takes match.awayPoints. An empty
                    // string means no points, which getView shows as a blank star.
                    if (match.hasHomePrediction)
                    {
                        item.put("HomeHomePred", String.valueOf(match.homeHomePrediction));
                        item.put("HomeAwayPred", String.valueOf(match.homeAwayPrediction));
                        item.put("HomeStar", "1");
                        item.put("HomePts", String.valueOf(match.homePoints));
                        homePoints += match.homePoints;
                    } else
                    {
                        item.put("HomeHomePred", "");
                        item.put("HomeAwayPred", "");
                        item.put("HomeStar", "0");
                        item.put("HomePts", "");
                    }
                    if (match.hasAwayPrediction)
                    {
                        item.put("AwayHomePred", String.valueOf(match.awayHomePrediction));
                        item.put("AwayAwayPred", String.valueOf(match.awayAwayPrediction));
                        item.put("AwayStar", "1");
                        item.put("AwayPts", String.valueOf(match.awayPoints));
                        awayPoints += match.awayPoints;
                    } else
                    {
                        item.put("AwayHomePred", "");
                        item.put("AwayAwayPred", "");
                        item.put("AwayStar", "0");
                        item.put("AwayPts", "");
                    }

                    // Add a new row
                    data.add(item);
                }
            }

            // Update the round points
            homeScoreView.setText(String.valueOf(homePoints));
            awayScoreView.setText(String.valueOf(awayPoints));

            // Bind the data to the list
            String[] from = new String[]{"HomeTeam", "AwayTeam", "Date", "Time", "HomeScore", "AwayScore", "HomeHomePred", "HomeAwayPred", "AwayHomePred", "AwayAwayPred"};
            ListView lvData = (ListView) findViewById(R.id.lvData);
            MatchAdapter adapter = new MatchAdapter(this, data, R.layout.lvcupmatchdetails, from, new int[]{R.id.HomeTeam, R.id.AwayTeam, R.id.Date, R.id.Time, R.id.HomeScore, R.id.AwayScore, R.id.HomeHomePred, R.id.HomeAwayPred, R.id.AwayHomePred, R.id.AwayAwayPred});
            assert lvData != null;
            lvData.setAdapter(adapter);
        } catch (Exception e)
        {
            Tools.logThrowable(this, "FormCupMatchDetails.showData", e);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Custom adapter
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public class MatchAdapter extends SimpleAdapter
    {
        public MatchAdapter(Context context, List<? extends Map<String, ?>> data, int res, String[] from, int[] to)
        {
            super(context, data, res, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Set the appropriate points star image
            View view = super.getView(position, convertView, parent);
            try
            {
                TextView tvDate = (TextView) view.findViewById(R.id.Date);

                // Both branches set the visibility because views are recycled. A reused header
                // that had been hidden must be shown again.
                if (tvDate.getText().toString().equals(""))
                    view.findViewById(R.id.llDate).setVisibility(View.GONE);
                else
                    view.findViewById(R.id.llDate).setVisibility(View.VISIBLE);

                ImageView HomePts = (ImageView) view.findViewById(R.id.HomePts);
                ImageView AwayPts = (ImageView) view.findViewById(R.id.AwayPts);
                // The cast holds because showMatches builds every row as a HashMap.
                @SuppressWarnings("unchecked") HashMap<String, String> row = (HashMap<String, String>) getItem(position);

                String pointsString = row.get("HomePts");
                int points;
                if (pointsString.equals(""))
                    HomePts.setImageResource(R.drawable.starblank);
                else
                {
                    // Only 0, 1, 3, 4 and 5 have a star image. Any other value, such as 2, leaves
                    // the ImageView's current image unchanged.
                    points = Integer.parseInt(pointsString);
                    switch (points)
                    {
                        case 1:
                            HomePts.setImageResource(R.drawable.star1);
                            break;
                        case 3:
                            HomePts.setImageResource(R.drawable.star3);
                            break;
                        case 4:
                            HomePts.setImageResource(R.drawable.star4);
                            break;
                        case 5:
                            HomePts.setImageResource(R.drawable.star5);
                            break;
                        case 0:
                            HomePts.setImageResource(R.drawable.star0);
                            break;
                    }
                }

                // The away side follows the same blank-or-star rule as the home side.
                pointsString = row.get("AwayPts");
                if (pointsString.equals(""))
                    AwayPts.setImageResource(R.drawable.starblank);
                else
                {
                    points = Integer.parseInt(pointsString);
                    switch (points)
                    {
                        case 1:
                            AwayPts.setImageResource(R.drawable.star1);
                            break;
                        case 3:
                            AwayPts.setImageResource(R.drawable.star3);
                            break;
                        case 4:
                            AwayPts.setImageResource(R.drawable.star4);
                            break;
                        case 5:
                            AwayPts.setImageResource(R.drawable.star5);
                            break;
                        case 0:
                            AwayPts.setImageResource(R.drawable.star0);
                            break;
                    }
                }
            } catch (Exception e)
            {
                // On any failure the row is still returned with whatever text was already bound.
                Tools.logThrowable(FormCupMatchDetails.this, "FormCupMatchDetails.MatchAdapter.getView", e);
            }
            return view;
        }
    }
}
