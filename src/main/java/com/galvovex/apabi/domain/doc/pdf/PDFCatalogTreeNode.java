/*
 * Catalog node for a PDF outline item, located by the index in its PDFOutlineItemInfo. Children
 * are read on demand by asking the outline for the first child and then walking next-sibling
 * links. Title, destination number and goto action all come from that same index.
 */
package com.galvovex.apabi.domain.doc.pdf;

import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.domain.doc.GotoDestination;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.commondef.CommonGotoDest;
import com.galvovex.pdfkit.PDFOutlineItemInfo;
import com.galvovex.pdfkit.PDFOutlineWrapper;

public class PDFCatalogTreeNode extends CatalogTreeNode {


	/**
	 * Must be set before the other methods run; the root gets it in PDFCatalogOperator.expandRoot,
	 * and children get it in expandNodes.
	 */
	public PDFOutlineItemInfo		mData = null;

	@Override
	public void expandNodes(Object kernelObj) {
		if( !(kernelObj instanceof PDFOutlineWrapper) ) {
			return;
		}
		
		PDFOutlineWrapper outline = (PDFOutlineWrapper) kernelObj;
		if( mData == null ) {
			ReaderLog.e("CatalogTreeNode", "Program error in CatalogOperator.expandNodes");
			return;
		}
		
		// A repeat call is only logged, and expansion proceeds anyway.
		if( this.isInitialized() && getCurCountOfChildren()>0 ) {
			ReaderLog.p("CatalogTreeNode", "expandNodes may have been called, expand ag, this requires the nodes references updated!");
		}
		
		initialize();

		int parentIndex = mData.index;
		int childParam = PDFOutlineWrapper.DPK_TQ_FIRSTCHILD;
		PDFOutlineItemInfo catalogItemInfo = new PDFOutlineItemInfo();
		if (!outline
				.GetNextItemInfo(parentIndex, catalogItemInfo, childParam)) {
			// With no first child the method returns without adding any child.
			return;
		}
		
		PDFCatalogTreeNode firstChild;
		firstChild = new PDFCatalogTreeNode();
		firstChild.mParent = this;
		firstChild.mData = catalogItemInfo;
		
		addChild(firstChild);

		int idx = catalogItemInfo.index;
		// Each sibling query starts from the previous index; first child 5, sibling of 5 is 9, no
		// sibling of 9, gives two children in that order.
		while (true) {
			PDFOutlineItemInfo sibling = new PDFOutlineItemInfo();
			if (!outline.GetNextItemInfo(idx, sibling, PDFOutlineWrapper.DPK_TQ_NEXTSIBLING)) {
				break;
			}
			
			PDFCatalogTreeNode node = new PDFCatalogTreeNode();
			node.mParent = this;
			node.mData = sibling;
			addChild(node);
			idx = sibling.index;
		}
	}

	@Override
	public String getTitle() {

		return mData.title;
	}

	@Override
	public long getCatalogIndex(Object kernelObj) {
		long ret;

		if (!(kernelObj instanceof PDFOutlineWrapper)) {
			ret = -1;
		} else {
			PDFOutlineWrapper outline = (PDFOutlineWrapper) kernelObj;
			// Returns the outline's destination number for this item, or -1 when the kernel object
			// is not a PDF outline.
			ret = outline.GetOutlineDestNum(mData.index);
		}

		return ret;
	}

	protected boolean haveChildren(Object kernelObj) {
		boolean result;

		if (!(kernelObj instanceof PDFOutlineWrapper)) {
			result = false;
		} else {
			PDFOutlineWrapper outline = (PDFOutlineWrapper) kernelObj;

			int parentIndex = mData.index;
			int relationType = PDFOutlineWrapper.DPK_TQ_FIRSTCHILD;
			// Probes for a first child without creating any nodes.
			PDFOutlineItemInfo catalogItemInfo = new PDFOutlineItemInfo();
			result = outline.GetNextItemInfo(parentIndex, catalogItemInfo,
					relationType);
		}

		return result;
	}

	public GotoDestination calCatalogDest(Object kernelObj) {
		GotoDestination ret = null;

		// The cast has no type check, so a PDFOutlineWrapper is required; null comes back when the
		// item has no goto action.
		PDFOutlineWrapper outline = (PDFOutlineWrapper) kernelObj;
		CommonGotoDest action = new CommonGotoDest();
		boolean destFound = outline.GetOutlineItemInfo(mData.index,
				PDFOutlineWrapper.DK_ACTION_GOTO, action);
		if (!destFound) {
			ret = null;
		} else {
			ret = new GotoDestination(action);
		}

		return ret;
	}
}
