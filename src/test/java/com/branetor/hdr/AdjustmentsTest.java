/*
 * Drives the adjustments screen under Robolectric, from a shot bracket through Processing's Adjust
 * button, and checks presets, sliders, save, trash, Back and recreation. setUp waits for
 * Processing to finish and for a preview bitmap to appear, since the preview is rendered
 * asynchronously. The helpers read that bitmap's pixels, tap list rows by position and read the
 * selected preset back from saved instance state.
 */
package com.branetor.hdr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.branetor.AlmaShot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

/** The adjustments screen, opened from Processing's Adjust button. */
@RunWith(RobolectricTestRunner.class)
public class AdjustmentsTest extends App
{
	/**
	 * List positions: EXPOSURE and VIVIDNESS are rows of the adjustments list, the others rows of
	 * the presets list, so VIVIDNESS and BLACK_AND_WHITE share the value 1 on different lists.
	 */
	private static final int EXPOSURE = 0, VIVIDNESS = 1, BLACK_AND_WHITE = 1, NATURAL = 2, CUSTOM = 4, XEROX = 6;

	private ActivityController<ActivityAdjustments> controller;

	@Before
	public void setUp() throws Exception
	{
		Processing processing = previewShown();
		processing.findViewById(R.id.processing_button_adjust).performClick();
		// The next started activity is read only after Processing has finished.
		waitFor(processing::isFinishing);
		controller = next(processing, ActivityAdjustments.class);
		waitFor(() -> preview() != null);
	}

	private ActivityAdjustments screen()
	{
		return controller.get();
	}

	private Bitmap preview()
	{
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) screen().findViewById(R.id.adjustments_previewHolder)).getDrawable();
		// Null until the screen shows its first preview; setUp polls on this.
		return shown == null ? null : shown.getBitmap();
	}

	private int[] pixels()
	{
		Bitmap b = preview();
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	/**
	 * True when every pixel has equal red, green and blue; an empty array also counts as grey.
	 */
	private static boolean grey(int[] pixels)
	{
		for (int c : pixels)
			if (Color.red(c) != Color.green(c) || Color.green(c) != Color.blue(c))
				return false;
		return true;
	}

	private void tapPreset(int position)
	{
		((AdapterView<?>) screen().findViewById(R.id.presets_list)).performItemClick(null, position, position);
	}

	private SeekBar tapAdjustment(int position)
	{
		((AdapterView<?>) screen().findViewById(R.id.adjustments_list)).performItemClick(null, position, position);
		assertEquals(View.VISIBLE, screen().findViewById(R.id.adjustments_seekbar_holder).getVisibility());
		// Each tap reopens the slider for that row and returns the one shared SeekBar.
		return (SeekBar) screen().findViewById(R.id.adjustments_seek);
	}

	/** The user drags the open slider to progress. */
	private void drag(SeekBar seek, int progress)
	{
		seek.setProgress(progress);
		// setProgress alone does not mark the change as the user's, so the listener is called
		// directly with fromUser true.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, progress, true);
	}

	private int presetSelected()
	{
		Bundle state = new Bundle();
		// The selected preset is read the way the screen saves it for recreation.
		controller.saveInstanceState(state);
		return state.getInt("adjustment_preset_selected");
	}

	@Test
	public void saveWritesThePhotoWithTheFreeLookAndShowsTheBannerDialog()
	{
		// The standard look is in colour, so the black-and-white preset shows a visible change.
		assertFalse(grey(pixels()));
		tapPreset(BLACK_AND_WHITE);
		waitFor(() -> grey(pixels()));

		screen().findViewById(R.id.adjustments_saveButton).performClick();
		String bannerTitle = screen().getString(R.string.adjustments_bannerdialog_titleabc);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& bannerTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals(1, saved(cameraDir()).length);
		Bitmap photo = BitmapFactory.decodeFile(new File(cameraDir(), saved(cameraDir())[0]).getPath());
		int[] p = new int[photo.getWidth() * photo.getHeight()];
		photo.getPixels(p, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
		// The preview turned grey, yet the file saved by a free build is in colour.
		assertFalse("a free build saves with the standard values", grey(p));
	}

	@Test
	public void presetsSetTheSlidersAndCustomFollowsTheSliders()
	{
		assertEquals(CUSTOM, presetSelected());
		tapPreset(XEROX);
		// The Xerox preset puts exposure at progress 100 and vividness at 0.
		assertEquals(100, tapAdjustment(EXPOSURE).getProgress());
		assertEquals(0, tapAdjustment(VIVIDNESS).getProgress());

		SeekBar vividness = tapAdjustment(VIVIDNESS);
		drag(vividness, 80);
		idle();
		// Moving a slider switches the selection to Custom.
		assertEquals(CUSTOM, presetSelected());
		assertEquals("the preset's other values stay", 100, tapAdjustment(EXPOSURE).getProgress());
		vividness = tapAdjustment(VIVIDNESS);
		tapPreset(NATURAL);
		// Tapping a preset moves the slider already open, here to Natural's 50.
		assertEquals(50, vividness.getProgress());
		tapPreset(CUSTOM);
		// Custom keeps the last slider values, so the dragged 80 comes back.
		assertEquals(80, vividness.getProgress());
	}

	@Test
	public void aBurstOfSliderMovesEndsWithTheLastValueShown()
	{
		double before = luma(preview(), 0, 0, preview().getWidth(), preview().getHeight());
		SeekBar exposure = tapAdjustment(EXPOSURE);
		drag(exposure, 60);
		drag(exposure, 75);
		drag(exposure, 100);
		int[] expected = new int[preview().getWidth() * preview().getHeight()];
		// Renders the expected frame directly with exposure -100, which progress 100 stands for,
		// and the other values -50, so the test passes only if the last drag of the burst is the
		// one shown.
		AlmaShot.HDRPreview2a(MainScreen.SX, MainScreen.SY, expected, true, -100, -50, -50, -50, false);
		waitFor(() -> Arrays.equals(expected, pixels()));
		// The final image must also be clearly brighter, by more than 10 on the 0 to 255 luma
		// scale.
		assertTrue(luma(preview(), 0, 0, preview().getWidth(), preview().getHeight()) > before + 10);
	}

	@Test
	public void trashAsksFirstAndBackClosesTheSliderFirst()
	{
		tapAdjustment(EXPOSURE);
		screen().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first Back only closes the slider.
		assertEquals(View.GONE, screen().findViewById(R.id.adjustments_seekbar_holder).getVisibility());

		screen().findViewById(R.id.adjustments_trashButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Negative in the confirm dialog keeps the screen open.
		assertFalse(screen().isFinishing());
		screen().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Positive closes the screen without saving a photo.
		assertTrue(screen().isFinishing());
		assertEquals(0, saved(cameraDir()).length);
	}

	@Test
	public void rotationKeepsTheValuesTheSliderAndThePreset()
	{
		drag(tapAdjustment(EXPOSURE), 90);
		// Recreating the activity stands for a rotation.
		controller.recreate();
		idle();
		assertEquals(View.VISIBLE, screen().findViewById(R.id.adjustments_seekbar_holder).getVisibility());
		assertEquals(90, ((SeekBar) screen().findViewById(R.id.adjustments_seek)).getProgress());
		assertEquals(CUSTOM, presetSelected());
	}
}
