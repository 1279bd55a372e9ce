/*
 * Drives the person screens through Phone: adding from the launch dialog, refusing values not
 * above zero, the BMI help, unit conversion on save and reload, and editing and deleting from the
 * people list. Values go in as text with fill and type, and results are read back with
 * fetchPersonData and getWeightsForPerson, so the stored pounds and feet are checked apart from
 * what the screens show. Phone.back hands each finished screen's result to the screen below it.
 */
package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Adding a person, and the people list with its edit screen. */
@RunWith(RobolectricTestRunner.class)
public class PersonTest {

	@Before
	public void setUp() {
		Phone.reset();
	}

	@Test
	public void welcomeOpensAddPersonWhichStoresThePersonAndSelectsIt() throws Exception {
		// With a person already stored, launch shows a dialog whose positive button opens
		// NewPerson.
		Phone.person("Ann", 5.5, 180, 160, 10, System.currentTimeMillis());
		Activity main = Phone.launch();
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		NewPerson add = Phone.open(main, NewPerson.class);
		// 5 ft 6 in is stored as 5.5 feet, as asserted below.
		fill(add, "Bob", 5, 6, 200, 180, 10);
		Phone.type(add, R.id.edittextpersonnote, "runner");
		Phone.click(add, R.id.add_person_button);
		assertTrue(add.isFinishing());
		assertEquals("Personal Data Saved", ShadowToast.getTextOfLatestToast());
		// The new person's id comes back in the result intent; -1 marks it as missing.
		long id = shadowOf(add).getResultIntent().getLongExtra("_id", -1);
		// Delivering the result selects Bob in the spinner and fills the weight field with his
		// start weight.
		Phone.back(add, main);

		ContentValues bob = Phone.db().fetchPersonData(id);
		assertEquals("Bob", bob.getAsString("nickname"));
		assertEquals(5.5, bob.getAsDouble("height"), 1e-9);
		assertEquals(200, bob.getAsDouble("start_weight"), 1e-9);
		assertEquals(180, bob.getAsDouble("target_weight"), 1e-9);
		assertEquals(10, (int) bob.getAsInteger("target_weeks"));
		assertEquals("runner", bob.getAsString("note"));
		// Saving also adds one weight record for the start weight, noted Starting Weight.
		Cursor w = Phone.db().getWeightsForPerson(id, 0);
		assertEquals(1, w.getCount());
		assertEquals(200, w.getDouble(w.getColumnIndex("weight")), 1e-9);
		assertEquals("Starting Weight", w.getString(w.getColumnIndex("note")));

		Spinner people = main.findViewById(R.id.personspin);
		assertEquals(id, people.getSelectedItemId());
		assertEquals("200.0", Phone.text(main, R.id.EditTextWeight));
	}

	@Test
	public void eachValueNotAboveZeroIsRefusedAndNothingStored() {
		String[] errors = { "ERROR: Height must be greater than 0", "ERROR: Weeks to Goal must be greater than 0",
				"ERROR: Starting Weight must be greater than 0", "ERROR: Goal Weight must be greater than 0" };
		// Each pass zeroes one value of v, ordered height, weeks, start, goal to match errors;
		// fill takes weeks last, so v[1] is passed at the end.
		for (int i = 0; i < errors.length; i++) {
			NewPerson add = Phone.start(NewPerson.class, null);
			double[] v = { 6, 10, 200, 180 };
			v[i] = 0;
			fill(add, "Cy", v[0], 0, v[2], v[3], v[1]);
			Phone.click(add, R.id.add_person_button);
			assertEquals(errors[i], ShadowToast.getTextOfLatestToast());
			assertFalse(add.isFinishing());
		}
		// No refused attempt stored anyone.
		assertEquals(0, Phone.db().fetchAllPeopleAll().getCount());
	}

	@Test
	public void bmiButtonAndMenuShowTheDescription() {
		NewPerson add = Phone.start(NewPerson.class, null);
		Phone.click(add, R.id.BMIButton);
		assertEquals("BMI Description", shadowOf(Phone.dialog()).getTitle());
		Phone.dialog().dismiss();
		fill(add, "Bo", 5, 6, 200, 180, 10);
		// Enter in the height and weight fields recomputes the button's BMI: 66 in and 200 lb give
		// about 32.28, shown as 32.3.
		enter(add, R.id.EditTextHeightInch);
		enter(add, R.id.EditTextStartWeight);
		enter(add, R.id.EditTextStartWeight);
		assertEquals("32.3", Phone.text(add, R.id.BMIButton));
		// Options item 0 opens the description as a dialog whose own view holds the text.
		shadowOf(add).clickMenuItem(0);
		assertTrue(Phone.dialog().isShowing());
		assertTrue(Phone.dialogText().startsWith("BMI is Body Mass Index"));
		assertTrue(Phone.dialogText(), Phone.dialogText().contains("Below 115"));
	}

	@Test
	public void editingAPersonDeletedMeanwhileReportsTheFailedSave() {
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis());
		EditPerson edit = Phone.start(EditPerson.class, new android.content.Intent().putExtra("_id", ann));
		// The row is deleted after the edit screen has loaded it, so the save fails and the screen
		// stays open.
		Phone.db().deletePerson(ann);
		Phone.click(edit, R.id.add_person_button);
		assertEquals("Save Failed", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void stonesAndCentimetresAreStoredInPoundsAndFeetAndShownAgain() {
		// Index 2 is stones and index 1 centimetres, as the st label and the conversions below
		// show.
		Phone.setting("weight_preference", 2);
		Phone.setting("distance_preference", 1);
		NewPerson add = Phone.start(NewPerson.class, null);
		// In centimetres the height goes in the feet field; the weight fields take whole stones,
		// and the lb fields add pounds to them.
		fill(add, "Di", 170, 0, 14, 12, 8);
		Phone.type(add, R.id.EditTextStartWtLb, 4);
		Phone.type(add, R.id.EditTextGoalWtLb, "");
		Phone.click(add, R.id.add_person_button);
		long id = shadowOf(add).getResultIntent().getLongExtra("_id", -1);
		ContentValues di = Phone.db().fetchPersonData(id);
		// 14 st 4 lb = 14 × 14 + 4 = 200 lb; 12 st with an empty lb field is 168 lb; 170 cm /
		// 30.48 ≈ 5.577 ft.
		assertEquals(200, di.getAsDouble("start_weight"), 1e-9);
		assertEquals(168, di.getAsDouble("target_weight"), 1e-9);
		assertEquals(170 / 30.48, di.getAsDouble("height"), 1e-9);

		EditPerson edit = Phone.start(EditPerson.class, new android.content.Intent().putExtra("_id", id));
		// Reloading splits the pounds back into stones and pounds, shows the blank goal pounds as
		// 0.0, and shows the height in centimetres again.
		assertEquals("14", Phone.text(edit, R.id.EditTextStartWeight));
		assertEquals("4.0", Phone.text(edit, R.id.EditTextStartWtLb));
		assertEquals("12", Phone.text(edit, R.id.EditTextTargetWeight));
		assertEquals("0.0", Phone.text(edit, R.id.EditTextGoalWtLb));
		assertEquals("170.0", Phone.text(edit, R.id.EditTextHeightFeet));
		assertEquals("st", Phone.text(edit, R.id.weightunits));
	}

	@Test
	public void kilogramsAreStoredInPoundsAndShownAgain() {
		Phone.setting("weight_preference", 1);
		NewPerson add = Phone.start(NewPerson.class, null);
		fill(add, "Ed", 6, 0, 90, 80, 8);
		Phone.click(add, R.id.add_person_button);
		long id = shadowOf(add).getResultIntent().getLongExtra("_id", -1);
		// 90 kg / 0.45359237 ≈ 198.42 lb is stored, and both weights read back in kilograms.
		assertEquals(90 / 0.45359237, Phone.db().fetchPersonData(id).getAsDouble("start_weight"), 1e-9);
		EditPerson edit = Phone.start(EditPerson.class, new android.content.Intent().putExtra("_id", id));
		assertEquals("90.0", Phone.text(edit, R.id.EditTextStartWeight));
		assertEquals("80.0", Phone.text(edit, R.id.EditTextTargetWeight));
	}

	@Test
	public void peopleListEditsAndDeletesWithTheirWeighIns() throws Exception {
		long ann = Phone.person("Ann", 5.75, 180, 160, 10, System.currentTimeMillis());
		long bob = Phone.person("Bob", 6, 220, 200, 10, System.currentTimeMillis());
		WtDbAdapter db = Phone.db();
		Phone.weighIn(db, bob, 215, System.currentTimeMillis(), "");
		Activity main = Phone.launch();
		shadowOf(main).clickMenuItem(R.id.action_person);
		PersonList list = Phone.open(main, PersonList.class);
		ListView rows = list.getListView();
		assertEquals(2, rows.getCount());
		// 5.75 ft shows as 5 ft 9.0 in (0.75 × 12), the goal date is the start plus 10 weeks, and
		// the row's last cell is empty.
		assertEquals("[Ann, Height: 5 ft 9.0 in, Start Date: " + android.text.format.DateFormat.format("MM/dd/yyyy", System.currentTimeMillis())
				+ ", Goal Date: " + android.text.format.DateFormat.format("MM/dd/yyyy", System.currentTimeMillis() + 10 * 7 * 86400000L)
				+ ", Goal Weight: 160.0 lb, Start Weight: 180.0 lb, ]", texts(rows.getChildAt(0)));

		// The row click passes Ann's id, which EditPerson loads.
		rows.performItemClick(rows.getChildAt(0), 0, ann);
		EditPerson edit = Phone.open(list, EditPerson.class);
		assertEquals("Edit Personal Data", Phone.text(edit, R.id.title));
		assertEquals("Ann", Phone.text(edit, R.id.EditTextNickname));
		assertEquals("5", Phone.text(edit, R.id.EditTextHeightFeet));
		assertEquals("9.0", Phone.text(edit, R.id.EditTextHeightInch));
		assertEquals("160.0", Phone.text(edit, R.id.EditTextTargetWeight));
		Phone.type(edit, R.id.EditTextTargetWeight, 150);
		// Zero weeks are refused here too, leaving the screen open for the corrected 12.
		Phone.type(edit, R.id.EditTextTargetWeeks, 0);
		Phone.click(edit, R.id.add_person_button);
		assertEquals("ERROR: Weeks to Goal must be greater than 0", ShadowToast.getTextOfLatestToast());
		Phone.type(edit, R.id.EditTextTargetWeeks, 12);
		Phone.click(edit, R.id.add_person_button);
		assertTrue(edit.isFinishing());
		Phone.back(edit, list);
		assertEquals(150, db.fetchPersonData(ann).getAsDouble("target_weight"), 1e-9);
		assertEquals(12, (int) db.fetchPersonData(ann).getAsInteger("target_weeks"));
		// The list shows the new goal once the edit returns.
		assertEquals("Goal Weight: 150.0 lb", ((TextView) rows.getChildAt(0).findViewById(R.id.text5)).getText());

		// Row 1 is Bob. Deleting him removes his weigh-ins too and leaves Ann's single starting
		// record.
		Phone.longPressMenu(rows, 1);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, rows.getCount());
		assertEquals(0, db.fetchPerson(bob).getCount());
		assertEquals(0, db.getWeightsForPerson(bob, 0).getCount());
		assertEquals(1, db.getWeightsForPerson(ann, 0).getCount());

		// Both the add button and options item Menu.FIRST + 2 open NewPerson, which open asserts
		// by class.
		Phone.click(list, R.id.addPersonButton);
		Phone.open(list, NewPerson.class);
		shadowOf(list).clickMenuItem(android.view.Menu.FIRST + 2);
		Phone.open(list, NewPerson.class);
	}

	/**
	 * Each value is typed as its String.valueOf text, so doubles appear as, for example, 5.0.
	 */
	private static void fill(Activity a, String nickname, double feet, double inches, double start, double goal, double weeks) {
		Phone.type(a, R.id.EditTextNickname, nickname);
		Phone.type(a, R.id.EditTextHeightFeet, feet);
		Phone.type(a, R.id.EditTextHeightInch, inches);
		Phone.type(a, R.id.EditTextStartWeight, start);
		Phone.type(a, R.id.EditTextTargetWeight, goal);
		Phone.type(a, R.id.EditTextTargetWeeks, weeks);
	}

	private static void enter(Activity a, int id) {
		// Sends only a key-down Enter to the field.
		a.findViewById(id).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Joins each child's text as [a, b, ...]; every child must be a TextView, or the cast fails.
	 */
	private static String texts(View row) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
			s.append(i == 0 ? "[" : ", ").append(((TextView) ((ViewGroup) row).getChildAt(i)).getText());
		}
		return s.append("]").toString();
	}
}
