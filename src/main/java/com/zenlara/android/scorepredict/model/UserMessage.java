/*
 * Holds one league message: its id, league id, sender name, text, reply-to id and sent date.
 */
package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

import java.util.Date;

public class UserMessage
{
	public int id;
	public int leagueId;
	public int replyToId;
	public String userName;
	public String message;
	public Date sentDate;

	/**
	 * Stores every argument as passed. The context is used only by the catch for logging and is
	 * not kept.
	 */
	public UserMessage(Context context, int id, int leagueId, String userName, String message, int replyToId, Date sentDate)
	{
		super();
		try
		{
			this.id = id;
			this.leagueId = leagueId;
			this.userName = userName;
			this.message = message;
			this.replyToId = replyToId;
			this.sentDate = sentDate;
		}
		catch (Exception ex)
		{
			Tools.logThrowable(context, "CUserMessage", ex);
		}
	}


}
