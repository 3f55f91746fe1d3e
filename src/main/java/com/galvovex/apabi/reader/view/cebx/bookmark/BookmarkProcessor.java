/*
 * Builds a CEBX bookmark record for the page a view shows, pairing a page number with a paragraph
 * and element index plus a text label. createBookmark chooses the direction from its flag. In
 * fixed-page mode it maps the view's page and offsets to a flow position. In reflow mode it maps
 * the view's paragraph and element back to a page. The label is the chapter title found through
 * the document outline; in reflow mode, with no chapter, it is the reflow view's own text.
 */
package com.galvovex.apabi.reader.view.cebx.bookmark;

import android.util.Log;

import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.domain.doc.cebx.CEBXBookmarkRecord;
import com.galvovex.apabi.domain.doc.cebx.PageIndex2ChapterIndex;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.CEBXReflowView;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.TextCutter;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXOutlineWrapper;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFixedPosition;
import com.galvovex.cebxkit.CxFlowPosition;

public class BookmarkProcessor 
{
	private static final int LIMIT_LENGTH_FOR_BOOKMARK_TEXT = 20;
	
	/**
	 * Returns null when the document or view is missing, or in reflow mode when there is no
	 * structure document. True takes the view's page number and offsets as the source position;
	 * false takes its paragraph and element indices.
	 */
	public BookmarkRecord createBookmark(CEBXDocWrapper document,
		PageView pageView, boolean currentPageType)
	{
		if (document == null || pageView == null)
		{
			return null;
		}
		
		CEBXBookmarkRecord bookmarkRecord = null;
		
		CEBXStructureDocWrapper structureDocumentWrapper = document.GetStructureDoc();
		if (currentPageType)
		{		
			int currentPage = pageView.getCurPageNo();
			CatalogTreeNode catNode = getCatalog(document, currentPage);
			String bookmarkText = catNode == null ? null : catNode.getTitle();
			
			// Both stay -1 when the document has no non-empty structure document, so the record
			// then carries only the page and title.
			int paraIndex = -1;
			int elemIndex = -1;
			if (haveReflowInfo(document))
			{
				// structureDocumentWrapper is non-null here because haveReflowInfo has just
				// checked it.
				CxFixedPosition fixedPosition = new CxFixedPosition();
				fixedPosition.pagenum = pageView.getCurPageNo();
				fixedPosition.xpos = pageView.getOffsetX();
				fixedPosition.ypos = pageView.getOffsetY();
				
				boolean bFailed = false;
				CxFlowPosition flowPosition = new CxFlowPosition();
				
				// fall back to the next page, then to the previous one
				if (!structureDocumentWrapper.GetFlowPosition(fixedPosition, flowPosition))
				{
					if (!tryToGetReflowPos(structureDocumentWrapper, currentPage + 1, flowPosition))
					{
						if (currentPage > 1)
						{
							if (!tryToGetReflowPos(structureDocumentWrapper, currentPage - 1, flowPosition))
							{
								bFailed = true;
							}
						}
					}
				}
				
				if (!bFailed)
				{
					paraIndex = flowPosition.paraIndex;
					elemIndex = flowPosition.elemIndex;
				}
			}
			bookmarkRecord = new CEBXBookmarkRecord(currentPage, paraIndex, elemIndex, bookmarkText);
		}
		else
		{
			// These indices go into the record unchanged, even when the page lookup below fails.
			int paraIndex = pageView.getParaIndex();
			int elemIndex = pageView.getElemIndex();
			if (structureDocumentWrapper == null) 
			{
				return null;
			}
			
			int pageIndex = 0;
			String bookmarkText = null;
			
			CxFlowPosition flowPosition = new CxFlowPosition();
			flowPosition.paraIndex = pageView.getParaIndex();
			flowPosition.elemIndex = pageView.getElemIndex();
			CxFixedPosition fixedPosition = new CxFixedPosition();
			// On failure the record is still built, with page 0 and a null label.
			if (!structureDocumentWrapper.GetFixedPosition(flowPosition, fixedPosition))
			{
				ReaderLog.w("Warning", "conversion failed, from reflow info to fixed info!");
			}
			else
			{
				pageIndex = (int) fixedPosition.pagenum;
				bookmarkText = getReflowBookmarkText(document, fixedPosition.pagenum, pageView);
			}
						
			bookmarkRecord = new CEBXBookmarkRecord(pageIndex, paraIndex, elemIndex, bookmarkText);
		}
		return bookmarkRecord;
	}
	
	/**
	 * Looks up the flow position at (0, 0) of the given page; flowPosition is filled in place and
	 * is only meaningful when this returns true.
	 */
	private boolean tryToGetReflowPos(CEBXStructureDocWrapper structureDocumentWrapper, int nextPage, CxFlowPosition flowPosition)
	{
		CxFixedPosition fixedPosition = new CxFixedPosition(nextPage, 0, 0);
		return structureDocumentWrapper.GetFlowPosition(fixedPosition, flowPosition);
	}

	public static String getBookmarkText(String bookmarkContent)
	{
		return new TextCutter().getTextAfterCut(bookmarkContent, LIMIT_LENGTH_FOR_BOOKMARK_TEXT);
	}
	
	/**
	 * The chapter title wins; with no chapter, a CEBXReflowView supplies its bookmark content, and
	 * any other view gives an empty string after an error log.
	 */
	private String getReflowBookmarkText(CEBXDocWrapper documentWrapper, 
			long curPageNo, PageView pageViewShowing)
	{
		String bookmarkText = null;
		CatalogTreeNode catNode = getCatalog(documentWrapper, curPageNo);
		if (catNode == null)
		{
			if (pageViewShowing instanceof CEBXReflowView)
			{
				bookmarkText = ((CEBXReflowView)pageViewShowing).getBookmarkContent();
			}
			else
			{
				Log.e("BookmarkProcessor", "view type error");
				bookmarkText = "";
			}
		}
		else
		{
			bookmarkText = catNode.getTitle();
		} 
		
		return bookmarkText;
	}
	
	/**
	 * Builds a new PageIndex2ChapterIndex from the outline on every call. Returns null when the
	 * document, outline or chapter is missing, or when the lookup throws (the stack trace is
	 * printed).
	 */
	private CatalogTreeNode getCatalog(CEBXDocWrapper documentWrapper, long pageNo) {
		CatalogTreeNode catNode = null;
		if (documentWrapper != null) {
			CEBXOutlineWrapper outline = documentWrapper.GetOutline();
			if (outline != null) {
				PageIndex2ChapterIndex mPage2Chapter = new PageIndex2ChapterIndex(
						outline);
				try {
					catNode = mPage2Chapter.getChapterByFixedInfo(pageNo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return catNode;
	}
	
	/**
	 * Expects a non-null document, which createBookmark checks first; an existing but empty
	 * structure document counts as having no reflow information.
	 */
	private boolean haveReflowInfo(CEBXDocWrapper documentWrapper)
	{
		CEBXStructureDocWrapper structureDocWrapper = documentWrapper.GetStructureDoc();
		return structureDocWrapper != null && !structureDocWrapper.IsEmpty();		
	}
}
