/*
 * Stand-in, for the tests only, for the home screen's side of AppWidgetManager: Robolectric's
 * AppWidgetManager drops updates sent to a provider by its ComponentName, so this hands them to
 * every widget bound to that provider, as a home screen does.
 */
package com.android.demo.notepad3.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class HomeScreenWidgets extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
