/*
 * Full-screen activity that plots one person's weight history against a target. onCreate reads the
 * person id from the launching intent, opens the database and calls fillData. fillData loads the
 * person's start and target values, all of their weights into wtArray, and the chosen weight
 * unit's label and conversion factor. The inner WeightView hands these fields to Graphs on every
 * draw, sized to the screen dimensions captured in onCreate. Leaving with back returns RESULT_OK
 * with the person id.
 */
package com.solrodex.weightrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class WeightGraph extends Activity {
	private static final int ACTIVITY_PICK = 1;
	public static String m_datePref;
	public static int Horizontal;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int HELP_ID = Menu.FIRST;

	/**
	 * Screen size in pixels, captured in onCreate and used as the drawing size in onDraw.
	 */
	private static int xSize;
	private static int ySize;

	private Long mRowId;
	private Cursor mWeightCursor;
	private long mStartDate;
	private long mTargetDate;

	private double mStartWeight;
	private double mTargetWeight;
	private int mTargetWeeks;
	private long[] mDates;
	private double[] mWeights;
	private static String[] xVal;

	private TextView m_weightUnitsTV;
	private TextView m_weightTV;
	private ListView m_listView;

	private WtDbAdapter mDbHelper;
	private Calcs m_calc;

	private PreferenceProvider m_pref;

	private SimpleCursorAdapter m_peopleadapter;
	private Cursor m_peoplecursor;
	private Spinner m_peoplespinner;

	private static Canvas mCanvas;

	private Context m_activity;

	private WeightView mview;

	private double m_weight = 0.0;
	private long m_weightId = -1;
	private long m_peopleId = -1;
	/**
	 * Factor read from the weight_conversion resource for the chosen weight unit; it is passed to
	 * the graph together with m_weightUnitsShort.
	 */
	private double m_weightunitsconv = 0.0;
	private String m_weightUnitsShort;
	/**
	 * One entry per weight row of the current person, in cursor order; its length is also reported
	 * as the point count in onDraw.
	 */
	private Weight[] wtArray;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mview = new WeightView(this);
		setContentView(mview);

		LinearLayout Layout = new LinearLayout(this);
		Horizontal = LinearLayout.HORIZONTAL;
		Layout.setOrientation(Horizontal);

		m_activity = this;

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		xSize = dm.widthPixels;
		ySize = dm.heightPixels;

		m_pref = PreferenceProvider.getInstance( this );
		// The stored date preference indexes the date_string array, and the matching entry is kept
		// in the static m_datePref.
		int index = m_pref.getInt(PreferenceProvider.DATE, 0);
		m_datePref = m_activity.getResources().getStringArray(R.array.date_string)[index];
		mRowId = null;
		Bundle extras = getIntent().getExtras();

		// Without extras m_peopleId stays -1, and the activity finishes below with
		// RESULT_CANCELED.
		if (extras != null) {
			mRowId = extras.getLong(WtDbAdapter.KEY_ID);
			m_peopleId = mRowId;
		}

		mDbHelper = new WtDbAdapter(this);

		try {
			mDbHelper.open();
		} catch (SQLException ex) {
			Toast.makeText(this, "SQLException " + ex, Toast.LENGTH_SHORT)
					.show();
		}

		m_calc = new Calcs(this);

		// There is nothing to plot without a person, so the caller gets RESULT_CANCELED and
		// fillData is not run.
		if (m_peopleId == -1) {
			Toast.makeText(this, "No personal data defined ", Toast.LENGTH_SHORT).show();
			Intent i = new Intent();
			setResult(RESULT_CANCELED, i);
			finish();
		} else {
			fillData();
		}
	}

	/**
	 * Hands the shown person id back under KEY_ID with RESULT_OK.
	 */
	@Override
	public void onBackPressed()
	{
			Intent i = new Intent();
			i.putExtra(WtDbAdapter.KEY_ID, m_peopleId);
			setResult(RESULT_OK, i);
			finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mDbHelper.close();
	}

	private static final int WEIGHT_MODIFIED = 5;

	private void fillData() {

		// Falls back to the person of the first stored weight row when no person id is known.
		if (m_peopleId == -1) {
			Cursor c = mDbHelper.fetchAllWeightsAll();
			startManagingCursor(c);
			if (c.getCount() > 0) {
				c.moveToFirst();
				int index = c.getColumnIndex(Weight.PERSON_ID);

				if (index >= -1) {
					m_peopleId = c.getLong(index);
				}
			}
			c.close();
		}

		// Loads the person's plan. If no row matches, the target and start fields keep their
		// earlier values, which are 0 on first use.
		Cursor c = mDbHelper.fetchPerson(m_peopleId);
		if (c.getCount() > 0) {
			int index = c.getColumnIndex(Person.TARGET_WEEKS);
			if (index >= -1) {
				mTargetWeeks = c.getInt(index);
			}
			index = c.getColumnIndex(Person.TARGET_WEIGHT);
			if (index >= -1) {
				mTargetWeight = c.getDouble(index);
			}
			index = c.getColumnIndex(Person.START_DATE);
			if (index >= -1) {
				mStartDate = c.getLong(index);
			}

			index = c.getColumnIndex(Person.START_WEIGHT);
			if (index >= -1) {
				mStartWeight = c.getDouble(index);
			}
		}
		c.close();

		// Computed in double because int millisecond arithmetic would overflow beyond three weeks.
		// Example: 12 weeks gives 12 * 7 * 24 * 60 * 60 * 1000 = 7,257,600,000 ms added to the
		// start date.
		mTargetDate = (long) (mStartDate + (mTargetWeeks * 7.0 * 24.0 * 60.0 * 60.0 * 1000.0));

		mWeightCursor = mDbHelper.getWeightsForPerson(m_peopleId, 1);

		if (mWeightCursor != null) {

			int len = mWeightCursor.getCount();

			// Sized from the row count before any row is read, so the loop below fills every slot
			// when the cursor is non-empty.
			wtArray = new Weight[len];

			startManagingCursor(mWeightCursor);

			if (mWeightCursor.getCount() > 0) {
				// The stored weight preference indexes both the weight_short and weight_conversion
				// arrays, so their entries must line up by position.
				int index = m_pref.getInt(PreferenceProvider.WEIGHT, 0);
				m_weightUnitsShort = m_activity.getResources().getStringArray(R.array.weight_short)[index];
				String s = m_activity.getResources().getStringArray(R.array.weight_conversion)[index];
				m_weightunitsconv = Double.parseDouble(s);

				if (mWeightCursor.moveToFirst()) {

					// Each Weight copies the current row, and then the cursor advances to the next
					// one.
					for (int i = 0; i < len; i++) {
						wtArray[i] = new Weight(mWeightCursor);
						mWeightCursor.moveToNext();
					}
				}
			}
		}
	}

	/**
	 * Fills Spinner01 with every person's nickname and selects the current person. Choosing
	 * another entry stores its row id and reloads the data through fillData.
	 */
	private void fillPeopleSpinnerData() {

		m_peoplecursor = mDbHelper.fetchAllPeopleAll();
		startManagingCursor(m_peoplecursor);

		if (m_peoplecursor.getCount() > 0) {

			// Create an array to specify the fields we want to display in the
			// list (only the nickname)
			String[] from = new String[] { Person.NICKNAME };

			// and an array of the fields we want to bind those fields to (in
			// this case just text1)
			int[] to = new int[] { android.R.id.text1 };

			// Now create a simple cursor adapter and set it to display
			m_peopleadapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, m_peoplecursor, from,
					to);

			// Spinner
			m_peoplespinner = (Spinner) findViewById(R.id.Spinner01);
			m_peopleadapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			m_peoplespinner.setAdapter(m_peopleadapter);
			m_peoplespinner.setSelection(Person.getPosition(
					m_peopleadapter, m_peopleId));
			m_peoplespinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView parent,
								View view, int pos, long id) {
							m_peopleId = id;
							m_peoplespinner.setSelection(Person
									.getPosition(m_peopleadapter, m_peopleId));
							fillData();
						}

						@Override
						public void onNothingSelected(AdapterView parent) {
						}

					});

		}
	}

	private void fillUnits() {
	}

	private static final int DIALOG_HELP = 0;
	private static final int DIALOG_WARN_DELETE_WEIGHT = 1;
	private static final int DIALOG_NO_PEOPLE = 2;

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, HELP_ID, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);

		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean b;
		switch (item.getItemId()) {
		case HELP_ID:
			showDialog(DIALOG_HELP);
			b = true;
			break;

		default:
			b = super.onMenuItemSelected(featureId, item);
			break;
		}

		return b;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_HELP:
			TextView myTV = new TextView(this);
			myTV.setText(""
					+ "The list view of the weights show"
					+ "the date and time of the weigh in, "
					+ "the weight and the note.\n\n"

					+ "To Add a new weight: go back to the main screen, enter new data, "
					+ "and press save.\n\n"

					+ "To Open a weight: Tap a weight record.\n\n"

					+ "To Delete a weight: Long press a weight.\n\n");

			myTV.setPadding(15, 15, 15, 15);
			myTV.setTextColor(Color.WHITE);
			myTV.setTextSize(14);
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.app_name) + " List View Help")
					.setView(myTV).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});
			dialog = builder.create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Long rowID;
		Bundle extras;

		if (intent != null) {

			extras = intent.getExtras();

			if (extras != null) {

				// Both request codes take the person id returned under KEY_ID.
				if (resultCode != RESULT_CANCELED) {

					switch (requestCode) {

					case ACTIVITY_PICK:
						rowID = extras.getLong(WtDbAdapter.KEY_ID);
						if (rowID != null) {
							m_peopleId = rowID;
						}
						break;

					case WEIGHT_MODIFIED:
						rowID = extras.getLong(WtDbAdapter.KEY_ID);
						if (rowID != null) {
							m_peopleId = rowID;
						}
						break;

					}
				}
			}
		}
	}

	private class WeightView extends View {

		public WeightView(Context context) {
			super(context);
		}

		/**
		 * Redraws from the fields set by fillData (wtArray, the start and target dates and
		 * weights, and the unit label and factor) at the full screen size held in xSize and ySize.
		 */
		@Override
		protected void onDraw(Canvas canvas) {

			mCanvas = canvas;

			HashMap<String, String> parameters;
			parameters = new HashMap<String, String>();
			parameters.put("Points", "Points=" + wtArray.length);

			Graphs.createGraph("Weight Graph", 7, 5, Color.BLACK, Color.CYAN,
					"Date", "Weight", wtArray, mTargetDate, mTargetWeight,
					mStartDate, mStartWeight, m_weightUnitsShort,
					m_weightunitsconv);

			Graphs.drawGraph(xSize, ySize, Color.WHITE, mCanvas, 1);

		}

	}
}
