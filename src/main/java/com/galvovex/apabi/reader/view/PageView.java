/*
 * Base class for a reading page view. It keeps the view size, four margins and a page count, and
 * derives the page box as the view size minus the margins. Navigation, zoom, offset and paragraph
 * hooks return neutral defaults that subclasses override. Pixel memory comes from an attached
 * ViewMemHolder: ensureMemoryIsReady checks that it covers the view, and switchThemeBackground
 * either fills it with a solid theme colour or tiles a cached parchment block into it. isBegin and
 * isEnd wrap the subclass's isBeginReached and isEndReached, adding a toast when a boundary is
 * hit.
 */
package com.galvovex.apabi.reader.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.domain.doc.PageRender;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.common.ZoomTypeCorrectionInfo;
import com.galvovex.apabi.reader.view.memory.ViewMemHolder;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.commondef.CommonRect;

import java.io.IOException;
import java.io.InputStream;

public abstract class PageView extends View implements Magnifiable
{
	/**
	 * Default margin in pixels, used for all four sides; the margin setters below reject only
	 * negative values and do not clamp to the MIN/MAX range.
	 */
	public static final int DEFAULT_PAGE_MARGIN_VALUE = 10;
	public static final int MIN_PAGE_MARGIN = 0, MAX_PAGE_MARGIN = 60;
	
	//边距空白
	protected int mLeftMargin = DEFAULT_PAGE_MARGIN_VALUE, mRightMargin = DEFAULT_PAGE_MARGIN_VALUE, mTopMargin = DEFAULT_PAGE_MARGIN_VALUE, mBottomMargin = DEFAULT_PAGE_MARGIN_VALUE;
	
	public PageView(Context context)
	{
		super(context);
		mContext = context;
	}
	
	/**
	 * The page box is not derived here, so mPageBoxWidth and mPageBoxHeight stay 0 until
	 * initialize or setMargin runs.
	 */
	public PageView(Context context, long pageCount, int viewWidth, int viewHeight) {
		
		super(context);
		mContext = context;
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		mPageCount = pageCount;
	}
	
	/**
	 * Any previously attached holder has its data recycled before it is replaced, and this happens
	 * even when the same holder is passed in again.
	 */
	public void setMemHolder(ViewMemHolder memHolder) {
		
		if(mMemHolder != null) {
			mMemHolder.recyleData();
		}
		
		mMemHolder = memHolder;
	}
	
	/**
	 * The page box is the view minus the current margins; for example, 720x1280 with the default
	 * margins of 10 gives 700x1260.
	 */
	public void initialize(PageViewInitParam param) {
		
		mViewWidth = param.viewWidth;
		mViewHeight = param.viewHeight;
		
		mPageBoxWidth = mViewWidth - getHorizontalBlankLength();
		mPageBoxHeight = mViewHeight - getVerticalBlankLength();
	}
	
	public PageViewInitParam getInitParam() {
		
		PageViewInitParam ret = new PageViewInitParam();
		getInitParam(ret);
		return ret;
	}
	
	public void getInitParam(PageViewInitParam param) {
		
		param.viewWidth = mViewWidth;
		param.viewHeight = mViewHeight;
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////
	public boolean isPendingState()
	{
		return false;
	}
	public void setPendingState()
	{
		return;
	}
	public void clearPendingState()
	{
		return;
	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	//边距空白
	public int getLeftMargin()
	{
		return mLeftMargin;
	}
	public int getRightMargin()
	{
		return mRightMargin;
	}
	public int getTopMargin()
	{
		return mTopMargin;
	}
	public int getBottomMargin()
	{
		return mBottomMargin;
	}

	//释放共用内存
	public void releaseSharedMemory()
	{
		return;
	}
	

	public void setExtraDrawer(ViewExtraDrawer extraDrawer)
	{
		mExtraDrawer = extraDrawer;
	}
	
	/**
	 * Subclasses override this; only the value 1 switches the boundary prompts to their
	 * fixed-layout strings.
	 */
	public int getViewType()
	{
		return 0;//0: 非定版，1：定版，2：全文
	}

	/**
	 * Only the view size changes here; the page box keeps its old value until initialize or
	 * setMargin recomputes it.
	 */
	public void setViewBox(int Width, int Height)
	{
		mViewWidth = Width;
		mViewHeight = Height;
	}
	public Size getViewBox()
	{
		return new Size(mViewWidth, mViewHeight);
	}
	
	//定版接口
	public int getCurPageNo()
	{
		return 0;	
	}
	public void setCurPageNo(int PageNo)
	{
		return;
	}
	
	
	//全文接口
	public boolean correctZoomType(ZoomTypeCorrectionInfo dstInfo)
	{
		return false;
	}
	public boolean isMaxScale()
	{
		return false;
	}
	public boolean isMinScale()
	{
		return false;
	}
	public float getScale()
	{
		return 1;
	}
	public boolean setScale(float scale)
	{
		return false;
	}
	public int getZoomType()
	{
		return 0;
	}
	public void setZoomType(int ZoomType)
	{
		return;
	}
	public int getOffsetX()
	{
		return 0;
	}
	public void setOffsetX(int OffsetX)
	{
		return;
	}
	public int getOffsetY()
	{
		return 0;
	}
	public void setOffsetY(int OffsetY)
	{
		return;
	}
	public void setBasePosY(double BasePosY)
	{
		return;
	}
	public double getBasePosY()
	{
		return 0;
	}
	
	public void setParaIndex(int ParaIndex)
	{
		return;
	}
	public int getParaIndex()
	{
		return 0;
	}
	public int getNextParaIndex()
	{
		return 0;
	}
	public void setElemIndex(int ElemIndex)
	{
		return;
	}
	public int getElemIndex()
	{
		return 0;
	}
	public int getNextElemIndex()
	{
		return 0;
	}
	public void setRowCount(int RowCount)
	{
		return;
	}
	public int getRowCount()
	{
		return 0;
	}
	
	public boolean isBeginReached() {
		
		return false;
	}
	
	public boolean isEndReached() {
		
		return false;
	}

	public int getPromptIdForBeginReached() {
		
		return (getViewType() == 1) ? R.string.prompt_fixed_prevPage : R.string.prompt_reflow_prevPage; 
	}
	
	public int getPromptIdForEndReached() {
		
		return (getViewType() == 1) ? R.string.prompt_fixed_nextPage : R.string.prompt_reflow_nextPage;
	}

	protected void showToast(int stringId) {
		
		ReaderToast.getInstance().show(getContext(), stringId, false);
	}
	
	/**
	 * The toast appears on every call that finds the start, so code that only needs the check
	 * should call isBeginReached directly.
	 */
	public boolean isBegin() {
		
		boolean isBegin = isBeginReached();
		
		if(isBegin) {
			
			//show a toast for prompt
			showToast(getPromptIdForBeginReached());
		}
		
		return isBegin;	
	}
	
	public boolean isEnd() {
		
		boolean isEnd = isEndReached();
		
		if(isEnd) {
			
			showToast(getPromptIdForEndReached());
		}
		
		return isEnd;	
	}
	
	public void prevPage() {
		
		return;
	}
	
	public void nextPage() {
		
		return;
	}
		
	public void gotoPage(long page) {
		
		return;
	}

	public void   adjustZoomFactorToValidRange() {
		
		return;
	}
	
	public void   onPageZoomOut() {
		
		return;
	}
	
	public void   onPageZoomIn() {
		
		return;
	}

    public void OnFontChanged()
    {
        return;
    }

	public abstract boolean getGotoPageState();
	
	public abstract float getMaxScale();
	
	public abstract float getMinScale();
	
	/**
	 * The default returns false, meaning nothing was drawn.
	 */
	public boolean drawCurPage(boolean fromHistory, boolean force, boolean forInitialization) {
		return false;
	}

	public abstract FloatPoint clientToLogic(Point pt);

	/**
	 * 
	 * @param rect: client coordinate
	 */
	public abstract CommonRect clientToLogic(Rect rect);
	/**
	 * Returns Updated when the holder has just allocated a buffer, NoNeedUpdate when an existing
	 * buffer is reused, and UpdateFailed when no holder is attached, no buffer is returned or the
	 * buffer is too small. For example, a 720x1280 view needs at least 921600 ints.
	 */
	protected int ensureMemoryIsReady() {
		
		int ret = MemoryUpdateState_UpdateFailed;
		
		//MemHolder may not be attached.
		if(mMemHolder != null) {
		
			ViewMemHolder.AllocInfo allocInfo = new ViewMemHolder.AllocInfo();
			int[] pageData = mMemHolder.getMemory(allocInfo);
			
			// the memory must cover the whole view
			if(pageData != null) {
				
				if(pageData.length >= mViewWidth * mViewHeight) {
					
					ret = allocInfo.isAllocated ? MemoryUpdateState_Updated : MemoryUpdateState_NoNeedUpdate;
				}
			}
		}
		
		return ret;
	}
	
	protected final static int MemoryUpdateState_Updated = 0, MemoryUpdateState_NoNeedUpdate = 1, MemoryUpdateState_UpdateFailed = 2;
	
	
	/////////////////////////////////////抽取共同操作/////////////////////////////////////////

	public boolean onViewTouchEvent(MotionEvent evt)
	{
		return false;
	}

	public void setContentBox(boolean IsContentBox)
	{
		return;
	}
	public boolean getContentBox()
	{
		return false;
	}
	
	public void cloneContent(PageView src)
	{
		return;
	}
	
	abstract public void zeroOffsets();
	/**
	 *-----------------坐标变换------------------------------------
	 * 
	 */
	abstract public Point logicToClient(FloatPoint docPt);
	abstract public Rect logicToClient(CommonRect docRect);

	/**
	 * The int document coordinates are widened to floats and converted by the subclass's
	 * logicToClient; the result is written into the caller's point, and the method always returns
	 * true.
	 */
	public boolean docToClient(int docX, int docY, Point ptInXY) {
		
		Point pt = logicToClient(new FloatPoint(docX, docY));
		
		ptInXY.x = pt.x;
		ptInXY.y = pt.y;
		return true;
	}
	
	public Point logicToPage(FloatPoint docPt) {
		return null;
	}
	
	/**
	 * The default is a 1:1 mapping with truncation, so 12.9 becomes 12.
	 */
	public int logicToClient(float logicLen) {
		return (int)logicLen;
	}
	
	/**
	 * mMemHolder must already be attached, since it is dereferenced here and in drawParchmentBg
	 * without a null check. A pure-colour theme fills the whole view buffer; any other theme goes
	 * through the parchment path.
	 */
	protected void switchThemeBackground(Context ctx) {
		
		ThemeManager themeMgr = ThemeManager.getInstance();
		
		if(themeMgr.isPureColorTheme()) {
		
			//purecolor theme
			int[] pageData = mMemHolder.getMemory();
			
			if(pageData == null) {
				
				ReaderLog.e("PageView", "No memory");
			}
			else {
				
				themeMgr.setBgColorByTheme(pageData, mViewWidth, mViewHeight, ctx);
			}
		}
		else {
			
			//parcherment
			drawParchmentBg();
		}
	}	
	
	/**
	 * Caches one block that is as wide as the content box and as tall as the decoded bitmap. The
	 * block is rebuilt only when it is missing or the content width has changed, so a change in
	 * height alone reuses it.
	 */
	private void prepareParchmentBuffer() {
		
		//padding space should not be covered by the parcherment's buffer.
		if(mMemHolder != null) {
			
			int contentBoxWidth = mViewWidth - getHorizontalBlankLength();
			
			// rebuild the block when it is missing or the content width has changed
			if((mParchmentBuffer == null) || (mParchmentBufferSize == null) || (mParchmentBufferSize.width != contentBoxWidth)) {
				
				Resources resources = mContext.getResources();
				InputStream bmpInputStream = resources.openRawResource(R.drawable.reader_settings_theme_parcherment_bitmap_middle);
				
				if(bmpInputStream != null) {
					
					BitmapFactory.Options options = new BitmapFactory.Options();		
					options.inJustDecodeBounds = true;
					// This bounds-only pass reads the bitmap size without decoding its pixels, so
					// the sample size can be chosen before the real decode.
					BitmapFactory.decodeStream(bmpInputStream, null, options);
					try {
						bmpInputStream.close();
					} catch (IOException e) {
						ReaderLog.e("PageView", "close failed");
					}
					// The first decode consumed the stream, so it is reopened for the full decode.
					bmpInputStream = resources.openRawResource(R.drawable.reader_settings_theme_parcherment_bitmap_middle);
				
					options.inJustDecodeBounds = false;
					
					options.inSampleSize = calcSampleSize(options.outWidth, options.outHeight);
					
					//fill with parcherment color.
					int[] pageData = mMemHolder.getMemory();
					ThemeManager.getInstance().fillWithParchmentColor(pageData);
				
					Bitmap bm = BitmapFactory.decodeStream(bmpInputStream, null, options);	
					
					// After the sampled decode, outHeight holds the decoded height; for example, a
					// content width of 700 and a height of 240 give a block of 168000 ints.
					int blockLength = contentBoxWidth * options.outHeight;
					mParchmentBuffer = new int[blockLength];
					
					if(mParchmentBufferSize == null) {
						mParchmentBufferSize = new Size();
					}
					
					mParchmentBufferSize.width = contentBoxWidth;
					mParchmentBufferSize.height = options.outHeight;
					
					fillBufferBlock(options, contentBoxWidth, bm, mParchmentBuffer);				
				}
			}
		}
	}
	
	/**
	 * Because the block is exactly one content row wide, copying blocks one after another stacks
	 * them vertically through the content area.
	 */
	private void drawParchmentBg() {
		
		//1. prepare the parchment bmp block if needed.
		prepareParchmentBuffer();
		
		//2. create parchment color.
		int contentBoxWidth = mViewWidth - getHorizontalBlankLength();
		int contentBoxHeight = mViewHeight - getVerticalBlankLength();
		int contentBoxBlockLength = contentBoxWidth * contentBoxHeight;
		
		int[] pageData = mMemHolder.getMemory();
		ThemeManager.getInstance().fillWithParchmentColor(pageData);
		
		//3. fill each sub block.
		int blockLength = mParchmentBuffer.length;
		// For example, a 700x1260 content area with a 700x240 block gives 882000 / 168000 = 5 full
		// blocks, and the remaining 42000 ints copy the first 60 rows of the block.
		int numOfBlocks = contentBoxBlockLength / blockLength;
		int destOffset, blockIndex;

		for(blockIndex = 0; blockIndex < numOfBlocks; blockIndex++) {
			
			destOffset = blockIndex * blockLength;
			System.arraycopy(mParchmentBuffer, 0, pageData, destOffset, mParchmentBuffer.length);
		}
		
		//4. fill the remain appropriate.
		int roundedLength = numOfBlocks * mParchmentBuffer.length;
		int remains = contentBoxBlockLength - roundedLength;
		
		if(remains > 0) {
			
			System.arraycopy(mParchmentBuffer, 0, pageData, roundedLength, remains);
		}
	}
	
	/**
	 * Copies the bitmap into the block side by side, using contentBoxWidth as the row stride. For
	 * example, a 300-pixel bitmap and a width of 700 give offsets 0, 300 and 600 with widths 300,
	 * 300 and 100; the loop stops at offset 900. It returns the same bitmap it was given.
	 */
	private Bitmap fillBufferBlock(BitmapFactory.Options options, int contentBoxWidth, Bitmap bm, int[] oneBlock) {
		
		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();
		
		// tile the bitmap horizontally across one block row
		int cellLineOffset;
		for(int index = 0; ; index++) {
			
			cellLineOffset = index * bmWidth;
			if(cellLineOffset > contentBoxWidth) {
				break;
			}
			int currentBmpWidth = (cellLineOffset + bmWidth > contentBoxWidth) ? contentBoxWidth - cellLineOffset : bmWidth; 
			bm.getPixels(oneBlock, cellLineOffset, contentBoxWidth, 0, 0, currentBmpWidth , bmHeight);
		}
		
		return bm;
	}
	
	/**
	 * Compares the bitmap with 320x480 using integer division and keeps the larger ratio:
	 * 1280x1920 gives 4, and 960x960 gives max(3, 2) = 3. Results of 0 or 1 make BitmapFactory
	 * decode at full size.
	 */
	private int calcSampleSize(int originWidth, int originHeight) {
		
		int byWidth = originWidth / 320, byHeight = originHeight / 480;
		
		byWidth = byWidth > byHeight ? byWidth : byHeight;
		
		return byWidth;
	}
	
	
	
	/**
	 * By default, views report that movement is unsupported.
	 */
	public ReadingViewHandler.MovableState checkMovable(int extraX, int extraY) {
		
		return ReadingViewHandler.MovableState.E_UNSUPPORTEDOPERATION;
	}
	
	/**
	* @param extraX, extraY
	* movement along X/Y direction is represented by its following parameter
	* positive value means forward movement
	* and negative value represents backward movement 
	*/
	public boolean movePage(int extraX, int extraY) {
		
		return false;
	}
	
	public void onMovePageFinished() {
		
		return;
	}
	
	protected int getHorizontalBlankLength() {
		
		return mLeftMargin + mRightMargin;
	}
	
	protected int getVerticalBlankLength() {
		
		return mTopMargin + mBottomMargin;
	}
	
	/**
	 * All four margins are set without intermediate recomputation, and the page box is then
	 * derived once. A negative argument leaves that side's old margin in place but still takes
	 * part in the recomputation.
	 */
	public void setMargin(int left, int right, int top, int bottom) {
		
		setLeftMargin(left, false);
		setRightMargin(right, false);
		setTopMargin(top, false);
		setBottomMargin(bottom, false);
		
		mPageBoxWidth = mViewWidth - (mLeftMargin + mRightMargin);
		mPageBoxHeight = mViewHeight - (mTopMargin + mBottomMargin);	
	}

	/**
	 * When the flag is false the page box is left stale, and the caller must recompute it, as
	 * setMargin does.
	 */
	public void setLeftMargin(int left, boolean needUpdatePageBoxWidth) {
		
		if(left >= 0) {
			
			mLeftMargin = left;
			
			if(needUpdatePageBoxWidth) {
				
				mPageBoxWidth = mViewWidth - (mLeftMargin + mRightMargin);
			}
		}
	}
	
	public void setRightMargin(int right, boolean needUpdatePageBoxWidth) {
		
		if(right >= 0) {
			mRightMargin = right;
		
			if(needUpdatePageBoxWidth) {
			
				mPageBoxWidth = mViewWidth - (mLeftMargin + mRightMargin);
			}
		}
	}
	
	public void setTopMargin(int top, boolean needUpdatePageBoxHeight) {
		
		if(top >= 0) {
			mTopMargin = top;
		
			if(needUpdatePageBoxHeight) {
			
				mPageBoxHeight = mViewHeight - (mTopMargin + mBottomMargin);
			}
		}
	}
	
	public void setBottomMargin(int bottom, boolean needUpdatePageBoxHeight) {
		
		if(bottom >= 0) {
			mBottomMargin = bottom;
		
			if(needUpdatePageBoxHeight) {
			
				mPageBoxHeight = mViewHeight - (mTopMargin + mBottomMargin);
			}
		}
	}
	
	/**
	 * Decodes the parchment bitmap once and caches it, then tiles it over the whole view
	 * rectangle, not just the margins.
	 */
	protected void drawParchmentAtMargins(Canvas canvas) {
		
		if(mParchmentBmp == null) {
			mParchmentBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.reader_settings_theme_parcherment_bitmap_middle);
		}
		int viewWidth  = getViewWidth();
		int viewHeight = getViewHeight();
		
		Rect screenRect   = new Rect(0, 0, viewWidth, viewHeight);
		
		drawParchmentToTargetRect(canvas, screenRect);
	}
	
	/**
	 * Rebuilds the view width from the page box plus the margins; this matches mViewWidth only
	 * while the page box was derived from the current size.
	 */
	protected int getViewWidth() {
		
		return mPageBoxWidth + getHorizontalBlankLength();
	}
	
	protected int getViewHeight() {
		
		return mPageBoxHeight + getVerticalBlankLength();
	}
	
	/**
	 * Tiles the bitmap at its natural size from the top-left corner, row by row. For a 720-wide
	 * target and a 300-wide tile, tiles start at 0, 300 and 600, and the row stops once the left
	 * edge reaches 900; the last tile extends past the target edge.
	 */
	private void drawParchmentToTargetRect(Canvas canvas, Rect targetRect) {
		
		Rect srcRect = new Rect(0, 0, mParchmentBmp.getWidth(), mParchmentBmp.getHeight());
		
		Rect tmpDst   = null;
		Rect totalDst = new Rect(targetRect.left, 
				targetRect.top, 
				targetRect.left + mParchmentBmp.getWidth(), 
				targetRect.top + mParchmentBmp.getHeight());
		
		int limitY    = targetRect.bottom, limitX = targetRect.right;
		
		while (totalDst.top < limitY) {
			
			tmpDst     = new Rect(totalDst);

			while (tmpDst.left < limitX) {
				
				canvas.drawBitmap(mParchmentBmp, srcRect, tmpDst, null);
				
				transplantRightward(tmpDst, mParchmentBmp.getWidth());
			}
			
			transplantDownward(totalDst, mParchmentBmp.getHeight());
		}
	}
	
	private void transplantRightward(Rect dstRect, int right) {
		
		dstRect.left += right;
		dstRect.right += right;
	}
	
	private void transplantDownward(Rect dstRect, int bottom) {
		
		dstRect.top += bottom;
		dstRect.bottom += bottom;
	}
	
	public boolean updateOffsetWhenCenteredAs(Point ptCenter, boolean multiPageState) {
		
		return false;
	}

	
	/**
	 * Hands out the holder's array reference itself, not a copy, with the page-box size; the
	 * holder must be attached.
	 */
	public boolean getImageInfo(ImageInfo dest) {
		
		boolean ret = false;

		int[] pageData = mMemHolder.getMemory();
		
		if(pageData == null) {
			
			ret = false;
		}
		else  {
			
			dest.buffer = pageData;
			dest.width = mPageBoxWidth;
			dest.height = mPageBoxHeight;
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Decodes the magnifier drawable and returns null when there is no Context or no Resources.
	 */
	public Bitmap getBackgroundImage() {
		Bitmap ret = null;
		if (mContext != null) {
			Resources res = mContext.getResources();
			if (res != null) {
				TypedValue value = new TypedValue();
				res.openRawResource(R.drawable.magnifier, value);
	
				ret = BitmapFactory.decodeResource(res, R.drawable.magnifier);
			}
		}
		
		return ret;
	}
	
	/**
	 * The long page count is narrowed to an int.
	 */
	public int getPageCount() {
		
		return (int)mPageCount;
	}

	public PageRender getPageRender(){
		return null;
	}
	
	
	/**
	 * View size minus the margins, kept in sync by initialize and the margin setters.
	 */
	protected int mPageBoxWidth;
	protected int mPageBoxHeight;
	protected int mViewWidth;
	protected int mViewHeight;
	protected long mPageCount = 0;
	protected ViewMemHolder mMemHolder = null;
	protected Context mContext = null;
	protected boolean mIsGoingToPage = false;
	protected ViewExtraDrawer mExtraDrawer = null;

	protected float mDocUnitToDots = 0;
	protected boolean mDocUnitToDotsGot = false;

	/**
	 * Parchment cache: the tiled row block, its width and height, and the bitmap used for canvas
	 * tiling.
	 */
	private int[] mParchmentBuffer = null;	
	private Size mParchmentBufferSize = null;
	private Bitmap mParchmentBmp = null;
	

}
