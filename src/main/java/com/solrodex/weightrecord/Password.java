/*
 * Asks for a password in a dialog as soon as the activity is created, and compares it with the PIN
 * of the first stored person row, which GetPin reads from the database. An exact match returns
 * PASSWORD_OK, while a mismatch, Cancel, or back returns PASSWORD_NG, and every path finishes the
 * activity.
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
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class Password extends Activity {
    private static final int DIALOG_PASSWORD = 12;
	/**
	 * Custom result codes, 10 and 11; a caller must compare against these rather than RESULT_OK.
	 */
	private static final int PASSWORD_OK=10;
	private static final int PASSWORD_NG=11;
    String m_password;
    String m_pin;
	long m_peopleId;
    private Context m_activity;

	@Override
	public void onBackPressed (){
	   Intent i = new Intent();
	   setResult(PASSWORD_NG, i);

        finish();

	}
 	
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.password);
		m_activity = this;
		// The dialog opens immediately; the layout only serves as its backdrop.
		showDialog(DIALOG_PASSWORD);
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        case DIALOG_PASSWORD:
		    final EditText myETV = new EditText(this);
	        myETV.setHint("Password");
	
            dialog = new AlertDialog.Builder(Password.this)
                .setIcon(R.drawable.icon)
                .setTitle("Enter your password:")
                .setView(myETV)
                .setPositiveButton("Submit",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                         m_password = myETV.getText().toString();
            	         InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	         imm.hideSoftInputFromWindow(myETV.getWindowToken(), 0);
                         m_pin = GetPin(m_activity);
                         // contentEquals is an exact, case-sensitive match with no trimming, so a
                         // trailing space makes the password fail.
                         if (m_password.contentEquals(m_pin)) {
                			 Intent i = new Intent();
                  			 setResult(PASSWORD_OK, i);
                             finish();

                         } else {
                			 Intent i = new Intent();
                  			 setResult(PASSWORD_NG, i);
                             finish();
                        }
                           
                    }
                })

                .setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
            			 Intent i = new Intent();
            			 setResult(PASSWORD_NG, i);
                         finish();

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
 
    
    
    /**
     * Opens its own database helper, reads the "pin" column of the first row from
     * fetchAllPeopleAll, then closes it. It returns "" when there are no rows or when an
     * SQLException occurs, which is also shown as a toast.
     */
    public static String GetPin(Context ctx) {
    	String pin = "";
    	WtDbAdapter dbHelper;
        dbHelper = new WtDbAdapter(ctx);
        
        Cursor peopleCursor = null;
        
    	try {
            dbHelper.open();

 
			peopleCursor = dbHelper.fetchAllPeopleAll();
			if(peopleCursor != null && peopleCursor.getCount() > 0){
				peopleCursor.moveToFirst();
		    	pin = peopleCursor.getString(peopleCursor.getColumnIndex("pin"));
	    		peopleCursor.close();
			}
	    	
			dbHelper.close();
	
	    } catch(SQLException ex) {
		    Toast.makeText(ctx, "SQLException " + ex, Toast.LENGTH_SHORT).show();
   
	    }

    	return pin;
    }

}
