// Stand-in for the maker's native EPUB kit: the table of contents (NCX) of an EPUB book.
package com.galvovex.epubkit;

public class EPUBOutlineWrapper {
    private final EPUBOutlineElemWrapper mRoot;

    EPUBOutlineWrapper(EPUBNatives.TocNode root) {
        mRoot = new EPUBOutlineElemWrapper(root, 0);
    }

    public EPUBOutlineElemWrapper GetFirstChild() {
        return mRoot.GetFirstChild();
    }

    public EPUBOutlineElemWrapper GetNextChild(EPUBOutlineElemWrapper child) {
        return mRoot.GetNextChild(child);
    }
}
