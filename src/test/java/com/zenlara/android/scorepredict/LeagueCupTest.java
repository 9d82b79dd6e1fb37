/*
 * Drives the main page's League and Cup tabs, and the profile and tie screens they open, under
 * Robolectric. Each test compares what a list adapter or view holds with what the matching
 * WebInterface call returns for the same user. openMainPage signs in, builds the page and waits
 * until both the table list and the cup-draw list have rows. The helpers rows, row and text read
 * adapters and views, and awaitTable waits for a reload before checking it. The page controller is
 * kept in a field so the cup test can pause and resume the activity.
 */
package com.zenlara.android.scorepredict;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenlara.android.scorepredict.activities.FormCupMatchDetails;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormUserDetails;
import com.zenlara.android.scorepredict.fragments.CupFragment;
import com.zenlara.android.scorepredict.model.CupDraw;
import com.zenlara.android.scorepredict.model.Fixture;
import com.zenlara.android.scorepredict.model.TeamResult;
import com.zenlara.android.scorepredict.model.TeamStats;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// The League and Cup tabs of the main page, a user's profile and a cup tie's details, against the stand-in service
public class LeagueCupTest extends AppTestCase
{
	/**
	 * Kept so a test can drive the activity's lifecycle after opening it, as the cup test does
	 * with pause and resume.
	 */
	private ActivityController<FormMainPage> page;

	// The main page of a signed-in user, once its first sync has filled the tabs
	private FormMainPage openMainPage() throws Exception
	{
		signIn(1, "alice1", "alice1pw", 8);
		page = Robolectric.buildActivity(FormMainPage.class).setup();
		FormMainPage main = page.get();
		// The tabs fill from a sync that can finish after setup returns, so the test waits instead
		// of reading the lists at once.
		await(() -> rows(main, R.id.lvtable) > 0 && rows(main, R.id.lvcupdraw) > 0);
		return main;
	}

	private static int rows(FormMainPage main, int list)
	{
		ListView view = main.findViewById(list);
		// A missing list and a list with no adapter yet both count as zero rows, so await
		// conditions can poll before the tab is built.
		return view == null || view.getAdapter() == null ? 0 : view.getAdapter().getCount();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> row(FormMainPage main, int list, int position)
	{
		// Each row of these lists is a map of strings keyed by column name; the cast assumes that
		// shape.
		return (Map<String, String>) ((ListView) main.findViewById(list)).getAdapter().getItem(position);
	}

	// The rows shown are the given table's users in its order
	private void assertTableShows(FormMainPage main, ArrayList<TeamResult> table)
	{
		assertEquals(table.size(), rows(main, R.id.lvtable));
		for (int i = 0; i < table.size(); i++)
		{
			assertEquals(table.get(i).userName, row(main, R.id.lvtable, i).get("team"));
			// Points are compared as text because the row map holds strings; for example, 12
			// points must show as "12".
			assertEquals(String.valueOf(table.get(i).points), row(main, R.id.lvtable, i).get("pts"));
		}
	}

	private void awaitTable(FormMainPage main, ArrayList<TeamResult> table) throws Exception
	{
		// Waiting on the row count alone could pass while the old table is still shown at the same
		// size. The wait therefore also requires the new first row's name and an enabled league
		// spinner.
		await(() -> rows(main, R.id.lvtable) == table.size() && table.get(0).userName.equals(row(main, R.id.lvtable, 0).get("team"))
				&& main.findViewById(R.id.CSLeague).isEnabled());
		assertTableShows(main, table);
	}

	@Test
	public void leagueTabShowsTheTableAndLoadsOtherMonthsAndLeagues() throws Exception
	{
		FormMainPage main = openMainPage();
		assertTableShows(main, WebInterface.getLeagueTable(app).data.getEntries());
		assertEquals("LEAGUE 1", row(main, R.id.lvtable, 0).get("leaguename"));
		assertEquals("cha", row(main, R.id.lvtable, 0).get("background"));
		assertEquals("nor", row(main, R.id.lvtable, 1).get("background"));

		// This gives last month as a year and a 1-based month. Calendar months start at 0, so in
		// March (MONTH 2) the add gives 1, and +1 asks for month 2. In January the add rolls back
		// to December of the previous year, giving MONTH 11 and so month 12.
		Calendar last = new GregorianCalendar();
		last.add(Calendar.MONTH, -1);
		main.findViewById(R.id.btnPrevMonth).performClick();
		awaitTable(main, WebInterface.getLeagueTableForMonth(app, 8, last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1).data.getEntries());

		((Spinner) main.findViewById(R.id.CSLeague)).setSelection(0);
		awaitTable(main, WebInterface.getLeagueTableForMonth(app, 0, last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1).data.getEntries());

		// Moving forward returns to the current month, fetched through getOtherLeagueTable for
		// league 0. The spinner keeps the league that was chosen.
		main.findViewById(R.id.btnNextMonth).performClick();
		awaitTable(main, WebInterface.getOtherLeagueTable(app, 0).data.getEntries());
		assertEquals(0, ((Spinner) main.findViewById(R.id.CSLeague)).getSelectedItemPosition());
	}

	@Test
	public void tableRowOpensTheUsersProfile() throws Exception
	{
		FormMainPage main = openMainPage();
		ListView table = main.findViewById(R.id.lvtable);
		// performItemClick needs a row view, so one is built from the adapter for position 0.
		table.performItemClick(table.getAdapter().getView(0, null, table), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FormUserDetails.class.getName(), intent.getComponent().getClassName());
		String name = row(main, R.id.lvtable, 0).get("team");
		// The profile screen receives the user's name and id through intent extras; the id is read
		// back below to query the service.
		assertEquals(name, intent.getStringExtra("UserName"));

		FormUserDetails profile = Robolectric.buildActivity(FormUserDetails.class, intent).setup().get();
		TableLayout leagues = profile.findViewById(R.id.llLeagueHistory), cups = profile.findViewById(R.id.llCupHistory);
		int userId = intent.getIntExtra("UserID", 0);
		int leagueMonths = WebInterface.getLeagueHistory(app, userId).data.size(), cupMonths = WebInterface.getCupHistory(app, userId).data.size();
		// Each history table must have exactly one child more than the months the service returns;
		// for example, 3 months give 4 children. The text checks wait for the point fields too,
		// which fill separately from the tables.
		await(() -> leagues.getChildCount() == leagueMonths + 1 && cups.getChildCount() == cupMonths + 1
				&& !text(profile, R.id.TotalPoints).isEmpty() && !text(profile, R.id.Points1).isEmpty());

		TeamStats stats = WebInterface.getUserDetails(app, userId).data;
		assertEquals(name, text(profile, R.id.UserName));
		assertEquals(String.valueOf(stats.totalPoints), text(profile, R.id.TotalPoints));
		assertEquals(String.valueOf(stats.totalMatches), text(profile, R.id.TotalMatches));
		// Points1 shows the first entry of the user's last predictions as the service returns
		// them.
		assertEquals(String.valueOf(WebInterface.getLastPredictions(app, userId).data.get(0)), text(profile, R.id.Points1));
	}

	private static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void cupTabShowsTheDrawItsRoundsAndATiesDetails() throws Exception
	{
		FormMainPage main = openMainPage();
		// the newest round's ties, each with its teams' ties of the round before
		ArrayList<CupDraw> draw = DataHelper.getInstance(app).getCupDraws(0);
		assertEquals(WebInterface.getCupDraw(app, 0).data.size(), draw.size());
		int newest = draw.get(0).round, ties = 0;
		for (CupDraw tie : draw)
			ties += tie.round == newest ? 1 : 0;
		assertEquals(ties, rows(main, R.id.lvcupdraw));
		Map<String, String> shown = row(main, R.id.lvcupdraw, 0);
		assertEquals(draw.get(0).homeUserName, shown.get("FHomeTeam"));
		// A row also shows the earlier-round tie of its home user, found by that user's uid on
		// either side.
		for (CupDraw tie : draw)
			if (tie.round == newest - 1 && (tie.homeUid == draw.get(0).homeUid || tie.awayUid == draw.get(0).homeUid))
				assertEquals(tie.homeUserName + tie.awayUserName, shown.get("S1HomeTeam") + shown.get("S1AwayTeam"));

		// the round before, and back
		main.findViewById(R.id.SemiRound).performClick();
		// Every tie outside the newest round is expected here, which equals the earlier round only
		// while the draw holds two rounds.
		assertEquals(draw.size() - ties, rows(main, R.id.lvcupdraw));
		main.findViewById(R.id.FinalRound).performClick();
		assertEquals(ties, rows(main, R.id.lvcupdraw));

		// the service's sync while the page was away shows the newest round, and the buttons go on from there
		main.findViewById(R.id.SemiRound).performClick();
		// The last-update time is set an hour ahead so the resumed page sees a newer sync; the
		// next assertion expects the newest round again.
		Calendar synced = new GregorianCalendar();
		synced.add(Calendar.HOUR, 1);
		Tools.setLastUpdate(app, synced);
		page.pause().resume();
		assertEquals(ties, rows(main, R.id.lvcupdraw));
		main.findViewById(R.id.SemiRound).performClick();
		assertEquals(draw.size() - ties, rows(main, R.id.lvcupdraw));

		// a tie whose away user had a bye in the round before
		ArrayList<CupDraw> bye = new ArrayList<>(draw);
		for (CupDraw tie : draw)
			if (tie.round == newest - 1 && (tie.homeUid == draw.get(0).awayUid || tie.awayUid == draw.get(0).awayUid))
				bye.remove(tie);
		for (Fragment tab : main.getSupportFragmentManager().getFragments())
			if (tab instanceof CupFragment)
				((CupFragment) tab).refreshDraw(bye);
		assertEquals(ties, rows(main, R.id.lvcupdraw));

		ListView list = main.findViewById(R.id.lvcupdraw);
		// The click goes to the llFinal part of a freshly built row view, which starts the tie's
		// detail screen.
		list.getAdapter().getView(0, null, list).findViewById(R.id.llFinal).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FormCupMatchDetails.class.getName(), intent.getComponent().getClassName());
		FormCupMatchDetails details = Robolectric.buildActivity(FormCupMatchDetails.class, intent).setup().get();
		ListView matches = details.findViewById(R.id.lvData);
		// The fetch uses 0, the newest round and the first tie's position, so its matches are
		// those of the tie that was clicked.
		ArrayList<Fixture> games = WebInterface.getCupMatchDetails(app, 0, newest, draw.get(0).position).data;
		// The match list fills asynchronously, so the wait is on its count reaching the service's
		// count.
		await(() -> matches.getAdapter() != null && matches.getAdapter().getCount() == games.size());

		// both users' predictions and points per match, and the tie's points
		@SuppressWarnings("unchecked") Map<String, String> game = (Map<String, String>) matches.getAdapter().getItem(0);
		assertEquals(games.get(0).homeTeam, game.get("HomeTeam"));
		assertEquals(String.valueOf(games.get(0).homeHomePrediction), game.get("HomeHomePred"));
		assertEquals(String.valueOf(games.get(0).awayHomePrediction), game.get("AwayHomePred"));
		assertEquals(String.valueOf(games.get(0).homePoints), game.get("HomePts"));
		// The tie's totals are checked against the stored draw, not summed from the fetched
		// matches.
		assertEquals(String.valueOf(draw.get(0).homePts), text(details, R.id.HomeScore));
		assertEquals(String.valueOf(draw.get(0).awayPts), text(details, R.id.AwayScore));
	}
}
