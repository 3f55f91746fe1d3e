/*
 * Highlights a search hit in a reflow view by acting as the view's extra drawer. backupPosition
 * saves the view's vertical offset, element, scale and paragraph, so that restorePosition can
 * return there after prepareForHighlight has jumped to a hit's start and redrawn the page.
 * highlight stores the hit's rectangles and invalidates the view. draw then fills each rectangle,
 * mapped through logicToClient, in the selected-text color, and cancelHighlight drops the
 * rectangles and detaches the drawer.
 */
package com.galvovex.apabi.reader.view.cebx.search;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galvovex.apabi.reader.view.ViewExtraDrawer;
import com.galvovex.apabi.reader.view.cebx.CEBXReflowView;
import com.galvovex.apabi.reader.view.common.GraphicDefaults;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CxFlowSearchResult;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

public class ReflowViewFindResultHighlighter implements ViewExtraDrawer{
	private static final String TAG = "ReflowViewFindResultHighlighter";
	private CEBXReflowView mReflowView = null;
	private ArrayList<CommonRect> mSpots = null;
	private double mBasePosY = 0;
	private int mElemIndex = 0;
	private float mScale = 1.0f;
	private int mParaIndex = 0;
	/**
	 * Lets restorePosition write back only values that backupPosition actually read from a view.
	 */
	private boolean mBackuped = false;
	
	public ReflowViewFindResultHighlighter(CEBXReflowView reflowView){
		mReflowView = reflowView;
	}
	
	public void backupPosition(){
		if (null == mReflowView) {
			mBackuped = false;
			return;
		}

		mBasePosY = mReflowView.getBasePosY();
		mElemIndex = mReflowView.getElemIndex();
		mScale = mReflowView.getScale();
		mParaIndex = mReflowView.getParaIndex();
		mBackuped = true;
	}
	
	public void restorePosition(){
		if(mBackuped && mReflowView != null){
			mReflowView.setBasePosY(mBasePosY);
			mReflowView.setElemIndex(mElemIndex);
			mReflowView.setScale(mScale);
			mReflowView.setParaIndex(mParaIndex);
		} else {
			ReaderLog.p(TAG, "not ready to restore!");
		}
	}
	
	public boolean prepareForHighlight(CxFlowSearchResult flowSearchResult){
		boolean result = false;
		
		if(mReflowView != null){
			gotoPos(flowSearchResult);
			result = mReflowView.drawCurPage(false, false, true); 
		} 
		
		return result;
	}
	
	public void highlight(ArrayList<CommonRect> spots){
		mSpots = spots;
		mReflowView.invalidate();
		if(mSpots == null){
			ReaderLog.p(TAG, "null pointer ,no rects to draw!");
		}
	}
	
	/**
	 * Unlike cancelHighlight, this keeps the drawer attached, so a later highlight call can draw
	 * again.
	 */
	public void removeSpots(){
		if(mSpots != null)
			mSpots.clear();
		
		if(mReflowView != null){
			mReflowView.drawCurPage(true, true, false);
		} 
	}
	
	public void cancelHighlight(){
		mSpots = null;
		
		if(mReflowView == null){
			ReaderLog.p(TAG, "no view to cancel!");
		} else {
			mReflowView.setExtraDrawer(null);
			mReflowView.drawCurPage(false, true, true);
		}
	}
	
	private void gotoPos(CxFlowSearchResult flowSearchResult){
		if(mReflowView != null){
			mReflowView.gotoPos(flowSearchResult.posstart, false);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if(mSpots != null){
			Paint paint = new Paint();
			paint.setColor(GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR);
			int n = mSpots.size();
			for(int i = 0; i < n; i++){
				Rect rect = mReflowView.logicToClient(mSpots.get(i));
				canvas.drawRect(rect, paint);
			}
		}
	}
}
