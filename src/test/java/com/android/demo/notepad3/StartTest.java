/*
 * Robolectric test that creates two notes, launches the list activity, and checks its title and
 * row count. It also prints each row's title from a freshly built row view.
 */
package com.android.demo.notepad3;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Notepadv3, the launcher activity, lists the notes in the database. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherListsNotes() {
		Notes.create("Shopping", "milk", "Active");
		Notes.create("Ideas", "a notes app", "Active");

		Notepadv3 activity = Robolectric.setupActivity(Notepadv3.class);
		ListAdapter notes = activity.getListView().getAdapter();
		System.out.println(activity.getTitle());
		for (int i = 0; i < notes.getCount(); i++) {
			// Each row view is built fresh from the adapter, and its title is read from the
			// android.R.id.text1 view.
			TextView title = (TextView) notes.getView(i, null, activity.getListView())
					.findViewById(android.R.id.text1);
			System.out.println("  " + title.getText());
		}
		// The title is expected to name the default label, "Active".
		assertEquals("Notepad - Active", activity.getTitle().toString());
		assertEquals(2, notes.getCount());
	}
}
