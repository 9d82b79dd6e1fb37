package com.zenlara.android.scorepredict.model;

import java.io.Serializable;

/**
 * Ranked team entry.
 */
public class Team implements Serializable
{
	public int id;
	public String name;
	public String shortName;
	public int rank;
	public int points;
	public String code;

	public Team(int id, String name, String shortName, int rank, int points, String code)
	{
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.rank = rank;
		this.points = points;
		this.code = code;
	}

	@Override
	public String toString()
	{
		// Returns the bare name so list adapters and spinners display it.
		return name;
	}

	public String describe()
	{
		// For example, id 7 and name "Leeds" give "7 : Leeds".
		return id + " : " + name;
	}

}
