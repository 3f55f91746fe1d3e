// Stand-in for the maker's native EPUB kit: the page geometry and type size EPUB chapters are laid
// out with (boxes and margins in millimetres, font size in points).
package com.galvovex.epubkit;

import com.galvovex.commondef.CommonBox;
import com.galvovex.commondef.CommonMargin;

public class EbLayoutParam {
    public int dpi;
    public EbFontCharsets fontCharsets;
    /** Page box and margins when screenDirection is 0 (portrait), and otherwise. */
    public CommonBox boxVertical;
    public CommonBox boxHorizontal;
    public CommonMargin marginVertical;
    public CommonMargin marginHorizontal;
    public int screenDirection;
    public int marginOption;
    public float fontSize;
    public int maxFontSize;
    public float zoom;
}
