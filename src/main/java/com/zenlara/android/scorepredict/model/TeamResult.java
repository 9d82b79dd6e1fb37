/*
 * Holds one league-table entry: ids, sub-league, current and previous position, position change,
 * total points, per-category point counts and a previous-champion flag. Natural ordering follows
 * compareResults, which checks fields one at a time and stops at the first difference. The stored
 * Context is used only to log a failure during comparison.
 */
package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

/**
 * Captures the record of a team in the league table.
 *
 */
public class TeamResult implements Comparable
{
	public String userName;
	public int leagueId;
	public int subLeagueId;
	public int userId;
	public int position;
	public int pts5;
	public int pts4;
	public int pts3;
	public int pts1;
	public int points;
	public int previousPosition;
	public int positionChange;
	public boolean previousChampion;

	public Context context;

	/**
	 * The cast means comparing with anything other than a TeamResult throws ClassCastException,
	 * which the catch in compareResults never sees.
	 */
	@Override
	public int compareTo(Object another)
	{
		return compareResults((TeamResult)another);
	}

	public TeamResult(Context context, String userName, int leagueId, int subLeagueId, int userId, int position, int pts5, int pts4, int pts3, int pts1, int points, int previousPosition, int positionChange, boolean previousChampion)
	{
		super();
		this.context = context;
		this.userName = userName;
		this.leagueId = leagueId;
		this.subLeagueId = subLeagueId;
		this.userId = userId;
		this.position = position;
		this.pts5 = pts5;
		this.pts4 = pts4;
		this.pts3 = pts3;
		this.pts1 = pts1;
		this.points = points;
		this.previousPosition = previousPosition;
		this.positionChange = positionChange;
		this.previousChampion = previousChampion;
	}

	/**
	 * Ascending by sub-league, then position. After that, more points, then more 5, 4, 3 and 1
	 * point predictions sort earlier, and the user name breaks the last tie.
	 */
	public final int compareResults(TeamResult tr)
	{
		try
		{
			if (tr.subLeagueId > subLeagueId)
				return -1;
			else if (tr.subLeagueId < subLeagueId)
				return 1;
			else
			{
				if (tr.position > position)
					return -1;
				else if (tr.position < position)
					return 1;
				else
				{
					// Points compare the other way round. With this entry at 40 and the other at
					// 38, tr.points < points gives -1, so the 40-point entry comes first.
					if (tr.points < points)
						return -1;
					else if (tr.points > points)
						return 1;
					else
					{
						if (tr.pts5 < pts5)
							return -1;
						else if (tr.pts5 > pts5)
							return 1;
						else
						{
							if (tr.pts4 < pts4)
								return -1;
							else if (tr.pts4 > pts4)
								return 1;
							else
							{
								if (tr.pts3 < pts3)
									return -1;
								else if (tr.pts3 > pts3)
									return 1;
								else
								{
									if (tr.pts1 < pts1)
										return -1;
									else if (tr.pts1 > pts1)
										return 1;
									else
									{
										// When every number ties, the names decide. An equal name
										// gives result 0 and falls to return 1, so only the catch
										// returns 0.
										int result;
											result = tr.userName.compareTo(userName);

										if (result > 0)
											return -1;
										else
											return 1;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Tools.logThrowable(context, "CTeamResult - compareTo", ex);
			// For example, a null user name lands here, and the pair is treated as equal.
			return 0;
		}
	}

}
