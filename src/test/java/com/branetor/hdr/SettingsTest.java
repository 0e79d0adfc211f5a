/*
 * Tests the Preferences, PreferencesAdvanced and FolderPicker screens, each reached by clicks from
 * a camera screen created before every test. Each test changes choices there, returns to the
 * camera screen, and checks MainScreen's static fields or where and how the next photo is saved.
 * openAdvanced goes through openSettings, so the screens stack camera, settings, advanced;
 * choosing save option "2" then pushes the folder picker on top.
 */
package com.branetor.hdr;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Settings, advanced settings and the folder picker, read by the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends App
{
	/**
	 * A fresh camera screen for each test; returnTo(main) brings it back after the settings
	 * screens close.
	 */
	private ActivityController<MainScreen> main;

	@Before
	public void setUp() throws Exception
	{
		main = mainScreen();
	}

	private ActivityController<Preferences> openSettings()
	{
		main.get().findViewById(R.id.main_button_settings).performClick();
		return next(main.get(), Preferences.class);
	}

	private ActivityController<PreferencesAdvanced> openAdvanced()
	{
		Preferences settings = openSettings().get();
		tap(settings, "advancedPref");
		return next(settings, PreferencesAdvanced.class);
	}

	/**
	 * Clicks the first list entry whose adapter item equals name and fails the test when no entry
	 * matches.
	 */
	private static void tapFolder(FolderPicker picker, String name)
	{
		ListView list = picker.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(list.getAdapter().getItem(i)))
			{
				// No item view is needed; the position and the id are both set to the index.
				list.performItemClick(null, i, i);
				return;
			}
		fail("no folder " + name);
	}

	@Test
	public void theChosenFolderReceivesTheNextPhoto()
	{
		File trips = new File(Environment.getExternalStorageDirectory(), "Trips");
		assertTrue(trips.mkdirs());
		PreferencesAdvanced advanced = openAdvanced().get();
		// Choosing "2" opens the folder picker.
		choose(advanced, "saveToPref", "2");
		FolderPicker picker = next(advanced, FolderPicker.class).get();
		tapFolder(picker, "Trips");
		// Going into Trips, up through "..", and back into Trips checks that navigation both ways
		// ends on the right path.
		tapFolder(picker, "..");
		tapFolder(picker, "Trips");
		assertEquals(trips.getPath(), ((TextView) picker.findViewById(R.id.folderpicker_path)).getText().toString());
		picker.findViewById(R.id.folderpicker_use).performClick();
		assertTrue(picker.isFinishing());

		returnTo(main);
		Processing processing = shoot(main.get());
		waitFor(processing::isFinishing);
		// The photo must land in the picked folder and not in the camera folder.
		assertEquals(1, saved(trips).length);
		assertEquals(0, saved(cameraDir()).length);
	}

	@Test
	public void backFromThePickerKeepsTheFormerChoice()
	{
		ActivityController<PreferencesAdvanced> advanced = openAdvanced();
		choose(advanced.get(), "saveToPref", "2");
		FolderPicker picker = next(advanced.get(), FolderPicker.class).get();
		// Leaving the picker with back must keep the former choice "0", both in the list
		// preference and in MainScreen.SaveToPreference after returning.
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
		returnTo(advanced);
		assertEquals("0", ((ListPreference) advanced.get().findPreference("saveToPref")).getValue());
		returnTo(main);
		assertEquals("0", MainScreen.SaveToPreference);
	}

	@Test
	public void anotherCameraClosesSettingsAndTheNextPhotoIsMirrored()
	{
		Preferences settings = openSettings().get();
		// Choosing "0" leaves settings open, while "1" finishes them.
		choose(settings, "cameraIdxPref", "0");
		assertFalse(settings.isFinishing());
		choose(settings, "cameraIdxPref", "1");
		assertTrue(settings.isFinishing());

		returnTo(main);
		Processing processing = shoot(main.get());
		waitFor(processing::isFinishing);
		Bitmap photo = BitmapFactory.decodeFile(new File(cameraDir(), saved(cameraDir())[0]).getPath());
		// the scene's bands run red, green, blue down the sensor: the back camera's portrait shows blue on the left
		int left = photo.getPixel(20, 400);
		assertTrue(Color.red(left) > Color.blue(left));
	}

	@Test
	public void aSizeOverTheMemoryBudgetIsKeptAsTheUserInsists()
	{
		Preferences settings = openSettings().get();
		choose(settings, "imageSizePref", "1");
		assertFalse(MainScreen.userInsists);
		// Setting the third size entry to the whole heap limit puts size "2" over the memory
		// budget; the choice is still kept and userInsists turns true, unlike size "1".
		MainScreen.ResolutionsMPixList.set(2, Runtime.getRuntime().maxMemory()); // a sensor too large for the memory
		choose(settings, "imageSizePref", "2");
		assertTrue(MainScreen.userInsists);
		assertEquals("2", ((ListPreference) settings.findPreference("imageSizePref")).getValue());
	}

	@Test
	public void aLockedBuildDisablesTheUnlockedSettingsAndLumaIsOfferedWhenAvailable()
	{
		ActivityController<PreferencesAdvanced> advanced = openAdvanced();
		// A locked build shows these advanced settings but disables them.
		assertFalse(advanced.get().findPreference("shutterPref").isEnabled());
		assertFalse(advanced.get().findPreference("geotaggingPref").isEnabled());
		assertNotNull(advanced.get().findPreference("lumaPref"));
		tap(advanced.get(), "aboutPref");
		assertEquals(advanced.get().getString(R.string.about_msg), ShadowToast.getTextOfLatestToast());
		// An EV step of 3 must reach MainScreen.ev_step, and afterwards the advanced screen no
		// longer offers lumaPref.
		choose(advanced.get(), "capturePref", "3");

		returnTo(main);
		assertEquals(3, MainScreen.ev_step);
		assertNull(openAdvanced().get().findPreference("lumaPref"));
		// Flash is also disabled in a locked build.
		assertFalse(openSettings().get().findPreference("flashPref").isEnabled());
	}
}
