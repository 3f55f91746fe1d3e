// Stand-in for the maker's native EPUB kit: one entry of an EPUB book's table of contents.
package com.galvovex.epubkit;

public class EPUBOutlineElemWrapper {
    private final EPUBNatives.TocNode mNode;
    /** Place among its parent's entries. */
    private final int mIndex;

    EPUBOutlineElemWrapper(EPUBNatives.TocNode node, int index) {
        mNode = node;
        mIndex = index;
    }

    public String GetTitle() {
        return mNode.title;
    }

    public EbOutlineDest GetDest() {
        EbOutlineDest dest = new EbOutlineDest();
        dest.chapterNo = mNode.chapterNo;
        dest.tag = mNode.tag;
        return dest;
    }

    /** Whether the entry has entries below it. */
    public boolean GetExpand() {
        return !mNode.children.isEmpty();
    }

    public EPUBOutlineElemWrapper GetFirstChild() {
        return child(0);
    }

    /** The entry after child among this entry's entries. */
    public EPUBOutlineElemWrapper GetNextChild(EPUBOutlineElemWrapper child) {
        return child(child.mIndex + 1);
    }

    private EPUBOutlineElemWrapper child(int i) {
        return i < mNode.children.size() ? new EPUBOutlineElemWrapper(mNode.children.get(i), i) : null;
    }
}
