/*
 * Drives the app's background work through Robolectric, which only records the services the app
 * starts. Each test signs in a user from the stub server's data and sets preferences, then fires a
 * broadcast or an alarm's PendingIntent; runStartedService creates and starts the recorded service
 * by hand. Assertions then read posted notifications, scheduled alarms, spoken text and the
 * database. Because the work runs on other threads, await spins the main looper until the expected
 * notification or server record appears.
 */
package com.zenlara.android.scorepredict;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenlara.android.scorepredict.model.DatedText;
import com.zenlara.android.scorepredict.model.LeagueTable;
import com.zenlara.android.scorepredict.model.TeamResult;
import com.zenlara.android.scorepredict.model.UserMessage;
import com.zenlara.android.scorepredict.receivers.ReminderReceiver;
import com.zenlara.android.scorepredict.services.LiveScoreService;
import com.zenlara.android.scorepredict.services.ReminderService;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Issue 10: the daily reminder, the start after a reboot, the live-score watcher and the error reports, run as
// Android runs them (Robolectric records the services the app starts; the test starts them as Android would).
public class BackgroundTest extends AppTestCase
{
	private NotificationManager notifications()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private AlarmManager alarms()
	{
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	private String text(int notificationId)
	{
		// Returns null while no notification with that id is posted, so await conditions can poll
		// for it.
		Notification notification = shadowOf(notifications()).getNotification(notificationId);
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private String title(int notificationId)
	{
		// Unlike text, this expects the notification to exist already.
		return shadowOf(notifications()).getNotification(notificationId).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private Intent tapped(int notificationId)
	{
		// The intent stored in the notification's content PendingIntent, i.e. what a tap would
		// launch.
		return shadowOf(shadowOf(notifications()).getNotification(notificationId).contentIntent).getSavedIntent();
	}

	private SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	// The next service the app started, which Robolectric only records: created and started as Android does
	private <T extends Service> ServiceController<T> runStartedService(Class<T> type)
	{
		// Idling first lets receivers queued on the main looper run and start their service before
		// the record is read.
		ShadowLooper.idleMainLooper();
		Intent work = shadowOf(app).getNextStartedService();
		// Fails if the next recorded start is another service, so calls must follow the order in
		// which the app starts services.
		assertEquals(type.getName(), work.getComponent().getClassName());
		// No flags and start id 1, as for a service's first start.
		return Robolectric.buildService(type, work).create().startCommand(0, 1);
	}

	// The daily alarm goes off: the intent ReminderService.scheduleReminder sets it with
	private void dailyAlarm() throws Exception
	{
		// Recreates the broadcast PendingIntent with request code 0 and no flags; sending it fires
		// ReminderReceiver as the alarm would, and that receiver is expected to start
		// ReminderService.
		PendingIntent.getBroadcast(app, 0, new Intent(app, ReminderReceiver.class), 0).send();
		runStartedService(ReminderService.class);
	}

	@Test
	public void bootRearmsDailyReminderAndStartsLiveScoreService() throws Exception
	{
		signIn(1, "alice1", "alice1pw", 8);
		// With live scores switched on, the boot receiver must start the watcher as well as
		// rearming the reminder.
		prefs().edit().putBoolean("runlivescoreservice", true).commit();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the looper delivers the boot broadcast to the app's receiver.
		ShadowLooper.idleMainLooper();

		ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Calendar at = new GregorianCalendar();
		at.setTimeInMillis(alarm.triggerAtTime);
		// Together with the check below, the alarm's first trigger is the next 09:00 still ahead,
		// either today's or tomorrow's, and never one a full day later.
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		assertTrue(alarm.triggerAtTime - System.currentTimeMillis() < AlarmManager.INTERVAL_DAY);
		// getNextStartedService consumes the records in order: the reminder service first, then
		// the watcher.
		assertEquals(ReminderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(LiveScoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// henry8 is in the cup's second round against carol3, and has one match to predict within two days
	@Test
	public void dailyReminderSyncsAndNotifiesUnpredictedMatchesNewMonthAndCupDraw() throws Exception
	{
		signIn(8, "henry8", "henry8pw", 6);
		Calendar lastMonth = new GregorianCalendar();
		lastMonth.add(Calendar.MONTH, -1);
		// Stores lastupdate a month back in the format the app reads, so the run sees a new month;
		// if the current month index is m, it is m-1 before the run and must be m afterwards.
		prefs().edit().putString("lastupdate", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(lastMonth.getTime())).commit();

		dailyAlarm();
		// Three notifications post from background work: 437385 for the cup draw, 1 for the
		// unpredicted count, 34876284 for the new month.
		await(() -> text(437385) != null && text(1) != null && text(34876284) != null);

		DataHelper db = DataHelper.getInstance(app);
		// The sync saves the whole month: the database holds as many matches as the service
		// reports for the month.
		assertEquals(WebInterface.getMonthMatches(app).data.size(), db.getMatches().size());
		// Round 2 stored here goes with the Semi-final wording checked in the cup notification
		// below.
		assertEquals(2, db.getCupDraws(0).get(0).round);
		assertEquals(new GregorianCalendar().get(Calendar.MONTH), Tools.getLastUpdate(app).get(Calendar.MONTH));
		assertEquals("You have 1 matches to predict in the next 2 days.", text(1));
		assertEquals(app.getString(R.string.NewMonth), text(34876284));
		assertTrue(Tools.isStillRefresh(app));
		// The pattern accepts any two-digit day and any month word, so the assertion holds
		// whenever the round starts.
		assertTrue(text(437385), text(437385).matches("Cup Semi-final: you play carol3, starting \\d\\d \\S+\\."));
		// Taps carry a data string naming the screen to open: CUP for the draw, UNPREDICTED for
		// the reminder.
		assertEquals("CUP", tapped(437385).getDataString());
		assertEquals("UNPREDICTED", tapped(1).getDataString());
	}

	// No reminder days set: the next day's matches are counted, henry8's one being Barcelona - Atlético Madrid
	@Test
	public void dailyReminderWithNoDaysSetCountsTheNextDay() throws Exception
	{
		signIn(8, "henry8", "henry8pw", 6);
		// A reminderdays value of "0" means no days chosen; the count then covers one day, as the
		// expected text shows.
		prefs().edit().putString("reminderdays", "0").commit();

		dailyAlarm();
		await(() -> text(1) != null);
		assertEquals("You have 1 matches to predict in the next 1 days.", text(1));
	}

	// alice1 is out of the cup and sixth in her league: the first check has no position to compare with
	@Test
	public void leaguePositionNotifiedWhenItChanges() throws Exception
	{
		signIn(1, "alice1", "alice1pw", 8);
		// Seven days ahead, so notification 1 is posted and await has something to wait on.
		prefs().edit().putString("reminderdays", "7").commit();

		dailyAlarm();
		await(() -> text(1) != null);
		// Absence cannot be awaited: the sleep gives a position notification 500 ms to appear
		// before checking that none did.
		Thread.sleep(500);
		assertNull(text(437384));

		// the table as yesterday's check stored it, with alice1 ninth
		LeagueTable table = WebInterface.getLeagueTable(app).data;
		// Captured before the edit; the server's table puts user 1 sixth.
		int place = table.getPosition(1);
		for (TeamResult row : table.getEntries())
			if (row.userId == 1)
				row.position = 9;
		DataHelper db = DataHelper.getInstance(app);
		// The matches and cup draws are saved back unchanged and messages left empty, so only the
		// table differs from the first run.
		db.saveData(table, db.getMatches(), new ArrayList<UserMessage>(), db.getCupDraws(0));
		// Clears the first run's notifications, so whatever the second run posts is new.
		notifications().cancelAll();

		dailyAlarm();
		await(() -> text(437384) != null);
		assertEquals(6, place);
		assertEquals("You moved up to 6th place in your league.", text(437384));
		assertEquals("LEAGUE", tapped(437384).getDataString());
	}

	// The watcher's mode lasts while the process does: each test starts as a fresh process would
	private static void freshWatcher() throws Exception
	{
		Field mode = LiveScoreService.class.getDeclaredField("currentMode");
		// A static field survives between tests in the same JVM, so it is reset to Live by
		// reflection.
		mode.setAccessible(true);
		mode.set(null, WebInterface.FixtureType.Live);
	}

	// A match as the previous check saved it
	private static String saved(int minutesAgo, String kickoff, String home, String away, int homeScore, int awayScore, boolean live, String competition, int key)
	{
		// One line per match, separated by |: a save time minutesAgo in the past, kickoff text,
		// teams, scores, a false flag, the live flag, a link path, the competition and a key; the
		// key is the notification id asserted later (11 to 14), and 60000L keeps the product a
		// long.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - minutesAgo * 60000L))
				+ "|" + kickoff + "|" + home + "|" + away + "|" + homeScore + "|" + awayScore + "|false|" + live + "|/match/x/|" + competition + "|" + key + "\n";
	}

	// The alarm the watcher set goes off
	private ServiceController<LiveScoreService> nextCheck() throws Exception
	{
		// getNextScheduledAlarm removes the alarm from the shadow's list, unlike
		// peekNextScheduledAlarm used for checks.
		ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		alarm.operation.send();
		return watcherCheck(runStartedService(LiveScoreService.class));
	}

	private ServiceController<LiveScoreService> watcherCheck(final ServiceController<LiveScoreService> service) throws Exception
	{
		// A check counts as done once the service has left the foreground and a next alarm is
		// scheduled.
		await(() -> shadowOf(service.get()).isForegroundStopped() && shadowOf(alarms()).peekNextScheduledAlarm() != null);
		// The watcher runs in the foreground under notification id 4.
		assertEquals(4, shadowOf(service.get()).getLastForegroundNotificationId());
		return service;
	}

	private static List<String> spoken()
	{
		// Spoken text of the most recent TextToSpeech instance the app created.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	// Saved at the last check: Everton 0-0 Leeds United in play, Brentford 1-1 Arsenal before the break,
	// Bayern Munich - Dortmund not begun, Inter Miami 2-0 New York City near the end
	@Test
	public void liveScoreWatcherNotifiesAndSpeaksChangesAndSchedulesNextCheck() throws Exception
	{
		freshWatcher();
		signIn(1, "alice1", "alice1pw", 8);
		DataHelper db = DataHelper.getInstance(app);
		// The stub's table, month matches, messages and cup draw go into the database before the
		// watcher's first check.
		db.saveData(WebInterface.getLeagueTable(app).data, WebInterface.getMonthMatches(app).data,
				WebInterface.getNewUserMessages(app, 0).data, WebInterface.getCupDraw(app, 0).data);
		// Followed teams, so their matches (keys 13 and 14) are reported too.
		db.insertCustomLiveTeam("Bayern Munich");
		db.insertCustomLiveTeam("Inter Miami");
		// Half-time alerts are on and speech hours run from 0 to 24, so speaking is allowed
		// whenever the test runs.
		prefs().edit().putBoolean("runlivescoreservice", true).putBoolean("livescorenotifyhalftime", true)
				.putString("speaknotificationsstart", "0").putString("speaknotificationsend", "24")
				.putString("livematches", saved(50, "44'", "Brentford", "Arsenal", 1, 1, true, "ENGLAND: Premier League", 12)
						+ saved(60, "50'", "Everton", "Leeds United", 0, 0, true, "ENGLAND: Premier League", 11)
						+ saved(30, "14:30", "Bayern Munich", "Dortmund", 0, 0, false, "GERMANY: Bundesliga", 13)
						+ saved(160, "88'", "Inter Miami", "New York City", 2, 0, true, "USA: MLS", 14)).commit();

		// Against the saved lines, match 11 went from 0-0 to a goal, match 12 reached half time at
		// 1-1, and match 13 began and now stands 0-1.
		watcherCheck(Robolectric.buildService(LiveScoreService.class, new Intent(app, LiveScoreService.class)).create().startCommand(0, 1));
		assertTrue(title(11).startsWith("Goal "));
		assertTrue(text(11).startsWith("Everton 1 - Leeds United "));
		// The link is the path the server reports now, not the /match/x/ stored in the saved line.
		assertEquals("/match/sp1010/", tapped(11).getStringExtra("link"));
		assertEquals("Halftime", title(12));
		assertEquals("Brentford 1 - Arsenal 1", text(12));
		assertEquals("Match Started", title(13));
		assertEquals("Bayern Munich 0 - Dortmund 1", text(13));
		// Zero is spoken as "nil"; the goal line is checked only by its start, since the rest of
		// it varies.
		assertTrue(spoken().toString(), spoken().contains("Half time score Brentford 1 Arsenal 1")
				&& spoken().contains("Match Started Bayern Munich nil Dortmund 1") && spoken().toString().contains("[Everton 1 Leeds United "));
		// Inter Miami has left the live list: a full check follows at once
		ScheduledAlarm recheck = shadowOf(alarms()).peekNextScheduledAlarm();
		// Within 60000 ms of now.
		assertTrue(recheck.triggerAtTime - System.currentTimeMillis() < 60000);

		nextCheck();
		// Match 14's final score comes from the full check that the early alarm triggered.
		assertEquals("Match Finished", title(14));
		assertEquals("Inter Miami 2 - New York City 0", text(14));
		assertTrue(spoken().toString(), spoken().contains("Final Score Inter Miami 2 New York City nil"));
		// matches still in play: the next check in the poll time
		long next = shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// The margin allows for time the test spends between scheduling and reading the alarm.
		assertTrue(next > 4 * 60000 && next <= 5 * 60000);
	}

	// Only Barcelona followed, and nothing of theirs in play: Barcelona - Atlético Madrid kicks off in 95 minutes
	@Test
	public void liveScoreWatcherAnnouncesLaterMatches() throws Exception
	{
		freshWatcher();
		// No user is signed in here; only the followed team and the live-score switch are set.
		DataHelper.getInstance(app).insertCustomLiveTeam("Barcelona");
		prefs().edit().putBoolean("runlivescoreservice", true).commit();

		watcherCheck(Robolectric.buildService(LiveScoreService.class, new Intent(app, LiveScoreService.class)).create().startCommand(0, 1));
		// The first check finds nothing of the team in play and posts no announcement under id 3.
		assertNull(text(3));
		nextCheck();

		// The later match is announced on the check that the first one's alarm triggers.
		assertTrue(title(3), title(3).startsWith("Matches start "));
		assertEquals("Barcelona vs. Atlético Madrid", text(3));
		// The alarm falls one minute after kickoff, so removing 60000 ms leaves the time until
		// kickoff, about 95 minutes, within 85 to 96 to allow for timing.
		long kickoff = shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime - 60000 - System.currentTimeMillis();
		assertTrue(kickoff > 85 * 60000 && kickoff <= 96 * 60000);
	}

	@Test
	public void errorReportsReachTheServiceAndTheLocalLog() throws Exception
	{
		signIn(1, "alice1", "alice1pw", 8);
		// One report through each path: logThrowable is checked at the service, saveLogEntry in
		// the local log.
		Tools.logThrowable(app, "BackgroundTest.report", new IllegalStateException("broken"));
		Tools.saveLogEntry(app, "BackgroundTest", "logged");

		// The server records each report as a header and a stack trace, [0] and [1].
		await(() -> !server.loggedErrors.isEmpty());
		String[] report = server.loggedErrors.get(0);
		// The header starts with the user id line ending in CRLF, and holds the tag after "SP - ".
		assertTrue(report[0], report[0].startsWith("UserID=1\r\n") && report[0].contains("SP - BackgroundTest.report"));
		assertTrue(report[1].startsWith("java.lang.IllegalStateException: broken\n"));
		DatedText entry = DataHelper.getInstance(app).getLogs().get(0);
		// The local log keeps the tag as title and the message as text.
		assertEquals("BackgroundTest logged", entry.title + " " + entry.text);
	}
}
