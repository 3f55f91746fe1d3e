// Stand-in for the maker's native kit class: one hit of a page text search, as the rectangles it
// covers on the page.
package com.galvovex.commondef;

import java.util.ArrayList;

public class CommonSearchResult {
    public ArrayList<CommonRect> rects = new ArrayList<CommonRect>();
}
