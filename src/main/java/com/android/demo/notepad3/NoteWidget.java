package com.android.demo.notepad3;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Home-screen widget provider that hands every update request to WidgetController.
 */
public class NoteWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// This RemoteViews is built but never pushed to the manager; the view refresh comes only
		// from WidgetController.updateView.
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.note_widget);
		WidgetController.updateView(context);
	}
}
