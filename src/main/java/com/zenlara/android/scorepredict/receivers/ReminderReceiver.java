/*
 * Receives the repeating reminder alarm that ReminderService.scheduleReminder points at this
 * class, and for any broadcast logs the event and hands the checks back to ReminderService as
 * wakeful work.
 */
package com.zenlara.android.scorepredict.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlara.android.scorepredict.services.ReminderService;
import com.zenlara.android.scorepredict.tools.WakefulIntentService;
import com.zenlara.android.scorepredict.tools.Tools;

public class ReminderReceiver extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		startReminderService(context);
	}
	
	protected void startReminderService(Context context)
	{
		Tools.saveLogEntry(context, "ReminderReceiver", "loadReminderService");
		WakefulIntentService.sendWakefulWork(context, ReminderService.class);
	}
}
