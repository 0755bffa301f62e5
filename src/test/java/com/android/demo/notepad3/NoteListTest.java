/*
 * Robolectric tests that drive the note list activity and the note editor through menu clicks,
 * activity results, row check boxes, dialogs and touch events. They then check what the list's
 * adapter shows and what the database holds, using the Notes helpers. An editor is started from
 * the intent the list recorded, so each test sees the same extras the list sends. Saving is
 * expected when the editor pauses or is destroyed, so many tests run the editor through its
 * lifecycle before they read the database. Each test begins with a fresh Robolectric application,
 * with no notes and no saved preferences.
 */
package com.android.demo.notepad3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

/** The note list's jobs, run from Notepadv3. */
@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

	/**
	 * Builds a new activity and runs it through create, start and resume. Each call therefore
	 * reads the database again, which is how a test sees rows saved after an earlier list was
	 * made.
	 */
	private Notepadv3 list() {
		return Robolectric.setupActivity(Notepadv3.class);
	}

	/**
	 * Asks the adapter for a new row view instead of finding one on screen, then clicks that row's
	 * box. The tick only takes effect through whatever listener the adapter attached to the box.
	 */
	private void check(Notepadv3 list, int position) {
		ListView lv = list.getListView();
		View row = lv.getAdapter().getView(position, null, lv);
		((CheckBox) row.findViewById(R.id.check)).performClick();
	}

	@Test
	public void createNoteSavesFirstLineAsTitle() {
		Notepadv3 list = list();
		shadowOf(list).clickMenuItem(R.id.add);
		// The list starts the editor for a result, so the intent is taken from the
		// started-for-result queue.
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		// A new note is expected to carry the list's current label, which is "Active" by default.
		assertEquals("Active", intent.getStringExtra("labels"));
		ActivityController<NoteEdit> edit = Robolectric.buildActivity(NoteEdit.class, intent).setup();
		((EditText) edit.get().findViewById(R.id.editwin)).setText("Groceries\nmilk\neggs");
		// The editor is given no explicit save step, so the save has to happen somewhere in pause,
		// stop or destroy.
		edit.pause().stop().destroy();
		// The result comes back as cancelled with no data, yet the list must still show the new
		// note.
		shadowOf(list).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);

		// The first line of the text becomes the title and the rest becomes the body. For example,
		// "Groceries\nmilk\neggs" gives the title "Groceries" and the body "milk\neggs".
		assertEquals(Arrays.asList("Groceries"), Notes.titles(list.getListAdapter()));
		Cursor c = (Cursor) list.getListAdapter().getItem(0);
		assertEquals("milk\neggs", c.getString(c.getColumnIndexOrThrow("body")));
	}

	@Test
	public void emptyNoteIsNotSaved() {
		Notepadv3 list = list();
		shadowOf(list).clickMenuItem(R.id.add);
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		// The editor runs its full lifecycle with its text never set.
		Robolectric.buildActivity(NoteEdit.class, intent).setup().pause().stop().destroy();
		// A second, fresh list is built so that the count comes from the database and not from a
		// stale cursor.
		assertEquals(0, Notes.titles(list().getListAdapter()).size());
	}

	@Test
	public void openShowsNoteAndEditViewSwitchModes() {
		long id = Notes.create("Plan", "step one", "Active");
		Notepadv3 list = list();
		// The row id is passed as the item id, and the list is expected to open that note for
		// viewing.
		list.getListView().performItemClick(null, 0, id);
		ActivityController<NoteEdit> c = Notes.next(list, NoteEdit.class);
		NoteEdit edit = c.get();
		EditText body = (EditText) edit.findViewById(R.id.body);
		EditText editwin = (EditText) edit.findViewById(R.id.editwin);
		assertEquals("Plan", edit.getTitle().toString());
		assertEquals("step one", body.getText().toString());
		// In view mode the edit window is hidden and the body field shows only the body.
		assertEquals(View.GONE, editwin.getVisibility());

		shadowOf(edit).clickMenuItem(R.id.menu_edit);
		assertEquals(View.VISIBLE, editwin.getVisibility());
		// Edit mode joins the title and body into one text with a newline between them.
		assertEquals("Plan\nstep one", editwin.getText().toString());
		editwin.setText("Plan B\nstep two");
		shadowOf(edit).clickMenuItem(R.id.menu_view);
		assertEquals(View.VISIBLE, body.getVisibility());
		assertEquals("step two", body.getText().toString());
		// The new title is already in the database at the switch back to view mode, before any
		// pause.
		assertEquals("Plan B", Notes.read(id, "title"));
	}

	@Test
	public void doubleTapPutsCursorAtSameSpotInEditWindow() {
		long id = Notes.create("Title", "body text", "Active");
		NoteEdit edit = Notes.open(id).get();
		EditText body = (EditText) edit.findViewById(R.id.body);
		// Both taps share one base time and are 100 ms apart, so the editor sees them as a double
		// tap.
		long t = SystemClock.uptimeMillis();
		tap(body, t);
		// The cursor position set by the first tap is the reference for where the edit window's
		// cursor must land.
		int bodyCursor = body.getSelectionStart();
		tap(body, t + 100);
		EditText editwin = (EditText) edit.findViewById(R.id.editwin);
		assertEquals(View.VISIBLE, editwin.getVisibility());
		// The edit window holds the title, then a newline, then the body, so a body offset is
		// shifted by the length of "Title\n", which is 6. For example, a body cursor of 3 becomes
		// 9.
		assertEquals("Title\n".length() + bodyCursor, editwin.getSelectionStart());
	}

	/** Switches the list to a label the way the label manager's answer does. */
	private void switchTo(Notepadv3 list, String label) {
		shadowOf(list).clickMenuItem(R.id.labels);
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		// The chosen label is returned under the extra "label chosen", as a result of RESULT_OK.
		shadowOf(list).receiveResult(intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("label chosen", label));
	}

	@Test
	public void deleteCheckedMovesToTrashThenDeletesForGood() {
		long id = Notes.create("Old", "x", "Active");
		Notes.create("Keep", "y", "Active");
		Notepadv3 list = list();
		// The toolbar stays hidden until at least one row is ticked.
		View toolbar = list.findViewById(R.id.toolbar);
		assertEquals(View.GONE, toolbar.getVisibility());
		// Position 0 must be "Old", because after the delete only "Keep" remains.
		check(list, 0);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		list.findViewById(R.id.delete).performClick();
		assertEquals(View.GONE, toolbar.getVisibility());
		// The first delete only relabels the note, and labels are stored wrapped in colons.
		assertEquals(":Trash:", Notes.read(id, "labels"));
		assertEquals(Arrays.asList("Keep"), Notes.titles(list.getListAdapter()));

		switchTo(list, "Trash");
		assertEquals("Notepad - Trash", list.getTitle().toString());
		assertEquals(Arrays.asList("Old"), Notes.titles(list.getListAdapter()));
		check(list, 0);
		list.findViewById(R.id.delete).performClick();
		// A delete from the Trash removes the row for good, so reading it gives null.
		assertNull(Notes.read(id, "labels"));
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void editorDeleteMovesNoteToTrash() {
		long id = Notes.create("Old", "x", "Active");
		NoteEdit edit = Notes.open(id).get();
		shadowOf(edit).clickMenuItem(R.id.menu_delete);
		assertTrue(edit.isFinishing());
		assertEquals(":Trash:", Notes.read(id, "labels"));
	}

	@Test
	public void editorDeleteOfNewNoteKeepsItOffTheList() {
		ActivityController<NoteEdit> edit = Notes.add();
		((EditText) edit.get().findViewById(R.id.editwin)).setText("Scratch\nthrow away");
		// The note was never saved before this delete.
		shadowOf(edit.get()).clickMenuItem(R.id.menu_delete);
		assertTrue(edit.get().isFinishing());
		// Pausing after the delete must not save the discarded text.
		edit.pause().stop().destroy();
		assertEquals(0, list().getListAdapter().getCount());
	}

	@Test
	public void archiveRemovesCurrentLabel() {
		long id = Notes.create("Done", "x", "Active:Work");
		Notepadv3 list = list();
		check(list, 0);
		list.findViewById(R.id.archive).performClick();
		// Archiving removes only the label being viewed ("Active"), keeps "Work", and drops the
		// note from the Active list.
		assertEquals(":Work:", Notes.read(id, "labels"));
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void labelsDialogAddsAndRemovesLabelsEvenWithRegexCharacters() {
		// The known labels are stored as one colon-separated string. Two of them contain "+" and
		// "(", which must be matched as plain text.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("labels", "C++:(draft:Work:").commit();
		long id = Notes.create("Code", "x", "Active:C++:(draft");
		Notepadv3 list = list();
		check(list, 0);
		list.findViewById(R.id.labels).performClick();
		ShadowLooper.idleMainLooper(); // lays the dialog's list out, with its boxes ticked
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		// The dialog lists "Active" first, then the stored labels in their stored order.
		assertEquals("[Active, C++, (draft, Work]", Arrays.toString(shadow.getItems()));
		shadow.clickOnItem(1); // C++ off
		shadow.clickOnItem(2); // (draft off
		shadow.clickOnItem(3); // Work on
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Only the two labels turned off are gone, and "Work" is added, with the colon wrapping
		// kept.
		assertEquals(":Active:Work:", Notes.read(id, "labels"));
	}

	/**
	 * Idling the main looper lets the dialog show before the latest dialog is fetched.
	 */
	private AlertDialog labelsDialog(Notepadv3 list) {
		list.findViewById(R.id.labels).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void labelsDialogAddsALabelOnlyToNotesWithoutIt() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("labels", "Work:").commit();
		long work = Notes.create("Desk", "x", "Active:Work");
		long other = Notes.create("Shed", "y", "Active");
		Notepadv3 list = list();
		check(list, 0);
		check(list, 1);
		// The two ticked notes differ in whether they carry "Work", so that item starts out mixed.
		AlertDialog dialog = labelsDialog(list);
		shadowOf(dialog).clickOnItem(1); // Work on, as one note lacks it
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Both notes end up with "Work" exactly once, so it is not added a second time to the note
		// that had it.
		assertEquals(":Active:Work:", Notes.read(work, "labels"));
		assertEquals(":Active:Work:", Notes.read(other, "labels"));
	}

	@Test
	public void labelsDialogClosedWithBackForgetsItsTicks() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("labels", "Work:").commit();
		long first = Notes.create("Desk", "x", "Active");
		long second = Notes.create("Shed", "y", "Active");
		Notepadv3 list = list();
		check(list, 0);
		AlertDialog dialog = labelsDialog(list);
		shadowOf(dialog).clickOnItem(1); // Work on
		// Back dismisses the dialog without pressing OK.
		dialog.onBackPressed();
		ShadowLooper.idleMainLooper();
		check(list, 1);
		// The dialog is opened again, with both notes ticked, and confirmed without any clicks.
		labelsDialog(list).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Neither note gains "Work", so the tick made before Back was not carried into the new
		// dialog.
		assertEquals(":Active:", Notes.read(first, "labels"));
		assertEquals(":Active:", Notes.read(second, "labels"));
	}

	@Test
	public void notesOrderSettingSortsList() {
		Notes.create("b", "", "Active");
		Notes.create("c", "", "Active");
		Notes.create("a", "", "Active");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("notes_order", "3").commit();
		// With the setting "3", the list shows c, b, a. That is neither creation order (b, c, a)
		// nor ascending title order.
		assertEquals(Arrays.asList("c", "b", "a"), Notes.titles(list().getListAdapter()));
	}

	@Test
	public void searchListsMatchesAndSavesQuery() throws InterruptedException {
		Notes.create("Shopping", "buy milk", "Active");
		Notes.create("Milkshake", "recipe", "Work");
		Notes.create("Other", "nothing", "Active");
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk");
		Notepadv3 list = Robolectric.buildActivity(Notepadv3.class, intent).setup().get();
		assertEquals("Notepad - Search: milk", list.getTitle().toString());
		// "Shopping" matches on its body, and "Milkshake" matches on its title despite the capital
		// letter and its "Work" label. "Other" is left out.
		assertEquals(Arrays.asList("Shopping", "Milkshake"), Notes.titles(list.getListAdapter()));

		Uri suggestions = Uri.parse("content://" + SearchSuggestionSampleProvider.AUTHORITY
				+ "/suggestions");
		String saved = null;
		// The loop polls up to 100 times with 20 ms waits, because the saved query is not assumed
		// to be present when setup returns.
		for (int i = 0; i < 100 && saved == null; i++) {
			Cursor c = list.getContentResolver().query(suggestions, null, null, null, null);
			if (c.moveToFirst()) {
				saved = c.getString(c.getColumnIndexOrThrow("query"));
			} else {
				Thread.sleep(20);
			}
			c.close();
		}
		assertEquals("milk", saved);
	}

	@Test
	public void databaseThatFailsToOpenShowsTheFailDialog() throws Exception {
		File data = RuntimeEnvironment.getApplication().getDatabasePath("data");
		// A folder now occupies the database file's path, so the database cannot be opened there.
		// A true result also proves nothing was at that path before.
		assertTrue(data.mkdirs()); // a folder where the database file belongs
		list();
		// The failure dialog is expected only after the looper runs the queued menu preparation.
		ShadowLooper.idleMainLooper(); // the action bar prepares its menu
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private static void tap(View v, long t) {
		// A down event and then an up event 10 ms later at the same point (5, 5) make one tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}
}
