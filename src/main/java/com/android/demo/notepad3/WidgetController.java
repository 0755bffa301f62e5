/*
 * Keeps a paged home-screen widget of pinned notes in the default shared preferences and redraws
 * it. Each pinned note occupies a numbered slot: a "pos_" key holds "<rowid>#<title>" and a
 * "note_" key maps the row id back to the slot, stored alongside the shown page, the pinned count
 * and the highest slot used. pin, updateTitle and unpin edit these keys, commit, and call
 * updateView only when the touched slot is on the shown page. The widget's buttons relaunch this
 * activity with an operation extra: paging saves the new page and redraws, while ADD lists active
 * notes so one can be pinned into the tapped empty slot.
 */
package com.android.demo.notepad3;

import android.app.ListActivity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

public class WidgetController extends ListActivity {
    
    /**
     * Page index read from preferences at creation and stepped by BACKWARD or FORWARD before it is
     * bounds-checked and saved.
     */
    private int mPage;
    private int mTotal;
    
    public static final int BACKWARD = 0;
    public static final int FORWARD = 1;
    public static final int ADD = 2;
    
    /**
     * Intent extras sent by the widget: the operation to run and, for ADD, the empty slot that was
     * tapped.
     */
    public static final String KEY_OP = "operation";
    public static final String KEY_POS = "pos";
    
    /**
     * Preference keys for the shown page, the count of pinned notes and the highest slot in use;
     * NOTE and POS are prefixes completed with a row id or a slot number.
     */
    public static final String PAGE = "page";
    public static final String NUMBER = "number of notes";
    public static final String LAST = "last pos";
    public static final String NOTE = "note_";
    public static final String POS = "pos_";
    
    public static final int NOTES_PER_PAGE = 6;
    
    /**
     * Entry i shows slot page*NOTES_PER_PAGE+i; the redraw loop indexes it up to NOTES_PER_PAGE,
     * so its length must match.
     */
    public static int[] NOTE_VIEW_ID = new int[] {
        R.id.widget_note_1,
        R.id.widget_note_2,
        R.id.widget_note_3,
        R.id.widget_note_4,
        R.id.widget_note_5,
        R.id.widget_note_6
    };
    
    /**
     * Rebuilds the whole widget from preferences and pushes it to every NoteWidget instance. An
     * occupied slot on the shown page becomes a title label that opens the note, and an empty one
     * becomes a blank label that starts the ADD flow for that slot.
     */
    public static void updateView(Context context) {
        
        // stored entries have the form "<rowid>#<title>"
        final String MESSAGE_SEPARATOR = "#";
        
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.note_widget);
        
        // on click -> add note
        Intent note = new Intent(context, NoteEdit.class);
        note.putExtra("labels", "Active");
        note.putExtra("editing", true);
        // Each PendingIntent gets its own request code (0, -1, -2, and 1 to 6 for the slots);
        // intents that differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would
        // overwrite one's extras with another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, note, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.add_note, pendingIntent);
        
        // on click -> back one page
        Intent less = new Intent(context, WidgetController.class);
        less.putExtra(KEY_OP, BACKWARD);
        pendingIntent = PendingIntent.getActivity(context, -1, less, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.less_notes, pendingIntent);
        
    	
    	// on click -> forward one page
    	Intent more = new Intent(context, WidgetController.class);
    	more.putExtra(KEY_OP, FORWARD);
    	pendingIntent = PendingIntent.getActivity(context, -2, more, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.more_notes, pendingIntent);
        
        // restore shared prefs
        SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        int page = customSharedPreference.getInt(PAGE, 0);
        int last = customSharedPreference.getInt(LAST, 0);
        // Stays true only if no slot on the shown page is occupied, and it feeds the page total:
        // with last 3 and the empty page 1 shown, 1+1+3/6 gives "2/2"; with last 7 and page 0
        // filled, 1+0+7/6 gives "1/2".
        boolean isLastPageEmpty = true;
        
    	// update notes
    	for (int i=0; i<NOTES_PER_PAGE; i++) {
    		// Absolute slot number: on page 2, i from 0 to 5 covers slots 12 to 17.
    		int q = page*NOTES_PER_PAGE+i;
    		
    		// An empty title blanks any text the label showed before, since this view set replaces
    		// the old one.
    		String title = "";
    		
    		// get template values right
    		Intent n;
    		if (customSharedPreference.contains(posKey(q))) {
    			// there is a note pinned to this pos
    			
    			String message = customSharedPreference.getString(posKey(q), "");
    			
    			int p = message.indexOf(MESSAGE_SEPARATOR);
    			// The row id is the part before the first separator and the title is everything
    			// after it, so a title may itself contain '#'.
    			long id = Long.parseLong(message.substring(0, p));
    			
    			title = message.substring(p+1);
    			isLastPageEmpty = false;
    			
    			n = new Intent(context, NoteEdit.class);
    			n.putExtra("_id", id);
    			n.putExtra("editing", false);
    		} else {
    			// this pos is available 
    			n = new Intent(context, WidgetController.class);
    			
    			// The tapped slot travels with the ADD request so the chosen note is pinned there.
    			n.putExtra(KEY_POS, q);
    			n.putExtra(KEY_OP, ADD);
    		}
    		
    		// apply note stuff
    		views.setTextViewText(NOTE_VIEW_ID[i], title);
    		pendingIntent = PendingIntent.getActivity(context, i+1, n, PendingIntent.FLAG_UPDATE_CURRENT);
    		views.setOnClickPendingIntent(NOTE_VIEW_ID[i], pendingIntent);
    	}
    	
    	// update page #
    	views.setTextViewText(R.id.page_number, (page+1) + "/" + (1+((isLastPageEmpty && last > 0)? 1 : 0)+last/NOTES_PER_PAGE));
    	
    	
    	// widget positioning & update
        ComponentName thisWidget = new ComponentName(context, NoteWidget.class);
        // Targets all widgets of the NoteWidget provider at once rather than a single widget id.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(thisWidget, views);
        
    }
    
    /**
     * Key of the reverse index from a note's row id to its slot; its presence means the note is
     * pinned.
     */
    public static String noteKey(long id) {
    	return NOTE + id;
    }
    
    /**
     * Key of a slot's entry, which holds "<rowid>#<title>".
     */
    public static String posKey(int pos) {
    	return POS + pos;
    }
    
	/**
	 * Pins a note unless it is already pinned. A negative before picks the lowest free slot;
	 * otherwise the note goes into slot before as given.
	 */
	public static void pin(Context context, long id, String title, int before) {
		
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		
		final String MESSAGE_SEPARATOR = "#";
		
		// the note is not already on a widget
		if (!customSharedPreference.contains(noteKey(id))) {
			
			// get pin position
			int n = customSharedPreference.getInt(NUMBER, 0);
			// With n pinned notes, if slots 0 to n-1 are all taken they hold every note, so slot n
			// is free; the scan first looks for a gap below n. For example, n=3 with slots 0, 2
			// and 5 gives p=1, while slots 0, 1 and 2 give p=3. This relies on NUMBER matching the
			// number of pos entries.
			int p = n;
			if (before < 0) {
				for (int i=0; i<n; i++) {
					if (!customSharedPreference.contains(posKey(i))) {
						p = i;
						break;
					}
				}
			} else {
				p = before;
			}
			String pos = posKey(p);
			
			// restore shared prefs
			int page = customSharedPreference.getInt(PAGE, 0);
			int last = customSharedPreference.getInt(LAST, 0);
			
			// apply shared prefs
			Editor e = customSharedPreference.edit();
			
			// save note
			e.putString(pos, id + MESSAGE_SEPARATOR + title);
			
			// update number
			e.putInt(NUMBER, ++n);
			
			// index note
			e.putInt(noteKey(id), p);
			
			// update last
			if (last < p)
				e.putInt(LAST, p);
			
			// The four writes land together, and updateView reads preferences, so it must run
			// after this commit. The visibility test then covers slots page*6 to page*6+5, e.g. 6
			// to 11 on page 1.
			e.commit();
			
			// update widget if visible
			if (page*NOTES_PER_PAGE <= p && p <= (page+1)*NOTES_PER_PAGE-1)
				updateView(context);
		}
	}
	
	/**
	 * Rewrites the stored title of a pinned note, keeping the row id parsed from the entry itself,
	 * and redraws if its slot is on the shown page; unpinned notes are left alone.
	 */
	public static void updateTitle(Context context, long id, String title) {
		final String MESSAGE_SEPARATOR = "#";
		
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		String key = noteKey(id);
		
		// if the note is on a widget
		if (customSharedPreference.contains(key)) {
			
			int pos = customSharedPreference.getInt(key, -1);
			int page = customSharedPreference.getInt(PAGE, 0);
			
			String message = customSharedPreference.getString(posKey(pos), "");
			
			int p = message.indexOf(MESSAGE_SEPARATOR);
			long oldId = Long.parseLong(message.substring(0, p));
			
			Editor e = customSharedPreference.edit();
			
			e.putString(posKey(pos), oldId + MESSAGE_SEPARATOR + title);
			
			e.commit();
			
			// update widget if visible
			if (page*NOTES_PER_PAGE <= pos && pos <= (page+1)*NOTES_PER_PAGE-1)
				updateView(context);
		}
	}
	
	/**
	 * Clears a note's slot and index and decrements the count. When the freed slot was the
	 * highest, it also lowers LAST.
	 */
	public static void unpin(Context context, long id) {
		
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		String key = noteKey(id);
		
		// if the note is on a widget
		if (customSharedPreference.contains(key)) {
			
			int pos = customSharedPreference.getInt(key, -1);
			int page = customSharedPreference.getInt(PAGE, 0);
			
			// get current data
			int n = customSharedPreference.getInt(NUMBER, 0);
			int last = customSharedPreference.getInt(LAST, 0);
			
			Editor e = customSharedPreference.edit();
			
			// remove note
			e.remove(posKey(pos));
			
			// remove index
			e.remove(noteKey(id));
			
			// update number
			e.putInt(NUMBER, --n);
			
			// update last: the highest slot still occupied, or 0 when none is
			if (last == pos) {
				e.putInt(LAST, 0);
				// Reads still see the preferences as they were before this commit, so the removed
				// slot looks occupied; starting at last-1 skips it. Removing slot 9 with slots 2
				// and 4 left sets LAST to 4.
				for (int i=last-1; i>=0; i--) {
					if (customSharedPreference.contains(posKey(i))) {
						e.putInt(LAST, i);
						break;
						
					}
				}
			}
			
			e.commit();
			
			// update widget if visible
			if (page*NOTES_PER_PAGE <= pos && pos <= (page+1)*NOTES_PER_PAGE-1)
				updateView(context);
		}
	}
	
	
    /**
     * Runs for each widget intent, which carries KEY_OP. Paging ops fall through to the bounds
     * check and finish, while ADD builds the pick list and returns early so the activity stays
     * open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // restore shared prefs
        SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        mPage = customSharedPreference.getInt(PAGE, 0);
        mTotal = customSharedPreference.getInt(NUMBER, 0);
        
        // get operation type
        int op = getIntent().getExtras().getInt(KEY_OP);
        Log.i("###@@@", "op: " + op);
        
        switch(op) {
        	case BACKWARD:
        		mPage--;
        		// Sends the task to the background so a paging tap does not bring the app's screen
        		// forward.
        		moveTaskToBack(true);
        		break;
        	case FORWARD:
        		mPage++;
        		moveTaskToBack(true);
        		break;
        	case ADD:
        		
        		setTitleColor(Color.LTGRAY);
        		setContentView(R.layout.simple_note_list);
        		
                // view binder (graying out pinned objects)
        		ViewBinder vb = new ViewBinder() {
    				// Returning false lets SimpleCursorAdapter still bind the title text after the
    				// color is set. White is set explicitly because row views are recycled and may
    				// still carry a pinned note's gray.
    				@Override
    				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    					// get id of current item
    					long id = cursor.getLong(cursor.getColumnIndex("_id"));
    					Log.i("###@@@@@@", id + " ");
    					
    					if (customSharedPreference.contains(noteKey(id))) {
    						Log.i("###@@@", "grayed");
    						
    						TextView myView = (TextView) view;
    		                myView.setTextColor(Color.DKGRAY);
    					} else {
    						TextView myView = (TextView) view;
    		                myView.setTextColor(Color.WHITE);
    					}
    					
    				    return false;
    				}
    			};
    			
        		NotesDb mDbHelper = new NotesDb(this);
                mDbHelper.open();
                
                //Get all of the notes from the database and create the item list
                String[] from = {"_id", "title"};
				// The cursor must include _id: the adapter takes row ids from it for
				// onListItemClick, and the binder reads it. Notes come newest first by row id.
				Cursor c = mDbHelper.fetchNotes("Active", "_id DESC", from);
                
                // Only the title column is mapped onto the row view.
                from = new String[]{"title"};

                int[] to = new int[]{R.id.note_title};
                		
                // apply view binder
                SimpleCursorAdapter notes =
                    new SimpleCursorAdapter(this, R.layout.simple_note_row, c, from, to);
                
                notes.setViewBinder(vb);
                setListAdapter(notes);
                
                mDbHelper.close();
                
                // new note click listener
                Button newNote = (Button) findViewById(R.id.new_note);
                newNote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Intent i = new Intent(WidgetController.this, NoteEdit.class);
		            	i.putExtra("labels", "Active");
		            	i.putExtra("editing", true);
		            	
		            	// restore position
		            	int pos = WidgetController.this.getIntent().getExtras().getInt(KEY_POS);
		            	// The slot from the launching ADD intent goes to NoteEdit so the new note
		            	// can be pinned there.
		            	i.putExtra("pin position", pos);
		            	
		            	startActivity(i);
		            	
		            	WidgetController.this.finish();
					}
				});
                
                // cancel button click listener
                Button cancel = (Button) findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WidgetController.this.finish();
						moveTaskToBack(true);
					}
				});
                
                // Returning skips the page save and finish below, leaving the list on screen.
                return;
        }
        
        int last = customSharedPreference.getInt(LAST, 0);
        // Rejects moves past either end: the highest allowed page is (last+1)/6, so last=5 allows
        // pages 0 and 1 and last=4 only page 0. An out-of-range move just finishes without saving
        // or redrawing.
        if (mPage >= 0 && mPage <= (last+1)/NOTES_PER_PAGE) {
        	// apply shared prefs
            Editor e = customSharedPreference.edit();
            e.putInt(PAGE, mPage);
            e.commit();
        
        	updateView(WidgetController.this);
        }
        
        finish();
    }
    
    /**
     * Pins the tapped note into the slot carried by the ADD intent, using the row's text as its
     * title, so the row view must be a TextView for the cast. Tapping an already pinned, grayed
     * note does nothing and keeps the list open.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // restore position
        int pos = getIntent().getExtras().getInt(KEY_POS);
        
        String title = ((TextView) v).getText().toString();
        
        SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        // the note is not already on a widget
		if (!customSharedPreference.contains(noteKey(id))) {
			
        
			// pin note
			WidgetController.pin(this, id, title, pos);
			
	        finish();
	        moveTaskToBack(true);
		}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The ADD list's cursor outlives its database helper, closed once the list was filled, so
    	// it is released here rather than managed, which would requery it on a restart.
    	if (getListAdapter() != null)
    		((SimpleCursorAdapter) getListAdapter()).getCursor().close();
    }
    
    /**
     * Back closes this activity and also sends the task to the background.
     */
    @Override
    public void onBackPressed() {
    	finish();
    	moveTaskToBack(true);
    }
}
