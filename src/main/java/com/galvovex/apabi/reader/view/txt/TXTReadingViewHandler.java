/*
 * Drives reading of a plain-text book on Android. A background task opens the file with a
 * TXTFileReader and a CEBX text renderer, whose block processor holds the layout settings (line
 * gap, paragraph spacing, blank-line rule, alignment, font). It then restores the saved history
 * record and builds two TXTPageView instances that a ViewFlipper alternates between, with
 * mFirstContentLayoutVisible telling which one is on screen. Positions are offsets into the file,
 * so the percent bar, the go-to seek bar, bookmarks and the catalog all convert to and from
 * offsets against the file size. Menu buttons, activity results, search and text selection through
 * a ContentSelector act on the view that is showing.
 */
package com.galvovex.apabi.reader.view.txt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.domain.HistoryRecord;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.domain.doc.txt.TXTBookmarkRecord;
import com.galvovex.apabi.domain.doc.txt.TxtCatalog;
import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;
import com.galvovex.apabi.domain.doc.txt.fileread.TXTFileReader;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.common.HitStatus;
import com.galvovex.apabi.reader.settings.ReaderSettingsActivity;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.ReadingViewHandler;
import com.galvovex.apabi.reader.view.SelectionCallback;
import com.galvovex.apabi.reader.view.bookmark.BookmarksActivity;
import com.galvovex.apabi.reader.view.common.MenuParam;
import com.galvovex.apabi.reader.view.memory.SolidViewMemHolder;
import com.galvovex.apabi.reader.view.touchprocessing.PageViewZoomOperator;
import com.galvovex.apabi.reader.view.touchprocessing.TXTPageViewZoomOperator;
import com.galvovex.apabi.reader.view.txt.selection.ContentSelector;
import com.galvovex.apabi.util.ClipboardUtil;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.internal.CEBXTextRendererWrapper;
import com.galvovex.mercury.SimpleBlockProcessorWrapper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Implements TxtCatalogDisplayer so that the catalog manager, which receives this object in
 * loadCatalog, can report back through showAfterLoading and showAfterGeneration.
 */
public class TXTReadingViewHandler extends ReadingViewHandler implements
        TxtCatalogDisplayer{
    private static final String tag = "TXTReaderViewHandler";
    /**
     * Buttons per menu row; updateMainMenu divides the screen width by these counts to size each
     * button.
     */
    private static final int TXT_MENU_FIRST_ROW_NUM = 4;
    private static final int TXT_MENU_SECOND_ROW_NUM = 4;
    
    /**
     * A selected text longer than this is cut to this many characters before showSearch uses it as
     * the search key.
     */
    private static final int SEARCH_KEY_MAX_LEN = 100;

    /**
     * True while mCurrentPageView is on screen and false while mNextPageView is; doPrevPage and
     * doNextPage flip it only after the hidden view has been laid out, and every
     * getPageViewShowing call reads it.
     */
    public boolean mFirstContentLayoutVisible;

    /**
     * The two views the flipper alternates between; both are built by the worker task and share
     * the one reader, renderer and processor, so a setting pushed to the processor affects both.
     */
    public TXTPageView mCurrentPageView;
    public TXTPageView mNextPageView;

    /**
     * Created lazily by createZoomOperator and reused afterwards.
     */
    private PageViewZoomOperator mZoomOperator = null;

    boolean mNewParaFlag;
    boolean mPreParaFlag;
    /**
     * Opened once in openFile and closed in onDestroy; its file size is the denominator of every
     * percent and the maximum of the go-to seek bar.
     */
    TXTFileReader mFileReader;

    /**
     * The renderer is created in openFile and destroyed in onDestroy; the processor comes from it,
     * so every setter below that calls mProcessorWrapper needs openFile to have succeeded first.
     */
    CEBXTextRendererWrapper mTextRenderWrapper;
    SimpleBlockProcessorWrapper mProcessorWrapper;

    /**
     * Cached copies of the processor settings; the no-argument setters compare them with
     * SettingsInfo and push a value to the processor only when it differs.
     */
    float mLineGap;
    float mParaSpacing;
    int mBlankLineStrategy;
    int mAlignType;

    private RelativeLayout mMenuLayout;
    private RelativeLayout mPercentAndTime;
    private TextView mTopPercent;
    private TextView mTopTime;
    private TextView mTopBookName;
    private Button mBtnZoomIn;
    private Button mBtnZoomOut;
    private Button mBtnGotoPage;
    private Button mBtnCatalog;
    private Button mBtnBookMark;
    private Button mBtnTheme;
    private Button mBtnSearch;
    private Button mBtnSettings;

    private RelativeLayout mSelectorLayout;

    /**
     * Set by loadCatalog, and replaced by the copy the catalog activity returns when it reports a
     * change.
     */
    private TxtCatalogMgr mCatalogManager = null;
    /**
     * Becomes true once catalog loading ends or turns out to be unnecessary; until then the
     * catalog button does nothing.
     */
    private boolean mLoadingOver = false;

    /**
     * Go-to dialog, its seek bar, and a flag telling onConfigurationChanged that the seek bar
     * exists and its padding can be adjusted.
     */
    private AlertDialog mGotoPageDlg;
    private SeekBar mGotoPageSeekBar;
    private boolean mIsGotoPageDlgShowed = false;
    /**
     * Cached by getFileTitle.
     */
    private String mFileTitle = null;
    
    /**
     * Set at the very end of initLayout; the menu and prompt-bar getters return null until then.
     */
    private boolean mInitLayout = false;
    
    /**
     * Created by the first showSearch call and reused by every later one.
     */
    private BookContentTxtSearchDelegate mSearchingDelegate = null;
    private boolean mIsSearchShowing = false;
    
    /**
     * Root inflated from view_txt; its measured size, read by the global layout listeners, becomes
     * the view box of both pages.
     */
    private RelativeLayout mViewLayout = null;
    
    /**
     * Scratch size reused by the layout listeners to compare the measured layout with the showing
     * page's view box.
     */
    private Size mPageViewSize = new Size();
    
    /**
     * Set while a selection handle is dragged in onMove and cleared in onMotionUp, so the menu is
     * moved only after a real drag.
     */
    private boolean mSelectedRectDragged = false;
    
    /**
     * File length cached by createBookMarkInfo on first use; zero or less means it has not been
     * read yet.
     */
    private long mLengthOfFile;

    @Override
    public void initialize() {
        // The settings are copied into fields before the task starts, because openFile passes
        // these fields to the processor when it creates it.
        mLineGap = SettingsInfo.getInstance().getTXTLineSpace();
        mParaSpacing = SettingsInfo.getInstance().getTXTParagraphSpace();
        mBlankLineStrategy = SettingsInfo.getInstance().mTXT.mIngoreBlankLine;
        mAlignType = SettingsInfo.getInstance().mTXT.mSnapMode;
        mNewParaFlag = true;
        mPreParaFlag = true;
        
        // The parent layout becomes the content view on the UI thread before the task runs, so the
        // views of view_txt already exist when initLayout looks them up.
        initParentLayout();
        // Opening and the first page layout run on a worker thread; onPostExecute then goes on to
        // the catalog and the layout wiring.
        OpenTxtFileTask task = new OpenTxtFileTask();
        task.execute();
    }

    @Override
    public boolean isBookOpenedSuccessfully() {
        // Returns true in every case; a failed open is handled inside OpenTxtFileTask, which
        // finishes the activity.
        return true;
    }
    
    @Override
    public void updateTheme() {
    	
    }
    
    @Override
    public void changeSearchShowingState() {
        // Toggles the search panel according to the flag that showSearch and hideSearch keep.
        if (mIsSearchShowing) {
            hideSearch();
        } else {
            showSearch();
        }
    }
    
    @Override
    public long getPageCount() {
        // No page count is computed for text books; positions are kept as file offsets instead.
        return 0;
    }
    
    @Override
    public boolean isSearchShowing() {
        return mIsSearchShowing;
    }

    /**
     * Only the menu button widths depend on the new screen size.
     */
    private void notifyWidthHeightChanged(Configuration newConfig) {
        updateMainMenu();
    }

    @Override
    public void onDestroy() {
        if (mFileReader != null) {
            mFileReader.closeFile();
        }

        if (mTextRenderWrapper != null) {
            mTextRenderWrapper.Destroy();
        }
    }

    @Override
    public void saveHistory(boolean saveToFile) {
        // Stores the showing view's start offset as curPageNum, so reopening starts at the first
        // character of that page. Writing to disk is optional; the settings button updates the
        // record in memory only before it leaves.
        ReadingViewAtv atv = getReaderViewActivity();
        HistoryRecord historyRecord = atv.getHistoryRecord();
        TXTPageView viewShowing = getPageViewShowing();
        historyRecord.curPageNum = viewShowing.getStartOffset();
        historyRecord.fontSize = viewShowing.getFontSize();

        if (saveToFile)
            historyRecord.saveHistoryRecord();
    }

    @Override
    public void showSearch(boolean show) {
        if (show) {
            showSearch();
        } else {
            hideSearch();
        }
    }

    /**
     * Each button gets an equal share of the screen width less one scaled-density step: at 1080 px
     * wide and scaledDensity 3 this is 1080/4 - 3 = 267. Search and theme lose one more step,
     * giving 264 in that example.
     */
    private void updateMainMenu() {
        DisplayMetrics dm = new DisplayMetrics();
        getReaderViewActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        final int firstRowMenuWidth = (int) (dm.widthPixels / TXT_MENU_FIRST_ROW_NUM - dm.scaledDensity * 1);
        final int secondRowMenuWidth = (int) (dm.widthPixels / TXT_MENU_SECOND_ROW_NUM - dm.scaledDensity * 1);

        // Returns without touching the buttons when the reported width would give a zero or
        // negative share.
        if (firstRowMenuWidth <= 0 || secondRowMenuWidth <= 0) {
            return;
        }

        mBtnZoomIn.setWidth(firstRowMenuWidth);
        mBtnZoomOut.setWidth(firstRowMenuWidth);
        mBtnSearch.setWidth((int) (secondRowMenuWidth - dm.scaledDensity * 1));
        mBtnGotoPage.setWidth(firstRowMenuWidth);
        mBtnCatalog.setWidth(secondRowMenuWidth);
        mBtnBookMark.setWidth(secondRowMenuWidth);
        mBtnTheme.setWidth((int) (secondRowMenuWidth - dm.scaledDensity * 1));
        mBtnSettings.setWidth(secondRowMenuWidth);
    }

    @Override
    public void setLineGap(float lineGap) {
        mLineGap = lineGap;
        mProcessorWrapper.SetLineGap(mLineGap);
    }

    @Override
    public void setLineGap() {
        // Touches the processor only when the stored setting differs from the cached value, so an
        // unchanged setting causes no work.
        if (mLineGap != SettingsInfo.getInstance().getTXTLineSpace()) {
            setLineGap(SettingsInfo.getInstance().getTXTLineSpace());
        }
    }

    @Override
    public void setParaSpacing(float paraSpacing) {
        mParaSpacing = paraSpacing;
        mProcessorWrapper.SetParaSpacing(paraSpacing);
    }

    @Override
    public void setParaSpacing() {
        // Same compare-then-push rule as setLineGap().
        if (mParaSpacing != SettingsInfo.getInstance()
                .getTXTParagraphSpace()) {
            setParaSpacing(SettingsInfo.getInstance().getTXTParagraphSpace());
        }
    }

    @Override
    public void setBlankLineStrategy(int blankLineStrategy) {
        mBlankLineStrategy = blankLineStrategy;
        mProcessorWrapper.SetBlankLineStrategy(blankLineStrategy);
    }

    @Override
    public void setBlankLineStrategy() {
        // Same compare-then-push rule as setLineGap().
        if (mBlankLineStrategy != SettingsInfo.getInstance().mTXT.mIngoreBlankLine) {
            setBlankLineStrategy(SettingsInfo.getInstance().mTXT.mIngoreBlankLine);
        }
    }

    @Override
    public void setFontSize(double fontSize) {
        getReaderViewActivity().getHistoryRecord().fontSize = (int) fontSize;
        mProcessorWrapper.SetFontSize(getHistoryPointFontSize());
        mCurrentPageView.setFontSize((int) fontSize);
        mNextPageView.setFontSize((int) fontSize);
    }

    @Override
    public void setFontSize() {
        // Applies the font size already in the history record to the processor and both views
        // without changing it.
        mProcessorWrapper.SetFontSize(getHistoryPointFontSize());
        mCurrentPageView.setFontSize(getReaderViewActivity()
                .getHistoryRecord().fontSize);
        mNextPageView.setFontSize(getReaderViewActivity().getHistoryRecord().fontSize);
    }

    /**
     * Unlike the other setters, this always reads the snap mode from settings and pushes it, with
     * no comparison first.
     */
    private void setAlignType() {
        mAlignType = SettingsInfo.getInstance().mTXT.mSnapMode;
        mProcessorWrapper.SetAlignType(mAlignType);
    }

    /**
     * Registers the font file chosen in settings under its file name for face-name slots 0 and
     * 134, then loads that face into the processor. With no path configured it returns before any
     * font is loaded.
     */
    private void setDefaultFont() {
        String registerPath = SettingsInfo.getInstance().getTXTSettings()
                .getCurFontFullPath();
        if (null == registerPath || 0 == registerPath.length()) {
            return;
        }

        String registerName = FileUtil.getFileNameByPath(registerPath);
        // If the name is empty or either registration returns non-zero, both slots switch to the
        // name DefaultGBFontName; short-circuiting means slot 134 is tried only after slot 0
        // succeeded.
        if (null == registerName || 0 == registerName.length()
                || 0 != mTextRenderWrapper.SetDefaultFontFaceName(registerName, 0)
                || 0 != mTextRenderWrapper.SetDefaultFontFaceName(registerName, 134)) {
            mTextRenderWrapper.SetDefaultFontFaceName("DefaultGBFontName", 0);
            mTextRenderWrapper.SetDefaultFontFaceName("DefaultGBFontName", 134);
            registerName = "DefaultGBFontName";
        }

        // The name loaded is the one actually registered, fallback included.
        mProcessorWrapper.LoadFont(1, registerName, 32.0);
    }

    /**
     * Pushes the history font size to the processor and both views; nothing changes when there is
     * no record or its size is not positive.
     */
    public void setFontSizeToHistory() {
        HistoryRecord historyRecord = getReaderViewActivity().getHistoryRecord();
        if (historyRecord != null && historyRecord.fontSize > 0) {
            mProcessorWrapper.SetFontSize(getHistoryPointFontSize());
            mCurrentPageView.setFontSize(historyRecord.fontSize);
            mNextPageView.setFontSize(historyRecord.fontSize);
        }
    }

    public void setHistoryFontSize(int fontSize) {
        // Sizes of zero or less are ignored and the stored size is kept.
        if (fontSize > 0) {
            getReaderViewActivity().getHistoryRecord().fontSize = fontSize;
        }
    }

    /**
     * Runs on the worker thread. The reader and renderer are created only when absent, so a
     * repeated call reuses whatever was already created. Returns false when the file cannot be
     * opened or the renderer yields no block processor.
     */
    private boolean openFile() {
        boolean succ = false;

        if (mFileReader == null) {
            mFileReader = new TXTFileReader();
            if (!mFileReader.openFile(getReaderViewActivity().getFilePath())) {
                ReaderLog.e(tag, "mFileReader.openFile failed!");
                return succ;
            }
        }

        if (mTextRenderWrapper == null) {
            mTextRenderWrapper = new CEBXTextRendererWrapper();
            mTextRenderWrapper.Create();

            mProcessorWrapper = mTextRenderWrapper.GetSimpleBlockProcessor();
            if (mProcessorWrapper == null) {
                ReaderLog.e(tag, "GetSimpleBlockProcessor returns null!");
                return succ;
            }
            // Processor settings are applied once at creation from the fields read in initialize,
            // with the first-line indent fixed at 2.0.
            mProcessorWrapper.SetLineGap(mLineGap);
            mProcessorWrapper.SetParaSpacing(mParaSpacing);
            mProcessorWrapper.SetBlankLineStrategy(mBlankLineStrategy);
            mProcessorWrapper.SetFirstLineIndent(2.0);
            mProcessorWrapper.SetAlignType(mAlignType);
        }

        // The file size is stored as the history pageCount: a saved record counts only if its
        // stored size matches, so a file whose length changed starts again at offset 0.
        long pageCount = mFileReader.getFileSize();

        boolean isNewFile = true;
        // The record from the manager is installed on the activity before it is loaded, so every
        // later reader of getHistoryRecord works on the same object.
        HistoryRecord hisRec = ReaderDataEntry.getInstance()
                .getHistoryRecordMgr()
                .getHistoryRecord(getReaderViewActivity().getFilePath());
        getReaderViewActivity().setHistoryRecord(hisRec);

        HistoryRecord historyRecord = getReaderViewActivity().getHistoryRecord();

        if (historyRecord.loadHistoryRecord()
                && historyRecord.pageCount == pageCount) {
            isNewFile = false;
        }

        // A new or changed file gets a fresh record: title from the file name, offset 0 and the
        // default font size from settings.
        if (isNewFile) {
            historyRecord.path = getReaderViewActivity().getFilePath();
            historyRecord.title = getFileTitle();
            historyRecord.pageCount = pageCount;
            historyRecord.curPageNum = 0;
            historyRecord.outputType = 2;
            setHistoryPointFontSize(SettingsInfo.getInstance().mTXT.mDefaultFontSize);
        }

        // The font must be registered before the size is set, and the reader positioned at the
        // saved offset, because createTxtPageView draws from that offset next.
        setDefaultFont();
        mProcessorWrapper.SetFontSize(getHistoryPointFontSize());
        mFileReader.setCurrentOffset(historyRecord.curPageNum);

        succ = true;
        return succ;
    }

    @Override
    public String getFileTitle() {
        // Takes the file name from the path and caches it; an empty cached value is recomputed.
        if (mFileTitle == null || mFileTitle.length() == 0) {
            mFileTitle = FileUtil
                    .getFileNameByPath(getReaderViewActivity().getFilePath());
        }

        return mFileTitle;
    }

    /**
     * Marks loading as over at once when the manager cannot initialise or no catalog file exists
     * under the cache root; otherwise mLoadingOver stays false until showAfterLoading sets it.
     */
    private void loadCatalog() {
        mCatalogManager = new TxtCatalogMgr();
        if (!mCatalogManager.initialize(this, getReaderViewActivity()
                .getFilePath(), ReaderDataEntry.getInstance()
                .getApabiReaderCacheRoot())) {
            mLoadingOver = true;
        } else if (!mCatalogManager.isCatalogFileExists()) {
            mLoadingOver = true;
        } else {
            mCatalogManager.loadCatalog(getReaderViewActivity());
        }
    }

    private void createTxtPageView(Size pageBoxSize) {
        HistoryRecord historyRecord = getReaderViewActivity().getHistoryRecord();
        // Both views are drawn at the saved offset, and the current one is marked as the one
        // showing.
        mCurrentPageView = createPageView(pageBoxSize, historyRecord, true);
        mNextPageView = createPageView(pageBoxSize, historyRecord, true);
        this.mFirstContentLayoutVisible = true;

    }

    /**
     * Builds a view that shares the single reader, renderer and processor and applies the saved
     * scale, font size and margins. Its memory holder is sized width times height, so 1080 by 1920
     * gives 2073600; the page is drawn at the saved offset only when render is true.
     */
    private TXTPageView createPageView(Size pageBoxSize, HistoryRecord historyRecord, boolean render) {
        TXTPageView txtPageView = new TXTPageView(getReaderViewActivity(), mFileReader, mTextRenderWrapper, mProcessorWrapper, pageBoxSize.width, pageBoxSize.height);
        txtPageView.setScale(historyRecord.reflowScale);
        txtPageView.setFontSize(historyRecord.fontSize);
        this.setViewMargin(txtPageView);
        txtPageView.setMemHolder(new SolidViewMemHolder(pageBoxSize.width * pageBoxSize.height));
        if (render) {
            txtPageView.drawPageByPos(historyRecord.curPageNum);
        }

        return txtPageView;
    }

    private void initLayout() {
        // Returns early when the worker did not create both views, which happens when opening
        // failed.
        if (this.mCurrentPageView == null || this.mNextPageView == null) {
            return;
        }
        if (this.mViewLayout == null) {
            initParentLayout();
        }
        ReadingViewAtv readerViewActivity = getReaderViewActivity();
        initMenu();
        // The flipper and both page views are handed to the activity, which uses them for its
        // content switching.
        ViewFlipper viewFlipper = (ViewFlipper) readerViewActivity.findViewById(R.id.flipper_txtView_content);
        readerViewActivity.setContentViewFlipper(viewFlipper);
        readerViewActivity.setCurrentContentLayout(mCurrentPageView);
        readerViewActivity.setNextContentLayout(mNextPageView);
        mPercentAndTime = (RelativeLayout) mViewLayout.findViewById(R.id.txt_view_top_percent_and_time_layout);
        mTopPercent = (TextView) mViewLayout.findViewById(R.id.txt_view_top_percent);
        mTopTime = (TextView) mViewLayout.findViewById(R.id.txt_view_top_time);
        mTopBookName = (TextView) mViewLayout.findViewById(R.id.txt_view_top_book_name);
        mSelectorLayout = (RelativeLayout) mViewLayout.findViewById(R.id.layout_txt_view_text_selector_pop_menu);
        readerViewActivity.switchThemeBackground();
        // The current view is added first, so it is the flipper's first child, matching
        // mFirstContentLayoutVisible being true.
        viewFlipper.addView(this.mCurrentPageView);
        viewFlipper.addView(this.mNextPageView);
        // The init listener later sizes both views to the measured layout; mInitLayout is set last
        // so isLayoutReady stays false until everything above is wired.
        mViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListenerForInit);
        mInitLayout = true;
    }

    
    /**
     * Replaces the activity's content with a freshly inflated view_txt and keeps it as
     * mViewLayout.
     */
    private void initParentLayout() {
        ReadingViewAtv readerViewActivity = getReaderViewActivity();
        mViewLayout = (RelativeLayout) LayoutInflater.from(readerViewActivity)
                .inflate(R.layout.view_txt, null);
        readerViewActivity.setContentView(mViewLayout);
    }
    
    private void initMenu() {
        // The activity is set as the click listener of every button; updateMainMenu needs all of
        // them found before it sets widths.
        mMenuLayout = (RelativeLayout) getReaderViewActivity().findViewById(R.id.parent_tableLayout_txtView_menu);

        mBtnZoomIn = (Button) findViewByIdAndSetClickListener(R.id.btn_txtView_zoom_in);

        mBtnZoomOut = (Button) findViewByIdAndSetClickListener(R.id.btn_txtView_zoom_out);

        mBtnGotoPage = (Button) findViewByIdAndSetClickListener(R.id.btn_txtView_goto_page);

        mBtnCatalog = (Button) findViewByIdAndSetClickListener(R.id.btn_txtView_catalog);

        mBtnBookMark = (Button) findViewByIdAndSetClickListener(R.id.btn_txtView_bookmark);

        mBtnTheme = (Button) findViewByIdAndSetClickListener(R.id.btn_txtView_theme);

        mBtnSearch = (Button) findViewByIdAndSetClickListener(R.id.btn_txtView_search);

        mBtnSettings = (Button) findViewByIdAndSetClickListener(R.id.btn_txtView_set);

        updateMainMenu();
    }

    @Override
    public void onClick(View button) {
        // For zoom, the showing view changes size, the hidden view copies that size so a page turn
        // keeps it, the size goes to history, and both pages are redrawn from the showing offset.
        final TXTPageView currentPageView = mCurrentPageView;
        final TXTPageView nextPageView = mNextPageView;
        switch (button.getId()) {
            case R.id.btn_txtView_zoom_in:
                if (mFirstContentLayoutVisible) {
                    currentPageView.onPageZoomIn();
                    nextPageView.setFontSize(currentPageView.getFontSize());
                } else {
                    nextPageView.onPageZoomIn();
                    currentPageView.setFontSize(nextPageView.getFontSize());
                }
                setHistoryFontSize(getPageViewShowing().getFontSize());

                refreshView();
                break;

            case R.id.btn_txtView_zoom_out:
                if (mFirstContentLayoutVisible) {
                    currentPageView.onPageZoomOut();
                    nextPageView.setFontSize(currentPageView.getFontSize());
                } else {
                    nextPageView.onPageZoomOut();
                    currentPageView.setFontSize(nextPageView.getFontSize());
                }

                setHistoryFontSize(getPageViewShowing().getFontSize());

                refreshView();
                break;

            case R.id.btn_txtView_search:
                showSearch();
                break;

            case R.id.btn_txtView_goto_page:
                // Any exception while building the dialog is shown as a numeric-input toast
                // instead of being thrown on.
                try {
                    onGotoPage();
                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(getReaderViewActivity(),
                            R.string.error_numeric_only, Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case R.id.btn_txtView_catalog:
                txtCatalogActivity();
                break;

            case R.id.btn_txtView_bookmark:
                bookmarkActivity();
                break;

            case R.id.btn_txtView_theme:
            	getReaderViewActivity().onReflowTheme();
                break;

            case R.id.btn_txtView_set:
                // The menu is hidden and history saved in memory only before settings open;
                // FileExtName tells the settings screen which format it serves.
                getReaderViewActivity().hideMenuAndTime();
                SettingsInfo.getInstance().mLastStateGotoSet = 2;
                saveHistory(false);
                Intent settingsIntent = new Intent(getReaderViewActivity(), ReaderSettingsActivity.class);
                settingsIntent.putExtra("FileExtName", "txt");
                // The result comes back through onActivityResult to processSettingsFinished.
                getReaderViewActivity().startActivityForResult(settingsIntent, ActivityCode.REQUESTCODE_SETTINGSATV);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isLayoutReady() {
        return this.mInitLayout;
    }

    /**
     * Casts to Button, so every id passed here must refer to a Button in the activity's layout.
     */
    private View findViewByIdAndSetClickListener(int id) {
        Button button = (Button) getReaderViewActivity().findViewById(id);
        button.setOnClickListener(getReaderViewActivity());
        return button;
    }

    @Override
    public boolean flipScreen(int flipDirection, boolean fromBottom) {
        return fromBottom ? doPrevPage() : doNextPage();
    }

    @Override
    public boolean doPrevPage() {
        if (mFirstContentLayoutVisible) {
            if (mCurrentPageView.isBegin()) {
                return false;
            }

            mNextPageView.setStartOffset(mCurrentPageView.getStartOffset());
            mNextPageView.setCurrentOffset(mCurrentPageView.getStartOffset());
            mNextPageView.prevPage();
        } else {
            if (mNextPageView.isBegin()) {
                return false;
            }

            mCurrentPageView.setStartOffset(mNextPageView.getStartOffset());
            mCurrentPageView.setCurrentOffset(mNextPageView.getStartOffset());
            mCurrentPageView.prevPage();
        }

        mTopPercent.setText(getTopPercent());

        mFirstContentLayoutVisible = !mFirstContentLayoutVisible;
        return true;
    }

    @Override
    public boolean doNextPage() {
        if (mFirstContentLayoutVisible) {
            if (mCurrentPageView.isEnd()) {
                return false;
            }

            mNextPageView.setFontSize(mCurrentPageView.getFontSize());
            mNextPageView.setStartOffset(mCurrentPageView.getCurrentOffset());
            mNextPageView.setCurrentOffset(mCurrentPageView.getCurrentOffset());
            mNextPageView.nextPage();
        } else {
            if (mNextPageView.isEnd()) {
                return false;
            }

            mCurrentPageView.setFontSize(mNextPageView.getFontSize());
            mCurrentPageView.setStartOffset(mNextPageView.getCurrentOffset());
            mCurrentPageView.setCurrentOffset(mNextPageView.getCurrentOffset());
            mCurrentPageView.nextPage();
        }

        mTopPercent.setText(getTopPercent());

        mFirstContentLayoutVisible = !mFirstContentLayoutVisible;
        return true;
    }

    @Override
    public PageView getCurrentPageView() {
        return mCurrentPageView;
    }

    @Override
    public PageView getNextPageView() {
        return mNextPageView;
    }

    @Override
    public TXTPageView getPageViewShowing() {
        // Chooses between the two views by mFirstContentLayoutVisible.
        return mFirstContentLayoutVisible ? mCurrentPageView : mNextPageView;
    }

    public TXTPageView getPageViewNonShowing() {
        // The view not on screen, the opposite choice to getPageViewShowing.
        return !mFirstContentLayoutVisible ? mCurrentPageView : mNextPageView;
    }

    @Override
    public void refreshView() {
        // While search results are shown the delegate redraws them; otherwise both pages are
        // redrawn.
        if (mIsSearchShowing && mSearchingDelegate != null) {
            mSearchingDelegate.refreshResultShowing();
        } else {
            refreshPageView();
        }
    }
    
    private void refreshPageView() {
        // Both views are redrawn from the showing view's start offset after the history font size
        // is applied again, so after a font or layout change the page still begins at the same
        // character.
        long startOffset = mFirstContentLayoutVisible ? mCurrentPageView.getStartOffset() : mNextPageView.getStartOffset();

        setFontSizeToHistory();
        mCurrentPageView.drawPageByPos(startOffset);
        mNextPageView.drawPageByPos(startOffset);
    }

    @Override
    public RelativeLayout getReadingMenu() {
        // Returns null before the layout is ready.
        return !isLayoutReady() ? null : mMenuLayout;
    }

    @Override
    public RelativeLayout updatePromptBar() {
        // Refreshes percent, clock and caption, then returns the bar; null before the layout is
        // ready.
        if (!isLayoutReady()) {
            return null;
        }

        setProgressAndTime();
        return mPercentAndTime;
    }

    private String getTopPercent() {
        // Percent of the showing view's start offset with a percent sign, e.g. 5000 of 20000 gives
        // "25.00%".
        return getPageViewShowing() != null ? getReflowPercentStr(getPageViewShowing().getStartOffset()) + "%" : "0.00%";
    }

    /**
     * Formats 100 times the offset divided by the file size with two decimals, e.g. 1234 of 10000
     * gives "12.34". The product is taken as a long before the float division, and an empty file
     * gives "0.00" instead of dividing by zero.
     */
    private String getReflowPercentStr(long curPageNum) {
        String percent = "0.00";
        if (mFileReader.getFileSize() != 0) {
            DecimalFormat decFormat = new DecimalFormat("0.00");
            percent = decFormat.format((100 * curPageNum / (float) mFileReader.getFileSize())).toString();
        }
        return percent;
    }

    private void setProgressAndTime() {
        // The clock shows hours and minutes in 24-hour form from the current device time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();

        mTopPercent.setText(getTopPercent());
        mTopTime.setText(sdf.format(calendar.getTime()));
        mTopBookName.setText(getCaptionForShowing());
    }

    /**
     * Places the percent string between the localized prefix and tail strings, e.g. "12.34"
     * between the two resources.
     */
    public String getGotoDlgPercent(long curPageNum) {
        String percent = getReflowPercentStr(curPageNum);
        return percent == null || percent.length() == 0 ? "" : getReaderViewActivity().getString(R.string.current_percent_content) +
                percent + getReaderViewActivity().getString(R.string.current_percent_content_tail);
    }

    /**
     * Builds a dialog whose seek bar ranges over offsets from 0 to the file size, starting at the
     * showing page's start. Moving it updates the chapter title and percent; OK redraws the
     * showing view at the chosen offset.
     */
    public void onGotoPage() {
        ReadingViewAtv atv = getReaderViewActivity();
        final RelativeLayout gotoPageDlgview = (RelativeLayout) atv.getLayoutInflater().inflate(R.layout.view_txt_goto_page, null);

        final TextView curChapter = (TextView) gotoPageDlgview.findViewById(R.id.txt_current_chapter_content);
        final TextView curPagePercent = (TextView) gotoPageDlgview.findViewById(R.id.txt_current_percent_content);

        curChapter.setText(getChapter(getPageViewShowing().getStartOffset()));
        curPagePercent.setText(getGotoDlgPercent(getPageViewShowing().getStartOffset()));

        mGotoPageSeekBar = (SeekBar) gotoPageDlgview.findViewById(R.id.txt_goto_page_seekbar);
        mGotoPageSeekBar.setMax((int) mFileReader.getFileSize());
        mGotoPageSeekBar.setProgress((int) getPageViewShowing().getStartOffset());
        mGotoPageSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // The labels follow every change in onProgressChanged; this repeats the update
                    // for the final position.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int nProgress = seekBar.getProgress();
                        if (nProgress > mFileReader.getFileSize() || nProgress < 0) {
                            Toast.makeText(getReaderViewActivity(), R.string.error_numeric_page, Toast.LENGTH_SHORT).show();
                        }

                        curChapter.setText(getChapter(nProgress));
                        curPagePercent.setText(getGotoDlgPercent(seekBar.getProgress()));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        curChapter.setText(getChapter(progress));
                        curPagePercent.setText(getGotoDlgPercent(progress));
                    }
                });

        mGotoPageDlg = new AlertDialog.Builder(atv).create();
        if (mGotoPageDlg != null) {
            mIsGotoPageDlgShowed = true;
        }

        mGotoPageDlg.setTitle(R.string.dlg_gotopage_title);
        mGotoPageDlg.setView(gotoPageDlgview);
        mGotoPageDlg.setButton(atv.getText(R.string.btn_gotopage_Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The flag is cleared before dismissing, so onConfigurationChanged stops
                        // adjusting the seek bar.
                        mIsGotoPageDlgShowed = false;

                        int progress = mGotoPageSeekBar.getProgress();
                        mGotoPageDlg.dismiss();

                        // Only an offset inside 0 to the file size redraws the page; anything else
                        // shows a toast.
                        if (progress < 0
                                || progress > mFileReader.getFileSize()) {
                            Toast.makeText(getReaderViewActivity(),
                                    R.string.error_numeric_page,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            getPageViewShowing().drawPageByPosWithCorrection(progress);
                        }
                    }
                });
        mGotoPageDlg.setButton2(getReaderViewActivity().getText(
                R.string.btn_gotopage_Cancle),
                new DialogInterface.OnClickListener() {
                    // Cancel closes the dialog without moving.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        mGotoPageDlg.show();
    }

    /**
     * Returns the title of the catalog entry that covers the offset, or an empty string when the
     * catalog is not ready, no entry matches, or the title is empty.
     */
    private String getChapter(long curPageNum) {
        if (!isCatalogReady()) {
            return "";
        }

        TxtCatalogElement txtCatalogElement = getCatalogElementByOffset(curPageNum);
        if (txtCatalogElement == null) {
            return "";
        }

        String strChapter = txtCatalogElement.getTitle();
        if (strChapter == null || strChapter.length() == 0) {
            return "";
        }

        // When the default-charset bytes outnumber the characters (multi-byte text), titles over
        // 13 characters keep 12 plus the suspension string; otherwise titles over 26 keep 25. A
        // 30-character ASCII title thus becomes 25 characters plus the points.
        if (strChapter.getBytes().length > strChapter.length()) {
            if (strChapter.length() > 13) {
                strChapter = strChapter.substring(0, 12)
                        + getReaderViewActivity().getString(R.string.suspention_points);
            }
        } else if (strChapter.length() > 26) {
            strChapter = strChapter.substring(0, 25)
                    + getReaderViewActivity().getString(R.string.suspention_points);
        }

        return strChapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Padding is in raw pixels: 20 by 5 in landscape, 20 by 15 in portrait, applied only while
        // the go-to dialog is up.
        if (mIsGotoPageDlgShowed) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mGotoPageSeekBar.setPadding(20, 5, 20, 5);
            } else {
                mGotoPageSeekBar.setPadding(20, 15, 20, 15);
            }
            mGotoPageSeekBar.refreshDrawableState();
        }

        // Menu widths are recomputed only once the layout is ready, since the buttons are found in
        // initMenu.
        if (isLayoutReady()) {
            notifyWidthHeightChanged(newConfig);
        }
    }

    private void txtCatalogActivity() {
        // Does nothing until catalog loading is over. With a manager present it starts the catalog
        // activity; with none it only creates an empty manager, and the activity is started on a
        // later press.
        if (mLoadingOver) {
            ReadingViewAtv atv = getReaderViewActivity();
            if (mCatalogManager == null) {
                mCatalogManager = new TxtCatalogMgr();
            } else {
                startCatalogActivity(atv);
            }
        }
    }

    private void startCatalogActivity(ReadingViewAtv atv) {
        // The manager itself travels as an extra, together with the file path, cache directory and
        // showing start offset.
        Intent intent = new Intent();
        intent.putExtra("CachedDir", ReaderDataEntry.getInstance().getApabiReaderCacheRoot());
        intent.putExtra("FilePath", getReaderViewActivity().getFilePath());
        intent.putExtra("TxtCatalogMgr", mCatalogManager);
        intent.putExtra("CurrentTxtOffset", getPageViewShowing().getStartOffset());
        intent.setClass(getReaderViewActivity(), TxtCatalogActivity.class);

        atv.startActivityForResult(intent, ActivityCode.REQUESTCODE_CATALOGATV);
    }

    private void bookmarkActivity() {
        // The bookmark list opens only when bookmark info could be built; otherwise nothing is
        // started.
        Intent intent = new Intent();
        intent.setClass(getReaderViewActivity(), BookmarksActivity.class);

        Bundle bundle = new Bundle();
        if (createBookMarkInfo(bundle)) {
            intent.putExtras(bundle);
        } else {
            return;
        }
        getReaderViewActivity().startActivityForResult(intent, ActivityCode.REQUESTCODE_BOOKMARKATV);
    }

    /**
     * Fails on a missing bundle, cache root or path, no showing view, a path that is not a regular
     * file, or an empty file.
     */
    private boolean createBookMarkInfo(Bundle bundle) {
        String cacheRoot = ReaderDataEntry.getInstance()
                .getApabiReaderCacheRoot();
        String filePath = getReaderViewActivity().getFilePath();
        if (bundle == null || cacheRoot == null || filePath == null) {
            return false;
        }

        TXTPageView pageView = getPageViewShowing();
        if (pageView == null) {
            return false;
        }

        bundle.putString("Path", filePath);
        bundle.putString("BookName", getFileTitle());
        bundle.putString("CacheDir", cacheRoot);

        if (mLengthOfFile <= 0) {
            File file = new File(filePath);
            if (!file.isFile()) {
                return false;
            }

        	mLengthOfFile = file.length();
        }

        if (0 == mLengthOfFile) {
            return false;
        }

        // The position is stored as a fraction of the length from File.length(), e.g. offset 5000
        // of 20000 gives 0.25, with the page text as title and its chapter name.
        long offset = pageView.getStartOffset();
        float percent = (float) offset / mLengthOfFile;
        String title = pageView.getBookmarkContent();
        BookmarkRecord bookmark = new TXTBookmarkRecord(percent, title, getChapter(offset));
        bundle.putSerializable("BookmarkRecord", bookmark);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handler sees each result first; the three request codes below are then sent to
        // their handlers.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ActivityCode.REQUESTCODE_BOOKMARKATV:
                processBookmarkAtvFinished(resultCode, data);
                break;
            case ActivityCode.REQUESTCODE_CATALOGATV:
                processCatalogAtvFinished(resultCode, data);
                break;
            case ActivityCode.REQUESTCODE_SETTINGSATV:
                processSettingsFinished(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Any result other than a selected bookmark only redraws the showing view. A selection is
     * accepted only when its path equals this book's path and a record is present.
     */
    public void processBookmarkAtvFinished(int resultCode, Intent data) {
        if (resultCode != ActivityCode.RESULTCODE_BOOKMARKATVSELECTED) {
            PageView view = getPageViewShowing();
            if (view != null) {
                view.invalidate();
            }
        } else {
            String filePath = data.getStringExtra("Path");
            if (filePath == null || !filePath.equals(getReaderViewActivity().getFilePath())) {
                Log.e("logic error", "file path incorrect!");
                return;
            }

            TXTBookmarkRecord bookmarkRec = (TXTBookmarkRecord) data.getSerializableExtra("BookmarkRecord");
            if (bookmarkRec == null) {
                Log.e("Error", "return data not set properly!");
                return;
            }

            // The bookmark fraction is turned back into an offset using the reader's file size:
            // 0.25 of 20000 gives offset 5000. It is rounded, as the float fraction can fall just
            // short of the marked offset.
            getPageViewShowing().drawPageByPos(Math.round(bookmarkRec.getPercent() * mFileReader.getFileSize()));
        }
    }

    public void processCatalogAtvFinished(int resultCode, Intent data) {
        // A null intent is ignored. A changed catalog replaces the local manager even when no
        // entry was chosen; choosing an entry redraws the showing view at that entry's offset.
        if (data != null) {
            Boolean changed = data.getBooleanExtra("CatalogChanged", false);
            if (changed) {
                mCatalogManager = (TxtCatalogMgr) data.getSerializableExtra("TxtCatalogMgr");
            }

            if (resultCode == ActivityCode.RESULTCODE_CATALOG_OPENTXTCATALOG) {
                TxtCatalogElement catalogElem = (TxtCatalogElement) data
                        .getSerializableExtra("CatalogElem");
                if (catalogElem != null) {
                    long offset = catalogElem.getOffset();
                    getPageViewShowing().drawPageByPos(offset);
                }
            }
        }
    }

    protected boolean isCatalogReady() {
        // Ready only when a manager exists and it reports itself ready.
        return mCatalogManager != null && mCatalogManager.isCatalogReady();
    }

    protected TxtCatalogElement getCatalogElementByOffset(long offset) {
        // Null when no manager exists, as well as when the manager finds no entry.
        return mCatalogManager == null ? null : mCatalogManager
                .getCatalogElementByOffset(offset);
    }

    boolean isPageViewBoxShouldBeChanged(Size viewSize) {
        // True when the showing view's box differs from viewSize; false when no view is showing.
        PageView view = getPageViewShowing();
        return view != null && !view.getViewBox().equals(viewSize);
    }
    
    @Override
    public void showAfterGeneration(int errorCode, TxtCatalog catalog) {
        // Saves the catalog only when generation was tried and it changed; otherwise an untried
        // generation is logged.
        if (!mCatalogManager.isGenerationTried()) {
            ReaderLog.e(tag, "process error");
        } else if (mCatalogManager.isCatalogChanged()) {
            mCatalogManager.saveCatalog();
        }
    }

	@Override
	public void showAfterLoading(int errorCode, TxtCatalog catalog) {
		// Ends the wait in txtCatalogActivity whatever errorCode says.
		this.mLoadingOver = true;
	}
	
    private void showSearch() {
        // Returns silently when no view is showing.
        TXTPageView pageViewShowing = getPageViewShowing();
        if (pageViewShowing == null) {
            return;
        }
        
        if (mSearchingDelegate == null) {
            mSearchingDelegate = new BookContentTxtSearchDelegate();
        }
        
        String textSelected = getCurSelectedText();
    
        ReadingViewAtv atv = getReaderViewActivity();
        // Selected text, cut to 100 characters, starts a search at once; e.g. a 150-character
        // selection searches its first 100. With nothing selected, the empty search panel slides
        // up after the view state is backed up.
        if (textSelected != null && textSelected.length() != 0) {
            if (textSelected.length() > SEARCH_KEY_MAX_LEN) {
                textSelected = textSelected.substring(0, SEARCH_KEY_MAX_LEN);
            }

            mSearchingDelegate.initAndStartSearch(atv, pageViewShowing, textSelected, atv.getFilePath());
        } else {
            mSearchingDelegate.init(atv, pageViewShowing, true);
            mSearchingDelegate.setFilePathAndBackupOldViewState(getReaderViewActivity().getFilePath());
            mSearchingDelegate.show(true);
            mSearchingDelegate.getLayout().startAnimation(atv.getAnimationLoader().getUpInAnimation(atv));
        }
        
        // Set in both cases, so refreshView sends redraws to the delegate from now on.
        mIsSearchShowing = true;
    }
    
    private void hideSearch() {
        ReadingViewAtv atv = getReaderViewActivity();
        // The flag is cleared first, so refreshView goes back to normal page redraws even when no
        // delegate exists.
        mIsSearchShowing = false;
        if (mSearchingDelegate != null) {
            mSearchingDelegate.getLayout().startAnimation(getReaderViewActivity().getAnimationLoader().getDownOutAnimation(atv));
            mSearchingDelegate.close();
        }
    }

    @Override
    public boolean isOnClickZoomMenu(View view) {
        // Reads both zoom button ids, so initMenu must have run before this is called.
        return view != null &&
                (view.getId() == this.mBtnZoomIn.getId() || view.getId() == this.mBtnZoomOut.getId());
    }
    
    private int getHistoryPointFontSize() {
        // Falls back to the default size from settings while no history record is installed.
        return getReaderViewActivity().getHistoryRecord() == null ? SettingsInfo
                .getInstance().mTXT.mDefaultFontSize : getReaderViewActivity()
                .getHistoryRecord().fontSize;
    }

    public void setHistoryPointFontSize(int fontSize) {
        // Ignored for sizes of zero or less or when no record is installed.
        if (fontSize > 0 && getReaderViewActivity().getHistoryRecord() != null) {
            getReaderViewActivity().getHistoryRecord().fontSize = fontSize;
        }
    }
    
    @Override
    public boolean onDownClick(Point pt, SelectionCallback callback) {
        ContentSelector selector = getPageViewShowing().getContentSelector();
        if (selector == null || !selector.haveSelected()) {
            return false;
        }

        HitStatus hitResult = selector.hitTest(pt, true);
        if (hitResult == HitStatus.eNothing) {
            selector.unSelect();
            if (callback != null) {
                callback.hideMenu();
            }
            invalidatePageShowing();
        } else if (hitResult == HitStatus.eContent) {
            invalidatePageShowing();
            reverseMenuShowingState(callback);
        } else if (selector.hitHandle(pt, true, true) == -1) {
            ReaderLog.e(tag, "program error , should be hit");
        }

        return true;
    }

    /**
     * Toggles the selection menu; when opening it, the menu is placed at the selection's bounding
     * box if one can be computed.
     */
    private void reverseMenuShowingState(SelectionCallback callback) {
        if (callback.isMenuShowing()) {
            callback.hideMenu();
        } else {
            callback.popupMenuOnTextSelected(true);
            ContentSelector selector = getPageViewShowing().getContentSelector();
            if (selector == null) {
                return;
            }

            Rect rect = new Rect();
            if (selector.getBoundingBoxOfSelected(rect)) {
                callback.setMenuPosition(rect);
            }
        }
    }

    @Override
    public void onLongPress(Point pt, SelectionCallback callback) {
        ContentSelector selector = getPageViewShowing().getContentSelector();
        if (selector == null) {
            return;
        }

        selector.unSelect();
        setSelectionAnchorBmp(selector);
        if (!selector.hitTextRange(pt, true)) {
            invalidatePageShowing();

            if (callback.isMenuShowing()) {
                callback.hideMenu();
            }
            callback.popupMenuOnNothingSelected();
        } else {
            selector.setMagnifierVisible(false);
            invalidatePageShowing();

            if (callback.isMenuShowing()) {
                callback.hideMenu();
            }
            callback.popupMenuOnTextSelected(true);
            Rect rect = new Rect();
            if (selector.getBoundingBoxOfSelected(rect)) {
                callback.shadeRect(rect.top, rect.bottom);
            }
        }
    }
    
    private void setSelectionAnchorBmp(ContentSelector selector) {
        // The anchor drawable is decoded only while the selector has none, so each selector
        // decodes it once.
        if (!selector.isAnchorBmpSet() && getReaderViewActivity() != null) {
            Bitmap bmp = BitmapFactory.decodeResource(getReaderViewActivity().getResources(), R.drawable.select_text_anchor);
            selector.setSelectionAnchor(bmp);
        }
    }

    private void invalidatePageShowing() {
        getPageViewShowing().invalidate();
    }

    @Override
    public boolean haveUnfinishedOperation() {
        ContentSelector selector = getPageViewShowing().getContentSelector();
        if (selector == null) {
            return false;
        }

        if (selector.haveSelected() && !selector.isReadyForHitHandle()) {
            ReaderLog.e(tag, "selected but at least one handle is invalid");
        }

        return selector.haveSelected();
    }
    
    @Override
    public boolean isWaitingMoveEvent() {
        boolean result = false;
        ContentSelector selector = getPageViewShowing().getContentSelector();
        if (selector != null) {
            // report an inconsistent selector state
            if (selector.haveSelected() && !selector.isReadyForHitHandle()) {
                ReaderLog.e(tag, "selected but at least one handle is invalid");
            }

            result = selector.getActivatedHandle() != -1;
        }

        return result;
    }
    
    @Override
    public void onMove(Point pt, SelectionCallback callback) {
        if (isWaitingMoveEvent()) {
            ContentSelector selector = getPageViewShowing().getContentSelector();
            if (selector.getActivatedHandle() == -1) {
                ReaderLog.e(tag, "invalid handle");
                return;
            }

            mSelectedRectDragged = true;
            selector.moveHandle(selector.getActivatedHandle(), pt, true);

            if (callback == null) {
                invalidatePageShowing();
            } else {
                selector.setMagnifierVisible(true);

                callback.hideMenu();
                invalidatePageShowing();
            }
        }
    }
    
    @Override
    public boolean onMotionUp(MotionEvent event, SelectionCallback callback) {
        boolean result = false;
        ContentSelector selector = getPageViewShowing().getContentSelector();
        if (selector == null) {
            return result;
        }

        // hide the magnifier
        selector.setMagnifierVisible(false);
        invalidatePageShowing();

        if (!mSelectedRectDragged) {
            result = true;
        } else {
            mSelectedRectDragged = false;
            if (callback == null || !selector.haveSelected()) {
                return result;
            }

            if (callback.isMenuShowing()) {
                callback.hideMenu();
                result = true;
            } else {
                callback.popupMenuOnTextSelected(false);
                Rect rect = new Rect();
                if (selector.getBoundingBoxOfSelected(rect)) {
                    callback.setMenuPosition(rect);
                    result = true;
                }
            }
        }

        return result;
    }
    
    @Override
    public boolean getBoundingBoxOfInvolved(Rect rect) {
        ContentSelector selector = getPageViewShowing().getContentSelector();
        return selector != null && selector.haveSelected() ? selector
                .getBoundingBoxOfSelected(rect) : false;
    }

    @Override
    public String getCurSelectedText() {
        ContentSelector selector = getPageViewShowing().getContentSelector();
        return selector != null && selector.haveSelected() ? selector
                .getSelectedContent() : null;
    }

    @Override
    public void unSelectContent() {
        ContentSelector selector = getPageViewShowing().getContentSelector();
        if (selector != null) {
            selector.unSelect();
        }
    }
    
    @Override
    public PageViewZoomOperator createZoomOperator() {
        // One operator per handler, created on first request.
        if (mZoomOperator == null) {
            mZoomOperator =  new TXTPageViewZoomOperator(this);
        }
        
        return mZoomOperator;
    }
    
    @Override
    public RelativeLayout getSelectorMenu() {
        return mSelectorLayout;
    }
    
    @Override
    public void onMenuItemClicked(int menuClickID, MenuParam param) {
        switch (menuClickID) {
            case 11:
                selectAll();
                ContentSelector selector = getPageViewShowing()
                        .getContentSelector();
                if (selector != null) {
                    selector.setMagnifierVisible(false);
                }

                invalidatePageShowing();
                if (param != null && param.callback != null) {
                    param.callback.popupMenuOnTextSelected(false);
                }

                break;
            case 21: {
                String data = getCurSelectedText();
                if (data != null) {
                    ClipboardUtil.setText(getReaderViewActivity(), data);
                }
                break;
            }
            case 24:
                // Search reads the selection before it is cleared, so these two calls must stay in
                // this order.
                showSearch();
                unSelectContent();
                break;
            default:
                break;
        }
    }

    private boolean selectAll() {
        // The anchor bitmap is set first, as in onLongPress, before all text is selected.
        ContentSelector selector = getPageViewShowing().getContentSelector();
        if (selector == null) {
            return false;
        }

        setSelectionAnchorBmp(selector);
        return selector.selectAll();
    }

    /**
     * Applies all common and text settings and redraws; the init layout listener calls it once the
     * views have their measured size.
     */
    private void initializeSettingsInfo() {
        setCommonSettingsInfo();
        setTxtSettingsInfo();
        refreshView();
    }

    /**
     * 设置页返回，根据SettingsInfo标志位的变更刷新阅读界面
     * 
     * @param data
     */
    public void processSettingsFinished(int resultCode, Intent data) {
        // Returns at once when SettingsInfo reports no changes; resultCode and intent play no
        // part.
        if (!SettingsInfo.getInstance().mHasChanges) {
            return;
        }

        // 字体、页边距等通用参数
        if (SettingsInfo.getInstance().mCommon.mHasChanges) {
            setCommonSettingsInfo();
        }

        // 与业务相关的参数
        if (SettingsInfo.getInstance().mTXT.mHasChanges) {
            setTxtSettingsInfo();
        }

        // A single redraw covers both groups, after every processor setting has been updated.
        refreshView();
    }
    
    public void setMargin() {
        // Applies the margins from settings to whichever of the two views exist.
        if (mCurrentPageView != null) {
            setViewMargin(mCurrentPageView);
        }

        if (mNextPageView != null) {
            setViewMargin(mNextPageView);
        }
    }

    public void setLeftMargin(int leftMarginPixels, boolean refreshImmidiate) {
        // Negative margins are ignored; the same value goes to both views so a page turn keeps the
        // layout.
        if (leftMarginPixels >= 0) {
            if (mCurrentPageView != null) {
                mCurrentPageView.setLeftMargin(leftMarginPixels,
                        refreshImmidiate);
            }

            if (mNextPageView != null) {
                mNextPageView.setLeftMargin(leftMarginPixels, refreshImmidiate);
            }
        }
    }

    public void setRightMargin(int rightMarginPixels, boolean refreshImmidiate) {
        // Same rules as setLeftMargin.
        if (rightMarginPixels >= 0) {
            if (mCurrentPageView != null) {
                mCurrentPageView.setRightMargin(rightMarginPixels,
                        refreshImmidiate);
            }

            if (mNextPageView != null) {
                mNextPageView.setRightMargin(rightMarginPixels,
                        refreshImmidiate);
            }
        }
    }

    public void setTopMargin(int topMarginPixels, boolean refreshImmidiate) {
        // Same rules as setLeftMargin.
        if (topMarginPixels >= 0) {
            if (mCurrentPageView != null) {
                mCurrentPageView.setTopMargin(topMarginPixels, refreshImmidiate);
            }

            if (mNextPageView != null) {
                mNextPageView.setTopMargin(topMarginPixels, refreshImmidiate);
            }
        }
    }

    public void setBottomMargin(int bottomMarginPixels, boolean refreshImmidiate) {
        // Same rules as setLeftMargin.
        if (bottomMarginPixels >= 0) {
            if (mCurrentPageView != null) {
                mCurrentPageView.setBottomMargin(bottomMarginPixels,
                        refreshImmidiate);
            }

            if (mNextPageView != null) {
                mNextPageView.setBottomMargin(bottomMarginPixels,
                        refreshImmidiate);
            }
        }
    }

    public void setViewMargin(PageView view) {
        // Does nothing for a null view or when settings or their margins are missing.
        if (view == null
                || SettingsInfo.getInstance() == null
                || SettingsInfo.getInstance().mPageMargin == null) {
            return;
        }

        int leftMargin = SettingsInfo.getInstance().mPageMargin.mLeftPageMargin;
        int rightMargin = SettingsInfo.getInstance().mPageMargin.mRightPageMargin;
        int topMargin = SettingsInfo.getInstance().mPageMargin.mTopPageMargin;
        int bottomMargin = SettingsInfo.getInstance().mPageMargin.mBottomPageMargin;
        view.setMargin(leftMargin, rightMargin, topMargin, bottomMargin);
    }

    public void setCommonSettingsInfo() {
    	// The theme comes from the activity and the margins from SettingsInfo.
    	getReaderViewActivity().onThemeSettings();
        setMargin();
    }

    public void setTxtSettingsInfo() {
        // Spacing, blank-line rule and alignment are pushed first and the font last;
        // setDefaultFont does nothing when no font path is configured.
        setLineGap();
        setParaSpacing();
        setBlankLineStrategy();
        setAlignType();
        setDefaultFont();
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then opens the book and builds the pages
     * off the UI thread. The result is 0 on success and -1 on failure.
     */
    private class OpenTxtFileTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            // The dialog is shown before the work starts and dismissed in onPostExecute on both
            // outcomes.
            mProgress = new ProgressDialog(getReaderViewActivity());
            mProgress.setIcon(android.R.drawable.ic_popup_sync);
            mProgress.setMessage(getReaderViewActivity().getString(R.string.prompt_open_book));
            mProgress.setCancelable(false);
            mProgress.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
          // Base resources must be ready before the renderer is created in openFile.
          if (!getReaderViewActivity().initBaseResourceIfNec()) {
                ReaderLog.e(tag, "initBaseResourceIfNec failed");
                return -1;
            }

            waitReadingDataSaving();//等待历史记录数据保存完毕
            // openFile reads the history record, so it runs only after the pending save has
            // finished.
            if (!openFile()) {
                return -1;
            }

            // This size is a first guess; the init layout listener later resizes both views to the
            // measured layout.
            final int viewWidth = getReaderViewActivity().getViewWidth();
            final int viewHeight = getReaderViewActivity().getViewHeight();

            createTxtPageView(new Size(viewWidth, viewHeight));
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mProgress.dismiss();
            // Book info comes from the manager or is created and titled with the file name, so
            // bookInfo is never null after this.
            BookInfoMgr bookMgr = ReaderDataEntry.getInstance().getBookInfoMgr();
            BookInfo bookInfo = null;
            ReadingViewAtv readerViewActivity = getReaderViewActivity();
			if (bookMgr != null) {
                bookInfo = bookMgr.getBookInfo(readerViewActivity.getFilePath());
            }

            if (bookInfo == null) {
                bookInfo = new BookInfo(readerViewActivity.getFilePath());
                bookInfo.setTitle(getFileTitle());
            }

            // On failure the book is dropped from recent reading and the activity finishes.
            if (result.intValue() == -1) {
                Toast.makeText(readerViewActivity, R.string.error_openfile,
                                Toast.LENGTH_LONG).show();
                if(bookInfo!=null){
                	ReaderDataEntry.getInstance().getRecentReadingMgr().delRecentReading(
                			bookInfo.getFilePath());
                }
                readerViewActivity.finish();
            } else {
                if (bookInfo != null) {
                    // The recent list is loaded, updated with this book and saved, in that order.
                    ReaderDataEntry.getInstance().getRecentReadingMgr().loadRecentReadingData();
                    ReaderDataEntry.getInstance().getRecentReadingMgr().addRecentReading(bookInfo);
                    ReaderDataEntry.getInstance().getRecentReadingMgr().saveRecentReadingData();
                }

                // The catalog starts loading before the layout is wired; the catalog button waits
                // for mLoadingOver.
                loadCatalog();
                initLayout();
            }
        }
    }

	@Override
	public boolean isTextSelectionSupported() {
		return true;
	}
	
	/**
	 * Runs on the first layout pass after initLayout: it swaps itself for the orientation
	 * listener, measures the layout and, when that differs from the page's box, resizes both views
	 * and their memory holders, redraws and applies all settings. When the sizes already match,
	 * nothing is resized or applied.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerForInit = new ViewTreeObserver.OnGlobalLayoutListener() {
        
        private boolean mIsCalled = false;
        
        @Override
        public void onGlobalLayout() {
            if (this.mIsCalled) {
                return;
            } 
            
            mViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            mViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListenerForOrientationChange);
            
            mPageViewSize.width = mViewLayout.getWidth();
            mPageViewSize.height = mViewLayout.getHeight();
            
            if (isEqualSize(mPageViewSize)) {
                ReaderLog.p("TXTHandler", "mLayoutListenerForOrientationChange, same size");     
            } else{
                final int viewWidth = mViewLayout.getWidth();
                final int viewHeight = mViewLayout.getHeight();
                
                mCurrentPageView.setViewBox(viewWidth, viewHeight);
                mNextPageView.setViewBox(viewWidth, viewHeight);
                mNextPageView.setMemHolder(new SolidViewMemHolder(viewWidth * viewHeight));
                mCurrentPageView.setMemHolder(new SolidViewMemHolder(viewWidth * viewHeight));
                
                refreshView();
                initializeSettingsInfo();
                this.mIsCalled = true;
            }
        }
    };
    
    /**
     * Fires on every later layout pass; only a real size change resizes the views, and an open
     * search panel is told of the change instead of a plain redraw.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerForOrientationChange = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mPageViewSize.width = mViewLayout.getWidth();
            mPageViewSize.height = mViewLayout.getHeight();
            
            if (isEqualSize(mPageViewSize)) {
                ReaderLog.p("TXTHandler", "mLayoutListenerForOrientationChange, same size");     
            } else {
                final int viewWidth = mViewLayout.getWidth();
                final int viewHeight = mViewLayout.getHeight();
                mCurrentPageView.setViewBox(viewWidth, viewHeight);
                mNextPageView.setViewBox(viewWidth, viewHeight);
                mNextPageView.setMemHolder(new SolidViewMemHolder(viewWidth * viewHeight));
                mCurrentPageView.setMemHolder(new SolidViewMemHolder(viewWidth * viewHeight));
                
                if (mSearchingDelegate != null && isSearchShowing()) {
                    mSearchingDelegate.onConfigChanged();
                } else {
                    refreshView();
                }
            }
        }
    };
	
	/**
	 * Returns false when no view is showing, so the listeners then take the resize branch.
	 */
	private boolean isEqualSize(Size size) {
	    TXTPageView pageView = getPageViewShowing();
	    if (pageView == null) {
	        return false;
	    }
	    
	    Size viewBox = pageView.getViewBox();
	    return size.equals(viewBox);
	}
}
