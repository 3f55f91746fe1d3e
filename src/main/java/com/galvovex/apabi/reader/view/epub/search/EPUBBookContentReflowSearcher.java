/*
 * Walks the book page by page for the search option given to intialize. Each searchOnePage call
 * either lays out and searches one page, or steps to the next chapter when the page cannot be had.
 * Hits are added to the cursor's results. The walk wraps from the last chapter to chapter 1 and
 * stops on reaching the start page of the start chapter again. Chapters laid out are remembered so
 * that releaseResourceAfterUsing can clear their layouts.
 */
package com.galvovex.apabi.reader.view.epub.search;

import com.galvovex.apabi.reader.view.search.SearchResultCursor;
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
public class EPUBBookContentReflowSearcher extends SearchResultCursor<EPUBBookContentReflowSearcher.SearchResultNode> {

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
		clearResults();
		mChaptersUsed.clear();

		int chapterCount = doc.GetChapterCount();
		// An out-of-range chapter falls back to 1; a page past the chapter's end is kept and just
		// ends that chapter on the first call.
		mBeginChapterNo = (chapterNo < 1 || chapterNo > chapterCount) ? 1 : chapterNo;
		mBeginPageNo = pageNo < 1 ? 1 : pageNo;
		mChapterNo = mBeginChapterNo;
		mPageNo = mBeginPageNo;
		mBeginChapterLeft = false;
		// A book without chapters is done at once, so searchOnePage never asks for a chapter.
		mSearchDone = chapterCount <= 0;
	}

	/**
	 * Drops the hits and the layouts of the chapters searched, except the chapter now shown.
	 */
	public void releaseResourceAfterUsing(int curChapterNo) {
		clearResults();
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
	@Override
	public boolean searchOnePage() {
		if (mSearchDone) {
			return false;
		}

		EPUBChapterWrapper chapter = mDoc.GetChapter(mChapterNo);
		EbParseLayoutResult layoutResult = new EbParseLayoutResult();
		EPUBPageWrapper page = (chapter == null) ? null : chapter.GetPage(mPageNo, layoutResult);
		// Recorded even when the page or chapter fails, so that chapter is cleared later as well.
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
		// The page number moves on before the search, so a page without hits is not tried again;
		// the hits keep the number captured above.
		mPageNo++;
		checkDone();

		ArrayList<CommonSearchResult> found = page.FindTextInPage(mSearchOption);
		if (found == null || found.isEmpty()) {
			// False here only means no hits on this page, not the end of the search; isSearchDone
			// tells that.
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

	@Override
	public boolean isSearchDone() {
		return mSearchDone;
	}
}
