// Stand-in for the maker's native kit class: the destination of an outline item or a link (a page
// index).
package com.galvovex.commondef;

public class CommonGotoDest {
    public int index;
}
