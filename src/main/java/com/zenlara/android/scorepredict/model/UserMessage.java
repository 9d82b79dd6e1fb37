package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

import java.util.Date;

public class UserMessage
{
	public int id;
	public int userId;
	public int status;
	public String title;
	public String body;
	public Date sentDate;

	/**
	 * Stores the fields as given, keeping the strings and sentDate by reference.
	 */
	public UserMessage(Context context, int id, int userId, String title, String body, int status, Date sentDate)
	{
		super();
		try
		{
			this.id = id;
			this.userId = userId;
			this.title = title;
			this.body = body;
			this.status = status;
			this.sentDate = sentDate;
		}
		catch (Exception ex)
		{
			Tools.logThrowable(context, "CUserMessage", ex);
		}
	}


}
