/*
 * Holds one person's profile from the weight database: nickname, height, start, target and last
 * weights, unit choices, start and sync dates, target weeks, note and pin. An instance is filled
 * once, from ContentValues or from a Cursor row, through private setters, and afterward exposes
 * only getters. Any field the source lacks keeps its initializer (0 or ""). The static getPosition
 * helpers turn an id or label into a list index for selecting a row, and calcBMI and
 * calcPercentGoal derive figures from the stored weights and height.
 */
package com.solrodex.weightrecord;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

public class Person {
	
    /**
     * Person table db field ids
     */
    
    public static final String _ID = "_id";
    /**
     * Column names of the person table; both constructors look values up by these keys, and
     * PersonList binds its row views to them.
     */
    public static final String NICKNAME = "nickname";
    public static final String HEIGHT = "height";
    public static final String START_DATE = "start_date";
    public static final String TARGET_WEEKS = "target_weeks";
    public static final String TARGET_WEIGHT = "target_weight";
    public static final String START_WEIGHT = "start_weight";
    public static final String LAST_WEIGHT = "last_weight";
    public static final String NOTE = "note";
    public static final String DISTANCE_UNITS = "distance_units";
    public static final String WEIGHT_UNITS = "weight_units";
    public static final String PIN = "pin";
    public static final String SYNC_DATE = "sync_date";
    
	private String m_nickname = "";
	private long m_id = 0;
	private double m_start_weight = 0;
	private double m_last_weight = 0;
	private double m_height = 0;
	private double m_target_weight = 0;
	private int m_distance_units = 0;
	private int m_weight_units = 0;
	private String m_note = "";
	private long m_startdate = 0;		// UTC time (in millisecond) : From 1-Jan-1970 GMT	
	private int m_target_weeks;
	private String m_pin = "";
	private long m_sync_date = 0;

	/**
	 * Copies only keys that are present and non-null, so missing keys leave the field at its
	 * initializer; for example, values without HEIGHT give getHeight() 0 and therefore calcBMI()
	 * 0.
	 */
	public Person(ContentValues values)
	{
		String t_nickname = values.getAsString(NICKNAME);
		if (t_nickname != null) {
			setNickname(t_nickname);
		}
		
		String t_pin = values.getAsString(PIN);
		if (t_pin != null) {
			setPin(t_pin);
		}

		Double t_height = values.getAsDouble(HEIGHT);
		if (t_height != null) {
			setHeight(t_height);
		}
		
		Double t_start_weight = values.getAsDouble(START_WEIGHT);
		if (t_start_weight != null) {
			setStartWeight(t_start_weight);
		}
		
		Double t_last_weight = values.getAsDouble(LAST_WEIGHT);
		if (t_last_weight != null) {
			setLastWeight(t_last_weight);
		}
		
		Double t_target_weight = values.getAsDouble(TARGET_WEIGHT);
		if (t_target_weight != null) {
			setTargetWeight(t_target_weight);
		}
		
		Long t_start_date = values.getAsLong(START_DATE);
		if (t_start_date != null) {
			setStartDate(t_start_date);
		}

		Long t_sync_date = values.getAsLong(SYNC_DATE);
		if (t_sync_date != null) {
			setSyncDate(t_sync_date);
		}

		Integer t_target_weeks = values.getAsInteger(TARGET_WEEKS);
		if (t_target_weeks != null) {
			setTargetWeeks(t_target_weeks);
		}

		Long t_id = values.getAsLong(_ID);
		if (t_id != null) {
			setID(t_id);
		}
		
		Integer t_weight_units = values.getAsInteger(WEIGHT_UNITS);
		if (t_weight_units != null) {
			setWeightUnits(t_weight_units);
		}

		Integer t_distance_units = values.getAsInteger(DISTANCE_UNITS);
		if (t_distance_units != null) {
			setDistUnits(t_distance_units);
		}
		
		String t_note = values.getAsString(NOTE);
		if (t_note != null) {
			setNote(t_note);
		}
	}

	/**
	 * Reads whatever row the cursor currently points at, without moving it; an empty cursor yields
	 * a person with every field at its default.
	 */
	public Person(Cursor c)
	{
		// cursor should not be null.
		if(c.getCount() > 0)
		{
			int columnIndex;
			
			// getColumnIndex returns -1 for a column absent from the query's projection, and such
			// a column is skipped instead of read.
			columnIndex = c.getColumnIndex(_ID);
			if (columnIndex > -1) {
				// The value from getLong, getInt or getDouble is a boxed primitive and so is never
				// null; only the getString results are actually filtered by these null checks.
				Long id = c.getLong(columnIndex);
				if (id != null) {
					setID(id);
				}
			}

			columnIndex = c.getColumnIndex(DISTANCE_UNITS);
			if (columnIndex > -1) {
				Integer dist_units = c.getInt(columnIndex);
				if (dist_units != null) {
					setDistUnits(dist_units);
				}
			}
			columnIndex = c.getColumnIndex(HEIGHT);
			if (columnIndex > -1) {
				Double height = c.getDouble(columnIndex);
				if (height != null) {
					setHeight(height);
				}
			}
			columnIndex = c.getColumnIndex(LAST_WEIGHT);
			if (columnIndex > -1) {
				Double last_weight = c.getDouble(columnIndex);
				if (last_weight != null) {
					setLastWeight(last_weight);
				}
			}
			columnIndex = c.getColumnIndex(NICKNAME);
			if (columnIndex > -1) {
				String nickname = c.getString(columnIndex);
				if (nickname != null) {
					setNickname(nickname);
				}
			}
			columnIndex = c.getColumnIndex(NOTE);
			if (columnIndex > -1) {
				String note = c.getString(columnIndex);
				if (note != null) {
					setNote(note);
				}
			}
			
			columnIndex = c.getColumnIndex(PIN);
			if (columnIndex > -1) {
				String pin = c.getString(columnIndex);
				if (pin != null) {
					setPin(pin);
				}
			}
			
			columnIndex = c.getColumnIndex(START_DATE);
			if (columnIndex > -1) {
				Long start_date = c.getLong(columnIndex);
				if (start_date != null) {
					setStartDate(start_date);
				}
			}

			columnIndex = c.getColumnIndex(SYNC_DATE);
			if (columnIndex > -1) {
				Long sync_date = c.getLong(columnIndex);
				if (sync_date != null) {
					setSyncDate(sync_date);
				}
			}

			columnIndex = c.getColumnIndex(START_WEIGHT);
			if (columnIndex > -1) {
				Double start_weight = c.getDouble(columnIndex);
				if (start_weight != null) {
					setStartWeight(start_weight);
				}
			}
			columnIndex = c.getColumnIndex(TARGET_WEEKS);
			if (columnIndex > -1) {
				Integer target_weeks = c.getInt(columnIndex);
				if (target_weeks != null) {
					setTargetWeeks(target_weeks);
				}
			}
			columnIndex = c.getColumnIndex(TARGET_WEIGHT);
			if (columnIndex > -1) {
				Double target_weight = c.getDouble(columnIndex);
				if (target_weight != null) {
					setTargetWeight(target_weight);
				}
			}
			columnIndex = c.getColumnIndex(WEIGHT_UNITS);
			if (columnIndex > -1) {
				Integer weight_units = c.getInt(columnIndex);
				if (weight_units != null) {
					setWeightUnits(weight_units);
				}
			}
		}
	}
	
	public Person(long id) {
	}

	private void setWeightUnits(int weight_units) {
		m_weight_units = weight_units;
	}

	private void setID(Long id) {
		m_id = id;
	}

	private void setPin(String pin) {
		m_pin = pin;
	}

	private void setTargetWeeks(int target_weeks) {
		m_target_weeks = target_weeks;
	}

	private void setStartDate(long start_date) {
		m_startdate = start_date;
	}

	private void setSyncDate(long sync_date) {
		m_sync_date = sync_date;
	}

	private void setTargetWeight(Double target_weight) {
		m_target_weight = target_weight;
	}

	private void setStartWeight(Double start_weight) {
		m_start_weight = start_weight;
	}

	private void setLastWeight(Double last_weight) {
		m_last_weight = last_weight;
	}

	private void setHeight(Double height) {
		m_height = height;
	}

	private void setDistUnits(Integer distance_units) {
		m_distance_units = distance_units;
	}

	private void setNote(String note) {
		m_note = note;
	}

	private void setNickname(String nickname) {
		m_nickname = nickname;
	}

	public String getNickname()
	{
		return m_nickname;
	}
	
	public int getWeightUnits()
	{
		return m_weight_units;
	}
	
	/**
	 * Boxes m_id, so the result is never null; it is 0 when no id was supplied.
	 */
	public Long getID()
	{
		return m_id;
	}
	
	public int getTargetWeeks()
	{
		return m_target_weeks;
	}
	
	public long getStartDate()
	{
		return m_startdate;
	}
	
	public long getSyncDate()
	{
		return m_sync_date;
	}
	
	public double getTargetWeight()
	{
		return m_target_weight;
	}
	
	public double getStartWeight()
	{
		return m_start_weight;
	}
	
	public double getLastWeight()
	{
		return m_last_weight;
	}
	
	public double getHeight()
	{
		return m_height;
	}
	
	public int getDistUnits()
	{
		return m_distance_units;
	}
	
	public String getNote()
	{
		return m_note;
	}
	
	public String getPin()
	{
		return m_pin;
	}
	
	/**
	 * Returns the index of the last adapter row whose item id equals id. It returns 0 when no row
	 * matches or adapter is null, so an unknown id selects the first row; for example, ids [5, 9,
	 * 12] with id 9 give 1.
	 */
	public static int getPosition( SimpleCursorAdapter adapter, long id)
	{
		int selected = 0;
		if (adapter != null)
		{
			int count = adapter.getCount();
			for ( int i=0; i < count; i++)
			{
				long adapter_id = adapter.getItemId(i);
				if (id == adapter_id)
				{
					selected = i;
				}
			}
		}
		return selected;
	}
	
	/**
	 * Same search as the SimpleCursorAdapter overload, but for an ArrayAdapter, whose getItemId
	 * supplies the ids compared.
	 */
	public static int getPosition( ArrayAdapter adapter, long id)
	{
		int selected = 0;
		if (adapter != null)
		{
			int count = adapter.getCount();
			for ( int i=0; i < count; i++)
			{
				long adapter_id = adapter.getItemId(i);
				if (id == adapter_id)
				{
					selected = i;
				}
			}
		}
		return selected;
	}
	
	/**
	 * Compares each item's displayed text to position, a label rather than an index, ignoring
	 * case; position must not be null once the spinner has items, since equalsIgnoreCase is called
	 * on it.
	 */
	public static int getPosition( Spinner spinner, String position )
	{
		int selected = 0;
		if (spinner != null)
		{
			int count = spinner.getCount();
			for ( int i=0; i < count; i++)
			{
				String adapter_str = spinner.getItemAtPosition(i).toString();
				if (position.equalsIgnoreCase(adapter_str))
				{
					selected = i;
				}
			}
		}
		return selected;
	}
	
	public double calcBMI( )
	{
		double bmi = 0;
		// A zero or negative height returns 0 instead of dividing by zero.
		if( m_height > 0.0 )
		{
			double ht = m_height;
			// Expects pounds and feet. Since 1 ft² = 144 in², the factor 703/144 applied to lb/ft²
			// gives the usual 703·lb/in² BMI; for example, 150 lb at 5.5 ft gives 150/30.25 ≈
			// 4.959, times 4.882 ≈ 24.2.
			bmi = m_last_weight/(ht*ht) * 703.0 / 144.0;
		}
		return bmi;
	}
	
	/**
	 * Same formula as calcBMI(), applied to the given weight and height instead of the stored
	 * fields.
	 */
	public double calcBMI( double weight, double ht )
	{
		double bmi = 0;
		if( ht > 0.0 )
		{
			bmi = weight/(ht*ht) * 703.0 / 144.0; 	// always english converted units
		}
		return bmi;
	}
	
	/**
	 * Returns progress toward the target as a percentage, covering loss goals (start above target)
	 * in the first branch and gain goals in the else branch.
	 */
	public double calcPercentGoal() {
		double percent = 0.0;

		// already achieved goal.  GOAL is met!
		if (m_start_weight > m_target_weight) {
			// Only strictly below target short-cuts to 100; exactly at target falls through to the
			// formula, which also yields 100.
			if (m_last_weight < m_target_weight ) {
				percent = 100.0;
			}
			else if (m_last_weight > m_start_weight ) {
				percent = 0.0;		// weight increased
			}
			else {
				// Here target ≤ last ≤ start and start > target, so the divisor is positive; for
				// example, start 200, target 180 and last 190 give (200−190)·100/20 = 50.
				percent = (m_start_weight - m_last_weight) * 100.0 / (m_start_weight - m_target_weight);
			}
		}
		else
		{
			// Also handles start equal to target: any last weight at or above it gives 100, and
			// anything below gives 0, before any division.
			if (m_last_weight >= m_target_weight ) {
				percent = 100.0;
			}
			else if (m_last_weight < m_start_weight ) {
				percent = 0.0;		// weight decreased
			}
			else {
				// Start is below target here, so the divisor is never zero.
				percent = (-m_start_weight + m_last_weight) * 100.0 / (-m_start_weight + m_target_weight);
			}			
		}

		return percent;
	}

}
