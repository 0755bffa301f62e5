/*
 * Lists every label, first the three special ones by localized name and then the user-defined
 * ones. The user can add a label, delete one from a context menu, or pick one. Picking by tap or
 * by the View item returns RESULT_OK with the internal label under LABEL_CHOSEN and closes the
 * screen. Labels go through a LabelManager built without a database, so deleting here changes only
 * the stored label preference, not the labels on notes. After each change the list is rebuilt from
 * LabelManager.
 */
package com.android.demo.notepad3;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class LabelManagerActivity extends ListActivity {

	public static final String LABEL_LIST = "label list";
	public static final String LABEL_CHOSEN = "label chosen";
	private static final int VIEW_ID = 0;
	private static final int DELETE_ID = 1;

	LabelManager labelManager;
	
	String labelArray[];
	List<String> labels;
	ArrayList<String> newLabels;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.label_list);
		setTitle(R.string.labels);

		newLabels = new ArrayList<String>();
		labelManager = new LabelManager(this, PreferenceManager
				.getDefaultSharedPreferences(this), null);

		// labels is filled only when the starting intent carries extras; the rows shown come from
		// labelManager either way.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String[] labelArray;
			labelArray = labelManager.userDefinedLabels();
			labels = new ArrayList<String>(labelArray.length);
			for (int i = 0; i < labelArray.length; i++)
				labels.add(labelArray[i]);
		}

		updateList();
		Log.i("###@@@@", labels.toString());

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// Positions line up with labelOf because allLabelNames and allLabels hold the same
				// entries in the same order; only the special names are localized. Position 0
				// yields "Active".
				bundle.putString(LABEL_CHOSEN, labelManager
						.labelOf(position));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button addButton = (Button) findViewById(R.id.add);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditText labelText = (EditText) findViewById(R.id.newlabel);
				String value = labelText.getText().toString();
				
				// Empty input is ignored, and addLabel itself skips a label that is already
				// stored.
				if (value.length() > 0) {
					labelManager.addLabel(value);
					updateList();
				}

				// Clearing the text and focus and hiding the keyboard readies the field for the
				// next label.
				labelText.clearFocus();
				labelText.setText("");
								
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(labelText.getWindowToken(), 0);
			}
		});
		
		// Long-pressing a row opens the View/Delete menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	private void updateList() {
		// The stored list keeps a trailing ':' that split drops, so "work:home:" gives the rows
		// Active, All, Trash, work, home, with localized names for the first three.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.label_row, labelManager.allLabelNames());
		setListAdapter(adapter);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, VIEW_ID, 0, "View");
		menu.add(0, DELETE_ID, 0, "Delete");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// Carries the position of the long-pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case VIEW_ID:
			Bundle bundle = new Bundle();
			bundle.putString(LABEL_CHOSEN, labelManager
					.labelOf(info.position));
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case DELETE_ID:
			// For the three special rows, nothing in the stored list matches, so the stored labels
			// stay as they were. A user label is removed from the preference only, since this
			// manager has no database.
			labelManager.removeLabel(labelManager.labelOf(info.position));
			updateList();
			break;
		default:
			// Any other item id goes to the default handling.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
}
