package com.android.demo.notepad3;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Binds the date and id columns of the SMS list's rows: the date, parsed as milliseconds, becomes
 * formatted text, and the id drives a checkbox whose state lives in SmsList.checkedList. Returning
 * false for any other column lets SimpleCursorAdapter bind it the default way.
 */
class SmsViewBinder implements SimpleCursorAdapter.ViewBinder {
	String DATE_FORMAT = "MM/dd/yyyy HH:mm";

	SmsList smsList;
	public SmsViewBinder(SmsList smsList) {
		this.smsList = smsList;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		if (columnIndex == cursor.getColumnIndex("date")) {
			TextView textView = (TextView) view;
			String date = cursor.getString(columnIndex);
			cal.setTimeInMillis(Long.parseLong(date));
			textView.setText(dateFormat.format(cal.getTime()));
			return true;
		}
		if (columnIndex == cursor.getColumnIndex("_id")) {
			CheckBox checkBox = (CheckBox) view;
			int id = cursor.getInt(columnIndex);
			// A recycled row shows its own message's tick, set before the listener is attached.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(smsList.checkedList.contains(id));
			// The tag carries this row's id to the listener, which reads it back when the box is
			// toggled.
			checkBox.setTag(id);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int id = (Integer) buttonView.getTag();
					smsList.checkItem(id, isChecked);
				}
			});
			return true;
		}
		return false;
	}
}
