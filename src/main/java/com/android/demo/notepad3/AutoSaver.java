/*
 * Runs one automatic backup when the alarm set by BackupManager.autoSave starts it, logs any
 * IOException, and closes without showing anything.
 */
package com.android.demo.notepad3;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * only for automatic trigger automatic backup activity
 *
 */
public class AutoSaver extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Log.i("###@@@", "auto saving!");
			// Passing true adds the "_auto" suffix, which autoSave later prunes.
			BackupManager.getInstance(this).backup(true);
		} catch (IOException x) {
			x.printStackTrace();
		}
		finish();
	}
}
