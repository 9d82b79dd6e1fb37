package com.zenlara.android.scorepredict.model;

import java.util.Date;

/**
 * One tie of the monthly cup. An away uid of -1 is a bye; winner is the uid ahead in the tie, or
 * its winner once no matches remain.
 */
public class CupDraw
{
	public int round;
	public Date startDate;
	public int position;
	public int homeUid;
	public String homeUserName;
	public int awayUid;
	public String awayUserName;
	public int homePts;
	public int awayPts;
	public boolean homeChamp;
	public boolean awayChamp;
	public int winner;
	public int remainingMatches;
	public int playedMatches;

	public CupDraw(int round, Date startDate, int position, int homeUid, String homeUserName, int awayUid, String awayUserName, int homePts, int awayPts,
			boolean homeChamp, boolean awayChamp, int winner, int remainingMatches, int playedMatches)
	{
		this.round = round;
		this.startDate = startDate;
		this.position = position;
		this.homeUid = homeUid;
		this.homeUserName = homeUserName;
		this.awayUid = awayUid;
		this.awayUserName = awayUserName;
		this.homePts = homePts;
		this.awayPts = awayPts;
		this.homeChamp = homeChamp;
		this.awayChamp = awayChamp;
		this.winner = winner;
		this.remainingMatches = remainingMatches;
		this.playedMatches = playedMatches;
	}
}
