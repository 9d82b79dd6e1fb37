/*
 * Fills a compact widget with the user's team position and missing-prediction count, reading both
 * synchronously from DataHelper inside onUpdate, and makes a tap anywhere on it open FormMainPage.
 */
package com.zenlara.android.scorepredict.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.Tools;

public class SSPWidgetSmall extends AppWidgetProvider {

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) { 

    	try {
    		// Any exception ends the loop, so widgets after the failing one keep their previous
    		// views; the catch only logs it.
    		for (int appWidgetId : appWidgetIds) {

    			// Get the layout for the App Widget and attach an on-click listener
    			// to it
    			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sspwidgetsmall);

    			PendingIntent pendingIntent = createMainPageIntent(context);

    			views.setOnClickPendingIntent(R.id.widgetmain, pendingIntent);
    			
    			// Get data
    			DataHelper data = DataHelper.getInstance(context);
    			SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    			// Without a stored UserID, the default -1 is passed on unchanged to
    			// getTeamPosition.
    			int userId = prefs.getInt("UserID", -1);
    			
    			Tools.saveLogEntry(context, "SSPWidgetSmall", "onUpdate - Getting data");

    			// Neither query uses appWidgetId, so every widget of this provider shows the same
    			// two numbers.
    			int pos = data.getTeamPosition(userId); 
    			int missingPredictionCount = data.getMissingPredictionCount(7);

    			Tools.saveLogEntry(context, "SSPWidgetSmall", "onUpdate - Got data - " + String.valueOf(pos) + " : " + String.valueOf(missingPredictionCount));
    			
    			views.setTextViewText(R.id.Position, String.valueOf(pos));
    			views.setTextViewText(R.id.Missing, String.valueOf(missingPredictionCount));

    			Tools.saveLogEntry(context, "SSPWidgetSmall", "onUpdate - Updating Widget");
    			// Tell the AppWidgetManager to perform an update on the current app widget
    			appWidgetManager.updateAppWidget(appWidgetId, views);

    			Tools.saveLogEntry(context, "SSPWidgetSmall", "onUpdate - Updated Widget");
    			
    		}
    	
    	} catch (Exception e) {
    		Tools.logThrowable(context, "SSPWidgetSmall.update", e);
    	}
    }
    
	protected PendingIntent createMainPageIntent(Context context) {
		PendingIntent pIntent = null;
		try {
			Intent intent = new Intent(context, FormMainPage.class);
			// Request code 0 with no flags returns any existing matching PendingIntent for
			// FormMainPage as it is, rather than a new one.
			pIntent = PendingIntent.getActivity(context, 0, intent, 0);
		} catch (Exception e) {
			Tools.logThrowable(context, "SSPWidgetSmall.loadMainPage", e);
		}
		// Stays null if creating the PendingIntent threw; the exception is only logged.
		return pIntent;
	}
}
