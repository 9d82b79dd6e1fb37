package com.zenlara.android.scorepredict.tools;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock: sendWakefulWork takes the lock
 * before the service starts, and it is released once doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService
{
	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name)
	{
		super(name);
	}

	private static synchronized PowerManager.WakeLock getLock(Context context)
	{
		if (lock == null)
		{
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "scorepredict:wakeful");
		}
		return lock;
	}

	public static void sendWakefulWork(Context context, Class<?> service)
	{
		getLock(context).acquire();
		context.startService(new Intent(context, service));
	}

	protected abstract void doWakefulWork(Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		}
		finally
		{
			PowerManager.WakeLock wakeLock = getLock(this);
			if (wakeLock.isHeld())
				wakeLock.release();
		}
	}
}
