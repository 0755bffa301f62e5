/*
 * Lists the apps that can receive a note and forwards the note to the one picked. onCreate builds
 * a send intent and an edit intent from the launching intent's extras. It asks the package manager
 * for activities that handle each intent, keeps those whose class name contains a filter word, and
 * hands the list to AppAdapter. onListItemClick reshapes one of the two stored intents for the
 * chosen target, points it at that activity, starts it and closes the list.
 */
package com.android.demo.notepad3;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SenderList extends ListActivity {
	AppAdapter adapter = null;
	Intent sendIntent = null, editIntent = null;

	/**
	 * Substrings matched against activity class names; a target is listed only if its name
	 * contains at least one, e.g. a class named x.weibo.Share matches "weibo".
	 */
	String filter[] = {
		"android.mms", "android.gm", "android.mail", "plus", "calendar", "email",
		"skype", "tencent", "twitter", "weibo"
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.senderlist);

		PackageManager pm = getPackageManager();

		// Several pictures come as a list of streams, which takes ACTION_SEND_MULTIPLE.
		sendIntent = new Intent(getIntent().getExtras().get(Intent.EXTRA_STREAM) instanceof ArrayList
				? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
    	sendIntent.setType("image/*");
		// Copies the launching intent's extras so the text, subject and streams reach the target;
		// the getExtras call above expects the launching intent to carry extras.
		sendIntent.putExtras(getIntent());
    	List<ResolveInfo> launchables = pm.queryIntentActivities(sendIntent, 0);

		editIntent = new Intent(Intent.ACTION_EDIT);
    	editIntent.setType("*/*");
		editIntent.putExtras(getIntent());
    	List<ResolveInfo> editors = pm.queryIntentActivities(editIntent, 0);

		List<String> packages = new ArrayList<String>(5);
		for (Iterator<ResolveInfo> i = launchables.iterator(); i.hasNext(); ) {
			ResolveInfo resolveInfo = i.next();
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			String app = activityInfo.name;
			boolean show = false;
			for (String f : filter) {
        		if (app.indexOf(f) >= 0) {
					show = true;
					break;
				}
			}
			if (show) {
				packages.add(activityInfo.packageName);
			} else {
				// Removing through the iterator drops unmatched targets from launchables itself,
				// which is the list the adapter later shows.
				i.remove();
			}
		}

    	// Sorting runs before editors are appended, so editors always follow the sorted send
    	// targets, in the order the package manager returned them.
    	Collections.sort(launchables,
                     new ResolveInfo.DisplayNameComparator(pm));

		// Add editors (e.g. calendar) whose package doesn't already offer a send target
		for (Iterator<ResolveInfo> i = editors.iterator(); i.hasNext(); ) {
			ResolveInfo resolveInfo = i.next();
			String app = resolveInfo.activityInfo.name;
			for (String f : filter) {
        		if (app.indexOf(f) >= 0 && !packages.contains(resolveInfo.activityInfo.packageName)) {
					launchables.add(resolveInfo);
					break;
				}
			}
		}

		adapter = new AppAdapter(pm, launchables);

    	setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ResolveInfo launchable = adapter.getItem(position);
		ActivityInfo activity = launchable.activityInfo;
		Intent i = sendIntent;
		// Branches are tried in order, so a name containing both "plus" and "twitter" only gets
		// the text/plain type; the text-message targets get the sms_body extra copied into
		// EXTRA_TEXT.
		if (activity.name.indexOf("plus") >= 0) {
			i.setType("text/plain");
		} else if (activity.name.indexOf("facebook") >= 0) {
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, i.getStringExtra("sms_body"));
			i.removeExtra(Intent.EXTRA_SUBJECT);
		} else if (activity.name.indexOf("mms") >= 0
				|| activity.name.indexOf("tencent") >= 0
				|| activity.name.indexOf("weibo") >= 0
				|| activity.name.indexOf("skype") >= 0
				|| activity.name.indexOf("twitter") >= 0) {
			i.putExtra(Intent.EXTRA_TEXT, i.getStringExtra("sms_body"));
		} else if (activity.name.indexOf("calendar") >= 0) {
			// Calendar targets get the edit intent instead, with its subject and text copied into
			// "title" and "description" extras.
			i = editIntent;
			i.putExtra("title", i.getStringExtra(Intent.EXTRA_SUBJECT));
			i.putExtra("description", i.getStringExtra(Intent.EXTRA_TEXT));
		}
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		// Naming the exact package and class makes the intent explicit, so only the picked
		// activity receives it.
		i.setComponent(new ComponentName(activity.applicationInfo.packageName, activity.name));


		startActivity(i);
		finish();
    }

	class AppAdapter extends ArrayAdapter<ResolveInfo> {
		private PackageManager pm = null;

		AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
			super(SenderList.this, R.layout.sender_row, apps);
			this.pm = pm;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row is inflated only when the list has none to recycle; passing false keeps it
				// unattached so the ListView can add it itself.
				convertView = newView(parent);
			}

			bindView(position, convertView);

			return convertView;
		}
    
		private View newView(ViewGroup parent) {
			return(getLayoutInflater().inflate(R.layout.sender_row, parent, false));
		}

		private void bindView(int position, View row) {
			TextView label = (TextView)row.findViewById(R.id.label);
			label.setText(getItem(position).loadLabel(pm));

			ImageView icon = (ImageView)row.findViewById(R.id.icon);
			icon.setImageDrawable(getItem(position).loadIcon(pm));
		}
   }
}
