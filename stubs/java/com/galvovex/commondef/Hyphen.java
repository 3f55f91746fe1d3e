// Stand-in for the maker's native kit class: the hyphenation language setting.
package com.galvovex.commondef;

public class Hyphen {
    private int mLanguage;

    public int getLanguage() {
        return mLanguage;
    }

    public void setLanguage(int language) {
        mLanguage = language;
    }
}
