/*
 * Controls the in-book search bar for reflowed EPUB pages. It wires the Face bar's buttons and
 * input box to a searcher that scans the book page by page, and to a highlighter that marks hits
 * on the EPUBPageView. init must run first to build the Face and the highlighter. A search started
 * from the button or the Enter key creates a fresh searcher positioned at the current chapter and
 * page. It then runs SearchTask in the background, behind a progress dialog, until a page yields a
 * hit or the book is done. A running flag keeps steps from overlapping, and close() sets an
 * isReturn flag that makes the pending result be dropped.
 */
package com.galvovex.apabi.reader.view.epub.search;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.epub.EPUBPageView;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.reader.view.search.Face;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.UIUtils;
import com.galvovex.commondef.CommonSearchOption;

/**
 * <p>Description 查找栏控制器</p>
 */
public class EPUBBookContentReflowSearchDelegate {
    private static final String TAG = "FixedflowSearchDelegate";

    private Face mFace = null;
    /**
     * Records the requested visibility. show() sets it even when no Face exists, so isShowing()
     * reports the request rather than the bar's real state.
     */
    private boolean mIsShowing = false;

    //reader activity的引用
    private ReadingViewAtv mReaderAtv = null;//view activity
    private EPUBPageView mReflowView = null;

    private String mKey = null;

    private boolean mInitialized = false;

    private EPUBBookContentReflowSearcher mSearcher = null;
    private EPUBReflowViewFindResultHighlighter mHighlighter = null;

    /**
     * Holds the last node passed to highlightCurrentResult, so that refreshResultShowing can
     * reapply it. It is cleared when a search finds nothing or reaches the end of the book.
     */
    private EPUBBookContentReflowSearcher.SearchResultNode mCurResultShowing = null;

    /**
     * Set when a search or next() begins a step. It is cleared when that step finishes, is
     * cancelled or fails to initialize. startSearchInBook and next() return early while it is set,
     * so only one SearchTask runs at a time.
     */
    private volatile boolean mIsSearchingTaskRunning = false;

    synchronized void setSearchingTaskState(boolean isStart) {
        mIsSearchingTaskRunning = isStart;
    }

    synchronized boolean isSearchingTaskRunning() {
        return mIsSearchingTaskRunning;
    }

  /**
   * getCurFace
   * 获得当前使用的Face
   *
   */
    private Face getCurFace() {
        return mFace;
    }

    public RelativeLayout getLayout() {
        if (mFace == null) {
            return null;
        }

        return mFace.getLayout();
    }

    public boolean init(ReadingViewAtv atv,
            EPUBPageView reflowView, boolean isReInitialized,
            int faceLayout, int btnSearch,
            int btnPrevious, int btnNext, int textInput) {
        // A second init without isReInitialized returns false and keeps the existing Face, view
        // and highlighter.
        if (mInitialized && !isReInitialized) {
            return false;
        }

        mReaderAtv = atv;
        mReflowView = reflowView;

        mFace = new Face();

        mFace.initialize(mReaderAtv, faceLayout,
                btnSearch, btnPrevious, btnNext, textInput,
                mSearchBtnListener, mPrevListener, mNextListener, mInputBoxListener);

        // Both step buttons start hidden, before any search has produced results.
        mFace.getNextBtn().setVisibility(View.GONE);
        mFace.getPreviousBtn().setVisibility(View.GONE);

        mInitialized = true;

        mHighlighter = new EPUBReflowViewFindResultHighlighter(mReflowView);

        mHighlighter.backupPosition();

        return true;
    }

    public void refreshResultShowing() {
        if (mCurResultShowing != null) {
            highlightCurrentResult(mCurResultShowing);
        }
    }

    /**
     * Reruns the search with the keyword now in the box. A non-empty keyword replaces the
     * searcher, so the old results are lost.
     */
    public void onConfigChanged() {
        startSearchInBook();
    }

    public void close(int curPageNo) {
        mIsShowing = false;
        // When a search is running, setting isReturn makes the next onPostExecute or previous() drop
        // its result instead of highlighting after the bar is closed.
        postReturn(isSearchingTaskRunning());

        if (mSearcher != null) {
            mSearcher.releaseResourceAfterUsing(curPageNo);
        }
        if(mHighlighter != null){
        mHighlighter.cancelHighlight(false);
    }
        // If the Face is absent or already hidden, this call only records the state.
        show(false);
    }

  /**
   * Whichever of onPostExecute or previous() runs first consumes this flag. Calling close() while
   * no task runs passes false, which clears any leftover value.
   */
  private boolean isReturn=false;
  private void postReturn(boolean isFinish){
      isReturn=isFinish;
    }
  /**
   * show
   *
   * @param isShow boolean
   */
    public void show(boolean isShow) {
        mIsShowing = isShow;
        Face curFace = getCurFace();
        if (curFace == null) {
            return;
        }

        // Skips the Face call when the bar already shows the requested state.
        if (curFace.isShowing() == isShow) {
            return;
        }

        curFace.show(isShow);
    }


  /**
   * isShowing
   *
   * @return boolean
   */
    public boolean isShowing() {
        return mIsShowing;
    }


  /**
   * initSearch
   *
   * @param aKey String
   * @return boolean
   */
    private boolean initSearch(String aKey) {
        // A null or empty key returns false without replacing mSearcher, so an earlier searcher's
        // results stay reachable through next and previous.
        if (aKey == null || aKey.length() == 0) {
            return false;
        }

        mSearcher = new EPUBBookContentReflowSearcher();
        CommonSearchOption option = new CommonSearchOption();

        option.pattern = aKey;

        // The scan starts from the chapter and page the view is showing at launch time. The
        // pattern is the only option set here.
        mSearcher.intialize(mReflowView.getCurChapterNo(), mReflowView.getCurPageNo(),mReflowView.getDocWrapper(), option);

        return true;
    }

  /**
   * Synchronized on the delegate, like the search-button handler. If a found result lies ahead, it
   * is shown at once and the flag is released. Otherwise the flag stays set until the started
   * SearchTask finishes or is cancelled.
   */
  private synchronized void next() {
      if (isSearchingTaskRunning() == true) {
          return;
      }
      
      setSearchingTaskState(true);
      
      if (mSearcher.haveNextSofar() == true) {
          EPUBBookContentReflowSearcher.SearchResultNode resultNode = mSearcher.getNext(true);

          highlightCurrentResult(resultNode);
          updateSearchBar();
          
          setSearchingTaskState(false);
      } else {
        new SearchTask().execute((Void) null);
      }
  }

  /**
   * Only walks results already found, so no background task is started. The searcher's cursor
   * moves back even when isReturn causes nothing to be shown.
   */
  private void previous() {
      EPUBBookContentReflowSearcher.SearchResultNode resultNode = mSearcher.getPrevious(true);
      // After a close during a search, the first previous() only consumes the isReturn flag and
      // shows nothing.
      if(isReturn == true){
          isReturn=false;
      }else{
      highlightCurrentResult(resultNode);
      updateSearchBar();
    }
  }

  /**
   * The node is stored before the view is checked, so refreshResultShowing can replay it. A null
   * node is stored but leaves the current highlight untouched.
   */
  private void highlightCurrentResult(EPUBBookContentReflowSearcher.SearchResultNode aResultNode) {
      mCurResultShowing = aResultNode;
      if (mReflowView == null) {
          ReaderLog.e(TAG, "no place to show");
      } else if (aResultNode != null) {
          mHighlighter.highlight(aResultNode.mChapterNo, aResultNode.mPageNo, aResultNode.mData);
      }
  }

  private boolean startSearchInBook() {
    Face curFace = getCurFace();
    if (curFace == null) {
        ReaderLog.e(TAG, "face not ready!");
        return false;
    }

    mKey = curFace.getKeyWord();


    // The keyword is read before this check, so mKey changes even when a running task makes the
    // call return false.
    if (isSearchingTaskRunning() == true) {
        return false;
    }
    setSearchingTaskState(true);

    // On an empty key, the flag set just above must be released here. Otherwise every later search
    // and next() would return early.
    if (initSearch(mKey) == false) {
        ReaderLog.e(TAG, "key is null or doc not property set!");
        updateSearchBar();
        setSearchingTaskState(false);
        return false;
    }

    // The flag stays set; SearchTask clears it in onPostExecute or onCancelled.
    SearchTask task = new SearchTask();
    task.execute((Void) null);

    return true;
  }

  /**
   * search一页以后的处理
   *
   * @param resultCode 后台查找的结果
   */
  private void postSearchOnce(ResultCodeOfBackgroundCourse resultCode) {
      // The keyboard is hidden after every background step, including steps started from the next
      // button.
      hideVirtualKeyboard();

      // The branch is chosen from the searcher's state, not from resultCode. Before the first
      // result is taken, an empty search clears the spots and shows the failure toast; otherwise
      // the first result is shown. After that, no next result means the scan has reached the end
      // of the book.
      if (mSearcher.isFirstGot() == false) {
          if (mSearcher.isEmptyResult() == true) {

              updateSearchBar();

              if (mHighlighter != null) {
                  mHighlighter.removeSpots();
              }
              
              mCurResultShowing = null;

              // getLayout() is used only for its Context; it returns null when no Face exists.
              ReaderToast.getInstance().show(getLayout().getContext(), R.string.search_failed_prompt, true);
          } else {

              EPUBBookContentReflowSearcher.SearchResultNode resultNode = mSearcher.getFirstResult();

              highlightCurrentResult(resultNode);

              updateSearchBar();
          }

      } else {
          if (mSearcher.haveNext() == false) {
              mCurResultShowing = null;
              ReaderToast.getInstance().show(getLayout().getContext(), R.string.search_prompt_search_over, true);
              updateSearchBar();
          } else {
              EPUBBookContentReflowSearcher.SearchResultNode resultNode = mSearcher.getNext(true);

              highlightCurrentResult(resultNode);

              updateSearchBar();
          }
      }
  }

  /**
   * updateSearchBar
   *
   * 更新搜索栏
   *
   */
  private void updateSearchBar() {
    boolean haveNext = false;
    Face curFace = getCurFace();
    if (curFace == null || mSearcher == null) {
        curFace.setFaceState(false, false);
        ReaderLog.e(TAG, "face is null or search is null!");

        return;
    }

    // Previous is enabled whenever the searcher reports an earlier result. Next is disabled only
    // once the whole book is scanned and no found result lies ahead. While scanning is unfinished,
    // next stays enabled so that it can start another SearchTask.
    boolean havePrev = mSearcher.havePrevious();
    if (haveNoNextWhileSearchIsOver() == false) {
        haveNext = true;
    }
    curFace.setFaceState(havePrev, haveNext);
  }

  /**
   * haveNoNextWhileSearchIsOver
   *
   * @return boolean
   */
  private boolean haveNoNextWhileSearchIsOver() {
    // Example: a finished scan with no found result ahead gives true. An unfinished scan, or a
    // found result still ahead, gives false.
    return (mSearcher.isSearchDone() == true
            && mSearcher.haveNextSofar() == false)
            ? true : false;
    }

    /**
     * The outcome of one background step. doInBackground can return each of these values, but
     * postSearchOnce decides what to show from the searcher's state.
     */
    enum ResultCodeOfBackgroundCourse {
        FOUND,
        NOT_FOUND,
        END_REACHED,
        CANCELLED,
        ERROR
    };

    private class SearchTask extends AsyncTask<Void, String, ResultCodeOfBackgroundCourse> {
      private ProgressDialog mProgressDialog = null;
      /**
       * Cleared by the dialog's cancel listener and by onCancelled. It is volatile because the
       * loop in doInBackground reads it on the worker thread.
       */
      private volatile boolean mIsRunning = true;

      @Override
      protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog = new ProgressDialog(mReaderAtv);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mIsRunning = false;
                // After a successful cancel, AsyncTask calls onCancelled instead of onPostExecute,
                // so postSearchOnce does not run for this step.
                boolean bRet = SearchTask.this.cancel(true);
                if (bRet == false) {
                    ReaderLog.e(TAG, "failed to cancel it!");
                }
            }
        });
        mProgressDialog.setIcon(android.R.drawable.ic_popup_sync);
        mProgressDialog.setMessage(mReaderAtv.getText(R.string.search_message_while_searching));
        mProgressDialog.show();
      }

      @Override
      protected ResultCodeOfBackgroundCourse doInBackground(Void... params) {
          if (mSearcher != null) {

              // 查找一页
              while (true) {
                  // mIsRunning is cleared only on cancellation, so this exit returns CANCELLED.
                  if (mIsRunning == false) {
                      return mIsRunning == false ? ResultCodeOfBackgroundCourse.CANCELLED
                                                 : ResultCodeOfBackgroundCourse.ERROR;
                  }

                  String progressText = mReaderAtv.getString(R.string.searching_in_page);
                  publishProgress(progressText);

                  // A true return ends the step as FOUND. A false one moves on to the next page,
                  // unless the searcher reports the scan done. In that case the step is NOT_FOUND
                  // when nothing has been found so far, and END_REACHED otherwise.
                  boolean bRet = mSearcher.searchOnePage();
                  if (bRet == true) {
                      return ResultCodeOfBackgroundCourse.FOUND;
                  } else if (mSearcher.isSearchDone() == true) {
                      return mSearcher.isEmptyResultSofar() == true ? ResultCodeOfBackgroundCourse.NOT_FOUND
                                                                    : ResultCodeOfBackgroundCourse.END_REACHED;
                  }
              }
          } else {
              ReaderLog.e(TAG, "null searcher!");
          }

          return ResultCodeOfBackgroundCourse.ERROR;
      }

      @Override
        protected void onPostExecute(ResultCodeOfBackgroundCourse result) {
          super.onPostExecute(result);
          // The dialog is dismissed and the flag released before the isReturn check, so a dropped
          // result still frees the delegate for a new search.
          mProgressDialog.dismiss();
          setSearchingTaskState(false);
          if(isReturn == true){
              isReturn=false;
          }else{
          postSearchOnce(result);
          }
        }

        @Override
        protected void onCancelled() {
            // Releases the running flag, so a new search can start after the user cancels the
            // dialog.
            mIsRunning = false;
            setSearchingTaskState(false);
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(String ... values) {
            // doInBackground publishes the same string before every page, so the message does not
            // change from page to page.
            mProgressDialog.setMessage(values[0]);
        }
    }

  /**
   * mNextListener
   *
   */
  View.OnClickListener mNextListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      next();
    }
  };

  /**
   * mPrevListener
   *
   */
  View.OnClickListener mPrevListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      previous();
    }
  };

  /**
   * mSearchBtnListener
   *
   */
  View.OnClickListener mSearchBtnListener = new View.OnClickListener() {

    @Override
    public void onClick(android.view.View v) {
        // Synchronized on the delegate, matching next(), so a button search and a next step check
        // the running flag one at a time.
        synchronized (EPUBBookContentReflowSearchDelegate.this) {
            if (!startSearchInBook()) {
            }
        }
    }
  };

  /**
   * hideVirtualKeyboard
   *
   * 搜索后隐藏虚拟键盘
   *
   */
  private void hideVirtualKeyboard() {
      Face curFace = getCurFace();

      UIUtils.hideVirtualKeyboard(mReaderAtv, curFace.getLayout());
  }

  /**
   * mInputBoxListener
   * <p/>
   * 监听搜索栏输入
   */
  View.OnKeyListener mInputBoxListener = new View.OnKeyListener() {

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      // Only the release of Enter starts a search, so one key press does not start two. Other keys
      // return false and get their default handling.
      if (v != null
              && (keyCode == KeyEvent.KEYCODE_ENTER)
              && (event.getAction() == KeyEvent.ACTION_UP)) {
          // 隐藏虚拟键盘
          hideVirtualKeyboard();

          startSearchInBook();

          return true;
      } else {
          return false;
      }
      }
  };
}
