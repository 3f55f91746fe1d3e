// Stand-in for the maker's native EPUB kit: the text colour of EPUB pages.
package com.galvovex.epubkit;

public class EbARGBColor {
    public int alpha = 255;
    public int red;
    public int green;
    public int blue;

    /** Opaque black, the default text colour. */
    public EbARGBColor() {
    }

    public EbARGBColor(int alpha, int red, int green, int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    int toArgb() {
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
