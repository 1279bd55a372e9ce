/*
 * Shares a chosen person's weight progress, either as a plain-text message through the system
 * share chooser or by marking that person's database row as shared and sending it online through
 * WtDbAdapter. onCreate opens the database, reads unit preferences, fills the person spinner and
 * then calls fillData, which copies the selected row into fields that share() and establishShare()
 * read later. Five spinner positions live in static fields; onPause writes them to a private
 * SharedPreferences file and onResume restores them. An online share needs an identifier:
 * CheckInput checks it with a blocking remote lookup and, when it is refused, opens a dialog that
 * asks for one and retries establishShare.
 */
package com.solrodex.weightrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

/**
 * Per-person values are held in instance fields that fillData overwrites on each reload, while the
 * spinner choices are static and so are shared by every instance of the activity.
 */
public class WeightShare extends Activity {
	
	/*constants used to save/retrieve instance state */
	private static final String WHAT_POSITION_KEY = "WhatPosition";
	private static final String HOW_POSITION_KEY = "HowPosition";
	private static final String WHEN_POSITION_KEY = "WhenPosition";
	private static final String DAY_POSITION_KEY = "DayPosition";
	private static final String TIME_POSITION_KEY = "TimePosition";
	/**
	 * Private preferences file that holds the five spinner positions between visits;
	 * readInstanceState and writeInstanceState are the only code that touches it.
	 */
	private static final String PREFERENCES_FILE = "SharePreferences";

	//dialog ids
	private final static int DIALOG_SHARE_INFO = 0;
	/**
	 * Dialog ids are passed to showDialog and matched in onCreateDialog; an id not handled there
	 * produces a null dialog.
	 */
	private final static int INVITE_DIALOG = 1;
	private final static int INPUT_PIN = 2;
	private static final int DIALOG_SHARE = 3;

	private static final int SHARE_WHEN_CHOSEN = 0;
	private static final int SHARE_WEEKLY = 1;
	private static final int SHARE_DAILY = 2;
	
	/* Constants defining default selections for the spinners */
	private static final int DEFAULT_WHAT_POSITION = 0;
	private static final int DEFAULT_HOW_POSITION = 0;
	private static final int DEFAULT_WHEN_POSITION = 0;
	private static final int DEFAULT_DAY_POSITION = 0;
	private static final int DEFAULT_TIME_POSITION = 0;

    /*ways to share */
    public final static int USING_WEIGHT_RECORD = 0;
    /**
     * These how-to-share constants are compared with m_how, which is a raw spinner position, so
     * their order must match the entries of R.array.how_to_share.
     */
    public final static int USING_FACEBOOK = 1;
    public final static int USING_TWITTER = 2;
    public final static int USING_EMAIL = 3;

    /*what to share */
    public final static int LOSS_OR_GAIN	= 0;
    /**
     * These what-to-share constants are matched against m_what, a raw spinner position, so they
     * must follow the order of R.array.what_to_share.
     */
    public final static int CURRENT_WEIGHT = 1;
    public final static int CURRENT_BMI = 2;
    public final static int PERCENT_GOAL = 3;

	//Preference variables 
    private String m_datePref;
    private String m_weightUnitsShort;
    private String m_feetUnitsShort;
    private int m_distanceunit = 0;
    private int m_weightunit = 0;
    /**
     * Multiplier read from R.array.weight_conversion at the preferred unit's index; share()
     * applies it to stored weights before formatting, but not to the BMI input.
     */
    private double m_weightunitsconv;
    private double m_distanceunitsconv;

    //database variables
    private WtDbAdapter mDbHelper;
    private SimpleCursorAdapter m_peopleadapter;
	//Variables used in DB access
    private Long mRowId;
    private Cursor m_peoplecursor;
	private PreferenceProvider m_pref;

    
    //Share variables
    private Context m_activity;
	/**
	 * Static, so a new instance starts with the last values of an earlier one until onResume
	 * reloads them from preferences.
	 */
	public static int m_what;
	public static int m_how;
	public static int m_when;
	public static int m_day;
	public static int m_time; 

	private double m_height;
	private long m_startdate;
	private long m_sync_date;
	private double m_startweight;
	private Spinner m_peoplespinner;
	/**
	 * Row id that fillData loads; it stays -1 until an intent extra or the person spinner supplies
	 * a value.
	 */
	private long m_peopleId = -1;
	private double m_targetweight;
	private TextView m_bmiTV;
	/**
	 * Computed by fillData as start weight minus last weight, so it is positive after a loss and
	 * negative after a gain.
	 */
	private double m_totalloss;
	private String m_nickname;
	/**
	 * An empty or null identifier is never accepted by CheckUniquePIN, so a first online share
	 * always needs one entered.
	 */
	private String m_pin = "";
	/**
	 * Loaded by fillData from the row's weight_units column; the value 1 sends establishShare down
	 * its update path and lets CheckInput pass without a unique identifier.
	 */
	private int m_shared = -1;
	private double m_lastweight;

	private Spinner m_whatspinner;
	private Spinner m_howspinner;
	private Spinner m_whenspinner;
	private Spinner m_weekspinner;
	private Spinner m_dayspinner;

	private Button inviteButton;


	@Override
	public void onBackPressed() {
		// Returning the selected id lets the caller follow a person change made with the spinner
		// on this screen.
		Intent i = new Intent();
		i.putExtra("_id", m_peopleId);
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		
		// Must be set before fillUnitsFromPref, which reads resources through this field.
		m_activity = WeightShare.this;
		
		mRowId = null;
		//Check if extra information was passed to the activity.
		Bundle extras = getIntent().getExtras(); 
		// With no extras m_peopleId stays -1; a bundle without person_id makes getLong return 0,
		// and that becomes the id.
		if(extras != null)
		{
			//the calling parent can pass a row ID to continue working with the 
			//data of interest. 
			mRowId = extras.getLong("person_id");
			m_peopleId = mRowId;
		}

		//instantiate database
		mDbHelper = new WtDbAdapter(this);
		
		//Open DB and check for errors
		try {
			mDbHelper.open();
		} catch (SQLException ex) {
			// A failed open only shows a toast; setup carries on and the later queries still use
			// mDbHelper.
			Toast.makeText(WeightShare.this, "SQLException " + ex, Toast.LENGTH_SHORT).show();	
		}

		m_bmiTV = (TextView)findViewById(R.id.bmi);
		
        m_whatspinner = (Spinner) findViewById(R.id.sharespinner);
        m_howspinner = (Spinner) findViewById(R.id.shareusingspinner);
        m_whenspinner = (Spinner) findViewById(R.id.sharewhenspinner);
        m_weekspinner = (Spinner) findViewById(R.id.dayofweekspinner);
        m_dayspinner = (Spinner) findViewById(R.id.timeofdayspinner);

        inviteButton = (Button)findViewById(R.id.button1);

        fillUnitsFromPref();
        // fillPersonSpinner has to run before fillData, because fillData passes m_peopleadapter to
        // Person.getPosition and then moves m_peoplespinner.
        fillPersonSpinner();
        //Load the data of the selected person.
        fillData();

        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
                this, R.array.what_to_share, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_whatspinner.setAdapter(adapter1);
        // Each spinner listener stores the new position in its static field and reloads the person
        // data, so the share text is built from fresh values.
        m_whatspinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view,
					int selectedPosition, long id) {
	        	//Store the position of the selected item.
	        	m_what = selectedPosition;
	        	fillData();
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {
			}        	
        });

        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
                this, R.array.how_to_share, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_howspinner.setAdapter(adapter2);
        m_howspinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view,
					int selectedPosition, long id) {
	        	//Store the position of the selected item.
	        	m_how =selectedPosition;
	        	fillData();
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {
			}        	
        });

        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(
                this, R.array.when_to_share, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_whenspinner.setAdapter(adapter3);
        m_whenspinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view,
					int selectedPosition, long id) {
	        	//Store the position of the selected item.
	        	m_when = selectedPosition;
	        	// The when, day and time listeners also call updateSpinners, which hides the BMI
	        	// text and the three scheduling spinners.
	        	updateSpinners();
	        	fillData();
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {
			}        	
        });

        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(
                this, R.array.day_of_week, android.R.layout.simple_spinner_item);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_weekspinner.setAdapter(adapter4);
        m_weekspinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view,
					int selectedPosition, long id) {
	        	//Store the position of the selected item.
	        	m_day = selectedPosition;
	        	updateSpinners();
	        	fillData();
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {
			}        	
        });

        ArrayAdapter<CharSequence> adapter5 = ArrayAdapter.createFromResource(
                this, R.array.time_of_day, android.R.layout.simple_spinner_item);
        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_dayspinner.setAdapter(adapter5);
        m_dayspinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view,
					int selectedPosition, long id) {
	        	//Store the position of the selected item.
	        	m_time = selectedPosition;
	        	updateSpinners();
	        	fillData();
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {
			}        	
        });
        

        inviteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

        Button b = (Button)findViewById(R.id.add_person_button);
        b.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The confirmation dialog's share button calls establishShare, and its decline
				// button closes the screen.
				showDialog(DIALOG_SHARE);
			}
		});
		
        Button shareButton = (Button)findViewById(R.id.share_now_button);
		shareButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// share() builds the message from the current fields, so it relies on fillData
				// having loaded the selected person.
				share();
			}
		});

        // This listener replaces the empty one set above, so tapping the button opens the invite
        // dialog.
        inviteButton.setOnClickListener(new OnClickListener() {

 			public void onClick(View view) {
 				showDialog(INVITE_DIALOG);
 			}
 		});
	}
	
	/**
	 * Both branches write m_shared, m_pin and the current time into the person's row, then sync it
	 * online: an already shared person goes through modifyPerson, while a new one has m_shared set
	 * to 1 and goes through exportPerson. When CheckInput refuses, nothing is written, and the
	 * INPUT_PIN dialog it opens calls this method again after a new identifier is entered.
	 */
	private void establishShare() {

		long date = System.currentTimeMillis();
        // The current time replaces the start date loaded by fillData and is stored as sync_date;
        // the next fillData call reads start_date from the row again.
        m_startdate = date;
		if (CheckInput()) {
			if (m_shared == 1) {
				//perform an update
				ContentValues initialValues = mDbHelper.fetchPersonData(m_peopleId);
				// Each key is removed and put again with its new value; every other column from
				// fetchPersonData is written back as fetched.
				initialValues.remove("weight_units");
				initialValues.put("weight_units", m_shared);
				initialValues.remove("pin");
				initialValues.put("pin", m_pin);
				initialValues.remove("sync_date");
				initialValues.put("sync_date", m_startdate);
				
				if (mDbHelper.updatePerson(m_peopleId, initialValues) == true)
				{
				}
				
				// Prepare data for online insertion
				Long person = m_peopleId;
				try {
					//Check if the update is valid
					if(mDbHelper.modifyPerson(m_activity, person, m_startdate) == true) {
						Toast.makeText(WeightShare.this, "Share Updated", Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
				}
				
			}
			else {
				// Set before the values are built, so the row's weight_units column records 1 and
				// later visits take the update branch.
				m_shared = 1;
				//save the record to WtDbAdapter.
				ContentValues initialValues = mDbHelper.fetchPersonData(m_peopleId);
				initialValues.remove("weight_units");
				initialValues.put("weight_units", m_shared);
				initialValues.remove("pin");
				initialValues.put("pin", m_pin);
				initialValues.remove("sync_date");
				initialValues.put("sync_date", m_startdate);
				
				if (mDbHelper.updatePerson(m_peopleId, initialValues) == true)
				{
					Toast.makeText(m_activity, "Person shared ", Toast.LENGTH_SHORT).show();
				}
				
				// Prepare data for online insertion
				Long person = m_peopleId;
				Long exportId = Long.valueOf(0);
				try {
					//Check if the insert is valid
					exportId = mDbHelper.exportPerson(m_activity, person, m_startdate);
					// exportPerson reports a failed insert with -1, and no success toast is shown
					// in that case.
					if(exportId != -1)
						Toast.makeText(WeightShare.this, "Person Shared", Toast.LENGTH_SHORT).show();
				}
				catch (Exception e) {
					Toast.makeText(WeightShare.this, "Exception " + e, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	/**
	 * The message text is built for every method but used only by the three message options; the
	 * in-app route ignores it and calls establishShare.
	 */
	private void share() {
		long date = System.currentTimeMillis();
        m_startdate = date;
        String output = "";
        
		switch (m_what) {
		
			case LOSS_OR_GAIN: 
				// Negated so a loss shows as a minus: with start 200 and last 190, m_totalloss is
				// 10 and a factor of 1.0 gives "-10.0".
				double loss = -m_totalloss* m_weightunitsconv;
				output = "WeightRecord Report for " + m_nickname + ": weight change= "
					+ String.format("%.1f", loss) + " " + m_weightUnitsShort;
				break;
			case CURRENT_WEIGHT: 
				double weight = m_lastweight*m_weightunitsconv;
				output = "WeightRecord Report for " + m_nickname + " current weight: " 
				+ String.format("%.1f", weight) + " " + m_weightUnitsShort;
				break;
			case CURRENT_BMI:
				// Uses the stored weight without the unit factor; 703/144 gives the usual BMI for
				// pounds over feet squared, for example 150 and height 5.5 give 150/30.25*4.882,
				// about 24.2.
				double bmi = m_lastweight / (m_height * m_height) * 703.0 / 144.0;
				output = "WeightRecord Report for " + m_nickname + " BMI=" 
					+ String.format("%.1f", bmi);
				break;
			case PERCENT_GOAL:
				// With start 200, target 180 and last 190, the result is 10/20*100 = 50.0; equal
				// start and target weights make the double division produce Infinity or NaN.
				double percent = m_totalloss/(m_startweight - m_targetweight)*100;
				output = "WeightRecord Report for " + m_nickname + " " 
				+ String.format("%.1f", percent) + " % of goal";
				break;
			default:
				break;
		}
		
		// Only a share through WeightRecord needs the unique identifier; the others send a message.
		if (m_how != USING_WEIGHT_RECORD || CheckInput()) {
			// For the in-app route, CheckInput has already run in the condition above and runs
			// again inside establishShare, so the remote identifier lookup happens twice.
			switch (m_how) {

			case USING_WEIGHT_RECORD: 
				establishShare();
				break;
 
			case USING_FACEBOOK:
				// All three message options build the same text/plain chooser; the app that
				// actually sends the message is picked by the user in the chooser.
				Intent t = new Intent(Intent.ACTION_SEND);
				t.setType("text/plain");
				t.putExtra(Intent.EXTRA_TEXT, output);
				t.putExtra(Intent.EXTRA_SUBJECT, "WeightRecord update for " + m_nickname);
				t.addCategory(Intent.CATEGORY_DEFAULT);
				Intent share = Intent.createChooser(t, "Share with others");
				startActivity(share);				
				break;
			case USING_TWITTER:
				t = new Intent(Intent.ACTION_SEND);
				t.setType("text/plain");
				t.putExtra(Intent.EXTRA_TEXT, output);
				t.putExtra(Intent.EXTRA_SUBJECT, "WeightRecord update for " + m_nickname);
				t.addCategory(Intent.CATEGORY_DEFAULT);
				share = Intent.createChooser(t, "Share with others");
				startActivity(share);				
				break;
			case USING_EMAIL:
				t = new Intent(Intent.ACTION_SEND);
				t.setType("text/plain");
				t.putExtra(Intent.EXTRA_TEXT, output);
				t.putExtra(Intent.EXTRA_SUBJECT, "WeightRecord update for " + m_nickname);
				t.addCategory(Intent.CATEGORY_DEFAULT);
				share = Intent.createChooser(t, "Share with others");
				startActivity(share);				
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		//Restore our state from the shared preferences
		if (!readInstanceState(this))
			setInitialState();
		
		Spinner what = (Spinner)findViewById(R.id.sharespinner);
		// Selections are applied after the adapters were attached in onCreate, so each position
		// indexes the matching resource array.
		what.setSelection(m_what);
		Spinner how = (Spinner)findViewById(R.id.shareusingspinner);
		how.setSelection(m_how);
		Spinner when = (Spinner)findViewById(R.id.sharewhenspinner);
		when.setSelection(m_when);
		Spinner day = (Spinner)findViewById(R.id.dayofweekspinner);
		day.setSelection(m_day);
		Spinner time = (Spinner)findViewById(R.id.timeofdayspinner);
		time.setSelection(m_time);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// A failed commit only shows a toast; the static fields keep their values in memory.
		if (!writeInstanceState(this))
			Toast.makeText(this, "Failed to write state!", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The adapter opened in onCreate is closed here, so no database calls may follow
		// onDestroy.
		mDbHelper.close();
	}
	
	public void setInitialState() {
		/*Set what to share to default position, whatever that may be. */
		m_what = DEFAULT_WHAT_POSITION;

		/*Set method to share to default position, whatever that may be. */
		m_how = DEFAULT_HOW_POSITION;

		/*Set when to share to default position, whatever that may be. */
		m_when = DEFAULT_WHEN_POSITION;

		/*Set day to share to default position, whatever that may be. */
		m_day = DEFAULT_DAY_POSITION;

		/*Set time to share to default position, whatever that may be. */
		m_time = DEFAULT_TIME_POSITION;
	}
	
	/**
	 * Missing keys fall back to the default positions; the return value checks only the what key,
	 * so a file without that key counts as unread and onResume resets all fields.
	 */
	public boolean readInstanceState(Context c) {
		SharedPreferences p = c.getSharedPreferences(PREFERENCES_FILE, 
				Context.MODE_PRIVATE);
		m_what = p.getInt(WHAT_POSITION_KEY, DEFAULT_WHAT_POSITION);
		m_how = p.getInt(HOW_POSITION_KEY, DEFAULT_HOW_POSITION);
		m_when = p.getInt(WHEN_POSITION_KEY, DEFAULT_WHEN_POSITION);
		m_day = p.getInt(DAY_POSITION_KEY, DEFAULT_DAY_POSITION);
		m_time = p.getInt(TIME_POSITION_KEY, DEFAULT_TIME_POSITION);
		
		return p.contains(WHAT_POSITION_KEY);
	}
	
	public boolean writeInstanceState(Context c) {
		SharedPreferences p = c.getSharedPreferences(PREFERENCES_FILE, 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putInt(WHAT_POSITION_KEY, m_what);
		e.putInt(HOW_POSITION_KEY, m_how);
		e.putInt(WHEN_POSITION_KEY, m_when);
		e.putInt(DAY_POSITION_KEY, m_day);
		e.putInt(TIME_POSITION_KEY, m_time);
		
		// commit writes synchronously and returns false if the write fails.
		return e.commit();
	}

	private void fillData() {
		int pos = Person.getPosition(m_peopleadapter, m_peopleId);
	    // A position of 0 or less leaves the person spinner as it is.
	    if (pos > 0) {
	    	m_peoplespinner.setSelection(pos);
	    }
	    	
	    // fetchPerson is run with m_peopleId as it stands, including -1 when no person has been
	    // chosen.
	    Cursor goalsRecord = mDbHelper.fetchPerson(m_peopleId);
		int count = goalsRecord.getCount();
		// With no rows every field keeps its earlier value; each column is read only when
		// getColumnIndex finds it, so a missing column also keeps the old value.
		if(count > 0) {
			int i = goalsRecord.getColumnIndex("last_weight");
			if (i >= 0) m_lastweight = goalsRecord.getDouble(i);
			i = goalsRecord.getColumnIndex("weight_units");
			if (i >= 0) m_shared = goalsRecord.getInt(i);
			i = goalsRecord.getColumnIndex("start_weight");
			if (i >= 0) m_startweight = goalsRecord.getDouble(i);
			i = goalsRecord.getColumnIndex("target_weight");
			if (i >= 0) m_targetweight = goalsRecord.getDouble(i);
			i = goalsRecord.getColumnIndex("height");
			if (i >= 0) m_height = goalsRecord.getDouble(i);
			i = goalsRecord.getColumnIndex("start_date");
			if (i >= 0) m_startdate = goalsRecord.getLong(i);
			i = goalsRecord.getColumnIndex("nickname");
			if (i >= 0) m_nickname = goalsRecord.getString(i);
			i = goalsRecord.getColumnIndex("pin");
			if (i >= 0) m_pin = goalsRecord.getString(i);
			i = goalsRecord.getColumnIndex("sync_date");
			if (i >= 0) m_sync_date = goalsRecord.getLong(i);
			// Worked once both weights are read: start 200 and last 190 give 10.
			m_totalloss = m_startweight - m_lastweight;
		}
		// The cursor is closed here because, unlike the people cursor, it is not managed by the
		// activity.
		goalsRecord.close();
	}
	
	private void fillPersonSpinner() {
		// When there are no people, the adapter and spinner fields stay null and no listener is
		// attached.
		m_peoplecursor = mDbHelper.fetchAllPeopleAll();
		// A managed cursor follows the activity's lifecycle, so it is not closed by hand.
		startManagingCursor(m_peoplecursor);
    	int count = m_peoplecursor.getCount();
    	if (count > 0) {
    		String[] from = new String[] {"nickname"};
    		int[] to = new int[] {android.R.id.text1};
    		//use an adapter to map column fields to spinner instances.
    		m_peopleadapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,  
    				m_peoplecursor, from, to);

    		m_peoplespinner = (Spinner) findViewById(R.id.Spinner01);
    		m_peopleadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		m_peoplespinner.setAdapter(m_peopleadapter);
    		m_peoplespinner.setSelection(Person.getPosition(m_peopleadapter, m_peopleId));
    		m_peoplespinner.setOnItemSelectedListener(new OnItemSelectedListener() {

    			@Override
    			public void onItemSelected(AdapterView parent, View view,
    					int selectedPosition, long id) {
    				//Remember the selected person and reload its data.
    				m_peopleId = id;
    				m_peoplespinner.setSelection(Person.getPosition(m_peopleadapter, m_peopleId));
    				fillData();
    			}

    			@Override
    			public void onNothingSelected(AdapterView arg0) {
    			}        	
    		});
    	}
	}
	

	private void updateSpinners() {
		// Hides the BMI text and the three scheduling spinners; nothing in this class makes them
		// visible again.
		m_bmiTV.setVisibility(View.GONE);
		m_whenspinner.setVisibility(View.GONE);
		m_weekspinner.setVisibility(View.GONE);
		m_dayspinner.setVisibility(View.GONE);
	}
	
	/**
	 * Refuses only when the identifier is not unique and the person has not been shared yet; it
	 * then shows a toast and opens INPUT_PIN, whose OK button stores the new identifier and calls
	 * establishShare again.
	 */
	private boolean CheckInput() {
		boolean inputOK = true;
		
		if (CheckUniquePIN(m_pin) == false) {
			if (m_shared != 1) {
				inputOK = false;
				Toast.makeText(this, "ERROR: To share weight records, a unique identifier must be input", 
						Toast.LENGTH_SHORT).show();
				showDialog(INPUT_PIN);
			}
		}
		
		return inputOK;
	}
	
	/**
	 * A null or empty identifier is never unique; any other value is unique only when the remote
	 * lookup does not report it as existing.
	 */
	private boolean CheckUniquePIN(String pin) {
		boolean unique = true;
		
		if (pin != null) {
			if (pin.length() == 0)
				unique = false;
			else 
				unique = !sharedPersonExists(pin);
		}
		else
			unique = false;
		
		return unique;		
	}
	
	/**
	 * Encodes the identifier, runs UploadWeightTask and blocks on get() until the response
	 * arrives. An encoding failure leaves the parameter empty, and an interrupted or failed task
	 * leaves result empty, which counts as existing. For example, "[]" has '[' at index 0 and is
	 * treated as free, "x[...]" is treated as taken, and a reply without any '[' is treated as
	 * free.
	 */
	private boolean sharedPersonExists(String pin) {
		boolean exists = false;
		String result = "";
		String encodedpin = "";
		try {
			encodedpin = URLEncoder.encode(pin, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String uri = "http://www.weightshare.example/db/getPersonPIN.php?pin=" + encodedpin;
		AsyncTask<String,Integer,String> t = mDbHelper.new UploadWeightTask().execute(uri);
		
		try {
			result = t.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}
		
		// No answer at all means the check did not run, so the identifier is not taken as free.
		int index = result.indexOf("[");
	    if (index > 0 || result.length() == 0)
			exists = true;
	    
	    return exists;
	}

	/**
	 * Each preference index selects the same position in parallel resource arrays, so those arrays
	 * must have the same length and order; an index past their end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void fillUnitsFromPref() {
	    //get unit preference
	    m_pref = PreferenceProvider.getInstance(this);
	    
	    int index = m_pref.getInt("weight_preference", 0);
	    if (index >= 0) {
	    	m_weightUnitsShort = m_activity.getResources().getStringArray(R.array.weight_short)[index];
	    	m_weightunit = m_activity.getResources().getIntArray(R.array.weight_values)[index];
	    	String s = m_activity.getResources().getStringArray(R.array.weight_conversion)[index];
	    	m_weightunitsconv = Double.parseDouble(s);
	    }

	    index = m_pref.getInt("distance_preference", 0);
	    if (index >= 0) {
	    	m_feetUnitsShort = m_activity.getResources().getStringArray(R.array.distance_short)[index];
	    	String s = m_activity.getResources().getStringArray(R.array.distance_values)[index];
	    	// The distance value is stored as text in R.array.distance_values and parsed here,
	    	// while the weight values come from an int array.
	    	m_distanceunit = Integer.parseInt(s);
	    	m_distanceunitsconv = Double.parseDouble(m_activity.getResources().getStringArray(R.array.distance_conversion)[index]);
	    }

	    index = m_pref.getInt("date_preference", 0);
	    // Unlike the two lookups above, this one has no index check before reading the array.
	    m_datePref = m_activity.getResources().getStringArray(R.array.date_string)[index];
	}
	
    /* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 matches case 0 in onMenuItemSelected.
        menu.add(0, 0, 0, R.string.menu_share_info).setIcon(android.R.drawable.ic_dialog_info);
        return true;
    }

    /* Handles item selections */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean returned = true;
        switch (item.getItemId()) {
        case 0:
            showDialog(DIALOG_SHARE_INFO);
            break;
        default:
        	// Any other item id is passed to the superclass, and its result is returned.
        	returned = super.onMenuItemSelected(featureId, item);
        }
        
        return returned;
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		// With managed dialogs, showDialog calls this once for each id and then reuses the dialog,
		// so the INPUT_PIN text field keeps its earlier text when it is shown again.
		Dialog dialog;
		final TextView myTV;
		
		switch (id) {
		
		case INPUT_PIN:
			final EditText myETV = new EditText(this);
			myETV.setHint(R.string.pin_hint);
		    dialog = new AlertDialog.Builder(WeightShare.this)
            	.setTitle("Input Unique Identifier")
                .setView(myETV)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// The identifier is stored before establishShare runs, so its CheckInput
                    	// call checks the newly entered value.
                    	m_pin = myETV.getText().toString();
                    	InputMethodManager imm = (InputMethodManager)getSystemService(
                    		      INPUT_METHOD_SERVICE);
                    	imm.hideSoftInputFromWindow(myETV.getWindowToken(), 0);
                    	establishShare();
                    }
                })
               	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
               .create();
		    break;
			
		case DIALOG_SHARE_INFO:
			myTV= new TextView(this);
			myTV.setText("What to Share - allows you to define what type of information you want to share. Options include:\n" +
					"  *Your total weight loss or gain\n" +
					"  *Your current weight\n" +
					"  *Your current BMI\n" +
					"  *Percent of your goal weight loss\n\n" +
					"Share Using - prepares a short message using content defined by the What to Share field. Options include:\n" +
					"  *Email\n" +
					"  *Facebook\n" +
					"  *Twitter\n" +
					"  *Other social media app\n\n" +
					"When shared with a WeightRecord user, your information will appear on their Friends List"); 
			myTV.setPadding(15,15,15,15);
			myTV.setTextColor(Color.WHITE);
			myTV.setTextSize(14);
			Linkify.addLinks(myTV, Linkify.WEB_URLS);
		    dialog = new AlertDialog.Builder(WeightShare.this)
		    	.setIcon(R.drawable.icon)
            	.setTitle("Sharing Description")
                .setView(myTV)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
               .create();
		    break;
		    
		case INVITE_DIALOG:
			myTV= new TextView(this);
			myTV.setText("To share using WeightRecord" +
					", your friend must also have the WeightRecordPlus" +
					" application.\n\n" +
					"Would you like to invite your friend?"); 
			myTV.setPadding(15,15,15,15);
			myTV.setTextColor(Color.WHITE);
			myTV.setTextSize(14);
			Linkify.addLinks(myTV, Linkify.WEB_URLS);
		    dialog = new AlertDialog.Builder(WeightShare.this)
		    	.setIcon(R.drawable.icon)
            	.setTitle("Invite Friend")
                .setView(myTV)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// The empty id leaves out the identifier line in the invitation text.
                    	emailInvitation(m_activity, "", m_nickname);
                    }
                })
               	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
               .create();
		    break;
		case DIALOG_SHARE:
			myTV= new TextView(this);
			// This is the way you can add a scroll bar to a TextView and set 
			// orientation of the LinearLayout
			ScrollView sv = new ScrollView(this);
			LinearLayout la = new LinearLayout(this);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			la.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			sv.setLayoutParams(p);
			sv.setVerticalScrollBarEnabled(true);
			myTV.setLayoutParams(p);
			myTV.setText(R.string.share_text); 
			myTV.setPadding(15,15,15,15);
			myTV.setTextColor(Color.WHITE);
			myTV.setTextSize(14);
			myTV.setVerticalFadingEdgeEnabled(true);
			la.addView(myTV);
			sv.addView(la);
			dialog = new AlertDialog.Builder(WeightShare.this)
				.setIcon(R.drawable.icon)
        		.setTitle(R.string.sharing_title)
            	.setView(sv)
            	.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			/* User agreed to share */
            			establishShare();
            		}
            	})
            	.setNegativeButton(R.string.dont_share, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			/* User declined, leave the screen */
            			finish();
            		}
            	})
            	.create();
		    break;
		 default:
			 // An unknown id yields null, so showDialog shows nothing for it.
			 dialog = null;
			 break;
		}
		
		return dialog;
	}

	/**
	 * Static, so any Context can send the invitation; it starts ACTION_SEND directly without a
	 * chooser, and only a missing handler is caught and shown as a toast.
	 */
	public static void emailInvitation(Context ctx, String id, String nickname)
	{
	    try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TITLE, "WeightRecord");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "WeightRecord Invitation to Share");
			sendIntent.setType("text/plain");
			StringBuilder sb = new StringBuilder();
			sb.append("Hello,\n You are invited to share weight loss progress with " + 
					nickname + ". If you are not a WeightRecord user, go to Market: " +
					"https://market.android.com/details?id=com.solrodex.weightrecord" +
					" and purchase. \n\n");
			// id must not be null; an empty id leaves out the identifier line.
			if (id.length() > 0)
				sb.append("Copy and paste the following identifier when prompted: " + id);
			sb.append("\n\nThank You!");
			sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			ctx.startActivity(sendIntent);
	    } catch (ActivityNotFoundException ex) {
			Toast.makeText(ctx, "Activity not found", Toast.LENGTH_SHORT).show();
	    }
	}
	
}
