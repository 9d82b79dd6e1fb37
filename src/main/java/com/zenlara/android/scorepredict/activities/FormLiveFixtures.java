/*
 * Fetches one team's fixture list on a background thread, then turns each fixture into a row of
 * six strings for the fixture list. onCreate hands the team id to WebInterface.getTeamFixtures off
 * the UI thread. On success showFixtures is posted back with runOnUiThread, because it touches
 * views. On failure an error toast is shown and the list stays empty. The up button closes the
 * screen.
 */
package com.zenlara.android.scorepredict.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.adapters.LiveFixtureAdapter;
import com.zenlara.android.scorepredict.model.LiveFixture;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shows one team's fixtures and results from the standings site, grouped under each competition.
 * The team comes in the "TeamID" and "TeamName" extras.
 */
public class FormLiveFixtures extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        setTitle(getIntent().getStringExtra("TeamName"));

        // The layout has to be in place before showFixtures looks up R.id.lvfixtures.
        setContentView(R.layout.screenlivefixtures);

        // A missing TeamID extra gives 0, and that value is still sent to the server.
        final int teamId = getIntent().getIntExtra("TeamID", 0);
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                final ListResult<LiveFixture> result = WebInterface.getTeamFixtures(FormLiveFixtures.this, teamId);
                // On any error the worker returns without posting anything, so the list is never
                // filled.
                if (result.error != ErrorCode.NoError)
                {
                    Tools.showErrorToast(FormLiveFixtures.this, result.error);
                    return;
                }
                // Views may only be changed on the UI thread, so the rows are built and bound
                // there.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        showFixtures(result.data);
                    }
                });
            }
        });
        thread.setName("GetTeamFixtures");
        thread.start();
    }

    // The competition is shown only on the first row of each run of the same competition.
    private void showFixtures(ArrayList<LiveFixture> fixtures)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM yyyy", Locale.getDefault());
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // Starts as null, so the first row always shows its competition, since equals(null) is
        // false. For competitions A, A, B the comp column reads A, blank, B.
        String competition = null;
        for (LiveFixture fixture : fixtures)
        {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("comp", fixture.competition.equals(competition) ? "" : fixture.competition);
            // The date is the day name, day, month and year in the device locale, followed by a
            // space and the stage.
            row.put("date", dateFormat.format(fixture.date.getTime()) + " " + fixture.stage);
            row.put("hometeam", fixture.homeTeam);
            row.put("awayteam", fixture.awayTeam);
            // A fixture not yet played has null scores, which show as blank.
            row.put("homescore", fixture.homeScore == null ? "" : fixture.homeScore);
            row.put("awayscore", fixture.awayScore == null ? "" : fixture.awayScore);
            rows.add(row);
            // Only the previous fixture is compared, so a competition that reappears after another
            // one gets its heading again.
            competition = fixture.competition;
        }
        ((ListView) findViewById(R.id.lvfixtures)).setAdapter(new LiveFixtureAdapter(this, rows, R.layout.lvlivefixture,
                new String[]{"comp", "date", "hometeam", "awayteam", "homescore", "awayscore"},
                new int[]{R.id.Comp, R.id.Date, R.id.HomeTeam, R.id.AwayTeam, R.id.HomeScore, R.id.AwayScore}));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        // Any other item is reported as not handled.
        return false;
    }
}
