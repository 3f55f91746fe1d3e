/*
 * Applies pinch-zoom steps to reflowable page views by multiplying the shown view's scale by the
 * distance ratio. Unlike the fixed-page operator, pending state is set only when setScale accepts
 * the new scale. At the end of the gesture, pending state is always cleared and the page redrawn,
 * with no clamping of the scale.
 */
package com.galvovex.apabi.reader.view.touchprocessing;

import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewHandler;

public class ReflowPageZoomOperator extends PageViewZoomOperator
{
    /**
     * Changes in scale smaller than 0.01 are dropped.
     */
    private static final float THRESHOLD_FOR_ZOOM = 0.01f;

    public ReflowPageZoomOperator(ReadingViewHandler rfrvh)
    {
        super(rfrvh);
    }

    void onScale(MultiMotionParam param)
    {
        if (onDistanceScaled(param.getLastRatio()))
        {
            refreshExtraDrawings();
        }
    }
    
    /**
     * When setScale returns false, the shown view is not redrawn and no refresh is reported, but
     * the current and next views still get the new scale. Example: scale 1.0 with ratio 0.9 gives
     * 0.9; if accepted, the view is marked pending, redrawn and true is returned.
     */
    protected boolean onDistanceScaled(float fRate)
    {
        boolean bRefresh = false;
        PageView tmpView = mHandler.getPageViewShowing();
        if (null != tmpView)
        {
            float oldScale = tmpView.getScale();
            float newScale = oldScale * fRate;
            if (!(java.lang.Math.abs(oldScale - newScale) < THRESHOLD_FOR_ZOOM))
            {
                if (!tmpView.setScale(newScale))
                {
                    updateScales(newScale);
                }
                else
                {
                    tmpView.setPendingState();
                    tmpView.drawCurPage(true, true, false);
                    updateScales(newScale);
                    bRefresh = true;
                }
            }
        }
        return bRefresh;
    }

    private void updateScales(float newScale)
    {
        PageView curView = mHandler.getCurrentPageView();
        PageView nextView = mHandler.getNextPageView();
        if (null != curView)
        {
            curView.setScale(newScale);
        }
        if (null != nextView)
        {
            nextView.setScale(newScale);
        }
    }

    public String toString()
    {
        return "CEBXReflowPageZoomOperator";
    }

    /**
     * Passes true so the shown view is redrawn after its pending state is cleared; the search
     * overlay is refreshed afterwards.
     */
    void onMultiTouchZoomingOver()
    {
        restoreRenderParams(true);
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
     * Clears pending state unconditionally, even when no step ever set it.
     */
    private void restoreRenderParams(boolean bTaskToShow)
    {
        PageView tmpView = mHandler.getPageViewShowing();
        tmpView.clearPendingState();
        if (bTaskToShow)
        {
            tmpView.drawCurPage(true, true, false);
        }
    }
}
