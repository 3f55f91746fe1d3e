// Stand-in for the maker's native PDF kernel: the Java side of the natives of PDFAPIWrapper
// (stubs/native/xekdpkmercepub.c forwards to these static methods). Apache PDFBox reads the
// documents; open documents are kept here by handle.
package com.galvovex.pdfkit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PDFNatives {

    /** An open document and its renderer. */
    static class Doc {
        final PDDocument pd;
        final PDFRenderer renderer;

        Doc(PDDocument pd) {
            this.pd = pd;
            renderer = new PDFRenderer(pd);
        }
    }

    private static final Map<Long, Doc> sDocs = new HashMap<Long, Doc>();
    private static long sLastHandle = 0;
    /** Font face names registered by the program, with their font files. */
    static final Map<String, String> sFonts = new HashMap<String, String>();

    static synchronized Doc doc(long handle) {
        return sDocs.get(handle);
    }

    public static boolean init(String extRoot, String configDir) {
        return true;
    }

    public static boolean destroy() {
        return true;
    }

    /** Opens the PDF at path; 0 when it cannot be read. */
    public static long open(String path) {
        try {
            PDDocument pd = Loader.loadPDF(new File(path));
            synchronized (PDFNatives.class) {
                sDocs.put(++sLastHandle, new Doc(pd));
                return sLastHandle;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void close(long handle) {
        Doc doc;
        synchronized (PDFNatives.class) {
            doc = sDocs.remove(handle);
        }
        if (doc != null) {
            try {
                doc.pd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Answers false when the face is registered (the kit's convention), true on failure. */
    public static boolean registerFontFaceName(String name, String path) {
        if (name == null || path == null || !new File(path).isFile()) {
            return true;
        }
        synchronized (sFonts) {
            sFonts.put(name, path);
        }
        return false;
    }
}
