/*
 * Robolectric tests for the home-screen widget, with one widget bound to NoteWidget before each
 * test. The shadow configured here passes any update sent to the provider's ComponentName on to
 * every widget bound to it. The tests pin notes with WidgetController, which stores pins in the
 * default preferences. They then read the widget's rendered text, click its views to capture the
 * activity each click starts, or start WidgetController with an operation and a slot position.
 */
package com.android.demo.notepad3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.demo.notepad3.stubs.HomeScreenWidgets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The home-screen widget, bound through Robolectric's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenWidgets.class)
public class WidgetTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	private AppWidgetManager manager;
	private int widget;

	@Before
	public void bindWidget() {
		manager = AppWidgetManager.getInstance(context);
		// Binds one widget to NoteWidget with the note_widget layout. Its id is what the helpers
		// below read from.
		widget = shadowOf(manager).createWidget(NoteWidget.class, R.layout.note_widget);
	}

	private String shown(int viewId) {
		// Reads the text of one view in the widget's current rendered views.
		return ((TextView) shadowOf(manager).getViewFor(widget).findViewById(viewId)).getText()
				.toString();
	}

	private Intent click(int viewId) {
		// Clicks a view in the widget and returns the activity start that the click recorded on
		// the application.
		shadowOf(manager).getViewFor(widget).findViewById(viewId).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Intent op(int operation, int pos) {
		// Builds the intent that starts WidgetController with an operation and a 0-based slot
		// position.
		return new Intent(RuntimeEnvironment.getApplication(), WidgetController.class)
				.putExtra(WidgetController.KEY_OP, operation).putExtra(WidgetController.KEY_POS, pos);
	}

	@Test
	public void updateDrawsPinnedTitlesPageAndClickTargets() {
		long id = Notes.create("Pinned", "x", "Active");
		WidgetController.pin(context, id, "Pinned", 0);
		new NoteWidget().onUpdate(context, manager, new int[] { widget });
		assertEquals("Pinned", shown(R.id.widget_note_1));
		assertEquals("", shown(R.id.widget_note_2));
		// With one pin at position 0, the widget shows it in the first slot, leaves the second
		// slot empty, and shows page "1/1".
		assertEquals("1/1", shown(R.id.page_number));

		assertEquals(id, click(R.id.widget_note_1).getLongExtra("_id", 0));
		Intent add = click(R.id.widget_note_2);
		assertEquals(WidgetController.ADD, add.getIntExtra(WidgetController.KEY_OP, -1));
		// Clicking an empty slot asks to add a note at that slot's 0-based position, so the second
		// slot gives 1.
		assertEquals(1, add.getIntExtra(WidgetController.KEY_POS, -1));
		assertTrue(click(R.id.add_note).getBooleanExtra("editing", false));
		assertEquals(WidgetController.FORWARD,
				click(R.id.more_notes).getIntExtra(WidgetController.KEY_OP, -1));
	}

	@Test
	public void addPinsPickedNoteOrNewNoteToThePosition() {
		long pinned = Notes.create("Pinned", "x", "Active");
		long free = Notes.create("Free", "y", "Active");
		WidgetController.pin(context, pinned, "Pinned", 0);
		WidgetController picker = Robolectric.buildActivity(WidgetController.class,
				op(WidgetController.ADD, 2)).setup().get();
		ListView lv = picker.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		TextView pinnedRow = (TextView) lv.getAdapter().getView(1, null, lv);
		// Row 1 is the note already pinned, and it is drawn in dark gray.
		assertEquals(Color.DKGRAY, pinnedRow.getCurrentTextColor());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, free);
		// Position 2 is shown in the third slot.
		assertEquals("Free", shown(R.id.widget_note_3));
		assertTrue(picker.isFinishing());

		picker = Robolectric.buildActivity(WidgetController.class, op(WidgetController.ADD, 4))
				.setup().get();
		picker.findViewById(R.id.new_note).performClick();
		ActivityController<NoteEdit> edit = Notes.next(picker, NoteEdit.class);
		((EditText) edit.get().findViewById(R.id.editwin)).setText("Fresh\nnote");
		edit.pause();
		// The new note is pinned to position 4, the fifth slot, as soon as the editor pauses and
		// saves it.
		assertEquals("Fresh", shown(R.id.widget_note_5));
	}

	@Test
	public void editorPinsUnpinsAndRenamesAndDeleteUnpins() {
		WidgetController.pin(context, Notes.create("First", "x", "Active"), "First", 0);
		long id = Notes.create("Second", "y", "Active");
		ActivityController<NoteEdit> c = Notes.open(id);
		shadowOf(c.get()).clickMenuItem(R.id.menu_pin_to_widget);
		// Slot 1 is taken, so pinning from the editor uses the next free slot, which is the
		// second.
		assertEquals("Second", shown(R.id.widget_note_2));
		shadowOf(c.get()).clickMenuItem(R.id.menu_unpin_from_widget);
		assertEquals("", shown(R.id.widget_note_2));
		shadowOf(c.get()).clickMenuItem(R.id.menu_pin_to_widget);

		shadowOf(c.get()).clickMenuItem(R.id.menu_edit);
		((EditText) c.get().findViewById(R.id.editwin)).setText("Renamed\ny");
		c.pause();
		// Renaming the note and pausing updates the pinned title.
		assertEquals("Renamed", shown(R.id.widget_note_2));
		shadowOf(c.get()).clickMenuItem(R.id.menu_delete);
		assertEquals("", shown(R.id.widget_note_2));
		// Deleting also removes the note's pin key from the preferences.
		assertFalse(pref.contains(WidgetController.noteKey(id)));
	}

	@Test
	public void newNotePinnedBeforeItIsSavedTakesAFreeSlot() {
		WidgetController.pin(context, Notes.create("First", "x", "Active"), "First", 0);
		ActivityController<NoteEdit> c = Notes.add();
		shadowOf(c.get()).clickMenuItem(R.id.menu_pin_to_widget);
		((EditText) c.get().findViewById(R.id.editwin)).setText("Fresh\nnote");
		c.pause();
		// The pin made before the first save is applied at the pause and takes the first free
		// slot, so "First" keeps slot 1.
		assertEquals("First", shown(R.id.widget_note_1));
		assertEquals("Fresh", shown(R.id.widget_note_2));
	}

	@Test
	public void pagingStaysWithinPinnedRange() {
		WidgetController.pin(context, Notes.create("Far", "x", "Active"), "Far", 7);
		Robolectric.buildActivity(WidgetController.class, op(WidgetController.FORWARD, 0)).setup();
		// Paging forward moves to page index 1, because a pin lies beyond page 0.
		assertEquals(1, pref.getInt(WidgetController.PAGE, 0));
		// Position 7 shows in the second slot of page index 1. That fits six slots a page, since 7
		// − 6 = 1.
		assertEquals("Far", shown(R.id.widget_note_2));
		assertEquals("2/2", shown(R.id.page_number));
		Robolectric.buildActivity(WidgetController.class, op(WidgetController.FORWARD, 0)).setup();
		// A second forward stays on page 1, because no pin lies beyond it.
		assertEquals(1, pref.getInt(WidgetController.PAGE, 0));
		Robolectric.buildActivity(WidgetController.class, op(WidgetController.BACKWARD, 0)).setup();
		Robolectric.buildActivity(WidgetController.class, op(WidgetController.BACKWARD, 0)).setup();
		// Two backward steps stop at page 0 and do not go below it.
		assertEquals(0, pref.getInt(WidgetController.PAGE, 0));
		assertEquals("", shown(R.id.widget_note_2));
	}
}
