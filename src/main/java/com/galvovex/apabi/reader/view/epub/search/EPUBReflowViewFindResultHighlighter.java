/*
 * Highlights search hits on an EPUB reflow page. The constructor registers this object as the
 * view's extra drawer. highlight moves the view to the hit's chapter and page, converts every hit
 * rectangle to client coordinates into mRects, and redraws. draw then fills those rectangles with
 * the selected-text colour. backupPosition and restorePosition save and reapply the chapter and
 * page around a search; removeSpots empties the rectangles, and cancelHighlight unregisters the
 * drawer.
 */
package com.galvovex.apabi.reader.view.epub.search;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galvovex.apabi.reader.view.ViewExtraDrawer;
import com.galvovex.apabi.reader.view.common.GraphicDefaults;
import com.galvovex.apabi.reader.view.epub.EPUBPageView;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.commondef.CommonRect;
import com.galvovex.commondef.CommonSearchResult;

import java.util.ArrayList;
import java.util.Iterator;

public class EPUBReflowViewFindResultHighlighter implements ViewExtraDrawer {
	private static final String TAG = "EPUBReflowViewFindResultHighlighter";

	private EPUBPageView mReflowView = null;
	private ArrayList<Rect> mRects = null;
	
	private int mCurPageNo = 0;
	private int mCurChapterNo = 0;
	/**
	 * Reset at the start of each backupPosition call, so a backup taken without a view also voids
	 * an older one; restorePosition acts only when this is true.
	 */
	private boolean mBackuped = false;
	
	public EPUBReflowViewFindResultHighlighter(EPUBPageView reflowView) {
		mReflowView = reflowView;
		if (null == mReflowView) {
			ReaderLog.e(TAG, "no fixed view to decorate, null pointer!");
			return;
		}
		
		mReflowView.setExtraDrawer(this);
	}	
	
	public void backupPosition() {
		mBackuped = false;
		if (null != mReflowView) {
			mCurPageNo = mReflowView.getCurPageNo();
			mCurChapterNo = mReflowView.getCurChapterNo();
			mBackuped = true;
		}
	}
	
	/**
	 * Goes back to the page saved by backupPosition(); highlight() leaves it as it is.
	 */
	public void restorePosition() {
		if (mBackuped && null != mReflowView) {
			mReflowView.setCurChapterNo(mCurChapterNo);
			mReflowView.setCurPageNo(mCurPageNo);
		} else {
			ReaderLog.p(TAG, "not ready to restore !");
		}
	}
	
	public void highlight(int chapterNo, int pageNo, CommonSearchResult searchResult) {
		// The list is reused and always emptied first, so an empty result also clears the previous
		// highlights.
		if (null == mRects) {
			mRects = new ArrayList<Rect>();
		} else {
			mRects.clear();
		}
		
		if (!searchResult.rects.isEmpty() && null != mReflowView) {
			mReflowView.setCurChapterNo(chapterNo);
			mReflowView.setCurPageNo(pageNo);
			mReflowView.setParseOption(1);
			// logicToClient receives new CommonRect objects rather than the ones held in
			// searchResult.
			ArrayList<CommonRect> searchResultRects = copyListDeeply(searchResult.rects);
			
			Iterator<CommonRect> it = searchResultRects.iterator();
			while (it.hasNext()) {
				CommonRect e = it.next();
				
				Rect rc = mReflowView.logicToClient(e);
				mRects.add(rc);
			}

			// Redraws only after mRects is filled, so draw sees the new set.
			mReflowView.drawCurPage(true, true, true);
		}
		else {
			ReaderLog.e(TAG, "null or empty rects, or view not set!");
		}
	}
	
	private ArrayList<CommonRect> copyListDeeply(ArrayList<CommonRect> list) {
		ArrayList<CommonRect> ret = new ArrayList<CommonRect>();
		
		for (CommonRect e : list) {
			CommonRect rect = new CommonRect(e);
			ret.add(rect);
		}
		
		return ret;
	}
	
	public void removeSpots() {
		if (null != mRects) {
			mRects.clear();
		}
		
		if (null != mReflowView) {
			// Passes false as the third flag, where highlight and cancelHighlight pass true.
			mReflowView.drawCurPage(true, true, false);
		}
	}
	
	public void cancelHighlight(boolean returnToOldPos) {
		if (null == mReflowView) {
			warningOfNullPointer();
		}
		else {
			// After unregistering, redraws no longer go through draw, although mRects keeps its
			// rectangles.
			mReflowView.setExtraDrawer(null);
			
			mReflowView.drawCurPage(true, true, true);
		}
	}
	
	private void warningOfNullPointer() {
		ReaderLog.e(TAG, "Null Pointer !!!");
	}

	@Override
	public void draw(Canvas canvas) {
		if (null == mRects || mRects.isEmpty()) {
			return ;
		}
		
		// A fresh Paint uses the default fill style, so each rectangle is painted solid.
		Paint paint = new Paint();
		paint.setColor(GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR);
		
		Iterator<Rect> it = mRects.iterator();
		while (it.hasNext()) {
			Rect e = it.next();
			canvas.drawRect(e, paint);
		}
	}
}
