/*
 * Builds widget rows from the static lists SSPWidgetLMService keeps. onDataSetChanged takes the
 * current liveMatches list, and getViewAt renders one match per row, passing watchedMatches and
 * teamNames to Tools.matchWatchedFixture to choose the star image. Until the first data change the
 * list is the empty one created here, so getCount is 0.
 */
package com.zenlara.android.scorepredict.views;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.model.LiveMatch;
import com.zenlara.android.scorepredict.services.SSPWidgetLMService;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.ArrayList;

/**
 * Rows of the live-matches widget: the watched live matches that SSPWidgetLMService loaded, with the
 * points the user's prediction is earning. A tap opens the match details through the template.
 */
public class LiveMatchesViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
	/**
	 * Indexed by the points that matchWatchedFixture returns; a negative result bypasses the array
	 * and shows the blank star.
	 */
	private static final int[] stars = {R.drawable.star0, R.drawable.star1, R.drawable.starblank, R.drawable.star3, R.drawable.star4, R.drawable.star5};

	private Context context;
	private ArrayList<LiveMatch> matches = new ArrayList<LiveMatch>();

	public LiveMatchesViewsFactory(Context context, Intent intent)
	{
		this.context = context;
	}

	@Override
	public void onCreate()
	{
	}

	@Override
	public void onDataSetChanged()
	{
		// Plain reference assignment, so the rows read whatever list the service last stored in
		// that field.
		matches = SSPWidgetLMService.liveMatches;
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public int getCount()
	{
		return matches.size();
	}

	@Override
	public RemoteViews getViewAt(int position)
	{
		LiveMatch match = matches.get(position);
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.lvwidgetlivematch);
		row.setTextViewText(R.id.Time, match.kickoff);
		row.setTextViewText(R.id.HomeTeam, match.homeTeam);
		row.setTextViewText(R.id.AwayTeam, match.awayTeam);
		// The score cells stay empty until the match has a score, so a match not yet begun shows
		// only its kickoff text.
		row.setTextViewText(R.id.HomeScore, match.hasScore ? String.valueOf(match.homeScore) : "");
		row.setTextViewText(R.id.AwayScore, match.hasScore ? String.valueOf(match.awayScore) : "");
		// -2 is a followed team's match, which has no prediction.
		int points = Tools.matchWatchedFixture(context, match, SSPWidgetLMService.watchedMatches, SSPWidgetLMService.teamNames);
		row.setImageViewResource(R.id.Points, points >= 0 ? stars[points] : R.drawable.starblank);
		// Only the link extra is set here; the rest of the click intent comes from the template
		// that the widget registers.
		row.setOnClickFillInIntent(R.id.MainRow, new Intent().putExtra("link", match.link));
		return row;
	}

	@Override
	public RemoteViews getLoadingView()
	{
		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are row positions, which shift whenever the list changes, so hasStableIds reports
		// false.
		return position;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}
}
