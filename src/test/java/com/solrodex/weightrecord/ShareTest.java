/*
 * Exercises the Plus sharing paths: adding or editing a person with the sharing box, the share
 * screen's Share Now button, and message shares that go through a chooser. setUp turns Plus on and
 * gives Ann a 200 lb start 35 days ago, a 192 lb weigh-in today and last_weight 192, so the shared
 * figures are known in advance. What the server holds is read back through onServer(), which uses
 * the app's importFriend download. Identifiers carry System.nanoTime() so each run uses fresh
 * ones, and markShared() writes the shared flag and identifier directly into Ann's row.
 */
package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Share progress (Plus), through the sharing server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static final long DAY = 86400000L;
	private long ann;

	@Before
	public void setUp() {
		Phone.reset();
		Phone.plus();
		ann = Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis() - 35 * DAY);
		Phone.weighIn(Phone.db(), ann, 192, System.currentTimeMillis(), "");
		ContentValues p = Phone.db().fetchPersonData(ann);
		// last_weight is set by hand so the shared weight is 192 rather than the start weight.
		p.put("last_weight", 192.0);
		Phone.db().updatePerson(ann, p);
	}

	@Test
	public void addPersonWithTheSharingBoxInvitesAndUploadsAndATakenIdentifierIsRefused() throws Exception {
		// nanoTime keeps the identifier new for each run.
		String pin = "bea-" + System.nanoTime();
		Activity main = Phone.launch();
		// The same person is added twice with one identifier: the first attempt must be accepted
		// and the second refused as taken.
		for (int attempt = 0; attempt < 2; attempt++) {
			shadowOf(main).clickMenuItem(R.id.action_person);
			PersonList people = Phone.open(main, PersonList.class);
			Phone.click(people, R.id.addPersonButton);
			NewPerson add = Phone.open(people, NewPerson.class);
			Phone.type(add, R.id.EditTextNickname, "Bea");
			Phone.type(add, R.id.EditTextHeightFeet, 5);
			Phone.type(add, R.id.EditTextStartWeight, 150);
			Phone.type(add, R.id.EditTextTargetWeight, 140);
			Phone.type(add, R.id.EditTextTargetWeeks, 6);
			Phone.type(add, R.id.identifier, pin);
			Phone.click(add, R.id.sharecheck);
			// Ticking the box asks whether to invite; confirming sends an ACTION_SEND whose text
			// carries the identifier.
			Phone.press(DialogInterface.BUTTON_POSITIVE);
			Intent invitation = shadowOf(add).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, invitation.getAction());
			assertTrue(invitation.getStringExtra(Intent.EXTRA_TEXT).contains("Copy and paste the following identifier when prompted: " + pin));
			Phone.click(add, R.id.add_person_button);
			Phone.close(add);
			Phone.close(people);
		}
		// Only the latest toast is checked, which is the refusal from the second attempt; the
		// server entry is still the first one.
		assertEquals("ERROR: This identifier has already been used, select another.", ShadowToast.getTextOfLatestToast());
		ContentValues shared = onServer(pin);
		assertEquals("Bea", shared.getAsString("nickname"));
		assertEquals(150, shared.getAsDouble("last_weight"), 1e-9);
		// Ann plus a single Bea, so the refused second add must store no row.
		assertEquals(2, Phone.db().fetchAllPeopleAll().getCount());
	}

	@Test
	public void shareNowAsksForAnIdentifierThenInsertsThenModifies() throws Exception {
		String pin = "ann-" + System.nanoTime();
		Activity main = Phone.launch();
		shadowOf(main).clickMenuItem(R.id.action_share);
		WeightShare share = Phone.open(main, WeightShare.class);
		Phone.click(share, R.id.share_now_button);
		// Ann has no identifier, so Share Now toasts an error and opens the identifier prompt.
		assertEquals("ERROR: To share weight records, a unique identifier must be input", ShadowToast.getTextOfLatestToast());
		assertEquals("Input Unique Identifier", shadowOf(Phone.dialog()).getTitle());
		String taken = "zoe-" + System.nanoTime();
		// Zoe is uploaded directly, so her identifier is already taken when it is typed.
		Phone.db().UploadPerson("http://www.weightshare.example/db/insertPerson.php?nickname=Zoe&pin=" + taken);
		((EditText) shadowOf(Phone.dialog()).getView()).setText(taken);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// A taken identifier gets the same toast, Zoe's entry stays, and Ann's weight_units stays
		// 0, meaning not shared.
		assertEquals("ERROR: To share weight records, a unique identifier must be input", ShadowToast.getTextOfLatestToast());
		assertEquals("Zoe", onServer(taken).getAsString("nickname"));
		assertEquals(0, (int) Phone.db().fetchPersonData(ann).getAsInteger("weight_units"));
		((EditText) shadowOf(Phone.dialog()).getView()).setText(pin);
		// A free identifier is accepted; it becomes Ann's pin and weight_units becomes 1, the
		// shared flag.
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Person Shared", ShadowToast.getTextOfLatestToast());
		ContentValues person = Phone.db().fetchPersonData(ann);
		assertEquals(pin, person.getAsString("pin"));
		assertEquals(1, (int) person.getAsInteger("weight_units"));
		ContentValues shared = onServer(pin);
		assertEquals("Ann", shared.getAsString("nickname"));
		assertEquals(192, shared.getAsDouble("last_weight"), 1e-9);
		// loss is 200 − 192 = 8 lb, and percent is 8 of the 20 lb goal (200 to 180), which is 40.
		assertEquals(8, shared.getAsDouble("loss"), 1e-9);
		assertEquals(40, shared.getAsDouble("percent"), 1e-9);

		// On the second press sync_date must be later, so the update rewrites the entry rather
		// than keeping it.
		Phone.idle();
		Phone.click(share, R.id.share_now_button);
		assertEquals("Share Updated", ShadowToast.getTextOfLatestToast());
		assertTrue(onServer(pin).getAsLong("sync_date") > shared.getAsLong("sync_date"));
	}

	@Test
	public void eachWhatAndEachOtherHowOpenTheChooserWithTheReportText() throws Exception {
		// Ann has no identifier: a message share does not need one
		WeightShare share = Phone.start(WeightShare.class, new Intent().putExtra("person_id", ann));
		String[] texts = { "WeightRecord Report for Ann: weight change= -8.0 lb", "WeightRecord Report for Ann current weight: 192.0 lb",
				"WeightRecord Report for Ann BMI=31.0", "WeightRecord Report for Ann 40.0 % of goal" };
		// Each of spinner positions 1 to 3 must open a chooser, and for each one all four texts
		// are checked.
		for (int how = 1; how <= 3; how++) {
			for (int what = 0; what < texts.length; what++) {
				select(share, R.id.shareusingspinner, how);
				select(share, R.id.sharespinner, what);
				Phone.click(share, R.id.share_now_button);
				Intent chooser = shadowOf(share).getNextStartedActivity();
				assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
				Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(texts[what], send.getStringExtra(Intent.EXTRA_TEXT));
			}
		}

		// button1 opens the invite dialog; confirming starts a text/plain share that names Ann.
		Phone.click(share, R.id.button1);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Intent invitation = shadowOf(share).getNextStartedActivity();
		assertEquals("text/plain", invitation.getType());
		assertTrue(invitation.getStringExtra(Intent.EXTRA_TEXT).contains("You are invited to share weight loss progress with Ann."));
		// With activity checking on, nothing can handle the invitation and the screen must toast
		// instead.
		shadowOf(Phone.app()).checkActivities(true);
		Phone.click(share, R.id.button1);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Activity not found", ShadowToast.getTextOfLatestToast());
		shadowOf(Phone.app()).checkActivities(false);

		// After a reopen, both spinners must keep the last positions chosen, 3 and 3.
		Phone.close(share);
		share = Phone.start(WeightShare.class, new Intent().putExtra("person_id", ann));
		assertEquals(3, ((Spinner) share.findViewById(R.id.shareusingspinner)).getSelectedItemPosition());
		assertEquals(3, ((Spinner) share.findViewById(R.id.sharespinner)).getSelectedItemPosition());
	}

	@Test
	public void editPersonUntickingDeletesFromTheServerAndTickingUploadsAgain() throws Exception {
		String pin = "ann-" + System.nanoTime();
		// Ann is marked shared and exported so the server holds her entry before the edit screen
		// opens.
		markShared(pin);
		Phone.db().exportPerson(Phone.app(), ann, System.currentTimeMillis());
		assertEquals("Ann", onServer(pin).getAsString("nickname"));

		Phone.launch();
		Intent edit = new Intent().putExtra("_id", ann);
		EditPerson person = Phone.start(EditPerson.class, edit);
		// Unticking and saving must finish the screen and remove the server entry, so onServer
		// then returns no nickname.
		Phone.click(person, R.id.sharecheck);
		Phone.click(person, R.id.add_person_button);
		assertTrue(person.isFinishing());
		assertNull(onServer(pin).getAsString("nickname"));

		person = Phone.start(EditPerson.class, edit);
		// Ticking again asks whether to invite; confirming sends the invitation, finishes the
		// screen and uploads Ann again.
		Phone.click(person, R.id.sharecheck);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_SEND, shadowOf(person).getNextStartedActivity().getAction());
		assertTrue(person.isFinishing());
		assertEquals("Ann", onServer(pin).getAsString("nickname"));
	}

	@Test
	public void editPersonSendsNoInvitationForAnIdentifierAlreadyTaken() throws Exception {
		String taken = "zoe-" + System.nanoTime();
		// Ann's stored pin is set to the one Zoe already holds on the server.
		Phone.db().UploadPerson("http://www.weightshare.example/db/insertPerson.php?nickname=Zoe&pin=" + taken);
		ContentValues p = Phone.db().fetchPersonData(ann);
		p.put("pin", taken);
		Phone.db().updatePerson(ann, p);
		Phone.launch();
		EditPerson person = Phone.start(EditPerson.class, new Intent().putExtra("_id", ann));
		Phone.click(person, R.id.sharecheck);
		// Ticking and confirming must then refuse with a toast and send no invitation.
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ERROR: This identifier has already been used, select another.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(person).getNextStartedActivity());
	}

	@Test
	public void aGoalAlreadyMetIsSharedAsAFullPercentOfGoal() {
		String pin = "cy-" + System.nanoTime();
		// Cy starts at his 180 target, so nothing is left to lose, and percent must come out as
		// 100.
		long cy = Phone.person("Cy", 6, 180, 180, 10, System.currentTimeMillis());
		ContentValues p = Phone.db().fetchPersonData(cy);
		p.put("pin", pin);
		Phone.db().updatePerson(cy, p);
		Phone.db().exportPerson(Phone.app(), cy, System.currentTimeMillis());
		assertEquals(100, onServer(pin).getAsDouble("percent"), 1e-9);
	}

	/** Ann as the person screens store a shared person: the flag in weight_units, and the identifier. */
	private void markShared(String pin) {
		// The row is fetched, changed and written back whole, so its other columns keep their
		// stored values.
		ContentValues p = Phone.db().fetchPersonData(ann);
		p.put("weight_units", 1);
		p.put("pin", pin);
		Phone.db().updatePerson(ann, p);
	}

	private static void select(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		// Idles so the spinner's listener runs before the next selection or click.
		Phone.idle();
	}

	/** What the sharing server holds for the identifier, read by the app's own download. */
	private static ContentValues onServer(String pin) {
		// The result is not null even when the entry is gone, since the unticking test reads a
		// null nickname from it.
		return Phone.db().importFriend(Phone.app(), pin);
	}
}
