/*
 * Holds a user's account fields; an email given as the literal text "null" is skipped, so the
 * field keeps its empty-string default.
 */
package com.zenlara.android.scorepredict.tools;

public class UserDetails
{
	public int userId;
	public String userName;
	public String email = "";
	public int league;
	public String password;
	public boolean cupRegistered = false;
	
	public UserDetails (int userId, String userName, String email, int league, boolean cup, String password)
	{
		this.userId = userId;
		this.userName = userName;
		if (! email.equals("null"))
		{
			this.email = email;
		}
		this.league = league;
		this.cupRegistered = cup;
		this.password = password;
	}
}
