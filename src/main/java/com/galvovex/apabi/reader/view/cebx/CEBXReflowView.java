/*
 * Renders a CEBX document as reflowed text: the structure document renders one screen into a pixel
 * buffer, starting from a paragraph/element position, and onDraw copies that buffer inside the
 * margins. Each successful render writes its start and end positions back into this view's fields.
 * Paging and zooming therefore only change the anchor, base Y or scale, then call drawCurPage
 * again. Each result is also copied into RenderInfo, which isRendered checks. gotoPage turns a
 * fixed page number into a flow position on a background task, then renders on the UI thread.
 */
package com.galvovex.apabi.reader.view.cebx;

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
import com.galvovex.apabi.reader.view.cebx.bookmark.BookmarkProcessor;
import com.galvovex.apabi.reader.view.cebx.readingdata.ReadingDataUIMgr;
import com.galvovex.apabi.reader.view.cebx.readingdata.ReadingDataUIMgr4Reflow;
import com.galvovex.apabi.reader.view.common.Offset;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFixedPosition;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.cebxkit.CxFlowRenderOption;
import com.galvovex.cebxkit.CxFlowRenderResult;
import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonRect;

public class CEBXReflowView extends CEBXPageView implements ReflowRender {
	/**
	 * Zoom steps in ascending order; setScale clamps to the first and last entries, and the zoom
	 * handlers step between neighbouring entries.
	 */
	private float[] mScaleArray = { 0.5f, 0.6f, 0.7f, 0.8f, 1.0f, 1.25f, 1.5f,
			2.0f, 2.5f };
	private float mReflowScale = 2.5f;
	/**
	 * Passed to the renderer as baseypos, and reset to 0 after every successful render.
	 */
	private double mBasePosY = 0.0f;
	/**
	 * Start and end positions of the shown content; the setters below set both start and end to
	 * the same value, and drawCurPage overwrites them from the render result.
	 */
	private int mStartParaIndex = 0;
	private int mStartElemIndex = 0;
	private int mRowCount = 0;
	private int mEndParaIndex = 0;
	private int mEndElemIndex = 0;
	/**
	 * True anchors the render at the start position with topalign 1; false anchors it at the end
	 * position with topalign 2. Reset to true after each successful render.
	 */
	private boolean mPrePage = true;
	private String mTextForBookmark = null;

	/**
	 * Tolerance for comparing the float scale with the first and last table entries.
	 */
	private static final float DELTA_SCALE = 0.001f;
	private ReadingDataUIMgr4Reflow mReadingDataUIMgr = null;
	private class GotoPageTask extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(mContext);
			mProgress.setIcon(android.R.drawable.ic_popup_sync);
			mProgress.setMessage(mContext.getString(R.string.prompt_goto_page));
			mProgress.setCancelable(false);
			mProgress.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// gotoPage has already checked this page number against the range 1 to mPageCount.
			int pageNum = params[0];

			CEBXStructureDocWrapper flowWrapper = mDocWrapper
					.GetStructureDoc();
			if (null == flowWrapper) {
				return -1;
			}
			CxFlowPosition flowpos = new CxFlowPosition();
			CxFixedPosition fixedpos = new CxFixedPosition();
			fixedpos.pagenum = pageNum;
			fixedpos.xpos = 0.0f;
			fixedpos.ypos = 0.0f;

			// Maps the top-left corner of the fixed page to a flow position; if that fails, falls
			// back to the document start (0, 0).
			boolean bReturn = flowWrapper.GetFlowPosition(fixedpos, flowpos);
			if (!bReturn) {
				flowpos.paraIndex = 0;
				flowpos.elemIndex = 0;
			}

			// Start and end are both set, so drawCurPage gets this position whichever anchor it
			// uses.
			mStartParaIndex = mEndParaIndex = flowpos.paraIndex;
			mStartElemIndex = mEndElemIndex = flowpos.elemIndex;

			mBasePosY = 0.0f;

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgress.dismiss();
			// Runs on the UI thread after the lookup; a result of -1 (no structure document) still
			// renders but skips invalidate. mIsGoingToPage is cleared only after this.
			drawCurPage(false, false, false);
			if (result == 0) {
				invalidate();
			}
			mIsGoingToPage = false;
			super.onPostExecute(result);
		}

	}

	/**
	 * Output of the last render: start and end positions, row count, and the docbegin/docend flags
	 * that the paging methods and isBegin/isEnd read.
	 */
	CxFlowRenderResult mRenderResult = new CxFlowRenderResult();

	public CEBXReflowView(Context context, CEBXDocWrapper docWrapper,
			long pageCount, int width, int height) {
		super(context, docWrapper, pageCount, width, height);

		// The render bitmap covers the view minus the margins, and onDraw places it at the left
		// and top margins.
		mPageBoxWidth = width - (mLeftMargin + mRightMargin);
		mPageBoxHeight = height - (mTopMargin + mBottomMargin);
		
		mReadingDataUIMgr =
			new ReadingDataUIMgr4Reflow(context, this);
	}
	
	@Override
	public ReadingDataUIMgr getReadingDataUIMgr() {
		// Initializes again on each call and returns null if that fails.
		if (!mReadingDataUIMgr.initialize(true, this))
			return null;
		return mReadingDataUIMgr;
	}
	
	@Override
	public int getViewType() {
		return 2;
	}

	public void setViewBox(int boxWidth, int boxHeight) {
		mPageBoxWidth = boxWidth - (mLeftMargin + mRightMargin);
		mPageBoxHeight = boxHeight - (mTopMargin + mBottomMargin);

		mViewWidth = boxWidth;
		mViewHeight = boxHeight;
	}

	/**
	 * Maps the current start flow position back to a fixed page number; returns 0 if there is no
	 * structure document.
	 */
	public int getCurPageNo() {
		int nPageNo = 0;
		CEBXStructureDocWrapper flowWrapper = null;
		if ((flowWrapper = mDocWrapper.GetStructureDoc()) == null) {
			return nPageNo;
		}

		CxFlowPosition flowpos = new CxFlowPosition();
		flowpos.paraIndex = getParaIndex();
		flowpos.elemIndex = getElemIndex();
		CxFixedPosition fixedpos = new CxFixedPosition();
		flowWrapper.GetFixedPosition(flowpos, fixedpos);
		nPageNo = (int) fixedpos.pagenum;
		return nPageNo;

	}

	public float getScale() {
		return mReflowScale;
	}

	public boolean isMaxScale() {
		if (mReflowScale >= mScaleArray[mScaleArray.length - 1]) {
			return true;
		}
		return false;
	}

	public boolean isMinScale() {
		if (mReflowScale <= mScaleArray[0]) {
			return true;
		}
		return false;
	}

	public float getMaxScale() {
		return mScaleArray[mScaleArray.length - 1];
	}

	public float getMinScale() {
		return mScaleArray[0];
	}

	/**
	 * Clamps without redrawing and returns false if clamping was needed, e.g. setScale(3.0f)
	 * stores 2.5 and returns false.
	 */
	public boolean setScale(float scale) {
		boolean bInvalidScale = false;
		float fixedScale = scale;
		if (scale < mScaleArray[0]) {
			fixedScale = mScaleArray[0];
			bInvalidScale = true;
		} else if (scale > mScaleArray[mScaleArray.length - 1]) {
			fixedScale = mScaleArray[mScaleArray.length - 1];
			bInvalidScale = true;
		}
		mReflowScale = fixedScale;

		return bInvalidScale == false;
	}

	public void setBasePosY(double PosY) {
		mBasePosY = PosY;
	}

	public double getBasePosY() {
		return mBasePosY;
	}

	public void setParaIndex(int ParaIndex) {
		mStartParaIndex = ParaIndex;
		mEndParaIndex = ParaIndex;
	}

	public int getParaIndex() {
		return mStartParaIndex;
	}

	public int getNextParaIndex() {
		return mEndParaIndex;
	}

	public void setElemIndex(int ElemIndex) {
		mStartElemIndex = ElemIndex;
		mEndElemIndex = ElemIndex;
	}

	public int getElemIndex() {
		return mStartElemIndex;
	}

	@Override
	public int getNextElemIndex() {
		return mEndElemIndex;
	}

	public void setRowCount(int RowCount) {
		mRowCount = RowCount;
	}

	public int getRowCount() {
		return mRowCount;
	}

	/**
	 * Shows a toast as a side effect when the last render reached the document start; isEnd does
	 * the same for the end.
	 */
	public boolean isBegin() {
		boolean isBegin = false;
		if (mRenderResult.docbegin) {
			ReaderToast.getInstance().show(getContext(),
					R.string.prompt_reflow_prevPage, false);
			isBegin = true;
		}
		return isBegin;
	}

	public boolean isEnd() {
		boolean isEnd = false;
		if (mRenderResult.docend) {
			ReaderToast.getInstance().show(getContext(),
					R.string.prompt_reflow_nextPage, false);
			isEnd = true;
		}
		return isEnd;
	}

	/**
	 * Copies positions and the render result from another reflow view; other PageView types are
	 * ignored.
	 */
	public void cloneContent(PageView view) {
		if (view instanceof CEBXReflowView) {
			CEBXReflowView source = (CEBXReflowView) view;

			mStartParaIndex = view.getParaIndex();
			mStartElemIndex = view.getElemIndex();
			mEndParaIndex = view.getNextParaIndex();
			mEndElemIndex = view.getNextElemIndex();

			source.mRenderResult.getData(mRenderResult, true);
		}
	}

	/**
	 * Keeps the start anchor but sets base Y to the full box height; nextPage instead anchors at
	 * the end position with base Y 0. Both do nothing at the matching document boundary.
	 */
	public void prevPage() {
		if (!mRenderResult.docbegin) {
			mBasePosY = mViewHeight - (mTopMargin + mBottomMargin);
			mPrePage = true;

			drawCurPage(false, true, true);
		}
	}

	public void nextPage() {
		if (!mRenderResult.docend) {
			mPrePage = false;
			mBasePosY = 0.0f;

			drawCurPage(false, true, true);
		}
	}

	/**
	 * Out-of-range pages are ignored; mIsGoingToPage stays true until the task's onPostExecute.
	 */
	public void gotoPage(long pageCode) {
		if (pageCode < 1 || pageCode > mPageCount) {
			return;
		}
		mIsGoingToPage = true;
		new GotoPageTask().execute((int) pageCode);
	}

	public void gotoPos(CxFlowPosition flowPos, boolean bInvalidate) {
		setParaIndex(flowPos.paraIndex);
		setElemIndex(flowPos.elemIndex);
		mBasePosY = 0.0f;

		if (bInvalidate) {
			drawCurPage(false, true, true);
		}
	}

	/**
	 * Scans downward for the largest entry below the current scale, e.g. 1.25 → 1.0, or 1.1 → 1.0
	 * for a value between entries.
	 */
	public void onPageZoomOut() {
		if (Math.abs(mReflowScale - mScaleArray[0]) < DELTA_SCALE) {
			ReaderToast.getInstance().show(getContext(), R.string.error_zoomout, false);
			return;
		}
		int nScale = 0;
		float newScale = mReflowScale;

		for (nScale = mScaleArray.length - 1; nScale >= 0; nScale--) {
			if (mScaleArray[nScale] < newScale) {
				newScale = mScaleArray[nScale];
				break;
			}
		}
		mReflowScale = newScale;

		drawCurPage(false, true, true);
	}

	/**
	 * Scans upward for the smallest entry above the current scale, e.g. 1.0 → 1.25.
	 */
	public void onPageZoomIn() {
		if (Math.abs(mReflowScale - mScaleArray[mScaleArray.length - 1]) < DELTA_SCALE) {
			ReaderToast.getInstance().show(getContext(), R.string.error_zoomin, false);
			return;
		}
		int nScale = 0;
		float newScale = mReflowScale;

		for (nScale = 0; nScale < mScaleArray.length; nScale++) {
			if (mScaleArray[nScale] > newScale) {
				newScale = mScaleArray[nScale];
				break;
			}
		}
		mReflowScale = newScale;

		drawCurPage(false, true, true);
	}

	/**
	 * Returns false when no pixel buffer exists, when memory setup fails, or when rendering fails.
	 * A toast explains the failure only if bPrompt is true.
	 */
	public boolean drawCurPage(boolean bHistory, boolean bInvalidate,
			boolean bPrompt) {
		if (mMemHolder == null)
			return false;
		int[] pixels = mMemHolder.getMemory();
		if (pixels == null)
			return false;

		super.drawCurPage(bHistory, bInvalidate, bPrompt);

		if (ensureMemoryIsReady() == MemoryUpdateState_UpdateFailed)
			return false;

		boolean bResult = true;
		CEBXStructureDocWrapper flowWrapper = mDocWrapper
				.GetStructureDoc();

		CxFlowRenderOption opt = new CxFlowRenderOption();

		/*
		 * Refine the settings for text color.
		 */
		flowWrapper.SetUseDocumentFont(-1);
		// The night theme overrides the font setting made just above and sets all four text colour
		// components to 0xff.
		if (SettingsInfo.getInstance().mCommon.getCommonTheme() == SettingsInfo.REFLOW_THEME_NIGHT) {
			flowWrapper.SetUseDocumentFont(-17);
			flowWrapper.SetTextColor(0xff, 0xff, 0xff, 0xff);
		}
		opt.dpi = ReadingViewAtv.densityDpi;
		opt.dispbox.left = 0;
		opt.dispbox.right = mPageBoxWidth;
		opt.dispbox.top = 0;
		opt.dispbox.bottom = mPageBoxHeight;

		// mPrePage picks which stored position anchors the render and the matching top alignment.
		if (mPrePage) {
			opt.topalign = 1;
			opt.posbase.paraIndex = mStartParaIndex;
			opt.posbase.elemIndex = mStartElemIndex;
		} else {
			opt.topalign = 2;
			opt.posbase.paraIndex = mEndParaIndex;
			opt.posbase.elemIndex = mEndElemIndex;
		}
		opt.baseypos = mBasePosY;

		opt.scale = mReflowScale;
		opt.smoothtag = getSmoothParamBasedOnPendingState();
		CommonBitmapInfoDev infodev = new CommonBitmapInfoDev();
		infodev.biWidth = mPageBoxWidth;
		infodev.biHeight = mPageBoxHeight;
		infodev.biPixelFormat = 2;
		// 4 bytes per pixel, matching one int per pixel in the buffer, e.g. width 600 gives a
		// stride of 2400.
		infodev.biStride = mPageBoxWidth * 4;
		infodev.biDPI = ReadingViewAtv.densityDpi;

		try {
			switchThemeBackground(mContext);
			// / Render to the bitmap.
			bResult = flowWrapper.Render(infodev, pixels, opt, mRenderResult);
			if (!bResult) {
				if (bPrompt)
					ReaderToast.getInstance().show(getContext(), R.string.error_render_page, false);
				return false;
			}

			// Stores the new page bounds and resets base Y and the anchor, so redrawing without
			// paging shows the same page again from its start.
			mStartParaIndex = mRenderResult.posstart.paraIndex;
			mStartElemIndex = mRenderResult.posstart.elemIndex;
			mEndParaIndex = mRenderResult.posend.paraIndex;
			mEndElemIndex = mRenderResult.posend.elemIndex;
			mRowCount = mRenderResult.rowcount;
			mBasePosY = 0.0f;
			mPrePage = true;
			
			// Publishes this result so isRendered can tell whether this view holds the latest
			// render.
			RenderInfo.getInstance().updateRenderInfo(mRenderResult);
			if (bInvalidate) {
				invalidate();
			}
			return true;

		} catch (Exception e) {
			if (bPrompt)
				ReaderToast.getInstance().show(getContext(), R.string.error_data_parse_error, false);
			return false;
		} catch (Error e) {
			if (bPrompt)
				ReaderToast.getInstance().show(getContext(), R.string.error_memory_exhausted, false);
			return false;
		}
	}

	/**
	 * False while in the pending state, which turns off the smoothing flags passed to the
	 * renderer.
	 */
	private boolean mUseSmoothFlag = true;

	// Smoothing flags are applied only while not in the pending state.
	private int getSmoothParamBasedOnPendingState() {
		return mUseSmoothFlag ? 14 : 0;
	}
	
	/**
	 * Returns an empty string before any matching render. isBookmarkTextReady always returns
	 * false, so the text is extracted again on every call, from posstart to posend of the last
	 * render.
	 */
	public String getBookmarkContent() {
		if (!isRendered()) {
			return "";
		}

		if (!isBookmarkTextReady()) {
			CEBXStructureDocWrapper flowWrapper = 
				mDocWrapper.GetStructureDoc();			
			String wholePageText = flowWrapper.GetTextContent(
					mRenderResult.posstart, mRenderResult.posend);
			mTextForBookmark = 
				BookmarkProcessor.getBookmarkText(wholePageText);
		}
		
		return mTextForBookmark;
	}
	
	private boolean isBookmarkTextReady() {
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mMemHolder == null) {
			return;
		}
		int[] pixels = mMemHolder.getMemory();
		if (pixels == null) {
			return;
		}

		super.onDraw(canvas);

		if (pixels != null) {
			if (ThemeManager.getInstance().isParchmentTheme())
				drawParchmentAtMargins(canvas);

			Paint paint = new Paint();
			try {
				canvas.drawBitmap(pixels, 0, mPageBoxWidth, mLeftMargin,
						mTopMargin, mPageBoxWidth, // width
						mPageBoxHeight, // height
						false,
						paint);
			} catch (Exception e) {
				ReaderToast.getInstance().show(getContext(), R.string.error_data_parse_error, false);
			} catch (Error e) {
				ReaderToast.getInstance().show(getContext(), R.string.error_memory_exhausted, false);
			}
			
			if (ThemeManager.getInstance().isPureColorTheme()) {
				ThemeManager.getInstance().configBgPaint(paint, this);
				// Top, bottom, left and right margin strips, in that order.
				canvas.drawRect(0, 0, mViewWidth, mTopMargin, paint);
				canvas.drawRect(0, mPageBoxHeight + mTopMargin,
						mViewWidth, mViewHeight, paint);
				canvas.drawRect(0, 0, mLeftMargin, mViewHeight, paint);
				canvas.drawRect(mPageBoxWidth + mLeftMargin, 0,
						mViewWidth, mViewHeight, paint);
			}
			
			if (mExtraDrawer != null) {
			    mExtraDrawer.draw(canvas);
			}
			
			if (mReadingDataUIMgr != null) {
				mReadingDataUIMgr.draw(canvas, this);
			}
		}
	}
	
	public void setPrePage(boolean prePage) {
		mPrePage = prePage;
	}
	public boolean getPrePage() {
		return mPrePage;
	}
	
	/**
	 * Adds the margins and rounds by adding 0.5 and truncating, e.g. left 10.6 with a margin of 20
	 * gives 31; clientToLogic subtracts the margins without rounding.
	 */
	public Rect logicToClient(CommonRect rt) {
		Rect clientRt = new Rect();
		clientRt.left = (int)(rt.left + mLeftMargin + 0.5f);
		clientRt.top = (int)(rt.top + mTopMargin + 0.5f);
		clientRt.right = (int)(rt.right + mLeftMargin + 0.5f);
		clientRt.bottom = (int)(rt.bottom + mTopMargin + 0.5f);
		
		return clientRt;
	}

	public CommonRect clientToLogic(Rect rt) {
		CommonRect clientRt = new CommonRect();
		clientRt.left = (float)(rt.left - mLeftMargin);
		clientRt.top = (float)(rt.top - mTopMargin);
		clientRt.right = (float)(rt.right - mLeftMargin);
		clientRt.bottom = (float)(rt.bottom - mTopMargin);
		return clientRt;
	}
	
	public Point logicToClient(FloatPoint pt) {
		Point clientPt = new Point();
		clientPt.x = (int)(pt.x + mLeftMargin + 0.5f);
		clientPt.y = (int)(pt.y + mTopMargin + 0.5f);
		return clientPt;
	}
	
	public FloatPoint clientToLogic(Point pt) {
		FloatPoint logicPt = new FloatPoint();
		logicPt.x = (float)(pt.x - mLeftMargin);
		logicPt.y = (float)(pt.y - mTopMargin);
		return logicPt;
	}
	
	public void zeroOffsets() {
		// zeroOffsets for reflow view will translate content from left top.
		setOffsetX(0);
		setOffsetY(0);
	}
	
	public boolean getGotoPageState() {
		return mIsGoingToPage;
	}
	
	public boolean getBriefResultOfRender(CxFlowRenderResult res) {
		return RenderInfo.getInstance().getRenderInfo(res);
	}

	@Override
	public CEBXStructureDocWrapper getStructureDocWrapper() {
		return mDocWrapper == null ? null : mDocWrapper.GetStructureDoc();
	}

	@Override
	public float getCurScale() {
		return mReflowScale;
	}

	@Override
	public boolean render() {
		// Renders with history set, without invalidate or error toasts.
		return drawCurPage(true, false, false);
	}

	@Override
	public boolean isRendered() {
		// True only if the shared record exists and has the same start and end positions as this
		// view's last result.
		if (!RenderInfo.getInstance().isRendered())
			return false;
		
		return RenderInfo.getInstance().isRendered(mRenderResult);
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
	
	@Override
	public boolean getOffsetFromClientToImage(Offset of) {
		// Logical image coordinates start at the left and top margins, matching where onDraw
		// places the bitmap.
		of.x = getLeftMargin();
		of.y = getTopMargin();
		return true;
	}
}
