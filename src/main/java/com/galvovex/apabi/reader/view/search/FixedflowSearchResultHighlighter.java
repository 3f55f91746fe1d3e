/*
 * Draws search-result highlights over a fixed-layout page view and can save and restore the view's
 * reading position around a search. The constructor registers this object as the view's extra
 * drawer, and highlight() jumps to the result page. It then maps copies of the result rectangles
 * into client coordinates, stores them in mRects, and redraws the page. The view then calls draw()
 * to paint them. Call backupPosition() before highlighting so that restorePosition() can go back
 * to the page, scale, zoom type and offsets the reader had before.
 */
package com.galvovex.apabi.reader.view.search;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.doc.PageRender;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ViewExtraDrawer;
import com.galvovex.apabi.reader.view.common.GraphicDefaults;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.commondef.CommonRect;
import com.galvovex.commondef.CommonSearchResult;

import java.util.ArrayList;

/**
 * 在固定版式中处理高亮搜索结果
 * 支持保存和恢复原始显示位置；支持高亮显示搜索结果矩形框。
 */
public class FixedflowSearchResultHighlighter implements ViewExtraDrawer {
	private static final String TAG = "FixedflowSearchResultHighlighter";

	// The instance of Fixedflow view
	//
	private PageView mFixedflowView = null;

	// Copy of rectangles for search result spots
	//
	private ArrayList<Rect> mRects = null;

	// Attributes related to position backup
	//
	private float mFixedScale = 0;
	/**
	 * These fields, with mFixedScale, hold the state captured by backupPosition().
	 * restorePosition() writes them back only while mBackuped is true.
	 */
	private long mCurPageNum = 0;
	private int mZoomType = 0;
	private int mOffsetX = 0;
	private int mOffsetY = 0;

	/**
	 * Set to true only after a complete capture, so restorePosition() never applies values from a
	 * backup that did not happen.
	 */
	private boolean mBackuped = false;

	/**
	 * 构造函数
	 * 
	 * @param fixedView
	 *            : 固定版式视图
	 */
	public FixedflowSearchResultHighlighter(PageView fixedView) {
		this.mFixedflowView = fixedView;
		// With a null view nothing is registered, and every later method skips the view work.
		if (mFixedflowView == null) {
			ReaderLog.e(TAG, "no fixed view to decorate, null pointer!");
		} else {
			// set view's extra drawer as this instance
			mFixedflowView.setExtraDrawer(this);
		}
	}

	/**
	 * 备份位置
	 */
	public void backupPosition() {
		// Cleared first so that a call with no view also cancels any earlier backup.
		mBackuped = false;

		if (mFixedflowView != null) {
			mCurPageNum = mFixedflowView.getCurPageNo();

			mFixedScale = mFixedflowView.getScale();
			mZoomType = mFixedflowView.getZoomType();
			mOffsetX = mFixedflowView.getOffsetX();
			mOffsetY = mFixedflowView.getOffsetY();

			// Runs after the zoom type has been read, so the backup keeps the value from before
			// the correction.
			mFixedflowView.correctZoomType(null);

			mBackuped = true;
		}
	}

	/**
	 * 恢复位置
	 */
	public void restorePosition() {
		// The page is restored first, and then the scale, zoom type and offsets, so that the
		// offsets apply to the restored page.
		if (mBackuped && mFixedflowView != null) {
			// back to page
			mFixedflowView.gotoPage(mCurPageNum);

			// back to offset of Left and Top
			mFixedflowView.setScale(mFixedScale);
			mFixedflowView.setZoomType(mZoomType);
			mFixedflowView.setOffsetX(mOffsetX);
			mFixedflowView.setOffsetY(mOffsetY);

		} else {
			ReaderLog.p(TAG, "not ready to restore !");
		}
	}

	/**
	 * 根据搜索结果的一组矩形来高亮显示搜索结果
	 * 
	 * @param pageNo
	 *            搜索结果页码
	 * @param searchResult
	 *            搜索结果矩形组
	 */
	public void highlight(int pageNo, CommonSearchResult searchResult) {
		// The same list is reused and emptied each time, so only the latest result is ever drawn.
		if (mRects == null) {
			mRects = new ArrayList<Rect>();
		} else {
			mRects.clear();
		}

		// With empty rects or no view, mRects stays empty and nothing is highlighted.
		if (searchResult.rects.isEmpty() == false && mFixedflowView != null) {
			// 先跳转到该页再重绘，因为绘制方法中得到的是当前页
			mFixedflowView.gotoPage(pageNo);

			// 将搜索结果几个矩形copy一份，因为此处理会改变矩形坐标以适应屏幕显示坐标系
			ArrayList<CommonRect> searchResultRects = copyListDeeply(searchResult.rects);
			
			// Only the copies are converted to screen coordinates, so the caller's searchResult
			// keeps its original values.
			PageRender pageRender = mFixedflowView.getPageRender();
			if (pageRender != null && pageRender.isMathCoordsSystem()) {
				for (CommonRect e : searchResultRects) {
					pageRender.convertToScreenCoords(e, pageNo);
				}
			}

			// 根据第一个搜索结果矩形的左上角调整窗口偏移
			CommonRect firstRectInLogic = searchResultRects.get(0);
			// The view is centred on the top-left corner of the first rectangle, so that the first
			// match is visible.
			FloatPoint leftTopInLogic = new FloatPoint(firstRectInLogic.left,
					firstRectInLogic.top);
			Point leftTopInPage = mFixedflowView.logicToPage(leftTopInLogic);

			// firstly with no highlight
			mFixedflowView.drawCurPage(true, false, false);
			// This first draw runs while mRects is still empty, so draw() paints no highlight
			// before the offset is settled.
			mFixedflowView.updateOffsetWhenCenteredAs(leftTopInPage, false);

			// 再将搜索结果矩形转换为窗口坐标
			
			for (CommonRect e : searchResultRects) {
				Rect rc = mFixedflowView.logicToClient(e);
				mRects.add(rc);
			}

			// Rectangles were converted after the offset update, so their client coordinates match
			// this final draw.
			mFixedflowView.drawCurPage(true, true, true);
		} else {
			ReaderLog.e(TAG, "null or empty rects, or view not set!");
		}
	}

	/**
	 * DEEPLY COPY of new node ALLOCATED
	 */
	private ArrayList<CommonRect> copyListDeeply(ArrayList<CommonRect> list) {
		// Each element is copied into a new CommonRect, so converting the copies leaves the source
		// list as it was.
		ArrayList<CommonRect> ret = new ArrayList<CommonRect>();
		
		for (CommonRect e : list) {
			CommonRect rect = new CommonRect(e);
			ret.add(rect);
		}
		
		return ret;
	}
	
	/**
	 * 删除所有高亮的搜索结果显示并重绘当前页
	 */
	public void removeSpots() {
		// The extra drawer stays registered, so a later highlight() call draws again without
		// having to register it.
		if (mRects != null) {
			mRects.clear();
		}

		if (mFixedflowView != null) {
			mFixedflowView.drawCurPage(true, true, false);
		}
	}

	/**
	 * 撤消搜索结果高亮绘制
	 * 
	 * 该方法移除 view's extra drawer, 并刷新当前窗口；不做位置的恢复操作。
	 * 
	 */
	public void cancelHighlight(boolean returnToOldPos) {
		if (mFixedflowView == null) {
			warningOfNullPointer();
			return;
		}

		// 恢复到搜索前
		mFixedflowView.setExtraDrawer(null);
		// Redraws without the extra drawer. mRects is left as it is, and the position is not
		// restored.
		mFixedflowView.drawCurPage(true, true, true);
	}

	private void warningOfNullPointer() {
		ReaderLog.e(TAG, "Null Pointer !!!");
	}

	@Override
	public void draw(Canvas canvas) {
		// draw() is called by the view, and it returns early when highlight() has not run or found
		// nothing.
		if (mRects == null || mRects.isEmpty()) {
			return;
		}

		// Each rectangle is filled with the default selected-text colour using a new Paint's
		// default fill style.
		Paint paint = new Paint();
		paint.setColor(GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR);
		for (Rect e : mRects) {
			canvas.drawRect(e, paint);
		}
	}

}
