// Stand-in for the maker's native kit class: one fixed page of a CEBX document. Its content is one
// text object (graphic ref, id = page number) whose text codes are the lines of the page's layout,
// in document units; selection and hit tests use the same layout.
package com.galvovex.cebxkit;

import com.galvovex.commondef.CommonRect;
import com.galvovex.mercury.TextLayoutCore;

import java.util.ArrayList;
import java.util.List;

public class CEBXPageWrapper {
    private final CEBXDocWrapper.Book mBook;
    private final int mPageNo;
    private final TextLayoutCore.Layout mLayout;
    private final List<CxTextCodeInfo> mCodes = new ArrayList<CxTextCodeInfo>();
    /** Character index in the text of each character of each text code. */
    private final List<int[]> mCodeChars = new ArrayList<int[]>();
    private final CEBXGraphicRefWrapper mGraphicRef = new CEBXGraphicRefWrapper(mCodes);
    private int mCursor;
    private ArrayList<CommonRect> mTextRects = new ArrayList<CommonRect>();

    CEBXPageWrapper(CEBXDocWrapper.Book book, int pageNo) {
        mBook = book;
        mPageNo = pageNo;
        mLayout = book.page(pageNo);
        float m = CEBXDocWrapper.MARGIN;
        for (TextLayoutCore.Line line : mLayout.lines) {
            StringBuilder text = new StringBuilder();
            List<Integer> chars = new ArrayList<Integer>();
            for (int i = line.start; i < line.end; i++) {
                if (mLayout.visible(i)) {
                    text.append(book.text.charAt(i));
                    chars.add(i);
                }
            }
            if (chars.isEmpty())
                continue;
            CxTextCodeInfo code = new CxTextCodeInfo();
            code.text = text.toString();
            code.charmargins = new double[chars.size()];
            int[] index = new int[chars.size()];
            for (int k = 0; k < index.length; k++) {
                index[k] = chars.get(k);
                code.charmargins[k] = m + mLayout.charX(index[k]) + mLayout.charWidth(index[k]) / 2;
            }
            int last = index[index.length - 1];
            code.box.SetRectValue(m + mLayout.charX(index[0]), m + line.y,
                    m + mLayout.charX(last) + mLayout.charWidth(last), m + line.y + line.height);
            mCodes.add(code);
            mCodeChars.add(index);
        }
    }

    public boolean CheckPointOnText(float x, float y) {
        for (CxTextCodeInfo code : mCodes) {
            if (code.box.contains(x, y))
                return true;
        }
        return false;
    }

    public void Restart() {
        mCursor = 0;
    }

    /** The page holds one graphic object. */
    public boolean MoveNext() {
        return ++mCursor == 1;
    }

    public CEBXGraphicRefWrapper Current() {
        return mCursor == 1 ? mGraphicRef : null;
    }

    public void End() {
        mCursor = 0;
    }

    public CEBXGraphicRefWrapper GetGraphicREFByID(long id) {
        return id == mPageNo ? mGraphicRef : null;
    }

    public ArrayList<CxTextCodeInfo> GetPageTextCodeContentStream() {
        ArrayList<CxTextCodeInfo> stream = new ArrayList<CxTextCodeInfo>();
        for (CxTextCodeInfo code : mCodes) {
            CxTextCodeInfo copy = new CxTextCodeInfo();
            copy.set(code);
            stream.add(copy);
        }
        return stream;
    }

    /** The characters nearest to the two points. */
    public boolean GetSelectionEndpoint(float x1, float y1, float x2, float y2,
            CxGRefElemPos start, CxGRefElemPos end, boolean clip) {
        int a = hit(x1, y1);
        int b = hit(x2, y2);
        return a >= 0 && b >= 0 && locate(a, start) && locate(b, end);
    }

    /**
     * Text from the character nearest to the start point to the one nearest to the end point,
     * both included; GetTextContentRects then gives one rectangle per line of it.
     */
    public String GetTextContentEx(float x1, float y1, float x2, float y2, int mode,
            boolean lineBreaks, boolean clip) {
        int a = hit(x1, y1);
        int b = hit(x2, y2);
        if (a < 0 || b < 0) {
            mTextRects = new ArrayList<CommonRect>();
            return "";
        }
        int from = Math.min(a, b);
        int to = Math.max(a, b) + 1;
        mTextRects = mBook.pageRects(mLayout, from, to);
        return mBook.text.substring(from, to);
    }

    public ArrayList<CommonRect> GetTextContentRects() {
        return mTextRects;
    }

    private int hit(float x, float y) {
        return mLayout.hit(x - CEBXDocWrapper.MARGIN, y - CEBXDocWrapper.MARGIN);
    }

    /** The text code character at or after character index g (else the last one). */
    boolean locate(int g, CxGRefElemPos pos) {
        if (mCodes.isEmpty())
            return false;
        pos.grefID = mPageNo;
        for (int c = 0; c < mCodeChars.size(); c++) {
            int[] chars = mCodeChars.get(c);
            for (int k = 0; k < chars.length; k++) {
                if (chars[k] >= g) {
                    pos.tcIndex = c;
                    pos.charIndex = k;
                    return true;
                }
            }
        }
        pos.tcIndex = mCodes.size() - 1;
        pos.charIndex = mCodes.get(pos.tcIndex).size() - 1;
        return true;
    }

    /** Character index in the text of a text code character, or -1. */
    int index(CxGRefElemPos pos) {
        if (pos.grefID != mPageNo || pos.tcIndex < 0 || pos.tcIndex >= mCodeChars.size())
            return -1;
        int[] chars = mCodeChars.get(pos.tcIndex);
        return pos.charIndex >= 0 && pos.charIndex < chars.length ? chars[pos.charIndex] : -1;
    }
}
