/*
 * Caches the character and line layout records read from a block layout enumerator and answers
 * geometry queries for text selection. These queries map points to lines and characters, find the
 * nearest visible characters, and build highlight rectangles for ranges on one line or across
 * several lines. onLayoutInfoChanged refills both lists, then reInit drops lines that have no
 * visible character, sizes the per-line rectangle cache and sets the has-contents flag that
 * checkState and several rectangle builders require. Line records address characters through
 * nStartPos and nCharCount as indexes into the character list, so both lists must come from the
 * same enumeration. A character's right edge is the next character's x when that character sits on
 * the same row within one font width; otherwise it is x plus the font width, clamped to the
 * content width.
 */
package com.galvovex.apabi.reader.view.txt.selection;

import android.graphics.Point;
import android.graphics.Rect;

import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.reader.view.readingdatacmndef.Range;
import com.galvovex.apabi.reader.view.txt.selection.ContentSelector.PositionInfo;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.mercury.MpCharInfo;
import com.galvovex.mercury.MpLineInfo;
import com.galvovex.mercury.SimpleBlockLayoutEnumeratorWrapper;

import java.util.ArrayList;
import java.util.List;

public class LayoutHolder {
    private static final String tag = "LayoutHolder";
    
    private List<MpLineInfo> mLineInfoList = new ArrayList<MpLineInfo>();
    private List<MpCharInfo> mCharInfoList = new ArrayList<MpCharInfo>();
    
    /**
     * Used as a character width: it is the fallback advance in getRightPosOfChar and the largest
     * gap accepted between neighbouring characters in isNextCharPosInfoCorrect.
     */
    private int mFontWidth = 0;
    
    /**
     * Lazily filled cache of full-line visible rectangles, parallel to mLineInfoList; reInit sets
     * one null slot per line, and getVisibleRectOfLine(int, boolean) fills each slot on first use.
     */
    private ArrayList<Rect> mLineRects = new ArrayList<Rect>();
    /**
     * Smallest line height among the lines kept by reInit, or 0 when no line is kept.
     */
    private int mMinRowHeight = 0;
    /**
     * Only its width is read, as the upper clamp for fallback right edges.
     */
    private Size mContentRect = null;
    /**
     * True only after reInit has kept at least one line; calHitLineRect, calOneLineLeftPart and
     * calOneLineRightPart return null while it is false.
     */
    private boolean mHaveContents;
    
    public void setContentRect(Size contentRect) {
        mContentRect = contentRect;
    }
    
    /**
     * After reInit the cache has exactly one slot per kept line, so a size mismatch means the
     * lists changed without reInit running.
     */
    public boolean checkState() {
        return mHaveContents && null != mLineInfoList && mLineInfoList.size() == mLineRects.size(); 
    }
    
    /**
     * Despite the name, the value is stored and used as a width in pixels, not as a point size.
     */
    public void setFontSize(int fontWidth) {
        mFontWidth = fontWidth;
    }
    
    public int getFontSize() {
        return mFontWidth;
    }

    public List<MpLineInfo> getLineInfoList() {
        return mLineInfoList;
    }
    
    public List<MpCharInfo> getCharInfoList() {
        return mCharInfoList;
    }
    
    /**
     * textIndexRange is half-open, from inclusive and to exclusive, and must be non-empty and lie
     * within lineIndex. No visibility check is made, so invisible characters at either end are
     * included as they are.
     */
    public Rect calRectsForSingleLine(Range textIndexRange, int lineIndex) {
        Rect rect = new Rect();
        rect.top = mLineInfoList.get(lineIndex).getTop();
        rect.bottom = mLineInfoList.get(lineIndex).getBottom();
        rect.left = (int) mCharInfoList.get(textIndexRange.from).x;
        rect.right = getRightPosOfChar(textIndexRange.to - 1);
        return rect;
    }
    
    /**
     * Out-of-range indexes are logged and reported as not visible rather than throwing, which lets
     * the nearest-visible searches below start from any index.
     */
    public boolean isCharVisible(int charIndex) {
        boolean visible = false;
        if (!isCharIndexInRange(charIndex)) {
            ReaderLog.e(tag, "index out of range");
        } else {
            visible = mCharInfoList.get(charIndex).bVisible;
        }
        return visible;
    }
    
    /**
     * Example with font width 20: a character at x 100 followed on the same row by one at x 118
     * gives right 118. If the next character has a different y or sits at x 130, the result is 100
     * + 20 = 120, which drops to 110 when the content width is 110. The clamp is applied only on
     * this fallback path.
     */
    public int getRightPosOfChar(int charIndex) {
        int right = (int) mCharInfoList.get(charIndex).x;
        if (isCharIndexInRange(charIndex + 1)) {
            MpCharInfo nextCharInfo = mCharInfoList.get(charIndex + 1);
            if(isNextCharPosInfoCorrect(mCharInfoList.get(charIndex), nextCharInfo)) {
                right = (int) nextCharInfo.x;
                return right;
            }
        } 
        right = right + mFontWidth;
        if(null != mContentRect) {
            right = (right > mContentRect.width) ? mContentRect.width: right;
        }
        return right;
    }
    
    /**
     * Despite the name, this scans toward higher indexes, from charIndex up to the end of its
     * line. It returns charIndex itself when that character is visible, and -1 when the character
     * is on no kept line or nothing visible follows it on the line.
     */
    public int getNearestVisibleCharBackwardOnSameLine(int charIndex) {
        int retIndex = -1;
        if(!isCharVisible(charIndex)) {
            int line = getLineContainingChar(charIndex);
            if(-1 == line) {
                retIndex = -1;
            } else {
                MpLineInfo borderLine = mLineInfoList.get(line);
                if(null == borderLine) {
                    ReaderLog.e(tag, "program error, getNearestVisibleCharBackwardOnSameLine");
                    return retIndex;
                }
                int lastCharIndexOnLine = borderLine.nStartPos + borderLine.nCharCount;
                for(int kk = charIndex; kk < lastCharIndexOnLine; kk++) {
                    if(mCharInfoList.get(kk).bVisible) {
                        retIndex = kk;
                        break;
                    }
                }
            }
        } else {
            retIndex = charIndex;       
        }
        return retIndex;
    }
   
    /**
     * Same as the same-line variant but not limited to one line: the scan runs to the end of the
     * whole character list.
     */
    public int getNearestVisibleCharBackward(int charIndex) {
        int retIndex = -1;
        if(!isCharVisible(charIndex)) {
            int tail = mCharInfoList.size();
            for(int kk = charIndex; kk < tail; kk++) {
                if(mCharInfoList.get(kk).bVisible) {
                    retIndex = kk;
                    break;
                }
            }
        } else {
            retIndex = charIndex;       
        }
        return retIndex;
    }
    
    /**
     * Scans toward lower indexes, from charIndex down to the first character of its line; returns
     * -1 when the character is on no kept line or nothing visible precedes it there.
     */
    public int getNearestVisibleCharForwardlyOnSameLine(int charIndex) {
        int retIndex = -1;
        if(!isCharVisible(charIndex)) {
            int line = getLineContainingChar(charIndex);
            if(-1 == line) {
                retIndex = -1;
            } else {
                MpLineInfo borderLine = mLineInfoList.get(line);
                if(null == borderLine) {
                    ReaderLog.e(tag, "program error, getNearestVisibleCharBackwardOnSameLine");
                    return retIndex;
                }
                int firstCharIndexOnLine = borderLine.nStartPos;
                for(int kk = charIndex; kk >= firstCharIndexOnLine; kk--) {
                    if(mCharInfoList.get(kk).bVisible) {
                        retIndex = kk;
                        break;
                    }
                }
            }
        } else {
            retIndex = charIndex;       
        }
        return retIndex;
    }
    
    /**
     * Unbounded version of the same-line search: scans down to index 0 across line boundaries.
     */
    public int getNearestVisibleCharForwardly(int charIndex) {
        int retIndex = -1;
        if(!isCharVisible(charIndex)) {
            for(int kk = charIndex; kk >= 0; kk--) {
                if(mCharInfoList.get(kk).bVisible) {
                    retIndex = kk;
                    break;
                }
            }
        } else {
            retIndex = charIndex;       
        }
        return retIndex;
    }
   
    /**
     * Both y values are truncated before comparing, so rows differing by less than a pixel count
     * as the same row. The x gap must be strictly positive and at most mFontWidth: with font width
     * 20, a gap of 20 passes and a gap of 0 or 21 fails.
     */
    private boolean isNextCharPosInfoCorrect(MpCharInfo curCharInfo, MpCharInfo nextCharInfo) {
        boolean ret = false;
        int yOffset = (int)curCharInfo.y - (int)nextCharInfo.y;
        if(yOffset == 0) {
            int curX = (int)curCharInfo.x;
            int nextX = (int)nextCharInfo.x;
            int offset = nextX - curX;
            if(offset > 0 && offset <= mFontWidth) {
                ret = true;
            }
        }
        return ret;
    }
    
    public int getLineContainingChar(int charIndex) {
        int ret = -1;
        int from = 0;
        int to = mLineInfoList.size() - 1;
        while (from <= to) {
            int i = (from + to) >> 1;
            MpLineInfo borderLine = mLineInfoList.get(i);
            if (borderLine.nStartPos <= charIndex && charIndex < borderLine.getEndPos()) {
                ret = i;
                break;
            } else if (borderLine.nStartPos < charIndex) {
                from = i + 1;
            } else {
                to = i - 1;
            }
        }
        return ret;
    }
    
    /**
     * Character records are saved before line records because reInit's visibility test for each
     * line reads the character list. A further BeginEnum precedes the line walk. reInit runs last
     * so the rectangle cache, minimum height and has-contents flag match the new lists. Always
     * returns true.
     */
    public boolean onLayoutInfoChanged(SimpleBlockLayoutEnumeratorWrapper enumerator) {
        mCharInfoList.clear();
        mLineInfoList.clear();
        
        enumerator.BeginEnum();
        enumerator.BeginEnum();
        
        saveCharsInfo(enumerator);
        
        enumerator.BeginEnum();
        
        saveLinesInfo(enumerator);
        
        enumerator.EndEnum();
        
        reInit();
        return true;
    }
    
    /**
     * The right end is the last visible character whose x is at or left of right. The left end is
     * the character hit at left. Either search returning -1 gives null, as do an empty layout and
     * an out-of-range line.
     */
    public Rect calHitLineRect(int lineIndex, int left, int right){
        Rect logicResultRect = null;
        if(!mHaveContents || !isLineIndexInRange(lineIndex)){
            return logicResultRect;
        }
        MpLineInfo borderLine = mLineInfoList.get(lineIndex);
        int startCharIndex = borderLine.nStartPos;
        int endCharIndex = borderLine.getEndPos();
        int destEndIndex = getCharHitForwardly(right, startCharIndex, endCharIndex);
        if(destEndIndex == -1) {
            return logicResultRect;
        }
        
        int destStartIndex = getHitCharBackwardly(left, startCharIndex, endCharIndex);
        if(destStartIndex == -1){
            return logicResultRect;
        }
        
        logicResultRect = new Rect();
        //x coordination 
        logicResultRect.left = (int)mCharInfoList.get(destStartIndex).x;
        logicResultRect.right = getRightPosOfChar(destEndIndex);
        //y coordination
        logicResultRect.top = borderLine.getTop();
        logicResultRect.bottom = borderLine.getBottom();
        
        return logicResultRect;
    }

    /**
     * Top line runs from range.from to its last visible character, middle lines are whole-line
     * copies taken from the cache, and the bottom line runs from its first visible character up to
     * range.to exclusive. Results are appended to result in top-to-bottom order.
     */
    public void calRectsForMulLines(Range textIndexRange, int topLine,
            int bottomLine, ArrayList<Rect> result) {
        Rect topRect = getVisibleRectOfLineRightPart(mLineInfoList.get(topLine),
                textIndexRange.from);
        if(null != topRect) {
            result.add(topRect);
        }
        for(int kk = topLine + 1; kk < bottomLine; kk++) {
            Rect tmpRect = getVisibleRectOfLine(kk, false);
            result.add(tmpRect);
        }
        Rect btmRect = getVisibleRectOfLineLeftPart(mLineInfoList
                .get(bottomLine), textIndexRange.to);
        if(null != btmRect) {
        result.add(btmRect);
        }
    }
    
    /**
     * Both points are mapped with hitLineTest(int), which clamps y to the first or last line, so
     * drags above or below the text still select. Returns null when the top point maps below the
     * bottom point or no rectangle is produced.
     */
    public ArrayList<Rect> getHitRects(Point top, Point bottom) {
        ArrayList<Rect> result = null;
        int topSelectedLine = hitLineTest(top.y);
        ReaderLog.t(tag, "hitTopLine", topSelectedLine);
        int btmSelectedLine = hitLineTest(bottom.y);
        if(topSelectedLine > btmSelectedLine) {
            ReaderLog.e(tag, "input error in selectIncreasingly");
        } else if(topSelectedLine == btmSelectedLine) {
            Rect selectedRect = calHitLineRect(topSelectedLine, top.x, bottom.x);
            if(null != selectedRect) {
                ArrayList<Rect> ret = new ArrayList<Rect>();
                ret.add(selectedRect);
                result = ret;
            }
        } else {
            ArrayList<Rect> rects = calRectsWhenMulLinesSelected(top, bottom, topSelectedLine, btmSelectedLine);
            result = rects.isEmpty() ? null : rects;
        }
        return result;
    }

    /**
     * The bottom rectangle is computed before the middle loop but appended last, so the list stays
     * in top, middle, bottom order. Rectangles that come back null are skipped, so the list may be
     * empty.
     */
    public ArrayList<Rect> calRectsWhenMulLinesSelected(Point top, Point bottom, int topSelectedLine, int btmSelectedLine) {
        ArrayList<Rect> ret = new ArrayList<Rect>();
        Rect topSelectedRect = calOneLineRightPart(topSelectedLine, top.x);
        if(null != topSelectedRect) {
            ret.add(topSelectedRect);
        }
        Rect btmSelectedRect = calOneLineLeftPart(btmSelectedLine, bottom.x);
        for (int mid = topSelectedLine + 1; mid < btmSelectedLine; mid++) {
            Rect tmpRect = getVisibleRectOfLine(mid, false);
            if (null != tmpRect) {
                ret.add(tmpRect);
            }
        }
        if (null != btmSelectedRect) {
            ret.add(btmSelectedRect);
        }
        return ret;
    }
    
    /**
     * Both positions are inclusive character positions; the tail gets +1 to make the exclusive end
     * the rectangle builders expect. Example: start 12 and tail 15 on the same line build the
     * rectangle for [12, 16). Returns null for an invalid or reversed pair.
     */
    public ArrayList<Rect> calRects(PositionInfo start, PositionInfo tail) {
        ArrayList<Rect> ret = null;
        if(!start.isValid() || !tail.isValid() || start.charIndex > tail.charIndex) {
            return ret;
        }
        if(start.lineIndex == tail.lineIndex) {
            int lineIndex = start.lineIndex;
            // include start from char start
            int fromChar = start.charIndex;
            // not include end at char end
            int toChar = tail.charIndex + 1;
            ret = calRect(lineIndex, fromChar, toChar);
        } else {
            ret = calRectsForMulLines(start, tail);
        }
        return ret;
    }
    
    private MpLineInfo getLineInfo(PositionInfo hitInfo) {
        return mLineInfoList.get(hitInfo.lineIndex);
    }
    
    /**
     * Unlike the public Range overload, middle lines are computed from the line record rather than
     * read from the cache, and null middle rectangles are skipped.
     */
    private ArrayList<Rect> calRectsForMulLines(PositionInfo start, PositionInfo tail) {
        ArrayList<Rect> ret = new ArrayList<Rect>();
        MpLineInfo lineInfo = getLineInfo(start);
        Rect rectTop = getVisibleRectOfLineRightPart(lineInfo, start.charIndex);
        if(null != rectTop) {
            ret.add(rectTop);
        }
        for(int lineNo = start.lineIndex + 1; lineNo < tail.lineIndex; lineNo++) {
            Rect rect = getVisibleRectOfLine(mLineInfoList.get(lineNo));
            if(null != rect) {
                ret.add(rect);
            }
        }
        lineInfo = getLineInfo(tail);
        Rect rectBtm= getVisibleRectOfLineLeftPart(lineInfo, tail.charIndex + 1);
        if(null != rectBtm) {
            ret.add(rectBtm);
        }
        return ret;
    }
    
    /**
     * A null result from getVisibleRectOnLine means the range held no visible character on the
     * line, so null is returned instead of an empty list.
     */
    private ArrayList<Rect> calRect(int lineIndex, int fromChar, int toChar) {
        ArrayList<Rect> ret;
        MpLineInfo lineInfo = mLineInfoList.get(lineIndex);
        Rect rect = getVisibleRectOnLine(lineInfo, fromChar, toChar);
        if(null == rect) {
            ReaderLog.p(tag, "no rects, maybe for invisible chars?");
            ret = null;
        } else {
            ret = new ArrayList<Rect>();
            ret.add(rect);
        }
        return ret;
    }
    
    public int getTopOfLine(int lineIndex) {
        return mLineInfoList.get(lineIndex).getTop();
    }
    
    public int getBottomOfLine(int lineIndex) {
        return mLineInfoList.get(lineIndex).getBottom();
    }
    
    /**
     * Returns -1 for an invisible character; the index is not bounds-checked.
     */
    public int getStartPosOfChar(int charIndex) {
        return !mCharInfoList.get(charIndex).bVisible ? -1 : (int)mCharInfoList.get(charIndex).x;
    }

    public int getCountOfLines() {
        return null == mLineInfoList ? 0 : mLineInfoList.size();
    }

    /**
     * With justRead true the cached Rect instance itself is returned and must not be modified,
     * because later calls would return the changed value. With false a copy is returned that the
     * caller may change. Lines kept by reInit contain a visible character, so a null build here is
     * logged as unexpected.
     */
    public Rect getVisibleRectOfLine(int lineIndex, boolean justRead) {
        Rect ret;
        if(!isLineIndexInRange(lineIndex)) {
            return null;
        }
        // The slot is null until first requested; reInit resets every slot after a layout change.
        ret = mLineRects.get(lineIndex);
        if(null != ret) {
            ret = !justRead ? new Rect(ret) : ret;
        } else {
            Rect rectTmp = getVisibleRectOfLine(mLineInfoList.get(lineIndex));
            if (null == rectTmp) {
                    ReaderLog.e(tag, "unexpected");
                    return null;
            }
            mLineRects.set(lineIndex, rectTmp);
            ret = !justRead ?  new Rect(rectTmp): rectTmp;
        }
        return ret;
    }
    
    /**
     * Lines are removed from the end backwards so removals do not shift indexes still to be
     * visited. The cache then gets one null slot per remaining line. Example: kept line heights
     * 30, 28 and 32 give a minimum row height of 28.
     */
    private void reInit() {
        int nCount = 0;
        mLineRects.clear();
        if(mLineInfoList.size() == 0) {
            mMinRowHeight = 0;
            mHaveContents = false;
            return;
        }
        
        for(nCount = mLineInfoList.size() - 1; nCount >= 0; nCount--) {
            if (!isVisibleLine(mLineInfoList.get(nCount))) 
                mLineInfoList.remove(nCount);
        }
        
        if(mLineInfoList.isEmpty()) {
            mMinRowHeight = 0;
            mHaveContents = false;
            return ;
        }
        
        for(nCount = 0; nCount < mLineInfoList.size(); nCount++) {
            mLineRects.add(null);
        }
        MpLineInfo borderLine = mLineInfoList.get(0);
        mMinRowHeight = borderLine.getHeight();
        
        int tmpHeight = 0;
        int tail = mLineInfoList.size();
        
        for(nCount = 1; nCount < tail; nCount++) {
            borderLine = mLineInfoList.get(nCount);
            tmpHeight = borderLine.getHeight();
            if(tmpHeight < mMinRowHeight) {
                mMinRowHeight = tmpHeight;
            }
        }
        
        mHaveContents = true;
    }
    
    boolean isCharIndexInRange(int charIndex) {
        return charIndex >= 0 && charIndex < mCharInfoList.size();
    }
    
    public boolean isLineIndexInRange(int lineIndex) {
        return lineIndex >= 0 && lineIndex < mLineInfoList.size();
    }
    
    /**
     * MoveToNextLine returns true while a line is available. A new MpLineInfo is allocated for
     * each line because every record is kept in the list.
     */
    private void saveLinesInfo(SimpleBlockLayoutEnumeratorWrapper enumerator) {
        boolean bLineEnd = enumerator.MoveToNextLine();

        while (bLineEnd) {
            MpLineInfo lineInfo = new MpLineInfo();
            enumerator.GetCurrentLine(lineInfo);

            mLineInfoList.add(lineInfo);
            bLineEnd = enumerator.MoveToNextLine();
        }
    }
  
    /**
     * The count is read once up front. MoveToNextChar is called before each GetCurrentChar and its
     * result is not checked, so the number of records stored equals that count.
     */
    private void saveCharsInfo(SimpleBlockLayoutEnumeratorWrapper enumerator) {
        long nCount = enumerator.GetCharCount();
        
        for(long i=0; i<nCount; i++){
            enumerator.MoveToNextChar(); 
            MpCharInfo charInfo = new MpCharInfo();
            enumerator.GetCurrentChar(charInfo);
            mCharInfoList.add(charInfo);
        }
    }

    /**
     * A line counts as visible when any character in [nStartPos, getEndPos()) is visible; reInit
     * removes lines for which this is false.
     */
    private boolean isVisibleLine(MpLineInfo lineInfo) {
        boolean visible = false;
        int tail = lineInfo.getEndPos();
        for (int mid = lineInfo.nStartPos; mid < tail; mid++) {
            boolean charVisible = mCharInfoList.get(mid).bVisible;
            if (charVisible) {
                visible = true;
                break;
            }
        }
        return visible;
    }

    /**
     * Scans from the end of the line backwards. Example: visible characters at x 0, 20, 40 and 60
     * with right 45 give the character at x 40. Returns -1 when every visible character lies right
     * of right.
     */
    private int getCharHitForwardly(int right, int startCharIndex, int endCharIndex) {
        int destEndIndex = -1;
        for (int mid = endCharIndex - 1; mid >= startCharIndex; mid--) {
            if (mCharInfoList.get(mid).x <= right && mCharInfoList.get(mid).bVisible) {
                destEndIndex = mid;
                break;
            }
        }
        return destEndIndex;
    }
    
    /**
     * Walks forward over visible characters only. An exact x match is returned directly. The first
     * character past left returns the index just before it, or itself at the line start. Example:
     * x 0, 20, 40 and 60 with left 45 stop at x 60 and return the index of x 40.
     */
    private int getHitCharBackwardly(int left, int startCharIndex, int endCharIndex) {
        int hitCharIndex = -1;
        int tail = endCharIndex;
        for (int kk = startCharIndex; kk < tail; kk++) {
            MpCharInfo charInfo = mCharInfoList.get(kk);
            if (!charInfo.bVisible) {
                continue;
            }
            int xCoord = (int) charInfo.x;
            if (xCoord == left) {
                hitCharIndex = kk;
            } else if (xCoord > left) {
                hitCharIndex = kk > startCharIndex ? kk - 1 : kk;
            } else {
                continue;
            }
            return hitCharIndex;
        }
        // Reached only when no visible character lies at or right of left. The last character of
        // the line is then taken if it is visible and left of left, so a point past the text snaps
        // to the line end.
        int index = endCharIndex - 1;
        MpCharInfo lastCharInfo = mCharInfoList.get(index);
        if (lastCharInfo.bVisible && lastCharInfo.x <= left) {
            hitCharIndex = index;
        } 
        
        return hitCharIndex;
    }
   
    /**
     * The left edge comes from the line record rather than a character, so the rectangle starts at
     * the beginning of the line. The right edge is the last visible character at or left of the
     * given x.
     */
    private Rect calOneLineLeftPart(int lineIndex, int right) {
        Rect logicResultRect = null;
        if(!mHaveContents || !isLineIndexInRange(lineIndex)){
            return logicResultRect;
        }
        MpLineInfo borderLine = mLineInfoList.get(lineIndex);
        int startCharIndex = borderLine.nStartPos;
        int endCharIndex = borderLine.getEndPos();
        int destTailIndex = getCharHitForwardly(right, startCharIndex, endCharIndex);
        if (destTailIndex != -1) {
            logicResultRect = new Rect();
            // x coordination
            logicResultRect.left = borderLine.getLeft();
            logicResultRect.right = getRightPosOfChar(destTailIndex); 
            // y coordination
            logicResultRect.top = borderLine.getTop();
            logicResultRect.bottom = borderLine.getBottom();
        }
        return logicResultRect;
    }
    
    /**
     * The x passed as right marks where the selection starts on this line. The rectangle runs from
     * the character hit there to the right edge of the last visible character on the line.
     */
    private Rect calOneLineRightPart(int lineIndex, int right) {
        Rect logicResultRect = null;
        if(!mHaveContents || !isLineIndexInRange(lineIndex)) {
            return logicResultRect;
        }
        MpLineInfo borderLine = mLineInfoList.get(lineIndex);
        int startCharIndex = borderLine.nStartPos;
        int endCharIndex = borderLine.getEndPos();
        
        int destStartIndex = getHitCharBackwardly(right, startCharIndex, endCharIndex);
        if(-1 == destStartIndex) {
            return logicResultRect;
        }
        logicResultRect = new Rect();
        //x coordination 
        logicResultRect.left = (int)mCharInfoList.get(destStartIndex).x;
        int destTailIndex = endCharIndex - 1;
        destTailIndex = getVisibleCharDesc(destTailIndex, startCharIndex);
        if(-1 == destTailIndex) {
            logicResultRect = null;
        } else {
            logicResultRect.right = getRightPosOfChar(destTailIndex);
            //y coordination
            logicResultRect.top = borderLine.getTop();
            logicResultRect.bottom = borderLine.getBottom();
        }
        return logicResultRect;
    }
    
    /**
     * hitTest fills a fresh PositionInfo with the line and character found. An info that reports
     * valid while hitCharTest returned -1 is logged as an error.
     */
    public PositionInfo hitTest(Point pt) {
        PositionInfo hitInfo = new PositionInfo();
        int rc = hitCharTest(pt, hitInfo);
        if(hitInfo.isValid() && rc == -1){
            ReaderLog.e(tag, "program error");
        }
        return hitInfo;
    }
    
    /**
     * hitInfo may be null. Its lineIndex is written even when it is -1, so callers can see the
     * miss. charIndex is written only when a line was hit.
     */
    public int hitCharTest(Point pt, PositionInfo hitInfo) {
        int charIndex = -1;
        int hitLine = hitLineTest(pt);
        if(null != hitInfo) {
            hitInfo.lineIndex = hitLine;
        }
        
        if(-1 == hitLine || !isLineIndexInRange(hitLine)) {
            return charIndex;
        }
        
        MpLineInfo lineInfo = mLineInfoList.get(hitLine);
        charIndex = getHitCharInLine(pt.x, lineInfo);
        if(null != hitInfo) {
            hitInfo.charIndex = charIndex;
        }
        return charIndex;
    }

    /**
     * Stricter than hitLineTest(int): points above the first line's top or below the last line's
     * bottom miss. The point must also lie horizontally between the start of the line's first
     * visible character and the right edge of its last visible one.
     */
    public int hitLineTest(Point pt) {
        int hitLineIndex = -1;
        if(isEmptyLineInfo()) {
            return hitLineIndex;
        }
        if(pt.y < mLineInfoList.get(0).getTop()) {
            return hitLineIndex;
        }
        int tail = mLineInfoList.size() -1;
        if(pt.y > mLineInfoList.get(tail).getBottom()) {
            return hitLineIndex;
        }
        
        hitLineIndex = hitLineTest(pt.y);
        if(!isLineIndexInRange(hitLineIndex)) {
            ReaderLog.p(tag, "found index out of range");
            return -1;
        }
        //check whether the point lies horizontally within the visible chars of the line
        MpLineInfo lineInfo = mLineInfoList.get(hitLineIndex);
        int charIndexS = getFirstVisibleInLine(lineInfo);
        if(charIndexS == -1) {
            return -1;
        }
        int charIndexE = getLastVisibleInLine(lineInfo);
        if(charIndexE == -1) {
            return -1;
        }
        if(charIndexS > charIndexE || !isCharIndexInRange(charIndexS) 
                || !isCharIndexInRange(charIndexE)) {
            return -1;
        }
        int firstPos = MpCharInfo.getStartPosOfChar(mCharInfoList, charIndexS);
        if(firstPos == -1) {
            ReaderLog.e(tag, "program error");
            return -1;
        }
        int lastPos = getRightPosOfChar(charIndexE);
        if(lastPos == 0) {
            ReaderLog.e(tag, "program error");
            return -1;
        }
        if(firstPos > pt.x || pt.x > lastPos) {
            hitLineIndex = -1;
        }
        return hitLineIndex;
    }
    
    //binary search for the line containing y; clamps to the first or last line outside their tops
    public int hitLineTest(int y) {
        // y is searched only strictly between the first and last line tops. When it falls in a gap
        // that no line contains vertically, the last probed index mid is returned as the nearest
        // line.
        int hitLineIndex = -1;
        if (isEmptyLineInfo())
            return  -1;
        if(y <= mLineInfoList.get(0).getTop())
            return 0;
        int tail = mLineInfoList.size() - 1;
        if(y >= mLineInfoList.get(tail).getTop())
            return tail;
        
        int from = 0;
        int to = mLineInfoList.size() - 1;
        int mid = 0;
        int tmpTail = mLineInfoList.size();
        while (from <= to) {
            int i = (from + to) >> 1;
            mid = i;
            MpLineInfo borderLine = mLineInfoList.get(i);
            if (borderLine.isContainedVertically(y)) {
                hitLineIndex = i;
                break;
            } else if (borderLine.getTop() < y) {
                if (mid + 1 >= tmpTail) {
                    return -1;
                }
                from = i + 1;
            } else {
                if (mid - 1 < 0) {
                    return -1;
                }
                to = i - 1;
            }
        }
        if (hitLineIndex == -1) {
            hitLineIndex = mid;
        }

        return hitLineIndex;
    }
    
    /**
     * x outside the line's visible rectangle misses. Otherwise the first visible character at or
     * right of x is found; an exact match returns it, else the nearest visible character before it
     * is returned. Example: characters at x 0, 20 and 40 starting at index 0 with x 25 return
     * index 1. Past every character gives the last visible one.
     */
    private int getHitCharInLine(int x, MpLineInfo lineInfo) {
        Rect lineVisibleRect = getVisibleRectOfLine(lineInfo);
        if (x < lineVisibleRect.left || x > lineVisibleRect.right) {
            return -1;
        }
        int i = lineInfo.nStartPos + lineInfo.nCharCount;
        for (int mid = lineInfo.nStartPos; mid < i; mid++) {
            if (!isCharIndexInRange(mid)) {
                ReaderLog.e(tag, "index out of range");
                return -1;
            }
            MpCharInfo charInfo = mCharInfoList.get(mid);
            if (charInfo.bVisible) {
                int xCoord = (int) charInfo.x;
                if (xCoord >= x) {
                    if (xCoord == x) {
                        return mid;
                    } else {
                        return (mid != 0) ? getVisibleCharDesc(mid - 1, lineInfo.nStartPos) : 0;
                    }
                }
            }
        }
        return getVisibleCharDesc(i - 1, lineInfo.nStartPos);
    }
    
    private boolean isEmptyLineInfo() {
        return null == mLineInfoList || mLineInfoList.isEmpty();
    }

    //get rect from "char" to end of "line", ignore invisible chars
    private Rect getVisibleRectOfLineRightPart(MpLineInfo lineInfo, int from) {
        // from must lie inside the line. The left edge is the first visible character at or after
        // from, and the right edge is the right edge of the line's last visible character.
        Rect result;
        if(from < lineInfo.nStartPos || from >= lineInfo.nStartPos + lineInfo.nCharCount) {
            ReaderLog.e(tag, "input error : index out of bound");
            return null;
        }
        int visibleEndIndex = getLastVisibleInLine(lineInfo);
        if(visibleEndIndex == -1) {
            return null;
        }
        if(!isCharIndexInRange(visibleEndIndex)) {
            return null;
        }
    
        if (!isCharIndexInRange(from)) {
            return null;
        }
        result = new Rect();
        int leftCharIndex = getVisibleCharAsc(from, visibleEndIndex);
        if(leftCharIndex == -1) {
            result = null;
        } else{
            result.left = (int) mCharInfoList.get(leftCharIndex).x;
            result.right = getRightPosOfChar(visibleEndIndex);
            result.top  = lineInfo.getTop();
            result.bottom = lineInfo.getBottom();
        }
        return result;
    }
    
    //rect for a line, ignore invisible chars
    private Rect getVisibleRectOfLine(MpLineInfo lineInfo) {
        // Returns null for a null record or a line with no visible character. The left edge is
        // taken from the line record while the right edge follows the last visible character.
        Rect result = null;
        if(null == lineInfo) {
            return result;
        }
        int visibleEndIndex = getLastVisibleInLine(lineInfo);
        if(visibleEndIndex == -1) {
            return result;
        }
        if(!isCharIndexInRange(visibleEndIndex)) {
            return result;
        }
    
        result = new Rect();
        
        result.left = lineInfo.getLeft();
        result.right = getRightPosOfChar(visibleEndIndex);
        result.top = lineInfo.getTop();
        result.bottom = lineInfo.getBottom();
        
        return result;
    }
    
    //rect for chars [from, to) on a line, ignore invisible chars
    private Rect getVisibleRectOnLine(MpLineInfo lineInfo, int from, int to) {
        // Both part rectangles share the line's top and bottom, so Rect.intersect keeps only their
        // horizontal overlap. Example: left part [10, 90] and right part [50, 200] give [50, 90].
        // No overlap makes intersect return false, which yields null.
        Rect result = getVisibleRectOfLineLeftPart(lineInfo, to);
        if(null == result) {
            result = null;
        } else {
            Rect rightRect = getVisibleRectOfLineRightPart(lineInfo, from);
            if(null == rightRect) {
                result = null;
            } else{
                if(!result.intersect(rightRect)) {
                    result = null;
                }
            }
        }
        return result;
    }
    
    //rect from start of the line up to (not including) "to", ignore invisible chars
    private Rect getVisibleRectOfLineLeftPart(MpLineInfo lineInfo, int to) {
        // to is exclusive. The right edge belongs to the last visible character before to,
        // searched no further back than the line's first visible character. If none is found the
        // result is null.
        Rect result;
        if(null == lineInfo) {
            result = null;
            return result;
        }
        int visibleStartIndex = getFirstVisibleInLine(lineInfo); 
        if(visibleStartIndex == - 1) {
            return null;
        }
        if(!isCharIndexInRange(visibleStartIndex)) {
            return null;
        }
        
        result = new Rect();
        
        result.left = (int)mCharInfoList.get(visibleStartIndex).x;
        int rightEndCharIndex = to - 1;
        rightEndCharIndex = getVisibleCharDesc(rightEndCharIndex, visibleStartIndex);
        if(rightEndCharIndex == -1) {
            result = null;
        } else{
            result.right = getRightPosOfChar(rightEndCharIndex);
            result.top = lineInfo.getTop();
            result.bottom = lineInfo.getBottom();
        }
        return result;
    }

    /**
     * Scans the line from nStartPos upward and returns -1 when no character on it is visible.
     */
    private int getFirstVisibleInLine(MpLineInfo lineInfo) {
        int retInt = -1;
        int tail = lineInfo.nStartPos + lineInfo.nCharCount;
        for (int mid = lineInfo.nStartPos; mid < tail; mid++) {
            if (mCharInfoList.get(mid).bVisible) {
                retInt = mid;
                break;
            }
        }
        return retInt;
    }

    public int getFirstVisibleInLine(int lineIndex) {
        return !isLineIndexInRange(lineIndex) ? -1 : getFirstVisibleInLine(mLineInfoList.get(lineIndex));
    }
    
    public int getLastVisibleInLine(int lineIndex) {
        return !isLineIndexInRange(lineIndex) ? -1 : getLastVisibleInLine(mLineInfoList.get(lineIndex));
    }

    /**
     * Scans the line from its last character down to nStartPos and returns -1 when no character on
     * it is visible.
     */
    private int getLastVisibleInLine(MpLineInfo lineInfo) {
        int retInt = -1;
        for (int mid = (lineInfo.nStartPos + lineInfo.nCharCount) - 1; mid >= lineInfo.nStartPos; mid--) {
            if (mCharInfoList.get(mid).bVisible) {
                retInt = mid;
                break;
            }
        }
        return retInt;
    }
    
    /**
     * Both bounds are inclusive and the scan runs downward. It returns -1 when from is below until
     * or nothing in between is visible.
     */
    private int getVisibleCharDesc(int from , int until){
        int result = -1;
        for (int mid = from; mid >= until; mid--) {
            if (mCharInfoList.get(mid).bVisible) {
                result = mid;
                break;
            }
        }
        return result;
    }
    
    /**
     * Both bounds are inclusive and the scan runs upward. It returns -1 when from is above until
     * or nothing in between is visible.
     */
    private int getVisibleCharAsc(int from , int until){
        int result = -1;
        for(int kk = from; kk <= until; kk++) {
            if(mCharInfoList.get(kk).bVisible) {
                result = kk;
                break;
            }
        }
        return result;
    }
    
    /**
     * Shrinks the half-open range in place to its first and last visible characters. Example: [5,
     * 12) with 5, 6 and 11 invisible becomes [7, 11). A range with no visible character is
     * cleared, and an empty range is left unchanged.
     */
    public void trimInvisible(Range textRange) {
        if(textRange.isEmptyRange()) {
            return;
        }
        int from, to;
        from = textRange.from;
        to = textRange.to;
        int visibleStart = getVisibleCharAsc(from, to - 1);
        if(visibleStart == -1) {
            textRange.clear();
            ReaderLog.p(tag, "All are Invisible chars!");
            return;
        }
        if(visibleStart != from) {
            textRange.from = visibleStart;
        }
        int visibleEnd = to - 1;
        visibleEnd = getVisibleCharDesc(visibleEnd, textRange.from);
        if(visibleEnd != to - 1) {
            textRange.to = visibleEnd + 1;
        }
    }
    
    /**
     * True only when both points hit and PositionInfo.equals matches them. The second hit test is
     * skipped when the first point misses.
     */
    public boolean isInTheSameCharRect(Point pt1, Point pt2) {
        boolean result = false;
        PositionInfo posInfo1 = hitTest(pt1);
        if(posInfo1.isValid()) {
            PositionInfo posInfo2 = hitTest(pt2);
            if(posInfo2.isValid()) {
                result = posInfo1.equals(posInfo2);
            }
        }
        return result;
    }
    
    /**
     * When both points miss the given default is returned. When only one misses the result is
     * false. When both hit, the two positions are compared with PositionInfo.equals.
     */
    public boolean isInTheSameCharRect(Point pt1, Point pt2, boolean defaultValueWhenBothNotIn) {
        boolean result = defaultValueWhenBothNotIn;
        PositionInfo posInfo1 = hitTest(pt1);
        PositionInfo posInfo2 = hitTest(pt2);
        boolean tag1 = posInfo1.isValid();
        boolean tag2 = posInfo2.isValid();
        if(tag1 != tag2) {
            result = false;
        } else if(tag1) {
            result = posInfo1.equals(posInfo2);
        }
        return result;
    }
}
