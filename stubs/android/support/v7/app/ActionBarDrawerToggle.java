/*
 * Stand-in for the support library's android.support.v7.app.ActionBarDrawerToggle, which no
 * registry here serves: syncState puts a navigation button on the toolbar that opens and closes
 * the start drawer, and the home item of the options menu does the same.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	private final Activity mActivity;
	private final DrawerLayout mDrawerLayout;
	private final Toolbar mToolbar;
	private final int mOpenDescription;
	private final int mCloseDescription;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		mActivity = activity;
		mDrawerLayout = drawerLayout;
		mToolbar = toolbar;
		mOpenDescription = openDrawerContentDescRes;
		mCloseDescription = closeDrawerContentDescRes;
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void syncState() {
		mToolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
		boolean open = mDrawerLayout.isDrawerOpen(Gravity.START);
		mToolbar.setNavigationContentDescription(mActivity.getString(open ? mCloseDescription : mOpenDescription));
	}

	public void onConfigurationChanged(Configuration newConfig) {
		syncState();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home) {
			toggle();
			return true;
		}
		return false;
	}

	public void onDrawerOpened(View drawerView) {
		syncState();
	}

	public void onDrawerClosed(View drawerView) {
		syncState();
	}

	private void toggle() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		} else {
			mDrawerLayout.openDrawer(Gravity.START);
		}
	}
}
