/*
 * Runs the reflowing EPUB reading screen for ReadingViewAtv, from opening the file to turning
 * pages, searching and applying reader settings. initialize inflates the layout and waits for its
 * first layout pass to learn the view size. OpenEPUBFileTask then loads the saved history, opens
 * the document (through KernelCalls when a voucher file exists, otherwise through EPUBAPIWrapper)
 * and builds two EPUBPageView objects, and initLayout wires the menu and ViewFlipper on the UI
 * thread. The two page views take turns: mFirstContentLayoutVisible says which one is showing, and
 * a page turn copies the showing one into the hidden one before stepping it. Settings reach the
 * engine as a paragraph style, fonts and a text colour, and the catalog, bookmark and settings
 * screens report back through onActivityResult.
 */
package com.galvovex.apabi.reader.view.epub;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.domain.EPUBHistoryRecord;
import com.galvovex.apabi.domain.HistoryRecord;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.domain.doc.GotoDestination;
import com.galvovex.apabi.domain.doc.cebx.KernelCalls;
import com.galvovex.apabi.domain.doc.epub.EPUBBookmarkRecord;
import com.galvovex.apabi.domain.doc.epub.EPUBCatalogOperator;
import com.galvovex.apabi.domain.doc.epub.EPUBDocInfoParser;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.settings.ReaderSettingsActivity;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.ReadingViewHandler;
import com.galvovex.apabi.reader.view.SelectionCallback;
import com.galvovex.apabi.reader.view.bookmark.BookmarksActivity;
import com.galvovex.apabi.reader.view.catalog.CatalogActivity;
import com.galvovex.apabi.reader.view.common.MenuParam;
import com.galvovex.apabi.reader.view.epub.bookmark.BookmarkProcessor;
import com.galvovex.apabi.reader.view.epub.search.EPUBBookContentReflowSearchDelegate;
import com.galvovex.apabi.reader.view.memory.SolidViewMemHolder;
import com.galvovex.apabi.reader.view.touchprocessing.PageViewZoomOperator;
import com.galvovex.apabi.reader.view.touchprocessing.ReflowPageZoomOperator;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.commondef.CommonReflowPosition;
import com.galvovex.epubkit.EPUBAPIWrapper;
import com.galvovex.epubkit.EPUBDocWrapper;
import com.galvovex.epubkit.EPUBOutlineWrapper;
import com.galvovex.epubkit.EbARGBColor;
import com.galvovex.epubkit.EbFontCharsets;
import com.galvovex.epubkit.EbParagraphStyle;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds the open document, the two alternating page views and cached style values that every
 * handler method reads; most methods assume the task below has already opened the document and
 * built the page views.
 */
public class EPUBReadingViewHandler extends ReadingViewHandler {
	private static final String tag = "EPUBReadingHandle";
	
	/**
	 * Buttons per menu row, used by updateSizeOfMenu to split the screen width evenly across a
	 * row.
	 */
	private static final int MENU_FIRST_ROW_NUM = 4;
	private static final int MENU_SECOND_ROW_NUM = 4;
	
	private RelativeLayout mMenuLayout;
	private Button mBtnZoomIn;
	private Button mBtnZoomOut;
	private Button mBtnGotoPage;
	private Button mBtnSearch;
	private Button mBtnCatalog;
	private Button mBtnBookMark;
	private Button mBtnTheme;
	private Button mBtnSet;
	
	private RelativeLayout mSelectorLayout;
	private EPUBGotoView mGotoView = null;
	/**
	 * Set true when the go-to dialog is shown and false again once a position is chosen;
	 * onConfigurationChanged forwards changes to the dialog only while it is true.
	 */
	private boolean mIsGotoPageDlgShowing = false;
	
	/**
	 * Replaced by a new object on every initEPUBDocWrapper call; it also opens and closes
	 * non-voucher documents and is destroyed in onDestroy.
	 */
	EPUBAPIWrapper mInitializer = null;
	/**
	 * Stays null until openDoc succeeds; isBookOpenedSuccessfully and several guards test it, and
	 * style, font and colour setters call it without a null check.
	 */
	private EPUBDocWrapper mDocWrapper = null;
	private EPUBBookContentReflowSearchDelegate mSearcher = null;
	private boolean mIsSearchShowing = false;

	/**
	 * The two views placed in the ViewFlipper; which one is on screen is tracked by
	 * mFirstContentLayoutVisible, not by the field names.
	 */
	private EPUBPageView mCurrentPageView, mNextPageView;
	private RelativeLayout mViewLayout = null;

	/**
	 * Becomes true at the end of initLayout; until then getReadingMenu and updatePromptBar return
	 * null.
	 */
	private boolean mInitLayout = false;
	/**
	 * True once the engine reports itself initialized; it stops Init from running twice and gates
	 * the cleanup in onDestroy.
	 */
	private boolean mIsInited = false;

	private PageViewZoomOperator mZoomOperator = null;

	// 上排百分比，时间以及书名
	private RelativeLayout mPercentAndTime;
	private TextView mTopPercent, mTopTime, mTopBookName;

	private String mFileTitle = null;
	
	/**
	 * Only read by setResultAndFinish; with its value of 0 the finishing result code becomes 2500.
	 */
	private int mLastErrorCode = 0;
	private BookInfo	mBookInfo = null;
	
	/**
	 * Last applied style choices, compared with SettingsInfo by isStyleChanged so the paragraph
	 * style is only rebuilt when one of them differs.
	 */
	private int mLineGapType, mParaSpacingType, mIndentType, mAlignType;
	
	/**
	 * True when loading saved history failed; a new file gets its path and chapter count written
	 * into the history and is first drawn with a false restore flag.
	 */
	private boolean mIsNewFile = true;
	
	/**
	 * Filled from mViewLayout's width and height by both layout listeners and read by the
	 * background task to size the page views.
	 */
	private Size	mPageViewSize = new Size();
	
	/**
	 * Non-null only after a voucher file was found; onDestroy uses it to pick the close call.
	 */
	private KernelCalls.DRMDocAssistant mDRMAssistant = null;

	/**
	 * True while mCurrentPageView is the one on screen; each successful page turn flips it.
	 */
	private boolean mFirstContentLayoutVisible;

	/**
	 * Opens the book off the UI thread behind a progress dialog that cannot be cancelled,
	 * returning 0 on success and -1 on any failure.
	 */
	private class OpenEPUBFileTask extends AsyncTask<String, Void, Integer>{
		private ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(getReaderViewActivity());
			mProgress.setIcon(android.R.drawable.ic_popup_sync);
			mProgress.setMessage(getReaderViewActivity().getString(R.string.prompt_open_book));
			mProgress.setCancelable(false);
			mProgress.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// History has to be installed first, because initEPUBReaderData and createPageView
			// cast and read the activity's history record.
			initHistoryRecord();
			
			waitReadingDataSaving();
			
			ReadingViewAtv readerViewActivity = getReaderViewActivity();
			// Each early -1 makes onPostExecute show an error toast and finish the activity.
			if(!readerViewActivity.initBaseResourceIfNec())
				return -1;
			
			if(!initEPUBReaderData())
				return -1;
			
			// The size was captured by mLayoutListenerForInit just before the task started, so it
			// is the laid-out size of mViewLayout.
			int w = mPageViewSize.width;
			int h = mPageViewSize.height;
			
			initPageViews(mIsNewFile, readerViewActivity, w, h);
			
			// Registered only now because that listener calls updatePageViewSize, which needs both
			// page views to exist.
			mViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListenerForOrientationChange);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// The dialog is dismissed before either branch so it never stays up after a failure
			// finishes the activity.
			mProgress.dismiss();
			
			BookInfo bookInfo = mBookInfo;
			// On failure the book is removed from the recent-reading list, if its info was found,
			// before the activity is finished.
			if(result == -1) {
				Toast.makeText(getReaderViewActivity(), R.string.error_openfile, Toast.LENGTH_LONG).show();
				if(bookInfo != null)
					ReaderDataEntry.getInstance().getRecentReadingMgr().delRecentReading(bookInfo.getFilePath());
				
				setResultAndFinish();				
			} else {
				if(bookInfo != null) {
					// The stored list is reloaded before adding this book and then saved, so the
					// addition goes into the current stored contents.
					ReaderDataEntry.getInstance().getRecentReadingMgr().loadRecentReadingData();
					ReaderDataEntry.getInstance().getRecentReadingMgr().addRecentReading(bookInfo);
					ReaderDataEntry.getInstance().getRecentReadingMgr().saveRecentReadingData();
				}
				
				// Runs here on the UI thread because it touches views; isLayoutReady stays false
				// until it finishes.
				initLayout();
			}
		}
		
		private void setResultAndFinish() {
			// A code above 1000 is passed through unchanged, and anything else becomes 2500; for
			// example 0 gives 2500 and 1500 gives 1500.
			int resultCode = mLastErrorCode > 1000 ? mLastErrorCode : 2500;
			ReadingViewAtv readerViewActivity = getReaderViewActivity();
			if(readerViewActivity != null) {
				readerViewActivity.setResult(resultCode);
				readerViewActivity.finish();	
			}
		}
	}

	/**
	 * One-shot listener: it removes itself first so the file is opened only once, and waits for
	 * layout because getWidth and getHeight are zero before it.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerForInit = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			mViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			
			mPageViewSize.width = mViewLayout.getWidth();
			mPageViewSize.height = mViewLayout.getHeight();
			OpenEPUBFileTask task = new OpenEPUBFileTask();
			task.execute();
		}
	};


	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerForOrientationChange = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Reads the new size on every layout pass; the page views are resized and redrawn only
			// when it differs from the showing view's view box.
			mPageViewSize.width = mViewLayout.getWidth();
			mPageViewSize.height = mViewLayout.getHeight();
			if(!isEqualSize(mPageViewSize)) {
				// The first argument is true when the layout is wider than tall.
				updatePageViewSize(mPageViewSize.width > mPageViewSize.height, mPageViewSize);	
				
				// Search results are recomputed for the new size only while the search bar is
				// open.
				if(mSearcher != null && mIsSearchShowing) {
					mSearcher.onConfigChanged();
				}						
			}
		}
	};
	
	/**
	 * The cached style values are seeded from settings here, and opening the file is deferred to
	 * the first layout pass so the page size is known.
	 */
	@Override
	public void initialize() {
		mLineGapType = SettingsInfo.getInstance().mEPUB.mLineSpace;
		mParaSpacingType = SettingsInfo.getInstance().mEPUB.mAlign;
		
		initParentLayout();
		
		mViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListenerForInit);		
	}

	/**
	 * 初始化书籍内存操作器 
	 * @return
	 */
	private boolean initEPUBDocWrapper() {
		boolean ret = false;
		// A new wrapper is created on every call, but Init runs only while mIsInited is false;
		// once set, later calls return true without initializing the new object.
		mInitializer = new EPUBAPIWrapper();
		if(!mIsInited){
			String resDir = getResDir();
			String workingDir = JusCenter.getWorkingDir();	
			mInitializer.Init(resDir, workingDir);
			
			mIsInited = mInitializer.IsInitialized();
			ret = mIsInited;
		} else {
			ret = true;
		}

		return ret;
	}
	
	/**
	 * The reader root doubles as the resource directory handed to both the engine and
	 * EPUBDocInfoParser.
	 */
	private String getResDir() {
        return ReaderDataEntry.getInstance().getApabiReaderRoot();
    }

	/**
	 * 初始化书籍数据
	 * @return
	 */
	private boolean initEPUBReaderData() {
		// Opens the engine and document, fills in the history record and applies settings; it
		// returns false if either the engine or the document fails.
		boolean ret = false;
		initEPUBDocWrapper();
		if(mIsInited && openDoc()) {
			ReadingViewAtv readerViewActivity = getReaderViewActivity();
			EPUBHistoryRecord historyRecord = (EPUBHistoryRecord)readerViewActivity.getHistoryRecord();
			
			int chapCount = mDocWrapper.GetChapterCount();
			
			// Only a new file gets its path and chapter count written; an existing record keeps
			// the stored values, while the title is refreshed every time.
			if(mIsNewFile) {
				historyRecord.path = readerViewActivity.getFilePath();
				historyRecord.chapterCount = chapCount;
			}
			
			extractBookInfo(readerViewActivity.getFilePath());
			historyRecord.title = mFileTitle;
			
			// Settings can only be applied now because setSettingsInfo calls into mDocWrapper.
			initializeSettingsInfo(mIsNewFile);

			ret = true;
		}

		return ret;
	}
	
	/**
	 * Fetches the record for the current path and installs it on the activity; when
	 * loadHistoryRecord reports false the file is treated as new.
	 */
	private HistoryRecord initHistoryRecord() {
		ReadingViewAtv readerViewActivity = getReaderViewActivity();
		HistoryRecord hisRec = ReaderDataEntry.getInstance().getHistoryRecordMgr().getHistoryRecord(readerViewActivity.getFilePath());
		readerViewActivity.setHistoryRecord(hisRec);
		
		HistoryRecord historyRecord = readerViewActivity.getHistoryRecord();
		mIsNewFile = !historyRecord.loadHistoryRecord();
		
		return historyRecord;
	}
	
	/**
	 * Both views get the same size and margins, but only the current one is drawn, and it is
	 * marked as the one showing.
	 */
	private void initPageViews(boolean isNewFile, ReadingViewAtv readerViewActivity, int measuredWidth, int measuredHeight) {
		mCurrentPageView = createPageView(measuredWidth,
				measuredHeight);
		mNextPageView = createPageView(measuredWidth,
				measuredHeight);
		setMargin();
		setOrientationAndRefresh(isNewFile, readerViewActivity, mCurrentPageView);
		mFirstContentLayoutVisible = true;
	}

	private void setOrientationAndRefresh(boolean isNewFile, ReadingViewAtv readerViewActivity, EPUBPageView pageView) {
		pageView.setScreenOrientation();
		// The first flag is true only when saved history was loaded.
		pageView.drawCurPage(!isNewFile, true, false);
	}

	/**
	 * Reuses an open document; any exception thrown while opening is printed and turned into a
	 * false result.
	 */
	private boolean openDoc() {
		boolean ret = false;

		if(mDocWrapper != null)
			ret = true;
		else {		
			try {
				ret = doOpenDoc();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	//判断是否加密
	private boolean isDRMProtected(String voucherFilePath) {
		// True only when a voucher path is given and a file exists at it.
		boolean ret = false;
		if(voucherFilePath == null) {
			ret = false;
		} else {
			File f = new File(voucherFilePath);
			ret = f.exists();
		}
		
		return ret;
	}

	/**
	 * Tries the voucher route first and falls back to the engine's plain OpenDoc when no voucher
	 * file exists or the voucher route yields no EPUBDocWrapper. A successful voucher open returns
	 * before setFileStatus, so only the plain open and the already-open cases mark the file
	 * status.
	 */
	private boolean doOpenDoc() {
		boolean ret = false;
		String filePath = getReaderViewActivity().getFilePath();

		if (mDocWrapper != null) {
		    ReaderDataEntry.getInstance().setFileStatus(filePath, getContext(), true);
		    ret = true;
		} else {
		    String voucherPath = JusCenter.getVoucherPathByContentPath(filePath);
		    ReaderLog.t(tag, "voucherPath = ", voucherPath);
		    ReaderLog.i(tag, "getVoucherPathByContentPath");

		    if(isDRMProtected(voucherPath)) {
		        //设置设备ID
		        String deviceId=ReaderDataEntry.getInstance().getDeviceId();
		        // A device ID is set from the context when none is stored yet, before the
		        // voucher-based open.
		        if(deviceId ==null) { 
		            ReaderDataEntry.getInstance().setDeviceId(getContext());
		        }
		        mDRMAssistant = KernelCalls.openEPUBDoc(filePath, voucherPath);
		        // instanceof is also false for a null wrapper, so that case falls through to the
		        // plain open below.
		        if (mDRMAssistant.docWrapper instanceof EPUBDocWrapper) {
		           ReaderLog.i(tag, "mDRMAssistant.docWrapper instanceof EPUBDocWrapper");
		           mDocWrapper = (EPUBDocWrapper) mDRMAssistant.docWrapper;
		           return true;
		        } else {
		            ReaderLog.e(tag, "mDRMAssiant.docWrapper not instanceof EPUBDocWrapper");
		        }
		    }
		        
		    ReaderLog.i(tag, "voucherPath == null");
		    mDocWrapper = mInitializer.OpenDoc(filePath);
		    if(mDocWrapper != null) {
		        ReaderDataEntry.getInstance().setFileStatus(filePath, getContext(), true);
		        ret = true;
		    }
		}

		return ret;
	}

	/**
	 * Returns the cached title when non-empty; otherwise it extracts book info once more and maps
	 * a still-null title to an empty string.
	 */
	@Override
	public String getFileTitle() {
		String strTitle = null;
		if(mFileTitle != null && mFileTitle.length() != 0) {
			strTitle =  mFileTitle;
		} else {
			// 尝试获取一次
			extractBookInfo(getReaderViewActivity().getFilePath());
			if (mFileTitle == null)
				strTitle = "";
			else
				strTitle = mFileTitle;
		}

		return strTitle;
	}

	/**
	 * Looks in the BookInfoMgr cache first and returns at once on a hit. Otherwise it parses the
	 * file; the parser is closed on both branches, and the file name stands in whenever no book
	 * info is obtained.
	 */
	private void extractBookInfo(String filePath) {
		BookInfoMgr	bookInfoMgr = ReaderDataEntry.getInstance().getBookInfoMgr();
		if(bookInfoMgr != null) {
			// 尝试从文档BookInfo信息中获取数据
			mBookInfo = bookInfoMgr.getBookInfo(filePath);
			if(mBookInfo != null) {
				mFileTitle = mBookInfo.getTitle();
				return;
			}
		}

		EPUBDocInfoParser docInfoGetter = new EPUBDocInfoParser();
		
		String workingDir = JusCenter.getWorkingDir();
		String ResDir = getResDir();
				
		if(!docInfoGetter.open(filePath, workingDir, ResDir)) {
			mFileTitle = FileUtil.getFileNameByPath(filePath);
			docInfoGetter.close();	
		} else {
			// The cache directory is set before getBookInfo so the parser knows where to keep its
			// book info data.
			docInfoGetter.setBookinfoCacheDir(ReaderDataEntry.getInstance().getApabiReaderCacheRoot());
			mBookInfo = docInfoGetter.getBookInfo();
			docInfoGetter.close();
			if(mBookInfo == null) {
				mFileTitle = FileUtil.getFileNameByPath(filePath);
			} else {
				mFileTitle = mBookInfo.getTitle();					
			}
		}
	}

	/**
	 * The inflated layout becomes the activity's content view, and both layout listeners observe
	 * it.
	 */
	private RelativeLayout initParentLayout() {
		ReadingViewAtv readerViewActivity = getReaderViewActivity();
		mViewLayout = (RelativeLayout) LayoutInflater.from(readerViewActivity).inflate(R.layout.view_epub_reflow, null);
		readerViewActivity.setContentView(mViewLayout);

		return mViewLayout;
	}

	/**
	 * Builds the menu and prompt bar, hands both page views and the flipper to the activity, then
	 * adds the views. The current view is added first, so the flipper shows it as its first child,
	 * matching mFirstContentLayoutVisible.
	 */
	private boolean initLayout() {
		if (mViewLayout == null)
			initParentLayout();

		ReadingViewAtv readerViewActivity = getReaderViewActivity();
		initMenu();

		ViewFlipper viewFlipper = (ViewFlipper)readerViewActivity.findViewById(R.id.flipper_reflow_content);
		readerViewActivity.setContentViewFlipper(viewFlipper);
		
		initViewComponents();
		
		readerViewActivity.setCurrentContentLayout(mCurrentPageView);
		readerViewActivity.setNextContentLayout(mNextPageView);
		
		readerViewActivity.switchThemeBackground();
		
		viewFlipper.addView(mCurrentPageView);
		viewFlipper.addView(mNextPageView);
		
		mInitLayout = true;
		return true;
	}
	
	private void initViewComponents() {
		mPercentAndTime = (RelativeLayout) mViewLayout.findViewById(R.id.reflow_top_percent_and_time_layout);
		mTopPercent = (TextView) mViewLayout.findViewById(R.id.reflow_top_percent);
		mTopTime = (TextView) mViewLayout.findViewById(R.id.reflow_top_time);
		mTopBookName = (TextView) mViewLayout.findViewById(R.id.reflow_top_book_name);
		mSelectorLayout = (RelativeLayout) mViewLayout.findViewById(R.id.layout_cebx_reflow_view_text_selector_pop_menu);
	}

	/**
	 * The menu starts hidden, every button sends clicks to the activity, and widths are set only
	 * after all eight buttons are found because updateSizeOfMenu uses each of them.
	 */
	public void initMenu() {
		mMenuLayout = (RelativeLayout) getReaderViewActivity().findViewById(R.id.parent_tableLayout_menu);
		mMenuLayout.setVisibility(View.GONE);

		mBtnZoomIn = findBtnAndSetClickListener(R.id.btn_zoom_in);
		mBtnZoomOut = findBtnAndSetClickListener(R.id.btn_zoom_out);
		mBtnGotoPage = findBtnAndSetClickListener(R.id.btn_goto_page);
		mBtnCatalog = findBtnAndSetClickListener(R.id.btn_catalog);
		mBtnBookMark = findBtnAndSetClickListener(R.id.btn_bookmark);
		mBtnTheme = findBtnAndSetClickListener(R.id.btn_reflow_theme);
		mBtnSearch = findBtnAndSetClickListener(R.id.btn_search);
		mBtnSet = findBtnAndSetClickListener(R.id.btn_set);
		
		updateSizeOfMenu();
	}
	
	private Button findBtnAndSetClickListener(int id) {
		Button button = (Button)getReaderViewActivity().findViewById(id);
		button.setOnClickListener(getReaderViewActivity());
		return button;
	}
	
	/**
	 * Splits the screen width across each row, and the last button in a row takes the remainder.
	 * With a width of 1080, (1080-4+1)/4 = 269, so mBtnGotoPage gets 1080-269*3 = 273 and mBtnSet
	 * gets the same 273 on the second row.
	 */
	public void updateSizeOfMenu() {
		DisplayMetrics dm = new DisplayMetrics();
		getReaderViewActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		
		int firstRowMenuWidth = (width-MENU_FIRST_ROW_NUM+1)/MENU_FIRST_ROW_NUM;
		int secondRowMenuWidth = (width-MENU_SECOND_ROW_NUM+1)/MENU_SECOND_ROW_NUM;

		mBtnZoomIn.setWidth(firstRowMenuWidth);
		mBtnZoomOut.setWidth(firstRowMenuWidth);
		
		mBtnSearch.setWidth(secondRowMenuWidth);
		mBtnGotoPage.setWidth(width-firstRowMenuWidth*(MENU_FIRST_ROW_NUM-1));
		mBtnCatalog.setWidth(secondRowMenuWidth);
		mBtnBookMark.setWidth(secondRowMenuWidth);
		mBtnTheme.setWidth(secondRowMenuWidth);
		mBtnSet.setWidth(width-secondRowMenuWidth*(MENU_SECOND_ROW_NUM-1));
	}

	/**
	 * Restores scale, paragraph, element and chapter from the history so a reopened book starts
	 * where it was left.
	 */
	private EPUBPageView createPageView(int measuredWidth, int measuredHeight) {
		EPUBHistoryRecord historyRecord = (EPUBHistoryRecord)getReaderViewActivity().getHistoryRecord();
		EPUBPageView pv = new EPUBPageView(getReaderViewActivity(), mDocWrapper,historyRecord.chapterCount, measuredWidth, measuredHeight);
		pv.setInitScale(historyRecord.reflowScale);
		pv.setParaIndex(historyRecord.paraIndex);
		pv.setElemIndex(historyRecord.elemIndex);
		pv.setCurChapterNo(historyRecord.curChapterNo);

		// The memory holder is sized to the pixel count, for example 1080×1920 gives 2073600;
		// updatePageViewSize replaces it when the size changes.
		pv.setMemHolder(new SolidViewMemHolder(measuredWidth*measuredHeight));

		return pv;
	}

	/**
	 * Zoom acts on the view now showing and copies its scale to the hidden one, so the next page
	 * turn, which swaps them, keeps the same zoom.
	 */
	@Override
	/**
	 * menu click operation
	 */
	public void onClick(View view) {
		EPUBPageView currentPageView = mCurrentPageView;
		EPUBPageView nextPageView = mNextPageView;
		
		switch(view.getId()) {
		case R.id.btn_zoom_in:
			if(mFirstContentLayoutVisible) {
				currentPageView.onPageZoomIn();
				nextPageView.setInitScale(currentPageView.getScale());
			} else {
				nextPageView.onPageZoomIn();
				currentPageView.setInitScale(nextPageView.getScale());
			}
			break;
		case R.id.btn_zoom_out:
			if(mFirstContentLayoutVisible) {
				currentPageView.onPageZoomOut();
				nextPageView.setScale(currentPageView.getScale());
			} else {
				nextPageView.onPageZoomOut();
				currentPageView.setScale(nextPageView.getScale());
			}
			break;
		case R.id.btn_search:
			changeSearchShowingState();
			break;
		case R.id.btn_goto_page:
		{
			// Any exception from the go-to dialog is reported with the numeric-only toast.
			try {
				onGotoPage();
			} catch (Exception e) {
				Toast.makeText(getReaderViewActivity(), R.string.error_numeric_only, Toast.LENGTH_SHORT).show();
			}
		}
		break;
		case R.id.btn_catalog:
			catalogActivity();
			break;
		case R.id.btn_bookmark:
			bookmarkActivity();
			break;
		case R.id.btn_reflow_theme:
			getReaderViewActivity().onReflowTheme();
			break;
		case R.id.btn_set:
			// History is updated in memory only (false) before the settings screen opens.
			saveHistory(false);
			onSettings();
			break;

		default:
			break;
		}
	}
	
	/**
	 * The result comes back through onActivityResult to processSettingsFinished.
	 */
	private void onSettings() {
		SettingsInfo.getInstance().mLastStateGotoSet = 2;
		Intent settingsIntent = new Intent(getReaderViewActivity(), ReaderSettingsActivity.class);
		settingsIntent.putExtra("FileExtName", "epub");
		getReaderViewActivity().startActivityForResult(settingsIntent, ActivityCode.REQUESTCODE_SETTINGSATV);
	}
	
	private void catalogActivity() {
		Intent intent = new Intent();
		intent.setClass(getReaderViewActivity(), CatalogActivity.class);
		Bundle bundle = new Bundle();
		// createCatalogInfo fails only when no document is open, which is reported as having no
		// catalog.
		if(!createCatalogInfo(bundle)) {
			Toast.makeText(getReaderViewActivity(), R.string.catalog_no_catalog, Toast.LENGTH_SHORT).show();
		} else {
			intent.putExtras(bundle);
			getReaderViewActivity().startActivityForResult(intent, ActivityCode.REQUESTCODE_CATALOGATV);	
		}		
	}
	
	/**
	 * Passes the document wrapper itself as the Serializable outline source, plus the showing
	 * view's chapter number stored as a long.
	 */
	private boolean createCatalogInfo(Bundle bundle) {
		boolean ret = false;

		if(mDocWrapper == null)
			return ret;

		EPUBPageView epubView = getPageViewShowing();

		bundle.putSerializable("OutlineGetter", mDocWrapper);
		bundle.putLong("CurIndex", epubView.getCurChapterNo());

		ret = true;

		return ret;
	}
	
	/**
	 * When the bookmark data cannot be built the screen is not opened and nothing is shown to the
	 * user.
	 */
	private void bookmarkActivity() {
		Intent intent = new Intent();
		intent.setClass(getReaderViewActivity(), BookmarksActivity.class);

		Bundle bundle = new Bundle();
		
		if(createBookMarkInfo(bundle)) {
			intent.putExtras(bundle);
			getReaderViewActivity().startActivityForResult(intent, ActivityCode.REQUESTCODE_BOOKMARKATV);	
		}
	}
	
	private boolean createBookMarkInfo(Bundle bundle) {
		boolean ret = false;
		ReadingViewAtv atv = getReaderViewActivity();
		// Returns false when the bundle, cache root or file path is missing or no document is
		// open.
		if(bundle == null || ReaderDataEntry.getInstance().getApabiReaderCacheRoot() == null || getReaderViewActivity().getFilePath() == null 
				|| mDocWrapper == null) return ret;

		EPUBPageView epubView = getPageViewShowing();
		if (epubView == null)
			return ret;

		bundle.putString("Path", atv.getFilePath());
		bundle.putString("BookName", getFileTitle());
		bundle.putString("CacheDir", ReaderDataEntry.getInstance().getApabiReaderCacheRoot());
		
		BookmarkProcessor bmProcessor = new BookmarkProcessor();
		// The record comes from the document and the view now showing; a null record means the
		// bookmark screen is not opened.
		BookmarkRecord bmRec = bmProcessor.createBookmark(mDocWrapper, epubView);
		if(bmRec != null) {
			bundle.putSerializable("BookmarkRecord", bmRec);
			ret = true;
		}

		return ret;
	}

	/**
	 * Reuses or creates the dialog and passes an adapter that answers through the view now
	 * showing. After a position is chosen the flag is cleared and the dialog dropped, so the next
	 * use builds a new one.
	 */
	private void onGotoPage() {
		if (mGotoView == null)
			mGotoView = new EPUBGotoView();

		EPUBGotoViewCaller caller = new EPUBGotoViewCaller() {
			@Override
			public Context getContext() {
				return getReaderViewActivity();
			}

			@Override
			public LayoutInflater getLayoutInflater() {
				return getReaderViewActivity().getLayoutInflater();
			}

			@Override
			public int getChapterNo(float curPercent) {
				return getChapterNo2Percent(curPercent);
			}

			@Override
			public void gotoPosition(float percent) {
				mIsGotoPageDlgShowing = false;
				EPUBPageView epubView = getPageViewShowing();
				epubView.gotoPosition(percent);
				mGotoView = null;
			}

			@Override
			public float getCurPosPercent() {
				return getCurPositionPercentInDoc();
			}

			@Override
			public String getTitleForChapterNo(int chapterIndex) {
				return getTitle(chapterIndex);
			}

			@Override
			public int  getCurChapterNum() {
				return getCurChapterNo();
			}
		};

		mGotoView.show(caller);
		mIsGotoPageDlgShowing = true;
	}
	
	private int getChapterNo2Percent(float percent){
		EPUBPageView epubView = getPageViewShowing();
		return epubView.getChapterNo(percent);
	}
	
	private int getCurChapterNo(){
		EPUBPageView epubView = getPageViewShowing();
		return epubView.getCurChapterNo();
	}

	/**
	 * Returns null when no outline node is found for the chapter.
	 */
	private String getTitle(int chapterNo) {
		CatalogTreeNode outline = getCatalog(chapterNo);
		return outline == null ? null : outline.getTitle();
	}

	
	/**
	 * Builds a catalog operator from the outline on each call; a missing document or outline, or
	 * an exception during lookup, gives null.
	 */
	private CatalogTreeNode getCatalog(int chapterNo) {
		CatalogTreeNode node = null;
		
		if(mDocWrapper != null) {
			EPUBOutlineWrapper outline=mDocWrapper.GetOutline();
			if(outline != null){
				EPUBCatalogOperator catalogOperator = new EPUBCatalogOperator(outline);
				try {
					node = catalogOperator.getLeafNodeOfIndex(chapterNo);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return node;
	}

	/**
	 * The new configuration is forwarded only while the go-to dialog is open.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(mIsGotoPageDlgShowing) {
			if (mGotoView != null)
				mGotoView.onConfigurationChanged(newConfig);
		}
		
	}


	/**
	 * Returns 0 when no view is showing; callers treat the value as a fraction and multiply it by
	 * 100.
	 */
	private float getCurPositionPercentInDoc() {
		float percent = 0;

		EPUBPageView epubView = getPageViewShowing();
		if(epubView != null) {
			percent = epubView.getCurPercent();
		}

		return percent;
	}

	/**
	 * Only after the engine was initialized: chapters are cleared, the document is closed through
	 * KernelCalls when the voucher assistant reports protection or through the engine otherwise,
	 * and then the engine is destroyed.
	 */
	@Override
	public void onDestroy() {
		if(mIsInited) {
			if(mDocWrapper != null) {
				mDocWrapper.ClearAllChapters(false);
				if(mDRMAssistant != null && mDRMAssistant.isDRMProtected()) {
					KernelCalls.closeEPUBDoc(mDRMAssistant);
				} else {
					mInitializer.CloseDoc(mDocWrapper);	
				}
				
			}

			mIsInited = false;
			mInitializer.Destroy();
		}
	}

	/**
	 * Copies the showing view's scale and position into the history record; curPageNum holds the
	 * percentage truncated to an int, so 0.4567 gives 45. The record is written to storage only
	 * when saveToFile is true.
	 */
	@Override
	public void saveHistory(boolean saveToFile) {
		ReadingViewAtv atv = getReaderViewActivity();
		EPUBHistoryRecord historyRecord = (EPUBHistoryRecord)atv.getHistoryRecord();

		EPUBPageView viewShowing = getPageViewShowing();
		historyRecord.reflowScale = viewShowing.getScale();
		historyRecord.paraIndex = viewShowing.getParaIndex();
		historyRecord.elemIndex = viewShowing.getElemIndex();
		historyRecord.curChapterNo = viewShowing.getCurChapterNo();
		historyRecord.chapterCount = mDocWrapper.GetChapterCount();
		
		float precent = getCurPositionPercentInDoc();
		historyRecord.curPageNum = (int)(precent * 100);
		
		if(saveToFile)
			historyRecord.saveHistoryRecord();
	}

	/**
	 * Reapplies all settings and redraws only the view now showing.
	 */
	@Override
	public void updateTheme() {
		if(mDocWrapper != null){
			setSettingsInfo();
			getPageViewShowing().setScreenOrientation();
			getPageViewShowing().drawCurPage(false, false, false);
		}
	}

	@Override
	public void showSearch(boolean show) {		
		if(show) {
			showSubSearch(true);
		} else {
			hideSubSearch();
		}
	}

	@Override
	public void changeSearchShowingState() {
		showSearch(!mIsSearchShowing);
	}

	/**
	 * 是否要显示书内搜索的页面
	 * @param needReset 是否改变搜索框的大小
	 */
	private void showSubSearch(boolean needReset){
		// Does nothing when no view is showing; otherwise the delegate is created once and
		// re-initialized with the view and its widget IDs on each open, then slides in.
		ReadingViewAtv readerViewActivity = getReaderViewActivity();
		EPUBPageView pageView = getPageViewShowing();
		if (pageView != null) {
			if(mSearcher == null)
				mSearcher = new EPUBBookContentReflowSearchDelegate();
			mIsSearchShowing = true;
			
			mSearcher.init(readerViewActivity, pageView, needReset, R.id.common_relative_layout_search, R.id.sub_btn_common_search, R.id.sub_btn_common_previous, R.id.sub_btn_common_next, R.id.common_search_content);
			
			mSearcher.show(true);
			mSearcher.getLayout().startAnimation(readerViewActivity.getAnimationLoader().getUpInAnimation(readerViewActivity));
		}
	}

	private void hideSubSearch(){
		ReadingViewAtv readerViewActivity = getReaderViewActivity();
		// The flag is cleared even when no searcher exists; an existing searcher slides out and is
		// closed with the current chapter.
		mIsSearchShowing = false;
		int chapterno = getPageViewShowing().getCurChapterNo();
		if (mSearcher != null){
			mSearcher.getLayout().startAnimation(readerViewActivity.getAnimationLoader().getDownOutAnimation(readerViewActivity));
			mSearcher.close(chapterno);	
		}
	}

	/**
	 * Returns -1 instead of a page count; position is reported as a percentage elsewhere.
	 */
	@Override
	public long getPageCount() {
	    return -1;
	}

	/**
	 * Resizes the menu and both views and gives each view a new memory holder sized to the new
	 * pixel count before redrawing the view now showing.
	 */
	private void updatePageViewSize(boolean screenOrientationUpdateRequired, Size pageViewBox) {
		updateMainMenu();
		
		int w = pageViewBox.width;
		int h = pageViewBox.height;

		mCurrentPageView.setViewBox(w, h);
		mCurrentPageView.setScreenOrientation();
		mNextPageView.setViewBox(w, h);
		mNextPageView.setScreenOrientation();

		mNextPageView.setMemHolder(new SolidViewMemHolder(w * h));
		mCurrentPageView.setMemHolder(new SolidViewMemHolder(w * h));
		
		getPageViewShowing().drawCurPage(false, true, true);
	}

	@Override
	public boolean isBookOpenedSuccessfully() {
		return mDocWrapper != null;
	}

	@Override
	public boolean isSearchShowing() {
		if (mSearcher == null)
			return false;
		return mIsSearchShowing;
	}
	
	private void updateMainMenu() {
		updateSizeOfMenu();
	}

	@Override
	public boolean isLayoutReady() {
		return mInitLayout;
	}

	@Override
	public boolean doPrevPage() {
		return doPrevScreen();
	}
	
	@Override
	public boolean doNextPage() {
		return doNextScreen();
	}
	
	/**
	 * The direction is not used; prevPageIfSideReached alone picks the previous or the next
	 * screen.
	 */
	@Override
	public boolean flipScreen(int direction, boolean prevPageIfSideReached) {
		return prevPageIfSideReached ? doPrevScreen() : doNextScreen();
	}
	
	/**
	 * Returns false at the start of the book without flipping. Otherwise the hidden view copies
	 * the showing one and steps back, and flipping the flag makes it the view showing.
	 */
	private boolean doPrevScreen() {
		if(mFirstContentLayoutVisible) {
			if(mCurrentPageView.isBegin())
				return false;
			
			mNextPageView.cloneContent(mCurrentPageView);
			mNextPageView.prevPage();
		} else {
			if(mNextPageView.isBegin())
				return false;
			mCurrentPageView.cloneContent(mNextPageView);
			mCurrentPageView.prevPage();
		}
		
		mFirstContentLayoutVisible = !mFirstContentLayoutVisible;
		
		return true;
	}

	/**
	 * Mirrors doPrevScreen: at the end it returns false; otherwise the hidden view copies the
	 * showing one, steps forward and becomes the view showing.
	 */
	private boolean doNextScreen() {
		if(mFirstContentLayoutVisible) {
			if(mCurrentPageView.isEnd())
				return false;
			
			mNextPageView.cloneContent(mCurrentPageView);
			mNextPageView.nextPage();
		} else {
			if(mNextPageView.isEnd())
				return false;
			
			mCurrentPageView.cloneContent(mNextPageView);
			mCurrentPageView.nextPage();
		}
		
		mFirstContentLayoutVisible = !mFirstContentLayoutVisible;
		
		return true;
	}

	@Override
	public EPUBPageView getPageViewShowing() {
		return mFirstContentLayoutVisible ? mCurrentPageView : mNextPageView;
	}

	@Override
	public PageView getCurrentPageView() {
		return mCurrentPageView;
	}

	@Override
	public PageView getNextPageView() {
		return mNextPageView;
	}

	/**
	 * While search is open only the result display is refreshed; otherwise the view now showing is
	 * redrawn.
	 */
	@Override
	public void refreshView() {
		if(isSearchShowing()) {
			if(mSearcher != null)
				mSearcher.refreshResultShowing();
		} else {
			getPageViewShowing().setScreenOrientation();
			getPageViewShowing().drawCurPage(false, true, true);
		}
	}

	@Override
	public boolean shouldMovePageOnTouch() {
		return false;
	}

	@Override
	public MovableState checkMovable(int dx, int dy) {
		return MovableState.E_UNSUPPORTEDOPERATION;
	}

	@Override
	public boolean movePage(int dx, int dy) {
		PageView currentPageView = getPageViewShowing();
		return currentPageView == null ? false : currentPageView.movePage(dx, dy);
	}

	@Override
	public RelativeLayout getReadingMenu() {
		return !isLayoutReady() ? null : mMenuLayout;
	}

	/**
	 * Updates percent, time and title, and also frees every chapter except the current one in the
	 * view now showing.
	 */
	@Override
	public RelativeLayout updatePromptBar() {
		if(!isLayoutReady())
			return null;
			
		setProgressAndTime();
		EPUBPageView epubView = getPageViewShowing();
		epubView.clearAllChaptersExceptCurrent();
		return mPercentAndTime;
	}

	/**
	 * Shows the fraction as a percentage with two decimals; 0.4567 becomes 45.67 and is shown as
	 * "45.67%".
	 */
	private void setTopPercent() {
		float totalPercent = getCurPositionPercentInDoc();
		DecimalFormat decFormat = new DecimalFormat("0.00");
		String formatPercent = decFormat.format(totalPercent * 100).toString();
		mTopPercent.setText(formatPercent + "%");
	}

	private void setProgressAndTime() {
		// "HH" gives a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Calendar calendar = Calendar.getInstance();

		setTopPercent();
		mTopTime.setText(sdf.format(calendar.getTime()));
		mTopBookName.setText(getCaptionForShowing());
	}

	/**
	 * Rebuilds a reflow position from the bookmark's paragraph and element indices and jumps to
	 * its chapter; returns false only when no view is showing.
	 */
	private boolean openBookState(EPUBBookmarkRecord bookmarkRec) {
		PageView pageViewShowing = getPageViewShowing();
		if(pageViewShowing == null)
			return false;
		
		int desChapter = (int)bookmarkRec.mDestChapter;
		CommonReflowPosition pos = new CommonReflowPosition(bookmarkRec.getParagraphIndex(), bookmarkRec.getElememtIndex());

		((EPUBPageView)pageViewShowing).gotoPos(desChapter, pos);
		return true;
	}

	/**
	 * An open result with a GotoDestination jumps to that chapter and tag; any other result only
	 * redraws the current page.
	 */
	private void processCatalogAtvFinished(int resultCode, Intent data) {
		EPUBPageView epubView = getPageViewShowing();
		if (epubView == null)
			return;

		switch (resultCode) {
		case ActivityCode.RESULTCODE_CATALOG_OPEN:
			if (data != null) {
				Serializable obj = data
						.getSerializableExtra("GotoDest");

				if (obj instanceof GotoDestination) {
					GotoDestination dest = (GotoDestination) obj;
					int desChapter = dest.getIndex();
					String desTag = dest.getTag();

					epubView.gotoChapterTag(desChapter, desTag);
				}
			}
			break;

		default:
			epubView.drawCurPage(true, true, false);
			break;
		}
	}

	/**
	 * A selected bookmark is applied only when it belongs to the file now open; any other result
	 * redraws the current page.
	 */
	private void processBookmarkAtvFinished(int resultCode, Intent data) {
		if (resultCode == ActivityCode.RESULTCODE_BOOKMARKATVSELECTED) {
			String strFile = data.getStringExtra("Path");

			if (strFile == null)
				return;

			if (strFile.equals(getReaderViewActivity().getFilePath())) {
				EPUBBookmarkRecord bmRec = (EPUBBookmarkRecord) data.getSerializableExtra("BookmarkRecord");

				if (bmRec == null)
					return;

				openBookState(bmRec);
			}

		} else {
			PageView view = getPageViewShowing();
			if(view != null)
				view.drawCurPage(true, true, false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ActivityCode.REQUESTCODE_CATALOGATV:
			processCatalogAtvFinished(resultCode, data);
			break;
		case ActivityCode.REQUESTCODE_BOOKMARKATV:
			processBookmarkAtvFinished(resultCode, data);
			break;
		case ActivityCode.REQUESTCODE_SETTINGSATV:
			processSettingsFinished(resultCode, data);
			break;
		default:
			break;
		}
	}

	/**
	 * Reapplies styles only when the cached line-gap type differs from settings;
	 * setLineGapOrParaGap checks again through isStyleChanged.
	 */
	@Override
	public void setLineGap() {
		if(mLineGapType != SettingsInfo.getInstance().mEPUB.mLineSpace)
			setLineGapOrParaGap();
	}

	@Override
	public void setParaSpacing() {
		if(mParaSpacingType != SettingsInfo.getInstance().mEPUB.mParagraphSpace)
			setLineGapOrParaGap();
	}

	@Override
	public void setBlankLineStrategy() {
		//do nothing
	}

	@Override
	public void setFontSize(double size) {
		//do nothing
	}

	@Override
	public void setFontSize() {
		//do nothing
	}

	/**
	 * Compares IDs with the zoom buttons, so initMenu must have run first.
	 */
	@Override
	public boolean isOnClickZoomMenu(View v) {
		return v!= null && (v.getId() == mBtnZoomIn.getId() || v.getId() == mBtnZoomOut.getId());
	}

	private Activity getContext() {
		return getReaderViewActivity();
	}

	/**
	 * Created once and reused on later calls.
	 */
	@Override
	public PageViewZoomOperator createZoomOperator() {
		if (mZoomOperator == null) {
			mZoomOperator = new ReflowPageZoomOperator(this);
		}

		return mZoomOperator;
	}

	public void setMargin() {
		if (mCurrentPageView != null)
			setViewMargin(mCurrentPageView);
		if (mNextPageView != null)
			setViewMargin(mNextPageView);
	}
	
	/**
	 * Leaves the margins unchanged when settings or the margin record are missing; values go to
	 * the view in left, right, top, bottom order.
	 */
	public void setViewMargin(PageView pageView) {
		if (SettingsInfo.getInstance() == null){
			return;
		}
		if (SettingsInfo.getInstance().mPageMargin == null){
			return;
		}
		int l = SettingsInfo.getInstance().mPageMargin.mLeftPageMargin;
		int r = SettingsInfo.getInstance().mPageMargin.mRightPageMargin;
		int t = SettingsInfo.getInstance().mPageMargin.mTopPageMargin;
		int b = SettingsInfo.getInstance().mPageMargin.mBottomPageMargin;
		pageView.setMargin(l, r, t, b); 
	}
	
	@Override
    public RelativeLayout getSelectorMenu() {
        return mSelectorLayout;
    }
	
	public RelativeLayout getReflowSelectorLayout() {
		return mSelectorLayout;
	}
	
	@Override
	public boolean onDoubleTap(Point pt) {
		return false;
	}

	private void invalidatePageShowing() {
		getPageViewShowing().invalidate();
	}

	@Override
	public boolean isWaitingMoveEvent() {
		return false;
	}

	@Override
	public void onMenuItemClicked(int buttonId, MenuParam param) {
	    // This button ID is handled first and only opens search.
	    if (24 == buttonId) {
	        showSearch(true);
	        return;
	    }
	    
		switch(buttonId) {
			default:
				// Every other button redraws the view now showing, and for the listed IDs the menu
				// is hidden when a callback is supplied.
				invalidatePageShowing();
				if(param != null && param.callback != null) {
					switch(buttonId) {
					case 1:
					case 2:
					case 3:
					case 23:
					case 24:
					case 34:
						param.callback.hideMenu();
						break;
					}

				}
				break;
		}
	}

	@Override
	public boolean haveAnnotations() {
		return true;
	}

	@Override
	public boolean getBoundingBoxOfInvolved(Rect boundingBox) {
		return getBoundingBoxOfActivatedAnnotation(boundingBox);
	}
	
	/**
	 * Applies settings and redraws only when the settings screen recorded changes.
	 */
	public void processSettingsFinished(int resultCode, Intent data) {
		if(SettingsInfo.getInstance().mHasChanges) {
			setSettingsInfo();
			refreshView();
		}
	}
	
	public void initializeSettingsInfo(boolean isNewFile) {
	    setSettingsInfo();
	}
	
	public void setCommonSettingsInfo() {
		setMargin();
	}
	
	/**
	 * Margins are reapplied only when common settings changed; paragraph style, fonts and colour
	 * are sent to the document each time, so mDocWrapper must be open.
	 */
	public void setSettingsInfo() {
		if(SettingsInfo.getInstance().mCommon.mHasChanges) {
			setCommonSettingsInfo();
		}
		setLineGapOrParaGap();
		setDefaultFont();
		setFontColor();
	}
	
	private void setDefaultFont(){
		// Sends the font paths chosen for Chinese and English text to the engine.
		EbFontCharsets charset = registFontStyle();

		if(charset != null) {
			mDocWrapper.UseCustomFonts(charset);
		}
	}
	
	//设置字体颜色
	private void setFontColor(){
		// The night theme gets a colour built from four 255 components; every other theme gets a
		// default-constructed colour.
		EbARGBColor argbColor = null;
		
		if(SettingsInfo.getInstance().mCommon.getCommonTheme()==SettingsInfo.REFLOW_THEME_NIGHT) {
			argbColor=new EbARGBColor(255, 255, 255, 255);
		}else {
			argbColor = new EbARGBColor();
		}
		
		mDocWrapper.UseCustomFrontColor(argbColor);
	}
	
	/**
	 * Both font paths come from the EPUB settings and are set even when a path is null.
	 */
	private EbFontCharsets registFontStyle() {
		EbFontCharsets charset = new EbFontCharsets();
		String registerPathEn = null,registerPathCn = null;
		
		registerPathEn = SettingsInfo.getInstance().getEPUBSettings().getEnCurFontFullPath();
		registerPathCn = SettingsInfo.getInstance().getEPUBSettings().getCnCurFontFullPath();
		
		charset.SetChineseFont(registerPathCn);
		charset.SetEnglishFont(registerPathEn);		
		
		return charset;
	}
	
	/**
	 * Set linespace and paraspace
	 */
	private void setLineGapOrParaGap() {
		
		// Builds the style only when isStyleChanged finds a difference. Each non-default choice
		// adds its own bit to customOption (line gap 1, paragraph gap 2, indent 4, alignment 8)
		// and takes its value from settings. For example, custom line and paragraph spacing with
		// default indent and alignment give 3.
		if(isStyleChanged()) {
			float paragraphGap = 0.0f;
			EbParagraphStyle paraStyle = new EbParagraphStyle();
			paraStyle.customOption = 0;
			switch (mParaSpacingType) {
			default:
				paraStyle.customOption += 2;
				paragraphGap = SettingsInfo.getInstance().getEPUBParagraphSpace();
				break;
			case SettingsInfo.PARA_SPACEING_DEFAULT:
				break;
			}
			
			float lineGap = 0.0f;
			switch (mLineGapType) {
			default:
				paraStyle.customOption += 1;
				lineGap = SettingsInfo.getInstance().getEPUBLineSpace();
				break;
			case SettingsInfo.LINE_GAP_DEFAULT:
				break;
			}
			
			float indent = 0.0f;
			switch (mIndentType) {
			default:
				paraStyle.customOption += 4;
				indent = SettingsInfo.getInstance().getEPUBIndent();
				break;
			case SettingsInfo.INDENT_TYPE_DEFAULT:
				break;
			}
			
			int	align = 0;
			switch (mAlignType) {
			default:
				paraStyle.customOption += 8;
				align = SettingsInfo.getInstance().getEPUBAlignType();
				break;
			case SettingsInfo.ALIGN_TYPE_DEFAULT:
				break;
			}

			paraStyle.lineGap = lineGap;
			paraStyle.paragraphGap = paragraphGap;
			paraStyle.align = align;
			paraStyle.indent = indent;
			mDocWrapper.UseCustompParagraphStyle(paraStyle);
		}
	}

	/**
	 * When any of the four settings differs from the cache, all four are copied into the cache, so
	 * a second call returns false until settings change again.
	 */
	private boolean isStyleChanged() {
		boolean ret = false;
		if(mIndentType != SettingsInfo.getInstance().mEPUB.mIndent 
				|| mAlignType != SettingsInfo.getInstance().mEPUB.mAlign
				|| mParaSpacingType != SettingsInfo.getInstance().mEPUB.mParagraphSpace
				|| mLineGapType != SettingsInfo.getInstance().mEPUB.mLineSpace) {
			ret = true;
			mIndentType = SettingsInfo.getInstance().mEPUB.mIndent;
			mAlignType = SettingsInfo.getInstance().mEPUB.mAlign;
			mParaSpacingType = SettingsInfo.getInstance().mEPUB.mParagraphSpace;
			mLineGapType = SettingsInfo.getInstance().mEPUB.mLineSpace;
		}
		
		return ret;
	}

	@Override
	public boolean isTextSelectionSupported() {
		return true;
	}

	/**
	 * Returns false when no view is showing, which makes the layout listener treat the size as
	 * changed.
	 */
	private boolean isEqualSize(Size size) {
		EPUBPageView pageView = getPageViewShowing();
		if(pageView == null)
			return false;
		
		Size viewBox = pageView.getViewBox();
		return equals(size, viewBox);
	}

	private boolean equals(Size size, Size other) {
		return size.equals(other);
	}

	@Override
	public boolean onMotionUp(MotionEvent event,
			SelectionCallback callback) {
		return false;
	}

	@Override
	public String getCurSelectedText() {
		return null;
	}

	/**
	 * Holds two flags describing the outcome of showing a target screen; the no-argument
	 * constructor leaves both false.
	 */
	static class ResultInfoForShowTargetScreen {
		ResultInfoForShowTargetScreen() {}
		ResultInfoForShowTargetScreen(boolean isPageChanged, boolean isSuccess) {
			this.isPageChanged = true;
			this.isSuccess = isSuccess;
		}
	
		boolean isPageChanged = false;
		boolean isSuccess = false;
	}
}
