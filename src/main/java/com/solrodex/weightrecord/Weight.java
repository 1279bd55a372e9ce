/*
 * Holds one weight record for a person: the value, timestamp, note, person id and unit codes. It
 * is filled either from ContentValues or from the current row of a Cursor, using the column-name
 * constants as keys. Each constructor copies only the keys or columns that are present. The rest
 * keep their defaults: 0, an empty note, or -1 for the person id and unit codes.
 */
package com.solrodex.weightrecord;

import android.content.ContentValues;
import android.database.Cursor;

public class Weight {
	// This class represents the weight table in the weight database
	// It is good practice to assign a unique ID to each table, even if the
	// information uniquely identifies the record.
	public static final String _ID = "_id";

	public static final String WEIGHT = "weight";
	public static final String DATETIME = "datetime";
	public static final String NOTE = "note";
	public static final String PERSON_ID = "person_id";
	public static final String WEIGHT_UNITS = "weight_units";
	public static final String DIST_UNITS = "dist_units";

	private double m_weight = 0;
	private long m_datetime = 0;
	private String m_note = "";

	/**
	 * -1 marks a person id or unit code that was never set.
	 */
	private long m_personId = -1;
	private int m_dist_units = -1;
	private int m_weight_units = -1;

	private Person m_person = null;
	private Weight m_previous = null;
	private Weight m_next = null;

	/**
	 * A key that is missing or holds null leaves the matching field at its default.
	 */
	public Weight(ContentValues cv)
	{
		Double dValue = cv.getAsDouble(WEIGHT);
		if(dValue != null)
		{
			this.setWeight(dValue);
		}

		Long lValue = cv.getAsLong(DATETIME);
		if(lValue != null)
		{
			this.setDate(lValue);
		}

		String sValue = cv.getAsString(NOTE);
		if(sValue != null)
		{
			this.setNote(sValue);
		}
		lValue = cv.getAsLong(PERSON_ID);
		if(lValue != null)
		{
			this.setPersonId(lValue);
		}
		Integer iValue = cv.getAsInteger(DIST_UNITS);
		if(iValue != null)
		{
			this.setDistUnits(iValue);
		}
		iValue = cv.getAsInteger(WEIGHT_UNITS);
		if(iValue != null)
		{
			this.setWeightUnits(iValue);
		}
	}

	/**
	 * Reads whatever row the cursor is positioned on, so the caller must move it there first.
	 * Columns absent from the query are skipped, and an empty cursor leaves every field at its
	 * default.
	 */
	public Weight(Cursor c)
	{
		if(c.getCount() > 0)
		{
			int iCol = -1;
			Integer iValue = -1;
			Long lValue=-1L;
			Double dValue=-1.0;
			String sValue="";


			iCol = c.getColumnIndex(WEIGHT);
			if(iCol > -1)
			{
				dValue = c.getDouble(iCol);
				if(dValue != null)
				{
					this.setWeight(dValue);
				}
			}

			iCol = c.getColumnIndex(DATETIME);
			if(iCol > -1)
			{
				lValue = c.getLong(iCol);
				if(lValue != null)
				{
					this.setDate(lValue);
				}
			}

			iCol = c.getColumnIndex(NOTE);
			if(iCol > -1)
			{
				sValue = c.getString(iCol);
				if(sValue != null)
				{
					this.setNote(sValue);
				}
			}

			iCol = c.getColumnIndex(PERSON_ID);
			if(iCol > -1)
			{
				lValue = c.getLong(iCol);
				if(lValue != null)
				{
					this.setPersonId(lValue);
				}
			}

			iCol = c.getColumnIndex(DIST_UNITS);
			if(iCol > -1)
			{
				iValue= c.getInt(iCol);
				if(iValue != null)
				{
					this.setDistUnits(iValue);
				}
			}

			iCol = c.getColumnIndex(WEIGHT_UNITS);
			if(iCol > -1)
			{
				iValue= c.getInt(iCol);
				if(iValue != null)
				{
					this.setWeightUnits(iValue);
				}
			}
		}
	}

	/**
	 * Built lazily from m_personId and then cached, so a later setPersonId does not change the
	 * Person returned.
	 */
	public Person getPerson()
	{
		if(m_person == null)
			m_person = new Person( m_personId );

		return m_person;
	}

	public void setWeightUnits(Integer weightUnits)
	{
		m_weight_units = weightUnits;
	}

	public void setDistUnits(Integer distUnits)
	{
		m_dist_units = distUnits;
	}

	public void setPersonId(Long personId)
	{
		m_personId = personId;
	}

	public void setNote(String note)
	{
		m_note = note;
	}

	public void setDate(Long datetime)
	{
		m_datetime = datetime;
	}

	public void setWeight(Double weight)
	{
		m_weight = weight;
	}

	public int getWeightUnits() {
		return m_weight_units;
	}

	public int getDistUnits() {
		return m_dist_units;
	}

	public long getPersonId() {
		return m_personId;
	}

	public String getNote() {
		return m_note;
	}

	public long getDate() {
		return m_datetime;
	}

	/**
	 * Boxes the stored primitive, so it never returns null.
	 */
	public Double getWeight() {
		return m_weight;
	}



}
