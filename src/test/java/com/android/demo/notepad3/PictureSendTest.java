/*
 * Robolectric tests that add pictures to a note in the editor, remove them, and send a note
 * through the SenderList picker. A content provider that stores rows in memory is registered for
 * the "media" authority before each test. It holds a row only for the picture URIs a test inserts,
 * so other URIs come back as empty cursors. Picture picks come back as activity results to the
 * editor. Send targets are ResolveInfo entries registered with the shadow package manager, and
 * each test checks the intent that the picked target would receive.
 */
package com.android.demo.notepad3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Gallery;
import android.widget.ListAdapter;

import com.android.demo.notepad3.stubs.RowProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

/** Pictures in a note and sending a note, run in NoteEdit and SenderList. */
@RunWith(RobolectricTestRunner.class)
public class PictureSendTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Only this URI gets a row in the media provider. The media id 7 used later has none.
	 */
	private final Uri picture = Uri.parse("content://media/external/images/media/42");

	@Before
	public void mediaStore() {
		// Registers the in-memory row provider for the "media" authority. It answers a query on a
		// URI with the rows inserted under that exact URI.
		Robolectric.setupContentProvider(RowProvider.class, "media");
		ContentValues row = new ContentValues();
		row.put("_size", 2048);
		context.getContentResolver().insert(picture, row);
	}

	/**
	 * Checks that the editor wraps a GET_CONTENT request in a chooser, then answers the chooser
	 * with the given URI as the picked data.
	 */
	private static void insert(NoteEdit edit, Uri uri) {
		shadowOf(edit).clickMenuItem(R.id.menu_insert_pic);
		Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
		Intent asked = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static int pictures(NoteEdit edit) {
		// The number of pictures shown equals the gallery adapter's item count.
		return ((Gallery) edit.findViewById(R.id.gallery)).getAdapter().getCount();
	}

	@Test
	public void insertKeepsOnlyKnownPicturesOnceAndSavesThem() {
		long id = Notes.create("Trip", "photos", "Active");
		ActivityController<NoteEdit> c = Notes.open(id);
		insert(c.get(), picture);
		insert(c.get(), picture);
		insert(c.get(), Uri.parse("content://media/external/images/media/7"));
		// A repeated insert of the same URI and an insert of a URI without a media row both leave
		// the count at 1.
		assertEquals(1, pictures(c.get()));
		c.pause().stop().destroy();
		// Pictures are stored as URIs, each followed by ";".
		assertEquals(picture + ";", Notes.read(id, "pictures"));
		// Reopening the note shows the stored picture again.
		assertEquals(1, pictures(Notes.open(id).get()));
	}

	@Test
	public void removePictureDropsSelectedOne() {
		long id = Notes.create("Trip", "photos", "Active");
		NotesDb db = Notes.db();
		// Stores one picture on the note directly, in the ";" terminated form, before the editor
		// opens it.
		db.updateNote(id, 0, picture + ";", null);
		db.close();
		ActivityController<NoteEdit> c = Notes.open(id);
		shadowOf(c.get()).clickMenuItem(R.id.menu_remove_pic);
		assertEquals(0, pictures(c.get()));
		// Pausing alone is enough to save, and an empty picture list is stored as an empty string.
		c.pause();
		assertEquals("", Notes.read(id, "pictures"));
	}

	@Test
	public void pictureWithoutMediaIdIsShown() {
		Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A43");
		// This URI has its own authority, so a separate provider is registered for it, with a size
		// row inserted just as for media pictures.
		Robolectric.setupContentProvider(RowProvider.class, document.getAuthority());
		ContentValues row = new ContentValues();
		row.put("_size", 2048);
		context.getContentResolver().insert(document, row);
		NoteEdit edit = Notes.open(Notes.create("Trip", "photos", "Active")).get();
		insert(edit, document);
		Gallery gallery = (Gallery) edit.findViewById(R.id.gallery);
		// A view is expected for the picture even though its URI is not a media-store URI.
		assertNotNull(gallery.getAdapter().getView(0, null, gallery));
	}

	/**
	 * Makes the package manager resolve an intent with this action and MIME type to a target with
	 * the given label.
	 */
	private static void target(String action, String type, String pkg, String name, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = name;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addResolveInfoForIntent(new Intent(action).setType(type), info);
	}

	/** Sends note "Lunch" / "at noon" through SenderList and returns what the picked target gets. */
	private Intent send(int pick) {
		target(Intent.ACTION_SEND, "image/*", "com.test.mail", "com.test.email.Compose", "Mail");
		target(Intent.ACTION_SEND, "image/*", "com.test.share", "com.test.share.Share", "Another");
		target(Intent.ACTION_SEND, "image/*", "com.test.bird", "com.test.twitter.Post", "Bird");
		// This target answers ACTION_EDIT with any type, unlike the three ACTION_SEND targets.
		target(Intent.ACTION_EDIT, "*/*", "com.test.cal", "com.test.calendar.EditEvent", "Agenda");
		NoteEdit edit = Notes.open(Notes.create("Lunch", "at noon", "Active")).get();
		shadowOf(edit).clickMenuItem(R.id.menu_send);
		SenderList senders = Notes.next(edit, SenderList.class).get();
		ListAdapter adapter = senders.getListAdapter();
		String shown = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			shown += ((ResolveInfo) adapter.getItem(i)).loadLabel(senders.getPackageManager()) + " ";
		}
		// The list is expected to show "Bird", "Mail" and "Agenda" in that order. "Another" is not
		// shown even though it was registered.
		assertEquals("Bird Mail Agenda ", shown);
		// The position is also passed as the item id.
		senders.getListView().performItemClick(null, pick, pick);
		return shadowOf(senders).getNextStartedActivity();
	}

	@Test
	public void sendAttachesEveryPicture() {
		Uri second = Uri.parse("content://media/external/images/media/43");
		ContentValues row = new ContentValues();
		row.put("_size", 1024);
		context.getContentResolver().insert(second, row);
		// Only a SEND_MULTIPLE target is registered, so it is row 0.
		target(Intent.ACTION_SEND_MULTIPLE, "image/*", "com.test.mail", "com.test.email.Compose", "Mail");
		long id = Notes.create("Trip", "photos", "Active");
		NotesDb db = Notes.db();
		db.updateNote(id, 0, picture + ";" + second + ";", null);
		db.close();
		NoteEdit edit = Notes.open(id).get();
		shadowOf(edit).clickMenuItem(R.id.menu_send);
		SenderList senders = Notes.next(edit, SenderList.class).get();
		senders.getListView().performItemClick(null, 0, 0);
		Intent sent = shadowOf(senders).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		// Every stored picture is attached in stored order, as content URIs under EXTRA_STREAM.
		assertEquals(Arrays.asList(picture, second), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sendListsMatchingTargetsAndGivesCalendarTitleAndDescription() {
		// Position 2 in the list above is "Agenda".
		Intent sent = send(2);
		assertEquals(Intent.ACTION_EDIT, sent.getAction());
		assertEquals(new ComponentName("com.test.cal", "com.test.calendar.EditEvent"), sent.getComponent());
		assertEquals("Lunch", sent.getStringExtra("title"));
		assertEquals("at noon", sent.getStringExtra("description"));
	}

	@Test
	public void sendGivesMessagingTargetsTheSmsBody() {
		// Position 0 in the list above is "Bird".
		Intent sent = send(0);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// A SEND target gets the title and body joined by a newline as its text, and the title
		// alone as its subject.
		assertEquals("Lunch\nat noon", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Lunch", sent.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
