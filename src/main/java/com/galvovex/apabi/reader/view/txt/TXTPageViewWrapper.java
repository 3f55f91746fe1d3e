/*
 * Adapts a `TXTPageView` to the `PageViewWrapper` interface, mostly by forwarding calls. Positions
 * are snapshots of the view's start and current offsets. Flipping forward moves both of the view's
 * offsets to a page's current (end) offset. Flipping back moves both to a page's start offset, so
 * the next `prepare*PageData` call lays out from there.
 */
package com.galvovex.apabi.reader.view.txt;

import com.galvovex.apabi.reader.view.PageViewWrapper;
import com.galvovex.apabi.reader.view.common.PagePosInfo;

/**
 * Wrapper of TXTPageView for PageViewWrapper.
 */
public class TXTPageViewWrapper implements PageViewWrapper {

	private TXTPageView mPageView = null;

	/**
	 * constructor of TXTPageViewWrapper.
	 * 
	 * @param txtPageView
	 *            The TXTPageView to be wrapped by this object.
	 */
	public TXTPageViewWrapper(TXTPageView txtPageView) {

		mPageView = txtPageView;
	}

	@Override
	public void flushForRender() {
		mPageView.flushContentSelector();
	}

	@Override
	public DrawingResult getDrawingResult() {
		return mPageView.getDrawingResult();
	}

	@Override
	public TXTPagePosInfo getEndPosInfo() {
		return getPosInfo();
	}

	@Override
	public TXTPagePosInfo getStartPosInfo() {
		return getPosInfo();
	}

	/**
	 * Start and end position info are the same snapshot, a new object per call, so later view
	 * changes do not alter a position already handed out.
	 */
	private TXTPagePosInfo getPosInfo() {
		TXTPagePosInfo ret = new TXTPagePosInfo();
		ret.startOffset = mPageView.getStartOffset();
		ret.currentOffset = mPageView.getCurrentOffset();
		return ret;
	}

	@Override
	public boolean isBegin() {
		return mPageView.isBeginReached();
	}

	@Override
	public boolean isEnd() {
		return mPageView.isEndReached();
	}

	@Override
	public boolean prepareNextPageData() {
		return mPageView.prepareNextPageData();
	}

	@Override
	public boolean preparePrevPageData() {
		return mPageView.preparePrevPageData();
	}

	@Override
	public boolean setDrawingResult(DrawingResult drawingResult) {
		return mPageView.setDrawingResult(drawingResult);
	}

	@Override
	public void setPosForFlipNext(PagePosInfo pos) {
		// The cast throws `ClassCastException` if the position came from another document format.
		TXTPagePosInfo txtPosInfo = (TXTPagePosInfo) pos;
		mPageView.setStartOffset(txtPosInfo.currentOffset);
		mPageView.setCurrentOffset(txtPosInfo.currentOffset);
	}

	@Override
	public void setPosForFlipNext(PageViewWrapper curStateHolder) {
		// Takes the other page's end, so this view begins exactly where that page stopped.
		TXTPagePosInfo txtPosInfo = (TXTPagePosInfo) curStateHolder
				.getEndPosInfo();
		mPageView.setStartOffset(txtPosInfo.currentOffset);
		mPageView.setCurrentOffset(txtPosInfo.currentOffset);
	}

	@Override
	public void setPosForFlipPrev(PagePosInfo pos) {
		TXTPagePosInfo txtPosInfo = (TXTPagePosInfo) pos;
		mPageView.setStartOffset(txtPosInfo.startOffset);
		mPageView.setCurrentOffset(txtPosInfo.startOffset);
	}

	@Override
	public void setPosForFlipPrev(PageViewWrapper curStateHolder) {
		// Takes the other page's start; both offsets are set to it before the previous page is
		// prepared.
		TXTPagePosInfo txtPosInfo = (TXTPagePosInfo) curStateHolder
				.getStartPosInfo();
		mPageView.setStartOffset(txtPosInfo.startOffset);
		mPageView.setCurrentOffset(txtPosInfo.startOffset);
	}

}
