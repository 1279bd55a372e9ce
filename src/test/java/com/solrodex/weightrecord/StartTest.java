/*
 * Checks a first start from the launcher: the main screen's toolbar, menu, person spinner and
 * weight field, and the welcome dialog that leads to NewPerson. Other tests cover the drawer's six
 * entries, the upgrade notice that appears only when the stored Version is older, and that the
 * last-added person is selected. The first test also draws the whole window into
 * target/start-screen.png, which needs native graphics to render real pixels.
 */
package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toolbar;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start from the launcher; also the README's start command, which writes target/start-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Before
	public void setUp() {
		Phone.reset();
	}

	@Test
	public void launcherOpensMainScreenAndWelcome() throws Exception {
		Activity main = Phone.launch();
		View decor = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality
		// argument has no effect.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// The target directory must already exist relative to the working directory, or
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Toolbar toolbar = main.findViewById(R.id.toolbar);
		assertEquals("WeightRecord", toolbar.getTitle());
		assertNotNull(toolbar.getNavigationIcon());
		Menu menu = toolbar.getMenu();
		// Nine menu items, backup among them.
		assertEquals(9, menu.size());
		assertNotNull(menu.findItem(R.id.action_backup));
		assertTrue(main.findViewById(R.id.personspin) instanceof Spinner);
		assertTrue(main.findViewById(R.id.EditTextWeight).isShown());

		// With no stored start state, the welcome dialog appears, and confirming it opens
		// NewPerson.
		assertTrue(Phone.dialogText().startsWith("WELCOME TO WEIGHT RECORD\n"));
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Phone.open(main, NewPerson.class);
	}

	@Test
	public void drawerEntriesOpenTheirScreens() throws Exception {
		Activity main = Phone.launch();
		ListView drawer = main.findViewById(R.id.left_drawer);
		// The drawer starts closed, and each round opens it with the toolbar's navigation button.
		assertFalse(drawer.isShown());
		String[] entries = { "Home", "Add Person", "Edit Person", "Edit Weight", "Graph Weight", "Print Report" };
		// null marks Home, which stays on main and starts nothing.
		Class<?>[] screens = { null, NewPerson.class, PersonList.class, WeightList.class, WeightGraph.class, ReportView.class };
		for (int i = 0; i < entries.length; i++) {
			navigationButton(main.findViewById(R.id.toolbar)).performClick();
			Phone.idle();
			assertTrue(drawer.isShown());
			assertEquals(entries[i], drawer.getItemAtPosition(i));
			drawer.performItemClick(drawer.getChildAt(i), i, i);
			Phone.idle();
			assertFalse(drawer.isShown());
			if (screens[i] == null) {
				assertNull(shadowOf(main).getNextStartedActivity());
			} else {
				assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void laterStartShowsWhatsNewOnlyAfterTheVersionRose() throws Exception {
		// first=no with a stored Version of 1 marks an earlier install, so the upgrade notice must
		// show.
		Phone.app().getSharedPreferences("WeightRecord", 0).edit().putString("first", "no").putInt("Version", 1).commit();
		Phone.launch();
		assertTrue(Phone.dialogText().startsWith("WELCOME TO WEIGHT RECORD UPGRADE"));

		// Clears the remembered dialog so the null check below sees only the second launch.
		ShadowAlertDialog.reset();
		// With Version 13 stored, no dialog may show at start.
		Phone.app().getSharedPreferences("WeightRecord", 0).edit().putInt("Version", 13).commit();
		Phone.launch();
		assertNull(Phone.dialog());
	}

	@Test
	public void lastAddedPersonIsSelectedAtStart() throws Exception {
		Phone.person("Ann", 5.5, 180, 160, 10, System.currentTimeMillis());
		Phone.person("Bob", 6, 220, 200, 10, System.currentTimeMillis());
		Activity main = Phone.launch();
		Spinner people = main.findViewById(R.id.personspin);
		// Column 1 of the spinner's cursor holds the nickname; Bob, added last, is selected and
		// his 220 start weight is filled in.
		assertEquals("Bob", ((Cursor) people.getSelectedItem()).getString(1));
		assertEquals("220.0", Phone.text(main, R.id.EditTextWeight));
	}

	private static ImageButton navigationButton(Toolbar toolbar) {
		// The first ImageButton child is taken as the navigation button; the method returns null
		// if the toolbar has none.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				return (ImageButton) toolbar.getChildAt(i);
			}
		}
		return null;
	}
}
