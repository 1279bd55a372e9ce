/*
 * Edits one stored weight entry, chosen by the "_id" extra, and writes it back. onCreate opens the
 * database, reads the row, builds the person spinner and reads the unit and date preferences.
 * loadData copies the row into fields, fillData puts those fields into the widgets, and
 * updateDisplay folds the year-to-minute parts into m_datetime and shows it. Weights are kept in
 * stored units: shown values are multiplied by the preferred unit's conversion factor and typed
 * values are divided by it. Saving updates the row, recomputes the person's last weight, start
 * date and start weight from their weight rows, and returns RESULT_OK with the "_id".
 */
package com.solrodex.weightrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditWeight extends Activity {
    EditText edittextWeight;
    EditText edittextWeightLb;
    EditText edittextNotes;
    TextView textDateTime;

	private WtDbAdapter mDbHelper;
	private Context m_activity;
	private Cursor m_weightCursor;
		
	private Cursor m_personcursor;
	private SimpleCursorAdapter m_personadapter;
	private Spinner m_personspinner;
	private TextView m_weightunitslabelTV;
	private TextView m_weightunitslblabelTV;

	private ContentValues m_weightData;
	private PreferenceProvider m_pref;
	private Button mPickDate;

	private Calcs mCalcs;
	
	/**
	 * Weight in stored units, set from the row by loadData or from the boxes on Enter or Save,
	 * where the typed value is divided by m_weightunitsconv.
	 */
	private double m_weight = 0;
	/**
	 * Entry time in epoch milliseconds; updateDisplay rebuilds it from mYear to mMinute whenever a
	 * picker reports.
	 */
	private long m_datetime = 0;
	private long m_personId;
	private long m_weightId;
	private String m_notes = "";
	private String m_datestring = "";

	/**
	 * Weight unit code from the weight_values array, compared with PreferenceProvider.STONES to
	 * switch between one box and stones-plus-pounds boxes.
	 */
	private int m_weightunits=0; 
	private int m_distanceunits=0; 
	private double m_weightunitsconv =1.0; 
	private double m_distanceunitsconv = 1.0; 

	private Date m_date;

	/**
	 * Calendar parts the pickers edit; mMonth is zero-based, as in Calendar and DatePicker.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
	private String m_datePref;

	
    /**
     * Stores the chosen date and calls updateDisplay, so m_datetime and the label change at once.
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

            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                updateDisplay();
            }
        };

    /**
     * Leaving by Back reports RESULT_CANCELED, so the caller can tell it apart from a save.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDbHelper.close();
    }

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_weight);

    	m_activity = this;
 
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null)
        {
        	// Without extras m_weightId stays 0 and that id is fetched.
        	m_weightId = extras.getLong("_id");
        }
        
		mDbHelper = new WtDbAdapter(this);
        // A failed open only shows a toast, and onCreate still goes on to query the helper.
        try{
        	mDbHelper.open();
        }
        catch(SQLException ex){
    		Toast.makeText(this,"SQLException " + ex,Toast.LENGTH_SHORT).show();
    	}
        
        m_weightCursor = mDbHelper.fetchWeight(m_weightId);
        startManagingCursor(m_weightCursor);
        
        mCalcs = new Calcs(this);

		edittextWeight = (EditText)findViewById(R.id.EditTextWeight);
		edittextWeightLb = (EditText)findViewById(R.id.EditTextWeightLb);
		textDateTime = (TextView)findViewById(R.id.TextDateTime);
		m_personspinner = (Spinner)findViewById(R.id.personspin);
		edittextNotes = (EditText)findViewById(R.id.edittextweightnote);
		m_weightunitslabelTV = (TextView)findViewById(R.id.weight_units);
		m_weightunitslblabelTV = (TextView)findViewById(R.id.weight_lb_units);
		mPickDate = (Button)findViewById(R.id.edit_datetime_button);
		
 		// One tap opens both pickers; the date picker is shown second, so it sits above the time
 		// picker and is answered first.
 		mPickDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
                showDialog(DATE_DIALOG_ID);

			}}); 
  		
  		fillPersonSpinnerData();

  		// Must come before fillData, which needs m_weightunits and m_weightunitsconv to format the
  		// stored weight.
  		fillUnitsFromPref();
  		
    	if(m_weightunits == PreferenceProvider.STONES){
        	edittextWeightLb.setVisibility(View.VISIBLE);
        	m_weightunitslblabelTV.setVisibility(View.VISIBLE);
        	edittextWeight.setHint("St");
        }
        else {
        	edittextWeightLb.setVisibility(View.GONE);
         	m_weightunitslblabelTV.setVisibility(View.GONE);
        	edittextWeight.setHint("Wt");
         }

  		
  		// loadData fills the fields, then fillData copies them to the widgets and splits
  		// m_datetime into mYear to mMinute; only then can updateDisplay rebuild m_datetime, since
  		// earlier those parts would still be 0.
  		loadData(m_weightCursor);
  		fillData();
  		updateDisplay();
		
		
		edittextWeight.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // If the event is a key-down event on the "enter" button
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) ) {
	              // Perform action on key press
	            	  switch(keyCode)
	                  {
	                      // Enter in the weight box parses it at once; text that does not parse
	                      // leaves m_weight as it was.
	                      case KeyEvent.KEYCODE_ENTER:
	                    	  try{
	                    		  double lb = 0;
	                    		  m_weight =  Double.parseDouble(edittextWeight.getText().toString().trim());
	                    		  if(m_weightunits==PreferenceProvider.STONES){
	                    			  lb =  Double.parseDouble(edittextWeightLb.getText().toString().trim());
	                    			  // Pounds become a fraction of a stone: 11 st 7 lb gives 11 +
	                    			  // 7/14 = 11.5 before the division by the conversion factor.
	                    			  m_weight = m_weight + (lb/14);
	                    		  }
	                    		  m_weight = m_weight / m_weightunitsconv;

	                    	  }
	                    	  catch(NumberFormatException e)
	                    	  {
	                		  //do nothing
	                    	  }
	                    	  // Returning true consumes Enter; other keys fall through to false,
	                    	  // so normal typing still reaches the box.
	                    	  return true;
	                  }
	            }
	            return false;
	        }
	    });

		edittextNotes.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // If the event is a key-down event on the "enter" button
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) ) {
	              // Perform action on key press
	            	  switch(keyCode)
	                  {
	                      case KeyEvent.KEYCODE_ENTER:
	                    	  try{
	                    		  m_notes  =  edittextNotes.getText().toString();
	                    	  }
	                    	  catch(NumberFormatException e)
	                    	  {
	                		  //do nothing
	                    	  }
	                    	  return true;
	                  }
	            }
	            return false;
	        }
	    });        
		
        Button button = (Button) findViewById(R.id.save_changes_button);
        button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
      		
            	try{
              		  double lb = 0;
              		  // Save reads the boxes again rather than relying on the Enter handlers,
              		  // which run only if the user pressed Enter.
              		  m_weight =  Double.parseDouble(edittextWeight.getText().toString().trim());
              		  if(m_weightunits==PreferenceProvider.STONES){
              			  // Here an empty pounds box counts as 0, so "12" with a blank pounds box
              			  // gives 12 stones.
              			  lb =  Calcs.pounds(edittextWeightLb);
              			  m_weight = m_weight + (lb/14);
              		  }
              		  m_weight = m_weight / m_weightunitsconv;

            	}
            	catch(NumberFormatException e)
            	{
        		  //do nothing
            	}
      		
            	try{
            		  m_notes  =  edittextNotes.getText().toString();
            	}
            	catch(NumberFormatException e)
            	{
        		  //do nothing
            	}
            
                     		
      		// If the check fails, the activity stays open with the typed values so the user can
      		// correct them.
      		if(CheckInput()){
      			//set values
      		    m_weightData = new ContentValues();
      		    m_weightData.put("_id", m_weightId);
      		    m_weightData.put("weight", m_weight);
      		    m_weightData.put("datetime", m_datetime);
      		    // m_distanceunits was last set by loadData, which ran after fillUnitsFromPref, so
      		    // the row keeps its own distance unit rather than the preference.
      		    m_weightData.put("dist_units", m_distanceunits);
      		    m_weightData.put("note", m_notes);
      		    m_weightData.put("person_id", m_personId);
      	    
      		    // Only a successful update refreshes the person summary and returns RESULT_OK.
      		    boolean worked = mDbHelper.updateWeight(m_weightId, m_weightData);
      		    if(worked){
      		    //refresh the person's last weight, start date and start weight
        		    double last_person_weight = 0;
         		    double init_weight = 0;
        		    long init_date = 0;
        	 			
        		    // The summary comes from this person's weight rows: the cursor's last row
        		    // gives last_weight, and its first row gives start_date and start_weight; with
        		    // no rows all three stay 0.
        		    Cursor c = mDbHelper.getWeightsForPerson(m_personId, 1);
        		    int co = c.getCount();
        		    if(co>0){
        		    	c.moveToLast();
        		    	int index= c.getColumnIndex("weight");
        		    	if(index>=-1){
        		    		last_person_weight = c.getDouble(index);
        		    	}            	    	
      				}
        		    c.close();
        		    c = mDbHelper.getWeightsForPerson(m_personId, 1);
        		    co = c.getCount();
        		    if(co>0){
         		    	c.moveToFirst();
           		    	int index= c.getColumnIndex("datetime");
        		    	if(index>=-1){
        		    		init_date = c.getLong(index);
        		    	}  
        		    	index=c.getColumnIndex("weight");
        		    	if(index>=-1){
        		    		init_weight = c.getDouble(index);
        		    	}  
        		    	
        		    }
        		    c.close();

        		    // The person's current values are fetched, and only the three summary keys are
        		    // replaced before the whole set is written back.
        		    ContentValues args =  mDbHelper.fetchPersonData(m_personId);
        		    args.remove("last_weight");
        		    args.put("last_weight", last_person_weight);
         		    
        		    args.remove("start_date");
        		    args.put("start_date", init_date);
          		    args.remove("start_weight");
        		    args.put("start_weight", init_weight);
       		    	  
        		    boolean result1 = mDbHelper.updatePerson(m_personId, args); 
        		    if(result1){
      		    	}
      		        // The edited row's id goes back to the caller with RESULT_OK.
      		        Intent i = new Intent();
      		        i.putExtra("_id", m_weightId);
      		        setResult(RESULT_OK, i);
      		    }
      		    else
      		    	{
      		    	Toast.makeText(EditWeight.this,"Save Failed",Toast.LENGTH_SHORT).show();
      		        Intent i = new Intent();
      		        setResult(RESULT_CANCELED, i);

      		    	}
      		    // Reached after both a successful and a failed update, but not when CheckInput
      		    // rejects the input.
      		    finish();
      		}
     		
     		
    		}
    	});
       	
    }
 

    /**
     * Only the weight is validated; a weight of 0 or less blocks the save, including the 0 left
     * when no row loaded and nothing parsed.
     */
    private boolean CheckInput()
    {
    	boolean  inputOK = true;
		
    	if(m_weight <=0)
    	{
    		Toast.makeText(this,"ERROR: Weight must be greater than 0",Toast.LENGTH_SHORT).show();
        	inputOK = false;
    	}

		return inputOK;
    }
 
    private void fillPersonSpinnerData(){

  		// Lists every person row, showing the nickname column in the spinner's text view.
  		m_personcursor = mDbHelper.fetchAllPeopleAll();
  		 
        startManagingCursor(m_personcursor);

        String[] from = new String[] { "nickname" };
        int[] to = new int[] { android.R.id.text1 };


        m_personadapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, m_personcursor, from, to);
        m_personspinner = (Spinner)findViewById(R.id.personspin);
        m_personadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_personspinner.setAdapter(m_personadapter);
        
        m_personspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    	        @Override
    	        public void onItemSelected(AdapterView parent, View view, int selectedPosition, long id) {
    	            // With a SimpleCursorAdapter the id is the row's _id, so picking a name sets
    	            // the person saved with the weight.
    	            m_personId = id;
    	        }
    	        @Override
    	        public void onNothingSelected(AdapterView parent) {
    	            // Do nothing.
    	        }
    	    });
           
        // m_personId is not loaded yet at this point, so fillData repeats this selection after
        // loadData.
        int pos = Person.getPosition(m_personadapter, m_personId);
        m_personspinner.setSelection(pos);
 		     	
  	}
 
    /**
     * Called after fillData and from both pickers; merges the edited parts into m_datetime before
     * formatting it.
     */
    private void updateDisplay() {
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(m_datetime);
		cal.set(Calendar.YEAR,mYear);
	    cal.set(Calendar.MONTH,mMonth);
	    cal.set(Calendar.DAY_OF_MONTH,mDay);
	    cal.set(Calendar.HOUR_OF_DAY,mHour);
	    cal.set(Calendar.MINUTE,mMinute);
	    // Seconds and milliseconds keep the stored time's values, because only year to minute are
	    // set.
	    m_datetime = cal.getTimeInMillis();

        // The user's date pattern followed by a 12-hour time with an am/pm marker, formatted by
        // Android's DateFormat.
        String format = m_datePref + " h:mmaa" ;
	   	m_datestring = (String) DateFormat.format(format, m_datetime);
		textDateTime.setText(m_datestring);

    }
    

    private void fillUnitsFromPref() {
    	
		m_pref = PreferenceProvider.getInstance(this);
		
		//determine units used for weight
		int  ind = m_pref.getInt("weight_preference",0);
		// Each preference is an index into parallel resource arrays, so one index picks a unit's
		// label, conversion factor and code.
		String weight_units=m_activity.getResources().getStringArray(R.array.weight_short)[ind];
		m_weightunitslabelTV.setText(weight_units);
		weight_units=m_activity.getResources().getStringArray(R.array.weight_conversion)[ind];
		m_weightunitsconv =Double.parseDouble(weight_units); 
		weight_units=m_activity.getResources().getStringArray(R.array.weight_values)[ind];
		m_weightunits =Integer.parseInt(weight_units); 	
		
		//determine units used for distance
		ind = m_pref.getInt("distance_preference",0);
		String distance_units=m_activity.getResources().getStringArray(R.array.distance_short)[ind];
				
		m_distanceunits =m_activity.getResources().getIntArray(R.array.distance_values)[ind]; 	
		m_distanceunitsconv = Double.parseDouble(m_activity.getResources().getStringArray(R.array.distance_conversion)[ind]); 
		
		ind = m_pref.getInt("date_preference",0);
		// The date_string entry at the chosen index is the pattern updateDisplay puts before the
		// time.
		m_datePref =m_activity.getResources().getStringArray(R.array.date_string)[ind]; 
		
 }
  
    private void fillData() {
    	if(m_weightunits==PreferenceProvider.STONES){
        	edittextWeightLb.setVisibility(View.VISIBLE);
        	m_weightunitslblabelTV.setVisibility(View.VISIBLE);
        	edittextWeight.setHint("St");
        }
        else {
        	edittextWeightLb.setVisibility(View.GONE);
         	m_weightunitslblabelTV.setVisibility(View.GONE);
        	edittextWeight.setHint("Wt");

        }
        if(m_weightunits==PreferenceProvider.STONES){
	    	// The stored weight is converted to the preferred unit and then split: 11.5 gives 11
	    	// in the stones box and (11.5 - 11) * 14 = 7.0 in the pounds box.
	    	double lastWt = m_weight*m_weightunitsconv;
	    	double st = Math.floor(lastWt);
	    	double lb = (lastWt - st)*14;
	    	// Locale.US keeps a '.' decimal point, which Double.parseDouble accepts when Save
	    	// reads the boxes back.
	    	edittextWeight.setText(String.format(Locale.US, "%.0f", st));
	    	edittextWeightLb.setText(String.format(Locale.US, "%.1f", lb));
        }
        else {
    		edittextWeight.setText(String.format(Locale.US, "%.1f", m_weight*m_weightunitsconv));
        }
        	    
    	textDateTime.setText(m_datestring);
    	
    	// Seeds the picker parts from the loaded time, so the dialogs and updateDisplay start from
    	// it.
    	Calendar c = Calendar.getInstance();
        c.setTimeInMillis(m_datetime);
    	mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

    	
        // Now that loadData has set m_personId, the spinner can select the entry's owner.
        int pos = Person.getPosition(m_personadapter, m_personId);
        m_personspinner.setSelection(pos);

        edittextNotes.setText(m_notes);


     }
     
    private void loadData(Cursor c) {
        // With no matching row, every field keeps its default, so the form shows weight 0 and a
        // time at the epoch.
        if (c.getCount() > 0) {
            c.moveToFirst();
            m_personId = c.getLong(c.getColumnIndex(
                    "person_id"));
            m_datetime = c.getLong(c.getColumnIndex(
                    "datetime"));
            m_weight = c.getDouble(c.getColumnIndex(
                    "weight"));
            m_notes = c.getString(c.getColumnIndex(
                    "note"));
            m_distanceunits = c.getInt(c.getColumnIndex(
                    "dist_units"));
            // m_weightId is read again from the row, so it equals the id that was fetched.
            m_weightId = c.getLong(c.getColumnIndex(
                    "_id"));
                            
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Android calls this only the first time each id is shown; later openings reuse the dialog
        // with its last values.
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this, mDateSetListener,mYear,mMonth,mDay);
        case TIME_DIALOG_ID:
        	// false selects a 12-hour picker, matching the h:mmaa label.
        	return new TimePickerDialog(this, mTimeSetListener,mHour,mMinute, false);
        }
        return null;
    }
}
