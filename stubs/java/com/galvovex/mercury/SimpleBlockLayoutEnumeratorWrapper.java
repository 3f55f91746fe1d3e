// Stand-in for the maker's native kit class: walks the characters and lines of one layout made by
// SimpleBlockProcessorWrapper (TextLayoutCore); BeginEnum restarts it.
package com.galvovex.mercury;

/**
 * Walks a TextLayoutCore layout; cursors start one before the first character and line, so each
 * Get needs a preceding MoveToNext.
 */
public class SimpleBlockLayoutEnumeratorWrapper {
    private final TextLayoutCore.Layout mLayout;
    private int mChar;
    private int mLine;

    SimpleBlockLayoutEnumeratorWrapper(TextLayoutCore.Layout layout) {
        mLayout = layout;
        BeginEnum();
    }

    public void BeginEnum() {
        mChar = mLayout.start - 1;
        mLine = -1;
    }

    public void EndEnum() {
        BeginEnum();
    }

    public int GetCharCount() {
        return mLayout.end - mLayout.start;
    }

    public void MoveToNextChar() {
        mChar++;
    }

    public void GetCurrentChar(MpCharInfo info) {
        info.x = Math.round(mLayout.charX(mChar));
        info.y = Math.round(mLayout.lines.get(mLayout.lineOf(mChar)).baseline);
        info.bVisible = mLayout.visible(mChar);
    }

    public boolean MoveToNextLine() {
        mLine++;
        return mLine < mLayout.lines.size();
    }

    public void GetCurrentLine(MpLineInfo info) {
        TextLayoutCore.Line line = mLayout.lines.get(mLine);
        info.nStartPos = line.start;
        info.nCharCount = line.end - line.start;
        info.dYStart = line.baseline;
        info.dMaxAscent = line.baseline - line.y;
        info.dMaxDescent = line.baseline - (line.y + line.height);
        info.left = Math.round(line.x);
    }
}
