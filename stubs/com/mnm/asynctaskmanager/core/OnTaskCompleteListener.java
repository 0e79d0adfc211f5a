/*
 * Stand-in for the AsyncTaskManager library's listener: told when a task shows its preview and
 * when it completes or is cancelled.
 */
package com.mnm.asynctaskmanager.core;

public interface OnTaskCompleteListener
{
	void onTaskComplete(Task task);

	void onPreviewComplete(Task task);
}
