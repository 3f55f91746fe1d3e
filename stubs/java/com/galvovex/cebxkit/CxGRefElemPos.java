// Stand-in for the maker's native kit class: a character on a fixed page, as graphic object id,
// text code index and character index inside the text code.
package com.galvovex.cebxkit;

public class CxGRefElemPos {
    public long grefID;
    public int tcIndex;
    public int charIndex;
}
