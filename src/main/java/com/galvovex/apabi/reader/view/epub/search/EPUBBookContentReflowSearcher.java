package com.galvovex.apabi.reader.view.epub.search;

import com.galvovex.commondef.CommonSearchOption;
import com.galvovex.commondef.CommonSearchResult;
import com.galvovex.epubkit.EPUBChapterWrapper;
import com.galvovex.epubkit.EPUBDocWrapper;
import com.galvovex.epubkit.EPUBPageWrapper;
import com.galvovex.epubkit.EbParseLayoutResult;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Searches an EPUB one laid-out page at a time, from a start chapter and page to the end of the
 * book and then from chapter 1 back to the page before the start, and pages through the hits found
 * so far. Chapters and pages start at 1.
 */
public class EPUBBookContentReflowSearcher {

	/**
	 * One hit: its chapter, its page in the chapter and the kit's result (rects in page units).
	 */
	public static class SearchResultNode {
		public int mChapterNo;
		public int mPageNo;
		public CommonSearchResult mData;

		SearchResultNode(int chapterNo, int pageNo, CommonSearchResult data) {
			mChapterNo = chapterNo;
			mPageNo = pageNo;
			mData = data;
		}
	}

	private EPUBDocWrapper mDoc = null;
	private CommonSearchOption mSearchOption = null;

	private ArrayList<SearchResultNode> mResults = new ArrayList<SearchResultNode>();
	private int mCurResultIndex = 0;
	private boolean mFirstGot = false;

	private int mBeginChapterNo = 1;
	private int mBeginPageNo = 1;
	private int mChapterNo = 1;
	private int mPageNo = 1;
	private boolean mBeginChapterLeft = false;
	private boolean mSearchDone = false;

	/** chapters laid out by the search, cleared again by releaseResourceAfterUsing */
	private TreeSet<Integer> mChaptersUsed = new TreeSet<Integer>();

	public void intialize(int chapterNo, int pageNo, EPUBDocWrapper doc, CommonSearchOption option) {
		mDoc = doc;
		mSearchOption = option;
		mResults.clear();
		mCurResultIndex = 0;
		mFirstGot = false;
		mChaptersUsed.clear();

		int chapterCount = doc.GetChapterCount();
		mBeginChapterNo = (chapterNo < 1 || chapterNo > chapterCount) ? 1 : chapterNo;
		mBeginPageNo = pageNo < 1 ? 1 : pageNo;
		mChapterNo = mBeginChapterNo;
		mPageNo = mBeginPageNo;
		mBeginChapterLeft = false;
		mSearchDone = chapterCount <= 0;
	}

	/**
	 * Drops the hits and the layouts of the chapters searched, except the chapter now shown.
	 */
	public void releaseResourceAfterUsing(int curChapterNo) {
		mResults.clear();
		mCurResultIndex = 0;
		mFirstGot = false;
		if (mDoc != null) {
			for (int chapterNo : mChaptersUsed) {
				EPUBChapterWrapper chapter = mDoc.GetChapter(chapterNo);
				if (chapterNo != curChapterNo && chapter != null) {
					chapter.Clear(false);
				}
			}
		}
		mChaptersUsed.clear();
	}

	/**
	 * Searches the next page; true when it holds hits. At the end of a chapter no page is searched
	 * and the search moves on to the next chapter.
	 */
	public boolean searchOnePage() {
		if (mSearchDone) {
			return false;
		}

		EPUBChapterWrapper chapter = mDoc.GetChapter(mChapterNo);
		EbParseLayoutResult layoutResult = new EbParseLayoutResult();
		EPUBPageWrapper page = (chapter == null) ? null : chapter.GetPage(mPageNo, layoutResult);
		mChaptersUsed.add(mChapterNo);

		if (page == null || layoutResult.ret != 0) {
			// end of the chapter: on to page 1 of the next one, after the last comes the first
			if (mChapterNo == mBeginChapterNo) {
				if (mBeginChapterLeft) {
					mSearchDone = true;
					return false;
				}
				mBeginChapterLeft = true;
			}
			mChapterNo = (mChapterNo >= mDoc.GetChapterCount()) ? 1 : mChapterNo + 1;
			mPageNo = 1;
			checkDone();
			return false;
		}

		int chapterNo = mChapterNo;
		int pageNo = mPageNo;
		mPageNo++;
		checkDone();

		ArrayList<CommonSearchResult> found = page.FindTextInPage(mSearchOption);
		if (found == null || found.isEmpty()) {
			return false;
		}
		for (CommonSearchResult e : found) {
			mResults.add(new SearchResultNode(chapterNo, pageNo, e));
		}
		return true;
	}

	/**
	 * Done once the search, back in the start chapter, reaches the start page again.
	 */
	private void checkDone() {
		if (mBeginChapterLeft && mChapterNo == mBeginChapterNo && mPageNo >= mBeginPageNo) {
			mSearchDone = true;
		}
	}

	public boolean isSearchDone() {
		return mSearchDone;
	}

	public boolean isEmptyResultSofar() {
		return mResults.isEmpty();
	}

	/**
	 * True when the whole book has been searched without a hit.
	 */
	public boolean isEmptyResult() {
		return mSearchDone && mResults.isEmpty();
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
		while (!haveNextSofar() && !mSearchDone) {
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
