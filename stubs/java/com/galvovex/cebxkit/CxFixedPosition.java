// Stand-in for the maker's native kit class: a position on a fixed page (1-based page number and a
// point in document units).
package com.galvovex.cebxkit;

public class CxFixedPosition {
    public long pagenum;
    public double xpos;
    public double ypos;

    public CxFixedPosition() {
    }

    public CxFixedPosition(long pagenum, double xpos, double ypos) {
        this.pagenum = pagenum;
        this.xpos = xpos;
        this.ypos = ypos;
    }
}
