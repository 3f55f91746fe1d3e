/*
 * Base for touch responders. It holds the reading view handler, the gesture listener and a gesture
 * detector built from that listener at construction. It supplies default up and down checks on raw
 * actions, plus processActionUp, which lets the handler consume an up event while it has an
 * unfinished operation.
 */
package com.galvovex.apabi.reader.view.touchprocessing;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galvovex.apabi.reader.view.ReadingViewGestureListener;
import com.galvovex.apabi.reader.view.ReadingViewHandler;

public abstract class TouchResponser
{
	public TouchResponser(ReadingViewGestureListener rvgl, ReadingViewHandler handler)
	{
		setGestureListener(rvgl);
		setReaderViewHandler(handler);		
	}
	
	protected ReadingViewHandler mReaderHandler = null;
	protected ReadingViewGestureListener mGestureListener = null;
	protected GestureDetector mGestureDetector = null;

	public abstract boolean onTouchEvent(MotionEvent ev);
	
	/**
	 * Ready once a detector exists.
	 */
	public boolean isReady()
	{
		return mGestureDetector != null;
	}
	
	/**
	 * Cancel counts as up, so an interrupted gesture ends the same way as a lifted finger.
	 */
	protected boolean isActionUp(MotionEvent ev)
    {
        return (ev != null 
                && (ev.getAction() == MotionEvent.ACTION_CANCEL 
                        || ev.getAction() == MotionEvent.ACTION_UP));
    }
    
	protected boolean isActionDown(MotionEvent ev)
    {
        return (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN); 
    }
	
	/**
	 * Returns the handler's onMotionUp result only for an up event while an operation is
	 * unfinished; otherwise it returns false and callers handle the event themselves.
	 */
	protected boolean processActionUp(MotionEvent ev)
	{
		return isActionUp(ev) 
		        && mReaderHandler.haveUnfinishedOperation()
				? mReaderHandler.onMotionUp(ev, mReaderHandler.getReaderViewActivity())
				: false;
	}
    
	private void setReaderViewHandler(ReadingViewHandler rvh)
	{
		mReaderHandler = rvh;
	}
	
	/**
	 * Rebuilds the detector whenever the listener is set, keeping the two paired.
	 */
	private void setGestureListener(ReadingViewGestureListener gl)
	{
		mGestureListener = gl;
		mGestureDetector = new GestureDetector(mGestureListener);
	}
}
