/*
 * Ties a reflow view to the shared reading-data logic of ReadingDataUIMgr. It builds a
 * ReflowCalculator for the flow range and zoom of the last render, gives it to the text selector,
 * and answers drawing, hit tests, bounds, text and rectangles in flow positions. mCalculator,
 * mLayoutRange and mLayoutScale are set together in onLayoutChanged and cleared together, so a
 * non-null calculator always comes with a known range. Because the kit answers only for the page
 * it rendered last, initialize must run before drawing; it can render the page again. Marks made
 * from a selection are anchored in flow terms first, and their fixed-page anchors are derived from
 * those.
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
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.CEBXReflowView;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.AnnotationUI;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.SelectionUI;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.UnderlineUI;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.cebxkit.CxFlowRenderResult;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

/**
 * Reading data on a reflowed CEBX page: selection, highlights, underlines, delete lines and notes
 * of the flow range shown, in page box (logic) coordinates. The kit answers for the page it
 * rendered last, so nothing is drawn while another view's page is the last rendered one. The marks
 * are read from DataAccessor at each draw and hit test; the page's calculator is rebuilt when the
 * range or the scale of the render changes.
 */
public class ReadingDataUIMgr4Reflow extends ReadingDataUIMgr {
	private CEBXReflowView mView = null;
	/**
	 * Null until a render result has been read, and nulled by clearHeldData.
	 */
	private ReflowCalculator mCalculator = null;
	// the render the calculator belongs to
	private CxFlowRenderResult mLayoutRange = null;
	/**
	 * The zoom the calculator was built at; a zoom change alone rebuilds it, since the rendered
	 * rectangles change with the zoom.
	 */
	private float mLayoutScale = 0.0f;

	private TextSelectorForReflow mTextSelector = null;
	private NotesUIMgr4Reflow mNotesUIMgr = null;
	private AnnotationUI.HighlightUI mHighlightUI = new AnnotationUI.HighlightUI();
	private UnderlineUI mUnderlineUI = new UnderlineUI();
	private AnnotationUI.DeletelineUI mDeletelineUI = new AnnotationUI.DeletelineUI();

	public ReadingDataUIMgr4Reflow(Context c, CEBXReflowView view) {
		super(c);
		mView = view;
		mTextSelector = new TextSelectorForReflow(view);
		mNotesUIMgr = new NotesUIMgr4Reflow(view);
		mSelectionUI = new SelectionUI();
		// Unlike the fixed manager, the selection UI gets the view here at once.
		mSelectionUI.initialize(mTextSelector, view);
		mHighlightUI.setRectsGetter(this);
		mUnderlineUI.setRectsGetter(this);
		mDeletelineUI.setRectsGetter(this);
	}

	/**
	 * @param renderIfNec render the view's page again when another page was rendered since
	 */
	public boolean initialize(boolean renderIfNec, CEBXReflowView view) {
		mView = view;
		// A render happens only when asked and when there is a document; otherwise a view whose
		// page is not the last render stays not ready, and false is returned.
		if (renderIfNec && mView.getStructureDocWrapper() != null && !mView.isRendered()) {
			mView.render();
		}
		// A new range or zoom of the last render rebuilds the calculator.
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
		// Both are needed: the kit's rectangles would otherwise belong to another view's page.
		return mView.getStructureDocWrapper() != null && mView.isRendered();
	}

	@Override
	protected boolean isLayoutChanged() {
		CxFlowRenderResult range = new CxFlowRenderResult();
		// When no render result can be read, no change is reported, and the held calculator stays.
		if (!mView.getBriefResultOfRender(range)) {
			return false;
		}
		// Only paragraph and element indices are compared. A render of (2,0)-(5,13) followed by
		// the same range at a new zoom still counts as changed.
		return mLayoutRange == null || mLayoutScale != mView.getCurScale()
				|| !isSamePos(mLayoutRange.posstart, range.posstart)
				|| !isSamePos(mLayoutRange.posend, range.posend);
	}

	/**
	 * Drops the selection and the activated mark, and takes the render now shown.
	 */
	@Override
	public void onLayoutChanged() {
		// Cleared first, so if the render result cannot be read the manager stays empty. Its null
		// range then makes the next check report a change.
		clearHeldData();
		CxFlowRenderResult range = new CxFlowRenderResult();
		if (!mView.getBriefResultOfRender(range)) {
			return;
		}
		mLayoutRange = range;
		mLayoutScale = mView.getCurScale();
		// A fresh calculator for each layout; it loads its element layout lazily, on the first hit
		// test.
		mCalculator = new ReflowCalculator(mView.getStructureDocWrapper());
		mCalculator.setPageRange(range);
		mTextSelector.setCalculator(mCalculator);
	}

	@Override
	protected void clearHeldData() {
		clearSelected();
		cancelActivatedState();
		mCalculator = null;
		// Nulling the range makes the next isLayoutChanged report a change, so the next initialize
		// rebuilds.
		mLayoutRange = null;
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
		// mLayoutRange is non-null whenever mCalculator is, because onLayoutChanged sets both.
		if (mCalculator == null) {
			return;
		}
		DataAccessor accessor = DataAccessor.getInstance();
		CxFlowPosition start = mLayoutRange.posstart;
		CxFlowPosition end = mLayoutRange.posend;
		// Marks are looked up by the rendered flow range, not by a page number. They are drawn
		// highlights first, then underlines, delete lines and notes.
		mHighlightUI.setHighlights(accessor.getHighlights(start, end, true));
		mHighlightUI.draw(canvas, viewConverter);
		mUnderlineUI.setUnderlines(accessor.getUnderlines(start, end, true));
		mUnderlineUI.draw(canvas, viewConverter);
		mDeletelineUI.setDeletelines(accessor.getDeletelines(start, end, true));
		mDeletelineUI.draw(canvas, viewConverter);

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
		CxFlowPosition start = mLayoutRange.posstart;
		CxFlowPosition end = mLayoutRange.posend;
		// Tested in the reverse of draw order, so where marks overlap the one painted on top wins;
		// notes are not tested here.
		Object hit = AnnotationUI.hit(this, accessor.getDeletelines(start, end, true), xInClient, yInClient, viewConverter);
		if (hit == null) {
			hit = AnnotationUI.hit(this, accessor.getUnderlines(start, end, true), xInClient, yInClient, viewConverter);
		}
		if (hit == null) {
			hit = AnnotationUI.hit(this, accessor.getHighlights(start, end, true), xInClient, yInClient, viewConverter);
		}
		return hit;
	}

	@Override
	public Rect getReadingDataBounds(Object readingObject, PageView viewConverter) {
		// A note is a point, so its bounds are an empty rect at its client position.
		if (readingObject instanceof Note) {
			FloatPoint pos = new FloatPoint();
			if (!mNotesUIMgr.getNotePosition((Note) readingObject, pos)) {
				return null;
			}
			Point pt = viewConverter.logicToClient(pos);
			return new Rect(pt.x, pt.y, pt.x, pt.y);
		}
		return AnnotationUI.getClientBounds(this, readingObject, viewConverter);
	}

	/**
	 * The part of a mark's text on this page.
	 */
	@Override
	public String getReadingDataText(Object curReadingObject) {
		if (curReadingObject instanceof Note) {
			return ((Note) curReadingObject).getContent();
		}
		if (mCalculator == null) {
			return null;
		}
		if (curReadingObject instanceof Highlight) {
			Highlight highlight = (Highlight) curReadingObject;
			// The mark's stored flow range is passed as is; its end is already past the last
			// character, as fillRange stores it.
			return mCalculator.getTextContent(highlight.getStartRefPos().getReflowPos(),
					highlight.getEndRefPos().getReflowPos());
		}
		if (curReadingObject instanceof CommonBaseForUnderLineAndDeleteLine) {
			CommonBaseForUnderLineAndDeleteLine line = (CommonBaseForUnderLineAndDeleteLine) curReadingObject;
			return mCalculator.getTextContent(line.getStartRefPos().getReflowPos(),
					line.getEndRefPos().getReflowPos());
		}
		return null;
	}

	@Override
	public ArrayList<CommonRect> getRects(Highlight highlight, boolean destIsReadOnly) {
		// destIsReadOnly is not needed here, because capsulate always builds a new list.
		return getRectsOnPage(highlight.getStartRefPos(), highlight.getEndRefPos());
	}

	@Override
	public ArrayList<CommonRect> getRects(CommonBaseForUnderLineAndDeleteLine underOrDeleteLine,
			boolean destIsReadOnly) {
		return getRectsOnPage(underOrDeleteLine.getStartRefPos(), underOrDeleteLine.getEndRefPos());
	}

	@Override
	public boolean fillNotePos(CEBXDocWrapper docWrapper, Note note) {
		return mNotesUIMgr.fillNotePos(docWrapper, mTextSelector, note);
	}

	@Override
	public Highlight turnSelectedToHighlight(CEBXDocWrapper docWrapper) {
		Highlight highlight = ReadingDataObjectCreator.getInstance().createHighlight(true);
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
	 * Anchors the range at the selected flow range, and on the fixed pages at its first and last
	 * characters; in flow terms the end lies past the last character, as flow ranges are half
	 * open. The selection is dropped once it is taken.
	 */
	private boolean fillRange(CEBXDocWrapper docWrapper, RefPos start, RefPos end) {
		CxFlowPosition front = new CxFlowPosition();
		CxFlowPosition tail = new CxFlowPosition();
		// Both flow ends must be readable from the selector; otherwise nothing is filled and the
		// caller gets null.
		if (!mTextSelector.getFrontReflowPos(front) || !mTextSelector.getTailReflowPos(tail)) {
			return false;
		}
		start.setReflowPos(front);
		// Fixed anchors are derived while the end still points at the last character itself. Only
		// afterwards does the flow end move one element on, so a tail at (4, 9) is stored as (4,
		// 10).
		start.fillFixedPos(mView.getStructureDocWrapper(), docWrapper);
		end.setReflowPos(tail);
		end.fillFixedPos(mView.getStructureDocWrapper(), docWrapper);
		end.setReflowPos(new CxFlowPosition(tail.paraIndex, tail.elemIndex + 1));
		clearSelected();
		return true;
	}

	private ArrayList<CommonRect> getRectsOnPage(RefPos start, RefPos end) {
		if (mCalculator == null) {
			return null;
		}
		ArrayList<CommonRect> rects = mCalculator.getCapsulatedTextRects(start.getReflowPos(), end.getReflowPos());
		// A null or empty list becomes null, as in the fixed manager.
		return rects == null || rects.isEmpty() ? null : rects;
	}

	private static boolean isSamePos(CxFlowPosition a, CxFlowPosition b) {
		// Compared by indices because separate render results hold separate position objects.
		return a.paraIndex == b.paraIndex && a.elemIndex == b.elemIndex;
	}
}
