package com.solrodex.weightrecord;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the weight, person and friend tables of the local SQLite database. It also handles export
 * and import of the database file and the exchange of person data with the WeightShare server.
 */
public class WtDbAdapter {
	private static final String TAG = "WtDbAdapter";
	public static final String KEY_ID = "_id";
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "weightrecord";
	private static final String WEIGHT_TABLE = "weight";
	private static final String PERSON_TABLE = "person";
	private static final String FRIEND_TABLE = "friend";
	private static final int DATABASE_VERSION = 2;
	
	private final Context mCtx;

	/**
	 * Builds all three tables. It is used for a new database and for any version the upgrade does
	 * not recognise. Every column is NOT NULL.
	 */
	private static void createDatabase(SQLiteDatabase db) {
		// Database Table weight
		db.execSQL("CREATE TABLE " + WEIGHT_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +  
			" weight DOUBLE NOT NULL, dist_units INTEGER NOT NULL, weight_units INTEGER NOT NULL," + 
			" datetime INTEGER NOT NULL, person_id INTEGER NOT NULL, note TEXT NOT NULL);");
		// Database Table person
		db.execSQL("CREATE TABLE " + PERSON_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +  
			" nickname TEXT NOT NULL, pin TEXT NOT NULL, height DOUBLE NOT NULL, target_weeks INTEGER NOT NULL," + 
			" start_weight DOUBLE NOT NULL, last_weight DOUBLE NOT NULL," + 
			" target_weight DOUBLE NOT NULL, start_date INTEGER NOT NULL," + 
			" weight_units INTEGER NOT NULL, distance_units INTEGER NOT NULL," + 
			" sync_date INTEGER NOT NULL, note TEXT NOT NULL);");
		// Database Table friend
		db.execSQL("CREATE TABLE " + FRIEND_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +  
		" sync_date INTEGER NOT NULL, nickname TEXT NOT NULL, pin TEXT NOT NULL," +  
		" loss DOUBLE NOT NULL, bmi DOUBLE NOT NULL, last_weight DOUBLE NOT NULL," + 
			" percent DOUBLE NOT NULL, what INTEGER NOT NULL, how INTEGER NOT NULL," +  
			" when_to_share INTEGER NOT NULL, day INTEGER NOT NULL, time INTEGER NOT NULL );");
	}
	
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public WtDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	
	/**
	 * Open the weight database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public WtDbAdapter open() throws SQLException {
		// Must be called before any query or update method, and close() only after this has run,
		// since mDbHelper is set only here.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		mDbHelper.close();
	}
	
	/**
	 * Create a new weight. If the weight is
	 * successfully created return the new rowId for that weight, otherwise return
	 * 0 to indicate failure.
	 *  
	 * @param initialValues the values of the weight
	 * @return rowId or 0 if failed
	 */
	public long createWeight(ContentValues initialValues) {
		long Id=0;
		try {
			// AUTOINCREMENT row ids start at 1, so the 0 returned after a failed insert never
			// clashes with a real id.
			Id = mDb.insertOrThrow(WEIGHT_TABLE, null, initialValues);
		}
		catch(SQLException ex) {
			Toast.makeText(mCtx,"SQLException "+ex,Toast.LENGTH_SHORT).show();
		}
		return Id;
	}
	/**
	 * Create a new person. If the person is
	 * successfully created return the new rowId for that person, otherwise return
	 * 0 to indicate failure.
	 *  
	 * @param initialValues the values of the person
	 * @return rowId or 0 if failed
	 */
	public long createPerson(ContentValues initialValues) {
		long Id=0;
		try {
			// Same contract as createWeight: 0 means the insert failed and a toast was shown.
			Id = mDb.insertOrThrow(PERSON_TABLE, null, initialValues);
		}
		catch(SQLException ex) {
			Toast.makeText(mCtx,"SQLException "+ex,Toast.LENGTH_SHORT).show();
		}
		return Id;
	}

	/**
	 * Create a new friend. If the friend is
	 * successfully created return the new rowId for that friend, otherwise return
	 * 0 to indicate failure.
	 *  
	 * @param initialValues the values of the friend
	 * @return rowId or 0 if failed
	 */
	public long createFriend(ContentValues initialValues) {
		long Id=0;
		try {
			// Same contract as createWeight.
			Id = mDb.insertOrThrow(FRIEND_TABLE, null, initialValues);
		}
		catch(SQLException ex) {
			Toast.makeText(mCtx,"Create Friend SQLException "+ex,Toast.LENGTH_SHORT).show();
		}
		return Id;
	}

	/**
	 * Delete the weight with the given rowId
	 * 
	 * @param rowId id of weight to delete
	 * @return true if deleted, false otherwise
	 */ 
	public boolean deleteWeight(long rowId) {
		// rowId is a long, so the selection is always a plain numeric comparison.
		return mDb.delete(WEIGHT_TABLE, "_id=" + rowId, null) > 0;
	}	
	/**
	 * Delete the person with the given rowId
	 * 
	 * @param rowId id of person to delete
	 * @return true if deleted, false otherwise
	 */ 
	public boolean deletePerson(long rowId) {
		return mDb.delete(PERSON_TABLE, "_id=" + rowId, null) > 0;
	}
	/**
	 * Delete the friend with the given rowId
	 * 
	 * @param rowId id of friend to delete
	 * @return true if deleted, false otherwise
	 */ 
	public boolean deleteFriend(long rowId) {
		return mDb.delete(FRIEND_TABLE, "_id=" + rowId, null) > 0;
	}
	
	/**
	 * Return a Cursor over the list of all weights with only datetime
	 * and value in the database
	 * 
	 * @return Cursor over all weights (single table)
	 */
	public Cursor fetchAllWeights() {
		return mDb.query(WEIGHT_TABLE,
						new String[] { "_id","datetime","weight"},
						null, null, null, null, null);
	}
	/**
	 * Return a Cursor over the list of all people with only person 
	 * id (person) and nickname in the database
	 * 
	 * @return Cursor over all people
	 */
	public Cursor fetchAllPeople() {
		return mDb.query(PERSON_TABLE,
						new String[] { "_id","nickname"},
						null, null, null, null, null);
	}
	public Cursor fetchAllFriendsAll() {
		return mDb.query(FRIEND_TABLE,
				null,
				null, null, null, null, null);
	}
	/**
	 * Return a Cursor over the list of all weights in the database
	 * 
	 * @return Cursor over all weights (single table) but all fields
	 */
	public Cursor fetchAllWeightsAll() {
		Cursor mCursor = mDb.query(WEIGHT_TABLE,
				new String[] { "_id","dist_units","person_id","datetime","weight","weight_units","note"},
				null, null, null, null, null);
        return mCursor;
	}
	/**
	 * Get the weights for a time range.
	 * **param startDate the starting weight date
	 * **param endDate the ending weight date
	 */
	public Cursor fetchAllWeightsDateRange(long startDate, long endDate) {
		// Both ends are inclusive, and rows come back in ascending datetime order.
		String selection = "datetime>=" + startDate + " AND datetime<=" + endDate;
		Cursor mCursor = mDb.query(WEIGHT_TABLE,
								new String[] { "_id","dist_units","person_id","datetime","weight","weight_units","note" },
								selection, 
								null, null, null, "datetime");
		return mCursor;
	}
	/**
	 * Get the weights of a person for a time range.
	 * @param personID 
	 * **param startDate the starting weight date
	 * **param endDate the ending weight date
	 */
	public Cursor fetchPersonWeightsDateRange(long personID, long startDate, long endDate) {
		// As in fetchAllWeightsDateRange, but limited to one person.
		String selection = "person_id=" + String.valueOf(personID) + " AND datetime>=" + startDate + " AND datetime<=" + endDate;
		Cursor mCursor = mDb.query(WEIGHT_TABLE,
								new String[] { "_id","dist_units","person_id","datetime","weight","weight_units","note" },
								selection, 
								null, null, null, "datetime");
		return mCursor;
	}
	public Cursor fetchAllPeopleAll() {
		Cursor mCursor = mDb.query(PERSON_TABLE,
								new String[] { "_id","nickname","pin","height","start_date","start_weight","last_weight","target_weeks","target_weight","weight_units","distance_units", "sync_date","note"},
								null, null, null, null, null);
        return mCursor;
	
	}
	/**
	 * Return a Cursor positioned at the weight that matches the given rowId
	 * 
	 * @param rowId id of weight to retrieve
	 * @return Cursor positioned to matching weight, if found
	 * @throws SQLException if weight could not be found/retrieved
	 */
	public Cursor fetchWeight(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, WEIGHT_TABLE, 
				new String[] { "_id","dist_units","person_id","datetime","weight","weight_units","note"}, 
				"_id=" + rowId, 
				null, null, null, null, null);

		// With no matching row, moveToFirst fails and the cursor is empty; callers such as
		// exportPerson check getCount() before reading.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * Return a Cursor positioned at the friend that matches the given pin
	 * 
	 * @param pin pin of friend to retrieve
	 * @return Cursor positioned to matching friend, if found
	 * @throws SQLException if friend could not be found/retrieved
	 */
	public Cursor fetchFriend(String pin) throws SQLException {
		Cursor mCursor = mDb.query(FRIEND_TABLE, 
				null,
				"pin=?", 
				new String[] { String.valueOf(pin) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * Return a Cursor positioned at the person that matches the given rowId
	 * 
	 * @param rowId id of person to retrieve
	 * @return Cursor positioned to matching person, if found
	 * @throws SQLException if person could not be found/retrieved
	 */
	public Cursor fetchPerson(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, PERSON_TABLE, 
				new String[] { "_id","nickname","pin","height","start_date","start_weight","last_weight","target_weeks","target_weight","weight_units","distance_units","sync_date","note"}, 
				"_id=" + rowId, 
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * Return a Cursor positioned at the friend that matches the given rowId
	 * 
	 * @param rowId id of friend to retrieve
	 * @return Cursor positioned to matching friend, if found
	 * @throws SQLException if friend could not be found/retrieved
	 */
	
	public Cursor fetchFriend(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, FRIEND_TABLE, 
				null, 
				"_id=" + rowId, 
				null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * Return the values of the person that matches the given rowId
	 * 
	 * @param rowId id of person to retrieve
	 * @return values of the matching person, or null if no cursor was returned
	 * @throws SQLException if person could not be retrieved
	 */
	public ContentValues fetchPersonData(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, PERSON_TABLE, 
				new String[] { "_id","nickname","pin","height","start_date","start_weight","last_weight","target_weeks","target_weight","weight_units","distance_units", "sync_date","note"}, 
				"_id=" + rowId, 
				null, null, null, null, null);
		ContentValues curVal = null;		
		// Only a null cursor yields null. A missing row still reaches the column reads on an empty
		// cursor.
		if (mCursor != null) {
			mCursor.moveToFirst();
			curVal = new ContentValues();
			curVal.put("_id",mCursor.getLong(mCursor.getColumnIndex("_id")));
			curVal.put("nickname",mCursor.getString(mCursor.getColumnIndex("nickname")));
			curVal.put("pin",mCursor.getString(mCursor.getColumnIndex("pin")));
			curVal.put("height",mCursor.getDouble(mCursor.getColumnIndex("height")));
			curVal.put("start_date",mCursor.getLong(mCursor.getColumnIndex("start_date")));
			curVal.put("start_weight",mCursor.getDouble(mCursor.getColumnIndex("start_weight")));
			curVal.put("last_weight",mCursor.getDouble(mCursor.getColumnIndex("last_weight")));
			curVal.put("target_weeks",mCursor.getInt(mCursor.getColumnIndex("target_weeks")));
			curVal.put("target_weight",mCursor.getDouble(mCursor.getColumnIndex("target_weight")));
			curVal.put("weight_units",mCursor.getDouble(mCursor.getColumnIndex("weight_units")));
			curVal.put("distance_units",mCursor.getInt(mCursor.getColumnIndex("distance_units")));
			curVal.put("sync_date",mCursor.getLong(mCursor.getColumnIndex("sync_date")));
			curVal.put("note",mCursor.getString(mCursor.getColumnIndex("note")));

			mCursor.close();
		}
		return curVal;
	}
	/**
	 * Return the values of the friend that matches the given rowId
	 * 
	 * @param rowId id of friend to retrieve
	 * @return values of the matching friend
	 * @throws SQLException if friend could not be retrieved
	 */
	public ContentValues fetchFriendData(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, FRIEND_TABLE, 
				null, 
				"_id=" + rowId, 
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		ContentValues curVal = new ContentValues();
		curVal.put("_id",mCursor.getLong(mCursor.getColumnIndex("_id")));
		curVal.put("nickname",mCursor.getString(mCursor.getColumnIndex("nickname")));
		curVal.put("pin",mCursor.getString(mCursor.getColumnIndex("pin")));
		curVal.put("bmi",mCursor.getDouble(mCursor.getColumnIndex("bmi")));
		curVal.put("day",mCursor.getInt(mCursor.getColumnIndex("day")));
		curVal.put("how",mCursor.getInt(mCursor.getColumnIndex("how")));
		curVal.put("last_weight",mCursor.getDouble(mCursor.getColumnIndex("last_weight")));
		curVal.put("loss",mCursor.getDouble(mCursor.getColumnIndex("loss")));
		curVal.put("percent",mCursor.getDouble(mCursor.getColumnIndex("percent")));
		curVal.put("what",mCursor.getInt(mCursor.getColumnIndex("what")));
		curVal.put("time",mCursor.getInt(mCursor.getColumnIndex("time")));
		curVal.put("sync_date",mCursor.getLong(mCursor.getColumnIndex("sync_date")));
		curVal.put("when_to_share",mCursor.getInt(mCursor.getColumnIndex("when_to_share")));
		mCursor.close();
		return curVal;
	}
	/**
	 * Return the values of the weight that matches the given rowId
	 * 
	 * @param rowId id of weight to retrieve
	 * @return values of the matching weight
	 * @throws SQLException if weight could not be retrieved
	 */
	public ContentValues fetchWeightData(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, WEIGHT_TABLE, 
				new String[] { "_id","dist_units","person_id","datetime","weight","weight_units","note"}, 
				"_id=" + rowId, 
				null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		ContentValues curVal = new ContentValues();
		curVal.put("_id",mCursor.getLong(mCursor.getColumnIndex("_id")));
		curVal.put("dist_units",mCursor.getDouble(mCursor.getColumnIndex("dist_units")));
		curVal.put("datetime",mCursor.getLong(mCursor.getColumnIndex("datetime")));
		curVal.put("weight",mCursor.getDouble(mCursor.getColumnIndex("weight")));
		curVal.put("note",mCursor.getString(mCursor.getColumnIndex("note")));
		curVal.put("person_id",mCursor.getDouble(mCursor.getColumnIndex("person_id")));
		curVal.put("weight_units",mCursor.getDouble(mCursor.getColumnIndex("weight_units")));

		mCursor.close();
		return curVal;
	}

	/**
	 * Update the weight using the details provided. The weight to be updated is
	 * specified using the rowId, and it is altered to use the values passed in
	 * 
	 * @param rowId id of weight to update
	 * @param args values to set
	 * @return true if the weight was successfully updated, false otherwise
 	 */
	public boolean updateWeight(long rowId, ContentValues args) {

		// Only the columns present in args are changed; the result is false when no row has this
		// id.
		return mDb.update(WEIGHT_TABLE, args, "_id=" + rowId, null) > 0;
	}
	/**
	 * Update the person using the details provided. The person to be updated is
	 * specified using the rowId, and it is altered to use the value passed in
	 * @param rowId id of person to update
	 * @param args values to set
	 * @return true if the person was successfully updated, false otherwise
	 */
	public boolean updatePerson(long rowId, ContentValues args) {
		return mDb.update(PERSON_TABLE, args, "_id=" + rowId, null) > 0;
	}
	/**
	 * Update the friend using the details provided. The friend to be updated is
	 * specified using the rowId, and it is altered to use the value passed in
	 * @param rowId id of friend to update
	 * @param args values to set
	 * @return true if the friend was successfully updated, false otherwise
	 */
	public boolean updateFriend(long rowId, ContentValues args) {
		return mDb.update(FRIEND_TABLE, args, "_id=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all weights of a person in the database
	 * 
	 * @return Cursor over the weights of the person
	 * @param order integer representing how to order the query: 0=DESC (newest first) or 1=ASC (oldest first)
	 */
	public Cursor getWeightsForPerson(long personID, int order) {
		String orderString = "";
		// Any order other than 0 or 1 falls back to 0, newest first.
		if (order < 0 | order > 1) {
			order = 0;
		}
		String selection = "person_id = ?";
		String[] selectionArgs = {String.valueOf(personID)};
		// Create ORDER clause
		if (order == 0) orderString = " DESC";
		if (order == 1) orderString = " ASC";
		orderString = "datetime" + orderString;
		Cursor c;
		// collect weights for this person from the weights table ordered by date
		c = mDb.query(WEIGHT_TABLE, new String[] { "_id","dist_units","person_id","datetime","weight","weight_units","note"},
				selection, selectionArgs, null, null, orderString, null);
		// The cursor is moved to the first row only when there are rows; callers should check
		// getCount() before reading.
		if (c.getCount()>0) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Hands creation and upgrade to the static methods of the outer class, so the upgrade path
	 * shared with upgradeDatabase() stays in one place.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			WtDbAdapter.createDatabase(db);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// SQLiteOpenHelper calls onUpgrade only when the stored version is lower than
			// DATABASE_VERSION and not zero (zero goes to onCreate). With DATABASE_VERSION at 2,
			// this path only sees oldVersion 1.
			WtDbAdapter.upgradeDatabase(db,oldVersion,newVersion);
		}
	}
	protected FilenameFilter filter = new FilenameFilter() {

		// Accepts names that start with WeightRecord and whose last extension is db in any case.
		// WeightRecord_x.DB passes; WeightRecord_x.db.bak and notes.db do not.
		public boolean accept(File dir, String name) {
			boolean okFileExtension = false;
			int dot_loc = name.lastIndexOf(".");
			boolean good_prefix = name.startsWith("WeightRecord");

			// accept only WeightRecord*.db files
			if (dot_loc >= 0 & good_prefix) {
				String ext = name.substring((dot_loc + 1));
				okFileExtension = ext.equalsIgnoreCase("db");
			}
			return okFileExtension;
		}
	};

	/**
	 * Copy the database to external storage and, in paid mode, also write a
	 * CSV report of the data and offer it for sending.
	 */
	public void ExportDb() {
		// The returned preferences are not used; values are read through PreferenceProvider.
		mCtx.getSharedPreferences("WeightRecord",Context.MODE_PRIVATE);
		PreferenceProvider pref = PreferenceProvider.getInstance(mCtx);

		String state = Environment.getExternalStorageState();

		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		// Both export and import go ahead only when storage is mounted read-write. A read-only
		// mount is refused even for import, which only reads from external storage.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
			Toast.makeText(mCtx,"Error: Media is read-only",Toast.LENGTH_SHORT).show();
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
			Toast.makeText(mCtx,"Error: Media is not available. \n Try Turning OFF USB storage",Toast.LENGTH_SHORT).show();
		}
		boolean availableAndWriteable = (mExternalStorageAvailable && mExternalStorageWriteable);
		if (availableAndWriteable){
			// Now create a file name to export to
			String outFileName = "WeightRecord_" + getDateTime() + ".db";
			// identify the file names
			File fullInputName = mCtx.getDatabasePath(DATABASE_NAME);
			File fullOutputName = new File(Environment.getExternalStorageDirectory() + "/" + outFileName);
			// Export the database
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(fullInputName);
				out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + outFileName);
				FileChannel inChannel = in.getChannel();
				FileChannel outChannel = out.getChannel();
				outChannel.transferFrom(inChannel, 0, inChannel.size());
				inChannel.close();
				outChannel.close();
				in.close();
				out.close();
			}
			catch (IOException e) {
				closeQuietly(in, out);
				Toast.makeText(mCtx,"IOException: "+e,Toast.LENGTH_LONG).show();
        		Toast.makeText(mCtx,"Input File Name: "+fullInputName,Toast.LENGTH_LONG).show();
        		Toast.makeText(mCtx,"Output File Name: "+fullOutputName,Toast.LENGTH_LONG).show();
        		return;
			}
        	Toast.makeText(mCtx,"Export Completed to "+ fullOutputName,Toast.LENGTH_SHORT).show();

        	// if in pro mode then export weight data to CSV file also
        	if (PaidMode.isInPaidMode(mCtx)) {
    			// If this is a paid version then export weight data to a CSV output file then attach to an email
        		// this section of code creates a Comma Separated Variable version of the data
        		// cursor used for both tables
        		Cursor c;
        		String titles = "Weight ID,Person ID,Date and Time,Integer time,Weight,Notes,";
        		int index;
        		// get weight units, formatting string, and conversion factor
        		index = pref.getInt("weight_preference", 0);
    			String weightUnitsType = mCtx.getResources().getStringArray(R.array.weight_type)[index];
    			double weightUnitsConversion = Double.parseDouble(mCtx.getResources().getStringArray(R.array.weight_conversion)[index]);
    			// get date format string
    			index = pref.getInt("date_preference", 0);
    			String dateString = mCtx.getResources().getStringArray(R.array.date_string)[index];
    			String dateType = mCtx.getResources().getStringArray(R.array.date_type)[index];
    			// get height units, formatting string, and conversion factor
    			index = pref.getInt("distance_preference", 0);
    			String distanceUnitsType = mCtx.getResources().getStringArray(R.array.distance_type)[index];
    			double distanceUnitsConversion =  Double.parseDouble(mCtx.getResources().getStringArray(R.array.distance_conversion)[index]);

    			// Now create a file name to export to
    			outFileName = "WeightRecord_" + getDateTime() + ".csv";
    			// load the database into a string for exporting
        		StringBuilder report = new StringBuilder();
        		report.append("WeightRecord Database Report"+"\n");
        		report.append("Report Date: "+ getDateTime() +"\n");
        		report.append("Report file name:" +outFileName+"\n");
        		report.append("Database Version: " +DATABASE_VERSION+"\n\n");
        		report.append("Height Units: "+ distanceUnitsType+"\n");        		
        		report.append("Weight Units: "+ weightUnitsType+"\n");
        		report.append("Date Format: "+ dateType+"\n\n");

        		report.append("Table: "+WEIGHT_TABLE +"\n");
        		c = mDb.query(WEIGHT_TABLE, null, null, null, null, null, "datetime");
        		report.append(titles +"\n");
        		c.moveToFirst();
        		while(!c.isAfterLast()){
    	    		// The stored weight is scaled by the factor from the preference. For example,
    	    		// 80.0 with a factor of 2.0 is written as 160.0 in "%.1f". The preference
    	    		// index must be valid for every parallel resource array read above.
    	    		double convertedweight = c.getDouble(c.getColumnIndex("weight"))*weightUnitsConversion;
    	    		String combinedDate = dateString + "_hh-mm-ssaa";
	    			CharSequence inFormat = combinedDate;
    	    		// "hh" is the 12-hour clock, so "aa" adds the AM/PM marker to keep times
    	    		// unambiguous. The column after it prints the raw stored millisecond value as
    	    		// a whole number.
    	    		String datestring = DateFormat.format(inFormat, c.getLong(c.getColumnIndex("datetime"))).toString();
    	            String val = c.getString(c.getColumnIndex("_id"));
    				val = val+","+c.getString(c.getColumnIndex("person_id"));
    	    		val = val+","+ datestring +","
    	    					+String.format("%.0f", c.getDouble(c.getColumnIndex("datetime")));
    				val = val +","+String.format("%.1f", convertedweight);
    				// Free text goes through csv() so commas, quotes or line breaks in notes keep
    				// each record on one line with the right number of fields.
    				val = val+","+csv(c.getString(c.getColumnIndex("note")));
    				report.append(val+"\n");
    				c.moveToNext();
        		}
        		report.append("\n");
				c.close();
        		report.append("Table: "+PERSON_TABLE +"\n");
	    		c = mDb.query(PERSON_TABLE, null, null, null, null, null, null);
	    		titles = "Person ID,Nickname,PIN,Height,Target Weeks,Start Weight,Last Weight,Target Weight,Start Date,Start Integer Date,Notes,";
	    		report.append(titles+"\n");
        		c.moveToFirst();
        		while(!c.isAfterLast()){
    	    		String combinedDate = dateString + "_hh-mm-ssaa";
	    			CharSequence inFormat = combinedDate;
    	    		double convertedheight = c.getDouble(c.getColumnIndex("height"))*distanceUnitsConversion;
	    	   		double convertedstartWt = c.getDouble(c.getColumnIndex("start_weight"))*weightUnitsConversion;
    	    		double convertedlastWt = c.getDouble(c.getColumnIndex("last_weight"))*weightUnitsConversion;
    	    		double convertedtargetWt = c.getDouble(c.getColumnIndex("target_weight"))*weightUnitsConversion;

     	    		String datestring = DateFormat.format(inFormat, c.getLong(c.getColumnIndex("start_date"))).toString();
		            String val = c.getString(c.getColumnIndex("_id"));
		            val = val+","+csv(c.getString(c.getColumnIndex("nickname")));
		            val = val+","+csv(c.getString(c.getColumnIndex("pin")));
		            // Height gets three decimals, and weights get one.
		            val = val+","+String.format("%.3f",convertedheight);
    				val = val+","+String.format("%d", c.getInt(c.getColumnIndex("target_weeks")));
    				val = val+","+String.format("%.1f",convertedstartWt);
    				val = val+","+String.format("%.1f",convertedlastWt);
    				val = val+","+String.format("%.1f",convertedtargetWt);
    	    		val = val+","+ datestring +","
		    						+String.format("%.0f", c.getDouble(c.getColumnIndex("start_date")));
    				val = val+","+csv(c.getString(c.getColumnIndex("note")));
    				report.append(val+"\n");
    				c.moveToNext();
        		}
        		c.close();
        		File fullOutputName1 = new File(Environment.getExternalStorageDirectory() + "/" + outFileName);
                FileWriter o = null;
        		// if file creation fails just report it to the user
				try {
					o = new FileWriter(fullOutputName1);
					o.write(report.toString());
					o.flush();
					o.close();
					o = null;
				} catch (IOException e) {
	        		Toast.makeText(mCtx,"IOException: "+e,Toast.LENGTH_SHORT).show();
	        		Toast.makeText(mCtx,"File Name: "+fullOutputName1,Toast.LENGTH_SHORT).show();
					// the database itself has already been exported above
					return;
				}
	        	Toast.makeText(mCtx,"Export Completed to "+ fullOutputName1,Toast.LENGTH_SHORT).show();
	        	// The CSV is offered for sending only after it has been written and closed.
	        	attachToEmail(fullOutputName1);
        	}
        }
    }

    // A CSV field with a comma, quote or line break is quoted, its quotes doubled; a missing one (null) is handed back as it is.
    private static String csv(String field) {
    	// Quoting is applied only when needed, so plain fields are written as they are.
    	if (field == null || field.indexOf(',') < 0 && field.indexOf('"') < 0 && field.indexOf('\n') < 0 && field.indexOf('\r') < 0)
    		return field;
    	// For example, a,b becomes "a,b", and say "hi" becomes "say ""hi""". Because && binds
    	// tighter than ||, null returns at once without being scanned.
    	return "\"" + field.replace("\"", "\"\"") + "\"";
    }

    private void attachToEmail(File newFile) {
        try {
        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
        	sendIntent.putExtra(Intent.EXTRA_TITLE, "WeightRecord");
        	sendIntent.putExtra(Intent.EXTRA_SUBJECT, "WeightRecord CSV attachment");
        	sendIntent.setType("text/csv");
        	// If no app can handle the send, nothing happens and no message is shown.
        	sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newFile));
        	sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	mCtx.startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    public void ImportDb() {
    	String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		 // We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
			Toast.makeText(mCtx,"Error: Media is read-only",Toast.LENGTH_SHORT).show();
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//	to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
			Toast.makeText(mCtx,"Error: Media is not available. \n Try Turning OFF USB storage",Toast.LENGTH_SHORT).show();
		}
		// Import also requires a writable mount; see the check in ExportDb.
		boolean availableAndWriteable = (mExternalStorageAvailable && mExternalStorageWriteable);
		if (availableAndWriteable){
			// Now get a file name to import from
			String inFileName = getInputFileName();
			// identify the file names
			File fullInputName = new File(Environment.getExternalStorageDirectory() + "/" + inFileName);
			// Import the database; open the source first so a missing file leaves the database untouched
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(Environment.getExternalStorageDirectory() + "/" + inFileName);
				// The copy replaces the whole database file, so local rows not in the chosen file
				// are lost.
				out = new FileOutputStream(mCtx.getDatabasePath(DATABASE_NAME));
				FileChannel inChannel = in.getChannel();
				FileChannel outChannel = out.getChannel();
				outChannel.transferFrom(inChannel, 0, inChannel.size());
				inChannel.close();
				outChannel.close();
				in.close();
				out.close();
			}
			catch (IOException e) {
				closeQuietly(in, out);
				Toast.makeText(mCtx,"IOException: "+e,Toast.LENGTH_LONG).show();
	    		Toast.makeText(mCtx,"Error - File does not exist",Toast.LENGTH_LONG).show();
				return;
			}
	    	Toast.makeText(mCtx,"Import Completed from "+ fullInputName,Toast.LENGTH_SHORT).show();
		}
	}
    // Closing a stream closes its channel too.
    private static void closeQuietly(java.io.Closeable... streams) {
    	for (java.io.Closeable s : streams) {
    		try {
    			if (s != null) s.close();
    		} catch (IOException e) {
    		}
    	}
    }

    private String getDateTime() {
        long inttime = System.currentTimeMillis();
        // Used in export file names, so they sort by date as text.
        CharSequence inFormat = "yyyy-MM-dd_hh-mm-ss";
        String dateString = DateFormat.format(inFormat, inttime).toString();
        return dateString;
    }

	private String getInputFileName(){
		long cur_time = System.currentTimeMillis();
		// Choose a file to import
		File directory = Environment.getExternalStorageDirectory();
		File[] files = directory.listFiles(filter);
		// files and file_names come from two separate listings; locn is picked from the first and
		// used to index the second.
		String[] file_names = directory.list(filter);
		String name = "";
		// only files modified within the last 10^10 ms are considered; the newest one wins
		long test = 10000000000L;
		int locn = 0;
		if ((files.length>0)) {
			//cycle through files found to obtain latest one
			for (int i=0 ; i<=files.length-1; i++) {
				long lastmod = files[i].lastModified();
				if ((cur_time - lastmod) < test) {
					test = (cur_time - lastmod);
					locn = i;
				}
			}
			name = file_names[locn];
		}
		return name;
	}
	/** 
	 * Upgrade the database
	 */
	public static boolean upgradeDatabase() {
		// Opens the file by a fixed path rather than through DatabaseHelper, so the stored schema
		// version is neither read nor updated here.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File("/data/data/com.solrodex.weightrecord/databases/"+DATABASE_NAME), null );
		boolean result = WtDbAdapter.upgradeDatabase(db);
		db.close();
		return result;
	}
	/** 
	 * Upgrade the database
	 */
	public static boolean upgradeDatabase(SQLiteDatabase db) {
        int oldVersion = 1;  // default if not found
        int newVersion = DATABASE_VERSION;	// should be current version
	    // The version is always taken as 1, so the version-1 steps run every time. Each step
	    // swallows its own SQLException, so running this on a database that already has those
	    // columns and the friend table leaves it as it was.
	    upgradeDatabase(db,oldVersion,newVersion);
		return true;
	}
	/** 
	 * Upgrade the database
	 */
	private static void upgradeDatabase(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// This outer catch also covers the statement in the version-2 branch that has no catch of
		// its own, so a failure there is swallowed too.
		try {
		    StringBuilder sb = new StringBuilder();
		    // The pin and sync_date columns added in this branch accept null, unlike those made by
		    // createDatabase. Rows that existed before the upgrade read null in both.
		    if (oldVersion == 1) {
				sb.append("ALTER TABLE ").append(PERSON_TABLE).append(" ADD COLUMN ").append("pin").append(" STRING;");
				try {
	        	db.execSQL(sb.toString());
				} catch (SQLException ex) {
				}
	            sb.setLength(0);
				sb.append("ALTER TABLE ").append(PERSON_TABLE).append(" ADD COLUMN ").append("sync_date").append(" INTEGER;");
				try {
	        	db.execSQL(sb.toString());
				} catch (SQLException ex) {
				}
	            sb.setLength(0);
				sb.append("CREATE TABLE IF NOT EXISTS ").append(FRIEND_TABLE).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT, sync_date INTEGER NOT NULL," +  
							" nickname TEXT NOT NULL, pin TEXT NOT NULL," +  
							" loss DOUBLE NOT NULL, bmi DOUBLE NOT NULL, last_weight DOUBLE NOT NULL," + 
							" percent DOUBLE NOT NULL, what INTEGER NOT NULL, how INTEGER NOT NULL," +  
							" when_to_share INTEGER NOT NULL, day INTEGER NOT NULL, time INTEGER NOT NULL );");
				try {
			        	db.execSQL(sb.toString());
				} catch (SQLException ex) {
				}
		    }
		    else if (oldVersion == 2) {
				sb.setLength(0);
				sb.append("CREATE TABLE IF NOT EXISTS ").append(FRIEND_TABLE).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT, sync_date INTEGER NOT NULL," +  
							" nickname TEXT NOT NULL, pin TEXT NOT NULL," +  
							" loss DOUBLE NOT NULL, bmi DOUBLE NOT NULL, last_weight DOUBLE NOT NULL," + 
							" percent DOUBLE NOT NULL, what INTEGER NOT NULL, how INTEGER NOT NULL," +  
							" when_to_share INTEGER NOT NULL, day INTEGER NOT NULL, time INTEGER NOT NULL );");
				try {
			        	db.execSQL(sb.toString());
				} catch (SQLException ex) {
				}
	        	db.execSQL("CREATE TABLE IF NOT EXISTS" + PERSON_TABLE + 
	        			" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +  
	        			" nickname TEXT NOT NULL, pin TEXT NOT NULL, height DOUBLE NOT NULL," + 
	        			" target_weeks INTEGER NOT NULL, start_weight DOUBLE NOT NULL," + 
	        			" last_weight DOUBLE NOT NULL, target_weight DOUBLE NOT NULL," + 
	        			" start_date INTEGER NOT NULL, weight_units INTEGER NOT NULL," + 
	        			" distance_units INTEGER NOT NULL, sync_date INTEGER NOT NULL, note TEXT NOT NULL);");
			}
			else if (oldVersion == 4) {
				// add sync_date field to person table schema
				sb.append("ALTER TABLE ").append(PERSON_TABLE).append(" ADD COLUMN ").append("sync_date").append(" INTEGER;");
				try {
			        	db.execSQL(sb.toString());					
				} catch (SQLException ex) {
					
				}
		    } else {
			    // any other version: create all tables
		        sb.setLength(0);
		    	createDatabase(db);
		    }
		} catch (SQLiteException ex) {
		}
	}
	public String UploadPerson(String uri) {
    	String mresult = "error";
        InputStream is;
        StringBuilder sb;
    	//Create an HTTP client
    	try {
    		// Any failure to send or to get the response returns "error", which callers test for.
    		// On success, the body's lines are joined with their line breaks removed.
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpPost httppost = new HttpPost(uri);
    		HttpResponse response = httpclient.execute(httppost);
    		HttpEntity entity = response.getEntity();
    		is = entity.getContent();
    	} 
    	catch(Exception e){
    		return mresult;
    	}
    	try {
    		sb = new StringBuilder();
    		InputStreamReader isr = new InputStreamReader(is);
    		BufferedReader reader = new BufferedReader(isr);
    		String line = null;
    		while ((line = reader.readLine()) != null) {
    		    sb.append(line);
    		}
    		isr.close();
    		mresult = sb.toString();
    	}catch(Exception e){
    		closeQuietly(is);
    		return mresult;
    	}
    	return mresult;
	}

	// Download a WeightShare Person from the Web server
	public ContentValues importFriend(Context ctx, String pin) {
		ContentValues f = new ContentValues();
		String encodedpin = "";
		try {
			encodedpin = URLEncoder.encode(pin, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String uri = "http://www.weightshare.example/db/getPersonPIN.php?pin=" + encodedpin;
		String result = UploadPerson(uri);
    	//parse json data
    	try{
    		int index = result.indexOf("[");
    		if (index>0) {
    			// Replaces everything before the first "[" with a "friend" key so the bare array
    			// parses as an object. For example, ok[{"pin":"x"}] becomes
    			// {"friend":[{"pin":"x"}]}. If "[" is at index 0 or missing (which includes the
    			// "error" result), nothing is parsed and f comes back empty, not null.
    			result = result.replace(result.substring(0,index), "{\"friend\":");
    			result = result.concat("}");
    			JSONObject jObject = new JSONObject(result);
    			JSONArray friendArray = jObject.getJSONArray("friend");
    			int len = friendArray.length();
                // Each element overwrites the same keys, so with several matches only the last
                // element's values are returned.
                for (int i = 0; i < len; i++){
        			f.put("nickname",friendArray.getJSONObject(i).optString("nickname"));
        			f.put("bmi",friendArray.getJSONObject(i).optDouble("bmi"));
        			f.put("day",friendArray.getJSONObject(i).optInt("day"));
        			f.put("how",friendArray.getJSONObject(i).optInt("how"));
        			f.put("last_weight",friendArray.getJSONObject(i).optDouble("last_weight"));
        			f.put("loss",friendArray.getJSONObject(i).optDouble("loss"));
        			f.put("percent",friendArray.getJSONObject(i).optDouble("percent"));
        			f.put("pin",friendArray.getJSONObject(i).optString("pin"));
        			f.put("sync_date",friendArray.getJSONObject(i).optLong("sync_date"));
        			f.put("time",friendArray.getJSONObject(i).optInt("time"));
        			f.put("what",friendArray.getJSONObject(i).optInt("what"));
        			f.put("when_to_share",friendArray.getJSONObject(i).optInt("when_to_share"));
                }
    		}
    	}catch(JSONException e){
    		Toast.makeText(ctx, "JSON exception", Toast.LENGTH_SHORT).show();
    	}
		return f;
	}
	// Upload a WeightShare Person
	public long exportPerson(Context ctx, long id, long sync_date) {
		// Works through its own adapter instance, so this one does not need to be open. The values
		// are URL-encoded before being put in the query string.
		WtDbAdapter db = new WtDbAdapter(ctx);
		try {
			db.open();
		} catch (SQLException ex) {
			Toast.makeText(ctx, "SQLException "+ex, Toast.LENGTH_SHORT).show();
			return -1;
		}
		long serverId=0;
		Cursor c = db.fetchPerson(id);
		if (c.getCount()>0) {
			Person person = new Person(c);
			String nickname, pin;
			try {
				nickname = URLEncoder.encode(person.getNickname(), "UTF-8");
				pin = URLEncoder.encode(person.getPin(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				return -1;
			}
		    String uri = "http://www.weightshare.example/db/insertPerson.php?sync_date="+sync_date+
						"&nickname="+nickname+
						"&pin="+pin+
						"&loss="+(person.getStartWeight()-person.getLastWeight())+
						"&last_weight="+person.getLastWeight()+
						"&bmi="+person.calcBMI()+
						"&percent="+person.calcPercentGoal()+
						"&what="+WeightShare.m_what+
						"&how="+WeightShare.m_how+
						"&when_to_share="+WeightShare.m_when+
						"&day="+WeightShare.m_day+
						"&time="+WeightShare.m_time;
		    String result = UploadPerson(uri);
	    	//parse json data
		    if (result=="error") {
		    	serverId = -1;
		    } else {
	    		// Same wrapping as in importFriend, under the key "person". The server id is read
	    		// from the first element only. serverId stays 0 when the body has no array or
	    		// fails to parse, and is -1 when the request failed or the person is not found.
	    		int index = result.indexOf("[");
	    		if (index>0) {
	    			result = result.replace(result.substring(0,index), "{\"person\":");
	    			result = result.concat("}");
	    			try {
	    				JSONObject jObject = new JSONObject(result);
	    				JSONArray personArray = jObject.getJSONArray("person");
	    				serverId = personArray.getJSONObject(0).optLong("_id");
	    			} catch(JSONException e){
	    				Toast.makeText(ctx, "JSON exception", Toast.LENGTH_SHORT).show();
	    			}
	    		}
		    }
		} else {
			serverId = -1;
		}
		c.close();
		db.close();
		return serverId;
	}
	// modify a WeightShare Person
	public boolean modifyPerson(Context ctx, long id, long sync_date) {
		WtDbAdapter db = new WtDbAdapter(ctx);
		try {
			db.open();
		} catch (SQLException ex) {
			Toast.makeText(ctx, "SQLException "+ex, Toast.LENGTH_SHORT).show();
			return false;
		}
		boolean success = true;
		Cursor c = db.fetchPerson(id);
		if (c.getCount()>0) {
			Person person = new Person(c);
			String nickname, pin;
			try {
				nickname = URLEncoder.encode(person.getNickname(), "UTF-8");
				pin = URLEncoder.encode(person.getPin(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				return false;
			}
		    // Same query string as exportPerson. Only the "error" result counts as failure; any
		    // reply body, even an empty one, counts as success.
		    String uri = "http://www.weightshare.example/db/modifyPerson.php?sync_date="+sync_date+
						"&nickname="+nickname+
						"&pin="+pin+
						"&loss="+(person.getStartWeight()-person.getLastWeight())+
						"&last_weight="+person.getLastWeight()+
						"&bmi="+person.calcBMI()+
						"&percent="+person.calcPercentGoal()+
						"&what="+WeightShare.m_what+
						"&how="+WeightShare.m_how+
						"&when_to_share="+WeightShare.m_when+
						"&day="+WeightShare.m_day+
						"&time="+WeightShare.m_time;
            String result = UploadPerson(uri);
            if (result=="error") {
            	success = false;
            }
		} else {
			success = false;
		}
		c.close();
		db.close();
		return success;
	}
	public class UploadWeightTask extends AsyncTask<String, Integer, String> {
	     /**
	      * Uses only the first URI. It returns an empty string rather than "error" on failure, so
	      * callers cannot tell a failure from an empty reply.
	      */
	     protected String doInBackground(String... uri) {
		    	String mresult = "";
		        InputStream is;
		        StringBuilder sb;
		    	//Create an HTTP client
		    	try {
		    		HttpClient httpclient = new DefaultHttpClient();
		    		HttpPost httppost = new HttpPost(uri[0]);
		    		HttpResponse response = httpclient.execute(httppost);
		    		HttpEntity entity = response.getEntity();
		    		is = entity.getContent();
		    		sb = new StringBuilder();
			    	try {
			    		InputStreamReader isr = new InputStreamReader(is);
			    		BufferedReader reader = new BufferedReader(isr);
			    		String line = null;
			    		while ((line = reader.readLine()) != null) {
			    		    sb.append(line);
			    		}
			    		isr.close();
			    		mresult = sb.toString();
			    	}catch(Exception e){
			    		closeQuietly(is);
			    		return mresult;
			    	}
		    	} catch(Exception e){
		    		return mresult;
		    	}
		    	
		    	return mresult;
	     }

	     protected void onProgressUpdate(Integer... progress) {
	     }

	     protected void onPostExecute(String result) {
	     }
	 }

	public boolean refreshFriends(Context ctx) {
		boolean refreshed = false;
		long id = -1;
		ContentValues localFriend;
		ContentValues cloudFriend;
		Cursor friends = fetchAllFriendsAll();
		if (friends!=null) {
			int len = friends.getCount();
			if (len>0) {
				String pin;
				for (int i = 0; i < len; i++){
					friends.moveToPosition(i);
					int index = friends.getColumnIndex("_id");
					if (index >=0 ) {
						id = friends.getLong(index);
					}
					if (id > -1) {
						localFriend = fetchFriendData(id);
						if (localFriend != null) {
							pin = localFriend.getAsString("pin");
							cloudFriend = importFriend(ctx,pin);
							// importFriend never returns null. An empty result has no sync_date,
							// so it is skipped here. A friend row is overwritten only when the
							// server copy is strictly newer; the server's nickname, pin and
							// figures then replace the local ones.
							if ((cloudFriend != null) && (cloudFriend.getAsLong("sync_date") != null)
									&& (cloudFriend.getAsLong("sync_date")>localFriend.getAsLong("sync_date"))) {
								updateFriend(id,cloudFriend);
							}
						}
					}				
				}
				// True whenever at least one friend row exists, whether or not any row was
				// actually updated.
				refreshed = true;
			}
		}
		friends.close();
		return refreshed;
	}
	/**
	 * Does nothing for a null or empty pin. Only the server copy is asked to be removed; no local
	 * row is touched, and the reply is ignored.
	 */
	public void deletePerson(Context ctx, String pin) {
		String pinEncoded="";
		if (pin!=null) {
			if (pin.length()>0) {
				try {
					pinEncoded = URLEncoder.encode(pin, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String uri = "http://www.weightshare.example/db/deletePersonPIN.php?pin="+pinEncoded;
				UploadPerson(uri);
			}
		}
	}

}
