/*
 * Scans a text file block by block for a key and returns one hit per search() call as a file
 * offset. init sets the key and settings, and setFileReaderAndReadingRange must follow it to
 * position the reader and reset the block state. Each search first continues in the current block
 * from mStartInBlock, and only then reads further blocks. Case-insensitive search lowercases both
 * the key and each block, and whole-word mode rejects hits that touch a letter, digit or CJK
 * ideograph.
 */
package com.galvovex.apabi.domain.doc.txt.searchcore;

import android.util.Log;

import com.galvovex.apabi.domain.doc.txt.CommonTXTFileReader;

public class TxtContentSearcher
{
    private static final String tag = "TxtSearchResult";
    private CommonTXTFileReader mReader = null;
    private SearchSettings mSearchSettings = null;
    private String mKey = null;
    private TxtSearchResult mResult = null;
    private TxtSearchResult mSharedInvalidResult = new TxtSearchResult();
    private String mCurrentBlock = "";
    private long mBlockHeadOffset = 0; // offset of the head of mCurrentBlock
    private long mEndOffset;
    /**
     * Char index in mCurrentBlock where the next indexOf starts; it equals the block length once
     * the block is used up.
     */
    private int mStartInBlock = 0;
    /**
     * Set only in whole-word mode, and only for keys made entirely of letters, digits and CJK
     * ideographs; other keys skip the boundary check.
     */
    private boolean mNeedCheckBeforeAndAfter;
    
    
    /**
     * Rejects a null or empty key; a null setting means case-sensitive matching without whole-word
     * checks.
     */
    public boolean init( SearchSettings setting , String key )
    {
        if(key==null)
            return false;
        if( key.length() == 0 )
            return false;
        
        mSearchSettings = (setting==null) ? (new SearchSettings()):setting;
        mKey = key;
        if( mSearchSettings.caseSensitive == false )
            mKey = mKey.toLowerCase();
        mNeedCheckBeforeAndAfter = (!mSearchSettings.wholeWordMatch)?false: !containsSpecialChar(mKey);
        return true;
    }
    /**
     * Fails when the reader, settings or key are missing or the range is reversed. An empty range
     * (start == end) is accepted and makes isComplete true at once.
     */
    public boolean setFileReaderAndReadingRange( CommonTXTFileReader reader , 
        long startOffset , long endOffset )
    {
        mReader = reader;
        if( !this.checkReady() )
            return false;
        if( startOffset > endOffset )
            return false;
        mReader.setCurrentOffset(startOffset);
        mEndOffset = endOffset;
        mCurrentBlock = "";
        mBlockHeadOffset = startOffset;
        mStartInBlock = 0;
        return true;
    }
    public boolean search()
    {
        // invalidate the last found result
        mResult = mSharedInvalidResult;
        
        if( !checkReady()||isComplete() )
            return false;
        
        int matchBeginIndex = -1;
        // Leftover text of the current block is searched before any more is read.
        if( mStartInBlock < mCurrentBlock.length() )
        {
            matchBeginIndex = match();
            if( matchBeginIndex != -1 )
            {
                mStartInBlock = matchBeginIndex + mKey.length();
                // The offset is the block head plus the encoded length of the text before the hit,
                // so it is in the reader's units, not in chars.
                long bytesOfBefore = mReader.computeLenOfString(
                    mCurrentBlock.substring(0, matchBeginIndex));
                mResult = new TxtSearchResult(mBlockHeadOffset+bytesOfBefore);
                return true;
            }
        }
        if( mReader.isFileEndReached() )
        {
            mStartInBlock = mCurrentBlock.length();
            return false;
        }

        // Empty reads before the file end are skipped and the read is retried.
        while( true )
        {
            mBlockHeadOffset = mReader.getCurrentOffset();
            mCurrentBlock = mReader.readNextBlockData();
            if( (mCurrentBlock==null) || (mCurrentBlock.length()<=0) )
            {
                if( mReader.isFileEndReached() == true )
                {
                    mCurrentBlock = "";
                    mStartInBlock = 0;
                    return false;
                }
                System.out.print("null block read!");
            }
            else
                break;
        }

        if( mSearchSettings.caseSensitive == false )
            mCurrentBlock = mCurrentBlock.toLowerCase();
        mStartInBlock = 0;
        matchBeginIndex = match();
        if( matchBeginIndex != -1 )
        {
            if( matchBeginIndex == 0 )
                mResult = new TxtSearchResult(mBlockHeadOffset);// matchBeginIndex can be directly used.
            else
            { 
                long bytesOfBefore = mReader.computeLenOfString(
                    mCurrentBlock.substring(0, matchBeginIndex));
                mResult = new TxtSearchResult(mBlockHeadOffset+bytesOfBefore);
            }
        }
        else
        {
            mStartInBlock = mCurrentBlock.length();
            return false;
        }
        mStartInBlock = matchBeginIndex + mKey.length();
        return true;
    }
    public TxtSearchResult getResult()
    {
        return mResult;
    }
    /**
     * Done when the file end is reached and the current block is used up, or when the current
     * block starts at or past mEndOffset; a block that starts before mEndOffset is searched to its
     * end.
     */
    public boolean isComplete()
    {
        boolean isFileEnd = mReader.isFileEndReached();
        int blockLen = mCurrentBlock.length();
        return ( (isFileEnd)&&(mStartInBlock>=blockLen) )
            ||(mBlockHeadOffset>=mEndOffset);
    }
    /*
     * Returns the offset of the head of the block being searched.
     */
    public long getMinOffsetReached()
    {
        return mBlockHeadOffset;
    }
    private boolean checkReady()
    {
        return (mReader!=null) && (mSearchSettings!=null)&&
                (mKey!=null) && (mKey.length()!=0);
    }
    /*
     * Prerequisite : the TxtContentSearcher is ready(after constructor is called),ensured by checkReady
     */
    private int match()
    {
        // In whole-word mode a hit next to a non-special character is skipped by moving
        // mStartInBlock past it and recursing. E.g. key "cat" in "concat cat": index 3 follows 'n'
        // and is skipped, while index 7 has a space before it and the block end after it, so 7 is
        // returned.
        int matchBegin = mCurrentBlock.indexOf(mKey,mStartInBlock);
        if( (matchBegin != -1) && mNeedCheckBeforeAndAfter )
        {
            int beforePos = matchBegin-1;
            int afterPos = matchBegin+mKey.length();
            if( beforePos >= 0 )
                if( isSpecialChar(mCurrentBlock.charAt(beforePos)) == false )// not a whole word, search further
                {
                    mStartInBlock = matchBegin + mKey.length();
                    if( mStartInBlock >= mCurrentBlock.length() )
                        return -1;
                    return match();
                }
                
            if( afterPos < mCurrentBlock.length() )
                if ( isSpecialChar(mCurrentBlock.charAt(afterPos)) == false )
                {
                    mStartInBlock = matchBegin + mKey.length();
                    if( mStartInBlock >= mCurrentBlock.length() )
                        return -1;
                    return match();
                }
                
            if( matchBegin == -1 )
                Log.e(tag,"program error.");
                
            return matchBegin;
        }
        return matchBegin;
    }
    // a character other than a latin letter, a digit or a CJK ideograph
    private boolean isSpecialChar( char ch )
    {
        int code = (int)ch;
        return !(((ch >= 'a')&&(ch<='z'))
        ||((ch>='A')&&(ch<='Z'))
        ||(  (code>=0x4e00)&&(code<=0x9fa5)  )
        ||((ch >= '0')&&(ch<='9')));
    }
    private boolean containsSpecialChar( String str )
    {
        int n = str.length();
        for( int i=0; i<n; i++ )
            if ( isSpecialChar(str.charAt(i)) )
                return true;
           
        return false;
    }
    
    
    public static class SearchSettings
    {
        public boolean caseSensitive = true;
        public boolean wholeWordMatch = false;
    }
    /**
     * The no-argument constructor makes an invalid result; equality is object identity, since
     * equals is not overridden.
     */
    public static class TxtSearchResult
    {
        public boolean isValid = false;
        public long offset;
        public TxtSearchResult()
        {
            isValid = false;
        }
        public TxtSearchResult( long offset )
        {
            this.offset = offset;
            isValid = true;
        }
        /**
         * End of the match, e.g. offset 96 with key length 4 gives 100.
         */
        public long getTailPosition( int keyLen )
        {
            return (this.offset + keyLen);
        }
    }
}
