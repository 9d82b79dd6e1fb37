/*
 * Starts live score work on any broadcast it receives, but only while the user's live score
 * setting is on; each start is logged first.
 */
package com.zenlara.android.scorepredict.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenlara.android.scorepredict.services.LiveScoreService;
import com.zenlara.android.scorepredict.tools.WakefulIntentService;
import com.zenlara.android.scorepredict.tools.Tools;

public class LiveScoreReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		// Same key and false default as the boot receiver, so both follow one switch.
		Boolean runService = s.getBoolean("runlivescoreservice", false);
		
		if (runService)
			startLiveScoreService(context);
	}
	
	protected void startLiveScoreService(Context context)
	{
		Tools.saveLogEntry(context, "LiveScoreReceiver", "loadLiveScoreService");
		WakefulIntentService.sendWakefulWork(context, LiveScoreService.class);
	}
}
