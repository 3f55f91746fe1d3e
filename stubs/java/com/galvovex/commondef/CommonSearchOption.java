// Stand-in for the maker's native kit class: what a text search looks for.
package com.galvovex.commondef;

public class CommonSearchOption {
    public String pattern;
}
