/*
 * Stand-in for the support library's android.support.v4.widget.DrawerLayout, which no registry
 * here serves: a FrameLayout whose child with a horizontal layout_gravity is the drawer. The drawer
 * stays hidden until it is opened, and the listener hears it open and close.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	public interface DrawerListener {
		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	private DrawerListener mListener;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (isDrawer(getChildAt(i))) {
				getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	public void setDrawerListener(DrawerListener listener) {
		mListener = listener;
	}

	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null && drawer.getVisibility() != View.VISIBLE) {
			drawer.setVisibility(View.VISIBLE);
			if (mListener != null) {
				mListener.onDrawerOpened(drawer);
			}
		}
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null && drawer.getVisibility() == View.VISIBLE) {
			drawer.setVisibility(View.GONE);
			if (mListener != null) {
				mListener.onDrawerClosed(drawer);
			}
		}
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && drawer.getVisibility() == View.VISIBLE;
	}

	private boolean isDrawer(View child) {
		return edge(((LayoutParams) child.getLayoutParams()).gravity) != 0;
	}

	private int edge(int gravity) {
		return gravity == LayoutParams.UNSPECIFIED_GRAVITY ? 0 : Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private View findDrawer(int gravity) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawer(child) && edge(((LayoutParams) child.getLayoutParams()).gravity) == edge(gravity)) {
				return child;
			}
		}
		return null;
	}
}
