/*
 * Stand-in for the AsyncTaskManager library's Task: an AsyncTask whose progress messages go to the
 * AsyncTaskManager that runs it, and which can be handed from one manager to the next across an
 * activity's recreation.
 */
package com.mnm.asynctaskmanager.core;

import android.content.res.Resources;
import android.os.AsyncTask;

public abstract class Task extends AsyncTask<Void, String, Boolean>
{
	protected final Resources mResources;
	protected String mProgressMessage;
	private AsyncTaskManager mTracker;
	private boolean mDone = false;

	public Task(Resources resources)
	{
		mResources = resources;
	}

	void setProgressTracker(AsyncTaskManager tracker)
	{
		mTracker = tracker;
		if (mTracker == null)
			return;
		if (mDone)
			mTracker.onComplete();
		else if (mProgressMessage != null)
			mTracker.onProgress(mProgressMessage);
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		if (!"show_preview".equals(values[0]))
			mProgressMessage = values[0];
		if (mTracker != null)
			mTracker.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		mDone = true;
		if (mTracker != null)
			mTracker.onComplete();
	}

	@Override
	protected void onCancelled()
	{
		mTracker = null;
	}
}
