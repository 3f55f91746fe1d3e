/*
 * Base for zoom operators that turn pinch-distance changes into scale changes on the handler's
 * page views. Responders call onScale for each move and onMultiTouchZoomingOver when the gesture
 * ends.
 */
package com.galvovex.apabi.reader.view.touchprocessing;

import com.galvovex.apabi.reader.view.ReadingViewHandler;

public abstract class PageViewZoomOperator
{
    protected ReadingViewHandler mHandler = null;
    
    public PageViewZoomOperator()
    {
    }
    public PageViewZoomOperator(ReadingViewHandler readingViewHandler)
    {
        mHandler = readingViewHandler;
    }
    
    public void setPageViews(ReadingViewHandler readingViewHandler)
    {
        mHandler = readingViewHandler;
    }
    
    abstract void onScale(MultiMotionParam zoomParam);
    abstract void onMultiTouchZoomingOver();
    
	/**
	 * The caller sets currentLen and lastLen before calling getLastRatio; with both left at their
	 * default of -1 the ratio is 1.
	 */
	static class MultiMotionParam
	{
		public int downLen = -1;
		public int lastLen = -1;
		public int currentLen = -1;
		
		public float getLastRatio()
		{
			return (float)currentLen / (float)lastLen;
		}
	}
}
