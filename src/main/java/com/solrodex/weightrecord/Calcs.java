package com.solrodex.weightrecord;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

public class Calcs {

    private WtDbAdapter mDbHelper;
    /**
     * This field and mDbHelper are never assigned here; only the context is kept.
     */
    private Cursor m_weightCursor;
    private Context m_activity;
    

    
    public Calcs(Context ctx) {
		m_activity = ctx;
    }

    /** The pounds box of the stones-and-pounds form; an empty box means whole stones. */
    public static double pounds(TextView box) {
    	return box.length() > 0 ? Double.parseDouble(box.getText().toString().trim()) : 0;
    }

}
