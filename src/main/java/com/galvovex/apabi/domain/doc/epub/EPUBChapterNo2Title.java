/*
 * Holds a process-wide map from chapter number to chapter title, filled by
 * EPUBCatalogTreeNode.getTitle; the constructor is public, so separate instances can also exist.
 */
package com.galvovex.apabi.domain.doc.epub;

import java.util.HashMap;

/**
 * chapterNo与章名的关系类
 *
 */
public class EPUBChapterNo2Title{
	
	private static EPUBChapterNo2Title mInstance = null;
	
	public HashMap<Integer, String> mChapter2Title = null;

	public EPUBChapterNo2Title()
	{
		mChapter2Title = new HashMap<Integer,String>();
	}
	
	/**
	 * Lazily creates a single shared instance without synchronization.
	 */
	public static EPUBChapterNo2Title getInstance() 
	{
		if (mInstance == null)
		{
			mInstance = new EPUBChapterNo2Title();
			
		}
		
		return mInstance;
	}
}
