package com.zenlara.android.scorepredict.model;

import java.util.Date;

/**
 * Plain holder for one fixture. Each score string is either an integer or the text "null", which
 * marks the value as absent and leaves the int field at 0.
 */
public class Fixture
{
	public String homeTeam;
	public String awayTeam;
	public int homeId;
	public int awayId;
	public int homeScore;
	public int awayScore;
	public int halfTimeHome;
	public int halfTimeAway;
	public int penalties;
	public Date date;
	public boolean hasScore = false;
	public boolean hasHalfTime = false;
	public int minute;
	public boolean hasIds = false;
	public Fixture(int matchday, String home, String away, int homeId, int awayId, Date date, String fullTimeHome, String fullTimeAway, String penalties, String halfTimeHome, String halfTimeAway, String minute)
	{
		super();
		this.homeTeam = home;
		this.awayTeam = away;
		this.date = date;
    	this.homeId = homeId;
    	this.awayId = awayId;
    	
    	// hasIds is true only when neither id is the -1 marker.
    	if(homeId != -1 && awayId != -1)
    		hasIds = true;

		// A Java null here throws on equals, and non-numeric text throws NumberFormatException out
		// of the constructor, since nothing catches it.
		if (!fullTimeHome.equals("null"))
        {
			this.homeScore = Integer.parseInt(fullTimeHome);
			// hasScore is set when either side has a score, so one side can be true while the
			// other stays 0.
			hasScore = true;
        }
        if (!fullTimeAway.equals("null"))
        {
        	this.awayScore = Integer.parseInt(fullTimeAway);
        	hasScore = true;
        }
        if (!penalties.equals("null"))
        {
        	this.penalties = Integer.parseInt(penalties);
        }
        if (!halfTimeHome.equals("null"))
        {
        	this.halfTimeHome = Integer.parseInt(halfTimeHome);
        	hasHalfTime = true;
        }
        if (!halfTimeAway.equals("null"))
        {
        	this.halfTimeAway = Integer.parseInt(halfTimeAway);
        	hasHalfTime = true;
        }
      	if (!minute.equals("null"))
            this.minute = Integer.parseInt(minute);	
	}
}
