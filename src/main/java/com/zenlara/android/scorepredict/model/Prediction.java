/*
 * Holds a user name with a predicted home and away score and points, all parsed from text. A parse
 * failure is logged and leaves that field and the later ones at 0.
 */
package com.zenlara.android.scorepredict.model;

import android.content.Context;

import com.zenlara.android.scorepredict.tools.Tools;

public class Prediction
{
	public int id;
	public String userName;
	public int homeScore;
	public int awayScore;
	public int points;
		
	
	public Prediction(Context context, int id, String userName, String homeScore, String awayScore, String points)
	{
		super();
		try
		{
			this.id = id;
			this.userName = userName;
			this.homeScore = Integer.parseInt(homeScore);
			this.awayScore = Integer.parseInt(awayScore);
			this.points = Integer.parseInt(points);
		}
		catch (Exception ex)
		{
			Tools.logThrowable(context, "CPrediction", ex);
		}
	}

}
