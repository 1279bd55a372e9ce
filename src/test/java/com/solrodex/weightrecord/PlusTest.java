/*
 * Checks how the app behaves with and without the Plus key: the toolbar title, the upgrade button
 * and its store intent, the share and friends menu items, and the sharing fields on the two person
 * screens. Each test starts from Phone.reset() and builds its people through Phone helpers.
 * Phone.plus() comes first in every test that needs the key, before any screen starts. The
 * password tests set security_preference and a stored pin, then drive the Password screen or the
 * settings dialog and check whether the main screen keeps running.
 */
package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Plus licence gate, and the password at start. */
@RunWith(RobolectricTestRunner.class)
public class PlusTest {

	@Before
	public void setUp() {
		// Each test depends on starting from this reset state; the last test calls reset again
		// partway through to begin a second and a third case.
		Phone.reset();
	}

	@Test
	public void withoutTheKeyPlusPlacesOfferTheUpgrade() throws Exception {
		// Ann gives the person screens below a record to edit; her id goes in as the _id extra.
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis());
		// Without the key, turning the password on shows a Password Protection dialog instead of
		// asking for a pin, and the next launch starts no Password screen.
		Activity main = turnPasswordOn();
		assertEquals("Password Protection", shadowOf(Phone.dialog()).getTitle());
		main = Phone.launch();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("WeightRecord", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
		// Confirming the upgrade dialog must start an ACTION_VIEW intent on the store page of the
		// Plus package.
		Phone.click(main, R.id.upgrade_button);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.solrodex.weightrecordplus", store.getDataString());
		// Each Plus menu item, when tapped, must show the Plus Feature dialog and start nothing.
		for (int menu : new int[] { R.id.action_share, R.id.action_friends }) {
			shadowOf(main).clickMenuItem(menu);
			assertEquals("Plus Feature", shadowOf(Phone.dialog()).getTitle());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		// NewPerson needs no intent and EditPerson needs Ann's id; without the key both hide the
		// sharing check box and the identifier field.
		Activity[] personScreens = { Phone.start(NewPerson.class, null), Phone.start(EditPerson.class, new Intent().putExtra("_id", ann)) };
		for (Activity screen : personScreens) {
			assertEquals(View.GONE, screen.findViewById(R.id.sharecheck).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.identifier).getVisibility());
		}
	}

	@Test
	public void withTheKeyPlusPlacesOpen() throws Exception {
		Phone.plus();
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis());
		Activity main = Phone.launch();
		assertEquals("WeightRecord Plus", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
		assertEquals(View.GONE, main.findViewById(R.id.upgrade_button).getVisibility());
		shadowOf(main).clickMenuItem(R.id.action_share);
		// The share screen must receive Ann's id; the -1 default would mean the extra was missing.
		assertEquals(ann, Phone.open(main, WeightShare.class).getIntent().getLongExtra("person_id", -1));
		shadowOf(main).clickMenuItem(R.id.action_friends);
		Phone.open(main, FriendList.class);
		Activity[] personScreens = { Phone.start(NewPerson.class, null), Phone.start(EditPerson.class, new Intent().putExtra("_id", ann)) };
		for (Activity screen : personScreens) {
			// isShown also requires every parent to be visible, so this is a stronger check than
			// the GONE test used without the key.
			assertTrue(screen.findViewById(R.id.sharecheck).isShown());
			assertTrue(screen.findViewById(R.id.identifier).isShown());
		}
	}

	@Test
	public void passwordAtStartLetsOnlyTheRightOneThrough() throws Exception {
		Phone.plus();
		// Setting 1 turns the password at start on, and the pin is stored for Ann through the
		// app's own SetPin.
		Phone.setting("security_preference", 1);
		Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis());
		WeightRecord.SetPin(Phone.app(), "ann-secret");
		// Only the first answer is the right pin; the other four end the Password screen by a
		// wrong entry, the negative button, Back, or finish() as if the system closed it.
		String[] answers = { "ann-secret", "wrong", "cancel", "back", "closed" };
		for (String answer : answers) {
			// Each answer gets a fresh launch and its own Password screen.
			Activity main = Phone.launch();
			Password password = Phone.open(main, Password.class);
			if (answer.equals("cancel")) {
				Phone.press(DialogInterface.BUTTON_NEGATIVE);
			} else if (answer.equals("back")) {
				password.onBackPressed();
			} else if (answer.equals("closed")) {
				password.finish();
			} else {
				((EditText) shadowOf(Phone.dialog()).getView()).setText(answer);
				Phone.press(DialogInterface.BUTTON_POSITIVE);
			}
			// Every path must end the Password screen, and Phone.back then returns control to
			// main.
			assertTrue(password.isFinishing());
			Phone.back(password, main);
			// The answer doubles as the failure message; main keeps running only for ann-secret,
			// so for "wrong" main.isFinishing() must be true.
			assertEquals(answer, answer.equals("ann-secret"), !main.isFinishing());
		}
	}

	@Test
	public void turningPasswordOnAsksForOneOrExplainsTheStoredOne() throws Exception {
		Phone.plus();
		// false leaves settings through finish() rather than Back; with no person stored, the
		// prompt still asks for a pin, and entering one must not fail.
		turnPasswordOn(false);
		assertEquals("Password Not Defined:", shadowOf(Phone.dialog()).getTitle());
		((EditText) shadowOf(Phone.dialog()).getView()).setText("nobody-yet");
		Phone.press(DialogInterface.BUTTON_POSITIVE);

		// Second case: the setting is forced off and two people are added, and the pin typed into
		// the prompt must end up on Ann's row.
		Phone.reset();
		Phone.setting("security_preference", 0);
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis());
		Phone.person("Bob", 6, 220, 200, 10, System.currentTimeMillis());
		Activity main = turnPasswordOn();
		assertEquals("Password Not Defined:", shadowOf(Phone.dialog()).getTitle());
		((EditText) shadowOf(Phone.dialog()).getView()).setText("ann-secret");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ann-secret", Phone.db().fetchPersonData(ann).getAsString("pin"));

		// Third case: after another reset only the setting is written, and turning it on must show
		// the Password Protection Enabled text instead of the pin prompt.
		Phone.reset();
		Phone.setting("security_preference", 0);
		turnPasswordOn();
		assertTrue(Phone.dialogText().startsWith("Password Protection Enabled"));
	}

	private static Activity turnPasswordOn() throws Exception {
		// Leaves settings through Back, the common case.
		return turnPasswordOn(true);
	}

	/** Settings, Password on, then leaves settings by Back or as the system closes it. */
	private static Activity turnPasswordOn(boolean back) throws Exception {
		Activity main = Phone.launch();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		PreferenceView settings = Phone.open(main, PreferenceView.class);
		// Row 3 is the Password Protection preference, and entry 1 of its choice dialog turns it
		// on.
		settings.getListView().performItemClick(settings.getListView().getChildAt(3), 3, 3);
		// idle() runs the click's queued work so the choice dialog exists before clickOnItem, and
		// again so the choice takes effect before leaving.
		Phone.idle();
		shadowOf(Phone.dialog()).clickOnItem(1);
		Phone.idle();
		if (back) {
			settings.onBackPressed();
		} else {
			settings.finish();
		}
		// Returns from settings to main, which must still be running afterwards.
		Phone.back(settings, main);
		assertFalse(main.isFinishing());
		return main;
	}
}
