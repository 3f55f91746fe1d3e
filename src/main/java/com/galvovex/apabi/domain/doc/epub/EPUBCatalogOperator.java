/*
 * Builds the EPUB catalog tree for CatalogOperator from an EPUBOutlineWrapper. expandRoot creates
 * a root with no outline element, adds each top-level outline element as a level-1
 * EPUBCatalogTreeNode, and expands every node that has a first child, which recurses through all
 * deeper levels. As a result, the whole tree exists after one call. Queries for the index, the
 * page number and the destination are delegated to the nodes, always with a null kernel object.
 */
package com.galvovex.apabi.domain.doc.epub;

import com.galvovex.apabi.domain.doc.CatalogOperator;
import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.epubkit.EPUBOutlineElemWrapper;
import com.galvovex.epubkit.EPUBOutlineWrapper;

import java.util.ArrayList;

public class EPUBCatalogOperator extends CatalogOperator
{
	private EPUBOutlineWrapper	mOutline	= null;
	
	public EPUBCatalogOperator(EPUBOutlineWrapper outlineOfDoc)
	{
		super();
		
		mOutline = outlineOfDoc;
	}
	
	@Override
	protected boolean expandRoot()
	{
		// Without an outline, no root is built and false is returned.
		if (null == mOutline)
		{
			return false;
		}
		
		try
		{
			mRoot = new EPUBCatalogTreeNode(null);
		}
		catch (Exception e)
		{
		}
		
		// The root must be initialized before children are added to it.
		mRoot.initialize();
		
		/*
		 * 1.获取内核顶层Outline对象的第一个节点 2.如果不存在则返回
		 */
		int level = 1;
		EPUBOutlineElemWrapper curOutlineElemWrapper = mOutline.GetFirstChild();
		
		/*
		 * 3.挨个第一层节点扩展树的第一层节点 4.获取EPUBOutlineElemWrapper对象下一个节点进行循环
		 */
		while (null != curOutlineElemWrapper)
		{
			EPUBCatalogTreeNode node = new EPUBCatalogTreeNode(curOutlineElemWrapper, level);
			mRoot.addChild(node);
			
			// 扩展该节点的孩子
			EPUBOutlineElemWrapper subOutlineElemWrapper = curOutlineElemWrapper.GetFirstChild();
			
			if (null != subOutlineElemWrapper)
			{
				// Recurses through every deeper level, so no lazy expansion is left for these
				// nodes.
				node.expandNodes(null);
			}
			
			// Siblings at the top level are taken from the outline object, not from the element.
			curOutlineElemWrapper = mOutline.GetNextChild(curOutlineElemWrapper);
		}
		
		return true;
	}
	
	@Override
	protected void expandNode(CatalogTreeNode node)
	{
		// Expands a node that is not initialized, or one that is initialized but has no children;
		// a node that already has children is left as it is.
		if (!node.isInitialized())
		{
			node.expandNodes(null);
		}
		else if (node.getCurCountOfChildren() <= 0)
		{
			node.expandNodes(null);
		}
	}
	
	@Override
	public boolean canBeExpanded(CatalogTreeNode node)
	{
		return node.canBeExpanded(node);
	}
	
	@Override
	protected Object getKernelOutlineObject()
	{
		return null;
	}
	
	@Override
	public int getCatalogIndex(ArrayList<CatalogTreeNode> nodes, long index)
	{
		return CatalogTreeNode.getCatalogChapterNo(null, nodes, index);
	}
	
	@Override
	public long getCatalogPageNo(CatalogTreeNode inNode)
	{
		return inNode.getCatalogIndex(null);
	}
	
	@Override
	public boolean calCatalogDest(CatalogTreeNode node)
	{
		mCatalogDest = node.calCatalogDest(null);
		// True only when the node yields a destination; that destination is kept in mCatalogDest.
		return mCatalogDest == null ? false : true;
	}
	
}
