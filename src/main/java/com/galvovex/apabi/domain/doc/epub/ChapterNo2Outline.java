/*
 * Maps a chapter number to its catalog leaf node through an EPUBCatalogOperator that the
 * constructor builds once from the outline.
 */
package com.galvovex.apabi.domain.doc.epub;

import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.epubkit.EPUBOutlineWrapper;

/**
 * 包含关于chapterNo，与Index的关系计算
 *
 */

public class ChapterNo2Outline
{
	private EPUBCatalogOperator mCatalogOperator;

	public ChapterNo2Outline(EPUBOutlineWrapper outline)
	{
		mCatalogOperator = null;
		mCatalogOperator = new EPUBCatalogOperator(outline);
	}

	public CatalogTreeNode getChapterByFixedInfo(int chapterno)
	{
		return mCatalogOperator.getLeafNodeOfIndex(chapterno);
	}
}
