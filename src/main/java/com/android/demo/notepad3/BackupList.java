/*
 * Shows the backups found on every storage root so the user can pick one to restore or delete. The
 * list comes from BackupManager.backupList once, at creation. Restore returns RESULT_OK with the
 * chosen name under KEY_BACKUP_FILE. Cancel, delete, and restore with nothing checked finish
 * without that result.
 */
package com.android.demo.notepad3;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

/**
 * The service of backup management--backup list
 */
public class BackupList extends ListActivity {

	
	public static String KEY_BACKUP_FILE = "backup file";
	private List<String> backupList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.backup_list);
		
		// backupList needs no context, so the context-free getInstance is enough. The click
		// handlers index into this same list.
		backupList = BackupManager.getInstance().backupList();
		
		
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, backupList));
		ListView lv = getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		Button restoreButton = (Button) findViewById(R.id.restore);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView lv = getListView();
				// Returns -1 when nothing is checked, and the test below skips that case.
				int position = lv.getCheckedItemPosition();
				if (position >= 0) {
					Bundle bundle = new Bundle();
					bundle.putString(KEY_BACKUP_FILE,
							backupList.get(position));
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		Button deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView lv = getListView();
				int position = lv.getCheckedItemPosition();
				if (position >= 0) {
					// This only renames the file with a ".deleted" suffix, which hides it from
					// backupList. The screen then closes instead of refreshing.
					BackupManager.getInstance(BackupList.this).deleteBackup(backupList.get(position));
				}
				finish();
			}
		});
	}

}
