// Stand-in for the maker's native kit class: how to render a reflow page (display box in pixels,
// the anchor position and the y at which it is placed, scale, dpi).
package com.galvovex.cebxkit;

import com.galvovex.commondef.CommonRect;

public class CxFlowRenderOption {
    public CommonRect dispbox = new CommonRect();
    public CxFlowPosition posbase = new CxFlowPosition();
    public double baseypos;
    public int topalign;
    public int dpi;
    public float scale;
    public int smoothtag;
}
