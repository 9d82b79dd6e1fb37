/*
 * Holds one live match with its competition, kickoff text and Calendar date, team names, integer
 * scores and status flags. Natural ordering groups matches by competition, then by kickoff rounded
 * to 10 minutes. Two nested comparators order matches by a lowercased key and team names by a
 * prefix rule. The constructor parses score text, logging instead of throwing, and gives each
 * match a random sortKey.
 */
package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

public class LiveMatch implements Serializable, Comparable
{	
	/**
	 * Orders matches by "competition|home|away" lowercased in the default locale, so "Cup|A|B" and
	 * "cup|a|b" tie, and both come before "cup|a|c". A null competition or team name throws
	 * NullPointerException.
	 */
	public static class MatchKeyComparator implements Comparator
	{
		
		@Override
		public int compare(Object obj1, Object obj2)
		{
			return compareKeys((LiveMatch)obj1, (LiveMatch)obj2);
		}
		
		public int compareKeys(LiveMatch match1, LiveMatch match2)
		{
			
			return (match1.competition.toLowerCase(Locale.getDefault()) 
					+ "|" 
					+ match1.homeTeam.toLowerCase(Locale.getDefault())
					+ "|"
					+ match1.awayTeam.toLowerCase(Locale.getDefault())
					).compareTo(
							match2.competition.toLowerCase(Locale.getDefault()) 
							+ "|"
							+ match2.homeTeam.toLowerCase(Locale.getDefault())
							+ "|"
							+ match2.awayTeam.toLowerCase(Locale.getDefault()));
		}
	}
	
	/**
	 * Orders team names naturally, except that the target and any prefix of it compare as equal.
	 * With target "Northtown Rovers", comparing it with "Northtown" returns 0. "Northtown" against
	 * "Southport" falls through to String.compareTo.
	 */
	public static class TeamNameComparator implements Comparator
	{
		String target;
		@Override
		public int compare(Object obj1, Object obj2)
		{
			return compareNames((String)obj1, (String)obj2);
		}
		
		public TeamNameComparator(String target)
		{
			this.target = target;
		}
		
		public int compareNames(String name1, String name2)
		{
			if(name1.equals(target))
			{
				if(target.startsWith(name2))
					return 0;
			}
			else if(name2.equals(target))
			{
				if(target.startsWith(name1))
					return 0;
			}
			
			return name1.compareTo(name2);
		}
	}
	
	public String competition;
	public String kickoff;
	public String homeTeam;
	public String awayTeam;
	public int homeScore;
	public int awayScore;
	public boolean finished;
	public boolean extraTime = false;
	public boolean live;
	public boolean postponed;
	public boolean hasScore = false;
	public String link;
	
	public Calendar date;
	
	public int sortKey;
	
	@Override
	public int compareTo(Object arg0)
	{
		return compareByKickoff((LiveMatch)arg0);
	}
	
	/**
	 * A null score, or text that Integer.parseInt rejects, is caught and logged with every
	 * argument. Later fields keep their defaults, so postponed is false, link is null and sortKey
	 * is 0.
	 */
	public LiveMatch(Context context, Calendar date, String liveLeagueName, String kickoff, String homeTeam, String awayTeam, String homeScore, String awayScore, boolean live, boolean postponed, String link)
	{		
		try
		{			
			this.competition = liveLeagueName;
			this.kickoff = kickoff;
			this.homeTeam = homeTeam;
			this.awayTeam = awayTeam;
			this.live = live;
			this.date = date;
			// The texts "null", "-1" and "-" mean no score and leave the int at 0, so only
			// hasScore tells a missing score from a real 0.
			if (!homeScore.equals("null") && !homeScore.equals("-1") && !homeScore.equals("-"))
	        {
				this.homeScore = Integer.parseInt(homeScore);
				hasScore = true;
	        }
	        
	        // On the away side "-aet" also means no score. Otherwise any "aet" sets extraTime and
	        // is removed before parsing, so "1aet" gives 1.
	        if (!awayScore.equals("null") && !awayScore.equals("-1") && !awayScore.equals("-") && !awayScore.equals("-aet"))
	        {
	        	if (awayScore.indexOf("aet") >= 0)
	        		extraTime = true;

	        	awayScore = awayScore.replace("aet", "");
	        	this.awayScore = Integer.parseInt(awayScore);
	        	hasScore = true;
	        }
			this.postponed = postponed;
			this.link = link;
			// A new Random gives a sortKey from 0 to 999999, and setSortKey can replace it.
			this.sortKey = new Random().nextInt(1000000);
		}
		catch (Exception e)
		{
			String description = "Comp : ";
			description += competition == null ? "null" : competition;
			description += "\r\n";
			description += "Time : ";
			description += kickoff == null ? "null" : kickoff;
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
			description += "live : ";
			description += String.valueOf(live);
			description += "\r\n";
			description += "postponed : ";
			description += String.valueOf(postponed);
			description += "\r\n";
			description += "link : ";
			description += link == null ? "null" : link;
			description += "\r\n";
			Tools.logException(context, "CLiveMatch", description, e);
		}
	}
	
	public void setSortKey(int sortKey)
	{
		this.sortKey = sortKey;
	}
	
	/**
	 * Returns 0 for a home win, 1 for a draw and 2 for an away win. A match without scores holds
	 * 0-0 and so reports 1.
	 */
	public int getOutcome()
	{
		if (homeScore == awayScore)
			return 1;
		else if (homeScore > awayScore)
			return 0;
		else
			return 2;
	}


	/**
	 * Competition decides first, using case-sensitive String.compareTo. Both dates are copied into
	 * new Calendars, so the rounding never changes either match's date. Any failure, such as a
	 * null date, yields 0.
	 */
	public final int compareByKickoff(LiveMatch match)
	{
		try
		{
			if (competition.compareTo(match.competition) != 0)
				return competition.compareTo(match.competition);			
			// Round both kickoff times to the nearest 10 minutes before comparing
			Calendar nextDate = Calendar.getInstance();
			nextDate.setTime(this.date.getTime());
			int minutes = nextDate.get(Calendar.MINUTE);
			int mod = minutes % 10;
			// Remainders 0 to 4 round down and 5 to 9 round up: 14:54 becomes 14:50 and 14:55
			// becomes 15:00.
			int roundTo = (mod < 5) ? -mod : 10 - mod;			
			nextDate.add(Calendar.MINUTE, roundTo);
			
			Calendar lastDate = Calendar.getInstance();
			lastDate.setTime(match.date.getTime());
			minutes = lastDate.get(Calendar.MINUTE);
			mod = minutes % 10;
			roundTo = (mod < 5) ? -mod : 10 - mod;			
			lastDate.add(Calendar.MINUTE, roundTo);
			
			return nextDate.compareTo(lastDate);
			
		}

		catch (Exception ex)
		{
			return 0;
		}
	}



}
