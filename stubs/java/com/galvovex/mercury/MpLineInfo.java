// Stand-in for the maker's native kit class: one laid-out line (first character, character count,
// baseline, ascent above it and descent below it as a negative value).
package com.galvovex.mercury;

public class MpLineInfo {
    public int nStartPos;
    public int nCharCount;
    public double dYStart;
    public double dMaxAscent;
    public double dMaxDescent;
    int left;

    public int getEndPos() {
        return nStartPos + nCharCount;
    }

    public int getTop() {
        return (int) (dYStart - dMaxAscent);
    }

    public int getBottom() {
        return (int) (dYStart - dMaxDescent);
    }

    public int getHeight() {
        return getBottom() - getTop();
    }

    public int getLeft() {
        return left;
    }

    public boolean isContainedVertically(int y) {
        return getTop() <= y && y < getBottom();
    }
}
