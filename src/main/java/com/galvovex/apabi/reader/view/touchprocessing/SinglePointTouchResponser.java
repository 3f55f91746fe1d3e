/*
 * Handles touch on the reading view with a single pointer only. An up event consumed by an
 * unfinished handler operation stops there; every other event goes to a gesture detector, which is
 * built here if still absent.
 */
package com.galvovex.apabi.reader.view.touchprocessing;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galvovex.apabi.reader.view.ReadingViewGestureListener;
import com.galvovex.apabi.reader.view.ReadingViewHandler;
import com.galvovex.apabi.util.ReaderLog;

public class SinglePointTouchResponser extends TouchResponser
{
	public SinglePointTouchResponser(ReadingViewGestureListener gl, ReadingViewHandler handler)
	{
		super(gl, handler);
	}
	
	public boolean onTouchEvent(MotionEvent ev) 
	{
		// Returns true without passing the up event to the gesture detector.
		if (processActionUp(ev))
		{
			return true;
		}
		else
		{
			// Rebuilds the detector when it is missing; without a listener, the event is reported
			// as handled and nothing else happens.
			if (mGestureDetector == null)
			{
				if (mGestureListener == null)
				{
					ReaderLog.e("SinglePointTouchResponser", "not ready");
					return true;
				}
				else
				{
					mGestureDetector = new GestureDetector(mGestureListener);
				}
			}
			return mGestureDetector.onTouchEvent(ev);
		}
	}
}
