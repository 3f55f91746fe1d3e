// Stand-in for the maker's native EPUB kit: the request for a chapter page (the render option and
// its argument) and what the kit reports of the page it found.
package com.galvovex.epubkit;

public class EbParseLayoutResult {
    /** 0 when the page was found. */
    public int ret;
    /** 1-based page in the chapter. */
    public int pageNo;
    /** Position of the page's first character. */
    public int paraIndex;
    public int elemIndex;
    /** Where the page starts in the chapter, 0..1. */
    public float percent;
    public String tag;
    private int mRenderOption;

    /** 1 by page number, 2 by paragraph and character, 3 by percent, 4 by anchor. */
    public int getRenderOption() {
        return mRenderOption;
    }

    public void setRenderOption(int option) {
        mRenderOption = option;
    }
}
