/*
 * Base node of a lazily built catalog tree. The child list stays null until initialize runs, so an
 * uninitialized node reports zero children, refuses addChild and returns null from getChildren.
 * Subclasses answer format-specific questions against an opaque kernel outline object. Two static
 * searches find which sibling covers a given page or chapter by comparing starting indexes.
 */
package com.galvovex.apabi.domain.doc;

import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;

public abstract class CatalogTreeNode {
	protected final static String TAG = "CatalogTreeNode";

	// begin: for expand
	private ArrayList<CatalogTreeNode> mChildren = null;

	public CatalogTreeNode mParent = null;

	public void initialize() {
		mChildren = new ArrayList<CatalogTreeNode>();
	}

	public boolean isInitialized() {
		return mChildren != null;
	}

	/**
	 * 
	 * @return 0 if not initialized
	 */
	public int getCurCountOfChildren() {
		return mChildren == null ? 0 : mChildren.size();
	}

	public boolean addChild(CatalogTreeNode child) {
		if (!isInitialized())
			return false;

		mChildren.add(child);

		return true;
	}

	/**
	 * 
	 * @return null if not initialized, otherwise list of children
	 */
	public ArrayList<CatalogTreeNode> getChildren() {
		return mChildren;
	}

	public boolean canBeExpanded(Object kernelOutline) {
		// Loaded children answer first; only an empty or null list falls back to the subclass
		// asking the kernel outline.
		return mChildren != null && !mChildren.isEmpty() || haveChildren(kernelOutline);
	}

	protected abstract boolean haveChildren(Object kernelOutline);
	// end: for expand

	// begin: for dest-search
	public abstract long getCatalogIndex(Object kernelObj);

	public static int getCatalogPageNo(Object kernelObj,
			ArrayList<CatalogTreeNode> nodes, long pageNo) {
		if (nodes == null || nodes.isEmpty()) {
			ReaderLog.e(TAG, "input invalid!");
			return -1;
		}

		int dest = -1;

		int n = nodes.size();
		// Starts are assumed ascending, so a last sibling that starts at or before pageNo wins
		// without a scan. Example: starts 0, 5, 12 with pageNo 7 stop at i=2 (12 > 7) and return
		// 1; pageNo 20 returns 2 at once.
		long headPageOfLastChapter = nodes.get(n - 1).getCatalogIndex(kernelObj);
		if (headPageOfLastChapter <= pageNo) {
			return n - 1;
		}

		for (int i = 0; i < n; ++i) {
			long headOfChapter = nodes.get(i).getCatalogIndex(kernelObj);
			if (headOfChapter < 0) {
				ReaderLog.e(TAG, "page no of an element is non-positive!");
				return -1;
			} else if (headOfChapter > pageNo) {
				dest = i - 1;
				break;
			} else if (headOfChapter == pageNo) {
				dest = i;
				break;
			}
		}

		// A pageNo before the first start gives i-1 = -1, which stays -1.
		if(dest < 0 || dest >= nodes.size())
			dest = -1;

		return dest;
	}

	public static int getCatalogChapterNo(Object kernelObj,
			ArrayList<CatalogTreeNode> nodes, long chapterNo) {
		if (nodes == null || nodes.isEmpty()) {
			ReaderLog.e(TAG, "input invalid!");
			return -1;
		}

		int dest = -1;

		int n = nodes.size();
		// Same search as getCatalogPageNo, applied to chapter numbers instead of start pages.
		long lastChapterNo = nodes.get(n - 1).getCatalogIndex(kernelObj);
		if (lastChapterNo <= chapterNo)
			return n - 1;

		for (int i = 0; i < n; ++i) {
			long chapterNum = nodes.get(i).getCatalogIndex(kernelObj);
			if (chapterNum < 0) {
				ReaderLog.e(TAG, "chapter no of an element is non-positive!");
				return -1;
			} else if (chapterNum > chapterNo) {
				dest = i - 1;
				break;
			} else if (chapterNum == chapterNo) {
				dest = i;
				break;
			}
		}

		if(dest < 0 || dest >= nodes.size())
			dest = -1;

		return dest;
	}

	public abstract GotoDestination calCatalogDest(Object kernelOutline);

	// end: for dest-search

	public abstract String getTitle();

	public abstract void expandNodes(Object kernelOutline);

}
