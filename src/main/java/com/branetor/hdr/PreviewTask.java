/*
 * Runs in the background to turn the captured compressed frames into a first HDR preview at a
 * quarter of the frame size. When saving of inputs is on, it first writes each frame as a JPEG
 * named by time and exposure. It then passes all frames to AlmaShot, renders a preview into an int
 * pixel array, publishes that as Processing.PreviewBmp, and refines it with a second pass. Its
 * inputs are static fields of MainScreen, and its outputs and timing marks go into Processing's
 * static fields.
 */
package com.branetor.hdr;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.PowerManager;
import android.os.Process;

import com.branetor.AlmaShot;
import com.branetor.SwapHeap;
import com.mnm.asynctaskmanager.core.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public final class PreviewTask extends Task
{
	/**
	 * Held from onPreExecute to onPostExecute so the screen stays bright and awake while the
	 * native stages run; it is created only when MainScreen.pm is non-null.
	 */
	PowerManager.WakeLock wakeLock;

	public PreviewTask(Resources resources)
	{
		super(resources);
		// The first progress text matches the first stage doInBackground will run: saving the
		// inputs, or going straight to the preview.
		if (MainScreen.SaveInputPreference)
			mProgressMessage = resources.getString(R.string.saving_input);
		else mProgressMessage = resources.getString(R.string.preview_jpeg);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if(MainScreen.pm != null)
		{
			  wakeLock = MainScreen.pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE), "HDR Processing");
			  wakeLock.acquire();
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if(MainScreen.pm != null)
			wakeLock.release();
		super.onPostExecute(result);
	}

    @Override
    protected Boolean doInBackground(Void... params)
    {
    	Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
    	
    	Processing.SaveTimeSt = System.currentTimeMillis();
    	if (MainScreen.SaveInputPreference)
        {//save input frames
        	try
        	{
        		File savePath = Processing.GetSaveDir();

        		for (int i = 0; i< MainScreen.total_frames; i++)
        		{
        			Calendar d = Calendar.getInstance();
        			
        	        // Exposure label for frame i. For example, evValues[i] = -1 and ev_step = 2.0
        	        // give -2.0; with luma adaptation it moves down by 2 to -4.0, which %+3.1f
        	        // writes as "-4.0Ev".
        	        float ev_mark = MainScreen.evValues[i]*MainScreen.ev_step;

                    if (MainScreen.UseLumaAdaptation)
                        ev_mark -= 2;

        			File file = new File(savePath, String.format("%04d-%02d-%02d_%02d-%02d-%02d_%+3.1fEv.jpg", d.get(Calendar.YEAR), (d.get(Calendar.MONTH)+1),
        					d.get(Calendar.DAY_OF_MONTH),
        					d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE), d.get(Calendar.SECOND), ev_mark));

        			// Recorded so that Processing.savePicture can pass every written file to the
        			// media scanner; the array is sized in Processing.onCreate.
        			Processing.filesSavedNames[Processing.nFilesSaved++] = file.toString();
        			                		    
                     FileOutputStream os = new FileOutputStream(file);

                     try
                     {
                         // evIdx maps loop position i to the stored frame index, so the bytes
                         // written match the exposure label computed from evValues[i].
                         os.write(SwapHeap.CopyFromHeap(MainScreen.compressed_frame[MainScreen.evIdx[i]], MainScreen.compressed_frame_len[MainScreen.evIdx[i]]));
                     } finally
                     {
                         // The stream closes in finally, so a failed write still releases the file
                         // before the exception reaches the outer catch, which stops the remaining
                         // frames.
                         os.close();
                     }
                     
                     ExifInterface ei = new ExifInterface(file.getAbsolutePath());
                     if (!MainScreen.wantLandscapePhoto)
                    	 ei.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
                     ei.saveAttributes();
        		}
        	}
        	catch(Exception e)
            {
                e.printStackTrace();
            }
        	if (MainScreen.FullMediaRescan)
    		{
    			MainScreen.FramesShot = true;
    		}

        	// Switches the progress text before the long preview stages.
        	publishProgress(mResources.getString(R.string.preview_jpeg));
        }
        
    	Processing.SaveTimeEn = System.currentTimeMillis();

		// The preview is a quarter of the frame in each dimension. For example, SX 3264 and SY
		// 2448 give SXP 816, SYP 612 and a pview array of 499392 entries.
		int SXP = MainScreen.SX / 4;
		int SYP = MainScreen.SY / 4;

		Processing.JpegTimeSt = System.currentTimeMillis();

    	// Called before HDRPreview, which receives only the frame count and dimensions, not the
    	// frames themselves.
    	AlmaShot.HDRConvertFromJpeg(MainScreen.compressed_frame, MainScreen.compressed_frame_len, MainScreen.total_frames, MainScreen.SX, MainScreen.SY);

    	Processing.JpegTimeEn = System.currentTimeMillis();

    	int [] pview = new int[SXP*SYP];
    	
    	int  nf = MainScreen.getNoise();
    	
    	Processing.Prev1TimeSt = System.currentTimeMillis();

    	AlmaShot.HDRPreview(MainScreen.total_frames, MainScreen.SX, MainScreen.SY, pview, MainScreen.getExposure(true), MainScreen.getVividness(true), MainScreen.getContrast(true),  MainScreen.getMicrocontrast(true), 0, nf, MainScreen.CameraMirrored, MainScreen.FastProcessing);

    	Processing.Prev1TimeEn = System.currentTimeMillis();
		
		// Try to force GC... 
		System.gc();

    	// The bitmap is SYP wide and SXP tall, for example 612 by 816; setPixels uses SYP as the
    	// row stride to match.
    	Processing.PreviewBmp = Bitmap.createBitmap(SYP,SXP, Bitmap.Config.ARGB_8888);
	    Processing.PreviewBmp.setPixels(pview, 0, SYP, 0, 0, SYP, SXP);
	    
	    // Marker string sent through the progress channel instead of a text message once
	    // PreviewBmp holds the first pass.
	    publishProgress("show_preview");
    	
    	Processing.Prev2TimeSt = System.currentTimeMillis();
    	
    	// The second pass writes into pview. Its result is copied into the bitmap only when
    	// AutoAdjustments is off, because Processing.onTaskComplete drops PreviewBmp otherwise.
    	AlmaShot.HDRPreview2(MainScreen.SX, MainScreen.SY, pview, MainScreen.CameraMirrored);
    	
    	Processing.Prev2TimeEn = System.currentTimeMillis();
		
		// Try to force GC... 
		System.gc();

    	if (!MainScreen.AutoAdjustments)
        {
        	Processing.PreviewBmp.setPixels(pview, 0, SYP, 0, 0, SYP, SXP);
        }
    	
        return true;
    }
    

}
