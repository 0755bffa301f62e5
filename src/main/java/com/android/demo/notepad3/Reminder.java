/*
 * Turns a reminder alarm broadcast into a notification that plays the default sound and flashes
 * the lights. Tapping it opens the note in NoteEdit. alertIntent builds the PendingIntent that
 * NotesDb.deleteNote uses to cancel a pending alarm.
 */
package com.android.demo.notepad3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Reminder extends BroadcastReceiver {
	public static String NOTE_ROW_ID = "Note ID";
	public static String NOTIFICATION_ID = "Notification ID";
	
	public static PendingIntent alertIntent(Context context, long rowId,
			String title) {
		// The action carries the row id because the request code is always 0 and extras are
		// ignored when PendingIntents are matched. Without it, every note would share one
		// PendingIntent.
		Intent intent = new Intent("open " + rowId, null, context,
				Reminder.class);
		intent.putExtra(Reminder.NOTE_ROW_ID, rowId);
		intent.putExtra(NotesDb.KEY_TITLE, title);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// If the extra is missing, rowId falls back to 0.
		long rowId = intent.getLongExtra(NOTE_ROW_ID, 0);
		String title = intent.getStringExtra(NotesDb.KEY_TITLE);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.note_icon;
		CharSequence tickerText = null;
		CharSequence contentTitle = "Note Reminder";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// To play the default notification sound
		notification.defaults |= Notification.DEFAULT_SOUND;
		// To flash the default notification lights
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		Intent notificationIntent = new Intent("open " + rowId, null, context,
				NoteEdit.class);
		notificationIntent.putExtra(NotesDb.KEY_ROWID, rowId);
		notificationIntent.putExtra("is notified", true);

		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		notification.setLatestEventInfo(context, contentTitle, title,
				contentIntent);

		// Adding rowId to a fixed resource id gives each note its own notification id. A second
		// reminder for the same note replaces the first notification instead of stacking.
		nm.notify((int) (R.layout.note_edit + rowId), notification);
	}

}
