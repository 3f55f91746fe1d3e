// Stand-in for the maker's native kit class: a layout box (left, top, right, bottom).
package com.galvovex.commondef;

public class CommonBox {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public CommonBox(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
