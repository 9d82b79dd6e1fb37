/*
 * Exercises the main page's options menu and the screens it opens, under Robolectric. The tests
 * cover settings in a tablet and a phone layout, help, the what's-new page, the version notice,
 * translations, cup registration, the log, and sign-in and sign-out. Most tests start a
 * FormMainPage, click a menu item by id, and then read the next started intent or the latest alert
 * dialog. Settings are driven by opening a header and clicking its preferences' list by position.
 * A custom shadow records the settings' result code at back-press, so the test can hand it to the
 * main page.
 */
package com.zenlara.android.scorepredict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenlara.android.scorepredict.activities.FormHelp;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.Settings;
import com.zenlara.android.scorepredict.model.LiveMatch;
import com.zenlara.android.scorepredict.receivers.LiveScoreReceiver;
import com.zenlara.android.scorepredict.services.LiveScoreService;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The main page's menu and housekeeping (issue 9): settings, help, what's new, team-name translations, the cup
// registration, the local log, sign out and the new-version notice.
public class MainMenuTest extends AppTestCase
{
	// FormMainPage's menu ids
	private static final int MENU_SETTINGS = 3, MENU_HELP = 5, MENU_CUP = 6, MENU_LOG = 7, MENU_SIGN_OUT = 8;

	// The settings' shadow: Robolectric's Activity.onBackPressed finishes at once, and this keeps the result set
	// by then, the one Android hands back to the caller.
	@Implements(PreferenceActivity.class)
	public static class ShadowResultAtFinish extends ShadowActivity
	{
		/**
		 * Static because Robolectric creates the shadow, not the test; it keeps the last recorded
		 * value until the next back-press.
		 */
		static int result;

		@Override
		protected void onBackPressed()
		{
			// Read before the super call finishes the activity, so the code set by the settings'
			// changes is captured.
			result = getResultCode();
			super.onBackPressed();
		}
	}

	private FormMainPage start()
	{
		return Robolectric.buildActivity(FormMainPage.class).setup().get();
	}

	// The next screen an activity started of this class, passing over others
	private static Intent started(Activity from, Class<?> screen)
	{
		// Drains started intents until one names the wanted class, discarding the others, and
		// returns null when the queue runs out.
		for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; )
			if (intent.getComponent().getClassName().equals(screen.getName()))
				return intent;
		return null;
	}

	private static boolean inMenu(FormMainPage main, int id)
	{
		RoboMenu menu = new RoboMenu(main);
		// A fresh RoboMenu is filled on each call, so the check reflects the menu the page would
		// build at that moment, for example after sign-out.
		main.onCreateOptionsMenu(menu);
		return menu.findItem(id) != null;
	}

	// Opens one of the settings' headers and gives its preferences' list
	private static ListView openHeader(Settings settings, int header)
	{
		// Clicking a header opens its preference fragment. After idling, the first fragment in the
		// manager is that header's.
		settings.getListView().performItemClick(null, header, header);
		ShadowLooper.idleMainLooper();
		return (ListView) settings.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
	}

	private static void clickPreference(ListView preferences, int position)
	{
		ShadowAlertDialog.reset();
		// Reset first, so the latest alert dialog can only be one this click opened.
		preferences.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	// Types a value into a text preference's dialog and closes it with OK
	private static void enter(Settings settings, String key, String value)
	{
		EditTextPreference preference = (EditTextPreference) ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0)).findPreference(key);
		// The text is set on the dialog's EditText and OK is pressed, so the preference saves the
		// value as a typed entry.
		preference.getEditText().setText(value);
		((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	// Picks a league in the change-league dialog and saves it
	private static void changeLeague(ListView user, int position)
	{
		// The league preference is item 0 of the user header, and the immediate box is ticked
		// before saving.
		clickPreference(user, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.CLeague)).setSelection(position);
		((CheckBox) dialog.findViewById(R.id.CLeagueImmediate)).setChecked(true);
		// Reset before OK so a later dialogShown waits for a dialog the save opens, not the
		// change-league dialog.
		ShadowAlertDialog.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String dialogShown() throws Exception
	{
		// Waits because the dialog can be opened by work that completes after the click.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static boolean shows(Activity screen, int listId, String text)
	{
		// A list without an adapter counts as not showing the text, and each item is compared by
		// its string form.
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).contains(text))
				return true;
		return false;
	}

	// On a tablet the settings show a header's preferences beside the headers, and one back leaves them.
	@Test
	@Config(qualifiers = "xlarge-land", shadows = ShadowResultAtFinish.class)
	public void settingsChangeTheLeagueAndEmailThroughTheMainPage() throws Exception
	{
		signIn(1, "alice1", "alice1pw", 8);
		final FormMainPage main = start();
		// The table first shows a user of the current league, which must be gone after the change.
		await(() -> shows(main, R.id.lvtable, "bobby2"));
		assertTrue(shadowOf(main).clickMenuItem(MENU_SETTINGS));
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();

		ListView user = openHeader(settings, 0);
		changeLeague(user, 1);
		// The stored league changes only once the change goes through, so the test waits for the
		// new value.
		await(() -> Tools.getLeague(app) == 6);
		clickPreference(user, 2);
		enter(settings, "EmailAddress", "alice@new.example");
		// The xlarge landscape qualifier gives the multi-pane layout, where one back press
		// finishes the screen.
		assertTrue(settings.onIsMultiPane());
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		assertEquals(2, ShadowResultAtFinish.result);

		// Handing result 2 to the page makes it reload: the new league's user appears and the
		// stored email changes.
		shadowOf(main).receiveResult(intent, ShadowResultAtFinish.result, null);
		await(() -> shows(main, R.id.lvtable, "grace7") && "alice@new.example".equals(Tools.getEmail(app)));
		assertFalse(shows(main, R.id.lvtable, "bobby2"));
		// Logging in again shows that the server kept both the new email and the new league.
		assertEquals("alice@new.example", WebInterface.login(app, "alice1", "alice1pw").data.details.email);
		assertEquals(6, WebInterface.login(app, "alice1", "alice1pw").data.details.league);
	}

	@Test
	public void leagueChangeRefusedForAWrongPasswordOrAnUnselectableLeague() throws Exception
	{
		// With a wrong stored password the league change is refused with the incorrect-password
		// message.
		signIn(1, "alice1", "alice1xx", 8);
		DataHelper.getInstance(app).saveLeagues(WebInterface.getLeagues(app).data);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListView user = openHeader(settings, 0);
		changeLeague(user, 1);
		assertEquals(app.getString(R.string.ErrorIncorrectPassword), dialogShown());

		// Signing in again with the right password lets the next attempt reach the league check,
		// which refuses position 0.
		signIn(1, "alice1", "alice1pw", 8);
		changeLeague(user, 0);
		assertEquals(app.getString(R.string.ErrorLeagueNotSelectable), dialogShown());
		// Both refusals leave the stored league unchanged and the result code at 1.
		assertEquals(8, Tools.getLeague(app));
		assertEquals(1, settings.resultCode);
	}

	@Test
	public void reminderAndLiveScoreSettingsAreKeptForTheServices()
	{
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		clickPreference(openHeader(settings, 1), 0);
		// The typed text is read back by Tools as the number 5.
		enter(settings, "reminderdays", "5");
		assertEquals(5, Tools.getReminderDays(app));

		settings.onBackPressed();
		clickPreference(openHeader(settings, 2), 0);
		// After the live-score preference is clicked, the receiver, run with an empty intent,
		// starts LiveScoreService.
		new LiveScoreReceiver().onReceive(app, new Intent());
		assertEquals(LiveScoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void helpShowsItsPage() throws Exception
	{
		FormMainPage main = start();
		assertTrue(shadowOf(main).clickMenuItem(MENU_HELP));
		FormHelp help = Robolectric.buildActivity(FormHelp.class, started(main, FormHelp.class)).setup().get();
		// The help page is a bundled asset; opening it from the assets fails the test if the file
		// is absent.
		assertEquals("file:///android_asset/help.htm", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
		app.getAssets().open("help.htm").close();
	}

	@Test
	public void whatsNewShowsOnceForEachVersion()
	{
		ActivityController<FormMainPage> first = Robolectric.buildActivity(FormMainPage.class).setup();
		ShadowLooper.idleMainLooper();
		// The what's-new fragment is shown on the first start under a version.
		assertNotNull(first.get().getSupportFragmentManager().findFragmentByTag("whatsnew"));
		// still showing its page when the screen turns
		first.recreate();
		ShadowLooper.idleMainLooper();
		View page = first.get().getSupportFragmentManager().findFragmentByTag("whatsnew").getView();
		assertEquals("file:///android_asset/whatsnew.htm", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		// A new page under the same version shows no what's-new fragment.
		FormMainPage again = start();
		ShadowLooper.idleMainLooper();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("whatsnew"));

		// Changing the package's versionName makes the page show what's new again.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		FormMainPage updated = start();
		ShadowLooper.idleMainLooper();
		assertNotNull(updated.getSupportFragmentManager().findFragmentByTag("whatsnew"));
	}

	@Test
	public void newVersionOfTheServiceIsAnnounced() throws Exception
	{
		// An installed version below the service's makes the page show the new-version dialog,
		// with 1.0 filled in for [VERSION].
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		start();
		assertEquals(app.getString(R.string.NewVersion).replace("[VERSION]", "1.0"), dialogShown());
	}

	@Test
	public void teamNameTranslationsMatchLiveTeamsToTheMonthsMatches() throws Exception
	{
		signIn(1, "alice1", "alice1pw", 8);
		start();
		final DataHelper db = DataHelper.getInstance(app);
		// Waits until the translation download is no longer due and the recent matches are stored,
		// since the page fetches both after start.
		await(() -> !Tools.isTranslationDownloadDue(app) && !db.getRecentMatches().isEmpty());

		LiveMatch manUtd = null;
		for (LiveMatch match : WebInterface.fetchFixtures(app, WebInterface.FixtureType.Tomorrow).data)
			if (match.homeTeam.equals("Man Utd"))
				manUtd = match;
		// matchWatchedFixture returns -1 when a live fixture matches none of the recent matches;
		// here tomorrow's fixture must match one.
		assertTrue(Tools.matchWatchedFixture(app, manUtd, db.getRecentMatches(), new ArrayList<String>()) != -1);
	}

	@Test
	public void cupRegistrationFromTheMenu() throws Exception
	{
		// The user is saved directly rather than through signIn, and consent is marked as not
		// needed before the page starts.
		Tools.saveLoginDetails(app, 4, "davey4", "davey4pw", "", 8, false, false);
		Tools.setConsentNeeded(app, false);
		FormMainPage main = start();
		assertTrue(inMenu(main, MENU_CUP));
		shadowOf(main).clickMenuItem(MENU_CUP);
		assertEquals(app.getString(R.string.CupRegistered), dialogShown());
		// Registration is stored locally, removes the menu item and is recorded by the server, as
		// the login check shows.
		assertTrue(Tools.isCupRegistered(app) && !inMenu(main, MENU_CUP));
		assertTrue(WebInterface.login(app, "davey4", "davey4pw").data.details.cupRegistered);
	}

	@Test
	public void logShowsTheLocalLog() throws Exception
	{
		signIn(1, "alice1", "alice1pw", 8);
		FormMainPage main = start();
		shadowOf(main).clickMenuItem(MENU_LOG);
		// The log dialog must contain the reminder service's schedule entry.
		assertTrue(dialogShown().contains("ReminderService: schedule()"));
	}

	// The tabs follow a sign-in from the screen that the main page opens for a newcomer, then a sign-out, at once.
	@Test
	public void tabsFollowASignInAndASignOut() throws Exception
	{
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final FormMainPage main = Robolectric.buildActivity(FormMainPage.class, launch).setup().get();
		// The launcher intent makes the page start a screen for a result, and that intent is kept
		// to answer it later.
		Intent signup = shadowOf(main).getNextStartedActivityForResult().intent;
		await(() -> main.findViewById(R.id.lvlivescores) != null && favourites(main) != null);
		signIn(1, "alice1", "alice1pw", 8);
		// The result is delivered after signIn, so the stored user exists when the page handles
		// it.
		shadowOf(main).receiveResult(signup, Activity.RESULT_OK, null);
		// alice1 predicted Everton - Leeds United, a live match
		await(() -> favourites(main).contains("Everton "));

		assertTrue(inMenu(main, MENU_SIGN_OUT));
		shadowOf(main).clickMenuItem(MENU_SIGN_OUT);
		// Sign-out clears the registration and removes its own menu item. The hint shown after
		// registering becomes visible and the floating button is hidden.
		assertFalse(Tools.isUserRegistered(app) || inMenu(main, MENU_SIGN_OUT));
		assertEquals(View.VISIBLE, main.findViewById(R.id.MatchesAfterRegistering).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.myFAB).getVisibility());
	}

	// The home teams of the live tab's FAVOURITE group, or null before the live scores are shown
	private static String favourites(FormMainPage main)
	{
		ExpandableListAdapter live = ((ExpandableListView) main.findViewById(R.id.lvlivescores)).getExpandableListAdapter();
		String teams = "";
		// null means the live list has no adapter yet, so callers can wait on it. An empty string
		// means there is no FAVOURITE group or it has no children.
		if (live == null)
			return null;
		for (int g = 0; g < live.getGroupCount(); g++)
			if ("FAVOURITE".equals(((Map<?, ?>) live.getGroup(g)).get("GroupItem")))
				for (int c = 0; c < live.getChildrenCount(g); c++)
					teams += ((Map<?, ?>) live.getChild(g, c)).get("hometeam") + " ";
		return teams;
	}
}
