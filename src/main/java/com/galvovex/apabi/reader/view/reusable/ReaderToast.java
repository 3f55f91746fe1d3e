/*
 * Shows toasts through one shared instance and drops a request that comes too soon after the last
 * toast shown. The length of that wait depends on the last toast shown: 3000 ms after a long one,
 * 1000 ms after a short one.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.content.Context;
import android.widget.Toast;

import java.util.Calendar;


public class ReaderToast
{

	private static ReaderToast mInstance = null;
	private static final long mTimeThresholdForShort = 1000;
	private static final long mTimeThresholdForLong = 3000;
	private static long mTimeThreshold = mTimeThresholdForLong;
	/**
	 * Zero at first, so the first request is always far enough from it.
	 */
	private long mLastTime = 0;

	public static ReaderToast getInstance()
	{
		ReaderToast rec = mInstance != null ? mInstance
				: (mInstance = new ReaderToast());
		return rec;
	}


	public boolean show(Context context, String msg, boolean longTime)
	{
		boolean shown = false;
		if (context != null && msg != null)
		{
			// Example: a long toast at time t sets a 3000 ms gap, so a request at t+2000 returns
			// false and one at t+3500 is shown.
			if (!isTooShortFromLastShow())
			{
				mTimeThreshold = longTime ? mTimeThresholdForLong:mTimeThresholdForShort;
				setTime();
				Toast.makeText(context, msg, longTime ? Toast.LENGTH_LONG
						: Toast.LENGTH_SHORT).show();

				shown = true;
			}
		}

		return shown;
	}

	public boolean show(Context context, int msgResId, boolean longTime)
	{
		return show(context, context.getString(msgResId), longTime);
	}

	private boolean isTooShortFromLastShow()
	{
		return Calendar.getInstance().getTimeInMillis() - mLastTime < mTimeThreshold;
	}

	private void setTime()
	{
		mLastTime = Calendar.getInstance().getTimeInMillis();
	}
}
