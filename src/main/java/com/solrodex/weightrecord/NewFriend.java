/*
 * Lets the user import a friend's shared weight data by typing the friend's identifier (the PIN).
 * Pressing Enter in the PIN field, or a focus change on it, stores the PIN and refreshes the
 * display from the local friend table. The add button runs importFriend, which checks the network
 * flag and asks the server whether the PIN is known. It then downloads the person's data through
 * the database helper, stores it as a new friend row, and refreshes the display. fillData shows
 * one value chosen by the friend's "what" column, scaled by unit factors that fillUnitsFromPref
 * reads from preferences, so the unit setup must run before any display. The caller gets RESULT_OK
 * with the new row id, or RESULT_CANCELED.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

public class NewFriend extends Activity {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ADD_FRIEND = 0;
	private static final int DIALOG_SHARE = 1;
	/**
	 * Id of the single options menu item, matched in onMenuItemSelected.
	 */
	private static final int ADD_FRIEND_ID = 0;
	private WtDbAdapter mDbHelper;
	private ContentValues m_weightData;
    private ContentValues m_personData;
    private PreferenceProvider m_pref;
	private String m_nickname = "";
	/**
	 * Selects which value fillData shows, compared against the WeightShare constants; it keeps its
	 * previous value when the column is missing.
	 */
	private int m_what;
	private double m_loss;
	private double m_bmi;
	private double m_percent;
	private String m_weightUnitsShort;
	private String m_feetUnitsShort;
    /**
     * Copied from WeightRecord.ShareAllowed in onCreate; when false, FriendExists skips the server
     * lookup and lets any PIN through.
     */
    private boolean m_share = false;
    private double m_last_weight;
    private double m_lastweight = 0;
    /**
     * Multiplier applied to loss and last weight before display; it stays 0 if the weight
     * preference index is negative, so those values would show as 0.0.
     */
    private double m_weightunitsconv = 0;
    private double m_distanceunitsconv = 0;
	/**
	 * Row id returned by createFriend, where a negative value means the insert failed; it starts
	 * at 0 and keeps its last value across imports.
	 */
	private long m_friendId = 0;
	/**
	 * Identifier typed by the user, used as the key for the local friend lookup and for the server
	 * query; it is empty until the user enters text.
	 */
	private String m_pin = "";
    private int m_distanceunit = 0;
    private int m_weightunit = 0;
	private TextView m_weightunitslabelTV;
	private TextView m_nicknameTitleTV;
	private TextView m_nicknameTV;
	private TextView m_currentweightlabelTV;
	private TextView m_currentweightTV;
    private EditText edittextPIN;
    private Context m_activity;
	
	@Override
	public void onBackPressed (){
	   // Leaving with back reports RESULT_CANCELED, so the caller adds nothing.
	   Intent i = new Intent();
  		setResult(RESULT_CANCELED, i);

        finish();

	}	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_friend);
		m_activity = this;
		mDbHelper = new WtDbAdapter(this);
		// A failed open only shows a toast; the helper is still used by the calls below.
		try {
			mDbHelper.open();
		} catch (SQLException ex) {
			Toast.makeText(this, "SQLException " + ex, Toast.LENGTH_SHORT).show();
		}
        m_weightunitslabelTV = (TextView) findViewById(R.id.weightunits);
        m_nicknameTitleTV = (TextView) findViewById(R.id.nickname_title);
        m_nicknameTV = (TextView) findViewById(R.id.Nickname);
        m_currentweightlabelTV = (TextView) findViewById(R.id.current_weight_label);
        m_currentweightTV = (TextView) findViewById(R.id.current_weight);
        m_share= WeightRecord.ShareAllowed;

        edittextPIN = (EditText) findViewById(R.id.EditTextPIN);
        
	    Button Saveitbutton = (Button) findViewById(R.id.saveit);
	    Button quit = (Button) findViewById(R.id.quit);

        
        // Must run before the next line because it sets m_weightUnitsShort, and before fillData
        // because it sets the conversion factors.
        fillUnitsFromPref();
        m_weightunitslabelTV.setText(m_weightUnitsShort);
        // All result views stay hidden until fillData finds exactly one friend row for the PIN.
        m_nicknameTitleTV.setVisibility(View.GONE);
        m_nicknameTV.setVisibility(View.GONE);
        m_currentweightlabelTV.setVisibility(View.GONE);
        m_currentweightTV.setVisibility(View.GONE);
        m_weightunitslabelTV.setVisibility(View.GONE);

		
	    // Save and quit are hidden, and their click handlers below do nothing.
	    Saveitbutton.setVisibility(View.GONE);
	    quit.setVisibility(View.GONE);
	    

	    // m_pin is still empty here, so this first lookup uses an empty identifier.
	    fillData();
	    
        edittextPIN.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {  
                boolean retval = false;
                    // Only the key-down of Enter is handled; returning true consumes it, while
                    // other keys return false so normal editing continues.
                    switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                           	try {
                            	m_pin = edittextPIN.getText().toString();
                                fillData();
                                	
                            } catch (java.lang.NumberFormatException ex) {
                            } 
                           	retval = true;
	                    }
	                    break;
	            }
                return retval;
            }
        });
        // Runs on both gaining and losing focus, so the display refreshes each time the field is
        // entered or left.
        edittextPIN.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View v, boolean hasFocus) {
	           	try {
	            	m_pin = edittextPIN.getText().toString();
	                fillData();
	            	
	            } catch (java.lang.NumberFormatException ex) {
	            } 
        			
        	}
        });
  
        
	    Saveitbutton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        }
	    });
	   

	    quit.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        }
	    });
        
	    final Button addfriendbutton = (Button) findViewById(R.id.add_friend_button);
	    addfriendbutton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// The display is refreshed only after a successful import, so the new row appears.
	        	if (importFriend() == true)
		            fillData();
	        	
	        }
	    });
	   
	}
	

	/**
	 * Imports the friend named by the PIN field and returns whether it succeeded. The local
	 * duplicate check uses the trimmed PIN, but the download uses the text as typed.
	 */
	private boolean importFriend() {
		boolean result = true;
		ContentValues personData = new ContentValues();
        try {
           	m_pin = edittextPIN.getText().toString();
        
        } catch (java.lang.NumberFormatException ex) {
        	} 
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hides the soft keyboard before any toast is shown.
	    imm.hideSoftInputFromWindow(edittextPIN.getWindowToken(), 0);
	    if (WeightRecord.networkActive == true) {
	    	if (FriendExists()) {
	    		Cursor friend = null;
				try {
					friend = mDbHelper.fetchFriend(m_pin.trim());
				} catch (SQLException ex) {
					
				}
                // A local row already stored for this PIN means the friend was imported before, so
                // the import is rejected.
                if (friend != null && friend.getCount() > 0) {
    	        	Toast.makeText(this, "ERROR: The identifier " + m_pin + " already is shared.", Toast.LENGTH_SHORT).show();
	        		result = false;
	        		
                } else {
				 try {
		  			personData = mDbHelper.importFriend(this, m_pin);
		  			if (personData != null) {
			  				result = true;
			  				// Stores the downloaded values as a new friend row and keeps its id
			  				// for the result intent.
			  				m_friendId = (mDbHelper.createFriend(personData));
                            if (m_friendId >= 0) {
                                result = true;
                            } else {
                                result = false;
                            }
				         
		  			} else {
				  		result = false;
			  		}

				 } catch (Exception iex) {
			 
			 
				 }
		  		// This branch goes by m_friendId rather than result, and sets the activity result
		  		// with the row id under "_id" for the caller.
		  		if (m_friendId >= 0) {
			        Toast.makeText(this, "Friend Data Saved", Toast.LENGTH_SHORT).show();
	  			    Intent i = new Intent();
	  			    i.putExtra("_id", m_friendId);
	  			    setResult(RESULT_OK, i);
	  			
		  		} else {
			        Toast.makeText(this, "Save Failed", Toast.LENGTH_SHORT).show();
	  			    Intent i = new Intent();
	  			    result = false;
	  			    setResult(RESULT_CANCELED, i);
		  			
		  		}
                }
	  		
                // Closes the cursor on both the duplicate path and the import path.
                if (friend != null) {
                    friend.close();
                }
	    	} else {
	    		result = false;
	    	}
	    		
	    } else {
        	Toast.makeText(this, "The internet is not available, try again later.", Toast.LENGTH_SHORT).show();
	    }
  		return result;

	}

	/**
	 * Returns true without any network call when sharing is off; otherwise it fails, with a toast,
	 * when the PIN is empty or unknown on the server.
	 */
	private boolean FriendExists(){
        boolean inputOK = true;
        // a pin still unique on the server means no friend has shared it
        if (m_share == true && CheckUniquePIN(m_pin)) {
        	inputOK = false;
        	Toast.makeText(this, "ERROR: The identifier is not found. Request an identifier from your friend", Toast.LENGTH_SHORT).show();
        }
        return inputOK;
        	
            
        }

	
	private boolean CheckInput(){
        boolean inputOK = true;
        if (m_share == true && CheckUniquePIN(m_pin) != true) {
        	inputOK = false;
            Toast.makeText(this, "ERROR: To share weight records, a unique identifier must be input", Toast.LENGTH_SHORT).show();            	
        }
        return inputOK;
      }

    /**
     * Returns true only for a non-empty PIN the server does not report; for example, "" gives
     * false without a request.
     */
    private boolean CheckUniquePIN(String pin) {
        boolean unique = true;

        if (pin.length() == 0) {
               unique = false;
        } else if (sharedPersonExists(pin)) {
               unique = false;
        } 
        return unique;
      }

    /**
     * URL-encodes the PIN into a query, runs the helper's UploadWeightTask, and blocks the calling
     * thread on get() until the response arrives.
     */
    private boolean sharedPersonExists(String pin) {
        boolean exists = false;

        String result = "";
        String data = "";
        String encodedpin = "";
        try {
   			encodedpin = URLEncoder.encode(pin, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
      	data = "http://www.weightshare.example/db/getPersonPIN.php?pin="+encodedpin;
      	AsyncTask<String, Integer, String> lastTask = mDbHelper.new UploadWeightTask().execute(data);

      	try {
			result = lastTask.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}
        // The person counts as found only when "[" appears after at least one leading character;
        // index 0, no bracket, or an empty result after an interrupted or failed task all give
        // false.
        int x = result.indexOf("[");
        if (x > 0) {
            exists = true;
       }
       return exists;
     }

    /**
     * Each preference value is an index into parallel resource arrays (short label, unit value,
     * conversion factor), so it must be below their length; a negative index leaves that unit's
     * fields at their defaults.
     */
    private void fillUnitsFromPref() {

    	m_pref = PreferenceProvider.getInstance(this);

        int index = m_pref.getInt("weight_preference", 0);
        if (index >= 0) {
       		m_weightUnitsShort = m_activity.getResources().getStringArray(R.array.weight_short)[index];
       		m_weightunit = m_activity.getResources().getIntArray(R.array.weight_values)[index];
            String s = m_activity.getResources().getStringArray(R.array.weight_conversion)[index];
            m_weightunitsconv =  Double.parseDouble(s);

        }
        index = m_pref.getInt("distance_preference", 0);
        if (index >= 0) {
       		m_feetUnitsShort = m_activity.getResources().getStringArray(R.array.distance_short)[index];
            // Distance unit values are stored as strings and parsed to int here.
            String s = m_activity.getResources().getStringArray(R.array.distance_values)[index];
            m_distanceunit =  Integer.parseInt(s);
       		m_distanceunitsconv = Double.parseDouble(m_activity.getResources().getStringArray(R.array.distance_conversion)[index]);

        }
	}

	/**
	 * Loads the local friend rows for m_pin, removes duplicates, and, when one row remains, shows
	 * its nickname and the single value chosen by its "what" column.
	 */
	private void fillData() {
		int index = 0;
		int idIndex = 0;


        Cursor result = null;
		try {
			result = mDbHelper.fetchFriend(m_pin);
		} catch (SQLException ex) {
            Log.e("WeightRecord", "fill data SQLException " + ex.toString());
			
		}
         if (result != null) { 
             int count = result.getCount();

         	index = result.getColumnIndex("pin"); 
         	 if(index > -1){
         		 // Extra rows are deleted through the helper by their "_id" column.
         		 if (count > 1) {
         			// keep only the first row stored for this pin
         			for (int ix=1; ix<count; ix++) {
         				result.moveToPosition(ix);
         				idIndex = result.getColumnIndex("_id"); 
             	    	Long friendId = result.getLong(idIndex);
		        		mDbHelper.deleteFriend(friendId);
         			}
		            
         		 }
         	 }

         // Values are shown only when the cursor reports exactly one row.
         if (result.getCount() == 1) {
        
			index = result.getColumnIndex("nickname");
			if(index > -1){
				 m_nickname = result.getString(index);
				 m_nicknameTitleTV.setVisibility(View.VISIBLE);
				 m_nicknameTV.setVisibility(View.VISIBLE);
				 m_nicknameTV.setText(m_nickname);
			}

	        index = result.getColumnIndex("what");
	        if (index > -1) {
	        	m_what = result.getInt(index);
	        }

			switch(m_what) {
			case WeightShare.LOSS_OR_GAIN:
				index = result.getColumnIndex("loss");
		        if (index > -1) {
		        	m_loss = result.getDouble(index);
		        }
			    m_currentweightlabelTV.setText("Weight Loss:");
			    m_currentweightlabelTV.setVisibility(View.VISIBLE);

			    // Loss is converted before display; for example, a loss of 5.0 with a factor of
			    // 2.2 shows "11.0" followed by the short weight unit.
			    m_currentweightTV.setText(String.format("%.1f",m_loss*m_weightunitsconv));
			    m_currentweightTV.setVisibility(View.VISIBLE);
		        m_weightunitslabelTV.setText(m_weightUnitsShort);
		        m_weightunitslabelTV.setVisibility(View.VISIBLE);
				break;

			case WeightShare.CURRENT_WEIGHT:
				index = result.getColumnIndex("last_weight");
		        if (index > -1) {
		           m_last_weight = result.getDouble(index);
		           
		         }
			    m_currentweightlabelTV.setText("Current Weight:");
			    m_currentweightlabelTV.setVisibility(View.VISIBLE);

			    m_currentweightTV.setText(String.format("%.1f",m_last_weight*m_weightunitsconv));
			    m_currentweightTV.setVisibility(View.VISIBLE);
		        m_weightunitslabelTV.setText(m_weightUnitsShort);
		        m_weightunitslabelTV.setVisibility(View.VISIBLE);
				break;
			case WeightShare.CURRENT_BMI:
				index = result.getColumnIndex("bmi");
		        if (index > -1) {
		        	m_bmi = result.getDouble(index);
		        }
			    m_currentweightlabelTV.setText("Current BMI:");
			    m_currentweightlabelTV.setVisibility(View.VISIBLE);

			    // BMI is shown without scaling and without the weight unit label.
			    m_currentweightTV.setText(String.format("%.1f",m_bmi));
			    m_currentweightTV.setVisibility(View.VISIBLE);
				break;
			case WeightShare.PERCENT_GOAL:
				index = result.getColumnIndex("percent");
		        if (index > -1) {
		        	m_percent = result.getDouble(index);
		        }
			    m_currentweightlabelTV.setText("Percent of Goal:");
			    m_currentweightlabelTV.setVisibility(View.VISIBLE);

			    // Percent is rounded to a whole number; for example, 87.6 shows as "88%".
			    m_currentweightTV.setText(String.format("%.0f",m_percent) + "%");
			    m_currentweightTV.setVisibility(View.VISIBLE);
				break;
				
			default:
				break;
			}
	        
         }
         result.close();  
	}
     
		
	}
	

	/**
	 * Adds one menu item, which opens the help dialog for adding a friend.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ADD_FRIEND_ID, 0, R.string.menu_add_friend)
			.setIcon(android.R.drawable.ic_dialog_info);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;
		switch(item.getItemId()) {
		case ADD_FRIEND_ID: {
			result = true;
            showDialog(DIALOG_ADD_FRIEND);
			
		}  break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}
	

	/**
	 * showDialog calls this once per id and then reuses the returned dialog, so the dialog content
	 * is built only the first time.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        TextView myTV ;

        switch(id) {
        case DIALOG_ADD_FRIEND:
		    myTV = new TextView(this);
		    myTV.setText("Adding a Friend\n"+
		    		"When a Friend has chosen to share with you, you can add the friend to your friend list.\n\n"+
		    		"Your friend should have given you a personal identifier. Type or copy this into the Identifier field and press the Import button.\n\n"+
		    		"This friend's data will now be sent to your phone. The type of information your friend chooses to share is decided by your friend and you cannot view other data.\n"+
		    		"You can view your friend's data by using the friend list.\n");
		    myTV.setPadding(15, 15, 15, 15);
		    myTV.setTextColor(Color.WHITE);
		    myTV.setTextSize(14);

            dialog = new AlertDialog.Builder(NewFriend.this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.app_name))
                .setView(myTV)
            
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
            break;

        case DIALOG_SHARE:

            final TextView myTV1 = new TextView(this);
             final ScrollView sv = new ScrollView(this); 
             LinearLayout la = new LinearLayout(this);
             LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

             la.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
             sv.setLayoutParams(p);
             
             sv.setVerticalScrollBarEnabled(true); 
             myTV1.setLayoutParams(p);
            myTV1.setText(R.string.share_text);

		    myTV1.setPadding(15, 15, 15, 15);
		    myTV1.setTextColor(Color.WHITE);
		    myTV1.setTextSize(14);
		    myTV1.setVerticalFadingEdgeEnabled(true);
		    la.addView(myTV1);
            sv.addView(la);

            dialog = new AlertDialog.Builder(NewFriend.this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.sharing_title)
                .setView(sv)
                .setPositiveButton(R.string.share,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Sharing starts only with a non-empty PIN, which sets m_share and sends
                    	// an email invitation carrying the PIN and nickname; a null or empty PIN
                    	// clears m_share and shows an error.
                    	if (m_pin != null) {
	                        if (m_pin.length() > 0) {
	                            m_share = true;
	                            WeightShare.emailInvitation(m_activity, m_pin, m_nickname);
	                        } else {
	                            m_share = false;
	                            Toast.makeText(NewFriend.this, "ERROR: To share weight records, a unique identifier must be input", Toast.LENGTH_SHORT).show();            	
	                        }
                    	} else {
                            m_share = false;
                            Toast.makeText(NewFriend.this, "ERROR: To share weight records, a unique identifier must be input", Toast.LENGTH_SHORT).show();            	
                    		
                    	}
	                }
                })
                .setNegativeButton(R.string.dont_share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// just quit
                        m_share = false;

                    }
                })
                .create();
            break;

        default:
        	dialog = null;
        	break;
        }
        return dialog;
    }

}
