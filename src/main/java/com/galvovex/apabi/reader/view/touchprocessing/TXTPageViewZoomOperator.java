/*
 * Turns pinch steps on plain-text pages into font-size changes rather than scale changes. Each
 * step multiplies the shown view's font size by the distance ratio and rounds it. The size is
 * applied only when it changes and lies within the view's minimum and maximum, and the current and
 * next views receive the same size. At the end of the gesture the size is clamped into range if
 * needed, and history is saved through the handler.
 */
package com.galvovex.apabi.reader.view.touchprocessing;

import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.txt.TXTPageView;
import com.galvovex.apabi.reader.view.txt.TXTReadingViewHandler;

public class TXTPageViewZoomOperator extends PageViewZoomOperator
{
    public TXTPageViewZoomOperator()
    {
    }
    
    public TXTPageViewZoomOperator(TXTReadingViewHandler txtrvh)
    {
        super(txtrvh);
    }

    void onScale(MultiMotionParam param)
    {
        if (onDistanceScaled(param.getLastRatio()))
        {
            refreshExtraDrawings();
        }
    }
    
    /**
     * Rounds half up. Example: size 20 with ratio 1.04 gives 20.8 + 0.5 = 21.3, truncated to 21,
     * so the size changes; ratio 1.02 gives 20.4 + 0.5, truncated to 20, equal to the old size, so
     * nothing happens. A shown view that is not a TXTPageView is ignored and false is returned.
     */
    protected boolean onDistanceScaled(float fRate)
    {
        boolean bRefresh = false;
        PageView tmpView = mHandler.getPageViewShowing();
        if (tmpView instanceof TXTPageView)
        {
            TXTPageView oView = (TXTPageView)tmpView; 
            int oldScale = oView.getFontSize();
            int newScale = (int) (oldScale * fRate + 0.5);
            
            if (oldScale == newScale)
            {
                return bRefresh;
            }
            
            // An out-of-range size is rejected rather than clamped, so a step that overshoots
            // leaves the size unchanged.
            if( newScale < oView.getMinFontSize() || newScale > oView.getMaxFontSize())
            {
                return bRefresh;
            }
            
            oView.setFontSize(newScale);
            oView.drawCurPage(true, true, false);
            updateScales(newScale);
            bRefresh = true;
        }
        return bRefresh;
    }

    /**
     * Sets only the current and next views; onDistanceScaled sets the shown view separately.
     */
    private void updateScales(int newScale)
    {
        TXTPageView curView = getCurrentPageView();
        TXTPageView nextView = getNextPageView();
        if (null != curView)
        {
            curView.setFontSize(newScale);
        }
        if (null != nextView)
        {
            nextView.setFontSize(newScale);
        }
    }

    /**
     * The cast requires the handler to hold text page views; any other type makes the cast throw
     * ClassCastException.
     */
    private TXTPageView getCurrentPageView()
    {
        return (TXTPageView) mHandler.getCurrentPageView();
    }
    
    private TXTPageView getNextPageView()
    {
        return (TXTPageView) mHandler.getNextPageView();
    }

    public String toString()
    {
        return "TXTPageViewZoomOperator";
    }

    /**
     * In the below-minimum branch the search overlay is not refreshed; in the other branch it is
     * refreshed after history is saved.
     */
    @Override
    void onMultiTouchZoomingOver()
    {
        TXTPageView curView = (TXTPageView) mHandler.getPageViewShowing();
        int curFont = curView.getFontSize();
        int minFont = curView.getMinFontSize();
        if (curFont < minFont)
        {
            // Example: font size 8 with a minimum of 10 sets 10 on the current and next views,
            // then redraws.
            updateScales(minFont);
            curView.drawCurPage(false, true, false);
            mHandler.saveHistory(false);
        }
        else
        {
            int maxFont = curView.getMaxFontSize();
            if (curFont > maxFont)
            {
                updateScales(maxFont);
                curView.drawCurPage(false, true, false);
            }
            mHandler.saveHistory(false);
            refreshExtraDrawings();
        }
    }

    private void refreshExtraDrawings()
    {
        if (mHandler.isSearchShowing())
        {
            mHandler.refreshView();
        }
    }
}
