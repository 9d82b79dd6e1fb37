/*
 * Holds a team name with points, match count and average as public fields that the constructor
 * sets once.
 */
package com.zenlara.android.scorepredict.model;

public class TeamPredictionStat
{
	public String team;
	public int points;
	public int matches;
	public double average;

	public TeamPredictionStat(String team, int points, int matches, double average)
	{
		this.team = team;
		this.points = points;
		this.matches = matches;
		this.average = average;
	}
}
