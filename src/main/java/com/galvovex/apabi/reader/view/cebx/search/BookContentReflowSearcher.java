/*
 * Runs a forward, wrapping text search over a reflowable structured document one paragraph at a
 * time, and exposes the hits as a cursor. initialize sets the start position and the search
 * option, and it must be called first. searchOneParagraph picks the next paragraph through
 * getNextSearchPos, calls FindText and sorts the kernel return code. onSuccess then adopts the
 * kernel's result list when that list grew. getNext, haveNext, getPrevious and getCurrent walk
 * mResultList with mCurResultIndex and start further paragraph searches on demand, and
 * getSearchResultRect turns the current hit into rectangles for highlighting.
 */
package com.galvovex.apabi.reader.view.cebx.search;

import android.util.Log;

import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFixedPosition;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.cebxkit.CxFlowSearchResult;
import com.galvovex.commondef.CommonRect;
import com.galvovex.commondef.CommonSearchOption;

import java.util.ArrayList;

public class BookContentReflowSearcher {
	/**
	 * Outcome of the last searchOneParagraph call, kept in mLastErrorOfSearch; FOUND is set only
	 * when a paragraph added hits, and NOTREADYFORSEARCH is also the state before any search.
	 */
	public enum ErrorCodeForSearchOnePara {
		NOTREADYFORSEARCH, NORESULT, UNEXPECTEDVALUE, SEARCHOVER, INCONSISTANTDATASTATUS, OTHERS, FOUND
	}
	
	// in this class, I will print error log only for error conditions.
	static final String ERROR_TAG = "BookContentReflowSearcherError";

	/**
	 * Replaced wholesale by each non-empty kernel result; comparing its size before and after a
	 * search decides whether that paragraph added hits.
	 */
	private ArrayList<CxFlowSearchResult> mResultList = null;
	/**
	 * Cursor into mResultList; it stays at 0 until the first hit is taken out, then getNext and
	 * getPrevious move it by one.
	 */
	private int mCurResultIndex = 0;

	private CEBXStructureDocWrapper mStructureDoc = null;

	private boolean mIsSearchEnd = false;
	private CxFlowPosition mInitSearchPos = null;
	private CommonSearchOption mSearchOption = null;
	/**
	 * False until getNext has handed out the first hit, so the first getNext returns index 0
	 * instead of advancing the cursor.
	 */
	private boolean mFirstResultTakenOut = false;
	private boolean mFirstPosNotSearched = true;
	/**
	 * Set when the kernel reports end of content; from then on the search is on its wrapped pass
	 * and stops once it goes past the initial paragraph.
	 */
	private boolean mEndReturnedByKernel = false;
	/**
	 * Shared position object that getNextSearchPos advances and returns, and that getSearchingPage
	 * reads.
	 */
	private CxFlowPosition mNextSearchPos = new CxFlowPosition();

	private boolean mShowTestInfo = false;
	private ErrorCodeForSearchOnePara mLastErrorOfSearch = ErrorCodeForSearchOnePara.NOTREADYFORSEARCH;
	
	public BookContentReflowSearcher(CEBXStructureDocWrapper doc) {
		mStructureDoc = doc;
	}
	
	// do not call any other method before initialize.
	public boolean initialize(CxFlowPosition flowPos, CommonSearchOption option) {
		boolean ret = true;

		mInitSearchPos = flowPos;
		mNextSearchPos.elemIndex = mInitSearchPos.elemIndex;
		mNextSearchPos.paraIndex = mInitSearchPos.paraIndex;
		mSearchOption = option;
		mIsSearchEnd = false;
		mFirstResultTakenOut = false;
		mCurResultIndex = 0;
		mFirstPosNotSearched = true;
		mEndReturnedByKernel = false;

		if (mStructureDoc != null) {
			mStructureDoc.ClearSearchResult();
			mStructureDoc.ClearElemRect(); // for find result highlight;
			warningIfNotNullOrEmpty(mResultList);
		} else {
			warningIfNotNullOrEmpty(mResultList);
			ret = false;
		}

		return ret;
	}

	/**
	 * Empties the held results and clears the document's search results and highlight rects, but
	 * leaves the cursor and search flags as they are.
	 */
	public void releaseResourceAfterUsing() {
		if(mResultList != null)
			mResultList.clear();

		if (mStructureDoc != null) {
			mStructureDoc.ClearSearchResult();
			mStructureDoc.ClearElemRect(); // for find result highlight;

			warningIfNotNullOrEmpty(mResultList);
		}
	}
	
	public boolean isReadyForSearch() {
		boolean ret = false;
		
		if (mInitSearchPos == null || mSearchOption == null
				|| mStructureDoc == null) {
			ret = false;
		} else {
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Codes 2, 3 and 4 leave mIsSearchEnd unchanged, so this loop keeps moving to the next
	 * paragraph until a hit is added or the wrapped pass passes the initial paragraph; it returns
	 * true only in the first case.
	 */
	public boolean searchUntilOneResultIsGot() {
		boolean ret = false;

		if (!isReadyForSearch()) {
			Log.e(ERROR_TAG, "not ready to search!");
		} else {

			while (!isSearchOver()) {
				if(searchOneParagraph()){
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}

	public ErrorCodeForSearchOnePara getLastErrorOfSearchOnePara() {
		return mLastErrorOfSearch;
	}
	
	/**
	 * Searches exactly one paragraph and returns true only if it added hits; any other outcome is
	 * left in mLastErrorOfSearch.
	 */
	public boolean searchOneParagraph() {
		boolean ret = false;

		if (!isReadyForSearch()) {
			Log.e(ERROR_TAG, "not ready to search!");
			mLastErrorOfSearch = ErrorCodeForSearchOnePara.NOTREADYFORSEARCH;
		} else {
			
			if (!isSearchOver()) {
				CxFlowPosition pos = getNextSearchPos();
				
				//On bad conditions, to save time, do not call kernel function to search, just check if we are already in the end of content.
				if(mEndReturnedByKernel && pos.paraIndex > mInitSearchPos.paraIndex){ 
					mIsSearchEnd = true;
					mLastErrorOfSearch = ErrorCodeForSearchOnePara.SEARCHOVER;
				} else {
					// Size before the call, which onSuccess compares with the returned list to
					// tell whether this paragraph added new hits.
					int nLenBeforeSearch = 0;
					if (mResultList != null)
						nLenBeforeSearch = mResultList.size();
					ArrayList<CxFlowSearchResult> aResult = mStructureDoc.FindText(pos,mSearchOption);
					int retCode = mStructureDoc.GetLastFindRetcode();
					switch (retCode) {
					case 1:
						ret = onSuccess(pos, nLenBeforeSearch, aResult);
						break;
					case 3:
						// end of content reached: continue from the beginning
						mEndReturnedByKernel = true;
						// -1 makes the next getNextSearchPos step to paragraph 0; this case then
						// falls through to case 2, so the outcome is also reported as NORESULT.
						mNextSearchPos.paraIndex = -1;
					case 2:
						mLastErrorOfSearch = ErrorCodeForSearchOnePara.NORESULT;
						break;
					case 4:// not expected, because we have check the end flag from kernel.
						Log.e(ERROR_TAG, "Search Error in Kernel.");
						mLastErrorOfSearch = ErrorCodeForSearchOnePara.OTHERS;
						break;
					default:// not expected, because other values are not expected by kernel API;
						Log.e(ERROR_TAG,
								"expected value returned by kernel search API!");
						mLastErrorOfSearch = ErrorCodeForSearchOnePara.UNEXPECTEDVALUE;
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Adopts the kernel's list and trims repeats when the wrapped pass is back at the initial
	 * paragraph. It reports FOUND only when the trimmed list is longer than before; an equal
	 * length means this paragraph added nothing.
	 */
	private boolean onSuccess(CxFlowPosition pos, int nLenBeforeSearch,	ArrayList<CxFlowSearchResult> aResult) {
		boolean ret = false;
		
		if (aResult == null || aResult.isEmpty()) {
			warningIfNullOrEmpty(aResult);
			mLastErrorOfSearch = ErrorCodeForSearchOnePara.INCONSISTANTDATASTATUS;
		} else {
			Log.i("count of reflow search result",Integer.toString(aResult.size()));
			mResultList = aResult;
			if(mEndReturnedByKernel && pos.paraIndex == mInitSearchPos.paraIndex){
				// search wrapped around to the starting paragraph.
				removeRepeatedResults();
			}
			
			Log.i("count of reflow search result after repeate removed",Integer.toString(aResult.size()));
			
			if (mResultList.isEmpty()) {
				Log.e(ERROR_TAG,
						"program error in removeRepeatedResults!");
			}

			int nLenAfterSearchAndRemoved = mResultList.size();
			if (nLenAfterSearchAndRemoved < nLenBeforeSearch) {
				mLastErrorOfSearch = ErrorCodeForSearchOnePara.UNEXPECTEDVALUE;
				Log.e(ERROR_TAG, "logical error or kernel data error!");
			} else if (nLenAfterSearchAndRemoved == nLenBeforeSearch) {
				mLastErrorOfSearch = ErrorCodeForSearchOnePara.NORESULT;
			} else {
				mLastErrorOfSearch = ErrorCodeForSearchOnePara.FOUND;
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * With nothing gathered and the search not over, this searches on until a hit or the end, so
	 * one call may run many kernel searches; it returns whether the list is still empty.
	 */
	public boolean isNothingCanFound() {
		boolean ret = false;

		if (isSearchOver() && isEmptyResultSoFar()) {
			ret = true;
		} else if (!isEmptyResultSoFar()) {
			ret = false;
		} else {
			// search not over, could found something.
			boolean somethingFound = searchUntilOneResultIsGot();
			if (somethingFound == isEmptyResultSoFar()) {
				Log.e(ERROR_TAG, "logical error 5!");
			}
			ret = isEmptyResultSoFar();
		}

		return ret;
	}

	public boolean isEmptyResultSoFar() {
		return (mResultList == null || mResultList.isEmpty());
	}

	/**
	 * Looks only at hits already gathered and never searches. Before the first getNext any
	 * gathered hit counts; after it, there must be a hit past mCurResultIndex.
	 */
	public boolean haveNextSofar() {
		boolean ret = false;

		if (!isEmptyResultSoFar()) {
			if (!isValidIndex()) {
				Log.e(ERROR_TAG,"invalid index, in haveNextSofar");
			} else if (!mFirstResultTakenOut) {
				// index = 0
				if (!mResultList.isEmpty()) {
					ret = true;
				}
			} else if (mCurResultIndex >= 0
					&& mCurResultIndex < mResultList.size() - 1) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Unlike haveNextSofar, this searches further paragraphs whenever the gathered list has
	 * nothing past the cursor, and it re-checks after each round of searching.
	 */
	public boolean haveNext() {
		boolean ret = false;

		while (isValidIndex()) {
			if (!isEmptyResultSoFar() && mCurResultIndex < mResultList.size() - 1) {
				ret = true;
				break;
			} else {
				if (!isSearchOver()) {
					searchUntilOneResultIsGot();
				} else {
					if (!isEmptyResultSoFar()
							&& mCurResultIndex < mResultList.size() - 1)
						ret = true;
					else
						ret = false;
					break;
				}
			}
		}
		if (!isValidIndex()) {
			Log.e(ERROR_TAG, "invalid index , error in haveNext!");
		}

		return ret;
	}


	/**
	 * True only when the cursor is past index 0, so getPrevious never moves below the first hit.
	 */
	public boolean havePrevious() {
		boolean ret = false;

		if (!isEmptyResultSoFar() && mCurResultIndex != 0 && mResultList.size() > 1) {
			ret = true;
		}

		return ret;
	}
	
	/**
	 * The first call returns the hit at index 0, searching first if nothing is gathered. Later
	 * calls advance the cursor by one, searching more paragraphs through haveNext when needed, and
	 * return null when there is no further hit.
	 */
	public CxFlowSearchResult getNext() {
		CxFlowSearchResult result = null;

		if (mFirstResultTakenOut == false) {
			if (isEmptyResultSoFar()) {
				searchUntilOneResultIsGot();
			}
			mFirstResultTakenOut = true;
			result = getFirst();
		} else {
			if (haveNext()) {
				if (mCurResultIndex >= 0 && mCurResultIndex < mResultList.size() - 1) {
					mCurResultIndex++;
					result = mResultList.get(mCurResultIndex);
				}
			}
		}

		return result;
	}
	
	public CxFlowSearchResult getPrevious() {
		CxFlowSearchResult result = null;

		if (havePrevious()) {
			mCurResultIndex--;
			result = mResultList.get(mCurResultIndex);
		} else {
			result = null;
		}

		return result;
	}


	public CxFlowSearchResult getCurrent() {
		CxFlowSearchResult result = null;

		if (!isEmptyResultSoFar() && isValidIndex()) {
			result = mResultList.get(mCurResultIndex);
		}

		return result;
	}

	/**
	 * Asks the document for the rectangles covering the current hit's start-to-end range and
	 * copies them into a new list; returns null when there is no current hit or no rects.
	 */
	public ArrayList<CommonRect> getSearchResultRect() {
		ArrayList<CommonRect> latest = null;
		
		if(mStructureDoc == null){
			warningIfNull(mStructureDoc);
		} else {
			CxFlowSearchResult searchResult = getCurrent();
			if(searchResult == null) {
				Log.e(ERROR_TAG, "probably my fault! getCurrent");
			} else {
				ArrayList<CommonRect> allRects = mStructureDoc.GetElemRects(searchResult.posstart, searchResult.posend, -1);
				int countOfLatestRects = allRects == null ? 0 : allRects.size();
				if(countOfLatestRects <= 0){
					Log.e(ERROR_TAG, "no rects !");
				} else if(allRects == null){
					warningIfNull(allRects);
				} else {
					// The count equals the list size, so more is 0 and the loop copies every rect
					// in order.
					int more = allRects.size() - countOfLatestRects;
					if(more >= 0){
						latest = new ArrayList<CommonRect>();
						for(int i = 0; i < countOfLatestRects; i++){
							CommonRect cxRect = allRects.get(i + more);
							warningIfNull(cxRect);
							latest.add(cxRect);
							
							if (mShowTestInfo && countOfLatestRects == 2) {
								String debugInfo = String.format(
										"left %f , top %f ", cxRect.left,
										cxRect.top);
								Log.i("CxRect", debugInfo);
							}
						}
						
						warningIfNullOrEmpty(latest);
					} else {
						Log.e(ERROR_TAG, "rect num not right! do I clear the rects ? ");
					}
				}
			}
			
		}
		
		return latest;
	}
	
	private void warningIfNullOrEmpty(ArrayList<?> array){
		if(array == null || array.isEmpty()){
			Log.e(ERROR_TAG, "program error!warningIfNullOrEmpty");
		}
	}
	
	private void warningIfNotNullOrEmpty(ArrayList<?> array){
		if(array != null && !array.isEmpty()){
			Log.e(ERROR_TAG, "program error!warningIfNotNullOrEmpty");
		}
	}
	
	private void warningIfNull(Object obj){
		if(obj == null){
			Log.e(ERROR_TAG, "null pointer!warningIfNull");
		}
	}
	
	private boolean isSearchOver() {
		return mIsSearchEnd;
	}


	/**
	 * Returns index 0 of the gathered list, after isNothingCanFound has searched on if the list
	 * was empty.
	 */
	private CxFlowSearchResult getFirst() {
		CxFlowSearchResult result = null;
		if (isNothingCanFound()) {
			result = null;
		} else {
			result = mResultList.get(0);
		}

		return result;
	}

	/**
	 * Returns the caller's initial position once, then the shared mNextSearchPos moved to element
	 * 0 of the following paragraph. Example: a start at paragraph 5, element 3 gives (5,3), (6,0),
	 * (7,0); after an end-of-content code has set the paragraph to -1, the next position is (0,0).
	 */
	private CxFlowPosition getNextSearchPos() {
		CxFlowPosition nextSearchPos = null;
		if (mFirstPosNotSearched) {
			mFirstPosNotSearched = false;
			nextSearchPos = mInitSearchPos;
		} else {
			if (mNextSearchPos.elemIndex != 0) {
				mNextSearchPos.elemIndex = 0;
			}
			mNextSearchPos.paraIndex++;

			nextSearchPos = mNextSearchPos;
		}

		return nextSearchPos;
	}
	
	/**
	 * Acts only when the last gathered hit starts in the initial paragraph. If the list is two
	 * matching halves it keeps the first half; otherwise it drops trailing hits in the initial
	 * paragraph at or after the initial element.
	 */
	private void removeRepeatedResults() {
		if (mResultList != null 
				&& !mResultList.isEmpty() 
				&& mResultList.get(mResultList.size() - 1).posstart.paraIndex == mInitSearchPos.paraIndex){
			if(isTheSpecialOccasion(mResultList)){
				// Example: six hits whose last three match the first three leave only the first
				// three.
				int half = mResultList.size()/2;
				while(mResultList.size() > half ){
					mResultList.remove(mResultList.size() - 1);
				}
			} else {
				// drop trailing results at or after the initial position in the initial paragraph
				int i = mResultList.size() - 1;
				CxFlowSearchResult r = mResultList.get(i);
				boolean erase = false;
				// Example: with the initial position at paragraph 5, element 3, and hits at (2,0),
				// (5,1), (5,4), (5,7), the walk passes (5,7) and (5,4) and stops at (5,1) with i =
				// 1, and the list is cut to its first two entries. When the walk reaches index 0,
				// the whole list is cleared instead.
				while(i > 0 && r.posstart.paraIndex == mInitSearchPos.paraIndex && r.posstart.elemIndex >= mInitSearchPos.elemIndex){
					i--;
					r = mResultList.get(i);
					erase = true;
				}
				if(erase){
					if(i <= 0)
						mResultList.clear();
					while(mResultList.size() > i + 1){
						mResultList.remove(mResultList.size() - 1);
					}
				}
			}

		}

	}
	
	// true when the second half of the list repeats the first half.
	private boolean isTheSpecialOccasion(ArrayList<CxFlowSearchResult> resultList){
		// Halves are compared only on start paragraph, start element and end element; a list of
		// odd size is never treated as repeated.
		boolean ret = false;
		
		if(resultList.size() % 2 == 0){
			int half = resultList.size() / 2;
			for(int i = 0; i < half; i++){
				CxFlowSearchResult a = resultList.get(i);
				CxFlowSearchResult b = resultList.get(i + half);
				if(  !(a.posstart.paraIndex == b.posstart.paraIndex 
						&& a.posstart.elemIndex == b.posstart.elemIndex
						&& a.posend.elemIndex == b.posend.elemIndex )
				   ){
					return ret;
				}
			}
			ret = true;
		}
		
		return ret;
	}

	/**
	 * An empty list counts as valid only with the cursor at 0; otherwise the cursor must lie
	 * inside the list.
	 */
	private boolean isValidIndex() {
		boolean ret = false;
		ret = (mCurResultIndex == 0 && isEmptyResultSoFar()) 
				|| (mCurResultIndex >= 0 &&  mCurResultIndex < mResultList.size());
		return ret;
	}
	
	public boolean isSearchDone(){
		boolean ret = false;
		ret = isSearchOver();
		
		return ret;
	}

	/**
	 * Maps mNextSearchPos to a fixed-layout page index, showing which page the search has reached;
	 * it holds a copy of the start position until the search steps past the first paragraph.
	 * Throws when no document is set or the conversion fails.
	 */
	public long getSearchingPage() throws Exception{
		long pageIndex = 0;
		
		if(mStructureDoc == null)
			throw new Exception("Doc not ready");
		if(mNextSearchPos == null)
			throw new Exception("run time error");
		
		CxFixedPosition fixedPos = new CxFixedPosition();
		boolean goodPos = mStructureDoc.GetFixedPosition(mNextSearchPos, fixedPos);
		if(!goodPos){
			Log.w("Warning", "conversion failed, from reflow info to fixed info!");
			throw new Exception("conversion from flow pos to fixed pos failed!");
		} else {
			pageIndex = fixedPos.pagenum;
		}
		
		return pageIndex;
	}
}
