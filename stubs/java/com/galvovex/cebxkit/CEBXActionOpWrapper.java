// Stand-in for the maker's native kit class: an action (link) of a graphic object. The stand-in's
// pages carry none, so no instance is ever handed out.
package com.galvovex.cebxkit;

import com.galvovex.commondef.CommonGotoDest;

public class CEBXActionOpWrapper {
    private int mType;
    private String mBase;
    private String mURI;
    private int mDestIndex;

    /** 1: go to a page, 4: open a URI. */
    public int GetType() {
        return mType;
    }

    public String GetBase() {
        return mBase;
    }

    public String GetURI() {
        return mURI;
    }

    public boolean GetGotoDest(CommonGotoDest dest) {
        dest.index = mDestIndex;
        return mType == 1;
    }
}
