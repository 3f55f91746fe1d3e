// Stand-in for the maker's native kit class: a position in the structure (reflow) document, as a
// paragraph index and a character index inside the paragraph.
package com.galvovex.cebxkit;

public class CxFlowPosition {
    public int paraIndex;
    public int elemIndex;
    /** Set by the kit on the position just past the last character of the document. */
    boolean docEnd;

    public CxFlowPosition() {
    }

    public CxFlowPosition(int paraIndex, int elemIndex) {
        this.paraIndex = paraIndex;
        this.elemIndex = elemIndex;
    }

    public boolean isDocEnd() {
        return docEnd;
    }

    public static boolean isBefore(CxFlowPosition a, CxFlowPosition b) {
        return a.paraIndex < b.paraIndex || (a.paraIndex == b.paraIndex && a.elemIndex < b.elemIndex);
    }

    public static boolean isEqualOrBefore(CxFlowPosition a, CxFlowPosition b) {
        return !isBefore(b, a);
    }

    void set(CxFlowPosition other) {
        paraIndex = other.paraIndex;
        elemIndex = other.elemIndex;
        docEnd = other.docEnd;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CxFlowPosition && ((CxFlowPosition) o).paraIndex == paraIndex
                && ((CxFlowPosition) o).elemIndex == elemIndex;
    }

    @Override
    public int hashCode() {
        return paraIndex * 31 + elemIndex;
    }
}
