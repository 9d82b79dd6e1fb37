/*
 * Checks that the local store keeps what the web calls return. One test saves a signed-in user's
 * league table, month matches, messages and cup draw in a single saveData call, then reads each
 * back and compares it. The other test saves two hand-built matches under a non-UTC default zone
 * and checks the two reminder counts. That second test changes the JVM-wide default time zone and
 * puts the old one back in its finally block, so later tests in the same run see the original
 * zone.
 */
package com.zenlara.android.scorepredict;

import com.zenlara.android.scorepredict.model.CupDraw;
import com.zenlara.android.scorepredict.model.LeagueTable;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.model.TeamResult;
import com.zenlara.android.scorepredict.model.UserMessage;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.WebInterface;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The daily sync's store: what WebInterface fetches, DataHelper.saveData keeps for the screens' readers.
public class DataHelperTest extends AppTestCase
{
	@Test
	public void monthDataSavedAsTheSyncDoesReadsBack()
	{
		signIn(1, "alice1", "alice1pw", 8);
		// The four fetched lists stay in local variables, so the same objects that go into
		// saveData are the ones compared against the store below.
		LeagueTable table = WebInterface.getLeagueTable(app).data;
		ArrayList<Match> matches = WebInterface.getMonthMatches(app).data;
		ArrayList<UserMessage> messages = WebInterface.getNewUserMessages(app, 0).data;
		ArrayList<CupDraw> cup = WebInterface.getCupDraw(app, 0).data;
		DataHelper db = DataHelper.getInstance(app);

		// saveData reports success as a boolean, so a false result stops the test before any
		// read-back check.
		assertTrue(db.saveData(table, matches, messages, cup));

		ArrayList<Match> stored = db.getMatches();
		assertEquals(matches.size(), stored.size());
		int predicted = 0;
		// Matches are paired by id rather than by position, so the check holds whatever order the
		// store returns them in.
		for (Match match : matches)
			for (Match saved : stored)
				if (saved.id == match.id)
				{
					// prediction, points, competition and original league
					assertEquals(match.hasPrediction, saved.hasPrediction);
					assertEquals(match.homePrediction, saved.homePrediction);
					assertEquals(match.awayPrediction, saved.awayPrediction);
					assertEquals(match.points, saved.points);
					assertEquals(match.competition, saved.competition);
					assertEquals(match.originalLeagueId, saved.originalLeagueId);
					assertEquals(match.homeScore, saved.homeScore);
					predicted += saved.hasPrediction ? 1 : 0;
				}
		// At least one match must carry a prediction, otherwise the prediction fields above would
		// only ever be compared as empty and a lost prediction would go unnoticed.
		assertTrue(predicted > 0);
		assertEquals(table.getPosition(1), db.getLeagueTable().getPosition(1));
		assertEquals(table.getEntries().size(), db.getLeagueTable().getEntries().size());
		assertEquals(cup.size(), db.getCupDraws(0).size());
		assertEquals(messages.size(), db.getUserMessages().size());
		// The orders are reversed: the first fetched message must come back as the last stored
		// one.
		assertEquals(messages.get(0).message, db.getUserMessages().get(messages.size() - 1).message);
	}

	// Kickoffs are kept in the device's zone: the reminder's counts take now in that zone too.
	@Test
	public void matchCountsHoldInAZoneOtherThanUtc()
	{
		// The current default is kept so the finally block can restore it even when an assertion
		// fails.
		TimeZone zone = TimeZone.getDefault();
		// A fixed +05:00 offset turns any mix-up between local time and UTC into a five-hour
		// shift, which is larger than the four hours either side of now used below.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		try
		{
			// Kickoffs are set relative to the current instant. 4 × 3600000 ms is four hours, so
			// one match is past and one is future in every zone.
			long now = System.currentTimeMillis();
			ArrayList<Match> matches = new ArrayList<>();
			matches.add(new Match(app, 1, new Date(now - 4 * 3600000L), "A", "B", "", "", "null", "null", "null", "null", "null", 1, 1));
			matches.add(new Match(app, 2, new Date(now + 4 * 3600000L), "C", "D", "", "", "null", "null", "null", "null", "null", 1, 1));
			DataHelper db = DataHelper.getInstance(app);
			assertTrue(db.saveData(new LeagueTable(app, new ArrayList<TeamResult>()), matches, new ArrayList<UserMessage>(), new ArrayList<CupDraw>()));

			// the first kicked off four hours ago and has no score; the second is the one still to predict
			assertEquals(1, db.getMatchesNeedingUpdateCount());
			// The argument 1 is passed as given. With only the second match ahead, a count of one
			// shows the past match is not counted here.
			assertEquals(1, db.getMissingPredictionCount(1));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}
}
