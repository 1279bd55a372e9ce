package com.solrodex.weightrecord;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.database.Cursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric keeps an activity's managed cursors in its shadow, so they are not requeried when the
 * screen comes back to the front as on a phone; this shadow hands them to the real Activity too.
 */
@Implements(Activity.class)
public class ManagedCursorShadow extends ShadowActivity {
	/**
	 * The Activity that this shadow stands beside.
	 */
	@RealObject
	private Activity real;

	@Implementation
	protected void startManagingCursor(Cursor cursor) {
		// The shadow keeps its own list first; the real Activity then gets the cursor too, so it
		// requeries it on restart.
		super.startManagingCursor(cursor);
		reflector(Real.class, real).startManagingCursor(cursor);
	}

	@ForType(Activity.class)
	interface Real {
		@Direct
		void startManagingCursor(Cursor cursor);
	}
}
