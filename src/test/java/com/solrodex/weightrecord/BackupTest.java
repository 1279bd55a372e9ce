/*
 * Drives the main screen's backup menu through its dialog and checks what lands on the mounted
 * external storage: a database copy and its restore, and, after Phone.plus, a CSV export that is
 * then sent by intent. Each test starts from Phone.reset and a mounted card. Every dialog action
 * goes through backupDialog, where the positive button backs up and the neutral one restores.
 * Older database layouts are written by hand with SQLiteDatabase before the app first opens them,
 * so its upgrade runs.
 */
package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * External storage root from Phone.mountCard; backups are looked for directly in it.
	 */
	private File card;

	@Before
	public void setUp() {
		Phone.reset();
		card = Phone.mountCard();
	}

	@Test
	public void restoreBringsBackTheDatabaseThatBackupCopied() throws Exception {
		// Ann has one weight record, her starting weight, when the backup is taken.
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis());
		Activity main = Phone.launch();
		backupDialog(main, DialogInterface.BUTTON_POSITIVE);
		File[] files = card.listFiles();
		assertEquals(1, files.length);
		// Without Phone.plus the backup is a database copy named with dash-separated
		// year-month-day and hour-minute-second fields.
		assertTrue(files[0].getName().matches("WeightRecord_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.db"));
		assertEquals("Export Completed to " + files[0], ShadowToast.getTextOfLatestToast());

		// A second person and a second weigh-in for Ann are added after the backup, so the restore
		// must discard both.
		Phone.person("Bob", 6, 220, 200, 10, System.currentTimeMillis());
		Phone.weighIn(Phone.db(), ann, 190, System.currentTimeMillis(), "");
		// After the restore, the spinner, the people table and Ann's weights must each be back to
		// one.
		backupDialog(main, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Import Completed from " + files[0], ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((Spinner) main.findViewById(R.id.personspin)).getCount());
		assertEquals(1, Phone.db().fetchAllPeopleAll().getCount());
		assertEquals(1, Phone.db().getWeightsForPerson(ann, 0).getCount());
	}

	@Test
	public void backupWithPlusWritesTheTablesAsCsvInTheChosenUnitsAndSendsIt() throws Exception {
		// Phone.plus turns the backup into CSV; index 1 of the weight and date settings gives
		// kilograms and day-first dates, as the header lines checked below show.
		Phone.plus();
		Phone.setting("weight_preference", 1);
		Phone.setting("date_preference", 1);
		long start = System.currentTimeMillis();
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, start);
		Phone.weighIn(Phone.db(), ann, 198, start, "ran, then \"swam\"");
		Activity main = Phone.launch();
		File csv = csvBackup(main);
		// Each date is written twice, formatted and then as raw milliseconds, so one expected pair
		// serves the weight rows and the person's start date.
		String when = DateFormat.format("dd/MM/yyyy_hh-mm-ssaa", start) + "," + start;
		String text = new String(Files.readAllBytes(csv.toPath()));
		assertTrue(text, text.contains("Weight Units: Kilograms\nDate Format: DD/MM/YYYY\n"));
		// Pounds are converted on output: 200 × 0.45359237 = 90.718 gives 90.7, and 198 gives
		// 89.8. The note holding a comma and quotes is wrapped in quotes with each inner quote
		// doubled.
		assertTrue(text, text.contains("Table: weight\nWeight ID,Person ID,Date and Time,Integer time,Weight,Notes,\n"
				+ "1,1," + when + ",90.7,Starting Weight\n2,1," + when + ",89.8,\"ran, then \"\"swam\"\"\"\n"));
		// Last Weight stays 90.7 because Phone.weighIn leaves the person row alone; the empty PIN
		// gives an empty cell, and the height keeps three decimals.
		assertTrue(text, text.contains("Table: person\n"
				+ "Person ID,Nickname,PIN,Height,Target Weeks,Start Weight,Last Weight,Target Weight,Start Date,Start Integer Date,Notes,\n"
				+ "1,Ann,,5.500,10,90.7,90.7,81.6," + when + ",\n"));
		// The export goes to another app as an ACTION_SEND of type text/csv whose stream is the
		// file itself.
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/csv", send.getType());
		assertEquals(Uri.fromFile(csv), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void backupWithPlusOfAVersionOneDatabaseWritesThePersonWithoutPinInTheCsv() throws Exception {
		// A version-1 database whose person table has no pin or sync_date column.
		File path = Phone.app().getDatabasePath("weightrecord");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE weight (_id INTEGER PRIMARY KEY AUTOINCREMENT, weight DOUBLE NOT NULL, dist_units INTEGER NOT NULL,"
				+ " weight_units INTEGER NOT NULL, datetime INTEGER NOT NULL, person_id INTEGER NOT NULL, note TEXT NOT NULL)");
		old.execSQL("CREATE TABLE person (_id INTEGER PRIMARY KEY AUTOINCREMENT, nickname TEXT NOT NULL, height DOUBLE NOT NULL,"
				+ " target_weeks INTEGER NOT NULL, start_weight DOUBLE NOT NULL, last_weight DOUBLE NOT NULL, target_weight DOUBLE NOT NULL,"
				+ " start_date INTEGER NOT NULL, weight_units INTEGER NOT NULL, distance_units INTEGER NOT NULL, note TEXT NOT NULL)");
		long start = System.currentTimeMillis();
		// Values go by column position: height 5.5, 10 weeks, start 200, last 190, goal 180, then
		// the start date bound as a parameter.
		old.execSQL("INSERT INTO person VALUES (1, 'Old', 5.5, 10, 200, 190, 180, ?, 0, 0, '')", new Object[] { start });
		old.execSQL("INSERT INTO weight VALUES (1, 200, 0, 0, ?, 1, 'Starting Weight, at home')", new Object[] { start });
		old.setVersion(1);
		old.close();
		Phone.plus();
		Activity main = Phone.launch();
		File csv = csvBackup(main);
		// With no settings stored, dates are month-first and weights stay in pounds.
		String when = DateFormat.format("MM/dd/yyyy_hh-mm-ssaa", start) + "," + start;
		String text = new String(Files.readAllBytes(csv.toPath()));
		assertTrue(text, text.contains("1,1," + when + ",200.0,\"Starting Weight, at home\"\n"));
		// The upgraded row has no stored PIN, so its cell reads null, unlike the empty cell of a
		// person created with pin "".
		assertTrue(text, text.contains("1,Old,null,5.500,10,200.0,190.0,180.0," + when + ",\n"));
		assertEquals(Uri.fromFile(csv), shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cardMissingOrReadOnlyOrWithoutBackupGivesItsErrorAndKeepsTheDatabase() throws Exception {
		Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis());
		Activity main = Phone.launch();
		// No backup exists yet, so the restore reports a missing file.
		backupDialog(main, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Error - File does not exist", ShadowToast.getTextOfLatestToast());

		// With the card read-only, and then removed, backup and restore each stop with that
		// state's message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL }) {
			backupDialog(main, button);
			assertEquals("Error: Media is read-only", ShadowToast.getTextOfLatestToast());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL }) {
			backupDialog(main, button);
			assertEquals("Error: Media is not available. \n Try Turning OFF USB storage", ShadowToast.getTextOfLatestToast());
		}
		// None of the failed attempts wrote a file or changed the database or the spinner.
		assertEquals(0, card.listFiles().length);
		assertEquals(1, Phone.db().fetchAllPeopleAll().getCount());
		assertEquals(1, ((Spinner) main.findViewById(R.id.personspin)).getCount());
	}

	@Test
	public void anOlderDatabaseWhosePersonTableHasTheNewColumnsStillGetsTheFriendTable() {
		File path = Phone.app().getDatabasePath("weightrecord");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		// This version-1 person table already holds pin and sync_date. Opening it must still
		// create the friend table, which the friend query returning zero rows, rather than
		// failing, shows exists.
		old.execSQL("CREATE TABLE person (_id INTEGER PRIMARY KEY AUTOINCREMENT, nickname TEXT, pin TEXT, sync_date INTEGER)");
		old.setVersion(1);
		old.close();
		assertEquals(0, Phone.db().fetchAllFriendsAll().getCount());
	}

	/** Backup from the dialog, with Plus: the CSV that its last toast names. */
	private File csvBackup(Activity main) {
		backupDialog(main, DialogInterface.BUTTON_POSITIVE);
		File csv = new File(card, ShadowToast.getTextOfLatestToast().replaceFirst(".*/", ""));
		// Without Phone.plus the backup is a .db file and this check fails, so callers must call
		// it first.
		assertTrue(csv.getName().matches("WeightRecord_.*\\.csv"));
		return csv;
	}

	/**
	 * Opens the backup dialog from the options menu and presses button.
	 */
	private static void backupDialog(Activity main, int button) {
		shadowOf(main).clickMenuItem(R.id.action_backup);
		Phone.press(button);
	}
}
