/*
 * Lets the user edit one stored person's profile (nickname, height, start and goal weight, weeks
 * to goal, notes) and optionally share it under an identifier. onCreate reads the unit
 * preferences, loads the row whose id came in the "_id" extra, and writes the values into the edit
 * boxes in display units. Key and focus listeners parse edits back into the m_ fields and refresh
 * the BMI button. saveData parses every box again, checks the values with CheckInput, updates the
 * local row, and then exports, modifies or deletes the remote shared copy. Which of these it does
 * depends on m_share, newly_shared and unshared, which the share check box and the share dialog
 * set.
 */
package com.solrodex.weightrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Weights are kept divided by the weight conversion factor. Heights are kept in feet when feet and
 * inches are chosen, and otherwise divided by the distance factor. Every conversion to or from a
 * text box goes through these two factors.
 */
public class EditPerson extends Activity {
	private final static int BMI_ID = 0;
	/**
	 * Opened in onCreate and closed in onDestroy; every database and remote-sync call in this
	 * activity goes through it.
	 */
	private WtDbAdapter mDbHelper;
	private EditText m_identifier;
	private static final int DIALOG_BMI = 0;
	private static final int DIALOG_SHARE = 1;
	private CheckBox share;
	private String m_nickname = "";
	private String m_weightUnitsShort;
	private String m_feetUnitsShort;
	EditText edittextNickname;
	EditText edittextHeightFeet;
	EditText edittextHeightInch;
	EditText edittextStartWeight;
	EditText edittextStartWeightLb;
	EditText edittextTargetWeight;
	EditText edittextTargetWeightLb;
	EditText edittextTargetWeeks;
	EditText edittextNotes;
	private String m_notes = "";
	private double m_heightfeet = 0;
	private double m_heightinch = 0;
	private double m_height = 0;
	private double m_startweight = 0;
	private double m_targetweight = 0;
	private double m_lastweight = 0;
	private double m_targetweeks = 0;
	private long m_startdate = 0;
	private long m_sync_date;
	/**
	 * Factor from the stored weight to the weight shown: shown = stored × factor and stored =
	 * entered / factor. It is read from the preference arrays in fillUnitsFromPref and stays 0 if
	 * the preference index is negative.
	 */
	private double m_weightunitsconv = 0;
	/**
	 * Same role as m_weightunitsconv, for heights that are not in feet and inches.
	 */
	private double m_distanceunitsconv = 0;
	private int m_distanceunit = 0; // 0=feet and inches
	private int m_weightunit = 0; // 2=stones and pounds
	private TextView m_weightunitslabelTV;
	private TextView m_weightunitslblabelTV;
	private TextView m_targetwtunitslabelTV;
	private TextView m_targetwtunitslblabelTV;
	private TextView m_feetunitslabelTV;
	private TextView m_inchunitslabelTV;
	private Button bmibutton;
	private PreferenceProvider m_pref;
	private Context m_activity;
	private ContentValues m_personData;
	private Cursor m_peopleCursor = null;
	/**
	 * Row id of the person being edited, taken from the "_id" extra; it stays -1 when the intent
	 * carries no extras.
	 */
	private long m_peopleId = -1;
	/**
	 * Integer mirror of m_share (1 shared, 0 not) that is read from and written to the column
	 * named weight_units.
	 */
	private int m_shared = -1;
	private boolean m_share = false;
	/**
	 * True when sharing was switched on during this visit, so saveData exports a new remote record
	 * instead of modifying an existing one.
	 */
	private boolean newly_shared = false;
	/**
	 * True when the user has switched sharing off; saveData deletes the remote record only if this
	 * is set and the person was shared when loaded.
	 */
	private boolean unshared = true;
	private String m_pin = "";
	/**
	 * Identifier and share state as loaded from the database, kept so that a later save can tell
	 * an existing share from a new one.
	 */
	private String m_storedPin = "";
	private boolean m_storedShare = false;

	@Override
	public void onBackPressed()
	{
		// An empty intent with RESULT_CANCELED tells the calling activity that nothing was saved.
		Intent i = new Intent();
		setResult(RESULT_CANCELED, i);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the helper opened in onCreate; the managed cursor is released by the activity
		// itself.
		mDbHelper.close();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newperson);
        m_activity = this;
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without this extra the id stays -1 and fetchPerson is asked for row -1.
			m_peopleId = extras.getLong("_id");
		}
        mDbHelper = new WtDbAdapter(this);
        try {
        	// A failure to open is only shown as a toast; onCreate goes on to query the helper
        	// anyway.
        	mDbHelper.open();
        } catch (SQLException ex) {
        	Toast.makeText(this,  "SQLException " + ex, Toast.LENGTH_SHORT).show();
        }
        m_peopleCursor= mDbHelper.fetchPerson(m_peopleId);
        // Lets the activity deactivate and close the cursor along with its own lifecycle, so it is
        // not closed by hand here.
        startManagingCursor(m_peopleCursor);

		TextView TV = (TextView) findViewById(R.id.title);
		TV.setText("Edit Personal Data");

        edittextNickname = (EditText) findViewById(R.id.EditTextNickname);
        edittextHeightFeet = (EditText) findViewById(R.id.EditTextHeightFeet);
        edittextHeightInch = (EditText) findViewById(R.id.EditTextHeightInch);
        edittextStartWeight = (EditText) findViewById(R.id.EditTextStartWeight);
        edittextStartWeightLb = (EditText) findViewById(R.id.EditTextStartWtLb);
        edittextTargetWeight = (EditText) findViewById(R.id.EditTextTargetWeight);
        edittextTargetWeightLb = (EditText) findViewById(R.id.EditTextGoalWtLb);
        edittextTargetWeeks = (EditText) findViewById(R.id.EditTextTargetWeeks);
        edittextNotes = (EditText) findViewById(R.id.edittextpersonnote);
        m_weightunitslabelTV = (TextView) findViewById(R.id.weightunits);
        m_weightunitslblabelTV = (TextView) findViewById(R.id.lbunits);
        m_targetwtunitslabelTV = (TextView) findViewById(R.id.targetweightunits);
        m_targetwtunitslblabelTV = (TextView) findViewById(R.id.goallbunits);
        m_feetunitslabelTV = (TextView) findViewById(R.id.feetunits);
        m_inchunitslabelTV = (TextView) findViewById(R.id.inchunits);        
        m_identifier = (EditText) findViewById(R.id.identifier);
        Button button = (Button) findViewById(R.id.add_person_button);
        bmibutton = (Button) findViewById(R.id.BMIButton);
        share = (CheckBox) findViewById(R.id.sharecheck);
		// Must run before the labels below are set and before fillData, since both read the short
		// unit names and conversion factors it fills in. It relies on m_activity having been set
		// above.
		fillUnitsFromPref();
		m_feetunitslabelTV.setText(m_feetUnitsShort);
		m_weightunitslabelTV.setText(m_weightUnitsShort);
		m_targetwtunitslabelTV.setText(m_weightUnitsShort);
		// Stones need a second box for the remaining pounds next to each weight; other units use
		// one box.
		if(m_weightunit==PreferenceProvider.STONES) {
	        edittextTargetWeightLb.setVisibility(View.VISIBLE);
	        edittextStartWeightLb.setVisibility(View.VISIBLE);
	        m_weightunitslblabelTV.setVisibility(View.VISIBLE);
	        m_targetwtunitslblabelTV.setVisibility(View.VISIBLE);
	        edittextStartWeight.setHint("Stones");
	        edittextTargetWeight.setHint("Stones");
		} else {
	        edittextTargetWeightLb.setVisibility(View.GONE);
	        edittextStartWeightLb.setVisibility(View.GONE);
	        m_weightunitslblabelTV.setVisibility(View.GONE);
	        m_targetwtunitslblabelTV.setVisibility(View.GONE);
	        edittextStartWeight.setHint("Weight");
	        edittextTargetWeight.setHint("Weight");
		}	
		// Only the feet-and-inches unit uses the second height box; other units enter the whole
		// height in the first box.
		if(m_distanceunit==PreferenceProvider.FEET) {
	        m_inchunitslabelTV.setVisibility(View.VISIBLE);
	        edittextHeightInch.setVisibility(View.VISIBLE);
		} else {
	        m_inchunitslabelTV.setVisibility(View.GONE);
	        edittextHeightInch.setVisibility(View.GONE);
		}	
		// When sharing is not allowed, the check box and identifier box are hidden, so m_share
		// keeps the value loaded from the row.
		if(WeightRecord.ShareAllowed) {
			share.setVisibility(View.VISIBLE);
	        m_identifier.setVisibility(View.VISIBLE);
		} else {
			share.setVisibility(View.GONE);    
	        m_identifier.setVisibility(View.GONE);
		}
		// loadData must come first: fillData formats the fields it reads. loadData also replaces
		// m_distanceunit with the row's distance_units, so fillData and later height arithmetic
		// use the stored unit, while the label visibility above followed the preference.
		loadData(m_peopleCursor);
        fillData();

        edittextNickname.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Reading text cannot throw NumberFormatException, so this catch never
                        // fires; the nickname is read again in saveData anyway.
                        try {
                        	m_nickname = edittextNickname.getText().toString();
                        } catch (NumberFormatException e) {
                        }
                        // Returning true consumes the Enter key event so the view does not handle
                        // it further.
                        return true;
                    }
                    return false;
            }});

		edittextHeightFeet.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittextHeightFeet.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	try {
            		if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
            				(keyCode == KeyEvent.KEYCODE_ENTER)) {
    					// Both boxes are parsed before m_height is changed. If either fails to
    					// parse, m_height and the BMI keep their old values, but m_heightfeet may
    					// already hold the new feet value.
    					m_heightfeet = Double.parseDouble(edittextHeightFeet.getText().toString().trim());
            			m_heightinch = Double.parseDouble(edittextHeightInch.getText().toString().trim());
                		// Feet plus inches/12: 5 ft 6 in gives 5 + 6/12 = 5.5 feet. In other units
                		// the single entry is divided by the distance factor.
                		if(m_distanceunit==PreferenceProvider.FEET)
            				m_height = m_heightfeet+m_heightinch/12;
            			else
            				m_height = m_heightfeet/m_distanceunitsconv;
            			fillBMI();
    				} else
    					return false;
            	} catch (NumberFormatException e) {
            	}
            	// Any Enter press is reported as handled, even if parsing failed.
            	return true;
            }});

        // Runs on both gaining and losing focus, since hasFocus is not checked.
        edittextHeightFeet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The two boxes are parsed in separate try blocks so a valid feet value still
				// updates the height when the inch box is empty or unreadable.
				try {
					m_heightfeet = Double.parseDouble(edittextHeightFeet.getText().toString().trim());
					if(m_distanceunit==PreferenceProvider.FEET)
						m_height = m_heightfeet+m_heightinch/12;
					else
						m_height = m_heightfeet/m_distanceunitsconv;
					fillBMI();
				} catch (NumberFormatException e) {
				}
				try {
					m_heightinch = Double.parseDouble(edittextHeightInch.getText().toString().trim());
					if(m_distanceunit==PreferenceProvider.FEET)
						m_height = m_heightfeet+m_heightinch/12;
					else
						m_height = m_heightfeet/m_distanceunitsconv;
					fillBMI();
				} catch (NumberFormatException e) {
				}
			}
		});  

        // The key listener reparses the feet box first, then the inches. An inch value that fails
        // to parse keeps the previous inch value in the height.
        edittextHeightInch.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittextHeightInch.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
            		try {
						m_heightfeet = Double.parseDouble(edittextHeightFeet.getText().toString().trim());
						if(m_distanceunit==PreferenceProvider.FEET)
							m_height = m_heightfeet+m_heightinch/12;
						else
							m_height = m_heightfeet/m_distanceunitsconv;
						fillBMI();
					} catch (NumberFormatException e) {
					}
					try {
						m_heightinch = Double.parseDouble(edittextHeightInch.getText().toString().trim());
						if(m_distanceunit==PreferenceProvider.FEET)
							m_height = m_heightfeet+m_heightinch/12;
						else
							m_height = m_heightfeet/m_distanceunitsconv;
						fillBMI();
					} catch (NumberFormatException e) {
					}
				    return true;
                	}
            	return false;
            }});

        // Rejects 12 inches or more. Entering 13 shows the toast, sets the box to "0" and leaves
        // m_height at its previous value until the next valid edit.
        edittextHeightInch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					m_heightfeet = Double.parseDouble(edittextHeightFeet.getText().toString().trim());
					// Checks the inch value left by an earlier parse before this focus change
					// reads the box again below.
					if(m_heightinch>=12) {
                        Toast.makeText(EditPerson.this,
                        		"Error - inches must be less than 12.",
                                Toast.LENGTH_SHORT).show();  
                        m_heightinch = 0;
    					// %.0f of 0 writes "0" into the box, so the next parse reads zero inches.
    					edittextHeightInch.setText(String.format("%.0f", m_heightinch));
					} else {
						if(m_distanceunit==PreferenceProvider.FEET)
							m_height = m_heightfeet+m_heightinch/12;
						else
							m_height = m_heightfeet/m_distanceunitsconv;
						fillBMI();
					}
				} catch (NumberFormatException e) {
				}
				try {
					m_heightinch = Double.parseDouble(edittextHeightInch.getText().toString().trim());
					if(m_heightinch>=12) {
                        Toast.makeText(EditPerson.this,
                        		"Error - inches must be less than 12.",
                                Toast.LENGTH_SHORT).show();  
                        m_heightinch = 0;
    					edittextHeightInch.setText(String.format("%.0f", m_heightinch));
					} else {
						if(m_distanceunit==PreferenceProvider.FEET)
							m_height = m_heightfeet+m_heightinch/12;
						else
							m_height = m_heightfeet/m_distanceunitsconv;
						fillBMI();
					}
				} catch (NumberFormatException e) {
				}
			}
		});

        edittextStartWeight.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        try {
                        	m_startweight = m_startweight / m_weightunitsconv;
                        	fillBMI();
                        } catch (NumberFormatException e) {
                        }
                        return true;
                    }
            	return false;
            }});

        edittextStartWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					// In stones mode the weight is stones plus pounds/14: 10 st 7 lb gives 10 +
					// 7/14 = 10.5, which is then divided by the weight factor.
					m_startweight = Double.parseDouble(edittextStartWeight.getText().toString().trim());
					if(m_weightunit==PreferenceProvider.STONES) {
						double lbs = Double.parseDouble(edittextStartWeightLb.getText().toString().trim());
						m_startweight += lbs/14;
					}
        			m_startweight = m_startweight / m_weightunitsconv;
        			fillBMI();
				} catch (NumberFormatException e) {
				}
			}
		});  


        // Enter is consumed without any parsing; the goal weight is taken up by the focus listener
        // below or by saveData.
        edittextTargetWeight.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    	return true;
                    }
            	return false;
            }});

        edittextTargetWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					m_targetweight = Double.parseDouble(edittextTargetWeight.getText().toString().trim());
					if(m_weightunit==PreferenceProvider.STONES) {
						double lbs = Double.parseDouble(edittextTargetWeightLb.getText().toString().trim());
						m_targetweight += lbs/14;
					}
					// Converts the entered display value back to the stored unit in the same way
					// as the start weight.
					m_targetweight = m_targetweight / m_weightunitsconv;
					fillBMI();
				} catch (NumberFormatException e) {
				}
			}
		});  

        edittextTargetWeeks.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {            	
            	if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        try {
        	            	// If the text is not a number, m_targetweeks keeps its earlier value
        	            	// and CheckInput later judges that value.
        	            	m_targetweeks = Double.parseDouble(edittextTargetWeeks.getText().toString().trim());
                        } catch (NumberFormatException e) {
                        }
                        return true;
                    } 
            	return false;
            }});

        edittextNotes.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        try {
                        	m_notes = edittextNotes.getText().toString();
                        } catch (NumberFormatException e) {
                        }
                        return true;
                    }
            	return false;
            }});

        // Finds the same view as bmibutton; both open the BMI dialog, as the menu item does.
        Button BMIbutton = (Button) findViewById(R.id.BMIButton);
        BMIbutton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
			public void onClick(View v) {
				showDialog(DIALOG_BMI);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
			public void onClick(View v) {
            	// Checking the box records the identifier typed so far and opens the share dialog,
            	// whose buttons confirm or undo these flags. Unchecking marks the person as
            	// unshared, so a save removes the remote record if the person was shared when
            	// loaded.
            	if(share.isChecked()) {
            		// show dialog
            		m_pin = m_identifier.getText().toString();
            		m_share = true;
            		newly_shared = true;
            		unshared = false;
    				showDialog(DIALOG_SHARE);
            	} else {
            		m_share = false;
            		newly_shared = false;
            		unshared = true;
            	}
            }
        });

        m_identifier.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
            		try {
            			m_pin = m_identifier.getText().toString();
            		} catch (NumberFormatException e) {
            		}
            		return true;
            	}
            	return false;
            }});

        // Keeps m_pin in step with the box on every focus change, so the share dialog sees the
        // latest identifier.
        m_identifier.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					m_pin = m_identifier.getText().toString();
				} catch (NumberFormatException e) {
				}
			}
		});  

        button.setText("Update Personal Data");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			// The screen stays open when validation or saving fails; saveData has already
    			// shown the reason in a toast.
    			if(saveData())
    				finish();
            }
        });
    }

    /**
     * Parses every box again instead of trusting the listeners, so values typed without Enter or a
     * focus change are still saved. A box that fails to parse leaves its field at the last good
     * value. It returns false when validation fails or when the local update or remote export
     * reports failure.
     */
    private boolean saveData() {
    	boolean success = true;
        try {
        	m_heightfeet = Double.parseDouble(edittextHeightFeet.getText().toString().trim());
        } catch (NumberFormatException e) {
        }
        try {
        	m_heightinch = Double.parseDouble(edittextHeightInch.getText().toString().trim());
        } catch (NumberFormatException e) {
        }
        try {
        	m_targetweeks = Double.parseDouble(edittextTargetWeeks.getText().toString().trim());
        } catch (NumberFormatException e) {
        }
        try {
        	m_startweight = Double.parseDouble(edittextStartWeight.getText().toString().trim());
        	if(m_weightunit==PreferenceProvider.STONES) {
        		// The pounds part comes from Calcs.pounds instead of a direct parse; as in the
        		// focus listener, stones + pounds/14 is then divided by the weight factor.
        		double lbs = Calcs.pounds(edittextStartWeightLb);
        		m_startweight += lbs/14;
        	}
            m_startweight = m_startweight / m_weightunitsconv;
        } catch (NumberFormatException e) {
        }
        try {
        	m_targetweight = Double.parseDouble(edittextTargetWeight.getText().toString().trim());
        	if(m_weightunit==PreferenceProvider.STONES) {
        		double lbs = Calcs.pounds(edittextTargetWeightLb);
        		m_targetweight += lbs/14;
        	}
        	m_targetweight = m_targetweight / m_weightunitsconv;
        } catch (NumberFormatException e) {
        }
        try {
        	m_nickname = edittextNickname.getText().toString();
        } catch (NumberFormatException e) {
        }
        try {
        	m_pin = m_identifier.getText().toString();
        } catch (NumberFormatException e) {
        }
        try {
        	m_notes = edittextNotes.getText().toString();
        } catch (NumberFormatException e) {
        }
        // Sets the stored flag from the current check state just before it is written below.
        if(m_share)
        	m_shared = 1;
         else
        	m_shared = 0;
  
		// Uses the same height rule as the listeners: feet + inches/12, or the single entry
		// divided by the distance factor.
		if(m_distanceunit==PreferenceProvider.FEET)
			m_height = m_heightfeet+m_heightinch/12;
		else
			m_height = m_heightfeet/m_distanceunitsconv;
        
		// Nothing is written unless every check passes; CheckInput shows the first failure it
		// finds.
		if(CheckInput()) {
			m_personData = new ContentValues(); 
			m_personData.put("nickname", m_nickname);
			m_personData.put("pin", m_pin);
			m_personData.put("height", m_height);
			// last_weight, start_date and sync_date are not editable here; they pass through
			// unchanged from loadData.
			m_personData.put("last_weight", m_lastweight);
			m_personData.put("start_date", m_startdate);
			m_personData.put("start_weight", m_startweight);
			m_personData.put("distance_units", m_distanceunit);
			m_personData.put("note", m_notes);
			m_personData.put("target_weeks", m_targetweeks);
			m_personData.put("target_weight", m_targetweight);
			m_personData.put("weight_units", m_shared);
			m_personData.put("sync_date", m_sync_date);
			// The local update happens before any remote step, so the row is already changed even
			// if the export below fails and "Save Failed" is shown.
			if (!mDbHelper.updatePerson(m_peopleId, m_personData)) {
				success = false;
			}
			// update person in server if shared
			new Person(m_personData);
    		Long person = m_peopleId;
    		// The same timestamp is passed to whichever remote call runs below.
    		long sync_date = System.currentTimeMillis();
    		if(m_share && WeightRecord.ShareAllowed) {
    			// A newly shared person is exported as a new remote record. An export result of -1
    			// or any exception marks the save as failed.
    			if(newly_shared) {
		    		Long export = 0L;
					try {
						export = mDbHelper.exportPerson(this, person, sync_date);
						if (export == -1)
							success = false;
					} catch (Exception e) { success = false; };
    			} else {
    				 mDbHelper.modifyPerson(this, person, sync_date);
    			}
    		} else {
    			// The remote record is removed under the identifier it was stored with, not any
    			// new one typed in the box.
    			if(unshared && m_storedShare) {
    				// delete record in server if unshared
    				mDbHelper.deletePerson(this, m_storedPin);
    			}
    		}
    		if (success) {
    			Toast.makeText(this, "Personal Data Updated", Toast.LENGTH_SHORT).show();
				Intent i = new Intent();
				// The caller receives the edited row id with RESULT_OK; on failure it gets
				// RESULT_CANCELED with no id.
				i.putExtra("_id", m_peopleId);
				setResult(RESULT_OK, i);
    		} else {
    			Toast.makeText(this, "Save Failed", Toast.LENGTH_SHORT).show();
    			Intent i = new Intent();
				setResult(RESULT_CANCELED, i);
    		}
		} else {
			success = false;
		}
    	return success;
    }
    
    /**
     * Checks in a fixed order and stops at the first failure, so one save shows at most one error
     * toast. Height, weeks to goal, start weight and goal weight must each be above zero, and
     * sharing also needs a unique, non-empty identifier.
     */
    private boolean CheckInput() {
    	boolean inputOK = true;
        if(m_height <= 0) {
            Toast.makeText(this, "ERROR: Height must be greater than 0",
                    Toast.LENGTH_SHORT).show(); 
            inputOK = false;
        } else if (m_targetweeks <= 0) {
            Toast.makeText(this, "ERROR: Weeks to Goal must be greater than 0",
                    Toast.LENGTH_SHORT).show(); 
            inputOK = false;
        } else if(m_startweight <= 0) {
            Toast.makeText(this, "ERROR: Starting Weight must be greater than 0",
                    Toast.LENGTH_SHORT).show(); 
            inputOK = false;
        } else if(m_targetweight <= 0) {
            Toast.makeText(this, "ERROR: Goal Weight must be greater than 0",
                    Toast.LENGTH_SHORT).show(); 
            inputOK = false;
        } else if(m_share) {
            if(m_pin == null || m_pin.length() == 0) {
                Toast.makeText(this, "ERROR: To share weight records, a unique identifier must be input.",
                        Toast.LENGTH_SHORT).show(); 
                inputOK = false;
            } else if(!CheckUniquePIN(m_pin)) {
            	// A person loaded as shared with identifier "abc" and saved again with "abc" is
            	// allowed through, even though the server reports "abc" as taken.
            	if(!newly_shared && m_storedShare && m_pin.equals(m_storedPin)) {
            		inputOK = true; // already shared under this identifier, so the identifier on the server is its own
            	} else {
            		inputOK = false;
                    Toast.makeText(this, "ERROR: This identifier has already been used, select another.",
                            Toast.LENGTH_SHORT).show();
            	}
            }
        }
    	return inputOK;
    }

    /**
     * Returns the inverse of sharedPersonExists, so a lookup that gets no answer also counts as
     * not unique.
     */
    private boolean CheckUniquePIN(String pin) {
    	boolean unique = true;
		if(sharedPersonExists(pin))
			unique = false;
		return unique;
    }

	/**
	 * Asks the remote service whether a shared person already uses the given identifier.
	 * task.get() waits on the calling thread for the background task to finish, so the screen
	 * waits for the response.
	 */
	private boolean sharedPersonExists(String pin) {
    	String urlstring = "";
		boolean exists = false;
		AsyncTask<String, Integer, String> task;
		String result = "";

		String encodedpin = "";
		try {
			// UTF-8 is supported on every Java platform, so the encoded identifier is normally
			// set; encoding keeps spaces and symbols valid in a query string.
			encodedpin = URLEncoder.encode(pin, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The encoded identifier is sent as the pin query parameter.
		urlstring = "http://www.weightshare.example/db/getPersonPIN.php?pin=" + encodedpin;

		task = mDbHelper.new UploadWeightTask().execute(urlstring);
		try {
			// If the wait is interrupted or the task throws, result stays empty.
			result = task.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}
		// A '[' after the first character means the identifier is taken. An empty result also
		// counts as taken, so a failed lookup never lets a duplicate through. A '[' at position 0,
		// or none at all in non-empty text, counts as free.
		int index = result.indexOf("[");
		if (index > 0 || result.length() == 0) {
			exists = true; // person exists, or no answer: the check did not run
		} else {
			exists = false; // pin is unique
		}
		return exists;
	}

    /**
     * Writes the loaded fields into the boxes, converting to display units. Locale.US keeps '.' as
     * the decimal mark, so Double.parseDouble can read the text back on save.
     */
    private void fillData() {
    	edittextNickname.setText(m_nickname);
    	if(m_weightunit==PreferenceProvider.STONES) {
    		// A shown weight of 10.5 stones splits into "10" in the stones box and (10.5 - 10) ×
    		// 14 = "7.0" in the pounds box.
    		double dbl = m_startweight*m_weightunitsconv;
    		double stones = Math.floor(dbl);
    		double pounds = ((dbl-stones)*14);
        	edittextStartWeight.setText(String.format(Locale.US, "%.0f", stones));
        	edittextStartWeightLb.setText(String.format(Locale.US, "%.1f", pounds));
    		dbl = m_targetweight*m_weightunitsconv;
    		stones = Math.floor(dbl);
    		pounds = ((dbl-stones)*14);
        	edittextTargetWeight.setText(String.format(Locale.US, "%.0f", stones));
        	edittextTargetWeightLb.setText(String.format(Locale.US, "%.1f", pounds));
    	} else {
        	edittextStartWeight.setText(String.format(Locale.US, "%.1f", m_startweight*m_weightunitsconv));
        	edittextTargetWeight.setText(String.format(Locale.US, "%.1f", m_targetweight*m_weightunitsconv));
    	}
    	if(m_distanceunit==PreferenceProvider.FEET) {
        	// A stored height of 5.75 feet is shown as "5" feet and (5.75 - 5) × 12 = "9.0"
        	// inches.
        	edittextHeightFeet.setText(String.format(Locale.US, "%.0f", Math.floor(m_height)));
        	edittextHeightInch.setVisibility(View.VISIBLE);
        	edittextHeightInch.setText(String.format(Locale.US, "%.1f", (m_height-Math.floor(m_height))*12 ));
    	} else {
    		// Non-feet units show the whole height in the first box, converted with the distance
    		// factor.
    		double dbl = m_height*m_distanceunitsconv;
        	edittextHeightFeet.setText(String.format(Locale.US, "%.1f", dbl));
        	edittextHeightInch.setVisibility(View.GONE);
    	}
    	m_identifier.setText(m_pin);
        edittextTargetWeeks.setText(String.format(Locale.US, "%.1f", m_targetweeks));
    	fillBMI();
    	share.setChecked(m_share);
    	edittextNotes.setText(m_notes);
    }
        
    /**
     * Uses the last recorded weight, not the start or goal weight boxes, so editing weights does
     * not change this value. With height in feet, height² × 144 is inches², so this is 703 ×
     * pounds / inches²: 150 and 5.5 feet give 150 / 30.25 × 703 / 144 ≈ 24.2. A height of 0 gives
     * Infinity or NaN rather than an exception.
     */
    private void fillBMI() {
    	double bmi = (m_lastweight/(m_height*m_height)*703/144);
   		bmibutton.setText(String.format("%.1f", bmi));
    }
    
    private void loadData(Cursor c) {
    	// With no matching row every field keeps its default (zeros and empty strings), and the
    	// later height and weight checks stop a save.
    	if (c.getCount() > 0) {
    		c.moveToFirst();

            m_nickname = c.getString(c.getColumnIndex("nickname"));
            m_pin = c.getString(c.getColumnIndex("pin"));
            m_distanceunit = c.getInt(c.getColumnIndex("distance_units"));
            m_height = c.getDouble(c.getColumnIndex("height"));
            m_lastweight = c.getDouble(c.getColumnIndex("last_weight"));
            m_notes = c.getString(c.getColumnIndex("note")).trim();
            m_startdate  = c.getLong(c.getColumnIndex("start_date"));
            m_startweight = c.getDouble(c.getColumnIndex("start_weight"));
            m_targetweeks = c.getDouble(c.getColumnIndex("target_weeks"));
            m_targetweight = c.getDouble(c.getColumnIndex("target_weight"));
            m_shared = c.getInt(c.getColumnIndex("weight_units"));
            m_sync_date  = c.getLong(c.getColumnIndex("sync_date"));
    		// Maps the stored integer to the boolean used by the check box and by saveData.
    		if(m_shared == 1)
    			m_share = true;
    		else
    			m_share = false;
    		// Snapshot of the share state as loaded; CheckInput and saveData compare against it to
    		// tell an existing share from a new one.
    		m_storedPin = m_pin;
    		m_storedShare = m_share;
    	}
    }

    private void fillUnitsFromPref() {
    	m_pref = PreferenceProvider.getInstance(this);
		// The saved preference index selects the same position in three parallel arrays: short
		// label, unit code and conversion factor. It defaults to 0.
		int index = m_pref.getInt("weight_preference", 0);
		// A negative index skips the lookup, leaving the unit code at 0, the label null and the
		// factor 0.
		if (index >= 0) {
			m_weightUnitsShort = (m_activity.getResources()
					.getStringArray(R.array.weight_short))[index];
			String s = (m_activity.getResources()
					.getStringArray(R.array.weight_values))[index];
			m_weightunit = Integer.parseInt(s);
			String conv = (m_activity.getResources()
					.getStringArray(R.array.weight_conversion))[index];
			m_weightunitsconv = Double.parseDouble(conv);
			}
		// Distance units follow the same three-array pattern as the weight units above.
		index = m_pref.getInt("distance_preference", 0);
		if (index >= 0) {
			m_feetUnitsShort = (m_activity.getResources()
					.getStringArray(R.array.distance_short))[index];
			String s = (m_activity.getResources()
					.getStringArray(R.array.distance_values))[index];
			m_distanceunit = Integer.parseInt(s);
			String conv = (m_activity.getResources()
					.getStringArray(R.array.distance_conversion))[index];
			m_distanceunitsconv = Double.parseDouble(conv);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Adds one menu entry, which opens the same BMI dialog as the BMI button.
		menu.add(0, BMI_ID, 0, R.string.menu_bmi)
		.setIcon(android.R.drawable.ic_dialog_info);

		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the BMI entry is handled here; every other item goes to the default handling.
		switch (item.getItemId()) {
			case BMI_ID:
				showDialog(DIALOG_BMI);
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) { 
        case DIALOG_BMI:
        	// Solves the BMI formula for weight, weight = BMI × height² × 144 / 703, then converts
        	// to display units. For 5.5 feet and BMI 18.5 this is 18.5 × 30.25 × 144 / 703 ≈ 115
        	// before the factor.
        	double underweight = 18.5*m_height*m_height/703*144*m_weightunitsconv;
        	double normalweight = 24.9*m_height*m_height/703*144*m_weightunitsconv;
        	double overweight = 29.9*m_height*m_height/703*144*m_weightunitsconv;
        	double obese = 30.0*m_height*m_height/703*144*m_weightunitsconv;

        	TextView myTV = new TextView(this);
        	
        	myTV.setText(
        			"BMI is Body Mass Index\n" +
           			"It is a measure of weight with respect to height\n\n" +
       				"The US government defines the following categories:\n\n" +
       				" CATEGORY        BMI RANGE       WEIGHT(" + m_weightUnitsShort + ")\n" +
       				"-Underweight....Below 18.5" + "        Below " + String.format("%.0f", underweight) + "\n" +
       				"-Normal.............18.5 - 24.9" + "         " + String.format("%.0f", underweight) + " - " + String.format("%.0f", normalweight) + "\n" +
       				"-Overweight.......25.0 - 29.9" + "         " + String.format("%.0f", normalweight) + " - " + String.format("%.0f", overweight) + "\n" +
       				"-Obese...................30.0 +" + "                " + String.format("%.0f", obese) + " +" + "\n\n" +
       				"For health risks in each category, click on:" + " http://www.nhlbi.nih.gov/health/public/heart/obesity/lose_wt/risk.htm\n");
        	myTV.setPadding(15, 15, 15, 15);
		    myTV.setTextColor(Color.WHITE);
		    myTV.setTextSize(14);

        	// Makes the web address in the text clickable.
        	Linkify.addLinks(myTV, Linkify.WEB_URLS);
        	dialog = new AlertDialog.Builder(this)
        	.setIcon(R.drawable.icon)
        	.setTitle("BMI Description")
            .setView(myTV)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            	// No action is needed; pressing the button closes the dialog.
            	public void onClick(DialogInterface dialog, int whichButton) {
            	}
            })
            .create();
            break;
        case DIALOG_SHARE:
        	final TextView myShareTV = new TextView(this);
        	// The text sits in a linear layout inside a scroll view so that long sharing text can
        	// scroll within the dialog.
        	ScrollView sv = new ScrollView(this);
        	LinearLayout la = new LinearLayout(EditPerson.this);
        	LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	la.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        	sv.setLayoutParams(p);
        	sv.setVerticalScrollBarEnabled(true);
        	
        	myShareTV.setLayoutParams(p);
        	myShareTV.setText(R.string.share_text);
        	
        	myShareTV.setPadding(15, 15, 15, 15);
        	myShareTV.setTextColor(Color.WHITE);
        	myShareTV.setTextSize(14);
    		myShareTV.setVerticalFadingEdgeEnabled(true);

    		la.addView(myShareTV);
    		sv.addView(la);

        	dialog = new AlertDialog.Builder(this)
        	.setIcon(R.drawable.icon)
        	.setTitle(R.string.sharing_title)
            .setView(sv)
            .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int whichButton) {
            		// Sharing goes ahead only with a non-empty identifier; otherwise the flags and
            		// the check box are reset and an error is shown.
            		if(m_pin!=null) {
            			if(m_pin.length()>0) {
                    		m_share = true;
                    		newly_shared = true;
                    		unshared = false;
                    		share.setChecked(true);
                			// The save runs the uniqueness check and the remote export. The
                			// invitation is sent and the screen closed only after it succeeds; on
                			// failure the dialog closes but the screen stays open with the box
                			// still checked.
                			if(saveData()) {
                				// send email, once the share is stored
                				WeightShare.emailInvitation(m_activity, m_pin, m_nickname);
                				finish();
                			}
                		} else {
                    		m_share = false;
                    		newly_shared = false;
                    		unshared = true;
                    		share.setChecked(false);
                            Toast.makeText(EditPerson.this,
                            		"ERROR: To share weight records, a unique identifier must be input",
                                    Toast.LENGTH_SHORT).show();  
                		}
                	} else {
                		m_share = false;
                		newly_shared = false;
                		unshared = true;
                		share.setChecked(false);
                        Toast.makeText(EditPerson.this,
                        		"ERROR: To share weight records, a unique identifier must be input",
                                Toast.LENGTH_SHORT).show();  
            		}
            	}
            })
            .setNegativeButton(R.string.dont_share, new DialogInterface.OnClickListener() {
                // Declining undoes what checking the box set, so a later save treats the person as
                // not shared.
                public void onClick(DialogInterface d, int whichButton) {
                	m_share = false;
            		newly_shared = false;
            		unshared = true;
            		share.setChecked(false);
            	}
            })
            .create();
            break;
        }
        return dialog;
    }
}
