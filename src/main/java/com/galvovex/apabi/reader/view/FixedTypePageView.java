/*
 * Shows one page of a fixed-layout document and draws it from an int pixel buffer. Only the part
 * of the page around the visible window is rendered into that buffer. The outer view holds the
 * page number, zoom scale, zoom type, smooth flag and page-box choice, and hands geometry, scroll
 * offsets and buffering to a Drawer, which is a BufferedDrawer here. Changing the page, scale,
 * smooth flag, box type or font calls cleanBufferedBitmap, which only marks the buffer stale. The
 * next drawCurPage then recomputes scales and the page rectangle, clamps offsets, sizes the buffer
 * rectangle from the available memory and asks the PageRender to fill it. Coordinates move between
 * document units, page pixels (units times dots-per-unit times scale) and client pixels (page
 * pixels minus the page's left-top and the scroll offset).
 */
package com.galvovex.apabi.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.doc.PageRender;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.common.MotionDirection;
import com.galvovex.apabi.reader.view.common.Offset;
import com.galvovex.apabi.reader.view.common.ZoomTypeCorrectionInfo;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.LengthConverter;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonRect;

/**
 * PageView for non-reflowable content.
 */
public class FixedTypePageView extends PageView {
    private static final String TAG = "FixedTypePageView";

    // distance within which a side of the page counts as reached, in px.
    private static final int DISTANCE_FOR_MOVABLE_CHECK = 10;

    /**
     * 可以忽略的缩放倍率差距最小值.
     */
    private static final float DELTA_SCALE = 0.001f;

    /**
     * Smallest magnitude of the dots-per-unit times scale factor that the page-to-document
     * conversions will divide by; below it they log an error and return 0 or null instead.
     */
    private static final float MIN_DIVDER = 1.0e-6F;

    /**
     * Size in pixels of the current page at the current scale, written by
     * BufferedDrawer.drawCurPage and updatePageRect; both stay zero until one of them runs, and
     * correctZoomType then computes the page rectangle itself.
     */
    private int mPageHeight;
    private int mPageWidth;

    /**
     * Scale array of pre-defined zooming rates.
     */
    private float mScaleArray[] = new float[] {
            0.010f,
            0.020f,
            0.040f,
            0.060f,
            0.080f,
            0.100f,
            0.250f,
            0.500f,
            0.750f,
            1.0f,
            1.5f,
            2.0f,
            2.5f,
            3.0f,
            4.0f
    };

    /**
     * Current page number.
     * 当前页.
     */
    protected int mCurPageNum = 1;

    /**
     * 当前缩放率.
     */
    protected float mFixedScale = 1.0f;

    /**
     * Current zoom type: 1 fits the width, 2 fits the page, 4 uses a free
     * zoom value.
     */
    private int mZoomType = 2;

    /**
     * To render the content box or the media box of the page.
     */
    protected boolean mIsContentBox = false;

    /**
     * the threshold value to ensure that the scroll offset of the reading
     * view is actually worth refreshing. <br>
     * if the offset difference is smaller than this bound ,then the refreshing
     * can be skipped since the contents in displayed is almost same as the
     * last one.
     */
    private float mRefreshDistanceLowBound = 5.0f;

    /**
     * switch for "draw" method to draw smooth contents or not.
     */
    protected boolean mUseSmooth = true;

    /**
     * All offset, geometry, buffering and coordinate work is delegated to this drawer, so the
     * outer view's offsets are really the drawer's fields.
     */
    protected Drawer mDrawStrategy = new BufferedDrawer();

    /**
     * Source of page boxes, unit sizes, smoothing parameters and the actual pixel rendering for
     * the current page.
     */
    protected PageRender mPageRender = null;
    /**
     * Read only when the view is landscape, to choose between fit-width and fit-page for the
     * minimum scale; a null config means fit-width.
     */
    private CustomViewConfig mCustomConfig = null;

    /**
     * Construction.
     *
     * @param context        The context of this image view.
     * @param pageRender     The renderer offering services about document content.
     * @param pageCount      The number of the pages.
     * @param viewWidth      The width of the view, in dots.
     * @param viewHeight     The height of the view, in dots.
     */

    public FixedTypePageView(Context context, PageRender pageRender, long pageCount, int viewWidth, int viewHeight) {
        // This constructor leaves mCustomConfig null, so a landscape view takes fit-width as its
        // minimum scale.
        super(context, pageCount, viewWidth, viewHeight);
        mPageRender = pageRender;

    }

    /**
     * Same as the four-argument constructor, but the given config decides the landscape minimum
     * scale in BufferedDrawer.updateScales.
     */
    public FixedTypePageView(Context context, PageRender pageRender, long pageCount, int viewWidth, int viewHeight, CustomViewConfig customConfig) {
        super(context, pageCount, viewWidth, viewHeight);
        mPageRender = pageRender;
        setCustomViewConfig(customConfig);

    }

    /**
     * Only stores the config; the minimum scale changes on the next updateScales call, not here.
     */
    public void setCustomViewConfig(CustomViewConfig customConfig) {
        mCustomConfig = customConfig;
    }

    @Override
    public PageRender getPageRender() {
        return mPageRender;
    }

    /**
     * Pending means smooth rendering is off. setPendingState and clearPendingState go through
     * setSmoothFlag, which also marks the buffer stale, while movePage clears mUseSmooth directly.
     */
    @Override
    public boolean isPendingState() {
        return !mUseSmooth;
    }

    @Override
    public void setPendingState() {
        setSmoothFlag(false);
    }

    @Override
    public void clearPendingState() {
        setSmoothFlag(true);
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public int getCurPageNo() {
        return mCurPageNum;
    }

    /**
     * Unlike gotoPage, this does no range check, no scale update and no redraw; it only marks the
     * buffer stale so the next draw renders the new page.
     */
    @Override
    public void setCurPageNo(int curPage) {
        if (mCurPageNum != curPage) {
            mCurPageNum = curPage;
            if (mDrawStrategy != null) {
                mDrawStrategy.cleanBufferedBitmap();
            }
        }
    }

    @Override
    public float getScale() {
        return mFixedScale;
    }

    /**
     * The last entry of mScaleArray is the largest zoom, so this is true once the scale reaches
     * 4.0.
     */
    @Override
    public boolean isMaxScale() {
        return mFixedScale >= mScaleArray[mScaleArray.length - 1];
    }

    /**
     * mMinScale is 0 until BufferedDrawer.updateScales has run, so before the first scale update
     * this is true only for a scale of 0 or less.
     */
    @Override
    public boolean isMinScale() {
        return mFixedScale <= getMinScale();
    }

    @Override
    public float getMaxScale() {
        return mScaleArray[mScaleArray.length - 1];
    }

    @Override
    public float getMinScale() {
        return mMinScale;
    }

    /**
     * Fit scale for the current page and view, computed in BufferedDrawer.updateScales as
     * fit-width or the smaller of fit-width and fit-height.
     */
    private float mMinScale;

    /**
     * Clamps the scale into [mMinScale, largest array entry] without marking the buffer stale, so
     * the caller has to redraw with a cleaned buffer if the value changed.
     */
    @Override
    public void adjustZoomFactorToValidRange() {
        if (mFixedScale < getMinScale()) {
            mFixedScale = getMinScale();
        }

        float scaleArrayTail = mScaleArray[mScaleArray.length - 1];
        if (mFixedScale > scaleArrayTail) {
            mFixedScale = scaleArrayTail;
        }
    }

    /**
     * Clamps to the first and last array entries (0.01 to 4.0), not to mMinScale, and returns
     * false when clamping happened: setScale(5f) stores 4.0 and returns false. The buffer is
     * marked stale only when the stored value moves by at least DELTA_SCALE.
     */
    @Override
    public boolean setScale(float fixedScale) {
        boolean aimChanged = false;
        if (fixedScale < mScaleArray[0]) {
            fixedScale = mScaleArray[0];
            aimChanged = true;
        } else {
            float scaleArrayTail = mScaleArray[mScaleArray.length - 1];
            if (fixedScale > scaleArrayTail) {
                fixedScale = scaleArrayTail;
                aimChanged = true;
            }
        }

        float oldScale = mFixedScale;
        mFixedScale = fixedScale;

        if (Math.abs(oldScale - mFixedScale) >= DELTA_SCALE && mDrawStrategy != null) {
            mDrawStrategy.cleanBufferedBitmap();
        }

        return !aimChanged;
    }

    @Override
    public int getZoomType() {
        return mZoomType;
    }

    @Override
    public void setZoomType(int zoomType) {
        setZoomType(zoomType, false);
    }

    /**
     * With doCorrection the requested type is stored and then immediately replaced by whatever
     * correctZoomType derives from the page and view sizes, with no result object to report the
     * change.
     */
    public void setZoomType(int zoomType, boolean doCorrection) {
        if (!doCorrection) {
            mZoomType = zoomType;

        } else {
            setZoomTypeWichCorrection(zoomType, null);
        }
    }

    /**
     * The zoom type is written first so that correctZoomType can compare it with the value it
     * derives and report in dest whether they matched.
     */
    public void setZoomTypeWichCorrection(int zoomType,
                                          ZoomTypeCorrectionInfo dest) {
        mZoomType = zoomType;
        correctZoomType(dest);
    }

    /**
     * Derives the zoom type from how the page size compares with the view size, within one pixel:
     * a width match gives 1 in landscape and 2 in portrait, a height match gives 2, anything else
     * 4. dest.corrected is set true only when the derived type equals the one set before. The
     * method returns false when the view has a zero size, and returns false without touching dest
     * when the page rectangle cannot be obtained.
     */
    @Override
    public boolean correctZoomType(ZoomTypeCorrectionInfo dest) {
        boolean correctedFlag = true;
        boolean returnValue = false;
        int oldZoomType = mZoomType;
        boolean ret = true;
        int pageWidth = mPageWidth;
        int pageHeight = mPageHeight;

        // The cached page size is zero before the first draw, so the rectangle is computed from
        // the page box and the current scale instead.
        if (pageWidth == 0 || pageHeight == 0) {
            Rect pageRect = new Rect();
            if (!mDrawStrategy.getPageRect(pageRect)) {
                return returnValue;
            }
            pageWidth = pageRect.width();
            pageHeight = pageRect.height();
        }

        if (mViewWidth != 0 && mViewHeight != 0) {
            if (isNearlyEqual(mViewWidth, pageWidth)) {
                boolean isLandScape = isHorizontalOrientation();
                mZoomType = isLandScape ? 1 : 2;
            } else if (isNearlyEqual(mViewHeight, pageHeight)) {
                mZoomType = 2;
            } else {
                mZoomType = 4;
            }
        } else {
            ret = false;
        }

        if (dest != null) {
            if (oldZoomType != mZoomType) {
                correctedFlag = false;
            }
            dest.corrected = correctedFlag;
        }
        returnValue = ret;

        return returnValue;
    }

    @Override
    public int getOffsetX() {
        return mDrawStrategy.getOffsetX();
    }

    @Override
    public void setOffsetX(int offsetX) {
        mDrawStrategy.setOffsetX(offsetX);
    }

    @Override
    public int getOffsetY() {
        return mDrawStrategy.getOffsetY();
    }

    @Override
    public void setOffsetY(int offsetY) {
        mDrawStrategy.setOffsetY(offsetY);
    }

    /**
     * Copies page, scale, offsets and zoom type from another view. The offsets pass through the
     * drawer, but nothing here marks the buffer stale, so a fresh render depends on the caller.
     */
    @Override
    public void cloneContent(PageView other) {
        super.cloneContent(other);

        mCurPageNum = other.getCurPageNo();
        mFixedScale = other.getScale();

        setOffsetX(other.getOffsetX());
        setOffsetY(other.getOffsetY());

        mZoomType = other.getZoomType();
    }

    /**
     * The values are added to the current offsets rather than replacing them, and a redraw happens
     * only when one axis moves by more than mRefreshDistanceLowBound pixels.
     */
    public void computeOffset(float offsetX, float offsetY) {
        mDrawStrategy.updateOffset(offsetX, offsetY, true);
    }

    @Override
    public boolean isBeginReached() {
        return mCurPageNum <= 1;
    }

    @Override
    public boolean isEndReached() {
        return mCurPageNum >= mPageCount;
    }

    /**
     * No lower-bound check is made here; gotoPage ignores page 0, so on the first page nothing
     * happens.
     */
    @Override
    public void prevPage() {
        gotoPage(mCurPageNum - 1);
    }

    @Override
    public void nextPage() {
        if (mCurPageNum != mPageCount) {
            gotoPage(mCurPageNum + 1);
        }
    }

    /**
     * Advances one screen in the given direction. When the view is within
     * DISTANCE_FOR_MOVABLE_CHECK pixels of that side of the page, it moves instead to the previous
     * or next page (chosen by the flag) and shows the part of that page facing the side it came in
     * from. It returns false at the first or last page, or when the new page's scales cannot be
     * computed.
     */
    public boolean flipScreen(int direction, boolean moveToPrevPageIfSideReached) {
        // Refreshes the cached page rectangle and clamps the offsets first, so that the side
        // distances measured next use the current page size and scale.
        mDrawStrategy.updatePageRect(true);
        if (isSideReached(direction)) {
            // if side reached, then move to the neighbor page;
            // which one is decided by moveToPrevPageIfSideReached.
            if (moveToPrevPageIfSideReached) {
                if (isBegin()) {
                    return false;
                }
                // The page number is changed directly rather than through gotoPage, so nothing is
                // drawn yet; the showXxxPart call below does the drawing after setting the offset.
                mCurPageNum--;
                // updateScales() refreshes the dimension of the new page.
                if (!updateScales()) {
                    return false; // fail if cannot get the dimension correctly.
                }
            } else {
                if (isEnd()) {
                    return false;
                }
                mCurPageNum++;
                if (!updateScales()) {
                    return false; // fail if cannot get the dimension correctly.
                }
            }
            // The new page must not reuse the old page's pixels, so the buffer is marked stale
            // before any show call renders.
            mDrawStrategy.cleanBufferedBitmap();

            // show corresponding part : 由哪一个边打开,所要显示的文档部分,即为与该边相对的文档端的方位区域.
            switch (direction) {
                case MotionDirection.UP: {
                    showBottomPart();
                    break;
                }

                case MotionDirection.DOWN: {
                    showTopPart();
                    break;
                }

                case MotionDirection.LEFT: {
                    showRightPart();
                    break;
                }

                case MotionDirection.RIGHT: {
                    showLeftPart();
                    break;
                }

                default: {
                    break;
                }
            }

            return true;
        } else {
            // Not at a side: scroll within the page by at most one screen along the axis of the
            // direction.
            boolean vertical = MotionDirection.isVertical(direction);
            int correlatedViewSize = vertical ? mViewHeight : mViewWidth;
            boolean negative = false;
            if ((direction == MotionDirection.LEFT) ||
                    (direction == MotionDirection.UP)) {
                negative = true;
            }
            return showScreen(vertical, direction, correlatedViewSize, negative);
        }
    }

    /**
     * Offset 0 puts the page's left edge at the view's left edge; drawCurPage with history keeps
     * this offset, and repairOffset centres the page instead if it is narrower than the view.
     */
    private boolean showLeftPart() {
        mDrawStrategy.setOffsetX(0);
        // update data try memory
        return drawCurPage(true, true, false);
    }

    private boolean showTopPart() {
        mDrawStrategy.setOffsetY(0);
        // update data try memory
        return drawCurPage(true, true, false);
    }

    /**
     * Aligns the page's right edge with the view's right edge: a page box from 0 to 1500 pixels in
     * an 800-pixel view gives offset 700, the largest value repairOffset allows. Returns false
     * when the page box cannot be read.
     */
    private boolean showRightPart() {
        Rect pageRect = new Rect();
        if (mDrawStrategy.getPageRect(pageRect)) {
            int offsetX = pageRect.right - mViewWidth;
            setOffsetX(offsetX);
            // update data try memory
            return drawCurPage(true, true, false);
        }
        return false;
    }

    /**
     * Tolerance of one pixel on either side, so 1079 and 1080 count as equal but 1078 and 1080 do
     * not.
     */
    private boolean isNearlyEqual(int x1, int x2) {
        final int distance = 1;
        int temp = Math.abs(x1 - x2);
        if ((temp <= distance)) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of showRightPart for the vertical axis: the offset puts the page's bottom edge at the
     * view's bottom edge before drawing.
     */
    private boolean showBottomPart() {
        Rect pageRect = new Rect();
        if (mDrawStrategy.getPageRect(pageRect)) {
            int offsetY = pageRect.bottom - mViewHeight;
            setOffsetY(offsetY);
            // update data try memory
            return drawCurPage(true, true, false);
        }
        return false;
    }

    /**
     * Splits the distance left to that side into equal steps no larger than a screen. For dist
     * 1500 in an 800-pixel view, ceiling gives 2 screens and a move of 751; for dist 300 it gives
     * 1 screen and a move of 301, which reaches the side. Returns false without moving when the
     * view size or the screen count is zero.
     */
    private boolean showScreen(boolean vertical, int distanceType,
                               int correlatedViewSize, boolean negative) {
        do {
            if (correlatedViewSize == 0)
                break;

            int dist = mDrawStrategy.getDistanceOf(distanceType);
            int numOfScreens = ceiling(dist, correlatedViewSize);
            if (numOfScreens == 0)
                break;

            int moved = dist / numOfScreens + 1;
            if (negative) {
                // Moving towards the left or top side means lowering the offset, so the step is
                // negated for LEFT and UP.
                moved = -moved;
            }

            drawMovedOnOneDimension(moved, vertical);
            return true;

        } while (false);
        return false;
    }

    private void drawMovedOnOneDimension(int delta, boolean vertical) {
        if (vertical) {
            drawMoved(0, delta);
        } else {
            drawMoved(delta, 0);
        }
    }

    /**
     * Nothing moves when the memory check reports failure; otherwise the deltas are added through
     * updateOffset with a refresh, which redraws only if the move is larger than the refresh
     * threshold.
     */
    private void drawMoved(int deltaX, int deltaY) {

        // 2: memory update failed.
        if (ensureMemoryIsReady() == MemoryUpdateState_UpdateFailed) {
            return;
        }

        mDrawStrategy.updateOffset(deltaX, deltaY, true);
    }

    /**
     * 求向上取整.
     * @param toBeDivided
     * @param divider
     * @return
     */
    private int ceiling(int toBeDivided, int divider) {
        // Integer division rounded up, for a positive divider and a non-negative dividend:
        // ceiling(25, 10) is (25 + 9) / 10 = 3, and ceiling(0, 10) is 0.
        return (toBeDivided + divider - 1) / divider;
    }

    /**
     * Uses the cached page rectangle from the last draw or updatePageRect. A negative distance,
     * where the view lies past the page edge as with a centred small page, also counts as reached.
     */
    public boolean isSideReached(int sideType) {
        return (mDrawStrategy.getDistanceOf(sideType) <= DISTANCE_FOR_MOVABLE_CHECK);
    }

    /**
     * Ignores page numbers outside 1..mPageCount and the current page. Otherwise it switches the
     * page, recomputes the scales (resetting the scale for fit zoom types), marks the buffer stale
     * and draws with history off, so setOffsetForNewPage moves the offsets to the top-left.
     */
    @Override
    public void gotoPage(long pageNum) {
        if (pageNum < 1 || pageNum > mPageCount) {
            return;
        }

        if (mCurPageNum != pageNum) {
            // 当前页.
            mIsGoingToPage = true;
            mCurPageNum = (int) pageNum;

            // 转到新页，需要将原有的剪切图片缓存清空
            if (mDrawStrategy != null) {
                if (!updateScales()) {
                    return;
                }
                // 清除缓冲图片.
                mDrawStrategy.cleanBufferedBitmap();
            }

            // the view will be invalidated in drawCurPage if argument set as true.
            drawCurPage(false, true, true);
            mIsGoingToPage = false;
        }
    }

    @Override
    public void onPageZoomOut() {
        // Within DELTA_SCALE of the minimum there is nothing smaller to go to, so only a message
        // is shown and nothing is redrawn.
        if (Math.abs(mFixedScale - mMinScale) < DELTA_SCALE) {
            ReaderToast.getInstance().show(getContext(),
                    R.string.error_zoomout,
                    false);

        } else {
            // Step-1: find a new smaller scale.
            float newScale = mFixedScale;

            // use nScale assigned here for the for-loop searching.
            int nScale = mScaleArray.length - 1;
            // Searches from the largest entry down for the first value below the current scale:
            // from 1.2 it finds 1.0, from 0.7 it finds 0.5.
            for (; nScale >= 0; nScale--) {
                if (mScaleArray[nScale] < newScale) {
                    newScale = mScaleArray[nScale];
                    break;
                }
            }
            boolean reachedMinScale = false;
            // Steps that would go to or below the fit scale stop at the fit scale instead: at
            // scale 0.7 with a minimum of 0.6, the candidate 0.5 is replaced by 0.6.
            if (newScale <= mMinScale) {
                // there are no more scale-down values.
                newScale = mMinScale;
                reachedMinScale = true;
            }
            mFixedScale = newScale;

            // Step-2: find proper zoom type.
            if (!reachedMinScale) {
                //if there are still some smaller values before reaching min scale,
                //then the zoom type is set to special value.
                mZoomType = 4;
            } else {
                //if min scale reached , then update the zoom type
                //according to the orientation of the view.
                boolean isLandscape = isHorizontalOrientation();
                // At the minimum scale the page fits again, so the zoom type goes back to a fit
                // type: 1 when the view is wider than tall, 2 otherwise.
                mZoomType = isLandscape ? 1 : 2;
            }

            // Step-3: Do repainting.
            mDrawStrategy.cleanBufferedBitmap();
            drawCurPage(true, true, true);
        }
    }

    private boolean isHorizontalOrientation() {
        return (mViewWidth > mViewHeight);
    }

    /**
     * Steps up to the next larger array entry (1.2 becomes 1.5, 2.0 becomes 2.5), switches to free
     * zoom type 4 and redraws with a stale buffer. At the largest entry only a message is shown.
     */
    @Override
    public void onPageZoomIn() {
        if (Math.abs(mFixedScale - mScaleArray[mScaleArray.length - 1]) < DELTA_SCALE) {
            ReaderToast.getInstance().show(getContext(),
                    R.string.error_zoomin,
                    false);
        } else {
            // Step-1: find a new bigger scale.
            float newScale = mFixedScale;
            for (int nScale = 0; nScale < mScaleArray.length; nScale++) {
                if (mScaleArray[nScale] > newScale) {
                    newScale = mScaleArray[nScale];
                    break;
                }
            }
            mFixedScale = newScale;
            // This clamp only matters when the current scale is already above every entry, because
            // the loop then leaves it unchanged.
            if (mFixedScale > mScaleArray[mScaleArray.length - 1]) {
                mFixedScale = mScaleArray[mScaleArray.length - 1];
            }

            // Step-2: set proper zoom type
            mZoomType = 4;

            // Step-3: Do repainting.
            mDrawStrategy.cleanBufferedBitmap();
            drawCurPage(true, true, true);
        }
    }

    /**
     * A font change alters rendered pixels but not geometry, so only the buffer is marked stale
     * and the redraw is left to the next draw call.
     */
    @Override
    public void OnFontChanged() {
        if (mDrawStrategy != null) {
            mDrawStrategy.cleanBufferedBitmap();
        }
    }

    /**
     * Draws through the drawer after making sure the shared memory is ready. Returns false when
     * there is no drawer, when the memory check fails, or when the drawer cannot render.
     */
    @Override
    public boolean drawCurPage(boolean useHistory, boolean invalidate, boolean prompt) {
        if (mDrawStrategy != null) {
            super.drawCurPage(useHistory, invalidate, prompt);

            // refresh the smart pointer of the memory.
            // 2: memory update failed, 0: memory updated.
            int memoryUpdateStatus = ensureMemoryIsReady();
            if (memoryUpdateStatus == MemoryUpdateState_UpdateFailed) {
                ReaderLog.e(TAG, "memory not ready for draw.");
                return false;
            }

            // if memory updatetd ,then the buffered bitmap need be refreshed.
            if (memoryUpdateStatus == 0) {
                // clear the cached bitmap inside the bufferDrawer.
                mDrawStrategy.cleanBufferedBitmap();
            }
            // The stale mark above must be set before this call, so that prepareBufferedArea
            // renders into the refreshed memory instead of treating the old buffer as still valid.
            return mDrawStrategy.drawCurPage(useHistory, invalidate, prompt);
        }
        // 默认显示失败
        return false;
    }

    @Override
    public ReadingViewHandler.MovableState checkMovable(int dx, int dy) {
        return mDrawStrategy.checkMovable(dx, dy);
    }

    /**
     * While dragging, smooth rendering is switched off without marking the buffer stale. Returns
     * false only when the memory check fails; moves under the refresh threshold are dropped but
     * still return true.
     */
    @Override
    public boolean movePage(int dx, int dy) {
        // render without smoothing while dragging.
        mUseSmooth = false;

        if (ensureMemoryIsReady() == MemoryUpdateState_UpdateFailed) {
            return false;
        }

        mDrawStrategy.updateOffset(dx, dy, true);
        return true;
    }

    /**
     * The drawer blits the buffered pixels first, then the extra drawer paints on top of them.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDrawStrategy != null) {
            mDrawStrategy.onDraw(canvas);
        }

        if (mExtraDrawer != null) {
            mExtraDrawer.draw(canvas);
        }
    }

    /**
     * Content box and media box give different page geometry, so the buffer becomes invalid; the
     * next draw recomputes the page rectangle and the scales.
     */
    @Override
    public void setContentBox(boolean isContentBox) {
        if (mIsContentBox != isContentBox) {
            mIsContentBox = isContentBox;

            // 切换边跨类型后,切图缓冲即刻作废.
            mDrawStrategy.cleanBufferedBitmap();
        }
    }

    @Override
    public boolean getContentBox() {
        return mIsContentBox;
    }

    @Override
    public Rect logicToClient(CommonRect docRect) {
        return (mDrawStrategy == null) ? null : mDrawStrategy.logicToClient(docRect);
    }

    @Override
    public CommonRect clientToLogic(Rect clientRt) {
        return (mDrawStrategy == null) ? null : mDrawStrategy.clientToLogic(clientRt);
    }

    @Override
    public Point logicToClient(FloatPoint pt) {
        return (mDrawStrategy == null) ? null : mDrawStrategy.logicToClient(pt);
    }

    /**
     * Converts a length only, with no offset, and truncates: 10 document units at 3 dots per unit
     * and scale 2 give 60 pixels.
     */
    @Override
    public int logicToClient(float docLen) {
        float factorTmp = getDotsPerDocUnitFromCache() * getScale();
        return (int) (docLen * factorTmp);
    }

    @Override
    public FloatPoint clientToLogic(Point pt) {
        return (mDrawStrategy == null) ? null : mDrawStrategy.clientToLogic(pt);
    }

    /**
     * Inverse of the length conversion: 60 pixels at 3 dots per unit and scale 2 give 10 units.
     * Returns 0 when the factor is too small to divide by.
     */
    public int pageToLogic(int length) {
        int result;
        float factorTmp = getDotsPerDocUnitFromCache() * getScale();
        if (Math.abs(factorTmp) < MIN_DIVDER) {
            ReaderLog.e("CalculateError", "ZERO Devider !");
            result = 0;
        } else {
            result = (int) (length / factorTmp);
        }

        return result;
    }

    /**
     * Turns a page-pixel rectangle into document units, returning null when the factor is too
     * small. prepareBufferedArea uses it to tell the renderer which part of the page to draw.
     */
    public CommonRect pageToLogic(Rect pageRect) {
        CommonRect docRt = new CommonRect();

        float factorTmp = getDotsPerDocUnitFromCache() * getScale();

        if (Math.abs(factorTmp) < MIN_DIVDER) {
            ReaderLog.e("CalculateError", "ZERO Devider !");
            docRt = null;
        } else {
            docRt.left = pageRect.left / factorTmp;
            docRt.right = pageRect.right / factorTmp;
            docRt.top = pageRect.top / factorTmp;
            docRt.bottom = pageRect.bottom / factorTmp;
        }

        return docRt;
    }

    /**
     * Resets both offsets without redrawing; a later drawCurPage passes them through repairOffset,
     * which centres a page smaller than the view.
     */
    @Override
    public void zeroOffsets() {
        setOffsetX(0);
        setOffsetY(0);
    }

    @Override
    public boolean updateOffsetWhenCenteredAs(Point pt, boolean refresh) {
        return mDrawStrategy.updateOffsetWhenCenteredAs(pt, refresh);
    }

    /**
     * Maps a document point to page pixels, rounding each axis to the nearest pixel.
     */
    @Override
    public Point logicToPage(FloatPoint docPt) {
        float scale = getScale();
        return new Point(logicToPage(docPt.x, scale),
                logicToPage(docPt.y, scale));
    }

    /**
     * Adding 0.5 before truncating rounds non-negative values: 100 units at 2 dots per unit and
     * scale 1.5 is 300.0 plus 0.5, which gives 300, and 100.3 units gives 301.4, which gives 301.
     */
    private int logicToPage(float docCoord, float scale) {
        return (int) (getDotsPerDocUnitFromCache() * docCoord * scale + 0.5f);
    }

    private Rect logicToPage(CommonRect logicRect) {
        Rect pageRect = new Rect();
        return logicToPage(logicRect, pageRect);
    }

    /**
     * Fills the caller's rect in place and returns that same object, which lets getPageRect write
     * straight into its dest argument.
     */
    private Rect logicToPage(CommonRect logicRect, Rect destRect) {
        float scale = getScale();
        destRect.left = logicToPage(logicRect.left, scale);
        destRect.top = logicToPage(logicRect.top, scale);
        destRect.right = logicToPage(logicRect.right, scale);
        destRect.bottom = logicToPage(logicRect.bottom, scale);
        return destRect;
    }

    /**
     * A change in smoothing changes the rendered pixels, so the buffer is marked stale, but only
     * when the flag actually changes.
     */
    private void setSmoothFlag(boolean useSmooth) {
        if (mUseSmooth != useSmooth) {
            mUseSmooth = useSmooth;

            // 切换平滑模式后,切图缓冲即刻作废.
            mDrawStrategy.cleanBufferedBitmap();
        }
    }

    /**
     * Recomputes mMinScale for the current page and resets the scale to it for fit zoom types. For
     * free zoom, a scale left below the new minimum is raised to it. Returns false when the page
     * box cannot be read.
     */
    public boolean updateScales() {
        if (!mDrawStrategy.updateScales(true)) {
            return false;
        }

        float minScale = getMinScale();
        if (getCurScale() < minScale) {
            setScale(minScale);
        }
        return true;
    }

    /**
     * Scale at which the page width fills the view: a 1080-pixel view and a page of 540 units at 2
     * dots per unit give 1080 / 1080 = 1.0. Returns 0 when the page box cannot be read.
     */
    public float getFitWidthScale() {
        CommonRect pageRect = new CommonRect();
        if (!getPageBox(mCurPageNum, pageRect)) {
            ReaderLog.e(TAG, "GetPageBox failed when getFitWidthScale");
            return 0.0f;
        }

        pageRect.normalize();
        float fDocUnitToDots = getDotsPerDocUnit();
        float fPageWidth = (pageRect.right - pageRect.left) * fDocUnitToDots;
        return mViewWidth / fPageWidth;
    }

    /**
     * Operations the outer view delegates. Offsets are in page pixels and measure the view's
     * left-top relative to the page's left-top, and the coordinate methods convert between
     * document units and client pixels.
     */
    protected interface Drawer {
        boolean drawCurPage(boolean useHistory, boolean invalidate,
                            boolean prompt);

        void updateOffset(float offsetX, float offsetY, boolean refresh);

        void refreshOnOffsetUpdated();

        void onDraw(Canvas canvas);

        void cleanBufferedBitmap();

        boolean updateOffsetWhenCenteredAs(Point pt, boolean refresh);

        Rect logicToClient(CommonRect docRect);

        CommonRect clientToLogic(Rect clientRt);

        Point logicToClient(FloatPoint pt);

        FloatPoint clientToLogic(Point pt);

        ReadingViewHandler.MovableState checkMovable(int dx, int dy);

        boolean updateScales(boolean updateViewScaleWhenZoomIsFit);

        /**
         * 更新页面尺寸.
         *
         * @param correctOffset 是否调整偏移量，让页面效果正确.
         * @return 成功更新页面尺寸返回true,否则返回false.
         */
        boolean updatePageRect(boolean correctOffset);

        boolean getPageRect(Rect dest);

        int getDistanceOf(int distanceType);

        void setOffsetX(int offsetX);

        void setOffsetY(int offsetY);

        int getOffsetX();

        int getOffsetY();

        void zeroOffsets();

        boolean getDistanceFromImageToView(Offset dest);

        int getImageHeight();

        int getImageWidth();
    }

    /**
     * Keeps a rectangle of page pixels (mBuffRect) that has been rendered into the shared int
     * memory. A redraw reuses it while it still covers the view or the page, and re-renders only
     * when it does not or when it has been marked stale.
     */
    class BufferedDrawer implements Drawer {

        /**
         * Scroll offsets in page pixels; they become negative when repairOffset centres a page
         * smaller than the view.
         */
        private int mOffsetX = 0;
        private int mOffsetY = 0;
        /**
         * Page rectangle in page pixels at the current scale, refreshed by drawCurPage and
         * updatePageRect and used by the side distances and coordinate conversions.
         */
        private Rect mPageRect = new Rect(0, 0, 0, 0);
        private BuffRectManager mBuffManager = new BuffRectManager();
        /**
         * Starts true so that the first draw always renders; cleanBufferedBitmap sets it, and only
         * a successful render clears it.
         */
        private boolean mNeedRefreshBitmap = true;

        /**
         * The visible window in page pixels, with its top-left at the page's left-top plus the
         * offsets and its size equal to the view's.
         */
        private Rect getViewRect() {
            Rect rect = new Rect();
            rect.left = mPageRect.left + getOffsetX();
            rect.top = mPageRect.top + getOffsetY();
            rect.right = rect.left + mViewWidth;
            rect.bottom = rect.top + mViewHeight;
            return rect;
        }

        /**
         * Decides how far the buffer may reach past the view on each side, based on how many
         * pixels the shared memory holds beyond one view's worth. It returns false when there is
         * no memory, when the memory is smaller than the view, or when the chosen factors would
         * need more pixels than exist.
         */
        private boolean updateBuffFactor() {
            if (mMemHolder == null) {
                return false;
            }

            int buffSize = 0;
            int[] pageData = mMemHolder.getMemory();
            if (pageData == null) {
                return false;
            } else {
                buffSize = pageData.length;
            }

            int viewSize = mViewWidth * mViewHeight;

            if (buffSize < viewSize) {
                return false;
            }

            // if no expanding can be done.
            if (buffSize == viewSize) {
                mBuffManager.clearAllExpands();
                return true;
            }

            // zoom types: 2 fits the page, 1 fits the width.
            int zoomMode = getZoomType();
            // In fit-page mode the whole page already fits the view, so no extra area is buffered.
            if (zoomMode == 2) {
                mBuffManager.clearAllExpands();
            } else if (zoomMode == 1) {
                // set left&right expand factor to zero, means that the cache system
                // can only provide an incomplete cache whose size is smaller than
                // the whole page,therefore we'd better to prepare this incomplete
                // part of the page,and should prepare the part which can be used first.
                mBuffManager.mLeftExpandFactor.isUsed = false;
                mBuffManager.mRightExpandFactor.isUsed = false;

                Rect wholePageRect = new Rect();
                getPageRect(wholePageRect);

                Rect viewRect = getViewRect();

                // nearly all the width is displayed at present, judge whether
                // it is displayed at the header or it is displayed at the tail.
                if (wholePageRect.top >= viewRect.top) {
                    // header displayed.
                    mBuffManager.mTopExpandFactor.isUsed = false;
                    mBuffManager.mBtmExpandFactor.isUsed = true;

                    // All spare rows go below: with memory for 3 views, the factor is (3 - 1) / 1
                    // = 2 view heights below the view.
                    float tmpFactor = (float) (buffSize - viewSize) / (float) viewSize;
                    mBuffManager.mBtmExpandFactor.factor = tmpFactor;
                } else if (wholePageRect.bottom < viewRect.bottom) {
                    mBuffManager.mTopExpandFactor.isUsed = true;
                    mBuffManager.mBtmExpandFactor.isUsed = false;

                    float tmpFactor = (float) (buffSize - viewSize) / (float) viewSize;
                    mBuffManager.mTopExpandFactor.factor = tmpFactor;
                } else {
                    // set average factor for top and bottom.
                    mBuffManager.mTopExpandFactor.isUsed = true;
                    mBuffManager.mBtmExpandFactor.isUsed = true;

                    // In the middle of the page the spare rows are split evenly: with memory for 3
                    // views, each side gets (3 - 1) / 2 = 1 view height.
                    float tmpFactor = (float) (buffSize - viewSize) / (float) (viewSize << 1);
                    mBuffManager.mTopExpandFactor.factor = tmpFactor;
                    mBuffManager.mBtmExpandFactor.factor = tmpFactor;
                }
            } else {
                // a free zoom value is used, expand on 4 directions.
                mBuffManager.mLeftExpandFactor.isUsed = true;
                mBuffManager.mRightExpandFactor.isUsed = true;
                mBuffManager.mTopExpandFactor.isUsed = true;
                mBuffManager.mBtmExpandFactor.isUsed = true;

                // Free zoom grows the view by the same fraction on all four sides so the area fits
                // the memory: memory for 4 views gives sqrt(4) = 2, so (2 - 1) / 2 = 0.5 per side,
                // a rectangle 2 views wide and 2 tall.
                float times = (float) buffSize / (float) viewSize;
                float tmpFactor = ((float) Math.sqrt(times) - 1) / 2;
                mBuffManager.mTopExpandFactor.factor = tmpFactor;
                mBuffManager.mBtmExpandFactor.factor = tmpFactor;
                mBuffManager.mLeftExpandFactor.factor = tmpFactor;
                mBuffManager.mRightExpandFactor.factor = tmpFactor;
            }

            // check for logical error.
            float fHor = 1;
            fHor += mBuffManager.mLeftExpandFactor.isUsed ? mBuffManager.mLeftExpandFactor.factor : 0;
            fHor += mBuffManager.mRightExpandFactor.isUsed ? mBuffManager.mRightExpandFactor.factor : 0;

            float fVer = 1;
            fVer += mBuffManager.mTopExpandFactor.isUsed ? mBuffManager.mTopExpandFactor.factor : 0;
            fVer += mBuffManager.mBtmExpandFactor.isUsed ? mBuffManager.mBtmExpandFactor.factor : 0;

            // Checks that the expanded rectangle, in view units horizontally times vertically,
            // still fits in the memory; float rounding is the only expected way to exceed it.
            if ((int) (viewSize * fHor * fVer) > buffSize) {
                ReaderLog.e(TAG, "calculation error.");
                return false;
            }

            return true;
        }

        @Override
        public void setOffsetX(int offsetX) {
            mOffsetX = offsetX;
        }

        @Override
        public void setOffsetY(int offsetY) {
            mOffsetY = offsetY;
        }

        @Override
        public int getOffsetX() {
            return mOffsetX;
        }

        @Override
        public int getOffsetY() {
            return mOffsetY;
        }

        @Override
        public void zeroOffsets() {
            setOffsetX(0);
            setOffsetY(0);
        }

        /**
         * The order matters: scales first, then the pixel page rectangle at the new scale, then
         * the offsets clamped to that rectangle, and only then the buffered area, which depends on
         * all three.
         */
        @Override
        public boolean drawCurPage(boolean history,
                                   boolean invalidate, boolean prompt) {
            CommonRect pageRect = new CommonRect();
            // Without history the scale is recomputed for fit zoom types, so a new page or a
            // forced redraw lands on the fit scale; with history the current scale is kept.
            updateScales(pageRect, !history);
            mPageRect = logicToPage(pageRect);
            mPageWidth = mPageRect.width();
            mPageHeight = mPageRect.height();

            // for a new page, start from the left/top side where the page
            // is not smaller than the view.
            if (!history) {
                setOffsetForNewPage();
            }
            repairOffset();
            setTextColor();

            if (prepareBufferedArea(pageRect, prompt)) {
                if (invalidate) {
                    invalidate();
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean updateScales(boolean updateViewScaleWhenZoomIsFit) {
            CommonRect pageRect = new CommonRect();
            return updateScales(pageRect, updateViewScaleWhenZoomIsFit);
        }

        /**
         * Fills pageRect with the normalized page box and sets mMinScale: in portrait it is the
         * smaller of fit-width and fit-height, and in landscape it is fit-width unless the custom
         * config asks for a zoom type other than 1. For a 1080x1920 view and a 1000x1500-pixel
         * page at scale 1, fit-width is 1.08 and fit-height 1.28, so the minimum is 1.08.
         */
        private boolean updateScales(CommonRect pageRect, boolean updateViewScaleWhenZoomIsFit) {
            boolean result = true;
            do {
                if (!getPageBox(mCurPageNum, pageRect)) {
                    result = false;
                    break;
                } else {
                    pageRect.normalize();
                }

                float fDocUnitToDots = getDotsPerDocUnit();
                float fPageWidth = (pageRect.right - pageRect.left) * fDocUnitToDots;
                float fPageHeight = (pageRect.bottom - pageRect.top) * fDocUnitToDots;

                boolean isLandscape = isHorizontalOrientation();
                float fitWidthScale = mViewWidth / fPageWidth;
                if (!isLandscape) {
                    mMinScale = Math.min(fitWidthScale, mViewHeight / fPageHeight);
                } else if (mCustomConfig == null) {
                    mMinScale = fitWidthScale;
                } else if (mCustomConfig.getZoomTypeForLandscape() == 1) {
                    mMinScale = fitWidthScale;
                } else {
                    mMinScale = Math.min(fitWidthScale, mViewHeight / fPageHeight);
                }

                if (updateViewScaleWhenZoomIsFit) {
                    if (mZoomType == 1
                            || mZoomType == 2) {
                        setScale(mMinScale);
                    }
                }
            } while (false);

            return result;
        }

        /**
         * Only axes where the page is at least as large as the view are reset to 0. Smaller axes
         * keep their value, because repairOffset centres them anyway.
         */
        private void setOffsetForNewPage() {
            if (mPageWidth >= mViewWidth) {
                setOffsetX(0);
            }

            if (mPageHeight >= mViewHeight) {
                setOffsetY(0);
            }
        }

        /**
         * A page larger than the view is clamped to offsets between 0 and page size minus view
         * size. A smaller page is centred with a negative offset: a 600-pixel page in an 800-pixel
         * view gives (600 - 800) / 2 = -100.
         */
        private void repairOffset() {
            // set offset according to the geometry of the page and the screen.
            if (mPageWidth > mViewWidth) {
                if (mOffsetX < 0) {
                    mOffsetX = 0;
                }
                if (mOffsetX > mPageWidth - mViewWidth) {
                    mOffsetX = mPageWidth - mViewWidth;
                }
            } else
                mOffsetX = (mPageWidth - mViewWidth) / 2;

            if (mPageHeight > mViewHeight) {
                if (mOffsetY < 0) {
                    mOffsetY = 0;
                }
                if (mOffsetY > mPageHeight - mViewHeight) {
                    mOffsetY = mPageHeight - mViewHeight;
                }
            } else
                mOffsetY = (mPageHeight - mViewHeight) / 2;
        }

        /**
         * Copies the buffered pixels onto the canvas at the buffer's top-left minus the view's
         * top-left. A buffer at page x 100 with the view at 300 is drawn at -200, so the visible
         * part lines up. An empty buffer triggers a draw, which invalidates the view and comes
         * back here.
         */
        @Override
        public void onDraw(Canvas canvas) {
            int[] pageData = mMemHolder.getMemory();
            if (pageData != null) {

                Paint paint = new Paint();
                Rect viewRect = getViewRect();

                Rect buffRect = mBuffManager.getBuffRectInPageCoord();

                if (buffRect.isEmpty()) {
                    drawCurPage(true, true, false);
                } else {
                    Point leftTopOfBitMap = mBuffManager.getLeftTopOfBuffRect();

                    final int moveX = leftTopOfBitMap.x - viewRect.left;
                    final int moveY = leftTopOfBitMap.y - viewRect.top;

                    try {
                        final int buffRectWidth = mBuffManager.getBuffRectWidth();
                        final int buffRectHeight = mBuffManager.getBuffRectHeight();

                        // The buffer width is both the row stride and the drawn width, which
                        // matches how prepareBufferedArea lays out the rows (stride = width).
                        canvas.drawBitmap(pageData, 0, buffRectWidth, moveX, moveY, buffRectWidth,
                                buffRectHeight, false, paint);
                    } catch (Exception e) {
                        ReaderToast.getInstance().show(getContext(), R.string.error_data_parse_error,
                                false);
                    } catch (Error e) {
                        ReaderToast.getInstance().show(getContext(), R.string.error_memory_exhausted,
                                false);
                    }

                    if (mExtraDrawer != null) {
                        mExtraDrawer.draw(canvas);
                    }
                }
            }
        }

        /**
         * Answers false when the existing buffer still covers the view, the whole page, or the
         * visible part of the page. A page edge inside the view therefore does not force a
         * re-render when the page pixels that are visible are already buffered.
         */
        private boolean isBufferedAreaNeedUpdated(CommonRect pageRect) {

            // if mNeedRefreshBitmap is true, means that the drawer need to refresh
            // the bitmap since the content to be drawn is not same with the current
            // visible page.
            if (mNeedRefreshBitmap) {
                return true;
            }

            // check whether the buffered area still covers the view, the page
            // box, or their intersection.
            Rect pageRectInPageCoord = logicToPage(pageRect);
            // leftTopOfView is the same Point object, so adding the offsets also changes
            // leftTopOfPageBox; it is not read again afterwards.
            Point leftTopOfPageBox = new Point(pageRectInPageCoord.left, pageRectInPageCoord.top);
            Point leftTopOfView = leftTopOfPageBox;
            leftTopOfView.x += getOffsetX();
            leftTopOfView.y += getOffsetY();

            Rect viewRect = new Rect();
            viewRect.left = leftTopOfView.x;
            viewRect.top = leftTopOfView.y;
            viewRect.right = viewRect.left + mViewWidth;
            viewRect.bottom = viewRect.top + mViewHeight;

            Rect buffRectInPageCoord = mBuffManager.getBuffRectInPageCoord();

            if (buffRectInPageCoord.contains(viewRect)) {
                return false;
            }

            // The page rectangle is computed again because Rect.intersect below changes it in
            // place.
            Rect pageBox = logicToPage(pageRect);
            if (buffRectInPageCoord.contains(pageBox)) {
                return false;
            }

            Rect intersectOfPageAndView = pageBox;
            intersectOfPageAndView.intersect(viewRect);
            if (buffRectInPageCoord.contains(intersectOfPageAndView)) {
                return false;
            }

            return true;
        }

        /**
         * Re-renders the buffer only when isBufferedAreaNeedUpdated says so. It sizes the new
         * buffer rectangle from memory and the page, clears it to white, and asks the renderer for
         * exactly that region in document units at the current scale. Any failure returns false
         * and leaves the buffer marked stale so the next draw tries again; with bPrompt set,
         * failures also show a message.
         */
        private boolean prepareBufferedArea(CommonRect pageRect, boolean bPrompt) {

            // step-1: check whether the buffered contents still suffice.
            if (!isBufferedAreaNeedUpdated(pageRect)) {
                return true;
            }

            // step-2: deciding the range of the area to be prepared,
            // according to the size of the memory that can be supplied
            // for holding the data of the image.
            Rect pageRectInPageCoord = logicToPage(pageRect);
            // Recomputes the buffer rectangle around the current view, clipped to the page; fails
            // when it misses the page or would need more pixels than the memory holds.
            if (!mBuffManager.updateBuffRect(pageRectInPageCoord)) {
                return false;
            }

            // step-3: draw the new page ,update the offset ,etc.
            int[] pageData = mMemHolder.getMemory();
            if (pageData == null) {
                return false;
            }

            try {
                // 清空背景.
                int newSize = mBuffManager.getBuffRectWidth() * mBuffManager.getBuffRectHeight();
                if (pageData == null || pageData.length < newSize) {
                    ReaderLog.p(TAG, "memory allocation invoked by fixed view! "
                            + "sharing memory not set or not enough although set!");
                    pageData = new int[newSize];
                }
                // Clearing first means pixels the renderer leaves untouched show white instead of
                // the previous page's content.
                ThemeManager.getInstance().fillWithColor(pageData, Color.WHITE);

                // 设置输出图片的属性参数.
                CommonBitmapInfoDev infodev = new CommonBitmapInfoDev();
                // 宽度.
                infodev.biWidth = mBuffManager.getBuffRectWidth();
                // 高度.
                infodev.biHeight = mBuffManager.getBuffRectHeight();
                // 像素格式.
                infodev.biPixelFormat = 2;
                // 每行像素的字节数：每个像素4个字节.
                infodev.biStride = infodev.biWidth * 4L;
                // 设备分辨率.
                infodev.biDPI = ReadingViewAtv.densityDpi;

                // 获取反走样加平滑字体的参数.
                long smoothTag = getSmoothParamForRender();

                // The renderer works in document units, so the buffer rectangle is converted back
                // from page pixels.
                CommonRect rcPage = pageToLogic(mBuffManager.getBuffRectInPageCoord());

                // For renderers using math coordinates, the page box must still be readable and
                // the rectangle is converted in place before rendering.
                if (mPageRender.isMathCoordsSystem()) {
                    CommonRect pageBox = new CommonRect();
                    if (!getPageBox(mCurPageNum, pageBox)) {
                        return false;
                    }
                    if (!mPageRender.convertToMathCoords(rcPage, mCurPageNum)) {
                        return false;
                    }
                }

                // The same fixed scale is passed for both axes, so the rendered region matches
                // mBuffRect pixel for pixel.
                if (!mPageRender.renderPage(infodev, pageData, mCurPageNum, ReadingViewAtv.densityDpi, rcPage,
                        mFixedScale, mFixedScale, 0f, smoothTag)) {
                    if (bPrompt) {
                        ReaderToast.getInstance().show(getContext(), R.string.error_render_page, false);
                    }
                    return false;
                }

                // now cached is ok for drawing the required image in the
                // expanded area
                // not only the visible part but also the invisble part.
                mNeedRefreshBitmap = false;

            } catch (Exception e) {
                if (bPrompt) {
                    ReaderToast.getInstance().show(getContext(), R.string.error_data_parse_error,
                            false);
                }
                e.printStackTrace();
                return false;

            } catch (Error err) {
                err.printStackTrace();
                if (bPrompt) {
                    ReaderToast.getInstance().show(getContext(), R.string.error_memory_exhausted,
                            false);
                }
                return false;
            }

            return true;
        }

        /**
         * Redraws keeping the current scale and offsets, with error messages on.
         */
        @Override
        public void refreshOnOffsetUpdated() {
            drawCurPage(true, true, true);
        }

        /**
         * Subtracting the negated value adds the deltas to the offsets. The move is applied only
         * if one axis changes by more than mRefreshDistanceLowBound: a 3-pixel drag is dropped,
         * not accumulated, while a 6-pixel drag updates both axes and redraws when refresh is set.
         */
        @Override
        public void updateOffset(float offsetX, float offsetY, boolean refresh) {
            float tempOffsetX = getOffsetX();
            float tempOffsetY = getOffsetY();

            tempOffsetX -= -offsetX;
            tempOffsetY -= -offsetY;

            int curOffsetX = getOffsetX();
            int curOffsetY = getOffsetY();

            if (Math.abs(tempOffsetX - curOffsetX) > mRefreshDistanceLowBound
                    || Math.abs(tempOffsetY - curOffsetY) > mRefreshDistanceLowBound) {
                setOffsetX((int) tempOffsetX);
                setOffsetY((int) tempOffsetY);

                if (refresh) {
                    refreshOnOffsetUpdated();
                }
            }
        }

        /**
         * Only sets the flag; the buffer contents stay in memory until the next render overwrites
         * them.
         */
        @Override
        public void cleanBufferedBitmap() {
            mNeedRefreshBitmap = true;
        }

        /**
         * Treats pt as a page-pixel position to put at the centre of the view: with pt (1000,
         * 800), an 800x1200 view and the page at the origin, the offsets become (600, 200) before
         * repairOffset clamps or centres them. Always returns true.
         */
        @Override
        public boolean updateOffsetWhenCenteredAs(Point pt, boolean refresh) {
            // 因为窗口坐标系与页面坐标系的原点不在同一位置,因此,在处理的时候,需要先统一坐标系.
            // 这里将窗口坐标系转换成页面坐标系,来处理.
            Point leftTopView = new Point(pt.x - mViewWidth / 2, pt.y - mViewHeight / 2);
            Point leftTopPage = new Point(mPageRect.left, mPageRect.top);

            setOffsetX(leftTopView.x - leftTopPage.x);
            setOffsetY(leftTopView.y - leftTopPage.y);

            repairOffset();

            if (refresh) {
                drawCurPage(true, true, true);
            }

            return true;
        }

        /**
         * Document units to client pixels: scale by dots-per-unit times zoom, then subtract the
         * page's left-top plus the offset, rounding each edge. With factor 3, offset 100 and page
         * left 0, a left edge of 50 units becomes 150 - 100 = 50.
         */
        @Override
        public Rect logicToClient(CommonRect docRect) {
            Rect result = new Rect();

            float factorTmp = getDotsPerDocUnitFromCache() * getScale();
            float offsetX = getOffsetX() + mPageRect.left;
            float offsetY = getOffsetY() + mPageRect.top;

            // 坐标四舍五入
            result.left = (int) (docRect.left * factorTmp - offsetX + 0.5f);
            result.top = (int) (docRect.top * factorTmp - offsetY + 0.5f);

            result.right = (int) (docRect.right * factorTmp - offsetX + 0.5f);
            result.bottom = (int) (docRect.bottom * factorTmp - offsetY + 0.5f);

            return result;
        }

        /**
         * Inverse of logicToClient for rectangles, without rounding; returns null when the factor
         * is too small to divide by.
         */
        @Override
        public CommonRect clientToLogic(Rect clientRt) {
            CommonRect result = new CommonRect();

            float factorTmp = getDotsPerDocUnitFromCache() * getScale();
            if (Math.abs(factorTmp) < MIN_DIVDER) {
                ReaderLog.e("CalculateError", "ZERO Devider !");
                result = null;
            } else {
                int offsetX = getOffsetX() + mPageRect.left;
                int offsetY = getOffsetY() + mPageRect.top;

                result.left = ((clientRt.left + offsetX) / factorTmp);
                result.top = ((clientRt.top + offsetY) / factorTmp);

                result.right = ((clientRt.right + offsetX) / factorTmp);
                result.bottom = ((clientRt.bottom + offsetY) / factorTmp);
            }

            return result;
        }

        /**
         * Same mapping as the rectangle version, applied to one point with rounding to the nearest
         * pixel.
         */
        @Override
        public Point logicToClient(FloatPoint pt) {
            Point ret = new Point();

            float factorTmp = getDotsPerDocUnitFromCache() * getScale();

            int offsetX = getOffsetX() + mPageRect.left;
            int offsetY = getOffsetY() + mPageRect.top;

            ret.x = (int) (pt.x * factorTmp - offsetX + 0.5f);
            ret.y = (int) (pt.y * factorTmp - offsetY + 0.5f);

            return ret;
        }

        /**
         * Client point back to document units, without rounding; null when the factor is too
         * small.
         */
        @Override
        public FloatPoint clientToLogic(Point pt) {
            FloatPoint ret = new FloatPoint();

            float factorTmp = getDotsPerDocUnitFromCache() * getScale();

            if (Math.abs(factorTmp) < MIN_DIVDER) {
                ReaderLog.e("CalculateError", "ZERO Devider !");
                ret = null;
            } else {
                int offsetX = getOffsetX() + mPageRect.left;
                int offsetY = getOffsetY() + mPageRect.top;

                ret.x = ((pt.x + offsetX) / factorTmp);
                ret.y = ((pt.y + offsetY) / factorTmp);
            }

            return ret;
        }

        /**
         * dx and dy are negated to get the offset's direction of change. A move is allowed when
         * the offset on a moving axis is strictly inside its range, when the move is mostly
         * horizontal, or when the zoom is not fit-width. Only in fit-width does a vertical move
         * report hitting the top (offset 0) or the bottom (offset page height minus view height).
         */
        @Override
        public ReadingViewHandler.MovableState checkMovable(int dx, int dy) {
            int negDx = -dx;
            int negDy = -dy;

            int curOffsetX = getOffsetX();
            int curOffsetY = getOffsetY();

            // 横向移动.
            if (negDx != 0 && curOffsetX > 0 && curOffsetX < mPageWidth - mViewWidth) {
                return ReadingViewHandler.MovableState.E_OK;
            }

            // 纵向移动.
            if (negDy != 0 && curOffsetY > 0 && curOffsetY < mPageHeight - mViewHeight) {
                return ReadingViewHandler.MovableState.E_OK;
            }

            // 在放大情况下,判断页尾页首方向的移动问题.
            if (Math.abs(negDx) > Math.abs(negDy)) {
                return ReadingViewHandler.MovableState.E_OK;
            }

            if (!isFitWidth()) {
                return ReadingViewHandler.MovableState.E_OK;
            }

            if (curOffsetY == 0 && negDy > 0) {
                // 在页首.
                return ReadingViewHandler.MovableState.E_CANNOTMOVEUPWARD;

            } else if (curOffsetY == mPageHeight - mViewHeight && negDy < 0) {
                // 在页尾.
                return ReadingViewHandler.MovableState.E_CANNOTMOVEDOWNWARD;
            }

            return ReadingViewHandler.MovableState.E_OK;
        }

        /**
         * Re-reads the page rectangle at the current scale into mPageRect and the cached page
         * size, and clamps the offsets only when correctOffset is set; returns false when the page
         * box cannot be read.
         */
        @Override
        public boolean updatePageRect(boolean correctOffset) {
            if (!getPageRect(mPageRect)) {
                return false;
            } else {
                mPageWidth = mPageRect.width();
                mPageHeight = mPageRect.height();
                if (correctOffset) {
                    repairOffset();
                }
                return true;
            }
        }

        /**
         * 通过page的dimension和当前的zoom系数来估算page在view上的rect.
         *
         * @param dest
         * @return
         */
        @Override
        public boolean getPageRect(Rect dest) {
            // Writes the normalized page box, converted to page pixels at the current scale, into
            // the caller's rect, since logicToPage fills dest in place. Returns false when the
            // page box cannot be read.
            boolean result = false;
            do {
                CommonRect pageRect = new CommonRect();
                if (!getPageBox(mCurPageNum, pageRect)) {
                    break;
                } else {
                    pageRect.normalize();
                }

                dest = logicToPage(pageRect, dest);
                if (dest == null) {
                    break;
                } else {
                    result = true;
                }
            } while (false);

            return result;
        }

        @Override
        public int getDistanceOf(int distanceType) {
            // Distances are measured against the cached mPageRect, which is why flipScreen
            // refreshes it first. An offset Y of 50 gives an UP distance of 50, and a direction
            // that matches no case gives 0.
            int distance = 0;

            Rect viewRect = getViewRect();

            // 1: left, 2: top, 3: right, 4: bottom.
            switch (distanceType) {
                case MotionDirection.LEFT: {
                    distance = viewRect.left - mPageRect.left;
                    break;
                }

                case MotionDirection.UP: {
                    distance = viewRect.top - mPageRect.top;
                    break;
                }

                case MotionDirection.RIGHT: {
                    distance = mPageRect.right - viewRect.right;
                    break;
                }

                case MotionDirection.DOWN: {
                    distance = mPageRect.bottom - viewRect.bottom;
                    break;
                }

                default: {
                    break;
                }
            }

            return distance;
        }

        @Override
        public boolean getDistanceFromImageToView(Offset dest) {
            // Same displacement onDraw uses, giving the magnifier the buffer's top-left relative
            // to the view.
            Point leftTopOfBitMap = mBuffManager.getLeftTopOfBuffRect();

            Rect viewRect = getViewRect();

            final int moveX = leftTopOfBitMap.x - viewRect.left;
            final int moveY = leftTopOfBitMap.y - viewRect.top;

            dest.x = moveX;
            dest.y = moveY;

            return true;
        }

        @Override
        public int getImageHeight() {
            return mBuffManager.getBuffRectHeight();
        }

        @Override
        public int getImageWidth() {
            return mBuffManager.getBuffRectWidth();
        }

        /**
         * Tracks the four expansion factors and the buffer rectangle in page pixels. The factors
         * must be refreshed by updateBuffFactor before each rectangle update.
         */
        class BuffRectManager {

            /**
             * All expansions start off, so until updateBuffFactor runs the buffer is only the view
             * rectangle clipped to the page.
             */
            private ExpandFactorInfo mTopExpandFactor = new ExpandFactorInfo(0, false);
            private ExpandFactorInfo mBtmExpandFactor = new ExpandFactorInfo(0, false);
            private ExpandFactorInfo mLeftExpandFactor = new ExpandFactorInfo(0, false);
            private ExpandFactorInfo mRightExpandFactor = new ExpandFactorInfo(0, false);
            private Rect mBuffRect = new Rect(0, 0, 0, 0);
            /**
             * Reused by getLeftTopOfBuffRect, so a caller that keeps the returned point sees it
             * change on the next call.
             */
            private Point mLeftTopOfBuffRect = new Point(0, 0);

            /**
             * Only the isUsed flags are reset; the old factor values remain but are ignored while
             * their flags are off.
             */
            public void clearAllExpands() {
                mBuffManager.mLeftExpandFactor.isUsed = false;
                mBuffManager.mRightExpandFactor.isUsed = false;
                mBuffManager.mTopExpandFactor.isUsed = false;
                mBuffManager.mBtmExpandFactor.isUsed = false;
            }

            /**
             * Builds the buffer rectangle as the view grown by the expansion factors times the
             * view size, then clips it to the page. With an 800x1200 view and a bottom factor of
             * 2, the rectangle reaches 2400 pixels below the view before clipping. Fails when
             * there is no memory, when the factors cannot be computed, when it misses the page, or
             * when its area exceeds the memory.
             */
            public boolean updateBuffRect(Rect pageRectInPageCoord) {
                int expandLeft = 0;
                int expandRight = 0;
                int expandTop = 0;
                int expandBottom = 0;

                if (mMemHolder == null) {
                    return false;
                }

                int[] pageData = mMemHolder.getMemory();
                if (pageData == null) {
                    ReaderLog.e(TAG, "memory is null!");
                    return false;
                }

                // Step-1: refresh the factors for expanding.
                if (!updateBuffFactor()) {
                    ReaderLog.e(TAG, "failed to update expand factor");
                    return false;
                }

                // Step-2: calculate the left top point and right bottom point
                // information for the rect including both view and buffer part.
                if (mLeftExpandFactor.isUsed) {
                    expandLeft = (int) (mViewWidth * mLeftExpandFactor.factor);
                }

                if (mRightExpandFactor.isUsed) {
                    expandRight = (int) (mViewWidth * mRightExpandFactor.factor);
                }

                if (mTopExpandFactor.isUsed) {
                    expandTop = (int) (mViewHeight * mTopExpandFactor.factor);
                }

                if (mBtmExpandFactor.isUsed) {
                    expandBottom = (int) (mViewHeight * mBtmExpandFactor.factor);
                }

                // the left-top point of the view rect, considering the
                // offset of the view.
                Rect rectView = getViewRect();
                Point leftTopOfView = new Point(rectView.left, rectView.top);

                mBuffRect.left = (leftTopOfView.x - expandLeft);
                mBuffRect.top = (leftTopOfView.y - expandTop);
                mBuffRect.right = (leftTopOfView.x + mViewWidth + expandRight);
                mBuffRect.bottom = (leftTopOfView.y + mViewHeight + expandBottom);

                // Case-1: the page box width is smaller than the width of the
                // screen, but page may locate at a negative offset.

                // Case-2: the page box width is larger than the width of the
                // screen.

                // Case-3: the page box width is smaller than the width of the
                // screen but the buffer area has only part of the content of
                // the screen that are required to be displayed.

                // then find the intersection of the view and the page box
                // to handle the three cases and some other special ones.
                if (!mBuffRect.intersect(pageRectInPageCoord)) {
                    ReaderLog.e(TAG, "buffrect not intersects with page rect!");
                    return false;
                }

                // The factor check works in view units before clipping, so the exact pixel area is
                // checked again here.
                if (mBuffRect.width() * mBuffRect.height() > pageData.length) {
                    ReaderLog.e(TAG, "not enough memory for holding ,disastor!");
                    return false;
                }

                return true;
            }

            /**
             * Returns a copy, so callers such as isBufferedAreaNeedUpdated can change it without
             * moving the buffer.
             */
            public Rect getBuffRectInPageCoord() {
                return new Rect(mBuffRect);
            }

            public int getBuffRectWidth() {
                return mBuffRect.right - mBuffRect.left;
            }

            public int getBuffRectHeight() {
                return mBuffRect.bottom - mBuffRect.top;
            }

            @SuppressWarnings("unused")
            public Rect getBuffRectInClientCoord() {
                return pageToClient(mBuffRect);
            }

            /**
             * Shifts a page-pixel rectangle by the current scroll offsets.
             */
            public Rect pageToClient(Rect pageRect) {
                Rect clientRect = new Rect();

                final int offX = getOffsetX();
                final int offY = getOffsetY();

                clientRect.left = pageRect.left + offX;
                clientRect.right = pageRect.right + offX;

                clientRect.top = pageRect.top + offY;
                clientRect.bottom = pageRect.bottom + offY;

                return clientRect;
            }

            public Point getLeftTopOfBuffRect() {
                mLeftTopOfBuffRect.x = mBuffRect.left;
                mLeftTopOfBuffRect.y = mBuffRect.top;
                return mLeftTopOfBuffRect;
            }
        }
    }

    /**
     * One side's expansion as a fraction of the view width (left, right) or height (top, bottom);
     * the factor is applied only while isUsed is true.
     */
    private static class ExpandFactorInfo {
        float factor;
        boolean isUsed;  //note:use it to express if the related factor is used.

        public ExpandFactorInfo(float factor, boolean isUsed) {
            this.factor = factor;
            this.isUsed = isUsed;
        }
    }

    /**
     * @return Whether a page switch is in progress.
     */
    @Override
    public boolean getGotoPageState() {
        // True while gotoPage switches pages and draws the new one.
        return mIsGoingToPage;
    }

    /**
     * The current current state is to fit width.
     *
     * @return Whether it is fit width.
     */
    private boolean isFitWidth() {
        // Zoom type 1 is the one checkMovable treats as fit-width when deciding whether vertical
        // moves can reach the page ends.
        return getZoomType() == 1;
    }

    public float getCurScale() {
        return mFixedScale;
    }

    /**
     * Normalizes the rectangle even when the renderer reports failure, and returns the renderer's
     * result unchanged.
     */
    public boolean getPageBox(long pagenum, int pageBoxType, CommonRect pageRect) {
        boolean ret = mPageRender.getPageBox(pagenum, pageBoxType, pageRect);
        pageRect.normalize();
        return ret;
    }

    /**
     * The page box type follows mIsContentBox, so setContentBox changes the geometry of every
     * later scale and rectangle calculation.
     */
    protected boolean getPageBox(long pagenum, CommonRect pageRect) {
        // 2: content box, 1: media box.
        int pageBoxType = mIsContentBox ? PageRender.PAGEBOXTYPE_CONTENTBOX : PageRender.PAGEBOXTYPE_PHYSICALBOX;
        return getPageBox(pagenum, pageBoxType, pageRect);
    }

    /**
     * Sets opaque black text before each render; subclasses can override it to use another colour.
     */
    protected void setTextColor() {
        mPageRender.setTextColor(Color.argb(0xFF, 0, 0, 0));
    }

    /**
     * Smoothing follows mUseSmooth, so renders made while dragging use the non-smooth parameter.
     */
    protected long getSmoothParamForRender() {
        return mPageRender.getSmoothParamForRender(mUseSmooth);
    }

    /* number of dots of 1 doc unit will be returned here, in pixels.
     */
    protected float getDotsPerDocUnit() {
        // Converts the renderer's millimetres per document unit into screen dots at the device
        // density; the result is dots per document unit despite the local name.
        float dotsPerMillimeter = LengthConverter.milliMetersToDots(mPageRender.getMmsPerDocUnit(),
                ReadingViewAtv.densityDpi);
        return dotsPerMillimeter;
    }

    /**
     * Computed once and then reused for every coordinate conversion; nothing in this class clears
     * the flag, so a later density or unit change is not picked up here.
     */
    private float getDotsPerDocUnitFromCache() {
        if (!mDocUnitToDotsGot) {
            mDocUnitToDots = getDotsPerDocUnit();
            mDocUnitToDotsGot = true;
        }
        return mDocUnitToDots;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // interfaces for magnify view
    // //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getImageInfo(Magnifiable.ImageInfo dest) {
        // Exposes the shared buffer and the buffered rectangle's size to the magnifier, which must
        // use the width as the row stride. Returns false when there is no memory.
        boolean result = false;
        do {
            int[] pageData = mMemHolder.getMemory();
            if (pageData == null) {
                break;
            }

            dest.buffer = pageData;
            dest.width = mDrawStrategy.getImageWidth();
            dest.height = mDrawStrategy.getImageHeight();
            result = true;

        } while (false);

        return result;
    }

    @Override
    public boolean haveSameCoordsSystems() {
        // the coordinates systems of the magnify view and main view are different.
        return false;
    }

    /**
     * The magnifier needs the buffer's top-left relative to the view to map client points into the
     * buffer, because the two coordinate systems differ.
     */
    @Override
    public boolean getOffsetFromClientToImage(Offset dest) {
        return mDrawStrategy.getDistanceFromImageToView(dest);
    }
    // /////////////////////////////////////////////////////////////////////////////////////////

}
