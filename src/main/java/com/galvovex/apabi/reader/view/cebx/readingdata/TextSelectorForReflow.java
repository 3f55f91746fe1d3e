/*
 * Selects text on a reflowed page through element indices of the ReflowCalculator's layout. Every
 * way of selecting reduces to a range from..to handed to select. select asks the calculator for
 * the text and rects and, on success, records the two ends. getFrontReflowPos and getTailReflowPos
 * later turn those ends into paragraph and element positions.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.reader.common.TextBroker;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.SelectedInfo;
import com.galvovex.cebxkit.CxFlowPosition;

/**
 * Text selection on a reflowed CEBX page, over the element layout that the page's
 * ReflowCalculator holds.
 */
public class TextSelectorForReflow extends TextSelector {
	// TextBroker's type of an East Asian character, which is a word of its own
	private static final int CHAR_TYPE_SINGLE = 2;

	private ReflowCalculator mCalculator = null;
	private TextBroker mBroker = new TextBroker();
	// layout indices of the first and the last selected element
	private int mFrontIndex = -1;
	private int mTailIndex = -1;

	public TextSelectorForReflow(PageView view) {
		super(view);
	}

	/**
	 * Binds the selector to the calculator of the page shown; the old selection is dropped.
	 */
	public void setCalculator(ReflowCalculator calculator) {
		clearSelected();
		mCalculator = calculator;
	}

	@Override
	public boolean isReadyForSelection() {
		// Both a calculator and its readiness are needed, since the selection methods use
		// mCalculator without further checks.
		return mCalculator != null && mCalculator.isReady();
	}

	/**
	 * The run of characters of one type, within one paragraph, around the element on the row
	 * touched.
	 */
	@Override
	protected SelectedInfo selectWordAt(FloatPoint pt, boolean refreshDataIfNec) {
		int hit = mCalculator.hitElem(pt.x, pt.y, true);
		if (hit == -1) {
			return null;
		}
		int from = hit;
		int to = hit;
		int type = mBroker.getCharType(mCalculator.getElemChar(hit));
		if (type != CHAR_TYPE_SINGLE) {
			// Growing stops at a character of another type or in another paragraph than the
			// touched one. Example: in "ab cd", if the space has another type than the letters, a
			// touch on c at index 3 cannot pass index 2 and grows right to d, giving select(3, 4).
			while (from > 0 && isInWord(from - 1, hit, type)) {
				--from;
			}
			while (to < mCalculator.getElemCount() - 1 && isInWord(to + 1, hit, type)) {
				++to;
			}
		}
		return select(from, to);
	}

	@Override
	protected SelectedInfo selectWholePage(boolean refreshDataIfNec) {
		return select(0, mCalculator.getElemCount() - 1);
	}

	@Override
	protected SelectedInfo selectBetween(FloatPoint fixedEnd, FloatPoint movingEnd) {
		int a = mCalculator.hitElem(fixedEnd.x, fixedEnd.y, false);
		int b = mCalculator.hitElem(movingEnd.x, movingEnd.y, false);
		// Taking min and max makes the range the same whichever end is the fixed one.
		return select(Math.min(a, b), Math.max(a, b));
	}

	public boolean getFrontReflowPos(CxFlowPosition dest) {
		return getReflowPos(mFrontIndex, dest);
	}

	public boolean getTailReflowPos(CxFlowPosition dest) {
		return getReflowPos(mTailIndex, dest);
	}

	private boolean getReflowPos(int index, CxFlowPosition dest) {
		if (!haveSelected()) {
			return false;
		}
		CxFlowPosition pos = mCalculator.getElemPos(index);
		dest.paraIndex = pos.paraIndex;
		dest.elemIndex = pos.elemIndex;
		return true;
	}

	private SelectedInfo select(int from, int to) {
		SelectedInfo info = mCalculator.getSelectedInfo(from, to);
		// A failed selection leaves the previous front and tail indices in place.
		if (info != null) {
			mFrontIndex = from;
			mTailIndex = to;
		}
		return info;
	}

	private boolean isInWord(int index, int hit, int type) {
		return mBroker.getCharType(mCalculator.getElemChar(index)) == type
				&& mCalculator.getElemPos(index).paraIndex == mCalculator.getElemPos(hit).paraIndex;
	}
}
