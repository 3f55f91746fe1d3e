package com.galvovex.apabi.domain.doc;

import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Catalog tree access for one document. mRoot is filled lazily by expandRoot. mStack tracks which
 * level is shown.
 */
public abstract class CatalogOperator {
	protected final static String TAG = "CatalogOperator";

	protected CatalogTreeNode mRoot = null;

	/**
	 * 
	 * @return null if nothing related with the page.
	 */
	public String getTitleOfIndex(int index, boolean hasDetailInfo) {
		ArrayList<CatalogTreeNode> relatedNodes = getRelatedNodesOfIndex(index);
		if (relatedNodes == null || relatedNodes.isEmpty()) {
			return null;
		}

		if (hasDetailInfo == true) {
			StringBuilder ret = new StringBuilder(80);
			for (CatalogTreeNode e : relatedNodes) {
				// Titles run from outermost to innermost, each with a leading space. Two levels
				// give " Part 1 Chapter 2".
				ret.append(' ');
				ret.append(e.getTitle());
			}
			return ret.toString();
		} else {
			// Without detail, only the deepest matched title is returned.
			return relatedNodes.get(relatedNodes.size() - 1).getTitle();
		}
	}

	public CatalogTreeNode getLeafNodeOfIndex(int index) {
		ArrayList<CatalogTreeNode> relatedNodes = getRelatedNodesOfIndex(index);
		if (relatedNodes == null || relatedNodes.isEmpty()) {
			return null;
		}

		return relatedNodes.get(relatedNodes.size() - 1);
	}

	/**
	 * Descends from the first level and picks the node covering index at each level. It stops at
	 * the first miss or leaf. The result may be a partial path and is empty rather than null once
	 * the first level exists.
	 */
	public ArrayList<CatalogTreeNode> getRelatedNodesOfIndex(int index) {
		ArrayList<CatalogTreeNode> curLevel = getFirstLevel();
		if (curLevel == null || curLevel.isEmpty())
			return null;

		ArrayList<CatalogTreeNode> ret = new ArrayList<CatalogTreeNode>();

		while (curLevel != null && !curLevel.isEmpty()) {
			int elemIndex = getCatalogIndex(curLevel, index);
			if(elemIndex == -1 || elemIndex < 0 || elemIndex >= curLevel.size())
					return ret;

			CatalogTreeNode node = curLevel.get(elemIndex);
			if (node == null) {
				return ret;
			}

			ret.add(node);

			// Children must be expanded before counting, because an unexpanded node reports 0
			// children.
			node.expandNodes(getKernelOutlineObject());
			if (node.getCurCountOfChildren() <= 0)
				return ret;

			curLevel = node.getChildren();
		}

		return ret;
	}

	public GotoDestination getCatalogDest() {
		return mCatalogDest;
	}

	/**
	 * Nodes whose children are currently displayed. The top is the level on screen.
	 */
	private Stack<CatalogTreeNode> mStack = null;

	public CatalogOperator() {
		mStack = new Stack<CatalogTreeNode>();
	}

	protected GotoDestination mCatalogDest = null;

	public static class TitleWrapper {
		public String parentTitle;
	}

	/**
	 * 
	 * @param preIndex
	 *            for pdf, it is page index; for epub or cebx, it is chapter no
	 */
	public abstract int getCatalogIndex(ArrayList<CatalogTreeNode> nodes,
			long preIndex);

	public abstract long getCatalogPageNo(CatalogTreeNode node);

	protected abstract boolean expandRoot();

	protected abstract void expandNode(CatalogTreeNode node);

	protected abstract Object getKernelOutlineObject();

	public abstract boolean calCatalogDest(CatalogTreeNode node);

	public abstract boolean canBeExpanded(CatalogTreeNode node);

	// begin: for display
	// begin: for expand
	/**
	 * get catalog items
	 * 
	 * @return list of CatalogTreeNode, null if failed
	 */
	public final ArrayList<CatalogTreeNode> getFirstLevel() {
		// expandRoot runs only while mRoot is null. On success it must have set mRoot, or
		// getChildren dereferences null.
		if (mRoot != null || expandRoot()) {
			return mRoot.getChildren();
		} else { // failed to get direct nodes
			ReaderLog.e(TAG, "failed to get direct level nodes");
			return null;
		}
	}

	/**
	 * 
	 * @param curNode
	 * @return null if failed
	 */
	public final ArrayList<CatalogTreeNode> getChildrenLevel(
			CatalogTreeNode curNode) {
		return getChildrenLevel(curNode, true);
	}

	protected final ArrayList<CatalogTreeNode> getChildrenLevel(
			CatalogTreeNode curNode, boolean bAddStep) {
		if (curNode == null) {
			ReaderLog.e(TAG,
					"input error in CatalogOperator.getChildrenLevel");
			return null;
		}

		expandNode(curNode);

		if (bAddStep) {
			// Going back up passes false, so the revisited parent is not pushed a second time.
			mStack.add(curNode);
		}

		return curNode.getChildren();

	}

	/**
	 * get catalog items
	 * 
	 * @return list of CatalogTreeNode, null if it is already the upmost level
	 */
	public final ArrayList<CatalogTreeNode> getUpLevel(TitleWrapper title) {
		// title is written only when a parent level remains, so it must be non-null in that case.
		if (isUpmostLevel()) // already the upmost Level
			return null;

		CatalogTreeNode parent = popNode();
		if (parent != null) {
			title.parentTitle = parent.getTitle();
			return getChildrenLevel(parent, false);
		} else {
			return getFirstLevel();
		}
	}

	// end: for expand

	// the stack used for record expand
	private boolean isUpmostLevel() {
		return mStack.isEmpty();
	}

	/**
	 * Drops the current level and returns the new top to show. Null means the first level is shown
	 * again.
	 */
	private CatalogTreeNode popNode() {
		CatalogTreeNode ret = null;
		if (!isUpmostLevel()) {
			mStack.pop(); // the current level
			if (!isUpmostLevel())
				ret = mStack.peek();
		}

		return ret;
	}

	// end: for display
}
