/*
 * Bundles a login outcome: a success flag, the user's details, and a LoginStatus whose six
 * constants each carry a fixed numeric code, zero through five.
 */
package com.zenlara.android.scorepredict.tools;

public class LoginResult2
{
	public boolean success;
	public UserDetails details;
	public LoginStatus status;
	
	public LoginResult2 (Boolean success, UserDetails details, LoginStatus status)
	{
		this.success = success;
		this.details = details;
		this.status = status;
	}

	public enum LoginStatus
	{
		Valid(0),
		IncorrectPassword(1),
		IncorrectUserName(2),
		DuplicateUserName(3),
		DuplicateEmailID(4),
		GeneralError(5);
		
		private int code;
		
		private LoginStatus(int c)
		{
			code = c;
		}
	}
}
