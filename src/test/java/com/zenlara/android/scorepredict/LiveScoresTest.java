/*
 * Exercises the main page's live scores and live table tabs under Robolectric. The tests cover the
 * grouped live list in each mode, its long-press menus, the filters screen, a refresh with the
 * server stopped, and the match, fixtures and table screens reached from rows. openMainPage stores
 * the leagues and, for a signed-in user, a synced month before building the page. Helpers flatten
 * the expandable list into titles and text lines, find a visible row view, and open a row's
 * context menu through the latest dialog. The tests then compare the results against fixed scores.
 */
package com.zenlara.android.scorepredict;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlara.android.scorepredict.activities.FormLiveFilters;
import com.zenlara.android.scorepredict.activities.FormLiveFixtures;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormMatchDetails;
import com.zenlara.android.scorepredict.fragments.LiveScoresFragment;
import com.zenlara.android.scorepredict.fragments.LiveTableFragment;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.WebInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Issue 7: the live scores and live tables tabs of the main page, their menus and the screens they open,
// against the live-score sites of stubs/.
public class LiveScoresTest extends AppTestCase
{
	/**
	 * Set by openMainPage and read by every helper, so openMainPage must run first in each test.
	 */
	private FormMainPage main;

	// The main page of alice1 (predicted Everton - Leeds United 1-0), whose month was synced before,
	// or of a guest
	private void openMainPage(boolean signedIn) throws Exception
	{
		// Leagues and the month's data are saved straight to the store rather than through the
		// page's sync, so the page starts with them already stored.
		DataHelper db = DataHelper.getInstance(app);
		db.saveLeagues(WebInterface.getLeagues(app).data);
		if (signedIn)
		{
			signIn(1, "alice1", "alice1pw", 8);
			db.saveData(WebInterface.getLeagueTable(app).data, WebInterface.getMonthMatches(app).data,
					WebInterface.getNewUserMessages(app, 0).data, WebInterface.getCupDraw(app, 0).data);
		}
		main = Robolectric.buildActivity(FormMainPage.class).setup().get();
		// The live fragment counts only once its view exists, and the list needs an adapter before
		// any helper can read it.
		await(() -> page(LiveScoresFragment.class) != null && liveList().getExpandableListAdapter() != null);
	}

	private <T extends Fragment> T page(Class<T> type)
	{
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment) && fragment.getView() != null)
				return type.cast(fragment);
		return null;
	}

	private ExpandableListView liveList()
	{
		return (ExpandableListView) page(LiveScoresFragment.class).getView().findViewById(R.id.lvlivescores);
	}

	// Each group of the live list: its title, then a "home h-a away points" line per match
	private List<List<String>> shownGroups()
	{
		ExpandableListAdapter adapter = liveList().getExpandableListAdapter();
		List<List<String>> groups = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
		{
			List<String> rows = new ArrayList<>();
			// Group and child items are maps, and a group's title is stored under "GroupItem".
			rows.add(((Map<?, ?>) adapter.getGroup(g)).get("GroupItem").toString());
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
			{
				Map<?, ?> m = (Map<?, ?>) adapter.getChild(g, c);
				// A line reads, for example, "X 1-0 Y 5". Empty scores give "X - Y", which is how
				// a match without a score is matched below. Any missing key prints as "null".
				rows.add(m.get("hometeam") + " " + m.get("homescore") + "-" + m.get("awayscore") + " " + m.get("awayteam") + " " + m.get("points"));
			}
			groups.add(rows);
		}
		return groups;
	}

	private List<String> group(String title)
	{
		for (List<String> group : shownGroups())
			if (group.get(0).equals(title))
				return group;
		return null;
	}

	private static String find(List<String> rows, String start)
	{
		// A null list, as group returns for an absent title, is treated as empty so callers can
		// pass group(...) straight in.
		for (String row : rows == null ? new ArrayList<String>() : rows)
			if (row.startsWith(start))
				return row;
		return null;
	}

	// The row of a match as the list shows it, with only its group expanded
	private View shownRow(String groupTitle, String homeTeam)
	{
		ExpandableListView list = liveList();
		List<List<String>> groups = shownGroups();
		// Only the wanted group stays expanded, so the list's visible children hold just that
		// group's rows.
		for (int g = 0; g < groups.size(); g++)
			if (groups.get(g).get(0).equals(groupTitle))
				list.expandGroup(g);
			else list.collapseGroup(g);
		// Expanding and collapsing take effect on the main looper, which is idled before the child
		// views are read.
		ShadowLooper.idleMainLooper();
		// Only views the list has laid out are searched, so a row outside the visible children
		// gives null.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView home = (TextView) list.getChildAt(i).findViewById(R.id.HomeTeam);
			if (home != null && home.getText().toString().equals(homeTeam))
				return list.getChildAt(i);
		}
		return null;
	}

	private View shownGroupRow(String groupTitle)
	{
		ExpandableListView list = liveList();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.GroupName);
			if (name != null && name.getText().toString().equals(groupTitle))
				return list.getChildAt(i);
		}
		return null;
	}

	// Long-presses a row of the live list and chooses an item of its context menu
	private List<String> contextMenu(View row, String choice)
	{
		// The context menu is shown as an AlertDialog, and its items are read from the dialog's
		// list view.
		assertTrue(liveList().showContextMenuForChild(row));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			titles.add(items.getAdapter().getItem(i).toString());
		// All offered titles are returned so a test can check what else the menu held besides the
		// item it chose.
		shadowOf(items).performItemClick(titles.indexOf(choice));
		ShadowLooper.idleMainLooper();
		return titles;
	}

	private void pullToRefresh(int layoutId, View root) throws Exception
	{
		// SwipeRefreshLayout keeps its listener in a private field. The listener is read by
		// reflection and called, as a pull-down would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(layoutId))).onRefresh();
	}

	private void choose(int radioId)
	{
		page(LiveScoresFragment.class).getView().findViewById(radioId).performClick();
	}

	@Test
	public void liveTabShowsEachModeByCompetitionWithFavouritesOnTop() throws Exception
	{
		// The followed team is stored before the page opens, so it is in the favourites group from
		// the first load.
		DataHelper.getInstance(app).insertCustomLiveTeam("Roma");
		openMainPage(true);

		// Live: favourites first (this month's matches with their points, followed teams), then each competition
		List<List<String>> groups = shownGroups();
		assertEquals("FAVOURITE", groups.get(0).get(0));
		String everton = find(groups.get(0), "Everton ");
		// The match may stand at 1-0 or 1-1. Its points must be 5 at the exact predicted 1-0 and 1
		// at 1-1, and the two regular expression branches cover both.
		assertTrue(everton, everton.matches("Everton 1-[01] Leeds United [15]") && everton.endsWith(everton.contains("1-0") ? "5" : "1"));
		assertTrue(find(groups.get(0), "Brentford ").endsWith(" Arsenal 0"));
		assertTrue(find(groups.get(0), "Roma ").endsWith(" Lazio "));
		// A favourite also appears in its own competition group as the same line.
		assertEquals(everton, find(group("ENGLAND: Premier League"), "Everton "));
		assertNull(find(groups.get(0), "Bayern Munich "));
		assertTrue(find(group("GERMANY: Bundesliga"), "Bayern Munich ").startsWith("Bayern Munich 0-1 Dortmund"));
		ImageView star = (ImageView) shownRow("FAVOURITE", "Everton").findViewById(R.id.Points);
		// The star image follows the same points: star5 for 5 points, star1 for 1 point.
		assertEquals(everton.endsWith("5") ? R.drawable.star5 : R.drawable.star1, shadowOf(star.getDrawable()).getCreatedFromResId());

		// Each radio button reloads the list, so the test waits for a row that only the new mode
		// shows before asserting.
		choose(R.id.selres);
		await(() -> find(group("FRANCE: Ligue 1"), "Paris SG ") != null);
		assertTrue(find(group("FRANCE: Ligue 1"), "Paris SG ").startsWith("Paris SG 1-0 Lyon"));
		// After the switch, a match from the first mode is gone from its competition.
		assertNull(find(group("ENGLAND: Premier League"), "Everton "));

		choose(R.id.selsche);
		await(() -> find(group("SPAIN: LaLiga"), "Barcelona ") != null);
		assertTrue(find(group("SPAIN: LaLiga"), "Barcelona ").startsWith("Barcelona - Atlético Madrid"));
		// A competition with no match in this mode has no group at all.
		assertNull(group("FRANCE: Ligue 1"));

		choose(R.id.selfull);
		await(() -> find(group("FRANCE: Ligue 1"), "Paris SG ") != null);
		// The last mode shows, together, matches that the earlier modes each showed apart.
		assertTrue(find(group("SPAIN: LaLiga"), "Barcelona ") != null && find(group("ENGLAND: Premier League"), "Everton ") != null);
	}

	@Test
	public void failedRefreshShowsConnectionError() throws Exception
	{
		openMainPage(false);
		// Stopping the server makes the next fetch fail. The toast is reset so that only a toast
		// raised by this refresh counts.
		server.stop();
		ShadowToast.reset();

		pullToRefresh(R.id.swipeContainer, page(LiveScoresFragment.class).getView());
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.ErrorConnection), ShadowToast.getTextOfLatestToast());

		// the live table's leagues can still be chosen
		View table = page(LiveTableFragment.class).getView();
		pullToRefresh(R.id.swipeContainer, table);
		// The league chooser is disabled while the table refreshes and must come back enabled even
		// though the fetch fails.
		assertFalse(table.findViewById(R.id.CLeague).isEnabled());
		await(() -> table.findViewById(R.id.CLeague).isEnabled());
	}

	@Test
	public void rowMenusFollowUnfollowAndHideAtOnce() throws Exception
	{
		openMainPage(true);
		DataHelper db = DataHelper.getInstance(app);

		View bayern = shownRow("GERMANY: Bundesliga", "Bayern Munich");
		// The follow marker is hidden before following and visible after; both checks use a
		// freshly found row view.
		assertEquals(View.GONE, bayern.findViewById(R.id.imgHomeFavourite).getVisibility());
		List<String> offered = contextMenu(bayern, "Follow Bayern Munich");
		assertTrue(offered.contains("Follow Dortmund"));
		// The followed teams are compared through toString, so the exact contents, order and
		// brackets matter.
		assertEquals("[Bayern Munich]", db.getCustomLiveTeams(false).toString());
		assertEquals(View.VISIBLE, shownRow("GERMANY: Bundesliga", "Bayern Munich").findViewById(R.id.imgHomeFavourite).getVisibility());

		// The unfollow item's title is the translated Unfollow string, a space and the team's
		// name.
		contextMenu(shownRow("GERMANY: Bundesliga", "Bayern Munich"), app.getString(R.string.Unfollow) + " Bayern Munich");
		assertTrue(db.getCustomLiveTeams(false).isEmpty());

		// A group row's menu offers to hide the whole country or just the one competition. Hiding
		// by country removes its groups while other countries stay.
		offered = contextMenu(shownGroupRow("GERMANY: Bundesliga"), "Hide GERMANY");
		assertTrue(offered.contains("Hide GERMANY: Bundesliga"));
		assertEquals("[GERMANY]", db.getHiddenLiveCompetitions().toString());
		assertNull(group("GERMANY: Bundesliga"));
		assertTrue(group("ITALY: Serie A") != null);
	}

	@Test
	public void liveFiltersListWhatIsStoredAndTheListReloadsWithTheChanges() throws Exception
	{
		DataHelper db = DataHelper.getInstance(app);
		db.insertCustomLiveTeam("Roma");
		openMainPage(true);
		assertTrue(find(group("FAVOURITE"), "Roma ") != null);

		shadowOf(main).clickMenuItem(4); // MENU_LIVE_FILTERS
		// The filters screen is started for a result, which the page receives at the end of this
		// test.
		Intent filters = shadowOf(main).getNextStartedActivityForResult().intent;
		FormLiveFilters screen = Robolectric.buildActivity(FormLiveFilters.class, filters).setup().get();
		ListView teams = (ListView) screen.findViewById(R.id.followedTeams);
		ListView competitions = (ListView) screen.findViewById(R.id.hiddenCompetitions);
		// Only the one stored team is listed, and the competitions are compared in full and in
		// order.
		assertEquals(1, teams.getAdapter().getCount());
		assertEquals("Roma", ((Map<?, ?>) teams.getAdapter().getItem(0)).get("team"));
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < competitions.getAdapter().getCount(); i++)
			listed.add(((Map<?, ?>) competitions.getAdapter().getItem(i)).get("competition").toString());
		assertEquals("[ENGLAND: Premier League, GERMANY: Bundesliga, ITALY: Serie A]", listed.toString());

		// One click on the team and one on a competition, then back, must leave no followed team,
		// that competition hidden and result code 3.
		shadowOf(teams).performItemClick(0);
		shadowOf(competitions).performItemClick(listed.indexOf("GERMANY: Bundesliga"));
		screen.onBackPressed();
		assertEquals(3, shadowOf(screen).getResultCode());
		assertTrue(db.getCustomLiveTeams(false).isEmpty());
		assertEquals("[GERMANY: Bundesliga]", db.getHiddenLiveCompetitions().toString());

		// Handing the screen's result to the page makes it reload the live list, as the next two
		// checks show.
		shadowOf(main).receiveResult(filters, shadowOf(screen).getResultCode(), null);
		assertNull(find(group("FAVOURITE"), "Roma "));
		assertNull(group("GERMANY: Bundesliga"));
	}

	@Test
	public void rowOpensMatchDetails() throws Exception
	{
		openMainPage(true);
		String everton = find(group("ENGLAND: Premier League"), "Everton ");
		View row = shownRow("ENGLAND: Premier League", "Everton");

		// The position passed is the row's index among the list's visible children.
		liveList().performItemClick(row, liveList().indexOfChild(row), 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(FormMatchDetails.class.getName(), details.getComponent().getClassName());
		FormMatchDetails screen = Robolectric.buildActivity(FormMatchDetails.class, details).setup().get();
		await(() -> text(screen, R.id.HomeTeam).length() > 0);
		assertEquals("Everton", text(screen, R.id.HomeTeam));
		assertEquals("Leeds United", text(screen, R.id.AwayTeam));
		// The score on the details screen must agree with the live list's line for the same match.
		assertTrue(everton.startsWith("Everton " + text(screen, R.id.HomeScore) + "-" + text(screen, R.id.AwayScore)));
		// The status must be a minute count followed by an apostrophe.
		assertTrue(text(screen, R.id.Status).matches("\\d+'"));
		assertTrue(text(screen, R.id.HomeEvents).startsWith("12' Beto 1:0"));
		assertTrue(text(screen, R.id.AwayEvents).contains("33' Ampadu E. (YC)"));
	}

	private static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Liverpool have won both their league matches: 3-0 at home, 3-1 away
	@Test
	public void liveTableShowsStandingsAndTeamRowOpensItsFixtures() throws Exception
	{
		openMainPage(true);
		await(() -> page(LiveTableFragment.class) != null && table().getAdapter() != null);
		View tab = page(LiveTableFragment.class).getView();
		// A row reads team, p, w, d, l, f, a, gd and pts. Wins of 3-0 and 3-1 give 2 played, 2
		// won, 6 for, 1 against, +5, and 6 points at 3 per win; position 1 skips the header.
		assertEquals("Liverpool 2 2 0 0 6 1 +5 6", tableRow(1));

		((Spinner) tab.findViewById(R.id.spMatchType)).setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("Liverpool 1 1 0 0 3 0 +3 3", tableRow(1));
		((Spinner) tab.findViewById(R.id.spMatchType)).setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("Liverpool 1 1 0 0 3 1 +2 3", tableRow(1));

		// The old adapter is kept so the wait can tell the new league's adapter apart by identity.
		final ListAdapter england = table().getAdapter();
		((Spinner) tab.findViewById(R.id.CLeague)).setSelection(2);
		await(() -> table().getAdapter() != england);
		// In this league item 1 carries the league name, so the team row used next is item 2.
		assertEquals("Eastern Conference", ((Map<?, ?>) table().getAdapter().getItem(1)).get("leaguename"));

		String team = ((Map<?, ?>) table().getAdapter().getItem(2)).get("team").toString();
		// Clicking the team row starts the fixtures screen, titled with the team's name and
		// listing only matches it plays at home or away.
		table().performItemClick(table().getChildAt(2), 2, 0);
		Intent fixtures = shadowOf(main).getNextStartedActivity();
		assertEquals(FormLiveFixtures.class.getName(), fixtures.getComponent().getClassName());
		FormLiveFixtures screen = Robolectric.buildActivity(FormLiveFixtures.class, fixtures).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lvfixtures);
		await(() -> list.getAdapter() != null);
		assertEquals(team, screen.getTitle().toString());
		assertTrue(list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			assertTrue(row.toString(), team.equals(row.get("hometeam")) || team.equals(row.get("awayteam")));
		}
	}

	private ListView table()
	{
		return (ListView) page(LiveTableFragment.class).getView().findViewById(R.id.lvlivetable);
	}

	// "team p w d l f a gd pts" of a row of the live table (row 0 is the header)
	private String tableRow(int position)
	{
		Map<?, ?> row = (Map<?, ?>) table().getAdapter().getItem(position);
		String text = row.get("team").toString();
		// Values are appended in a fixed key order, and a missing key shows as "null".
		for (String key : new String[] { "p", "w", "d", "l", "f", "a", "gd", "pts" })
			text += " " + row.get(key);
		return text;
	}
}
