/*
 * Runs keyword search inside a plain-text book and highlights the hits one page at a time. The
 * inner Face search bar supplies the keyword. startSearchInBook then sets up a
 * TxtBookContentSearcherWrapper at the start offset of the page in view and starts a SearchTask,
 * which scans the file block by block off the UI thread. The task returns one page of hits, and
 * showSearchResultAndUpdateBar draws them through a TXTViewSearchHighlighter that init installs as
 * the page view's extra drawer, while the page view is shrunk by the bar height. init must run
 * first, and a file path must be set, before a search can start; previous and next then walk the
 * searcher's history of pages already shown.
 */
package com.galvovex.apabi.reader.view.txt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvovex.apabi.domain.doc.txt.searchcore.TxtBookContentSearcherWrapper;
import com.galvovex.apabi.domain.doc.txt.searchcore.TxtContentSearcher.TxtSearchResult;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one search session; init rebuilds the face, searcher, highlighter and flags below, so the
 * session state lasts until the next forced init.
 */
public class BookContentTxtSearchDelegate 
{
	private static final String TAG = "BookContentTxtSearchDelegate";
	
	private Face mFace = null;
	private ReadingViewAtv mReaderAtv = null;
	private TXTPageView mPageView = null;
	private TXTViewSearchHighlighter mHighlighter = null;
	/**
	 * Keyword read back from the edit box by startSearchInBook; highlightPageResult adds its
	 * length to a hit's offset to get the hit's end, so it must be set before any page is
	 * highlighted.
	 */
	private String mKey = null;
	private boolean mInitialized = false;
	private String mFilePath;
	private TxtBookContentSearcherWrapper mSearcher = null;
	/**
	 * Set by the first highlighted page; close reads it to decide whether to ask the user about
	 * returning to the earlier reading position.
	 */
	private boolean mPositionChanged = false;
	/**
	 * Whether the page view has already been shrunk to leave room for the search bar; cleared by
	 * init and by onConfigChanged.
	 */
	private boolean mViewSizeUpdated = false;
	/**
	 * Hit list of the page highlighted last, kept so that it can be drawn again after a redraw or
	 * a configuration change.
	 */
	private List<TxtSearchResult> mCurResultShowing = null;
	/**
	 * Set on the UI thread before a task or history step begins and cleared in onPostExecute,
	 * onCancelled or the history branch of doNext; doNext and startSearchInBook do nothing while
	 * it is set.
	 */
	private volatile boolean mIsSearchingTaskRunning = false;
	
	synchronized void setSearchingTaskState(boolean isRunning)
	{
		mIsSearchingTaskRunning = isRunning;
	}
	synchronized boolean isSearchingTaskRunning()
	{
		return mIsSearchingTaskRunning;
	}
	
	/**
	 * Wraps the search bar views of the reading activity and wires them to the outer listeners, so
	 * it has to be created after mReaderAtv is set, as init does.
	 */
	protected class Face
	{
		private static final int mIndexOfInitFace = 0;
		private static final int mIndexOfFaceOnlyNext = 1;
		private static final int mIndexOfFaceOnlyPrev = 2;
		private static final int mIndexOfFaceWithBoth = 3;
		/**
		 * Starts as "both", so the setInitFace call in init differs from the stored state and
		 * really hides both buttons.
		 */
		private int mCurFaceIndex = mIndexOfFaceWithBoth;
		
		private Button mPrevBtn = null;
		private Button mNextBtn = null;
		private EditText mEditText = null;
		private Button mSearchBtn = null;
		private RelativeLayout mLayout = null;
        
        /**
         * Must run before any of the set*Face methods, which change the button views directly.
         */
        public void initialize()
        {
            mLayout = (RelativeLayout)mReaderAtv.findViewById(R.id.common_relative_layout_search);
            mPrevBtn = (Button)mReaderAtv.findViewById(R.id.sub_btn_common_previous);
            mNextBtn = (Button)mReaderAtv.findViewById(R.id.sub_btn_common_next);
            mEditText = (EditText)mReaderAtv.findViewById(R.id.common_search_content);
            mSearchBtn = (Button)mReaderAtv.findViewById(R.id.sub_btn_common_search);
            
            mSearchBtn.setOnClickListener(mSearchBtnListener);
            mNextBtn.setOnClickListener(mNextListener);
            mPrevBtn.setOnClickListener(mPrevListener);
            mEditText.setOnKeyListener(mInputBoxListener);
        }
        
		public int getHeight()
		{
		    // Zero before initialize or before the bar has been laid out; updateViewSize treats
		    // zero as not yet measured and skips resizing.
		    return mLayout == null ? 0 : mLayout.getHeight();
		}
		
		public void show(boolean isShow)
		{
		    if (mLayout != null)
	        {
	            mLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
	        }
		}
		public boolean isShowing()
		{
		    return mLayout != null && mLayout.getVisibility() == View.VISIBLE;
		}
        
		public RelativeLayout getLayout()
        {
            return mLayout;
        }

        /**
         * Maps the two flags onto one of four states; for example (false, true) selects
         * setFaceWithNext, which shows next and hides previous.
         */
        public void setFaceState(boolean showPrevBtn, boolean showNextBtn)
		{
			boolean isPrevShowing = showPrevBtn;
			boolean isNextShowing = showNextBtn;
			if (!isNextShowing && !isPrevShowing)
			{
				setInitFace();
			}
			else if (isNextShowing && !isPrevShowing)
			{
				setFaceWithNext();
			}
			else if (!isNextShowing && isPrevShowing)
			{
				setFaceWithPrev();
			}
			else
			{
				setFaceWithBothPrevAndNext();
			}
		}
		
		public void setInitFace()
		{
			// The index check skips repeated visibility changes, so it relies on mCurFaceIndex
			// matching the views' real state.
			if (getCurFaceIndex() != mIndexOfInitFace)
			{
				mNextBtn.setVisibility(View.GONE);
				mPrevBtn.setVisibility(View.GONE);
				setCurFaceIndex(mIndexOfInitFace);
			}
		}
		public void setFaceWithNext()
		{
			if (getCurFaceIndex() != mIndexOfFaceOnlyNext)
			{
				mNextBtn.setVisibility(View.VISIBLE);
				mPrevBtn.setVisibility(View.GONE);
				setCurFaceIndex(mIndexOfFaceOnlyNext);
			}
		}
		public void setFaceWithPrev()
		{
			if (getCurFaceIndex() != mIndexOfFaceOnlyPrev)
			{
				mNextBtn.setVisibility(View.GONE);
				mPrevBtn.setVisibility(View.VISIBLE);
				setCurFaceIndex(mIndexOfFaceOnlyPrev);
			}
		}
		public void setFaceWithBothPrevAndNext()
		{
			if (getCurFaceIndex() != mIndexOfFaceWithBoth)
			{
				mNextBtn.setVisibility(View.VISIBLE);
				mPrevBtn.setVisibility(View.VISIBLE);
				setCurFaceIndex(mIndexOfFaceWithBoth);
			}
		}
		private String getKeyWord()
		{
			return String.valueOf(mEditText.getText());
		}
		
		/**
		 * Returns false and leaves the box unchanged when key is null or initialize has not run;
		 * initAndStartSearch then does not start a search.
		 */
		public boolean setKeyWord(String key)
		{
			boolean bRes = false;
			if (key == null || mEditText == null)
			{
				bRes = false;
			}
			else
			{
				mEditText.setText(key);
				bRes = true;
			}
			return bRes;
		}
		
		private void setCurFaceIndex(int curFaceIndex)
		{
			mCurFaceIndex = curFaceIndex;
		}
		private int getCurFaceIndex()
		{
			return mCurFaceIndex;
		}
	};
	
	private Face getCurFace()
	{
		return mFace;
	}
	
	public RelativeLayout getLayout()
	{
	    return mFace == null ? null : mFace.getLayout();
	}
	
	/**
	 * Forces a fresh init, puts keyWord into the box, shows the bar, sets the file path, and
	 * starts searching. The search reads the keyword back from the box, so setKeyWord has to come
	 * before it. Returns true only when a task was started.
	 */
	public boolean initAndStartSearch(ReadingViewAtv readAtv, TXTPageView pageView, String keyWord, String filePath)
	{
		boolean resultStat = false;
		
		if (init(readAtv, pageView, true))
		{
			Face curFace = getCurFace();
			if (curFace != null && curFace.setKeyWord(keyWord))
			{
				show(true);
				
				setFilePathAndBackupOldViewState(filePath);
				
				resultStat = startSearchInBook();
			}
		}
		
		return resultStat;
	}
	
	/**
	 * Does its work when not yet initialized or when forced, and only when both arguments are
	 * non-null; otherwise it returns false and keeps the current session.
	 */
	public boolean init(ReadingViewAtv readAtv, TXTPageView pageView, boolean forceReset)
	{		
		boolean isInitDone = false;
		if ((!mInitialized || forceReset)
				&& readAtv != null && pageView != null)
		{
			mReaderAtv = readAtv;
			mPageView = pageView;
			
			mFace = new Face();
			mFace.initialize();
			mFace.setInitFace();
			
			mInitialized = true;
			mSearcher = new TxtBookContentSearcherWrapper();
			mHighlighter = new TXTViewSearchHighlighter(mPageView);
			mPageView.setExtraDrawer(mHighlighter);
			mPositionChanged = false;

			mViewSizeUpdated = false;
			mCurResultShowing = null;
			isInitDone = true;
		}
		return isInitDone;
	}
	
	/**
	 * Uses the highlighter built by init, so it must be called after init.
	 */
	public void setFilePathAndBackupOldViewState(String filePath)
	{
		mFilePath = filePath;
		mHighlighter.setFilePath(filePath);
		mHighlighter.initialize();
	}
	
	/**
	 * Recomputes the shrunken view box from the new screen metrics and then redraws the current
	 * page's highlights so that they line up with the new layout.
	 */
	public void onConfigChanged()
	{
		mViewSizeUpdated = false; // will calculate it again.
		
		if (!mViewSizeUpdated)
        {
            updateViewSize(true);
            mViewSizeUpdated = true;
        }
		
		if (mCurResultShowing != null)
		{
			highlightPageResult(mCurResultShowing);
		}
	}
	
	public void refreshResultShowing()
	{
		if (mCurResultShowing != null)
		{
			highlightPageResult(mCurResultShowing);
		}
	}
	
	public void show(boolean isShow)
	{
		Face curFace = getCurFace();
		if (curFace == null)
		{
			return;
		}
		// Changes visibility only when the requested state differs from the current one.
		if (curFace.isShowing() != isShow)
		{
			curFace.show(isShow);
		}
	}
	public boolean isShowing()
	{
		Face curFace = getCurFace();
		return curFace != null ? curFace.isShowing() : false;
	}
	
	/**
	 * Fails on a null or empty keyword or an unset file path. Otherwise the searcher starts at
	 * initalOffset, the offset of the page being read, so hits are found from that page onward.
	 */
	private boolean initSearch(long initalOffset, String keyword)
	{
		boolean hasInit = false;
	
		if (keyword == null || keyword.length() == 0)
		{
			hasInit = false;
		}
		else if (mFilePath == null)
		{
			ReaderLog.e(TAG, "Doc not ready");
			hasInit = false;
		}
		else
		{
			hasInit = mSearcher.initialize(mFilePath, null, keyword);
			if (hasInit)
			{
				hasInit = mSearcher.setInitalOffset(initalOffset);
			}
		}
		return hasInit;
	}
	
	/**
	 * Called from the quit dialog. true restores the highlighter's saved position before the
	 * highlights are dropped. In both cases the page view gets the full screen back and the bar is
	 * hidden.
	 */
	private void close(boolean returnToOldState)
	{
		mSearcher.close();
		restoreViewSize(true);
		if (mHighlighter != null)
		{
			if (returnToOldState)
			{
				mHighlighter.restorePosition();
			}
			mHighlighter.cancelHighlight();
			mHighlighter.close();
		}
		
		show(false);
	}
	
	/**
	 * If no page was ever highlighted, it closes at once. Otherwise a dialog asks whether to go
	 * back, and the answer picks close(true) or close(false).
	 */
	public void close() 
	{
		if (!isReadingPositionChanged())
		{
		    mSearcher.close();
            restoreViewSize(true);
		    if (mHighlighter != null)
            {
                mHighlighter.cancelHighlight();
                mHighlighter.close();
            }
		    show(false);
		}
		else 
		{
			LinearLayout loginLayout = new LinearLayout(mReaderAtv);
			AlertDialog.Builder loginBuilder = new AlertDialog.Builder(mReaderAtv);
            loginBuilder.setTitle(R.string.search_ask_before_quit);
			loginBuilder.setView(loginLayout);
			loginBuilder.setPositiveButton(R.string.search_answerYes_before_quit,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							close(true);
						};
					});
			loginBuilder.setNegativeButton(R.string.search_answerNo_before_quit,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							close(false);
						};
					});
			loginBuilder.show();
		}
	}
	
	private boolean isReadingPositionChanged()
	{
		return mPositionChanged;
	}
	
	View.OnClickListener mNextListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			next();
		}
	};
	
	/**
	 * Synchronized on the delegate, the same lock taken by the search button and Enter key
	 * handlers.
	 */
	private synchronized void next()
	{
		doNext();
	}
	
	/**
	 * Replays pages already found in history first. Only when no later history exists does it
	 * start a SearchTask that resumes scanning where the searcher stopped. The running flag is set
	 * before either branch; the history branch clears it at once, while the task branch leaves it
	 * for onPostExecute or onCancelled.
	 */
	private void doNext()
	{
	    if (isSearchingTaskRunning())
        {
            ReaderLog.t(TAG, "doNext", "task is already running... do not respond to this click...");
            return;
        }
	    
	    setSearchingTaskState(true);
	    if (mSearcher.haveNextHistoryRecords())
	    {
            mSearcher.go2Next();
            updateSearchBar();
            List<TxtSearchResult> result = mSearcher.getCurrentHistoryRecords();
            highlightPageResult(result);
            
            setSearchingTaskState(false);
	    }
        else if (!isResults4NextPageReady()) // always false current.
        {
            SearchTask task = new SearchTask();
            task.execute((Void[])null);
        }
	}
	
	private boolean isResults4NextPageReady()
	{
	    return false; // no cache at present.
	}
	
	View.OnClickListener mPrevListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			previous();
		}
	};
	
	private synchronized void previous()
	{
	    doPrevious();
	}
	
	/**
	 * Starts no task: it only steps back in history and redraws, and when there is no earlier page
	 * it just refreshes the bar.
	 */
	private void doPrevious()
	{
        if (!mSearcher.havePreviousHistoryResults())
        {
        	updateSearchBar();
        }
        else
        {
            mSearcher.go2Previous();
            List<TxtSearchResult> result = mSearcher.getCurrentHistoryRecords();
            updateSearchBar();
            highlightPageResult(result);
        }
	}
	
	/**
	 * Treats the first hit as the page start and the last hit plus the key length as the tail; for
	 * example, key "abc" with hits at 100 and 340 gives start 100 and tail 343. It also marks the
	 * position as changed, which makes close ask before quitting.
	 */
	private void highlightPageResult(List<TxtSearchResult> result)
	{
		if (result == null || mHighlighter == null || result.isEmpty())
        {
        	if (result != null && !result.isEmpty())
        	{
        		ReaderLog.e(TAG, "highlighter not created!");
        	}
        	else
        	{
        		ReaderLog.e(TAG, "null or empty result");
        	}
        	return;
        }
		
        mCurResultShowing = result;
        if (!mPositionChanged)
        {
        	mPositionChanged = true;
        }
        long pageStartOffset = result.get(0).offset;
        long resultListTailOffset = result.get(result.size() - 1).offset + mKey.length();
        
		// Lays out the page that begins at the first hit before the highlights are drawn; the
		// returned page end is not needed here.
		mHighlighter.prepareHighlightDataAndGetPageEnd(pageStartOffset);
        
        // The cast needs the runtime list to be an ArrayList, as the lists built in SearchTask
        // are.
        mHighlighter.highlight((ArrayList<TxtSearchResult>)result, mKey.length(), pageStartOffset, resultListTailOffset);
	}
	
	View.OnClickListener mSearchBtnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			synchronized (BookContentTxtSearchDelegate.this)
			{
				startSearchInBook();
			}
		}
	};
	
	View.OnKeyListener mInputBoxListener = new View.OnKeyListener()
	{
		public boolean onKey(View v, int keyCode, KeyEvent keyEvent)
		{
			boolean hasHandled = false;
			
			// Reacts only to the release of Enter, so one key press starts one search; returning
			// true consumes the event.
			if (v != null && keyCode == KeyEvent.KEYCODE_ENTER 
	                   && keyEvent.getAction() == KeyEvent.ACTION_UP)
			{
				synchronized (BookContentTxtSearchDelegate.this)
				{
					hideVirtualKeyboard();
					startSearchInBook();
					hasHandled = true;
				}
			}
			return hasHandled;
		}
	};

	/**
	 * Reads the keyword into mKey and sets up the searcher from the current page start before
	 * starting a task. If setup fails, the flag is cleared again so that a later click can retry.
	 */
	private synchronized boolean startSearchInBook()
	{
		boolean bRes = false;
		
		final Face curFace = getCurFace();
		if (curFace == null)
		{
			ReaderLog.e(TAG, "face not ready!");
		}
		else
		{
			mKey = curFace.getKeyWord();
						
			if (isSearchingTaskRunning())
			{
				ReaderLog.t(TAG, "startSearchInBook", "task is already running... won't start immediately, do nothing ...");
			}
			else
			{	
				setSearchingTaskState(true);
				
				if (!initSearch(mPageView.getStartOffset(), mKey))
		        {
		            ReaderLog.e(TAG, "failed to intialize searcher");
		            setSearchingTaskState(false);
		        }
		        else
		        {
		            SearchTask task = new SearchTask();
		            task.execute((Void[])null);
		            bRes = true;
		        }
			}
		}
		return bRes;
	}
	
	/**
	 * Shrinks the page view and the highlighter to the screen height minus the bar height, then
	 * redraws; a 1080x1920 screen with a 120 px bar gives 1080x1800. It returns early when no page
	 * view is showing or the bar height is still zero.
	 */
	private void updateViewSize(boolean isUpdate)
	{
        
        PageView pv = mReaderAtv.getViewHandler().getPageViewShowing();
        if(pv == null){
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        mReaderAtv.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        int wScreen = dm.widthPixels;
        int hScreen = dm.heightPixels;
        int hSearchBar = mFace.getHeight();
        if (hSearchBar == 0)
        {
            return;
        }
        
        pv.setViewBox(wScreen, hScreen - hSearchBar);
        mHighlighter.setViewBox(wScreen, hScreen - hSearchBar);
        pv.drawCurPage(true, isUpdate, false);
        
	}
	
	/**
	 * Gives the page view back the whole screen; the highlighter's view box is left as it is.
	 */
	private void restoreViewSize(boolean isUpdate)
	{
        PageView pv = mReaderAtv.getViewHandler().getPageViewShowing();
        if(pv == null){
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        mReaderAtv.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int wScreen = dm.widthPixels;
        int hScreen = dm.heightPixels;
        
        pv.setViewBox(wScreen, hScreen);
        pv.drawCurPage(true, isUpdate, false);
	}
	
	/**
	 * Outcome of one background pass; the UI side ignores CANCELLED because onCancelled has
	 * already cleaned up.
	 */
	static enum ResultCodeOfBackgroundCourse 
    { 
	    FOUND, 
	    NOT_FOUND, 
	    ALL_RESULTS_FOUND, 
	    CANCELLED, 
	    ERROR 
	};
    /**
     * Runs on the UI thread from onPostExecute and shrinks the view on the first result of the
     * session before acting on the flag.
     */
    private void showSearchResultAndUpdateBar(SearchResult4Page result)
    {
    	hideVirtualKeyboard();
    	if (!mViewSizeUpdated)
        {
            updateViewSize(true);
            mViewSizeUpdated = true;
        }
    	
        switch (result.flag)
        {
            case FOUND:
                updateSearchBar();
                highlightPageResult(result.resultList);
                break;
            case NOT_FOUND:
                Toast.makeText(getLayout().getContext(), 
                        R.string.search_failed_prompt, Toast.LENGTH_LONG).show();
                updateSearchBar();
                break;
            // May carry an empty list when the scan reached the end without a new page; then only
            // the bar and the toast change.
            case ALL_RESULTS_FOUND:
            	if (result.resultList == null)
            	{
            		ReaderLog.e(TAG, "forget set empty result ?");
            	}
            	else if (!result.resultList.isEmpty())
            	{
            		highlightPageResult(result.resultList);
            	}
            	updateSearchBar();
                Toast.makeText(getLayout().getContext(), 
                        R.string.search_prompt_search_over, Toast.LENGTH_LONG).show();
            	break;
            case CANCELLED:
            	break;
            default:
                ReaderLog.e(TAG, "Program error!");
                ReaderLog.e(TAG, result.errInfo);
                break;
        }
    }
    
    private void hideVirtualKeyboard()
    {
    	UIUtils.hideVirtualKeyboard(mReaderAtv, getCurFace().getLayout());
    }
    
    /**
     * True when the scan has reached the end of the file and no record follows the current one,
     * which hides the next button.
     */
    private boolean haveNoNextWhileSearchIsOver()
    {
        return mSearcher.isAllResultsFound() && !mSearcher.haveNextRecords();
    }
	
	private void updateSearchBar()
	{
	    Face curFace = getCurFace();
		
	    if (curFace == null)
	    {
	        ReaderLog.e(TAG, "face is null!");
	        return;
	    }
	    else if (mSearcher == null || mSearcher.isEmptyResultSoFar()) // case of not show searched results yet.
	    {
	        curFace.setInitFace();
	    }
        else
        {
            // For example, with earlier pages in history and the scan not finished, both flags are
            // true and both buttons show.
            curFace.setFaceState(mSearcher.havePreviousHistoryResults(), !haveNoNextWhileSearchIsOver());
        }
	}
	
	/**
	 * One per task: the offsets bound the page that starts at the first new hit, and the flag
	 * tells the UI which branch to take.
	 */
	private static class SearchResult4Page
	{
		long pageStartOffset;
		long pageEndOffset;
		ArrayList<TxtSearchResult> resultList;
		ResultCodeOfBackgroundCourse flag;
		String errInfo = "";
	}
	
	/**
	 * An AsyncTask runs once per instance, so every search or next step creates a new task. It
	 * runs doSearching in the background and shows its dialog only after enough text has been
	 * scanned.
	 */
	private class SearchTask extends AsyncTask<Void, String, SearchResult4Page>
    {
		/**
		 * Compared with the searched length reported by the searcher, not with time, so short
		 * scans finish without showing a dialog.
		 */
		private static final long THRESHOLD_SHOW_DIALOG = 10 * 1000;
	    private ProgressDialog mProgressDialog = null;
	    /**
	     * Cleared by the cancel listener; the loops in doSearching test it between blocks, so a
	     * block already in progress finishes before the scan stops.
	     */
	    private volatile boolean mIsRunning = true;
	    private ArrayList<TxtSearchResult> mEmptyList = new ArrayList<TxtSearchResult>();
	    private SearchResult4Page mResult4Page = new SearchResult4Page();
	    
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Created here but shown later by onProgressUpdate, only after the threshold is
            // passed.
            mProgressDialog = new ProgressDialog(mReaderAtv); 
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
            {
            	public void onCancel(DialogInterface dialog)
            	{
            		mIsRunning = false;
            		boolean bRet = SearchTask.this.cancel(true);
            		if (!bRet)
            		{
            			ReaderLog.e(TAG, "failed to cancel it!");
            		}
            		// will not set task state as not running here, it will do when the task is really cancelled.
            	}
            });
            mProgressDialog.setIcon(android.R.drawable.ic_popup_sync);
            mProgressDialog.setMessage(mReaderAtv.getText(R.string.search_message_while_searching));
        }
        
        @Override
        protected SearchResult4Page doInBackground(Void... params)
        {
            if (mResult4Page.flag == ResultCodeOfBackgroundCourse.ALL_RESULTS_FOUND)
            {
                mResult4Page.resultList = mEmptyList;
                return mResult4Page;
            }
            
            if (mSearcher == null 
                    || mHighlighter == null
                    || !mSearcher.isReadyForSearch())
            {
                mResult4Page.errInfo = "probably not ready for search.";
                mResult4Page.flag = ResultCodeOfBackgroundCourse.ERROR;
                return mResult4Page;
            }
            
            if (mResult4Page.flag == ResultCodeOfBackgroundCourse.ALL_RESULTS_FOUND)
            {
                mResult4Page.resultList = mEmptyList;
                return mResult4Page;
            }
            
            // Default outcome; doSearching overwrites it whenever it reaches a definite result.
            mResult4Page.flag = ResultCodeOfBackgroundCourse.NOT_FOUND;
            
            mResult4Page.resultList = doSearching();
            
            // A cancel that arrives while doSearching runs overrides whatever it found.
            if (!mIsRunning) 
            {
            	mResult4Page.resultList = mEmptyList;
                mResult4Page.flag = ResultCodeOfBackgroundCourse.CANCELLED;
            }
            
            return mResult4Page;
        }
        
        @Override
        protected void onPostExecute(SearchResult4Page result)
        {
            super.onPostExecute(result);
            // The flag is cleared before the result is shown, so clicks handled afterwards can
            // start the next step.
            mProgressDialog.dismiss();
            setSearchingTaskState(false);
            showSearchResultAndUpdateBar(result);
        }
        
        @Override
        protected void onCancelled()
        {
        	// The cancel listener clears mIsRunning first, which stops the block loops in
        	// doSearching. The running state is released here because onPostExecute is not called
        	// for a cancelled task.
        	mIsRunning = false;
        	setSearchingTaskState(false);
            mProgressDialog.dismiss();
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Shows the dialog once; later progress calls find it showing and do nothing.
            if (!mProgressDialog.isShowing())
            {
                if (!mIsRunning)
                {
                    ReaderLog.e(TAG, "should not goes here if cancelled.");
                    return;
                }
                mProgressDialog.show();
            }
        }
        
        // shows the progress dialog once enough text has been searched
        private void updatePromptShowing()
        {
            if (mProgressDialog.isShowing() || isCancelled())
            {
                return;
            }
            // For example, once 12000 has been searched, 12000 is at least 10000, so
            // publishProgress asks the UI thread to show the dialog.
            if (mSearcher != null && mSearcher.getSearchedLengthSofar() >= THRESHOLD_SHOW_DIALOG)
            {
                 publishProgress((String[])null);
            }
        }
        
        /**
         * Works in two phases. First it scans blocks until a new hit appears or the file ends.
         * Then it finds the end of the page that starts at that hit and keeps scanning until every
         * hit up to that end is known, so one page's highlights are complete.
         */
        private ArrayList<TxtSearchResult> doSearching()
        {
            if (!mIsRunning)
            {
                return mEmptyList;
            }
            
            TxtSearchResult res = mSearcher.getNewResult();
            boolean isAllFound = mSearcher.isAllResultsFound();
            while(mIsRunning && !res.isValid && !isAllFound)
            {
                mSearcher.searchOneBlock();
                updatePromptShowing();
                res = mSearcher.getNewResult();
                isAllFound = mSearcher.isAllResultsFound();
            }
            if (!mIsRunning)
            {
                return mEmptyList;
            }
            // No new hit means the end was reached: the flag becomes NOT_FOUND if the session
            // found nothing at all, otherwise ALL_RESULTS_FOUND with whatever getAllResultsAfter
            // returns.
            if (!res.isValid)
            {
                ArrayList<TxtSearchResult> resultList = mSearcher.getAllResultsAfter();
                mResult4Page.flag = mSearcher.isEmptyResultSoFar() ?
                        ResultCodeOfBackgroundCourse.NOT_FOUND : ResultCodeOfBackgroundCourse.ALL_RESULTS_FOUND;
                return resultList;
            }
            mResult4Page.pageStartOffset = res.offset;
            // The page end comes from the highlighter laying out text from the hit's offset, so it
            // matches what will be drawn.
            mResult4Page.pageEndOffset = mHighlighter.prepareHighlightDataAndGetPageEnd(mResult4Page.pageStartOffset);
            
            if (mSearcher.isInvalidRange(mResult4Page.pageStartOffset, mResult4Page.pageEndOffset))
            {
            	ReaderLog.w(TAG, "range invalid , correct it");
            	// A corrected end of -1 aborts the pass with ERROR and an empty list.
            	if ((mResult4Page.pageEndOffset = mSearcher.getCorrectedRangeEnd(mResult4Page.pageStartOffset, 
            									mResult4Page.pageEndOffset)) == -1)
            	{
            		mResult4Page.flag = ResultCodeOfBackgroundCourse.ERROR;
            		mResult4Page.errInfo = "correct range failed";
            		return mEmptyList;
            	}
            }
            
            // Keeps scanning until hits up to the page end are ready or the whole file is done.
            while (mIsRunning)
            {
                isAllFound = mSearcher.isAllResultsFound();
                boolean isReady = mSearcher.isResultReady4Range(mResult4Page.pageEndOffset);
                if (isAllFound || isReady)
                {
                    break;
                }
                mSearcher.searchOneBlock();
                updatePromptShowing();
            }
            
            if (!mIsRunning)
            {
                return mEmptyList;
            }
            
            if (mSearcher.isInvalidRange(mResult4Page.pageStartOffset, mResult4Page.pageEndOffset))
            {
            	ReaderLog.t(TAG, "range invalid", mResult4Page.pageStartOffset);
            }
            ArrayList<TxtSearchResult> resultList = 
                					mSearcher.getResultOfRange(mResult4Page.pageEndOffset);
            // A page that starts at a valid hit should yield at least that hit, so an empty list
            // is reported as ERROR.
            if (resultList.isEmpty())
            {
            	mResult4Page.flag = ResultCodeOfBackgroundCourse.ERROR;
        		mResult4Page.errInfo = "unexpected empty result list";
        		return mEmptyList;
            }
            
            // ALL_RESULTS_FOUND only when the scan is finished and the last hit lies inside this
            // page, which lets updateSearchBar hide next.
            boolean isEnoughResults = mSearcher.isAllResultsFound() 
            							&& mSearcher.isLastResultContainedIn(mResult4Page.pageEndOffset);
            
            mResult4Page.flag = isEnoughResults ? 
            		ResultCodeOfBackgroundCourse.ALL_RESULTS_FOUND : ResultCodeOfBackgroundCourse.FOUND;
            return resultList;
        }
    }
	
	
}
