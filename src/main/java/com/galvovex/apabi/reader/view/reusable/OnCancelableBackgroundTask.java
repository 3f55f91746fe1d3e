/*
 * Adds a cancellation callback, so one implementer handles both a finished and a cancelled task.
 */
package com.galvovex.apabi.reader.view.reusable;

/**
 * Background work that is also told when its task is cancelled.
 */
public interface OnCancelableBackgroundTask extends OnBackGroundTask
{
	public abstract void onCancelled();
}
