/*
 * Backs the live-matches widget: onUpdate hands each widget id to SSPWidgetLMService, and a
 * refresh broadcast reloads data away from the calling thread. The refresh thread calls
 * SSPWidgetLMService.loadData, then posts a Message carrying the context and the first widget id
 * to messageHandler, which runs SSPWidgetLMService.updateWidget on the thread that created this
 * provider instance. Afterwards it tells every widget of this provider that the data behind its
 * lvmatches list has changed.
 */
package com.zenlara.android.scorepredict.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.services.SSPWidgetLMService;
import com.zenlara.android.scorepredict.tools.Tools;

public class SSPWidgetLiveMatches extends AppWidgetProvider {
	
	/**
	 * Same value as SSPWidget.ACTION_REFRESH; onReceive compares each incoming action against it.
	 */
	public static String ACTION_REFRESH =  "com.zenlara.android.scorepredict.REFRESH";
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) { 

    	try {
    		int N = appWidgetIds.length;
    		
    		Tools.saveLogEntry(context, "SSPWidgetLiveMatches", "onUpdate()");
    		
    		// Perform this loop procedure for each App Widget that belongs to this provider
    		for (int i=0; i<N; i++) {
    			// Start the SSPWidgetLMService for this widget
    			Intent serviceIntent = new Intent(context, SSPWidgetLMService.class);
    			// Add the app widget ID to the intent extras.
    			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
    			// Intent equality ignores extras, so writing the whole intent into its data URI
    			// keeps the intent for each widget id distinct.
    			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
    			// One service start per widget id; an empty id array starts nothing.
    			context.startService(serviceIntent);
    		}
    	
    	} catch (Exception e) {
    		Tools.logThrowable(context, "SSPWidgetLiveMatches.onUpdate", e);
    	}
    }
    
    @Override
	public void onReceive(Context context, Intent intent)
	{
		try {
			Tools.saveLogEntry(context, "SSPWidgetLiveMatches", "onReceive()");
			
			if (intent.getAction().equals(ACTION_REFRESH)) { 
				refresh(context);
			}
			
		} catch (Exception e) {
			Tools.logThrowable(context, "SSPWidgetLiveMatches.onReceive", e);
		}
		// Runs after the try whatever happened inside it, so the base class still dispatches
		// standard widget broadcasts such as updates to onUpdate.
		super.onReceive(context, intent);
	}
	
	private void refresh(final Context context)
    {
    	Thread t = new Thread(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				AppWidgetManager awm = AppWidgetManager.getInstance(context);
    				ComponentName provider = new ComponentName(context, SSPWidgetLiveMatches.class);
    				Tools.saveLogEntry(context, "SSPWidgetLiveMatches", "refresh()");

    				// Runs first on this worker thread, before the handler message and the list
    				// notification below.
    				SSPWidgetLMService.loadData(context);
    				
    				// Hand the first widget id over to the handler
    				Message msg = new Message();
    				msg.obj = context;
    				int[] widgetIds = awm.getAppWidgetIds(provider);
    				// With no widgets placed, arg1 keeps its default 0 and the message is still
    				// sent.
    				if (widgetIds.length > 0) {
    					msg.arg1 = widgetIds[0];
    				}
    				messageHandler.sendMessage(msg);
    				
    				awm.notifyAppWidgetViewDataChanged(awm.getAppWidgetIds(provider), R.id.lvmatches);
    			} catch (Exception e) {
    				Tools.logThrowable(context, "SSPWidgetLiveMatches.refresh", e);
    			}
    		}
    	});
    	t.setName("Refresh Widget");
    	t.start();
    }
    
    
	// Updates the widget whose id arrives in arg1, with the context in obj
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Context context = (Context)msg.obj;
			try {
				AppWidgetManager.getInstance(context);
				// Runs on the handler's looper thread rather than on the refresh worker thread.
				SSPWidgetLMService.updateWidget(context, msg.arg1);
			} catch (Exception e) {
				Tools.logThrowable(context, "SSPWidgetLiveMatches.handler", e);
			}
		}
	};
}
