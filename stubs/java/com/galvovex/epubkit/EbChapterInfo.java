// Stand-in for the maker's native EPUB kit: what the kit tells of a chapter.
package com.galvovex.epubkit;

public class EbChapterInfo {
    /** The chapter's share of the book's text (the shares of all chapters sum to 1). */
    public float sizePercent;
}
