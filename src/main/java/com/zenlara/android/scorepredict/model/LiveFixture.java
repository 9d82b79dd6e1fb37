/*
 * Holds one live fixture: competition, stage, team names, kickoff as a Calendar, a link, and both
 * scores kept as trimmed text rather than numbers. The constructor filters out placeholder scores
 * and sets hasScore when either side has a real one. If anything fails, it logs rather than
 * throws.
 */
package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

import java.util.Calendar;

public class LiveFixture
{
	
	public String competition;
	public String stage;
	public String homeTeam;
	public String awayTeam;
	public Calendar date;
	public String homeScore;
	public String awayScore;
	public Context context;
	public boolean hasScore = false;
	public String link;
	
	
	/**
	 * If any step throws, the exception is logged and the object is left partly built. Fields
	 * assigned before the failure keep their values, while link and context stay null. A null
	 * homeScore, for example, fails at equals after the names and date are set.
	 */
	public LiveFixture(Context context, Calendar date, String stage, String liveLeagueName, String homeTeam, String awayTeam, String homeScore, String awayScore, String link)
	{
		super();
		
		try
		{        	
        	this.competition = liveLeagueName;
        	this.stage = stage;
        	this.homeTeam = homeTeam;
        	this.awayTeam = awayTeam;
        	this.date = date;
			// The texts "null", "-1" and "-" count as no score, and the String field then stays
			// null.
			if (!homeScore.equals("null") && !homeScore.equals("-1") && !homeScore.equals("-"))
	        {
				this.homeScore = homeScore.trim();
				hasScore = true;
	        }
	        if (!awayScore.equals("null") && !awayScore.equals("-1") && !awayScore.equals("-"))
	        {
	        	// Only the away score has "aet" removed: "2 aet" becomes "2 ", and then "2" after
	        	// trim.
	        	awayScore = awayScore.replace("aet", "");
	        	this.awayScore = awayScore.trim();
	        	hasScore = true;
	        }
	        this.link = link;
	        this.context = context;
		}
		catch (Exception e)
		{
			// The description takes competition and team names from the fields, but the scores and
			// link from the argument variables.
			String description = "Comp : ";
			description += competition == null ? "null" : competition;
			description += "\r\n";
			description += "HomeTeam : ";
			description += homeTeam == null ? "null" : homeTeam;
			description += "\r\n";
			description += "AwayTeam : ";
			description += awayTeam == null ? "null" : awayTeam;
			description += "\r\n";
			description += "homeScore : ";
			description += homeScore == null ? "null" : homeScore;
			description += "\r\n";
			description += "awayScore : ";
			description += awayScore == null ? "null" : awayScore;
			description += "\r\n";
			description += "link : ";
			description += link == null ? "null" : link;
			description += "\r\n";
			Tools.logException(context, "CLiveFixture", description, e);
		}
	}
}
