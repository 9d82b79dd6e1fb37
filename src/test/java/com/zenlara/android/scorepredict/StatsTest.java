/*
 * Opens the statistics screen from the main page's menu and checks its four lists. It waits until
 * they load, then moves each list's spinner and checks that the list shrinks. Tapping a top scorer
 * must start FormUserDetails with that scorer's uid. rows() returns -1 while a list has no
 * adapter, which is how the wait tells "not loaded" apart from "loaded but empty". In the
 * match-count check, Java evaluates the left operand first, so position 3 is counted before
 * position 0.
 */
package com.zenlara.android.scorepredict;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormStats;
import com.zenlara.android.scorepredict.activities.FormUserDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The statistics screen (issue 9), from the main page's menu.
public class StatsTest extends AppTestCase
{
	/**
	 * Item id that clickMenuItem looks up on FormMainPage; the click must be handled or the first
	 * assertion fails.
	 */
	private static final int MENU_STATS = 2;

	// Rows below the list's header; the list gets its adapter once the service's rows are in
	private static int rows(FormStats stats, int listId)
	{
		ListView list = (ListView) stats.findViewById(listId);
		// The ListView count includes the header row, so 1 is subtracted: a list with a header and
		// 5 data rows gives 5, an empty loaded list gives 0, and a list with no adapter yet gives
		// -1.
		return list.getAdapter() == null ? -1 : list.getCount() - 1;
	}

	private static int rowsWith(FormStats stats, int spinnerId, int position, int listId)
	{
		((Spinner) stats.findViewById(spinnerId)).setSelection(position);
		// setSelection only posts the selection callback; idling the main looper runs it, so the
		// count is taken after the listener has run.
		ShadowLooper.idleMainLooper();
		return rows(stats, listId);
	}

	@Test
	public void fourTabsLoadFollowTheirSpinnersAndOpenProfiles() throws Exception
	{
		signIn(1, "alice1", "alice1pw", 8);
		FormMainPage main = Robolectric.buildActivity(FormMainPage.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(MENU_STATS));
		// Robolectric records the started Intent instead of launching it, so FormStats is built
		// here from that Intent.
		final FormStats stats = Robolectric.buildActivity(FormStats.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Three lists must hold at least one data row; My predictions only needs an adapter, since
		// it may be empty.
		await(() -> rows(stats, R.id.listview) > 0 && rows(stats, R.id.lvTopScorers) > 0 && rows(stats, R.id.lvTopPredictors) > 0
				&& rows(stats, R.id.lvMyPredictions) >= 0);

		// all leagues, then the user's league
		int[][] byLeague = { { R.id.spinner, R.id.listview }, { R.id.spTopScorers, R.id.lvTopScorers },
				{ R.id.spTopPredictorsLeague, R.id.lvTopPredictors } };
		for (int[] tab : byLeague)
		{
			// all is read before the selection moves to position 1, so it is the count at position
			// 0. For example, 12 rows for all leagues and 5 for the user's league pass 0 < 5 < 12.
			int all = rows(stats, tab[1]), mine = rowsWith(stats, tab[0], 1, tab[1]);
			assertTrue(0 < mine && mine < all);
		}
		// at least 10 matches, then at least 50
		assertTrue(rowsWith(stats, R.id.spTopPredictors, 3, R.id.lvTopPredictors) < rowsWith(stats, R.id.spTopPredictors, 0, R.id.lvTopPredictors));

		ListView scorers = (ListView) stats.findViewById(R.id.lvTopScorers);
		// Position 0 is the header, so 1 is the first scorer. Its "uid" value is a String and is
		// parsed to compare with the int extra.
		Map<?, ?> row = (Map<?, ?>) scorers.getItemAtPosition(1);
		scorers.performItemClick(null, 1, 1);
		Intent profile = shadowOf(stats).getNextStartedActivity();
		assertEquals(FormUserDetails.class.getName(), profile.getComponent().getClassName());
		assertEquals(Integer.parseInt((String) row.get("uid")), profile.getIntExtra("UserID", -1));
		// AdView resolves to the stub class, so this only checks that the layout inflates that
		// class.
		assertTrue(stats.findViewById(R.id.adView) instanceof AdView);
	}
}
