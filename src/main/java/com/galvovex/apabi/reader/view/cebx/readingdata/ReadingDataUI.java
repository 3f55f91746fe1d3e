/*
 * Base for drawable reading-data layers. Each one remembers the page number and scale, or the
 * reflow range, it was last prepared for, so callers can check whether cached state still matches
 * before redrawing; subclasses supply draw.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import android.graphics.Canvas;

import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.cebxkit.CxFlowRenderResult;

public abstract class ReadingDataUI {
    /**
     * Scales closer than this count as equal: for example, 1.0 and 1.0005 differ by 0.0005 and
     * match.
     */
    public static float MINIMUM_SCALE_INTERVAL = 0.001f;
    
    private int mPageNo = -1;
    protected float mScale = 0.0f;    
    
    private CxFlowRenderResult mReflowPos = null;
    
    public boolean isEqualPageState(int pageNo, float scale) {
        return ( mPageNo == pageNo ) 
                && ( Math.abs(mScale - scale ) < MINIMUM_SCALE_INTERVAL );
    }
    
    public boolean isEqualReflowRange(CxFlowRenderResult reflowPos) {
        // With no stored range this is always false, even when the argument is also null.
        if(null == mReflowPos)
            return false;
        else if(reflowPos == mReflowPos)
            return true;
        
        return mReflowPos.equals(reflowPos);        
    }

    public void setFixedflowPageNo(int pageNo) {
        mPageNo = pageNo;
    }
    
    public void setReflowRange(CxFlowRenderResult renderRslt) {
        mReflowPos = renderRslt;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public abstract void draw(Canvas canvas, PageView viewConverter);
}
