/*
 * Runs the app's daily background check: it downloads the league table, month matches, new user
 * messages and cup draw, saves them, and raises notifications for missing predictions, a new
 * month, a change of league place and cup news. scheduleReminder arms a repeating 09:00 alarm that
 * broadcasts to ReminderReceiver, which sends work back here, and doWakefulWork then calls
 * runChecks and waits for its thread. runChecks does the network and database work on a new
 * thread, compares state read before the download with state after it, and passes the differences
 * to showNotifications. Cup text comes from comparing stored and downloaded draws in
 * buildCupMessage.
 */
package com.zenlara.android.scorepredict.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormMatchDetails;
import com.zenlara.android.scorepredict.model.CupDraw;
import com.zenlara.android.scorepredict.model.LeagueTable;
import com.zenlara.android.scorepredict.receivers.ReminderReceiver;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.OrdinalHelper;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WakefulIntentService;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ReminderService extends WakefulIntentService
{
	// ///////////////// Variables
	private static long reminderIntervalMillis = AlarmManager.INTERVAL_DAY; // Daily
	private static boolean reminderEnabled = false;

	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
	/**
	 * Formats cup tie dates, e.g. "07 Mar" in an English locale. SimpleDateFormat is not
	 * thread-safe, so calls on it are synchronized on it.
	 */
	private static SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
	
	// ///////////////// Service Info
	
	public ReminderService() 
	{
		super("RS");
	}
	
	// ///////////////// Service Events
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// START_STICKY asks Android to recreate the service if its process is killed after it was
		// started.
		return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
    	// Clients cannot bind; all work arrives as start requests.
    	return null;
    }
	
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
	// ///////////////// Service Actions
	
	public void scheduleReminder(Context context, boolean runImmediately)
	{
		// Runs a check straight away when asked, then replaces any existing alarm with one at the
		// next 09:00 that repeats daily.
		Tools.saveLogEntry(context, "ReminderService", "schedule()");
		
		if (runImmediately)
			runChecks(context);
		
		Intent reminder = reminderIntent(context);
		// The same ReminderReceiver intent with request code 0 gives an equal PendingIntent on
		// every call, so the cancel below removes the alarm set by an earlier call before a new
		// one is set.
		PendingIntent piReminder = PendingIntent.getBroadcast(context, 0, reminder, 0);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(piReminder);
		// RTC_WAKEUP uses wall-clock time and wakes the device; the first run is the next 09:00,
		// then every INTERVAL_DAY milliseconds. E.g. called at 10:15, it fires tomorrow at 09:00
		// and each day after.
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextReminderTime().getTime().getTime(), reminderIntervalMillis, piReminder);
	}
	
	
	@Override
	protected void doWakefulWork(Intent intent)
	{
		Tools.saveLogEntry(getApplicationContext(), "ReminderService", "doWakefulWork()");
		Thread checks = runChecks(getApplicationContext());
		
		// The wake lock is released when this returns, so wait for the download and save.
		try
		{
			// Null means the database was not available and no thread was started.
			if (checks != null)
				checks.join();
		}
		catch (InterruptedException ex)
		{
			// Restores the interrupt flag for the caller; the download thread itself keeps
			// running.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Before 09:00 gives today 09:00:00, from 09:00 on gives tomorrow. E.g. 08:30 gives today
	 * 09:00, and 09:45 or 10:15 gives tomorrow 09:00. Milliseconds are kept.
	 */
	private GregorianCalendar nextReminderTime()
	{
		GregorianCalendar t = new GregorianCalendar();
		
		if (t.get(Calendar.HOUR_OF_DAY) >= 9)
			t.add(Calendar.DATE, 1);
			
		t.set(Calendar.HOUR_OF_DAY, 9);
		t.set(Calendar.MINUTE, 0);
		t.set(Calendar.SECOND, 0);
			
		return t;
	}
	
	/**
	 * Returns null at once if the database is not available. Otherwise the download, save and
	 * notifications all run on a new thread, returned once started, so the caller returns before
	 * any network work.
	 */
	public Thread runChecks(Context context)
	{
		Tools.saveLogEntry(context, "ReminderService", "runChecks - Starting Reminder Service");
		
		DataHelper db = DataHelper.getInstance(context);
		
		if (!db.Available)
		{
			Tools.saveLogEntry(context, "ReminderService", "runChecks - DB not ready");
			return null;
		}
		
		// Only logged; it does not decide whether data is downloaded.
		int matchesNeedingUpdating = db.getMatchesNeedingUpdateCount();
		Tools.saveLogEntry(context, "ReminderService", "runChecks - Matched Needing Updating : " + String.valueOf(matchesNeedingUpdating));
		
		Calendar currentTime = new GregorianCalendar();
		Calendar lastUpdateTime = Tools.getLastUpdate(context);
		
		Tools.saveLogEntry(context, "ReminderService", "runChecks - Look at downloading data");

		Calendar nextLoadTime = new GregorianCalendar();
		nextLoadTime.setTime(lastUpdateTime.getTime());
		nextLoadTime.add(Calendar.DATE, 1);
		nextLoadTime.set(Calendar.HOUR_OF_DAY, 0);
		nextLoadTime.set(Calendar.MINUTE, 0);
		nextLoadTime.set(Calendar.SECOND, 0);
		
		Tools.saveLogEntry(context, "ReminderService", "runChecks - Shall we download data : " +
				"currentTime = " + currentTime.getTime().toString() +
				"\r\nLast Update Time : " + lastUpdateTime.getTime().toString());
		
		// The data is downloaded on every check
		Tools.saveLogEntry(context, "ReminderService", "runChecks - Download data");
		
		// The anonymous Runnable reads the context through this final copy.
		final Context c = context;
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				
				Tools.saveLogEntry(c, "ReminderService", "runChecks - Starting download of data");
				
				// Get Refresh Data
				int lastRead;
				
				DataHelper db = DataHelper.getInstance(c);
				lastRead = db.getLastUserMessageId();
				
				// The user's reminder window in days; notifyUnpredicted falls back to one day when
				// it is 0 or less.
				int reminderDays = Tools.getReminderDays(c);
				
				LoginResult<LeagueTable> result = WebInterface.getLeagueTable(c);
				
				// Read before downloading so they hold a value if the download fails; both are
				// read again after a save.
				int unpredicted = db.getMissingPredictionCount(reminderDays);
				int unpredictedToday = db.getMissingPredictionCount(1);

				// Position in the stored table before saving. userPlace stays equal to it unless
				// the full download succeeds, so a failed download never reports a move.
				int pastUserPlace = db.getTeamPosition(Tools.getUserId(c));
				int userPlace = pastUserPlace;
				// Read before setLastUpdate runs below, so showNotifications can compare the month
				// of the previous save with now.
				Calendar pastLastLeagueCheck = Tools.getLastUpdate(c);
				
				ListResult months = null;
				ListResult newMessages = null;
				ListResult cups = null;
				ArrayList<CupDraw> pastCups = null;
				
				String cupMsg = null;
				
				// Download Data
				if (result.error == ErrorCode.NoError)
				{
					// Each download runs only if the one before it succeeded, and nothing is saved
					// unless all four succeed; a failure at any step leaves cupMsg null and the
					// counts and place from before.
					months = WebInterface.getMonthMatches(c);
					
					if (months.error == ErrorCode.NoError)
					{
						newMessages = WebInterface.getNewUserMessages(c, lastRead);
						
						if (newMessages.error == ErrorCode.NoError)
						{
							cups = WebInterface.getCupDraw(c, 0);
							
							if (cups.error == ErrorCode.NoError)
							{
								// Stored draws are read before saveData writes the new ones, so
								// buildCupMessage compares old against new.
								pastCups = db.getCupDraws(0);
								cupMsg = buildCupMessage(c, cups.data, pastCups);
							
								Tools.saveLogEntry(c, "ReminderService", "runChecks - Data downloaded successfully");
								
								Tools.saveLogEntry(c, "ReminderService", "runChecks - Saving Data");
								
								// The cup message was already built above, so it is shown even if
								// this save fails.
								if (db.saveData(result.data, months.data, newMessages.data, cups.data))
								{
									Tools.saveLogEntry(c, "ReminderService", "runChecks - Saving Worked");
									
									// currentTime was taken when runChecks began, so the stored
									// update time is the start of the check, not its end.
									Tools.setLastUpdate(c, currentTime);
									
									// Only a download that brought at least one message moves this
									// timestamp.
									if (newMessages.data.size() > 0)
										Tools.setLastUpdateNewMessages(c);
									
									Tools.saveLogEntry(c, "ReminderService", "runChecks - Save committed");
								}
								else
									Tools.saveLogEntry(c, "ReminderService", "runChecks - Saving Data failed");
								
								// Counted again even if the save failed, from whatever the
								// database then holds.
								unpredicted = db.getMissingPredictionCount(reminderDays);
								unpredictedToday = db.getMissingPredictionCount(1);
								
								// Taken from the downloaded table rather than the database, so it
								// follows the download even when the save failed.
								if (result.data != null)
									userPlace = result.data.getPosition(Tools.getUserId(c));
							}
						}
					}
				}

				boolean showUserPlace = false;
				boolean goingUp = false;
				
				// A smaller number is a better place, so a drop in the number counts as going up.
				// A stored position of 0 means no table was stored yet, so there is nothing to compare.
				if (pastUserPlace != 0 && userPlace != pastUserPlace)
				{
					showUserPlace = true;
					
					// E.g. a move from 5th to 3rd sets goingUp; 5th to 7th leaves it false.
					if (userPlace < pastUserPlace)
						goingUp = true;
					
					Tools.saveLogEntry(c, "ReminderService", "New League Position " + String.valueOf(userPlace));
				}
				
				// Called even after a failed download, so missing-prediction reminders still use
				// the stored counts.
				showNotifications(c, pastLastLeagueCheck, unpredicted, unpredictedToday, showUserPlace, userPlace, goingUp, cupMsg);
			}
		});
		
		// Returned so doWakefulWork can join it; scheduleReminder ignores it and returns without
		// waiting.
		t.setName("Download Data");
		t.start();
		return t;
	}

	/**
	 * Builds the cup text for the user from the downloaded draws (current) and the stored ones
	 * (old), or null when nothing is new. A draw message needs the highest round to have changed
	 * and the user to be in it; a result message needs the user's tie at that round in both lists.
	 */
	private String buildCupMessage(Context c, ArrayList<CupDraw> current, ArrayList<CupDraw> old)
	{
		int userId = Tools.getUserId(c);
		
		int currentLevel = 0;
		int oldLevel = 0;
		
		// Highest round in each list; an empty list leaves 0.
		for (CupDraw cd : current)
		{
			if (cd.round > currentLevel)
				currentLevel = cd.round;
		}
		
		for (CupDraw cd : old)
		{
			if (cd.round > oldLevel)
				oldLevel = cd.round;
		}
		
		String newDraw = null;
		String playResult = null;
		
		CupDraw tiedUpCD = null;
		int tiedUpCount = 0;
		
		// Counts every tie in the top round and keeps the last one that includes the user.
		for (CupDraw cd : current)
		{
			if (cd.round == currentLevel)
			{
				if (cd.homeUid == userId || cd.awayUid == userId)
					tiedUpCD = cd;
	
				tiedUpCount++;
			}
		}

		CupDraw oldTiedUpCD = null;
		
		// Finds the user's stored tie in the same round as the new top round.
		for (CupDraw cd : old)
		{
			if (cd.round == currentLevel && (cd.homeUid == userId || cd.awayUid == userId))
				oldTiedUpCD = cd;
		}
		
		// Output Message
		if (currentLevel != oldLevel && tiedUpCD != null)
		{
			String roundString = c.getString(R.string.RoundOf) + " ";
			
			// The number of ties names the round: 1 is the final, 2 the semi-final, 4 the
			// quarter-final, others Round of twice the count, e.g. 8 ties gives Round of 16.
			if (tiedUpCount == 1)
				roundString = c.getString(R.string.Final);
			else if (tiedUpCount == 2)
				roundString = c.getString(R.string.SemiFinal);
			else if (tiedUpCount == 4)
				roundString = c.getString(R.string.QuarterFinal);
			else
				roundString += (tiedUpCount * 2);
			
			newDraw = c.getString(R.string.cup_draw);
			
			if (tiedUpCD.homeUid == userId)
			{
				// A "BYE" opponent name switches to the bye text instead of naming an opponent.
				if (tiedUpCD.awayUserName.equals("BYE"))
					newDraw = c.getString(R.string.cup_bye);
				else
					newDraw = newDraw.replace("[AGAINST]", tiedUpCD.awayUserName);
			}
			else
			{
				if (tiedUpCD.homeUserName.equals("BYE"))
					newDraw = c.getString(R.string.cup_bye);
				else
					newDraw = newDraw.replace("[AGAINST]", tiedUpCD.homeUserName);
			}
			
			// [ROUND] and [DATE] are filled in whichever text was chosen.
			newDraw = newDraw.replace("[ROUND]", roundString);
			
			synchronized (dayMonthFormat)
			{
				newDraw = newDraw.replace("[DATE]", dayMonthFormat.format(tiedUpCD.startDate));
			}
		}
		
		if (tiedUpCD != null && oldTiedUpCD != null)
		{
			// remainingMatches dropping to 0 from above 0 means the tie just ended; winner decides
			// win or loss. [HSCORE] and [ASCORE] are always home then away.
			if (tiedUpCD.remainingMatches == 0 && oldTiedUpCD.remainingMatches > 0)
			{
				// Finished
				if (tiedUpCD.winner == userId)
				{
					// Won
					if (tiedUpCD.homeUid == userId)
						playResult = c.getString(R.string.cup_draw_win).replace("[AGAINST]", tiedUpCD.awayUserName).replace("[HSCORE]", String.valueOf(tiedUpCD.homePts)).replace("[ASCORE]", String.valueOf(tiedUpCD.awayPts));
					else
						playResult = c.getString(R.string.cup_draw_win).replace("[AGAINST]", tiedUpCD.homeUserName).replace("[HSCORE]", String.valueOf(tiedUpCD.homePts)).replace("[ASCORE]", String.valueOf(tiedUpCD.awayPts));
				}
				else
				{
					// Lose
					if (tiedUpCD.homeUid == userId)
						playResult = c.getString(R.string.cup_draw_lose).replace("[AGAINST]", tiedUpCD.awayUserName).replace("[HSCORE]", String.valueOf(tiedUpCD.homePts)).replace("[ASCORE]", String.valueOf(tiedUpCD.awayPts));
					else
						playResult = c.getString(R.string.cup_draw_lose).replace("[AGAINST]", tiedUpCD.homeUserName).replace("[HSCORE]", String.valueOf(tiedUpCD.homePts)).replace("[ASCORE]", String.valueOf(tiedUpCD.awayPts));
				}
			}
			else if (tiedUpCD.remainingMatches != oldTiedUpCD.remainingMatches)
			{
				// Live Update
				if (tiedUpCD.playedMatches > 0)
				{
					// With matches still to play, winner picks the winning or losing text, and
					// [GAMES] gets the number remaining; with no played matches no live text is
					// built.
					if (tiedUpCD.winner == userId)
						playResult = c.getString(R.string.cup_draw_winning).replace("[HSCORE]", String.valueOf(tiedUpCD.homePts)).replace("[ASCORE]", String.valueOf(tiedUpCD.awayPts)).replace("[GAMES]", String.valueOf(tiedUpCD.remainingMatches));
					if (tiedUpCD.winner != userId)
						playResult = c.getString(R.string.cup_draw_losing).replace("[HSCORE]", String.valueOf(tiedUpCD.homePts)).replace("[ASCORE]", String.valueOf(tiedUpCD.awayPts)).replace("[GAMES]", String.valueOf(tiedUpCD.remainingMatches));
					
					// E.g. 2 remaining gives the plural word, 1 the singular.
					if (tiedUpCD.remainingMatches > 1)
						playResult = playResult.replace("[MATCHES]", c.getString(R.string.c_Matches));
					else
						playResult = playResult.replace("[MATCHES]", c.getString(R.string.c_Match));
				}
				else
					playResult = null;
			}
		}
		
		String result = null;
		
		// Both texts are joined with CRLF, draw first; either one alone is returned as is, and
		// null when neither was built.
		if (playResult != null)
		{
			if (newDraw == null)
				result = playResult;
			else
				result = newDraw + "\r\n" + playResult;
		}
		else
			result = newDraw;
		
		return result;
	}
	
	
	
	/**
	 * Always checks missing predictions first, then shows either the new-month notice or the
	 * league move, never both, and finally any cup message.
	 */
	private void showNotifications(Context c, Calendar lastLeagueCheck, int unpredicted, int unpredictedToday, boolean showUserPlace, int userPlace, boolean goingUp, String cupMsg)
	{
		Calendar newLastLeagueCheck = new GregorianCalendar();

		notifyUnpredicted(c, unpredicted, unpredictedToday, Tools.getReminderDays(c));
		
		// Only the month field is compared, so any check in a different calendar month from the
		// previous save gives the new-month notice.
		if (newLastLeagueCheck.get(Calendar.MONTH) != lastLeagueCheck.get(Calendar.MONTH))
		{
			String message = c.getResources().getString(R.string.NewMonth);	
			String contentTitle = c.getResources().getString(R.string.app_name);
			int icon = R.drawable.ic_warning;
			
			Tools.setStillRefresh(c, true);
			
			// Shares the "UNPREDICTED" data tag with the missing-prediction notice but uses
			// another id.
			buildNotification(c, 34876284, icon, message, contentTitle, true, null, "UNPREDICTED");
		}
		else
		{
			// A place of -1 is never announced.
			if (showUserPlace && userPlace != -1)
			{
				String contentTitle = c.getResources().getString(R.string.app_name);
				String message;
				int icon;
				
				if (goingUp)
				{
					icon = R.drawable.ic_up;
					message = c.getResources().getString(R.string.ChangeLeaguePositionUpTo).replace("{pos}", String.valueOf(userPlace)).replace("[ORD]", OrdinalHelper.getSuffix(userPlace));
				}
				else
				{
					icon = R.drawable.ic_down;
					message = c.getResources().getString(R.string.ChangeLeaguePositionDownTo).replace("{pos}", String.valueOf(userPlace)).replace("[ORD]", OrdinalHelper.getSuffix(userPlace));
				}
					
				
				buildNotification(c, 437384, icon, message, contentTitle, true, null, "LEAGUE");
			}
		}

		if (cupMsg != null)
		{
			String contentTitle = c.getResources().getString(R.string.app_name);
			int icon = R.drawable.ic_cup;
			
			// Its own id, so it does not replace a league position message.
			buildNotification(c, 437385, icon, cupMsg, contentTitle, true, null, "CUP");
		}
	}

	/**
	 * With a positive window, reports the missing predictions in that many days; with 0 or less,
	 * only those for one day. E.g. window 3 with 5 missing fills 5 and 3; window 0 with 2 missing
	 * today fills 2 and 1. Nothing is shown when the chosen count is 0.
	 */
	private void notifyUnpredicted(Context c, int all, int one, int preferredDays)
	{
		if ((preferredDays > 0 ? all : one) > 0)
		{
			String message = (preferredDays > 0 ? 
					c.getResources().getString(R.string.YouHave).replace("[NUM]", String.valueOf(all)).replace("[DAYS]", String.valueOf(preferredDays)) :
					c.getResources().getString(R.string.YouHave).replace("[NUM]", String.valueOf(one)).replace("[DAYS]", "1")
				);	
			String contentTitle = c.getResources().getString(R.string.app_name);
			int icon = R.drawable.ic_warning;
			
			// Fixed id 1, the id this method always uses for this notice.
			buildNotification(c, 1, icon, message, contentTitle, true, null, "UNPREDICTED");
		}
	}

	/**
	 * Wraps Tools.makeNotification, passing notificationMessage in two argument places and the
	 * activity class to open.
	 */
	protected Notification buildNotification(Context context, int notificationId, int icon, String notificationMessage, String title, boolean homeView, String link, String data)
	{
    	// homeView true opens FormMainPage, false opens FormMatchDetails; every caller here
    	// passes true and a null link.
    	return Tools.makeNotification(context, true, notificationId, icon, notificationMessage, title, notificationMessage, data, null, true, (homeView ? FormMainPage.class : FormMatchDetails.class), link);
	}
	
	/**
	 * Explicit intent for ReminderReceiver; scheduleReminder wraps it in a broadcast PendingIntent
	 * for the alarm.
	 */
	protected Intent reminderIntent(Context context)
	{
		return new Intent(context, ReminderReceiver.class);
	}
}
