/*
 * Pairs a list of items with the ErrorCode of the call that produced it.
 */
package com.zenlara.android.scorepredict.tools;

import java.util.ArrayList;

public class ListResult<T>
{
	public ArrayList<T> data;
	public ErrorCode error;

	public ListResult(ArrayList<T> data, ErrorCode error)
	{
		this.data = data;
		this.error = error;
	}
}
