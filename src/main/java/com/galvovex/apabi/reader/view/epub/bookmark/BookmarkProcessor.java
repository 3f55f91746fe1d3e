/*
 * Builds bookmark records for a reflowed EPUB page. createBookmark reads the chapter, paragraph
 * and element indexes from the page view, then looks up the outline entry for that chapter and
 * uses its title as the bookmark's label. Each title lookup wraps the document's outline in a new
 * ChapterNo2Outline and swallows any exception. A failing or unmatched lookup therefore yields a
 * bookmark with a null title rather than an error. getBookmarkText is a separate static helper
 * that cuts any text to a fixed length.
 */
package com.galvovex.apabi.reader.view.epub.bookmark;

import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.domain.doc.epub.ChapterNo2Outline;
import com.galvovex.apabi.domain.doc.epub.EPUBBookmarkRecord;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.epub.EPUBPageView;
import com.galvovex.apabi.util.TextCutter;
import com.galvovex.epubkit.EPUBDocWrapper;
import com.galvovex.epubkit.EPUBOutlineWrapper;

public class BookmarkProcessor {

    public BookmarkProcessor(){
    }

    /**
     * 根据当前章节、段落和元素位置创建书签，标题取自章节对应的目录项
     * @param doc
     * @param pv
     * @return 书签，doc 或 pv 为 null 时返回 null
     */
    public BookmarkRecord createBookmark(EPUBDocWrapper doc, PageView pv) {
        BookmarkRecord bookmark = null;
        if ((null != doc) && (null != pv)) {
            // The cast assumes pv is an EPUBPageView; any other PageView subclass throws
            // ClassCastException here.
            EPUBPageView rePageView = (EPUBPageView)pv;
            int curChapterNo = rePageView.getCurChapterNo();
            int curParaNo = rePageView.getParaIndex();
            int curWordNo = rePageView.getElemIndex();

            // 获取书签对应的文本内容
            String bookmarkTitle = getReflowBookmarkText(doc, curChapterNo, pv);
            // The record is created even when no outline entry was found, in which case its title
            // is null.
            bookmark = new EPUBBookmarkRecord(curChapterNo, curParaNo, curWordNo, bookmarkTitle);
        }

        return bookmark;
    }

    /**
     * 根据传入的文本内容，返回截取后的内容
     * @param textContent
     * @return
     */
    private static final int LIMIT_LENGTH_FOR_BOOKMARK_TEXT = 20;
    /**
     * The cut is delegated to TextCutter with a limit of 20, so how overlong text is shortened or
     * marked is decided there.
     */
    public static String getBookmarkText(String textContent) {
        TextCutter textCutter = new TextCutter();
        return textCutter.getTextAfterCut(textContent, LIMIT_LENGTH_FOR_BOOKMARK_TEXT);
    }

    /**
     * 根据当前章节，获取对应目录项的标题作为书签的标题
     * @param curChapterNo
     * @return
     */
    private String getReflowBookmarkText(EPUBDocWrapper docWrapper, int curChapterNo, PageView pageViewShowing) {
        String bookmarkTitle = null;
        CatalogTreeNode outline = getCatalog(docWrapper, curChapterNo);
        if (null != outline) {
            bookmarkTitle = outline.getTitle();
        }
        return bookmarkTitle;
    }

    /**
     * getReflowBookmarkText passes the chapter number as pageindex. A new ChapterNo2Outline is
     * built on every call, so nothing is cached between bookmarks.
     */
    private CatalogTreeNode getCatalog(EPUBDocWrapper docWrapper, int pageindex) {
        CatalogTreeNode catalog = null;
        if (null != docWrapper) {
            EPUBOutlineWrapper epubOutlineWrapper = docWrapper.GetOutline();
            ChapterNo2Outline chapterNo2Outline = new ChapterNo2Outline(epubOutlineWrapper);
            try {
                catalog = chapterNo2Outline.getChapterByFixedInfo(pageindex);
            } catch (Exception e) {
                // Any failure in the outline lookup is printed, and the method returns null, which
                // leaves the bookmark untitled.
                e.printStackTrace();
            }
        }
        return catalog;
    }
}
