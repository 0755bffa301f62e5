/*
 * Tests the note editor: the passphrase lock, reminders and their alarms, boot rescheduling,
 * links, to-do lists and quick edit. Most tests create a note, open NoteEdit on it, act through
 * menus and views, then pause or destroy the editor to save, and read columns back from the
 * database. Locking needs the passphrase entered twice through confirm; lockedNote does this and
 * closes the editor so the encrypted body is stored. Reminder tests open the reminder dialog,
 * choose an item, press the positive button and inspect the alarms the shadow recorded.
 */
package com.android.demo.notepad3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** The editor's jobs, run in NoteEdit. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads the current text of an EditText found by view id.
	 */
	private static String text(NoteEdit edit, int id) {
		return ((EditText) edit.findViewById(id)).getText().toString();
	}

	/**
	 * A lock takes two calls, to enter and then repeat the passphrase; an unlock takes one.
	 */
	private static void confirm(NoteEdit edit, String passphrase) {
		((EditText) edit.findViewById(R.id.passphrase)).setText(passphrase);
		edit.findViewById(R.id.confirm).performClick();
	}

	/**
	 * Locks a new note with the passphrase and tears the editor down so the encrypted body is
	 * saved; returns the note's id.
	 */
	private long lockedNote(String title, String body, String passphrase) {
		long id = Notes.create(title, body, "Active");
		ActivityController<NoteEdit> c = Notes.open(id);
		shadowOf(c.get()).clickMenuItem(R.id.menu_lock);
		confirm(c.get(), passphrase);
		confirm(c.get(), passphrase);
		c.pause().stop().destroy();
		return id;
	}

	@Test
	public void lockSavesEncryptedBodyAndListShowsLock() {
		long id = lockedNote("Bank", "pin 1234", "secret");
		// Mode "1" marks a locked note, and its body must pass the same hex test as ciphertext.
		assertEquals("1", Notes.read(id, "mode"));
		String body = Notes.read(id, "body");
		assertTrue(CryptoHelper.isHexString(body));

		Notepadv3 list = Robolectric.setupActivity(Notepadv3.class);
		ListView lv = list.getListView();
		// A null convertView makes the adapter build a fresh row, whose lock icon must be visible.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.lock_image).getVisibility());
	}

	@Test
	public void differentPassphrasesDropTheLock() {
		long id = Notes.create("Bank", "pin 1234", "Active");
		ActivityController<NoteEdit> c = Notes.open(id);
		NoteEdit edit = c.get();
		shadowOf(edit).clickMenuItem(R.id.menu_lock);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.passwin).getVisibility());
		confirm(edit, "one");
		confirm(edit, "two");
		// When the two passphrases differ, the passphrase area closes and a toast says so.
		assertEquals(View.GONE, edit.findViewById(R.id.passwin).getVisibility());
		assertEquals(edit.getString(R.string.passphrases_not_match), ShadowToast.getTextOfLatestToast());
		c.pause();
		// The note is saved without a lock: mode "0" and its clear body.
		assertEquals("0", Notes.read(id, "mode"));
		assertEquals("pin 1234", Notes.read(id, "body"));
	}

	@Test
	public void unlockShowsClearBodyOnlyForTheRightPassphrase() {
		long id = lockedNote("Bank", "pin 1234", "secret");
		String cipher = Notes.read(id, "body");
		ActivityController<NoteEdit> c = Notes.open(id);
		NoteEdit edit = c.get();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.passwin).getVisibility());
		// A locked note opens with its body disabled until it is unlocked.
		assertFalse(edit.findViewById(R.id.body).isEnabled());

		confirm(edit, "wrong");
		assertEquals(edit.getString(R.string.wrong_key), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.findViewById(R.id.body).isEnabled());
		c.pause().stop().destroy();
		// A failed unlock must not change the stored ciphertext when the editor closes.
		assertEquals(cipher, Notes.read(id, "body"));

		edit = Notes.open(id).get();
		confirm(edit, "secret");
		assertEquals(View.GONE, edit.findViewById(R.id.passwin).getVisibility());
		// The body can start with a status line, as statusLineReadsDueTodayTomorrowOrAt shows, so
		// only its end is checked.
		assertTrue(text(edit, R.id.body).endsWith("pin 1234"));
	}

	@Test
	public void removeLockSavesClearText() {
		long id = lockedNote("Bank", "pin 1234", "secret");
		ActivityController<NoteEdit> c = Notes.open(id);
		confirm(c.get(), "secret");
		// Removing the lock after an unlock makes the next save store the clear text.
		shadowOf(c.get()).clickMenuItem(R.id.menu_remove_lock);
		c.pause();
		assertEquals("0", Notes.read(id, "mode"));
		assertEquals("pin 1234", Notes.read(id, "body"));
	}

	@Test
	public void eachOpenNoteKeepsItsOwnPassphrase() {
		// Two locked notes with different passphrases are unlocked at the same time.
		long first = lockedNote("Bank", "pin 1234", "one");
		long second = lockedNote("Safe", "code 42", "two");
		ActivityController<NoteEdit> a = Notes.open(first);
		confirm(a.get(), "one");
		confirm(Notes.open(second).get(), "two");
		shadowOf(a.get()).clickMenuItem(R.id.menu_edit);
		((EditText) a.get().findViewById(R.id.editwin)).setText("Bank\npin 5678");
		a.pause();
		NoteEdit again = Notes.open(first).get();
		confirm(again, "one");
		assertTrue(text(again, R.id.body).endsWith("pin 5678"));
	}

	/**
	 * Idling the main looper lets the dialog show before it is fetched.
	 */
	private AlertDialog reminderDialog(NoteEdit edit) {
		shadowOf(edit).clickMenuItem(R.id.menu_reminder);
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Presses the positive button and idles so that its handler runs.
	 */
	private static void set(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void reminderSetsAlarmNotifiesAndOpensNote() {
		long id = Notes.create("Call", "the dentist", "Active");
		NoteEdit edit = Notes.open(id).get();
		AlertDialog dialog = reminderDialog(edit);
		// Item 1 is one hour.
		shadowOf(dialog).clickOnItem(1); // one hour
		set(dialog);
		assertNotNull(Notes.read(id, "reminder"));
		ShadowAlarmManager alarms = Notes.alarms();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		long inAnHour = System.currentTimeMillis() + 3600 * 1000;
		// The alarm may be up to two minutes off from one hour after now.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - inAnHour) < 120 * 1000);

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// Runs the alarm's broadcast by hand with the intent the alarm holds.
		new Reminder().onReceive(context, fired);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is R.layout.note_edit plus the note id.
		Notification notification = shadowOf(nm).getNotification((int) (R.layout.note_edit + id));
		assertNotNull(notification);
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityController<NoteEdit> c = Robolectric.buildActivity(NoteEdit.class, opened).setup();
		assertEquals("Call", c.get().getTitle().toString());
		// Opening the note from the notification clears it, and the save on pause clears the
		// reminder column.
		assertNull(shadowOf(nm).getNotification((int) (R.layout.note_edit + id)));
		c.pause();
		assertNull(Notes.read(id, "reminder"));
	}

	/** Picks a custom time the given days ahead in the reminder dialog's time picker. */
	private static Calendar pick(AlertDialog dialog, int daysAhead) {
		// Item 3 opens the custom date and time picker, and its done button closes it.
		shadowOf(dialog).clickOnItem(3); // custom
		ShadowLooper.idleMainLooper();
		Dialog picker = ShadowDialog.getLatestDialog();
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, daysAhead);
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(when.get(Calendar.YEAR),
				when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
		time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(when.get(Calendar.MINUTE));
		picker.findViewById(R.id.timePickerDone).performClick();
		return when;
	}

	@Test
	public void customReminderTimeIsSetUnlessItIsPast() {
		long id = Notes.create("Call", "the dentist", "Active");
		NoteEdit edit = Notes.open(id).get();
		AlertDialog dialog = reminderDialog(edit);
		// A date three days back is in the past, so the dialog title shows the overdue text.
		pick(dialog, -3);
		assertEquals(edit.getString(R.string.overdue), shadowOf(dialog).getTitle().toString());
		Calendar when = pick(dialog, 3);
		String chosen = new SimpleDateFormat(NoteEdit.DATE_FORMAT).format(when.getTime());
		// A future time shows in the title, formatted with NoteEdit.DATE_FORMAT.
		assertEquals(chosen, shadowOf(dialog).getTitle().toString());
		set(dialog);
		assertEquals(chosen, Notes.read(id, "reminder"));
		ShadowAlarmManager alarms = Notes.alarms();
		// Compared at minute resolution, because the pickers do not set seconds.
		assertEquals(when.getTimeInMillis() / 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 60000);
	}

	@Test
	public void reminderSetAgainInTheSameWindowIsKept() {
		long id = Notes.create("Call", "the dentist", "Active");
		NoteEdit edit = Notes.open(id).get();
		AlertDialog dialog = reminderDialog(edit);
		shadowOf(dialog).clickOnItem(1); // one hour
		set(dialog);
		String stored = Notes.read(id, "reminder");
		dialog = reminderDialog(edit);
		// When reopened, the dialog's title shows the stored reminder.
		assertEquals(stored, shadowOf(dialog).getTitle().toString());
		set(dialog);
		assertEquals(stored, Notes.read(id, "reminder"));
		// Setting it again keeps the same time and still leaves one alarm.
		assertEquals(1, Notes.alarms().getScheduledAlarms().size());
	}

	@Test
	public void reminderNeverCancelsAlarm() {
		long id = Notes.create("Call", "the dentist", "Active");
		NoteEdit edit = Notes.open(id).get();
		AlertDialog dialog = reminderDialog(edit);
		set(dialog); // half an hour, the default choice
		ShadowAlarmManager alarms = Notes.alarms();
		assertEquals(1, alarms.getScheduledAlarms().size());
		dialog = reminderDialog(edit);
		// Item 4 means never; it must cancel the alarm and clear the reminder.
		shadowOf(dialog).clickOnItem(4); // never
		set(dialog);
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertNull(Notes.read(id, "reminder"));
	}

	@Test
	public void statusLineReadsDueTodayTomorrowOrAt() {
		SimpleDateFormat format = new SimpleDateFormat(NoteEdit.DATE_FORMAT);
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		// Midnight today, tomorrow and the day after should read as these prefixes; for the third
		// only "Due at " is fixed, since the date that follows it varies.
		String[] expected = { "Due today at 00:00", "Due tomorrow at 00:00", "Due at " };
		for (String status : expected) {
			long id = Notes.create("Task", "body", "Active");
			NotesDb db = Notes.db();
			// The reminder is written straight to the database before the note is opened.
			db.updateNoteReminder(id, format.format(midnight.getTime()));
			db.close();
			String shown = text(Notes.open(id).get(), R.id.body);
			assertTrue(shown, shown.startsWith(status));
			midnight.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Test
	public void bootSetsAlarmsAgainForNotesNotInTrash() {
		NotesDb db = Notes.db();
		// The fifth argument is the reminder text; Kept is the only note with a reminder that is
		// not in Trash.
		long kept = db.createNote("Kept", "", 0, null, "01/02/2030 10:00", null, "Active");
		db.createNote("Trashed", "", 0, null, "01/02/2030 10:00", null, "Trash");
		db.createNote("None", "", 0, null, null, null, "Active");
		db.close();
		new OnBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<ShadowAlarmManager.ScheduledAlarm> alarms = Notes.alarms().getScheduledAlarms();
		assertEquals(1, alarms.size());
		// The rescheduled alarm's intent has the action "open " followed by the note id.
		assertEquals("open " + kept, shadowOf(alarms.get(0).operation).getSavedIntent().getAction());
	}

	@Test
	public void linkifyAndUnlinkify() {
		long id = Notes.create("Contacts", "see https://example.com or mail a@example.com", "Active");
		NoteEdit edit = Notes.open(id).get();
		EditText body = (EditText) edit.findViewById(R.id.body);
		shadowOf(edit).clickMenuItem(R.id.menu_linkify);
		URLSpan[] links = body.getText().getSpans(0, body.length(), URLSpan.class);
		// One URL and one email address give two links.
		assertEquals(2, links.length);
		shadowOf(edit).clickMenuItem(R.id.menu_unlinkify);
		assertEquals(0, ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length);
	}

	@Test
	public void todoListShowsChecklistAndSavesTicks() {
		// Lines starting with "# " are to-do items, and a trailing " (x)" marks one as ticked.
		long id = Notes.create("Shopping", "# milk (x)\n# eggs", "Active");
		ActivityController<NoteEdit> c = Notes.open(id);
		ListView todo = (ListView) c.get().findViewById(R.id.todolist);
		assertEquals(View.VISIBLE, todo.getVisibility());
		assertEquals(View.GONE, c.get().findViewById(R.id.body).getVisibility());
		assertEquals("eggs", todo.getAdapter().getItem(1));
		assertTrue(todo.isItemChecked(0));
		todo.performItemClick(null, 1, 1);
		c.pause();
		// Ticking row 1 adds " (x)" to it, and the save ends every line with a newline.
		assertEquals("# milk (x)\n# eggs (x)\n", Notes.read(id, "body"));
	}

	@Test
	public void quickEditShowsTitleAndBodyTogetherInScaledText() {
		// The text size with default settings, measured before the preferences change.
		float normal = ((EditText) Notes.open(Notes.create("a", "b", "Active")).get()
				.findViewById(R.id.editwin)).getTextSize();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("quick_edit", true).putString("text_size", "1.5").commit();
		long id = Notes.create("Title", "Body", "Active");
		ActivityController<NoteEdit> c = Notes.open(id);
		NoteEdit edit = c.get();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.title).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.body).getVisibility());
		assertEquals("Title", text(edit, R.id.title));
		assertEquals("Body", text(edit, R.id.editwin));
		// With a multiplier of 1.5, the text must be 1.5 times the default size, within 0.01.
		assertEquals(normal * 1.5f, ((EditText) edit.findViewById(R.id.editwin)).getTextSize(), 0.01f);
		((EditText) edit.findViewById(R.id.editwin)).setText("New body");
		c.pause();
		assertEquals("New body", Notes.read(id, "body"));
	}
}
