/*
 * Collects a new person's nickname, height, starting and goal weights, weeks to goal, notes and an
 * optional sharing identifier, converts them from the user's preferred units, and stores them.
 * onCreate reads the unit preferences, shows or hides the inch, pound and sharing fields, and
 * wires listeners that parse fields into member fields and refresh the BMI shown on a button. The
 * add button runs saveData, which re-parses every field and validates through CheckInput; for
 * sharing, CheckInput asks a remote service whether the identifier is taken. saveData then inserts
 * the person and a starting-weight row through WtDbAdapter, optionally exports the person, and
 * hands the new id back to the caller. The database helper opened in onCreate is closed in
 * onDestroy.
 */
package com.solrodex.weightrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

/******************************************************************************
 * WeightRecord NewPerson allows the user to input a person's data into the database
 *******************************************************************************/

public class NewPerson extends Activity {

	/**
	 * Form values live in these fields; a failed parse leaves the previous value, so a field never
	 * successfully entered stays at its initial value.
	 */
	private String m_nickname = "";
	private String m_notes = "";
	/**
	 * m_height is decimal feet in feet mode (5 ft 6 in gives 5.5); otherwise it is the entered
	 * number divided by m_distanceunitsconv.
	 */
	private double m_heightfeet = 0, m_heightinch = 0, m_height = 0;
	/**
	 * Weights are held after division by m_weightunitsconv; m_lastweight is set equal to the start
	 * weight at save time.
	 */
	private double m_startweight = 0, m_targetweight = 0, m_lastweight = 0;
	private double m_targetweeks = 0;
	/**
	 * Milliseconds since the epoch, taken once in saveData and used for both the person and the
	 * starting-weight row.
	 */
	private long m_startdate = 0;
	/**
	 * Conversion factors parsed from resource arrays picked by the preference index in
	 * fillUnitsFromPref.
	 */
	private double m_weightunitsconv = 0, m_distanceunitsconv = 0;
	/**
	 * Row id from createPerson; a negative value means the insert failed.
	 */
	private long m_personId = 0; 
	/**
	 * Unit codes are compared against PreferenceProvider constants; m_shared stays -1 until
	 * saveData sets it to 1 or 0.
	 */
	private int m_distanceunit = 0, m_weightunit = 0, m_shared = -1;
	/**
	 * In every path shown, m_share and newly_shared are set to the same value and unshared to the
	 * opposite.
	 */
	private boolean m_share = false, newly_shared = false, unshared = true;;
	private String m_pin = "";

	private PreferenceProvider m_pref;
	private WtDbAdapter mDbHelper ;
	/**
	 * Same object as this; used as the Context for resource lookups and for the share invitation.
	 */
	private Context m_activity;
	private TextView m_weightunitslabelTV, m_feetunitslabelTV, m_inchunitslabelTV;
	private TextView m_weightunitslblabelTV;
	private TextView m_targetwtunitslabelTV, m_targetwtunitslblabelTV;
	private EditText m_identifier;
	/**
	 * Built fresh in saveData for each insert.
	 */
	private ContentValues m_personData, m_weightData;
	private String m_weightUnitsShort, m_feetUnitsShort;
	private CheckBox share;

	//Dialogs
	private Button bmibutton; 
	/**
	 * Menu item id; dialog ids are a separate namespace, so sharing the value 0 with DIALOG_BMI
	 * causes no clash.
	 */
	private static final int BMI_ID = 0;
	private static final int DIALOG_BMI = 0;
	private static final int DIALOG_SHARE = 1;

	EditText edittextNickname, edittextNotes;
	EditText edittextHeightFeet, edittextHeightInch;
	EditText edittextStartWeight, edittextStartWeightLb;
	EditText edittextTargetWeight, edittextTargetWeightLb;
	EditText edittextTargetWeeks;

	/**
	 * Returns RESULT_CANCELED with an empty intent so the caller can tell that nothing was saved.
	 */
	@Override public void onBackPressed()
	{
		Intent i = new Intent(); 
		setResult(Activity.RESULT_CANCELED, i); 
		finish();
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		// Closes the helper opened in onCreate; it is the last use of mDbHelper in this activity.
		mDbHelper.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below, or those calls return
		// null.
		setContentView(R.layout.newperson);

		m_activity = this;
		
		mDbHelper = new WtDbAdapter(this);

		// A failed open is only reported by a toast; the activity carries on with the same helper.
		try {
			mDbHelper.open();
		} catch (SQLException ex) {
			Toast.makeText(this,"SQLException "+ex,Toast.LENGTH_SHORT).show();
		}
		
		//Find views
		m_weightunitslabelTV = (TextView) findViewById(R.id.weightunits);
		m_weightunitslblabelTV = (TextView) findViewById(R.id.lbunits);
		m_targetwtunitslabelTV = (TextView) findViewById(R.id.targetweightunits);
		m_targetwtunitslblabelTV = (TextView) findViewById(R.id.goallbunits);
		m_feetunitslabelTV = (TextView) findViewById(R.id.feetunits);
		m_inchunitslabelTV = (TextView) findViewById(R.id.inchunits);

		edittextNickname = (EditText) findViewById(R.id.EditTextNickname);
		edittextHeightFeet = (EditText) findViewById(R.id.EditTextHeightFeet);
		edittextHeightInch = (EditText) findViewById(R.id.EditTextHeightInch);
		edittextStartWeight = (EditText) findViewById(R.id.EditTextStartWeight);
		edittextStartWeightLb = (EditText) findViewById(R.id.EditTextStartWtLb);
		edittextTargetWeight = (EditText) findViewById(R.id.EditTextTargetWeight);
		edittextTargetWeightLb = (EditText) findViewById(R.id.EditTextGoalWtLb);
		edittextTargetWeeks = (EditText) findViewById(R.id.EditTextTargetWeeks);
		edittextNotes = (EditText) findViewById(R.id.edittextpersonnote);

		bmibutton = (Button) findViewById(R.id.BMIButton);

		// The share checkbox and identifier field are shown only when sharing is allowed.
		share = (CheckBox)findViewById(R.id.sharecheck);
		m_identifier = (EditText)findViewById(R.id.identifier);

		//Fill in unit labels
		fillUnitsFromPref();
		// These labels rely on fillUnitsFromPref, called just above, having filled the short unit
		// strings.
		m_feetunitslabelTV.setText(m_feetUnitsShort);
		m_weightunitslabelTV.setText(m_weightUnitsShort); 
		m_targetwtunitslabelTV.setText(m_weightUnitsShort);

		//Enter height
		if( m_distanceunit == PreferenceProvider.FEET ) {
			// In feet mode the inch field is shown; otherwise it is hidden and the feet field is
			// reused for a single centimetre value.
			m_inchunitslabelTV.setVisibility(View.VISIBLE);
			edittextHeightInch.setVisibility(View.VISIBLE);
			edittextHeightFeet.setHint("ft");
		}
		else {//Other-meters
			m_inchunitslabelTV.setVisibility(View.GONE);
			edittextHeightInch.setVisibility(View.GONE);
			edittextHeightFeet.setHint("cm");
		}

		//Weight Data
		if (m_weightunit == PreferenceProvider.STONES) {
			// In stones mode the extra pound fields are shown, and weights are combined as stones
			// plus pounds/14.
			edittextTargetWeightLb.setVisibility(View.VISIBLE);
			edittextStartWeightLb.setVisibility(View.VISIBLE);
			m_weightunitslblabelTV.setVisibility(View.VISIBLE);
			m_targetwtunitslblabelTV.setVisibility(View.VISIBLE);
			edittextStartWeight.setHint("Stones");
			edittextTargetWeight.setHint("Stones");
		}
		else { //others
			edittextTargetWeightLb.setVisibility(View.GONE);
			edittextStartWeightLb.setVisibility(View.GONE);
			m_weightunitslblabelTV.setVisibility(View.GONE);
			m_targetwtunitslblabelTV.setVisibility(View.GONE);
			edittextStartWeight.setHint("Weight");
			edittextTargetWeight.setHint("Weight");
		}

		//Sharing Data
		if(WeightRecord.ShareAllowed) {
			// Visibility follows the static WeightRecord.ShareAllowed flag read once here.
			share.setVisibility(View.VISIBLE);
			m_identifier.setVisibility(View.VISIBLE);
		}
		else {
			share.setVisibility(View.GONE);
			m_identifier.setVisibility(View.GONE);
		}


		//---Set Listeners---
		//---Set up listener for the Nickname field (can include Units) ---
		edittextNickname.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// onKey fires for both key down and key up, so only ACTION_DOWN of Enter is acted
				// on. Returning true consumes Enter; any other key returns false and reaches the
				// field normally.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) { 
					try {
						m_nickname = edittextNickname.getText().toString();
					}
					catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults

					return true;
				}
				return false;
			}
		});

		// Fires on both gaining and losing focus, so the value is captured either way.
		edittextNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			public void onFocusChange(View v, boolean hasFocus) 
			{
				try {
					m_nickname = edittextNickname.getText().toString();
				}
				catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults
			}
		});

		//---Set up listener for the Feet field (can include Units) ---
		edittextHeightFeet.setInputType(InputType.TYPE_CLASS_NUMBER); // Only allow numbers
		// The feet field accepts digits only, so whole feet or whole centimetres.
		edittextHeightFeet.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) { 

					try {
						m_heightfeet = Double.parseDouble(edittextHeightFeet.getText().toString().trim());
						// Both parses share one try block, so this path updates m_height only when
						// the feet and inch fields both hold numbers.
						m_heightinch = Double.parseDouble(edittextHeightInch.getText().toString().trim());

						// Example: feet 5, inches 6 gives 5 + 6/12 = 5.5 decimal feet.
						if (m_distanceunit == PreferenceProvider.FEET)
							m_height = m_heightfeet + m_heightinch/12;
						else  //Other-meters
							m_height = m_heightfeet/m_distanceunitsconv;

						fillBMI();
					}
					catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults

					return true;
				}
				return false;
			}
		});

		// Separate try blocks let the feet value update m_height even when the inch field is
		// empty.
		edittextHeightFeet.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			public void onFocusChange(View v, boolean hasFocus) 
			{
				try {
					m_heightfeet = Double.parseDouble(edittextHeightFeet.getText().toString().trim());
					if (m_distanceunit == PreferenceProvider.FEET)
						m_height = m_heightfeet + m_heightinch/12;
					else //Other-meters
						m_height = m_heightfeet/m_distanceunitsconv;

					fillBMI();
				}
				catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults
				// The second block repeats the combination after reading inches, so the result
				// reflects both fields when both parse.
				try {
					m_heightinch = Double.parseDouble(edittextHeightInch.getText().toString().trim());
					if (m_distanceunit == PreferenceProvider.FEET)
						m_height = m_heightfeet + m_heightinch/12;
					else //Other-meters
						m_height = m_heightfeet/m_distanceunitsconv;

					fillBMI();
				}
				catch (NumberFormatException nfe) { } 
			}
		});

		//---Set up listener for the Inches field (can include Units) ---
		edittextHeightInch.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); //Only allow numbers and decimal point
		// Same two-step handling as the feet focus listener, triggered by Enter in the inch field.
		edittextHeightInch.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) { 
					try {
						m_heightfeet = Double.parseDouble(edittextHeightFeet.getText().toString().trim());
						if (m_distanceunit == PreferenceProvider.FEET)
							m_height = m_heightfeet + m_heightinch/12;
						else //Other-meters
							m_height = m_heightfeet/m_distanceunitsconv;

						fillBMI();
					}
					catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults
					try {
						m_heightinch = Double.parseDouble(edittextHeightInch.getText().toString().trim());
						if (m_distanceunit == PreferenceProvider.FEET)
							m_height = m_heightfeet + m_heightinch/12;
						else //Other-meters
							m_height = m_heightfeet/m_distanceunitsconv;

						fillBMI();
					}
					catch (NumberFormatException nfe) { } 

					return true;
				}
				return false;
			}
		});

		// On focus change, inches are validated before the combined height is recomputed.
		edittextHeightInch.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			public void onFocusChange(View v, boolean hasFocus) 
			{
				try {
					m_heightfeet = Double.parseDouble(edittextHeightFeet.getText().toString().trim());
					if (m_heightinch >= 12) {
						Toast.makeText(NewPerson.this, "Error - inches must be less than 12.", Toast.LENGTH_SHORT).show();
						m_heightinch = 0;
						edittextHeightInch.setText(String.format("%.1f",m_heightinch));
					}
					else {
						if (m_distanceunit == PreferenceProvider.FEET)
							m_height = m_heightfeet + m_heightinch/12;
						else //Other-meters
							m_height = m_heightfeet/m_distanceunitsconv;

						fillBMI();
					}
				}
				catch (NumberFormatException nfe) { } 
				try {
					m_heightinch = Double.parseDouble(edittextHeightInch.getText().toString().trim());

					// An inch value of 12 or more is replaced by 0 and written back as "0.0", so
					// the combined height stays below the next whole foot.
					if (m_heightinch >= 12) {
						Toast.makeText(NewPerson.this, "Error - inches must be less than 12.", Toast.LENGTH_SHORT).show();
						m_heightinch = 0;
						edittextHeightInch.setText(String.format("%.1f",m_heightinch));
					}
					else {
						if (m_distanceunit == PreferenceProvider.FEET)
							m_height = m_heightfeet + m_heightinch/12;
						else //Other-meters
							m_height = m_heightfeet/m_distanceunitsconv;

						fillBMI();
					}
				}
				catch (NumberFormatException nfe) { } 
			}
		});


		//---Set up listener for the Start Weight field (can include Units) ---
		edittextStartWeight.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) { 

					try {
						m_startweight = Double.parseDouble(edittextStartWeight.getText().toString().trim());
						// Stones example: 10 stones and 7 pounds gives 10 + 7/14 = 10.5 before the
						// unit conversion.
						if (m_weightunit == PreferenceProvider.STONES) {
							// The pound part comes from Calcs.pounds reading the pound field.
							double lb = Calcs.pounds(edittextStartWeightLb);
							m_startweight += lb/14;
						}
						// Dividing by the preference factor brings the value into the stored unit
						// that fillBMI expects.
						m_startweight = m_startweight/m_weightunitsconv;		
						fillBMI();
					}
					catch (NumberFormatException nfe) { //If the user didn't fill in the field, just leave it blank and use defaults 
					}
					return true;
				}
				return false;
			}
		});

		edittextStartWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			public void onFocusChange(View v, boolean hasFocus) 
			{
				try {
					m_startweight = Double.parseDouble(edittextStartWeight.getText().toString().trim());
					if (m_weightunit == PreferenceProvider.STONES) {
						// Unlike the Enter path, this parses the pound field directly, so an empty
						// pound field in stones mode skips the whole update.
						double lb = Double.parseDouble(edittextStartWeightLb.getText().toString().trim());
						m_startweight += lb/14;
					}
					m_startweight = m_startweight/m_weightunitsconv;	//Convert to native units (pounds)
					fillBMI();
				}
				catch (NumberFormatException nfe) { } 
			}
		});

		//---Set up listener for the Target Weight field (can include Units) ---
		edittextTargetWeight.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) { 

					// Enter is consumed without parsing; the goal weight is picked up on focus
					// change or at save.
					return true;
				}
				return false;
			}
		});

		edittextTargetWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			public void onFocusChange(View v, boolean hasFocus) 
			{
				try {
					m_targetweight = Double.parseDouble(edittextTargetWeight.getText().toString().trim());
					if (m_weightunit == PreferenceProvider.STONES) {
						double lb = Double.parseDouble(edittextTargetWeightLb.getText().toString().trim());
						m_targetweight += lb/14;
					}
					m_targetweight = m_targetweight/m_weightunitsconv;	//Convert to native units (pounds)
					fillBMI();
				}
				catch (NumberFormatException nfe) { } 
			}
		});

		//---Set up listener for the Target Weeks field  ---
		edittextTargetWeeks.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) { 

					try {
						// Weeks to goal must end up above 0 to pass CheckInput.
						m_targetweeks = Double.parseDouble(edittextTargetWeeks.getText().toString().trim());
					}
					catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults

					return true;
				}
				return false;
			}
		});

		//---Set up listener for the Notes field  ---
		edittextNotes.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) { 

					try {
						// Notes are updated here only on Enter; saveData reads the field again
						// anyway.
						m_notes = edittextNotes.getText().toString();
					}
					catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults

					return true;
				}
				return false;
			}
		});

		Button BMIbutton = (Button) findViewById(R.id.BMIButton);
		BMIbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Managed dialogs are cached after their first creation, so removing it first
				// makes onCreateDialog rebuild the thresholds from the current height.
				removeDialog(DIALOG_BMI);
				showDialog(DIALOG_BMI);
			}
		});

		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checking the box captures the identifier typed so far and opens the share
				// dialog, whose buttons can still reverse the choice.
				if(share.isChecked()) {
					m_pin = m_identifier.getText().toString();
					m_share = true;
					newly_shared = true;
					unshared = false;
					showDialog(DIALOG_SHARE);
				}
				else {
					// Unchecking only clears the flags; nothing is uploaded or sent.
					m_share = false;
					newly_shared = false;
					unshared = true;
				}
			}
		});		


		m_identifier.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) { 
					try {
						// The identifier is captured on Enter and on focus change, and again in
						// saveData.
						m_pin = m_identifier.getText().toString();
					}
					catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults
					return true;
				}
				return false;
			}
		});

		m_identifier.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			public void onFocusChange(View v, boolean hasFocus) 
			{
				try {
					m_pin = m_identifier.getText().toString();
				}
				catch (NumberFormatException nfe) { } 
			}
		});

		Button button = (Button) findViewById(R.id.add_person_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The activity closes only when saveData reports success, so a validation error
				// keeps the user's entries on screen.
				if (saveData()) {
					finish(); //Return, exiting the NewUser edit boxes
				}
			}
		});

	}

	/**
	 * Re-parses every field, because the listeners update member fields only on Enter or focus
	 * change. It then validates, inserts the person and starting-weight rows, and sets the
	 * activity result. It returns true only when validation passes and no insert or export step
	 * fails.
	 */
	private boolean saveData() {
		boolean success = true;

		// One timestamp serves as the person's start date and as the date of the starting-weight
		// row.
		m_startdate = System.currentTimeMillis();

		try {
			// Each parse sits in its own try block, so one empty field does not stop the others
			// from being read.
			m_heightfeet = Double.parseDouble(edittextHeightFeet.getText().toString().trim());
		}
		catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults
		try {
			m_heightinch = Double.parseDouble(edittextHeightInch.getText().toString().trim());
		}
		catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults
		try {
			m_targetweeks = Double.parseDouble(edittextTargetWeeks.getText().toString().trim());
		}
		catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults
		try {
			m_startweight = Double.parseDouble(edittextStartWeight.getText().toString().trim());
			if (m_weightunit == PreferenceProvider.STONES) {
				double lb = Calcs.pounds(edittextStartWeightLb);
				m_startweight += lb/14;
			}
			m_startweight = m_startweight/m_weightunitsconv;		
			// A new person's last weight starts out equal to the starting weight.
			m_lastweight = m_startweight;
		}
		catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults
		try {
			m_targetweight = Double.parseDouble(edittextTargetWeight.getText().toString().trim());
			if (m_weightunit == PreferenceProvider.STONES) {
				double lb = Calcs.pounds(edittextTargetWeightLb);
				m_targetweight += lb/14;
			}
			m_targetweight = m_targetweight/m_weightunitsconv;	//Convert to native units (pounds)
		}
		catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults


		try {
			m_nickname = edittextNickname.getText().toString();
		}
		catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults
		try {
			m_notes = edittextNotes.getText().toString();
		}
		catch (NumberFormatException nfe) { } //If the user didn't fill in the field, just leave it blank and use defaults

		try {
			m_pin = m_identifier.getText().toString();
		}
		catch (NumberFormatException nfe) { } 

		// The sharing choice becomes 1 or 0 here.
		if(m_share)
			m_shared = 1; //Shared
		else
			m_shared = 0; //Don't share

		// Height must be recomputed before CheckInput, which rejects any height of 0 or less.
		if (m_distanceunit == PreferenceProvider.FEET)
			m_height = m_heightfeet + m_heightinch/12;
		else //Other-meters
			m_height = m_heightfeet/m_distanceunitsconv;

		// Nothing is written unless every check passes.
		if (CheckInput()) {
			m_personData = new ContentValues();		
			m_personData.put("nickname", m_nickname);
			m_personData.put("pin", m_pin);
			m_personData.put("height", m_height);
			m_personData.put("last_weight", m_lastweight);
			m_personData.put("start_date", m_startdate);			
			m_personData.put("start_weight", m_startweight);		
			m_personData.put("distance_units", m_distanceunit);					
			m_personData.put("note", m_notes);					
			m_personData.put("target_weeks", m_targetweeks);			
			m_personData.put("target_weight", m_targetweight);	
			m_personData.put("weight_units", m_shared);	
			m_personData.put("sync_date", 0);	

			// The returned row id links the weight row below and is returned to the caller.
			m_personId = mDbHelper.createPerson(m_personData);
			if (m_personId >= 0L)
				success = true;

			Person p = new Person(m_personData);

			// The upload runs only when sharing was chosen in this session and is allowed
			// globally.
			if(m_share && WeightRecord.ShareAllowed && newly_shared) {
				// Upload the person with the current time as sync date
				long sync_date = System.currentTimeMillis();

				Long id = m_personId;
				Long synced = 0L; //Initialize
				try {
					// A result of -1 or any exception marks the save as failed, which keeps the
					// activity open even though the person row is already stored.
					synced = mDbHelper.exportPerson(this, id, sync_date);
					if(synced == -1)
						success = false;
				}
				catch(Exception e) { success = false; }
			}

			//Save starting weight
			m_weightData = new ContentValues();	
			// The starting-weight row carries the person's id in person_id, so it must be built
			// after createPerson.
			m_weightData.put("datetime", m_startdate);
			m_weightData.put("weight", m_startweight);	
			m_weightData.put("dist_units", m_distanceunit);
			m_weightData.put("person_id", m_personId);
			m_weightData.put("weight_units", m_weightunit);
			m_weightData.put("note", "Starting Weight");

			Weight w = new Weight(m_weightData);

			// The toast is shown only for a non-negative weight row id.
			long weightId = mDbHelper.createWeight(m_weightData);
			if (weightId >= 0L) {
				Toast.makeText(NewPerson.this, "Starting Weight Record Saved", Toast.LENGTH_SHORT).show();
			}

			// On success the caller receives the new id under "_id" with RESULT_OK; otherwise it
			// receives RESULT_CANCELED.
			if (m_personId >= 0L) {
				Toast.makeText(NewPerson.this, "Personal Data Saved", Toast.LENGTH_SHORT).show();
				Intent i = new Intent(); 
				i.putExtra("_id", m_personId); 
				setResult(RESULT_OK, i);
			}
			else {
				Toast.makeText(NewPerson.this, "Save Failed", Toast.LENGTH_SHORT).show();
				Intent i = new Intent(); 
				setResult(RESULT_CANCELED, i);
				success = false;
			}
		}
		else
			success = false;

		return success;
	}


	/**
	 * The else-if chain stops at the first failing rule, so the user sees one error toast at a
	 * time. Order: height, weeks, start weight, goal weight, then the identifier when sharing.
	 */
	private boolean CheckInput() {
		boolean inputOK = true;

		if( m_height <= 0 ) {
			Toast.makeText(NewPerson.this, "ERROR: Height must be greater than 0", Toast.LENGTH_SHORT).show();
			inputOK = false;
		}
		else if( m_targetweeks <= 0 ) {
			Toast.makeText(NewPerson.this, "ERROR: Weeks to Goal must be greater than 0", Toast.LENGTH_SHORT).show();
			inputOK = false;
		}
		else if( m_startweight <= 0 ) {
			Toast.makeText(NewPerson.this, "ERROR: Starting Weight must be greater than 0", Toast.LENGTH_SHORT).show();
			inputOK = false;
		}
		else if( m_targetweight <= 0 ) {
			Toast.makeText(NewPerson.this, "ERROR: Goal Weight must be greater than 0", Toast.LENGTH_SHORT).show();
			inputOK = false;
		}
		else if( m_share ) {
			//Make sure it is unique
			if(m_pin == null || m_pin.length() == 0) {
				// Sharing requires a non-empty identifier before any network check is made.
				Toast.makeText(NewPerson.this, "ERROR: To share weight records, a unique identifier must be input.", Toast.LENGTH_SHORT).show();
				inputOK = false;
			}
			else {
				// A taken identifier is rejected only when sharing was chosen in this session;
				// otherwise the input is accepted.
				if(CheckUniquePIN(m_pin) == false ) {
					if( !newly_shared ) {
						//Ok, already shared, not being updated
						inputOK = true;
					}
					else {
						// Not ok, already created and new
						inputOK = false;
						Toast.makeText(NewPerson.this, "ERROR: This identifier has already been used, select another.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		return inputOK;
	}

	/**
	 * Returns the inverse of sharedPersonExists, so an identifier whose check got no reply is
	 * treated as not unique.
	 */
	private boolean CheckUniquePIN(String identifier) 
	{
		// does this person's identifier exist already in the shared public db
		boolean unique = true;

		if(sharedPersonExists(identifier))
			unique = false;
		return unique;
	}

	/**
	 * Asks the remote service about the identifier and returns true when it is taken or when no
	 * answer came back.
	 */
	private boolean sharedPersonExists(String identifier) {
		boolean personExists = false;
		String result = "";
		String encodedpin = ""; 
		try {
			// URL encoding keeps characters such as spaces or '&' from breaking the query string;
			// if encoding throws, encodedpin stays empty.
			encodedpin = URLEncoder.encode(identifier,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The encoded identifier is sent as the pin query parameter.
		String uri = "http://www.weightshare.example/db/getPersonPIN.php?pin=" + encodedpin;

		// Connect via HTTP using an async task and wait for its result
		AsyncTask<String, Integer, String> rslt = mDbHelper.new UploadWeightTask().execute(uri);
		try {
			// get() blocks the calling thread, here the UI thread, until the task finishes; an
			// interrupt or a task failure leaves result empty.
			result = rslt.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}

		// A '[' in the result means the identifier is already in use; no answer at all means the
		// check did not run, so the identifier is not taken as free either
		int index = result.indexOf("[");
		// A '[' at position 1 or later, or an empty reply, counts as existing; a reply like "ok",
		// or one whose only '[' is its first character, counts as free.
		if(index > 0 || result.length() == 0)
			personExists = true;

		return personExists; 
	}


	/**
	 * Reads the weight and distance preference indexes and uses each one to index parallel
	 * resource arrays for label, unit code and conversion factor. The index must be within the
	 * bounds of those arrays; a negative index skips the block and leaves the defaults.
	 */
	private void fillUnitsFromPref()
	{
		//Get Preferences
		m_pref = PreferenceProvider.getInstance(this);

		// Defaults to index 0 when the preference is unset.
		int index = m_pref.getInt("weight_preference", 0);
		if(index >= 0) {
			m_weightUnitsShort = m_activity.getResources().getStringArray(R.array.weight_short)[index];

			// Get the weight units:
			String s = m_activity.getResources().getStringArray(R.array.weight_values)[index];
			m_weightunit = Integer.parseInt(s);

			// Get the weight units conversion factor:
			String p = m_activity.getResources().getStringArray(R.array.weight_conversion)[index];
			m_weightunitsconv = Double.parseDouble(p);
		}

		// The distance arrays are read the same way as the weight arrays above.
		index = m_pref.getInt("distance_preference", 0);
		if(index >= 0) {
			m_feetUnitsShort = m_activity.getResources().getStringArray(R.array.distance_short)[index];

			// Get the distance units:
			String s = m_activity.getResources().getStringArray(R.array.distance_values)[index];
			m_distanceunit = Integer.parseInt(s); 

			// Get the distance units conversion factor:
			String p = m_activity.getResources().getStringArray(R.array.distance_conversion)[index];
			m_distanceunitsconv = Double.parseDouble(p);
		}
	}


	/**
	 * Uses BMI = weight / height² × 703 / 144, which assumes pounds and decimal feet; the 144
	 * converts square feet to square inches. Example: 150 lb at 5.5 ft gives 150 / 30.25 × 703 /
	 * 144 ≈ 24.2.
	 */
	private void fillBMI() 
	{
		// Height is in decimal feet
		double bmi = (m_startweight)/(m_height*m_height)*703.0/144.0;
		// With height still 0 the double division gives Infinity, or NaN when weight is also 0,
		// and that text is what the button shows.
		bmibutton.setText(String.format("%.1f",bmi));		
	}

	// -----------------------------------------------------------------------
	// Create and handle menus
	// -----------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);

		// Adds a single BMI item, which opens the same dialog as the BMI button.
		MenuItem m1 = menu.add(Menu.NONE, BMI_ID, Menu.NONE, R.string.menu_bmi); m1.setIcon(android.R.drawable.ic_dialog_info);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		boolean rc = false;
		switch(item.getItemId()) 
		{
		case BMI_ID:
			{
			removeDialog(DIALOG_BMI);
			showDialog(DIALOG_BMI);
			rc = true;
			break;
			}
		}
		// Unhandled items fall through to the superclass.
		return rc || super.onMenuItemSelected(featureId, item);
	}

	// -----------------------------------------------------------------------
	// Create and handle the info dialogs
	// -----------------------------------------------------------------------
	protected Dialog onCreateDialog(int id) 
	{
		// Called once per id until removeDialog discards the cached dialog; unknown ids fall
		// through and return null.
		switch(id) {
		case DIALOG_BMI:
			{
				//Fill the BMI thresholds
				double lowthresh = 18.5*m_height*m_height/703.0*144.0*m_weightunitsconv;
				double hithresh = 24.9*m_height*m_height/703.0*144.0*m_weightunitsconv;
				double overthresh = 29.9*m_height*m_height/703.0*144.0*m_weightunitsconv;
				double obesethresh = 30*m_height*m_height/703.0*144.0*m_weightunitsconv;

				// Linkify the text
				final TextView myTV = new TextView(this);
				myTV.setText
				(
					"BMI is Body Mass Index\n"+
					"It is a measure of weight with respect to height\n\n"+
					"The US government defines the following categories:\n\n" + 
					" CATEGORY        BMI RANGE       WEIGHT("+ m_weightUnitsShort + ")\n"+
					"-Underweight....Below 18.5        Below "+ String.format("%.0f",lowthresh)+"\n" +
					"-Normal.............18.5 - 24.9         "+ String.format("%.0f",lowthresh)+" - "+String.format("%.0f",hithresh)+"\n" +
					"-Overweight.......25.0 - 29.9         "+ String.format("%.0f",hithresh)+" - "+String.format("%.0f",overthresh)+"\n" +
					"-Obese...................30.0 +                "+ String.format("%.0f",obesethresh)+" +\n\n"+
					"For health risks in each category, click on: http://www.nhlbi.nih.gov/health/public/heart/obesity/lose_wt/risk.htm"+"\n"
				);
				myTV.setPadding(15, 15, 15, 15);
				myTV.setTextColor(Color.WHITE);
				myTV.setTextSize(14);
				// Turns the web address in the text into a tappable link.
				Linkify.addLinks(myTV, Linkify.WEB_URLS); 

				return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle("BMI Description")
				.setView(myTV)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.create();
			}
		case DIALOG_SHARE:
			{
				final TextView myTV = new TextView(this);
				// The share text sits in a scroll view so long text stays readable inside the
				// dialog.
				ScrollView sv = new ScrollView(this);
				LinearLayout layout = new LinearLayout(this);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The scroll view holds this one layout, and the layout holds the text view.
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				sv.setLayoutParams(params);
				sv.setVerticalScrollBarEnabled(true);

				//Fill the share text
				myTV.setLayoutParams(params);
				myTV.setText(R.string.share_text);
				myTV.setPadding(15, 15, 15, 15);
				myTV.setTextColor(Color.WHITE);
				myTV.setTextSize(14);
				myTV.setVerticalFadingEdgeEnabled(true);
				layout.addView(myTV);
				sv.addView(layout);

				return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.sharing_title)
				.setView(sv)
				.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirming requires a non-empty identifier; on success the box is
						// checked and an invitation is prepared with the identifier and the
						// current nickname.
						if(m_pin != null) {
							if(m_pin.length() > 0) {
								// Share the weight data and send an invitation
								m_share = true;
								newly_shared = true;
								unshared = false;
								share.setChecked(true);	
								// m_nickname holds whatever was last captured from the nickname
								// field.
								WeightShare.emailInvitation(m_activity, m_pin, m_nickname);
							}
							else {
								//No PIN specified
								m_share = false;
								newly_shared = false;
								unshared = true;
								share.setChecked(false);
								Toast.makeText(NewPerson.this, "ERROR: To share weight records, a unique identifier must be input", Toast.LENGTH_SHORT).show();
							}
						}
						else {
							//No PIN specified
							m_share = false;
							newly_shared = false;
							unshared = true;
							share.setChecked(false);
							Toast.makeText(NewPerson.this, "ERROR: To share weight records, a unique identifier must be input", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(R.string.dont_share, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Declining clears the sharing flags and unchecks the box.
						m_share = false;
						newly_shared = false;
						unshared = true;
						share.setChecked(false);
					}
				})
				.create();
			}
		}
		// Returned for any id not handled above.
		return null;
	}


}
