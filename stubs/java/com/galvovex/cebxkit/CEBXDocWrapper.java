// Stand-in for the maker's native kit class: an open CEBX document. The stand-in takes the file's
// bytes as UTF-8 text and lays it out with TextLayoutCore into fixed A5 pages (the document unit is
// the millimetre); the structure document lays the same text out for reflow. Extension parts are
// kept per part id in a file beside the book. Only the handles are serialized: the document is
// looked up again in the registry of open documents.
package com.galvovex.cebxkit;

import android.graphics.RectF;

import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonDocInfo;
import com.galvovex.commondef.CommonRect;
import com.galvovex.commondef.CommonSearchOption;
import com.galvovex.commondef.CommonSearchResult;
import com.galvovex.mercury.TextLayoutCore;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CEBXDocWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    static final float PAGE_WIDTH = 148;
    static final float PAGE_HEIGHT = 210;
    static final float MARGIN = 12;
    static final float FONT_SIZE = 4.5f;

    private static final Map<Long, Book> OPEN = new ConcurrentHashMap<Long, Book>();
    private static long sNextHandle = 1;

    private final long mDoc;
    private final long mStructureDoc;

    public CEBXDocWrapper(long doc, long structureDoc) {
        mDoc = doc;
        mStructureDoc = structureDoc;
    }

    static synchronized long open(String path, byte[] bytes) {
        long handle = sNextHandle++;
        OPEN.put(handle, new Book(path, bytes));
        return handle;
    }

    static void close(CEBXDocWrapper doc) {
        OPEN.remove(doc.mDoc);
    }

    static String docId(byte[] bytes) {
        try {
            return String.format("%032x",
                    new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Book book() {
        return OPEN.get(mDoc);
    }

    public int GetPageCount() {
        return book().pageStarts.size();
    }

    public CEBXStructureDocWrapper GetStructureDoc() {
        Book book = OPEN.get(mStructureDoc);
        return book == null ? null : book.structure;
    }

    /** Millimetres per document unit. */
    public float GetDocUnit() {
        return 1.0f;
    }

    public void GetDocInfo(CommonDocInfo info) {
        info.docID = book().docId;
    }

    /** Plain text has no outline: null, as for a book without a table of contents. */
    public CEBXOutlineWrapper GetOutline() {
        return null;
    }

    public CEBXPageWrapper GetPage(int pageNo) {
        Book book = book();
        return book.hasPage(pageNo) ? new CEBXPageWrapper(book, pageNo) : null;
    }

    /** Box type 0 is the whole page, 2 the content box inside the margins. */
    public boolean GetPageBox(long pageNo, int boxType, CommonRect rect) {
        if (!book().hasPage((int) pageNo))
            return false;
        if (boxType == 2)
            rect.SetRectValue(MARGIN, MARGIN, PAGE_WIDTH - MARGIN, PAGE_HEIGHT - MARGIN);
        else
            rect.SetRectValue(0, 0, PAGE_WIDTH, PAGE_HEIGHT);
        return true;
    }

    /**
     * Paints the part src (document units) of the page into the caller's pixels at dpi and scale:
     * a document point p lands at (p - src.left/top) * dpi / 25.4 * scale.
     */
    public boolean RenderPage(CommonBitmapInfoDev info, int[] pixels, int pageNo, int dpi,
            CommonRect src, float xScale, float yScale, float rotate, long flags) {
        Book book = book();
        if (!book.hasPage(pageNo))
            return false;
        float scale = dpi / 25.4f * GetDocUnit() * xScale;
        TextLayoutCore.Painter painter = new TextLayoutCore.Painter(pixels, info.biWidth,
                info.biHeight, (int) (info.biStride / 4));
        painter.setFontFile(CEBXFileWrapper.getFontPath(book.fontFace));
        painter.drawLayout(book.page(pageNo), (MARGIN - src.left) * scale,
                (MARGIN - src.top) * scale, scale);
        painter.copyTo(pixels);
        return true;
    }

    /** Takes a registered face for painting; false when the face is unknown. */
    public boolean SetDefaultFontFaceName(String faceName, int charset) {
        if (CEBXFileWrapper.getFontPath(faceName) == null)
            return false;
        book().fontFace = faceName;
        return true;
    }

    /** The stand-in keeps no page search results. */
    public void ClearSearchResult() {
    }

    /** Every occurrence of the pattern on the page, with one rectangle per line it covers. */
    public ArrayList<CommonSearchResult> FindTextInPage(int pageNo, CommonSearchOption option) {
        Book book = book();
        ArrayList<CommonSearchResult> results = new ArrayList<CommonSearchResult>();
        if (!book.hasPage(pageNo) || option.pattern == null || option.pattern.length() == 0)
            return results;
        TextLayoutCore.Layout page = book.page(pageNo);
        int from = page.start;
        while ((from = book.text.indexOf(option.pattern, from)) >= 0
                && from + option.pattern.length() <= page.end) {
            CommonSearchResult result = new CommonSearchResult();
            result.rects = book.pageRects(page, from, from + option.pattern.length());
            results.add(result);
            from++;
        }
        return results;
    }

    public boolean SetExtensionPart(CxExtensionPart part) {
        book().parts.put(part.partID, part.filedataBuf);
        return true;
    }

    public boolean GetExtensionPart(CxExtensionPart part) {
        Book book = book();
        byte[] data = book.parts.get(part.partID);
        if (data == null) {
            File file = book.partFile(part.partID);
            if (!file.isFile())
                return false;
            try {
                data = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                return false;
            }
        }
        part.filedataBuf = data;
        return true;
    }

    /** Writes the extension parts set since the book was opened to their files. */
    public boolean Save(boolean incremental) {
        Book book = book();
        try {
            for (Map.Entry<String, byte[]> part : book.parts.entrySet())
                Files.write(book.partFile(part.getKey()).toPath(), part.getValue());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** One open document: its text, paragraphs, fixed pages and extension parts. */
    static class Book {
        final String path;
        final String text;
        final String docId;
        final int[] paraStarts;
        final List<Integer> pageStarts = new ArrayList<Integer>();
        final Map<String, byte[]> parts = new HashMap<String, byte[]>();
        final CEBXStructureDocWrapper structure;
        final TextLayoutCore core = new TextLayoutCore();
        String fontFace;

        Book(String path, byte[] bytes) {
            this.path = path;
            docId = docId(bytes);
            String s = new String(bytes, StandardCharsets.UTF_8).replace("\r", "");
            text = s.startsWith("\uFEFF") ? s.substring(1) : s;
            List<Integer> starts = new ArrayList<Integer>();
            starts.add(0);
            for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
                starts.add(i + 1);
            paraStarts = new int[starts.size()];
            for (int i = 0; i < paraStarts.length; i++)
                paraStarts[i] = starts.get(i);
            core.fontSize = FONT_SIZE;
            core.lineSpacing = FONT_SIZE * 0.4f;
            core.firstLineIndent = FONT_SIZE * 2;
            core.align = TextLayoutCore.ALIGN_JUSTIFY;
            int g = 0;
            do {
                pageStarts.add(g);
                g = layoutPage(g).end;
            } while (g < text.length());
            structure = new CEBXStructureDocWrapper(this);
        }

        File partFile(String partID) {
            return new File(path + "." + partID);
        }

        boolean newPara(int g) {
            return g == 0 || text.charAt(g - 1) == '\n';
        }

        private TextLayoutCore.Layout layoutPage(int g) {
            return core.layout(text, g, newPara(g), PAGE_WIDTH - 2 * MARGIN,
                    PAGE_HEIGHT - 2 * MARGIN);
        }

        boolean hasPage(int pageNo) {
            return pageNo >= 1 && pageNo <= pageStarts.size();
        }

        /** Layout of a page in content-box coordinates (add MARGIN for page coordinates). */
        TextLayoutCore.Layout page(int pageNo) {
            return layoutPage(pageStarts.get(pageNo - 1));
        }

        /** 1-based page holding character index g (the last page for the text end). */
        int pageOf(int g) {
            int i = Collections.binarySearch(pageStarts, g);
            return i >= 0 ? i + 1 : -i - 1;
        }

        /** Character index of a flow position, or -1 when its paragraph does not exist. */
        int index(CxFlowPosition pos) {
            if (pos.paraIndex < 0 || pos.paraIndex >= paraStarts.length)
                return -1;
            return Math.min(paraStarts[pos.paraIndex] + Math.max(0, pos.elemIndex),
                    paraEnd(pos.paraIndex));
        }

        int paraEnd(int para) {
            return para + 1 < paraStarts.length ? paraStarts[para + 1] - 1 : text.length();
        }

        int paraOf(int g) {
            int i = Arrays.binarySearch(paraStarts, g);
            return i >= 0 ? i : -i - 2;
        }

        void position(int g, CxFlowPosition pos) {
            int para = paraOf(g);
            pos.paraIndex = para;
            pos.elemIndex = g - paraStarts[para];
            pos.docEnd = g >= text.length();
        }

        /** Rectangles of [from, to) on a page, in page coordinates. */
        ArrayList<CommonRect> pageRects(TextLayoutCore.Layout page, int from, int to) {
            return rects(page.rangeBoxes(from, to), MARGIN, MARGIN);
        }

        static ArrayList<CommonRect> rects(List<RectF> boxes, float dx, float dy) {
            ArrayList<CommonRect> rects = new ArrayList<CommonRect>();
            for (RectF box : boxes) {
                CommonRect rect = new CommonRect();
                rect.SetRectValue(box.left + dx, box.top + dy, box.right + dx, box.bottom + dy);
                rects.add(rect);
            }
            return rects;
        }
    }
}
