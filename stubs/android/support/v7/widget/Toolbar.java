/*
 * Stand-in for the support library's android.support.v7.widget.Toolbar, which no registry here
 * serves: the platform Toolbar under the support name.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
