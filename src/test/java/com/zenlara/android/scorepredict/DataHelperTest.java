package com.zenlara.android.scorepredict;

import com.zenlara.android.scorepredict.model.CupDraw;
import com.zenlara.android.scorepredict.model.LeagueTable;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.model.UserMessage;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.WebInterface;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The daily sync's store: what WebInterface fetches, DataHelper.saveData keeps for the screens' readers.
public class DataHelperTest extends AppTestCase
{
	@Test
	public void monthDataSavedAsTheSyncDoesReadsBack()
	{
		signIn(1, "alice1", "alice1pw", 8);
		LeagueTable table = WebInterface.getLeagueTable(app).data;
		ArrayList<Match> matches = WebInterface.getMonthMatches(app).data;
		ArrayList<UserMessage> messages = WebInterface.getNewUserMessages(app, 0).data;
		ArrayList<CupDraw> cup = WebInterface.getCupDraw(app, 0).data;
		DataHelper db = DataHelper.getInstance(app);

		assertTrue(db.saveData(table, matches, messages, cup));

		ArrayList<Match> stored = db.getMatches();
		assertEquals(matches.size(), stored.size());
		int predicted = 0;
		for (Match match : matches)
			for (Match saved : stored)
				if (saved.id == match.id)
				{
					// prediction, points, competition and original league
					assertEquals(match.hasHalfTime, saved.hasHalfTime);
					assertEquals(match.halfTimeHome, saved.halfTimeHome);
					assertEquals(match.halfTimeAway, saved.halfTimeAway);
					assertEquals(match.extraTime, saved.extraTime);
					assertEquals(match.homeId, saved.homeId);
					assertEquals(match.awayId, saved.awayId);
					assertEquals(match.homeScore, saved.homeScore);
					predicted += saved.hasHalfTime ? 1 : 0;
				}
		assertTrue(predicted > 0);
		assertEquals(table.getPosition(1), db.getLeagueTable().getPosition(1));
		assertEquals(table.getEntries().size(), db.getLeagueTable().getEntries().size());
		assertEquals(cup.size(), db.getCupDraws(0).size());
		assertEquals(messages.size(), db.getUserMessages().size());
		assertEquals(messages.get(0).body, db.getUserMessages().get(messages.size() - 1).body);
	}
}
