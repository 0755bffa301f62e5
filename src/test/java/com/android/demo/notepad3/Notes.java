package com.android.demo.notepad3;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: notes made and read through NotesDb, and activities started as the app starts them. */
class Notes {
	/**
	 * Each call opens its own connection, and the caller must close it.
	 */
	static NotesDb db() {
		return new NotesDb(RuntimeEnvironment.getApplication()).open();
	}

	static long create(String title, String body, String label) {
		NotesDb db = db();
		long id = db.createNote(title, body, 0, null, null, NoteEdit.getCurrentTime(), label);
		db.close();
		return id;
	}

	/** The note's column, or null when the note is gone. */
	static String read(long id, String column) {
		NotesDb db = db();
		Cursor c = db.fetchNote(id);
		// A note that is gone gives an empty cursor, which is read here as null rather than as an
		// error.
		String value = c.getCount() == 0 ? null : c.getString(c.getColumnIndexOrThrow(column));
		c.close();
		db.close();
		return value;
	}

	/** The titles that a list activity's adapter shows, in order. */
	static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		// The cast holds only for an adapter whose items are cursors.
		for (int i = 0; i < adapter.getCount(); i++) {
			Cursor c = (Cursor) adapter.getItem(i);
			titles.add(c.getString(c.getColumnIndexOrThrow("title")));
		}
		return titles;
	}

	/** Opens a note in NoteEdit as the note list does, from the Active list. */
	static ActivityController<NoteEdit> open(long id) {
		// With editing false, the note opens in view mode.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEdit.class)
				.putExtra("_id", id).putExtra("labels", "Active").putExtra("editing", false);
		return Robolectric.buildActivity(NoteEdit.class, intent).setup();
	}

	/** Starts a new note in NoteEdit from the note list's menu Add. */
	static ActivityController<NoteEdit> add() {
		Notepadv3 list = Robolectric.setupActivity(Notepadv3.class);
		Shadows.shadowOf(list).clickMenuItem(R.id.add);
		// Going through the menu gives the intent exactly as the list builds it.
		Intent intent = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(NoteEdit.class, intent).setup();
	}

	static ShadowAlarmManager alarms() {
		return Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
	}

	/** Starts the activity that the given activity started last, and returns its controller. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// Takes the recorded intent off the queue, so a second call gets the one after it, or
		// null.
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup();
	}
}
