// Stand-in for the maker's native kit class: page margins handed to the layout.
package com.galvovex.commondef;

public class CommonMargin {
    public float top;
    public float bottom;
    public float left;
    public float right;

    public CommonMargin(float top, float bottom, float left, float right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }
}
