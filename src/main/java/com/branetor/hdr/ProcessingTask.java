/*
 * Runs the full-size HDR pass in the background, then keeps the task open until PREVIEW_TIME has
 * passed since it began or the screen releases it through WAIT_OBJECT. The result goes into
 * Processing.yuv for saving. Processing's static flags decide whether the task waits and whether
 * it reports a saving step.
 */
package com.branetor.hdr;

import android.content.res.Resources;
import android.os.PowerManager;
import android.os.Process;

import com.branetor.AlmaShot;
import com.mnm.asynctaskmanager.core.Task;

public final class ProcessingTask extends Task
{
	/**
	 * Monitor shared with Processing's buttons, which call notify on it to end the wait early.
	 */
	public static final Object WAIT_OBJECT = new Object();
	PowerManager.WakeLock wakeLock;

	public ProcessingTask(Resources resources)
	{
		super(resources);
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
	protected void onCancelled()
	{
		if(MainScreen.pm != null)
			wakeLock.release();
		super.onCancelled();
	}

    @Override
    protected Boolean doInBackground(Void... params)
    {
    	Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
    	
    	Processing.ProcTimeSt = System.currentTimeMillis();
    	
    	Processing.yuv = AlmaShot.HDRProcess(MainScreen.SX, MainScreen.SY, Processing.crop, !MainScreen.wantLandscapePhoto, MainScreen.CameraMirrored);
    	// Set once the native call returns, so userCancel no longer requests a native stop.
    	Processing.hdr_processing_returned = true;
    	
    	Processing.ProcTimeEn = System.currentTimeMillis();
    	
    	// For example, if processing took 1200 ms of a 3000 ms PREVIEW_TIME, up to 1800 ms remain;
    	// a run longer than PREVIEW_TIME skips the wait.
    	long leftToWait = Processing.PREVIEW_TIME - (System.currentTimeMillis() - Processing.ProcTimeSt);
    	if (leftToWait > 0 && Processing.should_wait)
    	{
    		synchronized(WAIT_OBJECT)
    		{
	        	try
	        	{
	        		WAIT_OBJECT.wait(leftToWait);
	        	}
	        	catch(InterruptedException e){}
    		}
    	}
    	
    	if (Processing.should_save)
    		publishProgress(mResources.getString(R.string.processing_saving));

        return true;
    }
}
