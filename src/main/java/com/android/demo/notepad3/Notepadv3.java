/*
 * Lists notes from NotesDb for one label, or for a search query, and lets the user select rows by
 * id to archive, delete or relabel them through a toolbar and a labels dialog. The selection lives
 * in checkedItems and is saved across recreation as an int array, together with the label and the
 * scroll position; the toolbar is visible while the selection is non-empty. fillData builds one
 * SimpleCursorAdapter or points it at a new cursor, using the sort order stored in preferences.
 * Child activities report back through onActivityResult for restore, label choice and SMS import,
 * which then refills the list. If the database cannot open, setup stops after a backup attempt and
 * a dialog that finishes the activity.
 */
package com.android.demo.notepad3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class Notepadv3 extends ListActivity {

	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd_HH-mm-ss";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * ACTIVITY_CREATE, ACTIVITY_EDIT and ACTIVITY_SETTINGS have no branch there and only lead to
	 * the closing fillData.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;
	private static final int ACTIVITY_RESTORE = 2;
	private static final int ACTIVITY_LABEL = 3;
	private static final int ACTIVITY_IMPORT = 4;
	private static final int ACTIVITY_SETTINGS = 5;

	public static final String KEY_AUTOSAVE = "auto_save";
	/**
	 * Preference key whose string value is parsed as an int index into byOrderCommands, defaulting
	 * to "0".
	 */
	private static final String ORDER_OF_NOTES = "notes_order";

	public static final String LABEL_SEPARATOR = ":";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_FIRST_VISIBLE_INDEX = "first visible";
	private static final String KEY_OFFSET = "offset";
	private static final String KEY_CHECKED_NOTES = "checked notes";
	private static final String KEY_LABEL = "label";

	private int orderId = 0;
	/**
	 * ORDER BY clauses indexed by orderId: 0 and 1 sort by id ascending and descending, 2 and 3 by
	 * title, so the stored preference must be 0 to 3.
	 */
	private static final String[] byOrderCommands = { "_id ASC", "_id DESC",
			"title ASC", "title DESC" };

	private SharedPreferences appPref;
	/**
	 * First visible row index and its top pixel offset, captured by saveScrollPosition and
	 * reapplied by fillData.
	 */
	private int mTopItem = 0;
	private int mTopItemOffset = 0;

	/**
	 * Row ids of the selected notes in the order they were selected, with no duplicates, kept in
	 * step with the toolbar by checkItem.
	 */
	List<Integer> checkedItems;

	private LabelManager labelManager;

	/**
	 * Dialog ids for showDialog, built in onCreateDialog.
	 */
	private static final int DIALOG_LABELS_KEY = 1;
	private static final int DIALOG_VIEW_LABELS = 2;
	private static final int DIALOG_NEW_LABEL = 3;
	private static final int DIALOG_DB_FAIL = 4;

	public static final String APP_DATA_FILE = "/data/data/com.android.demo.notepad3/databases/data";

	private Toast toast;
	/**
	 * Set only when the backup in onCreate succeeds; it chooses the message of the fail dialog.
	 */
	private boolean dbBackedUp = false;

	/**
	 * Shows the toolbar while the selection is still empty, without changing the selection itself.
	 */
	public void checkBoxTouched() {
		if (checkedItems.size() == 0) {
			findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
		}
	}

	public boolean isChecked(int rowId) {
		return checkedItems.contains(rowId);
	}

	/**
	 * The toolbar is shown only on the change from zero to one selected and hidden only on the
	 * change back to zero, so checking an id that is already present neither duplicates it nor
	 * touches the view.
	 */
	public void checkItem(int rowId, boolean isChecked) {
		if (isChecked) {
			if (!checkedItems.contains(rowId)) {
				checkedItems.add(rowId);
				if (checkedItems.size() == 1) {
					View bar = findViewById(R.id.toolbar);
					bar.setVisibility(View.VISIBLE);
					bar.invalidate();
				}
			}
		} else {
			// Boxed so List.remove(Object) removes the value; remove(int) would treat rowId as a
			// position.
			checkedItems.remove(Integer.valueOf(rowId));
			if (checkedItems.size() == 0) {
				View bar = findViewById(R.id.toolbar);
				bar.setVisibility(View.GONE);
				bar.invalidate();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appPref = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.notes_list);
		// Parsed here for the first sort; fillData parses it again on each refill, so a changed
		// preference takes effect then.
		orderId = Integer.parseInt(appPref.getString(ORDER_OF_NOTES, "0"));
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		mDb = new NotesDb(this);
		// Made before the database opens, so that onSaveInstanceState has it even when the fail
		// dialog ends setup, and before the restore loop below, whose checkItem also shows the
		// toolbar for restored selections.
		checkedItems = new ArrayList<Integer>(10);
		// If the database cannot be opened, a backup is attempted and the fail dialog, which says
		// whether the backup was made, closes the activity. mDb stays null and the rest of setup is
		// skipped, so no other view state is initialised.
		try {
			mDb.open();
		} catch (SQLiteException exception) {
			try {
				// The true argument marks the backup taken when the open fails; dbBackedUp records
				// only its success.
				BackupManager.getInstance(this).backup(true);
				dbBackedUp = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			mDb = null;
			showDialog(DIALOG_DB_FAIL);
			return;
		}
		mSearchQuery = null;
		labelManager = new LabelManager(this, appPref, mDb);
		// After recreation the saved label replaces the default "Active" view.
		label = (savedInstanceState != null) ? savedInstanceState
				.getString(KEY_LABEL) : "Active";
		if (label.equals("Trash")) {
			((TextView) findViewById(android.R.id.empty))
					.setText(R.string.empty_trash_bin);
		}
		// The saved selection is replayed through checkItem, so the toolbar reappears when any
		// note was selected.
		int[] checkedItemArray = null;
		if (savedInstanceState != null) {
			checkedItemArray = savedInstanceState
					.getIntArray(KEY_CHECKED_NOTES);
		}
		if (checkedItemArray != null) {
			for (int i = 0; i < checkedItemArray.length; i++) {
				checkItem(checkedItemArray[i], true);
			}
		}
		setTitle(getString(R.string.app_name) + " - "
				+ labelManager.labelName(label));
		// A search intent makes fillData query by mSearchQuery, ignoring label and sort order; the
		// query is also stored for recent suggestions.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			mSearchQuery = getIntent().getStringExtra(SearchManager.QUERY);
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this,
					"com.android.demo.notepad3.SuggestionProvider",
					SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(mSearchQuery, null);
			setTitle(getString(R.string.app_name) + " - "
					+ getString(R.string.menu_search) + ": " + mSearchQuery);
			((TextView) findViewById(android.R.id.empty)).setText("No notes");
		}
		mTopItem = (savedInstanceState != null) ? savedInstanceState.getInt(
				KEY_FIRST_VISIBLE_INDEX, 0) : 0;
		mTopItemOffset = (savedInstanceState != null) ? savedInstanceState
				.getInt(KEY_OFFSET, 0) : 0;
		// Runs after mTopItem is restored, since fillData scrolls to it.
		fillData();
		Button archiveButton = (Button) findViewById(R.id.archive);
		// Archive removes the current label from every selected note and adds none; updateLabels
		// writes and refills before the selection is cleared.
		archiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				uncheckedLabels = new ArrayList<String>(1);
				uncheckedLabels.add(label);
				checkedLabels = new ArrayList<String>(1);
				updateLabels();
				clearCheckedNotes();
			}
		});
		Button deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each selected note is deleted with the current label passed along, then the
				// selection is cleared before the refill so the toolbar hides.
				for (int item : checkedItems) {
					mDb.deleteNote(item, label);
				}
				clearCheckedNotes();
				refillData();
			}
		});
		Button labelsButton = (Button) findViewById(R.id.labels);
		labelsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_LABELS_KEY);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mDb is null after a failed open in onCreate, so there is nothing to close.
		if (mDb != null) {
			mDb.close();
		}
	}

	/**
	 * Records the first visible position and its row's top relative to the list, which is zero or
	 * negative when that row is partly scrolled off; with no rows the offset is 0.
	 */
	private void saveScrollPosition() {
		ListView lv = getListView();
		mTopItem = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		mTopItemOffset = (v != null) ? v.getTop() : 0;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_LABEL, label);
		// The List<Integer> is unboxed into an int[] because Bundle stores int arrays, not lists.
		int[] checkedItemArray = new int[checkedItems.size()];
		for (int i = 0; i < checkedItemArray.length; i++) {
			checkedItemArray[i] = checkedItems.get(i);
		}
		outState.putIntArray(KEY_CHECKED_NOTES, checkedItemArray);
		// Measured again because the list may have scrolled since the last pause.
		saveScrollPosition();
		outState.putInt(KEY_FIRST_VISIBLE_INDEX, mTopItem);
		outState.putInt(KEY_OFFSET, mTopItemOffset);
	}

	/**
	 * Keeps the current scroll position across a requery; onCreate calls fillData directly because
	 * there the position comes from the bundle.
	 */
	private void refillData() {
		saveScrollPosition();
		fillData();
	}

	private NotesDb mDb;
	String label;
	private String mSearchQuery;

	private void fillData() {
		orderId = Integer.parseInt(appPref.getString(ORDER_OF_NOTES, "0"));
		Cursor notesCursor;
		if (mSearchQuery == null) {
			notesCursor = mDb.fetchNotes(label, byOrderCommands[orderId]);
		} else
			notesCursor = mDb.fetchNotesBySearch(mSearchQuery);
		// The new cursor is managed by the activity; the old one is released from management
		// before changeCursor closes it.
		startManagingCursor(notesCursor);
		SimpleCursorAdapter notes = (SimpleCursorAdapter) getListAdapter();
		// The first call builds the adapter mapping five columns to row views, with NoteViewBinder
		// drawing each; later calls reuse it and only swap the cursor.
		if (notes == null) {
			String[] from = new String[] { "title", "body",
					"mode", "date", "_id" };
			int[] to = new int[] { android.R.id.text1, R.id.body,
					R.id.lock_image, R.id.date, R.id.check };
			notes = new SimpleCursorAdapter(this, R.layout.notes_row,
					notesCursor, from, to);
			notes.setViewBinder(new NoteViewBinder(this));
			setListAdapter(notes);
		} else {
			stopManagingCursor(notes.getCursor());
			notes.changeCursor(notesCursor);
		}
		// Position 0 needs no call, so the list is moved only when it was scrolled past the first
		// row.
		if (mTopItem != 0) {
			getListView().setSelectionFromTop(mTopItem, mTopItemOffset);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.notes_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem addMenuItem = menu.findItem(R.id.add);
		// label is null when the database failed to open and setup stopped early.
		addMenuItem.setVisible(!"Trash".equals(label));
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		// Handled items return true; unknown ids go to the superclass.
		switch (item.getItemId()) {
		case R.id.add:
			createNote();
			break;
		case R.id.restore: {
			Intent i = new Intent(this, BackupList.class);
			startActivityForResult(i, ACTIVITY_RESTORE);
		}
			break;
		case R.id.labels: {
			Intent i = new Intent(this, LabelManagerActivity.class);
			i.putExtra("label list",
					labelManager.userDefinedLabels());
			startActivityForResult(i, ACTIVITY_LABEL);
		}
			break;
		case R.id.search:
			onSearchRequested();
			break;
		case R.id.backup:
			// Manual backup uses false, unlike the one in onCreate; an IOException is reported as
			// storage not available.
			try {
				BackupManager.getInstance(this).backup(false);
				showToast(R.string.backup_done);
			} catch (IOException e) {
				e.printStackTrace();
				showToast(R.string.storage_not_available);
			}
			break;
		case R.id.export:
			try {
				BackupManager.getInstance(this).export(mDb);
				showToast(R.string.export_done);
			} catch (IOException e) {
				e.printStackTrace();
				showToast(R.string.storage_not_available);
			}
			break;
		case R.id.import_from_sms: {
			Intent i = new Intent(this, SmsList.class);
			startActivityForResult(i, ACTIVITY_IMPORT);
		}
			break;
		case R.id.settings: {
			Intent i = new Intent(this, Settings.class);
			startActivityForResult(i, ACTIVITY_SETTINGS);
		}
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	private void createNote() {
		// Opens the editor with the current label and editing set to true.
		Intent i = new Intent(this, NoteEdit.class);
		i.putExtra("labels", label);
		i.putExtra("editing", true);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The id is the row's _id column; editing is false here, unlike createNote.
		Intent i = new Intent(this, NoteEdit.class);
		i.putExtra("_id", id);
		i.putExtra("labels", label);
		i.putExtra("editing", false);
		startActivityForResult(i, ACTIVITY_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The database is closed while the backup file is restored and reopened in finally even
		// when restoring fails; on failure the method returns before the label scan and the
		// refill.
		if (requestCode == ACTIVITY_RESTORE && resultCode == RESULT_OK) {
			Bundle bundle = intent.getExtras();
			String fileName = bundle.getString(BackupList.KEY_BACKUP_FILE);
			mDb.close();
			try {
				BackupManager.getInstance(this).restore(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				mDb.open();
			}
			// Labels in the restored notes are collected for LabelManager. Example: ":Work:Home:"
			// and ":Home:" split on ":" into "", "Work", "Home" and "", "Home"; empty parts are
			// skipped and duplicates dropped, giving [Work, Home].
			Cursor c = mDb.fetchAllNotes(byOrderCommands[orderId]);
			List<String> newLabels = new LinkedList<String>();
			if (c.moveToFirst()) {
				do {
					String labelStr = c.getString(c
							.getColumnIndex("labels"));
					if (labelStr != null) {
						String[] labels = labelStr.split(LABEL_SEPARATOR);
						for (int i = 0; i < labels.length; i++) {
							if (labels[i].length() == 0) {
								continue;
							}
							if (!newLabels.contains(labels[i])) {
								newLabels.add(labels[i]);
							}
						}
					}
				} while (c.moveToNext());
			}
			c.close();
			labelManager.update(newLabels);
		}
		// The label manager is refreshed whatever the result code; only RESULT_OK switches the
		// label.
		if (requestCode == ACTIVITY_LABEL) {
			if (resultCode == RESULT_OK) {
				String labelChosen = intent.getExtras().getString(
						"label chosen");
				switchLabel(labelChosen);
			}
			labelManager.update();
		}
		if (requestCode == ACTIVITY_IMPORT && resultCode == RESULT_OK) {
			Bundle bundle = intent.getExtras();
			String smsImported[] = bundle
					.getStringArray("imported sms");
			for (int i = 0; i < smsImported.length; i++) {
				String smsBody = smsImported[i];
				// Text before the first newline becomes the title and the rest the body, so
				// "Shopping\nmilk" gives title "Shopping" and body "milk"; with no newline the
				// whole text is the body under a fixed title.
				int boundary = smsBody.indexOf('\n');
				String title;
				if (boundary >= 0) {
					title = smsBody.substring(0, boundary);
					smsBody = smsBody.substring(boundary + 1);
				} else {
					title = "Imported SMS";
				}
				int mode = NoteEdit.MODE_CLEAR;
				// Hex-encoded bodies are stored as encrypted notes
				if (isHexString(smsBody)) {
					mode = NoteEdit.MODE_ENCRYPTED;
				}
				// Imported notes always go under "Active", not the current label, and take the
				// current time as their date.
				mDb.createNote(title, smsBody, mode, null, null,
						NoteEdit.getCurrentTime(), "Active");
			}
		}
		fillData();
	}

	/**
	 * True only for hex text of at least 16 characters whose length is a multiple of 4, in either
	 * letter case: sixteen characters "0123456789abcdef" pass, while 18 hex characters or any "g"
	 * fail.
	 */
	private boolean isHexString(String text) {
		int length = text.length();
		if (length % 4 != 0 || length < 16) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (((c > '9' || c < '0') && (c > 'F' || c < 'A')
					&& (c > 'f' || c < 'a'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Cancels the previous toast so a new message replaces it instead of waiting behind it.
	 */
	private void showToast(int msgId) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Empties the selection and hides the toolbar directly, without going through checkItem.
	 */
	private void clearCheckedNotes() {
		checkedItems.clear();
		View bar = findViewById(R.id.toolbar);
		bar.setVisibility(View.GONE);
		bar.invalidate();
	}

	/**
	 * Updates the empty-list text only when moving into or out of Trash, then sets the title,
	 * drops the selection and requeries while keeping the scroll position.
	 */
	private void switchLabel(String label) {
		if (this.label != label) {
			if (label.equals("Trash")) {
				((TextView) findViewById(android.R.id.empty))
						.setText(R.string.empty_trash_bin);
			} else {
				if (this.label.equals("Trash")) {
					((TextView) findViewById(android.R.id.empty))
							.setText(R.string.no_notes);
				}
			}
			this.label = label;
			setTitle(getString(R.string.app_name) + " - "
					+ labelManager.labelName(label));
			clearCheckedNotes();
			refillData();
		}
	}

	/**
	 * Pending label edits, filled by the labels dialog or the archive button before updateLabels
	 * runs; null until one of them creates them.
	 */
	List<String> checkedLabels = null;
	List<String> uncheckedLabels = null;

	/**
	 * Applies the pending label edits to every checked note. Unchecked labels are removed as ":X:"
	 * and replaced by ":", then checked labels that a note lacks are appended, keeping the ":A:B:"
	 * form.
	 */
	public void updateLabels() {
		// With nothing toggled there is nothing to write.
		if (checkedLabels.isEmpty() && uncheckedLabels.isEmpty()) {
			return;
		}
		for (int item : checkedItems) {
			Cursor note = mDb.fetchNote(item);
			String itemLabels = note.getString(note
					.getColumnIndexOrThrow("labels"));
			note.close();
			if (!checkedItems.isEmpty()) {
				if (itemLabels
						.indexOf("Trash") >= 0) {
					uncheckedLabels.add("Trash");
				}
			}
			for (String uncheckedLabel : uncheckedLabels) {
				// The label is quoted, since replaceAll takes a regular expression.
				itemLabels = itemLabels
						.replaceAll(Pattern.quote(LABEL_SEPARATOR + uncheckedLabel
								+ LABEL_SEPARATOR), LABEL_SEPARATOR);
			}
			for (String checkedLabel : checkedLabels) {
				// Separators on both sides keep "Work" from matching inside "Homework".
				if (itemLabels.indexOf(LABEL_SEPARATOR + checkedLabel
						+ LABEL_SEPARATOR) < 0) {
					itemLabels += checkedLabel + LABEL_SEPARATOR;
				}
			}
			mDb.updateNoteLabels(item, itemLabels);
		}
		refillData();
	}

	/**
	 * Label picked in the single-choice dialog; switchLabel applies it only on OK.
	 */
	private String newLabel = null;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LABELS_KEY:
			// Each label starts checked and is unchecked once any selected note lacks it, so the
			// checks mark labels shared by every selected note; with no selection all start
			// checked.
			String[] labels = labelManager.labels();
			boolean[] checked = new boolean[labels.length];
			for (int i = 0; i < checked.length; i++) {
				checked[i] = true;
			}
			for (int item : checkedItems) {
				Cursor note = mDb.fetchNote(item);
				String itemLabels = note.getString(note
						.getColumnIndexOrThrow("labels"));
				note.close();
				for (int i = 0; i < labels.length; i++) {
					if (itemLabels.indexOf(LABEL_SEPARATOR + labels[i]
							+ LABEL_SEPARATOR) == -1) {
						checked[i] = false;
					}
				}
			}
			// The lists start empty, so only labels the user toggles in the dialog are changed.
			// The dialog is removed on OK, Cancel and Back so the next open rebuilds these states.
			checkedLabels = new ArrayList<String>(labels.length);
			uncheckedLabels = new ArrayList<String>(labels.length);
			dialog = new AlertDialog.Builder(Notepadv3.this).setTitle(
					R.string.labels).setMultiChoiceItems(
					labelManager.checkableLabelNames(), checked,
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							// A toggle moves the label from one list to the other, so it sits in
							// at most one of them and the last toggle decides.
							String clickedLabel = labelManager
									.checkableLabelOf(which);
							if (isChecked) {
								checkedLabels.add(clickedLabel);
								uncheckedLabels.remove(clickedLabel);
							} else {
								uncheckedLabels.add(clickedLabel);
								checkedLabels.remove(clickedLabel);
							}
						}
					}).setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Writes the edits for the selection, then empties the selection and
							// refills the list.
							updateLabels();
							clearCheckedNotes();
							refillData();
							removeDialog(DIALOG_LABELS_KEY);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							removeDialog(DIALOG_LABELS_KEY);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeDialog(DIALOG_LABELS_KEY);
						}
					}).create();
			break;
		case DIALOG_VIEW_LABELS:
			// Single choice that starts on the current label's index; nothing changes until OK.
			dialog = new AlertDialog.Builder(Notepadv3.this)
					.setTitle("Labels")
					.setSingleChoiceItems(labelManager.allLabels(),
							labelManager.indexOf(label),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									newLabel = labelManager.labelOf(which);
								}
							})
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									switchLabel(newLabel);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_NEW_LABEL:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.newlabel);
			dialog.setContentView(R.layout.newlabel);
			break;
		case DIALOG_DB_FAIL:
			// OK finishes the activity, since setup stopped without a database.
			dialog = new AlertDialog.Builder(Notepadv3.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("Fatal error")
					.setMessage(dbBackedUp
							? "The internal database fails to open and is backed up to the notes "
									+ "directory on your SD card."
							: "The internal database fails to open, and backing it up to your SD "
									+ "card failed too.")
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
			break;
		}
		// Null for an unknown id.
		return dialog;
	}
}
