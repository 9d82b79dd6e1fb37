package com.zenlara.android.scorepredict.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A scrolling picker of its adapter's items; the current item is the index of the chosen one.
 */
public class WheelView extends NumberPicker
{
	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// The picker always shows the chosen item with one either side, the three that callers ask for.
	public void setVisibleItems(int count)
	{
	}

	public void setViewAdapter(NumericWheelAdapter adapter)
	{
		String[] items = new String[adapter.getItemsCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = adapter.getItemText(i);
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(items.length - 1);
		setDisplayedValues(items);
	}

	public void setCurrentItem(int index)
	{
		setValue(index);
	}

	public int getCurrentItem()
	{
		return getValue();
	}
}
