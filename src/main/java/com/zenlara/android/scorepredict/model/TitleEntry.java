/*
 * Holds one user's title counts (domestic, world, cup wins) and their total, with user id, league
 * and name, all set once by the constructor.
 */
package com.zenlara.android.scorepredict.model;

public class TitleEntry
{
	public int userId;
	public int league;
	public String userName;
	public int domesticTitles;
	public int worldTitles;
	public int cupWins;
	public int total;

	public TitleEntry(int userId, int league, String userName, int domesticTitles, int worldTitles, int cupWins, int total)
	{
		this.userId = userId;
		this.league = league;
		this.userName = userName;
		this.domesticTitles = domesticTitles;
		this.worldTitles = worldTitles;
		this.cupWins = cupWins;
		this.total = total;
	}
}
