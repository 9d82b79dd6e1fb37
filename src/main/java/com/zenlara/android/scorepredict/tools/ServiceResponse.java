/*
 * Passes response and error to BaseResponse with an empty third argument, keeping message
 * separately.
 */
package com.zenlara.android.scorepredict.tools;

public class ServiceResponse extends BaseResponse
{
	public String message;
	
	public ServiceResponse(String response, ErrorCode error, String message)
	{
		super(response, error, "");
		
		this.message = message;
	}
}
