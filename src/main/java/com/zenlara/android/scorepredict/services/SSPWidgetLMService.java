/*
 * Serves the live matches home screen widget. Each start request stores its intent and queues the
 * widget id, then starts a worker thread that calls loadData to fill the static lists from the
 * database and a live fixtures download. The worker then posts the widget id to a Handler, which
 * runs updateWidget on the main thread to rebuild the widget's views and tell its list the data
 * changed. serviceIntent holds the latest start intent and becomes the list's remote adapter
 * intent.
 */
package com.zenlara.android.scorepredict.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormMatchDetails;
import com.zenlara.android.scorepredict.model.LiveMatch;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;
import com.zenlara.android.scorepredict.views.LiveMatchesViewsFactory;
import com.zenlara.android.scorepredict.widgets.SSPWidgetLiveMatches;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SSPWidgetLMService extends RemoteViewsService implements Runnable
{
	// ///////////////////////// Variables

	public static ArrayList<String> teamNames;
	/**
	 * loadData swaps in a new list rather than editing this one.
	 */
	public static ArrayList<LiveMatch> liveMatches = new ArrayList<LiveMatch>();
	/**
	 * Set by loadData from the database, together with teamNames, and used to filter the download.
	 */
	public static ArrayList<Match> watchedMatches;

	// Each start queues its widget id and each worker takes one, so overlapping starts update every widget.
	private ConcurrentLinkedQueue<Integer> widgetIds = new ConcurrentLinkedQueue<Integer>();

	/**
	 * updateWidget binds the list to this, so every widget gets the intent from the most recent
	 * start; it stays null until a start with an intent has happened.
	 */
	private static Intent serviceIntent;
	
	/**
	 * Created with no Looper argument, so it posts to the thread that constructs the service, the
	 * main thread; widget updates therefore run there, not on the worker.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// msg.obj carries the application context and arg1 the widget id, as set in run.
			Context context = (Context)msg.obj;
			
			try { SSPWidgetLMService.updateWidget(context, msg.arg1); }
			catch (Exception ex) {
				Tools.logThrowable(context, "SSPWidgetLMService.handler", ex);
			}
	    }
	};

	// ///////////////////////// Events

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			Tools.saveLogEntry(getApplicationContext(), "SSPWidgetLMService", "onStartCommand()");
	
			// A null intent starts no work.
			if (intent != null)
			{
				Tools.saveLogEntry(getApplicationContext(), "SSPWidgetLMService", "onStartCommand - Has Intent");
	
				SSPWidgetLMService.serviceIntent = intent;
				// A missing extra queues AppWidgetManager.INVALID_APPWIDGET_ID, which is later
				// passed to updateWidget like any id.
				this.widgetIds.add(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
	
				// A fresh thread per start runs run() below; threads may overlap.
				Thread t = new Thread(this);			
				t.start();
			}
		} catch (Exception ex) { Tools.logThrowable(this, "SSPWidgetLMService.onStartCommand", ex); }
	
		// START_NOT_STICKY: if the process is killed, Android does not restart it until another
		// start arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		Tools.saveLogEntry(getApplicationContext(), "SSPWidgetLMService", "onGetViewFactory");
		
		// Each bound list gets its own factory built from the application context and the binding
		// intent.
		return new LiveMatchesViewsFactory(this.getApplicationContext(), intent);
	}
	
	// ///////////////////////// Methods

	@Override
	public void run()
	{
		try
		{
			Tools.saveLogEntry(getApplicationContext(), "SSPWidgetLMService", "run()");
			
			Context context = this.getApplicationContext();
			// Fills the static fields before the message is sent, so the update sees the new
			// lists.
			SSPWidgetLMService.loadData(context);
	
			Message msg = new Message();
	    	msg.obj = context;
	    	// Every start adds one id before starting one thread, so each thread finds at least
	    	// one id to take.
	    	msg.arg1 = this.widgetIds.poll();
	    	 
	    	updateHandler.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Tools.logThrowable(this, "SSPWidgetLMService.run()", ex);
		}
	}

	/**
	 * Reads watched matches and team names from the database, downloads live fixtures and keeps
	 * only those matchWatchedFixture does not reject with -1. Null entries are skipped, and a
	 * download error leaves an empty list.
	 */
	static public void loadData(Context context)
	{
		try
		{
			Tools.saveLogEntry(context, "SSPWidgetLMService", "loadData - Starting Data Load");
	
			DataHelper db = DataHelper.getInstance(context);
	
			// Both stay stored in the static fields even if the download below fails.
			watchedMatches = db.getRecentMatches();
			teamNames = db.getCustomLiveTeams(true);
	
			Tools.saveLogEntry(context, "SSPWidgetLMService", "loadData - DB values acquired");
	
			ListResult<LiveMatch> result;
	
			Tools.saveLogEntry(context, "SSPWidgetLMService", "loadData - Starting Download");
	
			result = WebInterface.fetchFixtures(context, WebInterface.FixtureType.Live);
	
			if (result.error == ErrorCode.NoError)
				Tools.saveLogEntry(context, "SSPWidgetLMService", "loadData - Live matches downloaded : " + String.valueOf(result.data.size()));
			else
				Tools.saveLogEntry(context, "SSPWidgetLMService", "loadData - Live matches downloaded : null");
			
			ArrayList<LiveMatch> gotLms = new ArrayList<LiveMatch>();
	
			if (result.error == ErrorCode.NoError)
			{
				for (LiveMatch lm : result.data)
				{
					if (lm != null)
					{
						if (Tools.matchWatchedFixture(context, lm, watchedMatches, teamNames) != -1)
						{
							gotLms.add(lm);
						}
					}
				}
			}
	
			// Assigned once at the end, so an exception before here keeps the previous list; a
			// download error makes it empty.
			liveMatches = gotLms;
	
			Tools.saveLogEntry(context, "SSPWidgetLMService", "loadData - Watches matches : " + String.valueOf(liveMatches.size()));
		}
		catch (Exception ex)
		{
			Tools.logThrowable(context, "SSPWidgetLMService.loadData", ex);
		}
		
	}

	/**
	 * Rebuilds the whole widget from its layout: the list bound to serviceIntent with an empty
	 * view, a row-tap template opening match details, the app name opening the main page, and a
	 * refresh button broadcasting ACTION_REFRESH to SSPWidgetLiveMatches. Errors are logged rather
	 * than thrown.
	 */
	static public void updateWidget(Context context, int widgetId)
	{
		try
		{
			Tools.saveLogEntry(context, "SSPWidgetLMService", "load()");
	
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.sspwidget);
			
			remoteViews.setRemoteAdapter(R.id.lvmatches, serviceIntent);
			remoteViews.setEmptyView(R.id.lvmatches, R.id.empty_view);
	
			// Click on App Name
	
			PendingIntent mainPageIntent = PendingIntent.getActivity(context, 0, SSPWidgetLMService.mainPageIntent(context), 0);
			
			// Click on a List Item
			PendingIntent templateIntent = PendingIntent.getActivity(context, 0, SSPWidgetLMService.matchDetailsIntent(context), 0);
	
	        // Row clicks use this template, merged with whatever fill-in intent a row sets.
	        remoteViews.setPendingIntentTemplate(R.id.lvmatches, templateIntent);
			
	        // //////////////////
	    	
	    	// Set up the click handlers
	    	// Main App Page
	    	remoteViews.setOnClickPendingIntent(R.id.AppName, mainPageIntent);
		
	    	// Refresh
	    	
	    	Intent refreshIntent = SSPWidgetLMService.liveMatchesIntent(context);
	    	refreshIntent.setAction(SSPWidgetLiveMatches.ACTION_REFRESH);
	    	
	    	// FLAG_UPDATE_CURRENT keeps the one matching refresh PendingIntent and updates its
	    	// extras rather than making another.
	    	PendingIntent piRefresh = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	remoteViews.setOnClickPendingIntent(R.id.Refresh, piRefresh);
	
	        // //////////////////
	        
			Tools.saveLogEntry(context, "SSPWidgetLMService", "Updating Widget - " + String.valueOf(widgetId));
	
			try
			{
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
				// A list already bound to the same adapter intent keeps its rows until told the data changed.
				appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.lvmatches);
			}
			catch (Exception ex)
			{
				Tools.logThrowable(context, "SSPWidgetLMService.load", ex);
			}
		}
		catch (Exception ex)
		{
			Tools.logThrowable(context, "SSPWidgetLMService.load2", ex);
		}
	}
	
    protected static Intent mainPageIntent(Context context)
    {
    	return new Intent(context, FormMainPage.class);
    }

    protected static Intent matchDetailsIntent(Context context)
    {
    	return new Intent(context, FormMatchDetails.class);
    }

    protected static Intent liveMatchesIntent(Context context)
    {
    	return new Intent(context, SSPWidgetLiveMatches.class);
    }
}
