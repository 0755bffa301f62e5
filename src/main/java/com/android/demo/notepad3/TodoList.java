/*
 * Turns a note body into a checkable list when every line starts with "#", and turns the ticks
 * back into text. update fills the ListView, but clears valid and hides the view at the first line
 * without "#"; getText writes each item back as "# item" or "# item (x)".
 */
package com.android.demo.notepad3;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class TodoList {
	ListView view;
	Context context;
	String[] items;
	boolean[] done;
	boolean valid;

	public TodoList(Context context, ListView view, String body) {
		this.view = view;
		this.context = context;
		update(body);
	}

	public boolean isValid() {
		return valid;
	}

	public void update(String body) {
		// An empty body splits into one empty line, which fails the "#" test, so it is not a valid
		// list.
		String[] lines = body.split("\\r?\\n");
		items = new String[lines.length];
		done = new boolean[lines.length];

		for (int i = 0; i < lines.length; ++ i) {
			if (!lines[i].startsWith("#")) {
				valid = false;
				view.setVisibility(View.GONE);
				return;
			}
			String line = lines[i].trim();
			// The mark is tested on the untrimmed line: "# milk (x)" gives a checked "milk", but
			// spaces after "(x)" leave it unchecked.
			if (lines[i].endsWith("(x)") || lines[i].endsWith("(X)")) {
				done[i] = true;
				line = line.substring(0, line.length() - 3);
			} else {
				done[i] = false;
			}
			items[i] = line.substring(1).trim();
		}

		valid = true;
		view.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_multiple_choice, items));
		view.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (int i = 0; i < items.length; ++ i) {
			if (done[i]) {
				view.setItemChecked(i, true);
			}
		}
		view.setVisibility(View.VISIBLE);
	}

	public String getText() {
		SparseBooleanArray checked = view.getCheckedItemPositions();
		String text = "";
		for (int i = 0; i < items.length; ++ i) {
			if (checked.get(i)) {
				text += "# " + items[i] + " (x)\n";
			} else {
				text += "# " + items[i] + "\n";
			}
		}
		return text;
	}
}
