/*
 * Holds a width and height pair that compares by value and prints as "width,height", so Size(3, 4)
 * prints "3,4".
 */
package com.galvovex.apabi.domain;

public class Size {
    public int width;
    public int height;

    public Size() {

    }

    public Size(int w, int h) {
        width = w;
        height = h;
    }

    public boolean equals(Object obj) {
        boolean rel = false;
        if (obj != null && obj instanceof Size)  {
            Size sz = (Size) obj;
            if (sz.width == width && sz.height == height) {
                rel = true;
            }
        }
        return rel;
    }

    /**
     * Uses width alone. Equal sizes always share a width, so this stays consistent with equals.
     */
    public int hashCode() {
        return width;
    }

    public String toString() {
        return String.valueOf(Integer.toString(width)) + "," + Integer.toString(height);
    }
}
