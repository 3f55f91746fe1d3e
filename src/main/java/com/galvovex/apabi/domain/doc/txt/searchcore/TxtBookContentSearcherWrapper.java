/*
 * Finds every occurrence of a key in a text file in two passes that start at a chosen middle
 * offset: first from that offset to the end of the file, then, with a range-bounded reader, from
 * the file start back up to the middle. Callers drive the search one hit at a time through
 * searchOneBlock, which appends each hit to a single result list, so latter-part hits come before
 * front-part hits and mMiddleIndex marks the boundary between them. Slices of that list are handed
 * out by end offset through getResultOfRange or getAllResultsAfter. Each slice handed out is
 * recorded as a HistoryNode of inclusive list indices, and go2Previous and go2Next walk those
 * nodes with a cursor. initialize must run first, and setInitalOffset, if used, before the first
 * search.
 */
package com.galvovex.apabi.domain.doc.txt.searchcore;

import android.util.Log;

import com.galvovex.apabi.domain.doc.txt.CommonTXTFileReader;
import com.galvovex.apabi.domain.doc.txt.fileread.TXTFileReader;
import com.galvovex.apabi.util.BinFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TxtBookContentSearcherWrapper
{
    static final String tag = "TxtBookContentSearcherWrapper";
    /**
     * Slices already handed out, in the order they were handed out; each node's indices point into
     * mResultList.
     */
    private ArrayList<HistoryNode> mHistoryList = null;
    /**
     * Cursor into mHistoryList; go2Previous and go2Next move it, and add2History sets it to the
     * newest node when it appends one.
     */
    private int mCurHistoryIndex = 0;
    /**
     * Every hit so far in discovery order: offsets rise within each part but drop back at index
     * mMiddleIndex+1, where the front part's hits begin.
     */
    private ArrayList<TxtContentSearcher.TxtSearchResult> mResultList = null;
    /**
     * Returned on every failure path so callers never receive null; the same instance is handed
     * out each time.
     */
    private ArrayList<TxtContentSearcher.TxtSearchResult> mEmptyResult = 
        new ArrayList<TxtContentSearcher.TxtSearchResult>();
    /**
     * Returned by getNewResult when no unread result exists; its isValid is false.
     */
    private TxtContentSearcher.TxtSearchResult mInvalidResult = new TxtContentSearcher.TxtSearchResult();
    private String mFilePath = null;
    private TxtContentSearcher mSearcher = null;
    private CommonTXTFileReader mFileReader = null;
    private TxtContentSearcher.SearchSettings mSearchSettings = null;
    private boolean mIsSearchEnd = false;
    private int mKeyLen = 0;
    /**
     * Offset where the latter-part search starts and the front-part search stops; offsets at or
     * above it belong to the latter part.
     */
    private long mMiddleOffset = 0;
    private boolean mFailedToCreate = false;
    /**
     * Index of the last latter-part result, fixed when the front part begins; it stays -1 before
     * that, and also when the latter part found nothing.
     */
    private int mMiddleIndex = -1;
    private boolean mIsSearchingLatterPart = true;
    private BinFinder mBinFinder = null;
    
    /**
     * Any failing step sets mFailedToCreate, which makes searchOneBlock refuse to run. The middle
     * offset starts at the file start, so without setInitalOffset the latter part covers the whole
     * file and the front part is an empty range.
     */
    public boolean initialize( String filePath , TxtContentSearcher.SearchSettings searchSettings , String key )
    {
        mFilePath = filePath;
        mSearchSettings = searchSettings;
        mSearcher = new TxtContentSearcher();
        
        mFileReader = new TXTFileReader();
        if( mFileReader.openFile(mFilePath) == false )
        {
            mFailedToCreate = true;
            return false;
        }
        if( mSearcher.init(mSearchSettings, key) == false )
        {
            mFailedToCreate = true;
            return false;
        }
        
        mMiddleOffset = mFileReader.getFileStartPos();
        if( mSearcher.setFileReaderAndReadingRange(mFileReader, mMiddleOffset, mFileReader.getFileSize()) == false )
        {
            mFailedToCreate = true;
            return false;
        }
        // Key length in the reader's offset units rather than in chars, so it can be added to
        // result offsets.
        mKeyLen = (int)mFileReader.computeLenOfString(key);
        mIsSearchEnd = false;
        mCurHistoryIndex = 0;
        mMiddleIndex = -1;
        // A fresh result list and history each time, so calling initialize again discards earlier
        // results.
        mResultList = new ArrayList<TxtContentSearcher.TxtSearchResult>();
        mBinFinder = new BinFinder(); 
        mBinFinder.initialize(mResultList);
        mHistoryList = new ArrayList<HistoryNode>();
        mFailedToCreate = false;
        mIsSearchingLatterPart = true;
        return true;
    }
    /**
     * Clamps the offset into [file start, file size] and restarts the latter-part range there;
     * e.g. start 3 and size 5000 turn -10 into 3 and 9000 into 5000. Results already found are not
     * cleared, so it belongs before the first search.
     */
    public boolean setInitalOffset( long initalOffset )
    {
        boolean bRet = true;
        long fileStartOffset = mFileReader.getFileStartPos();
        long fileEndOffset = mFileReader.getFileSize();
        mMiddleOffset = (initalOffset < fileStartOffset) ? fileStartOffset : initalOffset;
        mMiddleOffset = (mMiddleOffset > fileEndOffset )? fileEndOffset : mMiddleOffset;
        boolean bBuggy = (mSearcher.setFileReaderAndReadingRange(mFileReader, mMiddleOffset, mFileReader.getFileSize()) == false);
        mFailedToCreate = bBuggy;
        bRet = !bBuggy;
        return bRet;
    }
    public CommonTXTFileReader getFileReader()
    {
        return mFileReader;
    }
    public long getFileLength()
    {
        if( mFailedToCreate )
            return -1;
        return mFileReader.getFileSize();
    }
    public int getKeyLength()
    {
        return mKeyLen;
    }
    public long getFileStartOffset()
    {
        if( mFailedToCreate == true )
            return -1;
        return mFileReader.getFileStartPos();
    }
    public long getInitalOffset()
    {
        return mMiddleOffset;
    }
    /**
     * Empties results and history but keeps the searcher and settings; the early return covers a
     * wrapper whose initialize failed before the lists were made.
     */
    private void releaseResourceAfterUsing()
    {
        if( mResultList == null )
            return;
        mResultList.clear();
        mHistoryList.clear();
        mCurHistoryIndex = 0;
    }
    
    public boolean isReadyForSearch()
    {
        return (mFailedToCreate==false);
    }
    
    /**
     * Returns true when one hit was found and appended. A false return can also mean only that the
     * block just read had no hit, so callers loop until isAllResultsFound is true.
     */
    public boolean searchOneBlock()
    {
        boolean result = false;
        if( isReadyForSearch() == false )
        {
            log(tag,"not ready to search!");
            return result;
        }
        if( mIsSearchEnd == true )
            return false;
        // The switch to the front part happens at the start of the call after the latter part
        // completes, so each call still looks for at most one hit.
        if( mSearcher.isComplete() && mIsSearchingLatterPart )
            toFrontPart();
        result = mSearcher.search();
        if( result == true )
            mResultList.add(mSearcher.getResult());
        else
        {
            // Only a miss after the front part is complete ends the whole search; a miss at the
            // end of the latter part leads into the front part on the next call.
            if( mSearcher.isComplete() && (mIsSearchingLatterPart==false) )
                mIsSearchEnd = true;
        }
        return result;
    }
    public boolean isAllResultsFound()
    {
        return mIsSearchEnd;
    }
    public boolean isEmptyResultSoFar()
    {
        return mResultList.isEmpty();
    }
    /*
     * Returns the first result after the last history record,
     * or an invalid result if there is none.
     */
    public TxtContentSearcher.TxtSearchResult getNewResult()
    {
        int rc = -1;
        if( mHistoryList.isEmpty() )
        {
            if( mResultList.isEmpty() )
                rc = -1;
            else
                rc = 0;
        }    
        else
            rc = mHistoryList.get(mHistoryList.size()-1).toIndex + 1;
        
        return (rc==-1||rc>=mResultList.size()) ?
            mInvalidResult:mResultList.get(rc);
    }
    /*
     * Tells whether the search has gone far enough for getResultOfRange(endOffset).
     */
    public boolean isResultReady4Range( long endOffset )
    {
        if( isAllResultsFound() )
            return true;
        if( mIsSearchingLatterPart && !isFetchingLatterPart( endOffset ) )
            log("oops , you wants too early.");
        /*
         * The text is searched in two parts: first from the middle offset to the
         * end of the file, then from the start of the file up to the middle offset.
         * The end offset is ready once the search of its part has passed it.
         */
         
        if( mIsSearchingLatterPart )
        {
            // In the latter part the search moves toward higher offsets, so the range is ready
            // once the block head has reached endOffset; e.g. block head 4096 makes end 3000 ready
            // and end 5000 not yet ready.
            return !(mSearcher.getMinOffsetReached() < endOffset);
        }
        else // searching from the beginning
        {   // end ,located in the latter part
            // The latter part has been searched completely by the time the front pass runs.
            if (isFetchingLatterPart(endOffset))
                return true;
            return !(endOffset > mSearcher.getMinOffsetReached());
        }
    }
    public long getMinOffsetReached()
    {
        return mSearcher.getMinOffsetReached();
    }
    public boolean isLastResultOfCurrentResultList( TxtContentSearcher.TxtSearchResult result )
    {
        return mResultList.isEmpty()?false:
            result.equals(mResultList.get(mResultList.size()-1));
    }
    public boolean isBelong2TheLatterPart( long offset )
    {
        return offset >= mMiddleOffset;
    }
    /**
     * Compares where the last hit ends (offset plus key length) with toOffset; e.g. key length 4
     * and last hit at 96 give true for 100 and false for 99. An empty list counts as contained.
     */
    public boolean isLastResultContainedIn( long toOffset )
    {
        if( isEmptyResultSoFar() )
        {
            log("warning,empty result in isLastResultContainedIn");
            return true;
        }
        TxtContentSearcher.TxtSearchResult  result = mResultList.get(mResultList.size()-1);
        return ((result.offset+mKeyLen) <= toOffset);
    }
    /**
     * Hands out the results from the first unread one up to the last one that ends before
     * endOffset, within the part holding that first result. A search that has not got that far, a
     * range with no qualifying result, or a range crossing the middle yields the shared empty list
     * and records nothing.
     */
    public ArrayList<TxtContentSearcher.TxtSearchResult> getResultOfRange( long endOffset )
    {
        ArrayList<TxtContentSearcher.TxtSearchResult> ret = null;
        if( isResultReady4Range(endOffset) == false )
        {
            Log.e(tag,"result not ready for range "+Long.toString(endOffset));
            return mEmptyResult;
        }
        // find the results which fall in the range, record them in the history list and return them
        updateResultRange( endOffset );
        
        // Range is a static singleton shared by all wrapper instances and filled by the
        // updateResultRange call just above, so nothing that uses Range may run between the two.
        Range range = Range.getInstance();
        if( range.isValid() == false )
        {
            log("logical error. in getResultOfRange");
            return mEmptyResult;
        }
        // One is added because cloneSubResultList takes an exclusive end while toIndex is
        // inclusive.
        ret = cloneSubResultList(range.fromIndex, range.toIndex+1);

        if( isResultIndexValid(range.fromIndex) == false )
        {
            log("logic error , index out of bound. in getResultOfRange");
            return mEmptyResult;
        }
        
        TxtContentSearcher.TxtSearchResult startResult = mResultList.get(range.fromIndex);
        add2History(startResult.offset, range.fromIndex, range.toIndex );
        warningIfNullOrEmpty(ret);
        return ret;
    }
    /**
     * Unlike getResultOfRange, this slice takes no end offset and runs to the end of the list,
     * across both parts.
     */
    public ArrayList<TxtContentSearcher.TxtSearchResult> getAllResultsAfter()
    {
        /*
         * Obtain all results from the new result to the end of the result list,
         * record them in the history list, and return them.
         */
        TxtContentSearcher.TxtSearchResult foundResult = getNewResult();
        if( foundResult.isValid == false )
            return mEmptyResult;

        // getNewResult returns the list's own element, and TxtSearchResult keeps Object.equals, so
        // indexOf finds it by identity.
        int firstIndexResult = mResultList.indexOf(foundResult);

        if( (firstIndexResult<0)||(firstIndexResult>=mResultList.size() ) )
        {
            log("index out of bound, program error");
            return mEmptyResult;
        }
        int lastIndexResult = mResultList.size();
        // history nodes keep an inclusive end index
        add2History( mResultList.get(firstIndexResult).offset, firstIndexResult, lastIndexResult - 1 );
        return cloneSubResultList(firstIndexResult, lastIndexResult );
    }
    public boolean havePreviousHistoryResults()
    {
        if( mHistoryList.isEmpty() )
            return false;
        if( !isHistoryIndexValid() )
            log("data inconsistence of history index");
        // True when older nodes exist before the cursor.
        return (mCurHistoryIndex > 0);
    }
    /**
     * Moves the cursor to the older node; returns false when already at the oldest.
     */
    public boolean go2Previous()
    {
        if( havePreviousHistoryResults() == false )
            return false;
        mCurHistoryIndex--;
        if( !isHistoryIndexValid() )
        {
            log("program check error, in go2Previous");
            return false;
        }
        return true;
    }
    public boolean haveNextHistoryRecords()
    {
        if( mHistoryList.isEmpty() )
            return false;
        if( !isHistoryIndexValid() )
            log("data inconsistence of history index");
        return (mCurHistoryIndex<(mHistoryList.size()-1));
    }
    /**
     * Moves the cursor to the newer node; returns false when already at the newest.
     */
    public boolean go2Next()
    {
        if( haveNextHistoryRecords() == false )
            return false;
        mCurHistoryIndex++;
        if( !isHistoryIndexValid() )
        {
            log("program check error, in go2Previous");
            return false;
        }
        return true;
    }
    /**
     * Returns a fresh copy of the cursor node's slice. A node whose start result no longer carries
     * the recorded offset yields the empty list instead.
     */
    public ArrayList<TxtContentSearcher.TxtSearchResult> getCurrentHistoryRecords()
    {
        if( !isHistoryIndexValid() )
        {
            log("check failed in getCurrentHistoryRecords, empty result list will be returned");
            return mEmptyResult;
        }
        HistoryNode hisNode = mHistoryList.get(mCurHistoryIndex);
        if( (hisNode.isValid()==false)||(hisNode.isValid(mResultList)==false) )
        {
            log("check failed in getCurrentHistoryRecords, history node invalid,empty result list will be returned");
            return mEmptyResult;
        }
        return cloneSubResultList(hisNode.fromIndex, hisNode.toIndex+1);
    }
    /**
     * Copies [startIndex, toIndex) into a new list; the result objects themselves are shared with
     * mResultList.
     */
    private ArrayList<TxtContentSearcher.TxtSearchResult> cloneSubResultList( int startIndex , int toIndex )
    {
        ArrayList<TxtContentSearcher.TxtSearchResult> ret = new ArrayList<TxtContentSearcher.TxtSearchResult>();
        for( int i=startIndex; i<toIndex; i++ )
            ret.add(mResultList.get(i));
        
        return ret;
    }
    private void add2History( long startOffset , int rangeStartIndex , int rangeToIndex )
    {
        /*
         * Repeated requests for the same start index are not recorded again.
         */
        HistoryNode historyIndex = new HistoryNode(startOffset,rangeStartIndex,rangeToIndex);
        // The lookup matches nodes by fromIndex alone, because compareTo and equals ignore
        // startOffset and toIndex.
        int index = Collections.binarySearch(mHistoryList, historyIndex);
        if( (index<0) || (index>=mHistoryList.size()) || !(mHistoryList.get(index).equals(historyIndex)) )
        {
            mHistoryList.add( historyIndex );
            // Appends normally happen with the cursor on the newest node, which is size-2 after
            // the add, or at 0; any other position is logged and then overwritten.
            if( (mCurHistoryIndex!=0) && (mCurHistoryIndex != (mHistoryList.size()-2)) )
                log("warning : history index value not expected");

            mCurHistoryIndex = mHistoryList.size() - 1;
        }
    }
    /*
     * Binary search in [startIndex, endIndex) for the last result
     * whose offset is less than offset minus the key length.
     */
    private int findIndexOfResultRightBefore( int startIndex , int endIndex , long offset )
    {
        mBinFinder.setSearchRange(startIndex, endIndex);
        // E.g. key length 4 and offset 100 give destOffset 96: a hit at 95, ending at 99, counts
        // and a hit at 96 does not.
        long destOffset = offset - mKeyLen;
        return mBinFinder.findLastLessThan(destOffset);
    }
    private void log(String tag, String msg)
    {
        Log.e(tag,msg);
    }
    private void log(String msg)
    {
        Log.e(tag,msg);
    }
    private void warningIfNullOrEmpty( List<?> array )
    {
        if( (array==null) || array.isEmpty() )
            log("TxtBookContentSearcherWrapper","program error!warningIfNullOrEmpty");
    }
    private boolean isHistoryIndexValid()
    {
        return ( (mCurHistoryIndex>=0) && (mCurHistoryIndex<mHistoryList.size()) );
    }
    private boolean isResultIndexValid( int index )
    {
        return (mResultList.isEmpty()) || (index>=0 && index<mResultList.size());
    }
    /**
     * Swaps in a range-limited reader for the second pass over [file start, middle) and fixes
     * mMiddleIndex at the last latter-part hit. The bound passed is middle+keyLen-1; e.g. with
     * middle 1000 and a 4-unit key it is 1003, which covers a key that begins at 999 and ends at
     * 1002.
     */
    private void toFrontPart()
    {
        // The old reader is closed before the field is replaced, so close() and
        // getSearchingPosition act on the new reader from here on.
        mFileReader.closeFile();
        TXTFileRangedReader fileReader = new TXTFileRangedReader();
        mFileReader = fileReader;
        if( mFileReader.openFile(mFilePath) == false )
        {
            mFailedToCreate = true;
            log("program error , in toFrontPart");
        }
        else
        {
            fileReader.setHighOffsetBound( 
            (mMiddleOffset + mKeyLen-1));
            if( mSearcher.setFileReaderAndReadingRange(mFileReader, 
                getFileStartOffset(), mMiddleOffset) == false )
                log("program error , in toFrontPart");
            mIsSearchingLatterPart = false;
            if( !mResultList.isEmpty() )
                mMiddleIndex = mResultList.size() -1;
        }
    }
    /**
     * True when the two offsets lie on different sides of the middle; e.g. with middle 1000, (500,
     * 1500) is invalid and (1200, 1500) is not.
     */
    public boolean isInvalidRange( long startOffset , long endOffset )
    {
        boolean bStartState = isFetchingLatterPart(startOffset);
        boolean bEndState = isFetchingLatterPart(endOffset);
        return (bStartState^bEndState);
    }
    public ArrayList<TxtContentSearcher.TxtSearchResult> getResultListSofar()
    {
        return mResultList;
    }
    /**
     * For a range straddling the middle, clips the end to middle-1 when the start is in the front
     * part and returns -1 when the start is in the latter part; e.g. with middle 1000, (500, 1500)
     * gives 999 and (1200, 800) gives -1.
     */
    public long getCorrectedRangeEnd( long startOffset , long endOffset )
    {
        if( isInvalidRange(startOffset,endOffset) )
        {
            long tmpEnd = (isFetchingLatterPart(startOffset)||( startOffset > (mMiddleOffset-1)))? -1:(mMiddleOffset-1);
            Log.e(tag,"returned end if not -1 : "+Long.toString(mMiddleOffset-1));
            return tmpEnd;
        }
        else
            return endOffset;
    }
    /**
     * Fills the shared Range. fromIndex is the first unread result, and toIndex is the last result
     * before endOffset, found by binary search within the index window of the part holding
     * fromIndex. toIndex stays -1 when nothing qualifies, which getResultOfRange treats as
     * invalid.
     */
    private void updateResultRange( long endOffset )
    {
        Range range = Range.getInstance();
        range.clear();
        if( isEmptyResultSoFar() )
            return ;
            
        int tmpFromIndex = 0;
        if( mHistoryList.isEmpty()==false )
            tmpFromIndex = mHistoryList.get(mHistoryList.size()-1).toIndex+1;
        if( tmpFromIndex >= mResultList.size() )
            return;
        range.fromIndex = tmpFromIndex;
        if( isResultIndexValid( range.fromIndex ) == false )
        {
            log("warning , start index out of result list bound.");
            return ;
        }
        if( mResultList.get(range.fromIndex).offset > endOffset )
        {
            log("warning , input range end not big enough");
            return;
        }
        // start and end must lie in the same part of the file
        boolean bStartState = isFetchingLatterPart(mResultList.get(range.fromIndex).offset );
        boolean bEndState = isFetchingLatterPart( endOffset);
        if( bStartState^bEndState )
        {
            log("input error, in updateResultRange");
            return;
        }
        int findStartId = 0;
        int findEndId = 0;
        boolean isFetchingLatterPart = bStartState;
        // Latter-part hits occupy [0, mMiddleIndex]; before the front pass starts, the whole list
        // belongs to the latter part.
        if( isFetchingLatterPart ) 
            // startOffset is comming from latter part , so only find in that range
        {
            findStartId = 0;
            findEndId = (mMiddleIndex!=-1)?(mMiddleIndex+1):mResultList.size();
        }
        else
        {
            // With mMiddleIndex at -1 the front window starts at 0, which fits because the latter
            // part then produced no hits.
            findStartId = mMiddleIndex+1;
            findEndId = mResultList.size();
        }
        int indexOfResultRightBefore = findIndexOfResultRightBefore(findStartId,findEndId,endOffset);

        // A result found before fromIndex means nothing unread ends before endOffset, so toIndex
        // is left at -1.
        if( (range.fromIndex!=-1) && (indexOfResultRightBefore>=range.fromIndex) )
            range.toIndex = indexOfResultRightBefore;
        if( (range.fromIndex!=-1) && (range.toIndex==-1) )
            log("debug");
    }
    private boolean isFetchingLatterPart(long startOffset)
    {
        return (startOffset >= mMiddleOffset);   
    }
    public void close()
    {
        if( mFileReader != null )
        {
            mFileReader.closeFile();
            releaseResourceAfterUsing();
        }
    }
    public long getSearchingPosition()
    {
        return (mFileReader==null)?-1:mFileReader.getCurrentOffset();
    }
    /**
     * Measures progress across the wrapped scan; e.g. with middle 1000 and size 5000, a reader at
     * 3000 gives 2000, and after the wrap a reader at 200 gives -800+5000 = 4200.
     */
    public long getSearchedLengthSofar()
    {
        if( mFileReader == null )
            return 0;
        long len = mFileReader.getCurrentOffset()-mMiddleOffset;
        // the front part is searched after the latter part
        if( len <= 0 )
            len += mFileReader.getFileSize();
        return len;
    }
    /**
     * Counts from the cursor's node rather than the newest one, so after go2Previous it is true
     * whenever later results exist; with no history any result counts.
     */
    public boolean haveNextRecords()
    {
        boolean bRet = false;
        int tailIndex = getIndexInResultListOfHistoryTail(); 
        if( tailIndex == -1 )
            bRet = !mResultList.isEmpty();
        else
            bRet = ((mResultList.size()-1)>tailIndex);
            
        return  bRet;
    }
    private int getIndexInResultListOfHistoryTail()
    {
        return ( (!isHistoryIndexValid()) || (mHistoryList.isEmpty()) )?
            -1:mHistoryList.get(mCurHistoryIndex).toIndex;
    }
    
    /**
     * Ordering and equality use fromIndex only; compareTo ranks a larger fromIndex first.
     */
    private static class HistoryNode implements Comparable<HistoryNode>
    {
        private long startOffset; // used for validation
        int fromIndex;
        int toIndex;
        public HistoryNode( long startOffset , int startIndex , int toIndex )
        {
            this.startOffset = startOffset;
            this.fromIndex = startIndex;
            this.toIndex = toIndex;
        }
        public boolean isValid()
        {
            return this.fromIndex <= this.toIndex;
        }
        /**
         * Requires the list to reach toIndex and the result at fromIndex to still carry the offset
         * recorded at creation, so a node that no longer matches the result list is rejected.
         */
        public boolean isValid( List<TxtContentSearcher.TxtSearchResult> resultArray )
        {
            return ( (resultArray==null) || (resultArray.size()<this.toIndex) )?
                false : (resultArray.get(fromIndex).isValid&&
                    (this.startOffset==resultArray.get(fromIndex).offset) );
        }
        @Override
        public int compareTo( HistoryNode another )
        {
            return (another.fromIndex<this.fromIndex)?-1:
                ((another.fromIndex==this.fromIndex)?0:1);
        }
        @Override
        public boolean equals( Object obj )
        {
            if((obj instanceof HistoryNode) == false )
                return false;
            HistoryNode iobj = (HistoryNode)obj;
            return (iobj.fromIndex == this.fromIndex);
        }
        @Override
        public int hashCode()
        {
            return this.fromIndex;
        }
    }
    /**
     * Carries the inclusive index pair from updateResultRange to getResultOfRange, with -1 meaning
     * unset; its single static instance is shared by every wrapper.
     */
    private static class Range
    {
        int fromIndex;
        int toIndex;
        static Range mInstance = new Range();
        private Range()
        {
            clear();
        }
        static Range getInstance()
        {
            return mInstance;
        }
        void clear()
        {
            fromIndex = -1;
            toIndex = -1;
        }
        boolean isValid()
        {
            return (fromIndex >= 0) && (toIndex >= 0);
        }
    }
}
