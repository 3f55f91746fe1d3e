// Stand-in for the maker's native kit class: one text code of a fixed page (here one line): its
// text, its box and the centre x of each character, in document units.
package com.galvovex.cebxkit;

import com.galvovex.commondef.CommonRect;

public class CxTextCodeInfo {
    public String text;
    public CommonRect box = new CommonRect();
    public double[] charmargins;

    public int size() {
        return text == null ? 0 : text.length();
    }

    public boolean isValid() {
        return size() > 0;
    }

    public boolean getCharCenterPos(int index, CxPos pos) {
        if (index < 0 || index >= size())
            return false;
        pos.xpos = (float) charmargins[index];
        pos.ypos = (box.top + box.bottom) / 2;
        return true;
    }

    void set(CxTextCodeInfo other) {
        text = other.text;
        box = new CommonRect(other.box);
        charmargins = other.charmargins;
    }
}
