/*
 * Wraps one EPUBOutlineElemWrapper as a catalog node at a given depth; a node made with a null
 * element acts as a virtual root. expandNodes builds the children depth-first, each at this node's
 * level plus one, and recurses into every child that has a first child of its own. getTitle also
 * records chapter number to title in the shared EPUBChapterNo2Title map, but only the first time a
 * title is read for that chapter. Destinations come from the element's EbOutlineDest, and the
 * index is -1 when there is none.
 */
package com.galvovex.apabi.domain.doc.epub;

import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.domain.doc.GotoDestination;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.epubkit.EPUBOutlineElemWrapper;
import com.galvovex.epubkit.EbOutlineDest;

public class EPUBCatalogTreeNode extends CatalogTreeNode
{
	public EPUBOutlineElemWrapper	mOutlineElem	= null;
	
	/**
	 * 0 for the virtual root and 1 for top-level entries; each expansion adds 1.
	 */
	private int						mLevel			= 0;
	
	// 对于ＯＥＢ目录, 其根节点是一虚拟节点
	public EPUBCatalogTreeNode(EPUBOutlineElemWrapper outlineElem)
	{
		super();
		mOutlineElem = outlineElem;
	}
	
	public EPUBCatalogTreeNode(EPUBOutlineElemWrapper outlineElem, int level)
	{
		this(outlineElem);
		mLevel = level;
	}
	
	@Override
	protected boolean haveChildren(Object kernelObj)
	{
		// Uses the element's expand flag, not a check for a first child, and ignores kernelObj.
		return mOutlineElem.GetExpand();
	}
	
	@Override
	public String getTitle()
	{
		if (null == mOutlineElem)
		{
			return "";
		}
		
		String title = mOutlineElem.GetTitle();
		
		EbOutlineDest dest = mOutlineElem.GetDest();
		Integer index = (null == dest) ? null : dest.chapterNo;
		//把chapterNo2Title的对应关系添加到映射表中，以便于章名显示
		if (null != dest && !EPUBChapterNo2Title.getInstance().mChapter2Title.containsKey(index))
		{
			EPUBChapterNo2Title.getInstance().mChapter2Title.put(index, title);

		}
		
		// 内核返回的title可能为null
		if (null == title)
			title = "";
		return title;
	}
	
	@Override
	public void expandNodes(Object kernelObj)
	{
		if (null == mOutlineElem)
		{
			ReaderLog.e("CatalogTreeNode",
					"Program error in CatalogOperator.expandNodes");
			return;
		}
		
		// Only logs when this node already has children; initialize runs either way before the
		// children are added.
		if (this.isInitialized())
		{
			if (this.getCurCountOfChildren() > 0)
				ReaderLog.p("CatalogTreeNode",
						"expandNodes may have been called, expand ag, this requires the nodes references updated!");
		}
		this.initialize();
		
		int level = mLevel + 1;
		
		EPUBOutlineElemWrapper nextELemWrapper = mOutlineElem.GetFirstChild();
		while (null != nextELemWrapper)
		{
			EPUBCatalogTreeNode nextElem = new EPUBCatalogTreeNode(nextELemWrapper, level);
			this.addChild(nextElem);
			
			// 这里进行扩展下一层！
			EPUBOutlineElemWrapper subOutlineElemWrapper = nextELemWrapper.GetFirstChild();
			if (null != subOutlineElemWrapper)
			{
				nextElem.expandNodes(null);
			}
			
			// Siblings come from the parent element's GetNextChild, so the loop visits every
			// direct child in kernel order.
			nextELemWrapper = mOutlineElem.GetNextChild(nextELemWrapper);
		}
	}
	
	@Override
	public long getCatalogIndex(Object kernelObj)
	{
		GotoDestination dest = calCatalogDest(kernelObj);
		// Uses -1 when there is no destination.
		return (null == dest) ? -1 : dest.getIndex();
	}
	
	@Override
	public GotoDestination calCatalogDest(Object kernelObj)
	{
		return getGotoDest();
	}
	
	public boolean isExpandRequired()
	{
		return mOutlineElem.GetExpand();
	}
	
	public GotoDestination getGotoDest()
	{
		GotoDestination dest = null;
		
		if (null != mOutlineElem)
		{
			EbOutlineDest outlineDest = mOutlineElem.GetDest();
			if (null != outlineDest)
			{
				dest = new GotoDestination(outlineDest);
			}
		}
		
		return dest;
	}
	
	public boolean isInnerDataSet()
	{
		return null != mOutlineElem;
	}
}
