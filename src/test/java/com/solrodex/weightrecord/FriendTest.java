/*
 * Exercises friends end to end against the sharing server that Phone.reset starts.
 * shareFromAnotherPhone uploads a person the way another phone would, and the app then imports,
 * lists, refreshes and deletes that friend through its screens. Each identifier ends in
 * System.nanoTime, so tests sharing the one running server never meet each other's people. setUp
 * calls Phone.plus and adds Ann, so the main screen opens with a person.
 */
package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Friends (Plus), through the sharing server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
	/**
	 * One hour in milliseconds, used to backdate sync dates.
	 */
	private static final long HOUR = 3600000L;

	@Before
	public void setUp() {
		Phone.reset();
		Phone.plus();
		Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis());
	}

	@Test
	public void aSharedFriendIsImportedListedRefreshedWithNewerDataOnlyAndDeleted() throws Exception {
		long now = System.currentTimeMillis();
		String pin = "zoe-" + System.nanoTime();
		// Zoe was shared two hours ago at 187.5 lb.
		shareFromAnotherPhone("insertPerson", pin, now - 2 * HOUR, 187.5);
		Activity main = Phone.launch();
		shadowOf(main).clickMenuItem(R.id.action_friends);
		FriendList friends = Phone.open(main, FriendList.class);
		Phone.click(friends, R.id.addFriendButton);
		NewFriend add = Phone.open(friends, NewFriend.class);
		Phone.type(add, R.id.EditTextPIN, pin);
		Phone.click(add, R.id.add_friend_button);
		assertEquals("Friend Data Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("Zoe", Phone.text(add, R.id.Nickname));
		assertEquals("Current Weight: 187.5 lb", Phone.text(add, R.id.current_weight_label) + " "
				+ Phone.text(add, R.id.current_weight) + " " + Phone.text(add, R.id.weightunits));
		add.onBackPressed();
		Phone.back(add, friends);

		ListView rows = friends.getListView();
		assertEquals("Zoe", text(rows, R.id.name));
		assertEquals("Last Weight: 187.5 lb", text(rows, R.id.value));
		// The row shows the share date and its age, 2.0 hours for the two-hour-old sync date.
		assertEquals("Last Shared: " + DateFormat.format("MM/dd/yyyy", now - 2 * HOUR) + "   2.0 hours ago", text(rows, R.id.last));

		// Newer data, an hour old, at 185 lb; options item 4 refreshes the friends.
		shareFromAnotherPhone("modifyPerson", pin, now - HOUR, 185);
		shadowOf(friends).clickMenuItem(4);
		Phone.idle();
		assertEquals("Friends Updated", ShadowToast.getTextOfLatestToast());
		assertEquals("Last Weight: 185.0 lb", text(rows, R.id.value));

		// This share is dated three hours back, older than the stored one from an hour ago, so the
		// row click refreshes without replacing 185.
		shareFromAnotherPhone("modifyPerson", pin, now - 3 * HOUR, 180);
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		Phone.idle();
		assertEquals("Last Weight: 185.0 lb", text(rows, R.id.value));

		// Context-menu delete, confirmed, empties the list.
		Phone.longPressMenu(rows, 0);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows.getCount());
	}

	@Test
	public void importGivesItsMessageForAnUnknownIdentifierAFriendAlreadyAddedAndNoNetwork() throws Exception {
		String pin = "yan-" + System.nanoTime();
		shareFromAnotherPhone("insertPerson", pin, System.currentTimeMillis(), 170);
		Phone.launch();
		// The unknown identifier fails, the first add of pin succeeds, and the repeat is refused
		// as already shared.
		String[] pins = { "nobody-" + System.nanoTime(), pin, pin };
		String[] toasts = { "ERROR: The identifier is not found. Request an identifier from your friend", "Friend Data Saved",
				"ERROR: The identifier " + pin + " already is shared." };
		for (int i = 0; i < pins.length; i++) {
			NewFriend add = Phone.start(NewFriend.class, null);
			Phone.type(add, R.id.EditTextPIN, pins[i]);
			Phone.click(add, R.id.add_friend_button);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}

		// After the reset the connectivity manager reports no active network.
		Phone.reset();
		shadowOf((ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Phone.launch();
		NewFriend add = Phone.start(NewFriend.class, null);
		Phone.type(add, R.id.EditTextPIN, pin);
		Phone.click(add, R.id.add_friend_button);
		assertEquals("The internet is not available, try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStartRefreshOutlivesARotationAndUpdatesTheFriend() throws Exception {
		long now = System.currentTimeMillis();
		String pin = "zoe-" + System.nanoTime();
		shareFromAnotherPhone("insertPerson", pin, now - 2 * HOUR, 187.5);
		// Zoe is stored as a friend with her 187.5 lb data, then the server's copy moves to 185 an
		// hour ago.
		long zoe = Phone.db().createFriend(Phone.db().importFriend(Phone.app(), pin));
		shareFromAnotherPhone("modifyPerson", pin, now - HOUR, 185);
		ContentResolver.setMasterSyncAutomatically(true);
		shadowOf((ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		List<Runnable> background = new ArrayList<>();
		// Background tasks are queued, not run, so the activity is recreated as on rotation while
		// the refresh is pending; running them afterwards checks that its result still reaches the
		// database.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ActivityController<WeightRecord> main = Robolectric.buildActivity(WeightRecord.class).setup();
		main.recreate();
		for (Runnable task : background) {
			task.run();
		}
		Phone.idle();
		assertEquals(185, Phone.db().fetchFriendData(zoe).getAsDouble("last_weight"), 1e-9);
	}

	/** A person of another phone shares its current weight, as that phone's app sends it. */
	private static void shareFromAnotherPhone(String page, String pin, long syncDate, double lastWeight) {
		// page picks insertPerson for a first share or modifyPerson for an update. loss counts
		// from a 200 lb start, so 187.5 gives 12.5.
		Phone.db().UploadPerson("http://www.weightshare.example/db/" + page + ".php?sync_date=" + syncDate
				+ "&nickname=Zoe&pin=" + pin + "&loss=" + (200 - lastWeight) + "&last_weight=" + lastWeight
				+ "&bmi=26.0&percent=50.0&what=1&how=0&when_to_share=0&day=0&time=0");
	}

	/**
	 * Reads a text view of the first row, the only friend these tests list.
	 */
	private static String text(ListView rows, int id) {
		return ((TextView) rows.getChildAt(0).findViewById(id)).getText().toString();
	}
}
