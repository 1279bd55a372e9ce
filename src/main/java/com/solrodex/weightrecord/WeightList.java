/*
 * Shows one person's weight records as a list and lets the user switch person, open a record for
 * editing or delete it. onCreate reads the person's row id from the launching intent's "_id" extra
 * and opens the database adapter. fillData then binds that person's weight rows, and
 * fillPersonSpinnerData builds a person selector whose choice reloads the list. m_peopleId is the
 * shared state: the spinner, the delete handler and returned results all update it, and back
 * navigation hands it to the caller as "_id" with RESULT_OK. A view binder formats each row's
 * date, weight and note from stored preferences.
 */
package com.solrodex.weightrecord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class WeightList extends ListActivity {

	private Cursor mWeightCursor;
	private Spinner m_peoplespinner;
	private Context m_activity;
	private PreferenceProvider m_pref;
	private ListView m_listView;
	private double m_weight = 0;
	private long m_weightId = -1;
	private Long mRowId;
	private WtDbAdapter mDbHelper;
	private Calcs m_calc;
	private TextView m_weightTV;
	/**
	 * Person whose weights are listed; -1 means none has been chosen, and onCreate closes the
	 * activity if it is still -1 after reading the extras.
	 */
	private long m_peopleId = -1;
	private TextView m_weightUnitsTV;
	private Cursor m_peoplecursor;
	private SimpleCursorAdapter m_peopleadapter;
	private double m_weightunitsconv = 0.0;
	private String m_weightUnitsShort;

	private static final int ACTIVITY_PICK = 1;
	private static final int DIALOG_HELP = 0;
	private static final int DIALOG_WARN_DELETE_WEIGHT = 1;
	private static final int DIALOG_NO_PEOPLE = 2;
	
	private static final int HELP_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	
	/**
	 * Request code for EditWeight launches; onActivityResult handles it alongside ACTIVITY_PICK.
	 */
	private static final int WEIGHT_MODIFIED = 5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weight_list);
		m_listView = (ListView)this.findViewById(android.R.id.list);
		m_activity = this;
		m_weightTV = (TextView)this.findViewById(R.id.text3);
		m_pref = PreferenceProvider.getInstance(this);

		mRowId = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getLong returns 0 when the key is absent, so any extras bundle sets a person
			// id, 0 rather than -1, if "_id" is missing.
			mRowId = extras.getLong("_id");
			m_peopleId = mRowId;
		}

		mDbHelper = new WtDbAdapter(this);
    	try {
    		mDbHelper.open();
    	} catch (SQLException e) {
    		Toast.makeText(this, "SQLException " + e, Toast.LENGTH_SHORT).show();
    	}

		m_calc = new Calcs(this);

		// Without an "_id" extra there is no person to list, so the activity returns RESULT_CANCELED
		// and closes before any data is loaded.
		if (m_peopleId == -1) {
			Toast.makeText(this, "No personal data defined ", Toast.LENGTH_SHORT).show();

			Intent i = new Intent();
			this.setResult(RESULT_CANCELED, i);
			this.finish();
		} else {
			// Get all weight rows for the person
			fillData();
			fillPersonSpinnerData();
			fillUnits();

			registerForContextMenu(getListView());
		}
	}	

	@Override
    public void onBackPressed() {
    	// Returning the current person lets the caller follow a change made with the spinner.
    	Intent i = new Intent();
    	i.putExtra("_id", m_peopleId);
    	setResult(RESULT_OK, i);
    	this.finish();
    }

	/**
	 * When no person is set, the person_id of the first weight row in the whole table is used. It
	 * then queries that person's weights and either installs a fresh adapter or clears the list.
	 */
	private void fillData() {
	        // Get all weight info
			if (m_peopleId == -1) {
				Cursor c = mDbHelper.fetchAllWeightsAll();
		        startManagingCursor(c);
		        if (c.getCount() > 0) {
		        	c.moveToFirst();
		    		int index = c.getColumnIndex("person_id");
		    		if (index >= -1)
		    			m_peopleId = c.getLong(index);
		        }
			}
			mWeightCursor = mDbHelper.getWeightsForPerson(m_peopleId, 0);
	        startManagingCursor(mWeightCursor);

	        // A person without weights gets an empty list, not the previous person's rows.
	        if (mWeightCursor.getCount() > 0) {
		        // Columns map by position: datetime to text1, weight to text2, note to text3; the
		        // binder produces the text for each.
		        String[] from = new String[] { "datetime", "weight", "note" };
		        int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3 };
		        
		        // Now create a cursor adapter and set it to display using our row
		        SimpleCursorAdapter weightadapt =
		            new SimpleCursorAdapter(this, R.layout.weight_row, mWeightCursor, from, to);
		        // Without the binder the adapter would show raw epoch milliseconds and unconverted
		        // stored weights.
		        weightadapt.setViewBinder(m_viewBinder);
		        setListAdapter(weightadapt);
	        } else {
	        	setListAdapter(null);
	        }
	}

	/**
	 * Builds the person selector from every person row and selects the current person; when there
	 * are no people the spinner gets no adapter or listener.
	 */
	private void fillPersonSpinnerData() {
		// Get the people for the spinner
        m_peoplecursor = mDbHelper.fetchAllPeopleAll();
        startManagingCursor(m_peoplecursor);

        if (m_peoplecursor.getCount() > 0) {
	        // Add a row for each person
	        String[] from = new String[] { "nickname" };
	        int[] to = new int[] { android.R.id.text1 };
	        
	        // Now create a cursor adapter and set it as the spinner's data source
	        m_peopleadapter =
	            new SimpleCursorAdapter(this, R.layout.custom_simple_spinner, m_peoplecursor, from, to);
	        m_peoplespinner = (Spinner) findViewById(R.id.Spinner01);
	    	m_peopleadapter.setDropDownViewResource(R.layout.custom_simple_spinner_item);
	        m_peoplespinner.setAdapter(m_peopleadapter);
	        // The position of m_peopleId in the adapter comes from Person.getPosition, so the
	        // spinner opens on the person whose weights are shown.
	        m_peoplespinner.setSelection(Person.getPosition(m_peopleadapter, m_peopleId));
	
	        m_peoplespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        		// SimpleCursorAdapter reports each row's _id column as its id, so the chosen
	        		// id is a person row id; fillData then reloads the list for that person.
	        		m_peopleId = id;
	        		m_peoplespinner.setSelection(Person.getPosition(m_peopleadapter, m_peopleId));
	        		fillData();
	        	}
	
				public void onNothingSelected(AdapterView<?> parent) {}
	        });
        }
	}

	private void fillUnits() {
	}

	//Menu Section
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // The help entry is the only options item; onMenuItemSelected opens DIALOG_HELP for it.
	    menu.add(0, HELP_ID, 0, R.string.menu_help)
	        .setIcon(android.R.drawable.ic_menu_help);
	    return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch(item.getItemId()) {
	    case HELP_ID:
	        showDialog(DIALOG_HELP);
	        return true;
	    }    	
	    return super.onMenuItemSelected(featureId, item);
	}

	// Dialog Section
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    AlertDialog.Builder builder;
	    Context mContext = this;
	
	    switch(id) {
	    case DIALOG_HELP:
	    	// The help text is built in code and placed in a padded white TextView used as the
	    	// dialog body.
	    	TextView myTV = new TextView(this);
	        myTV.setText("The list view of the weights show" +
	        		"the date and time of the weigh in, the weight and the note.\n\n" +		
	            "To Add a new weight: go back to the main screen, enter new data, " +
	            "and press save.\n\n" +
	            "To Open a weight: Tap a weight record.\n\n" +
	            "To Delete a weight: Long press a weight.\n\n");
	        myTV.setPadding(15, 15, 15, 15);
	        myTV.setTextColor(Color.WHITE);
	        myTV.setTextSize(14);
	
	    	builder = new AlertDialog.Builder(mContext)
	    	.setIcon(R.drawable.icon)
	    	.setTitle(getString(R.string.app_name)+" List View Help")
	    	.setView(myTV)
	    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
	    	dialog = builder.create();
	        break;
	
	    default:
	        // Ids other than DIALOG_HELP get no dialog.
	        dialog = null;
	    }
	
	    return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
			if (intent != null) {
		    	Bundle bundle = intent.getExtras();
				// A missing intent or RESULT_CANCELED leaves m_peopleId untouched. Both request
				// codes copy the returned "_id" into m_peopleId, which onBackPressed later passes
				// back.
				if (resultCode != RESULT_CANCELED) {
					Long rowID;
					switch(requestCode) {
						case ACTIVITY_PICK:			        
						    rowID = bundle.getLong("_id");
						    if (rowID != null) 
						    	m_peopleId = rowID;
							break;
						case WEIGHT_MODIFIED:
							rowID = bundle.getLong("_id");
						    if (rowID != null) 
						    	m_peopleId = rowID;
							break;
					}
				}
			} 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // Long-pressing a weight row offers a single Delete item.
	    menu.add(0, DELETE_ID, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
            case DELETE_ID:
	    	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        	// The row is read before deleting so its owning person is known; the list is then
	        	// reloaded for that person. If no row matches, the event goes to the superclass.
	        	Cursor c = mDbHelper.fetchWeight(info.id);
				startManagingCursor(c);
	        	
				if (c.getCount() > 0) {
		    		int index = c.getColumnIndex("person_id");
		    		m_peopleId = c.getLong(index);
	
		        	mDbHelper.deleteWeight(info.id);
			    	fillData();
		            return true;
				}
	    }   	
	    return super.onContextItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    // The cursor is moved to the tapped row, and EditWeight receives the row id as "_id" under
	    // WEIGHT_MODIFIED, so its result arrives in onActivityResult.
	    mWeightCursor.moveToPosition(position);
	    Intent i = new Intent(this, EditWeight.class);
	    i.putExtra("_id", id);
        try {
        	startActivityForResult(i, WEIGHT_MODIFIED);
       	} catch (ActivityNotFoundException e) {
       		Toast.makeText(this, "Activity not found", Toast.LENGTH_SHORT).show();
       	}
	}

	/**
	 * Formats each bound column by comparing its index with the datetime, weight and note indices.
	 * It returns false only for a null view; any other column gets null text.
	 */
	private SimpleCursorAdapter.ViewBinder m_viewBinder =
	new SimpleCursorAdapter.ViewBinder() {
	        public boolean setViewValue(View view, Cursor cursor,
				int columnIndex) {
			
			String displayText = null;
			TextView tv = (TextView)view;
			if(tv == null)
				return false;
			
			if ( columnIndex == cursor.
					getColumnIndex("datetime") ) {
	        	Long inttime = cursor.getLong(columnIndex);
	        	// The date pattern is the date_string entry at the stored date_preference index,
	        	// followed by " h:mmaa". For example, a time of 2:05 in the afternoon renders its
	        	// time part as "2:05PM".
	        	int index = m_pref.getInt("date_preference", 0);
	        	String s = m_activity.getResources().getStringArray(R.array.date_string)[index];
	        	CharSequence dateform = s+" h:mmaa";
	        	displayText = (String) DateFormat.format(dateform, inttime);
			} else if ( columnIndex == cursor.
					getColumnIndex("weight") ) {
				double weight = cursor.getDouble(columnIndex);
	    		// Unit label, conversion factor and display mode all come from parallel resource
	    		// arrays indexed by the same weight_preference value.
	    		int index = m_pref.getInt("weight_preference", 0);
	    		String weightunits = m_activity.getResources().getStringArray(R.array.weight_short)[index];
	    		String s = m_activity.getResources().getStringArray(R.array.weight_conversion)[index];
	    		double weightunitsconv = Double.parseDouble(s);
	    		int weight_values = Integer.parseInt(m_activity.getResources().getStringArray(R.array.weight_values)[index]);
	    		if (weight_values == PreferenceProvider.STONES) {
	    			double sw, sp; //Stones and pounds
	    			// The stored weight times the factor gives the displayed amount. In stones
	    			// mode the whole part is stones and the fraction times 14 is pounds, so 11.5
	    			// shows as "11 <unit> 7.0 pounds".
	    			double cw = weight*weightunitsconv;
	    			sw = Math.floor(cw);
	    			sp = (cw-sw)*14;
	    			
	    			displayText = String.format("%.0f", sw) + " " + weightunits + " " + String.format("%.1f", sp) + " pounds";
	    		} else {
	    			// Other units show one decimal; a converted 80.04 shows as "80.0" followed by
	    			// the short unit name.
	    			double cw = weight*weightunitsconv;
		            displayText = String.format("%.1f", cw) + " " + weightunits;
	    		}
			} else if ( columnIndex == cursor.
					getColumnIndex("note") ) {
				// Notes are shown as stored.
				displayText = cursor.getString(columnIndex);
			}
			
			tv.setText(displayText);
			return true;
	        }
	};
}
