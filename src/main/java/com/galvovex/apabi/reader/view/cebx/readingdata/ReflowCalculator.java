/*
 * Turns flow ranges into rectangles and text through the structure document, and caches one page's
 * element layout for hit tests. setPageRange must be called before hit tests. It drops the cache,
 * which loadLayout rebuilds on the first call to getElemCount, hitElem or getSelectedInfo.
 * getElemPos and getElemChar read the cache directly, so an index is valid only below what
 * getElemCount last returned. The three cache lists run in parallel: entry i of each describes the
 * same element.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import com.galvovex.apabi.reader.view.cebx.RenderInfo;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.SelectedInfo;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.cebxkit.CxFlowRenderResult;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;
import java.util.List;

/**
 * Rectangles and text of flow ranges on the reflow page rendered last, in logic (page box)
 * coordinates. Ranges are half open: the end position is the first element not taken. For hit
 * tests it also holds the layout of one page: each rendered element with its position, its box
 * and its character, in reading order, read from the kit on first use.
 */
public class ReflowCalculator {
	// the walk over a page stops after this many paragraphs in a row without elements
	private static final int MAX_EMPTY_PARAGRAPHS = 64;

	private CEBXStructureDocWrapper mStructureDoc = null;
	private CxFlowRenderResult mPageRange = null;

	/**
	 * Null means not loaded; the three lists are always replaced together.
	 */
	private ArrayList<CxFlowPosition> mElemPositions = null;
	private ArrayList<CommonRect> mElemRects = null;
	private StringBuilder mElemChars = null;

	public ReflowCalculator(CEBXStructureDocWrapper structureDoc) {
		mStructureDoc = structureDoc;
	}

	public boolean isReady() {
		// Depends on a shared render state, not on this calculator's own page range.
		return mStructureDoc != null && RenderInfo.getInstance().isRendered();
	}

	/**
	 * The rectangles of [start, end), those of one row joined into one; null when the kit gives
	 * none.
	 */
	public ArrayList<CommonRect> getCapsulatedTextRects(CxFlowPosition start, CxFlowPosition end) {
		return capsulate(mStructureDoc.GetElemRects(start, end, -1));
	}

	public String getTextContent(CxFlowPosition start, CxFlowPosition end) {
		return mStructureDoc.GetTextContent(start, end);
	}

	/**
	 * Sets the page whose layout hit tests use.
	 */
	public void setPageRange(CxFlowRenderResult pageRange) {
		mPageRange = pageRange;
		mElemPositions = null;
	}

	public int getElemCount() {
		return loadLayout() ? mElemPositions.size() : 0;
	}

	public CxFlowPosition getElemPos(int index) {
		return mElemPositions.get(index);
	}

	public char getElemChar(int index) {
		return mElemChars.charAt(index);
	}

	/**
	 * The element nearest to (x, y): rows are weighed first, then the distance along the row.
	 * With onRowOnly, only elements whose row spans y are taken. Returns -1 when none is.
	 */
	public int hitElem(float x, float y, boolean onRowOnly) {
		// Ties keep the earlier element, the first in reading order. With a point at (50, 105),
		// element A (x 10-20, y 100-120) has dy 0 and dx 30, and element B (x 48-52, y 130-150)
		// has dy 25 and dx 0. A wins, because its row holds the point.
		if (!loadLayout()) {
			return -1;
		}
		int ret = -1;
		float nearestDy = Float.MAX_VALUE;
		float nearestDx = Float.MAX_VALUE;
		for (int i = 0, n = mElemRects.size(); i < n; ++i) {
			CommonRect r = mElemRects.get(i);
			float dy = getDistance(y, r.top, r.bottom);
			float dx = getDistance(x, r.left, r.right);
			if (onRowOnly && dy > 0) {
				continue;
			}
			if (dy < nearestDy || (dy == nearestDy && dx < nearestDx)) {
				nearestDy = dy;
				nearestDx = dx;
				ret = i;
			}
		}
		return ret;
	}

	/**
	 * The text and row rectangles of the elements from one index to another, both taken.
	 */
	public SelectedInfo getSelectedInfo(int from, int to) {
		// Indices that are out of range or reversed return null rather than throwing.
		if (!loadLayout() || from < 0 || to >= mElemPositions.size() || from > to) {
			return null;
		}
		SelectedInfo info = new SelectedInfo();
		info.setRects(capsulate(mElemRects.subList(from, to + 1)));
		CxFlowPosition last = mElemPositions.get(to);
		// The text end is one element past to, since text ranges are half open: elements at (2,7)
		// to (2,9) read the text (2,7)-(2,10).
		info.text = getTextContent(mElemPositions.get(from),
				new CxFlowPosition(last.paraIndex, last.elemIndex + 1));
		return info;
	}

	/**
	 * Walks the page one element after another: an element past the end of its paragraph has
	 * neither box nor text, and the walk goes on at the next paragraph.
	 */
	private boolean loadLayout() {
		if (mElemPositions != null) {
			return true;
		}
		// The cache stays null here, so a later setPageRange can still load.
		if (mPageRange == null || mStructureDoc == null) {
			return false;
		}
		ArrayList<CxFlowPosition> positions = new ArrayList<CxFlowPosition>();
		ArrayList<CommonRect> rects = new ArrayList<CommonRect>();
		StringBuilder chars = new StringBuilder();

		CxFlowPosition end = mPageRange.posend;
		// A new object; the walk only ever replaces pos and never changes the render result.
		CxFlowPosition pos = new CxFlowPosition(mPageRange.posstart.paraIndex, mPageRange.posstart.elemIndex);
		int emptyParagraphs = 0;
		// The walk stops at the range end, or after 64 paragraphs in a row whose first element
		// shows neither box nor text.
		while (CxFlowPosition.isBefore(pos, end) && emptyParagraphs < MAX_EMPTY_PARAGRAPHS) {
			CxFlowPosition next = new CxFlowPosition(pos.paraIndex, pos.elemIndex + 1);
			ArrayList<CommonRect> elemRects = mStructureDoc.GetElemRects(pos, next, -1);
			String text = mStructureDoc.GetTextContent(pos, next);
			boolean haveBox = elemRects != null && !elemRects.isEmpty();
			// Neither box nor text means past the paragraph's end. The empty count goes up only
			// when element 0 is empty too, that is, when the whole paragraph is empty.
			if (!haveBox && (text == null || text.length() == 0)) {
				if (pos.elemIndex == 0) {
					++emptyParagraphs;
				}
				pos = new CxFlowPosition(pos.paraIndex + 1, 0);
				continue;
			}
			emptyParagraphs = 0;
			// Elements with text but no box move the walk on but are not recorded, so indices
			// cover only drawn elements.
			if (haveBox) {
				positions.add(pos);
				rects.add(ReadingDataUIMgr.getBoundingRect(elemRects));
				// A drawn element without text stands as a space, which keeps one character per
				// recorded element.
				chars.append(text == null || text.length() == 0 ? ' ' : text.charAt(0));
			}
			pos = next;
		}

		mElemPositions = positions;
		mElemRects = rects;
		mElemChars = chars;
		return true;
	}

	/**
	 * How far v lies outside [from, to]; 0 inside.
	 */
	private static float getDistance(float v, float from, float to) {
		return v < from ? from - v : (v > to ? v - to : 0);
	}

	/**
	 * Joins rectangles that follow each other on one row; the list given is not changed.
	 */
	private static ArrayList<CommonRect> capsulate(List<CommonRect> rects) {
		if (rects == null) {
			return null;
		}
		ArrayList<CommonRect> ret = new ArrayList<CommonRect>();
		CommonRect row = null;
		for (CommonRect r : rects) {
			// Each rect is compared with the row being built, not with the previous rect, so a row
			// grows as long as rects keep overlapping it.
			if (row != null && isOnSameRow(row, r)) {
				row.left = Math.min(row.left, r.left);
				row.top = Math.min(row.top, r.top);
				row.right = Math.max(row.right, r.right);
				row.bottom = Math.max(row.bottom, r.bottom);
			} else {
				// A copy, so widening the row never changes the input rects.
				row = new CommonRect(r);
				ret.add(row);
			}
		}
		return ret;
	}

	/**
	 * Two rectangles are on one row when they overlap by more than half the smaller height.
	 */
	private static boolean isOnSameRow(CommonRect a, CommonRect b) {
		float overlap = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
		// With a at y 0-20 and b at y 8-28, the overlap is 12, more than 10, so they share a row.
		// With b at y 12-32 the overlap is 8, so they do not.
		return overlap > Math.min(a.bottom - a.top, b.bottom - b.top) / 2;
	}
}
