// Stand-in for the maker's native EPUB kit: the font files EPUB pages are painted with.
package com.galvovex.epubkit;

public class EbFontCharsets {
    String chineseFont;
    String englishFont;

    public void SetChineseFont(String path) {
        chineseFont = path;
    }

    public void SetEnglishFont(String path) {
        englishFont = path;
    }
}
