/*
 * Drives the Matches and Messages tabs of a signed-in user's main page and checks each action
 * three ways: in the list rows, in the local DataHelper store and in what WebInterface reads back
 * from the service. openMainPage waits for the first sync, and the row, position and tapMatch
 * helpers then read list rows through their adapters, where each item is a map of string columns.
 * predict works the dialog that tapMatch opens for an unplayed match. playMatch changes the
 * server's match data by reflection so that a later refresh brings a result. pullToRefresh
 * switches the signed-in user to post as someone else and then switches back, so the order of its
 * signIn calls matters.
 */
package com.zenlara.android.scorepredict;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormPredictions;
import com.zenlara.android.scorepredict.activities.FormUserDetails;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.model.Prediction;
import com.zenlara.android.scorepredict.model.UserMessage;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.WebInterface;
import com.zenlara.android.scorepredict.views.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The Matches and Messages tabs of the main page: predicting a score, everyone's predictions, posting messages
public class MatchesMessagesTest extends AppTestCase
{
	// The main page of a signed-in user, once its first sync has filled the tabs
	private FormMainPage openMainPage() throws Exception
	{
		// Signing in before the activity is built means the page opens straight onto its tabs and
		// its sync runs for user 1.
		signIn(1, "alice1", "alice1pw", 8);
		FormMainPage main = Robolectric.buildActivity(FormMainPage.class).setup().get();
		// Every test acts on these lists, so the page is returned only after the sync has put rows
		// in the table, cup draw, fixtures and message board.
		await(() -> rows(main, R.id.lvtable) > 0 && rows(main, R.id.lvcupdraw) > 0 && rows(main, R.id.lvfixtures) > 0
				&& rows(main, R.id.lvmessageboard) > 0);
		return main;
	}

	private static int rows(FormMainPage main, int list)
	{
		// This returns 0 while the view or its adapter is missing, so await can poll it before the
		// list is ready.
		ListView view = main.findViewById(list);
		return view == null || view.getAdapter() == null ? 0 : view.getAdapter().getCount();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> row(FormMainPage main, int list, int position)
	{
		// The adapter items are maps from column key to displayed text, so the cast is unchecked.
		return (Map<String, String>) ((ListView) main.findViewById(list)).getAdapter().getItem(position);
	}

	// Taps the row of a match in the Matches tab; its row view
	private static View tapMatch(FormMainPage main, int matchId)
	{
		ListView list = main.findViewById(R.id.lvfixtures);
		// Rows are matched by their "matchid" column rather than by position, because the order
		// and the filter of the list can change. The click uses the row's own view, so the test
		// can read that view's prediction fields later. If the match is not listed, the search
		// fails with its id.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (row(main, R.id.lvfixtures, i).get("matchid").equals(String.valueOf(matchId)))
			{
				View view = list.getAdapter().getView(i, null, list);
				list.performItemClick(view, i, i);
				return view;
			}
		throw new AssertionError("no row for match " + matchId);
	}

	// Picks a score in the prediction dialog and saves it
	private static void predict(FormMainPage main, int home, int away) throws Exception
	{
		// The dialog fragment is added after the click, so the test waits for its tag before
		// touching the wheels.
		await(() -> main.getSupportFragmentManager().findFragmentByTag("predict_score") != null);
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("predict_score");
		((WheelView) dialog.getView().findViewById(R.id.homescoren)).setCurrentItem(home);
		((WheelView) dialog.getView().findViewById(R.id.awayscoren)).setCurrentItem(away);
		// The wheel index is the score. Index 2 and index 1 later show up as a stored prediction
		// of 2 and 1.
		dialog.getView().findViewById(R.id.bSave).performClick();
	}

	private static Match stored(FormMainPage main, int matchId)
	{
		// This reads the local store, not the service.
		return DataHelper.getInstance(main).getMatch(matchId);
	}

	@Test
	public void predictionIsSavedFromTheMatchesTab() throws Exception
	{
		FormMainPage main = openMainPage();
		// the cup's matches
		((Spinner) main.findViewById(R.id.spMatches)).setSelection(3);
		// The filter counts as applied once fewer rows are listed than the store holds. Every
		// remaining row's "comp" value must then be a substring of "1246".
		await(() -> rows(main, R.id.lvfixtures) < DataHelper.getInstance(app).getMatches().size());
		for (int i = 0; i < rows(main, R.id.lvfixtures); i++)
			assertTrue("1246".contains(row(main, R.id.lvfixtures, i).get("comp")));
		View row = tapMatch(main, 1016);
		predict(main, 2, 1);
		await(() -> stored(main, 1016).hasPrediction);

		// Both the stored match and the row view returned by tapMatch must show the new 2–1
		// prediction.
		assertEquals(2, stored(main, 1016).homePrediction);
		assertEquals(1, stored(main, 1016).awayPrediction);
		assertEquals("2", ((TextView) row.findViewById(R.id.HomePred)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.AwayPred)).getText().toString());
		// The same prediction must also be held by the service. The check runs only on the entry
		// with id 1016 in that month's matches.
		for (Match match : WebInterface.getMonthMatches(main).data)
			if (match.id == 1016)
				assertTrue(match.hasPrediction && match.homePrediction == 2 && match.awayPrediction == 1);
	}

	@Test
	public void predictionLeftWhileSavingStillClearsTheReminder() throws Exception
	{
		FormMainPage main = openMainPage();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification with id 1 is posted first, so the test can see that saving a prediction
		// clears it even when the dialog is dismissed straight after Save.
		notifications.notify(1, new Notification());
		tapMatch(main, 1016);
		predict(main, 2, 1);
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("predict_score")).dismiss();
		// This applies the dismissal at once, so the save goes on without its dialog.
		main.getSupportFragmentManager().executePendingTransactions();
		await(() -> shadowOf(notifications).getNotification(1) == null);
		await(() -> stored(main, 1016).hasPrediction);
	}

	@Test
	public void matchPastItsDeadlineIsRefused() throws Exception
	{
		FormMainPage main = openMainPage();
		// kicked off, no result yet
		tapMatch(main, 1010);
		predict(main, 3, 3);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals(main.getString(R.string.ErrorDeadlinePassed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the refusal, the stored home prediction keeps its earlier value of 1.
		assertEquals(1, stored(main, 1010).homePrediction);
	}

	@Test
	public void playedMatchOpensEveryonesPredictions() throws Exception
	{
		FormMainPage main = openMainPage();
		// A played match opens FormPredictions rather than the score dialog.
		tapMatch(main, 1008);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FormPredictions.class.getName(), intent.getComponent().getClassName());

		FormPredictions screen = Robolectric.buildActivity(FormPredictions.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.lvprediction);
		// The expected list comes straight from the service for user 1 and match 1008. The shown
		// rows must match it one by one, in order, by "UserName" and "points".
		ArrayList<Prediction> predictions = WebInterface.getUserPredictions(app, 1, 1008).data;
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == predictions.size());
		for (int i = 0; i < predictions.size(); i++)
		{
			@SuppressWarnings("unchecked") Map<String, String> shown = (Map<String, String>) list.getAdapter().getItem(i);
			assertEquals(predictions.get(i).userName, shown.get("UserName"));
			assertEquals(String.valueOf(predictions.get(i).points), shown.get("points"));
		}
		assertEquals("Liverpool", ((TextView) screen.findViewById(R.id.AwayTeam)).getText().toString());

		// Tapping the first prediction must open that user's profile, with the name passed in the
		// "UserName" extra.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(FormUserDetails.class.getName(), profile.getComponent().getClassName());
		assertEquals(predictions.get(0).userName, profile.getExtras().getString("UserName"));
	}

	// Types into the message dialog; whether it may be saved
	private static boolean type(AlertDialog dialog, String text)
	{
		((EditText) dialog.findViewById(R.id.Message)).setText(text);
		// The positive button's enabled state is how the dialog reports whether the text typed so
		// far may be saved.
		return dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
	}

	@Test
	public void messagesArePostedAndRepliedTo() throws Exception
	{
		FormMainPage main = openMainPage();
		main.findViewById(R.id.myFAB).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Length alone does not decide. A 9-character text and a 17-character single word are both
		// refused, while a 24-character sentence is accepted.
		assertFalse(type(dialog, "too short"));
		assertFalse(type(dialog, "oneverylongword!!"));
		assertTrue(type(dialog, "Who is top at Christmas?"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The board starts with four messages. The new post makes five and is listed first, at row
		// 0.
		await(() -> rows(main, R.id.lvmessageboard) == 5);
		assertEquals("Who is top at Christmas?", row(main, R.id.lvmessageboard, 0).get("Message"));

		// a reply to the poster of a row
		ListView board = main.findViewById(R.id.lvmessageboard);
		// Tapping row 1 opens a reply dialog already holding an "@name " prefix. The test appends
		// its text to that prefix, so the saved message begins with the poster's name.
		board.performItemClick(board.getAdapter().getView(1, null, board), 1, 1);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(type(dialog, ((EditText) dialog.findViewById(R.id.Message)).getText() + "agreed, tough picks"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> rows(main, R.id.lvmessageboard) == 6);
		// The reply is found by its text rather than by its row index.
		assertTrue(position(main, R.id.lvmessageboard, "Message", "@jacko1 agreed, tough picks") >= 0);

		// Fetching from id 0 returns all of the service's messages. The last one is the reply, and
		// it must carry replyToId 4, the id of the message it answers. The local store must also
		// hold all six.
		ArrayList<UserMessage> onService = WebInterface.getNewUserMessages(app, 0).data;
		UserMessage reply = onService.get(onService.size() - 1);
		assertEquals("@jacko1 agreed, tough picks", reply.message);
		assertEquals(4, reply.replyToId);
		assertEquals(6, DataHelper.getInstance(app).getUserMessages().size());

		// the poster's name opens the profile
		board.getAdapter().getView(0, null, board).findViewById(R.id.UserName).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(FormUserDetails.class.getName(), profile.getComponent().getClassName());
		assertEquals("alice1", profile.getExtras().getString("UserName"));
	}

	private static boolean showsNewMessages(FormMainPage main)
	{
		// A fresh menu is built on each call, so the result shows whether onCreateOptionsMenu adds
		// the NewMessages item right now.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu.findMenuItem(main.getString(R.string.NewMessages)) != null;
	}

	@Test
	public void syncWithNewMessagesShowsTheIndicatorUntilTheTabOpens() throws Exception
	{
		FormMainPage main = openMainPage();
		// The first sync brings unread messages, so the indicator appears without any action.
		await(() -> showsNewMessages(main));

		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
		assertFalse(showsNewMessages(main));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("lastupdatenewmessages", true));
	}

	// The stand-in's match kicked off two hours ago and ended with this score
	private void playMatch(int matchId, int home, int away)
	{
		// This reaches the server's "game" field, then its "s" field, by reflection. Every entry
		// with this "mid" gets a kickoff 120 × 60000 ms, which is two hours, before now, and gets
		// the given score.
		Object data = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "game"), "s");
		for (Object match : (List<?>) ReflectionHelpers.getField(data, "matches"))
			if ((int) ReflectionHelpers.getField(match, "mid") == matchId)
			{
				ReflectionHelpers.setField(match, "kickoff", System.currentTimeMillis() - 120 * 60000L);
				ReflectionHelpers.setField(match, "score", new int[] { home, away });
			}
	}

	private static int position(FormMainPage main, int list, String key, String value)
	{
		// This returns the first row whose column equals the value, or -1 if no row does.
		for (int i = 0; i < rows(main, list); i++)
			if (value.equals(row(main, list, i).get(key)))
				return i;
		return -1;
	}

	@Test
	public void pullToRefreshBringsTheServicesDataIntoAllFourTabs() throws Exception
	{
		FormMainPage main = openMainPage();
		// The test reads the user's table points and the cup tie's points before the match is
		// played, so the later checks compare differences and do not depend on the seed data.
		String points = row(main, R.id.lvtable, position(main, R.id.lvtable, "team", "alice1")).get("pts");
		String cupPoints = row(main, R.id.lvcupdraw, position(main, R.id.lvcupdraw, "FAwayTeam", "carol3")).get("FAwayPts");
		tapMatch(main, 1016);
		predict(main, 1, 2);
		await(() -> stored(main, 1016).hasPrediction);
		// The match is played with the same 1–2 score as the prediction. User 2 then posts a
		// message, and user 1 signs back in so that the refresh runs for user 1.
		playMatch(1016, 1, 2);
		signIn(2, "bobby2", "bobby2pw", 8);
		WebInterface.insertUserMessage(app, "Leeds did it again", 0);
		signIn(1, "alice1", "alice1pw", 8);

		// The table list sits inside the SwipeRefreshLayout, so its parent is the pull-to-refresh
		// container.
		SwipeRefreshLayout pull = (SwipeRefreshLayout) main.findViewById(R.id.lvtable).getParent();
		pull.setRefreshing(true);
		// setRefreshing does not call the listener, so the listener is read from the private
		// "mListener" field and called directly, as a pull gesture would.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
		// The refresh is done when the fifth message appears and the spinner has stopped.
		await(() -> rows(main, R.id.lvmessageboard) == 5 && !pull.isRefreshing());

		// the prediction's 5 points in the table, the result in the matches, the cup tie's points
		assertEquals(String.valueOf(Integer.parseInt(points) + 5), row(main, R.id.lvtable, position(main, R.id.lvtable, "team", "alice1")).get("pts"));
		Map<String, String> match = row(main, R.id.lvfixtures, position(main, R.id.lvfixtures, "matchid", "1016"));
		assertEquals("1", match.get("homescore"));
		assertEquals("5", match.get("points"));
		assertEquals(String.valueOf(Integer.parseInt(cupPoints) + 5), row(main, R.id.lvcupdraw, position(main, R.id.lvcupdraw, "FAwayTeam", "carol3")).get("FAwayPts"));
		assertEquals("Leeds did it again", row(main, R.id.lvmessageboard, 0).get("Message"));
	}
}
