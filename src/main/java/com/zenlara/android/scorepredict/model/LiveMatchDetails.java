package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

import java.util.ArrayList;

public class LiveMatchDetails
{

	public String competition;
	public String stage;
	public String report = "";
	public ArrayList<String[]> timeline;
	public ArrayList<String[]> lineups;
	public ArrayList<String[]> homeStats;
	public ArrayList<String[]> awayStats;
	public ArrayList<String[]> homeGoals;
	public ArrayList<String[]> awayGoals;
	public int homeScore;
	public int awayScore;

	public LiveMatchDetails(Context context, String competition, String stage, String homeScore,
			String awayScore, ArrayList<String[]> homeGoals, ArrayList<String[]> awayGoals,
			ArrayList<String[]> homeStats, ArrayList<String[]> awayStats, ArrayList<String[]> timeline,
			ArrayList<String[]> lineups, String report)
	{
		super();

		try
		{
			this.competition = competition;
			this.stage = stage;
			// "null", "-1" or an empty string leave the score at 0.
			if (!homeScore.equals("null") && !homeScore.equals("-1") && !homeScore.equals(""))
			{
				this.homeScore = Integer.parseInt(homeScore);
			}
			if (!awayScore.equals("null") && !awayScore.equals("-1") && !awayScore.equals(""))
			{
				// "2aet" parses as 2. Any other suffix throws and is logged.
				awayScore = awayScore.replace("aet", "");
				this.awayScore = Integer.parseInt(awayScore);
			}
			// If a parse above throws, these lists are never assigned and stay null, and report
			// stays "".
			this.homeGoals = homeGoals;
			this.awayGoals = awayGoals;
			this.homeStats = homeStats;
			this.awayStats = awayStats;
			this.timeline = timeline;
			this.lineups = lineups;

			// A null report keeps the "" default, so callers can use report without a null check.
			if (report != null)
				this.report = report;
		}
		catch (Exception ex)
		{
			Tools.logThrowable(context, "CLiveMatchDetails", ex);
		}
	}

}
