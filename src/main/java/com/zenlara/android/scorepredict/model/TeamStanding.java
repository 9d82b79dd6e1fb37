/*
 * Holds one team's row in a standings table: position, name, and played, won, drawn, lost, goals
 * and points, both in total and split into home and away. Goal difference is kept as text. Natural
 * ordering is by position alone, ascending.
 */
package com.zenlara.android.scorepredict.model;

import java.io.Serializable;

public class TeamStanding implements Serializable, Comparable
{

	public int teamId;
	public int position;
	public String name;
	public int awayGoalsAgainst;
	public int homeWon;
	public int played;
	public int won;
	public int lost;
	public int drawn;
	public int goalsFor;
	public int goalsAgainst;
	public int homePlayed;
	public String goalDifference;
	public int awayGoalsFor;
	public int homeDrawn;
	public int awayPlayed;
	public int homeLost;
	public int awayWon;
	public int homeGoalsAgainst;
	public int awayLost;
	public int homeGoalsFor;
	public int awayDrawn;
	public int points;
	
	

	
	@Override
	public int compareTo(Object another)
	{
		return comparePosition((TeamStanding)another);
	}
	
	/**
	 * A lower position sorts first, and equal positions give 0. A null argument throws inside the
	 * try and also gives 0.
	 */
	public final int comparePosition(TeamStanding ts)
	{
		try
		{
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
	
	/**
	 * The arguments come in an order unlike the fields, from goalsAgainstAway third to
	 * goalsForAway last, so callers must match them by their place in this list.
	 */
	public TeamStanding(int teamId, int position, String name, int goalsAgainstAway, int winsHome, int playedTotal, int winsTotal, int lossesTotal, int drawsTotal, int goalsForTotal, int goalsAgainstTotal, int playedHome, int drawsHome, int lossesHome, int goalsForHome, int goalsAgainstHome, int playedAway, int winsAway, int drawsAway, int lossesAway, int pointsTotal, String goalDiff, int goalsForAway)
	{
		super();
		this.teamId = teamId;
		this.position = position;
		// The HTML ellipsis entity becomes three dots. A null name throws NullPointerException
		// here.
		this.name = name.replace("&hellip;", "...");
		this.awayGoalsAgainst = goalsAgainstAway;
		this.homeWon = winsHome;
		this.played = playedTotal;
		this.won = winsTotal;
		this.lost = lossesTotal;
		this.drawn = drawsTotal;
		this.goalsFor = goalsForTotal;
		this.goalsAgainst = goalsAgainstTotal;
		this.homePlayed = playedHome;
		this.homeDrawn = drawsHome;
		this.homeLost = lossesHome;
		this.homeGoalsFor = goalsForHome;
		this.homeGoalsAgainst = goalsAgainstHome;
		this.awayPlayed = playedAway;
		this.awayWon = winsAway;
		this.awayDrawn = drawsAway;
		this.awayLost = lossesAway;
		this.goalDifference = goalDiff;
		this.awayGoalsFor = goalsForAway;
		this.points = pointsTotal;
	}

}
