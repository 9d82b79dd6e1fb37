/*
 * Holds a date together with a title and a text, each stored exactly as passed in.
 */
package com.zenlara.android.scorepredict.model;

import java.util.Date;

public class DatedText
{
	public Date date;
	public String title;
	public String text;
	
	public DatedText(Date date, String title, String text)
	{
		super();
		this.date = date;
		this.title = title;
		this.text = text;
	}

}
