package com.solrodex.weightrecord;

import android.content.Context;
import android.database.Cursor;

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

}
