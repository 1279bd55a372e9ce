/*
 * Checks the settings list order, that choosing metric units and the second date format changes
 * what the main and person screens show, and that About and each list screen's help item open the
 * right dialog. choose() taps a preference row and picks an entry in its dialog, idling between
 * steps so each dialog exists before it is used.
 */
package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, and the About and help dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Milliseconds in one day, used to put Ann's start a week back.
	 */
	private static final long DAY = 86400000L;

	@Before
	public void setUp() {
		Phone.reset();
	}

	@Test
	public void chosenUnitsAndDateFormatShowOnTheScreens() throws Exception {
		long start = System.currentTimeMillis() - 7 * DAY;
		Phone.person("Ann", 5.5, 200, 180, 10, start);
		Activity main = Phone.launch();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		PreferenceView settings = Phone.open(main, PreferenceView.class);
		ListView prefs = settings.getListView();
		String[] titles = { "Weight Units", "Height Units", "Date Format", "Password Protection" };
		for (int i = 0; i < titles.length; i++) {
			// Rows 0 to 3 must be the four preferences in this order, and choose() relies on these
			// positions.
			assertEquals(titles[i], ((Preference) prefs.getItemAtPosition(i)).getTitle());
		}
		// Entry 1 of each gives kilograms, centimetres and day-first dates.
		choose(prefs, 0, 1);
		choose(prefs, 1, 1);
		choose(prefs, 2, 1);
		settings.onBackPressed();
		Phone.back(settings, main);

		// 200 lb is about 90.7 kg, and 5.5 ft = 66 in = 167.64 cm, shown as 167.6.
		assertEquals("90.7", Phone.text(main, R.id.EditTextWeight));
		assertEquals("kg", Phone.text(main, R.id.weight_units));
		// After the change, the start date must read dd/MM/yyyy.
		assertEquals("Start Weight = 90.7 kg on " + DateFormat.format("dd/MM/yyyy", start), Phone.text(main, R.id.TextView01));
		shadowOf(main).clickMenuItem(R.id.action_person);
		PersonList people = Phone.open(main, PersonList.class);
		TextView height = people.getListView().getChildAt(0).findViewById(R.id.text2);
		assertEquals("Height: 167.6 cm", height.getText().toString());
	}

	@Test
	public void aboutAndEachListsHelpShowTheirDialogs() throws Exception {
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis());
		Activity main = Phone.launch();
		shadowOf(main).clickMenuItem(R.id.action_about);
		assertEquals("WeightRecord v1.13", shadowOf(Phone.dialog()).getTitle());
		assertTrue(Phone.dialogText().startsWith("Created by: "));

		Intent person = new Intent().putExtra("_id", ann);
		Activity[] lists = { Phone.start(PersonList.class, null), Phone.start(WeightList.class, person),
				Phone.start(WeightGraph.class, person), Phone.start(FriendList.class, null) };
		String[] titles = { "WeightRecord Person Help", "WeightRecord List View Help", "WeightRecord List View Help",
				"WeightRecord Friend Help" };
		for (int i = 0; i < lists.length; i++) {
			// Menu.FIRST opens help on each list screen; WeightList and WeightGraph share one help
			// title.
			shadowOf(lists[i]).clickMenuItem(Menu.FIRST);
			assertEquals(titles[i], shadowOf(Phone.dialog()).getTitle());
		}
	}

	/** Taps a list preference and picks one of its entries. */
	private static void choose(ListView prefs, int position, int entry) {
		prefs.performItemClick(prefs.getChildAt(position), position, position);
		// Idles after the tap so the choice dialog is shown before clickOnItem, and after the pick
		// so it takes effect before the next step.
		Phone.idle();
		shadowOf(Phone.dialog()).clickOnItem(entry);
		Phone.idle();
	}
}
