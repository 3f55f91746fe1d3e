// Stand-in for the maker's native kit class: describes the caller's pixel buffer (one ARGB int per
// pixel) that the stand-in renderers paint into.
package com.galvovex.commondef;

public class CommonBitmapInfoDev {
    public int biWidth;
    public int biHeight;
    public int biPixelFormat;
    /** Bytes per row. */
    public long biStride;
    public int biDPI;
}
