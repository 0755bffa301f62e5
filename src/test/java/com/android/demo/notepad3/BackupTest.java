/*
 * Tests backup, export, restore, backup deletion, automatic backup and the settings screen by
 * driving Robolectric activities through their menus. They then check the files left in a "notes"
 * directory and the toasts shown. Before each test, storage() uses reflection to rewrite the first
 * entry of BackupManager's mVold list, so every test writes under the test's external storage; the
 * notes field is set from that same path. Restore opens BackupList for a result, and the test
 * returns that result to Notepadv3 by hand with receiveResult, because nothing else delivers it.
 */
package com.android.demo.notepad3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Backup, export, restore and settings, run from Notepadv3 and the named classes. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Directory the tests expect backups and exports in; it is set by storage() before every test,
	 * and file() creates it on first use.
	 */
	private File notes;

	/** BackupManager is made once for the whole run: point it at this test's external storage. */
	@Before
	@SuppressWarnings("unchecked")
	public void storage() throws Exception {
		// The list is changed in place rather than replaced, so the shared instance sees the new
		// path; set(0) needs the list to be mutable and to hold at least one entry.
		Field vold = BackupManager.class.getDeclaredField("mVold");
		vold.setAccessible(true);
		List<String> paths = (List<String>) vold.get(BackupManager.getInstance(context));
		paths.set(0, Environment.getExternalStorageDirectory().getAbsolutePath());
		notes = new File(paths.get(0), "notes");
	}

	/**
	 * Writes content with the platform default charset, replacing any file of that name; mkdirs
	 * does nothing when the directory already exists.
	 */
	private File file(String name, String content) throws Exception {
		notes.mkdirs();
		File f = new File(notes, name);
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void backupCopiesDatabaseToTimeStampedFile() throws Exception {
		// One note gives the database something to hold before its file is compared with the
		// backup.
		Notes.create("Kept", "safe", "Active");
		Notepadv3 list = Robolectric.setupActivity(Notepadv3.class);
		shadowOf(list).clickMenuItem(R.id.backup);
		assertEquals(list.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
		File[] backups = notes.listFiles();
		assertEquals(1, backups.length);
		// A backup name is a bare timestamp such as 2020-01-01_00-00-00, with no extension; this
		// separates it from .txt exports and .deleted files.
		assertTrue(backups[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
		// The backup must be a byte-for-byte copy of the database named "data".
		assertArrayEquals(bytes(context.getDatabasePath("data")), bytes(backups[0]));
	}

	@Test
	public void backupWithoutStorageSaysSo() throws Exception {
		Notepadv3 list = Robolectric.setupActivity(Notepadv3.class);
		// This removes the directory above notes, and delete only succeeds on an empty directory,
		// so the assert also proves nothing was stored there beforehand.
		assertTrue(notes.getParentFile().delete());
		shadowOf(list).clickMenuItem(R.id.backup);
		assertEquals(list.getString(R.string.storage_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportWritesTitlesAndBodies() throws Exception {
		Notes.create("First", "one", "Active");
		// The note in Trash is still expected in the export, after the active one.
		Notes.create("Second", "two", "Trash");
		Notepadv3 list = Robolectric.setupActivity(Notepadv3.class);
		shadowOf(list).clickMenuItem(R.id.export);
		assertEquals(list.getString(R.string.export_done), ShadowToast.getTextOfLatestToast());
		File[] exports = notes.listFiles();
		assertTrue(exports[0].getName().endsWith(".txt"));
		// Each note is written as its title in brackets, a newline, the body, then a blank line.
		assertEquals("[First]\none\n\n[Second]\ntwo\n\n", new String(bytes(exports[0])));
	}

	@Test
	public void restoreReplacesDatabaseAndTakesLabels() throws Exception {
		Notes.create("Old", "note", "Active:Work");
		// The database is closed so that the copy below holds the Old note as written.
		Notes.db().close();
		// The empty file only reserves the name; the copy overwrites it, which is why
		// REPLACE_EXISTING is passed.
		File saved = file("2020-01-01_00-00-00", "");
		Files.copy(context.getDatabasePath("data").toPath(), saved.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Of these three files, only the _auto one should be offered for restore; the .txt export
		// and the .deleted backup must stay out of the list.
		file("2021-01-01_00-00-00.txt", "export");
		file("2019-01-01_00-00-00.deleted", "gone");
		file("2018-01-01_00-00-00_auto", "auto");
		NotesDb db = Notes.db();
		// Old is removed and New put in its place, so that after the restore the list shows which
		// database is live.
		db.deleteNote(1);
		db.createNote("New", "note", 0, null, null, null, "Active");
		db.close();

		Notepadv3 list = Robolectric.setupActivity(Notepadv3.class);
		shadowOf(list).clickMenuItem(R.id.restore);
		Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
		BackupList backups = Robolectric.buildActivity(BackupList.class, asked).setup().get();
		ListView lv = backups.getListView();
		// Newer names come first, and the count of 2 shows that the .txt and .deleted files were
		// filtered out.
		assertEquals("2020-01-01_00-00-00", lv.getAdapter().getItem(0));
		assertEquals("2018-01-01_00-00-00_auto", lv.getAdapter().getItem(1));
		assertEquals(2, lv.getAdapter().getCount());
		lv.setItemChecked(0, true);
		backups.findViewById(R.id.restore).performClick();
		// Hands BackupList's result back to Notepadv3, which then carries out the restore.
		shadowOf(list).receiveResult(asked, shadowOf(backups).getResultCode(),
				shadowOf(backups).getResultIntent());

		assertEquals(Arrays.asList("Old"), Notes.titles(list.getListAdapter()));
		// The labels preference is rebuilt from the restored notes: "Active:Work" yields "Work:",
		// with each label ending in a colon.
		assertEquals("Work:", PreferenceManager.getDefaultSharedPreferences(context)
				.getString("labels", ""));
		// Four files were written by this test, plus one, giving five.
		assertEquals(5, notes.list().length); // with the automatic backup of the replaced one
	}
	@Test
	public void deleteBackupRenamesItOutOfTheList() throws Exception {
		// A bare timestamp name makes this file count as a backup.
		file("2020-01-01_00-00-00", "db");
		BackupManager.getInstance(context);
		BackupList backups = Robolectric.setupActivity(BackupList.class);
		backups.getListView().setItemChecked(0, true);
		// The file is not removed: the assert below finds it under its name plus ".deleted".
		backups.findViewById(R.id.delete).performClick();
		assertTrue(new File(notes, "2020-01-01_00-00-00.deleted").exists());
		// A fresh BackupList no longer lists the renamed file.
		assertEquals(0, Robolectric.setupActivity(BackupList.class).getListAdapter().getCount());
	}

	@Test
	public void autoBackupIsScheduledOnceADayAndMadeByAutoSaver() throws Exception {
		// Twelve old automatic backups, dated January 1 to 12.
		for (int day = 1; day <= 12; day++) {
			file(String.format("2020-01-%02d_00-00-00_auto", day), "old");
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("auto_backup", true).commit();
		// Two saves in a row must still leave a single scheduled alarm.
		for (String text : new String[] { "Diary\nday one", "Diary\nday two" }) {
			Intent intent = new Intent(context, NoteEdit.class).putExtra("labels", "Active")
					.putExtra("editing", true);
			ActivityController<NoteEdit> c = Robolectric.buildActivity(NoteEdit.class, intent).setup();
			((EditText) c.get().findViewById(R.id.editwin)).setText(text);
			// Pausing the editor is what saves the note.
			c.pause();
		}
		List<ShadowAlarmManager.ScheduledAlarm> alarms = Notes.alarms().getScheduledAlarms();
		assertEquals(1, alarms.size());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
		// The alarm fires at two o'clock in the local time zone.
		assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
		Intent saver = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals(AutoSaver.class.getName(), saver.getComponent().getClassName());
		// Only the two oldest automatic backups are pruned: 12 minus 2 leaves 10, and the one
		// dated the 3rd is kept.
		assertFalse(new File(notes, "2020-01-01_00-00-00_auto").exists());
		assertFalse(new File(notes, "2020-01-02_00-00-00_auto").exists());
		assertTrue(new File(notes, "2020-01-03_00-00-00_auto").exists());

		Activity autoSaver = Robolectric.buildActivity(AutoSaver.class, saver).setup().get();
		// AutoSaver does its work in setup and finishes at once, with no screen of its own.
		assertTrue(autoSaver.isFinishing());
		// The 10 remaining backups plus the one AutoSaver just wrote make 11.
		assertEquals(11, notes.list().length);
	}

	@Test
	public void settingsShowChosenEntriesAndUpdateThem() {
		Settings settings = Robolectric.setupActivity(Settings.class);
		ListPreference order = (ListPreference) settings.findPreference("notes_order");
		// Summaries show each chosen entry's text, not its stored value.
		assertEquals("Normal", settings.findPreference("text_size").getSummary());
		assertEquals("Oldest first", order.getSummary());
		// The stored value "2" shows as the entry "By title, A to Z".
		order.setValue("2");
		assertEquals("By title, A to Z", order.getSummary());
		assertFalse(settings.findPreference("backup_storage").isEnabled());
	}
}
