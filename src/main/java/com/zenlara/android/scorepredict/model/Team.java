/*
 * Holds a team's id, name, live name, table number, season number and group ids, and can be
 * serialized. toString returns only the name, while describe gives "id : name", such as "7 :
 * Northtown".
 */
package com.zenlara.android.scorepredict.model;

import java.io.Serializable;

/**
 * League entry.
 */
public class Team implements Serializable
{
	public int id;
	public String name;
	public String liveName;
	public int tableNumber;
	public int seasonNumber;
	public String groupIds;

	public Team(int id, String name, String liveName, int tableNumber, int seasonNumber, String groupIds)
	{
		this.id = id;
		this.name = name;
		this.liveName = liveName;
		this.tableNumber = tableNumber;
		this.seasonNumber = seasonNumber;
		this.groupIds = groupIds;
	}

	@Override
	public String toString()
	{
		return name;
	}

	public String describe()
	{
		return id + " : " + name;
	}

}
