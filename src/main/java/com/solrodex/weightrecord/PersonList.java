/*
 * Lists every stored person in a ListActivity through a SimpleCursorAdapter over
 * WtDbAdapter.fetchAllPeopleAll(), with a ViewBinder that formats each column using the user's
 * unit and date preferences. Tapping a row opens EditPerson, and the add button or menu item opens
 * NewPerson. The long-press menu deletes a person and their weight rows after a Yes/No dialog,
 * then re-queries the list. The id of the last person opened or saved is kept in m_peopleId and
 * handed back to the caller on the back key. The database helper is opened in onCreate and closed
 * in onDestroy.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class PersonList extends ListActivity {
	private static final int DIALOG_HELP = 0;
	private static final int DIALOG_WARN_DELETE = 1;
	/**
	 * Menu item ids offset from Menu.FIRST; onMenuItemSelected and onContextItemSelected dispatch
	 * on these values.
	 */
	private static final int HELP_ID = Menu.FIRST + 0;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int NEW_PERSON_ID = Menu.FIRST + 2;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult acts on PERSON_CREATED and
	 * PERSON_MODIFIED.
	 */
	private static final int PERSON_SELECTED = 0;
	private static final int PERSON_CREATED = 2;
	private static final int PERSON_MODIFIED = 3;
	
	private WtDbAdapter mDbHelper;
    private Cursor mPeopleCursor;
	private Long mRowId;
	private Context m_activity;
	private TextView m_avempglabelTV; 
	private PreferenceProvider m_pref;
    private String m_datePref = null;
    
    /**
     * Id of the person last opened, created or edited; -1 means none, in which case onBackPressed
     * returns no _ID extra.
     */
    private long m_peopleId = -1;

 	/**
 	 * Formats each bound column into the row's TextView. Returning true tells the adapter the view
 	 * is handled, so a column without a matching branch here would be shown with null text.
 	 */
 	private SimpleCursorAdapter.ViewBinder m_viewBinder = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            String text = null;
            TextView textview = (TextView) view;
            if (textview == null) {
                return false;
            }
            
        	if (columnIndex == cursor.getColumnIndex(Person.START_WEIGHT)) {
        		double startwt = cursor.getDouble(columnIndex);

        		// The weight preference is one index into parallel resource arrays: short label,
        		// conversion factor and unit code are all read at that index, so the arrays must
        		// keep the same length and order.
        		int index = m_pref.getInt( "weight_preference", 0);
            	String weightUnitsShort = m_activity.getResources().getStringArray(R.array.weight_short)[index];
            	String weightUnitConv = m_activity.getResources().getStringArray(R.array.weight_conversion)[index];
            	double weightunitsconv = Double.parseDouble(weightUnitConv);
                int weightunits = Integer.parseInt(m_activity.getResources().getStringArray(R.array.weight_values)[index]);
                
            	// For stones, the whole part of the converted value is printed as the unit and the
            	// fraction times 14 as pounds; for example, 12.5 prints 12 and then 7.0 lb.
            	if (weightunits == PreferenceProvider.STONES) {
            		double startWt = startwt*weightunitsconv;
            		double flr = Math.floor(startWt);
            		double rem = 14.0 * (startWt-flr);
            		
            		text = "Start Weight: " +
        			String.format("%.0f", flr) + " " +
        			weightUnitsShort + " " +
        			String.format("%.1f", rem) + " lb";
            	}
            	else {
            		double wt = startwt*weightunitsconv;
            		text = "Start Weight: " + String.format("%.1f", wt) + " " + weightUnitsShort; 
            	}
        	} else if (columnIndex == cursor.getColumnIndex(Person.TARGET_WEEKS)) {

        		// Reads START_DATE from the same row, which works because fillData's projection
        		// includes that column.
        		int startdateidx = cursor.getColumnIndex(Person.START_DATE);
        		Long startdate = cursor.getLong(startdateidx);

        		// Adds the weeks as 7·24·60·60·1000 = 604,800,000 ms each, so 10 weeks adds
        		// 6,048,000,000 ms; the product stays in long because getLong returns a long.
        		Long targetdate = startdate + cursor.getLong(columnIndex)*7*24*60*60*1000;

                // m_datePref is assigned in onCreate after fillData, so this relies on rows being
                // bound only once the list lays out.
                text = "Goal Date: " + DateFormat.format(m_datePref, targetdate);

        	} else if (columnIndex == cursor.getColumnIndex(Person.NICKNAME)) {	
                text = cursor.getString(columnIndex);
        	} else if (columnIndex == cursor.getColumnIndex(Person.START_DATE)) {
        		Long startdate = cursor.getLong(columnIndex);

                text = "Start Date: " + DateFormat.format(m_datePref, startdate);
        		
        	} else if (columnIndex == cursor.getColumnIndex(Person.TARGET_WEIGHT)) {	
        		double targetwt = cursor.getDouble(columnIndex);

        		int index = m_pref.getInt( "weight_preference", 0);
            	String weightUnitsShort = m_activity.getResources().getStringArray(R.array.weight_short)[index];
            	String weightUnitConv = m_activity.getResources().getStringArray(R.array.weight_conversion)[index];
            	double weightunitsconv = Double.parseDouble(weightUnitConv);
                int weightunits = Integer.parseInt(m_activity.getResources().getStringArray(R.array.weight_values)[index]);
            	
            	if (weightunits == PreferenceProvider.STONES) {
            		double targetWt = targetwt*weightunitsconv;
            		double flr = Math.floor(targetWt);
            		double rem = 14.0 * (targetWt-flr);
            		
            		text = "Goal Weight: " +
        			String.format("%.0f", flr) + " " + 
        			weightUnitsShort + " " +
        			String.format("%.1f", rem) + " lb";
            	}
            	else {
            		double wt = targetwt*weightunitsconv;
            		text = "Goal Weight: " + String.format("%.1f", wt) + " " + weightUnitsShort; 
            	}
        	} else if (columnIndex == cursor.getColumnIndex(Person.HEIGHT)) {	
        		double ht = cursor.getDouble(columnIndex);
        		
        		// A conversion factor of exactly 1.0 is treated as feet and printed as feet plus
        		// inches, so 5.75 prints "5 ft 9.0 in"; any other factor prints one decimal with
        		// the array's short label.
        		int index = m_pref.getInt( "distance_preference", 0);
            	String heightUnitsShort = m_activity.getResources().getStringArray(R.array.distance_short)[index];
            	String heightUnitConv = m_activity.getResources().getStringArray(R.array.distance_conversion)[index];
            	double heightunitsconv = Double.parseDouble(heightUnitConv);
            	
            	{
            		double heightHt = ht*heightunitsconv;
            		if (heightunitsconv != 1.0)
            		{
                		text = "Height: " + String.format("%.1f", heightHt) + " " + heightUnitsShort;
            		}
            		else
            		{
                		double flr = Math.floor(ht);
                		double rem = 12.0 * (ht-flr);
                		
            			text = "Height: " +
            			String.format("%.0f", flr) + " " + 
            			"ft" + " " +
            			String.format("%.1f", rem) + " in";
            		}
            	}

        	} else if (columnIndex == cursor.getColumnIndex(Person.WEIGHT_UNITS)) {	
        		// A WEIGHT_UNITS value of 1 marks the person as shared; any other value clears the
        		// shared view.
        		int wts = cursor.getInt(columnIndex);
        		if( wts == 1)
        			text = "Shared";
        		else
        			text = "";
        	}
        	
            setViewText(textview, text);
            return true;
        }

		private void setViewText(TextView v, String text) {
			v.setText(text);
		}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_list);
        
        mRowId = null;

        mDbHelper = new WtDbAdapter(this);
        // If opening fails, only a toast is shown, and fillData still runs against the same
        // helper.
        try {
            mDbHelper.open();
        } catch (SQLException ex) {
            Toast.makeText(this, "SQLException " + ex, Toast.LENGTH_SHORT).show();
        }        
        m_activity = this;

        fillData();

		// m_pref and m_datePref are set after fillData has installed the adapter, and the binder
		// reads both when it formats rows.
		m_pref = PreferenceProvider.getInstance( this );
		int index = m_pref.getInt( "date_preference", 0);
    	// date_preference indexes R.array.date_string, which supplies the DateFormat pattern the
    	// binder uses for start and goal dates.
    	m_datePref = m_activity.getResources().getStringArray(R.array.date_string)[index];

        
        // A long press on a row then raises onCreateContextMenu, which offers the delete item.
        this.registerForContextMenu(getListView());

        ImageButton addPersonButton = (ImageButton) findViewById(R.id.addPersonButton);
        addPersonButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                newPerson();
            }
        });

    }
	
	/**
	 * Always reports RESULT_CANCELED; the caller can tell a chosen person only by the _ID extra,
	 * which is added only when m_peopleId ≥ 0.
	 */
	@Override
	public void onBackPressed() {
    	Intent ret = new Intent();
        if (m_peopleId >= 0) {
        	ret.putExtra(Person._ID, m_peopleId);
        	setResult(RESULT_CANCELED, ret);
        }
        else
		{
        	setResult(RESULT_CANCELED);
		}
        finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper that onCreate opened; the managed cursor is tied to the activity by
		// startManagingCursor.
		mDbHelper.close();
	}

	/**
	 * Re-queries all people and installs a fresh adapter each call, which is how a deletion
	 * becomes visible. The from and to arrays pair by position, so NICKNAME fills text1 and
	 * WEIGHT_UNITS fills the shared view.
	 */
	private void fillData() {
        mPeopleCursor = mDbHelper.fetchAllPeopleAll();
        startManagingCursor(mPeopleCursor);

        String[] from = new String[] { Person.NICKNAME, Person.HEIGHT, Person.START_DATE, Person.TARGET_WEEKS, Person.TARGET_WEIGHT, Person.START_WEIGHT, Person.WEIGHT_UNITS};
        int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.shared};
        
        // Now create a cursor adapter and set it to display using our row
        SimpleCursorAdapter personadapt =
            new SimpleCursorAdapter(this, R.layout.person_row, mPeopleCursor, from, to);

        personadapt.setViewBinder( m_viewBinder );
        setListAdapter(personadapt);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
        
        if (intent != null)
        {
	        Bundle extras = intent.getExtras();
	        
	        switch(requestCode)  {
	        case PERSON_CREATED:
	            if (resultCode != RESULT_CANCELED) {
	            	Long rowId = extras.getLong(Person._ID);
	            	if( rowId != null) { 
	            		m_peopleId = rowId;
	            	}
	            }
	            break;	        	
	        case PERSON_MODIFIED:
	            if (resultCode != RESULT_CANCELED) {
	        		Long rowId = extras.getLong(Person._ID);
	        		if( rowId != null) { 
	        			m_peopleId = rowId;
	        		}
	            }
	        	break;
	        }
        }
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, HELP_ID, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, NEW_PERSON_ID, 0, R.string.menu_add_person).setIcon(android.R.drawable.ic_menu_add);
        return true;
    }

    /**
     * Unhandled ids go to the superclass, which decides the return value; handled ones return
     * true.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case HELP_ID:
            showDialog(DIALOG_HELP);
            break;
        case NEW_PERSON_ID:
        	newPerson();
        	break;
        default:
            return super.onMenuItemSelected(featureId, item);
        
        }
        return true;
    }
    
    /**
     * Both the add button and the menu item come here; the result arrives in onActivityResult
     * under PERSON_CREATED.
     */
    private void newPerson () {
        Intent i = new Intent(this, NewPerson.class);
        try {
            startActivityForResult(i, PERSON_CREATED);
        } catch (ActivityNotFoundException ex) {
        	Toast.makeText(this, "Activity not found", Toast.LENGTH_SHORT).show();
        }        	
    }
    
    /**
     * Serves showDialog ids; only the help dialog is built here, and any other id returns null.
     * The delete confirmation is built directly in onContextItemSelected.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        TextView myTV1 = null;
        
        switch(id) {
	        case DIALOG_HELP:
	        	myTV1 = new TextView(this);
	        	myTV1.setText("The list view of the personal data shows the nickname, height, start weight, target weight.\n\nTo Add a new person: select the Add Person menu.\n\nTo Edit a personal data: Tap a person.\n\nTo Delete personal data: Tap and hold a person.\n\n");
	        	myTV1.setPadding(15, 15, 15, 15);
				myTV1.setTextColor(Color.WHITE);
				myTV1.setTextSize(14);

	        	builder = new AlertDialog.Builder(this);
	        	dialog = builder.setIcon(R.drawable.icon).setTitle(getString(R.string.app_name) + " Person Help").setView(myTV1)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) { }
	            })
	            .create();
	            break;
	        default:
	            dialog = null;
        }
        return dialog;
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
    	menu.add(0, DELETE_ID, 0, R.string.menu_delete_person);
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ID:
        	TextView myTV2 = new TextView(this);
        	myTV2.setText("WARNING: If you delete a person, all weight records associated with the person will also be deleted.\n\nDo you want to delete this person and all their data?\n\n");
        	myTV2.setPadding(15, 15, 15, 15);
			myTV2.setTextColor(Color.WHITE);
			myTV2.setTextSize(14);

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(R.drawable.icon);
			dialog.setTitle(getString(R.string.app_name) + " Person Warn Delete");
			dialog.setView(myTV2);
			dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener () {
				public void onClick(
						DialogInterface dialog, 
						int whichButton
						) {
					// info.id is the adapter item id of the long-pressed row, which for this
					// cursor adapter is that person's _id.
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					
					Cursor c;
	                // The person's pin is read first and passed to the Context-taking
	                // deletePerson, ahead of the removal of the weight rows and the person row.
	                Cursor p = mDbHelper.fetchPerson(info.id);
	    			if ( p != null)
	    			{
	    				int columnIndex = p.getColumnIndex(Person.PIN);
	    				if (columnIndex > -1 ) 
	    				{
	    					String pin = p.getString(columnIndex);
	    					mDbHelper.deletePerson(m_activity, pin);
	    				}
	    				p.close();
	    			}
	    			
	    			c = mDbHelper.getWeightsForPerson(info.id, 0);
	    			if (c != null)
	    			{
	    				int total = c.getCount();
	    				// Deletes the person's weight rows one at a time, using each row's _ID
	    				// column.
	    				for (int i=0; i<total; i++)
	    				{
	    					c.moveToPosition(i);
	    					int columnIndex = c.getColumnIndex(Person._ID);
	    					if ( columnIndex > -1 ) 
	    					{
		    					long weightid = c.getLong(columnIndex);
		    					mDbHelper.deleteWeight(weightid);
	    					}
	    				}
	    				c.close();
	    				Toast.makeText(PersonList.this, "Weight Records Deleted ", Toast.LENGTH_SHORT).show();
	    			}
	    			
    				// The person row is removed after their weights, then fillData rebuilds the
    				// list so the row disappears.
    				mDbHelper.deletePerson(info.id);
    				Toast.makeText(PersonList.this, "Personal Data Deleted ", Toast.LENGTH_SHORT).show();
    				fillData();

				}
			
			}
			);
			dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, 
							int whichButton
							) {
						// Nothing to do.
					}
				}
			);
					
			dialog.show();
			break;
		}
		
		// Returns the superclass result even for DELETE_ID, because the actual deletion happens
		// later in the Yes handler.
		return super.onContextItemSelected(item);
	}
    
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        mPeopleCursor.moveToPosition(position);

        Intent i = new Intent(this, EditPerson.class);
        // EditPerson receives the adapter's row id, which is the person's _id.
        i.putExtra(Person._ID, id);
        // Stored before launching, so a back press returns this person even if EditPerson comes
        // back cancelled, since onActivityResult then leaves the value unchanged.
        m_peopleId = id;
        try {
            startActivityForResult(i, PERSON_MODIFIED);
        } catch (ActivityNotFoundException ex) {
        	Toast.makeText(this, "Activity not found", Toast.LENGTH_SHORT).show();
        }
    }

}
