package com.zenlara.android.scorepredict.views;

import android.content.Context;

/**
 * The items of a WheelView: the whole numbers from min to max, so item i is min + i.
 */
public class NumericWheelAdapter
{
	private int min;
	private int max;

	public NumericWheelAdapter(Context context, int min, int max)
	{
		this.min = min;
		this.max = max;
	}

	public int getItemsCount()
	{
		return max - min + 1;
	}

	public String getItemText(int index)
	{
		return String.valueOf(min + index);
	}
}
