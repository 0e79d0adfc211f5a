/*
 * Shoots an exposure bracket with the camera. onResume loads settings into static fields and opens
 * the camera, which also fills the resolution lists and picks the picture size SX by SY. The
 * shutter applies size and flash and calls takeFrame; the takePicture callback onPictureTaken
 * stores each JPEG on SwapHeap and shoots the next frame until total_frames are in, then starts
 * Processing. framesTaken is both the index of the frame being shot and the flag that blocks a
 * second shutter press. onPause releases the camera and resets framesTaken, so a bracket cut short
 * is dropped.
 */
package com.branetor.hdr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.branetor.SwapHeap;
import com.branetor.googsharing.Util;
import com.ixveza.library.IxveZa;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen: the preview, a shutter button that shoots an exposure bracket and hands it to
 * Processing, and a settings button. Settings are read into the static fields when it resumes; the
 * other screens read them there.
 */
public class MainScreen extends Activity implements View.OnClickListener, Camera.PictureCallback, SurfaceHolder.Callback
{
	/**
	 * Sizes the frame arrays; evValues must hold this many entries, one per frame.
	 */
	public static final int total_frames = 3;
	/** Exposure of each frame, in units of ev_step. */
	public static final int[] evValues = { -1, 0, 1 };
	/** SwapHeap handles and lengths of the frames' JPEGs; evIdx[i] is the slot of frame i. */
	public static final int[] compressed_frame = new int[total_frames];
	public static final int[] compressed_frame_len = new int[total_frames];
	public static final int[] evIdx = new int[total_frames];
	/**
	 * Parsed from capturePref in onResume; a value of 2 makes the bracket -2, 0 and +2 EV.
	 */
	public static int ev_step = 1;

	/** The picture size, in the sensor's landscape axes. */
	public static int SX = 0;
	public static int SY = 0;
	/**
	 * Set at each shutter press from the rounded device orientation.
	 */
	public static boolean wantLandscapePhoto = false;
	public static boolean CameraMirrored = false;
	/**
	 * When set, the orientation listener turns each reading back by 90 degrees before rounding.
	 */
	public static boolean remapOrientation = false;
	public static PowerManager pm = null;

	/**
	 * Set in onCreate by IxveZa validation; only when it is true does the shutter apply the flash
	 * and shutter sound settings.
	 */
	public static boolean isUnlocked = false;
	public static boolean ShowAd = true;
	public static boolean canDisableBanner = false;
	public static boolean wantDisableBanner = false;

	public static boolean AutoAdjustments = false;
	public static boolean FastProcessing = false;
	public static boolean SaveInputPreference = false;
	public static boolean FullMediaRescan = false;
	public static boolean FramesShot = false;
	public static File ForceFilename = null;
	public static File LastName = null;
	public static boolean GeoTaggingPreference = false;
	public static String SaveToPreference = "0";
	public static String SaveToPath = "";
	public static String CapturePreference = "1";
	public static String NoisePreference = "1";
	public static boolean UseLumaAdaptation = false;
	public static boolean LumaAdaptationAvailable = false;
	public static String CameraIndex = "0";
	public static int CapIdx = 0;
	public static List<String> ResolutionsIdxesList = null;
	public static List<String> ResolutionsNamesList = null;
	public static List<Long> ResolutionsMPixList = null;
	public static boolean userInsists = false;
	public static boolean FlashAvailableAuto = false;
	public static boolean FlashAvailableOn = false;

	/** Tone values on the presets' scale, 0 to -100. */
	private static int Exposure = -50;
	private static int Vividness = -50;
	private static int Contrast = -50;
	private static int Microcontrast = -50;
	private static String FlashPreference = "0";
	private static boolean ShutterSound = true;

	/**
	 * Indexed by flashPref parsed as an int: "0" off, "1" auto, "2" on.
	 */
	private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO,
			Camera.Parameters.FLASH_MODE_ON };

	private Camera camera = null;
	private SurfaceHolder surfaceHolder = null;
	/** How many frames of the bracket being shot are in; 0 when none is being shot. */
	private int framesTaken = 0;
	private int deviceOrientation = 0;
	private OrientationEventListener orientListener;

	public static int getExposure(boolean forPreview)
	{
		return Exposure;
	}

	public static int getVividness(boolean forPreview)
	{
		return Vividness;
	}

	public static int getContrast(boolean forPreview)
	{
		return Contrast;
	}

	public static int getMicrocontrast(boolean forPreview)
	{
		return Microcontrast;
	}

	public static int getNoise()
	{
		// Throws NumberFormatException if noisePref holds something other than a number.
		return Integer.parseInt(NoisePreference);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		isUnlocked = new IxveZa(this).validate();
		ShowAd = !isUnlocked;

		findViewById(R.id.main_button_shutter).setOnClickListener(this);
		findViewById(R.id.main_button_settings).setOnClickListener(this);
		((SurfaceView) findViewById(R.id.main_preview)).getHolder().addCallback(this);

		orientListener = new OrientationEventListener(this)
		{
			public void onOrientationChanged(int orientation)
			{
				// An unknown reading, such as with the device lying flat, keeps the last rounded
				// orientation.
				if (orientation != ORIENTATION_UNKNOWN)
				{
					// Adds 360 before the modulo so the result stays in 0 to 359: a reading of 30
					// becomes 300.
					if (remapOrientation)
						orientation = (orientation - 90 + 360) % 360;
					// Passes the previous rounded value along with the new reading.
					deviceOrientation = Util.roundOrientation(orientation, deviceOrientation);
				}
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		CameraIndex = prefs.getString("cameraIdxPref", "0");
		CapturePreference = prefs.getString("capturePref", "1");
		// Must come before openCamera, which uses ev_step to decide whether luma adaptation is
		// available.
		ev_step = Integer.parseInt(CapturePreference);
		NoisePreference = prefs.getString("noisePref", "1");
		SaveToPreference = prefs.getString("saveToPref", "0");
		// With no folder chosen yet, the storage root is the save path.
		SaveToPath = prefs.getString(Preferences.SavePathPref, Environment.getExternalStorageDirectory().getAbsolutePath());
		SaveInputPreference = prefs.getBoolean("saveInputPref", false);
		AutoAdjustments = prefs.getBoolean("autoAdjustPref", false);
		GeoTaggingPreference = prefs.getBoolean("geotaggingPref", false);
		ShutterSound = prefs.getBoolean("shutterPref", true);
		FlashPreference = prefs.getString("flashPref", "0");

		openCamera(prefs);
		// Computed after openCamera because LumaAdaptationAvailable depends on the camera just
		// opened; the setting is ignored when the camera cannot reach the lower exposure.
		UseLumaAdaptation = LumaAdaptationAvailable && prefs.getBoolean("lumaPref", false);
		orientListener.enable();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		orientListener.disable();
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Drops a bracket cut short by the pause, so the next shutter press starts again at frame
		// 0.
		framesTaken = 0;
	}

	/** Opens camera CameraIndex and reads what it offers: picture sizes, flash, exposure range. */
	private void openCamera(SharedPreferences prefs)
	{
		int id = Integer.parseInt(CameraIndex);
		camera = Camera.open(id);
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(id, info);
		// A front camera is marked mirrored.
		CameraMirrored = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		ResolutionsIdxesList = new ArrayList<String>();
		ResolutionsNamesList = new ArrayList<String>();
		ResolutionsMPixList = new ArrayList<Long>();
		// Index of the size with the most pixels; on a tie the first one stays. With 640x480 then
		// 4000x3000, largest ends at 1.
		int largest = 0;
		for (int i = 0; i < sizes.size(); i++)
		{
			Camera.Size s = sizes.get(i);
			ResolutionsIdxesList.add(String.valueOf(i));
			// A 4000x3000 size is named "12.0 MP (4000x3000)".
			ResolutionsNamesList.add(String.format("%.1f MP (%dx%d)", s.width * s.height / 1e6f, s.width, s.height));
			// The cast comes before the multiply, so the pixel count is computed as a long.
			ResolutionsMPixList.add((long) s.width * s.height);
			if ((long) s.width * s.height > ResolutionsMPixList.get(largest))
				largest = i;
		}
		// imageSizePref holds an index into this camera's size list, not a size, so it defaults to
		// the largest.
		CapIdx = Integer.parseInt(prefs.getString("imageSizePref", String.valueOf(largest)));
		// An index saved for another camera with more sizes can run past this list; it falls back
		// to the largest.
		if (CapIdx >= sizes.size())
			CapIdx = largest;
		SX = sizes.get(CapIdx).width;
		SY = sizes.get(CapIdx).height;

		// The luma check below turns the lowest compensation index into EV: -12 × 1/3 gives -4,
		// which is at most -(1 + 2) = -3 when ev_step is 1, so luma adaptation is offered.
		List<String> flashModes = params.getSupportedFlashModes();
		FlashAvailableAuto = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO);
		FlashAvailableOn = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
		// Luma adaptation shoots the whole bracket 2 EV lower, so the camera must reach that far.
		LumaAdaptationAvailable = params.getMinExposureCompensation() * params.getExposureCompensationStep() <= -(ev_step + 2);

		// Turns the preview by 90 degrees for a portrait screen.
		camera.setDisplayOrientation(90);
		startPreview();
	}

	private void startPreview()
	{
		try
		{
			// Before the surface exists the preview starts without a display; surfaceCreated
			// attaches it later.
			if (surfaceHolder != null)
				camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e)
		{
			// A failed display hookup is only printed; the preview still starts.
			e.printStackTrace();
		}
		camera.startPreview();
	}

	/**
	 * The surface can arrive before or after openCamera; both paths call startPreview, so
	 * whichever comes second attaches the display.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceHolder = holder;
		if (camera != null)
			startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Cleared so that a later startPreview does not hand the camera a destroyed surface.
		surfaceHolder = null;
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.main_button_settings)
			startActivity(new Intent(this, Preferences.class));
		else if (camera != null && framesTaken == 0)
		{
			// 90 or 270 degrees means the device is held on its side.
			wantLandscapePhoto = deviceOrientation == 90 || deviceOrientation == 270;
			Camera.Parameters params = camera.getParameters();
			params.setPictureSize(SX, SY);
			// Flash is set only for unlocked builds and only when the camera reports flash modes
			// at all.
			if (isUnlocked && params.getSupportedFlashModes() != null)
				params.setFlashMode(FLASH_MODES[Integer.parseInt(FlashPreference)]);
			camera.setParameters(params);
			if (isUnlocked)
				camera.enableShutterSound(ShutterSound);
			takeFrame();
		}
	}

	/** Shoots frame framesTaken of the bracket at evValues[i] * ev_step EV, 2 EV lower with luma adaptation. */
	private void takeFrame()
	{
		Camera.Parameters params = camera.getParameters();
		// Example: ev_step 2, frame 0 with luma adaptation gives -1 × 2 - 2 = -4 EV.
		float ev = evValues[framesTaken] * ev_step - (UseLumaAdaptation ? 2 : 0);
		// Converts EV to a compensation index: -4 EV with a step of 1/3 rounds to -12.
		int index = Math.round(ev / params.getExposureCompensationStep());
		// Clamps the index to the camera's range, so a bracket wider than the camera allows
		// repeats its end value.
		params.setExposureCompensation(Math.max(params.getMinExposureCompensation(), Math.min(params.getMaxExposureCompensation(), index)));
		camera.setParameters(params);
		// Only the JPEG callback is given, so onPictureTaken receives compressed data.
		camera.takePicture(null, null, this);
	}

	public void onPictureTaken(byte[] data, Camera cam)
	{
		// Frees the previous bracket's JPEG in this slot before the slot is reused.
		if (compressed_frame[framesTaken] != 0)
			SwapHeap.FreeFromHeap(compressed_frame[framesTaken]);
		compressed_frame[framesTaken] = SwapHeap.SwapToHeap(data);
		compressed_frame_len[framesTaken] = data.length;
		evIdx[framesTaken] = framesTaken;
		framesTaken++;
		if (framesTaken < total_frames)
		{
			// The preview has to be restarted after each picture before the next one is taken.
			camera.startPreview();
			takeFrame();
			return;
		}
		// Reset before Processing starts, so the shutter works again; Processing reads the frames
		// from the static arrays.
		framesTaken = 0;
		startActivity(new Intent(this, Processing.class));
	}

	/** True when the app was installed by the Amazon store. */
	public static boolean IsAmazon(Context context)
	{
		// equals is called on the constant, so a null installer name, as for a manual install,
		// gives false.
		return "com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
	}

	/** Opens the store page of the paid version, or tells that no store can open it. */
	public static void CallStore(Activity act)
	{
		Intent marketintent = new Intent(Intent.ACTION_VIEW);
		if (IsAmazon(act))
			marketintent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.branetor.hdr_plus"));
		else
			marketintent.setData(Uri.parse("market://details?id=com.branetor.hdr_plus"));
		try
		{
			act.startActivity(marketintent);
		} catch (ActivityNotFoundException e)
		{
			// No activity can open the link, so a dialog says so.
			new AlertDialog.Builder(act).setTitle(R.string.no_market_title).setMessage(R.string.no_market_msg)
					.setPositiveButton(android.R.string.ok, null).create().show();
		}
	}

	public static class MLocation
	{
		/** The last known location, from GPS, else from the network; null when there is none. */
		public static Location getLocation(Context context)
		{
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// GPS is preferred; the network fix is used only when GPS has none.
			return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
	}
}
