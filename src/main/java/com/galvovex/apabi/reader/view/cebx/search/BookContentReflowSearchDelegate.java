/*
 * Runs keyword search over a reflowed CEBX book and shows each hit in place. A search bar (Face)
 * collects the keyword. A BookContentReflowSearcher scans paragraphs starting at the reflow view's
 * current position. A highlighter, installed as the reflow view's extra drawer, paints the rects
 * of the current hit. setDoc must come before init, because init builds the searcher from that
 * document. Paragraph scanning runs in an AsyncTask behind a cancelable progress dialog, and a
 * synchronized running flag stops a new scan or a next step from starting while one is in flight.
 * close releases the searcher, restores the full view height and may offer to return to the
 * position saved at init.
 */
package com.galvovex.apabi.reader.view.cebx.search;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.cebx.CEBXReflowView;
import com.galvovex.apabi.reader.view.search.Face;
import com.galvovex.apabi.util.UIUtils;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.cebxkit.CxFlowSearchResult;
import com.galvovex.commondef.CommonRect;
import com.galvovex.commondef.CommonSearchOption;

import java.util.ArrayList;

public class BookContentReflowSearchDelegate {
    private static final String ERROR_TAG = "BookContentSearchDelegate";

    private Face mFace=null;
    private ReadingViewAtv mReaderAtv=null;

    private CEBXStructureDocWrapper mDocWrapper=null;
    private CEBXReflowView mReflowView=null;
    private ReflowViewFindResultHighlighter mHighlighter=null;

    private String mKey=null;
    private boolean mInitialized=false;
    private BookContentReflowSearcher mSearcher=null;

    /**
     * Set by highlightCurrentResult once any hit has been shown; close uses it to decide whether
     * to ask the user about returning to the saved position.
     */
    private boolean mPositionChanged=false;
    /**
     * Records whether the page view has already been shortened by the search bar height; init and
     * onConfigChanged clear it so the next shown result shrinks the view again.
     */
    private boolean mViewSizeUpdated=false;
    
    /**
     * Last highlighted hit, kept so it can be highlighted again after a configuration change or an
     * external refresh.
     */
    private CxFlowSearchResult mCurResultShowing=null;

    /**
     * Guards against overlapping scans: startSearchInBook and next set it before working, and
     * onPostExecute, onCancelled or a failed initSearch clear it. Both accessors lock the
     * delegate, as do next, previous and the search button listener.
     */
    synchronized void setSearchingTaskState(boolean state)
    {
        mIsSearchingTaskRunning=state;
    }
    synchronized boolean isSearchingTaskRunning()
    {
        return mIsSearchingTaskRunning;
    }
    private volatile boolean mIsSearchingTaskRunning=false;

    private Face getCurFace()
    {
        return mFace;
    }

    View.OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            next();
        }
    };

    View.OnClickListener mPrevListener = new View.OnClickListener() {
        public void onClick(View v) {
            previous();
        }
    };

    View.OnClickListener mSearchBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            synchronized(BookContentReflowSearchDelegate.this) {
                startSearchInBook();
            }
        }
    };

    /**
     * Reacts only to Enter on the search input and only on ACTION_UP, so one key press starts one
     * search; the matching ACTION_DOWN returns false.
     */
    View.OnKeyListener mInputBoxListener = new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            boolean eventHandled = false;
            if (view != null && view.getId() == R.id.common_search_content && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    hideVirtualKeyboard();
                    startSearchInBook();
                    eventHandled = true;
                }

            }
            return eventHandled;
        }
    };

    public RelativeLayout getLayout()
    {
        return mFace==null?null:mFace.getLayout();
    }

    /**
     * Forces a fresh init, then puts the keyword into the bar, shows the bar and launches the
     * scan. It returns false if init fails (for example when no document is set) or the face
     * rejects the keyword, and true only when the task was started.
     */
    public boolean initAndStartSearch(ReadingViewAtv owner, CEBXReflowView reflowView, String key)
    {
        boolean bRet=init(owner, reflowView, true);
        if(bRet)
        {
            final Face face=getCurFace();
            if(face!=null)
            {
                bRet=face.setKeyWord(key);
                if(bRet)
                {
                    show(true);
                    bRet=startSearchInBook();
                }
            }
        }
        return bRet;
    }

    /**
     * Without a reset, a second call after a successful init does nothing and returns false. When
     * it does run, it builds a new Face, searcher and highlighter, and installs the highlighter on
     * the reflow view. It also backs up the current reading position so close(true) can return to
     * it.
     */
    public boolean init(ReadingViewAtv owner, CEBXReflowView reflowView, boolean reset)
    {
        boolean bRet=false;

        if(!mInitialized||reset)
        {
            if(owner!=null&&reflowView!=null)
            {
                // With no document the searcher can't be built, so the delegate stays
                // uninitialised and false is returned.
                if(mDocWrapper==null)
                {
                    // no document set yet
                }
                else
                {
                    this.mReaderAtv=owner;
                    this.mReflowView=reflowView;

                    mFace=new Face();
                    mFace.initialize(owner, R.id.common_relative_layout_search, R.id.sub_btn_common_search,
                            R.id.sub_btn_common_previous, R.id.sub_btn_common_next, R.id.common_search_content,
                            mSearchBtnListener, mPrevListener, mNextListener, mInputBoxListener);
                    mFace.setInitFace();
                    mInitialized=true;

                    mSearcher=new BookContentReflowSearcher(mDocWrapper);
                    mHighlighter=new ReflowViewFindResultHighlighter(reflowView);

                    mReflowView.setExtraDrawer(mHighlighter);
                    mHighlighter.backupPosition();
                    mPositionChanged=false;
                    mViewSizeUpdated=false;
                    mCurResultShowing=null;

                    bRet=true;
                }
            }
        }
        return bRet;
    }

    public void setDoc(CEBXStructureDocWrapper doc)
    {
        this.mDocWrapper=doc;
    }

    /**
     * Only clears the size flag and repaints the current hit; the shortened view box is recomputed
     * when the next scan result is shown through showSearchResultAndUpdateBar.
     */
    public void onConfigChanged()
    {
        mViewSizeUpdated=false;
        if(mCurResultShowing!=null)
        {
            highlightCurrentResult(mCurResultShowing);
        }
    }

    public void refreshResultShowing()
    {

        if(mCurResultShowing!=null)
        {
            highlightCurrentResult(mCurResultShowing);
        }

    }

    public void show(boolean bShow)
    {
        final Face face=getCurFace();
        if(face!=null)
        {
            final boolean bShowing=isShowing();
            // Toggles the face only when the requested state differs from the current one, so
            // repeated calls are harmless.
            if(bShowing!=bShow)
            {
                face.show(bShow);
            }
        }
    }

    public boolean isShowing()
    {
        boolean bRet=false;
        final Face face=getCurFace();
        if(face!=null)
        {
            bRet=face.isShowing();
        }
        return bRet;
    }

    /**
     * Builds the start position from the paragraph and element indices and the search pattern from
     * the key. A null or empty key returns false without touching the searcher, which must already
     * exist from init.
     */
    private boolean initSearch(int paraIndex, int elemIndex, String key)
    {
        boolean bRet=false;
        if(key!=null&&key.length()!=0)
        {
            if(mDocWrapper==null)
            {
                Log.e(ERROR_TAG, "Doc not ready");
            }
            else
            {
                CxFlowPosition flowPos=new CxFlowPosition();
                flowPos.elemIndex=elemIndex;
                flowPos.paraIndex=paraIndex;
                CommonSearchOption searchOp=new CommonSearchOption();
                searchOp.pattern=key;
                bRet=mSearcher.initialize(flowPos, searchOp);
            }
        }
        return bRet;
    }

    /**
     * Shared teardown for the two dialog buttons. When backToOriPosition is true, the position
     * backed up in init is restored before the highlight is cleared.
     */
    private void close(boolean backToOriPosition)
    {
        mSearcher.releaseResourceAfterUsing();
        restoreViewSize(true);
        if(mHighlighter!=null)
        {
            if(backToOriPosition)
            {
                mHighlighter.restorePosition();
            }
            mHighlighter.cancelHighlight();
        }

        show(false);
    }

    /**
     * If no hit was ever highlighted, it closes quietly. Otherwise it asks whether to go back: Yes
     * calls close(true), which restores the saved position, and No calls close(false), which keeps
     * the reader at the last hit.
     */
    public void close()
    {
        if(!isReadingPositionChanged())
        {
            mSearcher.releaseResourceAfterUsing();
            restoreViewSize(true);
            if(mHighlighter!=null)
            {
                mHighlighter.cancelHighlight();
            }
            show(false);
        }
        else
        {
            LinearLayout loginLayout = new LinearLayout(mReaderAtv);
            AlertDialog.Builder loginBuilder = new AlertDialog.Builder(mReaderAtv);
            loginBuilder.setTitle(R.string.search_ask_before_quit);
            loginBuilder.setView(loginLayout);
            loginBuilder.setPositiveButton(R.string.search_answerYes_before_quit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    close(true);
                }
            });
            loginBuilder.setNegativeButton(R.string.search_answerNo_before_quit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    close(false);
                }
            });
            loginBuilder.show();
        }

    }

    private boolean isReadingPositionChanged()
    {
        return mPositionChanged;
    }

    /**
     * If the searcher already holds a later hit, it is shown at once and the flag is cleared here.
     * Otherwise the flag stays set until the background task finishes or is cancelled.
     */
    private synchronized void next()
    {
        final boolean isRunning=isSearchingTaskRunning();
        if(isRunning)
        {
            //run not allowed
            Log.w(ERROR_TAG, "next pressed when task is running.....do not respond to this.......");
        }
        else
        {
            setSearchingTaskState(true);
            final boolean isNextHabdy=mSearcher.haveNextSofar();
            if(isNextHabdy)
            {
                CxFlowSearchResult searchResult=mSearcher.getNext();
                updateSearchBar();
                highlightCurrentResult(searchResult);
                setSearchingTaskState(false);
            }
            else
            {
                SearchTask task = new SearchTask();
                task.execute((Void) null);
            }
        }
    }

    /**
     * Unlike next, this never starts a scan and ignores the running flag; it only walks hits
     * already found. With none left it just refreshes the bar buttons.
     */
    private synchronized void previous()
    {
        boolean isPrevDone=!mSearcher.havePrevious();
        if(isPrevDone)
        {
            updateSearchBar();
        }
        else
        {
            CxFlowSearchResult newLocation=mSearcher.getPrevious();
            updateSearchBar();
            highlightCurrentResult(newLocation);
        }
    }

    /**
     * The hit is recorded and the position marked as changed before drawing, so close still asks
     * about returning even if drawing fails. The rects come from the searcher after
     * prepareForHighlight succeeds, not from the argument, so the two must refer to the same
     * current hit.
     */
    private void highlightCurrentResult(CxFlowSearchResult curResult)
    {
        if(curResult!=null&&mHighlighter!=null)
        {
        	mCurResultShowing=curResult;
            if(!mPositionChanged)
            {
                mPositionChanged=true;
            }
            boolean isReady=mHighlighter.prepareForHighlight(curResult);
            if(!isReady)
            {
                Log.e(ERROR_TAG, "not ready to get rect!");
            }
            else if(isReady)
            {
                ArrayList<CommonRect> rects=mSearcher.getSearchResultRect();
                if(rects!=null&&rects.size()>0)
                {
                    mHighlighter.highlight(rects);
                }
                else
                {
                    Log.e(ERROR_TAG, "0 rects got! highlight will failed!");
                }
            }
        }
        else
        {
            Log.e(ERROR_TAG, "not ready for highlight!");
        }
    }

    /**
     * NOT_FOUND means the scan finished without ever finding a hit; END_REACHED means earlier hits
     * exist but no new one was found before the end.
     */
    enum ResultCodeOfBackgroundCourse
    {
        FOUND, NOT_FOUND, END_REACHED, CANCELLED, ERROR
    }

    private class SearchTask extends AsyncTask<Void,String,ResultCodeOfBackgroundCourse>
    {
        private ProgressDialog mProgressDialog=null;
        /**
         * Cleared by the dialog's cancel listener or onCancelled; the scan loop checks it before
         * each paragraph.
         */
        private volatile boolean mIsRunning = true;
        /**
         * Read on the UI thread before the scan starts; if it stays 0, no page progress messages
         * are published.
         */
        private long mPageCount=0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mReaderAtv);
            // Cancelling the dialog stops the loop through mIsRunning and calls cancel(true).
            // AsyncTask then runs onCancelled instead of onPostExecute, and onCancelled is what
            // clears the running flag.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mIsRunning = false;
                    boolean bRet=SearchTask.this.cancel(true);
                    if(bRet)
                    {
                        // cancelled
                    }
                    else
                    {
                        Log.e(ERROR_TAG, "failed to cancel it!");
                    }
                }
            });
            mProgressDialog.setIcon(android.R.drawable.ic_popup_sync);
            mProgressDialog.setMessage(mReaderAtv.getText(R.string.search_message_while_searching));
            mProgressDialog.show();

            if(mReaderAtv!=null)
            {
                mPageCount=mReaderAtv.getPageCount();
            }

        }
        @Override
        protected ResultCodeOfBackgroundCourse doInBackground(Void... arg0) {
            if(mSearcher!=null&&mSearcher.isReadyForSearch())
            {
                boolean bFound=false;
                boolean isSearchEnd=false;
                do
                {
                    if(!mIsRunning)
                    {
                        // Inside this branch mIsRunning is already false, so CANCELLED is always
                        // the value returned.
                        return !mIsRunning?ResultCodeOfBackgroundCourse.CANCELLED:ResultCodeOfBackgroundCourse.ERROR;
                    }
                    else if(mPageCount>0)
                    {
                        try
                        {
                            // The progress text joins the searching message, the current page and
                            // the total page count, using the bracket and separator resources. A
                            // failure while building it is only printed, so the scan goes on.
                            final int searchedPage=(int) mSearcher.getSearchingPage();
                            StringBuilder sb=new StringBuilder();
                            String info=mReaderAtv.getString(R.string.searching_in_page);
                            sb.append(info)
                            .append(mReaderAtv.getString(R.string.left_bracket))
                            .append(String.valueOf(searchedPage))
                            .append(mReaderAtv.getString(R.string.space_separator_space))
                            .append(String.valueOf(mPageCount))
                            .append(mReaderAtv.getString(R.string.right_bracket));
                            publishProgress(sb.toString());
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    bFound=mSearcher.searchOneParagraph();
                    if(bFound)
                    {
                        break;
                    }
                    else
                    {
                        isSearchEnd=mSearcher.isSearchDone();
                    }
                } while(!isSearchEnd);

                // Maps the loop outcome: a hit gives FOUND, otherwise the searcher's overall
                // result decides between NOT_FOUND and END_REACHED.
                return (bFound?ResultCodeOfBackgroundCourse.FOUND:(mSearcher.isEmptyResultSoFar()?ResultCodeOfBackgroundCourse.NOT_FOUND:ResultCodeOfBackgroundCourse.END_REACHED));
            }
            else
            {
                Log.e(ERROR_TAG, "not ready to search");
                return ResultCodeOfBackgroundCourse.ERROR;
            }
        }

        @Override
        protected void onPostExecute(ResultCodeOfBackgroundCourse result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            setSearchingTaskState(false);
            showSearchResultAndUpdateBar(result);
        }

        @Override
        protected void onCancelled() {
            mIsRunning = false;
            setSearchingTaskState(false);
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            mProgressDialog.setMessage(progress[0]);
        }
    }


    /**
     * The flag is set before initSearch, so a second click during setup is rejected. It is reset
     * if the searcher can't be initialised, because no task would clear it. The search starts at
     * the paragraph and element the reflow view currently shows.
     */
    private boolean startSearchInBook()
    {
        boolean bRet=false;
        final Face face=getCurFace();
        if(face==null)
        {
            Log.e(ERROR_TAG, "face not ready!");
        }
        else
        {
            boolean isBusy=isSearchingTaskRunning();
            if(isBusy)
            {
                Log.w(ERROR_TAG,"task is running.........wait a moment...................");
            }
            else
            {
                setSearchingTaskState(true);
                mKey=face.getKeyWord();

                final int elemIndex=mReflowView.getElemIndex();
                final int paraIndex=mReflowView.getParaIndex();
                if (initSearch(paraIndex, elemIndex, mKey)) {
                    SearchTask task = new SearchTask();
                    task.execute((Void) null);
                    bRet=true;
                } else {
                    Log.w(ERROR_TAG, "failed to intialize searcher");
                    setSearchingTaskState(false);
                }
            }
        }
        return bRet;
    }

    /**
     * Shortens the page view to the display height minus the search bar height. For example, a
     * 1920-pixel display with a 120-pixel bar gives a 1800-pixel view box. It is skipped when the
     * bar reports height 0 or is taller than the display.
     */
    private void updateViewSize(boolean refresh)
    {
        PageView pageView=mReaderAtv.getViewHandler().getPageViewShowing();
        if(pageView!=null)
        {
            DisplayMetrics dm = new DisplayMetrics();
            mReaderAtv.getWindowManager().getDefaultDisplay().getMetrics(dm);
            final int viewWidth = dm.widthPixels;
            final int viewHeight = dm.heightPixels;

            final int heightOfSearchBar=mFace.getHeight();
            if(heightOfSearchBar!=0)
            {
                if(viewHeight-heightOfSearchBar>=0)
                {
                    pageView.setViewBox(viewWidth, viewHeight-heightOfSearchBar);
                    pageView.drawCurPage(true, refresh, false);
                }
            }
        }
    }

    /**
     * Gives the page view the full display size again, undoing updateViewSize.
     */
    private void restoreViewSize(boolean refresh)
    {
        PageView pageView=mReaderAtv.getViewHandler().getPageViewShowing();
        if(pageView!=null)
        {
            DisplayMetrics dm = new DisplayMetrics();
            mReaderAtv.getWindowManager().getDefaultDisplay().getMetrics(dm);
            final int viewWidth = dm.widthPixels;
            final int viewHeight = dm.heightPixels;
            pageView.setViewBox(viewWidth, viewHeight);
            pageView.drawCurPage(true, refresh, false);
        }
    }

    /**
     * The view is shortened only on the first result shown after init or a configuration change.
     * For FOUND, the hit found in the background is fetched through getNext; if none is cached,
     * the state is inconsistent and only logged. CANCELLED leaves the view and the bar as they
     * are, and ERROR falls to the default branch.
     */
    private void showSearchResultAndUpdateBar(ResultCodeOfBackgroundCourse resultCode)
    {
        hideVirtualKeyboard();
        if(!mViewSizeUpdated)
        {
            updateViewSize(true);
            mViewSizeUpdated=true;
        }
        switch(resultCode)
        {
            case FOUND:
            {
                final boolean isNextHabdy=mSearcher.haveNextSofar();
                if(isNextHabdy)
                {
                    CxFlowSearchResult searchResult=mSearcher.getNext();
                    updateSearchBar();
                    highlightCurrentResult(searchResult);
                }
                else
                {
                    Log.e(ERROR_TAG, "program error, inconsistant status!");
                }

                break;
            }
            case NOT_FOUND:
            {
                Toast.makeText(getLayout().getContext(), R.string.search_failed_prompt, Toast.LENGTH_LONG).show();
                updateSearchBar();
                break;
            }
            case END_REACHED:
            {
                Toast.makeText(getLayout().getContext(), R.string.search_prompt_search_over, Toast.LENGTH_LONG).show();
                updateSearchBar();
                break;
            }
            case CANCELLED:
            {
                //do nothing
                break;
            }
            default:
            {
                Log.e(ERROR_TAG, "Program error!");
            }
        }
    }

    private void hideVirtualKeyboard() {
        UIUtils.hideVirtualKeyboard(mReaderAtv, getCurFace().getLayout());
    }

    /**
     * The next button stays enabled while the scan can still go on or cached hits remain; it is
     * disabled only when both are exhausted.
     */
    private boolean haveNoNextWhileSearchIsOver()
    {
        return mSearcher.isSearchDone()&&!mSearcher.haveNextSofar();
    }

    private void updateSearchBar()
    {
        final Face curFace=getCurFace();
        if(curFace==null)
        {
            Log.e(ERROR_TAG,"face is null!");
        }
        else
        {
            // When the searcher has found nothing, the bar returns to its initial state instead of
            // enabling previous or next.
            if(mSearcher!=null&&!mSearcher.isNothingCanFound())
            {
                boolean havePrev=mSearcher.havePrevious();
                boolean haveNext=!haveNoNextWhileSearchIsOver();
                curFace.setFaceState(havePrev, haveNext);
            }
            else
            {
                curFace.setInitFace();
            }
        }
    }
}
