// Stand-in for Google Play services' connection result: only the members the app reads.
package com.google.android.gms.common;

public class ConnectionResult
{
	private final int errorCode;
	private final String errorMessage;

	public ConnectionResult(int errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
