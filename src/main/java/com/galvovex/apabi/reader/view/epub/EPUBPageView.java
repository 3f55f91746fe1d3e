/*
 * Shows one page of a reflowable EPUB document at a time by rendering it into an int pixel buffer
 * that onDraw copies onto the canvas. Navigation methods change the chapter and page fields and
 * leave a request in the shared result object: a render option plus its parameter (1 page number,
 * 2 paragraph and element, 3 in-chapter percent, 4 tag). drawCurPage then picks the GetPage
 * overload by that option and copies the page, paragraph and element the layout engine reports
 * back into the fields. Zoom and orientation changes clear the current chapter's layout and reset
 * the layout parameters before a redraw. Whole-document percentages come from per-chapter size
 * shares that are read once and cached.
 */
package com.galvovex.apabi.reader.view.epub;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.ThemeManager;
import com.galvovex.apabi.reader.view.common.Offset;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.LengthConverter;
import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonBox;
import com.galvovex.commondef.CommonMargin;
import com.galvovex.commondef.CommonRect;
import com.galvovex.commondef.CommonReflowPosition;
import com.galvovex.epubkit.EPUBChapterWrapper;
import com.galvovex.epubkit.EPUBDocWrapper;
import com.galvovex.epubkit.EPUBPageWrapper;
import com.galvovex.epubkit.EbChapterInfo;
import com.galvovex.epubkit.EbFontCharsets;
import com.galvovex.epubkit.EbLayoutParam;
import com.galvovex.epubkit.EbParseLayoutResult;

import java.util.ArrayList;

public class EPUBPageView extends PageView {
	/**
	 * Tolerance for float comparisons of the scale, used so that a value within 0.001 of a step
	 * counts as that step.
	 */
	private static final float DELTA_SCALE = (float) 0.001;
	/**
	 * Tolerance used when walking cumulative chapter shares to find the chapter that holds a
	 * document percentage.
	 */
	private static final float DELTA_PERCENT = (float) 0.001;
	/**
	 * Allowed zoom steps in ascending order; the zoom in and out methods move to the neighbouring
	 * entry, and the first and last entries are the scale limits.
	 */
	private float mScaleArray[] = new float[] { (float) 0.5, (float) 0.6,
			(float) 0.7, (float) 0.8, (float) 1.0, (float) 1.25,
			(float) 1.50, (float) 2.0, (float) 2.5 };
	/**
	 * Starts at the largest step, 2.5.
	 */
	private float mScale = (float) 2.5;

	/**
	 * Last paragraph and element indexes reported by the layout engine; parseToFlow requests them
	 * again after a relayout so the same text stays on screen.
	 */
	private int mParaIndex = 0;
	private int mElemIndex = 0;
	/**
	 * Set to true after each successful render; callers can read and change it through setPrePage
	 * and getPrePage.
	 */
	private boolean mPrePage = true;

	/**
	 * Chapter and page numbers start at 1. backOnePage sets the page to -1 when it steps into the
	 * previous chapter, and that value is passed unchanged to GetPage.
	 */
	private int mCurChapterNo = 1;
	private int mCurPageNo = 1;

	/**
	 * Shared between the navigation methods, which write the request, and drawCurPage, which
	 * passes it to GetPage; the engine writes its answer back into it.
	 */
	private EbParseLayoutResult result;

	/**
	 * Built lazily by parse and indexed by chapter number minus one; null until the first percent
	 * query.
	 */
	private ArrayList<Float> chapterPercent = null;
	/**
	 * While true, drawCurPage passes render flag 14; setPendingState makes it false so that 0 is
	 * passed instead.
	 */
	private boolean mUseSmoothFlag = true;

	private EPUBDocWrapper mDocWrapper = null;

	public EPUBPageView(Context context, EPUBDocWrapper docWrapper,
			int chapterCount, int viewWidth, int viewHeight) {
		super(context, chapterCount, viewWidth, viewHeight);

		this.mDocWrapper = docWrapper;
		// The page box is the view minus the four margins from PageView.
		mPageBoxWidth = viewWidth - (mLeftMargin + mRightMargin);
		mPageBoxHeight = viewHeight - (mTopMargin + mBottomMargin);

		result = new EbParseLayoutResult();
	}

	/**
	 * Updates only the stored sizes; the layout is not redone until parseToFlow runs.
	 */
	public void setViewBox(int viewWidth, int viewHeight) {
		mPageBoxWidth = viewWidth - (mLeftMargin + mRightMargin);
		mPageBoxHeight = viewHeight - (mTopMargin + mBottomMargin);
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
	}

	@Override
	public boolean isMaxScale() {
		return mScale >= mScaleArray[mScaleArray.length - 1];
	}

	@Override
	public boolean isMinScale() {
		return mScale <= mScaleArray[0];
	}

	@Override
	public float getMaxScale() {
		return mScaleArray[mScaleArray.length - 1];
	}

	@Override
	public float getMinScale() {
		return mScaleArray[0];
	}

	public void setParaIndex(int paraIndex) {
		mParaIndex = paraIndex;
	}

	public int getParaIndex() {
		return mParaIndex;
	}

	public void setElemIndex(int elemIndex) {
		mElemIndex = elemIndex;
	}

	public int getElemIndex() {
		return mElemIndex;
	}

	/**
	 * Chapter numbers run from 1 to the chapter count. getCurPercent calls this after it reads
	 * every chapter's info, so that only the current chapter keeps its layout.
	 */
	public void clearAllChaptersExceptCurrent() {
		for (int i = 1; i <= mDocWrapper.GetChapterCount(); i++) {
			if (i != mCurChapterNo) {
				mDocWrapper.GetChapter(i).Clear(false);
			}
		}
	}

	/**
	 * Shows the start-of-book toast and returns true when there is no earlier page, so the caller
	 * can stop paging.
	 */
	public boolean isBegin() {
		if (isDocBegin()) {
			ReaderToast.getInstance().show(getContext(),
					R.string.prompt_reflow_prevPage, false);
			return true;
		}
		return false;
	}

	public boolean isEnd() {
		if (isDocEnd()) {
			ReaderToast.getInstance().show(getContext(),
					R.string.prompt_reflow_nextPage, false);
			return true;
		}
		return false;
	}

	/**
	 * The start is chapter 1 at page 1 or 0, or a missing chapter 1.
	 */
	private boolean isDocBegin() {
		EPUBChapterWrapper chapterWrapper = getChapterWrapper(mCurChapterNo);
		if ((chapterWrapper == null && mCurChapterNo == 1)
				|| ((mCurChapterNo == 1) && (mCurPageNo == 1 || mCurPageNo == 0)))
			return true;
		return false;
	}

	/**
	 * Only the last chapter is probed; for any earlier chapter this returns false at once. A local
	 * result is used so the probe for the next page does not overwrite the shared request.
	 */
	private boolean isDocEnd() {
		EPUBChapterWrapper chapterWrapper = getChapterWrapper(mCurChapterNo);
		if (mCurChapterNo < mDocWrapper.GetChapterCount())
			return false;

		if (chapterWrapper == null)
			return true;
		EbParseLayoutResult result = new EbParseLayoutResult();
		EPUBPageWrapper pageWrapper = chapterWrapper.GetPage(mCurPageNo + 1,
				result);
		if (pageWrapper == null || result.ret != 0)
			return true;
		return false;
	}

	/**
	 * Copies only the reading position; the pending render request and the scale are not copied.
	 */
	public void cloneContent(PageView other) {
		if (other instanceof EPUBPageView) {
			EPUBPageView otherview = (EPUBPageView) other;
			mCurChapterNo = otherview.mCurChapterNo;
			mCurPageNo = otherview.mCurPageNo;
			mParaIndex = otherview.mParaIndex;
			mElemIndex = otherview.mElemIndex;
		}
	}

	/**
	 * Both paging methods redraw with invalidation and error toasts enabled.
	 */
	public void prevPage() {
		backOnePage();
		drawCurPage(false, true, true);
	}

	public void nextPage() {
		headOnePage();
		drawCurPage(false, true, true);
	}

	/**
	 * On page 1 or 0, or when the chapter is missing, this moves to the previous chapter and
	 * requests page -1 there. Otherwise it requests the previous page in the same chapter.
	 */
	private void backOnePage() {
		EPUBChapterWrapper chapterWrapper = getChapterWrapper(mCurChapterNo);
		if (chapterWrapper == null || mCurPageNo == 1 || mCurPageNo == 0) {
			mCurChapterNo--;
			mCurPageNo = -1;
			result.pageNo = mCurPageNo;
			result.setRenderOption(1);
		} else {
			mCurPageNo--;
			result.pageNo = mCurPageNo;
			result.setRenderOption(1);
		}
	}

	/**
	 * Probes the next page with a local result so the shared request is not changed by the probe.
	 * For example, at page 7 of a 7-page chapter 2, page 8 is not found, so the position becomes
	 * chapter 3, page 1.
	 */
	private void headOnePage() {
		EPUBChapterWrapper chapterWrapper = getChapterWrapper(mCurChapterNo);
		if (chapterWrapper == null) {
			mCurChapterNo++;
			mCurPageNo = 1;
			result.pageNo = mCurPageNo;
			result.setRenderOption(1);
		} else {
			mCurPageNo++;
			EbParseLayoutResult result = new EbParseLayoutResult();
			EPUBPageWrapper pageWrapper = chapterWrapper.GetPage(mCurPageNo,
					result);
			if (null == pageWrapper || result.ret != 0) {
				mCurChapterNo++;
				mCurPageNo = 1;
			}
			this.result.pageNo = mCurPageNo;
			this.result.setRenderOption(1);
		}
	}

	/**
	 * Precondition: the chapter must exist, because the wrapper is used without a null check.
	 */
	private void clean(int chapterNo) {
		EPUBChapterWrapper chapterWrapper = getChapterWrapper(chapterNo);
		chapterWrapper.Clear(false);
	}

	/**
	 * Adds the shares of all earlier chapters, then the current chapter's share times the
	 * in-chapter fraction the engine wrote on the last render. With shares 0.2, 0.3 and 0.5,
	 * chapter 2 and a fraction of 0.5, the result is 0.2 + 0.15 = 0.35.
	 */
	public float getCurPercent() {
		if (mDocWrapper.GetChapterCount() == 0)
			return 0.0f;
		parseChapterPercentInfo();
		float percent = 0;
		for (int i = 1; i < mCurChapterNo; i++) {
			percent += this.chapterPercent.get(i - 1);
		}
		percent += this.chapterPercent.get(mCurChapterNo - 1)
				* result.percent;
		clearAllChaptersExceptCurrent();
		return percent;
	}

	/**
	 * Precondition: the share list must already be built, through parseChapterPercentInfo or
	 * getCurPercent, because this path reads it without building it.
	 */
	public void parseToPercent(float curPositionPercent) {
		changePercent2InChapter(curPositionPercent);
	}

	/**
	 * Adds shares until the running sum reaches the target within DELTA_PERCENT. With shares 0.2,
	 * 0.3, 0.5 and a target of 0.35, it stops at chapter 2 with a sum of 0.5. That gives 0.3 -
	 * 0.15 = 0.15 of the document inside the chapter, and 0.15 / 0.3 = 0.5 of the chapter.
	 */
	private void changePercent2InChapter(float percent) {
		int chapterNo;
		float sum = 0.0f;
		for (chapterNo = 1; chapterNo != 0; chapterNo++) {
			sum += this.chapterPercent.get(chapterNo - 1);
			if ((percent - sum) <= DELTA_PERCENT) {
				break;
			}
		}
		float curChapterProcessPercent4Doc = this.chapterPercent.get(chapterNo - 1)
				- (sum - percent);
		float curChapterProcessPercent4Chapter = curChapterProcessPercent4Doc
				/ this.chapterPercent.get(chapterNo - 1);
		// Option 3 makes drawCurPage look up the page by this in-chapter fraction.
		result.setRenderOption(3);
		result.percent = curChapterProcessPercent4Chapter;
		// The chapter being left is cleared before the current chapter number changes.
		if (chapterNo != mCurChapterNo) {
			clean(mCurChapterNo);
		}
		mCurChapterNo = chapterNo;
	}

	/**
	 * Does nothing when the document has no chapters; once built, the cached list is reused and is
	 * not rebuilt.
	 */
	public void parseChapterPercentInfo() {
		int chapterCount = mDocWrapper.GetChapterCount();
		if (chapterCount != 0) {
			parse(chapterCount);
		}
	}

	private ArrayList<Float> parse(int chapterCount) {
		if (this.chapterPercent != null)
			return this.chapterPercent;

		this.chapterPercent = new ArrayList<Float>();
		for (int i = 1; i <= chapterCount; i++) {
			float percent = getChapterPercent(i);
			this.chapterPercent.add(percent);
		}
		return this.chapterPercent;
	}

	/**
	 * A missing chapter counts as a share of 0.
	 */
	private float getChapterPercent(int chapterNo) {
		EPUBChapterWrapper chapterWrapper = getChapterWrapper(chapterNo);
		if (chapterWrapper == null) {
			return 0;
		}
		EbChapterInfo chapterInfo = chapterWrapper.GetChapterInfo();
		return chapterInfo.sizePercent;
	}

	/**
	 * Counts the chapters needed for the cumulative share to come within DELTA_PERCENT of the
	 * target. With shares 0.2, 0.3 and 0.5, a target of 0.35 returns 2, and a target of 0 returns
	 * 0 because the loop never runs.
	 */
	public int getChapterNo(float percent) {
		parseChapterPercentInfo();
		int i = 0;
		float sum = 0.0f;
		while ((percent - sum) > DELTA_PERCENT) {
			sum += this.chapterPercent.get(i);
			i++;
		}
		return i;
	}

	/**
	 * The target is computed on a background thread; the flag stays set until the task's
	 * post-execute step clears it.
	 */
	public void gotoPosition(float postionPercent) {
		mIsGoingToPage = true;
		GotoPageTask task = new GotoPageTask();
		task.execute(postionPercent);
	}

	/**
	 * Option 1 asks for a page by number; the redraw neither invalidates the view nor shows
	 * toasts.
	 */
	private void gotoChapterPage(int chapterNo, int pageNo) {
		mCurChapterNo = chapterNo;
		result.pageNo = pageNo;
		result.setRenderOption(1);
		drawCurPage(false, false, false);
	}

	/**
	 * A null tag opens the chapter at page 1; otherwise the page is found by the tag.
	 */
	public void gotoChapterTag(int chapterNo, String tag) {
		if (chapterNo != mCurChapterNo) {
			clean(mCurChapterNo);
		}
		if (tag == null) {
			gotoChapterPage(chapterNo, 1);
		} else {
			gotoChapterDest(chapterNo, tag);
		}
	}

	private void gotoChapterDest(int chapterNo, String tag) {
		mCurChapterNo = chapterNo;
		result.tag = tag;
		result.setRenderOption(4);
		drawCurPage(false, false, false);
	}

	/**
	 * Option 2 asks for the page that holds the given paragraph and element; flowPos must not be
	 * null.
	 */
	public void gotoPos(int chapterNo, CommonReflowPosition flowPos) {
		mCurChapterNo = chapterNo;
		result.paraIndex = flowPos.paraIndex;
		result.elemIndex = flowPos.elemIndex;
		result.setRenderOption(2);
		drawCurPage(false, true, true);
	}

	/**
	 * At the minimum it shows a toast and changes nothing. Otherwise it scans from the largest
	 * step down to the first one below the current scale, so 1.1 becomes 1.0.
	 */
	public void onPageZoomOut() {
		if (Math.abs(mScale - mScaleArray[0]) < DELTA_SCALE) {
			ReaderToast.getInstance().show(getContext(),
					R.string.error_zoomout, false);
			return;
		}

		float newScale = mScale;
		for (int nScale = mScaleArray.length - 1; nScale >= 0; --nScale) {
			if (mScaleArray[nScale] < newScale) {
				newScale = mScaleArray[nScale];
				break;
			}
		}
		mScale = newScale;
		parseToFlow();
		drawCurPage(false, true, true);
	}

	/**
	 * Scans upward for the first step above the current scale, so 1.1 becomes 1.25; a scale set
	 * between steps still snaps onto the step table.
	 */
	public void onPageZoomIn() {
		if (Math.abs(mScale - mScaleArray[mScaleArray.length - 1]) < DELTA_SCALE) {
			ReaderToast.getInstance().show(getContext(), R.string.error_zoomin,
					false);
			return;
		}

		float newScale = mScale;
		for (int nScale = 0; nScale < mScaleArray.length; ++nScale) {
			if (mScaleArray[nScale] > newScale) {
				newScale = mScaleArray[nScale];
				break;
			}
		}
		mScale = newScale;
		parseToFlow();
		drawCurPage(false, true, true);
	}

	/**
	 * Converts the view size and the margins from pixels to millimetres at the screen dpi. The box
	 * is the whole view, with the margins given separately; font size 10 and the current scale are
	 * set as the document's default layout.
	 */
	private void setLayoutParam() {
		EbLayoutParam layout = new EbLayoutParam();
		int dpi = ReadingViewAtv.densityDpi;
		layout.dpi = dpi;
		
		layout.fontCharsets = registFontStyle();
		
		float boxRight =  LengthConverter.dotsToMilliMeters(mViewWidth,dpi);
		float boxBottom =  LengthConverter.dotsToMilliMeters(mViewHeight,dpi);
		layout.boxVertical = new CommonBox(0, 0, boxRight,
				boxBottom);
		
		layout.fontSize = 10.0f;
		layout.maxFontSize = 0;

		layout.marginOption = 1;
		layout.screenDirection = 0;
		layout.boxHorizontal = new CommonBox(0, 0, 0, 0);
		
		float marginLeft = LengthConverter.dotsToMilliMeters(mLeftMargin,dpi);
		float marginRight = LengthConverter.dotsToMilliMeters(mRightMargin,dpi);
		float marginTop = LengthConverter.dotsToMilliMeters(mTopMargin,dpi);
		float marginBottom = LengthConverter.dotsToMilliMeters(mBottomMargin,dpi);
		layout.marginVertical = new CommonMargin(marginTop,marginBottom,marginLeft,marginRight);
		layout.marginHorizontal = new CommonMargin(0.0f, 0.0f, 0.0f, 0.0f);

		layout.zoom = mScale;
		mDocWrapper.SetDefaultLayoutParam(layout);
	}

	/**
	 * Font file paths come from the current EPUB settings.
	 */
	private EbFontCharsets registFontStyle() {
		EbFontCharsets charset = new EbFontCharsets();
		String registerPathEn = SettingsInfo.getInstance().getEPUBSettings().getEnCurFontFullPath();
		String registerPathCn = SettingsInfo.getInstance().getEPUBSettings().getCnCurFontFullPath();
		charset.SetEnglishFont(registerPathEn);
		charset.SetChineseFont(registerPathCn);
		return charset;
	}

	public float getScale() {
		return mScale;
	}

	/**
	 * Returns whether the requested scale was accepted without clamping, then lays out again and
	 * redraws.
	 */
	public boolean setScale(float scale) {
		boolean value = setInitScale(scale);
		setInitScale(scale);
		parseToFlow();
		drawCurPage(false, true, true);
		return value;
	}

	/**
	 * Returns true without any change when the scale is within DELTA_SCALE of the current one. An
	 * out-of-range value is clamped and false is returned, so 3.0 becomes 2.5. A value inside the
	 * range, such as 1.1, is kept even if it is not a step.
	 */
	public boolean setInitScale(float scale) {
		if (Math.abs(scale - mScale) < DELTA_SCALE) {
			return true;
		}

		boolean aimChanged = false;
		if (scale < mScaleArray[0]) {
			mScale = mScaleArray[0];
			aimChanged = true;
		} else if (scale > mScaleArray[mScaleArray.length - 1]) {
			mScale = mScaleArray[mScaleArray.length - 1];
			aimChanged = true;
		} else {
			mScale = scale;
		}
		return !aimChanged;
	}

	/**
	 * Lays out again only; the caller must redraw.
	 */
	public void setScreenOrientation() {
		parseToFlow();
	}

	private EPUBChapterWrapper getChapterWrapper(int chapterNo) {
		EPUBChapterWrapper chapterWrapper = mDocWrapper.GetChapter(chapterNo);
		return (chapterWrapper != null) ? chapterWrapper : null;
	}

	/**
	 * Does nothing if the current chapter is missing. The order matters: the chapter is cleared,
	 * the layout parameters are set, and then a request is made for the saved paragraph and
	 * element, so the next draw lays out with the new parameters at the same place.
	 */
	private void parseToFlow() {
		EPUBChapterWrapper chapterWrapper = getChapterWrapper(mCurChapterNo);
		if (chapterWrapper != null) {
			chapterWrapper.Clear(true);
			setLayoutParam();
			result.setRenderOption(2);
			result.paraIndex = mParaIndex;
			result.elemIndex = mElemIndex;
		}
	}

	/**
	 * Returns false when there is no pixel memory, the memory update fails, the chapter or page is
	 * missing, or rendering fails. bInvalidate controls repainting and bPrompt controls error
	 * toasts.
	 */
	public boolean drawCurPage(boolean bHistory, boolean bInvalidate,
			boolean bPrompt) {
		if (mMemHolder == null) {
			return false;
		}

		int[] pageData = mMemHolder.getMemory();
		if(pageData == null)
			return false;

		super.drawCurPage(bHistory, bInvalidate, bPrompt);

		if (ensureMemoryIsReady() == MemoryUpdateState_UpdateFailed) {
			return false;
		}
		switchThemeBackground(mContext);

		EPUBChapterWrapper chapterWrapper = getChapterWrapper(mCurChapterNo);
		if (chapterWrapper == null) {
			if(bInvalidate)
				invalidate();
			return false;
		}

		if (null == result)
			result = new EbParseLayoutResult();

		EPUBPageWrapper pageWrapper = null;
		switch (result.getRenderOption()) {
		case 1:
			pageWrapper = chapterWrapper.GetPage(result.pageNo, result);
			break;
		case 2:
			pageWrapper = chapterWrapper.GetPage(result.paraIndex,
					result.elemIndex, result);
			break;
		case 3:
			pageWrapper = chapterWrapper.GetPage(result.percent, result);
			break;
		case 4:
			pageWrapper = chapterWrapper.GetPage(result.tag, result);
			break;
		default:
			break;
		}

		if (pageWrapper == null) {
			if(bInvalidate)
				invalidate();
			return false;
		}

		// Keeps the position the engine actually reached, so later paging starts from it.
		mCurPageNo = result.pageNo;
		mParaIndex = result.paraIndex;
		mElemIndex = result.elemIndex;

		int dpi = ReadingViewAtv.densityDpi;
		// The page's two boxes are intersected to give the rectangle that is rendered.
		CommonRect rcPage = getBox(pageWrapper);
		long flag = getSmoothParamBasedOnPendingState();
		double rotate = 0;
		double xscale = 1, yscale = 1;

		CommonBitmapInfoDev infodev = new CommonBitmapInfoDev();
		infodev.biWidth = mViewWidth;
		infodev.biHeight = mViewHeight;
		infodev.biPixelFormat = 2;
		// Four bytes per pixel per row, which matches one int per pixel in pageData.
		infodev.biStride = mViewWidth * 4;
		infodev.biDPI = ReadingViewAtv.densityDpi;
		try {
			if (!pageWrapper.RenderPage(infodev, pageData, mCurPageNo, dpi,
					rcPage, xscale, yscale, rotate, flag)) {
				if (bPrompt) {
					ReaderToast.getInstance().show(getContext(),
							R.string.error_render_page, false);
				}
				return false;
			}

			// render correctly. Now accept future prePage requests
			mPrePage = true;
			if (bInvalidate) {
				invalidate();
			}
			return true;
		} catch (OutOfMemoryError e) {
			if (bPrompt) {
				ReaderToast.getInstance().show(getContext(),
						R.string.error_memory_exhausted, false);
			}
			return false;
		} catch (Throwable err) {
			err.printStackTrace();
			return false;
		}
	}

	private CommonRect getBox(EPUBPageWrapper pageWrapper) {
		CommonRect rcPage = pageWrapper.GetPageBox(1);
		CommonRect rcPagePhysical = pageWrapper.GetPageBox(0);
		return getBoxIntersect(rcPage, rcPagePhysical);
	}

	/**
	 * Returns an empty rectangle when the boxes do not overlap; boxes that only touch at an edge
	 * count as overlapping, because the comparisons are strict.
	 */
	private CommonRect getBoxIntersect(CommonRect box1, CommonRect box2) {
		CommonRect rect = new CommonRect();
		if (isIntersect(box1, box2)) {
			rect.SetRectValue(
					max(box1.left, box2.left),
					max(box1.top, box2.top),
					min(box1.right, box2.right),
					min(box1.bottom, box2.bottom));
		}
		return rect;
	}

	private float min(float x, float y) {
		return x > y ? y : x;
	}

	private float max(float x, float y) {
		return x < y ? y : x;
	}

	private boolean isIntersect(CommonRect box1, CommonRect box2) {
		if (box1.left > box2.right ||
			box1.right < box2.left ||
			box1.top > box2.bottom ||
			box1.bottom < box2.top) {
			return false;
		}
		return true;
	}
	
	// render flags for smooth drawing, 0 while pending
	private int getSmoothParamBasedOnPendingState() {
		return mUseSmoothFlag ? 14 : 0;
	}

	/**
	 * Shows a progress dialog that cannot be cancelled while doInBackground only computes the
	 * target position. onPostExecute runs on the UI thread, where it dismisses the dialog, draws
	 * and clears the goto flag. The result is always 0, so invalidate always runs.
	 */
	private class GotoPageTask extends AsyncTask<Float, Void, Integer> {

		private ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(mContext);
			mProgress.setIcon(android.R.drawable.ic_popup_sync);
			mProgress.setMessage(mContext
					.getString(R.string.prompt_goto_page));
			mProgress.setCancelable(false);
			mProgress.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Float... params) {
			float percent = params[0];
			parseToPercent(percent);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgress.dismiss();
			drawCurPage(false, false, false);
			if (result == 0)// success
				invalidate();
			mIsGoingToPage = false;
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMemHolder == null) {
			return;
		}

		int[] pageData = mMemHolder.getMemory();
		if(pageData == null)
			return;

		// The parchment margins are drawn first, then the page pixels with a row stride of
		// mViewWidth, and the extra drawer last so that it appears on top.
		super.onDraw(canvas);
		// check the theme
		if (ThemeManager.getInstance().isParchmentTheme()) {
			drawParchmentAtMargins(canvas);
		}
		Paint paint = new Paint();
		try {
			canvas.drawBitmap(pageData, 0, mViewWidth, 0, 0, mViewWidth,
					mViewHeight, false, paint);
		} catch (OutOfMemoryError e) {
			ReaderToast.getInstance().show(getContext(),
					R.string.error_memory_exhausted, false);
		}
		if (mExtraDrawer != null) {
			mExtraDrawer.draw(canvas);
		}
	}

	public void setPrePage(boolean is) {
		mPrePage = is;
	}

	public boolean getPrePage() {
		return mPrePage;
	}

	/**
	 * Document coordinates are divided by 10 before being read as millimetres, so 254 becomes 25.4
	 * mm before conversion at the screen dpi; no margin is added here.
	 */
	@Override
	public Rect logicToClient(CommonRect docRect) {
		Rect result = new Rect();
		
		int dpi = ReadingViewAtv.densityDpi;
		
		float left = docRect.left/10f;
		float top = docRect.top/10f;
		float right = docRect.right/10f;
		float bottom = docRect.bottom/10f;
		
		result.left = (int) LengthConverter.milliMetersToDots(left,dpi);
		result.top = (int) LengthConverter.milliMetersToDots(top,dpi);
		result.right = (int) LengthConverter.milliMetersToDots(right,dpi);
		result.bottom = (int) LengthConverter.milliMetersToDots(bottom,dpi);

		return result;
	}

	protected int getHorizontalBlankLength() {
		return 0;
	}

	protected int getVerticalBlankLength() {
		return 0;
	}

	/**
	 * Only subtracts the left and top margins; there is no unit conversion.
	 */
	@Override
	public CommonRect clientToLogic(Rect clientRt) {
		CommonRect result = new CommonRect();
		
		result.left = clientRt.left - mLeftMargin;
		result.top = clientRt.top - mTopMargin;
		result.right = clientRt.right - mLeftMargin;
		result.bottom = clientRt.bottom - mTopMargin;

		return result;
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel, so x = 10.6 with a left margin of
	 * 20 gives 31.
	 */
	@Override
	public Point logicToClient(FloatPoint pt) {
		Point result = new Point();
		result.x = (int) (pt.x + mLeftMargin + 0.5f);
		result.y = (int) (pt.y + mTopMargin + 0.5f);

		return result;
	}

	@Override
	public FloatPoint clientToLogic(Point pt) {
		FloatPoint result = new FloatPoint();
		result.x = pt.x - mLeftMargin;
		result.y = pt.y - mTopMargin;

		return result;
	}

	public void zeroOffsets() {
		setOffsetX(0);
		setOffsetY(0);
	}

	@Override
	public boolean getGotoPageState() {
		return mIsGoingToPage;
	}

	@Override
	public void clearPendingState() {
		mUseSmoothFlag = true;
	}

	@Override
	public boolean isPendingState() {
		return !mUseSmoothFlag;
	}

	@Override
	public void setPendingState() {
		mUseSmoothFlag = false;
	}

	@Override
	public boolean haveSameCoordsSystems() {
		return true;
	}

	/**
	 * The offset from client to image is the left and top margin.
	 */
	@Override
	public boolean getOffsetFromClientToImage(Offset dest) {
		dest.x = getLeftMargin();
		dest.y = getTopMargin();
		return true;
	}

	public int getChapterCount() {
		return mDocWrapper.GetChapterCount();
	}

	public int getCurChapterNo() {
		return mCurChapterNo;
	}

	public int getCurPageNo() {
		return mCurPageNo;
	}

	@Override
	public void setCurPageNo(int pageNo) {
		mCurPageNo = pageNo;
	}

	public void setCurChapterNo(int chapterNo) {
		mCurChapterNo = chapterNo;
	}

	public EPUBDocWrapper getDocWrapper() {
		return mDocWrapper;
	}

	/**
	 * Requests the current page number with the given option, creating the result first if it is
	 * missing.
	 */
	public void setParseOption(int option) {
		if (null == result)
			result = new EbParseLayoutResult();
		result.pageNo = mCurPageNo;
		result.setRenderOption(option);
	}
}
