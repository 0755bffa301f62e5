package com.android.demo.notepad3;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Notepadv3, the launcher activity, lists the notes in the database. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherListsNotes() {
		Context context = RuntimeEnvironment.getApplication();
		NotesDb db = new NotesDb(context).open();
		db.createNote("Shopping", "milk", 0, null, null, NoteEdit.getCurrentTime(), "Active");
		db.createNote("Ideas", "a notes app", 0, null, null, NoteEdit.getCurrentTime(), "Active");
		db.close();

		Notepadv3 activity = Robolectric.setupActivity(Notepadv3.class);
		ListAdapter notes = activity.getListView().getAdapter();
		System.out.println(activity.getTitle());
		for (int i = 0; i < notes.getCount(); i++) {
			TextView title = (TextView) notes.getView(i, null, activity.getListView())
					.findViewById(android.R.id.text1);
			System.out.println("  " + title.getText());
		}
		assertEquals("Notepad - Active", activity.getTitle().toString());
		assertEquals(2, notes.getCount());
	}
}
