// Stand-in for the maker's native PDF kit: an open PDF document (a handle of PDFNatives), read
// and rendered with Apache PDFBox. Page handles carry the document handle and the page number.
package com.galvovex.pdfkit;

import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonDocInfo;
import com.galvovex.commondef.CommonRect;

import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class PDFDocWrapper {
    private final long mHandle;

    public PDFDocWrapper(long handle) {
        mHandle = handle;
    }

    /** The document's handle (the DRM processor closes documents by it). */
    public long getDoc() {
        return mHandle;
    }

    private PDFNatives.Doc doc() {
        return PDFNatives.doc(mHandle);
    }

    public int GetPageCount() {
        PDFNatives.Doc doc = doc();
        return doc == null ? 0 : doc.pd.getNumberOfPages();
    }

    public void GetDocInfo(CommonDocInfo info) {
        PDFNatives.Doc doc = doc();
        if (doc != null) {
            PDDocumentInformation di = doc.pd.getDocumentInformation();
            info.title = di.getTitle();
            info.author = di.getAuthor();
        }
    }

    /** The outline handle (this document's handle), or 0 when the document has no outline. */
    public long GetOutline() {
        PDFNatives.Doc doc = doc();
        if (doc == null) {
            return 0;
        }
        synchronized (doc.pd) {
            PDDocumentOutline outline = doc.pd.getDocumentCatalog().getDocumentOutline();
            return (outline != null && outline.hasChildren()) ? mHandle : 0;
        }
    }

    /** Page handle of the 1-based page, 0 when there is no such page. */
    public long GetPage(int pageNo) {
        return (pageNo < 1 || pageNo > GetPageCount()) ? 0 : (mHandle << 24) | pageNo;
    }

    public void ReleasePage(long page, boolean all) {
        // A page handle holds nothing: the page is read from the document when it is used.
    }

    /** Sets the face for fonts the document does not embed: charset 134 (GB) or the others. */
    public boolean SetDefaultFontFaceName(String faceName, int charset) {
        PDFNatives.Doc doc = doc();
        String path = faceName == null ? null : PDFNatives.fontPath(faceName);
        if (doc == null || path == null) {
            return false;
        }
        synchronized (doc.pd) {
            if (!path.equals(charset == 134 ? doc.gbFont : doc.ansiFont)) {
                if (charset == 134) {
                    doc.gbFont = path;
                } else {
                    doc.ansiFont = path;
                }
                // Fonts loaded with the old face are loaded again.
                doc.pd.setResourceCache(new DefaultResourceCache());
            }
        }
        return true;
    }

    /**
     * Paints the area rcInvalid of the page (user space, y upward) into the caller's pixels, at
     * userUnit * dpi / 72 * scale pixels per unit.
     */
    public boolean RenderPage(CommonBitmapInfoDev info, int[] data, int pageNo, int dpi,
            CommonRect rcInvalid, float xscale, float yscale, float rotate, long smooth) {
        PDFNatives.Doc doc = doc();
        if (doc == null || pageNo < 1 || pageNo > GetPageCount()) {
            return false;
        }
        int w = info.biWidth;
        int h = info.biHeight;
        try {
            synchronized (doc.pd) {
                PDRectangle crop = doc.pd.getPage(pageNo - 1).getCropBox();
                float unit = doc.pd.getPage(pageNo - 1).getUserUnit() * dpi / 72f;
                float kx = unit * xscale;
                float ky = unit * yscale;
                float left = Math.min(rcInvalid.left, rcInvalid.right);
                float top = Math.max(rcInvalid.top, rcInvalid.bottom);
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                img.setRGB(0, 0, w, h, data, 0, w);
                Graphics2D g = img.createGraphics();
                g.setBackground(Color.WHITE);
                if (smooth != 0) {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                // The renderer puts the crop box's top left corner at the origin.
                g.translate(kx * (crop.getLowerLeftX() - left), ky * (top - crop.getUpperRightY()));
                PDFNatives.sUsing.set(doc);
                try {
                    doc.renderer.renderPageToGraphics(pageNo - 1, g, kx, ky);
                } finally {
                    PDFNatives.sUsing.remove();
                }
                g.dispose();
                img.getRGB(0, 0, w, h, data, 0, w);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
