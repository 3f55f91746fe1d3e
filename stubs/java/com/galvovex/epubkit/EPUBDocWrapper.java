// Stand-in for the maker's native EPUB kit: an open EPUB book (a handle of EPUBNatives). It is
// serializable: a copy keeps the handle and the path, and finds the book again by them.
package com.galvovex.epubkit;

import com.galvovex.commondef.CommonDocInfo;
import com.galvovex.commondef.CommonFileInfo;

import java.io.Serializable;

public class EPUBDocWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mHandle;
    private final String mPath;

    public EPUBDocWrapper(long doc) {
        mHandle = doc;
        EPUBNatives.Book book = EPUBNatives.book(doc);
        mPath = book == null ? null : book.path;
    }

    public long getDoc() {
        return mHandle;
    }

    /** The open book; opened again from its path when the handle was closed meanwhile. */
    private EPUBNatives.Book book() {
        EPUBNatives.Book book = EPUBNatives.book(mHandle);
        if (book == null && mPath != null) {
            mHandle = EPUBNatives.open(mPath);
            book = EPUBNatives.book(mHandle);
        }
        return book;
    }

    public int GetChapterCount() {
        EPUBNatives.Book book = book();
        return book == null ? 0 : book.spine.size();
    }

    /** Chapter 1..GetChapterCount(), null for any other number. */
    public EPUBChapterWrapper GetChapter(int chapterNo) {
        return (chapterNo < 1 || chapterNo > GetChapterCount()) ? null
                : new EPUBChapterWrapper((mHandle << 16) | chapterNo);
    }

    public CommonDocInfo GetBookInfo() {
        CommonDocInfo info = new CommonDocInfo();
        EPUBNatives.Book book = book();
        if (book != null) {
            info.title = book.title;
            info.author = book.creator;
        }
        return info;
    }

    /** The cover image's bytes; 0 when the book names a cover, 1 otherwise. */
    public int GetCover(CommonFileInfo info) {
        EPUBNatives.Book book = book();
        try {
            byte[] bytes = (book == null || book.cover == null) ? null : book.read(book.cover);
            if (bytes == null) {
                return 1;
            }
            info.filedataBuf = bytes;
            info.filedatalength = bytes.length;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /** The NCX table of contents, null when the book has none. */
    public EPUBOutlineWrapper GetOutline() {
        EPUBNatives.Book book = book();
        EPUBNatives.TocNode root = book == null ? null : EPUBNatives.outline(book);
        return root == null ? null : new EPUBOutlineWrapper(root);
    }

    public void SetDefaultLayoutParam(EbLayoutParam param) {
        EPUBNatives.Book book = book();
        if (book != null) {
            book.layout = param;
            if (param.fontCharsets != null) {
                book.fonts = param.fontCharsets;
            }
            book.clearLayouts();
        }
    }

    public void UseCustomFonts(EbFontCharsets fonts) {
        EPUBNatives.Book book = book();
        if (book != null) {
            book.fonts = fonts;
        }
    }

    public void UseCustomFrontColor(EbARGBColor color) {
        EPUBNatives.Book book = book();
        if (book != null) {
            book.color = color;
        }
    }

    public void UseCustompParagraphStyle(EbParagraphStyle style) {
        EPUBNatives.Book book = book();
        if (book != null) {
            book.style = style;
            book.clearLayouts();
        }
    }

    public void ClearAllChapters(boolean layoutOnly) {
        EPUBNatives.Book book = book();
        if (book != null) {
            for (int i = 1; i <= book.spine.size(); i++) {
                EPUBNatives.clear((mHandle << 16) | i, layoutOnly);
            }
        }
    }
}
