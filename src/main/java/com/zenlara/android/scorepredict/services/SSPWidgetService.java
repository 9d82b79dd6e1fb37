/*
 * Supplies a widget list's rows: each binding gets a new WidgetViewsFactory made from the
 * application context and the binding intent.
 */
package com.zenlara.android.scorepredict.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.zenlara.android.scorepredict.views.WidgetViewsFactory;

public class SSPWidgetService extends RemoteViewsService
{

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent i)
	{
		return new WidgetViewsFactory(this.getApplicationContext(), i);
	}
}
