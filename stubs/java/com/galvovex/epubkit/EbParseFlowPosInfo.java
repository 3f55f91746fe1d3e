// Stand-in for the maker's native EPUB kit: the position (paragraph, character) of an anchor in a
// chapter.
package com.galvovex.epubkit;

public class EbParseFlowPosInfo {
    public int paraIndex;
    public int elemIndex;
}
