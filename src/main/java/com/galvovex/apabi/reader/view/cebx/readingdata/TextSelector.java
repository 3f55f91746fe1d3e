/*
 * Keeps one text selection and its two handles in logic coordinates; subclasses supply the layout
 * lookups selectWordAt, selectWholePage and selectBetween. A selection starts with hitWords or
 * selectAll. hitHandle then records what a touch took, and moveHandle reselects from the other end
 * to the finger. Every change goes through setSelected, which also places the handles and the
 * front and tail points. clearSelected resets the selection, the handles and the hit state
 * together.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.reader.common.HitStatus;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.Handle;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.SelectedInfo;
import com.galvovex.commondef.CommonRect;

/**
 * Text selection on a CEBX page: a word chosen by a long press, or the whole page, then widened
 * or narrowed by dragging either of its two handles. Points are in logic coordinates; the
 * subclasses work out the text and its rectangles, this class keeps the selection, the handles
 * and what the last touch hit.
 */
public abstract class TextSelector {
	// part of a rectangle's height by which an end point sits inside the first or last character
	private static final float INSET_RATIO = 0.25f;

	/**
	 * Passed to the handles so they can measure touches against their bars.
	 */
	protected PageView mView = null;

	private SelectedInfo mSelectedInfo = null;
	private Handle mFrontHandle = new Handle(true);
	private Handle mTailHandle = new Handle(false);
	/**
	 * What the last recorded touch took; moveHandle works only after a handle hit.
	 */
	private HitStatus mHitState = HitStatus.eNothing;
	// points on the first and on the last selected character
	private FloatPoint mFrontPos = new FloatPoint();
	private FloatPoint mTailPos = new FloatPoint();

	protected TextSelector(PageView view) {
		mView = view;
	}

	public abstract boolean isReadyForSelection();

	/**
	 * The word at pt, or null.
	 */
	protected abstract SelectedInfo selectWordAt(FloatPoint pt, boolean refreshDataIfNec);

	/**
	 * All the text of the page, or null.
	 */
	protected abstract SelectedInfo selectWholePage(boolean refreshDataIfNec);

	/**
	 * The text from one point to the other, whichever comes first in reading order, or null.
	 */
	protected abstract SelectedInfo selectBetween(FloatPoint fixedEnd, FloatPoint movingEnd);

	/**
	 * Selects the word at pt; a miss leaves nothing selected.
	 */
	public boolean hitWords(FloatPoint pt, boolean refreshDataIfNec) {
		// Cleared before the readiness check, so a call while not ready also drops any old
		// selection.
		clearSelected();
		return isReadyForSelection() && setSelected(selectWordAt(pt, refreshDataIfNec));
	}

	public boolean selectAll(boolean refreshDataIfNec) {
		clearSelected();
		return isReadyForSelection() && setSelected(selectWholePage(refreshDataIfNec));
	}

	/**
	 * Moves the handle the last touch took to pt; the other end stays. When the drag crosses the
	 * other end, the dragged handle becomes the other one. Returns false, keeping the selection,
	 * when nothing is dragged or nothing lies between the ends.
	 */
	public boolean moveHandle(FloatPoint pt) {
		if (!haveSelected() || !mHitState.isSideHit()) {
			return false;
		}
		// Copied because setSelected overwrites mFrontPos and mTailPos in place during the
		// reselection.
		FloatPoint src = mHitState == HitStatus.eFrontHandle ? mTailPos : mFrontPos;
		FloatPoint fixedEnd = new FloatPoint(src.x, src.y);
		if (!setSelected(selectBetween(fixedEnd, pt))) {
			return false;
		}
		// Whichever new end is nearer the fixed point is taken as fixed, so the other is dragged.
		// Dragging the tail above the front flips the state to eFrontHandle.
		mHitState = getSquareDist(fixedEnd, mFrontPos) <= getSquareDist(fixedEnd, mTailPos)
				? HitStatus.eTailHandle : HitStatus.eFrontHandle;
		return true;
	}

	/**
	 * Tests pt against the handles, then against the selected text, and records the result. A
	 * miss is recorded only when keepStateWhenMissed is false.
	 */
	public HitStatus hitHandle(FloatPoint pt, boolean keepStateWhenMissed) {
		HitStatus status = HitStatus.eNothing;
		if (haveSelected()) {
			boolean frontHit = mFrontHandle.hit(pt, mView);
			boolean tailHit = mTailHandle.hit(pt, mView);
			if (frontHit && tailHit) {
				// both touch boxes take it: the nearer bar wins
				status = mFrontHandle.getSquareDist(pt, mView) <= mTailHandle.getSquareDist(pt, mView)
						? HitStatus.eFrontHandle : HitStatus.eTailHandle;
			} else if (frontHit) {
				status = HitStatus.eFrontHandle;
			} else if (tailHit) {
				status = HitStatus.eTailHandle;
			} else if (isInSelected(pt)) {
				status = HitStatus.eContent;
			}
		}
		// With keepStateWhenMissed true, a touch elsewhere keeps a handle drag going.
		if (status != HitStatus.eNothing || !keepStateWhenMissed) {
			mHitState = status;
		}
		return status;
	}

	public HitStatus getHitState() {
		return mHitState;
	}

	public boolean haveSelected() {
		return mSelectedInfo != null;
	}

	public SelectedInfo getSelectedInfo() {
		return mSelectedInfo;
	}

	public void clearSelected() {
		mSelectedInfo = null;
		mFrontHandle.clear();
		mTailHandle.clear();
		mHitState = HitStatus.eNothing;
	}

	public Handle getFrontHandle() {
		return mFrontHandle;
	}

	public Handle getTailHandle() {
		return mTailHandle;
	}

	/**
	 * A point on the first selected character, in logic coordinates.
	 */
	public FloatPoint getFrontPos() {
		return mFrontPos;
	}

	/**
	 * A point on the last selected character, in logic coordinates.
	 */
	public FloatPoint getTailPos() {
		return mTailPos;
	}

	public void setSelectionAnchor(Bitmap bmp) {
		mFrontHandle.setAnchorBmp(bmp);
		mTailHandle.setAnchorBmp(bmp);
	}

	public boolean isAnchorBmpSet() {
		return mFrontHandle.isAnchorBmpSet();
	}

	/**
	 * The box around the selected text in client coordinates of the view given.
	 */
	public boolean getBoundingBoxOfSelected(Rect dest, PageView viewConverter) {
		if (!haveSelected()) {
			return false;
		}
		Rect bounds = null;
		// setSelected only takes non-empty rect lists, so bounds is never null below.
		for (CommonRect r : mSelectedInfo.rects) {
			Rect clientRect = viewConverter.logicToClient(r);
			if (bounds == null) {
				bounds = new Rect(clientRect);
			} else {
				bounds.union(clientRect);
			}
		}
		dest.set(bounds);
		return true;
	}

	/**
	 * Takes info as the selection when it covers any text, and puts the handles at its first and
	 * last rectangles; otherwise changes nothing and returns false.
	 */
	private boolean setSelected(SelectedInfo info) {
		if (info == null || info.rects == null || info.rects.isEmpty()) {
			return false;
		}
		mSelectedInfo = info;
		CommonRect first = info.rects.get(0);
		CommonRect last = info.rects.get(info.rects.size() - 1);
		// The front handle sits on the left edge of the first rect, the tail handle on the right
		// edge of the last.
		mFrontHandle.set(first.left, first.top, first.bottom);
		mTailHandle.set(last.right, last.top, last.bottom);
		// A rect 20 high and 30 wide gives an inset of min(5, 15) = 5. A rect 20 high and 6 wide
		// gives min(5, 3) = 3, which keeps the point inside the character.
		mFrontPos.x = first.left + getInset(first);
		mFrontPos.y = (first.top + first.bottom) / 2;
		mTailPos.x = last.right - getInset(last);
		mTailPos.y = (last.top + last.bottom) / 2;
		return true;
	}

	private static float getInset(CommonRect r) {
		return Math.min((r.bottom - r.top) * INSET_RATIO, (r.right - r.left) / 2);
	}

	private boolean isInSelected(FloatPoint pt) {
		for (CommonRect r : mSelectedInfo.rects) {
			if (r.contains(pt.x, pt.y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Squared distance keeps the order of distances without a square root.
	 */
	private static float getSquareDist(FloatPoint p1, FloatPoint p2) {
		float dx = p1.x - p2.x;
		float dy = p1.y - p2.y;
		return dx * dx + dy * dy;
	}
}
