/*
 * Calls WebInterface's static methods against a StubServer that setUp starts and tearDown stops
 * for each test, with the Robolectric application as the context. createUser asserts that a user
 * was created, so each test can rely on a valid user id from it. The tests check login, a refused
 * password, a prediction round trip, live fixture parsing, a refused e-mail change, and the
 * private results-page parser, which is reached through reflection.
 */
package com.zenlara.android.scorepredict;

import android.content.Context;

import com.zenlara.android.scorepredict.model.LiveMatch;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.model.Prediction;
import com.zenlara.android.scorepredict.stubs.StubServer;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.LoginResult2;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// The app's web service and live-score calls, through WebInterface, against the stand-in server of stubs/
@RunWith(RobolectricTestRunner.class)
public class WebServiceStubTest
{
	/**
	 * Started in setUp and stopped in tearDown, so no server outlives a test.
	 */
	private StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception
	{
		server = StubServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private LoginResult2 createUser(String name, String password, int league)
	{
		LoginResult<LoginResult2> created = WebInterface.createUser(context, "", name, password, league);
		// NoError only says the call completed; whether the account was created is in status.
		assertEquals(ErrorCode.NoError, created.error);
		assertEquals(LoginResult2.LoginStatus.Valid, created.data.status);
		return created.data;
	}

	@Test
	public void createdUserLogsIn()
	{
		LoginResult2 created = createUser("tester1", "secret1", 8);

		LoginResult<LoginResult2> login = WebInterface.login(context, "tester1", "secret1");
		assertEquals(ErrorCode.NoError, login.error);
		assertEquals(LoginResult2.LoginStatus.Valid, login.data.status);
		assertEquals(created.details.userId, login.data.details.userId);
		assertEquals(8, login.data.details.league);
	}

	@Test
	public void wrongPasswordIsRefused()
	{
		createUser("tester2", "secret2", 6);

		LoginResult<LoginResult2> login = WebInterface.login(context, "tester2", "secret3");
		// A wrong password is not a call error: error stays NoError, and the refusal appears in
		// status with details null.
		assertEquals(ErrorCode.NoError, login.error);
		assertEquals(LoginResult2.LoginStatus.IncorrectPassword, login.data.status);
		assertNull(login.data.details);
	}

	@Test
	public void predictionIsStoredAndSeen()
	{
		LoginResult2 user = createUser("tester3", "secret3", 8);
		// Submitting a prediction uses the saved login, so the new user's id and password are
		// stored first.
		Tools.saveLoginDetails(context, user.details.userId, "tester3", "secret3", "", 8, false, false);
		Match next = null;
		// Takes the first match in list order whose kickoff is still ahead, because the prediction
		// is submitted before kickoff.
		for (Match match : WebInterface.getMonthMatches(context).data)
			if (next == null && match.kickoff.after(new Date()))
				next = match;

		assertEquals(WebInterface.PredictionResult.Valid, WebInterface.submitMatchPrediction(context, next.id, 2, 1).data);

		ListResult<Prediction> predictions = WebInterface.getUserPredictions(context, user.details.userId, next.id);
		assertEquals(ErrorCode.NoError, predictions.error);
		// The match's list can hold other users' predictions, so the loop searches by user name
		// and returns on the first hit; falling through to fail means the 2-1 was not found.
		for (Prediction prediction : predictions.data)
			if (prediction.userName.equals("tester3"))
			{
				assertEquals(2, prediction.homeScore);
				assertEquals(1, prediction.awayScore);
				return;
			}
		fail("the prediction is not among the match's predictions");
	}

	@Test
	public void liveFixtureListParsesIntoLiveMatches()
	{
		// Fetches the live fixture list and checks one known row in it.
		ListResult<LiveMatch> result = WebInterface.fetchFixtures(context, WebInterface.FixtureType.Live);

		assertEquals(ErrorCode.NoError, result.error);
		for (LiveMatch match : result.data)
			if (match.homeTeam.equals("Everton") && match.awayTeam.equals("Leeds United"))
			{
				assertEquals("ENGLAND: Premier League", match.competition);
				assertTrue(match.live && match.hasScore);
				// The link stays the page's relative path.
				assertEquals("/match/sp1010/", match.link);
				return;
			}
		fail("the live match is not in the list");
	}

	@Test
	public void emailChangeWithAWrongPasswordIsRefused()
	{
		LoginResult2 user = createUser("tester4", "secret4", 8);

		// The password differs from secret4, so the refusal shows as data false while error stays
		// NoError.
		LoginResult<Boolean> change = WebInterface.changeEmail(context, user.details.userId, "secret5", "tester4@new.example");
		assertEquals(ErrorCode.NoError, change.error);
		assertFalse(change.data);
	}

	// A results list marks a finished match FT in place of its kickoff time
	@Test
	public void finishedMatchOfYesterdaysListIsKept() throws Exception
	{
		// parseFixtureList is private and static, so it is found by its exact parameter types,
		// made accessible and invoked with a null receiver.
		Method parse = WebInterface.class.getDeclaredMethod("parseFixtureList", Context.class, int.class, ArrayList.class, String.class);
		parse.setAccessible(true);
		ArrayList<LiveMatch> items = new ArrayList<>();
		// One competition heading, then one match whose span reads FT and whose link text is the
		// 3:1 score.
		String page = "<div id=\"score-data\"><h4>ENGLAND: Premier League</h4><span>FT</span>Spurs - Wolves <a href=\"/match/sp1/\">3:1</a><br /></div>"
				+ "<p class=\"p-set line-bottom refresh-bottom\">Refresh</p>";

		assertEquals(ErrorCode.NoError, parse.invoke(null, context, -1, items, page));
		assertEquals(1, items.size());
		// kickoff keeps the FT text, the match is not live, and "3:1" is split into homeScore 3
		// and awayScore 1.
		assertEquals("FT", items.get(0).kickoff);
		assertTrue(!items.get(0).live && items.get(0).homeScore == 3 && items.get(0).awayScore == 1);
	}
}
