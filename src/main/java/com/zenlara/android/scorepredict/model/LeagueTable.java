package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

import java.util.ArrayList;

public class LeagueTable
{

	private ArrayList<TeamResult> entries;

	public final ArrayList<TeamResult> getEntries()
	{
		return entries;
	}

	public LeagueTable(Context context, ArrayList<TeamResult> entries)
	{
		super();
		try
		{
			// Keeps the caller's list by reference, so later changes to it show here.
			this.entries = entries;
		}
		catch (RuntimeException ex)
		{
			Tools.logThrowable(context, "CLeagueTable", ex);
		}
	}


	/**
	 * Returns the position of the first entry whose userId equals the argument; -1 if none
	 * match.
	 */
	public int getPosition(int userId)
	{
		for (TeamResult tr : entries)
		{
			if (tr.userId == userId)
				return tr.position;
		}
		return -1;
	}

}
