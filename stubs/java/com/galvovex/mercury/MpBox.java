// Stand-in for the maker's native kit class: the layout box of the block processor, in pixels.
package com.galvovex.mercury;

public class MpBox {
    public int X0;
    public int Y0;
    public int X1;
    public int Y1;
}
