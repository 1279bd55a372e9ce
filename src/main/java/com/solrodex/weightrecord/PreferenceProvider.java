/*
 * Wraps one private SharedPreferences file behind a single process-wide instance, and turns stored
 * values into ints or into entries of string-array resources. Callers get the instance with
 * getInstance, then read keys such as WEIGHT or DATE, whose int values serve as indexes into
 * resource arrays.
 */
package com.solrodex.weightrecord;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceProvider 
{
	public static final String WEIGHT = "weight_preference";
	public static final int POUNDS = 0;
	public static final int STONES = 2;
	
	public static final String DISTANCE = "distance_preference";
	public static final int FEET = 0;
	public static final int CENTIMETERS = 1;
	public static final int KILOMETERS = 1;
	
	public static final String DATE = "date_preference";
	public static final String SECURITY = "security_preference";
	
	private static final String PREFERENCE_NAME = "com.solrodex.weightrecord_preferences";
	private SharedPreferences m_settings;
	
	private Context m_activity;
	
	public static final int PW_DISABLED = 0;
	public static final int PW_ENABLED = 1;
	
	public static final int US = 0;
	public static final int UK = 1;
	
	
	/**
	 * Created by the first getInstance call; that call's Context is kept for the life of the
	 * process, and the Context passed to any later call is ignored.
	 */
	private static PreferenceProvider s_instance = null;
	
	private PreferenceProvider(Context context)
	{
		m_activity = context;
		m_settings = m_activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	public static PreferenceProvider getInstance(Context context)
	{
		if(s_instance == null)
		{
			s_instance = new PreferenceProvider( context );
		}
		
		return s_instance;
	}
	
	public long getLong(String key, long default_value){
		return m_settings.getLong(key, default_value);
	}
	
	public int getInt(String key, int default_value){
		int value;
		
		// List-style preferences may hold the index as a string. A stored "2" makes getInt throw
		// ClassCastException and is then parsed to 2. A non-numeric string lets
		// NumberFormatException escape.
		try
		{
			value = m_settings.getInt(key, default_value);
		}
		catch(ClassCastException ex)
		{
			// the value may be stored as a string, so parse it
			value = Integer.parseInt( m_settings.getString(key, String.valueOf(default_value)));
		}
		
		return value;
	}
	
	public String getString(String key, String default_value)
	{
		return m_settings.getString(key, default_value);
	}
	
	public String getString(int arrayId, String pref_key)
	{
		String value="";
		
		try{
			// Example: with a three-entry array, a stored index of 3 reaches the catch and the
			// method returns the empty string.
			int index = this.getInt(pref_key,0);
			String[] value_arr = m_activity.getResources().getStringArray(arrayId);
			value = value_arr[index];
		} catch (IndexOutOfBoundsException ex)
		{
			//failed, just return a empty string.
		}
		
		return value;
	}
	
		
	
	

}
