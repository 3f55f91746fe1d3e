/*
 * Renders and measures PDF pages through a document wrapper, keeping one loaded page at a time.
 * turnToPage releases the previous page and loads the requested one. getPageBox uses that page to
 * read one box, clips it to a second box, and caches the unclipped box with its page number. The
 * coordinate conversions flip y against the cached box height, so they work only for the page
 * whose box was read last. Rendering goes straight to the document and doesn't use the loaded
 * page.
 */
package com.galvovex.apabi.domain.doc.pdf;

import com.galvovex.apabi.domain.doc.PageRender;
import com.galvovex.apabi.util.LengthConverter;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonRect;
import com.galvovex.pdfkit.PDFDocWrapper;
import com.galvovex.pdfkit.PDFPageWrapper;

public class PDFPageRender implements PageRender {

    private PDFDocWrapper mPDFDoc = null;
    private int mPageNo = -1;
    private PDFPageWrapper mPage = null;
    /**
     * Native address of the loaded page, or -1 when none is held, so the next turn knows what to
     * release.
     */
    private long mLastPageAddr = -1;
    /**
     * Read once at construction and used as the upper bound in turnToPage.
     */
    private int mPageCount = -1;
    
    private CachedPageRect mCachedPageInfo = new CachedPageRect();

    public PDFPageRender(PDFDocWrapper pDFDoc) {
        mPDFDoc = pDFDoc;
        mPageCount = mPDFDoc.GetPageCount();
        // Type 1 is the only value the conversion methods accept, and nothing else assigns it.
        mCachedPageInfo.type = 1;
    }

    public int getPageNo() {
        return mPageNo;
    }
    
    /**
     * Pages are 1-based; a request for the current page returns true without reloading, and a
     * number outside 1..mPageCount returns false and keeps the current page.
     */
    public boolean turnToPage(int pageNo) {
        boolean result = true;
        if (pageNo != mPageNo) {
            if (pageNo < 1 || pageNo > mPageCount) {
                result = false;
            } else {
                // release the previously loaded page before loading the new one
                boolean releaseBufFixed = true;
                if (releaseBufFixed) {
                    // The old page is released before GetPage, so at most one page is held at a
                    // time.
                    if (mLastPageAddr != -1) {
                        ReaderLog.t("PDFPageRender", "release page", mLastPageAddr);
                        mPDFDoc.ReleasePage(mLastPageAddr, false);
                        mPage = null;
                        mLastPageAddr = -1;
                    }
                }
                mPageNo = pageNo;
                mLastPageAddr = pageNo;
                long pageAddress = mPDFDoc.GetPage(pageNo);
                mPage = new PDFPageWrapper(pageAddress);
                mLastPageAddr = pageAddress;
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.galvovex.apabi.domain.doc.PageRender#getMmsPerDocUnit()
     */
    @Override
    public float getMmsPerDocUnit() {
        // Converts the page's user unit from points to millimetres; a page must already be loaded
        // by turnToPage.
        return LengthConverter.pointsToMillimeters(mPage.GetPageUserUnit());
    }

    /* (non-Javadoc)
     * @see com.galvovex.apabi.domain.doc.PageRender#getPageBox(long, int, com.galvovex.commondef.CommonRect)
     */
    @Override
    public boolean getPageBox(long pageNo, int pageBoxType, CommonRect pageRect) {
        boolean result = false;
        int nPageNo = (int) pageNo;
        if (turnToPage(nPageNo)) {
            // Only the physical box type is handled; any other type returns false.
            if (pageBoxType == PAGEBOXTYPE_PHYSICALBOX) {
                ReaderLog.t("PDFPageRender", "GetPageBox", "call");
                if (mPage.GetPageBox(1, pageRect)){
                    // Cached before clipping, so the conversions use the unclipped box height.
                    copyRect(pageRect, mCachedPageInfo.rect);
                    mCachedPageInfo.pageNo = nPageNo;
                    
                    CommonRect mediaBox = new CommonRect();
                    // If the second box can't be read, the first is returned unclipped and still
                    // counts as success.
                    if (!mPage.GetPageBox(0, mediaBox)) {
                        result = true;
                    }
                    else {
                        ReaderLog.t("PDFPageRender", "GetPageBox", "return");
                        // 两个rect求交
                        intersectRect(pageRect, mediaBox);
                        result = true;
                    }
                }
                
            }
        }
        return result;
    }

    /**
     * With top above bottom, the overlap keeps the larger left, smaller right, smaller top and
     * larger bottom; inout top 800, bottom 0 against src top 792, bottom 10 gives top 792, bottom
     * 10.
     */
    private void intersectRect(CommonRect inout, CommonRect src) {
        if (src.left > inout.left) {
            inout.left = src.left;
        }
        if (src.right < inout.right) {
            inout.right = src.right;
        }
        if (src.top < inout.top) {
            inout.top = src.top;
        }
        if (src.bottom > inout.bottom) {
            inout.bottom = src.bottom;
        }
    }
    
    private void copyRect(CommonRect src, CommonRect dst) {
        dst.left = src.left;
        dst.top = src.top;
        dst.right = src.right;
        dst.bottom = src.bottom;
    }

    /* (non-Javadoc)
     * @see com.galvovex.apabi.domain.doc.PageRender#getSmoothParamForRender(boolean)
     */
    @Override
    public long getSmoothParamForRender(boolean useSmooth) {

        // Returns a fixed flag value when smoothing is wanted and 0 otherwise; callers pass it to
        // renderPage as smoothTag.
        if (useSmooth) {
            return 0x0E;
        } else {
            return 0;
        }
    }

    /* (non-Javadoc)
     * @see com.galvovex.apabi.domain.doc.PageRender#renderPage(com.galvovex.commondef.CommonBitmapInfoDev, int[], int, int, com.galvovex.commondef.CommonRect, float, float, float, long)
     */
    @Override
    public boolean renderPage(CommonBitmapInfoDev commonBitmapInfoDev, int[] data, int currentPage,
            int dpi, CommonRect rcInvalid, float xscale, float yscale, float rotate, long smoothTag) {
        ReaderLog.t("PDFPageRender", "RenderPage", "call");
        boolean ret = false;
        // Both Exceptions and Errors from the native render are caught and printed, so any failure
        // shows only as a false result.
        try {
            ret = mPDFDoc.RenderPage(commonBitmapInfoDev, data, currentPage, dpi, rcInvalid,
                    xscale, yscale, rotate, smoothTag);
            ReaderLog.t("PDFPageRender", "RenderPage", "return");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void setTextColor(int color) {
    }

    @Override
    public boolean isMathCoordsSystem() {
        return true;
    }
    
    //页数是从1开始的，所以判断pageNo>0
    // only the page whose box was cached last by getPageBox can be converted
    @Override
    public boolean convertToScreenCoords(CommonRect rect, int pageNo) {
        boolean result = false;
        // Flips y against the cached height: with height 800, top 700 and bottom 600 become 100
        // and 200, and left and right are unchanged.
        if (pageNo > 0 && pageNo == mCachedPageInfo.pageNo) {
            if (mCachedPageInfo.type == 1) {
                float height = mCachedPageInfo.getHeightOfRect();
                float newTop = height - rect.top;
                float newBtm = height - rect.bottom;
                rect.top = newTop;
                rect.bottom = newBtm;
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean convertToMathCoords(CommonRect rect, int pageNo) {
        boolean result = false;
        // Identical to convertToScreenCoords, because the same flip applied twice restores the
        // original values.
        if (pageNo > 0 && pageNo == mCachedPageInfo.pageNo) {
            if (mCachedPageInfo.type == 1) {
                float height = mCachedPageInfo.getHeightOfRect();
                float newTop = height - rect.top;
                float newBtm = height - rect.bottom;
                rect.top = newTop;
                rect.bottom = newBtm;
                result = true;
            }
        }
        return result;
    }

    private static class CachedPageRect {
        public int type;

        public CommonRect rect = new CommonRect();

        public int pageNo = -1;

        public float getHeightOfRect() {
            // Absolute difference, so the height is positive whichever of top and bottom is
            // larger.
            return Math.abs(rect.top - rect.bottom);
        }
    }

}
