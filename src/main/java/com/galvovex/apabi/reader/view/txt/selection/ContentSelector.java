/*
 * Tracks a text selection on one laid-out page and draws it as highlight rectangles, two drag
 * handles and an optional magnifier. Callers feed a layout iterator and the page text through
 * onLayoutInfoChanged; the text is cut to the laid-out length and LayoutHolder maps characters to
 * lines and rectangles in content coordinates, which exclude the view margins. A selection starts
 * with hitTextRange (the word under a touch) or selectAll, then moveHandle or moveHandle2 rebuild
 * it between the dragged point and the opposite handle. Stored rectangles and handle positions
 * include the margins, so every hit test first strips them and every computed rectangle gets them
 * added back. The selected text is read from mContent through mSelectedRange.
 */
package com.galvovex.apabi.reader.view.txt.selection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.reader.common.HitStatus;
import com.galvovex.apabi.reader.view.Magnifiable;
import com.galvovex.apabi.reader.view.ViewExtraDrawer;
import com.galvovex.apabi.reader.view.common.GraphicDefaults;
import com.galvovex.apabi.reader.view.common.Offset;
import com.galvovex.apabi.reader.view.readingdatacmndef.Range;
import com.galvovex.apabi.reader.view.readingdatacmndef.SelectionHandle;
import com.galvovex.apabi.util.Magnifier;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.mercury.MpLineInfo;
import com.galvovex.mercury.SimpleBlockLayoutEnumeratorWrapper;

import java.util.ArrayList;
import java.util.List;

public class ContentSelector implements ViewExtraDrawer {
	final private static String tag = "ContentSelector";
	
	/**
	 * Handle indices returned by the hit tests; getCenterPosOfMagnifiedArea compares against the
	 * literal 0, so FRONT_HANDLER must stay 0.
	 */
	public final static int FRONT_HANDLER = 0;
	public final static int TAIL_HANDLER = 1;
	public final static int INVALID_HANDLER = -1;
	
	/**
	 * A reading position as a pair of line and page-global character index; -1 in either field
	 * marks it invalid.
	 */
	static class PositionInfo {
		// the line in which the character lies.
		int lineIndex; 
		// the global index of the character in the whole page.
		int charIndex;
		
		public PositionInfo() {
			lineIndex = -1;
			charIndex = -1;
		}
		public PositionInfo(final PositionInfo posInfo) {
			this.lineIndex = posInfo.lineIndex;
			this.charIndex = posInfo.charIndex;
		}
		
		boolean isValid() {
			return (this.lineIndex != -1) && (this.charIndex != -1);
		}
		
		/**
		 * compare the order in reading.
		 * @return For p1, -1 means line index smaller, 
		 * or equals on line index but the char index of p1 is smaller.
		 */
		public static int compare(final PositionInfo p1, final PositionInfo p2) {
			final int SMALLER = -1, GREATER = 1, EQUALS = 0;
			if(p1.lineIndex < p2.lineIndex) {
				return SMALLER;
			} else if(p1.lineIndex > p2.lineIndex) {
				return GREATER;
			} else {
				// here  p1.lineIndex == p2.lineIndex
				int offset = p1.charIndex - p2.charIndex;
				if(offset < 0) {
					return SMALLER;
				} else if(offset == 0) {
					return EQUALS;
				} else { // offset > 0
					return GREATER;
				}
			}
		}
		
		@Override
		public boolean equals(final Object obj) {
			// Only a valid argument can be equal, so two invalid positions never compare equal;
			// the handles rely on this to reject a re-derived position that failed.
			if((null == obj) || !(obj instanceof PositionInfo)) {
				return false;
			}
			final PositionInfo tmp = (PositionInfo) obj;
			return tmp.isValid() && (tmp.charIndex == charIndex)
					&& (tmp.lineIndex == lineIndex);
		}
		
		@Override
		public int hashCode() {
			// Equal objects share charIndex, so hashing on it alone stays consistent with equals.
			return this.charIndex;
		}
	}
	
	/**
	 * Character and line geometry of the current page, in coordinates without margins.
	 */
	private LayoutHolder mLayoutHolder = new LayoutHolder();
	/**
	 * Page text cut to the number of characters the layout reports, so layout character indices
	 * index it directly.
	 */
	private String mContent = "";
	
	/**
	 * Selected characters as a half-open range: from is the first selected index, to is one past
	 * the last, as substring expects.
	 */
	private Range mSelectedRange = new Range();
	
	private Handle mFrontHandle = new FrontHandle();
	private Handle mTailHandle = new TailHandle();
	
	/**
	 * Highlight rectangles with margins added, in reading order; the first one positions the front
	 * handle and the last one the tail handle.
	 */
	private ArrayList<Rect> mRectsOfSelected = new ArrayList<Rect>();
	
	private int mTopMargin = 0;
	private  int mLeftMargin = 0;

	/**
	 * Handle that the last hitHandle call settled on; the magnifier is drawn only while this is a
	 * real handle.
	 */
	private int mActivatedHandle = INVALID_HANDLER;
    private boolean mIsMagnifierVisible = true;
	
	public ContentSelector(final Size contentRect, int topMargin, int leftMargin, int fontHeight) {
		mLayoutHolder.setContentRect(contentRect); 
		mTopMargin = topMargin;
		mLeftMargin = leftMargin;
		mLayoutHolder.setFontSize(fontHeight);
	}
	
	/**
	 * Clears the selection before taking the new geometry, because the old rectangles and handle
	 * positions were computed for the old one.
	 */
	public void reInit(final Size contentRect, int topMargin, int leftMargin, int fontHeight) {
		unSelect();
		
		mLayoutHolder.setContentRect(contentRect); 
		mTopMargin = topMargin;
		mLeftMargin = leftMargin;
		mLayoutHolder.setFontSize(fontHeight);
	}
	
	public int getTopMargin() {
		return mTopMargin;
	}
	
	public int getLeftMargin() {
		return mLeftMargin;
	}

	public int getFontWidth() {
		return mLayoutHolder.getFontSize();
	}
	
	public void setSelectionAnchor(final Bitmap bmp) {
		mFrontHandle.setAnchorBmp(bmp);
		mTailHandle.setAnchorBmp(bmp);
	}
	
	public boolean isAnchorBmpSet() {
		return mFrontHandle.isAnchorBmpSet();
	}

	/**
	 * The holder gets the new font size before it rebuilds from the iterator.
	 */
	public boolean onFontSizeChanged(final SimpleBlockLayoutEnumeratorWrapper lineIter,
			final String pageText, int fontHeight) {
		mLayoutHolder.setFontSize(fontHeight);
		return onLayoutInfoChanged(lineIter, pageText);
	}
	
	public boolean onRotated(final Size contentRect,
			final SimpleBlockLayoutEnumeratorWrapper lineIter,
			final String pageText) {
		mLayoutHolder.setContentRect(contentRect);
		return onLayoutInfoChanged(lineIter, pageText);
	}
	
	/**
	 * The text is cut first so that mContent matches the character count of the layout being
	 * installed.
	 */
	public boolean onLayoutInfoChanged(
			final SimpleBlockLayoutEnumeratorWrapper lineIter,
			final String pageText) {
		backupPageText(lineIter, pageText);
		return mLayoutHolder.onLayoutInfoChanged(lineIter);
	}
	
	/**
	 * hit a single word or punctuation.
	 * @param pt the touch point.
	 * @param marginAccounted whether the margins are already considered. 
	 * @return true for valid content range are hit, false otherwise. 
	 */
	public boolean hitTextRange(final Point pt, boolean marginAccounted) {
		if(marginAccounted) {
			stripMargins(pt);
		}
		PositionInfo hitInfo = mLayoutHolder.hitTest(pt);
		if(hitInfo.isValid() == false) {
			ReaderLog.p(tag, "hit info is invalid");
			return false;
		}
		
		unSelect();

		// The search is limited to the visible characters of the touched line, with to exclusive;
		// visible characters 40 to 57 give the range [40, 58).
		Range searchRange = new Range();
		int start = mLayoutHolder.getFirstVisibleInLine(hitInfo.lineIndex);
		if(start == -1) {
			return false;
		}
		searchRange.from = start;
		int end = mLayoutHolder.getLastVisibleInLine(hitInfo.lineIndex);
		if(end == -1) {
			return false;
		}
		searchRange.to = end + 1;
		// XXX: maybe should also check for the left and the right range position.
		Range textRange = getHitChars(searchRange, hitInfo.charIndex);
		// Invisible characters at the ends are dropped so that the handles land on drawn glyphs; a
		// range trimmed to nothing selects nothing.
		mLayoutHolder.trimInvisible(textRange);
		
		if(textRange.isEmptyRange()) {
			return false;
		}
		
		// The word may span lines, so the lines of its first and last character are looked up
		// separately to place the two handles.
		final int topLineIndex = mLayoutHolder.getLineContainingChar(textRange.from);
		final int bottomLineIndex = mLayoutHolder.getLineContainingChar(textRange.to - 1);
		if(topLineIndex > bottomLineIndex) {
			ReaderLog.e(tag, "program error in selecteRectsByTextRange");
			return false;
		}
		final int leftChar = textRange.from;
		final int rightChar = textRange.to - 1;
		
		mFrontHandle.setHandlePosition(leftChar, topLineIndex, this);
		mTailHandle.setHandlePosition(rightChar, bottomLineIndex, this);
		
		// The rectangles come back in content coordinates and are shifted by the margins before
		// they are stored; the list is empty after unSelect, so addAll leaves exactly these.
		ArrayList<Rect> rects = selecteRectsByTextRange(
				textRange, topLineIndex, bottomLineIndex);
		if((rects == null) || rects.isEmpty()) {
			ReaderLog.p(tag, "no rects");
			return false;
		}
		moveRects(rects);
		mRectsOfSelected.addAll(rects);
		mSelectedRange = textRange;
		return true;
	}

	/**
	 * Selects the whole page as one visible rectangle per line, with the range running from 0 to
	 * the end position of the last line; with no lines it returns true and leaves nothing
	 * selected.
	 */
	public boolean selectAll() {
		unSelect();
		final int lineCount = mLayoutHolder.getCountOfLines();
		if(lineCount > 0) {
			for(int i = 0; i < lineCount; ++i) {
				Rect rect = mLayoutHolder.getVisibleRectOfLine(i, false);
				mRectsOfSelected.add(rect);
			}
			moveRects(mRectsOfSelected);
			mSelectedRange.from = 0;
			mSelectedRange.to = getEndPosOfCharOnCurPage();
			
			// The front handle goes on the visible character the holder reports for index 0, and
			// the tail goes on the one it reports for the last character; a -1 from either clears
			// the whole selection.
			final int headChar = mLayoutHolder.getNearestVisibleCharBackward(0);
			if(headChar == -1) {
				ReaderLog.e(tag, "program error, in selectAll");
				unSelect();
				return false;
			}
			boolean suc1 = mFrontHandle.setHandlePosition(headChar, 0 , this);
			
			final int endPosOfChar = getEndPosOfCharOnCurPage();
			final int tailChar = mLayoutHolder.getNearestVisibleCharForwardly(endPosOfChar - 1);
			if(tailChar == -1) {
				ReaderLog.e(tag, "program error, in selectAll");
				unSelect();
				return false;
			}
			boolean suc2 = mTailHandle.setHandlePosition(
					tailChar, lineCount - 1, this);
			
			return suc1 && suc2;
		}
		return true;
	}
	
	/**
	 * Shifts the stored rectangles by the change in margin; going from 20 to 32 moves every
	 * rectangle 12 pixels down.
	 */
	public void onTopMarginChanged(int topMargin) {
		if(mTopMargin != topMargin) {
			int moveY = topMargin - mTopMargin;
			moveSelectRectsVertically(moveY);
			mTopMargin = topMargin;
		}
	}
	
	public void onLeftMarginChanged(int leftMargin) {
		if(mLeftMargin != leftMargin) {
			int moveX = leftMargin - mLeftMargin;
			moveSelectRectsHorizontally(moveX);
			mLeftMargin = leftMargin;
		}
	}
	
	/**
	 * 
	 * @param handleIndex
	 * @param dest
	 * @return true for destination is on the activated handle,
	 * false for destination is not on the activated handle.
	 */
	private boolean isNearToActivatedHandle(
			int handleIndex, final Point dest) {
		if((handleIndex != FRONT_HANDLER) && (handleIndex != TAIL_HANDLER)) {
			ReaderLog.p(tag, "input error in isNearToActivatedHandle");
			return false;
		}
		int nearByCharIndex = -1;
		if(handleIndex == FRONT_HANDLER) {
			nearByCharIndex = mFrontHandle.getCharPosInfo().charIndex;
		} else {
			nearByCharIndex = mTailHandle.getCharPosInfo().charIndex;
		}
		final int destCharIndex = mLayoutHolder.hitCharTest(dest, null);
		if(nearByCharIndex == destCharIndex) {
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the selection from hit tests on the dragged point and the middle of the opposite
	 * handle, handed to calRects in front-then-tail order and not sorted by height.
	 */
	public void moveHandle2(int handleIndex, final Point org, boolean marginAccounted) {
		Point dest = new Point(org);
		if(marginAccounted){
			stripMargins(dest);
		}
		if((handleIndex != FRONT_HANDLER) && (handleIndex != TAIL_HANDLER)) {
			ReaderLog.p(tag, "invalid handle moveHandle entry");
			return;
		}
		
		if(isNearToActivatedHandle(handleIndex, dest)) {
			return;
		}
		
		if (!mTailHandle.isValid()) {
			ReaderLog.e(tag, "tail handle is invalid!");
			return;
		} 
		if (!mFrontHandle.isValid()) {
			ReaderLog.e(tag, "front handle is invalid!");
			return;
		} 
		// in moveHandle2, use hit test and calRect, rather than select.
		Point topPt = null;
		Point bottomPt = null;
		
		if (handleIndex == FRONT_HANDLER) {
			topPt = dest;
			bottomPt = mTailHandle.getMiddle(false);
		} else {
			topPt = mFrontHandle.getMiddle(false);
			bottomPt = dest;
		}
		
		PositionInfo hit1 = mLayoutHolder.hitTest(topPt);
		if(!hit1.isValid()) {
			ReaderLog.e(tag, "no front hit");
			return;
		}
		
		PositionInfo hit2 = mLayoutHolder.hitTest(bottomPt);
		if(!hit2.isValid()) {
			ReaderLog.e(tag, "no tail hit");
			return;
		}
		
		// The old selection is cleared only after new rectangles exist, so a failed hit test
		// leaves the current selection on screen.
		ArrayList<Rect> rects = mLayoutHolder.calRects(hit1, hit2);
		
		if((rects == null) || rects.isEmpty()) {
			ReaderLog.e(tag, "no result of calRects by two hits");
			return;
		} else {
			unSelect();
			moveRects(rects);
			mRectsOfSelected = rects;
			
			// The rectangles already carry their margins, hence true; the front handle takes the
			// first rectangle, the tail handle the last, and the range is then derived from both.
			mFrontHandle.setHandlePosition(mRectsOfSelected.get(0), true, this);
			int lastIndex = mRectsOfSelected.size() - 1;
			mTailHandle.setHandlePosition(mRectsOfSelected.get(lastIndex),
					true, this);
			updateSelectedTextRange();
		}
	}
	
	/**
	 * Rebuilds the selection by selecting between the dragged point and a fixed point on the
	 * opposite handle.
	 */
	public void moveHandle(int handleIndex, final Point org, boolean marginAccounted) {
		Point dest = new Point(org);
		ReaderLog.p(tag, "moveHandle entry");
		if(marginAccounted){
			stripMargins(dest);
		}
		if((handleIndex != FRONT_HANDLER)
				&& (handleIndex != TAIL_HANDLER)) {
			ReaderLog.p(tag, "invalid handle moveHandle entry");
			return;
		}
		
		if(isNearToActivatedHandle(handleIndex, dest)) {
			return;
		}
		
		Point fixedPos = null;
		if (handleIndex == FRONT_HANDLER) {
			if (!mTailHandle.isValid()) {
				ReaderLog.e(tag, "tail handle is invalid!");
				return;
			} 
			ReaderLog.p(tag, "About to move front handle");
			
			// The tail handle sits on the right edge of its last character, so one pixel left
			// lands inside that character; a tail at x 120 is probed at 119.
			fixedPos = mTailHandle.getMiddle(false);
			// XXX: some rectifications required between lines?
			fixedPos.x--;
		} else {
			if(!mFrontHandle.isValid()) {
				ReaderLog.e(tag, "front handle is invalid!");
				return;
			}
			ReaderLog.p(tag, "About to move tail handle");
			
			// The front handle sits on the left edge of its first character, so one pixel right
			// lands inside it.
			fixedPos = mFrontHandle.getMiddle(false);
			// XXX: some rectifications required between lines?
			fixedPos.x++;
		}
		Point top = null, bottom = null;
		final int first = 0;
		// The two points are ordered by height for select; when the heights are equal, the fixed
		// point counts as the top.
		if (dest.y < fixedPos.y) {
			top = dest;
			bottom = fixedPos;
		} else {
			top = fixedPos;
			bottom = dest;
		}
		
		// The front character from before the move is kept, and a differing value after the range
		// update is logged.
		int headCharIndex = mFrontHandle.getCharPosInfo().charIndex;
		ReaderLog.p(tag, headCharIndex);

		// With false, a drag that hits no text keeps the previous rectangles, and the empty check
		// below then ends the move.
		select(top, bottom, false);
		if (mRectsOfSelected.isEmpty()) {
			ReaderLog.p(tag, "nothing selected");
			return;
		}
		mFrontHandle.setHandlePosition(mRectsOfSelected.get(first),
				true, this);
		int lastIndex = mRectsOfSelected.size() - 1;
		mTailHandle.setHandlePosition(mRectsOfSelected.get(lastIndex),
				true, this);
		
		updateSelectedTextRange();
		if(headCharIndex != mSelectedRange.from) {
			ReaderLog.e(tag, "program error, selected range may not" +
					" updated successfully");
		}
	}
	
	/**
	 * Derives the range from the handles, with to exclusive; a front at 12 and a tail at 20 give
	 * [12, 21), nine characters.
	 */
	private boolean updateSelectedTextRange() {
		if(!mFrontHandle.isValid() || !mTailHandle.isValid()) {
			return false;
		}
		mSelectedRange.from = mFrontHandle.getCharPosInfo().charIndex;
		mSelectedRange.to = mTailHandle.getCharPosInfo().charIndex + 1;
		return true;
	}
	
	/**
	 * It's to check whether the point is on the handle or the content region.
	 * It's a little strict.
	 * @param pos
	 * @param marginAccounted
	 */
	public HitStatus hitTest(final Point pos, boolean marginAccounted) {
		final Point pt = new Point(pos);
		final Point tmpPt = new Point(pt);
		final int handleResult = hitHandleTest(tmpPt, marginAccounted);
		if(handleResult != INVALID_HANDLER) {
			return handleResult == FRONT_HANDLER ? 
					HitStatus.eFrontHandle : HitStatus.eTailHandle;
		}
		
		if(marginAccounted) {
			stripMargins(pt);
		}
		
		PositionInfo posInfo = mLayoutHolder.hitTest(pt);
		if(!posInfo.isValid()) {
			return HitStatus.eNothing;
		}
		
		return isInSelectedRange(posInfo) ?
				HitStatus.eContent : HitStatus.eNothing;
	}
	
	/**
	 * Inclusive at both ends because the tail handle's position is the last selected character,
	 * not one past it.
	 */
	private boolean isInSelectedRange(final PositionInfo posInfo) {
		return mFrontHandle.isValid() && mTailHandle.isValid()
			&& (PositionInfo.compare(posInfo, mFrontHandle.getCharPosInfo()) >= 0)
			&& (PositionInfo.compare(posInfo, mTailHandle.getCharPosInfo()) <= 0);
	}
	
	public boolean isReadyForHitHandle() {
		return (mFrontHandle != null) && (mTailHandle != null) &&
			mFrontHandle.isValid() && mTailHandle.isValid();
	}
	
	/**
	 * Handle positions include margins, so a point given without them (marginAccounted false) has
	 * them added before testing.
	 */
	public int hitHandleTest(final Point pos, boolean marginAccounted) {
		if(!isReadyForHitHandle()) {
			return INVALID_HANDLER;
		}
		final Point pt = new Point(pos);

		if(!marginAccounted) {
			addMargins(pt);
		}

		boolean frontHit = mFrontHandle.hit(pt);
		boolean tailHit = mTailHandle.hit(pt);
		if(frontHit != tailHit) {
			return frontHit ? FRONT_HANDLER : TAIL_HANDLER;
		} else {
			if(!frontHit) {
				return INVALID_HANDLER;
			}
			// both handles are hit: take the nearer one.
			return getSquareDist(pt, mFrontHandle.getTop(false)) 
				>= getSquareDist(pt, mTailHandle.getBottom(false)) ?
				TAIL_HANDLER : FRONT_HANDLER;
		}
	}
	
	/**
	 * Squared distance is enough because the result is only compared.
	 */
	private int getSquareDist(final Point pt1, final Point pt2) {
		int dx = pt1.x - pt2.x;
		int dy = pt1.y - pt2.y;
		return dx * dx + dy * dy;
	}
		
	/**
	 * With doNotUpdateHandleWhenHitLost true, a miss keeps the previously activated handle, which
	 * the magnifier goes on reading.
	 */
	public int hitHandle(final Point pt, boolean marginAccounted, boolean doNotUpdateHandleWhenHitLost) {
		final int handleGotHit = hitHandleTest(pt, marginAccounted);
		if(handleGotHit != INVALID_HANDLER) {
			mActivatedHandle = handleGotHit;
		} else if(!doNotUpdateHandleWhenHitLost) {
			mActivatedHandle = handleGotHit;
		}
		return handleGotHit;
	}

	public int getActivatedHandle() {
		return mActivatedHandle;
	}
	
	/**
	 * Takes two points in content coordinates and replaces only the rectangles; the handles and
	 * mSelectedRange are left for callers such as moveHandle to update.
	 */
	public boolean select(Point top, Point bottom, boolean clearOldWhenNoRectsSelected) {
		if(!checkState()) {
			ReaderLog.e(tag, "check failed in select");
			return false;
		}
		ArrayList<Rect> rects = mLayoutHolder.getHitRects(top, bottom);
		if((rects == null) || rects.isEmpty()) {
			if(!clearOldWhenNoRectsSelected) {
				return false;
			}
			unSelect();
		}
		moveRects(rects);
		mRectsOfSelected = rects;
		return true;
	}
	
	/**
	 * Swaps edges so that left is at most right and top at most bottom; (left 30, top 10, right 5,
	 * bottom 40) becomes (5, 10, 30, 40).
	 */
	public static void normalize(Rect rect) {
		if(rect.left > rect.right) {
			int temp = rect.left;
			rect.left = rect.right;
			rect.right = temp;
		}
		if(rect.top > rect.bottom) {
			int temp = rect.top;
			rect.top = rect.bottom;
			rect.bottom = temp;
		}
	}
	
	/**
	 * mSelectedRange is left as it is, and haveSelected looks only at the rectangles.
	 */
	public void unSelect() {
		mRectsOfSelected.clear();
		mFrontHandle.clear();
		mTailHandle.clear();
	}
	
	public boolean haveSelected() {
		return !mRectsOfSelected.isEmpty();
	}
	
	/**
	 * Both ends are checked against the text; with 100 characters, the range [95, 101) has its
	 * last index 100 out of range and yields an empty string.
	 */
	public String getSelectedContent() {
		if(mContent.length() == 0) {
			return "";
		}
		//main content range.
		if(isTextIndexInRange(mSelectedRange.from)
				&& isTextIndexInRange(mSelectedRange.to - 1)) {
			return mContent.substring(
					mSelectedRange.from, mSelectedRange.to);
		} else {
			ReaderLog.e(tag, "index out of text range");
			return "";
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		int selectedBackgroundColor = GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR;
		paint.setColor(selectedBackgroundColor);
		ArrayList<Rect> merged = mergeRects(mRectsOfSelected);
		for(final Rect rect : merged) {
			canvas.drawRect(rect, paint);
		}
		if (mFrontHandle != null) {
		    mFrontHandle.draw(canvas, null);
		}
		if (mTailHandle != null) {
		    mTailHandle.draw(canvas, null);
		}
		if(mIsMagnifierVisible){
			drawMagnified(canvas);
		}
	}

	/**
	 * Merges consecutive rectangles that have the same left and right and touch or overlap
	 * vertically; (0,0,300,20) followed by (0,20,300,40) becomes (0,0,300,40). The merged
	 * rectangles are copies, so the stored ones stay unchanged.
	 */
	private ArrayList<Rect> mergeRects(ArrayList<Rect> rects) {
		if((rects == null) || (rects.size() == 0)) {
			return rects;
		}
		ArrayList<Rect> ret = new ArrayList<Rect>();
		Rect lastRect = null;
		for(final Rect rect : rects) {
			if(lastRect == null) {
				lastRect = new Rect(rect);
				ret.add(lastRect);
			} else if(canMerge(lastRect, rect)) {
				mergeY2X(lastRect, rect);
			} else {
				lastRect = new Rect(rect);
				ret.add(lastRect);
			}
		}
		return ret;
	}
	
	private boolean canMerge(final Rect x, final Rect y) {
		if((x.bottom >= y.top) && (x.left == y.left)
				&& (x.right == y.right)) {
			return true;
		}
		return false;
	}
	
	private boolean mergeY2X(Rect x, final Rect y) {
		x.bottom = y.bottom;
		return true;
	}
	
	/**
	 * Selection needs an established layout, non-empty text and no more laid-out characters than
	 * text characters, so that every layout index is valid in mContent.
	 */
	private boolean checkState() {
		if(!mLayoutHolder.checkState()) {
			ReaderLog.e(tag, "mapping not established.");
			return false;
		}
		if(isEmptyContent()) {
			return false;
		}
		int charsCount = mLayoutHolder.getCharInfoList().size();
		if(charsCount > mContent.length()) {
			return false;
		}
		return true;
	}
	
	private boolean isEmptyContent() {
		return (mContent == null) || (mContent.length() == 0);
	}
	
	private boolean isTextIndexInRange(int index) {
		return (index >= 0) && (index < mContent.length()); 
	}
	
	// returned range.to is the index of char after the last hit one.
	private Range getHitChars(Range searchRange, int hitCharIndex) {
		TextSelectionDecider decider =
			new TextSelectionDecider();
		Range hitRange = decider.getHitRangeWithOption(
				mContent, searchRange, hitCharIndex, null);
		return hitRange;
	}
	
	/**
	 * A single-line range yields one rectangle; a range over several lines gets one rectangle per
	 * line from the holder, all in content coordinates.
	 */
	private ArrayList<Rect> selecteRectsByTextRange(final Range textIndexRange, 
			final int topLine, final int bottomLine) {
		ArrayList<Rect> ret = new ArrayList<Rect>();
		if(topLine == bottomLine) {
			Rect rect = mLayoutHolder.calRectsForSingleLine(textIndexRange, topLine);
			ret.add(rect);
		} else {
			mLayoutHolder.calRectsForMulLines(
					textIndexRange, topLine, bottomLine, ret);
		}
		return ret;
	}
	
	/**
	 * Shifts the rectangles in place from content coordinates to view coordinates.
	 */
	private void moveRects(final List<Rect> rects) {
		for(final Rect rect : rects) {
			addMargins(rect);
		}
	}
	
	private void addMargins(Point pt) {
		pt.x += mLeftMargin;
		pt.y += mTopMargin;
	}
	
	private void stripMargins(Point pt) {
		pt.x -= mLeftMargin;
		pt.y -= mTopMargin;
	}
	
	private void addMargins(Rect rc) {
		rc.left += mLeftMargin;
		rc.right += mLeftMargin;
		rc.top += mTopMargin;
		rc.bottom += mTopMargin;
	}

	private void moveSelectRectsVertically(int moveY) {
		for(int i = 0; i < mRectsOfSelected.size(); ++i) {
			Rect rt = mRectsOfSelected.get(i);
			rt.top += moveY;
			rt.bottom += moveY;
		}
	}
	
	private void moveSelectRectsHorizontally(int moveX) {
		for(int i = 0; i < mRectsOfSelected.size(); ++i) {
			Rect rt = mRectsOfSelected.get(i);
			rt.left += moveX;
			rt.right += moveX;
		}
	}
	
	/**
	 * Keeps only the prefix the layout reports characters for; page text of 5000 characters with
	 * 1800 laid out leaves the first 1800, and a count of zero or less leaves empty text.
	 */
	private void backupPageText(final SimpleBlockLayoutEnumeratorWrapper lineIter,
			final String pageText) {
		int resultCount = (int)lineIter.GetCharCount();
		if(resultCount <= 0) {
			mContent = "";
		} else {
			mContent = pageText.substring(0, resultCount);
		}
	}
	
	/**
	 * Reads the last line's info, so callers must have at least one line; selectAll checks this
	 * first.
	 */
	private int getEndPosOfCharOnCurPage() {
		final int lineCount = mLayoutHolder.getCountOfLines();
		final List<MpLineInfo> lineInformation = mLayoutHolder.getLineInfoList();
		final int lastLineIndex = lineCount - 1;
		final MpLineInfo lastLineInfo = lineInformation.get(lastLineIndex);
		return lastLineInfo.getEndPos();
	}

	/**
	 * Not valid after unselect.
	 * @param rect out
	 */
	public boolean getBoundingBoxOfSelected(Rect rect) {
		if(!haveSelected()) {
			return false;
		}
		rect.top = mRectsOfSelected.get(0).top;
		rect.bottom = mRectsOfSelected.get(mRectsOfSelected.size() - 1).bottom;
        rect.left = mRectsOfSelected.get(0).left;
        rect.right = mRectsOfSelected.get(0).right;
		for(final Rect rc : mRectsOfSelected) {
			if(rc.left < rect.left) {
				rect.left = rc.left;
			}
			
			if(rc.right > rect.right) {
				rect.right = rc.right;
			}
		}
		return true;
	}
	
	// codes below are for magnifier
	private Magnifier mMagnifier = new Magnifier(); // the magnifier
    private Magnifiable mMagnifiable = null; //the magnifiable
    private Magnifiable.ImageInfo mImageInfo = new Magnifiable.ImageInfo(); // re-used image info
    private Point mActivatedPos = new Point(); //re-used a point  
    
	/**
	 * The magnifier takes a background image only while it has none, so a later magnifiable does
	 * not replace it.
	 */
	public void setMagnifiable(final Magnifiable magnifiable) {
		mMagnifiable = magnifiable;
		if (magnifiable != null) {
			if (!mMagnifier.haveBackgroundImage())
			{
				mMagnifier.setBackgroundImage(magnifiable.getBackgroundImage());
			}
		}
	}
	
    public boolean haveMagnifiable() {
        return mMagnifiable != null;
    }
    
    public boolean haveMagnifier() {
        return mMagnifier != null;
    }
    
    protected void drawMagnified(Canvas canvas) {
        if ((mMagnifier != null) && prepareMagnifierData()) {
        	mMagnifier.onDraw(canvas);
        }
    }
    
    /**
     * Each gate must pass for the magnifier to draw in this frame: a magnifiable, a selection, an
     * activated handle, image data the magnifier accepts, and a centre position.
     */
    private boolean prepareMagnifierData() {
        if (mMagnifiable == null || mMagnifier == null)   {
            return false;
        }
        
		if (!haveSelected()) {
			return false;
		}
        
        int handle = getActivatedHandle();
        if (handle != FRONT_HANDLER && handle != TAIL_HANDLER) {
            return false;
        }
        
        if (!mMagnifiable.getImageInfo(mImageInfo)) { 
            return false;
        }
        
	    if (!mMagnifier.setSourceImageData(mImageInfo.buffer, mImageInfo.width, mImageInfo.height)) {
	        return false;
	    }
        
        if (!getCenterPosOfMagnifiedArea(handle, mActivatedPos)) {
            return false;
        }
        return mMagnifier.prepareData(mActivatedPos.x, mActivatedPos.y, true);
    }
    
	/**
	 * The centre is the handle's x and the vertical middle of its top and bottom, minus the
	 * client-to-image offset; x 200, top 100, bottom 140 and offset (10, 30) give (190, 90). It is
	 * used as is when both coordinate systems match, and otherwise converted by docToClient.
	 */
	private boolean getCenterPosOfMagnifiedArea(int handleIdx, Point pt) {
		Handle handle = handleIdx == 0 ? mFrontHandle : mTailHandle;
		if (handle  == null) {
			return false;
		}
		Offset dest = new Offset();
		mMagnifiable.getOffsetFromClientToImage(dest);
		
		int x = handle.getX();
        x -= dest.x;
        int dy = handle.getTop() + handle.getBottom();
		int y = (dy >> 1);
		y -= dest.y;
		
        if (mMagnifiable.haveSameCoordsSystems())
        {
        	pt.x = x;
        	pt.y = y; 
        	return true;
        }
        return mMagnifiable.docToClient(x, y, pt);
	}

	public Magnifier getMagnifier() {
		return mMagnifier;
	}
	
	public void setMagnifierVisible(boolean visible) {
		mIsMagnifierVisible = visible;
	}
	
	public boolean isMagnifierVisible() {
	    return mIsMagnifierVisible;
	}
	
	/**
	 * Places the handle on the left edge of a rectangle, then finds its character by hit-testing
	 * one pixel right of that edge at the vertical middle, in content coordinates.
	 */
	static class FrontHandle extends Handle {
		@Override
		public boolean setHandlePosition(
				final Rect rect, boolean marginsAccounted, ContentSelector parent) {
			super.setHandlePosition(rect, marginsAccounted, parent);
			
			if(marginsAccounted) {
				this.x = rect.left;
				this.top = rect.top;
				this.bottom = rect.bottom;
			} else {
				this.x = rect.left + leftMargin;
				this.top = rect.top + topMargin;
				this.bottom = rect.bottom + topMargin;
			}
			
			// XXX: magic number x + 1
			int posX = x + 1 - leftMargin;
			int posY = this.getVerMid() - topMargin;
			return this.setCharPosInfo(posX, posY, parent);
		}
		
		/**
		 * Places the handle at the start of the character plus the left margin, then derives the
		 * position twice, by hit test and directly from the index; it returns true only when both
		 * agree and are valid.
		 */
		@Override
		public boolean setHandlePosition(int charIndex, int lineIndex,
				ContentSelector parent) {
			boolean ret = false;
			if(super.setHandlePosition(charIndex, lineIndex, parent)) {
				this.x = parent.mLayoutHolder.getStartPosOfChar(charIndex);
				if(x != -1) {
					this.x += parent.mLeftMargin;
					int posX = this.x + 1 - leftMargin;
					int posY = this.getVerMid() - topMargin;
					
					setCharPosInfo(posX, posY, parent);
					PositionInfo tmpInfo = new PositionInfo(posInfo);
					setCharPosInfo(charIndex, parent);
					if(!tmpInfo.equals(posInfo)) {
						ReaderLog.e(tag, "program error in setHandlePosition");
						ret = false;
					} else {
						ret = posInfo.isValid();
					}
				}
			}
			return ret;
		}
		
		@Override
		public void draw(Canvas canvas, Rect screenRect) {
			if(!isValid()) {
				return;
			}
			drawFrontHandle(canvas, null, screenRect);
		}
	}
	
	/**
	 * Mirror of the front handle: it uses the rectangle's right edge and probes one pixel left of
	 * it.
	 */
	static class TailHandle extends Handle {
		@Override
		public boolean setHandlePosition(
				final Rect rect, boolean marginsAccounted, ContentSelector parent) {
			super.setHandlePosition(rect, marginsAccounted, parent);
			
			if(marginsAccounted) {
				this.x = rect.right;
				this.top = rect.top;
				this.bottom = rect.bottom;
			} else {
				this.x = rect.right + leftMargin;
				this.top = rect.top + topMargin;
				this.bottom = rect.bottom + topMargin;
			}
			
			// XXX: magic number x - 1
			return setCharPosInfo(new Point(x - 1 - leftMargin, this.getVerMid() - topMargin), parent);
		}
		
		@Override
		public boolean setHandlePosition(int charIndex, int lineIndex,
				ContentSelector parent) {
			boolean ret = false;
			if(super.setHandlePosition(charIndex, lineIndex, parent)) {
				// Here a right position of 0 counts as failure, where the front handle uses -1.
				this.x = parent.mLayoutHolder.getRightPosOfChar(charIndex);
				if(x != 0) {
					this.x += parent.mLeftMargin;
					final int posX = this.x - 1 - leftMargin;
					final int posY = this.getVerMid() - topMargin;
					setCharPosInfo(posX, posY, parent);
					PositionInfo tmpInfo = new PositionInfo(posInfo);
					setCharPosInfo(charIndex, parent);
					if(!tmpInfo.equals(posInfo)) {
						ReaderLog.e(tag, "program error ---------");
						ret = false;
					} else {
						ret = posInfo.isValid();
					}
				}
			}
			return ret;
		}
		
		@Override
		public void draw(Canvas canvas, Rect screenRect) {
			if(!isValid()) {
				return;
			}
			drawTailHandle(canvas, null, screenRect);
		}
		
	}
	
	/**
	 * Holds the margins in force when the handle was last placed, so the getters that take false
	 * can strip them again; x, top and bottom include margins.
	 */
	static abstract class Handle extends SelectionHandle {
		// the value of the margins of the view.
		int leftMargin = 0;
		int topMargin = 0;
		
		// the refPosition in ContentRect mode.
		PositionInfo posInfo = new PositionInfo();

		// return true if the handle is set to a valid position.
		// otherwise, the position will not be changed. 
		public boolean setHandlePosition(
				final Rect rect, boolean marginsAccounted, ContentSelector parent) {
			leftMargin = parent.mLeftMargin;
			topMargin = parent.mTopMargin;
			return true;
		}
		
		/**
		 * Checks both indices and sets top and bottom from the line's extent plus the top margin;
		 * x is left for the subclass to set.
		 */
		public boolean setHandlePosition(int charIndex, int lineIndex,
				ContentSelector parent) {
			leftMargin = parent.mLeftMargin;
			topMargin = parent.mTopMargin;

			if(!parent.mLayoutHolder.isCharIndexInRange(charIndex)) {
				ReaderLog.e(tag, "char index not in range!");
				return false;
			}
			if(!parent.mLayoutHolder.isLineIndexInRange(lineIndex)) {
				ReaderLog.e(tag, "char is in range , but line index is not in range?");
				return false;
			}
			top = parent.mLayoutHolder.getTopOfLine(lineIndex);
			bottom = parent.mLayoutHolder.getBottomOfLine(lineIndex);
			top += parent.mTopMargin;
			bottom += parent.mTopMargin;
			return true;
		}
		
		public PositionInfo getCharPosInfo() {
			return posInfo;
		}
		
		/**
		 * Plain green line used only when a subclass does not draw its own handle.
		 */
		public void draw(Canvas canvas, Rect screenRect) {
			// overridden by the concrete handles.
			if(isValid()) {
				Paint paint = new Paint();
				paint.setColor(Color.GREEN);
				canvas.drawLine(x, top, x, bottom, paint);
			}
		}
		
		/**
		 * Pads the handle line by 60 pixels on every side; x 100, top 200, bottom 230 give (40,
		 * 140, 160, 290).
		 */
		@Override
		public Rect getBoundingBox() {
			Rect ret = new Rect();
			final int factor = 60;
			ret.left = x - factor;
			ret.right = x + factor;
			ret.top = top - factor;
			ret.bottom = bottom + factor;
			return ret;
		}

		public Point getTop(boolean withMargin) {
			return withMargin ? new Point(x, this.top)
				: new Point(x - leftMargin, top - topMargin);
		}
		
		public Point getBottom(boolean withMargin) {
			return withMargin ? new Point(x, this.bottom)
				: new Point(x - leftMargin, bottom - topMargin);
		}
		
		public Point getMiddle(boolean withMargin) {
			int mid = ((top + bottom) >> 1);
			return withMargin ? new Point(x, mid)
				: new Point(x - leftMargin, mid - topMargin);
		}
		
		protected int getVerMid() {
			return ((top + bottom) >> 1);
		}
		
		/**
		 * posInfo is handed to the holder's character hit test; only a returned index of -1 counts
		 * as failure.
		 */
		protected boolean setCharPosInfo(Point pt, ContentSelector parent) {
			int charIndex = parent.mLayoutHolder.hitCharTest(pt, posInfo);
			if(charIndex == -1) {
				return false;
			}
			return true;
		}
		
		protected boolean setCharPosInfo(int x, int y, ContentSelector parent) {
			return setCharPosInfo(new Point(x, y), parent);
		}
		
		
		/**
		 * Sets the position straight from an index; it counts as valid only when the holder finds
		 * a line containing that character.
		 */
		protected boolean setCharPosInfo(int charIndex, ContentSelector parent) {
			posInfo.lineIndex = parent.mLayoutHolder.getLineContainingChar(charIndex);
			posInfo.charIndex = charIndex;
			return posInfo.lineIndex != -1;
		}		
	}
}
