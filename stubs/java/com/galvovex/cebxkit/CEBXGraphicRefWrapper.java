// Stand-in for the maker's native kit class: a graphic object of a fixed page. The stand-in's
// pages hold one text object (unit type 12) whose text codes are the page's lines; it carries no
// actions.
package com.galvovex.cebxkit;

import java.util.List;

public class CEBXGraphicRefWrapper {
    private final List<CxTextCodeInfo> mCodes;

    CEBXGraphicRefWrapper(List<CxTextCodeInfo> codes) {
        mCodes = codes;
    }

    /** 12: text. */
    public int GetUnitType() {
        return 12;
    }

    public int GetTextCodeCount() {
        return mCodes.size();
    }

    public boolean GetTextCode(int index, CxTextCodeInfo info) {
        if (index < 0 || index >= mCodes.size())
            return false;
        info.set(mCodes.get(index));
        return true;
    }

    public int GetActionOpCount() {
        return 0;
    }

    public CEBXActionOpWrapper GetActionOp(int index) {
        return null;
    }
}
