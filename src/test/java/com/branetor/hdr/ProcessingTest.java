/*
 * Exercises the Processing screen that fuses a bracket and then saves it or drops it. Saving
 * writes a single timestamped HDR JPEG in portrait orientation with EXIF make, model and time,
 * registers it with MediaStore, records it in MainScreen.LastName, and moves on to ActivityAds.
 * Other tests check that a recreated screen keeps its task, that trash and back both save nothing,
 * that input frames are written too when asked, that an unusable save folder falls back to the
 * camera folder, and that auto adjustment skips saving.
 */
package com.branetor.hdr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

/** The bracket is fused, shown, and saved or dropped. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest extends App
{
	@Test
	public void saveWritesTheFusedPhotoAtOnceThenTheBanner() throws Exception
	{
		// A -3/0/+3 EV spread makes the gap between the fused photo and each single frame large
		// enough for the 10-level margins below.
		settings().putString("capturePref", "3").commit(); // -3, 0, +3 EV
		Processing processing = previewShown();
		Bitmap dark = frame(0), bright = frame(2);
		processing.findViewById(R.id.processing_button_save).performClick();
		waitFor(processing::isFinishing);

		String[] names = saved(cameraDir());
		assertEquals(1, names.length);
		// The name has the shape year-month-day_hour-minute-second_HDR.jpg, made only of digits
		// and separators.
		assertTrue(names[0], names[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_HDR\\.jpg"));
		File file = new File(cameraDir(), names[0]);
		Bitmap photo = BitmapFactory.decodeFile(file.getPath());
		// An 800x600 landscape sensor image comes out 600 wide and 800 tall after the quarter
		// turn.
		assertEquals(600, photo.getWidth()); // portrait: the sensor's 800x600 turned
		assertEquals(800, photo.getHeight());
		// the sensor's left (shadows) is the portrait's top, its right (highlights) the bottom
		assertTrue(luma(photo, 0, 0, 600, 80) > luma(dark, 0, 0, 80, 600) + 10);
		// The photo's bottom 80 rows match the bright frame's columns 720 to 800, and fusion must
		// pull them down by more than 10 levels.
		assertTrue(luma(photo, 0, 720, 600, 800) < luma(bright, 720, 0, 800, 600) - 10);

		ExifInterface exif = new ExifInterface(file.getPath());
		assertEquals(Build.MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
		assertEquals(Build.MANUFACTURER, exif.getAttribute(ExifInterface.TAG_MAKE));
		assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
		// The cast picks the shadowOf overload that returns ShadowContentResolver, which records
		// the insert calls.
		ShadowContentResolver media = shadowOf((ContentResolver) app().getContentResolver());
		assertEquals(names[0], media.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		assertEquals(file, MainScreen.LastName);

		// Saving ends by opening ActivityAds, which is not the case on the drop paths.
		next(processing, ActivityAds.class);
	}

	@Test
	public void aScreenRecreatedWhileProcessingGoesOnWithItsTask()
	{
		// A long preview time keeps the screen in preview across the recreate and the tap on save.
		Processing.PREVIEW_TIME = 60000;
		MainScreen main = mainScreen().get();
		main.findViewById(R.id.main_button_shutter).performClick();
		ActivityController<Processing> controller = next(main, Processing.class);
		// Waiting for the panel ensures processing has reached the preview before the activity is
		// rebuilt.
		waitFor(() -> controller.get().findViewById(R.id.processing_panel).getVisibility() == View.VISIBLE);
		// The rebuilt instance must carry on with the same task, so its save still writes exactly
		// one file.
		controller.recreate();
		Processing processing = controller.get();
		processing.findViewById(R.id.processing_button_save).performClick();
		waitFor(processing::isFinishing);
		assertEquals(1, saved(cameraDir()).length);
	}

	/**
	 * Runs a user action on a shown preview, waits for the screen to finish, and expects no file
	 * in the camera folder and no following activity.
	 */
	private static void dropped(Consumer<Processing> userAction)
	{
		Processing processing = previewShown();
		userAction.accept(processing);
		waitFor(processing::isFinishing);
		assertEquals(0, saved(cameraDir()).length);
		assertNull(shadowOf(processing).getNextStartedActivity());
	}

	@Test
	public void trashSavesNothing()
	{
		dropped(processing -> processing.findViewById(R.id.processing_button_trash).performClick());
	}

	@Test
	public void backSavesNothing()
	{
		// The back key is delivered straight through onKeyDown, not through the dispatcher.
		dropped(processing -> processing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void inputFramesAreSavedBesideThePhotoAfterThePreviewTime() throws Exception
	{
		settings().putBoolean("saveInputPref", true).commit();
		Processing processing = shoot(mainScreen().get());
		waitFor(processing::isFinishing);
		String[] names = saved(cameraDir());
		// After sorting, names that share a timestamp prefix fall in this order because '+' (43)
		// sorts before '-' (45), which sorts before 'H' (72).
		Arrays.sort(names);
		assertEquals(4, names.length);
		assertTrue(names[0].endsWith("_+0.0Ev.jpg"));
		assertTrue(names[1].endsWith("_+1.0Ev.jpg"));
		assertTrue(names[2].endsWith("_-1.0Ev.jpg"));
		assertTrue(names[3].endsWith("_HDR.jpg"));
		// EXIF orientation 6 means the stored pixels must be turned 90 degrees clockwise to
		// display, so the input frames keep the sensor's landscape layout.
		assertEquals("6", new ExifInterface(new File(cameraDir(), names[2]).getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
	}

	@Test
	public void aSaveFolderThatCannotBeMadeFallsBackToTheCameraFolder() throws Exception
	{
		File notAFolder = new File(app().getFilesDir(), "file");
		assertTrue(notAFolder.createNewFile());
		// A path under a regular file can never become a directory, and save option "2" selects
		// that custom path.
		settings().putString("saveToPref", "2").putString("savePathPref", new File(notAFolder, "photos").getPath()).commit();
		Processing processing = shoot(mainScreen().get());
		waitFor(processing::isFinishing);
		assertEquals(1, saved(cameraDir()).length);
	}

	@Test
	public void autoAdjustmentsGoStraightToTheAdjustmentsScreen()
	{
		settings().putBoolean("autoAdjustPref", true).commit();
		Processing processing = shoot(mainScreen().get());
		waitFor(processing::isFinishing);
		// With auto adjustment on, processing ends on ActivityAdjustments and saves nothing before
		// it.
		next(processing, ActivityAdjustments.class);
		assertEquals(0, saved(cameraDir()).length);
	}
}
