/*
 * Each widget update hands all redrawing to WidgetController.updateView, passing only the context
 * and ignoring the manager and widget ids.
 */
package com.android.demo.notepad3;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class NoteWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		WidgetController.updateView(context);
	}
}
