/*
 * Lets the user pick inbox text messages to import into a note. onCreate reads every inbox message
 * once into smsMap, keyed by message id. It then shows the same cursor through a
 * SimpleCursorAdapter whose SmsViewBinder draws dates and checkboxes. Ticking a row calls
 * checkItem, which maintains checkedList. The import button returns the mapped texts of the ticked
 * ids as a string array with RESULT_OK, and cancel returns RESULT_CANCELED.
 */
package com.android.demo.notepad3;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsList extends ListActivity {
	public static final String SMS_ID = "_id";
	public static final String SMS_DATE = "date";
	public static final String SMS_ADDRESS = "address";
	public static final String SMS_BODY = "body";
	public static final String IMPORTED = "imported sms";
	String DATE_FORMAT = "MM/dd/yyyy HH:mm";

	/**
	 * Ids of ticked messages in the order they were ticked, which is also the order of the
	 * imported array.
	 */
	List<Integer> checkedList;
	Map<Integer, String> smsMap;

	/**
	 * Boxing the id makes remove drop the matching value; remove(int) would delete by list
	 * position instead.
	 */
	public void checkItem(int id, boolean checked) {
		if (checked)
			checkedList.add(id);
		else
			checkedList.remove(new Integer(id));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smslist);

		checkedList = new ArrayList<Integer>(0);
		smsMap = new HashMap<Integer, String>();

		String strUriInbox = "content://sms/inbox";
		Uri uriSms = Uri.parse(strUriInbox);
		Cursor smsCursor = getContentResolver().query(uriSms, null, null, null, null);
		startManagingCursor(smsCursor);
		if (smsCursor.moveToFirst()) {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			int colId = smsCursor.getColumnIndex(SMS_ID);
			int colBody = smsCursor.getColumnIndex(SMS_BODY);
			int colAddr = smsCursor.getColumnIndex(SMS_ADDRESS);
			int colDate = smsCursor.getColumnIndex(SMS_DATE);
			do {
				String body = smsCursor.getString(colBody);
				// A one-line body gets a header with the sender and formatted time plus a newline,
				// so "hi" becomes "SMS from <address> at <time>\nhi"; multi-line and null bodies
				// are stored unchanged.
				if (body != null && body.indexOf('\n') == -1) {
					String address = smsCursor.getString(colAddr);
    				cal.setTimeInMillis(Long.parseLong(smsCursor.getString(colDate)));
					body = "SMS from " + address
							+ " at " + dateFormat.format(cal.getTime())
							+ "\n" + body;
				}
				smsMap.put(smsCursor.getInt(colId), body);
			} while (smsCursor.moveToNext());
		}
		// Rewinds the cursor, which the loop left past its last row, before the adapter takes it.
		smsCursor.moveToFirst();

		String[] from = new String[] { SMS_ID, SMS_ADDRESS, SMS_DATE, SMS_BODY };
		int[] to = new int[] { R.id.check, R.id.phone_number, R.id.date, R.id.sms_body };
		SimpleCursorAdapter adapter =	new SimpleCursorAdapter(this, R.layout.smsrow, smsCursor, from, to);
		adapter.setViewBinder(new SmsViewBinder(this));
		setListAdapter(adapter);

		Button importButton = (Button) findViewById(R.id.import_sms);
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String[] imported = new String[checkedList.size()];
				int i = 0;
				for (int id : checkedList) {
					imported[i++] = smsMap.get(id);
				}
				Bundle bundle = new Bundle();
				bundle.putStringArray(IMPORTED, imported);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
