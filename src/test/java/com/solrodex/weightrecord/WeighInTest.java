package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Record a weigh-in, its date and time, the weigh-in list and edit, and the person summary they keep. */
@RunWith(RobolectricTestRunner.class)
public class WeighInTest {
	private static final long DAY = 86400000L;
	private long now;
	private long start;

	@Before
	public void setUp() {
		Phone.reset();
		now = System.currentTimeMillis();
		start = now - 35 * DAY;
	}

	@Test
	public void saveStoresTheWeighInAndShowsTheFigures() throws Exception {
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, start);
		Activity main = Phone.launch();
		Phone.type(main, R.id.EditTextWeight, 192);
		Phone.type(main, R.id.edit_text_note, "after run");
		Phone.click(main, R.id.save_weight_button);
		assertEquals("Weight Record Saved", ShadowToast.getTextOfLatestToast());

		Cursor w = Phone.db().getWeightsForPerson(ann, 0);
		assertEquals(2, w.getCount());
		assertEquals(192, w.getDouble(w.getColumnIndex("weight")), 1e-9);
		assertEquals("after run", w.getString(w.getColumnIndex("note")));
		assertEquals(192, Phone.db().fetchPersonData(ann).getAsDouble("last_weight"), 1e-9);

		assertEquals("BMI = 31.0", Phone.text(main, R.id.TextViewBMI));
		assertEquals("Start Weight = 200.0 lb on " + date(start), Phone.text(main, R.id.TextView01));
		assertEquals("Goal Weight = 180.0 lb on " + date(start + 70 * DAY), Phone.text(main, R.id.TextView02));
		assertEquals("Total Loss = 8.0 lb  Remaining = 12.0 lb", Phone.text(main, R.id.TextView05));
		assertEquals("You are 2.0 lb over goal today.", Phone.text(main, R.id.TextView06));
	}

	@Test
	public void saveRefusesAMissingPersonAndAWeightNotAboveZero() throws Exception {
		Activity main = Phone.launch();
		Phone.type(main, R.id.EditTextWeight, 150);
		Phone.click(main, R.id.save_weight_button);
		assertEquals("ERROR: No Person is defined yet. Add person.", ShadowToast.getTextOfLatestToast());

		long ann = Phone.person("Ann", 5.5, 200, 180, 10, start);
		main = Phone.launch();
		Phone.type(main, R.id.EditTextWeight, 0);
		Phone.click(main, R.id.save_weight_button);
		assertEquals("ERROR: Weight must be greater than 0", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Phone.db().getWeightsForPerson(ann, 0).getCount());
	}

	@Test
	public void stonesAreEnteredAndShownAsStonesAndPounds() throws Exception {
		Phone.setting("weight_preference", 2);
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, start);
		Activity main = Phone.launch();
		assertEquals("14", Phone.text(main, R.id.EditTextWeight));
		assertEquals("4.0", Phone.text(main, R.id.EditTextWeightLb));
		Phone.type(main, R.id.EditTextWeight, 13);
		Phone.type(main, R.id.EditTextWeightLb, 10);
		Phone.click(main, R.id.save_weight_button);
		assertEquals(192, Phone.db().fetchPersonData(ann).getAsDouble("last_weight"), 1e-9);
		assertEquals("13", Phone.text(main, R.id.EditTextWeight));
		assertEquals("10.0", Phone.text(main, R.id.EditTextWeightLb));
		assertEquals("Start Weight = 14 st 4.0 pounds on " + date(start), Phone.text(main, R.id.TextView01));
		assertEquals("Goal Weight = 12 st 12.0 pounds on " + date(start + 70 * DAY), Phone.text(main, R.id.TextView02));
		assertEquals("You are 0 st 2.0 pounds over goal today.", Phone.text(main, R.id.TextView06));

		Phone.type(main, R.id.EditTextWeightLb, "");
		Phone.click(main, R.id.save_weight_button);
		assertEquals(182, Phone.db().fetchPersonData(ann).getAsDouble("last_weight"), 1e-9);
	}

	@Test
	public void kilogramsAndAWeightBelowTheGoalLine() throws Exception {
		Phone.setting("weight_preference", 1);
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, start);
		Activity main = Phone.launch();
		Phone.type(main, R.id.EditTextWeight, 85);
		Phone.click(main, R.id.save_weight_button);
		assertEquals(85 / 0.45359237, Phone.db().fetchPersonData(ann).getAsDouble("last_weight"), 1e-9);
		assertEquals("85.0", Phone.text(main, R.id.EditTextWeight));
		assertEquals("Start Weight = 90.7 kg on " + date(start), Phone.text(main, R.id.TextView01));
		// the goal line stands at 190 lb (86.2 kg) today
		assertEquals("You are 1.2 kg under goal today.", Phone.text(main, R.id.TextView06));
	}

	@Test
	public void pickedDateAndTimeAreStoredAndTheOldestWeighInIsTheStart() throws Exception {
		Phone.setting("date_preference", 2);
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, start);
		Activity main = Phone.launch();
		Phone.click(main, R.id.edit_date_button);
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(start - 7 * DAY);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof DatePickerDialog) {
				((DatePickerDialog) d).updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
				((DatePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				Phone.idle();
			}
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof TimePickerDialog) {
				((TimePickerDialog) d).updateTime(7, 45);
				((TimePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				Phone.idle();
			}
		}
		picked.set(Calendar.HOUR_OF_DAY, 7);
		picked.set(Calendar.MINUTE, 45);
		assertEquals(DateFormat.format("yyyy-MM-dd h:mmaa", picked), Phone.text(main, R.id.edit_date_button));

		Phone.type(main, R.id.EditTextWeight, 205);
		Phone.click(main, R.id.save_weight_button);
		Cursor w = Phone.db().getWeightsForPerson(ann, 1);
		assertEquals(205, w.getDouble(w.getColumnIndex("weight")), 1e-9);
		assertEquals(picked.getTimeInMillis() / 60000, w.getLong(w.getColumnIndex("datetime")) / 60000);
		ContentValues p = Phone.db().fetchPersonData(ann);
		assertEquals(205, p.getAsDouble("start_weight"), 1e-9);
		assertEquals(w.getLong(w.getColumnIndex("datetime")), (long) p.getAsLong("start_date"));
		assertEquals(200, p.getAsDouble("last_weight"), 1e-9);
	}

	@Test
	public void weighInListShowsNewestFirstAndEditsAndDeletes() throws Exception {
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, start);
		Phone.person("Bob", 6, 220, 200, 10, start);
		WtDbAdapter db = Phone.db();
		Phone.weighIn(db, ann, 195, now - 7 * DAY, "week 4");
		Phone.weighIn(db, ann, 192, now - DAY, "week 5");
		Phone.setting("weight_preference", 2);
		Activity main = Phone.launch();
		((Spinner) main.findViewById(R.id.personspin)).setSelection(0);
		Phone.idle();
		shadowOf(main).clickMenuItem(R.id.action_list);
		WeightList list = Phone.open(main, WeightList.class);
		ListView rows = list.getListView();
		assertEquals(3, rows.getCount());
		assertEquals("13 st 10.0 pounds", text(rows, 0, R.id.text2));
		assertEquals(DateFormat.format("MM/dd/yyyy h:mmaa", now - DAY), text(rows, 0, R.id.text1));
		assertEquals("week 5", text(rows, 0, R.id.text3));
		assertEquals("Starting Weight", text(rows, 2, R.id.text3));

		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		EditWeight edit = Phone.open(list, EditWeight.class);
		assertEquals("13", Phone.text(edit, R.id.EditTextWeight));
		assertEquals("10.0", Phone.text(edit, R.id.EditTextWeightLb));
		assertEquals("week 5", Phone.text(edit, R.id.edittextweightnote));
		assertEquals(DateFormat.format("MM/dd/yyyy h:mmaa", now - DAY), Phone.text(edit, R.id.TextDateTime));
		Phone.type(edit, R.id.EditTextWeight, 0);
		Phone.type(edit, R.id.EditTextWeightLb, 0);
		Phone.click(edit, R.id.save_changes_button);
		assertEquals("ERROR: Weight must be greater than 0", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		Phone.type(edit, R.id.EditTextWeight, 13);
		Phone.type(edit, R.id.EditTextWeightLb, 8);
		Phone.click(edit, R.id.save_changes_button);
		assertTrue(edit.isFinishing());
		Phone.back(edit, list);
		assertEquals("13 st 8.0 pounds", text(rows, 0, R.id.text2));
		assertEquals(190, db.fetchPersonData(ann).getAsDouble("last_weight"), 1e-9);
		Cursor edited = db.fetchWeight(rows.getItemIdAtPosition(0));
		assertEquals(now - DAY, edited.getLong(edited.getColumnIndex("datetime")));

		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		edit = Phone.open(list, EditWeight.class);
		Phone.type(edit, R.id.EditTextWeightLb, "");
		Phone.click(edit, R.id.save_changes_button);
		Phone.back(edit, list);
		assertEquals(182, db.fetchPersonData(ann).getAsDouble("last_weight"), 1e-9);

		Phone.longPressMenu(rows, 1);
		assertEquals(2, rows.getCount());
		assertEquals("Starting Weight", text(rows, 1, R.id.text3));

		Spinner people = list.findViewById(R.id.Spinner01);
		people.setSelection(1);
		Phone.idle();
		assertEquals(1, rows.getCount());
		assertEquals("15 st 10.0 pounds", text(rows, 0, R.id.text2));
		Phone.longPressMenu(rows, 0);
		assertEquals(0, rows.getCount());
	}

	@Test
	@Config(qualifiers = "de")
	public void weighInEditInADecimalCommaLocaleKeepsTheTypedPounds() {
		Phone.setting("weight_preference", 2);
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, start);
		WtDbAdapter db = Phone.db();
		Phone.weighIn(db, ann, 192.5, now - DAY, "");
		Cursor w = db.getWeightsForPerson(ann, 0);
		EditWeight edit = Phone.start(EditWeight.class, new Intent().putExtra("_id", w.getLong(w.getColumnIndex("_id"))));
		assertEquals("10.5", Phone.text(edit, R.id.EditTextWeightLb));
		Phone.type(edit, R.id.EditTextWeight, 12);
		Phone.click(edit, R.id.save_changes_button);
		assertEquals(178.5, db.fetchPersonData(ann).getAsDouble("last_weight"), 1e-9);
	}

	@Test
	public void listAndGraphOpenedWithNoPersonToastAndClose() {
		for (Class<? extends Activity> screen : java.util.Arrays.asList(WeightList.class, WeightGraph.class)) {
			Activity a = Phone.start(screen, new Intent().putExtra("_id", -1L));
			assertEquals("No personal data defined ", ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
		}
	}

	private static String text(ListView rows, int row, int id) {
		return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static String date(long when) {
		return DateFormat.format("MM/dd/yyyy", when).toString();
	}
}
