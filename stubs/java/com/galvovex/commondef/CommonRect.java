// Stand-in for the maker's native kit class: a rectangle in document or page units.
package com.galvovex.commondef;

public class CommonRect {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public CommonRect() {
    }

    public CommonRect(CommonRect rect) {
        SetRectValue(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void SetRectValue(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean containY(float y) {
        return top <= y && y < bottom;
    }

    public boolean contains(float x, float y) {
        return left <= x && x < right && containY(y);
    }

    /** Swaps the sides so that left <= right and top <= bottom. */
    public void normalize() {
        SetRectValue(Math.min(left, right), Math.min(top, bottom), Math.max(left, right),
                Math.max(top, bottom));
    }
}
