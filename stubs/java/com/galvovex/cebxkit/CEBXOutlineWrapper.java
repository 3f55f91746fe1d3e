// Stand-in for the maker's native kit class: the outline (table of contents) of a CEBX document.
// Plain text has none (CEBXDocWrapper.GetOutline gives null), so this one is never made.
package com.galvovex.cebxkit;

public class CEBXOutlineWrapper {
    public int GetChildCount() {
        return 0;
    }

    public CEBXOutlineElemWrapper GetChildByIndex(int index) {
        return null;
    }
}
