// Stand-in for the maker's native PDF kit: the outline (bookmarks) of an open PDF, read with
// Apache PDFBox. Items are numbered in document order; 0 is the outline root.
package com.galvovex.pdfkit;

import com.galvovex.commondef.CommonGotoDest;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.util.ArrayList;
import java.util.List;

public class PDFOutlineWrapper {
    /** Queries of GetNextItemInfo: the root, the first child, the next sibling. */
    public static final int DPK_TQ_ROOT = 0;
    public static final int DPK_TQ_FIRSTCHILD = 1;
    public static final int DPK_TQ_NEXTSIBLING = 2;
    /** Action type of GetOutlineItemInfo: go to a page. */
    public static final int DK_ACTION_GOTO = 1;

    private static class Item {
        PDOutlineNode node;
        int firstChild = -1;
        int nextSibling = -1;
    }

    private final PDFNatives.Doc mDoc;
    private final List<Item> mItems = new ArrayList<Item>();

    /** outline: the handle PDFDocWrapper.GetOutline gave. */
    public PDFOutlineWrapper(long outline) {
        mDoc = PDFNatives.doc(outline);
        if (mDoc != null) {
            synchronized (mDoc.pd) {
                PDOutlineNode root = mDoc.pd.getDocumentCatalog().getDocumentOutline();
                if (root != null) {
                    add(root);
                }
            }
        }
    }

    private int add(PDOutlineNode node) {
        Item item = new Item();
        item.node = node;
        int index = mItems.size();
        mItems.add(item);
        Item prev = null;
        for (PDOutlineItem child : node.children()) {
            int c = add(child);
            if (prev == null) {
                item.firstChild = c;
            } else {
                prev.nextSibling = c;
            }
            prev = mItems.get(c);
        }
        return index;
    }

    /** Number of items shown when the outline opens: the top level and what open items hold. */
    public int GetOutlineOpenCount() {
        return mItems.isEmpty() ? 0 : countOpen(mItems.get(0));
    }

    private int countOpen(Item item) {
        int n = 0;
        for (int c = item.firstChild; c >= 0; c = mItems.get(c).nextSibling) {
            n++;
            if (mItems.get(c).node.isNodeOpen()) {
                n += countOpen(mItems.get(c));
            }
        }
        return n;
    }

    public boolean GetNextItemInfo(int index, PDFOutlineItemInfo info, int query) {
        if (index < 0 || index >= mItems.size()) {
            return false;
        }
        int found;
        if (query == DPK_TQ_ROOT) {
            found = 0;
        } else if (query == DPK_TQ_FIRSTCHILD) {
            found = mItems.get(index).firstChild;
        } else if (query == DPK_TQ_NEXTSIBLING) {
            found = mItems.get(index).nextSibling;
        } else {
            found = -1;
        }
        if (found < 0) {
            return false;
        }
        Item item = mItems.get(found);
        info.index = found;
        info.title = (item.node instanceof PDOutlineItem) ? ((PDOutlineItem) item.node).getTitle() : "";
        info.haschild = item.firstChild >= 0;
        return true;
    }

    /** 1-based page number the item goes to, -1 when it goes to no page. */
    public long GetOutlineDestNum(int index) {
        if (index <= 0 || index >= mItems.size()) {
            return -1;
        }
        try {
            synchronized (mDoc.pd) {
                PDPage page = ((PDOutlineItem) mItems.get(index).node).findDestinationPage(mDoc.pd);
                int i = page == null ? -1 : mDoc.pd.getPages().indexOf(page);
                return i < 0 ? -1 : i + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean GetOutlineItemInfo(int index, int actionType, CommonGotoDest dest) {
        if (actionType != DK_ACTION_GOTO) {
            return false;
        }
        long pageNo = GetOutlineDestNum(index);
        if (pageNo < 1) {
            return false;
        }
        dest.index = (int) pageNo;
        return true;
    }
}
