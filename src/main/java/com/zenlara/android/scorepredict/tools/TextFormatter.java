package com.zenlara.android.scorepredict.tools;

import android.text.Spannable;
import android.text.util.Linkify;

public abstract class TextFormatter
{
	// Marks the links in the text in place; mask is a set of Linkify flags (5 = web addresses and
	// phone numbers).
	public static void formatSpannable(Spannable text, int mask)
	{
		Linkify.addLinks(text, mask);
	}
}
