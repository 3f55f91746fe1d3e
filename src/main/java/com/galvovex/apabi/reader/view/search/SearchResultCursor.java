/*
 * Keeps the growing list of hits from an incremental search and a position in it. Subclasses
 * append to mResults as they search, and only clearResults removes hits. No hit is current until
 * getFirstResult, or getNext with move, hands out the first one; before that, "next" means the
 * first hit. haveNext may search further pages, so it can add hits and take time. The methods
 * ending in Sofar only look at hits already found.
 */
package com.galvovex.apabi.reader.view.search;

import java.util.ArrayList;

/**
 * The hits a page-by-page searcher has found so far, and the current one among them: what the fixed
 * (CEBX, PDF) and the EPUB searchers share. A subclass searches one page at a time and adds its hits
 * to mResults.
 */
public abstract class SearchResultCursor<N> {
	protected ArrayList<N> mResults = new ArrayList<N>();
	/**
	 * Index of the current hit; it has meaning only once mFirstGot is true.
	 */
	private int mCurResultIndex = 0;
	private boolean mFirstGot = false;

	/**
	 * Searches the next page; true when it holds hits, which are added after those found before.
	 */
	public abstract boolean searchOnePage();

	public abstract boolean isSearchDone();

	/**
	 * Drops the hits found so far.
	 */
	protected void clearResults() {
		mResults.clear();
		mCurResultIndex = 0;
		mFirstGot = false;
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

	public N getFirstResult() {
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
		// With 3 hits and the current one at index 1 there is a next hit. At index 2 there is none
		// until more pages are searched.
		return mCurResultIndex < mResults.size() - 1;
	}

	/**
	 * Unlike haveNextSofar, searches further pages until a next hit exists or the search is done.
	 */
	public boolean haveNext() {
		// Stops at a page with hits or when every page has been searched, so a false result means
		// the book has no further hit.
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
	public N getNext(boolean move) {
		if (!mFirstGot) {
			if (move) {
				return getFirstResult();
			}
			// Peeks at the first hit without making it current.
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
	public N getPrevious(boolean move) {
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
