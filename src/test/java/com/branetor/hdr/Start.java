/*
 * Starts the app as its launcher icon would, then collects every root view from
 * WindowManagerGlobal, orders them by window type, and draws them one over another onto a single
 * bitmap. A PNG is written after each layer, so start-N shows windows 0 through N together.
 * WebViews, which the host does not render, are filled in by loading the asset page each one last
 * loaded into a headless browser and pasting its screenshot at the WebView's position. Native
 * graphics mode is needed for the draw calls to produce real pixels.
 */
package com.branetor.hdr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: under Robolectric, taps the app's icon (starts the launcher activity with the
 * launcher intent) and saves the screen as each window shows, bottom window first, as
 * target/start-N.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	/**
	 * Only pages under this prefix are read from the app's assets and drawn; any other URL is
	 * skipped.
	 */
	private static final String ASSET = "file:///android_asset/";
	/**
	 * The browser is used only when this fixed path is executable.
	 */
	private static final File CHROMIUM = new File("/usr/bin/chromium");

	@Test
	public void start() throws Exception
	{
		App.launch();

		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		List<View> windows = new ArrayList<View>();
		for (String name : global.getViewRootNames())
			windows.add(global.getRootView(name));
		// bottom first: the window manager stacks windows by type
		windows.sort((a, b) -> type(a) - type(b));

		View first = windows.get(0);
		// The bitmap takes the bottom window's size and is never cleared, so each later window is
		// drawn over the earlier ones.
		Bitmap screen = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		for (int i = 0; i < windows.size(); i++)
		{
			windows.get(i).draw(canvas);
			drawWebViews(windows.get(i), canvas);
			// The relative "target" directory must already exist in the working directory, or
			// opening the stream fails.
			File file = new File("target", "start-" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(file))
			{
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("window " + windows.get(i) + ": " + file.getAbsolutePath());
		}
	}

	private static int type(View window)
	{
		return ((WindowManager.LayoutParams) window.getLayoutParams()).type;
	}

	/** The host's part that Robolectric's WebView leaves out: the page it loaded, drawn by Chromium. */
	private static void drawWebViews(View view, Canvas canvas) throws Exception
	{
		// Children are searched first, so WebViews nested at any depth are found and drawn.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				drawWebViews(((ViewGroup) view).getChildAt(i), canvas);
		if (!(view instanceof WebView))
			return;
		String url = shadowOf((WebView) view).getLastLoadedUrl();
		if (url == null || !url.startsWith(ASSET) || !CHROMIUM.canExecute())
		{
			System.out.println("WebView " + url + ": not drawn (Chromium is at " + CHROMIUM + " when installed)");
			return;
		}
		// Robolectric's WebView measures to nothing; the splash fills the frame that holds it.
		View frame = view.getWidth() > 0 ? view : (View) view.getParent();
		// Each WebView gets its own temporary directory for the page copy, the screenshot, the
		// browser profile and its log.
		File dir = Files.createTempDirectory("webview").toFile();
		File page = new File(dir, "page.html");
		File shot = new File(dir, "shot.png");
		// The asset name is the URL with the prefix removed; only that single page is copied.
		try (InputStream in = view.getContext().getAssets().open(url.substring(ASSET.length())))
		{
			Files.copy(in, page.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The window size equals the frame's size in pixels, so the screenshot can be pasted
		// without scaling.
		Process chromium = new ProcessBuilder(CHROMIUM.getPath(), "--headless", "--no-sandbox", "--disable-gpu",
				"--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update",
				"--disable-sync", "--hide-scrollbars", "--user-data-dir=" + new File(dir, "profile"),
				"--window-size=" + frame.getWidth() + "," + frame.getHeight(), "--screenshot=" + shot, page.toURI().toString())
				.redirectErrorStream(true).redirectOutput(new File(dir, "chromium.log")).start();
		// The browser is given at most 60 seconds and is then killed.
		if (!chromium.waitFor(60, java.util.concurrent.TimeUnit.SECONDS))
			chromium.destroyForcibly();
		int[] at = new int[2];
		// The paste offset is the frame's position within its window, which is also where its
		// window was drawn on the shared bitmap.
		frame.getLocationInWindow(at);
		canvas.drawBitmap(BitmapFactory.decodeFile(shot.getPath()), at[0], at[1], null);
	}
}
