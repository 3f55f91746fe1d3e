// Stand-in for the maker's native kit class: one hit of a reflow search (start position and the
// position after its last character).
package com.galvovex.cebxkit;

public class CxFlowSearchResult {
    public CxFlowPosition posstart;
    public CxFlowPosition posend;
}
