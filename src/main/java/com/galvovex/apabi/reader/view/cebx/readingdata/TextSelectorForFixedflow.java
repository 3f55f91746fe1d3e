/*
 * Selects text on a fixed-layout page by handing each kind of selection to the FixedCalculator
 * given through setCalculator. The FixedflowRender serves only to learn the page's corners. The
 * calculator changes with the page shown, and the old selection is cleared before a new one is
 * bound, so rects of one page never outlive it.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.FixedflowRender;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.SelectedInfo;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

/**
 * Text selection on a fixed CEBX page, worked out by the page's FixedCalculator.
 */
public class TextSelectorForFixedflow extends TextSelector {
	private FixedflowRender mRender = null;
	private FixedCalculator mCalculator = null;

	public TextSelectorForFixedflow(PageView view, FixedflowRender render) {
		super(view);
		mRender = render;
	}

	/**
	 * Binds the selector to the calculator of the page shown; the old selection is dropped.
	 */
	public void setCalculator(FixedCalculator calculator) {
		clearSelected();
		mCalculator = calculator;
	}

	@Override
	public boolean isReadyForSelection() {
		return mCalculator != null;
	}

	@Override
	protected SelectedInfo selectWordAt(FloatPoint pt, boolean refreshDataIfNec) {
		// Needs a calculator set, as isReadyForSelection reports; mCalculator is used here
		// unchecked, and the hit test and the refresh flag are left wholly to it.
		return mCalculator.hitWord(pt, refreshDataIfNec);
	}

	@Override
	protected SelectedInfo selectWholePage(boolean refreshDataIfNec) {
		ArrayList<CommonRect> rects = new ArrayList<CommonRect>();
		// The calculator fills the list passed in and returns the page text; a null text means
		// nothing to select, and any rects gathered are then dropped.
		String text = mCalculator.getTextRectsOfAllPage(rects);
		if (text == null) {
			return null;
		}
		SelectedInfo info = new SelectedInfo();
		info.text = text;
		info.setRects(rects);
		return info;
	}

	/**
	 * A point dragged off the page counts as on its edge.
	 */
	@Override
	protected SelectedInfo selectBetween(FloatPoint fixedEnd, FloatPoint movingEnd) {
		FloatPoint end = new FloatPoint(movingEnd.x, movingEnd.y);
		FloatPoint leftTop = new FloatPoint();
		FloatPoint rightBottom = new FloatPoint();
		// Without both corners the moving end is used as it is. Example: with corners (0,0) and
		// (600,800), a drag to (650,-20) becomes (600,0).
		if (mRender.getLeftTopPoint(leftTop) && mRender.getRightBottomPoint(rightBottom)) {
			end.x = Math.max(leftTop.x, Math.min(rightBottom.x, end.x));
			end.y = Math.max(leftTop.y, Math.min(rightBottom.y, end.y));
		}

		SelectedInfo info = mCalculator.getTextContent(fixedEnd, end);
		// When the ends in this order give no rects, they are tried swapped, so the result does
		// not depend on which end comes first.
		if (info.rects == null || info.rects.isEmpty()) {
			info = mCalculator.getTextContent(end, fixedEnd);
		}
		return info;
	}

	/**
	 * The box of the first row of the selection: the first rectangle and those beside it.
	 */
	public boolean getTopRowBound(CommonRect dest) {
		if (!haveSelected()) {
			return false;
		}
		ArrayList<CommonRect> rects = getSelectedInfo().rects;
		CommonRect first = rects.get(0);
		dest.left = first.left;
		dest.top = first.top;
		dest.right = first.right;
		dest.bottom = first.bottom;
		for (CommonRect r : rects) {
			// Rows are told by vertical overlap with the first rect, not with the growing box:
			// with the first spanning 10 to 30, a rect from 25 to 45 joins and stretches the
			// bottom to 45, while one starting at 30 does not.
			if (r.top < first.bottom && r.bottom > first.top) {
				dest.left = Math.min(dest.left, r.left);
				dest.top = Math.min(dest.top, r.top);
				dest.right = Math.max(dest.right, r.right);
				dest.bottom = Math.max(dest.bottom, r.bottom);
			}
		}
		return true;
	}
}
