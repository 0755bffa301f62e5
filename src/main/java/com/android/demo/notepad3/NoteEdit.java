package com.android.demo.notepad3;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Selection;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class NoteEdit extends Activity {
	/**
	 * Values of mode and of the note's "mode" column: MODE_CLEAR keeps the body as plain text,
	 * MODE_ENCRYPTED means the stored body is encrypted with the passphrase.
	 */
	public static final int MODE_CLEAR = 0;
	public static final int MODE_ENCRYPTED = 1;
	/**
	 * Keys shared by the saved-instance Bundle and the launching intent's extras; KEY_TEXT_SIZE is
	 * instead a preference key whose value is a scale factor string.
	 */
	public static final String KEY_LINKIFY = "linkify";
	public static final String KEY_EDIT = "editing";
	public static final String KEY_TEXT_SIZE = "text_size";
	public static final String KEY_NOTIFIED = "is notified";
	public static final String KEY_PIN_POS = "pin position";
	/**
	 * Pattern for every reminder string: the stored reminder, chosenTime and the dialog titles all
	 * use it, so parsing in getStatusString and in the alarm code depends on it; it has no seconds
	 * field.
	 */
	public static final String DATE_FORMAT = "MM/dd/yyyy HH:mm";
	private static final String KEY_PASS = "passphrase";
	private static final String KEY_CURSOR_POS = "cursor position";
	private static final String KEY_SHOWPASS = "show pass";
	private static final String KEY_KEYBOARD_OUT = "keyboard out";
	private static final String KEY_MODE = "mode";
	/**
	 * setPassphrase loads the passphrase into this helper, and that must happen before any encrypt
	 * or decrypt on it.
	 */
	private final CryptoHelper crypto = new CryptoHelper(1);

	/**
	 * Request code matched in onActivityResult; the DIALOG_ ids below are passed to showDialog and
	 * handled in onCreateDialog.
	 */
	private static final int GET_PICTURE = 2;
	private static final int DIALOG_REMINDER = 0;
	private static final int DIALOG_TIME_PICKER = 1;
	private static final int DIALOG_WRONG_KEY = 2;

	/**
	 * True when the note is pinned to the widget; it decides whether saveState pins a newly
	 * created row and updates the widget title.
	 */
	private boolean mInWidget = false;
	/**
	 * Null for a note not yet inserted; saveState fills it from createNote, and a value from the
	 * saved Bundle takes priority over the intent extra.
	 */
	private Long mRowId;
	private EditText mBody;
	private EditText mEdit;
	private EditText mTitle;
	/**
	 * Cursor offset into the edit box text; 0, or a value past the end, means the cursor is put at
	 * the end.
	 */
	private int mCursorPos = 0;
	/**
	 * Null while the note is clear or still locked; saveState skips writing an encrypted note
	 * whose passphrase is null.
	 */
	private String passphrase = null;
	/**
	 * Holds the first passphrase entry until the retyped one is compared with it.
	 */
	private String firstPassphraseTry = null;
	private boolean showPassWin = false;
	private int mode = MODE_CLEAR;
	private boolean editing = false;
	private boolean quickEdit = false;
	private boolean linkify = false;
	/**
	 * Either flag makes saveState write the row even if title and body are unchanged.
	 */
	private boolean encryptionKeyChanged = false;
	private boolean updated = false;
	private String label = null;
	/**
	 * Body text the read view shows: clear text once unlocked, the stored ciphertext while the
	 * note is locked.
	 */
	private String noteBody;
	/**
	 * Title and body as populateFields loaded them, the baseline saveState compares against to
	 * detect edits.
	 */
	private String mOldTitle;
	private String mOldBody;
	/**
	 * Order matches gallery positions, so a gallery position indexes straight into this list.
	 */
	private ArrayList<Uri> picUris = new ArrayList<Uri>();
	private NotesDb mDbHelper;
	private TodoList todoList = null;
	private Toast toast;
	private View mPassWin;
	private GestureDetector mGestureDetector;
	/**
	 * Reminder time in DATE_FORMAT, or null when there is no reminder.
	 */
	private String reminderDate = null;
	private SharedPreferences mAppPref;
	private boolean hardwareKeyboardOut = false; // is hardware keyboard flipped
													// out

	private int mReminderChoice = 0;
	/**
	 * Minutes for the first three reminder choices; indexes 0 to 2 match the first three entries
	 * of the choice list in onCreateDialog.
	 */
	private int[] mReminderLength = new int[] { 30, 60, 120 };
	private AlertDialog reminderDialog = null;
	private Dialog timeDialog = null;
	/**
	 * Time chosen in the reminder dialog; it is copied to reminderDate only when Set is pressed.
	 */
	private String chosenTime = null;

	/**
	 * The delayed runnable in showKeyboard reads this field when it fires, so the EditText from
	 * the most recent call is the one that gets the keyboard.
	 */
	private EditText editTextToFocus;

	/**
	 * Cancelling the previous toast first keeps long toasts from queueing one after another.
	 */
	private void showToast(int msgId) {
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(NoteEdit.this, msgId, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Matches by the item's title text and returns false so the default handling of the item
		// still runs.
		if (item.getTitle().toString().indexOf("Select") >= 0) {
			mBody.setCursorVisible(true);
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The cursor is made visible so a text selection can be seen; the loop then drops items
		// whose title contains "Input".
		mBody.setCursorVisible(true);
		menu.setHeaderTitle("View Text");
		// remove Input Method option
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().indexOf("Input") >= 0) {
				menu.removeItem(item.getItemId());
			}
		}
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		// Records the read view's cursor so a later switch to edit mode can start from it, then
		// hides the cursor again when the menu offered Copy.
		mCursorPos = mBody.getSelectionStart();
		// hide the cursor again if the menu offered Copy
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().indexOf("Copy") >= 0) {
				mBody.setCursorVisible(false);
			}
		}
		hideKeyboard(mBody);
	}

	/**
	 * Mode is switched and the status redrawn only when the note was encrypted, so the "locked"
	 * label disappears.
	 */
	public void clearPassphrase() {
		if (mode == MODE_ENCRYPTED) {
			mode = MODE_CLEAR;
			updateStatus();
		}
		passphrase = null;
	}

	/**
	 * Besides storing the passphrase, it switches a clear note to encrypted and hands the
	 * passphrase to crypto.
	 */
	public void setPassphrase(String pass) {
		if (mode == MODE_CLEAR) {
			mode = MODE_ENCRYPTED;
			updateStatus();
		}
		passphrase = pass;
		crypto.setPassword(pass);
	}

	/**
	 * The passphrase field is emptied so the typed text does not stay in the hidden view.
	 */
	private void hidePassWindow() {
		mPassWin.setVisibility(View.GONE);
		hideKeyboard(mPassWin);
		((EditText) findViewById(R.id.passphrase)).setText("");
		showPassWin = false;
	}

	private void showPassWindow() {
		mPassWin.setVisibility(View.VISIBLE);
		showPassWin = true;
		showKeyboard((EditText) findViewById(R.id.passphrase));
	}

	public void setNoteBody(String s) {
		noteBody = s;
	}

	/**
	 * Reads Build.VERSION.SDK_INT by reflection; if that fails, the CUPCAKE fallback makes every
	 * caller treat the device as pre-Honeycomb.
	 */
	private int sdkVersion() {
		int sdk = Build.VERSION_CODES.CUPCAKE;
		try {
			Class<?> build_version = Class
					.forName("android.os.Build$VERSION");
			Field field = build_version.getField("SDK_INT");
			sdk = field.getInt(null);
		} catch (Exception e) {
		}
		return sdk;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		mDbHelper = new NotesDb(this);
		// The database stays open for the life of the activity and is closed in onDestroy.
		mDbHelper.open();
		setContentView(R.layout.note_edit);

		if (sdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			VersionHelper.actionBarHomeAsUp(this);
		}
		mEdit = (EditText) findViewById(R.id.editwin);
		mBody = (EditText) findViewById(R.id.body);
		mTitle = (EditText) findViewById(R.id.title);
		final float oldSize = mEdit.getTextSize();
		mAppPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The layout text size in pixels times the stored factor; for example 20 px with "1.5"
		// gives 30 px, applied to all three edit texts. A non-numeric preference makes parseFloat
		// throw.
		final float newSize = oldSize
				* Float.parseFloat(mAppPref.getString(KEY_TEXT_SIZE, "1"));
		// quickEdit shows a separate title field above an always-editable body instead of the
		// read/edit switch.
		quickEdit = mAppPref.getBoolean("quick_edit", false);
		if (oldSize != newSize) {
			mEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			mBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
		}
		// The touch is fed to the gesture detector for double taps but false is returned, so
		// normal touch and selection handling still happen.
		mBody.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});

		// On older platforms the read view is forced to black text on white.
		if (sdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
			mBody.setBackgroundResource(android.R.color.white);
			mBody.setTextColor(getResources().getColor(android.R.color.black));
		}

		mPassWin = findViewById(R.id.passwin);
		// The pass window stays open across recreation only if it was open when the state was
		// saved.
		showPassWin = savedInstanceState != null ? savedInstanceState
				.getBoolean(KEY_SHOWPASS) : false;
		mode = savedInstanceState != null ? savedInstanceState.getInt(KEY_MODE)
				: MODE_CLEAR;
		if (showPassWin == false) {
			mPassWin.setVisibility(View.GONE);
		}
		String pass = savedInstanceState != null ? savedInstanceState
				.getString(KEY_PASS) : null;
		mCursorPos = savedInstanceState != null ? savedInstanceState
				.getInt(KEY_CURSOR_POS) : 0;
		Log.i("###@@@", "retrieving cursor pos: " + mCursorPos);
		if (pass != null)
			setPassphrase(pass);
		// A row id from the saved Bundle wins; the intent extra is read only if the Bundle had
		// none.
		mRowId = (savedInstanceState != null && savedInstanceState
				.containsKey("_id")) ? savedInstanceState
				.getLong("_id") : null;
		linkify = savedInstanceState != null ? savedInstanceState
				.getBoolean(KEY_LINKIFY) : false;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			label = extras.getString("labels");
			if (!editing)
				editing = extras.getBoolean(KEY_EDIT);
			if (mRowId == null && extras.containsKey("_id")) {
				mRowId = extras.getLong("_id");
			}
		}
		// Pinned when an existing row's key is in the preferences, or when a new note was launched
		// with a widget position.
		if ((mRowId != null && mAppPref.contains(WidgetController
				.noteKey(mRowId))) || ((mRowId == null) && extras != null && extras.containsKey(KEY_PIN_POS))) {
			mInWidget = true;
		}

		// Saved state overrides the intent's editing flag.
		editing = savedInstanceState != null ? savedInstanceState
				.getBoolean(KEY_EDIT) : editing;
		hardwareKeyboardOut = savedInstanceState != null ? savedInstanceState
				.getBoolean(KEY_KEYBOARD_OUT) : hardwareKeyboardOut;

		// Opening the hardware keyboard (a configuration change that recreates the activity)
		// switches to edit mode unless it was already out or the pass window is up; closing it
		// after it was out switches back to read mode.
		if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			// open a note with hardware keyboard flipped out, go to edit mode
			// directly
			if (hardwareKeyboardOut == false && showPassWin == false) {
				editing = true;
			}
			hardwareKeyboardOut = true;
		} else {
			if (hardwareKeyboardOut) {
				editing = false;
			}
			hardwareKeyboardOut = false;
		}

		if (quickEdit) {
			mBody.setVisibility(View.GONE);
			mTitle.setVisibility(View.VISIBLE);
			((ListView) findViewById(R.id.todolist)).setVisibility(View.GONE);
			mEdit.clearFocus();
		} else {
			// Without quick edit the title lives in the first line of the edit box or in the
			// window title, so the title field is hidden.
			View w = findViewById(R.id.bodywin);
			LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) w
					.getLayoutParams();
			par.setMargins(0, 0, 0, 0);
			w.setLayoutParams(par);
			mTitle.setVisibility(View.GONE);

			// Only one of the edit box and the read view is visible; the read view also gets the
			// context menu and a hidden soft keyboard.
			if (editing) {
				mBody.setVisibility(View.GONE);
				((ListView) findViewById(R.id.todolist)).setVisibility(View.GONE);
			} else {
				mEdit.setVisibility(View.GONE);
				mBody.clearFocus();
				registerForContextMenu(mBody);
				// Back only hides the cursor here; returning false lets Back continue to its
				// default action.
				mBody.setOnKeyListener(new View.OnKeyListener() {

					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_BACK)
								&& event.getRepeatCount() == 0) {
							mBody.setCursorVisible(false);
						}
						return false;
					}
				});
				NoteEdit.this.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}

		Button confirmButton = (Button) findViewById(R.id.confirm);
		// With the body enabled the note is readable and a new passphrase is being set, which must
		// be typed twice; with the body disabled the note is locked and one entry is tried as the
		// key.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (toast != null)
					toast.cancel();
				EditText pass = (EditText) findViewById(R.id.passphrase);
				if (mBody.isEnabled()) {
					// The first entry is kept and the field cleared with a retype hint, so the
					// next press compares the two.
					if (firstPassphraseTry == null) {
						firstPassphraseTry = pass.getText().toString();
						pass.setText("");
						pass.setHint(R.string.retype_pass);
						pass.requestFocus();
					} else if (!firstPassphraseTry.equals(pass.getText()
							.toString())) {
						// A mismatch closes the window and leaves the note in clear mode.
						pass.setText("");
						pass.setHint(R.string.passphrase);
						hidePassWindow();
						clearPassphrase();
						showToast(R.string.passphrases_not_match);
						firstPassphraseTry = null;
					} else { // first & second passphrases matched
						// encryptionKeyChanged makes the next saveState write the body encrypted
						// even if the text did not change.
						firstPassphraseTry = null;
						setPassphrase(pass.getText().toString());
						refreshActionMenu();
						encryptionKeyChanged = true;
						// If the body, with whitespace removed, is a hex string, it may be
						// ciphertext already locked with this key, so decrypting it is tried
						// first; on failure the body is kept as typed.
						String body = body().replaceAll("\\s", "");
						if (CryptoHelper.isHexString(body)) {
							try { // try to decrypt to see if the encrypted note
									// is locked with the new key
								String cleartext = crypto.decrypt(body);
								setNoteBody(cleartext);
								hidePassWindow();
								mBody.setEnabled(true);
								mEdit.setEnabled(true);
								// In edit mode the edit box is rebuilt as title, newline, body;
								// with quick edit or an empty title only the body goes in.
								if (editing || quickEdit) {
									String title = title();
									if (title.length() > 0 && !quickEdit) {
										mEdit.setText(title() + "\n"
												+ noteBody);
									} else {
										mEdit.setText(noteBody);
									}
									return;
								} else {
									displayNote();
								}
								return;
							} catch (CryptoHelperException e) {
								// continue
							}
						}
						// Reached when the body is not hex or did not decrypt: the body stays as
						// it is and is encrypted at the next save.
						hidePassWindow();
						if (!(editing || quickEdit))
							displayNote();
					}
				} else {
					// Locked path: one entry is used as the key, and a successful decrypt enables
					// both views and shows the note.
					setPassphrase(pass.getText().toString());
					refreshActionMenu();
					try {
						String cleartext = crypto.decrypt(noteBody);
						setNoteBody(cleartext);
						hidePassWindow();
						mBody.setEnabled(true);
						mEdit.setEnabled(true);
						if (!editing) {
							displayNote();
						} else {
							String title = title();
							if (title.length() > 0 && !quickEdit) {
								mEdit.setText(title() + "\n" + noteBody);
							} else {
								mEdit.setText(noteBody);
							}
						}
					} catch (CryptoHelperException e) {
						// passphrase goes back to null so the note stays locked and saveState
						// keeps skipping it; the window stays open for another try.
						e.printStackTrace();
						passphrase = null;
						showToast(R.string.wrong_key);
						pass.setText("");
						pass.requestFocus();
					}
				}
			}
		});

		// A click opens the picture at that position with an ACTION_VIEW intent.
		Gallery g = (Gallery) findViewById(R.id.gallery);
		g.setAdapter(new ImageAdapter(this));

		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				Intent i = new Intent(Intent.ACTION_VIEW, picUris.get(position));
				startActivity(i);
			}
		});
	}

	/**
	 * Keeps a URI only if a MediaStore query for it returns at least one row, and only if it is
	 * not already in the list; the cursor is closed in both cases.
	 */
	private void addPictureUri(Uri picUri) {
		ContentResolver cr = this.getContentResolver();
		boolean isGoodURI = false;
		String[] s = { "_size" };
		Cursor c = MediaStore.Images.Media.query(cr, picUri, s, null, "");
		if (c != null && c.getCount() > 0) {
			isGoodURI = true;
		}
		if (c != null)
			c.close();
		if (!isGoodURI)
			return;
		for (Uri uri : picUris) {
			if (picUri.equals(uri)) {
				return;
			}
		}
		picUris.add(picUri);
	}

	/**
	 * Builds the status line: "locked" when encrypted, a due text when a reminder is set, and both
	 * as "locked; due ... ." when both apply. A reminder that fails to parse leaves the calendar
	 * at the current time.
	 */
	private String getStatusString() {
		String s = "";
		if (mode == MODE_ENCRYPTED) {
			s = getString(R.string.locked);
		}
		if (reminderDate != null) { // has reminder
			String date = "";
			long time_now = System.currentTimeMillis() / 1000;
			Calendar calendarDate = Calendar.getInstance();

			SimpleDateFormat format = new SimpleDateFormat(NoteEdit.DATE_FORMAT);
			try {
				calendarDate.setTime(format.parse(reminderDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			long time_due = calendarDate.getTimeInMillis() / 1000L;
			int hour_due = calendarDate.get(Calendar.HOUR_OF_DAY);
			int minute_due = calendarDate.get(Calendar.MINUTE);
			int second_from_midnight = calendarDate.get(Calendar.SECOND);
			// Seconds from the due time to the end of its day; due at 09:30 gives (24 - 9) * 3600
			// - 1800 - 0 = 52200.
			long second_to_midnight = (24 - hour_due) * 3600 - 60 * minute_due
					- second_from_midnight;
			String hours_due = "";
			String minutes_due = "";
			hours_due = hour_due < 10 ? "0" + hour_due : hour_due + "";
			minutes_due = minute_due < 10 ? "0" + minute_due : minute_due + "";
			// Adding the seconds left until midnight of the due day measures against the end of
			// that day, so "now + 86400" marks whether the due day ends within the next 24 hours
			// (today) or within 48 hours (tomorrow); a due day that has already ended shows its date.
			long seconds_left = time_due + second_to_midnight - time_now;
			// Due tomorrow at 09:30 with the time now 12:00 today: time_due - time_now is 77400,
			// plus 52200 gives 129600, which is past 86400 but under 172800, so it shows "due
			// tomorrow at 09:30".
			if (seconds_left >= 0 && seconds_left < 86400) {
				date += getString(R.string.due_today_at) + " " + hours_due
						+ ":" + minutes_due;
			} else if (seconds_left >= 0 && seconds_left < 86400 * 2) {
				date += getString(R.string.due_tomorrow_at) + " " + hours_due
						+ ":" + minutes_due;
			} else {
				date += getString(R.string.due_at) + " " + reminderDate;
			}
			if (s.length() == 0) {
				s = date;
			} else {
				s += "; " + date + ".";
			}
		}
		return s;
	}

	/**
	 * Does nothing in edit mode. A locked (disabled) body shows noteBody as stored; otherwise an
	 * empty body falls back to the title, and a status line is added as a small purple HTML header
	 * above the HTML-escaped body with newlines turned into line breaks.
	 */
	private void refreshBody() {
		if (!editing) {
			if (!mBody.isEnabled()) {
				mBody.setText(noteBody);
				return;// collapsed note
			} else { // expanded note
				String s = noteBody;

				if (s.length() == 0) {
					s = title();
				}
				String t = getStatusString();
				if (t.length() > 0) {
					String body = "<i><small><font color=\"purple\">" + t
							+ "</font></small></i><br><br>";
					body += TextUtils.htmlEncode(s).replaceAll("\n", "<br>");
					mBody.setText(Html.fromHtml(body));
				} else {
					mBody.setText(s);
				}
				// Links are added after setText, since setting the text replaces any earlier
				// spans.
				if (linkify) {
					Linkify.addLinks(mBody, Linkify.ALL);
				}
				mBody.setVisibility(View.VISIBLE);
				return;
			}
		}
	}

	private void displayNote() {

		if (!quickEdit)
			mEdit.setVisibility(View.GONE);

		ListView tl = (ListView) findViewById(R.id.todolist);
		if (tl != null) {
			todoList = new TodoList(this, tl, noteBody);
			if (todoList.isValid()) {
				mBody.setVisibility(View.GONE);
				mEdit.setVisibility(View.GONE);
				return;
			}
		}

		if (quickEdit) { // quick edit mode
			mEdit.setText(noteBody);
			mTitle.setText(title());
			if (linkify)
				Linkify.addLinks(mEdit, Linkify.ALL);
		} else {
			refreshBody();
		}
	}

	/**
	 * Only a positive row id is read from the database; a new note keeps an empty title and body.
	 * An encrypted row with no passphrase opens the pass window and disables both views, which the
	 * confirm button and refreshBody treat as locked; with a passphrase the body is decrypted, and
	 * on failure the ciphertext is kept.
	 */
	private void populateFields() {
		String title = "", body = "";
		if (mRowId != null && mRowId > 0) {
			Cursor note = mDbHelper.fetchNote(mRowId);
			startManagingCursor(note);
			title = note.getString(note.getColumnIndexOrThrow("title"));
			body = note.getString(note.getColumnIndexOrThrow("body"));

			mode = note.getInt(note.getColumnIndex("mode"));

			if (mode == MODE_ENCRYPTED) {
				if (passphrase == null) { // lock this window
					showPassWindow();
					mBody.setEnabled(false);
					mEdit.setEnabled(false);
				} else { // unlock it
					try {
						body = crypto.decrypt(body);
					} catch (CryptoHelperException e) {
						e.printStackTrace();
					}
				}
			}

			String imgUris = note.getString(note
					.getColumnIndexOrThrow("pictures"));
			// Pictures are read from the row only while the list is empty, so later onResume calls
			// keep the in-memory list with its unsaved additions and removals.
			if (imgUris != null && imgUris.length() > 0
					&& picUris.size() == 0) {
				StringTokenizer st = new StringTokenizer(imgUris, ";");
				while (st.hasMoreTokens()) {
					Uri uri = Uri.parse(st.nextToken());
					addPictureUri(uri);
				}
			}

			Gallery g = (Gallery) findViewById(R.id.gallery);
			g.setAdapter(new ImageAdapter(NoteEdit.this));

			reminderDate = note.getString(note
					.getColumnIndexOrThrow("reminder"));
		}
		// These become the baseline for change detection in saveState, reset on every onResume.
		noteBody = body;
		mOldBody = body;
		mOldTitle = title;
		mTitle.setText(title);
		if (!editing) {
			setTitle(title);
			displayNote();
		} else { // editing mode
			// With a non-empty title and no quick edit, the edit box holds title, newline, body;
			// otherwise the title field holds the title and the edit box only the body.
			if (title.length() > 0 && !quickEdit) {
				mEdit.setText(title + "\n" + body);
			} else {
				mTitle.setText(title);
				if (title.length() > 0)
					mTitle.clearFocus();
				mEdit.setText(body);
			}
			if (mCursorPos == 0 || mCursorPos > mEdit.getText().length()) {
				mCursorPos = mEdit.getText().length();
			}
			Selection.setSelection(mEdit.getText(), mCursorPos);
			findViewById(R.id.gallery).setVisibility(View.GONE);
		}
		// Opened from a reminder notification: the notification is cancelled, the reminder is
		// cleared, and updated is set so the next save stores no reminder.
		if (getIntent().getBooleanExtra(KEY_NOTIFIED, false)) {
			NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The notification id is R.layout.note_edit plus the row id, as Reminder posts it.
			mNM.cancel((int) (R.layout.note_edit + mRowId));
			reminderDate = null;
			updated = true;
		}

		if (quickEdit) {
			updateTitle();
		}

	}

	/**
	 * Quick edit shows the status in the window title; otherwise it shows in the read view's
	 * header.
	 */
	public void updateStatus() {
		if (quickEdit) {
			updateTitle();
		} else {
			refreshBody();
		}
	}

	private void updateTitle() {
		String title = getString(R.string.note_window_title);
		String status = getStatusString();
		if (status.length() > 0) {
			title = title + " (" + getStatusString() + ")";
		}
		setTitle(title);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("###", "onSaveInstanceState");
		if (todoList != null && todoList.isValid()) {
			noteBody = todoList.getText();
		}

		super.onSaveInstanceState(outState);
		saveState();
		if (mRowId != null) {
			Log.i("###@@@", "save rowId: " + mRowId);
			outState.putLong("_id", mRowId);
			outState.putBoolean(KEY_SHOWPASS, showPassWin);
			outState.putString(KEY_PASS, passphrase);
			outState.putInt(KEY_MODE, mode);
			mCursorPos = mEdit.getSelectionStart();
			outState.putInt(KEY_CURSOR_POS, mCursorPos);
		}

		outState.putBoolean(KEY_EDIT, editing);
		outState.putBoolean(KEY_KEYBOARD_OUT, hardwareKeyboardOut);
		outState.putBoolean(KEY_LINKIFY, linkify);
	}

	@Override
	protected void onPause() {
		Log.i("###@@@", "onPause");
		super.onPause();
		// A locked note is never saved here, so its stored ciphertext is left as it was.
		if (mode == MODE_CLEAR || passphrase != null)
			saveState();
		if (editing) {
			Log.i("###@@@", "hide keyboard");
			hideKeyboard(mEdit);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the view always reloads from the row that saveState wrote in
		// onPause.
		populateFields();
		// With the hardware keyboard in, edit mode focuses the title field when it is empty,
		// otherwise the body; without quick edit it opens the soft keyboard on the edit box.
		if (editing && hardwareKeyboardOut == false) {
			if (quickEdit
					&& mTitle.getText().length() != 0) {
				mTitle.clearFocus();
			} else if (quickEdit && mTitle.getText().length() == 0) {
				mTitle.requestFocus();
			} else {
				showKeyboard(mEdit);
			}

		}

	}

	@Override
	protected void onDestroy() {
		Log.i("###@@@", "onDestroy");
		mDbHelper.close();
		super.onDestroy();
	}

	/**
	 * Current local time in DATE_FORMAT; passed as the creation time of a new row.
	 */
	public static String getCurrentTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.format(cal.getTime());

	}

	/**
	 * Writes only when the text differs from the loaded baseline, a flag forces it, and title or
	 * body is non-empty. With a passphrase set, the body is encrypted and mode set to encrypted
	 * before the write. A new note is inserted and gets mRowId; an existing positive row is
	 * updated.
	 */
	private void saveState() {
		Log.i("####", "enter saveState: " + mRowId);
		if (mode == MODE_ENCRYPTED && passphrase == null)
			return;
		if (todoList != null && todoList.isValid()) {
			noteBody = todoList.getText();

			if (!mOldBody.equals(noteBody) || !mOldTitle.equals(title()))
				updated = true;
		} else {
			if (editing || quickEdit) {
				String title = title();
				String body = body();
				if (!mOldBody.equals(body) || !mOldTitle.equals(title))
					updated = true;
			}
		}
		if (!encryptionKeyChanged && !updated)
			return;
		String title = title();
		String body = body();
		if (title.length() == 0 && body.length() == 0)
			return; // do not save empty note

		if (passphrase != null) {
			try {
				body = crypto.encrypt(body);
			} catch (CryptoHelperException e) {
				e.printStackTrace();
			}
			mode = MODE_ENCRYPTED;
		}
		// Pictures are joined with a trailing ";" after each URI, so two URIs give "a;b;", which
		// the StringTokenizer in populateFields splits back with no empty token.
		String imgUris = "";
		for (Uri uri : picUris) {
			imgUris += uri.toString() + ";";
		}
		if (mRowId == null) {
			long id = mDbHelper.createNote(title, body, mode, imgUris,
					reminderDate, getCurrentTime(), label);
			if (id > 0) {
				mRowId = id;
				if (mInWidget) {
					Bundle extras = getIntent().getExtras();
					// The widget position comes from the launching intent through KEY_PIN_POS; a
					// new note pinned from the menu takes the first free position.
					WidgetController.pin(this, id, title(), extras.getInt(KEY_PIN_POS, -1));
				}
			}
		} else if (mRowId > 0) {
			mDbHelper.updateNote(mRowId, title, body, mode, imgUris,
					reminderDate);
		}
		// The widget shows the note title, so a changed title is pushed to it.
		if (mInWidget && !mOldTitle.equals(title)) {
			WidgetController.updateTitle(this, mRowId, title);
		}
		// When the auto_backup preference is on, every write also triggers a backup.
		if (mAppPref.getBoolean("auto_backup", false)) {
			BackupManager b = BackupManager.getInstance(this);
			b.autoSave();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.note, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.menu_remove_lock).setVisible(
				mode == MODE_ENCRYPTED && passphrase != null);
		menu.findItem(R.id.menu_lock).setVisible(
				mode == MODE_CLEAR && showPassWin == false);
		menu.findItem(R.id.menu_remove_pic).setVisible(picUris.size() > 0);
		menu.findItem(R.id.menu_edit).setVisible(
				!editing
						&& (!quickEdit || (todoList != null && todoList
								.isValid())));
		menu.findItem(R.id.menu_view).setVisible(editing && !quickEdit);
		menu.findItem(R.id.menu_linkify).setVisible(
				(mBody.isShown() || quickEdit) && !linkify);
		menu.findItem(R.id.menu_unlinkify).setVisible(
				(mBody.isShown() || quickEdit) && linkify);

		menu.findItem(R.id.menu_pin_to_widget).setVisible(!mInWidget);
		menu.findItem(R.id.menu_unpin_from_widget).setVisible(mInWidget);

		return true;
	}

	/**
	 * The source depends on the mode: the title field under quick edit, the first line of the edit
	 * box while editing ("Shopping\nmilk" gives "Shopping"), or else the window title that
	 * populateFields set.
	 */
	private String title() {
		String title;
		if (quickEdit) {
			title = mTitle.getText().toString();
		} else if (editing) {
			title = mEdit.getText().toString();
			int i = title.indexOf('\n');
			if (i >= 0)
				title = title.substring(0, i);
		} else {
			title = getTitle().toString();
		}
		return title;
	}

	private String body() {
		String body;
		if (!editing) {
			if (todoList != null && todoList.isValid()) {
				body = todoList.getText();
			} else if (quickEdit) {
				body = mEdit.getText().toString();
			} else {
				body = noteBody;
			}
		} else {
			body = mEdit.getText().toString();
			if (!quickEdit) {
				int i = body.indexOf('\n');
				if (i < 0) {
					body = "";
				} else {
					body = body.substring(i + 1);
					body = body.replaceFirst("\\A(\\s*\n)*", "");
				}
			}
		}
		return body;
	}

	/**
	 * On Honeycomb and later the action bar must be told to run onPrepareOptionsMenu again after a
	 * state change.
	 */
	private void refreshActionMenu() {
		if (sdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			VersionHelper.refreshActionMenu(this);
		}
	}

	private void hideKeyboard(View w) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(w.getWindowToken(), 0);
	}

	/**
	 * Focus is requested at once, but the keyboard is forced up only after 100 ms through a
	 * Handler.
	 */
	private void showKeyboard(EditText w) {

		w.requestFocus();
		editTextToFocus = w;
		new Handler().postDelayed(new Runnable() {

			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editTextToFocus, InputMethodManager.SHOW_FORCED);

			}

		}, 100);
	}

	private void enterEditMode() {
		ListView tl = (ListView) findViewById(R.id.todolist);
		tl.setVisibility(View.GONE);

		mEdit.setVisibility(View.VISIBLE);
		mBody.setVisibility(View.GONE);
		findViewById(R.id.gallery).setVisibility(View.GONE);
		if (quickEdit) {
			mEdit.setText(body());
		} else {
			mEdit.setText(title() + "\n" + body());
		}
		showKeyboard(mEdit);

		if (mCursorPos == 0 ||
				mCursorPos > mEdit.getText().length()) {
			mCursorPos = mEdit.getText().length();
		}
		Selection.setSelection(mEdit.getText(), mCursorPos);
		todoList = null;
		editing = true;
		setTitle(R.string.edit_note);
		refreshActionMenu();

	}

	/**
	 * The action bar's home icon returns to the note list; CLEAR_TOP drops the activities above
	 * it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			Intent intent = new Intent(this, Notepadv3.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Every item is handled here and the call then continues to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit:
			enterEditMode();
			break;
		// The note is saved and noteBody and the window title taken from the edit box while
		// editing is still true; only then is editing switched off and the read view redrawn.
		case R.id.menu_view:
			saveState();
			mCursorPos = mEdit.getSelectionStart();
			noteBody = body();
			mEdit.setVisibility(View.GONE);
			mBody.setVisibility(View.VISIBLE);
			findViewById(R.id.gallery).setVisibility(View.VISIBLE);
			setTitle(title());
			editing = false;
			displayNote();
			hideKeyboard(mEdit);
			refreshActionMenu();
			break;
		// Subject, text and a combined sms_body are passed to SenderList; one picture goes as a
		// single stream, more than one as a list.
		case R.id.menu_send:
			String subject = title();
			String text = body();
			Intent i = new Intent(this, SenderList.class);
			i.setType("image/*");
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, text);
			i.putExtra("sms_body", subject + "\n" + text);
			// Several pictures go as one list, which SenderList sends with ACTION_SEND_MULTIPLE.
			if (picUris.size() > 1) {
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, picUris);
			} else {
				for (Uri uri : picUris) {
					i.putExtra(Intent.EXTRA_STREAM, uri);
				}
			}
			startActivity(i);
			break;
		case R.id.menu_lock: {
			showPassWindow();
		}
			break;
		case R.id.menu_reminder:
			showDialog(DIALOG_REMINDER);
			break;
		// Links are added to whichever view shows the text; unlinkify redraws through displayNote,
		// which sets the text again without the link spans.
		case R.id.menu_linkify:
			linkify = true;
			if (!quickEdit)
				Linkify.addLinks(mBody, Linkify.ALL);
			else
				Linkify.addLinks(mEdit, Linkify.ALL);
			break;
		case R.id.menu_unlinkify:
			linkify = false;
			displayNote();
			break;
		// encryptionKeyChanged makes the next save write the body in clear text even if nothing
		// else changed.
		case R.id.menu_remove_lock:
			passphrase = null;
			mode = MODE_CLEAR;
			refreshActionMenu();
			encryptionKeyChanged = true;
			updateStatus();
			break;
		case R.id.menu_insert_pic: {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent,
					getString(R.string.get_picture)), GET_PICTURE);
		}
			break;
		// Removes the gallery's selected picture, rebuilds the adapter so positions match the list
		// again, and marks the note changed.
		case R.id.menu_remove_pic: {
			Gallery g = (Gallery) findViewById(R.id.gallery);
			int pos = g.getSelectedItemPosition();
			picUris.remove(pos);
			g.setAdapter(new ImageAdapter(this));
			updated = true;
			break;
		}
		case R.id.menu_pin_to_widget:
			// Saving first gives a new note a row id; if it still has none, mInWidget being true
			// makes a later createNote in saveState pin it.
			saveState();
			if (mRowId != null) {
				WidgetController.pin(this, mRowId, title(), -1);
			}
			mInWidget = true;
			break;
		case R.id.menu_unpin_from_widget:
			if (mRowId != null) {
				WidgetController.unpin(this, mRowId);
			}
			mInWidget = false;
			break;
		case R.id.menu_delete:
			// Saved first, then the row is deleted under the note's label, and the activity
			// closes.
			saveState();
			if (mRowId != null) {
				mDbHelper.deleteNote(mRowId, label);
				reminderDate = null;
			}
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// A picked picture is added only on RESULT_OK; the adapter is rebuilt so the gallery shows
		// it, and the note is marked changed.
		switch (reqCode) {
		case GET_PICTURE:
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				addPictureUri(uri);
				Gallery g = (Gallery) findViewById(R.id.gallery);
				g.setAdapter(new ImageAdapter(this));
				updated = true;
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_REMINDER:
			// With a reminder set, the "custom" entry (index 3) is preselected and its time shown;
			// with none, the first entry is preselected and chosenTime becomes now plus 30
			// minutes.
			int selected = 3;
			if (chosenTime == null)
				chosenTime = reminderDate;
			if (reminderDate == null) {
				selected = 0;
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				cal.add(Calendar.MINUTE, mReminderLength[0]);
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				chosenTime = sdf.format(cal.getTime());
			}
			final String chosenLength[] = { getString(R.string.half_hour),
					getString(R.string.one_hour),
					getString(R.string.two_hours),
					getString(R.string.custom), getString(R.string.never) };
			reminderDialog = new AlertDialog.Builder(NoteEdit.this).setIcon(
					android.R.drawable.ic_popup_reminder)
					.setTitle(chosenTime)
					.setSingleChoiceItems(chosenLength, selected,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									Calendar cal = Calendar.getInstance();
									cal.setTimeInMillis(System
											.currentTimeMillis());
									// Indexes 0 to 2 add the matching minutes to now, so index 1
									// gives now plus 60 minutes; index 3 opens the date/time
									// picker; the last entry clears the choice.
									if (whichButton < 3) {
										cal.add(Calendar.MINUTE,
												mReminderLength[whichButton]);
										SimpleDateFormat sdf = new SimpleDateFormat(
												DATE_FORMAT);
										chosenTime = sdf.format(cal.getTime());
										((AlertDialog) dialog)
												.setTitle(chosenTime);
									} else if (whichButton == 3) {
										showDialog(DIALOG_TIME_PICKER);
									} else {
										chosenTime = null;
										((AlertDialog) dialog)
												.setTitle(R.string.no_reminder);
									}
								}
							})
					.setPositiveButton(R.string.alert_dialog_set,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The note is saved before the alarm so a new note has a row
									// id; the same Reminder intent is used to set or cancel the
									// alarm, so a cancel matches the alarm set earlier.
									reminderDate = chosenTime;
									updated = true;
									saveState(); // save the note so the
													// chosen reminderDate is stored
									if (mRowId != null) {
										PendingIntent sender = Reminder
												.alertIntent(NoteEdit.this,
														mRowId, title());
										if (chosenTime != null) {
											Calendar cal = Calendar
													.getInstance();
											SimpleDateFormat sdf = new SimpleDateFormat(
													DATE_FORMAT);
											try {
												cal.setTime(sdf
														.parse(chosenTime));
											} catch (ParseException e) {
												e.printStackTrace();
											}
											AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
											am.set(AlarmManager.RTC_WAKEUP,
													cal.getTimeInMillis(),
													sender);
											// Clearing chosenTime and removing the dialog lets the
											// next dialog start again from reminderDate.
											chosenTime = null;
											removeDialog(DIALOG_REMINDER);
										} else {
											AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
											am.cancel(sender);
										}
										updateStatus();
									}
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dialog = reminderDialog;
			break;
		case DIALOG_TIME_PICKER:
			timeDialog = new Dialog(this);
			timeDialog.setTitle(R.string.pick_time);
			timeDialog.setContentView(R.layout.timepicker);
			Button okButton = (Button) timeDialog
					.findViewById(R.id.timePickerDone);
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					DatePicker datePicker = (DatePicker) timeDialog
							.findViewById(R.id.datePicker);
					TimePicker timePicker = (TimePicker) timeDialog
							.findViewById(R.id.timePicker);
					Calendar cal = Calendar.getInstance();
					// The picked date and time become chosenTime; a time already past becomes null
					// and the reminder dialog shows "overdue", so pressing Set then cancels the
					// alarm.
					cal.set(datePicker.getYear(), datePicker.getMonth(),
							datePicker.getDayOfMonth(), timePicker
									.getCurrentHour(), timePicker
									.getCurrentMinute());
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
					if (cal.getTimeInMillis() < System.currentTimeMillis()) {
						chosenTime = null;
						reminderDialog.setTitle(R.string.overdue);
					} else {
						chosenTime = sdf.format(cal.getTime());
						reminderDialog.setTitle(chosenTime);
					}
					timeDialog.cancel();
				}
			});
			dialog = timeDialog;
			break;
		case DIALOG_WRONG_KEY:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.wrong_key);
			dialog.setCancelable(true);
			break;
		}
		return dialog;
	}

	/**
	 * Serves thumbnails for picUris to the gallery; it calls the activity's obtainStyledAttributes
	 * to get the themed item background.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			TypedArray attr = obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = attr.getResourceId(
					R.styleable.Gallery1_android_galleryItemBackground, 0);
			attr.recycle();
		}

		public int getCount() {
			return picUris.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new ImageView is created for every call; each is a fixed 136 by 112 pixel tile scaled
		 * to fit.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);

			String imgUri = picUris.get(position).toString();
			Uri thumbnailUri = picUris.get(position);
			// A picture URI that ends in a numeric media id shows that id's thumbnail; any other
			// picture is shown itself.
			try {
				int id = Integer.parseInt(imgUri
						.substring(imgUri.lastIndexOf("/") + 1));
				thumbnailUri = Uri.withAppendedPath(
						MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, id + "");
			} catch (NumberFormatException e) {
			}
			i.setImageURI(thumbnailUri);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			i.setLayoutParams(new Gallery.LayoutParams(136, 112));
			i.setBackgroundResource(mGalleryItemBackground);

			return i;
		}
	}

	/**
	 * Turns a double tap on the read view into edit mode with the cursor kept near the tapped
	 * text.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {

			if (!editing) {
				// Only in read mode; the double tap is consumed by returning true.
				int i = mBody.getSelectionStart();
				// The title length and the newline after it put the cursor at the same spot.
				mCursorPos = title().length() + 1 + i;
				enterEditMode();
			}

			// The cursor is moved past the title line because the edit window holds the title, a
			// newline, then the body; for a 5-character title and a body cursor at 3, the edit
			// cursor becomes 9.
			return true;
		}
	}
}
