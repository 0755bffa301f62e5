/*
 * Stand-in, for the tests only, for two of the device's content providers that Robolectric lacks:
 * the media store (content://media/...) and the SMS inbox (content://sms/inbox). It keeps the rows
 * that a caller inserts under each URI and answers a query on that URI with them.
 */
package com.android.demo.notepad3.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RowProvider extends ContentProvider {
	private final Map<Uri, List<ContentValues>> rows = new HashMap<Uri, List<ContentValues>>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!rows.containsKey(uri)) {
			rows.put(uri, new ArrayList<ContentValues>());
		}
		rows.get(uri).add(new ContentValues(values));
		return uri;
	}

	/** The rows kept under the URI, with the projection's columns, or all of theirs. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The selection, its arguments and the sort order are ignored here, unlike on the device's
		// providers, which filter and sort by them.
		List<ContentValues> kept = rows.containsKey(uri) ? rows.get(uri)
				: new ArrayList<ContentValues>();
		String[] columns = projection;
		if (columns == null) {
			Set<String> names = new LinkedHashSet<String>();
			for (ContentValues row : kept) {
				names.addAll(row.keySet());
			}
			columns = names.toArray(new String[names.size()]);
		}
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : kept) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
