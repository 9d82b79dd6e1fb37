/*
 * Places SSPWidget, SSPWidgetSmall and SSPWidgetLiveMatches on Robolectric's shadow
 * AppWidgetManager after signedInAndSynced writes henry8's data into DataHelper. No launcher runs,
 * so rows() calls each RemoteViewsFactory directly and applies its RemoteViews into real views;
 * taps are clicks on widget views or on a ListView bound to a factory. In the live-match tests,
 * the test takes the service Intent the provider started and runs SSPWidgetLMService with it. It
 * then waits for the Refresh button to get a click listener before reading rows.
 */
package com.zenlara.android.scorepredict;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormMatchDetails;
import com.zenlara.android.scorepredict.model.LiveMatch;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.services.SSPWidgetLMService;
import com.zenlara.android.scorepredict.services.SSPWidgetService;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.WebInterface;
import com.zenlara.android.scorepredict.widgets.SSPWidget;
import com.zenlara.android.scorepredict.widgets.SSPWidgetLiveMatches;
import com.zenlara.android.scorepredict.widgets.SSPWidgetSmall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Issue 10: the three home-screen widgets, placed on a home screen played by Robolectric's AppWidgetManager;
// the launcher's part for the lists (asking the factory for its rows, a tap on a row) is played by the test.
// henry8's month is stored as after a sync.
public class WidgetsTest extends AppTestCase
{
	/**
	 * Set only in signedInAndSynced, so every test calls that first.
	 */
	private AppWidgetManager widgets;

	private void signedInAndSynced()
	{
		signIn(8, "henry8", "henry8pw", 6);
		// The four lists are fetched from the server through WebInterface and written with one
		// saveData call, so the widgets read stored data and not the network.
		DataHelper.getInstance(app).saveData(WebInterface.getLeagueTable(app).data, WebInterface.getMonthMatches(app).data,
				WebInterface.getNewUserMessages(app, 0).data, WebInterface.getCupDraw(app, 0).data);
		widgets = AppWidgetManager.getInstance(app);
	}

	private static String text(View view, int id)
	{
		// The id must name a TextView in the applied row, or the cast or the null from
		// findViewById fails the test.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	// The rows the launcher asks the factory for, as "home hh-aa away" (or "home away" with no middle)
	private List<String> rows(RemoteViewsFactory factory, int homeId, int awayId)
	{
		// Calling onDataSetChanged before getCount makes every rows() call reread stored data, the
		// way a launcher does after a notify. A second call on the same factory therefore sees
		// later DataHelper writes.
		factory.onDataSetChanged();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < factory.getCount(); i++)
		{
			// apply inflates the RemoteViews into a real view; the FrameLayout only serves as its
			// parent for layout parameters.
			View row = factory.getViewAt(i).apply(app, new android.widget.FrameLayout(app));
			// A predicted match reads like "Manchester United 1-0 Fulham"; the unpredicted
			// Barcelona match yields "Barcelona --- Atlético Madrid".
			rows.add(text(row, R.id.HomeTeam) + " " + text(row, homeId) + "-" + text(row, awayId) + " " + text(row, R.id.AwayTeam));
		}
		return rows;
	}

	// RemoteViewsService marks the factory's rows as collection items before the launcher shows them
	private static RemoteViews collectionItem(RemoteViews row)
	{
		try
		{
			// addFlags is hidden, so it is reached by reflection. Any reflection failure becomes
			// an IllegalStateException, which fails the test at that row.
			Method addFlags = RemoteViews.class.getDeclaredMethod("addFlags", int.class);
			addFlags.setAccessible(true);
			addFlags.invoke(row, 2);
			return row;
		} catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private Intent tapped(View widget, int id)
	{
		// performClick fires the PendingIntent set on that view. Idling the main looper lets the
		// send finish before the started activity is read from the application's shadow.
		widget.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void listWidgetShowsUpcomingMatchesWithPredictionsAndRereadsThem() throws Exception
	{
		signedInAndSynced();
		// createWidget inflates the layout and runs the provider's update for the new id, so its
		// views already carry their click intents.
		int id = shadowOf(widgets).createWidget(SSPWidget.class, R.layout.sspwidget);
		assertEquals(FormMainPage.class.getName(), tapped(shadowOf(widgets).getViewFor(id), R.id.AppName).getComponent().getClassName());

		// The list factory comes from a created SSPWidgetService given an empty Intent; onCreate
		// runs once before the first rows() call.
		RemoteViewsFactory factory = Robolectric.buildService(SSPWidgetService.class).create().get().onGetViewFactory(new Intent());
		factory.onCreate();
		List<String> rows = rows(factory, R.id.HomePred, R.id.AwayPred);
		assertTrue(rows.toString(), rows.contains("Barcelona --- Atlético Madrid") && rows.contains("Manchester United 1-0 Fulham"));
		// Checks order as well as content: the Barcelona row must sit directly before the
		// Manchester United row.
		assertEquals(rows.indexOf("Barcelona --- Atlético Madrid") + 1, rows.indexOf("Manchester United 1-0 Fulham"));

		// a prediction saved as the prediction dialog saves it
		DataHelper.getInstance(app).updateMatchPredictions(1012, 2, 1);
		// After match 1012 is stored as 2-1, the same factory's next rows() shows the Barcelona
		// row as 2-1 in place of ---.
		assertTrue(rows(factory, R.id.HomePred, R.id.AwayPred).contains("Barcelona 2-1 Atlético Madrid"));
	}

	@Test
	public void smallWidgetShowsLeaguePositionAndUnpredictedMatches() throws Exception
	{
		signedInAndSynced();
		int unpredicted = 0;
		// Taken once, so both ends of the seven-day window (7 * 86400000 ms) come from the same
		// instant.
		long now = System.currentTimeMillis();
		// Computes the expected count independently from the server's month: matches with no
		// prediction and no score that kick off within the next seven days.
		for (Match match : WebInterface.getMonthMatches(app).data)
			if (!match.hasPrediction && !match.hasScore && match.kickoff.after(new Date(now)) && match.kickoff.before(new Date(now + 7 * 86400000L)))
				unpredicted++;

		View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(SSPWidgetSmall.class, R.layout.sspwidgetsmall));
		// getPosition gets the same 8 that is passed first to signIn, and the widget shows the
		// position as text.
		assertEquals(String.valueOf(WebInterface.getLeagueTable(app).data.getPosition(8)), text(widget, R.id.Position));
		// Rules out a pass where both the expected count and the widget show 0.
		assertTrue(unpredicted > 0);
		assertEquals(String.valueOf(unpredicted), text(widget, R.id.Missing));
		assertEquals(FormMainPage.class.getName(), tapped(widget, R.id.widgetmain).getComponent().getClassName());
	}

	// henry8's month has Everton - Leeds United and Brentford - Arsenal in play; he follows Roma
	@Test
	public void liveMatchesWidgetShowsWatchedLiveMatchesRefreshesAndRowOpensDetails() throws Exception
	{
		signedInAndSynced();
		// Roma is added as a followed team, so its match joins the rows taken from henry8's month.
		DataHelper.getInstance(app).insertCustomLiveTeam("Roma");
		// liveMatches is static, so it is reset so nothing from an earlier test carries over; the
		// later wait reads its size.
		SSPWidgetLMService.liveMatches = new ArrayList<LiveMatch>();
		final int id = shadowOf(widgets).createWidget(SSPWidgetLiveMatches.class, R.layout.sspwidget);
		// Creating the widget makes the provider start the service; Robolectric only records that
		// Intent, so it is replayed here.
		Intent work = shadowOf(app).getNextStartedService();
		SSPWidgetLMService service = Robolectric.buildService(SSPWidgetLMService.class, work).create().startCommand(0, 1).get();
		// The Refresh listener appears only once the service has pushed the widget's views, so
		// rows are read after that.
		await(() -> shadowOf(widgets).getViewFor(id).findViewById(R.id.Refresh).hasOnClickListeners());

		RemoteViewsFactory factory = service.onGetViewFactory(work);
		factory.onCreate();
		List<String> rows = rows(factory, R.id.HomeScore, R.id.AwayScore);
		// Exactly three rows: the two in-play month matches plus Roma's. The patterns accept
		// either of two scores for the Everton and Roma matches.
		assertEquals(3, rows.size());
		assertTrue(rows.toString(), rows.get(0).matches("Everton 1-[01] Leeds United") && rows.get(1).equals("Brentford 1-1 Arsenal")
				&& rows.get(2).matches("Roma 2-[12] Lazio"));

		// the launcher shows the rows in the widget's list; a tap fills the row's link into the list's template
		final ListView list = (ListView) shadowOf(widgets).getViewFor(id).findViewById(R.id.lvmatches);
		final RemoteViewsFactory shown = factory;
		// The adapter forwards to the factory and builds each row through collectionItem, so the
		// list can fill the row's link into the template on a click.
		list.setAdapter(new BaseAdapter()
		{
			public int getCount() { return shown.getCount(); }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return shown.getItemId(position); }
			public View getView(int position, View convertView, ViewGroup parent) { return collectionItem(shown.getViewAt(position)).apply(app, parent); }
		});
		// Measuring and laying out at 480x800 makes the list create its child views; without this,
		// getChildAt(2) would be null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Position 2 is the Roma row, so the started details Intent must carry Roma's link.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(FormMatchDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("/match/lv20/", details.getStringExtra("link"));

		DataHelper.getInstance(app).insertCustomLiveTeam("Bayern Munich");
		// Clicking Refresh reruns the service. Waiting for four live matches means the Bayern
		// Munich match has been fetched, and rows() rereads it through the same factory.
		shadowOf(widgets).getViewFor(id).findViewById(R.id.Refresh).performClick();
		await(() -> SSPWidgetLMService.liveMatches.size() == 4);
		assertTrue(rows(factory, R.id.HomeScore, R.id.AwayScore).contains("Bayern Munich 0-1 Dortmund"));
	}

	// Two live-matches widgets placed together: the service's two starts overlap
	@Test
	public void liveMatchesWidgetsStartedTogetherAreEachUpdated() throws Exception
	{
		signedInAndSynced();
		final int first = shadowOf(widgets).createWidget(SSPWidgetLiveMatches.class, R.layout.sspwidget);
		final int second = shadowOf(widgets).createWidget(SSPWidgetLiveMatches.class, R.layout.sspwidget);
		Intent firstWork = shadowOf(app).getNextStartedService();
		Intent secondWork = shadowOf(app).getNextStartedService();
		// Both Intents go to one service, the second through withIntent with start id 2, with no
		// wait between them, so the two runs overlap.
		Robolectric.buildService(SSPWidgetLMService.class, firstWork).create().startCommand(0, 1).withIntent(secondWork).startCommand(0, 2);
		// Both widgets must end up with a Refresh listener, meaning neither start was lost.
		await(() -> shadowOf(widgets).getViewFor(first).findViewById(R.id.Refresh).hasOnClickListeners()
				&& shadowOf(widgets).getViewFor(second).findViewById(R.id.Refresh).hasOnClickListeners());
	}

	// The widget's next update starts the service again with the same intent, while its list is bound to that intent
	@Test
	public void liveMatchesWidgetUpdateTellsTheBoundListOfNewData() throws Exception
	{
		signedInAndSynced();
		final int id = shadowOf(widgets).createWidget(SSPWidgetLiveMatches.class, R.layout.sspwidget);
		Intent work = shadowOf(app).getNextStartedService();
		ServiceController<SSPWidgetLMService> service = Robolectric.buildService(SSPWidgetLMService.class, work).create();
		// the system's widget service records the widgets whose list it was told has new data
		final List<Integer> told = new CopyOnWriteArrayList<>();
		// AppWidgetManager's private mService is replaced with a proxy of IAppWidgetService that
		// returns null for every call. For notifyAppWidgetViewDataChanged calls on lvmatches, it
		// adds the widget ids from args[1] to told.
		Field manager = AppWidgetManager.class.getDeclaredField("mService");
		manager.setAccessible(true);
		manager.set(widgets, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAppWidgetService.class }, (proxy, method, args) -> {
			if (method.getName().equals("notifyAppWidgetViewDataChanged") && (Integer) args[2] == R.id.lvmatches)
				for (int widget : (int[]) args[1])
					told.add(widget);
			return null;
		}));
		// The first start comes after the proxy is installed; its notifications are cleared once
		// its views are shown, so only the second start's notification counts.
		service.startCommand(0, 1);
		await(() -> shadowOf(widgets).getViewFor(id).findViewById(R.id.Refresh).hasOnClickListeners());
		told.clear();

		DataHelper.getInstance(app).insertCustomLiveTeam("Bayern Munich");
		// Starts the service again with the same Intent and a new start id, as the widget's next
		// update does.
		service.startCommand(0, 2);
		await(() -> told.contains(id));
		// A factory from the same Intent now shows the Bayern Munich row added before the second
		// start.
		assertTrue(rows(service.get().onGetViewFactory(work), R.id.HomeScore, R.id.AwayScore).contains("Bayern Munich 0-1 Dortmund"));
	}
}
