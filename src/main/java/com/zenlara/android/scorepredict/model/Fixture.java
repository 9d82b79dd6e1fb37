/*
 * Holds one fixture between two named teams, with its date, its actual score and two groups of
 * predicted scores with points: the home-prefixed group and the away-prefixed group. Scores come
 * in as ints, with -1 meaning none. Predictions and points come in as text. The has* flags record
 * which values were actually supplied.
 */
package com.zenlara.android.scorepredict.model;

import java.util.Date;

public class Fixture
{
	public String homeTeam;
	public String awayTeam;
	public int homeScore;
	public int awayScore;
	public int homeHomePrediction;
	public int homeAwayPrediction;
	public int awayHomePrediction;
	public int awayAwayPrediction;
	public int homePoints;
	public Date date;
	public boolean hasHomePrediction = false;
	public boolean hasAwayPrediction = false;
	public int awayPoints;
	public boolean hasScore = false;
	/**
	 * Each prediction and points string is either the literal "null", which leaves the field at 0,
	 * or text for Integer.parseInt. Nothing here catches errors, so non-numeric text throws
	 * NumberFormatException out of the constructor, and a null string throws NullPointerException
	 * from equals.
	 */
	public Fixture(int result, String home, String away, int homeScore, int awayScore, Date date, String homeHomePrediction, String homeAwayPrediction, String homePoints, String awayHomePrediction, String awayAwayPrediction, String awayPoints)
	{
		super();
		this.homeTeam = home;
		this.awayTeam = away;
		this.date = date;
    	this.homeScore = homeScore;
    	this.awayScore = awayScore;
    	
    	// hasScore is true only when neither score is the -1 marker.
    	if(homeScore != -1 && awayScore != -1)
    		hasScore = true;

		if (!homeHomePrediction.equals("null"))
        {
			this.homeHomePrediction = Integer.parseInt(homeHomePrediction);
			// hasHomePrediction is set when either side has a value, so one side can be true while
			// the other stays 0.
			hasHomePrediction = true;
        }
        if (!homeAwayPrediction.equals("null"))
        {
        	this.homeAwayPrediction = Integer.parseInt(homeAwayPrediction);
        	hasHomePrediction = true;
        }
        // Points set no flag, so a points field of 0 may mean either no value or zero points.
        if (!homePoints.equals("null"))
        {
        	this.homePoints = Integer.parseInt(homePoints);
        }
        if (!awayHomePrediction.equals("null"))
        {
        	this.awayHomePrediction = Integer.parseInt(awayHomePrediction);
        	hasAwayPrediction = true;
        }
        if (!awayAwayPrediction.equals("null"))
        {
        	this.awayAwayPrediction = Integer.parseInt(awayAwayPrediction);
        	hasAwayPrediction = true;
        }
      	if (!awayPoints.equals("null"))
            this.awayPoints = Integer.parseInt(awayPoints);	
	}
}
