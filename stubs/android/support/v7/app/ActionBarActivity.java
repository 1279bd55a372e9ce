/*
 * Stand-in for the support library's android.support.v7.app.ActionBarActivity, which no registry
 * here serves: setSupportActionBar makes the toolbar the platform action bar, and the custom
 * non-configuration instance is handed to the next instance after a configuration change.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends Activity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	public Object getLastCustomNonConfigurationInstance() {
		return getLastNonConfigurationInstance();
	}
}
