// Stand-in for the maker's native kit class: the structure (reflow) document of a CEBX document.
// Its paragraphs are the lines of the book's text; it lays them out with TextLayoutCore into the
// reflow view's box and paints them, searches them, and maps flow positions (paragraph, character)
// to and from the fixed pages.
package com.galvovex.cebxkit;

import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonRect;
import com.galvovex.commondef.CommonSearchOption;
import com.galvovex.mercury.TextLayoutCore;

import java.util.ArrayList;
import java.util.List;

public class CEBXStructureDocWrapper {
    private final CEBXDocWrapper.Book mBook;
    private final TextLayoutCore mCore = new TextLayoutCore();
    private float mLineGap = 1.0f;
    private float mParaSpacing = 0.5f;
    private int mTextColor = 0xFF000000;
    private int mDocumentFont = -1;
    private final ArrayList<CxFlowSearchResult> mResults = new ArrayList<CxFlowSearchResult>();
    private int mLastFindRetcode;
    private TextLayoutCore.Layout mLastLayout;
    private float mLastLeft;
    private float mLastTop;
    private ArrayList<CommonRect> mElemRects = new ArrayList<CommonRect>();

    CEBXStructureDocWrapper(CEBXDocWrapper.Book book) {
        mBook = book;
        mCore.align = TextLayoutCore.ALIGN_JUSTIFY;
    }

    public boolean IsEmpty() {
        return mBook.text.length() == 0;
    }

    /** Line spacing as a multiple: 1.0 single, 1.5, 2.0 double. */
    public void SetLineCap(float lineGap) {
        mLineGap = lineGap;
    }

    /** Paragraph spacing in font sizes. */
    public void SetParaSpacing(float paraSpacing) {
        mParaSpacing = paraSpacing;
    }

    public void SetTextColor(int a, int r, int g, int b) {
        mTextColor = a << 24 | r << 16 | g << 8 | b;
    }

    /** Flags of what the document decides; without bit 0x10 the text colour set here is used. */
    public void SetUseDocumentFont(int flags) {
        mDocumentFont = flags;
    }

    /**
     * Lays the text out in opt.dispbox from opt.posbase, or, when opt.baseypos is above 0, from
     * the earliest line such that the text before posbase still fits the box, and paints it.
     */
    public boolean Render(CommonBitmapInfoDev info, int[] pixels, CxFlowRenderOption opt,
            CxFlowRenderResult result) {
        float width = opt.dispbox.right - opt.dispbox.left;
        float height = opt.dispbox.bottom - opt.dispbox.top;
        mCore.fontSize = 12 * opt.dpi / 72f * opt.scale;
        mCore.lineSpacing = Math.max(0, mCore.fontSize * (mLineGap - 0.75f));
        mCore.paraSpacing = mCore.fontSize * mParaSpacing;
        mCore.firstLineIndent = mCore.fontSize * 2;
        int g = mBook.index(opt.posbase);
        if (g < 0)
            g = opt.posbase.paraIndex < 0 ? 0 : mBook.text.length();
        if (opt.baseypos > 0)
            g = startBefore(g, width, height);
        TextLayoutCore.Layout layout = layout(g, width, height);

        TextLayoutCore.Painter painter = new TextLayoutCore.Painter(pixels, info.biWidth,
                info.biHeight, (int) (info.biStride / 4));
        painter.setFontFile(CEBXFileWrapper.getFontPath(mBook.fontFace));
        painter.setColor((mDocumentFont & 0x10) != 0 ? 0xFF000000 : mTextColor);
        painter.drawLayout(layout, opt.dispbox.left, opt.dispbox.top, 1);
        painter.copyTo(pixels);

        mLastLayout = layout;
        mLastLeft = opt.dispbox.left;
        mLastTop = opt.dispbox.top;
        mBook.position(layout.start, result.posstart);
        mBook.position(layout.end, result.posend);
        result.rowcount = layout.lines.size();
        result.docbegin = layout.start == 0;
        result.docend = layout.end >= mBook.text.length();
        return true;
    }

    private TextLayoutCore.Layout layout(int g, float width, float height) {
        return mCore.layout(mBook.text, g, mBook.newPara(g), width, height);
    }

    /** The earliest line start from which a box of text reaches g (the text before g). */
    private int startBefore(int g, float width, float height) {
        // A line feed opens the line of its paragraph, so the text before a paragraph's first
        // character ends at the line feed.
        int target = g > 0 && g < mBook.text.length() && mBook.newPara(g)
                && mBook.text.charAt(g) != '\n' ? g - 1 : g;
        List<Integer> starts = new ArrayList<Integer>();
        int need = (int) (height / (mCore.fontSize + mCore.lineSpacing)) + 2;
        for (int para = mBook.paraOf(target); para >= 0 && starts.size() < need; para--) {
            int origin = para == 0 ? 0 : mBook.paraStarts[para] - 1;
            if (origin >= target)
                continue;
            TextLayoutCore.Layout lines = mCore.layout(mBook.text, origin,
                    Math.min(target, mBook.paraEnd(para)), true, width, Float.MAX_VALUE);
            for (int k = lines.lines.size() - 1; k >= 0; k--)
                starts.add(lines.lines.get(k).start);
        }
        int best = g;
        for (int start : starts) {
            if (layout(start, width, height).end < target)
                break;
            best = start;
        }
        return best;
    }

    public String GetTextContent(CxFlowPosition start, CxFlowPosition end) {
        int from = mBook.index(start);
        int to = mBook.index(end);
        return from < 0 || to < from ? "" : mBook.text.substring(from, to);
    }

    /** Rectangles of [start, end) in the last rendered page, in its pixels. */
    public ArrayList<CommonRect> GetElemRects(CxFlowPosition start, CxFlowPosition end, int max) {
        mElemRects = new ArrayList<CommonRect>();
        int from = mBook.index(start);
        int to = mBook.index(end);
        if (mLastLayout != null && from >= 0 && to >= 0)
            mElemRects = CEBXDocWrapper.Book.rects(mLastLayout.rangeBoxes(from, to), mLastLeft,
                    mLastTop);
        return mElemRects;
    }

    public void ClearElemRect() {
        mElemRects = new ArrayList<CommonRect>();
    }

    /**
     * Searches the paragraph of pos from pos on and adds its hits to the results kept since the
     * last ClearSearchResult, which it returns. GetLastFindRetcode then gives 1 (hits in this
     * paragraph), 2 (none) or 3 (no such paragraph: the end of the document).
     */
    public ArrayList<CxFlowSearchResult> FindText(CxFlowPosition pos, CommonSearchOption option) {
        int from = mBook.index(pos);
        if (from < 0) {
            mLastFindRetcode = 3;
            return mResults;
        }
        int end = mBook.paraEnd(pos.paraIndex);
        int length = option.pattern == null ? 0 : option.pattern.length();
        mLastFindRetcode = 2;
        while (length > 0 && (from = mBook.text.indexOf(option.pattern, from)) >= 0
                && from + length <= end) {
            CxFlowSearchResult hit = new CxFlowSearchResult();
            hit.posstart = new CxFlowPosition();
            hit.posend = new CxFlowPosition();
            mBook.position(from, hit.posstart);
            mBook.position(from + length, hit.posend);
            mResults.add(hit);
            mLastFindRetcode = 1;
            from++;
        }
        return mResults;
    }

    public int GetLastFindRetcode() {
        return mLastFindRetcode;
    }

    public void ClearSearchResult() {
        mResults.clear();
    }

    /** The page and point (top left of the character's cell) of a flow position. */
    public boolean GetFixedPosition(CxFlowPosition flow, CxFixedPosition fixed) {
        int g = mBook.index(flow);
        if (g < 0)
            return false;
        fixed.pagenum = mBook.pageOf(g);
        TextLayoutCore.Layout page = mBook.page((int) fixed.pagenum);
        float x = 0;
        float y = 0;
        if (g < page.end) {
            x = page.charX(g);
            y = page.lines.get(page.lineOf(g)).y;
        } else if (!page.lines.isEmpty()) {
            TextLayoutCore.Line last = page.lines.get(page.lines.size() - 1);
            x = last.x + last.width;
            y = last.y;
        }
        fixed.xpos = CEBXDocWrapper.MARGIN + x;
        fixed.ypos = CEBXDocWrapper.MARGIN + y;
        return true;
    }

    /** The page number of a flow position (0 when it has none), and its character there. */
    public int GetFixedPosition(CxFlowPosition flow, CxGRefElemPos pos) {
        int g = mBook.index(flow);
        if (g < 0)
            return 0;
        int pageNo = mBook.pageOf(g);
        new CEBXPageWrapper(mBook, pageNo).locate(g, pos);
        return pageNo;
    }

    /** The flow position of the character nearest to a point of a fixed page. */
    public boolean GetFlowPosition(CxFixedPosition fixed, CxFlowPosition flow) {
        if (!mBook.hasPage((int) fixed.pagenum))
            return false;
        TextLayoutCore.Layout page = mBook.page((int) fixed.pagenum);
        int g = page.hit((float) fixed.xpos - CEBXDocWrapper.MARGIN,
                (float) fixed.ypos - CEBXDocWrapper.MARGIN);
        mBook.position(g < 0 ? page.start : g, flow);
        return true;
    }

    /**
     * The flow position of a text code character of a fixed page (the graphic object id is the
     * page number); for annotations stored with their fixed-page part.
     */
    public boolean GetFlowPosition(CxGRefElemPos pos, CxFlowPosition flow) {
        if (!mBook.hasPage((int) pos.grefID))
            return false;
        int g = new CEBXPageWrapper(mBook, (int) pos.grefID).index(pos);
        if (g < 0)
            return false;
        mBook.position(g, flow);
        return true;
    }
}
