/*
 * Runs the reading screen for fixed-layout PDF documents: it opens the document in a
 * BackgroundTask, builds two PDFPageView instances inside a ViewFlipper, and routes menu clicks,
 * touch moves, search, catalog, bookmark and settings results to whichever view is showing.
 * Opening runs initHistoryRecord, openFile, createPageViews and initViewPageParams in
 * onBackgroundRunning. onPostExecute then calls initLayout, which attaches the views and registers
 * a one-shot layout listener; that listener measures the real size and hands later size changes to
 * a second listener. mFirstContentLayoutVisible picks the showing view, and flipScreen copies
 * zoom, offsets and page to the hidden view, flips it and toggles the flag on success. mDoc is
 * shared by both page views, the search delegate, the catalog, bookmark titles and font setup.
 */
package com.galvovex.apabi.reader.view.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.domain.HistoryRecord;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.domain.doc.GotoDestination;
import com.galvovex.apabi.domain.doc.cebx.KernelCalls;
import com.galvovex.apabi.domain.doc.pdf.PDFBookmarkRecord;
import com.galvovex.apabi.domain.doc.pdf.PDFBookmarkTitleGetter;
import com.galvovex.apabi.domain.doc.pdf.PDFDocInstanceCreator;
import com.galvovex.apabi.domain.doc.pdf.PDFFontRegister;
import com.galvovex.apabi.domain.doc.pdf.PDFInitializer;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.RecentReadingMgr;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.settings.ReaderSettingsActivity;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.CustomViewConfig;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.ReadingViewHandler;
import com.galvovex.apabi.reader.view.SelectionCallback;
import com.galvovex.apabi.reader.view.bookmark.BookmarksActivity;
import com.galvovex.apabi.reader.view.catalog.CatalogActivity;
import com.galvovex.apabi.reader.view.gotopage.GotoView;
import com.galvovex.apabi.reader.view.gotopage.GotoViewCaller;
import com.galvovex.apabi.reader.view.memory.SolidViewMemHolder;
import com.galvovex.apabi.reader.view.reusable.BackgroundTask;
import com.galvovex.apabi.reader.view.reusable.OnBackGroundTask;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.reader.view.search.BookContentFixedSearchDelegate;
import com.galvovex.apabi.reader.view.touchprocessing.FixedPageZoomOperator;
import com.galvovex.apabi.reader.view.touchprocessing.PageViewZoomOperator;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.commondef.CommonDocInfo;
import com.galvovex.pdfkit.PDFDocWrapper;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PDFReadingViewHandler extends ReadingViewHandler {

	private static final String tag = "PDFReadingViewHandler";

	// the menu number of first row
	private static final int MENU_FIRST_ROW_NUM = 3;

	// the menu number of second row
	private static final int MENU_SECOND_ROW_NUM = 4;
	
	//For book content
	private PDFPageView mCurrentPageView;
	private PDFPageView mNextPageView;
	/**
	 * True while mCurrentPageView is the one on screen. createPageViews sets it to true, and
	 * flipScreen toggles it only when a flip succeeds.
	 */
	private boolean mFirstContentLayoutVisible;
	private boolean mIsLayoutInitialized = false;
	private String mFilePath = null;
	private String mFileTitle = null;
	/**
	 * Set by initHistoryRecord: true when no history could be loaded. It decides whether
	 * initViewPageParams applies a default zoom or restores the history, and it drives the first
	 * drawCurPage argument.
	 */
	private boolean mIsNewFile = true;

	// for prompt menu
	private RelativeLayout mReadingPrompt;
	private TextView mProgress;
	private TextView mBookName;
	private TextView mTime;

	// menu
	private Button mBtnZoomIn;
	private Button mBtnZoomOut;
	private Button mBtnGotoPage;
	private Button mBtnCatalog;
	private Button mBtnBookMark;
	private Button mBtnSearch;
	private Button mBtnSettings;
	private RelativeLayout mMenuLayout;
	private Button mBtnTurnPageTips;
	/**
	 * Loaded once in initComponentsForTurningPageTips and replayed on each page change; its
	 * listener hides the tips button when it ends.
	 */
	private Animation mTurnPageTipsAnimation;
	
	//For book open
	private boolean mIsDocInitialized = false;
	private RelativeLayout mViewLayout = null;
	private PDFDocWrapper mDoc = null;
	/**
	 * Holds the most specific failure cause found by openFile and is passed as the activity result
	 * code by setResultAndFinish. It stays ERROR_UNEXPECTED when openFile fails before assigning
	 * anything, for example when the reader root is null.
	 */
	private int mErrorCode = ERROR_UNEXPECTED;
	
	/**
	 * Used as activity result codes when opening fails.
	 */
	public static final int ERROR_UNEXPECTED = -1;
	public static final int ERROR_API_INIT_FAILED = 1;
	public static final int ERROR_API_OPEN_FAILED = 2;
	public static final int ERROR_DOC_OPEN_FAILED = 3;
	public static final int ERROR_FRONT_REGISTER_FAILED = 4;
	
	/**
	 * Created lazily by showSearch on first use and reused afterwards, so its page searcher stays
	 * bound to the first mDoc.
	 */
	private BookContentFixedSearchDelegate mSearchingDelegate = null;
	private FixedPageZoomOperator mZoomOperator = null;
	
	/**
	 * Last size measured from mViewLayout. Both layout listeners write it; it starts at 0x0.
	 */
	private PageViewBox mPageViewSize = new PageViewBox();
	
	/**
	 * True from showing the goto dialog until a page is picked; onConfigurationChanged forwards
	 * rotation to the dialog only while it is set.
	 */
	private boolean mIsGotoPageDlgShowing = false;
	private GotoView mGotoView = null;
	
	/**
	 * Reports mErrorCode rather than the generic task result, so the caller sees which step of
	 * openFile failed. It does nothing if the activity is already gone.
	 */
	private void setResultAndFinish() {
		int resultCode = mErrorCode;
		final ReadingViewAtv atv = getReaderViewActivity();
		if(atv != null)
		{
			atv.setResult(resultCode);
			atv.finish();
		}
	}

	// Init methods, used to initialize the view which will display
	// page-fixed docuements.
	public void initialize() {
		// Installs the empty PDF layout at once, then hands opening to mPDFDocInitializer with a
		// progress prompt.
		final ReadingViewAtv atv = getReaderViewActivity();
		mFilePath = atv.getFilePath();
		initParentLayout();
		
		BackgroundTask task = new BackgroundTask();
		task.init(atv, atv.getString(R.string.prompt_open_book), mPDFDocInitializer);
		task.execute();
	}
	
	/**
	 * Set only when a voucher file exists for the content path. onDestroy closes the document
	 * through it.
	 */
	private KernelCalls.DRMDocAssistant mDRMAssistant = null;
	
	private void initParentLayout() {
		final ReadingViewAtv atv = getReaderViewActivity();
		// Inflated with no parent and installed as the whole content view; initLayout inflates
		// again only if this is still null.
		mViewLayout = (RelativeLayout) LayoutInflater.from(atv).inflate(R.layout.view_pdf, null);
		atv.setContentView(mViewLayout);
	}
	
	/**
	 * Hides the tips button when the animation ends, so the page number shows only while the
	 * animation plays.
	 */
	private Animation.AnimationListener mTurnPageTipsListenter = new Animation.AnimationListener() {
		
		public void onAnimationStart(Animation animation) {
		}
		
		public void onAnimationRepeat(Animation animation) {
		}
		
		public void onAnimationEnd(Animation animation) {
			if(mBtnTurnPageTips != null) {
				mBtnTurnPageTips.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Task body given to BackgroundTask: onBackgroundRunning opens the document and prepares the
	 * page views, and onPostExecute acts on the returned code.
	 */
	private OnBackGroundTask mPDFDocInitializer = new OnBackGroundTask() {
		
		public Integer onBackgroundRunning() {
			// Init history record
			initHistoryRecord();
			ReadingViewAtv readerViewActivity = getReaderViewActivity();
			if(readerViewActivity == null) {
				return ERROR_UNEXPECTED;
			}
			if(!readerViewActivity.initBaseResourceIfNec()) {
				return ERROR_UNEXPECTED;
			}
			// The specific cause is logged and kept in mErrorCode, but the generic code is
			// returned so that onPostExecute takes its failure branch.
			if(!openFile()) {
				ReaderLog.p(tag, mErrorCode);
				return ERROR_UNEXPECTED;
			}
			
			// A size supplied by the activity before real layout; mLayoutListenerForInit later
			// compares it with the measured size and re-renders if they differ.
			int initialWidth = readerViewActivity.getViewWidth();
			int initialHeight = readerViewActivity.getViewHeight();
			
			createPageViews(initialWidth, initialHeight);

			initViewPageParams();
			getPageViewShowing().drawCurPage(!mIsNewFile, false, false);
			
			// Any value other than ERROR_UNEXPECTED counts as success in onPostExecute.
			return 0;
		}

		public void onPostExecute(Integer result) {
			// On failure the user sees the open-file toast and the activity finishes with
			// mErrorCode as its result.
			if(result == ERROR_UNEXPECTED) {
				ReaderToast.getInstance().show(getReaderViewActivity(), R.string.error_openfile, true);
				setResultAndFinish();
			} else {
				// Only a successfully opened book is recorded in recent readings and given a
				// layout.
				addToRecentReadings();
				initLayout();
			}
		}
	};
	
    /**
     * One-shot listener: on its first call it removes itself and installs
     * mLayoutListenerForOrientationChange, so every later layout pass goes to that listener.
     * mIsCalled blocks a repeat run if another callback arrives before the removal takes effect.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerForInit = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		private boolean mIsCalled = false;
		
		public void onGlobalLayout() {
			if(!mIsCalled) {
				mViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				mViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListenerForOrientationChange);
				
				// The measured container size replaces the activity-supplied size used in
				// createPageViews; createOrInitPageViews re-renders only if the two differ.
				mPageViewSize.width = mViewLayout.getWidth();
				mPageViewSize.height = mViewLayout.getHeight();
				createOrInitPageViews(mPageViewSize.width, mPageViewSize.height);		
				// Applies the configured font and draws the page at its final size.
				initializeSettingsInfo();
				
				mIsCalled = true;
			}
		}
	};

	/**
	 * Runs on every later layout pass. When the measured size equals the current view box it
	 * returns at once, so ordinary relayouts cost no redraw. A change such as 800x1280 to 1280x800
	 * recomputes the zoom type, resizes both views and redraws.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerForOrientationChange = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		public void onGlobalLayout() {
			mPageViewSize.width = mViewLayout.getWidth();
			mPageViewSize.height = mViewLayout.getHeight();
			
			if(isEqualSize(mPageViewSize.width, mPageViewSize.height)) {
		    	ReaderLog.p(tag, "mLayoutListenerForOrientationChange, same size");
		    	return;
		    } else {
		    	ReaderLog.p(tag, "mLayoutListenerForOrientationChange, will update");
		    	updatePageViewsSize(mPageViewSize.width, mPageViewSize.height);
				
				// Search hit marks depend on the page geometry, so they are redrawn after a
				// resize.
				if(mSearchingDelegate != null && mSearchingDelegate.isShowing()) {
					mSearchingDelegate.refreshResultShowing();
				}
		    }
		}
	};
	
	/**
	 * Builds the UI in this order: menu, flipper registration with the activity, prompt bar views,
	 * then the two page views. It returns false when either page view is missing. In that case
	 * mIsLayoutInitialized stays false, and getReadingMenu and updatePromptBar keep returning
	 * null.
	 */
	private boolean initLayout() {
		boolean isSuccess = true;
		if(mViewLayout == null) {
			initParentLayout();
		}
		
		final ReadingViewAtv atv = getReaderViewActivity();
		
		initMenu();

		ViewFlipper contentLayout = (ViewFlipper)atv.findViewById(R.id.flipper_pdfView_content);
		atv.setContentViewFlipper(contentLayout);
		atv.setCurrentContentLayout(mCurrentPageView);
		atv.setNextContentLayout(mNextPageView);

		initViewComponents(mViewLayout);
		
		if(mCurrentPageView == null || mNextPageView == null) {
			ReaderLog.e(tag, "Unexpected null pointer.");
			isSuccess = false;
		} else {
			contentLayout.addView(mCurrentPageView);
			contentLayout.addView(mNextPageView);
			// Registered after the views are added, so the first callback measures the container
			// with its final content.
			mViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListenerForInit);
			mIsLayoutInitialized = true;
		}

		return isSuccess;
	}

	/**
	 * Caches the prompt bar widgets that setReadingPrompt and setReadingProgress write into; those
	 * widgets must exist before updatePromptBar is called.
	 */
	private void initViewComponents(View rootContainer)	{
		mReadingPrompt = (RelativeLayout) rootContainer.findViewById(R.id.reading_prompt_layout);

		mProgress = (TextView) rootContainer.findViewById(R.id.reading_progress);
		mBookName = (TextView) rootContainer.findViewById(R.id.book_name);
		mTime = (TextView) rootContainer.findViewById(R.id.time);
	}

	/**
	 * The buttons must be looked up before updateMainMenu, which sets their widths.
	 */
	private void initMenu() {	
		mMenuLayout = (RelativeLayout) getReaderViewActivity().findViewById(R.id.parent_tableLayout_pdfView_menu);

		mBtnZoomIn = (Button) findViewByIdAndSetClickListener(R.id.btn_pdfView_zoom_in);
		mBtnZoomOut = (Button) findViewByIdAndSetClickListener(R.id.btn_pdfView_zoom_out);
		mBtnGotoPage = (Button) findViewByIdAndSetClickListener(R.id.btn_pdfView_goto_page);
		mBtnCatalog = (Button) findViewByIdAndSetClickListener(R.id.btn_pdfView_catalog);
		mBtnBookMark = (Button) findViewByIdAndSetClickListener(R.id.btn_pdfView_bookmark);
		mBtnSearch = (Button) findViewByIdAndSetClickListener(R.id.btn_pdfView_search);
		mBtnSettings = (Button) findViewByIdAndSetClickListener(R.id.btn_pdfView_settings);

		initComponentsForTurningPageTips();
		updateMainMenu();
	}
	
	private void initComponentsForTurningPageTips() {
		final ReadingViewAtv atv = getReaderViewActivity();	
		mBtnTurnPageTips = (Button) atv.findViewById(R.id.btn_turn_page_tips);
		mTurnPageTipsAnimation = AnimationUtils.loadAnimation(atv, R.anim.reader_view_fixed_top_turn_page_tips);
		mTurnPageTipsAnimation.setAnimationListener(mTurnPageTipsListenter);
	}
	
	/**
	 * Returns null when the id is not in the layout. Otherwise the activity itself becomes the
	 * click listener.
	 */
	private View findViewByIdAndSetClickListener(int viewId) {
		View requestedView = getReaderViewActivity().findViewById(viewId);
		if (requestedView == null) {
			return null;
		}
		requestedView.setOnClickListener(getReaderViewActivity());
		return requestedView;
	}
	
	//Book status related
	public boolean isBookOpenedSuccessfully() {
		return mIsDocInitialized;
	}

	public boolean isLayoutReady() {
		return mIsLayoutInitialized;
	}
	
	//Search
	public void changeSearchShowingState() {
		showSearch(!isSearchShowing());
	}

	/**
	 * Always reports that no page was turned; paging is done through flipScreen.
	 */
	public boolean doNextPage() {
		return false;
	}
	
	public boolean doPrevPage() {
		return false;
	}
	
	public String getCurSelectedText() {
		return null;
	}
	
	/**
	 * Cached after the first lookup; openFile also fills it once the document is open.
	 */
	public String getFileTitle() {
		if(mFileTitle != null) {
			return mFileTitle;
		}
		mFileTitle = getTitleFromDocInfo();
		return mFileTitle;
	}
	
	/**
	 * Without a document the file name is used. With one, the document's own title is preferred
	 * and the file name is used when that title is null. The result is null only when both are
	 * unavailable.
	 */
	private String getTitleFromDocInfo() {
		String ret = null;
		if(mDoc == null && mFilePath != null) {
			ret = FileUtil.getFileNameByPath(mFilePath);
			
		} else {
			if(mDoc != null) {
				CommonDocInfo docInfo = new CommonDocInfo();
				mDoc.GetDocInfo(docInfo);
				ret = docInfo.title;
			}
			if(ret == null && mFilePath != null) {
				ret = FileUtil.getFileNameByPath(mFilePath);
			}
		}
		return ret;
	}

	public PageView getCurrentPageView() {
		return mCurrentPageView;
	}

	public PageView getNextPageView() {
		return mNextPageView;
	}
	
	/**
	 * Dereferences mDoc directly, so it may only be called after openFile has succeeded.
	 */
	public long getPageCount() {
		return mDoc.GetPageCount();
	}

	public PDFPageView getPageViewShowing() {
		return (mFirstContentLayoutVisible) ? mCurrentPageView : mNextPageView;
	}

	public RelativeLayout getReadingMenu() {
		return (isLayoutReady() ? mMenuLayout : null);
	}

	public RelativeLayout getSelectorMenu() {
		return null;
	}

	public boolean isOnClickZoomMenu(View view) {
		return (view != null && (view.getId() == R.id.btn_pdfView_zoom_in || view
				.getId() == R.id.btn_pdfView_zoom_out));
	}

	public boolean isSearchShowing() {
		return (mSearchingDelegate == null) ? false : mSearchingDelegate.isShowing();
	}

	/**
	 * Zooming acts on the showing view and copies its scale to the hidden one, so both views keep
	 * the same scale.
	 */
	public void onClick(View v) {
		PageView currentViewShowing = mFirstContentLayoutVisible ? mCurrentPageView : mNextPageView;
		PageView otherView = mFirstContentLayoutVisible ? mNextPageView : mCurrentPageView;
		switch (v.getId()) {
		case R.id.btn_pdfView_zoom_in:
			currentViewShowing.onPageZoomIn();
			otherView.setScale(currentViewShowing.getScale());
			currentViewShowing.invalidate();
			break;
		case R.id.btn_pdfView_zoom_out:
			currentViewShowing.onPageZoomOut();
			otherView.setScale(currentViewShowing.getScale());
			currentViewShowing.invalidate();
			break;
		case R.id.btn_pdfView_search:
			changeSearchShowingState();
			break;
		case R.id.btn_pdfView_goto_page:
			onGotoPage();
			break;
		case R.id.btn_pdfView_catalog:
			catalogActivity();
			break;
		case R.id.btn_pdfView_bookmark:
			bookmarkActivity();
			break;
		case R.id.btn_pdfView_settings:
			onSettings();
			break;
		default:
			break;
		}
	}
	
	private void onSettings() {
		SettingsInfo.getInstance().mLastStateGotoSet = 2;
        final Intent settingsIntent = new Intent(getReaderViewActivity(), ReaderSettingsActivity.class);
        // Tells the settings screen which document type is being read.
        settingsIntent.putExtra("FileExtName", "pdf");
        getReaderViewActivity().startActivityForResult(settingsIntent, ActivityCode.REQUESTCODE_SETTINGSATV);
	}		

	/**
	 * Only the goto dialog needs to be told of the new configuration; the menu widths are
	 * recomputed for the new screen width.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if(mIsGotoPageDlgShowing && mGotoView != null) {
			mGotoView.onConfigurationChanged(newConfig);
		}
		updateMainMenu();
	}

	/**
	 * Only a document opened through the voucher path is closed here.
	 */
	public void onDestroy() {
		if(mDoc != null && mDRMAssistant != null && mDRMAssistant.isDRMProtected()) {
			KernelCalls.closePDFDoc(mDRMAssistant);
		}
	}

	/**
	 * Finishes a pending operation on the showing view by clearing it and redrawing the current
	 * page. It always returns true.
	 */
	public boolean onMotionUp(MotionEvent motionEvent, SelectionCallback delegate) {
		final PageView contentView = getPageViewShowing();
		if(contentView != null && contentView.isPendingState()) {
			contentView.clearPendingState();
			contentView.drawCurPage(true, true, false);
		}
		return true;
	}

	/**
	 * While search is visible the result display is refreshed instead of the plain page.
	 */
	public void refreshView() {
		if(mSearchingDelegate != null && mSearchingDelegate.isShowing()) {
			mSearchingDelegate.refreshResultShowing();
		} else {
			getPageViewShowing().drawCurPage(false, true, true);
		}
	}

	/**
	 * Fetches the record for the activity's file path, stores it on the activity and loads it; a
	 * failed load marks the file as new. When a document is already open, a stored page past the
	 * end is reset. For example, page 120 in an 80-page document becomes page 1.
	 */
	private HistoryRecord initHistoryRecord() {
		ReadingViewAtv readerViewActivity = getReaderViewActivity();
		HistoryRecord hisRec = ReaderDataEntry.getInstance().getHistoryRecordMgr()
				.getHistoryRecord(readerViewActivity.getFilePath());
		readerViewActivity.setHistoryRecord(hisRec);
		HistoryRecord atvHisRec = readerViewActivity.getHistoryRecord();

		mIsNewFile = !(atvHisRec.loadHistoryRecord());
		if (!mIsNewFile && mDoc != null) {
			if (atvHisRec.curPageNum > mDoc.GetPageCount()) {
				atvHisRec.curPageNum = 1;
			}
		}
		return atvHisRec;
	}

	/**
	 * Copies the showing view's page, scale, zoom type, offsets and content-box flag into the
	 * activity's record. The record is written out only when saveToFile is true. Without a record
	 * nothing happens.
	 */
	public void saveHistory(boolean saveToFile) {
		ReadingViewAtv atv = getReaderViewActivity();
		HistoryRecord historyRecord = atv.getHistoryRecord();
		if(historyRecord != null) {
			PageView viewShowing = getPageViewShowing();
			historyRecord.setOrientation(atv.isLandscapeOriented());
			historyRecord.title = mFileTitle;
			historyRecord.curPageNum = viewShowing.getCurPageNo();
			historyRecord.pageCount = viewShowing.getPageCount();
			historyRecord.fixedScale = viewShowing.getScale();
			historyRecord.zoomType = viewShowing.getZoomType();
			historyRecord.offsetX = viewShowing.getOffsetX();
			historyRecord.offsetY = viewShowing.getOffsetY();
			historyRecord.isContentBox = viewShowing.getContentBox();
			if(saveToFile) {
				historyRecord.saveHistoryRecord();
			}
		}
	}

	/**
	 * Splits the screen width across three buttons in the first row and four in the second,
	 * leaving one pixel per gap, with the last button taking the remainder. At 720 px the first
	 * row gets (720-3+1)/3 = 239 for each zoom button and 720-2*240 = 240 for search. The second
	 * row gets (720-4+1)/4 = 179, and settings gets 720-3*180 = 180.
	 */
	private void updateMainMenu() {
		// get screen dimensions
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getReaderViewActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		final int mainMenuTotalWidth = displayMetrics.widthPixels;
		int firstRowMenuWidth = (mainMenuTotalWidth - MENU_FIRST_ROW_NUM + 1) / MENU_FIRST_ROW_NUM;
		int secondRowMenuWidth = (mainMenuTotalWidth - MENU_SECOND_ROW_NUM + 1) / MENU_SECOND_ROW_NUM;

		if (firstRowMenuWidth > 0 && secondRowMenuWidth > 0) {
			mBtnZoomIn.setWidth(firstRowMenuWidth);
			mBtnZoomOut.setWidth(firstRowMenuWidth);
			mBtnSearch.setWidth(mainMenuTotalWidth - 2 * (firstRowMenuWidth + 1));

			mBtnGotoPage.setWidth(secondRowMenuWidth);
			mBtnCatalog.setWidth(secondRowMenuWidth);
			mBtnBookMark.setWidth(secondRowMenuWidth);
			mBtnSettings.setWidth(mainMenuTotalWidth -3 * ( secondRowMenuWidth + 1));
		}
	}

    /**
     * No-op for fixed-layout pages.
     */
    public void setBlankLineStrategy() {		
	}

    //don't support these APIs
	public void setFontSize(double fontSize) {		
	}

	public void setFontSize() {		
	}

	public void setLineGap() {		
	}

	public void setParaSpacing() {		
	}

	/**
	 * Single entry point used by changeSearchShowingState to open or close the search bar.
	 */
	public void showSearch(boolean toShow) {
		if(toShow) {
			showSearch();
		} else {
			hideSearch();
		}
	}

	// Now only change the text!
	public RelativeLayout updatePromptBar() {
		// Returns null until initLayout has succeeded, because the prompt widgets do not exist
		// before that.
		return (!isLayoutReady()) ? null : setReadingPrompt();
	}

	/**
	 * Fills progress, the current time as HH:mm and the shortened title, then returns the bar for
	 * the caller to show.
	 */
	private RelativeLayout setReadingPrompt() {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();

        mProgress.setText(getReadingProgress());
        mTime.setText(df.format(calendar.getTime()));

        String title = getFileTitle();
        if (title != null) {
            mBookName.setText(getZippedNameForShowing(title));
        }
        return mReadingPrompt;
	}

	/**
	 * Gives "0/0" for an empty or invalid count and "12/300" style text below 10000 pages. At
	 * 10000 pages or more only the current page number is shown.
	 */
	private String getReadingProgress() {
		long pageCount = getPageCount();
		if(pageCount <= 0) {
			return "0/0";
		} else if(pageCount < 10000L) {
			return String.valueOf(new StringBuilder(String.valueOf(getPageViewShowing().getCurPageNo())).append("/").append(String.valueOf(pageCount)));					
		} else {
			return String.valueOf(getPageViewShowing().getCurPageNo());
		}
	}

	public void updateTheme() {
		// Don't support now.
	}

	/**
	 * A document counts as protected when a voucher file exists at the given path; a null path
	 * means unprotected.
	 */
	private boolean isDRMProtected(String voucherPath) {
		if(voucherPath == null) {
			return false;
		}
		File f = new File(voucherPath);
		return f.exists();
	}
	
	/**
	 * Initializes the PDF library once per process, from the reader root directory, then tries a
	 * voucher-based open when a voucher file exists. Otherwise, or when that open yields no
	 * PDFDocWrapper, it opens the file directly and registers fonts. Each failure leaves a code in
	 * mErrorCode, and a success sets mDoc, the title and mIsDocInitialized.
	 */
	protected boolean openFile() {
		boolean ret = false;
		
		PDFInitializer initializer = PDFInitializer.getInstance();
		if(!initializer.isInitialized()) {
			String dirOfRes = ReaderDataEntry.getInstance().getApabiReaderRoot();
			if(dirOfRes == null) {
				return ret;
			} else { 
				if(!FileUtil.isDirectoryExist(dirOfRes)) {
					mErrorCode = ERROR_UNEXPECTED;
					return ret;
				}
			}
			if(!initializer.init(dirOfRes, JusCenter.getWorkingDir())) {
				mErrorCode = ERROR_API_INIT_FAILED;
				return ret;
			}
		}
		
		String voucherPath = JusCenter.getVoucherPathByContentPath(mFilePath);
		ReaderLog.i(tag, "getVoucherPathByContentPath");
		ReaderLog.t(tag, "voucherPath = ", voucherPath);
		
		if(isDRMProtected(voucherPath)) {
			// A device id is made available before the protected open.
			String deviceId = ReaderDataEntry.getInstance().getDeviceId();
			if(deviceId == null) {
				ReaderDataEntry.getInstance().setDeviceId(getContext());
			}
			mDRMAssistant = KernelCalls.openPDFDoc(mFilePath, voucherPath);

			// When the protected open returns some other wrapper type, control falls through to
			// the plain open below.
			if (mDRMAssistant.docWrapper instanceof PDFDocWrapper) {
				mDoc = (PDFDocWrapper) mDRMAssistant.docWrapper;
				//Set pdf document related settings from configure files
				setPDFSettingsInfo();
				mFileTitle = getTitleFromDocInfo();
				ReaderDataEntry.getInstance().setFileStatus(mFilePath, getContext(), true);
				
				mIsDocInitialized = true;
				return true;
			}
		}

		// Not protected, or the protected open did not yield a PDF document
		if(!initializer.open(mFilePath)) {
			mErrorCode = ERROR_API_OPEN_FAILED;
		} else {
			mDoc = initializer.getDoc();
			if(mDoc == null) {
				mErrorCode = ERROR_UNEXPECTED;
			} else {
				// Font registration is done only on the plain-open path, and its failure fails the
				// whole open.
				PDFFontRegister fontRegister = new PDFFontRegister();
				if(!fontRegister.initialize(getReaderViewActivity())) {
					mErrorCode = ERROR_FRONT_REGISTER_FAILED;
				} else {
					//Set pdf document related settings from configure files
					setPDFSettingsInfo();
					mFileTitle = getTitleFromDocInfo();
					ReaderDataEntry.getInstance().setFileStatus(mFilePath, getContext(), true);
					
					mIsDocInitialized = true;
					ret = true;
				}
			}
		}
		return ret;
	}

	private Context getContext() {
		return getReaderViewActivity();
	}

	/**
	 * Does nothing without a document or a showing view. The delegate is re-initialized on every
	 * show with the current showing view, because flips change which view is on screen.
	 */
	private void showSearch() {
		ReadingViewAtv atv = getReaderViewActivity();
		PDFDocWrapper doc = mDoc;
		if(doc == null) {
			return;
		}
		PDFPageView viewShowing = getPageViewShowing();
		if(viewShowing == null) {
			return;
		}
		
		if(mSearchingDelegate == null) {
			mSearchingDelegate = new BookContentFixedSearchDelegate();
			PDFDocInstanceCreator pageTextSearcher = new PDFDocInstanceCreator(doc); 
			mSearchingDelegate.setPageTextSearcher(pageTextSearcher);
		}
		mSearchingDelegate.init(atv, viewShowing, true,
				R.id.common_relative_layout_search,
				R.id.sub_btn_common_search, R.id.sub_btn_common_previous,
				R.id.sub_btn_common_next, R.id.common_search_content);
		mSearchingDelegate.show(true);
		mSearchingDelegate.getLayout().startAnimation(atv.getAnimationLoader().getUpInAnimation(atv));
	}

	/**
	 * Starts the slide-out animation before closing the delegate; it does nothing if search was
	 * never opened.
	 */
	private void hideSearch() {
		ReadingViewAtv atv = getReaderViewActivity();
		if (mSearchingDelegate != null) {
			mSearchingDelegate.getLayout().startAnimation(atv.getAnimationLoader().getDownOutAnimation(atv));
			mSearchingDelegate.close();
		}
	}

	/**
	 * The hidden view is prepared from the showing one and flipped. Only on success does it become
	 * the showing view. A page change also refreshes the progress text and shows the turn-page
	 * tip.
	 */
	public boolean flipScreen(int orientation, boolean isJumpWhenSideReached) {
		PDFPageView srcView = null;
		PDFPageView dstView = null;
		if (mFirstContentLayoutVisible) {
			srcView = mCurrentPageView;
			dstView = mNextPageView;
		} else {
			srcView = mNextPageView;
			dstView = mCurrentPageView;
		}

		ResultInfoForShowTargetScreen result = new ResultInfoForShowTargetScreen();
		showTargetScreen(srcView, dstView, orientation, isJumpWhenSideReached, result);
		if(result.isSuccess) {
			mFirstContentLayoutVisible = !mFirstContentLayoutVisible;
		}
		if(result.isPageChanged) {
			//refresh prompt bar
			setReadingProgress();
			//show turn-page tips
			showTurnPageTips();
		}
		return result.isSuccess;
	}

	private void setReadingProgress() {
		mProgress.setText(getReadingProgress());
	}
	
	/**
	 * Makes the tip visible and starts the animation; the animation listener hides it again when
	 * it ends.
	 */
	private void showTurnPageTips() {
		mBtnTurnPageTips.setVisibility(View.VISIBLE);
		mBtnTurnPageTips.startAnimation(mTurnPageTipsAnimation);
		mBtnTurnPageTips.setText(getReadingProgress());
	}
	
	/**
	 * Out-parameter holder that lets showTargetScreen report both whether the flip succeeded and
	 * whether the page number changed.
	 */
	static class ResultInfoForShowTargetScreen {
		boolean isPageChanged = false;
		boolean isSuccess = false;
		
		ResultInfoForShowTargetScreen() {
			
		}
		
		ResultInfoForShowTargetScreen(boolean isPageChanged, boolean isSuccess) {
			this.isPageChanged = isPageChanged;
			this.isSuccess = isSuccess;
		}
	}
	
	/**
	 * Copies zoom, scale, content box, offsets and page number from srcView to dstView, then flips
	 * dstView. oldPageNo is read after the copy, so it is the source page. For example, if the
	 * source is on page 5 and the flip lands on 6, isPageChanged is true; a flip that only scrolls
	 * within page 5 leaves it false.
	 */
	private boolean showTargetScreen(PageView srcView, PDFPageView dstView,
			int pageOrientation, boolean isJumpWhenSideReached, ResultInfoForShowTargetScreen resultInfo) {
		int zoomType = srcView.getZoomType();
		float scale = srcView.getScale();
		boolean isContentBox = srcView.getContentBox();
		
		dstView.setZoomType(zoomType);
		dstView.setScale(scale);
		dstView.setContentBox(isContentBox);

		dstView.setOffsetX(srcView.getOffsetX());
		dstView.setOffsetY(srcView.getOffsetY());
		
		dstView.setCurPageNo(srcView.getCurPageNo());
		long oldPageNo = dstView.getCurPageNo();
		
		resultInfo.isSuccess = dstView.flipScreen(pageOrientation, isJumpWhenSideReached);
		resultInfo.isPageChanged = (dstView.getCurPageNo() != oldPageNo);
		return resultInfo.isPageChanged;
	}
	
	/**
	 * Shows a short toast instead of opening the catalog when the document has no outline.
	 */
	private void catalogActivity() {
		Intent intent = new Intent();
		intent.setClass(getReaderViewActivity(), CatalogActivity.class);
		Bundle data = new Bundle();
		boolean result = createCatalogInfo(data);
		if(!result) {
			ReaderLog.e("DebugInfo", "Failed to create catalog info.");
			Toast.makeText(getReaderViewActivity(), R.string.catalog_no_catalog, Toast.LENGTH_SHORT).show();
			return;
		}
		intent.putExtras(data);
		getReaderViewActivity().startActivityForResult(intent, ActivityCode.REQUESTCODE_CATALOGATV);
	}

	/**
	 * An outline handle of 0 means no outline. Otherwise the handle, boxed as a Long, and the
	 * current page are passed to the catalog screen.
	 */
	private boolean createCatalogInfo(Bundle catalogInfo) {
		boolean result = false;
		if(mDoc != null) {
			long outLine = mDoc.GetOutline();
			if(outLine != 0) {
				catalogInfo.putSerializable("OutLine", outLine);
				catalogInfo.putLong("CurIndex", getPageViewShowing().getCurPageNo());		
				result = true;
			}
		}
		return result;
	}

	/**
	 * Reuses stored book info when available, otherwise creates one titled with mFileTitle. The
	 * recent list is loaded, updated and saved in that order, so the entry is merged into the
	 * persisted data.
	 */
	private void addToRecentReadings()
	{
		BookInfo book = null;
		BookInfoMgr bookInfoMgr = ReaderDataEntry.getInstance().getBookInfoMgr();
		if (bookInfoMgr != null)
		{
			book = bookInfoMgr.getBookInfo(mFilePath);
		}

		if (book == null)
		{
			book = new BookInfo(mFilePath);
			book.setTitle(mFileTitle);
		}
		
		RecentReadingMgr recentReadingMgr = ReaderDataEntry.getInstance().getRecentReadingMgr();
		if(recentReadingMgr != null) {
			recentReadingMgr.loadRecentReadingData();
			recentReadingMgr.addRecentReading(book);
			recentReadingMgr.saveRecentReadingData();
		}
	}

	/**
	 * Creates the zoom operator on first request and returns the same instance afterwards.
	 */
	public PageViewZoomOperator createZoomOperator() {
		if(mZoomOperator == null) {
			mZoomOperator = new FixedPageZoomOperator(this);
			return mZoomOperator;
		} else {
			return mZoomOperator;	
		}
	}

    /**
     * The base handler runs first; the result is then dispatched by request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {     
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
	 * Opens the bookmarks screen only when the bookmark data could be built; otherwise the click
	 * does nothing.
	 */
	private void bookmarkActivity() {
		Intent intent = new Intent();
		intent.setClass(getReaderViewActivity(), BookmarksActivity.class);
		Bundle data = new Bundle();
		if(createBookMarkInfo(data)) {
			intent.putExtras(data);
			getReaderViewActivity().startActivityForResult(intent, ActivityCode.REQUESTCODE_BOOKMARKATV);
		}
	}

	/**
	 * Needs a file path, a cache root and a showing view. The new record is labelled with the
	 * outline title for the current page.
	 */
	private boolean createBookMarkInfo(Bundle bookmarkInfo) {
		boolean result = false;
		ReadingViewAtv atv = getReaderViewActivity();
		if(bookmarkInfo != null && atv.getFilePath() != null
				&& ReaderDataEntry.getInstance().getApabiReaderCacheRoot() != null) {
			PageView viewShowing = getPageViewShowing();
			if(viewShowing != null) {
				bookmarkInfo.putString("Path", atv.getFilePath());
				bookmarkInfo.putString("BookName", getFileTitle());
				bookmarkInfo.putString("CacheDir", ReaderDataEntry.getInstance().getApabiReaderCacheRoot());
				int curPage = viewShowing.getCurPageNo();
				String title = PDFBookmarkTitleGetter.getTitle(mDoc, curPage, false);
				PDFBookmarkRecord record = new PDFBookmarkRecord(curPage, title);
				record.setNowAsCreationTime();
				if(record != null) {
					bookmarkInfo.putSerializable("BookmarkRecord", record);
					result = true;
				}
			}
		}
		return result;
	}

    /**
     * A selected bookmark jumps to its page; every other result code redraws the current page.
     */
    private void processBookmarkAtvFinished(int resultCode, Intent data) {
    	PageView viewShowing = getPageViewShowing();
    	if(viewShowing == null) {
    		return;
    	}
        switch (resultCode)	{
		// When bookmark activity is finished, will restore bookmark data at
		// here
		case ActivityCode.RESULTCODE_BOOKMARKATVSELECTED:
			PDFBookmarkRecord bookmarkRec = (PDFBookmarkRecord)data.getSerializableExtra("BookmarkRecord");
			if (bookmarkRec != null)	{
				viewShowing.gotoPage(bookmarkRec.getPageNo());
			}else{
			    ReaderLog.e(tag, "return data for bookmark activity is not set properly!");
		    }
			break;
		default:
			viewShowing.drawCurPage(true, true, false);
			break;
		}
    }
        
    /**
     * A catalog selection jumps to the destination index when the extra is a GotoDestination.
     * Other result codes redraw the current page.
     */
    private void processCatalogAtvFinished(int resultCode, Intent data) {
    	PageView viewShowing = getPageViewShowing();
    	if(viewShowing == null) {
    		return;
    	}
    	switch (resultCode) {
		case ActivityCode.RESULTCODE_CATALOG_OPEN:
			if(data == null) {
				return;
			}
			Serializable obj = data.getSerializableExtra("GotoDest");
			if(obj instanceof GotoDestination) {
				GotoDestination dest = (GotoDestination)obj;
				viewShowing.gotoPage(dest.getIndex());
			} 
	    	break;
		default:
			viewShowing.drawCurPage(true, true, false);
			break;
		}
    }
    
    /**
     * Picks zoom type 1 only when the new size is landscape and the landscape setting equals 1;
     * every other case gets 2. For example, 1280x800 with the setting at 1 gives 1, and 800x1280
     * gives 2. The type is stored in the history record and applied to both views before they are
     * resized.
     */
    private void updatePageViewsSize(int newPageViewWidth, int newPageViewHeight) {
		boolean bChangedToLandscape = (newPageViewWidth > newPageViewHeight);
		int pageViewZoomType = bChangedToLandscape
				&& (SettingsInfo.getInstance().mCommon
						.getZoomTypeForLandscapeView() == 1) ? 1
				: 2;

		HistoryRecord hisRecord = getReaderViewActivity().getHistoryRecord();
		if (hisRecord != null) {
			hisRecord.zoomType = pageViewZoomType;
		}

		mCurrentPageView.setZoomType(pageViewZoomType);
		mNextPageView.setZoomType(pageViewZoomType);

		updatePageViewSize(newPageViewWidth, newPageViewHeight, true, true);
		getPageViewShowing().drawCurPage(false, true, true);
	}
	
	/**
	 * When forcibly is true the size check is skipped and the new box is always applied and drawn.
	 */
	private void updatePageViewSize(int newPageViewWidth, int newPageViewHeight, boolean forcibly, boolean enableUpdateDocView) {
		if (forcibly || !isEqualSize(newPageViewWidth, newPageViewHeight)) {
			setPageViewBox(newPageViewWidth, newPageViewHeight);
			renderPageViewShowing(true);
		}
	}
	
	/**
	 * Both views share mDoc and start with the same size. Each gets its own memory holder sized at
	 * twice the pixel count, for example 720*1280*2 = 1843200 for a 720x1280 view.
	 */
	protected void createPageViews(int initialWidth, int initialHeight)	{
		if (mDoc == null) {
			return;
		}

		int pageCount = mDoc.GetPageCount();
		ReadingViewAtv readerViewActivity = getReaderViewActivity();
		
		CustomViewConfig readingViewConfig = new CustomViewConfig() {
			public int getZoomTypeForLandscape() {
				return SettingsInfo.getInstance().mCommon.getZoomTypeForLandscapeView();
			}
		};

		mCurrentPageView = new PDFPageView(readerViewActivity, mDoc, pageCount, initialWidth, initialHeight, readingViewConfig);
		mNextPageView = new PDFPageView(readerViewActivity, mDoc, pageCount, initialWidth, initialHeight, readingViewConfig);
		
		int memSize = (initialWidth * initialHeight) << 1;
		mCurrentPageView.setMemHolder(new SolidViewMemHolder(memSize));
		mNextPageView.setMemHolder(new SolidViewMemHolder(memSize));
		
		// The first view starts as the visible one, which is why initViewPageParams configures
		// only mCurrentPageView.
		mFirstContentLayoutVisible = true;
	}

	/**
	 * A new file gets a zoom type based on orientation and the landscape setting; a known file has
	 * its saved state restored. Only the first view is set, because flipScreen copies state to the
	 * other before using it.
	 */
	private void initViewPageParams() {

		// Init page view settings here
		if (mIsNewFile) {
			// init zoom mode
			int pageViewZoomType = getReaderViewActivity().isLandscapeOriented()
					&& (SettingsInfo.getInstance().mCommon.getZoomTypeForLandscapeView() == 1)?
							1 : 2;
			mCurrentPageView.setZoomType(pageViewZoomType, false);
		} else {
			loadHistoryToView(mCurrentPageView);
		}
	}
	
	/**
	 * Only the first view's box is compared, which is enough because setPageViewBox always sets
	 * both boxes together.
	 */
	private boolean isEqualSize(int sourceWidth, int sourceHeight) {
		return mCurrentPageView.getViewBox().equals(new Size(sourceWidth, sourceHeight));
	}
	
	private void setPageViewBox(int newPageViewWidth, int newPageViewHeight) {
		mCurrentPageView.setViewBox(newPageViewWidth, newPageViewHeight);
		mNextPageView.setViewBox(newPageViewWidth, newPageViewHeight);
	}
	
	private void renderPageViewShowing(boolean bEnableUpdateDocView) {
		PDFPageView curPageView = getPageViewShowing();
		curPageView.drawCurPage(true, bEnableUpdateDocView, true);
	}
	
	/**
	 * Restores the saved page. Offsets and scale are restored only when the saved orientation is
	 * valid and matches the current one. Otherwise the page is drawn first and the zoom type is
	 * set through the correcting call.
	 */
	private void loadHistoryToView(PDFPageView pageView) {
		final ReadingViewAtv readerViewActivity = getReaderViewActivity();
		HistoryRecord atvHisRec = readerViewActivity.getHistoryRecord();
		if (atvHisRec != null) {
			pageView.setCurPageNo((int) atvHisRec.curPageNum);
			if (atvHisRec.isOrientationValid()
					&& atvHisRec.isLandscapeOrientation() == readerViewActivity.isLandscapeOriented()) {
				pageView.setOffsetX(atvHisRec.offsetX);
				pageView.setOffsetY(atvHisRec.offsetY);
				pageView.setScale(atvHisRec.fixedScale);
				pageView.setZoomType(4);
			} else {
				pageView.drawCurPage(false,false,false);
				pageView.setZoomTypeWichCorrection(4, null);
			}
		}
	}
	
	/**
	 * On the normal path the views already exist from onBackgroundRunning; they are reconfigured
	 * and redrawn only when the measured size differs. Otherwise they are created at this size.
	 */
	private void createOrInitPageViews(int initialWidth, int initialHeight) {
		if (mCurrentPageView != null && mNextPageView != null) {
			if(!isEqualSize(initialWidth, initialHeight)) {
				initViewPageParams();
				setPageViewBox(initialWidth, initialHeight);
				
				renderPageViewShowing(true);
			}
		} else {
			createPageViews(initialWidth, initialHeight);
			
			initViewPageParams();
			renderPageViewShowing(true);
		}
	}
	
	/**
	 * Reuses an existing dialog object or creates one. The caller gives it the page count, chapter
	 * titles and a gotoPage callback bound to the view showing at that moment.
	 */
	private void onGotoPage() {
		if (mGotoView == null) {
			mGotoView = new GotoView();
		}
		GotoViewCaller caller = new GotoViewCaller() {
			
			public LayoutInflater getLayoutInflater() {
				return getReaderViewActivity().getLayoutInflater();
			}
			
			public Context getContext() {
				return getReaderViewActivity();
			}
			
			public int getPageCount() {
				return (int)PDFReadingViewHandler.this.getPageCount();
			}
			
			// Clears the showing flag and drops the dialog object, so the next request creates a
			// fresh one.
			public void gotoPage(int pageNo) {
				mIsGotoPageDlgShowing = false;
                getPageViewShowing().gotoPage(pageNo);
                mGotoView = null;
			}

			public String getTitleForPageNo(int pageNo) {
				return getChapter(pageNo);
			}
    	};
    	mGotoView.show(caller, getPageViewShowing().getCurPageNo());
    	mIsGotoPageDlgShowing = true;
	}
	
	/**
	 * Returns an empty string instead of null when the page has no outline title.
	 */
	private String getChapter(int curPage) {
		  String chapter = null;
		  chapter = PDFBookmarkTitleGetter.getTitle(mDoc, curPage, false);
		  if (chapter == null) {
		  chapter = "";
		  }
		return chapter;
	}
	
	/**
	 * Lets the showing view correct its zoom type first. Touch moves the page for every zoom type
	 * except 2, and never when no view is showing.
	 */
	public boolean shouldMovePageOnTouch() {
		boolean ret = false;
		PageView viewShowing = getPageViewShowing();
		if(viewShowing == null) {
			return ret;
		}
		viewShowing.correctZoomType(null);
		
		if(viewShowing.getZoomType() != 2) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Reports the operation as unsupported when no view is showing.
	 */
	public MovableState checkMovable(int preX, int preY) {
		PageView viewShowing = getPageViewShowing();
		if(viewShowing == null) {
			return MovableState.E_UNSUPPORTEDOPERATION;
		}
		return viewShowing.checkMovable(preX, preY);
	}
	
	public boolean movePage(int x, int y) {
		PageView viewShowing = getPageViewShowing();
		if(viewShowing == null) {
			return false;
		}
		return viewShowing.movePage(x, y);
	}

	public boolean haveUnfinishedOperation() {
		PageView viewShowing = getPageViewShowing();
		if(viewShowing == null) {
			return false;
		}
		return viewShowing.isPendingState();
	}
	
	public boolean isTextSelectionSupported() {
		return false;
	}
	
	/**
	 * A size that starts at 0x0 until the first layout measurement fills it.
	 */
	private static class PageViewBox extends Size {
		public PageViewBox() {
			width = 0;
			height = 0;
		}
	}
	
	//Settings
    private void initializeSettingsInfo() {
        // The configured default font is applied before the first draw at the measured size.
        setPDFSettingsInfo();
        // A book with history keeps the offsets loadHistoryToView set; a new one is fitted.
        getPageViewShowing().drawCurPage(!mIsNewFile, true, true);
    }
	
    /**
     * Acts only when the settings screen reports changes. The font is reapplied only for
     * PDF-specific changes, and the view is refreshed for any change.
     */
    public void processSettingsFinished(int resultCode, Intent data) {
        if (SettingsInfo.getInstance().mHasChanges) {
            // handle specific settings changes
            if (SettingsInfo.getInstance().getPDFSettings().mHasChanges) {
                setPDFSettingsInfo();
                // the page drawn with the old font is drawn again
                getPageViewShowing().OnFontChanged();
            }
            
            refreshView();
        }
    }
    
    /**
     * The default font is currently the only PDF-specific setting applied.
     */
    public void setPDFSettingsInfo() {
    	setDefaultFont();
    }
    
	/**
	 * Does nothing when no font path is configured. Otherwise it registers the font file's name
	 * for both charsets. If the name is empty or either call fails, both charsets fall back to the
	 * built-in default names. Because of short-circuiting, a failure on the first charset skips
	 * the second attempt.
	 */
	private void setDefaultFont() {
		
    	String registerPath = SettingsInfo.getInstance().getPDFSettings().getCurFontFullPath();
        if (registerPath == null || registerPath.length() == 0)	{
        	return;
        }
    	
    	String registerName = FileUtil.getFileNameByPath(registerPath);
	    
    	// 0: ANSI charset, 134: GB2312 charset
    	if (registerName == null || registerName.length() == 0 ||
    			!mDoc.SetDefaultFontFaceName(registerName, 0) ||
	    		!mDoc.SetDefaultFontFaceName(registerName, 134)){
	        mDoc.SetDefaultFontFaceName("DefaultAnsiFontName", 0);
	        mDoc.SetDefaultFontFaceName("DefaultGBFontName", 134);
	    }
	}
}
