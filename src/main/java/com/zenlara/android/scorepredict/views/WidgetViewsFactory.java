/*
 * Rebuilds the widget's rows from DataHelper.getUpcomingMatches(10) on each data change, one row
 * per match with kickoff, teams and predicted scores. Row ids are the match records' ids, so the
 * host can keep rows matched to the same match across refreshes.
 */
package com.zenlara.android.scorepredict.views;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.tools.DataHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of SSPWidget's list: the next unplayed matches with the user's predictions, re-read from the
 * database whenever the widget's data changes. A tap opens the main page through the template.
 */
public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
	private Context context;
	private ArrayList<Match> matches = new ArrayList<Match>();
	/**
	 * Weekday, day, short month and 24-hour time, written in the device's default locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM HH:mm", Locale.getDefault());

	public WidgetViewsFactory(Context context, Intent intent)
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
		// The list is replaced, not merged, so a match that DataHelper no longer returns
		// disappears on the next refresh.
		matches = DataHelper.getInstance(context).getUpcomingMatches(10);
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
		Match match = matches.get(position);
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.lvwidgetmatch);
		row.setTextViewText(R.id.Date, dateFormat.format(match.kickoff));
		row.setTextViewText(R.id.HomeTeam, match.homeTeam);
		row.setTextViewText(R.id.AwayTeam, match.awayTeam);
		// A dash marks each score while the user has no prediction for this match.
		row.setTextViewText(R.id.HomePred, match.hasPrediction ? String.valueOf(match.homePrediction) : "-");
		row.setTextViewText(R.id.AwayPred, match.hasPrediction ? String.valueOf(match.awayPrediction) : "-");
		// An empty fill-in still makes the row clickable; the widget's template intent decides
		// what opens.
		row.setOnClickFillInIntent(R.id.MainRow, new Intent());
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
		// Uses the match's own id, which stays the same when the list reorders; this is why
		// hasStableIds can return true.
		return matches.get(position).id;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}
}
