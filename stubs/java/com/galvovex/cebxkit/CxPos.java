// Stand-in for the maker's native kit class: a point on a fixed page, in document units.
package com.galvovex.cebxkit;

public class CxPos {
    public float xpos;
    public float ypos;
}
