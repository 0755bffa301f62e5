package com.android.demo.notepad3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Simple notes database access helper class. Defines the basic CRUD
 * operations for the notepad example, and gives the ability to list all
 * notes as well as retrieve or modify a specific note.
 * 
 */
public class NotesDb {

	public static final String KEY_PICS = "pictures";
	public static final String KEY_LABELS = "labels";
	public static final String KEY_REMINDER = "reminder";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_MODE = "mode";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DATE = "date";

	private static final String TAG = "NotesDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE =
		"create table notes (_id integer primary key autoincrement, "
				+ "title text not null, body text not null, mode integer, pictures text," +
						" reminder text, date text, labels text);";


	private static final String DATABASE_NAME = "data";
	private static final String DATABASE_TABLE = "notes";
	private static final int DATABASE_VERSION = 6;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ".");

			// Each step runs only when the stored version is at or below the one that lacked its
			// column, so an old database gets every later column in order. A "duplicate column"
			// error means the column already exists and is ignored; any other error is rethrown.
			if (oldVersion <= 2 && newVersion > 2) {
				try {
					db.execSQL("ALTER TABLE "
							+ DATABASE_TABLE + " ADD COLUMN "
							+ KEY_PICS + " text");
				} catch (SQLiteException ex) {
					String msg = ex.getMessage();
					if (msg.indexOf("duplicate column") < 0)
						throw ex;
				}
			}

			if (oldVersion <= 3 && newVersion > 3) {
				try {
					db.execSQL("ALTER TABLE "
							+ DATABASE_TABLE + " ADD COLUMN "
							+ KEY_REMINDER + " text");
				} catch (SQLiteException ex) {
					String msg = ex.getMessage();
					if (msg.indexOf("duplicate column") < 0)
						throw ex;
				}
			}

			if (oldVersion <= 4 && newVersion > 4) {
				try {
					db.execSQL("ALTER TABLE "
							+ DATABASE_TABLE + " ADD COLUMN "
							+ KEY_DATE + " text");
				} catch (SQLiteException ex) {
					String msg = ex.getMessage();
					if (msg.indexOf("duplicate column") < 0)
						throw ex;
				}
			}
			
			if (oldVersion <= 5 && newVersion > 5) {
				try {
					db.execSQL("ALTER TABLE "
							+ DATABASE_TABLE + " ADD COLUMN "
							+ KEY_LABELS + " text");
				} catch (SQLiteException ex) {
					String msg = ex.getMessage();
					if (msg.indexOf("duplicate column") < 0)
						throw ex;
				}
                // Every existing note gets the Active label, including notes that had none,
                // because the labels column is new at this version.
                String defaultLabel = ":Active:";
                
                // put the Active Label to all notes
                db.execSQL("UPDATE " + DATABASE_TABLE + " SET "
						+ KEY_LABELS + 
						"='" + defaultLabel + "'");
				
			}
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public NotesDb(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the notes database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public NotesDb open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDb.close();
		mDbHelper.close();
	}


	/**
	 * Create a new note using the title and body provided. If the note is
	 * successfully created return the new rowId for that note, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param title the title of the note
	 * @param body the body of the note
	 * @param mode the note mode
	 * @param pics the pictures of the note
	 * @param reminder the date and time of reminder
	 * @param date the date of the note
	 * @param label the label of this note
	 * @return rowId or -1 if failed
	 */
	public long createNote(String title, String body, int mode, String pics,
			String reminder, String date, String label) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_BODY, body);
		initialValues.put(KEY_MODE, mode);
		initialValues.put(KEY_PICS, pics);
		initialValues.put(KEY_REMINDER, reminder);
		initialValues.put(KEY_DATE, date);
		// Labels are stored wrapped in colons, so one label reads ":Work:" and the LIKE filters
		// match whole labels only, e.g. "%:Work:%" does not match ":Workout:".
		initialValues.put(KEY_LABELS,":"+label+":");
		Log.i("#####@@@@@@",label);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the note with the given rowId
	 * 
	 * @param rowId id of note to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteNote(long rowId) {
		WidgetController.unpin(mCtx, rowId);
		// Returns true only if a row with this id existed and was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;

	}

	/**
	 * Delete the note with the given rowId if the label is "Trash"
	 * if not, update the note's label to "Trash"
	 * 
	 * @param rowId id of note to delete or update
	 * @param label label filter used in the NotesList screen. if value is "Trash"
	 * then delete the note.
	 * @return true if deleted or updated, false otherwise
	 */
	public boolean deleteNote(long rowId,String label) {
		
		// The note is removed from the widget before the reminder is cleared and before it is
		// deleted or moved to Trash.
		WidgetController.unpin(mCtx, rowId);
		Cursor c = mDb.query(DATABASE_TABLE, new String[] { KEY_TITLE,
				KEY_REMINDER }, KEY_ROWID + "=" + rowId, null,
				null,null, null, null);
		// Assumes the row exists; with no matching row the cursor is empty and reading the
		// reminder throws.
		c.moveToFirst();
		String date = c.getString(c.getColumnIndexOrThrow(KEY_REMINDER));
		if (date != null) {
			updateNoteReminder(rowId, null);
			String title = c.getString(c.getColumnIndexOrThrow(KEY_TITLE));
			// The intent is rebuilt with the same action and target as when the reminder was set,
			// so the alarm manager matches and cancels that alarm.
			PendingIntent pi = Reminder.alertIntent(mCtx, rowId, title);
			AlarmManager am = (AlarmManager) mCtx
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
		}
		c.close();
		
		boolean result;

		// if the label is "Trash" delete the note. Otherwise replace the labels
		// with "Trash"

				if (label != null && label.equals("Trash")) {
					// Only a note already viewed under the Trash filter is really deleted; from
					// any other filter it is moved to Trash, and all its other labels are dropped.
					result = deleteNote(rowId);
				} else {
					updateNoteLabels(rowId, ":Trash:");
					result=true;
				}
			
		
		return result;
	}

	/**
	 * Return a Cursor over the list of all notes in the database
	 * 
	 * @param orderby How to order the rows
	 * @return Cursor over all notes
	 */
	public Cursor fetchAllNotes(String orderby) {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE,
				KEY_BODY, KEY_MODE, KEY_DATE,KEY_LABELS }, null,
				null, null, null, orderby);
	}

	/**
	 * Return a Cursor over the list of all notes with reminders in 
	 * the database
	 * 
	 * @return Cursor over all notes
	 */
	public Cursor fetchNotesWithReminder() {
		// Notes in Trash are left out so that their reminders are not set again after a reboot.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE,
				KEY_BODY, KEY_MODE, KEY_DATE, KEY_REMINDER,KEY_LABELS }, KEY_REMINDER
				+ " is not null and "+KEY_LABELS+" NOT LIKE '%:Trash:%'", null, null, null, null);
	}
	/**
	 * Return a Cursor over the list of all notes with the given label 
	 * in the database
	 * 
	 * @param orderby How to order the rows
	 * @param label label filter
	 * @return Cursor over all notes with the specified label
	 */
	public Cursor fetchNotes(String label,String orderby) {

		// "All" means every note not in Trash; any other value matches notes that carry that
		// label. A null label throws here.
		if (label.equals("All")) {
			return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE,
					KEY_BODY, KEY_MODE, KEY_DATE,KEY_LABELS }, 
					KEY_LABELS+" NOT LIKE '%:Trash:%'", null, null, null, orderby);
		} else {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE,
				KEY_BODY, KEY_MODE, KEY_DATE,KEY_LABELS }, 
				KEY_LABELS+" LIKE ?", new String[] { "%:"+label+":%" }, null, null, orderby);
		}
	}
	
	/**
	 * Return a Cursor over the list of all notes whose title or body
	 * contains the given pattern
	 * 
	 * @param pattern used to find
	 * @return Cursor over all notes
	 */
	public Cursor fetchNotesBySearch(String pattern) {

		// The pattern is escaped as a SQL string literal, but % and _ typed by the user still act
		// as LIKE wildcards.
		String like_string = " LIKE "
				+ DatabaseUtils.sqlEscapeString("%" + pattern + "%");
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE,
				KEY_BODY, KEY_MODE, KEY_DATE,KEY_LABELS }, KEY_TITLE+ like_string +" OR "+
				KEY_BODY + like_string, null,null, null, null, null);
		// The cursor is moved to its first row before it is returned, so callers can read it at
		// once; an empty result leaves it past the end.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	
	/**
	 * Return a Cursor positioned at the note that matches the given rowId
	 * 
	 * @param rowId id of note to retrieve
	 * @return Cursor positioned to matching note, if found
	 * @throws SQLException if note could not be found/retrieved
	 */
	public Cursor fetchNote(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_TITLE, KEY_BODY, KEY_MODE, KEY_PICS,KEY_REMINDER, KEY_DATE,KEY_LABELS }, KEY_ROWID
				+ "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor over the list of all the given columns in the database
	 *  
	 * @return Cursor over all notes
	 */
	public Cursor fetchNotes(String[] columns) {
		return mDb.query(DATABASE_TABLE, columns, null,
				null, null, null, null);
	}

	/**
	 * Returns the selected columns for all notes with the given label 
	 * in the database
	 * 
	 * @param orderby How to order the rows 
	 * @param columns names of the columns to retrieve from database
	 * @param label label filter
	 * @return Cursor over all notes with the specified label
	 */
	public Cursor fetchNotes(String label,String orderby, String[] columns) {

		// Unlike the two-argument form, "All" gets no special handling here and matches only notes
		// whose labels include ":All:".
		return mDb.query(DATABASE_TABLE, columns, 
				KEY_LABELS+" LIKE ?", new String[] { "%:"+label+":%" }, null, null, orderby);
	}
	
	/**
	 * Update the note using the details provided. The note to be updated is
	 * specified using the rowId, and it is altered to use the title, body and
	 * mode values passed in
	 * 
	 * @param rowId id of note to update
	 * @param title value to set note title to
	 * @param body value to set note body to
	 * @param mode the note mode
	 * @param pics the pictures of the note
	 * @param date the date and time of reminder
	 * @return true if the note was successfully updated, false otherwise
	 */
	public boolean updateNote(long rowId, String title, String body, int mode,
			String pics, String date) {
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, title);
		args.put(KEY_BODY, body);
		args.put(KEY_MODE, mode);
		args.put(KEY_PICS, pics);
		// Passing a null date clears the reminder, since the column is set on every update.
		args.put(KEY_REMINDER, date);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean updateNote(long rowId, int mode,
			String pics, String date) {
		ContentValues args = new ContentValues();
		args.put(KEY_MODE, mode);
		args.put(KEY_PICS, pics);
		args.put(KEY_REMINDER, date);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	public boolean updateNoteReminder(long rowId,String date) {
		ContentValues args = new ContentValues();
		args.put(KEY_REMINDER, date);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean updateNoteLabels(long rowId,String labels) {
		ContentValues args = new ContentValues();
		args.put(KEY_LABELS, labels);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

}
