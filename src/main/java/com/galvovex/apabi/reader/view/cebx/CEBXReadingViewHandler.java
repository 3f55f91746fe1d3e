/*
 * Runs the reading of a CEBX document inside the reader activity. It opens the file through the
 * kernel wrappers, builds two page views, and sends page turns, menu clicks, touch selection,
 * search and annotation actions to them. initialize opens the document on the calling thread, then
 * OpenCEBXFileTask finishes the heavier setup in the background and, on success, builds menus and
 * layout listeners on the UI thread. The history record's outputType (1 for fixed pages, 2 for
 * reflow) chooses the mode through isFixedType, and switchFlow rebuilds the whole layout when it
 * changes. The two views take turns as the visible one, tracked by mFirstContentLayoutVisible, and
 * onDestroy saves reading data and closes the document and kernel file.
 */
package com.galvovex.apabi.reader.view.cebx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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

import com.galvovex.apabi.apabiid.database.ApabiidDatabaseHelper;
import com.galvovex.apabi.apabiid.database.EditAnnoItem;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.apabiid.database.NotesDataItem;
import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.HistoryRecord;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.domain.doc.GotoDestination;
import com.galvovex.apabi.domain.doc.cebx.CEBXBookmarkRecord;
import com.galvovex.apabi.domain.doc.cebx.CEBXDocInfoParser;
import com.galvovex.apabi.domain.doc.cebx.CEBXDocInstanceCreator;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.doc.cebx.KernelCalls;
import com.galvovex.apabi.domain.doc.cebx.PageIndex2ChapterIndex;
import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.domain.readingdata.ProgressInfo;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;
import com.galvovex.apabi.domain.readingdata.spec.Converter;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.common.HitStatus;
import com.galvovex.apabi.reader.settings.ReaderSettingsActivity;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.CustomViewConfig;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReaderViewSelectorButtonMgr;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.ReadingViewHandler;
import com.galvovex.apabi.reader.view.SelectionCallback;
import com.galvovex.apabi.reader.view.annotation.AnnotationActivity;
import com.galvovex.apabi.reader.view.annotation.NoteActivity;
import com.galvovex.apabi.reader.view.apabiid.AccountAssistant;
import com.galvovex.apabi.reader.view.apabiid.cloudsync.ApabiidTaskCenter;
import com.galvovex.apabi.reader.view.apabiid.cloudsync.ClickCloudSyncTask;
import com.galvovex.apabi.reader.view.apabiid.cloudsync.CloseUploadCallback;
import com.galvovex.apabi.reader.view.apabiid.cloudsync.CloudSyncTask;
import com.galvovex.apabi.reader.view.apabiid.cloudsync.OpenBookCloudSyncTask;
import com.galvovex.apabi.reader.view.apabiid.cloudsync.PageHelper;
import com.galvovex.apabi.reader.view.apabiid.login.ApabiidLoginDialog;
import com.galvovex.apabi.reader.view.bookmark.BookmarksActivity;
import com.galvovex.apabi.reader.view.catalog.CatalogActivity;
import com.galvovex.apabi.reader.view.cebx.bookmark.BookmarkProcessor;
import com.galvovex.apabi.reader.view.cebx.readingdata.NotesUIMgr;
import com.galvovex.apabi.reader.view.cebx.readingdata.ReadingDataUIMgr;
import com.galvovex.apabi.reader.view.cebx.readingdata.TextSelector;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.SelectionUI;
import com.galvovex.apabi.reader.view.cebx.search.BookContentReflowSearchDelegate;
import com.galvovex.apabi.reader.view.common.MenuParam;
import com.galvovex.apabi.reader.view.gotopage.GotoView;
import com.galvovex.apabi.reader.view.gotopage.GotoViewCaller;
import com.galvovex.apabi.reader.view.memory.SolidViewMemHolder;
import com.galvovex.apabi.reader.view.readingdatacmndef.ReadingDataType;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.reader.view.search.BookContentFixedSearchDelegate;
import com.galvovex.apabi.reader.view.touchprocessing.FixedPageZoomOperator;
import com.galvovex.apabi.reader.view.touchprocessing.PageViewZoomOperator;
import com.galvovex.apabi.reader.view.touchprocessing.ReflowPageZoomOperator;
import com.galvovex.apabi.util.ClipboardUtil;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.MemoryAnalyzer;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.WirelessNetworkChecker;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXFileWrapper;
import com.galvovex.cebxkit.CEBXOutlineWrapper;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFixedPosition;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.commondef.CommonDocInfo;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Also acts as the PageHelper handed to the cloud sync tasks and the login dialog, through
 * getPageHelper, so those tasks can read the current position and jump to pages.
 */
public class CEBXReadingViewHandler extends ReadingViewHandler implements PageHelper {
	/**
	 * Selected text longer than this is cut to its first 100 characters before it is used as a
	 * search query. For example, a 250-character selection searches only characters 0 to 99.
	 */
	private static final int MAX_CHAR_FOR_SEARCH = 100;

	/**
	 * Button counts per menu row. updateSizeOfFixedMainMenu and updateSizeOfReflowMenu divide the
	 * screen width by them, so changing a value changes every button width in that row.
	 */
	private static final int FIXED_MENU_FIRST_ROW_NUM = 5;
	
	private static final int FIXED_MENU_SECOND_ROW_NUM = 5;

	private static final int REFLOW_MENU_FIRST_ROW_NUM = 5;

	private static final int REFLOW_MENU_SECOND_ROW_NUM = 5;

	/**
	 * Go-to-page dialog. onGotoPage creates it on demand, and it is set back to null once the user
	 * picks a page, so the next request builds a fresh one.
	 */
	private GotoView mGotoView = null;

	/**
	 * True while the go-to-page dialog is up, so onConfigurationChanged knows to forward rotation
	 * to it. Cleared when a page is chosen.
	 */
	private boolean mIsGotoPageDlgShowing = false;

	/**
	 * Kernel file handle. initCEBXKitWrapper creates it, KernelCalls.open opens the book with it,
	 * and onDestroy closes and destroys it.
	 */
	private CEBXFileWrapper mFileWrapper = null;

	/**
	 * Opened document. It stays null until doOpenDoc succeeds, either through the DRM assistant or
	 * directly through mFileWrapper. Most of the class dereferences it once the book is open.
	 */
	private CEBXDocWrapper mDocWrapper = null;

	/**
	 * Set once doOpenDoc succeeds. It makes openDoc return at once on later calls, so the second
	 * openDoc in initCEBXReaderData does not reopen the file.
	 */
	private boolean mOpenOK = false;

	/**
	 * Set only after KernelCalls.init succeeds, so the kernel is initialized at most once while
	 * later calls to initCEBXKitWrapper skip straight to true.
	 */
	private boolean mInitCEBXKit = false;

	/**
	 * Both searchers are created the first time search is shown in their mode and are kept for
	 * reuse afterwards.
	 */
	private BookContentFixedSearchDelegate mFixedSearcher = null;

	private BookContentReflowSearchDelegate mReflowSearcher = null;

	/**
	 * Tracks whether the reflow search panel is up. Unlike the fixed searcher, it is not asked for
	 * this; showReflowSubSearch and hideReflowSubSearch keep the flag.
	 */
	private boolean mIsReflowSearchShowing = false;

	/**
	 * Root layout inflated for the current mode. Both global layout listeners measure it to size
	 * the page views, and viewSwitch replaces it.
	 */
	private RelativeLayout mViewLayout = null;

	/**
	 * Kept so onDestroy can tell the open-book sync task that the book is being closed.
	 */
	OpenBookCloudSyncTask openBookTask = null;

	// ///////////////////member vars///////////////////////////
	public boolean mInitLayout = false;

	/**
	 * Page-to-chapter lookup, built from the outline on first use in getCatalog and then reused
	 * for every chapter title request.
	 */
	private PageIndex2ChapterIndex mPage2Chapter = null;

	/**
	 * Whether the document has a non-empty structure doc. When false, fixed views are forced, the
	 * history is corrected to fixed output, and the switch button is disabled.
	 */
	boolean mHasReflowInfo = true;

	/**
	 * Last line gap and paragraph spacing pushed to the structure doc. setLineGap and
	 * setParaSpacing compare them with the settings and only push values that changed.
	 */
	float mLineGap;

	float mParaSpacing;

	int mBlankLineStrategy;

	/**
	 * True when no saved history record could be loaded for this file. It picks the initial read
	 * mode and is passed, negated, to drawCurPage when views are first drawn.
	 */
	private boolean mIsNewFile = true;

	// ///////////////////definition of inner classes////////////////
	static class ResultInfoForShowTargetScreen {
		boolean isPageChanged = false; // whether the page changed after
										// showTargetScreen

		boolean isSuccess = false; // whether successfully executed

		ResultInfoForShowTargetScreen() {
		}

		/**
		 * Filled in by showTargetScreen and read by flipScreen: isSuccess decides whether the
		 * visible view swaps, and isPageChanged whether the top page indicator updates.
		 */
		ResultInfoForShowTargetScreen(boolean isPageChanged, boolean isSuccess) {
			this.isPageChanged = isPageChanged;
			this.isSuccess = isSuccess;
		}
	}

	/**
	 * Finishes opening a book off the UI thread while a progress dialog that cannot be cancelled
	 * is shown. onPostExecute either reports an error and finishes the activity with an error
	 * code, or records the book as recently read, builds the layout and starts cloud sync. If
	 * setDocOpenFailed is called before execute, the background work is skipped and the failure
	 * path still runs from onPostExecute on the UI thread.
	 */
	private class OpenCEBXFileTask extends AsyncTask<String, Void, Integer> {
		private ProgressDialog mProgress;

		/**
		 * Set by initialize when openDoc already failed, so doInBackground returns -1 without
		 * touching the document.
		 */
		private boolean mDocOpenFailed = false;

		public void setDocOpenFailed() {
			mDocOpenFailed = true;
		}

		/**
		 * Runs on the UI thread before the background work. The dialog is dismissed in
		 * onPostExecute on both the success and the failure path.
		 */
		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(getReaderViewActivity());
			mProgress.setIcon(android.R.drawable.ic_popup_sync);
			mProgress.setMessage(getReaderViewActivity().getString(R.string.prompt_open_book));
			mProgress.setCancelable(false);
			mProgress.show();
			super.onPreExecute();
		}

		/**
		 * Each step depends on the previous one: base resources, then kernel and history data,
		 * then page views sized to the activity's view, then stored data for the document. Any
		 * failed step yields -1; full success yields 0.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			Integer resultCode;

			if (mDocOpenFailed) {
				resultCode = -1;
			} else {
				// Reading data still being saved is waited for first, before the document's stored
				// data is loaded below.
				waitReadingDataSaving();
				ReadingViewAtv readerViewActivity = getReaderViewActivity();
				if (!readerViewActivity.initBaseResourceIfNec()) {
					resultCode = -1;
				} else if (!initCEBXReaderData()) {
					resultCode = -1;
				} else {
					int width = readerViewActivity.getViewWidth();
					int height = readerViewActivity.getViewHeight();
					initPageViews(mIsNewFile, readerViewActivity, width, height);
					// Loads stored data keyed by getMetaID. That needs mDocWrapper and
					// docSecurityType, both set by doOpenDoc, so it can only run after a
					// successful open.
					DataAccessor.getInstance().loadFromFile(mDocWrapper, getMetaID());

					resultCode = 0;
				}
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			mProgress.dismiss();

			BookInfo bookInfo = mBookInfo;
			// On failure the book is also removed from the recent-reading list, then the activity
			// finishes with an error code.
			if (result == -1) {
				Toast.makeText(getReaderViewActivity(), R.string.error_openfile, Toast.LENGTH_LONG).show();

				if (bookInfo != null) {
					ReaderDataEntry.getInstance().getRecentReadingMgr().delRecentReading(bookInfo.getFilePath());
				}
				setResultAndFinish();
			} else {
				if (bookInfo != null) {
					// update the recent book list after open the book
					// successfully
					ReaderDataEntry.getInstance().getRecentReadingMgr().loadRecentReadingData();
					ReaderDataEntry.getInstance().getRecentReadingMgr().addRecentReading(bookInfo);
					ReaderDataEntry.getInstance().getRecentReadingMgr().saveRecentReadingData();
				}

				// initLayout adds the page views created in doInBackground to the flipper, so it
				// must come after a successful background run.
				initLayout();
				openBookCloudSync();
			}
		}

		/**
		 * Error codes above 1000 set by doOpenDoc pass straight through as the activity result;
		 * anything else, including 0, becomes 2500. For example, mLastErrorCode 2720 gives result
		 * 2720, while 0 gives 2500.
		 */
		private void setResultAndFinish() {
			int resultCode;
			if (mLastErrorCode > 1000) {
				resultCode = mLastErrorCode;
			} else {
				resultCode = 2500;
			}

			ReadingViewAtv readerViewActivity = getReaderViewActivity();
			if (readerViewActivity != null) {
				readerViewActivity.setResult(resultCode);
				readerViewActivity.finish();
			}
		}
	}

	// ///////////////////member functions/////////////////////////////

	// ///////////////////life cycle handling functions/////////////////
	@Override
	public void initialize() {
		// The current spacing settings are cached here so later setLineGap and setParaSpacing
		// calls only push values that changed.
		mLineGap = SettingsInfo.getInstance().getCEBXLineSpace();
		mParaSpacing = SettingsInfo.getInstance().getCEBXParagraphSpace();

		//////////////////////////open storage/////////////////////////
		initCEBXKitWrapper();
		// A failed open still runs the task, flagged as failed, so the error toast and finishing
		// the activity happen in one place, its onPostExecute.
		if (!openDoc()) {
			OpenCEBXFileTask task = new OpenCEBXFileTask();
			task.setDocOpenFailed();
			task.execute();
		} else {
			// The history record must be loaded before initParentLayout, because the layout chosen
			// depends on outputType, which initHistoryRecord sets.
			initHistoryRecord();
			initParentLayout();
			OpenCEBXFileTask task = new OpenCEBXFileTask();
			task.execute();
		}
	}

	/**
	 * Does nothing and returns true once the kernel is initialized. Otherwise it needs base
	 * resources, the reader root directory and the working directory; each missing one logs an
	 * error or returns false without setting mInitCEBXKit, so a later call can try again with a
	 * new file wrapper.
	 */
	private boolean initCEBXKitWrapper() {
		boolean result = true;
		if (!mInitCEBXKit) {
			mFileWrapper = new CEBXFileWrapper();
			ReadingViewAtv readerViewActivity = getReaderViewActivity();
			if (!readerViewActivity.initBaseResourceIfNec()) {
				result = false;
			} else {
				String resDir = ReaderDataEntry.getInstance().getApabiReaderRoot();
				if (resDir == null) {
					ReaderLog.e("CEBXHandler", "res dir is null.");
					result = false;
				} else {
					String workingDir = JusCenter.getWorkingDir();
					if (workingDir == null) {
						ReaderLog.e("CEBXHandler", "work dir is null.");
						result = false;
					} else {
						if (KernelCalls.init(mFileWrapper, resDir, workingDir)) {
							mInitCEBXKit = true;
						}
						result = mInitCEBXKit;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Called from the background task. initCEBXKitWrapper and openDoc do nothing again if
	 * initialize already ran them. Only a new file gets its path and page count written to the
	 * history record, then the title, the corrections and the settings are applied to every file.
	 */
	private boolean initCEBXReaderData() {
		boolean result = false;
		initCEBXKitWrapper();
		if (mInitCEBXKit && openDoc()) {
			long pageCount = mDocWrapper.GetPageCount();

			ReadingViewAtv readerViewActivity = getReaderViewActivity();
			HistoryRecord historyRecord = readerViewActivity.getHistoryRecord();
			// Must be computed before correctHistoryRecord, which forces fixed output when there
			// is no reflow info.
			mHasReflowInfo = haveReflowInfo();
			if (mIsNewFile) {
				// setBasePageInfo
				historyRecord.path = readerViewActivity.getFilePath();
				historyRecord.pageCount = pageCount;
			}

			extractBookInfo(readerViewActivity.getFilePath());
			historyRecord.title = mFileTitle;

			correctHistoryRecord(pageCount);

			initializeSettingsInfo(mIsNewFile);

			result = true;
		}

		return result;
	}

	/**
	 * Attaches this file's history record to the activity. mIsNewFile is true when loading it
	 * fails, and updateOutputTypeOfHistory then picks the read mode from that.
	 */
	private HistoryRecord initHistoryRecord() {
		ReadingViewAtv readerViewActivity = getReaderViewActivity();
		HistoryRecord hisRec = ReaderDataEntry.getInstance().getHistoryRecordMgr().getHistoryRecord(readerViewActivity.getFilePath());
		readerViewActivity.setHistoryRecord(hisRec);
		HistoryRecord historyRecord = readerViewActivity.getHistoryRecord();
		mIsNewFile = !historyRecord.loadHistoryRecord(); // load history data
															// for this file
		updateOutputTypeOfHistory(mIsNewFile);
		return historyRecord;
	}

	/**
	 * Fixed views are used in fixed mode or when the book has no reflow info, otherwise reflow
	 * views, which also get page margins. Only the current view is drawn, and it is made the
	 * visible one.
	 */
	private void initPageViews(boolean isNewFile, ReadingViewAtv readerViewActivity, int width, int height) {
		boolean condition = isFixedType() || !mHasReflowInfo;

		if (condition) {
			mCurrentPageView = createFixedPageView(width, height);
			mNextPageView = createFixedPageView(width, height);
		} else {
			mCurrentPageView = createReflowPageView(width, height);
			mNextPageView = createReflowPageView(width, height);
			setMargin();
		}

		setOrientationAndRefresh(isNewFile, readerViewActivity, mCurrentPageView);
		mFirstContentLayoutVisible = true;
	}

	/**
	 * Draws the given view's current page. The first argument is the negation of isNewFile, so a
	 * file with a loaded history record passes true.
	 */
	private void setOrientationAndRefresh(boolean isNewFile, ReadingViewAtv readerViewActivity, PageView pageView) {
		int screenOrientation = SettingsInfo.getInstance().mCommon.getCommonScreenOrientation();
		if (SettingsInfo.SCREEN_ORIENTATION_STATE_LANDSCAPE == screenOrientation) {
			pageView.drawCurPage(!isNewFile, true, false);
		} else if (SettingsInfo.SCREEN_ORIENTATION_STATE_PORTRAIT == screenOrientation) {
			pageView.drawCurPage(!isNewFile, true, false);
		} else {
			if (readerViewActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				pageView.drawCurPage(!isNewFile, true, false);
			} else {
				pageView.drawCurPage(!isNewFile, true, false);
			}
		}
	}

	/**
	 * Both views get the same size so flipping between them does not change the page geometry.
	 */
	private void initParamsOfPageViews(int width, int height) {
		initParamsOfPageView(mCurrentPageView, width, height);
		initParamsOfPageView(mNextPageView, width, height);
	}

	private void initParamsOfPageView(PageView pageView, int width, int height) {
		pageView.setViewBox(width, height);
		setOrientationAndRefresh(false, getReaderViewActivity(), pageView);
	}

	/**
	 * Opens at most once. Exceptions thrown by doOpenDoc are printed and count as failure; in that
	 * case mOpenOK is not assigned here.
	 */
	private boolean openDoc() {
		boolean result;
		if (mOpenOK) {
			result = true;
		} else {
			try {
				result = doOpenDoc();
				mOpenOK = result;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	/**
	 * Only checks that a voucher path is given and that a file exists there; the voucher's content
	 * is not read.
	 */
	private boolean isDRMProtected(String voucherFilePath) {
		boolean result;
		if (voucherFilePath == null) {
			result = false;
		} else {
			File f = new File(voucherFilePath);
			result = f.exists();
		}
		return result;
	}

	/**
	 * Security type reported by the kernel, adjusted in doOpenDoc. getMetaID relies on it: type 2
	 * takes the meta ID from the content path, any other type takes docID from the document info.
	 */
	private int docSecurityType;

	/**
	 * Opens the file, then the document in one of three ways depending on the security type: DRM
	 * opening through a voucher, refusal, or a plain open through the file wrapper. On success it
	 * also creates the edit table keyed by meta ID and marks the file's status. Error codes it
	 * leaves in mLastErrorCode become the activity result if opening fails.
	 */
	private boolean doOpenDoc() {
		String filePath = getReaderViewActivity().getFilePath();
		mOpenOK = KernelCalls.open(mFileWrapper, filePath);
		boolean result;
		if (!mOpenOK) {
			result = false;
		} else {
			docSecurityType = KernelCalls.getDocSecurityType(mFileWrapper);

			String voucherPath = JusCenter.getVoucherPathByContentPath(filePath);
			// A document reported as type 0 that still has a voucher file next to it is treated as
			// type 2 and opened through the voucher.
			if (docSecurityType == 0 && isDRMProtected(voucherPath)) {
				docSecurityType = 2;
			}

			if (2 == docSecurityType) {
				if (isDRMProtected(voucherPath)) {
					// DRM protected CEBX book, attempt up to five times to get authorization
					boolean isOpenInner = false;
					int attempts = 0;
					// Up to five tries; the loop stops at the first try that gives a document. A
					// device id is set first when none is stored. mLastErrorCode is set on each
					// failed try.
					while (attempts < 5 && !isOpenInner) {
						attempts++;
						// set device id for once.
						String deviceId = ReaderDataEntry.getInstance().getDeviceId();
						if (deviceId == null) {
							ReaderDataEntry.getInstance().setDeviceId(getContext());
						}
						
						mDRMAssistant = KernelCalls.openDoc(filePath, voucherPath);
						if (mDRMAssistant.docWrapper instanceof CEBXDocWrapper) {
							mDocWrapper = (CEBXDocWrapper) mDRMAssistant.docWrapper;
						}
						if (mDocWrapper == null) {
							mLastErrorCode = 2711;
						}
						isOpenInner = mDocWrapper != null;
					}
				} else {
					mLastErrorCode = 2711;
				}
			} else if (1 == docSecurityType) {
				mLastErrorCode = 2720;
				return false;
			} else {
				// Any other type is stored as 0 and the document is opened directly through the
				// file wrapper.
				docSecurityType = 0;
				ReaderLog.t("CEBXHandler", "mFileWrapper.OpenDoc", "call");
				mDocWrapper = KernelCalls.openDoc(mFileWrapper);
				ReaderLog.t("CEBXHandler", "mFileWrapper.OpenDoc", "return");
			}

			// A null document clears mOpenOK so later openDoc calls try to open again.
			if (mDocWrapper == null) {
				mOpenOK = false;
				result = false;
			} else {
				// ///////////////////////add for
				// apabiid//////////////////////////
				ApabiidDatabaseHelper apabiidDbHelper = new ApabiidDatabaseHelper(getActivity());
				// The edit table records annotation edits for cloud sync. It is keyed by
				// getMetaID, which needs docSecurityType and mDocWrapper already set above.
				apabiidTable = apabiidDbHelper.createEditTable(getMetaID());
				ReaderDataEntry.getInstance().setFileStatus(filePath, getContext(), true);
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * Set only on the DRM path. onDestroy closes the document through it when it reports DRM
	 * protection, instead of through mFileWrapper.
	 */
	private KernelCalls.DRMDocAssistant mDRMAssistant = null;

	private String mFileTitle = null;

	private String mVoucherFilePath = null;

	/**
	 * Error code for the activity result; see setResultAndFinish for how codes at or below 1000
	 * are replaced.
	 */
	private int mLastErrorCode = 0;

	/**
	 * Book metadata, from the BookInfoMgr cache or parsed from the file. A null value skips the
	 * recent-reading updates in onPostExecute.
	 */
	private BookInfo mBookInfo = null;

	@Override
	public String getFileTitle() {
		// The local variable shadows the field. The title is extracted on first request and an
		// unresolved title is returned as an empty string, never null.
		String mFileTitle;
		if (this.mFileTitle == null || this.mFileTitle.length() == 0) {
			extractBookInfo(getReaderViewActivity().getFilePath());
			mFileTitle = this.mFileTitle == null ? "" : this.mFileTitle;
		} else {
			mFileTitle = this.mFileTitle;
		}
		return mFileTitle;
	}

	/**
	 * Prefers the cached BookInfoMgr entry. Otherwise it parses the file with a new
	 * CEBXDocInfoParser, which is closed on both branches. The title falls back to the file name
	 * when parsing fails or yields no book info.
	 */
	private void extractBookInfo(String filePath) {
		BookInfoMgr bookInfoMgr = ReaderDataEntry.getInstance().getBookInfoMgr();
		if (bookInfoMgr != null) {
			mBookInfo = bookInfoMgr.getBookInfo(filePath);
			if (mBookInfo != null) {
				mFileTitle = mBookInfo.getTitle();
				return;
			}
		}

		CEBXDocInfoParser docInfoGetter = new CEBXDocInfoParser();
		if (!docInfoGetter.open(filePath, mVoucherFilePath)) {
			ReaderLog.p("CEBXHandler", "doc parser open failed");
			mFileTitle = FileUtil.getFileNameByPath(filePath);
			docInfoGetter.close();
		} else {
			docInfoGetter.setBookinfoCacheDir(ReaderDataEntry.getInstance().getApabiReaderCacheRoot());
			mBookInfo = docInfoGetter.getBookInfo();
			docInfoGetter.close();
			if (mBookInfo == null) {
				mFileTitle = FileUtil.getFileNameByPath(filePath);
			} else {
				mFileTitle = mBookInfo.getTitle();
			}
		}
	}

	/**
	 * Brings the saved record in line with the opened document. It forces fixed output without
	 * reflow info, syncs the page count and clamps curPageNum into 1..pageCount. For example, with
	 * 120 pages a saved page 150 becomes 120 and a saved 0 becomes 1. With 0 pages the lower clamp
	 * runs last, so curPageNum ends at 1.
	 */
	private void correctHistoryRecord(long pageCount) {
		HistoryRecord historyRecord = getReaderViewActivity().getHistoryRecord();
		if (historyRecord != null) {
			if (!mHasReflowInfo && historyRecord.outputType != 1) {
				historyRecord.outputType = 1;
			}
			if (historyRecord.pageCount != pageCount) {
				historyRecord.pageCount = pageCount;
			}
			if (historyRecord.curPageNum > pageCount) {
				historyRecord.curPageNum = pageCount;
			}

			if (historyRecord.curPageNum < 1) {
				historyRecord.curPageNum = 1;
			}
		}
	}

	private RelativeLayout initParentLayout() {
		return initParentLayout(false);
	}

	private RelativeLayout initParentLayoutForSwitchFlow() {
		return initParentLayout(true);
	}

	private RelativeLayout initParentLayout(boolean switchFlow) {
		final ReadingViewAtv readerViewActivity = getReaderViewActivity();
		// The XOR flips the choice while switching modes. Fixed and not switching gives the fixed
		// layout, fixed and switching gives reflow, reflow and switching gives fixed. The inflated
		// layout replaces the activity's whole content view.
		int layoutId = isFixedType() ^ switchFlow ? R.layout.view_fixed : R.layout.view_reflow;
		mViewLayout = (RelativeLayout) LayoutInflater.from(readerViewActivity).inflate(layoutId, null);
		readerViewActivity.setContentView(mViewLayout);
		return mViewLayout;
	}

	/**
	 * True when mCurrentPageView is the visible one. getPageViewShowing reads it, and every
	 * successful page turn or screen flip toggles it, so the two views take turns.
	 */
	private boolean mFirstContentLayoutVisible;

	private CEBXPageView mCurrentPageView;

	private CEBXPageView mNextPageView;

	/**
	 * Runs on the UI thread after a successful open. Menus are looked up in the inflated layout
	 * before the flipper gets the page views. The first-layout listener is registered last, so it
	 * measures the real layout size after the views are attached.
	 */
	private boolean initLayout() {
		if (mViewLayout == null) {
			initParentLayout();
		}

		final ReadingViewAtv readerViewActivity = getReaderViewActivity();
		boolean isFixedType = isFixedType();
		ViewFlipper viewFlipper;
		if (isFixedType) {
			initFixedMenu();
			viewFlipper = (ViewFlipper) readerViewActivity.findViewById(R.id.flipper_fixed_content);
			readerViewActivity.setContentViewFlipper(viewFlipper);
			initViewComponentsForFixedflow();
		} else {
			initReflowMenu();
			viewFlipper = (ViewFlipper) readerViewActivity.findViewById(R.id.flipper_reflow_content);
			readerViewActivity.setContentViewFlipper(viewFlipper);
			initViewComponentsForReflow();
		}

		readerViewActivity.setCurrentContentLayout(mCurrentPageView);
		readerViewActivity.setNextContentLayout(mNextPageView);

		// Only reflow mode switches the theme background; fixed pages keep the layout's own
		// background.
		if (!isFixedType) {
			readerViewActivity.switchThemeBackground();
		}

		if (viewFlipper != null) {
			viewFlipper.addView(mCurrentPageView);
			viewFlipper.addView(mNextPageView);
		}

		mInitLayout = true;
		mViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListenerForInit);
		return true;
	}

	private TextView mReflowTopPercent;

	private TextView mReflowTopTime;

	private TextView mReflowTopBookName;

	private RelativeLayout mReflowSelectorLayout;

	private void initViewComponentsForReflow() {
		initViewComponentsForReflow(mViewLayout);
	}

	/**
	 * Caches the prompt-bar widgets so setProgressAndTime can update them without lookups.
	 * releaseReflowRes drops these references when switching away from reflow.
	 */
	private void initViewComponentsForReflow(View parentView) {
		mReflowPercentAndTime = (RelativeLayout) parentView.findViewById(R.id.reflow_top_percent_and_time_layout);
		mReflowTopPercent = (TextView) parentView.findViewById(R.id.reflow_top_percent);
		mReflowTopTime = (TextView) parentView.findViewById(R.id.reflow_top_time);
		mReflowTopBookName = (TextView) parentView.findViewById(R.id.reflow_top_book_name);
		mReflowSelectorLayout = (RelativeLayout) mViewLayout.findViewById(R.id.layout_cebx_reflow_view_text_selector_pop_menu);
	}

	private TextView mFixedTopPage;

	private TextView mFixedTopTime;

	private TextView mFixedTopBookName;

	private RelativeLayout mFixedSelectorLayout;

	private void initViewComponentsForFixedflow() {
		initViewComponentsForFixedflow(mViewLayout);
	}

	/**
	 * Same as for reflow but for the fixed layout, including the text-selection popup menu that
	 * getSelectorMenu returns in fixed mode.
	 */
	private void initViewComponentsForFixedflow(View parentView) {
		mFixedPercentAndTime = (RelativeLayout) parentView.findViewById(R.id.fixed_top_percent_and_time_layout);
		mFixedTopPage = (TextView) parentView.findViewById(R.id.fixed_top_page);
		mFixedTopTime = (TextView) parentView.findViewById(R.id.fixed_top_time);
		mFixedTopBookName = (TextView) parentView.findViewById(R.id.fixed_top_book_name);
		mFixedSelectorLayout = (RelativeLayout) parentView.findViewById(R.id.layout_cebx_fixed_view_text_selector_pop_menu);

	}

	/**
	 * Runs once, on the first layout pass. It swaps itself for the orientation listener and stores
	 * the measured size. It then creates the page views if none exist, or resizes them when the
	 * measured size differs from the visible view's box.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerForInit = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			ReaderLog.t("CEBXReadingViewHandler", "onGlobalLayout", "entry");
			mViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			mViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListenerForOrientationChange);
			mPageViewSize.width = mViewLayout.getWidth();
			mPageViewSize.height = mViewLayout.getHeight();
			CEBXPageView pageView = getPageViewShowing();
			if (pageView == null) {
				initPageViews(mIsNewFile, getReaderViewActivity(), mPageViewSize.width, mPageViewSize.height);
			} else {
				Size viewBox = pageView.getViewBox();
				if (!mPageViewSize.equals(viewBox)) {
					initParamsOfPageViews(mPageViewSize.width, mPageViewSize.height);
				}
			}
		}
	};

	/**
	 * Needs a wireless connection, and refuses while a close-document sync task for this book is
	 * still queued. When neither the token nor the account is valid, the login dialog is shown,
	 * pre-filled with organization and user id only when organization, user id and password are
	 * all stored. Otherwise sync starts at once.
	 */
	private void doCloudSync() {
		if (!WirelessNetworkChecker.checkWirelessEnable(getReaderViewActivity())) {
			ReaderToast.getInstance().show(getReaderViewActivity(), R.string.error_log_on_online, false);
		} else {
			CloudSyncTask task = ReaderDataEntry.getInstance().getApabiidTaskCenter().getCloudSyncTask(ApabiidTaskCenter.APABIIDTASK_CLOSEDOC, getMetaID());
			if (task != null) {
				ReaderToast.getInstance().show(getReaderViewActivity(), R.string.please_try_later, false);
			} else {
				AccountAssistant account = ReaderDataEntry.getInstance().getShuyuanAccountAssistant();
				if (!account.isApabiidTokenValid() && !account.isApabiidAccountValid()) {
					String org = account.getOrganization();
					String pwd = account.getShuyuanPwd();
					String userId = account.getShuyuanUserId();

					ApabiidLoginDialog loginDialog = new ApabiidLoginDialog(getReaderViewActivity(), getPageHelper(), getMetaID(), apabiidTable);
					if (org != null && userId != null && pwd != null) {
						String token = org + "_" + userId;
						loginDialog.init(org, userId, null, null);
						loginDialog.showLoginDialog();
					} else {
						loginDialog.showLoginDialog();
					}
				} else {
					clickCloudSync();
				}
			}
		}
	}

	/**
	 * Sync runs only when the document has a non-empty meta ID, since the task and the edit table
	 * are keyed by it.
	 */
	private void clickCloudSync() {
		ClickCloudSyncTask task = new ClickCloudSyncTask();
		String metaID = getMetaID();
		if (metaID != null && metaID.length() != 0) {
			task.init(getReaderViewActivity(), getPageHelper(), getMetaID(), apabiidTable);
			task.execute();
		}
	}

	/**
	 * Runs on every layout pass after the first. It reacts only when the measured size differs
	 * from the visible view's box, for example after rotation. It then resizes both views,
	 * treating width greater than height as landscape, lets the visible searcher relayout, and
	 * drops any text selection.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerForOrientationChange = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			MemoryAnalyzer.markCurrentQty();

			mPageViewSize.width = mViewLayout.getWidth();
			mPageViewSize.height = mViewLayout.getHeight();

			if (isEqualSize(mPageViewSize)) {
				ReaderLog.p("CEBXReadingViewHandler", "mLayoutListenerForOrientationChange, same size");
			} else {
				ReaderLog.p("CEBXReadingViewHandler", "mLayoutListenerForOrientationChange, will update");

				// A landscape result can change the fixed zoom type inside updatePageViewSize,
				// depending on the landscape zoom setting.
				updatePageViewSize(mPageViewSize.width > mPageViewSize.height, mPageViewSize);

				if (isFixedflowSearchShowing()) {
					mFixedSearcher.onConfigChanged();
				} else if (mReflowSearcher != null && mIsReflowSearchShowing) {
					mReflowSearcher.onConfigChanged();
				}
				unSelectContent();
			}
		}

	};

	/**
	 * Without reflow info the switch button does nothing, matching initFixedMenu, which disables
	 * it.
	 */
	private void switchFlow() {
		if (mHasReflowInfo) {
			viewSwitch();
		}
	}

	/**
	 * Rebuilds the whole screen for the other mode. The old widget references are dropped, the
	 * size is read before the new layout replaces the content, and the mode's scale is saved into
	 * history. outputType is flipped, and new views are created at the mapped position or, failing
	 * that, from history. The local isFixedType keeps the old mode for the whole method while
	 * isFixedType() reports the new one.
	 */
	private void viewSwitch() {
		final CEBXStructureDocWrapper flowWrapper = mDocWrapper.GetStructureDoc();
		if (flowWrapper != null) {
			boolean isFixedType = isFixedType();
			if (isFixedType) {
				releaseFixedflowRes();
			} else {
				releaseReflowRes();
			}

			ReadingViewAtv readerViewActivity = getReaderViewActivity();
			// Read before initParentLayoutForSwitchFlow replaces the content view, since the new
			// layout has not been measured yet.
			int viewWidth = mViewLayout.getWidth();
			int viewHeight = mViewLayout.getHeight();
			RelativeLayout viewLayout = initParentLayoutForSwitchFlow();

			HistoryRecord historyRecord = readerViewActivity.getHistoryRecord();

			ViewFlipper viewFlipper;

			if (isFixedType) {
				historyRecord.fixedScale = mCurrentPageView.getScale();
				historyRecord.zoomType = mCurrentPageView.getZoomType();

				// From here on isFixedType() reports reflow, which later calls such as setMargin
				// depend on.
				historyRecord.outputType = 2;
				initViewComponentsForReflow(viewLayout);
				initReflowMenu();
				readerViewActivity.hideMenuAndTime();
				viewFlipper = (ViewFlipper) readerViewActivity.findViewById(R.id.flipper_reflow_content);
				readerViewActivity.setContentViewFlipper(viewFlipper);
				if (SettingsInfo.getInstance().mCommon.getCommonTheme() == SettingsInfo.REFLOW_THEME_NIGHT) {
					// The night theme gives the structure doc different font and text colour
					// settings from the other themes before the reflow views are created.
					flowWrapper.SetUseDocumentFont(-17);
					flowWrapper.SetTextColor(255, 255, 255, 255);
				} else {
					flowWrapper.SetUseDocumentFont(-1);
				}
				// Falls back to views built from the history record when the visible fixed page
				// cannot be mapped to a flow position.
				if (!createPageViewsOnSwitchingToReflow(flowWrapper, readerViewActivity, viewWidth, viewHeight, historyRecord)) {
					mCurrentPageView = createReflowPageView(viewWidth, viewHeight);
					mNextPageView = createReflowPageView(viewWidth, viewHeight);
				}
				setMargin();
			} else {
				historyRecord.reflowScale = mCurrentPageView.getScale();

				historyRecord.outputType = 1;
				initViewComponentsForFixedflow(viewLayout);
				initFixedMenu();
				readerViewActivity.hideMenuAndTime();
				viewFlipper = (ViewFlipper) readerViewActivity.findViewById(R.id.flipper_fixed_content);
				readerViewActivity.setContentViewFlipper(viewFlipper);

				if (!createPageViewsOnSwitchingToFixedflow(flowWrapper, readerViewActivity, viewWidth, viewHeight)) {
					mCurrentPageView = createFixedPageView(viewWidth, viewHeight);
					mNextPageView = createFixedPageView(viewWidth, viewHeight);
				}

				// The zoom type after switching to fixed depends only on the display's current
				// orientation.
				correctZoomTypeOnSwitching(readerViewActivity, historyRecord);
			}

			viewFlipper.addView(mCurrentPageView);
			viewFlipper.addView(mNextPageView);

			readerViewActivity.setCurrentContentLayout(mCurrentPageView);
			readerViewActivity.setNextContentLayout(mNextPageView);

			// Checks the old mode, so the theme background is switched only when entering reflow.
			if (isFixedType) {
				readerViewActivity.switchThemeBackground();
			}

		
			// Both views are drawn and the current one is marked visible, so the first page turn
			// after a switch starts from a known state.
			mCurrentPageView.drawCurPage(false, true, true);
			mNextPageView.drawCurPage(false, true, true);
			mFirstContentLayoutVisible = true;

			// /////////////////////////add for apabiid//////////////////////
			ReaderViewSelectorButtonMgr selectorButtonMgr = readerViewActivity.getReaderViewSelectorButtonMgr();
			if (selectorButtonMgr != null) {
				selectorButtonMgr.onSwitch();
			}
		}
	}

	/**
	 * Drops references to widgets of the layout being replaced, so later calls cannot touch
	 * widgets that are no longer shown.
	 */
	private void releaseFixedflowRes() {
		mFixedPercentAndTime = null;
		mFixedTopPage = null;
		mFixedTopTime = null;
		mFixedTopBookName = null;
		mFixedSelectorLayout = null;

		mFixedMenuLayout = null;
		mBtnFixedZoomIn = null;
		mBtnFixedZoomOut = null;
		mBtnFixedSwitch = null;
		mBtnFixedGotoPage = null;
		mBtnFixedCatalog = null;
		mBtnFixedBookMark = null;
		mBtnFixedAnnotationsList = null;
		mBtnFixedcontentbox = null;
		mBtnFixedSearch = null;
		mBtnFixedSet = null;
		mBtnFixedTopTurnPageTips = null;
		mBtnFixedTopTurnPageTipsAnimation = null;
	}

	private void releaseReflowRes() {
		mReflowPercentAndTime = null;
		mReflowTopPercent = null;
		mReflowTopTime = null;
		mReflowTopBookName = null;

		mBtnReflowZoomIn = null;
		mBtnReflowZoomOut = null;
		mBtnReflowSwitch = null;
		mBtnReflowGotoPage = null;
		mBtnReflowCatalog = null;
		mBtnReflowBookMark = null;
		mBtnReflowAnnotationsList = null;
		mBtnReflowTheme = null;
		mBtnReflowSearch = null;
		mBtnReflowSet = null;
	}

	/**
	 * Height smaller than width counts as landscape and gives zoom type 1, anything else gives 2.
	 * The value is stored in history and on both views so they match.
	 */
	private void correctZoomTypeOnSwitching(ReadingViewAtv readerViewActivity, HistoryRecord historyRecord) {
		Display display = readerViewActivity.getWindow().getWindowManager().getDefaultDisplay();
		int displayHeight = display.getHeight();
		int displayWidth = display.getWidth();
		int zoomType;
		if (displayHeight < displayWidth) {
			zoomType = 1;
		} else {
			zoomType = 2;
		}
		historyRecord.zoomType = zoomType;

		mCurrentPageView.setZoomType(zoomType);
		mNextPageView.setZoomType(zoomType);
	}

	/**
	 * Maps the visible reflow view's paragraph and element to a fixed page through the structure
	 * doc. Returns false if that mapping fails, and the caller then falls back.
	 */
	private boolean createPageViewsOnSwitchingToFixedflow(CEBXStructureDocWrapper flowWrapper, ReadingViewAtv readerViewActivity, int viewWidth, int viewHeight) {
		CxFlowPosition flowpos = new CxFlowPosition();
		flowpos.paraIndex = mCurrentPageView.getParaIndex();
		flowpos.elemIndex = mCurrentPageView.getElemIndex();

		CxFixedPosition fixedpos = new CxFixedPosition();
		boolean result;
		if (!flowWrapper.GetFixedPosition(flowpos, fixedpos)) {
			result = false;
		} else {
			mCurrentPageView = createFixedflowPageView(readerViewActivity, viewWidth, viewHeight, fixedpos);
			mNextPageView = createFixedflowPageView(readerViewActivity, viewWidth, viewHeight, fixedpos);
			result = true;
		}

		return result;
	}

	/**
	 * The view opens at the mapped page with offsets reset. Its memory holder gets twice width
	 * times height; for example, 1080 by 1920 gives 2,073,600 doubled to 4,147,200.
	 */
	private CEBXFixedView createFixedflowPageView(ReadingViewAtv readerViewActivity, int viewWidth, int viewHeight, CxFixedPosition fixedpos) {
		CustomViewConfig readingViewConfig = new CustomViewConfig() {
			@Override
			public int getZoomTypeForLandscape() {
				return SettingsInfo.getInstance().mCommon.getZoomTypeForLandscapeView();
			}
		};
		CEBXFixedView pageView = new CEBXFixedView(readerViewActivity, mDocWrapper, mDocWrapper.GetPageCount(), viewWidth, viewHeight, readingViewConfig);
		pageView.setCurPageNo((int) fixedpos.pagenum);
		pageView.zeroOffsets();
		int sizeWithBuff = (viewWidth * viewHeight) << 1;
		pageView.setMemHolder(new SolidViewMemHolder(sizeWithBuff));
		return pageView;
	}

	/**
	 * Finds a flow position near the visible page. When none is found, the caller falls back to
	 * history-based reflow views.
	 */
	private boolean createPageViewsOnSwitchingToReflow(CEBXStructureDocWrapper flowWrapper, ReadingViewAtv readerViewActivity, int viewWidth, int viewHeight, HistoryRecord historyRecord) {
		CxFlowPosition flowpos = new CxFlowPosition();
		boolean result;
		if (!getFlowPosition(flowWrapper, flowpos)) {
			result = false;
		} else {
			mCurrentPageView = createReflowPageView(readerViewActivity, viewWidth, viewHeight, historyRecord, flowpos);
			mNextPageView = createReflowPageView(readerViewActivity, viewWidth, viewHeight, historyRecord, flowpos);
			result = true;
		}
		return result;
	}

	/**
	 * The reflow view starts at the mapped paragraph and element with the saved reflow scale. Its
	 * memory holder is width times height, half the fixed-view size.
	 */
	private CEBXReflowView createReflowPageView(ReadingViewAtv readerViewActivity, int viewWidth, int viewHeight, HistoryRecord historyRecord, CxFlowPosition flowpos) {
		CEBXReflowView pageView = new CEBXReflowView(readerViewActivity, mDocWrapper, historyRecord.pageCount, viewWidth, viewHeight);
		pageView.setParaIndex(flowpos.paraIndex);
		pageView.setElemIndex(flowpos.elemIndex);
		pageView.setScale(historyRecord.reflowScale);
		pageView.setMemHolder(new SolidViewMemHolder(viewWidth * viewHeight));
		return pageView;
	}

	/**
	 * Tries the visible page, then the next one, then the previous one, and the first successful
	 * mapping wins. For example, if page 10 has no flow content, pages 11 and then 9 are tried.
	 */
	private boolean getFlowPosition(CEBXStructureDocWrapper flowWrapper, CxFlowPosition flowpos) {
		CxFixedPosition fixedpos = new CxFixedPosition();
		int curPageNo = getPageViewShowing().getCurPageNo();
		return getFlowPosition(curPageNo, flowWrapper, flowpos, fixedpos) || getFlowPosition(curPageNo + 1, flowWrapper, flowpos, fixedpos) || getFlowPosition(curPageNo - 1, flowWrapper, flowpos, fixedpos);
	}

	/**
	 * Pages above the page count are rejected. Otherwise the page's top-left corner, (0, 0), is
	 * mapped to a flow position.
	 */
	private boolean getFlowPosition(int pageNo, CEBXStructureDocWrapper flowWrapper, CxFlowPosition flowpos, CxFixedPosition fixedpos) {
		boolean result;
		if (pageNo > getPageCount()) {
			result = false;
		} else {
			fixedpos.pagenum = pageNo;
			fixedpos.xpos = 0.0;
			fixedpos.ypos = 0.0;

			result = flowWrapper.GetFlowPosition(fixedpos, flowpos);
		}
		return result;
	}

	/**
	 * Tells the open-book sync task the book is closing, then saves reading data and closes the
	 * document. DRM documents close through KernelCalls. Others close the document and then the
	 * file on mFileWrapper. The file wrapper is destroyed whenever the kernel was initialized,
	 * even if no document was open.
	 */
	@Override
	public void onDestroy() {
		if (openBookTask != null) {
			openBookTask.setCloseBook(true);
		}

		CloseUploadCallback closDocHelper = new CloseUploadCallback() {
			@Override
			public void closeDoc() { 
				DataAccessor.getInstance().saveToFile(mDocWrapper);
				if (mInitCEBXKit) {
					if (mOpenOK && mDocWrapper != null) {
						if (mDRMAssistant != null && mDRMAssistant.isDRMProtected()) {
							KernelCalls.closeDoc(mDRMAssistant);
						} else {
							ReaderLog.t("CEBX", "CloseDoc", "call");
							mFileWrapper.CloseDoc(mDocWrapper);
							ReaderLog.t("CEBX", "CloseDoc", "return");
							ReaderLog.t("CEBX", "Close", "call");
							mFileWrapper.Close();
							ReaderLog.t("CEBX", "Close", "return");
							mOpenOK = false;
						}
					}
					ReaderLog.t("CEBX", "Destroy", "call");
					mFileWrapper.Destroy();
					ReaderLog.t("CEBX", "Destroy", "return");
				}
			}

		};
		// The close callback runs right away, on the same thread.
		closDocHelper.closeDoc();
	}

	// //////////////////////implement the interface for
	// ReadingViewHandler/////////////////////////////

	@Override
	public void saveHistory(boolean saveToFile) {
		// Copies the visible view's state into the history record. Fixed mode stores page, scale,
		// zoom type, offsets, content box and orientation. Reflow mode stores scale and flow
		// position and maps that position back to a fixed page, so curPageNum means the same thing
		// in both modes. The record is written to storage only when saveToFile is true.
		ReadingViewAtv atv = getReaderViewActivity();
		HistoryRecord historyRecord = atv.getHistoryRecord();
		final PageView viewShowing = getPageViewShowing();

		if (isFixedType()) {
			historyRecord.outputType = 1;
			historyRecord.setOrientation(atv.isLandscapeOriented());
			historyRecord.curPageNum = viewShowing.getCurPageNo();
			historyRecord.fixedScale = viewShowing.getScale();
			historyRecord.zoomType = viewShowing.getZoomType();
			historyRecord.offsetX = viewShowing.getOffsetX();
			historyRecord.offsetY = viewShowing.getOffsetY();

			historyRecord.isContentBox = viewShowing.getContentBox();
		} else {
			historyRecord.outputType = 2;

			CxFlowPosition flowpos = new CxFlowPosition();
			historyRecord.reflowScale = viewShowing.getScale();
			historyRecord.basePosY = viewShowing.getBasePosY();
			historyRecord.paraIndex = viewShowing.getParaIndex();
			historyRecord.elemIndex = viewShowing.getElemIndex();
			historyRecord.rowCount = viewShowing.getRowCount();
			flowpos.paraIndex = viewShowing.getParaIndex();
			flowpos.elemIndex = viewShowing.getElemIndex();

			CEBXStructureDocWrapper flowWrapper = mDocWrapper.GetStructureDoc();
			if (flowWrapper != null) {
				CxFixedPosition fixedpos = new CxFixedPosition();
				// The mapping result is not checked; curPageNum takes whatever page number
				// fixedpos holds after the call.
				flowWrapper.GetFixedPosition(flowpos, fixedpos);
				historyRecord.curPageNum = fixedpos.pagenum;
			}
		}
		if (saveToFile) {
			historyRecord.saveHistoryRecord();
		}
	}

	@Override
	public void updateTheme() {
		// Applies the night or day text settings to the structure doc, if the document has one, so
		// reflow text matches the theme.
		if (mDocWrapper != null) {
			CEBXStructureDocWrapper flowWrapper = mDocWrapper.GetStructureDoc();
			if (flowWrapper != null) {
				if (SettingsInfo.getInstance().mCommon.getCommonTheme() == SettingsInfo.REFLOW_THEME_NIGHT) {
					flowWrapper.SetUseDocumentFont(-17);
					flowWrapper.SetTextColor(255, 255, 255, 255);
				} else {
					flowWrapper.SetUseDocumentFont(-1);
					flowWrapper.SetTextColor(255, 0, 0, 0);
				}
			}
		}
	}

	@Override
	public void showSearch(boolean show) {
		// Delegates by the current mode. Each mode has its own searcher, panel animation and
		// showing state.
		if (isFixedType()) {
			showFixedSearch(show);
		} else {
			showReflowSearch(show);
		}
	}

	@Override
	public void changeSearchShowingState() {
		// Toggles: a visible panel is hidden, a hidden one is shown.
		if (isFixedType()) {
			showSearch(isFixedflowSearchShowing() ? false : true);
		} else {
			showSearch(mIsReflowSearchShowing ? false : true);
		}
	}

	private boolean isFixedflowSearchShowing() {
		return mFixedSearcher == null ? false : mFixedSearcher.isShowing();
	}

	private void showFixedSearch(boolean show) {
		if (show) {
			showFixedSubSearch(true);
		} else {
			hideFixedSubSearch();
		}
	}

	private void showReflowSearch(boolean show) {
		if (show) {
			showReflowSubSearch(true);
		} else {
			hideReflowSubSearch();
		}
	}

	/**
	 * Needs a structure doc and a visible view, and casts that view to CEBXReflowView, so it only
	 * works in reflow mode. With a selection, the text, cut to MAX_CHAR_FOR_SEARCH, is searched at
	 * once; without one, the empty panel slides in.
	 */
	private void showReflowSubSearch(boolean reset) {
		final ReadingViewAtv atv = getReaderViewActivity();

		if (mDocWrapper == null || mDocWrapper.GetStructureDoc() == null) {
			return;
		}

		final CEBXReflowView pageViewShowing = (CEBXReflowView) getPageViewShowing();
		if (pageViewShowing == null) {
			return;
		}

		// Set before the searcher is built so isSearchShowing reports true from this point on.
		mIsReflowSearchShowing = true;

		if (mReflowSearcher == null) {
			mReflowSearcher = new BookContentReflowSearchDelegate();
		}

		// The document is set on every show, so the searcher always uses the current structure
		// doc.
		mReflowSearcher.setDoc(mDocWrapper.GetStructureDoc());

		String selectedText = getCurSelectedText();
		if (selectedText == null) {
			mReflowSearcher.init(atv, pageViewShowing, reset);
			mReflowSearcher.getLayout().startAnimation(atv.getAnimationLoader().getUpInAnimation(atv));
			mReflowSearcher.show(true);
		} else {
			if (selectedText.length() > MAX_CHAR_FOR_SEARCH) {
				selectedText = selectedText.substring(0, MAX_CHAR_FOR_SEARCH);
			}
			mReflowSearcher.initAndStartSearch(atv, pageViewShowing, selectedText);
		}
	}

	private void hideReflowSubSearch() {
		final ReadingViewAtv atv = getReaderViewActivity();

		mIsReflowSearchShowing = false;
		if (mReflowSearcher != null) {
			mReflowSearcher.getLayout().startAnimation(atv.getAnimationLoader().getDownOutAnimation(atv));
			mReflowSearcher.close();
		}
	}

	/**
	 * Same pattern as the reflow search, but for the fixed view. The searcher gets its page text
	 * searcher only when it is first created, bound to the document open at that time.
	 */
	private void showFixedSubSearch(boolean reset) {
		final ReadingViewAtv atv = getReaderViewActivity();

		CEBXDocWrapper docWrapper = mDocWrapper;
		if (docWrapper == null) {
			return;
		}
		final CEBXFixedView pageViewShowing = (CEBXFixedView) getPageViewShowing();
		if (pageViewShowing == null) {
			return;
		}

		if (mFixedSearcher == null) {
			mFixedSearcher = new BookContentFixedSearchDelegate();
			CEBXDocInstanceCreator docCreator = new CEBXDocInstanceCreator(docWrapper);
			mFixedSearcher.setPageTextSearcher(docCreator);
		}

		String selectedText = getCurSelectedText();
		if (selectedText == null) {
			mFixedSearcher.init(atv, pageViewShowing, reset, R.id.common_relative_layout_search,
				R.id.sub_btn_common_search, R.id.sub_btn_common_previous,
				R.id.sub_btn_common_next, R.id.common_search_content);
			mFixedSearcher.show(true);

			mFixedSearcher.getLayout().startAnimation(atv.getAnimationLoader().getUpInAnimation(atv));
		} else {
			if (selectedText.length() > MAX_CHAR_FOR_SEARCH) {
				selectedText = selectedText.substring(0, MAX_CHAR_FOR_SEARCH);
			}
			mFixedSearcher.initAndStartSearch(atv, pageViewShowing, selectedText,
				R.id.common_relative_layout_search, R.id.sub_btn_common_search,
				R.id.sub_btn_common_previous, R.id.sub_btn_common_next, R.id.common_search_content);
		}
	}

	/**
	 * Animates the panel out and closes it; the searcher itself is kept for the next show.
	 */
	private void hideFixedSubSearch() {
		final ReadingViewAtv atv = getReaderViewActivity();
		if (mFixedSearcher != null) {
			mFixedSearcher.getLayout().startAnimation(atv.getAnimationLoader().getDownOutAnimation(atv));
			mFixedSearcher.close();
		}
	}

	@Override
	public long getPageCount() {
		// 0 before a document is open, so callers such as the go-to dialog can ask at any time.
		return mDocWrapper == null ? 0 : mDocWrapper.GetPageCount();
	}

	/**
	 * In fixed mode, zoom type 1 is used only when moving to landscape with the landscape zoom
	 * setting equal to 1; otherwise 2. The menu is resized to the new screen width, both views get
	 * the new box and new memory holders of width times height, and the visible view is redrawn.
	 */
	private void updatePageViewSize(boolean changed2Landscape, Size pageViewBox) {
		ReadingViewAtv atv = getReaderViewActivity();

		if (isFixedType()) {
			int zoomType;
			if (changed2Landscape && SettingsInfo.getInstance().mCommon.getZoomTypeForLandscapeView() == 1) {
				zoomType = 1;
			} else {
				zoomType = 2;
			}

			HistoryRecord historyRecord = atv.getHistoryRecord();
			if (historyRecord != null) {
				historyRecord.zoomType = zoomType;
			}
			mCurrentPageView.setZoomType(zoomType);
			mNextPageView.setZoomType(zoomType);
		}

		updateMainMenu();

		int pageViewWidth = pageViewBox.width;
		int pageViewHeight = pageViewBox.height;

		mCurrentPageView.setViewBox(pageViewWidth, pageViewHeight);
		mCurrentPageView.setParaIndex(mCurrentPageView.getParaIndex());
		mCurrentPageView.setElemIndex(mCurrentPageView.getElemIndex());

		mNextPageView.setViewBox(pageViewWidth, pageViewHeight);
		mNextPageView.setParaIndex(mNextPageView.getParaIndex());
		mNextPageView.setElemIndex(mNextPageView.getElemIndex());

		mNextPageView.setMemHolder(new SolidViewMemHolder(pageViewWidth * pageViewHeight));
		mCurrentPageView.setMemHolder(new SolidViewMemHolder(pageViewWidth * pageViewHeight));

		getPageViewShowing().drawCurPage(true, true, true);
	}

	@Override
	public boolean isBookOpenedSuccessfully() {
		// Reflects mOpenOK, which stays true once the document is open until onDestroy closes a
		// non-DRM document.
		return mOpenOK;
	}

	@Override
	public boolean isSearchShowing() {
		// False until either searcher exists; after that, the check for the current mode decides.
		boolean isShowing;
		if (mFixedSearcher == null && mReflowSearcher == null) {
			isShowing = false;
		} else {
			isShowing = isFixedType() ? isFixedflowSearchShowing() : mIsReflowSearchShowing;
		}
		return isShowing;
	}

	private void updateMainMenu() {
		if (isFixedType()) {
			updateSizeOfFixedMainMenu();
		} else {
			updateSizeOfReflowMenu();
		}
	}

	/**
	 * Check if all the layouts have been set up.
	 */
	@Override
	public boolean isLayoutReady() {
		return mInitLayout;
	}

	/**
	 * Copies zoom type, scale, content box, offsets and page from the source view, then flips the
	 * destination by one screen. A page change is found by comparing page numbers before and
	 * after. For example, source page 7 flipping past its bottom to page 8 sets isPageChanged.
	 */
	private boolean showTargetScreen(CEBXPageView src, CEBXPageView dst, int direction, boolean prevPageIfSideReached, ResultInfoForShowTargetScreen resultInfo) {
		updateZoomTypeForPageGoing();

		int zoomType = src.getZoomType();
		float scale = src.getScale();
		boolean isContentBox = src.getContentBox();

		dst.setZoomType(zoomType);
		dst.setScale(scale);
		dst.setContentBox(isContentBox);
		dst.setOffsetX(src.getOffsetX());
		dst.setOffsetY(src.getOffsetY());
		dst.setCurPageNo(src.getCurPageNo());

		long oldPageNo = dst.getCurPageNo();
		resultInfo.isSuccess = dst.flipScreen(direction, prevPageIfSideReached);

		boolean result;
		if (dst.getCurPageNo() != oldPageNo) {
			result = true;
		} else {
			result = false;
		}
		resultInfo.isPageChanged = result;
		return result;
	}

	private void updateZoomTypeForPageGoing() {
	}

	@Override
	public boolean doPrevPage() {
		return isFixedType() ? doPrevPageForFixedflow() : doPrevScreenForReflow();
	}

	@Override
	public boolean doNextPage() {
		return isFixedType() ? doNextPageForFixedflow() : doNextScreenForReflow();
	}

	/**
	 * The visible view is the source and the hidden one gets the previous page. Toggling
	 * mFirstContentLayoutVisible then makes the hidden view the visible one. At the first page
	 * nothing changes and false is returned.
	 */
	private boolean doPrevPageForFixedflow() {
		CEBXPageView srcView;
		CEBXPageView dstView;
		if (mFirstContentLayoutVisible) {
			srcView = mCurrentPageView;
			dstView = mNextPageView;
		} else {
			srcView = mNextPageView;
			dstView = mCurrentPageView;
		}
		boolean result = false;
		if (!srcView.isBegin()) {
			gotoPageForPageView(srcView, dstView, false);
			mFirstContentLayoutVisible = !mFirstContentLayoutVisible;
			result = true;
		}
		return result;
	}

	/**
	 * Mirror of doPrevPageForFixedflow: returns false at the last page, otherwise renders the next
	 * page into the hidden view and swaps.
	 */
	private boolean doNextPageForFixedflow() {
		CEBXPageView srcView;
		CEBXPageView dstView;
		if (mFirstContentLayoutVisible) {
			srcView = mCurrentPageView;
			dstView = mNextPageView;
		} else {
			srcView = mNextPageView;
			dstView = mCurrentPageView;
		}
		boolean result = true;
		if (srcView.isEnd()) {
			result = false;
		} else {
			gotoPageForPageView(srcView, dstView, true);
			mFirstContentLayoutVisible = !mFirstContentLayoutVisible;
		}
		return result;
	}

	/**
	 * Carries zoom type, scale and content box over so the new page keeps the reader's zoom, then
	 * moves one page and draws it.
	 */
	private void gotoPageForPageView(PageView src, PageView dst, boolean next) {
		updateZoomTypeForPageGoing();
		final int zoomType = src.getZoomType();
		final float scale = src.getScale();
		final boolean isContentBox = src.getContentBox();
		dst.setZoomType(zoomType);
		dst.setScale(scale);
		dst.setContentBox(isContentBox);
		dst.gotoPage(next ? (src.getCurPageNo() + 1) : (src.getCurPageNo() - 1));
		dst.drawCurPage(false, false, false);
	}

	/**
	 * In reflow mode only prevPageIfSideReached matters: true goes back one screen, false goes
	 * forward; direction is not used. In fixed mode, the visible view swaps only when the flip
	 * succeeded, and the page indicator and tip update only when the page number changed.
	 */
	@Override
	public boolean flipScreen(int direction, boolean prevPageIfSideReached) {
		boolean result;
		if (!isFixedType()) {
			if (prevPageIfSideReached) {
				result = doPrevScreenForReflow();
			} else {
				result = doNextScreenForReflow();
			}
		} else {
			CEBXPageView srcView;
			CEBXPageView dstView;
			if (mFirstContentLayoutVisible) {
				srcView = mCurrentPageView;
				dstView = mNextPageView;
			} else {
				srcView = mNextPageView;
				dstView = mCurrentPageView;
			}
			ResultInfoForShowTargetScreen resultInfo = new ResultInfoForShowTargetScreen();
			showTargetScreen(srcView, dstView, direction, prevPageIfSideReached, resultInfo);
			if (resultInfo.isSuccess) {
				mFirstContentLayoutVisible = !mFirstContentLayoutVisible;
			}
			if (resultInfo.isPageChanged) {
				setFixedTopPercent(true, false);
				setFixedTopTurnPageTips(false);
			}
			result = resultInfo.isSuccess;
		}
		return result;
	}

	/**
	 * Copies the visible view's content into the hidden one, moves it back one screen, updates the
	 * percentage and swaps. Returns false without swapping when the visible view is at the
	 * beginning.
	 */
	private boolean doPrevScreenForReflow() {
		boolean result = false;
		if (mFirstContentLayoutVisible) {
			if (mCurrentPageView.isBegin()) {
				return result;
			}
			mNextPageView.cloneContent(mCurrentPageView);
			mNextPageView.prevPage();
		} else {
			if (mNextPageView.isBegin()) {
				return result;
			}
			mCurrentPageView.cloneContent(mNextPageView);
			mCurrentPageView.prevPage();
		}

		setReflowTopPercent();

		mFirstContentLayoutVisible = !mFirstContentLayoutVisible ? true : false;
		return true;
	}

	/**
	 * Same as doPrevScreenForReflow but forward, stopping at the end.
	 */
	private boolean doNextScreenForReflow() {
		boolean result = false;
		if (mFirstContentLayoutVisible) {
			if (mCurrentPageView.isEnd()) {
				return result;
			}
			mNextPageView.cloneContent(mCurrentPageView);
			mNextPageView.nextPage();
		} else {
			if (mNextPageView.isEnd()) {
				return result;
			}
			mCurrentPageView.cloneContent(mNextPageView);
			mCurrentPageView.nextPage();
		}

		setReflowTopPercent();

		mFirstContentLayoutVisible = !mFirstContentLayoutVisible ? true : false;
		return true;
	}

	@Override
	public CEBXPageView getPageViewShowing() {
		// Every action that reads or changes the page goes through this, so it must follow the
		// toggles done by page turns.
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

	@Override
	public void refreshView() {
		if (isSearchShowing()) {
			if (isFixedflowSearchShowing()) {
				if (mFixedSearcher == null) {
					ReaderLog.e("CEBXReadingHandler", "program error, fixed-flow searcher is null!");
				} else {
					mFixedSearcher.refreshResultShowing();
				}
			} else {
				if (mReflowSearcher == null) {
					ReaderLog.e("CEBXReadingHandler", "program error, reflow searcher is null!");
				} else {
					mReflowSearcher.refreshResultShowing();
				}
			}
		} else {
			PageView view = getPageViewShowing();
			view.OnFontChanged();
			view.drawCurPage(false, true, true);
		}
	}

	@Override
	public boolean shouldMovePageOnTouch() {
		// Only fixed-mode views qualify. The zoom type is corrected first, and any value other
		// than 2 returns true.
		boolean result = false;

		CEBXPageView viewShowing = getPageViewShowing();
		if (viewShowing != null && isFixedType()) {
			viewShowing.correctZoomType(null);
			if (viewShowing.getZoomType() != 2) {
				return true;
			}
		}

		return result;
	}

	@Override
	public MovableState checkMovable(int dx, int dy) {
		// Reflow mode and a missing view both report an unsupported operation; otherwise the
		// visible view answers.
		MovableState state;
		if (!isFixedType()) {
			state = MovableState.E_UNSUPPORTEDOPERATION;
		} else {
			PageView viewShowing = getPageViewShowing();
			if (viewShowing == null) {
				state = MovableState.E_UNSUPPORTEDOPERATION;
			} else {
				state = viewShowing.checkMovable(dx, dy);
			}
		}
		return state;
	}

	@Override
	public boolean movePage(int dx, int dy) {
		PageView viewShowing = getPageViewShowing();
		return viewShowing == null ? false : viewShowing.movePage(dx, dy);
	}

	// ////////////////////////////////////////process on
	// click////////////////////////////////
	private RelativeLayout mFixedMenuLayout;

	private Button mBtnFixedZoomIn;

	private Button mBtnFixedZoomOut;

	private Button mBtnFixedSwitch;

	private Button mBtnFixedGotoPage;

	private Button mBtnFixedCatalog;

	private Button mBtnFixedBookMark;

	private Button mBtnFixedAnnotationsList;

	private Button mBtnFixedcontentbox;

	private Button mBtnFixedSearch;

	private Button mBtnFixedSet;

	private Button mBtnFixedTopTurnPageTips;

	private Animation mBtnFixedTopTurnPageTipsAnimation;

	private RelativeLayout mReflowMenuLayout;

	private Button mBtnReflowZoomIn;

	private Button mBtnReflowZoomOut;

	private Button mBtnReflowSwitch;

	private Button mBtnReflowGotoPage;

	private Button mBtnReflowCatalog;

	private Button mBtnReflowBookMark;

	private Button mBtnReflowAnnotationsList;

	private Button mBtnReflowTheme;

	private Button mBtnReflowSearch;

	private Button mBtnReflowSet;

	private RelativeLayout mFixedPercentAndTime;

	private RelativeLayout mReflowPercentAndTime;

	@Override
	public RelativeLayout getReadingMenu() {
		// Null until initLayout has run, then the menu of the current mode.
		return !isLayoutReady() ? null : isFixedType() ? mFixedMenuLayout : mReflowMenuLayout;
	}

	@Override
	public RelativeLayout updatePromptBar() {
		// Refreshes page, time and title before returning the bar for the current mode, or null
		// before the layout is ready.
		if (!isLayoutReady()) {
			return null;
		}
		setProgressAndTime();
		return isFixedType() ? mFixedPercentAndTime : mReflowPercentAndTime;
	}

	/**
	 * Shows curPage times 100 divided by the page count with two decimals; for example, page 37 of
	 * 250 shows "14.80%". A page count of 0 shows "0.00%" and avoids the division.
	 */
	private void setReflowTopPercent() {
		if (!isFixedType()) {
			if (getPageViewShowing() == null) {
				return;
			}
			long curPage = getPageViewShowing().getCurPageNo();
			if (getReaderViewActivity().getHistoryRecord().pageCount != 0) {
				DecimalFormat decFormat = new DecimalFormat("0.00");
				String formatPercent = decFormat.format((curPage * 100f) / getReaderViewActivity().getHistoryRecord().pageCount).toString();
				mReflowTopPercent.setText(formatPercent + "%");
			} else {
				mReflowTopPercent.setText("0.00%");
			}
		}
	}

	/**
	 * Books under 10000 pages show "current/total", for example "12/300"; larger books show only
	 * the page number. isChanged moves the shown page by one in the isNext direction. No pages
	 * gives "0/0", and reflow mode gives null.
	 */
	private String getFixedTopPercent(boolean isChanged, boolean isNext) {
		String percent = null;
		if (isFixedType()) {
			long countPage = getPageCount();
			if (countPage > 0) {
				if (countPage < 10000) {
					if (!isChanged) {
						percent = String.valueOf(new StringBuilder(String.valueOf(getPageViewShowing().getCurPageNo())).append("/").append(String.valueOf(countPage)));
					} else {
						if (isNext) {
							percent = String.valueOf(new StringBuilder(String.valueOf(String.valueOf((getPageViewShowing().getCurPageNo() + 1)))).append("/").append(String.valueOf(countPage)));
						} else {
							percent = String.valueOf(new StringBuilder(String.valueOf(String.valueOf((getPageViewShowing().getCurPageNo() - 1)))).append("/").append(String.valueOf(countPage)));
						}
					}
				} else {
					if (!isChanged) {
						percent = String.valueOf(getPageViewShowing().getCurPageNo());
					} else {
						if (isNext) {
							percent = String.valueOf(getPageViewShowing().getCurPageNo() + 1);
						} else {
							percent = String.valueOf(getPageViewShowing().getCurPageNo() - 1);
						}
					}
				}
			} else {
				percent = "0/0";
			}
		}
		return percent;
	}

	private void setFixedTopPercent(boolean isChanged, boolean isNext) {
		if (isFixedType()) {
			mFixedTopPage.setText(getFixedTopPercent(false, isNext));
		}
	}

	/**
	 * Makes the tip visible and starts its animation; mBtnFixedTopTurnPageTipsListenter hides it
	 * again when the animation ends.
	 */
	private void setFixedTopTurnPageTips(boolean isNext) {
		if (isFixedType()) {
			mBtnFixedTopTurnPageTips.setVisibility(View.VISIBLE);
			mBtnFixedTopTurnPageTips.startAnimation(mBtnFixedTopTurnPageTipsAnimation);
			mBtnFixedTopTurnPageTips.setText(getFixedTopPercent(false, isNext));
		}
	}

	/**
	 * Time is shown on a 24-hour HH:mm clock, taken fresh on each call.
	 */
	private void setProgressAndTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Calendar calendar = Calendar.getInstance();
		if (isFixedType()) {
			setFixedTopPercent(false, false);
			mFixedTopTime.setText(sdf.format(calendar.getTime()));
			mFixedTopBookName.setText(getCaptionForShowing());
		} else {
			setReflowTopPercent();
			mReflowTopTime.setText(sdf.format(calendar.getTime()));
			mReflowTopBookName.setText(getCaptionForShowing());
		}
	}

	/**
	 * Kept in openBookTask so onDestroy can tell the task the book was closed while it ran.
	 */
	private void openBookCloudSync() {
		openBookTask = new OpenBookCloudSyncTask();
		openBookTask.init(getReaderViewActivity(), getPageHelper(), getMetaID(), apabiidTable);
		openBookTask.execute();
	}

	/**
	 * In reflow mode the bookmark must have valid reflow info, and the view goes to its paragraph
	 * and element. Fixed mode, or a fixed view, goes to the bookmark's page. Returns false when no
	 * view is showing or the reflow info is missing.
	 */
	private boolean openBookState(CEBXBookmarkRecord bookmarkRec) {
		boolean result = false;
		PageView viewShowing = getPageViewShowing();
		if (viewShowing != null) {
			if (isFixedType()) {
				updateZoomTypeForPageGoing();
			}
			if (!isFixedType() && !(viewShowing instanceof CEBXFixedView)) {
				if (!bookmarkRec.haveValidReflowInfo()) {
					return result;
				}
				CxFlowPosition flowPos = new CxFlowPosition();
				flowPos.paraIndex = bookmarkRec.getParagraphIndex();
				flowPos.elemIndex = bookmarkRec.getElememtIndex();

				((CEBXReflowView) viewShowing).gotoPos(flowPos, true);
			} else {
				viewShowing.gotoPage(bookmarkRec.mDestPage);
			}
			result = true;
		}

		return result;
	}

	/**
	 * Jumps the visible view to a page; false only when no view is showing.
	 */
	private boolean gotoPage(int pageNo) {
		PageView viewShowing = getPageViewShowing();
		boolean result;
		if (viewShowing == null) {
			result = false;
		} else {
			if (isFixedType()) {
				updateZoomTypeForPageGoing();
			}
			viewShowing.gotoPage(pageNo);
			result = true;
		}
		return result;
	}

	/**
	 * Reflow positions cannot be applied in fixed mode, so that case returns false.
	 */
	private boolean gotoReflowPos(CxFlowPosition flowPos) {
		boolean result = true;
		final PageView viewShowing = getPageViewShowing();
		if (viewShowing == null || isFixedType()) {
			result = false;
		} else {
			((CEBXReflowView) viewShowing).gotoPos(flowPos, true);
		}

		return result;
	}

	/**
	 * A catalog selection jumps to the chosen destination's index. Any other result, including
	 * cancel, just redraws the current page.
	 */
	private void processCatalogAtvFinished(int resultCode, Intent data) {
		final PageView viewShowing = getPageViewShowing();
		if (viewShowing == null) {
			return;
		}

		switch (resultCode) {
		case ActivityCode.RESULTCODE_CATALOG_OPEN:
			if (data == null) {
				return;
			}
			Serializable obj = data.getSerializableExtra("GotoDest");
			if (obj instanceof GotoDestination) {
				GotoDestination dest = (GotoDestination) obj;
				updateZoomTypeForPageGoing();
				viewShowing.gotoPage(dest.getIndex());
			}
			break;
		default:
			viewShowing.drawCurPage(true, true, false);
			break;
		}
	}

	/**
	 * A selected bookmark is used only if it belongs to the open file and carries a record; other
	 * results just redraw the current page.
	 */
	private void processBookmarkAtvFinished(final int resultCode, final Intent data) {
		if (resultCode != ActivityCode.RESULTCODE_BOOKMARKATVSELECTED) {
			PageView view = getPageViewShowing();
			if (view != null) {
				view.drawCurPage(true, true, false);
			}
		} else {
			String filePath = data.getStringExtra("Path");
			if (filePath == null || !filePath.equals(getReaderViewActivity().getFilePath())) {
				Log.e("logic error", "file path incorrect!");
				return;
			}

			CEBXBookmarkRecord bookmarkRec = (CEBXBookmarkRecord) data.getSerializableExtra("BookmarkRecord");
			if (bookmarkRec == null) {
				Log.e("Error", "return data not set properly!");
				return;
			}
			openBookState(bookmarkRec);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base handler sees every result first, then this handler dispatches by which activity
		// it started.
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
		case ActivityCode.REQUESTCODE_NOTEATV:
			processNoteAtvFinished(resultCode, data);
			break;
		case ActivityCode.REQUESTCODE_ANNOTATIONLISTATV:
			processAnnotationAtvFinished(resultCode, data);
			break;
		default:
			break;
		}
	}

	/**
	 * Only a clicked list item is handled. Fixed mode jumps to the annotation's page, skipping -1
	 * from unknown types; reflow mode jumps to its flow position.
	 */
	private void processAnnotationAtvFinished(int resultCode, Intent data) {
		switch (resultCode) {
		case ActivityCode.RESULTCODE_ANNOTATIONLIST_ITEM_CLICKED:
			if (data == null) {
				return;
			}
			Serializable obj = data.getSerializableExtra("BaseData");
			if (obj == null || !(obj instanceof BaseData)) {
				return;
			}
			BaseData readingDataObj = (BaseData) obj;
			if (isFixedType()) {
				int pageNo = getPageNo(readingDataObj);
				if (pageNo != -1) {
					gotoProgressPage(pageNo);
				}
			} else {
				CxFlowPosition flowPos = getFlowPos(readingDataObj);
				gotoReflowPos(flowPos);
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Highlights and under- or delete-lines give their start page, notes their page, and any other
	 * type gives -1.
	 */
	private int getPageNo(BaseData data) {
		return (data instanceof Highlight) ? ((Highlight) data).getStartPageNo() : ((data instanceof CommonBaseForUnderLineAndDeleteLine) ? ((CommonBaseForUnderLineAndDeleteLine) data).getStartPageNo() : ((data instanceof Note) ? ((Note) data)
			.getPageNo() : -1));

	}

	/**
	 * Other types give a default-built CxFlowPosition.
	 */
	private CxFlowPosition getFlowPos(BaseData data) {
		CxFlowPosition reflowPos;
		if (data instanceof Highlight) {
			reflowPos = ((Highlight) data).getStartRefPos().getReflowPos();
		} else if (data instanceof CommonBaseForUnderLineAndDeleteLine) {
			reflowPos = ((CommonBaseForUnderLineAndDeleteLine) data).getStartRefPos().getReflowPos();
		} else if (data instanceof Note) {
			Note note = (Note) data;
			reflowPos = new CxFlowPosition(note.paraIndex, note.elemIndex);
		} else {
			reflowPos = new CxFlowPosition();
		}
		return reflowPos;
	}

	@Override
	public void setLineGap() {
		// Reflow only, and only when the setting differs from the cached value, so repeated calls
		// do not relayout.
		if (!isFixedType() && mLineGap != SettingsInfo.getInstance().getCEBXLineSpace()) {
			mLineGap = SettingsInfo.getInstance().getCEBXLineSpace();
			mDocWrapper.GetStructureDoc().SetLineCap(mLineGap);
		}
	}

	@Override
	public void setParaSpacing() {
		if (!isFixedType() && mParaSpacing != SettingsInfo.getInstance().getCEBXParagraphSpace()) {
			mParaSpacing = SettingsInfo.getInstance().getCEBXParagraphSpace();
			mDocWrapper.GetStructureDoc().SetParaSpacing(mParaSpacing);
		}
	}

	@Override
	public void setBlankLineStrategy() {
		if (isFixedType()) {
		}
	}

	@Override
	public void setFontSize(double fontSize) {
		if (isFixedType()) {
		}
	}

	@Override
	public void setFontSize() {
		if (isFixedType()) {
		}
	}

	@Override
	public boolean isOnClickZoomMenu(final View view) {
		// Compares ids with the current mode's zoom buttons, so the menu for that mode must
		// already be set up.
		boolean result = false;
		if (view != null) {
			if (isFixedType()) {
				if (view.getId() == mBtnFixedZoomIn.getId() || view.getId() == mBtnFixedZoomOut.getId()) {
					result = true;
				}
			} else {
				if (view.getId() == mBtnReflowZoomIn.getId() || view.getId() == mBtnReflowZoomOut.getId()) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Looks buttons up in the current content view, so it must run after the fixed layout is
	 * inflated. The menu starts hidden. Without reflow info the switch button gets the alternate
	 * icon and stops taking clicks. The content-box label follows the saved state.
	 */
	public void initFixedMenu() {
		final ReadingViewAtv readerViewActivity = getReaderViewActivity();
		mFixedMenuLayout = (RelativeLayout) readerViewActivity.findViewById(R.id.parent_tableLayout_menu);
		mFixedMenuLayout.setVisibility(View.GONE);

		mBtnFixedZoomIn = findBtnAndSetClickListener(R.id.btn_zoom_in);
		mBtnFixedZoomOut = findBtnAndSetClickListener(R.id.btn_zoom_out);

		mBtnFixedSwitch = findBtnAndSetClickListener(R.id.btn_switch);
		if (!mHasReflowInfo) {
			Drawable top = readerViewActivity.getResources().getDrawable(R.drawable.menu_switch_to_reflow_when_null);
			top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
			mBtnFixedSwitch.setCompoundDrawables(null, top, null, null);
			mBtnFixedSwitch.setClickable(false);
		} else {
			mBtnFixedSwitch.setOnClickListener(readerViewActivity);
		}
		mBtnFixedGotoPage = findBtnAndSetClickListener(R.id.btn_goto_page);
		mBtnFixedCatalog = findBtnAndSetClickListener(R.id.btn_catalog);
		mBtnFixedBookMark = findBtnAndSetClickListener(R.id.btn_bookmark);
		mBtnFixedAnnotationsList = findBtnAndSetClickListener(R.id.btn_annotations);
		
		mBtnFixedcontentbox = findBtnAndSetClickListener(R.id.btn_fixed_contentbox);
		if (readerViewActivity.getHistoryRecord().isContentBox) {
			mBtnFixedcontentbox.setText(R.string.menu_contentbox_cancel_select_name);
		} else {
			mBtnFixedcontentbox.setText(R.string.menu_contentbox_on_select_name);
		}
	
		mBtnFixedSearch = findBtnAndSetClickListener(R.id.btn_search);
		mBtnFixedSet = findBtnAndSetClickListener(R.id.btn_set);
		// The cloud-sync button keeps no field; onClick recognizes it by its id.
		findBtnAndSetClickListener(R.id.btn_cloud_sync);
		mBtnFixedTopTurnPageTips = (Button) readerViewActivity.findViewById(R.id.btn_fixed_top_turn_page_tips);
		mBtnFixedTopTurnPageTipsAnimation = AnimationUtils.loadAnimation(readerViewActivity, R.anim.reader_view_fixed_top_turn_page_tips);
		mBtnFixedTopTurnPageTipsAnimation.setAnimationListener(mBtnFixedTopTurnPageTipsListenter);
		updateSizeOfFixedMainMenu();
	}

	private Animation.AnimationListener mBtnFixedTopTurnPageTipsListenter = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			mBtnFixedTopTurnPageTips.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Reflow counterpart of initFixedMenu; the switch button stays enabled because reflow mode
	 * implies reflow info.
	 */
	public void initReflowMenu() {
		mReflowMenuLayout = (RelativeLayout) getReaderViewActivity().findViewById(R.id.parent_tableLayout_menu);
		mReflowMenuLayout.setVisibility(View.GONE);

		mBtnReflowZoomIn = findBtnAndSetClickListener(R.id.btn_zoom_in);
		mBtnReflowZoomOut = findBtnAndSetClickListener(R.id.btn_zoom_out);
		mBtnReflowSwitch = findBtnAndSetClickListener(R.id.btn_switch);
		mBtnReflowGotoPage = findBtnAndSetClickListener(R.id.btn_goto_page);
		mBtnReflowCatalog = findBtnAndSetClickListener(R.id.btn_catalog);
		mBtnReflowBookMark = findBtnAndSetClickListener(R.id.btn_bookmark);
		mBtnReflowAnnotationsList = findBtnAndSetClickListener(R.id.btn_annotations);
		mBtnReflowTheme = findBtnAndSetClickListener(R.id.btn_reflow_theme);
		mBtnReflowSearch = findBtnAndSetClickListener(R.id.btn_search);
		mBtnReflowSet = findBtnAndSetClickListener(R.id.btn_set);
		findBtnAndSetClickListener(R.id.btn_cloud_sync);
		updateSizeOfReflowMenu();
	}

	/**
	 * The activity is registered as each button's click listener.
	 */
	private Button findBtnAndSetClickListener(final int id) {
		Button button = (Button) getReaderViewActivity().findViewById(id);
		button.setOnClickListener(getReaderViewActivity());
		return button;
	}

	/**
	 * Each button gets (width - 5 + 1) / 5 pixels, and the last button of a row gets what remains
	 * so the row fills the screen. For example, a width of 1080 gives 1076 / 5 = 215, and the last
	 * button gets 1080 - 4 * 215 = 220.
	 */
	public void updateSizeOfFixedMainMenu() {
		DisplayMetrics dm = new DisplayMetrics();
		getReaderViewActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;

		final int firstRowMenuWidth = (width - FIXED_MENU_FIRST_ROW_NUM + 1) / FIXED_MENU_FIRST_ROW_NUM;
		final int secondRowMenuWidth = (width - FIXED_MENU_SECOND_ROW_NUM + 1) / FIXED_MENU_SECOND_ROW_NUM;

		mBtnFixedZoomIn.setWidth(firstRowMenuWidth);
		mBtnFixedZoomOut.setWidth(firstRowMenuWidth);
		mBtnFixedSwitch.setWidth(firstRowMenuWidth);
		
		mBtnFixedSearch.setWidth(secondRowMenuWidth);

		// the last button of a row takes the remaining width
		mBtnFixedGotoPage.setWidth(width - firstRowMenuWidth * 4);
		mBtnFixedCatalog.setWidth(secondRowMenuWidth);
		mBtnFixedBookMark.setWidth(secondRowMenuWidth);
		mBtnFixedAnnotationsList.setWidth(secondRowMenuWidth);
		mBtnFixedcontentbox.setWidth(secondRowMenuWidth);
		mBtnFixedSet.setWidth(width - secondRowMenuWidth * 4);
	}

	public void updateSizeOfReflowMenu() {
		DisplayMetrics dm = new DisplayMetrics();
		getReaderViewActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;

		// Same arithmetic as the fixed menu, applied to the reflow buttons.
		final int firstRowMenuWidth = (width - REFLOW_MENU_FIRST_ROW_NUM + 1) / REFLOW_MENU_FIRST_ROW_NUM;
		final int secondRowMenuWidth = (width - REFLOW_MENU_SECOND_ROW_NUM + 1) / REFLOW_MENU_SECOND_ROW_NUM;

		mBtnReflowZoomIn.setWidth(firstRowMenuWidth);
		mBtnReflowZoomOut.setWidth(firstRowMenuWidth);
		mBtnReflowSwitch.setWidth(firstRowMenuWidth);
		
		mBtnReflowSearch.setWidth(secondRowMenuWidth);

		mBtnReflowGotoPage.setWidth(width - firstRowMenuWidth * 4);
		mBtnReflowCatalog.setWidth(secondRowMenuWidth);
		mBtnReflowBookMark.setWidth(secondRowMenuWidth);
		mBtnReflowAnnotationsList.setWidth(secondRowMenuWidth);
		mBtnReflowTheme.setWidth(secondRowMenuWidth);
		mBtnReflowSet.setWidth(width - secondRowMenuWidth * 4);
	}

	/**
	 * Syncs the history page count with the document and restores page and content box. If the
	 * saved orientation is invalid or differs from the current one, the page is drawn and zoom
	 * type 4 is applied with correction; otherwise the saved scale, offsets and zoom type are
	 * reused. The memory holder gets twice width times height.
	 */
	private CEBXPageView createFixedPageView(int width, int height) {
		CEBXPageView pv;

		HistoryRecord historyRecord = getReaderViewActivity().getHistoryRecord();
		int pageCount = mDocWrapper.GetPageCount();
		if (historyRecord.pageCount != pageCount) {
			historyRecord.pageCount = pageCount;
		}

		CustomViewConfig readingViewConfig = new CustomViewConfig() {
			@Override
			public int getZoomTypeForLandscape() {
				return SettingsInfo.getInstance().mCommon.getZoomTypeForLandscapeView();
			}
		};

		pv = new CEBXFixedView(getReaderViewActivity(), mDocWrapper, pageCount, width, height, readingViewConfig);

		int sizeWithBuff = (width * height) << 1;
		pv.setMemHolder(new SolidViewMemHolder(sizeWithBuff));

		pv.setCurPageNo((int) historyRecord.curPageNum);
		pv.setContentBox(historyRecord.isContentBox);
		if (!historyRecord.isOrientationValid() || historyRecord.isLandscapeOrientation() != getReaderViewActivity().isLandscapeOriented()) {
			pv.drawCurPage(false, false, false);
			((CEBXFixedView) pv).setZoomTypeWichCorrection(4, null);
		} else {
			pv.setScale(historyRecord.fixedScale);
			pv.setOffsetX(historyRecord.offsetX);
			pv.setOffsetY(historyRecord.offsetY);
			pv.setZoomType(historyRecord.zoomType);
		}

		return pv;
	}

	/**
	 * Restores scale, base position, paragraph, element and row count from history, so the view
	 * opens where reading stopped.
	 */
	private CEBXPageView createReflowPageView(int width, int height) {
		CEBXPageView pv;

		HistoryRecord historyRecord = getReaderViewActivity().getHistoryRecord();

		pv = new CEBXReflowView(getReaderViewActivity(), mDocWrapper, historyRecord.pageCount, width, height);
		pv.setScale(historyRecord.reflowScale);
		pv.setBasePosY(historyRecord.basePosY);
		pv.setParaIndex(historyRecord.paraIndex);
		pv.setElemIndex(historyRecord.elemIndex);
		pv.setRowCount(historyRecord.rowCount);

		pv.setMemHolder(new SolidViewMemHolder(width * height));
		return pv;
	}

	/**
	 * Dispatches menu buttons by id, shared by both modes since the layouts use the same ids.
	 */
	@Override
	public void onClick(View view) {

		PageView currentPageView = mCurrentPageView;
		PageView nextPageView = mNextPageView;

		Intent settingsIntent;

		switch (view.getId()) {
		// Zooms the visible view, then copies its scale to the hidden one, so the next page turn
		// keeps the new zoom. Zoom out works the same way.
		case R.id.btn_zoom_in: {
			if (isFixedType()) {
				if (mFirstContentLayoutVisible) {
					currentPageView.onPageZoomIn();
					nextPageView.setScale(currentPageView.getScale());
				} else {
					nextPageView.onPageZoomIn();
					currentPageView.setScale(nextPageView.getScale());
				}
			} else {
				if (mFirstContentLayoutVisible) {
					currentPageView.onPageZoomIn();
					nextPageView.setScale(currentPageView.getScale());
				} else {
					nextPageView.onPageZoomIn();
					currentPageView.setScale(nextPageView.getScale());
				}
			}
			break;
		}

		case R.id.btn_zoom_out: {
			if (isFixedType()) {
				if (mFirstContentLayoutVisible) {
					currentPageView.onPageZoomOut();
					nextPageView.setScale(currentPageView.getScale());
				} else {
					nextPageView.onPageZoomOut();
					currentPageView.setScale(nextPageView.getScale());
				}
			} else {
				if (mFirstContentLayoutVisible) {
					currentPageView.onPageZoomOut();
					nextPageView.setScale(currentPageView.getScale());
				} else {
					nextPageView.onPageZoomOut();
					currentPageView.setScale(nextPageView.getScale());
				}
			}
			break;
		}

		case R.id.btn_search: {
			changeSearchShowingState();
			break;
		}

		// Any exception from opening the go-to dialog is shown as the numeric-only error toast.
		case R.id.btn_goto_page:
			try {
				onGotoPage();
			} catch (final Exception ex) {
				Toast.makeText(getReaderViewActivity(), R.string.error_numeric_only, Toast.LENGTH_SHORT).show();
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

		// Settings open with the cebx extension flag; the result comes back through
		// processSettingsFinished.
		case R.id.btn_set:
			SettingsInfo.getInstance().mLastStateGotoSet = 2;
			settingsIntent = new Intent(getReaderViewActivity(), ReaderSettingsActivity.class);
			settingsIntent.putExtra("FileExtName", "cebx");
			getReaderViewActivity().startActivityForResult(settingsIntent, ActivityCode.REQUESTCODE_SETTINGSATV);
			break;

		case R.id.btn_switch:
			switchFlow();
			break;

		case R.id.btn_annotations:
			annotationsListActivity();
			break;
		case R.id.btn_fixed_contentbox:
			showContenBox();
			break;
		case R.id.btn_cloud_sync:
			doCloudSync();
			break;
		default:
			break;
		}
	}

	/**
	 * Fixed mode only. It toggles content box mode, resets the zoom type by orientation (landscape
	 * 1, otherwise 2), redraws, and makes the button label match the new state.
	 */
	private void showContenBox() {
		if (isFixedType()) {
			PageView viewShowing = getPageViewShowing();
			if (viewShowing != null) {
				viewShowing.setContentBox(!viewShowing.getContentBox());
				boolean isLandscapeOriented = getReaderViewActivity().isLandscapeOriented();
				int zoomType = isLandscapeOriented ? 1 : 2;
				viewShowing.setZoomType(zoomType);
				viewShowing.drawCurPage(false, true, true);
				if (viewShowing.getContentBox()) {
					if (mBtnFixedcontentbox != null) {
						mBtnFixedcontentbox.setText(R.string.menu_contentbox_cancel_select_name);
					}
				} else {
					if (mBtnFixedcontentbox != null) {
						mBtnFixedcontentbox.setText(R.string.menu_contentbox_on_select_name);
					}
				}
			}
		}
	}

	/**
	 * Opens the catalog only when the document has an outline; otherwise shows a no-catalog toast.
	 */
	private void catalogActivity() {
		Intent intent = new Intent();
		intent.setClass(getReaderViewActivity(), CatalogActivity.class);
		Bundle bundle = new Bundle();
		if (!createCatalogInfo(bundle)) {
			Log.d("DebugInfo", "Failed to create catalog info.");
			Toast.makeText(getReaderViewActivity(), R.string.catalog_no_catalog, Toast.LENGTH_SHORT).show();
		} else {
			intent.putExtras(bundle);
			getReaderViewActivity().startActivityForResult(intent, ActivityCode.REQUESTCODE_CATALOGATV);
		}
	}

	/**
	 * Passes the document wrapper itself as the serializable outline source, plus the current
	 * page, so the catalog can mark where the reader is.
	 */
	private boolean createCatalogInfo(Bundle bundle) {
		boolean result = false;

		if (mDocWrapper != null) {
			CEBXOutlineWrapper outline = mDocWrapper.GetOutline();
			if (outline != null) {
				bundle.putSerializable("OutlineGetter", mDocWrapper);
				bundle.putLong("CurIndex", getPageViewShowing().getCurPageNo());
				result = true;
			}
		}
		return result;
	}

	/**
	 * Starts the bookmarks screen only when a bookmark record for the visible position could be
	 * created.
	 */
	private void bookmarkActivity() {
		Intent intent = new Intent();
		intent.setClass(getReaderViewActivity(), BookmarksActivity.class);
		Bundle bundle = new Bundle();
		if (createBookMarkInfo(bundle)) {
			intent.putExtras(bundle);
			getReaderViewActivity().startActivityForResult(intent, ActivityCode.REQUESTCODE_BOOKMARKATV);
		}
	}

	private void annotationsListActivity() {
		// The document reaches the annotation list through a static field, not through the intent.
		AnnotationActivity.mDocWrapper = mDocWrapper;
		Intent intent = new Intent();
		intent.setClass(getReaderViewActivity(), AnnotationActivity.class);
		getReaderViewActivity().startActivityForResult(intent, ActivityCode.REQUESTCODE_ANNOTATIONLISTATV);
	}

	/**
	 * Requires an open document. Reflow info exists only when the structure doc is present and not
	 * empty.
	 */
	private boolean haveReflowInfo() {
		CEBXStructureDocWrapper structureDoc = mDocWrapper.GetStructureDoc();
		return structureDoc != null && !structureDoc.IsEmpty();
	}

	/**
	 * Needs a bundle, the cache root, a file path, the document and a visible view. It adds path,
	 * title, cache dir, meta ID and a bookmark for the visible position; false if the bookmark
	 * cannot be made.
	 */
	private boolean createBookMarkInfo(final Bundle bundle) {
		boolean result = false;

		final ReadingViewAtv atv = getReaderViewActivity();
		if (bundle == null || ReaderDataEntry.getInstance().getApabiReaderCacheRoot() == null || getReaderViewActivity().getFilePath() == null || mDocWrapper == null) {
			return result;
		}

		PageView pageView = getPageViewShowing();
		if (pageView == null) {
			return result;
		}

		bundle.putString("Path", atv.getFilePath());
		bundle.putString("BookName", getFileTitle());
		bundle.putString("CacheDir", ReaderDataEntry.getInstance().getApabiReaderCacheRoot());
		bundle.putString("MetaID", getMetaID());
		BookmarkProcessor processor = new BookmarkProcessor();
		BookmarkRecord record = processor.createBookmark(mDocWrapper, pageView, isFixedType());
		if (record != null) {
			bundle.putSerializable("BookmarkRecord", record);
			result = true;
		}

		return result;
	}

	/**
	 * The caller tells the dialog the page count and the chapter title for each page. Picking a
	 * page jumps the visible view and discards the dialog, so the next request builds a new one.
	 */
	private void onGotoPage() {

		if (mGotoView == null) {
			mGotoView = new GotoView();
		}

		final GotoViewCaller caller = new GotoViewCaller() {

			@Override
			public Context getContext() {
				return getReaderViewActivity();
			}

			@Override
			public LayoutInflater getLayoutInflater() {
				return getReaderViewActivity().getLayoutInflater();
			}

			@Override
			public int getPageCount() {
				return (int) CEBXReadingViewHandler.this.getPageCount();
			}

			@Override
			public String getTitleForPageNo(int pageNo) {
				return getChapter(pageNo);
			}

			@Override
			public void gotoPage(final int destPageNo) {
				mIsGotoPageDlgShowing = false;
				getPageViewShowing().gotoPage(destPageNo);
				mGotoView = null;
			}

		};

		mGotoView.show(caller, getPageViewShowing().getCurPageNo());
		mIsGotoPageDlgShowing = true;
	}

	/**
	 * Chapter title for a page, or null when the document has no outline or the lookup fails.
	 */
	private String getChapter(int curPage) {
		CatalogTreeNode outline = getCatalog(curPage);
		return outline == null ? null : outline.getTitle();
	}

	/**
	 * Reads the history record on every call, so the outputType change made in viewSwitch takes
	 * effect at once everywhere.
	 */
	private boolean isFixedType() {
		return getReaderViewActivity().getHistoryRecord().outputType == 1;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Only the go-to dialog needs rotation forwarded; page views are resized by the layout
		// listener.
		if (mIsGotoPageDlgShowing && mGotoView != null) {
			mGotoView.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * The chapter map is built from the outline on first use. Lookup exceptions are printed and
	 * give null.
	 */
	private CatalogTreeNode getCatalog(long pageNum) {
		CatalogTreeNode node = null;

		if (mDocWrapper != null) {
			CEBXOutlineWrapper outline = mDocWrapper.GetOutline();
			if (outline != null) {
				if (mPage2Chapter == null) {
					mPage2Chapter = new PageIndex2ChapterIndex(outline);
				}
				try {
					node = mPage2Chapter.getChapterByFixedInfo(pageNum);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return node;
	}

	// ////////////////////implement of interface
	// PageHelper///////////////////////////////////////////////////////

	@Override
	public void getCurProgressInfo(ProgressInfo progressInfo) {
		// Fills the sync progress record with author, meta ID, version "1.0" and format "CEBX".
		// The position fields are set only when a view is showing.
		progressInfo.resetModifyTime();
		String author = ReaderDataEntry.getInstance().getReadingDataAuthor();
		progressInfo.setAuthor(author);
		progressInfo.setBookID(getMetaID());
		progressInfo.setVersion("1.0");
		progressInfo.setBookFormat("CEBX");
		if (getPageViewShowing() != null) {
			int pageNum = getPageViewShowing().getCurPageNo();
			int paraIndex = getPageViewShowing().getParaIndex();
			int elemIndex = getPageViewShowing().getElemIndex();
			progressInfo.setPageNum(pageNum);
			progressInfo.setParaIndex(paraIndex);
			progressInfo.setElemIndex(elemIndex);
		}
	}

	@Override
	public void gotoProgressPage(int pageNo) {
		// Used by sync to restore a page; needs a visible view.
		getPageViewShowing().gotoPage(pageNo);
	}

	private PageHelper getPageHelper() {
		return this;
	}

	/**
	 * Copies a progress record into a notes row, turning the numeric position fields into strings.
	 */
	private void convert2NotesDataItem(ProgressInfo src, NotesDataItem dst) {
		dst.version = src.version;
		dst.createTime = src.getCreationTime();
		dst.lastModeTime = src.getLastModeTime();
		dst.author = src.author;
		dst.bookID = src.bookID;
		dst.bookFormat = src.bookFormat;
		dst.pageNum = String.valueOf(src.pageNum);
		dst.paraIndex = String.valueOf(src.paraIndex);
		dst.elemIndex = String.valueOf(src.elemIndex);
	}

	@Override
	public void refreshPage() {
		refreshView();
	}

	public void processSettingsFinished(int resultCode, Intent data) {
		// Applies and redraws only when the settings screen reported changes.
		if (SettingsInfo.getInstance().mHasChanges) {
			setSettingsInfo();
			refreshView();
		}
	}

	public void initializeSettingsInfo(boolean isNewFile) {
		// Applies both groups of settings unconditionally at open time, unlike setSettingsInfo.
		setCommonSettingsInfo();
		setCEBXSettingsInfo();
	}

	/**
	 * Without reflow info the mode is always fixed. A new file takes the mode from the CEBX
	 * read-mode setting. A file with history keeps its saved mode.
	 */
	private void updateOutputTypeOfHistory(boolean isNewFile) {
		HistoryRecord historyRecord = getReaderViewActivity().getHistoryRecord();
		if (!haveReflowInfo()) {
			historyRecord.outputType = 1;
		} else if (isNewFile) {
			final int readModeFromSettings = SettingsInfo.getInstance().mCEBX.mReadMode;
			if (readModeFromSettings == SettingsInfo.READ_STATE_FIXED) {
				historyRecord.outputType = 1;
			} else {
				historyRecord.outputType = 2;
			}
		}
	}

	public void setSettingsInfo() {
		// Each group is applied only if its own change flag is set.
		if (SettingsInfo.getInstance().mCommon.mHasChanges) {
			setCommonSettingsInfo();
		}
		if (SettingsInfo.getInstance().mCEBX.mHasChanges) {
			setCEBXSettingsInfo();
		}
	}

	public void setCommonSettingsInfo() {
		updateZoomTypeForPageGoing();
	}

	public void setCEBXSettingsInfo() {
		// update reflow theme, line space and paragraph space
		setReflowProperties();

		// update default fonts
		setEnDefaultFont();
		setCnDefaultFont();
	}

	/**
	 * Reflow mode only. It applies the theme text settings, then caches and pushes line gap and
	 * paragraph spacing, so setLineGap and setParaSpacing compare with the applied values.
	 */
	public void setReflowProperties() {
		if (!isFixedType() && mHasReflowInfo) {
			CEBXStructureDocWrapper flowWrapper = mDocWrapper.GetStructureDoc();
			if (flowWrapper != null) {
				if (SettingsInfo.getInstance().mCommon.getCommonTheme() == SettingsInfo.REFLOW_THEME_NIGHT) {
					flowWrapper.SetUseDocumentFont(-17);
					flowWrapper.SetTextColor(255, 255, 255, 255);
				} else {
					flowWrapper.SetUseDocumentFont(-1);
					flowWrapper.SetTextColor(255, 0, 0, 0);
				}
				mLineGap = SettingsInfo.getInstance().getCEBXLineSpace();
				mParaSpacing = SettingsInfo.getInstance().getCEBXParagraphSpace();
				flowWrapper.SetLineCap(mLineGap);
				flowWrapper.SetParaSpacing(mParaSpacing);
			}
		}
	}

	// ///////////////////////////////////////////for
	// reflow/////////////////////////////////////////////////////////
	@Override
	public boolean isTextSelectionSupported() {
		// Text selection is offered in both modes.
		return true;
	}

	/**
	 * Registers the configured Chinese font by file name with the document. If registration fails,
	 * the named default is set instead. An empty or missing path leaves the current font.
	 */
	private void setCnDefaultFont() {
		String registerPath;

		// evaluate the font from the settings
		registerPath = SettingsInfo.getInstance().getCEBXSettings().getCnCurFontFullPath();

		if (registerPath != null && registerPath.length() != 0) {
			String registerName = FileUtil.getFileNameByPath(registerPath);
			if (registerName != null && registerName.length() != 0) {
				if (!mDocWrapper.SetDefaultFontFaceName(registerName, 134)) {
					mDocWrapper.SetDefaultFontFaceName("DefaultGBFontName", 134);
				}
			}
		}
	}

	/**
	 * Same as setCnDefaultFont but for the Latin font, with its own fallback name and second
	 * argument.
	 */
	private void setEnDefaultFont() {
		String registerPath;

		// evaluate the font from the settings
		registerPath = SettingsInfo.getInstance().getCEBXSettings().getEnCurFontFullPath();

		if (registerPath != null && registerPath.length() != 0) {
			String registerName = FileUtil.getFileNameByPath(registerPath);
			if (registerName != null && registerName.length() != 0) {
				if (!mDocWrapper.SetDefaultFontFaceName(registerName, 0)) {
					mDocWrapper.SetDefaultFontFaceName("DefaultAnsiFontName", 0);
				}
			}
		}
	}

	// //////////////////////////////////for reflow
	// end///////////////////////////////////////////////////

	private boolean isEqualSize(Size size) {
		// False when no view is showing, which counts as a size change.
		CEBXPageView pageView = getPageViewShowing();
		boolean result;
		if (pageView == null) {
			result = false;
		} else {
			Size viewBox = pageView.getViewBox();
			result = size.equals(viewBox);
		}
		return result;
	}

	/**
	 * Last measured layout size, written by both layout listeners before comparing with the views.
	 */
	private Size mPageViewSize = new Size();

	private Activity getContext() {
		return getActivity();
	}

	private Activity getActivity() {
		return getReaderViewActivity();
	}

	private PageViewZoomOperator mZoomOperator = null;

	/**
	 * Cached, and rebuilt whenever the cached operator's kind no longer matches the mode. For
	 * example, one made in fixed mode is replaced after switching to reflow, because false == true
	 * gives false.
	 */
	@Override
	public PageViewZoomOperator createZoomOperator() {
		if (mZoomOperator == null) {
			mZoomOperator = isFixedType() ? new FixedPageZoomOperator(this) : new ReflowPageZoomOperator(this);
		} else {
			boolean fixedOperator = isFixedType() == mZoomOperator instanceof FixedPageZoomOperator;
			if (!fixedOperator) {
				mZoomOperator = isFixedType() ? new FixedPageZoomOperator(this) : new ReflowPageZoomOperator(this);
			}
		}
		return mZoomOperator;
	}

	/**
	 * Margins apply only to reflow views; fixed pages keep their own geometry.
	 */
	public void setMargin() {
		if (!isFixedType()) {
			if (mCurrentPageView != null) {
				setViewMargin(mCurrentPageView);
			}
			if (mNextPageView != null) {
				setViewMargin(mNextPageView);
			}
		}
	}

	public void setViewMargin(PageView pageView) {
		// Skipped when settings or their margins are unavailable.
		if (SettingsInfo.getInstance() == null || SettingsInfo.getInstance().mPageMargin == null) {
			return;
		}

		final int left = SettingsInfo.getInstance().mPageMargin.mLeftPageMargin;
		final int right = SettingsInfo.getInstance().mPageMargin.mRightPageMargin;
		final int top = SettingsInfo.getInstance().mPageMargin.mTopPageMargin;
		final int bottom = SettingsInfo.getInstance().mPageMargin.mBottomPageMargin;

		pageView.setMargin(left, right, top, bottom);
	}

	// ////////////////for apabiid////////////////////////
	private EditTableManger apabiidTable;

	/**
	 * Type 2 documents take the ID from the content path; any other type reads docID from the
	 * document info. With no document yet, the ID comes from an empty CommonDocInfo.
	 */
	private String getMetaID() {
		String result;
		switch (docSecurityType) {
		case 2: {
			String filePath = getReaderViewActivity().getFilePath();
			result = FileUtil.getMetaIDByContentPath(filePath);
			break;
		}
		default: {
			CommonDocInfo docInfo = new CommonDocInfo();
			if (mDocWrapper != null) {
				mDocWrapper.GetDocInfo(docInfo);
			}
			result = docInfo.docID;
			break;
		}
		}
		return result;
	}

	public RelativeLayout getFixedSelectorLayout() {
		// Null outside fixed mode, so callers cannot pick up the wrong mode's popup.
		return !isFixedType() ? null : mFixedSelectorLayout;
	}

	public RelativeLayout getReflowSelectorLayout() {
		return isFixedType() ? null : mReflowSelectorLayout;
	}

	@Override
	public RelativeLayout getSelectorMenu() {
		// Unlike the two getters above, returns the current mode's popup without a null guard.
		return (isFixedType()) ? mFixedSelectorLayout : mReflowSelectorLayout;
	}

	@Override
	public boolean onDownClick(Point pt, SelectionCallback callback) {
		// With a selection, the menu is toggled and the tap is tested against the selection.
		// Without one, annotations are hit-tested. A miss hides a showing menu and counts as
		// handled. A hit on a note opens it for editing.
		boolean ret;
		if (haveSelected()) {
			reverseMenuShowingState(callback);
			ret = downClickSelected(pt, callback);
		} else {
			ret = hitReadingData(pt);
			if (!ret) {
				if (callback != null && callback.isMenuShowing()) {
					callback.hideMenu();
					ret = true;
				} else {
					ret = false;
				}
			} else {
				ReadingDataUIMgr readingDataMgr = getReadingDataMgr();
				// a hit note is opened for editing
				if (readingDataMgr.getTypeOfHitObject() == ReadingDataType.NOTE) {
					Note note = readingDataMgr.getHitNote();
					if (note == null) {
						ReaderLog.e("CEBXHandler", "program error");
						ret = false;
					} else {
						editNote(readingDataMgr, note);
					}
				}
			}
		}

		return ret;
	}

	private boolean hitReadingData(Point pt) {
		final ReadingDataUIMgr rdMgr = getReadingDataMgr();
		// False when the page has no reading data manager or nothing is hit.
		return rdMgr != null && rdMgr.hitReadingData(pt.x, pt.y, getPageViewShowing()) != null;
	}

	/**
	 * Hides a showing menu. Otherwise pops up the selection menu and places it at the selection's
	 * bounding box when that can be found.
	 */
	private void reverseMenuShowingState(SelectionCallback callback) {
		if (callback.isMenuShowing()) {
			callback.hideMenu();
		} else {
			callback.popupMenuOnTextSelected(true);

			final TextSelector textSelector = getTextSelector();
			if (textSelector != null) {
				final Rect rect = new Rect();
				if (textSelector.getBoundingBoxOfSelected(rect, getPageViewShowing())) {
					callback.setMenuPosition(rect);
				}
			}
		}
	}

	/**
	 * Shows the magnifier and tests the tap against the selection handles. A tap that hits nothing
	 * hides the menu and clears the selection. The page is redrawn either way, and true is
	 * returned whenever a selection existed.
	 */
	private boolean downClickSelected(Point pt, SelectionCallback callback) {
		boolean result = false;

		final TextSelector textSelector = getTextSelector();
		if (textSelector != null && textSelector.haveSelected()) {
			setMagnifierVisible(true, false);
			FloatPoint docCoord = clientToLogic(pt);
			HitStatus status = textSelector.hitHandle(docCoord, false);
			if (status.isNothingHit()) {
				callback.hideMenu();
				textSelector.clearSelected();
				invalidatePageShowing();
				result = true;
			} else {
				invalidatePageShowing();
				if (!status.isNothingHit()) {
					result = true;
				}
			}
		}
		return result;
	}

	private boolean haveSelected() {
		TextSelector textSelector = getTextSelector();
		return textSelector == null ? false : textSelector.haveSelected();
	}

	/**
	 * Double taps are not handled here.
	 */
	@Override
	public boolean onDoubleTap(Point pt) {
		return false;
	}

	/**
	 * Sets the anchor bitmap before selecting so the handles can be drawn; a failed select-all is
	 * logged and returns false.
	 */
	private boolean selectAllText() {
		boolean ret = false;

		final ReadingDataUIMgr mgr = getReadingDataMgr();
		if (mgr != null) {
			final TextSelector selector = mgr.getTextSelector();
			if (selector != null) {
				setSelectionAnchorBmp(selector);
				ret = selector.selectAll(true);
				if (!ret) {
					ReaderLog.e("cebxhandler", "select all failed");
				}
			}
		}
		return ret;
	}

	/**
	 * The anchor bitmap is decoded only when the selector has none, so repeated selections reuse
	 * it.
	 */
	private void setSelectionAnchorBmp(TextSelector selector) {
		if (!selector.isAnchorBmpSet()) {
			Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.select_text_anchor);
			selector.setSelectionAnchor(bmp);
		}
	}

	/**
	 * Selects the words at the pressed point. On a miss, the selection is cleared and the
	 * nothing-selected menu is shown. On a hit, the text-selected menu pops up and the selection's
	 * vertical band is shaded, replacing any showing menu.
	 */
	@Override
	public void onLongPress(Point pt, SelectionCallback callback) {
		TextSelector selector = getTextSelector();
		if (selector != null) {
			setSelectionAnchorBmp(selector);
			FloatPoint ret = clientToLogic(pt);
			if (!selector.hitWords(ret, true)) {
				selector.clearSelected();
				if (callback != null) {
					if (callback.isMenuShowing()) {
						callback.hideMenu();
					}
					callback.popupMenuOnNothingSelected();
					invalidatePageShowing();
				}
			} else {
				invalidatePageShowing();
				if (callback != null) {
					Rect rect = new Rect();
					if (selector.getBoundingBoxOfSelected(rect, getPageViewShowing())) {
						if (callback.isMenuShowing()) {
							callback.hideMenu();
						}
						callback.popupMenuOnTextSelected(true);
						callback.shadeRect(rect.top, rect.bottom);
					}

				}
			}
		}
	}

	private void invalidatePageShowing() {
		getPageViewShowing().invalidate();
	}

	/**
	 * Reading data belongs to the visible page view, so this follows page turns. The author is
	 * filled in on first use so new annotations carry it.
	 */
	private ReadingDataUIMgr getReadingDataMgr() {
		CEBXPageView pageView = getPageViewShowing();
		final ReadingDataUIMgr ret = pageView.getReadingDataUIMgr();
		if (ret != null) {
			if (!ret.haveAuthor()) {
				ret.setAuthor(ReaderDataEntry.getInstance()
						.getReadingDataAuthor());
			}
		}
		return ret;
	}

	private TextSelector getTextSelector() {
		ReadingDataUIMgr mgr = getReadingDataMgr();
		return mgr == null ? null : mgr.getTextSelector();
	}

	@Override
	public String getCurSelectedText() {
		// Falls back to the text of an activated annotation, so search and copy also work on a
		// tapped highlight.
		String ret;
		TextSelector selector = getTextSelector();
		if (selector != null && selector.haveSelected()) {
			ret = selector.getSelectedInfo().text;
		} else {
			ret = getTextOfActivatedReadingData();
		}
		return ret;
	}

	private String getTextOfActivatedReadingData() {
		ReadingDataUIMgr rdMgr = getReadingDataMgr();
		return rdMgr == null ? null : rdMgr.getTextOfActivatedReadingData();
	}

	private FloatPoint clientToLogic(Point pt) {
		PageView pageView = getPageViewShowing();
		return pageView == null ? null : pageView.clientToLogic(pt);
	}

	@Override
	public boolean isWaitingMoveEvent() {
		// Move events matter only while a selection handle is held.
		final TextSelector textSelector = getTextSelector();
		return textSelector != null && textSelector.haveSelected() && textSelector.getHitState().isSideHit();
	}

	@Override
	public boolean haveUnfinishedOperation() {
		// A selection counts as unfinished; otherwise the visible view's pending state decides.
		TextSelector textSelector = getTextSelector();
		boolean haveSelected = textSelector == null ? false : textSelector.haveSelected();
		return haveSelected ? true : getPageViewShowing().isPendingState();
	}

	@Override
	public void unSelectContent() {
		// Clears only the selection of the visible view.
		final TextSelector textSelector = getTextSelector();
		if (textSelector != null) {
			textSelector.clearSelected();
		}
	}

	/**
	 * Marks the drag so onMotionUp reopens the menu. When a handle actually moves, the menu is
	 * hidden and the magnifier shown; the page is redrawn either way.
	 */
	@Override
	public void onMove(Point pt, SelectionCallback callback) {
		if (!isWaitingMoveEvent()) {
			return;
		}
		final TextSelector textSelector = getTextSelector();
		if (textSelector == null) {
			return;
		}
		mSelectedRectDragged = true;

		FloatPoint docCoord = clientToLogic(pt);
		if (docCoord == null) {
			return;
		}
		if (!textSelector.moveHandle(docCoord)) {
			invalidatePageShowing();
		} else {
			if (callback != null) {
				callback.hideMenu();
			}
			setMagnifierVisible(true, false);
			invalidatePageShowing();
		}
	}

	/**
	 * Set by onMove and cleared by onMotionUp.
	 */
	private boolean mSelectedRectDragged = false;

	@Override
	public boolean onMotionUp(MotionEvent event, SelectionCallback callback) {
		boolean result = true;
		final PageView pageViewShowing = getPageViewShowing();
		if (!clearPendingStateAndUpdate(pageViewShowing)) {
			setMagnifierVisible(false, true);
			if (mSelectedRectDragged) {
				mSelectedRectDragged = false;
				if (callback == null) {
					result = false;
				} else {
					TextSelector textSelector = getTextSelector();
					if (textSelector == null) {
						result = false;
					} else {
						if (callback.isMenuShowing()) {
							callback.hideMenu();
						}
						callback.popupMenuOnTextSelected(true);
						final Rect rect = new Rect();
						if (textSelector.getBoundingBoxOfSelected(rect, pageViewShowing)) {
							callback.setMenuPosition(rect);
						}
					}
				}
			}
		}

		return result;
	}

	private void setMagnifierVisible(boolean show, boolean refresh) {
		ReadingDataUIMgr readingDataMgr = getReadingDataMgr();
		if (readingDataMgr != null) {
			SelectionUI selUI = readingDataMgr.getSelectionUI();
			if (selUI != null) {
				selUI.setMagnifierVisible(show);
				if (refresh) {
					invalidatePageShowing();
				}
			}
		}

	}

	/**
	 * Returns true after clearing and redrawing a pending view, false when there was nothing
	 * pending.
	 */
	private boolean clearPendingStateAndUpdate(final PageView pageViewShowing) {
		boolean result = true;
		if (!pageViewShowing.isPendingState()) {
			result = false;
		} else {
			pageViewShowing.clearPendingState();
			pageViewShowing.drawCurPage(true, true, true);
		}
		return result;
	}

	/**
	 * Id 24 is handled before the reading data manager is looked up, so search opens even without
	 * one. The switch maps the other ids to annotation actions, after which the page is redrawn.
	 * Ids 1, 2, 3, 23, 24 and 34 then hide the callback's menu, while select-all and copy leave it
	 * open.
	 */
	@Override
	public void onMenuItemClicked(int menuClickId, MenuParam param) {

		// search selected content
		if (24 == menuClickId) {
			showSearch(true);
			return;
		}

		final ReadingDataUIMgr mgr = getReadingDataMgr();
		if (mgr == null) {
			return;
		}

		switch (menuClickId) {
		case 1:
			mgr.storeAsHighlight(mDocWrapper, apabiidTable);
			break;
		case 2:
			mgr.storeAsUnderline(mDocWrapper, apabiidTable);
			break;
		case 3:
			mgr.storeAsDeleteline(mDocWrapper, apabiidTable);
			break;

		case 11:
			selectAllText();
			// After select-all, the text menu pops up only if something was actually selected.
			if (param != null && param.callback != null) {
				if (haveSelected()) {
					param.callback.popupMenuOnTextSelected(true);
				}
			}
			break;

		case 21: {
			String data = getCurSelectedText();
			if (data != null) {
				ClipboardUtil.setText(getActivity(), data);
			}

			break;
		}

		case 23:
			createAndEditNote(mgr, "Add");

			break;

		case 24: {
			showSearch(true);
			TextSelector textSelector = getTextSelector();
			if (textSelector != null) {
				textSelector.clearSelected();
			}
			break;
		}

		case 34:
			mgr.deleteHitObject(apabiidTable);
			break;

		default:
			break;
		}

		invalidatePageShowing();

		if (param == null || param.callback == null) {
			return;
		}
		switch (menuClickId) {
		case 1:
		case 2:
		case 3:
		case 23:
		case 24:
		case 34:
			param.callback.hideMenu();
			break;
		default:
			break;
		}

	}

	/**
	 * Opens an existing note for editing with the "Update" flag.
	 */
	private void editNote(final ReadingDataUIMgr mgr, final Note note) {
		if (note == null) {
			return;
		}

		startNoteActivity(note, "Update");
	}

	/**
	 * Stores the selection as a note first, so the editor always gets a saved note; false if there
	 * is no notes manager or storing fails.
	 */
	private boolean createAndEditNote(final ReadingDataUIMgr mgr, String editFlag) {
		boolean result = false;
		final NotesUIMgr noteMgr = mgr.getNotesUIMgr();
		if (noteMgr != null) {
			final Note note = mgr.storeAsNote(mDocWrapper, ReaderDataEntry.getInstance().getReadingDataAuthor());
			if (note != null) {
				result = startNoteActivity(note, editFlag);
			}
		}
		return result;
	}

	/**
	 * The note and edit flag travel in the intent bundle and come back to processNoteAtvFinished.
	 */
	private boolean startNoteActivity(final Note note, String editFlag) {
		boolean result;
		if (getReaderViewActivity() == null || note == null) {
			result = false;
		} else {
			Intent intent = new Intent();
			intent.setClass(getReaderViewActivity(), NoteActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("Note", note);
			bundle.putString("EditFlag", editFlag);
			intent.putExtras(bundle);
			getReaderViewActivity().startActivityForResult(intent, ActivityCode.REQUESTCODE_NOTEATV);
			result = true;
		}
		return result;
	}

	/**
	 * Every returned note is recorded in the sync edit table with the editor's flag, whatever the
	 * result code. Result 123 then deletes the note and RESULTCODE_NOTE_DONE updates it, each
	 * followed by a redraw.
	 */
	public void processNoteAtvFinished(int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		final Note note = (Note) data.getSerializableExtra("Note");
		final String editFlag = data.getStringExtra("EditFlag");
		if (note != null) {
			EditAnnoItem item = new EditAnnoItem(note.getAnnoID(), "Note", editFlag);
			item.author = note.author;
			item.createTime = Converter.dateToString(note.creationTime);
			item.lastModeTime = Converter.dateToString(note.lastModeTime);
			item.pageNum = String.valueOf(note.pageNum);
			item.paraIndex = String.valueOf(note.paraIndex);
			item.elemIndex = String.valueOf(note.elemIndex);
			item.position = Converter.positionToString(note.mPos);
			item.content = note.mContent.getContent();
			apabiidTable.addEditRecord(item);

			if (resultCode == 123) {
				getReadingDataMgr().deleteNote(note);
				invalidatePageShowing();
			} else if (resultCode == ActivityCode.RESULTCODE_NOTE_DONE) {
				boolean haveChanges = true;

				if (haveChanges) {
					getReadingDataMgr().getNotesUIMgr().updateNote(note);
				}
				invalidatePageShowing();
			}
		}
	}

	// /////////////////////////implementation for the method in
	// ReadingViewHandler/////////////////////////////

	@Override
	public boolean haveAnnotations() {
		return true;
	}

	/**
	 * Delegates to the activated annotation's box.
	 */
	@Override
	public boolean getBoundingBoxOfInvolved(Rect rect) {
		return getBoundingBoxOfActivatedAnnotation(rect);
	}

	/**
	 * Copies the activated annotation's bounds into the caller's rect. Returns false when nothing
	 * is activated or the bounds are missing.
	 */
	@Override
	public boolean getBoundingBoxOfActivatedAnnotation(Rect dest) {
		boolean result = false;
		final ReadingDataUIMgr rdMgr = getReadingDataMgr();
		if (rdMgr == null || !rdMgr.haveActivatedAnnotation()) {
			return result;
		}
		Rect rect = rdMgr.getBoundsOfActivated(getPageViewShowing());
		if (rect == null) {
			ReaderLog.e("CEBX handler, get bounding box", "unexpected");
		} else {
			dest.left = rect.left;
			dest.right = rect.right;
			dest.top = rect.top;
			dest.bottom = rect.bottom;
			result = true;
		}
		return result;
	}

	@Override
	public int getTypeOfActivatedAnnotation() {
		// NONE when the page has no reading data manager.
		ReadingDataUIMgr rdMgr = getReadingDataMgr();
		return rdMgr == null ? ReadingDataType.NONE
				: rdMgr.getTypeOfHitObject();
	}

	/**
	 * Recolours the activated annotation, records the edit in the sync table, and redraws.
	 */
	@Override
	public void setColorOfActivatedAnnotation(int color) {
		final ReadingDataUIMgr rdMgr = getReadingDataMgr();
		if (rdMgr == null) {
			return;
		}
		rdMgr.setColorOfActivated(color, apabiidTable);
		invalidatePageShowing();
	}

	@Override
	public void cancelActivatedStateOfAnnotation() {
		// Leaves the page as drawn; no redraw here.
		final ReadingDataUIMgr rdMgr = getReadingDataMgr();
		if (rdMgr == null) {
			return;
		}
		rdMgr.cancelActivatedState();
	}

}
