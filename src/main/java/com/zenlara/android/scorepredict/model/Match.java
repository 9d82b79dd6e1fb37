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
	public int extraTime;
	public String homeTeam;
	public String awayTeam;
	public int homeScore;
	public int awayScore;
	public int homeId;
	public int awayId;
	public String stage;
	public String venue;
	public int halfTimeHome;
	public int halfTimeAway;
	public Context context;
	public boolean hasFullTime = false;
	public boolean hasHalfTime = false;

	@Override
	public int compareTo(Object arg0)
	{
		return compareByDate((Match)arg0);
	}
	
	/**
	 * The text "null" marks an absent score. A non-numeric value throws, and the exception is
	 * logged; fields after the failing one keep their defaults.
	 */
	public Match(Context context, int id, Date kickoff, String homeTeam, String awayTeam, String matchday, String liveWeb, String homeScore, String awayScore, String firstHalfHomeScore, String firstHalfAwayScore, String extraTime, int homeId, int awayId)
	{
		try
		{
			this.context = context;			
			this.id = id;
			this.kickoff = kickoff;
			this.homeTeam = homeTeam;
			this.awayTeam = awayTeam;
			this.stage = matchday;
			this.venue = liveWeb;
        	this.homeId = homeId;
        	this.awayId = awayId;
        	
        	if (!homeScore.equals("null"))
            {
    			this.homeScore = Integer.parseInt(homeScore);
    			// hasFullTime is set when either side has a score.
    			hasFullTime = true;
            }
            if (!awayScore.equals("null"))
            {
            	this.awayScore = Integer.parseInt(awayScore);
            	hasFullTime = true;
            }
            if (!firstHalfHomeScore.equals("null"))
            {
            	this.halfTimeHome = Integer.parseInt(firstHalfHomeScore);
            	// hasHalfTime follows the same rule for the first-half scores.
            	hasHalfTime = true;
            }
            if (!firstHalfAwayScore.equals("null"))
            {
            	this.halfTimeAway = Integer.parseInt(firstHalfAwayScore);
            	hasHalfTime = true;
            }
            if (!extraTime.equals("null"))
                this.extraTime = Integer.parseInt(extraTime);			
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
		if (halfTimeHome == halfTimeAway)
			return 1;
		else if (halfTimeHome > halfTimeAway)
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
