/*
 * Restores reminder alarms whenever this receiver gets a broadcast. It opens NotesDb and reads
 * every note that has a reminder and is not labelled Trash. For each one it schedules a wake-up
 * alarm that broadcasts to Reminder with the note id and title.
 */
package com.android.demo.notepad3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		NotesDb db = new NotesDb(context);
		db.open();
		Cursor c = db.fetchNotesWithReminder();
		int noteIndex = c.getColumnIndex(NotesDb.KEY_ROWID);
		int dateIndex = c.getColumnIndex(NotesDb.KEY_REMINDER);
		int titleIndex = c.getColumnIndex(NotesDb.KEY_TITLE);
		// An empty cursor makes moveToFirst false, so nothing is scheduled.
		if (c.moveToFirst()) {
			do {
				long id = c.getLong(noteIndex);
				String date = c.getString(dateIndex);
				String title = c.getString(titleIndex);
				// Builds the same intent as Reminder.alertIntent, so NotesDb.deleteNote can later
				// cancel this alarm.
				Intent i = new Intent("open " + id, null, context,
						Reminder.class);
				i.putExtra(Reminder.NOTE_ROW_ID, id);
				i.putExtra(NotesDb.KEY_TITLE, title);
				PendingIntent pi = PendingIntent
						.getBroadcast(context, 0, i, 0);

				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
				try {
					// The stored reminder text must match MM/dd/yyyy HH:mm. If parsing fails, cal
					// keeps the current time and the alarm goes off at once.
					cal.setTime(sdf.parse(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
	}

}
