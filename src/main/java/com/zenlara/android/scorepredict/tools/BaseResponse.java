/*
 * Carries a reply body, its ErrorCode and an error text; ApiClient puts the HTTP status message
 * there, or the exception text.
 */
package com.zenlara.android.scorepredict.tools;

public class BaseResponse
{
	public String body;
	public ErrorCode code;
	public String error;

	public BaseResponse(String body, ErrorCode code, String error)
	{
		this.body = body;
		this.code = code;
		this.error = error;
	}
}
