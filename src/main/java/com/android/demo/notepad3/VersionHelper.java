package com.android.demo.notepad3;

import android.app.Activity;

/**
 * Thin wrappers for two Activity calls: redrawing the options menu and enabling the action bar's
 * up arrow.
 */
class VersionHelper {
	public static void refreshActionMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}

	public static void actionBarHomeAsUp(Activity activity) {
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
