// Stand-in for the maker's native EPUB kit: one laid-out page of an EPUB chapter (handle from
// EPUBNatives). Page units are 0.1 mm from the page box's top left corner.
package com.galvovex.epubkit;

import android.graphics.RectF;

import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonRect;
import com.galvovex.commondef.CommonSearchOption;
import com.galvovex.commondef.CommonSearchResult;
import com.galvovex.mercury.TextLayoutCore;

import java.util.ArrayList;

public class EPUBPageWrapper {
    private final EPUBNatives.Chapter mChapter;
    private final int mPageNo;

    public EPUBPageWrapper(long page) {
        mChapter = EPUBNatives.chapter(page >>> 20);
        mPageNo = (int) (page & 0xFFFFF);
    }

    /** The page's layout, null when the chapter has no such page (any more). */
    private TextLayoutCore.Layout layout() {
        if (mChapter == null || mChapter.book.layout == null) {
            return null;
        }
        synchronized (mChapter.book) {
            if (mChapter.layOutTo(mPageNo) < mPageNo) {
                return null;
            }
            return mChapter.layoutPage(mChapter.pageStarts.get(mPageNo - 1));
        }
    }

    /** Box 0 is the whole page, box 1 the text area inside the margins. */
    public CommonRect GetPageBox(int type) {
        CommonRect rect = new CommonRect();
        if (mChapter != null && mChapter.book.layout != null) {
            EPUBNatives.Geometry g = new EPUBNatives.Geometry(mChapter.book);
            if (type == 0) {
                rect.SetRectValue(g.boxLeft * 10, g.boxTop * 10, g.boxRight * 10, g.boxBottom * 10);
            } else {
                rect.SetRectValue(g.units(g.left), g.units(g.top), g.units(g.left + g.width),
                        g.units(g.top + g.height));
            }
        }
        return rect;
    }

    /**
     * Paints the page's text over the caller's pixels, with the text area's top left corner at
     * the top left corner of rcPage.
     */
    public boolean RenderPage(CommonBitmapInfoDev info, int[] data, int pageNo, int dpi, CommonRect rcPage,
            double xscale, double yscale, double rotate, long flag) {
        TextLayoutCore.Layout lay = layout();
        if (lay == null) {
            return false;
        }
        EPUBNatives.Book book = mChapter.book;
        TextLayoutCore.Painter painter = new TextLayoutCore.Painter(data, info.biWidth, info.biHeight,
                info.biWidth);
        if (book.color != null) {
            painter.setColor(book.color.toArgb());
        }
        painter.setFontFile(book.fontFile());
        float dx = rcPage.left * dpi / 254f;
        float dy = rcPage.top * dpi / 254f;
        painter.drawLayout(lay, dx, dy, (float) xscale);
        painter.copyTo(data);
        return true;
    }

    /** Every occurrence of the pattern on this page, one rectangle per line it covers. */
    public ArrayList<CommonSearchResult> FindTextInPage(CommonSearchOption option) {
        ArrayList<CommonSearchResult> results = new ArrayList<CommonSearchResult>();
        TextLayoutCore.Layout lay = layout();
        String pattern = option.pattern;
        if (lay == null || pattern == null || pattern.length() == 0) {
            return results;
        }
        EPUBNatives.Geometry g = new EPUBNatives.Geometry(mChapter.book);
        String text = lay.text.substring(0, lay.end);
        for (int at = text.indexOf(pattern, lay.start); at >= 0;
                at = text.indexOf(pattern, at + pattern.length())) {
            CommonSearchResult result = new CommonSearchResult();
            for (RectF box : lay.rangeBoxes(at, at + pattern.length())) {
                CommonRect rect = new CommonRect();
                rect.SetRectValue(g.units(g.left + box.left), g.units(g.top + box.top),
                        g.units(g.left + box.right), g.units(g.top + box.bottom));
                result.rects.add(rect);
            }
            if (!result.rects.isEmpty()) {
                results.add(result);
            }
        }
        return results;
    }
}
