/*
 * Drives a catalog tree over a PDF outline: each PDFCatalogTreeNode query gets the outline wrapper
 * as its kernel object, while this class decides when nodes are built and expanded. The root is
 * the DPK_TQ_ROOT item, and its first level of children is loaded at once.
 */
package com.galvovex.apabi.domain.doc.pdf;

import com.galvovex.apabi.domain.doc.CatalogOperator;
import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.pdfkit.PDFOutlineItemInfo;
import com.galvovex.pdfkit.PDFOutlineWrapper;

import java.util.ArrayList;

public final class PDFCatalogOperator extends CatalogOperator {
	private PDFOutlineWrapper mOutline = null;

	public PDFCatalogOperator(PDFOutlineWrapper outline) {
		super();
		mOutline = outline;
	}
	
	public boolean isEmpty() {
		// Empty when there is no outline or its open count is zero or less.
		return mOutline == null || mOutline.GetOutlineOpenCount() <= 0;
	}

	@Override
	protected boolean expandRoot() {
		boolean result;

		// Fails on a null outline, a root that cannot be read, or a root without children; in the
		// last two cases mRoot has already been replaced.
		if (mOutline == null) {
			ReaderLog.e("CatalogOperator", "getNodeFromRoot ");
			result = false;
		} else {
			mRoot = new PDFCatalogTreeNode();
			mRoot.initialize();

			PDFOutlineItemInfo itemInfo = new PDFOutlineItemInfo();
			boolean nextNodeLocated = mOutline.GetNextItemInfo(0, itemInfo,
					PDFOutlineWrapper.DPK_TQ_ROOT);
			if (!nextNodeLocated) {
				ReaderLog
						.w("CatalogOperator", "returned outline pointer is null but cannot get root node.");
				result = false;
			} else {
				((PDFCatalogTreeNode) mRoot).mData = itemInfo;

				if (!itemInfo.haschild) {
					ReaderLog.e("CatalogOperator",
							"root item do not have child?");
					result = false;
				} else {
					mRoot.expandNodes(mOutline);
					result = true;
				}
			}
		}

		return result;
	}

	@Override
	protected void expandNode(CatalogTreeNode parent) {

		// Expansion runs only for uninitialised nodes or ones with no children yet; populated
		// nodes are left as they are.
		if (!parent.isInitialized()) {
			parent.expandNodes(mOutline);

		} else if (parent.getCurCountOfChildren() <= 0) {
			parent.expandNodes(mOutline);
		}

	}

	public boolean canBeExpanded( CatalogTreeNode node ) {
		return node.canBeExpanded(mOutline);
	}
	
	public boolean calCatalogDest(CatalogTreeNode node) {
		// The destination is kept in mCatalogDest; true means the item has a goto action.
		mCatalogDest = node.calCatalogDest(mOutline);
		return (mCatalogDest != null);
	}

	public int getCatalogIndex( ArrayList<CatalogTreeNode> nodes, long pageNo ) {
		return CatalogTreeNode.getCatalogPageNo(mOutline, nodes, pageNo) ;
	}
	
	public long getCatalogPageNo( CatalogTreeNode node ) {
		return node.getCatalogIndex(mOutline);
	}

	@Override
	protected Object getKernelOutlineObject() {
		return mOutline;
	}

}
