package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import dalvik.system.CloseGuard;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** Test helpers: a phone's state for the host, and the moves between screens that the app makes. */
final class Phone {
	/**
	 * Each open screen's controller, so open, back and close can drive its lifecycle.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

	private Phone() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The app's static state outlives a test on the host, where a phone starts each run without it;
	 * and the stand-in of the app's web servers is up, as a phone's network has them.
	 */
	static void reset() {
		// Clears the preferences singleton, so the next test reads its own settings.
		ReflectionHelpers.setStaticField(PreferenceProvider.class, "s_instance", null);
		WeightRecord.ShareAllowed = false;
		WeightRecord.networkActive = false;
		WeightRecord.securityEnabled = false;
		screens.clear();
		CloseGuard.setEnabled(false);
		try {
			// A BindException means the port is taken, which is taken as the server already
			// running.
			StandInServer.start();
		} catch (BindException alreadyUp) {
			// an earlier test started it
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs what the main thread has due, and the next frame's layout. */
	static void idle() {
		// 20 ms runs the due main-thread work plus about one frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The app as the launcher starts it. */
	static Activity launch() throws ClassNotFoundException {
		// Goes by the launcher intent, so the test starts whichever activity the manifest names.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		// Kept so that open, back and close can find this screen's controller.
		screens.put(c.get(), c);
		idle();
		return c.get();
	}

	/** The screen that from started last, opened with the intent it sent. */
	static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent sent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		// The screen that started the new one goes behind it: paused and stopped.
		screens.get(from).pause().stop();
		return start(screen, sent);
	}

	static void close(Activity screen) {
		screens.get(screen).pause().stop().destroy();
	}

	/**
	 * Closes child and hands parent the result that child held when it finished, as a phone does,
	 * and parent comes back to the front.
	 */
	static void back(Activity child, Activity parent) {
		int code = shadowOf(child).getResultCode();
		Intent result = shadowOf(child).getResultIntent();
		close(child);
		ActivityController<? extends Activity> p = screens.get(parent);
		// Restart, then the result, then resume: the result arrives before onResume, as on a
		// phone.
		p.restart();
		shadowOf(parent).receiveResult(child.getIntent(), code, result);
		p.resume();
		idle();
	}

	static void type(Activity a, int id, Object text) {
		((TextView) a.findViewById(id)).setText(String.valueOf(text));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The text of the latest dialog's own view. */
	static String dialogText() {
		View v = shadowOf(dialog()).getView();
		// The latest dialog's view must be a TextView.
		return ((TextView) v).getText().toString();
	}

	/** Long-presses a list row and picks the first entry of its context menu. */
	static void longPressMenu(ListView list, int position) {
		list.getChildAt(position).performLongClick();
		idle();
		// The context menu shows as a dialog; item 0 is its first entry.
		shadowOf(dialog()).clickOnItem(0);
		idle();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** The Plus key app installed, signed like this app: only a test's own call does this. */
	static void plus() {
		PackageManager pm = app().getPackageManager();
		// The same signature goes on this app and the Plus package, so the two match.
		Signature[] key = { new Signature("0a1b2c3d") };
		shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = key;
		PackageInfo plus = new PackageInfo();
		plus.packageName = "com.solrodex.weightrecordplus";
		plus.signatures = key;
		shadowOf(pm).installPackage(plus);
	}

	/** A phone with its card in: external storage mounted, its folder there. */
	static File mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = Environment.getExternalStorageDirectory();
		card.mkdirs();
		return card;
	}

	/** A list preference, stored as the chosen index. */
	static void setting(String key, int index) {
		// List preferences keep strings, so the index is stored as text. The default preferences
		// file is the package name plus "_preferences".
		app().getSharedPreferences(app().getPackageName() + "_preferences", 0).edit()
				.putString(key, String.valueOf(index)).commit();
	}

	/** The app's database, as the app opens it. */
	static WtDbAdapter db() {
		return new WtDbAdapter(app()).open();
	}

	/** A person as NewPerson stores one, with its "Starting Weight" record. */
	static long person(String nickname, double heightFeet, double startPounds, double goalPounds, int weeks, long startDate) {
		WtDbAdapter db = db();
		ContentValues p = new ContentValues();
		p.put("nickname", nickname);
		p.put("pin", "");
		p.put("height", heightFeet);
		// The last weight equals the start, as the only record is the starting one.
		p.put("last_weight", startPounds);
		p.put("start_date", startDate);
		p.put("start_weight", startPounds);
		// Values are pounds and feet, as the app stores them whatever the display settings are.
		p.put("distance_units", 0);
		p.put("note", "");
		p.put("target_weeks", weeks);
		p.put("target_weight", goalPounds);
		p.put("weight_units", 0);
		p.put("sync_date", 0);
		long id = db.createPerson(p);
		weighIn(db, id, startPounds, startDate, "Starting Weight");
		db.close();
		return id;
	}

	static void weighIn(WtDbAdapter db, long personId, double pounds, long date, String note) {
		ContentValues w = new ContentValues();
		w.put("datetime", date);
		w.put("weight", pounds);
		w.put("dist_units", 0);
		w.put("person_id", personId);
		w.put("weight_units", 0);
		w.put("note", note);
		db.createWeight(w);
	}
}
