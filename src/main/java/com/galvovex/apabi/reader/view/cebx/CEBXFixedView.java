/*
 * Shows a fixed-layout CEBX page as an Android view. Paging, zoom, scrolling and coordinate
 * mapping are forwarded to a FixedTypePageView built over a CEBXPageRender of the same document.
 * Page turns, zoom steps, moves and drawCurPage with bInvalidate call invalidate afterwards, so
 * onDraw repaints the delegate's content and then the reading-data overlay kept by a
 * ReadingDataUIMgr4Fixedflow. Margins are not supported: their setters do nothing and their
 * getters return 0. Paragraph and element indices come from mapping the top-left corner of the
 * current page to a flow position in the structure document.
 */
package com.galvovex.apabi.reader.view.cebx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.domain.doc.PageRender;
import com.galvovex.apabi.domain.doc.cebx.CEBXPageRender;
import com.galvovex.apabi.reader.view.CustomViewConfig;
import com.galvovex.apabi.reader.view.FixedTypePageView;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewHandler;
import com.galvovex.apabi.reader.view.ViewExtraDrawer;
import com.galvovex.apabi.reader.view.cebx.readingdata.ReadingDataUIMgr;
import com.galvovex.apabi.reader.view.cebx.readingdata.ReadingDataUIMgr4Fixedflow;
import com.galvovex.apabi.reader.view.common.Offset;
import com.galvovex.apabi.reader.view.common.ZoomTypeCorrectionInfo;
import com.galvovex.apabi.reader.view.memory.ViewMemHolder;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CxFixedPosition;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.commondef.CommonRect;

public class CEBXFixedView extends CEBXPageView implements FixedflowRender {
	/**
	 * Overlay manager for reading data. It is created with this view in the constructor, but it is
	 * initialized with the delegate only inside getReadingDataUIMgr. setCurPageNo tells it about
	 * layout changes, and onDraw paints it on top of the page.
	 */
	private ReadingDataUIMgr4Fixedflow mReadingDataUIMgr = null;
	/**
	 * Holds the page number, scale, offsets, pending state and coordinate transforms. Nearly every
	 * public method relies on it being non-null, and only setMemHolder checks for null first.
	 */
	private FixedTypePageView mFixedTypePageViewImp = null;

	/**
	 * The delegate gets its own CEBXPageRender wrapping the same docWrapper. customConfig reaches
	 * only the delegate; the superclass never receives it.
	 */
	public CEBXFixedView(Context context, CEBXDocWrapper docWrapper, long pageCount, int viewWidth, int viewHeight, CustomViewConfig customConfig) {
		super(context, docWrapper, pageCount, viewWidth, viewHeight);		
		mReadingDataUIMgr = new ReadingDataUIMgr4Fixedflow(context, this);
		mFixedTypePageViewImp = new FixedTypePageView(context, new CEBXPageRender(docWrapper), pageCount, viewWidth, viewHeight, customConfig);
	}

	
	@Override
	public void setMemHolder(ViewMemHolder memHolder) {
		// A missing delegate is logged rather than thrown, so the memory holder is silently not
		// set.
		if (null == mFixedTypePageViewImp) {
			ReaderLog.e("CEBXFixedView", "Illegal state.");
			
		} else {
			mFixedTypePageViewImp.setMemHolder(memHolder);
			
		}
	}
	

	@Override
	public void setExtraDrawer(ViewExtraDrawer extraDrawer) {
		mFixedTypePageViewImp.setExtraDrawer(extraDrawer);
	}
	
	
	@Override
	public void setViewBox(int viewWidth, int viewHeight) {
		mFixedTypePageViewImp.setViewBox(viewWidth, viewHeight);
	}


	@Override
	public Size getViewBox() {
		return mFixedTypePageViewImp.getViewBox();
	}

	
	@Override
	public boolean isPendingState() {
		return mFixedTypePageViewImp.isPendingState();
	}

	
	@Override
	public void setPendingState() {
		mFixedTypePageViewImp.setPendingState();
	}

	
	@Override
	public void clearPendingState() {
		mFixedTypePageViewImp.clearPendingState();
	}
	

	@Override
	public ReadingDataUIMgr getReadingDataUIMgr() {
		// initialize runs again on every call with this view and the delegate. A failed
		// initialization yields null, so callers must check the result before drawing or querying
		// reading data.
		boolean ret = mReadingDataUIMgr.initialize(this, mFixedTypePageViewImp);
		return ret ? mReadingDataUIMgr : null;
	}

	@Override
	public int getViewType() {
		return 1;
	}

	@Override
	public int getCurPageNo() {
		return mFixedTypePageViewImp.getCurPageNo();
	}

	@Override
	public void setCurPageNo(int curPage) {
		// Unlike gotoPage, this does not call invalidate, so the caller must request the repaint
		// after changing the page.
		mFixedTypePageViewImp.setCurPageNo(curPage);
		
		// 更新区域划分数据
		mReadingDataUIMgr.onLayoutChanged();
	}

	@Override
	public float getScale() {
		return mFixedTypePageViewImp.getScale();
	}
	
	
	@Override
	public boolean isMaxScale() {
		return mFixedTypePageViewImp.isMaxScale();
	}
	
	
	@Override
	public boolean isMinScale() {
		return mFixedTypePageViewImp.isMinScale();
	}
	
	
	@Override
	public float getMaxScale() {
		return mFixedTypePageViewImp.getMaxScale();
	}


	@Override
	public float getMinScale() {
		return mFixedTypePageViewImp.getMinScale();
	}


	@Override
	public void adjustZoomFactorToValidRange() {
		mFixedTypePageViewImp.adjustZoomFactorToValidRange();
	}


	@Override
	public boolean setScale(float scale) {
		return mFixedTypePageViewImp.setScale(scale);
	}


	@Override
	public int getZoomType() {
		return mFixedTypePageViewImp.getZoomType();
	}


	@Override
	public void setZoomType(int zoomType) {
		// The single-argument form always skips zoom correction.
		setZoomType(zoomType, false);
	}
	
	public void setZoomType(int zoomType, boolean doCorrection) {
		mFixedTypePageViewImp.setZoomType(zoomType, doCorrection);
	}


	/**
	 * Passes the correction target to the delegate so it can fill it in while changing the zoom
	 * type.
	 */
	public void setZoomTypeWichCorrection(int zoomType, ZoomTypeCorrectionInfo dest) {
		mFixedTypePageViewImp.setZoomTypeWichCorrection(zoomType, dest);
	}
	
	
	@Override
	public boolean correctZoomType(ZoomTypeCorrectionInfo dest) {
		return mFixedTypePageViewImp.correctZoomType(dest);
	}
	
	
	@Override
	public int getOffsetX() {
		return mFixedTypePageViewImp.getOffsetX();
	}


	@Override
	public void setOffsetX(int offsetX) {
		mFixedTypePageViewImp.setOffsetX(offsetX);
		
	}


	@Override
	public int getOffsetY() {
		return mFixedTypePageViewImp.getOffsetY();
	}


	@Override
	public void setOffsetY(int offsetY) {
		mFixedTypePageViewImp.setOffsetY(offsetY);
	}


	@Override
	public void cloneContent(PageView other) {
		ReaderLog.e("CEBXFixedView", "not implemented");
	}


	@Override
	public boolean isBeginReached() {
		return mFixedTypePageViewImp.isBeginReached();
	}

	@Override
	public boolean isEndReached() {
		return mFixedTypePageViewImp.isEndReached();
	}


	@Override
	public void prevPage() {
		// 更改页面状态
		mFixedTypePageViewImp.prevPage();
		
		// 改变状态，引发重绘
		invalidate();
	}


	@Override
	public void nextPage() {
		// 更改页面状态
		mFixedTypePageViewImp.nextPage();
		
		// 改变状态，引发重绘
		invalidate();
	}

	
	@Override
	public boolean flipScreen(int direction, boolean moveToPrevPageIfSideReached) {
		// No invalidate here, so a successful flip is repainted only when the caller triggers a
		// draw.
		return mFixedTypePageViewImp.flipScreen(direction, moveToPrevPageIfSideReached);
	}
	
	
	@Override
	public boolean isSideReached(int sideType) {
		return mFixedTypePageViewImp.isSideReached(sideType);
	}


	@Override
	public void gotoPage(long pageNum) {
		// 更改页面状态
		mFixedTypePageViewImp.gotoPage(pageNum);
		
		// 改变状态，引发重绘
		invalidate();
	}


	@Override
	public void onPageZoomOut() {
		mFixedTypePageViewImp.onPageZoomOut();
		
		// 改变状态，引发重绘
		invalidate();
	}


	@Override
	public void onPageZoomIn() {
		// 更改页面状态
		mFixedTypePageViewImp.onPageZoomIn();
		
		// 改变状态，引发重绘
		invalidate();
	}


	@Override
	public void OnFontChanged() {
		mFixedTypePageViewImp.OnFontChanged();
	}


	@Override
	public boolean drawCurPage(boolean bHistory, boolean bInvalidate, boolean bPrompt) {
		// When the delegate fails to draw, this returns false before any invalidate. On success a
		// repaint is requested only if bInvalidate is true.
		if (!mFixedTypePageViewImp.drawCurPage(bHistory, bInvalidate, bPrompt)) {
			return false;
		}
		
		if (bInvalidate) {
			invalidate();
		}
		
		return true;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The order sets the layering: the superclass first, then the page content, then the
		// reading-data overlay, so highlights appear above the page.
		super.onDraw(canvas);
		mFixedTypePageViewImp.onDraw(canvas);

		if (null != mReadingDataUIMgr) {
			mReadingDataUIMgr.draw(canvas, this);
		}
	}

	
	@Override
	public ReadingViewHandler.MovableState checkMovable(int dx, int dy) {
		return mFixedTypePageViewImp.checkMovable(dx, dy);
	}


	@Override
	public boolean movePage(int dx, int dy) {
		// invalidate runs even when the move was refused, and the delegate's result is still
		// returned unchanged.
		boolean ret = mFixedTypePageViewImp.movePage(dx, dy);
		
		// 改变状态，引发重绘
		invalidate();
		
		return ret;
	}


	@Override
	public void setContentBox(boolean isContentBox) {
		mFixedTypePageViewImp.setContentBox(isContentBox);
	}


	@Override
	public boolean getContentBox() {
		return mFixedTypePageViewImp.getContentBox();
	}


	@Override
	public Rect logicToClient(CommonRect docRect) {
		return mFixedTypePageViewImp.logicToClient(docRect);
	}
	
	
	@Override
	public CommonRect clientToLogic(Rect clientRt) {
		return mFixedTypePageViewImp.clientToLogic(clientRt);
	}
	
	
	@Override
	public Point logicToClient(FloatPoint pt) {
		return mFixedTypePageViewImp.logicToClient(pt);
	}

	
	@Override
	public int logicToClient(float docLen) {
		return mFixedTypePageViewImp.logicToClient(docLen);
	}
	
	
	@Override
	public FloatPoint clientToLogic(Point pt) {
		return mFixedTypePageViewImp.clientToLogic(pt);
	}


	/**
	 * Converts a length in page pixels to logical document units using the delegate's current
	 * scale.
	 */
	public int pageToLogic(int length) {
		return mFixedTypePageViewImp.pageToLogic(length);
	}


	public CommonRect pageToLogic(Rect pageRect) {
		return mFixedTypePageViewImp.pageToLogic(pageRect);
	}


	@Override
	public void zeroOffsets() {
		mFixedTypePageViewImp.zeroOffsets();
	}


	@Override
	public boolean updateOffsetWhenCenteredAs(Point pt, boolean refresh) {
		return mFixedTypePageViewImp.updateOffsetWhenCenteredAs(pt, refresh);
	}


	@Override
	public Point logicToPage(FloatPoint docPt) {
		return mFixedTypePageViewImp.logicToPage(docPt);
	}
	
	
	public boolean updateScales() {
		return mFixedTypePageViewImp.updateScales();
	}
	
	
	public float getFitWidthScale() {
		return mFixedTypePageViewImp.getFitWidthScale();
	}


	@Override
	public boolean getGotoPageState() {
		return mFixedTypePageViewImp.getGotoPageState();
	}


	@Override
	public float getCurScale() {
		return mFixedTypePageViewImp.getCurScale();
	}


	@Override
	protected int getHorizontalBlankLength() {
		// 这里返回空白为0
		return 0;
	}


	@Override
	protected int getVerticalBlankLength() {
		// 这里返回空白为0
		return 0;
	}


	// 不支持页边距
	@Override
	public void setMargin(int left, int right, int top, int bottom) {
	}

	
	@Override
	public void setLeftMargin(int left, boolean updateWidth) {
	}


	@Override
	public void setRightMargin(int right, boolean updateWidth) {
	}


	@Override
	public void setTopMargin(int top, boolean updateHeight) {
	}


	@Override
	public void setBottomMargin(int bottom, boolean updateHeight) {
	}


	@Override
	public int getLeftMargin() {
		// All four margin getters return 0 because the margin setters ignore their input.
		return 0;
	}


	@Override
	public int getRightMargin() {
		return 0;
	}


	@Override
	public int getTopMargin() {
		return 0;
	}


	@Override
	public int getBottomMargin() {
		return 0;
	}
	
	
	@Override
	public boolean haveSameCoordsSystems() {
		// Client pixels and logical document units differ here, so callers must convert through
		// logicToClient and clientToLogic rather than using coordinates directly.
		return false;
	}


	@Override
	public boolean getOffsetFromClientToImage(Offset dest) {
		return mFixedTypePageViewImp.getOffsetFromClientToImage(dest);
	}


	@Override
	public int getParaIndex() {
		// 0 is also returned when no flow position is found, so a failed lookup looks the same as
		// the first paragraph.
		CxFlowPosition flowPos = getFlowPosition();
		return flowPos == null ? 0 : flowPos.paraIndex;
	}


	@Override
	public int getElemIndex() {
		CxFlowPosition flowPos = getFlowPosition();
		return flowPos == null ? 0 : flowPos.elemIndex;
	}
	
	
	/**
	 * Builds the point (0, 0) on the current page and asks the structure document for its flow
	 * position. For example, with page 5 shown the query is pagenum 5, xpos 0, ypos 0, which gives
	 * the paragraph and element at the top-left of that page. Returns null if the wrapper, the
	 * structure document or the lookup is unavailable.
	 */
	private CxFlowPosition getFlowPosition() {
		if (null == mDocWrapper 
				|| null == mDocWrapper.GetStructureDoc()) {
			return null;
		}
		
		CxFixedPosition fixedpos = new CxFixedPosition();	
		fixedpos.pagenum = getCurPageNo();
		fixedpos.xpos = 0;
		fixedpos.ypos = 0;
		
		CxFlowPosition flowPos = new CxFlowPosition();
		boolean ret = mDocWrapper.GetStructureDoc().GetFlowPosition(fixedpos, flowPos);
		
		return ret ? flowPos : null;
	}


	@Override
	public CEBXDocWrapper getDocWrapper() {
		return mDocWrapper;
	}


	@Override
	public boolean getRightBottomPoint(FloatPoint dest) {
		CommonRect pageRect = new CommonRect(); 
		// Uses the content box of the current page in logical coordinates. On failure, dest is
		// left untouched and false is returned.
		if (!mFixedTypePageViewImp.getPageBox(getCurPageNo(), PageRender.PAGEBOXTYPE_CONTENTBOX, pageRect)) {
			return false;
		}
		
		dest.x = pageRect.right;
		dest.y = pageRect.bottom;
		return true; 
	}


	@Override
	public boolean getLeftTopPoint(FloatPoint dest) {
		CommonRect pageRect = new CommonRect(); 
		if (!mFixedTypePageViewImp.getPageBox(getCurPageNo(), PageRender.PAGEBOXTYPE_CONTENTBOX, pageRect)) {
			return false;
		}
		
		// Same content-box lookup as getRightBottomPoint, but taking the left and top edges
		// instead.
		dest.x = pageRect.left;
		dest.y = pageRect.top;
		return true; 
	}


}
