/*
 * Drives the camera screen's shutter and checks the exposure bracket it captures. The first test
 * compares the brightness of the three frames, waits for Processing to finish, then sets a smaller
 * image size in Preferences and shoots again. The second test reads each frame's compressed bytes
 * back out of SwapHeap through MainScreen's static handle arrays, and compares brackets taken
 * under different EV-step and luma settings. Both tests build on the helpers inherited from App.
 */
package com.branetor.hdr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.branetor.SwapHeap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The shutter shoots an exposure bracket and hands it to Processing. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends App
{
	@Test
	public void shutterShootsThreeExposuresOfTheChosenSizeAndOpensProcessing()
	{
		ActivityController<MainScreen> main = mainScreen();
		Processing processing = shoot(main.get());
		// Each value is the mean brightness over the whole 800x600 frame, so the assertion below
		// holds only if frames 0, 1 and 2 run from darkest to brightest.
		double dark = luma(frame(0), 0, 0, 800, 600), normal = luma(frame(1), 0, 0, 800, 600), bright = luma(frame(2), 0, 0, 800, 600);
		assertEquals(600, frame(0).getHeight());
		assertTrue(dark < normal && normal < bright);
		// The first shot's processing must be over before settings are opened for the second shot.
		waitFor(processing::isFinishing);

		main.get().findViewById(R.id.main_button_settings).performClick();
		Preferences settings = next(main.get(), Preferences.class).get();
		// Size "0" should give 320x240 frames on the next shot, against the 800x600 seen above.
		choose(settings, "imageSizePref", "0");
		returnTo(main);
		shoot(main.get());
		assertEquals(320, frame(1).getWidth());
		assertEquals(240, frame(1).getHeight());
	}

	/**
	 * Commits both settings before a fresh camera screen is created and shot. It then copies each
	 * frame's compressed bytes out of SwapHeap in evIdx order, so index 0 is always the first
	 * exposure of the bracket.
	 */
	private static byte[][] bracket(String evStep, boolean luma)
	{
		settings().putString("capturePref", evStep).putBoolean("lumaPref", luma).commit();
		MainScreen main = mainScreen().get();
		main.findViewById(R.id.main_button_shutter).performClick();
		byte[][] frames = new byte[3][];
		for (int i = 0; i < 3; i++)
			frames[i] = SwapHeap.CopyFromHeap(MainScreen.compressed_frame[MainScreen.evIdx[i]], MainScreen.compressed_frame_len[MainScreen.evIdx[i]]);
		return frames;
	}

	@Test
	public void frameExposuresFollowTheEvStepAndLumaAdaptation()
	{
		byte[][] step1 = bracket("1", false); // -1, 0, +1 EV
		byte[][] luma = bracket("1", true); // -3, -2, -1 EV
		assertTrue(MainScreen.LumaAdaptationAvailable);
		// Both entries are shot at -1 EV, so identical bytes show that the same exposure always
		// yields the same frame.
		assertArrayEquals(step1[0], luma[2]);
		byte[][] step2 = bracket("2", true); // the camera reaches -3 EV: no luma adaptation, -2, 0, +2 EV
		assertFalse(MainScreen.UseLumaAdaptation);
		assertArrayEquals(luma[1], step2[0]);
		assertArrayEquals(step1[1], step2[1]);
		// The +1 EV and +2 EV frames must differ, which shows that the step really widened the
		// bracket.
		assertFalse(Arrays.equals(step1[2], step2[2]));
	}
}
