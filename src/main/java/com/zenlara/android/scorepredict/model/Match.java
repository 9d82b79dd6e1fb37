package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

import java.util.Date;

/**
 * Represents a match.
 * Implements Comparable, so can be sorted by date / kickoff time.
 *
 */
public class Match implements Comparable
{	
	public int id;
	public Date kickoff = new Date(0);
	public int points;
	public String homeTeam;
	public String awayTeam;
	public int homeScore;
	public int awayScore;
	public int competition;
	public int originalLeagueId;
	public String homeLiveName;
	public String awayLiveName;
	public int homePrediction;
	public int awayPrediction;
	public Context context;
	public boolean hasScore = false;
	public boolean hasPrediction = false;

	@Override
	public int compareTo(Object arg0)
	{
		return compareByDate((Match)arg0);
	}
	
	/**
	 * The text "null" marks an absent score. A non-numeric value throws, and the exception is
	 * logged; fields after the failing one keep their defaults.
	 */
	public Match(Context context, int id, Date kickoff, String homeTeam, String awayTeam, String homeLiveName, String awayLiveName, String homeScore, String awayScore, String homePrediction, String awayPrediction, String points, int competition, int originalLeagueId)
	{
		try
		{
			this.context = context;			
			this.id = id;
			this.kickoff = kickoff;
			this.homeTeam = homeTeam;
			this.awayTeam = awayTeam;
			this.homeLiveName = homeLiveName;
			this.awayLiveName = awayLiveName;
        	this.competition = competition;
        	this.originalLeagueId = originalLeagueId;
        	
        	if (!homeScore.equals("null"))
            {
    			this.homeScore = Integer.parseInt(homeScore);
    			// hasScore is set when either side has a score.
    			hasScore = true;
            }
            if (!awayScore.equals("null"))
            {
            	this.awayScore = Integer.parseInt(awayScore);
            	hasScore = true;
            }
            if (!homePrediction.equals("null"))
            {
            	this.homePrediction = Integer.parseInt(homePrediction);
            	// hasPrediction follows the same rule for the predictions.
            	hasPrediction = true;
            }
            if (!awayPrediction.equals("null"))
            {
            	this.awayPrediction = Integer.parseInt(awayPrediction);
            	hasPrediction = true;
            }
            if (!points.equals("null"))
                this.points = Integer.parseInt(points);			
		}
		catch (Exception ex)
		{
			Tools.logThrowable(context, "CMatch", ex);
		}
		
    }
	
	/**
	 * Gets the outcome.
	 * 
	 * 0 => Home win, 1 => draw, 2 => away win
	 * 
	 * @return the outcome as an int, 1 means draw
	 */
	public int getOutcome()
	{
		if (homePrediction == awayPrediction)
			return 1;
		else if (homePrediction > awayPrediction)
			return 0;
		else
			return 2;
	}

	/**
	 * Compare "this" match to the passed match, only by date.
	 *
	 * @param match the "other" match
	 * @return int -1 this before other, 0, 1 other before this
	 */
	public final int compareByDate(Match match)
	{
		try
		{
			int result;

			// Normalises Date.compareTo to exactly -1, 0 or 1.
			if (this.kickoff.compareTo(match.kickoff) < 0)
				return -1;
			else
				result = this.kickoff.compareTo(match.kickoff);

			if (result > 0)
				return 1;
			else
				return 0;
		}
		catch (Exception ex)
		{
			// A null kickoff on either side is caught, logged and treated as equal.
			Tools.logThrowable(context, "CMatch - compareTo", ex);
			return 0;
		}

	}
}
