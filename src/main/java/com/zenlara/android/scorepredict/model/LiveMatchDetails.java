/*
 * Holds details of one match: team names, a status text, integer scores, and per-side lists of
 * goals, cards and substitutions, each entry a String array. The constructor parses the score
 * texts, and any failure is logged rather than thrown.
 */
package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

import java.util.ArrayList;

public class LiveMatchDetails
{

	public String homeTeam;
	public String awayTeam;
	public String status = "";
	public ArrayList<String[]> homeSubstitutions;
	public ArrayList<String[]> awaySubstitutions;
	public ArrayList<String[]> homeCards;
	public ArrayList<String[]> awayCards;
	public ArrayList<String[]> homeGoals;
	public ArrayList<String[]> awayGoals;
	public int homeScore;
	public int awayScore;

	public LiveMatchDetails(Context context, String homeTeam, String awayTeam, String homeScore,
			String awayScore, ArrayList<String[]> homeGoals, ArrayList<String[]> awayGoals,
			ArrayList<String[]> homeCards, ArrayList<String[]> awayCards, ArrayList<String[]> homeSubstitutions,
			ArrayList<String[]> awaySubstitutions, String status)
	{
		super();

		try
		{
			this.homeTeam = homeTeam;
			this.awayTeam = awayTeam;
			// Here "null", "-1" and the empty string count as no score and leave the int at 0.
			// There is no flag, so 0 may also be a real score.
			if (!homeScore.equals("null") && !homeScore.equals("-1") && !homeScore.equals(""))
			{
				this.homeScore = Integer.parseInt(homeScore);
			}
			if (!awayScore.equals("null") && !awayScore.equals("-1") && !awayScore.equals(""))
			{
				// Only the away text has "aet" removed before parsing, so "3aet" yields 3.
				awayScore = awayScore.replace("aet", "");
				this.awayScore = Integer.parseInt(awayScore);
			}
			// If a parse above throws, these lists are never assigned and stay null, and status
			// stays "".
			this.homeGoals = homeGoals;
			this.awayGoals = awayGoals;
			this.homeCards = homeCards;
			this.awayCards = awayCards;
			this.homeSubstitutions = homeSubstitutions;
			this.awaySubstitutions = awaySubstitutions;

			// A null status keeps the "" default, so callers can use status without a null check.
			if (status != null)
				this.status = status;
		}
		catch (Exception ex)
		{
			Tools.logThrowable(context, "CLiveMatchDetails", ex);
		}
	}

}
