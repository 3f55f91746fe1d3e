/*
 * Wraps one CEBX outline element as a catalog tree node that knows its depth. Titles and go-to
 * destinations are read straight from the element. Expansion creates a child node for each child
 * element at one level deeper, recursing at once into children whose element asks to be expanded.
 * Kernel-object parameters are ignored, because the element itself holds the data.
 */
package com.galvovex.apabi.domain.doc.cebx;

import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.domain.doc.GotoDestination;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CEBXOutlineElemWrapper;
import com.galvovex.commondef.CommonGotoDest;

public class CEBXCatalogTreeNode extends CatalogTreeNode {

	public CEBXOutlineElemWrapper mOutlineElem = null;
	private int mLevel = 0;
	
	public CEBXCatalogTreeNode(CEBXOutlineElemWrapper outline, int level) {
		this(outline);
		mLevel = level;
	}

	public CEBXCatalogTreeNode(CEBXOutlineElemWrapper outline) {
		mOutlineElem = outline;
	}

	@Override
	public String getTitle() {
		String title;
		// A missing element or missing title both give an empty string, so callers never receive
		// null.
		if (mOutlineElem == null) {
			title = "";
		} else {			
			title = mOutlineElem.GetTitle();
			if (title == null)
				title = "";
		}
		return title;
	}

	@Override
	public void expandNodes(Object kernelObj) {
		// The catalog root is built with no element, so expanding it here only logs and returns;
		// the operator builds the root's children itself.
		if (mOutlineElem == null){
			ReaderLog.e("CatalogTreeNode","Program error in CatalogOperator.expandNodes");
			return ;
		}
		
		if( isInitialized() && getCurCountOfChildren() > 0){
			ReaderLog.p("CatalogTreeNode","expandNodes may have been called, expand ag, this requires the nodes references updated!");
		}
		initialize();
		// Children sit one level below this node: a level-1 entry yields level-2 children.
		int nLevel = mLevel + 1;
		int nChildCount = mOutlineElem.GetChildCount();
		for (int i = 0; i < nChildCount; i++) {
			CEBXOutlineElemWrapper outlineElem = mOutlineElem.GetChildByIndex(i);
			if( outlineElem == null )
				ReaderLog.e("CatalogTreeNode","null pointer, in CatalogOperator.getNodeFrom");
			CEBXCatalogTreeNode innerNode = new CEBXCatalogTreeNode(
					outlineElem, nLevel);
			addChild(innerNode);
			if (outlineElem.GetExpand()) { // decide whether to expand the node
				innerNode.expandNodes(null);
			}
		}
	}

	@Override
	protected boolean haveChildren(Object kernelObj) {
		return mOutlineElem.GetChildCount() > 0 ;
	}

	@Override
	public long getCatalogIndex(Object kernelObj) {
		// -1 signals that the element yields no destination.
		GotoDestination gotoDest = calCatalogDest(kernelObj);
		return gotoDest == null ? -1 : gotoDest.getIndex();
	}

	@Override
	public GotoDestination calCatalogDest(Object kernelObj) {
		return getGotoDest();
	}

	public boolean haveChildren() {
		return mOutlineElem.GetChildCount() > 0 ;
	}
	
	public boolean isExpandRequired() {
		return mOutlineElem.GetExpand();
	}
	
	/**
	 * Fills a new CommonGotoDest from the element on every call, returning null when there is no
	 * element or the element reports no destination.
	 */
	public GotoDestination getGotoDest()
	{
		GotoDestination res = null;
		
		if (mOutlineElem != null) {
			CommonGotoDest navPoint = new CommonGotoDest();
			if (mOutlineElem.GetGotoDest(navPoint) == true) {
				res = new GotoDestination(navPoint);
			}
		}
		
		return res;
	}

	public boolean isInnerDataSet() {
		return mOutlineElem != null;
	}

}
