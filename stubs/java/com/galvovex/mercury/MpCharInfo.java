// Stand-in for the maker's native kit class: one laid-out character (left x, baseline y, visible).
package com.galvovex.mercury;

import java.util.List;

public class MpCharInfo {
    public int x;
    public int y;
    public boolean bVisible;

    /** Left x of the character, or -1 when it is not visible. */
    public static int getStartPosOfChar(List<MpCharInfo> chars, int index) {
        MpCharInfo info = chars.get(index);
        return info.bVisible ? info.x : -1;
    }
}
