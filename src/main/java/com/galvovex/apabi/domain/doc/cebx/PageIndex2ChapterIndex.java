/*
 * Maps a page number to its catalog leaf node through a CEBXCatalogOperator that the constructor
 * builds from the outline; the long page number is narrowed to int before the lookup.
 */
package com.galvovex.apabi.domain.doc.cebx;

import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.cebxkit.CEBXOutlineWrapper;

/**
 * 包含关于pageNo，与Index的关系计算
 *
 */
public final class PageIndex2ChapterIndex
{
	private CEBXCatalogOperator mCatalogOperator;

	public PageIndex2ChapterIndex(CEBXOutlineWrapper outline)
	{
		mCatalogOperator = null;
		mCatalogOperator = new CEBXCatalogOperator(outline);
	}

	public CatalogTreeNode getChapterByFixedInfo(long pagenum)
	{
		return mCatalogOperator.getLeafNodeOfIndex((int) pagenum);
	}
}
