/*
 * Applies pinch-zoom steps to the fixed-layout page being shown by multiplying its scale by the
 * ratio of finger distances. The new scale is then copied to the current and next page views so
 * all three stay in step. onScale puts the shown view into pending state first, then delegates to
 * onDistanceScaled, and the search overlay is refreshed only when the scale really changed. When
 * the gesture ends, onMultiTouchZoomingOver clears the pending state, raises the scale to the
 * view's minimum if it fell below it, and redraws.
 */
package com.galvovex.apabi.reader.view.touchprocessing;

import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewHandler;
import com.galvovex.apabi.util.ReaderLog;

public class FixedPageZoomOperator extends PageViewZoomOperator
{	
	/**
	 * Smallest absolute change in scale that is applied; for example, scale 1.0 with a ratio of
	 * 1.005 changes by 0.005 and is ignored.
	 */
	private static final float THRESHOLD_FOR_ZOOM = 0.01f;
	
	public FixedPageZoomOperator(ReadingViewHandler readingViewHandler)
	{
		super(readingViewHandler);
	}
	
	/**
	 * Called for each move step of a pinch; pending state is set on every step, even when the
	 * change turns out too small to apply.
	 */
	void onScale(MultiMotionParam param)
	{
		setPendingState(true);
		if (onDistanceScaled(param.getLastRatio()))
		{
			refreshExtraDrawings();
		}
	}
	
	/**
	 * Returns true only when a view is shown and its scale moves by at least THRESHOLD_FOR_ZOOM.
	 * Example: scale 2.0 with ratio 1.1 gives 2.2, a change of 0.2, so the scale is set, the page
	 * redrawn and the value copied to the other views.
	 */
	protected boolean onDistanceScaled(float fRate)
	{
		boolean bRefresh = false;
		PageView tmpView = mHandler.getPageViewShowing();
		if (null != tmpView)
		{
			float oldScale = tmpView.getScale();
			float newScale = oldScale * fRate;
            if (java.lang.Math.abs(oldScale - newScale) < THRESHOLD_FOR_ZOOM)
            {
                ReaderLog.p("CEBXFixedPageZoomOperator", "too small to take effect");
            }
            else
            {
	            tmpView.setScale(newScale);
	            tmpView.drawCurPage(true, true, false);
	            updateScales(newScale);
	            bRefresh = true;
            }
		}
		return bRefresh;
	}
	
	/**
	 * Keeps the current and next page views at the shown view's scale so a page turn does not jump
	 * back to an old zoom; a null view is skipped.
	 */
	private void updateScales(float newScale)
	{
		PageView curView = mHandler.getCurrentPageView();
		PageView nextView = mHandler.getNextPageView();
		if(null != curView)
		{
			curView.setScale(newScale);
		}
		if(null != nextView)
		{
			nextView.setScale(newScale);
		}
	}
	
    public String toString()
    {
        return "CEBXFixedPageZoomOperator";
    }
    
	/**
	 * Pending state is cleared before restoreBoundScale redraws, so the final draw happens outside
	 * pending state.
	 */
	void onMultiTouchZoomingOver()
	{
		restoreRenderParams(false);
		restoreBoundScale();
		refreshExtraDrawings();
	}	
	
	private void refreshExtraDrawings()
	{
		if (mHandler.isSearchShowing())
		{
			mHandler.refreshView();
		}
	}
	
	/**
	 * A scale below the minimum is allowed during the gesture and corrected only here at its end.
	 * Example: minimum 1.0 and current 0.7 set the scale to 1.0, correct the zoom type and redraw.
	 */
	protected void restoreBoundScale()
	{
		PageView tmpView = mHandler.getPageViewShowing();
		if (null != tmpView)
		{
			float minScale = tmpView.getMinScale();
			float curScale = tmpView.getScale();
			if (curScale < minScale)
			{
				tmpView.setScale(minScale);
				tmpView.correctZoomType(null);
				
				int zoomType = tmpView.getZoomType();
				if (zoomType != 2 && zoomType != 1)
				{
					ReaderLog.e("CEBXFixedPageZoomOperator", "program error.");
				}
				tmpView.drawCurPage(false, true, false);
			}
			else
			{
				tmpView.drawCurPage(true, true, false);
				tmpView.correctZoomType(null);
			}
		}
	}
	
	private void restoreRenderParams(boolean bTaskPageViewToShow)
	{
		PageView tmpView = mHandler.getPageViewShowing();
		if (tmpView.isPendingState())
		{
			tmpView.clearPendingState();
			if (bTaskPageViewToShow)
			{
				tmpView.drawCurPage(true, true, false);
			}
		}
	}
	
	private void setPendingState(boolean bTaskPageViewToShow)
	{
		PageView tmpView = mHandler.getPageViewShowing();
		if (bTaskPageViewToShow)
		{
			tmpView.setPendingState();
			tmpView.drawCurPage(true, true, false);
		}
		else
		{
			tmpView.setPendingState();
		}
	}
}
