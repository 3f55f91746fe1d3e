// Stand-in for the maker's native EPUB kit: where an outline entry goes (1-based chapter number and
// the anchor in it, or null for the chapter start).
package com.galvovex.epubkit;

public class EbOutlineDest {
    public int chapterNo;
    public String tag;
}
