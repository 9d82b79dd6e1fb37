package com.zenlara.android.scorepredict.tools;

public abstract class OrdinalHelper
{
	// English ordinal suffix: 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th ... 21st, 22nd, 23rd ...
	public static String getSuffix(int number)
	{
		if (number % 100 >= 11 && number % 100 <= 13)
			return "th";
		switch (number % 10)
		{
			case 1: return "st";
			case 2: return "nd";
			case 3: return "rd";
			default: return "th";
		}
	}
}
