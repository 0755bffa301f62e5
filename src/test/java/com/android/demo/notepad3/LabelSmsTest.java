/*
 * Tests the label manager and SMS import, each opened from Notepadv3's menu for a result. The test
 * passes that result back with receiveResult and checks stored labels, note titles and note
 * columns. SMS rows go through a content provider registered under the "sms" authority at the
 * start of each import test. importSms ties these steps together: open, tick rows, press a button,
 * return the result.
 */
package com.android.demo.notepad3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.android.demo.notepad3.stubs.RowProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The label manager and SMS import, run from Notepadv3. */
@RunWith(RobolectricTestRunner.class)
public class LabelSmsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Labels are stored as one string, with a colon after each name; the default is empty.
	 */
	private String storedLabels() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("labels", "");
	}

	@Test
	public void labelManagerAddsChoosesAndDeletesLabels() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("labels", "Home:Work:").commit();
		Notes.create("Shed", "paint it", "Home");
		long desk = Notes.create("Desk", "tidy it", "Active:Work");
		Notepadv3 list = Robolectric.setupActivity(Notepadv3.class);
		shadowOf(list).clickMenuItem(R.id.labels);
		Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
		LabelManagerActivity labels = Robolectric.buildActivity(LabelManagerActivity.class, asked)
				.setup().get();
		EditText name = (EditText) labels.findViewById(R.id.newlabel);
		// Adding with the name field still empty must leave the stored labels unchanged.
		labels.findViewById(R.id.add).performClick();
		assertEquals("Home:Work:", storedLabels());
		name.setText("Garden");
		labels.findViewById(R.id.add).performClick();
		assertEquals("Home:Work:Garden:", storedLabels());
		ListView lv = labels.getListView();
		// Three other rows come before the stored labels: Home is at position 3, Work at 4 and
		// Garden at 5.
		assertEquals(6, lv.getAdapter().getCount());

		// Runs pending layout so that getChildAt returns rows; a child's index matches its list
		// position only while the list is not scrolled.
		ShadowLooper.idleMainLooper();
		lv.getChildAt(4).performLongClick(); // Work
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", menu.getListView().getAdapter().getItem(1).toString());
		// Item 1 of the long-press menu is Delete.
		shadowOf(menu).clickOnItem(1);
		assertEquals("Home:Garden:", storedLabels());

		// Picking Home sets the list's filter, which is applied once the result is returned.
		lv.performItemClick(null, 3, 3); // Home
		shadowOf(list).receiveResult(asked, shadowOf(labels).getResultCode(),
				shadowOf(labels).getResultIntent());
		assertEquals("Notepad - Home", list.getTitle().toString());
		assertEquals(Arrays.asList("Shed"), Notes.titles(list.getListAdapter()));
		// Notes store labels with colons around each one, and Work has been removed from Desk.
		assertEquals(":Active:", Notes.read(desk, "labels"));
	}

	@Test
	public void deletingALabelLeavesLabelsThatContainIt() {
		// "ad" is a substring of "Road", so deleting it must not touch the note labelled Road.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("labels", "Home:ad:Road:").commit();
		long trip = Notes.create("Trip", "x", "Active:Road");
		long flyer = Notes.create("Flyer", "y", "Active:ad");
		Notepadv3 list = Robolectric.setupActivity(Notepadv3.class);
		shadowOf(list).clickMenuItem(R.id.labels);
		Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
		LabelManagerActivity labels = Robolectric.buildActivity(LabelManagerActivity.class, asked)
				.setup().get();
		ShadowLooper.idleMainLooper();
		labels.getListView().getChildAt(4).performLongClick(); // ad
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Delete
		assertEquals("Home:Road:", storedLabels());
		// The deletion has already been applied to the notes, so even a cancelled result with no
		// data leaves Flyer without "ad".
		shadowOf(list).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(":Active:Road:", Notes.read(trip, "labels"));
		assertEquals(":Active:", Notes.read(flyer, "labels"));
	}

	/**
	 * Inserts one inbox row, which needs the provider registered by the calling test.
	 */
	private static void sms(Context context, int id, String address, String date, String body) {
		ContentValues row = new ContentValues();
		row.put("_id", id);
		row.put("address", address);
		row.put("date", date);
		row.put("body", body);
		context.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
	}

	/** Opens SmsList from the note list, ticks the given rows and presses the given button. */
	private Notepadv3 importSms(int button, int... rows) {
		Notepadv3 list = Robolectric.setupActivity(Notepadv3.class);
		shadowOf(list).clickMenuItem(R.id.import_from_sms);
		Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
		SmsList smsList = Robolectric.buildActivity(SmsList.class, asked).setup().get();
		ListView lv = smsList.getListView();
		View view = null;
		// Ticking the same row twice unticks it, which untickedMessageIsLeftOut relies on.
		for (int row : rows) {
			view = lv.getAdapter().getView(row, view, lv); // one row view, recycled as on a scroll
			((CheckBox) view.findViewById(R.id.check)).performClick();
		}
		smsList.findViewById(button).performClick();
		shadowOf(list).receiveResult(asked, shadowOf(smsList).getResultCode(),
				shadowOf(smsList).getResultIntent());
		return list;
	}

	@Test
	public void importMakesNotesOfTickedMessages() {
		Robolectric.setupContentProvider(RowProvider.class, "sms");
		sms(context, 1, "555-0100", "0", "see you at six");
		sms(context, 2, "555-0101", "1000", "Shopping\nmilk\neggs");
		sms(context, 3, "555-0102", "2000", "not imported");
		// Rows 1 and 0 are ticked; row 2 is not.
		Notepadv3 list = importSms(R.id.import_sms, 1, 0);

		// A one-line message gets the title "SMS from <address> at <date>", with the date
		// formatted in the default time zone; here it comes from date 0.
		String at = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date(0));
		// A multi-line message uses its first line as the title and the rest as the body, as the
		// checks below show.
		assertEquals(Arrays.asList("Shopping", "SMS from 555-0100 at " + at),
				Notes.titles(list.getListAdapter()));
		assertEquals("milk\neggs", Notes.read(1, "body"));
		assertEquals("see you at six", Notes.read(2, "body"));
		assertEquals(":Active:", Notes.read(2, "labels"));
	}

	@Test
	public void untickedMessageIsLeftOut() {
		Robolectric.setupContentProvider(RowProvider.class, "sms");
		sms(context, 1, "555-0100", "0", "First\none");
		sms(context, 2, "555-0101", "0", "Second\ntwo");
		// Row 0 is ticked and then unticked, so only Second is imported.
		Notepadv3 list = importSms(R.id.import_sms, 0, 1, 0);
		assertEquals(Arrays.asList("Second"), Notes.titles(list.getListAdapter()));
	}

	@Test
	public void importedHexBodyIsALockedNote() throws Exception {
		Robolectric.setupContentProvider(RowProvider.class, "sms");
		CryptoHelper crypto = new CryptoHelper(1);
		crypto.setPassword("secret");
		// The body's second line is hex ciphertext, so the imported note must be stored as locked,
		// with mode "1".
		sms(context, 1, "555-0100", "0", "Code\n" + crypto.encrypt("door 4321"));
		importSms(R.id.import_sms, 0);
		assertEquals("1", Notes.read(1, "mode"));

		NoteEdit edit = Notes.open(1).get();
		((EditText) edit.findViewById(R.id.passphrase)).setText("secret");
		edit.findViewById(R.id.confirm).performClick();
		// Only the end of the body is checked: with the right passphrase the decrypted text
		// appears there.
		assertEquals(true, ((EditText) edit.findViewById(R.id.body)).getText().toString()
				.endsWith("door 4321"));
	}

	@Test
	public void cancelImportsNothing() {
		Robolectric.setupContentProvider(RowProvider.class, "sms");
		sms(context, 1, "555-0100", "0", "hello");
		// Row 0 is ticked, but Cancel must still import nothing.
		Notepadv3 list = importSms(R.id.cancel, 0);
		assertEquals(0, list.getListAdapter().getCount());
	}
}
