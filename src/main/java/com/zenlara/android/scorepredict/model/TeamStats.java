/*
 * Holds a team's league figures, parsed from text: seasons, best positions, totals, average, and
 * title and cup counts. It also offers a static helper that strips a bracketed prefix from a
 * player name.
 */
package com.zenlara.android.scorepredict.model;

public class TeamStats
{
	public int leagueId;
	public String leagueName;
	public String name;
	public int seasons = 0;
	public int highestPosition = 0;
	public int highestWorldPosition = 0;
	public int totalMatches = 0;
	public int totalPoints = 0;
	public double average = 0;
	public int domesticTitles = 0;
	public int worldTitles = 0;
	public int cupWins = 0;
	
	/**
	 * A text of "null" keeps the field's default 0. Other text goes through Integer.valueOf, or
	 * Double.valueOf for average, and bad text throws NumberFormatException.
	 */
	public TeamStats(String name, int leagueId, String leagueName, String seasons, String highestPosition, String highestWorldPosition, String average, String totalPoints, String totalMatches, String domesticTitles, String worldTitles, String cupWins)
	{
		this.name = name;
		this.leagueId = leagueId;
		this.leagueName = leagueName;
		if(!seasons.equals("null"))
			this.seasons = Integer.valueOf(seasons);
		if(!highestPosition.equals("null"))
			this.highestPosition = Integer.valueOf(highestPosition);
		if(!highestWorldPosition.equals("null"))
			this.highestWorldPosition = Integer.valueOf(highestWorldPosition);
    	if(!average.equals("null"))
    		this.average = Double.valueOf(average);
    	if(!totalPoints.equals("null"))
    		this.totalPoints = Integer.valueOf(totalPoints);
    	if(!totalMatches.equals("null"))
    		this.totalMatches = Integer.valueOf(totalMatches);
    	if(!domesticTitles.equals("null"))
    		this.domesticTitles = Integer.valueOf(domesticTitles);
    	if(!worldTitles.equals("null"))
    		this.worldTitles = Integer.valueOf(worldTitles);
    	if(!cupWins.equals("null"))
    		this.cupWins = Integer.valueOf(cupWins);
	}

	/**
	 * Cuts everything up to the first ')' and trims, so "(3) Keeper" gives "Keeper". With no ')',
	 * the index is -1 and the whole name comes back trimmed.
	 */
	public static String removeBracketPrefix(String playerName)
	{
		int index = playerName.indexOf(")");
		if (index != 0)
			return playerName.substring(index + 1).trim();
		return playerName;
	}
}
