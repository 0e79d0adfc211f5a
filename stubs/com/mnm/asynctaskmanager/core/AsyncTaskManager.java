/*
 * Stand-in for the AsyncTaskManager library: runs one Task at a time behind a progress dialog that
 * shows the task's message, reports the "show_preview" progress and the task's end to its
 * listener, and keeps the task across an activity's recreation (retainTask, handleRetainedTask).
 */
package com.mnm.asynctaskmanager.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class AsyncTaskManager implements DialogInterface.OnCancelListener
{
	private final OnTaskCompleteListener mListener;
	private final ProgressDialog mProgressDialog;
	private Task mAsyncTask;

	public AsyncTaskManager(Context context, OnTaskCompleteListener listener)
	{
		mListener = listener;
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
	}

	public void setupTask(Task task)
	{
		mAsyncTask = task;
		mAsyncTask.setProgressTracker(this);
		mAsyncTask.execute();
	}

	public void onProgress(String message)
	{
		if ("show_preview".equals(message))
		{
			mListener.onPreviewComplete(mAsyncTask);
			return;
		}
		mProgressDialog.setMessage(message);
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
	}

	public void HideProgress()
	{
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	/** The user cancelled the progress dialog: the task is cancelled and reported as complete. */
	public void onCancel(DialogInterface dialog)
	{
		Task task = mAsyncTask;
		mAsyncTask = null;
		task.cancel(true);
		mListener.onTaskComplete(task);
	}

	void onComplete()
	{
		HideProgress();
		Task task = mAsyncTask;
		mAsyncTask = null;
		mListener.onTaskComplete(task);
	}

	public boolean isWorking()
	{
		return mAsyncTask != null;
	}

	/** Detaches the running task so that the next activity instance can take it over. */
	public Object retainTask()
	{
		HideProgress();
		if (mAsyncTask != null)
			mAsyncTask.setProgressTracker(null);
		return mAsyncTask;
	}

	public void handleRetainedTask(Object instance)
	{
		if (instance instanceof Task)
		{
			mAsyncTask = (Task) instance;
			mAsyncTask.setProgressTracker(this);
		}
	}
}
