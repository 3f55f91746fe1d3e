/*
 * Builds a catalog tree from a CEBX outline. The root node wraps no outline element, and each
 * top-level outline entry becomes a level-1 child. Entries flagged for expansion are expanded
 * recursively at build time, and other nodes expand on demand. Every tree query delegates to the
 * node with a null kernel object, because CEBX nodes carry their own outline element.
 */
package com.galvovex.apabi.domain.doc.cebx;

import com.galvovex.apabi.domain.doc.CatalogOperator;
import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.cebxkit.CEBXOutlineElemWrapper;
import com.galvovex.cebxkit.CEBXOutlineWrapper;

import java.io.Serializable;
import java.util.ArrayList;

public class CEBXCatalogOperator extends CatalogOperator implements Serializable {

	private static final long serialVersionUID = -4736842660259705659L;
	private CEBXOutlineWrapper mOutline = null;

	public CEBXCatalogOperator(CEBXOutlineWrapper outline) {
		mOutline = outline;
	}

	@Override
	protected boolean expandRoot() {
		if (mOutline == null) {
			return false;
		}

		mRoot = new CEBXCatalogTreeNode(null);
		mRoot.initialize();
		int nChildCount = mOutline.GetChildCount();

		for (int i = 0; i < nChildCount; i++) {
			CEBXOutlineElemWrapper outlineElem = mOutline.GetChildByIndex(i);
			CEBXCatalogTreeNode innerNode = new CEBXCatalogTreeNode(outlineElem, 1);
			mRoot.addChild(innerNode);
			if (outlineElem.GetExpand()) {
				innerNode.expandNodes(null);
			}
		}
		return true;
	}

	@Override
	protected void expandNode(CatalogTreeNode node) {
		// Expands a node only if it was never initialised or still has no children, so repeated
		// calls on an expanded node change nothing.
		if( !node.isInitialized() ){
			node.expandNodes(null);
		}else if(node.getCurCountOfChildren() <= 0 ){
			node.expandNodes(null);			
		}
	}

	@Override
	protected Object getKernelOutlineObject() {
		return null;
	}

	@Override
	public boolean canBeExpanded(CatalogTreeNode node) {
		return node.canBeExpanded(null);
	}

	@Override
	public int getCatalogIndex(ArrayList<CatalogTreeNode> nodes,
			long nodeIndex) {
		return CatalogTreeNode.getCatalogPageNo(null, nodes, nodeIndex );
	}

	@Override
	public long getCatalogPageNo(CatalogTreeNode treeNode) {
		return treeNode.getCatalogIndex(null);
	}

	@Override
	public boolean calCatalogDest(CatalogTreeNode treeNode) {
		// The result is kept in mCatalogDest; success means the node produced a destination.
		mCatalogDest = treeNode.calCatalogDest(null);
		return mCatalogDest != null;
	}
}
