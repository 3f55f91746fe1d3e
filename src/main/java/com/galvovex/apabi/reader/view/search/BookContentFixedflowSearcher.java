/*
 * Drives a wrap-around, page-at-a-time text search over a fixed-layout book and feeds every hit
 * into the cursor it extends. intialize must come first: it clears earlier hits, both here and in
 * the page searcher, and sets the start page and the number of pages to search. Each searchOnePage
 * asks the page searcher for one page, counts it and moves to the next page, wrapping after the
 * last. The search is done once as many pages as the book holds have been searched, so each page
 * is searched once.
 */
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
public class BookContentFixedflowSearcher extends SearchResultCursor<BookContentFixedflowSearcher.SearchResultNode> {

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
		// In a 7-page book, a start of 0 or 8 falls back to page 1.
		mNextPage = (beginPage < 1 || beginPage > pageCount) ? 1 : beginPage;
	}

	public void releaseResourceAfterUsing() {
		clearResults();
		mPageTextSearcher.clearSearchResult();
	}

	@Override
	public boolean searchOnePage() {
		if (isSearchDone()) {
			return false;
		}
		int pageNo = mNextPage;
		ArrayList<CommonSearchResult> found = mPageTextSearcher.findTextInPage(pageNo, mSearchOption);
		// Counted before the empty check, so a page without hits still moves the search toward
		// done.
		mPagesSearched++;
		// With 5 pages and a start at 4, the pages go 4, 5, 1, 2, 3, and then isSearchDone is
		// true.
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

	@Override
	public boolean isSearchDone() {
		return mPagesSearched >= mPageCount;
	}
}
