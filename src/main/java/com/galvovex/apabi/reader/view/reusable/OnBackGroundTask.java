/*
 * Callback pair linked by one Integer: whatever onBackgroundRunning returns is the value
 * onPostExecute receives.
 */
package com.galvovex.apabi.reader.view.reusable;

/**
 * Work run by BackgroundTask: onBackgroundRunning on the worker thread, then onPostExecute with
 * its result on the UI thread.
 */
public interface OnBackGroundTask
{
	public abstract Integer onBackgroundRunning();

	public abstract void onPostExecute(Integer result);
}
