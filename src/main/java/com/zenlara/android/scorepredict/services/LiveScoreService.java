/*
 * Runs one live-score check each time the service is woken: it loads the matches saved in shared
 * preferences, fetches fixtures from the web in the current mode, merges them, and raises spoken
 * and system notifications for followed teams on kickoff, goals, half time and full time. It then
 * chooses the next fetch mode and alarm time, prunes old entries and saves the list back.
 * doWakefulWork holds the order: prefs, the watched fixtures and the sorted team names are set up
 * before any merge or notification reads them. The matches list must stay in
 * LiveMatch.MatchKeyComparator order, because mergeMatches finds entries by binary search.
 * currentMode and pollMinutes are static, so they carry over between runs while the process lives.
 */
package com.zenlara.android.scorepredict.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormMatchDetails;
import com.zenlara.android.scorepredict.model.LiveMatch;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.receivers.LiveScoreReceiver;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WakefulIntentService;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class LiveScoreService extends WakefulIntentService {

	/**
	 * Live matches carried between runs. The list is saved right after a sort, so it loads back in
	 * comparator order, which the binary search in mergeMatches needs.
	 */
	private ArrayList<LiveMatch> matches;
	/**
	 * Fixtures from DataHelper.getRecentMatches, used by findMatchState to find a prediction for a
	 * live match.
	 */
	private ArrayList<Match> watchedMatches;
	/**
	 * Sorted in doWakefulWork so findMatchState can binary search it with trimmed, lowercased
	 * names; an entry is found only if it is stored in that form.
	 */
	private ArrayList<String> teamNames;
	private SharedPreferences prefs;
	/**
	 * Read from the "livescorepollfrequency" preference on each run, and used as the interval in
	 * minutes while a followed match is running.
	 */
	private static int pollMinutes = 5;

	private TextToSpeech tts = null;

	/**
	 * One pattern both writes and parses the date field of saved matches, so saveMatches and
	 * loadMatches must keep using the same format.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss", Locale.getDefault());

	/**
	 * The fetch mode for the next run; scheduleNextCheck sets it and doWakefulWork passes it to
	 * WebInterface.fetchFixtures.
	 */
	private static WebInterface.FixtureType currentMode = WebInterface.FixtureType.Live;

	public LiveScoreService() {
		super("LS");

	}

	/**
	 * Returns START_STICKY, so the system may restart the service after killing it; the base class
	 * call keeps the wakeful handling.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Tools.saveLogEntry(this, "LiveScoreService", "onStartCommand");
		try {
			// The first start creates the engine, which onDestroy releases. speak does nothing while
			// tts is null.
			if (tts == null)
				tts = new TextToSpeech(this, ttsInitListener);
		} catch (Exception e) {
		}
		return START_STICKY;
	}

	private void pruneMatches(boolean removeOldGames) {

		// Delete all Matches that kicked off more than three hours ago
		Calendar pruneafter = new GregorianCalendar();
		pruneafter.setTime(new Date());
		pruneafter.add(Calendar.HOUR, -3);
		for (int i = 0; i < matches.size(); i++) {
			if (removeOldGames) {
				if (matches.get(i).date.before(pruneafter)) {
					// Stepping i back after a removal keeps the element that moved into slot i
					// from being skipped.
					matches.remove(i);
					i--;
				}
			} else {
				// finished here means the match was seen in the latest fetch, since mergeMatches
				// sets it, so this branch drops matches the web no longer lists.
				if (!matches.get(i).finished) {
					matches.remove(i);
					i--;
				}
			}
		}

		// Sort remaining matches into Date/ Time order
		LiveMatch.MatchKeyComparator mc = new LiveMatch.MatchKeyComparator();
		// Sorting here restores comparator order for the next binary search.
		Collections.sort(matches, mc);

	}

	/**
	 * Folds a fresh fetch into matches: known entries are updated in place and may raise one
	 * notification; unknown ones are appended after the loop, so the list stays sorted while the
	 * binary search runs.
	 */
	private void mergeMatches(Context ctx, ArrayList<LiveMatch> fromweb) {
		// Create arraylist to populate from items we didn't find in the
		// collection
		ArrayList<LiveMatch> missing = new ArrayList<LiveMatch>();
		// Clears the seen flag on every stored match; only those found in this fetch get it back,
		// and scheduleNextCheck and pruneMatches(false) read it.
		for (LiveMatch match : matches)
			match.finished = false;

		// Merge Matches from web page with those we already have
		LiveMatch.MatchKeyComparator mc = new LiveMatch.MatchKeyComparator();
		for (LiveMatch match : fromweb) {
			boolean found = false;
			int index = Collections.binarySearch(matches, match, mc);
			if (index >= 0) {
				LiveMatch current = matches.get(index);
				found = true;
				// Only matches involving a followed team (state not -1) notify, and each update
				// picks at most one event. Example: stored live at 1-0 and fetched live at 1-1
				// gives a goal, while a live match fetched as not live gives a finish.
				int state = findMatchState(match);
				if (state != -1) {
					if (current.live
							&& match.live
							&& ((current.homeScore != match.homeScore) || (current.awayScore != match.awayScore))) {
						// The stored sortKey is copied before notifying because it becomes the
						// notification id, so every event for one match uses the same id.
						match.sortKey = current.sortKey;
						notifyGoal(ctx, match, state);
					} else if (current.live && !match.live) {
						match.sortKey = current.sortKey;
						notifyFinished(ctx, match, state);
					} else if (!current.live && match.live) {
						match.sortKey = current.sortKey;
						notifyStarted(ctx, match);
					} else if (!current.kickoff.trim().equals("HT")
							&& match.kickoff.trim().equals("HT")) {
						match.sortKey = current.sortKey;
						notifyHalfTime(ctx, match, state);
					}
				}
				// Only the changing fields are copied; the date and team names form the lookup key
				// and stay as they are.
				current.homeScore = match.homeScore;
				current.awayScore = match.awayScore;
				current.kickoff = match.kickoff;
				current.live = match.live;
				current.postponed = match.postponed;
				current.link = match.link;
				current.finished = true;
			}

			// We need to set flag if not found
			if (!found) {
				// A followed match seen for the first time while already live still gets a start
				// notification; it keeps its own sortKey.
				if ((findMatchState(match) != -1) && (match.live))
					notifyStarted(ctx, match);
				match.finished = true;
				missing.add(match);
			}
		}

		// Add Missing to Matches
		for (LiveMatch missed : missing) {
			// Appended only after the loop so the search above never runs on an unsorted list; the
			// sort below puts them in place.
			matches.add(missed);
		}

		// Resort Matches
		Collections.sort(matches, mc);

	}

	// Determine what processing is needed right now and set alarm
	private int scheduleNextCheck(Context ctx) {

		// Classifies followed matches: live and not seen in this fetch sets runningfinished; live
		// and seen sets running; a kickoff under ten minutes ago that is not yet live also counts
		// as running; a later kickoff sets future, keeping the earliest time and every match that
		// shares it.
		Tools.saveLogEntry(ctx, "LiveScoreService", "checkMatchesForStatus");
		// A far-future sentinel so that the first future kickoff found replaces it.
		Calendar startMatch = new GregorianCalendar(2099, 12, 31);
		ArrayList<LiveMatch> startMatches = new ArrayList<LiveMatch>();
		boolean runningfinished = false;
		boolean running = false;
		boolean future = false;
		GregorianCalendar now = new GregorianCalendar();
		GregorianCalendar tenMinutesAgo = new GregorianCalendar();
		tenMinutesAgo.setTimeInMillis(now.getTimeInMillis());
		tenMinutesAgo.add(Calendar.MINUTE, -10);
		for (LiveMatch match : matches) {
			if (findMatchState(match) != -1) {
				if (match.live) {
					if (!match.finished)
						runningfinished = true;
					else
						running = true;
				} else if (!match.postponed) {
					if (match.date.after(now)) {
						future = true;
						if (match.date.before(startMatch)) {
							startMatches.clear();
							startMatches.add(match);
							startMatch = (Calendar) match.date.clone();
						} else if (match.date.compareTo(startMatch) == 0) {
							startMatches.add(match);
						}
					} else {

						if (match.date.after(tenMinutesAgo))
							running = true;
					}
				}
			}
		}

		// The first branch switches to a Full fetch ten seconds from now when a stored live match
		// vanished while the mode was not already Full, or when a Live fetch shows nothing running
		// or upcoming. With the mode already Full, a vanished match falls through to the later
		// branches.
		if (((currentMode != WebInterface.FixtureType.Full)
				&& (runningfinished == true))
				|| ((currentMode == WebInterface.FixtureType.Live) && !running && !future)) {
			currentMode = WebInterface.FixtureType.Full;
			Long next = new Date().getTime() + (1000 * 10);
			Tools.saveLogEntry(ctx, "LiveScoreService",
					"Match finished - Recheck full:");
			scheduleAlarm(ctx, next);
		} else if (running) {
			currentMode = WebInterface.FixtureType.Live;
			// Polls every pollMinutes; the default 5 gives 300000 ms.
			Long next = new Date().getTime() + (60000 * pollMinutes);
			Tools.saveLogEntry(ctx, "LiveScoreService", "Match(es) Running");
			scheduleAlarm(ctx, next);
		} else if (future) {
			currentMode = WebInterface.FixtureType.Live;
			notifyMatchesLater(ctx, startMatch, startMatches);
			Tools.saveLogEntry(ctx, "LiveScoreService", "Future Match at : "
					+ timestampFormat.format(startMatch.getTime()));
			// The check runs one minute after the earliest kickoff, for example 15:01 for a 15:00
			// start.
			startMatch.add(Calendar.MINUTE, 1);
			Long next = startMatch.getTime().getTime();
			scheduleAlarm(ctx, next);
		} else {
			// With nothing to follow, the next check is 09:00 today if it is still before nine,
			// otherwise 09:00 the next day. Seconds are not reset, so a check made at 10:30:20 is
			// set for 09:00:20 tomorrow.
			currentMode = WebInterface.FixtureType.Tomorrow;
			Calendar tmrw = new GregorianCalendar();
			if (tmrw.get(Calendar.HOUR_OF_DAY) < 9) {
				tmrw.set(Calendar.HOUR_OF_DAY, 9);
				tmrw.set(Calendar.MINUTE, 0);
			} else {
				tmrw.add(Calendar.HOUR, 24);
				tmrw.set(Calendar.HOUR_OF_DAY, 9);
				tmrw.set(Calendar.MINUTE, 0);
			}
			scheduleAlarm(ctx, tmrw.getTimeInMillis());
		}
		// 1 tells doWakefulWork that a stored live match was missing from this fetch.
		if (runningfinished)
			return 1;
		else
			return 0;
	}

	@Override
	public void onDestroy() {
		try {
			// Releases the speech engine created in onStartCommand and clears the field so speak
			// stops using it.
			if (tts != null) {
				tts.shutdown();
				tts = null;
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * The same broadcast intent and request code 0 are used each time, so cancel removes any
	 * earlier alarm and only one check is pending. RTC_WAKEUP wakes the device at that wall-clock
	 * time.
	 */
	private void scheduleAlarm(Context ctx, long datetime) {
		Tools.saveLogEntry(ctx, "LiveScoreService",
				"scheduleAt : " + String.valueOf(datetime));
		Intent recieverintent = new Intent(ctx, LiveScoreReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
				recieverintent, 0);
		AlarmManager alarm = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent);
		Date nd = new Date(datetime);
		Tools.saveLogEntry(ctx, "LiveScoreService", "Check at: " + nd.toString());
		alarm.set(AlarmManager.RTC_WAKEUP, datetime, pendingIntent);

	}

	// Some enumerations that drive the notifications
	private enum NotificationType {
		/**
		 * The digit in the FS and WS values is the compareMatch result (0, 1, 3, 4 or 5) that
		 * iconFor turns into an icon; compareMatch has no result 2.
		 */
		App, Start, Goal, Whistle, FS0, FS1, FS3, FS4, FS5, WS0, WS1, WS3, WS4, WS5
	}

	/**
	 * -2 means only the team is followed, with no prediction, and gets the plain goal icon; the
	 * other states get a WS icon for how close the prediction is.
	 */
	private void notifyGoal(Context ctx, LiveMatch mymatch, int state) {

		Tools.saveLogEntry(ctx, "LiveScoreService", "notifyGoal");
		NotificationType icons = null;

		switch (state) {
		case -2:
			icons = NotificationType.Goal;
			break;
		case 0:
			icons = NotificationType.WS0;
			break;
		case 1:
			icons = NotificationType.WS1;
			break;
		case 3:
			icons = NotificationType.WS3;
			break;
		case 4:
			icons = NotificationType.WS4;
			break;
		case 5:
			icons = NotificationType.WS5;
			break;
		default:
			break;
		}

		// Speak Notification
		try {
			// Speech runs only from the start hour up to, but not including, the end hour. With
			// the defaults 8 and 22 a goal at 21:59 is spoken and one at 22:00 is not. A zero is
			// spoken as "nil", and a bad hour setting ends up in the catch below.
			if (prefs.getBoolean("speakmatchnotifications", true)) {
				GregorianCalendar now = new GregorianCalendar();
				int starthour = Integer.parseInt(prefs.getString(
						"speaknotificationsstart", "8"));
				int endhour = Integer.parseInt(prefs.getString(
						"speaknotificationsend", "22"));
				if (now.get(Calendar.HOUR_OF_DAY) >= starthour
						&& now.get(Calendar.HOUR_OF_DAY) < endhour) {
					String gsm = "";
					gsm += expandTeamName(mymatch.homeTeam) + " ";
					gsm += (mymatch.homeScore == 0 ? "nil" : String
							.valueOf(mymatch.homeScore))
							+ " ";
					gsm += expandTeamName(mymatch.awayTeam) + " ";
					gsm += mymatch.awayScore == 0 ? "nil" : String
							.valueOf(mymatch.awayScore);
					// speak blocks until speech ends, so the system notification below appears
					// afterwards.
					speak(gsm);
				}
			}
		} catch (Exception ex) {
			Tools.logThrowable(ctx, "notifyGoal", ex);
		}

		// System Notification
		if (prefs.getBoolean("livescorenotifygoal", true))

			showNotification(
					ctx,
					1,
					icons,
					"Goal " + mymatch.kickoff,
					mymatch.homeTeam + " " + mymatch.homeScore + " - "
							+ mymatch.awayTeam + " " + mymatch.awayScore,
					mymatch.sortKey, mymatch.link, true);
	}

	/**
	 * Same speech rules as notifyGoal; the icon uses the full-time whistle set, graded by state.
	 */
	private void notifyFinished(Context ctx, LiveMatch mymatch, int state) {
		Tools.saveLogEntry(ctx, "LiveScoreService", "notifyFinished");

		// Speak Notification
		try {
			if (prefs.getBoolean("speakmatchnotifications", true)) {
				GregorianCalendar now = new GregorianCalendar();
				int starthour = Integer.parseInt(prefs.getString(
						"speaknotificationsstart", "8"));
				int endhour = Integer.parseInt(prefs.getString(
						"speaknotificationsend", "22"));
				if (now.get(Calendar.HOUR_OF_DAY) >= starthour
						&& now.get(Calendar.HOUR_OF_DAY) < endhour) {
					String gsm = "Final Score ";
					gsm += expandTeamName(mymatch.homeTeam) + " ";
					gsm += (mymatch.homeScore == 0 ? "nil" : String
							.valueOf(mymatch.homeScore))
							+ " ";
					gsm += expandTeamName(mymatch.awayTeam) + " ";
					gsm += mymatch.awayScore == 0 ? "nil" : String
							.valueOf(mymatch.awayScore);
					speak(gsm);
				}
			}
		} catch (Exception ex) {
			Tools.logThrowable(ctx, "LiveScoreService.notifyFinished", ex);
		}

		NotificationType icons = null;
		switch (state) {
		case -2:
			icons = NotificationType.Whistle;
			break;
		case 0:
			icons = NotificationType.FS0;
			break;
		case 1:
			icons = NotificationType.FS1;
			break;
		case 3:
			icons = NotificationType.FS3;
			break;
		case 4:
			icons = NotificationType.FS4;
			break;
		case 5:
			icons = NotificationType.FS5;
			break;
		default:
			break;
		}

		// The notification id is the match sortKey, so it uses the same id as that match's earlier
		// goal notifications.
		if (prefs.getBoolean("livescorenotifyfinished", true))
			showNotification(
					ctx,
					3,
					icons,
					"Match Finished",
					mymatch.homeTeam + " " + mymatch.homeScore + " - "
							+ mymatch.awayTeam + " " + mymatch.awayScore,
					mymatch.sortKey, mymatch.link, true);

	}

	/**
	 * Takes no state, so kickoff always uses the plain start icon whatever the prediction.
	 */
	private void notifyStarted(Context ctx, LiveMatch mymatch) {

		try {
			Tools.saveLogEntry(ctx, "LiveScoreService", "notifyStarted");
			// Speak Notification
			if (prefs.getBoolean("speakmatchnotifications", true)) {
				GregorianCalendar now = new GregorianCalendar();
				int starthour = Integer.parseInt(prefs.getString(
						"speaknotificationsstart", "8"));
				int endhour = Integer.parseInt(prefs.getString(
						"speaknotificationsend", "22"));
				if (now.get(Calendar.HOUR_OF_DAY) >= starthour
						&& now.get(Calendar.HOUR_OF_DAY) < endhour) {
					String gsm = "Match Started ";
					gsm += expandTeamName(mymatch.homeTeam) + " ";
					gsm += (mymatch.homeScore == 0 ? "nil" : String
							.valueOf(mymatch.homeScore))
							+ " ";
					gsm += expandTeamName(mymatch.awayTeam) + " ";
					gsm += mymatch.awayScore == 0 ? "nil" : String
							.valueOf(mymatch.awayScore);
					speak(gsm);
				}
			}
		} catch (Exception ex) {
			Tools.logThrowable(ctx, "LiveScoreService.NotifyStarted", ex);
		}

		// System Notification
		if (prefs.getBoolean("livescorenotifystart", true))

			showNotification(
					ctx,
					0,
					NotificationType.Start,
					"Match Started",
					mymatch.homeTeam + " " + mymatch.homeScore + " - "
							+ mymatch.awayTeam + " " + mymatch.awayScore,
					mymatch.sortKey, mymatch.link, true);

	}

	private void notifyHalfTime(Context ctx, LiveMatch mymatch, int state) {

		Tools.saveLogEntry(ctx, "LiveScoreService", "notifyHalfTime");
		// Unlike the other events, half-time notices are off unless the preference is set, and
		// that one setting covers both speech and the system notification.
		if (prefs.getBoolean("livescorenotifyhalftime", false)) {
			// Speak Notification
			try {
				if (prefs.getBoolean("speakmatchnotifications", true)) {
					GregorianCalendar now = new GregorianCalendar();
					int starthour = Integer.parseInt(prefs.getString(
							"speaknotificationsstart", "8"));
					int endhour = Integer.parseInt(prefs.getString(
							"speaknotificationsend", "22"));
					if (now.get(Calendar.HOUR_OF_DAY) >= starthour
							&& now.get(Calendar.HOUR_OF_DAY) < endhour) {
						String gsm = "Half time score ";
						gsm += expandTeamName(mymatch.homeTeam) + " ";
						gsm += (mymatch.homeScore == 0 ? "nil" : String
								.valueOf(mymatch.homeScore))
								+ " ";
						gsm += expandTeamName(mymatch.awayTeam) + " ";
						gsm += mymatch.awayScore == 0 ? "nil" : String
								.valueOf(mymatch.awayScore);
						speak(gsm);
					}
				}
			} catch (Exception ex) {
				Tools.logThrowable(ctx, "LiveScoreService.notifyHalftime", ex);
			}

			NotificationType icons = null;
			switch (state) {
			case -2:
				icons = NotificationType.Whistle;
				break;
			case 0:
				icons = NotificationType.WS0;
				break;
			case 1:
				icons = NotificationType.WS1;
				break;
			case 3:
				icons = NotificationType.WS3;
				break;
			case 4:
				icons = NotificationType.WS4;
				break;
			case 5:
				icons = NotificationType.WS5;
				break;
			default:
				break;
			}

			showNotification(
					ctx,
					2,
					icons,
					"Halftime",
					mymatch.homeTeam + " " + mymatch.homeScore + " - "
							+ mymatch.awayTeam + " " + mymatch.awayScore,
					mymatch.sortKey, mymatch.link, true);
		}
	}

	/**
	 * Announces the next kickoff time and every match that starts then, with id 3, which
	 * showNotification clears when any other id is shown.
	 */
	private void notifyMatchesLater(Context ctx, Calendar time,
			ArrayList<LiveMatch> startingmatches) {

		Tools.saveLogEntry(ctx, "LiveScoreService", "notifyMatchesLater");
		if (prefs.getBoolean("livescorenotifylater", true)) {
			String information = "";
			String sinformation = "";
			Calendar now = new GregorianCalendar();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
					Locale.getDefault());
			for (LiveMatch match : startingmatches) {
				// The first match starts each list; later ones are added after a comma.
				// information keeps the names as fetched and sinformation holds the spoken forms.
				if (information.equals("")) {
					information = match.homeTeam + " vs. " + match.awayTeam;
					sinformation = expandTeamName(match.homeTeam)
							+ " vs. "
							+ expandTeamName(match.awayTeam);
				} else {
					information += ", " + match.homeTeam + " vs. "
							+ match.awayTeam;
					sinformation += ", " + expandTeamName(match.homeTeam)
							+ " vs. " + expandTeamName(match.awayTeam);
				}
			}
			String day;
			// time is already known to be after now, and the fixtures reach no further than
			// tomorrow: today's date means today, any other tomorrow.
			if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR)
					&& time.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
				day = "today";
				showNotification(
						ctx,
						-1,
						NotificationType.App,
						getResources().getString(R.string.MatchesStartToday)
								+ " " + sdf.format(time.getTime()), information,
						3, null, true);

			} else {
				day = "tomorrow";
				showNotification(
						ctx,
						-1,
						NotificationType.App,
						getResources().getString(R.string.MatchesStartTomorrow)
								+ " " + sdf.format(time.getTime()),
						information, 3, null, true);
			}

			// Speak Notification
			try {
				if (prefs.getBoolean("speakfixturenotifications", false)) {
					int starthour = Integer.parseInt(prefs.getString(
							"speaknotificationsstart", "8"));
					int endhour = Integer.parseInt(prefs.getString(
							"speaknotificationsend", "22"));
					if (now.get(Calendar.HOUR_OF_DAY) >= starthour
							&& now.get(Calendar.HOUR_OF_DAY) < endhour) {
						// "vs." is replaced so the speech engine reads it as a word.
						String gsm = "Matches start " + day + " at "
								+ sdf.format(time.getTime()) + ". "
								+ sinformation.replace("vs.", "verses");
						speak(gsm);
					}
				}
			} catch (Exception ex) {
				Tools.logThrowable(ctx, "LiveScoreService.notifyMatchesLater",
						ex);
			}
		}
	}

	// Returns the result of compareMatch for a known fixture, -2 if only
	// the home or away team is followed, -1 if neither team is followed
	private int findMatchState(LiveMatch mymatch) {

		// The home name is compared with a fixture's homeTeam or homeLiveName, and the away name with
		// awayTeam or awayLiveName, ignoring case and surrounding spaces. The first fixture that fits
		// decides the result.
		for (Match thismatch : watchedMatches) {
			// Each side may match the fixture's own name or its live name, so a fixture still
			// matches when the feed spells the team differently.
			if ((mymatch.homeTeam
					.trim()
					.toLowerCase(Locale.getDefault())
					.equals(thismatch.homeTeam.trim().toLowerCase(
							Locale.getDefault())) || mymatch.homeTeam
					.trim()
					.toLowerCase(Locale.getDefault())
					.equals(thismatch.homeLiveName.trim().toLowerCase(
							Locale.getDefault())))
					&& (mymatch.awayTeam.trim().toLowerCase(Locale.getDefault())
							.equals(thismatch.awayTeam.trim().toLowerCase(
									Locale.getDefault())) || mymatch.awayTeam
							.trim()
							.toLowerCase(Locale.getDefault())
							.equals(thismatch.awayLiveName.trim().toLowerCase(
									Locale.getDefault())))) {
				return compareMatch(mymatch, thismatch);
			}
		}

		// If we get to here we didn't find the match
		int homefound = Collections.binarySearch(teamNames,
				mymatch.homeTeam.trim().toLowerCase(Locale.getDefault()));
		int awayfound = Collections.binarySearch(teamNames,
				mymatch.awayTeam.trim().toLowerCase(Locale.getDefault()));
		if (homefound >= 0 || awayfound >= 0)
			return -2; // We found home/away team
		else
			return -1; // Nothing to see here move along

	}

	// Returns -2 - not live and no score, 0 - no score matches, 1 - home or
	// away score matches, 3 - outcome matches, 4 - outcome and one score
	// match, 5 - outcome and both scores match

	public static int compareMatch(LiveMatch m1, Match fixture) {
		// A match that is neither live nor scored gives -2 even when a prediction exists.
		if ((!m1.live) && !m1.hasScore)
			return -2;
		else {
			// Scores are compared only when a prediction exists. A 2-1 against a score of 2-0
			// gives 4 if the outcomes agree and 1 if they differ.
			if (fixture.hasPrediction) {
				if (fixture.getOutcome() == m1.getOutcome()) {
					// An exact score gives 5. Otherwise, with the outcome agreeing, one matching
					// side gives 4 and none gives 3.
					if ((fixture.homePrediction == m1.homeScore)
							&& (fixture.awayPrediction == m1.awayScore)) {

						return 5;
					}

					else if ((fixture.homePrediction == m1.homeScore)
							|| (fixture.awayPrediction == m1.awayScore)) {

						return 4;
					} else {

						return 3;
					}
				} else if ((fixture.homePrediction == m1.homeScore)
						|| (fixture.awayPrediction == m1.awayScore)) {

					return 1;
				} else {

					return 0;
				}
			}
		}
		// Reached for a live or scored match with no prediction, so it grades as 0, the same as a
		// prediction that missed.
		return 0; // No prediction yet
	}

	/**
	 * Pass in the Notification Type to work out the Notification Icon
	 * 
	 * App: R.drawable.ic_icon Start: R.drawable.ic_start Goal:
	 * R.drawable.ic_goal Whistle: R.drawable.ic_whistle FS0:
	 * R.drawable.ic_whistle0 FS1: R.drawable.ic_whistle1 FS3:
	 * R.drawable.ic_whistle3 FS4: R.drawable.ic_whistle4 FS5:
	 * R.drawable.ic_whistle5 WS0: R.drawable.ic_goal0 WS1: R.drawable.ic_goal1
	 * WS3: R.drawable.ic_goal3 WS4: R.drawable.ic_goal4 WS5: R.drawable.ic_goal5
	 */
	private int iconFor(NotificationType type) {
		switch (type) {

		case App:
			return R.drawable.ic_icon;
		case Start:
			return R.drawable.ic_start;
		case Goal:
			return R.drawable.ic_goal;
		case Whistle:
			return R.drawable.ic_whistle;
		case FS0:
			return R.drawable.ic_whistle0;
		case FS1:
			return R.drawable.ic_whistle1;
		case FS3:
			return R.drawable.ic_whistle3;
		case FS4:
			return R.drawable.ic_whistle4;
		case FS5:
			return R.drawable.ic_whistle5;
		case WS0:
			return R.drawable.ic_goal0;
		case WS1:
			return R.drawable.ic_goal1;
		case WS3:
			return R.drawable.ic_goal3;
		case WS4:
			return R.drawable.ic_goal4;
		case WS5:
			return R.drawable.ic_goal5;
		default:
			return R.drawable.ic_icon;
		}
	}

	/**
	 * The sortKey or fixed id becomes notificationId, and a non-null link makes the notification
	 * open the match details instead of the main page.
	 */
	private void showNotification(Context ctx, int channel,
			NotificationType type, String title, String desc, int notificationId,
			String link, boolean withSound) {

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		boolean homepage = true;
		if (link != null)
			homepage = false;
		buildNotification(ctx, notificationId, iconFor(type), desc, title, homepage,
				link, withSound);
		// Any other notification removes the "matches start later" notice, which uses id 3.
		if (notificationId != 3)
			nm.cancel(3);
	}

	@Override
	protected void doWakefulWork(Intent intent) {

		Context ctx = getApplicationContext();

		Tools.saveLogEntry(ctx, "LiveScoreService", "doWakefulWork()");
		// Id 4 is shown as the foreground notification while the check runs and is removed by
		// stopForeground at the end.
		Notification notification = buildNotification(
				ctx,
				4,
				android.R.drawable.ic_menu_revert,
				getResources().getString(R.string.CheckingScores),
				getResources().getString(R.string.app_name), true, null, false);
		if (notification != null) {
			startForeground(4, notification);
		}

		DataHelper dhm = DataHelper.getInstance(ctx);
		// prefs must be set before loadMatches, the notification methods and saveMatches use it.
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A non-numeric value here throws NumberFormatException and ends the run before anything
		// is fetched.
		pollMinutes = Integer.valueOf(prefs.getString("livescorepollfrequency",
				"5"));

		watchedMatches = dhm.getRecentMatches();
		teamNames = dhm.getCustomLiveTeams(true);
		// Sorted for the binary search in findMatchState.
		Collections.sort(teamNames);

		matches = loadMatches(ctx);

		Tools.saveLogEntry(ctx, "LiveScoreService", "Matches & Teams found");

		// Load fixtures from the web
		ListResult result = WebInterface.fetchFixtures(ctx, currentMode);

		// A failed fetch skips merging and retries: in 5 minutes if a network is available,
		// otherwise in 1 minute. Old matches are still pruned and saved below.
		if (result.error != ErrorCode.NoError) {
			if (Tools.isNetworkAvailable(ctx)) {
				Tools.saveLogEntry(ctx, "LiveScoreService",
						"Not connected try again in x minutes");
				Long t = new Date().getTime() + (1000 * 60 * 5);
				scheduleAlarm(ctx, t);
			} else {
				Tools.saveLogEntry(ctx, "LiveScoreService",
						"Connection Issue, try again in 1 minute");
				Long t = new Date().getTime() + (1000 * 60);
				scheduleAlarm(ctx, t);
			}
		} else {
			Tools.saveLogEntry(ctx, "LiveScoreService", "Matches found = "
					+ String.valueOf(result.data.size()));
			mergeMatches(ctx, result.data);
			Tools.saveLogEntry(ctx, "LiveScoreService", "Matches Analysed");
			// Work out next processing
			int running = scheduleNextCheck(ctx);
			// Prune if no games running or we've parsed all games
			if (running != 1 && currentMode != WebInterface.FixtureType.Live) {
				Tools.saveLogEntry(ctx, "LiveScoreService",
						"Removing Old Matches");
				pruneMatches(false);
			}
		}

		// Always runs, so matches that kicked off over three hours ago are removed and the list is
		// sorted before saving.
		pruneMatches(true);
		saveMatches();
		stopForeground(true);

	}

	private void saveMatches() {
		String data = "";
		for (LiveMatch match : matches) {
			// Eleven pipe-separated fields in the order loadMatches reads by index; a field
			// containing "|" or a newline would shift the rest. finished is not stored, since
			// mergeMatches resets it on each fetch, and a null link is written as the text null.
			String line = timestampFormat.format(match.date.getTime()) + "|"
					+ match.kickoff + "|" + match.homeTeam + "|"
					+ match.awayTeam + "|" + String.valueOf(match.homeScore)
					+ "|" + String.valueOf(match.awayScore) + "|"
					+ String.valueOf(match.postponed) + "|"
					+ String.valueOf(match.live) + "|" + match.link + "|"
					+ match.competition + "|" + String.valueOf(match.sortKey)
					+ "\n";
			data += line;
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putString("livematches", data);
		// commit writes synchronously, so the list is stored before the work ends and the wake
		// lock is released.
		e.commit();
	}

	private ArrayList<LiveMatch> loadMatches(Context ctx) {

		ArrayList<LiveMatch> result = new ArrayList<LiveMatch>();
		try {
			String data = prefs.getString("livematches", "");
			if (!data.equals("")) {
				String[] lines = data.split("\n");
				try {
					for (String line : lines) {
						String[] parts = line.split("\\|");
						GregorianCalendar gc = new GregorianCalendar();
						// Seconds and milliseconds are cleared after parsing so loaded dates
						// compare on whole minutes.
						gc.setTime(timestampFormat.parse(parts[0]));
						gc.set(Calendar.SECOND, 0);
						gc.set(Calendar.MILLISECOND, 0);
						// The constructor takes competition before kickoff and live before
						// postponed, unlike the saved field order.
						LiveMatch loaded = new LiveMatch(ctx, gc, parts[9],
								parts[1], parts[2], parts[3], parts[4],
								parts[5], Boolean.parseBoolean(parts[7]),
								Boolean.parseBoolean(parts[6]), parts[8]);
						// The saved sortKey is restored so later notifications for this match keep
						// the same id.
						loaded.setSortKey(Integer.valueOf(parts[10]));
						result.add(loaded);
					}
				} catch (IllegalArgumentException iax) {
					// Corrupted Data so just don't load the rest
				}
			}
		} catch (Exception ex) {
			// Not worried about this, keep whatever was loaded
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener() {

		@Override
		public void onInit(int status) {
			// Success needs no action; on error only a toast is shown, and tts stays set.
			if (status == TextToSpeech.SUCCESS) {

			} else if (status == TextToSpeech.ERROR) {

				Context ctx = getApplicationContext();
				Toast.makeText(ctx,
						"Error occurred while initializing Text-To-Speech engine",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	private void speak(String message) {
		if (tts != null) {
			// QUEUE_ADD adds the text after any speech already queued; the loop then checks every
			// 100 ms and returns once the engine stops speaking, so the worker thread waits on
			// speech.
			tts.speak(message, TextToSpeech.QUEUE_ADD, null);
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (tts.isSpeaking());
		}
	}

	private String expandTeamName(String teamname) {
		// For speech, "X Utd" becomes "X United", in any case.
		if (teamname.toUpperCase(Locale.getDefault()).endsWith(" UTD"))
			return teamname.substring(0, teamname.length() - 4) + " United";
		else
			return teamname;
	}

	// Builds a notification that opens the main page, or the match details
	// when homeView is false
	protected Notification buildNotification(Context ctx, int notificationId,
			int iconid, String message, String title, boolean homeView,
			String link, boolean withSound) {
		// The message is passed twice to Tools.makeNotification, and link is passed on for the
		// details screen.
		return Tools.makeNotification(ctx, true, notificationId, iconid, message, title,
				message, null, null, withSound, homeView ? FormMainPage.class
						: FormMatchDetails.class, link);
	}

}
