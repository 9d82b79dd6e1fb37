/*
 * On boot completion, starts reminder work, sets the daily reminder alarm again, and starts live
 * score work if the user enabled it. Broadcasts with any other action are ignored.
 */
package com.zenlara.android.scorepredict.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenlara.android.scorepredict.services.LiveScoreService;
import com.zenlara.android.scorepredict.services.ReminderService;
import com.zenlara.android.scorepredict.tools.WakefulIntentService;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			startReminderService(context);
			
			SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing setting reads as false.
			Boolean runService = s.getBoolean("runlivescoreservice", false);
			
			if (runService)
				startLiveScoreService(context);
		}
	}
	
	protected void startReminderService(Context context)
	{
		WakefulIntentService.sendWakefulWork(context, ReminderService.class);
		
		// A reboot clears alarms, so the daily reminder is set again here; true also runs a check
		// straight away.
		ReminderService rs = new ReminderService();
		rs.scheduleReminder(context, true);
	}
	
	protected void startLiveScoreService(Context context)
	{
		WakefulIntentService.sendWakefulWork(context, LiveScoreService.class);
	}
}
