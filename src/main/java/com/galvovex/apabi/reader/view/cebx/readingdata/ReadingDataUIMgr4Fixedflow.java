/*
 * Ties a fixed-page view to the shared reading-data logic of ReadingDataUIMgr. It builds a
 * FixedCalculator for the page shown and hands it to the text selector. Drawing, hit tests,
 * bounds, text and rectangle queries all go through that calculator. mPageNo and mCalculator
 * change together: onLayoutChanged sets both, and clearHeldData nulls the calculator, so queries
 * answer null or false until a page is taken again. initialize should run before drawing so that a
 * page turn is noticed. Making a mark from the selection goes through fillRange, which also drops
 * the selection.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.DeleteLine;
import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.domain.readingdata.ReadingDataObjectCreator;
import com.galvovex.apabi.domain.readingdata.UnderLine;
import com.galvovex.apabi.domain.readingdata.basics.RefPos;
import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.FixedTypePageView;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.CEBXFixedView;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.SelectedInfo;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.AnnotationUI;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.SelectionUI;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.UnderlineUI;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXPageWrapper;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.cebxkit.CxGRefElemPos;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

/**
 * Reading data on a fixed CEBX page: selection, highlights, underlines, delete lines and notes of
 * the page shown, in page (logic) coordinates. The marks are read from DataAccessor at each draw
 * and hit test; only the page's calculator is held, and it is rebuilt when the page changes.
 */
public class ReadingDataUIMgr4Fixedflow extends ReadingDataUIMgr {
	/**
	 * Read at every query for its page number, zoom and document; nothing from it is cached except
	 * the page number.
	 */
	private CEBXFixedView mView = null;
	/**
	 * Compared by identity in initialize, so the magnifier is rebound only when a different page
	 * view arrives.
	 */
	private FixedTypePageView mFixedImpl = null;
	/**
	 * Null while no page is taken or the document has no page at mPageNo; every query checks it
	 * first.
	 */
	private FixedCalculator mCalculator = null;
	// the page the calculator belongs to
	private int mPageNo = -1;

	/**
	 * Shares mCalculator: every rebuild or clear is passed on to it, so selection and marks always
	 * use the same page.
	 */
	private TextSelectorForFixedflow mTextSelector = null;
	private NotesUIMgr4Fixedflow mNotesUIMgr = null;
	private AnnotationUI.HighlightUI mHighlightUI = new AnnotationUI.HighlightUI();
	private UnderlineUI mUnderlineUI = new UnderlineUI();
	private AnnotationUI.DeletelineUI mDeletelineUI = new AnnotationUI.DeletelineUI();

	public ReadingDataUIMgr4Fixedflow(Context c, CEBXFixedView view) {
		super(c);
		mView = view;
		mTextSelector = new TextSelectorForFixedflow(view, view);
		mNotesUIMgr = new NotesUIMgr4Fixedflow(view);
		// The selection UI is a field of the base class and draws this selector's selection; the
		// magnifier is added later in initialize, once the page view is known.
		mSelectionUI = new SelectionUI();
		mSelectionUI.initialize(mTextSelector);
		// The three mark drawers call back getRects of this class to turn a mark's range into
		// rectangles on the current page.
		mHighlightUI.setRectsGetter(this);
		mUnderlineUI.setRectsGetter(this);
		mDeletelineUI.setRectsGetter(this);
	}

	/**
	 * Binds to the view and to the page view doing its work (whose image the magnifier shows),
	 * and catches up with a page change.
	 */
	public boolean initialize(CEBXFixedView view, FixedTypePageView fixedImpl) {
		mView = view;
		// Compared by reference, so a repeated call with the same page view leaves the magnifier
		// as it was.
		if (mFixedImpl != fixedImpl) {
			mFixedImpl = fixedImpl;
			mSelectionUI.setMagnifiable(fixedImpl);
		}
		// A page turn since the last call rebuilds the calculator; while no document is loaded
		// nothing is taken and false is returned.
		if (isReady() && isLayoutChanged()) {
			onLayoutChanged();
		}
		return isReady();
	}

	@Override
	public TextSelector getTextSelector() {
		return mTextSelector;
	}

	@Override
	public NotesUIMgr getNotesUIMgr() {
		return mNotesUIMgr;
	}

	@Override
	public boolean isReady() {
		// Ready as soon as the view holds a document, even if the calculator is still missing.
		return mView.getDocWrapper() != null;
	}

	@Override
	protected boolean isLayoutChanged() {
		// mPageNo starts at -1, so the first check reports a change unless the view itself reports
		// page -1.
		return mPageNo != mView.getCurPageNo();
	}

	/**
	 * Drops the selection and the activated mark, and takes the page now shown.
	 */
	@Override
	public void onLayoutChanged() {
		// Clearing first also nulls the calculator, so when GetPage returns null the selector is
		// left without one and every query answers empty.
		clearHeldData();
		mPageNo = mView.getCurPageNo();
		CEBXPageWrapper page = mView.getDocWrapper().GetPage(mPageNo);
		mCalculator = page == null ? null : new FixedCalculator(page);
		mTextSelector.setCalculator(mCalculator);
	}

	@Override
	protected void clearHeldData() {
		clearSelected();
		cancelActivatedState();
		// mPageNo is kept, so isLayoutChanged stays false on this page; after a clear, only a
		// direct onLayoutChanged or a page turn takes the page again.
		mCalculator = null;
		mTextSelector.setCalculator(null);
	}

	/**
	 * Nothing to refresh: marks are read afresh at each draw.
	 */
	@Override
	protected void setDataChanged(int dataType, Object note) {
	}

	@Override
	public float getScale() {
		return mView.getCurScale();
	}

	@Override
	protected void drawReadingDatas(Canvas canvas, PageView viewConverter) {
		// Without a calculator the marks' rectangles cannot be worked out, so nothing is drawn.
		if (mCalculator == null) {
			return;
		}
		DataAccessor accessor = DataAccessor.getInstance();
		// Marks are fetched by page number at every draw, and drawn in this order: highlights,
		// then underlines, then delete lines, then notes, each painting over the ones before.
		mHighlightUI.setHighlights(accessor.getHighlights(mPageNo, false));
		mHighlightUI.draw(canvas, viewConverter);
		mUnderlineUI.setUnderlines(accessor.getUnderlines(mPageNo, false));
		mUnderlineUI.draw(canvas, viewConverter);
		mDeletelineUI.setDeletelines(accessor.getDeletelines(mPageNo, false));
		mDeletelineUI.draw(canvas, viewConverter);

		// The icon is set only while the notes manager asks for one, so the resource is not
		// decoded at every draw.
		if (mNotesUIMgr.isNoteIconNeeded()) {
			mNotesUIMgr.setNoteIcon(mContext.getResources(), R.drawable.reader_reading_mode_note_icon);
		}
		mNotesUIMgr.draw(canvas, viewConverter);
	}

	@Override
	protected Object hitReadingDataObject(int xInClient, int yInClient, PageView viewConverter) {
		if (mCalculator == null) {
			return null;
		}
		DataAccessor accessor = DataAccessor.getInstance();
		// Tested in the reverse of draw order: delete lines, then underlines, then highlights.
		// Where marks overlap, the one painted on top wins. Notes are not tested here.
		Object hit = AnnotationUI.hit(this, accessor.getDeletelines(mPageNo, false), xInClient, yInClient, viewConverter);
		if (hit == null) {
			hit = AnnotationUI.hit(this, accessor.getUnderlines(mPageNo, false), xInClient, yInClient, viewConverter);
		}
		if (hit == null) {
			hit = AnnotationUI.hit(this, accessor.getHighlights(mPageNo, false), xInClient, yInClient, viewConverter);
		}
		return hit;
	}

	@Override
	public Rect getReadingDataBounds(Object readingObject, PageView viewConverter) {
		// A note is a point, so its bounds are an empty rect at its client position; a note mapped
		// to client (30, 60) gives Rect(30, 60, 30, 60).
		if (readingObject instanceof Note) {
			FloatPoint pos = new FloatPoint();
			if (!mNotesUIMgr.getNotePosition((Note) readingObject, pos)) {
				return null;
			}
			Point pt = viewConverter.logicToClient(pos);
			return new Rect(pt.x, pt.y, pt.x, pt.y);
		}
		// Other marks get their bounds from AnnotationUI, which asks getRects of this class.
		return AnnotationUI.getClientBounds(this, readingObject, viewConverter);
	}

	/**
	 * The part of a mark's text on this page.
	 */
	@Override
	public String getReadingDataText(Object curReadingObject) {
		// Note content needs no page layout, so it is returned even without a calculator.
		if (curReadingObject instanceof Note) {
			return ((Note) curReadingObject).getContent();
		}
		if (mCalculator == null) {
			return null;
		}
		if (curReadingObject instanceof Highlight) {
			Highlight highlight = (Highlight) curReadingObject;
			// Passing a null dest asks for the text only; no rectangles are collected.
			return getPartOnPage(highlight.getStartRefPos(), highlight.getEndRefPos(), null, true);
		}
		if (curReadingObject instanceof CommonBaseForUnderLineAndDeleteLine) {
			CommonBaseForUnderLineAndDeleteLine line = (CommonBaseForUnderLineAndDeleteLine) curReadingObject;
			return getPartOnPage(line.getStartRefPos(), line.getEndRefPos(), null, true);
		}
		return null;
	}

	@Override
	public ArrayList<CommonRect> getRects(Highlight highlight, boolean destIsReadOnly) {
		// destIsReadOnly is passed through unchanged to the calculator.
		return getRectsOnPage(highlight.getStartRefPos(), highlight.getEndRefPos(), destIsReadOnly);
	}

	@Override
	public ArrayList<CommonRect> getRects(CommonBaseForUnderLineAndDeleteLine underOrDeleteLine,
			boolean destIsReadOnly) {
		return getRectsOnPage(underOrDeleteLine.getStartRefPos(), underOrDeleteLine.getEndRefPos(), destIsReadOnly);
	}

	@Override
	public boolean fillNotePos(CEBXDocWrapper docWrapper, Note note) {
		return mNotesUIMgr.fillNotePos(mTextSelector, note, null);
	}

	@Override
	public Highlight turnSelectedToHighlight(CEBXDocWrapper docWrapper) {
		Highlight highlight = ReadingDataObjectCreator.getInstance().createHighlight(true);
		// The new mark is created before the selection is checked; when fillRange fails, the mark
		// is dropped and null is returned.
		return fillRange(docWrapper, highlight.getStartRefPos(), highlight.getEndRefPos()) ? highlight : null;
	}

	@Override
	public UnderLine turnSelectedToUnderline(CEBXDocWrapper docWrapper) {
		UnderLine underline = ReadingDataObjectCreator.getInstance().createUnderline(true);
		return fillRange(docWrapper, underline.getStartRefPos(), underline.getEndRefPos()) ? underline : null;
	}

	@Override
	public DeleteLine turnSelectedToDeleteline(CEBXDocWrapper docWrapper) {
		DeleteLine deleteline = ReadingDataObjectCreator.getInstance().createDeleteline(true);
		return fillRange(docWrapper, deleteline.getStartRefPos(), deleteline.getEndRefPos()) ? deleteline : null;
	}

	/**
	 * Anchors the range at the first and the last selected characters, and also in the structure
	 * document when there is one; there the end lies past the last character, as flow ranges are
	 * half open. The selection is dropped once it is taken.
	 */
	private boolean fillRange(CEBXDocWrapper docWrapper, RefPos start, RefPos end) {
		// Without a page calculator or a selection nothing is anchored, and the caller gets null.
		if (mCalculator == null || !mTextSelector.haveSelected()) {
			return false;
		}
		// These points lie inside the first and last selected characters (see TextSelector), so
		// the hit tests below land on those characters rather than between them.
		FloatPoint front = mTextSelector.getFrontPos();
		FloatPoint tail = mTextSelector.getTailPos();
		CxGRefElemPos startPos = new CxGRefElemPos();
		CxGRefElemPos endPos = new CxGRefElemPos();
		// getRefPos fills both the page anchor and the kit element position used below. If the
		// tail misses, start may already be filled, but false is still returned.
		if (!mCalculator.getRefPos(front.x, front.y, start, mPageNo, startPos)
				|| !mCalculator.getRefPos(tail.x, tail.y, end, mPageNo, endPos)) {
			return false;
		}

		CEBXStructureDocWrapper structureDoc = docWrapper.GetStructureDoc();
		// Without a non-empty structure document, only fixed-page anchors are stored.
		if (structureDoc != null && !structureDoc.IsEmpty()) {
			start.fillReflowPos(startPos, structureDoc);
			end.fillReflowPos(endPos, structureDoc);
			if (end.isValidReflowInfo()) {
				CxFlowPosition last = end.getReflowPos();
				// The end moves one element on, so a last character at paragraph 3, element 7
				// gives the flow end (3, 8).
				end.setReflowPos(new CxFlowPosition(last.paraIndex, last.elemIndex + 1));
			}
		}
		// The selection is cleared only on success; on failure it stays.
		clearSelected();
		return true;
	}

	private ArrayList<CommonRect> getRectsOnPage(RefPos start, RefPos end, boolean destIsReadOnly) {
		if (mCalculator == null) {
			return null;
		}
		ArrayList<CommonRect> rects = new ArrayList<CommonRect>();
		getPartOnPage(start, end, rects, destIsReadOnly);
		// An empty list becomes null, so callers treat a mark with no part on this page like no
		// mark at all.
		return rects.isEmpty() ? null : rects;
	}

	/**
	 * Text of the part of [start, end] on this page, its rectangles added to dest when dest is
	 * not null. A range reaching past the page is cut at the page's first or last character.
	 */
	private String getPartOnPage(RefPos start, RefPos end, ArrayList<CommonRect> dest, boolean destIsReadOnly) {
		// The three cases are chosen by comparing page numbers only. The range may start here, end
		// here, or have neither end on this page.
		boolean startsHere = start.pageNum == mPageNo;
		boolean endsHere = end.pageNum == mPageNo;
		if (startsHere) {
			// end is passed as null when the range goes on past this page, which leaves the cut at
			// the page's last character to the calculator.
			return mCalculator.getSurroundedInfo(start, endsHere ? end : null, dest, destIsReadOnly);
		}
		if (endsHere) {
			// The range began on an earlier page, for example a mark from page 4 to page 6 seen on
			// page 6. It is taken from the page's first object up to the end anchor.
			FloatPoint head = new FloatPoint();
			FloatPoint tail = new FloatPoint();
			if (!FixedCalculator.getStartObjPosOnPage(mView.getDocWrapper(), mPageNo, head)
					|| !mCalculator.getPosByGRefInfo(end, tail)) {
				return null;
			}
			SelectedInfo info = mCalculator.getTextContent(head, tail);
			if (dest != null) {
				dest.addAll(info.rects);
			}
			return info.text;
		}
		// Neither end is on this page: for a mark from page 4 to page 6 seen on page 5, all the
		// page's text and rectangles are taken.
		return mCalculator.getTextRectsOfAllPage(dest);
	}
}
