/*
 * Hosts the HDR result screen and drives the two-stage pipeline. On first creation it starts a
 * PreviewTask. When that task finishes, the screen either hands off to the adjustments screen, or
 * shows the preview with trash, adjust and save buttons and starts a ProcessingTask through the
 * handler. A progress thread fills the bar over PREVIEW_TIME while the ProcessingTask waits on
 * ProcessingTask.WAIT_OBJECT. The buttons end that wait early and set the static should_save,
 * should_wait and should_unload flags, which onTaskComplete reads to decide whether to save, free
 * native memory and finish. State lives in static fields, so it survives activity recreation and
 * is shared with both tasks.
 */
package com.branetor.hdr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.branetor.AlmaShot;
import com.branetor.YuvImage;
import com.branetor.exiv2.Exiv2;
import com.branetor.googsharing.RotateImageView;
import com.branetor.googsharing.Util;
import com.mnm.asynctaskmanager.core.AsyncTaskManager;
import com.mnm.asynctaskmanager.core.OnTaskCompleteListener;
import com.mnm.asynctaskmanager.core.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Processing extends Activity implements OnTaskCompleteListener, Handler.Callback, View.OnClickListener
{
	/**
	 * Resolution of the progress bar: it is the bar's max and also the number of steps the
	 * progress thread takes across PREVIEW_TIME.
	 */
	public static final int PREVIEW_TIME_PROGRESS_PARTS = 200;
	private static final int MSG_START_FULLSIZE_PROCESSING = 1;
	private static final int MSG_POPUP_PROGRESS = 2;
	/**
	 * Passed to AlmaShot.HDRProcess by ProcessingTask.
	 */
	public final static int[]	 	crop = new int [4];
	/**
	 * Value returned by AlmaShot.HDRProcess and given to YuvImage when saving; reset to 0 when
	 * native memory is freed.
	 */
	public static int 	yuv = 0;

	private final Handler handler = new Handler(this);
	private AsyncTaskManager mAsyncTaskManager;
	/**
	 * Paths of the files written in this session, passed as a whole to the media scanner;
	 * nFilesSaved is the next free slot.
	 */
	public static String[] filesSavedNames;
    public static int nFilesSaved = 0;
    public static Bitmap PreviewBmp;
    /**
     * Static guards that survive activity recreation, so onCreate starts a new PreviewTask only
     * when neither stage is running.
     */
    public static boolean preview_computing = false;
    public static boolean processing_computing = false;
    /**
     * Set by the buttons and read by ProcessingTask and onTaskComplete. should_save keeps the
     * result, should_wait lets the task wait out PREVIEW_TIME, and should_unload frees the native
     * instance at the end.
     */
    public static boolean should_save = true, should_unload = true, should_wait = true;
    /**
     * Set by ProcessingTask once HDRProcess returns, so userCancel asks the native code to stop
     * only while it is still running.
     */
    public static boolean hdr_processing_returned = false; 
	/**
	 * Milliseconds the preview stays on screen before ProcessingTask returns, unless Save, Trash
	 * or Back ends the wait first.
	 */
	public static long PREVIEW_TIME = 3000;
	
	/**
	 * Timing marks written around each stage by both tasks.
	 */
	static long  SaveTimeSt, SaveTimeEn;
    static long  Prev1TimeSt, Prev1TimeEn, Prev2TimeSt, Prev2TimeEn;
    static long  JpegTimeSt, JpegTimeEn;
    static long  ProcTimeSt, ProcTimeEn;
	
	@SuppressLint("SimpleDateFormat")
	public static void savePicture(Context context)
	{
		YuvImage out;
	
		// In portrait the image is SY wide and SX tall, matching the rotated output requested from
		// HDRProcess when wantLandscapePhoto is false.
		if (!MainScreen.wantLandscapePhoto)
			out = new YuvImage(Processing.yuv, ImageFormat.NV21, MainScreen.SY, MainScreen.SX, null);
		else out = new YuvImage(Processing.yuv, ImageFormat.NV21, MainScreen.SX, MainScreen.SY, null);
        
        try
        {
        	File savePath = GetSaveDir();
        	
        	File file;
        	
        	// A forced name is used once and then cleared, so the next save falls back to a
        	// timestamp name.
        	if (MainScreen.ForceFilename == null) 
        	{
        		Calendar d = Calendar.getInstance();
        	
        		file = new File(savePath, String.format("%04d-%02d-%02d_%02d-%02d-%02d_HDR.jpg", d.get(Calendar.YEAR), (d.get(Calendar.MONTH)+1),
        				d.get(Calendar.DAY_OF_MONTH),
        				d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE), d.get(Calendar.SECOND)));
        	}
        	else
        	{
        		file = MainScreen.ForceFilename;
        		MainScreen.ForceFilename = null;
        	}

        	filesSavedNames[Processing.nFilesSaved++] = file.toString();
        		    
    		final FileOutputStream os = new FileOutputStream(file);

    		int h = out.getHeight();
    		// Height is cut down to a multiple of 16 before compression; for example, 1836 becomes
    		// 1824 while 2448 stays, and the dropped rows are at the bottom.
    		h -= h%16;
    		
    		Rect r = new Rect(0,0, out.getWidth(), h);
    		
    		// Quality is 95. A false return only shows a toast; the media entry and EXIF writes
    		// below still run.
    		if (!out.compressToJpeg(r, 95, os))
    			Toast.makeText(context, R.string.cannot_create_jpeg, Toast.LENGTH_LONG).show();
    		
    		os.close();
    		
    		// True means the coordinate-free EXIF write further down still has to run; it is
    		// cleared only once a location has been written.
    		boolean location_exif_written = true;

    		// EXIF-style date format, used for both Exiv2 writes.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			String dateString = sdf.format(new Date());
			
			ContentValues values = new ContentValues(9);
			// The title is the file name without its extension. A name with no dot makes
			// lastIndexOf return -1, substring then throws, and the outer catch reports it as a
			// JPEG failure.
			values.put(Images.Media.TITLE, file.getName().substring(0, file.getName().lastIndexOf(".")));
			values.put(Images.Media.DISPLAY_NAME, file.getName());
			values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
			values.put(Images.Media.MIME_TYPE, "image/jpeg");
			values.put(Images.Media.ORIENTATION, MainScreen.wantLandscapePhoto?0:90);
			values.put(ImageColumns.DATA, file.getAbsolutePath());
			
			// Coordinates are written only when isUnlocked and the geotagging preference are both
			// set; a null location falls back to the coordinate-free write and shows a toast.
			if(MainScreen.isUnlocked && MainScreen.GeoTaggingPreference)
			{
				Location l = MainScreen.MLocation.getLocation(context);
				if(l != null)
				{
					Exiv2.writeGeoDataIntoImage(file.getAbsolutePath(), true, l.getLatitude(), l.getLongitude(), 
							dateString, 
							((Build.MANUFACTURER != null)?Build.MANUFACTURER:"Google"), 
							((Build.MODEL != null)?Build.MODEL:"Android device") );
	    			location_exif_written = false;
	    			values.put(Images.Media.LATITUDE, l.getLatitude());
	    			values.put(Images.Media.LONGITUDE, l.getLongitude());
				}
				else
				{
					location_exif_written = true;
					Toast.makeText(context, R.string.cannot_get_location, Toast.LENGTH_LONG).show();
				}
			}
			
			ContentResolver cr = context.getContentResolver();

			// Registers the file with the media store before the final EXIF write, using the
			// values gathered above.
			cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			
			if(location_exif_written)
				Exiv2.writeGeoDataIntoImage(file.getAbsolutePath(),
						false, 
						0, 0, 
						dateString, 
						((Build.MANUFACTURER != null)?Build.MANUFACTURER:"Google"), 
						((Build.MODEL != null)?Build.MODEL:"Android device") );
			
    		
			MainScreen.LastName = file;
			
    		if (MainScreen.FullMediaRescan)
    		{
    			MainScreen.FramesShot = true;
    		}

    		// Scans the whole filesSavedNames array, so input frames saved by PreviewTask are
    		// included with this file.
    		MediaScannerConnection.scanFile(context, filesSavedNames, null, null);
        }
        catch (Exception e)
        {
            Toast.makeText(context, R.string.cannot_create_jpeg, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.processing);

		buttonsPanel = findViewById(R.id.processing_panel);
		progressBar = (ProgressBar) findViewById(R.id.processing_progressbar);
		buttonTrash = (RotateImageView)findViewById(R.id.processing_button_trash);
		buttonTrash.setOnClickListener(this);
		buttonAdjustments = (RotateImageView)findViewById(R.id.processing_button_adjust);
		buttonAdjustments.setOnClickListener(this);
		buttonSave = (RotateImageView)findViewById(R.id.processing_button_save);
		buttonSave.setOnClickListener(this);

		// Each button is a third of the screen width. For example, 720 px gives 240 px buttons, a
		// 108 px progress bar and a left margin of 60 + 492 = 552 px.
		button_side = getResources().getDisplayMetrics().widthPixels / 3;
		
		ViewGroup.LayoutParams lp_button = buttonTrash.getLayoutParams();
		lp_button.width = button_side;
		lp_button.height = button_side;
		buttonTrash.setLayoutParams(lp_button);
		buttonAdjustments.setLayoutParams(lp_button);
		buttonSave.setLayoutParams(lp_button);
		LinearLayout.LayoutParams lp_progress = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
		lp_progress.width = (int)(0.45f * button_side);
		lp_progress.leftMargin = (int)(button_side/4 + 2.05f * button_side);
		progressBar.setLayoutParams(lp_progress);

		progressBar.setMax(PREVIEW_TIME_PROGRESS_PARTS);
		
		// Room for every input frame PreviewTask may save plus the final HDR image.
		filesSavedNames = new String[MainScreen.total_frames+1];
        nFilesSaved = 0;
        
    	 mAsyncTaskManager = new AsyncTaskManager(this, this);
         // Reattaches a task retained across a configuration change before deciding whether a new
         // one is needed.
         mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

         // On a recreated activity one of the flags is still set, so the running task is kept and
         // the native engine is not initialised again.
         if (!preview_computing && !processing_computing)
         {
 			AlmaShot.Initialize();

 			PreviewBmp = null;
        	 
         	 preview_computing = true;
        	 
        	 should_save = true;
        	 should_unload = true;
        	 should_wait = true;
        	 hdr_processing_returned = false;
        	 
        	 mAsyncTaskManager.setupTask(new PreviewTask(getResources()));
         }

        	orientListener = new OrientationEventListener(this)
        	{
        		private int mDeviceOrientation;

        		public void onOrientationChanged(int orientation)
        		{
        			if (orientation != ORIENTATION_UNKNOWN)
        			{
        				// Remapped devices shift the reading by a quarter turn; for example, 30
        				// degrees becomes 300.
        				if (MainScreen.remapOrientation)
        					orientation = (orientation-90+360) % 360;
        				
        				mDeviceOrientation = Util.roundOrientation(orientation, mDeviceOrientation);
        				buttonTrash.setOrientation(mDeviceOrientation);
        				buttonAdjustments.setOrientation(mDeviceOrientation);
        				buttonSave.setOrientation(mDeviceOrientation);
        			}
                }
	        };
    }
    
    public void onResume()
    {
        super.onResume();    	
        // The listener runs only while the activity is in the foreground.
        orientListener.enable();
    }

    public void onPause()
    {
        super.onPause();       
        orientListener.disable();
    }

    public boolean handleMessage(Message msg)
    {
        // Runs on the main thread after onTaskComplete has returned, so the ProcessingTask is set
        // up outside the PreviewTask completion callback.
        if (msg.what == MSG_START_FULLSIZE_PROCESSING)
        {
        	StartFullViewProcessing();
        }
        else
        if (msg.what == MSG_POPUP_PROGRESS)
        {
            mAsyncTaskManager.onProgress(getResources().getString(R.string.processing_working));
        }
        
        return true;
    }
    
    public Object onRetainNonConfigurationInstance()
    {
    	// Hands the running task to the next instance, which picks it up in handleRetainedTask.
    	return mAsyncTaskManager.retainTask();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back acts like Trash: the result is discarded and the processing task is released from
    	// its wait.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
        {
    		hideButtons();
        	userCancel();
    		return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }
    
    public void StartFullViewProcessing()
    {
		// The new task's progress dialog is hidden at once; progress is shown instead by the bar
		// that onTaskComplete drives.
		mAsyncTaskManager.setupTask(new ProcessingTask(getResources()));
		mAsyncTaskManager.HideProgress();
    }

    private void PublishPreview(Bitmap previewBmp)
    {
    	if (previewBmp != null)
    	{
    		ImageView iView = (ImageView)findViewById(R.id.imageHolder);
    		iView.setImageBitmap(previewBmp);
    	}
    }

    public void onPreviewComplete(Task task)
    {
		mAsyncTaskManager.HideProgress();
    	PublishPreview(Processing.PreviewBmp);
    }
    
	private View buttonsPanel = null;
    private RotateImageView buttonTrash = null;
    private RotateImageView buttonAdjustments = null;
    private RotateImageView buttonSave = null;
    private OrientationEventListener orientListener;
    private ProgressBar progressBar = null;
    private int button_side;
	private void hideButtons()
	{
		if (buttonsPanel != null)
		{
			buttonsPanel.setVisibility(View.GONE);
		}
	}

	private void userCancel()
	{
		// Drops a pending progress popup so it cannot appear after cancelling.
		handler.removeMessages(MSG_POPUP_PROGRESS);

		should_save = false;
		should_wait = false;
		
		// The native stop is requested only while HDRProcess has not returned; after that the
		// result is simply not saved.
		if (!hdr_processing_returned)
        	AlmaShot.HDRStopProcessing();
		
		// Wakes ProcessingTask if it is waiting out PREVIEW_TIME, so it returns at once and
		// onTaskComplete sees should_save false.
		synchronized(ProcessingTask.WAIT_OBJECT)
		{
			ProcessingTask.WAIT_OBJECT.notify();
		}
	}
	
	public void onClick(View v)
	{
		hideButtons();
		if (v == buttonTrash)
		{
			userCancel();
		}
		else
		if (v == buttonAdjustments)
		{
			// Acts only while the full-size stage runs. It cancels that run but keeps native
			// memory loaded (should_unload false) while ActivityAdjustments is opened.
			if (processing_computing)
			{
				should_unload = false;
				userCancel();
				startActivity(new Intent(Processing.this, ActivityAdjustments.class));
				finish();
			}
		}
		else
		if (v == buttonSave)
		{
			// Save leaves should_save true and only cuts the wait short, so the task returns and
			// onTaskComplete saves the image.
			should_wait = false;
			synchronized(ProcessingTask.WAIT_OBJECT)
			{
				ProcessingTask.WAIT_OBJECT.notify();
			}
		}
	}

	public static File GetSaveDir()
	{
		File savePath = null;
		boolean usePhoneMem = true;

		// A non-numeric SaveToPreference throws NumberFormatException. Value 1 probes known card
		// mount points in order and uses DCIM/Camera under the first one that exists. Value 2 uses
		// the custom SaveToPath. Any other value, or no mount found, uses the public DCIM/Camera.
		if(Integer.parseInt(MainScreen.SaveToPreference) == 1)
		{
			File photoDir = Environment.getExternalStorageDirectory();

			File memcardDir = new File("/storage", "sdcard1");
			if (memcardDir.exists())
			{
				savePath = new File("/storage", "sdcard1/DCIM/Camera");    	        	
				usePhoneMem = false;
			}
			else
			{
				File memcardDir1 = new File("/storage", "sdcard0");
				if (memcardDir1.exists())
				{
					savePath = new File("/storage", "sdcard0/DCIM/Camera");    	        	
					usePhoneMem = false;
				}
				else
				{
					File memcardDir11 = new File("/mnt", "extSdCard");
					if (memcardDir11.exists())
					{
						savePath = new File("/mnt", "extSdCard/DCIM/Camera");    	        	
						usePhoneMem = false;
					}
					else
					{
						File memcardDir2 = new File(photoDir, "external_sd");
						if (memcardDir2.exists())
						{
							savePath = new File(photoDir, "external_sd/DCIM/Camera");    	        	
							usePhoneMem = false;
						}	
						else 
						{
							File memcardDir3 = new File(photoDir, "sdcard-ext");
							if (memcardDir3.exists())
							{
								savePath = new File(photoDir, "sdcard-ext/DCIM/Camera");    	        	
								usePhoneMem = false;
							}
							else
							{
								File memcardDir4 = new File("/mnt","sdcard-ext");
								if (memcardDir4.exists())
								{
									savePath = new File("/mnt","sdcard-ext/DCIM/Camera");    	        	
									usePhoneMem = false;
								}
								else 
								{
									File memcardDir5 = new File("/","sdcard");
									if (memcardDir5.exists())
									{
										savePath = new File("/","sdcard/DCIM/Camera");    	        	
										usePhoneMem = false;
									}
								}
							}
						}
					}
				}
			}
		}
        else if(Integer.parseInt(MainScreen.SaveToPreference) == 2)
        {
        	savePath = new File(MainScreen.SaveToPath);
        	
        	usePhoneMem = false;
        }
		if (usePhoneMem)
		{
			File photoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			savePath = new File(photoDir, "Camera");
		}

		// If the chosen folder still does not exist after mkdirs, the public DCIM/Camera is used
		// instead.
		if (!savePath.exists())
			savePath.mkdirs();

		if (!savePath.exists())
        {
			File photoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	        savePath = new File(photoDir, "Camera");
	        if (!savePath.exists())
	        	savePath.mkdirs();
        }
		
		return savePath;
	}
	
    public void onTaskComplete(Task task)
    {
    	// A cancelled task of either kind only shows a toast; the flags and native memory are left
    	// as they are.
    	if (task.isCancelled())
		{
			Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
		}
    	else
        if (task instanceof PreviewTask)
        {
        	preview_computing = false;
        	
        	// Auto mode skips the full-size stage: the preview bitmap is dropped, native
        	// processing is stopped, and the adjustments screen takes over.
        	if (MainScreen.AutoAdjustments)
        	{
        		PreviewBmp = null;
        		System.gc();
	        	AlmaShot.HDRStopProcessing();
                startActivity(new Intent(this, ActivityAdjustments.class));
                finish();
        	}
        	else
    		{
        		ProcTimeSt = System.currentTimeMillis();
        		new Thread(new Runnable()
        		{
        		    public void run()
        		    {
        		        // Sleep per bar step; for example, 3000 ms / 200 = 15 ms. The bar is set
        		        // from elapsed time rather than a counter, so late wakeups still land at
        		        // the right position, and it nears 200 when PREVIEW_TIME is up.
        		        int step = (int)((float)PREVIEW_TIME / (float)PREVIEW_TIME_PROGRESS_PARTS);
        		        
        		        try
        		        {
							while (System.currentTimeMillis() < ProcTimeSt + PREVIEW_TIME)
							{
								Thread.sleep(step);
			    		        progressBar.setProgress((int)(((float)(System.currentTimeMillis() - ProcTimeSt) / (float)PREVIEW_TIME)*PREVIEW_TIME_PROGRESS_PARTS));
							}
						}
        		        catch(InterruptedException e){}
						
        		    }
        		}).start();
        		
        		// Posted through the handler instead of called directly; see handleMessage.
        		handler.sendEmptyMessage(MSG_START_FULLSIZE_PROCESSING);
    		}
        	
	    	if (!MainScreen.AutoAdjustments)
	    	{	
	    	    // Marks the full-size stage as running, which lets the Adjust button act and stops
	    	    // a recreated activity from starting a new PreviewTask.
	    	    processing_computing = true;

	    	    PublishPreview(Processing.PreviewBmp);
	    	    
				buttonsPanel.setVisibility(View.VISIBLE);
	    	    // Slides the button panel up from one button height below its place, with an
	    	    // overshoot at the end.
	    	    TranslateAnimation anim = new TranslateAnimation(
	    	        Animation.ABSOLUTE, 0.0f,
	    	        Animation.ABSOLUTE, 0.0f,
	    	        Animation.ABSOLUTE, button_side,
	    	        Animation.ABSOLUTE, 0.0f);
	    	    anim.setDuration(300);
	    	    anim.setInterpolator(new OvershootInterpolator());
				buttonsPanel.setAnimation(anim);
	    	}
        }
        else
        if (task instanceof ProcessingTask)
        {
        	processing_computing = false;
        	
        	hideButtons();
        	
        	// should_save is false after Trash, Back or Adjust, so the result is dropped.
        	if (should_save)
                savePicture(this);
            
            // Skipped only after Adjust, which leaves the native instance loaded when
            // ActivityAdjustments opens.
            if (should_unload)
            {
    	    	PreviewBmp = null;
    	    	
    	        Processing.yuv = 0;
    	        
    	        AlmaShot.HDRFreeInstance();
    	        AlmaShot.Release();
			}
            
        	mAsyncTaskManager.HideProgress();
            
            if (should_save)
            {
	            ActivityAds.maintainAds(this);
            }
            
            finish();
        }
    }
}
