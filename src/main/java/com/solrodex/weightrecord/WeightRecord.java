/*
 * Runs the main screen of a body-weight tracker. The screen has a person spinner, weight entry
 * fields (with a second pounds field when the unit is stones), a date-time button and progress
 * labels built from the selected person's stored start, goal and last weights. onCreate builds the
 * toolbar and drawer, opens the WtDbAdapter, deletes weights whose person is gone, fills the
 * spinner and reads the unit and date preferences; the spinner listener then drives fillData and
 * displayWeight. saveWeight converts the entry to the stored unit, inserts it, rewrites the
 * person's start and last weights and refreshes. Other screens are opened for a result, and
 * onActivityResult reloads people, units and labels after each one returns, while two AsyncTasks
 * refresh friends data and fetch the latest version number off the main thread.
 */
package com.solrodex.weightrecord;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class WeightRecord extends ActionBarActivity {

	/**
	 * Process-wide flags kept static, so every instance of this activity sees what the latest
	 * onCreate or settings return wrote. ShareAllowed mirrors paid mode and gates sharing, the
	 * friends list and the background refresh; autoSyncOn and backgroundDataOn are read only while
	 * sharing is allowed.
	 */
	public static boolean ShareAllowed = false;
	public static boolean autoSyncOn = false;
	public static boolean backgroundDataOn = false;
	/**
	 * Set to true in onCreate when getActiveNetworkInfo returns any network; it gates both the
	 * version check and the friends refresh.
	 */
	public static boolean networkActive = false;
	/**
	 * Chooses which of two store pages the upgrade and purchase dialogs open, and which upgrade
	 * text is shown.
	 */
	public static boolean inAmazon = false;
	public static boolean securityEnabled = false;

	private PreferenceProvider m_pref;
	private WtDbAdapter mDbHelper;
	private ContentValues m_weightData;
	private Cursor m_peoplecursor;
	private TextView mTitleTV;

	private Spinner m_peoplespinner;
	private SimpleCursorAdapter m_peopleadapter;
	
	private Calcs mCalcs;
	
	private Context m_activity;
    
	/**
	 * Friends-refresh task, handed from one instance of the activity to the next across
	 * configuration changes through onRetainCustomNonConfigurationInstance.
	 */
	private Task mTask;

    private Button datebutton;
    private String m_datestring;
    private EditText edittextWeight;
    private EditText edittextWeightLb;
    private EditText edittextNote;
    private TextView m_weightTV;
    private TextView m_totlossTV;
    private TextView m_weightunitslabelTV;
    private TextView m_weightunitslblabelTV;
    private TextView m_BMITV;
    private TextView m_startwtTV;
    private TextView m_startdateTV;
    private TextView m_goalwtTV;
    private TextView m_goaldateTV;
    private TextView m_varianceTV;
    /**
     * Short unit label taken from the weight_short array and appended to every progress label.
     */
    private String m_weightUnitsShort;

    /**
     * Pending date and time for the next entry, fed to the pickers and combined into m_datetime by
     * updateDisplay; mMonth is zero-based, as Calendar returns it.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    /**
     * These weights are in the stored unit: multiplying by m_weightunitsconv gives display units,
     * and saveWeight divides by it when the value comes in.
     */
    private double m_weight = 0;
    private double m_totalloss = 0;
    private double m_lastweight = 0;
    private double m_startweight = 0;
    private double m_targetweight = 0;
    /**
     * Plan weight for today minus the last weight; displayWeight shows a positive value as under
     * goal and a negative one as over goal.
     */
    private double m_targetwtvariance = 0;
    private int m_targetweeks = 0;
	/**
	 * Milliseconds since the epoch, as stored in the person row and as DateFormat.format takes
	 * them.
	 */
	private long m_startdate = 0;
	private long m_targetdate = 0;
    private String m_note = "";
	/**
	 * -1 means no person chosen yet. CheckInput blocks a save while it is -1, and
	 * fillPersonSpinnerData treats any value of 0 or below as unset and picks the last person row.
	 */
	private long m_peopleId = -1;
	/**
	 * Unit code from the weight_values array; compared with PreferenceProvider.STONES to switch
	 * between one field and a stones-plus-pounds pair.
	 */
	private int m_weightunits = 0;
	private int m_distanceunits = 0;
	/**
	 * Factor from stored weight to display weight, read from the weight_conversion array at the
	 * same index as the unit.
	 */
	private double m_weightunitsconv = 1;
    private double m_height = 0;
    /**
     * Timestamp saved with the next weight; onCreate and fillData set it to now, and updateDisplay
     * sets it to the picked moment.
     */
    private long m_datetime;
    /**
     * Date pattern from the date_string array; wherever a full stamp is shown, " h:mmaa" is
     * appended for the time.
     */
    private String m_datePref;

    private ArrayAdapter<String> navigationDrawerAdapter;

    /**
     * Version code read from the server reply, or -1 when the reply is empty, not a number or
     * below 1.
     */
    private int m_latestVersion;
    
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide how to
     * read the id a screen returns.
     */
    private static final int ACTIVITY_PICK = 1;
    private static final int SETTINGS_PICK = 4;

    private static final int PERSON_SELECTED = 0;
    private static final int PERSON_CREATED = 2;
    private static final int PERSON_MODIFIED = 3;
    private static final int WEIGHT_MODIFIED = 5;
    private static final int WEIGHT_SHARED = 6;
    private static final int GRAPH_SELECTED = 7;
    private static final int FRIEND_SELECTED = 8;

    /**
     * PASSWORD_SET is the request code for the password screen; PASSWORD_OK is the result that
     * screen must return for this activity to stay open, and any other result ends it.
     */
    private static final int PASSWORD_SET = 9;
    private static final int PASSWORD_OK = 10;
    private static final int PASSWORD_NG = 11;

    /**
     * Ids passed to showDialog and matched in onCreateDialog, which builds one dialog per id.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_SETTINGS = 1;
    private static final int DIALOG_LIST = 2;
    private static final int DIALOG_PEOPLE = 3;
    private static final int DIALOG_BACKUP = 4;
	private static final int DIALOG_FIRSTUSER = 5;
	private static final int DIALOG_NEWVERSION = 6;
	private static final int DATE_DIALOG_ID = 7;
	private static final int DIALOG_UPGRADE = 8;
	private static final int DIALOG_NOT_AVAILABLE = 9;
	private static final int TIME_DIALOG_ID = 10;
	private static final int DIALOG_VERSION_UPGRADE = 11;
	private static final int DIALOG_PASSWORD_MISSING = 12;
	private static final int DIALOG_PASSWORD_INSTRUCTION = 13;

	/**
	 * Drawer positions; each equals the index of its label in leftSliderData, so the constants and
	 * the array must be kept in the same order.
	 */
	private static final int DRAWER_HOME = 0;
	private static final int DRAWER_ADD_PERSON = 1;
	private static final int DRAWER_EDIT_PERSON = 2;
	private static final int DRAWER_EDIT_WEIGHT = 3;
	private static final int DRAWER_GRAPH_WEIGHT = 4;
	private static final int DRAWER_PRINT_REPORT = 5;

	/**
	 * Holds the text typed into the missing-password dialog until SetPin stores it.
	 */
	private String m_password;
	
    /**
     * Marks the app as already run and records the installed version code. The next onCreate then
     * skips the welcome dialog and shows the what's-new dialog only once the version code has
     * risen. commit writes to storage before returning.
     */
    @Override
    public void onStop()
    {
       super.onStop();      
 
      	SharedPreferences settings = m_activity.getSharedPreferences("WeightRecord", Context.MODE_PRIVATE);
   	    SharedPreferences.Editor editor = settings.edit();
      	editor.putString("first", "no");
      
      	int version = GetVersionCode();
      	editor.putInt("Version", version);

       	editor.commit();
    }
    
	/**
	 * Releases the helper opened in onCreate and onStart; Task works through a helper of its own.
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();

	    mDbHelper.close();
	}
	    
	@Override
	protected void onPause() {
	    super.onPause();
        
	}

	/**
	 * Reopens the helper each time the activity becomes visible, including after onStop; a failure
	 * only shows a toast and the lifecycle carries on.
	 */
	@Override
	public void onStart() {
	  super.onStart();
	    try {
	    	mDbHelper.open();
	    } catch (SQLException ex) {
			Toast.makeText(this, "SQLException " + ex, Toast.LENGTH_SHORT).show();
	    }
	}
    
	/**
	 * drawerToggle is assigned in onCreate, which runs first, so syncState can match the toolbar
	 * indicator to a drawer state restored from savedInstanceState.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	    drawerToggle.syncState();
	}

	/**
	 * Forwarded so the toggle can redraw its drawer indicator for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	    drawerToggle.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Reached only through Task.notifyActivityTaskCompleted, once the refresh has finished and an
	 * activity is attached; its body is empty, so completion changes nothing on screen.
	 */
	private void onTaskCompleted() {
    }

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;

		// Read before the layout is set so that, in paid mode, the password screen can be started
		// further down.
		int iSecurity = PreferenceProvider.getInstance(WeightRecord.this).getInt("security_preference",0);
		securityEnabled = (iSecurity == PreferenceProvider.PW_ENABLED);

        setContentView(R.layout.weight);

		// These views must be found before the toggle is built, because the toggle takes the
		// toolbar and the drawer layout as arguments.
		leftDrawerList 	= (ListView) findViewById(R.id.left_drawer);
		toolbar			= (Toolbar) findViewById(R.id.toolbar);
		drawerLayout	= (DrawerLayout) findViewById(R.id.drawerLayout);

		Log.i("WeightRecord", "leftDrawerList " + leftDrawerList);
		Log.i("WeightRecord", "toolbar " + toolbar);
		Log.i("WeightRecord", "drawerLayout " + drawerLayout);

		// The position of each label is what SelectItem receives and matches against the DRAWER_
		// constants.
		navigationDrawerAdapter = new ArrayAdapter<String> (m_activity, android.R.layout.simple_list_item_1, leftSliderData);

		Log.i("WeightRecord", "navigationDrawerAdapter " + navigationDrawerAdapter);

		leftDrawerList.setAdapter(navigationDrawerAdapter);

		if(toolbar != null)
		{
			toolbar.setTitle("WeightRecord");
			setSupportActionBar(toolbar);
		}


		// onPostCreate, onConfigurationChanged and onOptionsItemSelected all forward to this
		// toggle; its two overrides only call the base behaviour.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,R.string.drawer_open, R.string.drawer_close)
		{
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);


		leftDrawerList.setOnItemClickListener( new DrawerItemClickListener());

		// With security on in paid mode the password screen is opened for PASSWORD_SET, and
		// onActivityResult ends this activity unless it returns PASSWORD_OK.
		// startActivityForResult does not block, so the rest of onCreate still runs underneath.
		if (PaidMode.isInPaidMode(m_activity)) {

			if (securityEnabled) {
				Intent ipass = new Intent(WeightRecord.this, Password.class);
				try {
					startActivityForResult(ipass, PASSWORD_SET);
				} catch (android.content.ActivityNotFoundException e) {
					Toast.makeText(WeightRecord.this, "Activity not found",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

        //get the current windows height and width
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;  //width of the screen
        int height = dm.heightPixels;   //height of the screen
        
        mTitleTV = (TextView) findViewById(R.id.title);

		Button upgradeButton = (Button)findViewById(R.id.upgrade_button);

		// Only checks that some network is active at launch; the result gates the version check
		// and the friends refresh below.
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null)
			networkActive = true;
        
        m_activity = this;
        // Paid mode sets the toolbar title, hides or shows the upgrade button and sets
        // ShareAllowed, which in turn gates sharing, friends and the background refresh.
        if (PaidMode.isInPaidMode(m_activity)) {
        	toolbar.setTitle("WeightRecord Plus");
     		ShareAllowed = true;
    		upgradeButton.setVisibility(View.GONE);
        }
        else
        {
        	toolbar.setTitle("WeightRecord");
        	ShareAllowed = false;
        	upgradeButton.setVisibility(View.VISIBLE);
        }

        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(400);
        animation1.setFillAfter(true);
        animation1.setInterpolator(new AccelerateInterpolator());

        // GetLatestVersionTask runs off the main thread; its onPostExecute may open the upgrade
        // dialog later, after onCreate has finished.
        if (networkActive)
        {
    		//get latest version - if update is available then notify
    		String URL = "http://www.weightrecord-updates.example/db/getLatestVersionWeightRecord.php";
    		new GetLatestVersionTask().execute(URL);
        }

        // The helper must exist before cleanData and fillPersonSpinnerData, which both query
        // through it.
        mDbHelper = new WtDbAdapter(this);
        mCalcs = new Calcs(WeightRecord.this);
       
        try {
        	mDbHelper.open();
	    } catch (SQLException ex) {
			Toast.makeText(this, "SQLException " + ex, Toast.LENGTH_SHORT).show();
	    }

        // Values written by onStop on an earlier run; a missing "first" key counts as a first run,
        // and a missing version counts as 1.
        SharedPreferences settings = m_activity.getSharedPreferences("WeightRecord", Context.MODE_PRIVATE);
        String firstRun = settings.getString("first", "yes");
        int version = settings.getInt("Version", 1);

        // The welcome dialog takes priority over the what's-new dialog, so the two never appear
        // together at one launch.
        if (firstRun == "yes") {
			showDialog(DIALOG_FIRSTUSER);
        }
        else if (version < GetVersionCode()){
			showDialog(DIALOG_NEWVERSION);
        }

        
        // Both system settings are read only when sharing is allowed; otherwise the static flags
        // keep their previous values, and the refresh below is already blocked by ShareAllowed.
        if (ShareAllowed) {
    		autoSyncOn = ContentResolver.getMasterSyncAutomatically();
    		ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    		backgroundDataOn = connManager.getBackgroundDataSetting();
        }

		// Orphan weights are deleted before the spinner and the labels are loaded.
		cleanData();
		
		// Picks m_peopleId and attaches the listener that calls fillData and fillLastWeight on
		// each selection.
		fillPersonSpinnerData();
		
	    // Sets the entry to the current moment by default; the date and time pickers start from
	    // these fields.
	    Calendar cal = Calendar.getInstance();
	    m_datetime = cal.getTimeInMillis();
	    mYear = cal.get(Calendar.YEAR);
	    mMonth = cal.get(Calendar.MONTH);
	    mDay = cal.get(Calendar.DAY_OF_MONTH);
	    mHour = cal.get(Calendar.HOUR_OF_DAY);
	    mMinute = cal.get(Calendar.MINUTE);
	    
	    m_weightunitslabelTV = (TextView) findViewById(R.id.weight_units);
	    m_weightunitslblabelTV = (TextView) findViewById(R.id.weight_lb_units);
	    m_BMITV = (TextView) findViewById(R.id.TextViewBMI);
	    m_startwtTV = (TextView) findViewById(R.id.TextView01);
	    m_goalwtTV = (TextView) findViewById(R.id.TextView02);
	    m_totlossTV = (TextView) findViewById(R.id.TextView05);
	    m_varianceTV = (TextView) findViewById(R.id.TextView06);

	    // Writes m_weightunitslabelTV, found just above, and sets m_weightunits, which the field
	    // layout below depends on.
	    fillUnitsFromPref();

        edittextWeight = (EditText)findViewById(R.id.EditTextWeight);
        edittextWeight.requestFocus();
        
        edittextWeightLb = (EditText)findViewById(R.id.EditTextWeightLb);
        edittextNote = (EditText)findViewById(R.id.edit_text_note);

        // Stones use two fields, whole stones in edittextWeight and pounds in edittextWeightLb,
        // while other units use one. fillData repeats this check so that a unit changed in
        // settings takes effect on return.
        if (m_weightunits == PreferenceProvider.STONES) {        
            edittextWeightLb.setVisibility(View.VISIBLE);
    	    m_weightunitslblabelTV.setVisibility(View.VISIBLE);
            edittextWeight.setHint("St");
        }
        else
        {

            edittextWeightLb.setVisibility(View.GONE);
    	    m_weightunitslblabelTV.setVisibility(View.GONE);
            edittextWeight.setHint("Wt");
        }

        Button button = (Button)findViewById(R.id.save_weight_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	        	saveWeight();      
            }
        });
    
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				showDialog(DIALOG_UPGRADE);
            }
        });

	    datebutton = (Button)findViewById(R.id.edit_date_button); 
	     
	    // Fixed pattern used only until fillData or displayWeight reformats the button with the
	    // date preference.
	    CharSequence inFormat = "MM/dd/yy h:mmaa";
	    
	    m_datestring = (String)DateFormat.format(inFormat, m_datetime);
	    
        datebutton.setText(m_datestring);
		// The time dialog is shown first and the date dialog over it, so the user picks the date
		// and then the time; each listener updates the button by itself.
		datebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				showDialog(TIME_DIALOG_ID); 
				showDialog(DATE_DIALOG_ID);
            }
        });

	    // The friends refresh needs paid mode, system auto-sync, background data and a network all
	    // at once. After a rotation the running task is reattached instead of a second one being
	    // started.
	    if (ShareAllowed && autoSyncOn && backgroundDataOn && networkActive)
	    {
	      Object retained = getLastCustomNonConfigurationInstance();
	      if (retained instanceof Task) {
	        mTask = (Task)retained;
	        mTask.setActivity(this);
	      }
	      else
	      {
	        mTask = new Task(this);
	        mTask.execute("start");
	      }
	    }

    }

	/**
	 * Detaches the task from the instance being torn down so it does not call back into it, and
	 * hands the task to the next instance, which reattaches it in onCreate. Returns null when no
	 * task was started.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    if (mTask != null) {
	      mTask.setActivity(null);
    }
	  return(mTask);
	}
	
	/**
	 * Refreshes friends data on a background thread. Its activity reference is cleared and set
	 * again across a rotation, and completed records a finish that happened while detached so
	 * setActivity can deliver it on reattach.
	 */
	private class Task extends AsyncTask<String, Integer, String> {
		private boolean completed;
		private WeightRecord activity=null;
	  
        private Task(WeightRecord activity) {
        	this.activity = activity;
	    }
        
        @Override
        protected void onPreExecute() {
	    }
	  
        @Override
        protected String doInBackground(String... params) {

	    	String mresult = "done";
	    	// The task keeps its own database helper: the activity that started it closes its
	    	// helper in onDestroy, which a rotation runs while the refresh may still be going.
	    	WtDbAdapter db = new WtDbAdapter(getApplicationContext()).open();
	    	// refreshFriends receives the activity reference as it stands when the thread reaches
	    	// this line; during a rotation hand-off that reference is null.
	    	if (db.refreshFriends(this.activity))
	    	{
	    		mresult = "refreshed";
	    	}
	    	db.close();
	    	return(mresult);
        }
	  
	  @Override
	  protected void onPostExecute(String result) {
		  // completed is set before notifying, so a setActivity call that comes later still sees
		  // that the task finished.
		  completed = true;
		  notifyActivityTaskCompleted();
	  }
	  
	  private void notifyActivityTaskCompleted() {
		  if (this.activity != null) {
			  this.activity.onTaskCompleted();
		  }
	  }
	  
	  /**
	   * Called with null on rotation and with the new instance from onCreate; a task that already
	   * finished notifies the new instance at once.
	   */
	  private void setActivity(WeightRecord activity) {
		  this.activity = activity;
		  if (completed) {
			  notifyActivityTaskCompleted();
	  	}
	  }	  
	}
	
    /**
     * Loads every person into the spinner, showing nickname and keyed by _id, then chooses which
     * person is selected. With no people the adapter and spinner fields are left unset and
     * m_peopleId keeps its value.
     */
    private void fillPersonSpinnerData() {
		try {
			mDbHelper.open();
        }catch (SQLException ex) {
			Toast.makeText(this, "SQLException " + ex, Toast.LENGTH_SHORT).show();
        }
		
    	m_peoplecursor = mDbHelper.fetchAllPeopleAll();
        // Managed cursors are deactivated and requeried by the activity along with its own
        // lifecycle.
        startManagingCursor(m_peoplecursor);
        
        if (m_peoplecursor.getCount() > 0) {
	        String[] from = new String[] {"nickname"};
	        int[] to = new int[] {android.R.id.text1};
	        
	        m_peopleadapter =
	            new SimpleCursorAdapter(this, R.layout.custom_simple_spinner, m_peoplecursor, from, to);

	        m_peoplespinner = (Spinner) findViewById(R.id.personspin);
	        m_peopleadapter.setDropDownViewResource(R.layout.custom_simple_spinner_item);
	        m_peoplespinner.setAdapter(m_peopleadapter);
	        // Every selection, including the spinner's initial one, sets m_peopleId to the row id,
	        // reloads the labels and prefills the weight field.
	        m_peoplespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView parent, View view,
						int selectedPosition, long id) {
					m_peopleId = id;
			        fillData();
			        fillLastWeight();
				}
				@Override
				public void onNothingSelected(AdapterView parent) {
				}
	        	
	        });
	        // With no usable id, the _id of the last row from the same people query is taken.
	        if (m_peopleId <= 0)
	        {
	    	    Cursor c = mDbHelper.fetchAllPeopleAll();
	            startManagingCursor(c);
	            int count = c.getCount();
	            if (count > 0)
	            {
	            	c.moveToLast();
	    	        int index = c.getColumnIndex("_id");
	    	        if (index >= 0)
	    	        	m_peopleId = c.getInt(index);
	            }
	        }
	        
	        // Position 0 is the spinner's default, so only a later position needs setSelection.
	        int pos = Person.getPosition(m_peopleadapter, m_peopleId);
	        if (pos > 0) {
	        	m_peoplespinner.setSelection(pos);
	        }
        }
    }

    /**
     * Deletes every weight row whose person_id matches no person row. A failed person lookup is
     * skipped so one bad row does not stop the scan, and rows without a person_id column are left
     * alone.
     */
    private void cleanData() {
    	Cursor c = mDbHelper.fetchAllWeightsAll();
    	int len = c.getCount();
    	for (int i=0;i < len;i++) {
    		c.moveToPosition(i);
    		int index = c.getColumnIndex("person_id");
    		int rowindex = c.getColumnIndex("_id");
    		if (index > -1) {
    	    	long personId = c.getLong(index);
    	    	long weightId = c.getLong(rowindex);
    			try {
    				Cursor personc = mDbHelper.fetchPerson(personId);
    				if (personc.getCount() < 1) {
    	    	    	mDbHelper.deleteWeight(weightId);
    				}
    				personc.close();
    			} catch (SQLException ex) {
    			}
    		}
    	}
    	c.close();
    }
 
    /**
     * Prefills the entry fields with the selected person's last_weight in display units, so a new
     * weigh-in starts from the previous one. Nothing changes when the person row is missing or
     * last_weight is 0.
     */
    private void fillLastWeight() {
		double last_weight = 0;        	
        	
	    Cursor c = mDbHelper.fetchPerson(m_peopleId);

		int count = c.getCount();
        if (count > 0)
        {
	        
	        int index = c.getColumnIndex("last_weight");
	        if (index > 0)
	        {
	            last_weight = c.getDouble(index);
	        }
	        
 	      	if (last_weight > 0)
	      	{           
	      		if (m_weightunits == PreferenceProvider.STONES)
	      		{
	      			// Example: 12.5 in display units gives 12 stones and (12.5 - 12) * 14 = 7.0
	      			// pounds.
	      			double lastWt = last_weight * m_weightunitsconv;
	      			double stones = Math.floor(lastWt);	      			
	      			double pounds = (lastWt - stones) * 14;
	          		edittextWeight.setText(String.format(Locale.US, "%.0f",stones));
	          		edittextWeightLb.setText(String.format(Locale.US, "%.1f",pounds));
	      		}
	      		else
	      			edittextWeight.setText(String.format(Locale.US, "%.1f",last_weight * m_weightunitsconv));
	      	}
        }
	    c.close();
    }

    /**
     * One preference index picks matching entries from the weight_short, weight_values and
     * weight_conversion arrays, so those arrays must list the units in the same order; a second
     * index picks the date pattern. An index past the end of an array throws
     * ArrayIndexOutOfBoundsException.
     */
    private void fillUnitsFromPref() {

    	m_pref = PreferenceProvider.getInstance(WeightRecord.this);
    	int index = m_pref.getInt("weight_preference",0);
    	m_weightUnitsShort = m_activity.getResources().getStringArray(R.array.weight_short)[index];
    	m_weightunitslabelTV.setText(m_weightUnitsShort);
  
    	String s = m_activity.getResources().getStringArray(R.array.weight_values)[index];
    	m_weightunits = Integer.parseInt(s);
    	m_weightunitsconv = Double.parseDouble(m_activity.getResources().getStringArray(R.array.weight_conversion)[index]);
    	
    	index = m_pref.getInt("date_preference",0);
    	m_datePref = m_activity.getResources().getStringArray(R.array.date_string)[index];
    }
 
    /**
     * Parses the entry and converts it to the stored unit, then checks it, inserts the weight row,
     * recomputes the person's start and last weights from the stored rows and refreshes the
     * screen.
     */
    private void saveWeight() {
		
		String s = m_datePref + " h:mmaa";

		try {
      	  m_weight = Double.parseDouble(edittextWeight.getText().toString().trim());
      	  
      	  // Stones mode adds the pounds field as a fraction of a stone: 12 stones and 7 pounds
      	  // become 12 + 7/14 = 12.5 before conversion.
      	  if (m_weightunits == PreferenceProvider.STONES) {
      		  double lb = Calcs.pounds(edittextWeightLb);
      		  m_weight += lb/14;
      	  }
      	  // Division turns display units into the stored unit, the inverse of the multiplication
      	  // that displayWeight and fillLastWeight apply.
      	  m_weight = m_weight / m_weightunitsconv;
        } catch (NumberFormatException nfe) {
        }

		try {
      	  m_note = edittextNote.getText().toString();
        } catch (NumberFormatException nfe) {
        }
		
        // Nothing is written unless a person exists and the weight is above 0.
        if (CheckInput())
        {

      	  InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
           imm.hideSoftInputFromWindow(edittextWeight.getWindowToken(), 0);
           imm.hideSoftInputFromWindow(edittextNote.getWindowToken(), 0);
                 
          // The spinner's selection overrides m_peopleId; with nothing selected it reports a
          // negative id, and the first item's id is used instead.
          m_peopleId = m_peoplespinner.getSelectedItemId();
          if (m_peopleId < 0) {
        	  m_peopleId = m_peoplespinner.getItemIdAtPosition(0);
          }
         
          m_weightData = new ContentValues();
         
          m_weightData.put("datetime", m_datetime);
          m_weightData.put("weight", m_weight);
          m_weightData.put("dist_units", m_distanceunits);
          m_weightData.put("person_id", m_peopleId);
          m_weightData.put("weight_units", m_weightunits);
          m_weightData.put("note", m_note);
         
          ContentValues update = mDbHelper.fetchPersonData(m_peopleId);
          
          // bshare is true only when this person's stored weight_units value is 1, and it decides
          // whether the sync call below runs.
          int ishared 	= update.getAsInteger("weight_units");

          boolean bshare = false;
          if (ishared == 1) {
          	bshare = true;
          }
          
          // A negative return from createWeight counts as failure; zero or more counts as saved.
          if (mDbHelper.createWeight(m_weightData) >= 0) {
        	  Toast.makeText(this, "Weight Record Saved", Toast.LENGTH_SHORT).show();
              double last_weight = 0;        	
              double first_weight = 0;        	
              long first_date = 0;        	
        	
        	  // The last row of this query supplies last_weight, and the reopened query below
        	  // supplies the start date and start weight from its first row, so the query's row
        	  // order decides which weighings count as the start and the latest.
        	  Cursor c = mDbHelper.getWeightsForPerson(m_peopleId, 1);	       

        	  if (c.getCount() > 0)
        	  {
		          c.moveToLast();
		          int index = c.getColumnIndex("weight");

		          if (index >= -1)
		          	last_weight = c.getDouble(index);

		          index = c.getColumnIndex("datetime");
		          if (index >= -1)
		          	c.getLong(index);
          	  }
        	  c.close();
	        
        	  c = mDbHelper.getWeightsForPerson(m_peopleId, 1);
        	  if (c.getCount() > 0)
        	  {
		          c.moveToFirst();
		          int index = c.getColumnIndex("datetime");
		          if (index >= -1)
		          	first_date = c.getLong(index);
		          
		          index = c.getColumnIndex("weight");
		          if (index >= -1)
		          	first_weight = c.getDouble(index);
        	  }
        	  c.close();
	        
        	  // Only the three derived columns are replaced; every other person value is written
        	  // back as it was fetched.
        	  ContentValues newvalues = mDbHelper.fetchPersonData(m_peopleId);
        	  
        	  newvalues.remove("last_weight");
        	  newvalues.put("last_weight", last_weight);

        	  newvalues.remove("start_date");
        	  newvalues.put("start_date", first_date);

        	  newvalues.remove("start_weight");
        	  newvalues.put("start_weight", first_weight);
              
        	  if (mDbHelper.updatePerson(m_peopleId, newvalues)) {          
        	  }
        	  // Sync needs both the person's flag and paid mode; the current time is passed as the
        	  // sync date.
        	  if (bshare && ShareAllowed)
        	  {
	        	  long sync_date = System.currentTimeMillis(); 
	        	  if (!mDbHelper.modifyPerson(m_activity, m_peopleId, sync_date))
	              {
	              }
        	  }

        	  // Refreshes the labels from the person row just updated and resets the entry time to
        	  // now.
        	  fillData();
          }
          else
          {
        	  Toast.makeText(this, "Save Failed", Toast.LENGTH_SHORT).show();
          }
        }
    }

	/**
	 * Shows a toast and returns false for the first rule that fails, checking for a missing person
	 * (-1) before a weight of 0 or less, so at most one error toast appears per save.
	 */
	private boolean CheckInput() {
        boolean inputOK = true;

        if (m_peopleId == -1)
        {
			Toast.makeText(this, "ERROR: No Person is defined yet. Add person.", Toast.LENGTH_SHORT).show();
        	inputOK = false;
        }
        else if (m_weight <= 0)
        {
			Toast.makeText(this, "ERROR: Weight must be greater than 0", Toast.LENGTH_SHORT).show();
        	inputOK = false;
        }

        return inputOK;
	}
	    
    /**
     * Applies the unit layout again, selects the person and resets the entry date to now. It then
     * recomputes total loss and today's goal variance from the person row before displayWeight
     * shows them. When the person row is missing, the fields and labels keep their previous
     * values.
     */
    private void fillData() {

        if (m_weightunits == PreferenceProvider.STONES) {        
            edittextWeightLb.setVisibility(View.VISIBLE);
    	    m_weightunitslblabelTV.setVisibility(View.VISIBLE);
            edittextWeight.setHint("St");
        }
        else
        {
            edittextWeightLb.setVisibility(View.GONE);
    	    m_weightunitslblabelTV.setVisibility(View.GONE);
            edittextWeight.setHint("Wt");
        }

        int pos = Person.getPosition(m_peopleadapter, m_peopleId);
        if (pos > 0) {
        	m_peoplespinner.setSelection(pos);
        }
		
	    Calendar cal = Calendar.getInstance();
	    m_datetime = cal.getTimeInMillis();
	    mYear = cal.get(Calendar.YEAR);
	    mMonth = cal.get(Calendar.MONTH);
	    mDay = cal.get(Calendar.DAY_OF_MONTH);
	    
        Cursor c1 = mDbHelper.fetchPerson(m_peopleId);

        int count = c1.getCount();
        if (count > 0)
        {
	        int index = c1.getColumnIndex("last_weight");
	        if (index >= 0) m_lastweight = c1.getDouble(index);
	        
	        index = c1.getColumnIndex("start_weight");
	        if (index >= 0) m_startweight = c1.getDouble(index);
	        
	        index = c1.getColumnIndex("target_weight");
	        if (index >= 0) m_targetweight = c1.getDouble(index);
	        
	        index = c1.getColumnIndex("height");
	        if (index >= 0) m_height = c1.getDouble(index);
	        
	        index = c1.getColumnIndex("start_date");
	        if (index >= 0) m_startdate = c1.getLong(index);
	        
	        index = c1.getColumnIndex("target_weeks");
	        if (index >= 0) {
	        	m_targetweeks = c1.getInt(index);
	    	    // Weeks become milliseconds in double arithmetic, so a large week count does not
	    	    // overflow int: 10 weeks gives 10 * 604,800,000 = 6,048,000,000 ms after
	    	    // m_startdate.
	    	    long milliSecDateAdd = (long) (m_targetweeks * 7.0 * 24.0 * 60.0 * 60.0 * 1000.0);
	    	    m_targetdate = m_startdate + milliSecDateAdd;
	    	    }
	        
	        // Positive when the weight has gone down since the start.
	        m_totalloss = m_startweight - m_lastweight;
	        
	        double ratio;
	        double targetToday; 
	        long today = System.currentTimeMillis();
	        
	        // Progress through the plan as the fraction of elapsed time, held at 1 once the target
	        // date has passed; halfway through the period the ratio is 0.5.
	        if (today > m_targetdate) {
	        	ratio = 1;
	        } else {
	    	    ratio = (double)(today - m_startdate) / (double)(m_targetdate - m_startdate);
	        }
    	    // Straight-line plan weight for today. Example: start 200, target 180 and ratio 0.5
    	    // give 200 - 20 * 0.5 = 190; a last weight of 185 leaves a variance of 190 - 185 = 5,
    	    // shown as under goal.
    	    targetToday = m_startweight - ((m_startweight - m_targetweight) * ratio);
    	    
    	    m_targetwtvariance = targetToday - m_lastweight;
 		
	        // Called only when the person row exists, so this path never renders labels for a
	        // missing person.
	        displayWeight();
        }
        c1.close();
    }
    
    /**
     * Writes the stored-unit fields into the date button, the prefilled weight, the BMI and the
     * progress labels, converting each weight to display units; in stones mode each value is split
     * into whole stones and the remaining pounds.
     */
    private void displayWeight() {

        CharSequence inFormat = m_datePref + " h:mmaa";
  		m_datestring = (String)DateFormat.format(inFormat, m_datetime);
  	    datebutton.setText(m_datestring);

  	    // The progress labels use the date pattern alone, with no time.
  	    inFormat = m_datePref;
  	    
       	if (m_weightunits == PreferenceProvider.STONES)
      	{
      		double lastWt = m_lastweight * m_weightunitsconv;
      		double stones = Math.floor(lastWt);	      			
      		double pounds = (lastWt - stones) * 14;
      		edittextWeight.setText(String.format(Locale.US, "%.0f",stones));
      		edittextWeightLb.setText(String.format(Locale.US, "%.1f",pounds));
      	}
      	else
      	{
      		edittextWeight.setText(String.format(Locale.US, "%.1f", m_lastweight * m_weightunitsconv));
      	}


        // BMI = last weight / height squared * 703 / 144, from stored values. Example: 180 and 6
        // give 180 / 36 * 703 / 144 ≈ 24.4. Unlike the field text, this value and the labels below
        // are formatted in the default locale.
        double bmi =  (m_lastweight / (m_height * m_height) * 703) / 144;
      	m_BMITV.setText("BMI = " + String.format("%.1f",bmi));

       	if (m_weightunits == PreferenceProvider.STONES)
      	{
       		double stWt = m_startweight * m_weightunitsconv;
	    	double stones = Math.floor(stWt);	      			
	    	double pounds = (stWt - stones) * 14;
       		m_startwtTV.setText("Start Weight = " + String.format("%.0f", stones) + " " + m_weightUnitsShort + " " + String.format("%.1f", pounds) + " pounds" + " on " + DateFormat.format(inFormat, m_startdate));
       		
       		double targetWt = m_targetweight * m_weightunitsconv;
	    	stones = Math.floor(targetWt);	      			
	    	pounds = (targetWt - stones) * 14;
       		m_goalwtTV.setText("Goal Weight = " + String.format("%.0f", stones) + " " + m_weightUnitsShort + " " + String.format("%.1f", pounds) + " pounds" + " on " + DateFormat.format(inFormat, m_targetdate));
       		
       		double totloss = m_totalloss * m_weightunitsconv;
	    	stones = Math.floor(totloss);	      			
	    	pounds = (totloss - stones) * 14;

	    	// Remaining works out to last weight minus target: start 200, target 180 and loss 15
	    	// leave 200 - 180 - 15 = 5 in stored units before conversion.
	    	double remaining = (m_startweight - m_targetweight - m_totalloss) * m_weightunitsconv;
	    	double remstones = Math.floor(remaining);	      			
	    	double rempounds = (remaining - remstones) * 14;
       		m_totlossTV.setText("Total Loss = " + 
       			String.format("%.0f", stones) + " " + m_weightUnitsShort + " " + String.format("%.1f", pounds) + " pounds" +
           		"  Remaining = " + 
       			String.format("%.0f", remstones) + " " + m_weightUnitsShort + " " + String.format("%.1f", rempounds) + " pounds");
       		
       		// The absolute value is split, so a converted variance of -0.75 becomes 0 stones and
       		// 10.5 pounds; the sign only chooses between the over and under wording.
       		double converted = Math.abs(m_targetwtvariance * m_weightunitsconv);
			stones = Math.floor(converted);	      			
	    	pounds = (converted - stones) * 14;
			if (m_targetwtvariance < 0)
				   m_varianceTV.setText("You are " + String.format("%.0f",Math.abs(stones))
						   + " " + m_weightUnitsShort + " " + String.format("%.1f",pounds) 
						   + " pounds over goal today.");
			else
				   m_varianceTV.setText("You are " + String.format("%.0f",Math.abs(stones)) 
						   + " " + m_weightUnitsShort + " " + String.format("%.1f",pounds) 
						   + " under goal today.");

       	}
       	else
       	{
	       	// Outside stones mode each value is converted and shown with one decimal.
	       	double converted = m_startweight * m_weightunitsconv;
	       	m_startwtTV.setText("Start Weight = " + String.format("%.1f", converted)
	       			+ " " + m_weightUnitsShort + " on " + DateFormat.format(inFormat, m_startdate));
	       	converted = m_targetweight * m_weightunitsconv;
	       	m_goalwtTV.setText("Goal Weight = " + String.format("%.1f", converted)
	       			+ " " + m_weightUnitsShort + " on " + DateFormat.format(inFormat, m_targetdate));
	    
	       	converted = m_totalloss * m_weightunitsconv;
	       	double remaining = (m_startweight - m_targetweight - m_totalloss) * m_weightunitsconv;
       		m_totlossTV.setText("Total Loss = " + 
       			String.format("%.1f", converted) + " " + 
           		m_weightUnitsShort + 
	       		"  Remaining = " + 
	       		String.format("%.1f", remaining) + " " + 
	       		m_weightUnitsShort);
       		
	       	// The sign picks the wording and the magnitude is printed: a converted -2.5 shows as
	       	// 2.5 over goal.
	       	converted = m_targetwtvariance * m_weightunitsconv;
			   if (m_targetwtvariance < 0)
				   m_varianceTV.setText("You are " + String.format("%.1f",Math.abs(converted)) 
					+ " " + m_weightUnitsShort 
					+ " over goal today.");
			   else
				   m_varianceTV.setText("You are " + String.format("%.1f",Math.abs(converted)) 
					+ " " + m_weightUnitsShort 
					+ " under goal today.");
       	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Bundle extras = null;
        if (intent != null) {
        	extras = intent.getExtras();
        }

        // Results carrying extras only update the selected person; results without extras are the
        // password and settings screens. The password screen is judged even when it was cancelled
        // without a result, so that only PASSWORD_OK reaches the main screen.
        if ((intent != null && resultCode != RESULT_CANCELED) || requestCode == PASSWORD_SET) {
        	if (extras != null) {
	            switch (requestCode) {
	            case ACTIVITY_PICK:
	            	//this was open WeightList                
	                Long rowId = extras.getLong("_id");
	                if (rowId != null)
	                	m_peopleId = rowId;
	                break;
	            case GRAPH_SELECTED:
	            	//this was open WeightGraph              
	                rowId = extras.getLong("_id");
	                if (rowId != null)
	                	m_peopleId = rowId;
	                break;
	            case WEIGHT_MODIFIED:
	                break;
	            case WEIGHT_SHARED:
	            	//this was open WeightShare
	                rowId = extras.getLong("_id");
	                if (rowId != null)
	                	m_peopleId = rowId;
	                break;
	            case PERSON_CREATED:
	        		//this was open NewPerson
		                Long rowID = extras.getLong("_id");
		                if (rowID != null) {
		                	m_peopleId = rowID;
		        		    fillPersonSpinnerData();
		                    m_peoplespinner.setSelection(Person.getPosition(m_peopleadapter, m_peopleId));
		                }
	            	break;
	            case PERSON_MODIFIED:
		                rowID = extras.getLong("_id");
		                if (rowID != null) {
		                	m_peopleId = rowID;
		        		    fillPersonSpinnerData();
		                    m_peoplespinner.setSelection(Person.getPosition(m_peopleadapter, m_peopleId));
		                }
	            	break;
	            case FRIEND_SELECTED:
	            	//this was open FriendList            
		                rowId = extras.getLong("_id");
		                if (rowId != null)
		                	m_peopleId = rowId;
	            	break;
	            case PERSON_SELECTED:
	            		//this was open PersonList
		                Long rowID2 = extras.getLong("_id");
		                if (rowID2 != null) {
		                	m_peopleId = rowID2;
		                	fillPersonSpinnerData();
		                    m_peoplespinner.setSelection(Person.getPosition(m_peopleadapter, m_peopleId));
		                }
	            	break;
	            default:
	                break;
	            }
            }
            else {
                switch (requestCode) {
                case PASSWORD_SET:
                	if (resultCode != PASSWORD_OK)
                	{
                		Toast.makeText(this, "Incorrect Password ", Toast.LENGTH_SHORT).show();
            			finish();
                	}
                    break;

                case SETTINGS_PICK:
                	
                	// Prompts only when security goes from off to on in paid mode: with no stored
                	// pin the user is asked to set one, and otherwise the instruction dialog is
                	// shown.
                	boolean newSecurityEnabled = false;
            		int iSecurity = PreferenceProvider.getInstance(WeightRecord.this).getInt("security_preference",0);
            		newSecurityEnabled = (iSecurity == PreferenceProvider.PW_ENABLED);
                	
                	//was opened by preference SETTINGS_PICK
                	if (newSecurityEnabled && !securityEnabled && PaidMode.isInPaidMode(m_activity)) {
                		if (Password.GetPin(m_activity).contentEquals(""))
                		{
            				showDialog(DIALOG_PASSWORD_MISSING);
                		}
                		else
                		{
                			showDialog(DIALOG_PASSWORD_INSTRUCTION);
                		}
                	}
                	// Saved after the comparison, so a later return from settings with no change
                	// brings no prompt.
                	securityEnabled = newSecurityEnabled;
                	
                	break;
                
                default:
                    break;
                }
            }
        }
        
        // Runs for every result, cancelled or not, so changed unit or date preferences and edits
        // made on other screens show at once.
        fillPersonSpinnerData();
        fillUnitsFromPref();
        fillData();
    }

    /**
     * Fills the spinner, weight and note fields from a weight row that the caller has already
     * positioned; the weight is shown with one decimal in display units, with no stones split.
     */
    private void fillControls(Cursor c) {
    	m_peoplespinner.setSelection(Person.getPosition(m_peopleadapter, 
    			c.getInt(c.getColumnIndex("person_id"))));

    	edittextWeight.setText(String.format(Locale.US, "%.1f",c.getDouble(c.getColumnIndex("weight")) * m_weightunitsconv));
        
    	edittextNote.setText(c.getString(c.getColumnIndex("note")));

    }

    @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		  super.onCreateOptionsMenu(menu);
		  getMenuInflater().inflate(R.menu.main, menu);
		  return true;
	  }

	private String[] leftSliderData = { "Home", "Add Person","Edit Person", "Edit Weight", "Graph Weight", "Print Report" };

	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private Toolbar toolbar;
	private ListView leftDrawerList;

	/**
	 * Handles a drawer tap by position. It starts the matching screen for a result, except the
	 * report screen, which returns none, then checks the tapped item and closes the drawer; Home
	 * only closes the drawer.
	 */
	public void SelectItem(int position) {

		Log.i("WeightRecord", "Tray item " + position);

		Intent i;

		switch(position) {
			//Home
			case DRAWER_HOME:

				break;

			//Add Person
			case DRAWER_ADD_PERSON:
				i = new Intent(WeightRecord.this, NewPerson.class);
				try {
					startActivityForResult(i, PERSON_CREATED);
				} catch (android.content.ActivityNotFoundException e) {
					Toast.makeText(WeightRecord.this, "Activity not found", Toast.LENGTH_SHORT).show();
				}
				break;
			//Edit Person
			case DRAWER_EDIT_PERSON: {
				personIntent();
				break;
			}
			//Edit Weight
			case DRAWER_EDIT_WEIGHT:
				i = new Intent(WeightRecord.this, WeightList.class);
				// WeightList receives the selected person's id and reports back under
				// ACTIVITY_PICK.
				i.putExtra("_id", m_peopleId);

				try {
					startActivityForResult(i, ACTIVITY_PICK);
				} catch (android.content.ActivityNotFoundException e) {
					Toast.makeText(WeightRecord.this, "Activity not found", Toast.LENGTH_SHORT).show();
				}
				break;

			//Graph Weight
			case DRAWER_GRAPH_WEIGHT:

				i = new Intent(WeightRecord.this, WeightGraph.class);
				i.putExtra("_id", m_peopleId);

				try {
					startActivityForResult(i, GRAPH_SELECTED);
				} catch (android.content.ActivityNotFoundException e) {
				}
				break;

			//Print Report
			case DRAWER_PRINT_REPORT:
				i = new Intent(WeightRecord.this, ReportView.class);
				startActivity(i);
				break;

		}

		leftDrawerList.setItemChecked(position, true);

		//Closing drawer on item click
		drawerLayout.closeDrawer(Gravity.LEFT);
	}
		//Drawer item click listener

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			SelectItem(position);
		}
	}

	/**
	 * The toggle's return value is not acted on; the home button it handles matches no case below
	 * and goes on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent i;
		// Handle item selection

		if(drawerToggle.onOptionsItemSelected(item)) {

		}

		switch (item.getItemId()) {



			//action_about
			case R.id.action_about :
				showDialog(DIALOG_ABOUT);
				return true;

			//action_settings
			case R.id.action_settings :
				// Settings reports back under SETTINGS_PICK, where the change in security setting
				// is checked.
				i = new Intent(WeightRecord.this, PreferenceView.class);
				startActivityForResult(i, SETTINGS_PICK);
				return true;

			//action_list
			case R.id.action_list :
				i = new Intent(WeightRecord.this, WeightList.class);
				i.putExtra("_id", m_peopleId);

				try {
					startActivityForResult(i, ACTIVITY_PICK);
				} catch (android.content.ActivityNotFoundException e) {
					Toast.makeText(WeightRecord.this, "Activity not found", Toast.LENGTH_SHORT).show();
				}

				return true;

			//action_person
			case R.id.action_person :

				personIntent();

				return true;

			//action_graph
			case R.id.action_graph :

				i = new Intent(WeightRecord.this, WeightGraph.class);
				i.putExtra("_id", m_peopleId);

				try {
					startActivityForResult(i, GRAPH_SELECTED);
				} catch (android.content.ActivityNotFoundException e) {
				}

				return true;

			//action_backup
			case R.id.action_backup :
				showDialog(DIALOG_BACKUP);
				return true;

			//action_report
			case R.id.action_report :
				i = new Intent(WeightRecord.this, ReportView.class);
				startActivity(i);
				return true;

			//action_share
			case R.id.action_share :

				// Sharing and friends are paid features; without ShareAllowed the purchase dialog
				// is shown instead.
				if (ShareAllowed) {
					i = new Intent(WeightRecord.this, WeightShare.class);
					i.putExtra("person_id", m_peopleId);
					try {
						startActivityForResult(i, WEIGHT_SHARED);
					} catch (android.content.ActivityNotFoundException e) {
					}
				} else {
					showDialog(DIALOG_NOT_AVAILABLE);
				}
				return true;

			//action_friends
			case R.id.action_friends:

				if (ShareAllowed) {
					i = new Intent(WeightRecord.this, FriendList.class);
					try {
						startActivityForResult(i, FRIEND_SELECTED);
					} catch (android.content.ActivityNotFoundException e) {
					}
				} else {
					showDialog(DIALOG_NOT_AVAILABLE);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the person list; the chosen id comes back under PERSON_SELECTED and is selected in the
	 * spinner.
	 */
	private void personIntent() {

		Intent i = new Intent(WeightRecord.this, PersonList.class);

		try {
			startActivityForResult(i, PERSON_SELECTED);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(WeightRecord.this, "Activity not found", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Used by the welcome dialog's OK button; the new person's id comes back under PERSON_CREATED.
	 */
	private void addPersonIntent() {

		Intent i = new Intent(WeightRecord.this, NewPerson.class);
		try {
			startActivityForResult(i, PERSON_CREATED);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(WeightRecord.this, "Activity not found", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the dialog for each showDialog id; the activity keeps each built dialog and reuses it
	 * on later showDialog calls, so texts and picker starting values are fixed the first time.
	 * Unknown ids give null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    final EditText myETV;
	    final TextView myTV;

    	switch(id) {
        case DIALOG_ABOUT:
        	myTV = new TextView(this);
		    myTV.setText("Created by: Dana Whitfield" +
		    		"\nEmail: feedback@scale-notes.example" +
		    		"\n\nA Personal Body Weight Tracking Application for multiple people." +
		    		"\n\n -Stores weight in pounds, kilograms or stones." +
					"\n -Displays weight loss progress on a graph that tracks progress." +
					"\n -Displays list views of all weigh-ins sortable by person." +
					"\n -Displays list views of all people with their progress." +
					" -Share weight loss progress with friends via app, email or social media (Plus feature)" +
					"\n -Password protection option for use on shared devices (Plus feature)" +
					"\n -Backs up and restores data using your SD card." +
					"\n -Exports CSV data to your SD card that can be imported into Excel (Plus feature)." +
					"\n -Creates PDF reports that can be viewed or emailed." +
					"\n \n" +
					"\nTo begin: " +
		    		"\n *Set Preferences - Menu-Settings" +
		    		"\n *Create Personal Goals - Menu-Goals-New Person" +
		    		"\n *At each weigh-in, record your weight." +
		    		"\n");
	
	    	myTV.setPadding(15, 15, 15, 15);
	    	myTV.setTextColor(Color.BLACK);
	    	myTV.setTextSize(14);
	    	// Turns phone numbers and web and email addresses in the text into tappable links.
	    	Linkify.addLinks(myTV, Linkify.PHONE_NUMBERS|
	    			Linkify.ALL);
		    // GetVersion returns an empty string when the lookup fails, which leaves only the " v"
		    // prefix in the title.
		    String version = " v" + GetVersion();
	
	        return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle(getString(R.string.app_name) + version)
	            .setView(myTV)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .create();
	
    	case DIALOG_BACKUP:
        	myTV = new TextView(this);
		    myTV.setText("Backup to and Restore from the SD card. For Plus Version Backup will also create a CSV file located in the directory '"
	    			+ Environment.getExternalStorageDirectory() 
	    			+ "' using the file name: 'WeightRecord_date_time.csv'");
	
	    	myTV.setPadding(15, 15, 15, 15);
	    	myTV.setTextColor(Color.BLACK);
	    	myTV.setTextSize(14);
	    	Linkify.addLinks(myTV, Linkify.PHONE_NUMBERS|
	    			Linkify.ALL);
	
	        return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle(getString(R.string.app_name))
	            .setView(myTV)
	            .setPositiveButton("Backup", new DialogInterface.OnClickListener() {
	                // Backup asks the helper to export the database and changes nothing on screen.
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	///backup
						mDbHelper.ExportDb();
	                }
	            })
	            .setNeutralButton("Restore", new DialogInterface.OnClickListener() {
	                // After a restore the spinner is reloaded so the restored people can be
	                // selected.
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	///restore
						mDbHelper.ImportDb();
	                	fillPersonSpinnerData();
	                }
	            })
	            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .create();
	
    	case DIALOG_FIRSTUSER:
        	myTV = new TextView(this);
		    myTV.setText("WELCOME TO WEIGHT RECORD" +
		    		"\nA Personal Body Weight tracking application" +
		    		"\nBefore setting weight loss goals, consult a physician." +
		    		"\n\nBegin by: " +
		    		"\n  Setting your Units Preferences in the Settings menu." +
		    		"\n  Adding your personal weight goals using the Person Add Menu " +
		    		"\n" +
		    		"\nThen with each time you weigh yourself, record it on the main screen:" +
		    		"\n  " +
		    		"\n  Check Help for more information and email me with comments!" +
		    		"\n  Thanks - feedback@scale-notes.example");
	
	    	myTV.setPadding(15, 15, 15, 15);
	    	myTV.setTextColor(Color.BLACK);
	    	myTV.setTextSize(14);
	    	Linkify.addLinks(myTV, Linkify.PHONE_NUMBERS|
	    			Linkify.ALL);
		    String version2 = " v" + GetVersion();
	
	        return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle(getString(R.string.app_name) + version2)
	            .setView(myTV)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// OK leads straight to adding the first person.
	                	addPersonIntent();
	                }
	            })
	            .create();
	
    	case DIALOG_NEWVERSION:
        	myTV = new TextView(this);
		    myTV.setText("WELCOME TO WEIGHT RECORD UPGRADE" +
		    		"\nA Personal Body Weight tracking application" +
		    		"\n\nVersion 1.13: " +
		    		"\n -facelift - new look" +
		    		"\n -support for Action Bar, navigation drawer, and material design." +
		    		"\n" +
		    		"\nVersion 1.12: " +
		    		"\n -removed Advertising" +
		    		"\n" +
		    		"\nVersion 1.11: " +
		    		"\n -my web service changed my domain name - reference fixed" +
		    		"\n" +
		    		"\nVersion 1.10: " +
		    		"\n -added CSV file export for Excel (Plus Feature)" +
		    		"\n -added password protection option for shared devices (Plus Feature)" +
		    		"\n -fixed PDF reports sorting based on earliest date" +
		    		"\n -changed list format to highlight weights rather than date and time" +
		    		"\n" +
		    		"\nVersion 1.06: " +
		    		"\n -fix for Stones units allowing stones-pounds input" +
		    		"\n" +
		    		"\nVersion 1.05: " +
		    		"\n -PLUS version upgrade is now available on Market - download the key to unlock features" +
		    		"\n -PLUS version removes advertising and adds new features." +
		    		"\n -added edit and delete options to list views" +
		    		"\n -bug fixes for decimal place errors and force closes" +
		    		"\n -share your progress with friends using app, email or social media (Plus feature)" +
		    		"\n -view friends progress on your phone (Plus feature)" +
		    		"\n" +
		    		"\nVersion 1.04: " +
		    		"\n -allow goal to be greater than current weight" +
		    		"\n -added date format preference options" +
		    		"\n" +
		    		"\nVersion 1.03: " +
		    		"\n -added input checks to personal goals" +
		    		"\n -added ability to install program on SD card" +
		    		"\n -fixed bug in display of height in feet and inches" +
		    		"\n -fixed bug in graphs where data extends beyond goal date" +
		    		"\n -fixed bug in some back button conditions" +
		    		"\n" +
		    		"\nVersion 1.02: " +
		    		"\n -fixed bug in metric units" +
		    		"\n" +
		    		"\nVersion 1.01: " +
		    		"\n -improved graph" +
		    		"\n -fixed bugs" +
		    		"\n" +
		    		"\n  Please email with comments and suggestions" +
		    		"\n  Thanks - feedback@scale-notes.example");
	
	    	myTV.setPadding(15, 15, 15, 15);
	    	myTV.setTextColor(Color.BLACK);
	    	myTV.setTextSize(14);
	    	Linkify.addLinks(myTV, Linkify.PHONE_NUMBERS|
	    			Linkify.ALL);
		    String version3 = " v" + GetVersion();
	
	        return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle(getString(R.string.app_name) + version3)
	            .setView(myTV)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .create();
	
    	case DATE_DIALOG_ID:
    		// Starts from mYear, mMonth and mDay; mDateSetListener writes the picked values back.
    		DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
            return dialog;

    	case DIALOG_UPGRADE:
        	myTV = new TextView(this);
		    myTV.setText("Upgrade to the Plus Version and Eliminate Advertising" +
		    		"\n\nAlso get the latest features - export to Excel CSV format - password protection - Share with a friend." +
		    		"\n\nUsing Facebook, Twitter, email or directly through WeightRecord, share your weight loss goals confidentially with a friend. Research shows that accountablilty is a key motivator. Try it today.");
		    
	
	    	myTV.setPadding(15, 15, 15, 15);
	    	myTV.setTextColor(Color.BLACK);
	    	myTV.setTextSize(14);
	    	Linkify.addLinks(myTV, Linkify.PHONE_NUMBERS|
	    			Linkify.ALL);
	
	        return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle(getString(R.string.app_name))
	            .setView(myTV)
	            .setPositiveButton("Get WeightRecord Plus", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	Intent marketLaunch = new Intent(android.content.Intent.ACTION_VIEW);
	                   	if (!inAmazon) {
	                   		marketLaunch.setData(Uri.parse("market://details?id=com.solrodex.weightrecordplus"));
	                   	} 
	                   	else
	                    	marketLaunch.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.solrodex.weightrecordplus"));
	                	startActivity(marketLaunch);
	                }
	            })
	        	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        			}
	        	})
	            .create();
	
    	case DIALOG_NOT_AVAILABLE:
        	myTV = new TextView(this);
		    myTV.setText("This feature is available only on WeightRecord Plus. Do you want to purchase a key to unlock this feature? ");
	
	    	myTV.setPadding(15, 15, 15, 15);
	    	myTV.setTextColor(Color.BLACK);
	    	myTV.setTextSize(14);
	
	        return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle("Plus Feature")
	            .setView(myTV)
	            .setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	Intent marketLaunch = new Intent(android.content.Intent.ACTION_VIEW);
	                	if (!inAmazon) {
	                		marketLaunch.setData(Uri.parse("market://details?id=com.solrodex.weightrecordplus"));
	            		} 
	            		else
	                		marketLaunch.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.solrodex.weightrecordplus"));
	                	startActivity(marketLaunch);
	                }
	            })
	        	.setNeutralButton("No", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        		}
	        	})
	            .create();

    	case TIME_DIALOG_ID:
    		// The false argument selects 12-hour display, matching the h:mmaa pattern on the
    		// button.
    		TimePickerDialog timepicker = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
            return timepicker;
            
    	case DIALOG_VERSION_UPGRADE:
        	myTV = new TextView(this);
        	if (!inAmazon)
        		myTV.setText("An Upgrade has just been posted to Android Market!" +
        			"\n\nKeep up to date with the latest new features and bug fixes. ");
        	else
        		myTV.setText("An Upgrade has just been posted to Amazon Appstore!" +
    			"\n\nKeep up to date with the latest new features and bug fixes. ");
		    
	
	    	myTV.setPadding(15, 15, 15, 15);
	    	myTV.setTextColor(Color.BLACK);
	    	myTV.setTextSize(14);
	    	Linkify.addLinks(myTV, Linkify.PHONE_NUMBERS|
	    			Linkify.ALL);
	
	        return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle(getString(R.string.app_name))
	            .setView(myTV)
	            .setPositiveButton("Go to Market to upgrade", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	Intent marketLaunch = new Intent(android.content.Intent.ACTION_VIEW);
	                	if (!inAmazon)
	                		marketLaunch.setData(Uri.parse("market://details?id=com.solrodex.weightrecord"));
	                	else
	                		marketLaunch.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.solrodex.weightrecord"));
	                	startActivity(marketLaunch);
	                }
	            })
	        	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        			}
	        	})
	            .create();

	
	    case DIALOG_PASSWORD_MISSING:
	    	
            myETV = new EditText(this);
	    	myETV.setHint("Enter New Password");

	        return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle("Password Not Defined:")
	            .setView(myETV)
	            .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	            		// The entered text, even when empty, becomes the first person's pin
	            		// through SetPin.
	            		m_password = myETV.getText().toString();
                	   	InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
                     imm.hideSoftInputFromWindow(myETV.getWindowToken(), 0);
	                	SetPin(m_activity, m_password);
	                }
	            })
	        	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        			}
	        	})
	            .create();
			
		case DIALOG_PASSWORD_INSTRUCTION:
			
            myTV = new TextView(this);
    	    myTV.setText("Password Protection Enabled" 
        			+ "\n\nThe password used is the share identifier input in the Personal Data page. It is recommended that you also check share so that the identifier is stored on the cloud. Then you can Email me if you forget your identifier/password.");
		    			
	
	    	myTV.setPadding(15, 15, 15, 15);
	    	myTV.setTextColor(Color.BLACK);
	    	myTV.setTextSize(14);
	    	Linkify.addLinks(myTV, Linkify.PHONE_NUMBERS|
	    			Linkify.ALL);
	
	        return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle(getString(R.string.app_name))
	            .setView(myTV)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .create();
			
        }
        return null;
    }
    
    /**
     * Rebuilds m_datetime from the picked fields on a Calendar set to now, so seconds and
     * milliseconds are those of the current moment. The button then shows the result in the
     * preferred date pattern.
     */
    private void updateDisplay() {
   	
    	Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.YEAR, mYear);
	    cal.set(Calendar.MONTH, mMonth);
	    cal.set(Calendar.DAY_OF_MONTH, mDay);
	    cal.set(Calendar.HOUR_OF_DAY, mHour);
	    cal.set(Calendar.MINUTE, mMinute);

	    m_datetime = cal.getTimeInMillis();
 
        CharSequence inFormat = m_datePref + " h:mmaa";
	    m_datestring = (String)DateFormat.format(inFormat, m_datetime);

	    datebutton.setText(m_datestring);
    }

    /**
     * Each picker listener stores its own fields and rebuilds the timestamp, so picking only the
     * date keeps the earlier hour and minute.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDisplay();
            }
        };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                updateDisplay();
			}
        };
        
    /**
     * Stores the pin on the first row of the people query through a helper of its own, so it can
     * run from any Context. With no people nothing is stored; an update that reports failure shows
     * a toast.
     */
    public static void SetPin(Context ctx, String pin) {
		WtDbAdapter dbHelper;
		Cursor peopleCursor;
		
		dbHelper = new WtDbAdapter(ctx);
		 
	    try {
        	dbHelper.open();
    	    peopleCursor = dbHelper.fetchAllPeopleAll();
            if (peopleCursor != null && peopleCursor.getCount() > 0)
            {
            	peopleCursor.moveToFirst();
            	long pId = peopleCursor.getLong(peopleCursor.getColumnIndex("_id"));
            	peopleCursor.close();
          	  	ContentValues updatePerson = dbHelper.fetchPersonData(pId);
          	  	updatePerson.remove("pin");
        	  	updatePerson.put("pin", pin);

        	  	if (!dbHelper.updatePerson(pId, updatePerson)) {
             		Toast.makeText(ctx, "Password not updated. " , 
      					  Toast.LENGTH_SHORT).show();
                }
            }
            dbHelper.close();
        } catch (SQLException ex) {
  			Toast.makeText(ctx, "SQLException " + ex, Toast.LENGTH_SHORT).show();
	    }
		  
	}
	
	/**
	 * Looks up the package named after the Java package of WeightRecord, so it finds the app only
	 * when that name equals the application id; returns an empty string when the lookup fails.
	 */
	private String GetVersion() {
	    String version = "";
	    PackageManager pm = getPackageManager();
	    
		try {
			version = pm.getPackageInfo(WeightRecord.class.getPackage().getName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}
	/**
	 * Same lookup for the version code; a failed lookup returns 0, so onCreate's new-version check
	 * fails for any stored version of 1 or more.
	 */
	private int GetVersionCode() {
	    int version = 0;
	    PackageManager pm = getPackageManager();
	    
		try {
			version = pm.getPackageInfo(WeightRecord.class.getPackage().getName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}

	  /**
	   * Posts to the URL it is given, reads the whole reply as one string and, back on the main
	   * thread, compares it as a version code with the installed one. Any network or read error
	   * leaves an empty string, which becomes -1.
	   */
	  public class GetLatestVersionTask extends AsyncTask<String, Integer, String> {
		  protected String doInBackground(String... urls) {
	        String mresult="";     	

	        try {
	    		HttpClient httpclient = new DefaultHttpClient();
	
	    		HttpPost httppost = new HttpPost(urls[0]);
	    		HttpResponse response = httpclient.execute(httppost);
	
	    		HttpEntity entity = response.getEntity();
	    		InputStream is = entity.getContent();
	    			
	    		StringBuilder sb = new StringBuilder();
	    		try { 
	    			InputStreamReader isr = new InputStreamReader(is); 
	    			BufferedReader reader = new BufferedReader(isr);
	    			String line = null;

	     			while ((line = reader.readLine()) != null) { 
	     				// Lines are joined with no separator; a reply holding one number on one
	     				// line passes through unchanged.
	     				sb.append(line ); 
	     			} 

	     			isr.close();
	     			mresult = sb.toString(); 

	    			
	    		} catch (Exception e) { 

	    		} 

	      } catch (Exception e) {
	         } 
	        return mresult;
		  }
		  
	      protected void onProgressUpdate(Integer... progress) {
	      }
	      
		    @Override
		      protected void onPostExecute(String mresult) {

		       try {
		            m_latestVersion = Integer.parseInt(mresult);
		        } catch (NumberFormatException nfe) {
		        	m_latestVersion = -1;
		        }

	            //error
	            if (m_latestVersion < 1)
	            {
		        	m_latestVersion = -1;
	            }

        // LatestReminder holds the last version announced, so each newer version prompts only
        // once. Example: installed 14, reply 15 and stored -1 show the dialog and save 15; the
        // next launch finds 15 stored and shows nothing.
        int lastVersionReminder = m_activity.getSharedPreferences("WeightRecord", Context.MODE_PRIVATE).getInt("LatestReminder", -1);
        if (m_latestVersion > GetVersionCode() && m_latestVersion != lastVersionReminder)
        {
			showDialog(DIALOG_VERSION_UPGRADE);
	      	SharedPreferences.Editor setreminder = m_activity.getSharedPreferences("WeightRecord", Context.MODE_PRIVATE).edit();
	      	setreminder.putInt("LatestReminder", m_latestVersion);
	       	setreminder.commit();
        }
	     }
	  }
}
