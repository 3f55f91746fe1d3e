// Stand-in for the maker's native kit class: what a reflow render showed (first position, position
// after the last one, line count, whether it reached either end of the document).
package com.galvovex.cebxkit;

public class CxFlowRenderResult {
    public CxFlowPosition posstart = new CxFlowPosition();
    public CxFlowPosition posend = new CxFlowPosition();
    public int rowcount;
    public boolean docbegin;
    public boolean docend;

    /** Copies this result into dest. */
    public void getData(CxFlowRenderResult dest, boolean deep) {
        dest.posstart.set(posstart);
        dest.posend.set(posend);
        dest.rowcount = rowcount;
        dest.docbegin = docbegin;
        dest.docend = docend;
    }
}
