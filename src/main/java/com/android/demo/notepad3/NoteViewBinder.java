/*
 * Binds three note-list columns for a SimpleCursorAdapter. The mode column shows a lock for
 * encrypted notes. The _id column drives a checkbox whose state Notepadv3 keeps through isChecked
 * and checkItem. The date column is reformatted for the current locale. Any other column returns
 * false, so the adapter binds it the default way.
 */
package com.android.demo.notepad3;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class NoteViewBinder implements SimpleCursorAdapter.ViewBinder {
	/**
	 * The format of dates stored in the database, parsed with the default locale.
	 */
	DateFormat dbFormat;
	DateFormat localeFormat;
	Notepadv3 notepadv3;

	public NoteViewBinder(Notepadv3 notepad) {
		this.notepadv3 = notepad;
		this.dbFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		// Obtain the default date representation for the current locale.
		this.localeFormat = DateFormat.getDateInstance();
	}

	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (columnIndex == cursor.getColumnIndex("mode")) {
			ImageView iv = (ImageView) view;
			int mode = cursor.getInt(columnIndex);
			if (mode == NoteEdit.MODE_ENCRYPTED) {
				iv.setImageResource(R.drawable.lock);
				iv.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
				iv.setVisibility(View.INVISIBLE);
			}
			return true;
		} else if (columnIndex == cursor.getColumnIndex("_id")) {
			CheckBox cb = (CheckBox) view;
			int rowId = cursor.getInt(columnIndex);

			// The tag carries the row id to the listener. It is set before setChecked, so a
			// listener left on this recycled view reports the new row.
			cb.setTag(rowId);

			// The box changes only when it disagrees with Notepadv3, so a box already in the right
			// state fires no callback.
			if (notepadv3.isChecked(rowId) && !cb.isChecked()) {
				cb.setChecked(true);
			}

			if (!notepadv3.isChecked(rowId) && cb.isChecked()) {
				cb.setChecked(false);
			}
			
			// This replaces the listener from any earlier row that used this CheckBox.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton v, boolean isChecked) {
					int rowId = (Integer) v.getTag();
					notepadv3.checkItem(rowId, isChecked);
				}
			});
			return true;
		} else if (columnIndex == cursor.getColumnIndex("date")) {
			TextView tv = (TextView) view;
			String dbField = cursor.getString(columnIndex);
			if (dbField != null) {
				try {
					// The stored "MM/dd/yyyy HH:mm" value is printed in the locale's default date
					// format, which drops the time.
					Date date = dbFormat.parse(dbField);
					tv.setText(localeFormat.format(date));
				} catch (Exception ex) {
					// If parsing fails, the first ten characters are shown, which is the length of
					// the date part in the stored format.
					tv.setText(dbField.substring(0, 10));
				}
			}
			return true;
		}
		return false;
	}
}
