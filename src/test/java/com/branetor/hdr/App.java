package com.branetor.hdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.branetor.SwapHeap;
import com.ixveza.library.IxveZaActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user does: from the launcher icon, through the screens that it starts. Each
 * test starts as a new install and lets the tasks that it started end.
 */
abstract class App
{
	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** What each test starts from: a new install, and the host acting as a device does. */
	@Before
	public void reset() throws Exception
	{
		Processing.preview_computing = false;
		Processing.processing_computing = false;
		Processing.PREVIEW_TIME = 300;
		MainScreen.userInsists = false;
		Field first = ActivityAds.class.getDeclaredField("firstTime");
		first.setAccessible(true);
		first.setBoolean(null, true);
		shadowOf(app()).checkActivities(true);
		// installed by hand: a device knows the app and names no installer
		app().getPackageManager().setInstallerPackageName(app().getPackageName(), null);
	}

	/** Lets every task that the test started end, while its screens are still there. */
	@After
	public void drain()
	{
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
		idle();
	}

	/** A tap on the app's icon. */
	static ActivityController<? extends Activity> launch()
	{
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	static ActivityController<? extends Activity> start(Intent intent)
	{
		try
		{
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			idle();
			return controller;
		} catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The activity that from started last, now running. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(expected.getSimpleName() + " was not started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ActivityController<T> c = (ActivityController<T>) start(intent);
		return c;
	}

	/** Back on a screen from the one that it started. */
	static <T extends Activity> T returnTo(ActivityController<T> controller)
	{
		controller.pause().stop().restart().start().resume();
		idle();
		return controller.get();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try
			{
				Thread.sleep(5);
			} catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The download splash's page, which the host's WebView would show, and its buttons' bridge. */
	static IxveZaActivity.SplashView.JsInterface splash()
	{
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		IxveZaActivity.SplashView view = (IxveZaActivity.SplashView) content.getChildAt(0);
		assertEquals("file:///android_asset/index.html", shadowOf(view).getLastLoadedUrl());
		return (IxveZaActivity.SplashView.JsInterface) shadowOf(view).getJavascriptInterface("ASClient");
	}

	/** First start, Decline on the splash: the camera screen. */
	static ActivityController<MainScreen> mainScreen()
	{
		Activity gate = launch().get();
		splash().decline();
		return next(gate, MainScreen.class);
	}

	/** The shutter: the bracket is shot and Processing opens. */
	static Processing shoot(MainScreen main)
	{
		main.findViewById(R.id.main_button_shutter).performClick();
		return next(main, Processing.class).get();
	}

	/** The user picks value in the list preference key. */
	static void choose(PreferenceActivity screen, String key, String value)
	{
		ListPreference list = (ListPreference) screen.findPreference(key);
		Preference.OnPreferenceChangeListener listener = list.getOnPreferenceChangeListener();
		if (listener == null || listener.onPreferenceChange(list, value))
			list.setValue(value);
	}

	static void tap(PreferenceActivity screen, String key)
	{
		Preference preference = screen.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	static SharedPreferences.Editor settings()
	{
		return PreferenceManager.getDefaultSharedPreferences(app()).edit();
	}

	/** A frame of the last bracket, in shooting order. */
	static Bitmap frame(int i)
	{
		byte[] jpeg = SwapHeap.CopyFromHeap(MainScreen.compressed_frame[MainScreen.evIdx[i]], MainScreen.compressed_frame_len[MainScreen.evIdx[i]]);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/** Mean luma, 0 to 255, of a rectangle of the picture. */
	static double luma(Bitmap b, int left, int top, int right, int bottom)
	{
		double sum = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
			{
				int c = b.getPixel(x, y);
				sum += 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
			}
		return sum / ((right - left) * (bottom - top));
	}

	/** Shoots and waits for the preview and its buttons, with a long preview time. */
	static Processing previewShown()
	{
		Processing.PREVIEW_TIME = 60000;
		Processing processing = shoot(mainScreen().get());
		waitFor(() -> processing.findViewById(R.id.processing_panel).getVisibility() == View.VISIBLE);
		return processing;
	}

	static File cameraDir()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
	}

	static String[] saved(File dir)
	{
		String[] names = dir.list();
		return names == null ? new String[0] : names;
	}
}
