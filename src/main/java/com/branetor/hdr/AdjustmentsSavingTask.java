/*
 * Runs final HDR processing as a background task while holding a screen wake lock. onPreExecute
 * acquires the lock, and onPostExecute or onCancelled releases it. doInBackground publishes a
 * saving message and, on builds that are not unlocked, first fills a preview buffer. It then
 * stores the output of AlmaShot.HDRProcess in the static Processing.yuv. Image size, crop and
 * orientation flags are all read from static fields on MainScreen and Processing.
 */
package com.branetor.hdr;

import android.content.res.Resources;
import android.os.PowerManager;

import com.branetor.AlmaShot;
import com.mnm.asynctaskmanager.core.Task;

public class AdjustmentsSavingTask extends Task{
	PowerManager.WakeLock wakeLock;
	
	public AdjustmentsSavingTask(Resources res){
		super(res);
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();		
		// The lock is created only when MainScreen.pm is set, and both release paths test the same
		// field, so that field must not go from null to non-null while the task runs.
		if (MainScreen.pm != null)
		{
			wakeLock = MainScreen.pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE,
					"HDR Processing");
			wakeLock.acquire();
		}		
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		if (MainScreen.pm != null)
		{
			wakeLock.release();
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled()
	{
		if (MainScreen.pm != null)
		{
			wakeLock.release();
		}
		super.onCancelled();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		
		publishProgress(mResources.getString(R.string.processing_saving));		
		if(!MainScreen.isUnlocked)
		{
			// The preview is a quarter as wide and tall: with SX=4000 and SY=3000 it is 1000*750 =
			// 750000 ints.
			int SXP = MainScreen.SX / 4;
			int SYP = MainScreen.SY / 4;
			int[] pview = new int[SXP * SYP];
			AlmaShot.HDRPreview2a(MainScreen.SX, MainScreen.SY, pview,
					!MainScreen.wantLandscapePhoto,
					MainScreen.getExposure(false), MainScreen.getVividness(false),
					MainScreen.getContrast(false), MainScreen.getMicrocontrast(false),
					MainScreen.CameraMirrored);
		}
		// Passes the inverted landscape flag, as the preview call does.
		Processing.yuv = AlmaShot.HDRProcess(MainScreen.SX, MainScreen.SY, Processing.crop, !MainScreen.wantLandscapePhoto,
				MainScreen.CameraMirrored);	
		
		return true;
	}

}
