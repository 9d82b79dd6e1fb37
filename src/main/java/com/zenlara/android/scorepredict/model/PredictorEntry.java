/*
 * Holds one predictor row as public fields the constructor sets once: user id and name, an int
 * suspended value, league id and name, a match count and an average.
 */
package com.zenlara.android.scorepredict.model;

public class PredictorEntry
{
	public int userId;
	public String userName;
	public int suspended;
	public int league;
	public String leagueName;
	public int matches;
	public double average;

	public PredictorEntry(int userId, String userName, int suspended, int league, String leagueName, int matches, double average)
	{
		this.userId = userId;
		this.userName = userName;
		this.suspended = suspended;
		this.league = league;
		this.leagueName = leagueName;
		this.matches = matches;
		this.average = average;
	}
}
