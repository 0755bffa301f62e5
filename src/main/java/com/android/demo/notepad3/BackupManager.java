/*
 * Creates, lists, restores, deletes and prunes copies of the app's "data" database under a "notes"
 * folder on external storage, and also writes plain-text exports there. One shared instance holds
 * the storage roots read at construction (mVold) and the last Context passed to
 * getInstance(Context); the other methods use that context. backupStorage picks the folder for new
 * files from the "backup_storage" preference, while backupList, deleteBackup and restore search
 * every root. Names start with a timestamp in DATE_FORMAT_NOW, so a reverse string sort lists the
 * newest first.
 */
package com.android.demo.notepad3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Encapsulate all backup management functions, such as backup, export, restore,
 * delete, auto backup and so on.
 */
public class BackupManager {
	public final static String APP_DATA_FILE = "/data/data/com.android.demo.notepad3/databases/data";

	/**
	 * Fields are zero-padded and run from year down to second, so names compare as text in time
	 * order.
	 */
	public final static String DATE_FORMAT_NOW = "yyyy-MM-dd_HH-mm-ss";

	public final static String KEY_LATEST_AUTOSAVE = "latest_auto_save";
	public final static String KEY_AUTOSAVE = "auto_save";
	/**
	 * The number of newest auto and deleted backups that autoSave keeps regardless of age.
	 */
	public final static int AUTO_KEEP = 10;

	private Context context;
	/**
	 * These are the candidate storage roots. Index 0 is always the default external storage
	 * directory, and the "backup_storage" preference selects a root by index.
	 */
	private ArrayList<String> mVold;

	/**
	 * Holder idiom: the JVM builds INSTANCE once, on first access of this class, without explicit
	 * locking.
	 */
	private static class BackupManagerHolder {
		public static final BackupManager INSTANCE = new BackupManager();
	}

	private BackupManager() {
		mVold = new ArrayList<String>();
		analyzeStorageOptions();
	}

	/**
	 * Set context for BackupManager
	 * 
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Get singleton instance.
	 * 
	 * @param context
	 * 
	 * @return
	 */
	public static BackupManager getInstance(Context context) {
		// This overwrites the context shared by every user of the singleton, so later methods use
		// the most recent caller's context.
		BackupManagerHolder.INSTANCE.setContext(context);
		return BackupManagerHolder.INSTANCE;
	}

	/**
	 * Leaves the stored context unchanged; it stays null until getInstance(Context) or setContext
	 * is called.
	 */
	public static BackupManager getInstance() {
		return BackupManagerHolder.INSTANCE;
	}
	
	/**
	 * get the backup root path as base path
	 * 
	 * @return
	 */
	private String backupStorage() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String value = pref.getString("backup_storage", "0");
		int storage = Integer.parseInt(value);
		String notesPath = null;

		// An index beyond the known roots falls back to the external storage directory. It yields
		// null when that storage is not mounted, and callers treat null as no storage.
		if (storage >= mVold.size()) {
			String storageState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(storageState)) {
				notesPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			}
		} else {
			notesPath = mVold.get(storage);
		}
		return notesPath;
	}

	/**
	 * Delete backup file
	 * 
	 * @param filename
	 */
	public void deleteBackup(String filename) {
		String notesPath = backupStorage();
		// The list holds backups from every storage, so the one that has the file is used.
		for (String path : mVold) {
			// Later matches win, so if several roots hold the same name, the last one in mVold is
			// used.
			if (new File(path + "/notes/" + filename).exists())
				notesPath = path;
		}
		if (notesPath != null) {
			notesPath = notesPath + "/notes/" + filename;
			File oldFile = new File(notesPath);
			File newFile = new File(notesPath + ".deleted");
			oldFile.renameTo(newFile);
		}
	}

	/**
	 * New backup file
	 * 
	 * @param forCsv
	 *            : export or backup
	 * @return
	 */
	private String newBackupFile(boolean forCsv) {
		String notesPath = backupStorage();
		String backupFilename = null;

		if (notesPath != null) {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW,
					Locale.US);
			notesPath += "/notes";
			File dir = new File(notesPath);
			// mkdir creates only the "notes" level, so the chosen root must already exist.
			if (!dir.exists())
				dir.mkdir();
			// Produces <root>/notes/yyyy-MM-dd_HH-mm-ss, with ".txt" appended for exports.
			backupFilename = notesPath + "/" + sdf.format(cal.getTime());
			if (forCsv)
				backupFilename += ".txt";
		}

		return backupFilename;
	}

	/**
	 * Function for backing up by copying the app data file to a new file into
	 * external storage.
	 * 
	 * @param isAutoBackup
	 * @throws IOException
	 */
	public void backup(boolean isAutoBackup) throws IOException {
		String filename = newBackupFile(false);
		if (filename == null) {
			throw new IOException("No external storage.");
		}
		
		// The suffix follows the timestamp, and backupList accepts it because the character after
		// the parsed date is '_'.
		if (isAutoBackup)
			filename += "_auto";

		Log.i("###@@@@@", filename);

		File target = new File(filename);
		target.createNewFile();
		copyFile(context.getDatabasePath("data").getPath(), filename);
	}

	/**
	 * Export notes data into a .txt file in external storage.
	 * 
	 * @param db
	 * @throws IOException
	 */
	public void export(NotesDb db) throws IOException {
		String filename = newBackupFile(true);
		if (filename == null) {
			throw new IOException("No external storage.");
		}

		File target = new File(filename);
		target.createNewFile();
		FileOutputStream fos = new FileOutputStream(target);
		PrintStream ps = new PrintStream(fos);

		Cursor c = db.fetchAllNotes(null);
		int titleIndex = c.getColumnIndex("title");
		int bodyIndex = c.getColumnIndex("body");

		if (c.moveToFirst()) {
			do {
				// only export title and body
				String title = c.getString(titleIndex);
				String body = c.getString(bodyIndex);
				// Each note becomes a "[title]" line, then the body, then a blank line, since
				// println adds a second break after the embedded "\n".
				ps.println("[" + title + "]");
				ps.println(body + "\n");
			} while (c.moveToNext());
		}
		c.close();

		ps.close();
		// PrintStream keeps its write errors to itself, so a failed export is reported from here.
		if (ps.checkError())
			throw new IOException("Export failed.");
	}

	private void copyFile(String src, String dst) throws IOException {
		try (FileInputStream fis = new FileInputStream(new File(src));
				FileOutputStream fos = new FileOutputStream(new File(dst))) {
			// Copies in 8 KB chunks until read returns -1. Both streams close even if a read or
			// write throws.
			byte[] buffer = new byte[8192];
			while (true) {
				int numRead = fis.read(buffer);
				if (numRead == -1)
					break;
				fos.write(buffer, 0, numRead);
			}
		}
	}

	/** auto save data file */
	public void autoSave() {
		SharedPreferences appPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Holds the time of the pending scheduled auto backup. An unparseable value is logged and
		// treated as missing.
		String latestAutoSave = appPref.getString(KEY_LATEST_AUTOSAVE, "");
		Date latest = null;
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.US);
		if (latestAutoSave.length() > 0) {
			try {
				latest = sdf.parse(latestAutoSave);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		Date now = new Date();
		// A new alarm is set only when none is recorded or the recorded time has passed, so calls
		// made before it fires add no alarm.
		if (latest == null || latest.compareTo(now) < 0) { // schedule auto save
			Intent intent = new Intent(context, AutoSaver.class);
			PendingIntent pintent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_ONE_SHOT);
			Calendar calendar = Calendar.getInstance();
			// Moves one day ahead, then pins the clock to 02:00 of that day; for example, a call
			// at 15:30 schedules 02:00 the next morning. Seconds and milliseconds keep their
			// current values.
			calendar.setTimeInMillis(now.getTime() + AlarmManager.INTERVAL_DAY);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.set(year, month, day, 2, 0);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires by wall-clock time even while the device sleeps. FLAG_ONE_SHOT lets
			// the pending intent be sent only once.
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);

			SharedPreferences.Editor prefEditor = appPref.edit();
			prefEditor.putString(KEY_LATEST_AUTOSAVE,
					sdf.format(calendar.getTime()));
			prefEditor.commit();

			Log.i("###@@@",
					"autosaving scheduled at " + sdf.format(calendar.getTime()));
		}

		// delete outdated auto backups
		String backupPath = backupStorage();
		if (backupPath != null) {
			File dir = new File(backupPath + "/notes");
			if (dir.exists() && dir.isDirectory()) {
				String[] filenames = dir.list();
				// Sorting newest first means the count below reaches AUTO_KEEP on the most recent
				// auto and deleted backups.
				Arrays.sort(filenames, Collections.reverseOrder());
				int count = 0;
				// Only names ending in "_auto" or ".deleted" are counted. The eleventh and later
				// are deleted only once their timestamp is over ten days old. Exports and manual
				// backups are never touched here.
				for (int i = 0; i < filenames.length; i++)
					if ((filenames[i].endsWith("_auto")
							|| filenames[i].endsWith(".deleted"))
							&& (++count > AUTO_KEEP)) {
						try {
							// parse(String) reads only the leading timestamp and ignores a
							// trailing "_auto" or ".deleted".
							Date backupTime = sdf.parse(filenames[i]);
							if (now.getTime() - backupTime.getTime() > 10 * AlarmManager.INTERVAL_DAY) // delete backup over 10 days
								new File(backupPath + "/notes/" + filenames[i])
										.delete();
						} catch (ParseException x) {
							x.printStackTrace();
						}
					}
			}
		}
	}

	
	public int storageCount() {
		return mVold.size();
	}

	/** Find all possible external storage options */
	private void analyzeStorageOptions() {
		readVoldFile();
	}

	/** read the vold.fstab file */
	private void readVoldFile() {
		String defaultStorage = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// The default root is added first so it keeps index 0 and is not repeated by the file's
		// entries.
		mVold.add(defaultStorage);

		// If the file is missing or unreadable, the error is logged and only the default root
		// remains.
		try (Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"))) {
			while (scanner.hasNext()) {
				String line = scanner.nextLine();

				if (line.startsWith("dev_mount")) {
					String[] lineElements = line.split(" ");
					// Takes the third space-separated field of a "dev_mount" line and drops
					// anything from the first ':' onward, so "/mnt/sdcard:extra" becomes
					// "/mnt/sdcard".
					String element = lineElements[2];

					if (element.contains(":"))
						element = element.substring(0, element.indexOf(":"));

					if (!element.equals(defaultStorage)) {
						mVold.add(element);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** filter list of backup file */
	public List<String> backupList() {
		List<String> fileList = new ArrayList<String>();
		// Results are grouped by root in mVold order, newest first within each root.
		for (String path : mVold) {
			File dir = new File(path + "/notes");
			if (dir.exists() && dir.isDirectory()) {
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW,
						Locale.US);
				String[] filenames = dir.list();
				Arrays.sort(filenames, Collections.reverseOrder());
				
				// parse(String, ParsePosition) returns null on failure and moves pos past the
				// consumed text, so the index is reset for each name.
				ParsePosition pos = new ParsePosition(0);
				for (int i = 0; i < filenames.length; i++) {
					pos.setIndex(0);
					// A name passes when a valid timestamp either ends it or is followed by '_'.
					// For example, "<timestamp>_auto" passes, an export "<timestamp>.txt" fails on
					// the '.', and the ".deleted" test rejects "<timestamp>_auto.deleted".
					if (sdf.parse(filenames[i], pos) != null
							&& !filenames[i].endsWith(".deleted") // ignore safe deleted file
							&& (pos.getIndex() == filenames[i].length() || filenames[i]
									.charAt(pos.getIndex()) == '_')) {
						fileList.add(filenames[i]);
					}
				}
			}	
		}
		return fileList;
	}
	
	/** Restore backup files from external storage. */
	public void restore(String filename) throws IOException {
		String backupPath = null;
		for (String path : mVold) {
			backupPath = path + "/notes/" + filename;
			File file = new File(backupPath);
			if (file.exists()){
				break;
			}
		}
		
		try {
			// Saving the current database first as an auto backup puts the pre-restore state in
			// backupList. A failed save does not block the restore.
			backup(true); // automatic backup before restore
		} catch (IOException x) {
			// ignore
		}
		// Overwrites the live database file in place with the chosen backup.
		copyFile(backupPath, context.getDatabasePath("data").getPath());
	}
}
