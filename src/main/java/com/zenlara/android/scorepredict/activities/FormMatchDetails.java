/*
 * Fetches the details of one live match off the UI thread and fills the screen's text views with
 * them. onCreate passes the link extra to WebInterface.getMatchDetails. A failure or a null result
 * shows an error toast and leaves the views as the layout set them; a success posts showDetails to
 * the UI thread. events merges each side's goal and card rows into one block of text for that
 * side.
 */
package com.zenlara.android.scorepredict.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.model.LiveMatchDetails;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.util.ArrayList;

/**
 * Shows one live match, read from its page on the live-score site: the teams, the score, the
 * status and each side's goals and cards. The page's address comes in the "link" extra.
 */
public class FormMatchDetails extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        setContentView(R.layout.screenmatchdetails);

        // The link is passed to the server call as it is, whether or not the extra was given.
        final String link = getIntent().getStringExtra("link");
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                final LoginResult<LiveMatchDetails> result = WebInterface.getMatchDetails(FormMatchDetails.this, link);
                if (result.error != ErrorCode.NoError || result.data == null)
                {
                    // A reply with no error but no data is reported as a parse error, so the user
                    // still sees a toast.
                    Tools.showErrorToast(FormMatchDetails.this, result.error == ErrorCode.NoError ? ErrorCode.DataParseError : result.error);
                    return;
                }
                // The text views may only be changed on the UI thread, so the result is shown
                // there.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        showDetails(result.data);
                    }
                });
            }
        });
        thread.setName("GetMatchDetails");
        thread.start();
    }

    // The model's fields hold, in order: home team, away team, goals, cards (homeCards/awayCards)
    // and the status, as WebInterface.parseMatchDetails fills them.
    private void showDetails(LiveMatchDetails details)
    {
        ((TextView) findViewById(R.id.HomeTeam)).setText(details.homeTeam);
        ((TextView) findViewById(R.id.AwayTeam)).setText(details.awayTeam);
        ((TextView) findViewById(R.id.HomeScore)).setText(String.valueOf(details.homeScore));
        ((TextView) findViewById(R.id.AwayScore)).setText(String.valueOf(details.awayScore));
        ((TextView) findViewById(R.id.Status)).setText(details.status);
        ((TextView) findViewById(R.id.HomeEvents)).setText(events(details.homeGoals, details.homeCards));
        ((TextView) findViewById(R.id.AwayEvents)).setText(events(details.awayGoals, details.awayCards));
    }

    // One line per incident: its time, the player and the detail (running score or card).
    private static String events(ArrayList<String[]> goals, ArrayList<String[]> cards)
    {
        // Goals come first and cards after, with no sorting by time, so a card from before a goal
        // is still listed below it.
        ArrayList<String[]> incidents = new ArrayList<String[]>();
        // A null goal or card list is skipped as if it were empty.
        if (goals != null)
            incidents.addAll(goals);
        if (cards != null)
            incidents.addAll(cards);
        StringBuilder text = new StringBuilder();
        for (String[] incident : incidents)
            text.append(TextUtils.join(" ", incident).trim()).append("\n");
        // The trim drops the final newline, and a side with no incidents gets an empty string.
        return text.toString().trim();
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
