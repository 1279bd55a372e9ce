package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Update notice: the update server's latest version code against the app's own. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void setUp() {
		Phone.reset();
		Phone.app().getSharedPreferences("WeightRecord", 0).edit().putString("first", "no").putInt("Version", 13).commit();
	}

	@After
	public void tearDown() {
		System.clearProperty("weightrecord.latestVersion");
	}

	@Test
	public void aNewerVersionIsAnnouncedOnceAndTheOwnVersionNever() throws Exception {
		start();
		assertNull(Phone.dialog());

		System.setProperty("weightrecord.latestVersion", "14");
		start();
		assertEquals("An Upgrade has just been posted to Android Market!\n\nKeep up to date with the latest new features and bug fixes. ",
				Phone.dialogText());
		ShadowAlertDialog.reset();
		start();
		assertNull(Phone.dialog());
	}

	/** Starts the app and waits for the update server's answer. */
	private static void start() throws Exception {
		Activity main = Phone.launch();
		for (int i = 0; i < 500 && (int) ReflectionHelpers.getField(main, "m_latestVersion") == 0; i++) {
			Thread.sleep(10);
			Phone.idle();
		}
		assertEquals(Integer.parseInt(System.getProperty("weightrecord.latestVersion", "13")), (int) ReflectionHelpers.getField(main, "m_latestVersion"));
	}
}
