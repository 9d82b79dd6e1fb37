package com.zenlara.android.scorepredict.model;

public class TeamStats
{
	public int id;
	public String code;
	public String name;
	public int played = 0;
	public int won = 0;
	public int drawn = 0;
	public int lost = 0;
	public int goalsFor = 0;
	public double average = 0;
	public int homeWon = 0;
	public int awayWon = 0;
	public int penalties = 0;
	
	/**
	 * The text "null" leaves a counter at 0. Any other non-numeric text throws, since nothing
	 * catches here.
	 */
	public TeamStats(String name, int id, String code, String played, String won, String drawn, String average, String goalsFor, String lost, String homeWon, String awayWon, String penalties)
	{
		this.name = name;
		this.id = id;
		this.code = code;
		if(!played.equals("null"))
			this.played = Integer.valueOf(played);
		if(!won.equals("null"))
			this.won = Integer.valueOf(won);
		if(!drawn.equals("null"))
			this.drawn = Integer.valueOf(drawn);
    	if(!average.equals("null"))
    		this.average = Double.valueOf(average);
    	if(!goalsFor.equals("null"))
    		this.goalsFor = Integer.valueOf(goalsFor);
    	if(!lost.equals("null"))
    		this.lost = Integer.valueOf(lost);
    	if(!homeWon.equals("null"))
    		this.homeWon = Integer.valueOf(homeWon);
    	if(!awayWon.equals("null"))
    		this.awayWon = Integer.valueOf(awayWon);
    	if(!penalties.equals("null"))
    		this.penalties = Integer.valueOf(penalties);
	}

	public static String removeBracketPrefix(String playerName)
	{
		// With no ")" indexOf is -1, so substring(0) returns the whole name trimmed. For example,
		// "(GK) Smith" becomes "Smith".
		int index = playerName.indexOf(")");
		if (index != 0)
			return playerName.substring(index + 1).trim();
		return playerName;
	}
}
