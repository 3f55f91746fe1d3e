package com.galvovex.apabi.reader.view.search;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.domain.doc.DocInstanceCreator;
import com.galvovex.apabi.domain.doc.PageTextSearcher;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.reader.view.search.BookContentFixedflowSearcher.SearchResultNode;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.UIUtils;
import com.galvovex.commondef.CommonSearchOption;

/**
 * 定版流的查找函数<br>
 * 设置查找需要的对象后,开始查找,获得第一个查找结果,并高亮显示;<br>
 * 可通过上下查找来在已查找出的结果中进行多重跳转<br>
 * 查找过程:首次执行查找,能够返回第一个查找结果,<br>
 * 将有结果的页面保留起来,这样,当进行下一个查找时,能够从已有的查找结果中返回<br>
 * 当查不到下一个结果时,将触发一次新的查找,查找结束后,把已有的显示返回
 */
public class BookContentFixedSearchDelegate {
	private static final String TAG = "FixedflowSearchDelegate";
	
	/**
	 * 查找面板
	 */
	private Face mFace = null;
	
	/**
	 * 查找面板是否正在显示
	 */
	private boolean mIsShowing = false;
	
	/**
	 * 关联的阅读界面
	 */
	private ReadingViewAtv mReaderAtv = null;
	private PageView mFixedView = null;
	/**
	 * 用于逐页查找文本的对象，由DocInstanceCreator创建
	 */
	private PageTextSearcher mPageTextSearcher = null;
	
	/**
	 * 查找时输入的字串
	 */
	private String mKey = null;
	
	/**
	 * 是否已经初始化过
	 */
	private boolean mInitialized = false;
	private BookContentFixedflowSearcher mSearcher = null;
	
	/**
	 * 记录查找开始时的位置,当用户点取了关闭,但是已经离开了开始的位置, 
	 * 我们将询问用户是否回到开始时的位置,如果用户不想回到开始点,则<br>
	 * 保持查询结束时的位置 
	 */
	private int mSearchBeginPage = 1;
	
	private FixedflowSearchResultHighlighter mHighlighter = null;
	
	private SearchResultNode mCurResultShowing = null;
	/**
	 * used as both an criterion to unlock the button & as a state that can tell 
	 * you to pop up a ProgressDialog while AsyncTask can also tell you this;
	 * internally, every method needing to know this should just call <br>
	 * {@link #isSearchingTaskRunning()}, and every method that might change 
	 * the state should just call <br>
	 * {@link #setSearchingTaskState(boolean running)}
	 */
	private volatile boolean mIsSearchingTaskRunning = false;
	
	/**
	 * The field is volatile and the accessors are synchronized, so the worker and the UI thread
	 * see the same state.
	 */
	synchronized void setSearchingTaskState(boolean running) {
		mIsSearchingTaskRunning = running;
	}
	
	synchronized boolean isSearchingTaskRunning() {
		return mIsSearchingTaskRunning;
	}
	
	private Face getCurFace() {
		return mFace;
	}
	
	public RelativeLayout getLayout() {
		return mFace == null ? null : mFace.getLayout();
	}
	
	//上下跳转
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
	//开始搜索
	View.OnClickListener mSearchBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Same monitor as next() and the state accessors, so a click cannot interleave with
			// next().
			synchronized (BookContentFixedSearchDelegate.this) {
				if (!startSearchInBook()) {
				}
			}
	    }
	};
	View.OnKeyListener mInputBoxListener = new View.OnKeyListener(){
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = true;
            // Only the key-up of ENTER starts a search, so one press does not start two. Other
            // keys return false and still reach the input box.
            if ((v != null) && (keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                // 回车:执行查询 
				hideVirtualKeyboard();
				startSearchInBook();
            } else {
                result = false;
            }
            return result;
		}
	};
	
	/**
	 * 初始化本身的面板和按钮,以及当前显示的页面.
	 * 该方法将单独被调用,初始化本身的图某些参数
	 * @param atv
	 * @param fixedView
	 * @param reset
	 * @param parentRelativeLayoutId
	 * @param searchBtnId
	 * @param previousBtnId
	 * @param nextBtnId
	 * @param keywordBoxId
	 * @return
	 */
	public boolean init(final ReadingViewAtv atv, final PageView fixedView, boolean reset, 
			int parentRelativeLayoutId, int searchBtnId, int previousBtnId, int nextBtnId, int keywordBoxId) {
		// Repeat calls are ignored unless reset is true. initAndStartSearch always passes true, so
		// it builds a new Face each time.
		if (mInitialized && !reset) {
			return false;
		}
		mReaderAtv = atv;
		mFixedView = fixedView;
	    //初始化面板
		mFace = new Face();
	    mFace.initialize(mReaderAtv, parentRelativeLayoutId, searchBtnId, previousBtnId, 
	    		nextBtnId, keywordBoxId, mSearchBtnListener, mPrevListener, mNextListener, mInputBoxListener);
	    // Both jump buttons stay hidden until a search has produced results.
	    mFace.getNextBtn().setVisibility(View.GONE);
	    mFace.getPreviousBtn().setVisibility(View.GONE);
	    //已经被初始化过
		mInitialized = true;
		//记录开始搜索
		mSearchBeginPage = fixedView.getCurPageNo();
		mHighlighter = new FixedflowSearchResultHighlighter(mFixedView);
	    //记住当前容器的背景位置
	    mHighlighter.backupPosition();
	    return true;
	}
	
	/**
	 * 使用给定的查询字串开始查找,创建必要的对象，<br>
	 * 刷新查找界面，启动查找线程并立即返回，初次查找结果出来时，会刷新当前的视图，令通知者感知到，
	 * 初次查找的状态有可能已经被清除，查找过程已经被中断。
	 * @param atv
	 * @param fixedView
	 * @param key
	 * @param parentRelativeLayoutId
	 * @param searchBtnId
	 * @param previousBtnId
	 * @param nextBtnId
	 * @param keywordBoxId
	 * @return 返回是否开启了启动线程，查找出结果后，再由本类回调通知
	 */
	public boolean initAndStartSearch(final ReadingViewAtv atv, final PageView fixedView, String key, 
			int parentRelativeLayoutId, int searchBtnId, int previousBtnId, int nextBtnId, int keywordBoxId) {
		if (!init(atv, fixedView, true, parentRelativeLayoutId, searchBtnId, previousBtnId, nextBtnId, 
				keywordBoxId)) {
			return false;
		}

		Face f = this.getCurFace();
		if (f == null) {
			return false;
		}
		//初始化
		if (!f.setKeyWord(key)) {
			return false;
		}
		//显示搜索面板
		this.show(true);
		return startSearchInBook();
	}
	
	public void refreshResultShowing() {
		if (mCurResultShowing != null) {
			this.highlightCurrentResult(mCurResultShowing);
		}
	}
	
	public void onConfigChanged() {
		this.refreshResultShowing();
	}
	
	private boolean isReadingPosChanged() {
		return mFixedView.getCurPageNo() != mSearchBeginPage;
	}
	
	private void doClose(boolean returnToOldState) {
		if (mHighlighter != null) {
			if (returnToOldState) {
		    	//跳转到开始的页Tag
		    	mHighlighter.restorePosition();
			}
		    updateViewData(false);
		    mHighlighter.cancelHighlight(returnToOldState);
		} else {
			updateViewData(true);
		}
		if (mSearcher != null) {
			mSearcher.releaseResourceAfterUsing();
		}
	    this.show(false);
	}
	
	public void close() {
		mIsShowing = false;
		// The page is unchanged, so nothing needs restoring and no dialog is shown.
		if (!isReadingPosChanged()) {
			if (mSearcher != null) {
				mSearcher.releaseResourceAfterUsing();
			}
			if (mHighlighter != null) {
				mHighlighter.cancelHighlight(false);
			}
			this.show(false);
		} else {
			// Empty view: the dialog shows only its title and the two buttons.
			final LinearLayout loginLayout = new LinearLayout(mReaderAtv);
			  
			AlertDialog.Builder  loginBuilder = new AlertDialog.Builder(mReaderAtv);
			loginBuilder.setTitle(R.string.search_ask_before_quit);
			loginBuilder.setView(loginLayout);
			 
			loginBuilder.setPositiveButton(R.string.search_answerYes_before_quit, 
					new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                                doClose(true);
                        }
                });
            loginBuilder.setNegativeButton(R.string.search_answerNo_before_quit, 
            		new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                                doClose(false);
                        }
                });
            loginBuilder.show();
		}
	}
	
	/**
	 * create the instance of {@link PageTextSearcher} to search with
	 * @param creator
	 */
	public void setPageTextSearcher(final DocInstanceCreator creator) {
		mPageTextSearcher = creator.createPageTextSearcher();
	}
	
	/**
	 * 当需要展现这个Face的时候，应该调用这个函数
	 * @param isShow
	 */
	public void show(boolean isShow) {
		mIsShowing = isShow;
		Face f = this.getCurFace();
		// f.show is called only when the visibility actually changes.
		if (f != null && f.isShowing() != isShow) {
			f.show(isShow);
		}
	}
	
	public boolean isShowing() {
		return mIsShowing;
	}
	
	public void setSearchBeginPage(int beginPage) {
		mSearchBeginPage = beginPage;
	}

	private boolean initSearch(String key) {
		// An empty or null key is rejected before any searcher is created.
		if ((key == null) || (key.length() == 0)) {
			return false;
		}
		if (mSearcher == null) {
			if (mPageTextSearcher == null) {
				return false;
			}
			mSearcher = new BookContentFixedflowSearcher(mPageTextSearcher);
		}
		CommonSearchOption searchOp = new CommonSearchOption();
		searchOp.pattern = key;
		
		// A new search starts from the page now showing, not from mSearchBeginPage. The searcher
		// is created once and re-initialized on each search.
		int beginPage = mFixedView.getCurPageNo();
		mSearcher.intialize(beginPage, mPageTextSearcher.getPageCount(), searchOp);
		return true;
	}
	
	private synchronized void next() {
		if (isSearchingTaskRunning()) {
			return;
		}
		
		// The flag is raised before the cached-result check, so a second tap cannot start a
		// parallel SearchTask. The synchronous branch lowers it itself. Otherwise onPostExecute or
		// onCancelled lowers it.
		this.setSearchingTaskState(true);
		//already found results still hold a next one: show it directly
		if (mSearcher.haveNextSofar()) {
			SearchResultNode result = mSearcher.getNext(true);
			highlightCurrentResult(result);
			updateSearchBar();
			this.setSearchingTaskState(false);
		} else {
			(new SearchTask()).execute((Void[])null);
		}
	}
	
	/**
	 * This runs synchronously on the UI thread and only walks results that have already been
	 * found.
	 */
	private void previous() {
		SearchResultNode result = mSearcher.getPrevious(true);
		highlightCurrentResult(result);
		updateSearchBar();
    }
	
	/**
	 * 虽然目前还有局限性，但是目前可以先高亮一下
	 * @param result
	 */
	private void highlightCurrentResult(SearchResultNode result) {
		//保存当前的result，这样，就能知道什么时候退出时，需要删除原来保存的位置
		mCurResultShowing = result;
		if (mFixedView == null) {
			ReaderLog.e(TAG, "no place to show");
		} else if (result != null) {
			mHighlighter.highlight(result.mPageNo, result.mData);
		}
	}
		
	private boolean startSearchInBook() {
		Face f = this.getCurFace();
		if (f == null) {
			ReaderLog.e(TAG, "face not ready!");
			return false;
		}
		
		mKey = f.getKeyWord();
		if (isSearchingTaskRunning()) {
			return false;
		} else {
			this.setSearchingTaskState(true);
			// When setup fails, the bar is refreshed and the flag lowered, so the search button is
			// usable again.
			if (!initSearch(mKey)) {
				//here means searcher and searchOp haven't been inited yet
				ReaderLog.e(TAG, "key is null or doc not property set!");
				updateSearchBar();
				this.setSearchingTaskState(false);
				return false;
			} else {
				//Attention:here we are doing searching in background thread
				SearchTask task = new SearchTask();
				task.execute((Void[])null);
				return true;
			}
		}
	}

	/**
	 * call this when only the view size changes but graphics config keep the same
	 * @param refreshCanvas true to refresh the canvas after redrawing, false otherwise
	 * @param width view width
	 * @param height view height
	 */
	public void updateViewSize(boolean refreshCanvas, int width, int height) {
		PageView fixedView = mReaderAtv.getViewHandler().getPageViewShowing();
		if (fixedView == null) {
			return;
		}
		int viewWidth = width;
		int viewHeight = height;
		Size viewBox = fixedView.getViewBox();
		// The page is redrawn only when the size really differs from the current view box.
		if (viewBox.width != viewWidth || viewBox.height != viewHeight) {
			fixedView.setViewBox(viewWidth, viewHeight);
			fixedView.drawCurPage(true, refreshCanvas, false);
		}
	}

	private void updateViewData(boolean refresh) {
		PageView fixedView = mReaderAtv.getViewHandler().getPageViewShowing();
		if (fixedView != null) {
			fixedView.drawCurPage(true, refresh, false);
		}
	}

	/**
	 * Outcome of one SearchTask run, passed to onPostExecute.
	 */
	enum ResultCodeOfBackgroundCourse{
		FOUND,
		NOT_FOUND,
		END_REACHED,
		CANCELLED,
		ERROR;
	}

	private void postSearchOnce(ResultCodeOfBackgroundCourse resultCode) {
		hideVirtualKeyboard();
		// postSearchOnce reads the searcher's own state to choose the branch. Before the first hit
		// has been delivered, an empty result clears the spots and shows the failure toast.
		// Otherwise the first hit is shown.
		if (!mSearcher.isFirstGot()) {
			//first got fail
			if (mSearcher.isEmptyResult()) {
				//need update UI
				updateSearchBar();
				if (mHighlighter != null) {
					mHighlighter.removeSpots();
				}
				mCurResultShowing = null;
				ReaderToast.getInstance().show(getLayout().getContext(), R.string.search_failed_prompt, true);
			} else {
				//first got
				SearchResultNode node = mSearcher.getFirstResult();
				highlightCurrentResult(node);
				updateSearchBar();
			}
		} else {
			// No further hit after earlier results: the showing node is cleared so a configuration
			// change redraws nothing.
			if (!mSearcher.haveNext()) {
				mCurResultShowing = null;
				ReaderToast.getInstance().show(getLayout().getContext(), R.string.search_prompt_search_over, true);
				updateSearchBar();
			} else {
				//if have the next page, we can ensure that we can get the next result
				SearchResultNode result = mSearcher.getNext(true);
				highlightCurrentResult(result);
				updateSearchBar();
			}
		}
	}
	
	/**
	 * 根据查找状态更新上一个/下一个按钮的状态
	 */
	private void updateSearchBar() {
		Face f = this.getCurFace();
		if (f == null || mSearcher == null) {
			f.setFaceState(false, false);
			ReaderLog.e(TAG, "face is null or search is null!");
		} else {
			boolean havePres = mSearcher.havePrevious();
			// The next button is disabled only when the search is done and no cached hit is left.
			// With pages still unsearched it stays enabled, because next() can start another
			// background search. Example: done=false, no cached hit gives setFaceState(havePres,
			// true).
			boolean haveNextSofar = haveNoNextWhileSearchIsOver();
			f.setFaceState(havePres, !haveNextSofar);
		}
	}
	
	/**
	 * have next or have no next?that's a question!
	 * @return true means haveNoNext, false means otherwise
	 */
	private boolean haveNoNextWhileSearchIsOver() {
		return mSearcher.isSearchDone() && !mSearcher.haveNextSofar();
	}
	
	/**
	 * 搜索过程被放在一个异步任务里执行，执行时显示进度对话框
	 */
	private class SearchTask extends AsyncTask<Void, String, ResultCodeOfBackgroundCourse> {

		private ProgressDialog mProgressDialog = null;
		private volatile boolean mIsRunning = true;
		private long mPageCount = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mReaderAtv);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// cancel(true) may interrupt the worker thread; false means the task had
					// already finished or was already cancelled.
					mIsRunning = false;
					boolean bRet = cancel(true);
					if (!bRet) {
						ReaderLog.e(TAG, "failed to cancel it!");
					}
				}
			});
			mProgressDialog.setIcon(android.R.drawable.ic_popup_sync);
			mProgressDialog.setMessage(mReaderAtv.getText(R.string.search_message_while_searching));
			mProgressDialog.show();
			// The page count is read on the UI thread before doInBackground starts.
			mPageCount = mPageTextSearcher.getPageCount();
		}
		
		@Override
		protected ResultCodeOfBackgroundCourse doInBackground(Void... params) {
			if (mSearcher == null) {
				ReaderLog.e(TAG, "null searcher!");
				return ResultCodeOfBackgroundCourse.ERROR;
			}
			// At least one page is searched even when the searcher already reports done. The loop
			// returns FOUND at the first page with a hit and leaves the remaining pages for a
			// later next(), which starts a new task.
			do {
				if (!mIsRunning) {
					return (!mIsRunning) ? ResultCodeOfBackgroundCourse.CANCELLED
							: ResultCodeOfBackgroundCourse.ERROR;
				}

				// Progress text for page 5 of 120 is the searching-in-page label, then 5 and 120
				// between the bracket strings, joined by the separator string.
				if (mPageCount > 0) {
					StringBuilder progressHint = new StringBuilder();
					progressHint.append(mReaderAtv.getString(R.string.searching_in_page));
					progressHint.append(mReaderAtv.getString(R.string.left_bracket));
					progressHint.append(String.valueOf(mSearcher.getSearchingPage()));
					progressHint.append(mReaderAtv.getString(R.string.space_separator_space));
					progressHint.append(String.valueOf(mPageCount));
					progressHint.append(mReaderAtv.getString(R.string.right_bracket));
					publishProgress(progressHint.toString());
				}
				if (mSearcher.searchOnePage()) {
					return ResultCodeOfBackgroundCourse.FOUND;
				}
			} while (!mSearcher.isSearchDone());
			// Reached only once every page has been searched. NOT_FOUND means no hit in the whole
			// run; END_REACHED means earlier hits exist.
			if (mSearcher.isEmptyResultSofar()) {
				return ResultCodeOfBackgroundCourse.NOT_FOUND;
			} else {
				return ResultCodeOfBackgroundCourse.END_REACHED;
			}
			
		}
		
		@Override
		protected void onPostExecute(ResultCodeOfBackgroundCourse result) {
			//update ui here to show the first result or to show sth. else
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			// The flag is lowered before postSearchOnce, so a tap made while the result is shown
			// is accepted.
			setSearchingTaskState(false);
			postSearchOnce(result);
		}
		
		@Override
		protected void onCancelled() {
			// The cancel listener has already stopped the loop at the next page boundary.
			// onPostExecute does not run after a cancel, so the running state is lowered here, or
			// next and search stay locked.
			mIsRunning = false;	//minimum cleaning before exit
			setSearchingTaskState(false);
			super.onCancelled();
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			mProgressDialog.setMessage(progress[0]);
		}
		    
	}

	private void hideVirtualKeyboard() {
		UIUtils.hideVirtualKeyboard(mReaderAtv, getCurFace().getLayout());
	}
	
}
