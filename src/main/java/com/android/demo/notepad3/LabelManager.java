package com.android.demo.notepad3;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Labels are kept in one preference string, each followed by ':' (for example "Work:Home:"), so a
 * label name must not contain ':'.
 */
public class LabelManager {
	public final static String LABEL_SEPARATOR = ":";
	public final static String ACTIVE_LABEL = "Active";
	public final static String PREF_NAME = "labels";
	SharedPreferences pref;
	NotesDb database;
	Context context;
	String prefLabels;
	String specialLabels; // Active, All, and Trash
	String specialLabelNames;
	Notepadv3 notepadv3;

	static boolean initialized = false;

	public LabelManager(Context context, SharedPreferences pref, NotesDb db) {
		database = db;
		this.pref = pref;
		this.context = context;
		this.prefLabels = pref.getString(PREF_NAME, "");
		// fixed labels from app only
		this.specialLabels = "Active" + LABEL_SEPARATOR
				+ "All" + LABEL_SEPARATOR + "Trash";
		this.specialLabelNames = context.getString(R.string.label_active)
				+ LABEL_SEPARATOR + context.getString(R.string.label_all)
				+ LABEL_SEPARATOR + context.getString(R.string.label_trash);
	}

	/**
	 * Obtain the Active label followed by the user-defined labels
	 */
	public String[] labels() {
		// split drops trailing empty strings, so "Active:" + "Work:Home:" gives [Active, Work,
		// Home].
		return (ACTIVE_LABEL + LABEL_SEPARATOR + prefLabels)
				.split(LABEL_SEPARATOR);
	}

	/**
	 * Obtain all the checkable label names, except the All and Trash label items
	 */
	public String[] checkableLabelNames() {
		return (context.getString(R.string.label_active) + LABEL_SEPARATOR + prefLabels)
				.split(LABEL_SEPARATOR);
	}

	public void update(List<String> l) {
		String labels = "";
		Iterator<String> i = l.iterator();
		while (i.hasNext()) {
			String label = i.next();
			// Wrapping both sides in separators matches only whole names: "Act" is not found in
			// ":Active:All:Trash:".
			if ((LABEL_SEPARATOR + specialLabels + LABEL_SEPARATOR).indexOf(LABEL_SEPARATOR
					+ label + LABEL_SEPARATOR) == -1) {
				// not special labels
				labels = labels + label + LABEL_SEPARATOR;
			}
		}
		prefLabels = labels;
		store();
	}

	/**
	 * Update preference labels and strip the old preference labels that are
	 * no longer among them from all notes
	 */
	public void update() {
		String newPrefLabels = pref.getString(PREF_NAME, "");
		if (newPrefLabels.equals(prefLabels))
			return;

		String[] oldLabels = prefLabels.split(LABEL_SEPARATOR);
		for (int i = 0; i < oldLabels.length; i++) {
			// newPrefLabels already ends with a separator, so only a leading one is added.
			if ((LABEL_SEPARATOR + newPrefLabels).indexOf(LABEL_SEPARATOR
					+ oldLabels[i] + LABEL_SEPARATOR) < 0) {
				removeLabelFromDB(oldLabels[i]);
			}
		}

		prefLabels = newPrefLabels;
	}

	/**
	 * Obtain all labels including both special labels and user-defined ones
	 */
	public String[] allLabels() {
		return (specialLabels + LABEL_SEPARATOR + prefLabels)
				.split(LABEL_SEPARATOR);
	}

	/**
	 * Obtain all label names of the above all labels
	 * 
	 */
	public String[] allLabelNames() {
		return (specialLabelNames + LABEL_SEPARATOR + prefLabels)
				.split(LABEL_SEPARATOR);
	}

	/**
	 * Map the special labels to their localized names; other labels are
	 * returned unchanged.
	 */
	public String labelName(String label) {
		if (label.equals("Active"))
			label = context.getString(R.string.label_active);
		else if (label.equals("All"))
			label = context.getString(R.string.label_all);
		else if (label.equals("Trash"))
			label = context.getString(R.string.label_trash);
		return label;
	}

	/**
	 * Obtain all the user-defined labels, exclude the three selectable special
	 * labels.
	 */
	public String[] userDefinedLabels() {
		return prefLabels.split(LABEL_SEPARATOR);
	}

	/**
	 * Save new labels.
	 */
	private void store() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_NAME, prefLabels);
		editor.commit();
	}

	/**
	 * Add a label unless it is already stored
	 */
	public void addLabel(String label) {
		if ((LABEL_SEPARATOR + prefLabels).indexOf(LABEL_SEPARATOR + label
				+ LABEL_SEPARATOR) == -1) {
			prefLabels = prefLabels + label + LABEL_SEPARATOR;
			store();
		}
	}

	public void removeLabelFromDB(String label) {
		Cursor c = database.fetchNotes(new String[] { "_id",
				"labels" });
		if (c.moveToFirst()) {
			do {
				long rowId = c.getLong(c.getColumnIndex("_id"));
				String labels = c.getString(c.getColumnIndex("labels"));
				// Pattern.quote makes regex characters in the label literal. Replacing ":Work:"
				// with ":" removes the label and keeps the separators around it.
				labels = labels.replaceAll(Pattern.quote(LABEL_SEPARATOR + label + LABEL_SEPARATOR), LABEL_SEPARATOR);
				
				database.updateNoteLabels(rowId, labels);
			} while (c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Remove a user-defined label from the preference labels and, when a
	 * database is set, from all notes.
	 * 
	 * @param label
	 */
	public void removeLabel(String label) {
		// The leading ':' lets the first label match, and substring(1) removes it again:
		// ":Work:Home:" without Home becomes ":Work:" and then "Work:".
		prefLabels = (LABEL_SEPARATOR + prefLabels).replaceAll(
				Pattern.quote(LABEL_SEPARATOR + label + LABEL_SEPARATOR),
				LABEL_SEPARATOR).substring(1);
		store();
		if (database != null) 
			removeLabelFromDB(label);
	}

	/**
	 * The index follows allLabels: 0 to 2 are Active, All and Trash, then the user labels.
	 */
	public String labelOf(int index) {
		return allLabels()[index];
	}

	public String checkableLabelOf(int index) {
		return labels()[index];
	}

	public int indexOf(String label) {
		String[] labels = allLabels();
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals(label))
				return i;
		}
		return 0; // when label deleted, just return 0, for Active
	}
}
