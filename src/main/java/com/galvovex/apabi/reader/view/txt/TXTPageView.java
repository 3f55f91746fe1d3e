/*
 * Renders plain-text book pages into an int pixel buffer held by the page view's memory holder,
 * and tracks the file range shown as a start offset and an end offset. Forward layout reads a text
 * block at the start offset and lays it out in a box the size of the page. It draws each visible
 * laid-out character into the buffer, then moves the end offset by the file length of the
 * characters that fit. Backward layout finds the page that ends at the current start offset by
 * laying out the preceding block twice, once in a page-sized box and once in a very tall box, then
 * picking a line to start from. onDraw copies the buffer inside the margins, and each render
 * rebuilds the content selector from the processor's latest layout.
 */
package com.galvovex.apabi.reader.view.txt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.domain.doc.txt.fileread.TXTFileReader;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.ThemeManager;
import com.galvovex.apabi.reader.view.common.Offset;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.reader.view.txt.selection.ContentSelector;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.internal.CEBXTextRendererWrapper;
import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonRect;
import com.galvovex.mercury.MpBox;
import com.galvovex.mercury.MpCharInfo;
import com.galvovex.mercury.MpLineInfo;
import com.galvovex.mercury.SimpleBlockLayoutEnumeratorWrapper;
import com.galvovex.mercury.SimpleBlockProcessorWrapper;

public class TXTPageView extends PageView
{
    private static final String TAG = "TXTPageView";

    /**
     * The renderer, processor and reader come from the full constructor or from initialize(), and
     * getInitParam() hands the same objects on; the single-argument constructor leaves them null.
     */
    private CEBXTextRendererWrapper mTextRenderWrapper;
    private SimpleBlockProcessorWrapper mProcessorWrapper;
    private TXTFileReader mFileReader;

    private String mBookMarkContent;
    /**
     * Position in the file, in the units of the reader's computeLenOfString and getFileSize, of
     * the first character on the page; it stays at or above the reader's start position.
     */
    private long mStartOffset;
    /**
     * File position just past the last character that fit on the page; it becomes the next page's
     * start and is clamped to the file size so that isEndReached() can match.
     */
    private long mCurrentOffset;

    public static final int DEFAULT_TXT_FONT_SIZE = 32;
    /**
     * Must stay sorted ascending: clamping, zoom stepping and the min/max getters read the first
     * and last entries as the bounds. The first entry also sizes the reader's blocks.
     */
    private int[] mFontSizeArray={12,14,18,22,24,28,32,36,42,50,60};
    private int mFontSize = DEFAULT_TXT_FONT_SIZE;

    /**
     * Built lazily by initSelection() on the first render, replaced by setDrawingResult(), and
     * cleared by flushContentSelector(); while it is null, onDraw draws no selection.
     */
    private ContentSelector mContentSelector = null;

    public String mName = "";

    public TXTPageView(final Context context)
    {
        super(context);
    }

    public TXTPageView(Context context, TXTFileReader reader, CEBXTextRendererWrapper textRender,
            SimpleBlockProcessorWrapper processor, int width, int height)
    {
        // The base class gets the whole file size, and this class compares offsets against that
        // same value.
        super(context, reader.getFileSize(), width, height);
        mTextRenderWrapper = textRender;
        mProcessorWrapper = processor;
        mFileReader = reader;
        // Must run after mFileReader is assigned, because setFileBlockSize calls the reader.
        setFileBlockSize(width, height);
        // The page box is the text area inside the margins, so a 720-pixel-wide view with 40-pixel
        // left and right margins lays text out 640 pixels wide.
        mPageBoxWidth = width - (mLeftMargin + mRightMargin);
        mPageBoxHeight = height - (mTopMargin + mBottomMargin);
    }

    private void setFileBlockSize(int width, int height)
    {
        // The value passed is how many cells of the smallest font fit in the view. For example,
        // 720 x 1280 = 921600 pixels divided by 12 x 12 = 144 gives a block size of 6400.
        final int areaOfView = width * height;
        final int minAreaOfChar = mFontSizeArray[0] * mFontSizeArray[0];
        // A failure is only logged, and reading goes on with whatever block size the reader
        // already had.
        if (!mFileReader.updateBlockSize(areaOfView / minAreaOfChar, false, true))
            ReaderLog.e(TAG, "set block size error.");
    }

    /**
     * Restores saved state onto a view. The reader must be in the parameter before the block size
     * is recomputed from the parameter's view size.
     */
    public void initialize(TXTPageViewInitParam param)
    {
        super.initialize(param);
        mFontSize = param.fontSize;
        mTextRenderWrapper = param.textRender;
        mProcessorWrapper = param.simpleBlockProcessor;
        mFileReader = param.fileReader;
        setFileBlockSize(param.viewWidth, param.viewHeight);
    }

    @Override
    public TXTPageViewInitParam getInitParam()
    {
        TXTPageViewInitParam param = new TXTPageViewInitParam();
        getInitParam(param);
        return param;
    }

    /**
     * Fills the text-specific fields first and then lets the base class add its own, so one
     * parameter object carries both.
     */
    public void getInitParam(TXTPageViewInitParam param)
    {
        param.fontSize = mFontSize;
        param.textRender = mTextRenderWrapper;
        param.simpleBlockProcessor = mProcessorWrapper;
        param.fileReader = mFileReader;
        super.getInitParam(param);
    }

    public void setName(String str)
    {
        mName = str;
    }

    /**
     * Moves a page rendered elsewhere into this view. The offsets are taken at once, and then as
     * many pixels as fit in the shorter of the two arrays are copied into this view's own buffer.
     * Nothing is copied if the result holds this view's own buffer, and the method returns false
     * in that case.
     */
    public boolean setDrawingResult(DrawingResult result)
    {
        boolean ret = false;
        if (mMemHolder == null)
            ReaderLog.e(TAG, "Illegal state: no memory holder.");
        else
        {
            mStartOffset = result.startOffset;
            mCurrentOffset = result.currentOffset;
            int[] data = mMemHolder.getMemory();
            if (data != null && result != null && result.pageData != null
                    && (data != result.pageData))
            {
                int min = data.length > result.pageData.length ? result.pageData.length
                        : data.length;
                System.arraycopy(result.pageData, 0, data, 0, min);
                mContentSelector = result.contextSelector;
                ret = true;
            }
            else
            {
                ReaderLog.e(TAG, "Illegal status : mPageData");
            }
        }
        return ret;
    }

    public void flushContentSelector()
    {
        mContentSelector = null;
    }

    public DrawingResult getDrawingResult()
    {
        DrawingResult result = new DrawingResult();
        getDrawingResult(result);
        return result;
    }

    /**
     * Unlike setDrawingResult, this hands out a reference to the live buffer rather than a copy,
     * so a later render in this view changes the pixels seen through the result.
     */
    public boolean getDrawingResult(DrawingResult result)
    {
        boolean ret = false;
        if (mMemHolder == null)
            ReaderLog.e(TAG, "Illegal state: no memory holder.");
        else
        {
            int[] data = mMemHolder.getMemory();
            if (data == null)
                ReaderLog.e(TAG, "getDrawingResult : Null memory");
            else
            {
                result.currentOffset = mCurrentOffset;
                result.startOffset = mStartOffset;
                result.pageData = data;
                result.contextSelector = mContentSelector;
                ret = true;
            }
        }

        return ret;
    }

    public ContentSelector getContentSelector()
    {
        return mContentSelector;
    }

    public CEBXTextRendererWrapper getTextRenderWrapper()
    {
        return mTextRenderWrapper;
    }

    public SimpleBlockProcessorWrapper getProcessorWrapper()
    {
        return mProcessorWrapper;
    }

    @Override
    public int getViewWidth()
    {
        return mViewWidth;
    }

    @Override
    public int getViewHeight()
    {
        return mViewHeight;
    }

    /**
     * Recomputes the page box from the base class's blank lengths. Layout picks up the new size on
     * the next render, because each render sets the bounding box from these fields.
     */
    @Override
    public void setViewBox(int w, int h)
    {
        mViewWidth = w;
        mViewHeight = h;
        mPageBoxWidth = w - getHorizontalBlankLength();
        mPageBoxHeight = h - getVerticalBlankLength();
    }

    @Override
    public CommonRect clientToLogic(Rect rect)
    {
        return null;
    }

    @Override
    public FloatPoint clientToLogic(Point point)
    {
        return null;
    }

    @Override
    public Rect logicToClient(CommonRect rect)
    {
        return null;
    }

    @Override
    public Point logicToClient(FloatPoint point)
    {
        return null;
    }
    
    @Override
    public void zeroOffsets(){}
    
    /***
     * 获取当前页的阅读内容
     * @return
     */
    public String getBookmarkContent()
    {
        // Empty until the first successful renderPage() fills it.
        return mBookMarkContent == null ? "" : mBookMarkContent;
    }

    /***
     * 获取当前页的阅读开始位置
     * @return
     */
    public long getStartOffset()
    {
        return mStartOffset;
    }

    public void setStartOffset(long currentOffset)
    {
        mStartOffset = currentOffset;
    }

    /***
     * 获取当前页的阅读结束位置
     * @return
     */
    public long getCurrentOffset()
    {
        return mCurrentOffset;
    }

    /***
     * 设置当前页的结束位置
     * @param currentOffset
     */
    public void setCurrentOffset(long currentOffset)
    {
        mCurrentOffset = currentOffset;
    }

    /***
     * 获取字体大小
     * @return
     */
    public int getFontSize()
    {
        return mFontSize;
    }

    /***
     * 获得设定的最小字体大小
     * @return
     */
    public int getMinFontSize()
    {
        return mFontSizeArray[0];
    }

    /***
     * 获得最大字体大小
     * @return
     */
    public int getMaxFontSize()
    {
        return mFontSizeArray[mFontSizeArray.length - 1];
    }

    /*** 
     * 设置字体大小
     * @param fontSize
     */
    public void setFontSize(int fontSize)
    {
        // Clamps to the table's range without snapping to a table entry: 30 stays 30, 8 becomes 12
        // and 70 becomes 60. The page is not redrawn here, so the new size shows on the next
        // layout.
        mFontSize = correctFontSize(fontSize);
        if (mProcessorWrapper != null)
            mProcessorWrapper.SetFontSize(mFontSize);
    }

    @Override
    public void onPageZoomOut()
    {
        // Steps down to the largest table entry below the current size, so both 32 and 30 become
        // 28. At 12 or below, a toast is shown instead.
        if (mFontSize > mFontSizeArray[0])
        {
            int newFontSize = mFontSize;
            for (int nScale = mFontSizeArray.length - 1; nScale >= 0; nScale--)
            {
                if (mFontSizeArray[nScale] < newFontSize)
                {
                    newFontSize = mFontSizeArray[nScale];
                    break;
                }
            }

            mFontSize = newFontSize;
            mProcessorWrapper.SetFontSize(mFontSize);
        }
        else
        {
            ReaderToast.getInstance().show(getContext(), R.string.error_zoomout, false);
        }
    }

    @Override
    public void onPageZoomIn()
    {
        // Steps up to the smallest table entry above the current size, so 30 becomes 32 and 32
        // becomes 36. At 60 or above, a toast is shown.
        if (mFontSize < mFontSizeArray[mFontSizeArray.length - 1])
        {
            int newFontSize = mFontSize;
            for (int nScale = 0; nScale < mFontSizeArray.length; nScale++)
            {
                if (mFontSizeArray[nScale] > newFontSize)
                {
                    newFontSize = mFontSizeArray[nScale];
                    break;
                }
            }

            mFontSize = newFontSize;
            mProcessorWrapper.SetFontSize(mFontSize);
        }
        else
        {
            ReaderToast.getInstance().show(getContext(), R.string.error_zoomin, false);
        }
    }

    @Override
    public boolean isBeginReached()
    {
        // Compares against the reader's start position rather than zero, matching the clamps in
        // the draw methods.
        return mStartOffset == mFileReader.getFileStartPos();
    }

    @Override
    public boolean isEndReached()
    {
        return mCurrentOffset == mFileReader.getFileSize();
    }

    @Override
    public void prevPage()
    {
        // Repaints only when a previous page was actually laid out.
        if (preparePrevPageData())
        {
            invalidate();
        }
    }

    public boolean preparePrevPageData()
    {
        boolean ret = false;
        // At the reader's start position there is no previous page, so nothing runs and false is
        // returned.
        if (mStartOffset != mFileReader.getFileStartPos())
        {
            // The base step runs before the offsets change, with its three flags off.
            super.drawCurPage(false, false, false);
            // The old start offset becomes the end of the page built backward.
            ret = drawPageUpText(false, false);
        }
        return ret;
    }

    @Override
    public void nextPage()
    {
        if (prepareNextPageData())
        {
            invalidate();
        }
    }

    public boolean prepareNextPageData()
    {
        boolean ret = false;
        if (mCurrentOffset != mFileReader.getFileSize())
        {
            // The old end offset becomes the new start offset before the forward layout.
            super.drawCurPage(false, true, true);
            mStartOffset = mCurrentOffset;
            ret = drawPageTextByStartPos(false, false);
            if (mCurrentOffset > mFileReader.getFileSize())
            {
                mCurrentOffset = mFileReader.getFileSize();
            }
        }
        return ret;
    }

    @Override
    public boolean drawCurPage(boolean bHistory, boolean bInvalidate, boolean bPrompt)
    {
        // Redraws from the current start offset, so the page content depends only on mStartOffset.
        super.drawCurPage(bHistory, bInvalidate, bPrompt);
        return drawPageTextByStartPos(bInvalidate, bPrompt);
    }

    @Override
    public boolean getGotoPageState()
    {
        return false;
    }

    /***
     * 负责绘制文档页面
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mMemHolder == null)
        {
            ReaderLog.e(TAG, "Illegal state: no memory holder.");
            return;
        }

        // The buffer is filled by renderPage() or by setDrawingResult(), and onDraw only blits it.
        int[] data = mMemHolder.getMemory();
        if (data == null)
        {
            ReaderLog.e(TAG, "null page data in onDraw " + mName);
            return;
        }

        //绘制当前的羊皮纸背景主题
        if (ThemeManager.getInstance().isParchmentTheme())
            drawParchmentAtMargins(canvas);

        Paint paint = new Paint();
        // 将bitmap最终显示到View上
        try
        {
            // The buffer is read row by row with a stride of the page-box width and placed at the
            // top-left margin, so it must hold at least width x height ints. Exceptions and Errors
            // (such as running out of memory) become toasts and do not end drawing.
            canvas.drawBitmap(data, 0, mPageBoxWidth, mLeftMargin, mTopMargin, mPageBoxWidth,
                    mPageBoxHeight, false, paint);
        }
        catch (Exception e)
        {
            ReaderToast.getInstance().show(mContext, R.string.error_data_parse_error, false);
        }
        catch (Error e)
        {
            ReaderToast.getInstance().show(mContext, R.string.error_memory_exhausted, false);
        }
        //如果是纯色的背景主题，则将上下左右与图元框四周空白的地方都着色
        if (ThemeManager.getInstance().isPureColorTheme()){
            // The four strips cover everything outside the page box: the top and bottom strips
            // span the full width, the left and right strips span the full height, and they
            // overlap at the corners.
            setBgPaintingColor(paint);
        canvas.drawRect(0, 0, mViewWidth, mTopMargin, paint);// top
        canvas.drawRect(0, mTopMargin + mPageBoxHeight, mViewWidth, mViewHeight, paint);// bottom
        canvas.drawRect(0, 0, mLeftMargin, mViewHeight, paint);// left
        canvas.drawRect(mLeftMargin + mPageBoxWidth, 0, mViewWidth, mViewHeight, paint);// right
        }

        // The selection and any extra drawer paint after the text, so they appear above it.
        if (mContentSelector != null)
        {
            mContentSelector.draw(canvas);
        }
        if (mExtraDrawer != null)
        {
            mExtraDrawer.draw(canvas);
        }
    }

    private void setBgPaintingColor(Paint paint) {
    	ThemeManager.getInstance().configBgPaint(paint,this);
	}

    /***
     * 根据开始阅读位置绘制当前页
     * @param pos
     * @return
     */
    public boolean drawPageByPos(long pos)
    {
        // Only positions below the reader's start are clamped, and the method returns true
        // whatever the render result.
        if (mFileReader != null && pos < mFileReader.getFileStartPos())
            pos = mFileReader.getFileStartPos();
        mStartOffset = pos;
        mCurrentOffset = pos;
        drawPageTextByStartPos(true, /* bPrompt */false);

        return true;
    }

    /***
     * 根据读取文本的文件百分比精准定位读者开始阅读的位置
     * @param percent
     * @return
     */
    public boolean drawPageByPercent(float percent)
    {
        // Values outside 0..1 are logged and then clamped rather than rejected. For example, 0.5
        // of a 1000-unit file asks for position 500, which then goes through correction.
        if (percent < 0 || percent > 1)
            ReaderLog.e("TxtPageView", "drawPageByPercent , range invalid.");
        percent = percent < 0 ? 0 : percent;
        percent = percent > 1 ? 1 : percent;
        final long newPos = (long) (mFileReader.getFileSize() * percent);
        return drawPageByPosWithCorrection(newPos);
    }

    /***
     * 读时进行位置纠偏
     * @param newStartPos
     * @return
     */
    public boolean drawPageByPosWithCorrection(long newStartPos)
    {
        boolean ret = false;
        // A target within 20 units of the file start snaps to the start, so the first page is
        // shown whole.
        if (newStartPos < mFileReader.getFileStartPos() + 20)
        {
            mStartOffset = mFileReader.getFileStartPos();
            mCurrentOffset = mStartOffset;
            ret = drawPageTextByStartPos(/* bInvalidate */true, /* bPrompt */true);
        }
        else if (newStartPos >= mFileReader.getFileSize())
        {
            // A target at or past the end draws the page backward from the file end, so the last
            // page is filled.
            mStartOffset = mFileReader.getFileSize();
            mCurrentOffset = mStartOffset;
            ret = drawPageUpText(true, true);
        }
        else
        {   // if slice block after this offset, upward search to the correct
            // offset
            mStartOffset = mFileReader.getCorrectedOffset(newStartPos);
            mCurrentOffset = mStartOffset;
            // If correction lands on the end of the file, the same backward draw as above is used.
            if (mCurrentOffset == mFileReader.getFileSize())
            {
                mStartOffset = mFileReader.getFileSize();
                mCurrentOffset = mStartOffset;
                ret = drawPageUpText(true, true);
            }
            else
            {
                ret = drawPageTextByStartPos(true, true);
                if (mStartOffset == mFileReader.getFileStartPos())
                {
                    ret = drawPageTextByStartPos(true, true);
                }
                else if (mCurrentOffset == mFileReader.getFileSize())
                {
                    ret = drawPageUpText(true, true);
                }
            }
        }

        return ret;
    }

    /**
     * Lays out and renders forward from mStartOffset and sets mCurrentOffset from how much text
     * fit. It returns false, with mCurrentOffset unchanged, when no block can be read or rendering
     * fails.
     */
    private boolean drawPageTextByStartPos(boolean bInvalidate, boolean bPrompt)
    {
        boolean ret = false;
        if (mStartOffset < mFileReader.getFileStartPos())
            mStartOffset = mFileReader.getFileStartPos();
        // Tells the processor whether the page's first line begins a paragraph, judged by the
        // character before the start offset.
        boolean newParaFlag = mFileReader.isNewParagraph(mStartOffset - 1);
        // The reader is positioned first, because readNextBlockData reads from its current offset.
        mFileReader.setCurrentOffset(mStartOffset);
        String textWithCurPage = mFileReader.readNextBlockData();
        if (textWithCurPage == null)
        {
            //can't get the textContent
            ret = false;
        }
        else
        { 
            //initialize pageBox info as MPBox data
            MpBox pageBox = new MpBox();
            pageBox.X0 = 0;
            pageBox.Y0 = 0;
            pageBox.X1 = mPageBoxWidth;
            pageBox.Y1 = mPageBoxHeight;
            //sub the pageBox into processor
            mProcessorWrapper.SetBoundingBox(pageBox);
            //trans the textContent into processor
            mProcessorWrapper.ProcessTextEx(textWithCurPage, newParaFlag, false);
            //get the enumResult after processed textContent
            SimpleBlockLayoutEnumeratorWrapper enumResult = mProcessorWrapper
                    .GetLayoutEnumerator();
            if (enumResult == null)
            {
                ReaderLog.e(TAG, "GetLayoutEnumerator is null.");
                ret = false;
            }
            else
            {
            	//start the enumeration of the enumResult(pagetext content) 
                enumResult.BeginEnum();
                //get the char count of current enumResult(pagetext content)
                long nProcessCount = enumResult.GetCharCount();
                //draw the content of curPage
                if (!renderPage(enumResult, textWithCurPage, bInvalidate, bPrompt))
                {
                    ReaderLog.e(TAG, "failed to renderPage " + mName);
                    // On success renderPage has already ended the enumeration, so only this path
                    // ends it here.
                    enumResult.EndEnum();
                    ret = false;
                }
                else
                {
                    // compute current offset
                    nProcessCount = nProcessCount > textWithCurPage.length() ? textWithCurPage
                            .length() : nProcessCount;
                    final long usedByteCout = mFileReader.computeLenOfString(textWithCurPage
                            .substring(0, (int)nProcessCount));
                    mCurrentOffset = mStartOffset + usedByteCout;
                    if (mCurrentOffset > mFileReader.getFileSize())
                        mCurrentOffset = mFileReader.getFileSize();
                    ReaderLog.t(TAG, "current offset after render ", mCurrentOffset);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Builds the page that ends at the current mStartOffset: it finds how many characters before
     * that point fill one page, moves the start back by their file length, and renders from there.
     */
    private boolean drawPageUpText(boolean bInvalidate, boolean bPrompt)
    {
        boolean ret = false;
        //the start offset must be >= getFileStartPos value
        if (mStartOffset < mFileReader.getFileStartPos())
            mStartOffset = mFileReader.getFileStartPos();
        //set start offset of the text in the book
        mFileReader.setCurrentOffset(mStartOffset);
        //read the previous block start from mStartOffset,so the end offset is mStartOffset. 
        final String prevBlock = mFileReader.readPrevBlockData();
        if (prevBlock != null)
        {
        	//init array PageBox to MpBox
            MpBox pageBox = new MpBox();
            pageBox.X0 = 0;
            pageBox.Y0 = 0;
            pageBox.X1 = mPageBoxWidth;
            pageBox.Y1 = mPageBoxHeight;
            mProcessorWrapper.SetBoundingBox(pageBox);
            // First pass, in a page-sized box: it counts how many lines one page holds
            // (nBaseLine).
            mProcessorWrapper.ProcessTextEx(prevBlock, true, false);
            SimpleBlockLayoutEnumeratorWrapper baseBoxResult = mProcessorWrapper
                    .GetLayoutEnumerator();
            baseBoxResult.BeginEnum();
            int nBaseLine = 0;
            boolean bNextMoveLine = baseBoxResult.MoveToNextLine();
            while (bNextMoveLine)
            {
                nBaseLine++;
                bNextMoveLine = baseBoxResult.MoveToNextLine();
            }
            baseBoxResult.EndEnum();

            final MpBox largeBox = new MpBox();
            largeBox.X0 = 0;
            largeBox.Y0 = 0;
            largeBox.X1 = mPageBoxWidth;
            // Second pass, in a box 100 pages tall, so the block lays out in full lines; its char
            // count caps the substring taken later.
            largeBox.Y1 = mPageBoxHeight * 100;
            mProcessorWrapper.SetBoundingBox(largeBox);
            final int nLargeboxLayoutState = mProcessorWrapper.ProcessTextEx(prevBlock, true, false);
            final SimpleBlockLayoutEnumeratorWrapper largeBoxResult = mProcessorWrapper
                    .GetLayoutEnumerator();
            largeBoxResult.BeginEnum();
            long nLargeCount = largeBoxResult.GetCharCount();

            // The page box is restored before the fit tests in getPageUpStartPos and before the
            // final layout, both of which must use the real page height.
            mProcessorWrapper.SetBoundingBox(pageBox);
            final long nStartCharPos = getPageUpStartPos(largeBoxResult, prevBlock, nBaseLine);
            String strContent;
            long deLengthAfterProcess;
            if (nStartCharPos > 0)
            {
                // if startCharPos is greater than 0, take the string from there on
                strContent = prevBlock.substring((int)nStartCharPos,
                        (int)(nLargeCount > prevBlock.length() ? prevBlock.length() : nLargeCount));
                // Only the text from the chosen line onward counts toward how far the start moves
                // back.
                deLengthAfterProcess = mFileReader.computeLenOfString(strContent);
            }
            else
            {
                // otherwise take the whole block
                deLengthAfterProcess = mFileReader.computeLenOfString(prevBlock);
                strContent = prevBlock;
            }
            // For example, with an old start of 10000 and chosen text of file length 1800, the
            // page spans 8200 to 10000.
            mCurrentOffset = mStartOffset;
            mStartOffset = mCurrentOffset - deLengthAfterProcess;
            if (mStartOffset < mFileReader.getFileStartPos())
                mStartOffset = mFileReader.getFileStartPos();
            
            // layout state 1: the whole block fitted into the large box
            if (mStartOffset == mFileReader.getFileStartPos()
                    && nLargeboxLayoutState == 1)
            {
                mCurrentOffset = mStartOffset;
                return drawPageTextByStartPos(bInvalidate, bPrompt);
            }
            final boolean newParaFlag = mFileReader.isNewParagraph(mStartOffset - 1);
            mFileReader.setCurrentOffset(mCurrentOffset);
            // Text just after the page end is appended before the final layout, so that a short
            // backward slice still fills the box.
            strContent += mFileReader.readNextTinyBlockData();
            mProcessorWrapper.ProcessTextEx(strContent, newParaFlag, false);
            final SimpleBlockLayoutEnumeratorWrapper pageResult = mProcessorWrapper
                    .GetLayoutEnumerator();
            // The render result is not checked, and true is returned once a previous block was
            // read.
            renderPage(pageResult, strContent, bInvalidate, bPrompt);
            ret = true;
        }
        return ret;
    }

    /*****
     * 绘制当前页的文字内容
     * @param pageResult  区块的layoutenumerate结果
     * @param pageText
     * @param bInvalidate
     * @param bPrompt
     * @return
     */
    private boolean renderPage(SimpleBlockLayoutEnumeratorWrapper pageResult,
            String pageText, boolean bInvalidate, boolean bPrompt)
    {
        boolean ret = false;

        if (mMemHolder == null)
        {
            ReaderLog.e(TAG, "Illegal state: no memory holder.");
            return ret;
        }

        int[] data = mMemHolder.getMemory();
        if (data == null)
            return false;

        pageResult.BeginEnum();
        long resultCount = pageResult.GetCharCount();
        // The bookmark text is the first up to 20 characters of the page: a layout of 500
        // characters gives 20, and one of 7 gives 7.
        int nBookMarkCount = resultCount < 20 ? (int)resultCount : 20;
        mBookMarkContent = pageText.length() > nBookMarkCount ? pageText
                .substring(0, nBookMarkCount) : pageText;

        CommonBitmapInfoDev infodev = new CommonBitmapInfoDev();
        infodev.biWidth = mPageBoxWidth;
        infodev.biHeight = mPageBoxHeight;
        infodev.biPixelFormat = 2;
        // Four bytes per pixel per row, matching one int per pixel in the buffer that onDraw
        // blits.
        infodev.biStride = mPageBoxWidth * 4;
        infodev.biDPI = ReadingViewAtv.densityDpi;

        try
        {
            // The theme background is switched before painting begins.
            switchThemeBackground(mContext);
            mTextRenderWrapper.BeginPaint(infodev, data, 1.0f, 0, 0, 1.0f,
                    0, 0, 8L);
            //根据模式设置文字颜色
            if (SettingsInfo.getInstance().mCommon.getCommonTheme() == SettingsInfo.REFLOW_THEME_NIGHT)
            {
                mTextRenderWrapper.SetTextColor(0xFF, 0xFF, 0xFF, 0xFF);
            }
            else
            {
                mTextRenderWrapper.SetTextColor(0xFF, 0x00, 0x00, 0x00);
            }
            MpCharInfo charInfo = new MpCharInfo();
            // The enumeration index is used as the index into pageText, so the layout must have
            // been built from this same string starting at its first character. Characters the
            // layout marks invisible are skipped.
            for (long i = 0; i < resultCount; i++)
            {
                pageResult.MoveToNextChar();
                pageResult.GetCurrentChar(charInfo);
                if (charInfo.bVisible)
                    mTextRenderWrapper.DrawCharacter(pageText.charAt((int)i), charInfo.x, charInfo.y);
            }

            // Runs while the processor still holds this page's layout, which the selector reads
            // through GetLayoutEnumerator.
            initSelection(new Size(mPageBoxWidth, mPageBoxHeight), pageText);

            // The rendered pixels are copied into the view's buffer here, after all characters are
            // drawn.
            mTextRenderWrapper.GetPaintResult(infodev, data);
            mTextRenderWrapper.EndPaint();
            if (bInvalidate)
                invalidate();
        }
        catch (Exception e)
        {
            // Prompts are shown only when the caller asks for them, and the buffer may then hold a
            // partial page.
            if (bPrompt)
            {
                ReaderToast.getInstance().show(getContext(), R.string.error_data_parse_error, false);
            }
            e.printStackTrace();
            pageResult.EndEnum();
            return ret;
        }
        catch (Error err)
        {
            if (bPrompt)
            {
                ReaderToast.getInstance().show(getContext(), R.string.error_memory_exhausted, false);
            }
            err.printStackTrace();
            pageResult.EndEnum();
            return ret;
        }

        pageResult.EndEnum();
        ret = true;
        return ret;
    }

    /**
     * Returns the character index in prevBlock where the page ending at the block's end should
     * start. It skips all but the last page's worth of lines in the tall layout, then moves down
     * one line at a time until the rest fits the page box. It returns 0 to mean the whole block.
     */
    private long getPageUpStartPos(final SimpleBlockLayoutEnumeratorWrapper largeResult,
            final String prevBlock, final int baseLineCount)
    {
        largeResult.BeginEnum();
        int nLargeLine = 0;
        boolean bNextMoveLine = largeResult.MoveToNextLine();
        while (bNextMoveLine)
        {
            nLargeLine++;
            bNextMoveLine = largeResult.MoveToNextLine();
        }
        long nStartLine = nLargeLine > baseLineCount ? nLargeLine - baseLineCount : 1;
        long nStartCharPos = 0;
        if (nStartLine > 1)
        {
            boolean bContinue = true;
            MpLineInfo lineInfo = new MpLineInfo();
            boolean newParagraphStart = true;
            while (bContinue)
            {
                largeResult.BeginEnum();
                long nLargeCount = largeResult.GetCharCount();
                nStartCharPos = 0;
                long nLineCount = 0;
                bNextMoveLine = largeResult.MoveToNextLine();
                while (bNextMoveLine)
                {
                    nLineCount++;
                    // The character counts of every line before the candidate start line are
                    // summed, which gives the candidate's index in prevBlock.
                    if (nLineCount < nStartLine)
                    {
                        largeResult.GetCurrentLine(lineInfo);
                        nStartCharPos += lineInfo.nCharCount;
                    }
                    bNextMoveLine = largeResult.MoveToNextLine();
                }
                // A candidate starting on a newline is treated as a new paragraph. At index 0, the
                // flag keeps its earlier value, which starts as true.
                if (nStartCharPos > 0)
                    if (prevBlock.charAt((int)nStartCharPos) == '\n')
                        newParagraphStart = true;
                    else
                        newParagraphStart = false;
                final String pagetextContent = prevBlock.substring(
                        (int)nStartCharPos,
                        (int)(nLargeCount > prevBlock.length() ? prevBlock.length() : nLargeCount));
                // use to test if the box can contain the content; layout state 2
                // means the content overflowed the box
                int nLayoutState = mProcessorWrapper.ProcessTextEx(pagetextContent,
                        newParagraphStart, true);
                if (nLayoutState != 2)
                    bContinue = false;
                nStartLine++;
            }
            largeResult.EndEnum();
            ReaderLog.t("", "text",
                    prevBlock.substring((int)nStartCharPos, (int)nStartCharPos + 5));
            return nStartCharPos;
        }

        else
        {
            largeResult.EndEnum();
            return 0;
        }
    }

    /**
     * Clamps to the table's first and last entries without snapping to a table value.
     */
    private int correctFontSize(int fontSize)
    {
        if (fontSize < mFontSizeArray[0])
            fontSize = mFontSizeArray[0];
        else if (fontSize > mFontSizeArray[mFontSizeArray.length - 1])
            fontSize = mFontSizeArray[mFontSizeArray.length - 1];
        return fontSize;
    }

    /***
     * 初始化文字选择
     * @param boxSize
     * @param txtContent
     * @return
     */
    public boolean initSelection(Size boxSize, String txtContent)
    {
        // The first call creates the selector, clears any selection and links it to this view for
        // magnifying. Later calls reinitialise the same object with the current box, margins and
        // font size. Either way it takes the processor's current layout, so it must follow the
        // layout of txtContent.
        boolean ok;

        if (mContentSelector == null)
        {
            mContentSelector = new ContentSelector(boxSize, mTopMargin, mLeftMargin, mFontSize);
            mContentSelector.unSelect();
            mContentSelector.setMagnifiable(this);

            ok = mContentSelector.onLayoutInfoChanged(mProcessorWrapper.GetLayoutEnumerator(),
                    txtContent);
        }
        else
        {
            // re-enter paint
            mContentSelector.reInit(boxSize, mTopMargin, mLeftMargin, mFontSize);
            // update layout info
            ok = mContentSelector.onLayoutInfoChanged(mProcessorWrapper.GetLayoutEnumerator(),
                    txtContent);
        }
        return ok;
    }

    @Override
    public float getMaxScale()
    {
        // Scale for text pages is measured in font sizes, so the zoom range is the font table's
        // range, 12 to 60.
        return getMaxFontSize();
    }

    @Override
    public float getMinScale()
    {
        return getMinFontSize();
    }

    @Override
    public boolean haveSameCoordsSystems()
    {
        // for txt, they are the same
        return true;
    }

    @Override
    public boolean getOffsetFromClientToImage(Offset offset)
    {
        // The page image is drawn at the left and top margins, so client coordinates map to image
        // coordinates by subtracting these offsets.
        offset.x = getLeftMargin();
        offset.y = getTopMargin();
        return true;
    }
}
