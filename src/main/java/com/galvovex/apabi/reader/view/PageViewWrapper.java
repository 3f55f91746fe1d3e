/*
 * Contract between a page view and the background drawer. The position and begin or end queries
 * tell where the page lies, and the prepare and setPosForFlip methods move it. A DrawingResult can
 * be taken from one view and handed to another.
 */
package com.galvovex.apabi.reader.view;

import com.galvovex.apabi.reader.view.common.PagePosInfo;
import com.galvovex.apabi.reader.view.txt.DrawingResult;

/**
 * A page view as seen by ViewAyncDrawer, which draws the previous or next page ahead of time.
 */
public interface PageViewWrapper
{
	PagePosInfo getStartPosInfo();

	PagePosInfo getEndPosInfo();

	boolean isBegin();

	boolean isEnd();

	boolean prepareNextPageData();

	boolean preparePrevPageData();

	DrawingResult getDrawingResult();

	boolean setDrawingResult(DrawingResult drawingResult);

	void flushForRender();

	void setPosForFlipNext(PagePosInfo pos);

	void setPosForFlipNext(PageViewWrapper curStateHolder);

	void setPosForFlipPrev(PagePosInfo pos);

	void setPosForFlipPrev(PageViewWrapper curStateHolder);
}
