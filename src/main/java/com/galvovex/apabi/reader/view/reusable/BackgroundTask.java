/*
 * Runs one callback's work on a background thread through AsyncTask, optionally behind a progress
 * dialog. One of the init overloads must be called before execute; it chooses the callback and
 * whether a dialog is shown, and isReadyToExecute checks that choice. onPreExecute shows the
 * dialog and doInBackground runs the callback's onBackgroundRunning. onPostExecute then dismisses
 * the dialog and hands the integer result back to the same callback.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public class BackgroundTask extends AsyncTask<Void, Void, Integer>
{
	private OnBackGroundTask mCalled = null;
	private OnCancelableBackgroundTask mCancellableCalled = null;

	private ProgressDialog mDialog = null;
	private Context mContext = null;
	private String mMessageForWaiting;
	private boolean mShowProgress = true;


	/**
	 * Sets up a dialog the user can cancel; a null message becomes an empty string.
	 */
	public void init(Context context, String msg4Waiting,
			OnCancelableBackgroundTask called)
	{
		mContext = context;
		mMessageForWaiting = msg4Waiting == null ? "" : msg4Waiting;
		mCancellableCalled = called;
		mShowProgress = true;
	}

	public void init(Context context, String msg4Waiting,
			OnBackGroundTask called)
	{
		mContext = context;
		mMessageForWaiting = msg4Waiting == null ? "" : msg4Waiting;
		mCalled = called;
		mShowProgress = true;
	}

	/**
	 * No dialog is shown in this mode, so no context or message is needed.
	 */
	public void init(OnBackGroundTask called)
	{
		mShowProgress = false;
		mCalled = called;
	}

	public boolean isReadyToExecute()
	{
		boolean ready = true;

		// With a dialog, a context and either callback are required; without one, only the plain
		// callback counts.
		if (mShowProgress)
		{
			if (mContext == null || mMessageForWaiting == null
					|| (mCalled == null && mCancellableCalled == null))
			{
				ready = false;
			}
		} else
		{
			if (mCalled == null)
			{
				ready = false;
			}
		}

		return ready;
	}

	@Override
	protected void onPreExecute()
	{

		super.onPreExecute();

		if (mShowProgress)
		{
			mDialog = new ProgressDialog(mContext);
			mDialog.setIcon(android.R.drawable.ic_popup_sync);
			mDialog.setMessage(mMessageForWaiting);

			if (mCancellableCalled != null)
			{
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
					}
				};
				mDialog.setOnCancelListener(listener);
			}
			// Only tasks set up with a cancellable callback let the user dismiss the dialog.
			mDialog.setCancelable(mCancellableCalled != null);
			mDialog.show();
		}
	}

	@Override
	protected Integer doInBackground(Void... params)
	{

		// If separate init calls set both callbacks, the plain callback wins; with neither set,
		// the result is -1.
		return mCalled != null ? mCalled.onBackgroundRunning()
				: (mCancellableCalled != null ? mCancellableCalled
						.onBackgroundRunning() : -1);
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);

		if (mDialog != null)
		{
			mDialog.dismiss();
		}

		if (mCalled != null)
		{
			mCalled.onPostExecute(result);
		} else if (mCancellableCalled != null)
		{
			mCancellableCalled.onPostExecute(result);
		}
	}

	@Override
	protected void onCancelled()
	{

		// Only the cancellable callback hears about cancellation, and AsyncTask does not run
		// onPostExecute for a cancelled task.
		if (mCancellableCalled != null)
		{
			mCancellableCalled.onCancelled();
		}
		super.onCancelled();
	}

}
