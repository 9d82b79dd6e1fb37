package com.zenlara.android.scorepredict.model;

import java.io.Serializable;

/**
 * Standing row whose natural order is ascending by position.
 */
public class TeamStanding implements Serializable, Comparable
{

	public int teamId;
	public int position;
	public String name;
	public int zone;
	public int points;
	public int played;
	public int won;
	public int lost;
	public int drawn;
	public int goalsFor;
	public int goalsAgainst;
	public int goalDifference;
	public String notes;
	public int form;
	public int homePoints;
	public int awayPoints;
	public int homeWon;
	public int awayWon;
	public int homeLost;
	public int awayLost;
	public int homeDrawn;
	public int awayDrawn;
	public int streak;
	
	

	
	@Override
	public int compareTo(Object another)
	{
		return comparePosition((TeamStanding)another);
	}
	
	public final int comparePosition(TeamStanding ts)
	{
		try
		{
			// A lower position sorts first. For example, position 1 comes before 2, and equal
			// positions give 0.
			if(ts.position > position)
				return -1;
			else if(ts.position < position)
				return 1;
			else
				return 0;
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	public TeamStanding(int teamId, int position, String name, int zone, int points, int playedTotal, int winsTotal, int lossesTotal, int drawsTotal, int goalsForTotal, int goalsAgainstTotal, int goalDiff, int pointsHome, int winsHome, int drawsHome, int lossesHome, int pointsAway, int winsAway, int drawsAway, int lossesAway, int streak, String notes, int form)
	{
		super();
		this.teamId = teamId;
		this.position = position;
		// Replaces the HTML ellipsis entity with three dots. A null name throws
		// NullPointerException.
		this.name = name.replace("&hellip;", "...");
		this.zone = zone;
		this.points = points;
		this.played = playedTotal;
		this.won = winsTotal;
		this.lost = lossesTotal;
		this.drawn = drawsTotal;
		this.goalsFor = goalsForTotal;
		this.goalsAgainst = goalsAgainstTotal;
		this.goalDifference = goalDiff;
		this.homePoints = pointsHome;
		this.homeWon = winsHome;
		this.homeDrawn = drawsHome;
		this.homeLost = lossesHome;
		this.awayPoints = pointsAway;
		this.awayWon = winsAway;
		this.awayDrawn = drawsAway;
		this.awayLost = lossesAway;
		this.notes = notes;
		this.form = form;
		this.streak = streak;
	}

}
