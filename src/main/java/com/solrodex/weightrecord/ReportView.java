/*
 * Builds a PDF weight report from the database and then opens it or shares it by email. onCreate
 * finds the earliest record time, loads unit and date-format preferences, restores saved choices
 * and wires spinners for report type, person, date span, page size and font. Spinner and
 * date-picker callbacks update shared fields such as the from/to dates, page size and font name. A
 * Save or Email click runs writeReport, which calls detailReport or personReport; each sets the
 * column layout, queries rows in the date range, renders them with GeneratePDF or
 * GeneratePersonPDF, writes the file and stores it in newFile for outputToScreen or attachToEmail.
 * Choices and dates persist in a preferences file, written in onPause and read in onCreate and
 * onResume.
 */
package com.solrodex.weightrecord;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import crl.android.pdfwriter.PDFWriter;
import crl.android.pdfwriter.StandardFonts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * The fields below are shared between the listeners and the report builders, and the PDF methods
 * read page size, font and units from these fields rather than from parameters, so the spinner
 * listeners must have run before a report is written.
 */
public class ReportView extends Activity {

	/**
	 * Set to this in onCreate; fillUnitsFromPref reads resources through it, so it must be
	 * assigned before that call.
	 */
	Context ctx;

	/**
	 * Report spinner position that lists every person; SELECT_PERSON (1) is the other choice.
	 * These and the following position constants match item order in the spinners' resource
	 * arrays.
	 */
	private static final int ALL_PERSON_DETAIL = 0;

	/**
	 * Date spinner positions. DATE_RANGE has no case in the date listener, so at that position the
	 * from/to dates come only from the pickers or from saved state.
	 */
	private static final int ALL_DATES = 0;
	private static final int THIS_MONTH = 1;
	private static final int LAST_MONTH = 2;
	private static final int THIS_YEAR_TO_DATE = 3;
	private static final int DATE_RANGE = 4;

	private static final int SELECT_PERSON = 1;

	/**
	 * Page spinner positions; the page listener turns them into page width and height in inches.
	 */
	private static final int LETTER = 0;
	private static final int A4 = 1;

	/**
	 * Font spinner positions; the font listener maps them to the PDF base font names Times-Roman
	 * and Helvetica.
	 */
	private static final int TIMES = 0;
	private static final int HELVETICA = 1;

	/**
	 * Unit code handed to ReportLayout; both reports pass INCHES, so every margin, column width
	 * and row height they set is in inches.
	 */
	private static final int INCHES = 0;
	private static final int MILLIMETERS = 1;

	/**
	 * Name of the private SharedPreferences file that holds the keys below.
	 */
	private static final String PREFERENCES_FILE = "ReportPreferences";

	private static final String REPORT_POSITION_KEY = "ReportPosition";
	private static final String PERSON_POSITION_KEY = "PersonPosition";
	private static final String DATE_POSITION_KEY = "DatePosition";
	private static final String PAGE_POSITION_KEY = "PagePosition";
	private static final String FONT_POSITION_KEY = "FontPosition";
	private static final String FROM_DATE_KEY = "FromDate";
	private static final String TO_DATE_KEY = "ToDate";

	private static final int DEFAULT_REPORT_POSITION = 0;
	private static final int DEFAULT_PERSON_POSITION = 0;
	private static final int DEFAULT_DATE_POSITION = 0;
	private static final int DEFAULT_PAGE_POSITION = 0;
	private static final int DEFAULT_FONT_POSITION = 0;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int FROM_DATE_DIALOG_ID = 0;
	private static final int TO_DATE_DIALOG_ID = 1;

	private WtDbAdapter mDbHelper;

	private ReportLayout mLayout;

	/**
	 * Spinner positions, restored from preferences and reapplied to the spinners in onResume.
	 */
	private int m_report = DEFAULT_REPORT_POSITION;
	private int m_person;
	/**
	 * Row id of the chosen person, taken from the person spinner's cursor adapter; personReport
	 * queries by it.
	 */
	private long m_personId;
	private int m_date = DEFAULT_DATE_POSITION;
	private int m_page = DEFAULT_PAGE_POSITION;
	private int m_font = DEFAULT_FONT_POSITION;
	/**
	 * Date parts shown in the pickers. The month is zero-based as in Calendar, so 0 is January.
	 */
	private int mFromMonth = 0;
	private int mFromDay = 0;
	private int mFromYear = 0;
	private int mToMonth = 0;
	private int mToDay = 0;
	private int mToYear = 0;
	/**
	 * Date parts of the earliest record, used when the date spinner is set to ALL_DATES.
	 */
	private int mFirstMonth = 0;
	private int mFirstDay = 0;
	private int mFirstYear = 0;

	private String m_Fromdatestring;
	/**
	 * Millisecond range used by the queries and saved in preferences; updateDisplay sets the start
	 * to 00:00:00 of the from day and the end to 23:59:59 of the to day.
	 */
	private long m_Fromdatetime;
	/**
	 * Earliest record time found in onCreate, or the time onCreate ran if there is none; used as
	 * the start when no date is saved.
	 */
	private long mfirstDateTime;
	/**
	 * Time taken in onCreate; used as the end when no date is saved.
	 */
	private long mCurrenttime;

	private String m_Todatestring;
	private long m_Todatetime;

	private Spinner m_reportspinner;
	private Spinner m_personspinner;
	private Spinner m_datespinner;
	private Spinner m_pagespinner;
	private Spinner m_fontspinner;

	private Button mFromDate;
	private Button mToDate;

	private Button mSavePDF;
	private Button mEmailPDF;

	private SimpleCursorAdapter m_peopleadapter;
	private Cursor m_peoplecursor;

	/**
	 * Unit labels and factors, picked by index from parallel resource arrays in fillUnitsFromPref;
	 * stored weights are multiplied by m_weightunitsconv before they are printed.
	 */
	private String m_weightUnits;
	private String m_distanceUnits;
	private double m_weightunitsconv;
	private double m_distanceunitsconv;

	/**
	 * Date pattern from preferences, used for the button text and the report subtitle.
	 */
	private String m_datePref;

	/**
	 * Page and column geometry that the listeners and report methods set and then pass to
	 * ReportLayout. Page size is in inches, for example 8.5 by 11 for Letter.
	 */
	private double mPageWidth;
	private double mPageHeight;
	private double mLeftMargin;
	private double mRightMargin;
	private double mTopMargin;
	private double mBottomMargin;
	private double mRowHeight;
	private double[] mRowWidths;
	private int mNumCol = 0;
	private int mUnits;
	private int[] mJustification;

	private String mFontName;

	private PreferenceProvider m_pref;

	private Cursor m_weightCursor;

	/**
	 * File written by the last report; the Save and Email click handlers read it right after
	 * writeReport.
	 */
	private File newFile;
	
	/**
	 * Listener for the from date dialog.
	 */
	private DatePickerDialog.OnDateSetListener mFromDateSetListener =
		new DatePickerDialog.OnDateSetListener() {

			// Stores the picked date, then updateDisplay reformats both buttons and recomputes the
			// millisecond range used by the next report.
			public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {

				mFromYear = year;
				mFromMonth = monthOfYear;
				mFromDay = dayOfMonth;
				updateDisplay();
			}
		};

	/**
	 * Listener for the to date dialog.
	 */
	private DatePickerDialog.OnDateSetListener mToDateSetListener =
		new DatePickerDialog.OnDateSetListener() {

			// Same as the from listener, for the end of the range.
			public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {

				mToYear = year;
				mToMonth = monthOfYear;
				mToDay = dayOfMonth;
				updateDisplay();
			}
		};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_view);
		ctx = this;

		mDbHelper = new WtDbAdapter(this);
		try {
			// If opening throws, the error is shown as a toast and startup carries on.
			mDbHelper.open();
		} catch (SQLException ex) {
			Toast.makeText(ReportView.this, "SQLException " + ex, Toast.LENGTH_SHORT).show();
		}

		// Get the earliest date from the database
		m_weightCursor = mDbHelper.fetchAllWeightsAll();
		startManagingCursor(m_weightCursor);
		int len = m_weightCursor.getCount();
		// Starting from the current time means an empty table, or rows without a datetime column,
		// leave the earliest date at now, so ALL_DATES then spans only today.
		long first = System.currentTimeMillis();

		for (int i = 0; i < len; i++) {
			if (m_weightCursor.moveToPosition(i)) {
		    	int index = m_weightCursor.getColumnIndex("datetime");
			    if(index >= 0) {
			    	final long datetime = m_weightCursor.getLong(index);
			        if (datetime < first) first = datetime;
			    } 
			}
		}

		mfirstDateTime = first;

		// Splits the earliest time into year, month and day for the ALL_DATES choice.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mfirstDateTime);
		mFirstYear = cal.get(Calendar.YEAR);
		mFirstMonth = cal.get(Calendar.MONTH);
		mFirstDay = cal.get(Calendar.DAY_OF_MONTH);

		// Must run before any date is formatted, because updateDisplay and onResume use
		// m_datePref.
		fillUnitsFromPref();

		// The person spinner is looked up in startPersonSpinner instead.
		m_reportspinner = (Spinner) findViewById(R.id.Spinner01);
		m_datespinner = (Spinner) findViewById(R.id.Spinner02);
		m_pagespinner = (Spinner) findViewById(R.id.pagesizespin);
		m_fontspinner = (Spinner) findViewById(R.id.fontspin);

		mFromDate = (Button) findViewById(R.id.from_button);
		mToDate = (Button) findViewById(R.id.to_button);
		mSavePDF = (Button) findViewById(R.id.save_pdf_button);
		mEmailPDF = (Button) findViewById(R.id.email_pdf_button);

		// This is the end-date fallback for readInstanceState. It and mfirstDateTime must be set
		// before that call, so that a missing saved date falls back to them rather than to zero.
		mCurrenttime = System.currentTimeMillis();
		final Calendar c = Calendar.getInstance();

		// The pickers start on today until a saved date replaces it below.
		mFromYear = c.get(Calendar.YEAR);
		mFromMonth = c.get(Calendar.MONTH);
		mFromDay = c.get(Calendar.DAY_OF_MONTH);
		mToYear = c.get(Calendar.YEAR);
		mToMonth = c.get(Calendar.MONTH);
		mToDay = c.get(Calendar.DAY_OF_MONTH);

		// The saved dates are read here already, so the date pickers open on them.
		readInstanceState(this);
		// A positive saved time overrides today's date parts; a stored zero is skipped.
		if (m_Fromdatetime > 0)
		{
			c.setTimeInMillis(m_Fromdatetime);

			mFromYear = c.get(Calendar.YEAR);
			mFromMonth = c.get(Calendar.MONTH);
			mFromDay = c.get(Calendar.DAY_OF_MONTH);
		}

		if (m_Todatetime > 0)
		{
			c.setTimeInMillis(m_Todatetime);

			mToYear = c.get(Calendar.YEAR);
			mToMonth = c.get(Calendar.MONTH);
			mToDay = c.get(Calendar.DAY_OF_MONTH);
		}

		ArrayAdapter<CharSequence> adapter =
				ArrayAdapter.createFromResource(this, R.array.reports, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_reportspinner.setAdapter(adapter);

		// m_personspinner is assigned later, in startPersonSpinner; Android delivers the first
		// selection callback after layout, once onCreate has returned.
		m_reportspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int selectedPosition, long id) {
				m_report = selectedPosition;
				// Positions other than 0 and 1 leave the person spinner's visibility unchanged.
				if(m_report == ALL_PERSON_DETAIL) m_personspinner.setVisibility(Spinner.GONE); 
				if(m_report == SELECT_PERSON) m_personspinner.setVisibility(Spinner.VISIBLE);   
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		startPersonSpinner();

		// Applies the restored report type straight away, before any spinner callback has run.
		if(m_report == ALL_PERSON_DETAIL) m_personspinner.setVisibility(Spinner.GONE); 
		if(m_report == SELECT_PERSON) m_personspinner.setVisibility(Spinner.VISIBLE);   

		ArrayAdapter<CharSequence> adapter2 =
				ArrayAdapter.createFromResource(this, R.array.dates, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_datespinner.setAdapter(adapter2);

		// Each case rewrites the from/to parts and calls updateDisplay to refresh the millisecond
		// range, while DATE_RANGE matches no case and keeps whatever the pickers or saved state
		// hold. Because onResume re-selects the saved position, this can also reset the dates on
		// resume.
		m_datespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int selectedPosition, long id) {
				m_date = selectedPosition;
				final Calendar c = Calendar.getInstance();

				switch (m_date) {
				case ALL_DATES:
					// From the earliest record to today.
					mToYear = c.get(Calendar.YEAR);
					mToMonth = c.get(Calendar.MONTH);
					mToDay = c.get(Calendar.DAY_OF_MONTH);
					mFromYear = mFirstYear;
					mFromMonth = mFirstMonth;
					mFromDay = mFirstDay;
					updateDisplay();
					break;
				// Whole current month; in a 30-day month the span runs from day 1 to day 30, since
				// c still holds today.
				case THIS_MONTH:
					mFromMonth = c.get(Calendar.MONTH);
					mFromYear = c.get(Calendar.YEAR);
					mToYear = c.get(Calendar.YEAR);
					mToMonth = c.get(Calendar.MONTH);
					mFromDay = 1;
					mToDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
					updateDisplay();
					break;
				case LAST_MONTH:
					mFromYear = c.get(Calendar.YEAR);
					mFromMonth = c.get(Calendar.MONTH) - 1;
					if (mFromMonth == 0)
					{
						mFromMonth = 12;
						mFromYear--;
					}
					// The calendar is moved to the first of the chosen month so the maximum day
					// below is that month's length, also when today is past that month's end.
					c.set(Calendar.DAY_OF_MONTH, 1);
					c.set(Calendar.MONTH, mFromMonth);
					mToYear = mFromYear;
					mToMonth = mFromMonth;
					mFromDay = 1;
					mToDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
					updateDisplay();
					break;
				// From January 1 (month 0) of the current year to today.
				case THIS_YEAR_TO_DATE:
					mFromYear = c.get(Calendar.YEAR);
					mToYear = mFromYear;
					mFromDay = 1;
					mFromMonth = 0;
					mToDay = c.get(Calendar.DAY_OF_MONTH);
					mToMonth = c.get(Calendar.MONTH);
					updateDisplay();
					break;
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		ArrayAdapter<CharSequence> adapter3 =
			ArrayAdapter.createFromResource(this, R.array.pages, android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_pagespinner.setAdapter(adapter3);

		m_pagespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int selectedPosition, long id) {
				m_page = selectedPosition;
				switch (m_page) {
				case LETTER:
					mPageWidth = 8.5;
					mPageHeight = 11.0;
					break;
				case A4:
					// A4 is 210 by 297 mm, converted to inches: 210 / 25.4 ≈ 8.27 wide and 297 /
					// 25.4 ≈ 11.69 high.
					mPageWidth = 210.0 / 25.4;
					mPageHeight = 297.00 / 25.4;
					break;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		ArrayAdapter<CharSequence> adapter4 =
			ArrayAdapter.createFromResource(this, R.array.fonts, android.R.layout.simple_spinner_item);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_fontspinner.setAdapter(adapter4);

		m_fontspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int selectedPosition, long id) {
				m_font = selectedPosition;
				// mFontName is used as is for row text; the PDF methods add -Bold to it for titles
				// and headings.
				switch (m_font) {
				case TIMES:
					mFontName = "Times-Roman";
					break;
				case HELVETICA:
					mFontName = "Helvetica";
					break;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// Activity's managed dialogs create each picker once per id through onCreateDialog and
		// reuse it later, so the picker's starting date comes from the fields at the time it is
		// first created.
		mFromDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(FROM_DATE_DIALOG_ID);
			}
		});

		mToDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(TO_DATE_DIALOG_ID);
			}
		});

		mSavePDF.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// writeReport sets newFile before it is opened. A report position other than 0 or
				// 1 writes nothing and leaves newFile as it was.
				writeReport();
				outputToScreen(newFile);
			}
		});

		mEmailPDF.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				writeReport();
				attachToEmail(newFile);
			}
		});

	}

	/**
	 * Create the appropriate dialog based on the requested
	 * dialog id. 
	 * @param id The dialog requested.
	 */
	protected Dialog onCreateDialog(int id) {
		// An unknown id returns null, so no dialog is shown.
		Dialog dialog;

		switch (id) {
		case FROM_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mFromDateSetListener, mFromYear,
					mFromMonth, mFromDay);
			break;
		case TO_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mToDateSetListener, mToYear,
					mToMonth, mToDay);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Update the from and to date buttons to the selected days. 
	 */
	private void updateDisplay()
	{

		// A year of 0 means the parts were never set, and then the range and the button stay
		// unchanged.
		final Calendar fromCal = Calendar.getInstance();
		if (mFromYear > 0)
		{
			fromCal.set(Calendar.YEAR, mFromYear);
			fromCal.set(Calendar.MONTH, mFromMonth);
			fromCal.set(Calendar.DATE, mFromDay);
			// A midnight start means the whole from day falls inside the range query.
			fromCal.set(Calendar.HOUR_OF_DAY, 0);
			fromCal.set(Calendar.MINUTE, 0);
			fromCal.set(Calendar.SECOND, 0);
			m_Fromdatetime = fromCal.getTimeInMillis();
			CharSequence inFormat = m_datePref;
			// The same string later forms part of the report subtitle.
			m_Fromdatestring = (String) DateFormat.format(inFormat, m_Fromdatetime);
			mFromDate.setText(m_Fromdatestring);
		}

		final Calendar toCal = Calendar.getInstance();
		if (mToYear > 0)
		{
			toCal.set(Calendar.YEAR, mToYear);
			toCal.set(Calendar.MONTH, mToMonth);
			toCal.set(Calendar.DATE, mToDay);
			// 23:59:59 on the to day includes that whole day's records.
			toCal.set(Calendar.HOUR_OF_DAY, 23);
			toCal.set(Calendar.MINUTE, 59);
			toCal.set(Calendar.SECOND, 59);
			m_Todatetime = toCal.getTimeInMillis();
			CharSequence inFormat = m_datePref;
			m_Todatestring = (String) DateFormat.format(inFormat, m_Todatetime);
			mToDate.setText(m_Todatestring);
		}

	}


	@Override
	protected void onDestroy() {
		// Closes the database and returns RESULT_OK with an _id extra of 1 to the launching
		// activity, the same result onBackPressed sets.
		super.onDestroy();
		mDbHelper.close();
		Intent i = new Intent();
		i.putExtra("_id", 1);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Sets the same result as onDestroy and finishes without calling the superclass.
	 */
	public void onBackPressed() {
		Intent i = new Intent();
		i.putExtra("_id", 1);
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A first run with no saved report key resets every spinner position to 0; the dates keep
		// the fallbacks that readInstanceState has already loaded.
		if (!readInstanceState(this)) {
			setInitialState();
		}

		// Re-selecting the saved positions lets each spinner's listener reapply its setting when
		// the selection changes.
		Spinner s = (Spinner) findViewById(R.id.Spinner01);
		s.setSelection(m_report);

		s = (Spinner) findViewById(R.id.personspin);
		s.setSelection(m_person);

		s = (Spinner) findViewById(R.id.Spinner02);
		s.setSelection(m_date);

		s = (Spinner) findViewById(R.id.pagesizespin);
		s.setSelection(m_page);

		s = (Spinner) findViewById(R.id.fontspin);
		s.setSelection(m_font);

		// Button text is rebuilt from the saved millisecond times; the date listener may still
		// recompute them afterwards for positions 0 to 3.
		CharSequence inFormat = m_datePref;
		m_Fromdatestring = (String) DateFormat.format(inFormat, m_Fromdatetime);
		mFromDate.setText(m_Fromdatestring);

		m_Todatestring = (String) DateFormat.format(inFormat, m_Todatetime);
		mToDate.setText(m_Todatestring);

	}

	@Override
	public void onPause() {
		super.onPause();
		// commit returns false when writing to storage fails, and that shows this toast.
		if (!writeInstanceState(this))
			Toast.makeText(this, "Failed to write state!",
					Toast.LENGTH_LONG).show();

	}

	/**
	 * Resets spinner positions only; dates, page size and font name are not touched.
	 */
	public void setInitialState() {
		m_report = DEFAULT_REPORT_POSITION;
		m_person = DEFAULT_PERSON_POSITION;
		m_date = DEFAULT_DATE_POSITION;
		m_page = DEFAULT_PAGE_POSITION;
		m_font = DEFAULT_FONT_POSITION;
	}

	/**
	 * Loads the positions and the millisecond date range, with a missing date falling back to
	 * mfirstDateTime or mCurrenttime. The return value reports only whether a report position was
	 * ever saved, which onResume uses to detect a first run.
	 */
	public boolean readInstanceState(Context c) {
		SharedPreferences p = c.getSharedPreferences(PREFERENCES_FILE,
				Activity.MODE_PRIVATE);
		m_report = p.getInt(REPORT_POSITION_KEY, DEFAULT_REPORT_POSITION);
		m_person = p.getInt(PERSON_POSITION_KEY, DEFAULT_PERSON_POSITION);
		m_date = p.getInt(DATE_POSITION_KEY, DEFAULT_DATE_POSITION);
		m_page = p.getInt(PAGE_POSITION_KEY, DEFAULT_PAGE_POSITION);
		m_font = p.getInt(FONT_POSITION_KEY, DEFAULT_FONT_POSITION);
		m_Fromdatetime = p.getLong(FROM_DATE_KEY, mfirstDateTime);
		m_Todatetime = p.getLong(TO_DATE_KEY, mCurrenttime);

		return (p.contains(REPORT_POSITION_KEY));
	}

	/**
	 * Writes all seven keys in one commit and returns its success flag.
	 */
	public boolean writeInstanceState(Context c) {
		SharedPreferences p = c.getSharedPreferences(PREFERENCES_FILE,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putInt(REPORT_POSITION_KEY, m_report);
		e.putInt(PERSON_POSITION_KEY, m_person);
		e.putInt(DATE_POSITION_KEY, m_date);
		e.putInt(PAGE_POSITION_KEY, m_page);
		e.putInt(FONT_POSITION_KEY, m_font);
		e.putLong(FROM_DATE_KEY, m_Fromdatetime);
		e.putLong(TO_DATE_KEY, m_Todatetime);

		return e.commit();
	}

	/**
	 * Dispatches on the report spinner position; each branch writes the PDF and sets newFile.
	 */
	private void writeReport() {

		switch (m_report) {
		case ALL_PERSON_DETAIL:
			detailReport();
			break;
		case SELECT_PERSON:
			personReport();
			break;

		}

	}

	/**
	 * This report displays the weight, person, and note for all weight records.
	 * The print layout is defined below. The weight record date is printed first, 
	 * followed by the nickname, then the weight and note. 
	 * 
	 * <pre>
	 *    ------------------------------------------------------
	 *    | Weight Date | Person | Weight | Note |
	 *    ------------------------------------------------------
	 *    </pre>
	 * 
	 */

	private void detailReport() {

		// Inches: a 0.75 left margin plus columns of 1.25 + 1.25 + 0.75 + 2.125 = 5.375 puts the
		// table's right edge at 6.125, inside the 8.0 usable width of a Letter page with its 0.5
		// right margin.
		double normalx0 = 0.750;
		double normalw0 = 1.250;
		double normalw1 = 1.250;
		double normalw2 = .750;
		double normalw3 = 2.125;

		mLeftMargin = normalx0;
		mRightMargin = 0.5;
		mTopMargin = 0.5;
		mBottomMargin = 0.5;
		mRowHeight = 0.125;
		mNumCol = 4;
		mRowWidths = new double[4];
		mRowWidths[0] = normalw0;
		mRowWidths[1] = normalw1;
		mRowWidths[2] = normalw2;
		mRowWidths[3] = normalw3;
		mUnits = INCHES;
		mJustification = new int[4];
		mJustification[0] = ReportLayout.JUSTIFICATION_CENTER;
		mJustification[1] = ReportLayout.JUSTIFICATION_CENTER;
		mJustification[2] = ReportLayout.JUSTIFICATION_CENTER;
		mJustification[3] = ReportLayout.JUSTIFICATION_CENTER;

		String[] mRowHeadings = new String[7];
		mRowHeadings[0] = "Weight Date";
		mRowHeadings[1] = "Person";
		mRowHeadings[2] = "Weight";
		mRowHeadings[3] = "Note";
		mRowHeadings[4] = "Quantity";
		mRowHeadings[5] = "Cost";
		mRowHeadings[6] = "Economy";

		// Set the file name

		long inttime = System.currentTimeMillis();
		// The name is stamped to the second with a 12-hour hour, so a run at 14:05:09 ends in
		// _02-05-09.pdf. Two reports in the same second share one name, and the later one
		// overwrites the earlier.
		CharSequence inFormat = "yyyy-MM-dd_hh-mm-ss";
		String date = (String) DateFormat.format(inFormat, inttime);
		String filename = "WeightReport_" + date + ".pdf";

		String pdfData;
		mLayout = new ReportLayout(ReportView.this, mPageWidth, mPageHeight,
				mLeftMargin, mRightMargin, mTopMargin, mBottomMargin,
				mRowHeight, mNumCol, mRowWidths, mUnits, mJustification,
				mRowHeadings);

		// Fetches rows between the from and to times set by updateDisplay or restored from
		// preferences.
		Cursor c = mDbHelper.fetchAllWeightsDateRange(m_Fromdatetime, m_Todatetime);
		startManagingCursor(c);
		String reportTitle = "Weight Record Detail Report";
		// Uses the formatted button strings, so the subtitle shows the same dates as the buttons.
		String reportSubtitle = "All People - Between " + m_Fromdatestring + " and " + m_Todatestring;
		pdfData = GeneratePDF(c, mLayout, reportTitle, reportSubtitle,
				filename);
		// Written at the root of external storage; outputToFile shows any failure as a toast.
		newFile = new File(Environment.getExternalStorageDirectory() + "/"
				+ filename);
		outputToFile(newFile, pdfData);

		c.close();
	}

	/**
	 * This report displays the weight and note for a person.
	 * The print layout is defined below. The weight record date is printed first, 
	 * followed by the weight and note. 
	 * 
	 * <pre>
	 *    ----------------------------------------------
	 *    | Weight Date | Weight | Note |
	 *    ----------------------------------------------
	 *    </pre>
	 * 
	 */

	private void personReport() {

		// Inches: 0.75 left margin plus columns of 1.25 + 1.25 + 1.125 gives a table 3.625 wide,
		// ending at 4.375.
		double normalx0 = 0.750;
		double normalw0 = 1.250;
		double normalw1 = 1.250;
		double normalw2 = 1.125;

		mLeftMargin = normalx0;
		mRightMargin = 0.5;
		mTopMargin = 0.5;
		mBottomMargin = 0.5;
		mRowHeight = 0.125;
		mNumCol = 3;
		mRowWidths = new double[3];
		mRowWidths[0] = normalw0;
		mRowWidths[1] = normalw1;
		mRowWidths[2] = normalw2;
		mUnits = INCHES;
		mJustification = new int[3];
		mJustification[0] = ReportLayout.JUSTIFICATION_CENTER;
		mJustification[1] = ReportLayout.JUSTIFICATION_CENTER;
		mJustification[2] = ReportLayout.JUSTIFICATION_CENTER;

		String[] mRowHeadings = new String[3];
		mRowHeadings[0] = "Weight Date";
		mRowHeadings[1] = "Weight";
		mRowHeadings[2] = "Note";

		// Set the file name

		long inttime = System.currentTimeMillis();
		CharSequence inFormat = "yyyy-MM-dd_hh-mm-ss";
		String date = (String) DateFormat.format(inFormat, inttime);
		String filename = "WeightReport_" + date + ".pdf";

		String pdfData;
		mLayout = new ReportLayout(ReportView.this, mPageWidth, mPageHeight,
				mLeftMargin, mRightMargin, mTopMargin, mBottomMargin,
				mRowHeight, mNumCol, mRowWidths, mUnits, mJustification,
				mRowHeadings);

		// m_personId is the row id last delivered by the person spinner.
		Cursor c = mDbHelper.fetchPersonWeightsDateRange(m_personId, m_Fromdatetime, m_Todatetime);
		startManagingCursor(c);
		Cursor person = mDbHelper.fetchPerson(m_personId);
		startManagingCursor(person);
		String nick = "";
		int index = person.getColumnIndex("nickname");
		// nick stays empty when the cursor has no nickname column.
		if(index > -1) {
			nick = person.getString(index);
		}
		String reportTitle = "Weight Record Detail Report";
		String reportSubtitle = "Person: " + nick + " - Between " + m_Fromdatestring + " and " + m_Todatestring;
		pdfData = GeneratePersonPDF(c, mLayout, reportTitle, reportSubtitle,
			filename);
		newFile = new File(Environment.getExternalStorageDirectory() + "/"
				+ filename);
		outputToFile(newFile, pdfData);

		c.close();
		person.close();

	}

	/**
	 * This method formats the data into a pdf document using the PDFWriter
	 * utility. The items are written one by one into the pdf file.
	 * 
	 * @return the PDF content
	 */

	public String GeneratePDF(Cursor c, ReportLayout mLayout, String title,
		String subtitle, String filename) {

		// Paint is used only to measure strings, so that ReportLayout can place them according to
		// each column's justification.
		Rect bounds = new Rect();
		Paint paint = new Paint();
		PDFWriter mPDFWriter = new PDFWriter();

		// Page size comes from the layout, which got it from the page spinner's inch values.
		mPDFWriter.setPageWidth(mLayout.getWidth());
		mPDFWriter.setPageHeight(mLayout.getHeight());

		Rect Box = mLayout.getBox();
		Point pt;

		// Bold faces are named by appending -Bold, e.g. Helvetica-Bold; Times-Roman is first
		// shortened to Times, which gives Times-Bold.
		String shortName = mFontName;
		if (mFontName == "Times-Roman") shortName = "Times";

		pt = mLayout.getTitlePosition();
		mPDFWriter.setPageFont(StandardFonts.SUBTYPE, shortName + "-Bold");
		// PDF operator that sets the fill colour to black in RGB, so the following text is drawn
		// black.
		mPDFWriter.addRawContent("0 0 0 rg\n");
		mPDFWriter.addText(pt.x, pt.y, 18, title);

		// Print sub title
		pt = mLayout.getSubTitlePosition();

		mPDFWriter.setPageFont(StandardFonts.SUBTYPE, shortName + "-Bold");
		mPDFWriter.addRawContent("0 0 0 rg\n");
		mPDFWriter.addText(pt.x, pt.y, 12, subtitle);

		// Print column Headings

		mPDFWriter.setPageFont(StandardFonts.SUBTYPE, shortName + "-Bold");
		mPDFWriter.addRawContent("0 0 0 rg\n");
		paint.setTextSize(12);
		Typeface type = null;
		Typeface.create(StandardFonts.TIMES_ROMAN, Typeface.NORMAL);
		paint.setTypeface(type);

		{
			// Columns are 1-based for the layout calls and 0-based for the headings array.
			for (int i = 1; i <= mLayout.getCol(); i++) {
				double len;
				char[] s = mLayout.getHeading(i - 1).toCharArray();
				paint.getTextBounds(s, 0, s.length, bounds);
				// The text's pixel width at the current size, divided by 72, is passed to the
				// layout as inches; a string 90 units wide gives 1.25.
				len = bounds.right / 72.0;
				pt = mLayout.getHeadingPosition(i, len);
				mPDFWriter.addText(pt.x, pt.y, 12, mLayout.getHeading(i - 1));
			}
		}

		// Print units
		{
			// Second heading line under each column: nothing under the date, then a label, the
			// chosen weight unit label, and another label.
			String[] unitsString = new String[4];
			unitsString[0] = "";
			unitsString[1] = "Nickname";
			unitsString[2] = m_weightUnits;
			unitsString[3] = "Notes";

			for (int i = 1; i <= mLayout.getCol(); i++) {
				double len;
				String s = unitsString[i - 1];
				paint.setTextSize(9);
				if (s != null) {
					paint.getTextBounds(s, 0, s.length(), bounds);
					len = bounds.right / 72.0;
					pt = mLayout.getUnitPosition(i, len);
					mPDFWriter.addText(pt.x, pt.y, 9, s);
				}
			}
		}
		// Draw a line under headings bow
		pt = mLayout.getDividerLine();
		// Horizontal rule across the table box at the divider's height.
		mPDFWriter.addLine(Box.right, pt.y, Box.left, pt.y);

		// print out the data rows one by one till there are no more data

		if (c != null && c.getCount() > 0) {

			// Row text uses the regular font name, not the bold one.
			mPDFWriter.setPageFont(StandardFonts.SUBTYPE, mFontName);
			mPDFWriter.addRawContent("0 0 0 rg\n");

			int nRows = c.getCount();
			int index;
			c.moveToFirst();

			int i = 0, j = 0;
			double len;
			String s = "";
			long id = 0;

			paint.setTextSize(10);
			type = null;
			Typeface.create(StandardFonts.TIMES_ROMAN,
					Typeface.NORMAL);
			paint.setTypeface(type);
			int nNotes = 0;
			// j is the output row and advances once per record. The loop leaves through the break
			// after the last record, so nRows * 2 only bounds it; with 3 records, rows 1 to 3 are
			// filled.
			for (j = 1; j <= nRows * 2; j++) {

				i = 1;
				index = c.getColumnIndex("datetime");

				if (index >= 0) {
					long inttime = c.getLong(index);
					// Row dates use this fixed pattern with a 12-hour hour, not the preferred date
					// format.
					CharSequence inFormat = "yyyy-MM-dd_hh-mm-ss";
					s = (String) DateFormat.format(inFormat, inttime);
				}

				paint.getTextBounds(s, 0, s.length(), bounds);
				len = bounds.right / 72.0;

				mPDFWriter.addText(mLayout.getPosition(i, j + nNotes, len).x,
						mLayout.getPosition(i, j + nNotes, len).y, 10, s);

				i = 2;
				// Shows N/A unless the person lookup finds a nickname; id keeps the previous
				// record's value when the column is absent.
				s = "N/A";
				index = c.getColumnIndex("person_id");
				if (index >= 0) {
					id = c.getLong(index);
				}

				if (id >= 0) {
					Cursor person =  mDbHelper.fetchPerson(id);
					if (person != null) {
						startManagingCursor(person);
						if(person.moveToFirst()) {
							int index2 = person.getColumnIndex("nickname");
							if(index2 >= 0) {
								s = person.getString(index2);
							}
							person.close();
						}
					}
				}

				paint.getTextBounds(s, 0, s.length(), bounds);
				len = bounds.right / 72.0;
				mPDFWriter.addText(mLayout.getPosition(i, j + nNotes, len).x,
						mLayout.getPosition(i, j + nNotes, len).y, 10, s);

				i = 3;
				index = c.getColumnIndex("weight");
				if (index >= 0) {
					// Converts to the preferred units; a factor of 2.0 would turn a stored 70 into
					// 140.0.
					double converted = c.getDouble(index) * m_weightunitsconv;
					s = String.format("%.1f", converted);
				}
				paint.getTextBounds(s, 0, s.length(), bounds);
				len = bounds.right / 72.0;
				mPDFWriter.addText(mLayout.getPosition(i, j + nNotes, len).x,
						mLayout.getPosition(i, j + nNotes, len).y, 10, s);

				i = 4;
				index = c.getColumnIndex("note");
				if (index >= 0) {
					s = c.getString(index);
				}
				paint.getTextBounds(s, 0, s.length(), bounds);
				len = bounds.right / 72.0;
				mPDFWriter.addText(mLayout.getPosition(i, j + nNotes, len).x,
						mLayout.getPosition(i, j + nNotes, len).y, 10, s);

				// Cleared so that, if the datetime column is absent, the next record's date cell
				// is empty instead of repeating this row's note.
				s = "";
				if (c.moveToNext() == false)
					break;

			}
		}

		return mPDFWriter.asString();

	}

	/**
	 * Draws the same title, headings and rows as GeneratePDF, but with three columns and no person
	 * lookup, then adds a closing rule and the difference between the first and last weights.
	 */
	public String GeneratePersonPDF(Cursor c, ReportLayout mLayout, String title,
		String subtitle, String filename) {

		Rect bounds = new Rect();
		Paint paint = new Paint();
		PDFWriter mPDFWriter = new PDFWriter();

		mPDFWriter.setPageWidth(mLayout.getWidth());
		mPDFWriter.setPageHeight(mLayout.getHeight());

		Rect Box = mLayout.getBox();
		Point pt;

		String shortName = mFontName;
		if (mFontName == "Times-Roman") shortName = "Times";

		pt = mLayout.getTitlePosition();
		mPDFWriter.setPageFont(StandardFonts.SUBTYPE, shortName + "-Bold");
		mPDFWriter.addRawContent("0 0 0 rg\n");
		mPDFWriter.addText(pt.x, pt.y, 18, title);

		// Print sub title
		pt = mLayout.getSubTitlePosition();

		mPDFWriter.setPageFont(StandardFonts.SUBTYPE, shortName + "-Bold");
		mPDFWriter.addRawContent("0 0 0 rg\n");
		mPDFWriter.addText(pt.x, pt.y, 12, subtitle);

		// Print column Headings

		mPDFWriter.setPageFont(StandardFonts.SUBTYPE, shortName + "-Bold");
		mPDFWriter.addRawContent("0 0 0 rg\n");
		paint.setTextSize(12);
		Typeface type = null;
		Typeface.create(StandardFonts.TIMES_ROMAN, Typeface.NORMAL);
		paint.setTypeface(type);

		{
			for (int i = 1; i <= mLayout.getCol(); i++) {
				double len;
				char[] s = mLayout.getHeading(i - 1).toCharArray();
				paint.getTextBounds(s, 0, s.length, bounds);
				len = bounds.right / 72.0;
				pt = mLayout.getHeadingPosition(i, len);
				mPDFWriter.addText(pt.x, pt.y, 12, mLayout.getHeading(i - 1));
			}
		}

		// Print units
		{
			String[] unitsString = new String[3];
			unitsString[0] = "";
			unitsString[1] = m_weightUnits;
			unitsString[2] = "Notes";

			for (int i = 1; i <= mLayout.getCol(); i++) {
				double len;
				String s = unitsString[i - 1];
				paint.setTextSize(9);
				if (s != null) {
					paint.getTextBounds(s, 0, s.length(), bounds);
					len = bounds.right / 72.0;
					pt = mLayout.getUnitPosition(i, len);
					mPDFWriter.addText(pt.x, pt.y, 9, s);
				}
			}
		}
		// Draw a line under headings bow
		pt = mLayout.getDividerLine();
		mPDFWriter.addLine(Box.right, pt.y, Box.left, pt.y);

		// print out the data rows one by one till there are no more data

		if (c != null && c.getCount() > 0) {

			mPDFWriter.setPageFont(StandardFonts.SUBTYPE, mFontName);
			mPDFWriter.addRawContent("0 0 0 rg\n");

			int nRows = c.getCount();
			int index;
			c.moveToFirst();

			int i = 0, j = 0;
			double len;
			String s = "";

			paint.setTextSize(10);
			type = null;
			Typeface.create(StandardFonts.TIMES_ROMAN,
					Typeface.NORMAL);
			paint.setTypeface(type);
			int nNotes = 0;
			int totalRowsUsed = 0;
			double lastWeight = 0.0;
			double startWeight = 0.0;
			
			for (j = 1; j <= nRows * 2; j++) {

				i = 1;
				index = c.getColumnIndex("datetime");

				if (index >= 0) {
					long inttime = c.getLong(index);
					CharSequence inFormat = "yyyy-MM-dd_hh-mm-ss";
					s = (String) DateFormat.format(inFormat, inttime);
				}

				paint.getTextBounds(s, 0, s.length(), bounds);
				len = bounds.right / 72.0;

				mPDFWriter.addText(mLayout.getPosition(i, j + nNotes, len).x,
						mLayout.getPosition(i, j + nNotes, len).y, 10, s);

				i = 2;
				index = c.getColumnIndex("weight");
				if (index >= 0) {
					double converted = c.getDouble(index) * m_weightunitsconv;
					// j matches the cursor position, so j == 1 is the first record and j == nRows
					// is the last.
					if (j == 1) startWeight = converted; // First weight is the start   
					if (j == nRows) lastWeight = converted; // Last weight is the last   
					s = String.format("%.1f", converted);
				}

				paint.getTextBounds(s, 0, s.length(), bounds);
				len = bounds.right / 72.0;
				mPDFWriter.addText(mLayout.getPosition(i, j + nNotes, len).x,
						mLayout.getPosition(i, j + nNotes, len).y, 10, s);

				i = 3;
				index = c.getColumnIndex("note");
				if (index >= 0) {
					s = c.getString(index);
				}
				paint.getTextBounds(s, 0, s.length(), bounds);
				len = bounds.right / 72.0;
				mPDFWriter.addText(mLayout.getPosition(i, j + nNotes, len).x,
						mLayout.getPosition(i, j + nNotes, len).y, 10, s);

				s = "";
				if (c.moveToNext() == false) {
					// Remembers the last filled row so the summary goes below it.
					totalRowsUsed = j + nNotes;
					break;
				}
	
			}
			
			// Print the weight loss on a line at the end

			Point p = mLayout.getPosition(1, totalRowsUsed + 1, 10);
			
			// The rule sits on the row after the data and the difference one row lower, in the
			// weight column. With 3 records of 80.0, 79.0 and 78.5, the line is at row 4 and 1.5
			// at row 5; a positive number is a drop from the first record to the last in the
			// cursor's order.
			mPDFWriter.addLine(Box.right, p.y, Box.left, p.y);
			
			// Two rows below the last data row, one row past the closing rule.
			j = totalRowsUsed + 2;
			
			i = 2;
			// Start and last weights are already converted to the display units
			s = String.format("%.1f", startWeight - lastWeight);
			
			paint.getTextBounds(s, 0, s.length(), bounds);
			len = bounds.right / 72.0;
			mPDFWriter.addText(mLayout.getPosition(i, j, len).x,
					mLayout.getPosition(i, j, len).y, 10, s);


			
		}

		return mPDFWriter.asString();

	}

	/**
	 * createNewFile and write failures are reported in a toast. The "PDF File Created" toast
	 * appears only when the whole write succeeds.
	 */
	private void outputToFile(File newFile, String pdfData) {

		try {
			// If the file already exists, createNewFile returns false, which is ignored; the
			// stream below overwrites the file anyway.
			newFile.createNewFile();
			try {
				FileOutputStream pdfFile = new FileOutputStream(newFile);
				try {
					// The PDF text is encoded with the platform's default charset.
					pdfFile.write(pdfData.getBytes());
				} finally {
					// The finally block closes the stream even if the write throws; the
					// IOException then goes to the outer catch, so the success toast is skipped.
					pdfFile.close();
				}
				
				Toast.makeText(ReportView.this, "PDF File Created", Toast.LENGTH_SHORT).show();
				
			} catch (FileNotFoundException e) {
				Toast.makeText(ReportView.this, "IOException: " + e, Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (IOException e) {
			Toast.makeText(ReportView.this, "IOException: " + e, Toast.LENGTH_SHORT).show();
		}

	}

	private void outputToScreen(File newFile) {

		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// A file: URI to the written report, opened by whatever app handles PDFs; if none does, a
		// toast says so.
		intent.setDataAndType(Uri.fromFile(newFile), "application/pdf");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ReportView.this, "Activity not found", Toast.LENGTH_SHORT).show();
		}

	}

	private void attachToEmail(File newFile) {

		try {
			// Share intent that carries the PDF as an attached stream; if no app handles it, the
			// exception is caught and nothing is shown.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TITLE, "WeightRecord");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT,
					"WeightRecord PDF Report attachment");
			sendIntent.setType("application/pdf");
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newFile));
			// Lets the receiving app read the attached file URI.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(sendIntent);

		} catch (ActivityNotFoundException e) {
			
		}

	}
	
	private void startPersonSpinner() {
		
		
		// The people cursor feeds the spinner. With no people, the spinner gets no adapter or
		// listener, so m_person and m_personId keep their earlier values.
		m_peoplecursor = mDbHelper.fetchAllPeopleAll();
		startManagingCursor(m_peoplecursor);
		m_personspinner = (Spinner) findViewById(R.id.personspin);
		if(m_peoplecursor.getCount() > 0) {
			String[] from = new String[] {"nickname"};
			int[] to = new int[] {android.R.id.text1};

			// Shows each person's nickname. The adapter's item id, passed to the listener, is the
			// person's row id, which the queries use.
			m_peopleadapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, m_peoplecursor, from, to);

			m_peopleadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			m_personspinner.setAdapter(m_peopleadapter);

			m_personspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {       
				public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
					m_person = selectedPosition;
					m_personId = id;
				}

				public void onNothingSelected(AdapterView<?> parent) { }       
			});  

		}
	}
	
	private void fillUnitsFromPref() {
		m_pref = PreferenceProvider.getInstance(this);
		// Each preference is an index into parallel resource arrays, so label and conversion
		// arrays must line up. An index past either array throws, and each conversion string is
		// parsed as a decimal number.
		int index = m_pref.getInt("weight_preference", 0);
		m_weightUnits = ctx.getResources().getStringArray(R.array.weight_type)[index];
		String s = ctx.getResources().getStringArray(R.array.weight_conversion)[index];
		m_weightunitsconv = Double.parseDouble(s);
		index = m_pref.getInt("distance_preference", 0);
		m_distanceUnits = ctx.getResources().getStringArray(R.array.distance_type)[index];
		m_distanceunitsconv = Double.parseDouble(ctx.getResources().getStringArray(R.array.distance_conversion)[index]);
		index = m_pref.getInt("date_preference", 0);
		// Picks the date pattern used for the buttons and the subtitle.
		m_datePref = ctx.getResources().getStringArray(R.array.date_string)[index];
	}

}
