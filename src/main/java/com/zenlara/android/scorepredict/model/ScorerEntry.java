/*
 * Holds one scorer row as public fields the constructor sets once: user id and name, an int
 * suspended value, league id and name, and a points total.
 */
package com.zenlara.android.scorepredict.model;

public class ScorerEntry
{
	public int userId;
	public String userName;
	public int suspended;
	public int league;
	public String leagueName;
	public int points;

	public ScorerEntry(int userId, String userName, int suspended, int league, String leagueName, int points)
	{
		this.userId = userId;
		this.userName = userName;
		this.suspended = suspended;
		this.league = league;
		this.leagueName = leagueName;
		this.points = points;
	}
}
