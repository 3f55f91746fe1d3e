// Stand-in for the maker's native EPUB kit: the reader's paragraph settings. customOption tells
// which fields apply: 1 lineGap (a multiple of single spacing), 2 paragraphGap (in lines),
// 4 indent (in characters), 8 align (1 left, 2 right, 3 centre, 4 both sides).
package com.galvovex.epubkit;

public class EbParagraphStyle {
    public int customOption;
    public float lineGap;
    public float paragraphGap;
    public float indent;
    public int align;
}
