/*
 * Routes touch events on the reading view either to zooming or to the gesture detector. Each event
 * may first restore the listener's operation state on a strict multi-touch up, and may be consumed
 * by the handler while it has an unfinished operation; otherwise the pointer count decides the
 * path. Events with two or more pointers mark the listener busy on down and feed finger-distance
 * changes to the zoom operator the handler creates, while a single-pointer up ends the zoom. The
 * last distance and last multi-touch time persist across events, so a brief single-finger gap does
 * not reset the zoom baseline.
 */
package com.galvovex.apabi.reader.view.touchprocessing;

import android.graphics.Point;
import android.view.MotionEvent;

import com.galvovex.apabi.reader.view.ReadingViewGestureListener;
import com.galvovex.apabi.reader.view.ReadingViewHandler;
import com.galvovex.apabi.reader.view.compatibleapi.MultiTouchApiInvoker;
import com.galvovex.apabi.util.ReaderLog;

import java.util.Calendar;

public class MultiPointTouchResponser extends TouchResponser
{
	private final String tag = "MultiPointTouchResponser";
	/**
	 * Milliseconds within which a single-pointer event after multi-touch still counts as part of
	 * the same pinch.
	 */
	private static final int THRESHOLD_MULTI_TO_SINGLE_SWITCH_TIME = 200;

	/**
	 * Serializes zoom steps, which read and update mLastDist and mZoomParam.
	 */
	private Object mZoomingLock = new Object();
	/**
	 * Finger distance at the previous move; 0 means there is no baseline yet, so the next move
	 * only records a distance.
	 */
	private int mLastDist = 0;
	/**
	 * Reused for every zoom step rather than allocated per event.
	 */
	private PageViewZoomOperator.MultiMotionParam mZoomParam = new PageViewZoomOperator.MultiMotionParam();
	private long mLastTimeMulTouch = 0L;
	
	public MultiPointTouchResponser(ReadingViewGestureListener gl, ReadingViewHandler handler)
	{
		super(gl, handler);
	}
	
	protected PageViewZoomOperator getZoomOperator()
	{
		return mReaderHandler == null ? null : mReaderHandler.createZoomOperator();
	}
	
	/**
	 * Always returns true, so the event counts as consumed even when the gesture detector ignores
	 * it.
	 */
	public boolean onTouchEvent(MotionEvent ev)
	{
		clearMultiTouchStateIfUp(ev);
		
		if (processActionUp(ev))
		{
			mGestureDetector.onTouchEvent(ev);
		}
		else
		{
			int ptrCount = MultiTouchApiInvoker.getInstance().getPointerCount(ev);
			if (ptrCount == 1)
			{
				long timeStamp = Calendar.getInstance().getTimeInMillis();
				// Example: a multi-touch event at 1000 ms followed by a single-pointer event at
				// 1150 ms is within 200 ms, so the baseline is kept and the timestamp moves on; at
				// 1250 ms the baseline is dropped and the next pinch starts fresh.
				if (timeStamp - mLastTimeMulTouch < THRESHOLD_MULTI_TO_SINGLE_SWITCH_TIME)
				{
					mLastTimeMulTouch = timeStamp;
				}
				else
				{
					mLastDist = 0;
				}
				processIfNeedOnUp(ev);
			}
			else
			{
				setMultiTouchStateIfDown(ev);
				zoomByMultiTouch(ev);
			}
			// The gesture detector also sees every event on this path, including pinch moves.
			mGestureDetector.onTouchEvent(ev);
		}

		return true;
	}
	
	private void processIfNeedOnUp(MotionEvent ev)
	{
		if (isActionUp(ev))
		{
			onMultiTouchZoomingOver(getZoomOperator());
		}
	}
	
	private void zoomByMultiTouch(MotionEvent ev)
	{
		PageViewZoomOperator zoomOpr = getZoomOperator();
		if (zoomOpr != null)
		{
			// Updated on every multi-pointer event; the single-pointer branch compares against
			// this time.
			mLastTimeMulTouch = Calendar.getInstance().getTimeInMillis(); 
	    	MultiTouchApiInvoker inst = MultiTouchApiInvoker.getInstance();
	    	int action = inst.getAction(ev);
	    	if (inst.isMultiTouchUp(action))
	    	{
	    		// A multi-touch up ends the zoom through the operator; only move actions change
	    		// the scale.
	    		onMultiTouchZoomingOver(zoomOpr);
	    	}
	    	else if (inst.isActionMove(action))
    		{
    			synchronized(mZoomingLock)
    			{
    				zoomOnPointsMoving(ev, inst, zoomOpr);
    			}
    		}
		}
    }
	
    /**
     * Uses only the first two pointers, so extra fingers are ignored. The first move after a reset
     * only stores the distance; later moves pass lastLen and currentLen to onScale, whose ratio is
     * currentLen / lastLen. Example: distances of 100 then 120 give a ratio of 1.2.
     */
    private void zoomOnPointsMoving(MotionEvent ev, MultiTouchApiInvoker inst, PageViewZoomOperator zoomOpr)
    {
    	Point[] points = new Point[2];
		for (int ptrIdx  = 0; ptrIdx != 2; ptrIdx++)
		{
			int id = inst.getPointerId(ev, ptrIdx);
			if(ptrIdx != id)
			{
				ReaderLog.t(tag, "proved", "ptrIdx != ptrID");
			}
			points[ptrIdx] = new Point(inst.getX(ev, ptrIdx), inst.getY(ev, ptrIdx));
		}
		
		int dst = getDistance(points[0], points[1]);
		// Coincident pointers give a distance of 0, which is dropped and leaves the baseline as it
		// was.
		if (dst != 0)
		{
			if (mLastDist == 0)
			{
				mLastDist = dst;
			}
			else
			{
				mZoomParam.currentLen = dst;
				mZoomParam.lastLen = mLastDist;
				mLastDist = dst;
				zoomOpr.onScale(mZoomParam);
			}
		}
    }
	
	protected void onMultiTouchZoomingOver(PageViewZoomOperator zoomOpr)
	{
		if (zoomOpr != null)
		{
			zoomOpr.onMultiTouchZoomingOver();
		}
	}
	
	/**
	 * Euclidean distance truncated to whole pixels; for example, (0,0) and (3,4) give 5.
	 */
	static int getDistance(Point p1, Point p2)
	{
	    int x = p1.x - p2.x;
	    int y = p1.y - p2.y;
	    return (int) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Overrides the base check so that up means a multi-touch up as the invoker defines it; this
	 * affects both processActionUp and the end of a zoom.
	 */
	@Override
	protected boolean isActionUp(MotionEvent ev)
	{
		return (ev != null && MultiTouchApiInvoker.getInstance().isMultiTouchUp(ev.getAction()));
	}
	
	private boolean isStrictMultiTouchUp(MotionEvent ev)
	{
		return (ev != null && MultiTouchApiInvoker.getInstance().isStrictMultiTouchUp(ev.getAction()));
	}
	
	@Override
	protected boolean isActionDown(MotionEvent ev)
	{
		return (ev != null && MultiTouchApiInvoker.getInstance().isMultiTouchDown(ev.getAction())); 
	}
	
	/**
	 * Turns the listener's operation state off when a multi-touch down arrives, and reports
	 * whether it did so.
	 */
	protected boolean setMultiTouchStateIfDown(MotionEvent ev)
	{
		boolean rst = false;
		if (isActionDown(ev))
		{
			mGestureListener.setOperationState(false);
			rst = true;
		}
		return rst;
	}
	
    /**
     * Counterpart of setMultiTouchStateIfDown; it runs at the start of every event so the state is
     * restored before the rest of the handling.
     */
    private void clearMultiTouchStateIfUp(MotionEvent ev)
    {
    	if (isStrictMultiTouchUp(ev))
    	{
    		mGestureListener.setOperationState(true);
    	}
    }
}
