// Stand-in for the maker's native kit class: an outline item. The stand-in's outlines are empty,
// so no instance is ever handed out.
package com.galvovex.cebxkit;

import com.galvovex.commondef.CommonGotoDest;

public class CEBXOutlineElemWrapper {
    private String mTitle;
    private int mPageIndex;

    public String GetTitle() {
        return mTitle;
    }

    public int GetChildCount() {
        return 0;
    }

    public CEBXOutlineElemWrapper GetChildByIndex(int index) {
        return null;
    }

    public boolean GetExpand() {
        return false;
    }

    public boolean GetGotoDest(CommonGotoDest dest) {
        dest.index = mPageIndex;
        return true;
    }
}
