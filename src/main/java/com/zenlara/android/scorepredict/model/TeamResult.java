package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

/**
 * Captures the record of a team in the league table.
 *
 */
public class TeamResult implements Comparable
{
	public String team;
	public int rank;
	public int points;
	public int played;
	public int goalDifference;
	public int drawn;
	public int lost;
	public int goalsFor;
	public int goalsAgainst;
	public int won;
	public int homeGoals;
	public int awayGoals;
	public boolean finished;

	public Context context;

	@Override
	public int compareTo(Object another)
	{
		return compareResults((TeamResult)another);
	}

	public TeamResult(Context context, String team, int rank, int points, int played, int goalDifference, int drawn, int lost, int goalsFor, int goalsAgainst, int won, int homeGoals, int awayGoals, boolean finished)
	{
		super();
		this.context = context;
		this.team = team;
		this.rank = rank;
		this.points = points;
		this.played = played;
		this.goalDifference = goalDifference;
		this.drawn = drawn;
		this.lost = lost;
		this.goalsFor = goalsFor;
		this.goalsAgainst = goalsAgainst;
		this.won = won;
		this.homeGoals = homeGoals;
		this.awayGoals = awayGoals;
		this.finished = finished;
	}

	/**
	 * Ascending by points, then goal difference, so the higher total sorts later. After that, more
	 * wins, draws, losses, goals for and then goals against sort earlier, and team name breaks the
	 * last tie.
	 */
	public final int compareResults(TeamResult tr)
	{
		try
		{
			if (tr.points > points)
				return -1;
			else if (tr.points < points)
				return 1;
			else
			{
				if (tr.goalDifference > goalDifference)
					return -1;
				else if (tr.goalDifference < goalDifference)
					return 1;
				else
				{
					if (tr.won < won)
						return -1;
					else if (tr.won > won)
						return 1;
					else
					{
						if (tr.drawn < drawn)
							return -1;
						else if (tr.drawn > drawn)
							return 1;
						else
						{
							if (tr.lost < lost)
								return -1;
							else if (tr.lost > lost)
								return 1;
							else
							{
								if (tr.goalsFor < goalsFor)
									return -1;
								else if (tr.goalsFor > goalsFor)
									return 1;
								else
								{
									if (tr.goalsAgainst < goalsAgainst)
										return -1;
									else if (tr.goalsAgainst > goalsAgainst)
										return 1;
									else
									{
										int result;
											result = tr.team.compareTo(team);

										// Never returns 0 outside the catch: equal names also give
										// 1.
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
			// For example, a null team name lands here, and the pair is treated as equal.
			return 0;
		}
	}

}
