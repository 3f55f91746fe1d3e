package com.galvovex.apabi.reader.view.search;

import com.galvovex.apabi.domain.doc.PageTextSearcher;
import com.galvovex.commondef.CommonSearchOption;
import com.galvovex.commondef.CommonSearchResult;

import java.util.ArrayList;

/**
 * Searches a fixed-layout book (CEBX, PDF) one page at a time, from a start page to the last page
 * and then from page 1 back to the page before the start, and pages through the hits found so far.
 * Page numbers start at 1.
 */
public class BookContentFixedflowSearcher {

	/**
	 * One hit: its page and the kit's result (rects in page coordinates).
	 */
	public static class SearchResultNode {
		public int mPageNo;
		public CommonSearchResult mData;

		SearchResultNode(int pageNo, CommonSearchResult data) {
			mPageNo = pageNo;
			mData = data;
		}
	}

	private PageTextSearcher mPageTextSearcher = null;
	private CommonSearchOption mSearchOption = null;

	private ArrayList<SearchResultNode> mResults = new ArrayList<SearchResultNode>();
	private int mCurResultIndex = 0;
	private boolean mFirstGot = false;

	private long mPageCount = 0;
	private long mPagesSearched = 0;
	private int mNextPage = 1;

	public BookContentFixedflowSearcher(PageTextSearcher pageTextSearcher) {
		mPageTextSearcher = pageTextSearcher;
	}

	/**
	 * Starts a new search at beginPage (page 1 when out of range); earlier hits are dropped.
	 */
	public void intialize(int beginPage, long pageCount, CommonSearchOption option) {
		releaseResourceAfterUsing();
		mSearchOption = option;
		mPageCount = pageCount;
		mPagesSearched = 0;
		mNextPage = (beginPage < 1 || beginPage > pageCount) ? 1 : beginPage;
	}

	public void releaseResourceAfterUsing() {
		mResults.clear();
		mCurResultIndex = 0;
		mFirstGot = false;
		mPageTextSearcher.clearSearchResult();
	}

	/**
	 * Searches the next page; true when it holds hits, which are added after those found before.
	 */
	public boolean searchOnePage() {
		if (isSearchDone()) {
			return false;
		}
		int pageNo = mNextPage;
		ArrayList<CommonSearchResult> found = mPageTextSearcher.findTextInPage(pageNo, mSearchOption);
		mPagesSearched++;
		mNextPage = (pageNo >= mPageCount) ? 1 : pageNo + 1;

		if (found == null || found.isEmpty()) {
			return false;
		}
		for (CommonSearchResult e : found) {
			mResults.add(new SearchResultNode(pageNo, e));
		}
		return true;
	}

	/**
	 * The page the next searchOnePage will search.
	 */
	public int getSearchingPage() {
		return mNextPage;
	}

	public boolean isSearchDone() {
		return mPagesSearched >= mPageCount;
	}

	public boolean isEmptyResultSofar() {
		return mResults.isEmpty();
	}

	/**
	 * True when the whole book has been searched without a hit.
	 */
	public boolean isEmptyResult() {
		return isSearchDone() && mResults.isEmpty();
	}

	/**
	 * True once the first hit has been handed out.
	 */
	public boolean isFirstGot() {
		return mFirstGot;
	}

	public SearchResultNode getFirstResult() {
		if (mResults.isEmpty()) {
			return null;
		}
		mFirstGot = true;
		mCurResultIndex = 0;
		return mResults.get(0);
	}

	public boolean haveNextSofar() {
		if (!mFirstGot) {
			return !mResults.isEmpty();
		}
		return mCurResultIndex < mResults.size() - 1;
	}

	/**
	 * Unlike haveNextSofar, searches further pages until a next hit exists or the search is done.
	 */
	public boolean haveNext() {
		while (!haveNextSofar() && !isSearchDone()) {
			searchOnePage();
		}
		return haveNextSofar();
	}

	public boolean havePrevious() {
		return mFirstGot && mCurResultIndex > 0;
	}

	/**
	 * The hit after the current one, or null; with move it becomes the current one.
	 */
	public SearchResultNode getNext(boolean move) {
		if (!mFirstGot) {
			if (move) {
				return getFirstResult();
			}
			return mResults.isEmpty() ? null : mResults.get(0);
		}
		if (!haveNextSofar()) {
			return null;
		}
		if (move) {
			mCurResultIndex++;
			return mResults.get(mCurResultIndex);
		}
		return mResults.get(mCurResultIndex + 1);
	}

	/**
	 * The hit before the current one, or null; with move it becomes the current one.
	 */
	public SearchResultNode getPrevious(boolean move) {
		if (!havePrevious()) {
			return null;
		}
		if (move) {
			mCurResultIndex--;
			return mResults.get(mCurResultIndex);
		}
		return mResults.get(mCurResultIndex - 1);
	}
}
