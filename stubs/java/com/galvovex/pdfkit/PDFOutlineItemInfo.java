// Stand-in for the maker's native PDF kit: what PDFOutlineWrapper.GetNextItemInfo reports of an
// outline item.
package com.galvovex.pdfkit;

public class PDFOutlineItemInfo {
    public int index;
    public String title;
    public boolean haschild;
}
