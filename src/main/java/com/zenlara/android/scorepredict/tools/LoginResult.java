/*
 * Pairs a single value of type T with an ErrorCode.
 */
package com.zenlara.android.scorepredict.tools;

public class LoginResult<T>
{
	public T data;
	public ErrorCode error;

	public LoginResult(T data, ErrorCode error)
	{
		this.data = data;
		this.error = error;
	}
}
