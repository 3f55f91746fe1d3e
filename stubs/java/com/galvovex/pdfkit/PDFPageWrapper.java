// Stand-in for the maker's native PDF kit: one page of an open PDF (handle from
// PDFDocWrapper.GetPage), measured and searched with Apache PDFBox.
package com.galvovex.pdfkit;

import com.galvovex.commondef.CommonRect;
import com.galvovex.commondef.CommonSearchOption;
import com.galvovex.commondef.CommonSearchResult;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class PDFPageWrapper {
    private final PDFNatives.Doc mDoc;
    private final int mPageNo;

    public PDFPageWrapper(long page) {
        mDoc = PDFNatives.doc(page >>> 24);
        mPageNo = (int) (page & 0xFFFFFF);
    }

    private PDPage page() {
        if (mDoc == null) {
            return null;
        }
        synchronized (mDoc.pd) {
            return (mPageNo < 1 || mPageNo > mDoc.pd.getNumberOfPages()) ? null
                    : mDoc.pd.getPage(mPageNo - 1);
        }
    }

    public float GetPageUserUnit() {
        PDPage page = page();
        return page == null ? 1 : page.getUserUnit();
    }

    /** Box 0 is the media box, box 1 the crop box; user space, top above bottom. */
    public boolean GetPageBox(int type, CommonRect rect) {
        PDPage page = page();
        if (page == null || (type != 0 && type != 1)) {
            return false;
        }
        PDRectangle box = type == 0 ? page.getMediaBox() : page.getCropBox();
        rect.left = box.getLowerLeftX();
        rect.bottom = box.getLowerLeftY();
        rect.right = box.getUpperRightX();
        rect.top = box.getUpperRightY();
        return true;
    }

    /**
     * Every occurrence of the pattern in the page's text, each with one rectangle per line it
     * covers (user space, top above bottom).
     */
    public ArrayList<CommonSearchResult> FindTextInPage(CommonSearchOption option) {
        ArrayList<CommonSearchResult> results = new ArrayList<CommonSearchResult>();
        PDPage page = page();
        if (page == null || option.pattern == null || option.pattern.length() == 0) {
            return results;
        }
        final StringBuilder text = new StringBuilder();
        final List<TextPosition> positions = new ArrayList<TextPosition>();
        try {
            synchronized (mDoc.pd) {
                PDFTextStripper stripper = new PDFTextStripper() {
                    @Override
                    protected void writeString(String s, List<TextPosition> list) {
                        for (TextPosition tp : list) {
                            String u = tp.getUnicode();
                            for (int i = 0; i < u.length(); i++) {
                                text.append(u.charAt(i));
                                positions.add(tp);
                            }
                        }
                    }

                    @Override
                    protected void writeWordSeparator() {
                        text.append(' ');
                        positions.add(null);
                    }

                    @Override
                    protected void writeLineSeparator() {
                        text.append('\n');
                        positions.add(null);
                    }
                };
                stripper.setSortByPosition(true);
                stripper.setStartPage(mPageNo);
                stripper.setEndPage(mPageNo);
                PDFNatives.sUsing.set(mDoc);
                try {
                    stripper.writeText(mDoc.pd, new StringWriter());
                } finally {
                    PDFNatives.sUsing.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return results;
        }
        PDRectangle crop = page.getCropBox();
        String pattern = option.pattern;
        for (int at = text.indexOf(pattern); at >= 0; at = text.indexOf(pattern, at + pattern.length())) {
            ArrayList<CommonRect> rects = new ArrayList<CommonRect>();
            CommonRect cur = null;
            float curBase = 0;
            for (int i = at; i < at + pattern.length(); i++) {
                TextPosition tp = positions.get(i);
                if (tp == null) {
                    continue;
                }
                float left = crop.getLowerLeftX() + tp.getXDirAdj();
                float right = left + tp.getWidthDirAdj();
                float base = crop.getUpperRightY() - tp.getYDirAdj();
                // The glyphs' box: from the font's descent to its ascent (PDFBox's own text
                // height covers about half of that).
                PDFontDescriptor fd = tp.getFont().getFontDescriptor();
                float size = tp.getFontSizeInPt();
                float up = (fd != null && fd.getAscent() > 0) ? fd.getAscent() / 1000 * size : 2 * tp.getHeightDir();
                float down = (fd != null) ? fd.getDescent() / 1000 * size : 0;
                if (cur == null || Math.abs(base - curBase) > up / 2) {
                    cur = new CommonRect();
                    cur.left = left;
                    cur.right = right;
                    cur.bottom = base + down;
                    cur.top = base + up;
                    curBase = base;
                    rects.add(cur);
                } else {
                    cur.left = Math.min(cur.left, left);
                    cur.right = Math.max(cur.right, right);
                    cur.bottom = Math.min(cur.bottom, base + down);
                    cur.top = Math.max(cur.top, base + up);
                }
            }
            if (!rects.isEmpty()) {
                CommonSearchResult result = new CommonSearchResult();
                result.rects = rects;
                results.add(result);
            }
        }
        return results;
    }
}
