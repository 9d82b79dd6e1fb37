package com.zenlara.android.scorepredict.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.services.SSPWidgetService;
import com.zenlara.android.scorepredict.tools.Tools;

/**
 * Provider for the list widget. Its list rows come from SSPWidgetService, and its Refresh button
 * sends ACTION_REFRESH back to this class.
 */
public class SSPWidget extends AppWidgetProvider {

	public static String ACTION_REFRESH =  "com.zenlara.android.scorepredict.REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) { 

    	// The catch sits outside the loop, so an exception for one widget leaves the remaining ids
    	// in this call unupdated.
    	try {
    		int N = appWidgetIds.length;
    		
    		Tools.saveLogEntry(context, "SSPWidget", "Updating " + String.valueOf(N) + " widgets");
    		
    		// Perform this loop procedure for each App Widget that belongs to this provider
    		for (int i=0; i<N; i++) {
    			int appWidgetId = appWidgetIds[i];

    			Tools.saveLogEntry(context, "SSPWidget", "Updating Widget " + String.valueOf(appWidgetId));

    			// Get the layout for the App Widget
    			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sspwidget);
    			
    			// Set up the intent that starts the SSPWidgetService, which will
    			// provide the views for this collection.
    			Intent serviceIntent = new Intent(context, SSPWidgetService.class);
    			// Add the app widget ID to the intent extras.
    			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
    			// Intent equality ignores extras, so the widget id is also encoded into the data
    			// URI. This keeps each widget's service intent distinct; without it, all widgets
    			// could share one adapter.
    			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
    			// Set up the RemoteViews object to use a RemoteViews adapter. 
    			// This adapter connects
    			// to a RemoteViewsService  through the specified intent.
    			// This is how you populate the data.
    			views.setRemoteAdapter(R.id.lvmatches, serviceIntent);

    			// The empty view is displayed when the collection has no items. 
    			// It should be a sibling
    			// of the collection view.
    			views.setEmptyView(R.id.lvmatches, R.id.empty_view);

    			// May be null if creation failed. The same intent backs both the row template and
    			// the title click.
    			PendingIntent pendingIntent = createMainPageIntent(context);

    			// Individual items of a collection cannot set up their own
    			// pending intents, so the collection as a whole sets up a
    			// pending intent template.
    			views.setPendingIntentTemplate(R.id.lvmatches, pendingIntent);

    			views.setOnClickPendingIntent(R.id.AppName, pendingIntent);

    			Intent refreshIntent = new Intent(context, SSPWidget.class);
    			refreshIntent.setAction(ACTION_REFRESH);
    			// Request code 0 with FLAG_UPDATE_CURRENT yields one shared broadcast for every
    			// widget. The intent carries no widget id, because refresh reloads all widgets of
    			// this provider.
    			PendingIntent piRefresh = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    			views.setOnClickPendingIntent(R.id.Refresh, piRefresh);

    			Tools.saveLogEntry(context, "SSPWidget", "Updating Widget");
    			// Tell the AppWidgetManager to perform an update on the current app widget
    			appWidgetManager.updateAppWidget(appWidgetId, views);

    			Tools.saveLogEntry(context, "SSPWidget", "Updated Widget");
    		}
    	
    	} catch (Exception e) {
    		Tools.logThrowable(context, "SSPWidget.onUpdate", e);
    	}
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try {
			Tools.saveLogEntry(context, "SSPWidget", "onReceive");
			
			if (intent.getAction().equals(ACTION_REFRESH)) { 
				refresh(context);
			}
			
		} catch (Exception e) {
			Tools.logThrowable(context, "SSPWidget.onReceive", e);
		}
		// Runs even after an exception, so standard widget broadcasts still reach onUpdate.
		super.onReceive(context, intent);
	}

    private void refresh(final Context context)
    {
    	// Runs off the calling thread so onReceive can return at once. The notify call makes each
    	// widget's list reload its data.
    	Thread t = new Thread(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				AppWidgetManager awm = AppWidgetManager.getInstance(context);
    				
    				// Reload the list data of all widgets assigned to this provider
    				awm.notifyAppWidgetViewDataChanged(awm.getAppWidgetIds(new ComponentName(context, SSPWidget.class)), R.id.lvmatches);
    			} catch (Exception e) {
    				Tools.logThrowable(context, "SSPWidget.refresh", e);
    			}
    		}
    	});
    	t.setName("Refresh Widget");
    	t.start();
    }
    
	/**
	 * Returns null if creation throws. Request code 0 and no flags mean every call resolves to the
	 * same PendingIntent for FormMainPage.
	 */
	protected PendingIntent createMainPageIntent(Context context) {
		PendingIntent pIntent = null;
		try {
			Intent intent = new Intent(context, FormMainPage.class);
			pIntent = PendingIntent.getActivity(context, 0, intent, 0);
		} catch (Exception e) {
			Tools.logThrowable(context, "SSPWidget.loadMainPage", e);
		}
		return pIntent;
	}

}
