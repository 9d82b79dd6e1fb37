/*
 * Outcome codes; ApiClient.send gives NoError for any HTTP answer and NetworkIssue when none
 * arrives.
 */
package com.zenlara.android.scorepredict.tools;

public enum ErrorCode
{
	NoError,
	DataParseError,
	NetworkIssue,
	NoData,
	GeneralError
}
