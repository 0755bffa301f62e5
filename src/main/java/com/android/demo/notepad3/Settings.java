/*
 * Shows each list preference's current choice as its summary. onCreate loads the preference layout
 * and looks up the three list preferences. It disables the backup storage choice when
 * BackupManager reports at most one storage. onResume registers this activity as the change
 * listener and fills in summaries from stored values, and onPause unregisters it, so summaries
 * track changes only while the screen is in front.
 */
package com.android.demo.notepad3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String KEY_TEXT_SIZE = "text_size";
	public static final String KEY_NOTES_ORDER = "notes_order";
	public static final String KEY_BACKUP_STORAGE = "backup_storage";
	public static final String KEY_QUICK_EDIT = "quick_edit";
	public static final String KEY_AUTO_BACKUP = "auto_backup";

    private ListPreference mTextSizePref;
    private ListPreference mNoteOrderPref;
    private ListPreference mBackupStoragePref;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        mTextSizePref = (ListPreference) getPreferenceScreen().findPreference(KEY_TEXT_SIZE);
        mNoteOrderPref = (ListPreference) getPreferenceScreen().findPreference(KEY_NOTES_ORDER);
        mBackupStoragePref = (ListPreference) getPreferenceScreen().findPreference(KEY_BACKUP_STORAGE);

		if (BackupManager.getInstance().storageCount() <= 1) {
			mBackupStoragePref.setEnabled(false);
		}
    }

    /**
     * Finds the stored value among the entry values and shows the entry at the same index, e.g.
     * value "1" at index 1 shows entries[1]; a value with no match leaves the summary unchanged.
     */
    private void setInitialValue(ListPreference pref, String key, String value) {
        CharSequence[] values = pref.getEntryValues();
        for (int i = 0; i < values.length; ++ i) {
            if (value.equals(values[i].toString())) {
                pref.setSummary(pref.getEntries()[i]);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
        sp.registerOnSharedPreferenceChangeListener(this);
        String value;
        // The defaults "1", "0" and "0" apply when a key has never been saved.
        value = sp.getString(KEY_TEXT_SIZE, "1");
        setInitialValue(mTextSizePref, KEY_TEXT_SIZE, value);
        value = sp.getString(KEY_NOTES_ORDER, "0");
        setInitialValue(mNoteOrderPref, KEY_NOTES_ORDER, value);
		// Skipped when onCreate disabled the preference.
		if (mBackupStoragePref.isEnabled()) {
			value = sp.getString(KEY_BACKUP_STORAGE, "0");
			setInitialValue(mBackupStoragePref, KEY_BACKUP_STORAGE, value);
		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Preference pref = findPreference(key);
        // Only list preferences get a new summary; any other key is just logged.
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }
        Log.i("###@@@@@ ", key);
    }
}
